package ObvaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The menu's jobs in the order a player meets them, on one start of the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static ObvaRiaMIDlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Game.Start();
	}

	// Job 2: the first menu asks about sound; yes turns it on with the menu music.
	@Test
	public void job02_soundQuestion() throws Exception {
		Game.Choose(Game.Menu(MainMenu.SOUND), 0);
		Game.Menu(MainMenu.MAIN);
		assertTrue(ObvaRiaMIDlet.SoundOn);
		assertFalse(ObvaRiaMIDlet.AskForSound);
		assertEquals(Player.STARTED, ObvaRiaMIDlet.MusicPlayer.getState());
	}

	// Job 3: each option row toggles its setting; sound off stops the music for good; Back returns.
	@Test
	public void job03_options() throws Exception {
		Game.Choose(Game.Menu(MainMenu.MAIN), 2);
		MainMenu menu = Game.Menu(MainMenu.OPTIONS);
		Game.Choose(menu, 0);
		assertFalse(ObvaRiaMIDlet.SoundOn);
		Thread.sleep(1000);
		assertEquals(Player.PREFETCHED, ObvaRiaMIDlet.MusicPlayer.getState());
		Game.Choose(menu, 1);
		assertTrue(ObvaRiaMIDlet.MusicDuringRace);
		Game.Choose(menu, 2);
		assertTrue(dpEngine.Vibration);
		Game.Choose(menu, 3);
		assertTrue(dpEngine.CarMarks);
		Game.Choose(menu, 3);
		assertFalse(dpEngine.CarMarks);
		Game.Choose(menu, 4);
		Game.Menu(MainMenu.MAIN);
	}

	// Job 10: Exit ends the MIDlet.
	@Test
	public void job10_exit() throws Exception {
		Game.Choose(Game.Menu(MainMenu.MAIN), 3);
		Game.WaitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
