/*
 * Static helpers shared by the scenes: pak resources, text, shapes, images, layout, record store
 * saves and the battle's screen flash.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Only one pak is open at a time: loadImageBank replaces pakData and pakOffsets, and getImage and
 * readPakEntry read whichever was loaded last. Callers therefore take every entry they need before
 * the next load or clearImageBank.
 */
public final class GameUtil {

    public static MIDlet midlet;
    public static int loadTarget;
    /**
     * Gives gradientColor its phase; nothing in this class advances it.
     */
    public static int tick;

    public static Font font;
    /**
     * Kept equal to font.getHeight() by setFontSize, for vertical alignment in drawText.
     */
    public static int fontHeight;

    // open pak: entry data and the N + 1 offsets into it
    public static int[] pakOffsets;
    /**
     * Bytes after the offset table, so each offset counts from the first data byte rather than the
     * start of the resource.
     */
    private static byte[] pakData;

    private static final Random random = new Random();

    // 64x64 buffer tiled by fillColorRect for translucent fills
    private static final int[] blendBuf = new int[64 * 64];
    /**
     * Cached translucent tile for blendColor; rebuilt only when a different ARGB value is asked
     * for.
     */
    private static Image blendImage;
    private static int blendColor;

    /**
     * Counts down by one in each paintFlash call; the flash shows while it is above zero.
     */
    private static int flashFrames;
    private static final int[] flashBox = new int[4];
    private static int[] flashColors;

    static {
        // Sets a font before any draw, so font and fontHeight are never null or zero when first
        // used.
        setFontSize(Font.SIZE_SMALL);
    }

    // ---- paks ----

    // reads the u16 count and the offset table; the stream is left at the first data byte
    private static int[] readOffsets(DataInputStream in) throws Exception {
        // The count is unsigned 16-bit, and N + 1 offsets bound N entries: count 2 with offsets 0,
        // 100, 250 gives entries of 100 and 150 bytes.
        int[] offsets = new int[in.readUnsignedShort() + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = in.readInt();
        }
        return offsets;
    }

    public static void loadImageBank(String path) {
        // Clearing first means a failed load leaves no pak open, not the previous one.
        clearImageBank();
        try {
            DataInputStream in = new DataInputStream(GameUtil.class.getResourceAsStream(path));
            int[] offsets = readOffsets(in);
            // The last offset is the total size of the data block.
            byte[] data = new byte[offsets[offsets.length - 1]];
            in.readFully(data);
            in.close();
            // Assigned only after the whole block is read; any exception is swallowed and both
            // fields stay null.
            pakData = data;
            pakOffsets = offsets;
        } catch (Exception e) {
        }
    }

    public static Image getImage(int i) {
        // Needs i below pakOffsets.length - 1, which is why BattleScreen sizes its image arrays as
        // pakOffsets.length - 1.
        return Image.createImage(pakData, pakOffsets[i], pakOffsets[i + 1] - pakOffsets[i]);
    }

    public static byte[] readPakEntry(int i) {
        // A copy, so the caller may change it without touching pakData.
        byte[] b = new byte[pakOffsets[i + 1] - pakOffsets[i]];
        System.arraycopy(pakData, pakOffsets[i], b, 0, b.length);
        return b;
    }

    public static void clearImageBank() {
        pakData = null;
        pakOffsets = null;
    }

    /**
     * Reads one entry straight from the stream without opening it as the current pak, so pakData
     * and pakOffsets are left as they were.
     */
    public static byte[] loadResourceBytes(String path, int i) {
        try {
            DataInputStream in = new DataInputStream(GameUtil.class.getResourceAsStream(path));
            int[] offsets = readOffsets(in);
            int skip = offsets[i];
            int n;
            // skipBytes may skip fewer bytes than asked, so it loops until the offset is reached
            // or nothing more is skipped.
            while (skip > 0 && (n = in.skipBytes(skip)) > 0) {
                skip -= n;
            }
            byte[] b = new byte[offsets[i + 1] - offsets[i]];
            in.readFully(b);
            in.close();
            return b;
        } catch (Exception e) {
            // Null for a missing resource, an index out of range or a short read.
            return null;
        }
    }

