import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of text items in a rectangle. Up and down or the pointer choose an item; select,
 * a release on an item or confirmPressed runs the GameCanvas action of the current state with
 * selectedIndex set.
 */
public class Menu
{
	public static int selectedIndex = 0;
	public static boolean confirmPressed = false;
	/** Set to read the labels again before the next update. */
	public static boolean needsRefresh = false;
	/** styles[0] is the text area inside the menu's rectangle: x, y, w, h. */
	public static int[][] styles = { { 0, 0, 0, 0 } };

	private static int[] ids;
	private static String[] labels;
	private static boolean overGame;
	private static int menuX, menuW, itemY, itemH;

	public static void create(int x, int y, int w, int h, int[] textIds, boolean over)
	{
		ids = textIds;
		overGame = over;
		selectedIndex = 0;
		confirmPressed = false;
		readLabels();
		itemH = Resources.getFontHeight() * 2;
		menuX = x + w / 6;
		menuW = w - w / 3;
		itemY = y + (h - itemH * ids.length) / 2;
		styles[0] = new int[] { x + w / 18, y + h / 8, w - w / 9, h - h / 4 };
	}

	private static void readLabels()
	{
		labels = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			labels[i] = Resources.getText(ids[i]);
		}
		needsRefresh = false;
	}

	public static void update()
	{
		if (labels == null)
		{
			return;
		}
		if (needsRefresh)
		{
			readLabels();
		}
		boolean chosen = confirmPressed || BaseCanvas.isSelectPressed();
		confirmPressed = false;
		if (BaseCanvas.isUpPressed())
		{
			selectedIndex = (selectedIndex + labels.length - 1) % labels.length;
		}
		else if (BaseCanvas.isDownPressed())
		{
			selectedIndex = (selectedIndex + 1) % labels.length;
		}
		for (int i = 0; i < labels.length; i++)
		{
			if (BaseCanvas.isPressedIn(menuX, itemY + i * itemH, menuW, itemH))
			{
				selectedIndex = i;
			}
			else if (BaseCanvas.isReleasedIn(menuX, itemY + i * itemH, menuW, itemH))
			{
				selectedIndex = i;
				chosen = true;
			}
		}
		if (chosen)
		{
			act();
		}
	}

	private static void act()
	{
		switch (BaseCanvas.state)
		{
		case 1:
			GameCanvas.onLanguageChosen();
			break;
		case 2:
			GameCanvas.onSoundChosen();
			break;
		case 4:
			GameCanvas.onMainMenuChosen();
			break;
		case 6:
			GameCanvas.onOptionsChosen();
			break;
		case 8:
			GameCanvas.onPauseChosen();
			break;
		case 13:
			GameCanvas.onExitChosen();
			break;
		}
	}

	/**
	 * Clears the screen first unless the menu is drawn over the frozen game.
	 */
	public static void paint(Graphics g)
	{
		if (labels == null)
		{
			return;
		}
		Resources.setFont(0);
		if (!overGame)
		{
			g.setColor(0x101830);
			g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		}
		for (int i = 0; i < labels.length; i++)
		{
			int y = itemY + i * itemH;
			g.setColor(i == selectedIndex ? 0x4060C0 : 0x283048);
			g.fillRect(menuX, y + 2, menuW, itemH - 4);
			Resources.drawString(g, labels[i], menuX + menuW / 2, y + itemH / 4, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public static void release()
	{
		labels = null;
	}
}
