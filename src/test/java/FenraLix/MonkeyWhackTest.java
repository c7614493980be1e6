/*
 * Drives the whack game's MIDlet on the headless phone and checks its states, its painted screen
 * and its MB2 record. Menu tests press keys and wait for cur_state while the game's own thread
 * runs. startGame instead clears the running flag, joins that thread, and then calls runOnce
 * through step, which backdates lastTickTime so each pass sees a chosen number of milliseconds go
 * by. Private counters are read by reflection, and text is checked by drawing it on a reference
 * image and comparing pixels with the screen; launch must run first, since it sets m, c, g and the
 * screen size.
 */
package FenraLix;

import static FenraLix.MonkeyWhackCanvas.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

/**
 * The whack game through its real MIDlet on the headless phone. Menus run on the game's own loop in
 * real time; play takes the loop over (the game's own running flag ends its thread) and runs the
 * same passes here with the clock moved on a fixed step, so that rounds of 45-60 s take a moment.
 */
public class MonkeyWhackTest {

    private static final String MIDLET = "FenraLix.MonkeyWhack";
    /**
     * Key codes this phone sends for fire and the up and down arrows.
     */
    private static final int FIRE = -5, UP = -1, DOWN = -2;
    /**
     * Colours the pixel checks expect: the brick wall, the HUD digits and phase marks, the menu
     * highlight and the help picture.
     */
    private static final int WALL = 0xA04030, HUD_GREY = 0xC8C8C8, YELLOW = 0xFFFF00, HELP = 0x90C090;

    /**
     * Set by launch and replaced on each restart; w and h are the game's own screen size.
     */
    private MonkeyWhack m;
    private MonkeyWhackCanvasProxy c;
    private MonkeyWhackCanvas g;
    private int w, h;

    @After
    public void tearDown() {
        // Each test, including those that took the loop over, must leave the game's thread ended
        // once the phone stops.
        Phone.stop();
        assertFalse("the game loop ended", m.loop.isAlive());
    }

    // ---- jobs: logo, title and menus on the game's own loop ----

    @Test
    public void logoShowsVersionThenTitleAfterFourSecondsLoadsThenStartLeadsToMainMenu() {
        launch(false);
        waitState(SS_LOGO);
        // The clock starts only once the logo state is seen, some time after it was entered, so
        // the check below allows half a second less than four.
        long shown = System.currentTimeMillis();
        // The version text comes from the MIDlet-Version property and is drawn centred just below
        // the middle.
        seen("v" + m.getAppProperty("MIDlet-Version") + " (c) 2002", null, w / 2, h / 2 + 9,
                Graphics.BOTTOM | Graphics.HCENTER, 0x00A0DD);
        Phone.waitFor("the title", 7000, () -> g.cur_state == SS_TITLE);
        assertTrue(System.currentTimeMillis() - shown >= 3500);
        say("Carregando...");
        // The title counts its loading steps in titleCycle; at 12 the start prompt replaces the
        // loading text.
        Phone.waitFor("the loading steps", 3000, () -> g.titleCycle == 12);
        say("Iniciar");
        key(FIRE, SS_MAIN_MENU);
    }

    @Test
    public void mainMenuTakesDigitsArrowsAndSelect() {
        toMainMenu();
        title("Menu Principal");
        item(1, 1, "Jogar");
        item(2, 2, "Recordes");
        item(3, 3, "Sobre");
        item(4, 4, "Sair");
        lit(1);
        Phone.press(DOWN);
        lit(2);
        Phone.press(UP);
        lit(1);
        // Up from the first item wraps to the last, and down from the last wraps back to the
        // first.
        Phone.press(UP);
        lit(4);
        Phone.press(DOWN);
        lit(1);
        Phone.press(DOWN);
        lit(2);
        // Fire on the lit second item opens the high scores, where '1' leads back; '1' on the main
        // menu then opens the play menu.
        key(FIRE, SS_HI_SCORES_LOCAL);
        key('1', SS_MAIN_MENU);
        key('1', SS_PLAY_MENU);
        title("Menu de Jogo");
        // The play menu's items sit at rows 0, 1, 3, 4 and 5, numbered 1 to 5, leaving row 2
        // empty.
        item(0, 1, "Detona-Macaco");
        item(1, 2, "Macaco-vê");
        item(3, 3, "Ajuda");
        item(4, 4, "Opções");
        item(5, 5, "Voltar");
        key('5', SS_MAIN_MENU);
        key('4', SS_ARE_YOU_SURE);
    }

