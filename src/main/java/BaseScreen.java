import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that the title and the game each are. The screen whose loop calls
 * waitFrame is the one shown, so it is also the one that gets the keys, passed on with their action:
 * 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 up-right, 6 down-left, 7 down-right, 8 fire, or the
 * key code itself for any other key.
 */
public abstract class BaseScreen extends Canvas {

   /** Keypad digits in action order: 2 is action 0, 8 is 1, and so on up to 5 for fire. */
   private static final String KEYPAD = "284613795";

   protected boolean drawEnabled;

   protected BaseScreen() {
      this.setFullScreenMode(true);
      Screen.width = this.getWidth();
      Screen.height = this.getHeight();
      Screen.centerX = Screen.width / 2;
      Screen.centerY = Screen.height / 2;
   }

   /**
    * Shows this screen if another one is shown, paints it and returns once it is painted.
    */
   protected final void waitFrame() {
      Display display = Display.getDisplay(AppControl.instance);
      if(display.getCurrent() != this) {
         display.setCurrent(this);
      }

      this.repaint();
      this.serviceRepaints();
   }

   protected final void paint(Graphics graphics) {
      if(this.drawEnabled) {
         this.paintScreen(graphics, true);
      }
   }

   public abstract void paintScreen(Graphics graphics, boolean redraw);

   protected abstract void handleKeyDown(int keyCode, int action);

   protected void handleKeyUp(int keyCode, int action) {
   }

   /** Called while a key is held down. */
   public void handleScroll(int keyCode, int action) {
   }

   protected final void keyPressed(int keyCode) {
      this.dispatch(0, keyCode);
   }

   protected final void keyReleased(int keyCode) {
      this.dispatch(1, keyCode);
   }

   protected final void keyRepeated(int keyCode) {
      this.dispatch(2, keyCode);
   }

   /**
    * A key that comes while the game swaps its level finds no hero to move: it is dropped, as a
    * phone drops it, instead of ending the emulator's event thread.
    */
   private void dispatch(int event, int keyCode) {
      try {
         if(event == 0) {
            this.handleKeyDown(keyCode, this.action(keyCode));
         } else if(event == 1) {
            this.handleKeyUp(keyCode, this.action(keyCode));
         } else {
            this.handleScroll(keyCode, this.action(keyCode));
         }
      } catch (RuntimeException e) {
         ;
      }
   }

   protected final int action(int keyCode) {
      int digit = KEYPAD.indexOf(keyCode);
      if(digit >= 0) {
         return digit;
      }

      switch(this.getGameAction(keyCode)) {
      case UP:
         return 0;
      case DOWN:
         return 1;
      case LEFT:
         return 2;
      case RIGHT:
         return 3;
      case FIRE:
         return 8;
      default:
         return keyCode;
      }
   }
}
