/*
 * Drains an input stream into a byte array in 4096-byte chunks, and only once per reader. read()
 * closes the stream when it finishes, marks the reader as read even if reading throws, and keeps
 * the result for getByteArray().
 */
package de.welrilin.domain.loadable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpStreamReader {
	public static final int BUF_SIZE = 4096;
	protected boolean hasBeenRead;
	protected final InputStream stream;
	protected byte[] byteArray;
	
	public HttpStreamReader(InputStream stream) {
		super();
		this.hasBeenRead = false;
		this.stream = stream;
	}
	
	public boolean hasBeenRead() {
		return this.hasBeenRead;
	}
	
	public byte[] read() throws IOException {
		if (this.hasBeenRead()) {
			throw new IllegalStateException("Method can only be called once to read a stream");
		}
		
		this.byteArray = null;
		final byte[] buffer = new byte[BUF_SIZE];
		byte[] bytes;
		try (BufferedInputStream in = new BufferedInputStream(this.stream, buffer.length)) {
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				while (true) {
					int read = in.read(buffer, 0, BUF_SIZE);
					if (read == -1) {
						break;
					} else {
						out.write(buffer, 0, read);
					}
				}
				bytes = out.toByteArray();
			}
		} finally {
			// This runs in finally, so a failed read also blocks any second call; getByteArray()
			// then stays null because the assignment after the try is skipped.
			this.hasBeenRead = true;
		}
		this.byteArray = bytes;
		return bytes;
	}

	public byte[] getByteArray() {
		return byteArray;
	}
	
}