    @Test
    public void helpShowsTheItemsAndTheirPoints() {
        toMainMenu();
        key('1', SS_PLAY_MENU);
        key('3', SS_HELP);
        title("Ajuda");
        // The three help lines are laid out from this top, 25 px apart.
        int top = h / 2 - 36;
        seen("+1", null, 30, top + 20, Graphics.BOTTOM | Graphics.LEFT, 0);
        seen("+2", null, 30, top + 45, Graphics.BOTTOM | Graphics.LEFT, 0);
        seen("-1", null, 30, top + 70, Graphics.BOTTOM | Graphics.LEFT, 0);
        // A pixel of the picture drawn beside the first help line.
        assertEquals(HELP, Phone.pixel(w - 57, top + 17));
        item(5, 1, "Voltar");
        key(FIRE, SS_PLAY_MENU);
    }

    @Test
    public void soundOptionTogglesIsSavedInMB2AndReadBackAfterRestart() throws Exception {
        toMainMenu();
        key('1', SS_PLAY_MENU);
        key('4', SS_OPTIONS);
        title("Opções");
        item(0, 1, "Som");
        soundShown(true);
        Phone.press('1');
        soundShown(false);
        assertFalse(MonkeyWhackCanvas.optionSound);
        key('2', SS_PLAY_MENU);
        // The MB2 record is 128 bytes: byte 0 holds the sound option, 0 when off, and bytes 16 and
        // 17 the first high score, big-endian, so 0x00 and 0x13 read as 19.
        byte[] rec = mb2();
        assertEquals(128, rec.length);
        assertEquals(0, rec[0]);
        assertEquals(19, ((rec[16] & 0xFF) << 8) | (rec[17] & 0xFF));

        // A restart reads the option back from the record store into the static flag.
        launch(true);
        toMainMenu();
        assertFalse(MonkeyWhackCanvas.optionSound);
        key('1', SS_PLAY_MENU);
        key('4', SS_OPTIONS);
        soundShown(false);
    }

    @Test
    public void creditsShowAndReturnToMainMenu() {
        toMainMenu();
        key('3', SS_CREDITS);
        title("Sobre");
        seen("Distribuido e", null, w / 2, h / 2 - 24, Graphics.TOP | Graphics.HCENTER, 0);
        item(5, 1, "Voltar");
        key('1', SS_MAIN_MENU);
    }

    @Test
    public void localHighScoresShowTheDefaultTable() {
        toMainMenu();
        key('2', SS_HI_SCORES_LOCAL);
        title("Recordes");
        // The default table holds 12 scores counting down from 19; the screen shows the first
        // eight in two columns.
        int[] table = {19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8};
        assertArrayEquals(table, g.hiScoreNum);
        scoresShown(table);
        key(FIRE, SS_MAIN_MENU);
    }

    @Test
    public void areYouSureThenExitDestroysTheMidletAndEndsTheLoop() {
        toMainMenu();
        key('4', SS_ARE_YOU_SURE);
        title("Tem certeza?");
        item(1, 1, "Resumir Jogo");
        item(2, 2, "Sair do Jogo");
        key('1', SS_MAIN_MENU);
        key('4', SS_ARE_YOU_SURE);
        Phone.press('2');
        // Once the MIDlet is destroyed the phone shows something else, then the game's thread ends
        // and its running flag is clear.
        Phone.waitFor("the launcher", 3000, () -> Phone.current() != m);
        Phone.waitFor("the loop to end", 3000, () -> !m.loop.isAlive());
        assertFalse(c.running);
    }

    // ---- jobs: play, with the loop taken over ----

