package com.renrevik.util.flashtrax;

/**
 * Standard Base64 encoding of byte arrays.
 */
public class Base64 {

	/**
	 * @param pData
	 * @return pData in standard Base64
	 */
	public static byte[] encode(byte[] pData) {
		// Uses the standard alphabet with '=' padding and no line breaks. A null argument throws
		// NullPointerException.
		return java.util.Base64.getEncoder().encode(pData);
	}
}
