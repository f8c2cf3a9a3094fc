/*
 * Drives one game through the screens a new player meets: language choice, sound prompt, options,
 * about, a restart that reads the saved language, and the exit confirmation. Tests run in name
 * order on the same game, so each starts on the screen the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens up to the main menu and from it, in the order a new player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest extends GameTestBase
{
	static final int DOWN = -2, SELECT = -5, RIGHT_SOFT = -7;

	@BeforeClass
	public static void start()
	{
		startGame("360", "640");
	}

	@Test
	public void a_firstStartAsksLanguageAndSavesIt() throws Exception
	{
		waitState(1);
		// One DOWN before SELECT picks the second language, which the German text and the saved
		// value 1 confirm.
		key(DOWN);
		key(SELECT);
		waitState(2);
		assertEquals("Ton einschalten?", Resources.getText(24));
		assertEquals(1, savedInt(0));
	}

	@Test
	public void b_soundOffThenOnInOptions()
	{
		key(SELECT);
		assertFalse(BaseCanvas.isSoundEnabled());
		waitState(3);
		key(SELECT);
		waitState(4);
		key(DOWN);
		key(SELECT);
		waitState(6);
		key(SELECT);
		assertTrue(BaseCanvas.isSoundEnabled());
	}

	@Test
	public void c_aboutAndBack()
	{
		key(DOWN);
		key(DOWN);
		key(SELECT);
		waitState(11);
		assertTrue(Resources.isTextReady());
		key(RIGHT_SOFT);
		waitState(4);
	}

	@Test
	public void d_laterStartReadsTheSavedLanguage() throws Exception
	{
		// Resetting language, texts and state mimics a later launch; reaching state 2 with no key
		// press shows the language came from storage.
		field(GameCanvas.class, "language", new Integer(-1));
		Resources.texts = null;
		GameCanvas.setState(0);
		waitState(9);
		waitState(2);
		assertEquals("Ton einschalten?", Resources.getText(24));
		key(SELECT);
		waitState(3);
		key(SELECT);
		waitState(4);
	}

	@Test
	public void e_exitConfirmBackThenExit()
	{
		key(DOWN);
		key(DOWN);
		key(SELECT);
		waitState(13);
		key(SELECT);
		waitState(4);
		key(DOWN);
		key(DOWN);
		key(SELECT);
		waitState(13);
		// Here DOWN selects the choice that ends the MIDlet, while the earlier plain SELECT
		// returned to the menu.
		key(DOWN);
		key(SELECT);
		midletEnds();
	}
}
