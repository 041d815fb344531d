/*
 * Runs one battle on an 8 by 9 field and keeps the player's officers between battles.
 * loadCampaignData needs prepareLoading to have run first, and needs loadSavedGame first when a
 * game is resumed; it builds the field from the campaign bytes. handleKey then walks the player
 * through the states, finishAction and endTurn hand control to the enemy, and update paces the
 * enemy queue and the closing countdown. Player units are the same int arrays held in roster, so
 * soldiers, experience and levels changed in battle stay in the roster, while enemy records live
 * only in units. pollResult reports the end once the OVER countdown has run out.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The battle: an 8x9 map of 16-pixel tiles above a status line. Turn 0 is the prelude; in each
 * player turn every unit acts once, then the enemy's units act one at a time. Units are int
 * records (the fields below); the player's officers are the roster's records, which go onto the
 * field in each campaign and so keep their level and experience.
 */
public final class CampaignMenu
{
    // p.dat entries, as packed by tools/pack.py.
    private static final int CAMPAIGN_DATA = 1;
    private static final int OFFICER_NAMES = 2;
    private static final int UNIT_SHEET = 3;
    /**
     * Index of the final campaign, so campaigns run 0 to 18 and the data opens with 19 offset
     * shorts; winning this one gives outcome 3 instead of 1.
     */
    static final int LAST_CAMPAIGN = 18;

    /**
     * Slots of a unit record, which is FIELDS ints long; SIDE is 0 for the player and 1 for the
     * enemy, and ACTED is 1 once a player unit has acted this turn.
     */
    static final int OFFICER = 0, SIDE = 1, TYPE = 2, X = 3, Y = 4, SOLDIERS = 5, COMMAND = 6, MORALE = 7,
            EXPERIENCE = 8, LEVEL = 9, MILITARY = 10, PHYSICAL = 11, PROVISIONS = 12, ACTED = 13, FIELDS = 14;
    /**
     * Terrain codes; each also selects the 16-pixel column of the terrain strip that paint draws.
     */
    static final int PLAIN = 0, FOREST = 1, MOUNTAIN = 2, WATER = 3, GRANARY = 4;
    /**
     * Type codes; each indexes advantage and typeNames and selects the 16-pixel column of the unit
     * sheet.
     */
    static final int INFANTRY = 0, HALBERDIER = 1, ARCHERS = 2, SPEAR_CAVALRY = 3, ARCHER_CAVALRY = 4, GIANTS = 5;
    /**
     * State codes; ATTACK and DUEL are the highest of the cursor states, which lets handleKey test
     * state >= ATTACK for both.
     */
    static final int PRELUDE = 0, MAP = 1, MOVE = 2, ACTION = 3, ATTACK = 4, DUEL = 5, INFO = 6, ENEMY = 7,
            OVER = 8, SAVE = 9, SYSTEM = 19;

    /** Bit t of advantage[a] is set when type a does half as much damage again to type t. */
    private static final int[] advantage = { 1 << ARCHERS, 1 << SPEAR_CAVALRY | 1 << ARCHER_CAVALRY,
            1 << HALBERDIER | 1 << SPEAR_CAVALRY | 1 << ARCHER_CAVALRY, 1 << INFANTRY, 1 << HALBERDIER, 0 };
    private static final String[] typeNames = { "INFANTRY", "HALBERDIER", "ARCHERS", "SPEAR CAVALRY", "ARCHER CAVALRY", "GIANTS" };
    private static final String[] terrainNames = { "PLAIN", "FOREST", "MOUNTAIN", "WATER", "GRANARY" };
    private static final String[] systemItems = { "END TURN", "SAVE", "HELP", "MUSIC", "QUIT" };
    /**
     * Directions 0 to 3 are up, down, left and right, the same numbering as key codes 0 to 3.
     */
    private static final int[] stepX = { 0, 0, -1, 1 };
    private static final int[] stepY = { -1, 1, 0, 0 };

    /**
     * Loaded once and shared by every instance.
     */
    private static byte[] campaignData;
    static String[] officerNames;
    static Image blueUnits;
    static Image redUnits;
    /**
     * Drives only the hit rolls of a duel.
     */
    static Random random = new Random();

    int campaign;
    private byte[][] titleLines;
    /**
     * One terrain code per cell, indexed y * 8 + x across 8 columns and 9 rows.
     */
    int[] terrain = new int[72];
    /**
     * Stock left in each granary cell; always 0 on other terrain.
     */
    int[] granary = new int[72];
    /**
     * Provisions a player unit starts the campaign with, and the level that granary refills top a
     * unit up to.
     */
    int rations;
    /**
     * Player officer records, kept across campaigns and emptied only by startNewGame.
     */
    Vector roster = new Vector();
    /**
     * Every unit on the field, both sides; this order decides ties in targeting, the enemy's order
     * of action and the order saved.
     */
    Vector units = new Vector();
    /**
     * Set by loadSavedGame so that loadCampaignData stops once the terrain and the joining
     * officers are read; initialize clears it.
     */
    private boolean fieldRestored;
    int turn;
    int state;
    /**
     * State to go back to when the INFO panel closes.
     */
    private int returnState;
    int result;
    /**
     * Held through the OVER countdown and copied into result only when it ends.
     */
    private int outcome;
    int cursorX;
    int cursorY;
    /**
     * The player unit being moved or acting; null while in MAP.
     */
    int[] selected;
    /**
     * Where the selected unit stood before moving, so that cancel can put it back.
     */
    private int fromX;
    private int fromY;
    /**
     * reachOf of the selected unit, computed once from its starting cell and read by the move
     * check and by paint.
     */
    private int[] reach;
    private int[] infoUnit;
    /**
     * Highlighted entry: 0 to 4 in SYSTEM, 0 or 1 in SAVE.
     */
    private int menuIndex;
    /**
     * showMessage text; OVER reuses it for VICTORY or DEFEAT.
     */
    String message;
    private int messageTimer;
    /**
     * Shared counter: counts down from 40 in OVER, and in ENEMY counts up so that every tenth
     * update moves one enemy and the cursor flashes.
     */
    private int timer;
    /**
     * Enemy units still to act this enemy phase, taken when endTurn starts the phase.
     */
    private Vector enemyQueue = new Vector();

