/*
 * Shows a full-screen splash with a background, at most one sprite and any number of text strings,
 * then hands control back to the Racer after a delay. Text items live in four parallel Vectors
 * that addText extends together and paint reads by index. start launches a thread that paints
 * once, waits, clears the thread field and calls the Racer method chosen by nextAction. The
 * setters should run before start, since run copies the delay when it begins and paint reads the
 * fields on each repaint.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	private Display display = null;
	private Racer racer = null;
	private Image sprite = null;

	private int spriteX;
	private int spriteY;
	private int spriteAnchor;

	// text items with their positions and anchors
	private Vector texts = new Vector();
	/**
	 * xs, ys and anchors stay parallel to texts, so index i in all four describes the same string.
	 */
	private Vector xs = new Vector();
	private Vector ys = new Vector();
	private Vector anchors = new Vector();

	private int delay = 2000;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Only used when backgroundImage is null.
	 */
	private int color = 0x00FFFFFF;
	// backdrop image
	public Image backgroundImage = null;

	private volatile Thread thread = null;
	/**
	 * 1 calls handleCommand(9), 2 calls handleCommand(1), 3 calls startRace, and any other value,
	 * including the default 0, shows the main menu.
	 */
	private int nextAction = 0;


	public void setFont(Font font) {
		this.font = font;
	}

	public GameCanvas(Racer racer, Display display) {
		this.display = display;
		this.racer = racer;
	}

	// what to show once the delay has passed
	public void setNextAction(int action) {
		nextAction = action;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void paint(Graphics g) {
		// bg image
		if (backgroundImage != null) {
			// draw the image (if we have one)
			g.drawImage(backgroundImage, 0, 0, g.TOP | g.LEFT);
		} else {
			// The fill colour is used only when there is no background image, and it covers the
			// whole canvas.
			g.setColor(color);
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		// text for canvas
		g.setColor(0x00000000);

		if (sprite != null) {
			// The sprite is drawn before the strings, so text always paints on top of it.
			g.drawImage(sprite, spriteX, spriteY, spriteAnchor);
		}

		g.setFont(font);


		for (int i = 0; i < texts.size(); i++) {
			g.drawString((String) texts.elementAt(i),
					((Integer) xs.elementAt(i)).intValue(),
					((Integer) ys.elementAt(i)).intValue(),
					((Integer) anchors.elementAt(i)).intValue());
		}
	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		thread = null;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void addImage(int x, int y, Image sprite, int anchor) {
		spriteX = x;
		spriteY = y;
		this.sprite = sprite;
		spriteAnchor = anchor;
	}

	public void addText(int x, int y, String text, int anchor) {
		xs.addElement(new Integer(x));
		ys.addElement(new Integer(y));
		texts.addElement(text);
		anchors.addElement(new Integer(anchor));
	}

	public void run() {
		// The delay is copied once, so a setDelay call made after start does not change the
		// running wait.
		int delay = this.delay;
		long now;
		Thread thisThread = Thread.currentThread();

		try {
			while (thisThread == thread) {
				now = System.currentTimeMillis();
				this.repaint();
				serviceRepaints();

				// The wait is skipped only if painting alone took the full delay; otherwise it
				// waits the whole delay again, so a 300 ms paint with a 2000 ms delay gives about
				// 2300 ms in all.
				if (System.currentTimeMillis() - now < delay) {
					synchronized (this) {
						wait(delay);
					}
				}
				// Clearing the thread field ends the loop after this pass, so the next screen is
				// chosen exactly once.
				stop();
				//will pass on a special number for which thing to go to next, each time
				if (nextAction == 1) {
					racer.handleCommand(9);
				} else if (nextAction == 2) {
					racer.handleCommand(1); //my car menu
				} else if (nextAction == 3) {
					racer.startRace();
				} else {
					racer.showMainMenu(); //main menu
				}
			}
		} catch (InterruptedException e) {
		}
	}
}
