/*
 * Drives the mini golf MIDlet on the golf device description and checks its menu and game states,
 * menu texts, record store and screen. Before each test, the error stream goes to a buffer, the
 * MIDlet starts, and its canvas and loop thread are fetched. After each test, endGame sets the
 * quit flag, waits for the loop and destroys the MIDlet, and then the buffered errors go to the
 * real stream. Fields and constants are read and written by reflection through field, which
 * searches superclasses. Changes that must not race a tick go through holdLoop, which pauses the
 * loop and waits for m_hopFrame to stop moving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import harness.Phone;

/**
 * The mini golf game through its real MIDlet on the headless phone, started on the golf device
 * description (arrows -59..-62, soft keys -1/-4, select -26). The game runs on its own loop in
 * real time; tests press keys and read the game's fields, its record store and the screen. To
 * place a shot, a test holds the loop through the game's pause flag and sets the gauge.
 */
public class MiniGolfTest
{
	/** Emulator arguments that load the golf device description. */
	static final String[] DEVICE = { "--classpath", "file:src/main/device/", "--device", "golf/device.xml" };

	/**
	 * Key codes of the golf device; LOOK is the digit 7.
	 */
	static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, SOFT_LEFT = -1,
		BACK = -4, LOOK = '7';

	/** Placeholder colours: intro logo, sky, panel box, panel cursor, arrows, power gauge. */
	static final int LOGO = 0xD02020, SKY = 0x2878FD, BOX = 0x183060, CURSOR = 0xFFC800, ARROW = 0xFFFF00,
		GAUGE = 0x00FF00;

	/**
	 * Set by launched on each start and restart.
	 */
	MonkeyBallMiniGolfMidlet m_midlet;
	MonkeyBallMiniGolf m_game;
	MIDletAccess m_access;
	Thread m_loop;
	/** The error stream from the launch on, passed on to the real one at the end. */
	ByteArrayOutputStream m_err = new ByteArrayOutputStream();
	/**
	 * Kept at class load, before any test replaces System.err.
	 */
	static final PrintStream STDERR = System.err;

	@Before
	public void launch()
	{
		// The buffer is in place before the start, so errors printed during launch and paint are
		// caught.
		System.setErr(new PrintStream(m_err, true));
		launched(Phone.start("MonkeyBallMiniGolfMidlet", DEVICE));
	}

	@After
	public void quit()
	{
		try {
			// The game is ended and destroyed before the phone stops; the finally passes on the
			// caught errors even when that fails.
			endGame();
			Phone.stop();
		} finally {
			System.setErr(STDERR);
			STDERR.print(m_err);
		}
	}

	// ---- jobs: menus ----

	@Test
	public void introThenSplashThenMainMenu()
	{
		// The intro shows a white corner and the logo colour at the screen centre.
		waitFor("the logo on white", () -> num("m_currentState") == c("STATE_INTRO") && pixel(2, 2) == 0xFFFFFF
			&& pixel(num("m_width") / 2, num("m_height") / 2) == LOGO);
		for (Image logo : (Image[]) get(m_game, "m_logos"))
		{
			assertNotNull(logo);
		}
		// The emulator prints what a paint throws on the error stream.
		assertFalse(m_err.toString(), m_err.toString().contains("at MonkeyBallMiniGolf.paint("));
		toSplash();
		// The splash shows the sky at the corner and no menu box at (88, 110).
		waitFor("the sky", () -> pixel(2, 2) == SKY && pixel(88, 110) != BOX);
		menuKey(SELECT, "MENUSTATE_MAINMENU");
		assertLines("Iniciar", "Opções", "Sair");
		// The main menu box shows at (20, 110), or the cursor when it lies over that point.
		waitFor("the menu box", () -> pixel(20, 110) == BOX || pixel(20, 110) == CURSOR);
		menuKey(BACK, "MENUSTATE_SPLASH");
	}

	@Test
	public void soundToggleIsSavedAndKeptAfterRestart() throws Exception
	{
		toMainMenu();
		choose(1, "MENUSTATE_OPTIONS");
		assertEquals("Audio Ligado", line(0));
		// Select on row 0 toggles the sound, and byte 0 of the saved record turns to 0.
		key(SELECT, "sound off", () -> "Audio Desligado".equals(line(0)));
		assertFalse(bool("m_sound_on"));
		assertEquals(0, saved()[0]);

		// After a restart the option comes from the record store.
		restart();
		assertFalse(bool("m_sound_on"));
		toMainMenu();
		choose(1, "MENUSTATE_OPTIONS");
		assertEquals("Audio Desligado", line(0));
		key(SELECT, "sound on", () -> "Audio Ligado".equals(line(0)));
		// With sound back on, byte 0 reads 1.
		assertEquals(1, saved()[0]);
	}

