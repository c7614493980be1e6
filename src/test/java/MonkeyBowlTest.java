import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

/**
 * The bowling game's jobs, played with keys on the real MIDlet in the headless phone. The layout
 * is 128x160 (ScreenWidthOverride/ScreenHeightOverride), drawn from the screen's top-left corner.
 */
public class MonkeyBowlTest
{
    /**
     * Key codes the phone gives the arrows, select and soft keys; digit keys are pressed as their
     * characters.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static final int WHITE = 0xffffff;
    static final int YELLOW = 0xffff00;
    static final int RED = 0xff0000;
    /** Placeholder colours (src/main/resources). */
    static final int TITLE_BG = 0x000080;
    static final int LANE_BG = 0x603018;
    static final int BALL = 0x2040c0;
    static final int FACE = 0xffc080;
    static final int BOARDS = 0xd0a060;

    MonkeyBowl midlet;
    MonkeyBowlCanvas game;

    @After
    public void tearDown()
    {
        // midlet stays null only when start failed, and then there is no game to end.
        if (midlet != null)
        {
            endGame();
        }
        Phone.stop();
    }

    // ---------------------------------------------------------------- helpers

    void start()
    {
        midlet = (MonkeyBowl) Phone.start("MonkeyBowl");
        game = midlet.canvas.game;
    }

    /**
     * Ends the game the way TS_DESTROY does: the loop first (MonkeyBowl.destroyApp leaves it
     * running), then the MIDlet, unless it has ended itself.
     */
    void endGame()
    {
        midlet.canvas.destroyed = true;
        Phone.waitFor("the game loop to end", 3000, () -> !midlet.canvas.running);
        // After the Exit item the MIDlet has already ended itself and is no longer current, so
        // destroyApp is not called twice.
        if (Phone.current() == midlet)
        {
            midlet.destroyApp(true);
        }
    }

    void restart()
    {
        endGame();
        // The record store outlives the restart; later asserts read back what the first run saved.
        midlet = (MonkeyBowl) Phone.restart("MonkeyBowl");
        game = midlet.canvas.game;
    }

    void waitState(int state)
    {
        waitState(state, 5000);
    }

    void waitState(int state, long ms)
    {
        Phone.waitFor("state " + state, ms, () -> game.cur_state == state);
    }

    /** Presses a key and waits for the state it leads to. */
    void pressTo(int key, int state)
    {
        // The key is handled on the game loop's thread, so the new state is waited for, not read
        // at once.
        Phone.press(key);
        waitState(state);
    }

    void toMainMenu()
    {
        start();
        waitState(MonkeyBowlCanvas.SS_TITLE, 15000);
        pressTo(SELECT, MonkeyBowlCanvas.SS_MAIN);
    }

    /** True when the colour is painted somewhere in the rectangle [x0,x1) x [y0,y1). */
    static boolean painted(int color, int x0, int y0, int x1, int y1)
    {
        java.awt.image.BufferedImage s = Phone.screen();
        for (int y = y0; y < y1; y++)
        {
            for (int x = x0; x < x1; x++)
            {
                // getRGB returns ARGB, so the mask drops the alpha byte.
                if ((s.getRGB(x, y) & 0xffffff) == color)
                {
                    return true;
                }
            }
        }
        return false;
    }

    static void waitPainted(String what, int color, int x, int y)
    {
        Phone.waitFor(what, 3000, () -> Phone.pixel(x, y) == color);
    }

