/*
 * Drives the live camera screen: it keeps the phone on the camera's Wi-Fi, runs the link threads
 * for the camera, draws each JPEG frame they post, and writes user recordings and rolling
 * background clips as MP4 through javacvRecord. Link threads report to the UI only through
 * mMsgHandler, keyed by msg.what, while the polling threads drive on-screen timers through
 * mTimerMsgHandler, so both handlers are created in onCreate before any thread starts. Three
 * polling threads run beside the UI: a ~500 ms supervisor (TaskRunnable) that manages Wi-Fi, TWC
 * requests and link-thread restarts, a ~100 ms ticker that counts frameless ticks, and a ~500 ms
 * clip roller. nowFPS is the shared liveness value: frames raise it, the supervisor lowers it by
 * one per pass, and zero means no video, which shows the loading animation and blocks recording.
 * Lifecycle methods start, stop and restart these threads, and lock1 serializes creation and
 * teardown of the link threads.
 */
package com.evmetia.receive;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetec.GalleryActivity;
import com.lanbetec.VideoPlayActivity;
import com.hb.AgreeActivity;
import com.hb.JpgBuf;
import com.hb.MyApplication;
import com.hb.PlayBackData;
import com.hb.PlaybackActivity;
import com.hb.TouchImageView;
import com.wbm.sonix.Const;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.global.swscale;

/**
 * Fields below are shared by the UI thread, the polling threads and short-lived worker threads;
 * lock1 and the synchronized lifecycle methods are the only coordination, so keep new cross-thread
 * state simple flags or counters.
 */
public class MainActivity extends Activity {

	/**
	 * Frames arriving while nowFPS is below this value are counted but not drawn; since nowFPS
	 * only takes whole numbers here, with 1 a frame is skipped only when nowFPS has reached 0.
	 */
	public final int MIN_FPS_FOR_DISPLAY = 1;
	/**
	 * These share miAPPState with the APP_* values below; their numbers 11 to 14 stay clear of 0
	 * to 4, so both sets can be tested on one field. onStop sets STATE_APP_STOP, and the link-lost
	 * case in mMsgHandler skips its signal check while it is set.
	 */
	public final int STATE_APP_RESUME = 11;
	public final int STATE_APP_PAUSE = 12;
	public final int STATE_APP_STOP = 13;
	public final int STATE_APP_FORCE_QUIT = 14;

	// The application status flag used by the MsgHandler.
	// Possible status:
	// ---------------------------------------------------------------------------------
	// Camera ready: 0, about to enter the device list interface: 1, back from the device list interface: 2,
	// Camera off: 3, exit the application: 4
	// ---------------------------------------------------------------------------------
	public final int APP_START_NORMAL = 0;
	/**
	 * Set whenever this screen hands over to another one (device list, gallery, settings,
	 * playback) and cleared back to APP_START_NORMAL in onRestart.
	 */
	public final int APP_BEGIN_SETUP = 1;
	public final int APP_AFTER_SETUP = 2;
	public final int APP_STOP_BY_DEVICE = 3;
	public final int APP_STOP_BY_MENUAL = 4;
	// ---------------------------------------------------------------------------------
	public int miAPPState = APP_START_NORMAL;

	/**
	 * MODE_PORTRAIT equals Configuration.ORIENTATION_PORTRAIT (1), so miCurrOrientation can be
	 * compared with it whether it came from onStart or onConfigurationChanged; landscape is always
	 * tested against Configuration.ORIENTATION_LANDSCAPE (2), not MODE_LANDSCAPE.
	 */
	public final int MODE_PORTRAIT = 1;
	public final int MODE_LANDSCAPE = 0;
	/**
	 * Request code for the device list; onActivityResult reads SSID, PASSWORD, ENTYPE and CHANNEL
	 * extras only for this code.
	 */
	public final int ACTIVITY_TYPE_SETUP = 1;
	Intent Serviceintent = null;
	double new_h = 0;
	/**
	 * These initial values are replaced in onCreate and again in onStart from the EvmeTiaSetting
	 * preferences; onCreate and onStart compare them with the default literals to decide whether a
	 * target network counts as configured.
	 */
	String StrTargetSSID = "Liv_Cam_", StrTargetPWD = "EvmeTiaAPPWD", StrTargetChannel = "1";
	int intTargetEntype = 0;
	boolean show_click = true;
	/**
	 * False until the first JPEG message after a start or a setup hand-off; that first frame
	 * restarts the FPS window and seeds nowFPS with 30 so it is drawn at once instead of waiting a
	 * second for a measured rate.
	 */
	boolean mbGetFirstImage = false;
	/**
	 * Static switch between two connect strategies: when true the app joins StrTargetSSID itself
	 * and may open the setup screen; when false it only checks for any network whose SSID contains
	 * the SSID_PREFIX string and adopts it as the target.
	 */
	static public boolean autoConnectWifi = false;
	static public TextView txtEvmeTiaName;
	int miImageCount = 0, view_mode;
	/**
	 * Created in CreateMessageHandler on the UI thread and passed to every link thread at
	 * construction; being static, a newer MainActivity instance replaces the handler the older
	 * threads were given only for threads created after that.
	 */
	static public Handler mMsgHandler = null;
	static public long FPS_MAX_INTERVAL = 1000000000;
	long start_time, now_time;
	/**
	 * Shared liveness value: measured from frames each second and capped at 30, lowered by 1 on
	 * every TaskRunnable pass, and zeroed in onResume. Zero means no video, which starts the
	 * no-signal count, blocks TWC commands, new recordings and background clips.
	 */
	static public double nowFPS = 0;
	int miCurrOrientation = -1;
	Display display = null;
	boolean isRecording = false, record = false;
	/**
	 * Password for the camera link: loaded from the SECURITY preference, overwritten by dialog
	 * input before it is sent, and reloaded from the preference when the camera's answer is 402 or
	 * 502.
	 */
	static public String StrSecurityPWD = "";
	EvmeTiaSendAudioDataThread mEvmeTiaSendAudioDataThread = null;
	EvmeTiaSendSnapshotCMDThread mEvmeTiaSendSnapshotCMDThread = null;
	EvmeTiaListenAudioDataThread mEvmeTiaListenAudioDataThread = null;
	EvmeTiaSendHBThread mEvmeTiaSendHBThread = null;
	EvmeTiaListenDataThread mEvmeTiaListerDataThread = null;
	EvmeTiaSendCMDThread mEvmeTiaSendCMDThread = null;
	EvmeTiaSetPWDThread mEvmeTiaSetPWDThread = null;
	// The camera's address: the setting camera.host, 192.168.0.1 when unset.
	public static final String EvmeTia_IP = System.getProperty("camera.host", "192.168.0.1");
	EvmeTiaRecordThread mEvmeTiaRecordThread = null;
	Handler mMessageHandler = null;
	boolean mfsnapshot = false;
	/**
	 * Incremented for every snapshot message; only the message that brings it to exactly 1 is
	 * written to a file.
	 */
	int snapshot_tmp = 0, audio_tmp = 0;
	boolean sound = true, snapshot = false;
	/**
	 * Static, so the buffer is shared by all instances; every decoded frame and every audio
	 * message is appended to it, and FastTaskRunnable adds mute audio each tick.
	 */
	static public PlayBackData mPlaybackData = new PlayBackData();
	int brightness;
	int widthPixels;
	int heightPixels;
	float density;
	private PowerManager.WakeLock mWakeLock;
	Handler mhConnectDevice = new Handler();
	Handler mhDisconnectDevice = new Handler();
	Handler mhEnabledAllNetwork = new Handler();
	byte[] resolutionBuffer = null;
	boolean isEnableNetwork = false, bIsConnecting = false;
	boolean mbCheckConnection = false;
	Handler mhScanDeivce = new Handler();
	String gl_currSSID;
	int mRetryCount = 0, mReScanCount = 0;
	WifiAdmin mWifiAdm = null;
	WifiManager mWifiManager = null;
	ConnectivityManager mConnManager = null;
	NetworkInfo mWifiInfo = null;
	/**
	 * isDoConnect is true once the connect logic has run and is cleared by StopListenThread so
	 * onResume repeats it; isGetHB is set by message 4 or any decoded frame and cleared each
	 * second by checkHB; isPreConnect marks a joined camera network other than StrTargetSSID.
	 */
	boolean isDoConnect = false, isGetHB = false, isPreConnect = false;
	List<String> mSSIDList;
	List<ScanResult> mScanWiFiList;

	// Main MenuLayoutView
	TextView ConnectText, FPSText;
	TextView txtRecordTime, txtRecordTimeLand;
	ImageView snapshotView, setView, recordView, soundView, RetryButton, setSecurity;

	// Sub MenuLayoutView
	ImageView backView, AvRecordView, showMediaView, liveLoadingView, mLiveVideoBackground, batteryView;
	ImageView lineView, recIcon, recIconLand;
	ImageView bkView;
	LinearLayout buttonLayoutView, mainMenuLayout;
	RelativeLayout titleLayoutView;
	/**
	 * 0 hidden, 1 shown; toggled by landscape taps in onTouchEvent and reset to 0 whenever
	 * SetLayout switches to landscape.
	 */
	int mainMenuLayoutVision = 0;
	SeekBar brightnessSeekBar;
	/**
	 * 0 normal menu, 1 brightness bar open; onPause and a landscape tap both return it to 0.
	 */
	int activeID = 0;

	// MP4
	private int captureCnt = 0, recordStep = 0;
	RelativeLayout jpgViewLayout;
	/**
	 * One recorder shared by user recordings and background clips; recordStep and
	 * playbackRecording decide which use owns it, and the record button calls
	 * stopPlaybackRecordCtrl before starting a user recording so the two never hold it at once.
	 */
	FFmpegRecoder javacvRecord = new FFmpegRecoder();
	/**
	 * Path of the user MP4 being written, kept so stopRecord can ask for a media scan of the
	 * finished file; null when no user recording is open.
	 */
	String recordingPath = null;
	/**
	 * playbackRecordOn enables the background clip loop; playbackRecording is true while a clip
	 * file is open in javacvRecord.
	 */
	boolean playbackRecording = false, playbackRecordOn = false;
	/**
	 * Whole seconds shown on the REC labels; written by the clock thread and read on the UI
	 * thread.
	 */
	long recordtime;
	TouchImageView jpgView;
	/**
	 * Step index of the loading animation; its value modulo 18 picks one of 18 images.
	 */
	int loadingCnt;

	Runnable mTimerRunnable, mTaskRunnable, mFastTaskRunnable, mVdoPlaybackTaskRunnable;
	/**
	 * Static loop flag for TaskRunnable; only onDestroy clears it, so the supervisor keeps running
	 * while the activity is paused or stopped.
	 */
	static public boolean bTaskRunning = true;
	/**
	 * Set in onCreate from max CPU frequency times core count, e.g. 1,800,000 kHz × 4 cores =
	 * 7,200,000 > 3,000,000 gives 10, while 1,000,000 × 2 = 2,000,000 gives 9.
	 */
	static public int iMcuPower = 10;
	BitmapFactory.Options options;
	Handler mTimerMsgHandler = null;
	Thread timerThread, mTaskThread, mFastTaskThread, mVdoPlaybackTaskThread;
	/**
	 * Selects the job of the next TimerRunnable run: 1 snapshot flash, 2 record clock;
	 * TimerRunnable sets it back to 0 when its job ends.
	 */
	int timerFun = 0;
	private int reverseFlag = 1;
	public boolean bFastTaskRunning = true;
	public boolean bVdoPlaybackTaskRunning = true;
	
	/**
	 * Guards creation and teardown of the link threads and TWC writes; WaitForThreadStop is called
	 * while holding it, so a teardown blocks every other holder, up to about 10 s per thread.
	 */
	static public final Object lock1 = new Object();

	/**
	 * Filled from a TWC reply of sub-type 0x02, at most 16 bytes decoded with the platform default
	 * charset.
	 */
	static public String FwVersion = null;
	
	/**
	 * Name that TwcFun sends on odd passes while bSetLivCameNameOn is true; at most its first 16
	 * characters are used.
	 */
	static public String strSetEvmeTiaName = null;
	
	//*****************************************************************
	//** THIS IS FOR KEEP LAST JPG **
	//*****************************************************************
	JpgBuf lastShowJpgBuf = null;

	/**
	 * Counts TaskRunnable passes with RSSI at or below -100 dBm (no BSSID counts as -200), capped
	 * at 10 and reset by any stronger reading.
	 */
	int loseLinkCnt = 0;
	/**
	 * Cycles 0 to 6 over TaskRunnable passes while the camera network is not connected; the
	 * network is added or re-enabled only at 0, so about every 7 passes, roughly 3.5 s.
	 */
	int mRetryCount2 = 0;
	private WifiReconnect mWifiReconnect = new WifiReconnect();
	
	boolean bSccaning = false;
	
	/**
	 * The contral_setting preferences, holding the agree flag checked in onCreate.
	 */
	private SharedPreferences sp;
	private MyApplication mMyAppLication = null;
	
	boolean bFirstStartAppSettingOn = true;
	/**
	 * True while the loading animation is visible; MSG_CONNECT_STEP2 clears the status text and
	 * hides the animation only when it is set.
	 */
	boolean showLoading = false;
	/**
	 * Set each time a background clip starts; playbackRecordTask then prunes old clips pass by
	 * pass until 6 or fewer remain.
	 */
	boolean deleteFileFlag = false;
	/**
	 * Total bytes of every file in the playback folder, recomputed by each GetVideoFileName call.
	 */
	long playbackFileSumSize = 0;
	SharedPreferences settings = null;
	/**
	 * While true, TwcFun resends strSetEvmeTiaName on every odd pass; a TWC reply of sub-type 0x04
	 * clears it.
	 */
	static public boolean bSetLivCameNameOn = false;
	
	/**
	 * Counts completed 18-step loading cycles; on the cycle after it reaches 3, LoseLinkActivity
	 * is opened and the count restarts.
	 */
	int iLoseLinkDlyCnt = 0;
	
	public final int ACTIVITY_TYPE_AGREE = 16;
	/**
	 * True from onPause until the next onStart or onResume; TaskRunnable reads it to mute audio
	 * or, when the app is no longer foreground, to drop the links and idle.
	 */
	boolean bOutOfMainActivity = false;
	
	/**
	 * False when loading the native FFmpeg modules failed; every recording and background clip
	 * path checks it first.
	 */
	boolean bFFmpegFunWork = true;
	
