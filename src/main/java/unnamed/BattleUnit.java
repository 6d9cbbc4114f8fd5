/*
 * Models one combatant in a turn-based battle. It derives combat stats from four base attributes
 * and a level, keeps timed statuses and stat effects in one shared table, and resolves hits and
 * hit chances against the unit held in target. Every change to that table ends in recalcBonuses,
 * which rebuilds the summed bonus fields and the currentAction/pendingAction mirrors that the
 * combat formulas and status checks read. Turn bookkeeping lives in expireEffects and finishTurn,
 * which count down effect durations and cooldowns. Presentation runs separately: events are queued
 * with makeEvent and addEvent, processActions advances the head event one tick per call, and
 * paintSprite and paintOverlay draw from the display values and path that those events move.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply the sprite, the sizes, the home-position steps and the state and animation
 * hooks declared abstract below; the combat rules are final methods here.
 */
public abstract class BattleUnit
{
    /**
     * mode is only compared, never decoded here. Mode 0 adds flat bonuses to the damage ranges in
     * initStats. Mode 1 starts at full HP and MP and gets a second name color. Modes 1, 3 and 4
     * end a melee strike by tick count instead of by counter frames.
     */
    protected byte mode;

    /**
     * lane is passed as the slot number when this unit logs its own revive in finishTurn.
     */
    public                int lane;

    // 0-3: base attributes passed to initStats, 4-14: derived combat values, 15: max HP, 16: max MP
    protected             int[] stats = new int[17];

    public static final String[] skillNames = {
        "\u0421\u0438\u043b\u0430",
        "Agile \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435",
        "\u0424\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u0430\u044f",
        "\u0418\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u0430\u044f",
        "\u0411\u043e\u0435\u0432\u044b\u0435", "\u0411\u043e\u0435\u0432\u044b\u0435",
        "\u041e\u0431\u043e\u0440\u043e\u043d\u0430", "\u9b54\u653b", "\u9b54\u653b", "\u9b54\u9632",
        "\u0423\u0434\u0430\u0440\u044f\u0442\u044c",
        "\u041c\u0430\u0433\u0438\u044f \u0436\u0438\u0437\u043d\u0438", "\u0423\u043a\u043b\u043e\u043d",
        "\u0413\u0440\u043e\u0437\u044b \u0445\u0438\u0442", "Magic \u0431\u0443\u0440\u0438",
        "\u0416\u0438\u0437\u043d\u044c", "\u041c\u0430\u0433\u0438\u044f"
    };

    /**
     * level feeds every derived stat through isqrt(level * 100) and divides the damage reduction
     * in computeHit, so it must be non-zero before any hit is computed.
     */
    protected             short level;
    /**
     * experience is only stored here and handed back to initStats by reapplyStats.
     */
    protected long experience;

    protected             int hp;
    protected             int mp;

    protected             int castCost;
    // HP/MP values shown on the bars, updated as battle animations play
    protected             int displayHp;
    /**
     * initStats and animation sub-type 4 copy hp and mp into these. Other animations move them by
     * the amounts they carry, so the bars lag the real values until those animations reach their
     * frames.
     */
    protected             int displayMp;

    /**
     * Both mirrors are refreshed only by recalcBonuses, so any direct write to the effects table
     * must be followed by a call to it.
     */
    protected             int currentAction;  // action code of the current status (key 0)
    protected             int pendingAction;  // action code of the pending status (key 1)

    protected             int bonusSlotK;
    /**
     * gearAttackBonus is added to the base of both getPhysicalAttack and getMagicAttack before
     * their percentage bonus is applied.
     */
    protected             int gearAttackBonus;
    /**
     * Each field is the sum of the bracketed slot over all stat effects, rebuilt from zero by
     * recalcBonuses. bonusAttack and bonusMagic scale this unit's rolled damage in percent.
     * bonusPhysDef and bonusMagicDef scale the two attack getters. bonusCrit and bonusEvade scale
     * the damage this unit receives. bonusBlock and bonusResist add flat damage to this unit's
     * hits. bonusHit and bonusDodge shift hit chance, and bonusSpeed adds tenths to getAccuracy
     * and getEvasion.
     */
    protected             int bonusAttack;   // [1]
    protected             int bonusMagic;   // [2]
    protected             int bonusPhysDef;   // [3]
    protected             int bonusMagicDef;   // [4]
    protected             int bonusHit;   // [5]
    protected             int bonusDodge;   // [6]
    protected             int bonusSpeed;   // [7]
    protected             int bonusCrit;   // [8]
    protected             int bonusEvade;   // [9]
    protected             int bonusBlock;   // [10]
    protected             int bonusResist;   // [11]

    protected             short[] skillCodes;

    // Targeting fields
    protected             int chosenAction;
    /**
     * target must be set through setTarget before computeHit or computeHitChance, which read its
     * stats and effects; finishTurn resets it to null.
     */
    public                BattleUnit target;
    protected             Item usedItem;
    /**
     * After finishTurn, targetSlot is -1 and targetSide is 0.
     */
    public                int targetSlot;
    public                int targetSide;

    public                String label 	= "";

    // effects[KEY_CURRENT] = [duration, actionCode, level, params...]
    // effects[KEY_PENDING] = [duration, actionCode, level, params...]
    // effects[other] = [duration, 11 stat bonuses, priority]
    public                Hashtable effects = new Hashtable();
    /**
     * Keys 0 and 1 hold 7-slot status arrays and every other key holds a 13-slot stat effect, so
     * loops that read index 12 must skip these two keys first.
     */
    private static Integer KEY_CURRENT = new Integer( 0 );
    private static Integer KEY_PENDING = new Integer( 1 );
    /**
     * Stat effect keys start at 2 so they never collide with the two status keys. The counter only
     * grows, even across clearEffects, so a removed key is never reused.
     */
    private int nextEffectKey = 2;
    /**
     * Maps an Integer key to an Integer count of turns left; finishTurn counts each one down and
     * drops it when it reaches zero.
     */
    Hashtable             cooldowns = new Hashtable();

    // Animation frame groups; both tables refer to the same data
    private static byte[][] altFrameTable;
    /**
     * Eleven groups of tile indices into Dice.effectSprite. The group number doubles as the
     * sub-type of a type 6 animation event: group 1 is the projectile, group 2 the talk images
     * picked by talkStep, and group 3 the HP/MP gain. A group's length is the actionState at which
     * its animation finishes.
     */
    private static byte[][] frameTable = altFrameTable = new byte[][] {
        {
            16, 16, 17, 17, 16, 16, 17, 17
        }
        , {
            14, 14, 15, 15
        }
        , {
            17, 20, 21, 19, 18, 16, 16
        }
        , {
            7, 7, 6, 6
        }
        , {
            0, 0, 1, 1
        }
        , {
            4, 4, 5, 5
        }
        , {
            14, 14, 15, 15
        }
        , {
            13, 13, 12, 12
        }
        , {
            2, 2, 3, 3
        }
        , {
            10, 10, 11, 11
        }
        , {
            8, 8, 9, 9
        }
    };

    /**
     * Tile sequence of the running overlay animation, set by setPath and drawn by paintOverlay;
     * null when nothing is playing.
     */
    public                byte[] frames;
    /**
     * Together with pathY, the screen position where the overlay is drawn. -1 means unset, and
     * paintOverlay then fills it from the computed anchor position.
     */
    private short         pathX;

    private short         pathY;
    /**
     * A popup is removed once its offset passes this many pixels above its start, and flashPhase
     * wraps at half this value.
     */
    private static int    blinkDuration = Config.popupRise + 5;

    /**
     * posX is the sprite's left edge and posY its bottom edge. Overlays and names are placed at
     * posY minus the height, and the bars just below posY.
     */
    public                short posX;
    public                short posY;
    public                byte  frameIndex;
    /**
     * currentFrame indexes the sprite's frameRects when paintOverlay anchors an overlay.
     */
    public                byte  currentFrame;
    /**
     * stepIndex and hitFrame stay at -1 while no counter-frame strike is running.
     */
    public                byte  stepIndex;
    public                byte  hitFrame;
    /**
     * showBars and dying are switched off and on together by death handling: startDeath and
     * knock-back status 12 hide them, and animation sub-type 4 restores them.
     */
    public                boolean showBars = true;
    public                boolean dying = false;

    public                boolean showName = true;
    /**
     * canAct is cleared only by queue event type 9, on whichever unit that event names.
     */
    public                boolean canAct = true;
    /**
     * actionIndex selects the home position returned by getStepX and getStepY for event type 3.
     */
    public                byte  actionIndex;
    public                byte[] frameSeq;
    /**
     * When counterFrames is set, melee strikes are timed by stepIndex against its length, and
     * approach positions leave an extra 10-pixel gap.
     */
    public                byte[] counterFrames;

    /**
     * Default is 3, and initStats sets 2 for Pet. Any value other than 3 makes knock-back push
     * right. Facing 2 makes projectiles start on this unit's left and makes attackers approach
     * from this unit's left.
     */
    public                byte  facing = 3;

    public                String name;
    /**
     * FIFO of events built by makeEvent, each with its type Byte at index 0. processActions works
     * only on the head, and may rewrite it in place or insert a follow-up right behind it.
     */
    private               Vector actionQueue = new Vector();
    /**
     * Each entry is {text, Short offset, Integer color}. offset starts at 0 and drops by one per
     * paint, so the text rises.
     */
    public                Vector floatPopups = new Vector();

    // Animation state
    private               int flashPhase = 0;
    /**
     * Tick count of the head event, advanced after each type 6 step. Sub-types compare it with 0
     * to run their setup and with frame counts to decide when to finish.
     */
    protected             int actionState = 0;
    /**
     * True for the rest of the tick in which completeAction ran, so that tick's increment is
     * skipped and the next event really starts at actionState 0.
     */
    protected             boolean firstActionTick = false;
    /**
     * 0 means no talk image; otherwise it is a 1-based index into frame group 2. A non-zero value
     * also hides the name in paintSprite.
     */
    public                byte talkStep = 0;

