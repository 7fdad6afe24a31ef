/*
 * Tests mode 2's boss. It checks the boss's 400-health bar drawn near the bottom of the screen,
 * the gate that stays shut until the boss dies, the kill counted once after death or a retry, its
 * attacks on the hero, and the ring of shots its orb bursts into.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 2: the boss shows its bar and falls. */
public class BossTest extends GameHarness
{
	@Test
	public void theBossShowsItsBarAndItsDeathOpensTheWayOut()
	{
		loadMode(2);
		Unit boss = Game.boss;
		assertNotNull(boss);
		assertEquals(400, boss.maxHealth);
		frames(20);
		assertEquals("the bar's frame", 0xFFBF00, SheetsTest.pixel(MainCanvas.buffer, 0, 196));
		PlayTest.put(220, 200);
		LevelTest.hold(RIGHT, 20);
		assertTrue("the gate holds while the boss lives", PlayTest.px() < 240);
		// Each pass deals 40 through dispatchAction, then runs 12 frames so the boss can react
		// before the next hit; the loop ends when the boss reaches state 20.
		while (boss.state != 20)
		{
			SpriteBehavior.dispatchAction(boss, Game.player, 0, 0, 0, 40);
			frames(12);
		}
		// Sixty more frames let the death finish; the boss then sits in state -2, and the orb,
		// sprite 52, is out of activeSprites.
		frames(60);
		assertEquals(-2, boss.state);
		assertEquals(1, Game.enemiesKilled);
		assertFalse("the orb is gone", Game.activeSprites.contains(Game.findById(52)));
		PlayTest.put(220, 196);
		LevelTest.hold(RIGHT, 20);
		assertEquals("out through the open gate", 15, MainCanvas.state);
	}

	@Test
	public void aRetryCountsTheBossOnce()
	{
		loadMode(2);
		SpriteBehavior.dispatchAction(Game.player, Game.boss, 0, 0, 0, 500);
		frames(60);
		assertEquals(12, MainCanvas.state);
		press(FIRE);
		assertEquals(8, MainCanvas.state);
		assertEquals(1, Game.enemiesTotal);
	}

	@Test
	public void theBossAttacksInTurnAndHurtsTheHero()
	{
		loadMode(2);
		frames(300);
		assertTrue("hurt", Game.player.health < 100);
		assertTrue("its attacks go on", Game.boss.state != 102);
	}

	@Test
	public void hitInItsSecondPhaseTheBossBurstsItsOrbIntoARing()
	{
		loadMode(2);
		Unit boss = Game.boss;
		boss.health = 250;
		// Cutting health to 250 and waiting up to 500 frames for state 106 brings the boss to the
		// point where its orb is held in attached.
		for (int i = 0; (i < 500) && (boss.state != 106); i++)
			frames(1);
		assertNotNull("the orb", boss.attached);
		SpriteBehavior.dispatchAction(boss, Game.player, 0, 0, 0, 40);
		int shots = 0;
		for (int i = 0; i < Game.activeSprites.size(); i++)
			if (((Sprite) Game.activeSprites.elementAt(i)).sequenceId == 69)
				shots++;
		assertEquals("the ring", 12, shots);
		assertNull(boss.attached);
	}
}
