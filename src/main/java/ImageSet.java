import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: modules (rectangles of pixels), frames made of modules, animations made of
 * frames, and palettes. The same class is the font (Game.fonts), whose text members draw with the
 * MIDP system Font.
 *
 * Sheet bytes (little-endian): u8 palette count, then r, g, b per palette; u16 module count, then
 * u8 width, u8 height per module; u16 frame count, u16 frame-module total, then per frame u8 count
 * and per frame-module u16 module, s8 x, s8 y, u8 flags; u16 animation count, u16 anim-frame
 * total, then per animation u8 count and per anim-frame u16 frame, u8 duration (ticks, at least
 * 1), s8 x, s8 y, u8 flags. Flags: 1 flips x, 2 flips y, 4 turns 90 degrees.
 */
class ImageSet
{
	/** Set by wrapText: [0] line count, [1] height, [2] widest line, in pixels. */
	static short[] wrapInfo = new short[3];

	int paletteCount;
	int[] paletteColors;
	int palette;
	/** Rows and columns of the module images: palettes and modules. */
	int imageRows;
	int imageCols;
	Image[][] moduleImages;
	int[] rgbBuffer;

	// Pixel geometry, which RotatedSpriteSheet scales: module width and height; frame-module x and
	// y; anim-frame x and y; and per frame its bounding box x, y, width and height.
	byte[] moduleWidths;
	byte[] moduleHeights;
	byte[] frameModuleXs;
	byte[] frameModuleYs;
	byte[] animFrameXs;
	byte[] animFrameYs;
	byte[] frameBounds;

	// The geometry and images that drawing reads, swapped together by RotatedSpriteSheet.
	Image[][] activeImages;
	byte[] activeModuleWidths;
	byte[] activeModuleHeights;
	byte[] activeFrameModuleXs;
	byte[] activeFrameModuleYs;
	byte[] activeAnimFrameXs;
	byte[] activeAnimFrameYs;

	int[] frameModuleCounts;
	int[] frameStart;
	short[] frameModules;
	byte[] frameModuleFlags;
	/** Anim-frame count of each animation. */
	int[] frames;
	int[] animStart;
	short[] animFrames;
	byte[] animDurations;
	byte[] animFlags;

	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private int extraSpacing;
	private static final int[] TEXT_COLORS = {0xFFFFFF, 0x000000, 0xF8F8A8};

