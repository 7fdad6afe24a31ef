/*
 * Exercises the level objects of modes 1, 4 and 5. Each test starts from mode 1 and may load
 * another mode. Objects are fetched by id through Game.findById. After placing the hero with
 * PlayTest.put, pressing keys and running frames, the checks read their state numbers, positions
 * and health, so frame counts are part of what is tested.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Mode 1: switches and gates, signs, carrying and throwing, the partner and the enemies. */
public class WorldTest extends GameHarness
{
	@Before
	public void loadModeOne()
	{
		loadMode(1);
	}

	@Test
	public void aSwitchOpensTheGate()
	{
		// Here object 32 is the gate, closed in state 101. After the switch, object 31, reaches
		// state 162, the gate must reach state 102.
		Sprite gate = Game.findById(32);
		assertEquals(101, gate.state);
		PlayTest.put(216, 72);
		LevelTest.hold(DOWN, 8);
		assertTrue("the closed gate stops the hero", PlayTest.py() < 80);
		// From (104, 40) the hero turns right and gets 20 frames before FIRE uses the switch.
		PlayTest.put(104, 40);
		press(RIGHT);
		frames(20);
		press(FIRE);
		frames(2);
		assertEquals(162, Game.findById(31).state);
		frames(20);
		assertEquals(102, gate.state);
		PlayTest.put(200, 88);
		LevelTest.hold(RIGHT, 10);
		assertTrue("through the open gate", PlayTest.px() > 230);
	}

	@Test
	public void aCrateThrownIntoTheHoleIsGone()
	{
		// The crate is first taken up at (80, 134), then the hero is moved to (176, 112) and
		// throws it downward.
		PlayTest.put(80, 134);
		press(DOWN);
		frames(20);
		press(FIRE);
		frames(10);
		PlayTest.put(176, 112);
		press(DOWN);
		frames(2);
		press(FIRE);
		frames(40);
		// State -2 marks a removed object, as in the other tests, and no kind-80 sprite may remain
		// once the fall is over.
		assertEquals("into the hole", -2, Game.findById(33).state);
		for (int i = 0; i < Game.activeSprites.size(); i++)
			assertTrue("its fall ends", ((Sprite) Game.activeSprites.elementAt(i)).kind != 80);
	}

	@Test
	public void aTriggerWithNoSourceHitsTheHeroAndAnEnemy()
	{
		// With no source, trigger 1 puts the hero into state 5 and trigger 41 does the same to
		// that enemy. After '*', trigger 2 leaves the partner in state 103.
		Game.fire(1, false);
		assertEquals(5, Game.player.state);
		Game.fire(41, false);
		assertEquals(5, Game.findById(41).state);
		press('*');
		Game.fire(2, false);
		assertEquals("the partner in control", 103, Game.partner.state);
	}

	@Test
	public void aSignShowsItsTextUntilSelect()
	{
		PlayTest.put(40, 84);
		press(DOWN);
		frames(2);
		press(FIRE);
		// Using the sign opens effect 6 with dialog layout 2. After a second FIRE, the layout
		// returns to -1 and the effect to 0.
		assertEquals(6, Game.effectType);
		assertEquals(2, Game.dialogLayout);
		assertEquals(1, Game.getLayoutValue(2, 3, 1));
		frames(8);
		press(FIRE);
		frames(8);
		assertEquals(-1, Game.dialogLayout);
		assertEquals(0, Game.effectType);
	}

	@Test
	public void theHeroLiftsCarriesAndThrowsACrate()
	{
		// Runs mode 5 for 120 frames before returning to mode 1, so the carry is checked on a
		// level that is loaded a second time.
		loadMode(5);
		frames(120);
		loadMode(1);
		Sprite crate = Game.findById(33);
		PlayTest.put(80, 134);
		press(DOWN);
		frames(20);
		press(FIRE);
		assertSame(crate, Game.player.target);
		frames(10);
		LevelTest.hold(DOWN, 6);
		assertTrue("carried along", crate.posY > MainCanvas.toFixed(150));
		press(FIRE);
		frames(30);
		assertNull(Game.player.target);
		// Health of 100 shows the crate missed its thrower. State 19 and posZ 0, more than 16
		// pixels ahead, show it landed.
		assertEquals("the crate misses its thrower", 100, Game.player.health);
		assertEquals(19, crate.state);
		assertEquals(0, crate.posZ);
		assertTrue("thrown ahead", crate.posY > Game.player.posY + MainCanvas.toFixed(16));
	}

	@Test
	public void aWeaponPickupShowsItsMessageAndTheHeroShoots()
	{
		PlayTest.put(40, 244);
		LevelTest.hold(DOWN, 4);
		assertEquals(0, Actor.weaponType);
		frames(60);
		assertEquals(13, Game.effectType);
		frames(10);
		press(FIRE);
		assertEquals(0, Game.effectType);
		// Shots are new active sprites, so the count taken here must rise after firing.
		int before = Game.activeSprites.size();
		frames(30);
		press(FIRE);
		frames(6);
		assertTrue("shots fired", Game.activeSprites.size() > before);
	}

	@Test
	public void anEnemyAttacksAndTheHeroShootsItDown()
	{
		Sprite enemy = Game.findById(40);
		PlayTest.put(330, 120);
		frames(40);
		assertTrue("hurt", Game.player.health < 100);
		// Weapon 0 is set directly, so the hero can shoot without a pickup.
		Actor.weaponType = 0;
		for (int i = 0; (i < 10) && (enemy.state != -2); i++)
		{
			// Aims each shot by turning the enemy's offset into an angle and then into degrees. Up
			// to 10 shots are tried until the enemy is removed.
			Game.player.heading = MainCanvas.toDegrees(MainCanvas.angleOf(enemy.posX - Game.player.posX, enemy.posY - Game.player.posY));
			press(FIRE);
			frames(8);
		}
		frames(20);
		assertEquals(-2, enemy.state);
		assertEquals(1, Game.enemiesKilled);
	}

