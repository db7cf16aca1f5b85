/*
 * Starts one quick race on track 1 and drives the race canvas's pause menu by key and tap. Methods
 * run in name order, so pauseMenuExit starts from the results page that job09 leaves.
 */
package ObvaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	static ObvaRiaMIDlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Game.QuickRace(0, 0);
	}

	// Job 9: the left soft key pauses; 3 turns sound off, 1 resumes with the clock past the pause;
	// a tap at the top pauses and a tap on the abandon row ends the race as abandoned.
	@Test
	public void job09_pauseMenu() throws Exception {
		dpEngine engine = midlet.gEngine;
		// The two clocks bound the shift of RaceStartTime: at least the 500 ms paused, at most the
		// time the whole pause took.
		long raceStart = dpEngine.RaceStartTime, before = System.currentTimeMillis();
		ObvaRiaMIDlet.gCanvas.keyPressed(-6);
		assertTrue(midlet.Paused);
		double y = engine.car.position_wc.y;
		Thread.sleep(500);
		// While paused the car does not move.
		assertEquals(y, engine.car.position_wc.y, 0);
		ObvaRiaMIDlet.gCanvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM3);
		assertFalse(ObvaRiaMIDlet.SoundOn);
		ObvaRiaMIDlet.gCanvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM1);
		assertFalse(midlet.Paused);
		long moved = dpEngine.RaceStartTime - raceStart;
		assertTrue("race start moved " + moved + " ms", moved >= 500 && moved <= System.currentTimeMillis() - before);
		Game.WaitFor("the race to go on", 2000, () -> engine.car.position_wc.y > y);

		// On this 240 by 320 screen, y 30 opens the pause menu, y 110 is its abandon row and y 150
		// its exit row.
		ObvaRiaMIDlet.gCanvas.pointerPressed(120, 30);
		assertTrue(midlet.Paused);
		ObvaRiaMIDlet.gCanvas.pointerPressed(120, 110);
		MainMenu results = Game.Menu(MainMenu.RESULTS);
		assertEquals(-1, results.MenuPages[MainMenu.RESULTS].intProp);
		// The results page shows -1, and RaceAbandoned is clear again by then.
		assertFalse(dpEngine.RaceAbandoned);
	}

	// The pause menu's exit row ends the MIDlet.
	@Test
	public void pauseMenuExit() throws Exception {
		Game.Choose(Game.Menu(MainMenu.RESULTS), 0);
		Game.Choose(Game.Menu(MainMenu.MAIN), 1);
		Game.Choose(Game.Menu(MainMenu.RACE_TYPE), 0);
		Game.Choose(Game.Menu(MainMenu.TRACK), 0);
		Game.WaitFor("the race", 10000, () -> midlet.CanGo);
		ObvaRiaMIDlet.gCanvas.pointerPressed(120, 30);
		ObvaRiaMIDlet.gCanvas.pointerPressed(120, 150);
		Game.WaitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
