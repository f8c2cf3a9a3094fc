import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet in MicroEmulator headless, once per test class (each class runs in its own
 * JVM), and sends keys and taps to the running canvas.
 */
public abstract class GameTestBase
{
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "360", "640", "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		waitFor(() -> BaseCanvas.instance != null);
		canvas = (GameCanvas) BaseCanvas.instance;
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

	/** Waits until n more frames have run. */
	static void frames(int n)
	{
		sleep(n * 40L);
	}

	static void key(int code)
	{
		canvas.keyPressed(code);
		frames(2);
		canvas.keyReleased(code);
		frames(2);
	}

	static void tap(int x, int y)
	{
		canvas.pointerPressed(x, y);
		frames(2);
		canvas.pointerReleased(x, y);
		frames(3);
	}
}