    /**
     * Stores the four base attributes in stats[0..3] and derives the rest from them and g =
     * isqrt(level * 100) + 30. g is 40 at level 1 and 50 at level 4. stats[6] and stats[9..12] are
     * reset to 0, so this overwrites anything modifyStats added. hp and mp are clamped to the new
     * maxima, and the display values are synced to them.
     */
    public final void initStats(byte mode, int level, int vitality, int strength, int intellect, int agility, long experience, int hp, int mp) {
        this.mode = mode;
        this.level = (short) level;
        this.stats[0] = (short) strength;
        this.stats[1] = (short) agility;
        this.stats[2] = (short) vitality;
        this.stats[3] = (short) intellect;
        this.experience = experience;
        this.hp = hp;
        this.mp = mp;
        // Max HP and max MP
        this.stats[15] = this.stats[2] * 6 * ( (int) isqrt( (long) ( this.level * 100 ) ) + 30 ) / 40 + 50;
        // Max HP uses vitality (stats[2]) and max MP uses intellect (stats[3]). At level 1, g/40
        // is 1, so vitality 10 gives 10*6+50 = 110 HP and intellect 10 gives 10*3+50 = 80 MP.
        this.stats[16] = this.stats[3] * 3 * ( (int) isqrt( (long) ( this.level * 100 ) ) + 30 ) / 40 + 50;

        if ( this.hp > this.stats[15] ) {
            this.hp = this.stats[15];
        }

        if ( this.mp > this.stats[16] ) {
            this.mp = this.stats[16];
        }

        // Mode 1 always starts full, ignoring the hp and mp passed in.
        if ( this.mode == 1 ) {
            this.hp = this.stats[15];
            this.mp = this.stats[16];
        }

        // Syncing here keeps the bars from animating toward values that were set before the stats
        // were rebuilt.
        this.displayHp = this.hp;
        this.displayMp = this.mp;
        // stats[4]..stats[5] is the physical damage roll range used by computeHit. For strength 10
        // at level 1 in mode 0: (10*40 << 3)/10/40 + 15 = 23 and 10*40/40 + 20 = 30, so hits roll
        // 23 to 30 before modifiers.
        this.stats[4] = ( this.stats[0] * ( (int) isqrt( (long) ( this.level * 100 ) ) + 30 ) << 3 ) / 10 / 40 + ( this.mode == 0 ? 15 : 0 );
        this.stats[5] = this.stats[0] * ( (int) isqrt( (long) ( this.level * 100 ) ) + 30 ) / 40 + ( this.mode == 0 ? 20 : 1 );
        this.stats[6] = 0;
        // stats[7]..stats[8] is the magic range from intellect. Intellect 10 at level 1 in mode 0
        // gives 2400/10/40 + 15 = 21 up to 3200/10/40 + 20 = 28.
        this.stats[7] = this.stats[3] * ( (int) isqrt( (long) ( this.level * 100 ) ) + 30 ) * 6 / 10 / 40 + ( this.mode == 0 ? 15 : 0 );
        this.stats[8] = ( this.stats[3] * ( (int) isqrt( (long) ( this.level * 100 ) ) + 30 ) << 3 ) / 10 / 40 + ( this.mode == 0 ? 20 : 1 );
        this.stats[9] = 0;
        this.stats[10] = 0;
        this.stats[11] = 0;
        this.stats[12] = 0;
        // Java division truncates toward zero, so stats[13] stays 5 until agility is 15 above or
        // below the level. For example, agility 20 at level 5 gives 5 + 15/15 = 6. stats[13] is
        // the base of getAccuracy.
        this.stats[13] = 5 + ( this.stats[1] - this.level ) / 15;
        this.stats[14] = 5 + this.stats[3] / 20;
        // Neither slot can hold a higher power for action 0, so the pending slot is always
        // emptied. The current slot is emptied unless it holds status 12, 13 or 15, which
        // setCurrentEffect keeps, so reapplyStats does not revive a knocked-out unit.
        this.setPendingEffect( 1, 0, 0, 0, 0, 0, 0 );
        this.setCurrentEffect( 1, 0, 0, 0, 0, 0, 0 );

        // Pets face direction 2, which flips the projectile start side, the approach side and the
        // knock-back direction.
        if ( this instanceof Pet ) {
            this.facing = 2;
        }
    }

    public  abstract TileSet getSprite();

    /**
     * Recomputes the derived stats from the stored base attributes, passed in initStats' own
     * argument order. Current hp and mp are kept but clamped, and in mode 1 they are refilled.
     */
    final public void reapplyStats() {
        this.initStats( this.mode, this.level, this.stats[2], this.stats[0], this.stats[3], this.stats[1], this.experience, this.hp, this.mp );
    }

    /**
     * Clamps only at max HP. Dropping to zero, and the status 12 that goes with it, is handled by
     * takeDamage.
     */
    public final void healHp(int amount) {
        this.hp += amount;

        if ( this.hp > this.stats[15] ) {
            this.hp = this.stats[15];
        }
    }

    /**
     * Same upper clamp for MP; drainMp clamps at zero as well.
     */
    public final void healMp(int amount) {
        this.mp += amount;

        if ( this.mp > this.stats[16] ) {
            this.mp = this.stats[16];
        }
    }

    /**
     * Add effect bonus. If effect with matching priority exists, replaces it.
     */
    public final void addEffect(int duration, int attackBonus, int magicBonus, int physDefBonus, int magicDefBonus, int hitBonus, int dodgeBonus, int speedBonus, int critBonus, int evadeBonus, int blockBonus, int resistBonus, int priority) {
        // Priority 3 on any stat effect is what computeHit treats as a shield that cancels the
        // damage type of this unit's hits.
        int[] effect = new int[13];
        effect[0] = duration;
        effect[1] = attackBonus;
        effect[2] = magicBonus;
        effect[3] = 0;
        effect[4] = 0;
        effect[5] = hitBonus;
        effect[6] = dodgeBonus;
        effect[7] = speedBonus;
        effect[8] = critBonus;
        effect[9] = evadeBonus;
        effect[10] = 0;
        effect[11] = resistBonus;
        effect[12] = priority;

        // Try to replace existing effect with same priority (not current/pending)
        boolean added = true;

        // Every stat effect comes in through this method, so each priority has at most one entry.
        // Adding the same priority again overwrites its duration and bonuses instead of stacking
        // them.
        for ( Enumeration keys = this.effects.keys(); keys.hasMoreElements();)  {
            Integer key = (Integer) keys.nextElement();
            int[] old = (int[]) this.effects.get( key );

            if ( key.equals( KEY_PENDING ) || key.equals( KEY_CURRENT ) ) {
                continue;
            }

            if ( old.length > 12 && old[12] == priority ) {
                this.effects.put( key, effect );
                added = false;

                break;
            }
        }

        // A new priority takes the next key; the first effect ever added goes to key 2.
        if ( added ) {
            this.effects.put( new Integer( this.nextEffectKey ), effect );
            ++this.nextEffectKey;
        }

        // Rebuilds the sums so the new or replaced bonuses apply immediately.
        this.recalcBonuses();
    }

    /**
     * Set pending action with its duration and power.
     */
    public final void setPendingEffect(int duration, int action, int power, int amount, int extraAmount, int sourceMode, int sourceLane) {
        // Example: with pending action 9 at power 5, a call for action 9 at power 3 is ignored.
        // Power 5 or a different action replaces the slot, duration included, so re-applying at
        // equal power restarts the timer.
        int[] existing = (int[]) this.effects.get( KEY_PENDING );

        // Same rule as the current slot: the same action with a strictly higher power
        // wins, and anything else is replaced.
        if ( existing != null && existing[1] == action && existing[2] > power ) {
            // recalcBonuses runs even when the call is ignored, so the mirrors are always in step
            // after this method.
            this.recalcBonuses();

            return;
        }

        // Slot use in this file: for pending action 17, finishTurn reads [3] as a percent chance
        // and [4] as a percent of max HP. For current status 2, computeHit reads [3] as a damage
        // cut in percent and expireEffects reads [4] as a per-turn chance to end early.
        int[] effect = new int[7];
        effect[0] = duration;
        effect[1] = action;
        effect[2] = power;
        effect[3] = amount;
        effect[4] = extraAmount;
        effect[5] = sourceMode;
        effect[6] = sourceLane;
        this.effects.put( KEY_PENDING, effect );
        this.recalcBonuses();
    }

    /**
     * effects is empty when the two setters run, so both status slots are recreated empty, even a
     * locked status 12, 13 or 15. nextEffectKey is not reset.
     */
    public final void clearEffects() {
        this.effects.clear();
        this.cooldowns.clear();
        this.setPendingEffect( 1, 0, 0, 0, 0, 0, 0 );
        this.setCurrentEffect( 1, 0, 0, 0, 0, 0, 0 );
    }

    /**
     * Set current action with its duration, power etc.
     */
    public final void setCurrentEffect(int duration, int action, int power, int amount, int extraAmount, int sourceMode, int sourceLane) {
        // Statuses 12, 13 and 15 are never overridden here
        int[] existing = (int[]) this.effects.get( KEY_CURRENT );

        // Once the current slot holds 12, 13 or 15, no call here replaces it; only
        // clearCurrentEffect or clearEffects remove it. takeDamage sets 12 and tryCapture sets 15
        // through this method.
        if ( existing != null && ( existing[1] == 12 || existing[1] == 13 ||
                                   existing[1] == 15 ) ) {
            this.recalcBonuses();

            return;
        }

        // The same action with a higher stored power is kept. Ties and lower values
        // are overwritten.
        if ( existing != null && existing[1] == action &&
             existing[2] > power ) {
            this.recalcBonuses();

            return;
        }

        int[] effect = new int[7];
        effect[0] = duration;
        effect[1] = action;
        effect[2] = power;
        effect[3] = amount;
        effect[4] = extraAmount;
        effect[5] = sourceMode;
        effect[6] = sourceLane;
        this.effects.put( KEY_CURRENT, effect );
        this.recalcBonuses();
    }

