/*
 * Input stream that skips start bytes of the wrapped stream and then yields at most length bytes.
 * A length of -1 means everything that remains. Closing it closes the wrapped stream only when
 * that stream is owned.
 */
package DravoDor;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream which only allows a specified range of bytes.
 */
class RangeInputStream extends InputStream {
	private InputStream in;
	private long remaining;
	private IOException pendingException = null;
	private boolean ownStream = true;

	RangeInputStream(InputStream in, long start, long length, boolean ownStream) {
		this.in = in;
		try {
			// A short skip or a failed skip is stored and thrown from the first read, because the
			// constructor declares no IOException.
			if (in.skip(start) != start) {
				pendingException = new IOException();
			}
		} catch(IOException ex) {
			pendingException = ex;
		}

		this.remaining = length;
		this.ownStream = ownStream;
	}

	@Override
	public int read() throws IOException {
		if(this.pendingException != null) {
			throw this.pendingException;
		}
		if (this.remaining == -1) {
			return this.in.read();
		} else if (remaining > 0) {
			remaining--;
			return this.in.read();
		} else {
			return -1;
		}
	}

	@Override
	public void close() throws IOException {
		if (this.ownStream) {
			this.in.close();
		}
	}
}
