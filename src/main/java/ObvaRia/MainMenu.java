/*
 * Runs the game's menu canvas: fixed pages, each with a title, rows and a selected row, with one
 * page active at a time. Key presses move the selection with wrap-around, and taps turn a y
 * position into a row. Both end in Select, which changes page, toggles settings held in static
 * fields of ObvaRiaMIDlet and dpEngine, or sets the track and hands over to the MIDlet's
 * StartEngine. paint draws only from this state, and after Clean it draws nothing.
 */
package ObvaRia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MainMenu extends Canvas {
//	Declarations
	static final int MAIN = 0, RACE_TYPE = 1, TRACK = 2, OPTIONS = 3, SOUND = 4, RESULTS = 10;
	/**
	 * Top of the first row, shared by paint and pointerPressed so that a tap lands on the row
	 * drawn there.
	 */
	static final int ROWS_Y = 90;
	private ObvaRiaMIDlet midlet;
	MenuPage[] MenuPages = new MenuPage[RESULTS + 1];
	int ActivePage;
	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * A menu page: its title, its rows and the selected row. intProp and Property carry what the
	 * results page shows: the place (-1 abandoned) and "CM" or "QR".
	 */
	static class MenuPage {
		String Title;
		String[] Rows;
		int Selected = 0;
		int intProp;
		String Property;

		MenuPage(String title, String[] rows) {
			Title = title;
			Rows = rows;
		}
	}

	public MainMenu(ObvaRiaMIDlet midlet) {
		this.midlet = midlet;
		MenuPages[MAIN] = new MenuPage("ObvaRia", new String[] {"Career", "Quick race", "Options", "Exit"});
		MenuPages[RACE_TYPE] = new MenuPage("Race type", new String[] {"Race", "Time trial", "Back"});
		MenuPages[TRACK] = new MenuPage("Track", new String[] {"Track 1", "Track 2", "Track 3", "Track 4", "Track 5", "Back"});
		MenuPages[OPTIONS] = new MenuPage("Options", new String[] {"Sound", "Music during race", "Vibration", "Car marks", "Back"});
		MenuPages[SOUND] = new MenuPage("Enable sound?", new String[] {"Yes", "No"});
		MenuPages[RESULTS] = new MenuPage("Results", new String[] {"Continue"});
		// The sound question comes first only while AskForSound is set.
		ActivePage = ObvaRiaMIDlet.AskForSound ? SOUND : MAIN;
		if (ObvaRiaMIDlet.SoundOn)
			PlayMusic(true);
	}

	public void SetActivePage(int page) {
		ActivePage = page;
		MenuPages[page].Selected = 0;
		repaint();
	}

	// Eliberare resurse meniu, inainte de incarcarea cursei
	public void Clean() {
		MenuPages = null;
		midlet = null;
	}

	/**
	 * Starts only a player that isn't started and stops only a started one, so repeat calls do
	 * nothing; a MediaException is printed and dropped.
	 */
	void PlayMusic(boolean on) {
		try {
			if (ObvaRiaMIDlet.MusicPlayer == null)
				return;
			if (on && ObvaRiaMIDlet.MusicPlayer.getState() != Player.STARTED)
				ObvaRiaMIDlet.MusicPlayer.start();
			else if (!on && ObvaRiaMIDlet.MusicPlayer.getState() == Player.STARTED)
				ObvaRiaMIDlet.MusicPlayer.stop();
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Options rows 0 to 3 map to their flags; any other row falls to CarMarks, so paint asks only
	 * for rows below 4.
	 */
	boolean Setting(int row) {
		switch (row) {
		case 0: return ObvaRiaMIDlet.SoundOn;
		case 1: return ObvaRiaMIDlet.MusicDuringRace;
		case 2: return dpEngine.Vibration;
		default: return dpEngine.CarMarks;
		}
	}

	// Porneste cursa pe tracul n (0..4)
	void StartTrack(int n) {
		dpEngine.TrackIndex = n;
		// Track n loads file n+1, so n = 2 gives "/tr3.m3g".
		dpEngine.worldPath = "/tr" + (n + 1) + ".m3g";
		midlet.StartEngine();
	}

	// Actiunea randului selectat din pagina activa
	void Select(int row) {
		MenuPage page = MenuPages[ActivePage];
		page.Selected = row;
		// Ultimul rand al paginilor race type, track si options este Back
		if ((ActivePage == RACE_TYPE || ActivePage == TRACK || ActivePage == OPTIONS) && row == page.Rows.length - 1) {
			SetActivePage(MAIN);
			return;
		}
		switch (ActivePage) {
		case MAIN:
			if (row == 0 || row == 1) {
				dpEngine.isCareer = row == 0;
				SetActivePage(RACE_TYPE);
			} else if (row == 2)
				SetActivePage(OPTIONS);
			else
				midlet.ExitApp();
			break;
		case RACE_TYPE:
			dpEngine.RaceType = row;
			if (dpEngine.isCareer)
				StartTrack(0);
			else
				SetActivePage(TRACK);
			break;
		case TRACK:
			StartTrack(row);
			break;
		case OPTIONS:
			if (row == 0) {
				ObvaRiaMIDlet.SoundOn = !ObvaRiaMIDlet.SoundOn;
				PlayMusic(ObvaRiaMIDlet.SoundOn);
			} else if (row == 1)
				ObvaRiaMIDlet.MusicDuringRace = !ObvaRiaMIDlet.MusicDuringRace;
			else if (row == 2)
				dpEngine.Vibration = !dpEngine.Vibration;
			else
				dpEngine.CarMarks = !dpEngine.CarMarks;
			repaint();
			break;
		case SOUND:
			ObvaRiaMIDlet.SoundOn = row == 0;
			ObvaRiaMIDlet.AskForSound = false;
			PlayMusic(ObvaRiaMIDlet.SoundOn);
			SetActivePage(MAIN);
			break;
		// With TrackIndex 1 and a career place of 2, the next race is track index 2; place 4, an
		// abandoned race (-1), a quick race or the last entry of TimesPerTrack all go to MAIN.
		case RESULTS:
			// In cariera, un loc pe podium trece la urmatorul track
			if ("CM".equals(page.Property) && page.intProp >= 1 && page.intProp <= 3
					&& dpEngine.TrackIndex + 1 < midlet.TimesPerTrack.length)
				StartTrack(dpEngine.TrackIndex + 1);
			else
				SetActivePage(MAIN);
			break;
		}
	}

	protected void keyPressed(int keyCode) {
		MenuPage page = MenuPages[ActivePage];
		int action = keyCode == -6 ? FIRE : getGameAction(keyCode);
		// Adding the row count before subtracting keeps the index non-negative: with 4 rows, UP
		// from 0 gives (0 + 3) % 4 = 3.
		if (action == UP)
			page.Selected = (page.Selected + page.Rows.length - 1) % page.Rows.length;
		else if (action == DOWN)
			page.Selected = (page.Selected + 1) % page.Rows.length;
		else if (action == FIRE) {
			Select(page.Selected);
			return;
		}
		repaint();
	}

	protected void pointerPressed(int x, int y) {
		// With rows 28 px tall, y = 130 gives (130 - 90) / 28 = 1; since division truncates toward
		// zero, y from 63 to 89 would also give 0, hence the y >= ROWS_Y test.
		int row = (y - ROWS_Y) / RowHeight();
		if (y >= ROWS_Y && row < MenuPages[ActivePage].Rows.length)
			Select(row);
	}

	int RowHeight() {
		return font.getHeight() + 8;
	}

	protected void paint(Graphics g) {
		// A local copy means the null test and the later reads see the same array even if Clean
		// runs meanwhile.
		MenuPage[] pages = MenuPages;
		if (pages == null)
			return;
		MenuPage page = pages[ActivePage];
		int w = getWidth();
		g.setColor(0x102040);
		g.fillRect(0, 0, w, getHeight());
		g.setFont(font);
		g.setColor(0xffcc00);
		g.drawString(page.Title, w / 2, 20, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		if (ActivePage == RESULTS) {
			// A negative place means an abandoned race; otherwise the count of racers shown is
			// gridCount + 1.
			g.drawString(page.intProp < 0 ? "Race abandoned" : "Place " + page.intProp + " of " + (dpEngine.gridCount + 1),
					w / 2, 45, Graphics.HCENTER | Graphics.TOP);
			g.drawString("CM".equals(page.Property) ? "Career" : "Quick race", w / 2, 65, Graphics.HCENTER | Graphics.TOP);
		}
		for (int k = 0; k < page.Rows.length; k++) {
			int y = ROWS_Y + k * RowHeight();
			String text = page.Rows[k];
			if (ActivePage == OPTIONS && k < 4)
				text += Setting(k) ? ": On" : ": Off";
			if (k == page.Selected) {
				g.setColor(0x3060c0);
				g.fillRect(10, y, w - 20, RowHeight() - 2);
			}
			g.setColor(0xffffff);
			g.drawString(text, w / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
