/*
 * Runs a UDP link on its own thread: it frames command bytes for sending and turns each incoming
 * datagram into a message for the Handler passed to the constructor. start() runs Connect, which
 * resolves the host and binds the socket, then loops on receive until bRunning is cleared.
 * writeTWCCmd is called from other threads and uses the socket, address and port that Connect set,
 * so it needs a successful Connect first. Both directions pass the whole buffer through
 * encrypt.getDecryptBuffer with decrypt_buffer, so setbuffer must run before start().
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

public class EvmeTiaTWCCMDThread extends Thread {
	public final int SOURCE_UDP_PORT = 50035;
	public final int TARGET_UDP_PORT = 50035;
	public final int UDP_MODE_SEND 		= 0x80;
	public final int UDP_MODE_ACK 		= 0x81;
	public final int UDP_MODE_IMAGE 	= 0x40;
	public final int UDP_MODE_MESSAGE 	= 0x41;
	DatagramSocket datagramSocket;
	DatagramPacket packet;
	
	/**
	 * Cleared from another thread via setRunning; the receive loop sees the change once the
	 * current receive returns or times out, up to 200 ms later.
	 */
	public volatile boolean bRunning = false;
	Handler mHandler = null;
	
	String strResult = null;
   	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress;
	String mstrHostName = MainActivity.EvmeTia_IP;
   	boolean mbBroadcast = false;
   	int i = 0, mSendLen = 0;
   	int mErrorCode = 0;
   	Encrypt encrypt = null;

    int miErrorCount;
	
	// placeholder for the default key, replaced by setbuffer()
	byte[] decrypt_buffer = new byte[12];
	
	//send message to APP
    public void PostMessage(int state)
	{
        // Sends an empty message whose what is the state code; this class uses 3 for a failed
        // connect and 32 for a frame without the marker bytes.
        Message m = mHandler.obtainMessage(state); 
        mHandler.sendMessage(m);
	} 
    public void PostPortMessage(int port)
    {
        if(mHandler != null)
        {
        	// The handler gets what 28 with the bound local port under the key "port".
        	Message msg = mHandler.obtainMessage(28);
        	Bundle b = new Bundle();
        	b.putInt("port", port); 
        	msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }
    public void PostDataToAPP(byte[] data)
    {
        if(mHandler != null)
        {	
        	// The handler gets what 33 with the payload, header removed, under the key "TWCData".
        	Message msg = mHandler.obtainMessage(33);
        	Bundle b = new Bundle();
        	b.putByteArray("TWCData", data);
        	msg.setData(b);
            mHandler.sendMessage(msg);
        }       	
    }
	
	
	EvmeTiaTWCCMDThread(Handler handler){
		mHandler = handler;
		encrypt = new Encrypt();
		mPacketIndex = 0;
	}
	
	public void setRunning(boolean bRun) {
		bRunning = bRun;
	}
	public int getSocketPort() {
		if(datagramSocket == null)
			return -1;
		else
			return datagramSocket.getLocalPort();
		
		}
    // pass security password to this class
	public void setbuffer(byte[] save) {
		// Both sending and receiving use this key buffer, so it must be set before start().
		decrypt_buffer = encrypt.getEncryptBuffer(save);
	}
	
	/**
	 * A frame is an 8-byte header followed by cmd. The 255-byte limit lets the size fit in
	 * packet[4]; a 3-byte cmd gives size 11. Returns false when too long or when the send fails.
	 */
	public boolean writeTWCCmd(byte[] cmd) {
		// The index goes into packet[2] as one byte, and the counter moves only after a successful
		// send, so a failed send reuses the same index.
		int packetIndex = mPacketIndex;
		int packetSize = cmd.length + 8;
		// The largest cmd is 247 bytes, giving a size of 255; a 248-byte cmd gives 256 and is
		// rejected.
		if (packetSize > 255) return false;
		byte[] packet = new byte[packetSize];
		packet[0] = 0;
		packet[1] = 15;
		packet[2] = (byte)packetIndex;
		packet[3] = 0;
		packet[4] = (byte)packetSize;
		packet[5] = 0;
		packet[6] = 0x40;
		packet[7] = 0x33;
		System.arraycopy(cmd, 0, packet, 8, cmd.length);
		packet = encrypt.getDecryptBuffer(packet, decrypt_buffer);
    	Log.d("Allen","send 000");
		
		// The destination is the host resolved by Connect, on the port field, which Connect set to
		// this socket's own local port.
		DatagramPacket pac = new DatagramPacket(packet,packet.length,mReceiverAddress,port);
		if (pac == null) return false;
		try {
			datagramSocket.send(pac);
			++mPacketIndex;
			if (mPacketIndex == 256)
				mPacketIndex = 0;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public boolean Connect() {
   	   	boolean bConnected = false;
   		// Makes up to three attempts and stops early if bRunning is cleared. A failed lookup or
   		// bind waits 50 ms before the next attempt.
   		for (int i=0 ;i < 3; i++) {
   			if (!bRunning)
   				break;
   			try {
   				mReceiverAddress = InetAddress.getByName(mstrHostName);
   			} catch (UnknownHostException e2) {
   				e2.printStackTrace();
   				try {		// open fail, sleep a moment to try again.
   					sleep(50);
   				} catch (InterruptedException e) {
   					e.printStackTrace();
   				}
   				continue;
   			}
   			try {
   				// The port starts at 50035. A value of -1 would let the system pick any free port.
   				if (port == -1)
   					datagramSocket = new DatagramSocket();
   				else
   					datagramSocket = new DatagramSocket(port);				
   				// The timeout makes receive throw every 200 ms when no data arrives, so the loop
   				// can recheck bRunning.
   				datagramSocket.setSoTimeout(200);
   				bConnected = true;
   				PostPortMessage(datagramSocket.getLocalPort());
   				port = datagramSocket.getLocalPort();
   				break;
   			} catch (SocketException e) {
   				e.printStackTrace();
   				try {		// open fail, sleep a moment to try again.
   					sleep(50);
   				} catch (InterruptedException e1) {
   					e1.printStackTrace();
   				} 
   			}                           
   		}
   		
   		if (!bConnected) {
   			Log.d("log","TWCCmd Connection is fail!");
   		}
   		
		return(bConnected);

	}
	 int miTryCount,packet_index;  
	 int mPacketIndex,port = TARGET_UDP_PORT;
	byte[] buffer = new byte[2048];
	public void run() {
		// On failure the handler gets 3 and the thread ends without entering the loop.
		if (!Connect()) {
			PostMessage(3);
			return;
		}
		miErrorCount = 0;
		while (this.bRunning) {	
			Log.d("Steven","TWC Thread ...");
			packet = new DatagramPacket(buffer,buffer.length);

			if(packet != null)
			{		
				try {
					datagramSocket.receive(packet);
					Log.d("Steven","Receive TWC data ...");
				}catch (IOException e) {
				// Timeouts and other receive errors both just go back to the bRunning check.
				continue;
				}

				byte[] buff = packet.getData();
				if(buff == null || buff.length > 2048 || buff.length <= 0)
				{
					continue;
				} else {
    		        	buff = encrypt.getDecryptBuffer(buff, decrypt_buffer);
						// check the header marker bytes
  						if (packet.getLength() >= 8 && buff[6] == 0x40 && buff[7] == 0x33) {
  							// For example, an 11-byte datagram gives 3 payload bytes copied from
  							// offset 8.
  							int dataLength = packet.getLength() - 8;
  							byte[] data = new byte[dataLength];
  							System.arraycopy(buff, 8, data, 0, dataLength);
							PostDataToAPP(data);
    						continue;
						}else{
							PostMessage(32);
							continue;
						}

				}
			}
		}
		// The socket is closed here, after the loop ends.
		if(datagramSocket != null)
			datagramSocket.close();
	}

	}
