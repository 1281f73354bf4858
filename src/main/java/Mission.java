/*
 * Runs one battle mission. The constructor reads one comma-separated row from a text resource and
 * stores its fields, and applyType then picks the mission type, opens the intro dialog and spawns
 * four sprites. The battle screen calls update and render each frame and reports events through
 * onKill, onKillTarget, onItemGet, onMapEat and addFood, which change counters that the periodic
 * checks in update compare with the targets. state is 0 while the mission runs, becomes 2 when the
 * goal is met (reward applied, game saved) and becomes 1 when a food counter drains to zero.
 * Dialog text comes from numbered entries of a packed resource and is shown one line at a time in
 * a ScrollableText box.
 */
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

public final class Mission {

    /**
     * Only images 31 to 33 of the UI bank are kept, as indices 0 to 2 of images, and the bank is
     * cleared right after they are copied out. The definition resource is read one char at a time
     * into a buffer and split on '\n'. The row chosen by missionIndex must hold at least eleven
     * comma-separated fields, and the last one must contain ';'.
     */
    public Mission(String defPath, int missionIndex, BattleScreen battleScreen) {
        this.game = battleScreen;
        this.state = 0;

        GameUtil.loadImageBank("/gameUI.pak");

        this.images = new ImageList();
        for (int i = 0; i < 3; i++) {
            this.images.add(GameUtil.getImage(31 + i));
        }
        GameUtil.clearImageBank();

        InputStreamReader input = null;
        try {
            // The String class is used here only to reach getResourceAsStream for defPath.
            input = new InputStreamReader("a".getClass().getResourceAsStream(defPath), "UTF-8");
            StringBuffer buffer = new StringBuffer();
            int value = 0;
            while ((value = input.read()) != -1) {
                buffer.append((char) value);
            }
            input.close();
            input = null;
            this.missionLines = GameUtil.split(buffer.toString(), '\n');
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.missionFields = GameUtil.split(this.missionLines[missionIndex], ',');

        // Field order is name, dialog id, enemy blood, start stage, end stage, reward mode, reward
        // count, reward info id, then three terms whose meaning depends on the type. Fields 1 to
        // 4, 6 and 7 must parse as ints. The last term keeps only the text before ';', so a row
        // ending in ",5;" gives "5".
        setMission(this.missionFields[0], Integer.parseInt(this.missionFields[1]), Integer.parseInt(this.missionFields[2]), Integer.parseInt(this.missionFields[3]), Integer.parseInt(this.missionFields[4]), this.missionFields[5], Integer.parseInt(this.missionFields[6]), Integer.parseInt(this.missionFields[7]), this.missionFields[8], this.missionFields[9],
                this.missionFields[10].substring(0, this.missionFields[10].indexOf(';')));
        // The raw rows and fields are dropped once setMission has copied what it needs.
        this.missionLines = null;
        this.missionFields = null;
        System.gc();
    }

    public final void release() {
        if (this.images != null) {
            this.images.clear();
            this.images = null;
        }
    }

    /**
     * All fields are stored before applyType runs, because applyType parses the three terms from
     * these fields.
     */
    private final void setMission(String mName, int mInfo, int enemyBlood, int mStartStage, int mEndStage, String mHortation, int mHortationNumber, int mHortationInfo, String term1, String term2, String term3) {
        this.missionName = mName;

        this.dialogId = mInfo;
        this.enemyBlood = enemyBlood;
        this.startStage = mStartStage;
        this.endStage = mEndStage;
        this.rewardMode = mHortation;
        this.rewardCount = mHortationNumber;
        this.rewardInfoId = mHortationInfo;
        this.targetName = term1;
        this.targetCount = term2;
        this.term3 = term3;

        applyType(this.missionName);
    }

    public static final int screenX = GameState.originX;
    public static final int screenY = GameState.originY;
    public static final int screenWidth = GameState.screenWidth;
    public static final int screenHeight = GameState.screenHeight;

    public BattleScreen game;

    private String[] missionFields;

    private String[] missionLines;

    /**
     * missionType holds the index of the matching entry in missionTypeNames. state is 0 while
     * running, 2 after the goal is met and 1 after a food counter reaches zero. stateTimer counts
     * update calls spent in states 1 and 2.
     */
    public int missionType;
    public int state;
    public int stateTimer;
    private String[] missionTypeNames = { "MISSON_KILL_ENEMY", "MISSON_LOOT_FOOD", "MISSON_LIMIT_KILL", "MISSON_LIMIT_LIVE",
            "MISSON_COLLECT" };
    public ImageList images;
    private String missionName;
    public int dialogId;
    public int startStage;
    public int endStage;
    public int enemyBlood;
    private String rewardMode;
    public int rewardCount;
    public int rewardInfoId;
    private String targetName;
    private String targetCount;
    private String term3;
    private int killCount;
    private int killTarget;
    public int enemyIndex;
    private int foodCount;
    private int foodTarget;
    private int foodDecrement;

    private int limitKillCount;
    private int limitFoodCount;
    private int enemyNameIndex;
    private int limitKillTarget;
    /**
     * These names are suffix-matched against targetName for the limited-kill type, and the
     * matching index picks the name that drawEnemyHint shows.
     */
    private String[] enemyNames = { "enemy2", "enemy3", "enemy4", "enemy5" };
    private int collectCount;
    private int collectTarget;
    private int dialogStage;

    private ImageList dialogImages;

    /**
     * dialogIndex is the index in dialogLines of the line currently in dialogBox.
     */
    private short dialogIndex;

    private String[] dialogLines;

    public static final int dialogWidth = screenWidth;
    /**
     * On a 240-pixel-wide screen this is 60 + 20 = 80, the x offset of the dialog body text.
     */
    public static final int dialogOffset = (dialogWidth >> 2) + 20;
    public ScrollableText dialogBox;

    /**
     * Each type reads the three generic terms differently. Kill takes the display index from term3
     * and the target from targetCount. Loot-food starts foodCount at targetName, wins at term3 and
     * drains by targetCount. Limited kill starts limitFoodCount at term3 and needs targetCount
     * kills. Collect needs targetCount pickups. No suffix ends another, so at most one branch
     * runs.
     */
    private final void applyType(String mName) {
        if (mName.endsWith(this.missionTypeNames[0])) {
            this.enemyIndex = Integer.parseInt(this.term3);
            this.killTarget = Integer.parseInt(this.targetCount);
            this.missionType = 0;
        }
        if (mName.endsWith(this.missionTypeNames[1])) {
            this.foodCount = Integer.parseInt(this.targetName);
            this.foodTarget = Integer.parseInt(this.term3);
            this.foodDecrement = Integer.parseInt(this.targetCount);
            this.missionType = 1;
        }
        if (mName.endsWith(this.missionTypeNames[2])) {
            int p = Integer.parseInt(this.term3);
            // If several enemy names match, the last one wins; if none match, enemyNameIndex keeps
            // its previous value.
            for (int i = 0; i < this.enemyNames.length; i++) {
                if (this.targetName.endsWith(this.enemyNames[i])) {
                    this.enemyNameIndex = i;
                }
            }
            this.limitFoodCount = p;
            this.limitKillTarget = Integer.parseInt(this.targetCount);
            this.missionType = 2;
        }

        if (mName.endsWith(this.missionTypeNames[4])) {
            this.collectTarget = Integer.parseInt(this.targetCount);
            this.missionType = 4;
        }

        // The intro dialog opens before the sprites spawn, and the food drains in the check
        // methods stay paused while dialogBox is non-null.
        openDialog(this.dialogId);

        // Four sprites are stacked 30 pixels apart, 20 pixels in from the level's right edge,
        // starting three quarters of the way down. For a level 320 high they land at y 240, 270,
        // 300 and 330.
        for (int i = 0; i < 4; i++) {
            this.game.spawnSpriteAt(this.game.level.width - 20, (this.game.level.height >> 2) * 3 + i * 30, this.startStage);
        }
    }

    public final void update() {
        // The dialog advances on every call, but goal checks run only on ticks divisible by 15.
        advanceDialog();

        if (GameUtil.tick % 15 == 0) {
            switch (this.missionType) {
            case 4:
                checkCollectCount();
                break;
            case 0:
                checkKillComplete();
                break;
            // Case 2 falls through into the nested switch, which acts only for type 1. So type 2
            // runs only checkKillTarget, type 1 runs checkFoodCount and type 3 runs no check.
            case 2:
                checkKillTarget();
            case 3:
            case 1:
            default:
                switch (this.missionType) {
                case 1:
                    checkFoodCount();
                    break;
                }
                break;
            }
        }

        if (this.state == 2) {
            // stateTimer is post-incremented, so the reward info dialog opens on the 61st update
            // in state 2, just after render stops drawing the 60-frame banner.
            if (this.stateTimer++ == 60) {

                openDialog(this.rewardInfoId);
            }
        } else if (this.state == 1) {

            this.stateTimer += 1;
        }
    }

    public final void render(Graphics g) {
        switch (this.missionType) {
        case 0:
            drawKillCount(g);
            break;
        case 2:
            drawEnemyHint(g);
            break;
        case 1:
            drawFood(g);
            break;
        case 4:
            drawCollectCount(g);
            break;
        }

        // A full-screen image covers the first 60 frames of state 1 or 2. State 1 uses image 2;
        // state 2 uses image 0, except image 1 on the frame where stateTimer is 2.
        switch (this.state) {
        case 1:
            if (this.stateTimer < 60) {

                this.images.drawClipped(g, 2, screenX, screenY, screenWidth, screenHeight, 0, 3);
            }
            break;
        case 2:
            if (this.stateTimer < 60) {

                this.images.drawClipped(g, this.stateTimer == 2 ? 1 : 0, screenX, screenY, screenWidth, screenHeight, 0, 3);
            }
            break;
        }

        // The dialog is drawn last so it sits over the counters and the banner.
        drawDialog(g);
    }

    public final void onKill(Sprite e) {
        // A kill counts only when the sprite's resource name ends with targetName. killCount has
        // no upper bound, and checkKillComplete tests it only while state is 0.
        if (ResourceNames.spriteNames[e.spriteId].endsWith(this.targetName)) {
            this.killCount += 1;
        }
    }

    private final void checkKillComplete() {
        if (this.state == 0) {
            if (this.killCount >= this.killTarget) {
                // Moving to state 2 before the reward stops this branch from running again, so the
                // reward and the save happen once.
                this.state = 2;
                giveWeaponReward();
                this.game.saveState(true);
            }
        }
    }

    private final void drawKillCount(Graphics g) {
        // enemyIndex was parsed from term3 and must be a valid index into
        // BattleScreen.enemyDisplayNames. The text colour switches once state is 2.
        GameUtil.drawString(g,
                new StringBuffer("杀敌数:  ").append(this.killCount).append("  / ").append(this.killTarget).append("个").append(BattleScreen.enemyDisplayNames[this.enemyIndex]).toString(), screenX + 0, screenY + 60, this.state == 2 ? -16539386 : -65536, -1, 495);
    }

    /**
     * Adds the same targetCount amount that checkFoodCount subtracts, capped at 9999; for example
     * 9990 plus 20 is stored as 9999.
     */
    public final void addFood() {
        int n = Integer.parseInt(this.targetCount);
        this.foodCount += n;
        if (this.foodCount >= 9999) {
            this.foodCount = 9999;
        }
    }

    private final void checkFoodCount() {
        if (this.state == 0) {
            if (this.foodCount >= this.foodTarget) {
                // Clamping to the target stops the counter from showing more than the goal.
                this.foodCount = this.foodTarget;
                this.state = 2;
                giveWeaponReward();
                this.game.saveState(true);
            }
            // This code runs only on ticks divisible by 15, so the drain fires only when tick is
            // also divisible by 80, that is every 240 ticks. Short-circuiting leaves the counter
            // untouched while a dialog is open. A result of zero or below is clamped to 0 and
            // moves state to 1.
            if (GameUtil.tick % 80 == 0 && this.dialogBox == null && (this.foodCount -= this.foodDecrement) <= 0) {
                this.foodCount = 0;
                this.state = 1;
            }
        }
    }

    private final void drawFood(Graphics g) {
        GameUtil.drawText(g, new StringBuffer("当前的粮食数量为: ").append(this.foodCount).toString(), this.state == 2 ? -16539386 : -65536, -1, screenX + 0, screenY + 60, screenWidth, screenHeight, 495, 20);

        GameUtil.drawText(g, "提示 : 击杀任意敌人", this.state == 2 ? -16539386 : -65536, -1, screenX + 0, screenY + 60 + GameUtil.fontHeight + 1, screenWidth, screenHeight, 495, 20);
    }

    public final void onKillTarget(Sprite sprite) {
        if (ResourceNames.spriteNames[sprite.spriteId].endsWith(this.targetName)) {
            this.limitKillCount += 1;
        }
    }

    private final void checkKillTarget() {
        if (this.state == 0) {
            if (this.limitKillCount >= this.limitKillTarget) {
                this.state = 2;
                giveWeaponReward();
                this.game.saveState(true);
            }
            // This is the same drain as in checkFoodCount but by a fixed 5, so a start value of
            // 100 lasts 20 drains.
            if (GameUtil.tick % 80 == 0 && this.dialogBox == null && (this.limitFoodCount -= 5) <= 0) {
                this.limitFoodCount = 0;
                this.state = 1;
            }
        }
    }

    private final void drawEnemyHint(Graphics g) {
        GameUtil.drawText(g, new StringBuffer("当前的粮食数量为: ").append(this.limitFoodCount).toString(), this.state == 2 ? -16539386 : -65536, -1, screenX + 0, screenY + 60, screenWidth, screenHeight, 495, 20);

        // The hint line sits exactly one fontHeight below the counter line, and enemyNameIndex
        // comes from the suffix match in applyType.
        GameUtil.drawText(g, new StringBuffer("提示 : 击杀").append(BattleScreen.enemyDisplayNames[this.enemyNameIndex]).toString(), this.state == 2 ? -16539386 : -65536, -1, screenX + 0, screenY + 60 + GameUtil.fontHeight, screenWidth, screenHeight, 495, 20);
    }

    public final void onMapEat(Sprite sprite) {
        // An effect sprite spawns at the eaten sprite's position only on ticks where tick mod 3 is
        // 2. targetName must end with one of the three mapEat suffixes; any other targetName
        // returns without spawning.
        if (GameUtil.tick % 3 == 2) {
            int spriteId = 0;

            if (this.targetName.endsWith("mapEat_gold")) {
                spriteId = 49;
            } else if (this.targetName.endsWith("mapEat_blood")) {
                spriteId = 50;
            } else {
                if (!this.targetName.endsWith("mapEat_blade")) {
                    return;
                }
                spriteId = 51;
            }

            this.game.spawnEffectSprite(spriteId, sprite.x, sprite.y, 0, 0, 0, (byte) 0, (byte) 2);
        }
    }

    public final void onItemGet(Sprite sprite) {
        // Pickups are matched by resource-name suffix just as kills are, and checkCollectCount
        // compares the total with collectTarget.
        if (ResourceNames.spriteNames[sprite.spriteId].endsWith(this.targetName)) {
            this.collectCount += 1;
        }
    }

    private final void checkCollectCount() {
        if (this.state == 0 && this.collectCount >= this.collectTarget) {
            this.state = 2;
            giveWeaponReward();
            this.game.saveState(true);
        }
    }

    private final void drawCollectCount(Graphics g) {
        GameUtil.drawText(g, new StringBuffer("获得物品数量: ").append(this.collectCount).toString(), this.state == 2 ? -16539386 : -65536, -1, screenX + 0, screenY + 60, screenWidth, screenHeight, 495, 20);
    }

    private void giveWeaponReward() {
        // Only reward modes ending in WEAPON act. The battle screen's weaponId is set to
        // rewardCount, which is also written to save-game int 11 before slot 1 is saved.
        if (this.rewardMode.endsWith("WEAPON")) {
            this.game.weaponId = this.rewardCount;

            GameState.setSaveGameInt(11, this.rewardCount);
            GameState.saveSlot(1);
        }
    }

    private final void closeDialog() {
        // The null check makes repeated calls do nothing. Clearing dialogBox is what update, the
        // drains and drawDialog test to know that no dialog is showing.
        if (this.dialogImages != null) {

            this.dialogImages = null;

            this.dialogLines = null;
            this.dialogBox = null;
        }
    }

    /**
     * Any open dialog is replaced. Two panel images come from the mission pack, then entry stage
     * of the same pack is decoded as UTF-8 and split into lines. The box is in paged mode 1, half
     * the screen wide and 55 pixels high.
     */
    private final void openDialog(int stage) {
        this.dialogStage = stage;

        closeDialog();
        this.dialogIndex = 0;

        GameUtil.loadImageBank("/misson/mission.pak");
        this.dialogImages = new ImageList();
        for (int i = 0; i < 2; i++) {
            this.dialogImages.add(GameUtil.getImage(i));
        }
        GameUtil.clearImageBank();

        this.dialogBox = new ScrollableText(1, screenWidth >> 1, 55, -3547396, -16777216, 0, 0);

        this.dialogLines = GameUtil.split(GameUtil.decodeUtf8(GameUtil.loadResourceBytes("/misson/mission.pak", this.dialogStage)), '\n');
        // Only the text after the first ':' goes in the box. A line without ':' gives indexOf -1,
        // so the whole line is shown.
        this.dialogBox.setText(this.dialogLines[this.dialogIndex].substring(this.dialogLines[this.dialogIndex].indexOf(':') + 1));

        // These are set after setText, so the first line is wrapped with the constructor's default
        // font size, which is also 8. The alignment set here is where paint starts before any
        // inline marker.
        this.dialogBox.fontSize = 8;
        this.dialogBox.alignment = 495;

        System.gc();
    }

    private final void advanceDialog() {
        // In mode 1 updateScroll returns true when a page press comes on the last page, or when
        // the box has no lines. The next dialog line is then loaded, or after the last line the
        // dialog closes.
        if (this.dialogBox == null || !this.dialogBox.updateScroll()) {
            return;
        }
        if (this.dialogIndex >= this.dialogLines.length - 1) {
            closeDialog();
        } else {
            this.dialogIndex = ((short) (this.dialogIndex + 1));
            this.dialogBox.setText(this.dialogLines[this.dialogIndex].substring(this.dialogLines[this.dialogIndex].indexOf(':') + 1));
        }
    }

    private final void drawDialog(Graphics g) {
        if (this.dialogBox != null) {
            g.setColor(-14391672);
            g.fillRoundRect(screenX, screenY + screenHeight - 60, dialogWidth, 60, 20, 20);

            if (this.dialogImages != null) {
                GameUtil.drawPanel(g, this.dialogImages.images[1], this.dialogImages.images[0], screenX, screenY + screenHeight - 60, dialogWidth, 60);
            }

            int speakerColor = -5572030;
            int speakerOutline = -16777216;
            // speaker prefix before the colon, highlighted when it is the system speaker
            if ((this.dialogLines[this.dialogIndex].indexOf(':') != -1) || (this.dialogLines[this.dialogIndex].indexOf('：') != -1)) {
                if (this.dialogLines[this.dialogIndex].substring(0, this.dialogLines[this.dialogIndex].indexOf(':') + 1).endsWith("系统:")) {
                    speakerColor = -1;
                    speakerOutline = -65536;
                }
                GameUtil.drawText(g, this.dialogLines[this.dialogIndex].substring(0, this.dialogLines[this.dialogIndex].indexOf(':') + 1), speakerColor, speakerOutline, screenX + (dialogOffset >> 2) + 14, screenY + screenHeight - 60 + 5, dialogWidth, 60, 170, 20);
            }

            // The body text starts dialogOffset - 4 pixels from the left and 5 pixels into the
            // 60-pixel panel, to the right of the speaker prefix.
            this.dialogBox.paintAt(g, screenX + dialogOffset - 4, screenY + screenHeight - 60 + 5, dialogWidth, 60, 20);
        }
    }
}
