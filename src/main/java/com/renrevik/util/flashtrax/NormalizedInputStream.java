package com.renrevik.util.flashtrax;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a stream with its line ends normalized: CR LF and a lone CR are read as
 * LF, so that the same text hashes alike whatever its line ends.
 */
public class NormalizedInputStream extends FilterInputStream {

	public NormalizedInputStream(InputStream pInputStream) {
		// A one-byte pushback lets read look past a CR and return the byte that follows it.
		super(new PushbackInputStream(pInputStream));
	}

	@Override
	public int read() throws IOException {
		int lByte = in.read();
		if (lByte == '\r') {
			int lNext = in.read();
			// -1 is never pushed back, since unread(-1) would put back the byte 0xFF.
			if (lNext != '\n' && lNext != -1) {
				((PushbackInputStream) in).unread(lNext);
			}
			lByte = '\n';
		}
		return lByte;
	}

	@Override
	public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException {
		int lCount = 0;
		int lByte;
		while (lCount < pLength && (lByte = read()) != -1) {
			pBuffer[pOffset + lCount++] = (byte) lByte;
		}
		// Returns -1 only when nothing was read and bytes were asked for; a zero length returns 0.
		return (lCount == 0 && pLength > 0) ? -1 : lCount;
	}
}
