/*
 * Sends one password command to MainActivity.EvmeTia_IP on UDP port 50047 and reports the reply
 * through the handler. setbuffer, which places the password and derives the key, and
 * setRunning(true) must both come before start. run calls Connect, which posts the local port with
 * code 30, then sends the command once and waits up to 500 ms for a single datagram. It posts 501
 * or 502 according to byte 8 of the decoded reply, or 1001 on a receive error or timeout, and
 * finally closes the socket.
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

public class EvmeTiaSetPWDThread extends Thread {
	
	public final int SOURCE_UDP_PORT = 50047;
	public final int TARGET_UDP_PORT = 50047;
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
	int port = -1;
	Encrypt						encrypt = new Encrypt();
	byte[] 	decrypt_buffer  = new byte[]{'P','L','A','C','E','H','O','L','D','E','R',' '};
	/**
	 * 16 bytes. Bytes 8..15 hold the password and are filled with spaces until setbuffer runs.
	 */
	byte[] 	cmd_buffer = {0x00,0x0F,0x00,0x00,0x10,0x00,0x40,0x35,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20};
	byte[] 	null_buffer = {0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20};
	
	EvmeTiaSetPWDThread(Handler phandler) {
		mHandler = phandler;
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
			Message msg = mHandler.obtainMessage(30);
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
		if(datagramSocket == null)
			return -1;
		else
			return datagramSocket.getLocalPort();
	}
	public void setbuffer(byte[] password,byte[] save){
		// password must be at most 8 bytes, or the copy throws ArrayIndexOutOfBoundsException. A
		// shorter password leaves the remaining bytes as spaces.
		System.arraycopy(password, 0, cmd_buffer, 8,  password.length);
		decrypt_buffer = encrypt.getEncryptBuffer(save);	
	}
	
	/**
	 * Connect camera.
	 */
	public boolean Connect() {
		InetAddress receiveaddr;
		// Makes up to three tries while bRunning is set, sleeping 50 ms after each failed lookup
		// or bind. It reuses the stored port once one has been bound.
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
			Log.d("log", "send cmd Connection is fail fail fail fail fail!! CCCCCCCCCCCCCC");
		}
		return bRet;
	}
	
	/**
	 * Send the password command once and wait for the reply.
	 */
	@Override
	public void run() {
		mErrorCode = 0;
		// Receive buffer for the single reply; a datagram longer than 2048 bytes is truncated by
		// receive.
		byte[] recv_buffer = new byte[2048];
		if( Connect() == false) {
			PostMessage(3);
		} else {
			// This is an if, not a loop: each run sends the command exactly once.
			if(bRunning) {
				cmd_buffer[2] = (byte)packet_index;
	        	packet_index++;
	        	if(packet_index == 256)  {
	        		packet_index = 0;
	        	}
	        	if(mErrorCode == 0) {
	        		byte[] cmd = encrypt.getDecryptBuffer(cmd_buffer, decrypt_buffer);
					packet = new DatagramPacket(cmd, cmd.length, mReceiverAddress, TARGET_UDP_PORT);
					
					if(packet != null) {
						try {
							datagramSocket.send(packet);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}					
					DatagramPacket recv_packet  = new DatagramPacket(recv_buffer, recv_buffer.length);
					try {
						// Blocks for at most the 500 ms timeout set in Connect. A timeout raises
						// SocketTimeoutException, an IOException, so it also posts 1001.
						datagramSocket.receive(recv_packet);
						
						int recv_len = recv_packet.getLength();
						if(recv_len >0){
							// getData returns the whole 2048-byte array rather than just recv_len
							// bytes, and that whole array is passed to the transform.
							byte[] recv = recv_packet.getData();
							byte[] recv_decode = encrypt.getDecryptBuffer(recv, decrypt_buffer);
							// The reply is acted on only when its first eight decoded bytes match
							// this header; any other reply posts nothing. Byte 8 then selects the
							// code: 1 posts 501, 0 posts 502, and any other value posts nothing.
							if(recv_decode[0]==15&&recv_decode[1]==0&&recv_decode[2]==0&&recv_decode[3]==0&&
									recv_decode[4]==10&&recv_decode[5]==0&&recv_decode[6]==64&&recv_decode[7]==54)
							{
								if(recv_decode[8]==1)
								{
									PostMessage(501);
								}else if(recv_decode[8]==0){
									PostMessage(502);
								}
								
							}
						}
						
					} catch (IOException e) {
						PostMessage(1001);
						e.printStackTrace();
					}
				}
			}	
			// Reached only after a successful Connect; closes the socket once the reply has been
			// handled.
			if(datagramSocket != null) {
				datagramSocket.close();
			}
		} // end if
	}
}
