/*
 * MIDlet entry point. startApp creates and initializes the Game only once, then resumes it on
 * every start. pauseApp pauses it, and destroyApp shuts MainCanvas down if a game exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNATM extends MIDlet
{
	static Game game = null;
	static MIDlet midlet = null;
	
	public GloftNATM()
	{
		midlet = this;
	}
	
	public final void startApp()
	{
		if (game == null)
		{
			game = new Game(this, Display.getDisplay(this));
			game.init();
		}
		
		game.resume();
	}
	
	public final void pauseApp()
	{
		game.pause();
	}
	
	public final void destroyApp(boolean unconditional)
	{
		if (game != null)
			MainCanvas.shutdown();
	}
}
