/*
 * Walks the MIDlet from its three logos through the main menu in one run. The tests run by name,
 * and each starts where the previous one left the game: logos, then the menu's left/right wrap,
 * then the help and about pages, then exit. Exit ends the MIDlet, so it must come last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start-up and the main menu, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void test1_logosCreateTheSaveSpaceAndLeadToTheMenu() {
        int[] colours = {0x2040a0, 0xa03030, 0x308040};
        for (int logo = 0; logo < 3; logo++) {
            final int shown = logo;
            // Phone.press returns once pressedKeys is 0, which TextBox.reset also causes, so the
            // logo must be settled before its key is pressed.
            Phone.waitFor("logo " + logo, () -> Phone.screen() instanceof LogoScreen && LogoScreen.state == shown && !TextBox.isPending());
            // ImageLoader.readRecord gives null for a store that does not exist yet, so no save
            // exists at the first logo.
            if (logo == 0) assertNull(ImageLoader.readRecord("Scheme"));
            assertEquals(colours[logo], Phone.pixel(120, 160));
            // '0' + logo is the digit key's code, so logo 0 takes key 0, logo 1 key 1 and logo 2
            // key 2.
            Phone.press('0' + logo);
            assertEquals("any key skips the logo", logo + 1, LogoScreen.state);
        }
        Phone.waitForScreen(Config.class);
        Image recoloured = (Image) Phone.get(Phone.screen(), "altBackground");
        int[] rgb = new int[1];
        // getRGB reads the single pixel into rgb[0], and the mask drops its alpha byte before the
        // compare.
        recoloured.getRGB(rgb, 0, 1, 120, 160, 1, 1);
        assertEquals("the title background in bg.pal's colour", 0x401820, rgb[0] & 0xffffff);
        byte[] save = ImageLoader.readRecord("Scheme");
        // By the time the menu shows, the save store holds one 1024-byte record written at
        // start-up, checked here at three of its bytes.
        assertEquals(1024, save.length);
        assertEquals((byte) 254, save[254]);
        assertEquals(0, save[255]);
        assertEquals(-1, save[1023]);
    }

    @Test
    public void test2_leftAndRightWrapAroundTheMenu() {
        Phone.toMenu();
        assertEquals(0, Phone.get(Phone.screen(), "menuIndex"));
        Phone.press(Phone.LEFT);
        // One LEFT from item 0 lands on 4, the last of the five items, and RIGHT wraps back to 0.
        assertEquals(4, Phone.get(Phone.screen(), "menuIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get(Phone.screen(), "menuIndex"));
    }

    @Test
    public void test3_helpAndAboutPageWithWrapAndReturnOnConfirm() {
        int[][] pages = {{2, 4}, {3, 1}}; // menu item, last page
        for (int[] item : pages) {
            Phone.menu(item[0]);
            Config menu = (Config) Phone.screen();
            assertEquals(item[0], Phone.get(menu, "state"));
            // UP from page 0 wraps to the item's last page (4 for help, 1 for about). DOWN then
            // wraps to 0 and steps to 1, and FIRE puts the menu back in state 1.
            Phone.press(Phone.UP);
            assertEquals(item[1], Phone.get(menu, "pageIndex"));
            Phone.press(Phone.DOWN);
            assertEquals(0, Phone.get(menu, "pageIndex"));
            Phone.press(Phone.DOWN);
            assertEquals(1, Phone.get(menu, "pageIndex"));
            Phone.press(Phone.FIRE);
            assertEquals(1, Phone.get(menu, "state"));
        }
    }

    @Test
    public void test4_exitEndsTheMidlet() {
        Phone.menu(4);
        // The flag is set as soon as FIRE is taken, while the MIDlet's end comes later and is
        // polled through MIDletBridge.
        assertTrue(GameMIDlet.exitRequested);
        Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }
}
