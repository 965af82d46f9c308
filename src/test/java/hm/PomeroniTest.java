/*
 * Runs one-round Robocode battles of Pomeroni against sample robots and checks what it prints, how
 * it moves and what it fires. startEngine builds the engine and runs the shared duck duel once.
 * battle() then picks robots by name, places them, attaches a fresh Battle listener and runs the
 * battle to its end. It also waits for the battle's thread before returning. Battle records
 * Pomeroni's snapshots, output, distance to the second robot and new bullets each turn, and the
 * tests only read these recordings afterwards.
 */
package hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.util.Utils;

/**
 * Each test runs one-round battles of Pomeroni against sample robots in the Robocode engine, from
 * fixed start positions, and reads what Pomeroni prints, where it goes and what it fires.
 */
public class PomeroniTest {
	/**
	 * Shared by all tests; created in startEngine and closed in closeEngine, so it outlives every
	 * battle.
	 */
	private static RobocodeEngine engine;
	/**
	 * Every robot battle() can pick; any name outside the filter in startEngine leaves a null in
	 * its selection.
	 */
	private static RobotSpecification[] robots;
	/** Pomeroni at (400,100) and sample.SittingDuck at (400,500), both heading 0: read by several tests. */
	private static Battle duckDuel;

	/** One battle as Pomeroni, the first robot, saw it. */
	static class Battle extends BattleAdaptor {
		/**
		 * Pomeroni's output of every turn, joined in turn order, which tests search with contains
		 * and indexOf.
		 */
		final StringBuilder out = new StringBuilder();
		final List<IRobotSnapshot> turns = new ArrayList<IRobotSnapshot>();
		final List<Double> distances = new ArrayList<Double>(); // to the second robot, each turn
		final List<double[]> shots = new ArrayList<double[]>(); // distance to the second robot, power
		/**
		 * A flying bullet appears in every turn's snapshot, so only an id seen for the first time
		 * adds a shot.
		 */
		final Set<Integer> fired = new HashSet<Integer>();
		BattleResults[] results;
		/**
		 * The thread that ran onBattleCompleted, joined by battle() before it returns.
		 */
		Thread thread;

		public void onTurnEnded(TurnEndedEvent e) {
			IRobotSnapshot[] all = e.getTurnSnapshot().getRobots();
			// Only the robot at index 1 is measured; with more opponents the others never enter
			// distances or shots.
			double distance = Math.hypot(all[0].getX() - all[1].getX(), all[0].getY() - all[1].getY());
			out.append(all[0].getOutputStreamSnapshot());
			turns.add(all[0]);
			distances.add(distance);
			for (IBulletSnapshot bullet : e.getTurnSnapshot().getBullets()) {
				// Owner index 0 is Pomeroni, the first robot placed by battle().
				if (bullet.getOwnerIndex() == 0 && !bullet.isExplosion() && fired.add(bullet.getBulletId())) {
					shots.add(new double[] { distance, bullet.getPower() });
				}
			}
		}

		public void onBattleCompleted(BattleCompletedEvent e) {
			results = e.getSortedResults();
			thread = Thread.currentThread();
		}
	}

	@BeforeClass
	public static void startEngine() {
		engine = new RobocodeEngine(new File("target"));
		robots = engine.getLocalRepository("hm.Pomeroni*,sample.SittingDuck,sample.Fire");
		duckDuel = battle(800, 600, "sample.SittingDuck", 400, 100, 0, 400, 500, 0);
	}

	@AfterClass
	public static void closeEngine() {
		engine.close();
	}

