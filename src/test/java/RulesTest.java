/*
 * Checks CampaignMenu's battle rules directly, without the canvas. Each test builds a fresh
 * CampaignMenu, places units made by unit, calls attack, duel, reachOf, inRange, eat or enemyAct,
 * and then reads the unit arrays. Units are int arrays indexed by CampaignMenu's field constants,
 * and the same arrays sit in battle.units, so the rules change them in place. The worked numbers
 * come from the stats unit gives every unit: 100 soldiers, 50 command, morale and military, level
 * 1, 100 physical force and 5 provisions.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The battle's rules (BATTLE.md, help texts 5..13), on a plain map. */
public class RulesTest
{
    private CampaignMenu battle;

    @Before
    public void plainMap()
    {
        // A new CampaignMenu for each test, so units, terrain and granary stock do not carry over
        // from one test to the next.
        this.battle = new CampaignMenu();
        // officerNames is static, so these four names stay in place for every later test in the
        // run.
        CampaignMenu.officerNames = new String[] { "A", "B", "C", "D" };
        this.battle.rations = 6;
    }

    private int[] unit(int side, int type, int x, int y)
    {
        // The array is added to battle.units, so rules that look at the field, such as blocking or
        // morale changes, see it.
        int[] unit = new int[CampaignMenu.FIELDS];
        unit[CampaignMenu.SIDE] = side;
        unit[CampaignMenu.TYPE] = type;
        unit[CampaignMenu.X] = x;
        unit[CampaignMenu.Y] = y;
        unit[CampaignMenu.SOLDIERS] = 100;
        unit[CampaignMenu.COMMAND] = 50;
        unit[CampaignMenu.MORALE] = 50;
        unit[CampaignMenu.LEVEL] = 1;
        unit[CampaignMenu.MILITARY] = 50;
        unit[CampaignMenu.PHYSICAL] = 100;
        unit[CampaignMenu.PROVISIONS] = 5;
        this.battle.units.addElement(unit);
        return unit;
    }

    @Test
    public void damageFollowsTheFormulaAndTheAdvantage()
    {
        int[] infantry = unit(0, CampaignMenu.INFANTRY, 0, 0);
        int[] halberdier = unit(1, CampaignMenu.HALBERDIER, 1, 0);
        int[] archers = unit(1, CampaignMenu.ARCHERS, 0, 1);
        int[] giants = unit(1, CampaignMenu.GIANTS, 2, 2);
        // 100 x (50 + 50 + 10) / 400 = 27
        assertTrue(this.battle.attack(infantry, halberdier));
        // Integer division drops the half: 11000 / 400 is 27.5, so 100 - 27 = 73. The attack also
        // costs 10 physical force and gives 10 experience.
        assertEquals(73, halberdier[CampaignMenu.SOLDIERS]);
        assertEquals(90, infantry[CampaignMenu.PHYSICAL]);
        assertEquals(10, infantry[CampaignMenu.EXPERIENCE]);
        this.battle.attack(infantry, archers);
        // The infantry take 40 soldiers from the archers, against 27 from the halberdiers, because
        // of the type advantage.
        assertEquals(100 - 40, archers[CampaignMenu.SOLDIERS]);
        // Nobody has the advantage over giants; archers have it over halberdiers.
        archers[CampaignMenu.SOLDIERS] = 100;
        this.battle.attack(archers, giants);
        assertEquals(73, giants[CampaignMenu.SOLDIERS]);
        this.battle.attack(archers, halberdier);
        // The halberdiers start from 73 after the first attack, so they end at 33.
        assertEquals(73 - 40, halberdier[CampaignMenu.SOLDIERS]);
        // At least one soldier is lost.
        archers[CampaignMenu.SOLDIERS] = 1;
        // One soldier gives 1 x 110 / 400 = 0, so the one-soldier floor takes the giants from 73
        // to 72.
        this.battle.attack(archers, giants);
        assertEquals(72, giants[CampaignMenu.SOLDIERS]);
    }

