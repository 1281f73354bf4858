import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {
    public static byte ALIGN_START = 0;
    public static byte ALIGN_CENTER = 1;
    public static byte ALIGN_END = 2;
    public static byte ALIGN_BOTTOM = 4;
    public static byte ALIGN_MIDDLE = 5;
    public byte type;
    public short screenX;
    public short screenY;
    public short width;
    public short height;
    public String text;
    public int fontSize;
    public short wrapWidth;
    public byte textAlign;
    public int textColor;
    public int backgroundColor;
    public Image image;
    public byte imageAlignX;
    public byte imageAlignY;
    public boolean visible;

    public Widget(int widgetType, Image image) {
        this.type = ALIGN_START;
        this.text = null;
        this.fontSize = 8;
        this.wrapWidth = 495;
        this.textAlign = 3;
        this.textColor = -1;
        this.backgroundColor = -16777216;
        this.image = null;
        this.imageAlignX = 0;
        this.imageAlignY = 3;
        this.visible = true;
        this.type = (byte)widgetType;
        this.image = image;
    }

    public final void setSize(int width, int height) {
        this.width = (short)width;
        this.height = (short)height;
    }

    public final void layout(int anchorX, int anchorY, int scrollX, int scrollY, int alignment) {
        screenX = (short)GameUtil.alignX(width, anchorX, scrollX, alignment);
        screenY = (short)GameUtil.alignY(height, anchorY, scrollY, alignment);
    }

    public final void draw(Graphics g) {
        if(visible) {
            if(image != null) {
                GameUtil.drawClipped(g, image, screenX, screenY, width, height, imageAlignX, imageAlignY);
            }

            if(text != null) {
                int fs = GameUtil.font.getSize();
                if(fontSize != fs) {
                    GameUtil.setFontSize(fontSize);
                }

                GameUtil.drawText(g, text, textColor, backgroundColor, screenX, screenY, width, height, wrapWidth, textAlign);
                if(fontSize != fs) {
                    GameUtil.setFontSize(fs);
                }
            }
        }
    }

    // Returns a copy with count empty slots inserted at index (or -count slots removed there)
    public static final Widget[] insertSlots(Widget[] widgets, int index, int count) {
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
