import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTestBase
{
	@Test
	public void splashLeadsToLanguageChoice()
	{
		assertEquals(0, BaseCanvas.state);
		waitState(1);
	}
}
