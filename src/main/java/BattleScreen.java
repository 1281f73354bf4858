import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Scene 6, the side-on battle. init loads the level of slot 1 int 1 behind the loading bar, its
 * sprites and the mission of slot 1 int 10, and starts the level's script when it has one. While
 * a script runs it has the control; after it the player moves and attacks, the partner follows
 * and helps, enemies come from the level's entries and fight, and the mission counts until it
 * ends. The in-game menu (group 2), the SMS shop's result and the payment page after a lost
 * battle are shown over the battle.
 * Sprite fields kept for the battle: offsetX holds a timer (an attack's hit, a cool-down), and
 * type 1 marks an effect that stays until a script deletes it.
 */
public final class BattleScreen implements Scene {
    private static final int HEROES = 4;
    private static final int ENEMIES = 5;
    private static final int ITEMS = 7;
    private static final int EFFECTS = 9;
    private static final int ANIM_STAND = 0;
    private static final int ANIM_WALK = 1;
    private static final int ANIM_ATTACK = 3;
    private static final int ANIM_HURT = 4;
    private static final int ANIM_DIE = 5;
    // key masks as GameState.keyToMask gives them: arrows or 2/4/6/8, 5 or select, left soft key
    private static final int KEY_UP = 4100;
    private static final int KEY_DOWN = 8448;
    private static final int KEY_LEFT = 16400;
    private static final int KEY_RIGHT = 32832;
    private static final int KEY_ATTACK = 262176;
    private static final int KEY_MENU = 65536;
    // lines of /misson/missions.txt; the mission number wraps after the last
    private static final int MISSION_COUNT = 6;

    public static Sprite player;
    public static Sprite partner;
    // the names Mission shows: enemy2 to enemy5 (its limited-kill targets), then enemy1
    public static final String[] enemyDisplayNames = {"刀兵", "弓手", "骑兵", "头目", "山贼"};
    private static boolean letterbox;
    private static boolean menuOpen;
    private static ScrollableText notice;

    public Level level;
    public SpriteGroups spriteManager;
    public int weaponId;
    private Mission mission;
    private ScriptRunner script;
    private int missionIndex;
    private boolean paying;
    private boolean newLocation;
    private int shakeX;
    private int shakeY;
    private int shakeFrames;
    private ImageList hud;

    public final void init() {
        if (mission != null) {
            mission.release();
            mission = null;
        }
        GameState.advanceLoadProgress();
        letterbox = false;
        menuOpen = false;
        notice = null;
        paying = false;
        newLocation = false;
        level = new Level(GameState.getSaveGameInt(1));
        Sprite.loadSprites();
        for (int i = 0; i < Level.spriteFileNames.length; i++) {
            GameUtil.loadImageBank("/sprite/" + Level.spriteFileNames[i] + ".pak");
            Image[] images = new Image[GameUtil.pakOffsets.length - 1];
            for (int j = 0; j < images.length; j++) {
                images[j] = GameUtil.getImage(j);
            }
            GameState.imageBank[Level.spriteFileIndices[i]] = images;
        }
        GameUtil.loadImageBank("/gameUI.pak");
        hud = new ImageList();
        for (int i = 0; i < 2; i++) {
            hud.add(GameUtil.getImage(i));
        }
        GameUtil.clearImageBank();

        spriteManager = new SpriteGroups();
        weaponId = GameState.getSaveGameInt(11);
        int groundY = level.height * 3 / 4;
        player = createSprite(5, 40, groundY, 100 + GameState.getSaveGameInt(6), 0, HEROES);
        partner = createSprite(6, 20, groundY + 16, 100, 0, HEROES);
        missionIndex = GameState.getSaveGameInt(10);
        mission = new Mission("/misson/missions.txt", missionIndex, this);
        script = level.scriptPath == null ? null : new ScriptRunner(level.scriptPath, level, this);
        level.panCamera(player.x, player.y, 1, 1);
        GameUtil.loadTarget = 100;
    }

    public final void update() {
        if (GameState.paused) {
            // hidden or paused by the host: any key goes on
            if (GameState.justPressed(-1)) {
                GameState.paused = false;
            }
            return;
        }
        if (paying) {
            GameState.updateState();
            return;
        }
        if (menuOpen) {
            int choice = GameState.updateState();
            // back from the group, or item 1, returns to the battle
            if (choice == -2 || choice == 1) {
                menuOpen = false;
                GameState.releaseMenu();
            }
            return;
        }
        if (notice != null) {
            if (notice.updateScroll()) {
                notice = null;
            }
            return;
        }
        if (shakeFrames > 0) {
            --shakeFrames;
        }
        if (script != null) {
            // the script has the control: sprites only play their animations
            script.update();
            if (script.commandFlags == 256) {
                script = null;
            }
            updateSprites(false);
            return;
        }
        if (mission.dialogBox == null && GameState.justPressed(KEY_MENU)) {
            GameState.loadStage(2, 0, 0);
            menuOpen = true;
            return;
        }

        spawnAllEntries();
        updateSprites(true);
        mission.update();
        level.panCamera(player.x, player.y, 4, 1);

        if (player.hitPoints <= 0 && mission.state == 0) {
            mission.state = 1;
        }
        if (mission.state == 1 && mission.stateTimer > 60) {
            openPayment();
        } else if (mission.state == 2 && mission.stateTimer > 61 && mission.dialogBox == null) {
            // won: on to the new location's select screen, or to the next level
            if (newLocation) {
                GameState.transitionTo(10);
            } else {
                GameState.setPendingArgAndTransition(0);
            }
        }
    }

    private void updateSprites(boolean act) {
        int[] groups = {HEROES, ENEMIES, ITEMS, EFFECTS};
        for (int g = 0; g < groups.length; g++) {
            Sprite[] sprites = SpriteGroups.spriteGroups[groups[g]];
            for (int i = sprites.length - 1; i >= 0; --i) {
                if (act || groups[g] == EFFECTS) {
                    updateByType(sprites[i]);
                } else if (sprites[i].animIndex <= 2) {
                    sprites[i].stepLoop();
                } else {
                    sprites[i].nextFrame();
                }
            }
        }
    }

    /**
     * One frame of a sprite's own behaviour, chosen by its sprite id.
     */
    public final void updateByType(Sprite sprite) {
        switch (sprite.spriteId) {
        case 5:
            updatePlayer(sprite);
            break;
        case 6:
            updatePartner(sprite);
            break;
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            updateEnemy(sprite);
            break;
        case 49:
        case 50:
        case 51:
            sprite.stepLoop();
            break;
        default:
            sprite.moveBySpeed();
            if (sprite.type == 1) {
                sprite.stepLoop();
            } else if (sprite.nextFrame()) {
                spriteManager.removeSprite(EFFECTS, sprite);
            }
            break;
        }
    }

    /**
     * Plays a hurt, attack or death animation to its end; true while one is playing. The attack
     * hits on its frame 1, once (offsetX keeps that it did).
     */
    private boolean playAction(Sprite sprite, int damage, int coolDown) {
        if (sprite.animIndex == ANIM_ATTACK && sprite.frame == 1 && sprite.offsetX == 0) {
            sprite.offsetX = coolDown;
            if (sprite.spriteId < 7) {
                hitEnemies(sprite, damage);
            } else if (SpriteGroups.spritesCollide(sprite, 1, player, 0)) {
                hurt(player, damage, sprite);
            }
        }
        if (sprite.animIndex != ANIM_ATTACK && sprite.animIndex != ANIM_HURT && sprite.animIndex != ANIM_DIE) {
            return false;
        }
        if (sprite.nextFrame()) {
            if (sprite.animIndex == ANIM_DIE) {
                if (sprite.spriteId >= 7) {
                    spriteManager.removeSprite(ENEMIES, sprite);
                    mission.onKill(sprite);
                    mission.onKillTarget(sprite);
                    mission.addFood();
                    mission.onMapEat(sprite);
                }
                return true;
            }
            sprite.setAnimation(ANIM_STAND, 0);
        }
        return true;
    }

    private void updatePlayer(Sprite p) {
        if (playAction(p, 10 + 5 * weaponId + GameState.getSaveGameInt(6) / 5, 1)) {
            return;
        }
        if (mission.dialogBox == null && GameState.justPressed(KEY_ATTACK)) {
            p.offsetX = 0;
            p.setAnimation(ANIM_ATTACK, 0);
            return;
        }
        int dx = GameState.isHeldOrPressed(KEY_LEFT) ? -4 : GameState.isHeldOrPressed(KEY_RIGHT) ? 4 : 0;
        int dy = GameState.isHeldOrPressed(KEY_UP) ? -2 : GameState.isHeldOrPressed(KEY_DOWN) ? 2 : 0;
        walk(p, p.x + dx, p.y + dy, 4, 2);
        if (dx != 0 && GameUtil.tick % 6 == 0) {
            spawnEffectSprite(21, p.x, p.y, 0, 0, 0, (byte) 0, (byte) 0);
        }

        Sprite[] items = SpriteGroups.spriteGroups[ITEMS];
        for (int i = items.length - 1; i >= 0; --i) {
            if (SpriteGroups.spritesBoundsOverlap(p, 0, items[i], 0)) {
                mission.onItemGet(items[i]);
                if (items[i].spriteId == 50) {
                    p.hitPoints = Math.min(p.maxHitPoints, p.hitPoints + 20);
                }
                spriteManager.removeSprite(ITEMS, items[i]);
            }
        }
    }

    private void updatePartner(Sprite p) {
        if (playAction(p, 8, 1)) {
            return;
        }
        Sprite enemy = nearestEnemy(p, 80);
        if (enemy == null) {
            walk(p, player.x + (player.flipBits == 1 ? 30 : -30), player.y + 12, 3, 2);
        } else if (walk(p, enemy.x + (enemy.x < p.x ? 26 : -26), enemy.y, 3, 2) && GameUtil.tick % 20 == 0) {
            faceToward(p, enemy.x);
            p.offsetX = 0;
            p.setAnimation(ANIM_ATTACK, 0);
            GameState.addEffect(new int[] {1, 3, p.x - Level.cameraX, p.y - 30 - Level.cameraY, enemy.x - Level.cameraX, enemy.y - 30 - Level.cameraY, -16711681});
        }
    }

    private void updateEnemy(Sprite e) {
        if (playAction(e, 4 + 2 * (e.spriteId - 7), 40)) {
            return;
        }
        if (e.offsetX > 0) {
            --e.offsetX;
        }
        if (walk(e, player.x + (e.x < player.x ? -28 : 28), player.y, 2, 1)) {
            faceToward(e, player.x);
            if (e.offsetX == 0) {
                e.setAnimation(ANIM_ATTACK, 0);
            }
        }
    }

    /**
     * Steps toward the point inside the ground band, walking while it moves; true on arrival.
     */
    private boolean walk(Sprite s, int x, int y, int stepX, int stepY) {
        int fromX = s.x;
        int fromY = s.y;
        boolean arrived = approachPoint(GameUtil.clamp(x, 10, level.width - 10), GameUtil.clamp(y, level.height >> 1, level.height - 4), s, stepX, stepY);
        int anim = s.x != fromX || s.y != fromY ? ANIM_WALK : ANIM_STAND;
        if (s.animIndex != anim) {
            s.setAnimation(anim, 0);
        }
        s.stepLoop();
        return arrived;
    }

    private static void faceToward(Sprite s, int x) {
        if (x != s.x && (x < s.x) != (s.flipBits == 1)) {
            s.toggleFlip(1);
        }
    }

    private static Sprite nearestEnemy(Sprite from, int range) {
        Sprite nearest = null;
        Sprite[] enemies = SpriteGroups.spriteGroups[ENEMIES];
        for (int i = enemies.length - 1; i >= 0; --i) {
            int distance = Math.abs(enemies[i].x - from.x) + Math.abs(enemies[i].y - from.y);
            if (distance < range && enemies[i].animIndex != ANIM_DIE) {
                range = distance;
                nearest = enemies[i];
            }
        }
        return nearest;
    }

    private void hitEnemies(Sprite attacker, int damage) {
        Sprite[] enemies = SpriteGroups.spriteGroups[ENEMIES];
        byte[] hits = SpriteGroups.collideAll(attacker, 1, enemies, 0, false);
        for (int i = 0; i < hits.length; i++) {
            hurt(enemies[hits[i]], damage, attacker);
        }
        if (hits.length > 0 && attacker == player) {
            GameState.addEffect(new int[] {0, 3, attacker.x - Level.cameraX, attacker.y - 40 - Level.cameraY, attacker.x + (attacker.flipBits == 1 ? -36 : 36) - Level.cameraX, attacker.y - 16 - Level.cameraY, -1});
        }
    }

    private void hurt(Sprite target, int damage, Sprite attacker) {
        if (target.animIndex == ANIM_DIE) {
            return;
        }
        target.hitPoints -= damage;
        spawnEffectSprite(15, target.x, target.y, 0, 0, 0, (byte) 0, (byte) 0);
        spawnEffectSprite(30, target.x, target.y - 44, 0, -2, damage, (byte) 0, (byte) 0);
        target.setAnimation(target.hitPoints <= 0 ? ANIM_DIE : ANIM_HURT, 0);
        target.move(attacker.flipBits == 1 ? -6 : 6, 0);
    }

    private Sprite createSprite(int id, int x, int y, int hp, int dir, int group) {
        Sprite sprite = Sprite.create(id, x, y, (byte) 0);
        sprite.hitPoints = hp;
        sprite.maxHitPoints = hp;
        if (dir == 1) {
            sprite.toggleFlip(1);
        }
        SpriteGroups.addSprite(group, sprite);
        return sprite;
    }

    /**
     * An enemy; dirX 1 faces it left.
     */
    public final Sprite spawnSprite(int id, int x, int y, int hp, byte dirX, byte dirY) {
        return createSprite(id, x, y, hp, dirX, ENEMIES);
    }

    /**
     * An effect, or an item for ids 49 to 51: it moves by (speedX, speedY), mirrored when dir is
     * 1, and value is kept in hitPoints (the number a damage number shows).
     */
    public final Sprite spawnEffectSprite(int id, int x, int y, int speedX, int speedY, int value, byte dir, byte type) {
        Sprite sprite = createSprite(id, x, y, value, dir, id >= 49 ? ITEMS : EFFECTS);
        sprite.speedX = dir == 1 ? -speedX : speedX;
        sprite.speedY = speedY;
        sprite.type = type;
        return sprite;
    }

    /**
     * A mission's enemy of that kind (0 to 4: enemy1 to enemy5): it joins the level's entries and
     * comes when the camera reaches it.
     */
    public final void spawnSpriteAt(int x, int y, int kind) {
        level.addEntry(7 + kind, x, y);
    }

    /**
     * Spawns every entry that the view has reached, with the mission's enemy hit points. Once
     * all have come and none is left alive, the entries are armed again.
     */
    public final void spawnAllEntries() {
        boolean waiting = false;
        for (int i = 0; i < level.entries.length; i++) {
            int[] entry = level.entries[i];
            if (entry[3] == 0) {
                if (entry[1] < Level.cameraX + GameState.screenWidth + 20) {
                    spawnSprite(entry[0], entry[1], GameUtil.clamp(entry[2], level.height >> 1, level.height - 4), mission.enemyBlood, (byte) (entry[1] > player.x ? 1 : 0), (byte) 0);
                    entry[3] = 1;
                } else {
                    waiting = true;
                }
            }
        }
        if (!waiting && SpriteGroups.spriteGroups[ENEMIES].length == 0) {
            for (int i = 0; i < level.entries.length; i++) {
                level.entries[i][3] = 0;
            }
        }
    }

    /**
     * Moves the sprite by at most (stepX, stepY) toward the point, facing the way it goes; true
     * once it stands there.
     */
    public static boolean approachPoint(int x, int y, Sprite sprite, int stepX, int stepY) {
        faceToward(sprite, x);
        sprite.move(GameUtil.clamp(x - sprite.x, -stepX, stepX), GameUtil.clamp(y - sprite.y, -stepY, stepY));
        return sprite.x == x && sprite.y == y;
    }

    public static int stepTowardZero(int value, int step) {
        return value > 0 ? Math.max(0, value - step) : Math.min(0, value + step);
    }

    public static void setLetterbox(boolean on) {
        letterbox = on;
    }

    // the view shakes sideways or up and down by amplitude for that many frames
    public final void startShakeX(byte amplitude, byte frames) {
        shakeX = amplitude;
        shakeFrames = frames;
    }

    public final void startShakeY(byte amplitude, byte frames) {
        shakeY = amplitude;
        shakeFrames = frames;
    }

    /**
     * Saves slot 1. A won mission first stores the next mission and its level, and a level that
     * is one of the select screen's locations beyond the furthest reached becomes the furthest.
     */
    public final void saveState(boolean won) {
        if (won) {
            GameState.setSaveGameInt(1, mission.endStage);
            GameState.setSaveGameInt(10, (missionIndex + 1) % MISSION_COUNT);
            for (int k = SelectScreen.locationLevels.length - 1; k > GameState.getSaveGameInt(0); --k) {
                if (SelectScreen.locationLevels[k] == mission.endStage) {
                    GameState.setSaveGameInt(0, k);
                    newLocation = true;
                }
            }
        }
        GameState.saveSlot(1);
    }

    private void openPayment() {
        GameUtil.loadImageBank("/payment.pak");
        GameState.paymentImages = new ImageList();
        for (int i = 0; i < 5; i++) {
            GameState.paymentImages.add(GameUtil.getImage(i));
        }
        GameUtil.clearImageBank();
        GameState.paymentSecondStep = false;
        GameState.pendingScreen = GameState.STATE_PAYMENT_SELECT;
        paying = true;
    }

    /**
     * Buys SMS plan 3 (level), 4 (skill), 5 (recovery), 6 or 8 (value pack): the free message
     * and then the paid one go to the destinations of /dcn.bin. Only when every send went
     * through is the purchase recorded where the shop reads it; either way a notice says how
     * many were sent.
     */
    public static void selectPlan(int plan) {
        menuOpen = false;
        String[] codes = new SmsConfig().getAllCodesForMode();
        int sent = 0;
        String result;
        try {
            for (int i = codes.length - 2; i >= 0; i -= 2) {
                MessageConnection connection = (MessageConnection) Connector.open("sms://" + codes[i + 1]);
                try {
                    TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(codes[i]);
                    connection.send(message);
                } finally {
                    connection.close();
                }
                ++sent;
            }
            switch (plan) {
            case 3:
                GameState.setSaveGameInt(6, 99);
                GameState.saveSlot(1);
                break;
            case 6:
                // the value pack bought first brings rows 1 and 2 too
                GameState.setSaveInt(3, 1);
                GameState.setSaveInt(4, 1);
            case 8:
                GameState.setSaveInt(5, 1);
                break;
            case 4:
                GameState.setSaveInt(3, 1);
                break;
            case 5:
                GameState.setSaveInt(4, 1);
                break;
            }
            GameState.saveSlot(0);
            result = "购买成功。";
        } catch (Exception e) {
            result = "购买失败，未获得任何物品。";
        }
        notice = new ScrollableText(1, GameState.screenWidth - 20, 100, -1, -16777216, -872415232, 0);
        notice.setText(result + SmsConfig.buildSentMessage(sent, (codes.length >> 1) - sent - 1));
    }

    public final void paint(Graphics g) {
        if (paying) {
            // the page shows once updateState has taken it up
            if (GameState.pendingScreen < 0) {
                GameState.drawScreen(g);
            }
            return;
        }
        if (mission == null) {
            return;
        }
        GameState.fillScreen(g, 0xff000000);
        int shake = shakeFrames <= 0 ? 0 : (shakeFrames & 1) == 0 ? 1 : -1;
        Level.cameraX += shake * shakeX;
        Level.cameraY += shake * shakeY;
        level.paint(g);
        drawInDepthOrder(g);
        Sprite[] effects = SpriteGroups.spriteGroups[EFFECTS];
        for (int i = 0; i < effects.length; i++) {
            effects[i].draw(g);
            if (effects[i].spriteId == 30) {
                GameUtil.drawString(g, String.valueOf(effects[i].hitPoints), effects[i].x - Level.cameraX, effects[i].y - Level.cameraY, -256, -16777216, 495);
            }
        }
        Level.cameraX -= shake * shakeX;
        Level.cameraY -= shake * shakeY;
        GameState.drawEffects(g);
        if (letterbox) {
            GameUtil.fillColorRect(g, GameState.originX, GameState.originY, GameState.screenWidth, 30, 0xff000000);
            GameUtil.fillColorRect(g, GameState.originX, GameState.originY + GameState.screenHeight - 30, GameState.screenWidth, 30, 0xff000000);
        }
        if (script != null) {
            script.render(g);
        } else {
            hud.drawImage(g, 0, GameState.originX + 4, GameState.originY + 4);
            GameUtil.tileImage(g, hud.images[1], GameState.originX + 6, GameState.originY + 6, hud.getImageWidth(1) * Math.max(0, player.hitPoints) / player.maxHitPoints, hud.getImageHeight(1), 0);
            mission.render(g);
        }
        GameUtil.paintFlash(g);
        if (notice != null) {
            notice.paintAt(g, GameState.originX, GameState.originY, GameState.screenWidth, GameState.screenHeight, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (menuOpen && GameState.pendingScreen < 0) {
            GameState.drawScreen(g);
        }
    }

    // heroes, enemies and items, the lower on screen the later
    private static void drawInDepthOrder(Graphics g) {
        Sprite[] all = new Sprite[0];
        int[] groups = {HEROES, ENEMIES, ITEMS};
        for (int k = 0; k < groups.length; k++) {
            Sprite[] sprites = SpriteGroups.spriteGroups[groups[k]];
            for (int i = 0; i < sprites.length; i++) {
                int at = all.length;
                while (at > 0 && all[at - 1].y > sprites[i].y) {
                    --at;
                }
                all = Sprite.resizeArray(all, at, 1);
                all[at] = sprites[i];
            }
        }
        for (int i = 0; i < all.length; i++) {
            all[i].draw(g);
        }
    }
}
