import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One battle map. Level i draws its tiles from the pak /map/LevelData.mapFiles[i] and reads its
 * layout from /map/LevelData.mapNames[i].txt: a line "columns rows", one line of tile digits per
 * row, then optional "script PATH" and "enemy ID X Y" lines. The camera is static so that
 * Sprite and ScriptRunner can read it; width and height are the map in pixels.
 */
public final class Level {
    public static int cameraX;
    public static int cameraY;
    /**
     * The sprite files Sprite.loadSprites reads (/sprite/NAME.bin) and the slot each one fills.
     */
    public static final int[] spriteFileIndices = {5, 6, 7, 8, 9, 10, 11, 15, 21, 25, 30, 31, 36, 49, 50, 51};
    public static final String[] spriteFileNames = new String[spriteFileIndices.length];

    static {
        for (int i = 0; i < spriteFileIndices.length; i++) {
            spriteFileNames[i] = ResourceNames.spriteNames[spriteFileIndices[i]];
        }
    }

    public int width;
    public int height;
    public String scriptPath;
    /**
     * One entry per enemy to spawn: sprite id, x, y, and 1 once it has been spawned.
     */
    public int[][] entries = new int[0][];
    private Image[] tiles;
    private byte[][] cells;

    public Level(int index) {
        GameUtil.loadImageBank("/map/" + LevelData.mapFiles[index]);
        tiles = new Image[GameUtil.pakOffsets.length - 1];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = GameUtil.getImage(i);
        }
        GameUtil.clearImageBank();

        String[] lines = GameUtil.split(readText("/map/" + LevelData.mapNames[index] + ".txt"), '\n');
        String[] size = GameUtil.split(lines[0].trim(), ' ');
        cells = new byte[Integer.parseInt(size[1])][];
        for (int row = 0; row < cells.length; row++) {
            String line = lines[row + 1].trim();
            cells[row] = new byte[line.length()];
            for (int col = 0; col < line.length(); col++) {
                cells[row][col] = (byte) (line.charAt(col) - '0');
            }
        }
        width = Integer.parseInt(size[0]) * tiles[0].getWidth();
        height = cells.length * tiles[0].getHeight();

        for (int i = cells.length + 1; i < lines.length; i++) {
            String[] words = GameUtil.split(lines[i].trim(), ' ');
            if (words[0].equals("script")) {
                scriptPath = words[1];
            } else if (words[0].equals("enemy")) {
                addEntry(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            }
        }
        cameraX = 0;
        cameraY = 0;
    }

    public final void addEntry(int spriteId, int x, int y) {
        int count = entries.length;
        entries = GameUtil.resizeIntArray2D(entries, count, 1);
        entries[count] = new int[] {spriteId, x, y, 0};
    }

    private static String readText(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = Level.class.getResourceAsStream(path);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return GameUtil.decodeUtf8(out.toByteArray());
    }

    /**
     * Moves the camera a step toward centring the point, kept inside the map: each call covers
     * step/duration of the distance left, and at least one pixel.
     */
    public final void panCamera(int x, int y, int duration, int step) {
        cameraX += stepToward(GameUtil.clamp(x - (GameState.screenWidth >> 1), 0, Math.max(0, width - GameState.screenWidth)) - cameraX, duration, step);
        cameraY += stepToward(GameUtil.clamp(y - (GameState.screenHeight >> 1), 0, Math.max(0, height - GameState.screenHeight)) - cameraY, duration, step);
    }

    private static int stepToward(int distance, int duration, int step) {
        int move = distance * step / Math.max(1, duration);
        return move != 0 || distance == 0 ? move : (distance > 0 ? 1 : -1);
    }

    public final void paint(Graphics g) {
        int tileW = tiles[0].getWidth();
        int tileH = tiles[0].getHeight();
        for (int row = Math.max(0, cameraY / tileH); row < cells.length && row * tileH < cameraY + GameState.screenHeight; row++) {
            for (int col = Math.max(0, cameraX / tileW); col < cells[row].length && col * tileW < cameraX + GameState.screenWidth; col++) {
                g.drawImage(tiles[cells[row][col]], GameState.originX + col * tileW - cameraX, GameState.originY + row * tileH - cameraY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