    /** The one record the game keeps in its store. */
    static byte[] savedRecord() throws Exception
    {
        // With false the store is not created, so this throws when the game has saved nothing yet.
        RecordStore rs = RecordStore.openRecordStore("MonkeyBowl", false);
        try
        {
            assertEquals(1, rs.getNumRecords());
            // With one record, an unfiltered, unordered enumeration yields that record.
            return rs.enumerateRecords(null, null, false).nextRecord();
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    static int intAt(byte[] b, int off)
    {
        // Big-endian int; the masks stop sign extension. Bytes ff ff ff ff read as -1, and 00 00
        // 00 78 as 120.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /**
     * Confirms power, direction and spin. Each is locked from the value on screen when the key
     * comes: power at once (10000, the fastest), direction at its right end (11), spin at once
     * (-39, full hook left). From 9 px left of centre that is a strike; from the centre spot with
     * the direction also at once (-11) it is a gutter ball.
     */
    void throwBall(boolean strike)
    {
        waitState(MonkeyBowlCanvas.SS_AIM_MOVE);
        if (strike)
        {
            // Three presses take the ball from the centre spot, 64 on the 128 px screen, to 55.
            Phone.press(LEFT);
            Phone.press(LEFT);
            Phone.press(LEFT);
            Phone.waitFor("the ball placed", 3000, () -> MonkeyBowlCanvas.gAimMovePoint == 55);
        }
        // Pressed at once, so the power locks at 10000.
        pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_POWER);
        pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_AIM);
        if (strike)
        {
            aimRight();
        }
        pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_SPIN);
        pressTo(SELECT, MonkeyBowlCanvas.SS_ALLEY_ROLLING);
    }

    /**
     * Waits for the direction sweep to show 11, its right end; a slow machine may tick past it, so
     * after 5 s 9 or 10 will do.
     */
    static void aimRight()
    {
        long late = System.currentTimeMillis() + 5000;
        // The 20 s limit covers a slow sweep; after the 5 s mark, 9 or 10 also counts.
        Phone.waitFor("the aim at its right end", 20000, () -> MonkeyBowlCanvas.gLastAimPoint == 11
                || (MonkeyBowlCanvas.gLastAimPoint >= 9 && System.currentTimeMillis() > late));
    }

    /** After a throw that reaches the pins: cuts the 2 s wait once the ball has left, then results. */
    void pinsToResults()
    {
        waitState(MonkeyBowlCanvas.SS_PINS_FALL);
        Phone.waitFor("the ball to leave the pins", 5000,
                () -> MonkeyBowlCanvas.load_done_time > 0 && game.stateMS > 2000);
        pressTo(SELECT, MonkeyBowlCanvas.SS_RESULTS);
    }

    /** Ten-pin scoring of the balls thrown: {total, number of balls the game takes}. */
    static int[] score(List<Integer> balls)
    {
        int total = 0;
        int i = 0;
        int extra = 0;
        // Balls missing from the list count as 0, so a short list still scores.
        for (int frame = 0; frame < 10 && i < balls.size(); frame++)
        {
            int first = balls.get(i);
            int second = i + 1 < balls.size() ? balls.get(i + 1) : 0;
            int third = i + 2 < balls.size() ? balls.get(i + 2) : 0;
            if (first == 10)
            {
                total += 10 + second + third;
                i += 1;
                extra = 2;
            }
            else
            {
                total += first + second + (first + second == 10 ? third : 0);
                i += 2;
                extra = (first + second == 10) ? 1 : 0;
            }
        }
        // extra is the bonus balls of the last frame played: 2 after a strike, 1 after a spare, 0
        // when open. Twelve strikes end with i at 10, so 12 balls; twenty-one 5s end with i at 20,
        // so 21.
        return new int[] {total, i + extra};
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void logoWithLoadingBarThenTitle()
    {
        start();
        waitState(MonkeyBowlCanvas.SS_LOGO);
        assertEquals("v1.0.0 (c) 2003", game.version);
        // Loading bar: red fill from x 14 at y 152; version text in 0x00a0dd at insetV+40.
        waitPainted("the loading bar", RED, 15, 154);
        assertTrue(painted(0x00a0dd, 0, 64, 128, 80));

        waitState(MonkeyBowlCanvas.SS_TITLE, 15000);
        waitPainted("the title background", TITLE_BG, 1, 100);
        waitPainted("the command bar", WHITE, 1, 150);
        pressTo(SOFT_RIGHT, MonkeyBowlCanvas.SS_MAIN);
    }

    @Test
    public void mainMenuMovesWithArrowsPicksWithDigitsAndConfirm()
    {
        toMainMenu();
        // Rows 1..5 are 14 px apart; the highlight box of row n covers y 38+14n .. 52+14n.
        waitPainted("row 1 highlighted", YELLOW, 11, 60);
        Phone.press(UP);
        // Up from row 1 wraps to 5, and Down from 5 wraps back to 1.
        Phone.waitFor("wrap to row 5", 3000, () -> game.currMenuItem == 5);
        Phone.press(DOWN);
        Phone.waitFor("wrap to row 1", 3000, () -> game.currMenuItem == 1);
        Phone.press(DOWN);
        Phone.waitFor("row 2", 3000, () -> game.currMenuItem == 2);
        // Row 2 spans y 66 to 80 (38 + 14 * 2), so 74 is inside it and 60 is in row 1.
        waitPainted("row 2 highlighted", YELLOW, 11, 74);
        assertTrue(Phone.pixel(11, 60) != YELLOW);

        // Digits pick an item directly; 5 on the options screen leads back to the main menu.
        pressTo('4', MonkeyBowlCanvas.SS_OPTIONS);
        pressTo('5', MonkeyBowlCanvas.SS_MAIN);
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.waitFor("row 3", 3000, () -> game.currMenuItem == 3);
        pressTo(SELECT, MonkeyBowlCanvas.SS_HELP);
    }

    @Test
    public void keyRightAfterAFastBallHasLeftEndsThePinsWaitAtOnce()
    {
        toMainMenu();
        pressTo('1', MonkeyBowlCanvas.SS_SEL_CHAR);
        pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_MOVE);
        throwBall(true);
        waitState(MonkeyBowlCanvas.SS_PINS_FALL);
        Phone.waitFor("the ball to leave the pins", 5000, () -> MonkeyBowlCanvas.load_done_time > 0);
        int left = MonkeyBowlCanvas.load_done_time;
        Phone.press(SELECT);
        // Under 2000 ms means the key came before the 2 s wait could end by itself, so reaching
        // the results within 1 s shows the key ended it.
        assertTrue("a fast ball leaves before 2 s: " + left, left < 2000);
        Phone.waitFor("the results at once", 1000, () -> game.cur_state == MonkeyBowlCanvas.SS_RESULTS);
    }

