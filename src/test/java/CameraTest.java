/*
 * Drives the camera phase inside one running game. Each pass starts a new game, runs script 106
 * until phase 6 reports the camera active, confirms with FIRE, and waits for phase 2. It then
 * checks which choice flag the photo set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The camera phase through the JSR-135 stand-in, from a script that the game runs. */
public class CameraTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void snapshotBrightnessPicksTheChoiceAndReturnsToTheScript() throws Exception {
        Phone.menu(0);
        Phone.line("暴风雨之夜");
        // mean channel value 64 is the darkest bright photo, 63 the brightest dark one
        String[] photos = {"/camera/bright.png", "/camera/dark.png"};
        for (int choice = 0; choice < 2; choice++) {
            // Each pass sets the photo before restarting script 106 from its first instruction.
            // Choice 0 expects its own flag from the bright photo and choice 1 from the dark one,
            // each with the other flag false.
            System.setProperty("camera.image", new File(getClass().getResource(photos[choice]).toURI()).getPath());
            Phone.runScript(106);
            Phone.waitFor("the camera", () -> ScriptPlayer.phase == 6 && (Boolean) Phone.get(Phone.screen(), "cameraActive"));
            Phone.press(Phone.FIRE);
            Phone.waitFor("the script to end", () -> ScriptPlayer.phase == 2);
            assertTrue(ScriptPlayer.choiceFlags[choice]);
            assertEquals(false, ScriptPlayer.choiceFlags[1 - choice]);
        }
    }

    @Test
    public void aCameraWithoutVideoControlStillGivesAPhotoAndIsClosed() {
        Phone.menu(0);
        Phone.line("暴风雨之夜");
        Phone.runScript(106);
        Phone.waitFor("the camera", () -> ScriptPlayer.phase == 6 && (Boolean) Phone.get(Phone.screen(), "cameraActive"));
        Player camera = (Player) Phone.get(Phone.screen(), "cameraPlayer");
        // The field is cleared between two frames, so no update is running while it changes.
        Phone.onEventThread(() -> Phone.set(Phone.screen(), "videoControl", null)); // as such a camera leaves it
        Phone.press(Phone.FIRE);
        Phone.waitFor("the script to end", () -> ScriptPlayer.phase == 2);
        assertTrue("/ui/default.png is bright", ScriptPlayer.choiceFlags[0]);
        // The Player read before FIRE is the one checked, so the player the camera opened must end
        // CLOSED.
        assertEquals(Player.CLOSED, camera.getState());
    }
}