	@Test
	public void instructionsFormAndBack()
	{
		toMainMenu();
		choose(1, "MENUSTATE_OPTIONS");
		moveTo(1);
		Phone.press(SELECT);
		waitFor("the instructions", () -> Phone.screenShown() instanceof Form);
		Form form = (Form) Phone.screenShown();
		assertEquals("Instruções", form.getTitle());
		// While the form is shown, the game's loop is paused.
		waitFor("the loop to pause", () -> m_midlet.m_paused);

		// What the left soft key does on the form: its back command.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) get(m_midlet, "m_ok"), form);
		waitFor("the game", () -> Phone.screenShown() == m_game && !m_midlet.m_paused);
		// The cursor moves from row 1 to 2, so the loop handles keys again.
		key(DOWN, "the loop running again", () -> panel().m_activeitem == 2);
	}

	@Test
	public void courseStartsAtItsFirstHole()
	{
		toMainMenu();
		choose(0, "MENUSTATE_GAMEMODE");
		assertLines("Circuito inteiro", "Primeira parte", "Segunda parte", "Treino", "Voltar");
		choose(0, "MENUSTATE_HOLEINFO");
		// Row 0, the whole course, starts at hole 1, and row 2, the second part, starts at hole 6.
		assertEquals(1, num("m_hole"));
		menuKey(BACK, "MENUSTATE_GAMEMODE");
		choose(2, "MENUSTATE_HOLEINFO");
		assertEquals(6, num("m_hole"));
		menuKey(BACK, "MENUSTATE_GAMEMODE");
		choose(4, "MENUSTATE_MAINMENU");
	}

	@Test
	public void savedCourseContinuesAtItsHole()
	{
		toMainMenu();
		// Progress 3 for mode 0, set in memory, makes that mode ask Continue or New Game; Continue
		// goes to hole 3.
		progress()[0] = 3;
		choose(0, "MENUSTATE_GAMEMODE");
		choose(0, "MENUSTATE_NEWCONTINUE");
		assertLines("Continue", "Novo Jogo", "Voltar");
		choose(0, "MENUSTATE_HOLEINFO");
		assertEquals(3, num("m_hole"));
	}

	@Test
	public void newGameAsksThenRestartsTheBackHalfAtHoleSix() throws Exception
	{
		toMainMenu();
		// Mode 2 is given progress 8 and a score of 90 on its sixth hole, for the new game to
		// clear.
		progress()[2] = 8;
		((short[][]) get(m_game, "m_currentScore"))[2][5] = 90;
		choose(0, "MENUSTATE_GAMEMODE");
		choose(2, "MENUSTATE_NEWCONTINUE");
		choose(1, "MENUSTATE_AREYOUSURE");
		assertLines("Você tem certeza?", "Sim", "Não");
		assertEquals(1, panel().m_activeitem);
		// Não returns to the continue prompt; Sim then starts the second part afresh.
		choose(2, "MENUSTATE_NEWCONTINUE");
		choose(1, "MENUSTATE_AREYOUSURE");
		choose(1, "MENUSTATE_HOLEINFO");
		assertEquals(6, num("m_hole"));
		assertEquals("Buraco 6", line(0));
		// Progress falls back to 6 and the score is cleared; the record keeps the progress bytes
		// of modes 0, 1 and 2 at 1, 62 and 123, so byte 123 reads 6.
		assertEquals(6, progress()[2]);
		assertEquals(0, ((short[][]) get(m_game, "m_currentScore"))[2][5]);
		assertEquals(6, saved()[1 + 2 * 61]);
	}

	@Test
	public void practiceHoleSelectScrollsAndShowsHoleInfo()
	{
		toMainMenu();
		choose(0, "MENUSTATE_GAMEMODE");
		choose(3, "MENUSTATE_HOLESELECT");
		// Practice lists holes 1 to 10 in rows 0 to 9 and Voltar in row 10.
		assertEquals("Buraco 10", line(9));
		assertEquals("Voltar", line(10));
		moveTo(6);
		// Only 5 of the 11 rows show; the cursor row is still drawn.
		waitFor("the cursor row on screen", () -> painted(12, CURSOR));
		menuKey(SELECT, "MENUSTATE_HOLEINFO");
		// Row 6 is hole 7, whose info gives its name, banana count and difficulty.
		assertEquals(7, num("m_hole"));
		assertLines("Buraco 7", "4 Bananas", "Difícil");
		menuKey(BACK, "MENUSTATE_HOLESELECT");
		// Going back keeps the cursor on row 6.
		assertEquals(6, panel().m_activeitem);
		choose(10, "MENUSTATE_GAMEMODE");
	}