    @Test
    public void roundIntroShowsLevelAndFlavourLinesThenAWholePlayfield() {
        startGame(1);
        seen("Nível 1", big(), w / 2, h / 4 - 8, Graphics.TOP | Graphics.HCENTER, 0);
        // The round intro's two flavour lines are columns 3 and 4 of the first offline schedule
        // row.
        String[] row = ConstStrings.RoundMetaSchedule_offline[0];
        seen(row[3], null, w / 2, h / 2 - 15, Graphics.TOP | Graphics.HCENTER, 0);
        seen(row[4], null, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER, 0);
        item(5, 1, "Jogar");
        lit(5);
        keyStep('1');
        assertEquals(SS_PLAYING, g.cur_state);
        step(50);
        // the brick wall reaches the HUD strip on a 176 px screen
        int wallY = insetV() + 20;
        // Columns 24 to 30 at this height are wall and column 23 is black, so the wall's left edge
        // falls at x 24.
        for (int x = 24; x < 31; x++) {
            assertEquals("column " + x, WALL, Phone.pixel(x, wallY));
        }
        assertEquals(0, Phone.pixel(23, wallY));
    }

    @Test
    public void game1HolesPopFromTheScheduleKeysHitMissesCountAndTheRoundFinishes() {
        startGame(1);
        keyStep('1');
        // Round one lasts 62 000 ms, so the HUD opens at 62 s.
        assertEquals(62000, g.currRoundMaxTime);
        step(50);
        hudTime(62);
        // the first popup comes one interval in, on a hole weighted in the first segment
        int first = stepUntilPopup(50);
        assertTrue(levelMS() >= 2500);
        assertTrue(first <= 2);
        // The hit must land while the hole holds state 3, the state in which the item stays up.
        stepUntil(50, () -> hole(first).state == 3);
        // a hit scores what is up, here a monkey +1, a yellow banana +2 or a black banana -1
        int score = score(), anim = hole(first).animid;
        // Digit keys map to holes from '1' for hole 0, so '1' + first is that hole's key; a hit
        // moves the hole to state 8.
        keyStep('1' + first);
        assertEquals(8, hole(first).state);
        assertEquals(score + (anim == 0 ? 1 : anim == 3 ? 2 : -1), score());
        // a key on an empty hole is a miss and costs a point
        int missed = missed();
        score = score();
        // '9' is the key of hole 8, which the test takes to be empty; the score does not drop
        // below 0, hence the max.
        keyStep('9');
        assertEquals(missed + 1, missed());
        assertEquals(Math.max(0, score - 1), score());
        assertFalse(perfect());
        // an item left alone is missed by its value
        int second = stepUntilPopup(50);
        // The value is read while the item is up, before the hole sinks back to 0 and adds it to
        // the missed count.
        int secondValue = hole(second).getScore();
        missed = missed();
        stepUntil(50, () -> hole(second).state == 0);
        assertEquals(missed + secondValue, missed());
        // the HUD time counts down to the round's end
        stepUntil(200, () -> levelMS() > 53500);
        hudTime(8);
        stepUntil(200, () -> g.cur_state != SS_PLAYING);
        assertEquals(SS_FINISH_ROUND, g.cur_state);
        step(50);
        seen("Completo!", big(), w / 2, h / 4, Graphics.TOP | Graphics.HCENTER, 0);
        // The finish panel's rows are placed from the HUD inset: points at this y and misses 14 px
        // lower.
        int y = insetV() + 65;
        seen("Errou:", null, w / 2, y + 14, Graphics.BOTTOM | Graphics.RIGHT, 0);
        seen("" + missed(), null, w / 2 + 4, y + 14, Graphics.BOTTOM | Graphics.LEFT, 0);
        seen("Pontos:", null, w / 2, y, Graphics.BOTTOM | Graphics.RIGHT, 0);
        seen("" + score(), null, w / 2 + 4, y, Graphics.BOTTOM | Graphics.LEFT, 0);
        item(5, 1, "Próximo");
        keyStep('1');
        assertEquals(SS_NEXTROUND, g.cur_state);
        // '1' on the finish panel moves to the next round index and its intro.
        assertEquals(1, g.currRoundIndexIndex);
        // The level name is checked once the intro has run seven cycles.
        stepUntil(50, () -> g.cycle >= 7);
        seen("Nível 2", big(), w / 2, h / 4 - 8, Graphics.TOP | Graphics.HCENTER, 0);
    }

