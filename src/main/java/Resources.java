import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fonts, the texts of the chosen language (entry i of pack "/1", one text per line), text drawing
 * with word wrap, images of the numbered packs, and one scrolling text box.
 */
public class Resources
{
	public static String[] texts = null;
	/** When set, each text line is drawn over the background colour. */
	public static boolean opaqueText = false;

	private static final int[] COLORS = { 0x000000, 0x202040, 0x404060, 0x808080, 0xC0C0C0, 0xFF4040, 0x40C040, 0x4060FF, 0xFFD040, 0xFFA020, 0xFFFFFF };
	private static final Font[] fonts = new Font[2];
	private static Font font = Font.getDefaultFont();
	private static int textColor = 0xFFFFFF;
	private static int backColor = 0x000000;

	private static String boxText;
	private static int[] box = new int[4];
	private static int boxHeight;
	private static int scroll;
	private static Vector boxLines;
	private static String wrappedText;
	private static int wrappedWidth;

	public static void loadFont(int i)
	{
		if (fonts[i] == null)
		{
			fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, i == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}
	}

	public static void setFont(int i)
	{
		loadFont(i);
		font = fonts[i];
	}

	public static int getFontHeight()
	{
		return font.getHeight();
	}

	public static void loadLanguage(int i)
	{
		try
		{
			String all = new String(BaseCanvas.readEntry("/1", i), "UTF-8");
			Vector lines = new Vector();
			int from = 0;
			for (int to = all.indexOf('\n'); to >= 0; to = all.indexOf('\n', from))
			{
				lines.addElement(all.substring(from, to));
				from = to + 1;
			}
			lines.addElement(all.substring(from));
			String[] t = new String[lines.size()];
			lines.copyInto(t);
			texts = t;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public static boolean isLanguageLoaded()
	{
		return texts != null;
	}

	public static String getText(int id)
	{
		return texts[id];
	}

	/**
	 * Font 0 and a language are there.
	 */
	public static void init()
	{
		loadFont(0);
		if (texts == null)
		{
			loadLanguage(0);
		}
	}

	/**
	 * Text colour a, background colour b from the colour table; c other than 0 makes text opaque.
	 */
	public static void configureText(int a, int b, int c)
	{
		textColor = COLORS[a];
		backColor = COLORS[b];
		opaqueText = c != 0;
	}

	/**
	 * The text background, drawn only while text is opaque.
	 */
	public static void fillBackground(Graphics g, int x, int y, int w, int h)
	{
		if (!opaqueText)
		{
			return;
		}
		g.setColor(backColor);
		g.fillRect(x, y, w, h);
	}

	public static Image loadImage(String pack, int i)
	{
		byte[] data = BaseCanvas.readEntry(pack, i);
		return Image.createImage(data, 0, data.length);
	}

	public static void freeMemory()
	{
		System.gc();
	}

	/**
	 * The canvas is at least the size of the screen the game draws.
	 */
	public static boolean checkScreen(Canvas canvas)
	{
		return canvas.getWidth() >= BaseCanvas.screenWidth && canvas.getHeight() >= BaseCanvas.screenHeight;
	}

	/**
	 * Lines of text no wider than width, broken at spaces and at line breaks.
	 */
	private static Vector wrap(String text, int width)
	{
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length())
		{
			int end = start;
			int cut = -1;
			while (end < text.length() && text.charAt(end) != '\n')
			{
				if (text.charAt(end) == ' ')
				{
					cut = end;
				}
				if (font.substringWidth(text, start, end - start + 1) > width && end > start)
				{
					break;
				}
				end++;
			}
			int next = end + 1;
			if (end < text.length() && text.charAt(end) != '\n')
			{
				next = cut > start ? cut + 1 : end;
				end = cut > start ? cut : end;
			}
			lines.addElement(text.substring(start, end));
			start = next;
		}
		return lines;
	}

	/**
	 * Draws text wrapped to width; the anchor's horizontal part places each line at x, and its
	 * vertical part places the whole block at y (top when it has none).
	 */
	public static void drawText(String text, Graphics g, int width, int x, int y, int anchor)
	{
		Vector lines = wrap(text, width);
		int h = lines.size() * getFontHeight();
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= h / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= h;
		}
		for (int i = 0; i < lines.size(); i++)
		{
			drawString(g, (String) lines.elementAt(i), x, y + i * getFontHeight(), anchor & ~(Graphics.VCENTER | Graphics.BOTTOM));
		}
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
		{
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
		{
			anchor |= Graphics.TOP;
		}
		g.setFont(font);
		if (opaqueText)
		{
			int w = font.stringWidth(text);
			int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
			fillBackground(g, left, y, w, getFontHeight());
		}
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	// the text box

	public static String formatText(String text)
	{
		return text.trim();
	}

	/**
	 * Makes text the box's text, shown height pixels high from its first line.
	 */
	public static void layoutText(String text, int height)
	{
		boxText = text;
		boxHeight = height;
		scroll = 0;
		boxLines = null;
	}

	public static void setTextBox(String text, int w, int h, int x, int y)
	{
		box = new int[] { x, y, w, h };
		layoutText(text, h);
	}

	public static boolean isTextReady()
	{
		return boxText != null;
	}

	/**
	 * Draws the box's text in area {x, y, w, h}, or in the box set by setTextBox when area is null;
	 * up and down scroll it a line.
	 */
	public static void drawScrollText(String text, Graphics g, int[] area, Object style)
	{
		if (area == null)
		{
			area = box;
		}
		if (boxLines == null || !text.equals(wrappedText) || area[2] != wrappedWidth)
		{
			boxLines = wrap(text, area[2]);
			wrappedText = text;
			wrappedWidth = area[2];
		}
		int visible = Math.min(area[3], boxHeight) / getFontHeight();
		if (BaseCanvas.isUpPressed() && scroll > 0)
		{
			scroll--;
		}
		else if (BaseCanvas.isDownPressed() && scroll + visible < boxLines.size())
		{
			scroll++;
		}
		g.setColor(backColor);
		g.fillRect(area[0], area[1], area[2], visible * getFontHeight());
		for (int i = 0; i < visible && scroll + i < boxLines.size(); i++)
		{
			drawString(g, (String) boxLines.elementAt(scroll + i), area[0], area[1] + i * getFontHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}
}
