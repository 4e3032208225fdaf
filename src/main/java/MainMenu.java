/*
 * Main menu scene that draws and reacts to keys according to the inherited state field: 0 is the
 * horizontal menu, 1 the two-page story and controls text, 2 the publisher screen and 3 the music
 * toggle. keyPressed changes state, menuIndex and pageIndex, and update, run once per frame, draws
 * whichever screen state selects. Menu entries 0 and 1 start a new game or restore a saved one
 * through a fresh CityScreen and the shared transitionScene, and entry 5 exits.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MainMenu extends Scene {
	/**
	 * Selected menu entry, 0 to 5; it rises as the cursor moves left, so entry 0 sits at the
	 * cursor's starting x and entry 5 at the far left.
	 */
	private int menuIndex = 0;
	/**
	 * Page of the state-1 text: 0 for the story, 1 for the controls.
	 */
	private int pageIndex = 0;
	private GameCanvas game;
	private Image wordImage;
	private Image aboutImage;
	private Image modifImage;
	private SoundPlayer soundPlayer;
	
	private Sprite cursorSprite;
	
	public MainMenu(GameCanvas c) {
		game = c;
		soundPlayer = new SoundPlayer(0);

		try {
			wordImage = Image.createImage("/res/word.png");
			aboutImage = Image.createImage("/res/about.png");
			modifImage = Image.createImage("/res/modif.png");
			// Cursor frames are 19 by 84 pixels; the cursor starts over entry 0 at x = screenWidth
			// / 2 + 12, and later only its x changes. If any image fails to load, the trace is
			// printed and state is not set here.
			cursorSprite = new Sprite(Image.createImage("/res/kuang.png"), 19, 84);
			cursorSprite.setPosition(screenWidth / 2 + 12, screenHeight / 4);
			super.state = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void start() {
		
	}
	
	public void stop() {

	}

	public void keyReleased(int code) {
		
	}

	public void keyPressed(int code) {
		
		switch (super.state) {
		case 0:
			// Left moves the cursor 18 pixels left and selects the next entry; a press at entry 5
			// snaps x to 9 so the cursor stays on the last entry. On a 176-pixel-wide screen the
			// cursor starts at 100 and reaches 10 at entry 5.
			if (code == -3 || code == '4') {
				cursorSprite.setPosition(cursorSprite.getX() - 18,
						screenHeight / 4);
				if (menuIndex < 5) {
					menuIndex++;
				} else {
					menuIndex = 5;
					cursorSprite.setPosition(9, screenHeight / 4);
				}
			}

			// Right mirrors left: a press at entry 0 resets x to screenWidth / 2 + 12, the start
			// position.
			if (code == -4 || code == '6') {
				cursorSprite.setPosition(cursorSprite.getX() + 18,
						screenHeight / 4);
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = 0;
					cursorSprite.setPosition(28 - 16 + screenWidth / 2, screenHeight / 4);
				}
			}

			if (code == -5 || code == '5') {
				// Entries do not map to states in index order: entry 2 opens music settings (state
				// 3), entry 3 the story pages (state 1), and entry 4 the publisher screen (state
				// 2).
				switch (menuIndex) {
				case 1:
					game.cityScreen = new CityScreen(game);
					// If loadState returns false, nothing else happens and the menu stays open.
					boolean loaded = game.cityScreen.loadState();
					if (loaded) {
						game.cityScreen.skipLoad = true;
						game.transitionScene.open(null, game.cityScreen, true);
						soundPlayer.playSound(0, true);
						// The restored race picks the interior image set: race 0 loads set 2
						// and race 2 loads set 0.
						if (game.race == 0) {
							game.gameScene.loadInteriorImages(2);
						}
						if (game.race == 2) {
							game.gameScene.loadInteriorImages(0);
						}
					}
					break;
				case 0:
					game.cityScreen = new CityScreen(game);
					game.cityScreen.year = 2025;
					game.transitionScene.open(null, game.cityScreen, true);
					soundPlayer.playSound(0, true);
					break;
				case 4:
					super.state = 2;
					break;
				case 2:
					super.state = 3;
					break;
				case 3:
					super.state = 1;
					break;
				case 5:
					game.exitApp();
					break;
				}
			}
			break;
		case 1:
		case 2:
			// Key -6 flips pageIndex between 0 and 1, which only changes what state 1 draws; key
			// -7 returns to the menu.
			if (code == -6)
				if (pageIndex < 1) {
					pageIndex++;
				} else {
					pageIndex--;
				}

			if (code == -7)
				super.state = 0;
			break;
		case 3:
			// Key -6 flips soundEnabled on this menu's own SoundPlayer, and update in state 3
			// shows the current setting.
			if (code == -6) {
				if (soundPlayer.soundEnabled) {
					soundPlayer.soundEnabled = false;
				} else {
					soundPlayer.soundEnabled = true;
				}
			}
			
			if (code == -7)
				super.state = 0;
			break;
		}
	}

	public void update() {
		switch (super.state) {
		case 0:
			// 填充背景
			game.graphics.setColor(0x30, 0x28, 0x40);
			game.graphics.fillRect(0, 0, screenWidth, screenHeight);

			game.drawImageClipped(10, 60, wordImage.getWidth(), 
					wordImage.getHeight(), 0, 0, wordImage);
			cursorSprite.paint(game.graphics);
			break;
		case 1:
			game.graphics.setColor(0x000000);
			game.drawImageClipped(0, 0, aboutImage.getWidth(), aboutImage.getHeight(),
					0, 0, aboutImage);
			
			// 绘制字符串
			game.graphics.setColor(0xffffff);
			game.graphics.setFont(game.smallFont);
			if (pageIndex == 0) {
				game.graphics.drawString("游戏简介:", 8, 10, 0);
				game.graphics.drawString("神圣历公元1898年神、", 8, 28, 0);
				game.graphics.drawString("人、魔开始混战，民不", 8, 46, 0);
				game.graphics.drawString("聊生......", 8, 64, 0);
				game.graphics.drawString("神圣历公元2025年，年", 8, 82, 0);
				game.graphics.drawString("青一代中最杰出的奥丁", 8, 100, 0);
				game.graphics.drawString("和他的魔族朋友巴尔，", 8, 118, 0);
				game.graphics.drawString("神族朋友雅坛三人一起", 8, 136, 0);
				game.graphics.drawString("救各族人民于水火之", 8, 154, 0);
				game.graphics.drawString("中，目标：“一统三界”...", 8, 172, 0);
			} else {
				game.graphics.drawString("操作说明:", 8, 10, 0);
				game.graphics.drawString("非战斗画面：",6, 28, 0);
				game.graphics.drawString("指令前面数字编号与", 6, 46, 0); 
				game.graphics.drawString("手机键盘数字一致，", 6, 64, 0);
				game.graphics.drawString("按数字即可执行指令", 6, 82, 0);
				game.graphics.drawString("战斗中：", 6, 100, 0);
				game.graphics.drawString("选中将领后，按确定", 6, 118, 0);
				game.graphics.drawString("键选中,方向键移动", 6, 136, 0);
				game.graphics.drawString("攻击时，可用左右键", 6, 154, 0);
				game.graphics.drawString("选择4种阵形", 6, 172, 0);
			}
			break;
			
		case 2:
			// 填充背景
			game.graphics.setColor(0x30, 0x28, 0x40);
			game.graphics.fillRect(0, 0, screenWidth, screenHeight);

			game.graphics.setColor(0xffffff);
			game.graphics.setFont(game.smallFont);
			game.graphics.drawString("发行商：", 8, 10, 0);
			game.graphics.drawString("示例发行商", screenWidth >> 1, 28, Graphics.TOP | Graphics.HCENTER);
			game.graphics.drawString("客服电话：", 8, 46, 0);
			game.graphics.drawString("000-0000000", screenWidth >> 1, 64, Graphics.TOP | Graphics.HCENTER);
			game.graphics.drawString("客服邮箱：", 8, 82, 0);
			game.graphics.drawString("support@publisher.example", screenWidth >> 1, 100, Graphics.TOP | Graphics.HCENTER);
			game.graphics.drawString("技术支持：", 8, 118, 0);
			game.graphics.drawString("示例开发团队", screenWidth >> 1, 136, Graphics.TOP | Graphics.HCENTER);
			break;
		case 3:
			game.graphics.setColor(0x000000);
			game.drawImageClipped(0, 0, modifImage.getWidth(), modifImage.getHeight(),
					0, 0, modifImage);
			
			game.graphics.setColor(0xffffff);
			game.graphics.setFont(game.smallFont);
			
			if (soundPlayer.soundEnabled) {
				game.graphics.drawString("目前音乐设置: 开", 8, 70, 0);
				game.graphics.drawString("是否关闭音乐?", 8, 85, 0);
			} else {
				game.graphics.drawString("目前音乐设置: 关", 8, 70, 0);
				game.graphics.drawString("是否打开音乐?", 8, 85, 0);
			}
			
			break;
		}
	}


}
