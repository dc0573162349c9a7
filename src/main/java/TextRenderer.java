/*
 * Draws text in the shared small system font, either as plain glyphs stamped several times to form
 * an outline, or as digit sprites from a tile set. drawStyledText splits style into two 9-bit
 * masks: bits 9 to 17 choose where the edge colour is drawn and bits 0 to 8 where the fill colour
 * is drawn. The fill is drawn last, so it lies on top.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public static Font font = Font.getFont(Font.FACE_SYSTEM,
                                           Font.STYLE_PLAIN,
                                           Font.SIZE_SMALL);

    // SPRITED DIGIT PROPERTIES
    private static int digitOffset;

    public static TileSet digitSet;
    public static int digitSpacing;

    public static final int getTextWidth(String text) {
        return font.stringWidth(text) - 1;
    }

    public static final int getFontHeight() {
        return font.getHeight();
    }

    private static void drawDigits(Graphics g, String text, int x, int y) {
        if (digitSet == null) return;
        int xx = x;
        // Every digit advances by the width of frame digitOffset plus digitSpacing, and each
        // character draws frame digitOffset + (char - '0').
        int w = digitSet.getFrameWidth(digitOffset) + digitSpacing;
        for (int n = 0; n < text.length(); n++) {
            digitSet.drawFrame(g, digitOffset + (text.charAt(n) -
                                                 '0'), xx, y);
            xx += w;
        }

    }

    // draws the text at the 3x3 offsets around (x, y) whose bit is set in segments
    private final static void drawOutline(Graphics g, String text, int x,
                                          int y,
                                          int color, int segments) {
        if (segments == 0) return;

        // Bit 0 is the offset (-1, -1), and the bits run left to right along each row up to bit 8
        // at (+1, +1), giving nine positions.
        int xx = x - 1;
        int yy = y - 1;
        int seg = 0x01;

        g.setColor(color);

        while (true) {
            if ((seg & segments) != 0)
                g.drawString(text, xx, yy, Graphics.TOP | Graphics.LEFT);
            xx++;
            if (xx > x + 1) {
                yy++;
                if (yy > y + 1) break;
                xx = x - 1;
            }

            seg = seg << 1;
        }
    }

    public final static void drawStyledText(Graphics g, String text, int x,
                                            int y,
                                            int fillColor, int edgeColor,
                                            int style) {

        // Only the first character is checked for a digit.
        if ((style & 0x40000) != 0 &&
            (text.charAt(0) >= '0' && text.charAt(0) <= '9')) {
            drawDigits(g, text, x, y);
            return;
        }

        drawOutline(g, text, x, y, edgeColor, style >> 9);
        drawOutline(g, text, x, y, fillColor, style);
    }
}
