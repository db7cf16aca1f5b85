package ObvaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	static ObvaRiaMIDlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Game.Start();
		Game.Choose(Game.Menu(MainMenu.SOUND), 1);
	}

	static MainMenu Results(int place) throws Exception {
		MainMenu results = Game.Menu(MainMenu.RESULTS);
		assertEquals("CM", results.MenuPages[MainMenu.RESULTS].Property);
		assertEquals(place, results.MenuPages[MainMenu.RESULTS].intProp);
		return results;
	}

	// Job 5: a career starts on track 1 after the race type; a podium goes on to track 2.
	@Test
	public void job05_careerGoesOnAfterPodium() throws Exception {
		Game.Choose(Game.Menu(MainMenu.MAIN), 0);
		Game.Choose(Game.Menu(MainMenu.RACE_TYPE), 0);
		Game.WaitFor("the race on track 1", 10000, () -> midlet.CanGo);
		assertTrue(dpEngine.isCareer);
		assertEquals("/tr1.m3g", dpEngine.worldPath);
		Game.Finish(midlet);
		Game.Choose(Results(1), 0);
		Game.WaitFor("the race on track 2", 10000, () -> midlet.CanGo);
		assertEquals(1, dpEngine.TrackIndex);
		assertEquals("/tr2.m3g", dpEngine.worldPath);
	}

	// Finishes the time trial at the track's target time plus the margin (in ms), give or take
	// the last lap's drive to the line.
	static void FinishTimeTrial(long margin) throws Exception {
		Game.WaitFor("the race", 10000, () -> midlet.CanGo);
		while (midlet.gEngine.countLaps() < dpEngine.lapCounts - 1)
			Game.CrossLine(midlet);
		dpEngine.RaceStartTime = System.currentTimeMillis() - midlet.TimesPerTrack[dpEngine.TrackIndex] - margin;
		Game.Finish(midlet);
	}

	// A career time trial places by the margin over the target: 1st at or under it, 2nd within
	// 4000 ms, 3rd within 8000 ms, else 4th; a place off the podium, or an abandoned race, goes
	// back to the main page.
	@Test
	public void timeTrialPlacesByMarginOverTarget() throws Exception {
		ObvaRiaMIDlet.gCanvas.keyPressed(-6);
		ObvaRiaMIDlet.gCanvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM2);
		Game.Choose(Results(-1), 0);
		Game.Choose(Game.Menu(MainMenu.MAIN), 0);
		Game.Choose(Game.Menu(MainMenu.RACE_TYPE), 1);
		FinishTimeTrial(-2000);
		Game.Choose(Results(1), 0);
		FinishTimeTrial(2000);
		Game.Choose(Results(2), 0);
		FinishTimeTrial(6000);
		Game.Choose(Results(3), 0);
		FinishTimeTrial(10000);
		assertEquals(3, dpEngine.TrackIndex);
		Game.Choose(Results(4), 0);
		Game.Menu(MainMenu.MAIN);
	}
}
