/*
 * Wraps a byte array by reference; length counts its valid bytes.
 */
package com.hb;

public class JpgBuf {
	public byte [] jpgBuf;
	public int length;
	public JpgBuf(byte[] buf, int len) {
		jpgBuf = buf;
		length = len;
	}
}