    @Test
    public void attackAndDuelNeedTenPhysicalForcePoints()
    {
        int[] tired = unit(0, CampaignMenu.INFANTRY, 0, 0);
        int[] enemy = unit(1, CampaignMenu.INFANTRY, 1, 0);
        tired[CampaignMenu.PHYSICAL] = 9;
        // Below ten physical force, attack and duel return false and change nothing: the target's
        // soldiers, the unit's physical force and the unit list all stay as they were.
        assertFalse(this.battle.attack(tired, enemy));
        assertFalse(this.battle.duel(tired, enemy));
        assertEquals(100, enemy[CampaignMenu.SOLDIERS]);
        assertEquals(9, tired[CampaignMenu.PHYSICAL]);
        assertEquals(2, this.battle.units.size());
    }

    @Test
    public void destroyingAUnitMovesMoraleAndExperienceAndLevels()
    {
        int[] attacker = unit(0, CampaignMenu.INFANTRY, 0, 0);
        int[] target = unit(1, CampaignMenu.INFANTRY, 1, 0);
        int[] other = unit(1, CampaignMenu.INFANTRY, 5, 5);
        // One soldier left, so this attack destroys the target and takes it off battle.units.
        target[CampaignMenu.SOLDIERS] = 1;
        attacker[CampaignMenu.EXPERIENCE] = 90;
        this.battle.attack(attacker, target);
        assertFalse(this.battle.units.contains(target));
        // The attacker's morale rises from 50 to 60, and the other unit on the destroyed unit's
        // side drops from 50 to 40.
        assertEquals(60, attacker[CampaignMenu.MORALE]);
        assertEquals(40, other[CampaignMenu.MORALE]);
        // Starting at 90, the experience gained crosses a level: the unit reaches level 2 with 20
        // left over.
        assertEquals(2, attacker[CampaignMenu.LEVEL]);
        assertEquals(20, attacker[CampaignMenu.EXPERIENCE]);
    }

    @Test
    public void reachDependsOnTerrainTypeUnitsAndProvisions()
    {
        // The terrain index is y * 8 + x, so 1 is (1, 0), 8 is (0, 1) and 16 is (0, 2).
        this.battle.terrain[1] = CampaignMenu.FOREST;
        this.battle.terrain[8] = CampaignMenu.MOUNTAIN;
        this.battle.terrain[16] = CampaignMenu.WATER;
        int[] infantry = unit(0, CampaignMenu.INFANTRY, 0, 0);
        // reachOf gives, for each square, the movement left on arriving, or -1 where the unit
        // cannot go. The infantry reach (1, 0) in the forest with 1 left and (2, 0) with 0, but
        // not (3, 0) or the water at (0, 2).
        int[] left = this.battle.reachOf(infantry);
        assertEquals(1, left[1]);
        assertEquals(0, left[2]);
        assertEquals(-1, left[3]);
        assertEquals(-1, left[16]);
        // Archers reach (3, 0) with nothing left. Spear cavalry cannot enter the mountain at (0,
        // 1) but still reach (3, 0).
        infantry[CampaignMenu.TYPE] = CampaignMenu.ARCHERS;
        assertEquals(0, this.battle.reachOf(infantry)[3]);
        infantry[CampaignMenu.TYPE] = CampaignMenu.SPEAR_CAVALRY;
        left = this.battle.reachOf(infantry);
        assertEquals(-1, left[8]);
        assertEquals(0, left[3]);
        // An enemy blocks the way, and a unit without provisions stays where it is.
        unit(1, CampaignMenu.INFANTRY, 1, 0);
        assertEquals(-1, this.battle.reachOf(infantry)[2]);
        infantry[CampaignMenu.PROVISIONS] = 0;
        left = this.battle.reachOf(infantry);
        // With no provisions, only the unit's own square is reachable, with 0 left, and the
        // neighbour at (1, 1) reads -1.
        assertEquals(0, left[0]);
        assertEquals(-1, left[9]);
        // Archers reach two squares straight down; infantry do not.
        assertTrue(CampaignMenu.inRange(unit(0, CampaignMenu.ARCHERS, 3, 3), unit(1, CampaignMenu.INFANTRY, 3, 5)));
        assertFalse(CampaignMenu.inRange(unit(0, CampaignMenu.INFANTRY, 6, 6), unit(1, CampaignMenu.INFANTRY, 6, 8)));
    }

