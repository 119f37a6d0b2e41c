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
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Receives the camera's video on a UDP port of its own; the heartbeat tells the camera that port
 * (message 23). A JPEG comes in one or more datagrams, each keyed like every packet:
 * 0x0F,0x00,frame index,0,datagram length (low, high),0x40,0x31, offset of this piece in the JPEG
 * (4 bytes, low first), JPEG length (4 bytes, low first), then the piece. Pieces come in order; a
 * frame with a piece missing is dropped.
 */
public class EvmeTiaListenDataThread extends Thread {
	
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_CMD_VIDEO = 0x31;
	public final int HEADER_LENGTH = 16;
	public final int MAX_JPEG_LENGTH = 4 * 1024 * 1024;
	// Without a frame for this long (ms) the link counts as lost: message 8, once per outage.
	public final int FRAME_TIMEOUT = 1000;
	
	public volatile boolean				bRunning = false;
	Handler 					mHandler = null;
	InetAddress					mReceiverAddress = null;
	DatagramSocket 				datagramSocket;
	String 						mstrHostName = MainActivity.EvmeTia_IP;
	Encrypt						encrypt = new Encrypt();
	byte[]  decrypt_buffer = new byte[]{'P','L','A','C','E','H','O','L','D','E','R',' '};
	byte[]	recv_buffer = new byte[65536];
	byte[]	frame_buffer = null;
	int		frame_index = -1, frame_offset = 0;
	long	last_frame_time = 0;
	boolean	bFrameLost = false, bBadData = false;
	
	EvmeTiaListenDataThread(Handler phandler) {
		mHandler = phandler;
	}
	
	/**
	 * Post message to handler with error code.
	 */
	public void PostMessage(int iErrorCode) {
		if(mHandler != null) {
			Log.d("Message", "ListenData :" + iErrorCode);
			Message msg = mHandler.obtainMessage(iErrorCode);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Post the local socket port to the handler: the heartbeat's video port.
	 */
	public void PostPortMessage(int port) {
		if(mHandler != null) {
			Message msg = mHandler.obtainMessage(23);
			Bundle b = new Bundle();
			b.putInt("port", port);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	public void PostJpegMessage(byte[] jpeg) {
		if(mHandler != null) {
			Message msg = mHandler.obtainMessage(7);
			Bundle b = new Bundle();
			b.putByteArray("JEPGBuffer", jpeg);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	public void setAppHandler(Handler phandler) {
		mHandler = phandler;
	}
	
	/**
	 * set running
	 */
	public void setRunning(boolean bRun) {
		bRunning = bRun;
	}
	
	public void setbuffer(byte[] save) {
		decrypt_buffer = encrypt.getEncryptBuffer(save);
	}
	
	/**
	 * Bind a port of our own.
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
				// A short timeout lets run() see setRunning(false) and missing frames.
				datagramSocket.setSoTimeout(200);
				bRet = true;
				PostPortMessage(datagramSocket.getLocalPort());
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
			Log.d("ListenData", "Connection is fail!");
		}
		return bRet;
	}
	
	/**
	 * Takes one datagram from the camera: a piece of a JPEG, or data that doesn't decode under
	 * our key (message 9, once until a frame comes).
	 */
	void ReceivePiece(DatagramPacket recv_packet) {
		int recv_len = recv_packet.getLength();
		byte[] recv = new byte[recv_len];
		System.arraycopy(recv_packet.getData(), 0, recv, 0, recv_len);
		byte[] recv_decode = encrypt.getDecryptBuffer(recv, decrypt_buffer);
		int offset = 0, jpeg_length = 0;
		boolean bGood = recv_len > HEADER_LENGTH && recv_decode[0] == 0x0F && recv_decode[1] == 0x00
				&& recv_decode[3] == 0x00 && recv_decode[6] == UDP_MODE_IMAGE && recv_decode[7] == UDP_CMD_VIDEO
				&& ((recv_decode[4] & 0xFF) | (recv_decode[5] & 0xFF) << 8) == recv_len;
		if(bGood) {
			offset = ReadInt(recv_decode, 8);
			jpeg_length = ReadInt(recv_decode, 12);
			bGood = jpeg_length > 0 && jpeg_length <= MAX_JPEG_LENGTH && offset >= 0
					&& offset + recv_len - HEADER_LENGTH <= jpeg_length;
		}
		if(!bGood) {
			if(!bBadData) {
				bBadData = true;
				PostMessage(9);
			}
			return;
		}
		if(offset == 0) {
			frame_buffer = new byte[jpeg_length];
			frame_index = recv_decode[2] & 0xFF;
			frame_offset = 0;
		}
		if(frame_buffer == null || frame_index != (recv_decode[2] & 0xFF) || frame_offset != offset
				|| frame_buffer.length != jpeg_length) {
			frame_buffer = null;
			return;
		}
		System.arraycopy(recv_decode, HEADER_LENGTH, frame_buffer, offset, recv_len - HEADER_LENGTH);
		frame_offset += recv_len - HEADER_LENGTH;
		if(frame_offset == jpeg_length) {
			PostJpegMessage(frame_buffer);
			frame_buffer = null;
			last_frame_time = System.currentTimeMillis();
			bFrameLost = false;
			bBadData = false;
		}
	}
	
	static int ReadInt(byte[] buf, int pos) {
		return (buf[pos] & 0xFF) | (buf[pos+1] & 0xFF) << 8 | (buf[pos+2] & 0xFF) << 16 | (buf[pos+3] & 0xFF) << 24;
	}
	
	/**
	 * Receive frames until stopped.
	 */
	@Override
	public void run() {
		if( Connect() == false) {
			PostMessage(3);
		} else {
			last_frame_time = System.currentTimeMillis();
			while(bRunning) {
				DatagramPacket recv_packet = new DatagramPacket(recv_buffer, recv_buffer.length);
				try {
					datagramSocket.receive(recv_packet);
					if(mReceiverAddress.equals(recv_packet.getAddress())) {
						ReceivePiece(recv_packet);
					}
				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(!bFrameLost && System.currentTimeMillis() - last_frame_time > FRAME_TIMEOUT) {
					bFrameLost = true;
					PostMessage(8);
				}
			}
			Log.d("ListenData", "EvmeTiaListenDataThread ===> Stop !! ");
			if(datagramSocket != null) {
				datagramSocket.close();
			}
		} // end if
	}
}
