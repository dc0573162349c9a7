/*
 * Draws the title background centred on screen with a continue button below it; both images are
 * loaded when the scene object is created, and onEnter and onLeave do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title screen; a key check switches to the menu, STATE_CONFIG.
 */
public final class TitleScene extends BaseScreen
{
    /**
     * Copied from BaseScreen once, when this class is initialised.
     */
    private static int screenWidth = BaseScreen.screenWidth;
    private static int screenHeight = BaseScreen.screenHeight;
    private Image titleBackground = ImageLoader.loadImage("/title/bg.png");
    private Image continueButton = ImageLoader.loadImage("/title/continue.png");
    
    // 构造函数
    public TitleScene()
    {
        
    }
    
    // 逻辑更新
    public final void update()
    {
        if(isPressed(458752))
        {
            GameMIDlet.setState(GameMIDlet.STATE_CONFIG);
        }
    }
    
    // 渲染绘制
    public final void render(Graphics g)
    {
        // If either image failed to load, nothing is drawn.
        if((titleBackground != null) && (continueButton != null))
        {
            g.drawImage(titleBackground, (screenWidth >> 1), (screenHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
            // The button hangs from y 170, centred horizontally.
            g.drawImage(continueButton, (screenWidth >> 1), 170, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    // 生命周期
    public final void onEnter()
    {
    }
    
    public final void onLeave()
    {
        
    }
}
