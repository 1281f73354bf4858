/*
 * Checks saving through the running game: `setSaveGameInt` and `saveSlot` write slot ints to the
 * record store, and `record` reads a slot's record back as big-endian ints. The tests cover new
 * game and continue from the cover's menu, the order in which each slot's ints, bytes and strings
 * are laid out, the defaults for missing or short records, and the location select screen, reached
 * directly or after a won mission. All tests share static `GameState`, so each starts from
 * `Play.cover` and sets the ints it relies on.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** New game, continue, save data, the location select and the way from a won battle. */
@RunWith(EmulatorRunner.class)
public class SaveTest {
    /**
     * Reads a private field by reflection and widens it to int; a field that is not a `Number`
     * throws `ClassCastException`.
     */
    private static int intField(Object owner, String name) {
        return ((Number) Play.get(owner, name)).intValue();
    }

    /**
     * Pairs are index then value, so {0, 2, 10, 1} sets save-game int 0 to 2 and int 10 to 1; an
     * odd-length array throws `ArrayIndexOutOfBoundsException` on its last index.
     */
    private static void setInts(int[] pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            GameState.setSaveGameInt(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * Each int takes four bytes, so skipInts 3 starts reading at byte 12 of the slot's record, and
     * `readInt` then returns int number 3.
     */
    private static DataInputStream record(int slot, int skipInts) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameUtil.loadRecord(slot)));
        in.skipBytes(4 * skipInts);
        return in;
    }

    /**
     * Key 53 is the MIDP code for the 5 key; the cover must stay up, with sceneId 1 marking its
     * open menu.
     */
    private static void openMenu() {
        Play.press(53);
        Play.scene(CoverScene.class);
        assertEquals(1, GameState.sceneId);
    }

    /**
     * Int 0 takes the reached location and int 10 is set to 1 before scene 10 is entered directly;
     * with reached 2, the screen opens with both maxSelected and selected at 2.
     */
    private static SelectScreen select(int reached) {
        Play.cover();
        setInts(new int[] {0, reached, 10, 1}); // as a won mission leaves them
        GameState.transitionTo(10);
        return Play.scene(SelectScreen.class);
    }

    /** Presses the key (0: none), waits until the pointer stands on a location and gives it. */
    private static int step(final SelectScreen s, int key) {
        // Movement shows as sceneId 2 (see the select test), so the pointer has arrived once
        // sceneId is back to 1 and current equals selected; more than 200 frames fails the assert.
        if (key != 0) {
            Play.press(key);
        }
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                return GameState.sceneId == 1 && intField(s, "current") == intField(s, "selected");
            }
        }, 200));
        return intField(s, "selected");
    }

    @Test
    public void newGameStoresNewGameValuesAndStartsTheBattle() throws Exception {
        Play.cover();
        // Slot 1 is saved with values unlike a new game's, including int 10 at -1, so confirming
        // below must overwrite them.
        setInts(new int[] {1, 5, 10, -1, 2, 9, 4, 9, 5, 9, 6, 50, 11, 3, 12, 9});
        GameState.saveSlot(1);
        Play.cover();
        openMenu();
        assertEquals(3, GameState.slotData[0][0]); // no continue item before a saved game
        Play.press(-5);
        BattleScreen b = Play.scene(BattleScreen.class);
        assertEquals(0, GameState.sceneId);
        // Expected new-game values as index and value pairs, e.g. int 2 goes from 9 to 123 and int
        // 6 from 50 to 1, checked both in memory and in slot 1's record.
        int[] fresh = {1, 29, 10, 0, 2, 123, 4, 100, 5, 0, 6, 1, 11, 0, 12, 0};
        for (int i = 0; i < fresh.length; i += 2) {
            assertEquals("int " + fresh[i], fresh[i + 1], GameState.getSaveGameInt(fresh[i]));
            assertEquals("record int " + fresh[i], fresh[i + 1], record(1, fresh[i]).readInt());
        }
        // level 29 with its opening script, mission 0, hit points 100 + int 6
        assertEquals("/script/opening.txt", b.level.scriptPath);
        assertEquals(0, intField(b, "missionIndex"));
        assertEquals(101, BattleScreen.player.maxHitPoints);
    }

    /**
     * The saved values must win over the later in-memory reset, so continue reads the record. They
     * give mission index 3 from int 10, max hit points 100 + 7 = 107 from int 6, weapon 2 from int
     * 11, and level 11, which has no script.
     */
    @Test
    public void continueLoadsSlotOneFromTheRecordStore() throws Exception {
        Play.cover();
        int[] saved = {1, 11, 10, 3, 6, 7, 11, 2};
        setInts(saved);
        GameState.saveSlot(1);
        setInts(new int[] {1, 29, 10, 0, 6, 1, 11, 0}); // only in memory
        Play.cover();
        openMenu();
        // Here the first menu item is 4, against 3 in the new-game test, once slot 1 holds int 10
        // at 3.
        assertEquals(4, GameState.slotData[0][0]);
        Play.press(-5);
        BattleScreen b = Play.scene(BattleScreen.class);
        for (int i = 0; i < saved.length; i += 2) {
            assertEquals("int " + saved[i], saved[i + 1], GameState.getSaveGameInt(saved[i]));
        }
        assertNull(b.level.scriptPath);
        assertEquals(3, intField(b, "missionIndex"));
        assertEquals(107, BattleScreen.player.maxHitPoints);
        assertEquals(2, b.weaponId);
    }

    /** Each slot is stored as its ints, bytes and strings in that order, and read back. */
    @Test
    public void slotsRoundTripThroughTheRecordStoreInLayoutOrder() throws Exception {
        Play.cover();
        int[][] ints = (int[][]) Play.get(GameState.class, "intValues");
        byte[] bytes = ((byte[][]) Play.get(GameState.class, "byteValues"))[0];
        for (int i = 0; i < 13; i++) {
            // Odd indices are multiplied by -70000, so values exceed 16 bits and go negative:
            // index 1 becomes 2 * -70000 = -140000, while index 2 stays 3. Slot 0 holds 8 ints, so
            // i % 8 folds indices 8 to 12 onto 0 to 4, and each keeps the negation of the last
            // value written there, e.g. ints[0][0] = -9 from i = 8.
            ints[1][i] = (i + 1) * (i % 2 == 0 ? 1 : -70000);
            ints[0][i % 8] = -ints[1][i];
        }
        byte[] b0 = {2, 0, -7, 1};
        System.arraycopy(b0, 0, bytes, 0, 4);
        // A string outside ASCII, with a space, checks that strings pass through `writeUTF` and
        // `readUTF` intact.
        GameState.stringValues[0][0] = "名字 7";
        // The copies are taken before saving, so clearing the live arrays later cannot change the
        // expected values.
        int[][] want = {ints[0].clone(), ints[1].clone()};
        GameState.saveSlot(0);
        GameState.saveSlot(1);
        for (int s = 0; s < 2; s++) {
            DataInputStream in = record(s, 0);
            for (int i = 0; i < want[s].length; i++) {
                assertEquals(want[s][i], in.readInt());
            }
            if (s == 0) {
                for (int i = 0; i < 4; i++) {
                    assertEquals(b0[i], in.readByte());
                }
                assertEquals("名字 7", in.readUTF());
            }
            // `read` returns -1 at end of stream, so nothing follows the checked fields: slot 0
            // ends after its string, slot 1 after its 13 ints.
            assertEquals(-1, in.read());
        }
        // `ints` is the same array object as `GameState`'s `intValues`, so these assignments
        // replace the live rows; the asserts pass only if `loadSlot` refills them from the
        // records.
        ints[0] = new int[8];
        ints[1] = new int[13];
        java.util.Arrays.fill(bytes, (byte) 0);
        GameState.stringValues[0][0] = "";
        assertTrue(GameState.loadSlot(0) && GameState.loadSlot(1));
        assertArrayEquals(want[0], ints[0]);
        assertArrayEquals(want[1], ints[1]);
        assertArrayEquals(b0, bytes);
        assertEquals("名字 7", GameState.stringValues[0][0]);
    }

    /** Loading at start: a missing slot-0 record and a short slot-1 record give the defaults. */
    @Test
    public void missingOrShortRecordGivesTheDefaults() throws Exception {
        Play.cover();
        // Six bytes hold one int (5) and two stray bytes, short of slot 1's 13 ints; the expected
        // values below show even the 5 is not kept.
        RecordStore.deleteRecordStore("save0");
        GameUtil.saveRecord(1, new byte[] {0, 0, 0, 5, 0, 0});
        // These values are set in memory first, so the defaults asserted below prove the load
        // replaced them.
        GameState.setSaveInt(3, 9);
        GameState.setSaveGameInt(6, 9);
        // Setting `initialLoad` before moving to scene 2 is what runs the start-up load these
        // asserts check.
        GameState.initialLoad = true;
        GameState.transitionTo(2);
        Play.scene(CoverScene.class);
        // slot 0: zeroes, bytes 1 and 3 set, this start counted
        int[][] ints = (int[][]) Play.get(GameState.class, "intValues");
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0}, ints[0]);
        assertArrayEquals(new byte[] {0, 1, 0, 1}, ((byte[][]) Play.get(GameState.class, "byteValues"))[0]);
        assertEquals("", GameState.stringValues[0][0]);
        assertEquals(1, record(0, 0).readInt());
        // slot 1: zeroes, ints 0 and 10 at -1, written back whole
        int[] want = {-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0};
        assertArrayEquals(want, ints[1]);
        // 52 bytes are 13 ints of four bytes each: the whole default slot 1 written back.
        assertEquals(52, GameUtil.loadRecord(1).length);
        for (int i = 0; i < 13; i++) {
            assertEquals("record int " + i, want[i], record(1, i).readInt());
        }
    }

    /**
     * Key -3 moves the selection at once from 2 to 1 while the pointer is still between them
     * (cursorY strictly inside 101 to 245). Confirming then starts level `locationLevels[1]` and
     * stores it as int 1 of slot 1.
     */
    @Test
    public void selectMovesStepByStepAndConfirmStartsTheLocation() throws Exception {
        SelectScreen s = select(2);
        assertEquals(2, intField(s, "maxSelected"));
        assertEquals(2, intField(s, "selected"));
        Play.press(-3);
        assertEquals(1, intField(s, "selected"));
        assertEquals(2, GameState.sceneId); // on its way from location 2 to 1
        int y = intField(s, "cursorY");
        assertTrue(y < 245 && y > 101);
        assertEquals(1, step(s, 0));
        Play.press(-5);
        Play.scene(BattleScreen.class);
        assertEquals(SelectScreen.locationLevels[1], GameState.getSaveGameInt(1));
        assertEquals(SelectScreen.locationLevels[1], record(1, 1).readInt());
    }

    /**
     * Keys -1 and -3 step the location down by one, -2 and -4 step it up, clamped to 0..2; e.g. -4
     * at 2 stays 2, and a second -3 at 0 stays 0. Key -7 returns to the cover without changing int
     * 0.
     */
    @Test
    public void selectPointerStaysAmongReachedLocationsAndBackReturnsToCover() {
        SelectScreen s = select(2);
        int[] keys = {-4, -2, -1, -3, -3, -1, -2, -4, -4};
        int[] want = {2, 2, 1, 0, 0, 0, 1, 2, 2};
        for (int i = 0; i < keys.length; i++) {
            assertEquals("key " + i + " (" + keys[i] + ")", want[i], step(s, keys[i]));
        }
        Play.press(-7);
        Play.scene(CoverScene.class);
        assertEquals(2, GameState.getSaveGameInt(0));
    }

    /** A new game (no location reached: -1) wins mission 0, whose end level 2 is location 0. */
    @Test
    public void wonMissionAtNewLocationOpensTheSelectScreen() throws Exception {
        Play.cover();
        GameState.setSaveGameInt(0, -1);
        openMenu();
        // Moves the highlight with -4 until the item under it is 3, the item the new-game test
        // confirms.
        while (GameState.slotData[0][((Byte) Play.get(GameState.class, "itemIndex")).intValue()] != 3) {
            Play.press(-4);
        }
        Play.press(-5);
        BattleScreen b = Play.scene(BattleScreen.class);
        final Mission m = (Mission) Play.get(b, "mission");
        // Up to 80 confirms, five frames apart, pass through the opening script and any mission
        // dialog.
        for (int i = 0; i < 80 && (Play.get(b, "script") != null || m.dialogBox != null); i++) {
            Play.press(-5);
            Play.frames(5);
        }
        // walk right, line up with the nearest enemy, face it and attack
        for (int end = GameUtil.tick + 4000; m.state == 0 && GameUtil.tick < end;) {
            Sprite p = BattleScreen.player;
            Sprite[] es = SpriteGroups.spriteGroups[5];
            Sprite t = null;
            for (int i = 0; i < es.length; i++) {
                // Picks the enemy in group 5 nearest in x; with no enemy, dx 99 makes the player
                // hold -4 for three frames.
                if (t == null || Math.abs(es[i].x - p.x) < Math.abs(t.x - p.x)) {
                    t = es[i];
                }
            }
            int dx = t == null ? 99 : t.x - p.x;
            // Lines up in y first, holding -1 or -2 while 20 or more pixels apart. Then it closes
            // to within 60 pixels in x and turns until facing the enemy, with flipBits 1 matching
            // an enemy to the left, before attacking with -5.
            if (t != null && Math.abs(t.y - p.y) >= 20) {
                Play.hold(t.y < p.y ? -1 : -2, 3);
            } else if (Math.abs(dx) >= 60 || (dx < 0) != (p.flipBits == 1)) {
                Play.hold(dx < 0 ? -3 : -4, Math.abs(dx) >= 60 ? 3 : 1);
            } else {
                Play.press(-5);
                Play.frames(4);
            }
        }
        assertEquals(2, m.state);
        // Both the in-memory int 0 and slot 1's record already hold the new location before the
        // select screen appears, so the win itself saves.
        assertEquals(0, GameState.getSaveGameInt(0));
        assertEquals(0, record(1, 0).readInt());
        assertEquals(2, record(1, 1).readInt());
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                // While a dialog is open, a press and release of -5 go straight to the canvas,
                // limited to polls made while the tick is a multiple of ten.
                if (m.dialogBox != null && GameUtil.tick % 10 == 0) {
                    GameState.instance.keyPressed(-5); // through the reward dialog
                    GameState.instance.keyReleased(-5);
                }
                return Play.scene() instanceof SelectScreen && Play.idle();
            }
        }, 1000));
        // Location 0 is the only one reached, so both the limit and the start position are 0.
        assertEquals(0, intField(Play.scene(), "maxSelected"));
        assertEquals(0, intField(Play.scene(), "selected"));
    }
}
