/*
 * Drives the title menu and its help and about pages, switching on state: 1 is the menu, 2 the
 * help pages and 3 the about pages. The constructor loads the title image and builds a recoloured
 * copy by patching its PNG palette with bytes from a .pal file, then starts the title sound.
 * update reads key masks to move the menu selection or the page, wrapping at both ends, and a
 * confirm key either changes state or hands control to GameMIDlet. render clears to black and
 * draws the view for the current state.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Config extends BaseScreen {
    /**
     * Copied from BaseScreen when this class is initialised, so later changes to
     * BaseScreen.screenWidth or screenHeight are not seen here.
     */
    private static int screenW = BaseScreen.screenWidth;
    private static int screenH = BaseScreen.screenHeight;
    private static int logoW = 0;
    private static int logoH = 0;
    private final String[] menuItems = {"新游戏", "继续游戏", "帮助", "关于", "退出"};
    private final String[][] helpPages = {{"帮助", "", "这是一款推理游戏，", "您需要发挥百分之一", "百二十的智慧，来破", "解这座孤岛上的层层", "迷雾。究竟在众人的", "背后隐藏了什么样的"},
            {"帮助", "", "故事？究竟在这座别", "墅中埋藏着什么样的", "秘密？他是善是恶？", "她是好是坏？这一切", "都等待你去揭穿！"},
            {"游戏操作", "", "剧情模式下：", "导航键：阅读对话", "调查模式下：", "方向键：移动光标", "导航键：调查"},
            {"游戏操作", "", "自由模式下：", "数字键1：道具", "数字键2：调查", "数字键3：移动"},
            {"游戏操作", "", "系统按键", "左软键：游戏菜单", "右软键：退出游戏"}};

    private final String[][] aboutPages = {{"公司名称：", "示例数码", "娱乐工作室", "客服电话：", "000-00000000"},
            {"网址：", "www.game.example", "邮箱：", "support@game.example"}};
    private Image background = null;
    private Image altBackground = null; // background with the palette from bg.pal

    private int tick = 0;
    private int menuIndex = 0;
    private int state;
    private int pageIndex;

    /**
     * Each new Config resets this to false. Only the menu's second item sets it true, just before
     * it starts the game.
     */
    public static boolean skipIntro = false;
    public Random random = new Random();

    public Config() {
        int palHeaderOffset = 0;
        skipIntro = false;
        background = ImageLoader.loadImage("/title/bg.png");
        byte[] imgData = ImageLoader.loadBytes("/title/bg.png");
        byte[] pal = ImageLoader.loadBytes("/title/bg.pal");
        // find the PNG "PLTE" chunk and overwrite its colours
        for (int n = 0; n < imgData.length; n++) {
            // On a match, palHeaderOffset points just past the four type bytes, at the first
            // colour of the chunk data.
            if (imgData[n + 0] == (byte) 'P' && imgData[n + 1] == (byte) 'L' &&
                imgData[n + 2] == (byte) 'T' && imgData[n + 3] == (byte) 'E') {
                palHeaderOffset = n + 4;
                break;
            }
        }
        // Each palette entry is three bytes, red, green and blue, and is copied over the same
        // entry in the image. A trailing partial entry in the .pal data is ignored.
        for (int n = 0; n < pal.length / 3; n++) {
            imgData[palHeaderOffset + n * 3 + 0] = pal[n * 3 + 0];
            imgData[palHeaderOffset + n * 3 + 1] = pal[n * 3 + 1];
            imgData[palHeaderOffset + n * 3 + 2] = pal[n * 3 + 2];
        }
        // The chunk's CRC-32, over its type and data, is written anew after the data, so that
        // decoders that check it accept the recoloured image.
        int palLength = ((imgData[palHeaderOffset - 8] & 0xFF) << 24) | ((imgData[palHeaderOffset - 7] & 0xFF) << 16)
                | ((imgData[palHeaderOffset - 6] & 0xFF) << 8) | (imgData[palHeaderOffset - 5] & 0xFF);
        // The chunk length is the big-endian word eight bytes before the data. The checksum is the
        // reflected CRC-32 with polynomial 0xEDB88320, started at all ones and inverted at the
        // end. For a 48-byte palette it runs over 52 bytes (type plus data) and is stored
        // big-endian in the next four bytes.
        int crc = -1;
        for (int n = palHeaderOffset - 4; n < palHeaderOffset + palLength; n++) {
            crc ^= imgData[n] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xEDB88320 : 0);
            }
        }
        crc = ~crc;
        for (int n = 0; n < 4; n++) {
            imgData[palHeaderOffset + palLength + n] = (byte) (crc >>> (24 - n * 8));
        }
        // The patched bytes are decoded into a second image, so both versions stay in memory for
        // drawMenu to choose between.
        altBackground = Image.createImage(imgData, 0, imgData.length);
        System.gc();
        state = 1;
        logoW = background.getWidth();
        logoH = background.getHeight();

        GameMIDlet.sound = null;
        GameMIDlet.sound = new MidiPlayer("/se/00.amr", "audio/amr", -1);
        GameMIDlet.playSound(100);
        GameMIDlet.startSound();
        System.gc();
    }

    // PUBLIC METHODS

    public final void update() {
        tick++;
        if (tick == 0xffff) {
            tick = 0;
        }

        switch (state) {
            case 1:
                updateMenu();
                break;
            case 2:
                updateHelp();
                break;
            case 3:
                updateAbout();
                break;
        }
    }

    private void updateMenu() {
        // Both movement keys are checked in the same frame, so pressing both leaves the selection
        // where it was. The selection wraps from the first item to the last and back.
        if (isPressed(16384)) {
            if (menuIndex == 0) {
                menuIndex = menuItems.length - 1;
            }
            else {
                menuIndex--;
            }
        }
        if (isPressed(32768)) {
            if (menuIndex == menuItems.length - 1) {
                menuIndex = 0;
            }
            else {
                menuIndex++;
            }
        }

        // The confirm mask has three bits set, and any one of them counts, since isPressed only
        // tests for a non-zero AND.
        if (isPressed(458752)) {
            switch (menuIndex) {
                case 0://新游戏
                    GameMIDlet.stopSound();
                    GameMIDlet.setState(GameMIDlet.STATE_GAME);
                    break;
                case 1:
                    skipIntro = true;
                    GameMIDlet.stopSound();
                    GameMIDlet.setState(GameMIDlet.STATE_GAME);
                    break;
                case 2://帮助
                    state = 2;
                    pageIndex = 0;
                    break;
                case 3://关于
                    state = 3;
                    pageIndex = 0;
                    break;
                case 4://退出
                    GameMIDlet.stopSound();
                    // This ends GameMIDlet's main loop, which then calls destroyApp.
                    GameMIDlet.exitRequested = true;
                    break;
            }
        }
    }

    private void updateAbout() {
        // Pages wrap at both ends: with two about pages, going back from page 0 lands on page 1.
        // The confirm keys return to the menu and leave menuIndex as it was.
        if (isPressed(4096)) {
            if (pageIndex == 0) {
                pageIndex = aboutPages.length - 1;
            }
            else {
                pageIndex--;
            }
        }

        if (isPressed(8192)) {
            if (pageIndex == aboutPages.length - 1) {
                pageIndex = 0;
            }
            else {
                pageIndex++;
            }
        }

        if (isPressed(458752)) {
            state = 1;
        }
    }

    private void updateHelp() {
        if (isPressed(4096)) {
            if (pageIndex == 0) {
                pageIndex = helpPages.length - 1;
            }
            else {
                pageIndex--;
            }
        }

        if (isPressed(8192)) {
            if (pageIndex == helpPages.length - 1) {
                pageIndex = 0;
            }
            else {
                pageIndex++;
            }
        }

        if (isPressed(458752)) {
            state = 1;
        }
    }

    public final void render(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenW, screenH);
        g.setColor(0xffffff);
        switch (state) {
            case 1:
                drawMenu(g);
                break;
            case 2:
                drawHelp(g);
                break;
            case 3:
                drawAbout(g);
                break;
        }
    }

    private void drawMenu(Graphics g) {

        // nextInt may be negative, so the remainder lies between -8 and 8. It is 0 on about one
        // frame in nine, and on those frames the recoloured image flashes in.
        if (random.nextInt() % 9 == 0) {
            g.drawImage(altBackground, screenW >> 1, screenH >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        else {

            g.drawImage(background, screenW >> 1, screenH >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        int textColor = 0xffffff;
        int textEdge = 0x000000;

        // pulsing grey glow
        textColor = 0x7f000000 + (255 + SinTable.sin(tick * 10)) / 2 * 0x10000 +
                    (255 + SinTable.sin(tick * 10)) / 2 * 0x100 +
                    (255 + SinTable.sin(tick * 10)) / 2;
        // textColor above puts one grey level c = (255 + sin(tick * 10)) / 2 into red, green and
        // blue. Its 0x7f top byte has no effect, since Graphics.setColor ignores the high byte.
        textEdge = 0xff000000;
        // drawStyledText takes its fill colour before its edge colour, so black goes to the fill
        // and the pulsing grey to the edge. The low nine bits of style 253456 are 16, the centre
        // position only. Shifted right by 9 it gives 495, every position except the centre. So the
        // grey is drawn at the eight offsets around the point and black in the middle. The 0x40000
        // bit is clear, so this never draws digit sprites.
        TextRenderer.drawStyledText(g, menuItems[menuIndex],
                                    (screenW -
                                     TextRenderer.getTextWidth(menuItems[
                                             menuIndex])) >> 1,
                                    ((screenH - logoH) >>
                                     1) + 260, textEdge,
                                    textColor,
                                    253456);

        // The arrows sit 50 pixels inside each side of the image and move in and out by sin(tick *
        // 11) / 64. The right arrow is also shifted left by its own width.
        TextRenderer.drawStyledText(g, "<", ((screenW - logoW) >> 1) + 50 -
                                    SinTable.sin(tick * 11) / 64,
                                    ((screenH - logoH) >>
                                     1) + 260, textEdge, 0xffffffff,
                                    253456);

        TextRenderer.drawStyledText(g, ">", ((screenW + logoW) >> 1) - 50 +
                                    SinTable.sin(tick * 11) / 64 -
                                    TextRenderer.getTextWidth(">"),
                                    ((screenH - logoH) >>
                                     1) + 260, textEdge, 0xffffffff,
                                    253456);
    }

    private void drawAbout(Graphics g) {
        // Lines stack one font height apart, starting from the top of the centred image area. The
        // footer shows the page number and page count 280 pixels below that top.
        for (int i = 0; i < aboutPages[pageIndex].length; i++) {
            g.drawString(aboutPages[pageIndex][i], screenW >> 1,
                         ((screenH - logoH) >> 1) +
                         TextRenderer.getFontHeight() * i,
                         Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(new StringBuffer("第").append(pageIndex + 1).append(
                "页，共").append(aboutPages.length).append("页").
                             toString(), screenW >> 1,
                     ((screenH - logoH) >> 1) + 280,
                     Graphics.TOP | Graphics.HCENTER);
    }

    private void drawHelp(Graphics g) {
        for (int i = 0; i < helpPages[pageIndex].length; i++) {
            g.drawString(helpPages[pageIndex][i], screenW >> 1,
                         ((screenH - logoH) >> 1) +
                         TextRenderer.getFontHeight() * i,
                         Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(new StringBuffer("第").append(pageIndex + 1).append(
                "页，共").append(helpPages.length).append("页").
                             toString(), screenW >> 1,
                     ((screenH - logoH) >> 1) + 280,
                     Graphics.TOP | Graphics.HCENTER);
    }

    // INHERITABLE ABSTRACTS

    public final void onEnter() {
    }

    public final void onLeave() {
    }
}
