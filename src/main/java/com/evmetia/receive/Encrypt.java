/*
 * Builds a 12-byte buffer from up to 12 input bytes padded with spaces, adds sum bytes, and
 * provides an XOR pass over a buffer.
 */
package com.evmetia.receive;

public class Encrypt {
	byte[] null_buffer = {' ',' ',' ',' ',' ',' ',' ',' '};
	
	public Encrypt() {

	}

	public byte[] getEncryptBuffer(byte [] buf) {
		byte[] encryptBuf = new byte[12];
		System.arraycopy(null_buffer, 0, encryptBuf, 0, 8);
		// Input longer than 12 bytes throws; bytes from position 8 onward are then overwritten.
		System.arraycopy(buf, 0, encryptBuf, 0, buf.length);
		encryptBuf[8] = (byte) (encryptBuf[0] + encryptBuf[4]);
		encryptBuf[9] = (byte) (encryptBuf[1] + encryptBuf[5]);
		encryptBuf[10] = (byte) (encryptBuf[2] + encryptBuf[6]);
		encryptBuf[11] = (byte) (encryptBuf[3] + encryptBuf[7]);
		
		// Byte 6 is replaced by the low byte of the sum of bytes 0 to 7.
		encryptBuf[6] = (byte) ((encryptBuf[0]+encryptBuf[1]+encryptBuf[2]+encryptBuf[3]+encryptBuf[4]+encryptBuf[5]+encryptBuf[6]+encryptBuf[7])%256);
		return encryptBuf;
	}
	
	public byte[] getDecryptBuffer(byte [] buf, byte [] decrypt) {
		byte[] data = new byte[buf.length];
		System.arraycopy(buf, 0, data, 0, buf.length);
		for (int i = 0; i < data.length; i++) {
			if (i < decrypt.length) {
				// Bytes past the end of decrypt are copied unchanged.
				data[i] = (byte) (buf[i]^decrypt[i]);
			} else {
				break;
			}
		}
		return data;
	}

}