    public static String decodeUtf8(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ---- text ----

    public static void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    // style bit k draws the outline at (k % 3 - 1, k / 3 - 1) before the text
    public static void drawText(Graphics g, String s, int color, int outline, int x, int y, int w, int h, int style, int anchor) {
        if (s == null) {
            return;
        }
        g.setFont(font);
        // With span 0 and anchor 0, as drawString passes, the text's top-left sits at (x, y).
        int px = alignX(font.stringWidth(s), x, w, anchor);
        int py = alignY(fontHeight, y, h, anchor);
        g.setColor(outline & 0xffffff);
        // Bits run row by row over a 3x3 grid: style 495 sets all bits but bit 4, the centre,
        // giving an eight-way outline.
        for (int k = 0; k < 9; k++) {
            if ((style >> k & 1) != 0) {
                g.drawString(s, px + k % 3 - 1, py + k / 3 - 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Alpha is dropped; the text is always drawn opaque.
        g.setColor(color & 0xffffff);
        g.drawString(s, px, py, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawString(Graphics g, String s, int x, int y, int color, int outline, int style) {
        drawText(g, s, color, outline, x, y, 0, 0, style, 0);
    }

    // ---- shapes ----

    public static void fillColorRect(Graphics g, int x, int y, int w, int h, int argb) {
        int a = argb >>> 24;
        // Fully transparent or empty rectangles draw nothing.
        if (a == 0 || w <= 0 || h <= 0) {
            return;
        }
        // Opaque colours skip the buffer; the battle's black letterbox bars take this path.
        if (a == 255) {
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, w, h);
            return;
        }
        if (blendImage == null || blendColor != argb) {
            for (int i = 0; i < blendBuf.length; i++) {
                blendBuf[i] = argb;
            }
            blendImage = Image.createRGBImage(blendBuf, 64, 64, true);
            blendColor = argb;
        }
        // The 64x64 tile repeats over the area, clipped to w by h.
        tileImage(g, blendImage, x, y, w, h, 0);
    }

    public static void drawBorder(Graphics g, int x, int y, int w, int h, int thickness, int color) {
        g.setColor(color & 0xffffff);
        // Each pass draws one pixel further in on every side, so thickness grows inward.
        for (int i = 0; i < thickness; i++) {
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }

    public static void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color & 0xffffff);
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawJaggedLine(Graphics g, int x1, int y1, int x2, int y2, int thickness, int jitter, int segments, int color) {
        g.setColor(color & 0xffffff);
        if (segments < 1) {
            segments = 1;
        }
        // thicken across the main direction of the line
        int ox = Math.abs(x2 - x1) > Math.abs(y2 - y1) ? 0 : 1;
        int oy = 1 - ox;
        int px = x1, py = y1;
        for (int i = 1; i <= segments; i++) {
            int nx = x1 + (x2 - x1) * i / segments;
            int ny = y1 + (y2 - y1) * i / segments;
            // The last point gets no jitter, so the line always ends exactly at (x2, y2).
            if (i < segments) {
                nx += randomRange(-jitter, jitter);
                ny += randomRange(-jitter, jitter);
            }
            for (int t = 0; t < thickness; t++) {
                g.drawLine(px + ox * t, py + oy * t, nx + ox * t, ny + oy * t);
            }
            px = nx;
            py = ny;
        }
    }

    public static void tileImage(Graphics g, Image img, int x, int y, int w, int h, int transform) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        // Bit 4 is set in all four MIDP transforms that turn the image by 90 degrees, which swap
        // its width and height.
        int tw = (transform & 4) != 0 ? img.getHeight() : img.getWidth();
        int th = (transform & 4) != 0 ? img.getWidth() : img.getHeight();
        // The old clip is saved and restored after, so the last partial tiles are cut off without
        // changing the caller's clip.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += th) {
            for (int tx = x; tx < x + w; tx += tw) {
                drawImageRegion(g, img, tx, ty, transform);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // triangle wave between the two colours, one swing per 256 / speed frames
    public static int gradientColor(int r1, int g1, int b1, int r2, int g2, int b2, int speed) {
        // With speed 4 at tick 100, 400 & 511 is 400, mirrored to 111; from red 0 to 255 that
        // gives red 111.
        int t = tick * speed & 511;
        if (t > 255) {
            t = 511 - t;
        }
        return 0xff000000
                | (r1 + (r2 - r1) * t / 255) << 16
                | (g1 + (g2 - g1) * t / 255) << 8
                | (b1 + (b2 - b1) * t / 255);
    }

    // ---- images ----

    public static void drawClipped(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
        if (img == null) {
            return;
        }
        int iw = img.getWidth(), ih = img.getHeight();
        // Alignment uses the drawn size, so a rotated image is placed by its swapped width and
        // height.
        boolean swap = (transform & 4) != 0;
        g.drawRegion(img, 0, 0, iw, ih, transform,
                alignX(swap ? ih : iw, x, w, anchor), alignY(swap ? iw : ih, y, h, anchor),
                Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImageRegion(Graphics g, Image img, int x, int y, int transform) {
        drawClipped(g, img, x, y, 0, 0, transform, 0);
    }

    // corner image as the top-left corner, edge image as the top edge; the rest are transformed
    public static void drawPanel(Graphics g, Image corner, Image edge, int x, int y, int w, int h) {
        if (corner == null || edge == null) {
            return;
        }
        // The edge image's height is the thickness of all four sides; corner width and height set
        // how far the edges are inset.
        int cw = corner.getWidth(), ch = corner.getHeight(), eh = edge.getHeight();
        tileImage(g, edge, x + cw, y, w - 2 * cw, eh, 0);
        tileImage(g, edge, x + cw, y + h - eh, w - 2 * cw, eh, 1);     // flipped vertically
        tileImage(g, edge, x, y + ch, eh, h - 2 * ch, 6);              // rotated 270
        tileImage(g, edge, x + w - eh, y + ch, eh, h - 2 * ch, 5);     // rotated 90
        // Corners are drawn after the edges so they cover the edges' ends.
        drawImageRegion(g, corner, x, y, 0);
        drawImageRegion(g, corner, x + w - cw, y, 2);                  // mirrored
        drawImageRegion(g, corner, x, y + h - ch, 1);
        drawImageRegion(g, corner, x + w - cw, y + h - ch, 3);         // rotated 180
    }

    // ---- layout ----

    public static int alignX(int size, int pos, int span, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Size 20 centred in span 100 at pos 0 gives 40; with span 0 the size is centred on
            // pos.
            return pos + (span - size) / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? pos + span - size : pos;
    }

    public static int alignY(int size, int pos, int span, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return pos + (span - size) / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? pos + span - size : pos;
    }

    // ---- misc ----

    public static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    public static int randomRange(int min, int max) {
        // Both ends are included: (-2, 2) gives one of five values; an empty or reversed range
        // returns min.
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        // Half-open: x + w and y + h themselves are outside.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static boolean isBitSet(int value, int mask) {
        return (value & mask) != 0;
    }

    public static String[] split(String s, char c) {
        Vector parts = new Vector();
        int start = 0, end;
        // "a,,b" gives "a", "", "b"; a trailing separator adds no empty last part, and an empty
        // string gives one empty part.
        while ((end = s.indexOf(c, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        if (start < s.length() || parts.size() == 0) {
            parts.addElement(s.substring(start));
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * A positive delta inserts that many zero bytes at index; a negative one removes them: [1,2,3]
     * at index 1 gives [1,0,2,3] with delta 1 and [1,3] with delta -1.
     */
    public static byte[] resizeBytes(byte[] a, int index, int delta) {
        int n = a.length;
        byte[] out = new byte[n + delta];
        System.arraycopy(a, 0, out, 0, index);
        if (delta > 0) {
            System.arraycopy(a, index, out, index + delta, n - index);
        } else {
            System.arraycopy(a, index - delta, out, index, n + delta - index);
        }
        return out;
    }

    /**
     * Works as resizeBytes, but inserted rows are null.
     */
    public static int[][] resizeIntArray2D(int[][] a, int index, int delta) {
        int n = a.length;
        int[][] out = new int[n + delta][];
        System.arraycopy(a, 0, out, 0, index);
        if (delta > 0) {
            System.arraycopy(a, index, out, index + delta, n - index);
        } else {
            System.arraycopy(a, index - delta, out, index, n + delta - index);
        }
        return out;
    }

    public static byte[] loadRecord(int id) {
        RecordStore rs = null;
        try {
            // Each save id has its own store holding record 1; the store is not created here, so a
            // missing save returns null.
            rs = RecordStore.openRecordStore("save" + id, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void saveRecord(int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("save" + id, true);
            try {
                // setRecord fails while record 1 does not exist yet, so the first save adds it
                // instead.
                rs.setRecord(1, data, 0, data.length);
            } catch (Exception e) {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    // ---- screen flash ----

    public static void startFlash(int frames, int x, int y, int w, int h, int[] colors) {
        // Overwrites any flash still running.
        flashFrames = frames;
        flashBox[0] = x;
        flashBox[1] = y;
        flashBox[2] = w;
        flashBox[3] = h;
        flashColors = colors;
    }

    public static void paintFlash(Graphics g) {
        if (flashFrames <= 0 || flashColors == null || flashColors.length == 0) {
            return;
        }
        // The colour follows the frames left: 3 frames with two colours show colours[1],
        // colours[0], colours[1].
        g.setColor(flashColors[flashFrames % flashColors.length] & 0xffffff);
        g.fillRect(flashBox[0], flashBox[1], flashBox[2], flashBox[3]);
        // The count falls only when painted, so the flash lasts that many painted frames.
        flashFrames--;
    }
}
