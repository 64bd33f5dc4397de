package DravoDor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Zlib compression and decompression helper.
 */
class DeflateCodec {

	private ByteArrayOutputStream outputBuffer = null;
	private AppendableInputStream inputBuffer = null;
	private ZlibOutputStream deflaterStream = null;
	private ZlibInputStream inflaterStream = null;
	/**
	 * The level is applied only when the deflater is first created, so setLevel has no effect
	 * after the first compress.
	 */
	private int level = 4;

	public DeflateCodec() {
	}

	/**
	 * Compresses data.
	 *
	 * @param data the data to compress
	 * @return the compressed data
	 */
	public byte[] compress(byte[] data) throws Asn1Exception {
		return this.compressChunk(data, 0, data.length);
	}

	/**
	 * Compresses data.
	 * Suitable for streaming many sets of data
	 *
	 * @param data the data to compress
	 * @param off offset of data to compress
	 * @param len length of data to compress
	 * @return the compressed data
	 */
	public byte[] compressChunk(byte[] data, int off, int len) throws Asn1Exception {
		try {
			// The deflater is created once and reused, so every chunk continues one compressed
			// stream. Sync flush makes each chunk's output decodable as soon as it is returned.
			if (this.outputBuffer == null) {
				this.outputBuffer = new ByteArrayOutputStream();
				this.deflaterStream = new ZlibOutputStream(this.outputBuffer);
				this.deflaterStream.setSyncFlush(true);
				this.deflaterStream.setLevel(this.level);
			}

			this.deflaterStream.write(data, off, len);
			this.deflaterStream.flush();

			// The buffer is reset so the next call returns only the bytes it produced itself.
			byte[] result = this.outputBuffer.toByteArray();
			this.outputBuffer.reset();
			return result;
		} catch (IOException ex) {
			throw new Asn1Exception(ex);
		}

	}

	/**
	 * Decompresses data.
	 *
	 * @param data the data to decompress
	 * @param off offset of data to decompress
	 * @param length length of data to decompress
	 * @return the uncompressed data
	 */
	public byte[] decompress(byte[] data, int off, int length) throws Asn1Exception {
		this.setInput(data, off, length);

		// Read uncompressed data via inflating till we have none left...
		byte[] buffer = new byte[2000];
		int count;
		ByteArrayBuilder table = new ByteArrayBuilder();
		// Reading stops at the first read that returns 0 or -1.
		while ((count = this.readInflated(buffer, 0, buffer.length)) > 0) {
			table.append(buffer, 0, count);
		}

		return table.toByteArray();
	}


	public void setInput(byte[] data, int off, int length) {
		try {
			// The first call wraps a copy of the data. Later calls append to the same input, so
			// decompress continues one stream across calls.
			if (this.inputBuffer == null) {
				this.inputBuffer = new AppendableInputStream(ByteArrayUtils.copy(data, off, length));
				this.inflaterStream = new ZlibInputStream(this.inputBuffer);
				this.inflaterStream.setPartial(true);
			} else {
				this.inputBuffer.append(data, off, length);
			}
		} catch (java.io.IOException ex) {
			throw new Asn1Exception(ex);
		}
	}

	public int readInflated(byte[] buffer, int off, int length) {
		try {
			return this.inflaterStream.read(buffer, off, length);
		} catch (java.io.IOException ex) {
			throw new Asn1Exception(ex);
		}
	}

	public void finishStreams() {
		try { 
			if (deflaterStream != null) {
				deflaterStream.close();
			}
			if(inflaterStream != null) {
				inflaterStream.close();
			}
		} catch(java.io.IOException ex) {
			throw new Asn1Exception(ex);
		}
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
