/*
 * Checks ClassUtil's byte-level string replacement and search on the compiled Sample class,
 * judging each result by loading the changed bytes and calling Sample's static methods. A
 * replacement of another length returns a new array; with the last flag false only constants equal
 * to the whole search string change, and with it true every occurrence does. A replacement of
 * equal length writes into the given array. No match returns null, and isFind then reports false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassUtilTest {
	static byte[] sample() throws Exception {
		return ClassUtilTest.class.getResourceAsStream("/Sample.class").readAllBytes();
	}

	// loads the changed class file and calls its method
	static String call(final byte[] cls, String method) throws Exception {
		// A fresh loader is made on each call because one loader can define the name Sample only
		// once, and the tests define it many times.
		Class<?> sample = new ClassLoader() {
			Class<?> define() {
				return defineClass("Sample", cls, 0, cls.length);
			}
		}.define();
		return (String) sample.getMethod(method).invoke(null);
	}

	@Test
	public void otherLengthReplacesWholeStringsOrAll() throws Exception {
		byte[] whole = ClassUtil.classReplace(sample(), "keyPressed", "keyDown", false);
		assertTrue(ClassUtil.isFind());
		assertEquals("keyDown", call(whole, "whole"));
		assertEquals("onkeyPressed", call(whole, "inside"));
		byte[] all = ClassUtil.classReplace(sample(), "keyPressed", "keyPressedAgain", true);
		assertEquals("keyPressedAgain", call(all, "whole"));
		assertEquals("onkeyPressedAgain", call(all, "inside"));
	}

	@Test
	public void sameLengthReplacesInPlace() throws Exception {
		byte[] cls = sample();
		// The identity check proves the equal-length result is the very array passed in, patched
		// in place.
		assertTrue(cls == ClassUtil.classReplace(cls, "keyPressed", "KeyPressed", false));
		assertEquals("KeyPressed", call(cls, "whole"));
		assertEquals("onkeyPressed", call(cls, "inside"));
	}

	@Test
	public void noMatchGivesNull() throws Exception {
		assertNull(ClassUtil.classReplace(sample(), "keyReleased", "KeyReleased", true));
		assertFalse(ClassUtil.isFind());
		// keyPress only appears inside longer constants, so with the flag false and a new length
		// nothing matches.
		assertNull(ClassUtil.classReplace(sample(), "keyPress", "KeyPress!", false));
	}

	@Test
	public void searchFindsPartsOfConstants() throws Exception {
		assertTrue(ClassUtil.classSearch(sample(), "onkey"));
		assertFalse(ClassUtil.classSearch(sample(), "keyReleased"));
		assertTrue(ClassUtil.bytesFind("onkeyPressed".getBytes(), "Pressed".getBytes()));
	}
}
