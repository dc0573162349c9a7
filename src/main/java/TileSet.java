/*
 * Holds frame images, each drawn whole with its top-left at (x, y). drawFrame logs the index
 * instead of throwing when drawing fails with a runtime exception, such as for a null or missing
 * frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet extends Log {

    public Image[] frames;

    public final int getFrameWidth(int t) {
        return frames[t].getWidth();
    }

    public final void drawFrame(Graphics g, int t, int x, int y) {
        try {
            g.drawRegion(frames[t], 0, 0, frames[t].getWidth(),
                         frames[t].getHeight(), 0, x, y, Graphics.TOP |
                         Graphics.LEFT);
        } catch (RuntimeException re) {
            Log.print("Null Tile at " + t);
        }
    }
}
