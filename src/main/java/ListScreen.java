/*
 * Builds an implicit LCDUI list titled with the owner's title and maps each selected row back to a
 * numeric id. addEntry appends the label to the screen and keeps labels and ids as parallel
 * vectors at the same index. commandAction searches labels for the selected row's text and hands
 * the id at that index to owner.openEntry, while Back returns to the main menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ListScreen implements CommandListener
{
	private Display display = null;
	private Racer owner = null;
	private List list = null;
    /**
     * Must stay the same length as ids; only addEntry and buildList change either vector.
     */
    private Vector labels = new Vector();
	private Vector ids = new Vector();
    private Command backCommand = new Command("Back", Command.BACK, 1);

	//Constructor
    public ListScreen(Racer owner, Display display)
    {
    	this.display = display;
    	this.owner = owner;
    	buildList();
    }
	
	//Builds the list
    private void buildList()
    {
    	list = new List(owner.getTitle(), List.IMPLICIT);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        labels.removeAllElements();
        ids.removeAllElements();
    }
    
    public void addEntry(String label, int id)
    {
    	list.append(label, null);
    	labels.addElement(label);
    	ids.addElement(new Integer(id));
    }

    public List getScreen() 
    {
    	return list;
    }

    //Handles the Back command and list selections
    public void commandAction(Command command, Displayable displayable) 
    {
    	List currentDisplay = (List)display.getCurrent();
        if (command != backCommand) 
        {
            String label = currentDisplay.getString(currentDisplay.getSelectedIndex());
        	//List element was selected
        	for (int index = 0; index < labels.size(); ++index)
        	{
            	// The first matching label wins, so duplicate labels always open the id added
            	// first.
            	if (label == labels.elementAt(index))
                {
                	owner.openEntry((Integer)ids.elementAt(index));
               		break;
                }
        	}
        } 
        else
        {
        	owner.showMainMenu();
        }
    }
}
