/*
 * Resolves turn-based battle actions from a skill table that load reads out of a byte array into a
 * static map keyed by skill code. For each unit, planAction picks an action code and a target.
 * performSkill then pays the MP cost, applies the chosen effect and appends int[16] event records
 * to a shared queue, and triggerSkill applies lasting per-turn HP or MP loss. Hits go through
 * applyEffect for the physical kind or applyAltEffect for the magic kind, and both branch on
 * hit[3] from computeHit, while analyze reports whether a code is usable now and what it aims at.
 * load must run before any lookup, and the four static slot arrays must be set before a status or
 * cover lookup reaches pickSlot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance is one table entry made by load. calcMpCost is its only per-instance behaviour;
 * every other member is static and shared by all callers.
 */
public final class Skill {
    /**
     * Picks the event kind queued when the skill is cast: 0 and 4 give 6, 1 gives 7, 2 gives 8, 3
     * gives 9, and any other value keeps 11.
     */
    public byte category;
    /**
     * Shown by describe; every entry read from one table group carries the same name.
     */
    private String name;
    /**
     * Selector for the switches in performSkill, planAction and analyze, so one number drives
     * targeting, resolution and the usability report together; a value missing from one of those
     * switches falls to that switch's default.
     */
    public byte effect;
    /**
     * Key into the caster's cooldowns table, so skills with the same group share one cooldown
     * entry.
     */
    public byte group;
    /**
     * Value stored under group in the caster's cooldowns after each skill performSkill resolves;
     * analyze treats any stored value above 0 as still waiting.
     */
    public byte cooldown;
    /**
     * Key under which load files the entry in skillsByCode, and the code units hold in skillCodes
     * and chosenAction.
     */
    public short skillCode;
    /**
     * Passed as the strength argument of every status set through setCurrentEffect or
     * setPendingEffect, and appended to the name by describe when asked.
     */
    public byte power;
    /**
     * Its meaning depends on effect: the hit count for 1 and 10, a flat HP amount for 25 to 27, a
     * percent of caster level for 30, 49 and 50, a percent chance for 31, and a divisor for 35 and
     * 41.
     */
    private int amount;
    /**
     * For effects 1 and 10, zero means a fresh random target for each hit. Elsewhere it is handed
     * to addEffect or a status setter unchanged, or negated for 6 and 36, and for 31 it is the
     * pending status length.
     */
    private int extraAmount;
    /**
     * Status length in turns passed to addEffect and the status setters; load replaces values of 0
     * or less with 9999.
     */
    private short effectTurns;
    /**
     * Encoded cost read only by calcMpCost; its sign and the -9999 bound choose the rule.
     */
    private short mpCost;
    /**
     * Percent chance for the extra roll in effects 4, 12, 15 and 17, and the base chance in 13
     * before the level difference is added.
     */
    private byte chance;
    public byte turns;
    public static final String[] categoryNames = { "Mad боевых навыков", "Магия боевых навыков", "Щит против навыки", "Des войны навыки", "Pet навыки" };
    /**
     * Filled only by load and read only by findSkill; an entry whose code repeats an earlier one
     * replaces it.
     */
    private static Hashtable skillsByCode = new Hashtable();
    /**
     * Names for codes with no table entry, read by describe at index -code - 1, so codes -1 to -8
     * map to entries 0 to 7.
     */
    private static String[] effectNames = { "Боевые", "Пункты", "Esc", "Daze", "Хватать ПЭТ", "Навыки промежуточным шагом", "По крови, по мановению волшебной палочки", "Обновить статус" };
    /**
     * In this class these four arrays are read only by pickSlot, which uses this one for scope 0;
     * they must be assigned before any status or cover lookup reaches it.
     */
    public static BattleUnit[] selfSlots;
    /**
     * Read by pickSlot for scope 3.
     */
    public static BattleUnit[] ownerSlots;
    /**
     * Read by pickSlot for both scope 1 and scope 2.
     */
    public static BattleUnit[] allySlots;
    /**
     * Read by pickSlot for scope 4.
     */
    public static BattleUnit[] foeSlots;

    /**
     * Only load creates instances. The power and turns fields are set there from each entry's own
     * bytes after construction, not from these arguments.
     */
    private Skill(final byte category, final String name, final byte effect, final byte turns, final byte power, final byte group, final byte cooldown) {
        super();
        this.category = category;
        this.name = name;
        this.effect = effect;
        this.group = group;
        this.cooldown = cooldown;
    }

    // A non-negative cost is fixed, above -9999 it is a percentage of the caster's level, otherwise all remaining MP.
    private short calcMpCost(final BattleUnit caster) {
        short cost = 0;
        if (this.mpCost >= 0) {
            cost = this.mpCost;
        }
        else if (this.mpCost > -9999) {
            // For example, mpCost -50 at caster level 40 gives 50 * 40 / 100 = 20 MP; the integer
            // result is truncated and cast to short.
            cost = (short)(-this.mpCost * caster.level / 100);
        }
        else {
            // Any value of -9999 or less spends the caster's whole MP pool, read at the moment of
            // the call.
            cost = (short)caster.mp;
            // An empty pool still costs 1, so analyze reports 1 MP missing and planAction will not
            // choose the skill for a unit at 0 MP.
            if (cost <= 0) {
                cost = 1;
            }
        }
        return cost;
    }

    /**
     * Returns null for any code load did not store, so callers that go on to read fields need a
     * code that came from the loaded table.
     */
    public static Skill findSkill(final int skillCode) {
        return (Skill)skillsByCode.get(new Integer(skillCode));
    }

    /**
     * Resolves a stored scope and index pair to a unit: scope 0 reads self slots, 1 and 2 ally
     * slots, 3 owner slots and 4 foe slots. Any other scope gives null, and an index past the
     * chosen array throws.
     */
    private static BattleUnit pickSlot(final int scope, final int index) {
        BattleUnit target = null;
        switch (scope) {
            case 0: {
                target = selfSlots[index];
                break;
            }
            case 1:
            case 2: {
                target = allySlots[index];
                break;
            }
            case 3: {
                target = ownerSlots[index];
                break;
            }
            case 4: {
                target = foeSlots[index];
                break;
            }
            default: {
                break;
            }
        }
        return target;
    }

