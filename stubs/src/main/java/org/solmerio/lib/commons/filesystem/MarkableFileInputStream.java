// Stand-in for the host engine's org.solmerio.lib.commons.filesystem.MarkableFileInputStream (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.filesystem;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/** A file input stream that supports {@link #mark(int)} and {@link #reset()} by moving in the file. */
public class MarkableFileInputStream extends FilterInputStream {

	/** The stream read from. */
	private final FileInputStream fileInputStream;

	/** The marked position in the file. */
	private long markedPosition;

	/** Creates the stream reading from the file input stream. */
	public MarkableFileInputStream(FileInputStream fileInputStream) {
		super(fileInputStream);
		this.fileInputStream = fileInputStream;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readLimit) {
		try {
			markedPosition = fileInputStream.getChannel().position();
		} catch (IOException e) {
			throw new IllegalStateException("Could not mark the file position", e);
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		fileInputStream.getChannel().position(markedPosition);
	}
}
