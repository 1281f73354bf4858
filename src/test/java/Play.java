import java.lang.reflect.Field;

/**
 * Drives the running game from a test, on the test's thread while the MIDlet's own thread runs
 * the frame loop: waits for frames and scenes and presses keys as the canvas receives them.
 */
final class Play {
    /** A condition to wait for. */
    interface Until {
        boolean holds();
    }

    private Play() {
    }

    static Object get(Class<?> owner, String name) {
        return field(owner, null, name);
    }

    /** A private field of an object. */
    static Object get(Object owner, String name) {
        return field(owner.getClass(), owner, name);
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Scene scene() {
        return (Scene) get(GameState.class, "currentScene");
    }

    /** Waits until the condition holds, at most that many frames; false if it never did. */
    static boolean waitFor(Until until, int maxFrames) {
        int end = GameUtil.tick + maxFrames;
        long deadline = System.currentTimeMillis() + 60000;
        while (!until.holds()) {
            if (GameUtil.tick >= end || System.currentTimeMillis() > deadline) {
                return false;
            }
            // frames are counted, not timed: a short delay keeps the test quick
            GameState.frameDelay = 5;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    static void frames(int count) {
        final int end = GameUtil.tick + count;
        waitFor(new Until() {
            public boolean holds() {
                return GameUtil.tick >= end;
            }
        }, count + 1);
    }

    /** Waits until the scene is built, shown and takes input. */
    static <T> T scene(final Class<T> type) {
        if (!waitFor(new Until() {
            public boolean holds() {
                return type.isInstance(scene()) && idle();
            }
        }, 2000)) {
            throw new AssertionError("no " + type.getName() + ", scene is " + scene());
        }
        return type.cast(scene());
    }

    /** A fresh cover, once the first start has passed the logos. */
    static CoverScene cover() {
        waitFor(new Until() {
            public boolean holds() {
                return scene() != null && !(scene() instanceof LogoScene) && idle();
            }
        }, 2000);
        GameState.transitionTo(2);
        return scene(CoverScene.class);
    }

    static boolean idle() {
        return GameState.transitionPhase == 0 && !GameState.loading;
    }

    /** Presses and releases a key once input is taken, and lets the game see it. */
    static void press(int keyCode) {
        waitFor(new Until() {
            public boolean holds() {
                return idle();
            }
        }, 500);
        GameState.instance.keyPressed(keyCode);
        frames(2);
        GameState.instance.keyReleased(keyCode);
        frames(1);
    }

    static void hold(int keyCode, int count) {
        GameState.instance.keyPressed(keyCode);
        frames(count);
        GameState.instance.keyReleased(keyCode);
        frames(1);
    }
}
