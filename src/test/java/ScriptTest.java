/*
 * Runs level scripts inside a live battle and watches them through reflection on `BattleScreen`
 * and `ScriptRunner` fields. Each test polls until the battle's script field turns null, pressing
 * -5 whenever `dialogText` is set so dialogs advance. `named` searches every sprite group for a
 * name, and `battleAt` enters scene 6 on a given level. Both tests that check it find
 * `commandFlags` at 256 when a script has finished.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A level's script runs inside the battle from its first line to END. */
@RunWith(EmulatorRunner.class)
public class ScriptTest {
    static BattleScreen battleAt(int level) {
        Play.cover();
        // The level goes into save-game int 1 and int 10 is zeroed before the battle is entered
        // with argument 0.
        GameState.setSaveGameInt(1, level);
        GameState.setSaveGameInt(10, 0);
        GameState.transitionToWithArg(6, 0);
        return Play.scene(BattleScreen.class);
    }

    /**
     * Returns the first match in group order, or null; a sprite with a null name never matches,
     * since `name.equals(null)` is false.
     */
    static Sprite named(String name) {
        Sprite[][] groups = SpriteGroups.spriteGroups;
        for (int g = 0; g < groups.length; g++) {
            for (int i = 0; i < groups[g].length; i++) {
                if (name.equals(groups[g][i].name)) {
                    return groups[g][i];
                }
            }
        }
        return null;
    }

    @Test
    public void openingScriptRunsToEndThenThePlayerHasControl() {
        final BattleScreen battle = battleAt(29);
        final ScriptRunner script = (ScriptRunner) Play.get(battle, "script");
        assertNotNull(script);
        assertTrue((Boolean) Play.get(BattleScreen.class, "letterbox"));
        // Records whether the scout and sigh sprites ever existed and whether a dialog ever
        // opened, since by the end the script has removed them all.
        final boolean[] seen = new boolean[3];
        int x = BattleScreen.player.x;
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                seen[0] |= named("scout") != null;
                seen[1] |= named("sigh") != null;
                if (Play.get(script, "dialogText") != null) {
                    seen[2] = true;
                    Play.press(-5);
                }
                return Play.get(battle, "script") == null;
            }
        }, 3000));
        assertEquals(256, script.commandFlags);
        assertTrue(seen[0] && seen[1] && seen[2]);
        // the sprites it made are deleted, the player walked where it said, the bars are gone
        assertNull(named("scout"));
        assertNull(named("sigh"));
        // The player ends at the x the script set, and the comparison with the starting x proves
        // it moved.
        assertEquals(120, BattleScreen.player.x);
        assertTrue(BattleScreen.player.x != x);
        assertFalse((Boolean) Play.get(BattleScreen.class, "letterbox"));
        Play.frames(2);
        int y = BattleScreen.player.y;
        // Holding -1 for five frames must lower y, which shows input reaches the player again
        // after the script.
        Play.hold(-1, 5);
        assertTrue(BattleScreen.player.y < y);
    }

    @Test
    public void chapterDialogStoresItsLevelAndRestartsTheBattleThere() {
        // The camp script on level 2 opens a dialog and then changes the battle's level. The wait
        // ends on a different `Level` object with the game idle, and level 38 must be stored both
        // in memory and in slot 1's record.
        final BattleScreen battle = battleAt(2);
        final Level camp = battle.level;
        final ScriptRunner script = (ScriptRunner) Play.get(battle, "script");
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                if (Play.get(script, "dialogText") != null) {
                    Play.press(-5);
                }
                return battle.level != camp && Play.idle();
            }
        }, 600));
        assertEquals(38, GameState.getSaveGameInt(1));
        assertEquals(3, GameState.sceneId);
        assertNull(battle.level.scriptPath);
        assertTrue(GameState.loadSlot(1));
        assertEquals(38, GameState.getSaveGameInt(1));
    }

    /** Effects that count down, a step of two sprites of one name, dialogs back to back, then END. */
    @Test
    public void eachLineRunsOnceAndInTurn() throws Exception {
        final BattleScreen battle = BattleTest.battle(0, 0);
        // The steps script is placed straight into the private script field of a battle from
        // `BattleTest.battle`, bypassing the level's own script.
        final ScriptRunner script = new ScriptRunner("/script/steps.txt", battle.level, battle);
        Field field = BattleScreen.class.getDeclaredField("script");
        field.setAccessible(true);
        field.set(battle, script);
        Play.frames(5);
        // After five frames, `lineIndex` is still 0, as its first line is still counting down.
        assertEquals("effect 6 is still counting", 0, ((Integer) Play.get(script, "lineIndex")).intValue());
        final Vector dialogs = new Vector();
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                if (Play.get(script, "dialogText") != null) {
                    Object id = Play.get(script, "dialogId");
                    // A dialog stays up over several polls, so each id is added once, giving the
                    // distinct dialogs in order: 2, then 3.
                    if (!dialogs.contains(id)) {
                        dialogs.addElement(id);
                    }
                    Play.press(-5);
                }
                return Play.get(battle, "script") == null;
            }
        }, 1000));
        assertEquals(256, script.commandFlags);
        assertTrue("effect 1 after effect 5 was skipped", (Boolean) Play.get(BattleScreen.class, "letterbox"));
        assertEquals("[2, 3]", dialogs.toString());
    }
}
