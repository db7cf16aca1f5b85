/*
 * Checks single engine rules on fresh dpEngine instances, each loading its track data from the
 * current worldPath. Each test sets car and opponent fields by hand and calls one engine method.
 * Cross and Leave put the car on the start line or past it so that countLaps sees a pass or its
 * end.
 */
package ObvaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the races rest on, on engines built as StartEngine builds them, in the running emulator.
public class EngineRulesTest {
	/**
	 * Expected steering angles use this PI: its gap to Math.PI, about 5.4e-8, divided by 50 is
	 * just above the 1e-9 tolerance used below.
	 */
	static final double PI = 3.1415926;

	@BeforeClass
	public static void start() throws Exception {
		Game.Start();
	}

	@Test
	public void convertTimeShowsMinutesSecondsHundredths() {
		// 83456 ms is 1 min 23.456 s, and the hundredths truncate to 45; 3665000 ms is 61 min 5 s,
		// shown as 01:05, so whole hours drop out.
		assertEquals("01:23:45", ObvaRiaMIDlet.ConvertTime(83456));
		assertEquals("01:23:40", ObvaRiaMIDlet.ConvertTime(83405));
		assertEquals("00:00:00", ObvaRiaMIDlet.ConvertTime(0));
		assertEquals("01:05:00", ObvaRiaMIDlet.ConvertTime(3665000));
	}

	@Test
	public void trackFilesAreRead() throws Exception {
		dpEngine engine = new dpEngine();
		assertEquals(10, engine.AI_MAP.length);
		assertEquals(961.024, engine.AI_MAP[1][0], 0);
		assertEquals(1829.901, engine.AI_MAP[1][1], 0);
		assertEquals(10, engine.leftSidePoints.length);
		assertEquals(10, engine.rightSidePoints.length);
		// A trailing "/" leaves an empty pair, which no number parses from.
		dpEngine.worldPath = "/bad.m3g";
		try {
			new dpEngine();
			fail();
		} catch (NumberFormatException expected) {
		} finally {
			// Restored in finally so that engines built later load track 1 again.
			dpEngine.worldPath = "/tr1.m3g";
		}
	}

	static int Cross(dpEngine engine, double velocity) {
		engine.car.position_wc.y = -0.5;
		engine.car.velocity_wc.y = velocity;
		return engine.countLaps();
	}

	static int Leave(dpEngine engine) {
		engine.car.position_wc.y = 5;
		return engine.countLaps();
	}

	@Test
	public void countLapsCountsEachPassBySignShowingNoNegative() throws Exception {
		dpEngine engine = new dpEngine();
		assertEquals(1, Cross(engine, 10));
		assertTrue(System.currentTimeMillis() - engine.startTime < 1000);
		assertEquals(1, Cross(engine, 10));
		assertEquals(1, Leave(engine));
		// Passes add or take a lap by direction: from 1, back to 0, back to -1 shown as 0, forward
		// to 0, forward to 1.
		assertEquals(0, Cross(engine, -10));
		Leave(engine);
		assertEquals(0, Cross(engine, -10));
		Leave(engine);
		assertEquals(0, Cross(engine, 10));
		Leave(engine);
		assertEquals(1, Cross(engine, 10));
	}

	@Test
	public void computePositionByLapsThenPointsThenDistance() throws Exception {
		dpEngine engine = new dpEngine();
		Cross(engine, 10);
		assertEquals(1, engine.computePosition());
		dpEngine.opponent rival = engine.Opponents[0];
		rival.laps = 1;
		rival.index = 1;
		// With equal laps the rival's AI point index 1 beats the player's, until mindex 2 puts the
		// player ahead.
		assertEquals(2, engine.computePosition());
		engine.mindex = 2;
		assertEquals(1, engine.computePosition());
		// Both at point 1, which lies at world (-24.4, 46.5) m: the player 6.5 m from it, the rival 14.4 m.
		engine.mindex = 1;
		engine.car.position_wc.x = -24.4;
		engine.car.position_wc.y = 40;
		rival.state.position_wc.x = -10;
		rival.state.position_wc.y = 46.5;
		assertEquals(1, engine.computePosition());
		rival.state.position_wc.x = -24.4;
		rival.state.position_wc.y = 44;
		assertEquals(2, engine.computePosition());
		// An opponent holding every lap ranks above both.
		engine.Opponents[1].laps = dpEngine.lapCounts;
		assertEquals(3, engine.computePosition());
	}

