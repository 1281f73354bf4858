/*
 * Stand-in for the sound device of the MMAPI (javax.microedition.media) on the emulator host.
 * MicroEmulator's own Manager needs an audio line that a machine without a sound card lacks,
 * and its players give no VolumeControl. This Manager, placed before MicroEmulator on the class
 * path, hands out players that keep their state and volume level and play nothing.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        return new SilentPlayer(type);
    }

    private static final class SilentPlayer implements Player, VolumeControl {
        private final String type;
        private int state = UNREALIZED;
        private int level = 100;
        private boolean muted;

        SilentPlayer(String type) {
            this.type = type;
        }

        private void check() {
            if (state == CLOSED) {
                throw new IllegalStateException("closed");
            }
        }

        public void realize() {
            check();
            state = Math.max(state, REALIZED);
        }

        public void prefetch() {
            check();
            state = Math.max(state, PREFETCHED);
        }

        /**
         * Unlike a real MMAPI player, which returns to PREFETCHED and notifies listeners at end of
         * media, this one stays STARTED until stop, deallocate or close.
         */
        public void start() {
            check();
            state = STARTED;
        }

        public void stop() {
            check();
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            check();
            state = Math.min(state, REALIZED);
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            check();
            return 0L;
        }

        public long getMediaTime() {
            return 0L;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return type;
        }

        /**
         * The count is ignored here, whereas MMAPI rejects a count of zero.
         */
        public void setLoopCount(int count) {
            check();
        }

        /**
         * Listeners are dropped, so this player never sends events.
         */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String name) {
            return name.endsWith("VolumeControl") ? this : null;
        }

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int newLevel) {
            level = Math.max(0, Math.min(100, newLevel));
            return level;
        }

        public int getLevel() {
            return level;
        }
    }
}
