/*
 * Starts each test at the main menu, state 2, with a blank save, and drives the menus. It covers
 * the splash timing, option toggles, erase confirmation, new game through difficulty and intro,
 * the level list limited by progress, settings kept in the record store, pausing the app loop, the
 * more-games entry tied to its store, and exit confirmation.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class MenusTest extends GameHarness
{
	@Before
	public void atTheMenu()
	{
		Game.saveData = new byte[16];
		Game.hasMoreGames = false;
		Audio.changeScene(2);
		frames(1);
	}

	/** Presses a key and runs the frames of the input delay. */
	static void choose(int key)
	{
		press(key);
		frames(4);
	}

	@Test
	public void splashLeadsToTheMainMenu()
	{
		Audio.changeScene(6);
		// After changeScene(6), the splash is still showing at 199 frames and gone within two
		// more, so it lasts 200 or 201 frames.
		frames(199);
		assertEquals(6, MainCanvas.state);
		frames(2);
		assertEquals(2, MainCanvas.state);
		assertEquals(0, Game.menuMode);
		Audio.changeScene(6);
		press(NUM5);
		assertEquals("a key skips the splash", 2, MainCanvas.state);
	}

	@Test
	public void optionsToggleAndEraseProgressAfterYes()
	{
		Game.saveData[6] = 2;
		Audio.changeScene(2);
		press(DOWN);
		choose(FIRE);
		assertEquals(Game.OPTIONS, MainCanvas.state);
		boolean music = Game.musicOn;
		press(FIRE);
		assertEquals(!music, Game.musicOn);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertTrue("erase asks first", Game.isConfirmOpen());
		// The erase box opens on No, so this first answer closes it and keeps the progress.
		choose(FIRE);
		assertFalse(Game.isConfirmOpen());
		assertEquals("No keeps the progress", 2, Game.saveData[6]);
		press(FIRE);
		// Up moves from No to Yes, so this answer erases the saved progress.
		press(UP);
		choose(FIRE);
		assertEquals(0, Game.saveData[6]);
		choose(SOFT_RIGHT);
		assertEquals(2, MainCanvas.state);
		Game.musicOn = music;
	}

	@Test
	public void newGameGoesThroughDifficultyAndIntroToLoading()
	{
		choose(FIRE);
		assertEquals(Game.DIFFICULTY, MainCanvas.state);
		press(DOWN);
		choose(FIRE);
		assertEquals(1, Game.difficulty);
		assertEquals(13, MainCanvas.state);
		for (int page = 0; page < Game.introPages.length; page++)
			press(NUM5);
		assertEquals(9, MainCanvas.state);
		assertEquals(0, Game.gameMode);
		Game.difficulty = 0;
	}

	@Test
	public void levelListShowsTheUnlockedLevelsAndStartsOne()
	{
		// With progress 3, entering state 2 gives menu mode 2 with selection 1, and two chooses
		// open the level list, state 16.
		Game.saveData[6] = 3;
		Audio.changeScene(2);
		assertEquals("progress offers Continue", 2, Game.menuMode);
		assertEquals(1, Game.selection);
		choose(FIRE);
		choose(FIRE);
		assertEquals(16, MainCanvas.state);
		assertEquals("the last unlocked level is selected", 3, Game.selection);
		// With row 3 selected, the list is scrolled by one row; three presses up reach row 0 and
		// bring the scroll back to 0.
		assertEquals(1, Game.listScroll);
		for (int i = 0; i < 5; i++)
			press(DOWN);
		assertEquals("no row past the unlocked ones", 3, Game.selection);
		press(UP);
		press(UP);
		press(UP);
		assertEquals(0, Game.listScroll);
		press(DOWN);
		choose(FIRE);
		assertEquals(9, MainCanvas.state);
		assertEquals(Game.levelGroups[1][0], Game.gameMode);
		assertEquals(1, Game.currentLevel);
	}

	@Test
	public void progressAndOptionsComeBackAfterARestart()
	{
		Game.saveData[6] = 4;
		Game.soundOn = false;
		Game.saveSettings();
		Game.saveData = new byte[16];
		Game.soundOn = true;
		// A new Game's init reloads saveData and soundOn from the record store that saveSettings
		// wrote, replacing the values reset just above.
		new Game(midlet, javax.microedition.lcdui.Display.getDisplay(midlet)).init();
		assertEquals(4, Game.saveData[6]);
		assertFalse(Game.soundOn);
		Game.soundOn = true;
		Game.saveSettings();
	}

	@Test
	public void pauseAppStopsTheLoopAndStartAppRunsItAgain() throws Exception
	{
		midlet.startApp();
		Thread.sleep(150);
		midlet.pauseApp();
		int frame = MainCanvas.frameCounter;
		Thread.sleep(150);
		assertEquals(frame, MainCanvas.frameCounter);
		midlet.startApp();
		Thread.sleep(150);
		midlet.pauseApp();
		assertTrue(MainCanvas.frameCounter > frame);
	}

	@Test
	public void moreGamesOnlyWhenItsRecordStoreExists() throws Exception
	{
		for (int i = 0; i < Game.menuEntries().length; i++)
			assertTrue(Game.menuEntries()[i] != 25);
		// Creating the igp19 store, even empty, adds entry 25 once state 2 is entered again;
		// deleting it at the end leaves later tests without it.
		RecordStore.openRecordStore("igp19", true).closeRecordStore();
		Audio.changeScene(2);
		press(UP);
		press(UP);
		assertEquals(25, Game.menuEntries()[Game.selection]);
		choose(FIRE);
		assertEquals(Game.MORE_GAMES, MainCanvas.state);
		press(SOFT_RIGHT);
		assertEquals(2, MainCanvas.state);
		RecordStore.deleteRecordStore("igp19");
	}

	@Test
	public void exitAsksAndNoStays()
	{
		press(UP);
		choose(FIRE);
		assertEquals(23, MainCanvas.state);
		assertEquals(Game.softkeyBack, Game.softkeyChoice);
		// Pixels in the buffer: the Yes label at (41, 110), and the pointer at (31, 128) beside
		// No, which starts selected, so FIRE returns to state 2.
		assertEquals("the Yes button holds its label", 0x806020, SheetsTest.pixel(MainCanvas.buffer, 41, 110));
		assertEquals("the pointer shows beside No", 0x806020, SheetsTest.pixel(MainCanvas.buffer, 31, 128));
		choose(FIRE);
		assertEquals(2, MainCanvas.state);
	}
}
