/*
 * Checks Game's star count, end of level and score text by setting the level clock and private
 * fields directly, with no canvas running. Each test starts from Game.reset() with status 1, the
 * value PlayTest waits for while a level is in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Stars, the end of a level and the score text, from the clock of a level in play.
 */
public class GameRulesTest
{
	@Before
	public void playing() throws Exception
	{
		Game.reset();
		GameTestBase.field(Game.class, "status", new Integer(1));
	}

	static void timeLimit(int seconds) throws Exception
	{
		// Written by reflection because the field is private; 0 gives the untimed rules.
		GameTestBase.field(Game.class, "timeLimit", new Integer(seconds));
	}

	@Test
	public void normalLevelLosesAStarEachMinuteAndIsLostAtNone() throws Exception
	{
		timeLimit(0);
		// One star goes per full minute: 59 999 ms keeps 3, 60 000 gives 2, 179 999 still gives 1.
		Game.elapsed = 59999;
		assertEquals(3, Game.getStars());
		Game.elapsed = 60000;
		assertEquals(2, Game.getStars());
		Game.elapsed = 179999;
		assertEquals(1, Game.getStars());
		assertFalse(GameScene.isFinished());
		// At 180 000 ms no star is left and the level counts as finished.
		Game.elapsed = 180000;
		assertEquals(0, Game.getStars());
		assertTrue(GameScene.isFinished());
	}

	@Test
	public void timedLevelStarsByThirdsOfTheTimeLeft() throws Exception
	{
		// A 90 s limit splits into 30 s thirds: 29 s gone keeps 3, 30 s gives 2, 60 s gives 1.
		timeLimit(90);
		Game.elapsed = 29000;
		assertEquals(3, Game.getStars());
		Game.elapsed = 30000;
		assertEquals(2, Game.getStars());
		Game.elapsed = 60000;
		assertEquals(1, Game.getStars());
		assertFalse(GameScene.isFinished());
		// Running out of time ends the level but keeps one star.
		Game.elapsed = 90000;
		assertEquals(1, Game.getStars());
		assertTrue(GameScene.isFinished());
	}

	@Test
	public void scoreTextIsMinutesAndSeconds() throws Exception
	{
		GameTestBase.field(Game.class, "score", new Integer(65));
		// Score is in seconds: 65 shows as 1:05 with seconds padded to two digits, 600 as 10:00.
		assertEquals("1:05", Game.getScoreText());
		GameTestBase.field(Game.class, "score", new Integer(600));
		assertEquals("10:00", Game.getScoreText());
	}
}
