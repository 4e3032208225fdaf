/*
 * Shows three splash images one after another on a white background, then hands over to
 * game.gameScene through the transition scene. start takes the images from game.nextImage in the
 * same order the constructor lists their paths. stop releases them through game.clearImages and
 * also clears game.gameData.unitNames. frameCounter counts update calls and drives each step.
 */
import javax.microedition.lcdui.Image;

public class SplashScreen extends Scene {
	private GameCanvas game;
	private Image logoImage;
	private Image titleImage;
	private Image bannerImage;
	
	public SplashScreen(GameCanvas c) {
		game = c;
		super.state = 0;
		frameCounter = 0;
		
		preloadPaths = new String[3];
		preloadPaths[0] = "/res/monternet.png";
		preloadPaths[1] = "/res/proxy.png";
		preloadPaths[2] = "/res/digired.png";
	}
	
	public void start() {
		logoImage = game.nextImage();
		titleImage = game.nextImage();
		bannerImage = game.nextImage();
	}
	
	public void stop() {
		if (game != null) {
			game.clearImages();
		}
		
		logoImage = null;
		titleImage = null;
		bannerImage = null;
		game.gameData.unitNames = null;
	}
	
	public void keyReleased(int code) {}
	
	public void keyPressed(int code){}
	
	public void update() {
		switch (super.state) {
		case 0:
			game.graphics.setColor(0xffffff);
			game.graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			game.drawImageClipped(screenWidth / 2 - logoImage.getWidth() / 2, 
					screenHeight / 2 - logoImage.getHeight() / 2 - 10, 
					logoImage.getWidth(), logoImage.getHeight(), 0, 0, logoImage);
			
			// The first image stays for 15 frames; then the counter resets for the second image.
			if (++frameCounter == 15) {
				frameCounter = 0;
				super.state = 1;
			}
			break;
		case 1:
			game.graphics.setColor(0xffffff);
			game.graphics.fillRect(0, 0, screenWidth, screenHeight);

			game.drawImageClipped(screenWidth / 2 - titleImage.getWidth() / 2, 
					(screenHeight - titleImage.getHeight()) / 2, 
					titleImage.getWidth(), titleImage.getHeight(), 0, 0, titleImage);
			
			if (++frameCounter == 22) {
				// Starting at -8 gives the third image 8 frames before the counter reaches 0.
				frameCounter = -8;
				super.state = 2;
			}
			
			break;
		case 2:
			game.graphics.setColor(0xffffff);
			game.graphics.fillRect(0, 0, screenWidth, screenHeight);

			game.drawImageClipped(screenWidth / 2 - bannerImage.getWidth() / 2, 
					60, bannerImage.getWidth(), bannerImage.getHeight(), 0, 
					0, bannerImage);
			
			game.graphics.setColor(255, 255, 255);
			game.graphics.setFont(game.smallFont);
			
			if (++frameCounter == 0) {
				// Returning right after open skips the rest of this frame.
				game.transitionScene.open(this, game.gameScene, true);
				return;
			}
			break;
		}
	}
}