	@Test
	public void processKeysSteersWithinLimitCentresAndBrakes() throws Exception {
		dpEngine engine = new dpEngine();
		// Key 52 steers by -PI/50 a step, and the angle stops within one step past -PI/10.
		engine.keyCode = 52;
		engine.doStep();
		assertEquals(-PI / 50, engine.car.steerangle, 1e-9);
		for (int k = 0; k < 10; k++)
			engine.doStep();
		double limit = engine.car.steerangle;
		assertTrue(limit <= -PI / 10 + 1e-9 && limit >= -PI / 10 - PI / 50);
		engine.doStep();
		assertEquals(limit, engine.car.steerangle, 0);
		engine.keyCode = 0;
		engine.doStep();
		assertEquals(limit + PI / 50, engine.car.steerangle, 1e-9);
		// Just inside PI/100 of centre, a centring step snaps the angle to 0.
		engine.car.steerangle = PI / 100 - 0.001;
		engine.doStep();
		assertEquals(0, engine.car.steerangle, 0);
		engine.keyCode = 56;
		engine.doStep();
		assertEquals(100, engine.car.brake, 0);
	}

	@Test
	public void doPhysicsShiftsGearsAndStopsOnFullBrake() throws Exception {
		dpEngine engine = new dpEngine();
		dpEngine.CAR car = engine.car;
		// At 20 m/s the gear settles at 2, and at 2 m/s a third gear drops back to 2.
		car.velocity_wc.y = 20;
		engine.do_physics(car, 0.01);
		assertEquals(2, car.gear, 0);
		car.velocity_wc.y = 2;
		car.gear = 3;
		engine.do_physics(car, 0.01);
		assertEquals(2, car.gear, 0);
		car.brake = 100;
		car.velocity_wc.y = 20;
		engine.do_physics(car, 0.01);
		assertTrue(car.velocity_wc.y < 17);
		// At this low speed a full brake zeroes both velocity and velocity_wc.
		car.velocity_wc.x = 0.1;
		car.velocity_wc.y = 0.8;
		engine.do_physics(car, 0.01);
		assertEquals(0, car.velocity.x, 0);
		assertEquals(0, car.velocity.y, 0);
		assertEquals(0, car.velocity_wc.x, 0);
		assertEquals(0, car.velocity_wc.y, 0);
	}

	@Test
	public void anglesAgreeWithMath() throws Exception {
		dpEngine engine = new dpEngine();
		// The fast arctangent is held to 0.005 rad round a circle of radius 2, is exact on the y
		// axis and gives 0 at the origin; atan and asin match Math to 1e-9, and asin of 1.5 is
		// NaN.
		for (double a = -3.1; a < 3.1; a += 0.05) {
			float y = (float) (2 * Math.sin(a)), x = (float) (2 * Math.cos(a));
			assertEquals(Math.atan2(y, x), engine.fast_atan2f(y, x), 0.005);
		}
		assertEquals(Math.PI / 2, engine.fast_atan2f(1, 0), 1e-6);
		assertEquals(-Math.PI / 2, engine.fast_atan2f(-1, 0), 1e-6);
		assertEquals(0, engine.fast_atan2f(0, 0), 0);
		for (double z = -20; z < 20; z += 0.1)
			assertEquals(Math.atan(z), dpEngine.atan(z), 1e-9);
		for (double s = -1; s <= 1; s += 0.01)
			assertEquals(Math.asin(s), dpEngine.asin(s), 1e-9);
		assertEquals(Math.PI / 2, dpEngine.asin(1), 1e-12);
		assertTrue(Double.isNaN(dpEngine.asin(1.5)));
	}
}
