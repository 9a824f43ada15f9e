/*
 * Runs the Global time trial menus against a local GameServer. The JVM's HTTP proxy settings point
 * at the server, so the game's web requests reach it. Setup wipes the saved game, starts Racer,
 * saves a name and a location, and goes back to the main menu; teardown stops the server and quits
 * the game. Tests check results either through the server's own URLs, such as time.php and
 * submit.php, or by reading its fastest table through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The Global time trial against the game server's stand-in, started on a free port of this machine. */
public class OnlineTest {
	static final String MAIN = "Global Grand Prix";
	GameServer server;
	Racer racer;

	@Before
	public void serverAndPlayer() throws Exception {
		// Port 0 lets the server take any free port, which port() then reports.
		server = GameServer.start(0);
		// The standard proxy properties send this JVM's URL connections to the server, so the game
		// reaches it whatever host the game names.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.port());
		Phone.wipe();
		racer = Phone.start();
		Phone.waitFor(MAIN);
		// saveDetail shows the Identity list, which must appear before the main menu is brought
		// back.
		racer.saveDetail("Name", "Ann Driver");
		racer.saveDetail("Location", "Wales");
		Phone.waitFor("Identity");
		racer.showMainMenu();
		Phone.waitFor(MAIN);
	}

	@After
	public void stop() {
		// Stopping the server after each test lets the next one start a new server on a new free
		// port.
		server.stop();
		if (MIDletBridge.getMIDletContext(racer) != null) racer.quitApp();
	}

	/** Picks a menu item that connects: the "Connecting..." screen stands in until the answer comes. */
	void connect(String item) throws Exception {
		Phone.pick(item);
		// The loading screen must be in place as soon as the pick returns, before any answer has
		// arrived.
		assertTrue(RaceTest.field(racer, "loadingScreen") instanceof LoadingScreen);
	}

	void open(String item) throws Exception {
		Phone.pick("Global time trial");
		Phone.waitFor("Global TT");
		connect(item);
	}

	/**
	 * Reads the server's answer for one race id, one byte per char. It stays empty until a time
	 * has been submitted for that race, and then holds the location, the name and the time in ms,
	 * one per line.
	 */
	String fastest(int race) throws Exception {
		InputStream in = new URL("http://localhost:" + server.port() + "/games/racer/time.php?id=" + race).openStream();
		StringBuffer text = new StringBuffer();
		for (int c; (c = in.read()) != -1;) text.append((char) c);
		return text.toString();
	}

	@Test
	public void anOnlineRaceIsDownloadedRacedAndItsTimeSubmitted() throws Exception {
		open("List tracks");
		assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Track 4", "Track 5", "More races"), Phone.waitForItem("Track 1"));
		connect("Track 1");
		Driver driver = new Driver((RaceCanvas) Phone.waitFor(RaceCanvas.class), true);
		assertEquals(3, driver.race.track.lapCount);
		driver.drive(0);
		String message = ((Alert) Phone.waitFor(Alert.class)).getString();
		assertTrue(message, message.matches("Your time\n\\d:\\d\\d\\.\\d"));
		Phone.waitForItem("Global time trial");
		// The time is submitted in the background, so this polls up to 100 times 50 ms for it to
		// appear.
		for (int i = 0; i < 100 && fastest(1).length() == 0; i++) Thread.sleep(50);
		String[] best = fastest(1).split("\n");
		assertEquals(Arrays.asList("Wales", "Ann Driver"), Arrays.asList(best[0], best[1]));
		// "Your time\n" is 10 characters long, so what is left is the time, for example "1:23.4",
		// which must match the ms the server stored.
		assertEquals(message.substring(10), racer.formatTime(Long.parseLong(best[2])));
		// An online race pays no cash and does not advance the championship.
		assertEquals("Cash: $0", racer.getCashLabel());
		assertEquals("Race 1 of 9", Phone.items().elementAt(0));
	}

	@Test
	public void fastestTimesShowTheBestTimeSubmittedForATrack() throws Exception {
		// Two times are submitted straight to the server for track 2, with c as the time in ms.
		// Only the faster one is listed: 83450 ms shows as 1:23.4.
		new URL("http://localhost:" + server.port() + "/games/racer/submit.php?g=3510i&a=Bo+Racer&b=Peru&c=83450&d=2&e=1.0.0&f=x").openStream().close();
		new URL("http://localhost:" + server.port() + "/games/racer/submit.php?g=3510i&a=Slow&b=Chad&c=93450&d=2&e=1.0.0&f=x").openStream().close();
		open("Fastest times");
		Phone.waitForItem("Track 2");
		Phone.pick("Track 2");
		String text = Phone.describe(Phone.waitFor(MessageForm.class));
		assertTrue(text, text.endsWith("Fastest time\n\nPeru\nBo Racer\n1:23.4"));
		Phone.press("Back");
		Phone.waitForItem("Global time trial");
	}

	@Test
	public void aNameInAnyScriptReachesTheServerAsTyped() throws Exception {
		// A name with a Latin accent and a Greek letter must reach the server's table unchanged,
		// at index 1 of the stored entry.
		racer.saveDetail("Name", "Zo\u00eb \u03a9mega");
		racer.submitTime(1, 83450);
		Hashtable fastest = (Hashtable) RaceTest.field(server, "fastest");
		for (int i = 0; i < 100 && fastest.isEmpty(); i++) Thread.sleep(50);
		assertEquals("Zo\u00eb \u03a9mega", ((String[]) fastest.elements().nextElement())[1]);
	}

	@Test
	public void backLeavesAListTheServerAnsweredEmpty() throws Exception {
		// An empty answer leaves a list with no items, and Back must still lead out of it.
		racer.showRaceList("");
		for (int i = 0; i < 100 && Phone.items().size() > 0; i++) Thread.sleep(50);
		Phone.press("Back");
		Phone.waitForItem("Global time trial");
	}

	@Test
	public void anEntryWithIdMinusOneOpensTheListItPointsTo() throws Exception {
		open("List tracks");
		Phone.waitForItem("More races");
		connect("More races");
		// The "More races" entry opens the second list, tracks 6 to 9.
		assertEquals(Arrays.asList("Track 6", "Track 7", "Track 8", "Track 9"), Phone.waitForItem("Track 6"));
		Phone.press("Back");
		Phone.waitForItem("Global time trial");
	}

	@Test
	public void withoutTheServerTheListsAreNotAvailableAndAskAgain() throws Exception {
		// With the server gone, both lists show a single "Not available" item. Picking it tries
		// again: the test waits up to ten seconds for the screen to change, then expects the same
		// item once more.
		server.stop();
		String[] lists = { "List tracks", "Fastest times" };
		for (int i = 0; i < lists.length; i++) {
			open(lists[i]);
			assertEquals(Arrays.asList("Not available"), Phone.waitForItem("Not available"));
			Displayable first = Phone.current();
			connect("Not available");
			for (int wait = 0; wait < 200 && Phone.current() == first; wait++) Thread.sleep(50);
			Phone.waitForItem("Not available");
			Phone.press("Back");
			Phone.waitForItem("Global time trial");
		}
	}
}
