/*
 * Tests the championship. Some races are driven tick by tick through RaceCanvas by a Driver.
 * Others jump straight to finishRace, or build a race on a track outside the menus. Each test
 * wipes the saved game and starts at the main menu. The reflective helpers field and set read and
 * write private state of the game and of the race, and the other test classes use them too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The championship: races driven tick by tick through RaceCanvas, and the rules behind them. */
public class RaceTest {
	static final String MAIN = "Global Grand Prix";
	Racer racer;

	@Before
	public void newPlayer() throws Exception {
		Phone.wipe();
		racer = Phone.start();
		Phone.waitFor(MAIN);
	}

	@After
	public void quit() {
		if (MIDletBridge.getMIDletContext(Phone.racer) != null) Phone.racer.quitApp();
	}

	/**
	 * getDeclaredField on the object's runtime class finds only fields declared in that class
	 * itself, not inherited ones.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, int value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}

	/** Race from the main menu: the intro, then the race canvas, taken over by a Driver. */
	static Driver race(String item) throws Exception {
		// The intro GameCanvas comes first, then the race. A Driver made with started set to true
		// waits for the game thread and then stops it, so the test's ticks alone move the race.
		Phone.pick(item);
		Phone.waitFor(GameCanvas.class);
		return new Driver((RaceCanvas) Phone.waitFor(RaceCanvas.class), true);
	}

	/** A race on a track of the player's own, outside the menus, with the countdown run down. */
	RaceCanvas onTrack(int number) throws Exception {
		RaceCanvas race = new RaceCanvas(racer, Display.getDisplay(racer));
		race.loadTrack(new Track().loadTrack(number));
		return race;
	}

	@Test
	public void aTopThreeFinishShowsTheResultsAndOpensTheNextRace() throws Exception {
		Phone.pick("Race 1 of 9");
		Vector intro = Phone.texts(Phone.waitFor(GameCanvas.class));
		// The default track record, 5:00.0, is 300000 ms, the value that still holds for track 2
		// in the save test.
		assertEquals(Arrays.asList("Track 1", "Track record", "5:00.0", "Laps 3"), intro);
		assertNotNull(field(Phone.current(), "sprite"));
		Driver driver = new Driver((RaceCanvas) Phone.waitFor(RaceCanvas.class), true);
		driver.drive(0);
		int place = Driver.get(driver.race, "racePlace");
		assertTrue("place " + place, place <= 3);
		Vector results = Phone.texts(Phone.waitFor(GameCanvas.class));
		// trackRecords is indexed by track number, so index 1 is track 1.
		long time = ((long[]) field(racer, "trackRecords"))[1];
		// The expected results follow from the place. For second, they are "Position 2nd", 5 - 2 =
		// 3 thousand dollars and 16 - 8 = 8 points.
		assertEquals(Arrays.asList(place == 1 ? "Winner" : "Position " + RaceCanvas.placeLabels[place], racer.formatTime(time),
				"New Track Record", "", "$" + (5 - place) * 1000, (16 - 4 * place) + " pts."), results);
		Phone.waitFor(MAIN);
		assertEquals("Race 2 of 9", Phone.items().elementAt(0));
		Phone.pick("Standings");
		assertTrue(Phone.describe(Phone.waitFor(MessageForm.class)).contains("Player 1: " + (16 - 4 * place) + "pts"));
		racer.quitApp();

		// A restart must keep the next race, the new record and the prize cash.
		racer = Phone.start();
		Phone.waitFor(MAIN);
		assertEquals("Race 2 of 9", Phone.items().elementAt(0));
		assertEquals(time, ((long[]) field(racer, "trackRecords"))[1]);
		Phone.pick("My car");
		Phone.waitFor("My car");
		Phone.pick("Buy parts");
		Phone.waitFor("Cash: $" + (5 - place) * 1000);
	}

	@Test
	public void fourthOrFifthIsGameOverAndBackToTrackOne() throws Exception {
		// First place on race 1 opens race 2.
		racer.finishRace(1, 100000);
		Phone.waitFor(GameCanvas.class);
		Phone.waitFor(MAIN);
		assertEquals("Race 2 of 9", Phone.items().elementAt(0));
		// Key 5 is held for 1500 ticks first. The test expects the opponents to be well ahead by
		// then, so the finish is 4th or 5th.
		race("Race 2 of 9").drive(1500);
		String message = ((Alert) Phone.waitFor(Alert.class)).getString();
		assertTrue(message, message.matches("Position [45]th\nGame over"));
		Phone.waitFor(MAIN);
		assertEquals("Race 1 of 9", Phone.items().elementAt(0));
	}

