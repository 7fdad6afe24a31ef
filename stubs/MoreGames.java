import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the "More games" catalogue, an ad service of the handset that is not rebuilt
 * here. The main menu offers it only while the record store "igp19" exists; this screen says
 * that the catalogue is not available and goes back to the menu.
 */
final class MoreGames
{
	static void update()
	{
		Graphics g = MainCanvas.graphics;
		g.setColor(0);
		MainCanvas.fillRect(0, 0, 176, 220);
		Game.fonts[0].setPalette(0);
		String text = Game.getText(1, 130);
		short[] lines = Game.fonts[0].wrapLines(text, 156);
		Game.fonts[0].drawLines(g, text, lines, 88, 100, 0, lines[0], Graphics.HCENTER | Graphics.VCENTER);
		Game.setSoftkeys(Game.getText(1, 1), "");
		if (MainCanvas.isKeyPressed(19) || MainCanvas.isKeyPressed(5))
			Audio.changeScene(2);
	}
}
