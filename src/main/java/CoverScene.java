import javax.microedition.lcdui.Graphics;

public final class CoverScene implements Scene {
    public ImageList layer;
    private boolean waitingForKey;

    public CoverScene() {
        int[] palette = new int [] {
                0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFF1F1EF, 0xFFE5E5E4, 0xFFA2A29F, 
                0xFF878786, 0xFF464645, 0xFF262625, 0xFF000000
        };
        if(GameState.imageCache != null) {
            GameState.imageCache.clear();
        }
        GameUtil.loadPak("/cover.pak");
        layer = new ImageList();
        for(int i=0;i<2;i++){
            layer.add(GameUtil.loadImage(i));
            new StringBuffer("images:  ").append(i).toString();
        }
        GameUtil.flushCache();
        GameState.playSound(0, GameState.soundOn? GameUtil.volumeLevel: 0, 100);
        SoundPlayer.stopAndRewind();
        SoundPlayer.play(3);
            
    }

    public final void init() {
    }

    public final void update() {
        if(GameState.paused) {
            if(!waitingForKey) {
                waitingForKey = true;
            }

            if(GameState.isKeyPressed(-1) || GameState.wasPressed(Widget.ALIGN_MIDDLE) || GameState.wasPressed(Widget.ALIGN_END)) {
                GameState.paused = false;
                waitingForKey = false;
                SoundPlayer.play(3);
            }
            return;
        }

        switch(GameState.scene) {
        case 0:
            if(GameState.isKeyPressed(-1)) {
                GameState.goToScene(1);
            }
            break;
        case 1:
            switch(GameState.getMenuChoice()) {
            case -2:
                GameState.goToScene(0);
                break;
            case 3:
                GameState.setValue(6, 6);
                GameState.setStat(1, 29);
                GameState.setStat(10, 0);
                GameState.setStat(2, 123);
                GameState.setStat(4, 100);
                GameState.setStat(5, 0);
                GameState.setStat(6, 1);
                GameState.setStat(11, 0);
                GameState.setStat(12, 0);
                GameState.startLevel(1);
                GameState.setValue(6, 0);
                break;

            case 4:
                GameState.setValue(6, 0);
                GameState.enterScene(1);
                break;
            }
            break;
        default:
            break;
        }

        if(GameUtil.frameCount % 20 != 0) {
            return;
        }

        SoundPlayer.play(3);
    }

    public final void paint(Graphics g) {
        GameState.drawBackground(g, -16777216);
        if(GameState.scene == 0 || GameState.scene == 1 && (1 << GameState.stage & 25) != 0) {
            GameState.drawBackground(g, -16777216);            
        }
        paintCover(g);
        if(waitingForKey) {
            SoundPlayer.stopAndRewind();
            GameUtil.fillRect(g, GameState.viewX, GameState.viewY + (GameState.viewHeight >> 1) - 10, GameState.viewWidth, 20, -16777216);
            GameUtil.drawText(g, "按任意键继续", -1, -16777216, GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight, 0, 3);
            return;
        }

        switch(GameState.scene) {
        case 0:
            // Blinking prompt
            if(GameUtil.frameCount % 10 <7) {
                layer.drawClipped(g, 0, GameState.viewX, GameState.viewY - 30, GameState.viewWidth, GameState.viewHeight, 0, Graphics.BOTTOM|Graphics.HCENTER);
            }
            break;
        case 1:
            GameState.drawOverlay(g);
            break;
        }
    }

    private final void paintCover(Graphics g) {
        layer.drawClipped(g, 1, GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
       
    }
}