    @Test
    public void characterSelectSetsTheBallWeight()
    {
        toMainMenu();
        pressTo('1', MonkeyBowlCanvas.SS_SEL_CHAR);
        waitPainted("the face icons", FACE, 105, 60);
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.waitFor("GonGon", 3000, () -> game.currMenuItem == 3);
        pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_MOVE);
        assertEquals(2, MonkeyBowlCanvas.gPlayerChosenFace);
        // GonGon rolls the 8 kg ball, weight 32 against a pin of 7.
        assertEquals(((32 - 7) << 16) / (32 + 7), game.gCf_ball_pin_new_ball_vel);
    }

    @Test
    public void standardGameToTheHighScoreTable() throws Exception
    {
        toMainMenu();
        pressTo('1', MonkeyBowlCanvas.SS_SEL_CHAR);
        pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_MOVE);

        // First ball, step by step. The ball sits at scHeight-18 = 126, 16 px wide.
        waitPainted("the ball", BALL, 60, 130);
        Phone.press(LEFT);
        Phone.press(LEFT);
        Phone.press(LEFT);
        Phone.waitFor("the ball placed", 3000, () -> MonkeyBowlCanvas.gAimMovePoint == 55);
        waitPainted("the ball moved left", BALL, 48, 130);
        waitPainted("the old spot cleared", LANE_BG, 70, 130);
        pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_POWER);
        // Each step locks the value shown when the key came: here near the start or end of its sweep.
        pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_AIM);
        // The power locked near the start of its sweep, where 10000 is the fastest.
        assertTrue(MonkeyBowlCanvas.gAimPower >= 10000 && MonkeyBowlCanvas.gAimPower < 30000);
        aimRight();
        pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_SPIN);
        assertTrue(MonkeyBowlCanvas.gAimAimPoint >= 8);
        pressTo(SELECT, MonkeyBowlCanvas.SS_ALLEY_ROLLING);
        assertTrue(MonkeyBowlCanvas.gAimSpin <= -30);
        waitState(MonkeyBowlCanvas.SS_PINS_FALL);
        Phone.waitFor("pins falling", 3000, () -> game.pins_up[0] == 0 || game.pins_up[1] == 0 || game.pins_up[2] == 0);
        // Top view drawn in code: boards in the middle of the lane, gutters at the sides.
        assertTrue(painted(BOARDS, 22, 90, 106, 140));
        // x 10 is in the left gutter, painted 0x404040.
        assertEquals(0x404040, Phone.pixel(10, 120));
        pinsToResults();
        List<Integer> balls = new ArrayList<>();
        balls.add(MonkeyBowlCanvas.gLastPinsDown);
        assertEquals(MonkeyBowlCanvas.gLastPinsDown, MonkeyBowlCanvas.gScore[0]);
        // Score sheet: white boxes from (3, 56); an X in frame 1 reaches (4, 57), a digit does not.
        Phone.waitFor("the score sheet", 3000, () -> Phone.pixel(5, 74) == WHITE);
        // Only a strike's X reaches (4, 57), so this pixel tracks whether the first ball took all
        // ten.
        assertEquals(balls.get(0) == 10, Phone.pixel(4, 57) == 0x000000);

        // The same throw to the end of the game: all strikes (300) on an idle machine; a slow
        // one can change what falls, so the total is checked against the rules here.
        while (!MonkeyBowlCanvas.gameIsOver)
        {
            // A game takes at most 21 balls; this stops an endless loop.
            assertTrue(balls.size() < 21);
            pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_MOVE);
            throwBall(true);
            pinsToResults();
            balls.add(MonkeyBowlCanvas.gLastPinsDown);
        }
        int[] expected = score(balls);
        // The count the rules give for these balls shows the game ended on the right ball.
        assertEquals(balls.toString(), expected[1], balls.size());
        assertEquals(30, MonkeyBowlCanvas.gScoreFrame);

        // Game over; any score above 0 qualifies on an empty table: enter name. It starts as AAA.
        pressTo(SELECT, MonkeyBowlCanvas.SS_ENTER_NAME);
        assertEquals(balls.toString(), expected[0], MonkeyBowlCanvas.gScoreTotal);
        Phone.press(DOWN);
        // Letters wrap: Down from A gives 9, and Up from 9 gives A.
        Phone.waitFor("A wraps down to 9", 3000, () -> MonkeyBowlCanvas.gName[0] == '9');
        Phone.press(UP);
        Phone.press(UP);
        Phone.waitFor("9 wraps up to A, then B", 3000, () -> MonkeyBowlCanvas.gName[0] == 'B');
        Phone.press(LEFT);
        Phone.waitFor("the cursor wraps to the last box", 3000, () -> MonkeyBowlCanvas.gNameCur == 2);
        Phone.press(DOWN);
        Phone.press(RIGHT);
        // Box 2 became 9 and box 1 was never touched, giving BA9.
        Phone.waitFor("the cursor wraps to the first box", 3000, () -> MonkeyBowlCanvas.gNameCur == 0);
        pressTo(SELECT, MonkeyBowlCanvas.SS_HIGH_SCORES);

        assertEquals(expected[0], MonkeyBowlCanvas.gStdHighScores[0]);
        assertEquals("BA9", MonkeyBowlCanvas.gStdHighScoreNames[0]);
        Phone.waitFor("the normal page with its row", 3000, () -> painted(FACE, 40, 40, 80, 100));
        Phone.press(SELECT);
        // Select flips to the challenge page, which shows no face icons while it has no scores.
        Phone.waitFor("the challenge page", 3000, () -> MonkeyBowlCanvas.gSubScreen == 1);
        Phone.waitFor("the empty challenge page", 3000, () -> !painted(FACE, 40, 40, 80, 100));
        pressTo(SELECT, MonkeyBowlCanvas.SS_MAIN);

        restart();
        // The score, the name and the last name typed are all read back from the store.
        assertEquals(expected[0], MonkeyBowlCanvas.gStdHighScores[0]);
        assertEquals("BA9", MonkeyBowlCanvas.gStdHighScoreNames[0]);
        assertEquals('9', MonkeyBowlCanvas.gName[2]);
    }

    @Test
    public void challengePatternClearedIsMarkedDoneAndSkipped()
    {
        toMainMenu();
        pressTo('2', MonkeyBowlCanvas.SS_SEL_CHAR);
        pressTo(SELECT, MonkeyBowlCanvas.SS_SEL_PATTERN);
        // A challenge starts with 12 balls and pattern 0 selected.
        assertEquals(12, MonkeyBowlCanvas.gPatternBallsLeft);
        assertEquals(0, MonkeyBowlCanvas.gPatternCur);
        Phone.press(RIGHT);
        Phone.waitFor("pattern 1", 3000, () -> MonkeyBowlCanvas.gPatternCur == 1);
        Phone.press(DOWN);
        Phone.waitFor("the other row", 3000, () -> MonkeyBowlCanvas.gPatternCur == 6);
        Phone.press(UP);
        Phone.press(LEFT);
        Phone.waitFor("pattern 0", 3000, () -> MonkeyBowlCanvas.gPatternCur == 0);

        // Pattern 0 is the full rack: a strike clears it. A pattern not cleared stays selected, so
        // a miss (possible on a slow machine) is thrown again.
        int thrown = 0;
        while (!MonkeyBowlCanvas.gPatternDone[0])
        {
            assertTrue(thrown < 6);
            pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_MOVE);
            throwBall(true);
            pinsToResults();
            thrown++;
            // Every throw uses up a ball, cleared or not.
            assertEquals(12 - thrown, MonkeyBowlCanvas.gPatternBallsLeft);
            pressTo(SELECT, MonkeyBowlCanvas.SS_SEL_PATTERN);
        }
        // Clearing pattern 0 moves the selection on to 1.
        assertEquals(1, MonkeyBowlCanvas.gPatternCur);
        // Icon of pattern 0 at (11, 84): olive once cleared; pattern 1 beside it stays yellow.
        waitPainted("pattern 0 marked done", 0x808040, 20, 86);
        assertEquals(0xffff20, Phone.pixel(42, 86));
        Phone.press(LEFT);
        // Left from 1 skips the cleared 0 and wraps to 9.
        Phone.waitFor("pattern 0 skipped", 3000, () -> MonkeyBowlCanvas.gPatternCur == 9);
        pressTo(SOFT_LEFT, MonkeyBowlCanvas.SS_MAIN);
    }

    @Test
    public void challengeOfGutterBallsEndsAtTheTitle()
    {
        toMainMenu();
        pressTo('2', MonkeyBowlCanvas.SS_SEL_CHAR);
        pressTo(SELECT, MonkeyBowlCanvas.SS_SEL_PATTERN);
        // left is the number of balls remaining after this throw, from 11 down to 0.
        for (int left = 11; left >= 0; left--)
        {
            pressTo(SELECT, MonkeyBowlCanvas.SS_AIM_MOVE);
            throwBall(false);
            if (left == 11)
            {
                // "Caiu!" in a white box at y 75 once the ball leaves the lane.
                Phone.waitFor("the ball in the gutter", 3000, () -> MonkeyBowlCanvas.falloutMS > 0);
                waitPainted("Caiu!", WHITE, 64, 75);
            }
            waitState(MonkeyBowlCanvas.SS_RESULTS);
            assertEquals(0, MonkeyBowlCanvas.gLastPinsDown);
            assertEquals(left, MonkeyBowlCanvas.gPatternBallsLeft);
            assertFalse(MonkeyBowlCanvas.gPatternDone[MonkeyBowlCanvas.gPatternCur]);
            Phone.press(SELECT);
            if (left > 0)
            {
                waitState(MonkeyBowlCanvas.SS_SEL_PATTERN);
            }
        }
        // No pattern cleared: 0 does not qualify, so the game goes back to the title.
        waitState(MonkeyBowlCanvas.SS_TITLE);
        assertEquals(0, MonkeyBowlCanvas.gScoreTotal);
        // The challenge table stays empty, with -1 in its first slot.
        assertEquals(-1, MonkeyBowlCanvas.gChlHighScores[0]);
    }

    @Test
    public void vibrateToggleIsSavedAndReadBackAfterARestart() throws Exception
    {
        toMainMenu();
        pressTo('4', MonkeyBowlCanvas.SS_OPTIONS);
        assertTrue(MonkeyBowlCanvas.enable_vibe);
        Phone.press('1');
        Phone.waitFor("vibrate off", 3000, () -> !MonkeyBowlCanvas.enable_vibe);
        assertEquals(MonkeyBowlCanvas.SS_OPTIONS, game.cur_state);

        // The toggle has already written the record. Offset 12 (8 + 4) holds the first standard
        // high score, -1 while empty, as the reset test also shows.
        byte[] rec = savedRecord();
        assertEquals(180, rec.length);
        // Offset 4 reads 0 with vibrate off.
        assertEquals(0, intAt(rec, 4));
        assertEquals(-1, intAt(rec, 8 + 4));
        // 168 holds 'A' as an int; the name starts as AAA.
        assertEquals('A', intAt(rec, 168));

        restart();
        assertFalse(MonkeyBowlCanvas.enable_vibe);
    }

    @Test
    public void aboutShowsTheNameAndGoesBackToTheMainMenu()
    {
        toMainMenu();
        pressTo('4', MonkeyBowlCanvas.SS_OPTIONS);
        pressTo('2', MonkeyBowlCanvas.SS_ABOUT);
        // White centred text on dark blue below the "Sobre" bar.
        Phone.waitFor("the text", 3000, () -> painted(WHITE, 20, 20, 108, 34));
        pressTo(SELECT, MonkeyBowlCanvas.SS_MAIN);
    }

    @Test
    public void highScoresFromOptionsAndResetWithItsConfirm() throws Exception
    {
        toMainMenu();
        game.add_hi_score(120, "ABC", 1);
        pressTo('4', MonkeyBowlCanvas.SS_OPTIONS);
        pressTo('3', MonkeyBowlCanvas.SS_HIGH_SCORES);
        Phone.waitFor("the row", 3000, () -> painted(FACE, 40, 40, 80, 100));
        Phone.press(SELECT);
        Phone.waitFor("the challenge page", 3000, () -> MonkeyBowlCanvas.gSubScreen == 1);
        pressTo(SELECT, MonkeyBowlCanvas.SS_MAIN);

        pressTo('4', MonkeyBowlCanvas.SS_OPTIONS);
        pressTo('4', MonkeyBowlCanvas.SS_RESET_CONFIRM);
        // The right soft key backs out without resetting.
        pressTo(SOFT_RIGHT, MonkeyBowlCanvas.SS_OPTIONS);
        pressTo('4', MonkeyBowlCanvas.SS_RESET_CONFIRM);
        // Select also leaves the confirm screen with the table kept, both in memory and in the
        // store.
        pressTo(SELECT, MonkeyBowlCanvas.SS_OPTIONS);
        assertEquals(120, MonkeyBowlCanvas.gStdHighScores[0]);
        assertEquals(120, intAt(savedRecord(), 8 + 4));

        pressTo('4', MonkeyBowlCanvas.SS_RESET_CONFIRM);
        // Only the left soft key resets, giving -1 scores and blank names, saved at once.
        pressTo(SOFT_LEFT, MonkeyBowlCanvas.SS_OPTIONS);
        assertEquals(-1, MonkeyBowlCanvas.gStdHighScores[0]);
        assertEquals("   ", MonkeyBowlCanvas.gStdHighScoreNames[0]);
        assertEquals(-1, intAt(savedRecord(), 8 + 4));
    }

    @Test
    public void helpScrollsWithTheArrows()
    {
        toMainMenu();
        pressTo('3', MonkeyBowlCanvas.SS_HELP);
        assertTrue(game.helplines.text_height > 0);
        // Arrows on the command bar: down at y 154 while there is more below, up at y 147.
        waitPainted("the down arrow", TITLE_BG, 63, 155);
        assertEquals(WHITE, Phone.pixel(63, 149));
        Phone.press(DOWN);
        // One Down press scrolls two font lines.
        int step = 2 * game.helplines.font_height;
        Phone.waitFor("scrolled down", 3000, () -> game.scroll_pos == step);
        waitPainted("the up arrow", TITLE_BG, 63, 149);
        Phone.press(UP);
        Phone.waitFor("scrolled back", 3000, () -> game.scroll_pos == 0);
        waitPainted("the up arrow gone", WHITE, 63, 149);
        pressTo(SELECT, MonkeyBowlCanvas.SS_MAIN);
    }

    @Test
    public void exitDestroysTheMidletAndEndsTheLoop()
    {
        toMainMenu();
        Phone.press('5');
        // '5' exits: the loop ends and the MIDlet leaves the screen with no destroyApp from the
        // test, so tearDown skips it.
        Phone.waitFor("the loop to end", 3000, () -> !midlet.canvas.running);
        Phone.waitFor("the launcher", 3000, () -> Phone.current() != midlet);
        assertNotSame(midlet.canvas, Phone.screenShown());
    }
}
