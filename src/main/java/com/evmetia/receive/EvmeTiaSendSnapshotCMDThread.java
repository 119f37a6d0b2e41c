/*
 * Repeatedly sends one of two 13-byte command packets to MainActivity.EvmeTia_IP on UDP port
 * 50036, about every 100 ms, while bRunning is true. setSecurity must run before start. It derives
 * the key, fills bytes 8..11 of both packets, and transforms each packet once through
 * encrypt.getDecryptBuffer; after that, only byte 2 changes per send. On each pass the loop checks
 * is_preview, set by setSnapshot, to choose video_buffer (true) or buffer (false). Connect posts
 * the bound local port to the handler with code 29 and keeps it for later connects.
 */
package com.evmetia.receive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class EvmeTiaSendSnapshotCMDThread extends Thread {
	
	public final int SOURCE_UDP_PORT = 50036;
	public final int TARGET_UDP_PORT = 50036;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	
	public volatile boolean				bRunning = false;
	Handler 					mHandler = null;
	String						strResult = null;
	InetAddress 				mSenderAddress = null;
	InetAddress					mReceiverAddress = null;
	DatagramSocket 				datagramSocket;
	DatagramPacket 				packet;
	String 						mstrHostName = MainActivity.EvmeTia_IP;
	boolean						mbBroadcast = false;
	int i = 0, mSendLen=0, mErrorCode = 0, packet_index = 0, miTryCount = 0;
	/**
	 * -1 means bind to any free port. After the first successful Connect it holds the bound port,
	 * so a later Connect on this object binds that same port.
	 */
	int port = -1;
	boolean is_preview = true;
	// the counter byte goes out encoded like the rest of the buffer
	byte packet_index_key = 0;
	Encrypt						encrypt = new Encrypt();
	byte[] 	buffer = {0x00,0x0F,0x00,0x00,0x0C,0x00,0x40,0x34,(byte) 0x80,0x02,(byte) 0xE0,0x01,0x01};
	/**
	 * Sent while is_preview is true. setSecurity rewrites bytes 8..11 and then replaces the array
	 * with its transformed form.
	 */
	byte[] 	video_buffer = {0x00,0x0F,0x00,0x00,0x0C,0x00,0x40,0x34,(byte) 0xE0,0x01,0x10,0x01,0x00};
	
	byte[] 	null_buffer = {0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20};
	byte[]  decrypt_buffer = new byte[]{'P','L','A','C','E','H','O','L','D','E','R',' '};
	
	/**
	 * The host name is copied from MainActivity.EvmeTia_IP when this object is created.
	 */
	EvmeTiaSendSnapshotCMDThread(Handler phandler) {
		mHandler = phandler;
		encrypt = new Encrypt();
	}
	
	/**
	 * Post message to handler with error code.
	 */
	public void PostMessage(int iErrorCode) {
		Log.d("Message", "SendHB :" + iErrorCode);
		Message msg = mHandler.obtainMessage(iErrorCode);
    	mHandler.sendMessage(msg);
	}
	/**
	 * Post the local socket port to the handler.
	 */
	public void PostPortMessage(int port) {
		if(mHandler != null) {
			Message msg = mHandler.obtainMessage(29);
			Bundle b = new Bundle();
			b.putInt("port", port);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
    }
	
	/**
	 * set running
	 */
	public void setRunning(boolean bRun) {
		bRunning = bRun;
	}
	
	public int getSocketPort(){
		// Returns -1 until Connect has created the socket.
		if(datagramSocket == null)
			return -1;
		else
			return datagramSocket.getLocalPort();
	}
	
	/**
	 * true makes the loop send video_buffer; false makes it send buffer.
	 */
	public void setSnapshot(boolean video){
		is_preview = video;
	}
	public void setbuffer(byte[] v_resolution){
        video_buffer[8] = (byte) 0x80;
		video_buffer[9] = 0x02;
		video_buffer[10] = (byte) 0xe0;
		video_buffer[11] = 0x01;
	}
	public void setSecurity(byte save[]){		
		// The order matters. The key is derived first and its byte 2 is kept for the counter. Each
		// buffer is transformed only after its bytes 8..11 are set. Because both buffers are
		// replaced by their transformed form, a second call transforms them again.
		decrypt_buffer = encrypt.getEncryptBuffer(save);	
		packet_index_key = decrypt_buffer[2];
		
		video_buffer[8] = (byte) 0x80;
		video_buffer[9] = 0x02;
		video_buffer[10] = (byte) 0xe0;
		video_buffer[11] = 0x01;
		video_buffer = encrypt.getDecryptBuffer(video_buffer, decrypt_buffer);
		
		buffer[8] = (byte) 0x80;
		buffer[9] = 0x02;
		buffer[10] = (byte) 0xe0;
		buffer[11] = 0x01;
		buffer = encrypt.getDecryptBuffer(buffer, decrypt_buffer);
		
	}
	public boolean getSnapshot(){
		return is_preview;
	}
	/**
	 * Connect camera.
	 */
	public boolean Connect() {
		InetAddress receiveaddr;
		// Makes up to three tries while bRunning is set, sleeping 50 ms after a failed lookup or
		// bind. If the remembered port is in use, new DatagramSocket(port) throws a
		// SocketException, and that counts as a failed try.
		int i = 0;
		boolean bRet = false;
		
		// get receive address
		for(i=0; i<3 && bRunning; i++) {
			try {
				receiveaddr = InetAddress.getByName(mstrHostName);
				mReceiverAddress = receiveaddr;
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			try {
				if(port==-1)
					datagramSocket = new DatagramSocket();	
				else
					datagramSocket = new DatagramSocket(port);
				datagramSocket.setSoTimeout(500);
				bRet = true;	
				// The handler receives the bound port with code 29 before it is stored in port.
				PostPortMessage(datagramSocket.getLocalPort());	
				port = datagramSocket.getLocalPort();
				break;
			} catch (SocketException e) {
				e.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		} // end for
		
		if(!bRet) {
			Log.d("log", "send Snapshot cmd Connection is fail fail fail fail fail!! CCCCCCCCCCCCCC");
		}
		return bRet;
	}
	
	/**
	 * Send preview or snapshot command packets until stopped.
	 */
	@Override
	public void run() {
		mErrorCode = 0;
		if( !Connect()) {
			PostMessage(3);
		} else {
			while(bRunning) {
				if(is_preview){
					// The buffer was transformed once in setSecurity, so the counter is XORed here
					// with key byte 2. For example, counter 5 with a key byte of 0x30 gives 0x35.
					video_buffer[2] = (byte)(packet_index ^ packet_index_key);
		        	packet_index++;
		        	if(packet_index == 256)  {
		        		packet_index = 0;
		        	}
		        	if(mErrorCode == 0) {
						// The prepared array is sent as it stands; nothing is transformed per
						// packet.
						packet = new DatagramPacket(video_buffer, video_buffer.length, mReceiverAddress, TARGET_UDP_PORT);
						
						if(packet != null) {
							try {
								// Send errors are only logged. No failure count is kept and
								// nothing is posted.
								datagramSocket.send(packet);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}					
					}
				}else{
					buffer[2] = (byte)(packet_index ^ packet_index_key);
		        	packet_index++;
		        	if(packet_index == 256)  {
		        		packet_index = 0;
		        	}
		        	if(mErrorCode == 0) {
						packet = new DatagramPacket(buffer, buffer.length, mReceiverAddress, TARGET_UDP_PORT);
						
						if(packet != null) {
							try {
								datagramSocket.send(packet);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}					
					}
				}
				try {
					// Sets the roughly 100 ms send interval. An interrupt is only logged.
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
			// Reached only after a successful Connect, once the loop has ended.
			if(datagramSocket != null) {
				datagramSocket.close();
			}
		} // end if
	}
}
