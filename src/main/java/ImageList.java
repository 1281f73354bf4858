/*
 * Holds a growable array of images and draws an entry by index, either directly at its top-left
 * corner or through GameUtil's region and clipping helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 简易图片列表类
 */
public final class ImageList {

    public Image[] images;

    public ImageList() {
        // Starting with an empty array means images is never null, so length reads and add work
        // straight away.
        clear();
    }

    public final int getImageWidth(int index) {
        return images[index].getWidth();
    }

    public final int getImageHeight(int index) {
        return images[index].getHeight();
    }

    public final void clear() {
        images = new Image[0];
    }

    public final void add(Image img) {
        // Each add allocates a new array one longer and copies the old entries over, so after
        // three adds images.length is 3 and valid indexes run 0 to 2.
        int imageLen = images.length;
        Image[] oldImages = images;

        images = new Image[imageLen + 1];

        System.arraycopy(oldImages, 0, images, 0, imageLen);
        images[imageLen] = img;
    }

    public final void drawImage(Graphics g, int index, int x, int y) {
        g.drawImage(images[index], x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawImageRegion(Graphics g, int index, int x, int y, int transform) {
        GameUtil.drawImageRegion(g, images[index], x, y, transform);
    }

    public final void drawClipped(Graphics g, int index, int x, int y, int w, int h, int transform, int anchor) {
        GameUtil.drawClipped(g, images[index], x, y, w, h, transform, anchor);
    }

}
