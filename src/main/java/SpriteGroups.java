/**
 * Keeps twelve static sprite lists indexed by group number, grown and shrunk through
 * Sprite.resizeArray. It also provides box collision tests between sprites and a two-way next
 * link. All list state is static, so constructing any instance resets every group to empty.
 * removeSprite finds a sprite by identity, scanning from the end, and leaves the group unchanged
 * if the sprite is absent.
 */
public final class SpriteGroups {
   public static Sprite[][] spriteGroups;

   public SpriteGroups() {
      initialize();
   }

   public static void addSprite(int group, Sprite sprite) {
      int length = spriteGroups[group].length;

      spriteGroups[group] = Sprite.resizeArray(spriteGroups[group], length, 1);
      spriteGroups[group][length] = sprite;
   }

   public static void prependSprite(int group, Sprite sprite) {
      spriteGroups[group] = Sprite.resizeArray(spriteGroups[group], 0, 1);
      spriteGroups[group][0] = sprite;
   }

   public static void removeSpriteAt(int group, int index) {
      spriteGroups[group] = Sprite.resizeArray(spriteGroups[group], index, -1);
   }

   public final void removeSprite(int group, Sprite sprite) {
      int index = spriteGroups[group].length;

      do {
         if(--index < 0) {
            return;
         }
      } while(sprite != spriteGroups[group][index]);

      removeSpriteAt(group, index);
   }

   private static void initialize() {
      spriteGroups = new Sprite[12][0];
   }

   public static final boolean spritesCollide(Sprite first, int firstBox, Sprite second, int secondBox) {
      // Sprites whose y values differ by 25 or more never collide. Otherwise each sprite's box,
      // offset by its position, is tested with RectUtils.overlaps.
      return Math.abs(first.y - second.y) >= 25?false:RectUtils.overlaps(first.x + first.getX(firstBox), first.y + first.getY(firstBox), first.getWidth(firstBox), first.getHeight(firstBox), second.x + second.getX(secondBox), second.y + second.getY(secondBox), second.getWidth(secondBox), second.getHeight(secondBox));
   }

   public static final boolean spritesBoundsOverlap(Sprite first, int firstBox, Sprite second, int secondBox) {
      return RectUtils.overlaps(first.x + first.getX(firstBox), first.y + first.getY(firstBox), first.getWidth(firstBox), first.getHeight(firstBox), second.x + second.getX(secondBox), second.y + second.getY(secondBox), second.getWidth(secondBox), second.getHeight(secondBox));
   }

   public static final byte[] collideAll(Sprite sprite, int box, Sprite[] others, int otherBox, boolean firstOnly) {
      byte[] hits = new byte[0];
      byte index;

      // The scan starts at the last index and each hit is inserted at the front, so the indices
      // come out ascending. With firstOnly, only the highest hitting index is returned. Indices
      // are bytes, so arrays of up to 128 entries are scanned whole.
      for(int remaining = others.length; (index = (byte)(remaining - 1)) >= 0; remaining = index) {
         if(checkCollision(sprite, box, others[index], otherBox)) {
            hits = GameUtil.resizeBytes(hits, 0, 1);
            hits[0] = index;
            if(firstOnly) {
               return hits;
            }
         }
      }

      return hits;
   }

   private static boolean checkCollision(Sprite first, int firstBox, Sprite second, int secondBox) {
      return spritesCollide(first, firstBox, second, secondBox);
   }

   public static final boolean linkSprites(Sprite first, Sprite second) {
      first.next = second;
      second.next = first;
      return true;
   }

   public static final boolean unlinkSprite(Sprite sprite) {
      // sprite.next must be set, as after linkSprites, and the link is cleared on both sides.
      sprite.next.next = null;
      sprite.next = null;
      return true;
   }
}