	/**
	 * Counts 100 ms ticks with nowFPS at 0 and stops growing at 31; the preview is cleared when it
	 * reads exactly 30 and the loading animation runs from 30 on, so about 3 s after video stops.
	 */
	int iNosignalDly = 0;
	
	EvmeTiaTWCCMDThread mEvmeTiaTWCCMDThread = null;
	
	/**
	 * Record-button debounce: set to 8 on each accepted tap and lowered once per FastTaskRunnable
	 * tick, so further taps within about 0.8 s are ignored.
	 */
	int iRecordBtnDly = 0;

	/**
	 * Builds the UI, loads settings, starts the three polling threads, creates the save folder and
	 * routes a first launch through AgreeActivity; the link threads themselves are started later
	 * by onStart, onResume or TaskRunnable.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ++++++++++++ Set content view ++++++++++++
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		// Launched before the rest of setup, so this activity finishes initializing underneath it.
		startActivity(new Intent(this, com.AnimationActivity.class));

		// ++++++++++++ Get objects from view resource (button, seekbar...) ++++++++++++
		jpgView = (TouchImageView) findViewById(R.id.live_video);
		FPSText = (TextView) findViewById(R.id.common_title_FPS_text);
		ConnectText = (TextView) findViewById(R.id.ConnectionState);

		snapshotView = (ImageView) findViewById(R.id.live_snapshot);
		snapshotView.setOnClickListener(SnapshotClickListener);

		setView = (ImageView) findViewById(R.id.set_cam);
		setView.setOnClickListener(SetSSIDClickListener);
		
		setSecurity = (ImageView) findViewById(R.id.set_security);
		setSecurity.setOnClickListener(SetSecurityClickListener);
		
		recordView = (ImageView) findViewById(R.id.live_record);
		recordView.setOnClickListener(RecordClickListener);

		soundView = (ImageView) findViewById(R.id.live_sound);
		soundView.setOnClickListener(SoundClickListener);

		RetryButton = (ImageView) findViewById(R.id.retry_button);
		RetryButton.setOnClickListener(RetryClickListener);
		RetryButton.setVisibility(View.INVISIBLE);

		// inSampleSize 1 decodes every frame at full size; show() reuses these options for each
		// frame.
		options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		// ++++++++++++ Create message handler and parsing App preferences file ++++++++++++		
		CreateMessageHandler();

		miAPPState = APP_START_NORMAL;
		mWifiAdm = new WifiAdmin(getApplicationContext());
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// EvmeTiaSetting holds SSID, PASSWORD, CHANNEL, ENTYPE and SECURITY; onStart reads the
		// network keys again so stored changes are picked up each time the screen comes back.
		settings = getSharedPreferences("EvmeTiaSetting", MODE_PRIVATE);
		StrTargetSSID = settings.getString("SSID", getString(R.string.SSID_PREFIX));
		StrTargetPWD = settings.getString("PASSWORD", "EvmeTiaPWD");
		StrTargetChannel = settings.getString("CHANNEL", "1");
		intTargetEntype = settings.getInt("ENTYPE", 0);

		// The default here is the value other code compares against to tell that no SECURITY value
		// is stored.
		StrSecurityPWD = settings.getString("SECURITY", "----====");
		// ++++++++++++ Check App preference file ends ++++++++++++

		
		
		// If current WiFi SSID is not a camera and no target is configured, ask for WiFi setup
		if (autoConnectWifi) {
			WifiInfo currentWifi = mWifiManager.getConnectionInfo();
			String curSSID = currentWifi.getSSID();
			// WifiInfo.getSSID returns the name in double quotes when it decodes as UTF-8, e.g.
			// "\"MyCam\"" becomes MyCam; checking the first character keeps names without quotes
			// unchanged.
			if (curSSID != null && curSSID.length() != 0)
				if (curSSID != null && curSSID.substring(0, 1).equals("\"") && curSSID.length() != 0)
					curSSID = curSSID.substring(1, curSSID.length() - 1);
			// Const.WIFI_PREFIX marks a camera network; when the phone is on some other network, a
			// target whose SSID and password both differ from the default literals counts as
			// configured, otherwise the device list setup opens.
			if (curSSID == null || !curSSID.contains(Const.WIFI_PREFIX)) {
				if (!StrTargetSSID.equals("EvmeTiaAP") && !StrTargetPWD.equals("EvmeTiaPWD")) {
					ConnectText.setText("");
				}else
				{
					ConnectText.setText("Please go to setting page to set WiFi");
					ShowSetting();
				}
			}
		}

		mMyAppLication = (MyApplication) getApplication();
		sp = this.getSharedPreferences("contral_setting", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.commit();

		jpgViewLayout = (RelativeLayout) findViewById(R.id.layout_live_video);

		mLiveVideoBackground = (ImageView) findViewById(R.id.live_video_background);

		deleteFileFlag = false;

		loseLinkCnt = 0;

		captureCnt = 0;
		recordStep = 0;

		mainMenuLayout = (LinearLayout) findViewById(R.id.main_menu_layout);

		brightnessSeekBar = (SeekBar) findViewById(R.id.seekBar_brightness);
		// Reads the current system brightness into the seek bar's 0 to 255 range before the bar is
		// hidden below.
		seeBarFunction();
		
		backView = (ImageView) findViewById(R.id.back);
		backView.setOnClickListener(backClickListener);
		
		AvRecordView = (ImageView) findViewById(R.id.av_record);
		AvRecordView.setOnClickListener(AvRecordViewClickListener);

		showMediaView = (ImageView) findViewById(R.id.show_media);
		showMediaView.setOnClickListener(showMediaViewClickListener);

		liveLoadingView = (ImageView) findViewById(R.id.live_loading);
		
		txtEvmeTiaName = (TextView) findViewById(R.id.live_cam_name);

		batteryView = (ImageView) findViewById(R.id.img_bat);
		
		loadingCnt = 0;
		

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// widthPixels, heightPixels and density are kept for later; density turns the 48 and 52 dp
		// menu heights in SetLayout into pixels.
		widthPixels = dm.widthPixels;
		heightPixels = dm.heightPixels;
		density = dm.density;
		System.out.printf("===screen size          w=%d,h=%d,r=%f\n", widthPixels, heightPixels, density);

		lineView = (ImageView) findViewById(R.id.line);
		
		
		recordStep = 0;
		
		txtRecordTime = (TextView) findViewById(R.id.txt_record_time);
		txtRecordTime.setVisibility(View.INVISIBLE);
		recIcon = (ImageView) findViewById(R.id.rec_icon);
		recIcon.setVisibility(View.INVISIBLE);
		
		txtRecordTimeLand = (TextView) findViewById(R.id.txt_record_time_land);
		txtRecordTimeLand.setVisibility(View.INVISIBLE);
		recIconLand = (ImageView) findViewById(R.id.rec_icon_land);
		recIconLand.setVisibility(View.INVISIBLE);

		timerFun = 0;
		CreateTimerMessageHandler();
		mTimerRunnable = new TimerRunnable();
		
		
		
		
		// Each polling thread loops while its flag is true; onPause and onStop clear the fast and
		// playback flags and wait for them, onDestroy also stops TaskRunnable, and onResume
		// restarts any that are no longer alive.
		bTaskRunning = true;
		mTaskRunnable = new TaskRunnable();
		mTaskThread = new Thread(mTaskRunnable);
		mTaskThread.start();
		
		bFastTaskRunning = true;
		mFastTaskRunnable = new FastTaskRunnable();
		mFastTaskThread = new Thread(mFastTaskRunnable);
		mFastTaskThread.start();

		bVdoPlaybackTaskRunning = true;
		mVdoPlaybackTaskRunnable = new VdoPlaybackTaskRunnable();
		mVdoPlaybackTaskThread = new Thread(mVdoPlaybackTaskRunnable);
		mVdoPlaybackTaskThread.start();
		
		// ++++++++++++ Setting initial status of Menu Items ++++++++++++
		FPSText.setVisibility(View.INVISIBLE);

		// Controls that depend on a live link or a finished layout start hidden; SetLayout and the
		// message cases show them later.
		recordView.setVisibility(View.INVISIBLE);

		bSccaning = false;

		backView.setVisibility(View.INVISIBLE);
		setView.setVisibility(View.INVISIBLE);
		showMediaView.setVisibility(View.INVISIBLE);
		soundView.setVisibility(View.INVISIBLE);
		
		bFirstStartAppSettingOn = true;

		brightnessSeekBar.setVisibility(View.INVISIBLE);

		liveLoadingView.setVisibility(View.INVISIBLE);

		showLoading = false;

		// ++++++++++++ Create save directory ++++++++++++
		String PATH = Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/";
		// File.mkdir creates only the last path segment, so the folder is created only when the
		// parent of save_path already exists.
		File dirFile = new File(PATH);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		
		System.out.println("-----------> getMaxCpuFreq=" + getMaxCpuFreq());
		System.out.println("-----------> getNumCores=" + getNumCores());
		// Product of max frequency in kHz and core count, e.g. 2,000,000 × 8 = 16,000,000 passes
		// the 3,000,000 threshold; if the frequency file cannot be read the product is 0 and the
		// result is 9.
		if (getMaxCpuFreq() * getNumCores() > 3000000)
			iMcuPower = 10;
		else
			iMcuPower = 9;

		// ++++++++++++ Check agreement ++++++++++++
		byte iAgree = (byte) sp.getInt("agree", 0);
		// Any value other than 1 under agree opens AgreeActivity; onActivityResult finishes this
		// activity when it returns no agree extra or 0.
		if (iAgree != 1) {
			Intent intent = new Intent(getApplicationContext(), AgreeActivity.class);
			startActivityForResult(intent, ACTIVITY_TYPE_AGREE);
		} 

		// ++++++++++++ Check Security ++++++++++++
		if (StrSecurityPWD.equals("----====") && iAgree == 1) {
			// With the agreement already given and no stored SECURITY value, LoseLinkActivity
			// opens now; when the agreement is still pending, onActivityResult runs the same check
			// instead, so it opens once either way.
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, LoseLinkActivity.class);
			startActivity(intent);
		}

		iLoseLinkDlyCnt = 0;
		
		if (mEvmeTiaListenAudioDataThread != null) {
			mEvmeTiaListenAudioDataThread.setSoundFlag(1);
			sound = true;
		}
		
		bOutOfMainActivity = false;
		
		bFFmpegFunWork = true;
		try {
            // Load the JavaCPP FFmpeg modules; recording is disabled if this fails.
            Loader.load(avutil.class);
            Loader.load(swresample.class);
            Loader.load(avcodec.class);
            Loader.load(avformat.class);
            Loader.load(swscale.class);
        } catch (Throwable t) {
        	// Throwable is caught because a missing or broken native library raises an Error such
        	// as UnsatisfiedLinkError rather than an Exception.
        	bFFmpegFunWork = false;
    	}

	}

	/**
	 * Resets frame state, takes the wake lock, lays out for the current screen shape, turns Wi-Fi
	 * on, reloads the target network and registers the scan receiver; onStop unregisters that
	 * receiver, so registration and removal must stay paired.
	 */
	@Override
	public synchronized void onStart() {
		// ++++++++++++ Record system log ++++++++++++
		Log.d("steven", "APP Life Cycle onStart ...");
		super.onStart();

		// ++++++++++++ Initialize ++++++++++++
		mbGetFirstImage = false;
		isEnableNetwork = false;

		jpgView.setImageBitmap(null);
		
		acquireWakeLock();

		// ++++++++++++ Check screen resolution ++++++++++++
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Orientation comes from the screen's width and height rather than the Configuration; a
		// square screen counts as landscape.
		if (dm.widthPixels < dm.heightPixels)
			miCurrOrientation = MODE_PORTRAIT;
		else
			miCurrOrientation = Configuration.ORIENTATION_LANDSCAPE;
		SetLayout(miCurrOrientation);

		// ++++++++++++ Setting WiFi network ++++++++++++
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		} 

		StrTargetSSID = settings.getString("SSID", getString(R.string.SSID_PREFIX));
		StrTargetPWD = settings.getString("PASSWORD", "EvmeTiaPWD");
		StrTargetChannel = settings.getString("CHANNEL", "1");
		intTargetEntype = settings.getInt("ENTYPE", 0);

		// ++++++++++++ Check connecting ++++++++++++
		if (autoConnectWifi) {
			// isDoConnect is set first so onResume, which follows onStart, skips its copy of this
			// connect logic.
			isDoConnect = true;
			WifiInfo currentWifi = mWifiManager.getConnectionInfo();
			String curSSID = currentWifi.getSSID();
			if (curSSID != null && curSSID.length() != 0)
				if (curSSID != null && curSSID.substring(0, 1).equals("\"") && curSSID.length() != 0)
					curSSID = curSSID.substring(1, curSSID.length() - 1);
			// Already on a camera network: remember it in gl_currSSID, start the link threads
			// right away and flag a pre-connect when it is not the saved target.
			if (curSSID != null && curSSID.contains(Const.WIFI_PREFIX)) {
				gl_currSSID = curSSID;
				if (!curSSID.equals(StrTargetSSID)) {
					isPreConnect = true;
				}
				mbCheckConnection = false;
				StartListenThread();

				mRetryCount = 0;
				mReScanCount = 0;

				// Below API 21 mWifiAdm.enableOtherNetwork is called with the joined SSID; on
				// newer releases this step is skipped.
				if (Build.VERSION.SDK_INT < 21) {
					mWifiAdm.enableOtherNetwork(curSSID);
				}
			} else {
				// Not on a camera network: the settings button is shown, and a configured target
				// gets a connect attempt scheduled in 200 ms.
				setView.setVisibility(View.VISIBLE);
				if (!StrTargetSSID.equals("EvmeTiaAP") && !StrTargetPWD.equals("EvmeTiaPWD")) {
					ConnectText.setText("");
					RetryButton.setVisibility(View.INVISIBLE);

					mbCheckConnection = true;
					mRetryCount = 0;
					mReScanCount = 0;
					mhConnectDevice.postDelayed(rConnectDevice, 200);
				}
			}
		} 

		// SCAN_RESULTS_AVAILABLE_ACTION is the string "android.net.wifi.SCAN_RESULTS" that
		// WifiReconnect compares against.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(mWifiReconnect, mFilter);
		
		// Enables the background clip loop; it only takes effect when FFmpeg loaded and no user
		// recording is running.
		startPlaybackRecordCtrl();

		if (mEvmeTiaListenAudioDataThread != null) {
			mEvmeTiaListenAudioDataThread.setSoundFlag(1);
			sound = true;
		}
		