	@Test
	public void characterSelectAndCharacterInfo()
	{
		toMainMenu();
		choose(0, "MENUSTATE_GAMEMODE");
		choose(0, "MENUSTATE_HOLEINFO");
		assertLines("Buraco 1", "3 Bananas", "Normal");
		menuKey(SELECT, "MENUSTATE_CHARACTER_SELECT");
		assertLines("AiAi", "MeeMee", "Baby", "GonGon", "Voltar");
		moveTo(1);
		// Right on a character row opens its info, and left goes back to the same row.
		menuKey(RIGHT, "MENUSTATE_CHARACTER_INFO");
		assertEquals(1, num("m_character"));
		assertEquals("MeeMee tem uma", line(0));
		menuKey(LEFT, "MENUSTATE_CHARACTER_SELECT");
		assertEquals(1, panel().m_activeitem);
		moveTo(4);
		// Right on Voltar, row 4, opens nothing: three frames later the select screen is still up.
		Phone.press(RIGHT);
		frames(3);
		assertTrue(inMenu("MENUSTATE_CHARACTER_SELECT"));
		moveTo(1);
		menuKey(RIGHT, "MENUSTATE_CHARACTER_INFO");
		// Select from the info starts the hole with that character.
		key(SELECT, "the hole", () -> playing("GAMESTATE_VIEWLEVEL"));
		assertEquals(1, num("m_character"));
	}

	@Test
	public void highScoreScreens()
	{
		toMainMenu();
		choose(1, "MENUSTATE_OPTIONS");
		choose(2, "MENUSTATE_GAMEMODE_HS");
		// With every best score at 0, mode 0 shows the no-score screen.
		choose(0, "MENUSTATE_NOSCORE");
		assertEquals("Nenhum recorde.", line(0));
		menuKey(SELECT, "MENUSTATE_GAMEMODE_HS");

		short[][] best = (short[][]) get(m_game, "m_highscoreScore");
		// Mode 0's total sums its best scores, 100 + 50 = 150 here; mode 3 gets 150 on hole 2
		// only.
		best[0][0] = 100;
		best[0][9] = 50;
		best[3][1] = 150;
		choose(0, "MENUSTATE_HIGHSCORE");
		assertEquals("Total 150", line(0));
		// Up from hole 1 wraps to hole 10, and down moves to the next hole.
		key(UP, "hole 10", () -> num("m_hole") == 10);
		assertLines("Buraco 10", "Pontuação 50");
		menuKey(BACK, "MENUSTATE_GAMEMODE_HS");

		choose(3, "MENUSTATE_HIGHSCORE");
		assertLines("Buraco 1", "Pontuação 0");
		key(DOWN, "hole 2", () -> num("m_hole") == 2);
		assertEquals("Pontuação 150", line(1));
		key(UP, "hole 1", () -> num("m_hole") == 1);
		key(UP, "hole 10", () -> num("m_hole") == 10);
		menuKey(BACK, "MENUSTATE_GAMEMODE_HS");
		menuKey(BACK, "MENUSTATE_OPTIONS");
	}

	@Test
	public void exitAsksThenEndsTheLoopAndDestroysTheMidlet()
	{
		toMainMenu();
		// On the question, row 2 returns to the main menu; select on the row the cursor opens on
		// quits.
		choose(2, "MENUSTATE_AREYOUSURE");
		choose(2, "MENUSTATE_MAINMENU");
		choose(2, "MENUSTATE_AREYOUSURE");
		Phone.press(SELECT);
		// Quitting ends the loop, sets the quit flag, leaves the MIDlet and frees the sound
		// player.
		waitFor("the loop to end", () -> !m_loop.isAlive());
		assertTrue(MonkeyBallMiniGolfMidlet.b_quit);
		assertNotSame(m_midlet, Phone.current());
		assertNull(get(m_game.sfx, "m_player"));
	}

	@Test
	public void endKeyQuitsAtOnceAndReleasesTheSounds()
	{
		toHoleInfo(0, 1);
		menuKey(SELECT, "MENUSTATE_CHARACTER_SELECT");
		key(SELECT, "the hole", () -> playing("GAMESTATE_VIEWLEVEL"));
		assertNotNull(get(m_game.sfx, "m_preloaded"));
		// Key -11 quits from the middle of a hole; the loop ends, and the preloaded sounds and the
		// player are freed.
		Phone.press(-11);
		waitFor("the loop to end", () -> !m_loop.isAlive());
		assertNull(get(m_game.sfx, "m_preloaded"));
		assertNull(get(m_game.sfx, "m_player"));
	}

