/*
 * Resets a Graphics clip to a fixed 176 by 220 rectangle at the origin.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ClipHelper
{
	static void applyClip(Graphics graphics)
	{
		Font.getFont(0, 1, 8);
		graphics.setClip(0, 0, 176, 220);
	}
}
