/*
 * Shows a series of logo images from the /logo.pak image bank, one per GameState.sceneId, each
 * over a filled background. The constructor loads the bank and sets lastLogoIndex from pakOffsets.
 * init takes the current image and samples its top-left pixel as the fill color. update moves on
 * after 20 frames or a key press: it requests the next sceneId, or after the last logo it reads
 * the help text, clears the bank and transitions to scene 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScene implements Scene {
   private int lastLogoIndex;
   private Image logoImage;
   private int logoColor;
   private int frameCounter;
   private String logoPath = "/logo.pak";
   private int[] pixelBuffer;

   public LogoScene() {
      GameState.frameDelay = 100;
      GameUtil.loadImageBank(this.logoPath);
      this.lastLogoIndex = GameUtil.pakOffsets.length - 2;
   }

   public final void init() {
      this.logoImage = GameUtil.getImage(GameState.sceneId);
      try {
         this.pixelBuffer = new int[1];
         this.logoImage.getRGB(this.pixelBuffer, 0, 1, 0, 0, 1, 1);
         this.logoColor = this.pixelBuffer[0];
      } catch (Exception e) {
         // When getRGB fails, a fixed color is used instead so paint still has a background to
         // fill.
         this.logoColor = -65536;
      }

      this.frameCounter = 0;
   }

   public final void update() {
      if(this.frameCounter >= 20 || GameState.justPressed(-1)) {
         if(GameState.sceneId < this.lastLogoIndex - 1) {
            GameState.setPendingArg(GameState.sceneId + 1);
         } else {
            GameState.helpText = GameUtil.decodeUtf8(GameUtil.readPakEntry(this.lastLogoIndex));
            GameUtil.clearImageBank();
            GameState.transitionTo(2);
         }
      }

      ++this.frameCounter;
   }

   public final void paint(Graphics graphics) {
      if(this.logoImage != null) {
         GameState.fillScreen(graphics, this.logoColor);
         GameUtil.drawClipped(graphics, this.logoImage, 0, 0, GameState.screenWidth, GameState.screenHeight, 0, 3);
      }

   }
}
