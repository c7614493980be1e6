/*
 * Checks one hole's pop-up rules. A hole is set up with a fixed row and a seed, then given a
 * set-hole-anim row of odds and quotas. After that, pickAnim draws anims by weight and spends
 * their quotas, and getScore gives the drawn anim's points. Set-up must come before the odds row,
 * since a new set-up clears the odds.
 */
package FenraLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of one hole that the game's schedule rows set up: what pops up and its points. */
public class HoleStateTest {

    /**
     * Set-up row shared by every hole built here; its values are passed through as they stand.
     */
    private static final int[] DOOR = {1, 0, 7, 0, 0, -1, 39, 66, 22, 30};

    /** A set-hole-anim row from {anim id, odds, quota} triples. */
    private static int[] anims(int... triples) {
        // Anim id k keeps its odds at 3 + 2k and its quota at 4 + 2k, so the 17 slots hold ids 0
        // to 6; for example anims(6, 100, 2) puts 100 in slot 15 and 2 in slot 16.
        int[] row = new int[17];
        row[0] = MonkeyWhackCanvas.SCH_set_hole_anim;
        row[2] = -1;
        for (int i = 0; i < triples.length; i += 3) {
            row[3 + 2 * triples[i]] = triples[i + 1];
            row[4 + 2 * triples[i]] = triples[i + 2];
        }
        return row;
    }

    private static HoleState hole(short seed, int[] anims) {
        HoleState s = new HoleState();
        s.HoleStateSetup(DOOR, seed);
        s.setAnimOddsQuota(anims);
        return s;
    }

    @Test
    public void pickAnimWeighsTheOddsAndSkipsAnimsWithNoOdds() {
        // Odds of 100 for anim 0 and 25 for anim 3 give 100 / 125 = 0.8 for anim 0; a quota of 0
        // here leaves both unlimited, and anims with no odds are never drawn.
        HoleState s = hole((short) 1234, anims(0, 100, 0, 3, 25, 0));
        int[] count = new int[7];
        for (int i = 0; i < 5000; i++) {
            assertTrue(s.pickAnim());
            count[s.animid]++;
        }
        assertEquals(5000, count[0] + count[3]);
        assertEquals(0.8, count[0] / 5000.0, 0.03);
    }

    @Test
    public void pickAnimSpendsQuotasUntilNothingIsLeftAndARowRearmsThem() {
        int[] door = anims(6, 100, 2);
        HoleState s = hole((short) 99, door);
        assertTrue(s.pickAnim());
        assertEquals(6, s.animid);
        assertTrue(s.pickAnim());
        // The quota of 2 is spent, so a third draw finds nothing to pick until the same row is
        // given again.
        assertFalse(s.pickAnim());
        s.setAnimOddsQuota(door);
        assertTrue(s.pickAnim());

        // a bunch allowed once among unlimited bananas
        s = hole((short) 7, anims(3, 100, 0, 4, 100, 0, 5, 25, 1));
        int bunches = 0;
        for (int i = 0; i < 2000; i++) {
            assertTrue(s.pickAnim());
            bunches += s.animid == 5 ? 1 : 0;
        }
        assertEquals(1, bunches);

        // a new set-up clears the odds
        s.HoleStateSetup(DOOR, (short) 7);
        assertFalse(s.pickAnim());
        assertEquals(-1, s.animid);
    }

    @Test
    public void getScoreFollowsTheAnim() {
        // Expected points indexed by anim id 0 to 6.
        int[] points = {1, 0, 0, 2, -1, 5, 5};
        HoleState s = new HoleState();
        for (int id = 0; id < points.length; id++) {
            s.animid = id;
            assertEquals("anim " + id, points[id], s.getScore());
        }
    }
}
