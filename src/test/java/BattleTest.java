import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A level played through its mission, the in-game menu, and the rules under them. */
@RunWith(EmulatorRunner.class)
public class BattleTest {
    private static final int SELECT = -5;
    private static final int FIVE = 53;

    /** Starts the battle at a level and mission, as continue does, past the mission's briefing. */
    static BattleScreen battle(int level, int missionIndex) {
        Play.cover();
        GameState.setSaveGameInt(1, level);
        GameState.setSaveGameInt(10, missionIndex);
        GameState.transitionToWithArg(6, 0);
        final BattleScreen battle = Play.scene(BattleScreen.class);
        final Mission mission = (Mission) Play.get(battle, "mission");
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                if (mission.dialogBox != null && GameUtil.tick % 4 == 0) {
                    Play.press(SELECT);
                }
                return mission.dialogBox == null;
            }
        }, 300));
        return battle;
    }

    static Sprite[] group(int group) {
        return SpriteGroups.spriteGroups[group];
    }

    @Test
    public void killMissionIsWonByAttacksAndSaved() {
        final BattleScreen battle = battle(0, 0);
        final Mission mission = (Mission) Play.get(battle, "mission");
        assertEquals(0, mission.missionType);
        Sprite player = BattleScreen.player;
        player.hitPoints = player.maxHitPoints = 10000;
        // walk right: the camera follows and the level's entries come
        GameState.instance.keyPressed(-4);
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                return group(5).length > 0;
            }
        }, 200));
        GameState.instance.keyReleased(-4);
        assertTrue(player.x > 100);
        assertTrue(Level.cameraX > 0 && Level.cameraX <= battle.level.width - GameState.screenWidth);
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                Sprite[] enemies = group(5);
                Sprite player = BattleScreen.player;
                if (enemies.length == 0) {
                    // on to where the next enemies come
                    Play.hold(-4, 5);
                } else if (player.animIndex == 0 && enemies[0].spriteId == 7) {
                    // stand just left of the first enemy1, facing it, and strike
                    player.setPosition(enemies[0].x - 24, enemies[0].y);
                    if (player.flipBits == 1) {
                        player.toggleFlip(1);
                    }
                    Play.press(FIVE);
                } else if (enemies[0].spriteId != 7 && enemies[0].animIndex != 5) {
                    // not this mission's enemy: out of the way
                    enemies[0].hitPoints = 0;
                    enemies[0].setAnimation(5, 0);
                }
                return mission.state == 2;
            }
        }, 3000));
        // the reward and the save follow the goal on the game's own thread
        Play.frames(2);
        assertEquals(1, battle.weaponId);
        assertEquals(1, GameState.getSaveGameInt(11));
        assertEquals(1, GameState.getSaveGameInt(10));
        assertEquals(mission.endStage, GameState.getSaveGameInt(1));
        // level 2 is the select screen's first location: it is reached now, and saved
        assertEquals(0, GameState.getSaveGameInt(0));
        GameState.setSaveGameInt(1, -5);
        assertTrue(GameState.loadSlot(1));
        assertEquals(2, GameState.getSaveGameInt(1));
        // the reward dialog closes by key, then the location select comes
        Play.waitFor(new Play.Until() {
            public boolean holds() {
                if (mission.dialogBox != null) {
                    Play.press(SELECT);
                }
                return !(Play.scene() instanceof BattleScreen);
            }
        }, 600);
        Play.scene(SelectScreen.class);
    }

    @Test
    public void inGameMenuOpensOverThePausedBattleAndCloses() {
        battle(0, 0);
        Play.press(-6);
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                return GameState.slotData != null && GameState.slotData[2] != null;
            }
        }, 20));
        assertArrayEquals(new byte[] {14, 1, 5}, GameState.slotData[2]);
        // the keys move the menu, not the player; item 1 closes it
        int x = BattleScreen.player.x;
        Play.hold(-4, 10);
        assertEquals(x, BattleScreen.player.x);
        Play.press(SELECT);
        assertNull(GameState.slotData);
        Play.hold(-4, 10);
        assertTrue(BattleScreen.player.x > x);
        Play.press(-6);
        Play.press(-7);
        assertNull(GameState.slotData);
    }

    /** A battle that stands still, so that its parts can be worked by hand. */
    static BattleScreen pausedBattle() {
        BattleScreen battle = battle(0, 0);
        GameState.paused = true;
        GameState.frameDelay = 1000;
        Play.frames(1);
        return battle;
    }

    /** Mission.update checks its goal on frames that are multiples of 15. */
    static void check(Mission mission) {
        GameUtil.tick = 15;
        mission.update();
    }

    /** A mission left that many 80-frame periods with no dialog showing; its state after. */
    static int runOut(BattleScreen battle, int missionIndex, int periods) {
        Mission mission = new Mission("/misson/missions.txt", missionIndex, battle);
        mission.dialogBox = null;
        for (int i = 0; i < periods; i++) {
            GameUtil.tick = 240;
            mission.update();
        }
        return mission.state;
    }

    @Test
    public void eachMissionTypeCountsToSuccessOrRunsOut() {
        BattleScreen battle = pausedBattle();
        Sprite enemy1 = Sprite.create(7, 0, 0, (byte) 0);
        Sprite enemy2 = Sprite.create(8, 0, 0, (byte) 0);
        Sprite gold = Sprite.create(49, 0, 0, (byte) 0);

        Mission kill = new Mission("/misson/missions.txt", 0, battle);
        kill.onKill(enemy2);
        kill.onKill(enemy1);
        kill.onKill(enemy1);
        check(kill);
        assertEquals(0, kill.state);
        kill.onKill(enemy1);
        check(kill);
        assertEquals(2, kill.state);

        // food: 30 to start, 10 a kill, 60 wins; 10 less every 80 frames once no dialog shows
        Mission food = new Mission("/misson/missions.txt", 1, battle);
        food.addFood();
        food.addFood();
        food.addFood();
        check(food);
        assertEquals(2, food.state);
        assertEquals(1, runOut(battle, 1, 3));

        // limited kill: three enemy2 before the 50 runs out at 5 every 80 frames
        Mission limited = new Mission("/misson/missions.txt", 2, battle);
        limited.onKillTarget(enemy1);
        limited.onKillTarget(enemy2);
        limited.onKillTarget(enemy2);
        limited.onKillTarget(enemy2);
        check(limited);
        assertEquals(2, limited.state);
        assertEquals(1, runOut(battle, 2, 10));

        Mission collect = new Mission("/misson/missions.txt", 3, battle);
        collect.onItemGet(enemy1);
        collect.onItemGet(gold);
        check(collect);
        assertEquals(0, collect.state);
        collect.onItemGet(gold);
        check(collect);
        assertEquals(2, collect.state);
    }

    @Test
    public void attackBoxHitsTheBodyBoxOnTheSideFacedAtTheSameDepth() {
        pausedBattle();
        Sprite hero = Sprite.create(5, 100, 250, (byte) 0);
        Sprite ahead = Sprite.create(7, 125, 250, (byte) 0);
        Sprite behind = Sprite.create(7, 75, 250, (byte) 0);
        hero.setAnimation(3, 1);
        assertTrue(SpriteGroups.spritesCollide(hero, 1, ahead, 0));
        assertFalse(SpriteGroups.spritesCollide(hero, 1, behind, 0));
        hero.toggleFlip(1);
        hero.setAnimation(3, 1);
        assertTrue(SpriteGroups.spritesCollide(hero, 1, behind, 0));
        assertFalse(SpriteGroups.spritesCollide(hero, 1, ahead, 0));
        behind.setPosition(75, 276);
        assertFalse(SpriteGroups.spritesCollide(hero, 1, behind, 0));
        behind.setPosition(75, 250);
        hero.setAnimation(0, 0);
        assertFalse(SpriteGroups.spritesCollide(hero, 1, behind, 0));
    }

    @Test
    public void approachPointArrivesExactlyAndCameraStaysInTheMap() {
        BattleScreen battle = pausedBattle();
        Sprite walker = Sprite.create(7, 0, 200, (byte) 0);
        assertFalse(BattleScreen.approachPoint(10, 203, walker, 4, 2));
        assertFalse(BattleScreen.approachPoint(10, 203, walker, 4, 2));
        assertEquals(8, walker.x);
        assertEquals(203, walker.y);
        assertTrue(BattleScreen.approachPoint(10, 203, walker, 4, 2));
        assertEquals(0, walker.flipBits);
        BattleScreen.approachPoint(0, 203, walker, 4, 2);
        assertEquals(1, walker.flipBits);

        battle.level.panCamera(-500, -500, 1, 1);
        assertEquals(0, Level.cameraX);
        assertEquals(0, Level.cameraY);
        battle.level.panCamera(100000, 100000, 1, 1);
        assertEquals(battle.level.width - GameState.screenWidth, Level.cameraX);
        assertEquals(battle.level.height - GameState.screenHeight, Level.cameraY);
        // easing: a quarter of the way, and at least a pixel
        battle.level.panCamera(GameState.screenWidth / 2 + 100, 0, 4, 1);
        assertEquals(battle.level.width - GameState.screenWidth - (battle.level.width - GameState.screenWidth - 100) / 4, Level.cameraX);
        battle.level.panCamera(GameState.screenWidth / 2 + Level.cameraX - 2, 0, 4, 1);
        assertEquals(battle.level.width - GameState.screenWidth - (battle.level.width - GameState.screenWidth - 100) / 4 - 1, Level.cameraX);
    }
}
