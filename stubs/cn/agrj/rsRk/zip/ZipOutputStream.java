// Stand-in for the J2ME zip library cn.agrj.rsRk.zip, which can't be had:
// writes an archive to a file through java.util.zip.
package cn.agrj.rsRk.zip;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class ZipOutputStream {
	private final FileConnection file;
	private final java.util.zip.ZipOutputStream out;

	public ZipOutputStream(String fileUrl) throws IOException {
		file = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
		if (!file.exists()) {
			file.create();
		}
		out = new java.util.zip.ZipOutputStream(new BufferedOutputStream(file.openOutputStream()));
	}

	public void setBufsize(int size) {
		// BufferedOutputStream keeps the size it was made with
	}

	public void setLevel(int level) {
		out.setLevel(level);
	}

	public void setMethod(int method) {
		out.setMethod(method);
	}

	public void putNextEntry(String name) throws IOException {
		out.putNextEntry(new java.util.zip.ZipEntry(name));
	}

	public void write(byte[] data) throws IOException {
		out.write(data);
	}

	public void closeEntry() throws IOException {
		out.closeEntry();
	}

	// copies the current entry of an archive being read
	public void putFooEntry(ZipEntry entry, ZipInputStream zis) throws IOException {
		putNextEntry(entry.name);
		write(zis.getNextData());
		closeEntry();
	}

	public void close() throws IOException {
		out.close();
		file.close();
	}
}
