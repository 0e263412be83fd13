package app.itunes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataOutputStream that writes numbers little-endian, the mirror of ITunesDataReader.
 */
public class PlayCountsWriter extends DataOutputStream {
	public PlayCountsWriter(OutputStream out) {
		super(out);
	}

	public void writeBytes(byte[] data) throws IOException {
		write(data);
	}

	// Write 4 bytes little endian
	public void writeUInt32(long value) throws IOException {
		write((int) (value & 0xff));
		write((int) ((value >> 8) & 0xff));
		write((int) ((value >> 16) & 0xff));
		write((int) ((value >> 24) & 0xff));
	}
}
