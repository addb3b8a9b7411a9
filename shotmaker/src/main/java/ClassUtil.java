/*
 * Searches and rewrites the UTF-8 strings in a Java class file's constant pool, either as a yes/no
 * search or as a byte-level replacement. Both pool walks skip the magic and version, read the
 * two-byte pool count, and step over each entry by its tag, so only UTF-8 entry bodies are
 * examined. An equal-length replacement patches the caller's array in place. A replacement of a
 * different length rebuilds the class through the shared stream ut and the shared offset table.
 * The static find flag records whether the last byte-array replacement changed anything, and
 * callers read it through isFind.
 */
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class ClassUtil {
	// constant pool tags
	private static final int CLASS = 7, STR = 8, LONG = 5, DOUBLE = 6;
	private static final int UTF8 = 1;
	
	/**
	 * Shared by all calls: it holds the rebuilt class while a length-changing replacement runs and
	 * is reset once the result is taken.
	 */
	private static final ByteArrayOutputStream ut = new ByteArrayOutputStream();
    /**
     * Start offsets of matches inside one UTF-8 entry, 16384 slots at first; notEqualReplace
     * doubles it when full and keeps the larger table for later calls.
     */
    private static int[] offset = new int[1024 << 4];
    /**
     * Cleared at the start of each byte-array classReplace pool walk and set when any entry was
     * changed.
     */
    private static boolean find = false;
	
	/**
	 * Both strings are encoded as UTF-8 before the byte-level walk; returns null if that encoding
	 * is unavailable.
	 */
	public static byte[] classReplace(byte[] cls, String src, String des, boolean replaceAll)
	{
		try {
            return classReplace(cls, src.getBytes("utf-8"), des.getBytes("utf-8"), replaceAll);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
	}
    public static byte[] classReplace(byte[] cls, String src, String des)
	{
		return classReplace(cls, src, des, true);
	}
    public static boolean isFind() {
        return find;
    }
    public static boolean classSearch(byte[] cls, String src)
    {
		try {
            return classSearch(cls, src.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
	}
    public static boolean classSearch(byte[] cls, byte[] src)
    {
        // Inputs shorter than ten bytes cannot hold the header and pool count, so they report no
        // match.
        if (cls.length >= src.length && cls.length >= 10) {
            int length = src.length;
			try
			{
				// constant pool count follows magic and version
				int byteoff = 8, count = ((cls[byteoff++] & 0xFF) << 8 | cls[byteoff++] & 0xFF), size = 0;
				// Pool indices start at 1, and byteoff points at the tag of entry i on each pass.
				for (int i = 1; i < count; i++) {
					switch (cls[byteoff]) {
						// For UTF-8 the two-byte big-endian length is read, the body is copied out
						// and searched, and the byteoff += size after the switch then moves past
						// the body.
						case UTF8: { byteoff++;
							size = ((cls[byteoff++] & 0xFF) << 8 | cls[byteoff++] & 0xFF);
							byte[] bytes = new byte[size];
							System.arraycopy(cls, byteoff, bytes, 0, size);
							if (bytesFind(bytes, src)) {
								return true;
							}
							break; }
						case STR:
						// These sizes include the tag byte: three for a tag plus a two-byte index,
						// nine for a tag plus an eight-byte constant.
						case CLASS: { size = 3; break; }
						case LONG:
						// The extra i++ skips the second slot taken by an eight-byte constant.
						case DOUBLE: { i++; size = 9; break; }
						// Every other tag is stepped over as a tag plus four bytes.
						default:    {    size = 5; break; }
					}
					byteoff += size;
				}
				return false;
			}
			catch (Exception e)
			{
				return false;
			}
        }
        return false;
    }
	/**
	 * Plain substring search over the whole array; an empty src matches at index 0.
	 */
	public static boolean bytesFind(byte[] cls, byte[] src)
    {
        int comparelen = src.length, len = cls.length;
        boolean match;
        if (len >= comparelen) {
            for (int i = 0; i <= len - comparelen; i++) {
                match = true;
                for (int j = 0; j < comparelen; j++) {
                    if (cls[i + j] != src[j]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return true;
                }
            }
        }
        return false;
    }
	/**
	 * Builds a new body for the entry at cls[boff, boff+len) with every non-overlapping match of
	 * src replaced by des, or returns null if none matched. Example: body "aXbX", src "X", des
	 * "YY" gives two matches and a 4 + (2-1)*2 = 6 byte result "aYYbYY".
	 */
	private static byte[] notEqualReplace(byte[] cls, byte[] src, byte[] des, int boff, int len)
    {
        int comparelen = src.length, num = 0;
        boolean match;
        int[] offs = offset;
        if (len >= comparelen) {
            // end is one past the last start position at which src still fits inside the entry.
            int end = boff + len - comparelen + 1;
            for (int max = offs.length, i = boff; i < end; i++) {
                match = true;
                for (int j = 0; j < comparelen; j++) {	
                    if (cls[i + j] != src[j]) {
                        match = false;
                        break;
                    }
                }
                // Jumping ahead by comparelen-1 keeps matches from overlapping.
                if (match) { offs[num++] = i; i += comparelen - 1;
                    // grow the shared offset table when full
                    if (num == max) {
                        offs = new int[max << 1];
                        System.arraycopy(offset, 0, offs, 0, max);
                        offset = offs;
                        max = offs.length;
                    }
                }
            }
        }
        if (num > 0) {
            int cplen, copylen = des.length;
            byte[] data = new byte[len + (copylen - comparelen) * num];
            int dataoff = 0, sourceoff = boff;
            for (int k, i = 0; i < num; i++) {
                // Copies the unmatched gap before each match, then the replacement, then moves
                // sourceoff past the match.
                if ((k = offs[i]) > sourceoff) {
                    System.arraycopy(cls, sourceoff, data, dataoff, cplen = (k - sourceoff));
                    dataoff += cplen;
                }
                System.arraycopy(des, 0, data, dataoff, copylen);
                dataoff += copylen;
                sourceoff = (k + comparelen);
            }
            // Copies whatever follows the last match up to the end of the entry.
            if (sourceoff < boff + len)
                System.arraycopy(cls, sourceoff, data, dataoff, boff + len - sourceoff);
            return data;
        }
        return null;
    }
	/**
	 * Overwrites each match inside cls itself; since des has the same length as src, entry lengths
	 * and all later offsets stay valid. The scan resumes at i+1, so overlapping matches are each
	 * overwritten.
	 */
	private static boolean equalReplace(byte[] cls, byte[] src, byte[] des, int boff, int len)
    {
        int comparelen = src.length;
		boolean replaced = false;
		if (len >= comparelen) {
			int end = boff + len - comparelen + 1;
			for (int i = boff; i < end; i++) {
				boolean match = true;
				for (int j = 0; j < comparelen; j++) {	
					if (cls[i + j] != src[j]) {
						match = false;
						break;
					}
				}
				if (match) {
					replaced = true;
					System.arraycopy(des, 0, cls, i, comparelen);
				}
			}
		}
		return replaced;
    }
	/**
	 * With all false, only entries whose length equals src, that is entries that are exactly src,
	 * are replaced; with all true, any occurrence inside any entry is. Returns cls unchanged when
	 * it is too short to be a class, null when nothing matched or parsing failed, and otherwise
	 * the patched array.
	 */
	public static byte[] classReplace(byte[] cls, byte[] src, byte[] des, boolean all)
	{
		boolean equal = src.length == des.length;
        if (cls.length >= src.length && cls.length >= 10) {
            int srcLen = src.length, writeoff = 0;
			find = false;
			try {
                byte[] data;
				int byteoff = 8, count = ((cls[byteoff++] & 0xFF) << 8 | cls[byteoff++] & 0xFF), size = 0;
                for (int i = 1; i < count; i++) {
                    switch (cls[byteoff]) {
                        case UTF8: { byteoff++;
                            size = (cls[byteoff++] & 0xFF) << 8 | cls[byteoff++] & 0xFF;
                            if (size >= srcLen) {
                                // same length: patch in place
                                if (equal) {
                                    // Example: src "keyPressed" has 10 bytes, so with all false an
                                    // 11-byte entry is left alone.
                                    if (size != srcLen && !all) {
										break;
									}
                                    if (equalReplace(cls, src, des, byteoff, size)) {
										find = true;
									}
                                    break;
                                }
								if (size != srcLen && !all) {
									break;
								}
                                // different length: rebuild the class with a new entry length
                                data = notEqualReplace(cls, src, des, byteoff, size);
                                if (data != null) {
                                    // Copies everything since the last rebuilt entry up to, but
                                    // not including, this entry's old two-byte length.
                                    ut.write(cls, writeoff, byteoff - 2 - writeoff);
                                    // Writes the new length high byte first, then the new body;
                                    // writeoff then skips the old body in cls.
                                    int len = data.length; ut.write(len >> 8); ut.write(len); ut.write(data);
                                    writeoff = byteoff + size; 
									find = true;
                                }
                            }
                            break; }
                        case LONG:
                        case DOUBLE: { i++; size = 9; break; }
                        case CLASS:
                        case STR: { size = 3; break; }
                        default: { size = 5; break; }
                    }
                    byteoff += size;
                }
            } catch (Exception e) {
                return null;
            }
			// Only a length-changing rebuild needs the tail copied and the stream turned into a
			// new array; an equal-length patch has already changed cls.
			if (find) {
				if (!equal) {
					ut.write(cls, writeoff, cls.length - writeoff);
					cls = ut.toByteArray();
					ut.reset();
				}
				return cls;
			}
			return null;
        }
        return cls;
	}
}
