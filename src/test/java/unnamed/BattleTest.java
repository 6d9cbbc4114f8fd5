/*
 * Runs whole battles through the Emulator. Each test enters the world, waits for the map to
 * settle, and records the packets it sends. It then starts a fight, either on the phone through
 * fight or on the server by standing beside the idle monster. Turns are played by pressing ring
 * keys. The checks read game state, the recorded packets or the painted text. The helpers poll
 * Dice's activeMenu, menuState and menuOwner to tell whose turn it is: layout 0 is the player's
 * command ring, 1 the pet's. Most tests end with fleeToTheMap, so the next @Before starts from the
 * map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Fights against the stand-in's two monsters: the patrolling one fought on the phone, the idle one on the server. */
public class BattleTest {
    /**
     * These are the character codes of the digits '1', '5', '7' and '9', which are the key codes
     * the number keys send.
     */
    private static final int KEY_1 = 49, KEY_5 = 53, KEY_7 = 55, KEY_9 = 57; // ring: skills, attack, catch/off, flee

    @Before
    public void enterWorld() throws Exception {
        Emulator.enterWorld();
        // Recording starts only once no menu is open, no event is queued and no battle runs
        // (activeMenu < 0). That way lastSent sees only the test's own packets.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.currentMenu == null && Dice.eventQueue.size() == 0 && Dice.activeMenu < 0;
            }
        });
        Emulator.recordPackets();
    }

    @After
    public void leave() throws Exception {
        Emulator.stopRecording();
    }

    @Test
    public void theOffCommandDrawsItsPrompt() throws Exception {
        fight(false);
        // The off command opens a prompt, and the text check works on the strings one painted
        // frame draws. FIRE answers the prompt before fleeing.
        Emulator.press(KEY_7);
        assertTrue(painted().contains("\u0414\u0438\u0430\u043b\u043e\u0433?"));
        Emulator.press(Emulator.FIRE);
        fleeToTheMap();
    }

    @Test
    public void aSkillIsChosenFromItsListAndCostsMp() throws Exception {
        fight(false);
        // The MP is read before the skill list opens, so the later check can compare it with
        // exactly the 10 MP the list shows as the cost.
        int mp = Dice.player.mp;
        Emulator.press(KEY_1);
        assertTrue(painted().contains("1.Strike1 10MP"));
        Emulator.press(Emulator.FIRE);  // the skill, then its target
        Emulator.press(Emulator.FIRE);
        petAttacks();
        // Either the command ring is back (menuState 0) or the fight is already over. In both
        // cases the skill has been paid for.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.menuState == 0 || Dice.activeMenu < 0;
            }
        });
        assertEquals(mp - 10, Dice.player.mp);
        fleeToTheMap();
    }

    @Test
    public void theIdleMonsterIsFoughtOnTheServer() throws Exception {
        // Stepping back after the fight opens keeps fleeToTheMap from ending beside the monster,
        // where a new fight starts at once (see attackingTheIdleMonsterToTheEndLosesTheFight).
        fightTheIdleMonster(true);
        Emulator.press(KEY_5);
        Emulator.press(KEY_5);
        petAttacks();
        // The three units' hp are summed, so the wait holds whichever monster took the hit.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Unit[] monsters = Dice.instance.animals;
                return monsters[0].hp + monsters[1].hp + monsters[2].hp == 78; // the stand-in's 3 x 30 less its 12
            }
        });
        // lastSent(51) gives the body of the last packet 51 as a stream. Its first int must equal
        // activeMenu, which during this server fight holds the id.
        assertEquals(Dice.activeMenu, Emulator.lastSent(51).readInt()); // the monster's object id
        fleeToTheMap();
    }

    @Test
    public void attackingUntilTheMonstersFallWinsTheFight() throws Exception {
        // This is final so the anonymous Condition below can read it.
        final long experience = Dice.player.experience;
        fight(false);
        toTheEnd(new int[] { KEY_5, KEY_5 });
        // After toTheEnd, activeMenu is below 0. The first byte of the last packet 34 sent must
        // then be 1, the value this won fight reports.
        assertEquals(1, Emulator.lastSent(34).readByte());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.player.experience > experience; // the server's character update
            }
        });
        fleeToTheMap();
    }

    @Test
    public void aWonServerFightLeavesTheIdleMonsterDown() throws Exception {
        Actor monster = fightTheIdleMonster(false);
        // The player is not stepped back, so it stays next to the monster after the win.
        toTheEnd(new int[] { KEY_1, Emulator.FIRE, Emulator.FIRE }); // Strike fells one a turn
        assertTrue(!monster.active);
        // If no new fight has opened after 5 s, the beaten monster stays inactive while the player
        // stands next to it.
        Thread.sleep(5000); // still beside it, past the 3 s after a win
        assertTrue(Dice.activeMenu < 0);
        short level = Dice.currentLevel; // the level left and entered again: it is back
        // level ^ 3 always differs from level, so this really leaves the level. Coming back must
        // bring the idle monster back as active.
        Dice.queueStateEvent((short) (level ^ 3), (short) 2, (short) 8, true);
        ConfigScreensTest.waitForMap((short) (level ^ 3));
        Dice.queueStateEvent(level, (short) 3, (short) 3, true);
        ConfigScreensTest.waitForMap(level);
        // The index is looked up again after re-entering, rather than reusing the Actor held from
        // before.
        assertTrue(Dice.units[monster(true)].active);
    }

    @Test
    public void attackingTheIdleMonsterToTheEndLosesTheFight() throws Exception {
        Pet player = Dice.player;
        short x = player.x, y = player.y;
        Actor monster = fightTheIdleMonster(false);
        toTheEnd(new int[] { KEY_5, KEY_5 });
        // This reads the private battleResult field. Here it must be 2, the value this lost fight
        // leaves.
        assertEquals(2, ((Number) field("battleResult")).intValue());
        fleeToTheMap();
        // A lost fight leaves the monster active and sets a delay on the player.
        assertTrue(monster.active && Dice.player.delayTimer > 0);
        // The player stays next to the monster, so a new server fight opens. The player is moved
        // back before fleeing, so the next test does not start beside it.
        Emulator.waitFor(new Emulator.Condition() { // still beside it: the next fight's commands come on
            public boolean holds() {
                return Dice.activeMenu > 0 && Dice.menuState == 0 && Dice.actionMask == 0;
            }
        });
        player.x = x;
        player.y = y;
        fleeToTheMap();
    }

    @Test
    public void aLevelElevenPlayerCatchesTheLevelElevenMonster() throws Exception {
        short level = Dice.player.level;
        // The level is restored in finally, so a failing assert does not leave later tests with a
        // level-11 player.
        Dice.player.level = 11;
        try {
            fight(false);
            Emulator.press(KEY_7);
            // DOWN moves the target cursor until the private targetIndex reaches 2. That is the
            // monster this test catches.
            while (((Number) field("targetIndex")).intValue() != 2) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.FIRE);
            petAttacks();
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return Dice.menuState == 0 || Dice.activeMenu < 0;
                }
            });
            boolean caught = false;
            // Each eventLog entry is an int[]. An entry whose element 4 is -5 counts as the catch.
            Vector log = (Vector) field("eventLog");
            for (int i = 0; i < log.size(); i++) {
                caught |= ((int[]) log.elementAt(i))[4] == -5;
            }
            assertTrue(caught);
        } finally {
            Dice.player.level = level;
        }
        fleeToTheMap();
    }

    @Test
    public void aProjectileIsDrawnOnItsPathToTheTarget() throws Exception {
        fight(false);
        Pet player = Dice.player;
        Unit monster = Dice.instance.animals[0];
        Integer none = new Integer(0);
        // This queues an event of type 1 at the first monster with five zero-or-one Integer
        // arguments. processActions then plays it tick by tick.
        player.addEvent(BattleUnit.makeEvent((byte) 1, new Object[] { monster, new Integer(1), none, none, none, none }));
        // The loop waits until frames are set and actionState has left 0. The test's comment says
        // the first tick sets the projectile's path.
        while (player.frames == null || player.actionState == 0) { // the ranged attack; its first tick sets the path
            player.processActions();
        }
        Recorder g = new Recorder();
        player.paintOverlay(g);
        // The monster stands left of the player, so a projectile on its path has an image x
        // between monster.posX and player.posX.
        assertTrue(g.imageX < player.posX && g.imageX > monster.posX); // it leaves the player toward the monster
        // Ticks run until processActions returns true, capped at 500 so a stuck action cannot hang
        // the test, and the action ends before fleeing.
        for (int i = 0; i < 500 && !player.processActions(); i++) {
        }
        fleeToTheMap();
    }

    @Test
    public void aMonstersSkillMustBeAffordableAndAimsAtThePlayersSide() throws Exception {
        fight(false);
        Dice game = Dice.instance;
        Unit monster = game.animals[0];
        short[] skills = monster.skillCodes;
        // 301: effect 33 (a hit with a lasting bonus), no MP; 302: costs more MP than any monster has
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        out.writeShort(2);
        for (int i = 0; i < 2; i++) {
            out.writeByte(0);
            out.writeUTF("Test");
            out.writeByte(i == 0 ? 33 : 3);
            out.write(new byte[] { 1, 1, (byte) (9 + i), 0, 1 }); // turns, power, group, cooldown, one entry
            out.writeShort(301 + i);
            out.writeByte(1);
            out.writeInt(0);
            out.writeInt(1);
            out.writeByte(0);
            out.writeShort(i == 0 ? 0 : 9999);
            out.write(new byte[] { 1, 0 });
        }
        Skill.load(table.toByteArray());
        try {
            // With only skill 302 known, 20 planning rounds must never pick an action, because no
            // monster can pay its cost.
            monster.skillCodes = new short[] { 302 };
            for (int i = 0; i < 20; i++) {
                monster.setTarget(null, -1, 0);
                Skill.planAction(monster, game.animals, game.allies, game.enemyPets, game.allyPets);
                assertTrue(monster.chosenAction < 0);
            }
            monster.skillCodes = new short[] { 301 };
            // Planning picks skill 301 only some of the time, so the loop repeats until it does.
            // The target is reset before every round.
            while (monster.chosenAction != 301) {
                monster.setTarget(null, -1, 0);
                Skill.planAction(monster, game.animals, game.allies, game.enemyPets, game.allyPets);
            }
            assertTrue(monster.target == game.allies[0] || monster.target == game.allyPets[0]);
            // Performing the skill once, with an empty event Vector, checks that it runs.
            Skill.performSkill(monster, game.animals, game.allies, game.enemyPets, game.allyPets, new Vector(), 1);
        } finally {
            // The monster's skills, action and target are restored, so fleeing works as in the
            // other tests.
            monster.skillCodes = skills;
            monster.setChosenAction(0);
            monster.setTarget(null, -1, 0);
        }
        fleeToTheMap();
    }

    // ---- helpers ----

    /** The encounter event of the first monster that is (or is not) idle; waits for the command ring. */
    private static void fight(boolean idle) throws Exception {
        Dice.sendItemUse(monster(idle));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.activeMenu >= 0 && Dice.menuState == 0;
            }
        });
    }

    /** The index of the first monster unit that is (or is not) idle. */
    private static int monster(boolean idle) {
        int i = 0;
        // Kind 0 marks a monster unit. If no unit matches, i runs past the array and the helper
        // throws.
        while (Dice.units[i].kind != 0 || Dice.units[i].idle != idle) {
            i++;
        }
        return i;
    }

    /** Beside the idle monster until the stand-in opens its fight (then back where it was, if asked). */
    private static Actor fightTheIdleMonster(boolean stepBack) throws Exception {
        Pet player = Dice.player;
        short x = player.x, y = player.y;
        // The player is placed 8 cells across and at y = 204 (13 rows of 16, less 4). That is the
        // spot next to the idle monster.
        player.x = (short) (8 * Dice.cellWidth);
        player.y = 13 * 16 - 4;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Unlike fight's wait, this needs activeMenu > 0 and actionMask 0 before the ring
                // counts as open.
                return Dice.activeMenu > 0 && Dice.menuState == 0 && Dice.actionMask == 0;
            }
        });
        if (stepBack) {
            player.x = x;
            player.y = y;
        }
        return Dice.units[monster(true)];
    }

    /** Until the fight is over: the player's turns press these keys, the pet attacks. */
    private static void toTheEnd(int[] keys) throws Exception {
        while (Dice.activeMenu >= 0) {
            // Layout 0 with menuState 0 is the player's turn and gets the given keys. Any other
            // layout with menuState 0 is the pet's turn.
            if (Dice.menuState == 0 && layout() == 0) {
                for (int i = 0; i < keys.length; i++) {
                    Emulator.press(keys[i]);
                }
            } else if (Dice.menuState == 0) {
                petAttacks();
            }
            // A 100 ms pause between polls lets the turn's animation and server replies move on.
            Thread.sleep(100);
        }
    }

    private static void petAttacks() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.menuState == 0;
            }
        });
        // The pet's turn is played by attacking with KEY_5 twice. Otherwise nothing is pressed.
        if (layout() == 1) {
            Emulator.press(KEY_5);
            Emulator.press(KEY_5);
        }
    }

    /** Flees (the pet attacks) until the fight is over and the map is back. */
    static void fleeToTheMap() throws Exception {
        // The helper loops because the fight can still be running after a turn. The player presses
        // flee and the pet attacks until activeMenu drops below 0.
        while (Dice.activeMenu >= 0) {
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return Dice.activeMenu < 0 || Dice.menuState == 0;
                }
            });
            if (Dice.activeMenu >= 0) {
                if (layout() == 0) {
                    Emulator.press(KEY_9);
                } else {
                    Emulator.press(KEY_5);
                    Emulator.press(KEY_5);
                }
            }
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // After the battle, the map counts as back once no menu is open and the player's
                // state has left 4.
                return Dice.currentMenu == null && Dice.player.state != 4;
            }
        });
    }

    /** A private field of the game (the battle's own state). */
    private static Object field(String name) throws Exception {
        // setAccessible is needed because these fields are private in Dice.
        Field f = Dice.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Dice.instance);
    }

    private static int layout() throws Exception {
        return ((Integer) field("menuOwner")).intValue();
    }

    /** The texts one frame of the battle view draws. */
    private static Vector painted() {
        // Paints one frame of the game into a Recorder and returns the strings it drew.
        Recorder g = new Recorder();
        Dice.instance.paint(g);
        return g.texts;
    }

    /** Keeps the texts and the left edge of the last image, draws nothing. */
    private static class Recorder extends Graphics {
        /**
         * Every drawString text is kept in order.
         */
        final Vector texts = new Vector();
        /**
         * Only drawImage updates imageX, so it stays -1 until an image is drawn. Images drawn with
         * drawRegion are not recorded.
         */
        int imageX = -1;
        public void drawString(String text, int x, int y, int anchor) {
            texts.addElement(text);
        }
        public void setColor(int rgb) {}
        public void setColor(int r, int g, int b) {}
        public void setFont(Font font) {}
        public Font getFont() { return Font.getDefaultFont(); }
        public void setClip(int x, int y, int w, int h) {}
        public void clipRect(int x, int y, int w, int h) {}
        public void translate(int x, int y) {}
        public void fillRect(int x, int y, int w, int h) {}
        public void drawRect(int x, int y, int w, int h) {}
        public void drawLine(int x, int y, int x2, int y2) {}
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
        public void fillArc(int x, int y, int w, int h, int a, int b) {}
        public void fillTriangle(int x, int y, int x2, int y2, int x3, int y3) {}
        public void drawImage(Image image, int x, int y, int anchor) {
            imageX = x;
        }
        public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {}
        public void drawRGB(int[] rgb, int o, int l, int x, int y, int w, int h, boolean alpha) {}
    }
}
