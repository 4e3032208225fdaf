/**
 * Transition scene that open makes current; it loads the target's preloadPaths through the canvas
 * one image per update, then starts the target and makes it current. frameCounter serves as the
 * index of the next path. open stops the previous scene first, and a progress bar appears only
 * with a previous scene, images to load and progress requested.
 */
public class LoadingScene extends Scene
{
	public GameCanvas canvas;

	public Scene fromScene;

	public Scene toScene;

	public int preloadCount;

	public boolean showProgress;

	public final int barWidth = 140;

	public final int barHeight = 6;

	public LoadingScene(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void start() {}

	public boolean open(Scene from, Scene to, boolean withProgress)
	{
		if (to == null)
		{
			return false;
		}
		this.fromScene = from;
		this.toScene = to;
		this.showProgress = withProgress;
		if (this.fromScene != null)
		{
			this.fromScene.stop();
		}
		if (toScene.preloadPaths != null)
		{
			this.preloadCount = toScene.preloadPaths.length;
		}
		else
		{
			this.preloadCount = 0;
		}
		canvas.currentScene = this;
		this.frameCounter = 0;
		return true;
	}

	private boolean preloadNext()
	{
		if (this.frameCounter < this.preloadCount)
		{
			canvas.loadImage(this.toScene.preloadPaths[this.frameCounter]);
			this.frameCounter += 1;
			return true;
		}
		return false;
	}

	public void update()
	{
		if ((this.preloadCount > 0) && (this.fromScene != null) && (this.showProgress))
		{
			drawProgress(this.frameCounter, this.preloadCount);
		}
		if (!preloadNext())
		{
			finishLoading();
		}
	}

	public void stop() {}

	public void keyPressed(int keyCode) {}

	public void keyReleased(int keyCode) {}

	private void drawProgress(int current, int total)
	{
		int barX = (this.screenWidth - barWidth) / 2;
		// (220 - 6) / 2 + 3 = 110.
		int barY = (this.screenHeight - barHeight) / 2 + 3;
		this.canvas.graphics.setColor(4,31,48);
		this.canvas.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.canvas.graphics.setColor(255, 255, 255);
		this.canvas.graphics.fillRect(barX, barY, barWidth, barHeight);
		this.canvas.graphics.setColor(4,31,48);
		this.canvas.graphics.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
		this.canvas.graphics.setColor(0xB76134);
		// After 17 of 33 images the fill is 136 * 17 / 33 = 70 pixels wide.
		this.canvas.graphics.fillRect(barX + 2, barY + 2, (barWidth - 4) * current / total, barHeight - 4);
	}

	private void finishLoading()
	{
		if (this.toScene != null)
		{
			// start runs before the scene becomes current, so its fields are ready for its first
			// update on the next tick.
			this.toScene.start();
			canvas.currentScene = this.toScene;
		}
	}
}