    /**
     * Writes an empty current status directly, bypassing the 12/13/15 lock that setCurrentEffect
     * keeps. finishTurn uses it to bring a knocked-out unit back.
     */
    public final void clearCurrentEffect() {
        int[] effect = new int[7];
        effect[0] = 1;
        effect[1] = 0;
        effect[2] = 0;
        effect[3] = 0;
        effect[4] = 0;
        effect[5] = 0;
        effect[6] = 0;
        this.effects.put( KEY_CURRENT, effect );
        this.recalcBonuses();
    }

    /**
     * Sums slots 1..11 of every stat effect into the bonus fields and copies the action code of
     * each status slot into its mirror. Without a call after each change to effects, isOutOfFight,
     * isActionUsable and the hit formulas would read stale values. Example: two effects with
     * attack bonuses 10 and -5 give bonusAttack 5.
     */
    private void recalcBonuses() {
        this.bonusAttack = 0;
        this.bonusMagic = 0;
        this.bonusPhysDef = 0;
        this.bonusMagicDef = 0;
        this.bonusHit = 0;
        this.bonusDodge = 0;
        this.bonusSpeed = 0;
        this.bonusCrit = 0;
        this.bonusEvade = 0;
        this.bonusBlock = 0;
        this.bonusResist = 0;

        for ( Enumeration keys = this.effects.keys(); keys.hasMoreElements();)  {
            Integer key = (Integer) keys.nextElement();
            int[] data = (int[]) this.effects.get( key );

            if ( key.equals( KEY_CURRENT ) ) {
                this.currentAction = data[1];

                continue;
            }

            if ( key.equals( KEY_PENDING ) ) {
                this.pendingAction = data[1];

                continue;
            }

            this.bonusAttack += data[1];
            this.bonusMagic += data[2];
            this.bonusPhysDef += data[3];
            this.bonusMagicDef += data[4];
            this.bonusHit += data[5];
            this.bonusDodge += data[6];
            this.bonusSpeed += data[7];
            this.bonusCrit += data[8];
            this.bonusEvade += data[9];
            this.bonusBlock += data[10];
            this.bonusResist += data[11];
        }
    }

    public final boolean hasPendingAction() {
        return (this.pendingAction != 0);
    }

    /**
     * Decrement duration of all effects. Remove expired ones.
     */
    public final void expireEffects(Vector battleLog , int slot) {
        // Each entry loses one turn. Status slots are never removed here, only reset to action 0
        // with duration 1, so getPendingEffect and getCurrentEffect keep returning an array. Stat
        // effects reaching zero are removed, so one added with duration 1 goes on the first call.
        Enumeration keys = this.effects.keys();
        // Expired keys are collected and removed only after the enumeration ends, so the table is
        // not changed while it is being enumerated.
        Vector remove = new Vector();
        boolean changed = false;

        while ( keys.hasMoreElements() ) {
            Integer key = (Integer) keys.nextElement();
            int[] data = (int[]) this.effects.get( key );
            int remaining = data[0] - 1;

            if ( remaining <= 0 ) {
                // An expired pending status is reset without logging a pass event.
                if ( key.equals( KEY_PENDING ) ) {
                    data[0] = 1;
                    data[1] = 0;
                }
                else if ( key.equals( KEY_CURRENT ) ) {
                    // Locked statuses 12, 13 and 15 and an already empty slot are left untouched,
                    // so they never expire here and never produce a pass event.
                    if ( data[1] != 12 && data[1] != 13 && data[1] != 15 &&
                         data[1] != 0 ) {
                        data[0] = 1;
                        data[1] = 0;
                        changed = true;
                    }
                }
                else {
                    remove.addElement( key );
                }
            }
            else {
                data[0] = remaining;

                // Each turn, an entry whose slot 1 is 2 ends early with chance data[4] in percent,
                // and this counts as a change. With data[4] = 25, a 4-turn status has a 25% chance
                // on each call to end sooner.
                if ( data[1] == 2 && Dice.chance( data[4] ) ) {
                    data[0] = 1;
                    data[1] = 0;
                    changed = true;
                }
            }
        }

        for ( int i = 0 ; i < remove.size() ; i++ ) {
            Integer key = (Integer) remove.elementAt( i );
            this.effects.remove( key );
        }

        // The early resets above edit arrays in place, so the mirrors only reflect them after this
        // call.
        this.recalcBonuses();

        // Skill.addPassEvent is called only when the current status ended, and it receives the
        // caller's slot and log.
        if ( changed ) {
            Skill.addPassEvent( this, slot, battleLog  );
        }
    }

    public final void setTarget(BattleUnit target , int slot , int side) {
        this.target = target;
        this.targetSlot = slot;
        this.targetSide = side;
    }

    public final void setUsedItem(Item item) {
        this.usedItem = item;
    }

    public final void setChosenAction(int action) {
        this.chosenAction = action;
    }

    /**
     * Clears this turn's choices and counts cooldowns down. For a knocked-out unit with pending
     * action 17, it also makes that action's single revive roll.
     */
    public final void finishTurn(Vector battleLog) {
        this.chosenAction = 0;
        this.target = null;
        this.targetSlot = -1;
        this.targetSide = 0;
        this.castCost = 0;

        Vector expired = new Vector();

        // Each call lowers every cooldown by one. A cooldown of 1 is removed on the first call,
        // and one already at 0 or below is removed at once.
        for ( Enumeration keys = this.cooldowns.keys(); keys.hasMoreElements();)  {
            Integer key = (Integer) keys.nextElement();
            Integer cd = (Integer) this.cooldowns.get( key );
            int val = cd.intValue() - 1;

            if ( val > 0 ) {
                Integer newCd = new Integer( val );
                this.cooldowns.put( key, newCd );
            }
            else {
                // Cooldown expired, remove
                expired.addElement( key );
            }
        }

        for ( int i = 0 ; i < expired.size() ; i++ ) {
            Integer key = (Integer) expired.elementAt( i );
            this.cooldowns.remove( key );
        }

        // While knocked out with pending effect 17: roll its chance to come back
        // with a share of max HP.
        if ( this.isKnockedOut() ) {
            // pending[3] is the percent chance and pending[4] the share of max HP. Example: max HP
            // 200 with 25 gives 50 HP, or 100 if the getEvasion roll doubles it. The flag passed
            // to addSkillEvent is 0 for the doubled case and 1 otherwise.
            if ( this.pendingAction == 17 ) {
                int[] pending = this.getPendingEffect();
                int chance = pending[3];
                int maxHpPct = pending[4];

                if ( Dice.chance( chance ) ) {
                    // clearCurrentEffect is needed here because setCurrentEffect would keep status
                    // 12.
                    this.clearCurrentEffect();
                    int baseDmg = this.stats[15] * maxHpPct / 100;
                    int attacker = this.lane;
                    // target points at this unit only while the two Skill calls run, and is
                    // cleared again below.
                    this.setTarget( this, attacker, 0 );

                    if ( Dice.chance( this.getEvasion() ) ) {
                        baseDmg <<= 1;
                        Skill.addSkillEvent( this, this.lane, baseDmg, 0,
                                             battleLog  );
                    }
                    else {
                        Skill.addSkillEvent( this, this.lane, baseDmg, 1,
                                             battleLog  );
                    }

                    // hp is set, not added, since it is 0 while knocked out. The clamp only
                    // matters when the doubled amount exceeds max HP, that is, when the share is
                    // above 50.
                    this.hp = baseDmg;

                    if ( this.hp > this.stats[15] ) {
                        this.hp = this.stats[15];
                    }

                    this.target = null;
                    this.targetSlot = -1;
                    this.targetSide = 0;
                }

                // The pending slot is emptied whether or not the roll succeeded, so pending action
                // 17 gives exactly one attempt.
                this.setPendingEffect(  1, 0, 0, 0, 0, 0, 0 );
            }
        }
    }

    /**
     * Chance of 4 + maxHp/currentHp, capped at 30. On success, sets current status 15.
     */
    public final boolean tryCapture() {
        // At 0 HP the divisor is 1, so the chance is max HP + 4 before the cap. Example: max HP
        // 200 gives 24% at 10 HP, 5% at full HP, and 204, capped to 30, at 0 HP.
        int divisor = ( this.hp == 0 ) ? 1 : this.hp;
        int chance = this.stats[15] / divisor + 4;

        if ( chance > 30 ) {
            chance = 30;
        }

        if ( Dice.chance( chance ) ) {
            // Status 15 locks the current slot, so later setCurrentEffect calls cannot overwrite
            // the capture.
            this.setCurrentEffect(  1, 15, 0, 0, 0, 0, 0 );

            return true;
        }

        return false;
    }

