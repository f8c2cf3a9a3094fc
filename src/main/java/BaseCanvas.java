import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The frame loop under every screen state machine: an off-screen image the states draw into, a
 * thread that runs init() once and then update() and a repaint each frame, the logical key table,
 * the pointer, and the packs of numbered resources. A key or pointer press lasts for one frame:
 * it is seen from the first update after it arrived until that update ends or resetKeys() or
 * resetPointer() drops it. When state becomes -1 the loop ends and the MIDlet is destroyed.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
	public static int state = 0;
	public static Graphics screen;
	public static BaseCanvas instance;

	public static int pointerX;
	public static int pointerY;
	/** Whether the pointer is held down. */
	public static boolean pointerPressed;

	static int screenWidth;
	static int screenHeight;
	private static int frameDelay = 33;
	private static int timerDelay = 1000;
	private static boolean soundEnabled = false;
	private static final Random rnd = new Random();
	private static final Hashtable packs = new Hashtable();

	private static final int KEYS = 20;
	private static final Hashtable keyTable = new Hashtable();
	private static final boolean[] keyRepeats = new boolean[KEYS];
	private static final boolean[] keysDown = new boolean[KEYS];
	/** Frame in which each key press is seen, or -1 when there is none. */
	private static final int[] keyFrames = new int[KEYS];
	private static int pressFrame = -1;
	private static int releaseFrame = -1;
	private static int pressX, pressY, releaseX, releaseY;

	/** The frame being updated, or the next one between updates. */
	private static int frame = 0;
	private static boolean updating = false;

	private final MIDlet midlet;
	private final Display display;
	private final Image screenImage;
	private Thread thread;
	private boolean hidden = false;

	public BaseCanvas(Object midlet, Object display)
	{
		this.midlet = (MIDlet) midlet;
		this.display = (Display) display;
		instance = this;
		screenImage = Image.createImage(screenWidth, screenHeight);
		screen = screenImage.getGraphics();
		initKeys();
	}

	public static void setScreenWidth(int w)
	{
		screenWidth = w;
	}

	public static void setScreenHeight(int h)
	{
		screenHeight = h;
	}

	public static void setFrameRate(int fps)
	{
		frameDelay = 1000 / fps;
	}

	public static void setTimerDelay(int ms)
	{
		timerDelay = ms;
	}

	/**
	 * Shows the canvas full screen and starts the loop thread the first time.
	 */
	public void start()
	{
		setFullScreenMode(true);
		display.setCurrent(this);
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public void init()
	{
	}

	public abstract void update();

	public void run()
	{
		init();
		while (state != -1)
		{
			long begin = System.currentTimeMillis();
			synchronized (keyFrames)
			{
				updating = true;
			}
			update();
			endFrame();
			repaint();
			long wait = (hidden ? timerDelay : frameDelay) - (System.currentTimeMillis() - begin);
			try
			{
				Thread.sleep(wait > 1 ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
		midlet.notifyDestroyed();
	}

	/** Drops the presses seen in the frame that ends; later ones wait for the next frame. */
	private static void endFrame()
	{
		synchronized (keyFrames)
		{
			for (int i = 0; i < KEYS; i++)
			{
				if (keyFrames[i] == frame)
				{
					keyFrames[i] = -1;
				}
			}
			if (pressFrame == frame)
			{
				pressFrame = -1;
			}
			if (releaseFrame == frame)
			{
				releaseFrame = -1;
			}
			updating = false;
			frame++;
		}
	}

	/** An event from the loop itself belongs to this frame, one from elsewhere to the next. */
	private int eventFrame()
	{
		return updating && Thread.currentThread() != thread ? frame + 1 : frame;
	}

	protected void paint(Graphics g)
	{
		g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void showNotify()
	{
		hidden = false;
		paintFrame();
	}

	protected void hideNotify()
	{
		hidden = true;
	}

	public void paintFrame()
	{
		repaint();
	}

	// keys

	public static void initKeys()
	{
		keyTable.clear();
		resetKeys();
	}

	public static void bindKey(boolean repeat, int code, int id)
	{
		keyTable.put(new Integer(code), new Integer(id));
		keyRepeats[id] = repeat;
	}

	private static int keyId(int code)
	{
		Integer id = (Integer) keyTable.get(new Integer(code));
		return id == null ? -1 : id.intValue();
	}

	public void keyPressed(int keyCode)
	{
		int id = keyId(keyCode);
		if (id >= 0)
		{
			synchronized (keyFrames)
			{
				keysDown[id] = true;
				keyFrames[id] = eventFrame();
			}
		}
	}

	public void keyRepeated(int keyCode)
	{
		int id = keyId(keyCode);
		if (id >= 0 && keyRepeats[id])
		{
			keyPressed(keyCode);
		}
	}

	public void keyReleased(int keyCode)
	{
		int id = keyId(keyCode);
		if (id >= 0)
		{
			keysDown[id] = false;
		}
	}

	public static boolean wasKeyPressed(int id)
	{
		return keyFrames[id] == frame;
	}

	public static boolean isKeyDown(int id)
	{
		return keysDown[id];
	}

	/** Any bound key pressed in this frame, or a tap (a pointer release) in this frame. */
	public static boolean isAnyKeyPressed()
	{
		for (int i = 0; i < KEYS; i++)
		{
			if (keyFrames[i] == frame)
			{
				return true;
			}
		}
		return releaseFrame == frame;
	}

	public static boolean isSelectPressed()
	{
		return wasKeyPressed(5);
	}

	public static boolean isUpPressed()
	{
		return wasKeyPressed(1);
	}

	public static boolean isDownPressed()
	{
		return wasKeyPressed(2);
	}

	public static boolean isLeftPressed()
	{
		return wasKeyPressed(3);
	}

	public static boolean isRightPressed()
	{
		return wasKeyPressed(4);
	}

	/** Drops every press and every held key. */
	public static void resetKeys()
	{
		synchronized (keyFrames)
		{
			for (int i = 0; i < KEYS; i++)
			{
				keyFrames[i] = -1;
				keysDown[i] = false;
			}
		}
	}

	// pointer

	protected void pointerPressed(int x, int y)
	{
		synchronized (keyFrames)
		{
			pointerX = pressX = x;
			pointerY = pressY = y;
			pointerPressed = true;
			pressFrame = eventFrame();
		}
	}

	protected void pointerDragged(int x, int y)
	{
		pointerX = x;
		pointerY = y;
	}

	protected void pointerReleased(int x, int y)
	{
		synchronized (keyFrames)
		{
			pointerX = releaseX = x;
			pointerY = releaseY = y;
			pointerPressed = false;
			// A tap shorter than a frame is released in the frame after its press.
			releaseFrame = Math.max(eventFrame(), pressFrame + 1);
		}
	}

	private static boolean inside(int px, int py, int x, int y, int w, int h)
	{
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	/** A pointer press in this frame inside the rectangle. */
	public static boolean isPressedIn(int x, int y, int w, int h)
	{
		return pressFrame == frame && inside(pressX, pressY, x, y, w, h);
	}

	/** A pointer release in this frame inside the rectangle. */
	public static boolean isReleasedIn(int x, int y, int w, int h)
	{
		return releaseFrame == frame && inside(releaseX, releaseY, x, y, w, h);
	}

	/** The pointer held down inside the rectangle. */
	public static boolean isPointerIn(int x, int y, int w, int h)
	{
		return pointerPressed && inside(pointerX, pointerY, x, y, w, h);
	}

	public static void resetPointer()
	{
		synchronized (keyFrames)
		{
			pressFrame = -1;
			releaseFrame = -1;
		}
	}

	// helpers

	/** A number in [min, max). */
	public static int random(int min, int max)
	{
		return min + rnd.nextInt(max - min);
	}

	public static void setSoundEnabled(boolean on)
	{
		soundEnabled = on;
	}

	public static boolean isSoundEnabled()
	{
		return soundEnabled;
	}

	public static void writeInt(byte[] b, int off, int v)
	{
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	public static int readInt(byte[] b, int off)
	{
		return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	public static void writeByte(byte[] b, int off, byte v)
	{
		b[off] = v;
	}

	public static byte readByte(byte[] b, int off)
	{
		return b[off];
	}

	// packs: int count, then per entry an int length and its bytes

	/** Keeps every entry of the pack in memory. */
	public static void loadPack(String name) throws IOException
	{
		DataInputStream in = new DataInputStream(openStream(name));
		byte[][] entries = new byte[in.readInt()][];
		for (int i = 0; i < entries.length; i++)
		{
			entries[i] = new byte[in.readInt()];
			in.readFully(entries[i]);
		}
		in.close();
		packs.put(name, entries);
	}

	/** Entry i of a pack, from memory when the pack is loaded, else from the resource. */
	public static byte[] readEntry(String name, int i)
	{
		byte[][] entries = (byte[][]) packs.get(name);
		if (entries != null)
		{
			return entries[i];
		}
		try
		{
			DataInputStream in = new DataInputStream(openStream(name));
			in.readInt();
			for (int k = 0; k < i; k++)
			{
				in.readFully(new byte[in.readInt()]);
			}
			byte[] entry = new byte[in.readInt()];
			in.readFully(entry);
			in.close();
			return entry;
		}
		catch (IOException e)
		{
			throw new RuntimeException("Cannot read entry " + i + " of " + name);
		}
	}

	private static InputStream openStream(String name) throws IOException
	{
		InputStream in = BaseCanvas.class.getResourceAsStream(name);
		if (in == null)
		{
			throw new IOException("Missing resource " + name);
		}
		return in;
	}
}
