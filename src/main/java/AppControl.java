import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the title screen and runs its loop on a thread of its own; when the loop
 * returns (menu item Exit) the MIDlet ends.
 */
public final class AppControl extends MIDlet implements Runnable {

   /** Read by SoundHelper.openResource to find the resources. */
   public static AppControl instance;
   private TitleScreen title;

   protected void startApp() {
      if(instance == null) {
         instance = this;
         this.title = new TitleScreen();
         Display.getDisplay(this).setCurrent(this.title);
         new Thread(this).start();
      }
   }

   public void run() {
      try {
         this.title.run();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.notifyDestroyed();
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
