/*
 * Binds a UDP socket on a system-chosen port and posts that port to the handler as message 24. It
 * then loops, receiving datagrams from the camera address and decoding each with the key from
 * setbuffer. Each datagram must pass the 8-byte header check; its PCM then goes to an AudioTrack
 * and to the handler as message 19. Connect tries only while bRunning is true, so setRunning(true)
 * must precede start(); otherwise Connect fails and run posts message 3. setRunning(false) ends
 * the loop within one 200 ms receive timeout, and then the track and the socket are released.
 */
package com.evmetia.receive;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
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
 * Receives the camera's sound on a UDP port of its own; the heartbeat tells the camera that port
 * (message 24). Each datagram, keyed like every packet: 0x0F,0x00,index,0,datagram length (low,
 * high),0x40,0x32, then PCM 8000 Hz, 16-bit, mono. The sound is played while the sound flag is 1,
 * and every buffer goes to the app as message 19 for recording.
 */
public class EvmeTiaListenAudioDataThread extends Thread {
	
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_CMD_AUDIO = 0x32;
	public final int HEADER_LENGTH = 8;
	public final int SAMPLE_RATE = 8000;
	
	/**
	 * volatile, so the receive loop sees a setRunning(false) made on another thread.
	 */
	public volatile boolean				bRunning = false;
	Handler 					mHandler = null;
	InetAddress					mReceiverAddress = null;
	DatagramSocket 				datagramSocket;
	String 						mstrHostName = MainActivity.EvmeTia_IP;
	Encrypt						encrypt = new Encrypt();
	AudioTrack					mAudioTrack = null;
	int							miSoundFlag = 0;
	/**
	 * Replaced by setbuffer with the key that Encrypt derives from the given bytes; each received
	 * datagram is decoded with it.
	 */
	byte[]  decrypt_buffer = new byte[]{'P','L','A','C','E','H','O','L','D','E','R',' '};
	/**
	 * One buffer is reused for every receive and is large enough for any UDP payload. Each
	 * datagram is copied out before decoding, so the next receive can't overwrite it.
	 */
	byte[]	recv_buffer = new byte[65536];
	
	EvmeTiaListenAudioDataThread(Handler phandler) {
		mHandler = phandler;
	}
	
	/**
	 * Post message to handler with error code.
	 */
	public void PostMessage(int iErrorCode) {
		if(mHandler != null) {
			Log.d("Message", "ListenAudio :" + iErrorCode);
			Message msg = mHandler.obtainMessage(iErrorCode);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Post the local socket port to the handler: the heartbeat's audio1 port.
	 */
	public void PostPortMessage(int port) {
		if(mHandler != null) {
			Message msg = mHandler.obtainMessage(24);
			Bundle b = new Bundle();
			b.putInt("port", port);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	public void PostAudioMessage(int length, byte[] buffer) {
		if(mHandler != null) {
			Message msg = mHandler.obtainMessage(19);
			Bundle b = new Bundle();
			b.putInt("AudioLength", length);
			b.putByteArray("AudioBuffer", buffer);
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
	 * 1: play the sound, 0: mute.
	 */
	public void setSoundFlag(int flag) {
		// Only the value 1 plays the sound; any other value mutes it, but buffers still go to the
		// handler.
		miSoundFlag = flag;
	}
	
	/**
	 * Bind a port of our own.
	 */
	public boolean Connect() {
		int i = 0;
		boolean bRet = false;
		
		// Up to three attempts, 50 ms apart. A false bRunning ends the attempts early, and Connect
		// then returns false.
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
				// With no port argument, the system picks a free local port, so the port has to be
				// posted for the camera to learn it.
				datagramSocket = new DatagramSocket();
				// Without this timeout, receive could block forever and the loop would never
				// recheck bRunning.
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
			Log.d("ListenAudio", "Connection is fail!");
		}
		return bRet;
	}
	
	/**
	 * Receive and play sound until stopped.
	 */
	@Override
	public void run() {
		if( Connect() == false) {
			PostMessage(3);
		} else {
			int iBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The track buffer is at least 8000 bytes, which is 0.5 s of 16-bit mono at 8000 Hz
			// (8000 samples/s × 2 bytes = 16000 bytes/s).
			if(iBufferSize < SAMPLE_RATE) {
				iBufferSize = SAMPLE_RATE;
			}
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, iBufferSize, AudioTrack.MODE_STREAM);
			mAudioTrack.play();
			while(bRunning) {
				DatagramPacket recv_packet = new DatagramPacket(recv_buffer, recv_buffer.length);
				try {
					datagramSocket.receive(recv_packet);
				} catch (SocketTimeoutException e) {
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				int recv_len = recv_packet.getLength();
				// Drops datagrams from any other host and those with no payload (8 bytes or
				// fewer).
				if(!mReceiverAddress.equals(recv_packet.getAddress()) || recv_len <= HEADER_LENGTH) {
					continue;
				}
				byte[] recv = new byte[recv_len];
				System.arraycopy(recv_packet.getData(), 0, recv, 0, recv_len);
				byte[] recv_decode = encrypt.getDecryptBuffer(recv, decrypt_buffer);
				// The length field must equal the datagram length. For example, 328 bytes arrive
				// as 0x48,0x01, giving 0x48 | 0x01<<8 = 328, which leaves 320 bytes of PCM.
				if(recv_decode[0] == 0x0F && recv_decode[1] == 0x00 && recv_decode[3] == 0x00
						&& recv_decode[6] == UDP_MODE_IMAGE && recv_decode[7] == UDP_CMD_AUDIO
						&& ((recv_decode[4] & 0xFF) | (recv_decode[5] & 0xFF) << 8) == recv_len) {
					int pcm_len = recv_len - HEADER_LENGTH;
					byte[] pcm = new byte[pcm_len];
					System.arraycopy(recv_decode, HEADER_LENGTH, pcm, 0, pcm_len);
					if(miSoundFlag == 1) {
						mAudioTrack.write(pcm, 0, pcm_len);
					}
					// Posted whether or not the sound plays, so recording works while muted. A new
					// array is used each time because the handler reads it later.
					PostAudioMessage(pcm_len, pcm);
				}
			}
			Log.d("ListenAudio", "EvmeTiaListenAudioDataThread ===> Stop !! ");
			// The track is stopped and released only here, on this thread, after the loop ends.
			mAudioTrack.stop();
			mAudioTrack.release();
			if(datagramSocket != null) {
				datagramSocket.close();
			}
		} // end if
	}
}