	@Test
	public void theFlyerBacksOffToDiveAndRecovers()
	{
		Sprite flyer = Game.findById(41);
		PlayTest.put(400, 60);
		for (int i = 0; (i < 150) && (flyer.state != 4); i++)
			frames(1);
		assertEquals(4, flyer.state);
		// When the dive starts in state 4, the flyer's target must lie beyond 32 pixels, which
		// shows it backed off first.
		assertTrue("from its hover distance", !flyer.canReach(flyer.targetX, flyer.targetY, MainCanvas.toFixed(32)));
		for (int i = 0; (i < 150) && (flyer.state != 0); i++)
			frames(1);
		assertEquals("back at rest", 0, flyer.state);
	}

	@Test
	public void theTurretReloadsAndFiresAgain()
	{
		loadMode(5);
		Sprite turret = Game.findById(32);
		PlayTest.put(300, 110);
		// Waits up to 300 frames for reload state 101, after which 80 frames must bring back
		// firing state 4.
		for (int i = 0; (i < 300) && (turret.state != 101); i++)
			frames(1);
		assertEquals(101, turret.state);
		frames(80);
		assertEquals("firing again", 4, turret.state);
	}

	@Test
	public void aDoorTakesTheHeroToItsOtherSide()
	{
		loadMode(4);
		PlayTest.put(424, 30);
		LevelTest.hold(DOWN, 4);
		frames(4);
		assertTrue("through the door", PlayTest.py() > 200);
	}

	@Test
	public void aSwitchSendsTheLiftUpAndItComesBack()
	{
		loadMode(4);
		Sprite lift = Game.findById(32);
		// Switch 84 raises lift 32, which must be back at height 0 after 38 frames.
		PartnerTest.switchOn(84);
		frames(8);
		assertTrue("rising", lift.posZ > 0);
		frames(30);
		assertEquals(0, lift.posZ);
	}

	@Test
	public void aThrownBombGoesOff()
	{
		loadMode(5);
		Sprite bomb = Game.findById(38);
		PlayTest.put(80, 234);
		press(DOWN);
		frames(20);
		press(FIRE);
		frames(10);
		assertSame(bomb, Game.player.target);
		press(FIRE);
		frames(20);
		assertEquals(-2, bomb.state);
		boolean blast = false;
		for (int i = 0; i < Game.activeSprites.size(); i++)
			blast |= ((Sprite) Game.activeSprites.elementAt(i)).sequenceId == 28;
		assertTrue(blast);
	}

	@Test
	public void aPlatformCarriesTheHeroAConveyorPushesAndAZiplineRideCrossesTheMountZone()
	{
		loadMode(4);
		Sprite platform = Game.findById(34);
		frames(2);
		// Puts the hero on the platform's current spot. After 20 frames the platform must be its
		// parent and have carried it past x 315. The later placements test the conveyor at (316,
		// 170) and the zipline from (40, 280).
		PlayTest.put(MainCanvas.fromFixed(platform.posX), MainCanvas.fromFixed(platform.posY));
		frames(20);
		assertSame(platform, Game.player.parent);
		assertTrue("carried along its route", PlayTest.px() > 315);
		PlayTest.put(316, 170);
		frames(10);
		assertTrue("pushed down", PlayTest.py() > 190);
		PlayTest.put(40, 280);
		frames(40);
		assertSame(Game.player, Game.controlledSprite);
		assertTrue("at the far post", PlayTest.px() > 180);
		assertEquals("set down on the floor", 0, Game.player.posZ);
	}

	@Test
	public void theTowerTrapsCycleBreakAndTheCreaturesCanBeHitAndCarried()
	{
		loadMode(5);
		Sprite flame = Game.findById(30);
		frames(120);
		// After 120 frames, object 42 must be removed and the flame must be in state 213.
		assertEquals(-2, Game.findById(42).state);
		assertEquals(213, flame.state);
		PlayTest.put(120, 62);
		frames(2);
		assertTrue("burnt", Game.player.health < 100);
		PlayTest.put(400, 100);
		frames(2);
		assertEquals(124, Game.findById(39).state);
		Actor.weaponType = 0;
		Sprite crate = Game.findById(33);
		Sprite creature = Game.findById(35);
		PlayTest.put(100, 170);
		Game.player.heading = 90;
		press(FIRE);
		frames(20);
		assertEquals(-2, crate.state);
		PlayTest.put(MainCanvas.fromFixed(creature.posX) - 40, MainCanvas.fromFixed(creature.posY));
		Game.player.heading = 0;
		press(FIRE);
		frames(8);
		assertTrue("hit", ((Unit) creature).health < 60);
		// Weapon -1 disarms the hero, so the later FIRE lifts the creature instead of shooting it.
		Actor.weaponType = -1;
		frames(30);
		for (int i = 0; (i < 100) && (creature.state != 0); i++)
			frames(1);
		PlayTest.put(MainCanvas.fromFixed(creature.posX), MainCanvas.fromFixed(creature.posY) - 10);
		Game.player.heading = 90;
		press(FIRE);
		frames(2);
		assertSame(creature, Game.player.target);
	}
}
