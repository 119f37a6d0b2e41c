/*
 * Plays the .mp4 clips of one folder in name order in a VideoView, with an on-screen menu for
 * previous, play/pause, next and merge, and can join every clip of a playback folder into one new
 * .mp4. The folder comes from the launching Intent. GetVideoFileName builds the sorted name list,
 * and fileNameIndex with the getFirstName/getNextName/getLastName helpers turns it into
 * selectVdoName, which every play path loads. A ticker thread started in onStart and stopped in
 * onStop hides the menu after idle time by posting to mMsgHandler, which makes all view changes
 * asked for by worker threads. Merging runs on its own thread and sets bWaitingProcess, so
 * buttons, taps and Back are ignored until it ends.
 */
package com.lanbetec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evmetia.receive.R;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class VideoPlayActivity extends Activity {

	ImageView bkView;
	ImageView imageViewStartStop;
	LinearLayout videoPlayMenuLayout;
	int videoPlayMenuLayoutVision =0; // 0:invisible, 1:visible
	/**
	 * Holds a Configuration.ORIENTATION_* value, or -1 until onStart measures the display;
	 * onConfigurationChanged lays out again only when the new value differs from it.
	 */
	int miCurrOrientation = -1;
	VideoView videoViewPlayer = null;
	ImageButton m_btn_back;
	TextView txtTitle;
	Bundle outState=null;
	Handler mMsgHandler = null;
	Runnable mFastTaskRunnable;
	Thread mFastTaskThread;
	/**
	 * Read on every pass of the ticker loop; onStop clears it so the loop ends, and onStart sets
	 * it again before starting a new ticker.
	 */
	public boolean bFastTaskRunning = true;
	/**
	 * Counts 10 ms ticker passes since the last user action; buttons and taps reset it to 0, and
	 * above 500 the ticker hides the menu.
	 */
	int iMenuOff = 0;
	/**
	 * Index into vdoFileName of the clip now loaded; the name helpers keep it inside the list
	 * bounds.
	 */
	int fileNameIndex;
	/**
	 * Bare file names, sorted; a full path is vdoFilePath + name, so the path passed in the Intent
	 * must already end with a separator.
	 */
	Vector<String> vdoFileName;
	String vdoFilePath;
	String selectVdoName;
	ProgressBar mProgressBarCircle;
	/**
	 * True while a merge thread is inside MergeTaskRunnable.run; the UI handlers check it and
	 * ignore input.
	 */
	public boolean bWaitingProcess = false;
	int touchHeight;
	int touchWidth;
	private static final String LOG_TAG = "merge video";
    private int mImgCount;
    private ProgressDialog mProgressDialog;
    private List<String> mImgs;
    /**
     * Set by getImages to the running count of .jpg names at the entry whose name contains
     * selectVdoName, so it counts from 1.
     */
    int imagePosition;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		
		imageViewStartStop = (ImageView) findViewById(R.id.playback_start_stop);

		videoPlayMenuLayout = (LinearLayout) findViewById(R.id.video_play_menu_layout);
		
		// The "vdo_path" extra names the folder whose clips are listed; it is read before the list
		// is built.
		vdoFilePath = getIntent().getStringExtra("vdo_path");		
		// The list is built once here and rebuilt only by the error listener after it deletes a
		// clip.
		vdoFileName = GetVideoFileName(vdoFilePath);
		
		videoViewPlayer =(VideoView)this.findViewById(R.id.videoView_player);
		// With no clips nothing is loaded and the player stays empty; the buttons also check the
		// size before using the list.
		if(vdoFileName.size() > 0){
			getFirstName();
			videoViewPlayer.setVideoURI(Uri.parse(selectVdoName));
			videoViewPlayer.requestFocus();
			videoViewPlayer.start();			
		}
		
	    
		// When a clip ends, the next one plays. After the last one, the first is reloaded paused
		// and the menu is shown with the play icon, but only if the menu was hidden; otherwise
		// playback just stops.
		videoViewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {	
				// Example with 3 clips: finishing index 1 moves to index 2 and plays it; finishing
				// index 2 falls to the else branch.
				if(fileNameIndex != vdoFileName.size() -1 && vdoFileName.size() !=0){
					getNextName();	
					videoViewPlayer.setVideoPath(selectVdoName);
					videoViewPlayer.start();
				}
				else if(fileNameIndex == vdoFileName.size() -1 && videoPlayMenuLayoutVision == 0){
					if(vdoFileName.size() > 0){
						getFirstName();
						videoViewPlayer.setVideoURI(Uri.parse(selectVdoName));
						videoViewPlayer.requestFocus();
						// Calling start and then pause at once leaves the first clip loaded at its
						// start, waiting for the play button.
						videoViewPlayer.start();
						videoViewPlayer.pause();
					}
					imageViewStartStop.setImageResource(R.drawable.ic_start_play);
					videoPlayMenuLayout.setVisibility(View.VISIBLE);
					videoPlayMenuLayoutVision = 1;
					videoPlayMenuLayout.requestFocus();
					iMenuOff =0; // set timer to reset the video play menu
				}
			}
			
		});
		
		videoViewPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The clip that failed is deleted from disk, the list is rebuilt, and playback
				// restarts from the first clip, if one is left. Returning true marks the error as
				// handled, so MediaPlayer does not also call the completion listener.
				File file = new File(selectVdoName);
				deleteFile(file);
				// The list is rebuilt after the delete so the failed name drops out before
				// playback restarts at index 0.
				vdoFileName = GetVideoFileName(vdoFilePath);
				if(vdoFileName.size() > 0){
					getFirstName();
					videoViewPlayer.setVideoPath(selectVdoName);
					videoViewPlayer.start();
				}
				return true;
			}

		});
		
		bkView= (ImageView) findViewById(R.id.video_play_bkView);
		m_btn_back = (ImageButton)findViewById(R.id.btn_back);
		txtTitle = (TextView)findViewById(R.id.txt_Playback);		
		
		// The handler is made here on the UI thread so its messages run there; it must exist
		// before onStart starts the ticker that posts to it.
		CreateMessageHandler();	
		
		// The menu starts hidden with its idle counter reset; the first tap shows it.
		iMenuOff =0;
		videoPlayMenuLayout.setVisibility(View.INVISIBLE);
		videoPlayMenuLayoutVision = 0;
		mProgressBarCircle = (ProgressBar) findViewById(R.id.progressBarCircle);
		mProgressBarCircle.setVisibility(View.INVISIBLE);
		bWaitingProcess = false;
	}
	
	/**
	 * Assumes a non-empty list; each caller checks the size first.
	 */
	void getFirstName(){
		fileNameIndex = 0;		
		selectVdoName =	vdoFilePath + vdoFileName.get(fileNameIndex);
	}
	
	/**
	 * Steps back one clip but stays at 0, so at the first clip the backward button replays clip 0
	 * from its start.
	 */
	void getLastName(){
		if(fileNameIndex > 0)
			--fileNameIndex;
		
		selectVdoName =	vdoFilePath + vdoFileName.get(fileNameIndex);

	}
	
	/**
	 * Moves forward one clip and clamps at the last: with 3 clips at index 2 the index becomes 3,
	 * is clamped back to 2, and the last clip replays.
	 */
	void  getNextName(){
		fileNameIndex++;
		if(fileNameIndex >= vdoFileName.size()){
			if(vdoFileName.size() == 0){
				fileNameIndex = 0;
			}
			else{
				fileNameIndex = vdoFileName.size() - 1;
			}
		}
		selectVdoName =	vdoFilePath + vdoFileName.get(fileNameIndex);

	}

	public void CreateMessageHandler(){
        mMsgHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){

                // Codes are sent by the ticker (1) and by MergeTaskRunnable (2 before and 3 after
                // merge2).
                switch(msg.what){

                    // Video Player Layout invisiable
                	case 1: 
                		// The flag check makes the repeated hide messages from an idle ticker do
                		// nothing once the menu is hidden.
                		if(videoPlayMenuLayoutVision == 1)
                		{
                			videoPlayMenuLayout.setVisibility(View.INVISIBLE);		
    						videoPlayMenuLayoutVision = 0;
                		}
                		break;
                		
                	// Show ProgressBarCircle
                	case 2: 
                		mProgressBarCircle.setVisibility(View.VISIBLE);
                		break;
                		
                	// Hide ProgressBarCircle
                	case 3: 
                		mProgressBarCircle.setVisibility(View.INVISIBLE);
                		break;
                }
            }
        };
    }
	    
	protected void onStart() {
			super.onStart();
			


			// Orientation is worked out from the display size rather than read from the
			// configuration: width below height means portrait, so a square display counts as
			// landscape.
			DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
			if (dm.widthPixels < dm.heightPixels) {// portrait
				miCurrOrientation = Configuration.ORIENTATION_PORTRAIT;
			} else {// landscape
				miCurrOrientation = Configuration.ORIENTATION_LANDSCAPE;
			}
			SetLayout(miCurrOrientation);
			
			// init fast thread
			bFastTaskRunning = true;
			// A new ticker thread is made on each start because onStop ends the previous one and a
			// Thread cannot be restarted.
			mFastTaskRunnable = new FastTaskRunnable();
			mFastTaskThread = new Thread(mFastTaskRunnable);
			mFastTaskThread.start();
			
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();	
		
		// stop fast thread
		if(mFastTaskThread != null){
			// Clearing the flag lets the loop exit within one 10 ms sleep; WaitForThreadStop then
			// blocks the UI thread until the thread dies or about 10 s pass.
			bFastTaskRunning = false;
			WaitForThreadStop(mFastTaskThread);
			mFastTaskThread = null;
		}
	}
	
	   protected void onRestoreInstanceState(Bundle outState) {
		    // The value is a position in milliseconds saved under "time" by onSaveInstanceState.
		    int sec = outState.getInt("time");
		    videoViewPlayer.seekTo(sec);
		    super.onRestoreInstanceState(outState);
		}
		
		protected void onSaveInstanceState(Bundle outState) {
		   int sec = videoViewPlayer.getCurrentPosition();
		   outState.putInt("time", sec);
		   super.onSaveInstanceState(outState);
		}
	    
	    @Override   
	    public void onConfigurationChanged(Configuration newConfig) {   
	        super.onConfigurationChanged(newConfig);   
	        // Layout is redone only when the orientation really changes, not on other
	        // configuration changes.
	        if (newConfig.orientation != miCurrOrientation)
	        {		
	        	miCurrOrientation = newConfig.orientation;
				 SetLayout(miCurrOrientation);
	        }
	    }

	    /**
	     * Sizes the player for a 640x480 (4:3) picture. In portrait it uses the full width with a
	     * 4:3 height, for example 720 wide gives 540 high, and shows the title bar. In landscape
	     * it goes full screen, hides the title views and uses the full height, with a 4:3 width
	     * when the screen is wider than 4:3.
	     */
	    public void SetLayout(int iOrientation)
		{
			DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
			int vWidth = dm.widthPixels;
			int vHeight = dm.heightPixels;
			
			int NewWight = vWidth;
			int NewHeight;				
			if(iOrientation == Configuration.ORIENTATION_PORTRAIT)
			{
				NewHeight = (vWidth*480)/640;		

				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				// Clearing FLAG_FULLSCREEN brings back the status bar that landscape mode hid.
				attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setAttributes(attrs);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				
				bkView.setVisibility(View.VISIBLE);
				m_btn_back.setVisibility(View.VISIBLE);
				txtTitle.setVisibility(View.VISIBLE);
						
				ViewGroup.LayoutParams params= videoViewPlayer.getLayoutParams();	
				params.height = NewHeight;
				videoViewPlayer.setLayoutParams(params);

			}
			else if(iOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// Compares the screen's height-to-width ratio with 3/4. For 1920x1080 it is 0.5625
				// - 0.75 < 0, so the width becomes 1080*640/480 = 1440. For a screen taller than
				// 4:3 the width stays full. On an exact 4:3 screen such as 1024x768 neither branch
				// runs, and the view fills 1024x768.
				float ratio = (float)vHeight/(float)vWidth - (float)3/4;
				if(ratio > 0)
				{
					NewHeight = (vWidth*480)/640;		
				}
				else if(ratio < 0)
				{
					NewHeight = vHeight;
					NewWight  = (NewHeight*640)/480;
				}							
				
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				getWindow().setAttributes(attrs);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

				bkView.setVisibility(View.INVISIBLE);
				m_btn_back.setVisibility(View.INVISIBLE);
				txtTitle.setVisibility(View.INVISIBLE);
				
		
				ViewGroup.LayoutParams params= videoViewPlayer.getLayoutParams();	
				params.height = vHeight;	
				params.width  = NewWight;
				videoViewPlayer.setLayoutParams(params);
			}			

		}
	    
    /**
     * Shows a progress dialog on the UI thread, then lists .jpg names from the save folder on a
     * worker thread, walking from the last entry down to index 1. It then posts 0x110 to mHandler,
     * which dismisses the dialog.
     */
    private void getImages() {
		mProgressDialog = ProgressDialog.show(this, null, "Loading...");
		
		new Thread(new Runnable(){
			@Override
			public void run(){
				File mImgDir = new File(android.os.Environment.getExternalStorageDirectory().getPath() 
						+ getString(R.string.save_path));
				mImgs = new Vector<String>();
				File[] subFile = mImgDir.listFiles();
				for(int iFileLength = subFile.length - 1; iFileLength > 0 ; iFileLength--){
					if(!subFile[iFileLength].isDirectory()){
						String filename = subFile[iFileLength].getName();
						if(filename.trim().toLowerCase().endsWith(".jpg")){
							mImgs.add(filename);
							mImgCount++;
							if(filename.contains(selectVdoName)){
								imagePosition = mImgCount;
							}
						}
					}
				}
				
				mHandler.sendEmptyMessage(0X110);
			}
		}).start();
	}
	
	/**
	 * Made when the activity is constructed, so its messages run on the UI thread; any message
	 * dismisses the dialog, and the toast appears only when mImgs was never set.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg){
			mProgressDialog.dismiss();
			if(mImgs == null){
				Toast.makeText(getApplicationContext(), "no Video", Toast.LENGTH_SHORT).show();
				return;
			}
		}
	};

		void brightnessInit() {
			try {
				// The brightness mode is read and written back unchanged.
				int screenMode = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE);
				Settings.System.putInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE, screenMode);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			// The system brightness, 255 if unset, is only a default; a "brightness" value saved
			// in the "contral_setting" preferences overrides it, and only this window is changed.
			SharedPreferences sp = getSharedPreferences("contral_setting", MODE_PRIVATE);
			int brightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, 255);
			brightness = sp.getInt("brightness", brightness);
			setBrightness(brightness);
		}

		public void setBrightness(int BrightnessInt)
		{
			 WindowManager.LayoutParams wl = getWindow().getAttributes();
			 // Maps a 0-255 level to the window's 0-1 scale, for example 128 gives about 0.502; 0
			 // or anything above 255 leaves the window brightness as it was.
			 float tmpFloat = (float)BrightnessInt/255;
			 if (tmpFloat > 0 && tmpFloat <= 1) {
			 wl.screenBrightness = tmpFloat;
			 }
			 getWindow().setAttributes(wl);
		}	
	
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back is swallowed while a merge runs; otherwise the activity finishes. Every other key
		 // returns false without calling super.
		 if (keyCode == KeyEvent.KEYCODE_BACK)
		 {

			// ignore while a merge is running
			if (bWaitingProcess)
				return true;

			finish();
			 return false;
			}
			 
			 else
			 {
				 return false; 
			 }
		
	}
	
	   public void btn_back_onCllick(View V)
	    {   	
			if (bWaitingProcess)   // ignore while a merge is running
				return;
		
	    	finish();
	    }

	    public void btn_backward_onCllick(View V)
	    {   			
			if (!bWaitingProcess &&vdoFileName.size() != 0)   // ignore while a merge is running
			{
				// Goes back one clip and plays it from its start; at the first clip it replays
				// that clip.
				getLastName();
				videoViewPlayer.setVideoPath(selectVdoName);
				videoViewPlayer.start();
				iMenuOff =0; // set timer to reset the video play menu
				}
	    }

	    public void btn_start_play_onCllick(View V)
	    {   			
			if (!bWaitingProcess && vdoFileName.size() != 0)   // ignore while a merge is running
			{				
				// Toggles playback and swaps the icon to show the action the next press will take.
				if(videoViewPlayer.isPlaying())
				{
					imageViewStartStop.setImageResource(R.drawable.ic_start_play);
					videoViewPlayer.pause();
				}
				else
				{
					imageViewStartStop.setImageResource(R.drawable.ic_stop_play);
					videoViewPlayer.start();
				}
				iMenuOff =0; // set timer to reset the video play menu
			}

	    }
	    
	    public void btn_forward_onCllick(View V)
	    {   	
			if (!bWaitingProcess&& vdoFileName.size() != 0)   // ignore while a merge is running
			{
				// Goes forward one clip; at the last clip it replays that clip.
				getNextName();
				videoViewPlayer.setVideoPath(selectVdoName);
				videoViewPlayer.start();
				iMenuOff =0; // set timer to reset the video play menu
				}
	    }

	    public void btn_merge_onCllick(View V)
	    {
			// The merge runs on a new thread so the UI thread keeps handling messages; the flag is
			// set inside that thread.
			if (!bWaitingProcess)   // ignore while a merge is running
				new Thread(new MergeTaskRunnable()).start();
	    }

	public boolean onTouchEvent(MotionEvent event) {
		
        // Each finger-down toggles the menu and resets its idle counter, unless a merge runs; the
        // event is still passed to super.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	if(!bWaitingProcess)
        	{
        		if (videoPlayMenuLayoutVision==0){
					videoPlayMenuLayout.setVisibility(View.VISIBLE);		
					videoPlayMenuLayoutVision = 1;
					videoPlayMenuLayout.requestFocus();
            	}
            	else{
        			videoPlayMenuLayout.setVisibility(View.INVISIBLE);		
        			videoPlayMenuLayoutVision = 0;
				}
            	iMenuOff =0; // set timer to reset the video play menu
        	}
            break;
        }
        
        return super.onTouchEvent(event);
    }
	
	/**
	 * Polls every 50 ms and returns true once the thread is dead. The count is checked after each
	 * sleep, so it gives up and returns false after 201 sleeps, about 10 s. An interrupt is
	 * printed and polling goes on.
	 */
	private boolean WaitForThreadStop(Thread mThread)
	{
		int WaitCount = 0;
		while (true)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		    if(!mThread.isAlive())
		    	return  true;
		    else
		    {
		    	if(WaitCount >= 200)
		    		return  false;
		    	WaitCount ++;
		    }	      
		}
	}
	
	/**
	 * Lists only the direct files of the folder, keeping names that end in ".mp4" in any case once
	 * trimmed. The sort is plain String order, so "clip10.mp4" comes before "clip2.mp4".
	 */
	public static Vector<String> GetVideoFileName(String fileAbsolutePath) {
		Vector<String> vecFile = new Vector<String>();
		File file = new File(fileAbsolutePath);
		File[] subFile = file.listFiles();

		for (int iFileLength = 0; iFileLength < subFile.length; iFileLength++) {
			// skip sub directories
			if (!subFile[iFileLength].isDirectory()) {
				String filename = subFile[iFileLength].getName();
				// keep mp4 files only
				if (filename.trim().toLowerCase().endsWith(".mp4")) {
					vecFile.add(filename);
				}
			}
		}
		Collections.sort(vecFile);
		return vecFile;
	}
	
	class FastTaskRunnable implements Runnable {
		int lowSpeedCnt = 0;
		public void run() {
			// Each pass sleeps about 10 ms, so 500 passes make the 5 seconds. Resetting iMenuOff
			// after sending repeats the hide message every 5 s while idle.
			while (bFastTaskRunning) {			
				lowSpeedCnt++;
				
				iMenuOff ++;
				if(iMenuOff > 500){ // 5 second
					Message msg = mMsgHandler.obtainMessage(1); // invisiable the video play menu
					mMsgHandler.sendMessage(msg);
					iMenuOff = 0;
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void deleteFile(File file){  
		  
	    // A directory is emptied first, child by child, because File.delete removes only empty
	    // directories. A plain file reaches delete twice, and the second call finds nothing left.
	    if(file.exists()){  
	        if(file.isFile()) {  
	            file.delete();  
	        }else if(file.isDirectory()) {  
	              
	            File files[] = file.listFiles();  
	            for(int i = 0; i < files.length; i++) {  
	                deleteFile(files[i]);  
	            }  
	        }  
	        file.delete();  
	    }
	}
	
	/**
	 * Joins two clips with fixed names from the save folder into a new timestamped .mp4. The
	 * recorder takes its size, audio channels, frame rate and sample settings from the first clip,
	 * and frames are copied in order with their own timing.
	 */
	public void merge() throws Exception, FrameRecorder.Exception {
        String outputPATH = Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/";
    	File dirFile = new File(outputPATH);
        // mkdir creates only the last folder level, so the parent path must already exist.
        if(!dirFile.exists()){
        	dirFile.mkdir();
        }
        
        SimpleDateFormat  formatter = new SimpleDateFormat("yyyyMMddHHmmss");    
        Date curDate = new Date(System.currentTimeMillis());
        String    strDate = formatter.format(curDate);
   		// The name ends in a 14-digit time to the second, so merges started within the same second
   		// produce the same name.
   		String fname = getString(R.string.save_name_prefix) + "-merge-VDO-" + strDate +".mp4" ;
        //merge
        FrameGrabber grabber1 = new FFmpegFrameGrabber(outputPATH + "EvmeTia-VDO-20160511145921.mp4");
        grabber1.start();
        Log.i(LOG_TAG, "graber1.start");
        FrameGrabber grabber2 = new FFmpegFrameGrabber(outputPATH + "EvmeTia-VDO-20160511145937.mp4");
        grabber2.start();
        Log.i(LOG_TAG, "graber2.start");
        
        
        FrameRecorder recorder2 = new FFmpegFrameRecorder(outputPATH + fname, grabber1.getImageWidth(), grabber1.getImageHeight(), grabber1.getAudioChannels());
        recorder2.setFrameRate(grabber1.getFrameRate());
        recorder2.setSampleFormat(grabber1.getSampleFormat());
        recorder2.setSampleRate(grabber1.getSampleRate());
        recorder2.setVideoQuality(0);
        Frame frame;
        Log.i(LOG_TAG, "Recorder.start");
        recorder2.start();
        int j = 0;
       
        while ((frame = grabber1.grabFrame()) != null) {
        	j++;
        	recorder2.record(frame);
        	Log.i(LOG_TAG, "while1 :"+j+"Frame number: "+grabber1.getFrameNumber());
        }
       Log.i(LOG_TAG, "after while1");
        while ((frame = grabber2.grabFrame()) != null) {
        	j++;
        	recorder2.record(frame);
        	Log.i(LOG_TAG, "while2 :"+j+"Frame number: "+grabber2.getFrameNumber());
        }
		Log.i(LOG_TAG, "Recorder.stop");
        recorder2.stop();
        grabber2.stop();
        grabber1.stop();
        Log.i(LOG_TAG, "end concatenate");
        
        notifyFileSystemChanged(outputPATH + fname);
    
	}
	
/**
 * Like merge, but appends three clips with fixed names. The first clip is opened once just to
 * configure the recorder and closed before recording; each clip is then opened, copied and closed
 * in turn, with one frame counter running across all three.
 */
public void merge3() throws Exception, FrameRecorder.Exception {
        String outputPATH = Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/";
    	File dirFile = new File(outputPATH);
        if(!dirFile.exists()){
        	dirFile.mkdir();
        }
        
        SimpleDateFormat  formatter = new SimpleDateFormat("yyyyMMddHHmmss");    
        Date curDate = new Date(System.currentTimeMillis());
        String    strDate = formatter.format(curDate);
   		String fname = getString(R.string.save_name_prefix) + "-merge-VDO-" + strDate +".mp4" ;
        //merge
        FrameGrabber grabber = new FFmpegFrameGrabber(outputPATH + "EvmeTia-VDO-20160511145921.mp4");
        grabber.start();
        
        FrameRecorder recorder = new FFmpegFrameRecorder(outputPATH + fname, grabber.getImageWidth(), grabber.getImageHeight(), grabber.getAudioChannels());
        recorder.setFrameRate(grabber.getFrameRate());
        recorder.setSampleFormat(grabber.getSampleFormat());
        recorder.setSampleRate(grabber.getSampleRate());
        recorder.setVideoQuality(0);
        grabber.stop();
        recorder.start();
        Log.i(LOG_TAG, "Recorder.start");
        Frame frame;
        int i = 0;
        FrameGrabber grabber1 = new FFmpegFrameGrabber(outputPATH + "EvmeTia-VDO-20160511145921.mp4");
        grabber1.start();
      
        while ((frame = grabber1.grabFrame()) != null) {
        	i++;
        	recorder.record(frame);
        	Log.i(LOG_TAG, "graber1 :"+i+"Frame number: "+grabber1.getFrameNumber());
        }
        grabber1.stop();
        
        FrameGrabber grabber2 = new FFmpegFrameGrabber(outputPATH + "EvmeTia-VDO-20160511145937.mp4");
        grabber2.start();
        while ((frame = grabber2.grabFrame()) != null) {
        	i++;
        	recorder.record(frame);
        	
        	Log.i(LOG_TAG, "graber2 :"+i+"Frame number: "+grabber2.getFrameNumber());
        }
        grabber2.stop();
        
        FrameGrabber grabber3 = new FFmpegFrameGrabber(outputPATH + "EvmeTia-VDO-20160511145954.mp4");
        grabber3.start();
        while ((frame = grabber3.grabFrame()) != null) {
        	i++;
        	recorder.record(frame);
        	
        	Log.i(LOG_TAG, "graber3 :"+i+"Frame number: "+grabber3.getFrameNumber());
        }
       
        grabber3.stop();
        recorder.stop();
		Log.i(LOG_TAG, "Recorder.stop");

        notifyFileSystemChanged(outputPATH + fname);


}

/**
 * Joins every .mp4 in the hidden ".playback" subfolder, in name order, into one timestamped file
 * in the save folder. The output format is fixed at 640x480, 30 fps and mono 8000 Hz, whatever the
 * sources are. Nothing is written when the subfolder has no clips.
 */
public void merge2() throws Exception, FrameRecorder.Exception {

        String PATH = Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/.playback/";

        String outputPATH = Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/";
        File dirFile = new File(outputPATH);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String strDate = formatter.format(curDate);

        String fname = getString(R.string.save_name_prefix) + "-merge-VDO-" + strDate + ".mp4";
        int iMergeFileNameIndex = 0;
        //merge
        Vector<String> mergeSubFileName = GetVideoFileName(PATH);
        if (mergeSubFileName.size() != 0)
        {
            FrameGrabber grabberTemp = null;

            FrameRecorder mergeRecorder = null;
	        int sampleAudioRateInHz = 8000;
	        int imageWidth = 640;
	        int imageHeight = 480;
	        int frameRate = 30;

            mergeRecorder = new FFmpegFrameRecorder(outputPATH + fname, imageWidth, imageHeight, 1);
            mergeRecorder.setFormat("mp4");
            mergeRecorder.setSampleRate(sampleAudioRateInHz);
            mergeRecorder.setFrameRate(frameRate);
            mergeRecorder.setVideoQuality(0);

            mergeRecorder.start();
            try {

                Log.i(LOG_TAG, "Recorder.start");
                int iFrameCnt = 0;

                // lSumTime is the length already written by earlier clips; lSubSumTime is the last
                // timestamp applied in the current clip.
                long lSumTime = 0, lSubSumTime = 0;

                iMergeFileNameIndex = 0;
                while (iMergeFileNameIndex < mergeSubFileName.size()) {
                    String selectStartMergeVdoName = PATH + mergeSubFileName.get(iMergeFileNameIndex);

                    grabberTemp = new FFmpegFrameGrabber(selectStartMergeVdoName);

                    grabberTemp.start();

                    while (true) {
                        Frame frame = grabberTemp.grabFrame();
                        if (frame == null)
                            break;
                        iFrameCnt++;
                        long t = grabberTemp.getTimestamp();
                        // shift this clip's timestamps past the clips already written
                        if (t > 0 && lSumTime + t > mergeRecorder.getTimestamp()) {
                            lSubSumTime = t;
                            mergeRecorder.setTimestamp(lSumTime + t);
                        }

                        mergeRecorder.record(frame);
                    }
                    lSumTime = lSumTime + lSubSumTime;
                    grabberTemp.stop();
                    iMergeFileNameIndex++;
                }

                // stop runs only on success; the finally block then releases the last grabber and
                // the recorder in every case.
                mergeRecorder.stop();
            } finally {
                // also when a clip fails to open or decode
                if (grabberTemp != null)
                    grabberTemp.release();
                mergeRecorder.release();
            }

			Log.i(LOG_TAG, "Recorder.stop");

			notifyFileSystemChanged(outputPATH + fname);
        }
    }
	
	/**
	 * Body of the merge thread; an exception from merge2 is printed and swallowed, so the activity
	 * keeps running.
	 */
	class MergeTaskRunnable implements Runnable {
		public void run() {
			try {				
				// The flag and the spinner are set before merge2 and cleared after it, even when it
				// fails, all on this worker thread. Only the view changes go through mMsgHandler.
				bWaitingProcess = true;
				Message msg = mMsgHandler.obtainMessage(2);
				mMsgHandler.sendMessage(msg);
				merge2();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = mMsgHandler.obtainMessage(3);
			mMsgHandler.sendMessage(msg);
			bWaitingProcess = false;
			
		}
	}
	
	/**
	 * Asks the media scanner to index the new file so galleries can see it. From KitKat on, the
	 * one path is scanned. Before that, a directory triggers a mount broadcast to the media
	 * provider's receiver for all external storage, and a file gets a single-file scan broadcast.
	 * A null path does nothing.
	 */
	private void notifyFileSystemChanged(String path) {
	    if (path != null) {
	        final File f = new File(path);

	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            String[] paths = { path };
	            MediaScannerConnection.scanFile(getApplicationContext(), paths, null, null);
	        } else {
	            final Intent intent;
	            if (f.isDirectory()) {
	                intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
	                intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
	                intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
	            } else {
	                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	                intent.setData(Uri.fromFile(new File(path)));
	            }
	            getApplicationContext().sendBroadcast(intent);
	        }
	    }
	}


}
