/*
 * Starts the MIDlet in the Emulator and checks that the game loop runs, that the first screen
 * (gameMode 0) gives way to the first menu (gameMode 1), that the game canvas is current and that
 * the first command label is the expected text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pip.iTimesMIDlet;

public class AppStartTest {
    @Test
    public void theMidletStartsTheLoopAndShowsTheFirstScreen() throws Exception {
        Emulator.start();
        assertTrue(iTimesMIDlet.instance.running);
        assertEquals(0, Dice.currentMenu.gameMode); // kind 0: the splash, then the first menu
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.currentMenu.gameMode == 1;
            }
        });
        assertSame(Dice.instance, Dice.display.getCurrent());
        assertEquals(Config.commandLabels[0], "\u0411\u044b\u0441\u0442\u0440\u0430\u044f \u0440\u0435\u0433\u0430");
    }
}