	void load(byte[] data, int offset)
	{
		int p = offset;
		paletteCount = data[p++] & 0xFF;
		paletteColors = new int[paletteCount];
		for (int i = 0; i < paletteCount; i++, p += 3)
			paletteColors[i] = ((data[p] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p + 2] & 0xFF);
		int modules = MainCanvas.readShort(data, p);
		p += 2;
		moduleWidths = new byte[modules];
		moduleHeights = new byte[modules];
		// Starting at 1 keeps rgbBuffer non-empty when there are no modules or all are zero-sized.
		// For example, a 16x8 module needs 128 ints.
		int largest = 1;
		for (int i = 0; i < modules; i++)
		{
			moduleWidths[i] = data[p++];
			moduleHeights[i] = data[p++];
			largest = Math.max(largest, (moduleWidths[i] & 0xFF)*(moduleHeights[i] & 0xFF));
		}
		rgbBuffer = new int[largest];
		int count = MainCanvas.readShort(data, p);
		int total = MainCanvas.readShort(data, p + 2);
		p += 4;
		frameModuleCounts = new int[count];
		frameStart = new int[count];
		frameModules = new short[total];
		frameModuleXs = new byte[total];
		frameModuleYs = new byte[total];
		frameModuleFlags = new byte[total];
		// k runs across all frames, so the frame-module total must equal the sum of the per-frame
		// counts.
		for (int f = 0, k = 0; f < count; f++)
		{
			frameStart[f] = k;
			frameModuleCounts[f] = data[p++] & 0xFF;
			for (int i = 0; i < frameModuleCounts[f]; i++, k++, p += 5)
			{
				frameModules[k] = MainCanvas.readShort(data, p);
				frameModuleXs[k] = data[p + 2];
				frameModuleYs[k] = data[p + 3];
				frameModuleFlags[k] = data[p + 4];
			}
		}
		count = MainCanvas.readShort(data, p);
		total = MainCanvas.readShort(data, p + 2);
		p += 4;
		frames = new int[count];
		animStart = new int[count];
		animFrames = new short[total];
		animDurations = new byte[total];
		animFrameXs = new byte[total];
		animFrameYs = new byte[total];
		animFlags = new byte[total];
		for (int a = 0, k = 0; a < count; a++)
		{
			animStart[a] = k;
			frames[a] = data[p++] & 0xFF;
			for (int i = 0; i < frames[a]; i++, k++, p += 6)
			{
				animFrames[k] = MainCanvas.readShort(data, p);
				animDurations[k] = data[p + 2];
				animFrameXs[k] = data[p + 3];
				animFrameYs[k] = data[p + 4];
				animFlags[k] = data[p + 5];
			}
		}
		frameBounds = new byte[4*frameModuleCounts.length];
		for (int f = 0; f < frameModuleCounts.length; f++)
		{
			// A frame with no modules leaves x2 below x1, and its bounds stay zero.
			int x1 = 127, y1 = 127, x2 = -128, y2 = -128;
			for (int i = 0; i < frameModuleCounts[f]; i++)
			{
				int k = frameStart[f] + i;
				int m = frameModules[k];
				x1 = Math.min(x1, frameModuleXs[k]);
				y1 = Math.min(y1, frameModuleYs[k]);
				x2 = Math.max(x2, frameModuleXs[k] + (moduleWidths[m] & 0xFF));
				y2 = Math.max(y2, frameModuleYs[k] + (moduleHeights[m] & 0xFF));
			}
			if (x2 >= x1)
			{
				frameBounds[4*f] = (byte) x1;
				frameBounds[4*f + 1] = (byte) y1;
				// The width and height are stored in a byte and read back with & 0xFF, so they
				// hold up to 255.
				frameBounds[4*f + 2] = (byte) (x2 - x1);
				frameBounds[4*f + 3] = (byte) (y2 - y1);
			}
		}
		imageRows = paletteCount;
		imageCols = modules;
		moduleImages = new Image[paletteCount][modules];
		activeImages = moduleImages;
		activeModuleWidths = moduleWidths;
		activeModuleHeights = moduleHeights;
		activeFrameModuleXs = frameModuleXs;
		activeFrameModuleYs = frameModuleYs;
		activeAnimFrameXs = animFrameXs;
		activeAnimFrameYs = animFrameYs;
	}

	/**
	 * Builds the images of modules first to last (-1: the last module) in palette pal; copy is
	 * unused (always -1).
	 */
	void buildImages(int pal, int first, int last, int copy)
	{
		if (last < 0)
			last = imageCols - 1;
		for (int m = first; m <= last; m++)
		{
			if (moduleImages[pal][m] == null)
			{
				// No art: each module is a rectangle of its size in the palette's flat colour.
				Image image = Image.createImage(Math.max(1, moduleWidths[m] & 0xFF), Math.max(1, moduleHeights[m] & 0xFF));
				Graphics g = image.getGraphics();
				g.setColor(paletteColors[pal]);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				moduleImages[pal][m] = image;
			}
		}
	}

	/** Frees what only loading needs; the module images and geometry stay. */
	void releaseData()
	{
		// RotatedSpriteSheet keeps the buffer, and every other sheet drops it.
		rgbBuffer = (this instanceof RotatedSpriteSheet) ? rgbBuffer : null;
	}

	/** Makes palette pal current, building its images for a sheet; the second value is unused. */
	void applyPalette(int pal, int unused)
	{
		// Images are built only when a palette's first module has none. Indices past paletteCount
		// only set palette, as the font uses them.
		if ((moduleImages != null) && (pal < paletteCount) && (moduleImages[pal][0] == null))
			buildImages(pal, 0, -1, -1);
		palette = pal;
	}

	Image getModuleImage(int module, int pal)
	{
		return moduleImages[pal][module];
	}

	int getFrameCount(int anim)
	{
		return frames[anim];
	}

	int getFrameDuration(int anim, int aframe)
	{
		return animDurations[animStart[anim] + aframe];
	}

