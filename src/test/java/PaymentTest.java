/*
 * Drives a battle to defeat through `lose`, which leaves screen state 6 with five payment images
 * and the second step unset. The test then checks both exits: key -6 clears the images and returns
 * to the cover, while key -7 reaches the second step, where another -6 sets `quitRequested`.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A lost battle opens the payment page; its two steps. */
@RunWith(EmulatorRunner.class)
public class PaymentTest {
    /** Plays a battle until the player falls, up to the payment page. */
    static BattleScreen lose() {
        final BattleScreen battle = BattleTest.battle(0, 0);
        // With one hit point, the first blow fells the player. While enemy group 5 is empty,
        // holding -4 walks on until enemies appear.
        BattleScreen.player.hitPoints = 1;
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                Sprite[] enemies = SpriteGroups.spriteGroups[5];
                if (enemies.length == 0) {
                    Play.hold(-4, 5);
                }
                return ((Boolean) Play.get(battle, "paying")).booleanValue() && GameState.screenState == 6;
            }
        }, 3000));
        assertEquals(5, GameState.paymentImages.images.length);
        assertFalse(GameState.paymentSecondStep);
        return battle;
    }

    @Test
    public void firstStepReturnsToTheCoverSecondOpensTheUrlAndEndsTheGame() {
        lose();
        Play.press(-6);
        CoverScene cover = Play.scene(CoverScene.class);
        assertEquals(0, GameState.paymentImages.images.length);
        assertEquals(0, GameState.sceneId);

        lose();
        Play.press(-7);
        assertTrue(GameState.paymentSecondStep);
        assertEquals(6, GameState.screenState);
        Play.press(-6);
        assertTrue(Play.waitFor(new Play.Until() {
            public boolean holds() {
                return GameState.quitRequested;
            }
        }, 100));
    }
}
