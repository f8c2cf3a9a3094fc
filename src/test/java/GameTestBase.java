import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Starts the MIDlet in MicroEmulator headless, once per test class (each class runs in its own
 * JVM), and sends keys and taps to the running canvas.
 */
public abstract class GameTestBase
{
	static GameCanvas canvas;
	static javax.microedition.midlet.MIDlet midlet;

	static void startGame(String width, String height)
	{
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", width, height, "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		waitFor(() -> BaseCanvas.instance != null);
		canvas = (GameCanvas) BaseCanvas.instance;
		midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
		assertTrue(midlet instanceof GameMidlet);
	}

	/** The loop ends and MicroEmulator drops the MIDlet. */
	static void midletEnds()
	{
		waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(midlet) == null);
		assertTrue(BaseCanvas.state == -1);
	}

	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	static void waitState(int s)
	{
		waitFor(() -> BaseCanvas.state == s);
		frames(3);
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** The loop's frame counter. */
	static int frame()
	{
		try
		{
			return ((Integer) field(BaseCanvas.class, "frame", null)).intValue();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Waits until n more frames of the loop have run. */
	static void frames(int n)
	{
		final int end = frame() + n;
		waitFor(() -> frame() >= end || BaseCanvas.state == -1);
	}

	static void key(int code)
	{
		canvas.keyPressed(code);
		frames(2);
		canvas.keyReleased(code);
		frames(2);
	}

	/** A private static field of a game class, read or written. */
	static Object field(Class c, String name, Object value) throws Exception
	{
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		if (value != null)
		{
			f.set(null, value);
		}
		return f.get(null);
	}

	/** Int i of the saved record. */
	static int savedInt(int offset) throws Exception
	{
		javax.microedition.rms.RecordStore r = javax.microedition.rms.RecordStore.openRecordStore("/bb_rec.sav", false);
		byte[] b = r.getRecord(1);
		r.closeRecordStore();
		return BaseCanvas.readInt(b, offset);
	}

	static void tap(int x, int y)
	{
		canvas.pointerPressed(x, y);
		frames(2);
		canvas.pointerReleased(x, y);
		frames(3);
	}
}
