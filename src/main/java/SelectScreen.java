/*
 * Runs the location choice screen as a small state machine keyed on GameState.sceneId: init loads
 * assets or resets the cursor, update reads keys and animates, and paint draws the matching frame.
 * The farthest location reached comes from save integer 0 and caps how far the choice can move.
 * Confirming writes the choice and its locationLevels value back and saves slot 1. While idle, a
 * change of choice requests state 2 through setPendingArg, where the cursor slides toward the
 * chosen point and requests state 1 again on arrival.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 地点选择画面
 */
public final class SelectScreen implements Scene {

    public int left = GameState.originX;
    public int top = GameState.originY;
    public int width = GameState.screenWidth;
    public int height = GameState.screenHeight;
    private int selected;//当前选中的地点
    private int maxSelected;//最大可选的地点
    public ImageList images;
    /**
     * Indexed by the same location number as targetPositions, one entry per row.
     */
    static final int[] locationLevels = new int[]{2, 6, 10, 11};//每个地点对应的值

    private int current;//已经移动到的地点
    private boolean blinkingDown;//指针是否正在向下移动
    private int blinkOffset;//上下浮动偏移

    private int cursorX;//当前的光标位置
    private int cursorY;

    /**
     * Bits 2 and 4 record that the cursor has reached the target X and Y respectively.
     */
    private byte arrivedFlags;//已到达的位置

    //各地点的光标位置
    private int[][] targetPositions = new int[][]{
            {67, 190},
            {122, 101},
            {176, 245},
            {197, 173}
    };

    public SelectScreen() {
        init();
    }

    public final void init() {
        switch (GameState.sceneId) {
            case 0:
                loadLocations();
                GameUtil.loadTarget = 100;
                GameState.setPendingArg(1);
                break;
            case 1:
                break;
            case 2:
                // Places the cursor on the location it last stopped at and clears the arrival
                // flags, so moveCursor starts there with neither axis marked done.
                cursorX = targetPositions[current][0];
                cursorY = targetPositions[current][1];
                arrivedFlags = 0;
                break;
            case 3:
                if (images != null) {
                    images.clear();
                }
                GameState.transitionTo(2);
                break;
        }
    }

    private final void loadLocations() {
        if (images != null) {
            images.clear();
        }

        // The saved value is both the farthest selectable location and the starting choice.
        maxSelected = GameState.getSaveGameInt(0);

        selected = maxSelected;
        current = selected;

        GameUtil.loadImageBank("/selectImage.pak");//UI素材

        images = new ImageList();
        //载入素材
        for (int i = 0; i < 2; i++) {
            // Images 0 and 1 are the background and cursor that paint uses, fetched before the
            // bank is cleared below.
            images.add(GameUtil.getImage(i));
        }
        GameUtil.clearImageBank();
        GameState.saveSlot(1);
    }

    public final void update() {
        switch (GameState.sceneId) {
            case 0:
                System.out.println("读取数据成功");
                break;
            case 1:
                if (GameState.isHeld(0xA140)) {//选择下一个地点
                    // The post-increments net out to one step: with selected 1 and maxSelected 3
                    // the test sees 1, the second selected++ yields 2, and 2 is assigned; with
                    // selected already 3 it is set back to 3.
                    selected = selected++ >= maxSelected ? maxSelected : selected++;
                }

                if (GameState.isHeld(0x5014)) {//选择上一个地点
                    // Same pattern downward: one step per check, with 0 as the floor.
                    selected = selected-- <= 0 ? 0 : selected--;
                }

                if (current != selected) {//如果选中地点改变了，转为逐个移动
                    GameState.setPendingArg(2);
                }

                if (GameState.isHeld(0x50020)) {//确定键
                    GameState.setSaveGameInt(1, locationLevels[selected]);//设置全局变量1的值为选中地点的值
                    GameState.setSaveGameInt(0, selected);
                    GameState.saveSlot(1);
                    GameState.transitionTo(6);
                }
                if (GameState.justPressed(0x20000)) {
                    GameState.setPendingArg(3);
                }

                // Bounces the cursor offset by 2 per update: 0, -2, -4 flips direction, then -2,
                // 0, 2, 4 flips again, so it stays between -4 and 4.
                if (!blinkingDown) {
                    blinkOffset -= 2;//向上
                    if (blinkOffset <= -3) {
                        blinkingDown = true;
                    }
                } else {
                    blinkOffset += 2;//向下
                    if (blinkOffset >= 3) {
                        blinkingDown = false;
                    }
                }
                break;
            case 2://移动
                moveCursor();
                break;
        }
    }

    private void moveCursor() {
        int startX = targetPositions[current][0];
        int endX = targetPositions[selected][0];

        int startY = targetPositions[current][1];
        int endY = targetPositions[selected][1];

        // Steps 5 pixels in the direction fixed by start and end, clamping on overshoot; moving
        // from location 0 to 2, X goes 67, 72 and so on to 177 after 22 steps and is clamped to
        // 176, while Y hits 245 exactly after 11 steps.
        if (startX <= endX ? (cursorX += 5) >= endX : (cursorX -= 5) <= endX) {
            cursorX = endX;//如果移动过了，直接设置为终点
            arrivedFlags |= 2;//到达X
        }

        if (startY <= endY ? (cursorY += 5) >= endY : (cursorY -= 5) <= endY) {
            cursorY = endY;//如果移动过了，直接设置为终点
            arrivedFlags |= 4;//到达Y
        }
        // Only when both axes have arrived does the choice become the current location and the
        // idle state get requested.
        if (GameUtil.isBitSet(arrivedFlags, 2) && GameUtil.isBitSet(arrivedFlags, 4)) {//移动完毕
            GameState.setPendingArg(1);
            current = selected;
        }
    }

    public final void paint(Graphics graphics) {
        GameState.fillScreen(graphics, 0xff000000);//清空屏幕
        switch (GameState.sceneId) {
            case 1://空闲
                images.drawClipped(graphics, 0, left, top, width, height, 0, 3);//背景
                // Subtracting half the cursor width and its full height puts the image's bottom
                // centre on the target point; a 20 by 30 cursor at (67, 190) is drawn at left +
                // 57, top + 160.
                int offsetX = images.images[1].getWidth() >> 1;//去光标宽度的一半
                int offsetY = images.images[1].getHeight();//去光标高度

                // The cursor is drawn only when current equals selected, and blinkOffset shifts it
                // up and down.
                if (current == selected) {//如果已达到选中地点，则显示“指针图片”
                    images.drawImage(graphics, 1, left + targetPositions[selected][0] - offsetX, top + targetPositions[selected][1] - offsetY + blinkOffset);
                }
                GameUtil.drawText(graphics, "点击5号键进入", 0xffff0000, 0xffff0000, left, top, width, height, 0, 0x21);
                break;
            case 2://移动
                images.drawClipped(graphics, 0, left, top, width, height, 0, 3);//背景
                int offsetX2 = images.images[1].getWidth() >> 1;//去光标宽度的一半
                int offsetY2 = images.images[1].getHeight();//去光标高度
                images.drawImage(graphics, 1, left - offsetX2 + cursorX, top - offsetY2 + cursorY);
                break;
        }
    }
}
