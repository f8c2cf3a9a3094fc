import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An animated sprite on a SpriteSheet, the base of the game's scenes. Animation -1 shows nothing;
 * loops below 0 repeat for ever. The statics play the sounds of pack "/6" on a few channels, only
 * while sound is enabled; a failing audio device leaves the game silent.
 */
public class Actor
{
	public int posX;
	public int posY;
	public int kind;

	private SpriteSheet sheet;
	private int animation = -1;
	private int step;
	private int loops;
	private int frame;
	private boolean done;

	private static Player[] players = new Player[0];
	private static byte[][] sounds = new byte[0][];

	public void setKind(int k)
	{
		kind = k;
	}

	public void setSheet(SpriteSheet s)
	{
		sheet = s;
	}

	public SpriteSheet getSheet()
	{
		return sheet;
	}

	public void setAnimation(int a)
	{
		startAnimation(a, -1);
		if (a < 0)
		{
			frame = -1;
		}
	}

	public void startAnimation(int a, int n)
	{
		animation = a;
		loops = n;
		step = 0;
		done = false;
		if (a >= 0 && sheet != null && a < sheet.getAnimationCount())
		{
			frame = sheet.getAnimation(a)[0];
		}
	}

	public void setLoops(int n)
	{
		loops = n;
	}

	public boolean isAnimationDone()
	{
		return done;
	}

	/**
	 * One step of the animation; at its end it repeats while loops remain, else it is done.
	 */
	public void animate()
	{
		if (sheet == null || animation < 0 || animation >= sheet.getAnimationCount() || done)
		{
			return;
		}
		short[] frames = sheet.getAnimation(animation);
		if (++step >= frames.length)
		{
			if (loops >= 0 && loops <= 1)
			{
				step--;
				done = true;
			}
			else
			{
				loops--;
				step = 0;
			}
		}
		frame = frames[step];
	}

	public void setFrame(int f)
	{
		frame = f;
	}

	public int getFrame()
	{
		return frame;
	}

	/**
	 * offsetX, offsetY, width, height of the current frame.
	 */
	public int[] getFrameRect()
	{
		return new int[] { sheet.getOffsetX(frame, 0), sheet.getOffsetY(frame, 0), sheet.frameWidth(frame), sheet.frameHeight(frame) };
	}

	/**
	 * x1, y1, x2, y2 of the current frame at the actor's position.
	 */
	public int[] getBounds()
	{
		int[] b = new int[4];
		sheet.getFrameBounds(b, frame, 0, posX, posY, 0);
		return b;
	}

	public void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	public void paint(Graphics g)
	{
		if (sheet != null && frame >= 0)
		{
			sheet.drawFrame(g, frame, posX, posY, 0);
		}
	}

	public void update(long elapsed)
	{
		animate();
	}

	/**
	 * Called when a SceneHost takes the actor: the animation starts again.
	 */
	public void onEnter()
	{
		if (animation >= 0)
		{
			startAnimation(animation, loops);
		}
	}

	// sounds

	public static void allocateSounds(int n)
	{
		releaseSounds();
		players = new Player[n];
		sounds = new byte[n][];
	}

	public static void loadSound(String pack, int i)
	{
		sounds[i] = BaseCanvas.readEntry(pack, i);
	}

	/**
	 * Plays a sound on a channel: loop 1 repeats it for ever, else it plays loops times.
	 */
	public static void play(int channel, int sound, int loop, int volume, int loops)
	{
		if (!BaseCanvas.isSoundEnabled() || channel >= players.length || sound >= sounds.length || sounds[sound] == null)
		{
			return;
		}
		try
		{
			close(channel);
			Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/x-wav");
			p.realize();
			p.setLoopCount(loop == 1 ? -1 : loops);
			VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
			if (v != null)
			{
				v.setLevel(volume);
			}
			players[channel] = p;
			p.start();
		}
		catch (Throwable e)
		{
			players[channel] = null;
		}
	}

	public static boolean isPlaying(int channel)
	{
		return channel < players.length && players[channel] != null && players[channel].getState() == Player.STARTED;
	}

	public static void stopSounds()
	{
		for (int i = 0; i < players.length; i++)
		{
			try
			{
				if (players[i] != null)
				{
					players[i].stop();
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	public static void releaseSounds()
	{
		for (int i = 0; i < players.length; i++)
		{
			close(i);
		}
	}

	/**
	 * Closes the players whose sound has ended.
	 */
	public static void tickSounds()
	{
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null && players[i].getState() != Player.STARTED)
			{
				close(i);
			}
		}
	}

	private static void close(int channel)
	{
		try
		{
			if (players[channel] != null)
			{
				players[channel].close();
			}
		}
		catch (Throwable e)
		{
		}
		players[channel] = null;
	}

	// panels

	/**
	 * A framed panel from x1, y1 to x2, y2: corners at the corners, the edges and the centre
	 * repeated between them.
	 */
	public static void drawPanel(Graphics g, SpriteSheet s, int x1, int y1, int x2, int y2, int centre, int topLeft, int top, int topRight, int left, int right, int bottomLeft, int bottom, int bottomRight)
	{
		int cw = s.frameWidth(topLeft);
		int ch = s.frameHeight(topLeft);
		tile(g, s, centre, x1 + cw, y1 + ch, x2 - cw, y2 - ch);
		tile(g, s, top, x1 + cw, y1, x2 - cw, y1 + ch);
		tile(g, s, bottom, x1 + cw, y2 - ch, x2 - cw, y2);
		tile(g, s, left, x1, y1 + ch, x1 + cw, y2 - ch);
		tile(g, s, right, x2 - cw, y1 + ch, x2, y2 - ch);
		s.drawFrame(g, topLeft, x1, y1, 0);
		s.drawFrame(g, topRight, x2 - s.frameWidth(topRight), y1, 0);
		s.drawFrame(g, bottomLeft, x1, y2 - s.frameHeight(bottomLeft), 0);
		s.drawFrame(g, bottomRight, x2 - s.frameWidth(bottomRight), y2 - s.frameHeight(bottomRight), 0);
	}

	/**
	 * A strip from x1 to x2 at y (or, when not horizontal, from y to x2 at x1): first, then middle
	 * repeated, then last.
	 */
	public static void drawPanel(Graphics g, SpriteSheet s, int x1, int y, int x2, int first, int middle, int last, boolean horizontal)
	{
		if (horizontal)
		{
			s.drawFrame(g, first, x1, y, 0);
			tile(g, s, middle, x1 + s.frameWidth(first), y, x2 - s.frameWidth(last), y + s.frameHeight(middle));
			s.drawFrame(g, last, x2 - s.frameWidth(last), y, 0);
		}
		else
		{
			s.drawFrame(g, first, x1, y, 0);
			tile(g, s, middle, x1, y + s.frameHeight(first), x1 + s.frameWidth(middle), x2 - s.frameHeight(last));
			s.drawFrame(g, last, x1, x2 - s.frameHeight(last), 0);
		}
	}

	private static void tile(Graphics g, SpriteSheet s, int f, int x1, int y1, int x2, int y2)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x1, y1, x2 - x1, y2 - y1);
		for (int y = y1; y < y2; y += s.frameHeight(f))
		{
			for (int x = x1; x < x2; x += s.frameWidth(f))
			{
				s.drawFrame(g, f, x, y, 0);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}
}
