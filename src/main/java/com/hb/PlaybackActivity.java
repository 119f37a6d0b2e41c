/*
 * Plays back the recording held in MainActivity.mPlaybackData as pictures and sound. onCreate
 * opens a streaming 8000 Hz 16-bit mono AudioTrack and freezes the recording into playback
 * cursors. onResume starts two threads: a video thread that asks the data object when the next
 * frame is due and posts message 1, whose handler decodes and shows it on the UI thread, and an
 * audio thread that pulls buffers and writes them to the track. onPause stops both through
 * volatile flags, and leaving by key or back button resets the data.
 */
package com.hb;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evmetia.receive.MainActivity;
import com.evmetia.receive.R;

public class PlaybackActivity extends Activity {
	AudioTrack adoTrack;
	AdoTimerRunnable adoTimerRunnable;
	VideoTimerRunnable videoTimerRunnable;
	int miCurrOrientation=-1;
	Handler mMsgHandler=null;
    ImageView jpgView;
    RelativeLayout jpgViewLayout;
    private Thread videoTimerThread;
    private Thread adoTimerThread;
    /**
     * Volatile so the loops in the worker threads see a stop flag set from the UI thread.
     */
    volatile boolean runVideoTimerThread=true;
    volatile boolean runAdoTimerThread=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		
		CreateMessageHandler();
		jpgViewLayout=(RelativeLayout) findViewById(R.id.playback_layout_live_video);
		jpgView=(ImageView) findViewById(R.id.playback_live_video);
		
