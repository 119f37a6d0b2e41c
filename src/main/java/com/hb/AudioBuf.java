/*
 * Holds its own copy of the first len bytes of a buffer.
 */
package com.hb;

public class AudioBuf {
	public byte [] audioBuf;
	int length;
	public AudioBuf(byte[] buf, int len) {
		audioBuf = new byte[len];
		System.arraycopy (buf,0,audioBuf,0,len);  
		length = len;
	}
}
