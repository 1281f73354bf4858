/*
 * Starts the game: the constructor registers the MIDlet with GameUtil and starts a thread that
 * runs GameState.update until it returns, then exits.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    public GameState game;

    public GameMIDlet() {
        GameUtil.midlet = this;
        game = new GameState();
        new Thread(this).start();
        GameState.upgradeUrl = "http://moregames.example";
        System.out.println("moreGameURL: " + GameState.upgradeUrl);
    }

    public void startApp() {
    }

    public void pauseApp() {
        SoundPlayer.pause();
        // CoverScene.update reads this flag to show its resume prompt.
        GameState.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        game.update();
        destroyApp(true);
    }
}