		bOutOfMainActivity = false;

	}

	/**
	 * Runs after onStart and also alone after onPause; it repeats the connect logic only when
	 * isDoConnect is false, starts the checkHB loop, restarts dead polling threads, re-enables
	 * clips and sound, and reapplies brightness.
	 */
	@Override
	public synchronized void onResume() {
		Log.d("steven", "APP Life Cycle onResume ...");
		super.onResume();
				
		if (!isDoConnect) {
			Log.d("ming", "isDoConnect ...");
			if (autoConnectWifi) {
				WifiInfo currentWifi = mWifiManager.getConnectionInfo();
				String curSSID = currentWifi.getSSID();
				if (curSSID != null && curSSID.length() != 0)
					if (curSSID != null && curSSID.substring(0, 1).equals("\"") && curSSID.length() != 0)
						curSSID = curSSID.substring(1, curSSID.length() - 1);
				if (curSSID != null && curSSID.contains(Const.WIFI_PREFIX)) {
					gl_currSSID = curSSID;
					if (!curSSID.equals(StrTargetSSID)) {
						isPreConnect = true;
					}
					mbCheckConnection = false;
					StartListenThread();

					mRetryCount = 0;
					mReScanCount = 0;

					if (Build.VERSION.SDK_INT < 21) {
						mWifiAdm.enableOtherNetwork(curSSID);
					}
				} else {
					setView.setVisibility(View.VISIBLE);
					if (!StrTargetSSID.equals("EvmeTiaAP") && !StrTargetPWD.equals("EvmeTiaPWD")) {
						ConnectText.setText("");
						RetryButton.setVisibility(View.INVISIBLE);

						mbCheckConnection = true;
						mRetryCount = 0;
						mReScanCount = 0;
						mhConnectDevice.postDelayed(rConnectDevice, 200);
					}
				}
				isDoConnect = true;
			}
		}

		// checkHB reposts itself every second; onPause removes it, so the loop does not stack
		// across pause and resume.
		mhConnectDevice.postDelayed(checkHB, 1000);

		loadingCnt = 0;

		// The same Runnable objects are reused, so a restarted thread keeps their fields, such as
		// the pass counters.
		if (mTaskThread == null || !mTaskThread.isAlive()) {
			mTaskThread = new Thread(mTaskRunnable);
			bTaskRunning = true;
			mTaskThread.start();
		}
		
		if (mFastTaskThread == null || !mFastTaskThread.isAlive()) {
			mFastTaskThread = new Thread(mFastTaskRunnable);
			bFastTaskRunning = true;
			mFastTaskThread.start();
		}

		if (mVdoPlaybackTaskThread == null || !mVdoPlaybackTaskThread.isAlive()) {
			mVdoPlaybackTaskThread = new Thread(mVdoPlaybackTaskRunnable);
			bVdoPlaybackTaskRunning = true;
			mVdoPlaybackTaskThread.start();
		}

		loadingCnt = 0;
		
		startPlaybackRecordCtrl();

		if (mEvmeTiaListenAudioDataThread != null) {
			mEvmeTiaListenAudioDataThread.setSoundFlag(1);
			sound = true;
		}
		
		bOutOfMainActivity = false;
		
		brightnessInit();
		
		// Zero makes FastTaskRunnable start counting frameless ticks until new frames raise it
		// again.
		nowFPS = 0;
	}

	/**
	 * Stops connect attempts, the link threads, the checkHB loop, any user recording, the fast and
	 * playback tasks and sound; TaskRunnable keeps running and decides from bOutOfMainActivity
	 * what to do next.
	 */
	@Override
	public synchronized void onPause() {
		Log.d("steven", "APP Life Cycle onPause ...");
		super.onPause();

		// ++++++++++++ Setting Flags to prepare stop operations ++++++++++++
		mbCheckConnection = false;
		// mbCheckConnection is cleared and the pending rConnectDevice removed so no connect
		// attempt runs while paused.
		mhConnectDevice.removeCallbacks(rConnectDevice);

		isPreConnect = false;
		gl_currSSID = "";
		StopListenThread();

		mhConnectDevice.removeCallbacks(checkHB);
		
		// A user recording is closed on pause so the MP4 is never left open while the screen is
		// away.
		if (recordStep == 1) {
			uiStopRecord();
		}

		// Clearing the flag lets the loop leave at its next check; WaitForThreadStop gives up
		// after about 10 s and the reference is dropped either way.
		if (mFastTaskThread != null) {
			bFastTaskRunning = false;
			WaitForThreadStop(mFastTaskThread);
			mFastTaskThread = null;
			Log.d("hb", "Stop mFastTaskThread ...");
		}
		
		if (mVdoPlaybackTaskThread != null) {
			bVdoPlaybackTaskRunning = false;
			WaitForThreadStop(mVdoPlaybackTaskThread);
			mVdoPlaybackTaskThread = null;
			Log.d("hb", "Stop mVdoPlaybackTaskThread ...");
		}

		// Closes any open background clip; onResume re-enables the loop.
		stopPlaybackRecordCtrl();
		
		if (mEvmeTiaListenAudioDataThread != null) {
			mEvmeTiaListenAudioDataThread.setSoundFlag(0);
			sound = false;
		}

		bOutOfMainActivity = true;
		
		if (activeID != 0) {
			brightnessSeekBar.setVisibility(View.INVISIBLE);
			activeID = 0;
		}
		
		batteryView.setVisibility(View.INVISIBLE);

	}

	@Override
	protected void onStop() {
		Log.d("steven", "APP Life Cycle onStop ...");

		// Pairs with registerReceiver in onStart; each stop must follow exactly one start.
		unregisterReceiver(mWifiReconnect);
		if (recordStep == 1) {
			uiStopRecord();
		}

		if (mFastTaskThread != null) {
			bFastTaskRunning = false;
			WaitForThreadStop(mFastTaskThread);
			mFastTaskThread = null;
			Log.d("hb", "Stop mFastTaskThread ...");
		}
		
		if (mVdoPlaybackTaskThread != null) {
			bVdoPlaybackTaskRunning = false;
			WaitForThreadStop(mVdoPlaybackTaskThread);
			mVdoPlaybackTaskThread = null;
			Log.d("hb", "Stop mVdoPlaybackTaskThread ...");
		}

		StopListenThread();
		super.onStop();

		// ++++++++++++ Setting Flags to prepare stop operations ++++++++++++
		mbCheckConnection = false;
		// Asks WifiManager to reconnect after the link threads have been stopped.
		mWifiManager.reconnect();

		// Lets mMsgHandler skip the weak-signal listener teardown for link-lost messages that
		// arrive after stopping.
		miAPPState = STATE_APP_STOP;
		
		releaseWakeLock();
	}

	/**
	 * Closes any recording with stopRecord directly, stops all three polling threads and the link
	 * threads, then calls mWifiAdm for the saved target SSID as below.
	 */
	@Override
	protected void onDestroy() {
		Log.d("steven", "APP Life Cycle onDestroy ...");

		// recordStep is cleared before stopRecord so the clock thread ends its loop and show() no
		// longer feeds frames.
		if (recordStep == 1) {
			recordStep = 0;
			stopRecord();
		}

		if (mTaskThread != null) {
			bTaskRunning = false;
			WaitForThreadStop(mTaskThread);
			mTaskThread = null;
			Log.d("hb", "Stop mSendCmdThread ...");
		}
		
		if (mFastTaskThread != null) {
			bFastTaskRunning = false;
			WaitForThreadStop(mFastTaskThread);
			mFastTaskThread = null;
			Log.d("hb", "Stop mFastTaskThread ...");
		}
		
		if (mVdoPlaybackTaskThread != null) {
			bVdoPlaybackTaskRunning = false;
			WaitForThreadStop(mVdoPlaybackTaskThread);
			mVdoPlaybackTaskThread = null;
			Log.d("hb", "Stop mVdoPlaybackTaskThread ...");
		}

		StopListenThread();
		if (StrTargetSSID != null) {
			// Only a saved SSID that contains the prefix and is not exactly the bare prefix,
			// ignoring quotes, has its priority lowered; e.g. with prefix Cam_ the value
			// "\"Cam_\"" is skipped while "Cam_01" is handled.
			if (StrTargetSSID.contains(getString(R.string.SSID_PREFIX))) {
				if (!StrTargetSSID.replace("\"", "").equalsIgnoreCase(getString(R.string.SSID_PREFIX)))
					mWifiAdm.disableNetworkPriority(StrTargetSSID);

				if (Build.VERSION.SDK_INT < 21) {
					mWifiAdm.enableOtherNetwork2(StrTargetSSID);
				}
			}
		}

		// With auto connect on, the phone leaves the target network only when it is connected to
		// it now, and the change is saved to the Wi-Fi configuration.
		if (autoConnectWifi) {
			if (isConnected(StrTargetSSID)) {
				mWifiManager.disconnect();
				mWifiAdm.disableNework(StrTargetSSID);
				mWifiManager.saveConfiguration();
			}

			if (Build.VERSION.SDK_INT < 21) {
				mWifiAdm.enableOtherNetwork(StrTargetSSID);
			}
		}

		super.onDestroy();
	}

	/**
	 * Shows a CamAlertDialog, error-styled when errorTag is true, whose OK button turns Wi-Fi on.
	 */
	private void showWiFiDialog(String title, String msg, boolean errorTag) {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(msg);

		dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mWifiManager.setWifiEnabled(true);
			}
		});

		dialog.setIsError(errorTag);
		dialog.show();
	}

	/**
	 * Posts a bare message code to mMsgHandler from any thread; nothing is sent when no handler
	 * exists yet.
	 */
	public void PostReconnect(int iErrorCode) {
		if (mMsgHandler != null) {
			Log.d("Message", "Listen Data:" + iErrorCode);
			Message msg = mMsgHandler.obtainMessage(iErrorCode);
			mMsgHandler.sendMessage(msg);
		}
	}

	/**
	 * Same as PostReconnect with the SSID as msg.obj; code 600 shows that SSID in the status text.
	 */
	public void PostSSID(int iErrorCode, String ssid) {
		if (mMsgHandler != null) {
			Log.d("Message", "Listen Data:" + iErrorCode);
			Message msg = mMsgHandler.obtainMessage(iErrorCode, ssid);
			mMsgHandler.sendMessage(msg);
		}
	}

	/**
	 * True when the current SSID contains tarSSID and Wi-Fi reports connected; substring matching
	 * lets the quoted "\"X\"" match X and lets a bare prefix match any network whose name contains
	 * it.
	 */
	private boolean isConnected(String tarSSID) {
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiInfo currentWifi = wm.getConnectionInfo();
		String curSSID = currentWifi.getSSID();
		if (curSSID != null && curSSID.contains(tarSSID) && mWifi.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called instead of recreation only when the manifest declares orientation handling; the
	 * layout is rebuilt only when the orientation really changed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation != miCurrOrientation) {
			miCurrOrientation = newConfig.orientation;
			SetLayout(miCurrOrientation);
		}
	}
	
	/**
	 * Sizes the video area, overlay line and menu bar for the given orientation and toggles
	 * fullscreen; it also moves the REC label to the matching corner when a user recording is
	 * running.
	 */
	public void SetLayout(int iOrientation) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int vWidth = dm.widthPixels;
		int vHeight = dm.heightPixels;
		int NewHeight = vHeight;
		int NewWight = vWidth;
		
		if (iOrientation == MODE_PORTRAIT) {
			// Portrait keeps a 4:3 box at full width, e.g. a 1080-pixel-wide screen gives 1080 ×
			// 480 / 640 = 810 pixels of height for the video, background and line.
			NewHeight = vWidth * 480 / 640;
			
			ViewGroup.LayoutParams params = jpgViewLayout.getLayoutParams();
			params.height = vHeight;
			jpgViewLayout.setLayoutParams(params);

			params = jpgView.getLayoutParams();
			params.height = NewHeight;
			jpgView.setLayoutParams(params);

			params = mLiveVideoBackground.getLayoutParams();
			params.height = NewHeight;
			mLiveVideoBackground.setLayoutParams(params);

			params = lineView.getLayoutParams();
			params.height = NewHeight;
			lineView.setLayoutParams(params);

			params = mainMenuLayout.getLayoutParams();
			params.height = (int) (48 * density);
			params.width = vWidth;
			mainMenuLayout.setLayoutParams(params);
			mainMenuLayout.setVisibility(View.VISIBLE);
			
		
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// Clearing FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS brings the status bar back and
			// keeps the layout inside the screen's insets.
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			
			txtEvmeTiaName.setVisibility(View.VISIBLE);
			
			// During a recording the portrait REC label is shown and the landscape one hidden,
			// both reset to 00:00:00 until the clock thread's next update.
			if (recordStep == 1) {
				txtRecordTimeLand.setVisibility(View.INVISIBLE);
				recIconLand.setVisibility(View.INVISIBLE);
				txtRecordTimeLand.setText(String.format("REC 00:00:00"));
				
				txtRecordTime.setVisibility(View.VISIBLE);
				recIcon.setVisibility(View.VISIBLE);
				txtRecordTime.setText(String.format("REC 00:00:00"));
			}
					
		} else if (iOrientation == Configuration.ORIENTATION_LANDSCAPE) {

			// Compares the screen against 4:3: a taller screen (ratio > 0) keeps full width and
			// shortens the line's height, a wider one keeps full height and narrows it, e.g. 2340
			// × 1080 gives 1080 × 640 / 480 = 1440 wide; at exactly 4:3 both stay.
			float ratio = ((float) vHeight / vWidth) - (float) 0.75;
			if (ratio > 0) {
				NewHeight = vWidth * 480 / 640;
			} else if (ratio < 0) {
				NewWight = vHeight * 640 / 480;
			}

			ViewGroup.LayoutParams params = jpgView.getLayoutParams();
			// Changes the height and width to the specified *pixels*
			params.height = vHeight;
			params.width = vWidth;
			jpgView.setLayoutParams(params);

			params = mLiveVideoBackground.getLayoutParams();
			params.height = vHeight;
			params.width = vWidth;
			mLiveVideoBackground.setLayoutParams(params);

			params = lineView.getLayoutParams();
			// Changes the height and width to the specified *pixels*
			params.height = NewHeight;
			params.width = NewWight;
			lineView.setLayoutParams(params);

			params = mainMenuLayout.getLayoutParams();
			params.height = (int) (52 * density);
			params.width = NewWight;
			mainMenuLayout.setLayoutParams(params);

			mainMenuLayout.setVisibility(View.INVISIBLE);
			mainMenuLayoutVision = 0;
			
			
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);

			getWindow().addFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			
			txtEvmeTiaName.setVisibility(View.INVISIBLE);
			
			if (recordStep == 1) {
				txtRecordTimeLand.setVisibility(View.VISIBLE);
				recIconLand.setVisibility(View.VISIBLE);
				txtRecordTimeLand.setText(String.format("REC 00:00:00"));
				
				txtRecordTime.setVisibility(View.INVISIBLE);
				recIcon.setVisibility(View.INVISIBLE);
				txtRecordTime.setText(String.format("REC 00:00:00"));
			}
				
			batteryView.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Back stops a user recording, marks a manual exit and finishes the activity; onDestroy then
	 * releases the network and threads.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (recordStep == 1) {
				uiStopRecord();
			}
			miAPPState = APP_STOP_BY_MENUAL;
			finish();
		}
		return false;
	}

	/**
	 * Safe to call repeatedly under lock1: each link thread is created and started only when
	 * missing or dead, and each gets mMsgHandler and the stored SECURITY bytes (the literal
	 * security when unset). TaskRunnable calls it every pass, so a dead thread returns within
	 * about half a second. Always returns true.
	 */
	private boolean StartListenThread() {
		synchronized (lock1) {
			if (mEvmeTiaSendHBThread == null || !mEvmeTiaSendHBThread.isAlive()) {
				mEvmeTiaSendHBThread = new EvmeTiaSendHBThread(mMsgHandler, false, EvmeTia_IP);
				mEvmeTiaSendHBThread.setRunning(true);
				mEvmeTiaSendHBThread.setbuffer(settings.getString("SECURITY", "security").getBytes());
				mEvmeTiaSendHBThread.start();
			}

			if (mEvmeTiaListerDataThread == null || !mEvmeTiaListerDataThread.isAlive()) {
				mEvmeTiaListerDataThread = new EvmeTiaListenDataThread(mMsgHandler);
				mEvmeTiaListerDataThread.setAppHandler(mMsgHandler);
				mEvmeTiaListerDataThread.setRunning(true);
				mEvmeTiaListerDataThread.setbuffer(settings.getString("SECURITY", "security").getBytes());
				mEvmeTiaListerDataThread.start();
			}

			// A new audio listener takes over the current sound flag, so a mute chosen by the user
			// survives a reconnect; record is reset to false with it.
			if (mEvmeTiaListenAudioDataThread == null || !mEvmeTiaListenAudioDataThread.isAlive()) {
				mEvmeTiaListenAudioDataThread = new EvmeTiaListenAudioDataThread(mMsgHandler);
				mEvmeTiaListenAudioDataThread.setAppHandler(mMsgHandler);
				mEvmeTiaListenAudioDataThread.setRunning(true);
				mEvmeTiaListenAudioDataThread.setbuffer(settings.getString("SECURITY", "security").getBytes());
				record = false;
				if (sound) {
					if (mEvmeTiaListenAudioDataThread != null) {
						mEvmeTiaListenAudioDataThread.setSoundFlag(1);
						sound = true;
					}
				} else {
					if (mEvmeTiaListenAudioDataThread != null) {
						mEvmeTiaListenAudioDataThread.setSoundFlag(0);
						sound = false;
					}
				}

				mEvmeTiaListenAudioDataThread.start();
			}
			
			if (mEvmeTiaTWCCMDThread == null || !mEvmeTiaTWCCMDThread.isAlive()) {
				mEvmeTiaTWCCMDThread = new EvmeTiaTWCCMDThread(mMsgHandler);
				mEvmeTiaTWCCMDThread.setRunning(true);
				mEvmeTiaTWCCMDThread.setbuffer(settings.getString("SECURITY", "security").getBytes());
				mEvmeTiaTWCCMDThread.start();
			}

			return true;
		}
	}

	/**
	 * Stops the link threads under lock1 in a fixed order, waiting up to about 10 s for each, and
	 * clears isDoConnect so onResume runs the connect logic again; the caller blocks for the whole
	 * wait.
	 */
	private void StopListenThread() {
		synchronized (lock1) {
			Log.d("Steven", "StopListenThread : Enter ...");

			if (mEvmeTiaListenAudioDataThread != null) {
				mEvmeTiaListenAudioDataThread.setRunning(false);
				WaitForThreadStop(mEvmeTiaListenAudioDataThread);
				mEvmeTiaListenAudioDataThread = null;
				Log.d("Steven", "StopListenThread : mEvmeTiaListenAudioDataThread AA ...");
			}

			if (mEvmeTiaSendHBThread != null) {
				mEvmeTiaSendHBThread.setRunning(false);
				WaitForThreadStop(mEvmeTiaSendHBThread);
				mEvmeTiaSendHBThread = null;
				Log.d("Steven", "StopListenThread : mEvmeTiaSendHBThread BB ...");
			}

			if (mEvmeTiaSendCMDThread != null) {
				mEvmeTiaSendCMDThread.setRunning(false);
				WaitForThreadStop(mEvmeTiaSendCMDThread);
				mEvmeTiaSendCMDThread = null;
			}

			if (mEvmeTiaListerDataThread != null) {
				mEvmeTiaListerDataThread.setRunning(false);
				WaitForThreadStop(mEvmeTiaListerDataThread);
				mEvmeTiaListerDataThread = null;
				Log.d("Steven", "StopListenThread : mEvmeTiaListerDataThread CC ...");
			}

			if (mEvmeTiaRecordThread != null) {
				mEvmeTiaRecordThread.setRunning(false);
				WaitForThreadStop(mEvmeTiaRecordThread);
				mEvmeTiaRecordThread = null;
				Log.d("Steven", "StopListenThread : mEvmeTiaRecordThread DD ...");
			}

			if (mEvmeTiaSendSnapshotCMDThread != null) {
				mEvmeTiaSendSnapshotCMDThread.setRunning(false);
				WaitForThreadStop(mEvmeTiaSendSnapshotCMDThread);
				mEvmeTiaSendSnapshotCMDThread = null;
			}

			// Cleared inside the lock so onResume cannot see a half-stopped set of links as
			// connected.
			isDoConnect = false;
			Log.d("Steven", "StopListenThread : finish ...");
			
			if (mEvmeTiaTWCCMDThread != null) {
				mEvmeTiaTWCCMDThread.setRunning(false);
				WaitForThreadStop(mEvmeTiaTWCCMDThread);
				mEvmeTiaTWCCMDThread = null;
				Log.d("Steven", "StopListenThread : mEvmeTiaTWCCMDThread CC ...");
			}
		}
	}

	/**
	 * Polls isAlive every 50 ms instead of joining; returns true as soon as the thread has ended
	 * and false after 201 polls, about 10 s. An interrupt only cuts one sleep short and does not
	 * end the wait.
	 */
	private boolean WaitForThreadStop(Thread mThread) {
		int WaitCount = 0;
		while (true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!mThread.isAlive())
				return true;
			// WaitCount is compared before it is incremented, so the check fails on the 201st
			// poll.
			if (WaitCount++ >= 200)
				return false;
		}
	}

	/**
	 * Opens the device list with ACTIVITY_TYPE_SETUP; its answer arrives in onActivityResult,
	 * which replaces the target network.
	 */
	public void ShowSetting() {
		// Goto device selection page
		Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
		mbGetFirstImage = false;
		miAPPState = APP_BEGIN_SETUP;
		startActivityForResult(intent, ACTIVITY_TYPE_SETUP);
	}

	/**
	 * Offers three choices: the device list, the password dialog, or cancel, which does nothing.
	 */
	private void showSeleteSettingDialog(String title, String msg) {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(msg);

		dialog.setPositiveButton(getString(R.string.setting_wifi), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ++++++++++++ Move to wifi setting page ++++++++++++
				ShowSetting();
			}
		});

		dialog.setNeutralButton(getString(R.string.setting_password), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ++++++++++++ Show password dialog ++++++++++++
				showSecurityDialog(getString(R.string.setting_menu_title), getString(R.string.setting_menu_message));
			}
		});

		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dialog.setIsError(false);
		dialog.show();
	}

	/**
	 * Lets the user choose between entering the current password (type 0) and setting a new one
	 * (type 1) in the edit dialog below.
	 */
	private void showSecurityDialog(String title, String msg) {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(msg);

		dialog.setPositiveButton(getString(R.string.input_password), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showSecurityDialog(getString(R.string.input_password),
						getString(R.string.input_password_message),
						0);
			}
		});

		dialog.setNeutralButton(getString(R.string.set_new_password), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showSecurityDialog(getString(R.string.set_new_password),
						getString(R.string.set_new_password_message),
						1);
			}
		});

		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dialog.setIsError(false);
		dialog.show();
	}

	// type 0: enter the current password, type 1: set a new password
	private void showSecurityDialog(String title, String message, final int type) {
		// A plain Dialog with the dialog_edit layout is used here so the password field can be
		// read when the send button is pressed.
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_edit);

		TextView text_title = (TextView) dialog.findViewById(R.id.title);
		TextView text_message = (TextView) dialog.findViewById(R.id.message);
		text_title.setText(title);
		text_message.setText(message);

		final EditText edit_password = (EditText) dialog.findViewById(R.id.edit_password);
		Button btn_positive = (Button) dialog.findViewById(R.id.positive_btn);
		btn_positive.setText(getString(R.string.send));
		btn_positive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 0: the typed text replaces StrSecurityPWD right away and is sent by a
				// one-shot command thread; the preference is written only by cases 401 and 501 and
				// read back by 402 and 502.
				if (type == 0) {
					// A new command thread starts only when none is running, so a tap while one is
					// still busy drops the typed text but still closes the dialog.
					if (mEvmeTiaSendCMDThread == null || !mEvmeTiaSendCMDThread.isAlive()) {
						mEvmeTiaSendCMDThread = new EvmeTiaSendCMDThread(mMsgHandler);
						mEvmeTiaSendCMDThread.setRunning(true);
						StrSecurityPWD = edit_password.getText().toString();
						mEvmeTiaSendCMDThread.setbuffer(StrSecurityPWD.getBytes());
						mEvmeTiaSendCMDThread.start();
					}
				} else if (type == 1) {
					// Type 1 sends the new password together with the stored SECURITY bytes, so
					// the camera receives both the new and the current value.
					if (mEvmeTiaSetPWDThread == null || !mEvmeTiaSetPWDThread.isAlive()) {
						mEvmeTiaSetPWDThread = new EvmeTiaSetPWDThread(mMsgHandler);
						mEvmeTiaSetPWDThread.setRunning(true);
						StrSecurityPWD = edit_password.getText().toString();
						mEvmeTiaSetPWDThread.setbuffer(edit_password.getText().toString().getBytes(),
													  settings.getString("SECURITY","security").getBytes());
						mEvmeTiaSetPWDThread.start();
					}
				}
				dialog.dismiss();
			}
		});

		Button btn_negative = (Button) dialog.findViewById(R.id.negative_btn);
		btn_negative.setText(getString(R.string.cancel));
		btn_negative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Handles both the agree and the setup results; the agree result also reaches the general
	 * branch below, so a returned agree intent sets APP_AFTER_SETUP too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == ACTIVITY_TYPE_AGREE) {
			// A missing Intent counts as not agreed and finishes the activity.
			int agree = (data != null) ? data.getIntExtra("agree", 0) : 0;
			if(agree == 0) {
				finish();
			}else if (StrSecurityPWD.equals("----====")) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, LoseLinkActivity.class);
				startActivity(intent);
			}
		}

		// A null Intent means setup was cancelled; only the first-image flag is reset so the FPS
		// window restarts.
		if (data == null) {
			Log.d("Setup", "Cancel Setup!!!");
			mbGetFirstImage = false;
		} else {
			miAPPState = APP_AFTER_SETUP;
			String StrResultType = data.getStringExtra("RESULT");

			// A PASSWORD result replaces the target network in memory only and schedules
			// rConnectDevice in 200 ms; the new values are not written to the preferences here, so
			// onStart's reload restores the stored ones.
			if (requestCode == ACTIVITY_TYPE_SETUP && StrResultType != null) {
				if (StrResultType.equals("PASSWORD")) {
					StrTargetSSID = data.getStringExtra("SSID");
					StrTargetPWD = data.getStringExtra("PASSWORD");
					intTargetEntype = data.getIntExtra("ENTYPE", 0);
					Log.d("Steven", String.format("Return %s, %d", StrTargetSSID, intTargetEntype));

					mbCheckConnection = true;
					mhConnectDevice.postDelayed(rConnectDevice, 200);

					if (StrTargetPWD.length() >= 5) {
						Log.d("Setup", "Set Password...");
					} else {
						Log.d("Setup", "Set NULL Password...");
					}
				}

				// CHANNEL results are independent of PASSWORD results; both can be applied from
				// one Intent.
				if (StrResultType.equals("CHANNEL")) {
					StrTargetChannel = data.getStringExtra("CHANNEL");
				}
			}
		}
	}

	/**
	 * FULL_WAKE_LOCK keeps screen and CPU on while the preview runs; the null check lets repeated
	 * onStart calls hold only one lock, and releaseWakeLock nulls it so the next onStart takes a
	 * new one.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * Released only when held; the field stays set otherwise, so acquireWakeLock will not take a
	 * second lock.
	 */
	private void releaseWakeLock() {
		if ((mWakeLock != null) && (mWakeLock.isHeld())) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Runs on the UI thread for each drawn frame: decodes the JPEG, draws it, marks the link
	 * alive, feeds the playback buffer, routes the bitmap to the user recording or the background
	 * clip, then handles a pending snapshot.
	 */
	public void show(final byte[] showbuffer) {
		Bitmap bm = BitmapFactory.decodeByteArray(showbuffer, 0, showbuffer.length, options);

		// Undecodable data only counts captureCnt down, so a snapshot request set to 100 expires
		// after 100 bad frames without a good one.
		if (bm == null) {
			if (captureCnt > 0) {
				captureCnt--;
			}
		} else {
			isGetHB = true;
			
			jpgView.setImageBitmap(bm);
			
			// The raw bytes are kept with their length so the last good frame stays available
			// after the bitmap is replaced.
			lastShowJpgBuf = new JpgBuf(showbuffer, showbuffer.length);
			mPlaybackData.playbackRecordingJpg(showbuffer, showbuffer.length);

			if (recordStep == 1) {
				
				// A user recording keeps going only while more than 100 MB is free; below that it
				// is stopped with a toast. Starting one needs more than 500 MB.
				if (readSDCard() > 100) {
					recording(bm);
				}else {
					if (recordStep == 1) {
						uiStopRecord();
						 
						Toast toast = Toast.makeText(getApplicationContext(), "Insufficient storage space,stop record!", Toast.LENGTH_SHORT); 
						toast.setGravity(Gravity.CENTER, 0, 0); 
						toast.show(); 
					}
				}
			} else {
				// Background clips get frames only while their loop is on and a clip file is open,
				// and only with more than 100 MB free; otherwise the frame is simply not recorded.
				if (playbackRecording && playbackRecordOn) {
					if (readSDCard() > 100) {
						playbackRecording(bm);
					}
				}
			}

			// captureCnt is reset before saving so the request is handled once even when
			// CaptureJpg throws.
			if (captureCnt > 0) {
				captureCnt = 0;
				try {
					CaptureJpg(bm);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	private Runnable rConnectDevice = new Runnable() {
		@Override
		public void run() {
			String SSID;
			if (!isPreConnect) {
				SSID = StrTargetSSID;
			} else {
				SSID = gl_currSSID;
			}

			if (!mbCheckConnection) {
			}
		}
	};

	// Requests a reconnect when no heartbeat or image arrived for more than 7 seconds
	private Runnable checkHB = new Runnable() {
		@Override
		public void run() {

			// With isGetHB false on 8 runs in a row the count reaches 8 > 7, a reconnect is
			// scheduled in 500 ms and counting starts over; any run that sees isGetHB true clears
			// the flag and the count.
			if (!isGetHB) {
				checkHBFailCount++;
			} else {
				isGetHB = false;
				checkHBFailCount = 0;
			}

			if (checkHBFailCount > 7) {
				Log.d("ming", "checkHB connect");
				mbCheckConnection = true;
				checkHBFailCount = 0;
				mhConnectDevice.removeCallbacks(rConnectDevice);
				mhConnectDevice.postDelayed(rConnectDevice, 500);
			}
			// Always reposted, so the check keeps running every second until onPause removes it.
			mhConnectDevice.postDelayed(checkHB, 1000);
		}
	};

	/**
	 * Counts consecutive one-second checkHB runs without heartbeat or frame; reset on any sign of
	 * the link.
	 */
	int checkHBFailCount = 0;

	/**
	 * Re-enables the snapshot button through message 22, so worker threads never touch the view
	 * directly.
	 */
	public void PostSetEnable() {
		Message msg = mMsgHandler.obtainMessage(22);
		mMsgHandler.sendMessage(msg);
	}

	/**
	 * Builds the UI-thread handler every link thread reports to; msg.what selects the action and
	 * payloads arrive in the Bundle under keys such as JEPGBuffer, AudioBuffer, port and TWCData.
	 */
	public void CreateMessageHandler() {
		mMsgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				// Message 4 only marks the link alive for checkHB.
				case 4: {
					isGetHB = true;
					break;
				}
				// *****************************************************************************************
				// ** JPG DATA **
				// *****************************************************************************************
				case 7: {

					// Each frame message starts a short thread that, once the snapshot thread
					// reports its snapshot done, stops that thread off the UI thread, re-enables
					// the button and shows a toast.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (mEvmeTiaSendSnapshotCMDThread != null && mEvmeTiaSendSnapshotCMDThread.getSnapshot()) {
								mEvmeTiaSendSnapshotCMDThread.setRunning(false);
								WaitForThreadStop(mEvmeTiaSendSnapshotCMDThread);
								mEvmeTiaSendSnapshotCMDThread = null;
								PostSetEnable();
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MainActivity.this, "Snapshot finish.", Toast.LENGTH_SHORT)
												.show();
									}
								});
							}
						}
					}).start();

					// The JPEG bytes travel under the key JEPGBuffer, spelled as the sending
					// thread uses it.
					final byte[] tmpBuffer = msg.getData().getByteArray("JEPGBuffer");

					// The first frame seeds nowFPS with 30 so it passes MIN_FPS_FOR_DISPLAY before
					// any rate is measured.
					if (mbGetFirstImage == false) {
						mbGetFirstImage = true;

						miImageCount = 0;
						nowFPS = 30;
					}

					// Frames are counted over windows longer than one second; the window's first
					// frame only sets start_time, so the rate is (count − 1) × 1000 / elapsed with
					// integer division, e.g. 16 frames in 1050 ms give 15000 / 1050 = 14, capped
					// at 30. Resetting the count to 0 makes the next frame open a new window.
					miImageCount++;
					now_time = System.currentTimeMillis();
					if (miImageCount == 1) {
						start_time = now_time;
					} else if (now_time - start_time > 1000) {
						nowFPS = ((miImageCount - 1) * 1000) / (now_time - start_time);
						if (nowFPS > 30)
							nowFPS = 30;
						FPSText.setText("FPS=" + (int) nowFPS);
						miImageCount = 0;
					}

					// Frames are dropped while nowFPS is below 1, so the measured rate and the
					// TaskRunnable decrement decide whether anything is drawn.
					if (nowFPS < MIN_FPS_FOR_DISPLAY) {
						break;
					}

					show(tmpBuffer);
					ConnectText.setText("");

					break;
				}

				// Link lost: clear the first-image flag and FPS label, and, unless stopped, when
				// on a network with RSSI below -80 dBm stop only the video listener under lock1;
				// TaskRunnable's StartListenThread recreates it on a later pass.
				case 8:
				case 9:
				case 601: {
					mbGetFirstImage = false;
					FPSText.setText("");
					if (miAPPState != STATE_APP_STOP) {
						WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						if (wifiInfo.getBSSID() != null) {
							if(wifiInfo.getRssi() < -80){
							synchronized (lock1) {
								if (mEvmeTiaListerDataThread != null) {
									mEvmeTiaListerDataThread.setRunning(false);
									WaitForThreadStop(mEvmeTiaListerDataThread);
									mEvmeTiaListerDataThread = null;
									Log.d("Steven", "StopListenThread : mRearCamListerDataThread CC ...");
								}

							}
							}
						}
					}
					break;
				}

				case 13: {
					mbGetFirstImage = false;
					break;
				}

				case 14: {
					ConnectText.setText("Unable to connect: Cannot connect to camera, please try again");

					mbGetFirstImage = false;
					break;
				}

				// Audio always goes to the playback buffer, and also to the recorder's pool
				// whenever video frames go there too: a user recording, or an open background
				// clip.
				case 19: {
					final int length = msg.getData().getInt("AudioLength");
					final byte[] buffer = msg.getData().getByteArray("AudioBuffer");
					mPlaybackData.playbackRecordingAdo(buffer, length);
					if (recordStep == 1) {
						javacvRecord.putAudioToPool(length, buffer);
					} else {
						if (playbackRecording && playbackRecordOn) {
							javacvRecord.putAudioToPool(length, buffer);
						}
					}
					break;
				}

				// Only the first snapshot buffer is saved; its file write runs on a worker thread.
				case 20: {
					snapshot_tmp++;
					if (snapshot_tmp == 1) {
						byte[] snapshotBuffer = msg.getData().getByteArray("SnapshotBuffer");

						Log.d("ming", "snapshot len: " + snapshotBuffer.length);

						SaveSnapShotToFile(snapshotBuffer);
						snapshot = false;
					}
					break;
				}

				// The resolution bytes are only stored; nothing in this class reads them.
				case 21: {
					resolutionBuffer = msg.getData().getByteArray("Resolution");

					break;
				}

				// Sent by PostSetEnable after a snapshot finished, so the button is re-enabled on
				// the UI thread.
				case 22: {
					snapshotView.setEnabled(true);
					break;
				}
				// *****************************************************************************************
				// ** Port settings **
				// *****************************************************************************************
				case 23: {
					// Cases 23 to 29 forward a port number to the heartbeat thread only when it is
					// alive; a port that arrives before that thread starts is dropped.
					int port = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_VIDEO_PROT: " + port);
					if (mEvmeTiaSendHBThread != null && mEvmeTiaSendHBThread.isAlive()) {
						mEvmeTiaSendHBThread.setVideoPort(port);
					}
					break;
				}

				case 24: {
					int port = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_AUDIO1_PROT: " + port);
					if (mEvmeTiaSendHBThread != null && mEvmeTiaSendHBThread.isAlive()) {
						mEvmeTiaSendHBThread.setAudio1Port(port);
					}
					break;
				}

				case 25: {
					int port = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_AUDIO2_PROT: " + port);
					if (mEvmeTiaSendHBThread != null && mEvmeTiaSendHBThread.isAlive()) {
						mEvmeTiaSendHBThread.setAudio2Port(port);
					}
					break;
				}

				case 26: {
					int port = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_TXWAKEUP_PROT: " + port);
					if (mEvmeTiaSendHBThread != null && mEvmeTiaSendHBThread.isAlive()) {
						mEvmeTiaSendHBThread.setTxWakeupPort(port);
					}
					break;
				}

				case 27: {
					int port = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_RXWAKEUP_PROT: " + port);
					if (mEvmeTiaSendHBThread != null && mEvmeTiaSendHBThread.isAlive()) {
						mEvmeTiaSendHBThread.setRxWakeupPort(port);
					}
					break;
				}

				case 28: {
					int port = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_CMD1_PROT: " + port);
					if (mEvmeTiaSendHBThread != null && mEvmeTiaSendHBThread.isAlive()) {
						mEvmeTiaSendHBThread.setCmd1Port(port);
					}
					break;
				}

				case 29: {
					int port = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_CMD2_PROT: " + port);
					if (mEvmeTiaSendHBThread != null && mEvmeTiaSendHBThread.isAlive()) {
						mEvmeTiaSendHBThread.setCmd2Port(port);
					}
					break;
				}
				
				// TWC replies as parsed here: byte 0 must be 0x02, byte 1 selects the sub-type,
				// byte 2 is an unsigned payload length and the payload starts at byte 3; replies
				// shorter than 4 bytes are ignored.
				case 33: {
					byte[] tmpReceive = msg.getData().getByteArray("TWCData");
					
					if(tmpReceive.length >= 4 && tmpReceive[0] == (byte)0x02) {
						int byteFwVersionLength, i;
						// & 0xFF turns the signed byte into 0 to 255, so a length byte of 0xC8
						// reads as 200, not −56.
						int iDataLength = tmpReceive[2] & 0xFF;

						switch(tmpReceive[1]) {
						case 0x02:
							// A text payload needs length + 5 bytes in total and is cut to 16,
							// e.g. length 20 in a 25-byte reply copies 16 bytes; a shorter reply
							// leaves the old value.
							if(tmpReceive.length >= iDataLength + 5) {
								if(iDataLength <= 16) {
									byteFwVersionLength = iDataLength;
								}else  {
									byteFwVersionLength = 16;
								}
								byte[] byteFwVersion = new byte[byteFwVersionLength];
								for (i=0; i < byteFwVersionLength; i++) {
									byteFwVersion[i] = tmpReceive[3+i];
								}
								
								// Decoded with the platform default charset; trailing bytes are
								// kept as they are.
								FwVersion = new String(byteFwVersion);
							}
							break;
						// Shown only in portrait. Byte 3 picks an icon: four exact codes are
						// tested first, then ranges from high to low; as signed Java bytes, values
						// of 0x80 and above are negative, match no branch and leave the icon
						// unchanged.
						case 0x03:
							if(miCurrOrientation == MODE_PORTRAIT) {
								batteryView.setVisibility(View.VISIBLE);
								if (tmpReceive[3]  == (byte)0x67) {
									batteryView.setImageResource(R.drawable.ic_battery7);
								}else  if (tmpReceive[3]  == (byte)0x66) {
									batteryView.setImageResource(R.drawable.ic_battery5);
								}else  if (tmpReceive[3]  == (byte)0x65) {
									batteryView.setImageResource(R.drawable.ic_battery6);
								}else  if (tmpReceive[3]  == (byte)0x64) {
									batteryView.setImageResource(R.drawable.ic_battery5);
								}else  if (tmpReceive[3] >= (byte)0x44) {
									batteryView.setImageResource(R.drawable.ic_battery4);
								}else  if (tmpReceive[3] >= (byte)0x31) {
									batteryView.setImageResource(R.drawable.ic_battery3);
								}else  if (tmpReceive[3] >= (byte)0x1B) {
									batteryView.setImageResource(R.drawable.ic_battery2);
								}else  if (tmpReceive[3] >= (byte)0x01) {
									batteryView.setImageResource(R.drawable.ic_battery1);
								}else  if (tmpReceive[3]  == (byte)0x00) {
									batteryView.setImageResource(R.drawable.ic_battery0);
								}
							}
							break;
						// A 0x04 reply clears bSetLivCameNameOn, which ends TwcFun's repeated name
						// sends.
						case 0x04:
							bSetLivCameNameOn = false;
							break;
						// Same length rules as sub-type 0x02; the name is decoded with the default
						// charset and shown at once.
						case 0x05:
							if(tmpReceive.length >= iDataLength + 5) {
								if(iDataLength <= 16) {
									byteFwVersionLength = iDataLength;
								}else  {
									byteFwVersionLength = 16;
								}
								byte[] byteName = new byte[byteFwVersionLength];
								for (i=0; i < byteFwVersionLength; i++) {
									byteName[i] = tmpReceive[3+i];
								}
								
								String strName = new String(byteName);
								txtEvmeTiaName.setText(strName);
							}
							break;
						default:
							break;
						}
					}
					break;
				}
				// *****************************************************************************************
				// ** ERROR MESSAGE **
				// *****************************************************************************************
				case 102: {
					ConnectText.setText("ERR : 102");
					break;
				}

				case 301: {
					ConnectText.setText("ERR : 301");
					break;
				}

				case 302: {
					ConnectText.setText("ERR : 302");
					break;
				}
				// *****************************************************************************************
				// ** Password results **
				// *****************************************************************************************
				case 401: {
					// Accepted password: if the phone is on a network whose SSID contains the
					// prefix, that SSID is saved as the target in its quoted form; then the
					// password is stored and pushed to every live link thread.
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo.getBSSID() != null) {
						if (wifiInfo.getSSID().contains(getString(R.string.SSID_PREFIX))) {
							StrTargetSSID = wifiInfo.getSSID();
							settings.edit().putString("SSID", StrTargetSSID).commit();
						}
						Log.d("log", "---------------->" + StrTargetSSID);
					}

					// The password is stored whether or not the SSID check above matched.
					settings.edit().putString("SECURITY", StrSecurityPWD).commit();
					
					updateSecurity();
					break;
				}

				case 402: {
					// The rejected value is dropped for the stored one. StopListenThread drops all
					// links, and TaskRunnable recreates them within about 500 ms using the stored
					// value.
					StrSecurityPWD = settings.getString("SECURITY", "----====");
					StopListenThread();

					Toast toast = Toast.makeText(MainActivity.this, "Invalid password", Toast.LENGTH_SHORT); 
					toast.setGravity(Gravity.CENTER, 0, 0); 
					toast.show(); 
					
					break;
				}

				// New password accepted: StrSecurityPWD, already set from the dialog, becomes the
				// stored value and is pushed to the live threads.
				case 501: {
					settings.edit().putString("SECURITY", StrSecurityPWD).commit();
					
					updateSecurity();

					Toast toast = Toast.makeText(MainActivity.this, "Password updated successfully", Toast.LENGTH_SHORT); 
					toast.setGravity(Gravity.CENTER, 0, 0); 
					toast.show(); 
					
					break;
				}

				// Same recovery as 402: the stored value is restored and the links are dropped so
				// TaskRunnable rebuilds them with it.
				case 502: {
					StrSecurityPWD = settings.getString("SECURITY", "----====");
					StopListenThread();

					Toast toast = Toast.makeText(MainActivity.this, "Change password fail", Toast.LENGTH_SHORT); 
					toast.setGravity(Gravity.CENTER, 0, 0); 
					toast.show(); 
					
					break;
				}

				// msg.obj carries the SSID posted by PostSSID.
				case 600: {
					ConnectText.setText("SSID : " + msg.obj);
					break;
				}

				// Cases 1001 and 1002 show the same timeout toast.
				case 1001: {
					Toast toast = Toast.makeText(MainActivity.this, "Connection time out. Please move closer to the Liv Cam", Toast.LENGTH_SHORT); 
					toast.setGravity(Gravity.CENTER, 0, 0); 
					toast.show(); 
					break;
				}

				case 1002: {
					Toast toast = Toast.makeText(MainActivity.this, "Connection time out. Please move closer to the Liv Cam", Toast.LENGTH_SHORT); 
					toast.setGravity(Gravity.CENTER, 0, 0); 
					toast.show(); 
					break;
				}

				default:
					break;
				}
			}
		};
	}

	/**
	 * Pushes the stored SECURITY bytes, not StrSecurityPWD, into each existing link thread;
	 * threads created later read the preference themselves in StartListenThread.
	 */
	private void updateSecurity() {
		if (mEvmeTiaSendHBThread != null) {
			mEvmeTiaSendHBThread.setbuffer(settings.getString("SECURITY", "security").getBytes());
		}

		if (mEvmeTiaListerDataThread != null) {
			mEvmeTiaListerDataThread.setbuffer(settings.getString("SECURITY", "security").getBytes());
		}

		if (mEvmeTiaListenAudioDataThread != null) {
			mEvmeTiaListenAudioDataThread.setbuffer(settings.getString("SECURITY", "security").getBytes());
		}

		if (mEvmeTiaSendSnapshotCMDThread != null) {
			mEvmeTiaSendSnapshotCMDThread.setSecurity(settings.getString("SECURITY", "security").getBytes());
		}

		if (mEvmeTiaRecordThread != null) {
			mEvmeTiaRecordThread.setSecurity(settings.getString("SECURITY", "security").getBytes());
		}

		if (mEvmeTiaTWCCMDThread != null) {
			mEvmeTiaTWCCMDThread.setbuffer(settings.getString("SECURITY", "security").getBytes());
		}
		
		
	}

	private View.OnClickListener SnapshotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The next decoded frame is saved as a snapshot
			captureCnt = 100;
		}
	};

	/**
	 * When no audio thread exists only the flag and icon change; StartListenThread applies the
	 * flag to the next audio thread it creates.
	 */
	private View.OnClickListener SoundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (sound) {
				if (mEvmeTiaListenAudioDataThread != null) {
					mEvmeTiaListenAudioDataThread.setSoundFlag(0);
				}
				soundView.setImageResource(R.drawable.ic_sound_mute_land);
				sound = false;
			} else {
				if (mEvmeTiaListenAudioDataThread != null) {
					mEvmeTiaListenAudioDataThread.setSoundFlag(1);
				}
				soundView.setImageResource(R.drawable.ic_sound_enable_land);
				sound = true;
			}
		}
	};

	/**
	 * Toggles mEvmeTiaRecordThread and its icon; stopping waits on the UI thread for up to about
	 * 10 s, and starting always creates a new thread with the stored SECURITY bytes.
	 */
	private View.OnClickListener RecordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (record) {
				Log.d("Steven", "Close send audio thread ..");
				if (mEvmeTiaRecordThread != null) {
					mEvmeTiaRecordThread.setRunning(false);
					WaitForThreadStop(mEvmeTiaRecordThread);
					mEvmeTiaRecordThread = null;
				}
				recordView.setImageResource(R.drawable.sound_record);
				record = false;
			} else {
				Log.d("Steven", "Open send audio thread ..");
				mEvmeTiaRecordThread = new EvmeTiaRecordThread(mMsgHandler, settings.getString("SECURITY", "security")
						.getBytes());
				mEvmeTiaRecordThread.setRunning(true);
				mEvmeTiaRecordThread.start();
				recordView.setImageResource(R.drawable.sound_stop);
				record = true;
			}
		}
	};

	/**
	 * Hides the retry button and schedules a connect attempt in 200 ms.
	 */
	private View.OnClickListener RetryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RetryButton.setVisibility(View.INVISIBLE);
			mbCheckConnection = true;
			mhConnectDevice.postDelayed(rConnectDevice, 200);
		}
	};

	/**
	 * A running user recording is closed before the settings menu opens.
	 */
	private View.OnClickListener SetSSIDClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (recordStep == 1) {
				uiStopRecord();
			}
			showSeleteSettingDialog(getString(R.string.setting_menu_title),
					getString(R.string.setting_menu_message_setting));
		}
	};
	
	private View.OnClickListener SetSecurityClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showSecurityDialog(getString(R.string.setting_menu_title),
					getString(R.string.setting_menu_message));
		}
    };
	
	/**
	 * Closes any user recording and marks the hand-off before GalleryActivity opens.
	 */
	private View.OnClickListener showMediaViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (recordStep == 1) {
				uiStopRecord();
			}
			mbGetFirstImage = false;
			miAPPState = APP_BEGIN_SETUP;
			Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
			startActivity(intent);
		}
    };

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (recordStep == 1) {
				uiStopRecord();
			}
			miAPPState = APP_STOP_BY_MENUAL;
			finish();
		}
	};
	
	/**
	 * Debounced by iRecordBtnDly. Start needs FFmpeg, video (nowFPS > 0) and more than 500 MB
	 * free; it closes any background clip, opens the MP4, shows the REC label for the current
	 * orientation and starts the clock thread. Stop closes the file and re-enables background
	 * clips.
	 */
	private View.OnClickListener AvRecordViewClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (iRecordBtnDly <= 0) {
				iRecordBtnDly = 8;
				
				if(bFFmpegFunWork) {
				
					if (recordStep == 0 ) {
						// Without video the tap is consumed by the debounce and nothing else
						// happens.
						if (nowFPS > 0) {
							stopPlaybackRecordCtrl();
							
							if (readSDCard()>500) {
								uiStartRecord();
								
								if(miCurrOrientation == Configuration.ORIENTATION_LANDSCAPE) {
									txtRecordTimeLand.setVisibility(View.VISIBLE);
									recIconLand.setVisibility(View.VISIBLE);
									txtRecordTimeLand.setText(String.format("REC 00:00:00"));
									
									txtRecordTime.setVisibility(View.INVISIBLE);
									recIcon.setVisibility(View.INVISIBLE);
									txtRecordTime.setText(String.format("REC 00:00:00"));
								}else {
									txtRecordTimeLand.setVisibility(View.INVISIBLE);
									recIconLand.setVisibility(View.INVISIBLE);
									txtRecordTimeLand.setText(String.format("REC 00:00:00"));
									
									txtRecordTime.setVisibility(View.VISIBLE);
									recIcon.setVisibility(View.VISIBLE);
									txtRecordTime.setText(String.format("REC 00:00:00"));
								}
								
								// The clock restarts at 0 and timerFun 2 makes the new
								// TimerRunnable poll the recorder's elapsed time.
								recordtime = 0;
								
								timerFun = 2;
								timerThread = new Thread(mTimerRunnable);
								timerThread.start();
							}else {
								Toast toast = Toast.makeText(getApplicationContext(), "Insufficient storage space!", Toast.LENGTH_SHORT); 
								toast.setGravity(Gravity.CENTER, 0, 0); 
								toast.show(); 
							}
						}
					} else if (recordStep == 1) {
						// Both REC labels are hidden here because the clock thread's own hide
						// message may arrive after up to 200 ms.
						uiStopRecord();
						
						txtRecordTime.setVisibility(View.INVISIBLE);
						recIcon.setVisibility(View.INVISIBLE);
						txtRecordTimeLand.setVisibility(View.INVISIBLE);
						recIconLand.setVisibility(View.INVISIBLE);
						
						startPlaybackRecordCtrl();
					}
				}else {
					Toast toast = Toast.makeText(getApplicationContext(), "This device not support video record!", Toast.LENGTH_SHORT); 
					toast.setGravity(Gravity.CENTER, 0, 0); 
					toast.show();
				}
			}

		}
	};

	/**
	 * recordStep 1 is what routes frames and audio to the user recording and keeps the clock
	 * thread looping.
	 */
	void uiStartRecord() {
		startRecord();
		recordStep = 1;
		AvRecordView.setImageResource(R.drawable.ic_recording_stop);
	
	}

	/**
	 * recordStep is cleared before stopRecord, so the clock loop ends and show() stops feeding
	 * frames to the closing recorder.
	 */
	void uiStopRecord() {
		recordStep = 0;
		stopRecord();
		AvRecordView.setImageResource(R.drawable.ic_recording_start);
	}

	/**
	 * Names the file save_name_prefix-VDO- plus a 14-digit local timestamp and .mp4 in the save
	 * folder, so two starts within the same second produce the same name.
	 */
	public void startRecord() {
		String PATH = Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/";
		File dirFile = new File(PATH);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		// yyyyMMddHHmmss sorts in time order, which GetVideoFileName relies on for background
		// clips.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String strDate = formatter.format(curDate);

		String fname = getString(R.string.save_name_prefix) + "-VDO-" + strDate + ".mp4";
		javacvRecord.startRecording(PATH + fname);

		// The scan is requested when recording stops, once the file is written.
		recordingPath = PATH + fname;
	}

	public void recording(Bitmap bm) {
		javacvRecord.copyBitmap(bm);
	}

	/**
	 * Closes the MP4, requests a scan of the finished file and clears the path so a second stop
	 * scans nothing.
	 */
	public void stopRecord() {
		javacvRecord.stopRecording();
		notifyFileSystemChanged(recordingPath);
		recordingPath = null;
	}

	/**
	 * From API 14 the single path is scanned through MediaScannerConnection; older releases send a
	 * scan broadcast, using the media-mounted broadcast for a directory. A null path does nothing.
	 */
	private void notifyFileSystemChanged(String path) {
		
		if (path != null) {
			File f = new File(path);

			if (Build.VERSION.SDK_INT >= 14) {
				final String[] paths = { path };
				MediaScannerConnection.scanFile(getApplicationContext(), paths, null, null);
			} else {
				Intent intent;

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

	/**
	 * 读取SD卡的可用内存 (MB)
	 */
	@SuppressWarnings("deprecation")
	long readSDCard() {

		/* 取得SD Card路径作为构造参数 */
		File sdcardDir = Environment.getExternalStorageDirectory();

		/* 取得SD卡文件路径 */
		StatFs sf = new StatFs(sdcardDir.getPath());

		long count1, count2, count3;
		// Free space in whole megabytes, e.g. 4096-byte blocks × 262,144 available = 1,073,741,824
		// bytes → 1024 MB; the long multiply avoids int overflow, and API 18 and later read
		// getAvailableBytes directly.
		if (Build.VERSION.SDK_INT < 18) {
			/* 获取SDCard上每个block的SIZE */
			count1 = sf.getBlockSize();
			/* 获取可供程序使用的Block的数量 */
			count2 = sf.getAvailableBlocks();
			/* 计算SDCard剩余大小MB */
			count3 = (count1 * count2) / 1024 / 1024;
		} else {
			count3 = sf.getAvailableBytes() / 1024 / 1024;
		}

		return count3;
	}

	// Available space of the system partition in MB
	long readSystem() {
		// Same arithmetic as readSDCard, applied to the system partition.
		File root = Environment.getRootDirectory();
		StatFs sf = new StatFs(root.getPath());

		long count1, count2, count3;
		if (Build.VERSION.SDK_INT < 18) {
			count1 = sf.getBlockSize();
			count2 = sf.getAvailableBlocks();
			count3 = (count1 * count2) / 1024 / 1024;
		} else {
			count3 = sf.getAvailableBytes() / 1024 / 1024;
		}

		return count3;
	}

	/**
	 * Only a finger lift in landscape does anything: it toggles the menu, or when the brightness
	 * bar is open, closes it and shows the menu. Touches handled by child views do not reach this
	 * method.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		/***************** Single touch ***************/
		final int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN: {
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {

				if (miCurrOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (activeID == 0) {
						if (mainMenuLayoutVision == 0) {
							mainMenuLayout.setVisibility(View.VISIBLE);
							mainMenuLayoutVision = 1;
						} else {
							mainMenuLayout.setVisibility(View.INVISIBLE);
							mainMenuLayoutVision = 0;
						}
					} else if (activeID == 1) {
						brightnessSeekBar.setVisibility(View.INVISIBLE);
						mainMenuLayout.setVisibility(View.VISIBLE);
						mainMenuLayoutVision = 1;
						activeID = 0;
					}
				}
			}
			break;
		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * what codes for mTimerMsgHandler; they reuse numbers that mean other things in mMsgHandler
	 * (33 is TWC data there), which works only because the two handlers are separate.
	 */
	public class TimerMSG {
		public static final int MSG_F1_STEP1 = 17;
		public static final int MSG_F1_STEP2 = 18;
		public static final int MSG_F1_STEP3 = 19;
		public static final int MSG_F1_STEP4 = 20;
		public static final int MSG_F1_STEP5 = 21;

		public static final int MSG_RECORD_STEP1 = 33;
		public static final int MSG_RECORD_STEP2 = 34;

		public static final int MSG_CONNECT_STEP1 = 49;
		public static final int MSG_CONNECT_STEP2 = 50;
	}

	/**
	 * Handles the timer messages on the UI thread so the polling and clock threads never touch
	 * views directly.
	 */
	public void CreateTimerMessageHandler() {

		mTimerMsgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				// snapshot (F1)
				case TimerMSG.MSG_F1_STEP1: {
					// First of two flash images over the video; STEP2 swaps the image 150 ms later
					// and STEP3 hides it.
					lineView.setVisibility(View.VISIBLE);
					lineView.setImageDrawable(getResources().getDrawable(R.drawable.captrueing1));

					break;
				}

				case TimerMSG.MSG_F1_STEP2: {
					lineView.setImageDrawable(getResources().getDrawable(R.drawable.captrueing2));

					break;
				}

				case TimerMSG.MSG_F1_STEP3: {
					lineView.setVisibility(View.INVISIBLE);

					break;
				}

				case TimerMSG.MSG_RECORD_STEP1: {
					
					// recordtime seconds split into hours, minutes and seconds, e.g. 3725 →
					// 01:02:05; both labels are updated and orientation decides which is visible.
					txtRecordTime.setText("REC " + String.format("%1$02d", recordtime/3600) + ":" + String.format("%1$02d", recordtime % 3600 / 60) + ":" + String.format("%1$02d", recordtime % 60));
					txtRecordTimeLand.setText("REC " + String.format("%1$02d", recordtime/3600) + ":" + String.format("%1$02d", recordtime % 3600 / 60) + ":" + String.format("%1$02d", recordtime % 60));

					break;
				}

				case TimerMSG.MSG_RECORD_STEP2: {
					txtRecordTime.setVisibility(View.INVISIBLE);
					recIcon.setVisibility(View.INVISIBLE);
					
					txtRecordTimeLand.setVisibility(View.INVISIBLE);
					recIconLand.setVisibility(View.INVISIBLE);
					
					break;
				}

				// Sent every 100 ms while nowFPS is 0. From 30 ticks on, each message shows the
				// next of 18 loading images; every completed cycle (18 ticks, about 1.8 s) raises
				// iLoseLinkDlyCnt, and the fourth opens LoseLinkActivity, so roughly 10 s without
				// video.
				case TimerMSG.MSG_CONNECT_STEP1: {
					
					// The stale frame is cleared once, on the tick the counter equals 30; it stops
					// growing at 31 so later ticks skip this.
					if (iNosignalDly == 30) {
						jpgView.setImageBitmap(null);
					}
					
					if (iNosignalDly >= 30) {

						ConnectText.setText("");

						liveLoadingView.setVisibility(View.INVISIBLE);

						loadingCnt++;
						// Example: loadingCnt 18 shows loading_1 and raises iLoseLinkDlyCnt from 0
						// to 1; at 72 the count is already 3, so LoseLinkActivity opens and the
						// count returns to 0.
						if (loadingCnt % 18 == 0) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_1));

							if (iLoseLinkDlyCnt < 3) {
								iLoseLinkDlyCnt++;
							}else {
								batteryView.setVisibility(View.INVISIBLE);
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, LoseLinkActivity.class);
								startActivity(intent);
								iLoseLinkDlyCnt = 0;
							}
							
						} else if (loadingCnt % 18 == 1) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_2));
						} else if (loadingCnt % 18 == 2) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_3));
						} else if (loadingCnt % 18 == 3) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_4));
						} else if (loadingCnt % 18 == 4) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_5));
						} else if (loadingCnt % 18 == 5) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_6));
						} else if (loadingCnt % 18 == 6) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_7));
						} else if (loadingCnt % 18 == 7) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_8));
						} else if (loadingCnt % 18 == 8) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_9));
						} else if (loadingCnt % 18 == 9) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_10));
						} else if (loadingCnt % 18 == 10) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_11));
						} else if (loadingCnt % 18 == 11) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_12));
						} else if (loadingCnt % 18 == 12) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_13));
						} else if (loadingCnt % 18 == 13) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_14));
						} else if (loadingCnt % 18 == 14) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_15));
						} else if (loadingCnt % 18 == 15) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_16));
						} else if (loadingCnt % 18 == 16) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_17));
						} else if (loadingCnt % 18 == 17) {
							liveLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.loading_18));
						}
						
						liveLoadingView.setVisibility(View.VISIBLE);

						showLoading = true;
					}

					break;
				}

				// Sent by TaskRunnable while video flows; it hides the animation only if it was
				// showing and then clears showLoading.
				case TimerMSG.MSG_CONNECT_STEP2: {
					if (showLoading) {

						ConnectText.setText("");

						liveLoadingView.setVisibility(View.INVISIBLE);
					}
					showLoading = false;
					break;
				}

				}
			}
		};
	}

	
	/**
	 * Half-second supervisor: reads Wi-Fi state, sends TWC requests, lowers nowFPS, keeps the
	 * phone on the camera network in one of two ways chosen by autoConnectWifi, restarts dead link
	 * threads, tracks weak signal and reacts to the app leaving the screen.
	 */
	class TaskRunnable implements Runnable {

		String curSSID;

		public void run() {
			
			// Pass counter handed to TwcFun; it is local, so each new TaskRunnable thread starts
			// its TWC schedule from 0.
			int iLowSpeedCnt = 0;

			while (bTaskRunning) {
				iLowSpeedCnt++;
				
				try {
					// Stays -200 when there is no BSSID, which the weak-signal count below treats
					// as lost signal.
					int rssi = -200;

					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo.getBSSID() != null) {
						rssi = wifiInfo.getRssi();
						WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
						wifiInfo.getLinkSpeed();

						curSSID = wifiInfo.getSSID();

					}
					
					TwcFun(iLowSpeedCnt);
					
					// Each pass lowers nowFPS by 1 while the frame handler sets it again every
					// second; after frames stop, 30 falls to 0 in at least 30 passes, about 15 s,
					// before the no-signal count begins.
					if (nowFPS > 0) {
						nowFPS--;
					}

					// Auto connect: on the target network the retry counter resets and loading is
					// hidden while video flows; otherwise the target is added through mWifiAdm on
					// every seventh pass.
					if (autoConnectWifi) {
						if (isConnected(StrTargetSSID)) {
							mRetryCount2 = 0;
							if (nowFPS > 0) {
								mTimerMsgHandler.sendEmptyMessage(TimerMSG.MSG_CONNECT_STEP2);
							}
						} else {
							if (mRetryCount2 == 0) {
								mWifiAdm.addNetwork(mWifiAdm.CreateWifiInfo(StrTargetSSID,
										StrTargetPWD,
										intTargetEntype));
								Log.d("steven",
										String.format("wifi Select %s, %d", StrTargetSSID,
												intTargetEntype));
							}
							mRetryCount2++;

							if (mRetryCount2 > 6)
								mRetryCount2 = 0;
						}
					} else {
						// Adoption mode: any network containing the prefix counts as connected,
						// and while video flows a camera network other than the saved one becomes
						// the new saved target in its quoted form.
						if (isConnected(getString(R.string.SSID_PREFIX))) {
							mRetryCount2 = 0;
							if (nowFPS > 0) {
								mTimerMsgHandler.sendEmptyMessage(TimerMSG.MSG_CONNECT_STEP2);

								if (!StrTargetSSID.equals(curSSID)) {
									if (curSSID.contains(getString(R.string.SSID_PREFIX))) {
										StrTargetSSID = curSSID;
										settings.edit().putString("SSID", StrTargetSSID).commit();
									}
								}
							}
						} else {
							// Not on a camera network: every seventh pass enables prefix networks
							// through mWifiAdm, then raises the saved target's priority when it is
							// already configured or adds it otherwise; a bare prefix target is
							// left alone.
							if (mRetryCount2 == 0) {
								mWifiAdm.addEnableSSIDList(curSSID, getString(R.string.SSID_PREFIX));
								if (StrTargetSSID != null) {

									if (StrTargetSSID.contains(getString(R.string.SSID_PREFIX))) {
										if (!StrTargetSSID.replace("\"", "").equalsIgnoreCase(getString(R.string.SSID_PREFIX))) {
											if (mWifiAdm.IsExsits(StrTargetSSID) != null)
											{
												mWifiAdm.enableNetworkPriority(StrTargetSSID);
											}
											else
												mWifiAdm.addNetwork(mWifiAdm.CreateWifiInfo(StrTargetSSID,
														StrTargetPWD,
														intTargetEntype));
										}
									}
								}
							}
							mRetryCount2++;

							if (mRetryCount2 > 6)
								mRetryCount2 = 0;
						}
					}

					// Called every pass so any link thread that ended is recreated with the
					// current SECURITY bytes.
					StartListenThread();

					// Reaching the cap of 10 takes 10 weak passes in a row, about 5 s; one
					// stronger reading clears it.
					if (rssi <= -100) {
						if (loseLinkCnt < 10) {
							loseLinkCnt++;
						}
					} else {
						if (loseLinkCnt == 10) {

						}
						loseLinkCnt = 0;
					}

					// Skipped when the task was stopped during this pass so onDestroy's wait ends
					// sooner.
					if (bTaskRunning)
						Thread.sleep(500);
					
					
					
					// After onPause: when MyApplication reports the app is no longer foreground,
					// the links are dropped, the camera network's priority lowered, and the loop
					// idles in 2 s steps until it is foreground again or the task stops; otherwise
					// only sound is muted.
					if (bOutOfMainActivity) {
						if (!mMyAppLication.isForceGround()) {
							StopListenThread();

							if (StrTargetSSID != null) {
								if (StrTargetSSID.contains(getString(R.string.SSID_PREFIX))) {
									if (!StrTargetSSID.replace("\"", "").equalsIgnoreCase(getString(R.string.SSID_PREFIX))) {
										mWifiAdm.disableNetworkPriority(StrTargetSSID);
									}

									if (Build.VERSION.SDK_INT < 21) {
										mWifiAdm.enableOtherNetwork2(StrTargetSSID);
									}
								}
							}

							// The next pass after this wait restarts the links through
							// StartListenThread.
							while(true) {
								if (mMyAppLication.isForceGround() || !bTaskRunning) {
									break;
								}
								
								Thread.sleep(2000);
							}
						}else {
							if (sound) {
								if (mEvmeTiaListenAudioDataThread != null) {
									mEvmeTiaListenAudioDataThread.setSoundFlag(0);
									sound = false;
								}
							}
						}
					}else {
						if (!sound) {
							if (mEvmeTiaListenAudioDataThread != null) {
								mEvmeTiaListenAudioDataThread.setSoundFlag(1);
								sound = true;
							}
						}
					}
					

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>> 100 millisecond task <<<<<<<<<<<<<<<<<<<<<<<
	class FastTaskRunnable implements Runnable {
		
		int lowSpeedCnt = 0;

		/**
		 * Every ~100 ms: counts frameless ticks in iNosignalDly and asks for a loading-animation
		 * step for each, resets the count once video flows, lowers the record-button debounce and
		 * asks mPlaybackData to add mute audio.
		 */
		public void run() {
			while (bFastTaskRunning) {
				try {
					lowSpeedCnt++;
					
					if (autoConnectWifi) {
						if (nowFPS == 0) {
							if (iNosignalDly <= 30) {
								iNosignalDly++;
			                }
							
							mTimerMsgHandler.sendEmptyMessage(TimerMSG.MSG_CONNECT_STEP1);

							Thread.sleep(100);

						} else {
							iNosignalDly = 0;

							Thread.sleep(100);
						}
					} else {
						if (nowFPS == 0 ) {
							if (iNosignalDly <= 30) {
								iNosignalDly++;
			                }
							
							mTimerMsgHandler.sendEmptyMessage(TimerMSG.MSG_CONNECT_STEP1);

							Thread.sleep(100);

						} else {
							iNosignalDly = 0;

							Thread.sleep(100);
						}
					}
				
					// At one decrement per ~100 ms tick, the value 8 set by the record button
					// lasts about 0.8 s.
					if (iRecordBtnDly > 0) {
						iRecordBtnDly--;
					}
					
					// Runs every tick whether or not video or audio is arriving.
					mPlaybackData.addMuteAudio();

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// >>>>>>>>>>>>>>>>>>>>>>>>> 500 millisecond playback record task <<<<<<<<<<<<<<<<<<<<<<<
	class VdoPlaybackTaskRunnable implements Runnable {
		
		int lowSpeedCnt = 0;

		/**
		 * Runs playbackRecordTask about every 500 ms until onPause, onStop or onDestroy clears its
		 * flag.
		 */
		public void run() {
			while (bVdoPlaybackTaskRunning) {
				try {
					lowSpeedCnt++;
					
					playbackRecordTask();

					Thread.sleep(500);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One-shot job chosen by timerFun: 1 shows two flash images 150 ms apart then hides them; 2
	 * polls the recorder every 200 ms and posts the elapsed whole seconds only when they change,
	 * until recordStep leaves 1. Each job gets a new Thread, so jobs can overlap.
	 */
	class TimerRunnable implements Runnable {
		public void run() {

			try {
				if (timerFun == 1) {
					mTimerMsgHandler.sendEmptyMessage(TimerMSG.MSG_F1_STEP1);
					Thread.sleep(150);

					mTimerMsgHandler.sendEmptyMessage(TimerMSG.MSG_F1_STEP2);
					Thread.sleep(150);

					mTimerMsgHandler.sendEmptyMessage(TimerMSG.MSG_F1_STEP3);

				} else if (timerFun == 2) {
					while (true) {
						if (recordStep != 1) {
							mTimerMsgHandler.sendEmptyMessage(TimerMSG.MSG_RECORD_STEP2);
							break;
						}

						// getRecordTime is in milliseconds, so dividing by 1000 gives the whole
						// seconds shown, e.g. 65,400 ms → 65 → 00:01:05.
						long tempTime = javacvRecord.getRecordTime() / 1000;
						if (recordtime != tempTime) {
							recordtime = tempTime;
							mTimerMsgHandler.sendEmptyMessage(TimerMSG.MSG_RECORD_STEP1);
						}
						Thread.sleep(200);
					}
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Reset when the job ends, so a later job needs timerFun set again before its thread
			// starts.
			timerFun = 0;
		}
	}

	/**
	 * Writes the JPEG bytes sent by the camera unchanged on a background thread, named
	 * save_name_prefix-IMG- plus a timestamp and .jpg, after starting the flash animation.
	 */
	public void SaveSnapShotToFile(final byte[] snapshotBuffer) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Marks the snapshot thread done; the next frame message then stops it and
				// re-enables the snapshot button.
				if (mEvmeTiaSendSnapshotCMDThread != null) {
					mEvmeTiaSendSnapshotCMDThread.setSnapshot(true);
					mfsnapshot = true;
				}

				timerFun = 1;
				timerThread = new Thread(mTimerRunnable);
				timerThread.start();

				String PATH = Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/";

				File dirFile = new File(PATH);
				if (!dirFile.exists()) {
					dirFile.mkdir();
				}

				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				Date curDate = new Date(System.currentTimeMillis());
				String strDate = formatter.format(curDate);

				String fname = getString(R.string.save_name_prefix) + "-IMG-" + strDate + ".jpg";

				String path = PATH + fname;
				File outFile = new File(path);

				notifyFileSystemChanged(path);

				try {
					FileOutputStream osw = new FileOutputStream(outFile);
					osw.write(snapshotBuffer);
					osw.flush();
					osw.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Re-encodes the decoded preview bitmap on the UI thread, starts the flash animation and asks
	 * for a media scan of the new file; an IOException goes back to show().
	 */
	public void CaptureJpg(Bitmap bm) throws IOException {
		timerFun = 1;
		timerThread = new Thread(mTimerRunnable);
		timerThread.start();

		String PATH = Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/";

		File dirFile = new File(PATH);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
	
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String strDate = formatter.format(curDate);

		String fname = getString(R.string.save_name_prefix) + "-IMG-" + strDate + ".jpg";
		File myCaptureFile = new File(PATH + fname);
		BufferedOutputStream bos;
		bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		// Quality 100 re-encodes the frame at the highest JPEG setting, so the file is usually
		// larger than the frame the camera sent.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();

		notifyFileSystemChanged(PATH + fname);
	}

	/**
	 * Returning from another screen sets the state back to normal; onStart then runs the connect
	 * logic again.
	 */
	@Override
	protected void onRestart() {
		Log.d("hb", "APP Life Cycle onRestart ...");
		super.onRestart();
		miAPPState = APP_START_NORMAL;

	}
	

	// ***********************************************************
	// ** AV RECORD **
	// ***********************************************************

	void playbackRecordTask() {

		// Every 500 ms while background clips are enabled: prune old clips, close a clip that has
		// run more than 15 s, and open a new one when none is open, no user recording runs, video
		// is present and more than 500 MB is free.
		if (playbackRecordOn) {

			// With more than 5 clips and over 12,000,000 bytes in the folder the oldest is
			// deleted, one per pass; e.g. 7 clips drop to 6, the next pass drops them to 5, and
			// pruning stops once the listing shows 6 or fewer.
			if (deleteFileFlag) {
				String PATH = Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/.playback/";
				Vector<String> vdofileName = GetVideoFileName(PATH);
				if (vdofileName.size() > 5) {
					if (playbackFileSumSize > 12 * 1000000) {
						deleteFile(new File(PATH + vdofileName.get(0)));
					}
				}
				if (vdofileName.size() <= 6) {
					deleteFileFlag = false;
				}
			}

			// getRecordTime is in milliseconds, so dividing by 100 and comparing with 150 closes a
			// clip once 15,100 ms or more have been recorded.
			if (javacvRecord.getRecordTime() / 100 > 150) {
				if (playbackRecording) {
					stopPlaybackRecord();
					playbackRecording = false;
				}
			}

			// A new clip opens on the pass after the previous one closed, so clips follow each
			// other with about 500 ms between them.
			if (!playbackRecording && recordStep == 0) {

				if (nowFPS > 0 && readSDCard() > 500) {
					startPlaybackRecord();

					playbackRecording = true;
					deleteFileFlag = true;
				}
			}

		}
	}
	
	/**
	 * Files are deleted directly; directories are emptied first because File.delete removes only
	 * empty directories.
	 */
	public void deleteFile(File file){
		if(file.exists()){
			if(file.isFile()){
				file.delete();
			}
			else if(file.isDirectory()){
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}

	/**
	 * Background clips go to the .playback subfolder of the save folder with the same naming as
	 * user recordings.
	 */
	public void startPlaybackRecord() {
		String PATH = Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/.playback/";
		File dirFile = new File(PATH);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String strDate = formatter.format(curDate);

		String fname = getString(R.string.save_name_prefix) + "-VDO-" + strDate + ".mp4";
		javacvRecord.startRecording(PATH + fname);

		notifyFileSystemChanged(PATH + fname);
	}

	public void playbackRecording(Bitmap bm) {
		javacvRecord.copyBitmap(bm);
	}

	public void stopPlaybackRecord() {
		javacvRecord.stopRecording();
	}

	/**
	 * Enables the background loop only when FFmpeg loaded and no user recording runs;
	 * playbackRecording is cleared so playbackRecordTask opens a fresh clip.
	 */
	public void startPlaybackRecordCtrl() {
		if (bFFmpegFunWork) {
			if (recordStep == 0) {
				playbackRecording = false;
				playbackRecordOn = true;
			}
		}
	}

	/**
	 * Disables the loop and closes any open clip; both flags end false.
	 */
	public void stopPlaybackRecordCtrl() {
		
		if (bFFmpegFunWork) {
			if (playbackRecordOn) {
				playbackRecordOn = false;
			}
	
			if (playbackRecording) {
				stopPlaybackRecord();
				playbackRecording = false;
			}
		}
	}

	/**
	 * Closes any user recording and marks the hand-off, then opens the MP4 player on the playback
	 * folder when FFmpeg is available, or PlaybackActivity otherwise.
	 */
	public void btn_playback_onCllick(View V) {

		if (recordStep == 1) {
			uiStopRecord();
		}
		mbGetFirstImage = false;
		miAPPState = APP_BEGIN_SETUP;

		String PATH = Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/.playback/";
		if (bFFmpegFunWork)
			playviedo(PATH);
		else
			startActivity(new Intent(this, PlaybackActivity.class));

	}

	/* 播放视频文件 */
	public void playviedo(String videoPath) {
		// listFiles returns null when the folder does not exist, giving the toast; an existing but
		// empty folder still opens the player.
		File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.save_path) + "/.playback/");
		
		File[] subFile;

		subFile = file.listFiles();
		if (subFile != null) {
			Intent intent = new Intent(this, VideoPlayActivity.class);
			
			intent.putExtra("vdo_path", videoPath);
			
			startActivity(intent);
		} else {
			Toast toast = Toast.makeText(this, "No playback video !", Toast.LENGTH_SHORT); 
			toast.setGravity(Gravity.CENTER, 0, 0); 
			toast.show(); 
		}

	}

	/**
	 * Creates the folder if needed, sums the sizes of all files in it, MP4 or not, into
	 * playbackFileSumSize, and returns the MP4 names only.
	 */
	public Vector<String> GetVideoFileName(String fileAbsolutePath) {
		Vector<String> vecFile = new Vector<String>();
		File file = new File(fileAbsolutePath);
		
		if (!file.exists()) {
			file.mkdir();
		}
		
		File[] subFile = file.listFiles();
		
		int iFileLength = 0;
		
		playbackFileSumSize = 0;

		for (iFileLength = 0; iFileLength < subFile.length; iFileLength++) {
			// 判断是否为文件夹
			if (!subFile[iFileLength].isDirectory()) {
				String filename = subFile[iFileLength].getName();
				
				
				// Every non-directory file counts toward the total used by the 12,000,000-byte
				// pruning limit.
				playbackFileSumSize += subFile[iFileLength].length();
				
				
				// 判断是否为MP4结尾
				if (filename.trim().toLowerCase().endsWith(".mp4")) {
					vecFile.add(filename);
				}
			}
		}

		// Names share a prefix and a 14-digit timestamp, so the ascending sort puts the oldest
		// clip first.
		Collections.sort(vecFile);
		return vecFile;
	}

	/**
	 * Reads the system brightness (0 to 255, 255 when unset) and applies it to this window and the
	 * system setting.
	 */
	void brightnessInit() {
		try {
			int screenMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, screenMode);

		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
		setBrightness(brightness);
	}

	/**
	 * Maps 0 to 255 onto the window's 0 to 1 scale and writes the system setting as given; writing
	 * Settings.System needs the write-settings permission.
	 */
	public void setBrightness(int BrightnessInt) {
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		// E.g. 128 gives 0.502; 0 is outside (0, 1], so the window keeps its previous brightness.
		float tmpFloat = (float) BrightnessInt / 255;
		if (tmpFloat > 0 && tmpFloat <= 1) {
			wl.screenBrightness = tmpFloat;
		}
		getWindow().setAttributes(wl);
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, BrightnessInt);

	}

	/**
	 * Sets the bar from the current brightness; every progress change, by the user or by code,
	 * applies it at once.
	 */
	public void seeBarFunction() {

		brightnessInit();
		brightnessSeekBar.setMax(255);
		brightnessSeekBar.setProgress(brightness);

		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int BrightnessInt = seekBar.getProgress();

				setBrightness(BrightnessInt);
			}

		});
	}

	/**
	 * First tap shows the bar, refreshed from the current brightness and hiding the landscape
	 * menu; a second tap hides it.
	 */
	public void btn_brightness_onCllick(View V) {

		if (activeID == 0) {
			brightnessSeekBar.setVisibility(View.VISIBLE);
			activeID = 1;
			brightnessInit();
			brightnessSeekBar.setProgress(brightness);
			if(miCurrOrientation == Configuration.ORIENTATION_LANDSCAPE)
				mainMenuLayout.setVisibility(View.INVISIBLE);
		} else {
			brightnessSeekBar.setVisibility(View.INVISIBLE);
			activeID = 0;
		}
	}

	/**
	 * Reads cpu0's maximum frequency from sysfs, a value in kHz; returns 0 when the file is
	 * missing or cannot be read.
	 */
	public static int getMaxCpuFreq() {

        String kCpuInfoMaxFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        int result = 0;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(kCpuInfoMaxFreqFilePath);
            br = new BufferedReader(fr);
            String text = br.readLine();
            result = Integer.parseInt(text.trim());
        } catch (FileNotFoundException fnfEx) {
            fnfEx.printStackTrace();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
	
	/**
	 * Counts entries named cpu0 to cpu9 under /sys/devices/system/cpu, so cpu10 and above are not
	 * counted; any exception, such as a null listing, gives 1.
	 */
	private int getNumCores() {
	    try {
	        File dir = new File("/sys/devices/system/cpu/");

	        class CpuFilter implements FileFilter {
	            @Override
	            public boolean accept(File pathname) {
	                // Pattern.matches needs the whole name to match, so cpufreq and cpuidle are
	                // excluded.
	                return Pattern.matches("cpu[0-9]", pathname.getName());
	            }
	        }

	        File[] files = dir.listFiles(new CpuFilter());
	        Log.d("MAIN", "CPU Count: " + files.length);
	        return files.length;
	    } catch(Exception e) {
	        Log.d("MAIN", "CPU Count: Failed.");
	        e.printStackTrace();
	        return 1;
	    }
	}

	/**
	 * Closes any user recording and marks the hand-off before SettingsActivity opens.
	 */
	public void btn_settings_onCllick(View V) {
		if (recordStep == 1) {
			uiStopRecord();
		}
		mbGetFirstImage = false;
		miAPPState = APP_BEGIN_SETUP;
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Walks the scan results and clears bSccaning when the saved target SSID is among them while a
	 * scan is flagged.
	 */
	class WifiReconnect extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
				boolean bRescan = true;
				Log.d("Steven", "===> Got Wifi Scan Result ...");
				List<ScanResult> scanResults = mWifiManager.getScanResults();
				for (ScanResult scanResult : scanResults) {
					if (scanResult.SSID.equals(StrTargetSSID)) {
						if (bSccaning) {
							bSccaning = false;
							bRescan = false;
						}
					}
				}
			}
		}
	}
	
	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// ++++++++++++++++++++++ TWC
	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	void TwcFun(int iLowSpeedCnt) {
		// Called once per TaskRunnable pass with its pass count, so the schedule moves in ~500 ms
		// steps: passes ending in 0 send sub-type 0x02, in 2 send 0x03 and in 4 send 0x05, each as
		// 02 xx 00 00, about every 5 s; case 33 parses replies under the same sub-type numbers.
		synchronized (lock1) {
			// Commands are sent only while video is arriving (nowFPS > 0). The lock is lock1, so
			// StopListenThread cannot clear mEvmeTiaTWCCMDThread during a write.
			if (nowFPS > 0) {
				if (mEvmeTiaTWCCMDThread != null) {

					byte[] sendByte = new byte[4];

					// The 0x02 test is separate from the 0x03/0x05 chain, but a count ending in 0
					// can match neither of those, so each pass sends at most one query.
					if (iLowSpeedCnt%10 == 0) {
						sendByte[0] = (byte)0x02;
						sendByte[1] = (byte)0x02;
						sendByte[2] = (byte)0x00;
						sendByte[3] = (byte)0x00;
						mEvmeTiaTWCCMDThread.writeTWCCmd(sendByte);
					}
					
					if (iLowSpeedCnt%10 == 2) {
						sendByte[0] = (byte)0x02;
						sendByte[1] = (byte)0x03;
						sendByte[2] = (byte)0x00;
						sendByte[3] = (byte)0x00;
						mEvmeTiaTWCCMDThread.writeTWCCmd(sendByte);
					}else if (iLowSpeedCnt%10 == 4) {
						sendByte[0] = (byte)0x02;
						sendByte[1] = (byte)0x05;
						sendByte[2] = (byte)0x00;
						sendByte[3] = (byte)0x00;
						mEvmeTiaTWCCMDThread.writeTWCCmd(sendByte);
					}
					
					// The name is resent on every odd pass until a 0x04 reply clears the flag.
					if (iLowSpeedCnt%2 == 1 && bSetLivCameNameOn) {
						if (strSetEvmeTiaName != null) {
							byte nLength = 0;
							
							// Frame is 02 04 len followed by the name bytes; len is the character
							// count capped at 16, e.g. "Kitchen" gives 02 04 07 and 7 bytes.
							if (strSetEvmeTiaName.length() <= 16) {
								nLength = (byte)strSetEvmeTiaName.length();
							}else {
								nLength = 16;
							}
							
							sendByte = new byte[3 + nLength];
							
							sendByte[0] = (byte)0x02;
							sendByte[1] = (byte)0x04;
							sendByte[2] = nLength;
							
							// getBytes uses the default charset; only the first len bytes are
							// copied, so for multi-byte characters the frame holds fewer
							// characters than len suggests.
							byte[] byteName = strSetEvmeTiaName.getBytes();
							int i;
							for(i = 0; i < nLength; i++) {
								sendByte[3+i] = byteName[i];
							}
							mEvmeTiaTWCCMDThread.writeTWCCmd(sendByte);
						}
					}
				}
			}
		}
	}
}
