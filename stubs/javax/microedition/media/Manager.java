/*
 * Stand-in for JSR-135's Manager, compiled with the game so that it comes before the MIDP 2.0
 * subset in microemu-midp (whose Manager has no camera, no audio/amr and no volume for MIDI).
 * These machines have no sound device and no camera: every sound gets a silent player that keeps
 * its state, media time and volume level, and "capture://video" gets a camera whose
 * snapshot is the image file named by the system property camera.image.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Every player it hands out is silent, and its state changes only through the calls made on it.
 */
public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator)) {
            return new SilentPlayer("video", true);
        }
        // A null locator also ends here as a MediaException, where JSR-135 throws
        // IllegalArgumentException.
        throw new MediaException("No player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        // The stream is closed without being read, so its content and type are never checked.
        stream.close();
        return new SilentPlayer(type, false);
    }

    private static final class SilentPlayer implements Player, VolumeControl, VideoControl {
        private final String type;
        private final boolean camera;
        private int state = UNREALIZED;
        private long mediaTime = 0;
        private int level = 100;
        private boolean muted = false;

        SilentPlayer(String type, boolean camera) {
            this.type = type;
            this.camera = camera;
        }

        public void realize() {
            if (state == UNREALIZED) state = REALIZED;
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) state = PREFETCHED;
        }

        public void start() {
            prefetch();
            state = STARTED;
        }

        public void stop() {
            if (state == STARTED) state = PREFETCHED;
        }

        public void deallocate() {
            if (state == PREFETCHED) state = REALIZED;
        }

        public void close() {
            state = CLOSED;
        }

        /**
         * A negative time is stored as it is, where JSR-135 treats it as zero.
         */
        public long setMediaTime(long now) {
            mediaTime = now;
            return mediaTime;
        }

        public long getMediaTime() {
            return mediaTime;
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

        public void setLoopCount(int count) {
        }

        /**
         * Listeners are dropped, so no END_OF_MEDIA or other event is ever delivered.
         */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String name) {
            return name.endsWith(camera ? "VideoControl" : "VolumeControl") ? this : null;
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

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplaySize(int width, int height) {
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setVisible(boolean visible) {
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            String file = System.getProperty("camera.image");
            if (file == null || file.length() == 0) {
                throw new MediaException("No camera image set (camera.image)");
            }
            try {
                return Files.readAllBytes(Paths.get(file));
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
        }
    }
}
