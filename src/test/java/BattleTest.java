/*
 * Plays the game through the headless canvas by pressing keys. It runs from NEW GAME through the
 * first campaign's turns, then a victory into campaign 1, the victories that lead to campaign 6
 * and to the ending, and a second new game lost in defeat. The tests run in name order and share
 * the static battle, so each one starts where the one before left the cursor, turn, units and
 * roster. Situations are staged by writing the unit arrays directly, and the outcome is then
 * driven with Game.key, Game.waitScreen and Game.waitState.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** NEW GAME to the battle, its turns, victory, the next campaigns, the ending and defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
    /**
     * Set once in startGame and used by every later test. f_ discards what Game.newGame returns
     * and goes on using this reference.
     */
    private static CampaignMenu battle;

    /**
     * Answering the sound prompt with the right soft key leaves the music off, as MenuTest's first
     * test shows with the same start.
     */
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start(Game.RIGHT_SOFT);
        battle = Game.newGame();
    }

    /**
     * Returns the n-th unit (counting from 0) whose SIDE equals side, in the order of
     * battle.units, or null if that side has no more than n units. Because of &&, n-- runs only
     * for units of that side. For example, side(1, 1) takes n from 1 to 0 at the first enemy and
     * returns the second enemy.
     */
    private static int[] side(int side, int n)
    {
        for (int i = 0; i < battle.units.size(); i++)
        {
            int[] unit = (int[]) battle.units.elementAt(i);
            if (unit[CampaignMenu.SIDE] == side && n-- == 0)
            {
                return unit;
            }
        }
        return null;
    }

    /** Leaves only the given units on the field (one swap, so the canvas never sees a half-made list). */
    private static void keep(int[] a, int[] b)
    {
        // Every other unit leaves the field, the other player units included, so the result of the
        // battle rests on these two alone.
        Vector units = new Vector();
        units.addElement(a);
        units.addElement(b);
        battle.units = units;
    }

    /** Puts a one-soldier enemy above the first player unit and attacks it with the keys. */
    private static void winByAttack() throws Exception
    {
        int[] player = side(0, 0);
        int[] enemy = side(1, 0);
        // Ten physical force is the least an attack needs (RulesTest), and ACTED at 0 lets the
        // unit still be chosen this turn.
        player[CampaignMenu.PHYSICAL] = 100;
        player[CampaignMenu.ACTED] = 0;
        // With one soldier the single attack destroys it, because an attack always costs at least
        // one soldier.
        enemy[CampaignMenu.SOLDIERS] = 1;
        enemy[CampaignMenu.X] = player[CampaignMenu.X];
        // The enemy goes one square up, so the UP in the key sequence below aims at it.
        enemy[CampaignMenu.Y] = player[CampaignMenu.Y] - 1;
        keep(player, enemy);
        battle.cursorX = player[CampaignMenu.X];
        battle.cursorY = player[CampaignMenu.Y];
        // In the prelude, which a newly loaded campaign opens in, the first FIRE only starts turn
        // 1 (as a_ shows).
        if (battle.turn == 0)
        {
            Game.key(Game.FIRE);
        }
        // FIRE selects the unit, FIRE again confirms it staying in place and opens the action
        // menu, then UP and FIRE attack, as in b_.
        Game.key(Game.FIRE, Game.FIRE, Game.UP, Game.FIRE);
    }

    @Test
    public void a_theCampaignLoadsIntoThePrelude() throws Exception
    {
        assertEquals(0, battle.getCampaignIndex());
        assertEquals(CampaignMenu.PRELUDE, battle.state);
        assertEquals(CampaignMenu.MOUNTAIN, battle.terrain[0]);
        // The terrain is a row-major list eight squares wide, so 2 * 8 + 3 is the square at x 3, y
        // 2.
        assertEquals(CampaignMenu.GRANARY, battle.terrain[2 * 8 + 3]);
        assertEquals(3, battle.roster.size());
        // The five units are the three player units reached as side(0, 0..2) and two enemies
        // reached as side(1, 0..1).
        assertEquals(5, battle.units.size());
        assertEquals("Chu Captain", CampaignMenu.officerNames[side(1, 0)[CampaignMenu.OFFICER]]);
        assertNotNull(CampaignMenu.redUnits);
        Game.key(Game.FIRE);
        assertEquals(1, battle.turn);
        assertEquals(CampaignMenu.MAP, battle.state);
    }

    @Test
    public void b_playerTurnSelectMoveCancelInformationAndAttack() throws Exception
    {
        int[] hanXin = side(0, 0);
        // The cursor starts on Han Xin, who is at y 7, as the undo below confirms.
        assertEquals(3, battle.cursorX);
        assertEquals(7, battle.cursorY);
        Game.key(Game.FIRE);
        assertEquals(CampaignMenu.MOVE, battle.state);
        // Two UPs and FIRE move the unit to y 5 and open the action menu. RIGHT_SOFT there undoes
        // the move and puts the unit back at y 7.
        Game.key(Game.UP, Game.UP, Game.FIRE);
        assertEquals(CampaignMenu.ACTION, battle.state);
        assertEquals(5, hanXin[CampaignMenu.Y]);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(CampaignMenu.MOVE, battle.state);
        assertEquals(7, hanXin[CampaignMenu.Y]);
        // KEY_0 shows the unit's information. RIGHT_SOFT then FIRE come back to the action menu
        // with the unit still at y 7.
        Game.key(Game.KEY_0);
        assertEquals(CampaignMenu.INFO, battle.state);
        Game.key(Game.RIGHT_SOFT, Game.FIRE);
        assertEquals(CampaignMenu.ACTION, battle.state);
        int[] enemy = side(1, 0);
        // The first enemy is placed directly above the unit, so UP aims at it.
        enemy[CampaignMenu.X] = 3;
        enemy[CampaignMenu.Y] = 6;
        // Nine is one short of ten, so UP only shows the message and the state stays ACTION.
        hanXin[CampaignMenu.PHYSICAL] = 9;
        Game.key(Game.UP);
        assertEquals(CampaignMenu.ACTION, battle.state);
        assertEquals("NOT ENOUGH PHYSICAL FORCE", battle.message);
        hanXin[CampaignMenu.PHYSICAL] = 100;
        Game.key(Game.UP, Game.FIRE);
        // The check below 80 only shows that damage was dealt, not its exact amount.
        assertTrue(enemy[CampaignMenu.SOLDIERS] < 80);
        assertEquals(1, hanXin[CampaignMenu.ACTED]);
        assertEquals(CampaignMenu.MAP, battle.state);
    }

    @Test
    public void c_theEnemyTurnPlaysThenTheNextTurnEats() throws Exception
    {
        int[] caoCan = side(0, 1);
        int provisions = caoCan[CampaignMenu.PROVISIONS];
        int[] archers = side(1, 1);
        int archersY = archers[CampaignMenu.Y];
        // LEFT_SOFT then FIRE end the player's turn. The enemy then acts over the canvas's frames,
        // so the test waits for MAP instead of pressing keys.
        Game.key(Game.LEFT_SOFT, Game.FIRE);
        assertEquals(CampaignMenu.ENEMY, battle.state);
        Game.waitState(battle, CampaignMenu.MAP);
        assertEquals(2, battle.turn);
        assertTrue(archers[CampaignMenu.Y] > archersY);
        // The start of turn 2 took one provision from the second player unit and cleared the ACTED
        // flag left on the first unit by b_.
        assertEquals(provisions - 1, caoCan[CampaignMenu.PROVISIONS]);
        assertEquals(0, side(0, 0)[CampaignMenu.ACTED]);
    }

    @Test
    public void d_victoryBringsTheNextCampaignWithTheRosterKept() throws Exception
    {
        int[] fanKuai = side(0, 2);
        int[] hanXin = side(0, 0);
        // Experience is read before the win so the gain can be checked on the same array
        // afterwards.
        int experience = hanXin[CampaignMenu.EXPERIENCE];
        winByAttack();
        assertEquals("VICTORY", battle.message);
        // Screen 4 follows a victory. enterBattle then waits for loading screen 9 and skips the
        // story into campaign 1.
        Game.waitScreen(4);
        Game.enterBattle();
        assertEquals(1, battle.getCampaignIndex());
        assertEquals(4, battle.roster.size());
        assertSame(hanXin, battle.roster.elementAt(0));
        // The roster keeps the same array, so the experience from the winning attack carries into
        // campaign 1, where a fourth officer joins.
        assertEquals(experience + 30, hanXin[CampaignMenu.EXPERIENCE]);
        assertEquals(CampaignMenu.PRELUDE, battle.state);
        // Fan Kuai was taken off the field by keep in winByAttack, yet starts campaign 1 with
        // morale 50.
        assertEquals(50, fanKuai[CampaignMenu.MORALE]);
    }

    @Test
    public void e_storiesBeforeCampaignSixAndTheEnding() throws Exception
    {
        // Setting campaign to 5 makes the next victory load campaign 6, whose loading screen
        // carries story page data.
        battle.campaign = 5;
        winByAttack();
        Game.waitScreen(9);
        assertEquals(6, battle.getCampaignIndex());
        assertNotNull(Game.get(Game.canvas, "pageData"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(5);
        // After the last campaign, a victory leads to screen 6 instead of screen 4. RIGHT_SOFT
        // there returns to the main menu with selection 5, the NEW GAME option.
        battle.campaign = CampaignMenu.LAST_CAMPAIGN;
        winByAttack();
        Game.waitScreen(6);
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(2);
        assertEquals(5, Game.intOf("menuSelection"));
    }

    @Test
    public void f_defeatEndsOnTheMainMenuWithContinue() throws Exception
    {
        // A new game on the same canvas goes back to campaign 0, and FIRE leaves its prelude.
        Game.newGame();
        assertEquals(0, battle.getCampaignIndex());
        Game.key(Game.FIRE);
        int[] hanXin = side(0, 0);
        int[] enemy = side(1, 0);
        // One soldier with an enemy directly above it and no other unit on the field, so the
        // enemy's turn ends the battle.
        hanXin[CampaignMenu.SOLDIERS] = 1;
        enemy[CampaignMenu.X] = hanXin[CampaignMenu.X];
        enemy[CampaignMenu.Y] = hanXin[CampaignMenu.Y] - 1;
        keep(hanXin, enemy);
        Game.key(Game.LEFT_SOFT, Game.FIRE);
        Game.waitState(battle, CampaignMenu.OVER);
        assertEquals("DEFEAT", battle.message);
        // The player in use during the battle is kept to show that a different one plays after the
        // defeat.
        Object campaignTrack = HanDynastyCanvas.musicPlayer;
        // A defeat goes to screen 12 and then to the main menu with selection 4, the option that
        // opens the saved-progress screen in MenuTest.
        Game.waitScreen(12);
        Game.waitScreen(2);
        assertEquals(4, Game.intOf("menuSelection"));
        assertNotSame(campaignTrack, HanDynastyCanvas.musicPlayer);
    }

    @Test
    public void g_theEnemysSheetIsRedWhereThePlayersIsBlue()
    {
        int[] blue = new int[1];
        int[] red = new int[1];
        for (int type = 0; type < 6; type++)
        {
            // Samples the pixel at x type * 16 + 8, y 5 of each sheet, which is inside the
            // 16-pixel-wide cell of each of the six types.
            CampaignMenu.blueUnits.getRGB(blue, 0, 1, type * 16 + 8, 5, 1, 1);
            CampaignMenu.redUnits.getRGB(red, 0, 1, type * 16 + 8, 5, 1, 1);
            assertTrue((blue[0] & 0xFF) > (blue[0] >> 16 & 0xFF));
            assertTrue((red[0] >> 16 & 0xFF) > (red[0] & 0xFF));
        }
    }
}
