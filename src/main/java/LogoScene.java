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
      GameState.logoHoldFrames = 100;
      GameUtil.preloadPak(this.logoPath);
      this.lastLogoIndex = GameUtil.logoPaths.length - 2;
   }

   public final void init() {
      this.logoImage = GameUtil.loadDialogImage(GameState.stageIndex);
      try {
         this.pixelBuffer = new int[1];
         this.logoImage.getRGB(this.pixelBuffer, 0, 1, 0, 0, 1, 1);
         this.logoColor = this.pixelBuffer[0];
      } catch (Exception e) {
         this.logoColor = -65536;
      }

      this.frameCounter = 0;
   }

   public final void update() {
      if(this.frameCounter >= 20 || GameState.isKeyPressed(-1)) {
         if(GameState.stageIndex < this.lastLogoIndex - 1) {
            GameState.setStage(GameState.stageIndex + 1);
         } else {
            GameState.stateIndex = GameUtil.transformText(GameUtil.readPakEntry(this.lastLogoIndex));
            GameUtil.clearCache();
            GameState.changeState(2);
         }
      }

      ++this.frameCounter;
   }

   public final void paint(Graphics graphics) {
      if(this.logoImage != null) {
         GameState.drawBackground(graphics, this.logoColor);
         GameUtil.drawAnchored(graphics, this.logoImage, 0, 0, GameState.boxWidth, GameState.boxHeight, 0, 3);
      }

   }
}
