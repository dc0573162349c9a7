import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound resource; a missing resource or a MediaException is printed and the game goes
 * on.
 */
public final class MidiPlayer {

    public Player player = null;

    // loopCount -1 plays forever, 1 once.
    public MidiPlayer(String path, String contentType, int loopCount) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), contentType);
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
        } catch (Exception e) {
            System.out.println("Sound " + path + " : " + e.toString());
        }
    }

    public final void start() {
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player; callers build a new MidiPlayer to play again.
     */
    public final void stop() {
        if (player != null) player.close();
    }

    /**
     * Stops where it is, so that resume goes on from there.
     */
    public final void pause() {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resume() {
        start();
    }

    /**
     * Plays at the given volume level (0-100).
     */
    public final void play(int volume) {
        setVolume(volume);
        start();
    }

    private VolumeControl volumeControl() {
        return (player == null) ? null : (VolumeControl) player.getControl("VolumeControl");
    }

    public final int getVolume() {
        VolumeControl control = volumeControl();
        return (control == null) ? 0 : control.getLevel();
    }

    public final void setVolume(int volume) {
        VolumeControl control = volumeControl();
        if (control != null) control.setLevel(volume);
    }

    public final long getPositionLong() {
        return (player == null) ? 0 : player.getMediaTime();
    }

    public final void setPosition(long time) {
        try {
            player.setMediaTime(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
