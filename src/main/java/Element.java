import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen element described by short[] def, def[0] the kind: 100 a filled rectangle
 * {100, x, y, w, h}, 103 an image {103, x, y, i} of pack "/3", 5 the shared background image
 * {5, x, y, i}, 2 the loading indicator {2, x, y} on sheet 0, 3 a soft button
 * {3, x, y, animation} on sheet 2. Flag 64 hides it.
 */
public class Element
{
	public static Image backgroundImage = null;

	public Image image;
	public SpriteSheet sheet;
	public short x;
	public short y;
	public short startX;
	public short startY;

	private final int kind;
	private int width;
	private int height;
	private int color;
	private int flags;
	private int animation = -1;
	private int step;
	private int loops;
	private boolean finished;

	public Element(short[] def)
	{
		kind = def[0];
		setPosition(def[1], def[2]);
		switch (kind)
		{
		case 100:
			width = def[3];
			height = def[4];
			break;
		case 103:
			image = Resources.loadImage("/3", def[3]);
			break;
		case 5:
			if (backgroundImage == null)
			{
				backgroundImage = Resources.loadImage("/3", def[3]);
			}
			image = backgroundImage;
			break;
		case 2:
			Game.loadSheet(0);
			sheet = Game.sheets[0];
			break;
		case 3:
			Game.loadSheet(2);
			sheet = Game.sheets[2];
			setAnimation(def[3]);
			break;
		}
		startX = x;
		startY = y;
	}

	public void setPosition(int px, int py)
	{
		x = (short) px;
		y = (short) py;
	}

	public void setColor(int c)
	{
		color = c;
	}

	public void setFlag(int f)
	{
		flags |= f;
	}

	public void clearFlag(int f)
	{
		flags &= ~f;
	}

	public boolean hasFlag(int f)
	{
		return (flags & f) != 0;
	}

	/**
	 * Plays animation a loops times (below 0 for ever); a negative a shows nothing.
	 */
	public void playAnimation(int a, int n)
	{
		animation = a;
		loops = n;
		step = 0;
		finished = false;
	}

	public void setAnimation(int a)
	{
		playAnimation(a, -1);
	}

	public void update()
	{
		if (sheet == null || animation < 0 || finished)
		{
			return;
		}
		if (++step >= sheet.getAnimation(animation).length)
		{
			if (loops >= 0 && loops <= 1)
			{
				step--;
				finished = true;
			}
			else
			{
				loops--;
				step = 0;
			}
		}
	}

	public boolean isFinished()
	{
		return finished;
	}

	private int frame()
	{
		return sheet.getAnimation(animation)[step];
	}

	public void paint(Graphics g, int dx, int dy)
	{
		if (hasFlag(64))
		{
			return;
		}
		if (kind == 100)
		{
			g.setColor(color);
			g.fillRect(x + dx, y + dy, width, height);
		}
		else if (image != null)
		{
			g.drawImage(image, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
		}
		else if (sheet != null && animation >= 0)
		{
			sheet.drawFrame(g, frame(), x + dx, y + dy, 0);
		}
	}

	/**
	 * x1, y1, x2, y2 of what the element shows.
	 */
	public int[] getBounds()
	{
		int[] b = new int[] { x, y, x + width, y + height };
		if (image != null)
		{
			b[2] = x + image.getWidth();
			b[3] = y + image.getHeight();
		}
		else if (sheet != null && animation >= 0)
		{
			sheet.getFrameBounds(b, frame(), 0, x, y, 0);
		}
		return b;
	}
}
