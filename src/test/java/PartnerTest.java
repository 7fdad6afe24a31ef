/*
 * Runs the partner in modes 1 and 4. It covers following in state 116, the star key swapping
 * control, hanging from a bar, swinging on rope 36, a hook lifting once a switch sets sprite 33 to
 * state 171, carrying the mounted hero until a zone sets it down, and a lift. switchOn and
 * jumpOffAndWalk hold the shared steps.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The partner follows, takes control with *, hangs from bars, swings on ropes, rises on hooks, carries the hero; lifts. */
public class PartnerTest extends GameHarness
{
	@Before
	public void loadModeOne()
	{
		loadMode(1);
	}

	@Test
	public void thePartnerFollowsTheHero()
	{
		assertEquals(116, Game.partner.state);
		PlayTest.put(40, 150);
		frames(40);
		// Forty frames after the hero moves to (40, 150), canReach must put the partner within 40
		// pixels, given in fixed point.
		assertTrue(Game.partner.canReach(Game.player.posX, Game.player.posY, MainCanvas.toFixed(40)));
	}

	@Test
	public void starSwitchesControlBetweenHeroAndPartner()
	{
		press('*');
		frames(2);
		assertSame(Game.partner, Game.controlledSprite);
		int heroX = Game.player.posX;
		int x = Game.partner.posX;
		LevelTest.hold(RIGHT, 6);
		assertTrue(Game.partner.posX > x);
		// The hero's x is unchanged, so held keys moved only controlledSprite.
		assertEquals(heroX, Game.player.posX);
		LevelTest.hold('3', 4);
		assertEquals("up-right rounds to 0 as it stops", 0, Game.partner.heading);
		press('*');
		frames(2);
		assertSame(Game.player, Game.controlledSprite);
		PlayTest.put(40, 150);
		frames(40);
		assertTrue("it follows again", Game.partner.canReach(Game.player.posX, Game.player.posY, MainCanvas.toFixed(40)));
	}

	@Test
	public void thePartnerHangsFromABar()
	{
		press('*');
		frames(2);
		Game.partner.setPosition(MainCanvas.toFixed(160), MainCanvas.toFixed(180), 0);
		LevelTest.hold(DOWN, 3);
		frames(2);
		assertEquals(101, Game.partner.state);
		jumpOffAndWalk();
	}

	/** Mode 4: the hero walks into the switch left of x (on row 40) and presses 5. */
	static void switchOn(int x)
	{
		// Twenty-two frames let the level settle first; then the hero is placed at (x, 40), taps
		// right into the switch and presses FIRE.
		frames(22);
		PlayTest.put(x, 40);
		press(RIGHT);
		frames(2);
		press(FIRE);
		frames(2);
	}

	/** Key 5 lets go: the partner falls, lands and walks again. */
	static void jumpOffAndWalk()
	{
		// Holding FIRE for twelve frames lets go, and thirty more frames let the fall end at posZ
		// 0 before a short walk right proves control.
		LevelTest.hold(FIRE, 12);
		frames(30);
		assertEquals(0, Game.partner.posZ);
		int x = Game.partner.posX;
		LevelTest.hold(RIGHT, 4);
		assertTrue("controlled again", Game.partner.posX > x);
	}

