import javax.microedition.lcdui.Graphics;

/**
 * The level being played: its sprite sheets, its scenes in three SceneHosts (background cells;
 * pause button and board; key cursor, then results), the clock, and the rules for stars and for
 * the end of the level. A normal level gives 3 stars in its first minute and one less each
 * further minute, and is lost at 0; a timed level (header property "time", in seconds) gives 3
 * stars while more than two thirds of its time is left, 2 above one third, else 1, and is lost
 * when the time runs out.
 */
public class Game
{
	public static final int levelCount = 20;
	public static SpriteSheet[] sheets = new SpriteSheet[26];
	public static int startIndex = 0;

	private static int level = 0;
	private static SceneHost[] hosts = null;
	private static int size;
	/** 0 idle, 1 playing, 2 won, 3 lost. */
	private static int status = 0;
	private static boolean running = false;
	private static boolean paused = false;
	private static long lastTime;
	/** Milliseconds played. */
	static long elapsed = 0;
	private static int timeLimit = 0;
	private static int finalStars = 0;
	private static int score = 0;

	public static void loadSheet(int i)
	{
		if (sheets[i] == null)
		{
			sheets[i] = new SpriteSheet(i);
		}
	}

	public static void unloadSheet(int i)
	{
		sheets[i] = null;
	}

	public static void setLevel(int i)
	{
		level = i;
	}

	public static int getLevel()
	{
		return level;
	}

	public static int getLevelLength()
	{
		return BaseCanvas.readEntry("/7", level).length;
	}

	/**
	 * One of the ten steps that load the current level and start it.
	 */
	public static void loadStep(int step)
	{
		switch (step)
		{
		case 0:
			unloadLevel();
			reset();
			loadSheet(3);
			loadSheet(10);
			break;
		case 1:
			size = TileMap.loadMetrics();
			Integer time = (Integer) MapHeader.getInstance().properties.get("time");
			timeLimit = time == null ? 0 : time.intValue();
			break;
		case 2:
			loadSheet(TileMap.gridSetId(size));
			loadSheet(TileMap.tileSetId(size));
			loadSheet(TileMap.frameSetId(size));
			break;
		case 3:
			hosts = new SceneHost[] { new SceneHost(), new SceneHost(), new SceneHost() };
			hosts[0].setLayer(0, new GameScene(1));
			break;
		case 4:
			GameScene.openPauseButton(hosts[1]);
			break;
		case 5:
			GameScene.openBoard(hosts[1]);
			break;
		case 6:
			GameScene.openSelection(hosts[2]);
			break;
		case 9:
			GameScene.resetTimer();
			status = 1;
			refresh(true);
			break;
		}
	}

	public static void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		for (int i = 0; hosts != null && i < hosts.length; i++)
		{
			hosts[i].paint(g);
		}
		// The scenes clip to their own area; the screen is whole again for what follows.
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	/**
	 * Advances the clock and the scenes and ends the level when the board is finished or lost;
	 * once it has ended, select or a tap goes on to the level screen.
	 */
	public static void update()
	{
		if (hosts == null)
		{
			return;
		}
		if (status >= 2)
		{
			if (BaseCanvas.isSelectPressed() || BaseCanvas.isReleasedIn(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight))
			{
				GameCanvas.setState(14);
				return;
			}
		}
		long now = System.currentTimeMillis();
		long step = isRunning() ? now - lastTime : 0;
		lastTime = now;
		elapsed += step;
		for (int i = 0; i < hosts.length; i++)
		{
			hosts[i].update(step);
		}
		if (status != 1)
		{
			return;
		}
		if (GameScene.isBoardFinished())
		{
			finalStars = getStars();
			score = (int) (elapsed / 1000);
			status = 2;
			GameCanvas.storeLevel(level, (byte) finalStars, score);
			GameCanvas.unlockLevel(level);
			GameCanvas.accessSave(true);
		}
		else if (GameScene.isFinished())
		{
			finalStars = 0;
			status = 3;
		}
		else
		{
			return;
		}
		running = false;
		GameScene.openResults(hosts[2]);
	}

	public static int getStatus()
	{
		return status;
	}

	public static void setPaused(boolean p)
	{
		paused = p;
	}

	/**
	 * Sets running and restarts the clock, so time spent away is not counted.
	 */
	public static void refresh(boolean r)
	{
		running = r;
		lastTime = System.currentTimeMillis();
	}

	public static boolean isRunning()
	{
		return running && !paused;
	}

	public static void reset()
	{
		status = 0;
		running = false;
		paused = false;
		elapsed = 0;
		finalStars = 0;
		score = 0;
	}

	/**
	 * Drops the scenes and the level's sheets; the result stays for the level screen.
	 */
	public static void unloadLevel()
	{
		GameScene.releaseStatics();
		hosts = null;
		running = false;
		unloadSheet(3);
		unloadSheet(10);
		for (int i = 11; i <= 25; i++)
		{
			unloadSheet(i);
		}
	}

	public static boolean isProgressMode()
	{
		return timeLimit > 0;
	}

	/**
	 * Seconds left of a timed level.
	 */
	public static int getProgress()
	{
		return Math.max(0, timeLimit - (int) (elapsed / 1000));
	}

	public static int getProgressMax()
	{
		return timeLimit;
	}

	public static int getStars()
	{
		if (status >= 2)
		{
			return finalStars;
		}
		if (isProgressMode())
		{
			int left = getProgress();
			return left * 3 > timeLimit * 2 ? 3 : left * 3 > timeLimit ? 2 : 1;
		}
		return Math.max(0, 3 - (int) (elapsed / 60000));
	}

	/**
	 * Seconds played to win the level, 0 before.
	 */
	public static int getScore()
	{
		return score;
	}

	public static String getScoreText()
	{
		int s = score % 60;
		return score / 60 + (s < 10 ? ":0" : ":") + s;
	}
}
