/*
 * Provides a manual screen for sending and receiving raw bytes through an EvmeTiaTWCCMDThread. Add
 * appends one hex-entered byte to a 500-byte buffer, Send frames the collected bytes on a
 * short-lived thread, and Clear resets the buffer and the log. The link thread starts in onStart,
 * keyed with the "SECURITY" preference (default "security"), and stops in onStop. Its messages
 * come back through messageHandler: 3 shows a connection-failure toast and 33 appends the payload
 * in hex.
 */
package com.evmetia.receive;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SendActivity extends Activity {
	
	Button btn_add,btn_send,btn_clear;
	TextView tv_show;
	EditText et_userInout;
	byte[] mTmpBuffer = new byte[500];
	int mAddcoount = 0;
	SharedPreferences settings;
	EvmeTiaTWCCMDThread twcThread;
	/**
	 * Runs on the UI thread. Codes 28 and 32 from the link thread have no case here and are
	 * ignored.
	 */
	Handler messageHandler = new Handler(){
        public void  handleMessage(Message msg){ 
            switch(msg.what){ 
            case 3:
        		Toast.makeText(SendActivity.this,R.string.connection_fail ,Toast.LENGTH_SHORT).show();            	                  
            	break;
            case 33:
		    	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						byte[] tmpReceive = msg.getData().getByteArray("TWCData");
	            		String tmpText = tv_show.getText().toString() + "\n";
		    			for(int i = 0; i<tmpReceive.length;i++)
	            			tmpText +=("Receive ["+i+"]=" + String.format("0x%x",tmpReceive[i]) + "\n");
	            		tv_show.setText(tmpText);
					}
	
				});
	            break;
            }             

        } 
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send);
		mAddcoount = 0;   
		initUI();
		settings = getSharedPreferences("EvmeTiaSetting", MODE_PRIVATE);		
	}
	
	protected void onStop()
	{
		// Blocks the UI thread for up to about 10 s (200 waits of 50 ms).
		twcThread.setRunning(false);
		WaitForThreadStop(twcThread);
		super.onStop();
	}
	protected void onStart()
	{
		super.onStart();
		// The link starts here, and again each time the screen returns after onStop ended it.
		if(twcThread == null || !twcThread.isAlive()){
			twcThread = new EvmeTiaTWCCMDThread(messageHandler);
			// The key comes from the stored "SECURITY" preference and must be set before start().
			twcThread.setbuffer(settings.getString("SECURITY", "security").getBytes());
			twcThread.setRunning(true);
			twcThread.start();
		}
	}
	private void initUI(){
		// add button
        btn_add = (Button) findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tmpInput = et_userInout.getText().toString();
				int tmpNum = 0;
				if(!tmpInput.equals("")){
					// Input is rejected unless it contains "0x" and the 500-byte buffer still has
					// room.
					if(!tmpInput.contains("0x") || mAddcoount >= mTmpBuffer.length){
						ToastMessage(getString(R.string.Input_text_error));
					} else {						
					try{
						// Parses as hex, so "0x1A" becomes 26. Only the low 8 bits are stored, so
						// "0x1FF" (511) is stored as 0xFF.
						tmpNum = Integer.valueOf(tmpInput.replace("0x", ""),16);
					}catch (Exception e){
						ToastMessage(getString(R.string.Input_text_error));
						return;
					}					
					String tmpText = tv_show.getText().toString() + "\n";
					tmpText += ("Add:"+et_userInout.getText().toString());
					tv_show.setText(tmpText + " ="+tmpNum);
					mTmpBuffer[mAddcoount] = (byte)tmpNum;
					mAddcoount++;
					}
				}
				}
		});	        

		// send button
        btn_send = (Button) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entered bytes are copied on the UI thread. writeTWCCmd rejects
				// more than 247 bytes, since a frame is at most 255.
				final byte[] sendByte = new byte[mAddcoount];
				System.arraycopy(mTmpBuffer, 0, sendByte, 0, mAddcoount);
				// The send runs off the UI thread because Android does not allow network I/O on
				// the main thread.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						twcThread.writeTWCCmd(sendByte);
						
					}
				});
				t.start();
			}
		});
        
        // clear button

		btn_clear = (Button) findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearShowText();
			}
		});
        
		// input field and output text
		et_userInout = (EditText) findViewById(R.id.et_userInout); 
		tv_show = (TextView) findViewById(R.id.tv_show); 
		
	}
	
	/**
	 * Checks every 50 ms and returns true once the thread has ended. It gives up and returns false
	 * if the thread is still alive after 201 checks.
	 */
	private boolean WaitForThreadStop(Thread mThread)
	{
		boolean bRet= true;
		int WaitCount = 0;
		while(true)
		{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(!mThread.isAlive())
				break;
			if(WaitCount++ >= 200)
			{
				bRet = false;
				break;
			}
		}
		return bRet;
	}
	private void ToastMessage(String msg){
		Toast.makeText(SendActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Only the used part of the buffer is zeroed, and the count resets so the next Add writes at
	 * index 0.
	 */
	private void clearShowText(){
		tv_show.setText("");		
		for(int i = 0 ; i< mAddcoount;i++)
			mTmpBuffer[i] = 0;
		mAddcoount = 0;
	}
}
