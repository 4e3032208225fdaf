/*
 * Full-screen MIDP canvas that keeps one current Scene and routes painting and key presses to it.
 * The Timer from startTimer calls requestRepaint every 100 ms; the repaint is serviced at once,
 * and paint stores its Graphics in a field before running the scene's update, so scenes draw
 * through canvas.graphics. Scene images share one 33-slot array: loadImage fills slots in order
 * while a scene loads, nextImage hands them back in that same order, and clearImages resets both
 * counters. The canvas also supplies clipped and mirrored image drawing, text boxes painted from a
 * filled ARGB buffer, and the splitter GameData uses.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas
{
	public GameAppBase app;

	public Scene currentScene;

	public SplashScreen introScene;

	public LoadingScene transitionScene;

	public MainScene gameScene;

	public CityScreen cityScreen;

	public MainMenu mainMenu;

	public BattleScreen battleScreen;

	public GameData gameData;

	public Graphics graphics;

	public Image[] images;

	public Font smallFont;

	public Font largeFont;

	public Random random;

	/**
	 * Set before a repaint is requested and cleared when paint ends, so timer ticks that arrive
	 * while a paint is still outstanding are dropped.
	 */
	public boolean repaintPending;

	public int imageCount;

	public int imageCursor;

	public GameCanvas(GameAppBase app)
	{
		this.app = app;
		this.setFullScreenMode(true);

		this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		gameData = new GameData(this);
		introScene = new SplashScreen(this);
		gameScene = new MainScene(this);
		transitionScene = new LoadingScene(this);
		cityScreen = new CityScreen(this);
		// loadImage writes at images[imageCount], so one load sequence can hold at most 33 images
		// between calls to clearImages; MainScene preloads exactly 33.
		images = new Image[33];
		random = new Random();
		// Makes the loading scene current before any paint, which needs a current scene; with no
		// previous scene and no progress bar it only loads the intro scene's images and then
		// starts it.
		transitionScene.open(null, introScene, false);
	}

	/**
	 * Returns min to max inclusive: nextInt is made non-negative and taken modulo the range size.
	 * For min 1 and max 6 the size is 6, giving 0..5 plus 1. With max equal to min - 1 the size is
	 * zero and % throws.
	 */
	public int randomInt(int min, int max)
	{
		int rand = random.nextInt();
		if (rand < 0)
		{
			rand = -rand;
		}
		return rand % (max + 1 - min) + min;
	}

	public void paint(Graphics g)
	{
		// Stored first because scene update code draws through canvas.graphics rather than a
		// parameter.
		this.graphics = g;
                this.currentScene.update();
		this.repaintPending = false;
	}

	public void requestRepaint()
	{
		// graphics stays null until the platform first calls paint, so ticks before that do
		// nothing.
		if ((this.currentScene != null) && (this.graphics != null) && (!this.repaintPending))
		{
			this.repaintPending = true;
			this.repaint();
			// serviceRepaints blocks the timer thread until the paint, and with it the scene's
			// update, has finished.
			this.serviceRepaints();
		}
	}

	public void clearImages()
	{
		for (int i = this.images.length - 1; i >= 0; i--)
		{
			this.images[i] = null;
		}
		this.imageCount = 0;
		this.imageCursor = 0;
	}

	/**
	 * Stores one image in the next slot and returns it. On failure the error is printed, the slot
	 * keeps its old value (null after clearImages) and the count still advances, so slots stay
	 * aligned with the order of the requested paths.
	 */
	protected Image loadImage(String path)
	{
		try
		{
			this.images[this.imageCount] = Image.createImage(path);
		}
		catch (Exception e)
		{
			System.out.println("[GameCanvas.java]loadImage error:" + e);
		}
		this.imageCount += 1;
		return this.images[(this.imageCount - 1)];
	}

	protected Image nextImage()
	{
		// imageCursor is one past the slot returned: the first call after clearImages() returns
		// slot 0, and the call after the last loaded slot returns slot 0 again.
		this.imageCursor += 1;
		if (this.imageCursor > this.imageCount)
		{
			this.imageCursor = 1;
		}
		return this.images[(this.imageCursor - 1)];
	}

	public void drawImageClipped(int x, int y, int width, int height, int srcX, int srcY, Image surface)
	{
		if ((surface == null) || (this.graphics == null))
		{
			return;
		}
		this.graphics.setClip(x, y, width, height);
		// The shift by srcX/srcY, together with the clip, shows the source area starting at
		// (srcX, srcY) at position (x, y).
		this.graphics.drawImage(surface, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	public void drawImageMirrored(int x, int y, int width, int height, int srcX, int srcY, Image surface)
	{
		if ((surface == null) || (this.graphics == null))
		{
			return;
		}
		this.graphics.setClip(x, y, width, height);
		// The region is drawn flipped horizontally.
		this.graphics.drawRegion(surface, srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y, 0);
		this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	/**
	 * Draws the part of a box that lies on the 176 x 220 screen. Boxes are often placed partly
	 * off the screen (x or y of -10), and MicroEmulator's drawRGB throws for any pixel outside the
	 * screen instead of clipping it.
	 */
	private void drawBoxRGB(int[] rgb, int x, int y, int width, int height)
	{
		int left = Math.max(x, 0);
		int top = Math.max(y, 0);
		int right = Math.min(x + width, Scene.screenWidth);
		int bottom = Math.min(y + height, Scene.screenHeight);
		if ((right > left) && (bottom > top))
		{
			// Example: a 50 x 30 box at (-10, -10) gives left 0, top 0, right 40, bottom 20;
			// drawing starts at buffer offset 10 * 50 + 10 = 510 with scan length 50 and covers 40
			// x 20 pixels at (0, 0).
			this.graphics.drawRGB(rgb, (top - y) * width + (left - x), width, left, top, right - left, bottom - top, true);
		}
	}

	public void drawShadedTextBox(String text, int x, int y, int width, int height, int bgColor, int textColor)
	{
		bgColor = -1156042170;
		int[] rgb = new int[width * height];
		rgb[0] = bgColor;
		// Fills the buffer by doubling: the first i pixels are copied after themselves, cut at the
		// end; 6 pixels go 1, 2, 4, then a copy cut to 2 makes 6. width * height must be positive,
		// or rgb[0] fails.
		for (int i = 1; i < rgb.length; i += i)
		{
			int copyLen = i;
			if (i + copyLen > rgb.length)
			{
				copyLen = rgb.length - i;
			}
			System.arraycopy(rgb, 0, rgb, i, copyLen);
		}
		this.drawBoxRGB(rgb, x, y, width, height);
		this.graphics.setColor(16777215);
		this.graphics.setFont(this.smallFont);
		if (text != null)
		{
			// Anchor 0 is treated as TOP | LEFT, so the text's top-left corner sits one pixel
			// inside the box.
			this.graphics.drawString(text, x + 1, y + 1, 0);
		}
	}

	public void drawPlainTextBox(String text, int x, int y, int width, int height)
	{
		int bgColor = -1156042170;
		int[] rgb = new int[width * height];
		rgb[0] = bgColor;
		for (int i = 1; i < rgb.length; i += i)
		{
			int copyLen = i;
			if (i + copyLen > rgb.length)
			{
				copyLen = rgb.length - i;
			}
			System.arraycopy(rgb, 0, rgb, i, copyLen);
		}
		this.drawBoxRGB(rgb, x, y, width, height);
		this.graphics.setColor(16777215);
		this.graphics.setFont(this.smallFont);
		if (text != null)
		{
			this.graphics.drawString(text, x + 1, y + 1, 0);
		}
	}

	public void drawTintedTextBox(String text, int x, int y, int width, int height, int bgColor)
	{
		int[] rgb = new int[width * height];
		rgb[0] = bgColor;
		for (int i = 1; i < rgb.length; i += i)
		{
			int copyLen = i;
			if (i + copyLen > rgb.length)
			{
				copyLen = rgb.length - i;
			}
			System.arraycopy(rgb, 0, rgb, i, copyLen);
		}
		this.drawBoxRGB(rgb, x, y, width, height);
		this.graphics.setColor(16777215);
		this.graphics.setFont(this.smallFont);
		if (text != null)
		{
			this.graphics.drawString(text, x + 1, y + 1, 0);
		}
	}

	public void drawRoundedTextBox(String text, int x, int y, int width, int height, int arcWidth, int arcHeight, int bgColor)
	{
		int[] rgb = new int[width * height];
		rgb[0] = bgColor;
		for (int i = 1; i < rgb.length; i += i)
		{
			int copyLen = i;
			if (i + copyLen > rgb.length)
			{
				copyLen = rgb.length - i;
			}
			System.arraycopy(rgb, 0, rgb, i, copyLen);
		}
		drawBoxRGB(rgb, x, y, width, height);
		graphics.setColor(bgColor);
		// Painted over the same area after the buffer; setColor ignores the top byte of bgColor,
		// so this pass is opaque while the buffer pass uses bgColor's alpha.
		graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		if (text != null)
		{
			graphics.drawString(text, x + 1, y + 1, 0);
		}
	}

	/**
	 * Splits text at the delimiter, keeping empty pieces: the first loop counts delimiters, the
	 * second cuts pieces. "a$$b" on "$" gives {"a", "", "b"} and "a$" gives {"a", ""}; text with
	 * no delimiter comes back as a one-element array. text must not be null.
	 */
	public static final String[] splitString(String text, String delimiter)
	{
		String[] result = null;
		if (text.indexOf(delimiter) == -1)
		{
			result = new String[1];
			result[0] = text;
		}
		else
		{
			int previousIndex = 0;
			int currentIndex = 0;
			int pieceCount = 0;
			int i = 0;
			for (i = 0; i < text.length(); i++)
			{
				currentIndex = text.indexOf(delimiter, i);
				if (currentIndex != -1)
				{
					pieceCount++;
					i = currentIndex;
				}
			}
			result = new String[pieceCount + 1];
			for (i = 0; i < result.length; i++)
			{
				currentIndex = text.indexOf(delimiter, previousIndex);
				if (currentIndex != -1)
				{
					result[i] = text.substring(previousIndex, currentIndex);
					previousIndex = currentIndex + delimiter.length();
				}
				else
				{
					result[i] = text.substring(previousIndex);
				}
			}
		}
		return result;
	}

	public void exitApp()
	{
		// destroyApp runs first because notifyDestroyed only tells the platform the MIDlet is done
		// and does not call destroyApp itself.
		this.app.destroyApp(true);
		this.app.notifyDestroyed();
	}

	protected void keyPressed(int keyCode)
	{
		// While the loading scene is current, keys are dropped, since its handlers are empty.
		currentScene.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		currentScene.keyReleased(keyCode);
	}

        public int campaignsWon = 0;
        public int race = 1; 
	
	public void startTimer()
	{
		TimerTask task = new TimerTask() {
			public void run() {
				requestRepaint();
			}
		};
		Timer timer = new Timer();
		// Ticks start at once and repeat every 100 ms, the unit the scenes' frame counters count
		// in. Each call creates another Timer thread with its own schedule.
		timer.schedule(task, 0L, 100);
	}
}
