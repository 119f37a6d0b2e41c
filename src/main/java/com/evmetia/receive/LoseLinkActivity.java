/*
 * Shown while the link is down, this screen polls every 500 ms until MainActivity.nowFPS is
 * positive. If Wi-Fi is then associated, it saves the current SSID under "SSID" in the
 * "EvmeTiaSetting" preferences, and it closes itself either way. The buttons open the help screen,
 * close this screen, open the system Wi-Fi settings, or ask for a password. The password dialog
 * opens only when the current SSID contains the SSID_PREFIX string. A valid password becomes
 * MainActivity.StrSecurityPWD and the key of a new EvmeTiaSendCMDThread that reports to
 * MainActivity.mMsgHandler.
 */
package com.evmetia.receive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hb.HelpActivity;

public class LoseLinkActivity extends Activity
{
	/**
	 * Created during construction on the main thread, so the polling runnable runs on the UI
	 * thread.
	 */
	Handler mHander = new Handler();
	TextView mTxtLoseLink;
	private WebView wWebView_lose_link;
	private Dialog mEnterPasswordDialog;
	private String mEnterPassword;
	/**
	 * Kept so that saving again while an earlier thread is still alive does not start a second
	 * one.
	 */
	private EvmeTiaSendCMDThread mEvmeTiaSendCMDThread = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lose_link);
        Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(MainActivity.nowFPS > 0.0) {
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// A null BSSID means no network is associated. In that case nothing is saved,
					// but the screen still closes.
					if(wifiInfo.getBSSID() != null)
					{
						String StrTargetSSID = wifiInfo.getSSID();
						SharedPreferences settings = getSharedPreferences("EvmeTiaSetting", MODE_PRIVATE);
						settings.edit().putString("SSID", StrTargetSSID).commit();
				   }
					finish();
				} else {
					// Polling ends through the finish branch above, or when the screen is
					// destroyed.
					mHander.postDelayed(this, 500);
				}
			}
        };
        // The first check runs 500 ms after creation, and each check that is not yet satisfied
        // schedules the next one.
        mHander.postDelayed(runnable, 500);
    }
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removing every callback on this handler stops a pending poll from calling finish() or
		// posting again after destroy.
		mHander.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();  
	}
	
   @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Each listed key only breaks, so every key, Back included, gets the default handling.
		switch(keyCode)  
		{  
		case KeyEvent.KEYCODE_BACK:
			break;
		case KeyEvent.KEYCODE_F1:  
			break;  
		case KeyEvent.KEYCODE_F2:  
			break;  
			
		case KeyEvent.KEYCODE_SEARCH:  
			break;  
		case KeyEvent.KEYCODE_HOME:  
			break;
		}   
		return super.onKeyDown(keyCode, event);
	} 
   
   //HelpActivity
   public void btn_help_onCllick(View v)
   {
       Intent intent = new Intent();
       intent.setClass(LoseLinkActivity.this, HelpActivity.class);
       startActivity(intent);
   }
   
   //retry  Lose Link
   public void btn_retry_onCllick(View v)
   {
	   finish();
   }
   
   public void btn_set_wifi_onCllick(View v)
   {
	   Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
	   startActivity(intent);
   }
   
   public void btn_enter_password_onCllick(View v)
   {
	   WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if(wifiInfo.getBSSID() != null)
		{
			String curSSID = wifiInfo.getSSID();
			// The check uses contains() rather than an exact match, so any network whose SSID
			// includes the prefix is accepted.
			if(curSSID != null && curSSID.contains(getString(R.string.SSID_PREFIX))) {
			   showEnterPasswordDialog();
			} else {
				Toast mToast = Toast.makeText(LoseLinkActivity.this, 
						"Please select correct Wi-Fi before enter password", Toast.LENGTH_SHORT);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
			}
		} else {
			Toast mToast = Toast.makeText(LoseLinkActivity.this, 
					"Please select correct Wi-Fi before enter password", Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
		}
   }
   
   private void showEnterPasswordDialog()
   {
	   mEnterPasswordDialog = new Dialog(this, R.style.TranslucentDialog);
	   LayoutInflater inflater = getLayoutInflater();
	   View layout = inflater.inflate(R.layout.alertdialog_input_password, null);
	   mEnterPasswordDialog.setContentView(layout);
	   final EditText wEditText_input_password = (EditText)layout.findViewById(R.id.et_input_paswoord);
	   
	   Button wButton_connect = (Button)layout.findViewById(R.id.btn_input_password_save);
	   wButton_connect.setOnClickListener(new View.OnClickListener()
	   {
		  public void onClick(View arg0)
		  {
			  String mEnterPassword = wEditText_input_password.getText().toString();
				
			  // The password must be 4 to 8 ASCII letters or digits. For example, "ab12" passes,
			  // while "ab1" (too short) and "ab_12" (underscore) fail.
			  if (!mEnterPassword.matches("[a-zA-Z0-9]{4,8}")) {
			  		
					  Toast mToast = Toast.makeText(LoseLinkActivity.this, 
						"Invalid password", Toast.LENGTH_SHORT);
					  mToast.setGravity(Gravity.CENTER, 0, 0);
					  mToast.show();
				  	} else if(wEditText_input_password.length() < 4)
					  {
						Toast mToast = Toast.makeText(LoseLinkActivity.this, 
							"Invalid password", Toast.LENGTH_SHORT);
						mToast.setGravity(Gravity.CENTER, 0, 0);
						mToast.show();
					  } else if(wEditText_input_password.length() > 8)
					  {
						  Toast mToast = Toast.makeText(LoseLinkActivity.this, 
								"Invalid password", Toast.LENGTH_SHORT);
						  mToast.setGravity(Gravity.CENTER, 0, 0);
						  mToast.show();
					  } 
					  else {
					   // A new thread starts only when none exists or the previous one has ended.
					   if(mEvmeTiaSendCMDThread == null || !mEvmeTiaSendCMDThread.isAlive())
					   {
						   mEvmeTiaSendCMDThread = new EvmeTiaSendCMDThread(MainActivity.mMsgHandler);
						   mEvmeTiaSendCMDThread.setRunning(true);
						   // The password is stored in MainActivity and set as the key before
						   // start(), because the thread reads the key once it runs.
						   MainActivity.StrSecurityPWD = mEnterPassword;
						   mEvmeTiaSendCMDThread.setbuffer(MainActivity.StrSecurityPWD.getBytes());
						   mEvmeTiaSendCMDThread.start();
					   }
				  }
			  // The dialog closes after every save, valid or not, so a rejected password has to be
			  // typed into a fresh dialog.
			  mEnterPasswordDialog.dismiss();
		  }
  	   });
	   
	   Button wButton_cancel = (Button)layout.findViewById(R.id.btn_input_password_cancel);
	   wButton_cancel.setOnClickListener(new View.OnClickListener()
	   {
		  public void onClick(View arg0)
		  {
			  mEnterPasswordDialog.dismiss();
		  }
	   });
	   mEnterPasswordDialog.show();
	   // Focus and the soft keyboard are requested once, 100 ms after show(), on the UI thread.
       wEditText_input_password.postDelayed(new Runnable() 
       { 
           public void run()
           { 
               InputMethodManager InputManager = (InputMethodManager)wEditText_input_password.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
               // This runs after the delay so the dialog's views are attached before focus and the
               // keyboard are requested.
               wEditText_input_password.setFocusable(true);
               wEditText_input_password.setFocusableInTouchMode(true);
               wEditText_input_password.requestFocus(); 
               InputManager.showSoftInput(wEditText_input_password,0);    
           }
       }, 100);
   }
}