    @Test
    public void game1ThreePerfectRoundsEndInANewHighScoreKeptInMB2AfterRestart() throws Exception {
        startGame(1);
        int expected = 0;
        for (int round = 0; round < 3; round++) {
            assertEquals(round, g.currRoundIndexIndex);
            keyStep('1');
            assertEquals(SS_PLAYING, g.cur_state);
            // Each round adds the points of every good item hit plus the perfect bonus, which the
            // panel shows as +20.
            expected += playRoundHittingAllGoodItems() + PERFECT_BONUS;
            assertEquals(expected, score());
            assertTrue(perfect());
            if (round < 2) {
                assertEquals(SS_FINISH_ROUND, g.cur_state);
                step(50);
                int y = insetV() + 65;
                seen("Perfeito!", null, w / 2, y, Graphics.BOTTOM | Graphics.RIGHT, 0);
                seen("+20", null, w / 2 + 4, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                keyStep('1');
                // The next round's picture must be loaded and its intro past 12 cycles before '1'
                // starts it.
                stepUntil(50, () -> g.currRoundImage != null && g.cycle > 12);
            }
        }
        assertEquals(SS_NEW_HI_SCORE, g.cur_state);
        assertTrue(expected > 19);
        int[] table = {19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8};
        // The new score goes on top and the others shift down one place, so 8 drops out: want is
        // expected, 19, 18, ..., 9.
        int[] want = new int[12];
        want[0] = expected;
        System.arraycopy(table, 0, want, 1, 11);
        assertArrayEquals(want, g.hiScoreNum);
        byte[] rec = mb2();
        // The record keeps the table as 12 big-endian shorts from byte 16.
        for (int i = 0; i < 12; i++) {
            assertEquals(want[i], ((rec[16 + 2 * i] & 0xFF) << 8) | (rec[17 + 2 * i] & 0xFF));
        }
        step(50);
        title("Novo");
        seen("Recorde!", big(), w / 2, h / 4, Graphics.TOP | Graphics.HCENTER, 0);
        // Waits 2 s and 40 cycles in the new-record state before checking its menu.
        stepUntil(100, () -> g.stateMS >= 2000 && g.cycle > 40);
        item(4, 1, "Jogar Novamente");
        item(5, 2, "Sair");
        keyStep('1');
        assertEquals(SS_MAIN_MENU, g.cur_state);

        // After a restart the table is read back from MB2 and drawn the same.
        launch(true);
        toMainMenu();
        assertArrayEquals(want, g.hiScoreNum);
        key('2', SS_HI_SCORES_LOCAL);
        scoresShown(want);
    }

    @Test
    public void game2ShowsTheSequenceThePlayerRepeatsItGrowsByOneAndAWrongKeyEndsTheRound() {
        startGame(2);
        // Game 2 runs from its own meta schedule.
        assertSame(ConstStrings.RoundMetaSchedule_g2offline, g.currMetaSchedule);
        keyStep('1');
        step(50);
        assertEquals(HUD_GREY, Phone.pixel(6, 130)); // "see"
        assertEquals(0, Phone.pixel(4, 130));
        // seq is the sequence as the player must repeat it, and values holds the points of each of
        // its items.
        List<Integer> seq = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        int expected = 0;
        for (int len = 1; len <= 4; len++) {
            List<Integer> shown = new ArrayList<>();
            while (shown.size() < len) {
                // Each turn replays the sequence so far and adds one new popup at its end.
                shown.add(stepUntilPopup(50));
            }
            assertEquals(seq, shown.subList(0, len - 1));
            int added = shown.get(len - 1);
            seq.add(added);
            values.add(hole(added).getScore());
            // While the sequence is being shown, g2phase is true and g2seqLen equals the turn's
            // length.
            assertEquals(len, field("g2seqLen"));
            assertEquals(true, field("g2phase"));
            if (len == 1) {
                stepUntil(50, () -> Phone.pixel(4, 130) == HUD_GREY); // "do"
            }
            if (len == 4) {
                break;
            }
            // The player repeats the sequence key by key. The last key earns its item's value, and
            // each earlier key earns 1 when its value is at least 1, else 0. With values 2 and -1,
            // a turn of two keys adds 1 then -1.
            for (int i = 0; i < len; i++) {
                keyStep('1' + seq.get(i));
                expected += i == len - 1 ? values.get(i) : (values.get(i) >= 1 ? 1 : 0);
                assertEquals(expected, score());
            }
            // A complete repeat turns g2phase to false until the next turn is shown.
            assertEquals(false, field("g2phase"));
        }
        int wrongAt = levelMS();
        // (seq[0] + 1) % 3 names a hole among 0 to 2 other than the sequence's first, so this key
        // is wrong and scores nothing.
        keyStep('1' + (seq.get(0) + 1) % 3);
        assertEquals(expected, score());
        stepUntil(50, () -> g.cur_state != SS_PLAYING);
        assertEquals(SS_FINISH_ROUND, g.cur_state);
        // 2 s after the wrong key, passed at the step that reaches it; play counts a step as 200 ms at most
        assertTrue(levelMS() - wrongAt >= 2000 && levelMS() - wrongAt < 2200);
        // the next rounds time out with no key
        for (int round = 1; round < 3; round++) {
            keyStep('1');
            stepUntil(50, () -> g.currRoundImage != null && g.cycle > 12);
            keyStep('1');
            stepUntil(100, () -> g.cur_state != SS_PLAYING);
        }
        // Three rounds played end the game in the win state, with the score kept from round one.
        assertEquals(SS_GAME_OVER_WIN, g.cur_state);
        assertEquals(expected, score());
        step(50);
        title("Fim de Jogo");
        stepUntil(100, () -> g.stateMS >= 2000 && g.cycle > 40);
        item(5, 2, "Sair");
        // '2' on the game-over menu asks whether to leave, and '1' there returns to the main menu.
        keyStep('2');
        assertEquals(SS_ARE_YOU_SURE, g.cur_state);
        stepUntil(50, () -> g.cycle > 10);
        keyStep('1');
        assertEquals(SS_MAIN_MENU, g.cur_state);
    }

    @Test
    public void pauseResumesRestartsTheLevelOpensOptionsAndLeavesToMainMenu() {
        startGame(1);
        keyStep('1');
        int hit = stepUntilPopup(50);
        stepUntil(50, () -> hole(hit).state == 3);
        keyStep('1' + hit);
        assertTrue(score() > 0);

        // Fire during play opens the pause menu.
        keyStep(FIRE);
        assertEquals(SS_PAUSED, g.cur_state);
        title("Pausado");
        item(1, 1, "Resumir");
        item(2, 2, "Reiniciar Nível");
        item(3, 3, "Opções");
        item(4, 4, "Menu Principal");
        // Each menu below is given more than 10 cycles before a key is pressed.
        stepUntil(50, () -> g.cycle > 10);
        // Options opened from pause returns to pause on '2'.
        keyStep('3');
        assertEquals(SS_OPTIONS, g.cur_state);
        keyStep('2');
        assertEquals(SS_PAUSED, g.cur_state);
        // resume with many holes moving: the first ticks repaint the whole screen, rectangles included
        for (int i = 3; i < 9; i++) {
            g.start_popup(i);
        }
        stepUntil(50, () -> g.cycle > 10);
        keyStep('1');
        assertEquals(SS_PLAYING, g.cur_state);
        // Eight passes with those holes moving must run and leave the game in play.
        for (int i = 0; i < 8; i++) {
            step(50);
        }
        assertEquals(SS_PLAYING, g.cur_state);

        int score = score();
        keyStep(FIRE);
        stepUntil(50, () -> g.cycle > 10);
        // Resuming keeps the score.
        keyStep('1');
        assertEquals(score, score());
        keyStep(FIRE);
        stepUntil(50, () -> g.cycle > 10);
        // Restart level reloads round 0 with the score and misses cleared.
        keyStep('2');
        assertEquals(SS_LOADING, g.cur_state);
        assertEquals(0, score());
        assertEquals(0, missed());
        assertEquals(0, g.currRoundIndexIndex);
        stepUntil(50, () -> g.currRoundImage != null && g.cycle > 12);
        keyStep('1');
        // The level clock starts again from 0 after the restart.
        assertTrue(levelMS() < 200);
        keyStep(FIRE);
        stepUntil(50, () -> g.cycle > 10);
        // '4' leaves to the main menu, where the round index is back at 0.
        keyStep('4');
        assertEquals(SS_MAIN_MENU, g.cur_state);
        assertEquals(0, g.currRoundIndexIndex);
    }

    // ---- rules the play rests on ----

    @Test
    public void holeStateMachineRisesHoldsSinksOrIsHitWithItsCountdowns() {
        startGame(1);
        keyStep('1');
        // first segment of round 0: appear 600, hold 1500, disappear 600
        int a = stepUntilPopup(50);
        List<int[]> states = follow(a);
        // An item left alone goes through states 1, 3, 4 and 6 and back to 0, and a hit one
        // through 8, 9 and 0, each lasting close to the given ms.
        assertStates(states, new int[][] {{1, 550}, {3, 1500}, {4, 600}, {6, 100}, {0, 0}});
        int b = stepUntilPopup(50);
        stepUntil(50, () -> hole(b).state == 3);
        keyStep('1' + b);
        states = follow(b);
        assertStates(states, new int[][] {{8, 250}, {9, 600}, {0, 0}});
    }

    // ---- helpers ----

    private void launch(boolean restart) {
        // A restart is what the tests use to check that saved records are read back.
        m = (MonkeyWhack) (restart ? Phone.restart(MIDLET) : Phone.start(MIDLET));
        // The canvas is made when the MIDlet starts, so the test waits for it before reading its
        // logic and screen size.
        Phone.waitFor("the canvas", 3000, () -> m.canvas != null);
        c = m.canvas;
        g = c.logic;
        w = g.scWidth;
        h = g.scHeight;
    }

    private void toMainMenu() {
        // The first call launches; after a restart, launch has already run.
        if (m == null) {
            launch(false);
        }
        waitState(SS_LOGO);
        // Fire skips the logo to the title; the prompt must be up, with titleCycle at 12 and cycle
        // past 18, before fire enters the main menu.
        key(FIRE, SS_TITLE);
        Phone.waitFor("the start prompt", 5000, () -> g.titleCycle == 12 && g.cycle > 18);
        key(FIRE, SS_MAIN_MENU);
    }

    /** Main menu, play menu, the game's intro; then the test runs the loop. */
    private void startGame(int game) {
        toMainMenu();
        key('1', SS_PLAY_MENU);
        key('0' + game, SS_LOADING);
        // Clearing running ends the game's own thread, and join waits for it, so no other thread
        // runs passes while the test does; the flag is then set again for the test's passes.
        c.running = false;
        try {
            m.loop.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        c.running = true;
        // The intro is ready for keys once the round picture is loaded and 12 cycles have run.
        stepUntil(50, () -> g.currRoundImage != null && g.cycle > 12);
    }

    /** One pass of the game's loop, ms after the last. */
    private void step(int ms) {
        // Moving the last tick back by ms makes the pass count ms of play; a slow real pass still
        // counts as 200 ms at most, as the tests note.
        g.lastTickTime = System.currentTimeMillis() - ms;
        c.runOnce();
    }

    private void stepUntil(int ms, BooleanSupplier done) {
        // Gives up after 5000 passes and fails on the assert.
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            step(ms);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Presses a key on the phone and runs the pass that handles it. */
    private void keyStep(int code) {
        Phone.press(code);
        // The press arrives on the phone's event thread; waiting for keyCount under the canvas
        // lock makes sure the key is queued before the pass that reads it.
        Phone.waitFor("the key queued", 2000, () -> {
            synchronized (c) {
                return c.keyCount > 0;
            }
        });
        step(50);
    }

    private void key(int code, int state) {
        Phone.press(code);
        waitState(state);
    }

    private void waitState(int state) {
        Phone.waitFor("state " + state, 6000, () -> g.cur_state == state);
    }

    private HoleState hole(int i) {
        return g.currRoundState[i];
    }

    private int[] states() {
        int[] s = new int[ROUND_NUM_HOLES];
        for (int i = 0; i < s.length; i++) {
            s[i] = hole(i).state;
        }
        return s;
    }

    /** Steps until a hole starts to rise and returns it. */
    private int stepUntilPopup(int ms) {
        for (int n = 0; n < 2000; n++) {
            // States are taken before the pass, so only a hole that enters state 1 during it
            // counts; if several do, the lowest index is returned.
            int[] before = states();
            step(ms);
            for (int i = 0; i < ROUND_NUM_HOLES; i++) {
                if (before[i] != 1 && hole(i).state == 1) {
                    return i;
                }
            }
        }
        throw new AssertionError("no popup");
    }

    /** Steps at 50 ms until the hole is back to 0: each state it was seen in, and for how long. */
    private List<int[]> follow(int i) {
        List<int[]> seen = new ArrayList<>();
        // Each entry starts as {state, level ms at entry}; on the next change, its second value
        // becomes the time spent.
        seen.add(new int[] {hole(i).state, levelMS()});
        int v = hole(i).v;
        while (hole(i).state != 0) {
            step(50);
            int[] lastSeen = seen.get(seen.size() - 1);
            if (hole(i).state != lastSeen[0]) {
                lastSeen[1] = levelMS() - lastSeen[1];
                seen.add(new int[] {hole(i).state, levelMS()});
            } else if (hole(i).state == 1) {
                assertTrue(hole(i).v >= v && hole(i).v <= hole(i).dy);
            }
            v = hole(i).v;
        }
        // The final state 0 has no end, so its time is written as 0.
        seen.get(seen.size() - 1)[1] = 0;
        return seen;
    }

    private static void assertStates(List<int[]> seen, int[][] want) {
        assertEquals(want.length, seen.size());
        for (int k = 0; k < want.length; k++) {
            String at = "state " + seen.get(k)[0] + " lasting " + seen.get(k)[1];
            assertEquals(at, want[k][0], seen.get(k)[0]);
            // within one step: a slow step is counted as up to 200 ms of play
            assertTrue(at, Math.abs(seen.get(k)[1] - want[k][1]) < 200);
        }
    }

    /** Plays to the round's end, hitting every item worth points once it is up; the points won. */
    private int playRoundHittingAllGoodItems() {
        int won = 0;
        while (g.cur_state == SS_PLAYING) {
            int target = -1;
            // Chooses the highest-index hole held up in state 3 with positive points; items worth
            // 0 or less are left alone.
            for (int i = 0; i < ROUND_NUM_HOLES; i++) {
                if (hole(i).state == 3 && hole(i).getScore() > 0) {
                    target = i;
                }
            }
            if (target < 0) {
                // Nothing worth hitting is up, so play moves on 100 ms.
                step(100);
                continue;
            }
            int score = score(), value = hole(target).getScore();
            keyStep('1' + target);
            won += value;
            // The hit moves the hole to state 7 or beyond.
            assertTrue(hole(target).state >= 7);
            // The score check is skipped when this pass also ended the round.
            if (g.cur_state == SS_PLAYING) {
                assertEquals(score + value, score());
            }
        }
        return won;
    }

    /**
     * Reads a private field of the game logic by name through reflection.
     */
    private Object field(String name) {
        try {
            Field f = MonkeyWhackCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(g);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private int score() {
        return (Integer) field("scoreNum");
    }

    private int missed() {
        return (Integer) field("missedNum");
    }

    private int levelMS() {
        return (Integer) field("levelMS");
    }

    private boolean perfect() {
        return (Boolean) field("perfectRound");
    }

    private int insetV() {
        return (Integer) field("insetV");
    }

    private static byte[] mb2() throws Exception {
        // Opens MB2 without creating it, so a missing store throws, and returns its first record.
        RecordStore r = RecordStore.openRecordStore("MB2", false);
        try {
            return r.enumerateRecords(null, null, false).nextRecord();
        } finally {
            r.closeRecordStore();
        }
    }

    // ---- the painted screen ----

    private static Font big() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * True when s, drawn in the phone's own (anti-aliased) font, shows on the screen in colour rgb
     * over a background of another colour: the pixels the glyphs cover at least 3/4 are near rgb.
     */
    private boolean shows(String s, Font f, int x, int y, int anchor, int rgb) {
        // The reference is a new mutable image, white, with the text drawn on it in black with the
        // given font and anchor.
        Image ref = Image.createImage(w, h);
        Graphics rg = ref.getGraphics();
        if (f != null) {
            rg.setFont(f);
        }
        rg.setColor(0);
        rg.drawString(s, x, y, anchor);
        int[] px = new int[w * h];
        ref.getRGB(px, 0, w, 0, 0, w, h);
        BufferedImage screen = Phone.screen();
        int n = 0, x0 = w, x1 = 0, y0 = h, y1 = 0;
        for (int i = 0; i < px.length; i++) {
            // A blue value under 64 marks a pixel the glyphs cover at least 3/4. Each such pixel
            // must be near rgb on the screen, and their bounding box is kept.
            if ((px[i] & 0xFF) < 64) {
                n++;
                x0 = Math.min(x0, i % w);
                x1 = Math.max(x1, i % w);
                y0 = Math.min(y0, i / w);
                y1 = Math.max(y1, i / w);
                if (!near(screen.getRGB(i % w, i / w), rgb)) {
                    return false;
                }
            }
        }
        // Within that box, some pure white reference pixel must show on the screen in a colour not
        // near rgb, so a solid block of rgb does not pass; an empty string leaves no box and gives
        // false.
        for (int i = 0; i < px.length; i++) {
            int sx = i % w, sy = i / w;
            if (sx >= x0 && sx <= x1 && sy >= y0 && sy <= y1 && (px[i] & 0xFFFFFF) == 0xFFFFFF
                    && !near(screen.getRGB(sx, sy), rgb)) {
                return n > 0;
            }
        }
        return false;
    }

    private static boolean near(int a, int b) {
        // Compares the blue, green and red bytes in turn, each allowed to differ by up to 72:
        // 0xC8C8C8 is near 0xFFFFFF, as each byte differs by 55.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 72) {
                return false;
            }
        }
        return true;
    }

    private void seen(String s, Font f, int x, int y, int anchor, int rgb) {
        // Polls the screen for up to 3 s before failing.
        Phone.waitFor("\"" + s + "\" on the screen", 3000, () -> shows(s, f, x, y, anchor, rgb));
    }

    private void title(String s) {
        // Titles are drawn in the large bold font, centred at a quarter of the height less 20.
        seen(s, big(), w / 2, h / 4 - 20, Graphics.TOP | Graphics.HCENTER, 0);
    }

    private void say(String s) {
        // The prompt is centred by hand: half the width left over by the default font, drawn from
        // the left.
        int x = (w - Font.getDefaultFont().stringWidth(s)) >> 1;
        seen(s, null, x, h - 25, Graphics.TOP | Graphics.LEFT, 0);
    }

    private int itemY(int pos) {
        // Menu rows step by one default-font line from h / 2 - 14, so row 0 sits at h / 2 - 14 and
        // row 2 two lines lower.
        return h / 2 + Font.getDefaultFont().getHeight() * pos - 14;
    }

    private void item(int pos, int n, String label) {
        // Labels start at x 30 and their numbers end at x 24, both resting on the row's baseline.
        seen(label, null, 30, itemY(pos), Graphics.BOTTOM | Graphics.LEFT, 0);
        seen(n + ":", null, 24, itemY(pos), Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    /** Waits for the menu highlight on the item at pos. */
    private void lit(int pos) {
        // The column lies left of the widest number label, '8:', by its width plus 2 px and 1
        // more. The highlight must be yellow there on row pos alone among rows 1 to 5.
        int x = 24 - (Font.getDefaultFont().stringWidth("8:") + 2) - 1;
        Phone.waitFor("the highlight on " + pos, 3000, () -> Phone.pixel(x, itemY(pos) - 3) == YELLOW
                && Arrays.stream(new int[] {1, 2, 3, 4, 5}).filter(p -> p != pos)
                        .noneMatch(p -> Phone.pixel(x, itemY(p) - 3) == YELLOW));
    }

    private void soundShown(boolean on) {
        int y = h / 2 - 15;
        // Yellow at w - 61 marks sound on and at w - 31 sound off; exactly one must show.
        Phone.waitFor("sound " + on, 3000, () -> (Phone.pixel(w - 61, y) == YELLOW) == on
                && (Phone.pixel(w - 31, y) == YELLOW) == !on);
    }

    private void scoresShown(int[] table) {
        // Rows start 29 px below the HUD inset, 12 px apart; the first four scores are
        // right-aligned at x 54 and the next four at x 110.
        int top = insetV() + 35 - 6;
        for (int i = 0; i < 4; i++) {
            seen("" + table[i], null, 54, top + i * 12, Graphics.TOP | Graphics.RIGHT, 0);
            seen("" + table[i + 4], null, 110, top + i * 12, Graphics.TOP | Graphics.RIGHT, 0);
        }
    }

    /** The HUD's whole seconds left: leading zeroes blank, other digits drawn from HUD.PNG. */
    private void hudTime(int seconds) {
        // Pixel (7, 8) lies in the tens digit, which is blank below 10 s, and (12, 8) lies in the
        // units digit, grey for the values checked here.
        assertEquals(seconds >= 10 ? HUD_GREY : 0, Phone.pixel(7, 8));
        assertEquals(HUD_GREY, Phone.pixel(12, 8));
    }
}
