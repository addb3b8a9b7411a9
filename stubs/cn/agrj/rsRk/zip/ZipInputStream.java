// Stand-in for the J2ME zip library cn.agrj.rsRk.zip, which can't be had:
// reads an archive entry by entry through java.util.zip.
package cn.agrj.rsRk.zip;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public class ZipInputStream {
	private final java.util.zip.ZipInputStream in;
	private byte[] data;
	private int bufsize = 8192;

	public ZipInputStream(String fileUrl) throws IOException {
		this(Connector.openInputStream(fileUrl));
	}

	public ZipInputStream(InputStream stream) {
		in = new java.util.zip.ZipInputStream(new BufferedInputStream(stream));
	}

	public void setBufsize(int size) {
		bufsize = size;
	}

	// moves to the next entry and reads its bytes; null at the end of the archive
	public ZipEntry getNextEntry() throws IOException {
		java.util.zip.ZipEntry entry = in.getNextEntry();
		if (entry == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[bufsize];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		data = out.toByteArray();
		return new ZipEntry(entry.getName());
	}

	// the bytes of the current entry
	public byte[] getNextData() {
		return data;
	}

	public void close() throws IOException {
		in.close();
	}
}
