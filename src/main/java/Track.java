import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// this generates a track from the preset small tiles

    public class Track {

        // these are the coordinates for the track tile types

        public int[][] positions = {

                {0, 50}, {99, 50}, {50, 0}, {50, 99}, {0, 50},

                {50, 99}, {50, 99}, {99, 50}, {50, 0}, {0, 50},

                {99, 50}, {50, 0}, {99, 50}, {0, 50}, {50, 99},

                {50, 0}, {50, 99}, {0, 50}, {99, 50}, {50, 99},

                {0, 50}, {50, 0}, {50, 0}, {99, 50}

        };


        // This would build a drawable image out of the track tiles.

        // It returns null at the moment.

        public Image buildImage(int[][] thisTrack) {

            return null;

        }


        // This builds a track out of the 5 x 5 grid of tiles, then puts

        // the wall segments of each tile in a vector of shapes.

        public Vector buildShapes(int[][] thisTrack) {

            Vector shapes = new Vector();


            for (int i = 0; i < 5; i++) {

                for (int j = 0; j < 5; j++) {

                    // Tile codes 0 to 6 add walls; any other code adds nothing.
                    int whichTile = thisTrack[i][j];


                    int[] xcoords;

                    // this is the list of which point to use for each of the four values of a segment

                    int[] xpoint = {0, 1, 2, 3};

                    // this is the sign applied to each coordinate

                    int[] xpos = {1, 1, 1, 1};

                    // this is the offset added to each coordinate

                    int[] xstart = {0, 0, 0, 0};


                    // Tiles 3 to 6 share one corner outline; xpoint, xpos and xstart remap, mirror
                    // and offset its values to give each orientation.
                    switch (whichTile) {

                        case 0:

                            xcoords = new int[]{0, 0, 99, 99};

                            shapes = addShape(shapes, xcoords, i, j, xpoint, xpos, xstart);

                            break;

                        case 1:

                            // straight shapes (put in two for each, one on each side)

                            xcoords = new int[]{0, 0, 99, 29, 0, 72, 99, 99};

                            shapes = addShape(shapes, xcoords, i, j, xpoint, xpos, xstart);

                            break;

                        case 2:

                            // straight shapes (put in two pieces, one on top, and one on the bottom (relatively speaking))

                            xcoords = new int[]{0, 0, 29, 99, 72, 0, 99, 99};

                            shapes = addShape(shapes, xcoords, i, j, xpoint, xpos, xstart);

                            break;

                        case 3:

                            //left

                            // [x,y,x,y] coords for each segment of the tile

                            xcoords = new int[]{0, 0, 16, 29, 17, 0, 23, 31, 24, 0, 30, 34, 31, 0, 38, 39, 39, 0, 43, 42, 44, 0, 47, 46, 48, 0, 52, 51, 53, 0, 57, 56, 58, 0, 64, 66, 65, 0, 70, 80, 71, 0, 99, 99, 0, 72, 11, 99, 11, 73, 18, 99, 18, 78, 22, 99, 22, 83, 25, 99, 25, 88, 28, 99};

                            shapes = addShape(shapes, xcoords, i, j, xpoint, xpos, xstart);

                            break;

                        case 4:

                            // right

                            // use the left one, but start at a different point (thus flipping horizontally)

                            xcoords = new int[]{0, 0, 16, 29, 17, 0, 23, 31, 24, 0, 30, 34, 31, 0, 38, 39, 39, 0, 43, 42, 44, 0, 47, 46, 48, 0, 52, 51, 53, 0, 57, 56, 58, 0, 64, 66, 65, 0, 70, 80, 71, 0, 99, 99, 0, 72, 11, 99, 11, 73, 18, 99, 18, 78, 22, 99, 22, 83, 25, 99, 25, 88, 28, 99};

                            xpoint = new int[]{2, 1, 0, 3};

                            xpos = new int[]{-1, 1, -1, 1};

                            // With sign -1 and offset 99 each x becomes 99 - x, so x = 16 maps to
                            // 83.
                            xstart = new int[]{99, 0, 99, 0};

                            shapes = addShape(shapes, xcoords, i, j, xpoint, xpos, xstart);

                            break;

                        case 5:

                            //up: copy left, but start somewhere else and subtract values

                            xcoords = new int[]{0, 0, 16, 29, 17, 0, 23, 31, 24, 0, 30, 34, 31, 0, 38, 39, 39, 0, 43, 42, 44, 0, 47, 46, 48, 0, 52, 51, 53, 0, 57, 56, 58, 0, 64, 66, 65, 0, 70, 80, 71, 0, 99, 99, 0, 72, 11, 99, 11, 73, 18, 99, 18, 78, 22, 99, 22, 83, 25, 99, 25, 88, 28, 99};

                            xpoint = new int[]{0, 3, 2, 1};

                            xpos = new int[]{1, -1, 1, -1};

                            xstart = new int[]{0, 99, 0, 99};

                            shapes = addShape(shapes, xcoords, i, j, xpoint, xpos, xstart);

                            break;

                        case 6:

                            //down: like up, but start at a different point and subtract values

                            xcoords = new int[]{0, 0, 16, 29, 17, 0, 23, 31, 24, 0, 30, 34, 31, 0, 38, 39, 39, 0, 43, 42, 44, 0, 47, 46, 48, 0, 52, 51, 53, 0, 57, 56, 58, 0, 64, 66, 65, 0, 70, 80, 71, 0, 99, 99, 0, 72, 11, 99, 11, 73, 18, 99, 18, 78, 22, 99, 22, 83, 25, 99, 25, 88, 28, 99};

                            xpoint = new int[]{2, 3, 0, 1};

                            xpos = new int[]{-1, -1, -1, -1};

                            // Every coordinate becomes 99 - v, which turns the tile through half a
                            // turn.
                            xstart = new int[]{99, 99, 99, 99};

                            shapes = addShape(shapes, xcoords, i, j, xpoint, xpos, xstart);

                            break;

                    }

                }

            }

            // return the shapes, which will be used to construct a track

            return shapes;

        }


        // add this shape in at the right point of the grid

        public Vector addShape(Vector shapes, int[] xcoords, int i, int j, int[] xpoint, int[] xpos, int[] xstart) {

            // each group of four values is one line segment of the tile

            for (int f = 0; f < xcoords.length; f += 4) {

                // Tiles are 100 units apart, so row i and column j offset by 100*i and 100*j; the
                // last y also uses xpos[1] as its sign.
                shapes.addElement(new Bounds(100 * j + xstart[0] + xpos[0] * xcoords[f + xpoint[0]], 100 * i + xstart[1] + xpos[1] * xcoords[f + xpoint[1]], 100 * j + xstart[2] + xpos[2] * xcoords[f + xpoint[2]], 100 * i + xstart[3] + xpos[1] * xcoords[f + xpoint[3]]));

            }

            return shapes;

        }


         public TrackData loadTrack(int which) {

             short[] track = readTrackData(which);

            // Frees the text buffers left behind by readTrackData before TrackData is built.
            System.gc();

            return new TrackData(track);

         }


         // This returns entry 28 of the track data

         public int getLapCount(int which) {

             short[] track = readTrackData(which);

             // Needs at least 29 comma-terminated values in the file.
             return track[28];

         }


        // This creates an image of the track you specify i.e. a tile map

        public Image createThumbnail(int which) {

            // 30x30 thumbnail: a 5x5 grid of 6-pixel tiles.
            Image img = Image.createImage(30, 30);

            short[] track = readTrackData(which);

            Graphics g = img.getGraphics();

            int temp;


            // draw it

            for (int i = 0; i < 5; i++)

                for (int j = 0; j < 5; j++) {

                    temp = track[i * 5 + j];

                    if (temp > 6) {

                        // Codes above 6 reuse frames 1 to 6, so code 9 draws frame 3.
                        temp -= 6;

                    }

                    g.drawImage(Racer.frames[temp], 6 * j, 6 * i, g.LEFT | g.TOP);

                }


            return img;


        }

        //read in the data from the save track text file

        public short[] readTrackData(int which) {


            StringBuffer b = new StringBuffer();

            try {

                // The resource name is the track number plus ".dat", for example 3.dat.
                InputStream is = getClass().getResourceAsStream(new StringBuffer().append(which).append(".dat").toString());

                int ch;

                while ((ch = is.read()) != -1) {

                    b.append((char) ch);

                }

                is.close();

                is = null;

            } catch (Exception e) {

                // On failure parsing continues with whatever was read, possibly nothing, giving an
                // empty array.
                System.out.println(new StringBuffer().append("Fail").append(e).toString());

            }


            String decimals = new String(b);


            int decLen = decimals.length() + 1;

            // The array is sized on the assumption that each value takes at least two characters
            // including its comma.
            short[] splitDecimals = new short[decLen / 2];

            int currentPos = 0;

            int j = 0;


            String temp;


            // Only comma-terminated values are parsed; text after the last comma is dropped.
            while (decimals.indexOf(",", currentPos) != -1) {

                int comma = decimals.indexOf(",", currentPos);

                temp = decimals.substring(currentPos, comma).trim();

                currentPos = comma + 1;

                // A non-number between commas throws NumberFormatException.
                splitDecimals[j] = Short.parseShort(temp);

                j++;

            }

            decimals = null;

            b = null;

            return splitDecimals;

        }

    }
