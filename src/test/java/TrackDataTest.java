/*
 * Loads the shipped track 1 through Track.loadTrack, as a race does, and checks the decoded
 * TrackData against known values: the tile grid, the start and opponent positions, the lap count,
 * the cell map, the checkpoints, the waypoints, the sectors and the wall regions. Each test reads
 * the fields directly and compares them as lists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The shipped track 1, decoded by Track and TrackData as a race loads it. */
public class TrackDataTest {
	/**
	 * JUnit makes a new instance for each test, so every test loads its own copy of the track.
	 */
	final TrackData track = new Track().loadTrack(1);

	@Test
	public void tilesStartsAndLapsComeFromTheFile() {
		assertEquals(Arrays.asList(4, 1, 1, 1, 3), list(track.tileGrid[0]));
		// codes 7 to 12 are the same tiles driven the other way
		assertEquals(Arrays.asList(2, 0, 0, 0, 2), list(track.tileGrid[1]));
		assertEquals(Arrays.asList(6, 1, 1, 1, 5), list(track.tileGrid[4]));
		// The player starts at (180, 60) with heading 4 and races 3 laps.
		assertEquals(Arrays.asList(180, 60, 4, 3), Arrays.asList(track.startX, track.startY, track.startHeading, track.lapCount));
		assertEquals(Arrays.asList(180, 150, 150, 120), list(track.opponentStartX));
		assertEquals(Arrays.asList(40, 40, 60, 40), list(track.opponentStartY));
		assertEquals(Arrays.asList(4, 4, 4, 4), list(track.opponentHeading));
	}

	@Test
	public void theCellMapHoldsRoadEdgesAndGrass() {
		assertEquals(1, track.cellMap[15][4]);
		assertEquals(2, track.cellMap[15][2]);
		assertEquals(52, track.cellMap[2][12]);
		assertEquals(0, track.cellMap[15][12]);
	}

	@Test
	public void checkpointsEndAtTheStartLineAndTheCircuitGivesWaypointsAndSectors() {
		assertEquals(4, track.checkpoints.size());
		Bounds line = (Bounds) track.checkpoints.lastElement();
		// The last checkpoint is the start line, a rectangle from (200, 29) to (206, 72), and its
		// top-left corner is the finish position.
		assertEquals(Arrays.asList(200, 29, 206, 72), Arrays.asList(line.left, line.top, line.right, line.bottom));
		assertEquals(Arrays.asList(200, 29), Arrays.asList(track.finishLeft, track.finishTop));
		// There are 32 waypoints, an entry and an exit for each of the circuit's 16 tiles, which
		// is the pairing Driver relies on.
		assertEquals(32, track.waypoints.length);
		// each circuit tile's entry point, then its exit point
		assertEquals(Arrays.asList(200, 50), list(track.waypoints[0]));
		assertEquals(Arrays.asList(299, 50), list(track.waypoints[1]));
		assertEquals(Arrays.asList(400, 50), list(track.waypoints[4]));
		// Entry (400, 50) and exit (450, 99) differ in both coordinates, which makes this tile a
		// corner, the case Driver adds an arc point for.
		assertEquals(Arrays.asList(450, 99), list(track.waypoints[5]));
		assertEquals(Arrays.asList(450, 100), list(track.waypoints[6]));
		assertEquals(Arrays.asList(50, 99), list(track.waypoints[28]));
		assertEquals(Arrays.asList(99, 50), list(track.waypoints[29]));
		assertEquals(Arrays.asList(100, 50), list(track.waypoints[30]));
		assertEquals(0, track.tileSector[2]);
		assertEquals(2, track.tileSector[4]);
		assertEquals(15, track.tileSector[1]);
		assertEquals(0, track.tileSector[12]);
	}

	@Test
	public void wallsCoverGrassAndRoadsidesButNotTheRoad() {
		// Boxes on the road at y 55 to 65 hit no wall, and the same x range at y 20 to 30, above
		// the road, does.
		assertFalse(hits(track.mapRegions, new Bounds(142, 55, 158, 65)));
		assertFalse(hits(track.mapRegions, new Bounds(445, 242, 455, 258)));
		assertTrue(hits(track.mapRegions, new Bounds(142, 20, 158, 30)));
		assertTrue(hits(track.mapRegions, new Bounds(245, 245, 255, 255)));
	}

	/**
	 * True as soon as any wall rectangle intersects the car's box.
	 */
	static boolean hits(Vector walls, Bounds car) {
		for (int i = 0; i < walls.size(); i++) {
			if (((Bounds) walls.elementAt(i)).intersects(car)) return true;
		}
		return false;
	}

	/**
	 * Boxes the values one by one, because Arrays.asList on an int[] would give a one-element list
	 * holding the array.
	 */
	static java.util.List list(int[] values) {
		Integer[] boxed = new Integer[values.length];
		for (int i = 0; i < values.length; i++) boxed[i] = values[i];
		return Arrays.asList(boxed);
	}
}
