import static org.junit.Assert.assertEquals;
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
	public void gameMidletRunsGameCanvasLoop() throws Exception
	{
		waitFor(() -> Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent() == canvas);
		// a repaint while the splash shows rebuilds it, so it is drawn again
		canvas.paintFrame();
		frames(2);
		assertEquals(0, BaseCanvas.state);
		assertEquals(513, field(GameCanvas.class, "stateTimer", null));
		// init bound the soft keys; update runs the splash on to loading and the language choice
		canvas.keyPressed(-7);
		assertTrue(BaseCanvas.isKeyDown(19));
		canvas.keyReleased(-7);
		waitState(9);
		waitState(1);
	}
}
