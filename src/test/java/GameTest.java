/*
 * Each test wipes the saved game, starts Racer in the emulator through Phone and then works the
 * menus the way a player would: wait for a List by its title, pick an item or press a soft key,
 * and check the items or the texts that come back. Progress lives in the record store between
 * runs, so tests that quit and start again check what was saved. A test that ends with the MIDlet
 * still running quits it, so the next start gets a new instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus, as a new player finds them: each test starts the game as the emulator does. */
public class GameTest {
	/**
	 * Phone.waitFor matches a List by its title, so this is the title of the main menu.
	 */
	static final String MAIN = "Global Grand Prix";

	@Before
	public void newPhone() {
		// Deleting the record store file before the start means no cash, parts, standings or
		// identity carry over from an earlier test.
		Phone.wipe();
	}

	@After
	public void quit() {
		// A test such as the Quit one has already ended the MIDlet, and then it has no context
		// left to quit.
		if (MIDletBridge.getMIDletContext(Phone.racer) != null) Phone.racer.quitApp();
	}

	@Test
	public void startsWithTheSplashThenTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitFor(GameCanvas.class);
		Phone.waitFor(MAIN);
		// The default JAD sets no network attribute, and the menu here includes the global time
		// trial, unlike the list checked when the attribute is false.
		assertEquals(Arrays.asList("Race 1 of 9", "My car", "Standings", "Global time trial", "Instructions", "About", "Quit"), Phone.items());
	}

	@Test
	public void carDetailsShowTheLevelsThenReturnToMyCar() throws Exception {
		Phone.start();
		Phone.waitFor(MAIN);
		Phone.pick("My car");
		Phone.waitFor("My car");
		Phone.pick("View details");
		// The details appear on a GameCanvas. The wait that follows expects that canvas to hand
		// back to the My car list without any key being pressed.
		Vector texts = Phone.texts(Phone.waitFor(GameCanvas.class));
		assertEquals(Arrays.asList("Car details", "Turbos:  0/3", "Engine:  0/3", "Tuning:  0/3", "Brakes:  0/3"), texts);
		Phone.waitFor("My car");
	}

	@Test
	public void withNoCashNoPartCanBeBought() throws Exception {
		Phone.start();
		Phone.waitFor(MAIN);
		Phone.pick("My car");
		Phone.waitFor("My car");
		Phone.pick("Buy parts");
		// A wiped game starts with no cash, so every purchase below must be refused.
		Phone.waitFor("Cash: $0");
		String[][] parts = { { "Turbos $5k", "$5000" }, { "Engine $4k", "$4000" }, { "Tuning $2k", "$2000" }, { "Brakes $1k", "$1000" } };
		for (int i = 0; i < parts.length; i++) {
			Phone.pick(parts[i][0]);
			// Each refusal names that part's price, after which the buy list comes back.
			assertEquals(Arrays.asList("You can't afford", parts[i][1]), Phone.texts(Phone.waitFor(GameCanvas.class)));
			Phone.waitFor("Cash: $0");
		}
		// A zero total of the four levels shows that no refused pick raised any of them.
		assertEquals(0, Phone.racer.turboLevel + Phone.racer.engineLevel + Phone.racer.tuningLevel + Phone.racer.brakeLevel);
		Phone.press("Back");
		Phone.waitFor("My car");
	}

	@Test
	public void standingsListTheFiveDriversByPoints() throws Exception {
		Phone.start();
		Phone.waitFor(MAIN);
		// Calling finishRace directly skips the driving: second place in 90000 ms. The standings
		// check below expects this to give the player 8 points.
		Phone.racer.finishRace(2, 90000);
		Phone.waitFor(GameCanvas.class);
		Phone.waitFor(MAIN);
		Phone.pick("Standings");
		String text = Phone.describe(Phone.waitFor(MessageForm.class));
		// describe prints the class and title before a colon. The text after it is split into
		// lines, one per driver, which assumes neither the class nor the title holds a colon.
		String[] lines = text.substring(text.indexOf(':') + 1).split("\n");
		assertEquals(5, lines.length);
		assertTrue(text, text.contains("Player 1: 8pts"));
		for (int i = 0; i < 5; i++) {
			assertTrue(lines[i], lines[i].startsWith((i + 1) + ") "));
			// Each line's points must be no more than those of the line above it, so the order is
			// by points, highest first.
			if (i > 0) assertTrue(text, points(lines[i - 1]) >= points(lines[i]));
		}
	}

	/**
	 * Takes the number between the last space and "pts". For "1) Player 1: 8pts" that is "8",
	 * which gives 8.
	 */
	static int points(String line) {
		return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1, line.indexOf("pts")));
	}

	@Test
	public void instructionsAndAboutGoBackToTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitFor(MAIN);
		Phone.pick("Instructions");
		assertTrue(Phone.describe(Phone.waitFor(MessageForm.class)).contains("keys 1 or 4 for left"));
		Phone.press("Back");
		Phone.waitFor(MAIN);
		Phone.pick("About");
		String about = Phone.describe(Phone.waitFor(MessageForm.class));
		assertTrue(about, about.contains("Global Grand Prix (1.0.0)"));
		Phone.press("Back");
		Phone.waitFor(MAIN);
	}

	@Test
	public void identityIsSavedAndKeptAfterARestart() throws Exception {
		// Save a name and a location, then quit. The restart below must read both back from the
		// record store.
		startAtIdentity();
		enter("My name", "Ann Driver");
		enter("My location", "Wales");
		Phone.press("Back");
		Phone.waitFor("Global TT");
		Phone.racer.quitApp();

		startAtIdentity();
		Phone.pick("My name");
		// The entry field opens holding the saved string, not an empty one.
		assertEquals("Ann Driver", ((TextField) ((TextEntryScreen) Phone.waitFor(TextEntryScreen.class)).get(0)).getString());
		Phone.press("OK");
		Phone.waitFor("Identity");
		Phone.pick("My location");
		assertEquals("Wales", ((TextField) ((TextEntryScreen) Phone.waitFor(TextEntryScreen.class)).get(0)).getString());
	}

	static void startAtIdentity() throws Exception {
		Phone.start();
		Phone.waitFor(MAIN);
		Phone.pick("Global time trial");
		Phone.waitFor("Global TT");
		Phone.pick("Identity");
		Phone.waitFor("Identity");
	}

	static void enter(String item, String text) throws Exception {
		Phone.pick(item);
		TextEntryScreen screen = (TextEntryScreen) Phone.waitFor(TextEntryScreen.class);
		((TextField) screen.get(0)).setString(text);
		Phone.press("OK");
		// Each save is confirmed by a "Done" alert before the Identity list returns.
		assertEquals("Done", ((Alert) Phone.waitFor(Alert.class)).getString());
		Phone.waitFor("Identity");
	}

	@Test
	public void quitEndsTheMidlet() throws Exception {
		Racer racer = Phone.start();
		Phone.waitFor(MAIN);
		Phone.pick("Quit");
		// Polls up to 40 times 50 ms, two seconds, for the emulator to drop the MIDlet's context.
		for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(racer) != null; i++) Thread.sleep(50);
		assertNull(MIDletBridge.getMIDletContext(racer));
	}

	@Test
	public void withoutTheNetworkThereIsNoGlobalTimeTrial() throws Exception {
		// The extra JAD line turns off the network, and the global time trial item disappears from
		// the menu.
		Phone.start("Atatio-Network-Aware: false");
		Phone.waitFor(MAIN);
		assertEquals(Arrays.asList("Race 1 of 9", "My car", "Standings", "Instructions", "About", "Quit"), Phone.items());
	}

	@Test
	public void onceItsLifetimeIsOverTheGameHasExpired() throws Exception {
		Racer racer = Phone.start("Atatio-Game-Lifetime: 2");
		Phone.waitFor(MAIN);
		assertTrue(racer.installMinutes > 0);
		// Moves the recorded install time back 121 minutes. The test expects that, with a lifetime
		// of 2, the next start finds the game expired.
		racer.installMinutes -= 121;
		// Saved explicitly so that the restart loads the shifted install time.
		racer.saveState();
		racer.quitApp();

		Phone.start("Atatio-Game-Lifetime: 2");
		Phone.waitFor("Game Expired");
		assertEquals(Arrays.asList("Game expired", "Quit"), Phone.items());
		Phone.pick("Game expired");
		String about = Phone.describe(Phone.waitFor(MessageForm.class));
		// The expiry text counts 0 days left, and Back returns to the same two-item menu rather
		// than to the full one.
		assertTrue(about, about.contains("Game expires in 0 day(s)"));
		Phone.press("Back");
		Phone.waitFor("Game Expired");
		assertEquals(Arrays.asList("Game expired", "Quit"), Phone.items());
	}
}