	@Test
	public void aScriptMountsTheHeroOnThePartner()
	{
		loadMode(4);
		assertEquals("it follows from the start", 116, Game.partner.state);
		press('*');
		// The partner walks right under control, then control returns, and both are placed so that
		// walking the hero down from (120, 236) lets the level's script mount it.
		Game.partner.setPosition(MainCanvas.toFixed(110), MainCanvas.toFixed(250), 0);
		LevelTest.hold(RIGHT, 8);
		press('*');
		Game.partner.setPosition(MainCanvas.toFixed(130), MainCanvas.toFixed(240), 0);
		PlayTest.put(120, 236);
		LevelTest.hold(DOWN, 4);
		frames(3);
		assertSame(Game.partner, Game.controlledSprite);
		assertTrue(Game.mountedMode);
		assertEquals("mounted where the hero stood", MainCanvas.toFixed(120), Game.player.posX);
		int x = Game.player.posX;
		LevelTest.hold(RIGHT, 6);
		assertTrue("the hero rides along", Game.player.posX > x);
		// Moving the partner to x 340 and walking right reaches the zone that dismounts the hero
		// and clears its parent.
		Game.partner.setPosition(MainCanvas.toFixed(340), MainCanvas.toFixed(250), 0);
		LevelTest.hold(RIGHT, 6);
		frames(3);
		assertSame("the level's zone sets the hero down", Game.player, Game.controlledSprite);
		assertNull(Game.player.parent);
	}

	@Test
	public void thePartnerSwingsOnARope()
	{
		loadMode(4);
		press('*');
		frames(2);
		Game.partner.setPosition(MainCanvas.toFixed(380), MainCanvas.toFixed(100), 0);
		LevelTest.hold(DOWN, 3);
		frames(2);
		assertEquals(102, Game.partner.state);
		assertSame(Game.findById(36), Game.partner.linked);
		int x = Game.partner.posX;
		frames(20);
		assertTrue("it swings", Game.partner.posX != x);
		jumpOffAndWalk();
	}

	@Test
	public void aHookLiftsThePartnerOnceItsSwitchIsOn()
	{
		loadMode(4);
		switchOn(164);
		assertEquals(171, Game.findById(33).state);
		frames(10);
		press('*');
		frames(2);
		Game.partner.setPosition(MainCanvas.toFixed(200), MainCanvas.toFixed(60), 0);
		int highest = 0;
		// Over 200 frames, only posZ values seen in hook states 110 and 111 count; the peak must
		// pass 16 pixels and the final posZ must be 0.
		for (int i = 0; i < 200; i++)
		{
			frames(1);
			if ((Game.partner.state == 110) || (Game.partner.state == 111))
				highest = Math.max(highest, Game.partner.posZ);
		}
		assertTrue("rising with the hook", highest > MainCanvas.toFixed(16));
		assertEquals("let down", 0, Game.partner.posZ);
		int y = Game.partner.posY;
		LevelTest.hold(DOWN, 4);
		assertTrue("controlled again", Game.partner.posY > y);
	}

	@Test
	public void theHeroRidesTheHookInItsRidingStatesTillItDrops()
	{
		loadMode(4);
		switchOn(164);
		PlayTest.put(200, 60);
		// The loop stops at state 51; until then, every frame must find the hero in riding state
		// 125 or 126.
		for (int i = 0; (i < 60) && (Game.player.state != 51); i++)
		{
			frames(1);
			assertTrue("riding, not " + Game.player.state, (Game.player.state == 125) || (Game.player.state == 126) || (Game.player.state == 51));
		}
	}

	@Test
	public void aLiftCarriesTheHeroUpToTheRaisedFloor()
	{
		loadMode(4);
		switchOn(80);
		Sprite lift = Game.findById(32);
		PlayTest.put(200, 196);
		// This waits up to 200 frames for the lift to sit lowered in state 103 before the hero
		// steps on with up. The second wait is for it to stop raised in state 103.
		for (int i = 0; (i < 200) && ((lift.posZ != 0) || (lift.state != 103)); i++)
			frames(1);
		LevelTest.hold(UP, 2);
		assertSame(lift, Game.player.parent);
		for (int i = 0; (i < 200) && ((lift.posZ == 0) || (lift.state != 103)); i++)
			frames(1);
		assertEquals(lift.posZ, Game.player.posZ);
		LevelTest.hold(UP, 8);
		assertNull(Game.player.parent);
		assertEquals(0, Game.player.posZ);
		assertEquals("on the raised floor", 1, Game.player.facing);
	}
}