	// ---- jobs: a hole ----

	@Test
	public void previewPansThenBallEntersWithItsBananas()
	{
		toHoleInfo(0, 1);
		menuKey(SELECT, "MENUSTATE_CHARACTER_SELECT");
		key(SELECT, "the hole", () -> playing("GAMESTATE_VIEWLEVEL"));
		// The camera may pass its ends between polls, so the farthest scroll seen is kept; the pan
		// reaches x 16 and y 4.
		int[] far = { 0, 0 };
		waitFor("the camera to pan right and down", () -> {
			far[0] = Math.max(far[0], num("m_sx"));
			far[1] = Math.max(far[1], num("m_sy"));
			return far[0] == 16 && far[1] == 4;
		});
		key(SELECT, "the ball entry", () -> playing("GAMESTATE_ENTERLEVEL"));
		// The ball enters with no bananas, and they are counted up to the hole's 3.
		assertEquals(0, num("m_bananas_left"));
		waitFor("the first banana", () -> num("m_bananas_left") == 1);
		waitFor("all bananas", () -> num("m_bananas_left") == 3 && num("m_bananas_start") == 0);
		waitFor("aiming", () -> playing("GAMESTATE_AIM"));
	}

	@Test
	public void aimTurnsLeftAndRight()
	{
		toHole(0, 1);
		// Aiming starts at angle 64, pointing up, since -64 is down; left raises the angle and
		// right lowers it.
		assertEquals(64, num("m_ball_angle"));
		hold(LEFT, 300);
		int left = num("m_ball_angle");
		assertTrue("turned counter-clockwise: " + left, left > 64);
		hold(RIGHT, 600);
		assertTrue("turned clockwise: " + num("m_ball_angle"), num("m_ball_angle") < left);
	}

	@Test
	public void powerGaugeThenShotCostsABanana()
	{
		toHole(0, 1);
		key(SELECT, "the gauge", () -> playing("GAMESTATE_SHOOT"));
		// The gauge moves on its own and its bar shows in column 55; the shot counts a stroke and
		// costs one of the 3 bananas.
		int power = num("m_ball_power");
		waitFor("the gauge to move", () -> num("m_ball_power") != power);
		waitFor("the gauge drawn", () -> painted(55, GAUGE));
		key(SELECT, "the shot", () -> num("m_strokes") == 1);
		assertEquals(2, num("m_bananas_left"));
	}

	@Test
	public void ballBouncesOffTheWallAndPicksUpABanana()
	{
		toHole(3, 1);
		// A shot at 85 % power on practice hole 1 goes up into the top wall.
		shoot(85);
		int[] top = { Integer.MAX_VALUE };
		waitFor("the ball back from the top wall", 20000, () -> {
			// m_ball_y keeps 10 fraction bits; the ball counts as back once it is 8 px below the
			// highest row it reached.
			int y = num("m_ball_y") >> 10;
			top[0] = Math.min(top[0], y);
			return y > top[0] + 8;
		});
		assertEquals("heading down", -64, num("m_ball_angle"));
		assertTrue("turned in the wall row: " + top[0], top[0] >= 16 && top[0] < 32);
		// The shot cost a banana, and the one picked up brings the count back to 3.
		assertEquals(0, num("m_num_of_bananas"));
		assertEquals(3, num("m_bananas_left"));
	}

	@Test
	public void ballRollingOnBlankFloorIntoASolidTileStopsOutsideIt()
	{
		toHole(3, 1);
		holdLoop(() -> {
			// All map properties of 2 are cleared to 0. The map is indexed 11 tiles to a row, so
			// tile (5, 12) is index 5 + 12 * 11 = 137.
			byte[] prop = (byte[]) get(m_game, "m_map_prop");
			for (int i = 0; i < prop.length; i++)
			{
				if (prop[i] == 2)
					prop[i] = 0;
			}
			// The ball starts in tile (5, 12) aiming up; the tile above it becomes a wall.
			prop[5 + 12 * 11] = 1;
		});
		shoot(30);
		waitFor("the ball to stop", 20000, () -> playing("GAMESTATE_AIM"));
		// The ball must stop with its pixel y at 192 or more, short of the new wall above.
		assertTrue("below the wall: " + (num("m_ball_y") >> 10), num("m_ball_y") >> 10 >= 192);
	}

