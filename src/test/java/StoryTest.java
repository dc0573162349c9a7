/*
 * Plays the demo story from start to finish in a single test, only through key presses and waits
 * on ScriptPlayer.phase. It covers dialogue, a question, the suspect list, a blocked move,
 * investigation with the pointer, a photo and the title screen. Pixel checks read the current
 * screen's painting at fixed points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The demo story, played from 新游戏 to the title screen by keys. */
public class StoryTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Polls the static phase that the game's frames change, for at most the 15 seconds
     * Phone.waitFor allows.
     */
    private static void waitForPhase(int phase) {
        Phone.waitFor("phase " + phase, () -> ScriptPlayer.phase == phase);
    }

    private static CollisionSprite pointer() {
        return (CollisionSprite) Phone.get(Phone.screen(), "pointerSprite");
    }

    @Test
    public void newGamePlaysThroughToTheTitleScreen() {
        Phone.menu(0);
        Phone.line("暴风雨之夜");
        assertEquals("background", 0x406050, Phone.pixel(200, 150));
        assertEquals("character 00 in slot 0", 0x305090, Phone.pixel(10, 150));
        assertEquals("character 10 in slot 1", 0x905030, Phone.pixel(90, 150));
        Phone.line("我是侦探");
        Phone.line("好的");
        Phone.waitFor("the feeling bar", () -> Phone.story().feelingImage != null);
        Phone.line("管家对你");
        assertEquals(2, Phone.story().feelingLevel);
        Phone.line("远处传来"); // script 0001, called with 0/2
        Phone.line("昨晚你听到");
        // Phase 4 is the question; one DOWN moves to the second answer before FIRE.
        waitForPhase(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.line("书房的窗户"); // the second answer's reply
        Phone.line("女仆小林");
        Phone.line("数字键1");
        waitForPhase(2);

        // 道具: the suspect list cycles through the available suspects
        Phone.press('1');
        waitForPhase(5);
        Phone.press(Phone.RIGHT);
        // Two suspects are available, so RIGHT goes 0, 1 and back to 0.
        assertEquals(1, Phone.get(Phone.screen(), "suspectIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get(Phone.screen(), "suspectIndex"));
        Phone.press(Phone.SOFT_LEFT);
        waitForPhase(2);

        // 移动 before the back yard opens
        Phone.press('3');
        waitForPhase(2);
        // The move loads no script, and the game stays in phase 2.
        assertFalse(ScriptPlayer.scriptLoaded);

        // 调查: the pointer, highlighted over the key, opens its script
        Phone.press('2');
        waitForPhase(3);
        // UP is held rather than pressed until the pointer's y drops below 130, so the pointer
        // keeps moving over several frames.
        Phone.holdUntil(Phone.UP, () -> pointer() != null && pointer().y < 130);
        // The pixel read is 5 in from the pointer's corner, inside its image.
        assertEquals("highlighted pointer", 0xff3030, Phone.pixel(pointer().x + 5, pointer().y + 5));
        Phone.press(Phone.FIRE);
        Phone.line("地上有一把");
        Phone.line("这把钥匙是谁的");
        waitForPhase(5);
        // In the suspect list, RIGHT then FIRE picks the second suspect.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.line("是小林的");
        waitForPhase(2);

        // 移动 after: a photo (no camera.image: /ui/default.png, bright), then the end
        Phone.press('3');
        Phone.line("后院的门开着");
        waitForPhase(6);
        Phone.press(Phone.FIRE);
        Phone.line("照片很清楚");
        Phone.waitForScreen(TitleScene.class);
        assertEquals("continue button", 0x909090, Phone.pixel(120, 180));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(Config.class);
        // Flag 10 is read after the return to the menu and must have been set by the ending.
        assertTrue(ScriptPlayer.eventFlags[10]);
    }
}
