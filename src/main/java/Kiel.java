import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first startApp creates the canvas, shows it and starts its
 * thread; a startApp after a pause starts nothing new.
 */
public final class Kiel extends MIDlet
{
    public static Kiel instance;
    private HanDynastyCanvas canvas;

    public Kiel()
    {
        // Set in the constructor, before startApp, so code outside the MIDlet can reach its
        // Display.
        instance = this;
    }

    protected void startApp()
    {
        // startApp runs again after every pause; the null check keeps it to one canvas and one
        // thread.
        if (this.canvas == null)
        {
            this.canvas = new HanDynastyCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    /**
     * notifyDestroyed is called here even when the platform started the destroy.
     */
    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
