/*
 * Wraps a string into lines that fit a width and draws them in a clipped box, in one of three
 * modes. Mode 0 scrolls by keys or pointer drag and adds a scrollbar when the text overflows, mode
 * 1 steps page by page, and mode 2 scrolls upward on its own like a ticker. setText must run
 * before paint or updateScroll, because it builds the lines, the inline style records and the
 * heights that both read. Backtick markers in the text change alignment or colours part-way
 * through a line and are stored as (line, column, alignment, text colour, shadow colour) records
 * that paint replays. updateScroll is called once per frame and returns true when the reader has
 * reached the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollableText {
    /**
     * In updateScroll order these masks move back a line, forward a line, back a page and forward
     * a page; actionKeys points at this shared array by default.
     */
    public static final int[] keyMasks = { 4100, 8448, 16400, 327712 };

    /**
     * Set when mode 0 text is taller than the box: wrapping narrows by 5 pixels and paint draws a
     * scrollbar.
     */
    private boolean overflowed;

    public int mode;
    private int maxWidth;
    private int boxHeight;
    private int contentHeight;
    /**
     * lineLimit is the wrap width and the text clip width; with flag 0x1 setText shrinks it to the
     * widest line.
     */
    public int lineLimit;
    public int contentWidth;
    public int viewHeight;
    public String[] lines;
    /**
     * Bit 0x1 fits the width to the widest line, bit 0x2 lets short text shrink the view, and bit
     * 0x4 makes the view as tall as the content with no overflow check.
     */
    public int flags;
    public int[] actionKeys;
    public int alignment;
    public int lineSpacing;
    public int scrollStep;
    private int holdCount;
    /**
     * scrollOffset is the pixel offset of the view into the text. It is negative in mode 2 while
     * the text is still entering from below.
     */
    private int scrollOffset;
    private int[][] lineMarkers;
    public int fontSize;
    private int lineHeight;
    private int pageHeight;
    /**
     * dragPointer holds the pointer y and dragOrigin the scrollOffset at the moment a drag starts.
     */
    public int dragOrigin;
    public int dragPointer;

    public int trackColor;
    public int thumbColor;
    public int textColor;
    public int shadowColor;
    public int backColor;

    /**
     * lineMarkers starts as an empty array, so setText can grow it and paint can scan it without a
     * null check.
     */
    public ScrollableText(int mode, int maxWidth, int boxHeight, int textColor, int shadowColor, int backColor, int flags) {
        this.trackColor = -10066330;

        this.thumbColor = -5592406;

        this.alignment = 0;
        this.lineSpacing = 20;
        this.scrollStep = 1;
        this.actionKeys = keyMasks;
        this.scrollOffset = (this.holdCount = 0);

        this.fontSize = 8;

        this.mode = mode;
        this.maxWidth = maxWidth;
        this.boxHeight = boxHeight;
        this.textColor = textColor;
        this.shadowColor = shadowColor;
        this.backColor = backColor;
        this.flags = flags;

        this.lineMarkers = new int[0][];
    }

    public final void setText(String s) {
        // The font switches to fontSize while measuring and is restored at the end, so wrap widths
        // match what paint draws with the same fontSize.
        int oldFontSize = GameUtil.font.getSize();
        GameUtil.setFontSize(this.fontSize);

        clear();
        this.lineHeight = GameUtil.fontHeight + 2;

        Vector out = new Vector();
        this.lineLimit = this.maxWidth;
        this.overflowed = false;
        StringBuffer line = new StringBuffer();

        int align = this.alignment;
        int textColor = this.textColor;
        int shadow = this.shadowColor;

        int length = s.length();
        for (int i = 0; i < length; i++) {
            // Both '\n' and '|' end a line, and neither character is kept.
            if ((s.charAt(i) == '\n') || (s.charAt(i) == '|')) {
                out.addElement(line.toString());
                line.setLength(0);
            } else if (s.charAt(i) == '`') {
                // inline style marker: `sX alignment, `cRRGGBB text colour, `bRRGGBB shadow colour
                int markerCount = this.lineMarkers.length;

                // The record array grows by one slot for each marker, copying the old records
                // across.
                int[][] expanded = new int[markerCount + 1][];
                System.arraycopy(this.lineMarkers, 0, expanded, 0, markerCount);
                this.lineMarkers = expanded;

                this.lineMarkers[markerCount] = new int[5];
                // The record position is the index of the line being built and the column in it
                // where the new style begins.
                this.lineMarkers[markerCount][0] = out.size();
                this.lineMarkers[markerCount][1] = line.length();

                // The needed characters must follow the backtick: two for s, seven for c and b. i
                // is moved to the marker's last character, and the loop increment steps past it;
                // for "`cFF0000" i advances 7, then 1 more.
                switch (s.charAt(i + 1)) {
                case 's':
                    switch (s.charAt(i + 2)) {
                    case 'S':
                        align = 256;
                        break;
                    case 'C':
                        align = 170;
                        break;
                    case 'A':
                        align = 495;
                        break;
                    case 'N':
                        align = 0;
                    }
                    i += 2;
                    break;
                case 'c':
                    // The six hex digits become an opaque colour by setting the top byte.
                    textColor = (Integer.valueOf(s.substring(i + 2, i + 8), 16).intValue() | 0xFF000000);
                    i += 7;
                    break;
                case 'b':
                    shadow = (Integer.valueOf(s.substring(i + 2, i + 8), 16).intValue() | 0xFF000000);
                    i += 7;
                }

                // The record keeps the style in force after the marker; a marker with an unknown
                // letter records the unchanged style and its letter is then read as text.
                this.lineMarkers[markerCount][2] = align;
                this.lineMarkers[markerCount][3] = textColor;
                this.lineMarkers[markerCount][4] = shadow;
            } else {
                // Each character is appended and measured. If it pushes the line past lineLimit,
                // it is removed, i steps back so it starts the next line, and the full line is
                // emitted.
                line.append(s.charAt(i));

                int lineWidth = GameUtil.stringWidth(line.toString());
                if (lineWidth > this.lineLimit) {
                    line.setLength(line.length() - 1);
                    i--;

                    out.addElement(line.toString());
                    line.setLength(0);
                }
            }

            // The last character flushes the pending line, so text ending in '\n' gets a trailing
            // empty line.
            if (i == length - 1) {
                out.addElement(line.toString());
            }
            // Only mode 0 without flag 0x4 checks for overflow, and only until overflow is first
            // found.
            if ((this.mode != 0) || (this.overflowed) || ((this.flags & 0x4) != 0)) {
                continue;
            }
            int contentHeight = out.size() * this.lineHeight;
            // With lineHeight 14 and boxHeight 55, a fourth line gives 56 > 55. Filling the box
            // exactly also counts when characters remain, since they need another line.
            if (contentHeight > this.boxHeight || (contentHeight == this.boxHeight && i < length - 1)) {
                // text does not fit: restart wrapping with room for the scrollbar
                this.overflowed = true;
                // Setting i to -1 makes the loop restart at character 0, after discarding the
                // lines and records built so far and resetting the style.
                i = -1;
                this.lineLimit = this.maxWidth - 5;
                out.removeAllElements();
                line.setLength(0);
                this.lineMarkers = new int[0][];
                align = this.alignment;
                textColor = this.textColor;
                shadow = this.shadowColor;
            }
        }

        this.lines = new String[out.size()];
        out.copyInto(this.lines);

        this.contentHeight = (this.lines.length * this.lineHeight);

        if ((this.flags & 0x1) != 0) {
            int maxLineWidth = 0;
            for (int i = 0; i < this.lines.length; i++) {
                int currentLineWidth = GameUtil.stringWidth(this.lines[i]);
                if (currentLineWidth > maxLineWidth) {
                    maxLineWidth = currentLineWidth;
                }
            }
            this.lineLimit = maxLineWidth;
            this.contentWidth = this.lineLimit;

            // The extra 5 pixels leave room for the scrollbar at the right edge.
            if (this.overflowed)
                this.contentWidth += 5;
        } else {
            this.contentWidth = this.maxWidth;
        }

        if ((this.flags & 0x4) != 0) {
            this.viewHeight = this.contentHeight;
            this.pageHeight = this.contentHeight;
        } else {
            // pageHeight is boxHeight rounded down to whole lines: 55 / 14 gives 3 lines, so 42
            // pixels.
            this.pageHeight = (this.boxHeight / this.lineHeight * this.lineHeight);
            if ((this.flags & 0x2) != 0) {
                // With flag 0x2, text that fits shrinks the view to its own height, and longer
                // text shows only whole lines.
                this.viewHeight = ((this.contentHeight <= this.boxHeight) ? this.contentHeight : this.pageHeight);
            }
            else {
                this.viewHeight = this.boxHeight;
            }
        }
        // Mode 2 starts one view height above the top so the text enters from the bottom edge.
        this.scrollOffset = ((this.mode == 2) ? -this.viewHeight : 0);

        GameUtil.setFontSize(oldFontSize);
    }

    public final void clear() {
        // Nothing is reset before the first setText. lineMarkers is replaced with an empty array,
        // not left null, so setText can extend it.
        if (this.lines != null) {
            this.lineMarkers = null;
            this.lineMarkers = new int[0][];
            this.lines = null;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        // The background covers contentWidth, which includes any scrollbar, while text is clipped
        // to lineLimit. The old clip is restored before the scrollbar is drawn.
        GameUtil.fillColorRect(g, x, y, this.contentWidth, this.viewHeight, this.backColor);

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        g.clipRect(x, y, this.lineLimit, this.viewHeight);

        int startLine, yOffset;
        if ((this.mode == 2) && (this.scrollOffset < 0)) {
            startLine = 0;
            yOffset = -this.scrollOffset;
        } else {
            startLine = this.scrollOffset / this.lineHeight;
            yOffset = -this.scrollOffset % this.lineHeight;
        }
        // Mode 1 stops at pageHeight so a partly visible next line is not drawn.
        int screenBottom = ((this.mode == 1) ? this.pageHeight : this.viewHeight);

        int oldFontSize = GameUtil.font.getSize();
        GameUtil.setFontSize(this.fontSize);

        int align = this.alignment;
        int textColor = this.textColor;
        int shadow = this.shadowColor;

        int nextMarker;
        // The last record on a line above startLine gives the style in force at the first visible
        // line. nextMarker then points at the record after it, or at 0 if there is none.
        for (nextMarker = this.lineMarkers.length - 1; nextMarker >= 0; nextMarker--) {
            if (this.lineMarkers[nextMarker][0] < startLine) {
                align = this.lineMarkers[nextMarker][2];
                textColor = this.lineMarkers[nextMarker][3];
                shadow = this.lineMarkers[nextMarker][4];
                break;
            }
        }
        nextMarker++;

        for (int k = startLine; (k < this.lines.length) && (yOffset < screenBottom); k++) {
            int segmentStart = 0;
            int xOffset = 0;

            // Each record on line k splits it. The text before the record's column is drawn in the
            // current style, x advances by its width, and the record's style applies from there
            // on.
            for (int i = nextMarker; i < this.lineMarkers.length; i++)
                if (this.lineMarkers[i][0] == k) {
                    String txt = this.lines[k].substring(segmentStart,
                            this.lineMarkers[i][1]);
                    segmentStart = this.lineMarkers[i][1];
                    nextMarker = i;

                    GameUtil.drawText(g, txt, textColor, shadow, x + xOffset, y + yOffset,
                            this.lineLimit, GameUtil.fontHeight, align, this.lineSpacing);

                    xOffset += GameUtil.stringWidth(txt);

                    align = this.lineMarkers[i][2];
                    textColor = this.lineMarkers[i][3];
                    shadow = this.lineMarkers[i][4];
                }
            // The rest of the line after the last record, or the whole line if it has none, is
            // drawn in the current style.
            GameUtil.drawText(
                    g,
                    this.lines[k].substring(segmentStart,
                            this.lines[k].length()), textColor, shadow, x
                            + xOffset, y + yOffset, this.lineLimit, GameUtil.fontHeight, align,
                    this.lineSpacing);

            yOffset += this.lineHeight;
        }

        GameUtil.setFontSize(oldFontSize);

        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

        if (this.overflowed) {
            // The scrollbar is 5 pixels wide at the right of contentWidth, with a 5-pixel cap at
            // each end and a track between them.
            int sbX = x + this.contentWidth - 5;
            int sbY = y + 5 - 1;
            int sbHeight = this.viewHeight - 3 * 2 - 2;

            GameUtil.drawBorder(g, sbX, y, 5, 5, 1, this.trackColor);

            GameUtil.drawBorder(g, sbX, y + this.viewHeight - 5, 5, 5, 1, this.trackColor);

            GameUtil.drawBorder(g, sbX, sbY, 5, sbHeight, 1,
                    this.trackColor);

            // The thumb is sized by viewHeight / contentHeight. For a view of 55 and content of
            // 110, sbHeight is 47, the thumb is 45 * 55 / 110 = 22, and at offset 55 thumbY is 23
            // * 55 / 55 + 1 = 24.
            int thumbHeight = (sbHeight - 2) * this.viewHeight
                    / this.contentHeight;
            if (thumbHeight < 1) {
                thumbHeight = 1;
            }
            int thumbY = (sbHeight - 2 - thumbHeight) * this.scrollOffset
                    / (this.contentHeight - this.viewHeight) + 1;

            // Single-pixel dots in thumbColor are drawn inside the top and bottom caps.
            GameUtil.fillColorRect(g, sbX + (5 - 1) / 2, y + 3 * 2 - 5, 1,
                    1, this.thumbColor);
            GameUtil.fillColorRect(g, sbX + 1, y + 3 * 2 - 4, 1, 1,
                    this.thumbColor);
            GameUtil.fillColorRect(g, sbX + 3, y + 3 * 2 - 4, 1, 1,
                    this.thumbColor);
            GameUtil.fillColorRect(g, sbX + (5 - 1) / 2, y + this.viewHeight - 3 * 2 + 4, 1, 1, this.thumbColor);

            GameUtil.fillColorRect(g, sbX + 1, y + this.viewHeight
                    - 3 * 2 + 3, 1, 1, this.thumbColor);

            GameUtil.fillColorRect(g, sbX + 3, y + this.viewHeight
                    - 3 * 2 + 3, 1, 1, this.thumbColor);

            GameUtil.fillColorRect(g, sbX + (5 - 3) / 2, sbY + thumbY, 3, thumbHeight,
                    this.thumbColor);
        }
    }

    public final void paintAt(Graphics g, int x, int y, int boundWidth,
            int boundHeight, int anchor) {
        // The box is placed inside the bound rectangle using contentWidth, viewHeight and anchor
        // through GameUtil.alignX and alignY.
        paint(g, GameUtil.alignX(this.contentWidth, x, boundWidth, anchor),
                GameUtil.alignY(this.viewHeight, y, boundHeight, anchor));
    }

    public final boolean updateScroll() {
        // With no lines the reader counts as finished at once, and true is returned.
        if ((this.lines == null) || (this.lines.length == 0)) {
            return true;
        }
        switch (this.mode) {
        case 0:
            // A drag records the pointer y and the offset when justPressed reports the pointer
            // bit. While isHeld reports it, offset = origin + start y - current y, so moving the
            // pointer up 10 pixels scrolls 10 pixels further down.
            if (GameState.justPressed(134217728)) {
                this.dragPointer = GameState.frameTouchY;
                this.dragOrigin = this.scrollOffset;
            } else if (GameState.isHeld(134217728)) {
                this.scrollOffset = (this.dragOrigin + this.dragPointer
                        - GameState.frameTouchY);
            }
            // A key acts when justPressed reports it, or on every call once it is held and
            // holdCount exceeds 5. holdCount counts consecutive calls with any of the four keys
            // held and resets to 0 otherwise.
            if (this.holdCount > 5 && GameState.isHeld(this.actionKeys[0])
                    || GameState.justPressed(this.actionKeys[0]))
                this.scrollOffset -= this.lineHeight;
            else if (this.holdCount > 5 && GameState.isHeld(this.actionKeys[1])
                    || GameState.justPressed(this.actionKeys[1]))
                this.scrollOffset += this.lineHeight;
            else if (this.holdCount > 5 && GameState.isHeld(this.actionKeys[2])
                    || GameState.justPressed(this.actionKeys[2]))
                this.scrollOffset -= this.pageHeight;
            else if (this.holdCount > 5 && GameState.isHeld(this.actionKeys[3])
                    || GameState.justPressed(this.actionKeys[3])) {
                // Paging forward at the bottom returns true without moving.
                if (this.scrollOffset >= this.contentHeight - this.viewHeight) {
                    return true;
                }
                this.scrollOffset += this.pageHeight;
            }

            this.holdCount = (GameState.isHeld(this.actionKeys[0]
                    | this.actionKeys[1] | this.actionKeys[2]
                    | this.actionKeys[3]) ? this.holdCount + 1 : 0);
            // The bottom is clamped before the top, so content shorter than the view ends at
            // offset 0.
            if (this.scrollOffset + this.viewHeight > this.contentHeight)
                this.scrollOffset = (this.contentHeight - this.viewHeight);
            if (this.scrollOffset >= 0)
                break;
            this.scrollOffset = 0;
            break;
        case 1:
            // With content 84 and page 42: the first press moves 0 to 42, and the next press sees
            // 42 + 42 not below 84 and returns true.
            if (GameState.justPressed(0x8000000 | this.actionKeys[3])) {
                if (this.scrollOffset + this.pageHeight < this.contentHeight) {
                    this.scrollOffset += this.pageHeight;
                } else
                    return true;
            }
            break;
        case 2:
            // The text scrolls unless the pointer or the first key is held; holding the second key
            // moves it four times faster.
            if (!GameState.isHeld(0x8000000 | this.actionKeys[0])) {
                this.scrollOffset += (GameState.isHeld(this.actionKeys[1]) ? this.scrollStep << 2
                        : this.scrollStep);
            }
            // Once the text has scrolled past its end, the offset returns to -viewHeight for
            // another pass, and true is returned once.
            if (this.scrollOffset >= this.contentHeight) {
                this.scrollOffset = (-this.viewHeight);
                return true;
            }
            break;
        default:
            return false;
        }
        return false;
    }
}
