/**
 * Reads the current level's entry of a pack as big-endian values.
 */
public class Util
{
	private static byte[] data;
	private static int pos;
	private static int length;

	/**
	 * Opens entry Game.getLevel() of the pack.
	 */
	public static void openResource(String name)
	{
		data = BaseCanvas.readEntry(name, Game.getLevel());
		pos = 0;
		length = data.length;
	}

	/**
	 * Only the first n bytes of the entry are read.
	 */
	public static void setDataLength(int n)
	{
		length = n;
	}

	public static int readInt()
	{
		if (pos + 4 > length)
		{
			throw new RuntimeException("Level data ends early");
		}
		int v = BaseCanvas.readInt(data, pos);
		pos += 4;
		return v;
	}

	public static byte[] readBytes(int n)
	{
		if (pos + n > length)
		{
			throw new RuntimeException("Level data ends early");
		}
		byte[] b = new byte[n];
		System.arraycopy(data, pos, b, 0, n);
		pos += n;
		return b;
	}

	public static void closeResource()
	{
		data = null;
	}

	public static void check(boolean condition, String message)
	{
		if (!condition)
		{
			System.out.println(message);
		}
	}
}
