/*
 * Plays a phone whose record store already holds a saved game on level 3. Checks that the title
 * menu offers Continue and resumes there, that the kind 3 enemy shoots, and that the hero's three
 * powers work. The tests share one static game and run in the name order fixed below, so each
 * starts from where the last one left the hero.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A phone whose store an earlier run left with a game saved on the last level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

   private static GameScreen game;

   @BeforeClass
   public static void start() throws Exception {
      Phone.startWithSave(3);
      Phone.toMenu();
   }

   @Test
   public void a_continueShowsAndResumesAtTheSavedLevel() throws Exception {
      // A firstItem of 0 is taken as Continue being listed first, since a save was found.
      assertEquals((short)0, Phone.field(Phone.title(), "firstItem"));
      Phone.press(Phone.UP);
      game = Phone.play(0);
      assertEquals(3, game.levelIndex);
   }

   @Test
   public void b_shootersHitAlongAClearRow() throws Exception {
      Enemy shooter = game.enemies[0];
      assertEquals(3, shooter.kind);
      // Waits until the shooter heads right while still left of x 200, so a hero set 60 pixels
      // ahead of it on the same row is in its line of fire.
      Phone.waitFor(() -> shooter.movingRight && shooter.posX < 200);
      Phone.place(game, shooter.posX + 60, 216);
      Phone.waitFor(() -> game.hero.health < 20);
   }

   @Test
   public void c_powersCycleAndRunOnTheTimeDial() throws Exception {
      Phone.place(game, 400, 216);
      // Health is refilled so that damage from the previous test cannot end the life while the
      // powers run.
      game.hero.health = 20;
      Phone.press(Phone.POUND);
      assertEquals(1, game.hero.comboIndex);
      Phone.press(Phone.POUND);
      assertEquals(2, game.hero.comboIndex);

      // Power 2 flies in eight directions until the time runs out.
      Phone.press(Phone.STAR);
      Phone.waitFor(() -> game.hero.state == 13);
      Phone.down(Phone.UP);
      Phone.waitFor(() -> game.hero.posY < 190);
      Phone.up(Phone.UP);
      // Key '3' is index 5 in BaseScreen's keypad string, action up-right, so holding it is
      // expected to carry the flying hero more than 20 pixels right.
      Phone.down('3');
      int x = game.hero.posX;
      Phone.waitFor(() -> game.hero.posX > x + 20);
      Phone.up('3');
      // Cutting the time dial to 20 makes the flight end soon, and the hero is expected back in
      // state 0 only once the time is spent.
      game.hero.timeLeft = 20;
      Phone.waitFor(() -> game.hero.state == 0);
      assertTrue(game.hero.timeLeft <= 0);

      // Power 0 hovers.
      Phone.place(game, 400, 216);
      game.hero.timeLeft = 30;
      Phone.press(Phone.POUND);
      assertEquals(0, game.hero.comboIndex);
      Phone.press(Phone.STAR);
      Phone.waitFor(() -> game.hero.state == 17);
      Phone.waitFor(() -> game.hero.state == 0);

      // Power 1 passes through walls and ends when * is pressed again.
      game.hero.timeLeft = 360;
      Phone.press(Phone.POUND);
      Phone.press(Phone.STAR);
      Phone.waitFor(() -> game.hero.state == 15);
      Phone.press(Phone.STAR);
      Phone.waitFor(() -> game.hero.state == 0);
   }
}
