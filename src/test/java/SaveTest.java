/*
 * Exercises the battle's system menu by sending key presses to a running game and reading its
 * state through the battle and canvas fields. The tests run in name order and share one game, so
 * each one starts on the screen where the previous one ended. Test a saves to slot 1 and test b
 * loads that save. Test c saves to slot 0 mid-battle and test d returns to the map from the help
 * screen.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle's system menu, saving to the two slots and continuing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
    private static CampaignMenu battle;
    /**
     * Per-unit copies taken right after the mid-battle save, compared with the units restored by
     * CONTINUE.
     */
    private static int[][] saved;

    /**
     * Runs once, so every test drives the same game and battle.
     */
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start(Game.RIGHT_SOFT);
        battle = Game.newGame();
    }

    /** SAVE from the system menu to slot 0 or 1. */
    private static void save(int slot) throws Exception
    {
        Game.key(Game.LEFT_SOFT, Game.DOWN, Game.FIRE);
        // Guards the slot choice: if the menu did not reach SAVE, the following keys would act
        // elsewhere.
        assertEquals(CampaignMenu.SAVE, battle.state);
        if (slot == 1)
        {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    /** QUIT to the main menu, then CONTINUE's saved progress screen. */
    private static int[] quitToSavedProgress() throws Exception
    {
        Game.key(Game.LEFT_SOFT, Game.UP, Game.FIRE);
        Game.waitScreen(2);
        // CONTINUE must be highlighted, otherwise FIRE would open some other main-menu entry.
        assertEquals(4, Game.intOf("menuSelection"));
        Game.key(Game.FIRE);
        Game.waitScreen(10);
        return (int[]) Game.get(Game.canvas, "saveSlots");
    }

    @Test
    public void a_slotTwoSavedFirstLeavesSlotOneEmpty() throws Exception
    {
        ((int[]) battle.roster.elementAt(0))[CampaignMenu.LEVEL] = 3;
        save(1);
        assertEquals(CampaignMenu.PRELUDE, battle.state);
        int[] slots = quitToSavedProgress();
        assertEquals(-1, slots[0]);
        assertEquals(0, slots[2]);
        assertEquals(0, slots[3]);
        // FIRE here must leave the game on the progress screen, screen 10.
        Game.key(Game.FIRE);
        assertEquals(10, Game.screen());
    }

    @Test
    public void b_aPreludeSaveContinuesFromTheCampaignsStartWithLevelsKept() throws Exception
    {
        // DOWN moves to the slot 1 save; loading it restarts the prelude with 5 units.
        Game.key(Game.DOWN, Game.FIRE);
        Game.waitScreen(5);
        assertEquals(CampaignMenu.PRELUDE, battle.state);
        assertEquals(5, battle.units.size());
        assertEquals(3, ((int[]) battle.roster.elementAt(0))[CampaignMenu.LEVEL]);
        assertEquals(100, ((int[]) battle.units.elementAt(0))[CampaignMenu.PHYSICAL]);
    }

    @Test
    public void c_aMidBattleSaveContinuesAsItWas() throws Exception
    {
        Game.key(Game.FIRE, Game.FIRE, Game.UP, Game.UP, Game.FIRE, Game.DOWN);
        save(0);
        saved = new int[battle.units.size()][];
        for (int i = 0; i < saved.length; i++)
        {
            // Each row is cloned so the snapshot keeps the saved values even if the loaded units
            // are later replaced or changed.
            saved[i] = (int[]) ((int[]) battle.units.elementAt(i)).clone();
        }
        int[] slots = quitToSavedProgress();
        assertArrayEquals(new int[] { 0, 1, 0, 0 }, slots);
        Game.key(Game.FIRE);
        Game.waitScreen(5);
        assertEquals(CampaignMenu.MAP, battle.state);
        assertEquals(1, battle.turn);
        assertEquals(saved.length, battle.units.size());
        for (int i = 0; i < saved.length; i++)
        {
            assertArrayEquals(saved[i], (int[]) battle.units.elementAt(i));
        }
        assertEquals(5, ((int[]) battle.units.elementAt(0))[CampaignMenu.Y]);
    }

    @Test
    public void d_systemMenuHelpMusicAndClose() throws Exception
    {
        // Opens the help screen; RIGHT_SOFT then returns to the system menu with no pending
        // result.
        Game.key(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitScreen(3);
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(5);
        Game.waitState(battle, CampaignMenu.SYSTEM);
        assertEquals(0, battle.pollResult());
        Game.key(Game.DOWN, Game.FIRE);
        // After the DOWN and FIRE, music must be on.
        assertTrue(HanDynastyCanvas.isMusicOn());
        Game.key(Game.RIGHT_SOFT);
        assertEquals(CampaignMenu.MAP, battle.state);
    }
}
