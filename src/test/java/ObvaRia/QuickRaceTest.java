package ObvaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A quick race on track 3 against the three opponents, from its start to its results.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest {
	static ObvaRiaMIDlet midlet;
	static dpEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Game.QuickRace(0, 2);
		engine = midlet.gEngine;
	}

	// Job 4: the chosen race type and track are loaded and the race runs.
	@Test
	public void job04_quickRaceOnChosenTrack() throws Exception {
		assertFalse(dpEngine.isCareer);
		assertEquals(0, dpEngine.RaceType);
		assertEquals(2, dpEngine.TrackIndex);
		assertEquals("/tr3.m3g", dpEngine.worldPath);
		assertEquals(10, engine.AI_MAP.length);
		assertTrue(ObvaRiaMIDlet.myDisplay.getCurrent() instanceof ObvaRiaMIDlet.dpCanvas);
		assertEquals(3, engine.Opponents.length);
	}

	// The mini-map dot's row on the screen, or -1.
	static int DotRow() {
		for (int y = 0; y < 80; y++)
			for (int x = 0; x < 80; x++)
				if (Game.Pixel(x, y) == 0xff0000)
					return y;
		return -1;
	}

	// Job 6: the car drives on by itself, steers and brakes; the map dot moves; the lap panel shows
	// after the line.
	@Test
	public void job06_driving() throws Exception {
		assertTrue(Math.abs(System.currentTimeMillis() - dpEngine.RaceStartTime) < 2000);
		Game.WaitFor("the car to drive", 5000, () -> engine.car.position_wc.y > 10);
		int row = DotRow();
		Game.WaitFor("the dot to move", 5000, () -> DotRow() < row - 3);
		ObvaRiaMIDlet.gCanvas.keyPressed(52);
		Game.WaitFor("steering left", 2000, () -> engine.car.steerangle < 0);
		ObvaRiaMIDlet.gCanvas.keyReleased(52);
		Game.WaitFor("the wheel to centre", 2000, () -> engine.car.steerangle == 0);
		int kmh = engine.kmh;
		ObvaRiaMIDlet.gCanvas.keyPressed(56);
		Game.WaitFor("braking", 2000, () -> engine.kmh < kmh / 2);
		ObvaRiaMIDlet.gCanvas.keyReleased(56);
		assertNotEquals(0x64c800, Game.Pixel(60, 50));
		Game.CrossLine(midlet);
		Game.WaitFor("the lap panel", 2000, () -> Game.Pixel(60, 50) == 0x64c800);
	}

	// Job 7: the opponents drive toward the AI points; the position is computed; touching one
	// slows the player.
	@Test
	public void job07_opponents() throws Exception {
		Game.WaitFor("an opponent to reach its first point", 20000, () -> engine.Opponents[2].index > 0);
		assertEquals(1, dpEngine.FinishPlace);
		dpEngine.CAR car = engine.car;
		double speed = Math.abs(car.velocity_wc.y);
		int damage = engine.frontdamage;
		engine.Opponents[0].state.position_wc.x = car.position_wc.x;
		engine.Opponents[0].state.position_wc.y = car.position_wc.y;
		Game.WaitFor("the touch", 2000, () -> engine.frontdamage > damage);
		assertTrue(Math.abs(car.velocity_wc.y) + " after " + speed, Math.abs(car.velocity_wc.y) < speed);
	}

	// Job 8: three laps, the car brakes to a stop, and the results page shows the place.
	@Test
	public void job08_finish() throws Exception {
		dpEngine.CAR car = engine.car;
		MainMenu results = Game.Finish(midlet);
		assertTrue(engine.raceOver);
		assertEquals(0, car.velocity_wc.y, 0);
		assertEquals(1, results.MenuPages[MainMenu.RESULTS].intProp);
		assertEquals("QR", results.MenuPages[MainMenu.RESULTS].Property);
		// A paint caught after DisplayMenu's clean-up and before its gEngine = null fails; the
		// next paint still binds the 3D target.
		Graphics g = Image.createImage(240, 320).getGraphics();
		midlet.gEngine = engine;
		try {
			midlet.paint(g);
			fail();
		} catch (NullPointerException expected) {
		}
		midlet.gEngine = null;
		midlet.paint(g);
		Game.Choose(results, 0);
		Game.Menu(MainMenu.MAIN);
	}
}