	/** Runs one round; setup holds x, y and heading of Pomeroni and then of each named robot. */
	private static Battle battle(int width, int height, String names, double... setup) {
		// setup needs three values per robot, Pomeroni included: two opponents need nine, and
		// fewer throw ArrayIndexOutOfBoundsException at the setups loop.
		String[] opponents = names.split(",");
		RobotSpecification[] selected = new RobotSpecification[opponents.length + 1];
		RobotSetup[] setups = new RobotSetup[selected.length];
		for (int i = 0; i < selected.length; i++) {
			String name = i == 0 ? "hm.Pomeroni*" : opponents[i - 1];
			for (RobotSpecification robot : robots) {
				// Names must match exactly, version included; with no match the slot stays null.
				if (robot.getNameAndVersion().equals(name)) {
					selected[i] = robot;
				}
			}
			setups[i] = new RobotSetup(setup[3 * i], setup[3 * i + 1], setup[3 * i + 2]);
		}
		Battle battle = new Battle();
		engine.addBattleListener(battle);
		// One round, 450 inactivity turns, gun cooling 0.1, sentry border 50 and enemy names
		// shown; true makes runBattle wait for the battle to end.
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(width, height), 1, 450, 0.1, 50,
				false, selected, setups), true);
		// Removed so the next battle's events do not reach this recording.
		engine.removeBattleListener(battle);
		try {
			// The battle's thread closes the samples jar after the battle, which a next battle may be reading.
			battle.thread.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return battle;
	}

	@Test
	public void runAnnouncesItselfFreesTheGunAndSpinsTheRadar() {
		assertTrue(duckDuel.out.toString().contains("Hello, INSTANSSI 2013!"));
		for (int i = 1; i < duckDuel.turns.size(); i++) {
			IRobotSnapshot now = duckDuel.turns.get(i), before = duckDuel.turns.get(i - 1);
			// Radian differences become degrees normalised to -180..180, so a wrap from 359 to 1
			// counts as 2, not 358.
			double radar = Math.abs(Utils.normalRelativeAngleDegrees(Math.toDegrees(now.getRadarHeading() - before.getRadarHeading())));
			double gun = Math.abs(Utils.normalRelativeAngleDegrees(Math.toDegrees(now.getGunHeading() - before.getGunHeading())));
			assertTrue("radar still at turn " + i, radar > 0);
			// The gun turns at most 20 degrees a turn when the body's turn is not added to it.
			assertTrue("gun turned with the body at turn " + i, gun <= 20.000001);
		}
	}

	@Test
	public void scannedRobotIsRecordedOnceAtItsAbsolutePosition() {
		String out = duckDuel.out.toString();
		assertTrue(out, out.contains("New robot sample.SittingDuck at 400.0 , 500.0 own position 400.0, 100.0"));
		// Equal first and last index, with the line above ruling out none, means the robot was
		// announced exactly once.
		assertEquals(out.indexOf("New robot"), out.lastIndexOf("New robot"));
	}

	@Test
	public void aimsAndFiresHarderTheCloserTheEnemy() {
		// Sorted results put the winner first, and 100 bullet damage is all of the duck's starting
		// energy.
		assertEquals("hm.Pomeroni*", duckDuel.results[0].getTeamLeaderName());
		assertEquals(100, duckDuel.results[0].getBulletDamage());

		// From 1130 away it closes in, fires only within MAX_FIRE_DISTANCE, and harder as it nears.
		List<double[]> shots = battle(1000, 1000, "sample.SittingDuck", 100, 100, 0, 900, 900, 0).shots;
		// The robots start hypot(800, 800), about 1131, apart, so the first shot must come after
		// closing in.
		assertTrue(shots.get(0)[0] < 700);
		assertEquals(1, shots.get(0)[1], 0);
		boolean middle = false;
		for (int i = 1; i < shots.size(); i++) {
			// Power never drops from one shot to the next, and middle notes whether any shot had
			// power exactly 2.
			assertTrue(shots.get(i)[1] >= shots.get(i - 1)[1]);
			middle |= shots.get(i)[1] == 2;
		}
		assertTrue(middle);
	}

	@Test
	public void keepsItsDistanceAndShootsAtCloseRange() {
		String out = duckDuel.out.toString();
		assertTrue(out.contains("Close-range shoot!"));
		// In a duel it backs off below 1.2 times MIN_DISTANCE, so from 200 to 240.
		Matcher tooClose = Pattern.compile("Tooclose, dist (\\S+)").matcher(out);
		// Largest distance at which Pomeroni reported itself too close.
		double farthest = 0;
		while (tooClose.find()) {
			farthest = Math.max(farthest, Double.parseDouble(tooClose.group(1)));
		}
		assertTrue(out, farthest > 200 && farthest < 240);
		for (double distance : duckDuel.distances) {
			assertTrue("came to " + distance, distance > 180);
		}
	}

	@Test
	public void dodgesOnlyAnEnergyDropThatCanBeAShot() {
		Battle fire = battle(800, 600, "sample.Fire", 400, 100, 0, 400, 500, 0);
		assertTrue(fire.out.toString().contains("Avoid robo sample.Fire"));
		// The dodge's setAhead(20) is kept, so the next turn Pomeroni speeds up forward.
		for (int i = 0; i + 1 < fire.turns.size(); i++) {
			if (fire.turns.get(i).getOutputStreamSnapshot().contains("Avoid robo")) {
				double before = fire.turns.get(i).getVelocity(), after = fire.turns.get(i + 1).getVelocity();
				// A dodge must raise the velocity on the next turn unless Pomeroni is already at
				// the top speed of 8.
				assertTrue("dodge at turn " + i + " went from " + before + " to " + after, after > before || after == 8);
			}
		}
		// The duck never fires: it only loses energy to Pomeroni's bullets, more than 3 a hit.
		assertFalse(duckDuel.out.toString().contains("Avoid robo"));
	}

	@Test
	public void watchesForWallsAndReactsToHittingOne() {
		// Backing off from a close robot towards the wall, it drives forward again before hitting it.
		String out = battle(800, 600, "sample.SittingDuck", 400, 45, 0, 400, 195, 0).out.toString();
		assertTrue(out, out.contains("Collision........"));
		assertFalse(out, out.contains("Wallhit"));
		// Turning from the wall to the robot, run() does not look for the wall, and it hits it.
		out = battle(800, 600, "sample.SittingDuck", 400, 45, 180, 400, 500, 0).out.toString();
		assertTrue(out, out.contains("Wallhit (why????)"));
	}

	@Test
	public void deadRobotIsDroppedAndTheLastOneIsDuelled() {
		String out = battle(800, 600, "sample.SittingDuck,sample.Fire", 400, 100, 0, 400, 500, 0, 100, 300, 0).out.toString();
		int died = out.indexOf("Robot sample.SittingDuck died");
		assertTrue(out, died >= 0);
		// The avoid message after the death message shows Fire being watched once the duck is
		// dropped.
		assertTrue(out, out.indexOf("Avoid robo sample.Fire") > died);
	}

	@Test
	public void followsNoRobotBeyondFollowDistance() {
		// Both ducks start about 1103 and 1105 away, diagonally across the field.
		Battle melee = battle(1000, 1000, "sample.SittingDuck,sample.SittingDuck", 50, 50, 0, 830, 830, 0, 880, 780, 0);
		String out = melee.out.toString();
		assertTrue(out, out.contains("New robot sample.SittingDuck (1)"));
		assertTrue(out, out.contains("New robot sample.SittingDuck (2)"));
		assertTrue(melee.shots.isEmpty());
		for (IRobotSnapshot turn : melee.turns) {
			// Exact equality proves Pomeroni never moved from its start.
			assertTrue(turn.getX() == 50 && turn.getY() == 50);
		}
	}
}
