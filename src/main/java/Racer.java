/*
 * Runs a racing game as a MIDlet. It keeps car upgrades, cash, championship standings, track
 * records and the player's name and location in one newline-separated record, loading it in the
 * constructor and saving it after each change. Offline, the player moves from menus to a track
 * intro, then a RaceCanvas race, then finishRace, which pays prizes, scores all five drivers and
 * advances the track. Online, HttpRequest downloads lists, tracks and fastest times. The methods
 * that take the downloaded text treat null as no data. Images are loaded just before a screen
 * needs them and dropped afterwards, with frequent System.gc calls to keep memory low.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Racer extends MIDlet {
	private Menu menu = null;
	/**
	 * Flat list from ListParser, three strings per entry: label, id and URL path. An id of "-1"
	 * marks an entry that opens another list rather than a race or time.
	 */
	private static Vector entries = null;
	public String title = "Global Grand Prix";
	private Random random = new Random();
	/**
	 * While false, a return to track 1 with progress shows a confirmation form in showTrackIntro
	 * instead of starting a new championship.
	 */
	private boolean needsReset = true;

	public static Image spriteSheet;
	public static Image[] frames = new Image[7];

	private int cash = 0;

	private int track = 1;

	private boolean online = false;

	public static String baseUrl = "http://www.racing-game.example";

	private Display display = null;

	/**
	 * Indexed by finishing place 1 to 5, with index 0 unused. For example, 2nd place earns $3000
	 * and 8 points, and 4th or 5th earn nothing.
	 */
	private int[] prizes = {0,4000,3000,2000,0,0};
	private int[] points = {0,12,8,4,0,0};

	public static final long DEFAULT_RECORD = 300000;

	/**
	 * One best time in milliseconds per track, 1 to 9, with index 0 unused. The default of 300000
	 * formats as "5:00.0".
	 */
	private long[] trackRecords = {0,DEFAULT_RECORD,DEFAULT_RECORD,DEFAULT_RECORD,DEFAULT_RECORD,DEFAULT_RECORD,DEFAULT_RECORD,DEFAULT_RECORD,DEFAULT_RECORD,DEFAULT_RECORD};

	/**
	 * Index 0 is the player and 1 to 4 are the computer drivers, in the same order as driverNames.
	 */
	private int[] standings = {0,0,0,0,0};

	private String[] driverNames = {"Player 1", "Mick Asolo","Eddie Bovine","Barry Kellow","Dave Cooltard"};

	private String playerName = "";
	private String playerLocation = "";

	private RaceCanvas raceScreen = null;

	public String licenseeName = getAppProperty("Atatio-Licencee-Name");
	public String version = getAppProperty("MIDlet-Version");
	public String lifetimeDays = getAppProperty("Atatio-Game-Lifetime");
	public String networkAwareFlag = getAppProperty("Atatio-Network-Aware");
	public boolean onlineEnabled = true;
	public boolean hidden = false;
	
	private static final int MODE_TIMES = 1;
	private static final int MODE_RACES = 2;

	/**
	 * Decides whether openEntry treats a selection as a time-trial lookup or an online race.
	 */
	private int mode = 0;

	private Image background = null;
	private Image icon = null;

	private static String deviceModel = "3510i";
	/**
	 * Id of the chosen online entry, sent as the d parameter when a time is submitted.
	 */
	private int selectedId = -1;
	Image splashImage = null;

	GameCanvas currentCanvas = null;

	public int engineLevel = 0;
	public int turboLevel = 0;
	public int tuningLevel = 0;
	public int brakeLevel = 0;

	private HttpRequest request = null;
	private LoadingScreen loadingScreen = null;

	private final String recordStoreName = "GGPX";
	private RecordStore recordStore;

	public int tryCount = 0;
	/**
	 * Minutes since the epoch at first launch, or -1 until it is stamped. Used for the lifetime
	 * limit.
	 */
	public long installMinutes = -1;

	public boolean newGame = false;
	
	public Racer() {
		display = Display.getDisplay(this);
		loadState();

		// newGame stays true only when loadState threw, so saved progress clears needsReset and a
		// later restart on track 1 must be confirmed. Brake level counts only together with track
		// 1, because && binds tighter than ||.
		if(!newGame && (cash != 0 || engineLevel != 0 || turboLevel != 0 || tuningLevel != 0 || (brakeLevel != 0 && track == 1))) {
			needsReset = false;
		}
		
		if(networkAwareFlag != null && networkAwareFlag.equals("false")) {
			onlineEnabled = false;
		}

		// The limit is 60 times the property value, in minutes. For example, a value of 2 expires
		// 120 minutes after installMinutes.
		if(lifetimeDays != null && !lifetimeDays.equals("-1")) {
			//If our minute count was not initialised, initialise it to now
			if(installMinutes == -1) {
				// The stamp is saved at once so the count keeps running across restarts.
				installMinutes = System.currentTimeMillis() / 60000;
				saveState();
			}
			else if( (System.currentTimeMillis() / 60000) - installMinutes > 60 * Integer.parseInt(lifetimeDays)) {
				showMenu(5);
			}
		}
	}

	public String getTitle() {
		return title;
	}

	public void showCarDetails() {

		try {
			background = Image.createImage("/bg.png");
		}
		catch(Exception e) {}
			
		currentCanvas = new GameCanvas(this,display);
		
		currentCanvas.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		currentCanvas.setColor(0xCEFFFF);
		currentCanvas.backgroundImage = background;
		
		currentCanvas.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		currentCanvas.addText(48,2,"Car details",Graphics.TOP | Graphics.HCENTER);
		currentCanvas.addText(48,16,"Turbos:  "+turboLevel+"/3",Graphics.TOP | Graphics.HCENTER);
		currentCanvas.addText(48,28,"Engine:  "+engineLevel+"/3",Graphics.TOP | Graphics.HCENTER);
		currentCanvas.addText(48,40,"Tuning:  "+tuningLevel+"/3",Graphics.TOP | Graphics.HCENTER);
		currentCanvas.addText(48,52,"Brakes:  "+brakeLevel+"/3",Graphics.TOP | Graphics.HCENTER);
		
		currentCanvas.setDelay(2000);
		currentCanvas.setNextAction(2);
		
		currentCanvas.start();

		display.setCurrent(currentCanvas);
				
		// The canvas holds its own reference to the background, so only this field is released.
		background = null;
		System.gc();
	}

	public void restartChampionship() {
		// Setting needsReset first makes showTrackIntro go straight to the intro instead of asking
		// again.
		needsReset = true;
		resetCar();
		showTrackIntro();
	}

	public void showTrackIntro() {
		// The intro is shown unless the player is on track 1 with some cash, upgrades or points
		// and no pending reset. For example, returning to track 1 after a game over with $4000
		// unspent shows the warning form.
		if(track != 1 || needsReset == true || (cash == 0 && engineLevel == 0 && brakeLevel == 0 && tuningLevel == 0 && turboLevel == 0 && standings[0] == 0)) {

			// Points are cleared only when a championship starts on track 1. Later tracks keep
			// adding to them.
			if(track == 1) {
				for(int i = 0;i<5;i++) {
					standings[i] = 0;
				}
			}

			online = false;
			needsReset = false;

			try {
				background = Image.createImage("/bg.png");
				spriteSheet = Image.createImage("/st.png");
			}
			catch(Exception e) {
				System.out.println("arse"+e);
			}

			// Frames are cut from the 6x6-pixel cells of the sprite sheet because Track.createThumbnail
			// uses them. They are released straight after to save memory.
			for(int i = 0;i < 7;i++) {
				frames[i] = cropImage(spriteSheet,i*6,0,6,6);
			}

			Track course = new Track();
			Image miniMap = course.createThumbnail(track);

			for(int i = 0;i<7;i++) {
				frames[i] = null;
			}
			spriteSheet = null;
			System.gc();

			// The lap count is read before the Track is dropped.
			int laps = course.getLapCount(track);
			course = null;
			System.gc();

			currentCanvas = new GameCanvas(this,display);
			currentCanvas.setColor(0xCEFFFF);
			currentCanvas.backgroundImage = background;
			currentCanvas.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
			currentCanvas.addText(48,2,"Track "+track,Graphics.TOP | Graphics.HCENTER);

			currentCanvas.addText(48,44,"Track record",Graphics.TOP | Graphics.HCENTER);
			currentCanvas.addText(48,54,formatTime(trackRecords[track]),Graphics.TOP | Graphics.HCENTER);
			currentCanvas.addImage(94,15,miniMap,Graphics.TOP | Graphics.RIGHT);
			currentCanvas.addText(2,15,"Laps "+laps,Graphics.TOP | Graphics.LEFT);
			currentCanvas.setDelay(2000);
			currentCanvas.setNextAction(3);
			currentCanvas.start();

			display.setCurrent(currentCanvas);

			miniMap = null;
			background = null;
			System.gc();
		}
		else {
			Form form = new MessageForm(this,title,true,2);
			form.append("Restarting the championship will remove any upgrades you may have made to your car. OK to continue?");
			display.setCurrent(form);
		}
	}
	
	public void showMessage(String data) {
	}
	
	public void showTimeList(String data) {
		
		if(data == null) {
			// A failed download becomes a one-entry list whose id is -1, so selecting it fetches
			// the time list again.
			data = "Not available^-1^/games/racer/timelist.php^";
		}

		entries = new ListParser().parseList(data);
		data = null;

		System.gc();

		ListScreen listScreen = new ListScreen(this,display);

		// Steps by 3 because each entry uses three fields. The label's index is passed so
		// openEntry can find the id at +1 and the URL at +2.
		for(int i=0;i<entries.size();i+=3) {
			listScreen.addEntry((String)entries.elementAt(i),i);
		}

		display.setCurrent(listScreen.getScreen());
	}

	public void showFastestTimes(String data) {
		if(data == null) {
			showMainMenu();
			return;
		}
		
		int startPosition = 0;
		int endPosition = 0;
		int count = 1;
		String ctry = new String();
		String cname = new String();
		String ctime = new String();
		// Only newline-terminated fields are taken, and any after the third are ignored. The third
		// must be numeric milliseconds. For example, "A\nB\n61500\n" shows A, B and "1:01.5".
		while((endPosition = data.indexOf(10,startPosition)) != -1) {
			String value = data.substring(startPosition,endPosition);
			switch(count) {
				case 1:
					ctry = value;
					break;
				case 2:
					cname = value;
					break;
				case 3:
					ctime = formatTime(Long.parseLong(value));
					break;
			}
			startPosition = endPosition + 1;
			count++;
		}
		
		Form form = new MessageForm(this,"Fastest time",false,3);
		form.append("Fastest time\n\n");
		form.append(ctry+"\n");
		form.append(cname+"\n");
		form.append(ctime);
		
		display.setCurrent(form);
	}

	public void setModeTimes() {
		mode = MODE_TIMES;
	}

	public void startRace() {
		// A pending download is cancelled, and the menu and canvas are dropped before the track
		// loads, to free memory for the race.
		if(request != null) {
			request.cancel();
		}
		request = null;
		menu = null;
		currentCanvas = null;
		System.gc();

		Track course = new Track();
		TrackData courseData = course.loadTrack(track);
		course = null;
		System.gc();

		// The race canvas is reused when one already exists.
		if(raceScreen == null) {
			raceScreen = new RaceCanvas(this,display);
		}
		raceScreen.loadTrack(courseData);

		//Need to be thrifty with the memory during the game
		releaseResources();

		System.gc();
		display.setCurrent(raceScreen);
		raceScreen.startThread();
	}

	public void fetchRaceList(String url) {
		// Later selections from this list are treated as races to download.
		mode = MODE_RACES;

		loadingScreen = new LoadingScreen();
		loadingScreen.start();

		display.setCurrent(loadingScreen);

		request = new HttpRequest(this);
		request.setRequest(HttpRequest.MODE_RACE_LIST,baseUrl+url);
		request.start();
	}

	public void showRaceList(String data) {
		if(data == null) {
			data = "Not available^-1^/games/racer/list.php^";
		}
		
		entries = new ListParser().parseList(data);
				data = null;

		System.gc();

		ListScreen listScreen = new ListScreen(this,display);

		for(int i=0;i<entries.size();i+=3) {
			listScreen.addEntry((String)entries.elementAt(i),i);
		}

		display.setCurrent(listScreen.getScreen());
	}

	/**
	 * Null data returns to the main menu. Otherwise the text is parsed into a track, and online is
	 * set so finishRace submits the time instead of scoring the championship.
	 */
	public void startOnlineRace(String data) {
		if(data == null) {
			showMainMenu();
			return;
		}
		
		if(request != null) {
			request.cancel();
		}
		request = null;

		if(loadingScreen != null) {
			loadingScreen.stop();
		}
		loadingScreen = null;

		menu = null;
		currentCanvas = null;

		ListParser parser = new ListParser();
		TrackData courseData = parser.parseTrack(data); 
		parser = null;
		data = null;
		online = true;

		System.gc();

		if(raceScreen == null) {
			raceScreen = new RaceCanvas(this,display);
		}
			raceScreen.loadTrack(courseData);

			//Need to be thrifty with the memory during the game
			releaseResources();

		System.gc();
		display.setCurrent(raceScreen);
		raceScreen.startThread();
	}
	
	/**
	 * index is the label's position in entries. An id of "-1" fetches the nested list at the URL.
	 * Any other id must parse as an integer, is stored in selectedId, and its URL is requested as
	 * a fastest time or a race, depending on mode.
	 */
	public void openEntry(int index) {
		if(mode == MODE_TIMES) {
			if(((String)entries.elementAt(index+1)).equals("-1")) {
				fetchTimeTrials((String)entries.elementAt(index+2));
			}
			else {
				loadingScreen = new LoadingScreen();
				loadingScreen.start();

				display.setCurrent(loadingScreen);

				selectedId = Integer.parseInt((String)entries.elementAt(index+1));

				request = new HttpRequest(this);

				request.setRequest(HttpRequest.MODE_FASTEST_TIME,baseUrl+entries.elementAt(index+2));
				request.start();
			}
		}
		else {
			if(((String)entries.elementAt(index+1)).equals("-1")) {
				fetchRaceList((String)entries.elementAt(index+2));
			}
			else {
				loadingScreen = new LoadingScreen();
				loadingScreen.start();

				display.setCurrent(loadingScreen);

				selectedId = Integer.parseInt((String)entries.elementAt(index+1));

				request = new HttpRequest(this);
				request.setRequest(HttpRequest.MODE_RACE,baseUrl+entries.elementAt(index+2));
				request.start();
			}
		}
	}

	public void showRaceHelp() {
		
		Form form = new MessageForm(this,title);

		form.append("Race in the 9 track grand prix series to earn championship points, and cash with which to improve your car. You must finish 1st, 2nd or 3rd to progress.");

		// The online sentences are added only when the network-aware property is not "false".
		if(onlineEnabled) {
			form.append(" You can then race your upgraded car in the global time trials to see how you rate against mobile players around the world.");
		}
		
		form.append(" Your car will auto-accelerate, you can steer using keys 1 or 4 for left, and keys 3 or 6 for right. To stop accelerating press 5, and to brake use 8.");

		if(onlineEnabled) {
			form.append(" You can view further information, including fastest times at www.racing-game.example");
		}
		
		display.setCurrent(form);
	}

	public void showAbout() {
		String aboutData = "Copyright Sample Studios 2002. All rights reserved.";
		
		if(licenseeName == null) {
			aboutData += " For non-commercial use only. info@racing-game.example";
		}
		else {
			aboutData += " Distributed under licence by "+licenseeName+".";
		}
		
		// Days left is (60 * lifetime - elapsed minutes) / 1440, floored at 0. For example, a
		// value of 30 with 100 minutes elapsed gives (1800 - 100) / 1440 = 1.
		if(lifetimeDays != null && !lifetimeDays.equals("-1")) {
			long millis = (System.currentTimeMillis() / 60000) - installMinutes;
			long daysLeft = (60 * Integer.parseInt(lifetimeDays) - millis) / 1440;

			if(daysLeft < 0) {
				daysLeft = 0;
			}
			aboutData += " Game expires in "+daysLeft+" day(s)";
		}

		Form form = new MessageForm(this,title);
		
		form.append(title+" ("+version+")\n");
		form.append(aboutData);
		
		display.setCurrent(form);

	}

	public void fetchTimeTrials(String url) {
		mode = MODE_TIMES;

		loadingScreen = new LoadingScreen();
		loadingScreen.start();

		display.setCurrent(loadingScreen);

		request = new HttpRequest(this);
		request.setRequest(HttpRequest.MODE_TIME_LIST,baseUrl+url);
		request.start();
	}

	/**
	 * Drops every cached image and screen, and stops the loading animation before releasing it.
	 */
	public void releaseResources() {
		splashImage = null;
		background = null;
		spriteSheet = null;
		icon = null;
		currentCanvas = null;
		if(loadingScreen != null) {
			loadingScreen.stop();
		}
		loadingScreen = null;
		System.gc();
	}

	public void showMainMenu() {
		releaseResources();
		showMenu(Menu.MAIN);
	}

	public void showMenu(int type) {
		releaseResources();
		// The menu is created lazily and is given the track only on creation, so finishRace sets
		// the track on its fresh menu itself.
		if(menu == null) {
			menu = new Menu(this,display);
			menu.setTrack(track);
		}
		
		menu.setMenu(type);
		display.setCurrent(menu.getScreen());	
	}

	public void handleCommand(int commandId) {
		// Maps command numbers to screens and purchases. 5 and 7 both show the about text, and
		// unknown numbers do nothing.
		switch(commandId) {
			case 0:
				showTrackIntro();
				break;
			case 1:
				showMenu(Menu.CAR);
				break;
			case 2:
				showStandings();
				break;
			case 3:
				showMenu(Menu.GLOBAL_TT);
				break;
			case 4:
				showRaceHelp();
				break;
			case 5:
			case 7:
				showAbout();
				break;
			case 6:
				quitApp();
				break;
			case 8:
				showCarDetails();
				break;
			case 9:
				showMenu(Menu.PARTS);
				break;
			case 10:
				buyTurbo();
				break;
			case 11:
				buyEngine();
				break;
			case 12:
				buyTuning();
				break;
			case 13:
				buyBrakes();
				break;
			case 14:
				fetchRaceList("/games/racer/list.php");
				break;
			case 15:
				showMenu(Menu.IDENTITY);
				break;
			case 16:
				fetchTimeTrials("/games/racer/timelist.php");
				break;
			case 17:
				showNameEntry();
				break;
			case 18:
				showLocationEntry();
				break;
		}
	}

	public void quitApp() {
		try {
			destroyApp(false);
		}
		catch(MIDletStateChangeException e) {}
		notifyDestroyed();
	}

	/**
	 * Takes the absolute value of a random int and reduces it modulo limit. For example, -17 with
	 * a limit of 5 gives 2, so results run from 0 to limit - 1.
	 */
	public int randomInt(int limit) {
		int result = random.nextInt();
		if(result < 0) {
			result *= -1;
		}
		return result % limit;
	}

	/**
	 * Turns milliseconds into m:ss.t with tenths of a second. For example, 75340 gives tenths 3,
	 * 75 seconds becomes 1 minute 15, and the result is "1:15.3".
	 */
	public String formatTime(long time) {
		String milliseconds = (time % 1000) / 100 + "";
		milliseconds = milliseconds.substring(0,1);
		int secondCalc = (int)time / 1000;
		int minuteCalc = 0;
		if(secondCalc >= 60) {
			minuteCalc = secondCalc / 60;
			secondCalc = secondCalc % 60;
		}
		String seconds = secondCalc + "";
		if(seconds.length() == 1) {
			seconds = "0"+seconds;
		}
		return minuteCalc+":"+seconds+"."+milliseconds;
	}

	public void submitTime(int trackNumber, long time) {
		// A missing version or licensee property is sent as "Not_Available" so the query always
		// has every parameter.
		String useversion = "Not_Available";
		if(version != null) {
			useversion = version;
		}

		String uselicensee = "Not_Available";
		if(licenseeName != null) {
			uselicensee = licenseeName;
		}
		
		request = new HttpRequest(this);
		// Name, location, version and licensee are URL-encoded. The time is sent in milliseconds
		// with the selected entry's id.
		request.setRequest(HttpRequest.MODE_SCORE, baseUrl+"/games/racer/submit.php?g="+deviceModel+"&a="+HttpRequest.urlEncode(playerName)+"&b="+
				HttpRequest.urlEncode(playerLocation)+"&c="+time+"&d="+
				selectedId+
				"&e="+HttpRequest.urlEncode(useversion)+"&f="+HttpRequest.urlEncode(uselicensee));
		request.start();

		Alert alert = new Alert(title,"Your time\n"+formatTime(time),null,AlertType.INFO);
		alert.setTimeout(2000);
		// The alert returns to the menu, which finishRace created just before calling this.
		display.setCurrent(alert,menu.getScreen());
	}

	/**
	 * place runs from 1 to 5. The race thread is stopped and a fresh menu is built before either
	 * the online or the offline branch runs.
	 */
	public void finishRace(int place, long time) {
		if(raceScreen != null) {
			raceScreen.stopThread();
			raceScreen = null;
		}
		System.gc();

		menu = new Menu(this,display);
		
		if(online) {
			submitTime(place, time);
			return;
		}

		String extra = "";

		cash += prizes[place];

		standings[0] += points[place];

		// The four computer drivers take the remaining places in cyclic order, starting at a
		// random one and skipping the player's. For example, with the player 2nd and a start of 2,
		// they get places 3, 4, 5 and 1, scoring 4, 0, 0 and 12.
		int driverPlace = 1 + randomInt(5);

		for(int i = 1;i<5;i++) {
			if(driverPlace == 6) {
				driverPlace = 1;
			}
			if(driverPlace == place) {
				driverPlace++;
			}
			if(driverPlace == 6) {
				driverPlace = 1;
			}
			standings[i] += points[driverPlace];
			driverPlace++;
		}

		// A time beats the record only if it is strictly lower.
		if(time < trackRecords[track]) {
			trackRecords[track] = time;
			extra = "New Track Record";
		}

		String position = "Position "+RaceCanvas.placeLabels[place];
		if(place == 1) {
			position = "Winner";
		}
		String pointsLabel = points[place]+" pts.";

		// Only a top-three finish advances. After track 9 the series wraps to track 1, and the
		// player is champion when their points are at least every other driver's, so a tie still
		// counts.
		if(place <= 3) {
			track++;
			if(track > 9) {
				track = 1;
				if(standings[0] >= standings[1] && standings[0] >= standings[2] && standings[0] >= standings[3] && standings[0] >= standings[4]) {
					pointsLabel = "!!! CHAMPION !!!";
				}
			}
			try {
				background = Image.createImage("/bg.png");
				icon = Image.createImage("/trophy.png");
			}
			catch(Exception ex) {
			}

			currentCanvas = new GameCanvas(this,display);
			currentCanvas.setColor(0xCEFFFF);

			currentCanvas.backgroundImage = background;
			currentCanvas.addImage(96,65,icon,Graphics.BOTTOM | Graphics.RIGHT);

			currentCanvas.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));

			currentCanvas.addText(48,2,position,Graphics.TOP | Graphics.HCENTER);

			currentCanvas.addText(48,12,formatTime(time),Graphics.TOP | Graphics.HCENTER);

			currentCanvas.addText(2,22,extra,Graphics.TOP | Graphics.LEFT);

			currentCanvas.addText(2,32,"",Graphics.TOP | Graphics.LEFT);
			currentCanvas.addText(2,44,"$"+prizes[place],Graphics.TOP | Graphics.LEFT);
			currentCanvas.addText(2,54,pointsLabel,Graphics.TOP | Graphics.LEFT);

			currentCanvas.setDelay(2800);
			currentCanvas.start();

			display.setCurrent(currentCanvas);

			background = null;
			icon = null;
			System.gc();
			
			// The new track is handed to the menu and everything is saved only after the result
			// screen is up.
			menu.setTrack(track);
			saveState();
		}
		else {
			// Game over sends the player back to track 1 but keeps cash, upgrades and standings.
			track = 1;
			menu.setTrack(track);
			saveState();
			Alert alert = new Alert(title,position+"\n"+"Game over",null,AlertType.INFO);
			alert.setTimeout(2000);
			display.setCurrent(alert,menu.getScreen());
		}
	}

	protected void pauseApp(){}

	protected void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
		// No current screen means a first start, which shows the splash. A resume goes to the main
		// menu instead.
		if(display.getCurrent() == null) {
			try {
				splashImage = Image.createImage("/splash.png");
			}
			catch(Exception ex) {
			}

			currentCanvas = new GameCanvas(this,display);
			currentCanvas.addImage(0,0,splashImage,Graphics.TOP | Graphics.LEFT);

			currentCanvas.setDelay(3000);

			display.setCurrent(currentCanvas);

			currentCanvas.start();
		}
		else {
			showMainMenu();
		}
	}

	/**
	 * Fills every slot with a big-endian unsigned 16-bit value cast to short, so values above
	 * 32767 come out negative. Any exception, including a missing resource, leaves the remaining
	 * slots unchanged.
	 */
	public void readShortResource(short[] values,String resource) {
		try {
			InputStream stream = getClass().getResourceAsStream(resource);
			DataInputStream reader = new DataInputStream(stream);

			for(int i=0;i<values.length;i++) {
				values[i] = (short)reader.readUnsignedShort();
			}
			reader.close();
			reader = null;
			stream = null;
		}
		catch(Exception ex) {
		}

		System.gc();
	}

	/**
	 * Stops the race, loading and canvas threads before the screens are dropped.
	 */
	protected void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
		if(raceScreen != null) {
			raceScreen.stopThread();
		}
		raceScreen = null;
		menu = null;
		if(loadingScreen != null) {
			loadingScreen.stop();
		}
		loadingScreen = null;
		if(currentCanvas != null) {
			currentCanvas.stop();
		}
		currentCanvas = null;
	}

	public void showNameEntry() {
		TextEntryScreen nameScreen = new TextEntryScreen(this,"Name",playerName);
		display.setCurrent(nameScreen);
	}

	public void showLocationEntry() {
		TextEntryScreen locationScreen = new TextEntryScreen(this,"Location",playerLocation);
		display.setCurrent(locationScreen);
	}

	/**
	 * id is the title given by showNameEntry or showLocationEntry. Any other id changes nothing
	 * but still saves.
	 */
	public void saveDetail(String id,String value) {
		if(id.equals("Name")) {
			playerName = value;
		}
		else if(id.equals("Location")) {
			playerLocation = value;
		}
		saveState();
		Alert alert = new Alert(title,"Done",null,AlertType.CONFIRMATION);
		alert.setTimeout(2000);
		// The text entry screens are opened from the identity menu, so the player is returned there.
		menu.setMenu(Menu.IDENTITY);
		display.setCurrent(alert,menu.getScreen());
	}
	
	public String getCashLabel() {
		return "Cash: $"+cash;
	}

	/**
	 * level is a copy, so on success the caller must add one to its own field. Buying requires
	 * enough cash and a level below 3. For example, with $4500 an engine at level 1 costs 4000,
	 * leaving $500 and showing 2/3.
	 */
	public boolean purchaseUpgrade(String upgrade, int amount, Image upgradeImage, int level) {
		currentCanvas = new GameCanvas(this,display);
		try {
			background = Image.createImage("/bg.png");
		}
		catch(Exception ex) {}

		currentCanvas.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
		currentCanvas.addImage(96,65,upgradeImage,Graphics.BOTTOM | Graphics.RIGHT);
		currentCanvas.backgroundImage = background;
		currentCanvas.setDelay(1500);
		currentCanvas.setNextAction(1);

		boolean success = false;
		
		if(cash >= amount) {
			if(level < 3) {
				level++;
				cash = cash - amount;
				currentCanvas.addText(2,2,upgrade+" bought",Graphics.TOP | Graphics.LEFT);
				currentCanvas.addText(2,18,(level)+"/3",Graphics.TOP | Graphics.LEFT);
				
				success = true;
			}
			else {
				currentCanvas.addText(2,2,"You have",Graphics.TOP | Graphics.LEFT);
				currentCanvas.addText(2,18,(level)+"/3",Graphics.TOP | Graphics.LEFT);
			}
		}
		else {
			currentCanvas.addText(2,2,"You can't afford",Graphics.TOP | Graphics.LEFT);
			currentCanvas.addText(2,18,"$"+amount,Graphics.TOP | Graphics.LEFT);
		}

		currentCanvas.start();
		display.setCurrent(currentCanvas);
		
		return success;
	}

	/**
	 * Engine costs 4000. If the icon fails to load, the purchase still goes ahead with a null
	 * image.
	 */
	public void buyEngine() {
		try {
			icon = Image.createImage("/engine.png");
		}
		catch(Exception e) {}
		System.gc();
		
		if(purchaseUpgrade("Engine",4000,icon,engineLevel)) {
			engineLevel++;
			saveState();
		}
		icon = null;
	}

	/**
	 * Turbos cost 5000. The level and the saved state change only when purchaseUpgrade reports
	 * success.
	 */
	public void buyTurbo() {
		try {
			icon = Image.createImage("/turbo.png");
		}
		catch(Exception e) {}
		System.gc();
		
		if(purchaseUpgrade("Turbos",5000,icon,turboLevel)) {
			turboLevel++;
			saveState();
		}
		icon = null;
	}

	/**
	 * Brakes cost 1000.
	 */
	public void buyBrakes() {
		try {
			icon = Image.createImage("/brakes.png");
		}
		catch(Exception e) {}
		System.gc();
		
		if(purchaseUpgrade("Brakes",1000,icon,brakeLevel)) {
			brakeLevel++;
			saveState();
		}
		icon = null;
	}

	/**
	 * Tuning costs 2000.
	 */
	public void buyTuning() {
		try {
			icon = Image.createImage("/tuning.png");
		}
		catch(Exception e) {}
		System.gc();
		
		if(purchaseUpgrade("Tuning",2000,icon,tuningLevel)) {
			tuningLevel++;
			saveState();
		}
		icon = null;
	}

	/**
	 * Draws the source shifted by -x, -y into a new image of the given size, so only that region
	 * lands inside it. For example, sprite cell i starts at x = i * 6.
	 */
	public static Image cropImage(Image src, int x, int y, int width, int height) {
		Image ret = Image.createImage(width,height);
		Graphics g = ret.getGraphics();
		g.drawImage(src,-1*x,-1*y,Graphics.TOP | Graphics.LEFT);
		return ret;
	}

	public void showStandings() {
		// Sorts driver indices by points, highest first, with five bubble passes. Swaps happen
		// only on a strict less-than, so tied drivers keep their index order and the player stays
		// ahead in a tie.
		int[] sortOrder = {0,1,2,3,4};
		for(int n=0;n<5;n++) {
			for(int c=0;c<4;c++) {
				if(standings[sortOrder[c]] < standings[sortOrder[c+1]]) {
					int tmp = sortOrder[c+1];
					sortOrder[c+1] = sortOrder[c];
					sortOrder[c] = tmp;
				}
			}
		}

		Form form = new MessageForm(this,"Standings",false,2);
		
		for (int i = 0; i < standings.length; i++) {
			String line = (i+1)+") "+driverNames[sortOrder[i]];
			form.append(line+": "+standings[sortOrder[i]]+"pts\n");
		}
		
		display.setCurrent(form);
	}

	/**
	 * Besides the car, this also clears the track records and identity and restarts the lifetime
	 * clock. Nothing is saved here.
	 */
	public void resetAll() {
		resetCar();
		for(int i=1;i < 10;i++) {
			trackRecords[i] = DEFAULT_RECORD;
		}
		playerName = "Unknown";
		playerLocation = "Unknown";
		newGame = true;
		installMinutes = -1;
	}

	/**
	 * Also sends the player back to track 1 with no cash and no points.
	 */
	public void resetCar() {
		engineLevel = 0;
		turboLevel = 0;
		tuningLevel = 0;
		brakeLevel = 0;
		tryCount = 0;
		track = 1;
		cash = 0;

		for(int i = 0;i<5;i++) {
			standings[i] = 0;
		}
	}

	/**
	 * The record holds 24 newline-terminated fields: four upgrade levels, tryCount, track, cash,
	 * five standings, nine track records, installMinutes, name and location. saveState must write
	 * them in the same order. A field without a trailing newline is not read.
	 */
	public void loadState() {
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName,true);
			// Data is read only when exactly one record exists. Otherwise every value falls back
			// to its default.
			if(recordStore.getNumRecords() == 1) {
				byte[] rawBytes = recordStore.getRecord(1);
				String data = new String(rawBytes);
				rawBytes = null;

				int startPosition = 0;
				int endPosition = 0;
				int count = 1;

				while((endPosition = data.indexOf(10,startPosition)) != -1) {
					String value = data.substring(startPosition,endPosition);
					switch(count) {
						case 1:
							engineLevel = Integer.parseInt(value);
							break;
						case 2:
							turboLevel = Integer.parseInt(value);
							break;
						case 3:
							tuningLevel = Integer.parseInt(value);
							break;
						case 4:
							brakeLevel = Integer.parseInt(value);
							break;
						case 5:
							tryCount = Integer.parseInt(value);
							break;
						case 6:
							track = Integer.parseInt(value);
							break;
						case 7:
							cash = Integer.parseInt(value);
							break;
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
							// Fields 8 to 12 map to standings 0 to 4.
							standings[count-8] = Integer.parseInt(value);
							break;
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
						case 21:
							// Fields 13 to 21 map to tracks 1 to 9.
							trackRecords[count-12] = Long.parseLong(value);
							break;
						case 22:
							installMinutes = Long.parseLong(value);
							break;
						case 23:
							playerName = value;
							break;
						case 24:
							playerLocation = value;
							break;
					}
					startPosition = endPosition + 1;
					count++;
				}
			}
			else {
				resetAll();
			}
			recordStore.closeRecordStore();
			recordStore = null;
			// Reached only when loading succeeds, so newGame stays true after a failure.
			newGame = false;
		}
		catch(Exception ex) {
			//Store could not be read - use defaults
			resetAll();
		}
	}

	/**
	 * Writes the whole state as the single newline-separated record read by loadState, overwriting
	 * it on every call. A failure closes the store and is otherwise ignored.
	 */
	public void saveState() {
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName,true);

			String data = engineLevel+"\n"+turboLevel+"\n"+tuningLevel+"\n"+brakeLevel+"\n"+tryCount+
			"\n"+track+"\n"+cash+"\n";
			for(int i=0;i<5;i++) {
				data += standings[i] + "\n";
			}
			for(int i=1;i<10;i++) {
				data += trackRecords[i]+"\n";
			}
			data += installMinutes+"\n";

			data += playerName+"\n";
			data += playerLocation+"\n";

			byte[] rawBytes = data.getBytes();

			// The first add into an empty store gets record ID 1, the ID that loadState and later
			// saves use.
			if(recordStore.getNumRecords() < 1) {
				recordStore.addRecord(rawBytes,0,rawBytes.length);
			}
			else {
				recordStore.setRecord(1,rawBytes,0,rawBytes.length);
			}

			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch(Exception ex) {
			try {
				if(recordStore != null) recordStore.closeRecordStore();
			}
			catch(Exception e) {}
			recordStore = null;
		}
	}
}
