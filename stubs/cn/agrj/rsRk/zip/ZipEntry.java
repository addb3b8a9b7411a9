// Stand-in for the J2ME zip library cn.agrj.rsRk.zip, which can't be had: an entry of an archive.
package cn.agrj.rsRk.zip;

public class ZipEntry {
	public String name;

	public ZipEntry(String name) {
		this.name = name;
	}
}
