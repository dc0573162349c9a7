/*
 * Shows a run of splash logos, then makes sure a save record exists before handing over to the
 * configuration screen. The static state carries over each time the screen is rebuilt. Update
 * bumps it and asks GameMIDlet for the logo state again, and the new instance's constructor picks
 * the image for that state and restarts frameCount at zero. States 0 to 2 each show one centred
 * image. State 3 shows a black screen while the record step runs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends BaseScreen
{

    /**
     * Static so that it carries across new LogoScreen instances; values run from 0 to 3, and any
     * other value loads, draws and updates nothing.
     */
    public  static int      state  = 0;                      //Status of Interface

    private Image           logoImage;

    public int              logoX;
    public int              logoY;

    public LogoScreen()
    {
        // The centre of the screen area; render draws with a centred anchor, so the image is
        // centred whatever its size.
        logoX = originX + screenWidth / 2;
        logoY = originY + screenHeight / 2;

        drawEnabled = true;
        inputEnabled = true;
        GameMIDlet.soundEnabled = true;
        // Restarting the count gives each logo its own timing window in update.
        frameCount = 0;

        /*load image*/
        try
        {
            switch (state)
            {
            case 0:
                logoImage = Image.createImage("/mblogo.png");
                break;

            case 1:
                logoImage = Image.createImage("/splogo1.png");
                break;

            case 2:
                logoImage = Image.createImage("/cslogo.png");
                break;

            // State 3 loads no image, so logoImage stays null; render never draws the image in
            // that state.
            default:
                break;
            }
            Log.print( "logo " + state );
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    public final void update()
    {
        advanceFrame();

        switch (state)
        {

        default:
            break;

        case 0:
            // Moves on after more than 60 frames or when key -1 is pressed. The state is advanced
            // before setState(STATE_LOGO) because the constructor reads it.
            if ((frameCount > 60) || isPressed(-1))
            {
                state = 1;
                GameMIDlet.setState(GameMIDlet.STATE_LOGO);
            }
            break;

        case 1:
            if ((frameCount > 60) || isPressed(-1))
            {
                // Moving to 3 leads to a screen with no image and then to the record step.
                state = 2;
                GameMIDlet.setState(GameMIDlet.STATE_LOGO);
            }
            break;

        case 2:
            if ((frameCount > 60) || isPressed(-1))
            {
                state = 3;
                GameMIDlet.setState(GameMIDlet.STATE_LOGO);
            }
            break;

        case 3: /* create the save record if missing, then switch screen */
            // Waits a little over ten frames on the black screen before touching storage.
            if (frameCount > 10)
            {
                try
                {
                    byte save_data[] = ImageLoader.readRecord("Scheme");

                    // A null record means no save exists yet, so a 1024-byte record is built and
                    // written under the same name.
                    if (save_data == null)
                    {
                        save_data = new byte[1024];
                        // The first loop stores each index as its own byte value; the second fills
                        // from 256 to the end with -1.
                        for (int i = 0; i < 255; i++)
                        {
                            save_data[i] = (byte) i;
                        }
                        for (int i = 256; i < 1024; i++)
                        {
                            save_data[i] = (byte) -1;
                            
                        }
                        ImageLoader.writeRecord(save_data, "Scheme");
                        System.out.println("No Save Data Found! Save Space Created!");
                    }
                    else
                    {
                        System.out.println("Save Data Found!");
                    }

                    // Reached only when the read and any needed write did not throw; otherwise
                    // state stays 3 and the next update tries the record step again.
                    GameMIDlet.setState( GameMIDlet.STATE_CONFIG );
                    
                   try
                   {
                     Thread.sleep(1);
                   }
                   catch (InterruptedException e)
                   {
                     // An interrupted pause is only printed; the screen switch has already been
                     // requested.
                     e.printStackTrace();
                   }
                   
                   
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                }

            }

            break;
        }
    }

    /***************************************************************************
     * paint
     * 渲染动画总程序
     * @param g 画笔
     **************************************************************************/
    public final void render( Graphics g )
    {
        switch (state)
        {

        default:
            break;

        case 0:
        case 1:
        case 2:
            fillScreen(g, 0xffffffff);
            g.drawImage(logoImage, logoX, logoY, Graphics.VCENTER | Graphics.HCENTER);



            break;
        case 3:
            fillScreen(g, 0);

            break;
        }
    }

    public final void onEnter()
    {

    }

    public final void onLeave()
    {

    }
}