    /**
     * Core hit calculation. Returns [missed, damage, notCritical, dmgTypeCode, pending effect params 3-6 of the target]
     * dmgTypeCode: 0=none, 1-4 from the target's pending action
     */
    public final int[] computeHit(int attackType) {
        // All eight slots start at 0, so on a miss the slots not written below, including
        // result[7], stay 0.
        int[] result = new int[8];

        // The hit roll is computeHitChance(attackType) as a percent chance; target must already be
        // set.
        if ( !this.rollHit( this.target.stats[12], attackType ) ) {
            result[0] = 1;
            result[1] = 0;
            result[2] = 1;
            result[3] = 0;
            result[4] = 0;
            result[5] = 0;
            result[6] = 0;
        }
        else {
            int defendAction = this.target.pendingAction;
            int defendCurrent = this.target.currentAction;
            int[] pending = this.target.getPendingEffect();
            int[] current = this.target.getCurrentEffect();

            // The damage type comes from the target's pending action and depends on the attack
            // kind. Physical hits react to 9, 11, 14 and 18, other attacks to 8, 10, 14 and 18,
            // giving codes 1 to 4 in that order.
            if ( attackType == 0 ) {
                switch ( defendAction ) {
                    case 9 : {
                        result[3] = 1;
                        break;
                    }

                    case 11 : {
                        result[3] = 2;
                        break;
                    }

                    case 14 : {
                        result[3] = 3;
                        break;
                    }

                    case 18 : {
                        result[3] = 4;
                        break;
                    }

                    default : {
                        result[3] = 0;
                        break;
                    }

                }
            }
            else {
                switch ( defendAction ) {
                    case 8 : {
                        result[3] = 1;
                        break;
                    }

                    case 10 : {
                        result[3] = 2;
                        break;
                    }

                    case 14 : {
                        result[3] = 3;
                        break;
                    }

                    case 18 : {
                        result[3] = 4;
                        break;
                    }

                    default : {
                        result[3] = 0;
                        break;
                    }

                }
            }

            // A stat effect with priority 3 on this unit cancels the damage type
            boolean hasShield = false;

            // Only stat effects are checked, because the two status arrays have 7 slots and
            // reading index 12 would be out of range.
            for ( Enumeration keys = this.effects.keys(); keys.hasMoreElements();)  {
                Integer key = (Integer) keys.nextElement();
                int[] data = (int[]) this.effects.get( key );

                if ( key.equals( KEY_CURRENT ) || key.equals( KEY_PENDING ) ) {
                    continue;
                }

                if ( data[12] == 3 ) {
                    hasShield = true;

                    break;
                }
            }

            if ( hasShield ) {
                result[3] = 0;
            }

            // These are copied before the attack switch, which clears slots 3..6 again when the
            // pending action has no matching damage type.
            result[4] = pending[3];
            result[5] = pending[4];
            result[6] = pending[5];
            result[7] = pending[6];

            // An attackType other than 0 or 1 applies no damage formula, so its damage of 0 is
            // raised to 1 below.
            switch ( attackType ) {
                case 0 : {  // physical attack
                    result[0] = 0;

                    // The target's getPhysicalAttack value works as its damage reduction here.
                    // Example: roll 30 with bonusAttack 0, against a value of 10 at level 6:
                    // 6*10*100/6 = 1000, isqrt gives 31, so 30*69/100 = 20. The reduction is
                    // capped at 75% and divides by the attacker's level.
                    int attackBonus = this.target.getPhysicalAttack();
                    int defLevel = Dice.randomInRange( this.stats[4], this.stats[5] );
                    defLevel = defLevel * ( 100 + this.bonusAttack ) / 100;
                    int speedF = (int) isqrt( (long) ( 6 * attackBonus * 100 / this.level ) );

                    if ( speedF > 75 ) {
                        speedF = 75;
                    }

                    result[1] = defLevel * ( 100 - speedF ) / 100;
                    // Critical hit doubles the damage
                    boolean miss = false;

                    // A successful roll at getAccuracy percent doubles the damage and leaves
                    // result[2] at 0.
                    if ( Dice.chance( this.getAccuracy() ) ) {
                        result[1] <<= 1;
                        miss = true;
                    }

                    result[2] = miss ? 0 : 1;

                    if ( !( defendAction == 9 || defendAction == 11 ||
                            defendAction == 14 || defendAction == 18 ) ) {
                        result[3] = 0;
                        result[4] = 0;
                        result[5] = 0;
                        result[6] = 0;
                    }

                    // Example: 20 damage against a target with bonusCrit 50, from a unit with
                    // bonusBlock 3, gives 20*150/100 + 3 = 33.
                    result[1] = result[1] * ( 100 + this.target.bonusCrit ) /
                                100;
                    result[1] += this.bonusBlock;

                    break;
                }

                case 1 : {  // magic attack
                    result[0] = 0;

                    // Mirrors the physical path using stats[7..8], bonusMagic, the target's
                    // getMagicAttack, a critical roll on getEvasion, the target's bonusEvade and a
                    // flat bonusResist.
                    int attackBonus = this.target.getMagicAttack();
                    int defLevel = Dice.randomInRange( this.stats[7], this.stats[8] );
                    defLevel = defLevel * ( 100 + this.bonusMagic ) / 100;
                    int speedF = (int) isqrt( (long) ( 6 * attackBonus * 100 / this.level ) );

                    if ( speedF > 75 ) {
                        speedF = 75;
                    }

                    result[1] = defLevel * ( 100 - speedF ) / 100;
                    boolean miss = false;

                    if ( Dice.chance( this.getEvasion() ) ) {
                        result[1] <<= 1;
                        miss = true;
                    }

                    result[2] = miss ? 0 : 1;

                    if ( !( defendAction == 8 || defendAction == 10 ||
                            defendAction == 14 || defendAction == 18 ) ) {
                        result[3] = 0;
                        result[4] = 0;
                        result[5] = 0;
                        result[6] = 0;
                    }

                    result[1] = result[1] * ( 100 + this.target.bonusEvade ) /
                                100;
                    result[1] += this.bonusResist;

                    break;
                }

            }

            // Current status 2 on the target reduces damage by its parameter
            if ( defendCurrent == 2 ) {
                // Example: target status 2 with current[3] = 40 turns 20 damage into 20*60/100 =
                // 12.
                result[1] = result[1] * ( 100 - current[3] ) / 100;
            }

            // Ensure at least 1 damage
            if ( result[1] <= 0 ) {
                result[1] = 1;
            }
        }

        return result;
    }

    public final int getCurrentAction() {
        return this.currentAction;
    }

    public final int getPendingAction() {
        return this.pendingAction;
    }

    /**
     * Never null after initStats or clearEffects, because expireEffects resets the status slots
     * instead of removing them.
     */
    public final int[] getCurrentEffect() {
        return (int[]) this.effects.get( KEY_CURRENT );
    }

    public final int[] getPendingEffect() {
        return (int[]) this.effects.get( KEY_PENDING );
    }

    /**
     * Example: stats[9] 10, gearAttackBonus 5 and bonusMagicDef 20 give 15*120/100 = 18.
     * computeHit reads this on the target as the magic damage reduction.
     */
    public final int getMagicAttack() {
        return ( this.stats[9] + this.gearAttackBonus ) *
               ( 100 + this.bonusMagicDef ) / 100;
    }

    /**
     * Same shape from stats[6] and bonusPhysDef; computeHit reads it on the target as the physical
     * damage reduction.
     */
    public final int getPhysicalAttack() {
        return ( this.stats[6] + this.gearAttackBonus ) *
               ( 100 + this.bonusPhysDef ) / 100;
    }

    /**
     * stats[12] is subtracted from an attacker's hit chance in computeHitChance. stats[10] and
     * stats[11] from the next two getters are added to this unit's own physical and magic hit
     * chance.
     */
    public final int getDefense() {
        return this.stats[12];
    }

    public final int getEvade() {
        return this.stats[10];
    }

    public final int getBlock() {
        return this.stats[11];
    }

    /**
     * bonusSpeed counts tenths of a point: stats[13] 5 with bonusSpeed 15 gives (50+15)/10 = 6.
     * computeHit uses it as the physical critical chance in percent.
     */
    public final int getAccuracy() {
        return ( this.stats[13] * 10 + this.bonusSpeed ) /
               10;
    }

    /**
     * Same tenths scaling on stats[14]. computeHit uses it as the magic critical chance, and
     * finishTurn uses it as the chance to double a revive.
     */
    public final int getEvasion() {
        return ( this.stats[14] * 10 + this.bonusSpeed ) /
               10;
    }

    /**
     * Returns Integer.MAX_VALUE for skill turns 0 and 4 and for actions -3 and -4. Returns
     * Integer.MIN_VALUE for turns 5 and for actions with no skill outside -5..-1. The remaining
     * cases return a fixed constant plus stats[1], so units that share a constant differ only by
     * stats[1].
     */
    public final int getResistance() {
        int resist = 0;
        Skill skill = Skill.findSkill( this.chosenAction );

        if (skill == null) {
            switch ( this.chosenAction ) {

                // Empty on purpose: chosenAction -5 falls through to the -1 case and gets the same value.
                case -5: {
                }

                case -1 : {
                    resist = 117440511 + this.stats[1];

                    break;
                }

                case -4 : {
                    resist = 2147483647;

                    break;
                }

                case -3 : {
                    resist = 2147483647;

                    break;
                }

                case -2 : {
                    resist = 134217727 + this.stats[1];

                    break;
                }

                default: {
                    // Any chosenAction with no matching skill and not in -5..-1 falls here, as does skill
                    // turns 5.
                    resist = Integer.MIN_VALUE;

                    break;
                }

            }
        } else {
            // Among the stats[1]-based values, turns 1 uses the largest constant, then 2, then 3.
            // Action -2 matches turns 1, and actions -1 and -5 match turns 2. A turns value
            // outside 0..5 leaves the result at 0.
            switch ( skill.turns ) {
                case 0 : {
                    resist = 2147483647;

                    break;
                }

                case 1 : {
                    resist = 134217727 + this.stats[1];

                    break;
                }

                case 2 : {
                    resist = 117440511 + this.stats[1];

                    break;
                }

                case 3 : {
                    resist = 100663295 + this.stats[1];

                    break;
                }

                case 4 : {
                    resist = 2147483647;

                    break;
                }

                case 5 : {
                    resist = Integer.MIN_VALUE;

                    break;
                }

                default : {
                    break;
                }

            }
        }

        return resist;
    }

    // Integer square root, 0 for negative input
    private static long isqrt(long S) {
        if ( S < 0L ) {
            return 0L;
        }

        // Bit-by-bit square root: B walks down the even powers of two from 2^62 while t collects
        // the root. The result is the floor, so 100 gives 10 and 1000 gives 31.
        long B = 4611686018427387904L;
        long t = 0L;

        while ( B > 0L ) {
            if ( S >= t + B ) {
                S -= t + B;
                t = ( t >> 1 ) + B;
            }
            else {
                t >>= 1;
            }

            B >>= 2;
        }

        return t;
    }

    /**
     * A single percent roll on computeHitChance(attackType).
     */
    public final boolean rollHit(int evadePenalty, int attackType) {
        int chance = this.computeHitChance( attackType );

        return Dice.chance( chance );
    }

