/*
 * Wraps an input stream so that each byte read through it is also passed to a Logger under a fixed
 * label. The constructor logs an optional prelude once, before any data. Reads, available and
 * close go straight to the source, and logging happens only when the logger is non-null and
 * enabled.
 */
package DravoDor;

import java.io.IOException;
import java.io.InputStream;

class LoggingInputStream extends InputStream {
	private String label = "";
	private Logger logger = null;
	private InputStream source = null;

	public LoggingInputStream(InputStream source, Logger logger, String label,
			String prelude) {
		this.source = source;
		this.logger = logger;
		if (label == null)
			label = "";
		this.label = label;
		logText(prelude);
	}

	public int available() throws IOException {
		return source.available();
	}

	public int read() throws IOException {
		int ch = source.read();
		if (ch != -1) {
			// The int from the source is masked to one byte and logged as a one-byte buffer; end
			// of stream (-1) logs nothing.
			byte[] byteBuffer = { (byte) (ch & 0xFF) };
			logBytes(byteBuffer, 0, 1);
		}
		return ch;
	}

	public int read(byte[] bytes, int offset, int length) throws IOException {
		int bytesRead = source.read(bytes, offset, length);
		if (bytesRead > 0)
			logBytes(bytes, offset, bytesRead);
		return bytesRead;
	}

	public void close() throws IOException {
		source.close();
	}

	private void logText(String text) {
		// Log the prelude.
		if (logger != null && logger.isEnabled()) {
			if (text == null || text.length() == 0) {
				return;
			} else {
				// Make sure that the prelude has two line breaks after it.
				if (!text.endsWith("\r\n\r\n")) {
					// A prelude ending in one CRLF gets one more, and any other gets two, e.g.
					// "GET" becomes "GET\r\n\r\n".
					if (text.endsWith("\r\n")) {
						text += "\r\n";
					} else {
						text += "\r\n\r\n";
					}
				}
				// Get the text as bytes.
				byte[] byteBuffer = StringUtils.toBytes(text);
				// Log the bytes.
				logger.log(label, byteBuffer, 0, byteBuffer.length);
			}
		}
	}

	private void logBytes(byte[] byteBuffer, int offset, int bytesRead) {
		if (logger != null && logger.isEnabled())
			logger.log(label, byteBuffer, offset, bytesRead);
	}

}
