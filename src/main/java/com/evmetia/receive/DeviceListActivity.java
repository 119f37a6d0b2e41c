/*
 * Lets the user pick a Wi-Fi network whose SSID starts with Const.WIFI_PREFIX, enter an optional
 * password, join it, and return the choice as this activity's result. onStart posts rScanDeivce,
 * which calls scan(); WifiReceiver then filters the results into scans and builds a new
 * ListAdapter. Tapping a row stores its index in the adapter, and the next-step button checks the
 * input and posts rCheckPassword. That runnable polls the connection once a second, and its
 * outcome reaches mMsgHandler as code 13 (success) or 14 (failure).
 */
package com.evmetia.receive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.wbm.sonix.Const;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends Activity {

	protected ListAdapter mListAdapter;
	List<ScanResult> scans;
	SimpleAdapter sa;
	ListView wifi_list;
	ProgressDialog pDialog; 
	ImageView scan_wifi;
	TextView next_step;
	RelativeLayout next_step_layout;
	SharedPreferences prefs;
	EditText password_input;
	public final int ACTIVITY_TYPE_SETUP = 1;
	public boolean isrefresh = false;
	/**
	 * Set to the tapped row index and reset to -1 when a new scan is started from the scan button.
	 */
	private int gl_wifiConfigIndex = -1;
	private WifiReceiver receiverWifi = new WifiReceiver();
	private boolean isConnectDevice = false;
	private boolean isBinded = false;
	private boolean isScan = false;
	String device_name = "";
	private WifiManager wifiManager;
	private Service service;
	private WifiAdmin wifiAdmin;
	Handler mhScanDeivce = new Handler();
	Handler mhCheckPassword = new Handler();
	Handler  mMsgHandler = null;
	SharedPreferences mSettings;
	
	String mLastStrSSID;
	String mLastStrPassWord;
	
	String mCurrStrSSID;
	String mCurrStrPassWord;
	/**
	 * Auth code from getAuth, from 0 (open) to 5 (unrecognised).
	 */
	int miCurrAuthType;
	/**
	 * Counts rCheckPassword runs for the current attempt; a value of 0 marks the first run, which
	 * adds the network configuration.
	 */
	int mRetryCount = 0;
	ImageView mShowPasswordBtn;
	
	/**
	 * Every SSID from the last scan, including those filtered out of scans; rCheckPassword
	 * disables all of them except the chosen one.
	 */
	List<String> ssidList = new ArrayList<String>();
	int gl_connect_count;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("Morgan", "Time ===> A");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		Log.d("Morgan", "Time ===> B");		
		setContentView(R.layout.activity_devicelist);
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiAdmin = new WifiAdmin(this);
		Log.d("Morgan", "Time ===> C");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		mSettings = getSharedPreferences("EvmeTiaSetting", MODE_PRIVATE); 
		// When nothing has been saved yet, these defaults are used; rCheckPassword compares
		// against them to reuse a saved password.
		mLastStrSSID = mSettings.getString("SSID", "EvmeTiaAP");
		mLastStrPassWord = mSettings.getString("PASSWORD", "EvmeTiaPWD");
		Log.d("Morgan", "Time ===> D");
		findViewById();

		CreateMessageHandler();
		Log.d("Morgan", "Time ===> E");
	}
	
	protected void onResume() {
		super.onResume();
	}


	public synchronized void onStart() {
		Log.d("morgan", "APP Life Cycle onStart ...");
		super.onStart();
		// The first scan runs 300 ms after each start; onStop removes it if it is still pending.
		mhScanDeivce.postDelayed(rScanDeivce, 300);
	}
	
	protected void onPause() {
		super.onPause();
		closeProgressDialog();
	}

	protected void onStop() {
		super.onStop();
		// Re-enables the networks that rCheckPassword disabled while trying the chosen SSID.
		if(wifiManager.isWifiEnabled()) {
			wifiAdmin.enableAllnetwork();
		}
		mhScanDeivce.removeCallbacks(rScanDeivce);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		mhCheckPassword.removeCallbacks(rCheckPassword);
		try {
			unregisterReceiver(receiverWifi);
		} catch (IllegalArgumentException e) {
			// already unregistered when the scan results came
		}
	}
	
	private void findViewById() {
		TextView welcom_text = (TextView) findViewById(R.id.welcom_text);
		wifi_list = (ListView) findViewById(R.id.wifi_list);
		scan_wifi = (ImageView) findViewById(R.id.scan_wifi);
		next_step = (TextView) findViewById(R.id.next_step);
		// An empty saved DEVICE_SSID selects the first-use welcome text and button label.
		device_name = prefs.getString("DEVICE_SSID", "");
		if (device_name.equals("")) {
			welcom_text.setText(getString(R.string.welcome_to_use));
			next_step.setText(getString(R.string.next));
		} else {
			welcom_text.setText(getString(R.string.setting_connect_device));
			next_step.setText(getString(R.string.setting_title));
		}
		password_input = (EditText) findViewById(R.id.password_input);
		next_step_layout = (RelativeLayout) findViewById(R.id.next_step_layout);
		
	     //===Open / Close Show Password
        mShowPasswordBtn = (ImageView) findViewById(R.id.show_password_btn);        
    	mShowPasswordBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				togglePassword(password_input, mShowPasswordBtn);
			}
		});
    	//=== End : Open / Close Show Password
		next_step_layout.setOnClickListener(new RelativeLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mListAdapter stays null until the first scan results arrive, so the button does
				// nothing before then.
				if (mListAdapter != null) {
					int position = mListAdapter.getConnectPosition();
					Log.d("Morgan", "Get Position : " + position + " " + scans.size());
					// A position of -1 means no row has been tapped since the adapter was created.
					if (position < 0) {
						Log.d("Morgan", "Get Position err 1");
						Toast.makeText(DeviceListActivity.this, "Please select wifi.", Toast.LENGTH_SHORT).show();
					} else if (position >= scans.size()) {
						Log.d("Morgan", "Get Position err 2");
						Toast.makeText(DeviceListActivity.this, "Please select wifi...", Toast.LENGTH_SHORT).show();
					} else {
						Log.d("Morgan", "Get Position AA : " + position + " " + scans.size());
						gl_connect_count = 0;
						// Strips "[ESS]" before classifying, so "[WPA2-PSK-CCMP][ESS]" becomes
						// "[WPA2-PSK-CCMP]" and maps to 3.
						miCurrAuthType = getAuth(scans.get(position).capabilities.replace("[ESS]", ""));
						mCurrStrPassWord = password_input.getText().toString();
						// Accepts only an empty password or one of exactly 5 characters, so "abc"
						// is rejected; an empty password may later be replaced by the saved one.
						if ((mCurrStrPassWord.length() != 0) && (mCurrStrPassWord.length() != 5)) {
							Toast.makeText(DeviceListActivity.this, "Password length invalid.", Toast.LENGTH_SHORT).show();
						} else {
							mCurrStrSSID = scans.get(position).SSID;
							Log.d("morgan", String.format("We Select %s, %d", mCurrStrSSID, miCurrAuthType));
							openProgressDialog(getString(R.string.check_password), getString(R.string.please_wait));
							mRetryCount = 0;
				    		// Starts a new polling sequence of up to 30 checks; resetting
				    		// mRetryCount makes the first check add the network.
				    		mhCheckPassword.postDelayed(rCheckPassword, 100);
						}
					}
				}
			}
		});
		scan_wifi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gl_wifiConfigIndex = -1;
				scan();
				password_input.setText("");
			}

		});
		wifi_list.setOnItemClickListener((new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Log.d("Morgan", "Get Position From Item Click !!" + pos);
				// Turns all networks back on so that a new selection does not inherit networks
				// disabled by an earlier attempt.
				wifiAdmin.enableAllnetwork();
				
				ImageView iv = (ImageView) view.findViewById(R.id.is_connect);
				// The index is stored in the adapter before notifyDataSetChanged so that getView
				// redraws every row and leaves only the tapped row's icon visible.
				mListAdapter.setConnectPosition(pos);
				iv.setVisibility(View.VISIBLE);
				mListAdapter.notifyDataSetChanged();
				gl_wifiConfigIndex = pos;
			}

		}));

	}

	private void scan() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// The receiver is registered again on each scan and unregisters itself once results
		// arrive; if Wi-Fi is off it stays registered until onDestroy.
		registerReceiver(receiverWifi, mFilter);
		if (!wifiManager.isWifiEnabled()) {
			showCustomDialog(getString(R.string.device_scan_failure), getString(R.string.please_open_wifi), true);
		} else {
			wifiManager.startScan();
			isScan = true;
			openProgressDialog(getString(R.string.scan_wifi), getString(R.string.please_wait));
		}
	}

	
	public void CreateMessageHandler()  
	{  
		mMsgHandler = new Handler()  
		{  
			@Override  
			public void handleMessage(Message msg)  
			{  
				switch(msg.what)  
				{  
					// Saves SSID, password and auth type so later runs can reuse them, then
					// returns the same values with result code ACTIVITY_TYPE_SETUP and closes the
					// activity.
					case 13:  // Password Check Pass
					{						
						mSettings.edit().putString("SSID", mCurrStrSSID).commit();
						mSettings.edit().putString("PASSWORD", mCurrStrPassWord).commit();
						mSettings.edit().putInt("ENTYPE", miCurrAuthType).commit();
						
						//Password Check Pass : SSID, Password, EnType;	               	   
			    	   Intent intent = new Intent();		    	   				
						intent.putExtra("RESULT", "PASSWORD");
						intent.putExtra("SSID", mCurrStrSSID);
						intent.putExtra("PASSWORD", mCurrStrPassWord);
						intent.putExtra("ENTYPE", miCurrAuthType);
					   setResult(ACTIVITY_TYPE_SETUP, intent);
					   finish();
						break;
					}
					// On failure only a toast is shown, and the activity stays open so the user
					// can try again.
					case 14:  // Password Check Failed
					{
						Toast.makeText(getApplication(), "Unable to connect: Cannot connect to camera, please try again.", Toast.LENGTH_SHORT).show();
					}

				}  
			}  
		};  
	}
	
	public void PostMessage(int iErrorCode)  
	{  
		// Requires CreateMessageHandler to have run in onCreate first; the message is handled on
		// the thread that created mMsgHandler.
		Message msg = mMsgHandler.obtainMessage(iErrorCode);    
		mMsgHandler.sendMessage(msg);  
	}  
	
	private Runnable rScanDeivce = new Runnable() {

		@Override
		public void run() {
			Log.d("Morgan", "To Scan !!!!");
			scan();
		}
	};
	
	  /**
	   * Each call creates a new dialog, and pDialog refers only to the most recent one, which is
	   * the one closeProgressDialog dismisses.
	   */
	  private void openProgressDialog(String title, String msg) {
	    	pDialog = new ProgressDialog(this);
	    	pDialog.setTitle(title);
	    	pDialog.setMessage(msg);
	    	pDialog.setIndeterminate(true);

			pDialog.show();
	    }

	    private void closeProgressDialog() {
	    	if (pDialog != null && pDialog.isShowing()) {
	    		pDialog.dismiss();
	    	}
	    }
	    

		/**
		 * An SSID is listed only if it is non-empty and starts with Const.WIFI_PREFIX.
		 */
		protected boolean isValidUID(String ssid) {
			if (ssid.length() == 0)
				return false;
			if (ssid.startsWith(Const.WIFI_PREFIX))
				return true;
			return false;
		}
		
		 // Maps a capabilities string to the auth type code used by WifiAdmin
		 public static int getAuth(String auth) {
		        // The order of the checks matters: "WPA2" also contains "WPA", so WPA2 is tested
		        // first, and Enterprise or EAP outranks both. For example, "[WEP]" gives 1, an
		        // empty string gives 0, and anything unmatched gives 5.
		        return (auth.contains("Enterprise") || auth.contains("EAP")) ? 4
		                : (auth.contains("WPA2")) ? 3
		                : (auth.contains("WPA")) ? 2
		                : (auth.contains("WEP")) ? 1
		                : (auth.equals("")) ? 0
		                : (auth.equals("[ESS]")) ? 0
		                : 5;

		    }
		    private void showCustomDialog(String title, String msg,
					boolean errorTag) {
				CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
				dialog.setTitle(title);
				dialog.setMessage(msg);
				dialog.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialoginterface, int i) {
							}
						});
				dialog.setIsError(errorTag);
				dialog.show();
			}
		    private void showWifiErrorDialog(){
		    	// Dismisses the progress dialog first so the password error is not hidden behind
		    	// it.
		    	if (pDialog.isShowing() && !isFinishing()) {
					pDialog.dismiss();
				}
		    	CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
				dialog.setTitle(getString(R.string.device_scan_failure));
				dialog.setMessage(getString(R.string.wifi_pwd_error));
				dialog.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialoginterface, int i) {
							}
						});
				dialog.setIsError(true);
				dialog.show();

		    }

	    class WifiReceiver extends BroadcastReceiver {

			public void onReceive(Context c, Intent intent) {
				int error = intent.getIntExtra("supplicantError", 0);
				// An authentication error reported in the broadcast is shown as a wrong-password
				// dialog.
				if (error == WifiManager.ERROR_AUTHENTICATING) {
					showWifiErrorDialog();
				}
				if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					Log.d("Morgan", "===> Got Wifi Scan Result ...");
					List<ScanResult> scanResults = wifiManager.getScanResults();
					// A fresh list and adapter are built on each result, so any earlier row
					// selection is reset to -1.
					scans = new ArrayList<ScanResult>();
					ssidList.clear();
					for (ScanResult scanResult : scanResults) {
						ssidList.add(scanResult.SSID);
						if(isValidUID(scanResult.SSID)){
							scans.add(scanResult);
						}
					}
					mListAdapter = new ListAdapter(scans, DeviceListActivity.this, 0);
					wifi_list.setAdapter(mListAdapter);
					mListAdapter.notifyDataSetChanged();
					// Unregistering here means later scan broadcasts are ignored until scan()
					// registers the receiver again.
					unregisterReceiver(receiverWifi);
				}
				// Runs for every broadcast received, so the scan dialog closes even when the
				// action is not a scan result.
				closeProgressDialog();
			}

		}
	    
	    private class ListAdapter extends BaseAdapter {

			private LayoutInflater inflater;
			private List<ScanResult> scans;
			private int mIndex = -1;
			 /**
			  * The index of the highlighted row; -1 means none.
			  */
			 int connectPosition = -1;
			
			
			public ListAdapter(List<ScanResult> scans, Context context) {
				this.scans = scans;
				this.inflater = LayoutInflater.from(context);
			}
			
		public ListAdapter(List<ScanResult> scans, Context context, int index) {
			this(scans, context);

			mIndex = index;
			connectPosition = -1;
		}

		@Override
		public int getCount() {
			return scans.size();
		}

		@Override
		public Object getItem(int position) {
			return scans.get(position);
		}

		@Override
		public long getItemId(int position) {
			 return position;
		}
		
		public void setConnectPosition(int position){
			connectPosition = position;
		}
		
		public int getConnectPosition(){
			return connectPosition;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImgView imgView;
			// Inflates a row only when there is no recycled view, and caches its two child views
			// in the tag so they are not looked up again.
			if (convertView == null) {
				imgView = new ImgView();
				convertView = inflater.inflate(R.layout.item_wifi_list, null);
				imgView.tv =  (TextView) convertView.findViewById(R.id.wifi_name);
				imgView.iv =  (ImageView) convertView.findViewById(R.id.is_connect);
				convertView.setTag(imgView);
			} else {
				imgView = (ImgView) convertView.getTag();
			}
			// Recycled rows can keep a visible icon, so each row explicitly shows or hides its
			// icon based on connectPosition.
			if(connectPosition == position){
				Log.d("Morgan", String.format("GetView %d, %d", connectPosition, position));
				imgView.iv.setVisibility(View.VISIBLE);
			}else{
				Log.d("Morgan", String.format("GetView AA %d, %d", connectPosition, position));
				imgView.iv.setVisibility(View.INVISIBLE);
			}
			imgView.tv.setText(scans.get(position).SSID);
			return convertView;
		}

		class ImgView {
			TextView tv;
			ImageView iv;
		}

	}
	
    private Runnable rCheckPassword = new Runnable() {

		@Override
		public void run() {
			Log.d("Connect", "Check Password...");
			
	    	// On success the result is posted and the polling stops, because nothing reschedules
	    	// it.
	    	if(wifiAdmin.isConnected(mCurrStrSSID)) {
	    		PostMessage(13);
	        	closeProgressDialog();
	    	} else {
	    		if(mRetryCount == 0) {
	    			// An empty password for the same SSID that was last saved reuses the saved
	    			// password.
	    			if(mLastStrSSID.equals(mCurrStrSSID) && mCurrStrPassWord.length() == 0) {
	    				mCurrStrSSID = mLastStrSSID;
	    				mCurrStrPassWord = mLastStrPassWord;
	    			}
	    			//Add WiFi
	    			if(wifiManager.isWifiEnabled()) {
	    				
	    				// Disables every other SSID seen in the last scan so the device joins the
	    				// chosen one; onStop and a row tap re-enable them.
	    				for(int i = 0; i < ssidList.size(); i++) {
	    					if(!ssidList.get(i).equals(mCurrStrSSID)){
	    						wifiAdmin.disableOtherNework(ssidList.get(i));
	    					}
	    				}
	    				
	    			}
	    			
					// The configuration is added only on the first run; later runs just poll the
					// connection state.
					wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(mCurrStrSSID, mCurrStrPassWord, miCurrAuthType));
				
	    		}
	    		
	        	// The first check runs after 100 ms and the next 29 at 1-second intervals, so
	        	// failure (14) is reported about 29.1 seconds after the button press.
	        	if((++mRetryCount) >= 30) {
	        		//Password Check Failed !!!!
	        		closeProgressDialog();
	        		PostMessage(14);
	        	} else {
	        		mhCheckPassword.postDelayed(rCheckPassword, 1000);
	        	}
	    	}
		}
	};
		
	/**
	 * toggle show password
	 */
	public static void togglePassword(EditText editText, ImageView imageView) {
        int inputType = editText.getInputType();

        // The password variation bit is cleared to show the text and set to mask it, and the icon
        // is changed to match the new state.
        if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
            inputType &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
            imageView.setImageResource(R.drawable.ic_show_password_checked);

        } else {
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            imageView.setImageResource(R.drawable.ic_show_password_default);
        }

        editText.setInputType(inputType);
        // Moves the cursor to the end of the text after the input type changes.
        editText.setSelection(editText.getText().length());	
	}
}