    /**
     * Starts at 95, subtracts (target stats[1] * 8) / (100 + target level), then moves by 2 *
     * (isqrt(4 + gap) - 2) against the unit with the higher stats[1]. Equal values shift nothing.
     * Example: this 10 against target 20 at level 10 gives 95 - 160/110 - 2 = 92; swapped, it
     * gives 95 - 0 + 2 = 97.
     */
    public final int computeHitChance(int attackType) {
        // Sign of the stats[1] difference between target and this unit
        int speedDiff = ( this.target.stats[1] - this.stats[1] >= 0 ) ? 1 : -1;

        int absDiff = ( this.target.stats[1] - this.stats[1] ) * speedDiff;
        int chance = 95 - ( this.target.stats[1] << 3 ) /
                     ( 100 + this.target.level ) -
                     ( speedDiff << 1 ) *
                     ( ( (int) isqrt( (long) ( 4 + absDiff ) ) ) -
                       2 );

        // Physical attacks add this unit's stats[10] and magic attacks add stats[11]. Both are 0
        // after initStats and change only through modifyStats.
        switch ( attackType ) {
            case 0 : {  // physical
                chance += this.stats[10];

                break;
            }

            case 1 : {  // magic
                chance += this.stats[11];

                break;
            }

        }

        // The target's stats[12] is subtracted before the first cap. The cap is applied again
        // after the flat bonusHit and the target's bonusDodge. There is no lower bound, so the
        // result can be negative.
        chance -= ( this.target.stats[12] );

        if ( chance > 100 ) {
            chance = 100;
        }

        // Apply this unit's and the target's bonuses
        chance += this.bonusHit;
        chance -= this.target.bonusDodge;

        if ( chance > 100 ) {
            chance = 100;
        }

        return chance;
    }

    /**
     * Roll a chance that falls with the level gap to enemyLevel and grows with the round.
     */
    public final boolean rollChance(int enemyLevel, int round) {
        // Example: enemyLevel 5 at level 3 gives 10 - 6 + 10 = 14, so 100/14 = 7%. Round 3 adds
        // 10*2*2 = 40 for 47%.
        int atkLvl = ( enemyLevel << 1 ) - ( 2 * this.level ) + 10;

        // When this unit is 5 or more levels above enemyLevel, the divisor drops to 0 or below and
        // is clamped to 1, which gives 100 before the round term.
        if ( atkLvl < 1 ) {
            atkLvl = 1;
        }

        int chance = 100 / atkLvl + 10 * ( round - 1 ) *
                     ( round - 1 );

        return ( Dice.chance( chance ) != false );
    }

    /**
     * 12, 13 and 15 are the three statuses that setCurrentEffect will not replace.
     */
    public final boolean isOutOfFight() {
        return ( this.currentAction == 12 || this.currentAction == 13 ||
                 this.currentAction == 15 );
    }

    public final boolean hasEscaped() {
        return ( this.currentAction == 13 );
    }

    public final boolean isCaptured() {
        return ( this.currentAction == 15 );
    }

    public final boolean isKnockedOut() {
        return ( this.currentAction == 12 );
    }

    /**
     * amount is added, so damage arrives as a negative number and a positive amount heals up to
     * max HP. Status 12 is set when HP falls from above 0 to 0 or below, or goes below 0 even from
     * 0. Example: 10 HP with -15 sets status 12 and leaves hp at 0, while 0 at 0 HP sets nothing.
     */
    public final void takeDamage(int amount) {
        int oldHp = this.hp;
        this.hp += amount;

        if ( this.hp > this.stats[15] ) {
            this.hp = this.stats[15];
        }

        if ( this.hp <= 0 ) {
            if ( oldHp > 0 || this.hp < 0 ) {
                this.setCurrentEffect( 1, 12, 0, 0, 0, 0, 0 );
            }

            this.hp = 0;
        }
    }

    /**
     * Signed like takeDamage, but MP just stops at 0 or at max MP, with no status change.
     */
    public final void drainMp(int amount) {
        this.mp += amount;

        if ( this.mp > this.stats[16] ) {
            this.mp = this.stats[16];
        }

        if ( this.mp <= 0 ) {
            this.mp = 0;
        }
    }

    /**
     * Adds the deltas straight into the derived stat slots. initStats and reapplyStats rebuild
     * slots 4..16 from the base attributes, so these changes last only until the next of those
     * calls.
     */
    public final void modifyStats(int magicAtkDelta, int magicDefDelta, int physAtkDelta, int physDefDelta, int accuracyDelta,
                                        int evasionDelta, int hitDelta, int blockDelta, int defenseDelta, int resistDelta, int maxHpDelta, int maxMpDelta) {
        stats[4] += magicAtkDelta;
        stats[5] += magicDefDelta;
        stats[6] += physAtkDelta;
        stats[7] += physDefDelta;
        stats[8] += accuracyDelta;
        stats[9] += evasionDelta;
        stats[10] += blockDelta;
        stats[11] += blockDelta;
        stats[12] += hitDelta;
        stats[13] += defenseDelta;
        stats[14] += resistDelta;
        stats[15] += maxHpDelta;
        stats[16] += maxMpDelta;
    }

    /**
     * Current statuses 2, 4 to 7, 12, 13 and 15 block acting. 0, 1, 3, 8 to 11, 14 and any other
     * code allow it.
     */
    public final boolean isActionUsable() {
        boolean can = true;

        switch ( this.currentAction ) {
            case 0 :
            case 1 :
            case 3 :
                can = true;

                break;

            case 2 :
            case 4 :
            case 5 :
            case 6 :
            case 7 :
                can = false;

                break;

            case 8 :
            case 9 :
            case 10 :
            case 11 :
                can = true;

                break;

            case 12 :
            case 13 :
            case 15 :
                can = false;

                break;

            case 14 :
                can = true;
                break;
            default : {
                break;
            }

        }

        return can;
    }

    /**
     * frameIdx indexes frameSeq, which setFrames must have set.
     */
    public void setFrame(byte frameIdx)
    {
        currentFrame  = frameSeq[frameIdx];
    }

    /**
     * frames must hold at least one entry, because the first one becomes currentFrame at once.
     */
    public final void setFrames(byte[] frames)
    {
        this.frameSeq = frames;
        frameIndex    = 0;
        currentFrame  = frameSeq[frameIndex];
    }

    /**
     * Both step markers reset to -1; the melee strike in processActions starts them at step 0.
     */
    public final void setCounterFrames(byte[] counterFrames)
    {
        this.counterFrames = counterFrames;
        stepIndex          = -1;
        hitFrame           = -1;
    }

    /**
     * Popup offsets and flashPhase advance inside this method, so the speed of the popup animation
     * follows the paint rate.
     */
    public void paintSprite(Graphics g) {
        // Name above the sprite
        if ( this.talkStep == 0 && this.floatPopups.size() == 0 &&
             this.showName) {
            // The name sits 5 pixels above the sprite top, centred on the frame width. x is
            // clamped at 0, and the text is pushed down to lineHeight if it would leave the top.
            int baseY = this.posY - this.getFrameHeight( 0 ) - 5;
            int nameW = Config.font.stringWidth( this.name );
            int baseX;

            if ( ( baseX = this.posX - ( nameW - this.getFrameWidth( 0 ) ) / 2 ) < 0 ) {
                baseX = 0;
            }

            g.setFont( Config.font );

            int nameColor = 16776960;

            // Mode 1 units use a second name color.
            if ( this.mode == 1 ) {
                nameColor = 13369344;
            }

            if ( baseY - Config.lineHeight < 0 ) {
                baseY = Config.lineHeight;
            }

            Dice.drawText( g, this.name, baseX, baseY, 20 | 16, nameColor );
        }

        // Floating text popups
        for ( int i = 0 ; i < this.floatPopups.size() ; i++ ) {
            Object[] popup = (Object[]) this.floatPopups.elementAt( i );
            String text = (String) popup[0];
            short offset = ( (Short) popup[1] ).shortValue();

            // A popup at offset 0 is skipped while flashPhase is non-zero, so a new popup blinks
            // before it starts rising. flashPhase advances once per drawn popup and wraps at
            // blinkDuration / 2.
            if ( offset == 0 && flashPhase != 0 ) {
                continue;
            }

            int color = (Integer) popup[2];
            int pw = Config.font.stringWidth( text );
            int x = this.posX + ( this.getFrameWidth( 0 ) - pw ) / 2;

            if ( x < 0 ) {
                x = 0;
            }

            if ( x + pw > Dice.screenWidth ) {
                x = Dice.screenWidth - pw;
            }

            g.setFont( Config.font );
            Dice.drawText( g, text,
                               x,
                               (short) ( this.posY - Dice.focusedUnit.getFrameHeight( 0 ) + 10 ) + offset,
                               20 | 16, color );
            offset--;
            ++flashPhase;

            if ( flashPhase == blinkDuration / 2 ) {
                flashPhase = 0;
            }

            popup[1] = new Short( offset );
            this.floatPopups.setElementAt( popup, i );
        }

        // Removal runs backwards so the remaining indices stay valid. A popup goes after
        // blinkDuration + 1 paints, once |offset| exceeds blinkDuration.
        for ( int i = this.floatPopups.size() - 1 ; i >= 0 ; i-- ) {
            Object[] popup = (Object[]) this.floatPopups.elementAt( i );
            short offset = (Short) popup[1];

            if ( Math.abs( offset ) > blinkDuration ) {
                this.floatPopups.removeElementAt( i );
                flashPhase = 0;
            }
        }

        // With no popups left, flashPhase restarts at 0, so the next popup is visible at offset 0.
        if ( this.floatPopups.size() == 0 && flashPhase != 0 ) {
            flashPhase = 0;
        }

        if ( this.showBars ) {
            int barH = 3;
            int maxW = 20;
            // Scaling by 1000 first keeps precision. displayHp 55 of max 110 gives 55000/110 =
            // 500, times 20 = 10000, so 10 pixels. Max HP must be non-zero here.
            int hpFill = this.displayHp * 1000 / this.stats[15] * maxW;
            int hpPixels = hpFill / 1000;
            int topY = this.posY + 3;
            int leftX = this.posX + ( this.getFrameWidth( 0 ) - maxW ) / 2;

            g.setColor( 16777215 );
            g.fillRect( leftX, topY, maxW, barH );

            // Each of the three rows takes its own color from Pet's table; an empty bar shows only
            // the background.
            if ( hpPixels != 0 ) {
                for ( int row = 0; row < barH; row++) {
                    g.setColor( Pet.hpBarColors[row] );
                    g.drawLine( leftX, topY + row, leftX + hpPixels,
                                   topY + row );
                }
            }

            // A separator line sits under the HP bar, and the MP bar starts one pixel below it
            // with the same geometry.
            g.setColor( 0 );
            g.drawLine( leftX, topY + barH, leftX + maxW - 1,
                           topY + barH );

            int mpFill = this.displayMp * 1000 / this.stats[16] * maxW;
            int mpPixels = mpFill / 1000;
            int mpTopY = topY + barH + 1;

            g.setColor( 16777215 );
            g.fillRect( leftX, mpTopY, maxW, barH );

            if ( mpPixels != 0 ) {
                for ( int row = 0; row < barH; row++) {
                    g.setColor( Pet.mpBarColors[row] );
                    g.drawLine( leftX, mpTopY + row, leftX + mpPixels,
                                   mpTopY + row );
                }
            }
        }
    }

