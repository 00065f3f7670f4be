/*
 * Runs the title flow as one blocking loop in run: a logo animation, a press screen where either
 * direction key toggles music, then a menu that can start a game, toggle music, show two scrolling
 * text pages or exit. run moves through phase and page state and paces the press and menu loops at
 * 70 ms per frame with a SoundHelper timer. paintScreen draws from that same state, and
 * handleKeyDown changes it from input. Starting a game blocks inside GameScreen.play, with the
 * menu images released before and reloaded after, and shutdown frees sound, save data, images and
 * timer once exit is chosen.
 */
import javax.microedition.lcdui.Graphics;

public final class TitleScreen extends BaseScreen {

   private SpriteFrames logo;
   /**
    * Index of the logo frame shown while phase is 3; logoTicks counts the frames it has been held.
    */
   private int logoFrame;
   /**
    * First selectable menu item: 0 when readConfig can read game.cfg, otherwise 1.
    */
   private short firstItem;
   private int logoTicks;
   private int frameTimer;
   private boolean musicOn;
   private GameScreen game;
   /**
    * Counts up to 6 and is reset when each screen starts; handleKeyDown ignores keys until it
    * reaches 6.
    */
   private short introStep;
   /**
    * 3 while the logo plays; paintScreen checks no other value, and the menu sets 1 or 2 together
    * with page.
    */
   private short phase;
   /**
    * Vertical text offset for the help and info pages, never raised above 0 and moved in steps of
    * 10.
    */
   private short scrollY;
   private boolean onPressScreen;
   private boolean exitRequested;
   private boolean selectRequested;
   private short cursor;
   /**
    * 0 shows the menu, 1 the help text and 2 the info text.
    */
   private short page;
   /**
    * Cycles 0 to 5 and drives the arrow blink and its animation frame.
    */
   private short animTick;
   private SpriteFrames menuImage;
   private SpriteFrames arrowImage;

   /**
    * Sets up the press screen with the cursor on item 1 and music off, and loads the text strings
    * and the font used by all text drawing.
    */
   private void loadResources() throws Exception {
      this.introStep = 0;
      this.onPressScreen = true;
      this.exitRequested = false;
      this.selectRequested = false;
      this.musicOn = false;
      this.cursor = 1;
      this.page = 0;
      this.firstItem = 1;
      this.menuImage = new SpriteFrames("menu");
      this.arrowImage = new SpriteFrames("arrow");
      BitmapFont.loadStrings("text.str");
      BitmapFont.loadFont("fuente");
      BitmapFont.selectFont("fuente");
      this.phase = 0;
   }

