/**
 * Tests whether two rectangles strictly overlap; touching edges or non-positive sizes give false.
 */
public final class RectUtils {
   public static final boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      return width1 > 0 && height1 > 0 && width2 > 0 && height2 > 0 && x1 < x2 + width2 && x2 < x1 + width1 && y1 < y2 + height2 && y2 < y1 + height1;
   }
}
