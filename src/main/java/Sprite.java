/*
 * Loads the sprite definition files into shared static tables and drives per-instance animation,
 * collision boxes and drawing from them. loadSprites must run before create, because the
 * constructor and every frame lookup index those static tables by spriteId. Each instance copies
 * the frame indices of its current animation into frameIndices, and nextFrame or stepLoop advance
 * frame through that list by tick counts. After each frame change, updateBoxes rebuilds the two
 * collision boxes, mirrored by the flip flags. draw composes the frame from image parts in
 * GameState.imageBank, offset by the Level camera.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite implements ResourceNames {

    // Per sprite, per frame: groups of four shorts (image index, transform bits, dx, dy).
    public static short[][][] frameParts;
    // Per sprite: eight bytes of bounding boxes for each frame.
    public static byte[][] frameBounds;
    // Per sprite, per animation: pairs of (frame index, duration).
    public static byte[][][] animFrames;
    // Per sprite: number of frames in each animation.
    public static short[][] animLengths;
    /**
     * Indexes the static tables; set once by the constructor.
     */
    public String name;
    public int x;
    public int y;
    public int offsetX;
    public int offsetY;
    public int spriteId;
    public int animIndex;
    /**
     * Mirror flags applied both to the drawn parts and to the collision boxes on every updateBoxes
     * call.
     */
    public boolean flipX;
    public boolean flipY;
    /**
     * Kept equal to flipX as 1 or 0 by toggleFlip; flipY has no counterpart here.
     */
    public byte flipBits;
    /**
     * Frame numbers of the current animation, filled from the even bytes of animFrames; frame is a
     * position in this array, not a frame number.
     */
    public int[] frameIndices;
    public int startFrame;
    public int frame;
    public boolean visible;
    public int maxHitPoints;
    public int hitPoints;
    public int tickCounter;
    /**
     * When false, nextFrame and stepLoop leave frame and tickCounter unchanged.
     */
    public boolean playing;
    /**
     * Clip rectangle used by draw when clipEnabled: centered horizontally on clipOriginX and
     * extending clipBoxHeight upward from clipOriginY, in world coordinates.
     */
    public short clipOriginX;
    public short clipOriginY;
    public short clipBoxWidth;
    public short clipBoxHeight;
    public boolean clipEnabled;
    /**
     * Full-screen clip that draw restores after each clipped part.
     */
    public static final int clipX = GameState.originX;
    public static final int clipY = GameState.originY;
    public static final int clipWidth = GameState.screenWidth;
    public static final int clipHeight = GameState.screenHeight;
    private byte paused = 0;
    public byte type;
    public Sprite next;
    public byte[] rawData;
    public short[] rawShorts;
    public int[] frameList;
    /**
     * Two boxes as (x1, y1, x2, y2), world-relative offsets: indices 0 to 3 are box 1, indices 4
     * to 7 the other box.
     */
    private short[] boxes = new short[8];
    /**
     * When set, move and moveBySpeed leave the matching coordinate unchanged.
     */
    private boolean lockX;
    private boolean lockY;
    public int speedX;
    public int speedY;

    public static void loadSprites() {
        // Fixed at 62 slots; each file is stored in the slot given by Level.spriteFileIndices, so
        // those indices must stay below 62.
        frameParts = new short[62][][];
        frameBounds = new byte[62][];
        animFrames = new byte[62][][];
        animLengths = new short[62][];

        // One try encloses the whole loop, so an exception from any file ends loading of the files
        // after it, while the finally still closes the current stream.
        try {
            for (int index = 0; index < Level.spriteFileNames.length; ++index) {
                GameState.inputStream = new DataInputStream("aa".getClass().getResourceAsStream("/sprite/" + Level.spriteFileNames[index] + ".bin"));
                try {
                    loadSpriteData(GameState.inputStream, Level.spriteFileIndices[index]);
                } finally {
                    GameState.inputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Sprite(int spriteId, int x, int y, byte type) {
        // startFrame is still its default 0 here, so a new sprite always starts on animation 0.
        this.frameIndices = new int[animLengths[spriteId][0]];
        this.fillFrames(spriteId, this.startFrame, this.frameIndices);
        this.playing = true;
        this.visible = true;
        this.spriteId = spriteId;
        this.type = type;
        this.offsetX = 0;
        this.offsetY = 0;
        this.setPosition(x, y);
        this.setOffset(2, 2);
        this.updateBoxes(this.spriteId, this.flipX, this.flipY);
    }

    private void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    private static short[] swapShorts(short[] values, int first, int second) {
        short temp = values[first];
        values[first] = values[second];
        values[second] = temp;
        return values;
    }

    /**
     * Any box value other than 1 selects the second box.
     */
    public final int getX(int box) {
        return this.boxes[box == 1 ? 0 : 4];
    }

    public final int getWidth(int box) {
        // abs keeps the width positive even if the two x coordinates are out of order.
        return Math.abs(this.boxes[box == 1 ? 2 : 6] - this.boxes[box == 1 ? 0 : 4]);
    }

    public final int getY(int box) {
        return this.boxes[box == 1 ? 1 : 5];
    }

    public final int getHeight(int box) {
        return Math.abs(this.boxes[box == 1 ? 3 : 7] - this.boxes[box == 1 ? 1 : 5]);
    }

    /**
     * File layout: a byte frame count; per frame, a byte part count followed by four shorts per
     * part and then eight bound bytes; next, a byte animation count; per animation, a byte length
     * and then that many (frame, duration) byte pairs. Counts are read as signed bytes.
     */
    private static void loadSpriteData(DataInputStream stream, int slot) {
        byte count = 0;

        try {
            int length = 0;
            count = stream.readByte();
            frameBounds[slot] = new byte[count << 3];
            frameParts[slot] = new short[count][];

            int index;
            int size;
            for (index = 0; index < count; ++index) {
                try {
                    // Each part has four shorts, so the count is shifted left by 2; three parts
                    // give 12 shorts.
                    length = stream.readByte() << 2;
                    int boundsOffset = index << 3;
                    frameParts[slot][index] = new short[length];
                    readShorts(stream, frameParts[slot][index], 0, length);
                    readBytes(stream, frameBounds[slot], boundsOffset, 8);
                } catch (Exception ignored) {
                }
            }

            count = stream.readByte();
            animFrames[slot] = new byte[count][];
            animLengths[slot] = new short[count];

            for (index = 0; index < count; ++index) {
                length = stream.readByte();
                size = length * 2;
                animLengths[slot][index] = (short) length;
                animFrames[slot][index] = new byte[size];
                readBytes(stream, animFrames[slot][index], 0, size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void fillFrames(int spriteId, int anim, int[] frames) {
        for (int index = 0; index < animLengths[spriteId][anim]; ++index) {
            frames[index] = getFrameValue(spriteId, anim, index);
        }

    }

    /**
     * Returns count on success or -1 once any read throws, leaving earlier values already written.
     */
    private static int readShorts(DataInputStream stream, short[] target, int offset, int count) {
        try {
            for (int index = 0; index < count; ++index) {
                target[offset + index] = stream.readShort();
            }

            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    private static int readBytes(DataInputStream stream, byte[] target, int offset, int count) {
        try {
            for (int index = 0; index < count; ++index) {
                target[offset + index] = stream.readByte();
            }

            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the frame number at position index of animation anim, or -1 when either value is
     * outside the loaded table.
     */
    private static int getFrameValue(int spriteId, int anim, int index) {
        if (anim >= 0 && anim < animLengths[spriteId].length) {
            return index >= 0 && index < animLengths[spriteId][anim] ? animFrames[spriteId][anim][index * 2] : -1;
        } else {
            return -1;
        }
    }

    /**
     * Reads the current frame's eight bound bytes, so frame must be a valid position in
     * frameIndices.
     */
    private final void updateBoxes(int spriteId, boolean mirrorX, boolean mirrorY) {
        int size = 8;

        int index;
        for (index = 0; index < size; ++index) {
            this.boxes[index] = frameBounds[spriteId][this.frameIndices[this.frame] * 8 + index];
        }

        // Mirroring negates the x values, then swaps x1 and x2 to keep the left edge first: (-3,
        // -10, 5, 0) becomes (3, -10, -5, 0), then (-5, -10, 3, 0).
        if (mirrorX) {
            for (index = 0; index < size; index += 2) {
                this.boxes[index] = (short) (this.boxes[index] * -1);
            }

            this.boxes = swapShorts(this.boxes, 0, 2);
            this.boxes = swapShorts(this.boxes, 4, 6);
        }

        // Same as mirrorX on the y values at the odd indices, swapping y1 with y2.
        if (mirrorY) {
            for (index = 1; index < size; index += 2) {
                this.boxes[index] = (short) (this.boxes[index] * -1);
            }

            this.boxes = swapShorts(this.boxes, 1, 3);
            this.boxes = swapShorts(this.boxes, 5, 7);
        }

    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void move(int dx, int dy) {
        if (!this.lockX) {
            this.x += dx;
        }

        if (!this.lockY) {
            this.y += dy;
        }

    }

    public final void moveBySpeed() {
        if (!this.lockX) {
            this.x += this.speedX;
        }

        if (!this.lockY) {
            this.y += this.speedY;
        }

    }

    /**
     * Axis 1 toggles horizontal flip, axis 2 vertical; any other value does nothing.
     */
    public final void toggleFlip(int axis) {
        switch (axis) {
            case 1:
                this.flipX = !this.flipX;
                this.flipBits = !this.flipX ? (byte) 0 : (byte) 1;
                break;
            case 2:
                this.flipY = !this.flipY;
        }

    }

    public final void draw(Graphics g) {
        try {
            short[] parts = frameParts[this.spriteId][this.frameIndices[this.frame]];

            // Parts are drawn in table order, so later parts cover earlier ones; an exception in
            // any part skips the remaining ones.
            for (int index = 0; index < parts.length; index += 4) {
                int flags = parts[index + 1];
                if (this.visible) {
                    int drawX = this.x - Level.cameraX;
                    int drawY = this.y - Level.cameraY;
                    int width = GameState.imageBank[this.spriteId][parts[index]].getWidth();
                    int height = GameState.imageBank[this.spriteId][parts[index]].getHeight();
                    // Flipping mirrors the part offset about the sprite origin and toggles the
                    // part's own flip bit, so a part already flipped is drawn unflipped.
                    if (this.flipX) {
                        drawX -= parts[index + 2];
                        flags ^= 1;
                    } else {
                        drawX += parts[index + 2];
                    }

                    if (this.flipY) {
                        drawY -= parts[index + 3];
                        flags ^= 2;
                    } else {
                        drawY += parts[index + 3];
                    }

                    // Bit 4 marks a rotated part whose on-screen width and height are swapped, so
                    // the anchor shift uses height on x. Unrotated, a horizontally flipped
                    // 16-pixel-wide image moves left by 16 so its right edge lands on the offset
                    // point.
                    if ((flags & 4) != 0) {
                        if ((flags & 1) == 0) {
                            drawX -= height;
                        }

                        if ((flags & 2) != 0) {
                            drawY -= width;
                        }
                    } else {
                        if ((flags & 1) != 0) {
                            drawX -= width;
                        }

                        if ((flags & 2) != 0) {
                            drawY -= height;
                        }
                    }

                    // Map flip/rotate bits to DirectGraphics manipulation values.
                    switch (flags) {
                        case 0:
                            flags = 0;
                            break;
                        case 1:
                            // Values are the Nokia DirectGraphics manipulation constants: 8192
                            // horizontal flip, 16384 vertical flip, plain numbers are rotation
                            // degrees, and 8462 and 16654 add a 270-degree rotation to a flip.
                            flags = 8192;
                            break;
                        case 2:
                            flags = 16384;
                            break;
                        case 3:
                            flags = 180;
                            break;
                        case 4:
                            flags = 270;
                            break;
                        case 5:
                            flags = 8462;
                            break;
                        case 6:
                            flags = 16654;
                            break;
                        case 7:
                            flags = 90;
                            break;
                        default:
                            break;
                    }

                    if (this.clipEnabled) {
                        g.setClip(this.clipOriginX - (this.clipBoxWidth >> 1) - Level.cameraX, this.clipOriginY - this.clipBoxHeight - Level.cameraY, this.clipBoxWidth, this.clipBoxHeight);
                    }

                    // Anchor 20 is Graphics.TOP | LEFT; with no manipulation the plain MIDP
                    // drawImage is used.
                    if (flags == 0) {
                        g.drawImage(GameState.imageBank[this.spriteId][parts[index]], drawX, drawY, 20);
                    } else {
                        DirectUtils.getDirectGraphics(g).drawImage(GameState.imageBank[this.spriteId][parts[index]], drawX, drawY, 20, flags);
                    }

                    if (this.clipEnabled) {
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * While paused is zero, returns true once the counter exceeds duration: with duration 2, calls
     * one and two return false and the third returns true and resets the counter, so each frame
     * lasts duration + 1 ticks.
     */
    private boolean advanceTick(int duration) {
        if (this.paused == 0) {
            ++this.tickCounter;
            if (this.tickCounter > duration) {
                this.tickCounter = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * firstFrame must be below the animation's length, since updateBoxes indexes frameIndices with
     * it right away.
     */
    public final void setAnimation(int animIndex, int firstFrame) {
        this.frameIndices = new int[animLengths[this.spriteId][animIndex]];
        this.fillFrames(this.spriteId, animIndex, this.frameIndices);
        this.startFrame = firstFrame;
        this.animIndex = animIndex;
        this.frame = firstFrame;
        this.updateBoxes(this.spriteId, this.flipX, this.flipY);
    }

    /**
     * Plays once: on the last position the frame stays put and true is returned each time its
     * duration elapses. Boxes are rebuilt on every call, even when not playing, so flag changes
     * take effect.
     */
    public final boolean nextFrame() {
        boolean finished = false;
        if (this.playing) {
            if (this.advanceTick(this.getFrameDuration(this.animIndex, this.frame))) {
                if (this.frame >= this.frameIndices.length - 1) {
                    this.frame = this.frameIndices.length - 1;
                    finished = true;
                } else {
                    ++this.frame;
                }
            }
        }

        this.updateBoxes(this.spriteId, this.flipX, this.flipY);
        return finished;
    }

    /**
     * Loops: after the last position the frame wraps to 0, not to startFrame.
     */
    public final void stepLoop() {
        if (this.playing) {
            if (this.advanceTick(this.getFrameDuration(this.animIndex, this.frame))) {
                ++this.frame;
                if (this.frame >= this.frameIndices.length) {
                    this.frame = 0;
                }
            }
        }

        this.updateBoxes(this.spriteId, this.flipX, this.flipY);
    }

    private int getFrameDuration(int anim, int frame) {
        // The duration is the odd byte of each (frame, duration) pair, read at position frame
        // rather than at a frame number.
        return animFrames[this.spriteId][anim][(frame << 1) + 1];
    }

    /**
     * A positive delta inserts delta null slots at position; a negative one removes -delta entries
     * starting there. Length 5, position 2, delta -1 copies entries 0 to 1, then source entries 3
     * to 4 into slots 2 to 3, giving length 4.
     */
    public static final Sprite[] resizeArray(Sprite[] sprites, int position, int delta) {
        int length = sprites.length;
        Sprite[] source = sprites;
        sprites = new Sprite[length + delta];
        System.arraycopy(source, 0, sprites, 0, position);
        if (delta > 0) {
            System.arraycopy(source, position, sprites, position + delta, length - position);
        } else {
            System.arraycopy(source, position - delta, sprites, position, length + delta - position);
        }

        return sprites;
    }

    /**
     * The only way to build a Sprite from outside, since the constructor is private.
     */
    public static final Sprite create(int spriteId, int x, int y, byte type) {
        return new Sprite(spriteId, x, y, type);
    }
}
