/*
 * Settings screen whose buttons leave the screen, open the device gallery or the about and help
 * screens, or open dialogs to rename the camera or change its password. Both dialogs open only
 * while MainActivity.nowFPS is above zero. The rename dialog does no sending itself: it leaves the
 * validated name in MainActivity.strSetEvmeTiaName and raises MainActivity.bSetLivCameNameOn for
 * other code to act on. The password dialog validates and confirms the new password, then hands
 * the new and stored old password bytes to an EvmeTiaSetPWDThread built with
 * MainActivity.mMsgHandler.
 */
package com.evmetia.receive;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.hb.AboutActivity;
import com.hb.HelpActivity;

public class SettingsActivity extends Activity {
	/**
	 * Hold the two entries read by the last Save click; the first is what gets sent, the second
	 * serves only the match check.
	 */
	private String mChangePassword1, mChangePassword2;
	private Dialog mChangePasswordDialog;
	private Dialog mCameraNameDialog;
	private String mCameraName;
	/**
	 * At most one password-change thread is started at a time; a new one is made only when this is
	 * null or the previous one has finished.
	 */
	private EvmeTiaSetPWDThread mEvmeTiaSetPWDThread = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	}
	
	public void btn_back_onCllick(View V){
		finish();
	}
	
	public void btn_gallery_onCllick(View V){
		 try{
             // Asks for any activity in the gallery category; when none is installed,
             // startActivity throws and a short toast is shown instead.
             Intent in =new Intent(Intent.ACTION_MAIN);
             in.addCategory(Intent.CATEGORY_APP_GALLERY);
             startActivity(in);
         }catch(ActivityNotFoundException anfe){
             Toast.makeText(this, "Gallery not found",Toast.LENGTH_SHORT).show();
         }
	}
	
	public void btn_about_onCllick(View V){
		Intent intent = new Intent();
	    intent.setClass(SettingsActivity.this, AboutActivity.class);
	    startActivity(intent);
	}
	
	public void btn_help_onCllick(View V){
		Intent intent = new Intent();
	    intent.setClass(SettingsActivity.this, HelpActivity.class);
	    startActivity(intent);
	}
	
	public void btn_set_cam_name_onCllick(View V){
		// The dialog opens only while MainActivity.nowFPS is above zero; at zero or below the tap
		// is ignored with no message.
		if(MainActivity.nowFPS > 0)
			showCameraNameDialog();
	}
	
	public void btn_set_password_onCllick(View V){
		// Same gate as the camera-name button, so the password cannot be changed while
		// MainActivity.nowFPS is zero or below.
		if(MainActivity.nowFPS > 0)
			showChangePasswordDialog();
	}
	
	private void showCameraNameDialog() {
		// Each tap builds a new Dialog and overwrites this field, which the Done listener later
		// uses to dismiss it.
		mCameraNameDialog = new Dialog(this, R.style.TranslucentDialog);

		// inflate设定下面的dialog在java里实现时的layout
		LayoutInflater inflater = this.getLayoutInflater();
		View CameraNameView = inflater.inflate(R.layout.alertdialog_cameraname, null);

		// 放入所inflate的view
		mCameraNameDialog.setContentView(CameraNameView);


		// 取得其中的findViewById,需要加上view再参照其中的id,用法稍不同
		final EditText wEditText_camera_name = (EditText) CameraNameView.findViewById(R.id.et_camera_name);
		
		// Prefills the field with the name currently shown on MainActivity and puts the cursor
		// after its last character so typing appends.
		mCameraName = MainActivity.txtEvmeTiaName.getText().toString();
		if(mCameraName != null){
			wEditText_camera_name.setText(mCameraName);
			wEditText_camera_name.setSelection(wEditText_camera_name.getText().length());
		}

    	
    	Button btn_done = (Button) CameraNameView.findViewById(R.id.btn_done);
    	btn_done.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v){
    			String mCameraName = wEditText_camera_name.getText().toString();
    			// The pattern requires the whole entry to be 2 to 16 characters from the listed
    			// set; for example "Cam 1" passes, while "A" or "cam#1" gets the toast.
    			if (mCameraName.matches("[a-zA-Z0-9-_ .]{2,16}") == false) {
    				Toast toast = Toast.makeText(SettingsActivity.this, "Please use 2-16 characters, letters or numbers", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0); 
                    toast.show();
    			} else if (mCameraName.length() > 16) {
    				Toast toast = Toast.makeText(SettingsActivity.this, "Please use 2-16 characters, letters or numbers", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0); 
                    toast.show();
    			} else if (mCameraName.length() < 2) {
    				Toast toast = Toast.makeText(SettingsActivity.this, "Please use 2-16 characters, letters or numbers", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0); 
                    toast.show();
    			} else {
    				// The name is stored only if no earlier change is pending; while the flag is
    				// set, a new name is dropped and the first one kept.
    				if(!MainActivity.bSetLivCameNameOn){
    					MainActivity.strSetEvmeTiaName = mCameraName;
    					MainActivity.bSetLivCameNameOn = true;
    				}
				}
    			// Runs after every branch, so the dialog closes whether or not the name was
    			// accepted.
    			mCameraNameDialog.dismiss();
    		}
    	});


		// 产生dialog
		mCameraNameDialog.show();
		// Waits 100 ms after show() so the dialog's window exists before the field is focused and
		// the soft keyboard requested, on the UI thread.
		wEditText_camera_name.postDelayed(new Runnable() {
			public void run() {
				wEditText_camera_name.setFocusable(true);
				wEditText_camera_name.setFocusableInTouchMode(true);
				wEditText_camera_name.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) wEditText_camera_name.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(wEditText_camera_name, 0);
			}
		}, 100);
	}
		
	private void showChangePasswordDialog() {
		mChangePasswordDialog = new Dialog(this, R.style.TranslucentDialog);

		// inflate设定下面的dialog在java里实现时的layout
		LayoutInflater inflater = this.getLayoutInflater();
		View passwordView = inflater.inflate(R.layout.alertdialog_password, null);

		// 放入所inflate的view
		mChangePasswordDialog.setContentView(passwordView);


		// 取得其中的findViewById,需要加上view再参照其中的id,用法稍不同
		final EditText wEditText_password1 = (EditText) passwordView.findViewById(R.id.et_paswoord1);
		final EditText wEditText_password2 = (EditText) passwordView.findViewById(R.id.et_paswoord2);

    	
    	Button btn_save = (Button) passwordView.findViewById(R.id.btn_save);
    	btn_save.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v){
    			mChangePassword1 = wEditText_password1.getText().toString();
    			// Only 4 to 8 letters or digits pass, e.g. "ab12" passes while "ab1" or "ab_12"
    			// fails; the confirmation field is read only after this passes.
    			if (mChangePassword1.matches("[a-zA-Z0-9]{4,8}") == false) {
    				Toast toast = Toast.makeText(SettingsActivity.this, "Please use 4-8 characters, letters or numbers", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0); 
                    toast.show();
    			} else {
    				mChangePassword2 = wEditText_password2.getText().toString();
    				// Exact, case-sensitive comparison: "Ab12" and "ab12" count as a mismatch, and
    				// the dialog stays open for another try.
    				if (!mChangePassword1.equals(mChangePassword2)) {
    					Toast toast = Toast.makeText(SettingsActivity.this, "Passwords mismatch, please try again", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0); 
                        toast.show();
					} else {
						if(wEditText_password1.length() < 4 || wEditText_password2.length() < 4 ) {
	    					Toast toast = Toast.makeText(SettingsActivity.this, "Please use 4-8 characters, letters or numbers", Toast.LENGTH_SHORT);
	                        toast.setGravity(Gravity.CENTER, 0, 0); 
	                        toast.show();
	    				} else if(wEditText_password1.length() > 8 || wEditText_password2.length() > 8 ){
	    					Toast toast = Toast.makeText(SettingsActivity.this, "Please use 4-8 characters, letters or numbers", Toast.LENGTH_SHORT);
	                        toast.setGravity(Gravity.CENTER, 0, 0); 
	                        toast.show();
	    				} else {
	    					// Private preferences file whose SECURITY entry supplies the currently
	    					// stored password, with a literal default when none has been saved.
	    					SharedPreferences settings = getSharedPreferences("EvmeTiaSetting", MODE_PRIVATE);
			    			// If a previous change thread is still running, nothing is sent and
			    			// the shared password is left unchanged, yet the dialog still closes
			    			// below.
			    			if (mEvmeTiaSetPWDThread == null || mEvmeTiaSetPWDThread.isAlive() == false) {
								mEvmeTiaSetPWDThread = new EvmeTiaSetPWDThread(MainActivity.mMsgHandler);
								mEvmeTiaSetPWDThread.setRunning(true);
								// The shared password is replaced before the thread runs; a
								// refused change (502) puts the stored one back.
								MainActivity.StrSecurityPWD = mChangePassword1;
								// New password first and old second, each as bytes in the platform
								// default charset.
								mEvmeTiaSetPWDThread.setbuffer(mChangePassword1.getBytes(), settings.getString("SECURITY", "security").getBytes());
								mEvmeTiaSetPWDThread.start();
							}
	    					mChangePasswordDialog.dismiss();
	    				}
					}
				}
    			
    		}
    	});
    	
    	Button btn_password_cancel = (Button) passwordView.findViewById(R.id.btn_password_cancel);
    	btn_password_cancel.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v){
    			// Cancel discards the entries without touching the shared password or any thread.
    			mChangePasswordDialog.dismiss();
    		}
    	});


		// 产生dialog
		mChangePasswordDialog.show();
		// Same delayed focus and keyboard request as the camera-name dialog, aimed at the first
		// password field.
		wEditText_password1.postDelayed(new Runnable() {
			public void run() {
				wEditText_password1.setFocusable(true);
				wEditText_password1.setFocusableInTouchMode(true);
				wEditText_password1.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) wEditText_password1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(wEditText_password1, 0);
			}
		}, 100);
	}
}