		// The minimum buffer size for this stream format is passed as the track's buffer size.
		int intSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		adoTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);
		adoTrack.play();
	
		// Stops recording and points the play cursors at the oldest stored frame and audio buffer.
		MainActivity.mPlaybackData.playbackStartPlayBitmap();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        DisplayMetrics  dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if( dm.widthPixels < dm.heightPixels )
    		miCurrOrientation = Configuration.ORIENTATION_PORTRAIT;
        else
        	miCurrOrientation = Configuration.ORIENTATION_LANDSCAPE;
		
    	SetLayout(miCurrOrientation);
    }	

	@Override
    protected void onResume() {
        super.onResume();
        
   		// New threads are created on each resume because onPause drops the references to the old
   		// ones.
   		videoTimerRunnable = new VideoTimerRunnable();
		videoTimerThread   = new Thread(videoTimerRunnable);		
		runVideoTimerThread=true;
		videoTimerThread.start();
		
		adoTimerRunnable = new AdoTimerRunnable();
		adoTimerThread   = new Thread(adoTimerRunnable);		
		runAdoTimerThread=true;
		adoTimerThread.start();
    }	

	@Override
	protected void onPause() {
		super.onPause();
		
		if( videoTimerThread != null){
			runVideoTimerThread = false;
			WaitForThreadStop(videoTimerThread);
			videoTimerThread = null;
  		}
		if( adoTimerThread != null){
			runAdoTimerThread = false;
			WaitForThreadStop(adoTimerThread);
			adoTimerThread = null;
  		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause has stopped the audio thread
		adoTrack.stop();
		adoTrack.release();
	}
	
	/**
	 * Checks every 50 ms whether the thread has ended, returning true when it has. It gives up
	 * after about 201 checks, roughly 10 seconds, and returns false.
	 */
	private boolean WaitForThreadStop(Thread mThread)
	{
		int WaitCount=0;
		while(true)
		{
			try
			{
				Thread.sleep(50);
			} catch (InterruptedException
					e) {
				e.printStackTrace();
			}
			if (mThread.isAlive() == false)
				return true;
			if (WaitCount++ >= 200)
				break;
		}
		return false;
	}	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relayouts only when the orientation differs from the one last applied.
        if(newConfig.orientation != miCurrOrientation)
        {
        	miCurrOrientation = newConfig.orientation;	
            SetLayout(miCurrOrientation);
        }    		
    }	
    
    public void SetLayout(int iOrientation)    
    {
    	DisplayMetrics  dm = new DisplayMetrics();
    	int vWidth;
    	int vHeight;
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		vWidth  = dm.widthPixels;
		vHeight = dm.heightPixels;
        
		if( iOrientation == Configuration.ORIENTATION_PORTRAIT)
        {
    		int NewHeight;
    		// keep the 640x480 aspect ratio across the screen width
    		NewHeight=vWidth*480/640;
    		// The container takes the full screen height, and only the image gets the 4:3 height,
    		// e.g. 810 px on a 1080 px-wide screen. Fullscreen is then cleared so the status bar
    		// shows.
    		ViewGroup.LayoutParams params = jpgViewLayout.getLayoutParams();
            params.height = vHeight;
            jpgViewLayout.setLayoutParams(params);
            params = jpgView.getLayoutParams();
            params.height = NewHeight;
            jpgView.setLayoutParams(params);	
            
            WindowManager.LayoutParams attrs = getWindow().getAttributes();  
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);  
            getWindow().setAttributes(attrs);  
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); 
		}
        else if( iOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
    		int NewHeight=0;
        	float ratio=((float)vHeight/(float)vWidth)-(float)0.75;
			if( ratio > 0.0f)
			{
        		NewHeight=vWidth*480/640;
			}
        	else if( ratio < 0.0f)
        	{
        		NewHeight=vHeight*640/480;
			}
        	// In landscape the image is stretched over the whole screen, and the window goes
        	// fullscreen and may draw past the system bars.
        	ViewGroup.LayoutParams params = jpgView.getLayoutParams();
        	params.height = vHeight;
        	params.width = vWidth;
			jpgView.setLayoutParams(params);
		        
			WindowManager.LayoutParams attrs = getWindow().getAttributes();  
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  
            getWindow().setAttributes(attrs);  
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);  
        }        
 
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    		// Any key, not only back, ends playback. Resetting the data switches recording back
    		// on, once the audio thread has stopped reading it.
    		runVideoTimerThread=false;
			videoTimerThread = null;
			runAdoTimerThread=false;
			WaitForThreadStop(adoTimerThread);
			MainActivity.mPlaybackData.playBackDataReset();
			finish();	
        return super.onKeyDown(keyCode, event); 
    }
    
	/**
	 * Runs the same shutdown as onKeyDown, from the back button.
	 */
	public void btn_back_onCllick(View V){
		runVideoTimerThread=false;
		videoTimerThread = null;
		runAdoTimerThread=false;
		WaitForThreadStop(adoTimerThread);
		MainActivity.mPlaybackData.playBackDataReset();
		finish();
	}
	
	class VideoTimerRunnable implements Runnable {
		@Override
		public void run() {
			while(runVideoTimerThread)
			{
				// Polls every 10 ms. The decode and the ImageView update run on the UI thread
				// through the handler, one message at a time.
				if( MainActivity.mPlaybackData.PlaybackTime() && !mMsgHandler.hasMessages(1) ){
					Message msg = mMsgHandler.obtainMessage(1);
					mMsgHandler.sendMessage(msg);
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.v("PlaybackActivity","AudioThread Finished, release audioRecord");
		}
	}

	class AdoTimerRunnable implements Runnable {
		@Override
		public void run() {
			while(runAdoTimerThread)
			{
				// A null result means no buffer is released this round, and the loop asks again 10
				// ms later.
				AudioBuf ado=MainActivity.mPlaybackData.playbackPlayAdo2();
				if( ado != null){
					// Queues the stored PCM bytes on the streaming track for output.
					adoTrack.write(ado.audioBuf, 0, ado.length);
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.v("PlaybackActivity","AudioThread Finished, release audioRecord");
		}
	}
	
	public void CreateMessageHandler()
	{		 
		// A Handler made without a Looper argument binds to the creating thread's Looper; onCreate
		// calls this, so messages are handled on the UI thread.
		mMsgHandler = new Handler()                                            
		{           
	        @Override
	        public void handleMessage(Message msg)                        
	        {                                                             
	            switch(msg.what)                                               
	            {                                                             
	            case 1:       
	            	// Decoding runs here on the UI thread; a null frame at the end of the
	            	// recording clears the image.
	            	jpgView.setImageBitmap(MainActivity.mPlaybackData.playbackPlayJpg());
	                break;	                 
	            }
	        }                                          
		}; 
	}
}
