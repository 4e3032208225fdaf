/*
 * Scene with a cover screen (state 0) and two paged text views (states 1 and 2) drawn from
 * GameData's mainMenu and battleMenu tables. The constructor lists 33 image paths that
 * LoadingScene preloads into the canvas slots; start takes the images back with nextImage in the
 * same order, so the two lists must stay aligned. start also drops the canvas's references to the
 * intro scene and city screen data, and stop clears the shared slots and every image field. On the
 * cover, key 5 opens a new MainMenu through the loading scene and key 9 exits; the text views page
 * forward and back with wrap-around.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class MainScene extends Scene
{
        private GameCanvas canvas;

	public Image mainImage0;

	public Image buttonImage;

	public Image cityImage;

	public Image generalImage;

	public Image arrowImage;

	public Image infoFrame1;

	public Image infoFrame2;

	public Image infoFrame3;

        public Image orderImage;

        public Image gridImage;

        public Image buttonLeftImage;

        public Image buttonRightImage;

        public Image mapImage;

        public Image arrow3Image;

        public Image flagImage;

        public Image interiorImage2;

	public Image interiorImage4;

	public Image interiorImage3;

	public Image interiorImage7;

	public Image interiorImage9;

	public Image interiorImage5;

	public Image interiorImage8;

	public Image interiorImage6;

	public Image selectImage;

	public Image fightImage;

	public Image moveImage;

	public Image lineupImage1;

	public Image lineupImage2;

	public Image lineupImage3;

	public Image fightBackground;

	public Image coverImage;

	public Image mainImage1;

	public Image mainImage2;

	/**
	 * Row of the current table that drawTextPage shows; start and the return-to-cover key set it
	 * to 4, so each table needs at least five rows when a text view is drawn.
	 */
	public int pageIndex;

	/**
	 * Gates the hint banner on the cover; start clears it, and update clears it once frameCounter
	 * reaches 7.
	 */
	public boolean hintVisible;




    public MainScene(GameCanvas canvas)
    {
    	this.canvas = canvas;
        // 33 paths, filling the canvas's 33 image slots exactly when the load starts from slot 0.
        preloadPaths = new String[33];
        preloadPaths[0] = "/res/main0.png";
        preloadPaths[1] = "/res/button.png";
        preloadPaths[2] = "/res/city.png";
        preloadPaths[3] = "/res/general.png";
        preloadPaths[4] = "/res/arrow.png";
        preloadPaths[5] = "/res/infoframe1.png";
        preloadPaths[6] = "/res/infoframe2.png";
        preloadPaths[7] = "/res/infoframe3.png";
        preloadPaths[8] = "/res/order.png";
        preloadPaths[9] = "/res/grid.png";
        preloadPaths[10] = "/res/buttonleft.png";
        preloadPaths[11] = "/res/buttonright.png";
        preloadPaths[12] = "/res/map.png";
        preloadPaths[13] = "/res/arrow3.png";
        preloadPaths[14] = "/res/flag.png";
        preloadPaths[15] = "/res/interior2.png";
        preloadPaths[16] = "/res/interior4.png";
        preloadPaths[17] = "/res/interior3.png";
        preloadPaths[18] = "/res/interior7.png";
        preloadPaths[19] = "/res/interior9.png";
        preloadPaths[20] = "/res/interior5.png";
        preloadPaths[21] = "/res/interior8.png";
        preloadPaths[22] = "/res/interior6.png";
        preloadPaths[23] = "/res/select.png";
        preloadPaths[24] = "/res/fight.png";
        preloadPaths[25] = "/res/move.png";
        preloadPaths[26] = "/res/lineup1.png";
        preloadPaths[27] = "/res/lineup2.png";
        preloadPaths[28] = "/res/lineup3.png";
        preloadPaths[29] = "/res/fightbk.png";
        preloadPaths[30] = "/res/cover.png";
        preloadPaths[31] = "/res/main1.png";
        preloadPaths[32] = "/res/main2.png";
    }




	
	 /**
	  * Replaces the button and seven interior images with variant files for set 0 or 2; any other
	  * value changes nothing, and interiorImage3 is not among them. These come from
	  * Image.createImage, not the shared slots. If one file fails, earlier fields keep the new
	  * images and later ones the old.
	  */
	 public void loadInteriorImages(int set)
    {
		switch(set)
        {
        	case 0:
        	try {  
        		buttonImage = Image.createImage("/res/button2.png");
        	    interiorImage2 = Image.createImage("/res/interior22.png");
        		interiorImage4 = Image.createImage("/res/interior42.png");
        		interiorImage7 = Image.createImage("/res/interior72.png");
        		interiorImage9 = Image.createImage("/res/interior92.png");
        		interiorImage5 = Image.createImage("/res/interior52.png");
        		interiorImage8 = Image.createImage("/res/interior82.png");
        		interiorImage6 = Image.createImage("/res/interior62.png");
        	}catch (Exception e) { 
        	}
        		break;
        	case 2:
        	try {  
        		
        		buttonImage = Image.createImage("/res/button1.png");
        	    interiorImage2 = Image.createImage("/res/interior21.png");
        		interiorImage4 = Image.createImage("/res/interior41.png");
        		interiorImage7 = Image.createImage("/res/interior71.png");
        		interiorImage9 = Image.createImage("/res/interior91.png");
        		interiorImage5 = Image.createImage("/res/interior51.png");
        		interiorImage8 = Image.createImage("/res/interior81.png");
        		interiorImage6 = Image.createImage("/res/interior61.png");
        	}catch (Exception e) { 
        	}
        		break;
        }
    }
	  
	  public void update()
	  {
		    // Counts updates, about one per 100 ms timer tick; the hint and the blinking prompt
		    // are timed from it.
		    this.frameCounter += 1;
		    
		    switch (state)
		    {
		    case 0: 		      
		    	canvas.drawImageClipped(0, 0, coverImage.getWidth(), coverImage.getHeight(), 0, 0, coverImage);
		      if (hintVisible)
		      {
		        // Shown while frameCounter is 1 to 6 after its last reset; at 7 the flag is
		        // cleared, so the banner does not return when the counter resets.
		        if (frameCounter < 7) {
		          this.canvas.cityScreen.drawBanner(this.canvas.gameData.hintLines[0], true);
		        } else {
		          this.hintVisible = false;
		        }
		      }
		      // frameCounter / 3 is even for 0-2, 6-8 and so on, so the prompt shows for three
		      // frames and hides for three.
		      if ((this.frameCounter / 3 % 2 == 0)) {
		        this.canvas.graphics.setColor(16777215);
			    // The prompt names keys 5 and 9, which keyPressed handles as KEY_NUM5 and KEY_NUM9.
			    this.canvas.graphics.drawString("按5键继续，9键退出", 1, this.screenHeight - 15, 0);
		      }
		    }
		    
		    // State 0 was fully drawn by the switch above; here states 1 and 2 draw the background
		    // and a text page.
		    switch (state)
		    {
		    case 0: 
		      break;
		    case 1: 
		    	canvas.drawImageClipped(0, 0, mainImage0.getWidth(), mainImage0.getHeight(), 0, 0, mainImage0);
		    	drawTextPage(this.canvas.gameData.mainMenu); 
		    	
		      break;
		    case 2: 
		    	canvas.drawImageClipped(0, 0, mainImage0.getWidth(), mainImage0.getHeight(), 0, 0, mainImage0);
		    	drawTextPage(this.canvas.gameData.battleMenu);
		      break;
		    }
	  }
	  
	  /**
	   * Draws page pageIndex of pages over the screen: a full-screen box from the canvas buffer,
	   * one line every 14 pixels from y = 3 (the fourth line at y = 45), a border, and a footer
	   * with the hint, page counter and labels[25].
	   */
	  public void drawTextPage(String[][] pages)
	  {
		    this.canvas.drawShadedTextBox(null, 0, 0, this.screenWidth, this.screenHeight, 0, 0);
		    for (int i = 0; i < pages[this.pageIndex].length; i++)
		    {
		      this.canvas.graphics.setColor(16777215);
		      this.canvas.graphics.drawString(pages[this.pageIndex][i], 4, 3 + i * 14, 0);
		    }
		    this.canvas.graphics.setColor(15649911);
		    this.canvas.graphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
		    // For pageIndex 4 of 12 pages this reads "5/12", starting at x = 176 / 2 - 9 = 79, y =
		    // 220 - 16 = 204.
		    this.canvas.graphics.drawString((this.pageIndex + 1) + "/" + pages.length, this.screenWidth / 2 - 9, this.screenHeight - 16, 0);
		    this.canvas.graphics.drawString(this.canvas.gameData.labels[25], this.screenWidth - 26, this.screenHeight - 16, 0);
		    this.canvas.graphics.drawString(this.canvas.gameData.navigationHint, 4, this.screenHeight - 16, 0);
	  }
	  
	  /**
	   * Dropping these references lets the intro scene and the city screen's data be collected if
	   * nothing else holds them.
	   */
	  public void start()
	  {
			if ((this.canvas.introScene != null)) {
		      this.canvas.introScene = null;
		    }
		    if ((this.canvas.cityScreen != null)) {
		      if ((this.canvas.cityScreen.generals != null)) {
		        this.canvas.cityScreen.generals = null;
		      }
		      if ((this.canvas.cityScreen.cities != null)) {
		        this.canvas.cityScreen.cities = null;
		      }
		      if ((this.canvas.cityScreen.factionTable != null)) {
		        this.canvas.cityScreen.factionTable = null;
		      }
		      this.canvas.cityScreen = null;
		    }
		    // Images are fetched only while mainImage0 is null. A second start() without stop()
		    // keeps the current set.
		    if(mainImage0 == null)
		    {
			    // nextImage walks the slots from the cursor in order, so this sequence must follow
			    // preloadPaths index by index; it gets the right images only when loading began at
			    // slot 0 with the cursor at 0, as after clearImages.
			    mainImage0 = canvas.nextImage();
			    buttonImage = canvas.nextImage();
			    cityImage = canvas.nextImage();
			    generalImage = canvas.nextImage();
			    arrowImage = canvas.nextImage();
			    infoFrame1 = canvas.nextImage();
			    infoFrame2 = canvas.nextImage();
			    infoFrame3 = canvas.nextImage();
			    orderImage = canvas.nextImage();
			    gridImage = canvas.nextImage();
			    buttonLeftImage = canvas.nextImage();
			    buttonRightImage = canvas.nextImage();
			    mapImage = canvas.nextImage();
			    arrow3Image = canvas.nextImage();
			    flagImage = canvas.nextImage();
			    interiorImage2 = canvas.nextImage();
			    interiorImage4 = canvas.nextImage();
			    interiorImage3 = canvas.nextImage();
			    interiorImage7 = canvas.nextImage();
			    interiorImage9 = canvas.nextImage();
			    interiorImage5 = canvas.nextImage();
			    interiorImage8 = canvas.nextImage();
			    interiorImage6 = canvas.nextImage();
			    selectImage = canvas.nextImage();
			    fightImage = canvas.nextImage();
			    moveImage = canvas.nextImage();
			    lineupImage1 = canvas.nextImage();
			    lineupImage2 = canvas.nextImage();
			    lineupImage3 = canvas.nextImage();
			    fightBackground = canvas.nextImage();
			    coverImage = canvas.nextImage();
			    mainImage1 = canvas.nextImage();
			    mainImage2 = canvas.nextImage();  			    
		    }
		    this.pageIndex = 4;
		    this.hintVisible = false;
	  }
	  
	  /**
	   * clearImages resets both slot counters so the next load writes from slot 0; nulling
	   * mainImage0 makes the next start fetch the images again.
	   */
	  public void stop()
	  {
		    if(this.canvas != null)
		    {
		      this.canvas.clearImages();
		    }
		    this.mainImage0 = null;
		    this.buttonImage = null;
		    this.cityImage = null;
		    this.generalImage = null;
		    this.arrowImage = null;
		    this.infoFrame1 = null;
		    this.infoFrame2 = null;
		    this.infoFrame3 = null;
		    this.orderImage = null;
		    this.gridImage = null;
		    this.buttonLeftImage = null;
		    this.buttonRightImage = null;
		    this.mapImage = null;
		    this.arrow3Image = null;
		    this.flagImage = null;
		    this.interiorImage2 = null;
		    this.interiorImage4 = null;
		    this.interiorImage3 = null;
		    this.interiorImage7 = null;
		    this.interiorImage9 = null;
		    this.interiorImage5 = null;
		    this.interiorImage8 = null;
		    this.interiorImage6 = null;
		    this.selectImage = null;
		    this.fightImage = null;
		    this.moveImage = null;
		    this.lineupImage1 = null;
		    this.lineupImage2 = null;
		    this.lineupImage3 = null;
		    this.fightBackground = null;
		    this.coverImage = null;
		    this.mainImage1 = null;
		    this.mainImage2 = null;    
	  }
	  
	  public void keyPressed(int keyCode)
	  {
			int lastIndex;
		    switch (this.state)
		    {
		    case 0: 
		      switch (keyCode)
		      {
		      case -5: 
		      case Canvas.KEY_NUM5: 
				// A new MainMenu is built on each press. With null as the previous scene, open
				// does not run this scene's stop().
				canvas.mainMenu = new MainMenu(canvas);
				canvas.transitionScene.open(null, canvas.mainMenu, true);
		        break;
		      case Canvas.KEY_NUM9: 
		    	  canvas.exitApp();
		        break;
		      }
		      break;
		    case 1: 
		    case 2: 
		      // Index of the last page of whichever table the current state shows.
		      lastIndex = this.canvas.gameData.mainMenu.length - 1;
		      if (this.state == 2) {
		        lastIndex = this.canvas.gameData.battleMenu.length - 1;
		      }
		      switch (keyCode)
		      {
		      case -6: 
		      case -2: 
		      case Canvas.KEY_NUM5: 
		      case Canvas.KEY_NUM8: 
		        // Next page with wrap-around: with 6 pages lastIndex is 5, and moving on from 5
		        // returns to 0.
		        if (this.pageIndex == lastIndex) {
		          this.pageIndex = 0;
		        } else {
		          this.pageIndex += 1;
		        }
		        break;
		      case -1:
		      case Canvas.KEY_NUM2:
		        // Previous page, wrapping from 0 to lastIndex.
		        if (this.pageIndex == 0) {
		          this.pageIndex = lastIndex;
		        } else {
		          this.pageIndex -= 1;
		        }
		        break;
		      case -7: 
		        // Back to the cover; frameCounter restarts so the prompt begins visible.
		        this.pageIndex = 4;
		        this.frameCounter = 0;
		        this.state = 0;
		        break;
		      }
		      break;
		    }
	  }

	  public void keyReleased(int keyCode) {}
}
