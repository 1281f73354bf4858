import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Cover, main menu, sound, text pages, more games, exit, pause. The exit test ends the game for
 * good (the emulator then starts its launcher; the JVM lives on), so its name is picked to run
 * last in JUnit's default order, by method name hash: keep other hashes below it.
 */
@RunWith(EmulatorRunner.class)
public class FrontEndTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, BACK = -7;
    private static final int UNMAPPED = 99; // keyToMask gives the sign bit: only "any key" masks match

    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits for the transition phase (-1: any but 0), polling between frames. */
    private static boolean phase(final int wanted, int frames) {
        return Play.waitFor(new Play.Until() {
            public boolean holds() {
                return wanted < 0 ? GameState.transitionPhase != 0 : GameState.transitionPhase == wanted;
            }
        }, frames);
    }

    private static int group() {
        return ((Byte) Play.get(GameState.class, "groupIndex")).byteValue();
    }

    private static int index() {
        return ((Byte) Play.get(GameState.class, "itemIndex")).byteValue();
    }

    private static int item() {
        return GameState.slotData[group()][index()];
    }

    private static byte[] slot0Bytes() {
        return ((byte[][]) Play.get(GameState.class, "byteValues"))[0];
    }

    private static Player[] players() {
        return (Player[]) Play.get(SoundPlayer.class, "players");
    }

    /** A fresh cover, after the start (its last logo reads the help text). */
    private static void menu() {
        Play.cover();
        Play.press(UNMAPPED);
        Play.scene(CoverScene.class);
        assertEquals(1, GameState.sceneId);
    }

    private static void select(int code) {
        for (int i = 0; i < 8 && item() != code; i++) {
            Play.press(RIGHT);
        }
        assertEquals(code, item());
    }

    private static ScrollableText page() {
        return (ScrollableText) Play.get(GameState.class, "scrollText");
    }

    private static int offset() throws Exception {
        return field(ScrollableText.class, "scrollOffset").getInt(page());
    }

    /** Opens a text page; its lines must join to the text less style marks and breaks. */
    private static void openPage(int code, String text) {
        menu();
        select(code);
        Play.press(SELECT);
        Play.scene(CoverScene.class);
        assertEquals(code == 5 ? 1 : 2, GameState.screenState);
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < page().lines.length; i++) {
            shown.append(page().lines[i]);
        }
        assertEquals(text.replaceAll("`[cb][0-9A-Fa-f]{6}|`s.", "").replaceAll("[\n|]", ""), shown.toString());
    }

    private static void leavePage(int code) {
        Play.press(BACK);
        Play.scene(CoverScene.class);
        assertEquals(0, GameState.screenState);
        assertEquals(code, item());
    }

    @Test
    public void anyKeyOpensMenuBehindTransitionAndBackReturnsToPrompt() {
        Play.cover();
        assertEquals(0, GameState.sceneId);
        GameState.instance.keyPressed(UNMAPPED);
        assertTrue("no transition", phase(-1, 10));
        GameState.instance.keyReleased(UNMAPPED);
        Play.scene(CoverScene.class);
        assertEquals(1, GameState.sceneId);
        Play.press(BACK);
        Play.scene(CoverScene.class);
        assertEquals(0, GameState.sceneId);
    }

    @Test
    public void itemsWrapBothWaysAndSubmenuBacksOutToItsItem() {
        GameState.setSaveGameInt(10, -1);
        menu();
        assertEquals(0, group());
        assertEquals(3, item());
        Play.press(LEFT);
        assertEquals(GameState.slotData[0].length - 1, index());
        assertEquals(2, item());
        Play.press(RIGHT);
        assertEquals(0, index());
        select(7);
        int opener = index();
        Play.press(SELECT);
        assertEquals(1, group());
        Play.press(BACK);
        assertEquals(0, group());
        assertEquals(opener, index());
        assertEquals(1, GameState.sceneId);
    }

    @Test
    public void continueShowsOnlyOnceAGameWasSaved() {
        GameState.setSaveGameInt(10, 0);
        menu();
        assertEquals(4, item());
        GameState.setSaveGameInt(10, -1);
        menu();
        assertEquals(3, item());
    }

    @Test
    public void soundStepsLevelAndVolumeWrapsAndLeavingSavesSlot0() {
        int[] volumes = {0, 33, 66, 100};
        menu();
        select(7);
        Play.press(SELECT);
        int level = slot0Bytes()[0];
        // round the whole cycle, then one step more so the level differs from the record
        for (int step = 0; step < 5; step++) {
            assertEquals(8 + level, item());
            Play.press(SELECT);
            level = (level + 1) % 4;
            assertEquals(level, slot0Bytes()[0]);
            for (int i = 0; i < players().length; i++) {
                assertEquals(volumes[level], ((VolumeControl) players()[i].getControl("VolumeControl")).getLevel());
            }
        }
        Play.press(BACK);
        assertEquals(0, group());
        // 8 ints come first, then the bytes: byte 0 is record byte 32
        assertEquals(level, GameUtil.loadRecord(0)[32]);
        slot0Bytes()[0] = (byte) (level ^ 1);
        assertTrue(GameState.loadSlot(0));
        assertEquals(level, slot0Bytes()[0]);
    }

    @Test
    public void infoPageShowsEntry20ScrollsByLineAndPageAndBackReturns() throws Exception {
        openPage(5, GameUtil.decodeUtf8(GameUtil.loadResourceBytes("/menu.pak", 20)));
        // the placeholder fits the page, so down stays at the top
        Play.press(DOWN);
        assertEquals(0, offset());
        // the same page with a text four pages long
        ScrollableText longPage = new ScrollableText(0, GameState.screenWidth - 4, GameState.screenHeight - 1 - GameState.widgets[0].height, -1, -1, 0, 0);
        longPage.setText(new String(new char[80]).replace("\0", "line\n"));
        field(GameState.class, "scrollText").set(null, longPage);
        Play.press(DOWN);
        int line = offset();
        assertTrue(line > 0);
        Play.press(SELECT); // page down
        assertTrue("page down moved " + (offset() - line), offset() > 2 * line);
        Play.press(LEFT); // page up
        assertEquals(line, offset());
        Play.press(UP);
        assertEquals(0, offset());
        // a style mark in a text too tall for its box: wrapped again narrower, the mark moves along
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String ten = "WWWWWWWWWW";
        ScrollableText styled = new ScrollableText(0, small.stringWidth(ten), 2 * (small.getHeight() + 2), -1, -1, 0, 0);
        styled.setText(ten + ten + "`cFF0000" + ten);
        styled.paint(Image.createImage(200, 100).getGraphics(), 0, 0);
        leavePage(5);
    }

    @Test
    public void helpPageShowsHelpTextScrollsFasterOnDownAndBackReturns() throws Exception {
        openPage(6, GameState.helpText);
        // the help page rolls by itself, one pixel a frame; down held makes it four
        int before = offset();
        Play.hold(DOWN, 10);
        assertTrue("scrolled " + (offset() - before), offset() - before >= 30);
        leavePage(6);
    }

    @Test
    public void moreGamesOpensUpgradeUrlThenHeadsForTheEnd() throws Exception {
        menu();
        select(15);
        // the test has its own org.microemu copies: reach the emulator the MIDlet calls
        ClassLoader host = MIDlet.class.getClassLoader();
        Class<?> bridge = host.loadClass("org.microemu.MIDletBridge");
        Class<?> emulator = host.loadClass("org.microemu.MicroEmulator");
        final Object real = bridge.getMethod("getMicroEmulator").invoke(null);
        final Vector requests = new Vector();
        Method set = bridge.getMethod("setMicroEmulator", emulator);
        set.invoke(null, Proxy.newProxyInstance(host, new Class[] {emulator}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("platformRequest")) {
                    requests.addElement(args[0]);
                }
                return method.invoke(real, args);
            }
        }));
        // hold the covering transition still, so the queued end can be seen and called off
        GameState.transitionStep = 0;
        try {
            Play.press(SELECT);
            assertEquals(1, requests.size());
            assertEquals(GameState.upgradeUrl, requests.elementAt(0));
            assertEquals(2, GameState.transitionPhase);
            // scene 0 is the end: the next unfrozen frame sets quitRequested (see the exit test)
            assertEquals(0, ((Integer) Play.get(GameState.class, "nextScene")).intValue());
            assertFalse(GameState.quitRequested);
        } finally {
            set.invoke(null, real);
            GameState.transitionTo(2);
            GameState.transitionStep = 1;
        }
        Play.scene(CoverScene.class);
    }

    @Test
    public void pausedGameWaitsForAKeyAndShowNotifyRestartsSound() throws Exception {
        CoverScene cover = Play.cover();
        Field waiting = field(CoverScene.class, "waitingForKey");
        SoundPlayer.setVolume(66);
        final Player tune = players()[3];
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                return tune.getState() == Player.STARTED;
            }
        }, 40));
        ((GameMIDlet) GameUtil.midlet).pauseApp();
        assertTrue(GameState.paused);
        Play.frames(2);
        assertTrue(waiting.getBoolean(cover));
        assertTrue(tune.getState() != Player.STARTED);
        SoundPlayer.play(0);
        SoundPlayer.pause();
        assertTrue("sound 0 not stopped", players()[0].getState() != Player.STARTED);
        Play.press(UNMAPPED);
        assertFalse(GameState.paused);
        assertFalse(waiting.getBoolean(cover));
        assertEquals(Player.STARTED, tune.getState());
        assertEquals("the key only resumes", 0, GameState.sceneId);

        GameState.instance.hideNotify();
        assertTrue(GameState.paused);
        Play.frames(2);
        assertTrue(tune.getState() != Player.STARTED);
        Play.press(UNMAPPED);
        assertFalse(GameState.paused);
        SoundPlayer.stopAndRewind();
        GameState.instance.showNotify();
        assertEquals(Player.STARTED, tune.getState());
    }

    @Test
    public void keysMapToTheirMasksAndAQuickTapCountsOnce() {
        menu();
        int start = index();
        // digit 6 moves right; pressed and released between two frames it still counts once
        phase(0, 500);
        GameState.instance.keyPressed(54);
        GameState.instance.keyReleased(54);
        Play.frames(3);
        assertEquals((start + 1) % GameState.slotData[0].length, index());
        // digit 4 held: held under its own bit, and moves left once however long it is held
        GameState.instance.keyPressed(52);
        Play.frames(6);
        assertTrue(GameState.isHeld(16));
        GameState.instance.keyReleased(52);
        Play.frames(2);
        assertFalse(GameState.isHeld(16));
        assertEquals(start, index());
        // digit 5 and the left soft key confirm, the right soft key goes back
        select(7);
        Play.press(53);
        assertEquals(1, group());
        Play.press(BACK);
        assertEquals(0, group());
        Play.press(SOFT_LEFT);
        assertEquals(1, group());
        Play.press(BACK);
    }

    @Test
    public void slot0RoundTripsAndAShortRecordFallsBackToDefaults() throws Exception {
        byte[] kept = GameUtil.loadRecord(0);
        try {
            GameState.setSaveInt(3, 12345);
            GameState.stringValues[0][0] = "name";
            GameState.saveSlot(0);
            GameState.setSaveInt(3, 0);
            GameState.stringValues[0][0] = "other";
            assertTrue(GameState.loadSlot(0));
            assertEquals(12345, GameState.getSaveInt(3));
            assertEquals("name", GameState.stringValues[0][0]);
            // cut short inside the ints: the load fails and, as loadAssets does, the slot is reset
            GameUtil.saveRecord(0, new byte[10]);
            assertFalse(GameState.loadSlot(0));
            Method reset = GameState.class.getDeclaredMethod("resetDefaults", int.class);
            reset.setAccessible(true);
            reset.invoke(null, 0);
            assertEquals(0, GameState.getSaveInt(3));
            assertArrayEquals(new byte[] {0, 1, 0, 1}, slot0Bytes());
            assertEquals("", GameState.stringValues[0][0]);
        } finally {
            GameUtil.saveRecord(0, kept);
            GameState.loadSlot(0);
        }
    }

    @Test
    public void exitItemCoversReleasesSoundAndDestroysTheMIDlet() throws Exception {
        menu();
        select(2);
        GameState.instance.keyPressed(SELECT);
        assertTrue(phase(2, 10));
        GameState.instance.keyReleased(SELECT);
        assertFalse("ended before the screen was covered", GameState.quitRequested);
        Field destroyed = field(MIDlet.class, "destroyed");
        long end = System.currentTimeMillis() + 10000;
        while (!destroyed.getBoolean(GameUtil.midlet) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(GameState.quitRequested);
        assertTrue("MIDlet not destroyed", destroyed.getBoolean(GameUtil.midlet));
        assertNull("sound not released", players());
    }
}
