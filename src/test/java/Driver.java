import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drives the player's car round a circuit through RaceCanvas's key handlers, one tick at a time. */
public class Driver {
	final RaceCanvas race;
	final Graphics screen = Image.createImage(96, 65).getGraphics();
	int[][] route;
	int next = 0;
	int steerKey = -1;
	boolean braking = false;

	/** Takes over a race; one that Racer started runs on the game's thread until that is stopped. */
	Driver(RaceCanvas race, boolean started) throws Exception {
		this.race = race;
		Field thread = RaceCanvas.class.getDeclaredField("gameThread");
		thread.setAccessible(true);
		for (int i = 0; started && thread.get(null) == null; i++) {
			if (i == 200) throw new AssertionError("the race never started");
			Thread.sleep(10);
		}
		race.stopThread();
		Thread.sleep(100);
		// the road's centre line: each circuit tile's entry, and the middle of each corner's arc
		int[][] entries = race.track.waypoints;
		int count = entries.length / 2;
		route = new int[count * 2][];
		int n = 0;
		for (int i = 0; i < count; i++) {
			int[] entry = entries[i * 2];
			int[] exit = entries[((i + 1) % count) * 2];
			route[n++] = entry;
			if (entry[0] != exit[0] && entry[1] != exit[1]) {
				// the inner corner is the tile corner next to both the entry and exit sides
				int cx = entry[0] % 100 == 50 ? exit[0] : entry[0];
				int cy = entry[1] % 100 == 50 ? exit[1] : entry[1];
				cx = cx % 100 == 99 ? cx + 1 : cx;
				cy = cy % 100 == 99 ? cy + 1 : cy;
				route[n++] = new int[] { cx + (entry[0] + exit[0] - 2 * cx) * 707 / 1000, cy + (entry[1] + exit[1] - 2 * cy) * 707 / 1000 };
			}
		}
		int[][] trimmed = new int[n][];
		System.arraycopy(route, 0, trimmed, 0, n);
		route = trimmed;
	}

	static int get(Object o, String name) throws Exception {
		return (Integer) RaceTest.field(o, name);
	}

	/** Waits until waitTicks have passed with 5 held, then drives until the race hands over to Racer. */
	void drive(int waitTicks) throws Exception {
		race.keyPressed(53);
		for (int i = 0; i < waitTicks; i++) step();
		race.keyReleased(53);
		// opponents may have shoved the car along the road meanwhile: set off for the nearest route point
		int x = get(race, "carX"), y = get(race, "carY");
		for (int i = 0; i < route.length; i++) {
			if (Math.abs(route[i][0] - x) + Math.abs(route[i][1] - y) < Math.abs(route[next][0] - x) + Math.abs(route[next][1] - y)) next = i;
		}
		for (int i = 0; i < 20000 && get(race, "finishDelay") != 0; i++) tick();
	}

	/** One tick: steer toward the route, update, and draw the frame (collisions read the drawn map). */
	void tick() throws Exception {
		int x = get(race, "carX"), y = get(race, "carY"), heading = get(race, "steerIndex");
		int[] target = route[next];
		if (Math.abs(target[0] - x) < 20 && Math.abs(target[1] - y) < 20) {
			next = (next + 1) % route.length;
			target = route[next];
		}
		double angle = Math.toDegrees(Math.atan2(target[0] - x, y - target[1]));
		int wanted = ((int) Math.round(angle / 22.5) + 16) % 16;
		int turn = (wanted - heading + 16) % 16;
		int key = turn == 0 ? -1 : turn < 8 ? 54 : 52;
		if (key != steerKey) {
			if (steerKey != -1) race.keyReleased(steerKey);
			if (key != -1) race.keyPressed(key);
			steerKey = key;
		}
		boolean brake = turn >= 3 && turn <= 13;
		if (brake != braking) {
			if (brake) race.keyPressed(56); else race.keyReleased(56);
			braking = brake;
		}
		step();
	}

	/** One tick with the keys as they are. */
	void step() {
		race.update();
		race.paint(screen);
	}
}
