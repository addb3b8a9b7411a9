package javay.microedition.lcdui;

// The MIDlet's main screen: a plain javax.microedition.lcdui.List.
public class List extends javax.microedition.lcdui.List {
	public List(String title, int listType) {
		super(title, listType);
	}
}