	@Test
	public void ballRestingOnAWarpReappearsAtItsPair()
	{
		toHole(3, 3);
		// A shot at 40 % power on practice hole 3 stops on a warp.
		shoot(40);
		waitFor("the ball to stop", 20000, () -> playing("GAMESTATE_AIM"));
		assertTrue(bool("m_warped"));
		assertEquals(120, num("m_ball_x") >> 10);
		// Adding 512, half of 1 << 10, rounds y to the nearest pixel.
		assertEquals(184, (num("m_ball_y") + 512) >> 10);
	}

	@Test
	public void reachingTheTargetShowsTheHoleResult()
	{
		toHole(3, 1);
		// A shot at 53 % reaches the target in one stroke with all 3 bananas.
		shoot(53);
		waitHoleEnd();
		assertEquals("Parabéns!", line(0));
		key(SELECT, "the hole result", () -> playing("GAMESTATE_HOLERESULT"));
		// One stroke scores 100, 3 bananas 30 and the target 100, 230 in all, which becomes the
		// best score of practice hole 1.
		assertLines("1 tacadas: 100", "3 bananas: 30", "Alvos: 100", "", "Total: 230");
		assertEquals(230, ((short[][]) get(m_game, "m_highscoreScore"))[3][0]);
	}

	@Test
	public void runningOutOfBananasFailsTheHole()
	{
		toHole(3, 2);
		// A 10 % shot on practice hole 2 ends with no bananas left and scores nothing; select
		// leads back to hole select.
		shoot(10);
		waitHoleEnd();
		assertEquals("Péssimo!", line(0));
		assertEquals(0, num("m_bananas_left"));
		assertEquals(0, num("m_totalScore"));
		key(SELECT, "hole select", () -> inMenu("MENUSTATE_HOLESELECT"));
	}

	@Test
	public void scoreProgressLeadsToTheNextHoleAndIsKeptAfterRestart() throws Exception
	{
		toHole(0, 1);
		// The same shot on the course's first hole scores 230; progress then moves to hole 2, and
		// byte 1 of the record saves it.
		shoot(53);
		waitHoleEnd();
		key(SELECT, "the hole result", () -> playing("GAMESTATE_HOLERESULT"));
		key(SELECT, "the score progress", () -> playing("GAMESTATE_SCOREPROGRESS"));
		assertLines("Pontuação Atual", "230", "", "", "");
		key(SELECT, "the next hole", () -> inMenu("MENUSTATE_HOLEINFO"));
		assertEquals(2, num("m_hole"));
		assertEquals(2, progress()[0]);
		assertEquals(2, saved()[1]);

		// After a restart, the progress and the hole 1 score come back from the record, so the
		// course offers Continue.
		restart();
		assertEquals(2, progress()[0]);
		assertEquals(230, ((short[][]) get(m_game, "m_currentScore"))[0][0]);
		toMainMenu();
		choose(0, "MENUSTATE_GAMEMODE");
		choose(0, "MENUSTATE_NEWCONTINUE");
	}

	@Test
	public void lastHoleOfACourseSavesTheTotalHighScore() throws Exception
	{
		toMainMenu();
		// Progress 5 in mode 1 continues at hole 5, the last of the first part, so the hole's end
		// opens the total.
		progress()[1] = 5;
		choose(0, "MENUSTATE_GAMEMODE");
		choose(1, "MENUSTATE_NEWCONTINUE");
		choose(0, "MENUSTATE_HOLEINFO");
		enterHole();
		shoot(53);
		waitHoleEnd();
		assertEquals("Buraco completo!", line(0));
		key(SELECT, "the hole result", () -> playing("GAMESTATE_HOLERESULT"));
		assertEquals("Total: 280", line(4));
		key(SELECT, "the score progress", () -> playing("GAMESTATE_SCOREPROGRESS"));
		key(SELECT, "the total", () -> inMenu("MENUSTATE_HIGHSCORE"));
		assertEquals("Total 280", line(0));
		// Finishing resets mode 1's progress to 1 and stores 280 as its best total. It is kept in
		// memory at [1][4] and in the record as a big-endian short at bytes 87 and 88.
		assertEquals(1, progress()[1]);
		assertEquals(280, ((short[][]) get(m_game, "m_highscoreScore"))[1][4]);
		byte[] data = saved();
		assertEquals(1, data[1 + 61]);
		assertEquals(280, ((data[2 + 61 + 4 * 6] & 0xff) << 8) | (data[3 + 61 + 4 * 6] & 0xff));
		menuKey(BACK, "MENUSTATE_MAINMENU");
	}

