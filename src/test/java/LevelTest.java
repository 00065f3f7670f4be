/*
 * Plays a whole new game through its four levels. It starts with the opening captions and the
 * level music, then covers the map's camera, slopes, deadly tiles, traps, gate blocks, in-game
 * menu and HUD. It ends with the closing captions and the return to the title. The tests share one
 * static game and run in name order; a_ picks up the game screen the others use.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The levels' jobs, from a new game with music on to the closing captions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

   private static GameScreen game;

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      // Waits for introStep 6, so the UP press lands after the intro's sixth step rather than
      // during it.
      Phone.waitFor(() -> (Short)Phone.field(Phone.title(), "introStep") >= 6);
      Phone.press(Phone.UP);
      Phone.toMenu();
   }

   @Test
   public void a_newGameShowsCaptionsLoadingAndTitleThenPlaysTheLevelMusic() throws Exception {
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> Phone.shown() instanceof GameScreen && ((GameScreen)Phone.shown()).captionShown);
      game = (GameScreen)Phone.shown();
      // A new game first shows captions 21 and 22. SOFT_RIGHT steps from one to the next, and a
      // press after the last one moves on to loading and the level title.
      assertEquals(21, game.captionIndex);
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(22, game.captionIndex);
      Phone.down(Phone.SOFT_RIGHT);
      Phone.up(Phone.SOFT_RIGHT);
      Phone.waitFor(() -> (Boolean)Phone.field(game, "loading"));
      Phone.waitFor(() -> (Boolean)Phone.field(game, "showingTitle"));
      assertEquals(10, Phone.field(game, "loadProgress"));
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> (Boolean)Phone.field(game, "frameReady"));
      // Slot 1 of the sound names holding town.mid, together with a player being set, shows the
      // level's music has started.
      assertEquals("town.mid", ((String[])Phone.field(SoundHelper.class, "soundNames"))[1]);
      assertNotNull(Phone.field(SoundHelper.class, "player"));
   }

   @Test
   public void b_theMapScrollsWithTheHeroAndHasSlopesAndDeadlyTiles() throws Exception {
      Phone.place(game, 510, 216);
      assertEquals(422, game.cameraX);
      assertEquals(32, game.cameraY);
      // Up the slope at column 20 onto the hill's top at row 11.
      Phone.place(game, 345, 216);
      Phone.down(Phone.RIGHT);
      // While climbing the slope the hero's y lies between 216 and 198; past x 385 he is on the
      // hilltop at 198.
      Phone.waitFor(() -> game.hero.posX > 365 && game.hero.posY < 216 && game.hero.posY > 198);
      Phone.waitFor(() -> game.hero.posX > 385);
      Phone.up(Phone.RIGHT);
      assertEquals(198, game.hero.posY);
      Phone.place(game, 260, 216);
      // The test takes state 20 at x 260 as the hero caught by the deadly tile; the return to
      // state 0 shows he comes back.
      Phone.waitFor(() -> game.hero.state == 20);
      Phone.waitFor(() -> game.hero.state == 0);
   }

   @Test
   public void c_aTrapIsPushedAlongUpToItsLimit() throws Exception {
      TileTrap trap = game.traps[0];
      for(int push = 0; push < 3; ++push) {
         Phone.place(game, trap.x - 30, 216);
         Phone.down(Phone.RIGHT);
         Thread.sleep(500);
         Phone.up(Phone.RIGHT);
         Phone.waitFor(() -> trap.phase < 0);
         // Each push moves the trap 18 pixels right, up to 603: 585, then 603, then min(603, 621)
         // = 603. The tile under its new place must read solid (-1).
         assertEquals(Math.min(603, 585 + 18 * push), trap.x);
         assertEquals(-1, game.levelData.tileAt(trap.x, trap.y));
      }
   }

   @Test
   public void d_aBlockTurnsOverAndOpensOrClosesTheGate() throws Exception {
      Phone.place(game, 657, 216);
      // Per Block, FIRE by the lever turns it over. Inactive opens the gate, so the tile at 729,
      // 200 reads empty (-2); active closes it again to solid (-1).
      Phone.press(Phone.FIRE);
      assertFalse(game.blocks[0].active);
      assertEquals(-2, game.levelData.tileAt(729, 200));
      Phone.press(Phone.FIRE);
      assertTrue(game.blocks[0].active);
      assertEquals(-1, game.levelData.tileAt(729, 200));
   }

   @Test
   public void e_theMenuTogglesSoundOpensHelpAndCloses() throws Exception {
      // SOFT_RIGHT opens the menu and UP turns sound off. '3' opens help, DOWN scrolls the help by
      // -20, and FIRE closes help and menu together. '0' closes a menu on its own.
      Phone.press(Phone.SOFT_RIGHT);
      assertTrue(game.menuOpen);
      Phone.press(Phone.UP);
      assertFalse(game.soundEnabled);
      Phone.press('3');
      assertTrue(game.helpOpen);
      Phone.press(Phone.DOWN);
      assertEquals((short)-20, Phone.field(game, "helpOffset"));
      Phone.press(Phone.FIRE);
      assertFalse(game.helpOpen || game.menuOpen);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.press('0');
      assertFalse(game.menuOpen);

      // The HUD: health bar, lives, the time dial and MENU.
      Image screen = Image.createImage(Screen.width, Screen.height);
      game.paintScreen(screen.getGraphics(), true);
      int[] pixel = new int[1];
      int[][] expected = {{2, 2, 0xFF0000}, {54, 2, 0xFFFF00}, {25, 11, 0x6CF9FE}, {172, 210, 0xFFFFFF}};
      for(int[] point : expected) {
         screen.getRGB(pixel, 0, 1, point[0], point[1], 1, 1);
         // Only the RGB bits are compared, since getRGB also returns alpha.
         assertEquals(point[2], pixel[0] & 0xFFFFFF);
      }
   }

   @Test
   public void f_eachLevelEndsAndTheLastShowsTheClosingCaptions() throws Exception {
      // Levels 0 and 2 end when their last, enraged, enemy is bitten.
      bite(game.enemies[game.enemyCount - 1]);
      // A key pressed while the level is swapped is dropped.
      Phone.waitFor(() -> game.hero == null);
      // The UP press arrives while the hero is null; BaseScreen.dispatch drops any
      // RuntimeException it raises, and play goes on to the next level.
      Phone.press(Phone.UP);
      Phone.waitFor(() -> game.levelIndex == 1);
      Phone.enter(game);
      // Levels 1 and 3 end when the hero is put at the points 100, 72 and 560, 72.
      Phone.place(game, 100, 72);
      Phone.waitFor(() -> game.levelIndex == 2);
      Phone.enter(game);
      bite(game.enemies[game.enemyCount - 1]);
      Phone.waitFor(() -> game.levelIndex == 3);
      Phone.enter(game);
      Phone.place(game, 560, 72);
      // Finishing level 3 shows captions 33 and 34, and the press after 34 returns to the title.
      Phone.waitFor(() -> game.captionShown && game.captionIndex == 33);
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(34, game.captionIndex);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitFor(() -> Phone.shown() instanceof TitleScreen);
   }

   private static void bite(Enemy enemy) throws Exception {
      // Only an enraged enemy is used here. A bitten enraged enemy is expected to reach state 9,
      // where HeroTest's ordinary one reaches 7.
      assertTrue(enemy.enraged);
      Phone.pause(game);
      enemy.state = 1;
      game.hero.posX = enemy.posX - 8;
      game.hero.posY = enemy.posY;
      game.hero.state = 0;
      game.menuOpen = false;
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> enemy.state == 9);
   }
}
