/*
 * Runs a file-browser UI that lets the user pick a .jar or .zip archive and writes a patched copy
 * of it into a ShotMakerScreenFiles folder beside it. initList fills the list from a directory or
 * from the file system roots, and commandAction enters folders or steps up through upLevel.
 * Selecting an archive shows the result form and starts patchJar on a new thread. patchJar runs
 * each class entry through ClassUtil.classReplace for five search and replace pairs, then
 * compressPackage appends classes from a bundled resource archive and closes the output. The
 * current path is loaded from rms at start and saved back when the MIDlet is destroyed.
 */
import cn.agrj.rsRk.zip.ZipEntry;
import cn.agrj.rsRk.zip.ZipInputStream;
import cn.agrj.rsRk.zip.ZipOutputStream;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet implements CommandListener {
    public List list;
    Ticker ticker;
    String fileName;
    /**
     * Name of the list entry to select again after the list is rebuilt; set when an entry is
     * chosen or a folder is left.
     */
    String restoreName;
    StringBuffer path;
    /**
     * Each icon is null if its resource is missing, and List.append accepts null as no image.
     */
    Image zipIcon = img("/zi"),
    folder = img("/fol"),
    drive = img("/dri");
    public Form result = new Form("Результат");
    public Form about = new Form("О проге");
    
    public Gauge gauge;
    public Gauge memory;
    public Command cBack = new Command("Назад", Command.BACK, 2);
    public Command cExit = new Command("Выход", Command.EXIT, 99);
    public Command cOk = new Command("Старт", Command.OK, 1);
    public Command cShow = new Command("Просмотр", Command.SCREEN, 39);
    public Command cUpdate = new Command("Обновление", Command.SCREEN, 3);
    public Command cAbout = new Command("О проге", Command.SCREEN, 2);
    public static M instance;
    public static Display display;
    /**
     * When true, the next initList selects the entry equal to restoreName; initList clears it
     * afterwards.
     */
    boolean upLevel;
    
    public M() {
        gauge = new Gauge("Обработка: ", false, 100, 1);
		memory = new Gauge("Всего: ", false, 100, 1);
        result.append(gauge);
		result.append(memory);
        result.addCommand(cBack);
        result.setCommandListener(this);
	
        path = new StringBuffer(rms.readPath());
        ticker = new Ticker(path.toString());
		
        list = new List("ShotMaker Screenshoter", List.IMPLICIT);
        list.setTicker(ticker);
        list.addCommand(cBack);
        list.addCommand(cExit);
        list.addCommand(cAbout);
        list.addCommand(cUpdate);
        list.addCommand(cShow);
        list.setCommandListener(this);

        about.append("ShotMaker Screenshoter Embedder.Mod by ModAuthor.\nhttp://modauthor.example\n");
        about.addCommand(cBack);
        about.setCommandListener(this);
        upLevel = false;
        restoreName = "";
        initList(path.toString());
        instance = this;
        Display.getDisplay(instance).setCurrent(list);
    }
    public static Image img(String s) {
        try {
            return Image.createImage(s);
        } catch (Exception e) {
            return null;
        }
    }
    public void startApp() {}
    public void pauseApp() {}
    /**
     * Persists the current directory so the next start opens there.
     */
    public void destroyApp(boolean unconditional) {
		rms.save(path.toString());
    }
    public void commandAction(Command cmd, Displayable dis) {
        if (dis == list) {
            // A name ending in '/' is a folder or root and is entered; otherwise index 0 is the
            // "/..." entry that initList puts first in any non-root listing.
            if (cmd == List.SELECT_COMMAND) {
                int id = list.getSelectedIndex();
                restoreName = list.getString(id);
                if (list.getString(id).endsWith("/")) {
                    path.append(list.getString(id));
                    initList(path.toString());
                    ticker.setString(path.toString());
                    return;
                } else if (id == 0) {
                    upLevel();
                    return;
				} else {
					fileName = list.getString(id);
					result.deleteAll();
                    result.append(gauge);
                    result.append(memory);
                    Display.getDisplay(instance).setCurrent(result);
					// Patching runs off the UI thread so the result form and its gauges can update
					// while it works.
					new Thread(new Runnable() {
						public void run() {
							patchJar();
							System.gc();
						}
					}).start();
				}
            } else if (cmd == cExit) {
                destroyApp(false); notifyDestroyed();
            } else if (cmd == cBack) {
                upLevel();
            } else if (cmd == cAbout) {
                Display.getDisplay(instance).setCurrent(about);
            } else if (cmd == cUpdate) {
                // Setting upLevel makes the refresh select restoreName, the last chosen entry,
                // again.
                upLevel = true;
                initList(path.toString());
            } else if (cmd == cShow) {
				Display.getDisplay(instance).setCurrent(result);
			}
        } else if (dis == result) {
            Display.getDisplay(instance).setCurrent(list);
        } else {
            Display.getDisplay(instance).setCurrent(list);
        }
    }
    public void upLevel() {
        StringBuffer buffer = new StringBuffer(path.toString());
        if (path.toString().endsWith("//")) {
            return;
        }
        // remember the folder we leave so it can be selected again
        restoreName = path.delete(path.length() - 1, path.length()).
				delete(0, path.toString().lastIndexOf('/') + 1).toString().concat("/");
        path.delete(0, path.length()).append(buffer.toString());
        // The deletions above consumed path, so it is first restored from buffer, then its
        // trailing '/' and last segment are dropped.
        path.delete(path.length() - 1, path.length()).delete(path.toString().lastIndexOf('/') + 1, path.length());
        if (!path.toString().endsWith("//")) {
            ticker.setString(path.toString());
            upLevel = true;
            initList(path.toString());
        } else {
            ticker.setString(path.toString());
            upLevel = true;
            initList("file:///");
        }
    }
    public void initList(String dir) {
        int id = 0, i = 0; String n;
        try {
            FileConnection fc;
            Enumeration e;
            if (!dir.equals("file:///")) {
                fc = (FileConnection) Connector.open(dir);
                try {
                    e = fc.list();
                } finally {
                    fc.close();
                }
                list.deleteAll();
                // Index 0 is the up-level entry that commandAction recognizes by its position.
                list.append("/...", null);
            } else {
                e = FileSystemRegistry.listRoots();
                list.deleteAll();
            }
            while (e.hasMoreElements()) {
                n = e.nextElement().toString();
                i++;
                if (n.endsWith(".jar") || n.endsWith(".zip") || n.endsWith("_jar")) {
                    list.append(n, zipIcon);
                } else if (n.endsWith(":/")) {
                    list.append(n, drive);
                } else if (n.endsWith("/")) {
                    list.append(n, folder);
                } else {
                    i--;
                }
                if (upLevel) {
                    if (n.equals(restoreName)) {
                        // The entry just appended is the match, so its index is size-1.
                        id = list.size() - 1;
                    }
                }
            }
        } catch (Exception e) {
			
        }
		// id stays 0 when nothing matched or no restore was requested.
		list.setSelectedIndex(id, true);
        upLevel = false;
        System.gc();
    }
	
	
	/**
	 * synchronized makes runs on this MIDlet take turns, since they share ClassUtil's static
	 * buffer and flag.
	 */
	private synchronized void patchJar() {
		try {
			ZipInputStream zis = new ZipInputStream(path.toString().concat(fileName));
			result.append(path.toString().concat(fileName).concat("\n"));
			zis.setBufsize(1024 * 40);
			newdir(path.toString().concat("ShotMakerScreenFiles/"));
			// Any earlier output with the same name is removed before the new archive is created.
			delete(path.toString().concat("ShotMakerScreenFiles/").concat(fileName)); 
			ZipOutputStream zos = new ZipOutputStream(path.toString().concat("ShotMakerScreenFiles/").concat(fileName));
			zos.setBufsize(1024 * 40);
			zos.setLevel(9);
			// Method 8 is deflate in the ZIP format.
			zos.setMethod(8);
            
			ZipEntry ze = null;
			byte[] data = null;
			gauge.setMaxValue(100);
			int i = 0;
			int p = 0;
			int num = 0;
			// search[j] is replaced by replace[j]; every pair is applied to each class in turn,
			// with all false so only whole constant pool strings are swapped.
			String[] search = new String[] {"：paint", "keyPressed", "：keyReleased", "：keyRepeated", "javax/microedition/lcdui/Canvas"};                      
            String[] replace = new String[] {"Paint", "KeyPressed", "KeyReleased", "KeyRepeated", "com/annimon/Canvaz"};
				while ((ze = zis.getNextEntry()) != null) {
					memory.setMaxValue(((int) Runtime.getRuntime().totalMemory()));
					memory.setValue(((int) Runtime.getRuntime().freeMemory()));
					num++;
					data = zis.getNextData();
					if (ze.name.endsWith(".class")) {
						// The progress gauge counts classes and wraps from 99 back to 0.
						gauge.setValue(i++);
						if (i == 100)
							i = 0;
						boolean find = false;
						byte[] backup;
						for (int j = 0; j < search.length; j++) {
							// The copy is taken before each call because an equal-length
							// replacement writes into data, and a call that changes nothing
							// returns null.
							backup = new byte[data.length];
							System.arraycopy(data, 0, backup, 0, data.length);
							data = ClassUtil.classReplace(data, search[j], replace[j], false);
							// nothing replaced: restore the original bytes
							if (!ClassUtil.isFind()) {
								data = new byte[backup.length];
								System.arraycopy(backup, 0, data, 0, backup.length);
							} else {
								find = true;
							}
						}
						// Class entries are always rewritten from data, patched or not; other
						// entries go through putFooEntry together with the input stream.
						zos.putNextEntry(ze.name);
						zos.write(data);
						zos.closeEntry();
						if (find) {
							result.append(ze.name.concat(" Ok\n"));
							p++;
						}
					} else {
						zos.putFooEntry(ze, zis);
					}
				}
            zis.close();
			
			gauge.setValue(100);
            // p counts classes where at least one pair matched; num counts every entry read.
            result.append("Найдено файлов: ".concat(String.valueOf(p)).
					concat(" \n").concat(String.valueOf(num)).
					concat(" строк изменено.").concat("\n ").
					concat(path.toString()).concat(fileName)) ;
			System.gc();
            // The output stays open until compressPackage has appended the bundled classes and
            // closed it.
            compressPackage(zos);
			
        } catch (Exception ex) {
            result.append(ex.toString().concat("\n ").concat(String.valueOf(ex.getMessage())));
        }
		System.gc();
    }
	/**
	 * Copies only the .class entries of the bundled resource archive into zos, after the patched
	 * entries, then closes both streams; errors go to the result form.
	 */
	public void compressPackage(ZipOutputStream zos)
    {
        try {
            result.append("\n ");
            // append the bundled classes to the output archive
            ZipInputStream zis = new ZipInputStream("".getClass().getResourceAsStream("/ModAuthorMod"));
			ZipEntry zea;
            while ((zea = zis.getNextEntry()) != null) {
				if (zea.name.endsWith(".class")) {
					zos.putFooEntry(zea, zis);
					result.append(zea.name.concat(" Ok\n"));
				}
            }
            zis.close();
            zos.close();
            result.append("\nМодифицировано!\n\n");
		} catch (Exception ex2) {
            result.append(new StringBuffer().append(ex2).append("\n ".
				concat(String.valueOf(ex2.getMessage()))).toString());
        }
    }
	/**
	 * Creates the folder at the given file URL if it is absent; errors are shown on the result
	 * form instead of thrown.
	 */
	public void newdir(String name){
		try {
			FileConnection conn = (FileConnection) Connector.open(name);
			if(!conn.exists()){
				conn.mkdir();
			}
			conn.close();
		} catch(Exception e){ result.append(e.toString().concat("\n ").concat(String.valueOf(e.getMessage())));}
	}
	/**
	 * Removes the file at the given URL if it exists, reporting errors on the result form.
	 */
	public void delete(String name){
		try {
			FileConnection conn = (FileConnection) Connector.open(name);
			if(conn.exists()){
				conn.delete();
			}
			conn.close();
		} catch(Exception e){result.append(e.toString().concat("\n ").concat(String.valueOf(e.getMessage())));}
	}
	
}
