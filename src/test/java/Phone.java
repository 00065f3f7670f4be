import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window (one start per test JVM), presses the phone's
 * keys and reads what the screens hold.
 */
final class Phone {

   static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
   static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = '#', STAR = '*';

   interface Condition {
      boolean holds() throws Exception;
   }

   static void start() throws Exception {
      Headless.main(new String[] {"--appclassloader", "system", "AppControl"});
      waitFor(() -> shown() instanceof TitleScreen);
   }

   /** Starts the game and, while the logo shows, saves game.cfg for the level given as a game would. */
   static void startWithSave(int level) throws Exception {
      start();
      SaveData.create("mfs.bin", 1);
      SaveData save = new SaveData("game.cfg");
      save.open();
      save.writer().writeShort(level);
      save.close();
   }

   static BaseScreen shown() {
      return AppControl.instance == null ? null : (BaseScreen)Display.getDisplay(AppControl.instance).getCurrent();
   }

   static TitleScreen title() {
      return (TitleScreen)shown();
   }

   static void press(int keyCode) throws Exception {
      hold(keyCode, 0);
   }

   static void down(int keyCode) {
      keys().keyPressed(keyCode);
   }

   static void up(int keyCode) {
      keys().keyReleased(keyCode);
   }

   /** Presses the key, repeats it as a held key does, and lets it go. */
   static void hold(int keyCode, int repeats) throws Exception {
      down(keyCode);
      for(int i = 0; i < repeats; ++i) {
         keys().keyRepeated(keyCode);
      }
      up(keyCode);
      Thread.sleep(200);
   }

   private static DisplayAccess keys() {
      return MIDletBridge.getMIDletAccess(AppControl.instance).getDisplayAccess();
   }

   /** From the press screen to the main menu, ready for keys. */
   static void toMenu() throws Exception {
      waitFor(() -> (Short)field(title(), "introStep") >= 6);
      press(FIRE);
      waitFor(() -> !(Boolean)field(title(), "onPressScreen") && (Short)field(title(), "introStep") >= 6 && field(title(), "arrowImage") != null);
   }

   /** Chooses the menu item and plays from the level's title box on, the captions skipped. */
   static GameScreen play(int item) throws Exception {
      while((Short)field(title(), "cursor") != item) {
         press(DOWN);
      }
      press(FIRE);
      waitFor(() -> shown() instanceof GameScreen);
      return enter((GameScreen)shown());
   }

   /** From the level's captions, skipped, through its title box to play. */
   static GameScreen enter(GameScreen game) throws Exception {
      waitFor(() -> game.captionShown);
      press(SOFT_LEFT);
      waitFor(() -> (Boolean)field(game, "showingTitle"));
      press(FIRE);
      waitFor(() -> (Boolean)field(game, "frameReady"));
      return game;
   }

   /** Stops the game's world between frames, so a test can set it up. */
   static void pause(GameScreen game) throws Exception {
      game.menuOpen = true;
      Thread.sleep(150);
   }

   /** Puts the paused hero at x, y, standing, and lets the world run again. */
   static void place(GameScreen game, int x, int y) throws Exception {
      pause(game);
      game.hero.posX = x;
      game.hero.posY = y;
      game.hero.velX = game.hero.velY = 0;
      game.hero.state = 0;
      game.menuOpen = false;
      Thread.sleep(300);
   }

   static void waitFor(Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 15000;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(5);
      }
   }

   static Object field(Object object, String name) throws Exception {
      Field field = (object instanceof Class ? (Class)object : object.getClass()).getDeclaredField(name);
      field.setAccessible(true);
      return field.get(object instanceof Class ? null : object);
   }
}
