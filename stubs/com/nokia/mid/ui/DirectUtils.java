/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no package registry
 * serves. getDirectGraphics wraps a MIDP Graphics; drawImage turns the Nokia manipulation
 * (FLIP_HORIZONTAL, FLIP_VERTICAL, plus 90, 180 or 270 degrees counter-clockwise, flips first)
 * into the matching MIDP 2.0 transform and draws through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    // MIDP transforms for a clockwise rotation of 0, 90, 180, 270 degrees: plain, then mirrored
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                // a vertical flip is a horizontal one turned by 180 degrees
                int quarters = flipV ? 2 : 0;
                // counter-clockwise degrees become clockwise quarter turns
                quarters += (360 - (manipulation & 511) % 360) / 90;
                int transform = (flipH != flipV ? MIRRORED : PLAIN)[quarters % 4];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
