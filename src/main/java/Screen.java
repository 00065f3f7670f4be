/**
 * The size of the full-screen canvas, taken when the first screen is made.
 */
public final class Screen {

   public static int width;
   public static int height;
   public static int centerX;
   public static int centerY;
}
