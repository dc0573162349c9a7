/*
 * Checks that a game saved from the in-game menu comes back through 继续游戏 with its flags, switches,
 * script position, music and painted scene. It checks that hiding the canvas behind another
 * Displayable closes the music, and showing it again brings a new player at the old volume. It
 * also checks that each sound opcode of script 105 leaves the player in the state it names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saved games and the script's sound, through ImageLoader's record store and MidiPlayer. */
public class SaveAndSoundTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void gameSavedFromTheInGameMenuContinuesFromTheMainMenu() {
        Phone.menu(0);
        Phone.line("暴风雨之夜");
        Phone.line("我是侦探");
        // The third line is waited for but not confirmed, so the script sits at a known pc when
        // the save is made.
        Phone.waitFor("the third line", () -> Phone.story().nameText != null && Phone.story().nameText.startsWith("好的"));
        // Flag 500 and switch 9 are set only by the test and cleared again before loading, so
        // finding them true afterwards shows they came from the save.
        ScriptPlayer.eventFlags[500] = true;
        ScriptPlayer.switches[9] = true;
        int pc = ScriptPlayer.getPc();
        ScriptPlayer saved = Phone.story();
        // SOFT_LEFT opens the in-game menu, and one DOWN moves to its save item.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 保存游戏
        assertEquals(Boolean.TRUE, Phone.get(Phone.screen(), "saved"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 返回标题
        // The ScriptPlayer was kept before leaving because Phone.story reads the current screen's
        // one; going back to the title must have closed its music.
        assertEquals("music stopped", Player.CLOSED, saved.getBgmState());
        Phone.waitForScreen(Config.class);
        ScriptPlayer.eventFlags[500] = false;
        ScriptPlayer.switches[9] = false;

        Phone.menu(1); // 继续游戏
        Phone.waitForScreen(GameScreen.class);
        assertTrue(ScriptPlayer.eventFlags[500]);
        assertTrue(ScriptPlayer.switches[9]);
        assertEquals(0, Phone.story().scriptId);
        // The restored pc equals the one read before saving, and the music plays again.
        assertEquals(pc, ScriptPlayer.getPc());
        assertEquals(Player.STARTED, Phone.story().getBgmState());
        // The game goes on from the very line it was saved at.
        Phone.line("好的");
        Phone.line("管家对你");
    }

    /** Script 0108 sets UI 02, loads scene 00 (UI 01), shows character 12, releases the background, waits. */
    @Test
    public void aSaveRestoresTheSceneAsItWasShown() {
        Phone.menu(0);
        Phone.line("暴风雨之夜");
        Phone.runScript(108);
        // pc 14 with a null background is the wait in script 0108 after the background was
        // released, so the save catches that state.
        Phone.waitFor("the wait in script 0108", () -> ScriptPlayer.getPc() == 14 && Phone.story().background == null);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 保存游戏
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 返回标题
        Phone.waitForScreen(Config.class);

        Phone.menu(1); // 继续游戏
        Phone.waitForScreen(GameScreen.class);
        // Pixels are read only once uiImage is set, so the restored scene has been built.
        Phone.waitFor("a frame of the saved scene", () -> Phone.get(Phone.screen(), "uiImage") != null);
        // Colour 0 where the background would be shows it stays released instead of being reloaded
        // with scene 00.
        assertEquals("released background", 0, Phone.pixel(40, 50));
        assertEquals("character 12 in slot 2", 0x50a050, Phone.pixel(200, 150));
        assertEquals("the scene's UI 01", 0x282850, Phone.pixel(120, 250));
        assertEquals("no name over character 00", 0x305090, Phone.pixel(10, 190));
    }

    private static MidiPlayer music(ScriptPlayer script) {
        return (MidiPlayer) Phone.get(script, "bgmPlayer");
    }

    @Test
    public void aCallHidesTheGameAndGivesTheMusicBackAtItsVolume() {
        Phone.menu(0);
        Phone.line("暴风雨之夜");
        ScriptPlayer story = Phone.story();
        MidiPlayer before = music(story);
        Phone.onEventThread(() -> story.setBgmVolume(55));
        // A Form hides the canvas, so TextBox.hideNotify has GameScreen save the volume; the old
        // player must end CLOSED.
        Phone.onEventThread(() -> GameMIDlet.display.setCurrent(new Form("call")));
        Phone.waitFor("the music to stop", () -> before.player.getState() == Player.CLOSED);
        Phone.onEventThread(() -> GameMIDlet.display.setCurrent(TextBox.canvas));
        // showNotify has GameScreen restore the volume. The music must come back in a different
        // MidiPlayer, because MidiPlayer.stop closes its player, and at the 55 set before the
        // call.
        Phone.waitFor("the music to come back", () -> music(story) != before && story.getBgmState() == Player.STARTED);
        assertEquals(55, story.getBgmVolume());
        // The dialogue still advances normally after the call.
        Phone.line("我是侦探");
        Phone.line("好的");
    }

    @Test
    public void soundOpcodesLeaveThePlayerInTheStateTheyName() {
        Phone.toMenu();
        // This ScriptPlayer is on no screen and is stepped by hand with execute while the game
        // waits in the menu.
        ScriptPlayer script = new ScriptPlayer();
        script.loadScript(105);
        script.execute(ScriptPlayer.getPc()); // 6/0 music
        assertEquals(Player.STARTED, script.getBgmState());
        assertEquals("audio/midi", music(script).player.getContentType());
        script.execute(ScriptPlayer.getPc()); // 6/1 pause
        // Stopping a started Player puts it in PREFETCHED, not CLOSED, so resume can start it from
        // where it was.
        assertEquals(Player.PREFETCHED, script.getBgmState());
        script.execute(ScriptPlayer.getPc()); // 6/2 resume
        assertEquals(Player.STARTED, script.getBgmState());
        // The position is set just before the effect replaces the music, so the later check shows
        // 6/4 brings the tune back at 1234.
        music(script).setPosition(1234);
        MidiPlayer tune = music(script);
        script.execute(ScriptPlayer.getPc()); // 6/3 effect
        assertEquals(Player.CLOSED, tune.player.getState());
        assertEquals("audio/amr", music(script).player.getContentType());
        assertEquals(Player.STARTED, script.getBgmState());
        script.execute(ScriptPlayer.getPc()); // 6/4 music back
        assertEquals("audio/midi", music(script).player.getContentType());
        assertEquals(1234, music(script).getPositionLong());
        assertEquals(Player.STARTED, script.getBgmState());
        script.execute(ScriptPlayer.getPc()); // 6/5 volume 40
        assertEquals(40, script.getBgmVolume());
        int fadeAt = ScriptPlayer.getPc();
        // Three calls raise the volume from 40 by 20 each, to 100, while the pc stays on the
        // instruction. The fourth call finds the target reached, sets stepDone and moves the pc 5
        // on.
        for (int step = 0; step < 3; step++) {
            script.execute(ScriptPlayer.getPc()); // 6/6 fade to 100, 20 a step
            assertEquals(fadeAt, ScriptPlayer.getPc());
        }
        script.execute(ScriptPlayer.getPc());
        assertTrue(BaseScreen.stepDone);
        assertEquals(100, script.getBgmVolume());
        assertEquals(fadeAt + 5, ScriptPlayer.getPc());
    }
}
