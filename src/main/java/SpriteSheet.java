import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, and animations as lists of frames. Built from entry id of pack "/0":
 * int image length and the PNG, short frame count and per frame six shorts (x, y, w, h in the
 * image, then the draw offset x, y), short animation count and per animation a short length and
 * that many frame indices.
 */
public class SpriteSheet
{
	private final Image image;
	private final short[] frames;
	private final short[][] animations;

	public SpriteSheet(int id)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(BaseCanvas.readEntry("/0", id)));
			byte[] png = new byte[in.readInt()];
			in.readFully(png);
			image = Image.createImage(png, 0, png.length);
			frames = new short[in.readShort() * 6];
			for (int i = 0; i < frames.length; i++)
			{
				frames[i] = in.readShort();
			}
			animations = new short[in.readShort()][];
			for (int a = 0; a < animations.length; a++)
			{
				animations[a] = new short[in.readShort()];
				for (int i = 0; i < animations[a].length; i++)
				{
					animations[a][i] = in.readShort();
				}
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("Bad sprite sheet " + id);
		}
	}

	public int frameWidth(int f)
	{
		return frames[f * 6 + 2];
	}

	public int frameHeight(int f)
	{
		return frames[f * 6 + 3];
	}

	public int getOffsetX(int f, int transform)
	{
		return frames[f * 6 + 4];
	}

	public int getOffsetY(int f, int transform)
	{
		return frames[f * 6 + 5];
	}

	public void drawFrame(Graphics g, int f, int x, int y, int transform)
	{
		int i = f * 6;
		g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], transform,
				x + frames[i + 4], y + frames[i + 5], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills b with x1, y1, x2, y2 of frame f drawn at x, y, its offset included.
	 */
	public void getFrameBounds(int[] b, int f, int transform, int x, int y, int anchor)
	{
		b[0] = x + getOffsetX(f, transform);
		b[1] = y + getOffsetY(f, transform);
		b[2] = b[0] + frameWidth(f);
		b[3] = b[1] + frameHeight(f);
	}

	public int getAnimationCount()
	{
		return animations.length;
	}

	public short[] getAnimation(int a)
	{
		return animations[a];
	}
}
