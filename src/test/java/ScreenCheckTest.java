import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On a device smaller than 360x640 the game only shows the screen prompt, and a tap ends it.
 */
public class ScreenCheckTest extends GameTestBase
{
	@BeforeClass
	public static void start()
	{
		startGame("240", "320");
	}

	@Test
	public void smallScreenPromptThenTapEnds()
	{
		frames(10);
		assertEquals(0, BaseCanvas.state);
		assertEquals(Resources.getText(26), Resources.texts[26]);
		tap(100, 100);
		midletEnds();
	}
}
