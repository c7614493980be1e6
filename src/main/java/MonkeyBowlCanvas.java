/*
 * Runs a bowling game as a message-driven state machine drawn through MIDP Graphics:
 * handle_state_message routes ST_ENTER/ST_EXIT from iSetState, ST_TICK from Tick, ST_KEY from
 * handleKeyPressed and paint messages from paint to one handler per SS_* state. A handler answers
 * 0, a new SS_* state or a negative TS_* routing code for its caller. The aiming states leave
 * move, power, aim and spin in static fields, which the perspective roll and then the 16.16
 * fixed-point ball and pin physics consume. Scores fill a three-slot-per-frame array, high scores
 * and settings persist in one record-store record, and images load a few per tick into preloads.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class MonkeyBowlCanvas implements CommandListener
{
    public  int          cur_state;     //current screen state (SS_*)
    public  int          prev_state;    //previous, ditto.

    public static MonkeyBowl   mlet;     //the game :)

    public long          lastTickTime=0l; //system time of the last Tick, so we can properly advance in time.
    /**
     * The wall-clock gap since the last Tick, limited to 100 ms. The physics advance by this much.
     */
    public long          currTickInterval = 0L;
    public Timer         timer=null;
    public TimerTask     timerTask=null;
    public int           levelMS=0;
    public int           gameMS =0;       //# of milliseconds in GAME
    /**
     * iSetState sets this to zero and advTick adds the full wall-clock gap to it, without the 100
     * ms limit, so state timers such as the 300 ms logo wait and the 1500 ms gutter wait count
     * real time.
     */
    public int           stateMS=0;       //# of milliseconds in STATE, i.e since last transition.
    public int           cycle=0;         //Generic cycle count for time-dependent stuff
    public int           scWidth  = 0;    //screen dimension
    /**
     * Equals scHeightRaw minus cmdBarHeight; most layouts measure against it, and several switch
     * to a tighter variant when it is below 120.
     */
    public int           scHeight = 0;    //ditto, without the command bar
    public int           scHeightRaw = 0; //screen dimension including the command bar
    /**
     * Set to (scWidth-128)>>1 so that a 128-pixel-wide layout is centred, e.g. 16 on a 160-pixel
     * screen; it turns negative on screens narrower than 128.
     */
    public int           insetH = 0;
    /**
     * Fixed at 24 by the constructor; many positions add it, and some guard with insetV>0 before
     * using it as a top margin.
     */
    public int           insetV = 0;

    public String          version;       //game version string

    /**
     * Starts from the Default-Sound-Setting and Default-Vibration-Setting application properties,
     * is then overwritten by RetrieveGameState when a saved record exists, and is stored at
     * offsets 0 and 4 by RecordGameState.
     */
    public static boolean  enable_sound = true;
    public static boolean  enable_vibe = true;
    /**
     * Decides whether the loading bar also counts NUM_MUSIC_PRELOADS and whether playSound records
     * a song; preload_sound clears it when setting up the clip table throws.
     */
    public static boolean  can_use_Clip = true;
    /**
     * While true, the next handle_state_message first erases the screen to black, and paint on a
     * tick runs the full state paint before the tick paint; both paths then clear it.
     */
    public static boolean    do_erase_screen_soon = false;
    /**
     * Height of the white strip under scHeight that draw_cmd_bar fills with the command labels.
     */
    public static int      cmdBarHeight = 16;

    /**
     * State for get_random, seeded by the constructor from the low 16 bits of the clock.
     */
    public static long          rseed;

    //Display update reasons
    public int        callReason = 0;
    /**
     * Values for callReason, which tells paint which handler messages to send; paint sets
     * callReason back to callReasonNone after each call.
     */
    public static final int callReasonNone =           0;
    public static final int callReasonKey =            1;
    public static final int callReasonTick =           2;
    public static final int callReasonState =          3;
    public static final int callReasonStateTick =      4;
    public static final int callReasonProgress =       5;

    public static final boolean  printfTrace = false;
    public static final boolean  freeDisplay = false;
    public static final boolean  freePrint   = false;
    public static boolean  use_commands=true;

    //ROUTING STATES (actions to perform based on current state/msg)
    public static final int TS_NONE            = -5;
    /**
     * Routing codes are negative and below SS_PAUSE, so a handler's return value can be told apart
     * from a state number; Tick and handleKeyPressed turn a plain 0 into TS_NONE.
     */
    public static final int TS_DESTROY         = -6;
    public static final int TS_PAINT           = -7;
    public static final int TS_PAINT_RESET     = -8;
    public static final int TS_REPAINT         = -9;
    public static final int TS_REPAINT_KEY     = -10;

    //Current menus...
    public int currMenuItem;
    /**
     * currMenuItem is the 1-based highlighted row; currMenuLast is the highest row drawn, raised
     * by drawMenuItem during a paint and zeroed by iSetState, so digit shortcuts only work after
     * the first full paint; currMenuPos and currMenuLabel remember the highlighted row for
     * hiliteMenuItem.
     */
    public int currMenuPos;
    public int currMenuLast;
    public String currMenuLabel;

    /**
     * Backgrounds shared across states; handlers reload them on ST_ENTER when null and drop
     * gBGImage when leaving the game screens so its memory can be reclaimed.
     */
    public static Image          gBGTitle = null;
    public static Image          gBGImage = null;
    public static Image          gAlleyBGImage = null;

    // (P)attern (M)ode
    public static int            gPatternMode;
    /**
     * gPatternMode is 0 for a normal game and 1 for the challenge; in the challenge gPatternCur is
     * the chosen pattern (0-9), gPatternBallsLeft starts at 12 and gPatternDone marks cleared
     * patterns.
     */
    public static int            gPatternCur;
    public static int            gPatternBallsLeft;
    public static boolean []     gPatternDone;
    /**
     * Index of the next gScore slot to fill; a normal game ends when it reaches 30.
     */
    public static int            gScoreFrame;
    /**
     * Thirty slots, three per frame: pin counts, with -1 and -2 as placeholders for the next ball
     * and the one after, which scan_score replaces once those balls exist; open frames store 0 in
     * their third slot.
     */
    public static int []         gScore;
    public static final int      MAX_HIGH_SCORES  = 10;
    /**
     * Number of high-score rows that fit on screen, at most MAX_HIGH_SCORES; the entry at
     * gNumHighScores-1 is also the score a new result must match to be entered.
     */
    public static int            gNumHighScores;
    /**
     * Three character codes of the last entered initials, saved as ints at offsets 168, 172 and
     * 176 of the record.
     */
    public static int []         gName;
    public static String []      gStdHighScoreNames;
    public static String []      gChlHighScoreNames;
    /**
     * Standard and challenge tables sorted with the highest score first; an empty row holds score
     * -1, name "   " and face 0.
     */
    public static int []         gStdHighScores;
    public static int []         gChlHighScores;
    public static int []         gStdHighScoreFaces;
    public static int []         gChlHighScoreFaces;

    /**
     * Scratch buffer for the saved record; RecordGameState zeroes all 256 bytes and stores the
     * first 180.
     */
    public        byte[]         gBuf;

    /**
     * Indices 0-2 are plain small, medium and large proportional fonts, 3-5 the bold versions.
     */
    public static Font []        gFonts;
    /**
     * Slots 0-6 hold the labels the states show (start, select, done, yes, no, next, quit); states
     * pass them to add_cmd rather than to the display.
     */
    public static Command []     gCommands;

    /**
     * Character index 0-3, chosen in SS_SEL_CHAR; it picks the ball weight and the 20-pixel column
     * of the face strip in preloads[14].
     */
    public static int            gPlayerChosenFace;
    public static long           gStartMem;

    //****
    //
    //States
    //
    //

    public static final int SS_PAUSE                 = -1;
    /**
     * SS_SEL_MODE and SS_RANK_IN have no case in handle_state_message, so they reach its default
     * branch, which paints the state number.
     */
    public static final int SS_NONE                  =  0;
    public static final int SS_PRE_LOGO              =  1;
    public static final int SS_LOGO                  =  2;
    public static final int SS_TITLE                 =  3;
    public static final int SS_MAIN                  =  4;
    public static final int SS_OPTIONS               =  5;
    public static final int SS_RESET_CONFIRM         =  6;
    public static final int SS_HELP                  =  7;
    public static final int SS_HIGH_SCORES           =  8;
    public static final int SS_SEL_MODE              =  9;
    public static final int SS_SEL_CHAR              = 10;
    public static final int SS_SEL_PATTERN           = 11;
    public static final int SS_AIM_MOVE              = 12;
    public static final int SS_AIM_POWER             = 13;
    public static final int SS_AIM_AIM               = 14;
    public static final int SS_AIM_SPIN              = 15;
    public static final int SS_ALLEY_ROLLING         = 16;
    public static final int SS_PINS_FALL             = 17;
    public static final int SS_RESULTS               = 18;
    public static final int SS_RANK_IN               = 19;
    public static final int SS_ENTER_NAME            = 20;
    public static final int SS_ABOUT                 = 21;



    //****
    //
    //MESSAGES
    //
    // Each state gets a state entry message on any transition into that state,
    // a state exit message at state transition, and event messages (tick time, keypress, screen repaint, etc.).
    //
    //****

    public static final int SS_INITIAL =   1;

    /**
     * ST_ENTER and ST_EXIT come from iSetState with a null Graphics, so handlers must not draw on
     * them; ST_KEY carries the key code in parm.
     */
    public static final int ST_ENTER            =  1;
    public static final int ST_EXIT             =  2;
    public static final int ST_NEEDSGC          =  3;
    public static final int ST_KEY              =  4;
    public static final int ST_KEY_RELEASE      =  5;
    public static final int ST_TICK             =  6;

    /**
     * ST_PAINT_TICK draws per-tick changes only, ST_PAINT_KEY the change after a key, and
     * ST_PAINT_STATE the whole screen.
     */
    public static final int ST_PAINT_TICK       =  7;
    public static final int ST_PAINT_KEY        =  8;
    public static final int ST_PAINT_STATE      =  9;

    /**
     * Milliseconds into the state when a wait began; -1 means the wait has not started, and
     * SS_PINS_FALL sets -2000 on a key so its 2000 ms wait ends at once.
     */
    public static int            load_done_time;

    public static Image          gTitleMonkeyBall;
    public static Image          gTitleMonkeyBallSmall;
    public static Image          gTitleBowling;

    /**
     * Countdown in ticks before a state's music starts: a tick plays the song when it is 0 and
     * then decrements it, so 4 plays on the fifth tick and leaves -1, after which counting stops.
     */
    public static int      sndPlay;
    /**
     * stateMS of the last demo throw on the title screen, or -1 before the first.
     */
    public static int      cyclestarttime;

    //scrolling help stuff
    public        int      scroll_pos = 0;
    /**
     * scroll_pos is the current pixel offset of the text viewer, goal_scroll_pos the target set by
     * keys, and scroll_speed the step, which ramps up by one per tick.
     */
    public        int      scroll_speed = 0;
    public        int      goal_scroll_pos = 0;
    /**
     * Built by preload_art from /help.txt and /about.txt and handed to handle_SHOW_TEXT.
     */
    public        TScrolling_Lines   helplines;
    public        TScrolling_Lines   aboutlines;

    //sub-screen of main high score screen
    public static int      gSubScreen; // 0 = normal, 1 = challenge

    public static final int     SC_AT_V    = 27;
    public static final int     SC_H       = 48;
    public static final int     SC_V       = 33;
    public static final int     SC_DH      =  2;
    public static final int     SC_DV      =  4;

    //A pattern is an array of length 10.  Pins that are TRUE remain standing, pins that are FALSE vanish.
    public static final boolean gPatterns[][] =
    {
      {true,true,true,true,true,true,true,true,true,true},
      {false,false,true,false,true,true,false,false,true,false},
      {false,true,false,false,false,false,true,false,false,false},
      {false,true,false,false,false,false,false,true,false,false},
      {false,false,false,false,false,false,false,false,true,true},
      {true,true,false,true,false,false,false,false,false,true},
      {false,false,true,false,false,false,true,false,false,true},
      {false,false,false,false,true,false,false,false,false,true},
      {false,false,false,true,false,false,true,false,true,false},
      {false,false,false,true,false,false,true,false,false,true}
    };
    /**
     * Pattern icons are 18 pixels wide with 4-pixel gaps, so a row of five spans 5*22-4 = 106
     * pixels, which draw_pin_pattern centres.
     */
    public static final int     PP_WDT = 18;
    public static final int     PP_SPC = 4;
    //x,y offset of each pin's dot inside a pattern icon
    public static final int [] pp_xy =
    {
      8,10,
      6,7,
      10,7,
      4,4,
      8,4,
      12,4,
      2,1,
      6,1,
      10,1,
      14,1
    };

    //****
    //
    // Settings for SS_AIM_*
    //
    //****

   /* This is where you are currently */
    public static int   gAimMovePoint;
    public static int   gAimPower; //within [10000,80000] while aiming
    /**
     * 10000 for move, aim and spin, and -1 for power, mark a value not yet chosen, so the
     * draw_aim_* routines skip that gauge.
     */
    public static int   gAimAimPoint;
    public static int   gAimSpin;

    /* On-screen position of power gauge */
    public static final int   HP_H   = 8;
    /**
     * Power gauge geometry: inner width and margins, screen position relative to the insets, and
     * POWERBAR_DV, the 53-pixel height of the fill.
     */
    public static final int   HP_HH  = 4;
    public static final int   HP_V   = 6;
    public static final int   POWERBAR_H     = 111;
    public static final int   POWERBAR_V     = 52;
    public static final int   POWERBAR_DV    = 53;
    /**
     * Value shown by the last tick paint of the current aiming state; a key press copies it back,
     * so the choice matches what the player saw even if a later tick moved on.
     */
    public static int         gLastAimPoint;

    /* Position of aiming arrow */
    public static final int   AIM_V          = 100;

    /* Position of spin circle */
    public static final int   SPINBAR_H      = 23;
    /**
     * Centre of the spin gauge relative to the insets.
     */
    public static final int   SPINBAR_V      = 70;

    /**
     * Screen position where the rolling ball was last drawn; the next tick repaints the background
     * under that square before drawing again.
     */
    public        static int oldx, oldy;

    /**
     * stateMS when the rolling ball left the lane, or 0 while it is still on it.
     */
    public static int falloutMS;
    /**
     * In a normal game, the strike streak count when positive, -1 for a spare and 0 otherwise; in
     * the challenge 1 for a cleared pattern and 0 for a miss.
     */
    public static int gLastResult;
    public static int gLastPinsDown;
    /**
     * Set by moveon after each ball; SS_RESULTS reads it to choose its command label and next
     * state.
     */
    public static boolean gameIsOver = false;

    public static final int   SB_W   = 11; //score box
    public static final int   SB_H   = 12;

    /**
     * Final total used for entering and underlining a high score; SS_OPTIONS sets it to -100 so
     * the table shown from there underlines nothing, as only positive scores are drawn.
     */
    public static int         gScoreTotal;
    /**
     * Lets SS_RESULTS call System.gc only on its first tick after entry.
     */
    public static int         gDidGC;

    /**
     * Which of the three initials (0-2) the name-entry arrows edit.
     */
    public static int         gNameCur;
    public static final int   EN_H   = 20; //name-entry box

    public int retState;
    /**
     * Canvas game action of the key being handled, or -100/-101 for the left and right soft keys;
     * handleKeyPressed sets it before routing ST_KEY.
     */
    public int current_key_action;

    /**
     * Clip table for music; while it is null, preload_sound reports sound loading finished.
     */
    public static int [][] preload_clips = null;
    public static final int NUM_MUSIC_PRELOADS = 4;
    /**
     * Milliseconds left before tick() turns vibration off.
     */
    public static int vibrate_timer = 0;
    public static int gCurPreloadSound = 0;
    public int gLastSong = -1;
    /**
     * Images loaded by preload_art, indexed by the numbers the draw routines use (0 ball strip, 1
     * standing pin, 14 face strip, and so on).
     */
    public static Image preloads[] = null;
    public static final int NUM_ART_PRELOADS = 50;
    public static final int     BASE_PIN=   26;
    /**
     * First preloads slot preload_art has not finished; it also drives the loading bar.
     */
    public static int gCurPreload = 0;

    /**
     * start_command is the right-hand (default) label and other_command the left one;
     * commandAction compares against start_command.
     */
    public static Command start_command;
    public static Command other_command;
    /**
     * 2 for the default command or select key, 1 for the other command or left soft key, 0 for
     * none; iSetState clears it and tick handlers act on it.
     */
    public static int command_msg;
    /**
     * 1 while draw_help_text's blinking hint is on screen, so the hint is drawn or erased only
     * when its blink state changes.
     */
    public static int cmd_shows = 0;

    /**
     * Ball and pin radii sum to the 13-pixel contact distance moveball tests against.
     */
    public static final int     BALL_RADIUS = 8;
    public static final int     BALL_WEIGHT = 28;
    public static final int     PIN_RADIUS = 5;
    public static final int     PIN_HEIGHT = 30;
    /**
     * A falling pin touches another when the gap is under PIN_LENGTH on both axes and under
     * PIN_LENGTH_DIAG in summed distance.
     */
    public static final int     PIN_LENGTH = 22;
    public static final int     PIN_LENGTH_DIAG = 31;
    public static final int     PIN_WEIGHT = 7;
    public static final int     GUTTER_H   = 18;
    /**
     * Width of the board area draw_alley clips to.
     */
    public static final int     ALLEY_H    = 84;
    /**
     * Rack spacing setup_pins uses; rows are 21 pixels apart, giving y 73, 52, 31 and the back row
     * at 10.
     */
    public static final int     PIN_SPACING_H  = 24;
    public static final int     PIN_SPACING_V  = 21;
    public static final int     PIN_BACKROW_V  = 10;

    /* The *core* pin data */
    public int [] pins_x, pins_y, pins_dx, pins_dy, pins_vel, pins_up;
    /**
     * Per-pin state, indexed like the rack diagram in draw_hud_pins: positions in 16.16 pixels,
     * unit direction, speed, pins_up (1 standing, 0 knocked and moving, -1 out of play), fall
     * animation frame and its rate, and fall direction in eighths of a turn (0 to 8<<16) with its
     * rotation rate.
     */
    public int [] pins_frame, pins_dframe, pins_fdir, pins_fddir;

    /**
     * Screen y of the head pin's row; start() places the ball on it before backing it off.
     */
    public int gFrontRowY; //Y offset of front row
    /**
     * On the pin deck gBallX/gBallY are 16.16 screen coordinates; during the roll gBallX is
     * instead a lateral offset from centre and gBallZ the distance down the lane.
     */
    public int gBallX;
    public int gBallY;
    public int gBallZ;
    /**
     * Kept at unit length in 16.16 by InvMag after every change.
     */
    public int gBallDirX, gBallDirY; //normalized direction vector
    /**
     * Distance per tick is gBallSpeed*t>>4, so larger values move the ball faster.
     */
    public int gBallSpeed;

    //roll-phase steering: initial drift, hook after the turn, forward speed
    public int gBalldX, gBallddX, gBalldZ, gBalldFwd;
    public int gBallX2;
    public int gBallY2;
    public int gBallDirX2, gBallDirY2;
    public int gBallSpeed2;

    //Collision equations
    public int gCf_restitution;    //co-efficient of restitution
    /**
     * Set by newWeight: the factors by which the ball and a pin keep or gain speed along the
     * contact normal in ball-pin and pin-pin impacts.
     */
    public int gCf_ball_pin_new_ball_vel;
    public int gCf_pin_pin_new_ball_vel;
    public int gCf_ball_pin_new_pin_vel;
    public int gCf_pin_pin_new_pin_vel;

    /**
     * Pixels the rolling ball rises on screen between the foul line and the pins: 37, or 30 on
     * short screens.
     */
    public static int alley_v;
    /**
     * Number of standing pins knocked in the current tick, used by SS_PINS_FALL to pick the
     * vibration length.
     */
    public static int gJustHit = 0;
    /**
     * Roll distances in units of 256 of gBallZ: the hook blends in between (TURN_Z-TURN_DZ)<<8 and
     * (TURN_Z+TURN_DZ)<<8, and END_Z<<8 = 65536 is the pin deck.
     */
    public static final int TURN_Z = 210;
    public static final int TURN_DZ = 30;
    public static final int END_Z = 256;

    /**
     * Rack positions in whole pixels as x,y pairs for pins 0-9, built once by setup_pins.
     */
    public static int [] pinlocs = null;
    // falling-pin sprite table: image x offset, y offset, clip x offset, (unused), clip width, clip height
    public        int [][] gPinTab =
    {
      {5, 12, 5,    12,  10, 24},
      {14,12, 5,    12,  10, 24},
      {23,12, 5,    12,  10, 24},
      {36,12, 8,    12,  20, 24},

      {60,12,12,    12,  24, 24},
      {84,12,12,    12,  24, 24},
      {108,12,12,   12,  24, 24},
      {132,12,12,   12,  24, 24},
      {156,12,12,   12,  24, 24},
      {180,12,12,   12,  24, 24},
      {204,12,12,   12,  24, 24},
      {228,12,12,   12,  24, 24}
    };

    /**
     * PI and PI_OVER_2 are π and π/2 in 16.16, used by the trigonometry helpers.
     */
    public static final int   PI      =205887;
    public static final int   PI_OVER_2     =102943;
    public static final int   E       =178145;

    /**
     * 1.0 in 16.16.
     */
    public static final int   ONE     =65536;  //1<<16
    static final int   SK1     =498;
    static final int   SK2     =10882;
    static final int   CK1     =2328;
    static final int   CK2     =32551;
    static final int   TK1     =13323;
    static final int   TK2     =20810;
    static final int   AS1     =-1228;
    static final int   AS2     =4866;
    static final int   AS3     =13901;
    static final int   AS4     =102939;

    //****************************************************************************
    //****************************************************************************

    //  ENTRY POINTS

    //****************************************************************************
    //****************************************************************************

    //Constructor.
    public MonkeyBowlCanvas(MonkeyBowl mlet, int _scwidth, int _scheight, String version)
    {
      // Each setting defaults to on; a missing or non-numeric property throws inside the try and
      // leaves that default.
      enable_sound = true;
      try
      {
        int val = Integer.parseInt(mlet.getAppProperty("Default-Sound-Setting"));
        if (val == 0)
        {
          enable_sound = false;
        }
      }
      catch (Exception e) {}

      enable_vibe = true;
      try
      {
        int val = Integer.parseInt(mlet.getAppProperty("Default-Vibration-Setting"));
        if (val == 0)
        {
          enable_vibe = false;
        }
      }
      catch (Exception e) {}

              gStartMem = Runtime.getRuntime().freeMemory();

              prev_state=0;
              cur_state=0;
              scWidth=_scwidth;
              scHeightRaw=_scheight;
              // The bottom cmdBarHeight pixels are left for draw_cmd_bar.
              scHeight=scHeightRaw - cmdBarHeight;
              //if screen is bigger than what we use, center
              insetH = (scWidth - 128) >> 1;
              // Fixed vertical margin for the 128-pixel layouts regardless of screen height.
              insetV = 24;

              this.version="v"+version+" (c) 2003";

              rseed=System.currentTimeMillis();
              // Only the low 16 bits of the clock seed the generator.
              rseed=rseed & 0xffff;

              //Interface to main copy of application
              this.mlet=mlet;

              //setup ball
              gCf_restitution = 1 << 16;

              //setup pin arrays
              pins_x           = new int[10];
              // Every physics and drawing loop assumes exactly 10 pins.
              pins_y           = new int[10];
              pins_dx          = new int[10];
              pins_dy          = new int[10];
              pins_vel         = new int[10];
              pins_up          = new int[10];
              pins_frame       = new int[10];
              pins_dframe      = new int[10];
              pins_fdir        = new int[10];
              pins_fddir       = new int[10];

              //scores,names
              gPatternDone     = new boolean[10];
              // Thirty score slots: ten frames of three.
              gScore           = new int[30];
              gBuf             = new byte[256];
              gStdHighScoreNames = new String[MAX_HIGH_SCORES];
              gChlHighScoreNames = new String[MAX_HIGH_SCORES];
              gStdHighScores   = new int[MAX_HIGH_SCORES];
              gChlHighScores   = new int[MAX_HIGH_SCORES];
              gStdHighScoreFaces = new int[MAX_HIGH_SCORES];
              gChlHighScoreFaces = new int[MAX_HIGH_SCORES];
              // Empty rows get score -1 and a three-space name; high-score paints show only
              // positive scores, and RecordGameState reads three characters of every name.
              for (int i=0; i<MAX_HIGH_SCORES; i++)
              {
                gStdHighScoreNames[i] = "   ";
                gStdHighScores[i]     = -1;
                gStdHighScoreFaces[i] = 0;
                gChlHighScoreNames[i] = "   ";
                gChlHighScores[i]     = -1;
                gChlHighScoreFaces[i] = 0;
              }
              gName = new int[3];
              // Default initials before any saved ones are read.
              gName[0] = gName[1] = gName[2] = 'A';

              // Must run after the tables and gName exist, because it overwrites them, and the
              // sound and vibration flags, from the saved record when one is present.
              RetrieveGameState();

              //fonts
              gFonts = new Font[6];
              gFonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
              gFonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
              gFonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
              gFonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD  , Font.SIZE_SMALL);
              gFonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD  , Font.SIZE_MEDIUM);
              gFonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD  , Font.SIZE_LARGE);

              gCommands = new Command[10];
              gCommands[0] = new Command("Come\u00e7ar",   Command.OK,    1);
              gCommands[1] = new Command("Selecione",  Command.OK,    1);
              gCommands[2] = new Command("Pronto",    Command.OK,    1);
              gCommands[3] = new Command("Sim",       Command.BACK,  1);
              gCommands[4] = new Command("N\u00e3o",       Command.OK,    1);
              gCommands[5] = new Command("Pr\u00f3ximo",   Command.OK,    1);
              gCommands[6] = new Command("Sair",      Command.BACK,  1);

              {
                // Rows are at least 14 pixels, and the list starts below the header; e.g. 14-pixel
                // rows, a 15-pixel medium font and scHeight 144 give my = 24+20+15+4 = 63 and
                // (144-2-63)/14 = 5 rows.
                int ww = gFonts[0].getHeight();
                if (ww < 14) ww = 14;
                int my = insetV + 20 + gFonts[1].getHeight() + 4;
                gNumHighScores = (scHeight - 2 - my) / ww;
                if (gNumHighScores > MAX_HIGH_SCORES)
                {
                  gNumHighScores = MAX_HIGH_SCORES;
                }
              }
    }

    //****************************************************************************
    //****************************************************************************

    //  STATE-SPECIFIC MESSAGE HANDLING (generally one routine for each state)

    //****************************************************************************
    //****************************************************************************


    //Generic event handling: every message for the current state is funneled through here.
    public int handle_state_message(Graphics g, int state, int msg, int parm)
    {
      // Local result; the field of the same name is not touched here.
      int              retState = 0;

      // The pending erase is done before routing and the flag cleared, so it applies to one
      // message only.
      if (do_erase_screen_soon == true)
      {
        erase_screen(g, 0, 0, 0);
      }
      do_erase_screen_soon = false;

      // SS_PAUSE and SS_NONE answer 0 to every message.
      switch (state)
      {
        case SS_PAUSE:
          break;

        case SS_NONE:
          break;

        case SS_PRE_LOGO:
          retState = handle_SS_PRE_LOGO                   (g, msg, parm);
          break;

        case SS_LOGO:
          retState = handle_SS_LOGO                   (g, msg, parm);
          break;

        case SS_TITLE:
          retState = handle_SS_TITLE                  (g, msg, parm);
          break;

        case SS_MAIN:
          retState = handle_SS_MAIN                   (g, msg, parm);
          break;

        case SS_OPTIONS:
          retState = handle_SS_OPTIONS                (g, msg, parm);
          break;

        case SS_RESET_CONFIRM:
          retState = handle_SS_RESET_CONFIRM          (g, msg, parm);
          break;

        // Help and About share one scrolling viewer, each returning to SS_MAIN.
        case SS_HELP:
          retState = handle_SHOW_TEXT                 (g, msg, parm, SS_MAIN, "Ajuda", helplines);
          break;

        case SS_ABOUT:
          retState = handle_SHOW_TEXT                 (g, msg, parm, SS_MAIN, "Sobre", aboutlines);
          break;

        case SS_HIGH_SCORES:
          retState = handle_SS_HIGH_SCORES            (g, msg, parm);
          break;

        case SS_SEL_CHAR:
          retState = handle_SS_SEL_CHAR               (g, msg, parm);
          break;

        case SS_SEL_PATTERN:
          retState = handle_SS_SEL_PATTERN            (g, msg, parm);
          break;

        case SS_AIM_MOVE:
          retState = handle_SS_AIM_MOVE               (g, msg, parm);
          break;

        case SS_AIM_POWER:
          retState = handle_SS_AIM_POWER              (g, msg, parm);
          break;

        case SS_AIM_AIM:
          retState = handle_SS_AIM_AIM                (g, msg, parm);
          break;

        case SS_AIM_SPIN:
          retState = handle_SS_AIM_SPIN               (g, msg, parm);
          break;

        case SS_ALLEY_ROLLING:
          retState = handle_SS_ALLEY_ROLLING          (g, msg, parm);
          break;

        case SS_PINS_FALL:
          retState = handle_SS_PINS_FALL              (g, msg, parm);
          break;

        case SS_RESULTS:
          retState = handle_SS_RESULTS                (g, msg, parm);
          break;

        case SS_ENTER_NAME:
          retState = handle_SS_ENTER_NAME                 (g, msg, parm);
          break;

        // Unknown states paint their number on a black screen so they can be told apart.
        default:
          if (msg == ST_PAINT_STATE)
          {
            g.setClip(0, 0, scWidth, scHeight);
            erase_screen(g, 0, 0, 0);
            g.setColor(0xffffff);
            g.drawString("State: "+cur_state, 0, 0, Graphics.TOP|Graphics.LEFT);
          }

          if (msg == ST_KEY)
          {
            retState = 1;
          }
          break;
      }

      return retState;
    }

    //****************************************************************************
    //****************************************************************************

    //  STATE ROUTINES

    //****************************************************************************
    //****************************************************************************

    public int handle_SS_PRE_LOGO(Graphics g, int msg, int parm)
    {
      // Lasts a single tick: the first tick returns SS_LOGO, and the full paint clears to white
      // and requests a collection before loading starts.
      switch (msg)
      {
        case ST_TICK:
        {
          return SS_LOGO;
        }

        case ST_PAINT_STATE:
        {
          //Reset clipping & erase screen
          g.setClip(0, 0, scWidth, scHeightRaw);
          erase_screen(g);
          g.setColor(0x000000);

          System.gc();

          break;
        }
      }
      return 0;
    }


    //****************************************************************************
    //****************************************************************************

    public int handle_SS_LOGO(Graphics  g, int msg, int parm)
    {
      switch (msg)
      {
        case ST_ENTER:
        {
          // -1 marks loading unfinished; the key branch treats any value up to 0 as not ready.
          load_done_time = -1;
          gPatternMode = 0;
          gPlayerChosenFace = 0;
          break;
        }

        case ST_NEEDSGC:
        {
          return 1;
        }

        case ST_KEY:
        {
          // Arrow keys never skip the logo.
          switch (current_key_action)
          {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            {
              return 0;
            }

            default:
            {
              //Any other key advances once loading is done
              if ((parm >= '0' && parm <= '9') || load_done_time <= 0)
              {
                return 0;
              }
              return SS_TITLE;
            }
          }
        }

        case ST_TICK:
        {
          // The && means preload_sound is polled only once preload_art reports all art loaded;
          // each preload_art(1) call loads up to two more slots.
          if ((preload_art(1) > 0) && (preload_sound() > 0))
          {
            if (load_done_time < 0)
            {
              // Recorded on the first tick everything is loaded; e.g. loaded at stateMS 4200, the
              // screen moves on at the first tick after 4500.
              load_done_time = stateMS;
            }

            // Wait briefly to show this splash screen
            if (stateMS - load_done_time > 300)
            {
              return SS_TITLE;
            }
          }

          // Repainting every tick keeps the loading bar moving.
          return TS_PAINT;
        }

        case ST_PAINT_TICK:
        {
          g.setClip(0, 0, scWidth, scHeightRaw);

          g.setColor(0x00a0dd);
          g.drawString(version, scWidth>>1,(insetV>0?insetV:0)+40,Graphics.HCENTER|Graphics.TOP);

          {
            //Loading bar
            int percentDone = gCurPreload + gCurPreloadSound;

            // art preloads + music
            int maxPercent = NUM_ART_PRELOADS;
            // Progress counts finished art slots plus sound slots against 50, or 54 with clips;
            // e.g. gCurPreload 25 with no sound out of 54 gives 100*25/54+1 = 47 of the 100
            // pixels, and the +1 keeps a sliver at zero.
            if (can_use_Clip == true)
            {
              maxPercent += NUM_MUSIC_PRELOADS;
            }

            // Draw red rectangle showing progress
            int x = (scWidth-100)>>1;
            int y = scHeightRaw-8;

            g.setColor(0xffffff);
            g.fillRect(x,y,100,6);

            g.setColor(0xff0000);
            int w = 100*percentDone/maxPercent + 1;
            g.fillRect(x, y, w, 6);

            g.setColor(0xfcff00);
            g.setColor(0x0);
            g.drawRect(x, y, 100, 6);

            g.setColor(0x0);
            break;
          }
        }

        case ST_PAINT_STATE:
        {
          g.setClip(0, 0, scWidth, scHeightRaw);
          erase_screen(g);
          paint_pict(g, "/logos.PNG", insetH, insetV>0?insetV:0);
          g.setColor(0x000000);
          // The loading caption is drawn only when the screen is at least 127 pixels tall.
          if (scHeightRaw >= 127)
          {
            g.drawString("Carregando...", scWidth>>1, scHeightRaw-9, Graphics.HCENTER|Graphics.BOTTOM);
          }
          break;
        }
      }

      return 0;
    }

    //****************************************************************************
    //****************************************************************************

    public int handle_SS_TITLE(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          // Each image is read only when missing, so one already loaded by preload_art is reused.
          if (gBGTitle == null)
          {
            gBGTitle = read_pict("/bg_title.png");
          }

          if (gTitleMonkeyBall == null)
          {
            gTitleMonkeyBall = read_pict("/titlemb.png");
          }
          if (gTitleBowling == null)
          {
            gTitleBowling = read_pict("/titleb.png");
          }
          cyclestarttime = -1;

          add_cmd(gCommands[0], true);
          // Music starts on the fifth tick; see sndPlay.
          sndPlay=4;
          break;
        }

        case  ST_EXIT:
        {
          // Only the large title image is dropped; SS_MAIN uses the small variant.
          gTitleMonkeyBall = null;

          rmv_cmd(true);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          switch (current_key_action)
          {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            {
              return 0;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              // Any non-arrow, non-digit key acts like the Start command; the move to SS_MAIN
              // happens on the next tick, which reads command_msg.
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          if (enable_sound == true && sndPlay==0)
          {
            playSound(2);
          }

          if (sndPlay>=0)
          {
            sndPlay--;
          }

          // Demo throws start after 3000 ms and repeat every 5000 ms.
          if ((stateMS > 3000) && ((cyclestarttime < 0) || (stateMS - cyclestarttime > 5000)))
          {
            //Throw ball
            cyclestarttime=stateMS;

            // Half the throws (bit 7 clear) start just under 4 pixels left of centre (-262143 in
            // 16.16; start() later adds half the screen width) with a hook of 31, mirrored to the
            // right side when bit 6 is set.
            if ((get_random() & 0x80)==0)
            {
              //half of the time, a fixed throw from one side
              gBallX=-262143;    //ball x position
              gBallddX=31;   //ball direction X
              if ((get_random() & 0x40)!=0)
              {
                gBallX=-gBallX;
                gBallddX=-gBallddX;
              }
            }
            else
            {
              //otherwise a random throw
              gBallX=(get_random()>>5)&0xfffff;
              // The random branch takes an offset up to 0xfffff (about 16 pixels) and a hook of
              // 0-63 raised to at least x>>15, so wider starts curve harder; the hook's sign is
              // then set opposite to the offset so the ball heads back across the centre.
              gBallddX=(get_random()>>5)&0x3f;
              if (gBallddX < (gBallX>>15))
              {
                gBallddX=(gBallX>>15);
              }
              if ((get_random() & 0x40)!=0)
              {
                gBallX=-gBallX;
              }

              if (gBallX>=0)
              {
                gBallddX=-gBallddX;   //ball direction X (opposite of ball x position)
              }
            }

            // Places the ball below the rack at speed 120000-40000, racks all pins standing and
            // resets the collision factors for the default ball weight.
            start(40000);
            setup_pins(false);
            newWeight(BALL_WEIGHT);

            // The demo rack sits 5 pixels higher than the game rack.
            for (int i=10;--i>=0;)
            {
              //offset pins upwards
              pins_y[i]-=(5<<16);
            }
          }

          //Update ball
          if ((stateMS > 3000) && ((stateMS - cyclestarttime) > 1000))
          {
            // The ball waits one second after each throw before moving.
            moveball((int)currTickInterval, stateMS, false);
          }

          //Update pins (ones that can move)
          for (int i=0;i<10;i++)
          {
            // Only knocked pins (0) move; standing and removed pins stay put.
            if (pins_up[i]==0)
            {
              movepin(i, (int)currTickInterval, stateMS, false);
            }
          }

          if (command_msg>0)
          {
            return  SS_MAIN;
          }

          return TS_PAINT;
        }

        case  ST_PAINT_TICK:
        {
          g.setClip(0, 0, scWidth, scHeight);

          if (gBGTitle == null)
          {
            erase_screen(g, 0, 0, 128);
          }
          paint_pict(g, gBGTitle, 0, 0);

          cmd_shows = 0;

          if (insetV >= 0)
          {
            g.setClip(insetH, 0, (gBGTitle == null) ? 128 : gBGTitle.getWidth(), scHeight);
          }
          else
          {
            g.setClip(insetH, 0, (gBGTitle == null) ? 128 : gBGTitle.getWidth(), scHeight);
          }

          {
            // The large title slides down: at stateMS 0 it is (1500>>5) = 46 pixels above its rest
            // position and settles at 1500 ms.
            int y = ((1500 - stateMS) >> 5);
            if (y < 0)
            {
              y = 0;
            }
            if (gTitleMonkeyBall != null)
            {
              g.drawImage(gTitleMonkeyBall, scWidth>>1, (insetV>0?insetV:0) + 2 - y, Graphics.HCENTER|Graphics.TOP);
            }
          }

          {
            // The second title image rises from 78 pixels below its rest position at scHeight-19
            // and settles at 2500 ms.
            int y = ((2500 - stateMS) >> 5);
            if (y < 0)
            {
              y = 0;
            }
            y += scHeight - 19;
            g.drawImage(gTitleBowling, scWidth>>1, y, Graphics.HCENTER|Graphics.TOP);
          }

          g.setClip(0, 0, scWidth, scHeight);

          // Pins and ball appear once the demo has started at 3000 ms; removed pins are skipped.
          if (stateMS > 3000)
          {
            for (int i=10;--i>=0;)
            {
              if (pins_up[i] != -1)
              {
                drawpin(g, i, preloads);
              }
            }

            drawball(g, preloads);
          }

          draw_cmd_bar(g);

          break;
        }

        case  ST_PAINT_STATE:
        {
          g.setClip(0, 0, scWidth, scHeightRaw);
          erase_screen(g, 0, 0, 0);
          break;
        }
      }

      return 0;
    }

    //****************************************************************************

    public int handle_SS_MAIN(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          if (gBGTitle == null)
          {
            gBGTitle = read_pict("/bg_title.png");
          }

          if (gTitleMonkeyBallSmall == null)
          {
            gTitleMonkeyBallSmall = read_pict("/titlesmall.png");
          }
          if (gTitleBowling == null)
          {
            gTitleBowling = read_pict("/titleb.png");
          }

          add_cmd(gCommands[1], true);
          break;
        }

        case  ST_EXIT:
        {
          rmv_cmd(true);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          // Digits 1..currMenuLast pick a row directly; handleKeyPressed also turns a fire press
          // into the highlighted row's digit, so both end here, and with currMenuLast still 0
          // before the first paint digits are ignored.
          if (parm >= '1' && parm <= ('0'+currMenuLast))
          {
            currMenuItem = parm - '0';
            command_msg = 2;
            break;
          }

          switch (current_key_action)
          {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            {
              return 0;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          if (enable_sound == true && sndPlay==0)
          {
            playSound(2);
          }

          if (sndPlay>=0)
          {
            sndPlay--;
          }

          // Menu rows are acted on one tick after the key, when command_msg is seen.
          if (command_msg>0)
          {
            switch (currMenuItem)
            {
              case 1:
              {
                // A normal game starts with an empty scorecard.
                gScoreFrame = 0;
                for (int i = 0; i < 30; i++)
                {
                  gScore[i] = 0;
                }
                gPatternMode = 0;
                return  SS_SEL_CHAR;
              }

              case 2:
              {
                // The challenge starts on pattern 0 with 12 balls and no pattern cleared.
                gPatternCur = 0;
                gPatternBallsLeft = 12;
                for (int i = 0; i < 10; i++)
                {
                  gPatternDone[i] = false;
                }
                gPatternMode = 1;
                return  SS_SEL_CHAR;
              }

              case 3:
              {
                return  SS_HELP;
              }

              case 4:
              {
                return  SS_OPTIONS;
              }

              case 5:
              {
                stopSound();
                // TS_DESTROY asks the caller to end the application.
                return  TS_DESTROY;
              }
            }
          }
          break;
        }

        case  ST_PAINT_TICK:
        {
          g.setClip(0, 0, scWidth, scHeight);
          break;
        }

        case  ST_PAINT_STATE:
        {
          g.setClip(0, 0, scWidth, scHeight);

          erase_screen(g, 0, 0, 128);
          paint_pict(g, gBGTitle, 0, 0);
          if (gTitleBowling != null)
          {
            g.drawImage(gTitleBowling, scWidth>>1, 10, Graphics.HCENTER|Graphics.TOP);
          }
          if (gTitleMonkeyBallSmall != null)
          {
            g.drawImage(gTitleMonkeyBallSmall, scWidth>>1, 2, Graphics.HCENTER|Graphics.TOP);
          }

          // drawMenuItem records currMenuLast and the highlighted row's label and position, which
          // hiliteMenuItem reuses, so the items must be drawn before the highlight.
          menuSetup(g, "");
          drawMenuItem(g, 1, "Normal");
          drawMenuItem(g, 2, "Desafio");
          drawMenuItem(g, 3, "Ajuda");
          drawMenuItem(g, 4, "Op\u00e7\u00f5es");
          drawMenuItem(g, 5, "Sair");
          hiliteMenuItem(g);

          draw_cmd_bar(g);

          break;
        }
      }

      return 0;
    }

    //****************************************************************************

    public  void  drawarrow(Graphics g,int x,int y,int dir,int r,int gg,int b)
    {
      // Draws a 4-row, 8-pixel arrowhead: dir 0 has its widest row at the bottom, so it points up,
      // and dir 2 its widest at the top; other dir values draw nothing. The caller's colour is
      // restored afterwards.
      int old_r=g.getRedComponent();
      int old_g=g.getGreenComponent();
      int old_b=g.getBlueComponent();
      g.setColor(r,gg,b);
      switch (dir)
      {
        case 0:
        {
          g.fillRect(x,y+3,8,1);
          g.fillRect(x+1,y+2,6,1);
          g.fillRect(x+2,y+1,4,1);
          g.fillRect(x+3,y,2,1);
          break;
        }

        case 2:
        {
          g.fillRect(x+3,y+3,2,1);
          g.fillRect(x+2,y+2,4,1);
          g.fillRect(x+1,y+1,6,1);
          g.fillRect(x,y,8,1);
          break;
        }
      }

      g.setColor(old_r,old_g,old_b);
    }

    //****************************************************************************

    //Clear the screen and draw a title header.
    public void  screen_title(Graphics g, String title)
    {
      // Leaves the clip above the command bar, a dark blue fill with a grey rule at y 15-16, and
      // the bold medium font selected for the caller's text.
      g.setClip(0,0,scWidth,scHeight);
      erase_screen(g,0,0,128);
      g.setColor(0x808080);
      g.fillRect(0,15,scWidth,2);
      g.setColor(0xffffff);
      g.setFont(gFonts[4]);
      g.drawString(title,2,0,Graphics.TOP|Graphics.LEFT);
    }

    //****************************************************************************

    //Split a text resource into word-wrapped lines; '%' forces a line break.
    public TScrolling_Lines process_help(String resource)
    {
      Font font = gFonts[0];
      // The resource must exist and hold at least one byte, since the loop reads buffer[0] before
      // testing the length; each byte becomes a char from 0 to 255.
      byte[]       buffer = readBytes(resource);
      int          i = 0, count = 0, indent = 0, l;
      char         ch;
      int          wdt;
      int          space_wdt=font.charWidth(' ');
      // Lines and words must stay under 256 characters, and TScrolling_Lines holds at most 100
      // lines.
      char[]       old_str = new char[256],cur_word = new char[256];
      int          zlen=0;
      boolean      space_already = false;

      TScrolling_Lines  retdata = new TScrolling_Lines();

      retdata.num_lines=0;
      do
      {
        ch=(char)(0xff&buffer[count++]);

        boolean  breakword=false,force_word=false;

        switch (ch)
        {
          // A run of whitespace ends a word only once; space_already suppresses the rest of the
          // run.
          case  ' ':
          case  '\n':
          case  '\r':
          {
            breakword=!space_already;
            space_already=true;
            break;
          }

          // '%' ends the word and the line.
          case  '%':
          {
            space_already=force_word=breakword=true;
            break;
          }

          default:
          {
            cur_word[zlen++]=ch;
            space_already=false;
          }
        }

        // The last byte forces out whatever word and line remain.
        if (count >= buffer.length)
        {
          //flush whatever is left
          force_word=true;
        }

        //Break out a word and redo our length counting...
        if (breakword || force_word)
        {
          wdt = font.charsWidth(cur_word,0,zlen);
          // Lines wrap at scWidth-10 pixels; indent counts the width used, including one space
          // after each word.
          if (indent+wdt <= (scWidth - 10))
          {
            //yes, fits!
            if (i>0)
            {
              old_str[i++]=' ';
            }
            for (l=0;l<zlen;l++)
            {
              old_str[i+l]=cur_word[l];
            }
            i+=zlen;
            indent+=(wdt+space_wdt);
            zlen=0;
            wdt=0;
          }

          // Reached when the word did not fit (wdt still non-zero) or a break is forced: the
          // finished line is emitted and the leftover word, if any, begins the next line.
          if (((indent+wdt) > (scWidth - 10)) || (force_word == true))
          {
            retdata.lines[retdata.num_lines++]=String.valueOf(old_str,0,i);
            for (l=0;l<zlen;l++)
            {
              old_str[l]=cur_word[l];
            }
            i=zlen;
            indent=wdt;
            zlen=0;
          }

          // A forced break also emits the line just begun, so text is not left behind; e.g. "aa
          // bb%" with bb too wide emits "aa" above and "bb" here.
          if (force_word == true && i > 0)
          {
            retdata.lines[retdata.num_lines++]=String.valueOf(old_str,0,i);
            indent=0;
            i=0;
          }
        }
      }
      while (count < buffer.length);

      scroll_pos = 0;
      goal_scroll_pos = 0;
      retdata.font_height = font.getHeight() + 2;
      // text_height is the largest scroll offset: total text height minus the visible area; e.g.
      // 30 lines of 14 pixels with scHeight 144 give 420-108 = 312.
      retdata.text_height = (retdata.num_lines*retdata.font_height) - (scHeight - 36);
      if (retdata.text_height < 0)
      {
        retdata.text_height = 0;
      }
      return retdata;
    }

    //****************************************************************************

    public int handle_SHOW_TEXT(Graphics g, int msg, int parm, int successState, String textTitle, TScrolling_Lines textlines)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          add_cmd(gCommands[2], true);
          // Each visit starts at the top of the text.
          scroll_pos     = 0;
          goal_scroll_pos = 0;
          break;
        }

        case  ST_EXIT:
        {
          rmv_cmd(true);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          // Digit keys do nothing here.
          if (parm >= '0' && parm <= '9')
          {
            break;
          }

          switch (current_key_action)
          {
            case Canvas.UP:
            {
              // Up and down move the target by two lines, kept within 0..text_height; the tick
              // handler moves toward it.
              goal_scroll_pos -= 2*textlines.font_height;
              if (goal_scroll_pos < 0)
              {
                goal_scroll_pos = 0;
              }
              return  0;
            }

            case Canvas.LEFT:
            case Canvas.RIGHT:
            {
              return  0;
            }

            case Canvas.DOWN:
            {
              goal_scroll_pos += 2*textlines.font_height;
              if (goal_scroll_pos > textlines.text_height)
              {
                goal_scroll_pos = textlines.text_height;
              }
              return  0;
            }

            // Any other key leaves at once from the key handler itself rather than on the next
            // tick.
            default:
            {
              return  successState;
            }
          }
        }

        case  ST_TICK:
        {
          if (command_msg > 0)
          {
            return  successState;
          }

          if (goal_scroll_pos != scroll_pos)
          {
            // The step cap depends on the remaining distance and never exceeds it, and speed grows
            // by one per tick up to the cap; e.g. 28 pixels away moves 1,2,3,4,4,4,4,2,2,1,1 and
            // stops exactly on target.
            int max_step = goal_scroll_pos - scroll_pos;

            if (max_step < 0)
            {
              max_step = -max_step;
            }

            if (max_step < 4)
            {
              max_step = 1;
            }
            else if (max_step < 10)
            {
              max_step = 2;
            }
            else if (max_step < 20)
            {
              max_step = 4;
            }
            else if (max_step < 40)
            {
              max_step = 8;
            }
            else
            {
              max_step = 16;
            }

            if (max_step < scroll_speed)
            {
              scroll_speed = max_step;
            }

            if (scroll_speed < max_step)
            {
              scroll_speed++;
            }

            if (goal_scroll_pos > scroll_pos)
            {
              scroll_pos += scroll_speed;
            }
            else
            {
              scroll_pos -= scroll_speed;
            }

            //forcibly draw entire screen
            return  TS_REPAINT;
          }
          break;
        }

        case  ST_PAINT_TICK:
        case  ST_PAINT_STATE:
        {
          int i;

          screen_title(g, textTitle);
          g.setFont(gFonts[0]);
          g.setColor(0xffffff);

          // Text is clipped between the title rule and the arrows at the bottom.
          g.setClip(0,20,scWidth,scHeightRaw-38);

          int y = 20-scroll_pos;
          // Lines below the visible area are not visited.
          for (i=0;(i<textlines.num_lines)&&(y<=(scHeightRaw-16));i++,y+=textlines.font_height)
          {
            if (textlines.lines[i] != null)
            {
              if (textlines.lines[i].length() > 0)
              {
                // Lines scrolled above the top are not drawn but still advance y, keeping later
                // positions right.
                if (y > 20 - textlines.font_height)
                {
                  // "&0" draws the small title image, "&1" the bowling image, and "&C" or "&c"
                  // centres the rest of the line.
                  if ((textlines.lines[i].length() > 1) && (textlines.lines[i].charAt(0) == '&'))
                  {
                    switch (textlines.lines[i].charAt(1))
                    {
                      case '0':
                      {
                        if (gTitleMonkeyBallSmall != null)
                        {
                          g.drawImage(gTitleMonkeyBallSmall, scWidth>>1, y, Graphics.HCENTER|Graphics.TOP);
                        }
                        break;
                      }
                      case '1':
                      {
                        if (gTitleBowling!= null)
                        {
                          g.drawImage(gTitleBowling, scWidth>>1, y, Graphics.HCENTER|Graphics.TOP);
                        }
                        break;
                      }

                      case 'C':
                      case 'c':
                      {
                        g.drawString(textlines.lines[i].substring(2), scWidth>>1, y, Graphics.HCENTER|Graphics.TOP);
                        break;
                      }
                    }
                  }
                  else
                  {
                    g.drawString(textlines.lines[i], 5, y, Graphics.TOP|Graphics.LEFT);
                  }
                }

                // Image lines take the image's height instead of one text row.
                if ((textlines.lines[i].length() > 1) && (textlines.lines[i].charAt(0) == '&'))
                {
                  switch (textlines.lines[i].charAt(1))
                  {
                    case '0':
                    {
                      if (gTitleMonkeyBallSmall != null)
                      {
                        y += gTitleMonkeyBallSmall.getHeight()-textlines.font_height;
                      }
                      break;
                    }
                    case '1':
                    {
                      if (gTitleBowling != null)
                      {
                        y += gTitleBowling.getHeight() - textlines.font_height;
                      }
                      break;
                    }
                  }
                }
              }
            }
          }

          draw_cmd_bar(g);
          g.setClip(0, 0, scWidth, scHeightRaw);

          int x = (scWidth>>1) - 4;
          // Arrows show when more text lies below or above.
          if (scroll_pos < textlines.text_height)
          {
            drawarrow(g,x,scHeightRaw-6,2,0,0,128);
          }
          if (scroll_pos > 0)
          {
            drawarrow(g,x,scHeightRaw-13,0,0,0,128);
          }

          break;
        }
      }

      return 0;
    }


    //****************************************************************************

    public int handle_SS_OPTIONS(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          add_cmd(gCommands[1], true);
          // No stored score equals -100, so the high-score table opened from here underlines no
          // row.
          gScoreTotal = -100;
          break;
        }

        case  ST_EXIT:
        {
          rmv_cmd(true);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          if (parm >= '1' && parm <= ('0'+currMenuLast))
          {
            currMenuItem = parm - '0';
            command_msg = 2;
            break;
          }

          switch (current_key_action)
          {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            {
              return 0;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          if (enable_sound == true && sndPlay==0)
          {
            playSound(2);
          }

          if (sndPlay>=0)
          {
            sndPlay--;
          }

          if (command_msg>0)
          {
            switch (currMenuItem)
            {
              case  1:
              {
                // The vibration toggle acts in place: it buzzes 500 ms when switched on, saves the
                // settings and clears command_msg so the screen stays.
                enable_vibe = !enable_vibe;
                if (enable_vibe == true)
                {
                  vibrate(500);
                }
                command_msg = 0;
                RecordGameState();
                return TS_REPAINT;
              }

              case  2:
              {
                return  SS_ABOUT;
              }

              case  3:
              {
                return  SS_HIGH_SCORES;
              }

              case  4:
              {
                return  SS_RESET_CONFIRM;
              }

              case  5:
              {
                return  SS_MAIN;
              }
            }
          }
          break;
        }

        case  ST_PAINT_TICK:
        {
          g.setClip(0,0,scWidth,scHeight);
          break;
        }

        case  ST_PAINT_STATE:
        {
          g.setClip(0,0,scWidth,scHeight);

          erase_screen(g, 0, 0, 128);
          paint_pict(g, gBGTitle, 0, 0);
          if (gTitleBowling != null)
          {
            g.drawImage(gTitleBowling, scWidth>>1, 10, Graphics.HCENTER|Graphics.TOP);
          }
          if (gTitleMonkeyBallSmall != null)
          {
            g.drawImage(gTitleMonkeyBallSmall, scWidth>>1, 2, Graphics.HCENTER|Graphics.TOP);
          }

          menuSetup(g, "");
          drawMenuItem(g, 1, "Vibrar");
          drawMenuItem(g, 2, "Sobre");
          drawMenuItem(g, 3, "Recordes");
          drawMenuItem(g, 4, "Reset Scores");
          drawMenuItem(g, 5, "Menu Principal");
          hiliteMenuItem(g);

          {
            // The current vibration setting is drawn right-aligned on row 1, in black on the
            // highlight when that row is selected.
            String on_off = enable_vibe?"Sim":"N\u00e3o";
            int x = insetH + 128 - (g.getFont().stringWidth(on_off)+8);
            int y = menuPos2Pixel(1);
            if (currMenuItem == 1)
            {
              draw_drop_shadow(g, x, y, g.getFont().stringWidth(on_off)+4, 16);
              g.setColor(0x000000);
            }
            else
            {
              g.setColor(0xffffff);
            }
            g.drawString(on_off, x+3, y, Graphics.BOTTOM|Graphics.LEFT);
          }

          draw_cmd_bar(g);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************

    public int handle_SS_RESET_CONFIRM(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          // The default right-hand command is "Não" and the left one "Sim", so the left soft key
          // (-100) or the Sim command (command_msg 1) confirms, while any other key cancels with
          // 2.
          add_cmd(gCommands[4], true);
          add_cmd(gCommands[3], false);
          break;
        }

        case  ST_EXIT:
        {
          rmv_cmd(true);
          rmv_cmd(false);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          switch (current_key_action)
          {
            case -100:
            {
              command_msg = 1;
              return 0;
            }

            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            {
              return 0;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          if (command_msg>0)
          {
            switch (command_msg)
            {
              // Confirming empties both tables, saves and returns to the options screen.
              case  1:
              {
                //do reset
                for (int i=0;i<MAX_HIGH_SCORES;i++)
                {
                  gStdHighScoreNames[i] = "   ";
                  gStdHighScores[i]     = -1;
                  gStdHighScoreFaces[i] = 0;
                  gChlHighScoreNames[i] = "   ";
                  gChlHighScores[i]     = -1;
                  gChlHighScoreFaces[i] = 0;
                }
                command_msg = 0;
                RecordGameState();
                return  SS_OPTIONS;
              }

              case  2:
              {
                return  SS_OPTIONS;
              }
            }
          }
          break;
        }

        case  ST_PAINT_TICK:
        {
          g.setClip(0,0,scWidth,scHeight);
          break;
        }

        case  ST_PAINT_STATE:
        {
          g.setClip(0,0,scWidth,scHeight);
          erase_screen(g, 0, 0, 128);
          paint_pict(g, gBGTitle, insetH, insetV);
          if (gTitleBowling != null)
          {
            g.drawImage(gTitleBowling, scWidth>>1, 10, Graphics.HCENTER|Graphics.TOP);
          }
          if (gTitleMonkeyBallSmall != null)
          {
            g.drawImage(gTitleMonkeyBallSmall, scWidth>>1, 2, Graphics.HCENTER|Graphics.TOP);
          }
          g.setColor(0xff0000);
          g.setFont(gFonts[5]);
          g.drawString("Confirmar:", scWidth>>1, insetV+45, Graphics.HCENTER|Graphics.TOP);
          g.setColor(0xffffff);
          g.drawString("Reset"              , scWidth>>1, insetV+65, Graphics.HCENTER|Graphics.TOP);
          g.drawString("Recordes?" , scWidth>>1, insetV+85, Graphics.HCENTER|Graphics.TOP);
          draw_cmd_bar(g);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************

    public int handle_SS_HIGH_SCORES(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          add_cmd(gCommands[5], true);
          // Opens on the normal-mode table.
          gSubScreen = 0;
          break;
        }

        case  ST_EXIT:
        {
          rmv_cmd(true);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          switch (current_key_action)
          {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            {
              return 0;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              // The first press switches to the challenge table and changes the command label;
              // only a press while that table is shown leaves.
              if (gSubScreen == 1)
              {
                command_msg = 2;
                return 0;
              }
              gSubScreen = 1;
              rmv_cmd(true);
              add_cmd(gCommands[2], true);
              return TS_REPAINT;
            }
          }
        }

        case  ST_TICK:
        {
          if ((command_msg>0) && (gSubScreen == 1))
          {
            if (sndPlay>0)
            {
              stopSound();
            }
            return  SS_MAIN;
          }
          break;
        }

        case  ST_PAINT_STATE:
        {
          screen_title(g, "Recordes");

          g.setColor(0xffffff);
          g.setFont(gFonts[0]);

          // Names end at x+40, scores start at x+63, and the face icon sits between them.
          int x = insetH + 10;
          int x2 = x;
          int oh = gFonts[0].getHeight();
          int ny = oh;
          int ty = 20 + gFonts[1].getHeight();
          // Rows are at least 14 pixels apart.
          if (oh < 14)
          {
            oh = 14;
          }
          boolean  foundYet=false;
          if (gSubScreen == 0)
          {
            g.drawString("Modo Normal", x+50, insetV + ty, Graphics.HCENTER|Graphics.BOTTOM);
          }
          if (gSubScreen == 1)
          {
            g.drawString("Modo de Desafio", x2+50, insetV + ty, Graphics.HCENTER|Graphics.BOTTOM);
          }
          g.drawLine(0,insetV+ty+1,scWidth, insetV+ty+1);
          x += 40;
          x2 += 40;
          ty += 4;

          g.setClip(0,0,scWidth,scHeight);

          for (int f = 0; f < gNumHighScores; f++)
          {
            ny = insetV + ty + 4 + f*oh;
            g.setColor(0xffffff);
            // Empty rows (score -1) and zero scores are not drawn.
            if ((gStdHighScores[f] > 0) && (gSubScreen == 0))
            {
              // The first row whose score equals the game just finished, in the same mode, is
              // underlined as the new entry.
              if ((gStdHighScores[f] == gScoreTotal) && (foundYet == false) && (gPatternMode == 0))
              {
                g.drawLine(x+1-gFonts[0].stringWidth(gStdHighScoreNames[f]), ny+10, x-1, ny+10);
                foundYet = true;
              }
              g.drawString(gStdHighScoreNames[f] ,  x, ny, Graphics.TOP|Graphics.RIGHT);
              g.drawString(""+gStdHighScores[f]  ,  x+23, ny, Graphics.TOP|Graphics.LEFT);
              // The face strip holds 20-pixel columns; the clip shows one 20x14 window and the
              // image is shifted left by face*20.
              g.setClip(x+2,ny-1,20,14);
              g.drawImage(preloads[14],x+2-gStdHighScoreFaces[f]*20,ny-3,Graphics.TOP|Graphics.LEFT);
              g.setClip(0,0,scWidth,scHeight);
            }
            g.setColor(0xffffff);
            if ((gChlHighScores[f] > 0) && (gSubScreen == 1))
            {
              if ((gChlHighScores[f] == gScoreTotal) && (foundYet == false) && (gPatternMode == 1))
              {
                g.drawLine(x2+1-gFonts[0].stringWidth(gChlHighScoreNames[f]), ny+10, x2-1, ny+10);
                foundYet = true;
              }
              g.drawString(gChlHighScoreNames[f] ,  x2, ny, Graphics.TOP|Graphics.RIGHT);
              g.drawString(""+gChlHighScores[f]  ,  x2+23, ny, Graphics.TOP|Graphics.LEFT);
              g.setClip(x2+2,ny-1,20,14);
              g.drawImage(preloads[14],x2+2-gChlHighScoreFaces[f]*20,ny-3,Graphics.TOP|Graphics.LEFT);
              g.setClip(0,0,scWidth,scHeight);
            }
          }

          draw_cmd_bar(g);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************

    public int handle_SS_SEL_CHAR(Graphics g, int msg, int parm)
    {
      int x = scWidth>>1;
      switch (msg)
      {
        case  ST_ENTER:
        {
          add_cmd(gCommands[1], true);
          // The highlight starts on the character chosen last time.
          currMenuItem = gPlayerChosenFace+1;
          break;
        }

        case  ST_EXIT:
        {
          rmv_cmd(true);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          if (parm >= '1' && parm <= ('0'+currMenuLast))
          {
            currMenuItem = parm - '0';
            command_msg = 2;
            break;
          }

          switch (current_key_action)
          {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            {
              // Left and right, and up and down before the menu has been painted, only repaint;
              // the selection moves in handleKeyPressed.
              return TS_REPAINT;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          if (command_msg>0)
          {
            // Title images are released before the game screens load their background.
            gBGImage = null;
            gTitleMonkeyBall = null;
            gTitleBowling = null;
            System.gc();
            setup_pins(false);
            gPlayerChosenFace = currMenuItem-1;
            int weight = BALL_WEIGHT;
            // Characters 0-3 get ball weights 28, 24, 32 and 20, which newWeight turns into
            // collision factors.
            switch (gPlayerChosenFace)
            {
              case 0:
                weight = 28;
                break;
              case 1:
                weight = 24;
                break;
              case 2:
                weight = 32;
                break;
              case 3:
                weight = 20;
                break;
            }

            newWeight(weight);
            stopSound();
            sndPlay = 4;

            if (gPatternMode == 1)
            {
              return SS_SEL_PATTERN;
            }

            return SS_AIM_MOVE;
          }
          break;
        }

        case  ST_PAINT_STATE:
        {
          g.setClip(0,0,scWidth,scHeight);
          erase_screen(g, 0, 0, scHeight);
          paint_pict(g, gBGTitle,      0, 0);
          paint_pict(g, gBGImage,      0, 0);
          int y = 0;
          g.setColor(0xffffff);
          g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD  , Font.SIZE_MEDIUM));
          if (scHeight >= 120)
          {
            if (gTitleBowling != null)
            {
              g.drawImage(gTitleBowling, x, 10, Graphics.HCENTER|Graphics.TOP);
            }
            if (gTitleMonkeyBall != null)
            {
              g.drawImage(gTitleMonkeyBall, x, 2, Graphics.HCENTER|Graphics.TOP);
            }

            g.drawString("Personagem", x, 32, Graphics.HCENTER|Graphics.TOP);
            y = insetV + 102;
          }
          else
          {
            g.drawString("Personagem", x, insetV + 10, Graphics.HCENTER|Graphics.TOP);
            y = insetV + 94;
          }

          menuSetup(g, "");
          drawMenuItem(g, 1, "AiAi");
          drawMenuItem(g, 2, "MeeMee");
          drawMenuItem(g, 3, "GonGon");
          drawMenuItem(g, 4, "Baby");

          hiliteMenuItem(g);

          //face icon next to each menu entry
          for (int i = 0; i < 4; i++)
          {
            // Each row's face comes from the face strip at column i, beside the row's baseline.
            int iy = menuPos2Pixel(i+1) - 14;
            g.setClip(101,iy,20,14);
            g.drawImage(preloads[14],101-i*20,iy,Graphics.TOP|Graphics.LEFT);
          }
          g.setClip(0,0,scWidth,scHeight);
          g.setColor(255, 0, 0);
          String info = "";
          // The ball-weight caption follows the highlighted row.
          switch (currMenuItem-1)
          {
            case 0:
              info = "Bola:7 quilos";
              break;
            case 1:
              info = "Bola:6 quilos";
              break;
            case 2:
              info = "Bola:8 quilos";
              break;
            case 3:
              info = "Bola:5 quilos";
              break;
            default:
              break;
          }
          draw_bg_string(g, info, x, y+5, 1, 1);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************

    public void draw_pin_pattern(Graphics g, int pattern, boolean yellow)
    {
      int x, y;
      // Centres a row of five icons (106 pixels); patterns 0-4 form the upper row and 5-9 the
      // lower one 20 pixels down, both 6 pixels higher on short screens.
      x = (scWidth - 106)>>1;
      if (pattern < 5)
      {
        y = insetV + 60;
        if (scHeight < 120)
        {
          y -= 6;
        }
        x += (PP_WDT+PP_SPC)*pattern;
      }
      else
      {
        y = insetV + 80;
        if (scHeight < 120)
        {
          y -= 6;
        }
        x += (PP_WDT+PP_SPC)*(pattern-5);
      }

      if (yellow == true)
      {
        g.setColor(255, 255, 32);
      }
      else
      {
        g.setColor(128, 128, 64);
      }

      // Draws a triangle 18 pixels wide at the top narrowing to 2 at row 13: row i is inset
      // (2i-1)/3 on each side, e.g. row 13 is inset 8.
      for (int i = 0; i < 14; i++)
      {
        int q = (i<<1)-1;
        q /= 3;
        if (q < 0)
        {
          q = 0;
        }
        g.fillRect(x+q, y+i,  PP_WDT-(q<<1),1);
      }
      g.setColor(0,0,0);
      // Pins that stay standing in the pattern get a 2x2 black dot at their pp_xy offset.
      for (int i = 0; i < 10; i++)
      {
        if (gPatterns[pattern][i] == true)
        {
          g.fillRect(x+pp_xy[i<<1]  , y+pp_xy[1+(i<<1)], 2, 2);
        }
      }
    }

    //****************************************************************************

    public void draw_pin_pattern_hilite(Graphics g, int pattern)
    {
      // Same placement as draw_pin_pattern, with two white outlines 2 and 3 pixels outside the
      // icon.
      int x, y;
      x = (scWidth - 106)>>1;
      if (pattern < 5)
      {
        y = insetV + 60;
        if (scHeight < 120)
        {
          y -= 6;
        }
        x += (PP_WDT+PP_SPC)*pattern;
      }
      else
      {
        y = insetV + 80;
        if (scHeight < 120)
        {
          y -= 6;
        }
        x += (PP_WDT+PP_SPC)*(pattern-5);
      }
      g.setColor(0xffffff);
      g.drawRect(x-2,y-2,PP_WDT+3,16+1);
      g.drawRect(x-3,y-3,PP_WDT+5,16+3);
    }

    //****************************************************************************

    public void draw_bg_string(Graphics g, String s, int x, int y, int style, int font_type)
    {
      // font_type 1 is bold small, 2 bold large, anything else bold medium; style 0 draws a white
      // box ending at x, 1 centres it on x, 2 starts it at x; the box is text width+4 by font
      // height+2.
      Font f;
      switch (font_type)
      {
        case 1:
        {
          f = gFonts[3];
          break;
        }

        case 2:
        {
          f = gFonts[5];
          break;
        }

        default:
        {
          f = gFonts[4];
          break;
        }
      }

      g.setFont(f);
      int xx = f.stringWidth(s) + 4;
      int yy = f.getHeight() + 2;
      switch (style)
      {
        case  0:
        {
          g.setColor(0xffffff);
          g.fillRect( x - xx,   y, xx, yy);
          g.setColor(0x000000);
          g.drawString(s, x-2, y+1, Graphics.RIGHT|Graphics.TOP);
          break;
        }

        case  1:
        {
          x = x - (xx>>1);
          g.setColor(0xffffff);
          g.fillRect( x,   y, xx, yy);
          g.setColor(0x000000);
          g.drawString(s, x+2, y+1, Graphics.LEFT|Graphics.TOP);
          break;
        }

        case  2:
        {
          g.setColor(0xffffff);
          g.fillRect( x,   y, xx, yy);
          g.setColor(0x000000);
          g.drawString(s, x+2, y+1, Graphics.LEFT|Graphics.TOP);
          break;
        }
      }
    }

    //****************************************************************************

    public void sp_validate_sel(int dir)
    {
      // gPatternCur may be up to 10 out of range and is wrapped into 0-9 once; then it steps by
      // dir past cleared patterns, giving up after 13 steps when all are cleared.
      if (gPatternCur >= 10)
      {
        gPatternCur -= 10;
      }
      if (gPatternCur < 0)
      {
        gPatternCur += 10;
      }
      int q = 0;
      while (gPatternDone[gPatternCur] != false)
      {
        gPatternCur += dir;
        if (gPatternCur >= 10)
        {
          gPatternCur -= 10;
        }
        if (gPatternCur < 0)
        {
          gPatternCur += 10;
        }
        q++;
        if (q > 12)
        {
          break;
        }
      }
    }

    //****************************************************************************

    public void sp_draw_score_balls(Graphics g)
    {
      // Ball count at the lower left and the cleared-pattern count at the right of the 128-pixel
      // layout, both kept on screen on short or narrow displays.
      int r = insetH + 128;
      if (r > scWidth)
      {
        r = scWidth;
      }
      int c = insetV + 128 - 20;
      int l = insetH + 22;
      if (l < 2)
      {
        l = 2;
      }
      if (scHeight < c+20)
      {
        c = scHeight-20;
      }
      draw_bg_string(g, ""+gPatternBallsLeft, l, c, 0, 0);

      int sc = 0;
      for (int i = 0; i < 10; i++)
      {
        if (gPatternDone[i] == false)
        {
          sc++;
        }
      }
      draw_bg_string(g, "Pontua\u00e7\u00e3o: "+(10-sc), r-2, c+2, 0, 1);
      l++;
      c++;
      g.setClip(l, c, 16, 16);
      // The ball icon is the first 16x16 frame of the ball strip.
      g.drawImage(preloads[0],l,c,Graphics.TOP|Graphics.LEFT);
      g.setClip(0,0,scWidth,scHeight);
    }

    //****************************************************************************


    public int handle_SS_SEL_PATTERN(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          if (gBGImage == null)
          {
            if (scHeight < 120)
            {
              gBGImage = read_pict("/bg_castle2_112.png");
            }
            else
            {
              gBGImage = read_pict("/bg_castle2.png");
            }
          }
          // All aim values are marked unchosen, so draw_aim_ball hides the ball until SS_AIM_MOVE
          // sets a position.
          gAimMovePoint = 10000;
          gAimPower = -1;
          gAimAimPoint = 10000;
          gAimSpin = 10000;
          add_cmd(gCommands[6], false);
          add_cmd(gCommands[5], true);
          sp_validate_sel(1);
          break;
        }

        case  ST_EXIT:
        {
          rmv_cmd(true);
          rmv_cmd(false);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          switch (current_key_action)
          {
            case -100:
            {
              command_msg = 1;
              return 0;
            }

            case Canvas.UP:
            case Canvas.DOWN:
            {
              //switch row
              gPatternCur += 5;
              // Adding 5 swaps rows, e.g. 3 becomes 8 and 7 becomes 12, wrapped to 2; cleared
              // patterns are then skipped forward.
              sp_validate_sel(1);
              return  TS_REPAINT;
            }

            case Canvas.LEFT:
            {
              // Left and right step one pattern and skip cleared ones in the direction of travel.
              gPatternCur--;
              sp_validate_sel(-1);
              return  TS_REPAINT;
            }

            case Canvas.RIGHT:
            {
              gPatternCur++;
              sp_validate_sel(1);
              return  TS_REPAINT;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          switch (command_msg)
          {
            case  1:
            {
              gBGImage = null;
              System.gc();
              stopSound();
              sndPlay = 4;
              return  SS_MAIN;
            }
            case  2:
            {
              // The rack is reset and the pins the pattern leaves out are taken out of play.
              setup_pins(false);
              for (int i = 0; i < 10; i++)
              {
                if (gPatterns[gPatternCur][i] == false)
                {
                  //gone
                  pins_up[i] = -1;
                }
              }
              return  SS_AIM_MOVE;
            }
            default:
            {
              // Without a choice the tick only runs the music countdown.
              if (enable_sound == true && sndPlay==0)
              {
                playSound(1);
              }

              if (sndPlay>=0)
              {
                sndPlay--;
              }
            }
          }
          return  TS_PAINT;
        }

        case  ST_PAINT_STATE:
        {
          g.setClip(0,0,this.scWidth,scHeight);
          if (gBGImage != null)
          {
            paint_pict(g, gBGImage, 0, scHeight-gBGImage.getHeight());
          }
          else
          {
            g.setColor(0, 0, 0);
            g.fillRect(0,0,this.scWidth,scHeight);
          }

          int c = insetV + 5;
          if (c < 5)
          {
            c = 5;
          }
          draw_bg_string(g, "Escolha o Padr\u00e3o", this.scWidth>>1, c-5, 1, 2);

          for (int i = 0; i < 10; i++)
          {
            draw_pin_pattern(g, i, (gPatternDone[i] == false));
          }
          draw_pin_pattern_hilite(g, gPatternCur);

          draw_bg_string(g, Dictionary.gPatternNames[gPatternCur], this.scWidth>>1, insetV + 40 - ((scHeight < 120) ? 5 : 0), 1, 1);
          sp_draw_score_balls(g);

          cmd_shows = 0;
          draw_cmd_bar(g);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************

    public void draw_tiny_pins(Graphics g)
    {
      // A side view of the rack: seven columns 3 pixels apart, from left pins 6, 3, 7 or 1, 4 or
      // 0, 8 or 2, 5 and 9; a shared column is drawn while either of its pins is still in play.
      int dx = 3;
      int x = insetH + 54;
      int y = insetV + 79;
      if (scHeight < 120)
      {
        y -= 7;
      }

      if (preloads[6] == null)
      {
        //Tiny pin not loaded
        return;
      }

      if (pins_up[6] != -1)
      {
        paint_pict(g, preloads[6], x, y);
      }
      x += dx;

      if (pins_up[3] != -1)
      {
        paint_pict(g, preloads[6], x, y);
      }
      x += dx;

      if (pins_up[7] != -1 || pins_up[1] != -1)
      {
        paint_pict(g, preloads[6], x, y);
      }
      x += dx;

      if (pins_up[4] != -1 || pins_up[0] != -1)
      {
        paint_pict(g, preloads[6], x, y);
      }
      x += dx;

      if (pins_up[8] != -1 || pins_up[2] != -1)
      {
        paint_pict(g, preloads[6], x, y);
      }
      x += dx;

      if (pins_up[5] != -1)
      {
        paint_pict(g, preloads[6], x, y);
      }
      x += dx;

      if (pins_up[9] != -1)
      {
        paint_pict(g, preloads[6], x, y);
      }
      x += dx;
    }

    //****************************************************************************

    //Draw pin status icons superimposed on alley.
    public  void  draw_hud_pins(Graphics gx)
    {
      //  6   7   8   9
      //    3   4   5
      //      1   2
      //        0
      //
      int vs = 8;
      // Each rack position shows the pin-up icon when its pin is standing and the hole icon
      // otherwise; icons are 8 pixels apart across and 6 down, with odd rows offset by half a
      // step.
      int hs = 6;
      int x  = insetH + 94;
      int y  = insetV + 5;
      if (y < 1)
      {
        y = 1;
      }

      if (preloads[7] == null || preloads[8] == null)
      {
        return;
      }


      gx.drawImage(preloads[pins_up[6]==1?8:7],x ,y,Graphics.TOP|Graphics.LEFT);
      gx.drawImage(preloads[pins_up[7]==1?8:7],x + vs  ,y,Graphics.TOP|Graphics.LEFT);
      gx.drawImage(preloads[pins_up[8]==1?8:7],x + vs*2,y,Graphics.TOP|Graphics.LEFT);
      gx.drawImage(preloads[pins_up[9]==1?8:7],x + vs*3,y,Graphics.TOP|Graphics.LEFT);

      y += hs;
      gx.drawImage(preloads[pins_up[3]==1?8:7],x + vs/2       ,y,Graphics.TOP|Graphics.LEFT);
      gx.drawImage(preloads[pins_up[4]==1?8:7],x + vs/2 + vs  ,y,Graphics.TOP|Graphics.LEFT);
      gx.drawImage(preloads[pins_up[5]==1?8:7],x + vs/2 + vs*2,y,Graphics.TOP|Graphics.LEFT);

      y += hs;
      gx.drawImage(preloads[pins_up[1]==1?8:7],x + vs    ,y,Graphics.TOP|Graphics.LEFT);
      gx.drawImage(preloads[pins_up[2]==1?8:7],x + vs*2  ,y,Graphics.TOP|Graphics.LEFT);

      y += hs;
      gx.drawImage(preloads[pins_up[0]==1?8:7],x + vs/2 + vs  ,y,Graphics.TOP|Graphics.LEFT);
    }

    //****************************************************************************

    //Paint the ball at its aiming position; with full_paint the background
    //strip behind it is redrawn first. Resets the clip region when done.
    public  void  draw_aim_ball(Graphics gx, boolean full_paint)
    {
      //draw ball
      int y = scHeight - 18;

      // A full paint first restores the 20-pixel strip at the bottom from the background.
      if (full_paint == true)
      {
        gx.setClip(0, y, scWidth, 20);

        if (gBGImage == null)
        {
          gx.setColor(0, 0, 0);
          gx.fillRect(0, 0, scWidth, scHeight);
        }
        else
        {
          paint_pict(gx, gBGImage, 0, scHeight-gBGImage.getHeight());
        }
        draw_tiny_pins(gx);
      }

      // The ball is hidden while gAimMovePoint is 10000; otherwise the clip keeps one 16x16 frame
      // of the ball strip, since scHeight-(scHeight-18) = 18 is capped at 16.
      if (gAimMovePoint < 10000)
      {
        y = scHeight - y;
        if (y > BALL_RADIUS*2)
        {
          y = BALL_RADIUS*2;
        }
        gx.setClip(gAimMovePoint-BALL_RADIUS, scHeight - 18, BALL_RADIUS*2, y);
        paint_pict(gx, preloads[0], gAimMovePoint-BALL_RADIUS, scHeight - 18);
        gx.setClip(0, 0, scWidth, scHeight);
      }
    }

    //****************************************************************************

    //Draw the power gauge.
    public  void  draw_aim_power(Graphics gx, boolean full_paint)
    {
      // Fill height scales power 10000-80000 to 0-53 pixels, e.g. 45000 gives 53*35000/70000 = 26.
      int p = POWERBAR_DV * (gAimPower - 10000) / 70000;
      int x = insetH + POWERBAR_H;
      int y = insetV + POWERBAR_V;
      if (scHeight < 120)
      {
        y -= 1;
      }

      gx.setClip(0, 0, scWidth, scHeight);
      // Without the gauge image, a red frame and black shadow are drawn instead.
      if (preloads[5] == null && full_paint == true)
      {
        gx.setColor(0xe3373e);
        gx.drawRect(x+2     , y+2          , HP_H, POWERBAR_DV+1);
        gx.drawRect(x+1     , y+1          , HP_H + 2, POWERBAR_DV+3);
        gx.drawRect(x+0     , y+0          , HP_H + 4, POWERBAR_DV+5);
        gx.setColor(0x000000);
        gx.fillRect(x+HP_H+4+3-2, y+2         , 2        , POWERBAR_DV+4);
        gx.fillRect(x+2     , y+POWERBAR_DV+6       , HP_H+5      , HP_V-4);
      }
      gx.setColor(0x000000);
      gx.fillRect(x+3, y+3, 7, POWERBAR_DV);
      if (preloads[5] == null)
      {
        int i = y+3;
        for (int j = 0; j < 3; j++)
        {
          if (i < y+3+p)
          {
            gx.setColor(247-0x3d*j,25-6*j,32-8*j);
            gx.fillRect(x+3, i,7,5);
            i += 5;
          }
          else
          {
            break;
          }
        }
        if (i < p)
        {
          gx.setColor(0x000000);
          gx.fillRect(x+3,i, 7, p-i);
        }
      }
      // The lowest POWERBAR_DV-p rows are green and the p rows above stay black (or the red steps
      // without the image); the image is then laid over them.
      gx.setColor(0x76e749);
      gx.fillRect(x+3, y+3+p,7,POWERBAR_DV-p);
      if (preloads[5] != null)
      {
        paint_pict(gx, preloads[5], x, y);
      }
    }

    //****************************************************************************

    //Draw the aim vector; with full_paint the area behind it is redrawn first.
    public  void  draw_aim_aim(Graphics gx, boolean full_paint)
    {
      // The aim line runs from the bottom of the ball to a point gAimAimPoint pixels from the
      // centre at insetV+83 (7 higher on short screens).
      int y = scHeight - 18;
      int y2 = insetV + 83;
      if (scHeight < 120)
      {
        y2 -= 7;
      }

      if (full_paint == true)
      {
        gx.setClip((scWidth>>1)-38, y2, 76, y - y2+8);
        if (gBGImage == null)
        {
          gx.setColor(0, 0, 0);
          gx.fillRect(0, 0, scWidth, scHeight);
        }
        else
        {
          paint_pict(gx, gBGImage, 0, scHeight-gBGImage.getHeight());
        }
        draw_tiny_pins(gx);
      }

      gx.setClip(0,0,scWidth,scHeight);
      //Draw aim vector
      if (gAimAimPoint < 10000)
      {
        int q = (scWidth>>1) + gAimAimPoint;
        gx.setColor(255, 100, 100);
        gx.drawLine(gAimMovePoint+2,y+BALL_RADIUS,q,y2);
        gx.drawLine(gAimMovePoint-2,y+BALL_RADIUS,q,y2);
        gx.setColor(225, 50, 50);
        gx.drawLine(gAimMovePoint+1,y+BALL_RADIUS,q,y2);
        gx.drawLine(gAimMovePoint-1,y+BALL_RADIUS,q,y2);
        gx.setColor(200, 0, 0);
        gx.drawLine(gAimMovePoint,y+BALL_RADIUS,q,y2);

      }
    }

    //****************************************************************************

    //Draw the spin gauge and its marker.
    public  void draw_aim_spin(Graphics gx, boolean full_paint)
    {
      int x;
      int y;

      // Nothing is drawn until a spin value exists and both gauge images are loaded.
      if (gAimSpin >= 10000 || preloads[4] == null || preloads[15] == null)
      {
        return;
      }

      x = insetH + SPINBAR_H - (preloads[4].getWidth()>>1);
      y = insetV + SPINBAR_V - (preloads[4].getHeight()>>1);

      if (full_paint == true)
      {
        gx.setClip(x, y, preloads[15].getWidth(), preloads[15].getHeight());
        paint_pict(gx, gBGImage, 0, scHeight-gBGImage.getHeight());
      }
      gx.setClip(0,0,scWidth,scHeight);
      gx.drawImage(preloads[4],x,y,Graphics.TOP|Graphics.LEFT);

      // The arrows image is clipped to the left half for positive spin and the right half
      // otherwise.
      if (gAimSpin > 0)
      {
        gx.setClip(0,0,insetH+SPINBAR_H,scHeight);
      }
      else
      {
        gx.setClip(insetH+SPINBAR_H,0,scWidth,scHeight);
      }

      gx.drawImage(preloads[15],x,y,Graphics.TOP|Graphics.LEFT);
      gx.setClip(0,0,scWidth,scHeight);

      //marker on a circle of radius 16 around the gauge center
      int angle = 7 * (gAimSpin << 9);
      // The marker sits 16 pixels from the gauge centre at angle spin*3584 in 16.16 radians: spin
      // 0 is straight below, and spin ±39 turns it about 2.1 radians either way.
      x = insetH + SPINBAR_H;
      y = insetV + SPINBAR_V;
      x -= (16 * Sin(angle) + 32768) >> 16;
      y += (16 * Cos(angle) + 32768) >> 16;

      gx.setColor(0, 0, 0);
      gx.fillRect(x - 3, y + 0, 6, 4);
      gx.drawLine(x - 2, y - 1, x + 1, y - 1);
      gx.drawLine(x - 2, y + 4, x + 1, y + 4);
      gx.setColor(255, 255, 0);
      gx.drawLine(x, y, x - 1, y);
      gx.drawLine(x + 1, y + 1, x - 2, y + 1);
      gx.drawLine(x + 1, y + 2, x - 2, y + 2);
      gx.drawLine(x, y + 3, x - 1, y + 3);
    }

    //****************************************************************************

    public  void  draw_aim(Graphics gx, boolean full_paint)
    {
      // A full paint draws the background and every chosen gauge, with the aim line under the
      // ball.
      if (full_paint == true)
      {
        gx.setClip(0, 0, scWidth, scHeight);
        gx.setColor(0, 0, 0);
        gx.fillRect(0, 0, scWidth, scHeight);
        paint_pict(gx, gBGImage, 0, scHeight-gBGImage.getHeight());
        draw_tiny_pins(gx);
        draw_hud_pins(gx);
        if (gAimAimPoint < 10000)
        {
          draw_aim_aim(gx, false);
        }
        draw_aim_ball(gx, false);
        if (gAimPower > 0)
        {
          draw_aim_power(gx, false);
        }
        if (gAimSpin < 10000)
        {
          draw_aim_spin(gx, false);
        }
      }
      else
      {
        // A partial paint redraws only the gauge of the current phase: spin once chosen, then aim,
        // then power, else the ball.
        if (gAimSpin < 10000)
        {
          draw_aim_spin(gx, true);
        }
        else
        {
          if (gAimAimPoint < 10000)
          {
            draw_aim_aim(gx, true);
            draw_aim_ball(gx, false);
            draw_aim_power(gx, false);
          }
          else
          {
            if (gAimPower > 0)
            {
              draw_aim_power(gx, true);
            }
            else
            {
              draw_aim_ball(gx, true);
            }
          }
        }
      }
    }

    //****************************************************************************

    public int handle_SS_AIM_MOVE(Graphics g, int msg, int parm)
    {
      String p1 = "Pr\u00f3ximo", p2 = "Sair";
      switch (msg)
      {
        case  ST_ENTER:
        {
          if (gBGImage == null)
          {
            if (scHeight < 120)
            {
              gBGImage = read_pict("/bg_castle2_112.png");
            }
            else
            {
              gBGImage = read_pict("/bg_castle2.png");
            }
          }
          // The ball starts centred and the other values are unchosen.
          gAimMovePoint = scWidth>>1;
          gAimPower = -1;
          gAimAimPoint = 10000;
          gAimSpin = 10000;
          add_cmd(gCommands[6], false);
          add_cmd(gCommands[5], true);
          break;
        }

        case  ST_EXIT:
        {
          // Only the left command is removed here; the Next label stays for the following aiming
          // states.
          rmv_cmd(false);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          int x = scWidth>>1;
          int sx = 42;

          switch (current_key_action)
          {
            case -100:
            {
              command_msg = 1;
              return 0;
            }

            case Canvas.UP:
            case Canvas.DOWN:
            {
              return 0;
            }

            case Canvas.LEFT:
            {
              // The ball moves 3 pixels per press, within 42 pixels of the centre.
              gAimMovePoint -= 3;
              if (gAimMovePoint < x - sx)
              {
                gAimMovePoint = x - sx;
              }
              return TS_PAINT_RESET;
            }

            case Canvas.RIGHT:
            {
              gAimMovePoint += 3;
              if (gAimMovePoint > x + sx)
              {
                gAimMovePoint = x + sx;
              }
              return TS_PAINT_RESET;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          switch (command_msg)
          {
            case  1:
            {
              // Quitting removes the remaining command, frees the background and returns to the
              // menu with music restarting after four ticks.
              rmv_cmd(true);
              gBGImage = null;
              System.gc();
              stopSound();
              sndPlay = 4;
              return  SS_MAIN;
            }
            case  2:
            {
              return  SS_AIM_POWER;
            }
            default:
            {
              if (enable_sound == true && sndPlay==0)
              {
                playSound(0);
              }

              if (sndPlay>=0)
              {
                sndPlay--;
              }
            }
          }
          return  TS_PAINT;
        }

        case  ST_PAINT_TICK:
        {
          draw_aim(g, false);
          // Blinking hint centred 35 pixels above the command bar.
          draw_help_text(g, "<- Mova a Bola ->", -100, scHeight-35);
          break;
        }

        case  ST_PAINT_KEY:
        {
          draw_aim(g, false);
          break;
        }

        case  ST_PAINT_STATE:
        {
          draw_aim(g, true);
          cmd_shows = 0;
          draw_cmd_bar(g);
          break;
        }
      }
      return 0;

    }

    //****************************************************************************

    //Power oscillates between 10000 and 80000 over time.
    public  void  computePower(int stateMS)
    {
      int a;
      // Triangle wave with a period of 140000/128, about 1094 ms: at stateMS 0 power is 10000, and
      // at 547 a = 70016, folded to 69984, giving power 79984.
      a = (stateMS << 7) % 140000;
      if (a > 70000)
      {
        a = 140000 - a;
      }
      gAimPower = 10000 + a;
    }

    //****************************************************************************

    public int handle_SS_AIM_POWER(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          // Starts from the bottom of the sweep.
          computePower(0);
          gLastAimPoint = gAimPower;
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          switch (current_key_action)
          {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            {
              return 0;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              // The player gets the value they last saw, not the one this tick's timing would
              // give.
              gAimPower = gLastAimPoint;
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          if (command_msg>0)
          {
            return  SS_AIM_AIM;
          }
          computePower(stateMS);
          return  TS_PAINT;
        }

        case  ST_PAINT_TICK:
        {
          draw_aim(g, false);
          draw_help_text(g, "Sel. a For\u00e7a ->", -100, scHeight-40);
          // The displayed value is remembered only while nothing is chosen, so the chosen one
          // stays fixed.
          if (command_msg == 0)
          {
            gLastAimPoint = gAimPower;
          }
          break;
        }

        case  ST_PAINT_KEY:
        {
          draw_aim(g, false);
          break;
        }

        case  ST_PAINT_STATE:
        {
          draw_aim(g, true);
          draw_cmd_bar(g);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************

    //Aim point sweeps back and forth, faster with more power.
    public  void  computeAim(int stateMS)
    {
      int a;
      // One step lasts 24 ms at power 10000 up to 72 ms at 80000; the count runs 0-43, folds back
      // above 22, and centres to -11..11.
      a = stateMS / (24 + ((gAimPower - 10000) * 48 / 70000))
              % (22 << 1);
      if (a > 22)
      {
        a = (22 << 1) - a;
      }
      gAimAimPoint = a - (22 >> 1);
    }

    //****************************************************************************

    public int handle_SS_AIM_AIM(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          computeAim(0);
          gLastAimPoint = gAimAimPoint;
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          switch (current_key_action)
          {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            {
              return 0;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              gAimAimPoint = gLastAimPoint;
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          if (command_msg>0)
          {
            return  SS_AIM_SPIN;
          }
          computeAim(stateMS);
          return  TS_PAINT;
        }

        case  ST_PAINT_TICK:
        {
          draw_aim(g, false);
          if (command_msg == 0)
          {
            gLastAimPoint = gAimAimPoint;
          }
          break;
        }

        case  ST_PAINT_KEY:
        {
          draw_aim(g, false);
          break;
        }

        case  ST_PAINT_STATE:
        {
          draw_aim(g, true);
          // The full paint also restores the chosen power gauge, which draw_aim skips in this
          // phase.
          draw_aim_power(g, true);
          draw_cmd_bar(g);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************

    //Spin sweeps back and forth, faster with more power.
    public  void  computeSpin(int stateMS)
    {
      int a;
      // One step lasts 12 ms at power 10000 up to 36 ms at 80000; the count runs 0-155, folds
      // above 78, and centres to -39..39.
      a = stateMS / (12 + ((gAimPower - 10000) * 24 / 70000))
              % (78 << 1);
      if (a > 78)
      {
        a = (78 << 1) - a;
      }
      gAimSpin = a - (78 >> 1);
    }

    //****************************************************************************

    public int handle_SS_AIM_SPIN(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          computeSpin(0);
          gLastAimPoint = gAimSpin;
          break;
        }

        case  ST_EXIT:
        {
          // The Next label is removed before the ball rolls.
          rmv_cmd(true);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          switch (current_key_action)
          {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            {
              return 0;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              gAimSpin = gLastAimPoint;
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          if (command_msg>0)
          {
            return  SS_ALLEY_ROLLING;
          }
          computeSpin(stateMS);
          return  TS_PAINT;
        }

        case  ST_PAINT_TICK:
        {
          draw_aim(g, false);
          draw_help_text(g, "Sel. o Efeito", -100, insetV+SPINBAR_V-37);
          if (command_msg == 0)
          {
            gLastAimPoint = gAimSpin;
          }
          break;
        }

        case  ST_PAINT_KEY:
        {
          draw_aim(g, false);
          break;
        }

        case  ST_PAINT_STATE:
        {
          draw_aim(g, true);
          draw_aim_power(g, true);
          draw_aim_spin(g, true);
          draw_cmd_bar(g);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************

    public int handle_SS_ALLEY_ROLLING(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          // falloutMS 0 means the ball is still on the lane.
          falloutMS = 0;
          startRoll(gAimMovePoint,gAimPower,gAimAimPoint,gAimSpin);
          oldx = gAimMovePoint;
          // The first repaint restores the background under the aiming ball.
          oldy = scHeight - 18 + BALL_RADIUS;
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_TICK:
        {
          // The roll uses the 100 ms-limited interval; the start column is passed in on every
          // tick.
          tickRoll((int)currTickInterval,gAimMovePoint);
          if (falloutMS > 0) {
            // After leaving the lane the ball rests for 1500 ms, and moveon then scores the pins
            // knocked, which is none.
            if ((stateMS - falloutMS) > 1500)
            {
              moveon();
              return  SS_RESULTS;
            }
          }
          else
          {
            // Reaching END_Z<<8 hands the ball to the pin deck.
            if (gBallZ >= (END_Z<<8))
            {
              return  SS_PINS_FALL;
            }
            int x = gBallX;
            if (x < 0)
            {
              x = -x;
            }
            // A lateral offset beyond 44 whole units marks the ball as out of the lane.
            if ((falloutMS == 0) && ((x>>16) > 44))
            {
              falloutMS = stateMS;
            }
          }
          return  TS_PAINT;
        }

        case  ST_PAINT_TICK:
        {
          Image img = preloads[12];
          int i = 0;
          int y = 0;
          // The square where the ball was last drawn is restored before it is drawn again.
          g.setClip(oldx-BALL_RADIUS, oldy-BALL_RADIUS, BALL_RADIUS*2, BALL_RADIUS*2);
          paint_pict(g, gBGImage, 0, scHeight-gBGImage.getHeight());
          draw_tiny_pins(g);
          draw_hud_pins(g);
          draw_aim_aim(g, false);
          draw_aim_spin(g, false);

          if (falloutMS == 0)
          {
            //perspective factor: 0 at the foul line, 1.0 (fixed point) at the pins
            i = (2<<16) - Div(2<<16, gBallZ + (1<<16));

            // Screen x blends scale 57 near the foul line with 11 at the pins: a start 10 pixels
            // right of centre gives gBallX = 491520, /42 = 11702, and 11702*57>>16 = 10 pixels
            // right at first, about 2 at the far end.
            oldx = gBallX/42;
            oldx = (Mul(11*i, oldx) + Mul(57*((1<<16)-i), oldx)) >> 16;
            oldx += scWidth>>1;

            // The ball rises alley_v pixels as i goes from 0 to 1.0, e.g. from y 134 to 97 when
            // scHeight is 144.
            oldy = (gBallY-alley_v*i)>>16;

            // The clip height is trimmed so the ball does not draw over the command bar.
            y = scHeight - (oldy - BALL_RADIUS);
            if (y > (BALL_RADIUS << 1))
            {
              y = (BALL_RADIUS << 1);
            }

            g.setClip(oldx-BALL_RADIUS, oldy-BALL_RADIUS, (BALL_RADIUS<<1), y);
            //pick a smaller ball frame as it gets further away
            switch (16 - (i>>12))
            {
              // 16-(i>>12) runs from 16 at the foul line down to 0 at the pins; frames 4-14 are
              // 16-pixel steps of the receding ball strip, 15-16 use the full ball, and lower
              // values fall to default.
              case  4:
              {
                g.drawImage(img, oldx-112-BALL_RADIUS, oldy-BALL_RADIUS, Graphics.TOP|Graphics.LEFT);
                break;
              }
              case  5:
              {
                g.drawImage(img, oldx-96-BALL_RADIUS, oldy-BALL_RADIUS, Graphics.TOP|Graphics.LEFT);
                break;
              }
              case  6:
              {
                g.drawImage(img, oldx-80-BALL_RADIUS, oldy-BALL_RADIUS, Graphics.TOP|Graphics.LEFT);
                break;
              }
              case  7:
              {
                g.drawImage(img, oldx-64-BALL_RADIUS, oldy-BALL_RADIUS, Graphics.TOP|Graphics.LEFT);
                break;
              }
              case  8:
              {
                g.drawImage(img, oldx-48-BALL_RADIUS, oldy-BALL_RADIUS, Graphics.TOP|Graphics.LEFT);
                break;
              }
              case  9:
              case  10:
              {
                g.drawImage(img, oldx-32-BALL_RADIUS, oldy-BALL_RADIUS, Graphics.TOP|Graphics.LEFT);
                break;
              }
              case  11:
              case  12:
              {
                g.drawImage(img, oldx-16-BALL_RADIUS, oldy-BALL_RADIUS, Graphics.TOP|Graphics.LEFT);
                break;
              }
              case  13:
              case  14:
              {
                g.drawImage(img, oldx-BALL_RADIUS, oldy-BALL_RADIUS, Graphics.TOP|Graphics.LEFT);
                break;
              }
              case  15:
              case  16:
              {
                g.drawImage(preloads[0], oldx-BALL_RADIUS, oldy-BALL_RADIUS, Graphics.TOP|Graphics.LEFT);
                break;
              }
              // Nearest the pins a 4x4 ball is drawn, cycling 8 frames every 128 ms.
              default:
              {
                g.setClip(oldx-BALL_RADIUS+6, oldy-BALL_RADIUS+6, 4, 4);
                g.drawImage(preloads[13],oldx-BALL_RADIUS+6-4*((stateMS>>7)&7), oldy-BALL_RADIUS+6, Graphics.TOP|Graphics.LEFT);
                break;
              }
            }
          }

          g.setClip(0,0,scWidth,scHeight);

          if (falloutMS > 0)
          {
            draw_bg_string(g, "Caiu!", scWidth>>1, 75, 1, 2);
          }

          break;
        }

        case  ST_PAINT_STATE:
        {
          // The aim line is not shown while the ball rolls.
          gAimAimPoint = 10000;
          draw_aim(g, true);
          draw_aim_power(g, true);
          draw_aim_spin(g, true);
          g.setClip(0,0,scWidth,scHeight);
          g.setColor(0, 0, 0);
          draw_cmd_bar(g);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************

    public  void  add_score(int down)
    {
      // i is the slot within the frame: 0 first ball, 1 second, 2 the tenth frame's bonus ball.
      int i = gScoreFrame%3;
      gLastPinsDown = down;
      if (i == 0)
      {
        if (down == 10)
        {
          // A strike writes 10, -1, -2 and racks new pins; e.g. a strike in frame 1 fills slots
          // 0-2 and moves gScoreFrame to 3.
          gScore[gScoreFrame++] = 10;
          gScore[gScoreFrame++] = -1;
          gScore[gScoreFrame++] = -2;
          setup_pins(false);
          // In frame 10 a strike at slot 27 leaves gScoreFrame at 30, stepped back to 28 so the
          // two bonus balls overwrite the placeholders.
          if (gScoreFrame > 27)
          {
            gScoreFrame -= 2;
          }
          // gLastResult counts consecutive strikes from 1 upward.
          if (gLastResult <= 0)
          {
            gLastResult = 1;
          }
          else
          {
            gLastResult++;
          }
        }
        else
        {
          gScore[gScoreFrame++] = down;
          gLastResult = 0;
        }
      }
      else if (i == 1)
      {
        gScore[gScoreFrame++] = down;
        // A spare needs a non-zero second ball, so a tenth-frame strike followed by 0 (10+0) is
        // not a spare; its -1 asks for the next ball.
        if (gScore[gScoreFrame-2] + down == 10 && down != 0) {
          gScore[gScoreFrame] = -1;
          // In frames 1-9 the frame's third slot is passed; in frame 10 gScoreFrame stays at 29 to
          // take the bonus ball.
          if (gScoreFrame <= 27)
          {
            gScoreFrame++;
          }
          setup_pins(false);
          gLastResult = -1;
        }
        else
        {
          // An open frame stores 0 in its third slot.
          gScore[gScoreFrame] = 0;
          if (gScoreFrame <= 27)
          {
            gScoreFrame++;
            setup_pins(false);
            gLastResult = 0;
          }
          else
          {
            // Frame 10 ends here unless slot 27 held a strike, in which case slot 29 waits for the
            // third ball; a second strike racks new pins for it.
            if (gScore[27] != 10)
            {
              gScoreFrame++;
            }
            if (down == 10)
            {
              if (gLastResult <= 0)
              {
                gLastResult = 1;
              }
              else
              {
                gLastResult++;
              }
              setup_pins(false);
            }
            else
            {
              gLastResult = 0;
            }
          }
        }
      }
      else
      {
        // Only the tenth frame's third ball lands here, moving gScoreFrame to 30.
        gScore[gScoreFrame++] = down;
        if (down == 10)
        {
          if (gLastResult <= 0)
          {
            gLastResult = 1;
          }
          else
          {
            gLastResult++;
          }
        }
        else
        {
          gLastResult = 0;
        }
      }
    }

    //****************************************************************************

    //Fill in strike/spare bonus placeholders (-1: next ball, -2: ball after that).
    public  void  scan_score()
    {
      // Walks backward keeping pp1 and pp2, the next two recorded balls after i; e.g. slots
      // 10,-1,-2,7,2,0 become 10,7,2,7,2,0, so frame 1 totals 19, while a placeholder whose ball
      // has not been bowled stays negative.
      int pp2 = -3;
      int pp1 = -3;
      int i = gScoreFrame;
      while (--i >= 0)
      {
        if (gScore[i] >= 0)
        {
          pp2 = pp1;
          pp1 = gScore[i];
        }
        else if (gScore[i] == -1)
        {
          if (pp1 >= 0)
          {
            gScore[i] = pp1;
          }
        }
        else
        {
          if (gScore[i] == -2)
          {
            if (pp2 >= 0)
            {
              gScore[i] = pp2;
            }
          }
        }
      }
    }

    //****************************************************************************

    public  void  moveon()
    {
      //hide all fallen
      int standing = 0;
      // Knocked pins (0) are taken out of play and counted as down; standing pins (1) are counted,
      // and pins already out (-1) count as neither.
      int down = 0;
      for (int i = 0; i < 10; i++)
      {
        switch (pins_up[i])
        {
          case  0:
          {
            pins_up[i] = -1;
            down++;
            break;
          }

          case  1:
          {
            standing++;
          }
        }
      }

      // A normal game scores the pins down and ends when all 30 slots are used.
      if (gPatternMode == 0)
      {
        add_score(down);
        scan_score();
        gameIsOver = gScoreFrame >= 30;
      }
      else
      {
        // Each challenge ball uses one of the 12; a pattern counts as cleared when no pin is left
        // standing, and the game ends with all 10 cleared or no balls left.
        gPatternBallsLeft--;
        if (standing == 0)
        {
          gPatternDone[gPatternCur] = true;
          gLastResult = 1;
        }
        else
        {
          gLastResult = 0;
        }
        int sc = 0;
        for (int i = 0; i < 10; i++)
        {
          if (gPatternDone[i] == true)
          {
            sc++;
          }
        }
        gameIsOver = (sc == 10) || (gPatternBallsLeft == 0);
      }
    }

    //****************************************************************************

    public int handle_SS_PINS_FALL(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          // Puts the rolling ball on the deck using the hook from startRoll and the chosen power
          // as speed; setup_pins(true) re-places the pins but keeps which are up.
          start(gAimPower);
          setup_pins(true);
          if (gAlleyBGImage == null)
          {
            gAlleyBGImage = draw_alley();
          }
          load_done_time = -1;
          gJustHit = 0;
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          // Once the ball has left the top, a key sets load_done_time to -2000, which ends the
          // 2000 ms wait on the next tick.
          if (load_done_time > 0)
          {
            load_done_time = -2000;
          }
          break;
        }

        case  ST_TICK:
        {
          // The wait starts when the ball's y drops below 1 pixel.
          if (gBallY < (1<<16))
          {
            if (load_done_time == -1)
            {
              load_done_time = stateMS;
            }

            if (stateMS - load_done_time > 2000)
            {
              moveon();
              return  SS_RESULTS;
            }
          }

          //Update ball
          moveball((int)currTickInterval, stateMS, true);

          //Update pins (ones that can move)
          for (int i=0;i<10;i++)
          {
            if (pins_up[i]==0)
            {
              movepin(i, (int)currTickInterval, stateMS, true);
            }
          }

          // More than three pins knocked in one tick buzzes 300 ms, fewer 100 ms.
          if (gJustHit > 0)
          {
            if (gJustHit > 3)
            {
              vibrate(300);
            }
            else
            {
              vibrate(100);
            }
            gJustHit = 0;
          }
          else if (gJustHit < 0)
          {
            gJustHit++;
          }

          return  TS_PAINT;
        }

        case  ST_PAINT_TICK:
        case  ST_PAINT_KEY:
        case  ST_PAINT_STATE:
        {
          //Reset clipping
          g.setClip(0, 0, scWidth, scHeightRaw);

          //Fill in lanes & gutter(s)
          for (int yc = 0; yc < scHeight; yc = yc + gAlleyBGImage.getHeight())
          {
            // The 64-pixel alley image is tiled down the play area.
            g.drawImage(gAlleyBGImage, 0, yc, Graphics.TOP|Graphics.LEFT);
          }

          //Mark the pin spots
          if (preloads[9] != null) {
            for (int i=10; --i>=0; )
            {
              // Red dots mark the rack spots, offset by 3 pixels from each position.
              g.drawImage(preloads[9],pinlocs[i*2+0]-3,pinlocs[i*2+1]-3,Graphics.TOP|Graphics.LEFT);
            }
          }

          //Paint all remaining pins (standing or rolling)
          for (int i=10;--i>=0;)
          {
            if (pins_up[i] != -1)
            {
              drawpin(g, i, preloads);
            }
          }

          //draw ball
          drawball(g,preloads);

          draw_cmd_bar(g);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************

    public  void  draw_score(Graphics g, int score, int x, int y)
    {
      // 0-9 are drawn as digits, 10 as an X and 11 as a spare slash; other values draw nothing.
      y++;
      if (score < 10)
      {
        g.drawString(""+score, x, y-1, Graphics.HCENTER|Graphics.TOP);
      }
      else
      {
        if (score == 10)
        {
          //draw X
          g.drawLine(x-5 , y-2, x+4, y+12-5);
          g.drawLine(x-5 , y-1, x+4, y+12-4);
          g.drawLine(x+4 , y-1, x-5, y+12-4);
          g.drawLine(x+4 , y-2, x-5, y+12-5);
        }
        else
        {
          if (score == 11)
          {
            //draw spare
            g.drawLine(x+4 , y-1, x-5, y+12-4);
            g.drawLine(x+4 , y-2, x-5, y+12-5);
          }
        }
      }
    }

    //****************************************************************************

    public  void  draw_total(Graphics g, int total, int x, int y, int ofs)
    {
      // Totals of 100 or more draw the hundreds digit 7 pixels left and the rest padded to two
      // digits 3 pixels right, e.g. 205 as "2" and "05"; ofs shifts only the "2".
      y--;
      if (total >= 200)
      {
        g.drawString("2", ofs+x-7, y, Graphics.HCENTER|Graphics.TOP);
        total %= 100;
        if (total < 10)
        {
          g.drawString("0"+total, x+3, y, Graphics.HCENTER|Graphics.TOP);
        }
        else
        {
          g.drawString(""+total, x+3, y, Graphics.HCENTER|Graphics.TOP);
        }
      }
      else if (total >= 100)
      {
        g.drawString("1", x-7, y, Graphics.HCENTER|Graphics.TOP);
        total %= 100;
        if (total < 10)
        {
          g.drawString("0"+total, x+3, y, Graphics.HCENTER|Graphics.TOP);
        }
        else
        {
          g.drawString(""+total, x+3, y, Graphics.HCENTER|Graphics.TOP);
        }
      }
      else
      {
        g.drawString(""+total, x, y, Graphics.HCENTER|Graphics.TOP);
      }
    }

    //****************************************************************************

    public int  handle_SS_RESULTS(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          if (gBGImage == null)
          {
            if (scHeight < 120)
            {
              gBGImage = read_pict("/bg_castle2_112.png");
            }
            else
            {
              gBGImage = read_pict("/bg_castle2.png");
            }
          }
          // The command reads "Pronto" when the game is over and "Próximo" otherwise.
          add_cmd(gCommands[gameIsOver?2:5], true);
          gDidGC = 0;
          break;
        }

        case  ST_EXIT:
        {
          rmv_cmd(true);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          switch (current_key_action)
          {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            {
              return 0;
            }

            default:
            {
              // Digits, '#' and '*' are ignored here.
              if (parm >= '0' && parm <= '9' || parm == '#' || parm == '*')
              {
                return 0;
              }
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          if (command_msg>0)
          {
            if (gPatternMode == 1)
            {
              if (gameIsOver == true)
              {
                stopSound();
                gBGImage = null;
                System.gc();
                gScoreTotal = 0;
                for (int i = 0; i < 10; i++)
                {
                  if (gPatternDone[i] == true)
                  {
                    gScoreTotal++;
                  }
                }
                // A positive total at least equal to the last shown row qualifies; empty rows hold
                // -1, so any positive score qualifies while the table has a free shown row.
                if ((gScoreTotal > 0) && (gScoreTotal >= gChlHighScores[gNumHighScores-1]))
                {
                  return  SS_ENTER_NAME;
                }
                return  SS_TITLE;

              }
              return  SS_SEL_PATTERN;
            }
            else
            {
              if (gameIsOver == true)
              {
                stopSound();
                gBGImage = null;
                System.gc();
                gScoreTotal = 0;
                // The normal total is the sum of all 30 slots.
                for (int i = 0; i < 30; i++)
                {
                  gScoreTotal += gScore[i];
                }
                if ((gScoreTotal > 0) && (gScoreTotal >= gStdHighScores[gNumHighScores-1]))
                {
                  return  SS_ENTER_NAME;
                }
                return  SS_TITLE;
              }
              else
              {
                return  SS_AIM_MOVE;
              }
            }
          }
          // One collection on the first tick after entry.
          if (gDidGC == 0)
          {
            System.gc();
            gDidGC = 1;
          }
          return  TS_PAINT;
        }

        case  ST_PAINT_TICK:
        {
          if (gameIsOver == true)
          {
            int r = insetH + 128;
            if (r > scWidth)
            {
              r = scWidth;
            }
            int c = insetV + 5;
            if (c < 5)
            {
              c = 5;
            }
            draw_bg_string(g, "Fim de Jogo", r-2, c, 0, 0);
          }
          break;
        }

        case  ST_PAINT_STATE:
        {
          //Display result
          g.setClip(0,0,scWidth,scHeight);
          g.setColor(0x000000);
          g.fillRect(0, 0, scWidth, scHeight);
          paint_pict(g, gBGImage, 0, scHeight-gBGImage.getHeight());
          draw_tiny_pins(g);
          draw_hud_pins(g);

          if (gPatternMode == 0) {
            // The top scorecard row covers frames 1-5 in 10 cells of 11 pixels, the bottom row
            // frames 6-10 in 11 cells, as frame 10 has three balls.
            int sx = (scWidth - 122) >> 1;
            int sy = insetV + 93 - 12;
            int sy2 = insetV+32;
            String result;
            // A ball that left the lane overrides every other result text, and a streak above 2 at
            // the end of the game shows its own.
            if (falloutMS > 0)
            {
              result = "Caiu!";
            }
            else if ((gLastResult > 2) && (gameIsOver == true))
            {
              result = "Punch Out!";
            }
            else
            {
              // Spare, pin count or miss, then strike names by streak length; four or more strikes
              // read "n Strikes!".
              switch (gLastResult)
              {
                case  -1:
                {
                  result = "Spare!";
                  break;
                }
                case  0:
                {
                  result = gLastPinsDown > 0 ? (gLastPinsDown+" Pino"+(gLastPinsDown==1?"":"s")) : "Errou";
                  break;
                }
                case  1:
                {
                  result = "Strike!";
                  break;
                }
                case  2:
                {
                  result = "Ligue!";
                  break;
                }
                case  3:
                {
                  result = "Tri-Ligue!";
                  break;
                }
                default:
                {
                  result = gLastResult+" Strikes!";
                  break;
                }
              }
            }
            draw_bg_string(g, result, scWidth >> 1, sy2+12+12+4, 1, 0);

            g.setColor(0xffffff);
            g.fillRect(sx,sy2,11*10+1,25);
            g.fillRect(sx,sy,11*11+1,25);
            g.setColor(0x000000);
            g.drawLine(sx,sy2,sx+11*10+1-1,sy2);
            g.drawLine(sx,sy2+12,sx+11*10+1-1,sy2+12);
            g.drawLine(sx,sy2+12+12,sx+11*10+1-1,sy2+12+12);
            g.drawLine(sx+3,sy2+12+12+1,sx+11*10+1,sy2+12+12+1);
            int ex = sx;
            for (int i = 0; i < 11; i++)
            {
              g.drawLine(ex,sy2,ex,sy2+12+((i%2==0)?12:0));
              ex += 11;
            }

            g.drawLine(sx,sy,sx+11*11+1-1,sy);
            g.drawLine(sx,sy+12,sx+11*11+1-1,sy+12);
            g.drawLine(sx,sy+12+12,sx+11*11+1-1,sy+12+12);
            g.drawLine(sx+3,sy+12+12+1,sx+11*11+1,sy+12+12+1);
            ex = sx;
            for (int i = 0; i < 10; i++)
            {
              g.drawLine(ex,sy,ex,sy+12+((i%2==0)?12:0));
              ex += 11;
            }
            g.drawLine(sx+11*10,sy,sx+11*10,sy+12);
            g.drawLine(sx+11*11,sy,sx+11*11,sy+12+12);
            g.drawLine(sx+11*11+1,sy+3,sx+11*11+1,sy+12+12);

            g.setFont(gFonts[0]);

            // f walks the slots and t keeps the running total; a frame's total is drawn only once
            // the frame is recorded and its three slots are non-negative, otherwise t is set to
            // -1.
            int f = 0;
            int t = 0;

            //frames 1-5
            for (int i = 0; i < 5; i++)
            {
              if (f < gScoreFrame)
              {
                draw_score(g, gScore[f], sx+1+((i*2+0)*11+5), sy2+2);
              }
              if (f < gScoreFrame)
              {
                t += (gScore[f]);
              }
              f++;
              // A second ball is shown unless the first was a strike, except in frame 10 (f > 27).
              if ((f > 27 || gScore[f-1] != 10) && f < gScoreFrame)
              {
                draw_score(g, gScore[f-1] + gScore[f] == 10 ? 11 : gScore[f], sx+1+((i*2+1)*11+5), sy2+2);
              }
              if (f < gScoreFrame)
              {
                t += (gScore[f]);
              }
              f++;
              // The third slot holds the bonus or 0, so adding it completes the frame's total.
              if (t >= 0)
              {
                t += (gScore[f]);
              }
              if (f < gScoreFrame && gScore[f-2] >= 0 &&
                      gScore[f-1] >= 0 &&
                      gScore[f] >= 0)
              {
                draw_total(g, t, sx+1+((i*2+1)*11), sy2+12+3, 0);
              }
              else
              {
                t = -1;
              }
              f++;
            }

            //frames 6-10
            for (int i = 0; i < 5; i++)
            {
              if (f < gScoreFrame)
              {
                draw_score(g, gScore[f], sx+1+((i*2+0)*11+5), sy+2);
              }
              if (f < gScoreFrame)
              {
                t += (gScore[f]);
              }
              f++;
              if ((f > 27 || gScore[f-1] != 10) && f < gScoreFrame)
              {
                draw_score(g, gScore[f-1] != 10 && gScore[f-1] + gScore[f] == 10 ? 11 : gScore[f], sx+1+((i*2+1)*11+5), sy+2);
              }
              if (f < gScoreFrame)
              {
                t += (gScore[f]);
              }
              f++;
              //extra bonus ball in the last frame
              if (i == 4 && (gScore[f-2] == 10 || (gScore[f-1] + gScore[f-2] == 10)) && f < gScoreFrame)
              {
                // Frame 10's third cell appears only after a strike or spare in that frame.
                draw_score(g, gScore[f-2] == 10 && gScore[f-1] != 10 && gScore[f-1] + gScore[f] == 10 ? 11 : gScore[f], sx+1+((i*2+2)*11+5), sy+2);
              }
              if (t >= 0)
              {
                t += (gScore[f]);
              }
              if (f < gScoreFrame && gScore[f-2] >= 0 &&
                      gScore[f-1] >= 0 &&
                      gScore[f] >= 0)
              {
                // Frame 10's total sits 5 pixels further right.
                draw_total(g, t, sx+1+((i*2+1)*11)+(i==4?5:0), sy+12+3, (i==4?-1:0));
              }
              else
              {
                t = -1;
              }
              f++;
            }
          } else
          {
            draw_bg_string(g, gPatternDone[gPatternCur] ? "Feito!" : "Tente de Novo", scWidth>>1, insetV+40, 1, 2);
            sp_draw_score_balls(g);
          }
          draw_cmd_bar(g);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************

    public void  add_hi_score(int score, String name, int face)
    {
      int    i;

      if (gPatternMode == 0)
      {
        // Walks from the last row up: each row whose score is at most the new one moves down a row
        // (the last row drops off), and the new entry goes just below the first higher row, above
        // older equal scores; e.g. 30 into 50,30,-1 gives 50,30(new),30(old).
        for (i=MAX_HIGH_SCORES;--i>=-1;)
        {
          if (i!=-1 && (score>=gStdHighScores[i]))
          {
            //Step down
            if ((i+1) < MAX_HIGH_SCORES)
            {
              gStdHighScores[i+1]     = gStdHighScores[i];
              gStdHighScoreNames[i+1] = gStdHighScoreNames[i];
              gStdHighScoreFaces[i+1] = gStdHighScoreFaces[i];
            }
          }
          else
          {
            //This is it--this is the one!
            if ((i+1) < MAX_HIGH_SCORES)
            {
              gStdHighScores[i+1]     = score;
              gStdHighScoreNames[i+1] = name;
              gStdHighScoreFaces[i+1] = face;
            }
            break;
          }
        }
      }
      else
      {
        for (i=MAX_HIGH_SCORES;--i>=-1;)
        {
          if (i!=-1 && (score>=gChlHighScores[i]))
          {
            //Step down
            if ((i+1) < MAX_HIGH_SCORES)
            {
              gChlHighScores[i+1]     = gChlHighScores[i];
              gChlHighScoreNames[i+1] = gChlHighScoreNames[i];
              gChlHighScoreFaces[i+1] = gChlHighScoreFaces[i];
            }
          }
          else
          {
            //This is it--this is the one!
            if ((i+1) < MAX_HIGH_SCORES)
            {
              gChlHighScores[i+1]     = score;
              gChlHighScoreNames[i+1] = name;
              gChlHighScoreFaces[i+1] = face;
            }
            break;
          }
        }
      }
      RecordGameState();
    }

    //****************************************************************************

    public int handle_SS_ENTER_NAME(Graphics g, int msg, int parm)
    {
      switch (msg)
      {
        case  ST_ENTER:
        {
          add_cmd(gCommands[2], true);
          gNameCur = 0;
          // Stored codes below '0' are replaced with 'A'.
          if (gName[0] < '0')
          {
            gName[0] = 'A';
          }
          if (gName[1] < '0')
          {
            gName[1] = 'A';
          }
          if (gName[2] < '0')
          {
            gName[2] = 'A';
          }
          sndPlay = 4;
          break;
        }

        case  ST_EXIT:
        {
          rmv_cmd(true);
          break;
        }

        case  ST_NEEDSGC:
        {
          return 1;
        }

        case  ST_KEY:
        {
          switch (current_key_action)
          {
            case Canvas.UP:
            {
              // Each initial cycles A-Z then 0-9: up from Z gives 0 and from 9 gives A, down
              // reverses it.
              if (gName[gNameCur] == 'Z')
              {
                gName[gNameCur] = '0';
              }
              else if (gName[gNameCur] == '9')
              {
                gName[gNameCur] = 'A';
              }
              else
              {
                gName[gNameCur]++;
              }
              return  TS_REPAINT;
            }
            case  Canvas.LEFT:
            {
              // The cursor wraps across the three initials.
              if (gNameCur == 0)
              {
                gNameCur = 2;
              }
              else
              {
                gNameCur--;
              }
              return  TS_REPAINT;
            }
            case  Canvas.RIGHT:
            {
              if (gNameCur == 2)
              {
                gNameCur = 0;
              }
              else
              {
                gNameCur++;
              }
              return  TS_REPAINT;
            }

            case Canvas.DOWN:
            {
              if (gName[gNameCur] == 'A')
              {
                gName[gNameCur] = '9';
              }
              else if (gName[gNameCur] == '0')
              {
                gName[gNameCur] = 'Z';
              }
              else
              {
                gName[gNameCur]--;
              }
              return  TS_REPAINT;
            }

            default:
            {
              if (parm >= '0' && parm <= '9')
              {
                return 0;
              }
              command_msg = 2;
              return 0;
            }
          }
        }

        case  ST_TICK:
        {
          if (enable_sound == true && sndPlay==0)
          {
            playSound(3);
          }

          if (sndPlay>=0)
          {
            sndPlay--;
          }
          if (command_msg>0)
          {
            // The three codes become the name, saved with the chosen face in the table of the
            // current mode.
            add_hi_score(gScoreTotal,(""+(char)gName[0])+(""+(char)gName[1])+(""+(char)gName[2]),gPlayerChosenFace);
            sndPlay = 4;
            return  SS_HIGH_SCORES;
          }
          break;
        }

        case  ST_PAINT_TICK:
        {
          g.setClip(0,0,scWidth,scHeight);
          break;
        }

        case  ST_PAINT_STATE:
        {
          screen_title(g, "Entre o Nome");

          g.setColor(0xffffff);
          g.setFont(gFonts[1]);
          g.drawString("Parab\u00e9ns" ,  scWidth>>1, insetV+40, Graphics.HCENTER|Graphics.TOP);
          g.drawString("Novo Recorde!!" ,  scWidth>>1, insetV+90, Graphics.HCENTER|Graphics.TOP);
          Font f = gFonts[5];
          g.setFont(f);
          int hh = f.getHeight();
          int ww = f.stringWidth("W");
          // Three boxes 30 pixels apart, each one "W" wide plus 4; the box being edited is
          // outlined in yellow.
          int xx = (scWidth>>1)-4;
          g.fillRect(xx-40,insetV+60,ww+4,hh+4);
          g.fillRect(xx-10,insetV+60,ww+4,hh+4);
          g.fillRect(xx+20,insetV+60,ww+4,hh+4);
          g.setColor(0x000000);
          g.drawRect(xx-40,insetV+60,ww+4,hh+4);
          g.drawRect(xx-10,insetV+60,ww+4,hh+4);
          g.drawRect(xx+20,insetV+60,ww+4,hh+4);
          g.setColor(0xffff00);
          switch (gNameCur)
          {
            case  0:
            {
              g.drawRect(xx-40,insetV+60,ww+4,hh+4);
              break;
            }
            case  1:
            {
              g.drawRect(xx-10,insetV+60,ww+4,hh+4);
              break;
            }
            case  2:
            {
              g.drawRect(xx+20,insetV+60,ww+4,hh+4);
              break;
            }
          }
          g.setColor(0x000000);
          g.drawString(""+(char)gName[0] ,8+(scWidth>>1)-40,  insetV+60+2, Graphics.HCENTER|Graphics.TOP);
          g.drawString(""+(char)gName[1] ,8+(scWidth>>1)-10,  insetV+60+2, Graphics.HCENTER|Graphics.TOP);
          g.drawString(""+(char)gName[2] ,8+(scWidth>>1)+20,  insetV+60+2, Graphics.HCENTER|Graphics.TOP);
          draw_cmd_bar(g);
          break;
        }
      }
      return 0;
    }

    //****************************************************************************
    //****************************************************************************

    //  HELPERS/UTILITIES/etc.

    //****************************************************************************
    //****************************************************************************

    //Draw alley as a bitmap
    public  Image  draw_alley()
    {
      // Builds a screen-wide, 64-pixel-tall tile: dark red fill, gutters at both sides of an
      // 88-pixel lane, and boards inside.
      Image img = Image.createImage(scWidth,64);
      Graphics g = img.getGraphics();
      g.setColor(145, 26 , 35);
      g.setClip(0,0,img.getWidth(),img.getHeight());
      g.fillRect(0,0,img.getWidth(),img.getHeight());

      // sw is the lane's left edge.
      int sw = (scWidth - 88) >> 1;
      if (preloads[2] != null) {
        for (int yy = 0; yy < scHeight; yy += 2)
        {
          g.drawImage(preloads[2],sw - 22, yy,Graphics.TOP|Graphics.LEFT);
          g.drawImage(preloads[2],sw + 80, yy,Graphics.TOP|Graphics.LEFT);
        }
      }
      // Boards are clipped to the ALLEY_H-pixel lane starting 2 pixels inside sw.
      g.setClip(sw + 2, 0, ALLEY_H, scHeight);

      if (preloads[3] != null) {
        //boards, every other row shifted by half a tile
        for (int v = 0; v < 4; v++)
        {
          for (int i = 0; i < 5; i++)
          {
            // 32-pixel board tiles, 4 across and 5 down, with odd rows shifted 16 pixels left.
            if ((i & 1) == 0) {
              g.drawImage(preloads[3],((scWidth - 88) >> 1)+(v<<5), i<<5,Graphics.TOP|Graphics.LEFT);
            }
            else
            {
              g.drawImage(preloads[3],((scWidth - 88) >> 1)+(v<<5)-16, i<<5,Graphics.TOP|Graphics.LEFT);
            }
          }
        }
      }

      return img;
    }

    //****************************************************************************
    //****************************************************************************

    //  MESSAGE SERVING (including state switches)

    //****************************************************************************
    //****************************************************************************


    //Perform state switch
    public  void  iSetState(int newstate)
    {
        // Per-state counters and the menu bounds are reset before the old state's exit, so a stale
        // command_msg cannot carry into the new state.
        stateMS = 0;
        cycle = 0;
        currMenuItem = 1;
        currMenuLast = 0;
        command_msg = 0;

              // prev_state is taken before cur_state changes.
              prev_state = cur_state;

              //notify old state it is terminating
              handle_state_message(null,cur_state,ST_EXIT,0);

              //initialize new state
              cur_state = newstate;

              // The new state gets its ST_ENTER after cur_state is set, with a null Graphics.
              handle_state_message(null,cur_state,ST_ENTER,0);
    }

    //****************************************************************************

    public  static int  classify_state(int st)
    {
      // Every state maps to SS_INITIAL; st is not read.
      return SS_INITIAL;
    }

    //****************************************************************************

    //Key press handler: soft keys map to -100 (left) and -101 (right),
    //up/down move the menu selection, other keys select the current item.
    public  int  handleKeyPressed(int keyCode, int action)
    {
        int msg;

        // The -100 code is what the back and confirm branches of several states test; -101 has no
        // case there and reaches their default branch, acting like fire.
        if (keyCode == -6 && (action == Canvas.LEFT || action == 0))
          current_key_action = -100;
        else if (keyCode == -7 && (action == Canvas.RIGHT || action == 0))
          current_key_action = -101;
        else
        {
          // Digits get action 0 so states see them through parm rather than as a game action.
          if (keyCode >= '0' && keyCode <= '9')
            action = 0;
          else switch (action)
          {
            case Canvas.UP:
            {
              // With a menu on screen, up and down move the highlight here, wrapping at both ends,
              // and ask for a repaint without telling the state.
              if (currMenuLast > 1)
              {
                currMenuItem--;
                if (currMenuItem < 1)
                  currMenuItem = currMenuLast;
                return TS_REPAINT;
              }
              break;
            }
            case Canvas.DOWN:
            {
              if (currMenuLast > 1)
              {
                currMenuItem++;
                if (currMenuItem > currMenuLast)
                  currMenuItem = 1;
                return TS_REPAINT;
              }
              break;
            }

            case Canvas.LEFT:
            case Canvas.RIGHT:
            {
              break;
            }

            default:
            {
              // With a menu on screen, fire and other keys become the highlighted row's digit, so
              // the state's digit branch selects it.
              if (currMenuLast > 1)
                keyCode = '0' + currMenuItem;
              break;
            }
          }

          current_key_action = action;
        }

        // Every key not handled above goes to the current state.
        msg = handle_state_message(null,cur_state,ST_KEY,keyCode);

        if (msg==0)
        {
            msg=TS_NONE;
        }

        return msg;
    }

    //****************************************************************************

    //Advance the milliseconds counters.
    public long  advTick()
    {
      long currentTime = System.currentTimeMillis();
      // The first call, with lastTickTime still 0, returns the full clock value; Tick limits it
      // for the physics.
      long timeDiff    = currentTime - lastTickTime;
      stateMS+=timeDiff;
      gameMS+=timeDiff;
      lastTickTime = currentTime;
      return timeDiff;
    }

    //****************************************************************************
    public static short get_random()
    {
      // Linear congruential step on a 64-bit seed; the low 16 bits come back as a signed short, so
      // callers mask bits such as 0x80 or shift before use.
      rseed=rseed*1664525+1013904223;
      return (short)rseed;
    }

    //****************************************************************************

    //Issue a tick to the current state.
    public  int  Tick()
    {
      int msg;

      //Add up how much time has elapsed
      currTickInterval = advTick();
      // The gap the physics use is limited to 100 ms.
      if (currTickInterval > 100L)
      {
        currTickInterval = 100L;
      }

      //Update global animation cycles quantity
      cycle++;

      //Handle state/tick
      msg = handle_state_message(null, cur_state, ST_TICK, 0);

      // A 250 ms stall still adds 250 to stateMS but moves the ball and pins only 100 ms.
      if (msg == 0)
      {
        msg = TS_NONE;
      }

      return msg;
    }

    //****************************************************************************

    //Persistent settings and high scores

    //****************************************************************************

    public void  RecordGameStateInt(byte[] bb, int off, int val)
    {
        // Stores val big-endian in four bytes, e.g. -1 as FF FF FF FF.
        bb[off+0] = (byte)((val>>24)&255);
        bb[off+1] = (byte)((val>>16)&255);
        bb[off+2] = (byte)((val>> 8)&255);
        bb[off+3] = (byte)((val>> 0)&255);
    }

    /**
     * Reassembles four big-endian bytes; FF FF FF FF sums past the int range back to -1, so
     * negative scores survive.
     */
    public int   RetrieveGameStateInt(byte[] bb, int off)
    {
      return ((bb[off + 0] & 0xff) << 24) +
              ((bb[off + 1] & 0xff) << 16) +
              ((bb[off + 2] & 0xff) << 8) +
              ((bb[off + 3] & 0xff));
    }

    /**
     * The store is deleted and rebuilt with a single record, so RetrieveGameState can read the
     * first enumerated record.
     */
    public void  RecordGameState()
    {
        try
        {
            RecordStore.deleteRecordStore("MonkeyBowl");
        } catch (Exception u) {}
        try
        {
            RecordStore rs = RecordStore.openRecordStore("MonkeyBowl", true);
            for (int i = 0; i < 256; i++)
            {
              gBuf[i] = 0;
            }
            // Layout: sound at 0, vibration at 4, ten 8-byte standard rows at 8 and challenge rows
            // at 88 (three name bytes, a face byte, a 4-byte score), then the initials at 168-179.
            RecordGameStateInt(gBuf,0,enable_sound==true?1:0);
            RecordGameStateInt(gBuf,4,enable_vibe==true?1:0);

            // Each name must have at least three characters; characters are truncated to one byte.
            for (int i = 0; i < MAX_HIGH_SCORES; i++)
            {
                gBuf[8+8*i+0] = (byte)gStdHighScoreNames[i].charAt(0);
                gBuf[8+8*i+1] = (byte)gStdHighScoreNames[i].charAt(1);
                gBuf[8+8*i+2] = (byte)gStdHighScoreNames[i].charAt(2);
                gBuf[8+8*i+3] = (byte)gStdHighScoreFaces[i];
                RecordGameStateInt(gBuf,8+8*i+4,gStdHighScores[i]);

                gBuf[88+8*i+0] = (byte)gChlHighScoreNames[i].charAt(0);
                gBuf[88+8*i+1] = (byte)gChlHighScoreNames[i].charAt(1);
                gBuf[88+8*i+2] = (byte)gChlHighScoreNames[i].charAt(2);
                gBuf[88+8*i+3] = (byte)gChlHighScoreFaces[i];
                RecordGameStateInt(gBuf,88+8*i+4,gChlHighScores[i]);
            }
            RecordGameStateInt(gBuf,168,gName[0]);
            RecordGameStateInt(gBuf,172,gName[1]);
            RecordGameStateInt(gBuf,176,gName[2]);
            // Only 180 bytes are stored; any exception leaves the store as it was left at that
            // point.
            rs.addRecord(gBuf, 0, 180);
            rs.closeRecordStore();
        } catch (Exception u) {}
    }
    public void  RetrieveGameState()
    {
      RecordStore rs = null;
      try
      {
        rs = RecordStore.openRecordStore("MonkeyBowl",true);
        RecordEnumeration re = rs.enumerateRecords(null,null,false);
        // Reads the first record, in the layout RecordGameState writes.
        byte[] bb = re.nextRecord();
        enable_sound = (RetrieveGameStateInt(bb,0)==1);
        enable_vibe = (RetrieveGameStateInt(bb,4)==1);
        for (int i = 0; i < MAX_HIGH_SCORES; i++)
        {
          gStdHighScoreNames[i] = (""+(char)bb[8+8*i+0])+(""+(char)bb[8+8*i+1])+(""+(char)bb[8+8*i+2]);
          gStdHighScores[i] = RetrieveGameStateInt(bb,8+8*i+4);
          // Faces come back as signed bytes.
          gStdHighScoreFaces[i] = bb[8+8*i+3];

          gChlHighScoreNames[i] = (""+(char)bb[88+8*i+0])+(""+(char)bb[88+8*i+1])+(""+(char)bb[88+8*i+2]);
          gChlHighScores[i] = RetrieveGameStateInt(bb,88+8*i+4);
          gChlHighScoreFaces[i] = bb[88+8*i+3];
        }
        gName[0] = RetrieveGameStateInt(bb,168);
        gName[1] = RetrieveGameStateInt(bb,172);
        gName[2] = RetrieveGameStateInt(bb,176);
      }
      catch (Exception u)
      {
        // An empty store (the first run) throws at nextRecord; the defaults stay.
      }
      finally
      {
        // When the store could not be opened rs is null; the exception from closing it is ignored.
        try
        {
          rs.closeRecordStore();
        } catch (Exception e) {}
      }
    }

    //****************************************************************************

    public byte[] readBytes(String name_)
    {
      // Reads the whole resource in 1 KB chunks; returns null when the resource is missing or a
      // read fails before the copy is made.
      byte[] buffer = null;
      InputStream in = mlet.getClass().getResourceAsStream(name_);
      if (in != null)
      {
        try
        {
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          byte[] b = new byte[1024];
          int cnt;
          while ((cnt=in.read(b)) > 0)
          {
            bout.write(b, 0, cnt);
          }
          buffer = bout.toByteArray();
          bout.close();
          in.close();
        }
        catch (Exception e)
        {
        }
      }
      return buffer;
    }

    //****************************************************************************

    public  int  preload_sound()
    {
      // Returns 0 while a clip from gCurPreloadSound onward is still null, and 1 otherwise,
      // including when there is no clip table.
      if (can_use_Clip == true && preload_clips == null)
      {
        try
        {
          for (int i = 0; i < NUM_MUSIC_PRELOADS; i++)
            preload_clips[i] = null;
          gCurPreloadSound = 0;
        } catch (Throwable t) {
          can_use_Clip = false;
          preload_clips = null;
        }
      }
      if (preload_clips != null) for (int i = gCurPreloadSound; i < NUM_MUSIC_PRELOADS; i++)
      {
        if (preload_clips[i] == null)
          return 0;
      }
      return 1;
    }

    //****************************************************************************

    public void  playSound(int song)
    {
      // Records the song as the last one while sound is on and clips are usable, so restartBGM can
      // replay it.
      if (enable_sound == false)
        return;

      if (can_use_Clip == true)
      {
        gLastSong = song;
        if (preload_clips != null && preload_clips[song] != null)
        {
        }
      }
    }

    //****************************************************************************

    //Resume the last song
    public void  restartBGM()
    {
      if (gLastSong >= 0)
      {
        playSound(gLastSong);
      }
    }

    //****************************************************************************

    public void  stopSound()
    {
      // Forgets the last song so restartBGM does nothing.
      gLastSong = -1;
    }

    //****************************************************************************

    public static void  tick(int wait)
    {
        // Counts the vibration down by wait milliseconds and turns it off once the time is used
        // up.
        if (vibrate_timer > 0)
        {
            vibrate_timer -= wait;

            if (vibrate_timer <= 0)
            {
                vibrate_off();
            }
        }
    }

    //****************************************************************************

    public static void  vibrate(int ms)
    {
      // Ignored when vibration is off; the timer is only ever lengthened, so a short buzz cannot
      // cut a longer one.
      if (enable_vibe == false)
        return;

        if (vibrate_timer < ms)
            vibrate_timer = ms;
        try
        {
            Display.getDisplay(mlet).vibrate(80);
        }
        catch (Exception e)
        {
        }
    }

    //****************************************************************************

    public static void  vibrate_off()
    {
        // Stops the vibrator through Display and clears the timer.
        try
        {
            Display.getDisplay(mlet).vibrate(0);
        }
        catch (Exception e)
        {
        }
        vibrate_timer = 0;
    }

    //****************************************************************************

    //Load a few more art assets; returns 1 once everything is loaded.
    public int preload_art(int max_preloads)
    {
      // The array is made on the first call; unfilled slots stay null.
      if (preloads == null)
      {
        //Initialize image array
        preloads = new Image[NUM_ART_PRELOADS];

        for (int l=0; l<preloads.length; l++)
        {
          preloads[l]=null;
        }
        gCurPreload = 0;
      }
      // Runs the loader for each null slot and returns 0 after max_preloads+1 attempts; the
      // attempt that uses the last unit does not advance gCurPreload, so the next call revisits
      // that slot and passes it once filled, e.g. preload_art(1) loads slots 0 and 1, then 2 and
      // 3.
      for (int l=gCurPreload; l<preloads.length; l++)
      {
        if (preloads[l]==null)
        {
          switch(l)
          {
            case 0:
            {
              preloads[0] = read_pict("/b/ball.png");
              break;
            }
            case 1:
            {
              preloads[1] = read_pict("/pinstanding.png");
              break;
            }
            case 2:
            {
              preloads[2] = read_pict("/gutter.png");
              break;
            }
            case 3:
            {
              preloads[3] = read_pict("/boards.png");
              break;
            }
            case 4:
            {
              preloads[4] = read_pict("/spingauge.png");
              break;
            }
            case 5:
            {
              preloads[5] = read_pict("/powerbar.png");
              break;
            }
            case 6:
            {
              preloads[6] = read_pict("/pintiny.png");
              break;
            }
            case 7:
            {
              preloads[7] = read_pict("/pinhole.png");
              break;
            }
            case 8:
            {
              preloads[8] = read_pict("/pinup.png");
              break;
            }
            case 9:
            {
              preloads[9] = read_pict("/reddot.png");
              break;
            }
            case 10:
            {
              preloads[10] = read_pict("/p/pins1.png");
              break;
            }
            case 11:
            {
              preloads[11] = read_pict("/p/pins2.png");
              break;
            }
            case 12:
            {
              preloads[12] = read_pict("/b/ballaway.png");
              break;
            }
            case 13:
            {
              preloads[13] = read_pict("/b/ball4.png");
              break;
            }
            case 14:
            {
              preloads[14] = read_pict("/f/icons.png");
              break;
            }
            case 15:
            {
              preloads[15] = read_pict("/spinarrows.png");
              break;
            }
            case 16:
            {
              preloads[16] = read_pict("/f/meemee.png");
              break;
            }
            case 17:
            {
              preloads[17] = read_pict("/f/gongon.png");
              break;
            }
            case 18:
            {
              preloads[18] = read_pict("/f/baby.png");
              break;
            }
            case 19:
            {
              // Text layouts are built here too, so the help and about screens need no loading
              // later.
              helplines = process_help("/help.txt");
              break;
            }

            // From case 20 on, case l fills preloads[l-1]; slots with no case stay null and are
            // passed one per call until the walk reaches the end and returns 1.
            case 20:
            {
              setup_pins(true);
              preloads[19] = gAlleyBGImage = draw_alley();
              aboutlines = process_help("/about.txt");
              break;
            }

            case 21:
            {
              gBGImage = null;
              preloads[20] = null;
              break;
            }

            case 22:
            {
              preloads[21] = gBGTitle = read_pict("/bg_title.png");
              break;
            }

            case 23:
            {
              gTitleMonkeyBall = null;
              preloads[22] = null;
              break;
            }
            case 24:
            {
              preloads[23] = gTitleBowling = read_pict("/titleb.png");
              break;
            }

            case 25:
            {
              preloads[24] = gTitleMonkeyBallSmall = read_pict("/titlesmall.png");
              break;
            }
          }
          // Counts an attempt even when the slot stays null, so the walk keeps moving.
          if (max_preloads-- <= 0)
          {
            return 0;
          }
        }
        gCurPreload = l+1;
      }
      return 1;
    }

    /**
     * The default command sets command_msg 2 and any other 1; the state acts on it at its next
     * tick.
     */
    public void commandAction(Command c, Displayable s)
    {
      if (c==start_command) {
        command_msg = 2;
      } else {
        command_msg = 1;
      }
    }

    //****************************************************************************

    //Blinking hint text; restores the background when it blinks off.
    public void  draw_help_text(Graphics g, String msg, int x, int y)
    {
      // The hint starts after 3072 ms and then blinks on and off every 512 ms (bit 0x200 of
      // stateMS).
      boolean blink = false;
      if ((stateMS>3*1024) && ((stateMS & 0x200) != 0))
      {
        blink = true;
      }

      int cmd_width;
      int cmd_height;

      g.setFont(gFonts[4]);
      cmd_width = gFonts[4].stringWidth(msg)+4;
      cmd_height = gFonts[4].getHeight()+2;

      if (x == -100)
      {
        x = (scWidth-gFonts[4].stringWidth(msg))>>1;
      }

      // Drawing only when the blink state differs from cmd_shows means nothing is redrawn while it
      // holds; y codes -3, -2 and -1 put the box at the bottom right, left or centre, and x -100
      // centres the text.
      if ((blink ? 1 : 0)-cmd_shows == 1)
      {
        cmd_shows = 1;
        g.setColor(0xffffff);
        switch (y)
        {
          case -3:
            g.fillRect( scWidth-cmd_width, scHeight-cmd_height, cmd_width, cmd_height);
            g.setColor(0x000000);
            g.drawString(msg, scWidth-2, scHeight-1, Graphics.BOTTOM|Graphics.RIGHT);
            break;
          case -2:
            g.fillRect( 0, scHeight-cmd_height, cmd_width, cmd_height);
            g.setColor(0x000000);
            g.drawString(msg, 2, scHeight-1, Graphics.BOTTOM|Graphics.LEFT);
            break;
          case -1:
            g.fillRect( (scWidth-cmd_width)>>1, scHeight-cmd_height, cmd_width, cmd_height);
            g.setColor(0x000000);
            g.drawString(msg, 2+((scWidth-cmd_width)>>1), scHeight-1, Graphics.BOTTOM|Graphics.LEFT);
            break;
          default:
            g.fillRect( x-2, y-1, cmd_width, cmd_height);
            g.setColor(0x000000);
            g.drawString(msg, x, y, Graphics.TOP|Graphics.LEFT);
            break;
        }
      }
      else if ((blink ? 1 : 0)-cmd_shows == -1)
      {
        // need to restore the pixels
        cmd_shows = 0;
        switch (y)
        {
          case -3:
            g.setClip(scWidth-cmd_width, scHeight-cmd_height, cmd_width, cmd_height);
            break;
          case -2:
            g.setClip(0, scHeight-cmd_height, cmd_width, cmd_height);
            break;
          case -1:
            g.setClip((scWidth-cmd_width)>>1, scHeight-cmd_height, cmd_width, cmd_height);
            break;
          default:
            g.setClip(x-2, y-1, cmd_width, cmd_height);
            break;
        }

        // Turning off restores the box from the background, so gBGImage must be loaded.
        paint_pict(g, gBGImage, 0, scHeight-gBGImage.getHeight());
        draw_tiny_pins(g);

        g.setClip(0, 0, scWidth, scHeight);
      }

    }

    //****************************************************************************

    public void  draw_cmd_bar(Graphics g)
    {
      // Fills the strip under scHeight white; the other command's label goes left and the default
      // one right.
      g.setClip(0,0,scWidth,scHeightRaw);
      g.setFont(gFonts[4]);

      g.setColor(0xffffff);
      g.fillRect(0,scHeight,scWidth,cmdBarHeight);
      g.setColor(0x000000);

      if (other_command != null)
      {
        g.drawString(other_command.getLabel(), 2, scHeight+cmdBarHeight, Graphics.BOTTOM|Graphics.LEFT);
      }
      if (start_command != null)
      {
        g.drawString(start_command.getLabel(), scWidth-2, scHeight+cmdBarHeight, Graphics.BOTTOM|Graphics.RIGHT);
      }
    }

    /**
     * def true sets the right-hand default command, false the left one.
     */
    public void add_cmd(Command cmd, boolean def)
    {
      if (def == true)
      {
        start_command = cmd;
      }
      else
      {
        other_command = cmd;
      }
    }

    public void rmv_cmd(boolean def)
    {
      if (def == true)
      {
        start_command = null;
      }
      else
      {
        other_command = null;
      }
    }

    //****************************************************************************
    //****************************************************************************

    //  MISCELLANEA

    //****************************************************************************
    //****************************************************************************

    protected  void  erase_screen(Graphics g, int r, int gg, int b)
    {
      // Fills the whole raw screen, command bar included, and leaves black selected.
      g.setColor(r, gg, b);
      g.fillRect(0, 0, scWidth, scHeightRaw);
      g.setColor(0, 0, 0);
    }

    //****************************************************************************

    protected  void  erase_screen(Graphics g)
    {
      // Erases to white.
      erase_screen(g, 255, 255, 255);
    }

    //****************************************************************************

    //x/y of -2 align right/bottom, -1 center
    protected  Image  paint_pict(Graphics g,  Image img, int x, int y)
    {
      // x or y of -2 aligns the image to the right or bottom edge, -1 centres it; returns the
      // image drawn, or null when img is null.
      Image err = null;
      if (img != null)
      {
        int type = 0;
        if (x == -2)
        {
          type |= Graphics.RIGHT;
          x=scWidth;
        } else if (x == -1) {
          type |= Graphics.HCENTER;
          x=(scWidth>>1);
        } else {
          type |= Graphics.LEFT;
        }
        if (y == -2)
        {
          type |= Graphics.BOTTOM;
          y=scHeight;
        } else if (y == -1) {
          type |= Graphics.VCENTER;
          y=(scHeight>>1);
        } else {
          type |= Graphics.TOP;
        }
        g.drawImage(img, x, y, type);
        err = img;
      }
      return err;
    }

    //****************************************************************************

    protected  Image  read_pict(String fname)
    {
      // Returns null when the image cannot be read or memory runs out.
      return read_pict(fname,false);
    }

    protected  Image  read_pict(String fname, boolean doPack)
    {
      Image img=null;
      try
      {
        img = Image.createImage(fname);
      }
      catch (IOException e)
      {
      }
      catch (OutOfMemoryError e)
      {
      }
      return img;
    }

    //****************************************************************************

    protected  Image  paint_pict(Graphics g, String fname, int x, int y)
    {
      // Reads the file on every call.
      return paint_pict(g, read_pict(fname), x, y);
    }

    //****************************************************************************

    protected  Image  paint_pict(Graphics g,  Image img, String backup_fname, int x, int y)
    {
      // Falls back to reading backup_fname when img is null.
      if (img == null)
      {
        img = read_pict(backup_fname);
      }
      return paint_pict(g, img, x, y);
    }

    //****************************************************************************

    protected  void  say_title_word(Graphics g, String word, String title, int h)
    {
      // The box is sized by title's width but word is drawn in it.
      int wdt = g.getFont().stringWidth(title);
      g.setClip(0,0,scWidth,scHeight);
      g.setColor(245, 239, 210);
      g.fillRect((scWidth-(wdt+2))>>1,scHeight-h,wdt+2,14);
      g.setColor(0, 0, 0);
      g.drawString(word, (scWidth - wdt)>>1, scHeight-h, Graphics.TOP|Graphics.LEFT);
    }

    protected  void  draw_menu_item_number(Graphics g, int item, int x, int y)
    {
      g.drawString(""+item+":", x, y, Graphics.BOTTOM|Graphics.RIGHT);
    }

    protected  void  options_label(Graphics g, String word, boolean hilited, int x, int y)
    {
      int wdt = g.getFont().stringWidth(word);
      if (hilited == true)
      {
        draw_drop_shadow(g, x, y, wdt, 16);
      }
      if (hilited == false)
        g.setColor(0xffffff);
      g.drawString(word, x, y, Graphics.BOTTOM|Graphics.LEFT);
    }

    /**
     * y is the bottom edge: a yellow box from y+1-wy, wy-2 tall, outlined in black, with a shadow
     * line on its right and one below at y.
     */
    protected  void  draw_drop_shadow(Graphics g, int x, int y, int wx, int wy)
    {
      g.setColor(0xffff00);
      g.fillRect(x-2, y+1-wy  , wx+3        , wy-2        );
      g.setColor(0, 0, 0);
      g.drawRect(x-2, y+1-wy  , wx+3        , wy-2        );
      g.drawLine(x+wx+2, y+4-wy, x+wx+2, y-1);               //Right
      g.drawLine(x+1, y  , x+wx+2, y  );               //Bottom
      g.setColor(0x000000);
    }

    public void drawMenuItem(Graphics g, int item, String text)
    {
      drawMenuItem(g,item,item,text);
    }

    /**
     * Returns a row's text baseline; e.g. with scHeight 144, row 1 is 69 and row 2 83, 14 pixels
     * apart.
     */
    public int menuPos2Pixel(int pos)
    {
      return (pos<0)?((scHeight>>1)+14*-pos-11):((scHeight>>1)+14*pos-17);
    }

    /**
     * Text starts at insetH+30 and the number ends at insetH+24; drawing the highlighted item
     * remembers its label and row for hiliteMenuItem.
     */
    public void drawMenuItem(Graphics g, int pos, int item, String text)
    {
        int y;

        y=menuPos2Pixel(pos);

        g.drawString(text,insetH+30,y,Graphics.BOTTOM|Graphics.LEFT);
        draw_menu_item_number(g, item, insetH+24, y);
        if (item == currMenuItem)
        {
          currMenuLabel = text;
          currMenuPos = pos;
        }
        if (item > currMenuLast)
          currMenuLast = item;
    }

    /**
     * Draws the yellow box from just left of a two-character number to past the label, then
     * redraws the item in black on it; the highlighted item must already have been drawn in this
     * paint.
     */
    public void hiliteMenuItem(Graphics g)
    {
        int  x = insetH+24-(g.getFont().stringWidth("8:")+2);
        draw_drop_shadow(g,x,menuPos2Pixel(currMenuPos)-1,((insetH+30)-x)+(g.getFont().stringWidth(currMenuLabel)+2),17);
        g.setColor(0x000000);
        drawMenuItem(g,currMenuPos,currMenuItem,currMenuLabel);
    }

    public void drawLR(Graphics g, int y, int L, int R, String L_str, String R_str)
    {
      g.drawString(L_str, L, y, Graphics.BOTTOM|Graphics.LEFT);
      g.drawString(R_str, R, y, Graphics.BOTTOM|Graphics.RIGHT);
    }

    /**
     * Draws the title in bold large above the menu and restores the caller's font.
     */
    public void menuSetup(Graphics g, String title)
    {
      Font olf = g.getFont();
      g.setColor(0xffffff);
      g.setFont(gFonts[5]);
      g.drawString(title,scWidth>>1,(scHeight>>1)-44,Graphics.HCENTER|Graphics.TOP);
      g.setFont(olf);
    }

    //****************************************************************************

    protected  void  paint_tick(Graphics g)
    {
      handle_state_message(g,cur_state,ST_PAINT_TICK,0);
    }

    protected  void  paint_key_down(Graphics g)
    {
      handle_state_message(g,cur_state,ST_PAINT_KEY,0);
    }

    /**
     * Resets the clip before the full paint.
     */
    protected  void  paint_state_change(Graphics g)
    {
      g.setClip(0, 0, scWidth, scHeight);
      handle_state_message(g,cur_state,ST_PAINT_STATE,0);
    }

    //****************************************************************************

    protected  void  paint(Graphics g)
    {
        // A key paint sends ST_PAINT_KEY, a tick ST_PAINT_TICK, a state change ST_PAINT_STATE, and
        // a state tick both, state first.
        switch (callReason)
        {
            case callReasonNone:
            {
                break;
            }
            case callReasonKey:
            {
                paint_key_down(g);
                break;
            }
            case callReasonTick:
            {
                // A pending erase makes a tick paint redraw the whole state first.
                if (do_erase_screen_soon == true)
                {
                  paint_state_change(g);
                }
                paint_tick(g);
                break;
            }
            case callReasonProgress:
            {
                break;
            }
            case callReasonState:
            {
                paint_state_change(g);
                break;
            }
            case callReasonStateTick:
            {
                paint_state_change(g);
                paint_tick(g);
                break;
            }
        }
        callReason=callReasonNone;
    }

  //Set up the roll from the aiming values: start position, power, aim point and spin.
  public void startRoll(int x1, int speed, int angle, int spin) {
    // The lateral start is 0.75 units per aim pixel in 16.16, so a start 10 pixels right of centre
    // gives 30<<14 = 491520.
    gBallX = (3*(x1 - ((scWidth)>>1))) << 14;
    gBallY = (scHeight-10)<<16;
    alley_v = 37;
    if (scHeight < 120) alley_v -= 7;
    gBallZ = 0;

    // Forward step per millisecond: power 45000 gives 75000>>11 = 36, so the 65536 units to the
    // pins take about 1820 ms; 80000 gives 19 and 10000 gives 53.
    gBalldFwd = (120000-speed)>>11;

    // Drift comes from aim and start column, and the hook mirrors it plus spin; e.g. aim 6 from
    // the centre with no spin gives drift -12 and hook 192>>4 = 12.
    gBalldX = angle << 2;
    gBalldX -= (x1-((scWidth)>>1));
    gBalldX = (-gBalldX)>>1;
    gBallddX = (-gBalldX)<<4;
    // Spin adds spin*32 on short screens and spin*40 otherwise before the hook is divided by 16.
    if (scHeight < 120)
    gBallddX += spin<<5;
    else
    gBallddX += (spin<<3)+(spin<<5);
    gBallddX = gBallddX>>4;
  }


  //Advance the ball down the alley; it drifts straight until the turn zone,
  //then blends into the hook.
  public void  tickRoll(int tickms, int x1)
  {
    // The roll follows two straight lines meeting at TURN_Z: x2a is the lateral position at the
    // turn, and at gBallZ 0 the first line gives back the start offset.
    gBallZ += tickms*gBalldFwd;
    int x2a = (3*(x1-((scWidth)>>1)) << 14) - gBalldX*(TURN_Z<<9);
    // Before the blend zone only the drift line applies; after it only the hook line.
    if (gBallZ < ((TURN_Z-TURN_DZ)<<8))
    {
      gBallX = x2a+((gBalldX*((TURN_Z<<8)-gBallZ))<<1);
    }
    else
    {
      if (gBallZ >= ((TURN_Z+TURN_DZ)<<8))
      {
        gBallX = x2a+((gBallddX*(gBallZ-(TURN_Z<<8)))<<1);
      }
      else
      {
        int x1a = x2a+((gBalldX*((TURN_Z<<8)-gBallZ))<<1);
        int x3a = x2a+((gBallddX*(gBallZ-(TURN_Z<<8)))<<1);
        // Inside the zone w goes from 0 at (TURN_Z-TURN_DZ)<<8 to 1.0 at (TURN_Z+TURN_DZ)<<8
        // ((60<<8)<<7/30 = 65536), cross-fading the two lines.
        int w = ((gBallZ-((TURN_Z-TURN_DZ)<<8))<<7)/TURN_DZ;
        gBallX = Mul(w,x3a)+Mul((1<<16)-w,x1a);
      }
    }
  }

  /**
   * Impact factors for a ball of this weight against pins of PIN_WEIGHT with restitution 1.0:
   * weight 28 gives a ball factor (28-7)/35 = 0.6 and a pin factor (28+28)/35 = 1.6; between two
   * pins they are 0 and 1.0.
   */
  public   void  newWeight(int ballWeight)
  {
    gCf_ball_pin_new_ball_vel = ((ballWeight<<16)-
            PIN_WEIGHT*gCf_restitution)/
            (ballWeight+PIN_WEIGHT);

    gCf_pin_pin_new_ball_vel  =((PIN_WEIGHT<<16)-PIN_WEIGHT*gCf_restitution)/
            (PIN_WEIGHT+PIN_WEIGHT);

    gCf_ball_pin_new_pin_vel  =((ballWeight<<16)+
            ballWeight*gCf_restitution)/
            (PIN_WEIGHT+ballWeight);

    gCf_pin_pin_new_pin_vel   =((PIN_WEIGHT<<16)+PIN_WEIGHT*gCf_restitution)/
            (PIN_WEIGHT+PIN_WEIGHT);
  }


  /**
   * gBallX arrives as an offset from centre and gains half the screen width; the ball goes on the
   * head pin's row, heads up the screen bent by gBallddX, and is then backed off 50 units along
   * its path.
   */
  public  void  start(int speed)
  {
    gBallX += scWidth<<15;
    gBallY = gFrontRowY << 16;
    gBallSpeed = 120000-speed;
    gBallDirX = gBallddX<<9;
    gBallDirY = -(1<<16);
    int dmag = InvMag(gBallDirX,gBallDirY);
    gBallDirX = Mul(gBallDirX,dmag);
    gBallDirY = Mul(gBallDirY,dmag);
    gBallX -= gBallDirX*50;
    gBallY -= gBallDirY*50;
  }

  public  void  draw_diamond(Graphics g, int x, int y, int r)
  {
    g.drawLine(x-r, y,x,  y+r);
    g.drawLine(x, y+r,x+r,y  );
    g.drawLine(x+r, y,x,  y-r);
    g.drawLine(x, y-r,x-r,y  );
  }

  /**
   * Draws an octagon, with diagonal corners at 0.7 r.
   */
  public  void  draw_circle(Graphics g, int x, int y, int r)
  {
    int q = (r*70/100);
    g.drawLine(x-r,y,  x-q,y+q);
    g.drawLine(x-q,y+q,x,y+r);
    g.drawLine(x,y+r,  x+q,y+q);
    g.drawLine(x+q,y+q,x+r,y  );
    g.drawLine(x+r,y,  x+q,y-q);
    g.drawLine(x+q,y-q,x,y-r);
    g.drawLine(x,y-r,  x-q,y-q);
    g.drawLine(x-q,y-q,x-r,y  );
  }

  //Map a hit direction to one of 8 fall directions.
  public  int  pinfall(int px, int py)
  {
    // Maps a hit direction in 16.16 to a fall direction 0-7: a component beyond 54000 on one axis
    // picks 6 (+x), 2 (-x), 0 (+y) or 4 (-y), otherwise the signs pick 7, 5, 1 or 3.
    int mag = 54000;
    if (px > mag)
    {
      return 6;
    }
    else if (px < -mag)
    {
      return 2;
    }
    else if (py > mag)
    {
      return 0;
    }
    else if (py < -mag)
    {
      return 4;
    }
    else if (px > 0)
    {
      if (py > 0)
      {
        return 7;
      }
      else
      {
        return 5;
      }
    }
    else
    {
      if (py > 0)
      {
        return 1;
      }
      else
      {
        return 3;
      }
    }
  }

  /**
   * Moves the ball t ms, stopping at each pin contact on the way: the nearest hit is resolved, the
   * rest of the distance continues in the new direction, and allowclip turns the ball at the lane
   * edges.
   */
  public  void  moveball(int t, int stateMS, boolean allowclip)
  {
    // Distance this tick in 16.16 pixels.
    int  pd = gBallSpeed*t>>4;
    while (pd > 0) {
      //find the first pin hit along the remaining path
      int j = -1;
      int jd = pd+1;
      int pr = BALL_RADIUS+PIN_RADIUS;
      int prr = pr*pr;
      for (int i = 0; i < 10; i++) {
        if (pins_up[i] != -1) {
          int yd = gBallY-pins_y[i];
          // Pins more than 40 pixels above the ball are skipped; pins out of play are ignored.
          if (yd <= (40<<16)) {
            int xd = gBallX-pins_x[i];
            // Solves |P + sD - C|² = r² for the 13-pixel contact radius: b = 2 D·(P-C), c = |P-C|²
            // - r², and a non-negative discriminant means the path meets the pin.
            int b = (Mul(gBallDirX,xd)+Mul(gBallDirY,yd))<<1;
            int c = Mul(xd,xd)+Mul(yd,yd)-(prr<<16);
            int d = Mul(b,b)-(c<<2);
            if (d >= 0) {
              // The smaller root is where the ball first touches; a negative root is behind it.
              int d2 = -(b+Sqrt(d))>>1;
              if ((d2 >= 0) && (d2 < jd)) {
                jd = d2;
                j = i;
              }
            }
          }
        }
      }
      if (j < 0) {
        break;
      }

      // The ball advances to the contact point before its direction changes.
      gBallX += Mul(gBallDirX,jd);
      gBallY += Mul(gBallDirY,jd);
      pd -= jd;

      // we hit a pin; change the ball direction and the pin direction

      int dx = pins_x[j]-gBallX;
      // (dx, dy) becomes the unit normal from ball to pin, and vd the share of the ball's motion
      // along it.
      int dy = pins_y[j]-gBallY;
      int dd = InvMag(dx,dy);
      dx = Mul(dd,dx);
      dy = Mul(dd,dy);
      int vd = Mul(gBallDirX,dx)+Mul(gBallDirY,dy);
      int dv = Mul(gCf_ball_pin_new_pin_vel,vd);
      pins_dx[j] = dx;
      pins_dy[j] = dy;
      // The pin moves along the normal at speed*pin factor*vd; e.g. weight 28 head-on gives the
      // pin 1.6 times the ball speed.
      pins_vel[j] = Mul(gBallSpeed,dv);
      if (pins_up[j] == 1) {
        pins_fdir[j] = (pinfall(dx,dy))<<16;
        pins_fddir[j] = 0;
        pins_frame[j] = 1;
        pins_dframe[j] = 600;

        // A standing pin starts falling, and the ball keeps its tangential part while its normal
        // part is scaled by the ball factor.
        int newdistd = Mul(gBallDirY,dx) - Mul(gBallDirX,dy);
        int newbv = Mul(gCf_ball_pin_new_ball_vel,vd);
        gBallDirX = Mul(newbv, dx) - Mul(newdistd, dy);
        gBallDirY = Mul(newbv, dy) + Mul(newdistd, dx);

        dd = InvMag(gBallDirX,gBallDirY);
        gBallDirX = Mul(gBallDirX,dd);
        gBallDirY = Mul(gBallDirY,dd);
        // The new speed averages the old one with the scaled length of the new direction; head-on
        // at weight 28 the ball keeps 0.8 of its speed.
        int vd2 = Mul(gBallSpeed,Sqrt(Mul(newdistd,newdistd)+Mul(newbv,newbv)));
        gBallSpeed = (gBallSpeed+vd2)>>1;
      }
      else if (pins_up[j] == 0) {
        // A moving pin is pushed to exactly the contact distance so it is not hit again at once,
        // its spin is quartered and a new spin added whose sign follows bit 0x20 of stateMS.
        pins_x[j] = gBallX+pr*dx;
        pins_y[j] = gBallY+pr*dy;
        pins_fddir[j] = pins_fddir[j]>>2;
        int fv = Mul(gBallSpeed,vd);
        if ((stateMS & 0x20) != 0) {
          fv = -fv;
        }
        pins_fddir[j] += fv>>4;
      }
      // Counts newly knocked pins for the vibration.
      if (pins_up[j] == 1 && gJustHit >= 0)
      {
        gJustHit++;
      }

      pins_up[j] = 0;
    }
    gBallX += Mul(pd,gBallDirX);
    gBallY += Mul(pd,gBallDirY);
    // Past 42 pixels from the centre the ball is turned toward a point 51 pixels out on that side
    // while moving up the screen.
    if (allowclip == true)
    {
      //steer back into the alley when reaching the gutter
      int dx = gBallX-((scWidth)<<15);
      if ((dx < -(42 << 16)) || (dx > (42 << 16)))
      {
        int u = 102;
        if (dx < -(42<<16))
        {
          u = -u;
        }
        gBallDirX = (((scWidth)+u)<<15)-gBallX;
        gBallDirX = gBallDirX>>3;
        gBallDirY = -(1<<16);
        int dmag = InvMag(gBallDirX,gBallDirY);
        gBallDirX = Mul(gBallDirX,dmag);
        gBallDirY = Mul(gBallDirY,dmag);
      }
    }
  }


  /**
   * Moves knocked pin i for t ms: advances its fall frame and rotation, resolves contacts with
   * other pins in play along the way, then applies friction and the lane-edge turn.
   */
  public  void  movepin(int i, int t, int stateMS, boolean allowclip)
  {
    // Distance this tick in 16.16 pixels; dr is the 42-pixel lane half-width.
    int  pd = pins_vel[i]*t>>4;
    int dr = 42<<16;
    // The fall animation runs only once started, and stops at frame 3.0.
    if (pins_up[i] == 0 && pins_frame[i] != 0) {
      pins_frame[i] += pins_dframe[i]*t;
    }
    if (pins_frame[i] > (3<<16))
    {
      pins_frame[i] = 3<<16;
    }
    // Rotation keeps the fall direction within 0..8<<16.
    int old_fdir = pins_fdir[i];
    pins_fdir[i] += (pins_fddir[i]>>4)*t;
    if (pins_fdir[i] < 0)
    {
      pins_fdir[i] += 8<<16;
    }
    if (pins_fdir[i] >= (8<<16))
    {
      pins_fdir[i] -= 8<<16;
    }
    while (pd > 0) {
      int ps1 = 11;
      int ps2 = ps1 + 4;
      int ps1s = ps1*ps1;
      int ps2s = ps2*ps2;
      int nps = ps1;
      int j = -1;
      // Pins removed from play (-1) are skipped. The pin itself has zero distance and is ignored
      // because only d2 >= 0 ahead of it counts, and it is not tested as touching itself.
      int jd = pd+1;
      for (int i2 = 0; i2 < 10; i2++) {
        if (pins_up[i2] >= 0) {
          int edy = pins_y[i]-pins_y[i2];
          // Only pins within 40 pixels on both axes are tested.
          if (edy <= (40<<16) && edy >= -(40<<16)) {
            int edx = pins_x[i]-pins_x[i2];
            if (edx <= (40<<16) && edx >= -(40<<16)) {
              // Same quadratic as moveball with c pre-scaled by 4: contact radius 11 pixels
              // against a standing pin and 15 against a fallen one.
              int b = (Mul(pins_dx[i],edx)+Mul(pins_dy[i],edy))<<1;
              int dist = (Mul(edx,edx)+Mul(edy,edy))<<2;
              int c;
              if (pins_up[i2] == 1) {
                c = dist-(ps1s<<18);
              }
              else {
                c = dist-(ps2s<<18);
              }
              int d = Mul(b,b)-c;
              if (d >= 0) {
                int d2 = -(b+Sqrt(d))>>1;
                if ((d2 >= 0) && (d2 < jd)) {
                  jd = d2;
                  j = i2;
                  if (pins_up[i2] == 1) {
                    nps = ps1;
                  }
                  else {
                    nps = ps2;
                  }
                }
              }
              // Besides the path test, a pin lying within PIN_LENGTH of another is checked for
              // toppling onto it.
              if (j != i2 && i2 != i) {
                //a falling pin touching another pin
                int aex = edx >> 16;
                int aey = edy >> 16;
                if (aex < 0) {
                  aex = -aex;
                }
                if (aey < 0) {
                  aey = -aey;
                }
                // The offset is sorted into one of 16 sectors by its angle and quadrant, then
                // shifted back one.
                if ((aex < PIN_LENGTH) && (aey < PIN_LENGTH) && ((aex+aey) < PIN_LENGTH_DIAG)) {
                  int subdir;
                  if (aex > aey) {
                    if (aex > aey<<1) {
                      subdir = 3;
                    }
                    else {
                      subdir = 2;
                    }
                  }
                  else if ((aex<<1) > aey) {
                    subdir = 1;
                  }
                  else {
                    subdir = 0;
                  }
                  if (edy >= 0) {
                    if (edx < 0) {
                      subdir ^= 3;
                      subdir += 12;
                    }
                  }
                  else {
                    if (edx >= 0) {
                      subdir ^= 3;
                      subdir += 4;
                    }
                    else {
                      subdir += 8;
                    }
                  }
                  subdir--;
                  if (subdir < 0) {
                    subdir = 15;
                  }
                  // When pin i is falling toward that sector, its direction steps one eighth
                  // against its rotation and the rotation reverses at a quarter strength.
                  if ((pins_fdir[i]>>16) == (subdir>>1)) {
                    boolean  pinroll = false;
                    if (pins_fddir[i] > 0) {
                      pins_fdir[i] -= 1<<16;
                      if (pins_fddir[i] > 2000) {
                        pinroll = true;
                      }
                    }
                    else {
                      pins_fdir[i] += 1<<16;
                      if (pins_fddir[i] < -2000) {
                        pinroll = true;
                      }
                    }
                    if (pins_fdir[i] < 0) {
                      pins_fdir[i] += 8<<16;
                    }
                    if (pins_fdir[i] >= (8<<16)) {
                      pins_fdir[i] -= 8<<16;
                    }
                    pins_fddir[i] = -pins_fddir[i]>>2;
                    // A fast rotation (above 2000 either way) also knocks a standing neighbour,
                    // which falls across the offset with spin from stateMS's low byte and no
                    // slide.
                    if (pinroll == true && pins_up[i2] == 1)
                    {
                      pins_fdir[i2] = (pinfall(edy,-edx))<<16;
                      pins_fddir[i2] = stateMS & 0xff;
                      pins_frame[i2] = 1;
                      pins_dframe[i2] = 1000;
                      pins_vel[i2] = 0;
                      pins_up[i2] = 0;
                    }
                  }
                }
              }
            }
          }
        }
      }
      if (j < 0) {
        break;
      }
      // Pin i advances to the contact point.
      pins_x[i] += Mul(pins_dx[i],jd);
      pins_y[i] += Mul(pins_dy[i],jd);
      pd -= jd;

      // we hit a pin or a loose pin; change the
      // pin direction(s)

      int dx = (pins_x[j]-pins_x[i])/nps;
      // Dividing the offset by the contact radius gives a unit normal, e.g. (11<<16, 0) over 11 is
      // (1.0, 0).
      int dy = (pins_y[j]-pins_y[i])/nps;
      int vd = Mul(pins_dx[i],dx)+Mul(pins_dy[i],dy);
      pins_dx[j] = dx;
      pins_dy[j] = dy;
      pins_vel[j] = Mul(pins_vel[i],vd);
      // A standing pin that is hit falls toward the hit, with spin half or three quarters of its
      // new speed (by stateMS bit 3), signed by bit 5 and divided by 8; both pins animate at rate
      // 1000.
      if (pins_up[j] == 1) {
        pins_fdir[j] = (pinfall(dx,dy))<<16;
        int fdirs;
        if ((stateMS&(1<<3)) != 0) {
          fdirs = pins_vel[j]>>1;
        }
        else {
          fdirs = pins_vel[j]-(pins_vel[j]>>2);
        }
        if ((stateMS&(1<<5)) != 0) {
          fdirs = -fdirs;
        }
        pins_fddir[j] = fdirs>>3;
        pins_frame[j] = 1;
        pins_dframe[j] = 1000;
        pins_dframe[i] = 1000;
      }

      // Pin i keeps only its tangential motion: direction along the tangent scaled by distd, speed
      // multiplied by distd.
      int distd = Mul(pins_dy[i],dx)-Mul(pins_dx[i],dy);
      pins_dx[i] = -Mul(distd,dy);
      pins_dy[i] = Mul(distd,dx);
      pins_vel[i] = Mul(pins_vel[i],distd);
      if ((stateMS&(1<<6)) != 0) {
        pins_fddir[i] = pins_fddir[i]>>2;
      }
      if (pins_up[j] == 1 && gJustHit >= 0)
      {
        gJustHit++;
      }

      pins_up[j] = 0;
    }

    pins_x[i] += Mul(pd,pins_dx[i]);
    pins_y[i] += Mul(pd,pins_dy[i]);
    // Friction removes 30 per ms, down to 0.
    pins_vel[i] -= 30*t;
    if (pins_vel[i] < 0)
    {
      pins_vel[i] = 0;
    }

    // Spin decays by t toward 0 without crossing it.
    if (pins_fddir[i] != 0) {
      if (pins_fddir[i] > 0) {
        pins_fddir[i] -= t;
        if (pins_fddir[i] < 0)
        {
          pins_fddir[i] = 0;
        }
      }
      else {
        pins_fddir[i] += t;
        if (pins_fddir[i] > 0)
        {
          pins_fddir[i] = 0;
        }
      }
    }

    // Past 42 pixels from the centre the pin is shifted an eighth of the way toward a point 51
    // pixels out on that side.
    if (allowclip == true)
    {
      //bounce back into the alley when reaching the gutter
      int dx = (pins_x[i]-((scWidth)<<15));
      if ((dx < -dr) || (dx > dr))
      {
        int u = 102;
        if (dx < -dr)
        {
          u = -u;
        }
        // The new direction is (dx, -speed) normalised; the speed keeps its share along it.
        dx = (((scWidth)+u)<<15)-pins_x[i] >> 3;
        int velo = -pins_vel[i];
        pins_x[i] += dx;
        int dmag = InvMag(dx,velo);
        int ndx = Mul(dx,dmag);
        int ndy = Mul(velo,dmag);
        pins_vel[i] = Mul(pins_vel[i],Mul(ndx,pins_dx[i])+
                Mul(ndy,pins_dy[i]));
        pins_dx[i] = ndx;
        pins_dy[i] = ndy;
        // The fall direction is nudged toward its mirror image, and spin and speed lose extra
        // amounts.
        int fd = pins_fdir[i];
        int fdirs;
        if ((fd >= (2<<16)) && (fd < (6<<16))) {
          fdirs = (4<<16) - fd;
        }
        else {
          if (fd > (4<<16)) {
            fd -= 8<<16;
          }
          fdirs = -fd;
        }
        pins_fddir[i] += fdirs>>3;
        if (pins_fddir[i] != 0) {
          if (pins_fddir[i] > 0) {
            pins_fddir[i] -= t<<5;
            if (pins_fddir[i] < 0)
            {
              pins_fddir[i] = 0;
            }
          }
          else {
            pins_fddir[i] += t<<5;
            if (pins_fddir[i] > 0)
            {
              pins_fddir[i] = 0;
            }
          }
        }

        pins_vel[i] -= 30*t;
        if (pins_vel[i] < 0)
        {
          pins_vel[i] = 0;
        }
      }
    }

  }


  //Place the pins in their rack; unless retainup, also stand them all up again.
  public  void  setup_pins(boolean retainup)
  {
    // Without retainup every pin is stood up with no fall state.
    if (!retainup) {
      for (int i = 0; i < 10; i++) {
        pins_up[i] = 1;
        pins_frame[i] = 0;
        pins_dframe[i] = 0;
        pins_fdir[i] = 0;
        pins_fddir[i] = 0;
      }
    }
    // cx is the lane centre; the rack spots are built once, from the screen width at the first
    // call.
    int cx = (scWidth)>>1;
    int dxh = 12;
    gFrontRowY = 73;
    // Head pin 0 at (cx, 73); pins 1-2 at ±12 on y 52; 3-5 at -24, 0, +24 on y 31; 6-9 at ±12 and
    // ±36 on y 10.
    if (pinlocs == null)
    {
      pinlocs = new int[20];
      pinlocs[0] = cx;
      pinlocs[1] = gFrontRowY;
      pinlocs[2] = cx-dxh;
      pinlocs[3] = gFrontRowY-PIN_SPACING_V;
      pinlocs[4] = cx+dxh;
      pinlocs[5] = gFrontRowY-PIN_SPACING_V;
      pinlocs[6] = cx-PIN_SPACING_H;
      pinlocs[7] = gFrontRowY-PIN_SPACING_V*2;
      pinlocs[8] = cx;
      pinlocs[9] = gFrontRowY-PIN_SPACING_V*2;
      pinlocs[10] = cx+PIN_SPACING_H;
      pinlocs[11] = gFrontRowY-PIN_SPACING_V*2;
      pinlocs[12] = cx-(PIN_SPACING_H+dxh);
      pinlocs[13] = PIN_BACKROW_V;
      pinlocs[14] = cx-dxh;
      pinlocs[15] = PIN_BACKROW_V;
      pinlocs[16] = cx+dxh;
      pinlocs[17] = PIN_BACKROW_V;
      pinlocs[18] = cx+(PIN_SPACING_H+dxh);
      pinlocs[19] = PIN_BACKROW_V;
    }

    // Positions reset to the rack spots whether or not the pins were kept up.
    for (int i = 0; i < 10; i++)
    {
      pins_x[i] = pinlocs[i*2+0]<<16;
      pins_y[i] = pinlocs[i*2+1]<<16;
    }
  }

public  void  drawball(Graphics dst, Image[] preloads)
{
  // Without the ball image an octagon outline is drawn instead.
  if (preloads[0]==null)
  {
    dst.setColor(0, 0, 0);
    draw_circle(dst, gBallX>>16,gBallY>>16,BALL_RADIUS);
  }
  else
  {
    int x = (gBallX>>16)-BALL_RADIUS;
    int y = (gBallY>>16)-BALL_RADIUS;
    int clip_x = x;
    //rolling animation frame from the y position
    x -= ((-y>>3)&7)<<4;
    // The ball strip changes frame every 8 pixels of y in 8 steps of 16 pixels, and the clip shows
    // one 16x16 frame, trimmed at the top of the screen and above the command bar.
    if (y < 0)
    {
      dst.setClip(clip_x, 0, BALL_RADIUS<<1, (BALL_RADIUS<<1)+y);
    }
    else
    {
      int w = scHeight - y;
      if (w > (BALL_RADIUS<<1))
      {
        w = (BALL_RADIUS<<1);
      }
      dst.setClip(clip_x, y, BALL_RADIUS<<1, w);
    }
    dst.drawImage(preloads[0],x, y,Graphics.TOP|Graphics.LEFT);
  }
}


  public  void  drawpin(Graphics dst, int pin, Image[] preloads)
  {
    int x = (pins_x[pin]>>16)-12;
    int y = (pins_y[pin]>>16)-12;
    // A fallen pin (frame 1.0 or more) uses the falling sprites; otherwise the standing pin is
    // drawn centred.
    if (pins_frame[pin] >= (1<<16)) {
      // The direction is rounded to the nearest eighth; 4-7 use the second sheet and 0-3 the
      // first.
      int fdir = pins_fdir[pin]+(1<<15);
      fdir = (fdir>>16)&7;
      int frame = (pins_frame[pin]>>16)-1;
      Image spr;
      if (fdir >= 4)
      {
        spr = preloads[11];
      }
      else
      {
        spr = preloads[10];
      }

      if (spr==null) {
        dst.setColor(0, 0, 0);
        draw_circle(dst, x, y, PIN_RADIUS);
      }
      else
      {
        int px = pins_x[pin]>>16;
        int py = pins_y[pin]>>16;
        // Row = frame-1 + 3*(direction&3) picks the gPinTab entry; e.g. direction 5.6 rounds to 6
        // and frame 2.0 gives row 1+3*2 = 7, drawing the sheet at px-132 inside a 24x24 clip at
        // px-12.
        int idx = frame + 3*(fdir&3);
        int cx = px-gPinTab[idx][2];
        int ix = px-gPinTab[idx][0];
        y = py-gPinTab[idx][1];
        int wdt = gPinTab[idx][4];
        int hyt = gPinTab[idx][5];

        if (y < 0)
        {
          dst.setClip(cx, 0, wdt, hyt+y);
        }
        else
        {
          dst.setClip(cx, y, wdt, hyt);
        }
        dst.drawImage(spr, ix, y, Graphics.TOP|Graphics.LEFT);
      }
    }
    else {
      // The standing sprite is drawn at (px-5, py-5).
      if (preloads[1]==null) {
        dst.setColor(0, 0, 0);
        draw_circle(dst, (pins_x[pin]>>16),(pins_y[pin]>>16),PIN_RADIUS);
      }
      else
      {
        dst.setClip(0, 0, scWidth, scHeight);
        dst.drawImage(preloads[1],x+7, y+7,Graphics.TOP|Graphics.LEFT);
      }
    }
  }

  //16.16 fixed point math

  public static int Mul(int a, int b)
  {
    // 16.16 multiply with a 64-bit product; e.g. Mul(3<<16, 1<<15) = 98304, i.e. 1.5.
    return (int)((long) a * b >> 16);
  }

  //****************************************************************************

  public static int Div(int a, int b)
  {
    // 16.16 divide through a 64-bit dividend; b must not be 0.
    return  (int) (((long) a << 32) / b >> 16);
  }

  /**
   * Reciprocal of the vector's length, used to normalise directions.
   */
  public static int InvMag(int dirx, int diry)
  {
    return Div(ONE,Sqrt(Mul(dirx,dirx)+Mul(diry,diry)));
  }

  /**
   * Integer part and two truncated decimals; e.g. 81920 gives "1.25".
   */
  public static String FPToString(int fp)
  {
    int mag = fp;
    if (mag < 0)
    {
      mag = -fp;
    }
    return ""+
            ((fp)>>16)+
            "."+
            (((mag)*10>>16)%10)+
            ""+
            (((mag)*100>>16)%10);
  }

  //****************************************************************************

  public static int Sqrt(int a)
  {
    // Newton iteration for a 16.16 square root, starting at (a+1)/2 with 8 steps; e.g. Sqrt(4<<16)
    // gives 2<<16.
    int   b = ((a+ONE)>>1);
    for (int i = 0; i < 8; i++) {
      b = (b+Div(a,b))>>1;
    }
    return  b;
  }

  //****************************************************************************

  public static int  round(int num)
  {
    // Rounds a 16.16 value to a whole number, halves away from zero; e.g. 2.5 becomes 3.0 and -2.5
    // becomes -3.0.
    if (num > 0)
    {
      if ((num & 0x8000) != 0)
      {
        num = ((num+0x10000)>>16)<<16;
      }
      else
      {
        num = (num>>16)<<16;
      }
    }
    else
    {
      num = -num;
      if ((num & 0x8000) != 0)
      {
        num = ((num+0x10000)>>16)<<16;
      }
      else
      {
        num = (num>>16)<<16;
      }
      num = -num;
    }
    return num;
  }

  //****************************************************************************

public static int  Sin(int f)
{
	// Angles in (π/2, 2π) are folded to [0, π/2] with sin(π-f), -sin(f-π) and -sin(2π-f), and an
	// odd polynomial is evaluated in 16.16.
	int dir = 1;
        if ((f > PI_OVER_2) && (f <= PI)) {
          f = PI - f;
        }
        else {
          if ((f > PI) && (f <= (PI + PI_OVER_2))) {
            f = (f-PI);
            dir = -1;
          }
          else {
            if (f > PI + PI_OVER_2) {
              f = PI + PI - f;
              dir = -1;
            }
          }
        }
        int  f2 = Mul(f,f);
        int r = Mul(SK1,f2);
        r -= SK2;
        r = Mul(r,f2);
        r += ONE;
        return dir*Mul(r,f);
}

/**
 * Folds like Sin, using -cos(π-f), -cos(f-π) and cos(2π-f), then evaluates an even polynomial.
 */
public static int  Cos(int f)
{
	int dir = 1;

        if ((f > PI_OVER_2) && (f <= PI)) {
          f = PI - f;
          dir = -1;
        }
        else {
          if ((f > PI_OVER_2) && (f <= (PI + PI_OVER_2))) {
            f = (f-PI);
            dir = -1;
          }
          else {
            if (f > PI + PI_OVER_2) {
              f = PI + PI - f;
            }
          }
        }
        int  f2 = Mul(f,f);
        int r = Mul(CK1,f2);
        r -= CK2;
        r = Mul(r,f2);
        return (r+ONE)*dir;
}

/**
 * Odd polynomial in 16.16 with no range folding.
 */
public static int  Tan(int f)
{
        int  f2 = Mul(f,f);
        int r = Mul(TK1,f2);
        r += TK2;
        r = Mul(r,f2);
        return Mul(r+ONE,f);
}

/**
 * Odd polynomial in 16.16.
 */
public static int  ArcTan(int f)
{
	int f2 = Mul(f,f);
	int r = Mul(1365,f2);
        r -= 5579;
	r = Mul(r,f2);
        r += 11805;
	r = Mul(r,f2);
        r -= 21646;
        return  Mul(Mul(r,f2)+65527,f);
}

/**
 * Computed as π/2 minus a square-root-weighted polynomial; f must not exceed 1.0 for Sqrt(ONE-f).
 */
public static int  ArcSin(int f)
{
  int rad = Sqrt(ONE-f);
  int r = Mul(AS1,f);
  r += AS2;
  r = Mul(r,f);
  r -= AS3;
  return (PI_OVER_2 - Mul(rad,Mul(r,f)+(AS4)));
}

/**
 * The square-root-weighted polynomial that ArcSin subtracts from π/2; f must not exceed 1.0.
 */
public static int  ArcCos(int f)
{
  int rad = Sqrt(ONE-f);
  int r = Mul(AS1,f);
  r += AS2;
  r = Mul(r,f);
  r -= AS3;
  return Mul(rad,Mul(r,f)+(AS4));
}

/**
 * Result of process_help: up to 100 wrapped lines, font_height as the row pitch (font height plus
 * 2) and text_height as the largest scroll offset handle_SHOW_TEXT allows.
 */
class TScrolling_Lines
{
	public String[] lines;
	public  int      num_lines = 0;
	public  int      font_height = 0;
	public  int      text_height = 0;

	TScrolling_Lines()
	{
        text_height = 0;
		font_height = 0;
		num_lines = 0;
		lines = new String[100];
	}
}

}
