import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Builds a fresh LCDUI List for the current screen each time it changes and maps a selected item
 * back to its index in labels, which is what Racer.handleCommand receives.
 */
public class Menu implements CommandListener {
	private Display display = null;
	private Racer racer = null;
	private List list = null;

	public final static int MAIN = 0;
	public final static int CAR = 1;
	public final static int PARTS = 2;
	public final static int GLOBAL_TT = 3;
	public final static int IDENTITY = 4;
	public final static int EXPIRED = 5;
	public final static int QUIT = 6;

	/**
	 * Indexes titles and savedIndexes, so it must stay within 0..EXPIRED; QUIT has no title or
	 * saved slot.
	 */
	private int screen = MAIN;
	private String[] titles = {
			"",
			"My car",
			"Buy parts",
			"Global TT",
			"Identity",
			"Game Expired"
	};
	/**
	 * Positions are command numbers passed to Racer.handleCommand, so reordering or inserting
	 * entries changes which action each item triggers.
	 */
	private String[] labels = { "Race 1 of 9", "My car", "Standings",
			"Global time trial", "Instructions", "About", "Quit",
			"Game expired", "View details", "Buy parts", "Turbos $5k",
			"Engine $4k", "Tuning $2k", "Brakes $1k", "List tracks", "Identity",
			"Fastest times", "My name", "My location" };

	private Command backCommand = new Command("Back", Command.BACK, 1);

	// list of indexes for saving which item was selected on a screen (so you
	// return to it)
	private int[] savedIndexes = new int[6];

	public Menu(Racer racer, Display display) {
		this.display = display;
		this.racer = racer;
		// The main screen title comes from Racer rather than the empty placeholder in titles.
		titles[MAIN] = this.racer.title;
		for (int i = 0; i < savedIndexes.length; i++) {
			savedIndexes[i] = 0;
		}
		buildList();
	}

	public void setTrack(int x) { // shows the current race number
		// Replaces labels[0] with a new String, so only the list rebuilt below shows the new text;
		// lists built earlier keep the old one.
		labels[0] = new StringBuffer().append("Race ").append(x).append(
				" of 9").toString();
		buildList();
	}

	private void buildList() {
		// Never changed before the check below, so the saved index is always used.
		int index = -1;
		// the parts screen title shows the cash
		if (screen == PARTS) {
			// Refreshed on every rebuild so the cash shown is current when the parts screen opens.
			titles[PARTS] = racer.getCashLabel();
		}

		list = new List(titles[screen], List.IMPLICIT);

		// Add either main options (home screen), or set up a screen
		// with labels and a back button. The labels array stores text
		// for all items, and you pull them out
		// for the type of list you're making.
		switch (screen) {
		case MAIN:
			// 0 is the race label!
			list.append(labels[0], null);
			list.append(labels[1], null);
			list.append(labels[2], null);
			// 3 is Global TT, only shown when online play is enabled
			if (racer.onlineEnabled) {
				list.append(labels[3], null);
			}

			list.append(labels[4], null);
			list.append(labels[5], null);
			list.append(labels[6], null);
			break;
		case CAR:
			list.append(labels[8], null); // View details
			list.append(labels[9], null); // Buy parts
			list.addCommand(backCommand);
			break;
		case PARTS:
			list.append(labels[10], null);
			list.append(labels[11], null);
			list.append(labels[12], null);
			list.append(labels[13], null);
			list.addCommand(backCommand);
			break;
		case GLOBAL_TT:
			list.append(labels[14], null);
			// Fastest times (16) is listed before Identity (15), so list position differs from
			// label order here.
			list.append(labels[16], null);
			list.append(labels[15], null);
			list.addCommand(backCommand);
			break;
		case IDENTITY:
			list.append(labels[17], null);
			list.append(labels[18], null);
			list.addCommand(backCommand);
			break;
		case EXPIRED:
			// The expired screen has no Back command, leaving only the expiry notice and Quit.
			list.append(labels[7], null);
			list.append(labels[6], null);
			break;
		}

		if (index == -1) {
			index = savedIndexes[screen];
			// A saved position is used once; returning to the same screen later starts at the top
			// unless a new selection was saved.
			savedIndexes[screen] = 0;
		}

		list.setSelectedIndex(index, true);
		list.setCommandListener(this);
	}

	public void setMenu(int x) { // shows a sub-menu (car, parts, etc.)
		// Once EXPIRED is reached the menu can never leave it.
		if (screen != EXPIRED) {
			screen = x;
			buildList();
		}
	}

	public List getScreen() {
		return list;
	}

	public void commandAction(Command command, Displayable displayable) {
		List list = (List) display.getCurrent();
		// Reads the displayed list rather than the field, so it assumes a List is current when a
		// command arrives.
		String specificLabel = list.getString(list.getSelectedIndex());

		if (command != backCommand) {
			// we select something by moving up and down around the
			// menus using the option keys
			// This pulls out what should be taken as the user's selection
			// by the program.
			savedIndexes[screen] = list.getSelectedIndex();

			for (int i = 0; i < labels.length; i++) {
				// Compares references, not text: it matches only because the list items are the
				// same String objects taken from labels.
				if (specificLabel == labels[i]) {
					racer.handleCommand(i);
				}
			}
		} else {
			// activate the right back command
			if (screen == CAR || screen == GLOBAL_TT) {
				racer.showMainMenu();
			} else if (screen == PARTS) {
				// Back from parts returns to the car screen (label 1).
				racer.handleCommand(1); // my car
			} else if (screen == IDENTITY) {
				// Back from identity returns to Global TT (label 3).
				racer.handleCommand(3); // global TT
			}
		}
	}

}
