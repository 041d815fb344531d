/*
 * Walks through the main menu's options on one headless canvas, in name order. Each test opens a
 * screen with Game.open and returns to the main menu, screen 2, so the next test starts from
 * there. The tests cover the state after start-up, the help pages and their cursor, the credits'
 * line count, the music toggle, the empty saved-progress screen, and that EXIT clears the running
 * flag. f_ has to stay last, because after it the game has stopped.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens up to the battle, each from the main menu and back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start(Game.RIGHT_SOFT);
    }

    @Test
    public void a_startEndsOnTheMainMenuWithTheSoundAnswered() throws Exception
    {
        assertEquals(2, Game.screen());
        // RIGHT_SOFT at the sound prompt leaves the music off, and the menu opens on selection 5.
        assertFalse(HanDynastyCanvas.isMusicOn());
        assertEquals(5, Game.intOf("menuSelection"));
        Game.key(Game.LEFT);
        assertEquals(0, Game.intOf("menuSelection"));
        Game.key(Game.RIGHT, Game.RIGHT);
        assertEquals(4, Game.intOf("menuSelection"));
    }

    @Test
    public void b_helpPagesAndBack() throws Exception
    {
        // Option 2 opens help, screen 3. FIRE opens page 1, which is more than eight lines long,
        // and DOWN there takes cursorIndex to 8.
        Game.open(2, 3);
        Game.key(Game.FIRE);
        assertEquals(1, Game.intOf("helpPage"));
        int lines = ((byte[][]) Game.get(Game.canvas, "pageData")).length;
        assertTrue(lines > 8);
        Game.key(Game.DOWN);
        assertEquals(8, Game.intOf("cursorIndex"));
        // RIGHT_SOFT leaves page 1 for the help list, and DOWN then FIRE open page 3.
        Game.key(Game.RIGHT_SOFT, Game.DOWN, Game.FIRE);
        assertEquals(3, Game.intOf("helpPage"));
        // On the help list the DOWNs move both menuSelection and cursorIndex, and FIRE here opens
        // page 12.
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(4, Game.intOf("menuSelection"));
        assertEquals(10, Game.intOf("cursorIndex"));
        Game.key(Game.FIRE);
        assertEquals(12, Game.intOf("helpPage"));
        // Three RIGHT_SOFTs back out to the main menu, which keeps selection 2.
        Game.key(Game.RIGHT_SOFT, Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertEquals(2, Game.screen());
        assertEquals(2, Game.intOf("menuSelection"));
    }

    @Test
    public void c_creditsShowThirteenLines() throws Exception
    {
        Game.open(1, 7);
        assertEquals(13, ((byte[][]) Game.get(Game.canvas, "pageData")).length);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(2, Game.screen());
    }

    @Test
    public void d_musicToggles() throws Exception
    {
        // Option 3 opens the sound screen, 8. Each FIRE toggles the music, and musicPlayer is set
        // only while the music is on.
        Game.open(3, 8);
        Game.key(Game.FIRE);
        assertTrue(HanDynastyCanvas.isMusicOn());
        assertNotNull(HanDynastyCanvas.musicPlayer);
        Game.key(Game.FIRE);
        assertFalse(HanDynastyCanvas.isMusicOn());
        assertNull(HanDynastyCanvas.musicPlayer);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(2, Game.screen());
    }

    @Test
    public void e_savedProgressWithNoSave() throws Exception
    {
        Game.open(4, 10);
        // Game.start runs with an in-memory record store, so no save exists and all four slots
        // read -1. Picking a slot leaves the screen at 10.
        assertArrayEquals(new int[] { -1, -1, -1, -1 }, (int[]) Game.get(Game.canvas, "saveSlots"));
        Game.key(Game.DOWN);
        assertEquals(1, Game.intOf("cursorIndex"));
        Game.key(Game.FIRE);
        assertEquals(10, Game.screen());
        Game.key(Game.RIGHT_SOFT);
        assertEquals(2, Game.screen());
    }

    @Test
    public void f_exitClosesTheGame() throws Exception
    {
        // Option 0 exits. running is read with a null owner, so it is a static field of the
        // canvas.
        Game.set(Game.canvas, "menuSelection", Integer.valueOf(0));
        Game.key(Game.FIRE);
        assertFalse(((Boolean) Game.get(null, "running")).booleanValue());
    }
}
