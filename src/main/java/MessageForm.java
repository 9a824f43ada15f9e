import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// utility class for alert-like screens
public class MessageForm extends Form implements CommandListener {
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command okCommand = new Command("OK", Command.OK, 1);
	private Racer racer;
	/**
	 * 0 means plain back to the main menu; 1 to 3 select the screen for Back and OK.
	 */
	private int action = 0;

	// simple alert just says "go back"
	public MessageForm(Racer racer, String message) {
		super(message);

		this.racer = racer;
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	// constructor for alert with OK button (a prompt, so you can make a
	// choice)

	// allows us to specify an action, so when we click OK, we can return to
	// the correct screen
	public MessageForm(Racer racer, String message, boolean prompt, int action) {
		super(message);
		this.racer = racer;
		this.action = action;
		this.addCommand(backCommand);

		if (prompt) {
			this.addCommand(okCommand);
		}

		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		// back-- shows the main menu
		if (command == backCommand) {
			// Within a Global TT flow, Back returns to that screen rather than the main menu.
			if (action == 1)
				racer.handleCommand(3); // global time trial
			else
				racer.showMainMenu();

			// ok-- carry out the chosen action
		} else if (command == okCommand) {
			if (action == 1) {
				// 14 is the "List tracks" label index in Menu.
				racer.handleCommand(14);
			} // list tracks
			else if (action == 2) {
				racer.restartChampionship();
			} // pick car
			else if (action == 3) {
				racer.showTrackIntro();
			} // pick track
		}
	}
}
