/*
 * Decodes a packed short array into a race track: a 5x5 grid of tile types, a 50x50 byte cell map
 * with ten cells per tile side, the lap count, four opponent start positions, checkpoint rectangles
 * and waypoints. The data constructor does all the work in one pass, reading fixed offsets first
 * and then offsets that depend on the checkpoint count. A Track instance supplies waypoint offsets
 * and turns the finished tileGrid into mapImage and mapRegions, so tileGrid must be filled before
 * those calls. The no-argument constructor leaves every field at its default.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class TrackData
{
	public Vector mapRegions = null;
	public Image mapImage = null;
	/**
	 * Default only; the data constructor overwrites it with data[28].
	 */
	public int lapCount = 5;
	public Vector checkpoints = null;
	/**
	 * Holds two [x, y] rows per circuit tile, its entry and exit points, so its length is twice the
	 * circuit tile count.
	 */
	public int waypoints[][];
	/**
	 * Indexed by tile number 0..24 in the 5x5 grid; each circuit tile gets its pair index (position
	 * / 2), and other entries stay 0.
	 */
	public int tileSector[] = new int[25];
	public int startX, startY, startHeading;
	public int opponentStartX[] = new int[4];
	public int opponentStartY[] = new int[4];
	public int opponentHeading[] = new int[4];
	public int tileGrid[][] = new int[5][5];
	/**
	 * Indexed [column][row] in cell units: tile column i and cell x/10 give the first index, tile
	 * row j and y/10 the second.
	 */
	public byte cellMap[][] = new byte[50][50];
	/**
	 * Left and top of the last checkpoint read from the data, or 0 when there are none.
	 */
	public int finishLeft, finishTop;

	/**
	 * Cell rows by cell columns for tile type 3; types 4, 5 and 6 read it mirrored horizontally,
	 * vertically, or both.
	 */
	public static int tileTemplate[][] =
	{
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{4, 5, 6, 0, 0, 0, 0, 0, 0, 0},
		{1, 7, 8, 9, 10, 0, 0, 0, 0, 0},
		{1, 1, 1, 1, 11, 12, 0, 0, 0, 0},
		{1, 1, 1, 1, 1, 13, 14, 0, 0, 0},
		{1, 1, 1, 1, 1, 1, 15, 16, 0, 0},
		{17, 18, 1, 1, 1, 1, 19, 20, 0, 0},
		{0, 21, 22, 1, 1, 1, 1, 23, 0, 0},
		{0, 0, 24, 1, 1, 1, 1, 25, 0, 0}
	};

	public TrackData()
	{
	}

	/**
	 * Layout of data: 0..24 tile codes row by row, 25..27 startX, startY, startHeading, 28 lapCount,
	 * 29..40 four opponent x, y and heading triples, 41 checkpoint count, 42 circuit tile count, then
	 * four values per checkpoint, then one tile index per circuit tile.
	 */
	public TrackData(short[] data)
	{
		Vector bounds = new Vector();
		for (int j = 0; j < 5; ++j)
			for (int i = 0; i < 5; ++i)
			{
				//Values above 6 are reduced by 6 to get the tile type
				if (data[(j * 5) + i] < 7) tileGrid[j][i] = data[(j * 5) + i];
				else tileGrid[j][i] = data[(j * 5) + i] - 6;
				// Codes 0..6 pass through and 7..12 map to 1..6, so tile is always in 0..6 for
				// valid input.
				int tile = tileGrid[j][i];

				//For each 10x10 area, determine the cell value based on the tile
				for (int y = 0; y < 100; y+= 10)
					for (int x = 0; x < 100; x+= 10)
					{
						// mask picks the cell kind and mask2 adds an offset per tile orientation:
						// 50 for the edge columns of type 2, 100, 150 or 200 for types 4, 5 and 6.
						// The sum can reach 225, which wraps to a negative byte (225 becomes -31),
						// so reading it back as 0..255 needs & 0xFF.
						int mask = 0;
						int mask2 = 0;
						if (tile == 0)
							mask = 0;
						else if (tile == 1)
						{
							// Every y step is covered: rows 0, 10, 80, 90 give 0, rows 30..60 give
							// 1, row 20 gives 2 and row 70 gives 3.
							if (y == 0 || y == 10 || y == 80 || y == 90) mask = 0;
							else if (y > 29 && y < 61) mask = 1;
							else if (y == 20) mask = 2;
							else if (y == 70) mask = 3;
						}
						else if (tile == 2)
						{
							// Same pattern as type 1 turned on its side, but edge columns add 50,
							// so x = 20 stores 52 and x = 70 stores 53.
							if (x == 0 || x == 10 || x == 80 || x == 90) mask = 0;
							else if (x > 29 && x < 61) mask = 1;
							else if (x == 20) {mask = 2; mask2 = 50;}
							else if (x == 70) {mask = 3; mask2 = 50;}
						}
						else if (tile == 3)
						{
							mask = tileTemplate[y / 10][x / 10];
						}
						else if (tile == 4)
						{
							// Example: x = 80, y = 30 reads tileTemplate[3][1] = 7 and stores 107;
							// cells whose template value is 0 still store 100.
							mask = tileTemplate[y / 10][9 - (x / 10)];
							mask2 = 100;
						}
						else if (tile == 5)
						{
							mask = tileTemplate[9 - (y / 10)][x / 10];
							mask2 = 150;
						}
						else if (tile == 6)
						{
							mask = tileTemplate[9 - (y / 10)][9 - (x / 10)];
							mask2 = 200;
						}

						//Special cells for each tile type
						if (tile == 0)
						{
							// The special cells below replace the base value computed above, so
							// their order matters only when two conditions match the same cell.
							if ((x == 0 || x == 80) && (y == 0 || y == 70)) mask = 26;
							else if ((x == 0 || x == 80) && (y == 10 || y == 80)) mask = 27;
							else if ((x == 0 || x == 80) && (y == 20 || y == 90)) mask = 28;
							else if ((x == 10 || x == 90) && (y == 10 || y == 80)) mask = 29;
							else if (x == 40 && y == 40) mask = 30;
							else if (x == 40 && y == 50) mask = 31;
							else if (x == 40 && y == 60) mask = 32;
							else if (x == 50 && y == 40) mask = 33;
							else if (x == 50 && y == 50) mask = 34;
							else if (x == 50 && y == 60) mask = 35;
						}
						else if (tile == 1)
						{
							if (x == 10 && y == 0) mask = 36;
							else if (x == 20 && y == 0) mask = 38;
							else if (x == 30 && y == 0) mask = 40;
							else if (x == 40 && y == 0) mask = 42;
							else if (x == 50 && y == 0) mask = 44;
							else if (x == 10 && y == 10) mask = 37;
							else if (x == 20 && y == 10) mask = 39;
							else if (x == 30 && y == 10) mask = 41;
							else if (x == 40 && y == 10) mask = 43;
							else if (x == 50 && y == 10) mask = 45;
						}
						else if (tile == 2)
						{
							// Resetting mask2 means special cells store plain values 26..49 no
							// matter which orientation offset the base cell had.
							if (x == 0 && y == 0) {mask2 = 0; mask = 26;}
							else if (x == 0 && y == 10) {mask2 = 0; mask = 27;}
							else if (x == 0 && y == 20) {mask2 = 0; mask = 28;}
							else if (x == 10 && y == 10) {mask2 = 0; mask = 29;}
							else if (x == 0 && y == 40) {mask2 = 0; mask = 26;}
							else if (x == 0 && y == 50) {mask2 = 0; mask = 27;}
							else if (x == 0 && y == 60) {mask2 = 0; mask = 28;}
							else if (x == 10 && y == 50) {mask2 = 0; mask = 29;}
							else if (x == 80 && y == 10) {mask2 = 0; mask = 46;}
							else if (x == 90 && y == 10) {mask2 = 0; mask = 48;}
							else if (x == 80 && y == 20) {mask2 = 0; mask = 47;}
							else if (x == 90 && y == 20) {mask2 = 0; mask = 49;}
							else if (x == 80 && y == 40) {mask2 = 0; mask = 46;}
							else if (x == 90 && y == 40) {mask2 = 0; mask = 48;}
							else if (x == 80 && y == 50) {mask2 = 0; mask = 47;}
							else if (x == 90 && y == 50) {mask2 = 0; mask = 49;}
							else if (x == 80 && y == 70) {mask2 = 0; mask = 46;}
							else if (x == 90 && y == 70) {mask2 = 0; mask = 48;}
							else if (x == 80 && y == 80) {mask2 = 0; mask = 47;}
							else if (x == 90 && y == 80) {mask2 = 0; mask = 49;}
						}
						else if (tile == 3)
						{
							if (x == 30 && y == 0) {mask2 = 0; mask = 26;}
							else if (x == 30 && y == 10) {mask2 = 0; mask = 27;}
							else if (x == 30 && y == 20) {mask2 = 0; mask = 28;}
							else if (x == 40 && y == 10) {mask2 = 0; mask = 29;}
							else if (x == 50 && y == 10) {mask2 = 0; mask = 26;}
							else if (x == 50 && y == 20) {mask2 = 0; mask = 27;}
							else if (x == 50 && y == 30) {mask2 = 0; mask = 28;}
							else if (x == 60 && y == 20) {mask2 = 0; mask = 29;}
							else if (x == 70 && y == 40) {mask2 = 0; mask = 30;}
							else if (x == 70 && y == 50) {mask2 = 0; mask = 31;}
							else if (x == 70 && y == 60) {mask2 = 0; mask = 32;}
							else if (x == 80 && y == 40) {mask2 = 0; mask = 33;}
							else if (x == 80 && y == 50) {mask2 = 0; mask = 34;}
							else if (x == 80 && y == 60) {mask2 = 0; mask = 35;}
						}
						else if (tile == 4)
						{
							if (x == 0 && y == 60) {mask2 = 0; mask = 26;}
							else if (x == 0 && y == 70) {mask2 = 0; mask = 27;}
							else if (x == 0 && y == 80) {mask2 = 0; mask = 28;}
							else if (x == 10 && y == 70) {mask2 = 0; mask = 29;}
							else if (x == 10 && y == 30) {mask2 = 0; mask = 26;}
							else if (x == 10 && y == 40) {mask2 = 0; mask = 27;}
							else if (x == 10 && y == 50) {mask2 = 0; mask = 28;}
							else if (x == 20 && y == 40) {mask2 = 0; mask = 29;}
							else if (x == 30 && y == 20) {mask2 = 0; mask = 26;}
							else if (x == 30 && y == 30) {mask2 = 0; mask = 27;}
							else if (x == 30 && y == 40) {mask2 = 0; mask = 28;}
							else if (x == 40 && y == 30) {mask2 = 0; mask = 29;}
						}
						else if (tile == 5)
						{
							if (x == 80 && y == 0) {mask2 = 0; mask = 30;}
							else if (x == 80 && y == 10) {mask2 = 0; mask = 31;}
							else if (x == 80 && y == 20) {mask2 = 0; mask = 32;}
							else if (x == 90 && y == 0) {mask2 = 0; mask = 33;}
							else if (x == 90 && y == 10) {mask2 = 0; mask = 34;}
							else if (x == 90 && y == 20) {mask2 = 0; mask = 35;}
							else if (x == 70 && y == 30) {mask2 = 0; mask = 30;}
							else if (x == 70 && y == 40) {mask2 = 0; mask = 31;}
							else if (x == 70 && y == 50) {mask2 = 0; mask = 32;}
							else if (x == 80 && y == 30) {mask2 = 0; mask = 33;}
							else if (x == 80 && y == 40) {mask2 = 0; mask = 34;}
							else if (x == 80 && y == 50) {mask2 = 0; mask = 35;}
							else if (x == 50 && y == 60) {mask2 = 0; mask = 30;}
							else if (x == 50 && y == 70) {mask2 = 0; mask = 31;}
							else if (x == 50 && y == 80) {mask2 = 0; mask = 32;}
							else if (x == 60 && y == 60) {mask2 = 0; mask = 33;}
							else if (x == 60 && y == 70) {mask2 = 0; mask = 34;}
							else if (x == 60 && y == 80) {mask2 = 0; mask = 35;}
							else if (x == 80 && y == 70) {mask2 = 0; mask = 26;}
							else if (x == 80 && y == 80) {mask2 = 0; mask = 27;}
							else if (x == 80 && y == 90) {mask2 = 0; mask = 28;}
							else if (x == 90 && y == 80) {mask2 = 0; mask = 29;}
						}
						else if (tile == 6)
						{
							if (x == 0 && y == 0) {mask2 = 0; mask = 30;}
							else if (x == 0 && y == 10) {mask2 = 0; mask = 31;}
							else if (x == 0 && y == 20) {mask2 = 0; mask = 32;}
							else if (x == 10 && y == 0) {mask2 = 0; mask = 33;}
							else if (x == 10 && y == 10) {mask2 = 0; mask = 34;}
							else if (x == 10 && y == 20) {mask2 = 0; mask = 35;}
							else if (x == 10 && y == 30) {mask2 = 0; mask = 30;}
							else if (x == 10 && y == 40) {mask2 = 0; mask = 31;}
							else if (x == 10 && y == 50) {mask2 = 0; mask = 32;}
							else if (x == 20 && y == 30) {mask2 = 0; mask = 33;}
							else if (x == 20 && y == 40) {mask2 = 0; mask = 34;}
							else if (x == 20 && y == 50) {mask2 = 0; mask = 35;}
							else if (x == 30 && y == 60) {mask2 = 0; mask = 30;}
							else if (x == 30 && y == 70) {mask2 = 0; mask = 31;}
							else if (x == 30 && y == 80) {mask2 = 0; mask = 32;}
							else if (x == 40 && y == 60) {mask2 = 0; mask = 33;}
							else if (x == 40 && y == 70) {mask2 = 0; mask = 34;}
							else if (x == 40 && y == 80) {mask2 = 0; mask = 35;}
							else if (x == 0 && y == 70) {mask2 = 0; mask = 26;}
							else if (x == 0 && y == 80) {mask2 = 0; mask = 27;}
							else if (x == 0 && y == 90) {mask2 = 0; mask = 28;}
							else if (x == 10 && y == 80) {mask2 = 0; mask = 29;}
						}
	
						//Update the cell map using the mask
						cellMap[(i * 10) + (x / 10)][(j * 10) + (y / 10)] = (byte)(mask2 + mask);
					}
			}
		startX = data[25];
		startY = data[26];
		startHeading = data[27];
		lapCount = data[28];
		// Each index 0..3 holds one opponent's x, y and heading triple, read three shorts at a
		// time.
		opponentStartX[0] = data[29];
		opponentStartY[0] = data[30];
		opponentHeading[0] = data[31];
		opponentStartX[1] = data[32];
		opponentStartY[1] = data[33];
		opponentHeading[1] = data[34];
		opponentStartX[2] = data[35];
		opponentStartY[2] = data[36];
		opponentHeading[2] = data[37];
		opponentStartX[3] = data[38];
		opponentStartY[3] = data[39];
		opponentHeading[3] = data[40];
		// Both counts must be read before the variable-length sections, since every later offset
		// depends on them.
		short checkpointCount = data[41];
		short circuitTileCount = data[42];
		// Example: with two checkpoints, records sit at 43..46 and 47..50, and the circuit tiles begin
		// at 51.
		for (int i = 43; i < 43 + (4 * checkpointCount); i += 4)
		{
			bounds.addElement(new Bounds(data[i], data[i + 1], data[i + 2], data[i + 3]));
			finishLeft = data[i];
			finishTop = data[i + 1];
		}
		checkpoints = bounds;
		waypoints = new int[circuitTileCount * 2][2];
		Track track = new Track();
		int position = 0;
		// Each entry is a tile number 0..24: column tile % 5 and row tile / 5, each scaled by 100,
		// give the tile's origin.
		for (int i = 43 + (4 * checkpointCount); i < 43 + (4 * checkpointCount) + circuitTileCount; ++i)
		{
			short tile = data[i];
			int tileX = (tile % 5) * 100;
			int tileY = (tile / 5) * 100;
			// The offset row comes from the raw code data[tile], not the reduced tileGrid value,
			// so codes 7..12 select rows beyond those used by 1..6, and code 0 would give a
			// negative index.
			waypoints[position][0] = tileX + track.positions[(data[tile] - 1) * 2][0];
			waypoints[position][1] = tileY + track.positions[(data[tile] - 1) * 2][1];
			waypoints[position + 1][0] = tileX + track.positions[(data[tile] - 1) * 2 + 1][0];
			waypoints[position + 1][1] = tileY + track.positions[(data[tile] - 1) * 2 + 1][1];
			// A tile listed twice overwrites its slot with the later pair index.
			this.tileSector[tile] = position / 2;
			position += 2;
		}
		// Runs after the grid loop, which has filled every tileGrid entry by this point.
		mapImage = track.buildImage(tileGrid);
		mapRegions = track.buildShapes(tileGrid);
	}
}