	int getAnimFrame(int anim, int aframe)
	{
		return animFrames[animStart[anim] + aframe];
	}

	int getFrameModule(int frame, int i)
	{
		return frameModules[frameStart[frame] + i];
	}

	int frameHeight(int frame)
	{
		return frameBounds[4*frame + 3] & 0xFF;
	}

	void drawModule(Graphics g, int module, int x, int y, int flags)
	{
		// The row of palette 0 serves when the current palette has no row. A module with no built
		// image is skipped.
		Image[] images = activeImages[(activeImages[palette] != null) ? palette : 0];
		if ((images == null) || (images[module] == null))
			return;
		Image image = images[module];
		int transform = Sprite.TRANS_NONE;
		// The turn bit wins, and any flip bits set with it are ignored. Both flips together are a
		// half turn.
		if ((flags & 4) != 0)
			transform = Sprite.TRANS_ROT90;
		else if ((flags & 3) == 3)
			transform = Sprite.TRANS_ROT180;
		else if ((flags & 1) != 0)
			transform = Sprite.TRANS_MIRROR;
		else if ((flags & 2) != 0)
			transform = Sprite.TRANS_MIRROR_ROT180;
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws frame at (x, y); only the low flag bits (1 flip x, 2 flip y, 4 turn) count. */
	void paintFrame(Graphics g, int frame, int x, int y, int flags)
	{
		for (int i = 0; i < frameModuleCounts[frame]; i++)
		{
			int k = frameStart[frame] + i;
			int m = frameModules[k];
			// A module's own flags combine with the caller's by XOR, so a flipped module in a
			// flipped frame draws unflipped.
			int f = (flags ^ frameModuleFlags[k]) & 7;
			int w = activeModuleWidths[m] & 0xFF;
			int h = activeModuleHeights[m] & 0xFF;
			// Mirrors the module's span, not just its corner. For example, x = 2 and w = 10 covers
			// 2..12, and flipped it covers -12..-2.
			int dx = ((flags & 1) != 0) ? -activeFrameModuleXs[k] - w : activeFrameModuleXs[k];
			int dy = ((flags & 2) != 0) ? -activeFrameModuleYs[k] - h : activeFrameModuleYs[k];
			if ((flags & 4) != 0)
			{
				// The 90-degree turn maps (dx, dy) to (-dy - h, dx), using the offsets after
				// flipping.
				int turned = -dy - h;
				dy = dx;
				dx = turned;
			}
			drawModule(g, m, x + dx, y + dy, f);
		}
	}

	void paintAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags)
	{
		paintAnimFrameEx(g, anim, aframe, x, y, flags, 0, 0);
	}

	void paintAnimFrameEx(Graphics g, int anim, int aframe, int x, int y, int flags, int offsetX, int offsetY)
	{
		int k = animStart[anim] + aframe;
		int dx = activeAnimFrameXs[k] + offsetX;
		int dy = activeAnimFrameYs[k] + offsetY;
		// The anim-frame offset and the extra offset flip with the animation, and its flags
		// combine with the caller's by XOR.
		paintFrame(g, animFrames[k], x + (((flags & 1) != 0) ? -dx : dx), y + (((flags & 2) != 0) ? -dy : dy), flags ^ animFlags[k]);
	}

	// The font: text in the system Font, in the colour of the current palette.

	void setPalette(int pal)
	{
		palette = pal;
	}

	void setExtraSpacing(int pixels)
	{
		extraSpacing = pixels;
	}

	void resetStyle()
	{
		palette = 0;
		extraSpacing = 0;
	}

	int lineHeight()
	{
		return font.getHeight();
	}

	int lineGap()
	{
		return extraSpacing;
	}