	@Test
	public void lookModeShowsArrowsAndPansTheView()
	{
		toHole(0, 1);
		key(LOOK, "look mode", () -> playing("GAMESTATE_LOOK"));
		// Look mode draws arrows at the top centre and at the left edge.
		waitFor("the look arrows", () -> pixel(88, 5) == ARROW && pixel(5, 110) == ARROW);
		hold(LEFT, 300);
		// The view stops at x 0 going left and at 16 going right.
		assertEquals(0, num("m_sx"));
		hold(RIGHT, 400);
		assertEquals(16, num("m_sx"));
		key(LOOK, "aiming", () -> playing("GAMESTATE_AIM"));
	}

	@Test
	public void pauseMenuContinuesLooksAndAborts()
	{
		toHole(0, 1);
		// Back opens the pause menu inside the game state, not the menu state.
		key(BACK, "the pause menu", () -> playing("GAMESTATE_MENU") && inMenu("MENUSTATE_INGAME", "STATE_GAME"));
		assertLines("Continue", "Olhar", "Sair");
		waitFor("the menu box", () -> painted(12, CURSOR));
		key(SELECT, "aiming", () -> playing("GAMESTATE_AIM"));

		// The left soft key opens the gauge from aiming.
		key(SOFT_LEFT, "the gauge", () -> playing("GAMESTATE_SHOOT"));
		key(BACK, "the pause menu", () -> playing("GAMESTATE_MENU"));
		moveTo(1);
		key(SELECT, "look mode", () -> playing("GAMESTATE_LOOK"));
		// Leaving look mode returns to the gauge it was opened from.
		key(LOOK, "the gauge again", () -> playing("GAMESTATE_SHOOT"));

		key(BACK, "the pause menu", () -> playing("GAMESTATE_MENU"));
		moveTo(2);
		// Sair asks first; select on the row the cursor opens on goes to the main menu.
		key(SELECT, "are you sure", () -> inMenu("MENUSTATE_AREYOUSURE", "STATE_GAME"));
		menuKey(SELECT, "MENUSTATE_MAINMENU");
	}

	// ---- rules ----

	@Test
	public void framerateOverlayDrawsWhiteTextAtTheRightEdge()
	{
		Image image = Image.createImage(176, 20);
		// A black 176 x 20 strip, the width of the screen given to Framerate.
		Graphics g = image.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 20);
		Framerate framerate = new Framerate(176, 220);
		Phone.sleep(5);
		framerate.paint(g);

