package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/* SpeechBubble in the running game: the pet of the character record follows the player and fights beside it. */
public class SpeechBubbleTest {
    private static final int KEY_5 = 53;   // command ring slot 5 (attack)

    /** Whose command ring is open: 0 the player's, 1 the pet's. */
    private static int layout() throws Exception {
        Field f = Dice.class.getDeclaredField("menuOwner");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void petFromTheRecordFollowsThePlayerAndTakesABattleTurn() throws Exception {
        Emulator.enterWorld();
        final Pet player = Dice.player;
        final SpeechBubble pet = player.selectedUnit;
        assertNotNull(pet);
        assertSame(pet, player.getCompanion(pet.id));

        // Walking right, the pet settles one body width behind the player and half a body lower.
        int startX = player.x;
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertTrue(player.x > startX);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return pet.x == player.x + player.getWidth() / 2 - player.getWidth()
                        && pet.y == player.y + player.getHeight() / 2;
            }
        });

        // The encounter event a monster queues when it reaches the player.
        for (int i = 0; Dice.activeMenu < 0; i++) {
            if (Dice.units[i].kind == 0) {
                Dice.sendItemUse(Dice.units[i].badgeType);
                Emulator.waitFor(new Emulator.Condition() {
                    public boolean holds() {
                        return Dice.activeMenu == 0 && Dice.menuState == 0;
                    }
                });
            }
        }
        assertSame(pet, Dice.instance.allyPets[0]);
        final int home = pet.posX;
        Emulator.press(KEY_5);          // the player attacks the first monster
        Emulator.press(KEY_5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Dice.menuState == 0;
            }
        });
        assertEquals(1, layout());      // then the pet's own command ring
        Emulator.press(KEY_5);
        Emulator.press(KEY_5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return pet.posX != home; // it walks up to its target
            }
        });

        // Flee until the battle is over; the player and the pet go back to the map.
        BattleTest.fleeToTheMap();
        assertNull(Dice.instance.allyPets[0]);
    }

    @Test
    public void everyPetChangeOfAnUpdateIsApplied() throws Exception {
        Emulator.enterWorld();
        final SpeechBubble pet = Dice.player.selectedUnit;
        final int intimacy = pet.intimacy, strength = pet.stats[0];
        ByteArrayOutputStream update = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(update);
        out.writeByte(6);
        out.writeByte(42); // satiety of a pet the player does not keep
        out.writeInt(pet.id + 1000);
        out.writeInt(5);
        for (int code = 45; code <= 48; code++) { // four stat gains of the pet, more than its 3 places
            out.writeByte(code);
            out.writeInt(pet.id);
            out.writeInt(1);
        }
        out.writeByte(43); // its intimacy
        out.writeInt(pet.id);
        out.writeInt(2);
        out.write(new byte[6]); // no item changes, companions or effects
        Emulator.receive(Config.PACKET_UPDATE, update.toByteArray());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return pet.intimacy == intimacy + 2;
            }
        });
        assertEquals(strength + 1, pet.stats[0]);
    }

    @Test
    public void loyaltyDecidesWhetherThePetJoinsBattlesAndTakesOrders() throws Exception {
        Emulator.enterWorld();
        SpeechBubble pet = Dice.player.selectedUnit;
        int loyalty = pet.loyalty;
        int[] values = { 19, 20, 49, 50, 79, 80 };
        byte[] levels = { 0, 1, 1, 2, 2, 3 };
        for (int i = 0; i < values.length; i++) {
            pet.loyalty = values[i];
            assertEquals(levels[i], pet.getLoyaltyLevel());
            assertEquals(levels[i] >= 1, pet.canJoinBattle());
            assertEquals(levels[i] >= 2, pet.canFight());
        }
        pet.loyalty = loyalty;
    }
}
