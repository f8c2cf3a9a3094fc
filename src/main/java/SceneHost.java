import javax.microedition.lcdui.Graphics;

/**
 * Holds the scenes of one part of the game in layers, updated and painted from layer 0 up.
 */
public class SceneHost
{
	private final GameScene[] layers = new GameScene[2];

	public void setLayer(int i, GameScene scene)
	{
		layers[i] = scene;
		scene.onEnter();
	}

	public void update(long elapsed)
	{
		for (int i = 0; i < layers.length; i++)
		{
			if (layers[i] != null)
			{
				layers[i].update(elapsed);
			}
		}
	}

	public void paint(Graphics g)
	{
		for (int i = 0; i < layers.length; i++)
		{
			if (layers[i] != null)
			{
				layers[i].paint(g);
			}
		}
	}
}
