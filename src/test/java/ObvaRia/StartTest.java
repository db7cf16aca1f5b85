package ObvaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.World;

import org.junit.Test;

public class StartTest {
	// Job 1: himaxlogo for 5 s, mzlogo for 2 s, mzlogo over Splash.png for 2 s, then the menu.
	@Test
	public void splashCardsThenMenu() throws Exception {
		ObvaRiaMIDlet midlet = Game.Start();
		long start = System.currentTimeMillis();
		World himaxlogo = ObvaRiaMIDlet.RenderingWorld;
		Game.WaitFor("the splash", 1000, () -> ObvaRiaMIDlet.myDisplay.getCurrent() instanceof ObvaRiaMIDlet.dpCanvas);
		// The viewport is the full screen, not the canvas's windowed size.
		assertEquals(240, ObvaRiaMIDlet.viewport_width);
		assertEquals(320, ObvaRiaMIDlet.viewport_height);
		Game.WaitFor("the mzlogo card", 7000, () -> ObvaRiaMIDlet.RenderingWorld != himaxlogo);
		long card1 = System.currentTimeMillis() - start;
		assertTrue("card 0 held " + card1 + " ms", card1 > 4500 && card1 < 6000);
		assertEquals(0x000000, Game.Pixel(120, 160));
		Game.WaitFor("the Splash.png card", 4000, () -> Game.Pixel(120, 160) == 0x102040);
		long card2 = System.currentTimeMillis() - start;
		assertTrue("card 1 held " + (card2 - card1) + " ms", card2 - card1 > 1800 && card2 - card1 < 3000);
		Game.Menu(MainMenu.SOUND);
		long menu = System.currentTimeMillis() - start;
		// Card 2's span also holds DisplayMenu's loading of the menu and its music (about 0.3 s).
		assertTrue("card 2 held " + (menu - card2) + " ms", menu - card2 > 1800 && menu - card2 < 3500);

		// A paint while a splash step has nulled the world for the next load, then the next paint.
		Graphics g = Image.createImage(240, 320).getGraphics();
		World world = ObvaRiaMIDlet.RenderingWorld;
		ObvaRiaMIDlet.RenderingWorld = null;
		midlet.paint(g);
		ObvaRiaMIDlet.RenderingWorld = world;
		midlet.paint(g);
		// The phone pauses and resumes the MIDlet in the menu.
		midlet.pauseApp();
		midlet.startApp();
		assertTrue(ObvaRiaMIDlet.myDisplay.getCurrent() instanceof MainMenu);
	}
}