    /**
     * Draws the running overlay animation and the talk image; both depend on state set by
     * processActions.
     */
    public final void paintOverlay(Graphics g) {
        // Draw the current effect animation frame
        if ( this.frames != null ) {
            // The tile shown is frames[actionState - 1], so it follows the event's tick count. A
            // count past the group's length shows the first tile.
            int frameIdx = this.actionState - 1;

            if ( frameIdx >= this.frames.length ) {
                frameIdx = 0;
            }

            short[] frameAnchors;

            // The overlay is placed so that the tile's anchor point lands on the current sprite
            // frame's anchor. Without frame rectangles, the anchor defaults to 2 pixels up and
            // left of the sprite centre.
            if ( this.getSprite().frameRects != null &&
                 this.getSprite().frameRects[this.currentFrame] != null ) {
                frameAnchors = this.getSprite().frameRects[this.currentFrame];
            }
            else {
                frameAnchors = new short[] {
                    (short) ( this.getWidth() / 2 - 2 ), (short) ( this.getHeight() / 2 - 2 )
                };
            }

            short[] tileAnchors = Dice.effectSprite.frameRects[this.frames[frameIdx]];
            int drawOffX = 0;
            int drawOffY = 0;

            if ( frameAnchors != null && tileAnchors != null ) {
                drawOffX = this.posX + frameAnchors[0] -
                           tileAnchors[0];
                drawOffY = this.posY - this.getHeight() +
                           frameAnchors[1] -
                           tileAnchors[1];
            }

            // -1 marks an unset path. The first drawn position becomes the path start. The
            // effect is drawn at the path position, which a projectile moves each tick.
            if ( this.pathX == -1 ) {
                this.pathX = (short) drawOffX;
            }

            if ( this.pathY == -1 ) {
                this.pathY = (short) drawOffY;
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT, and the path position is used in place of
            // the anchor offset once it is set.
            Dice.effectSprite.draw( g, this.frames[frameIdx], this.pathX, this.pathY, 20 );
        }

        // Draw the talk image above the sprite
        if ( this.talkStep != 0 ) {
            // Talk images use frame group 2, and a talkStep above that group's length draws
            // nothing.
            byte[] family = getFrameTable()[2];

            if ( family.length >= this.talkStep &&
                 this.talkStep > 0 ) {
                int pw = Dice.effectSprite.getTileWidth( family[this.talkStep - 1] );

                int px = this.posX + ( this.getFrameWidth( 0 ) - pw ) / 2;
                int py = this.posY - this.getFrameHeight( 0 ) - 5;

                // The image bobs by 2 pixels, switching every 3 ticks of Dice.lastTick; anchor 36
                // is Graphics.BOTTOM | Graphics.LEFT.
                if ( ( Dice.lastTick / 3L % 2L ) == 0L ) {
                    py += 2;
                }

                Dice.effectSprite.draw( g, family[this.talkStep - 1], px, py, 36 );
            }
        }
    }

    public abstract short getWidth();
    public abstract short getHeight();

    public abstract short getFrameWidth(int dir);
    public abstract  short getFrameHeight(int dir);

    /**
     * Returns the home position for an actionIndex; event type 3 walks there.
     */
    public  abstract short getStepX(int action);

    public abstract  short getStepY(int action);

    /**
     * processActions passes 0 when an attack starts or a walk arrives, 1 while moving, 2 when
     * striking or launching, 3 on a hit reaction and 4 while walking home.
     */
    public abstract  void setState(int newState);

    public abstract   void   playAnimation(int typeIndex, boolean looping);

    /**
     * Animation sub-type 4 clears dying again and restores the bars.
     */
    public final void startDeath() {
        this.dying = true;
        this.playAnimation( 5  , true );
    }

    /**
     * Takes one computeStep toward the point. Callers repeat it each tick until posX and posY
     * equal the point.
     */
    private void moveTo(int targetX, int targetY) {
        int[] pos = computeStep( this.posX, this.posY, targetX, targetY, 12 );
        this.posX = (short) pos[0];
        this.posY = (short) pos[1];
    }

    // Step of at most 200 per axis toward the target, scaled along the longer axis
    private static int[] computeStep(int curX , int curY , int tx , int ty , int speedDiv) {
        // The longer axis moves up to 200 and the shorter one in proportion, using a 10000
        // fixed-point ratio; each axis is then clamped to the remaining distance so it lands
        // exactly. Example: from (0,0) to (300,100), stepY = 100 * (2000000/300 = 6666) / 10000 =
        // 66, giving (200,66). The next call clamps to the remaining 100 and 34 and reaches
        // (300,100).
        int dx = Math.abs( tx - curX );
        int dy = Math.abs( ty - curY );
        int stepX = 200;
        int stepY = 200;

        if ( dx >= dy && dx != 0 ) {
            stepY = dy * ( ( 200 * 10000 ) /
                           Math.abs( dx ) ) /
                    10000;
        }

        if ( dx < dy && dy != 0 ) {
            stepX = dx *
                    ( ( stepY * 10000 ) /
                      Math.abs( dy ) ) /
                    10000;
        }

        // Ensure step doesn't overshoot target
        if ( Math.abs( dx ) < stepX ) {
            stepX = Math.abs( dx );
        }

        if ( Math.abs( dy ) < stepY ) {
            stepY = Math.abs( dy );
        }

        // Apply sign
        if ( tx - curX < 0 ) {
            stepX = -stepX;
        }

        if ( ty - curY < 0 ) {
            stepY = -stepY;
        }

        return new int[] {
                   curX + stepX, curY + stepY
               };
    }

    /**
     * Appends to the back of the queue, so events run in the order they were added.
     */
    public final void addEvent(Object[] event) {
        this.actionQueue.addElement( event );
    }

    /**
     * A new popup starts at offset 0, where it blinks before it begins to rise.
     */
    public final void addFloatingText(String text, int color) {
        this.floatPopups.addElement( new Object[] {
                                 text, new Short( (short) 0 ),
                                         new Integer( color )
                                     } );
    }

    private byte[][] getFrameTable() {
        byte[][] table;

        if ( this.facing == 2
           ) {
            table = altFrameTable;
        }
        else {
            table = frameTable;
        }

        return table;
    }

    /**
     * Starts frame group 'group' at the given path position; -1 leaves the position for
     * paintOverlay to fill from the anchors.
     */
    private void setPath(int group, short startX, short startY) {
        this.frames = getFrameTable()[group];
        this.pathX = startX;
        this.pathY = startY;
    }

    /**
     * Returns the first tile index of a frame group; the projectile uses it to size itself.
     */
    private int getFirstFrame(int frameIdx, int offsetLeft) {
        byte[][] table = this.getFrameTable();
        int firstFrame = table[frameIdx][0];

        return firstFrame;
    }

    /**
     * Animations compare this length with actionState to finish. A negative group gives -1, which
     * actionState never reaches because it starts at 0 and only grows.
     */
    private int getFrameLength(int groupIndex) {
        byte[][] table = getFrameTable();

        if (groupIndex < 0 || groupIndex > table.length) {
            return -1;
        } else {
            return table[groupIndex].length;
        }
    }

    /**
     * Setting both path coordinates to -1 marks them unset for the next setPath or paintOverlay.
     */
    public final void clearPath() {
        this.frames = null;
        this.pathX = -1;
        this.pathY = -1;
    }

    /**
     * Drops every queued battle event, as on leaving a battle.
     */
    public final void resetPose() {
        this.actionQueue.removeAllElements();
    }

    /**
     * Prefixes data with the type as a Byte: makeEvent(7, {a, b}) gives {7, a, b}, and null data
     * gives just {type}.
     */
    public static final Object[] makeEvent(byte type, Object[] data) {
        Object[] event = new Object[( data == null ) ? 1 : data.length + 1];
        event[0] = new Byte( type );

        if ( data != null ) {
            System.arraycopy( data, 0, event, 1, data.length );
        }

        return event;
    }

    /**
     * Runs one tick of the action at the head of the queue.
     * Returns true when the queue is empty.
     */
    public final boolean processActions() {
        // Returns true only when the queue was already empty at the start of the call; a tick that
        // removes the last event still returns false.
        if ( this.actionQueue.size() == 0 ) {
            return true;
        }

        // Event types: 0 and 1 attack, 2 approach, 3 walk home, 6 timed animation, 7 hit reaction,
        // 8 move to a point, 9 disable acting, 100 wait. Types 0, 1 and 7 are rewritten in place
        // as type 6 events and start running on the next tick.
        Object[] action = (Object[]) this.actionQueue.elementAt( 0 );
        byte actionType = ( (Byte) action[0] ).byteValue();
        Object[] args = null;

        switch ( actionType ) {
            case 0 :
            case 1 : {  // attack: turned into a type 6 animation event
                this.setState( 0 );

                BattleUnit targetUnit = (BattleUnit) action[1];
                int hitResult = ( (Integer) action[2] ).intValue();
                // Once case 6 strips the first two entries, args[0] is the target, args[1] the hit
                // result and args[2] the miss text or action[4], which the strike reads as damage.
                // args[4] is action[5], which the strike sends on as the MP change, and args[6] is
                // action[6], the status shown at the end of the knock-back.
                Object[] attackDef = new Object[9];
                attackDef[0] = new Byte( (byte) 6 );
                attackDef[1] = actionType == 0 ? new Byte( (byte) 0 ) : new Byte( (byte) 1 );
                attackDef[2] = targetUnit;
                attackDef[3] = new Integer( hitResult );

                // hitResult 1 means a miss: the strike then only shows a popup, so slots 6 and 7
                // stay null.
                if ( hitResult == 1 ) {
                    attackDef[4] = "miss";
                    attackDef[5] = new Integer( 255 );
                }
                else {
                    int homeSlot = ( (Integer) action[3] ).intValue();
                    int dmgType = ( (Integer) action[4] ).intValue();
                    int maxHp = ( (Integer) action[5] ).intValue();
                    attackDef[4] = new Integer( dmgType );
                    // homeSlot 1 picks a different pair of popup colors for the damage number and
                    // the MP number.
                    attackDef[5] = new Integer( homeSlot==1 ? 16711680 : 16776960 );
                    attackDef[6] = new Integer( maxHp );
                    attackDef[7] = new Integer( homeSlot==1 ? 255 : 16776960);
                }

                attackDef[8] = action[6];
                this.actionQueue.setElementAt( attackDef, 0 );
                // actionState restarts at 0 so the strike's setup branch runs on the next tick.
                this.actionState = 0;

                break;
            }

            case 2 : {  // move next to the target
                this.setState( 1 );

                BattleUnit targetUnit = (BattleUnit) action[1];
                boolean moved;

                // A unit already on the target's exact spot counts as arrived.
                if ( targetUnit.posX == this.posX &&
                     targetUnit.posY == this.posY ) {
                    moved = true;
                }
                else {
                    int destX;
                    // The destination is beside the target: on its left when the target faces 2,
                    // otherwise on its right, with 10 extra pixels of space for units that have
                    // counter frames.
                    if ( targetUnit.facing == 2 ) {
                        destX = (short) ( targetUnit.posX - this.getWidth() );

                        if ( this.counterFrames != null ) {
                            destX -= 10;
                        }
                    }
                    else {
                        destX = (short) ( targetUnit.posX + targetUnit.getWidth() );

                        if ( this.counterFrames != null ) {
                            destX += 10;
                        }
                    }

                    short destY = targetUnit.posY;
                    moveTo(   destX, destY );
                    // The event stays at the head until moveTo lands exactly on the destination.
                    moved = this.posX == destX && this.posY == destY;
                }

                if ( moved) {
                    this.actionQueue.removeElementAt( 0 );
                }

                break;
            }

            case 3 : {  // walk back to the home position
                this.setState( 4 );

                // The home position comes from the subclass for the current actionIndex.
                short walkX = this.getStepX(  this.actionIndex ) ;

                short walkY = this.getStepY( this.actionIndex );
                this.moveTo( walkX, walkY );
                boolean arrived = ( this.posX == walkX &&
                                    this.posY == walkY );

                if ( arrived ) {
                    this.setState( 0 );  // back to idle
                    this.actionQueue.removeElementAt( 0 );
                }

                break;
            }

            case 6 : {  // animation step
                byte typeIndex = ( (Byte) action[1] ).byteValue();
                // args drops the type and the sub-type, so args[0] is the first payload entry.
                args = new Object[action.length - 2];

                if ( args.length > 0 ) {
                    System.arraycopy( action, 2, args, 0, args.length );
                }

                byte mt = typeIndex;
                BattleUnit self = this;

                switch ( mt ) {
                    case 0 : {  // melee strike
                        BattleUnit atkUnit = (BattleUnit) args[0];

                        // On the first tick the unit enters state 2 and, if it has counter frames,
                        // starts at step 0 and records that step's frame.
                        if ( self.actionState == 0 ) {
                            self.setState( 2 );

                            if ( self.counterFrames != null ) {
                                self.stepIndex = 0;
                                self.hitFrame = self.counterFrames[self.stepIndex];
                            }

                            break;
                        }

                        // With counter frames, the hit lands when stepIndex equals length -
                        // length/3, for example step 4 of 6.
                        if ( self.counterFrames != null &&
                             self.stepIndex ==
                             self.counterFrames.length -
                             self.counterFrames.length /
                             3 ) {
                            int hitType = ( (Integer) args[1] ).intValue();

                            // A miss shows args[2] as text on the target. A hit with non-zero
                            // damage queues a type 7 hit reaction on the target carrying the
                            // damage text, both colors, the signed damage, the status value and
                            // the MP change.
                            if ( hitType == 1 ) {
                                atkUnit.addFloatingText( (String) args[2],
                                                         ( (Integer) args[3] ).intValue() );
                            }
                            else {
                                int damage = ( (Integer) args[2] ).intValue();
                                int healMp = ( (Integer) args[4] ).intValue();

                                if ( damage != 0 ) {
                                    atkUnit.addEvent( makeEvent( (byte) 7,
                                                       new Object[] {
                                                           String.valueOf( Math.abs(damage) ),
                                                                        args[3], new Integer( damage ),
                                                                args[6], args[5], new Integer( healMp )
                                                       } ) );
                                }
                            }

                            break;
                        }

                        // Units in modes 1, 3 and 4 finish once more than 5 ticks have passed and
                        // apply the hit at that moment; units with counter frames finish on their
                        // last step.
                        if ( ( self.mode == 1 && self.actionState > 5 ) ||
                             ( ( self.mode == 3 ||
                                 self.mode == 4 ) &&
                               self.actionState > 5 ) ||
                             ( self.counterFrames != null &&
                               self.stepIndex ==
                               self.counterFrames.length - 1 ) ) {
                            if ( ( self.mode == 1 &&
                                   self.actionState > 5 ) ||
                                 ( ( self.mode == 3 ||
                                     self.mode == 4 ) &&
                                   self.actionState > 5 ) ) {
                                int hitType = ( (Integer) args[1] ).intValue();

                                if ( hitType == 1 ) {
                                    atkUnit.addFloatingText( (String) args[2],
                                                             ( (Integer) args[3] ).intValue() );
                                }
                                else {
                                    int animMaxHp = ( (Integer) args[2] ).intValue();
                                    int animMaxMp = ( (Integer) args[4] ).intValue();

                                    if ( animMaxHp != 0 ) {
                                        atkUnit.addEvent( makeEvent( (byte) 7,
                                                               new Object[] {
                                                                   String.valueOf( Math.abs(animMaxHp) ),
                                                                                args[3], new Integer( animMaxHp ),
                                                                        args[6], args[5], new Integer( animMaxMp )
                                                               } ) );
                                    }
                                }
                            }

                            // The path and step markers are cleared before completeAction pops
                            // this event, and state 0 is set last.
                            self.clearPath();

                            self.stepIndex = self.hitFrame = -1;
                            self.completeAction();
                            self.setState( 0 );
                        }

                        break;
                    }

                    case 1 : {  // projectile flying to the target
                        BattleUnit atkTarget = (BattleUnit) args[0];
                        int cw;
                        int ch;

                        // Without an effect sprite, the projectile is treated as 0 by 0.
                        if ( Dice.effectSprite == null ) {
                            cw = ch = 0;
                        }
                        else {
                            cw = Dice.effectSprite.getTileWidth( self.getFirstFrame( 1, 0 ) );
                            ch = Dice.effectSprite.getTileHeight( self.getFirstFrame( 1, 0 ) );
                        }

                        if ( self.actionState == 0 ) {
                            self.setState( 2 );

                            // The projectile starts at this unit's right edge, or one tile width
                            // left of it when facing 2, at about mid-height of the sprite.
                            short startX = (short) ( self.posX +
                                                     ( ( self.facing == 2 ) ? ( -cw ) : ( (int) self.getWidth() ) ) );

                            short startY = (short) ( self.posY - self.getHeight() +
                                                     ch +
                                                     ( self.getHeight() - ch ) / 2 );
                            self.setPath( 1, startX, startY );
                            // displayMp is synced at launch, so the MP bar drops when the spell
                            // leaves rather than when it lands.
                            self.displayMp = self.mp;

                            break;
                        }

                        // The aim point is near the middle of the target. The path moves by
                        // computeStep each tick until it matches the aim point exactly.
                        int tx = atkTarget.posX +
                                 ( ( atkTarget.facing == 2 ) ? ( -cw / 2 ) : ( atkTarget.getWidth() / 2 ) );

                        int ty = atkTarget.posY - atkTarget.getHeight() +
                                 ch +
                                 ( atkTarget.getHeight() - ch ) / 2;
                        int[] prPos = computeStep( self.pathX, self.pathY, tx, ty, 12 );
                        self.pathX = (short) prPos[0];
                        self.pathY = (short) prPos[1];
                        boolean reached = self.pathX == tx &&
                                          self.pathY == ty;

                        if ( reached ) {
                            BattleUnit chargeTarget = (BattleUnit) args[0];
                            int hitType = ( (Integer) args[1] ).intValue();

                            if ( hitType == 1 ) {
                                chargeTarget.addFloatingText( (String) args[2],
                                                              ( (Integer) args[3] ).intValue() );
                            }
                            else {
                                int damage = ( (Integer) args[2] ).intValue();

                                // A projectile hit queues the same type 7 hit reaction as melee,
                                // but with an MP change of 0.
                                if ( damage != 0 ) {
                                    chargeTarget.addEvent( makeEvent( (byte) 7,
                                                               new Object[] {
                                                                   String.valueOf( Math.abs(damage) ),
                                                                                args[3], new Integer( damage ),
                                                                        args[6], args[5], new Integer( 0 )
                                                               } ) );
                                }
                            }

                            self.clearPath();
                            self.completeAction();
                        }

                        break;
                    }

                    case 2 : {
                        // Sets talkStep on another unit and finishes within the same tick.
                        BattleUnit talkUnit = (BattleUnit) args[0];
                        talkUnit.talkStep = ( (Integer) args[1] ).byteValue();
                        self.displayMp = self.mp;
                        self.completeAction();

                        break;
                    }

                    case 3 : {  // HP/MP gain animation
                        if ( self.actionState == 0 ) {
                            // Plays group 3 from 5 pixels below the sprite position.
                            self.setPath( 3, self.posX, (short) ( self.posY + 5 ) );

                            break;
                        }

                        // On the last frame (tick 4 for this group), the gains appear as popups
                        // and are added to the display values, capped at max HP and MP; hp and mp
                        // themselves are not changed here.
                        if ( self.actionState == self.getFrameLength( 3 ) ) {
                            int hpGain = ( (Integer) args[0] ).intValue();
                            int hpColor = ( (Integer) args[1] ).intValue();

                            if ( hpGain != 0 ) {
                                self.addFloatingText( String.valueOf( hpGain ), hpColor );
                                self.displayHp += hpGain;

                                if ( self.displayHp > self.stats[15] ) {
                                    self.displayHp = self.stats[15];
                                }
                            }

                            int mpGain = ( (Integer) args[2] ).intValue();
                            int mpColor = ( (Integer) args[3] ).intValue();

                            if ( mpGain != 0 ) {
                                self.addFloatingText( String.valueOf( mpGain ), mpColor );
                                self.displayMp += mpGain;

                                if ( self.displayMp > self.stats[16] ) {
                                    self.displayMp = self.stats[16];
                                }
                            }

                            self.clearPath();
                            self.completeAction();
                        }

                        break;
                    }

                    case 4 : {
                        // Group 4 is placed by paintOverlay's anchors through the -1 path. At its
                        // end the bars resync with hp and mp, and the dying flag, bars and frame 0
                        // are restored. Type 104 queues this on another unit.
                        if ( self.actionState == 0 ) {
                            self.setPath( mt, (short) -1, (short) -1 );
                        }
                        else if ( self.actionState == self.getFrameLength( mt ) ) {
                            self.displayHp = self.hp;
                            self.displayMp = self.mp;
                            self.clearPath();
                            self.completeAction();
                            self.dying = false;
                            self.showBars = true;
                            self.setState( 0 );
                            self.currentFrame = 0;
                        }

                        break;
                    }

                    case 5 : {
                        if ( self.actionState == 0 ) {
                            self.setPath( mt, (short) -1, (short) -1 );

                            break;
                        }

                        // At the end of group 5, talkStep takes args[0] and hitType 1 adds a miss
                        // popup. Type 105 queues this with its two values.
                        if ( self.actionState == self.getFrameLength( mt ) ) {
                            self.talkStep = ( (Integer) args[0] ).byteValue();
                            self.clearPath();
                            self.completeAction();
                            int hitType = ( (Integer) args[1] ).intValue();

                            if ( hitType == 1 ) {
                                self.addFloatingText( "miss", 255 );
                            }
                        }

                        break;
                    }

                    case 12 : {
                        // Knock-back: shift posX opposite to facing, slowing each frame
                        int shift = 6 - ( self.actionState << 1 );

                        // The shift per tick for actionState 0 to 4 is 6, 4, 2, 1, 1. Facing 3
                        // moves left and any other facing moves right.
                        if ( shift <= 0 ) {
                            shift = 1;
                        }

                        int shiftDir = ( self.facing == 3 ) ?
                                       ( -1 ) : ( 1 );

                        self.posX += shift * shiftDir;

                        // On the first tick the signed damage is added to displayHp with a floor
                        // of 0, and the MP change is added the same way, each with its own popup.
                        if ( self.actionState == 0 ) {
                            int damage = ( (Integer) args[2] ).intValue();

                            if ( damage != 0 ) {
                                self.displayHp += damage;

                                if ( self.displayHp < 0 ) {
                                    self.displayHp = 0;
                                }

                                self.addFloatingText( (String) args[0],
                                                      ( (Integer) args[1] ).intValue() );
                            }

                            int healMp = ( (Integer) args[5] ).intValue();

                            if ( healMp != 0 ) {
                                self.displayMp += healMp;

                                if ( self.displayMp < 0 ) {
                                    self.displayMp = 0;
                                }

                                self.addFloatingText( String.valueOf( healMp ),
                                                      ( (Integer) args[4] ).intValue() );
                            }
                        }

                        // On frame 4: apply the resulting status and walk back (type 8)
                        if ( self.actionState == 4 ) {
                            // args[3] carries the status to show: 12 starts the death animation
                            // and hides the bars, and any other non-zero value becomes talkStep.
                            int playDeath = ( (Integer) args[3] ).intValue();

                            if ( playDeath == 12 ) {
                                // Death animation
                                self.talkStep = 0;

                                self.startDeath();

                                self.showBars = false;
                            }
                            else if ( playDeath != 0 ) {
                                self.talkStep = (byte)playDeath;
                            }

                            short nowX = self.posX;
                            int offsetX = ( self.facing == 3 ) ?
                                          ( 13 ) : ( -13 );
                            int targetX = nowX + offsetX;
                            Object[] walkAction = makeEvent( (byte) 8,
                            new Object[] {
                                                                    new Integer( targetX ),
                                                                           new Integer( self.posY )
                                                               } );
                            // Inserting at index 1 and then letting completeAction pop this event
                            // makes the walk the next head, so the unit walks 13 pixels back
                            // immediately.
                            self.actionQueue.insertElementAt( walkAction, 1 );
                            self.completeAction();
                        }

                        break;
                    }

                    case 13 : {
                        // Escape result (0 = success)
                        if ( self.actionState < 10 ) {
                            // On even ticks from 0 to 8 a dot is appended to Dice.statusText, five
                            // dots in all. At tick 10 the text is replaced by one of two messages,
                            // chosen by whether args[0] is 0, and at tick 15 the event ends.
                            if ( self.actionState % 2 == 0 ) {
                                Dice.statusText = new StringBuffer().append( Dice.statusText )
                                                              .append( "." ).toString();
                            }
                        }
                        else if ( self.actionState == 10 ) {
                            int escapeResult = ( (Integer) args[0] ).intValue();

                            if ( escapeResult == 0 ) {
                                Dice.statusText = "\u0423\u0441\u043f\u0435\u0448\u043d\u044b\u0439 \u043f\u043e\u0431\u0435\u0433";
                            }
                            else {
                                Dice.statusText = "\u041d\u0435\u0443\u0434\u0430\u0447\u043d\u044b\u0439 \u043f\u043e\u0431\u0435\u0433";
                            }
                        }
                        else if ( self.actionState == 15 ) {
                            self.completeAction();
                        }

                        break;
                    }

                    case 104 : {
                        // Queue animation 4 on the given unit
                        BattleUnit unit = (BattleUnit) args[0];
                        unit.addEvent( makeEvent( (byte) 6,
                                             new Object[] {
                                                 new Byte( (byte) 4 )
                                             } ) );
                        // Both forwarders complete at once, so this unit's queue does not wait for
                        // the other unit's animation.
                        self.completeAction();

                        break;
                    }

                    case 105 : {
                        // Queue animation 5 on the given unit
                        BattleUnit unit = (BattleUnit) args[0];
                        unit.addEvent( makeEvent( (byte) 6,
                                             new Object[] {
                                                 new Byte( (byte) 5 ),
                                                 args[1], args[2]
                                             } ) );
                        self.completeAction();

                        break;
                    }

                    default : {
                        // Other sub-types play frame group mt, which must exist in the table, and
                        // at its end add args[0] and args[1] to displayHp and displayMp.
                        if ( self.actionState == 0 ) {
                            self.setPath( mt, (short) -1, (short) -1 );
                        }
                        else if ( self.actionState == self.getFrameLength( mt ) ) {
                            int healMax = ( (Integer) args[0] ).intValue();
                            int mpHeal = ( (Integer) args[1] ).intValue();
                            self.displayHp += healMax;
                            self.displayMp += mpHeal;
                            self.clearPath();
                            self.completeAction();
                        }

                        break;
                    }

                }

                // Every type 6 tick that does not finish its event advances actionState by one;
                // paintOverlay and the frame-length checks count on this.
                if ( self.firstActionTick ) {
                    self.firstActionTick = false;
                }
                else {
                    self.actionState++;
                }

                break;
            }

            case 7 : {  // hit reaction: turned into a type 6 / 12 event
                this.setState( 3 );

                // Rewrites the reaction as a type 6 event with sub-type 12 by moving action[1..6]
                // into place. Events of 5 entries or fewer get 0 for the last two.
                Object[] hurtDef = new Object[8];
                hurtDef[0] = new Byte( (byte) 6 );
                hurtDef[1] = new Byte( (byte) 12 );
                hurtDef[2] = action[1];
                hurtDef[3] = action[2];
                hurtDef[4] = action[3];
                hurtDef[5] = action[4];

                if (action.length > 5) {
                    hurtDef[6] = action[5];
                    hurtDef[7] = action[6];
                } else {
                    hurtDef[6] = new Integer( 0 );
                    hurtDef[7] = new Integer( 0 );
                }

                this.actionQueue.setElementAt( hurtDef, 0 );
                this.actionState = 0;

                break;
            }

            case 100 : {
                // Wait for the given number of ticks, then remove

                int count = ( (Integer) action[1] ).intValue();

                // The count must start at 1 or more: a count of 3 removes the event on the third
                // tick.
                if ( --count == 0 ) {
                    this.actionQueue.removeElementAt( 0 );
                }
                else {
                    action[1] = new Integer( count );
                }

                break;
            }

            case 8 : {
                // Move unit toward the given position
                this.setState( 1 );  // move animation
                int tx = ( (Integer) action[1] ).intValue();
                int ty = ( (Integer) action[2] ).intValue();
                // Works like event type 3 but with an explicit point; the knock-back queues it to
                // walk back.
                this.moveTo(  tx, ty );
                boolean arrived = ( this.posX == tx &&
                                    this.posY == ty );

                if ( arrived ) {
                    this.setState( 0 );
                    this.actionQueue.removeElementAt( 0 );
                }

                break;
            }

            case 9 : {
                // Disable actions: set canAct=false
                BattleUnit lockUnit = (BattleUnit) action[1];
                // The flag is set on the unit named in the event, which need not be this unit.
                lockUnit.canAct = false;
                this.actionQueue.removeElementAt( 0 );

                break;
            }

        }

        return false;
    }

    /**
     * Removes whatever is at index 0, so it must run while the finished event is still the head.
     * Case 12 relies on this after inserting its walk at index 1.
     */
    private void completeAction()
    {
        firstActionTick = true;
        actionState     = 0;
        actionQueue.removeElementAt( 0 );
    }

}
