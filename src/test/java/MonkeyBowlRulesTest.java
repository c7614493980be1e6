import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;

/**
 * The rules the bowling jobs rest on, driven on the real MIDlet's game once it has loaded. The
 * game loop is ended first so the test is the only caller.
 */
public class MonkeyBowlRulesTest
{
    static final int BLACK = 0x000000;

    MonkeyBowl midlet;
    MonkeyBowlCanvas game;

    @Before
    public void setUp()
    {
        midlet = (MonkeyBowl) Phone.start("MonkeyBowl");
        game = midlet.canvas.game;
        Phone.waitFor("loading", 15000, () -> game.cur_state == MonkeyBowlCanvas.SS_TITLE);
        // Stopping the loop makes the test the only thing moving the game; otherwise it could
        // change state or scores between the calls below.
        midlet.canvas.destroyed = true;
        Phone.waitFor("the game loop to end", 3000, () -> !midlet.canvas.running);
    }

    @After
    public void tearDown()
    {
        midlet.destroyApp(true);
        Phone.stop();
    }

    /** A new standard game (main menu item 1), then each ball as moveon scores it. */
    void bowl(int... balls)
    {
        // The score state is static, so it is reset for every game, since assertGame runs several
        // games in one test.
        MonkeyBowlCanvas.gScoreFrame = 0;
        Arrays.fill(MonkeyBowlCanvas.gScore, 0);
        for (int i = 0; i < balls.length; i++)
        {
            // 30 is where assertGame takes the game as over, so a ball fed past the end fails
            // here.
            assertTrue("over before ball " + (i + 1), MonkeyBowlCanvas.gScoreFrame < 30);
            game.add_score(balls[i]);
            game.scan_score();
        }
    }

    /** The total as the results screen sums it; the game must be over after the last ball. */
    void assertGame(int total, int... balls)
    {
        bowl(balls);
        assertEquals(30, MonkeyBowlCanvas.gScoreFrame);
        int sum = 0;
        for (int s : MonkeyBowlCanvas.gScore)
        {
            sum += s;
        }
        assertEquals(Arrays.toString(balls), total, sum);
    }

    /**
     * n zero balls, then the given ones; Java zero-fills the new array. zeros(18, 3, 6) is nine
     * open frames of 0, then a tenth of 3 and 6.
     */
    static int[] zeros(int n, int... then)
    {
        int[] balls = new int[n + then.length];
        System.arraycopy(then, 0, balls, n, then.length);
        return balls;
    }

    @Test
    public void scoreTotalsWithStrikesSparesAndTheTenthFrame()
    {
        assertGame(300, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);
        // Each frame is a spare of 5 and 5 plus the next 5, so 15 ten times.
        assertGame(150, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5);
        // By frame: 20, 19, 9, 18, 8, 10, 6, 30, 28 and 19.
        assertGame(167, 10, 7, 3, 9, 0, 10, 0, 8, 8, 2, 0, 6, 10, 10, 10, 8, 1);
        // Tenth frame: open ends the game after two balls; a spare or a strike gives a third.
        assertGame(9, zeros(18, 3, 6));
        assertGame(20, zeros(18, 10, 3, 7));
        // A strike, then 0 and 10 (a spare), then misses: 10+(0+10) and 0+10+0.
        assertGame(30, Arrays.copyOf(new int[] {10, 0, 10}, 19));
    }

    /** Paints the results sheet for a finished game with the tenth frame given. */
    void paintTenthFrame(int... balls)
    {
        bowl(zeros(18, balls));
        MonkeyBowlCanvas.gameIsOver = true;
        game.iSetState(MonkeyBowlCanvas.SS_RESULTS);
        game.callReason = MonkeyBowlCanvas.callReasonState;
        midlet.canvas.repaint();
        // serviceRepaints blocks until the pending paint has run, so the pixels can be read
        // straight after.
        midlet.canvas.serviceRepaints();
    }

    /**
     * Tenth-frame boxes on the bottom row are centred at x 97, 108 and 119; a strike or spare mark
     * has a diagonal down to (centre-5, 116), which no digit reaches.
     */
    static boolean marked(int centre)
    {
        return Phone.pixel(centre - 5, 116) == BLACK;
    }

    @Test
    public void tenthFrameMarks()
    {
        paintTenthFrame(10, 0, 0);
        assertArrayEquals(new boolean[] {true, false, false}, new boolean[] {marked(97), marked(108), marked(119)});
        paintTenthFrame(10, 3, 7);
        assertArrayEquals(new boolean[] {true, false, true}, new boolean[] {marked(97), marked(108), marked(119)});
        paintTenthFrame(3, 7, 3);
        assertArrayEquals(new boolean[] {false, true, false}, new boolean[] {marked(97), marked(108), marked(119)});
        paintTenthFrame(10, 10, 0);
        assertArrayEquals(new boolean[] {true, true, false}, new boolean[] {marked(97), marked(108), marked(119)});
    }

    @Test
    public void highScoresInsertInOrderWithNewTiesAboveOldOnes()
    {
        game.add_hi_score(100, "AAA", 0);
        game.add_hi_score(200, "BBB", 1);
        game.add_hi_score(150, "CCC", 2);
        // NEW ties CCC at 150 and goes above it; the faces move with their names.
        game.add_hi_score(150, "NEW", 3);
        assertArrayEquals(new String[] {"BBB", "NEW", "CCC", "AAA", "   "},
                Arrays.copyOf(MonkeyBowlCanvas.gStdHighScoreNames, 5));
        assertArrayEquals(new int[] {1, 3, 2, 0, 0}, Arrays.copyOf(MonkeyBowlCanvas.gStdHighScoreFaces, 5));

        // Full table: a score under the last entry is left out; a higher one pushes the last out.
        for (int s = 60; s > 0; s -= 10)
        {
            game.add_hi_score(s, "LOW", 0);
        }
        // 5 is under the lowest of the ten entries, 10.
        game.add_hi_score(5, "OUT", 0);
        assertArrayEquals(new int[] {200, 150, 150, 100, 60, 50, 40, 30, 20, 10}, MonkeyBowlCanvas.gStdHighScores);
        game.add_hi_score(45, "MID", 0);
        assertArrayEquals(new int[] {200, 150, 150, 100, 60, 50, 45, 40, 30, 20}, MonkeyBowlCanvas.gStdHighScores);

        // Challenge scores go to their own table.
        MonkeyBowlCanvas.gPatternMode = 1;
        game.add_hi_score(3, "CHL", 2);
        assertEquals(3, MonkeyBowlCanvas.gChlHighScores[0]);
        // Unused slots hold -1.
        assertEquals(-1, MonkeyBowlCanvas.gChlHighScores[1]);
        assertEquals(200, MonkeyBowlCanvas.gStdHighScores[0]);
    }
}