    public void selectCampaign(int index)
    {
        this.campaign = index;
    }

    /** Clears the last battle, its result among it. */
    public void initialize()
    {
        this.result = 0;
        this.turn = 0;
        this.state = PRELUDE;
        // Only the field is emptied; the roster stays, so officers keep level and experience into
        // the next battle.
        this.units.removeAllElements();
        this.fieldRestored = false;
        this.messageTimer = 0;
    }

    public void prepareLoading()
    {
        // Read only the first time; later calls reuse the bytes.
        if (campaignData == null)
        {
            campaignData = HanDynastyCanvas.loadResource(CAMPAIGN_DATA);
        }
    }

    public void startNewGame()
    {
        // With the roster empty, loadCampaignData adds each officer anew as it joins.
        this.roster.removeAllElements();
    }

    public void startNextCampaign()
    {
        this.campaign++;
    }

    public int getCampaignIndex()
    {
        return this.campaign;
    }

    /**
     * Reads the campaign's terrain, and unless a saved field was restored, its granaries, the
     * officers who join, the player's units (soldiers, morale, physical force and provisions set
     * anew) and the enemy's.
     */
    public void loadCampaignData()
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(campaignData));
            // The data opens with one unsigned short per campaign, 19 in all; this moves to this
            // campaign's short.
            in.skipBytes(this.campaign * 2);
            // After that short, the rest of the table plus the offset is skipped, so offsets count
            // from the table's end: for campaign 3 the short is read at bytes 6 to 7, then 30 +
            // offset bytes are skipped, landing at 38 + offset.
            in.skipBytes((LAST_CAMPAIGN - this.campaign) * 2 + HanDynastyCanvas.readUnsignedShort(in));
            // A length byte, then that many title bytes, wrapped into lines for the prelude.
            byte[] title = new byte[HanDynastyCanvas.readUnsignedByte(in)];
            in.readFully(title);
            this.titleLines = GraphicsHelper.wrapText(0, new String(title), 120);
            for (int i = 0; i < 72; i++)
            {
                this.terrain[i] = HanDynastyCanvas.readUnsignedByte(in);
            }
            // Starting stock of every granary cell; it is applied only when the field is built
            // anew.
            int stock = HanDynastyCanvas.readUnsignedShort(in);
            this.rations = HanDynastyCanvas.readUnsignedByte(in);
            // Joining officers take their type, command and military force from the data only on
            // first joining; an officer already in the roster keeps its own record, including one
            // restored from a save.
            for (int n = HanDynastyCanvas.readUnsignedByte(in); n > 0; n--)
            {
                int officer = HanDynastyCanvas.readUnsignedByte(in);
                int[] joining = newRecord(officer, 0, HanDynastyCanvas.readUnsignedByte(in));
                joining[COMMAND] = HanDynastyCanvas.readUnsignedByte(in);
                joining[MILITARY] = HanDynastyCanvas.readUnsignedByte(in);
                if (rosterRecord(officer) == null)
                {
                    this.roster.addElement(joining);
                }
            }
            // A restored field already has its granaries and units from the save, so the rest of
            // the data is left unread.
            if (this.fieldRestored)
            {
                return;
            }
            for (int i = 0; i < 72; i++)
            {
                this.granary[i] = this.terrain[i] == GRANARY ? stock : 0;
            }
            for (int n = HanDynastyCanvas.readUnsignedByte(in); n > 0; n--)
            {
                // An officer missing from the roster still has his x, y and soldiers read, which
                // keeps the stream in step, but is not placed.
                int[] unit = rosterRecord(HanDynastyCanvas.readUnsignedByte(in));
                int x = HanDynastyCanvas.readUnsignedByte(in);
                int y = HanDynastyCanvas.readUnsignedByte(in);
                int soldiers = HanDynastyCanvas.readVarShort(in);
                if (unit != null)
                {
                    placeUnit(unit, x, y, soldiers);
                    // Soldiers come from the data, and morale, physical force and provisions reset
                    // each campaign, while level and experience carry over in the roster record.
                    unit[MORALE] = 50;
                    unit[PHYSICAL] = 100;
                    unit[PROVISIONS] = this.rations;
                    unit[ACTED] = 0;
                }
            }
            for (int n = HanDynastyCanvas.readUnsignedByte(in); n > 0; n--)
            {
                // Enemy records are new each campaign, at level 1 with no experience.
                int[] enemy = newRecord(HanDynastyCanvas.readUnsignedByte(in), 1, HanDynastyCanvas.readUnsignedByte(in));
                int x = HanDynastyCanvas.readUnsignedByte(in);
                placeUnit(enemy, x, HanDynastyCanvas.readUnsignedByte(in), HanDynastyCanvas.readVarShort(in));
                enemy[COMMAND] = HanDynastyCanvas.readUnsignedByte(in);
                enemy[MILITARY] = HanDynastyCanvas.readUnsignedByte(in);
                enemy[PHYSICAL] = HanDynastyCanvas.readUnsignedByte(in);
                enemy[PROVISIONS] = HanDynastyCanvas.readUnsignedByte(in);
                enemy[MORALE] = 50;
            }
            // The cursor starts on whichever unit was placed first.
            int[] first = (int[]) this.units.elementAt(0);
            this.cursorX = first[X];
            this.cursorY = first[Y];
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static int[] newRecord(int officer, int side, int type)
    {
        // Fields not set here start at 0, so a new record has no experience, morale or provisions.
        int[] unit = new int[FIELDS];
        unit[OFFICER] = officer;
        unit[SIDE] = side;
        unit[TYPE] = type;
        unit[LEVEL] = 1;
        return unit;
    }

    private void placeUnit(int[] unit, int x, int y, int soldiers)
    {
        unit[X] = x;
        unit[Y] = y;
        unit[SOLDIERS] = soldiers;
        // Vector keeps the reference, so for a roster record every change made on the field also
        // changes the roster.
        this.units.addElement(unit);
    }

    private int[] rosterRecord(int officer)
    {
        // Linear search; the first record with that officer wins, and null means he has not
        // joined.
        for (int i = 0; i < this.roster.size(); i++)
        {
            int[] unit = (int[]) this.roster.elementAt(i);
            if (unit[OFFICER] == officer)
            {
                return unit;
            }
        }
        return null;
    }

    /** The unit sheet in blue for the player and its recoloured red copy for the enemy. */
    public static void loadSharedImages()
    {
        // Both images are built once from the same sheet bytes, the red one through recolorImage.
        if (blueUnits == null)
        {
            byte[] sheet = HanDynastyCanvas.loadResource(UNIT_SHEET);
            blueUnits = HanDynastyCanvas.createImageFromBytes(sheet);
            redUnits = HanDynastyCanvas.recolorImage(sheet);
        }
    }

    public static void loadSharedData()
    {
        if (officerNames == null)
        {
            byte[] names = HanDynastyCanvas.loadResource(OFFICER_NAMES);
            Vector list = new Vector();
            int start = 0;
            // The loop runs one index past the end so that text after the last newline becomes the
            // final name; a trailing newline adds one empty entry. Names are indexed by officer
            // number.
            for (int i = 0; i <= names.length; i++)
            {
                if (i == names.length || names[i] == '\n')
                {
                    list.addElement(new String(names, start, i - start));
                    start = i + 1;
                }
            }
            officerNames = new String[list.size()];
            list.copyInto(officerNames);
        }
    }

    /** 0 play on, 1 won, 3 the last campaign won, 2 lost, 6 quit, 5 help (until setState). */
    public int pollResult()
    {
        return this.result;
    }

    public void setState(int newState)
    {
        // Clearing result stops a pending 5 (help) from being reported again.
        this.state = newState;
        this.result = 0;
    }

    private int mapState()
    {
        // Menus close back to PRELUDE until the first player turn begins.
        return this.turn == 0 ? PRELUDE : MAP;
    }

    int[] unitAt(int x, int y)
    {
        // Returns the first unit on the cell, or null; cells off the board simply match nothing.
        for (int i = 0; i < this.units.size(); i++)
        {
            int[] unit = (int[]) this.units.elementAt(i);
            if (unit[X] == x && unit[Y] == y)
            {
                return unit;
            }
        }
        return null;
    }

    private int count(int side)
    {
        int n = 0;
        for (int i = 0; i < this.units.size(); i++)
        {
            n += ((int[]) this.units.elementAt(i))[SIDE] == side ? 1 : 0;
        }
        return n;
    }

    /** What entering a terrain costs a type; 99 where it cannot go. */
    static int moveCost(int type, int cell)
    {
        // Examples: spear cavalry on mountain gets 99, archers in forest pay 1, infantry on
        // mountain pays 2, and every type pays 1 on plain or granary.
        if (cell == WATER || cell == MOUNTAIN && (type == SPEAR_CAVALRY || type == ARCHER_CAVALRY))
        {
            return 99;
        }
        return cell == FOREST || cell == MOUNTAIN ? (type == ARCHERS || type == GIANTS ? 1 : 2) : 1;
    }

    /**
     * The move points left on reaching each cell, -1 where the unit cannot reach; enemy units
     * block the way. A unit without provisions stays where it is.
     */
    int[] reachOf(int[] unit)
    {
        int[] left = new int[72];
        for (int i = 0; i < 72; i++)
        {
            left[i] = -1;
        }
        // Cavalry start with 4 points and the rest with 3; with no provisions the start cell gets
        // 0, which spreads nowhere, so only the unit's own cell is reachable.
        left[unit[Y] * 8 + unit[X]] = unit[PROVISIONS] == 0 ? 0 : (unit[TYPE] == SPEAR_CAVALRY || unit[TYPE] == ARCHER_CAVALRY ? 4 : 3);
        // Relaxes every cell again and again until no cell improves; values only rise and are
        // bounded, so the loop ends. Only cells with points left spread to their neighbours.
        for (boolean changed = true; changed;)
        {
            changed = false;
            for (int cell = 0; cell < 72; cell++)
            {
                for (int d = 0; d < 4 && left[cell] > 0; d++)
                {
                    int x = cell % 8 + stepX[d];
                    int y = cell / 8 + stepY[d];
                    int[] other;
                    // Enemy units block a cell, but friendly units may be passed through;
                    // handleKey still refuses to stop on an occupied cell.
                    if (x < 0 || x > 7 || y < 0 || y > 8 || (other = unitAt(x, y)) != null && other[SIDE] != unit[SIDE])
                    {
                        continue;
                    }
                    // Example: cavalry with 4 points entering forest keeps 2. With 1 point left,
                    // forest gives -1, which does not beat the initial -1, so the cell stays
                    // unreachable; a cost of 99 never does.
                    int points = left[cell] - moveCost(unit[TYPE], this.terrain[y * 8 + x]);
                    if (points > left[y * 8 + x])
                    {
                        left[y * 8 + x] = points;
                        changed = true;
                    }
                }
            }
        }
        return left;
    }

    private static int distance(int[] a, int x, int y)
    {
        // Manhattan distance in tiles.
        return Math.abs(a[X] - x) + Math.abs(a[Y] - y);
    }

    /** Archers and archer cavalry attack at 2 tiles, the others at 1. */
    static boolean inRange(int[] attacker, int[] target)
    {
        int d = distance(attacker, target[X], target[Y]);
        // d >= 1 excludes the attacker's own cell; a target one tile over and one tile down is at
        // distance 2, so archers can reach it.
        return d >= 1 && d <= (attacker[TYPE] == ARCHERS || attacker[TYPE] == ARCHER_CAVALRY ? 2 : 1);
    }

    /** Whether other is on the other side and in range of unit (adjacent, for a duel). */
    private static boolean canStrike(int[] unit, int[] other, boolean duel)
    {
        // Null is rejected first, so an empty cursor cell is never a valid target.
        return other != null && other[SIDE] != unit[SIDE] && (duel ? distance(unit, other[X], other[Y]) == 1 : inRange(unit, other));
    }

    /** The other side's unit in range with the fewest soldiers (adjacent only, for a duel). */
    int[] targetOf(int[] unit, boolean duel)
    {
        int[] best = null;
        for (int i = 0; i < this.units.size(); i++)
        {
            int[] other = (int[]) this.units.elementAt(i);
            // Strict < means the first unit in units order wins a tie on soldiers.
            if (canStrike(unit, other, duel) && (best == null || other[SOLDIERS] < best[SOLDIERS]))
            {
                best = other;
            }
        }
        return best;
    }

    private boolean tired(int[] unit)
    {
        if (unit[PHYSICAL] < 10)
        {
            // Shown to the player, and the caller then treats the action as not started.
            showMessage("NOT ENOUGH PHYSICAL FORCE");
            return true;
        }
        return false;
    }

    /**
     * Soldiers lost = attacker's soldiers x (command + morale + 10 x level) / 400, half as much
     * again with the advantage, at least 1. Costs 10 physical force points; false if it could
     * not start.
     */
    boolean attack(int[] attacker, int[] target)
    {
        if (tired(attacker))
        {
            return false;
        }
        attacker[PHYSICAL] -= 10;
        // Example: 1000 soldiers, command 70, morale 50, level 1 gives 1000 x 130 / 400 = 325
        // lost, or 325 x 3 / 2 = 487 with the advantage.
        int lost = attacker[SOLDIERS] * (attacker[COMMAND] + attacker[MORALE] + 10 * attacker[LEVEL]) / 400;
        if ((advantage[attacker[TYPE]] >> target[TYPE] & 1) != 0)
        {
            lost = lost * 3 / 2;
        }
        lost = Math.max(1, lost);
        // Soldiers never drop below 0, and reaching 0 is what triggers defeat.
        target[SOLDIERS] = Math.max(0, target[SOLDIERS] - lost);
        showMessage(new StringBuffer().append(officerNames[target[OFFICER]]).append(" -").append(lost).toString());
        // The attacker gets 10 experience per attack, and defeat adds 20 more when the target
        // falls.
        gainExperience(attacker, 10);
        if (target[SOLDIERS] == 0)
        {
            defeat(attacker, target);
        }
        return true;
    }

    /**
     * PK: each round each officer hits with a chance of its physical force points in 100 and
     * takes military force / 10 + 1 from the other's 100 duel points; the first at 0 loses and
     * leaves the battlefield. Costs the challenger 10 physical force points after the duel.
     */
    boolean duel(int[] challenger, int[] opponent)
    {
        if (tired(challenger))
        {
            return false;
        }
        int challengerPoints = 100;
        int opponentPoints = 100;
        while (challengerPoints > 0 && opponentPoints > 0)
        {
            // Military force 80 takes 9 points a hit, so 12 hits knock out 100 points. The
            // challenger swings first each round, and the opponent swings only while still
            // standing.
            if (random.nextInt(100) < challenger[PHYSICAL])
            {
                opponentPoints -= challenger[MILITARY] / 10 + 1;
            }
            if (opponentPoints > 0 && random.nextInt(100) < opponent[PHYSICAL])
            {
                challengerPoints -= opponent[MILITARY] / 10 + 1;
            }
        }
        // Charged after the duel whatever its result, so a beaten challenger still loses the
        // points and still gains the 10 experience.
        challenger[PHYSICAL] -= 10;
        gainExperience(challenger, 10);
        // Exactly one side is at or below 0 when the loop ends, and the challenger wins when the
        // opponent's points ran out.
        int[] winner = opponentPoints <= 0 ? challenger : opponent;
        defeat(winner, winner == challenger ? opponent : challenger);
        showMessage(new StringBuffer().append(officerNames[winner[OFFICER]]).append(" WINS PK").toString());
        return true;
    }

    /** The loser leaves the field: +10 morale and +20 experience to the winner, -10 morale to the loser's side. */
    private void defeat(int[] winner, int[] loser)
    {
        // The loser leaves only units; a player officer beaten here keeps his record in the
        // roster.
        this.units.removeElement(loser);
        winner[MORALE] = Math.min(100, winner[MORALE] + 10);
        gainExperience(winner, 20);
        for (int i = 0; i < this.units.size(); i++)
        {
            int[] unit = (int[]) this.units.elementAt(i);
            if (unit[SIDE] == loser[SIDE])
            {
                // The loser is already out of units, so only its remaining side-mates lose morale,
                // which never drops below 0.
                unit[MORALE] = Math.max(0, unit[MORALE] - 10);
            }
        }
    }

    /** Each 100 experience is a level. */
    private static void gainExperience(int[] unit, int points)
    {
        // Example: 95 experience plus 20 is 115, which leaves 15 and one more level; the loop
        // handles gains of more than 100 at once.
        unit[EXPERIENCE] += points;
        while (unit[EXPERIENCE] >= 100)
        {
            unit[EXPERIENCE] -= 100;
            unit[LEVEL]++;
        }
    }

    private static void rest(int[] unit)
    {
        // Resting gives 30 physical force points, capped at 100.
        unit[PHYSICAL] = Math.min(100, unit[PHYSICAL] + 30);
    }

    /**
     * One round of provisions: from the granary the unit stands on while it has stock (which
     * also fills the rolling provisions back up), else from the rolling provisions.
     */
    void eat(int[] unit)
    {
        // Example: granary 50, rations 10, unit holding 4: the granary drops to 49, the refill is
        // min(6, 49) = 6, the unit holds 10 and the granary 43.
        int cell = unit[Y] * 8 + unit[X];
        if (this.granary[cell] > 0)
        {
            this.granary[cell]--;
            // The outer max keeps the refill at 0 when a unit already holds more than rations.
            int refill = Math.max(0, Math.min(this.rations - unit[PROVISIONS], this.granary[cell]));
            unit[PROVISIONS] += refill;
            this.granary[cell] -= refill;
        }
        else if (unit[PROVISIONS] > 0)
        {
            unit[PROVISIONS]--;
        }
    }

    private void eatAll(int side)
    {
        for (int i = 0; i < this.units.size(); i++)
        {
            int[] unit = (int[]) this.units.elementAt(i);
            if (unit[SIDE] == side)
            {
                // ACTED is reset here, so each side's units become ready again when their side's
                // turn begins.
                unit[ACTED] = 0;
                eat(unit);
            }
        }
    }

    void startPlayerTurn()
    {
        // turn rises only here, so turn 0 means the prelude is still showing.
        this.turn++;
        eatAll(0);
        this.state = MAP;
    }

    void endTurn()
    {
        // Ending the prelude starts turn 1 directly, with no enemy phase first.
        if (this.turn == 0)
        {
            startPlayerTurn();
            return;
        }
        this.state = ENEMY;
        this.timer = 0;
        // Enemies eat and are reset at the start of their phase, before any of them moves.
        eatAll(1);
        this.enemyQueue.removeAllElements();
        for (int i = 0; i < this.units.size(); i++)
        {
            if (((int[]) this.units.elementAt(i))[SIDE] == 1)
            {
                this.enemyQueue.addElement(this.units.elementAt(i));
            }
        }
    }

    /**
     * An enemy unit's action: rest below 10 physical force points; else attack the weakest
     * player unit in range, or first move to the reachable tile nearest the nearest player unit.
     */
    void enemyAct(int[] enemy)
    {
        // The cursor follows the acting enemy so the player sees who moves.
        this.cursorX = enemy[X];
        this.cursorY = enemy[Y];
        if (enemy[PHYSICAL] < 10)
        {
            rest(enemy);
            return;
        }
        int[] target = targetOf(enemy, false);
        if (target == null)
        {
            int[] nearest = null;
            for (int i = 0; i < this.units.size(); i++)
            {
                int[] unit = (int[]) this.units.elementAt(i);
                // Ties on distance keep the first player unit found.
                if (unit[SIDE] == 0 && (nearest == null || distance(enemy, unit[X], unit[Y]) < distance(enemy, nearest[X], nearest[Y])))
                {
                    nearest = unit;
                }
            }
            int[] left = reachOf(enemy);
            // The enemy stays put unless a free, reachable cell is strictly closer to that player
            // unit; its own cell counts as occupied and is never picked, but is the starting
            // choice.
            int best = enemy[Y] * 8 + enemy[X];
            for (int cell = 0; cell < 72; cell++)
            {
                if (left[cell] >= 0 && unitAt(cell % 8, cell / 8) == null
                        && distance(nearest, cell % 8, cell / 8) < distance(nearest, best % 8, best / 8))
                {
                    best = cell;
                }
            }
            enemy[X] = this.cursorX = best % 8;
            enemy[Y] = this.cursorY = best / 8;
            // Targets are searched again from the new cell, and the attack happens only if one is
            // now in range.
            target = targetOf(enemy, false);
        }
        if (target != null)
        {
            attack(enemy, target);
        }
    }

    /** Victory when no enemy is left, defeat when no player unit is; both shown for a moment. */
    private boolean checkEnd()
    {
        // Victory is tested first, so a field with neither side left counts as a victory.
        boolean won = count(1) == 0;
        if (won || count(0) == 0)
        {
            this.outcome = won ? (this.campaign == LAST_CAMPAIGN ? 3 : 1) : 2;
            this.message = this.outcome == 2 ? "DEFEAT" : "VICTORY";
            this.state = OVER;
            // OVER lasts 40 update calls before result is set.
            this.timer = 40;
            return true;
        }
        return false;
    }

    private void finishAction()
    {
        // The unit is marked as acted before the check, so a finished unit is never offered again
        // this turn.
        this.selected[ACTED] = 1;
        this.selected = null;
        if (!checkEnd())
        {
            this.state = MAP;
            for (int i = 0; i < this.units.size(); i++)
            {
                int[] unit = (int[]) this.units.elementAt(i);
                if (unit[SIDE] == 0 && unit[ACTED] == 0)
                {
                    return;
                }
            }
            // Once every player unit has acted, the enemy phase starts without the menu.
            endTurn();
        }
    }

    private void showMessage(String text)
    {
        this.message = text;
        // The message stays up for 20 update calls.
        this.messageTimer = 20;
    }

    public void update()
    {
        if (this.messageTimer > 0)
        {
            this.messageTimer--;
        }
        // The countdown reaches 0 exactly once, so outcome is copied into result a single time.
        if (this.state == OVER && --this.timer == 0)
        {
            this.result = this.outcome;
        }
        else if (this.state == ENEMY && ++this.timer % 10 == 0)
        {
            if (this.enemyQueue.isEmpty())
            {
                startPlayerTurn();
                return;
            }
            int[] enemy = (int[]) this.enemyQueue.elementAt(0);
            this.enemyQueue.removeElementAt(0);
            // Queued units that are no longer on the field are skipped.
            if (this.units.contains(enemy))
            {
                enemyAct(enemy);
                // Checked after each enemy action so the battle can end in the middle of the
                // phase.
                checkEnd();
            }
        }
    }

    private void showInfo(int[] unit)
    {
        // A null unit is ignored, so key 0 on an empty cell does nothing.
        if (unit != null)
        {
            this.infoUnit = unit;
            this.returnState = this.state;
            this.state = INFO;
        }
    }

    /** Handles one action (0..3 up, down, left, right; 4 left soft; 5 cancel; 6 key 0; 7 select) and leaves none pending. */
    public int handleKey(int key)
    {
        // Input is dropped while a result waits to be read, while the enemy acts and during the
        // closing countdown.
        if (key < 0 || this.result != 0 || this.state == ENEMY || this.state == OVER)
        {
            return -1;
        }
        // Outside PRELUDE and MAP the left soft key acts as select, so it confirms moves, targets
        // and menu entries.
        if (key == 4 && this.state != PRELUDE && this.state != MAP)
        {
            key = 7;
        }
        switch (this.state)
        {
        case PRELUDE:
        case MAP:
        case MOVE:
        case ATTACK:
        case DUEL:
            if (key <= 3)
            {
                // The cursor is clamped to the board, 0 to 7 across and 0 to 8 down.
                this.cursorX = Math.max(0, Math.min(7, this.cursorX + stepX[key]));
                this.cursorY = Math.max(0, Math.min(8, this.cursorY + stepY[key]));
                return -1;
            }
            int[] unit = unitAt(this.cursorX, this.cursorY);
            if (key == 6)
            {
                showInfo(unit);
            }
            else if (key == 4)
            {
                this.state = SYSTEM;
                this.menuIndex = 0;
            }
            else if (this.state == PRELUDE && key == 7)
            {
                startPlayerTurn();
            }
            else if (this.state == MAP && key == 7 && unit != null && unit[SIDE] == 0 && unit[ACTED] == 0)
            {
                this.selected = unit;
                this.fromX = unit[X];
                this.fromY = unit[Y];
                this.reach = reachOf(unit);
                this.state = MOVE;
            }
            else if (this.state == MOVE && key == 5)
            {
                this.cursorX = this.fromX;
                this.cursorY = this.fromY;
                this.selected = null;
                this.state = MAP;
            }
            else if (this.state == MOVE && key == 7 && this.reach[this.cursorY * 8 + this.cursorX] >= 0 && (unit == null || unit == this.selected))
            {
                this.selected[X] = this.cursorX;
                this.selected[Y] = this.cursorY;
                this.state = ACTION;
            }
            else if (this.state >= ATTACK && key == 5)
            {
                this.cursorX = this.selected[X];
                this.cursorY = this.selected[Y];
                this.state = ACTION;
            }
            else if (this.state >= ATTACK && key == 7 && canStrike(this.selected, unit, this.state == DUEL))
            {
                // finishAction runs only when the attack or duel actually started.
                if (this.state == ATTACK ? attack(this.selected, unit) : duel(this.selected, unit))
                {
                    finishAction();
                }
            }
            return -1;
        case ACTION:
            // The keys match the panel layout: up is ATTACK, left is SKILL (a duel), right is
            // PROPERTY and down is REST.
            if (key == 0 || key == 2)
            {
                int[] target = targetOf(this.selected, key == 2);
                if (target == null)
                {
                    showMessage(key == 0 ? "NO ENEMY IN RANGE" : "NO ENEMY ADJACENT");
                }
                else if (!tired(this.selected))
                {
                    this.cursorX = target[X];
                    this.cursorY = target[Y];
                    this.state = key == 0 ? ATTACK : DUEL;
                }
            }
            else if (key == 3)
            {
                showInfo(this.selected);
            }
            else if (key == 1)
            {
                rest(this.selected);
                // Resting uses up the unit's action for the turn.
                finishAction();
            }
            else if (key == 5)
            {
                // Cancel undoes the move.
                this.selected[X] = this.cursorX = this.fromX;
                this.selected[Y] = this.cursorY = this.fromY;
                this.state = MOVE;
            }
            return -1;
        case INFO:
            if (key == 5 || key == 6 || key == 7)
            {
                this.state = this.returnState;
            }
            return -1;
        case SYSTEM:
        case SAVE:
            if (key == 0 || key == 1)
            {
                // Moves the highlight with wrap-around; adding the entry count keeps the sum
                // positive, so up from entry 0 of SYSTEM gives (0 - 1 + 5) % 5 = 4.
                this.menuIndex = (this.menuIndex + (key == 0 ? -1 : 1) + (this.state == SYSTEM ? 5 : 2)) % (this.state == SYSTEM ? 5 : 2);
            }
            else if (key == 5)
            {
                // Leaving SAVE returns to SYSTEM with SAVE, entry 1, highlighted; leaving SYSTEM
                // returns to the map.
                this.menuIndex = 1;
                this.state = this.state == SAVE ? SYSTEM : mapState();
            }
            else if (key == 7 && this.state == SAVE)
            {
                save(this.menuIndex);
                this.state = mapState();
            }
            else if (key == 7)
            {
                switch (this.menuIndex)
                {
                case 0:
                    endTurn();
                    break;
                case 1:
                    this.state = SAVE;
                    this.menuIndex = 0;
                    break;
                case 2:
                    // 5 asks for help and 6 (the default branch) quits; both wait in result until
                    // setState or a new battle clears them.
                    this.result = 5;
                    break;
                case 3:
                    HanDynastyCanvas.toggleMusic();
                    break;
                default:
                    this.result = 6;
                }
            }
            return -1;
        }
        return -1;
    }

    private static void writeRecord(DataOutputStream out, int[] unit) throws Exception
    {
        // Each field is written as one short, so a record takes 28 bytes.
        for (int i = 0; i < FIELDS; i++)
        {
            out.writeShort(unit[i]);
        }
    }

    private static int[] readRecord(DataInputStream in) throws Exception
    {
        int[] unit = new int[FIELDS];
        for (int i = 0; i < FIELDS; i++)
        {
            unit[i] = in.readShort();
        }
        return unit;
    }

    /**
     * Six records a slot in record store "ki": the campaign; the roster; the field (a roster
     * index for a player unit, -1 and the record for an enemy); the granaries; the cursor; the
     * turn. Slot 1 saved first writes slot 0's records too, with campaign -1.
     */
    void save(int saveSlot)
    {
        try
        {
            // One buffer per record of the slot, in the order the comment above gives.
            ByteArrayOutputStream[] bytes = new ByteArrayOutputStream[6];
            DataOutputStream[] out = new DataOutputStream[6];
            for (int r = 0; r < 6; r++)
            {
                out[r] = new DataOutputStream(bytes[r] = new ByteArrayOutputStream());
            }
            out[0].writeByte(this.campaign);
            out[1].writeByte(this.roster.size());
            for (int i = 0; i < this.roster.size(); i++)
            {
                writeRecord(out[1], (int[]) this.roster.elementAt(i));
            }
            out[2].writeByte(this.units.size());
            for (int i = 0; i < this.units.size(); i++)
            {
                // Enemy records are not in the roster, so their index is -1 and the whole record
                // follows.
                int index = this.roster.indexOf(this.units.elementAt(i));
                // -1 is written as the byte 0xFF, which readByte turns back into -1 when loading.
                out[2].writeByte(index);
                if (index < 0)
                {
                    writeRecord(out[2], (int[]) this.units.elementAt(i));
                }
            }
            for (int i = 0; i < 72; i++)
            {
                out[3].writeShort(this.granary[i]);
            }
            out[4].writeByte(this.cursorX);
            out[4].writeByte(this.cursorY);
            out[5].writeByte(this.turn);
            RecordStore store = RecordStore.openRecordStore("ki", true);
            // Record ids start at 1, so slot s uses ids 6s + 1 to 6s + 6; saving slot 1 to an
            // empty store first adds 12 one-byte records.
            while (store.getNumRecords() < saveSlot * 6 + 6)
            {
                store.addRecord(new byte[] { -1 }, 0, 1);
            }
            for (int r = 0; r < 6; r++)
            {
                byte[] record = bytes[r].toByteArray();
                store.setRecord(saveSlot * 6 + r + 1, record, 0, record.length);
            }
            store.closeRecordStore();
            showMessage("SAVED");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the roster; after the prelude also the field, the granaries, the cursor and the
     * turn, so that loadCampaignData then builds only the terrain.
     */
    public void loadSavedGame(int saveSlot, boolean turnIsNotPrelude)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ki", false);
            // Id 6s + 2 is the roster; the campaign record at 6s + 1 is not read here.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(saveSlot * 6 + 2)));
            this.roster.removeAllElements();
            for (int n = in.readByte(); n > 0; n--)
            {
                this.roster.addElement(readRecord(in));
            }
            if (turnIsNotPrelude)
            {
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(saveSlot * 6 + 3)));
                for (int n = in.readByte(); n > 0; n--)
                {
                    int index = in.readByte();
                    // Player units become the roster's own arrays again, which restores the
                    // sharing between field and roster.
                    this.units.addElement(index < 0 ? readRecord(in) : this.roster.elementAt(index));
                }
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(saveSlot * 6 + 4)));
                for (int i = 0; i < 72; i++)
                {
                    this.granary[i] = in.readShort();
                }
                byte[] cursor = store.getRecord(saveSlot * 6 + 5);
                // The cursor record holds two bytes, x then y.
                this.cursorX = cursor[0];
                this.cursorY = cursor[1];
                byte[] last = store.getRecord(saveSlot * 6 + 6);
                // The turn is the last byte of the slot's sixth record.
                this.turn = last[last.length - 1];
                // A restored field resumes in MAP with ACTED as saved.
                this.state = MAP;
                this.fieldRestored = true;
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static void outline(Graphics graphics, int cell, int colour)
    {
        graphics.setColor(colour);
        // A 13 by 13 outline set one pixel inside the 16-pixel tile.
        graphics.drawRect(cell % 8 * 16 + 1, cell / 8 * 16 + 1, 13, 13);
    }

    public void paint(Graphics graphics)
    {
        for (int cell = 0; cell < 72; cell++)
        {
            // Each terrain code selects a 16-pixel column of the terrain strip.
            HanDynastyCanvas.drawImageRegion(graphics, this.terrain[cell] * 16, 0, 16, 16, 0, cell % 8 * 16, cell / 8 * 16);
        }
        graphics.setClip(0, 0, 128, 160);
        for (int cell = 0; cell < 72; cell++)
        {
            int[] unit = unitAt(cell % 8, cell / 8);
            // MOVE outlines every reachable cell in white; ATTACK and DUEL outline every valid
            // target in red.
            if (this.state == MOVE && this.reach[cell] >= 0)
            {
                outline(graphics, cell, 0xFFFFFF);
            }
            else if ((this.state == ATTACK || this.state == DUEL) && canStrike(this.selected, unit, this.state == DUEL))
            {
                outline(graphics, cell, 0xFF3030);
            }
        }
        for (int i = 0; i < this.units.size(); i++)
        {
            int[] unit = (int[]) this.units.elementAt(i);
            HanDynastyCanvas.drawImageSubRegion(graphics, unit[SIDE] == 0 ? blueUnits : redUnits, unit[TYPE] * 16, 0, 16, 16, 0, unit[X] * 16, unit[Y] * 16);
            // A grey dot marks player units that have already acted this turn.
            if (unit[SIDE] == 0 && unit[ACTED] != 0)
            {
                graphics.setColor(0x404040);
                graphics.fillRect(unit[X] * 16 + 6, unit[Y] * 16 + 6, 4, 4);
            }
        }
        graphics.setClip(0, 0, 128, 160);
        // The cursor flashes between yellow and orange every 5 ticks while the enemy acts, and
        // stays yellow otherwise.
        graphics.setColor(this.timer % 10 < 5 || this.state != ENEMY ? 0xFFFF00 : 0xFF8000);
        graphics.drawRect(this.cursorX * 16, this.cursorY * 16, 15, 15);
        // The status line: the turn and what the cursor is on.
        graphics.setColor(0);
        graphics.fillRect(0, 144, 128, 16);
        int[] unit = unitAt(this.cursorX, this.cursorY);
        int cell = this.terrain[this.cursorY * 8 + this.cursorX];
        // Shows "PRELUDE" or "TURN n", then either the cursor's officer and soldiers or its
        // terrain, plus the stock on a granary.
        StringBuffer status = new StringBuffer().append(this.turn == 0 ? "PRELUDE " : "TURN ").append(this.turn == 0 ? "" : String.valueOf(this.turn)).append("  ");
        if (unit != null)
        {
            status.append(officerNames[unit[OFFICER]]).append(' ').append(unit[SOLDIERS]);
        }
        else
        {
            status.append(terrainNames[cell]);
            if (cell == GRANARY)
            {
                status.append(' ').append(this.granary[this.cursorY * 8 + this.cursorX]);
            }
        }
        GraphicsHelper.drawText(graphics, 0, status.toString(), 2, 146, 20);
        // Each state draws its own overlay above the field; the other states draw none.
        switch (this.state)
        {
        case PRELUDE:
            HanDynastyCanvas.drawTitleText(graphics, new StringBuffer().append("CAMPAIGN ").append(this.campaign + 1).toString(), 50);
            for (int i = 0; i < this.titleLines.length; i++)
            {
                HanDynastyCanvas.drawTitleBar(graphics, this.titleLines[i], 69 + i * 19);
            }
            break;
        case ACTION:
            HanDynastyCanvas.drawPanel(graphics, 8, 44, 112, 64, false, 0);
            GraphicsHelper.drawText(graphics, 1, "ATTACK", 64, 52, 17);
            GraphicsHelper.drawText(graphics, 1, "SKILL", 14, 70, 20);
            GraphicsHelper.drawText(graphics, 1, "PROPERTY", 114, 70, 24);
            GraphicsHelper.drawText(graphics, 1, "REST", 64, 88, 17);
            break;
        case INFO:
            paintInfo(graphics);
            break;
        case SYSTEM:
        case SAVE:
            HanDynastyCanvas.drawPanel(graphics, 16, 34, 96, 84, false, 0);
            for (int i = 0; i < (this.state == SYSTEM ? 5 : 2); i++)
            {
                // SAVE lists the two slots; SYSTEM shows the music entry with its current setting.
                String item = this.state == SAVE ? (i == 0 ? "PROGRESS ONE" : "PROGRESS TWO")
                        : i == 3 ? (HanDynastyCanvas.isMusicOn() ? "MUSIC ON" : "MUSIC OFF") : systemItems[i];
                GraphicsHelper.drawText(graphics, i == this.menuIndex ? 2 : 1, item, 64, 44 + i * 14, 17);
            }
            break;
        case OVER:
            HanDynastyCanvas.drawTitleText(graphics, this.message, 72);
            break;
        }
        // Messages are hidden during OVER, where message already holds VICTORY or DEFEAT as the
        // title.
        if (this.messageTimer > 0 && this.state != OVER)
        {
            graphics.setClip(0, 0, 128, 160);
            HanDynastyCanvas.drawOutlinedText(graphics, this.message, 64, 128, 0xFFFFFF, 0, 17);
        }
    }

    /** The unit's panel: officer, type, soldiers, command, morale, experience, level, military and physical force, provisions. */
    private void paintInfo(Graphics graphics)
    {
        int[] unit = this.infoUnit;
        HanDynastyCanvas.drawPanel(graphics, 0, 0, 128, 144, false, 0);
        GraphicsHelper.drawText(graphics, 1, officerNames[unit[OFFICER]], 64, 8, 17);
        GraphicsHelper.drawText(graphics, 0, typeNames[unit[TYPE]], 64, 22, 17);
        // labels and fields are parallel arrays: the nth label is drawn beside the value of the
        // nth slot.
        String[] labels = { "SOLDIERS", "COMMAND", "MORALE", "EXPERIENCE", "LEVEL", "MILITARY FORCE", "PHYSICAL FORCE", "PROVISIONS" };
        int[] fields = { SOLDIERS, COMMAND, MORALE, EXPERIENCE, LEVEL, MILITARY, PHYSICAL, PROVISIONS };
        for (int i = 0; i < labels.length; i++)
        {
            GraphicsHelper.drawText(graphics, 0, labels[i], 8, 38 + i * 12, 20);
            GraphicsHelper.drawText(graphics, 0, String.valueOf(unit[fields[i]]), 120, 38 + i * 12, 24);
        }
    }
}
