/*
 * Sends a 29-byte UDP heartbeat to the host named at construction, roughly every 100 ms, while
 * bRunning is true. The packet carries a counter and seven two-byte port fields. Callers set the
 * key with setbuffer, set the port fields with the set...Port methods, and call setRunning(true)
 * before start; otherwise Connect makes no attempt and run posts code 3. run calls Connect to
 * resolve the host and open a socket, then loops: stamp the counter, pass the buffer and key
 * through encrypt.getDecryptBuffer, and send the result to port 50025. Failures are reported as
 * message codes posted to the handler.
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

public class EvmeTiaSendHBThread extends Thread {
	
	public final int SOURCE_UDP_PORT = 50025;
	public final int TARGET_UDP_PORT = 50025;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	
	/**
	 * Written by setRunning from another thread and read here by Connect and the send loop, hence
	 * volatile. Clearing it ends the loop after the current sleep.
	 */
	public volatile boolean				bRunning = false;
	Handler 					mHandler = null;
	String						strResult = null;
	InetAddress 				mSenderAddress = null;
	InetAddress					mReceiverAddress = null;
	DatagramSocket 				datagramSocket;
	DatagramPacket 				packet;
	String 						mstrHostName = null;
	boolean						mbBroadcast = false;
	/**
	 * packet_index cycles 0..255 into buffer[2]. miTryCount counts consecutive send failures and
	 * is reset by any successful send.
	 */
	int i = 0, mSendLen=0, mErrorCode = 0, packet_index = 0, miTryCount = 0;
	Encrypt						encrypt = new Encrypt();
	/**
	 * mSendLen is taken from this array's length. Index 2 holds the packet counter. Indices 11..24
	 * hold seven ports, low byte first, written by the setters below. The constructor overwrites
	 * indices 11..28.
	 */
	byte[] 	buffer = {0x00,0x0F,0x00,0x00,0x1D,0x00,0x40,0x30,0x00,0x55,(byte) 0xAA,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
						0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	byte[] 	null_buffer = {0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20};
	/**
	 * Key buffer passed to encrypt.getDecryptBuffer with every packet; setbuffer replaces it.
	 */
	byte[]  decrypt_buffer = new byte[]{'P','L','A','C','E','H','O','L','D','E','R',' '};
	
	/**
	 * bBroadcast is only stored, and the host name is not resolved until Connect. The writes below
	 * give indices 11..28 their starting values, and the port setters can later overwrite 11..24.
	 */
	EvmeTiaSendHBThread(Handler phandler, boolean bBroadcast, String strHostName) {
		mHandler = phandler;
		mstrHostName = strHostName;
		mbBroadcast = bBroadcast;
		mSendLen = buffer.length;
		encrypt = new Encrypt();
		
		buffer[11]= (byte) 0x55;
		buffer[12] = (byte) 0xC3;
		buffer[13] = (byte) 0x56;
		buffer[14] = (byte) 0xC3;
		buffer[15] = (byte) 0x57;
		buffer[16] = (byte) 0xC3;
		buffer[17] = (byte) 0xC3;
		buffer[18] = (byte) 0x5F;
		buffer[19] = (byte) 0x69;
		buffer[20] = (byte) 0xC3;
		buffer[21] = (byte) 0x73;
		buffer[22] = (byte) 0xC3;
		buffer[23] = (byte) 0x74;
		buffer[24] = (byte) 0xC3;
		buffer[25] = (byte) 0x7e;
		buffer[26] = (byte) 0xC3;
		buffer[27] = (byte) 0x7f;
		buffer[28] = (byte) 0xC3;
	}
	
	/**
	 * Post message to handler with error code.
	 */
	public void PostMessage(int iErrorCode) {
		// The code becomes Message.what. Unlike PostPortMessage, this has no null check, so
		// mHandler must be set.
		Log.d("Message", "SendHB :" + iErrorCode);
		Message msg = mHandler.obtainMessage(iErrorCode);
    	mHandler.sendMessage(msg);
	}
	
	public void PostPortMessage(int port) {
		if(mHandler != null) {
			// The port travels in the message Bundle under the key "port", with what = 27.
			Message msg = mHandler.obtainMessage(27);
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
	
	public void setbuffer(byte save[]){
		// encrypt.getEncryptBuffer derives the key from save. The send loop reads decrypt_buffer
		// on every packet, so the new key applies from the next send.
		decrypt_buffer = encrypt.getEncryptBuffer(save);
	}
	
	public int getSocketPort(){
		// Returns -1 until Connect has created the socket.
		if(datagramSocket == null)
			return -1;
		else
			return datagramSocket.getLocalPort();
	}
	public void setVideoPort(int port){
		// Little-endian split: for example, port 1234 (0x04D2) gives buffer[11] = 0xD2 and
		// buffer[12] = 0x04. Ports above 65535 lose their high bits.
		buffer[11] = (byte) (port &0xff);
		buffer[12] = (byte) (port>>8&0xff);
	}
	public void setAudio1Port(int port){
		buffer[13] = (byte) (port &0xff);
		buffer[14] = (byte) (port>>8&0xff);
	}
	public void setAudio2Port(int port){
		buffer[15] = (byte) (port &0xff);
		buffer[16] = (byte) (port>>8&0xff);
	}
	public void setTxWakeupPort(int port){
		buffer[17] = (byte) (port &0xff);
		buffer[18] = (byte) (port>>8&0xff);
	}
	public void setRxWakeupPort(int port){
		buffer[19] = (byte) (port &0xff);
		buffer[20] = (byte) (port>>8&0xff);
	}
	public void setCmd1Port(int port){
		buffer[21] = (byte) (port &0xff);
		buffer[22] = (byte) (port>>8&0xff);
	}
	public void setCmd2Port(int port){
		buffer[23] = (byte) (port &0xff);
		buffer[24] = (byte) (port>>8&0xff);
	}
	/**
	 * Connect camera.
	 */
	public boolean Connect() {
		InetAddress receiveaddr;
		// Makes up to three tries, stopping early if bRunning clears. A failed lookup or socket
		// creation sleeps 50 ms and tries again. On success the socket binds a system-chosen port,
		// gets a 500 ms receive timeout, and that port is written into bytes 19..20 by
		// setRxWakeupPort.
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
				datagramSocket = new DatagramSocket();								
				datagramSocket.setSoTimeout(500);
				bRet = true;
				setRxWakeupPort(datagramSocket.getLocalPort());
				break;
			} catch (SocketException e) {
				e.printStackTrace();
				Log.d("SendHB", "Create DatagramSocket Fail ");
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		} // end for
		
		Log.d("SendHB", "===================== RearCamSendHBThread Connect is CCCCCCCCC :" + bRet);
		
		if(!bRet) {
			Log.d("SendHB", "Connection is fail fail fail fail fail!! CCCCCCCCCCCCCC");
		}
		return bRet;
	}
	
	/**
	 * Send heartbeat packets until stopped.
	 */
	@Override
	public void run() {
		mErrorCode = 0;
		if( Connect() == false) {
			PostMessage(3);
		} else {
			while(bRunning) {
				// The counter is stamped before the transform, so consecutive packets differ.
				// After 255 it returns to 0.
				buffer[2] = (byte)packet_index;
	        	packet_index++;
	        	if(packet_index == 256)  {
	        		packet_index = 0;
	        	}
	        	if(mErrorCode == 0) {
					// The array returned by encrypt.getDecryptBuffer is what gets sent, not
					// buffer.
					byte[] cmd = encrypt.getDecryptBuffer(buffer, decrypt_buffer);
					packet = new DatagramPacket(cmd, cmd.length, mReceiverAddress, TARGET_UDP_PORT);
					
					if(packet != null) {
						try {
							datagramSocket.send(packet);
							miTryCount = 0;
						} catch (IOException e) {
							e.printStackTrace();
							// The test uses the value before the increment. The first code-5 post
							// therefore comes on the 22nd consecutive failure, and each later
							// failure posts again until a send succeeds.
							if(miTryCount++ > 20){
								PostMessage(5);
								Log.d("SendHB", "Post MSG_SEND_HEART_BIT_FAIL !! ");
							}
						}
					}					
				}
				try {
					// Sets the send interval. An interrupt is only logged, so stopping depends on
					// setRunning(false).
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
			Log.d("SendHB", "RearCamSendHBThread ===> Stop !! ");
			// Reached only when Connect succeeded; the socket is closed after the loop ends.
			if(datagramSocket != null) {
				datagramSocket.close();
			}
		} // end if
	}
}
