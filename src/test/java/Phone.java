import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in headless MicroEmulator, in this JVM, and works its screens as a player would. */
public class Phone {
	public static Racer racer;

	/** Forgets all progress, as on a phone where the game was never run. */
	public static void wipe() {
		new File(System.getProperty("user.home"), ".microemulator/suite-null/GGPX.rs").delete();
	}

	/** Starts Racer with the shipped JAD's attributes plus extra "Name: value" lines. */
	public static Racer start(String... attributes) throws Exception {
		File jad = File.createTempFile("racer", ".jad");
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Global Grand Prix,,Racer\nMIDlet-Name: Global Grand Prix\nMIDlet-Vendor: Sample Studios\nMIDlet-Version: 1.0.0\n");
		for (String attribute : attributes) {
			out.write(attribute + "\n");
		}
		out.close();
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		final String[] args = { "--rms", "file", "--appclassloader", "system", "Racer", "--propertiesjad", jad.getPath() };
		new Thread() {
			public void run() {
				Headless.main(args);
			}
		}.start();
		for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null); i++) {
			Thread.sleep(50);
		}
		racer = (Racer) MIDletBridge.getCurrentMIDlet();
		return racer;
	}

	public static Displayable current() {
		return Display.getDisplay(racer).getCurrent();
	}

	/** Waits until the current screen is a List with this title, or a screen of this class. */
	public static Displayable waitFor(Object titleOrClass) throws Exception {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (d != null && (d instanceof List && titleOrClass.equals(d.getTitle()) || titleOrClass == d.getClass())) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("never showed " + titleOrClass + ", showing " + describe(current()));
	}

	/** Waits until the current screen is a List that holds this item. */
	public static Vector waitForItem(String item) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (current() instanceof List && items().contains(item)) return items();
			Thread.sleep(50);
		}
		throw new AssertionError("never listed " + item + ", showing " + describe(current()));
	}

	public static String describe(Displayable d) {
		if (d == null) return "nothing";
		StringBuffer text = new StringBuffer(d.getClass().getName() + " \"" + d.getTitle() + "\":");
		if (d instanceof List) {
			for (int i = 0; i < ((List) d).size(); i++) text.append(" [" + ((List) d).getString(i) + "]");
		}
		if (d instanceof Form) {
			for (int i = 0; i < ((Form) d).size(); i++) {
				if (((Form) d).get(i) instanceof StringItem) text.append(((StringItem) ((Form) d).get(i)).getText());
			}
		}
		return text.toString();
	}

	/** The texts a GameCanvas shows. */
	public static Vector texts(Displayable canvas) throws Exception {
		Field texts = GameCanvas.class.getDeclaredField("texts");
		texts.setAccessible(true);
		return (Vector) texts.get(canvas);
	}

	/** The items of the current List, in order. */
	public static Vector items() {
		List list = (List) current();
		Vector items = new Vector();
		for (int i = 0; i < list.size(); i++) items.addElement(list.getString(i));
		return items;
	}

	/** Picks an item of the current List, as Enter does. */
	public static void pick(String item) throws Exception {
		List list = (List) current();
		int index = items().indexOf(item);
		if (index < 0) throw new AssertionError(item + " is not in " + describe(list));
		list.setSelectedIndex(index, true);
		listener(list).commandAction(List.SELECT_COMMAND, list);
	}

	/** Presses the soft key with this label ("Back", "OK") on the current screen. */
	public static void press(String label) throws Exception {
		Displayable d = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = (Vector) commands.invoke(d);
		for (int i = 0; i < all.size(); i++) {
			Command command = (Command) all.elementAt(i);
			if (command.getLabel().equals(label)) {
				listener(d).commandAction(command, d);
				return;
			}
		}
		throw new AssertionError("no " + label + " on " + describe(d));
	}

	static CommandListener listener(Displayable d) throws Exception {
		Method get = Displayable.class.getDeclaredMethod("getCommandListener");
		get.setAccessible(true);
		return (CommandListener) get.invoke(d);
	}
}
