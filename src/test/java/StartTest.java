import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends GameTestBase
{
	@BeforeClass
	public static void start()
	{
		startGame("360", "640");
	}

	@Test
	public void gameMidletRunsGameCanvasLoop()
	{
		waitFor(() -> Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent() == canvas);
		// init bound the soft keys; update runs the splash on to loading and the language choice
		canvas.keyPressed(-7);
		assertTrue(BaseCanvas.isKeyDown(19));
		canvas.keyReleased(-7);
		waitState(9);
		waitState(1);
	}
}
