/*
 * Runs a nine-hole tap game on a MIDP phone as a state machine. handleKeyPressed and Tick each
 * return either a substate (SS_) to enter or a negative TS_ paint event. iSetState resets the
 * per-state counters, and paint dispatches on callReason to a full redraw (paint_state_change) or
 * an incremental one (paint_tick). A round is an int[][] schedule: LoadLevel builds the background
 * image, applies a prefix schedule to the nine HoleState slots at once and primes the main
 * schedule, after which Tick spends currRoundCountdown and currRoundPopupCountdown to start
 * popups. A hole's state number is advanced partly by Tick and partly by paint_tick, and key
 * handling reads it too, so all three must agree on its values. Play mode 1 scores direct hits;
 * mode 2 shows a growing sequence of holes that the player must repeat, and the sound option and
 * twelve high scores persist in the record store "MB2".
 */
package FenraLix;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class MonkeyWhackCanvas {
 public static String prefix = "";

 public static int httpTimeout = 30; // in seconds
 /**
  * LoadLevel frees cached pictures when free memory falls below httpMem+30000, which is 80000
  * bytes with this default.
  */
 public static int httpMem = 50000;
 /**
  * Reset to 3 each time the options screen is left through its item 2.
  */
 public static int downloadFailCount = 3;

 /**
  * Zero until the first advTick, so that first delta equals the whole clock value; the logo and
  * title paths call advTick and then zero stateMS so such a jump is not counted.
  */
 public long lastTickTime=0;
 /**
  * Milliseconds covered by the last Tick; during play it is clamped to 200 before any game timer
  * uses it.
  */
 public long currTickInterval=0;
 protected Timer timer = null;
 protected TimerTask timerTask = null;

 private int lastKey = 0;

 /**
  * Grows only while playing and is zeroed when play starts from the loading screen; the HUD timer
  * shows currRoundMaxTime minus this, and its 256 bit makes the missed memory-game hole blink.
  */
 private int levelMS = 0; // milliseconds in level
 /**
  * Zeroed by iSetState and advanced by advTick; the logo leaves after 4000 ms, the game-over menu
  * appears after 2000 ms, and the title prompt blinks on its 1024 bit.
  */
 public int stateMS = 0; // milliseconds in state
 public int subState = 0;
 /**
  * Counts Tick calls since the state was entered; most key handlers ignore input until it passes a
  * threshold (10, 12, 17 or 40 ticks).
  */
 public int cycle = 0; // cycles on a state
 /**
  * While below 12, paint_tick copies it into cycle, so each title paint performs one loading step;
  * once it reaches 12 the loading is not repeated on later visits to the title.
  */
 public int titleCycle = 4; // loading step on the title screen
 /**
  * 0 or 1; when 1, the top and bottom keypad rows are swapped before a key is mapped to a hole.
  */
 private int flipnumpad = 0; // allow them to flip the numpad
 /**
  * Both insets are worked out in the constructor so the 96x96 playfield stays centred right of the
  * HUD strip.
  */
 private int insetH = 0; // insets for large screen cell phones
 private int insetV = 0; // insets for large screen cell phones
 public int scWidth=0; // width of screen
 public int scHeight=0; // height of screen

 private String version;

 /**
  * Drawn by paint when callReason is callReasonProgress; progress_dots adds one to three dots
  * after a non-empty message.
  */
 public String progress_msg = "";
 public String progress_msg2 = "";
 public int progress_dots = 0;

 /**
  * 1 for the direct-hit mode, 2 for the sequence mode; set from the play menu and read by key
  * handling, popup choice, scoring and the HUD.
  */
 private int gameSelect = 1;
 protected int cur_state;

 /**
  * The last* pair snapshots score and misses when a round ends, so "restart level" from the pause
  * menu can put them back.
  */
 private int scoreNum=0;
 private int missedNum=0;
 private int lastScoreNum=0;
 private int lastMissedNum=0;
 /**
  * Added to the score at the end of a round if perfectRound is still true.
  */
 public static final int PERFECT_BONUS = 20;
 /**
  * Set true when play starts; cleared by any miss, negative hit, sequence mistake, sequence
  * timeout or missed positive popup.
  */
 private boolean perfectRound = false;

 /**
  * False while the sequence is being shown, true while the player must repeat it.
  */
 private boolean g2phase = false;
 /**
  * Position in g2seq: while showing, the next step to replay; while repeating, the next expected
  * hole. Equal to g2seqLen means the pass is finished.
  */
 private int g2seqNum=0;
 private int g2seqLen=0;
 /**
  * Reaching this length ends the round 1000 ms later; SCH_game2 sets it to 100, within the
  * 200-entry sequence arrays.
  */
 private int g2seqMaxLen=10;
 /**
  * Parallel arrays per sequence step: hole index, the animid to replay, and the score that step
  * pays.
  */
 private int g2seq[];
 private int g2anim[];
 private int g2score[];
 /**
  * -1 when no hole is flagged; otherwise the hole that paint_tick blinks after a sequence mistake
  * or timeout.
  */
 private int g2missed = -1;

 /**
  * 256 bytes are zeroed on each save, but only the first 128 go into the record.
  */
 private byte []gRMSbuf=null;

 public static boolean optionSound=true; // sound on

 public static final int NUM_HI_SCORES = 12;
 /**
  * Tick compares a finished game with entry SHOW_HI_SCORES-1 (the eighth); the table screen shows
  * two columns of COLUMN_HI_SCORES, eight entries in all.
  */
 public static final int SHOW_HI_SCORES = 8;
 public static final int COLUMN_HI_SCORES = 4;
 /**
  * Kept in descending order by the insertion in iSetState; setDefaultRMS fills it with 19 down to
  * 8.
  */
 public int[] hiScoreNum=null;

 // keypad controls
 public boolean debugControl=false;
 /**
  * Title-screen key flags; keys 1, 3, 9 and 4 pressed in that order set debugControl, which
  * enables numpad flipping, a score reset and the frame-rate graph.
  */
 public boolean[] debugButtons=new boolean[10];

 // SUBSTATES
 public static final int SS_PAUSE = -1;
 /**
  * The SS_ numbers are also returned by handleKeyPressed and Tick, so they must stay distinct from
  * the negative TS_ event codes below.
  */
 public static final int SS_NONE = 0;
 public static final int SS_TITLE = 1;
 public static final int SS_NEXTROUND = 2;
 public static final int SS_LOADING = 3;
 public static final int SS_PLAYING = 4;
 public static final int SS_PAUSED = 5;
 public static final int SS_LOGO = 6;
 public static final int SS_MAIN_MENU = 7;
 public static final int SS_PLAY_MENU = 8;
 public static final int SS_HELP = 9;
 public static final int SS_OPTIONS = 10;
 public static final int SS_CREDITS = 12;
 public static final int SS_HI_SCORES_LOCAL = 13;
 public static final int SS_HI_SCORES_SEGA = 14;
 public static final int SS_FINISH_ROUND = 15;
 public static final int SS_GAME_OVER_WIN = 16;
 public static final int SS_GAME_OVER_LOSE = 17;
 public static final int SS_NEW_HI_SCORE = 18;
 public static final int SS_ARE_YOU_SURE = 19;

 // STATE EVENT TYPES
 public static final int TS_NONE = -5;
 /**
  * These negative codes come back from the same methods as a state number but ask only for a
  * paint, a repaint or shutdown instead of a state change.
  */
 public static final int TS_DESTROY = -6;
 public static final int TS_PAINT = -7;
 public static final int TS_PAINT_RESET = -8;
 public static final int TS_REPAINT = -9;

 /**
  * State to return to when the options, credits or confirm screen is closed; set just before those
  * states are returned.
  */
 private int retState;

 // RESOURCES
 public Image HUD = null;
 public Image faces = null;
 public Image logos = null;
 public Image title_bg = null;
 public Image titlew = null;
 /**
  * LoadLevel and title step 4 clear wall_b, grass_b and tree_b together when free memory runs low.
  */
 public byte[] wall_b = null;
 public int wall_sz = 0;
 public byte[] grass_b = null;
 public int grass_sz = 0;
 public byte[] tree_b = null;
 public int tree_sz = 0;
 /**
  * Loaded by makeBG only for the duration of the stamping and nulled afterwards to free memory.
  */
 public Image brickwall2 = null;

 // SPRITES
 public Image aiai2 = null;
 public Image popups = null;

 // KEYS
 public static final int KEY_NUM0=48;
 public static final int KEY_NUM1=49;
 public static final int KEY_NUM2=50;
 public static final int KEY_NUM3=51;
 public static final int KEY_NUM4=52;
 public static final int KEY_NUM5=53;
 public static final int KEY_NUM6=54;
 public static final int KEY_NUM7=55;
 public static final int KEY_NUM8=56;
 public static final int KEY_NUM9=57;
 public static final int VSIZE=33*2+49;

 // window, door, bush, and lamp tiles
 private static final int [] openWindowsPos = { 29,24,62,24,94,24,29,56,62,56,94,56};
 private static final int [] closedWindowsPos = { 29,88,94,88};
 /**
  * Tile arrays give x, y, width, height in the wall picture and ScreenPos arrays give the target
  * in playfield coordinates; for the wall only the size (21x19) is used, as the tiling step.
  */
 private static final int [] wallTile = { 0,0,21,19};
 private static final int [] doorTile = { 5,19,24,39};
 private static final int [] doorScreenPos = { 61,84};
 private static final int [] stairsTile = { 0,58,34,11};
 private static final int [] stairsScreenPos = { 56,123};
 private static final int [] lampTile = { 30,20,5,10};
 private static final int [] lampScreenPos1 = { 53,92};
 private static final int [] lampScreenPos2 = { 87,92};
 private static final int [] twoBushesTile = { 21,2,25,17};
 private static final int [] twoBushesScreenPos = { 33,117};
 private static final int [] oneBushTile = { 46,3,14,16};
 private static final int [] oneBushScreenPos = { 102,118};
 /**
  * The two HUD strip pieces are read from HUD columns 50 and 68 and stacked at (2,17), 4 and 3
  * pixels tall.
  */
 private static final int [] secHudScrPos = { 2,17};
 private static final int [] secTopBottomImagePos = { 50,68};
 private static final int [] secTopHudSize = {17,4};
 private static final int [] secBottomHudSize = {17,3};
 private static final int [] eyes1ImagePos = { 24,18};
 private static final int [] eyes2ImagePos = { 35,18};
 /**
  * Eye and mouth rectangles are offsets inside the 24x25 face that starts faceHudVOffset pixels
  * below insetV in the HUD strip.
  */
 private static final int [] faceEyeOffset = { 4,11};
 private static final int [] faceEyesHudSize = { 10,7};
 private static final int [] faceMouthOffset = { 0,18};
 private static final int [] faceMouthHudSize = { 24,9};
 private static final int faceHudVOffset = 34;
 /**
  * HUD digits are 5 pixels apart: the 7-pixel-tall set on row 0 and the 5-pixel-tall set just
  * below it, digit n starting at x = n*5.
  */
 private static final int bigFontSizeHud = 7;
 private static final int smallFontSizeHud = 5;
 public static final int digit_spacing = 5;
 private static final int []faceHudImageSize = { 24,25};
 /**
  * Source rectangles in the HUD picture for the two labels shown in sequence mode, and their
  * screen x positions.
  */
 private static final int []doHudImagePos = {69,5};
 private static final int []doHudImageSize = {17,7};
 private static final int doHudScreenXPos = 3;
 private static final int []seeHudImagePos = {53,5};
 private static final int []seeHudImageSize= {14,7};
 private static final int seeHudScreenXPos = 5;

 // width of the HUD strip on the left of the screen
 private static final int HUDwdt = 24;
 private static final int gameScreenDeltaVert = 0;
 /**
  * Playfield rectangle {24, 19, 96, 96}: x and y are subtracted when converting playfield
  * positions to screen and image positions, and width and height size the insets.
  */
 private static final int []animScreen =
    { HUDwdt,19+gameScreenDeltaVert,24*4,24*4};
 /**
  * The title picture strip copied into the round background sits 25 pixels above insetV and is 14
  * pixels tall.
  */
 private static final int bgInsertTopOffset = -25;
 private static final int bgInsertTopHeight = 14;
 private static final int bgInsertBottomOffset = 0;
 private static final int bgInsertBottomHeight = 0;
 private static final int hudBananaHeightOffset = 20;

 // ROUND INFO
 public int currRoundIndexIndex = 0;
 /**
  * Sum of column 1 (durations) over the main schedule, counted down by the HUD timer.
  */
 public int currRoundMaxTime = 0;
 /**
  * Background built by makeBG; null in the loading states makes Tick call LoadLevel, and the
  * player can start only once it exists.
  */
 public Image currRoundImage = null;
 /**
  * Each row starts with its SCH_ type in column 0 and its duration in ms in column 1; the meaning
  * of further columns depends on the type.
  */
 public int[][] currRoundSchedule;
 public int currRoundScheduleIndex = 0;
 /**
  * Milliseconds left on the current schedule item; it may go negative, and the overrun is carried
  * into the next item.
  */
 public int currRoundCountdown = 0;
 /**
  * Milliseconds until the next popup or sequence step; topped up by column 2 of the current row
  * each time it expires.
  */
 public int currRoundPopupCountdown = 0;
 public HoleState[] currRoundState;
 public static final int ROUND_NUM_HOLES = 9;
 public int[] currRoundWeights;
 public int currRoundTotalWeight = 0;
 /**
  * Rows indexed by round; draw_loading_cover shows columns 3 and 4 as two text lines.
  */
 public String[][] currMetaSchedule;

 /**
  * currMenuItem is 1-based; currMenuLast is the highest item number drawn on the current screen,
  * and 0 means no menu, so arrow keys do nothing.
  */
 public int currMenuItem;
 public int currMenuPos;
 public int currMenuLast;
 public String currMenuLabel;

 // schedule item types
 public static final int SCH_null = 0;
 public static final int SCH_set_hole_state = 1;
 public static final int SCH_set_hole_anim = 2;
 public static final int SCH_set_weights = 3;
 public static final int SCH_random1 = 4;
 public static final int SCH_game2 = 5;
 public static final int SCH_wait = 6;

 /**
  * Type 1 rows hand the whole row to HoleStateSetup for the hole in column 2; type 2 rows hand it
  * to setAnimOddsQuota, for every hole when column 2 is -1. Every row has duration 0, so LoadLevel
  * applies the whole prefix at once.
  */
 public static final int[][] RoundPrefix_brickwall = {{1, 0, 0, 0, 0, 0, 6, 6, 20, 20},
        {1, 0, 1, 0, 0, 0, 39, 6, 20, 20}, {1, 0, 2, 0, 0, 0, 71, 6, 20, 20}, {1, 0, 3, 0, 0, 0, 6, 38, 20, 20},
        {1, 0, 4, 0, 0, 0, 39, 38, 20, 20}, {1, 0, 5, 0, 0, 0, 71, 38, 20, 20}, {1, 0, 6, 0, 0, 0, 6, 70, 20, 20},
        {1, 0, 7, 0, 0, -1, 39, 66, 22, 30}, {1, 0, 8, 0, 0, 0, 71, 70, 20, 20},
        {2, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 0, 0, 0, 0, 0, 0},
        {2, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0},
        {2, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 2},
        {2, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0}};
 public static final int[][] RoundPrefix_grass = {{1, 0, 0, 0, 0, 0, 0, 5, 20, 20},
        {1, 0, 1, 0, 0, 0, 31, -2, 20, 20}, {1, 0, 2, 0, 0, 0, 70, 0, 20, 20}, {1, 0, 3, 0, 0, 0, 5, 34, 20, 20},
        {1, 0, 4, 0, 0, 0, 39, 34, 20, 20}, {1, 0, 5, 0, 0, 0, 61, 24, 20, 20}, {1, 0, 6, 0, 0, 0, 4, 58, 20, 20},
        {1, 0, 7, 0, 0, 0, 32, 64, 20, 20}, {1, 0, 8, 0, 0, 0, 64, 61, 20, 20},
        {2, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 0, 0, 0, 0, 0, 0},
        {2, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0},
        {2, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 2},
        {2, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0}};
 public static final int[][] RoundPrefix_brickwall2 = {{1, 0, 0, 0, 0, 0, 6, 6, 20, 20},
        {1, 0, 1, 0, 0, 0, 39, 6, 20, 20}, {1, 0, 2, 0, 0, 0, 71, 6, 20, 20}, {1, 0, 3, 0, 0, 0, 6, 38, 20, 20},
        {1, 0, 4, 0, 0, 0, 39, 38, 20, 20}, {1, 0, 5, 0, 0, 0, 71, 38, 20, 20}, {1, 0, 6, 0, 0, 0, 6, 70, 20, 20},
        {1, 0, 7, 0, 0, -1, 39, 66, 22, 30}, {1, 0, 8, 0, 0, 0, 71, 70, 20, 20},
        {2, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 25, 1, 0, 0, 0, 0},
        {2, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0},
        {2, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 2},
        {2, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0}};
 public static final int[][] RoundPrefix_grass2 = {{1, 0, 0, 0, 0, 0, 0, 5, 20, 20},
        {1, 0, 1, 0, 0, 0, 31, -2, 20, 20}, {1, 0, 2, 0, 0, 0, 70, 0, 20, 20}, {1, 0, 3, 0, 0, 0, 5, 34, 20, 20},
        {1, 0, 4, 0, 0, 0, 39, 34, 20, 20}, {1, 0, 5, 0, 0, 0, 61, 24, 20, 20}, {1, 0, 6, 0, 0, 0, 4, 58, 20, 20},
        {1, 0, 7, 0, 0, 0, 32, 64, 20, 20}, {1, 0, 8, 0, 0, 0, 64, 61, 20, 20},
        {2, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 25, 1, 0, 0, 0, 0},
        {2, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0},
        {2, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 2},
        {2, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0}};
 public static final int[][] RoundPrefix_tree2 = {{1, 0, 0, 0, 0, 0, 6, 11, 20, 20},
        {1, 0, 1, 0, 0, 0, 35, 7, 20, 20}, {1, 0, 2, 0, 0, 0, 69, 9, 20, 20}, {1, 0, 3, 0, 0, 0, 4, 32, 20, 20},
        {1, 0, 4, 0, 0, 0, 34, 42, 20, 20}, {1, 0, 5, 0, 0, 0, 68, 34, 20, 20}, {1, 0, 6, 0, 0, 0, 2, 64, 20, 20},
        {1, 0, 7, 0, 0, 0, 33, 71, 20, 20}, {1, 0, 8, 0, 0, 0, 73, 70, 20, 20},
        {2, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 25, 1, 0, 0, 0, 0},
        {2, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0},
        {2, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 2},
        {2, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0}};
 /**
  * Type 3 rows load the nine hole weights from columns 2 to 10; type 4 rows run random popups for
  * column 1 ms, one every column 2 ms, and pass columns 4 to 6 to each popup. Durations add to
  * 62000 ms, so the HUD timer starts at 62 s.
  */
 public static final int[][] RoundSchedule_easybrickwall = {{3, 0, 100, 100, 100, 0, 0, 0, 0, 0, 0},
        {4, 15000, 2500, 0, 600, 1500, 600}, {3, 0, 0, 0, 0, 100, 100, 100, 0, 0, 0},
        {4, 15000, 2000, 0, 600, 1400, 600}, {3, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0},
        {4, 15000, 1750, 0, 500, 1300, 500}, {3, 0, 0, 0, 0, 0, 0, 0, 100, 0, 100},
        {4, 2000, 1500, 0, 400, 1200, 400}, {2, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 25, 1, 0, 0, 0, 0},
        {2, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0},
        {2, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 1},
        {2, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0}, {3, 0, 100, 100, 100, 100, 100, 100, 50, 0, 50},
        {4, 15000, 1500, 0, 400, 1200, 400}};
 /**
  * Durations add to 5000+5000+1000+17500+1000+15000 = 44500 ms.
  */
 public static final int[][] RoundSchedule_brickwall = {{3, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0},
        {4, 5000, 1500, 0, 200, 1000, 300}, {3, 0, 100, 100, 100, 100, 100, 100, 50, 0, 50},
        {4, 5000, 1500, 0, 200, 1000, 300}, {3, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0},
        {4, 1000, 400, 0, 200, 1000, 300}, {3, 0, 100, 100, 100, 100, 100, 100, 50, 50, 50},
        {4, 17500, 1250, 0, 200, 900, 300}, {3, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0},
        {4, 1000, 400, 0, 200, 900, 300}, {3, 0, 100, 100, 100, 100, 100, 100, 50, 0, 50},
        {4, 15000, 1000, 0, 200, 700, 300}};
 public static final int[][] RoundSchedule_hardbrickwall = {{3, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0},
        {4, 5000, 1000, 0, 200, 750, 200}, {3, 0, 100, 100, 100, 100, 100, 100, 50, 0, 50},
        {4, 5000, 1000, 0, 200, 750, 200}, {3, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0},
        {4, 1000, 200, 0, 200, 750, 200}, {3, 0, 100, 100, 100, 100, 100, 100, 50, 50, 50},
        {4, 17500, 750, 0, 200, 625, 200}, {3, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0},
        {4, 1000, 200, 0, 200, 625, 200}, {3, 0, 100, 100, 100, 100, 100, 100, 50, 0, 50},
        {4, 15000, 550, 0, 200, 550, 200}};
 /**
  * A type 5 row has duration 0, so currRoundMaxTime is 0 and the HUD timer shows elapsed time
  * (paint_number drops the minus sign); the round lasts until the sequence ends.
  */
 public static final int[][] RoundSchedule_MSMD = {{3, 0, 100, 100, 100, 0, 0, 0, 0, 0, 0},
        {5, 0, 850, 0, 200, 750, 200, 5}};
 public static final int[][] RoundSchedule_MSMD2 = {{3, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0},
        {5, 0, 750, 0, 200, 650, 200, 10}};
 public static final int[][] RoundSchedule_MSMD3 = {{3, 0, 100, 100, 100, 100, 100, 100, 100, 100, 100},
        {5, 0, 550, 0, 200, 550, 200, 12}};

 /**
  * Set by SetFacialExpression and cleared by RedrawFacialExpression once the eye or mouth region
  * has been drawn.
  */
 private static int face_needs_mouth_repaint = 0;
 private static int face_needs_eyes_repaint = 0;
 private static int face_sequence_index = 0;

 /**
  * Expression sequence being played, or null while the idle alternation of expressions 0 and 3
  * runs.
  */
 private static int[] face_sequence = null;


 private int currFacialExpression = 0;
 private int currFacialTimer = 0;

 // facial expression sequences, terminated by a negative sentinel
 public int []yukSeq = {5, 5, 5, 6, 5, 5, 2, 2, 2, 2, 0, -1};
 public int []yumSeq = {5, 8, 8, 5, 9, 5, 7, 7, 1, 1, 1, 1, 0, -1};
 /**
  * The LCG state lives in a long, but get_random returns only its low 16 bits.
  */
 private long rseed;

 public static final int Round_easy_brickwall = 0;
 public static final int Round_brickwall = 1;
 public static final int Round_hard_brickwall = 2;

 /**
  * The game has as many rounds as this list; finishing index ROUND_LIST.length-1 ends the game.
  */
 public static final int ROUND_LIST [] = {
    Round_easy_brickwall,
    Round_brickwall,
    Round_hard_brickwall,
 };

 /**
  * Read by draw_loading_cover at currRoundIndexIndex: positive values print as "Nível n", negative
  * ones as "Nível de Bônus n".
  */
 public static final int ROUND_NUMBERS [] = {
    1,2,3,4,5,
    -1,
    6,7,8,9,10,
    -2 ,
    11,12,13
    };

 /**
  * Chooses what paint draws and is set back to callReasonNone after every paint.
  */
 public int callReason = 0;

 public static final int callReasonNone = 0;
 public static final int callReasonKey = 1;
 public static final int callReasonTick = 2;
 public static final int callReasonState = 3;
 public static final int callReasonStateTick = 4;
 public static final int callReasonProgress = 5;

 /**
  * Playfield rectangles whose background must be restored on the next tick paint; repaintCount
  * counts the queued ones.
  */
 public static final int MAX_REPAINT_RECTS = 20;
 public int [][] repaintRects;
 public int repaintCount;


 public static final boolean printfTrace = false;
 public static final boolean fpsDisplay = true;
 public static final boolean freeDisplay = false;
 public static final boolean freePrint = false;

 /**
  * Free heap measured when the canvas is built.
  */
 public static long gStartMem;

 // raw picture bytes
 public byte[] b;
 public int sz;

 /**
  * Ring buffer of SAMPLE_FPS frame-rate samples in thousandths of a frame per second, written at
  * fps_ptr.
  */
 private final int SAMPLE_FPS = 20;
 private final int GRAPH_X=2;
 private final int GRAPH_Y=24;
 private int []fps=null;
 private int fps_ptr=0;

 private final int PIX_WDT = 1;
 private final boolean SCROLL = false;

 /**
  * dhn_phase trails g2phase; while they differ, drawHUDNumbers blanks the mode label for about
  * dhn_delay ms.
  */
 private boolean dhn_phase = false;
 private int dhn_delay = 0;

 private static final int MENU_TITLE_OFFSET = 0;
 /**
  * Becomes true in Tick 2000 ms into a game-over state and adds the replay and exit items to that
  * screen.
  */
 private boolean showGameOverHelp = false;

 // span lists: x, y, width, height per span
 private static final int[] closedWindowPos = {37, 19};
 public static final int[] closedWindow_scn = {0, 0, 22, 21, -1, 21, 24, 3, 0, 24, 22, 1};
 private static final int[] openWindowPos = {37, 44};
 public static final int[] openWindow_scn = {0, 0, 22, 21, -1, 21, 24, 3, 0, 24, 22, 1};
 /**
  * Sheet positions are subtracted in renderspanlist, so every span list is relative to its
  * sprite's top-left corner in the sheet.
  */
 private static final int[] aiai2ImgPos = {0, 0};
 public static final int[] aiai2_scn = {10, 0, 2, 1, 9, 1, 5, 1, 8, 2, 7, 2, 8, 4, 8, 1, 7, 5, 10, 1, 6, 6, 12, 1, 6,
        7, 14, 1, 2, 8, 20, 8, 1, 9, 1, 6, 0, 10, 1, 4, 22, 9, 1, 6, 23, 10, 1, 4};
 private static final int[] aiai2CryImgPos = {25, 5};
 public static final int[] aiai2_cry_scn = {0, 0, 9, 10, 1, 10, 7, 1};
 private static final int[] yellowBananaImgPos = {-2, 22};
 public static final int[] banana_yel_scn = {3, 5, 2, 1, 3, 6, 3, 1, 4, 7, 2, 1, 4, 8, 3, 1, 4, 9, 4, 1, 4, 10, 5, 1,
        4, 11, 6, 1, 4, 12, 8, 1, 5, 13, 12, 1, 6, 14, 11, 1, 7, 15, 9, 1, 9, 16, 5, 1};
 private static final int[] blackBananaImgPos = {2, 9};
 public static final int[] banana_black_scn = {15, 5, 2, 1, 14, 6, 3, 1, 14, 7, 2, 1, 13, 8, 3, 1, 12, 9, 4, 1, 11,
        10, 5, 1, 10, 11, 6, 1, 8, 12, 8, 1, 3, 13, 12, 1, 3, 14, 11, 1, 4, 15, 9, 1, 6, 16, 5, 1};
 private static final int[] bananasImgPos = {0, -3};
 public static final int[] bananas_scn = {4, 4, 5, 1, 4, 5, 9, 1, 3, 6, 15, 1, 2, 7, 17, 1, 1, 8, 18, 1, 1, 9, 13, 1,
        1, 10, 15, 1, 1, 11, 16, 4, 1, 15, 12, 1, 1, 16, 13, 1, 2, 17, 12, 1, 3, 18, 9, 1, 5, 19, 4, 1};
 private static final int[] splatYellowImgPos = {20, 0};
 public static final int[] splat_yel_scn = {7, 0, 2, 1, 7, 1, 3, 2, 16, 1, 4, 2, 2, 2, 3, 1, 2, 3, 8, 1, 15, 3, 5, 1,
        2, 4, 9, 1, 14, 4, 5, 1, 2, 5, 15, 1, 3, 6, 14, 1, 4, 7, 13, 2, 4, 9, 12, 2, 3, 11, 13, 1, 2, 12, 14, 1, 1,
        13, 16, 1, 0, 14, 19, 1, 1, 15, 19, 2, 1, 17, 8, 1, 10, 17, 4, 1, 17, 17, 3, 1, 1, 18, 7, 1, 11, 18, 3, 1,
        1, 19, 2, 1};
 private static final int[] splatBlackImgPos = {20, 20};
 public static final int[] splat_black_scn = {5, 0, 2, 1, 1, 1, 7, 1, 16, 1, 3, 1, 1, 2, 7, 1, 15, 2, 4, 1, 1, 3, 9,
        1, 14, 3, 6, 1, 2, 4, 17, 1, 2, 5, 16, 1, 1, 6, 17, 1, 1, 7, 19, 1, 2, 8, 18, 1, 4, 9, 16, 1, 2, 10, 16, 1,
        1, 11, 16, 1, 1, 12, 15, 2, 3, 14, 14, 1, 3, 15, 15, 1, 3, 16, 5, 1, 11, 16, 9, 1, 2, 17, 5, 1, 15, 17, 5,
        1, 2, 18, 4, 1, 16, 18, 4, 1, 2, 19, 3, 1, 17, 19, 2, 1};
 // tear dots: x, y pairs
 public static final int[] aiai2c1_dots = {17, 5, 1, 8, 4, 8, 14, 8, 11, 9, 17, 10};
 public static final int[] aiai2c2_dots = {2, 6, 13, 7, 16, 7, 4, 9, 12, 9, 19, 11};
 public static final int[] aiai2c3_dots = {16, 4, 3, 6, 19, 7, 13, 8, 1, 9};


 protected MonkeyWhack mlet;
 /**
  * Prepares everything that is reused per frame (repaint slots, hole states, sequence buffers, fps
  * samples) and sizes the playfield insets from the given screen size.
  */
 public MonkeyWhackCanvas(MonkeyWhack mlet, int scWidth, int scHeight, String versionNum) {
    gStartMem = Runtime.getRuntime().freeMemory();
    start_prompt = "Iniciar";

    cur_state = 0;
    repaintRects = new int[MAX_REPAINT_RECTS][];
    // Slots are allocated once so repaintBackgroundRect only overwrites numbers.
    for(int k=0; k<MAX_REPAINT_RECTS; ++k) {
        repaintRects[k] = new int[4];
    }
    repaintCount=0;
    this.scWidth=scWidth;
    this.scHeight=scHeight;

    // Shown under the logo on the logo screen.
    version = "v" + versionNum + " (c) 2002";

  // Shift binds looser than subtraction, so for a 176x208 screen insetH = 24 + (176-24-96 >> 1) =
  // 52 and insetV = 0 + (208-96 >> 1) = 56.
  insetH = HUDwdt +
    (this.scWidth-HUDwdt-animScreen[2] >> 1); // insets for large screen cell phones
  insetV = gameScreenDeltaVert +
    (this.scHeight-animScreen[3] >> 1); // insets for large screen cell phones

    // Seed the random number generator from the LSBs of the millisecond counter.
    this.rseed = System.currentTimeMillis();
    // Only 16 bits of the clock seed the generator, so at most 65536 different random streams
    // exist.
    rseed &= 0xFFFF;

    this.mlet = mlet;

    SFX.init(this);
    hiScoreNum = new int[NUM_HI_SCORES];

    // Holds a save image; RecordGameState clears it before each use.
    gRMSbuf = new byte[256];

    currRoundState = new HoleState[ROUND_NUM_HOLES];
    for(int k=0; k<ROUND_NUM_HOLES; ++k) {
        currRoundState[k] = new HoleState();
    }
    currRoundWeights = new int[ROUND_NUM_HOLES];

    // 200 entries allow sequences of up to g2seqMaxLen (100) steps.
    g2seq = new int[200];
    g2score = new int[200];
    g2anim = new int[200];

    fps = new int[SAMPLE_FPS];
    // 10000 is drawn as 10 frames per second until real samples replace it.
    for(int k=0; k<SAMPLE_FPS; ++k) {
       fps[k] = 10000;
    }

  }

  /**
   * Starts a fresh run of rounds; the high-score table is left as it is.
   */
  public void newGame() {
    currRoundIndexIndex = 0;
    scoreNum=0;
    missedNum=0;
    lastScoreNum=0;
    lastMissedNum=0;
  }

  /**
   * True only for "on", "ON" or "On"; a missing property or any other spelling gives false.
   */
  public boolean getBoolProp(String name) {
    String val = mlet.getAppProperty(name);
    if(val == null) {
    return false;
    }
    if(val.compareTo("on") == 0) {
    return true;
    }
    if(val.compareTo("ON") == 0) {
    return true;
    }
    if(val.compareTo("On") == 0) {
    return true;
    }
    return false;
  }

  /**
   * Called on entering the title before RetrieveGameState, so these values remain if the store
   * holds no record.
   */
  public void setDefaultRMS() {

    optionSound = true;

    for(int i=0; i<MonkeyWhackCanvas.NUM_HI_SCORES; ++i) {
    hiScoreNum[i]=19-i;
    }
  }


 /**
  * Every state entry zeroes stateMS and the menu counters; currMenuLast stays 0 until the next
  * paint draws the menu items again.
  */
 public void iSetState(int new_state) {
    stateMS = 0;
    subState = 0;
    currMenuItem=1;
    currMenuLast=0;
    cur_state = new_state;
    switch(cur_state) {
       case SS_TITLE:
        // Clears partial debug key sequences so the title starts the unlock sequence from nothing.
        for(int k=0; k<10; ++k) {
            debugButtons[k] = false;
        }
        cycle = 0;
        newGame();
        setDefaultRMS();
        // Runs after the defaults, so stored values overwrite them and a failed read leaves them
        // in place.
        RetrieveGameState();
       break;
       case SS_NEXTROUND:
        // Moves to the next round; nulling the background makes Tick load the new level.
        currRoundIndexIndex++;
        currRoundImage=null;
        cycle = 0;
       break;
       case SS_LOADING:
         currRoundImage=null;
        cycle = 0;
       break;
       case SS_PLAYING:
        cycle = 0;
       break;
       case SS_PAUSED:
        cycle = 0;
       break;
       case SS_GAME_OVER_WIN:
       case SS_GAME_OVER_LOSE:
            // Pushes the round index past the end and saves the score table.
            currRoundIndexIndex=ROUND_LIST.length;
            RecordGameState();
            break;
       case SS_NEW_HI_SCORE:
            // Inserts scoreNum before the first smaller entry and drops the last; with
            // 19,18,17,16,... a score of 17 goes in at index 3, after the existing 17.
            for(int i=0; i<NUM_HI_SCORES; ++i) {
                if(hiScoreNum[i] < scoreNum) {
                    for(int j=NUM_HI_SCORES-2; j>=i; --j) {
                        hiScoreNum[j+1] = hiScoreNum[j];
                    }
                    hiScoreNum[i] = scoreNum;
                    break;
                }
            }
            currRoundIndexIndex=ROUND_LIST.length;
            RecordGameState();
            break;
       default:
       break;
    }
 }

 /**
  * Returns 1 for screen states, 2 for the two loading states, and 0 for anything else, including
  * SS_PAUSED and the TS_ codes.
  */
 public static int classify_state(int state) {
    switch(state) {
    case SS_TITLE:
    case SS_PLAYING:
    case SS_HELP:
    case SS_MAIN_MENU:
    case SS_PLAY_MENU:
    case SS_OPTIONS:
    case SS_CREDITS:
    case SS_HI_SCORES_LOCAL:
    case SS_HI_SCORES_SEGA:
    case SS_FINISH_ROUND:
    case SS_GAME_OVER_WIN:
    case SS_GAME_OVER_LOSE:
    case SS_NEW_HI_SCORE:
    case SS_ARE_YOU_SURE:
    case SS_LOGO:
     return 1;
    case SS_NEXTROUND:
    case SS_LOADING:
        return 2;
    }
    return 0;
 }

 /**
  * Turns one key event into a result: a state to enter, TS_REPAINT for a menu change, TS_DESTROY
  * to quit, or TS_NONE. pressed means a generic confirm, and the backout flags record which side
  * key was used.
  */
 public int handleKeyPressed(int keyCode, int gameAction) {
   int pressed=0;
   int backoutLeft=0;
   int backoutRight=0;
   int backoutTop=0;
   int pauseButton=0;

   lastKey = keyCode;
   // These device key codes only set the flags; '#' and '*' just count as a press.
   switch(keyCode) {
   case -22:
   case -5:
    pressed=1;
    backoutTop=1;
    break;
   case -21:
   case -7:
   case 22:
    pressed=1;
    backoutRight=1;
    break;
   case -20:
   case -6:
   case 21:
    pressed=1;
    backoutLeft=1;
    break;
   case -14:
   case -10:
    pressed=1;
    pauseButton=1;
    break;
   case '#':
    pressed=1;
    break;
   case '*':
    pressed=1;
    break;
   default:
    break;
   }
   // FIRE counts as a press and as the top backout key.
   if(gameAction == Canvas.FIRE) {
    pressed=1;
    backoutTop=1;
   }
   // non-numeric keys scroll the menu; other actions select the highlighted item
   if(keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
    switch(gameAction) {
    case Canvas.UP:
        // Upward movement wraps: with four items, UP on item 1 selects item 4.
        if(currMenuLast > 0) {
            currMenuItem--;
            if(currMenuItem < 1) {
            currMenuItem=currMenuLast;
            }
            return TS_REPAINT;
        }
        break;
    case Canvas.LEFT:
    case Canvas.RIGHT:
        break;
    case Canvas.DOWN:
        if(currMenuLast > 0) {
            currMenuItem++;
            if(currMenuItem > currMenuLast) {
            currMenuItem=1;
            }
            return TS_REPAINT;
        }
        break;
    default:
        // On a menu, any other non-numeric key (FIRE included) becomes the numeric key of the
        // highlighted item and stops being a generic press; without a menu it is a press.
        if(currMenuLast > 0) {
            pressed=0;
            backoutTop=0;
            keyCode = KEY_NUM0 + currMenuItem;
        } else {
            pressed = 1;
            backoutTop = 1;
        }
        break;
    }
   }
   switch (cur_state) {
   case SS_TITLE:
       // Leaving the title drops title_bg, which makeBG later reloads if needed.
       if(pressed != 0 && cycle > 17) {
           title_bg=null;
           return SS_MAIN_MENU;
       }
       // Debug unlock: 1 then 3 then 9 then 4, each flag requiring the earlier ones; any other key
       // clears all flags.
       switch(keyCode) {
       case KEY_NUM1:
           debugButtons[1] = true;
           break;
       case KEY_NUM3:
           debugButtons[3] = debugButtons[1];
           break;
       case KEY_NUM4:
           debugButtons[4] = debugButtons[1] && debugButtons[3]
                                && debugButtons[9];
           break;
       case KEY_NUM9:
           debugButtons[9] = debugButtons[1]  && debugButtons[3];
           break;
       default:
           for(int k=0; k<10; ++k) {
               debugButtons[k] = false;
           }
           break;
       }
       if(debugButtons[1] && debugButtons[3] && debugButtons[9] && debugButtons[4]) {
           debugControl = true;
       }
    break;
    case SS_NEXTROUND:
    case SS_LOADING:
       // Play can start only after the background exists and the loading screen has run 12 ticks.
       if(cycle > 12 && (pressed != 0 || keyCode == KEY_NUM1) && currRoundImage != null) {
        levelMS = 0;
        perfectRound = true;
        return SS_PLAYING;
       }
    break;
    case SS_PLAYING:
       // Key 1 maps to hole 0; with flipnumpad set, keys 1-3 and 7-9 swap, so key 1 hits hole 6.
       if(keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
        keyCode = keyCode - KEY_NUM1;
        if(flipnumpad != 0) {
            switch(keyCode) {
            case 0:
            keyCode = 6;
            break;
            case 1:
            keyCode = 7;
            break;
            case 2:
            keyCode = 8;
            break;
            case 6:
            keyCode = 0;
            break;
            case 7:
            keyCode = 1;
            break;
            case 8:
            keyCode = 2;
            break;
            }
        }
        if(gameSelect == 1) {
            // A press on an empty hole (state 0) costs a point, never below zero, and counts as a
            // miss; a hole in states 1 to 6 is hit, moves to state 7, and adds its getScore, which
            // may be negative.
            switch(currRoundState[keyCode].state) {
            case 0:
               // empty hole
               if(scoreNum > 0) {
                  scoreNum--;
               }
               missedNum++;
                perfectRound = false;
                StartFacialExpressionSequence(yukSeq);
                SFX.play(1);
                SFX.vibrate(500,mlet);
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
               currRoundState[keyCode].state = 7;
               int holeScore = currRoundState[keyCode].getScore();
               scoreNum += holeScore;
               if(holeScore < 0) {
                 StartFacialExpressionSequence(yukSeq);
                 perfectRound = false;
                 SFX.play(1);
                 SFX.vibrate(500,mlet);
               } else if(holeScore >= 2) {
                  StartFacialExpressionSequence(yumSeq);
                  // Scores of 5 or more use a different sound from scores of 2 to 4; scores of 0
                  // or 1 play nothing.
                  if(holeScore >= 5) {
                     SFX.play(4);
                  } else {
                     SFX.play(2);
                  }
               }
               break;
            default:
            break;
            }
            // This break leaves the state switch, so number keys during play never reach the pause
            // check below.
            break;
        }

       // Sequence repetition: a correct key replays that step's popup and extends the popup timer
       // by one period; a wrong key ends the round.
       if(g2phase && g2seqNum != g2seqLen) {
         if(keyCode==g2seq[g2seqNum]) {
             currRoundState[keyCode].animid = g2anim[g2seqNum];
             start_popup(keyCode);
             currRoundPopupCountdown += currRoundSchedule[currRoundScheduleIndex][2];
             int tScore = g2score[g2seqNum];
             scoreNum += tScore;
             // The step keeps only 1 or 0 after its first correct press, so later repeats of an
             // old step pay 1 point (0 if its score was not positive) and only the newest step
             // pays in full.
             g2score[g2seqNum] = tScore >= 1 ? 1 : 0;
             if(++g2seqNum == g2seqLen) {
             if(tScore >= 5) {
                 SFX.play(4);
             } else {
                 SFX.play(2);
              }
             if(g2seqLen >= g2seqMaxLen) {
                    // Reaching the maximum length ends the round: the single SCH_game2 row runs
                    // out 1000 ms later.
                    currRoundCountdown = 1000;
                    break;
             }
             // Two periods pass before Tick starts replaying the sequence, which has just been
             // extended.
             currRoundPopupCountdown = 2*currRoundSchedule[currRoundScheduleIndex][2];
             g2phase = false;
             g2seqNum=0;
             // Only sequences longer than 2 get the happy face sequence.
             if(g2seqLen > 2) {
              StartFacialExpressionSequence(yumSeq);
             }
          }
         } else {
          // A wrong key pops that hole, sets the round to end in 2000 ms, and flags the expected
          // hole in g2missed; setting g2seqNum to g2seqLen stops further input.
          start_popup(keyCode);
          currRoundCountdown = 2000;
          currRoundPopupCountdown += 5000;
          perfectRound = false;
          keyCode = g2seq[g2seqNum];
           g2missed = keyCode;
          currRoundState[keyCode].animid = g2anim[g2seqNum];
          g2seqNum = g2seqLen;
           StartFacialExpressionSequence(yukSeq);
           SFX.play(6);
           SFX.vibrate(2000,mlet);
         }
       }
         break;
       }
       // Any side key or FIRE pauses the game; number keys have already left the switch above.
       if(backoutTop != 0 || backoutRight != 0 || backoutLeft != 0) return SS_PAUSED;
       switch(keyCode) {
        case '*':
           // '*' toggles the keypad flip only while debug control is on.
           if(debugControl) {
            flipnumpad = 1-flipnumpad;
           }
           break;
        default:
        break;
       }
    break;
   case SS_PAUSED:
    if(cycle > 10) {
        // A generic press resumes; items 2 to 4 restart the level, open options or abandon the
        // game.
        if(pressed != 0) return SS_PLAYING;
        switch(keyCode) {
        case KEY_NUM1:
            return SS_PLAYING;
        case KEY_NUM2:
            // Restarting restores the score and misses from the end of the previous round;
            // SS_LOADING nulls the background, so the level is rebuilt.
            scoreNum = lastScoreNum;
            missedNum = lastMissedNum;
            return SS_LOADING;
        case KEY_NUM3:
            retState = SS_PAUSED;
            return SS_OPTIONS;
        case KEY_NUM4:
            newGame();
            return SS_MAIN_MENU;
        }
    }
    break;
    case SS_LOGO:
    if(pressed != 0) {
       // Adds 4000 ms so that Tick's stateMS > 4000 test ends the logo on its next call.
       stateMS += 4000;
    }
    break;
    case SS_MAIN_MENU:
    if(cycle > 10) {
     if(pressed != 0) return SS_PLAY_MENU;
     switch (keyCode) {
     case KEY_NUM1:
        return SS_PLAY_MENU;
     case KEY_NUM2:
        return SS_HI_SCORES_LOCAL;
     case KEY_NUM3:
        retState = SS_MAIN_MENU;
        return SS_CREDITS;
     case KEY_NUM4:
        retState = SS_MAIN_MENU;
        return SS_ARE_YOU_SURE;
     case KEY_NUM0:
       // Debug only: puts default scores and sound back and saves them.
       if(debugControl) {
         setDefaultRMS();
         RecordGameState();
       }
       break;
     }
    }
    break;
    case SS_PLAY_MENU:
        // No cycle guard here, unlike the other menus; items 1 and 2 choose the mode and the round
        // descriptions.
        switch(keyCode) {
        case KEY_NUM1:
         gameSelect = 1;
         currMetaSchedule = ConstStrings.RoundMetaSchedule_offline;
         return SS_LOADING;
        case KEY_NUM2:
         gameSelect = 2;
         currMetaSchedule = ConstStrings.RoundMetaSchedule_g2offline;
         return SS_LOADING;
        case KEY_NUM5:
         return SS_MAIN_MENU;
        case KEY_NUM3:
            return SS_HELP;
        case KEY_NUM4:
            retState = SS_PLAY_MENU;
            return SS_OPTIONS;
        }
    break;
    case SS_HELP:
    if(cycle > 10 && (pressed != 0 || keyCode == KEY_NUM1)) {
        return SS_PLAY_MENU;
    }
    break;
    case SS_OPTIONS:
    if(cycle > 10) {
     // A generic press means item 2, "back"; item 1 toggles sound and only repaints.
     if(pressed != 0) keyCode=KEY_NUM2;
     switch(keyCode) {
     case KEY_NUM1:
         optionSound = !optionSound;
      return TS_REPAINT;
     case KEY_NUM2:
        downloadFailCount = 3;
         // Saving on exit stores the sound choice together with the scores.
         RecordGameState();

         return retState;
     default:
        break;
     }
    }
     break;
    case SS_CREDITS:
    if(cycle > 10 && (pressed != 0 || keyCode == KEY_NUM1)) {
        return retState;
    }
    break;
    case SS_HI_SCORES_LOCAL:
    if(cycle > 10 && (pressed != 0 || keyCode == KEY_NUM1)) {
        return SS_MAIN_MENU;
    }
    break;
    case SS_HI_SCORES_SEGA:
    if(cycle > 10 && (pressed != 0 || keyCode == KEY_NUM1)) {
        return SS_MAIN_MENU;
    }
    break;
    case SS_FINISH_ROUND:
    if(cycle > 1 && (pressed != 0 || keyCode == KEY_NUM1)) {
       // SS_NEXTROUND increments the round index in iSetState.
       return SS_NEXTROUND;
    }
    break;

    case SS_GAME_OVER_WIN:
    case SS_GAME_OVER_LOSE:
    case SS_NEW_HI_SCORE:
    // Input waits for both 40 ticks and 2000 ms, which is also when Tick reveals the replay and
    // exit items.
    if(cycle > 40 && stateMS >= 2000) {
     if(pressed != 0 || keyCode == KEY_NUM1) {
        newGame();
        return SS_MAIN_MENU;
     } else if(keyCode == KEY_NUM2){
        newGame();
        retState = SS_MAIN_MENU;
        return SS_ARE_YOU_SURE;
     }

    }
    break;
    case SS_ARE_YOU_SURE:
    if(cycle > 10) {
     // On the confirm screen a generic press quits, item 1 returns to retState, item 2 quits.
     if(pressed != 0) {
        return TS_DESTROY;
     }
     switch(keyCode) {
        case KEY_NUM1:
        return retState;
        case KEY_NUM2:
        return TS_DESTROY;
     }
    }
    break;
   }
   return TS_NONE;
 }

 /**
  * Draws only the flagged eye or mouth rectangle of the face, picking the expression's picture by
  * offsetting the whole faces image under a small clip. For expression 3 the eyes image lands at x
  * = 4-24 = -20 and y = 34+11-18 = 27 (plus insetV), so faces pixel (24,18) falls on the clip
  * origin.
  */
 public void RedrawFacialExpression(Graphics g) {
    if(face_needs_eyes_repaint != 0) {
        int xPos = 0;
        int yPos = faceHudVOffset;
        g.setClip(faceEyeOffset[0], insetV + faceHudVOffset + faceEyeOffset[1],
        faceEyesHudSize[0], faceEyesHudSize[1]);
        switch(currFacialExpression) {
        case 3:
        case 4:
            xPos = faceEyeOffset[0] - eyes1ImagePos[0];
            yPos = faceHudVOffset + faceEyeOffset[1] - eyes1ImagePos[1];
            break;
        case 8:
        case 9:
            xPos = faceEyeOffset[0] - eyes2ImagePos[0];
            yPos = faceHudVOffset + faceEyeOffset[1] - eyes2ImagePos[1];
            break;
        default:
            break;
        }
        g.drawImage(faces, xPos, insetV + yPos, Graphics.LEFT+Graphics.TOP);
        face_needs_eyes_repaint = 0;
    }
    if(face_needs_mouth_repaint != 0) {
        int xPos = 0;
        int yPos = faceHudVOffset;
        g.setClip(faceMouthOffset[0], insetV + faceHudVOffset + faceMouthOffset[1],
        faceMouthHudSize[0], faceMouthHudSize[1]);
        switch(currFacialExpression) {
        // Expressions 0 and 3 also black out the 2-pixel band below the 25-pixel face that the
        // mouth rectangle covers.
        case 0:
        case 3:
        g.setColor(0,0,0);
        g.fillRect(0, insetV + faceHudVOffset + faceHudImageSize[1],
         faceHudImageSize[0],
        faceMouthHudSize[1]+faceMouthOffset[1]-faceHudImageSize[1]);
        break;
        case 1:
        // For expression 1 the image shifts by (-24, -9) from the mouth rectangle, so the clip
        // shows faces pixels starting at (24, 9).
        xPos -= faceMouthHudSize[0];
        yPos = faceHudVOffset + faceMouthOffset[1] - faceMouthHudSize[1];
            break;
        case 2:
        case 4:
        xPos -= faceHudImageSize[0];
        yPos = faceHudVOffset + faceMouthOffset[1];
            break;
        case 5:
        case 8:
        xPos -= 2*faceMouthHudSize[0];
        yPos = faceHudVOffset + faceMouthOffset[1];
            break;
        case 6:
        xPos -= 2*faceMouthHudSize[0];
        yPos = faceHudVOffset + faceMouthOffset[1] - 2*faceMouthHudSize[1];
            break;
        case 7:
        case 9:
        xPos -= 2*faceMouthHudSize[0];
        yPos = faceHudVOffset + faceMouthOffset[1] - faceMouthHudSize[1];
            break;
        }
        g.drawImage(faces, xPos, insetV + yPos, Graphics.LEFT+Graphics.TOP);
            face_needs_mouth_repaint = 0;
    }
    // Restores the full-screen clip for later drawing.
    g.setClip(0,0,scWidth,scHeight);
 }

 /**
  * SetFacialExpression clears face_sequence, so the sequence must be stored after that call; the
  * first entry shows for 200 ms.
  */
 public void StartFacialExpressionSequence(int[] face_sequence) {
    SetFacialExpression(face_sequence[0],200);
    MonkeyWhackCanvas.face_sequence = face_sequence;
    face_sequence_index = 0;
 }

 /**
  * Counts the expression timer down by the elapsed ms and, once it goes negative, steps to the
  * next entry for another 200 ms. With no sequence left, expression 0 holds for 4000 ms and then
  * expression 3 shows for 200 ms, repeating.
  */
 public void TickFacialExpression(long time) {
    currFacialTimer -= time;
    if(currFacialTimer < 0) {
       if(face_sequence != null) {
             if(++face_sequence_index >= face_sequence.length) {
                face_sequence = null;
             } else {
                int[] f_s_hold = face_sequence;
                // At the sentinel the index steps back so the last real entry is shown again; the
                // sequence is then dropped, so the idle logic below runs in the same call. For
                // yukSeq, index 11 is -1, entry 10 (0) is set, and expression 3 follows at once.
                if(face_sequence[face_sequence_index] < 0) {
                   --face_sequence_index;
                   // The sentinel ends the sequence, so the idle blink takes over.
                   f_s_hold = null;
                }
                SetFacialExpression(face_sequence[face_sequence_index],200);
                 face_sequence = f_s_hold;
            }
       }
      if(face_sequence == null) {
        if(currFacialExpression == 0) {
           SetFacialExpression(3,200);
        } else {
           SetFacialExpression(0,4000);
        }
      }
    }
}

 /**
  * Marks dirty regions for both the old and the new expression so the old features get painted
  * over: 1 and 2 touch only the mouth, 3 only the eyes, and any other touches both.
  */
 public void SetFacialExpression(int faceexpr,int timer) {
    face_sequence = null;
     switch(currFacialExpression) {
      case 1:
      case 2:
      face_needs_mouth_repaint = 1;
      break;
      case 3:
      face_needs_eyes_repaint = 1;
      break;
      default:
          face_needs_mouth_repaint = 1;
          face_needs_eyes_repaint = 1;
          break;
     }
    currFacialExpression = faceexpr;
    currFacialTimer = timer;
     switch(currFacialExpression) {
      case 1:
      case 2:
      face_needs_mouth_repaint = 1;
      break;
      case 3:
      face_needs_eyes_repaint = 1;
      break;
      default:
          face_needs_mouth_repaint = 1;
          face_needs_eyes_repaint = 1;
          break;
     }
 }

 /**
  * Draws the whole 24x25 face from the top-left of the faces picture, before the partial redraws
  * begin.
  */
 public void InitFacialExpression(Graphics g) {
    g.setClip(0, insetV + faceHudVOffset,
    HUDwdt, faceHudImageSize[1]);
    g.drawImage(faces, 0, insetV + faceHudVOffset,
            Graphics.LEFT+Graphics.TOP);
    g.setClip(0,0,scWidth,scHeight);
 }

 /**
  * Stores the low 16 bits big-endian; RetrieveGameStateShort reads them back unsigned, so only
  * values 0 to 65535 round-trip.
  */
 public void RecordGameStateShort(byte[]buf, int addr, int val) {
        buf[addr+0] = (byte)((val>>8)&0xFF);
        buf[addr+1] = (byte)(val&0xFF);
 }
 /**
  * Writes the high short and then the low short, four bytes big-endian.
  */
 public void RecordGameStateInt(byte[]buf, int addr, int val) {
    RecordGameStateShort(buf,addr,val>>16);
    RecordGameStateShort(buf,addr+2,val);
 }

 /**
  * Deletes and recreates "MB2" so it holds a single record: byte 0 is 1 when sound is on, and
  * bytes 16 to 39 hold the twelve scores as big-endian shorts within a 128-byte record. Any
  * failure is swallowed and the save is skipped.
  */
 public void RecordGameState() {
    try {
        RecordStore.deleteRecordStore("MB2");
    } catch(Exception exx) {}
    try {
        RecordStore r = RecordStore.openRecordStore("MB2",true);
        int i;
        for(i=0; i<gRMSbuf.length; ++i) {
        gRMSbuf[i] = 0;
        }

        if(optionSound) gRMSbuf[0] = 1;

        for(i=0; i<NUM_HI_SCORES; ++i) {
        RecordGameStateShort(gRMSbuf, 16+i*2, hiScoreNum[i] );
        }

        r.addRecord(gRMSbuf,0,128);
        r.closeRecordStore();
        } catch(Exception exx) {
        }
    }

    /**
     * Zeroes the round and score fields and saves; the high-score table is written unchanged.
     */
    public void ResetGameState() {
        currRoundIndexIndex=0;
        scoreNum=0;
        missedNum=0;
        lastScoreNum=0;
        lastMissedNum=0;
        RecordGameState();
    }

    /**
     * Returns 0 when the two bytes would run past the buffer; bytes 0x01, 0x2C give 300.
     */
    public int RetrieveGameStateShort(byte[]buf, int addr) {
        if(addr > buf.length-2) return 0;
        return (buf[addr+0]&0xff)*0x100+(buf[addr+1]&0xff);
    }
    public int RetrieveGameStateInt(byte[]buf, int addr) {
        if(addr > buf.length-4) return 0;

       return (buf[addr+0]&0xff)*0x1000000 +
            (buf[addr+1]&0xff)*0x10000 +
            (buf[addr+2]&0xff)*0x100 +
            (buf[addr+3]&0xff);
    }

    /**
     * Reads the first record the store enumerates, then always releases the enumeration and closes
     * the store.
     */
    public void RetrieveGameState() {
     RecordStore r = null;
     RecordEnumeration re = null;
     try {
        r = RecordStore.openRecordStore("MB2",true);

        re = r.enumerateRecords(null,null,false);
        byte[] rmsbuf = re.nextRecord();
       optionSound = rmsbuf[0] == 1;
       for(int i=0; i<NUM_HI_SCORES; ++i) {
        hiScoreNum[i] = RetrieveGameStateShort(rmsbuf, 16+i*2);
       }
     } catch(Exception exx) {
       // An empty store (the first launch) throws at nextRecord; the defaults stay.
     } finally {
       if(re != null) re.destroy();
       try {
         r.closeRecordStore();
       } catch(Exception e) {}
     }
    }

   /**
    * Runs the current schedule row's effect. Its duration is added to, not assigned to,
    * currRoundCountdown, so an overrun carries over: -30 ms left plus a 15000 ms item gives 14970.
    */
   public void startRoundScheduleItem() {
     currRoundCountdown += currRoundSchedule[currRoundScheduleIndex][1];
     switch(currRoundSchedule[currRoundScheduleIndex][0]) {
        case SCH_set_hole_state: {
            int i = currRoundSchedule[currRoundScheduleIndex][2];
            currRoundState[i].HoleStateSetup(
                currRoundSchedule[currRoundScheduleIndex],
                get_random());
           }
        break;
        case SCH_set_hole_anim: {
            int i = currRoundSchedule[currRoundScheduleIndex][2];
            // A hole index of -1 applies the row to all nine holes.
            if(i < 0) {
                for(int j=0; j<ROUND_NUM_HOLES; ++j) {
                currRoundState[j].setAnimOddsQuota(
                        currRoundSchedule[currRoundScheduleIndex]);
                }
            } else {
            currRoundState[i].setAnimOddsQuota(
                currRoundSchedule[currRoundScheduleIndex]);
            }
           }
        break;
        case SCH_set_weights:
        // The total sets the range get_random is scaled into; easy's first row gives weights
        // 100,100,100 and zeros, total 300.
        currRoundTotalWeight = 0;
        for(int i=0; i<ROUND_NUM_HOLES; ++i) {
            currRoundWeights[i] =
            currRoundSchedule[currRoundScheduleIndex][2+i];
        currRoundTotalWeight += currRoundWeights[i];
        }
        break;
        case SCH_random1:
        // The first popup comes after column 2 minus column 3 ms; column 3 is 0 in every schedule
        // here, so after one full period.
        currRoundPopupCountdown =
            currRoundSchedule[currRoundScheduleIndex][2] -
            currRoundSchedule[currRoundScheduleIndex][3] ;
            g2missed = -1;
        break;
        case SCH_game2:
        currRoundPopupCountdown =
            currRoundSchedule[currRoundScheduleIndex][2] -
            currRoundSchedule[currRoundScheduleIndex][3] ;
        // Starts an empty sequence in show phase; the huge countdown keeps this item running until
        // a mistake, timeout or full length sets it to 1000 or 2000 ms.
        g2phase=false;
        dhn_phase = g2phase;
        g2seqNum=0;
        g2seqLen=0;
        g2seqMaxLen=100;
        g2missed = -1;
        currRoundCountdown = 9999999;
        break;
       case SCH_null:
       default:
        break;
     }
  }

  /**
   * Moves on only when the current item's time has run out, and returns -1 once the index has
   * passed the last row; callers loop while the countdown is still not positive, so zero-duration
   * rows chain in one call series.
   */
  public int advanceRoundSchedule() {
   if(currRoundCountdown <= 0) {
     ++currRoundScheduleIndex;
     if(currRoundScheduleIndex > currRoundSchedule.length-1) {
       return -1;
     }
     startRoundScheduleItem();
   }
   return 0;
  }

 // draw the background image in tiles
 public void drawTiledImage(Image img, Graphics g,
                   int start_x, int start_y,
                   int wxlim, int wylim,
                   int tile_x, int tile_y) {
   int x, y;

   // The first column sits one tile left of the largest multiple of tile_x not above start_x, so
   // tile edges line up with start_x: 28 with 21-pixel tiles starts at -14. Rows start two tiles
   // above start_y.
   for (x = start_x - tile_x*(start_x/tile_x + 1); x < wxlim; x += tile_x) {
     for (y = start_y - tile_y*2; y < wylim; y += tile_y) {
       g.setClip(x, y, tile_x, tile_y);
       g.drawImage(img, x, y,
             Graphics.LEFT + Graphics.TOP);
     }
   }
 }

 /**
  * Maps a playfield position onto currRoundImage, whose x = 0 is screen x HUDwdt: with insets 52
  * and 56 the door at (61,84) lands at image (65,121), and the clip keeps only the sizex-by-sizey
  * source rectangle.
  */
 public void stamp(Graphics g,Image src, int dst_scx, int dst_scy, int srcx, int srcy, int sizex, int sizey) {
    int orgx=dst_scx-(animScreen[0]-insetH);
    int orgy=dst_scy-(animScreen[1]-insetV);
    g.setClip(orgx-animScreen[0], orgy, sizex, sizey);
    g.drawImage(src, orgx-animScreen[0]-srcx,
        orgy-srcy,
        Graphics.LEFT + Graphics.TOP);
 }

 /**
  * Stamps each span of the window shape separately, so only the spans' pixels are copied from the
  * wall picture.
  */
 public void stampOpenWindow(Graphics g,Image src, int dst_scx, int dst_scy) {
    for(int i=0; i<openWindow_scn.length; i+=4) {
        stamp(g, src, dst_scx+openWindow_scn[i+0], dst_scy+openWindow_scn[i+1],
        openWindowPos[0]+openWindow_scn[i+0], openWindowPos[1]+openWindow_scn[i+1],
        openWindow_scn[i+2], openWindow_scn[i+3]);
    }
 }
 public void stampClosedWindow(Graphics g,Image src, int dst_scx, int dst_scy) {
    for(int i=0; i<closedWindow_scn.length; i+=4) {
        stamp(g, src, dst_scx+closedWindow_scn[i+0], dst_scy+closedWindow_scn[i+1],
        closedWindowPos[0]+closedWindow_scn[i+0], closedWindowPos[1]+closedWindow_scn[i+1],
        closedWindow_scn[i+2], closedWindow_scn[i+3]);
    }
 }


 /**
  * Creates the round background (screen width minus HUD). A given base picture is just drawn and
  * returned; with null, the wall scene is stamped together from the wall picture plus a strip of
  * the title picture, and null is returned.
  */
 public Image makeBG(Image baseimg, int horiz, int vert) {
    currRoundImage = Image.createImage(scWidth-HUDwdt, scHeight);
    Graphics g = currRoundImage.getGraphics();
       if(baseimg != null) {
            g.setColor(0,0,0);
            g.fillRect(0,0,scWidth-HUDwdt,scHeight);
            g.drawImage(baseimg, insetH - (horiz + HUDwdt),
            insetV - vert, Graphics.LEFT+Graphics.TOP);
            return baseimg;
       }

       // The washed-out title is released before the wall picture is loaded, so both are not held
       // at once.
       titlew=null;
       System.gc();
       if(brickwall2 == null) {
        brickwall2 = read_pict("wall", false);
      }

       drawTiledImage(brickwall2, g, insetH - HUDwdt, insetV, scWidth-HUDwdt, scHeight,
        wallTile[2], wallTile[3]);

       stamp(g, brickwall2, twoBushesScreenPos[0], twoBushesScreenPos[1],
        twoBushesTile[0], twoBushesTile[1], twoBushesTile[2], twoBushesTile[3]);

       stamp(g, brickwall2, oneBushScreenPos[0], oneBushScreenPos[1],
        oneBushTile[0], oneBushTile[1], oneBushTile[2], oneBushTile[3]);

       stamp(g, brickwall2, doorScreenPos[0], doorScreenPos[1],
        doorTile[0], doorTile[1], doorTile[2], doorTile[3]);

       stamp(g, brickwall2, stairsScreenPos[0], stairsScreenPos[1],
        stairsTile[0], stairsTile[1], stairsTile[2], stairsTile[3]);

       stamp(g, brickwall2, lampScreenPos1[0], lampScreenPos1[1],
        lampTile[0], lampTile[1], lampTile[2], lampTile[3]);

       stamp(g, brickwall2, lampScreenPos2[0], lampScreenPos2[1],
        lampTile[0], lampTile[1], lampTile[2], lampTile[3]);

        stampOpenWindow(g, brickwall2, openWindowsPos[ 0], openWindowsPos[ 1]);
        stampOpenWindow(g, brickwall2, openWindowsPos[ 2], openWindowsPos[ 3]);
        stampOpenWindow(g, brickwall2, openWindowsPos[ 4], openWindowsPos[ 5]);
        stampOpenWindow(g, brickwall2, openWindowsPos[ 6], openWindowsPos[ 7]);
        stampOpenWindow(g, brickwall2, openWindowsPos[ 8], openWindowsPos[ 9]);
        stampOpenWindow(g, brickwall2, openWindowsPos[10], openWindowsPos[11]);

        stampClosedWindow(g, brickwall2, closedWindowsPos[ 0], closedWindowsPos[ 1]);
        stampClosedWindow(g, brickwall2, closedWindowsPos[ 2], closedWindowsPos[ 3]);

       // The wall picture is dropped as soon as its pieces are stamped.
       brickwall2 = null;
       System.gc();

       if(title_bg==null) title_bg = read_pict("title");
       if(title_bg !=null) {
        int rot_adj = 0;
        int draw_dst_x = 0;
        int draw_dst_y = insetV+bgInsertTopOffset;
        int draw_width = 0;
        int draw_height = bgInsertTopHeight;

        int bgwidth=title_bg.getWidth();
        // Half the width difference, computed before the shift: a 176-wide title over a 152-wide
        // area gives 12, so 12 columns are cut on the left; a narrower title is centred instead.
        int width_diff=bgwidth-(scWidth-HUDwdt) >> 1;
        if(width_diff > 0) {
        rot_adj = width_diff;
        draw_width = scWidth-HUDwdt;
        } else {
        draw_dst_x = -width_diff;
        draw_width = bgwidth;
        }

        g.setClip(draw_dst_x,draw_dst_y,draw_width,draw_height);
        g.drawImage(title_bg, draw_dst_x - rot_adj,
            draw_dst_y, Graphics.LEFT+Graphics.TOP);
       }
       title_bg=null;
         System.gc();


       g.setClip(0,0,scWidth,scHeight);
       g.setColor(0,0,0);
       // Blacks out everything from just below the stairs, y = insetV - 19 + 123 + 11, which is
       // 171 when insetV is 56.
       g.fillRect(0,insetV - animScreen[1] + stairsScreenPos[1]+stairsTile[3] + bgInsertBottomOffset, scWidth,100);

       // Also blacks out the band above the title strip when that strip does not start at the
       // screen top.
       if(insetV+bgInsertTopOffset>0) {
        g.fillRect(0,0,scWidth,insetV+bgInsertTopOffset);
       }

       return null;
 }

 /**
  * Prepares a round in order: a progress paint, a memory release if the heap is low, the
  * background, the prefix schedule applied at once, and the main schedule primed to its first
  * timed item.
  */
 public void LoadLevel() {
    int[][]scheduleToParse = null;
    int[][]scheduleToParse2 = null;
    Image baseimg=null;
    currRoundSchedule = null;
    progress_msg = "";
    mlet.canvas.force_paint(callReasonProgress);
    try { Thread.sleep(250); }
    catch(Exception exx) { }
    // Below the threshold every cached picture that can be reloaded is dropped before the
    // background is built.
    if( Runtime.getRuntime().freeMemory() < httpMem+30000) {
       b = null;
       tree_b = grass_b = wall_b = null;
        titlew=null;
        progress_msg = progress_msg2 = "";currMenuLabel = "";
        System.gc();
    }
    progress_msg = "";
    mlet.canvas.force_paint(callReasonProgress);
    try { Thread.sleep(250); }
    catch(Exception exx) { }
    // The round index picks the background offsets and the prefix that sets up hole positions and
    // popup odds.
    switch(currRoundIndexIndex) {
    case 0:
       baseimg = makeBG(baseimg,16,19);
       if(baseimg == null) {
        scheduleToParse2 = RoundPrefix_brickwall;
       } else {
        scheduleToParse2 = RoundPrefix_brickwall;
       }
       break;
    case 1:
       baseimg = makeBG(baseimg,4,19);
       if(baseimg == null) {
        scheduleToParse2 = RoundPrefix_brickwall;
       } else {
        scheduleToParse2 = RoundPrefix_grass;
       }
       break;
    case 2:
        baseimg = makeBG(baseimg,4,19);
       if(baseimg == null) {
        scheduleToParse2 = RoundPrefix_brickwall2;
       } else {
        scheduleToParse2 = RoundPrefix_tree2;
       }
       break;
    }
    // Sequence mode uses the MSMD schedules, one per round index.
    if(gameSelect == 2) {
       switch(currRoundIndexIndex) {
       case 0:
        scheduleToParse = RoundSchedule_MSMD;
        break;
       case 1:
        scheduleToParse = RoundSchedule_MSMD2;
        break;
       case 2:
        scheduleToParse = RoundSchedule_MSMD3;
        break;
       }
    } else {
       // Direct-hit mode goes through ROUND_LIST, which maps the round index to a round id.
       switch(ROUND_LIST[currRoundIndexIndex]) {
        default:
        case Round_easy_brickwall:
        scheduleToParse = RoundSchedule_easybrickwall;
        break;
        case Round_brickwall:
        if(baseimg != null) {
           scheduleToParse2 = RoundPrefix_grass2;
        } else {
           scheduleToParse2 = RoundPrefix_brickwall2;
        }
        scheduleToParse = RoundSchedule_brickwall;
        break;
        case Round_hard_brickwall:
        scheduleToParse = RoundSchedule_hardbrickwall;
        break;
       }
    }
    if(scheduleToParse2 != null) {
       currRoundSchedule = scheduleToParse2;
       currRoundScheduleIndex=0;
       startRoundScheduleItem();
       // The countdown is forced to zero before each advance, so every prefix row runs now
       // whatever its duration.
       do {
        currRoundCountdown=0;
       } while(advanceRoundSchedule() >= 0);
    }
    currRoundSchedule = scheduleToParse;
    currRoundScheduleIndex=0;
    currRoundCountdown=0;
    currRoundMaxTime=0;
    for(int i=0; i<currRoundSchedule.length; ++i) {
        currRoundMaxTime += currRoundSchedule[i][1];
    }
    startRoundScheduleItem();
    // Skips zero-duration rows until one sets a positive countdown: for easy, the weight row is
    // applied and the first popup row then leaves 15000 ms.
    while(currRoundCountdown <= 0) {
        advanceRoundSchedule();
    }
 }

 /**
  * Adds the time since the previous call to stateMS and returns it; it does not touch levelMS.
  */
 public long advTick() {
    long new_tick = System.currentTimeMillis();
    long delta = new_tick - lastTickTime;
    stateMS+=delta;
    lastTickTime = new_tick;
    return delta;
 }

     // linear congruential generator
     public short get_random() {
        // Multiplier and increment of a common 32-bit LCG; the long keeps more bits, but the cast
        // returns only the low 16, from -32768 to 32767.
        rseed = rseed * 1664525L + 1013904223L;
        return (short)(rseed);
    }

 /**
  * Starts a popup on the given hole with columns 4 to 6 of the current schedule row.
  */
 public void start_popup(int randomhole) {
     currRoundState[randomhole].start_popup(
        currRoundSchedule[currRoundScheduleIndex][4],
        currRoundSchedule[currRoundScheduleIndex][5],
        currRoundSchedule[currRoundScheduleIndex][6]);
    }

    // pick a weighted random hole and start a popup there; -1 if none could be started
    public int start_popup() {
        // Up to ten draws are tried before giving up with -1.
        int tries = 10;
        int hole = 0;
        for(; tries > 0; tries--) {
            // The value is an int, so -32768 becomes 32768 rather than staying negative.
            int newAnimRand = get_random();
            if(newAnimRand < 0) newAnimRand = -newAnimRand;
            // Maps the draw onto 0..total and walks the weights: with weights 100,100,100 and a
            // draw of 16384, weight 150 passes hole 0 (150-100 = 50) and stops at hole 1. A weight
            // of 0 always picks hole 0.
            int weight = newAnimRand * currRoundTotalWeight / 32768;
            hole = 0;
            while(weight > 0 && weight >= currRoundWeights[hole]) {
              weight -= currRoundWeights[hole];
              ++hole;
              if(hole >= ROUND_NUM_HOLES) {
                 hole -= ROUND_NUM_HOLES;
              }
            }
            // Direct-hit mode needs an idle hole; sequence mode reuses busy holes. pickAnim must
            // also accept the hole.
            if((gameSelect == 2 || currRoundState[hole].state == 0)
                && currRoundState[hole].pickAnim()) {
                break;
            }
        }
        if(tries > 0) {
              start_popup(hole);
              return hole;
        } else {
           return -1;
        }
    }

 /**
  * Advances time and the current state by one step and returns a state to enter, a TS_ paint
  * event, or TS_NONE.
  */
 public int Tick() {
   int i;
   int retval=TS_NONE;
   currTickInterval = advTick();
   SFX.tick((int)currTickInterval);
   ++cycle;
   switch (cur_state) {
   case SS_TITLE:
    // The title asks for paints from tick 5, each paint doing one loading step; with debug on it
    // skips to the main menu after tick 17.
    if(cycle >= 5) {
        retval=TS_PAINT;
    }
    if(debugControl && cycle>17) {
       retval=SS_MAIN_MENU;
    }
    break;
   case SS_NEXTROUND:
   case SS_LOADING:
    // The level is loaded inside the tick, so this call lasts as long as LoadLevel, including its
    // two 250 ms sleeps.
    if(currRoundImage == null) {
        SetFacialExpression(0,4000);

    LoadLevel();
        retval=TS_PAINT_RESET;
    }
    if(cycle == 6) {
       retval=TS_PAINT;
    }
    break;
   case SS_PLAYING:
       // A long gap is clamped to 200 ms and stateMS is reduced by the excess: after a 350 ms
       // stall stateMS loses 150, so hole and round timers move at most 200 ms per tick.
       if(currTickInterval > 200) {
        stateMS -= currTickInterval - 200;
        currTickInterval=200;
       }
        levelMS+=currTickInterval;
        TickFacialExpression(currTickInterval);
        tickHUDNumbers();
        currRoundPopupCountdown -= currTickInterval;
        if(currRoundPopupCountdown <= 0) {
          currRoundPopupCountdown +=
           currRoundSchedule[currRoundScheduleIndex][2];
         switch(currRoundSchedule[currRoundScheduleIndex][0]) {
          // Direct-hit mode starts one weighted random popup per period.
          case SCH_random1:
            start_popup();
         break;
          case SCH_game2:
         {
            // Show phase: after the whole sequence has been replayed, one new random hole is added
            // and shown, and the input phase begins with 3000 ms added to the period. Otherwise
            // the next stored step is replayed.
            if(!g2phase) {
             if(g2seqNum == g2seqLen) {
                   g2seq[g2seqNum] = start_popup();
                    g2anim[g2seqNum] = currRoundState[g2seq[g2seqNum]].animid;
                    g2score[g2seqNum] = currRoundState[g2seq[g2seqNum]].getScore();
                    ++g2seqLen;
                g2phase = true;
                g2seqNum=0;
                currRoundPopupCountdown += 3000;
             } else {
                i = g2seq[g2seqNum];
                currRoundState[i].animid = g2anim[g2seqNum];
                start_popup(i);
                 ++g2seqNum;
             }
            } else {
             // Input phase expiring with steps left is a timeout: the expected hole is flagged and
             // marked as a miss. Either way the round ends 2000 ms later.
             if(g2seqNum < g2seqLen) {
                 perfectRound = false;
                 g2missed = g2seq[g2seqNum];
                 StartFacialExpressionSequence(yukSeq);
                SFX.play(5);
                SFX.vibrate(500,mlet);
             }
             currRoundCountdown = 2000;
                currRoundPopupCountdown += 5000;
            }
         }
         break;
          default:
         break;
       }
        }
     // Spends the tick on the schedule; when the last item runs out, the round result is decided
     // here.
     currRoundCountdown -= currTickInterval;
     while(currRoundCountdown <= 0) {
     if(advanceRoundSchedule() < 0) {
        // The snapshot is taken before the perfect bonus is added.
        lastScoreNum = scoreNum;
        lastMissedNum = missedNum;
        if(perfectRound) {
           scoreNum=scoreNum+PERFECT_BONUS;
        }
         int returnme = SS_FINISH_ROUND;
        // After the last round the game is won, or a new high score if it beats the eighth table
        // entry.
        if(currRoundIndexIndex >= ROUND_LIST.length-1) {
            returnme = SS_GAME_OVER_WIN;
            if(hiScoreNum[SHOW_HI_SCORES-1] < scoreNum) {
                returnme = SS_NEW_HI_SCORE;
            }
           if(gameSelect == 1){
              SFX.play(5);
           }
        }
        return returnme;
     }
    }

     // Moves each active hole along when its countdown ends: 1→2, 3→4 (timed by disappms), 4→5,
     // 6→0, 8→9 (disappms), 9→10. paint_tick makes the other moves (2→3, 5→6, 7→8, 10→0), so a
     // hole passes through both methods in every cycle.
     for(i=0;i<ROUND_NUM_HOLES; ++i) {
        if(currRoundState[i].state == 0) {
           continue;
        }
        currRoundState[i].tickCountdown(currTickInterval);
      if(currRoundState[i].doneCountdown()) {
       switch(currRoundState[i].state) {
       case 1:
          currRoundState[i].state=2;
          break;
       case 3:
          currRoundState[i].state=4;
          currRoundState[i].startCountdown(currRoundState[i].disappms);
          currRoundState[i].v=0;
          break;
       case 4:
          currRoundState[i].state=5;
          break;
       case 6:
          // In direct-hit mode a popup that leaves unhit with a positive score adds that score to
          // the misses; one worth 5 or more also triggers the disgusted face.
          if(gameSelect == 1) {
           int tScore = currRoundState[i].getScore();

           if(tScore > 0) {
            perfectRound=false;
            missedNum += tScore;
           }
           if(tScore >= 5) {
              StartFacialExpressionSequence(yukSeq);
           }
          }
          currRoundState[i].state=0;
          break;
       case 8:
          currRoundState[i].state=9;
          currRoundState[i].startCountdown(currRoundState[i].disappms);
          currRoundState[i].v=0;
          break;
       case 9:
          currRoundState[i].state=10;
          break;
       }
      }
      // Holes in these states change each frame, so their rectangle is queued for background
      // restoration before they are redrawn.
      switch(currRoundState[i].state) {
         case 1:
         case 2:
         case 4:
         case 5:
         case 7:
         case 9:
         case 10:
         repaintBackgroundRect(
             currRoundState[i].x,
             currRoundState[i].y,
             currRoundState[i].dx,
             currRoundState[i].dy);
          break;
         case 8:
          if(currRoundState[i].animid == 0) {
             repaintBackgroundRect(
                 currRoundState[i].x,
                 currRoundState[i].y,
                 currRoundState[i].dx,
                 currRoundState[i].dy);
          }
          break;
         default:
            break;
        }
        switch(currRoundState[i].state) {
          case 1:
          case 4:
          case 9:
          {
           // For the moving states v is proportional to elapsed time: a 20-pixel hole 150 ms into
           // a 300 ms section gives v = 10.
           int totSect=currRoundState[i].dy;
           int curSect=currRoundState[i].getSectionMS();
           int totSectMS=currRoundState[i].getInitialCountdown();
           int v=totSect*curSect/totSectMS;
           currRoundState[i].v=v;
          }
           break;
          default:
          break;
        }
       }
       retval=TS_PAINT;
   case SS_PAUSED:
    if(cycle < 6) {
       retval=TS_REPAINT;
    }
    break;
   case SS_LOGO:
    // The logo ends after 4000 ms; before that, paints start at tick 15.
    if(stateMS > 4000) {
       retval=SS_TITLE;
       break;
    }
    if(cycle >= 15) {
       retval=TS_PAINT;
    }
    break;
   case SS_NEW_HI_SCORE:
   case SS_GAME_OVER_WIN:
   case SS_GAME_OVER_LOSE:
    // The game-over menu is revealed once, 2000 ms into the screen.
    if(stateMS >= 2000 && !showGameOverHelp) {
        showGameOverHelp=true;
        retval=TS_PAINT;
    }
   break;
  }
  return retval;
 }

 /**
  * Shifts the HUD picture left by num*5 under a one-digit clip: a big 3 at x draws the picture at
  * x-15, showing columns 15 to 19; small digits use the row 7 pixels lower.
  */
 protected void paint_digit(Graphics g, int num, int x, int y, int size) {
    if(size == 0) {
         g.setClip(x, y, digit_spacing, bigFontSizeHud);
         g.drawImage(HUD, x-num*digit_spacing, y,
            Graphics.LEFT+Graphics.TOP);
    } else {
         g.setClip(x, y, digit_spacing, smallFontSizeHud);
         g.drawImage(HUD, x-num*digit_spacing, y-bigFontSizeHud,
            Graphics.LEFT+Graphics.TOP);
    }
 }
 protected void erase_digit(Graphics g, int num, int x, int y, int size) {
   int w = digit_spacing;
   // Covers 7 rows for big digits and 5 for small ones.
   int h = bigFontSizeHud-2*size;
   g.setColor(0,0,0);
   g.setClip(x,y,w,h);
   g.fillRect(x,y,w,h);
 }
 // leading zeroes are erased; fix0 keeps the number left-aligned when they are
 protected void paint_number(Graphics g, int places, int num, int x, int y, int fix0, int size) {
   boolean prefix_zeroes = true;
   // Only the magnitude is drawn; negative values lose their sign.
   if(num < 0) {
        num = -num;
    }
    while(places > 0) {
        int scale = num;
        // Handles up to five places. Leading zeros are erased, and the last place is always drawn,
        // so 0 shows as "0". With places 3 and 42, fix0 = 0 draws a blank then "42" right-aligned,
        // while fix0 = 1 leaves x unchanged for the blank, so "42" starts at x.
        switch(places) {
        case 5:
        scale /= 10000;
        break;
        case 4:
        scale /= 1000;
        break;
        case 3:
        scale /= 100;
        break;
        case 2:
        scale /= 10;
        break;
        }
        if(places == 1) prefix_zeroes = false;
        scale = scale % 10;
        if(scale != 0) {
            paint_digit(g,scale,x,y,size);
           prefix_zeroes=false;
           x += digit_spacing;
        } else {
           if(prefix_zeroes) {
               erase_digit(g,scale,x,y,size);
               if(fix0==0) {
                  x += digit_spacing;
               }
           } else {
               paint_digit(g,scale,x,y,size);
               x += digit_spacing;
           }
        }
        places--;
    }
 }

    /**
     * Fills within the current clip, so callers can erase just part of the screen; the color is
     * left black.
     */
    protected void erase_screen(Graphics g, int bg_r, int bg_g, int bg_b) {
        g.setColor(bg_r,bg_g,bg_b);
        g.fillRect(0,0,scWidth,scHeight);
        g.setColor(0,0,0);
    }
    protected void erase_screen(Graphics g) {
        erase_screen(g,255,255,255);
    }


    // negative coordinates are special:
    //    -1 is centered horizontally or vertically
    //    -2 is anchored to the right or bottom edge
    protected Image paint_pict(Graphics g,Image pict, int dst_x, int dst_y) {
        // Anchors combine one horizontal and one vertical flag so drawImage does the centring or
        // edge alignment itself.
        int anchor = 0;
        int draw_x, draw_y;
        if(pict != null) {
            if(dst_x == -2) {
                anchor = Graphics.RIGHT;
                draw_x = scWidth;
            } else if(dst_x == -1) {
               anchor = Graphics.HCENTER;
                draw_x = scWidth >> 1;
            } else {
                anchor = Graphics.LEFT;
                draw_x = dst_x;
            }
            if(dst_y == -2) {
                anchor |= Graphics.BOTTOM;
                draw_y = scHeight;
            } else if(dst_y == -1) {
                anchor |= Graphics.VCENTER;
                draw_y = scHeight >> 1;
            } else {
                anchor |= Graphics.TOP;
                draw_y = dst_y;
            }
        g.drawImage(pict,draw_x,draw_y,anchor);
        return pict;
        }
        return null;
    }
    protected Image read_pict(String resname) {
      return read_pict(resname,false);
    }
    /**
     * Loads "/<name>.PNG" from the application resources; an I/O error or running out of memory
     * gives null.
     */
    protected Image read_pict(String resname, boolean gifgood) {
        Image img = null;
        try {
            img = Image.createImage("/"+resname+".PNG");
        } catch (IOException e) {
            System.out.println("  ??????????? IOException " + e);
        } catch(OutOfMemoryError ome) {
        } // do nothing to avoid stack trace
        return img;
    }

    protected Image paint_pict(Graphics g,String resname, int dst_x, int dst_y) {
        return paint_pict(g,read_pict(resname),dst_x,dst_y);
    }
    /**
     * Loads the picture only when the caller has not cached it, and returns it so the caller can
     * keep it.
     */
    protected Image paint_pict(Graphics g,Image img,String resname, int dst_x, int dst_y) {
		if(img == null) img = read_pict(resname);
        return paint_pict(g,img,dst_x,dst_y);
    }

   /**
    * Coordinates are in playfield space; at most MAX_REPAINT_RECTS entries can be queued before
    * repaintBackground empties the queue.
    */
   protected void repaintBackgroundRect(int absx, int absy, int w, int h) {
        repaintRects[repaintCount][0] = absx;
        repaintRects[repaintCount][1] = absy;
        repaintRects[repaintCount][2] = w;
        repaintRects[repaintCount][3] = h;
        repaintCount++;
 }

   /**
    * Redraws each queued rectangle from currRoundImage, cut at the HUD edge: with insetH 52, a
    * rect at x -30 and 20 wide starts at screen 22, so it is cut to x 24, width 18. A rect wholly
    * under the HUD is skipped.
    */
   protected void repaintBackground(Graphics g, boolean erase) {
    int i;
    int dst_x,dst_w;
      for(i=0; i<repaintCount; ++i) {
           int rect[] = repaintRects[i];
        dst_x = insetH+rect[0];
        dst_w = rect[2];
         if(dst_x < HUDwdt) {
            dst_w = dst_x+dst_w-HUDwdt; // width left in the playfield past the HUD
            if(dst_w > 0) {
              dst_x = HUDwdt;
            } else {
              dst_x = HUDwdt;
              dst_w = -1;
            }
        }
        if(dst_w > 0) {
            g.setClip(dst_x, insetV+rect[1], dst_w, rect[3]);
            g.drawImage(currRoundImage,
                    HUDwdt, 0,
                    Graphics.LEFT + Graphics.TOP);
        }
    }
    g.setClip(0,0,scWidth,scHeight);
    repaintCount=0;
 }

 protected void tickHUDNumbers() {
  if(debugControl) {
    // Stores thousandths of a frame per second; a 50 ms tick gives 1000000/51 = 19607, drawn as
    // 19.
    fps[fps_ptr++] = 1000000 / (int)(currTickInterval+1);
    if(fps_ptr >= SAMPLE_FPS) {
        fps_ptr = 0;
    }
  }
 }

 protected void drawHUDNumbers(Graphics g, int levelTime) {
    // The timer shows schedule time minus elapsed play time; with debug on, this slot is reused
    // for the average frame rate.
    levelTime = currRoundMaxTime - levelTime;
    int i;
      if(debugControl && fps != null) {
        g.setClip(0,0,scWidth,scHeight);
           g.setColor(0,0,0);
           g.fillRect(0,GRAPH_Y,HUDwdt,24);
        int min=99000;
        int total=0;
        int max=0;
        i = 0;
        while(i < SAMPLE_FPS) {
         int cur = fps[i];
         i++;
         if(cur > max) {
             max = cur;
         }
         if(cur < min) {
            min = cur;
         }
         total += cur;
        }
        levelTime = total / SAMPLE_FPS;
        g.setColor(128,0,0);
        g.fillRect(0,GRAPH_Y+4,2,1);
        g.fillRect(GRAPH_X+SAMPLE_FPS*PIX_WDT,GRAPH_Y+4,2,1);
        g.setColor(128,128,0);
        g.fillRect(0,GRAPH_Y+14,2,1);
        g.fillRect(GRAPH_X+SAMPLE_FPS*PIX_WDT,GRAPH_Y+14,2,1);
        g.setColor(0,0,128);
        g.fillRect(0,GRAPH_Y+24,HUDwdt,1);

        // A column marks the next sample slot, and each sample is a dot plotted 24 - fps pixels
        // down.
        g.fillRect(GRAPH_X+fps_ptr*PIX_WDT,GRAPH_Y,PIX_WDT,24);
        g.setColor(255,255,0);
        for(i=0; i<SAMPLE_FPS; ++i) {
            g.fillRect(GRAPH_X + i*PIX_WDT,GRAPH_Y+(24-fps[i]/1000),1,1);
        }
        g.setColor(0,0,0);
        paint_number(g,2,min/1000,3,80,0,0);
        paint_number(g,1,(min/100)%10,15,82,0,1);
        paint_number(g,2,max/1000,3,90,0,0);
        paint_number(g,1,(max/100)%10,15,92,0,1);
    }
    // Seconds in three big digits plus tenths in one small digit: 45300 ms shows as 45 and 3.
    paint_number(g,3,(levelTime)/1000,0,5,0,0);
    paint_number(g,1,((levelTime)/100)%10,HUDwdt-5-2,7,0,1);
    if(gameSelect == 1){
        paint_number(g,3,scoreNum,1,scHeight-faceHudImageSize[1],0,0);
    } else {
        paint_number(g,3,scoreNum,1,scHeight-faceHudImageSize[1],0,0);
        // In sequence mode a label under the face shows the current phase; after each phase change
        // the area is blanked for about 1000 ms before the new label appears.
        int yPos = (scHeight >> 1)+(faceHudImageSize[1] >> 1)+4;
        if(g2phase != dhn_phase) {
            if(dhn_delay <= 0) {
            dhn_delay = 1000;
            } else {
                dhn_delay -= currTickInterval;
                if(dhn_delay <= 0) {
                    dhn_phase=g2phase;
                } else {
                    g.setClip(0,yPos+1,HUDwdt,seeHudImageSize[1]);
                    g.fillRect(0,yPos+1,HUDwdt,seeHudImageSize[1]);
                }
            }
        } else if(g2phase) {
            g.setClip(doHudScreenXPos,yPos+1,doHudImageSize[0], doHudImageSize[1]);
            g.drawImage(HUD, doHudScreenXPos-doHudImagePos[0],
            yPos+1-doHudImagePos[1],
            Graphics.LEFT+Graphics.TOP);
        } else {
        g.setClip(seeHudScreenXPos,yPos+1,seeHudImageSize[0], seeHudImageSize[1]);
        g.drawImage(HUD, seeHudScreenXPos-seeHudImagePos[0],
           yPos+1-seeHudImagePos[1],
           Graphics.LEFT+Graphics.TOP);
        }
    }
    g.setClip(0,0,scWidth,scHeight);
 }

 /**
  * The box is sized from bbox, not wrd, so "Carregando" with growing dots stays in one fixed,
  * centred box while the text grows from its left edge.
  */
 protected void say_title_word(Graphics g, String wrd, String bbox, int y) {
   int w = g.getFont().stringWidth(bbox);
      g.setClip(0,0,scWidth,scHeight);
      g.setColor(245,239,210);
      g.fillRect((scWidth-(w+2)) >> 1,scHeight-y,w+2,14);
      g.setColor(0,0,0);
      g.drawString(wrd,(scWidth-w) >> 1,scHeight-y,Graphics.LEFT | Graphics.TOP);
 }

 protected void draw_menu_item_number(Graphics g, int num, int x, int y) {
    g.drawString(""+num+":",x,y,Graphics.BOTTOM|Graphics.RIGHT);
 }

 /**
  * A selected label gets the yellow highlight box behind it.
  */
 protected void options_label(Graphics g, String label, boolean selected, int x, int y) {
    int w = g.getFont().stringWidth(label);
    if(selected) {
        draw_drop_shadow(g,x,y,w,g.getFont().getHeight());
    }
    g.drawString(label,x,y,Graphics.BOTTOM|Graphics.LEFT);
 }

 /**
  * Yellow box with a black outline and a one-pixel shadow line on the right and bottom; the box
  * sits above y, matching text drawn with a BOTTOM anchor.
  */
 protected void draw_drop_shadow(Graphics g, int x, int y, int w, int h) {
    int adj = -1;
    g.setColor(255,255,0);
    g.fillRect(x-2,y-1-h,w+3,h+2+adj);
    g.setColor(0,0,0);
    g.drawRect(x-2,y-1-h,w+3,h+2+adj);
    g.drawLine(x+w+2,y+2-h,x+w+2,y+1+adj);
    g.drawLine(x+1,y+2+adj,x+w+2,y+2+adj);
    g.setColor(0,0,0);
 }

 /**
  * White screen with the washed-out title centred; the picture is cached in titlew after the first
  * load.
  */
 protected void draw_washed_out_title(Graphics g) {
    erase_screen(g);
    titlew = paint_pict(g,titlew,"titlew",-1,-1);
 }

 public static String start_prompt = "";
 /**
  * Appends one dot per step to the loading text.
  */
 protected void say_loading(Graphics g, int state) {
    String instr = "Carregando";
    for(int i=0; i<state; ++i) {
     instr = instr + ".";
   }
   say_title_word(g,instr,"Carregando...",25);
    System.gc();
 }
 protected void say_start(Graphics g) {
   String instr = start_prompt;
   say_title_word(g,instr,instr,25);
 }

 /**
  * Clips to the prompt's box and repaints it black with the title beneath, which hides the prompt
  * for the blink.
  */
 protected void erase_start(Graphics g) {
   String instr = start_prompt;
   int w = g.getFont().stringWidth(instr);
      g.setClip((scWidth-(w+2)) >> 1,scHeight-25,w+2,20);
      erase_screen(g,0,0,0);
    if(title_bg !=null) {
       paint_pict(g,title_bg,-1,-1);
    }
      g.setClip(0,0,scWidth,scHeight);
 }

 protected void draw_title(Graphics g) {
    if(title_bg !=null) {
       paint_pict(g,title_bg,-1,-1);
    }
 }

 public void drawMenuItem(Graphics g, int menuItem, String l) {
    drawMenuItem(g,menuItem,menuItem,l);
 }
 /**
  * Rows are one font height apart around the screen middle: with a 208 screen and 15-pixel font,
  * position 2 is 104 + 30 - 14 = 120. Negative positions count down from the middle with a
  * different offset.
  */
 public int menuPos2Pixel(Graphics g, int menuPosition) {
    int textH = g.getFont().getHeight();
    if(menuPosition < 0) {
        return (scHeight >> 1) + textH*-menuPosition-8;
    }
    return (scHeight >> 1) + textH*menuPosition-MENU_TITLE_OFFSET-14;
 }
 /**
  * Drawing an item also registers it: currMenuLast rises to the highest item number, and the
  * highlighted item's label and row are stored for hiliteMenuItem, which must run after all items
  * are drawn.
  */
 public void drawMenuItem(Graphics g, int menuPosition, int menuItem, String l) {
    int yPos = menuPos2Pixel(g,menuPosition);
    g.drawString(l,30,yPos,Graphics.BOTTOM|Graphics.LEFT);
    draw_menu_item_number(g,menuItem,24,yPos);
    if(menuItem == currMenuItem) {
        currMenuLabel=l;
        currMenuPos=menuPosition;
    }
    if(menuItem > currMenuLast) {
        currMenuLast = menuItem;
    }
 }
 public void hiliteMenuItem(Graphics g) {
    // The box starts left of the widest item number: if "8:" is 10 pixels wide, h = 12.
    int h=24-(g.getFont().stringWidth("8:")+2);
     draw_drop_shadow(g,h,menuPos2Pixel(g,currMenuPos),
        30-h+(g.getFont().stringWidth(currMenuLabel)+2),
         g.getFont().getHeight());
     drawMenuItem(g,currMenuPos,currMenuItem,currMenuLabel);
    }
 public void drawLR(Graphics g, int yPos, int l, int r, String ls, String rs) {
        g.drawString(ls,l,yPos,Graphics.BOTTOM|Graphics.LEFT);
        g.drawString(rs,r,yPos,Graphics.BOTTOM|Graphics.RIGHT);
 }
 /**
  * Menu backdrop: a grey band on top, then the washed-out title, then the title text in a large
  * bold font; the caller's font is restored afterwards.
  */
 public void menuSetup(Graphics g, String title) {
    Font oldf = g.getFont();
        erase_screen(g,186,181,200);
    g.setColor(146,146,146);
    g.fillRect(0,0,scWidth,40);
    g.setColor(0,0,0);
    g.setClip(0,0,scWidth,scHeight);
        draw_washed_out_title(g);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
    g.drawString(title,0+(scWidth >> 1),(scHeight >> 2)-20-MENU_TITLE_OFFSET,
        Graphics.TOP|Graphics.HCENTER);
    g.setFont(oldf);
 }

  // Score, Missed, Continue
 public void showScoreAndMissed(Graphics g) {
    // A perfect round shows the bonus line and pushes the score one line down; in direct-hit mode
    // the miss count goes on the line below.
    int yPos = insetV + 35+30;
    int halfScreen = (scWidth >> 1);
      if(perfectRound) {
        drawLR(g,yPos,halfScreen+4,halfScreen,"+" + PERFECT_BONUS,"Perfeito!");
        yPos += 14;
       } else if(gameSelect == 1) {
        drawLR(g,yPos+14,halfScreen+4,halfScreen,""+missedNum,"Errou:");
       }
       drawLR(g,yPos,halfScreen+4,halfScreen,""+scoreNum,"Pontos:");
 }

 /**
  * Draws the subtitle 20 pixels under the menu title in the same large font.
  */
 public void show2Title(Graphics g, String title, String subtitle) {
     menuSetup(g,title);
    Font oldf = g.getFont();
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
    g.drawString(subtitle,0+(scWidth >> 1),(scHeight >> 2),
        Graphics.TOP|Graphics.HCENTER);
    g.setFont(oldf);
 }

 public void showGameOver(Graphics g, String title, String subtitle) {
     show2Title(g,title,subtitle);
    showScoreAndMissed(g);
    // The replay and exit items appear only once Tick has set showGameOverHelp.
    if(showGameOverHelp) {
        drawMenuItem(g,4,1,"Jogar Novamente");
        drawMenuItem(g,5,2,"Sair");
        hiliteMenuItem(g);
    }
 }

 /**
  * Draws a sprite as a list of rectangles cut from a sheet, one clip per span, and restores the
  * caller's clip at the end. When the sprite lies inside the clip each span is used as the clip
  * directly; otherwise each span is first cut down to the clip, and empty ones are skipped.
  */
 protected void renderspanlist(Graphics g,Image src, int dst_scx, int dst_scy, int srcx, int srcy, int areas[]) {
    int orgx=dst_scx-srcx;
    int orgy=dst_scy-srcy;
    int min_x=0;
    int clip_x;
    clip_x = g.getClipX();
    if(min_x < clip_x) {
        min_x = clip_x;
    }
    int clip_y = g.getClipY();
    int clip_w = g.getClipWidth();
    int clip_h = g.getClipHeight();
    if(min_x <= dst_scx && clip_x+clip_w > dst_scx + src.getWidth()
     && clip_y <= dst_scy && clip_y+clip_h > dst_scy + src.getHeight()
    ) {
       for(int i=0; i<areas.length; i+=4) {
         g.setClip(dst_scx + areas[i+0], dst_scy + areas[i+1],
         areas[i+2], areas[i+3]);
         g.drawImage(src, orgx, orgy, Graphics.LEFT + Graphics.TOP);
       }
    } else {
       for(int i=0; i<areas.length; i+=4) {
         int cliprect_x = dst_scx + areas[i+0];
         int cliprect_y = dst_scy + areas[i+1];
         int cliprect_w = areas[i+2];
         int cliprect_h = areas[i+3];
         if(cliprect_x < min_x) {
            cliprect_w += cliprect_x-min_x;
            cliprect_x = min_x;
         }
         if(cliprect_x+cliprect_w > min_x+clip_w) {
            cliprect_w -= cliprect_x+cliprect_w-(min_x+clip_w);
         }
         if(cliprect_y < clip_y) {
            cliprect_h += cliprect_y-clip_y;
            cliprect_y = clip_y;
         }
         if(cliprect_y+cliprect_h > clip_y+clip_h) {
            cliprect_h -= cliprect_y+cliprect_h-(clip_y+clip_h);
         }
          if(cliprect_w > 0 && cliprect_h > 0) {
          g.setClip(cliprect_x, cliprect_y,
          cliprect_w, cliprect_h);
            g.drawImage(src, orgx, orgy, Graphics.LEFT + Graphics.TOP);
          }
       }
    }
    g.setClip(clip_x,clip_y,clip_w,clip_h);
}

/**
 * Offsets the sprite vertically by the movement amount v. drawAnim sets up_down only for state 1:
 * with a 20-pixel clip, v = 5 moves the sprite 15 up and v = 20 moves it 20 up. States 4 and 9
 * move it down by v.
 */
public int modify_v_UDD(int dst_scy, int v, int clip_height, int curstate, boolean up_down) {
    if(up_down) {
        switch(curstate) {
        case 1:
            dst_scy -= v - clip_height;
            break;
        case 4:
            dst_scy += v - clip_height;
            break;
        case 9:
            dst_scy += v - clip_height;
            break;
        }
    } else {
        switch(curstate) {
        case 1:
            dst_scy -= v;
            break;
        case 4:
            dst_scy += v;
            break;
        case 9:
            dst_scy += v;
            break;
        }
    }
    return dst_scy;
}

/**
 * Mirror of modify_v_UDD: in state 1 the sprite moves down by v - clip_height, and in state 4 it
 * moves up by v; used for animation 6.
 */
public int modify_v_DUD(int dst_scy, int v, int clip_height, int curstate, boolean up_down) {
    if(up_down) {
        switch(curstate) {
        case 1:
            dst_scy += v - clip_height;
            break;
        case 4:
            dst_scy -= v - clip_height;
            break;
        case 9:
            dst_scy += v - clip_height;
            break;
        }
    } else {
        switch(curstate) {
        case 1:
            dst_scy += v;
            break;
        case 4:
            dst_scy -= v;
            break;
        case 9:
            dst_scy += v;
            break;
        }
    }
    return dst_scy;
}

/**
 * Draws an animation in a resting pose (state 3, no offset), as used on the help screen and the
 * HUD.
 */
public void drawAnim(Graphics g, int animID, int dst_scx, int dst_scy) {
    drawAnim(g, animID, dst_scx, dst_scy, 0, 3, 0);
}

/**
 * Tear dots below end_scy are skipped, so they stay inside the hole's clip.
 */
public void render_dots(Graphics g, int dst_scx, int dst_scy, int end_scy, int dots[]) {
    g.setColor(194,202,226);
    for(int i=0; i<dots.length; i+=2) {
       int y = dst_scy+dots[i+1];
       if(y < end_scy) {
        g.fillRect(dst_scx+dots[i],y,1,1);
       }
    }
    g.setColor(0,0,0);
}

/**
 * Picks the sprite for the animation id and hole state: states 7 and 8 give the hit picture, which
 * for animation 0 is the crying figure and for the others a splat. Vertical movement comes from
 * modify_v_UDD or modify_v_DUD.
 */
public void drawAnim(Graphics g, int animID, int dst_scx, int dst_scy, int sectionMS, int curstate, int v) {
    int splat = curstate == 7 || curstate == 8 ? 1 : 0;
    int shrinkfd = curstate == 9 ? 1 : 0;

    boolean up_down = curstate == 1;

    int clip_height = g.getClipHeight();
    int end_scy = g.getClipY() + clip_height - 1;
    switch(animID) {
    case 0: {
       if(splat == 0 && shrinkfd == 0) {
          int dst_update_scy = modify_v_UDD(dst_scy,v,clip_height,curstate,up_down);
         renderspanlist(g,aiai2,dst_scx - 2, dst_update_scy + 2,
         aiai2ImgPos[0],aiai2ImgPos[1],aiai2_scn);
         break;
       }
        // crying frame cycles every 250ms
        int cry_frame = sectionMS / 250;
        if(shrinkfd != 0) cry_frame++;
        if(cry_frame >= 3) cry_frame %= 3;
        int dst_update_scy = modify_v_UDD(dst_scy,v,clip_height,curstate,up_down);
         renderspanlist(g,aiai2,dst_scx - 2, dst_update_scy + 2,
         aiai2ImgPos[0],aiai2ImgPos[1],aiai2_scn);
         renderspanlist(g,aiai2,dst_scx + 5, dst_update_scy + 9,
         aiai2CryImgPos[0],aiai2CryImgPos[1],aiai2_cry_scn);
         switch(cry_frame) {
         case 0:
          render_dots(g,dst_scx,dst_update_scy,end_scy,aiai2c1_dots);
          break;
         case 1:
          render_dots(g,dst_scx,dst_update_scy,end_scy,aiai2c2_dots);
          break;
         case 2:
          render_dots(g,dst_scx,dst_update_scy,end_scy,aiai2c3_dots);
          break;
         }
       }
    break;
    case 3: {
       if(splat != 0) {
        renderspanlist(g,popups,dst_scx, dst_scy,
         splatYellowImgPos[0],splatYellowImgPos[1],splat_yel_scn);
       } else {
        int dst_update_scy = modify_v_UDD(dst_scy,v,clip_height,curstate,up_down);
        renderspanlist(g,popups,dst_scx, dst_update_scy,
         yellowBananaImgPos[0],yellowBananaImgPos[1],banana_yel_scn);
       }
       }
    break;
    case 4: {
       if(splat != 0) {
        renderspanlist(g,popups,dst_scx, dst_scy,
         splatBlackImgPos[0],splatBlackImgPos[1],splat_black_scn);
       } else {
        int dst_update_scy = modify_v_UDD(dst_scy,v,clip_height,curstate,up_down);
        renderspanlist(g,popups,dst_scx, dst_update_scy,
         blackBananaImgPos[0],blackBananaImgPos[1],banana_black_scn);
       }
       }
    break;
    case 5:
    case 6: {
       if(splat != 0) {
        renderspanlist(g,popups,dst_scx, dst_scy,
         splatYellowImgPos[0],splatYellowImgPos[1],splat_yel_scn);
       } else {
        int dst_update_scy;
        if(animID == 5) {
         dst_update_scy = modify_v_UDD(dst_scy,v,clip_height,curstate,up_down);
        } else {
         dst_update_scy = modify_v_DUD(dst_scy,v,clip_height,curstate,up_down);
        }
        renderspanlist(g,popups,dst_scx, dst_update_scy,
         bananasImgPos[0],bananasImgPos[1],bananas_scn);
       }
       }
    break;
    }
}

/**
 * Animation 0 also draws its states 3 and 8; other animations skip them here.
 */
public void drawHole(Graphics g,int i) {
    drawHole(g,i,currRoundState[i].animid == 0);
}

/**
 * A negative animid draws nothing. The clip is the hole's rectangle, so a sprite offset below it
 * stays hidden.
 */
public void drawHole(Graphics g,int i,boolean drawGrass) {
    int animid = currRoundState[i].animid;

    if(animid >= 0) {
        int x_orig_pos = insetH+currRoundState[i].x;
        int y_orig_pos = insetV+currRoundState[i].y;
       int v = currRoundState[i].v;
         int sectionMS = currRoundState[i].getSectionMS();
       g.setClip(x_orig_pos,
       y_orig_pos,
       currRoundState[i].dx,
       currRoundState[i].dy);
         switch(currRoundState[i].state) {
          case 1:
          case 2:
          case 4:
          case 7:
          case 9:
       drawAnim(g,
        animid,
        x_orig_pos,
        y_orig_pos,
        sectionMS,
        currRoundState[i].state, v);
        break;
          case 3:
          case 8:
          if(drawGrass) {
               drawAnim(g,
               animid,
               x_orig_pos,
               y_orig_pos,
               sectionMS,
               currRoundState[i].state, v);
               }
         break;
          default:
          break;
       }
    }
}

 /**
  * Draws only what changed since the last paint and moves holes whose frame has now been shown
  * into their next state.
  */
 protected  void paint_tick(Graphics g) {
  int i;
   switch (cur_state) {
   case SS_TITLE:
    int LIMIT = 12;
    // During loading, cycle is taken from titleCycle, so one step runs per paint whatever the tick
    // count.
    if(titleCycle < LIMIT) cycle = titleCycle;
    if(cycle < LIMIT) {
        draw_title(g);
        switch(cycle) {
        case 4:
             // Below 37000 free bytes, the cached pictures are released before the title resources
             // are loaded.
             if(Runtime.getRuntime().freeMemory() < 37000) {
                b = null;
                tree_b = grass_b = wall_b = null;
                System.gc();
             }
            titleCycle = 5;
        break;
        case 5:
             if(title_bg == null) {
               title_bg = read_pict("title");
             }
            say_loading(g,1);
            titleCycle = 6;
            break;
        case 6:
             if(HUD == null) {
               HUD = read_pict("HUD");
             }
            say_loading(g,2);
            titleCycle = 7;
            break;
        case 7:
             if(faces == null) {
               faces = read_pict("faces");
             }
            say_loading(g,3);
            titleCycle = 8;
            break;
        case 8:
            titleCycle = 9;
            break;
        case 9:
            if(aiai2 == null) {
                aiai2 = read_pict("aiai2");
            }
            titleCycle = 10;
            break;
        case 10:
            if(popups == null) {
                popups = read_pict("popups");
            }
            titleCycle = 11;
            break;
        case 11:
             if(titlew==null) {
                titlew = read_pict("titlew");
             }
            titleCycle = 12;
            break;
        }
    } else if(cycle < LIMIT+7) {
    } else if(cycle == LIMIT+7) {
        erase_screen(g,0,0,0);
        draw_title(g);
        say_start(g);
        advTick();
        stateMS = 0;
    } else {
        // blink the start prompt
        if((stateMS&1024) != 0) {
            erase_start(g);
        } else {
            say_start(g);
        }
    }
    break;
   case SS_NEXTROUND:
   case SS_LOADING:
    // The loading cover and the play button are drawn when the tick count reaches 6.
    if(cycle == 6) {
        draw_loading_cover(g);
        drawMenuItem(g,5,1,"Jogar");
        hiliteMenuItem(g);
    }
    break;
   case SS_PLAYING:
    // While bit 256 of levelMS is set, the flagged hole's background is restored; while it is
    // clear, the hole is drawn below, so it blinks every 256 ms.
    if(g2missed >= 0 && (levelMS&256) != 0) {
       repaintBackgroundRect(currRoundState[g2missed].x,
        currRoundState[g2missed].y,
        currRoundState[g2missed].dx,
        currRoundState[g2missed].dy);
    }
         // Backgrounds are restored before any sprite is drawn, so sprites are not painted over in
         // the same frame.
         repaintBackground(g,false);
    RedrawFacialExpression(g);
    for(i=0;i<ROUND_NUM_HOLES; ++i) {
        if(currRoundState[i].state == 0) {
           continue;
        }
        drawHole(g,i);
      // These moves happen after the frame is drawn: 2→3 starts the holdms countdown, 5→6 a 100 ms
      // one, 7→8 a 250 ms one, and 10→0 frees the hole.
      switch(currRoundState[i].state) {
      case 2:
       currRoundState[i].state=3;
       currRoundState[i].startCountdown(currRoundState[i].holdms);
       break;
      case 5:
       currRoundState[i].state=6;
       currRoundState[i].startCountdown(100);
       break;
      case 7:
       currRoundState[i].state=8;
       currRoundState[i].startCountdown(250);
       break;
      case 10:
       currRoundState[i].state=0;
       break;
      }
    }
    // flash the hole that was missed in the memory game
    if(g2missed >= 0 && (levelMS&256) == 0) {
       // The flagged hole is drawn as if in state 3 and set back to 0 at once, so Tick and key
       // handling still see it as empty.
       currRoundState[g2missed].state = 3;
        drawHole(g,g2missed,true);
       currRoundState[g2missed].state = 0;
       }
    drawHUDNumbers(g,levelMS);
    break;
   case SS_LOGO:
    paint_pict(g,logos,-1,-1);
    g.setColor(0,0xa0,0xdd);
    g.drawString(version,scWidth >> 1,(scHeight >> 1)+9,Graphics.BOTTOM|Graphics.HCENTER);
    g.setColor(0,0,0);
    break;
   case SS_GAME_OVER_WIN:
   case SS_GAME_OVER_LOSE:
       showGameOver(g,"Fim de Jogo","");
    break;
   case SS_NEW_HI_SCORE:
       showGameOver(g,"Novo","Recorde!");
   break;
  }
 }


 /**
  * Full redraw for a newly entered state; each menu screen draws its items here, which also sets
  * currMenuLast for key handling.
  */
 protected  void paint_state_change(Graphics g) {
    int i;
  g.setClip(0,0,scWidth,scHeight);
   switch (cur_state) {
   case SS_TITLE:
    erase_screen(g,0,0,0);
    if(cycle > 17) {
       draw_title(g);
       say_start(g);
    } else {
           say_loading(g,3);
    }
    break;
   case SS_NEXTROUND:
   case SS_LOADING:
    draw_loading_cover(g);
    // Winding cycle back to 5 makes the next tick reach 6, which paints the play button over the
    // cover.
    if(cycle >= 6) {
        cycle=5;
    }
    break;
   case SS_PLAYING:
      {
       g.setClip(0,0,scWidth,scHeight);
       erase_screen(g);
       // The round background goes right of the black HUD strip, followed by the two HUD pieces,
       // the face, a banana icon, the numbers and all active holes.
       paint_pict(g, currRoundImage,HUDwdt,0);

       g.setColor(0,0,0);
       g.fillRect(0,0,HUDwdt,scHeight);
       g.setClip(secHudScrPos[0],
        secHudScrPos[1],
        secTopHudSize[0],
        secTopHudSize[1]);
        g.drawImage(HUD, secHudScrPos[0]-secTopBottomImagePos[0],
            secHudScrPos[1],
            Graphics.LEFT+Graphics.TOP);
        g.setClip(secHudScrPos[0],
        secHudScrPos[1]+secTopHudSize[1],
        secBottomHudSize[0],
        secBottomHudSize[1]);
        g.drawImage(HUD, secHudScrPos[0]-secTopBottomImagePos[1],
            secHudScrPos[1]+secTopHudSize[1],
            Graphics.LEFT+Graphics.TOP);

        InitFacialExpression(g);
        drawAnim(g, 3, 2, scHeight - 20);
        drawHUDNumbers(g,levelMS);

        for(i=0;i<ROUND_NUM_HOLES; ++i) {
         if(currRoundState[i] == null || currRoundState[i].state == 0) {
        continue;
         }
        drawHole(g,i,true);
        }
      }
    break;
   case SS_PAUSED:
    g.setClip(0,0,scWidth,scHeight);
    menuSetup(g,"Pausado");
    drawMenuItem(g,1,"Resumir");
    drawMenuItem(g,2,"Reiniciar Nível");
    drawMenuItem(g,3,"Opções");
    drawMenuItem(g,4,"Menu Principal");
    hiliteMenuItem(g);
    break;
   case SS_LOGO:
     {
    erase_screen(g);
    paint_pict(g,"logos",-1,-1);
    g.setColor(0,0xa0,0xdd);
    g.drawString(version,scWidth >> 1,(scHeight >> 1)+9,Graphics.BOTTOM|Graphics.HCENTER);
    g.setColor(0,0,0);
    advTick();
    stateMS = 0;
    advTick();
     }
   break;
   case SS_MAIN_MENU:
    menuSetup(g,"Menu Principal");
    drawMenuItem(g,1,"Jogar");
    drawMenuItem(g,2,"Recordes");
    drawMenuItem(g,3,"Sobre");
    drawMenuItem(g,4,"Sair");
    hiliteMenuItem(g);
   break;
   case SS_PLAY_MENU:
    menuSetup(g,"Menu de Jogo");
    // Item 2 spans two rows, so its highlight is drawn by hand at double height; the second row's
    // text is drawn at position 2 after the items.
    drawMenuItem(g,0,1,"Detona-Macaco");
    drawMenuItem(g,1,2,"Macaco-vê");
    drawMenuItem(g,3,"Ajuda");
    drawMenuItem(g,4,"Opções");
    drawMenuItem(g,5,"Voltar");
    if(currMenuItem == 2) {
    // the second item spans two lines
    int h=24-(g.getFont().stringWidth("8:")+2);
    draw_drop_shadow(g,h,
        menuPos2Pixel(g,currMenuPos+1)-2,
        30-h+(g.getFont().stringWidth(currMenuLabel)+16),
         2*g.getFont().getHeight());
        drawMenuItem(g,currMenuPos,currMenuItem,currMenuLabel);
    } else {
    hiliteMenuItem(g);
    }
    g.drawString("Macaco-faz",40,menuPos2Pixel(g,2)-3,
        Graphics.BOTTOM|Graphics.LEFT);
    break;
   case SS_HELP:
       {
        menuSetup(g,"Ajuda");
        // Three sample popups with their point values, then the "help" picture to the right.
        int yStart = (scHeight >> 1)-36;
        int iconXPos = 6;
        drawAnim(g,0,iconXPos,yStart);
        drawAnim(g,3,iconXPos,yStart+25);
        drawAnim(g,4,iconXPos,yStart+50);
        int textXPos = iconXPos + 24;
        g.drawString("+1",textXPos,yStart+20, Graphics.BOTTOM|Graphics.LEFT);
        g.drawString("+2",textXPos,yStart+45, Graphics.BOTTOM|Graphics.LEFT);
        g.drawString("-1",textXPos,yStart+70, Graphics.BOTTOM|Graphics.LEFT);
        g.setColor(128,128,128);
        int lineX = (scWidth >> 1)-29;
        g.drawLine(lineX+20,yStart+10,lineX+20,yStart+60);
        g.setColor(0,0,0);
        paint_pict(g,"help",scWidth-58,yStart+16);
        drawMenuItem(g,5,1,"Voltar");
        hiliteMenuItem(g);
       }
       break;
   case SS_OPTIONS:
    menuSetup(g,"Opções");
    drawMenuItem(g,0,1,"Som");
    drawMenuItem(g,5,2,"Voltar");
       hiliteMenuItem(g);
    // Both choices are drawn, and the highlight marks the current sound setting.
    options_label(g, "sim", optionSound, scWidth-60, (scHeight >> 1) - 12);
    options_label(g, "não", !optionSound, scWidth-30, (scHeight >> 1) - 12);
    break;
   case SS_CREDITS:
       {
        int yPos = 14;
        menuSetup(g,"Sobre");
        g.drawString("Distribuido e",scWidth >> 1,(scHeight >> 1)-24,
            Graphics.TOP|Graphics.HCENTER);
        g.drawString("localizado por",scWidth >> 1,(scHeight >> 1)-24+yPos,
            Graphics.TOP|Graphics.HCENTER);
        g.drawString("EXEMPLO JOGOS",scWidth >> 1,(scHeight >> 1)-24+2*yPos,
            Graphics.TOP|Graphics.HCENTER);
        g.drawString("suporte@exemplo.example",scWidth >> 1,(scHeight >> 1)-24+3*yPos,
            Graphics.TOP|Graphics.HCENTER);
        drawMenuItem(g,5,1,"Voltar");
        hiliteMenuItem(g);
       }
   break;
   case SS_HI_SCORES_LOCAL:
    // Ranks 1 to 4 in the left column and 5 to 8 in the right, with scores right-aligned.
    int yStart = insetV+35;
    show2Title(g, "Recordes","");
    for(i=0; i<COLUMN_HI_SCORES; ++i) {
        int yPos = yStart + i*12 - 6;
        g.drawString(""+(i+1)+":",25,yPos,
            Graphics.TOP|Graphics.RIGHT);
        g.drawString(""+hiScoreNum[i],54,yPos,
            Graphics.TOP|Graphics.RIGHT);
        g.drawString(""+(i+COLUMN_HI_SCORES+1)+":",81,yPos,
            Graphics.TOP|Graphics.RIGHT);
        g.drawString(""+hiScoreNum[i+COLUMN_HI_SCORES],110,yPos,
            Graphics.TOP|Graphics.RIGHT);
    }
    drawMenuItem(g,5,1,"Voltar");
    hiliteMenuItem(g);
    break;
   case SS_HI_SCORES_SEGA:
    show2Title(g, "Sega","Recordes");
    drawMenuItem(g,5,1,"Voltar");
    hiliteMenuItem(g);
   break;
   case SS_FINISH_ROUND:
    show2Title(g,"Nível","Completo!");
    showScoreAndMissed(g);
    drawMenuItem(g,5,1,"Próximo");
    hiliteMenuItem(g);
   break;
   case SS_GAME_OVER_WIN:
   case SS_GAME_OVER_LOSE:
        // The game-over menu stays hidden until Tick reveals it 2000 ms into the state.
        showGameOverHelp = false;
       showGameOver(g,"Fim de Jogo","");
    break;
   case SS_NEW_HI_SCORE:
        showGameOverHelp = false;
       showGameOver(g,"Novo","Recorde!");
   break;
   case SS_ARE_YOU_SURE:
       {
        show2Title(g,"Tem certeza?","");
        drawMenuItem(g,1,"Resumir Jogo");
        drawMenuItem(g,2,"Sair do Jogo");
        hiliteMenuItem(g);
    break;
       }
  }
 }

 // *********************
 // MAIN PAINT PROCEDURE
 // *********************
 protected  void paint(Graphics g) {
  // callReasonStateTick draws the full state first and then the tick changes on top.
  switch(callReason) {
  case callReasonTick:
     paint_tick(g);
  break;
  case callReasonState:
     paint_state_change(g);
  break;
  case callReasonStateTick:
     paint_state_change(g);
     paint_tick(g);
  break;
  // Paints the progress message inside an 18-pixel clip band starting at y = scHeight, followed by
  // up to three dots.
  case callReasonProgress:
   int xPos = scWidth - 20;
   int yPos = scHeight;
   int len = 18;
      g.setClip(0,yPos,scWidth,len);
      draw_washed_out_title(g);
      g.drawString(progress_msg,xPos,yPos+1,
         Graphics.TOP | Graphics.RIGHT);
      ++xPos;
      if(progress_msg.length() > 0) {
         switch(progress_dots) {
         default:
        break;
         case 1:
          g.drawString(".",xPos,yPos+1,
           Graphics.TOP | Graphics.LEFT);
        break;
         case 2:
          g.drawString("..",xPos,yPos+1,
           Graphics.TOP | Graphics.LEFT);
        break;
         case 3:
          g.drawString("...",xPos,yPos+1,
           Graphics.TOP | Graphics.LEFT);
        break;
         }
        }
      g.setClip(0,0,scWidth,scHeight);
     break;
  default:
  break;
  }
  // Reset so a paint request without a new reason draws nothing.
  callReason = callReasonNone;
 }
 /**
  * Cover for the loading screens: the round's level number or bonus number in a large font, and
  * for normal levels two description lines from currMetaSchedule when one is set.
  */
 protected void draw_loading_cover (Graphics g) {
  int yPos;
  int i;
   Font oldf = g.getFont();
    erase_screen(g,186,181,230);
   g.setColor(146,146,146);
   g.fillRect(0,0,scWidth,40);
   g.setColor(0,0,0);
   draw_washed_out_title(g);
   String round_number = "";
   String flavorLine1= "";
   String flavorLine2= "";
   i = ROUND_NUMBERS[currRoundIndexIndex];
   if(i > 0) {
       round_number="Nível "+i;
   if(currMetaSchedule != null) {
    flavorLine1 = currMetaSchedule[currRoundIndexIndex][3];
    flavorLine2 = currMetaSchedule[currRoundIndexIndex][4];
   }
   } else {
     round_number="Nível de Bônus "+(-i);
   }
   g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
   yPos = (scHeight >> 2)-8;
   g.drawString(round_number,0+(scWidth >> 1),yPos,
      Graphics.TOP|Graphics.HCENTER);
   g.setFont(oldf);
   yPos = (scHeight >> 1)-15;
   g.drawString(flavorLine1,0+(scWidth >> 1),yPos,
      Graphics.TOP|Graphics.HCENTER);
   yPos += 15;
   g.drawString(flavorLine2,0+(scWidth >> 1),yPos,
      Graphics.TOP|Graphics.HCENTER);
 }
}
