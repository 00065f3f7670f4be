/*
 * Plays the save path in order on a phone with no save yet. The menu hides continue, starting a
 * new game writes the save, a lost life returns the hero to the saved spot, and leaving the level
 * brings continue back. The methods run in name order and depend on each other through the running
 * game.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The saved game, from a phone that has none yet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

   /**
    * Set by b and used by c, which keeps the same level running.
    */
   private static GameScreen game;

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      Phone.toMenu();
   }

   @Test
   public void a_continueStaysHiddenBeforeAnyGameWasSaved() throws Exception {
      assertEquals((short)1, Phone.field(Phone.title(), "firstItem"));
      assertEquals((short)1, Phone.field(Phone.title(), "cursor"));
   }

   @Test
   public void b_aNewGameSavesWhenTheLevelStarts() throws Exception {
      game = Phone.play(1);
      SaveData save = new SaveData("game.cfg");
      save.open();
      DataInputStream input = save.reader();
      // The save holds the level, then the hero's start x and y.
      assertEquals(0, input.readShort());
      assertEquals(30, input.readShort());
      assertEquals(216, input.readShort());
      save.close();
   }

   @Test
   public void c_aLostLifeBringsTheHeroBackToTheSavedPlace() throws Exception {
      // Onto the deadly tile at column 14.
      Phone.place(game, 260, 216);
      // The wait ends once a life is gone and the hero stands again after the respawn.
      Phone.waitFor(() -> game.hero.lives == 2 && game.hero.state == 0);
      assertEquals(30, game.hero.posX);
      assertEquals(216, game.hero.posY);
   }

   @Test
   public void d_continueAppearsBackAtTheMenu() throws Exception {
      Phone.press(Phone.SOFT_RIGHT);
      Phone.press('1');
      Phone.waitFor(() -> Phone.shown() instanceof TitleScreen);
      // firstItem 0 means the menu now starts at the continue item.
      Phone.waitFor(() -> (Short)Phone.field(Phone.title(), "firstItem") == 0);
   }
}
