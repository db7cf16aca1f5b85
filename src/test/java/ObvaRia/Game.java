package ObvaRia;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet in MicroEmulator's headless emulator, as the phone would, and plays it with
 * keys and taps. Each test class runs in a JVM of its own (pom.xml), as the game keeps its state in
 * statics.
 */
class Game {
	interface Condition {
		boolean holds() throws Exception;
	}

	static ObvaRiaMIDlet Start() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
				"ObvaRia.ObvaRiaMIDlet"});
		WaitFor("the MIDlet to start", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof ObvaRiaMIDlet);
		return (ObvaRiaMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	static void WaitFor(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	static MainMenu Menu(int page) throws Exception {
		WaitFor("menu page " + page, 15000, () -> ObvaRiaMIDlet.myDisplay.getCurrent() instanceof MainMenu
				&& ((MainMenu) ObvaRiaMIDlet.myDisplay.getCurrent()).ActivePage == page);
		return (MainMenu) ObvaRiaMIDlet.myDisplay.getCurrent();
	}

	// Moves the selection down to the row and presses fire, as a player would.
	static void Choose(MainMenu menu, int row) {
		while (menu.MenuPages[menu.ActivePage].Selected != row)
			menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
	}

	// From the first menu: turns sound on, then picks race type and track for a quick race.
	static ObvaRiaMIDlet QuickRace(int raceType, int track) throws Exception {
		ObvaRiaMIDlet midlet = Start();
		Choose(Menu(MainMenu.SOUND), 0);
		Choose(Menu(MainMenu.MAIN), 1);
		Choose(Menu(MainMenu.RACE_TYPE), raceType);
		Choose(Menu(MainMenu.TRACK), track);
		WaitFor("the countdown to end", 10000, () -> midlet.CanGo);
		return midlet;
	}

	// Puts the car just behind the finish line, heading up the track, and lets it drive through
	// (or, on the last lap, stop past it).
	static void CrossLine(ObvaRiaMIDlet midlet) throws Exception {
		dpEngine.CAR car = midlet.gEngine.car;
		car.angle = 0;
		car.position_wc.x = 0;
		car.position_wc.y = -3;
		WaitFor("the car to cross the line", 10000, () -> car.position_wc.y > 0.5 || !midlet.CanGo);
	}

	// Drives the laps that are left; the race ends with the results page.
	static MainMenu Finish(ObvaRiaMIDlet midlet) throws Exception {
		dpEngine engine = midlet.gEngine;
		while (engine.countLaps() < dpEngine.lapCounts)
			CrossLine(midlet);
		return Menu(MainMenu.RESULTS);
	}

	// The colour the emulator's screen shows at (x, y).
	static int Pixel(int x, int y) {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
	}
}
