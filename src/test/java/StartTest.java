import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The logos, the loading bar with its images, saves and sounds, then the cover. */
@RunWith(EmulatorRunner.class)
public class StartTest {
    @Test
    public void startShowsLogosThenLoadsThenCover() {
        assertTrue(Play.scene() == null || Play.scene() instanceof LogoScene);
        Play.scene(CoverScene.class);
        // the last logo-pak entry is the help text
        assertEquals(GameUtil.decodeUtf8(GameUtil.loadResourceBytes("/logo.pak", 2)), GameState.helpText);
        assertEquals(3, GameState.loadingImages.images.length);
        assertEquals(1, GameState.getSaveInt(0));
        assertEquals(-1, GameState.getSaveGameInt(10));
        assertNotNull(GameUtil.loadRecord(0));
        assertNotNull(GameUtil.loadRecord(1));
        assertEquals(5, ((Object[]) Play.get(SoundPlayer.class, "players")).length);
        assertEquals(100, ((Integer) Play.get(GameState.class, "loadProgress")).intValue());
        assertEquals(0, GameState.sceneId);
    }
}
