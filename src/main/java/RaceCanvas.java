/*
 * Runs a top-down race on a 500 by 500 world between the player's car and four computer cars,
 * drawn from 10 by 10 tiles and 16 by 16 car sprites with the DirectGraphics pixel calls. A thread
 * started by startThread repeats update then repaint about every 35 ms; the key callbacks only set
 * accelerating, braking and heldKey, which update reads. update moves every car and settles wall
 * contact against the map pixels that drawTiles read back on the last paint. It settles car
 * contact with per-heading bit masks built in the constructor, steers opponents along track
 * waypoints and counts checkpoints, laps and place. paint draws the world and the HUD; once the
 * finish delay runs out it stops the thread and hands place and time to the Racer. loadTrack must
 * run before the thread or the first paint, since resetRace, update and paint all read track.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run serves as the game loop, with gameThread deciding which thread's
 * loop is live.
 */
public class RaceCanvas extends FullCanvas
  implements Runnable
{
  private Display display = null;
  /**
   * Supplies the engineLevel, turboLevel, tuningLevel and brakeLevel indices that pick rows of the
   * tuning tables, loads the sprite resources and receives the result through finishRace.
   */
  private Racer racer = null;
  private int viewWidth;
  private int viewHeight;
  /**
   * Height of the play area under the HUD strip; the constructor sets it to 65 - 10 = 55, the row
   * count of mapPixels.
   */
  private int viewTop;
  /**
   * Height of the HUD strip at the top; all world drawing is shifted down by this much.
   */
  private int hudMargin;
  /**
   * Player's world position, taken as the centre of its 16 by 16 sprite and of its collision box.
   */
  private int carX;
  private int carY;
  private int lapCount = 0;
  /**
   * Key code of the steering key last pressed, or -1 when none; update reads it each tick, so a
   * held key keeps turning.
   */
  private int heldKey = -1;
  /**
   * -1 while racing; set to 20 when the last lap is done, then counted down by update while the
   * world stays frozen; paint reports the result when it reaches 0.
   */
  private int finishDelay = -1;
  /**
   * 0 until the first paint after the finish; that paint fixes the race time here so later frames
   * and finishRace show the same value.
   */
  long finishTimeMs = 0L;
  private int steerCooldown = 0;
  /**
   * Shared by all instances: run loops only while its own thread is this one, so setting it to
   * null ends the loop after the current tick.
   */
  private static volatile Thread gameThread = null;
  int worldHeight;
  int worldWidth;
  /**
   * Index into track.checkpoints of the next checkpoint the player must touch.
   */
  int checkpointIndex = 0;
  /**
   * Refreshed on every countdown tick and then left alone, so after the start it holds the race
   * start time, from which paint measures elapsed time.
   */
  long lastTickMs;
  TrackData track;
  /**
   * One row per engine level and one column per gear: the amount added to speed on each
   * accelerating tick in that gear. resetRace also sums a row into gearThresholds.
   */
  int[][] gearSpeeds = {
    { 10, 9, 9, 8, 7, 7, 7, 7, 6, 6, 6, 5, 5, 4, 3 }, 
    { 14, 12, 10, 10, 9, 9, 8, 7, 7, 6, 6, 5, 4, 3, 2 }, 
    { 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 6, 5, 4, 3, 2 }, 
    { 15, 15, 15, 14, 14, 14, 13, 10, 8, 6, 4, 3, 3, 3, 2 } };
  /**
   * Indexed by turboLevel: acceleration is applied only while speed is below this, so the last
   * step can overshoot it.
   */
  int[] speedLimits = { 60, 70, 80, 90 };
  /**
   * Indexed by tuningLevel: speed lost per tick while not accelerating.
   */
  private int[] decelRates = { 4, 3, 2, 1 };
  /**
   * Ticks left in the start countdown; update freezes the race while it is 0 or more, which from
   * 24 takes 25 ticks.
   */
  private int startCountdown = 24;
  private static final int TUNING_LEVELS = 4;
  /**
   * Opponent world positions; loadTrack replaces this array with the track's.
   */
  int[] carPosX = { 64, 85, 108, 128 };
  int[] carPosY = { 55, 58, 61, 65 };
  /**
   * Laps completed by each opponent, compared with the player's lapCount when ranking.
   */
  int[] carLaps = { 0, 0, 0, 0 };
  /**
   * Sector of each opponent from track.tileSector, held at 0 for an opponent that is not armed and
   * sits in a higher sector.
   */
  int[] carSector = { 0, 0, 0, 0 };
  /**
   * True once an opponent has been in sector 2 since its last lap; only then does touching the
   * last checkpoint count a lap.
   */
  boolean[] carLapArmed = { false, false, false, false };
  int[] startX = { 64, 85, 108, 128 };
  int[] startY = { 55, 58, 61, 65 };
  /**
   * Index into track.waypoints of the point each opponent is steering toward.
   */
  int[] carWaypoint = { 0, 0, 0, 0 };
  /**
   * Opponent headings, 0 to 15, in the same scheme as steerIndex; loadTrack takes them from the
   * track.
   */
  int[] carHeading = { 4, 4, 4, 4 };
  /**
   * Fixed speed of each opponent, in the same units as the player's speed; update only reads it.
   */
  int[] carBaseSpeed = { 52, 55, 58, 61 };
  int[] carSpeedAccum = { 0, 0, 0, 0 };
  /**
   * Running sum of the player's speed % 10 remainders; each time it passes 10 the next move gets a
   * +10 boost, so a speed such as 65 is not rounded down to 60.
   */
  int speedAccum = 0;
  /**
   * Cumulative gear limits: entry g is the sum of the engine row's first g+1 values. For engine
   * level 0 they begin 10, 19, 28, 36, 43, 50, 57, 64.
   */
  int[] gearThresholds = new int[15];
  /**
   * One row per brake level; the brakeTicks column gives the speed taken off on a braking tick, so
   * the bite changes the longer the brake is held.
   */
  int[][] brakeForces = {
    { 10, 9, 8, 7, 6, 5, 5, 5, 4, 4, 4, 3, 3, 3, 2 }, 
    { 10, 9, 9, 9, 8, 8, 8, 7, 7, 7, 6, 6, 6, 5, 5 }, 
    { 12, 10, 10, 9, 9, 8, 8, 7, 7, 7, 6, 6, 6, 5, 5 }, 
    { 15, 10, 10, 9, 9, 8, 8, 7, 7, 7, 6, 6, 6, 5, 5 } };
  /**
   * Ticks the brake has been held, 0 to 14; rises while braking and falls by one per tick after
   * release.
   */
  int brakeTicks = 0;
  /**
   * Index into placeLabels, 1 to 5; stays 5 until the player first changes sector.
   */
  private int racePlace = 5;
  /**
   * Player's last seen tileSector value; a change triggers the place count.
   */
  private int currentSector = 0;
  /**
   * Player speed in tenths of a world unit per tick on the straight headings, since headingX and
   * headingY divide it by 10 for headings 0, 4, 8 and 12.
   */
  private int speed;
  /**
   * Player heading 0 to 15: 0 moves up, 4 right, 8 down and 12 left, per headingX and headingY.
   */
  private int steerIndex;
  /**
   * Index 0 is blank; racePlace uses 1 to 5.
   */
  public static String[] placeLabels = { "", "1st", "2nd", "3rd", "4th", "5th" };
  /**
   * Indexed by paint's countdown slot, so slot 2 shows 3.
   */
  String[] countdownLabels = { "1", "2", "3" };
  /**
   * Tile pixels, 100 shorts per 10 by 10 tile; 5000 holds 50 tiles, matching the % 50 tile index
   * in drawTiles.
   */
  public short[] spriteData = new short[5000];
  /**
   * Eight 16 by 16 car sprites of 256 shorts each: columns 0 to 3 for the player and 4 to 7 for
   * opponents, each covering four headings before rotation.
   */
  public short[] carSprites = new short[2048];
  /**
   * Collision mask for each heading: 16 rows of 2 bytes, where bit 7 of a row's first byte is its
   * leftmost pixel.
   */
  public byte[][] spriteMasks = new byte[16][32];
  /**
   * 96 by 55 copy of the tile layer as last drawn, read back at the end of drawTiles; the next
   * frame scrolls it and collisionBit tests walls against it.
   */
  short[] mapPixels = new short[5280];
  /**
   * Start line image drawn by drawWorld; stays null if loading fails.
   */
  private Image startImage;
  /**
   * Screen point where the player is drawn while away from the world edges: 48 across and 37 down
   * after resetRace.
   */
  int cameraBaseX;
  int cameraBaseY;
  /**
   * Player positions between these limits keep the camera centred; beyond them the view stops at
   * the world edge and the car moves off centre.
   */
  int cameraMinX;
  int cameraMaxX;
  int cameraMinY;
  int cameraMaxY;
  /**
   * Collision box extents from a car's centre for each heading, as left, top, right, bottom.
   */
  public int[][] boundsInsets = new int[16][4];
  /**
   * Reused boxes filled in place each tick rather than allocated.
   */
  Bounds carBoxA = new Bounds(0, 0, 0, 0);
  Bounds carBoxB = new Bounds(0, 0, 0, 0);
  Bounds playerBox = new Bounds(0, 0, 0, 0);
  /**
   * Current and final checkpoint boxes from the track, refreshed each tick by update.
   */
  Bounds checkpointBox;
  Bounds lastCheckpointBox;
  /**
   * Driving state set by the key handlers: accelerating by default, both false while 5 is held,
   * braking while 8 or down is held.
   */
  boolean accelerating;
  boolean braking;
  /**
   * Box used only inside checkCollision.
   */
  Bounds scratchBox = new Bounds(0, 0, 0, 0);
  /**
   * Camera position at which mapPixels was captured; drawTiles and collisionBit index mapPixels
   * relative to it.
   */
  int mapOffsetX = -128;
  int mapOffsetY = -98;
  private int spareTicks;

  /**
   * Loads images and sprite data, then derives the collision masks and the view sizes; the track
   * comes later through loadTrack. A failed start image load is swallowed and leaves startImage
   * null.
   */
  public RaceCanvas(Racer racerRef, Display displayRef)
  {
    try
    {
      this.startImage = Image.createImage("/start.png");
    }
    catch (Exception localException) {
    }
    System.gc();
    racerRef.readShortResource(this.spriteData, "/all.01b");
    racerRef.readShortResource(this.carSprites, "/few.01b");

    System.gc();

    // A 16 by 16 off-screen image is used to rotate each car sprite: drawing it with a rotation
    // and reading the pixels back yields the rotated copy.
    Image scratchImage = Image.createImage(16, 16);

    // Build a 1-bit collision mask for each of the 16 car headings
    for (int iSprite = 0; iSprite < 16; iSprite++) {
      short[] tempPixels = new short[256];
      int spriteCol = 0;
      int rotateDeg = 0;
      // Heading h uses sprite column h % 4, turned one more quarter turn for each block of four
      // headings; heading 6 takes column 2 with ROTATE_270. drawWorld uses the same mapping, so
      // the masks match what is drawn.
      if ((iSprite >= 0) && (iSprite <= 3))
      {
        spriteCol = iSprite;
        rotateDeg = 0;
      }
      else if ((iSprite >= 4) && (iSprite <= 7))
      {
        spriteCol = iSprite - 4;
        rotateDeg = DirectGraphics.ROTATE_270;
      }
      else if ((iSprite >= 8) && (iSprite <= 11))
      {
        spriteCol = iSprite - 8;
        rotateDeg = DirectGraphics.ROTATE_180;
      }
      else if ((iSprite >= 12) && (iSprite <= 15))
      {
        spriteCol = iSprite - 12;
        rotateDeg = DirectGraphics.ROTATE_90;
      }
      DirectGraphics directG = DirectUtils.getDirectGraphics(scratchImage.getGraphics());

      // Drawn without transparency, so each heading fully overwrites the previous one in the
      // scratch image.
      directG.drawPixels(this.carSprites, false, 256 * spriteCol, 16, 0, 0, 16, 16, rotateDeg, DirectGraphics.TYPE_USHORT_4444_ARGB);

      directG.getPixels(tempPixels, 0, 16, 0, 0, 16, 16, DirectGraphics.TYPE_USHORT_4444_ARGB);

      for (int py = 0; py < 16; py++) {
        for (int px = 0; px < 16; px++)
        {
          // Every pixel not equal to the fixed value -78 is solid. Row py uses bytes 2*py and
          // 2*py+1, so pixel (10, 3) sets bit 5 of byte 7.
          if (tempPixels[(16 * py + px)] != -78)
            this.spriteMasks[iSprite][(px / 8 + py * 2)] |= 1 << 7 - px % 8;
        }
      }
    }
    display = displayRef;
    racer = racerRef;

    viewWidth = 96;
    viewHeight = 65;
    hudMargin = 10;

    viewTop = (viewHeight - hudMargin);

    // Every extent is 8, a full 16 by 16 box, except on the four straight headings, whose narrow
    // sides shrink to 5: left and right for headings 0 and 8, top and bottom for 4 and 12.
    for (int ir = 0; ir < 16; ir++)
      for (int ij = 0; ij < 4; ij++)
        boundsInsets[ir][ij] = 8;
    this.boundsInsets[0][0] = 5; this.boundsInsets[0][2] = 5; this.boundsInsets[4][1] = 5; this.boundsInsets[4][3] = 5; this.boundsInsets[8][0] = 5; this.boundsInsets[8][2] = 5; this.boundsInsets[12][1] = 5; this.boundsInsets[12][3] = 5; }

  /**
   * Installs a track and resets the race; must run before startThread or the first paint. carPosX
   * and startX receive the same array from the track, as do carPosY and startY, so the moves
   * update writes are seen through all of these references.
   */
  public void loadTrack(TrackData trackData) {
    this.track = trackData;
    this.carPosX = this.track.opponentStartX;
    this.carPosY = this.track.opponentStartY;
    this.startX = this.track.opponentStartX;
    this.startY = this.track.opponentStartY;
    this.carHeading = this.track.opponentHeading;
    this.worldHeight = 500;
    this.worldWidth = 500;
    resetRace();
  }

  /**
   * Puts the player at the track start with zero speed, restarts the countdown and clears the lap,
   * checkpoint, brake and opponent progress counters. The gear thresholds follow racer.engineLevel
   * as it stands at the time of the call.
   */
  public void resetRace() {
    this.carX = this.track.startX;
    this.carY = this.track.startY;
    this.steerIndex = this.track.startHeading;
    this.lapCount = 0;
    this.checkpointIndex = 0;
    this.finishDelay = -1;
    this.heldKey = -1;
    this.brakeTicks = 0;
    this.finishTimeMs = 0L;
    this.spareTicks = 0;
    this.speed = 0;
    this.startCountdown = 24;
    // With the 96 by 55 view these give a base of (48, 37), x limits of 48 to 452 and y limits of
    // 27 to 473.
    this.cameraBaseX = (this.viewWidth / 2);
    this.cameraBaseY = (this.viewTop / 2 + this.hudMargin);
    this.cameraMinX = (this.viewWidth / 2);
    this.cameraMaxX = (this.worldWidth - this.viewWidth / 2);
    this.cameraMinY = (this.viewTop / 2);
    this.cameraMaxY = (this.worldHeight - this.viewTop / 2);
    for (int r = 0; r < 4; r++) {
      this.carLaps[r] = 0;
      this.carSector[r] = 0;
      this.carLapArmed[r] = false;
      this.carWaypoint[r] = 0;
      this.carSpeedAccum[r] = 0;
    }
    this.speedAccum = 0;
    this.racePlace = 5;
    this.currentSector = 0;
    this.steerCooldown = 0;
    this.gearThresholds[0] = this.gearSpeeds[this.racer.engineLevel][0];
    for (int g = 1; g < 15; g++)
      this.gearThresholds[g] = (this.gearThresholds[(g - 1)] + this.gearSpeeds[this.racer.engineLevel][g]);
    this.accelerating = true;
    this.braking = false;
  }

  /**
   * Draws the world, then the HUD over it. The HUD shows the countdown box while the countdown
   * runs, the fixed race time during the finish delay, or else the live elapsed time; when the
   * delay reaches 0 it ends the loop and reports instead.
   */
  public void paint(Graphics g)
  {
    drawWorld(g);

    int displayLap = this.lapCount + 1;

    long displayTimeMs = 0L;

    if (this.startCountdown > 0) {
      int countdownSlot = 0;
      // 24 to 17 picks slot 2, showing 3; 16 to 9 picks slot 1; 8 to 1 picks slot 0.
      if (this.startCountdown > 16)
        countdownSlot = 2;
      else if (this.startCountdown > 8)
      {
        countdownSlot = 1;
      }
      else
      {
        countdownSlot = 0;
      }
      g.setColor(0);
      // A 30 by 30 box at (64, 33) near the lower right of the 96 by 65 screen, with the digit
      // centred at x 79.
      g.fillRect(this.viewWidth - 32, this.hudMargin + this.viewTop - 32, 30, 30);
      g.setColor(16777215);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      g.drawString(this.countdownLabels[countdownSlot], this.viewWidth - 17, this.hudMargin + this.viewTop - 24, Graphics.TOP | Graphics.HCENTER);
    }
    else if (this.finishDelay > 0) {
      // Taken on the first finish frame only, measured from the race start kept in lastTickMs.
      if (this.finishTimeMs == 0L) {
        this.finishTimeMs = (System.currentTimeMillis() - this.lastTickMs);
      }
      displayLap = this.track.lapCount;
      displayTimeMs = this.finishTimeMs;
    } else if (this.finishDelay == 0) {
      // stopThread ends the game loop after its current tick; then the place and fixed time go to
      // finishRace.
      stopThread();
      this.racer.finishRace(this.racePlace, this.finishTimeMs);
    } else {
      displayTimeMs = System.currentTimeMillis() - this.lastTickMs;
    }
    g.setColor(16776960);
    // Fills the 9-pixel HUD strip across the full 96-pixel width before the text is drawn.
    g.fillRect(0, 0, 96, 9);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0);

    g.drawString("Lap: " + displayLap + "/" + this.track.lapCount, 0, 0, Graphics.TOP | Graphics.LEFT);

    // The cast applies before the division; 75300 ms gives 75 s, shown as 1:15. Seconds get a
    // leading zero, so 65000 ms shows 1:05.
    int elapsedSeconds = (int)displayTimeMs / 1000;

    int elapsedMinutes = 0;

    if (elapsedSeconds >= 60) {
      elapsedMinutes = elapsedSeconds / 60;
      elapsedSeconds %= 60;
    }

    String secondsLabel = elapsedSeconds + "";
    if (secondsLabel.length() == 1) {
      secondsLabel = "0" + secondsLabel;
    }
    g.drawString(elapsedMinutes + ":" + secondsLabel, this.viewWidth, 0, Graphics.TOP | Graphics.RIGHT);

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.drawString(this.placeLabels[this.racePlace], 43, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Works out the camera for the player's position, then draws the tile layer, the start line, the
   * visible opponents and finally the player.
   */
  public void drawWorld(Graphics g) {
    int camX = this.cameraBaseX;
    int camY = this.cameraBaseY;

    // Near a world edge the screen point shifts by how far the car is past the limit. With carX
    // 20, camX becomes 48 + 20 - 48 = 20, so the view starts at world x 0.
    if (this.carX < this.cameraMinX) {
      camX = camX + this.carX - this.cameraMinX;
    }
    if (this.carX > this.cameraMaxX) {
      camX = camX + this.carX - this.cameraMaxX;
    }
    if (this.carY < this.cameraMinY) {
      camY = camY + this.carY - this.cameraMinY;
    }
    if (this.carY > this.cameraMaxY) {
      camY = camY + this.carY - this.cameraMaxY;
    }

    // The negated world corner of the view: carX 200 gives camX 48 and worldViewX -152, so the
    // view starts at world x 152.
    int worldViewX = 0 - this.carX + camX;
    int worldViewY = 0 - this.carY + camY;

    // drawTiles gets the view's world corner and must run first, since it reads mapPixels back
    // before any car is drawn on top.
    drawTiles(g, 0 - worldViewX, 0 - worldViewY, 96, 55, this.track.cellMap);
    // Drawn only when the view overlaps the start line area, taken as 6 wide and 43 tall from
    // finishLeft and finishTop.
    if ((Math.abs(worldViewY) + (this.viewTop + this.hudMargin) > this.track.finishTop) && (Math.abs(worldViewY) < this.track.finishTop + 43) && (Math.abs(worldViewX) + this.viewWidth > this.track.finishLeft) && (Math.abs(worldViewX) < this.track.finishLeft + 6))
    {
      g.drawImage(this.startImage, this.track.finishLeft - this.carX + camX, this.track.finishTop - this.carY + camY, Graphics.TOP | Graphics.LEFT);
    }
    DirectGraphics directG = 
      DirectUtils.getDirectGraphics(g);
    for (int c = 0; c < 4; c++) {
      // Skips opponents whose 16 by 16 sprite lies outside the 96 by 65 view.
      if ((Math.abs(worldViewY) + (this.viewTop + this.hudMargin) > this.carPosY[c] - 8) && (Math.abs(worldViewY) < this.carPosY[c] + 8) && (Math.abs(worldViewX) + this.viewWidth > this.carPosX[c] - 8) && (Math.abs(worldViewX) < this.carPosX[c] + 8))
      {
        // Same heading-to-column and rotation mapping as the constructor, but from sprite columns
        // 4 to 7 and with transparency, so the track shows around the car.
        int spriteRotDeg = 0;

        int spriteCol = 0;

        if ((this.carHeading[c] >= 0) && (this.carHeading[c] <= 3))
        {
          spriteCol = this.carHeading[c];
          spriteRotDeg = 0;
        }
        else if ((this.carHeading[c] >= 4) && (this.carHeading[c] <= 7))
        {
          spriteCol = this.carHeading[c] - 4;
          spriteRotDeg = DirectGraphics.ROTATE_270;
        }
        else if ((this.carHeading[c] >= 8) && (this.carHeading[c] <= 11))
        {
          spriteCol = this.carHeading[c] - 8;
          spriteRotDeg = DirectGraphics.ROTATE_180;
        }
        else if ((this.carHeading[c] >= 12) && (this.carHeading[c] <= 15))
        {
          spriteCol = this.carHeading[c] - 12;
          spriteRotDeg = DirectGraphics.ROTATE_90;
        }directG.drawPixels(this.carSprites, true, (4 + spriteCol) * 256, 16, this.carPosX[c] - this.carX + camX - 8, this.carPosY[c] - this.carY + camY - 8, 16, 16, spriteRotDeg, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
    }

    int steerSpriteCol = 0;

    int steerSpriteRot = 0;

    if ((this.steerIndex >= 0) && (this.steerIndex <= 3))
    {
      steerSpriteCol = this.steerIndex;
      steerSpriteRot = 0;
    }
    else if ((this.steerIndex >= 4) && (this.steerIndex <= 7))
    {
      steerSpriteCol = this.steerIndex - 4;
      steerSpriteRot = DirectGraphics.ROTATE_270;
    }
    else if ((this.steerIndex >= 8) && (this.steerIndex <= 11))
    {
      steerSpriteCol = this.steerIndex - 8;
      steerSpriteRot = DirectGraphics.ROTATE_180;
    }
    else if ((this.steerIndex >= 12) && (this.steerIndex <= 15))
    {
      steerSpriteCol = this.steerIndex - 12;
      steerSpriteRot = DirectGraphics.ROTATE_90;
    }

    // The player is drawn last at the camera point, so it covers any opponent it overlaps.
    directG.drawPixels(this.carSprites, true, 256 * steerSpriteCol, 16, camX - 8, camY - 8, 16, 16, steerSpriteRot, DirectGraphics.TYPE_USHORT_4444_ARGB);
  }

  /**
   * Makes a thread only when none is current. Thread.start throws on a thread that was already
   * started, so this must not be called again while the loop runs.
   */
  public void startThread()
  {
    if (gameThread == null) {
      gameThread = new Thread(this);
    }
    gameThread.start();
  }

  /**
   * Does not interrupt; run sees the change at its next loop test.
   */
  public void stopThread() {
    gameThread = null;
  }

  /**
   * Paces update and repaint to about 35 ms per tick: a step that took 12 ms waits 23 ms, and a
   * step over 35 ms goes straight on. repaint only queues a paint, so paint runs on the UI thread
   * alongside this loop.
   */
  public void run()
  {
    int targetTickMs = 35;

    Thread thisThread = Thread.currentThread();
    try
    {
      while (thisThread == gameThread)
      {
        long stepStartMs = System.currentTimeMillis();

        update();

        repaint();

        long elapsedTickMs = System.currentTimeMillis() - stepStartMs;

        if (elapsedTickMs < targetTickMs)
          synchronized (this) {
            wait(targetTickMs - elapsedTickMs);
          }
      }
    }
    catch (InterruptedException localInterruptedException) {
    }
  }

  /**
   * Maps keys to driving state: 5 coasts, 8 or the down key brakes, and the six steering keys set
   * heldKey, with the latest press winning.
   */
  public void keyPressed(int keyCode) {
    // Releasing 5 or 8 resumes acceleration.
    if (keyCode == Canvas.KEY_NUM5)
    {
      this.accelerating = false;
      this.braking = false;
    }
    else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == getKeyCode(Canvas.DOWN)))
    {
      this.accelerating = false;
      this.braking = true;
    }
    if ((keyCode == getKeyCode(Canvas.LEFT)) || (keyCode == getKeyCode(Canvas.RIGHT)) || (keyCode == Canvas.KEY_NUM1) || (keyCode == Canvas.KEY_NUM3) || (keyCode == Canvas.KEY_NUM4) || (keyCode == Canvas.KEY_NUM6))
    {
      this.heldKey = keyCode;
    }
  }

  /**
   * Releasing any steering key clears heldKey, even while another steering key is still down.
   */
  protected void keyReleased(int keyCode) {
    if ((keyCode == Canvas.KEY_NUM5) || (keyCode == Canvas.KEY_NUM8) || (keyCode == getKeyCode(Canvas.DOWN)))
    {
      this.accelerating = true;
      this.braking = false;
    }
    if ((keyCode == getKeyCode(Canvas.LEFT)) || (keyCode == getKeyCode(Canvas.RIGHT)) || (keyCode == Canvas.KEY_NUM1) || (keyCode == Canvas.KEY_NUM3) || (keyCode == Canvas.KEY_NUM4) || (keyCode == Canvas.KEY_NUM6))
    {
      this.heldKey = -1;
    }
  }

  /**
   * Runs one tick in a fixed order: countdown, player speed and heading, movement with wall and
   * car contact, opponent steering, commit, checkpoints and laps, ranking, then edge clamping.
   */
  public synchronized void update()
  {
    // While the countdown runs nothing moves; lastTickMs is kept at the current time so the clock
    // starts from the last countdown tick.
    if (this.startCountdown >= 0) {
      this.startCountdown -= 1;
      this.lastTickMs = System.currentTimeMillis();
      return;
    }if (this.finishDelay > 0)
    {
      this.finishDelay -= 1;
      return;
    }
    if (this.accelerating)
    {
      // The gear is the first one whose threshold speed has not been passed, capped at 14. With
      // engine level 0, speed climbs 0, 10, 20, 29, 37, 44, 51, 58, 65 and stops there under a
      // turbo limit of 60.
      int gearIndex = 0;
      while ((gearIndex < 14) && (this.speed > this.gearThresholds[gearIndex]))
        gearIndex++;
      if (this.speed < this.speedLimits[this.racer.turboLevel])
        this.speed += this.gearSpeeds[this.racer.engineLevel][gearIndex];
    }
    else if (this.speed < 0)
    {
      this.speed += this.decelRates[this.racer.tuningLevel];
      if (this.speed > 0)
        this.speed = 0;
    }
    else
    {
      this.speed -= this.decelRates[this.racer.tuningLevel];
      if (this.speed < 0)
        this.speed = 0;
    }
    // Braking applies on top of that decay, since pressing 8 also clears accelerating. At brake
    // level 0 the first tick takes 10, the next 9, then 8.
    if (this.braking)
    {
      this.speed -= this.brakeForces[this.racer.brakeLevel][this.brakeTicks];
      if (this.speed < 0)
        this.speed = 0;
      if (this.brakeTicks < 14)
        this.brakeTicks += 1;
    }
    else
    {
      if (this.brakeTicks > 0) {
        this.brakeTicks -= 1;
      }
    }
    // Steering turns one heading step, then sets steerCooldown to 1. The next tick only clears the
    // cooldown, so holding a key turns one sector every two ticks.
    if (((this.heldKey == getKeyCode(Canvas.LEFT)) || (this.heldKey == Canvas.KEY_NUM1) || (this.heldKey == Canvas.KEY_NUM4)) && (this.steerCooldown == 0))
    {
      this.steerIndex -= 1;
      if (this.steerIndex == -1)
        this.steerIndex += 16;
      this.steerCooldown = 1;
    }
    else if (((this.heldKey == getKeyCode(Canvas.RIGHT)) || (this.heldKey == Canvas.KEY_NUM3) || (this.heldKey == Canvas.KEY_NUM6)) && (this.steerCooldown == 0))
    {
      this.steerIndex += 1;
      if (this.steerIndex == 16)
        this.steerIndex = 0;
      this.steerCooldown = 1;
    }
    else if (this.steerCooldown > 0)
      this.steerCooldown -= 1;
    // The old positions stay readable in carPosX/carPosY until the copy at the end of this
    // method.
    int newX = this.carX; int newY = this.carY;

    // Proposed opponent positions for this tick; the contact steps below edit them before the
    // commit.
    int[] targetX = new int[4];
    int[] targetY = new int[4];
    for (int c = 0; c < 4; c++) {
      targetX[c] = this.carPosX[c];
      targetY[c] = this.carPosY[c];
    }
    // The boost is taken before this tick's remainder is added. At speed 65 the sum runs 5, 10,
    // 15; from then on every second tick moves with 75, 7 units on heading 4 instead of 6,
    // averaging 6.5.
    int speedBoost = 0;
    if (this.speedAccum > 10) {
      this.speedAccum -= 10;
      speedBoost = 10;
    }

    newX += headingX(this.speed + speedBoost, this.steerIndex);
    newY += headingY(this.speed + speedBoost, this.steerIndex);

    this.speedAccum += this.speed % 10;

    for (int c = 0; c < 4; c++) {
      speedBoost = 0;
      if (this.carSpeedAccum[c] > 10) {
        this.carSpeedAccum[c] -= 10;
        speedBoost = 10;
      }
      // Opponents move the same way at their fixed base speed.
      targetX[c] += headingX(this.carBaseSpeed[c] + speedBoost, this.carHeading[c]);
      targetY[c] += headingY(this.carBaseSpeed[c] + speedBoost, this.carHeading[c]);
      this.carSpeedAccum[c] += this.carBaseSpeed[c] % 10;
    }

    int collisionCount = 0;
    int hitBit;
    // checkCollision returns the mask byte that touched a wall: an odd byte is the right half of a
    // row and a byte above 15 lies in the lower eight rows, so the push goes left or up away from
    // that side, else right or down. Byte 17 pushes up and left. Step sizes are the swapped
    // headingY and headingX of the reduced speed, at least 1. Each retry starts from the old
    // position; after three hits the car stays put.
    while ((hitBit = checkCollision(newX, newY, this.steerIndex)) >= 0) {
      // Each wall hit costs a third of the speed: 60 drops to 40.
      this.speed = (this.speed * 2 / 3);
      int speedX = Math.abs(headingY(this.speed, this.steerIndex));

      int speedY = Math.abs(headingX(this.speed, this.steerIndex));

      if (speedX == 0) speedX = 1;
      if (speedY == 0) speedY = 1;
      if (hitBit % 2 != 0) speedX *= -1;
      if (hitBit > 15) speedY *= -1;

      newX = this.carX + speedX;
      newY = this.carY + speedY;

      collisionCount++;
      if (collisionCount == 3) {
        newX = this.carX;
        newY = this.carY;
        break;
      }
    }
    // Camera for the new position, by the same rule as drawWorld, for the on-screen test below.
    int camX = this.cameraBaseX;
    int camY = this.cameraBaseY;
    if (newX < this.cameraMinX) {
      camX = camX + newX - this.cameraMinX;
    }
    if (newX > this.cameraMaxX) {
      camX = camX + newX - this.cameraMaxX;
    }
    if (newY < this.cameraMinY) {
      camY = camY + newY - this.cameraMinY;
    }
    if (newY > this.cameraMaxY) {
      camY = camY + newY - this.cameraMaxY;
    }

    int worldViewX = 0 - newX + camX;
    int worldViewY = 0 - newY + camY;

    // Opponent pairs touch only when both are on screen; off screen they pass through each other.
    // On overlap, kartB is pushed by kartA's step this tick, up to three times, until their
    // centres are 16 or more apart on an axis.
    int kartA = 0;
    while (kartA < 4) {
      this.carBoxA.left = (targetX[kartA] - this.boundsInsets[this.carHeading[kartA]][0]);
      this.carBoxA.top = (targetY[kartA] - this.boundsInsets[this.carHeading[kartA]][1]);
      this.carBoxA.right = (targetX[kartA] + this.boundsInsets[this.carHeading[kartA]][2]);
      this.carBoxA.bottom = (targetY[kartA] + this.boundsInsets[this.carHeading[kartA]][3]);
      int kartB = kartA + 1;
      while (kartB < 4) {
        this.carBoxB.left = (targetX[kartB] - this.boundsInsets[this.carHeading[kartB]][0]);
        this.carBoxB.top = (targetY[kartB] - this.boundsInsets[this.carHeading[kartB]][1]);
        this.carBoxB.right = (targetX[kartB] + this.boundsInsets[this.carHeading[kartB]][2]);
        this.carBoxB.bottom = (targetY[kartB] + this.boundsInsets[this.carHeading[kartB]][3]);

        if ((this.carBoxA.intersects(this.carBoxB)) && (Math.abs(worldViewY) + (this.hudMargin + this.viewTop) > targetY[kartA] - 8) && (Math.abs(worldViewY) < targetY[kartA] + 8) && (Math.abs(worldViewX) + this.viewWidth > targetX[kartA] - 8) && (Math.abs(worldViewX) < targetX[kartA] + 8) && (Math.abs(worldViewY) + (this.hudMargin + this.viewTop) > targetY[kartB] - 8) && (Math.abs(worldViewY) < targetY[kartB] + 8) && (Math.abs(worldViewX) + this.viewWidth > targetX[kartB] - 8) && (Math.abs(worldViewX) < targetX[kartB] + 8))
        {
          int pushAttempts = 0;
          do
          {
            if ((Math.abs(targetX[kartA] - targetX[kartB]) >= 16) || (Math.abs(targetY[kartA] - targetY[kartB]) >= 16))
            {
              break;
            }

            int offsetAx = targetX[kartA] - this.carPosX[kartA];
            int offsetAy = targetY[kartA] - this.carPosY[kartA];

            targetX[kartB] += offsetAx;
            targetY[kartB] += offsetAy;
            pushAttempts++;
          }
          while (pushAttempts < 3);
        }kartB++;
      }
      kartA++;
    }

    // playerBox is the player's bounding box for this tick. It is used both for car contact and
    // for the checkpoint test below.
    this.playerBox.left = (newX - this.boundsInsets[this.steerIndex][0]);
    this.playerBox.top = (newY - this.boundsInsets[this.steerIndex][1]);
    this.playerBox.right = (newX + this.boundsInsets[this.steerIndex][2]);
    this.playerBox.bottom = (newY + this.boundsInsets[this.steerIndex][3]);
    // Boxes are tested first, then the two masks pixel by pixel; contact costs the player a third
    // of its speed.
    for (int c = 0; c < 4; c++)
    {
      this.carBoxA.left = (targetX[c] - this.boundsInsets[this.carHeading[c]][0]);

      this.carBoxA.top = (targetY[c] - this.boundsInsets[this.carHeading[c]][1]);

      this.carBoxA.right = (targetX[c] + this.boundsInsets[this.carHeading[c]][2]);

      this.carBoxA.bottom = (targetY[c] + this.boundsInsets[this.carHeading[c]][3]);

      if (this.carBoxA.intersects(this.playerBox)) {
        if (rotatedCollisionBit(newX, newY, this.steerIndex, targetX[c], targetY[c], this.carHeading[c]) >= 0)
        {
          this.speed = (this.speed * 2 / 3);

          // Each axis compares the two cars' steps this tick. Moving the same way, the car in
          // front adds two thirds of the rear car's step to its own and the rear car keeps a third
          // of its step; moving opposite ways, the cars swap steps. A zero step counts as
          // positive. Player step +6, opponent +3, opponent ahead: the opponent moves 3 + 4 and
          // the player 2.
          int distHeadX = newX - this.carX;
          int distHeadY = newY - this.carY;

          int distKartX = targetX[c] - this.carPosX[c];
          int distKartY = targetY[c] - this.carPosY[c];
          if ((distHeadX >= 0) && (distKartX >= 0)) {
            if (this.carX > this.carPosX[c]) {
              newX += distKartX * 2 / 3;
              targetX[c] = (this.carPosX[c] + distKartX / 3);
            } else {
              targetX[c] += distHeadX * 2 / 3;
              newX = (this.carX + distHeadX / 3);
            }
          }
          else if ((distHeadX < 0) && (distKartX < 0)) {
            if (this.carX < this.carPosX[c]) {
              newX += distKartX * 2 / 3;
              targetX[c] = (this.carPosX[c] + distKartX / 3);
            } else {
              targetX[c] += distHeadX * 2 / 3;
              newX = (this.carX + distHeadX / 3);
            }
          }
          else {
            newX = (this.carX + distKartX);
            targetX[c] = (this.carPosX[c] + distHeadX);
          }

          if ((distHeadY >= 0) && (distKartY >= 0)) {
            if (this.carY > this.carPosY[c]) {
              newY += distKartY * 2 / 3;
              targetY[c] = (this.carPosY[c] + distKartY / 3);
            } else {
              targetY[c] += distHeadY * 2 / 3;
              newY = (this.carY + distHeadY / 3);
            }
          }
          else if ((distHeadY < 0) && (distKartY < 0)) {
            if (this.carY < this.carPosY[c]) {
              newY += distKartY * 2 / 3;
              targetY[c] = (this.carPosY[c] + distKartY / 3);
            } else {
              targetY[c] += distHeadY * 2 / 3;
              newY = (this.carY + distHeadY / 3);
            }
          }
          else {
            newY = (this.carY + distKartY);
            targetY[c] = (this.carPosY[c] + distHeadY);
          }if ((checkCollision(newX, newY, this.steerIndex) >= 0) || (checkCollision(targetX[c], targetY[c], this.carHeading[c]) >= 0))
          {
            // If either result lands in a wall, the contact is undone: the player takes its own
            // step and the opponent stays where it was.
            newX = (this.carX + distHeadX);
            newY = (this.carY + distHeadY);
            targetX[c] = this.carPosX[c];
            targetY[c] = this.carPosY[c];
          }
        }
      }

    }

    for (int c = 0; c < 4; c++) {
      // Runs before the commit because steerToward needs both the old and the new position to tell
      // whether a waypoint was passed; the new heading applies from the next tick.
      steerToward(c, this.carPosX[c], this.carPosY[c], targetX[c], targetY[c]);
    }

    // From here carX, carY and carPosX, carPosY hold this tick's positions, which the lap and
    // place steps below use.
    this.carX = newX;
    this.carY = newY;

    for (int c = 0; c < 4; c++) {
      this.carPosX[c] = targetX[c];
      this.carPosY[c] = targetY[c];
    }

    // Checkpoints must be crossed in order. Passing the last one wraps to 0 and counts a lap, and
    // reaching lapCount starts the finish delay.
    this.checkpointBox = ((Bounds)this.track.checkpoints.elementAt(this.checkpointIndex));

    if (this.checkpointBox.intersects(this.playerBox)) {
      this.checkpointIndex += 1;
      if (this.checkpointIndex == this.track.checkpoints.size()) {
        this.lapCount += 1;
        this.checkpointIndex = 0;
        if (this.lapCount == this.track.lapCount) {
          this.finishDelay = 20;
        }
      }
    }
    // The track's last checkpoint serves as the opponents' finish line.
    this.lastCheckpointBox = ((Bounds)this.track.checkpoints.lastElement());

    for (int c = 0; c < 4; c++)
    {
      this.carBoxA.left = (this.carPosX[c] - this.boundsInsets[this.carHeading[c]][0]);

      this.carBoxA.top = (this.carPosY[c] - this.boundsInsets[this.carHeading[c]][1]);

      this.carBoxA.right = (this.carPosX[c] + this.boundsInsets[this.carHeading[c]][2]);

      this.carBoxA.bottom = (this.carPosY[c] + this.boundsInsets[this.carHeading[c]][3]);

      // An opponent counts a lap on reaching the last checkpoint only if it has first been in
      // sector 2. This keeps it from scoring laps by idling near the line.
      if ((this.lastCheckpointBox.intersects(this.carBoxA)) && (this.carLapArmed[c]))
      {
        this.carLaps[c]++;
        this.carLapArmed[c] = false;
        this.carSector[c] = 0;
      } else {
        // tileSector is a 5x5 grid of 100-unit cells over the 500x500 world. Example: (250, 130)
        // gives index 2 + 1*5 = 7.
        this.carSector[c] = this.track.tileSector[(this.carPosX[c] / 100 + this.carPosY[c] / 100 * 5)];
        if (this.carSector[c] == 2) {
          this.carLapArmed[c] = true;
        }
      }
      // An opponent that has not reached sector 2 since its last lap ranks as sector 0 even where
      // tileSector gives 3 or more.
      if ((!this.carLapArmed[c]) && (this.carSector[c] >= 2))
        this.carSector[c] = 0;
    }
    // The place is recomputed only when the player enters a new sector. It is 1 plus the number of
    // opponents with more laps, or with equal laps and a sector at least as high.
    if (this.currentSector != this.track.tileSector[(this.carX / 100 + this.carY / 100 * 5)])
    {
      this.currentSector = this.track.tileSector[(this.carX / 100 + this.carY / 100 * 5)];
      // Player on lap count 1 entering sector 3, with opponents on laps 2, 1, 1, 0 in sectors 0,
      // 3, 1, 4, gets place 1 + 1 + 1 = 3.
      this.racePlace = 1;
      for (int c = 0; c < 4; c++) {
        if (this.carLaps[c] > this.lapCount) {
          this.racePlace += 1;
        } else if ((this.carLaps[c] == this.lapCount) && (this.carSector[c] >= this.currentSector))
        {
          this.racePlace += 1;
        }
      }
    }if (this.carX <= 8)
      this.carX = 8;
    if (this.carY >= this.worldHeight - 8)
      this.carY = (this.worldHeight - 8);
    if (this.carX >= this.worldWidth - 8)
      this.carX = (this.worldWidth - 8);
    if (this.carY <= 8)
      this.carY = 8;
  }

  /**
   * Moves an opponent's target waypoint on once its move from the current to the target position
   * has passed near it, then turns its heading one step toward the current waypoint.
   */
  public void steerToward(int racerIndex, int currentX, int currentY, int targetX, int targetY)
  {
    int xMarker = this.track.waypoints[this.carWaypoint[racerIndex]][0];

    int yMarker = this.track.waypoints[this.carWaypoint[racerIndex]][1];

    int xMarkerRelativeToCurrent = xMarker - targetX;

    int yMarkerRelativeToCurrent = yMarker - targetY;

    // A waypoint counts as passed when it lies within the old-to-new span, widened by 8, on both
    // axes; close waypoints can pass several in one call, and the index wraps to 0 after the last.
    while (((currentX - 8 <= xMarker) && (targetX + 8 >= xMarker)) || ((currentX + 8 >= xMarker) && (targetX - 8 <= xMarker)))
    {
      if (((currentY - 8 <= yMarker) && (targetY + 8 >= yMarker)) || ((currentY + 8 >= yMarker) && (targetY - 8 <= yMarker)))
      {
        this.carWaypoint[racerIndex] += 1;

        if (this.carWaypoint[racerIndex] == this.track.waypoints.length) {
          this.carWaypoint[racerIndex] = 0;
        }
        xMarker = this.track.waypoints[this.carWaypoint[racerIndex]][0];
        yMarker = this.track.waypoints[this.carWaypoint[racerIndex]][1];

        xMarkerRelativeToCurrent = xMarker - targetX;
        yMarkerRelativeToCurrent = yMarker - targetY;
      }
      else
      {
        break;
      }
    }
    int xAngle = 0;
    int yAngle = 0;

    // Angles count clockwise from up in degrees. x gives 90 or 270 and y gives 0 or 180; y uses
    // 360 instead of 0 when the waypoint is up and left, so the blend stays between 270 and 360.
    if (xMarkerRelativeToCurrent < 0) {
      xAngle = 270;
    } else if (xMarkerRelativeToCurrent >= 0) {
      xAngle = 90;
    }
    if ((yMarkerRelativeToCurrent < 0) && (xAngle == 90))
      yAngle = 0;
    else if ((yMarkerRelativeToCurrent < 0) && (xAngle == 270))
      yAngle = 360;
    else if (yMarkerRelativeToCurrent >= 0) {
      yAngle = 180;
    }
    // The two angles are blended by each axis's share of the distance. A waypoint 30 right and 10
    // up gives weights 75 and 25, (75*90 + 25*0)/100 = 67, sector 3; 20 left and 20 up gives 315,
    // sector 14. A waypoint exactly at the target keeps both weights at 100, giving 270.
    int wx = 100;

    int wy = 100;
    int dx = Math.abs(xMarkerRelativeToCurrent);
    int dy = Math.abs(yMarkerRelativeToCurrent);

    if (dx + dy != 0) {
      wx = 100 * dx / (dx + dy);
      wy = 100 * dy / (dx + dy);
    }

    int newHeading = angleToSector((wx * xAngle + wy * yAngle) / 100);

    // Turns one step per call the shorter way round: up if the target is 1 to 7 steps ahead or
    // more than 8 behind, else down. From 14 toward 2 it goes up and wraps; from 3 toward 12 it
    // goes down; a gap of exactly 8 goes down.
    if (newHeading != this.carHeading[racerIndex]) {
      if (((newHeading > this.carHeading[racerIndex]) && (newHeading - this.carHeading[racerIndex] < 8)) || ((newHeading < this.carHeading[racerIndex]) && (newHeading + 8 < this.carHeading[racerIndex])))
      {
        this.carHeading[racerIndex]++;
      }
      else {
        this.carHeading[racerIndex]--;
      }
    }
    if (this.carHeading[racerIndex] == 16)
      this.carHeading[racerIndex] = 0;
    else if (this.carHeading[racerIndex] == -1)
      this.carHeading[racerIndex] += 16;
  }

  /**
   * A box test against the track's map regions, then the pixel test; returns the touching mask
   * byte, 0 to 31, or -1 for no contact. The pixel test does not depend on which region matched,
   * so the first overlap decides.
   */
  public int checkCollision(int carX, int carY, int heading)
  {
    this.scratchBox.left = (carX - this.boundsInsets[heading][0]);

    this.scratchBox.top = (carY - this.boundsInsets[heading][1]);

    this.scratchBox.right = (carX + this.boundsInsets[heading][2]);

    this.scratchBox.bottom = (carY + this.boundsInsets[heading][3]);

    for (int q = 0; q < this.track.mapRegions.size(); q++) {
      if (((Bounds)this.track.mapRegions.elementAt(q)).intersects(this.scratchBox))
        return collisionBit(carX, carY, heading);
    }
    return -1;
  }

  /**
   * Builds a 16 by 16 bit mask of the map pixels under the car from mapPixels, using the camera
   * offset of the last drawTiles, and ANDs it with the heading's mask. Pixels outside the buffer
   * count as clear. Returns the first overlapping byte; byte b covers row b / 2, its left half
   * when b is even.
   */
  public int collisionBit(int carX, int carY, int heading)
  {
    byte[] spriteBits = new byte[32];

    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        // Index into the 96-wide buffer: the car's top-left corner relative to mapOffsetX and
        // mapOffsetY, plus (x, y).
        int bitPos = carX - 8 - this.mapOffsetX + x + (carY - 8 - this.mapOffsetY) * 96 + 96 * y;

        if ((bitPos >= 0) && (bitPos < this.mapPixels.length))
        {
          // Any pixel value other than -820 counts as wall.
          if (this.mapPixels[bitPos] != -820) {
            spriteBits[(x / 8 + y * 2)] |= 1 << 7 - x % 8;
          }
        }
      }
    }
    for (int b = 0; b < 32; b++) {
      if ((this.spriteMasks[heading][b] & spriteBits[b]) != 0)
        return b;
    }
    return -1;
  }

  /**
   * Pixel test between two car masks, each at its own position, with the second mask shifted into
   * the first car's frame. Returns the first byte of the first mask that overlaps, or -1; any
   * exception is printed and treated as no contact.
   */
  public int rotatedCollisionBit(int carX, int carY, int heading, int secondCarX, int secondCarY, int secondHeading)
  {
    try
    {
      int yDifference = secondCarY - carY;

      int xDifference = secondCarX - carX;

      // Shift the second car's mask horizontally by the x offset, row by row
      byte[] shiftedMask = new byte[32];
      // Each row's two bytes, made unsigned, join into a 16-bit value that shifts right when the
      // second car is to the right and left otherwise; bits pushed past 16 are dropped when split
      // back into bytes.
      for (int b = 0; b < 32; b += 2) {
        int bits = this.spriteMasks[secondHeading][b];

        int bitsB = this.spriteMasks[secondHeading][(b + 1)];

        if (bits < 0) {
          bits += 256;
        }
        if (bitsB < 0) {
          bitsB += 256;
        }
        int bitsPos = bits * 256 + bitsB;
        int bitsPosShifted = 0;

        if (xDifference > 0)
          bitsPosShifted = bitsPos >>> xDifference;
        else {
          bitsPosShifted = bitsPos << Math.abs(xDifference);
        }
        shiftedMask[b] = (byte)(bitsPosShifted / 256);
        shiftedMask[(b + 1)] = (byte)(bitsPosShifted % 256);
      }

      // Rows shift by two bytes per unit of y distance: with the second car 2 lower, the first
      // car's row r meets its row r - 2, byte b against byte b - 4. Rows shifted out of range do
      // not count.
      for (int b = 0; b < 32; b++) {
        int maskPosShifted = b - yDifference * 2;

        if ((maskPosShifted >= 0) && (maskPosShifted <= 31))
          if ((this.spriteMasks[heading][b] & shiftedMask[maskPosShifted]) != 0)
            return b;
      }
      return -1;
    }
    catch (Exception e) {
      System.out.println(e);
    }
    return -1;
  }

  /**
   * Vertical step for a heading, up negative, from fixed fractions: power/10 when straight, then
   * 2/30, 1/20 and 1/30 moving away from vertical. Power 60 on heading 1 gives -4; headings
   * outside 0 to 15 give 0.
   */
  public int headingY(int power, int heading)
  {
    int moveY = 0;
    switch (heading) {
    case 0:
      moveY = -1 * power / 10;
      break;
    case 1:
      moveY = -1 * power * 2 / 30;
      break;
    case 2:
      moveY = -1 * power / 20;
      break;
    case 3:
      moveY = -1 * power / 30;
      break;
    case 4:
      moveY = 0;
      break;
    case 5:
      moveY = power / 30;
      break;
    case 6:
      moveY = power / 20;
      break;
    case 7:
      moveY = power * 2 / 30;
      break;
    case 8:
      moveY = power / 10;
      break;
    case 9:
      moveY = power * 2 / 30;
      break;
    case 10:
      moveY = power / 20;
      break;
    case 11:
      moveY = power / 30;
      break;
    case 12:
      moveY = 0;
      break;
    case 13:
      moveY = -1 * power / 30;
      break;
    case 14:
      moveY = -1 * power / 20;
      break;
    case 15:
      moveY = -1 * power * 2 / 30;
    }

    return moveY;
  }

  /**
   * Maps degrees clockwise from up onto 16 headings about 22.5 degrees wide; 349 to 11 wraps to 0,
   * so 360 also gives 0.
   */
  public int angleToSector(int angle)
  {
    int heading = 0;

    int o = angle % 360;
    if ((o >= 349) || (o <= 11)) {
      heading = 0;
    } else if ((o >= 12) && (o <= 33)) {
      heading = 1;
    } else if ((o >= 34) && (o <= 56)) {
      heading = 2;
    } else if ((o >= 57) && (o <= 78)) {
      heading = 3;
    } else if ((o >= 79) && (o <= 101)) {
      heading = 4;
    } else if ((o >= 102) && (o <= 123)) {
      heading = 5;
    } else if ((o >= 124) && (o <= 146)) {
      heading = 6;
    } else if ((o >= 147) && (o <= 168)) {
      heading = 7;
    } else if ((o >= 169) && (o <= 191)) {
      heading = 8;
    } else if ((o >= 192) && (o <= 213)) {
      heading = 9;
    } else if ((o >= 214) && (o <= 236)) {
      heading = 10;
    } else if ((o >= 237) && (o <= 258)) {
      heading = 11;
    } else if ((o >= 259) && (o <= 281)) {
      heading = 12;
    } else if ((o >= 282) && (o <= 303)) {
      heading = 13;
    } else if ((o >= 304) && (o <= 326)) {
      heading = 14;
    } else if ((o >= 327) && (o <= 348)) {
      heading = 15;
    } else {
      heading = 4;
    }
    return heading;
  }

  /**
   * Horizontal step, right positive, the same fractions turned a quarter: heading 4 moves power/10
   * right and heading 12 the same to the left.
   */
  public int headingX(int power, int heading)
  {
    int moveX = 0;
    switch (heading) {
    case 0:
      moveX = 0;
      break;
    case 1:
      moveX = power / 30;
      break;
    case 2:
      moveX = power / 20;
      break;
    case 3:
      moveX = power * 2 / 30;
      break;
    case 4:
      moveX = power / 10;
      break;
    case 5:
      moveX = power * 2 / 30;
      break;
    case 6:
      moveX = power / 20;
      break;
    case 7:
      moveX = power / 30;
      break;
    case 8:
      moveX = 0;
      break;
    case 9:
      moveX = -1 * power / 30;
      break;
    case 10:
      moveX = -1 * power / 20;
      break;
    case 11:
      moveX = -1 * power * 2 / 30;
      break;
    case 12:
      moveX = -1 * power / 10;
      break;
    case 13:
      moveX = -1 * power * 2 / 30;
      break;
    case 14:
      moveX = -1 * power / 20;
      break;
    case 15:
      moveX = -1 * power / 30;
    }

    return moveX;
  }

  // Scrolls the cached map image and redraws only the newly exposed tile strips
  public void drawTiles(Graphics g, int cameraX, int cameraY, int width, int height, byte[][] tiles)
  {
    // The camera y is moved down 10 before use and stored that way in mapOffsetY, so the blit, the
    // strip rows and collisionBit all share this shifted frame.
    cameraY += 10;

    DirectGraphics directG = 
      DirectUtils.getDirectGraphics(g);
    // Redraws last frame's pixels shifted by the camera's movement; a move of 3 to the right draws
    // them 3 to the left, leaving the right edge for the passes below.
    directG.drawPixels(this.mapPixels, false, 0, 96, this.mapOffsetX - cameraX, this.hudMargin + this.mapOffsetY - cameraY, 96, 55, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

    int mapShiftX = this.mapOffsetX - cameraX;
    int mapShiftY = this.mapOffsetY - cameraY;

    int colStart = 0;
    int colEnd = 0;
    int rowStart = 0;
    int rowEnd = 0;

    // The first pass redraws the full-height column strip the scroll exposed. At cameraX 152 after
    // a move of 3 right, the shift is -3 and columns 15 + 93/10 = 24 to 25 are drawn, screen x 88
    // to 107. With no shift, or a move left, it redraws from the first visible column to one past
    // the old camera's column.
    colStart = cameraX / 10;
    colEnd = width / 10 + 1 + colStart;

    if (mapShiftX < 0)
      colStart += (width + mapShiftX) / 10;
    else {
      colEnd = (cameraX + mapShiftX) / 10 + 1;
    }

    rowStart = cameraY / 10;
    rowEnd = height / 10 + 1 + rowStart;

    // The tile grid is 50 by 50, so indexes are clamped to 0 to 49.
    if (colEnd > 49) colEnd = 49;
    if (rowEnd > 49) rowEnd = 49;
    if (colStart < 0) colStart = 0;
    if (rowStart < 0) { rowStart = 0;
    }
    for (int row = rowStart; row <= rowEnd; row++) {
      for (int col = colStart; col <= colEnd; col++) {
        int spriteStart = 0;
        int spriteRotate = 0;

        // A tile byte holds the sprite index in % 50 and a transform in / 50. Each tile sprite takes
        // 100 pixels in spriteData.
        spriteStart = tiles[col][row];
        // Tile byte read as unsigned; 137 gives sprite 37 with transform 2, a horizontal flip.
        if (spriteStart < 0)
          spriteStart += 256;
        int spriteNum = spriteStart % 50;

        int rotateNum = spriteStart / 50;
        if (rotateNum == 1)
          spriteRotate = DirectGraphics.ROTATE_90;
        else if (rotateNum == 2)
          spriteRotate = DirectGraphics.FLIP_HORIZONTAL;
        else if (rotateNum == 3)
          spriteRotate = DirectGraphics.FLIP_VERTICAL;
        else if (rotateNum == 4) {
          spriteRotate = DirectGraphics.ROTATE_180;
        }

        // Cell (col, row) lands at screen x 10*col - cameraX and y hudMargin + 10*row - cameraY.
        directG.drawPixels(this.spriteData, false, 100 * spriteNum, 10, 10 * col - cameraX, this.hudMargin + 10 * row - cameraY, 10, 10, spriteRotate, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }

    }

    // The second pass does the same for the full-width row strip exposed at the top or bottom.
    colStart = cameraX / 10;
    colEnd = width / 10 + 1 + colStart;

    rowStart = cameraY / 10;
    rowEnd = height / 10 + 1 + rowStart;

    if (mapShiftY < 0)
      rowStart += (height + mapShiftY) / 10;
    else {
      rowEnd = (cameraY + mapShiftY) / 10 + 1;
    }
    if (colEnd > 49) colEnd = 49;
    if (rowEnd > 49) rowEnd = 49;
    if (colStart < 0) colStart = 0;
    if (rowStart < 0) { rowStart = 0;
    }
    for (int row = rowStart; row <= rowEnd; row++) {
      for (int col = colStart; col <= colEnd; col++) {
        int spriteStart = 0;
        int spriteRotate = 0;
        spriteStart = tiles[col][row];
        if (spriteStart < 0)
          spriteStart += 256;
        int spriteNum = spriteStart % 50;

        int rotateNum = spriteStart / 50;
        if (rotateNum == 1)
          spriteRotate = DirectGraphics.ROTATE_90;
        else if (rotateNum == 2)
          spriteRotate = DirectGraphics.FLIP_HORIZONTAL;
        else if (rotateNum == 3)
          spriteRotate = DirectGraphics.FLIP_VERTICAL;
        else if (rotateNum == 4) {
          spriteRotate = DirectGraphics.ROTATE_180;
        }
        directG.drawPixels(this.spriteData, false, 100 * spriteNum, 10, 10 * col - cameraX, this.hudMargin + 10 * row - cameraY, 10, 10, spriteRotate, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }

    }

    // Stores the camera and reads the finished 96 by 55 tile area back into mapPixels before
    // drawWorld adds the start line and cars, so the buffer holds only tiles for the next scroll
    // and for collisionBit.
    this.mapOffsetX = cameraX;
    this.mapOffsetY = cameraY;
    directG.getPixels(this.mapPixels, 0, 96, 0, this.hudMargin, 96, 55, DirectGraphics.TYPE_USHORT_4444_ARGB);
  }
}
