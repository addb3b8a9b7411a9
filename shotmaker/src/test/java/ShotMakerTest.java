/*
 * Drives the ShotMaker MIDlet M through MicroEmulator's headless runner over a file tree built
 * under a temporary user.home, then checks browsing, patching, commands, saved state and the
 * payload running inside a patched game. makeFiles runs once before any emulator starts, and every
 * test starts a new MIDlet with start or startM. Tests steer it through the returned DisplayAccess
 * with helpers that poll until the expected screen appears. Commands are read by reflection from
 * public fields of the running MIDlet. Patched archives land in c/ShotMakerScreenFiles, where
 * tests load them with their own class loader or run them in the emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs ShotMaker in MicroEmulator as a phone does, on files made under a temporary user.home.
public class ShotMakerTest {
	/**
	 * Used both as a plain file and as a jar entry, then compared byte for byte to show non-class
	 * entries are copied unchanged.
	 */
	static final byte[] README = "not a class".getBytes();
	/**
	 * fs is the emulated file system root and c its c/ drive; both are set once here and shared by
	 * all tests.
	 */
	static File fs, c;

	@BeforeClass
	public static void makeFiles() throws Exception {
		File home = Files.createTempDirectory("shotmaker").toFile();
		// This must come before Headless.main, so that the emulator's file system resolves inside
		// the temporary folder.
		System.setProperty("user.home", home.getPath());
		fs = new File(home, ".microemulator/filesystem");
		c = new File(fs, "c");
		new File(c, "Games").mkdirs();
		// The payload saves screenshots under the root e: first;
		// payloadSavesScreenshotAndPassesKeys moves this folder away to test the fallback.
		new File(fs, "e:").mkdirs();
		// A non-archive file, so the browser listing can be checked to leave it out.
		Files.write(new File(c, "notes.txt").toPath(), README);
		// plain.zip holds only Game$Run.class, which contains none of the patched strings, so its
		// patch should report zero files.
		game(new File(c, "game.jar"), "Game.class", "Game$Run.class", "Sample.class");
		game(new File(c, "plain.zip"), "Game$Run.class");
	}

	static void game(File file, String... classes) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Names Game$Run as the MIDlet, so the patched jar can itself be started in the emulator.
		manifest.getMainAttributes().putValue("MIDlet-1", "Game, , Game$Run");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
			for (String name : classes) {
				out.putNextEntry(new ZipEntry(name));
				out.write(ShotMakerTest.class.getResourceAsStream("/" + name).readAllBytes());
			}
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write(README);
		}
	}

	static DisplayAccess start(String... args) throws Exception {
		ArrayList<String> all = new ArrayList<>(Arrays.asList("--impl", "org.microemu.cldc.file.FileSystem"));
		all.addAll(Arrays.asList(args));
		// Kept so the wait below can tell a freshly started MIDlet from one left over by an
		// earlier start.
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(all.toArray(new String[0]));
		// Waits at most 100 × 100 ms, about 10 s, for a new MIDlet with a screen; after that it
		// returns whatever is current.
		for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == before
				|| MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) {
			Thread.sleep(100);
		}
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static DisplayAccess startM(String... rms) throws Exception {
		ArrayList<String> args = new ArrayList<>(Arrays.asList(rms));
		// Extra options such as --rms come before the class path and the MIDlet class name M.
		args.addAll(Arrays.asList("--appclasspath", new File("target/classes").getAbsolutePath(), "M"));
		return start(args.toArray(new String[0]));
	}

	static Command command(String field) throws Exception {
		// Command fields of M must be public for getField to reach them.
		Object m = MIDletBridge.getMIDletAccess().midlet;
		return (Command) m.getClass().getField(field).get(m);
	}

	// waits for the screen of that type to be shown
	static <T> T shown(DisplayAccess display, Class<T> type) throws Exception {
		// Polls up to 50 × 100 ms; if another screen is still current afterwards, cast throws
		// ClassCastException.
		for (int i = 0; i < 50 && !type.isInstance(display.getCurrent()); i++) {
			Thread.sleep(100);
		}
		return type.cast(display.getCurrent());
	}

	static java.util.List<String> items(DisplayAccess display) throws Exception {
		List list = shown(display, List.class);
		ArrayList<String> items = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			items.add(list.getString(i));
		}
		return items;
	}

	static String selected(DisplayAccess display) throws Exception {
		List list = shown(display, List.class);
		return list.getString(list.getSelectedIndex());
	}

	static void select(DisplayAccess display, String item) throws Exception {
		List list = shown(display, List.class);
		// Selects the entry by its text and fires SELECT_COMMAND, as the phone's select key would.
		list.setSelectedIndex(items(display).indexOf(item), true);
		display.commandAction(List.SELECT_COMMAND, list);
	}

	static String text(Form form) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			// Only StringItems contribute, and their texts are joined without separators.
			if (form.get(i) instanceof StringItem) {
				text.append(((StringItem) form.get(i)).getText());
			}
		}
		return text.toString();
	}

	// selects an archive in c/ and waits for the patch to end
	static String patch(DisplayAccess display, String archive) throws Exception {
		select(display, archive);
		Form result = shown(display, Form.class);
		// Patching goes on while the result form is shown, so this polls up to 10 s for the line
		// that marks its end.
		for (int i = 0; i < 100 && !text(result).contains("Модифицировано!"); i++) {
			Thread.sleep(100);
		}
		return text(result);
	}

	// waits for a whole screenshot of that size in the folder
	static File[] shots(File folder, int size) throws Exception {
		File[] shots = {};
		// The file appears before it is fully written, so this waits until the first file reaches
		// the expected size.
		for (int i = 0; i < 100 && (shots.length == 0 || shots[0].length() < size); i++) {
			Thread.sleep(100);
			shots = folder.listFiles();
		}
		return shots;
	}

	@Test
	public void startAndBrowse() throws Exception {
		DisplayAccess display = startM();
		assertTrue(items(display).containsAll(Arrays.asList("c/", "e:/")));
		assertEquals("file:///", ((List) display.getCurrent()).getTicker().getString());
		select(display, "c/");
		java.util.List<String> items = items(display);
		// The first entry of a folder leads to its parent.
		assertEquals("/...", items.get(0));
		assertTrue(items.containsAll(Arrays.asList("Games/", "game.jar", "plain.zip")));
		assertFalse(items.contains("notes.txt"));
		select(display, "Games/");
		assertEquals(Arrays.asList("/..."), items(display));
		select(display, "/...");
		// Going up selects the folder just left.
		assertEquals("Games/", selected(display));
		assertEquals("file:///c/", ((List) display.getCurrent()).getTicker().getString());
		display.commandAction(command("cBack"), display.getCurrent());
		assertEquals("c/", selected(display));
		// Back at the root stays there, with c/ still selected.
		display.commandAction(command("cBack"), display.getCurrent());
		assertEquals("c/", selected(display));
	}

	@Test
	public void patchReplacesCanvasAndAddsPayload() throws Exception {
		DisplayAccess display = startM();
		select(display, "c/");
		String result = patch(display, "game.jar");
		// Two files are counted here, matching Game.class and Sample.class, the classes that hold
		// the searched strings.
		assertTrue(result, result.contains("Game.class Ok") && result.contains("Найдено файлов: 2"));
		assertTrue(result, result.contains("com/annimon/BMP_Writer.class Ok"));
		File patched = new File(c, "ShotMakerScreenFiles/game.jar");
		URL midp = Canvas.class.getProtectionDomain().getCodeSource().getLocation();
		// With a null parent, only the patched jar and the MIDP classes resolve, so the unpatched
		// Game from the test class path cannot be picked up.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {patched.toURI().toURL(), midp}, null)) {
			Class<?> game = Class.forName("Game", false, loader);
			assertEquals("com.annimon.Canvaz", game.getSuperclass().getName());
			// Throws NoSuchMethodException, and so fails the test, if keyPressed was not renamed.
			game.getDeclaredMethod("KeyPressed", int.class);
			// "：paint" gets shorter, then "：keyReleased" is not found: no stale bytes may stay behind
			assertEquals("Paint", Class.forName("Sample", true, loader).getMethod("colon").invoke(null));
		}
		try (JarFile jar = new JarFile(patched); InputStream readme = jar.getInputStream(jar.getEntry("readme.txt"))) {
			assertArrayEquals(README, readme.readAllBytes());
		}
		display.commandAction(command("cBack"), display.getCurrent());
		result = patch(display, "plain.zip");
		assertTrue(result, result.contains("Найдено файлов: 0") && !result.contains("Game$Run.class Ok"));
	}

	@Test
	public void updateShowAndAbout() throws Exception {
		DisplayAccess display = startM();
		select(display, "c/");
		patch(display, "game.jar");
		Form result = shown(display, Form.class);
		display.commandAction(command("cBack"), result);
		List list = shown(display, List.class);
		// cUpdate rereads the folder, so the new ShotMakerScreenFiles folder appears while
		// game.jar stays selected.
		display.commandAction(command("cUpdate"), list);
		assertTrue(items(display).contains("ShotMakerScreenFiles/"));
		assertEquals("game.jar", selected(display));
		display.commandAction(command("cShow"), list);
		// cShow brings back the very form from the last patch.
		assertEquals(result, shown(display, Form.class));
		display.commandAction(command("cBack"), result);
		display.commandAction(command("cAbout"), shown(display, List.class));
		Form about = shown(display, Form.class);
		assertTrue(text(about).startsWith("ShotMaker Screenshoter Embedder"));
		display.commandAction(command("cBack"), about);
		assertEquals(list, shown(display, List.class));
	}

	@Test
	public void exitKeepsFolder() throws Exception {
		// With file-backed record stores, the folder open at cExit is restored on the next start.
		DisplayAccess display = startM("--rms", "file");
		select(display, "c/");
		display.commandAction(command("cExit"), display.getCurrent());
		display = startM("--rms", "file");
		assertEquals("file:///c/", ((List) display.getCurrent()).getTicker().getString());
		assertTrue(items(display).contains("game.jar"));
	}

	@Test
	public void payloadSavesScreenshotAndPassesKeys() throws Exception {
		DisplayAccess display = startM();
		select(display, "c/");
		patch(display, "game.jar");
		// The patched jar is passed as the argument, so the emulator starts its Game$Run MIDlet.
		display = start(new File(c, "ShotMakerScreenFiles/game.jar").getPath());
		Canvas game = shown(display, Canvas.class);
		Field lastKey = game.getClass().getField("lastKey");
		// BMP rows pad to a multiple of 4 bytes: width 101 gives 303 bytes, then (303 + 3) / 4 * 4
		// = 304.
		int width = game.getWidth(), height = game.getHeight(), row = (width * 3 + 3) / 4 * 4;
		// Key code -10 makes the payload save a shot; lastKey still being 0 below shows the game
		// never receives it.
		display.keyPressed(-10);
		// The expected size is the 54-byte header plus the padded rows.
		File[] shots = shots(new File(fs, "e:"), 54 + row * height);
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName(), shots[0].getName().matches("CD_\\d\\d_\\d\\d_\\d\\d_\\d\\.bmp"));
		ByteBuffer bmp = ByteBuffer.wrap(Files.readAllBytes(shots[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(54 + row * height, bmp.capacity());
		// Offsets 18, 22 and 28 of the BMP header hold width, height and bits per pixel.
		assertEquals(width, bmp.getInt(18));
		assertEquals(height, bmp.getInt(22));
		assertEquals(24, bmp.getShort(28));
		// rows run bottom up, pixels as blue, green, red bytes: the blue corner is in the last row
		assertEquals(0x0000FF, bmp.getInt(54 + (height - 1) * row) & 0xFFFFFF);
		// The first row in the file is the bottom of the screen, which is red all the way across.
		assertEquals(0xFF0000, bmp.getInt(54 + (width - 1) * 3) & 0xFFFFFF);
		assertEquals(0, lastKey.getInt(game));
		// Other keys still reach the game and set lastKey.
		display.keyPressed(Canvas.KEY_NUM5);
		for (int i = 0; i < 100 && lastKey.getInt(game) == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(Canvas.KEY_NUM5, lastKey.getInt(game));
		// without the root e: the shot goes to c:/other
		File e = new File(fs, "e:"), away = new File(fs, "e-away"), other = new File(fs, "c:/other");
		// Both steps must succeed: e: is gone, and a folder under c: exists to take the shot.
		assertTrue(e.renameTo(away) && other.mkdirs());
		display.keyPressed(-10);
		shots = shots(other, 54 + row * height);
		// e: is restored before asserting, so later tests find it even if this one fails.
		away.renameTo(e);
		assertEquals(1, shots.length);
	}
}
