/*
 * Checks the game's lower-level rules against one headless start of the game. It covers how a
 * screen turns key codes into action numbers, how a level file answers tile, slope, ground and
 * camera queries, and how the save store accepts and refuses files. The tests run in no fixed
 * order, so each one sets up only what it reads. Only the save test touches the store, and it
 * needs a JVM in which no store has been created yet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs: keys to actions, the level's tiles and camera, the save store. */
public class RulesTest {

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }

   @Test
   public void keysMapToActionsAndOtherKeysPassThrough() {
      BaseScreen screen = Phone.shown();
      // The character at index i is the key whose action is i, so '2' gives 0 and '5', the fire
      // key, gives 8.
      String keypad = "284613795";
      for(int action = 0; action <= 8; ++action) {
         assertEquals(action, screen.action(keypad.charAt(action)));
      }
      // MicroEmulator's arrow and select keys are the canvas game actions.
      assertEquals(0, screen.action(-1));
      // Right is action 3 and select is action 8, the same as keypad '6' and '5'.
      assertEquals(3, screen.action(-4));
      assertEquals(8, screen.action(-5));
      // Soft keys, '#' and '*' come back as their own codes, which lie outside 0 to 8.
      for(int key : new int[] {-6, -7, '#', '*'}) {
         assertEquals(key, screen.action(key));
      }
   }

   @Test
   public void levelTilesSlopesAndCameraFollowTheMap() throws Exception {
      LevelData level = new LevelData(SoundHelper.openResource("town.lgd"), "town.lgd", 176, 220);
      // Points left of the map or at x = 48 * 18 read -1, so the map is 48 tiles of 18 pixels
      // wide.
      assertEquals(-1, level.tileAt(-1, 100));
      assertEquals(-1, level.tileAt(48 * 18, 100));
      assertEquals(-2, level.tileAt(30, 100));
      // Point 252, 220 lies in column 14, row 12.
      assertEquals(1, level.tileAt(14 * 18, 220));
      // Column 20 of row 11 rises to the right, column 26 to the left.
      assertFalse(level.isSteep(20 * 18, 200));
      // Row 11 spans y 198 to 215, so on this slope the surface climbs one pixel for each pixel
      // moved right.
      assertEquals(198 + 17, level.surfaceY(20 * 18, 200));
      assertEquals(198, level.surfaceY(20 * 18 + 17, 200));
      assertTrue(level.isSteep(26 * 18, 200));
      assertEquals(198, level.surfaceY(26 * 18, 200));
      assertEquals(216, level.surfaceY(30, 230));
      assertEquals(100, level.groundY(30, 100));
      assertEquals(0, level.columnValue(17));
      assertEquals(18, level.columnValue(18));
      // 23 is 5 pixels into the second 18-pixel column.
      assertEquals(5, level.offsetInTile(23));
      assertEquals(5, level.rowAt(41));
      level.scroll(-50, -50);
      assertEquals(0, level.cameraX());
      assertEquals(0, level.cameraY());
      level.scroll(5000, 5000);
      // The camera is clamped to the map less the 176 by 220 view: 864 - 176 = 688 across and 252
      // - 220 = 32 down.
      assertEquals(48 * 18 - 176, level.cameraX());
      assertEquals(14 * 18 - 220, level.cameraY());
      level.setTile(30, 100, (short)1);
      assertEquals(-1, level.tileAt(30, 100));
   }

   @Test
   public void saveFilesNeedTheStoreAndRoomAndKeepWhatIsWritten() throws Exception {
      try {
         new SaveData("game.cfg").open();
         fail("opened with no store");
      } catch (Exception e) {
         // no store yet
      }
      // This makes a store with room for one file.
      SaveData.create("mfs.bin", 1);
      SaveData file = new SaveData("game.cfg");
      file.open();
      try {
         file.reader();
         fail("read a file never written");
      } catch (Exception e) {
         // nothing written yet
      }
      file.writer().writeShort(7);
      file.close();
      try {
         new SaveData("other.cfg").open();
         fail("opened a second file in a store with room for one");
      } catch (Exception e) {
         // no room
      }
      // A new handle on the same name reads back what the closed one wrote.
      SaveData again = new SaveData("game.cfg");
      again.open();
      assertEquals(7, again.reader().readShort());
      again.close();
   }
}
