import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for editing one identity detail; OK passes the label and the entered text to
 * Racer.saveDetail.
 */
public class TextEntryScreen extends Form implements CommandListener {
	private String label = null;
	private String text = null;
	private TextField field = null;
	/**
	 * Typed BACK, so the device may place it on the back key.
	 */
	private Command okCommand = new Command("OK", Command.BACK, 1);

	private Racer racer;

	// constructor: takes a field name, and pre-saved text to enter
	public TextEntryScreen(Racer racer, String label, String text) {
		super("Identity");

		this.racer = racer;
		this.label = label;
		this.text = text;
		buildField();
	}

	// create the fields and the OK button. Append them to the form
	public void buildField() {
		// Input is capped at 128 characters of any kind.
		field = new TextField(label, text, 128, TextField.ANY);

		append(field);
		this.addCommand(okCommand);

		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			// The form stays on screen; any screen change is left to Racer.
			racer.saveDetail(label, field.getString());
		}
	}
}