		int[] rgb = new int[176 * 20];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 20);
		// The text is antialiased: count the light grey and white pixels.
		int left = 176, right = -1;
		for (int i = 0; i < rgb.length; i++)
		{
			int red = (rgb[i] >> 16) & 0xFF, green = (rgb[i] >> 8) & 0xFF, blue = rgb[i] & 0xFF;
			// Grey pixels with red at 0x80 or more, white included, count as text.
			if (red >= 0x80 && red == green && green == blue)
			{
				left = Math.min(left, i % 176);
				right = Math.max(right, i % 176);
			}
		}
		assertTrue("white text drawn", right >= 0);
		// The text must reach x 170 or beyond and start right of the middle, x 88.
		assertTrue("right aligned: " + right, right >= 170);
		assertTrue("short: " + left, left > 176 / 2);
	}

	@Test
	public void scoreCountsStrokesBananasAndTarget()
	{
		toHole(3, 1);
		// Case: the ball comes to rest on the target after one stroke, with 2 bananas left.
		endRoll(false, 1, 2, 88, 72);
		// Coming to rest on the target marks the hole complete even though the flag was set false.
		assertTrue(bool("m_hole_completed"));
		// One stroke scores 100 and 2 bananas score 20.
		assertScore(100, 20, 100, 220);
		// At 11 strokes the stroke score is 0, while 3 bananas give 30, so each banana is worth
		// 10.
		endRoll(true, 11, 3, 88, 72);
		assertScore(0, 30, 100, 130);
	}

	// ---- helpers ----

	void launched(Object midlet)
	{
		m_midlet = (MonkeyBallMiniGolfMidlet) midlet;
		// The canvas and the loop thread are private fields of the MIDlet and the game.
		m_game = (MonkeyBallMiniGolf) get(m_midlet, "m_canvas");
		m_access = MIDletBridge.getMIDletAccess();
		m_loop = (Thread) get(m_game, "m_thread");
	}

	/**
	 * Ends the loop through the game's quit flag. A MIDlet that destroys itself leaves its display
	 * (and the display's timer thread) to the system, so the system's destroy follows.
	 */
	void endGame()
	{
		MonkeyBallMiniGolfMidlet.b_quit = true;
		waitFor("the loop to end", () -> !m_loop.isAlive());
		try {
			m_access.destroyApp(true);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	void restart()
	{
		// The old game is ended before the new launch reads the saved records.
		endGame();
		launched(Phone.restart("MonkeyBallMiniGolfMidlet", DEVICE));
	}

	void toSplash()
	{
		// The intro must have shown its logo past 500 ms before select skips it.
		waitFor("the intro", () -> num("m_currentState") == c("STATE_INTRO") && num("m_currentLogoTime") > 500);
		key(SELECT, "the splash", () -> inMenu("MENUSTATE_SPLASH"));
	}

	void toMainMenu()
	{
		toSplash();
		menuKey(SELECT, "MENUSTATE_MAINMENU");
	}

	/** From the start to the hole info of a hole: mode row 0-2 plays its first hole, 3 is practice. */
	void toHoleInfo(int mode, int hole)
	{
		toMainMenu();
		choose(0, "MENUSTATE_GAMEMODE");
		if (mode == 3)
		{
			choose(3, "MENUSTATE_HOLESELECT");
			choose(hole - 1, "MENUSTATE_HOLEINFO");
		}
		else
		{
			choose(mode, "MENUSTATE_HOLEINFO");
		}
		assertEquals(hole, num("m_hole"));
	}

	/** From the start to aiming on a hole with the first character. */
	void toHole(int mode, int hole)
	{
		toHoleInfo(mode, hole);
		enterHole();
	}

	void enterHole()
	{
		menuKey(SELECT, "MENUSTATE_CHARACTER_SELECT");
		key(SELECT, "the hole", () -> playing("GAMESTATE_VIEWLEVEL"));
		// Select ends the preview, and the ball's entry may take up to 15 s before aiming.
		key(SELECT, "the ball entry", () -> playing("GAMESTATE_ENTERLEVEL"));
		waitFor("aiming", 15000, () -> playing("GAMESTATE_AIM"));
	}

	/** Opens the gauge, sets it to the given percent and shoots. */
	void shoot(int percent)
	{
		key(SELECT, "the gauge", () -> playing("GAMESTATE_SHOOT"));
		// With power step 0, the gauge stands still at percent << 10, 53 % being 54 272, until
		// select shoots.
		holdLoop(() -> {
			set("m_ball_power_step", 0);
			set("m_ball_power", percent << 10);
		});
		// The shot is taken once the game leaves the gauge state.
		key(SELECT, "the shot", () -> !playing("GAMESTATE_SHOOT"));
	}

	/** Waits for the hole's end panel, after the exit hop when the hole is complete. */
	void waitHoleEnd()
	{
		waitFor("the ball to stop", 20000, () -> playing("GAMESTATE_GAMEOVER") || playing("GAMESTATE_EXITLEVEL"));
		// The roll's last frame passes through the end state before it sets the texts.
		frames(2);
		waitFor("the hole end", () -> playing("GAMESTATE_GAMEOVER"));
	}

	/** Puts the ball at rest at (x, y) in the rolling state with the given counts and lets one tick end the roll. */
	void endRoll(boolean completed, int strokes, int bananas, int x, int y)
	{
		// Ball speed and outside speed are zero, so the next tick in the rolling state finds the
		// ball at rest and scores it.
		holdLoop(() -> {
			set("m_hole_completed", completed);
			set("m_strokes", strokes);
			set("m_bananas_left", bananas);
			set("m_ball_x", x << 10);
			set("m_ball_y", y << 10);
			set("m_ball_speed", 0);
			set("m_external_speed", 0);
			set("m_gamestate", c("GAMESTATE_ROLL"));
		});
		waitFor("the roll to end", () -> !playing("GAMESTATE_ROLL"));
	}

	void assertScore(int strokes, int bananas, int target, int total)
	{
		assertEquals(strokes, num("m_strokeScore"));
		assertEquals(bananas, num("m_bananaScore"));
		assertEquals(target, num("m_targetScore"));
		assertEquals(total, num("m_totalScore"));
	}

	/**
	 * Runs the change once the game's pause flag has stopped the loop: the hop frame, which each
	 * tick moves on, stays still.
	 */
	void holdLoop(Runnable change)
	{
		m_midlet.m_paused = true;
		// The loop counts as stopped when m_hopFrame is the same on two polls 60 ms apart.
		int[] hop = { -1 };
		waitFor("the loop to stop ticking", () -> {
			int now = num("m_hopFrame");
			boolean still = now == hop[0];
			hop[0] = now;
			Phone.sleep(60);
			return still;
		});
		change.run();
		// Clearing the flag lets the loop tick again with the change in place.
		m_midlet.m_paused = false;
	}

	/** Moves the panel cursor to a row, then selects it and waits for the menu screen. */
	void choose(int row, String menuState)
	{
		moveTo(row);
		menuKey(SELECT, menuState);
	}

	void moveTo(int row)
	{
		// Sends one key per move, each waiting for the cursor to leave its row, until it reaches
		// the target row.
		while (panel().m_activeitem != row)
		{
			int from = panel().m_activeitem;
			key(from < row ? DOWN : UP, "row " + row, () -> panel().m_activeitem != from);
		}
	}

	void menuKey(int code, String menuState)
	{
		key(code, menuState, () -> inMenu(menuState));
	}

	/** Presses a key and waits for its effect, then two frames so that the next press is a new click. */
	void key(int code, String what, BooleanSupplier effect)
	{
		Phone.press(code);
		waitFor(what, effect);
		frames(2);
	}

	/** Waits for the loop to run the given number of frames. */
	void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			int hop = num("m_hopFrame");
			// Each frame moves m_hopFrame, so a change marks one frame.
			waitFor("a frame", () -> num("m_hopFrame") != hop);
		}
	}

	/** Holds a key down for a while. */
	void hold(int code, long ms)
	{
		// Press and release go straight to the display, so the key stays down for ms; the pause
		// afterwards lets the game see the release.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Phone.sleep(ms);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Phone.sleep(100);
	}

	boolean inMenu(String menuState)
	{
		// Menu screens run in STATE_MENU; the pause menu and its question use STATE_GAME.
		return inMenu(menuState, "STATE_MENU");
	}

	boolean inMenu(String menuState, String state)
	{
		return num("m_currentState") == c(state) && num("m_menuState") == c(menuState);
	}

	boolean playing(String gameState)
	{
		return num("m_currentState") == c("STATE_GAME") && num("m_gamestate") == c(gameState);
	}

	/** Whether the colour shows anywhere in the screen column x. */
	boolean painted(int x, int color)
	{
		// Scans the 220 rows of the screen.
		for (int y = 0; y < 220; y++)
		{
			if (pixel(x, y) == color)
				return true;
		}
		return false;
	}

	/** A screen pixel, or -1 before the first paint. */
	int pixel(int x, int y)
	{
		try {
			// Phone.pixel throws a NullPointerException until the screen has been painted.
			return Phone.pixel(x, y);
		} catch (NullPointerException e) {
			return -1;
		}
	}

	void assertLines(String... expected)
	{
		for (int i = 0; i < expected.length; i++)
		{
			assertEquals(expected[i], line(i));
		}
	}

	String line(int i)
	{
		// The menu texts are a static array of the game.
		return ((String[]) get(null, "MENU_LINES"))[i];
	}

	Panel panel()
	{
		return (Panel) get(m_game, "m_panel");
	}

	byte[] progress()
	{
		return (byte[]) get(m_game, "m_modeprogress");
	}

	/** Record 1 of the game's record store. */
	byte[] saved() throws Exception
	{
		// Opens the store without creating it. Byte 0 holds the sound option, and the mode
		// progress bytes sit at 1, 62 and 123.
		RecordStore store = RecordStore.openRecordStore("MB_SETTINGS0", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	void waitFor(String what, BooleanSupplier condition)
	{
		// Waits ten seconds unless a test asks for longer.
		waitFor(what, 10000, condition);
	}

	void waitFor(String what, long ms, BooleanSupplier condition)
	{
		Phone.waitFor(what, ms, condition);
	}

	int num(String name)
	{
		// Number covers byte, short and int fields alike.
		return ((Number) get(m_game, name)).intValue();
	}

	boolean bool(String name)
	{
		return ((Boolean) get(m_game, name)).booleanValue();
	}

	/** A constant of the game. */
	static int c(String name)
	{
		return ((Number) get(null, name)).intValue();
	}

	/** A field of the object (or a static field of the game when the object is null). */
	static Object get(Object o, String name)
	{
		try {
			return field(o, name).get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value)
	{
		try {
			field(m_game, name).set(m_game, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static Field field(Object o, String name)
	{
		// A null object reads static fields of MonkeyBallMiniGolf. Otherwise the search starts at
		// the object's class and climbs through its superclasses, so inherited fields are found.
		for (Class<?> k = o == null ? MonkeyBallMiniGolf.class : o.getClass(); k != null; k = k.getSuperclass())
		{
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// Look in the superclass.
			}
		}
		throw new AssertionError("no field " + name);
	}
}
