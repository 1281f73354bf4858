/*
 * Keeps one static media Player per loaded sound, in load order, and plays at most one at a time.
 * loadPlayer appends a prefetched player, play restarts a slot from the beginning, and pause,
 * resume and stopAndRewind act on the slot last started, which is tracked in current. volume
 * starts at 0, so nothing plays until setVolume sets a positive level.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private static Player[] players = new Player[0];
    private static byte volume;
    private static byte current = -1;
    private static final String[] mimeTypes = new String[] {
        "audio/x-wav", "audio/midi", "audio/x-tone-seq", "audio/amr"
    };

    // Picks the MIME type from the first byte of the sound data
    private static final int mimeIndex(int type) {
        // Matches the first data byte to a file signature: 35 ('#') as in AMR, 77 ('M') as in
        // MIDI, 82 ('R') as in WAV; any other byte is treated as a tone sequence.
        switch(type & 255) {
        case 35:
            return 3;
        case 77:
            return 1;
        case 82:
            return 0;
        default:
            return 2;
        }
    }

    public static final void loadPlayer(int soundIndex, int loopCount) {
        int count = players.length;
        Player[] temp = players;
        // The array grows by one per call, so the slot that play takes is the load order, not the
        // pak entry index.
        players = new Player[count + 1];
        System.arraycopy(temp, 0, players, 0, count);
        byte[] data = GameUtil.readPakEntry(soundIndex);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);

        try {
            // A creation failure is swallowed and leaves this slot null, which play skips.
            players[count] = Manager.createPlayer(stream, mimeTypes[mimeIndex(data[0])]);
            players[count].realize();
            players[count].prefetch();
            players[count].setLoopCount(loopCount);
        } catch (IOException e) {
        } catch (MediaException e) {
        }

    }

    public static final synchronized void play(int soundIndex) {
        // A new sound never interrupts one already started; the call is ignored.
        if(volume > 0 && !isAnyPlaying()) {
            try {
                if(players[soundIndex] != null) {
                    current = (byte)soundIndex;
                    players[soundIndex].setMediaTime(0L);
                    players[soundIndex].start();
                }
            } catch (MediaException e) {
            }

        }
    }

    public static final void pause() {
        try {
            if(current >= 0) {
                // current is kept, so resume can restart the same player from where it stopped.
                players[current].stop();
            }
        } catch (MediaException e) {
        }

    }

    public static final void resume() {
        try {
            if(current >= 0 && volume > 0 && !isAnyPlaying()) {
                players[current].start();
            }
        } catch (MediaException e) {
        }

    }

    public static final void stopAndRewind() {
        try {
            if(current >= 0) {
                players[current].stop();
                players[current].setMediaTime(0L);
            }
        } catch (MediaException e) {
        }

        // Clearing current makes later pause and resume calls do nothing until play runs again.
        current = -1;
    }

    public static final void release() {
        stopAndRewind();

        for(int i = players.length - 1; i >= 0; --i) {
            if(players[i] != null) {
                players[i].close();
            }
        }

        // players becomes null, so this must be the last call into the class.
        players = null;
    }

    public static final void setVolume(int volumeLevel) {
        volume = (byte)volumeLevel;

        for(int i = players.length - 1; i >= 0; --i) {
            if(players[i] != null) {
                ((VolumeControl)players[i].getControl("VolumeControl")).setLevel(volumeLevel);
            }
        }

    }

    private static boolean isAnyPlaying() {
        for(int i = players.length - 1; i >= 0; --i) {
            if(players[i] != null && players[i].getState() == Player.STARTED) {
                return true;
            }
        }

        return false;
    }
}
