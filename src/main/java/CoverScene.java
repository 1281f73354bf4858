/*
 * Runs the title screen: the constructor loads two cover images and plays sound 3, update handles
 * input each tick and paint draws the frame. Behaviour follows GameState.sceneId: in 0 any key
 * moves on, in 1 a menu driven by GameState.updateState starts a new game or loads slot 1.
 * GameState.paused, set when the MIDlet is paused, overrides both and shows a resume prompt until
 * input arrives.
 */
import javax.microedition.lcdui.Graphics;

public final class CoverScene implements Scene {
    public ImageList layer;
    private boolean waitingForKey;

    public CoverScene() {
        // Payment images left from an earlier scene are dropped before the cover bank is loaded.
        if(GameState.paymentImages != null) {
            GameState.paymentImages.clear();
        }
        GameUtil.loadImageBank("/cover.pak");
        layer = new ImageList();
        // Images 0 and 1 must be taken from the bank before clearImageBank runs; paint uses 0 as
        // the blinking prompt and 1 as the centred cover.
        for(int i=0;i<2;i++){
            layer.add(GameUtil.getImage(i));
        }
        GameUtil.clearImageBank();
        GameState.loadStage(0, GameState.loading ? GameUtil.loadTarget : 0, 100);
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

            // Any key, or a widget of type ALIGN_MIDDLE or TYPE_BACK, resumes play and restarts
            // the music.
            if(GameState.justPressed(-1) || GameState.hasWidgetOfType(Widget.ALIGN_MIDDLE) || GameState.hasWidgetOfType(Widget.TYPE_BACK)) {
                GameState.paused = false;
                waitingForKey = false;
                SoundPlayer.play(3);
            }
            return;
        }

        switch(GameState.sceneId) {
        case 0:
            if(GameState.justPressed(-1)) {
                GameState.setPendingArgAndTransition(1);
            }
            break;
        case 1:
            switch(GameState.updateState()) {
            case -2:
                GameState.setPendingArgAndTransition(0);
                break;
            // Result 3 starts a new game: default values are written to the save fields and stored
            // in slot 1 before moving to scene 6.
            case 3:
                GameState.transitionToWithArg(6, 6);
                GameState.setSaveGameInt(1, 29);
                GameState.setSaveGameInt(10, 0);
                GameState.setSaveGameInt(2, 123);
                GameState.setSaveGameInt(4, 100);
                GameState.setSaveGameInt(5, 0);
                GameState.setSaveGameInt(6, 1);
                GameState.setSaveGameInt(11, 0);
                GameState.setSaveGameInt(12, 0);
                GameState.saveSlot(1);
                GameState.transitionToWithArg(6, 0);
                break;

            case 4:
                GameState.transitionToWithArg(6, 0);
                GameState.loadSlot(1);
                break;
            }
            break;
        default:
            break;
        }

        // Runs every 20th tick; play starts only when no player is active, so this restarts the
        // music once it has ended.
        if(GameUtil.tick % 20 != 0) {
            return;
        }

        SoundPlayer.play(3);
    }

    public final void paint(Graphics g) {
        GameState.fillScreen(g, -16777216);
        // The shift binds tighter than &, so this tests bit screenState of 25, which is true for
        // screenState 0, 3 or 4.
        if(GameState.sceneId == 0 || GameState.sceneId == 1 && (1 << GameState.screenState & 25) != 0) {
            GameState.fillScreen(g, -16777216);            
        }
        paintCover(g);
        if(waitingForKey) {
            SoundPlayer.stopAndRewind();
            GameUtil.fillColorRect(g, GameState.originX, GameState.originY + (GameState.screenHeight >> 1) - 10, GameState.screenWidth, 20, -16777216);
            GameUtil.drawText(g, "按任意键继续", -1, -16777216, GameState.originX, GameState.originY, GameState.screenWidth, GameState.screenHeight, 0, 3);
            return;
        }

        switch(GameState.sceneId) {
        case 0:
            // Blinking prompt
            if(GameUtil.tick % 10 <7) {
                layer.drawClipped(g, 0, GameState.originX, GameState.originY - 30, GameState.screenWidth, GameState.screenHeight, 0, Graphics.BOTTOM|Graphics.HCENTER);
            }
            break;
        case 1:
            GameState.drawScreen(g);
            break;
        }
    }

    private final void paintCover(Graphics g) {
        layer.drawClipped(g, 1, GameState.originX, GameState.originY, GameState.screenWidth, GameState.screenHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
       
    }
}
