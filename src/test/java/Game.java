import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless mode and plays it through the canvas's keys. */
public final class Game
{
    /**
     * Negative codes are the arrow, fire and soft keys; KEY_0 is the character code of '0'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_0 = 48;
    public static HanDynastyCanvas canvas;

    /** Starts the MIDlet and waits for the main menu, answering the sound prompt with a soft key. */
    public static HanDynastyCanvas start(int soundKey) throws Exception
    {
        // "--rms memory" keeps record stores in memory, so each run starts with no save.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Kiel" });
        // Waits up to 200 x 50 ms, 10 s, for the MIDlet and its canvas.
        for (int i = 0; i < 200 && (Kiel.instance == null || Display.getDisplay(Kiel.instance).getCurrent() == null); i++)
        {
            Thread.sleep(50);
        }
        canvas = (HanDynastyCanvas) Display.getDisplay(Kiel.instance).getCurrent();
        // Screen 1 is the sound prompt and screen 2 the main menu.
        waitScreen(1);
        key(soundKey);
        waitScreen(2);
        return canvas;
    }

    /** Confirms a main menu option and waits for its screen. */
    public static void open(int selection, int screen) throws Exception
    {
        set(canvas, "menuSelection", Integer.valueOf(selection));
        key(FIRE);
        waitScreen(screen);
    }

    /** NEW GAME from the main menu, the story skipped: the battle's prelude. */
    public static CampaignMenu newGame() throws Exception
    {
        set(canvas, "menuSelection", Integer.valueOf(5));
        key(FIRE);
        return enterBattle();
    }

    /** From the loading screen, past the story and the chapter screen, into the battle. */
    public static CampaignMenu enterBattle() throws Exception
    {
        waitScreen(9);
        key(RIGHT_SOFT);
        waitScreen(5);
        return battle();
    }

    public static CampaignMenu battle() throws Exception
    {
        return (CampaignMenu) get(canvas, "campaignMenu");
    }

    public static Object get(Object owner, String name) throws Exception
    {
        // The field is looked up on HanDynastyCanvas whatever owner is; pass null for a static
        // field.
        Field field = HanDynastyCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception
    {
        Field field = HanDynastyCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    public static int intOf(String name) throws Exception
    {
        return ((Number) get(canvas, name)).intValue();
    }

    public static int screen() throws Exception
    {
        return intOf("screenId");
    }

    /** Presses keys one at a time, each once the canvas has taken the one before. */
    public static void key(int... codes) throws Exception
    {
        for (int code : codes)
        {
            // Pressed just after a frame starts waiting, so that the canvas takes it whole.
            long frame = ((Long) get(canvas, "frameCounter")).longValue();
            while (((Long) get(canvas, "frameCounter")).longValue() == frame)
            {
                Thread.sleep(2);
            }
            canvas.keyPressed(code);
            // pendingKey goes back to -1 once the canvas has taken the key; the wait gives up
            // after about 1 s.
            for (int i = 0; i < 100 && intOf("pendingKey") != -1; i++)
            {
                Thread.sleep(10);
            }
            Thread.sleep(60);
        }
    }

    public static void waitScreen(int screen) throws Exception
    {
        // Gives up after 400 x 50 ms, 20 s, and fails.
        for (int i = 0; i < 400 && screen() != screen; i++)
        {
            Thread.sleep(50);
        }
        if (screen() != screen)
        {
            throw new AssertionError("screen " + screen() + ", not " + screen);
        }
        // The screen id is set first; the rest of the frame (menuSelection among it) follows.
        Thread.sleep(150);
    }

    /** Waits until the battle is in the state (the enemy's turn, the victory message take a while). */
    public static void waitState(CampaignMenu battle, int state) throws Exception
    {
        // Up to 20 s, for the same reason as in waitScreen.
        for (int i = 0; i < 400 && battle.state != state; i++)
        {
            Thread.sleep(50);
        }
        if (battle.state != state)
        {
            throw new AssertionError("state " + battle.state + ", not " + state);
        }
    }
}
