/*
 * Runs a mobile 3D racing game on MIDP with M3G. A java.util.Timer task fires every 50 ms: it
 * steps through timed splash worlds, then opens the main menu, then drives the race, and it asks
 * the canvas to repaint on each tick. Each paint renders the current RenderingWorld and draws the
 * countdown, HUD, minimap and pause overlay over it. Once RunEngine is set, the timer task calls
 * StartEngine. When the engine reports raceOver, the task scores the finish and DisplayMenu tears
 * the race down and shows the results page. Pausing cancels the timer, and resuming schedules a
 * fresh one and shifts the race start time by the paused span.
 */
package ObvaRia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ObvaRiaMIDlet extends MIDlet implements CommandListener {
//	Declarations
	public static final int KEY_REPEATED = 0;
	/**
	 * Event types passed to keyEvent; only KEY_PRESSED and KEY_RELEASED are accepted there, and
	 * KEY_REPEATED makes it throw.
	 */
	public static final int KEY_PRESSED = 1;
	public static final int KEY_RELEASED = 2;
	static final int HUDHeight = 20;
	// Varabile de setari
	public static boolean SoundOn = false;
	public static boolean MusicDuringRace = false;
	static boolean AskForSound = true;
	public dpEngine gEngine = null;
	/**
	 * Letterboxed render area computed by setupAspectRatio; paint, the HUD and the repaint calls
	 * all size themselves from these.
	 */
	static int viewport_x, viewport_y, viewport_width, viewport_height;
	/**
	 * Shared across races: DisplayMenu recreates MusicPlayer only when it is null or closed, and
	 * StartEngine closes it unless MusicDuringRace is set.
	 */
	public static Player MusicPlayer, EnginePlayer;
	Image menuButton;
	private boolean midletPaused = false;
	private Timer myRefreshTimer = new Timer();
	private RefreshTask myRefreshTask = null;
	static Display myDisplay = null;
	static dpCanvas gCanvas = null;
	Graphics3D myGraphics3D = Graphics3D.getInstance();
	static World RenderingWorld = null;
	private long worldStartTime = 0;
	private long lastPauseTime = 0;
	/**
	 * Splash step counter read by RefreshTask: 0 and 1 are logo worlds, 2 is the splash image, and
	 * 3 means splashes are done and menu or race logic runs.
	 */
	private int SplashCard = 0;
	/**
	 * Countdown value for the start sequence; paint draws frame 3 - start, so 3 shows frame 0 and
	 * 0 shows frame 3.
	 */
	private int start = 3;
	Sprite startSeqChars;
	Sprite LCDChars;
	private int frames = 0;
	Command exitCommand;
	Image odo;
	Image output;
	Sprite sodo;
	Sprite maps;
	boolean Paused = false;
	lapStats stats;
	PositionDisplay PD;
	LapDisplay LD;
    private MainMenu mMenu;
    boolean CanGo = false;
    Image blur;
    Image time;

	/**
	 * Functie utilitara pentru generat un numar aleator intre 0 si 19
	 */
	static int Rando() {
		Random nr = new Random();
		nr.setSeed(System.currentTimeMillis());
		return nr.nextInt(20);
	}

	/**
	 * Same as Rando, but returns a value from 0 to 9.
	 */
	static int fRando() {
		Random nr = new Random();
		nr.setSeed(System.currentTimeMillis());
		return nr.nextInt(10);
	}
	//Calculeaza viewport-ul dupa aspect ratio-ul camerei active
	//=========================================================

	void setupAspectRatio() {
		// Starts from the full canvas and then shrinks one side to match the camera aspect
		// (params[1]) for non-generic projections. Example: a 240x320 canvas with camera aspect
		// 1.333 gives waspect 0.75, so height becomes 180 and viewport_y becomes (320-180)/2 = 70,
		// with bars above and below.
		viewport_x = 0;
		viewport_y = 0;
		viewport_width = gCanvas.getWidth();
		viewport_height = gCanvas.getHeight();
		Camera cam = RenderingWorld.getActiveCamera();
		float[] params = new float[4];
		int type = cam.getProjection(params);
		if (type != Camera.GENERIC) {
			float waspect = (float) viewport_width / viewport_height;
			if (waspect < params[1]) //waspect < camera aspect, no side margins
			{
				viewport_height = (int) (viewport_width / params[1]);
				viewport_y = (gCanvas.getHeight() - viewport_height) / 2;
			} else {
				viewport_width = (int) (viewport_height * params[1]);
				viewport_x = (gCanvas.getWidth() - viewport_width) / 2;
			}
		}
	}

   // Iesire din joc
    //==============
    public void ExitApp()
    {
        // Calling destroyApp first cancels the refresh timer, so no further tick runs after
        // notifyDestroyed.
        this.destroyApp(false);
        this.notifyDestroyed();
    }

	/**
	 * Initializare motor joc
	 */
	public void StartEngine() {
		// Runs on the timer thread when RunEngine is set. It shows a preloader, drops the menu and
		// optional music, loads the HUD images, builds a new engine, canvas and timer, and only
		// then starts the engine sound. Any failure is printed and leaves whatever was built so
		// far.
		try {
            PreloaderUI preloader = new PreloaderUI();
            preloader.setFullScreenMode(true);
            myDisplay.setCurrent(preloader);
            // The camera starts 5 units away; paint then brings camstartpoint down by 0.5 per
            // frame, so the camera glides into place over 10 paints.
            camstartpoint = 5;
            mMenu.Clean();
            mMenu = null;
			if (!MusicDuringRace) {
                if (MusicPlayer != null) {
					if (MusicPlayer.getState() == Player.STARTED)
						MusicPlayer.stop();
					MusicPlayer.close();
                    MusicPlayer = null;
				}
			}
			System.gc();
			menuButton = Image.createImage("/menu.png");
			if (!MusicDuringRace) {
				InputStream Wav = getClass().getResourceAsStream("/engine.wav");
				EnginePlayer = Manager.createPlayer(Wav, "audio/x-wav");
				// A loop count of -1 makes the engine sound repeat until stopped.
				EnginePlayer.setLoopCount(-1);
			}

			time = Image.createImage("/time.png");
			PD = new PositionDisplay(4);
			LD = new LapDisplay(4);

			Image startCount = Image.createImage("/startSeq.png");
			startSeqChars = new Sprite(startCount, 50, 40);
			Image LCDImg = Image.createImage("/lcd.png");
			LCDChars = new Sprite(LCDImg, 12, 16);

			stats = new lapStats();
			odo = Image.createImage("/odo.png");
			sodo = new Sprite(odo);

			Image iMaps = Image.createImage("/maps.png");
			maps = new Sprite(iMaps, 80, 80);
			maps.setPosition(0, 0);
			// Each 80x80 frame of maps.png is one track's minimap, chosen by TrackIndex.
			maps.setFrame(dpEngine.TrackIndex);
			// lapStats is an ordinary method rather than a constructor, so it must run here, after
			// new, to build the panel image before drawScreen uses it.
			stats.lapStats();
			// Resets the HUD slide-in: HUDA climbs to 0 and HUDB falls toward viewport_width by 10
			// per paint.
			HUDA = -100;
			HUDB = 340;
			RunEngine = false;
			Paused = false;
			gEngine = new dpEngine();
			gEngine.camGroup.setTranslation(0.0f, -camstartpoint, 0.0f);
			gEngine.display = myDisplay;
			// Pointing RenderingWorld at the engine's world is what makes paint draw the race
			// instead of the splash world.
			RenderingWorld = gEngine.world;
			gCanvas = new dpCanvas(this);
			myDisplay.setCurrent(gCanvas);
			gCanvas.setFullScreenMode(true);
			myRefreshTimer = new Timer();
			myRefreshTask = new RefreshTask(this);
			myRefreshTask.myDisplay = myDisplay;
			// The task re-enters this class every 50 ms; it and paint both read gEngine, so
			// gEngine must be assigned before the task is scheduled.
			myRefreshTimer.schedule(myRefreshTask, 0, 50);
			if (SoundOn && !MusicDuringRace)
				EnginePlayer.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

	static boolean Terminated = false;
	int FinishPlace = 1;
	// Timpul pe tracul respectiv Sprint Tournament Mode (Best Time)
	//**************************************************************
	long[] TimesPerTrack ={300000, 300000,
                                300000, 300000, 300000};
	long PauseTime;
    // Afisare meniul joc
    //===================
    public void DisplayMenu(boolean finished) throws MediaException {
        // Releases the race: HUD images and sprites are dropped, the engine sound is closed, the
        // timer and task are cancelled, and the engine is cleaned up before the menu is built.
        // With finished true the menu opens on the results page instead of its default page.
        PreloaderUI preloader = new PreloaderUI();
        preloader.setFullScreenMode(true);
        myDisplay.setCurrent(preloader);
        time = null;
        if(LD != null)
            LD.whatToDisplay = null;
        if(PD != null)
            PD.whatToDisplay = null;
        PD = null;
        LD  = null;
        startSeqChars = null;
        LCDChars = null;
        blur = null;
        stats = null;
        odo = null;
        sodo = null;
        blur = null;
        menuButton = null;
        maps = null;
        try {
            if(EnginePlayer != null) {
                if(EnginePlayer.getState() == Player.STARTED)
                    EnginePlayer.stop();
                EnginePlayer.close();
            }
            // Cancelling here stops the tick that called this method; without it the old task
            // would keep stepping a nulled engine.
            myRefreshTask.cancel();
            myRefreshTimer.cancel();
            myRefreshTask = null;
            myRefreshTimer = null;
            if(gEngine != null)
                gEngine.CleanUp();
            gEngine = null;
            gCanvas = null;
            System.gc();
            if (MusicPlayer == null || MusicPlayer.getState() == Player.CLOSED) {
                InputStream Midi = getClass().getResourceAsStream("/music.mid");
                MusicPlayer = Manager.createPlayer(Midi, "audio/midi");
                MusicPlayer.setLoopCount(-1);
            }
            mMenu = new MainMenu(this);
            mMenu.setFullScreenMode(true);
            if(finished) {
                // Result passed to the results page: the place 1 to 4, or -1 when the race was
                // abandoned from the pause menu. Property marks a quick race ("QR") or a career
                // race ("CM").
                mMenu.MenuPages[MainMenu.RESULTS].intProp = FinishPlace;
                if(dpEngine.RaceAbandoned)
                    mMenu.MenuPages[MainMenu.RESULTS].intProp = -1;
                mMenu.MenuPages[MainMenu.RESULTS].Property = "QR";
                if(dpEngine.isCareer)
                    mMenu.MenuPages[MainMenu.RESULTS].Property = "CM";
                mMenu.SetActivePage(MainMenu.RESULTS);
            }
            myDisplay.setCurrent(mMenu);
            // Cleared only after the results page has read it, so the next race starts
            // unabandoned.
            dpEngine.RaceAbandoned = false;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One timer tick: it advances the splash sequence by elapsed time, starts the engine on
     * request, steps the race, handles the finish, and then asks for a repaint.
     */
    private static class RefreshTask extends TimerTask {

		public Display myDisplay;
		private final ObvaRiaMIDlet midlet;
		long startTime;
		/**
		 * Not read anywhere in this class.
		 */
		short NeedGC;

		private RefreshTask(ObvaRiaMIDlet midlet) {
			this.midlet = midlet;
			NeedGC = 0;
		}

		public void run() {
			try {
				// Elapsed time since the current splash began; it is only updated before the menu
				// appears, and it stays 0 afterwards.
				if (midlet.SplashCard < 3) {
					startTime = System.currentTimeMillis()
							- midlet.worldStartTime + midlet.lastPauseTime;
				}
				// The first world, loaded in the constructor, stays up for 5 s; each later splash
				// step waits 2 s, timed from the worldStartTime reset at each step.
				if ((startTime > 5000) && (midlet.SplashCard == 0)) {
					// Nulling first lets paint skip rendering while the next world loads (see
					// paint).
					RenderingWorld = null;
					RenderingWorld = (World) Loader
							.load("/mzlogo.m3g")[0];

					midlet.worldStartTime = System.currentTimeMillis();
					midlet.SplashCard++;
					startTime = 0;
				}
				if ((startTime > 2000) && (midlet.SplashCard == 1)) {
					Image bg = Image.createImage("/Splash.png");
					Image2D splash = new Image2D(Image2D.RGB, bg);
					Background splashBackground = new Background();
					splashBackground.setImage(splash);
					RenderingWorld.setBackground(splashBackground);
					midlet.worldStartTime = System.currentTimeMillis();
					midlet.SplashCard++;
					startTime = 0;
				}
				if ((startTime > 2000) && (midlet.SplashCard == 2)) {
					midlet.SplashCard++;
					startTime = 0;
                            try {
                                midlet.DisplayMenu(false);
                            } catch (MediaException ex) {
                                ex.printStackTrace();
                            }
				}

				if (midlet.SplashCard == 3) {
					// The engine is started on this thread, not from the menu's event, so loading
					// happens between ticks.
					if (RunEngine) {
						RunEngine = false;
						midlet.StartEngine();
					}
					if (midlet.gEngine != null && !midlet.Paused) {
						// doStep runs only after the countdown has set CanGo, so the cars stay
						// still while it runs.
						if (midlet.CanGo && !midlet.Paused)
							midlet.gEngine.doStep();
						if (midlet.gEngine.raceOver) { // pozitia + cat de rapid a finisat
                            // Resetare secventa start
							midlet.start = 3;
							midlet.countdownFrames = 0;
							midlet.CanGo = false;
							midlet.FinishPlace = dpEngine.FinishPlace;
                            if (dpEngine.isCareer) {
                                if(dpEngine.RaceType == 0) {
									midlet.FinishPlace = dpEngine.FinishPlace;
                                } else {
									// In career time races the place comes from how far the total
									// time is over the track target. Example: a target of 300000
									// and a time of 303500 is over the target but within 4000 ms
									// of it, so the place is 2. Anything more than 8000 ms over
									// gives place 4.
									if(dpEngine.TotalRaceTime <= midlet.TimesPerTrack[dpEngine.TrackIndex])
										midlet.FinishPlace = 1;
									else if(dpEngine.TotalRaceTime <= midlet.TimesPerTrack[dpEngine.TrackIndex]+4000)
										midlet.FinishPlace = 2;
									else if(dpEngine.TotalRaceTime <= midlet.TimesPerTrack[dpEngine.TrackIndex]+8000)
										midlet.FinishPlace = 3;
									else midlet.FinishPlace = 4;
								}
                            }
                            try {
                                // DisplayMenu cancels this task and nulls gCanvas, so the repaint
                                // below is skipped for this final tick.
                                midlet.DisplayMenu(true);
                            } catch (MediaException ex) {
                                ex.printStackTrace();
                            }
						}
					}
				}
				if (!midlet.CanGo) { // cat timp nu s-a terminat secventa start, se animeaza lumea
					// During splashes and the countdown the world animates with startTime, which
					// stays 0 once the splashes are done.
					RenderingWorld.animate((int) startTime);
				}
            } catch (IOException ex) {
                ex.printStackTrace();
            }
			if ((gCanvas != null) && (!midlet.Paused)) {
				gCanvas.repaint(0, 0, viewport_width, viewport_height);
			}

		}
	}

    /**
     * Paints since the countdown value last changed; reset whenever start drops.
     */
    public long countdownFrames = 0;

    /**
     * Draws one 50x40 frame of the start sequence sheet at the given point.
     */
    private void drawStartingSeq(int c, int x, int y, Graphics g) {
        startSeqChars.setPosition(x, y);
        startSeqChars.setFrame(c);
        startSeqChars.paint(g);
    }

    /**
     * Draws a string of digits and colons with the 12x16 LCD glyphs, advancing 12 pixels per
     * character. A digit selects frames 0 to 9 and a colon selects frame 10, so "01:23" uses
     * frames 0, 1, 10, 2 and 3. A space leaves a 12 pixel gap. Exceptions are swallowed, so a
     * failed draw leaves the HUD without that text.
     */
    public void DrawSpString(String s, int x, int y, Graphics g)
    {
        try
        {
            LCDChars.setPosition(x,y);
            
            for(int k = 0; k < s.length();k++)
            {
                if('0' <= s.charAt(k) && s.charAt(k) <= ':')
                    LCDChars.setFrame(s.charAt(k)-'0');
                if(s.charAt(k) == ':')
                    LCDChars.setFrame(10);
                if(s.charAt(k) != ' ')
                    LCDChars.paint(g);
                LCDChars.move(12,0);
            }
        }
        catch(Exception e)
        {
        }
    }

    private void drawSpeedSeq(int c, int x, int y, Graphics g) {
        LCDChars.setPosition(x, y);
        LCDChars.setFrame(c);
        LCDChars.paint(g);
    }

    /**
     * Splits speed into three digits, so 147 gives 1, 4 and 7. The split gives single-digit frames
     * only for speeds from 0 to 999. The digits are drawn 12 px apart, beside the odometer, whose
     * position follows HUDA.
     */
    void DrawSpeedString(int speed, Graphics g)
    {
        int fDigit = speed / 100;
        int sDigit = speed % 100;
        int tDigit = sDigit % 10;
        sDigit = sDigit / 10;
        drawSpeedSeq(fDigit,HUDA+30,viewport_height-49,g);
        drawSpeedSeq(sDigit,HUDA+42,viewport_height-49,g);
        drawSpeedSeq(tDigit,HUDA+54,viewport_height-49,g);
    }

/**
 * HUDA is the odometer's x, sliding in from -100; HUDB is the right-hand panels' anchor, sliding
 * left until it reaches viewport_width.
 */
private int HUDA = -100, HUDB = viewport_height;
private void HUD_Display(Graphics g) throws IOException {
    // The sprite is moved only while sliding: from -100, ten paints of +10 bring it to 0, and
    // setPosition runs one last time with 0.
    if (HUDA < 0) {
        HUDA += 10;
        sodo.setPosition(HUDA, viewport_height-74);
    }
    if (HUDB > viewport_width) {
        HUDB -= 10;
    }
    sodo.paint(g);

    // Scaled by 0.7 before display; the cast drops the fraction.
    DrawSpeedString((int)(gEngine.kmh * 0.7), g);

    // Race type 0 shows the position pad. Other race types show a clock instead, once the
    // countdown ends: live time since RaceStartTime until the last lap is done, then the frozen
    // TotalRaceTime, with the track target below it.
    if(dpEngine.RaceType == 0)
        PD.DisplayPosition(HUDB-75,viewport_height-58,g);
    else {
        if(CanGo) {
            g.drawImage(time, 90, viewport_height-60, 0);
            if(gEngine.countLaps() < dpEngine.lapCounts)
                DrawSpString(""+ConvertTime(System.currentTimeMillis() - dpEngine.RaceStartTime), 90, viewport_height-45, g);
            else
                DrawSpString(""+ConvertTime(dpEngine.TotalRaceTime), 90, viewport_height-45, g);
            DrawSpString(""+ConvertTime(TimesPerTrack[dpEngine.TrackIndex]), 90, viewport_height-25, g);
        }
    }

    LD.DisplayLap(HUDB-75,10,g);
    g.drawImage(menuButton, viewport_width/2, 25, Graphics.HCENTER|Graphics.TOP);


    //Harta cu drumul respectiv
    //=========================
    maps.paint(g);
    // Red 5x5 marker centred on the car, with world x and y divided by 2.6 and subtracted from the
    // map origin (16, 34). Example: a car at x = 26, y = -26 gives a square at (4, 42).
    g.setColor(0xff0000);
    int xOffset = 16;
    int yOffset = 34;
    float scale = 2.6f;
    g.fillRect(xOffset-(int)(gEngine.car.position_wc.x/scale)-2,yOffset-(int)(gEngine.car.position_wc.y/scale)-2,5,5);
    stats.drawScreen(g);

}
    /**
     * Draws the position pad: the sprite, the current position from the engine at (x+35, y+12) and
     * the entrant count gridCount + 1 at (x+55, y+20).
     */
    class PositionDisplay
    {
        int OpponentsCount;
        Image whatToDisplay;
        Sprite pd;

        public PositionDisplay(int count) throws IOException
        {
            whatToDisplay = Image.createImage("/pospad.png");
            OpponentsCount = count;
            UpdatePosition(count);
            pd = new Sprite(whatToDisplay);
        }

        void UpdatePosition(int count)
        {
            ;
        }

        void DisplayPosition(int x,int y,Graphics g)
        {
            pd.setPosition(x,y);
            pd.paint(g);
            DrawSpString(""+gEngine.computePosition(),x+35,y+12,g);
            DrawSpString(""+(dpEngine.gridCount + 1),x+55,y+20,g);
        }
    }

    /**
     * Draws the lap pad with the current lap and the lap total at the same offsets as the position
     * pad.
     */
    class LapDisplay
    {
        int OpponentsCount;
        Image whatToDisplay;
        Sprite pd;
        public LapDisplay(int count) throws IOException
        {
            whatToDisplay = Image.createImage("/lappad.png");
            OpponentsCount = count;
            UpdateLap(count);
            pd = new Sprite(whatToDisplay);
        }

        void UpdateLap(int count)
        {
            ;
        }

        void DisplayLap(int x,int y,Graphics g)
        {
            pd.setPosition(x,y);
            pd.paint(g);
            // cLap only follows countLaps while laps remain, so the last lap number stays up after
            // the finish. Example: with lapCounts 3, reaching 3 leaves cLap at 2, and the pad
            // shows 3 of 3.
            if(gEngine.countLaps() < dpEngine.lapCounts)
                cLap = gEngine.countLaps();
            DrawSpString(""+(cLap + 1),x+35,y+12,g);
            DrawSpString(""+dpEngine.lapCounts,x+55,y+20,g);
        }
    }

	public ObvaRiaMIDlet() throws IOException, MediaException {
		System.out
				.println("[In memoria bunicii mele care a decedat azi 22 SEP 2009]");
		// setupAspectRatio reads both gCanvas and RenderingWorld, so they are set before it runs.
		myDisplay = getDisplay();
		gCanvas = new dpCanvas(this);
		gCanvas.setFullScreenMode(true);

		RenderingWorld = (World) Loader
				.load("/himaxlogo.m3g")[0];
		// Start of the 5 s the first world stays on screen, measured by RefreshTask.
		worldStartTime = System.currentTimeMillis();
		setupAspectRatio();
		// Off-screen image sized to the viewport; outp points at it until the first paint replaces
		// outp with the canvas Graphics.
		output = Image.createImage(viewport_width,viewport_height);
		outp = output.getGraphics();
    }

	public void startMIDlet() {
		;
	}

	public void resumeMIDlet() {
		;
	}

	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	public void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
		// The engine does not start here; StartEngine runs only from the timer task.
		RunEngine = false;

		try {
			myDisplay.setCurrent(gCanvas);
			gCanvas.setFullScreenMode(true);
			// Recomputed because the full-screen canvas size may differ from the size measured in
			// the constructor.
			setupAspectRatio();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On a resume after pauseApp the refresh task, if any, is still scheduled.
		if (!midletPaused) {
		myRefreshTask = new RefreshTask(this);
		myRefreshTask.myDisplay = myDisplay;
		myRefreshTimer.schedule(myRefreshTask, 0, 50);
		}
    }

	public void pauseApp() {
		// Only records the pause; the timer keeps running.
		midletPaused = true;
    }

    public void destroyApp(boolean unconditional) {
		// Cancels only when both exist; nulling them marks the timer as gone for later checks.
		if (myRefreshTimer != null && myRefreshTask != null) {
			myRefreshTimer.cancel();
			myRefreshTimer = null;
			myRefreshTask = null;
		}
    }

	static String ConvertTime(long timeMillis)
	{
            // Formats as mm:ss:xx, e.g. 83456 ms gives "01:23:45". Minutes wrap at 60, and the
            // last field is the hundredths, in two digits.
            long totalSeconds = timeMillis / 1000;
            String seconds = Integer.toString((int) (totalSeconds % 60));
            String minutes = Integer.toString((int) ((totalSeconds % 3600) / 60));
            String hundredths = Integer.toString((int) (timeMillis % 1000 / 10));
            for (int i = 0; i < 2; i++) {
                if (seconds.length() < 2) {
                    seconds = "0" + seconds;
                }
                if (minutes.length() < 2) {
                    minutes = "0" + minutes;
                }
                if (hundredths.length() < 2) {
                    hundredths = "0" + hundredths;
                }
            }

            return minutes+":"+seconds+":"+hundredths;
	}

	class lapStats {
		public long startTime;
		/**
		 * Milliseconds after gEngine.startTime during which the lap panel is shown.
		 */
		private int timeOn = 3000;
		boolean firstShow;
		Image PanelFace;
		Sprite sPanel;
		/**
		 * Taken from viewport_width when the object is created, so the viewport must already be
		 * set up.
		 */
		int PanelWidth = viewport_width;
		int PanelHeight = 58;

		public void lapStats() {
			startTime = 0;
			PanelFace = Image.createImage(PanelWidth,
					PanelHeight);
			PanelFace.getGraphics().setColor(100, 200, 0);
			PanelFace.getGraphics().fillRect(0, 0, PanelWidth,
					PanelHeight);
			firstShow = true;
			sPanel = new Sprite(PanelFace, PanelWidth, PanelHeight);
			sPanel.setPosition(0, 40);
		}

		/**
		 * While within timeOn of gEngine.startTime, the panel is painted on every call. The first
		 * call in that window redraws the panel once, showing the lap number, the lap time and, in
		 * race type 0, the position. It then restarts gEngine.lapTime, so lapTime always holds
		 * when the current lap began. After the window ends, firstShow is re-armed for the next
		 * lap.
		 */
		public void drawScreen(javax.microedition.lcdui.Graphics g) {
			if (System.currentTimeMillis() - gEngine.startTime < timeOn)
				sPanel.paint(g);
			if (firstShow
					&& System.currentTimeMillis()
							- gEngine.startTime < timeOn) {
				try {
					startTime = System.currentTimeMillis();
					firstShow = false;
					Graphics gPanel = PanelFace.getGraphics();
					gPanel.setColor(100, 200, 0);
					gPanel.fillRect(0, 0, PanelWidth, PanelHeight);
					Image panel = Image
							.createImage("/lpsts.png");
					gPanel.drawImage(panel, 0, 0, 0);
					gPanel.setColor(0, 0, 0);
					long time = gEngine.lapTime / 1000;
					String seconds = Integer.toString((int) (time % 60));
					String minutes = Integer.toString((int) ((time % 3600) / 60));

					if (seconds.length() < 2) {
						seconds = "0" + seconds;
					}
					if (minutes.length() < 2) {
						minutes = "0" + minutes;
					}
					gPanel.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
							Font.STYLE_BOLD, Font.SIZE_MEDIUM));
					gPanel.drawString("Laps:        "+(gEngine.countLaps()+1), 20, 5, 0);
					// Lap time is now minus the previous lap start; the next line makes now the
					// start of the new lap.
					gPanel.drawString("Lap time:    "+ConvertTime(System.currentTimeMillis() - gEngine.lapTime), 20,
							20, 0);
					gEngine.lapTime = System.currentTimeMillis();
                                        if(dpEngine.RaceType == 0)
                                            gPanel.drawString("Position:    "+gEngine.computePosition(), 20, 35, 0);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} else {
                            if (System.currentTimeMillis() - gEngine.startTime > timeOn)
                                    firstShow = true;
			}
		}
	}

    /**
     * Renders the 3D world into the letterboxed viewport and, during a race, draws the camera
     * glide, the countdown, the HUD and the boost blur. The pause overlay is drawn after the 3D
     * target has been released.
     */
    public void paint(Graphics g) throws IOException {
            outp = g;
            if (myGraphics3D != null) {
                // Every bindTarget must be paired with releaseTarget, which the finally below runs
                // even when a paint fails; the HUD and countdown are drawn while the target is bound.
                myGraphics3D.bindTarget(outp);
                try {
                myGraphics3D.setViewport(0, 0, viewport_width, viewport_height);
                // The splash step on the timer thread nulls RenderingWorld while it loads the next
                // world; a paint in between skips the render.
                if (RenderingWorld != null)
                    myGraphics3D.render(RenderingWorld);
                if (gEngine != null) {
                    // Moves the camera group by 0.5 per paint until camstartpoint reaches 0.
                    if(camstartpoint > 0) {
                        camstartpoint -= 0.5;
                        gEngine.camGroup.setTranslation(0.0f, -camstartpoint, 0.0f);
                    }
                    if(dpEngine.Collide == true) {
                        // Records when the latest collision was seen.
                        sprayIt = System.currentTimeMillis();
                        float[] pos = new float[3];
                        pos[0] = (float)(dpEngine.cX * 20.0);
                        pos[1] = (float)(dpEngine.cY * 20.0);
                        pos[2] = 0.2f;
                    }
					// Countdown: frames 0..3 of startSeq are drawn in turn, each for about 11
					// paints (countdownFrames > 10). CanGo turns on as start reaches 0, and
					// frame 3 then stays up another 11 paints until start is -1.
					if (start >= 0) {
						drawStartingSeq(3 - start, viewport_width / 2 - 25,
								viewport_height / 2 - 20, outp);
						if (countdownFrames > 10) // parametru pt modificarea timpului de asteptare!
					{
						start--;
						countdownFrames = 0;
					}
					if (start == 0 && countdownFrames == 0) { // nu k totu continut pt timpul de asteptare
						CanGo = true;
						dpEngine.RaceStartTime = System.currentTimeMillis();
					}
					countdownFrames++;
				}
				try {
                                        HUD_Display(outp);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				// Actualizeaza lap-ul pentru statistici
				if (iLap != cLap
						&& System.currentTimeMillis() - stats.startTime > stats.timeOn)
					iLap = cLap;
                                // Power Boost
                                //************
                                if(dpEngine.PowerOn)
                                    outp.drawImage(blur, -20+Rando(), -20+Rando(), 0);
			}
                } finally {
			myGraphics3D.releaseTarget();
                }
		}

           if(Paused) {
				try {

					// Drawn straight onto the canvas Graphics, after releaseTarget, because the
					// timer is cancelled and this paint is the last one while paused.
					Image igm = Image.createImage("/igm.png");
					outp.drawImage(igm, viewport_width/2,60, Graphics.HCENTER | Graphics.TOP);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
           }
           
	}

    /**
     * A press stores the raw key code for the engine, and any release clears it to 0, so only one
     * held key is seen at a time. Before the engine exists, input is ignored.
     */
    public void keyEvent(int type, int keyCode) {
        if (gEngine == null) {
            return;
        }
        switch (type) {

        case KEY_PRESSED:
            gEngine.keyCode = keyCode;
            break;
        case KEY_RELEASED:
            gEngine.keyCode = 0;
            break;
        default:
            throw new IllegalArgumentException();
        }

    }

    public void commandAction(Command c, Displayable d) {
		;
    }

    /**
     * Full-screen canvas that hands painting and input to the MIDlet. While paused, it turns keys
     * and taps into the pause menu's choices.
     */
    static class dpCanvas extends Canvas {
        private final ObvaRiaMIDlet midlet;
        
        dpCanvas(ObvaRiaMIDlet midlet) {
            this.midlet = midlet;
        }

        void init() {
            ;
        }

        void destroy() {
            ;
        }

        protected void paint(Graphics g) {
            try {
                midlet.paint(g);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        protected void keyPressed(int keyCode) {
			// These two key codes pause. Cancelling the Timer stops ticks, and a cancelled
			// java.util.Timer cannot schedule again, so each resume below builds a new Timer.
			if(keyCode == -6 || keyCode == -21) {
				midlet.Paused = true;
				midlet.PauseTime = System.currentTimeMillis();
				midlet.myRefreshTimer.cancel();
				gCanvas.repaint(0, 0, viewport_width, viewport_height);
			}
            if(midlet.Paused) {
                if(keyCode == Canvas.KEY_NUM1) {
                        midlet.myRefreshTask = new RefreshTask(midlet);
			midlet.myRefreshTimer = new Timer();
			midlet.myRefreshTimer.schedule(midlet.myRefreshTask, 0, 50);
                        // Shifts the race start by the paused span so the race clock skips the
                        // pause. Example: paused at 10000 ms and resumed at 13000 ms moves
                        // RaceStartTime 3000 ms later.
                        dpEngine.RaceStartTime += System.currentTimeMillis() - midlet.PauseTime;
                        midlet.PauseTime = 0;
                        midlet.Paused = false;
                }
                if(keyCode == Canvas.KEY_NUM2)
                {
                        midlet.myRefreshTask = new RefreshTask(midlet);
			midlet.myRefreshTimer = new Timer();
			midlet.myRefreshTimer.schedule(midlet.myRefreshTask, 0, 50);
                        dpEngine.RaceStartTime += System.currentTimeMillis() - midlet.PauseTime;
                        midlet.PauseTime = 0;
                        midlet.Paused = false;
                        if (midlet.gEngine != null)
                            midlet.gEngine.raceOver = true;
                        dpEngine.RaceAbandoned = true;
                }
                if(keyCode == Canvas.KEY_NUM3)
                {
                    try {
                    // Schimba setarea
					SoundOn = !SoundOn;
					if (SoundOn) {
						if (MusicDuringRace) {
							MusicPlayer.start();
                                                }
						else
							// Play efects
							EnginePlayer.start();
					} else {
						if (EnginePlayer != null
								&& EnginePlayer.getState() == Player.STARTED)
							EnginePlayer.stop();
						else if (MusicPlayer != null
								&& MusicPlayer.getState() == Player.STARTED)
							MusicPlayer.stop();
                                                }
                    } catch (MediaException ex) {
                        ex.printStackTrace();
                    }
                }
                if(keyCode == Canvas.KEY_NUM4)
                {
                    // Exits without calling destroyApp, so the timer is not cancelled first.
                    midlet.notifyDestroyed();
                }
            }
            else
                midlet.keyEvent(KEY_PRESSED, keyCode);
        }

	protected void keyReleased (int keyCode)
	{
            if(!(midlet.Paused))
                midlet.keyEvent(KEY_RELEASED, keyCode);
            
	}

    /**
     * Taps between y 50 and viewport_height - 50 steer: the right half sends key code -4 and the
     * left half -3. A tap above y 50 pauses; it falls in no menu band, so it only pauses.
     */
    public void pointerPressed(int x,int y) {
		if(x > (viewport_width/2) && y < (viewport_height - 50) && y > 50)
            midlet.keyEvent(KEY_PRESSED, -4);
        else if(x < (viewport_width/2) && y < (viewport_height - 50) && y > 50)
            midlet.keyEvent(KEY_PRESSED, -3);
		if (y < 50) {
			midlet.Paused = true;
			midlet.PauseTime = System.currentTimeMillis();
			midlet.myRefreshTimer.cancel();
			gCanvas.repaint(0, 0, viewport_width, viewport_height);
		}
		if(midlet.Paused) {
			// PE PAUZA
			// CONTINUA IN ACEAST SCOP CU VARIABILA 'Offset' PENTRU MODIFICARE PLASARE MENIU IN RAPORT CU PRIMA OPTIUNE DIN LISTA
			int Offset = 60;
			// Pause menu bands, all exclusive at both ends, starting at Offset 60: y 81 to 100
			// resumes, 102 to 121 abandons, 123 to 142 toggles sound and 144 to 163 exits. Taps at
			// 101, 122 and 143 hit nothing.
			if(Offset + 20 < y && y <Offset + 41) {
				midlet.myRefreshTask = new RefreshTask(midlet);
				midlet.myRefreshTimer = new Timer();
				midlet.myRefreshTimer.schedule(midlet.myRefreshTask, 0, 50);
				dpEngine.RaceStartTime += System.currentTimeMillis() - midlet.PauseTime;
				midlet.PauseTime = 0;
				midlet.Paused = false;
			}
			if(Offset + 41 < y && y < Offset + 62) {
				midlet.myRefreshTask = new RefreshTask(midlet);
				midlet.myRefreshTimer = new Timer();
				midlet.myRefreshTimer.schedule(midlet.myRefreshTask, 0, 50);
				dpEngine.RaceStartTime += System.currentTimeMillis() - midlet.PauseTime;
				midlet.PauseTime = 0;
				midlet.Paused = false;
				if (midlet.gEngine != null)
					midlet.gEngine.raceOver = true;
				dpEngine.RaceAbandoned = true;
			}
			if(Offset + 62 < y && y < Offset + 83) {
				try {
					// Schimba setarea
					SoundOn = !SoundOn;
					if (SoundOn) {
						if (MusicDuringRace) {
							MusicPlayer.start();
                                                }
						else
							// Play efects
							EnginePlayer.start();
					} else {
						if (EnginePlayer != null
								&& EnginePlayer.getState() == Player.STARTED)
							EnginePlayer.stop();
						else if (MusicPlayer != null
								&& MusicPlayer.getState() == Player.STARTED)
							MusicPlayer.stop();
                                                }
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
            }
			if(Offset + 83 < y && y < Offset + 104) {
				midlet.notifyDestroyed();
			}
		}
    }

    public void pointerReleased(int x,int y) {
            // Any lift clears the held key, whatever point was pressed.
            midlet.keyEvent(KEY_RELEASED, 0);
    }


} // end of class dpCanvas

// Variabile folosite la generarea efectului de spray

long sprayIt =0;

/**
 * Graphics that paint draws on; paint sets it to the canvas Graphics each time.
 */
Graphics outp;

boolean emitParticles = false;

	/**
	 * cLap is the lap shown on the pad; iLap trails it until the lap panel's time has passed.
	 */
	int iLap = 0, cLap = 0;

    /**
     * Camera distance for the start glide: set to 5 by StartEngine and brought down to 0 by paint.
     */
    float camstartpoint = 5.0f;

    /**
     * Request flag read by RefreshTask; when it is set after the splashes, the next tick clears it
     * and calls StartEngine.
     */
    static boolean RunEngine;

}
