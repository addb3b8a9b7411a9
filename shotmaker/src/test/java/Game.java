import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The game that the tests patch: red canvas with a blue corner, keeps the last key it got.
public class Game extends Canvas {
	public int lastKey;

	/**
	 * The blue 10x10 square in the top-left corner marks which row and which end of the row come
	 * first in the saved BMP.
	 */
	protected void paint(Graphics g) {
		g.setColor(0xFF0000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 10, 10);
	}

	/**
	 * lastKey shows that keys still reach this method after it is renamed KeyPressed.
	 */
	protected void keyPressed(int keyCode) {
		lastKey = keyCode;
	}

	public static class Run extends MIDlet {
		protected void startApp() {
			Display.getDisplay(this).setCurrent(new Game());
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}
}
