/*
 * Checks LcgRandom against java.util.Random for seed 12345 over forty draws that mix unbounded and
 * bounded calls. It then checks that a second generator with the same seed repeats the array, and
 * that seed 12346 does not.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/* LcgRandom: a seed fixes the sequence, the same one java.util.Random gives for that seed. */
public class LcgRandomTest {

    /**
     * Ten rounds of four draws: unbounded, below 6, below 64 and below 1000. So slot i holds the
     * kind given by i % 4, which is the order the test replays on Random. The bound 64 is a power
     * of two, which Random serves by its own path.
     */
    private static int[] draw(LcgRandom r) {
        int[] out = new int[40];
        for (int i = 0; i < 40; i += 4) {
            out[i] = r.nextInt();
            out[i + 1] = r.nextInt(6);
            out[i + 2] = r.nextInt(64);
            out[i + 3] = r.nextInt(1000);
        }
        return out;
    }

    @Test
    public void sameSeedGivesSameSequence() {
        int[] a = draw(new LcgRandom(12345L));
        Random ref = new Random(12345L);
        for (int i = 0; i < 40; i += 4) {
            assertEquals(ref.nextInt(), a[i]);
            assertEquals(ref.nextInt(6), a[i + 1]);
            assertEquals(ref.nextInt(64), a[i + 2]);
            assertEquals(ref.nextInt(1000), a[i + 3]);
        }
        // The toString forms are compared, so a failure shows both sequences in full.
        assertEquals(Arrays.toString(a), Arrays.toString(draw(new LcgRandom(12345L))));
        assertFalse(Arrays.equals(a, draw(new LcgRandom(12346L))));
    }
}