	/** Draws one line with a MIDP anchor; VCENTER and BOTTOM place the text box too. */
	void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
			x -= font.stringWidth(text) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= font.stringWidth(text);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= font.getHeight() >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= font.getHeight();
		g.setFont(font);
		// Palettes past the table wrap around. For example, palette 4 uses index 1.
		int color = TEXT_COLORS[palette % TEXT_COLORS.length];
		// Light text gets a dark shadow, so it reads on the light highlights of the menus too.
		if (color != 0)
		{
			g.setColor(0x202020);
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	void drawStringOutlined(Graphics g, String text, int x, int y, int anchor, boolean outlined)
	{
		if (outlined)
		{
			int pal = palette;
			// Palette 1 is black in TEXT_COLORS, so the four offset copies form a dark outline.
			// The caller's palette is restored before the main text.
			palette = 1;
			drawString(g, text, x - 1, y, anchor);
			drawString(g, text, x + 1, y, anchor);
			drawString(g, text, x, y - 1, anchor);
			drawString(g, text, x, y + 1, anchor);
			palette = pal;
		}
		drawString(g, text, x, y, anchor);
	}

	/** Draws value with at least digits digits (leading zeros). */
	void drawNumber(Graphics g, int value, int digits, int x, int y, int anchor)
	{
		String text = String.valueOf(value);
		while (text.length() < digits)
			text = "0" + text;
		drawString(g, text, x, y, anchor);
	}

	/**
	 * Line breaks of text at width pixels: [0] line count, [1] height, [2] widest line, then the
	 * start and end of each line. A '\n' always breaks.
	 */
	short[] wrapLines(String text, int width)
	{
		// Each pass moves start on by at least one character and start runs from 0 to the length
		// inclusive, so there are at most length + 1 lines. Each line takes a start and an end
		// after the three header slots.
		short[] info = new short[3 + 2*(text.length() + 1)];
		int lines = 0;
		int widest = 0;
		int start = 0;
		// The loop runs while start equals the length, so empty text gives one empty line and text
		// ending in '\n' gets an empty last line.
		while (start <= text.length())
		{
			int end = start;
			int lastSpace = -1;
			while ((end < text.length()) && (text.charAt(end) != '\n'))
			{
				if (text.charAt(end) == ' ')
					lastSpace = end;
				// A line breaks only at a space after its start. A word wider than width with no
				// earlier space stays whole and overflows.
				if ((font.substringWidth(text, start, end - start + 1) > width) && (lastSpace > start))
				{
					end = lastSpace;
					break;
				}
				end++;
			}
			info[3 + 2*lines] = (short) start;
			info[4 + 2*lines] = (short) end;
			widest = Math.max(widest, font.substringWidth(text, start, end - start));
			lines++;
			// Skips the space or '\n' that ended the line, so neither appears in any line.
			start = end + 1;
		}
		info[0] = (short) lines;
		// For example, 3 lines with a 12-pixel font and a gap of 2 give 42.
		info[1] = (short) (lines*(lineHeight() + lineGap()));
		info[2] = (short) widest;
		return info;
	}

	/** Draws lineCount lines of text from firstLine, as wrapLines broke them. */
	void drawLines(Graphics g, String text, short[] info, int x, int y, int firstLine, int lineCount, int anchor)
	{
		int step = lineHeight() + lineGap();
		// With firstLine past the last line, count is zero or less and nothing is drawn.
		int count = Math.min(lineCount, info[0] - firstLine);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= (count*step) >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= count*step;
		int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		for (int i = 0; i < count; i++)
		{
			int line = firstLine + i;
			// The vertical anchor was applied to the whole block above, so each line is placed
			// from its top.
			drawString(g, text.substring(info[3 + 2*line], info[4 + 2*line]), x, y + i*step, horizontal | Graphics.TOP);
		}
	}

	/** The text with a '\n' at each line break; wrapInfo gets its size. */
	String wrapText(String text, int width)
	{
		short[] info = wrapLines(text, width);
		StringBuffer wrapped = new StringBuffer();
		for (int i = 0; i < info[0]; i++)
		{
			if (i > 0)
				wrapped.append('\n');
			wrapped.append(text.substring(info[3 + 2*i], info[4 + 2*i]));
		}
		wrapInfo[0] = info[0];
		wrapInfo[1] = info[1];
		wrapInfo[2] = info[2];
		return wrapped.toString();
	}

	void drawWrapped(Graphics g, String wrapped, int x, int y, int anchor)
	{
		// A width this large never triggers a space break, so only the '\n' of wrapText breaks
		// lines.
		drawLines(g, wrapped, wrapLines(wrapped, Integer.MAX_VALUE >> 1), x, y, 0, Integer.MAX_VALUE, anchor);
	}
}