    @Test
    public void theDuelsLoserLeavesTheField()
    {
        // A seeded Random gives the same duel results on every run. It is static, so it stays set
        // for later tests.
        CampaignMenu.random = new Random(1);
        int[] strong = unit(0, CampaignMenu.INFANTRY, 0, 0);
        int[] weak = unit(1, CampaignMenu.INFANTRY, 1, 0);
        // The ten-point rule applies to the challenger only: a defender with 0 physical force can
        // still be challenged.
        weak[CampaignMenu.PHYSICAL] = 0;
        assertTrue(this.battle.duel(strong, weak));
        assertFalse(this.battle.units.contains(weak));
        // The challenger who wins pays 10 physical force and gains 30 experience and 10 morale.
        assertEquals(90, strong[CampaignMenu.PHYSICAL]);
        assertEquals(30, strong[CampaignMenu.EXPERIENCE]);
        assertEquals(60, strong[CampaignMenu.MORALE]);
        // A challenger who cannot win loses its place.
        int[] hero = unit(1, CampaignMenu.GIANTS, 0, 1);
        hero[CampaignMenu.MILITARY] = 99;
        // Ten physical force just meets the minimum, so the duel goes ahead, and with military 0
        // against 99 the challenger loses.
        strong[CampaignMenu.PHYSICAL] = 10;
        strong[CampaignMenu.MILITARY] = 0;
        this.battle.duel(strong, hero);
        assertFalse(this.battle.units.contains(strong));
        // A defender who wins gains 20 experience.
        assertEquals(20, hero[CampaignMenu.EXPERIENCE]);
    }

    @Test
    public void provisionsComeFromTheGranaryWhileItHasStock()
    {
        int[] onGranary = unit(0, CampaignMenu.INFANTRY, 0, 0);
        int[] outside = unit(0, CampaignMenu.INFANTRY, 1, 0);
        this.battle.granary[0] = 10;
        onGranary[CampaignMenu.PROVISIONS] = 2;
        this.battle.eat(onGranary);
        // On the granary square (0, 0), holding 10, provisions go from 2 to 6 while the granary
        // drops by 5.
        assertEquals(6, onGranary[CampaignMenu.PROVISIONS]);
        assertEquals(5, this.battle.granary[0]);
        this.battle.eat(outside);
        // Off the granary, a unit's provisions drop by one, from 5 to 4.
        assertEquals(4, outside[CampaignMenu.PROVISIONS]);
        this.battle.granary[0] = 0;
        this.battle.eat(onGranary);
        // An empty granary gives nothing, so provisions drop by one, from 6 to 5.
        assertEquals(5, onGranary[CampaignMenu.PROVISIONS]);
        outside[CampaignMenu.PROVISIONS] = 0;
        this.battle.eat(outside);
        // Provisions stop at 0.
        assertEquals(0, outside[CampaignMenu.PROVISIONS]);
    }

    @Test
    public void theEnemyAttacksTheWeakestOrClosesInOrRests()
    {
        int[] archers = unit(1, CampaignMenu.ARCHERS, 4, 4);
        int[] strong = unit(0, CampaignMenu.INFANTRY, 4, 5);
        int[] weak = unit(0, CampaignMenu.INFANTRY, 4, 6);
        weak[CampaignMenu.SOLDIERS] = 50;
        // Both player units are within the archers' reach of two squares, and only the one with
        // fewer soldiers is hit.
        this.battle.enemyAct(archers);
        assertEquals(100, strong[CampaignMenu.SOLDIERS]);
        assertTrue(weak[CampaignMenu.SOLDIERS] < 50);
        // Far from the player's units, it moves toward the nearest, then attacks if it can.
        int[] far = unit(1, CampaignMenu.INFANTRY, 4, 0);
        this.battle.enemyAct(far);
        // Starting at (4, 0), the infantry stop at (4, 3), in the same column as the player units
        // below.
        assertEquals(3, far[CampaignMenu.Y]);
        assertEquals(4, far[CampaignMenu.X]);
        int[] tired = unit(1, CampaignMenu.INFANTRY, 0, 8);
        tired[CampaignMenu.PHYSICAL] = 5;
        this.battle.enemyAct(tired);
        // Too tired to attack, the unit rests instead: physical force goes from 5 to 35, and it
        // does not move off x 0.
        assertEquals(35, tired[CampaignMenu.PHYSICAL]);
        assertEquals(0, tired[CampaignMenu.X]);
    }
}