	@Test
	public void racingAgainFromTrackOneAsksBeforeClearingTheCar() throws Exception {
		race("Race 1 of 9");
		racer.finishRace(1, 100000);
		Phone.waitFor(GameCanvas.class);
		Phone.waitFor(MAIN);
		race("Race 2 of 9");
		// Race 1 paid $4000 for first place. Finishing race 2 fifth ends the championship.
		racer.finishRace(5, 100000);
		Phone.waitFor(Alert.class);
		Phone.waitFor(MAIN);
		Phone.pick("Race 1 of 9");
		// Back keeps the $4000, while OK clears the cash and starts track 1.
		assertTrue(Phone.describe(Phone.waitFor(MessageForm.class)).contains("Restarting the championship will remove"));
		Phone.press("Back");
		Phone.waitFor(MAIN);
		assertEquals("Cash: $4000", racer.getCashLabel());
		Phone.pick("Race 1 of 9");
		Phone.waitFor(MessageForm.class);
		Phone.press("OK");
		assertEquals("Track 1", Phone.texts(Phone.waitFor(GameCanvas.class)).elementAt(0));
		assertEquals("Cash: $0", racer.getCashLabel());
		// Taking over the race stops its game thread before the test ends.
		new Driver((RaceCanvas) Phone.waitFor(RaceCanvas.class), true);
	}

	@Test
	public void prizeMoneyBuysPartsUpToLevelThree() throws Exception {
		// First place pays $4000, enough for three $1000 brakes. The fourth pick is refused at
		// level 3 and the cash stays at $1000.
		racer.finishRace(1, 100000);
		Phone.waitFor(GameCanvas.class);
		Phone.waitFor(MAIN);
		Phone.pick("My car");
		Phone.waitFor("My car");
		Phone.pick("Buy parts");
		Phone.waitFor("Cash: $4000");
		for (int level = 1; level <= 3; level++) {
			Phone.pick("Brakes $1k");
			assertEquals(Arrays.asList("Brakes bought", level + "/3"), Phone.texts(Phone.waitFor(GameCanvas.class)));
			Phone.waitFor("Cash: $" + (4000 - level * 1000));
		}
		Phone.pick("Brakes $1k");
		assertEquals(Arrays.asList("You have", "3/3"), Phone.texts(Phone.waitFor(GameCanvas.class)));
		Phone.waitFor("Cash: $1000");
		Phone.press("Back");
		Phone.waitFor("My car");
		Phone.pick("View details");
		assertTrue(Phone.texts(Phone.waitFor(GameCanvas.class)).contains("Brakes:  3/3"));
	}

	@Test
	public void keysSteerSlowAndBrakeAndWallsStopTheCar() throws Exception {
		RaceCanvas race = onTrack(1);
		race.carBaseSpeed = new int[4];
		Driver driver = new Driver(race, false);
		// Forty ticks along the route get the car moving before the keys are tested.
		for (int i = 0; i < 40; i++) driver.tick();
		// Keys 1, 4 and game action 2 (Canvas.LEFT) must each lower steerIndex by one, modulo 16.
		// Keys 3, 6 and game action 5 (RIGHT) must each raise it by one. For example, 4 goes to 3
		// with key 4.
		int[] steer = { 49, 52, race.getKeyCode(2), 51, 54, race.getKeyCode(5) };
		for (int k = 0; k < steer.length; k++) {
			int before = Driver.get(race, "steerIndex");
			race.keyPressed(steer[k]);
			race.update();
			race.keyReleased(steer[k]);
			assertEquals("key " + steer[k], (before + (k < 3 ? 15 : 1)) % 16, Driver.get(race, "steerIndex"));
			race.update();
		}
		int speed = Driver.get(race, "speed");
		race.keyPressed(53);
		race.update();
		// Holding 5 for one tick must take exactly 4 off the speed.
		assertEquals(speed - 4, Driver.get(race, "speed"));
		race.keyReleased(53);
		int[] brakes = { 56, race.getKeyCode(6) };
		for (int k = 0; k < brakes.length; k++) {
			speed = Driver.get(race, "speed");
			race.keyPressed(brakes[k]);
			race.update();
			race.keyReleased(brakes[k]);
			// Key 8 and game action 6 (DOWN) must each cut the speed by more than key 5 does.
			assertTrue(Driver.get(race, "speed") < speed - 4);
		}
		// turn to face the wall above the road, and drive at it
		race.keyPressed(52);
		// Eight ticks with key 4 held must bring the heading to 0. In Driver's angle, 0 points
		// toward smaller y, which is up the screen.
		for (int i = 0; i < 8; i++) driver.step();
		race.keyReleased(52);
		assertEquals(0, Driver.get(race, "steerIndex"));
		for (int i = 0; i < 20; i++) driver.step();
		// After 20 ticks against the wall the car is expected to be stuck: 20 more must leave carY
		// unchanged, and no lower than 25.
		int stopped = Driver.get(race, "carY");
		for (int i = 0; i < 20; i++) driver.step();
		assertEquals(stopped, Driver.get(race, "carY"));
		assertTrue("stopped at " + stopped, stopped >= 25);
	}

