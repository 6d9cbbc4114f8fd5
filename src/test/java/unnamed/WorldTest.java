package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The map's objects and gathering spots against the stand-in, the player put a few steps away and
 * walking onto them with the keys:
 * the Signpost's talk prompt (once per stay in its talk range) leads to its task UI, answered in
 * packet 0x37; the mini-game spot's result goes out in 97, and the spot refuses while spent.
 * The minimap is built for cells as tall as wide too.
 */
public class WorldTest {

    @Before
    public void enterWorldAndRecordPackets() throws Exception {
        Emulator.enterWorld();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.currentMenu == null && Dice.eventQueue.size() == 0;
            }
        });
        Emulator.recordPackets();
    }

    @After
    public void stopRecording() {
        Emulator.stopRecording();
    }

    @Test
    public void theSignpostsPromptComesOncePerStayAndLeadsToItsTaskUi() throws Exception {
        // below the Signpost (cell 9,8), out of its talk range; up walks into it
        place(9 * Dice.cellWidth, 12 * Dice.cellHeight);
        assertEquals(6, walkUntilQueued(Emulator.UP, 6).intData[1]);
        Emulator.press(Emulator.FIRE); // tag 1: information, task 30001 (event 7)
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Config.taskShown;
            }
        });
        Emulator.press(Emulator.FIRE); // "Yes"
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.lastSent(0x37) != null;
            }
        });
        Thread.sleep(1000); // staying: the answered prompt does not come back
        assertNull(queued(6));
        Emulator.press(Emulator.DOWN); // out of the talk range and back: it comes again
        Emulator.press(Emulator.DOWN);
        walkUntilQueued(Emulator.UP, 6);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertNull(queued(6));
    }

    @Test
    public void theMiniGameSpotSendsItsResultAndRefusesWhileSpent() throws Exception {
        // right of the mini-game spot (cell 4,13), on its row; left walks onto it
        place(6 * Dice.cellWidth, 14 * Dice.cellHeight);
        ItemInfo prompt = walkUntilQueued(Emulator.LEFT, 12);
        assertEquals(0x4002, prompt.intData[0]); // the stand-in's mini-game spot
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Config.miniGameOpen; // the mini-game: task 30006 under the Controller
            }
        });
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.lastSent(97) != null;
            }
        });
        Packet result = Emulator.lastSent(97);
        assertEquals(0x4002, result.readInt());
        assertEquals(1, result.readInt());
        Emulator.sent.removeAllElements();
        Emulator.press(Emulator.RIGHT); // off the spot and onto it again: spent, it refuses
        Emulator.press(Emulator.RIGHT);
        walkUntilQueued(Emulator.LEFT, 12);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return queued(14).intData[1] == 1; // refused: the progress box waits for a key
            }
        });
        Emulator.press(Emulator.FIRE);
        assertNull(queued(14));
        assertFalse(Config.miniGameOpen);
        assertNull(Emulator.lastSent(97));
    }

    @Test
    public void theMinimapOfAStageWithSquareCellsShowsItsTiles() throws Exception {
        Method build = Dice.class.getDeclaredMethod("buildTileImage");
        build.setAccessible(true);
        Field minimap = Dice.class.getDeclaredField("background");
        minimap.setAccessible(true);
        short height = Dice.cellHeight;
        Image square;
        Dice.cellHeight = Dice.cellWidth; // the stand-in's cells are twice as wide as tall
        try {
            build.invoke(null);
            square = (Image) minimap.get(null);
        } finally {
            Dice.cellHeight = height;
            build.invoke(null);
        }
        int[] pixel = new int[1];
        square.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertTrue(pixel[0] != 0); // the wall tile's colour, not transparent black
    }

    @Test
    public void walkingUpToTheElderStopsWhereItsSpriteStands() throws Exception {
        // below the Elder (cell 6,3: its sprite, all hit box, stands on the bottom of row 3)
        place(6 * Dice.cellWidth, 9 * Dice.cellHeight);
        walkUntilQueued(Emulator.UP, 6);
        Emulator.press(Emulator.RIGHT_SOFT); // no talk
        for (int i = 0; i < 8; i++) {
            Emulator.press(Emulator.UP);
        }
        assertEquals(4 * Dice.cellHeight, Dice.player.getRect()[1]); // the feet's top at the sprite's bottom
    }

    private static void place(int x, int y) throws Exception {
        Dice.player.x = (short) x;
        Dice.player.y = (short) y;
        Thread.sleep(300);
    }

    /** Presses the key until an event of the type is queued; returns it. */
    private static ItemInfo walkUntilQueued(int key, int type) throws Exception {
        for (int i = 0; i < 20 && queued(type) == null; i++) {
            Emulator.press(key);
        }
        assertNotNull(queued(type));
        return queued(type);
    }

    private static ItemInfo queued(int type) {
        for (int i = 0; i < Dice.eventQueue.size(); i++) {
            ItemInfo event = (ItemInfo) Dice.eventQueue.elementAt(i);
            if (event.type == type) {
                return event;
            }
        }
        return null;
    }
}
