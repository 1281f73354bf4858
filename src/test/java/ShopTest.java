/*
 * Exercises the shop of the in-game menu through the test sms protocol, which refuses unless
 * `sms.paid` is "true" and otherwise appends each sent message to `sms.sent`. `startBattle` clears
 * both properties, resets save ints 3 to 5 and game int 6, writes both slots, and opens a battle
 * on level 11. `openShop` then reaches screen state 5 with row 0 selected. Results are read
 * through reflection on `GameState` and `BattleScreen` fields and from slot 0's record.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The SMS shop of the in-game menu, refused by the host or, with a test protocol, paid. */
@RunWith(EmulatorRunner.class)
public class ShopTest {
    /**
     * Set by `startBattle`; `mission()` reads the mission from it.
     */
    private BattleScreen battle;

    /** A battle on level 11 (no script), nothing bought, the mission's opening dialog closed. */
    private void startBattle() {
        System.clearProperty("sms.paid");
        System.clearProperty("sms.sent");
        // Waits for the cover only when no battle is on screen; either way, `transitionTo(6)`
        // below starts a fresh one.
        if (!(Play.scene() instanceof BattleScreen)) {
            Play.scene(CoverScene.class);
        }
        GameState.setSaveGameInt(1, 11);
        GameState.setSaveGameInt(10, 0);
        GameState.setSaveGameInt(6, 1);
        GameState.setSaveInt(3, 0);
        GameState.setSaveInt(4, 0);
        GameState.setSaveInt(5, 0);
        // Writing both slots makes the records hold these start values, so `recordInt` can tell
        // whether a purchase was saved.
        GameState.saveSlot(0);
        GameState.saveSlot(1);
        GameState.transitionTo(6);
        battle = Play.scene(BattleScreen.class);
        // Up to 20 confirms close the mission's opening dialog; the assert fails if it stays open.
        for (int i = 0; i < 20 && mission().dialogBox != null; i++) {
            Play.press(-5);
        }
        assertNull(mission().dialogBox);
    }

    private Mission mission() {
        return (Mission) Play.get(battle, "mission");
    }

    private static int smsInt(String name) {
        return ((Integer) Play.get(GameState.class, name)).intValue();
    }

    private static boolean menuOpen() {
        return ((Boolean) Play.get(BattleScreen.class, "menuOpen")).booleanValue();
    }

    private static ScrollableText notice() {
        return (ScrollableText) Play.get(BattleScreen.class, "notice");
    }

    /** Left soft key opens the in-game menu, whose first item, the shop, is confirmed. */
    private static void openShop() {
        Play.press(-6);
        assertTrue(menuOpen());
        // The menu holds items 14, 1 and 5, and the highlight must rest on 14 for -5 to confirm
        // it.
        assertArrayEquals(new byte[] {14, 1, 5}, GameState.slotData[2]);
        assertEquals(14, GameState.slotData[2][((Byte) Play.get(GameState.class, "itemIndex")).intValue()]);
        Play.press(-5);
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                return GameState.screenState == 5 && Play.idle();
            }
        }, 200));
        assertEquals(0, smsInt("smsSelection"));
    }

    private static int recordInt(int slot, int index) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameUtil.loadRecord(slot)));
        // Skips four bytes per int, so index 3 reads bytes 12 to 15 of the slot's record.
        in.skipBytes(4 * index);
        return in.readInt();
    }

    private static String text(ScrollableText t) {
        // Joins the lines with no separator, so the expected text compares whole, whatever the
        // wrapping.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < t.lines.length; i++) {
            b.append(t.lines[i]);
        }
        return b.toString();
    }

    /** A key closes the notice; the battle then goes on: the player walks. */
    private void closeNoticeAndWalk() {
        // Up to five presses; the notice must be gone, and holding -4 for eight frames must raise
        // the player's x.
        for (int i = 0; i < 5 && notice() != null; i++) {
            Play.press(-5);
        }
        assertNull(notice());
        int x = BattleScreen.player.x;
        Play.hold(-4, 8);
        assertTrue(BattleScreen.player.x > x);
    }

    @Test
    public void hostRefusesSmsSoNothingIsGranted() throws Exception {
        startBattle();
        openShop();
        // With `sms.paid` unset, the protocol throws on row 1, and the notice carries the failure
        // text plus `buildSentMessage(0, 1)`. No save int or record value changes.
        Play.press(-2);
        assertEquals(1, smsInt("smsSelection"));
        Play.press(-5);
        assertFalse(menuOpen());
        assertNotNull(notice());
        assertEquals("购买失败，未获得任何物品。" + SmsConfig.buildSentMessage(0, 1), text(notice()));
        assertEquals(0, GameState.getSaveInt(3));
        assertEquals(0, GameState.getSaveInt(4));
        assertEquals(0, GameState.getSaveInt(5));
        assertEquals(1, GameState.getSaveGameInt(6));
        assertEquals(0, recordInt(0, 3));
        closeNoticeAndWalk();
    }

    @Test
    public void paidSmsRecordsThePurchaseAndTheRowShowsBought() throws Exception {
        startBattle();
        System.setProperty("sms.paid", "true");
        openShop();
        Play.press(-2);
        Play.press(-5);
        // the free message, then the paid one, to the destinations /dcn.bin gives
        String[] codes = new SmsConfig().getAllCodesForMode();
        assertEquals("sms://" + codes[3] + "\t" + codes[2] + "\n" + "sms://" + codes[1] + "\t" + codes[0] + "\n",
                System.getProperty("sms.sent"));
        assertEquals("购买成功。" + SmsConfig.buildSentMessage(2, -1), text(notice()));
        // Row 1 sets save int 3 to 1, both in memory and in slot 0's record, while int 4 stays 0.
        assertEquals(1, GameState.getSaveInt(3));
        assertEquals(0, GameState.getSaveInt(4));
        assertEquals(1, recordInt(0, 3));
        closeNoticeAndWalk();

        // reopened, row 1 is marked bought and its confirm sends nothing
        openShop();
        // `smsFlagA` at 1 and `smsFlagB` at 0 mark row 1 as bought.
        assertEquals(1, smsInt("smsFlagA"));
        assertEquals(0, smsInt("smsFlagB"));
        Play.press(-2);
        Play.press(-5);
        // Confirming a bought row keeps state 5 with no notice, and `sms.sent` still holds only
        // the two earlier lines.
        assertEquals(5, GameState.screenState);
        assertNull(notice());
        assertEquals(2, System.getProperty("sms.sent").split("\n").length);
    }

    @Test
    public void shopRowStaysWithinZeroToThree() {
        startBattle();
        openShop();
        // Rows run 0 to 3: -2 moves one row down and -1 one row up, and extra presses at either
        // end leave the row unchanged.
        int[] keys = {-1, -2, -2, -2, -2, -1, -1, -1, -1};
        int[] rows = {0, 1, 2, 3, 3, 2, 1, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            Play.press(keys[i]);
            assertEquals("after key " + i, rows[i], smsInt("smsSelection"));
        }
    }
}
