/*
 * Drives the hero and the enemies of the first level with key presses and by setting their fields
 * directly. It then checks positions, states, health and the time dial against values known for
 * that map. One static game is shared and the alphabetical names fix the order, so each test
 * starts from the hero and enemies the last one left. c_ alone builds its own Actor and needs no
 * game.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero's and the enemies' jobs, played on the first level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroTest {

   private static GameScreen game;

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      Phone.toMenu();
      game = Phone.play(1);
   }

   /** Holds a key for some ticks and returns the highest point (least y) the hero reached. */
   private static int hold(int keyCode, int millis) throws Exception {
      int top = game.hero.posY;
      Phone.down(keyCode);
      // Samples the hero's y every 5 ms for millis plus 800 ms. The key is released once millis
      // have passed, and the extra time lets a jump land before the least y is returned.
      for(long start = System.currentTimeMillis(); System.currentTimeMillis() < start + millis + 800; Thread.sleep(5)) {
         if(System.currentTimeMillis() > start + millis) {
            Phone.up(keyCode);
         }
         top = Math.min(top, game.hero.posY);
      }
      return top;
   }

   @Test
   public void a_heroWalksJumpsCrouchesLooksFallsAndStopsAtWallsAndCeilings() throws Exception {
      Phone.place(game, 30, 216);
      // A plain jump on open ground must rise more than 18 pixels above 216 and land back at the
      // same x and y, since UP alone gives no sideways move.
      assertTrue(hold(Phone.UP, 300) < 198);
      assertEquals(30, game.hero.posX);
      assertEquals(216, game.hero.posY);
      // Under the overhang at row 8 the head meets the ceiling well before the top of a jump.
      Phone.place(game, 80, 216);
      assertTrue(hold(Phone.UP, 300) > 200);
      Phone.place(game, 100, 216);
      hold(Phone.RIGHT, 1000);
      assertEquals("stopped by the wall at column 8", 135, game.hero.posX);
      Phone.place(game, 30, 216);
      // '3' maps to action 5, up-right, so this jump carries the hero past x 50 and back onto the
      // same ground.
      assertTrue(hold('3', 300) < 216);
      assertTrue(game.hero.posX > 50);
      assertEquals(216, game.hero.posY);

      Phone.down(Phone.DOWN);
      // Held DOWN is expected to bring state 8 and move the view's scrollY below -20; releasing it
      // sets both back.
      Phone.waitFor(() -> game.hero.state == 8 && game.scrollY < -20);
      Phone.up(Phone.DOWN);
      Phone.waitFor(() -> game.hero.state == 0 && game.scrollY == 0);
      Phone.down('7');
      // '7' and '9' are actions 6 and 7, down-left and down-right; each shifts scrollX by 72, with
      // left giving +72 and right -72.
      Phone.waitFor(() -> (Integer)Phone.field(game, "scrollX") == 72);
      Phone.up('7');
      Phone.down('9');
      Phone.waitFor(() -> (Integer)Phone.field(game, "scrollX") == -72);
      Phone.up('9');

      // Dropped from y 100, the hero is expected to fall and stand on the ground at 216.
      Phone.place(game, 30, 100);
      Phone.waitFor(() -> game.hero.posY == 216 && game.hero.state == 0);
   }

   @Test
   public void b_heroGrabsALedgeAndClimbsIt() throws Exception {
      Phone.place(game, 135, 216);
      Phone.press(Phone.UP);
      // From x 135 against the wall, UP is expected to grab the ledge (state 9) with the hero
      // hanging at y 190. A second UP climbs him onto the top at y 144.
      Phone.waitFor(() -> game.hero.state == 9);
      assertEquals(190, game.hero.posY);
      Phone.press(Phone.UP);
      Phone.waitFor(() -> game.hero.state == 0);
      assertEquals(144, game.hero.posY);
      assertTrue(game.hero.posX >= 144);
   }

   @Test
   public void c_leftFacingFramesAreDrawnMirrored() throws Exception {
      // A 2 by 1 frame: white on the left, black on the right.
      byte[] frame = {1, 0, 1, 0, 2, 0, 1, (byte)255, 0};
      Actor actor = new Actor();
      actor.frames = new SpriteFrames(new DataInputStream(new ByteArrayInputStream(frame)));
      // Sequence {100} selects frame 0 mirrored, because drawSprite draws any frame from 100 up
      // with FLIP_HORIZONTAL. So the white pixel must end up on the right and the black one on the
      // left.
      actor.setSequence(new short[] {100});
      Image image = Image.createImage(2, 1);
      actor.drawSprite(image.getGraphics(), 0, 0, 0);
      int[] pixels = new int[2];
      image.getRGB(pixels, 0, 2, 0, 0, 2, 1);
      assertEquals(0xFF000000, pixels[0]);
      assertEquals(0xFFFFFFFF, pixels[1]);
   }

   @Test
   public void d_enemiesWalkTurnWakeAndAttack() throws Exception {
      Phone.place(game, 30, 216);
      Enemy thrower = game.enemies[0];
      Phone.waitFor(() -> thrower.movingRight);
      Phone.waitFor(() -> thrower.movingLeft);
      // After one turn the thrower should still be on its patrol, between x 297 and 351.
      assertTrue(thrower.posX <= 351 && thrower.posX >= 297);

      // Kind 0 wakes facing the hero and throws its torch at him.
      Phone.waitFor(() -> thrower.movingLeft && thrower.posX < 330);
      // Set 40 pixels left of the thrower while it walks left, the hero stands in front of it. The
      // torch shooter leaving state 0 marks the throw.
      Phone.place(game, thrower.posX - 40, 216);
      Phone.waitFor(() -> thrower.shooter.state != 0);
      Phone.waitFor(() -> game.hero.health < 20);

      // Kind 1 hurts a hero walking towards it.
      Enemy biter = game.enemies[1];
      Phone.waitFor(() -> biter.movingRight && biter.posX < 230);
      Phone.place(game, biter.posX + 50, 216);
      game.hero.health = 20;
      // The test takes actionFlag 1 as the biter being ready; walking LEFT then moves the hero
      // into it.
      Phone.waitFor(() -> biter.actionFlag == 1);
      Phone.down(Phone.LEFT);
      Phone.waitFor(() -> game.hero.health < 20);
      Phone.up(Phone.LEFT);
   }

   @Test
   public void e_fireNextToAnEnemyBitesIt() throws Exception {
      Phone.waitFor(() -> game.hero.state == 0);
      Enemy enemy = game.enemies[0];
      // The game is paused while the fields are set. menuOpen is cleared so that FIRE reaches the
      // hero, since an open menu takes FIRE itself, as LevelTest shows.
      Phone.pause(game);
      enemy.state = 1;
      enemy.actionFlag = 0;
      game.hero.posX = enemy.posX - 8;
      game.hero.posY = enemy.posY;
      game.hero.health = 10;
      game.hero.timeLeft = 100;
      game.menuOpen = false;
      Phone.press(Phone.FIRE);
      // The bite is expected to give 5 health and 36 time: 10 becomes 15 and 100 becomes 136.
      Phone.waitFor(() -> enemy.state == 7);
      assertEquals(15, game.hero.health);
      assertEquals(136, game.hero.timeLeft);
   }

   @Test
   public void f_twoHitsTakeALifeAndTheHeroComesBackFromTheSave() throws Exception {
      Phone.place(game, 100, 216);
      int lives = game.hero.lives;
      // The first hit is expected to leave the life. The second, with health still down, costs it,
      // and the hero returns at x 30 with full health of 20.
      game.hero.takeDamage(false);
      Phone.waitFor(() -> game.hero.state == 0 || game.hero.state == 1);
      game.hero.takeDamage(true);
      Phone.waitFor(() -> game.hero.lives == lives - 1 && game.hero.state == 0);
      assertEquals(30, game.hero.posX);
      assertEquals(20, game.hero.health);

      // With no lives left the game ends and the menu returns.
      game.hero.lives = 1;
      game.hero.takeDamage(false);
      game.hero.takeDamage(false);
      Phone.waitFor(() -> Phone.shown() instanceof TitleScreen);
   }
}
