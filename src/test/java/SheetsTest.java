/*
 * Checks sprite sheets, menu art and font text directly, without loading a mode. Sheets are loaded
 * from resource /5 and drawn onto a black 176x220 image, then single pixels are read back. loadAll
 * sets the static perspectiveMode flag, so the @After hook clears it to keep it from carrying into
 * later tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

public class SheetsTest extends GameHarness
{
	/**
	 * Sheet indices that loadAll loads, and that must come back as plain ImageSet when perspective
	 * mode is off.
	 */
	static final int[] DRAWN = {0, 1, 2, 3, 4, 5, 6, 7, 19, 22, 24, 25};

	@After
	public void flat()
	{
		Game.perspectiveMode = false;
	}

	static void loadAll(boolean perspective)
	{
		Game.perspectiveMode = perspective;
		// The flag must be set before loading, because it decides whether sheets come back as
		// RotatedSpriteSheet. Loads happen between openResource and closeResource.
		MainCanvas.openResource("/5");
		for (int i = 0; i < DRAWN.length; i++)
			Audio.loadSprite(DRAWN[i]);
		MainCanvas.closeResource();
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha so results compare with 0xRRGGBB constants, and black reads as 0.
		return rgb[0] & 0xFFFFFF;
	}

	static Image canvas()
	{
		// A fresh black image at screen size, so any non-zero pixel afterwards was drawn.
		Image image = Image.createImage(176, 220);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		return image;
	}

	@Test
	public void everySheetLoadsFlatAndItsFramesDrawWithFlips()
	{
		loadAll(false);
		for (int i = 0; i < DRAWN.length; i++)
			assertEquals(ImageSet.class, Game.sprites[DRAWN[i]].getClass());
		ImageSet hero = Game.sprites[0];
		Image image = canvas();
		hero.paintAnimFrame(image.getGraphics(), 0, 0, 50, 50, 0);
		// Frame 0 drawn at (50, 50) puts the hero's colour above the anchor at (45, 30) and leaves
		// (45, 60) black.
		assertEquals(0x3070D0, pixel(image, 45, 30));
		assertEquals(0, pixel(image, 45, 60));
		image = canvas();
		// A whole flag word: only the low bits flip, so 0x800 | 2 draws upside down.
		hero.paintAnimFrame(image.getGraphics(), 0, 0, 50, 50, 0x802);
		// Flipped, the colour moves below the anchor and the upper point stays black.
		assertEquals(0x3070D0, pixel(image, 45, 60));
		assertEquals(0, pixel(image, 45, 30));
		assertTrue(Game.sprites[6].getFrameCount(71) > 0);
		assertTrue(Game.sprites[4].getFrameDuration(19, 0) >= 1);
		assertEquals(9, Game.sprites[19].frameHeight(8));
		image = canvas();
		// The weapon icon where the HUD draws it, (53, 0), stays above the health bar at y 19.
		Game.sprites[19].paintFrame(image.getGraphics(), 0, 53, 0, 0);
		assertEquals(0, pixel(image, 60, 19));
		image = canvas();
		// The best rank's badge where the results draw it stays below the score's line at y 121.
		Game.sprites[22].paintAnimFrame(image.getGraphics(), 0, 0, 118, 145, 0);
		assertEquals(0, pixel(image, 118, 120 + Game.fonts[0].lineHeight()));
	}

	@Test
	public void perspectiveSheetsAreScaledBySet()
	{
		loadAll(true);
		assertTrue(Game.sprites[24] instanceof RotatedSpriteSheet);
		assertTrue(Game.sprites[25] instanceof RotatedSpriteSheet);
		assertTrue(Game.sprites[6] instanceof RotatedSpriteSheet);
		assertFalse(Game.sprites[3] instanceof RotatedSpriteSheet);
		RotatedSpriteSheet racer = (RotatedSpriteSheet) Game.sprites[24];
		int[] heights = new int[3];
		for (int set = 0; set < 3; set++)
		{
			racer.selectSet(set);
			Image image = canvas();
			racer.paintAnimFrame(image.getGraphics(), 0, 0, 88, 100, 0);
			// Counts lit pixels upward from y 99 in column 88 until it meets black, which gives
			// the drawn height above the anchor at y 100.
			while (pixel(image, 88, 99 - heights[set]) != 0)
				heights[set]++;
		}
		// Sheet 24 is scaled to 2/4 and 3/4; set 2 is the original 16 pixels.
		assertEquals(8, heights[0]);
		assertEquals(12, heights[1]);
		assertEquals(16, heights[2]);
		// The sheet stays in the static Game.sprites array, so it is left on set 2, the unscaled
		// size.
		racer.selectSet(2);
	}

	@Test
	public void menuSheetsLoad()
	{
		Game.loadMenuAssets();
		assertEquals(6, Game.menuIcons.frameHeight(6));
		assertNotNull(Game.optionsBackground);
		Image image = canvas();
		Game.menuBackground.paintFrame(image.getGraphics(), 0, 88, 110, 0);
		// Both screen corners show the background colour, so the frame drawn at (88, 110) covers
		// the whole 176x220 screen.
		assertEquals(0x203058, pixel(image, 0, 0));
		assertEquals(0x203058, pixel(image, 175, 219));
	}

	@Test
	public void textWrapsAtTheWidthAndAtLineBreaks()
	{
		ImageSet font = Game.fonts[1];
		String wrapped = font.wrapText("one two three four five six seven", 60);
		// wrapText fills wrapInfo. Index 0 must match the number of lines in the returned string,
		// and index 2 must not exceed the 60-pixel width.
		assertTrue(ImageSet.wrapInfo[0] > 1);
		assertEquals(ImageSet.wrapInfo[0], wrapped.split("\n").length);
		assertTrue(ImageSet.wrapInfo[2] <= 60);
		short[] lines = font.wrapLines("head\n\nbody", 200);
		// lines[0] holds the line count: "head", the empty line between the two breaks, and "body"
		// make 3.
		assertEquals(3, lines[0]);
		Image image = canvas();
		font.setPalette(0);
		// Draws every line centred on (88, 110) with palette 0, so the loop below only needs to
		// find some white pixel near the centre.
		font.drawLines(image.getGraphics(), "head\n\nbody", lines, 88, 110, 0, lines[0], Graphics.HCENTER | Graphics.VCENTER);
		boolean drawn = false;
		for (int x = 60; x < 116; x++)
			for (int y = 80; y < 140; y++)
				drawn |= pixel(image, x, y) == 0xFFFFFF;
		assertTrue(drawn);
	}
}
