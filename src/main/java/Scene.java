/**
 * Base for each screen the canvas hosts: lifecycle, key and per-frame update hooks, and the fixed
 * 176 x 220 screen size.
 */
public abstract class Scene
{
	public byte state;

	public int frameCounter;

	public String[] preloadPaths;

	public static int screenWidth = 176;

	public static int screenHeight = 220;

	public abstract void start();

	public abstract void stop();

	public abstract void keyPressed(int keyCode);

	public abstract void keyReleased(int keyCode);

	public abstract void update();
}
