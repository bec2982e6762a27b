package com.renrevik.util.md5sum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 digest that is fed in chunks and read out once.
 */
public class MD5 {

	private final MessageDigest digest;

	public MD5() {
		try {
			// Every Java platform must provide MD5, so this failure is not expected and becomes
			// unchecked.
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsae) {
			throw new IllegalStateException(nsae);
		}
	}

	/**
	 * @param pData
	 * @param pLength
	 *            number of bytes of pData, from its start, to add
	 */
	public void update(byte[] pData, int pLength) {
		digest.update(pData, 0, pLength);
	}

	/**
	 * @param pOut
	 *            receives the 16-byte digest
	 */
	public void md5final(byte[] pOut) {
		// digest() also resets, so the instance can start a new digest afterwards.
		byte[] lDigest = digest.digest();
		// pOut must hold at least 16 bytes, or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(lDigest, 0, pOut, 0, lDigest.length);
	}

	/**
	 * @param pBytes
	 * @return pBytes as lowercase hex
	 */
	public static String dumpBytes(byte[] pBytes) {
		StringBuilder lHex = new StringBuilder();
		for (byte lByte : pBytes) {
			// The mask keeps negative bytes to two digits, e.g. -1 prints as "ff".
			lHex.append(String.format("%02x", lByte & 0xff));
		}
		return lHex.toString();
	}
}