    /**
     * Resolves the action planAction chose and queues its events. It returns true when the enemy
     * side has no living front-row unit. The early return below comes before the try block, so
     * Dice.rememberScore runs for every other exit, including the basic actions and any exception.
     */
    public static boolean performSkill(final BattleUnit caster, final BattleUnit[] myRow, final BattleUnit[] theirRow, final BattleUnit[] myBack, final BattleUnit[] theirBack, final Vector executionQueue, final int round) {
        final int casterSlot = caster.lane;
        boolean executed = true;
        boolean targetsGone = false;
        // A stored target that has left the fight is replaced by a random living enemy before
        // anything else; when no enemy is left, the turn ends as targets gone.
        if (caster.target != null && caster.target.isOutOfFight()) {
            final Skill skill = findSkill(caster.chosenAction);
            // Effect 27 is left alone because it acts only on a fallen target. A code with no
            // table entry gives a null skill and skips this step, and code -1 repeats the check
            // itself below.
            if (caster.target.isOutOfFight() && skill != null && skill.effect != 27) {
                final BattleUnit newTarget = pickTarget(theirRow, theirBack);
                if (newTarget != null) {
                    caster.setTarget(newTarget, newTarget.lane, 0);
                }
                else {
                    targetsGone = true;
                }
            }
        }
        // This check runs even when the target is fine, so a side whose front row is all out ends
        // the turn before any cost is paid.
        if (pickTarget(theirRow, theirBack) == null) {
            targetsGone = true;
        }
        if (targetsGone) {
            return targetsGone;
        }
        try {
            switch (caster.chosenAction) {
                // Code -5 changes no state. It only reports whether the target has a pending
                // action, with result 0 when it does and 1 when it does not.
                case -5: {
                    final int result = caster.target.hasPendingAction() ? 0 : 1;
                    executionQueue.addElement(newEventRecord(caster.mode, casterSlot, caster.target.mode, caster.targetSlot, caster.chosenAction, 2, 0, 0, 0, result, caster.target.getCurrentAction(), 1, 0, 0, 0, 0));
                    break;
                }
                // Code -4, which planAction sets for a unit that cannot act, queues a kind 11 self
                // event and nothing else.
                case -4: {
                    executionQueue.addElement(newEventRecord(caster.mode, casterSlot, caster.mode, casterSlot, caster.chosenAction, 11, 1, 0, 0, 0, caster.getCurrentAction(), 1, 0, 0, 0, 0));
                    break;
                }
                // Code -3 compares against the highest level among living front-row enemies only,
                // starting from 0, so enemy levels 12 and 20 give 20.
                case -3: {
                    short targetLevel = 0;
                    for (int i = 0; i < theirRow.length; ++i) {
                        if (theirRow[i] != null && !theirRow[i].isOutOfFight() && targetLevel < theirRow[i].level) {
                            targetLevel = theirRow[i].level;
                        }
                    }
                    // The caster targets itself before the roll, so the queued event and any
                    // status go to its own slot. Success (result 0) puts current status kind 13 on
                    // it for one turn.
                    caster.setTarget(caster, casterSlot, 0);
                    final int result = caster.rollChance(targetLevel, round) ? 0 : 1;
                    if (result == 0) {
                        caster.setCurrentEffect(1, 13, 0, 0, 0, caster.mode, caster.lane);
                    }
                    executionQueue.addElement(newEventRecord(caster.mode, casterSlot, caster.mode, casterSlot, caster.chosenAction, 13, 1, 0, 0, result, caster.getCurrentAction(), 1, 0, 0, 0, 0));
                    break;
                }
                // The target uses its item; the item's effect amounts go into the event
                // before usedItem is cleared.
                case -2: {
                    caster.target.usedItem.use(caster.target);
                    final int[] amounts = caster.target.usedItem.getEffectAmounts();
                    executionQueue.addElement(newEventRecord(caster.mode, casterSlot, caster.target.mode, caster.targetSlot, -6, 3, 1, 0, 1, 0, caster.target.getCurrentAction(), 0, 0, 0, amounts[0], amounts[1]));
                    caster.target.usedItem = null;
                    break;
                }
                // Code -1 is the basic physical attack, resolved as type 0 with flags 0.
                case -1: {
                    if (caster.target.isOutOfFight()) {
                        final BattleUnit newTarget = pickTarget(theirRow, theirBack);
                        if (newTarget == null) {
                            targetsGone = true;
                            break;
                        }
                        caster.setTarget(newTarget, newTarget.lane, 0);
                    }
                    applyEffect(caster, casterSlot, executionQueue, 0, 0);
                    break;
                }
                // Any other code is a table skill and continues below.
                default: {
                    executed = false;
                    break;
                }
            }
            // For a basic action executed is still true, so the method returns here and the
            // finally block runs. targetsGone is set only when -1 finds no replacement.
            if (executed || targetsGone) {
                return targetsGone;
            }
            // The code must exist in the table: a null here throws at the category switch, and the
            // finally block still runs.
            final Skill skill = findSkill(caster.chosenAction);
            int triggerEvent = 11;
            switch (skill.category) {
                case 0: {
                    triggerEvent = 6;
                    break;
                }
                case 1: {
                    triggerEvent = 7;
                    break;
                }
                case 2: {
                    triggerEvent = 8;
                    break;
                }
                case 3: {
                    triggerEvent = 9;
                    break;
                }
                case 4: {
                    triggerEvent = 6;
                    break;
                }
                default: {
                    break;
                }
            }
            // The cost is computed once, before MP is drained. castCost keeps it for effect 17,
            // drainMp receives it negated, and the queued event carries it negated as well.
            caster.castCost = skill.calcMpCost(caster);
            caster.drainMp(-caster.castCost);
            executionQueue.addElement(newEventRecord(caster.mode, casterSlot, caster.mode, casterSlot, caster.chosenAction, triggerEvent, 1, 0, 1, 0, caster.getCurrentAction(), 1, 0, -caster.castCost, 0, 0));
            // Every branch falls through to the cooldown update. Branches 11 to 13, 15, 16, 37 and
            // 40 call noTargetLeft but act regardless, so there it only sets the return value;
            // own-side and self branches return false.
            switch (skill.effect) {
                case 1: {
                    // amount is the number of hits; a zero extraAmount picks a new target for every hit
                    boolean noTarget = false;
                    // setChosenAction(-6) runs before the hits, and applyEffect records
                    // attacker.chosenAction in each hit event.
                    caster.setChosenAction(-6);
                    for (int i = 0; i < skill.amount; ++i) {
                        // pickTarget runs on every hit, even when extraAmount keeps the first
                        // target, so it also checks that enemies remain.
                        final BattleUnit newTarget = pickTarget(theirRow, theirBack);
                        if (newTarget == null) {
                            addIdleEvent(caster, casterSlot, executionQueue);
                            noTarget = true;
                            break;
                        }
                        // A non-zero extraAmount keeps the first target for all hits and stops the
                        // chain once that target dies.
                        if (skill.extraAmount == 0) {
                            caster.setTarget(newTarget, newTarget.lane, 0);
                        }
                        else if (caster.target.isOutOfFight()) {
                            addIdleEvent(caster, casterSlot, executionQueue);
                            break;
                        }
                        // A caster killed by a reflected hit stops the chain after an idle event.
                        if (caster.isOutOfFight()) {
                            addIdleEvent(caster, casterSlot, executionQueue);
                            break;
                        }
                        // Only the last hit is queued with flags 0; with amount 3 the flags run 1,
                        // 1, 0.
                        if (i == skill.amount - 1) {
                            applyEffect(caster, casterSlot, executionQueue, 1, 0);
                        }
                        else {
                            applyEffect(caster, casterSlot, executionQueue, 1, 1);
                        }
                    }
                    // When the chain stops because the fixed target or the caster fell, this still
                    // returns false.
                    targetsGone = noTarget;
                    break;
                }
                // Effect 2 adds a status through addEffect on the caster, with extraAmount in two
                // argument slots, and then makes one physical hit on the target.
                case 2: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (!targetsGone) {
                        caster.addEffect(skill.effectTurns, skill.amount, 0, 0, 0, 0, 0, 0, skill.extraAmount, skill.extraAmount, 0, 0, skill.effect);
                        applyEffect(caster, casterSlot, executionQueue, 1, 0);
                    }
                    break;
                }
                // The status is added only while the target is still in the fight, but the hit is
                // made either way.
                case 3: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (!targetsGone) {
                        if (!caster.target.isOutOfFight()) {
                            caster.addEffect(skill.effectTurns, skill.amount, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, skill.effect);
                        }
                        applyEffect(caster, casterSlot, executionQueue, 1, 0);
                    }
                    break;
                }
                case 4: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    // The extra effect is only attempted when applyEffect reports that hit[0]
                    // was 0, and then only with a skill.chance percent roll.
                    if (!targetsGone && applyEffect(caster, casterSlot, executionQueue, 1, 0) && Dice.chance(skill.chance)) {
                        caster.target.setCurrentEffect(skill.effectTurns, 6, skill.power, 0, 0, caster.mode, caster.lane);
                        addPassEvent(caster.target, caster.targetSlot, executionQueue);
                    }
                    break;
                }
                // Effect 5 differs from 2 only in where extraAmount goes among the addEffect
                // arguments: once, in the eighth slot.
                case 5: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (!targetsGone) {
                        caster.addEffect(skill.effectTurns, skill.amount, 0, 0, 0, 0, 0, skill.extraAmount, 0, 0, 0, 0, skill.effect);
                        applyEffect(caster, casterSlot, executionQueue, 1, 0);
                    }
                    break;
                }
                // Effect 6 passes extraAmount negated in the sixth addEffect argument before the
                // hit; effect 36 has the same body.
                case 6: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (!targetsGone) {
                        caster.addEffect(skill.effectTurns, skill.amount, 0, 0, 0, -skill.extraAmount, 0, 0, 0, 0, 0, 0, skill.effect);
                        applyEffect(caster, casterSlot, executionQueue, 1, 0);
                    }
                    break;
                }
                // After the hit the caster takes current status kind 7 for effectTurns turns,
                // announced by a pass event with action -8.
                case 7: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (!targetsGone) {
                        caster.addEffect(skill.effectTurns, skill.amount, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, skill.effect);
                        applyEffect(caster, casterSlot, executionQueue, 1, 0);
                        caster.setCurrentEffect(skill.effectTurns, 7, 0, 0, 0, caster.mode, caster.lane);
                        addPassEvent(caster, casterSlot, executionQueue);
                    }
                    break;
                }
                // Effect 8 only adds the status; apart from the cast event nothing is queued and
                // no hit is made.
                case 8: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (!targetsGone) {
                        caster.addEffect(skill.effectTurns, skill.amount, 0, 0, 0, 0, 0, 0, skill.extraAmount, skill.extraAmount, 0, 0, skill.effect);
                    }
                    break;
                }
                // Effect 9 is shaped like effect 2 but with a magic hit: the amount sits in the
                // third addEffect argument and applyAltEffect resolves the hit.
                case 9: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (!targetsGone) {
                        caster.addEffect(skill.effectTurns, 0, skill.amount, 0, 0, 0, 0, 0, 0, 0, 0, 0, skill.effect);
                        applyAltEffect(caster, casterSlot, executionQueue, 1, 0);
                    }
                    break;
                }
                // Effect 10 repeats effect 1 with magic hits, except that running out of enemies
                // queues no idle event.
                case 10: {
                    boolean noTarget = false;
                    caster.setChosenAction(-6);
                    for (int i = 0; i < skill.amount; ++i) {
                        final BattleUnit newTarget = pickTarget(theirRow, theirBack);
                        if (newTarget == null) {
                            noTarget = true;
                            break;
                        }
                        if (skill.extraAmount == 0) {
                            caster.setTarget(newTarget, newTarget.lane, 0);
                        }
                        else if (caster.target.isOutOfFight()) {
                            addIdleEvent(caster, casterSlot, executionQueue);
                            break;
                        }
                        if (caster.isOutOfFight()) {
                            addIdleEvent(caster, casterSlot, executionQueue);
                            break;
                        }
                        if (i == skill.amount - 1) {
                            applyAltEffect(caster, casterSlot, executionQueue, 1, 0);
                        }
                        else {
                            applyAltEffect(caster, casterSlot, executionQueue, 1, 1);
                        }
                    }
                    targetsGone = noTarget;
                    break;
                }
                // Effect 11 rolls to hit against the target's defense, and a target with pending
                // action 16 (set by effects 31 and 44) always resists. Success sets current status
                // kind 1, one of the two numbers triggerSkill checks through getCurrentAction.
                case 11: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (caster.rollHit(caster.target.getDefense(), 1) && caster.target.getPendingAction() != 16) {
                        caster.target.setCurrentEffect(skill.effectTurns, 1, skill.power, skill.amount, 0, caster.mode, caster.lane);
                        addSingleEvent(caster, casterSlot, 0, executionQueue);
                    }
                    else {
                        addSingleEvent(caster, casterSlot, 1, executionQueue);
                    }
                    break;
                }
                // Two rolls must pass, skill.chance percent and then the hit roll. Kind 5 is the
                // status that applyEffect and applyAltEffect lift from a target they strike.
                case 12: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (Dice.chance(skill.chance)) {
                        if (caster.rollHit(caster.target.getDefense(), 1) && caster.target.getPendingAction() != 16) {
                            caster.target.setCurrentEffect(skill.effectTurns, 5, skill.power, 0, 0, caster.mode, caster.lane);
                            addSingleEvent(caster, casterSlot, 0, executionQueue);
                        }
                        else {
                            addSingleEvent(caster, casterSlot, 1, executionQueue);
                        }
                    }
                    else {
                        addSingleEvent(caster, casterSlot, 1, executionQueue);
                    }
                    break;
                }
                case 13: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    // The chance moves by half the level gap, truncated toward zero. Chance 30
                    // with caster 40 and target 20 gives 40; caster 10 and target 25 gives 30 - 7
                    // = 23. No hit roll is made.
                    if (Dice.chance(skill.chance + (caster.level - caster.target.level) / 2) && caster.target.getPendingAction() != 16) {
                        caster.target.setCurrentEffect(skill.effectTurns, 2, skill.power, skill.amount, skill.extraAmount, caster.mode, caster.lane);
                        addSingleEvent(caster, casterSlot, 0, executionQueue);
                    }
                    else {
                        addSingleEvent(caster, casterSlot, 1, executionQueue);
                    }
                    break;
                }
                // Effect 14 adds the status once, then makes one magic hit on every living
                // front-row enemy. It then hits the back row only if noTargetLeft still finds a
                // living front-row unit.
                case 14: {
                    caster.addEffect(skill.effectTurns, 0, skill.amount, 0, 0, 0, 0, 0, 0, 0, 0, 0, skill.effect);
                    for (int i = 0; i < theirRow.length; ++i) {
                        if (theirRow[i] != null && !theirRow[i].isOutOfFight()) {
                            caster.setTarget(theirRow[i], theirRow[i].lane, 0);
                            applyAltEffect(caster, casterSlot, executionQueue, 1, 0);
                        }
                    }
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (!targetsGone) {
                        for (int i = 0; i < theirBack.length; ++i) {
                            if (theirBack[i] != null && !theirBack[i].isOutOfFight()) {
                                caster.setTarget(theirBack[i], theirBack[i].lane, 0);
                                applyAltEffect(caster, casterSlot, executionQueue, 1, 0);
                            }
                        }
                    }
                    break;
                }
                // Kind 4 is the current status for which planAction sends a unit that cannot act
                // to attack a randomly weighted side.
                case 15: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (Dice.chance(skill.chance) && caster.target.getPendingAction() != 16) {
                        caster.target.setCurrentEffect(skill.effectTurns, 4, skill.power, 0, 0, caster.mode, caster.lane);
                        addSingleEvent(caster, casterSlot, 0, executionQueue);
                    }
                    else {
                        addSingleEvent(caster, casterSlot, 1, executionQueue);
                    }
                    break;
                }
                // Effect 16 acts only on the caster: it adds a status, gives itself current kind 1
                // with extraAmount as its amount, and targets itself for the event.
                case 16: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    caster.addEffect(skill.effectTurns, 0, skill.amount, 0, 0, 0, 0, 0, 0, 0, 0, 0, skill.effect);
                    caster.setCurrentEffect(skill.effectTurns, 1, skill.power, skill.extraAmount, 0, caster.mode, caster.lane);
                    caster.setTarget(caster, caster.lane, 0);
                    addSingleEvent(caster, casterSlot, 0, executionQueue);
                    break;
                }
                // Effect 17 checks the caster's own side. When the skill.chance roll succeeds, the
                // -100 in the sixth argument is left out. The twelfth argument scales with the
                // cost just paid: amount 50 and castCost 30 give 15.
                case 17: {
                    targetsGone = noTargetLeft(caster, myRow, myBack);
                    if (!targetsGone) {
                        if (!Dice.chance(skill.chance)) {
                            caster.addEffect(skill.effectTurns, 0, -100, 0, 0, -100, 0, 0, 0, 0, 0, skill.amount * caster.castCost / 100, skill.effect);
                        }
                        else {
                            caster.addEffect(skill.effectTurns, 0, -100, 0, 0, 0, 0, 0, 0, 0, 0, skill.amount * caster.castCost / 100, skill.effect);
                        }
                        applyAltEffect(caster, casterSlot, executionQueue, 1, 0);
                    }
                    break;
                }
                // Effect 18 points the caster at itself before acting, as do 16, 23, 24, 35, 41 to
                // 44, 46 and 48, so the target planAction chose is replaced.
                case 18: {
                    caster.setTarget(caster, caster.lane, 0);
                    caster.target.addEffect(skill.effectTurns, skill.amount, skill.amount, 0, 0, 0, skill.extraAmount, 0, 0, 0, 0, 0, skill.effect);
                    targetsGone = false;
                    break;
                }
                // Effects 19 to 22, 28, 29 and 45 act on the stored target. For 19 to 22, 28 and
                // 29 planAction picks that target from the caster's own side.
                case 19: {
                    caster.target.setPendingEffect(skill.effectTurns, 14, skill.power, skill.amount, 0, caster.mode, caster.lane);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                case 20: {
                    caster.target.addEffect(skill.effectTurns, 0, 0, 0, 0, 0, 0, 0, -skill.amount, 0, 0, 0, skill.effect);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                case 21: {
                    caster.target.addEffect(skill.effectTurns, 0, 0, 0, 0, 0, 0, 0, 0, -skill.amount, 0, 0, skill.effect);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                case 22: {
                    caster.target.addEffect(skill.effectTurns, 0, 0, 0, 0, 0, 0, 0, -skill.amount, -skill.amount, 0, 0, skill.effect);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                case 23: {
                    caster.setTarget(caster, caster.lane, 0);
                    caster.target.setPendingEffect(skill.effectTurns, 11, skill.power, skill.amount, skill.extraAmount, caster.mode, caster.lane);
                    targetsGone = false;
                    break;
                }
                case 24: {
                    caster.setTarget(caster, caster.lane, 0);
                    caster.target.setPendingEffect(skill.effectTurns, 10, skill.power, skill.amount, skill.extraAmount, caster.mode, caster.lane);
                    targetsGone = false;
                    break;
                }
                // Positive amounts raise HP, as in the counter branch of applyEffect, so effect 25
                // restores skill.amount. A roll against the caster's getEvasion doubles it, for
                // example from 40 to 80, and marks the event with flag 0 instead of 1.
                case 25: {
                    int dmg = skill.amount;
                    if (Dice.chance(caster.getEvasion())) {
                        dmg <<= 1;
                        addAmountEvent(caster, casterSlot, dmg, 0, 0, executionQueue);
                    }
                    else {
                        addAmountEvent(caster, casterSlot, dmg, 0, 1, executionQueue);
                    }
                    caster.target.takeDamage(dmg);
                    targetsGone = false;
                    break;
                }
                // Effect 26 treats every living unit of the caster's own side, front row then back
                // row. The slot given to setTarget is the array index, not the unit's lane.
                case 26: {
                    for (int i = 0; i < myRow.length; ++i) {
                        if (myRow[i] != null && !myRow[i].isOutOfFight()) {
                            int dmg = skill.amount;
                            caster.setTarget(myRow[i], i, 0);
                            if (Dice.chance(caster.getEvasion())) {
                                dmg <<= 1;
                                addAmountEvent(caster, casterSlot, dmg, 0, 0, executionQueue);
                            }
                            else {
                                addAmountEvent(caster, casterSlot, dmg, 0, 1, executionQueue);
                            }
                            myRow[i].takeDamage(dmg);
                        }
                    }
                    for (int i = 0; i < myBack.length; ++i) {
                        if (myBack[i] != null && !myBack[i].isOutOfFight()) {
                            int dmg = skill.amount;
                            caster.setTarget(myBack[i], i, 0);
                            if (Dice.chance(caster.getEvasion())) {
                                dmg <<= 1;
                                addAmountEvent(caster, casterSlot, dmg, 0, 0, executionQueue);
                            }
                            else {
                                addAmountEvent(caster, casterSlot, dmg, 0, 1, executionQueue);
                            }
                            myBack[i].takeDamage(dmg);
                        }
                    }
                    targetsGone = false;
                    break;
                }
                // Effect 27 works only on a target out of the fight: it clears that unit's current
                // status and adds skill.amount HP, doubled on the evasion roll. A living target
                // gets only a status-clear event with result 1.
                case 27: {
                    if (!caster.target.isOutOfFight()) {
                        addStatusClearEvent(caster, casterSlot, 1, executionQueue);
                    }
                    else {
                        caster.target.clearCurrentEffect();
                        int dmg = skill.amount;
                        if (Dice.chance(caster.getEvasion())) {
                            dmg <<= 1;
                            addSkillEvent(caster, casterSlot, dmg, 0, executionQueue);
                        }
                        else {
                            addSkillEvent(caster, casterSlot, dmg, 1, executionQueue);
                        }
                        caster.target.takeDamage(dmg);
                    }
                    targetsGone = false;
                    break;
                }
                case 28: {
                    caster.target.setPendingEffect(skill.effectTurns, 9, skill.power, skill.amount, 0, caster.mode, caster.lane);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                case 29: {
                    caster.target.setPendingEffect(skill.effectTurns, 8, skill.power, skill.amount, 0, caster.mode, caster.lane);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                // The amount is a percent of caster level: amount 150 at level 20 gives 30, then
                // 60 if the roll doubles it.
                case 30: {
                    int dmg = skill.amount * caster.level / 100;
                    if (Dice.chance(caster.getEvasion())) {
                        dmg <<= 1;
                        addAmountEvent(caster, casterSlot, dmg, 0, 0, executionQueue);
                    }
                    else {
                        addAmountEvent(caster, casterSlot, dmg, 0, 1, executionQueue);
                    }
                    caster.target.takeDamage(dmg);
                    targetsGone = false;
                    break;
                }
                // A target showing any current status is reset to kind 0 for one turn. Then an
                // amount percent roll sets pending kind 16 for extraAmount turns; amount 0 skips
                // that roll.
                case 31: {
                    if (!caster.target.isOutOfFight() && caster.target.getCurrentAction() != 0) {
                        caster.target.setCurrentEffect(1, 0, 0, 0, 0, caster.mode, caster.lane);
                        addStatusClearEvent(caster, casterSlot, 0, executionQueue);
                    }
                    if (skill.amount > 0 && Dice.chance(skill.amount)) {
                        caster.target.setPendingEffect(skill.extraAmount, 16, 1, 0, 0, caster.mode, caster.lane);
                        addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    }
                    targetsGone = false;
                    break;
                }
                // Effect 32 makes at most two physical hits on the current target; pickTarget only
                // confirms that enemies remain and does not change the target. The caster's kind 7
                // status for amount turns is set even when the hits stop early.
                case 32: {
                    boolean noTarget = false;
                    caster.setChosenAction(-6);
                    for (int i = 0; i < 2; ++i) {
                        if (pickTarget(theirRow, theirBack) == null) {
                            addIdleEvent(caster, casterSlot, executionQueue);
                            noTarget = true;
                            break;
                        }
                        if (caster.isOutOfFight()) {
                            addIdleEvent(caster, casterSlot, executionQueue);
                            break;
                        }
                        if (i == 1) {
                            applyEffect(caster, casterSlot, executionQueue, 1, 0);
                        }
                        else {
                            applyEffect(caster, casterSlot, executionQueue, 1, 1);
                        }
                    }
                    caster.setCurrentEffect(skill.amount, 7, 0, 0, 0, caster.mode, caster.lane);
                    addPassEvent(caster, casterSlot, executionQueue);
                    targetsGone = noTarget;
                    break;
                }
                case 33: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (!targetsGone) {
                        caster.addEffect(skill.effectTurns, 0, 0, 0, 0, 0, 0, skill.extraAmount, skill.amount, skill.amount, 0, 0, skill.effect);
                        applyEffect(caster, casterSlot, executionQueue, 1, 0);
                    }
                    break;
                }
                case 34: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (!targetsGone) {
                        caster.addEffect(skill.effectTurns, skill.extraAmount, 0, 0, 0, 0, 0, 0, skill.amount, skill.amount, 0, 0, skill.effect);
                        applyEffect(caster, casterSlot, executionQueue, 1, 0);
                    }
                    break;
                }
                // The amount scales with level in tens, and levels below 10 count as one ten.
                // Level 25 gives 2 * 10 * 100 / amount, so amount 50 gives 40, and level 5 gives
                // 1000 / amount. amount must not be zero.
                case 35: {
                    caster.setTarget(caster, caster.lane, 0);
                    caster.target.setPendingEffect(skill.effectTurns, 8, skill.power, (caster.level / 10 + ((caster.level < 10) ? 1 : 0)) * 10 * 100 / skill.amount, 0, caster.mode, caster.lane);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                case 36: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (!targetsGone) {
                        caster.addEffect(skill.effectTurns, skill.amount, 0, 0, 0, -skill.extraAmount, 0, 0, 0, 0, 0, 0, skill.effect);
                        applyEffect(caster, casterSlot, executionQueue, 1, 0);
                    }
                    break;
                }
                case 37: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (caster.rollHit(caster.target.getDefense(), 1) && caster.target.getPendingAction() != 16) {
                        caster.target.setCurrentEffect(skill.effectTurns, 1, skill.power, skill.amount, 0, caster.mode, caster.lane);
                        addSingleEvent(caster, casterSlot, 0, executionQueue);
                    }
                    else {
                        addSingleEvent(caster, casterSlot, 1, executionQueue);
                    }
                    break;
                }
                case 38: {
                    applyAltEffect(caster, casterSlot, executionQueue, 1, 0);
                    targetsGone = false;
                    break;
                }
                // Effect 39 passes -amount in the sixth addEffect argument once, then makes up to
                // two magic hits on the current target in the manner of effect 32.
                case 39: {
                    boolean noTarget = false;
                    caster.setChosenAction(-6);
                    caster.addEffect(skill.effectTurns, 0, 0, 0, 0, -skill.amount, 0, 0, 0, 0, 0, 0, skill.effect);
                    for (int i = 0; i < 2; ++i) {
                        if (pickTarget(theirRow, theirBack) == null) {
                            addIdleEvent(caster, casterSlot, executionQueue);
                            noTarget = true;
                            break;
                        }
                        if (caster.isOutOfFight()) {
                            addIdleEvent(caster, casterSlot, executionQueue);
                            break;
                        }
                        if (i == 1) {
                            applyAltEffect(caster, casterSlot, executionQueue, 1, 0);
                        }
                        else {
                            applyAltEffect(caster, casterSlot, executionQueue, 1, 1);
                        }
                    }
                    targetsGone = noTarget;
                    break;
                }
                case 40: {
                    targetsGone = noTargetLeft(caster, theirRow, theirBack);
                    if (caster.rollHit(caster.target.getDefense(), 1) && caster.target.getPendingAction() != 16) {
                        caster.target.setCurrentEffect(skill.effectTurns, 3, skill.power, skill.amount, 0, caster.mode, caster.lane);
                        addSingleEvent(caster, casterSlot, 0, executionQueue);
                    }
                    else {
                        addSingleEvent(caster, casterSlot, 1, executionQueue);
                    }
                    break;
                }
                // Uses the same level scaling as effect 35, with pending kind 9 instead of 8.
                case 41: {
                    caster.setTarget(caster, caster.lane, 0);
                    caster.target.setPendingEffect(skill.effectTurns, 9, skill.power, (caster.level / 10 + ((caster.level < 10) ? 1 : 0)) * 10 * 100 / skill.amount, 0, caster.mode, caster.lane);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                case 42: {
                    caster.setTarget(caster, caster.lane, 0);
                    caster.target.addEffect(skill.effectTurns, 0, 0, 0, 0, 0, 0, 0, -skill.amount, -skill.amount, 0, 0, skill.effect);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                case 43: {
                    caster.setTarget(caster, caster.lane, 0);
                    caster.setPendingEffect(skill.effectTurns, 18, skill.power, skill.amount, 0, caster.mode, caster.lane);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                case 44: {
                    caster.setTarget(caster, caster.lane, 0);
                    caster.addEffect(skill.effectTurns, 0, 0, 0, 0, 0, 0, 0, skill.amount, skill.amount, 0, 0, skill.effect);
                    caster.setPendingEffect(skill.effectTurns, 16, skill.power, 0, 0, caster.mode, caster.lane);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                case 45: {
                    caster.target.setPendingEffect(skill.effectTurns, 14, skill.power, skill.amount, 1, caster.mode, caster.lane);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                case 46: {
                    caster.setTarget(caster, caster.lane, 0);
                    caster.target.addEffect(skill.effectTurns, 0, 0, 0, 0, 0, 0, 0, -skill.amount, -skill.amount, 0, 0, skill.effect);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                // Pending kind 19 is the value the drain step of applyEffect and applyAltEffect
                // checks, and it is set here before the magic hit, which is queued with type 0.
                case 47: {
                    caster.setPendingEffect(skill.effectTurns, 19, skill.power, skill.amount, 0, caster.mode, caster.lane);
                    applyAltEffect(caster, casterSlot, executionQueue, 0, 0);
                    targetsGone = false;
                    break;
                }
                case 48: {
                    caster.setTarget(caster, caster.lane, 0);
                    caster.target.setPendingEffect(skill.effectTurns, 17, skill.power, skill.amount, skill.extraAmount, caster.mode, caster.lane);
                    addAmountEvent(caster, casterSlot, 0, 0, 1, executionQueue);
                    targetsGone = false;
                    break;
                }
                // The same signed amount and event type go first to the target and then, after the
                // caster retargets itself, to the caster, each followed by its own event.
                case 49: {
                    int dmg = caster.level * skill.amount / 100;
                    int type;
                    if (Dice.chance(caster.getEvasion())) {
                        dmg <<= 1;
                        type = 0;
                    }
                    else {
                        type = 1;
                    }
                    caster.target.takeDamage(dmg);
                    addAmountEvent(caster, casterSlot, dmg, 0, type, executionQueue);
                    caster.setTarget(caster, caster.lane, 0);
                    caster.takeDamage(dmg);
                    addAmountEvent(caster, casterSlot, dmg, 0, type, executionQueue);
                    targetsGone = false;
                    break;
                }
                // Effect 50 passes the amount to drainMp and reports it in the MP slot of the
                // event. performSkill charges cast costs by passing them negated, so the sign here
                // is the opposite of a cost.
                case 50: {
                    int dmg = caster.level * skill.amount / 100;
                    if (Dice.chance(caster.getEvasion())) {
                        dmg <<= 1;
                        addAmountEvent(caster, casterSlot, 0, dmg, 0, executionQueue);
                    }
                    else {
                        addAmountEvent(caster, casterSlot, 0, dmg, 1, executionQueue);
                    }
                    caster.target.drainMp(dmg);
                    targetsGone = false;
                    break;
                }
                // Effect 51 adds a status to the caster and resets the target's current status to
                // kind 0 for one turn, queuing result 0.
                case 51: {
                    caster.addEffect(skill.effectTurns, 0, 0, 0, 0, 0, 0, 0, skill.amount, skill.amount, 0, 0, skill.effect);
                    caster.target.setCurrentEffect(1, 0, 0, 0, 0, caster.mode, caster.lane);
                    addStatusClearEvent(caster, casterSlot, 0, executionQueue);
                    targetsGone = false;
                    break;
                }
                default: {
                    break;
                }
            }
            // This runs after any effect branch, including chains that stopped early, and
            // overwrites any earlier value for the group. For example, group 3 with cooldown 2
            // makes analyze report 2 turns left. An exception skips this line but not the finally
            // block.
            caster.cooldowns.put(new Integer(skill.group), new Integer(skill.cooldown));
        }
        finally {
            // Called with false for the caster; applyEffect and applyAltEffect call it for the
            // target with true.
            Dice.rememberScore(caster, casterSlot, false);
        }
        return targetsGone;
    }

    // Physical hit on the current target; hit[3] selects counter-heal, reflect, cover, mana shield or a plain hit.
    private static boolean applyEffect(final BattleUnit attacker, final int attackerSlot, final Vector executionQueue, final int type, final int flags) {
        // computeHit(0) supplies the physical result. hit[0] goes to the stun field and decides
        // the return value, hit[1] is the raw amount, hit[2] fills the priority field, hit[3]
        // picks the branch, and hit[4] to hit[7] are that branch's parameters.
        final int[] hit = attacker.computeHit(0);
        // Counter branch: after a hit[4] percent roll, the target regains hit[1] * hit[5] /
        // 100 HP, at least 1. For example, 80 * 25 / 100 = 20.
        if (hit[3] == 2 && hit[0] == 0 && Dice.chance(hit[4])) {
            int dmg = hit[1] * hit[5] / 100;
            if (dmg <= 0) {
                dmg = 1;
            }
            attacker.target.takeDamage(dmg);
            // The hit event carries no amount; the regained HP is reported in a second event from
            // the target to itself, in record[14].
            executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, attacker.chosenAction, 0, 0, flags, type, 0, attacker.target.getCurrentAction(), hit[2], 0, 0, 0, 0));
            executionQueue.addElement(newEventRecord(attacker.target.mode, attacker.targetSlot, attacker.target.mode, attacker.targetSlot, -6, 3, 1, 0, type, 0, attacker.target.getCurrentAction(), hit[2], 0, 0, dmg, 0));
            // A struck target whose current action is 5 loses that status, reset to kind 0 for one
            // turn, and a pass event follows; each branch repeats this check.
            if (attacker.target.getCurrentAction() == 5) {
                attacker.target.setCurrentEffect(1, 0, 0, 0, 0, attacker.mode, attacker.lane);
                addPassEvent(attacker.target, attacker.targetSlot, executionQueue);
            }
            Dice.rememberScore(attacker.target, attacker.targetSlot, true);
        }
        else if (hit[3] == 1 && hit[0] == 0) {
            // Reflect branch: the attacker loses hit[1] * hit[4] / 100 HP, at least 1, and the
            // target takes nothing. For example, 60 * 50 / 100 = 30.
            int dmg = hit[1] * hit[4] / 100;
            if (dmg <= 0) {
                dmg = -1;
            }
            else {
                dmg = -dmg;
            }
            int eventFlags = flags;
            attacker.takeDamage(dmg);
            executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, attacker.chosenAction, 0, 0, 1, type, 0, attacker.target.getCurrentAction(), hit[2], 0, 0, 0, 0));
            // If the reflected loss knocks the attacker out, its own event goes out with flags 0
            // instead of the caller's flags.
            if (attacker.isKnockedOut()) {
                eventFlags = 0;
            }
            // The loss goes into record[12] of the attacker's own event, already negative.
            executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.mode, attackerSlot, -6, 12, 1, eventFlags, type, 0, attacker.getCurrentAction(), hit[2], dmg, 0, 0, 0));
            if (attacker.target.getCurrentAction() == 5) {
                attacker.target.setCurrentEffect(1, 0, 0, 0, 0, attacker.mode, attacker.lane);
                addPassEvent(attacker.target, attacker.targetSlot, executionQueue);
            }
            Dice.rememberScore(attacker.target, attacker.targetSlot, true);
        }
        else if (hit[3] == 3 && hit[0] == 0) {
            // Cover branch: the covering unit takes hit[1] * (100 - hit[4]) / 100, at least 1,
            // for example 100 * (100 - 30) / 100 = 70. The remainder, here 30, reaches the
            // original target only when hit[5] is non-zero.
            int damage = hit[1] * (100 - hit[4]) / 100;
            BattleUnit sub;
            // A dead cover unit clears the target's pending effect, and the target takes the full
            // hit instead. pickSlot returns null for an unknown scope, so hit[6] must be in the
            // range 0 to 4.
            if ((sub = pickSlot(hit[6], hit[7])).isOutOfFight()) {
                attacker.target.setPendingEffect(1, 0, 0, 0, 0, 0, 0);
                attacker.target.takeDamage(-hit[1]);
                executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, attacker.chosenAction, 0, 0, flags, type, hit[0], attacker.target.getCurrentAction(), hit[2], 0, 0, -hit[1], 0));
                if (hit[0] == 0 && attacker.target.getCurrentAction() == 5) {
                    attacker.target.setCurrentEffect(1, 0, 0, 0, 0, attacker.mode, attacker.lane);
                    addPassEvent(attacker.target, attacker.targetSlot, executionQueue);
                }
                int drain;
                // Drain step: an attacker with pending action 19 gains getPendingEffect()[3] *
                // hit[1] / 100, for example 20 * 50 / 100 = 10. Results of 0 or less are skipped.
                if (attacker.getPendingAction() == 19 && (drain = attacker.getPendingEffect()[3] * hit[1] / 100) > 0) {
                    attacker.takeDamage(drain);
                    executionQueue.addElement(newEventRecord(attacker.mode, attacker.lane, attacker.mode, attacker.lane, -6, 3, 1, 0, type, 0, attacker.getCurrentAction(), 0, 0, 0, drain, 0));
                }
            }
            else {
                if (damage <= 0) {
                    damage = 1;
                }
                // out is the share that gets past the cover unit, and never goes below 0.
                int out = hit[1] - damage;
                if (out < 0) {
                    out = 0;
                }
                // Both losses are passed negated, the same sign convention the plain branch uses
                // with -hit[1].
                sub.takeDamage(-damage);
                if (out > 0 && hit[5] != 0) {
                    attacker.target.takeDamage(-out);
                }
                // The events run in this order: the cover unit steps in (kind 11, addressed to the
                // target); then one hit event on the cover unit, or two when the remainder passes;
                // then a closing kind 11 event on the cover unit itself.
                executionQueue.addElement(newEventRecord(sub.mode, sub.lane, attacker.target.mode, attacker.targetSlot, -6, 11, 0, 1, type, 0, attacker.target.getCurrentAction(), 0, 0, 0, 0, 0));
                if (out > 0 && hit[5] != 0) {
                    executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, sub.mode, sub.lane, attacker.chosenAction, 0, 0, 1, type, hit[0], sub.getCurrentAction(), hit[2], 0, 0, -damage, 0));
                    executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.target.lane, attacker.chosenAction, 0, 0, flags, type, hit[0], attacker.target.getCurrentAction(), hit[2], 0, 0, -out, 0));
                }
                else {
                    executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, sub.mode, sub.lane, attacker.chosenAction, 0, 0, flags, type, hit[0], sub.getCurrentAction(), hit[2], 0, 0, -damage, 0));
                }
                executionQueue.addElement(newEventRecord(sub.mode, sub.lane, sub.mode, sub.lane, -6, 11, 0, 0, type, 0, sub.getCurrentAction(), 0, 0, 0, 0, 0));
            }
            Dice.rememberScore(attacker.target, attacker.targetSlot, true);
        }
        else if (hit[3] == 4 && hit[0] == 0) {
            // Mana-shield branch: MP absorbs hit[1] * hit[4] / 100 of the hit (at least 1, but
            // never more than the target's MP), and HP takes the rest. For example, a hit of 100
            // at 40 percent gives 40 MP and 60 HP; with only 10 MP, the split is 10 MP and 90 HP.
            int damage = hit[1] * hit[4] / 100;
            if (damage <= 0) {
                damage = 1;
            }
            if (damage > attacker.target.mp) {
                damage = attacker.target.mp;
            }
            int out = hit[1] - damage;
            if (out < 0) {
                out = 0;
            }
            // Both parts are passed negated. The event reports the HP part in record[14] and the
            // MP part in record[15].
            attacker.target.drainMp(-damage);
            attacker.target.takeDamage(-out);
            executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, attacker.chosenAction, 0, 0, flags, type, 0, attacker.target.getCurrentAction(), hit[2], 0, 0, -out, -damage));
            if (attacker.target.getCurrentAction() == 5) {
                attacker.target.setCurrentEffect(1, 0, 0, 0, 0, attacker.mode, attacker.lane);
                addPassEvent(attacker.target, attacker.targetSlot, executionQueue);
            }
            Dice.rememberScore(attacker.target, attacker.targetSlot, true);
        }
        else {
            // The plain branch also takes every result where hit[0] is non-zero. It still applies
            // -hit[1] and copies hit[0] into the record, and for those results the lift of status
            // 5 is skipped.
            attacker.target.takeDamage(-hit[1]);
            executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, attacker.chosenAction, 0, 0, flags, type, hit[0], attacker.target.getCurrentAction(), hit[2], 0, 0, -hit[1], 0));
            if (hit[0] == 0 && attacker.target.getCurrentAction() == 5) {
                attacker.target.setCurrentEffect(1, 0, 0, 0, 0, attacker.mode, attacker.lane);
                addPassEvent(attacker.target, attacker.targetSlot, executionQueue);
            }
            int drain;
            if (attacker.getPendingAction() == 19 && (drain = attacker.getPendingEffect()[3] * hit[1] / 100) > 0) {
                attacker.takeDamage(drain);
                executionQueue.addElement(newEventRecord(attacker.mode, attacker.lane, attacker.mode, attacker.lane, -6, 3, 1, 0, type, 0, attacker.getCurrentAction(), 0, 0, 0, drain, 0));
            }
        }
        // True when hit[0] is 0. Case 4 of performSkill uses this to gate its extra effect.
        return hit[0] == 0;
    }

    // Magic counterpart of applyEffect.
    private static void applyAltEffect(final BattleUnit attacker, final int attackerSlot, final Vector executionQueue, final int type, final int flags) {
        // computeHit(1) gives the magic result in the same layout. The branches mirror applyEffect
        // but queue event kind 1 instead of 0 in the hit events, and several set the turns and
        // trip fields differently.
        final int[] hit = attacker.computeHit(1);
        if (hit[3] == 2 && hit[0] == 0 && Dice.chance(hit[4])) {
            int dmg = hit[1] * hit[5] / 100;
            if (dmg <= 0) {
                dmg = 1;
            }
            attacker.target.takeDamage(dmg);
            executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, attacker.chosenAction, 1, 1, flags, type, 0, attacker.target.getCurrentAction(), hit[2], 0, 0, 0, 0));
            executionQueue.addElement(newEventRecord(attacker.target.mode, attacker.targetSlot, attacker.target.mode, attacker.targetSlot, -6, 3, 1, 1, type, 0, attacker.target.getCurrentAction(), hit[2], 0, 0, dmg, 0));
            if (attacker.target.getCurrentAction() == 5) {
                attacker.target.setCurrentEffect(1, 0, 0, 0, 0, attacker.mode, attacker.lane);
                addPassEvent(attacker.target, attacker.targetSlot, executionQueue);
            }
            Dice.rememberScore(attacker.target, attacker.targetSlot, true);
        }
        else if (hit[3] == 1 && hit[0] == 0) {
            int dmg = hit[1] * hit[4] / 100;
            if (dmg <= 0) {
                dmg = -1;
            }
            else {
                dmg = -dmg;
            }
            int eventFlags = flags;
            attacker.takeDamage(dmg);
            executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, attacker.chosenAction, 1, 1, 1, type, 0, attacker.target.getCurrentAction(), hit[2], 0, 0, 0, 0));
            if (attacker.isKnockedOut()) {
                eventFlags = 0;
            }
            // In this reflect branch the attacker's loss is reported in an event addressed from
            // the target to the attacker, with the amount in record[14] rather than record[12].
            executionQueue.addElement(newEventRecord(attacker.target.mode, attacker.targetSlot, attacker.mode, attackerSlot, attacker.chosenAction, 1, 1, eventFlags, type, 0, attacker.getCurrentAction(), hit[2], 0, 0, dmg, 0));
            if (attacker.target.getCurrentAction() == 5) {
                attacker.target.setCurrentEffect(1, 0, 0, 0, 0, attacker.mode, attacker.lane);
                addPassEvent(attacker.target, attacker.targetSlot, executionQueue);
            }
            Dice.rememberScore(attacker.target, attacker.targetSlot, true);
        }
        else if (hit[3] == 3 && hit[0] == 0) {
            int damage = hit[1] * (100 - hit[4]) / 100;
            BattleUnit sub;
            // Cover works as in applyEffect, including the full hit and the drain step when the
            // cover unit has fallen.
            if ((sub = pickSlot(hit[6], hit[7])).isOutOfFight()) {
                attacker.target.setPendingEffect(1, 0, 0, 0, 0, 0, 0);
                attacker.target.takeDamage(-hit[1]);
                executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, attacker.chosenAction, 1, 1, flags, type, hit[0], attacker.target.getCurrentAction(), hit[2], 0, 0, -hit[1], 0));
                if (hit[0] == 0 && attacker.target.getCurrentAction() == 5) {
                    attacker.target.setCurrentEffect(1, 0, 0, 0, 0, attacker.mode, attacker.lane);
                    addPassEvent(attacker.target, attacker.targetSlot, executionQueue);
                }
                int drain;
                if (attacker.getPendingAction() == 19 && (drain = attacker.getPendingEffect()[3] * hit[1] / 100) > 0) {
                    attacker.takeDamage(drain);
                    executionQueue.addElement(newEventRecord(attacker.mode, attacker.lane, attacker.mode, attacker.lane, -6, 3, 1, 0, type, 0, attacker.getCurrentAction(), 0, 0, 0, drain, 0));
                }
            }
            else {
                if (damage <= 0) {
                    damage = 1;
                }
                int out = hit[1] - damage;
                if (out < 0) {
                    out = 0;
                }
                sub.takeDamage(-damage);
                if (out > 0 && hit[5] != 0) {
                    attacker.target.takeDamage(-out);
                }
                executionQueue.addElement(newEventRecord(sub.mode, sub.lane, attacker.target.mode, attacker.targetSlot, -6, 11, 0, 1, type, 0, attacker.target.getCurrentAction(), 0, 0, 0, 0, 0));
                if (out > 0 && hit[5] != 0) {
                    executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, sub.mode, sub.lane, attacker.chosenAction, 1, 0, 1, type, hit[0], sub.getCurrentAction(), hit[2], 0, 0, -damage, 0));
                    executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.target.lane, attacker.chosenAction, 1, 0, flags, type, hit[0], attacker.target.getCurrentAction(), hit[2], 0, 0, -out, 0));
                }
                else {
                    executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, sub.mode, sub.lane, attacker.chosenAction, 1, 0, flags, type, hit[0], sub.getCurrentAction(), hit[2], 0, 0, -damage, 0));
                }
                executionQueue.addElement(newEventRecord(sub.mode, sub.lane, sub.mode, sub.lane, -6, 11, 0, 0, type, 0, sub.getCurrentAction(), 0, 0, 0, 0, 0));
            }
            Dice.rememberScore(attacker.target, attacker.targetSlot, true);
        }
        else if (hit[3] == 4 && hit[0] == 0) {
            int damage = hit[1] * hit[4] / 100;
            if (damage <= 0) {
                damage = 1;
            }
            if (damage > attacker.target.mp) {
                damage = attacker.target.mp;
            }
            int out = hit[1] - damage;
            if (out < 0) {
                out = 0;
            }
            attacker.target.drainMp(-damage);
            attacker.target.takeDamage(-out);
            executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, attacker.chosenAction, 1, 0, flags, type, 0, attacker.target.getCurrentAction(), hit[2], 0, 0, -out, -damage));
            if (attacker.target.getCurrentAction() == 5) {
                attacker.target.setCurrentEffect(1, 0, 0, 0, 0, attacker.mode, attacker.lane);
                addPassEvent(attacker.target, attacker.targetSlot, executionQueue);
            }
            Dice.rememberScore(attacker.target, attacker.targetSlot, true);
        }
        else {
            attacker.target.takeDamage(-hit[1]);
            executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, attacker.chosenAction, 1, 1, flags, type, hit[0], attacker.target.getCurrentAction(), hit[2], 0, 0, -hit[1], 0));
            if (hit[0] == 0 && attacker.target.getCurrentAction() == 5) {
                attacker.target.setCurrentEffect(1, 0, 0, 0, 0, attacker.mode, attacker.lane);
                addPassEvent(attacker.target, attacker.targetSlot, executionQueue);
            }
            int drain;
            // In this branch the drain also requires hit[0] to be 0.
            if (attacker.getPendingAction() == 19 && hit[0] == 0 && (drain = attacker.getPendingEffect()[3] * hit[1] / 100) > 0) {
                attacker.takeDamage(drain);
                executionQueue.addElement(newEventRecord(attacker.mode, attacker.lane, attacker.mode, attacker.lane, -6, 3, 1, 0, type, 0, attacker.getCurrentAction(), 0, 0, 0, drain, 0));
            }
        }
    }

    /**
     * Queues a self event with action -6 and kind 11, used when a hit chain stops early.
     */
    private static void addIdleEvent(final BattleUnit attacker, final int attackerSlot, final Vector executionQueue) {
        executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.mode, attackerSlot, -6, 11, 1, 0, 1, 0, attacker.getCurrentAction(), 1, 0, 0, 0, 0));
    }

    /**
     * Like the idle event but with action -8; the callers here queue it after a current status is
     * set or lifted.
     */
    public static void addPassEvent(final BattleUnit attacker, final int attackerSlot, final Vector executionQueue) {
        executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.mode, attackerSlot, -8, 11, 1, 0, 1, 0, attacker.getCurrentAction(), 1, 0, 0, 0, 0));
    }

    /**
     * Reports a status attempt on the target as kind 2, with result 0 for success and 1 for
     * failure in record[9].
     */
    private static void addSingleEvent(final BattleUnit attacker, final int attackerSlot, final int result, final Vector executionQueue) {
        executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, -6, 2, 1, 0, 1, result, attacker.target.getCurrentAction(), 1, 0, 0, 0, 0));
    }

    /**
     * Kind 5 event for clearing a status, with the result in record[9].
     */
    private static void addStatusClearEvent(final BattleUnit attacker, final int attackerSlot, final int result, final Vector executionQueue) {
        executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, -6, 5, 1, 0, 1, result, attacker.target.getCurrentAction(), 1, 0, 0, 0, 0));
    }

    /**
     * Kind 3 event carrying an HP amount in record[14] and an MP amount in record[15], with flags
     * in record[11].
     */
    private static void addAmountEvent(final BattleUnit attacker, final int attackerSlot, final int hpAmount, final int mpAmount, final int flags, final Vector executionQueue) {
        executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, -6, 3, 1, 0, 1, 0, attacker.target.getCurrentAction(), flags, 0, 0, hpAmount, mpAmount));
    }

    /**
     * Kind 4 event used by effect 27, with the amount in record[14] and the onoff value in
     * record[11].
     */
    public static void addSkillEvent(final BattleUnit attacker, final int attackerSlot, final int amt, final int onoff, final Vector executionQueue) {
        executionQueue.addElement(newEventRecord(attacker.mode, attackerSlot, attacker.target.mode, attacker.targetSlot, -6, 4, 1, 0, 1, 0, attacker.target.getCurrentAction(), onoff, 0, 0, amt, 0));
    }

    // Picks a random living unit from either array, or null when the first array has none left.
    private static BattleUnit pickTarget(final BattleUnit[] targets, final BattleUnit[] backup) {
        // Only the first array is checked for a living unit, so a side whose front row is gone
        // counts as empty even when backup still holds living units.
        boolean empty = true;
        for (int i = 0; i < targets.length; ++i) {
            if (targets[i] != null && !targets[i].isOutOfFight()) {
                empty = false;
                break;
            }
        }
        BattleUnit target = null;
        // Each try chooses an array with a 50 percent roll and a random index within it, and
        // repeats until it lands on a living unit. The loop ends because the first array holds at
        // least one living unit, but the number of tries has no bound.
        while (!empty) {
            if (Dice.chance(50)) {
                target = targets[Dice.randomInRange(0, targets.length - 1)];
            }
            else {
                target = backup[Dice.randomInRange(0, backup.length - 1)];
            }
            if (target != null && !target.isOutOfFight()) {
                break;
            }
        }
        return target;
    }

    // Packs one battle event for the playback queue.
    private static int[] newEventRecord(final int actorMode, final int actorSlot, final int targetMode, final int targetSlot, final int action, final int effect, final int turns, final int trip, final int power, final int stun, final int pending, final int priority, final int inj, final int dmg, final int incMp, final int decMp) {
        // Layout: 0 to 3 hold actor mode and slot, then target mode and slot; 4 the action code; 5
        // the event kind; 6 to 9 turns, trip, the callers' type and the stun or result; 10 the
        // target's current action; 11 priority or flags; 12 to 15 the four amounts.
        final int[] record = new int[16];
        record[0] = actorMode;
        record[1] = actorSlot;
        record[2] = targetMode;
        record[3] = targetSlot;
        record[4] = action;
        record[5] = effect;
        record[6] = turns;
        record[7] = trip;
        record[8] = power;
        record[9] = stun;
        record[10] = pending;
        record[11] = priority;
        record[12] = inj;
        record[13] = dmg;
        record[14] = incMp;
        record[15] = decMp;
        return record;
    }

    /**
     * Sets chosenAction and, where the effect needs one, a target for the next performSkill call.
     * It returns true only when an enemy-side lookup finds no living front-row unit; own-side
     * picks never set the return value.
     */
    public static boolean planAction(final BattleUnit attacker, final BattleUnit[] myRow, final BattleUnit[] theirRow, final BattleUnit[] myBack, final BattleUnit[] theirBack) {
        if (!attacker.isActionUsable()) {
            // A unit that cannot act but shows current status 4 attacks with code -1 if both sides
            // still have a living front-row unit.
            if (attacker.getCurrentAction() == 4) {
                final BattleUnit ownPick = pickTarget(myRow, myBack);
                final BattleUnit theirPick = pickTarget(theirRow, theirBack);
                if (ownPick != null && theirPick != null) {
                    attacker.setChosenAction(-1);
                    // The side is chosen by a roll weighted by living counts, back rows included.
                    // For example, 3 own and 1 enemy give 3 * 100 / 4 = 75 percent own side. The
                    // sum is at least 1 because ownPick found a living unit.
                    int myFormation = 0, theirFormation = 0;
                    for (int i = 0; i < myRow.length; ++i) {
                        if (myRow[i] != null && !myRow[i].isOutOfFight()) {
                            ++myFormation;
                        }
                    }
                    for (int i = 0; i < myBack.length; ++i) {
                        if (myBack[i] != null && !myBack[i].isOutOfFight()) {
                            ++myFormation;
                        }
                    }
                    for (int i = 0; i < theirRow.length; ++i) {
                        if (theirRow[i] != null && !theirRow[i].isOutOfFight()) {
                            ++theirFormation;
                        }
                    }
                    for (int i = 0; i < theirBack.length; ++i) {
                        if (theirBack[i] != null && !theirBack[i].isOutOfFight()) {
                            ++theirFormation;
                        }
                    }
                    // tryTarget keeps an existing target, so a unit that already has one attacks
                    // it whatever the roll.
                    if (Dice.chance(myFormation * 100 / (myFormation + theirFormation))) {
                        tryTarget(attacker, myRow, myBack);
                    }
                    else {
                        tryTarget(attacker, theirRow, theirBack);
                    }
                    return false;
                }
                return true;
            }
            // Any other unit that cannot act waits with code -4, unless the enemy front row is
            // empty.
            if (pickTarget(theirRow, theirBack) == null) {
                return true;
            }
            attacker.setChosenAction(-4);
            return false;
        }
        // Keep drawing until a basic action (negative index) or a usable skill comes up.
        while (true) {
            final int index;
            // A negative draw selects a basic action whose code is the drawn index itself. Any
            // other draw selects a skill code from skillCodes. The loop only ends on a negative
            // draw or on a skill that is off cooldown and affordable, so a unit with every skill
            // on cooldown or too costly still ends up with a basic action.
            if ((index = Dice.randomInRange(-1, attacker.skillCodes.length - 1)) < 0) {
                attacker.setChosenAction(index);
                break;
            }
            final int[] roll = analyze(attacker, attacker.skillCodes[index]);
            // analyze sets roll[0] for a cooldown and reports missing MP in roll[2].
            if (roll[0] != 1 && roll[2] == 0) {
                attacker.setChosenAction(attacker.skillCodes[index]);
                break;
            }
        }
        boolean executed = true;
        boolean targetsGone = false;
        // For the basic actions, -4 and -3 clear the target, and -2 and -1 get an enemy only when
        // no target is set.
        switch (attacker.chosenAction) {
            case -4: {
                attacker.setTarget(null, -1, 0);
                break;
            }
            case -3: {
                attacker.setTarget(null, -1, 0);
                break;
            }
            case -2: {
                targetsGone = tryTarget(attacker, theirRow, theirBack);
                break;
            }
            case -1: {
                targetsGone = tryTarget(attacker, theirRow, theirBack);
                break;
            }
            default: {
                executed = false;
                break;
            }
        }
        if (executed) {
            return targetsGone;
        }
        final Skill skill = findSkill(attacker.chosenAction);
        // The target set here must suit the matching performSkill branch: null where that branch
        // picks its own targets or acts on the caster, an enemy for attacks and statuses, and an
        // own-side unit for 18 to 25 and 27 to 31. Effects 35 and 41 to 51 fall to the default and
        // keep whatever target the unit already has.
        switch (skill.effect) {
            case 1: {
                if (skill.extraAmount == 0) {
                    attacker.setTarget(null, -1, 0);
                    break;
                }
                targetsGone = tryTarget(attacker, theirRow, theirBack);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                targetsGone = tryTarget(attacker, theirRow, theirBack);
                break;
            }
            case 8: {
                attacker.setTarget(null, -1, 0);
                break;
            }
            case 9: {
                targetsGone = tryTarget(attacker, theirRow, theirBack);
                break;
            }
            case 10: {
                if (skill.extraAmount == 0) {
                    attacker.setTarget(null, -1, 0);
                    break;
                }
                targetsGone = tryTarget(attacker, theirRow, theirBack);
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 47: {
                targetsGone = tryTarget(attacker, theirRow, theirBack);
                break;
            }
            case 16:
            case 17: {
                attacker.setTarget(null, -1, 0);
                break;
            }
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25: {
                // The tryTarget result is dropped for own-side picks, so these effects return
                // false.
                tryTarget(attacker, myRow, myBack);
                break;
            }
            case 26: {
                attacker.setTarget(null, -1, 0);
                break;
            }
            case 27: {
                tryTarget(attacker, myRow, myBack);
                break;
            }
            case 28:
            case 29:
            case 30:
            case 31: {
                tryTarget(attacker, myRow, myBack);
                break;
            }
            default: {
                break;
            }
        }
        return targetsGone;
    }

    // Applies damage or MP loss from a lasting effect at turn start and reports whether a side has no units left.
    public static boolean triggerSkill(final BattleUnit attacker, final int index, final BattleUnit[] myRow, final BattleUnit[] theirRow, final BattleUnit[] myBack, final BattleUnit[] theirBack, final Vector executionQueue) {
        if (attacker.getCurrentAction() == 1) {
            final int[] status = attacker.getCurrentEffect();
            // status[5] and status[6] name the unit that applied the effect; scopes 1 and 2 both
            // resolve to the ally slots.
            final BattleUnit source = pickSlot(status[5], status[6]);
            // For example, a source at level 30 with status[3] of 50 gives 15 HP lost. Any result of
            // 0 or less still costs 1.
            int damage = source.level * status[3] / 100;
            if (damage <= 0) {
                damage = -1;
            }
            else {
                damage = -damage;
            }
            // The HP loss goes into record[12] of a self event with action -7.
            attacker.takeDamage(damage);
            executionQueue.addElement(newEventRecord(attacker.mode, index, attacker.mode, index, -7, 11, 1, 0, 1, 0, attacker.getCurrentAction(), 1, damage, 0, 0, 0));
            // When the effect knocks the unit out, the result is whether its own front row is now
            // empty, not the enemy's.
            if (attacker.isKnockedOut()) {
                return pickTarget(myRow, myBack) == null;
            }
        }
        else if (attacker.getCurrentAction() == 3) {
            // Kind 3 drains MP by the same formula, at least 1: a source at level 40 with
            // status[3] of 25 takes 10 MP, reported in record[13].
            final int[] status = attacker.getCurrentEffect();
            final BattleUnit source = pickSlot(status[5], status[6]);
            int mpLoss = source.level * status[3] / 100;
            if (mpLoss <= 0) {
                mpLoss = -1;
            }
            else {
                mpLoss = -mpLoss;
            }
            attacker.drainMp(mpLoss);
            executionQueue.addElement(newEventRecord(attacker.mode, index, attacker.mode, index, -7, 11, 1, 0, 1, 0, attacker.getCurrentAction(), 1, 0, mpLoss, 0, 0));
        }
        // Otherwise the result is whether the enemy front row is empty; units with any other
        // status kind reach only this check.
        return pickTarget(theirRow, theirBack) == null;
    }

    /**
     * Returns true when the first array has no living unit. Otherwise it sets a random pick only
     * if the unit has no target yet, and leaves an existing target in place even when that unit
     * has fallen.
     */
    private static boolean tryTarget(final BattleUnit attacker, final BattleUnit[] theirRow, final BattleUnit[] theirBack) {
        boolean targetsGone = false;
        final BattleUnit picked;
        if ((picked = pickTarget(theirRow, theirBack)) != null) {
            if (attacker.target == null) {
                attacker.setTarget(picked, picked.lane, 0);
            }
        }
        else {
            targetsGone = true;
        }
        return targetsGone;
    }

    /**
     * Applies the same test as pickTarget returning null, and draws random numbers whenever a
     * living unit exists.
     */
    private static boolean noTargetLeft(final BattleUnit unit, final BattleUnit[] targets, final BattleUnit[] backup) {
        boolean targetsGone = false;
        if (pickTarget(targets, backup) == null) {
            targetsGone = true;
        }
        return targetsGone;
    }

    /**
     * Builds display text for a code: the table name with optional power and MP cost, or a fixed
     * name for a code with no entry.
     */
    public static String describe(final BattleUnit unit, final int skillCode, final byte costStyle, final boolean withPower) {
        String msg = "";
        final Skill skill = findSkill(skillCode);
        if (skill == null) {
            // For a code with no entry, -code - 1 indexes effectNames: code -3 reads index 2,
            // while 0, positive codes and codes below -8 give the empty string.
            if (-skillCode - 1 < 0 || -skillCode - 1 >= Skill.effectNames.length) {
                return msg;
            }
            msg = Skill.effectNames[-skillCode - 1];
        }
        else {
            msg = skill.name;
            if (withPower) {
                // With withPower set, the power value is appended directly after the name, with no
                // separator.
                msg = new StringBuffer().append(msg).append(skill.power).toString();
            }
            if (unit != null) {
                // Cost style 1 appends the MP cost on the same line, and style 2 appends it on
                // a new labelled line. Both need a unit, because the cost may depend on its level
                // or MP.
                switch (costStyle) {
                    case 1: {
                        // For example, a cost of 20 appends " 20MP" after the name.
                        msg = new StringBuffer().append(msg).append(" ").append(skill.calcMpCost(unit)).append("MP").toString();
                        break;
                    }
                    case 2: {
                        msg = new StringBuffer().append(msg).append("\n\u041f\u043e\u0442\u0440\u0435\u0431\u043b\u0435\u043d\u0438\u0435 \u043c\u0430\u0433\u0438\u0438:").append(skill.calcMpCost(unit)).append("MP").toString();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        return msg;
    }

    // Returns {unusable flag, remaining cooldown, missing MP, target kind}.
    public static int[] analyze(final BattleUnit attacker, final int skillCode) {
        int[] roll;
        (roll = new int[4])[0] = 0;
        // A unit that cannot act gets flag 1 with no cooldown, no missing MP and kind 9, whatever
        // the code.
        if (!attacker.isActionUsable()) {
            roll[0] = 1;
            roll[1] = 0;
            roll[2] = 0;
            roll[3] = 9;
            return roll;
        }
        roll[3] = 9;
        final int target = 9;
        boolean executed = true;
        // Basic codes -5 to -1 are free and never on cooldown: -5 and -1 report kind 0, -2 kind 1,
        // and -4 and -3 kind 9.
        switch (skillCode) {
            case -5: {
                roll[3] = 0;
                break;
            }
            case -4: {
                roll[3] = 9;
                break;
            }
            case -3: {
                roll[3] = 9;
                break;
            }
            case -2: {
                roll[3] = 1;
                break;
            }
            case -1: {
                roll[3] = 0;
                break;
            }
            default: {
                executed = false;
                break;
            }
        }
        if (executed) {
            roll[1] = 0;
            roll[2] = 0;
            return roll;
        }
        final Skill skill = findSkill(skillCode);
        int delay = 0;
        final Integer waitTurns;
        // findSkill runs again here for the group, so a code missing from the table throws instead
        // of returning. A group with no stored value counts as 0 turns.
        if ((waitTurns = (Integer)attacker.cooldowns.get(new Integer(findSkill(skillCode).group))) != null) {
            delay = waitTurns;
        }
        if (delay > 0) {
            roll[0] = 1;
            roll[1] = delay;
        }
        else {
            roll[1] = 0;
        }
        // Missing MP ends the check with kind 9 and keeps any cooldown flag: a cost of 30 against
        // 12 MP gives roll[2] = 18.
        if (skill.calcMpCost(attacker) > attacker.mp) {
            roll[2] = skill.calcMpCost(attacker) - attacker.mp;
            roll[3] = target;
            return roll;
        }
        // The switch gives kind 1 to 19 to 22, 25 and 28 to 31, kind 2 to 27, kind 3 to 45 and 49
        // to 51, and kind 0 to the other cases that set it. It leaves 9 for the rest, including 43
        // and any unknown effect.
        switch (skill.effect) {
            case 1: {
                // With extraAmount 0, effects 1 and 10 pick a target for each hit, so they report
                // 9 instead of 0, which matches planAction clearing the target.
                if (skill.extraAmount == 0) {
                    roll[3] = target;
                    break;
                }
                roll[3] = 0;
                break;
            }
            case 2: {
                roll[3] = 0;
                break;
            }
            case 3: {
                roll[3] = 0;
                break;
            }
            case 4: {
                roll[3] = 0;
                break;
            }
            case 5: {
                roll[3] = 0;
                break;
            }
            case 6: {
                roll[3] = 0;
                break;
            }
            case 7: {
                roll[3] = 0;
                break;
            }
            case 10: {
                if (skill.extraAmount == 0) {
                    roll[3] = target;
                    break;
                }
                roll[3] = 0;
                break;
            }
            case 8: {
                roll[3] = target;
                break;
            }
            case 9: {
                roll[3] = 0;
                break;
            }
            case 11: {
                roll[3] = 0;
                break;
            }
            case 12: {
                roll[3] = 0;
                break;
            }
            case 13: {
                roll[3] = 0;
                break;
            }
            case 14: {
                roll[3] = target;
                break;
            }
            case 15: {
                roll[3] = 0;
                break;
            }
            case 16: {
                roll[3] = target;
                break;
            }
            case 17: {
                roll[3] = 0;
                break;
            }
            case 18: {
                roll[3] = target;
                break;
            }
            case 19: {
                roll[3] = 1;
                break;
            }
            case 20: {
                roll[3] = 1;
                break;
            }
            case 21: {
                roll[3] = 1;
                break;
            }
            case 22: {
                roll[3] = 1;
                break;
            }
            case 23: {
                roll[3] = target;
                break;
            }
            case 24: {
                roll[3] = target;
                break;
            }
            case 25: {
                roll[3] = 1;
                break;
            }
            case 26: {
                roll[3] = target;
                break;
            }
            case 27: {
                roll[3] = 2;
                break;
            }
            case 28: {
                roll[3] = 1;
                break;
            }
            case 29: {
                roll[3] = 1;
                break;
            }
            case 30: {
                roll[3] = 1;
                break;
            }
            case 31: {
                roll[3] = 1;
                break;
            }
            case 32: {
                roll[3] = 0;
                break;
            }
            case 33: {
                roll[3] = 0;
                break;
            }
            case 34: {
                roll[3] = 0;
                break;
            }
            case 35: {
                roll[3] = target;
                break;
            }
            case 36: {
                roll[3] = 0;
                break;
            }
            case 37: {
                roll[3] = 0;
                break;
            }
            case 38: {
                roll[3] = 0;
                break;
            }
            case 39: {
                roll[3] = 0;
                break;
            }
            case 40: {
                roll[3] = 0;
                break;
            }
            case 41: {
                roll[3] = target;
                break;
            }
            case 42: {
                roll[3] = target;
                break;
            }
            case 44: {
                roll[3] = target;
                break;
            }
            case 45: {
                roll[3] = 3;
                break;
            }
            case 46: {
                roll[3] = target;
                break;
            }
            case 47: {
                roll[3] = 0;
                break;
            }
            case 48: {
                roll[3] = target;
                break;
            }
            case 49: {
                roll[3] = 3;
                break;
            }
            case 50: {
                roll[3] = 3;
                break;
            }
            case 51: {
                roll[3] = 3;
                break;
            }
            default: {
                break;
            }
        }
        return roll;
    }

    /**
     * Reads the table format. It starts with a short group count. Each group has a category byte,
     * a UTF name, bytes for effect, turns, power, group and cooldown, and an entry count byte.
     * Each entry has a short code, a power byte, ints for amount and extraAmount, an effectTurns
     * byte, a short mpCost, and bytes for turns and chance.
     */
    public static void load(final byte[] data) {
        final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        // Any read failure is swallowed, so a truncated table leaves the entries read so far in
        // skillsByCode and the rest missing. The map is never cleared, so a second load adds to or
        // replaces the first.
        try {
            for (int numSkills = dis.readShort(), i = 0; i < numSkills; ++i) {
                final byte category = dis.readByte();
                final String name = dis.readUTF();
                final byte effect = dis.readByte();
                final byte turns = dis.readByte();
                final byte power = dis.readByte();
                final byte group = dis.readByte();
                final byte cooldown = dis.readByte();
                final byte numEntries = dis.readByte();
                for (int j = 0; j < numEntries; ++j) {
                    // Entries of one group share category, name, effect, group and cooldown, and
                    // so share one cooldown slot, but each gets its own instance and code.
                    final Skill skill = new Skill(category, name, effect, turns, power, group, cooldown);
                    skill.skillCode = dis.readShort();
                    skill.power = dis.readByte();
                    skill.amount = dis.readInt();
                    skill.extraAmount = dis.readInt();
                    skill.effectTurns = dis.readByte();
                    skill.mpCost = dis.readShort();
                    skill.turns = dis.readByte();
                    skill.chance = dis.readByte();
                    // Effect turns of zero or less are stored as 9999, so a table value of 0 means no
                    // limit rather than no turns.
                    if (skill.effectTurns <= 0) {
                        skill.effectTurns = 9999;
                    }
                    Skill.skillsByCode.put(new Integer(skill.skillCode), skill);
                }
            }
        }
        catch (Exception ex) {}
    }
}