	@Test
	public void lapsCountOnlyWhenTheCheckpointsArePassedInOrder() throws Exception {
		RaceCanvas race = onTrack(1);
		Driver driver = new Driver(race, false);
		while (Driver.get(race, "carX") < 220) driver.tick();
		assertEquals(0, race.checkpointIndex);
		Vector passed = new Vector();
		while (Driver.get(race, "lapCount") == 0) {
			int before = race.checkpointIndex;
			driver.tick();
			if (race.checkpointIndex != before) passed.addElement(new Integer(race.checkpointIndex));
		}
		// The checkpoints must be passed in the order 1, 2, 3, then 0 on the line, and that last
		// one is where the first lap is counted.
		assertEquals(Arrays.asList(1, 2, 3, 0), passed);
	}

	@Test
	public void placeCountsOpponentsAheadWhenThePlayerEntersANewTile() throws Exception {
		RaceCanvas race = onTrack(1);
		Driver driver = new Driver(race, false);
		// The car sits for 25 ticks with no keys held, and then the opponents' laps are set by
		// hand.
		for (int i = 0; i < 25; i++) driver.step();
		race.carLaps[0] = 1;
		race.carLapArmed[1] = true;
		driver.step();
		// one opponent a lap ahead, one past the circuit's third tile on the same lap, two behind
		assertEquals(3, Driver.get(race, "racePlace"));
		race.carLaps[2] = 1;
		driver.step();
		// A second opponent is now a lap ahead, yet the test expects the place to stay 3 on this
		// step.
		assertEquals(3, Driver.get(race, "racePlace"));
	}

	@Test
	public void finishingPaysPrizeAndPointsAndTheNinthTrackLeadsBackToTheFirst() throws Exception {
		racer.finishRace(3, 100000);
		Vector results = Phone.texts(Phone.waitFor(GameCanvas.class));
		// 100000 ms shows as 1:40.0, which beats the 5:00.0 record, and third place pays $2000 and
		// 4 points.
		assertEquals(Arrays.asList("Position 3rd", "1:40.0", "New Track Record", "", "$2000", "4 pts."), results);
		Phone.waitFor(MAIN);
		assertEquals("Race 2 of 9", Phone.items().elementAt(0));
		assertEquals("Cash: $2000", racer.getCashLabel());
		set(racer, "track", 9);
		((int[]) field(racer, "standings"))[0] = 100;
		// Track 9 with the player on 100 points ends the season as champion and sends the menu
		// back to race 1.
		racer.finishRace(1, 100000);
		results = Phone.texts(Phone.waitFor(GameCanvas.class));
		assertEquals("!!! CHAMPION !!!", results.lastElement());
		Phone.waitFor(MAIN);
		assertEquals("Race 1 of 9", Phone.items().elementAt(0));
	}

	@Test
	public void progressIsSavedAndLoadedWhole() throws Exception {
		racer.engineLevel = 1;
		racer.turboLevel = 2;
		racer.tuningLevel = 3;
		racer.brakeLevel = 1;
		// Second place pays $3000, and 83400 ms becomes track 1's record, while track 2 keeps the
		// default 300000.
		racer.finishRace(2, 83400);
		Phone.waitFor(GameCanvas.class);
		int[] standings = (int[]) ((int[]) field(racer, "standings")).clone();
		racer.quitApp();

		racer = Phone.start();
		Phone.waitFor(MAIN);
		assertEquals(Arrays.asList(1, 2, 3, 1), Arrays.asList(racer.engineLevel, racer.turboLevel, racer.tuningLevel, racer.brakeLevel));
		assertEquals("Cash: $3000", racer.getCashLabel());
		assertEquals("Race 2 of 9", Phone.items().elementAt(0));
		assertEquals(83400, ((long[]) field(racer, "trackRecords"))[1]);
		assertEquals(300000, ((long[]) field(racer, "trackRecords"))[2]);
		assertTrue(Arrays.equals(standings, (int[]) field(racer, "standings")));
	}
}
