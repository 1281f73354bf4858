/*
 * Describes one on-screen element with an optional image and optional outlined text. setSize and
 * layout fix its rectangle, with layout placing it inside an area by anchor through GameUtil, and
 * draw paints the image first and then the text on top. insertSlots grows or shrinks a widget
 * array around an index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {
    public static byte TYPE_NONE = 0;
    public static byte TYPE_CONFIRM = 1;
    public static byte TYPE_BACK = 2;
    public static byte ALIGN_BOTTOM = 4;
    public static byte ALIGN_MIDDLE = 5;
    public byte type;
    public short screenX;
    public short screenY;
    public short width;
    public short height;
    public String text;
    public int fontSize;
    public short outlineStyle;
    public byte textAnchor;
    public int textColor;
    public int outlineColor;
    public Image image;
    public byte imageTransform;
    public byte imageAnchor;
    public boolean visible;

    public Widget(int widgetType, Image image) {
        this.type = TYPE_NONE;
        this.text = null;
        this.fontSize = 8;
        this.outlineStyle = 495;
        this.textAnchor = 3;
        this.textColor = -1;
        this.outlineColor = -16777216;
        this.image = null;
        this.imageTransform = 0;
        this.imageAnchor = 3;
        this.visible = true;
        this.type = (byte)widgetType;
        this.image = image;
    }

    public final void setSize(int width, int height) {
        this.width = (short)width;
        this.height = (short)height;
    }

    /**
     * screenX and screenY stay 0 until this runs.
     */
    public final void layout(int areaX, int areaY, int areaWidth, int areaHeight, int anchor) {
        screenX = (short)GameUtil.alignX(width, areaX, areaWidth, anchor);
        screenY = (short)GameUtil.alignY(height, areaY, areaHeight, anchor);
    }

    public final void draw(Graphics g) {
        if(visible) {
            if(image != null) {
                GameUtil.drawClipped(g, image, screenX, screenY, width, height, imageTransform, imageAnchor);
            }

            if(text != null) {
                int fs = GameUtil.font.getSize();
                // The font size is shared through GameUtil, so it is switched only when it differs
                // and is restored after drawing, which keeps later text at the caller's size.
                if(fontSize != fs) {
                    GameUtil.setFontSize(fontSize);
                }

                GameUtil.drawText(g, text, textColor, outlineColor, screenX, screenY, width, height, outlineStyle, textAnchor);
                if(fontSize != fs) {
                    GameUtil.setFontSize(fs);
                }
            }
        }
    }

    // Returns a copy with count empty slots inserted at index (or -count slots removed there)
    public static final Widget[] insertSlots(Widget[] widgets, int index, int count) {
        // Example: 5 widgets, index 2, count 2 gives 7 slots, with slots 2 and 3 null; count -1 at
        // index 2 gives 4 slots, with the old index 2 dropped. Count 0 returns a plain copy.
        int n = widgets.length;
        Widget[] out = new Widget[n + count];
        System.arraycopy(widgets, 0, out, 0, index);
        if(count > 0) {
            System.arraycopy(widgets, index, out, index + count, n - index);
        } else {
            System.arraycopy(widgets, index - count, out, index, n + count - index);
        }

        return out;
    }
}
