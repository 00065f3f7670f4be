/*
 * Walks through the title screen in one MIDlet run: the logo, the press screen's music toggle,
 * menu cursor wrapping, the music, help and about items, and finally exit. Methods run in name
 * order and each relies on where the previous one left the cursor and page. The two e_ tests run
 * with help before text, and the text test leaves the title untouched. Fields are read by
 * reflection after each key press, and each press sleeps long enough for the screen to act on it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title's jobs, in the order a player meets them in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

   /**
    * Recorded during setup, because the logo frames pass while the game starts and a later test
    * could no longer see them.
    */
   private static boolean logoShown;

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      // The logo's last frame shows before the press screen.
      Phone.waitFor(() -> (Short)Phone.field(Phone.title(), "phase") == 3);
      // The wait also ends if the phase moves on, so a logo that never reaches frame 2 fails the
      // assertion instead of timing out.
      Phone.waitFor(() -> (Integer)Phone.field(Phone.title(), "logoFrame") >= 2 || (Short)Phone.field(Phone.title(), "phase") != 3);
      logoShown = (Integer)Phone.field(Phone.title(), "logoFrame") >= 2;
   }

   @Test
   public void a_startShowsTheLogoThenThePressScreen() throws Exception {
      assertTrue(logoShown);
      Phone.waitFor(() -> (Short)Phone.field(Phone.title(), "introStep") >= 6);
      assertEquals((short)0, Phone.field(Phone.title(), "phase"));
      assertTrue((Boolean)Phone.field(Phone.title(), "onPressScreen"));
      // By the press screen the logo image has been released.
      assertNull(Phone.field(Phone.title(), "logo"));
   }

   @Test
   public void b_pressScreenTogglesMusicAndFireOpensTheMenuWithMusic() throws Exception {
      assertFalse((Boolean)Phone.field(Phone.title(), "musicOn"));
      Phone.press(Phone.UP);
      assertTrue((Boolean)Phone.field(Phone.title(), "musicOn"));
      Phone.press(Phone.DOWN);
      assertFalse((Boolean)Phone.field(Phone.title(), "musicOn"));
      // Music is left on, so the menu opens playing menu.mid.
      Phone.press(Phone.UP);
      Phone.toMenu();
      assertEquals("menu.mid", ((String[])Phone.field(SoundHelper.class, "soundNames"))[0]);
      assertNotNull(Phone.field(SoundHelper.class, "player"));
   }

   @Test
   public void c_menuCursorWrapsAndContinueStaysHiddenWithoutASave() throws Exception {
      // firstItem 1 hides item 0, continue, so the cursor starts at item 1.
      assertEquals((short)1, Phone.field(Phone.title(), "firstItem"));
      assertEquals((short)1, Phone.field(Phone.title(), "cursor"));
      Phone.press(Phone.UP);
      // Up from the first shown item wraps to the last item, 5, and down from 5 wraps back to 1,
      // never to the hidden 0.
      assertEquals((short)5, Phone.field(Phone.title(), "cursor"));
      Phone.press(Phone.DOWN);
      assertEquals((short)1, Phone.field(Phone.title(), "cursor"));
      Phone.press(Phone.DOWN);
      assertEquals((short)2, Phone.field(Phone.title(), "cursor"));
   }

   @Test
   public void d_musicItemTogglesMusic() throws Exception {
      // The cursor is on item 2, music, so each fire press toggles the music and starts or drops
      // the player.
      Phone.press(Phone.FIRE);
      assertFalse((Boolean)Phone.field(Phone.title(), "musicOn"));
      assertNull(Phone.field(SoundHelper.class, "player"));
      Phone.press(Phone.FIRE);
      assertTrue((Boolean)Phone.field(Phone.title(), "musicOn"));
      assertNotNull(Phone.field(SoundHelper.class, "player"));
   }

   @Test
   public void e_helpScrollsAndAboutOpensAndFireReturns() throws Exception {
      Phone.press(Phone.DOWN);
      // Item 3 opens help as page 1.
      Phone.press(Phone.FIRE);
      assertEquals((short)1, Phone.field(Phone.title(), "page"));
      Phone.press(Phone.DOWN);
      assertEquals((short)-10, Phone.field(Phone.title(), "scrollY"));
      // A held key scrolls on with each repeat.
      Phone.hold(Phone.DOWN, 3);
      // The press and its three repeats each scroll 10 pixels, giving -10 - 40 = -50.
      assertEquals((short)-50, Phone.field(Phone.title(), "scrollY"));
      Phone.press(Phone.UP);
      assertEquals((short)-40, Phone.field(Phone.title(), "scrollY"));
      Phone.press(Phone.FIRE);
      assertEquals((short)0, Phone.field(Phone.title(), "page"));
      Phone.press(Phone.DOWN);
      // Item 4 opens page 2, about.
      Phone.press(Phone.FIRE);
      assertEquals((short)2, Phone.field(Phone.title(), "page"));
      Phone.press(Phone.FIRE);
      assertEquals((short)0, Phone.field(Phone.title(), "page"));
   }

   @Test
   public void e_textAndFourColourFramesDrawWhateverTheyHold() throws Exception {
      Graphics graphics = Image.createImage(176, 220).getGraphics();
      // A char above 255 has no glyph in the font.
      BitmapFont.drawText(graphics, 88, 10, Graphics.HCENTER, BitmapFont.wrapText("1 \u20ac 2 \u2019 3", 176));
      // 181x181 pixels at four a byte fill 8191 bytes, three pixels more than the frame holds.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream frames = new DataOutputStream(bytes);
      frames.writeByte(3);
      frames.writeShort(1);
      frames.write(new byte[4]);
      frames.writeShort(181);
      frames.writeShort(181);
      frames.write(new byte[8191]);
      SpriteFrames sprite = new SpriteFrames(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      // There is no assertion: the test passes if wrapping, drawing and releasing throw nothing.
      sprite.drawFrame(graphics, 0, 0, 0, 0, 0);
      sprite.release();
   }

   @Test
   public void f_exitEndsTheMidlet() throws Exception {
      // After the about page the cursor is still on 4, so down moves it to 5, exit.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != AppControl.instance);
   }
}
