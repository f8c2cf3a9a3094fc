/*
 * Exercises BaseCanvas's game loop, key and pointer input, and its byte helpers through a small
 * probe canvas run inside a headless MicroEmulator. The probe's update runs on the loop thread and
 * logs, with the frame number, one letter for each input query that held in that frame. seen()
 * waits a few frames, strips the numbers and empties the log, so each test reads only the frames
 * that followed its own input. All tests share one running MIDlet and run in name order, which
 * keeps the test that ends the MIDlet last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * BaseCanvas's rules, on a probe canvas whose update records what it sees in each frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseCanvasTest
{
	/**
	 * Set by Probe's constructor; start() polls it to know the canvas exists.
	 */
	static Probe probe;
	static MIDlet midlet;

	public static class ProbeMidlet extends MIDlet
	{
		protected void startApp()
		{
			// Kept so the last test can ask MicroEmulator whether this MIDlet's context is gone.
			midlet = this;
			new Probe(this, Display.getDisplay(this)).start();
		}

		protected void pauseApp()
		{
		}

		protected void destroyApp(boolean unconditional)
		{
		}
	}

	static class Probe extends BaseCanvas
	{
		/**
		 * Written on the loop thread and read on the test thread, so both sides lock it.
		 */
		final Vector seen = new Vector();
		/**
		 * Set on a test thread and acted on by the next update on the loop thread, hence volatile.
		 */
		volatile boolean resetKeysNext, resetPointerNext;
		volatile int inits, updates;

		static
		{
			// A static initializer runs when Probe is first initialized, before its constructor
			// calls BaseCanvas's, so the size is in place ahead of that constructor.
			setScreenWidth(360);
			setScreenHeight(640);
		}

		Probe(Object midlet, Object display)
		{
			super(midlet, display);
			probe = this;
		}

		public void init()
		{
			inits++;
			initKeys();
			// Key 53 maps to action 11 and key -1 to action 1; the tests expect only the binding
			// made with true to fire on key repeats.
			bindKey(false, 53, 11);
			bindKey(true, -1, 1);
		}

		public void update()
		{
			updates++;
			// Resets run before the queries, so a reset seen in this frame hides that frame's
			// input.
			if (resetKeysNext)
			{
				resetKeys();
				resetKeysNext = false;
			}
			if (resetPointerNext)
			{
				resetPointer();
				resetPointerNext = false;
			}
			String s = (wasKeyPressed(11) ? "P" : "") + (isKeyDown(11) ? "D" : "") + (isUpPressed() ? "U" : "")
					+ (isPressedIn(10, 10, 20, 20) ? "I" : "") + (isReleasedIn(10, 10, 20, 20) ? "R" : "") + (isPointerIn(10, 10, 20, 20) ? "H" : "");
			if (s.length() > 0)
			{
				synchronized (seen)
				{
					// An int plus a String: frame 7 with a press and hold logs "7PD", which seen()
					// turns into "PD".
					seen.addElement(updates + s);
				}
			}
		}
	}

	@BeforeClass
	public static void start()
	{
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "360", "640", "--rms", "memory", "--appclassloader", "system", "BaseCanvasTest$ProbeMidlet" });
		// More than two updates show init has run and the loop is turning before any test sends
		// input.
		GameTestBase.waitFor(() -> probe != null && probe.updates > 2);
	}

	/** What the frames saw since the last call, without frame numbers. */
	static String seen()
	{
		// Three frames give an event that was just sent time to reach update and land in the log.
		GameTestBase.frames(3);
		synchronized (probe.seen)
		{
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < probe.seen.size(); i++)
			{
				b.append(((String) probe.seen.elementAt(i)).replaceAll("[0-9]", "")).append(' ');
			}
			probe.seen.removeAllElements();
			return b.toString().trim();
		}
	}

	@Test
	public void loopRunsInitOnceThenUpdates()
	{
		int before = probe.updates;
		GameTestBase.frames(3);
		assertEquals(1, probe.inits);
		assertTrue(probe.updates > before);
	}

	@Test
	public void boundKeyIsPressedInOneFrameAndDownWhileHeld()
	{
		// Empties whatever earlier tests left in the log.
		seen();
		probe.keyPressed(53);
		GameTestBase.frames(3);
		probe.keyReleased(53);
		String s = seen();
		// The press shows once, in the first frame after it; each later frame while held shows
		// only D.
		assertTrue(s, s.startsWith("PD D D"));
		assertEquals(s.indexOf('P'), s.lastIndexOf('P'));
		// Key 54 has no binding, so nothing is logged.
		probe.keyPressed(54);
		assertEquals("", seen());
	}

	@Test
	public void onlyRepeatBindingsRepeat()
	{
		seen();
		// Key 53 was bound without repeat, so only the repeat of -1 shows, as U.
		probe.keyRepeated(53);
		probe.keyRepeated(-1);
		assertEquals("U", seen());
	}

	@Test
	public void resetKeysDropsPressAndHold()
	{
		seen();
		probe.resetKeysNext = true;
		probe.keyPressed(53);
		String s = seen();
		probe.keyReleased(53);
		// The press may land before or after the frame that resets, so both outcomes are accepted.
		assertTrue(s, s.equals("") || s.equals("PD"));
	}

	@Test
	public void pointerPressReleaseAndHold()
	{
		seen();
		probe.pointerPressed(15, 15);
		GameTestBase.frames(2);
		// Dragging out of the area stops H; releasing back inside at (12, 12) still gives R.
		probe.pointerDragged(50, 50);
		GameTestBase.frames(2);
		probe.pointerReleased(12, 12);
		String s = seen();
		assertTrue(s, s.startsWith("IH H"));
		assertTrue(s, s.endsWith("R"));
		probe.pointerPressed(50, 50);
		probe.pointerReleased(50, 50);
		assertEquals("", seen());
	}

	@Test
	public void aTapShorterThanAFrameIsPressedThenReleased()
	{
		seen();
		probe.pointerPressed(15, 15);
		probe.pointerReleased(15, 15);
		String s = seen();
		// Even when both events arrive before one update, the press and the release are logged in
		// separate frames; H shows only if a frame saw the pointer still down.
		assertTrue(s, s.equals("IH R") || s.equals("I R"));
	}

	@Test
	public void resetPointerDropsThisFramesPress()
	{
		seen();
		probe.resetPointerNext = true;
		probe.pointerPressed(15, 15);
		String s = seen();
		probe.pointerReleased(100, 100);
		// Empties the release so later tests start from an empty log.
		seen();
		assertFalse(s, s.contains("I"));
	}

	@Test
	public void bytesRoundTrip()
	{
		byte[] b = new byte[6];
		// Offsets 1 and 5 check that reads and writes honour a position inside the array.
		BaseCanvas.writeInt(b, 1, -123456789);
		BaseCanvas.writeByte(b, 5, (byte) -7);
		assertEquals(-123456789, BaseCanvas.readInt(b, 1));
		assertEquals(-7, BaseCanvas.readByte(b, 5));
		// 0x01020304 lands as bytes 1, 2, 3, 4, so ints are stored most significant byte first.
		BaseCanvas.writeInt(b, 0, 0x01020304);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, new byte[] { b[0], b[1], b[2], b[3] });
	}

	@Test
	public void zzStateMinusOneEndsTheMidlet()
	{
		Thread loop = null;
		// The loop thread is the one with BaseCanvas.run on its stack.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			for (StackTraceElement e : t.getStackTrace())
			{
				loop = e.getClassName().equals("BaseCanvas") && e.getMethodName().equals("run") ? t : loop;
			}
		}
		final Thread running = loop;
		assertTrue(running != null && org.microemu.MIDletBridge.getMIDletContext(midlet) != null);
		// State -1 must stop that loop and make MicroEmulator drop the MIDlet; the zz prefix keeps
		// this test last.
		BaseCanvas.state = -1;
		GameTestBase.waitFor(() -> !running.isAlive());
		GameTestBase.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(midlet) == null);
	}
}
