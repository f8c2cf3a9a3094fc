import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends GameTestBase
{
	@Test
	public void gameMidletRunsGameCanvasLoop()
	{
		assertSame(canvas, Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent());
		// init bound the soft keys; update runs the splash on to loading and the language choice
		canvas.keyPressed(-7);
		assertTrue(BaseCanvas.isKeyDown(19));
		canvas.keyReleased(-7);
		waitState(9);
		waitState(1);
	}
}
