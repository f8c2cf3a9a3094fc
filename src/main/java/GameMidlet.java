import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas once and starts it each time the MIDlet is started.
 */
public class GameMidlet extends MIDlet
{
	private GameCanvas canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas(this, Display.getDisplay(this));
		}
		canvas.start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
