package com.evmetia.receive;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Asks the camera whether a typed password is its password. The check command (0x37, UDP 50037)
 * is keyed with the typed password; the camera answers keyed with its own password,
 * 0x0F,0x00,0,0,0x0A,0,0x40,0x38,result,0 where result is 1 when the command decoded under its
 * key. An answer that decodes under the typed key and says 1: message 401; any other answer: 402;
 * none after three tries: 1002; no socket: 3.
 */
public class EvmeTiaSendCMDThread extends Thread {
	
	public final int SOURCE_UDP_PORT = 50037;
	public final int TARGET_UDP_PORT = 50037;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	
	public volatile boolean				bRunning = false;
	Handler 					mHandler = null;
	InetAddress					mReceiverAddress = null;
	DatagramSocket 				datagramSocket;
	DatagramPacket 				packet;
	String 						mstrHostName = MainActivity.EvmeTia_IP;
	int packet_index = 0;
	Encrypt						encrypt = new Encrypt();
	byte[]  decrypt_buffer = new byte[]{'P','L','A','C','E','H','O','L','D','E','R',' '};
	byte[] 	cmd_buffer = {0x00,0x0F,0x00,0x00,0x0C,0x00,0x40,0x37,0x55,(byte) 0xAA,0x55,(byte) 0xAA};
	
	EvmeTiaSendCMDThread(Handler phandler) {
		mHandler = phandler;
	}
	
	/**
	 * Post message to handler with error code.
	 */
	public void PostMessage(int iErrorCode) {
		if(mHandler != null) {
			Log.d("Message", "SendCMD :" + iErrorCode);
			Message msg = mHandler.obtainMessage(iErrorCode);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * set running
	 */
	public void setRunning(boolean bRun) {
		bRunning = bRun;
	}
	
	/**
	 * The typed password: the command is keyed with it.
	 */
	public void setbuffer(byte[] password) {
		decrypt_buffer = encrypt.getEncryptBuffer(password);
	}
	
	/**
	 * Connect camera.
	 */
	public boolean Connect() {
		int i = 0;
		boolean bRet = false;
		
		for(i=0; i<3 && bRunning; i++) {
			try {
				mReceiverAddress = InetAddress.getByName(mstrHostName);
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
			Log.d("SendCMD", "Connection is fail!");
		}
		return bRet;
	}
	
	/**
	 * Send the check command, up to three times, until the camera answers.
	 */
	@Override
	public void run() {
		byte[] recv_buffer = new byte[2048];
		if( Connect() == false) {
			PostMessage(3);
		} else {
			int i;
			boolean bAnswered = false;
			for(i=0; i<3 && bRunning && !bAnswered; i++) {
				cmd_buffer[2] = (byte)packet_index;
				packet_index++;
				byte[] cmd = encrypt.getDecryptBuffer(cmd_buffer, decrypt_buffer);
				packet = new DatagramPacket(cmd, cmd.length, mReceiverAddress, TARGET_UDP_PORT);
				try {
					datagramSocket.send(packet);
				} catch (IOException e) {
					e.printStackTrace();
				}
				DatagramPacket recv_packet = new DatagramPacket(recv_buffer, recv_buffer.length);
				try {
					datagramSocket.receive(recv_packet);
				} catch (IOException e) {
					// time-out: send again
					continue;
				}
				if(!mReceiverAddress.equals(recv_packet.getAddress()) || recv_packet.getLength() < 10) {
					continue;
				}
				bAnswered = true;
				byte[] recv_decode = encrypt.getDecryptBuffer(recv_packet.getData(), decrypt_buffer);
				if(recv_decode[0]==0x0F&&recv_decode[1]==0&&recv_decode[2]==0&&recv_decode[3]==0&&
						recv_decode[4]==10&&recv_decode[5]==0&&recv_decode[6]==0x40&&recv_decode[7]==0x38
						&&recv_decode[8]==1) {
					PostMessage(401);
				} else {
					PostMessage(402);
				}
			}
			if(!bAnswered && bRunning) {
				PostMessage(1002);
			}
			if(datagramSocket != null) {
				datagramSocket.close();
			}
		} // end if
	}
}
