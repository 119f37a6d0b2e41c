/*
 * Keeps a rolling recording of about the last 60 seconds of incoming JPEG frames and PCM audio
 * buffers in static ring buffers, then replays it. Recording calls append to the rings while
 * playRecOn is set. playbackStartPlayBitmap stops recording and copies the ring start indexes into
 * play cursors. playbackPlayJpg, PlaybackTime and playbackPlayAdo2 then walk the rings, using each
 * frame's wall-clock stamp for pacing. All state is static, so every instance shares one
 * recording, and playBackDataReset clears it and switches recording back on.
 */
package com.hb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class PlayBackData {
	/**
	 * Each pool size, multiplied by the frame spacing the constructor picks with it, gives a
	 * window of roughly 60 seconds, e.g. 900 × 67 ms ≈ 60.3 s and 150 × 400 ms = 60 s.
	 */
	static int   VDO_POOL_SIZE = 900;
	static int 	lowSpeedCnt = 0;
	static int 	frameRatetime = 400;
	static int 	ADO_POOL_SIZE = 1000;
	static JpgBuf[] jpgList;
	static long[] timeStampList;
	static long startRecTime;
	static int bmRecCounter;
	static int bmRecStartIndex;
	static int bmRecingIndex;
	static boolean playRecOn=false; 
	static AudioBuf[] adoDataList;
	static int adoRecCounter;
	static int adoRecStartIndex;
	static int adoRecingIndex;
	static long audioDataTimer;
	
	static BitmapFactory.Options options;
	static long startPlayTime;
	static int bmPlayingIndex;
	static int bmPlaycounter;
	static int bmPlayStartIndex;
	
	static int adoPlayingIndex;
	static int adoPlaycounter;
	static int adoPlayStartIndex;

	static int 	MUTE_TIME = 200;
	/**
	 * At the 8000 Hz 16-bit mono format PlaybackActivity plays, 16 bytes make one millisecond, so
	 * this buffer of zeros is 100 ms of silence.
	 */
	static int muteAdoBufLength=1600;
	static byte[] muteAdoBuf=new byte[muteAdoBufLength];
	
	public int getFrameRateTime(){
		return frameRatetime;
	}
	
	public PlayBackData(){
		
		// Estimates heap headroom in MB as max − total + free. For example, max 192, total 60 and
		// free 10 give 142, which picks the 900-frame pool at one frame per 67 ms.
		int maxMemory =(int)  Runtime.getRuntime().maxMemory()/1024/1024;
		long totalMemory = (int) Runtime.getRuntime().totalMemory()/1024/1024;
		long freeMemory = (int) Runtime.getRuntime().freeMemory()/1024/1024;
		System.out.println("-----------> maxMemory="+maxMemory
				+"M,totalMemory="+totalMemory
				+"M,freeMemory="+freeMemory+"M");
		long JpgMemory=(maxMemory-totalMemory+freeMemory);
		if( JpgMemory>100){
			VDO_POOL_SIZE=900;
			frameRatetime=67;
		}
		else if( JpgMemory>70){
			VDO_POOL_SIZE=600;
			frameRatetime=100;
		}
		else if( JpgMemory>40){
			VDO_POOL_SIZE=300;
			frameRatetime=200;
		}
	else{
			VDO_POOL_SIZE=150;
			frameRatetime=400;
			
		}

		options = new BitmapFactory.Options(); 
		options.inSampleSize = 1;   
		jpgList=new JpgBuf[VDO_POOL_SIZE];
		timeStampList=new long[VDO_POOL_SIZE];
		
		adoDataList=new AudioBuf[ADO_POOL_SIZE];
		for (int i = 0; i < muteAdoBufLength; i++) 
			muteAdoBuf[i]=0;
		
		// The arrays are allocated before this because the reset walks them; the reset also leaves
		// recording switched on.
		playBackDataReset();
	}
	
	/**
	 * Stores a frame only if more than frameRatetime ms have passed since the last stored frame,
	 * or if the ring is empty. Other frames are dropped, which caps the rate so the pool spans
	 * about 60 s.
	 */
	public void playbackRecordingJpg(byte[] buf, int len){
		long  lastFrameTimeLong;
		// The first call stamps the start slot so that the 60-second age check and the audio gate
		// in playbackRecordingAdo have a base before any frame lands.
		if( startRecTime == 0 ){
			startRecTime=System.currentTimeMillis();
			timeStampList[bmRecStartIndex]=startRecTime;
		}
		
		if( bmRecCounter == 0 )
			lastFrameTimeLong = 0;
		else{
			// The previous stored frame sits one slot behind the write index, wrapping to the last
			// slot when the index is 0.
			if(bmRecingIndex == 0)
				lastFrameTimeLong = System.currentTimeMillis()-timeStampList[VDO_POOL_SIZE-1];
			else
				lastFrameTimeLong = System.currentTimeMillis()-timeStampList[bmRecingIndex-1];
		}
		Log.v("PlaybackData","lastFrameTimeLong="+lastFrameTimeLong+" frameRatetime="+frameRatetime);
		if (lastFrameTimeLong>frameRatetime || bmRecCounter == 0 ){
			if( playRecOn ){
				JpgBuf jpg=new JpgBuf(buf, len);
				// While both pools are under their limits and the oldest frame is younger than 60
				// s, the ring grows. Otherwise the oldest frame is dropped by advancing the start
				// index, so the count stays fixed.
				if( adoRecCounter<ADO_POOL_SIZE && bmRecCounter<VDO_POOL_SIZE && (System.currentTimeMillis()-timeStampList[bmRecStartIndex])<(60*1000) ){
					bmRecCounter++;
				}
				else{
					bmRecStartIndex++;
					if( bmRecStartIndex >= VDO_POOL_SIZE )
						bmRecStartIndex=0;
				}
				
				jpgList[bmRecingIndex]=jpg;
				timeStampList[bmRecingIndex]=System.currentTimeMillis();
				bmRecingIndex++;
				if( bmRecingIndex >= VDO_POOL_SIZE )
					bmRecingIndex=0;	
			}
		}
		Log.v("PlaybackData","bmRecStartIndex="+bmRecStartIndex+" bmRecingIndex="+bmRecingIndex+" bmRecCounter="+bmRecCounter+" vdotime="+(System.currentTimeMillis()-timeStampList[bmRecStartIndex]));
	}

	/**
	 * Same ring update as playbackRecordingJpg, but keeps every frame with no spacing check.
	 */
	public void playbackRecordingJpg2(byte[] buf, int len){
		if( startRecTime == 0 ){
			startRecTime=System.currentTimeMillis();
			timeStampList[bmRecStartIndex]=startRecTime;
		}
			if( playRecOn ){
				JpgBuf jpg=new JpgBuf(buf, len);
				if( adoRecCounter<ADO_POOL_SIZE && bmRecCounter<VDO_POOL_SIZE && (System.currentTimeMillis()-timeStampList[bmRecStartIndex])<(60*1000) ){
					bmRecCounter++;
				}
				else{
					bmRecStartIndex++;
					if( bmRecStartIndex >= VDO_POOL_SIZE )
						bmRecStartIndex=0;
				}
				
				jpgList[bmRecingIndex]=jpg;
				timeStampList[bmRecingIndex]=System.currentTimeMillis();
				bmRecingIndex++;
				if( bmRecingIndex >= VDO_POOL_SIZE )
					bmRecingIndex=0;	
			}
		Log.v("PlaybackData","bmRecStartIndex="+bmRecStartIndex+" bmRecingIndex="+bmRecingIndex+" bmRecCounter="+bmRecCounter+" vdotime="+(System.currentTimeMillis()-timeStampList[bmRecStartIndex]));
	}
	
	/**
	 * Returns the next frame decoded, or null once the cursor is one short of the recorded count,
	 * so the newest frame is not shown. An empty slot still advances the cursor and yields null.
	 */
	public Bitmap playbackPlayJpg(){
		Bitmap bm=null;
		if( bmPlaycounter < (bmRecCounter-1) ){
			if(jpgList[bmPlayingIndex]!=null)
				bm = BitmapFactory.decodeByteArray(jpgList[bmPlayingIndex].jpgBuf, 0, jpgList[bmPlayingIndex].length, options);
			bmPlaycounter++;
			bmPlayingIndex++;
			if( bmPlayingIndex >= VDO_POOL_SIZE )
				bmPlayingIndex=0;
		}
		else 
			bm = null;
		
		Log.v("PlaybackData","bmPlayStartIndex="+bmPlayStartIndex+" bmPlayingIndex="+bmPlayingIndex+" bmPlaycounter="+bmPlaycounter+" bmRecCounter="+bmRecCounter);
		return bm;
	}
	
	/**
	 * Accepts audio only after the first frame has stamped the start slot. audioDataTimer tracks
	 * recorded duration in ms as len/16, so a 1600-byte buffer adds 100.
	 */
	public void playbackRecordingAdo(byte[] buf, int len){
		if( timeStampList[bmRecStartIndex] > 0 ){
			if( playRecOn ){
				AudioBuf ado=new AudioBuf(buf, len);
				if( adoRecCounter<ADO_POOL_SIZE && bmRecCounter<VDO_POOL_SIZE && audioDataTimer<(60*1000) ){
					audioDataTimer=audioDataTimer+(len/16);
					adoRecCounter++;
				}
				else{
					// When the oldest buffer is dropped, the timer gains the new length and loses
					// the dropped one, so it keeps matching the span held in the ring.
					audioDataTimer=audioDataTimer+( (len/16)-(adoDataList[adoRecStartIndex].length/16));
					adoRecStartIndex++;
					if( adoRecStartIndex >= ADO_POOL_SIZE )
						adoRecStartIndex=0;			
				}
				
				adoDataList[adoRecingIndex]=ado;
				adoRecingIndex++;
				if( adoRecingIndex >= ADO_POOL_SIZE )
					adoRecingIndex=0;	
			}
			Log.v("PlaybackData","adoRecStartIndex="+adoRecStartIndex+" adoRecingIndex="+adoRecingIndex+" adoRecCounter="+adoRecCounter+" audioDataTimer="+audioDataTimer);
			Log.v("PlaybackData","ado.length="+len);
		}
	}
	/**
	 * Pads silence when audio lags the video clock. If 5000 ms have passed since the oldest frame
	 * but only 4700 ms of audio is held, the 300 ms gap exceeds MUTE_TIME, and two 100 ms mute
	 * buffers bring the timer to 4900.
	 */
	public void addMuteAudio(){
		if (playRecOn){
			long t = (System.currentTimeMillis()-timeStampList[bmRecStartIndex]);
			if ((t-audioDataTimer)>MUTE_TIME){
				playbackRecordingAdo(muteAdoBuf,muteAdoBufLength);
				playbackRecordingAdo(muteAdoBuf,muteAdoBufLength);
			}
		}
	}
	/**
	 * Hands out the next stored buffer object while the video cursor's recorded offset is less
	 * than 5000 ms behind the time elapsed since playback started. It stops one buffer short of
	 * the recorded count.
	 */
	public AudioBuf playbackPlayAdo2(){
		AudioBuf ado=null;
		if (((System.currentTimeMillis()-startPlayTime)-( timeStampList[bmPlayingIndex]-timeStampList[bmPlayStartIndex] ))<5000  && adoPlaycounter < (adoRecCounter-1)){
				if(adoDataList[adoPlayingIndex]!=null)
						ado=adoDataList[adoPlayingIndex];
				adoPlaycounter++;
				adoPlayingIndex++;
				if( adoPlayingIndex >= ADO_POOL_SIZE )
					adoPlayingIndex=0;
				Log.v("PlaybackData","adoPlayStartIndex="+adoPlayStartIndex+" adoPlayingIndex="+adoPlayingIndex+" adoPlaycounter="+adoPlaycounter+" adoRecCounter="+adoRecCounter);
				Log.v("PlaybackData","ado.length="+adoDataList[adoPlayingIndex].length);
		}
		return ado;
	}
	
	/**
	 * True once the time elapsed since playback started reaches the current frame's offset from
	 * the first frame; a frame stamped 1200 ms after the first is due at 1200 ms. If the slot has
	 * no stamp, the offset stays 0 and the result is true at once.
	 */
	public boolean PlaybackTime(){
		long   timeLong=0,curTimeLong=0;
		
		if (bmPlaycounter <= bmRecCounter )
			if (timeStampList[ bmPlayingIndex ] != 0 )
				timeLong= timeStampList[ bmPlayingIndex ] - timeStampList[bmPlayStartIndex ];

		curTimeLong=  System.currentTimeMillis() - startPlayTime;
			
		if (curTimeLong >= timeLong )
			return true;

		return false;
	}

	void playPreProcess(){
	}
	
	/**
	 * Recording is switched off first so the rings stop moving while the play cursors are copied
	 * from their start indexes.
	 */
	public void playbackStartPlayBitmap(){
		playRecOn=false;
		bmPlayStartIndex=bmRecStartIndex;
		bmPlayingIndex=bmRecStartIndex;
		bmPlaycounter=0;
		startPlayTime=System.currentTimeMillis();
		adoPlayStartIndex=adoRecStartIndex;
		adoPlayingIndex=adoRecStartIndex;
		adoPlaycounter=0;
	}	
	
	/**
	 * playRecOn is set only after every index, stamp and slot has been cleared, leaving recording
	 * on for the next session.
	 */
	public void playBackDataReset(){
		playRecOn=false;
		bmRecStartIndex=0;
		bmRecingIndex=0;
		bmRecCounter=0;

		bmPlayStartIndex=0;
		bmPlayingIndex=0;
		bmPlaycounter=0;
		for(int i=0; i<VDO_POOL_SIZE; i++)
			jpgList[i]=null;
		
		for(int i=0; i<VDO_POOL_SIZE; i++)
			timeStampList[i]=0;
		startRecTime=0;
		
		adoRecStartIndex=0;
		adoRecingIndex=0;
		adoRecCounter=0;
		
		adoPlayStartIndex=0;
		adoPlayingIndex=0;
		adoPlaycounter=0;
		
		for(int i=0; i<ADO_POOL_SIZE; i++)
			adoDataList[i]=null;
		
		audioDataTimer=0;
		playRecOn=true;
	}
	
}