   /**
    * Failures are swallowed, so the images can stay null afterwards, and the menu is then drawn
    * without them.
    */
   private void reloadMenu() {
      try {
         this.menuImage = new SpriteFrames("menu2");
         this.arrowImage = new SpriteFrames("select.mbi");
         this.animTick = 0;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Frees whichever of the three images are loaded, then runs the garbage collector and waits 500
    * ms.
    */
   private void releaseMenu() {
      if(this.menuImage != null) {
         this.menuImage.release();
         this.menuImage = null;
      }

      if(this.arrowImage != null) {
         this.arrowImage.release();
         this.arrowImage = null;
      }

      if(this.logo != null) {
         this.logo.release();
         this.logo = null;
      }

      System.gc();
      SoundHelper.sleep(500L);
   }

   private void shutdown() {
      SoundHelper.stopSound();
      SaveData.release();
      this.releaseMenu();
      SoundHelper.releaseTimer(this.frameTimer);
   }

   /**
    * Called once per frame of the press and menu loops, so at 70 ms pacing input opens after about
    * 420 ms.
    */
   private void tickAnim() {
      ++this.animTick;
      if(this.animTick > 5) {
         this.animTick = 0;
      }

      
      if(this.introStep < 6) {
         ++this.introStep;
      }

   }

   /**
    * Any exception is printed and ends the title flow.
    */
   public final void run() throws Exception {
      try {
         this.frameTimer = SoundHelper.allocateTimer();
         SoundHelper.sleep(1000L);
         this.logo = new SpriteFrames("logo.mbi");
         this.drawEnabled = true;
         this.phase = 3;
         this.logoTicks = 0;
         this.logoFrame = 0;

         do {
            this.waitFrame();
            // Each logo frame is held for 150 waits before the next frame shows. The comparison
            // uses the value before the increment, so after the last frame logoFrame ends one past
            // it and phase 0 ends the loop.
            if(this.logoTicks < 150) {
               ++this.logoTicks;
            } else {
               if(this.logoFrame++ < this.logo.getFrameCount() - 1) {
                  this.logoTicks = 0;
               } else {
                  this.phase = 0;
               }
            }
         } while(this.phase == 3);

         this.logo.release();
         this.logo = null;
         this.loadResources();
         this.drawEnabled = true;

         // The press screen repeats until action 8 clears onPressScreen in handleKeyDown.
         do {
            SoundHelper.startTimer(this.frameTimer);
            this.tickAnim();
            this.waitFrame();
            SoundHelper.sleepRemaining(this.frameTimer, 70L);
         } while(this.onPressScreen);

         // The press-screen images are replaced by the menu images, and the music choice made on
         // the press screen is applied before the menu music starts.
         this.drawEnabled = false;
         this.menuImage.release();
         this.menuImage = null;
         this.arrowImage.release();
         this.arrowImage = null;
         this.introStep = 0;
         SoundHelper.setSoundEnabled(this.musicOn);
         SoundHelper.preloadSound("menu.mid");
         SoundHelper.playSound("menu.mid", true);
         this.reloadMenu();
         this.drawEnabled = true;

         do {
            // readConfig runs every menu frame, so whether item 0 appears follows game.cfg as soon
            // as it can be read.
            this.readConfig();
            if(this.selectRequested) {
               switch(this.cursor) {
               // Items 0 and 1 differ only in the flag passed to GameScreen, and item 0 also sets
               // continueEnabled. Both free the menu images first, make sure save data exists and
               // is loaded, then block in play before reloading the menu.
               case 0:
                  this.drawEnabled = false;
                  this.selectRequested = false;
                  this.releaseMenu();
                  if(!SaveData.isReady()) {
                     SaveData.create("mfs.bin", 1);
                  }

                  SaveData.load();
                  SoundHelper.stopSound();
                  this.game = new GameScreen(this.musicOn, true);
                  this.game.continueEnabled = true;
                  this.game.play();
                  if(this.game != null) {
                     this.game.unloadAssets();
                     this.game = null;
                  }

                  System.gc();
                  this.reloadMenu();
                  this.drawEnabled = true;
                  break;
               case 1:
                  this.drawEnabled = false;
                  this.selectRequested = false;
                  this.releaseMenu();
                  if(!SaveData.isReady()) {
                     SaveData.create("mfs.bin", 1);
                  }

                  SaveData.load();
                  SoundHelper.stopSound();
                  this.game = new GameScreen(this.musicOn, false);
                  this.game.play();
                  if(this.game != null) {
                     this.game.unloadAssets();
                     this.game = null;
                  }

                  System.gc();
                  this.reloadMenu();
                  this.drawEnabled = true;
                  break;
               case 2:
                  this.selectRequested = false;
                  this.musicOn = !this.musicOn;
                  SoundHelper.setSoundEnabled(this.musicOn);
                  if(!this.musicOn) {
                     SoundHelper.stopSound();
                  } else {
                     SoundHelper.playSound("menu.mid", true);
                  }
                  break;
               case 3:
                  this.drawEnabled = false;
                  this.selectRequested = false;
                  // Opening a text page only switches what paintScreen draws; action 8 in
                  // handleKeyDown returns to the menu.
                  this.page = 1;
                  this.drawEnabled = true;
                  this.phase = 1;
                  this.scrollY = 0;
                  break;
               case 4:
                  this.drawEnabled = false;
                  this.selectRequested = false;
                  this.page = 2;
                  this.phase = 2;
                  this.scrollY = 0;
                  this.drawEnabled = true;
                  break;
               case 5:
                  this.selectRequested = false;
                  this.exitRequested = true;
               }
            }

            SoundHelper.startTimer(this.frameTimer);
            this.tickAnim();
            this.waitFrame();
            SoundHelper.sleepRemaining(this.frameTimer, 70L);
         } while(!this.exitRequested);

         this.drawEnabled = false;
         this.shutdown();
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   /**
    * firstItem becomes 0 only if a short can be read from game.cfg; any failure in opening or
    * reading sets it to 1, and the file is closed either way once opened.
    */
   public final void readConfig() {
      try {
         SaveData config = new SaveData("game.cfg");
         config.open();
         try {
            config.reader().readShort();
            this.firstItem = 0;
         } finally {
            config.close();
         }
      } catch (Exception e) {
         this.firstItem = 1;
      }

   }

   public final void drawBackground(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Screen.width, Screen.height);
      if(this.menuImage != null) {
         this.menuImage.drawFrame(graphics, 0, Screen.centerX, Screen.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
      }
   }

   public final void drawPressScreen(Graphics graphics) {
      if(this.musicOn) {
         BitmapFont.drawTextById(graphics, 25, Screen.height - 12, Graphics.LEFT | Graphics.VCENTER, 2);
      } else {
         BitmapFont.drawTextById(graphics, 25, Screen.height - 12, Graphics.LEFT | Graphics.VCENTER, 6);
      }

      // The arrow is hidden when animTick is 0 or 3, so it blinks twice per 6-tick cycle.
      if(this.animTick % 3 != 0) {
         this.arrowImage.drawFrame(graphics, 0, 5, Screen.height - 9, Graphics.LEFT | Graphics.VCENTER, 0);
      }

   }

   /**
    * Items sit 11 pixels apart starting at y 30. Item 2 shows string 2 with music on and string 6
    * with music off. The arrow uses animation frame animTick / 2 (0 to 2) and sits 5 pixels lower
    * than the item text.
    */
   public final void drawMenuItems(Graphics graphics) {
      for(int item = this.firstItem; item <= 5; ++item) {
         if(item != 2) {
            BitmapFont.drawTextById(graphics, 35, 30 + 11 * item, Graphics.LEFT | Graphics.VCENTER, item);
         } else if(this.musicOn) {
            BitmapFont.drawTextById(graphics, 35, 30 + 11 * item, Graphics.LEFT | Graphics.VCENTER, item);
         } else {
            BitmapFont.drawTextById(graphics, 35, 30 + 11 * item, Graphics.LEFT | Graphics.VCENTER, 6);
         }
      }

      if(this.arrowImage != null) {
         this.arrowImage.drawFrame(graphics, this.animTick / 2, 25, 35 + 11 * this.cursor, Graphics.HCENTER | Graphics.VCENTER, 0);
      }
   }

   public final void drawHelpText(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Screen.width, Screen.height);
      int line = 0;

      // Strings 7 to 17 are stacked at 10 pixels per line, counting extra wrapped lines; if string
      // 7 wraps to 3 lines, line goes 0, 2, 3, so string 8 starts at y 40 + scrollY.
      for(int textId = 7; textId < 18; ++textId) {
         BitmapFont.drawText(graphics, 5, 10 * (line + 1) + this.scrollY, 0, BitmapFont.wrapText(BitmapFont.getString(textId), Screen.width - 10));
         if(BitmapFont.linesDrawn > 1) {
            line += BitmapFont.linesDrawn - 1;
         }

         ++line;
      }

      // String 18 is placed from the measure of string 7 times 14, not from the running line
      // count.
      BitmapFont.drawText(graphics, 5, BitmapFont.measureText(BitmapFont.getString(7)) * 14 + this.scrollY, 0, BitmapFont.wrapText(BitmapFont.getString(18), Screen.width - 10));
   }

   public final void drawInfoText(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Screen.width, Screen.height);
      BitmapFont.drawText(graphics, 5, this.scrollY, 0, BitmapFont.wrapText(BitmapFont.getString(19), Screen.width - 10));
   }

   /**
    * Each call repaints the whole screen from phase, onPressScreen and page; the redraw flag is
    * not read.
    */
   public final void paintScreen(Graphics graphics, boolean redraw) {
      if(this.phase == 3) {
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, 0, Screen.width, Screen.height);
         this.logo.drawFrame(graphics, this.logoFrame, Screen.centerX, Screen.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
      } else if(!this.onPressScreen) {
         this.drawBackground(graphics);
         switch(this.page) {
         case 0:
            this.drawMenuItems(graphics);
            break;
         case 1:
            this.drawHelpText(graphics);
            break;
         case 2:
            this.drawInfoText(graphics);
         }

      } else {
         this.drawBackground(graphics);
         this.drawPressScreen(graphics);
      }
   }

   public final void handleKeyDown(int keyCode, int action) {
      if(this.introStep >= 6) {
         if(this.page == 0) {
            switch(action) {
            case 0:
               // On the press screen either direction toggles music; in the menu the cursor wraps,
               // so moving up from firstItem 1 lands on 5.
               if(this.onPressScreen) {
                  this.musicOn = !this.musicOn;
               } else {
                  --this.cursor;
                  if(this.cursor < this.firstItem) {
                     this.cursor = 5;
                  }
               }
               break;
            case 1:
               if(this.onPressScreen) {
                  this.musicOn = !this.musicOn;
               } else {
                  ++this.cursor;
                  if(this.cursor > 5) {
                     this.cursor = this.firstItem;
                  }
               }
               break;
            case 8:
               if(!this.onPressScreen) {
                  this.selectRequested = true;
               } else {
                  this.onPressScreen = false;
               }
            }

         } else if(this.page == 1) {
            switch(action) {
            case 0:
               if(this.scrollY < 0) {
                  this.scrollY += 10;
               }
               break;
            case 1:
               // The help page can scroll down until scrollY passes the measure of string 18 plus
               // 60 line heights.
               if(this.scrollY > -BitmapFont.measureText(BitmapFont.getString(18)) - 60 * BitmapFont.getLineHeight()) {
                  this.scrollY -= 10;
               }
               break;
            case 8:
               this.page = 0;
            }

         } else if(this.page == 2) {
            switch(action) {
            case 0:
               if(this.scrollY < 0) {
                  this.scrollY += 10;
               }
               break;
            case 1:
               // The info page limit adds 60 line heights to minus the measure of string 19, so it
               // stops earlier than the help page.
               if(this.scrollY > -BitmapFont.measureText(BitmapFont.getString(19)) + 60 * BitmapFont.getLineHeight()) {
                  this.scrollY -= 10;
               }
               break;
            case 8:
               this.page = 0;
            }

         }
      }
   }

   /**
    * Uses the help-page limit whatever page is shown, and ignores introStep and every action
    * except 0 and 1.
    */
   public final void handleScroll(int keyCode, int action) {
      switch(action) {
      case 0:
         if(this.scrollY < 0) {
            this.scrollY += 10;
         }
         break;
      case 1:
         if(this.scrollY > -BitmapFont.measureText(BitmapFont.getString(18)) - 60 * BitmapFont.getLineHeight()) {
            this.scrollY -= 10;
         }
      }

   }
}
