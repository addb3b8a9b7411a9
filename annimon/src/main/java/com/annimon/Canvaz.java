/*
 * A base canvas that sends paint and other key presses to the Paint and KeyPressed hooks, which
 * subclasses override. Two key codes instead start a screenshot. On a new thread, paint runs again
 * into an off-screen image. BMP_Writer then saves it under a name built from the time of day plus
 * a random digit. The folder depends on the platform name, with a second folder tried if the first
 * save throws.
 */
package com.annimon;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Canvaz extends Canvas {

    protected void keyPressed(int keyCode) {
        // Key codes -10 and -26 take a screenshot of the canvas
        if (keyCode == -10 || keyCode == -26) {
            // The render and file write run off the event thread, so the key handler returns at
            // once.
            new Thread() {
                public void run() {
                    Image SaveImage = Image.createImage(getWidth(), getHeight());
                    Graphics gr = SaveImage.getGraphics();
                    Canvaz.this.paint(gr);
                    System.gc();
                    String digit = Integer.toString(Canvaz.this.RandomInt(10));
                    final String info = System.getProperty("microedition.platform").toLowerCase();
                    if (info.startsWith("nokia")) {
                        try {
                            // BMP_Writer rethrows I/O errors as RuntimeException, so this catch
                            // covers a failed first folder.
                            Canvaz.this.saveImage(SaveImage, "/C:/predefgallery/predefphotos/CD_" + Canvaz.this.getTime() + digit);
                        } catch (Exception e) {
                            Canvaz.this.saveImage(SaveImage, "/E:/CD_" + Canvaz.this.getTime() + digit);
                        }
                    } else {
                        try {
                            Canvaz.this.saveImage(SaveImage, "/e:/CD_" + Canvaz.this.getTime() + digit);
                        } catch (Exception e) {
                            Canvaz.this.saveImage(SaveImage, "/c:/other/CD_" + Canvaz.this.getTime() + digit);
                        }
                    }
                    System.gc();
                }
            }.start();
        } else KeyPressed(keyCode);
    }

    /**
     * Each field is zero-padded, so 9:05:30 gives 09_05_30_. The trailing underscore separates the
     * time from the random digit.
     */
    final String getTime() {
        StringBuffer sb = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        int tmp = cal.get(Calendar.HOUR_OF_DAY);
        if (tmp <= 9) sb.append('0');
        sb.append(tmp).append('_');
        tmp = cal.get(Calendar.MINUTE);
        if (tmp <= 9) sb.append('0');
        sb.append(tmp).append('_');
        tmp = cal.get(Calendar.SECOND);
        if (tmp <= 9) sb.append('0');
        sb.append(tmp).append('_');
        return sb.toString();
    }

    protected void saveImage(Image image, String filename) {
        BMP_Writer bw = new BMP_Writer();
        bw.run(image, "file://" + filename);
    }

    protected int RandomInt(int bound) {
        // The unsigned shift clears the sign bit, so the result lies in 0 to bound - 1.
        return (new Random().nextInt() >>> 1) % bound;
    }

    protected void paint(Graphics g) {
        Paint(g);
    }

    protected void KeyPressed(int keyCode) {
    }

    protected void Paint(Graphics g) {
    }    
}
