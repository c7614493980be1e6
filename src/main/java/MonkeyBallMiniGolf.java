/*
 * Runs a tile-based mini golf game on a MIDP canvas. The constructor loads tuning values, trig
 * tables and saved progress, init and destroy load and release each top-level state's resources,
 * and tick and paint advance and draw the intro logos, the menus or a hole in play. Menus are a
 * chain of m_menuState screens; each one refills the shared MENU_LINES array and reinitialises the
 * single Panel, and choosing a character switches to the game state. In a hole, m_gamestate steps
 * through a camera tour, the ball drop with the banana hand-out, aiming, a power gauge and
 * rolling. Rolling moves a fixed-point ball, resolves walls through the tile property map, adds
 * ramp and booster pushes from applyHeight, and collects bananas, targets and warps. Scores per
 * mode and hole live in current and best tables, which loadSettings and saveSettings read and
 * write in one fixed order, and the end of a hole feeds them to result screens before play returns
 * to the menus.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MonkeyBallMiniGolf extends MonkeyBallMiniGolfCanvas {

    /**
     * Fixed-point format used throughout: a value v stands for v / 1024, so FIX_ONE is 1.0 and x
     * << FIX_SHIFT turns whole pixels or units into fixed-point.
     */
    private static final int FIX_SHIFT = 10;
    private static final int FIX_ONE = 1 << FIX_SHIFT;

    /**
     * Holes per course. The score tables and the hole-select menu have this many entries; the
     * front half uses holes 1 to 5 and the back half uses holes 6 to 10.
     */
    private static final int MAX_HOLES = 10;
    /**
     * Characters 0 to 3 index the per-character tuning arrays, CHARACTER_FILENAME and the head
     * images.
     */
    private static final int MAX_CHARACTERS = 4;

    /**
     * Top-level states passed to setState, init and destroy. tick and paint switch on
     * m_currentState, which holds one of these.
     */
    private static final int STATE_INTRO = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_GAME = 2;

    /**
     * Menu screens held in m_menuState. gotoMenu builds the panel for each one, and tick reads the
     * panel result separately for each screen.
     */
    private static final int MENUSTATE_SPLASH = 0;
    private static final int MENUSTATE_MAINMENU = 1;
    private static final int MENUSTATE_OPTIONS = 2;
    private static final int MENUSTATE_GAMEMODE = 3;
    private static final int MENUSTATE_NEWCONTINUE = 4;
    private static final int MENUSTATE_AREYOUSURE = 5;
    private static final int MENUSTATE_HOLESELECT = 6;
    private static final int MENUSTATE_HOLEINFO = 7;
    private static final int MENUSTATE_CHARACTER_SELECT = 8;
    private static final int MENUSTATE_CHARACTER_INFO = 9;
    private static final int MENUSTATE_GAMEMODE_HS = 10;
    private static final int MENUSTATE_HIGHSCORE = 11;
    private static final int MENUSTATE_NOSCORE = 12;
    private static final int MENUSTATE_INGAME = 13;

    /**
     * Tells the shared yes/no prompt what it is confirming; tick branches on this for both
     * answers.
     */
    private static final int AREYOUSURESTATE_NEWGAME = 0;
    private static final int AREYOUSURESTATE_ABORTGAME = 1;
    private static final int AREYOUSURESTATE_QUITAPP = 2;

    /**
     * Item indices compared with the value from m_panel.tick. They follow the order in which
     * gotoMenu writes MENU_LINES for that screen.
     */
    private static final int MENUMAIN_PLAY = 0;
    private static final int MENUMAIN_OPTIONS = 1;
    private static final int MENUMAIN_EXIT = 2;

    private static final int MENUOPTIONS_AUDIO = 0;
    private static final int MENUOPTIONS_INSTRUCTIONS = 1;
    private static final int MENUOPTIONS_HIGHSCORE = 2;
    private static final int MENUOPTIONS_BACK = 3;

    private static final int MENUGAMEMODE_FULLCOURSE = 0;
    private static final int MENUGAMEMODE_FRONTHALF = 1;
    private static final int MENUGAMEMODE_BACKHALF = 2;
    private static final int MENUGAMEMODE_PRACTICE = 3;
    private static final int MENUGAMEMODE_BACK = 4;

	/**
	 * The back item follows the ten hole lines, so a panel result of 0 to 9 is a hole and 10 is
	 * back.
	 */
	private static final int MENUHOLESELECT_BACK = 10;

    private static final int MENUNEWCONTINUE_CONTINUE = 0;
    private static final int MENUNEWCONTINUE_NEW = 1;
    private static final int MENUNEWCONTINUE_BACK = 2;

    /**
     * The title line is item 0, so yes and no are items 1 and 2.
     */
    private static final int MENUAREYOUSURE_TITLE = 0;
    private static final int MENUAREYOUSURE_YES = 1;
    private static final int MENUAREYOUSURE_NO = 2;

	private static final int MENUCHARACTER_SELECT_AIAI = 0;
    private static final int MENUCHARACTER_SELECT_MEEMEE = 1;
    private static final int MENUCHARACTER_SELECT_BABY = 2;
    private static final int MENUCHARACTER_SELECT_GONGON = 3;
    private static final int MENUCHARACTER_SELECT_BACK = 4;

    /**
     * Phases of a hole in play, held in m_gamestate. MENU and LOOK keep the phase to return to in
     * m_prev_gamestate. No phase uses the value 11.
     */
    private static final int GAMESTATE_VIEWLEVEL = 0;
    private static final int GAMESTATE_ENTERLEVEL = 1;
    private static final int GAMESTATE_EXITLEVEL = 2;
    private static final int GAMESTATE_AIM = 3;
    private static final int GAMESTATE_SHOOT = 4;
    private static final int GAMESTATE_ROLL = 5;
    private static final int GAMESTATE_MENU = 6;
    private static final int GAMESTATE_LOOK = 7;
    private static final int GAMESTATE_GAMEOVER = 8;
    private static final int GAMESTATE_HOLERESULT = 9;
    private static final int GAMESTATE_SCOREPROGRESS = 10;
    private static final int GAMESTATE_MAXPOWER = 12;

    private static final int MENUGAME_CONTINUE = 0;
    private static final int MENUGAME_LOOK = 1;
    private static final int MENUGAME_EXIT = 2;

    /**
     * Game modes index the first dimension of the four score tables and of m_modeprogress. They
     * match the game mode menu items one for one, so the item index is the mode.
     */
    private static final int GAMEMODE_FULLCOURSE = 0;
    private static final int GAMEMODE_FRONTHALF = 1;
    private static final int GAMEMODE_BACKHALF = 2;
    private static final int GAMEMODE_PRACTICE = 3;

    private static final int MAX_GAMEMODES = 4;

	/**
	 * Arrow flags passed to Panel.init. They are separate bits and can be combined, as ARROW_VERT
	 * and ARROW_HORZ show.
	 */
	public static final int ARROW_NONE = 0;
    public static final int ARROW_UP = 1;
    public static final int ARROW_DOWN = 2;
    public static final int ARROW_LEFT = 4;
    public static final int ARROW_RIGHT = 8;
    public static final int ARROW_VERT = ARROW_UP | ARROW_DOWN;
    public static final int ARROW_HORZ = ARROW_LEFT | ARROW_RIGHT;

    /**
     * Map cells are 16 by 16 pixels. That is why pixel coordinates become cell indices with >> 4
     * and in-cell offsets with & 0xf.
     */
    private static final int TILE_X = 16;
    private static final int TILE_Y = 16;

    /**
     * Graphics tiles are three cells wide. m_map_tiles therefore holds one byte per three columns,
     * and the tileset image is a row of 48-pixel-wide tiles.
     */
    private static final int METATILE_X = TILE_X * 3;
    private static final int METATILE_Y = TILE_Y;

    /**
     * Layout of a graphics tile byte: the low six bits are the tile number and the two top bits
     * are flip flags.
     */
    private static final int TILEMASK_TILENR = 0x3f;
    private static final int TILEMASK_FLIPX = 1 << 6;
    private static final int TILEMASK_FLIPY = 1 << 7;


    /**
     * The property byte uses the same layout. Bits 0 to 5 choose the collision or height behaviour
     * below, bit 6 mirrors it left to right and bit 7 top to bottom. applyCollision and
     * applyHeight undo a mirror by turning an in-cell offset o into 15 - o.
     */
    private static final int PROPMASK_TILENR = 0x3f;
    private static final int PROPMASK_FLIPX = 1 << 6;
    private static final int PROPMASK_FLIPY = 1 << 7;

    /**
     * Property numbers stored in the map's property bytes. tick tests only SOLID; applyCollision
     * and applyHeight handle the rest.
     */
    private static final int PROPERTY_BLANK = 0;
    private static final int PROPERTY_SOLID = 1;

    /**
     * Horizontal ramps span two cells. RAMP1 and RAMP3 read the first 16 entries of
     * HRAMP_HEIGHT_TABLE, and RAMP2 and RAMP4 read the last 16.
     */
    private static final int PROPERTY_HORZ_RAMP1 = 3;
    private static final int PROPERTY_HORZ_RAMP2 = 4;

    private static final int PROPERTY_HORZ_RAMP3 = 5;
    private static final int PROPERTY_HORZ_RAMP4 = 6;

    private static final int PROPERTY_BUMPER_TOPLEFT = 8;
    private static final int PROPERTY_BUMPER_BOTTOM = 9;
    private static final int PROPERTY_BUMPER_LEFT = 10;
    private static final int PROPERTY_TOPLEFT_SMALL = 11;
    private static final int PROPERTY_TOPLEFT_BIG = 12;
    private static final int PROPERTY_BOTTOM_HALF = 13;
    private static final int PROPERTY_LEFT_HALF = 14;

    /**
     * Diagonal ramps 16 to 24 share CRAMP_HEIGHT_TABLE. applyHeight shifts the table index for
     * each number by TABLE_OFFSETS[property - 16].
     */
    private static final int PROPERTY_TILTED_RAMP16 = 16;
    private static final int PROPERTY_TILTED_RAMP17 = 17;
    private static final int PROPERTY_TILTED_RAMP18 = 18;
    private static final int PROPERTY_TILTED_RAMP19 = 19;
    private static final int PROPERTY_TILTED_RAMP20 = 20;
    private static final int PROPERTY_TILTED_RAMP21 = 21;
    private static final int PROPERTY_TILTED_RAMP22 = 22;
    private static final int PROPERTY_TILTED_RAMP23 = 23;
    private static final int PROPERTY_TILTED_RAMP24 = 24;

    /**
     * Booster cells push the ball with SPEEDUPFORCE, to the right or downwards, with the direction
     * mirrored by the flip bits.
     */
    private static final int PROPERTY_SPEEDUP_RIGHTC = 25;
    private static final int PROPERTY_SPEEDUP_RIGHT = 26;
    private static final int PROPERTY_SPEEDUP_DOWNC = 27;
    private static final int PROPERTY_SPEEDUP_DOWN = 28;

    /**
     * The ball picks up a banana when it is within this many pixels of the banana's map point. The
     * test compares squared distances.
     */
    private static final int BANANA_RADIUS = 12;
    /**
     * Bananas are stored by their top-left corner, which is the map point minus these offsets. The
     * pickup test adds the offsets back, and the shadow is drawn BANANA_SHADOW_OFFSET_Y below the
     * corner.
     */
    private static final int BANANA_OFFSET_X = 7;
    private static final int BANANA_OFFSET_Y = 10;
    private static final int BANANA_SHADOW_OFFSET_Y = 17 - 3;

    /**
     * Size of one ball frame in balls.png. The camera also uses it to centre the view on the ball.
     */
    private static final int BALL_X = 12;
    private static final int BALL_Y = 12;
    /**
     * Frames in each rolling-direction row of balls.png. animateBall wraps m_ballFrame within
     * MAX_BALL_FRAMES_FIX, the fixed-point form.
     */
    private static final int MAX_BALL_FRAMES = 12;

    private static final int MAX_BALL_FRAMES_FIX = MAX_BALL_FRAMES * FIX_ONE;

    /**
     * The sprite position is the ball point minus these offsets; the shadow goes
     * BALL_SHADOW_OFFSET_Y below the sprite.
     */
    private static final int BALL_OFFSET_X = BALL_X / 2;
    private static final int BALL_OFFSET_Y = 9;
    private static final int BALL_SHADOW_OFFSET_Y = 9;

    /**
     * Radius in pixels for each target type, indexed by Target.type. A target is stored by its
     * top-left corner, which is the centre minus the radius.
     */
    private static final int TARGET_RADIUS[] = { 10, 10};

    /**
     * Warp size in pixels. A stored warp corner is the centre minus half the size, and tick adds
     * the half back to find the centre.
     */
    private static final int WARP_X = 24;
    private static final int WARP_Y = 24;

    /**
     * applyCollision uses these to place a ball beside a wall: STEP_X + 3 = 7 and STEP_X + 5 = 9
     * pixels into the cell.
     */
    private static final int STEP_X = 4;
    private static final int STEP_Y = STEP_X;

    /**
     * Height of the power gauge and how far above the ball it is drawn.
     */
    private static final int GAUGE_Y = 8;
    private static final int GAUGE_OFFSET_Y = 16;

    /**
     * Power runs from 0 to 100 percent in fixed-point, which is 0 to 102400.
     */
    private static final int MAX_BALL_POWER = 100 << FIX_SHIFT;

    /**
     * Ramp push is RAMPFORCE_OFF + |height change| * RAMPFORCE_MUL. These values and the speed
     * limits below are not final, because the constructor can replace them with application
     * properties.
     */
    private static int RAMPFORCE_MUL = 1240;
    private static int RAMPFORCE_OFF = 1600;
    private static int SPEEDUPFORCE = 5 << FIX_SHIFT;

    /**
     * The MIN_BALL_SPEED and SPEEDUPFORCE defaults are already fixed-point, and their properties
     * are taken as they are. MAX_BALL_SPEED and MIN_BUMPER_SPEED hold whole values that the
     * constructor shifts up. A rolling speed below MIN_BALL_SPEED is snapped to zero.
     */
    private static int MIN_BALL_SPEED = 5 << FIX_SHIFT;
    private static int MAX_BALL_SPEED = 150;
    /**
     * Extra slowdown per millisecond while the ball is over a target or a warp, added on top of
     * friction.
     */
    private static int BALL_SLOWDOWN_TARGET = 50;
    private static int MIN_BUMPER_SPEED = 50;

    /**
     * Per-character tuning, indexed by m_character: the gauge step per millisecond, the top shot
     * speed (shifted to fixed-point in the constructor), friction per millisecond, and speed
     * multipliers out of 1024 for wall hits and bumper hits.
     */
    private static final int[] BALL_POWER_STEP = { 60, 40, 40, 80 };
    private static final int[] MAX_SHOT_SPEED = { 135, 125, 115, 150 };
    private static final int[] BALL_SLOWDOWN = { 20, 20, 17, 23 };
    private static final int[] BALL_SLOWDOWN_COLLISION = { 850, 900, 900, 800 };
    private static final int[] BALL_SLOWDOWN_BUMPER_COLLISION = { 1400, 1400, 1400, 1400 };

    /**
     * Camera pan per millisecond in fixed-point pixels, about 78 pixels per second. ARROW_LENGTH
     * is the distance in pixels of the farthest aim dot.
     */
    private static final int LOOK_SPEED = 80;
    private static final int ARROW_LENGTH = 25;

    /**
     * Slots in m_imgObject; an object's type indexes it.
     */
    private static final int MAX_OBJECTS = 10;

    private static final int SOUND_BALLFALL = 0;
    private static final int SOUND_BOOST = 1;
    private static final int SOUND_COLLISION = 2;
    private static final int SOUND_BANANAPICKUP = 3;
    private static final int SOUND_HITBUMPER = 4;
    private static final int SOUND_LOSE = 5;
    private static final int SOUND_WIN = 6;
    private static final int SOUND_MAXPOWER = 7;

    private static final int MAX_SOUNDS = 8;

    /**
     * Scoring: 10 points for each unused banana, a target bonus by type, and a stroke score that
     * starts at 100 and drops by STROKE_SCORE for each extra stroke.
     */
    private static final short BANANA_SCORE = 10;
    private static final short TARGET_SCORE[] = { 100, 150 };
    private static final short STROKE_SCORE = 10;


    /**
     * Blimp drift in fixed-point pixels per millisecond, about 24 pixels per second.
     */
    private static final int BLIMP_SPEED = 25;


    /**
     * Ramp height profiles in pixels, indexed by in-cell offset. applyHeight subtracts the entry
     * from the ball's height offset, and the change in height drives the push.
     */
    private static final byte HRAMP_HEIGHT_TABLE[] = { 0, 0, 0, 0, 1, 1, 1, 2,
            2, 3, 3, 4, 5, 6, 6, 7, 8, 9, 10, 10, 11, 12, 13, 13, 14, 14, 15, 15,
            16, 16, 16, 16 };
    private static final byte CRAMP_HEIGHT_TABLE[] = { 0, 0, 0, 0, 1, 1, 1, 1,
            1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8,
            8, 9, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 15, 16, 17, 18, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Bob offsets in pixels for bananas and look-mode arrows. m_hopFrame walks through them at
     * HOP_ANIM_FPS.
     */
    private static final byte HOP_ANIM[] = { 0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 2,
            2, 1, 1 };
    /**
     * Animation frames are fixed-point. Each tick adds ms * FPS, so 15 per millisecond is about
     * 14.6 frames per second. The length times FIX_ONE is the end point; 14 entries give 14336.
     */
    private static final int HOP_ANIM_FRAMES = HOP_ANIM.length * FIX_ONE;
    private static final int HOP_ANIM_FPS = 15;

    /**
     * Vertical pixel offsets applied while the ball drops into the hole. The same table is reused
     * for each banana that drops onto the ball.
     */
    private static final short[] ENTERLEVEL_ANIM = {-500, -500, -500, -500, -500, -500, -500, -500, -400, -300, -200, -125, -100, -75, -40, -20, 0,
                    -10, -15, -18, -15, -5, 0, -5, -8, -5, 0, -2, -3, -2, 0,};
    private static final int ENTERLEVEL_ANIM_FRAMES = ENTERLEVEL_ANIM.length * FIX_ONE;
    private static final int ENTERLEVEL_ANIM_FPS = 15;
    /**
     * Every banana drop after the first restarts at entry 10 instead of 0, so those drops are
     * shorter.
     */
    private static final short ENTERLEVEL_BANANA_START = 10 * FIX_ONE;

    /**
     * Offsets for the small bounces played after a hole is completed.
     */
    private static final short[] EXITLEVEL_ANIM = {-2, -3, -2, 0, -2, -3, -2, 0, -2, -3, -2, 0, -2, -3, -2, 0, -2, -3, -2, 0};

    private static final int EXITLEVEL_ANIM_FRAMES = EXITLEVEL_ANIM.length * FIX_ONE;
    private static final int EXITLEVEL_ANIM_FPS = 15;


    /**
     * Aim turning speed in fixed-point angle units per millisecond. Holding a key raises the step
     * by AIM_STEP every 100 ms, up to AIM_STEP_MAX.
     */
    private static final int AIM_STEP = 20;
    private static final int AIM_STEP_MAX = 200;


    /**
     * Resource name stem for each character, used to build the head image paths.
     */
    private static final String[] CHARACTER_FILENAME = new String[]{"aiai","meemee","baby","gongon"};
    

    /**
     * Shared line buffer that each menu and result screen fills before Panel.init. Its 20 slots
     * cover the 11 hole-select lines.
     */
    private static final String[] MENU_LINES = new String[]{
    	"","","","","","","","","","","","","","","","","","","",""
    };

    /**
     * Record name and version passed to the base class's settings load and save.
     */
    private static final String SETTINGS_NAME = "MB_SETTINGS";
    private static final int SETTINGS_TYPE = 0;

    /**
     * Logo images shown one after another on the intro screen.
     */
    private static final String[] INTRO = { "/m/sega.png"};

    private Font m_font;
    private Image[] m_logos;
    /**
     * Index into m_logos, and how many milliseconds that logo has been shown.
     */
    private int m_currentLogo;
    private int m_currentLogoTime;

    /**
     * m_prevMenuState lets the quit prompt return to the screen it was opened from.
     */
    private int m_menuState;
	private int m_prevMenuState;
    private int m_areyousurestate;

	/**
	 * Set when a hole is entered. It is cleared on entering the game mode menu and on leaving the
	 * course-total high score page. It decides whether back from hole info or character select
	 * asks to abort.
	 */
	private boolean m_gameStarted;


    private Image m_imgClouds;
    private Image m_imgBlimb;
    private Image m_imgLogoMB;
    private Image m_imgLogoMG;

    /**
     * Blimp x position in fixed-point pixels.
     */
    private int m_blimbX;

    private boolean m_sound_on;

    /**
     * Selected mode, hole number and character. The hole is 1-based; 0 means the course total on
     * the high score screen.
     */
    private byte m_gamemode;
    private byte m_hole;
    private byte m_character;

    /**
     * Next hole to play in each mode; 1 on a fresh save.
     */
    private byte[] m_modeprogress = new byte[MAX_GAMEMODES];
    /**
     * Best and current scores, with the character that made each one, per mode and per hole index
     * hole - 1.
     */
    private short[][] m_highscoreScore = new short[MAX_GAMEMODES][MAX_HOLES];
    private byte[][] m_highscoreCharacter = new byte[MAX_GAMEMODES][MAX_HOLES];
    private short[][] m_currentScore = new short[MAX_GAMEMODES][MAX_HOLES];
    private byte[][] m_currentCharacter = new byte[MAX_GAMEMODES][MAX_HOLES];

    private Panel m_panel;

    /**
     * Head images per character, used in the menus. In a hole, init refills m_imgHeadNormal with
     * four images of the chosen character.
     */
    private Image[] m_imgHeadNormal = new Image[MAX_CHARACTERS];
    private Image[] m_imgHeadBlink = new Image[MAX_CHARACTERS];
    private Image[] m_imgArrow = new Image[4];

    private int m_theme;

    /**
     * m_sx and m_sy are the view's scroll position in whole pixels. m_lx and m_ly are the
     * fixed-point camera used by the level tour and look mode.
     */
    private int m_sx;
    private int m_sy;
    private int m_lx;
    private int m_ly;

    /**
     * Visible map area: the map size in pixels, capped at the screen size.
     */
    private int m_viewWidth;
    private int m_viewHeight;

    /**
     * Map size in 16-pixel cells. readMapFile adds any padding rows to m_map_y.
     */
    private int m_map_x;
    private int m_map_y;
    private int m_difficulty;
    private int m_tileset;
    private int m_num_of_bananas;
    private int m_num_of_targets;
    private int m_num_of_warps;
    private int m_num_of_objects;

    private int m_prev_gamestate;
    private int m_gamestate;
    /**
     * m_ball_x and m_ball_y are in fixed-point pixels. A tick moves the ball ms * m_ball_speed >>
     * 20 pixels along m_ball_angle.
     */
    private int m_ball_x;
    private int m_ball_y;
    private int m_ball_speed;
    private int m_ball_power;
    private int m_ball_power_step;
    private int m_ballFrame;
    /**
     * Height offset in pixels, 0 or negative, taken from the height map and ramps. Drawing and the
     * camera add it to y.
     */
    private int m_ball_y_offset;
    /**
     * Push from ramps and boosters. applyHeight sets it, and the roll step mixes it into the
     * ball's motion on the next tick.
     */
    private int m_external_speed;
    /**
     * Bananas held. Each stroke spends one and each pickup adds one; with none left and the ball
     * at rest, the hole ends.
     */
    private int m_bananas_left;
    /**
     * Bananas still to hand out during the entry animation, read from the hole file.
     */
    private int m_bananas_start;
    /**
     * Ticks until the next blink; the blink image shows while this is below 3.
     */
    private int m_blink_frame;
    private int m_strokes;
    private int m_enterLevelFrame;
    private int m_enterLevelBananaFrame;
    private int m_enterLevelBananaFrameMax;
    /**
     * Aim state: the current turning step, the fixed-point angle, the key being held and when the
     * step last grew.
     */
    private int m_aimStep;
    private int m_aimAngle;
    private int m_aim_key;
    /**
     * Leg of the level tour: 0 right, 1 down, 2 left, 3 up.
     */
    private int m_view_direction;
    private int m_maxPowerFrame;
    private int m_totalScore;
    private int m_strokeScore;
    private int m_bananaScore;
    private int m_targetScore;
    private int m_oldHighScore;

    /**
     * Ball direction as a byte angle, 256 to a full turn. x follows the sine table at angle + 64
     * and y the negated sine, so on screen 0 is right, 64 up, 128 left and 192 down.
     */
    private byte m_ball_angle;
    /**
     * The aim to restore for the next shot. It starts from the value in the hole file.
     */
    private byte m_last_aim_angle;
    private byte m_external_angle;

    private int m_hopFrame;
    private long m_aim_time;
    /**
     * m_warped stops the ball from being caught by a warp again until it leaves
     * m_warp_destination.
     */
    private boolean m_hole_completed;
    private boolean m_warped;
    private int m_warp_destination;

    /**
     * Map layers: graphics tiles (one byte per three cells), properties (one byte per cell) and
     * heights (four 2-bit values per byte).
     */
    private byte m_map_tiles[];
    private byte m_map_prop[];
    private byte m_map_height[];
    private Sprite m_sprTiles;
    private Image m_imgShadow;
    private Image m_imgTiles;

    /**
     * Number of 48-pixel tiles in the tileset image.
     */
    private int m_nTiles;

    private Image m_imgWarp;
    private Image m_imgBananas;

    private Image[] m_imgAim = new Image[3];
    private Image[] m_imgAimShadow = new Image[3];
    private Image m_imgTarget[] = new Image[2];

    private Sprite m_sprMonkey;



    private Image[] m_imgObject = new Image[MAX_OBJECTS];

    /**
     * Level items as Target records. x and y place the item for hit tests, and dy places it for
     * drawing.
     */
    private Target[] m_Targets;
    private Target[] m_Warps;
    private Target[] m_Bananas;
    private Target[] m_Objects;

    /**
     * m_sin10 holds the sine of each byte angle scaled by FIX_ONE. m_acos10 maps fixed-point -1 to
     * 1 (at index v + 1024) back to a byte angle. The constructor loads both.
     */
    private short[] m_sin10 = new short[256];
    private byte[] m_acos10 = new byte[2048 + 1];
    private int[] m_sounds = new int[MAX_SOUNDS];
    private String m_selectLabelString;
    private String m_backLabelString;
    /**
     * Sounds that sfx.preloadSounds loads when a hole starts; PRELOADED_GETBANANA indexes this
     * list.
     */
    public static final String[] preloadedFilenames = new String[]
    {
        "/a/getbanana.mid",
    };
    public static final int PRELOADED_GETBANANA = 0;

    public static final int VIBRATION_TIME = 100;
    public SFX2 sfx = new SFX2();

    /**
     * Loads the arrow images, the per-character and global tuning, the trig tables and the saved
     * settings, then starts the intro. A missing image or table file is printed and skipped, which
     * leaves those entries unset.
     */
    public MonkeyBallMiniGolf(MonkeyBallMiniGolfMidlet midlet, int width,
            int height) {
        super(midlet, width, height);

        Runtime.getRuntime().gc();

        try {
            m_imgArrow[0] = Image.createImage("/arrow_up.png");
            m_imgArrow[1] = Image.createImage("/arrow_down.png");
            m_imgArrow[2] = Image.createImage("/arrow_left.png");
            m_imgArrow[3] = Image.createImage("/arrow_right.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each tuning key has the character number 1 to 4 appended, so POWERSTEP1 tunes character
        // 0.
        for (int i = 0; i < MAX_CHARACTERS; i++) {
            BALL_POWER_STEP[i] = getIntProperty(
                    "POWERSTEP" + (i + 1),
                    BALL_POWER_STEP[i]);

            // Converted to fixed-point here; the shot speed and gauge width rely on that.
            MAX_SHOT_SPEED[i] = getIntProperty(
                    "MAXSPEED" + (i + 1),
                    MAX_SHOT_SPEED[i])
                    << FIX_SHIFT;

            BALL_SLOWDOWN[i] = getIntProperty(
                    "FRICTION" + (i + 1),
                    BALL_SLOWDOWN[i]);

            BALL_SLOWDOWN_COLLISION[i] = getIntProperty(
                    "COLLISION" + (i + 1),
                    BALL_SLOWDOWN_COLLISION[i]);

            BALL_SLOWDOWN_BUMPER_COLLISION[i] = getIntProperty(
                    "BUMPERCOLLISION" + (i + 1),
                    BALL_SLOWDOWN_BUMPER_COLLISION[i]);
        }

        MIN_BALL_SPEED = getIntProperty(
                "MINSPEED",
                MIN_BALL_SPEED);

        MAX_BALL_SPEED = getIntProperty(
                "MAXSPEED",
                MAX_BALL_SPEED)
                << FIX_SHIFT;

        BALL_SLOWDOWN_TARGET = getIntProperty(
                "TARGETFRICTION",
                BALL_SLOWDOWN_TARGET);

        MIN_BUMPER_SPEED = getIntProperty(
                "MINBUMPERSPEED",
                MIN_BUMPER_SPEED)
                << FIX_SHIFT;

        RAMPFORCE_MUL = getIntProperty(
                "RAMPFORCE_MUL",
                RAMPFORCE_MUL);

        RAMPFORCE_OFF = getIntProperty(
                "RAMPFORCE_OFF",
                RAMPFORCE_OFF);

        SPEEDUPFORCE = getIntProperty(
                "SPEEDUPFORCE",
                SPEEDUPFORCE);

        m_hopFrame = 0;

        // The soft-key labels are fetched once and shared by the panel and the in-game drawing.
        m_selectLabelString = Local.getText(Local.MENU_SELECT);
        m_backLabelString = Local.getText(Local.MENU_BACK);
        m_panel = new Panel(this,m_imgArrow,m_selectLabelString,m_backLabelString);

        Runtime.getRuntime().gc();

        m_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL);

        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream("/sin10.dat");
            dis = new DataInputStream(is);

            for (int i = 0; i < 256; ++i) {
                m_sin10[i] = dis.readShort();
            }

            is.close();

            is = getClass().getResourceAsStream("/acos10.dat");
            dis = new DataInputStream(is);
            // acos10.dat fills all 2049 bytes; readFully throws EOFException if the file is
            // shorter.
            dis.readFully(m_acos10, 0, m_acos10.length);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        is = null;
        dis = null;

        // With no saved record, play starts with sound on, every mode at hole 1 and all scores at
        // zero.
        if (!loadSettings(SETTINGS_NAME, SETTINGS_TYPE)) {
            m_sound_on = true;

            for (int i = 0; i < MAX_GAMEMODES; ++i) {
                m_modeprogress[i] = 1;
                for (int j = 0; j < MAX_HOLES; ++j) {
                    m_highscoreScore[i][j] = 0;
                    m_highscoreCharacter[i][j] = 0;
                    m_currentScore[i][j] = 0;
                    m_currentCharacter[i][j] = 0;
                }
            }
        }

        // The audio setting is applied before any music starts.
        sfx.setAudioEnabled(m_sound_on);
        Runtime.getRuntime().gc();

        setState(STATE_INTRO, false);
        // The splash has no case in gotoMenu, so this only sets m_menuState. The menu state
        // reached after the intro therefore opens on the splash.
        gotoMenu(MENUSTATE_SPLASH);
        Runtime.getRuntime().gc();
    }

    /**
     * Returns the application property as an int, or defvalue when the property is missing or not
     * a number. Integer.parseInt throws NumberFormatException in both cases.
     */
    private int getIntProperty(String name, int defvalue) {
        int res = defvalue;
        try {
            res = Integer.parseInt(m_midlet.getAppProperty(name));
        } catch (NumberFormatException nfe) {
        }
        return res;
    }

    /**
     * Switches the menu screen. It records the old screen in m_prevMenuState, writes the new
     * screen's lines into MENU_LINES and reinitialises m_panel. A screen without a case, such as
     * the splash, only changes m_menuState.
     */
    private void gotoMenu(int menu) {
	
	    m_prevMenuState = m_menuState;
        m_menuState = menu;
		
        switch (menu) {
            case MENUSTATE_MAINMENU:
                MENU_LINES[0] = Local.getText(Local.MENUMAIN_START);
                MENU_LINES[1] = Local.getText(Local.MENUMAIN_OPTIONS);
                MENU_LINES[2] = Local.getText(Local.MENUMAIN_EXIT);
                m_panel.init(MENU_LINES, 3, 3, true, ARROW_VERT, false,
                        0, false, true, false);
                break;
            case MENUSTATE_OPTIONS:
                MENU_LINES[0] = Local.getText(m_sound_on ? Local.MENUOPTIONS_AUDIO_ON
                        : Local.MENUOPTIONS_AUDIO_OFF);
                MENU_LINES[1] = Local.getText(Local.MENUOPTIONS_INSTRUCTIONS);
                MENU_LINES[2] = Local.getText(Local.MENUOPTIONS_HIGHSCORE);
                MENU_LINES[3] = Local.getText(Local.MENU_BACK);
                m_panel.init(MENU_LINES, 4, 4, true, ARROW_VERT, false,
                        0, true, true, true);
                break;
            case MENUSTATE_GAMEMODE:
                // Opening the mode menu clears m_gameStarted, then falls through to share the mode
                // list with the high score mode menu.
                m_gameStarted = false;
            case MENUSTATE_GAMEMODE_HS:
                MENU_LINES[0] = Local.getText(Local.MENUGAMEMODE_FULL);
                MENU_LINES[1] = Local.getText(Local.MENUGAMEMODE_FRONTHALF, 5);
                MENU_LINES[2] = Local.getText(Local.MENUGAMEMODE_BACKHALF, 5);
                MENU_LINES[3] = Local.getText(Local.MENUGAMEMODE_PRACTICE);
                MENU_LINES[4] = Local.getText(Local.MENU_BACK);
                m_panel.init(MENU_LINES, 5, 5, true, ARROW_VERT, false,
                        0, true, true, true);
                break;
            case MENUSTATE_NEWCONTINUE:
                MENU_LINES[0] = Local.getText(Local.MENUNEWCONTINUE_CONTINUE);
                MENU_LINES[1] = Local.getText(Local.MENUNEWCONTINUE_NEWGAME);
                MENU_LINES[2] = Local.getText(Local.MENU_BACK);
                m_panel.init(MENU_LINES, 3, 3, true, ARROW_VERT, false,
                        0, true, true, true);
                break;
            case MENUSTATE_AREYOUSURE:
                MENU_LINES[0] = Local.getText(Local.MENUAREYOUSURE_TITLE);
                MENU_LINES[1] = Local.getText(Local.MENUAREYOUSURE_YES);
                MENU_LINES[2] = Local.getText(Local.MENUAREYOUSURE_NO);
                m_panel.init(MENU_LINES, 3, 3, true, ARROW_VERT, true,
                        0, false, true, true);
                break;
            case MENUSTATE_HOLESELECT:
                for (int i = 0; i < MAX_HOLES; ++i) {
                    MENU_LINES[i] = Local.getText(Local.MENUHOLEINFO_HOLE, i + 1);
                }
                MENU_LINES[MENUHOLESELECT_BACK] = Local.getText(Local.MENU_BACK);
                m_panel.init(MENU_LINES, 11, 5, true, ARROW_VERT, false,
                        0, true, true, true);
                m_panel.setActiveItem(m_hole - 1);
                break;
            case MENUSTATE_HOLEINFO:
                // The header read sets m_bananas_start and m_difficulty for the info lines. The
                // difficulty is added to the first difficulty text id to pick its label.
                readMapFileHeader(m_hole);

                MENU_LINES[0] = Local.getText(Local.MENUHOLEINFO_HOLE, m_hole);
                MENU_LINES[1] = Local.getText(Local.MENUHOLEINFO_BANANAS, m_bananas_start);
                MENU_LINES[2] = Local.getText(Local.MENUHOLEINFO_EASY + m_difficulty);
                m_panel.init(MENU_LINES, 3, 3, false, ARROW_NONE, false,
                        0, false, true, true);
                break;
            case MENUSTATE_CHARACTER_SELECT:
                MENU_LINES[0] = Local.getText(Local.MENUCHARACTER_AIAI);
                MENU_LINES[1] = Local.getText(Local.MENUCHARACTER_MEEMEE);
                MENU_LINES[2] = Local.getText(Local.MENUCHARACTER_BABY);
                MENU_LINES[3] = Local.getText(Local.MENUCHARACTER_GONGON);
                MENU_LINES[4] = Local.getText(Local.MENU_BACK);
                m_panel.init(MENU_LINES, 5, 5, true, ARROW_VERT | ARROW_RIGHT, false,
                        1, true, true, true);
                // The panel opens on the current character; hole info resets it to 0 before coming
                // here.
                m_panel.setActiveItem(m_character);
                break;
            case MENUSTATE_CHARACTER_INFO:
                // first text id of each character's five info lines
                short[] stringOffset = { Local.MENUCHARACTER_INFO_AIAI_1, Local.MENUCHARACTER_INFO_MEEMEE_1,
                        Local.MENUCHARACTER_INFO_BABY_1, Local.MENUCHARACTER_INFO_GONGON_1 };

                // Info text ids are consecutive, five per character, starting at that character's
                // first id.
                for (int i = 0; i < 5; ++i) {
                    MENU_LINES[i] = Local.getText(stringOffset[m_character] + i);
                }

                m_panel.init(MENU_LINES, 5, 5, false, ARROW_LEFT, false,
                        0, false, true, true);
                break;
            case MENUSTATE_HIGHSCORE:
                // Hole 0 is the course total page that prepareHighscore sets up; holes 1 to 10
                // show that hole's best score.
                if (m_hole == 0) {
                    MENU_LINES[0] = Local.getText(Local.HIGHSCORE_TOTAL, m_totalScore);
                    MENU_LINES[1] = "";
                    m_panel.init(MENU_LINES, 2, 2, false, ARROW_VERT, false,
                            1, false, true, true);
                } else {

                    short score = m_highscoreScore[m_gamemode][m_hole - 1];

                    MENU_LINES[0] = Local.getText(Local.HIGHSCORE_HOLE, m_hole);
                    MENU_LINES[1] = Local.getText(Local.HIGHSCORE_SCORE, score);

                    m_panel.init(MENU_LINES, 2, 2, false, ARROW_VERT, false,
                            3, false, true, true);
                }
                break;
            case MENUSTATE_NOSCORE:
                MENU_LINES[0] = Local.getText(Local.HIGHSCORE_NOHIGHSCORE);
                MENU_LINES[1] = "";
                m_panel.init(MENU_LINES, 2, 2, false, ARROW_NONE, false,
                        1, false, true, true);
                break;
            case MENUSTATE_INGAME:
                MENU_LINES[0] = Local.getText(Local.MENUGAME_CONTINUE);
                MENU_LINES[1] = Local.getText(Local.MENUGAME_LOOK);
                MENU_LINES[2] = Local.getText(Local.MENUGAME_EXIT);
                m_panel.init(MENU_LINES, 3, 3, true, ARROW_VERT, false,
                        0, false, true, true);
                break;
            default:
        }
    }

    /**
     * Loads what a top-level state needs and pairs with destroy, which drops the same references.
     * For the game state it reads the hole file first, because the sprite position, the tile image
     * and the aim all depend on values that file sets.
     */
    public final void init(int state) throws IOException {
        m_blink_frame = 0;

        switch (state) {
            case STATE_INTRO:
                // One image per intro logo, shown from the first.
                m_logos = new Image[INTRO.length];
                for (int i = 0; i < INTRO.length; ++i) {
                    m_logos[i] = Image.createImage(INTRO[i]);
                }
                m_currentLogo = 0;
                m_currentLogoTime = 0;
                break;
            case STATE_MENU:
                Runtime.getRuntime().gc();

                m_imgClouds = Image.createImage("/m/clouds.png");
                m_imgBlimb = Image.createImage("/m/blimb.png");
                m_imgLogoMB = Image.createImage("/m/logo1.png");
                m_imgLogoMG = Image.createImage("/m/logo2.png");


            	for(int i = 0; i < MAX_CHARACTERS; i++)
                {
                	m_imgHeadNormal[i] = Image.createImage("/h/" + CHARACTER_FILENAME[i] + "0.png");
                    m_imgHeadBlink[i] = Image.createImage("/h/" + CHARACTER_FILENAME[i] + "1.png");
                }

                // Preloaded game sounds are released before the menu theme starts.
                sfx.stopSound();
                sfx.unloadPreloadedSounds();
                sfx.choosePlayer("/a/theme.mid","audio/midi",-1,100);
                sfx.playSound();

                // The blimp starts mid-screen and tick moves it left.
                m_blimbX = (m_width / 2) << FIX_SHIFT;
				
            	Runtime.getRuntime().gc();
                break;

            case STATE_GAME:

            	Runtime.getRuntime().gc();

                // Per-hole counters start at zero; bananas arrive during the entry animation.
                m_bananas_left = 0;
                m_strokes = 0;
                m_targetScore = 0;
                m_totalScore = 0;

                m_hole_completed = false;
                // readMapFile must run before the sprite and tile loads below, which use the ball
                // start and m_tileset it sets.
                readMapFile(m_hole);

                sfx.preloadSounds(preloadedFilenames, 
                    "audio/midi");

                m_sprMonkey = new Sprite(Image.createImage("/balls.png"),
                        BALL_X, BALL_Y);
                m_sprMonkey.setPosition((m_ball_x >> FIX_SHIFT) - BALL_OFFSET_X,
                        (m_ball_y >> FIX_SHIFT) - BALL_OFFSET_Y,
                        m_ball_y_offset);

                // Tileset images are numbered from 1. The image width divided into 48-pixel tiles
                // gives m_nTiles.
                m_imgTiles = Image.createImage("/tiles" + (m_tileset + 1) + ".png");
                m_nTiles = m_imgTiles.getWidth() / METATILE_X;


                m_imgBananas = Image.createImage("/banana.png");
                m_imgShadow = Image.createImage("/shadow.png");

                for (int i = 0; i < 3; ++i) {
                    m_imgAim[i] = Image.createImage("/aim_ball" + (i + 1) + ".png");
                    m_imgAimShadow[i] = Image.createImage("/aim_ball" + (i + 1) + "_shadow.png");
                }

                // Reuses m_imgHeadNormal for the chosen character's four in-game head images.
                // paint draws slot 0, and slot 1 over it while blinking.
                for(int i = 0; i < 4; i++)
                {
                	m_imgHeadNormal[i] = Image.createImage("/h/" + CHARACTER_FILENAME[m_character] + "" + i + ".png");
                }

                // Object images are numbered from 0 and loaded until the first missing one,
                // because Image.createImage throws IOException for a missing resource. Later slots
                // stay null and paint skips them.
                try {
                    for (int i = 0; i < MAX_OBJECTS; ++i) {
                        m_imgObject[i] = Image.createImage("/object" + i + ".png");
                    }
                } catch (IOException e) {
                }

                m_hopFrame = 0;

                m_view_direction = 0;

                m_imgTarget[0] = Image.createImage("/target1.png");
                m_imgTarget[1] = Image.createImage("/target2.png");

                m_imgWarp = Image.createImage("/warp1.png");

                // Puts the ball into the aim set-up with power and push cleared. m_gamestate is
                // then overridden below so the tour runs first.
                setupAim();

                m_enterLevelFrame = 0;
                m_enterLevelBananaFrame = 0;

                // The banana drop ends one frame after the first zero entry of ENTERLEVEL_ANIM,
                // where the drop lands. That entry is 16, so the limit is 17 << 10 = 17408.
                for (int i = 0; i < ENTERLEVEL_ANIM.length; i++) {
                    if (ENTERLEVEL_ANIM[i] == 0) {
                        m_enterLevelBananaFrameMax =
                                ((i + 1) << FIX_SHIFT);

                        break;
                    }
                }

                // The tour starts at the top-left corner, heading right.
                m_sx = 0;
                m_sy = 0;
                m_lx = 0;
                m_ly = 0;

                m_gameStarted = true;
                
                m_gamestate = GAMESTATE_VIEWLEVEL;
                
                Runtime.getRuntime().gc();

                break;
            default:
                return;
        }
    }

    /**
     * Drops the references init made for a state so the images can be collected. The game case
     * also releases the map layers and level items and calls the sprite's destructor.
     */
    public final void destroy(int state) {
        switch (state) {
            case STATE_INTRO:
                for (int i = 0; i < m_logos.length; ++i) {
                    m_logos[i] = null;
                }
                m_logos = null;
                break;
            case STATE_MENU:
            	Runtime.getRuntime().gc();

                m_imgClouds = null;
                m_imgBlimb = null;
                m_imgLogoMB = null;
                m_imgLogoMG = null;
                for (int i = 0; i < MAX_CHARACTERS; ++i) {
                    m_imgHeadNormal[i] = null;
                    m_imgHeadBlink[i] = null;
                }

                sfx.stopSound();

                Runtime.getRuntime().gc();

                break;
            case STATE_GAME:
            	Runtime.getRuntime().gc();
            	
                for (int i = 0; i < m_num_of_bananas; ++i) {
                    m_Bananas[i] = null;
                }
                m_Bananas = null;

                m_imgTarget[0] = null;
                m_imgTarget[1] = null;

                for (int i = 0; i < 10; ++i) {
                    m_imgWarp = null;
                }

                for (int i = 0; i < m_num_of_objects; ++i) {
                    m_Objects[i] = null;
                }
                m_Objects = null;

                for (int i = 0; i < m_num_of_targets; ++i) {
                    m_Targets[i] = null;
                }
                m_Targets = null;

                m_imgWarp = null;

                for (int i = 0; i < m_num_of_warps; ++i) {
                    m_Warps[i] = null;
                }
                m_Warps = null;

                m_imgTiles = null;


                m_sprMonkey.destructor();
                m_sprMonkey = null;

                for (int i = 0; i < 3; ++i) {
                    m_imgAim[i] = null;
                    m_imgAimShadow[i] = null;
                }

                for (int i = 0; i < 4; ++i) {
                    m_imgHeadNormal[i] = null;
                }
                
                m_imgBananas = null;
                
                m_imgShadow = null;

                m_map_tiles = null;
                m_map_prop = null;
                m_map_height = null;
                
                sfx.stopSound();

                Runtime.getRuntime().gc();
                
                System.out.println("free after game-destroy="
                        + Runtime.getRuntime().freeMemory());
                
                break;
            default:
                break;
        }
    }


    /**
     * Advances one frame by ms milliseconds. m_keyClick holds keys pressed this frame and
     * m_keyPress keys held down; KEY_FIRE1 selects, KEY_FIRE2 goes back and KEY_LOOK opens the look
     * view.
     */
    public final void tick(int ms) {
        switch (m_currentState) {
            case STATE_INTRO:
                m_currentLogoTime += ms;
                // Each logo shows for 3 s, or until fire is pressed after half a second. After the
                // last logo, the menu state starts.
                if (m_currentLogoTime > 3000
                        || (m_currentLogoTime > 500 && (m_keyClick & KEY_FIRE1) > 0)) {
                    m_currentLogoTime = 0;
                    if (m_currentLogo == m_logos.length - 1) {
                        setState(STATE_MENU, false);
                    } else {
                        ++m_currentLogo;
                    }
                }
                break;
            case STATE_MENU:
                // The blimp drifts left at BLIMP_SPEED and reappears at the right edge once its
                // whole width has left the screen on the left.
                m_blimbX -= ms * BLIMP_SPEED;
                if (m_blimbX < (-m_imgBlimb.getWidth()) << FIX_SHIFT) {
                    m_blimbX = (m_width << FIX_SHIFT);
                }
                switch (m_menuState) {
                    case MENUSTATE_SPLASH:
                        // The splash waits for fire to open the main menu; back asks whether to
                        // quit.
                        if ((m_keyClick & KEY_FIRE1) != 0)
                        {
                            gotoMenu(MENUSTATE_MAINMENU);
                        }
                        else if ((m_keyClick & KEY_FIRE2) != 0) {
                            m_areyousurestate = AREYOUSURESTATE_QUITAPP;
                            gotoMenu(MENUSTATE_AREYOUSURE);
                        }
                        break;
                    case MENUSTATE_MAINMENU:
                        switch (m_panel.tick(m_keyClick)) {
                            case MENUMAIN_PLAY:
                                gotoMenu(MENUSTATE_GAMEMODE);
                                break;
                            case MENUMAIN_OPTIONS:
                                gotoMenu(MENUSTATE_OPTIONS);
                                break;
                            case MENUMAIN_EXIT:
                                m_areyousurestate = AREYOUSURESTATE_QUITAPP;
                                gotoMenu(MENUSTATE_AREYOUSURE);
                                break;
                            // A panel result of -2 is handled as back here and in the other
                            // screens below.
                            case -2:
                                gotoMenu(MENUSTATE_SPLASH);
                                break;
                            default:
                                break;
                        }
                        break;
                    case MENUSTATE_OPTIONS:
                        switch (m_panel.tick(m_keyClick)) {
                            case MENUOPTIONS_AUDIO:
                                // Toggling audio restarts the theme so the change is heard at
                                // once, rebuilds the options lines to show the new setting, and
                                // saves.
                                m_sound_on = !m_sound_on;
                                sfx.setAudioEnabled(m_sound_on);

                                sfx.stopSound();
                                sfx.choosePlayer("/a/theme.mid",
                                        "audio/midi",
                                        -1,
                                        100);
                                sfx.playSound();

                                gotoMenu(MENUSTATE_OPTIONS);

                                saveSettings(SETTINGS_NAME, SETTINGS_TYPE);
                                break;
                            case MENUOPTIONS_INSTRUCTIONS:

                                // The instruction text is filled with the device's names for the
                                // left, right and fire keys.
                                m_midlet.showInstructions(
                                        Local.getText(Local.INSTRUCTIONS_TITLE),
                                        Local.getTextWithParams(Local.INSTRUCTIONS_TEXT,
                                        new String[]{
                                            getKeyName(getKeyCode(Canvas.LEFT)),
                                            getKeyName(getKeyCode(Canvas.RIGHT)),
                                            getKeyName(getKeyCode(Canvas.FIRE))
                                        }),
                                        Local.getText(Local.MENU_BACK));
                                break;
                            case MENUOPTIONS_HIGHSCORE:
                                gotoMenu(MENUSTATE_GAMEMODE_HS);
                                break;
                            case -2:
                            case MENUOPTIONS_BACK:
                                gotoMenu(MENUSTATE_MAINMENU);
                                break;
                            default:
                                break;
                        }
                        break;
                    case MENUSTATE_GAMEMODE:
                        int gamemodemenu = m_panel.tick(m_keyClick);

                        switch (gamemodemenu) {
                            case -2:
                                gotoMenu(MENUSTATE_MAINMENU);
                                break;
                            case MENUGAMEMODE_BACK:
                                gotoMenu(MENUSTATE_MAINMENU);
                                break;
                            case MENUGAMEMODE_FULLCOURSE:
                            case MENUGAMEMODE_FRONTHALF:
                            case MENUGAMEMODE_BACKHALF:
                            case MENUGAMEMODE_PRACTICE:
                                // The mode equals the item index, and the stored progress decides
                                // the route. A fresh mode (progress 1) goes straight to hole info,
                                // a mode in progress offers continue or new game, and practice
                                // opens hole select.
                                m_gamemode = (byte) (gamemodemenu - MENUGAMEMODE_FULLCOURSE);

                                m_hole = m_modeprogress[m_gamemode];

                                if (m_gamemode != GAMEMODE_PRACTICE) {
                                    if (m_hole == 1)
                                    {
                                        // Back-half progress of 1 becomes hole 6.
                                        if (m_hole == 1 && m_gamemode == GAMEMODE_BACKHALF) {
                                            m_hole += 5;
                                        }
                                        gotoMenu(MENUSTATE_HOLEINFO);
                                    } else {
                                        gotoMenu(MENUSTATE_NEWCONTINUE);
                                    }
                                } else {
                                    gotoMenu(MENUSTATE_HOLESELECT);
                                }
                                break;
                            default:
                        }
                        break;
                    case MENUSTATE_NEWCONTINUE:
                        switch (m_panel.tick(m_keyClick)) {
                            case MENUNEWCONTINUE_CONTINUE:
                                gotoMenu(MENUSTATE_HOLEINFO);
                                break;
                            case MENUNEWCONTINUE_NEW:
                                m_areyousurestate = AREYOUSURESTATE_NEWGAME;
                                gotoMenu(MENUSTATE_AREYOUSURE);
                                break;
                            case -2:
                            case MENUNEWCONTINUE_BACK:
                                gotoMenu(MENUSTATE_GAMEMODE);
                                break;
                            default:
                                break;
                        }
                        break;
                    case MENUSTATE_AREYOUSURE:

                        switch (m_panel.tick(m_keyClick)) {
                            case MENUAREYOUSURE_YES:
                                switch (m_areyousurestate) {
                                    case AREYOUSURESTATE_NEWGAME:
                                        // A new game restarts the mode at its first hole, clears
                                        // its current scores and saves. The best scores are kept.
                                        m_hole = (byte) (m_gamemode == GAMEMODE_BACKHALF ? 6 : 1);
                                        m_modeprogress[m_gamemode] = (byte) m_hole;
                                        for (int i = 0; i < MAX_HOLES; ++i) {
                                            m_currentScore[m_gamemode][i] = 0;
                                            m_currentCharacter[m_gamemode][i] = 0;
                                        }
                                        gotoMenu(MENUSTATE_HOLEINFO);
                                        saveSettings(SETTINGS_NAME, SETTINGS_TYPE);
                                        break;
                                    case AREYOUSURESTATE_ABORTGAME:
                                        gotoMenu(MENUSTATE_MAINMENU);
                                        break;
                                    case AREYOUSURESTATE_QUITAPP:
                                        sfx.stopSound();
                                        m_midlet.quit();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -2:
                            case MENUAREYOUSURE_NO:
                                switch (m_areyousurestate) {
                                    case AREYOUSURESTATE_NEWGAME:
                                        gotoMenu(MENUSTATE_NEWCONTINUE);
                                        break;
                                    case AREYOUSURESTATE_ABORTGAME:
                                        gotoMenu(MENUSTATE_HOLEINFO);
                                        break;
                                    case AREYOUSURESTATE_QUITAPP:
                                        // m_prevMenuState is the screen the prompt was opened
                                        // from, because entering the prompt recorded it.
                                        gotoMenu(m_prevMenuState);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case MENUSTATE_HOLESELECT:
                        int holeselect = m_panel.tick(m_keyClick);
                        switch (holeselect) {
                            case MENUHOLESELECT_BACK:
                            case -2:
                                gotoMenu(MENUSTATE_GAMEMODE);
                                break;
                            // -1 is ignored.
                            case -1:
                                break;
                            default:
                                // Items 0 to 9 are holes 1 to 10.
                                m_hole = (byte) (holeselect + 1);
                                gotoMenu(MENUSTATE_HOLEINFO);
                                break;
                        }
                        break;

                    case MENUSTATE_HOLEINFO:
                        switch (m_panel.tick(m_keyClick)) {
                            case -2:
                                if (m_gamemode == GAMEMODE_PRACTICE) {
                                    
                                    gotoMenu(MENUSTATE_HOLESELECT);
                                } else if (m_gameStarted) {
                                      m_areyousurestate = AREYOUSURESTATE_ABORTGAME;
                                      gotoMenu(MENUSTATE_AREYOUSURE);
                                } else {
                                      gotoMenu(MENUSTATE_GAMEMODE);
                                }
                                break;
                            // Item 0 moves on to character select, starting on the first
                            // character.
                            case 0:
                                m_character = 0;
                                gotoMenu(MENUSTATE_CHARACTER_SELECT);
                                break;
                            default:
                        }
                        break;
                    case MENUSTATE_CHARACTER_SELECT:
                        int characterselectmenu = m_panel.tick(m_keyClick);
                        switch (characterselectmenu) {
                            // -4 opens the info page for the highlighted character.
                            case -4:
                                m_character = (byte) m_panel.getActiveItem();
                                gotoMenu(MENUSTATE_CHARACTER_INFO);
                                break;
                            case MENUCHARACTER_SELECT_AIAI:
                            case MENUCHARACTER_SELECT_MEEMEE:
                            case MENUCHARACTER_SELECT_BABY:
                            case MENUCHARACTER_SELECT_GONGON:
                                // The item index is the character. The hole starts with m_hole and
                                // m_character as they stand.
                                m_character = (byte) (characterselectmenu - MENUCHARACTER_SELECT_AIAI);
                                setState(STATE_GAME, true);
                                break;
                            case -2:
                            case MENUCHARACTER_SELECT_BACK:
                                if (m_gamemode == GAMEMODE_PRACTICE) {
                                    gotoMenu(MENUSTATE_HOLESELECT);
                                } else if (m_gameStarted) {
                                    m_areyousurestate = AREYOUSURESTATE_ABORTGAME;
                                    gotoMenu(MENUSTATE_AREYOUSURE);
                                } else {
                                    gotoMenu(MENUSTATE_GAMEMODE);
                                }
                                break;
                        }
                        break;
                    case MENUSTATE_CHARACTER_INFO:
                        switch (m_panel.tick(m_keyClick)) {
                            // -3 and -2 return to the list, -1 does nothing, and any other result
                            // starts the hole.
                            case -3:
                            case -2:
                                gotoMenu(MENUSTATE_CHARACTER_SELECT);
                                break;
                            case -1:
                                break;
                            default:
                                setState(STATE_GAME, true);
                                break;
                        }
                        break;
                    case MENUSTATE_GAMEMODE_HS:
                        int gamemodehsmenu = m_panel.tick(m_keyClick);
                        switch (gamemodehsmenu) {
                            case -2:
                            case MENUGAMEMODE_BACK:
                                gotoMenu(MENUSTATE_OPTIONS);
                                break;
                            case MENUGAMEMODE_FULLCOURSE:
                            case MENUGAMEMODE_FRONTHALF:
                            case MENUGAMEMODE_BACKHALF:
                            case MENUGAMEMODE_PRACTICE:
                                m_gamemode = (byte) (gamemodehsmenu - MENUGAMEMODE_FULLCOURSE);

                                // Non-practice modes first show the course total of best scores. A
                                // total of zero opens the no-score page instead. Practice starts
                                // at hole 1.
                                m_totalScore = 0;
                                m_hole = 1;
                                System.out.println("case certo");

                                if (m_gamemode != GAMEMODE_PRACTICE) {
                                    prepareHighscore();

                                    if (m_totalScore == 0)
                                    {
                                        System.out.println("i am here baby");
                                        gotoMenu(MENUSTATE_NOSCORE);
                                        break;
                                    }
                                }

                                gotoMenu(MENUSTATE_HIGHSCORE);
                                break;

                            default:

                        }
                        break;
                    case MENUSTATE_HIGHSCORE:
                        int scoremenu = m_panel.tick(m_keyClick);

                        // Non-practice modes include page 0, the course total. The last page is 5
                        // for the front half and 10 otherwise.
                        int minhole = (m_gamemode == GAMEMODE_PRACTICE ? 1 : 0);
                        int maxhole = MAX_HOLES / (m_gamemode == GAMEMODE_FRONTHALF ? 2 : 1);

                        // Down and up step forward and backward through the holes with
                        // wrap-around.
                        if (super.m_keyClick == KEY_DOWN) {
                            if (m_hole < maxhole) {
                                ++m_hole;
                            } else {
                                m_hole = (byte) minhole;
                            }

                            // The back half skips holes 1 to 5. Stepping down from the total to 1
                            // jumps to 6, and stepping up from 6 to 5 jumps back to the total
                            // page, 0.
                            if (m_hole == 1 && m_gamemode == GAMEMODE_BACKHALF) {
                                m_hole += 5;
                            }

                            gotoMenu(MENUSTATE_HIGHSCORE);
                        } else if (super.m_keyClick == KEY_UP) {
                            if (m_hole > minhole) {
                                --m_hole;
                            } else {
                                m_hole = (byte) maxhole;
                            }

                            if (m_hole == 5 && m_gamemode == GAMEMODE_BACKHALF) {
                                m_hole -= 5;
                            }

                            gotoMenu(MENUSTATE_HIGHSCORE);
                        }

                        switch (scoremenu) {
                            case -2:
                                // After a finished course, m_gameStarted is still set and back
                                // returns to the main menu. From the options path, back returns to
                                // the mode list.
                                if (m_gameStarted) {
                                    m_gameStarted = false;
                                    gotoMenu(MENUSTATE_MAINMENU);
                                } else {
                                    gotoMenu(MENUSTATE_GAMEMODE_HS);
                                }
                                break;
                            default:
                        }

                        break;
                    case MENUSTATE_NOSCORE:
                        int noscoremenu = m_panel.tick(m_keyClick);
                        if (noscoremenu != -1) {
                            // Any panel result other than -1 leaves the no-score page.
                            gotoMenu(MENUSTATE_GAMEMODE_HS);
                        }
                        break;
                    default:
                }
                break;
            case STATE_GAME:
                // Back during aim, power or roll opens the in-game menu. The key click is cleared
                // so the phase code below does not also act on it this tick.
                if ((m_keyClick & KEY_FIRE2) > 0) {
                    switch (m_gamestate) {
                        case GAMESTATE_AIM:
                        case GAMESTATE_SHOOT:
                        case GAMESTATE_ROLL:
                            gotoMenu(MENUSTATE_INGAME);
                            m_prev_gamestate = m_gamestate;
                            m_gamestate = GAMESTATE_MENU;
                            m_keyClick = KEY_NONE;
                            break;
                        default:
                            break;
                    }
                }

                // The look key starts free panning from the current scroll position, and the click
                // is cleared for the same reason.
                if ((m_keyClick & KEY_LOOK) > 0) {
                    switch (m_gamestate) {
                        case GAMESTATE_AIM:
                        case GAMESTATE_SHOOT:
                        case GAMESTATE_ROLL:
                        	m_prev_gamestate = m_gamestate;
                        	m_gamestate = GAMESTATE_LOOK;
                            m_lx = (m_sx << FIX_SHIFT);
                            m_ly = (m_sy << FIX_SHIFT);
                            m_keyClick = KEY_NONE;
                            break;
                        default:
                            break;
                    }
                }

                switch (m_gamestate) {
                    case GAMESTATE_VIEWLEVEL:
						// The tour pans around the edge of the map at LOOK_SPEED. Each leg clamps
						// at its edge and moves to the next leg. Example: a 30-cell-wide map on a
						// 240-pixel view has a right cap of (480 - 240) << 10 = 245760, and at 50
						// ms the camera moves 4000 per tick.
						int viewleveldist = LOOK_SPEED * ms;

						switch (m_view_direction) {
                            case 0:
								int xRightCap = ((m_map_x * TILE_X) - m_viewWidth) << FIX_SHIFT;
								
								if (m_lx < xRightCap - viewleveldist) {
                                    m_lx += viewleveldist;
                                } else {
                                    m_lx = xRightCap;
                                    ++m_view_direction;
                                }
                                break;
                            case 1:
								int yBottomCap = ((m_map_y * TILE_Y) - m_viewHeight) << FIX_SHIFT;
								
                                if (m_ly < yBottomCap - viewleveldist) {
                                    m_ly += viewleveldist;
                                } else {
                                    m_ly = yBottomCap;
                                    ++m_view_direction;
                                }
                                break;
                            case 2:
                                if (m_lx > viewleveldist) {
                                    m_lx -= viewleveldist;
                                } else {
                                    m_lx = 0;
                                    ++m_view_direction;
                                }
                                break;
                            case 3:
                                if (m_ly > viewleveldist) {
                                    m_ly -= viewleveldist;
                                } else {
                                    m_ly = 0;
                                    m_view_direction = 0;
                                }
                                break;
                        }

                        // Fire or back skips the tour and starts the ball drop.
                        if ((m_keyClick & (KEY_FIRE1 | KEY_FIRE2)) != 0) {
                        	m_gamestate = GAMESTATE_ENTERLEVEL;
                        }


                        m_sx = (m_lx >> FIX_SHIFT);
                        m_sy = (m_ly >> FIX_SHIFT);

						break;
                    case GAMESTATE_ENTERLEVEL:


                        // First the ball falls through ENTERLEVEL_ANIM until its last entry. The
                        // clamp keeps the frame index inside the table.
                        if (m_enterLevelFrame < ENTERLEVEL_ANIM_FRAMES - FIX_ONE) {

                            if (ENTERLEVEL_ANIM[m_enterLevelFrame >> FIX_SHIFT] == 0) {
                            }

                            m_enterLevelFrame += ms * ENTERLEVEL_ANIM_FPS;
                            if (m_enterLevelFrame >= ENTERLEVEL_ANIM_FRAMES) {
                                m_enterLevelFrame = ENTERLEVEL_ANIM_FRAMES - 1;
                            }
                        } else {

                            // Then bananas drop one at a time. Each landing moves one banana from
                            // m_bananas_start to m_bananas_left, and the next drop starts from
                            // ENTERLEVEL_BANANA_START. A hole with 3 bananas begins aiming after
                            // three drops, holding 3 bananas.
                            if (m_bananas_start > 0) {

                                if (m_enterLevelBananaFrame < m_enterLevelBananaFrameMax - FIX_ONE) {
                                    m_enterLevelBananaFrame += ms * ENTERLEVEL_ANIM_FPS;
                                    if (m_enterLevelBananaFrame >= m_enterLevelBananaFrameMax) {
                                        m_enterLevelBananaFrame = m_enterLevelBananaFrameMax - 1;
                                    }
                                } else {
                                    sfx.choosePreloadedPlayer(PRELOADED_GETBANANA,
                                        1,
                                        100);
                                    sfx.playSound();
                                    --m_bananas_start;
                                    ++m_bananas_left;

                                    m_enterLevelBananaFrame = ENTERLEVEL_BANANA_START;
                                }
                            } else {
                                m_gamestate = GAMESTATE_AIM;
                            }
                        }

                        break;
                    case GAMESTATE_EXITLEVEL:
                        // The bounce runs once. Then the victory tune plays and the result panel,
                        // already filled during the roll, is shown.
                        if (m_enterLevelFrame < EXITLEVEL_ANIM_FRAMES - FIX_ONE) {
							if (EXITLEVEL_ANIM[m_enterLevelBananaFrame >> FIX_SHIFT] == 0) {
                            }
							m_enterLevelFrame += ms * EXITLEVEL_ANIM_FPS;

                            if (m_enterLevelFrame >= EXITLEVEL_ANIM_FRAMES) {
                                m_enterLevelFrame = EXITLEVEL_ANIM_FRAMES - 1;
                            }
                        } else {
                            sfx.stopSound();
                            sfx.unloadPreloadedSounds();
                            sfx.choosePlayer("/a/victory.mid","audio/midi",1,100);
                            sfx.playSound();
                            m_gamestate = GAMESTATE_GAMEOVER;
                        }
                        // The ball keeps spinning at top shot speed during the bounce; this only
                        // drives the frame animation.
                        m_ball_speed = MAX_SHOT_SPEED[m_character];
                        animateBall(ms);
                        break;
                    case GAMESTATE_SHOOT:
                        // Power sweeps up and down between 0 and MAX_BALL_POWER and reverses at
                        // each end. With step 60, a sweep from empty to full takes 102400 / 60,
                        // about 1.7 s.
                        m_ball_power += ms * m_ball_power_step;

                        if (m_ball_power > MAX_BALL_POWER) {
                            m_ball_power_step = -m_ball_power_step;
                            m_ball_power = MAX_BALL_POWER;
                        }

                        if (m_ball_power < 0) {
                            m_ball_power_step = -m_ball_power_step;
                            m_ball_power = 0;
                        }

                        // The shot speed is the power percentage of the character's top speed. At
                        // 50% with the default 135 << 10, that is 50 * 138240 / 100 = 69120.
                        m_ball_speed = ((m_ball_power >> FIX_SHIFT) * MAX_SHOT_SPEED[m_character]) / 100;

                        // Fire shoots: one stroke is counted and one banana spent. Above 95% power
                        // the max-power flash runs first, and break skips the aim handling below.
                        if ((m_keyClick & KEY_FIRE1) != 0) {
                            m_gamestate = GAMESTATE_ROLL;
                            ++m_strokes;
                            --m_bananas_left;

                            if ((m_ball_power >> FIX_SHIFT) > 95) {
                                m_gamestate = GAMESTATE_MAXPOWER;

                                m_ball_power = MAX_BALL_POWER;
                                m_ball_power_step = Math.abs(m_ball_power_step);

                                m_maxPowerFrame = 0;
                            }
                            break;
                        }
                        animateBall(ms);
                        // the aim can still be turned while the gauge runs
                    case GAMESTATE_AIM:

                        int newKey = KEY_NONE;
                        
                        // Right takes priority when both keys are held.
                        if ((m_keyPress & KEY_RIGHT) != 0) {
                            newKey = KEY_RIGHT;
                        } else {
                            if ((m_keyPress & KEY_LEFT) != 0) {
                                newKey = KEY_LEFT;
                            }
                        }

                        // Holding the same key speeds up the turn by AIM_STEP every 100 ms, up to
                        // AIM_STEP_MAX. Changing or releasing the key resets the step to AIM_STEP.
                        if (m_aim_key == newKey) {
                        	if (System.currentTimeMillis() - m_aim_time > 100) {
	                            if (m_aimStep < AIM_STEP_MAX) {
	                                m_aimStep += AIM_STEP;
	                            }
	                            m_aim_time = System.currentTimeMillis();
                            }
                        } else {
                            m_aim_key = newKey;
                            m_aimStep = AIM_STEP;
                        }

                        // The turn is a fixed-point angle per millisecond. At step 20 and 50 ms
                        // the angle moves 1000/1024 of a unit; at step 200 it moves almost ten
                        // units. Right lowers the angle, which turns clockwise on screen.
                        if (newKey == KEY_RIGHT) {
                            m_aimAngle -= ms * m_aimStep;
                        } else {
                            if (newKey == KEY_LEFT) {
                                m_aimAngle += ms * m_aimStep;
                            }
                        }

                        // The byte cast wraps the angle into one turn.
                        m_ball_angle = (byte) (m_aimAngle >> FIX_SHIFT);

                        if ((m_keyClick & KEY_FIRE1) != 0) {
                            m_last_aim_angle = m_ball_angle;

                            m_gamestate = GAMESTATE_SHOOT;
                        }
                        break;
                    case GAMESTATE_ROLL:

                        // The cap also limits the boost added after a max-power shot.
                        if (m_ball_speed > MAX_BALL_SPEED) {
                            m_ball_speed = MAX_BALL_SPEED;
                        }

                        // This tick's move in fixed-point pixels is ms * speed >> 10 along the
                        // line, split into cosine and negated sine. At 138240 and 50 ms that is
                        // 6750, about 6.6 pixels, at angle 0 with a full-scale table entry of
                        // 1024.
                        int calculatedspeed = ((ms * m_ball_speed) >> FIX_SHIFT);

                        int realspeed_x = m_sin10[(0xff & (m_ball_angle + 64))]
                                * calculatedspeed;

                        int realspeed_y = -m_sin10[(m_ball_angle & 0xff)] * calculatedspeed;

                        realspeed_x = realspeed_x >> FIX_SHIFT;
                        realspeed_y = realspeed_y >> FIX_SHIFT;

						// When a ramp or booster pushes, its vector is added to the move. Speed
						// and angle are then recovered from the combined move: the length through
						// sqrt, and the direction through acos of x / length, with the sign of y
						// choosing the half turn. Dividing the length by ms turns it back into a
						// speed, and friction is not applied on that tick.
						if (m_external_speed > 0) {
                            calculatedspeed = ((ms * m_external_speed) >> FIX_SHIFT);

                            realspeed_x += (m_sin10[(0xff & (m_external_angle + 64))] * calculatedspeed) >> FIX_SHIFT;

                            realspeed_y += (-m_sin10[(m_external_angle & 0xff)] * calculatedspeed) >> FIX_SHIFT;


                            // (x² >> 10) + (y² >> 10) is the squared length in fixed-point, so
                            // sqrt returns the length in fixed-point pixels.
                            m_ball_speed = sqrt((realspeed_x * realspeed_x >> FIX_SHIFT) + (realspeed_y * realspeed_y >> FIX_SHIFT));

                            if (m_ball_speed > 0) {
                                // cosT is x / length in fixed-point; acos clamps it to one turn's
                                // range.
                                int cosT = (realspeed_x << FIX_SHIFT) / m_ball_speed;
                                if (realspeed_y < 0) {
                                    m_ball_angle = (byte) acos(cosT);
                                } else {
                                    m_ball_angle = (byte) -acos(cosT);
                                }
                            }

                            m_ball_speed = (m_ball_speed << FIX_SHIFT) / ms;
                        } else {
                            // Without a push, friction removes BALL_SLOWDOWN per millisecond, and
                            // below MIN_BALL_SPEED the ball stops. At 20 per ms, a 138240 shot
                            // stops after about (138240 - 5120) / 20 = 6656 ms on flat ground.
                            m_ball_speed -= BALL_SLOWDOWN[m_character] * ms;
                            if (m_ball_speed < MIN_BALL_SPEED) {
                                m_ball_speed = 0;
                            }
                        }

                        // The previous position is the fallback for the solid-cell search.
                        int ballCoordinatePrevX = m_ball_x;
                        int ballCoordinatePrevY = m_ball_y;

                        m_ball_x += realspeed_x;
                        m_ball_y += realspeed_y;


                        // Cell under the ball. The property map is indexed by x + m_map_x * y.
                        int newtile_x = (m_ball_x >> FIX_SHIFT) >> 4;
                        int newtile_y = (m_ball_y >> FIX_SHIFT) >> 4;

                        int collisiontile = m_map_prop[newtile_x
                                + m_map_x * newtile_y];

                        int properties = collisiontile & PROPMASK_TILENR;

                        // moved into a solid tile: bisect back towards the last free position
                        if (properties == PROPERTY_SOLID) {

                            // The previous position must lie outside any solid cell. Once the step
                            // halves to zero the ball sits on that position, and only a non-solid
                            // cell ends the loop.
                            do {
                                // The search halves the step between the last position and the new
                                // one, and it stops on the first tile that is not solid.
                                // Halved towards the last position, so it is reached from
                                // either side.
                                m_ball_x = ballCoordinatePrevX + (m_ball_x - ballCoordinatePrevX) / 2;
                                m_ball_y = ballCoordinatePrevY + (m_ball_y - ballCoordinatePrevY) / 2;

                                newtile_x = (m_ball_x >> FIX_SHIFT) >> 4;
                                newtile_y = (m_ball_y >> FIX_SHIFT) >> 4;
                                collisiontile = m_map_prop[newtile_x + m_map_x
                                        * newtile_y];
                                properties = collisiontile & PROPMASK_TILENR;
                            } while (properties == PROPERTY_SOLID);
                        }


						int monkey_y = m_ball_y >> FIX_SHIFT;
						int monkey_x = m_ball_x >> FIX_SHIFT;

                        // In-cell pixel offsets from 0 to 15, as applyCollision and applyHeight
                        // expect.
                        int ballEdgeOffset_x = monkey_x & 0xf;
                        int ballEdgeOffset_y = monkey_y & 0xf;

                        // A bounce moves the ball onto the wall's edge, so the offsets and the
                        // cell are recomputed from the new position before heights are applied.
                        if (applyCollision(ballEdgeOffset_x,
                                ballEdgeOffset_y,
                                collisiontile,
                                newtile_x,
                                newtile_y) == true) {
                            monkey_y = m_ball_y >> FIX_SHIFT;
                            monkey_x = m_ball_x >> FIX_SHIFT;

                            ballEdgeOffset_x = monkey_x & 0xf;
                            ballEdgeOffset_y = monkey_y & 0xf;

                            collisiontile = m_map_prop[(monkey_x >> 4)
                                    + m_map_x * (monkey_y >> 4)];

                        }

						// The height and push come from the cell the ball ends in; the roll step
						// uses the push on the next tick.
						applyHeight(monkey_x,
                                monkey_y,
                                ballEdgeOffset_x,
                                ballEdgeOffset_y,
                                collisiontile);

                        animateBall(ms);

                        // Bananas are checked from the end. A picked banana is replaced by the
                        // last one, which has already been checked, and the count shrinks, so no
                        // banana is skipped or tested twice.
                        for (int i = m_num_of_bananas - 1; i >= 0; --i) {
                            // x + BANANA_OFFSET_X is the banana's map point again. Pickup needs a
                            // squared distance under 12 * 12 = 144.
                            int bdx = (m_Bananas[i].x + BANANA_OFFSET_X
                                    - monkey_x);
                            int bdy = (m_Bananas[i].y + BANANA_OFFSET_Y
                                    - monkey_y);
                            if (bdx * bdx + bdy * bdy < BANANA_RADIUS
                                    * BANANA_RADIUS) {
                                sfx.choosePreloadedPlayer(PRELOADED_GETBANANA,
                                        1,
                                        100);
                                        sfx.playSound();

                                m_Bananas[i] = null;

                                if (i != m_num_of_bananas - 1) {
                                    m_Bananas[i] = m_Bananas[m_num_of_bananas - 1];
                                    m_Bananas[m_num_of_bananas - 1] = null;
                                }

                                ++m_bananas_left;
                                --m_num_of_bananas;
                            }
                        }
						
                        // Targets and warps are ignored once the hole is done.
                        if (!m_hole_completed) {
                            int i = 0;

                            while (i < m_num_of_targets) {

                                Target target = m_Targets[i];

                                int type = target.type;

                                // The stored corner plus the radius is the target centre, and the
                                // ball must be strictly inside the radius.
                                int offset = TARGET_RADIUS[type];

                                int x1 = target.x + offset - monkey_x;

                                int y1 = target.y + offset - monkey_y;

                                if (x1 * x1 + y1 * y1 < offset * offset)
                                {
                                    // Over a target the ball gets extra slowdown on top of
                                    // friction, and stopping there completes the hole with that
                                    // target's bonus. The break means only the first target under
                                    // the ball counts.
                                    m_ball_speed -= BALL_SLOWDOWN_TARGET * ms;

                                    if (m_ball_speed < MIN_BALL_SPEED) {
                                        m_ball_speed = 0;
                                        m_hole_completed = true;
                                        m_targetScore = TARGET_SCORE[type];
                                    }
                                    break;
                                } else {
                                    ++i;
                                }
                            }

                            for (int j = 0; j < m_num_of_warps; ++j) {
                                // Warps with a negative type are skipped. Otherwise the type is
                                // the index of the destination warp.
                                if (m_Warps[j].type < 0) {
                                } else {
                                    int offset = WARP_X / 2;

                                    int x1 = m_Warps[j].x + offset - monkey_x;

                                    int y1 = m_Warps[j].y + offset - monkey_y;

                                    // The ball is within 16 pixels of the warp centre when the
                                    // squared distance is under 256.
                                    if (x1 * x1 + y1 * y1 < 256)
                                    {
                                        // Only a ball that has not just warped can be caught.
                                        // Slowing below MIN_BALL_SPEED moves it to the
                                        // destination's centre, which is the stored corner plus
                                        // 12.
                                        if (!m_warped) {
                                            m_ball_speed -= BALL_SLOWDOWN_TARGET
                                                    * ms;

                                            if (m_ball_speed < MIN_BALL_SPEED) {
                                                int tmpDestination = m_Warps[j].type;

                                                m_warped = true;
                                                m_warp_destination = tmpDestination;

                                                monkey_x = m_Warps[tmpDestination].x
                                                        + BALL_X;
                                                monkey_y = m_Warps[tmpDestination].y
                                                        + BALL_Y;


                                                m_ball_x = (monkey_x << FIX_SHIFT);
                                                m_ball_y = (monkey_y << FIX_SHIFT);


                                            }

                                        }
                                        // The first warp under the ball ends the scan.
                                        break;
                                    } else if (m_warped
                                            && j == m_warp_destination) {
                                        // Leaving the destination warp's circle lets warps catch
                                        // the ball again.
                                        m_warped = false;
                                        m_warp_destination = -1;
                                    }
                                }
                            }
                        }

                        // A shot ends only when both the ball and any push have stopped, so a ball
                        // sitting on a ramp keeps rolling.
                        if (m_ball_speed == 0 && m_external_speed == 0) {
                            m_last_aim_angle = m_ball_angle;

                            // The hole ends when it is completed or when no banana is left for
                            // another stroke. Otherwise play returns to aiming from the last
                            // angle.
                            if (m_hole_completed || m_bananas_left == 0) {
                                m_gamestate = GAMESTATE_GAMEOVER;



                                m_strokeScore = 0;
                                m_bananaScore = 0;

                                if (m_hole_completed) {
                                    // Stroke score: 1 stroke gives 100, each extra stroke 10 less,
                                    // and 11 or more give 0. Example: 3 strokes, 2 bananas left
                                    // and a type-1 target give 80 + 20 + 150 = 250. A failed hole
                                    // keeps only m_targetScore, which init set to 0.
                                    m_strokeScore = (m_strokes < 11 ? 100 - (m_strokes - 1) * STROKE_SCORE : 0);
                                    m_bananaScore = m_bananas_left * BANANA_SCORE;
                                }
                                m_totalScore = m_strokeScore + m_bananaScore + m_targetScore;

                                // Best running total up to this hole, taken before any best score
                                // changes, for the comparison on the progress screen.
                                m_oldHighScore =
                                        scoreSoFar(m_gamemode,
                                        m_hole,
                                        true);

                                // Current scores are stored for failed holes as well.
                                m_currentScore[m_gamemode][m_hole - 1] = (short) m_totalScore;
                                m_currentCharacter[m_gamemode][m_hole - 1] = m_character;

                                if (m_hole_completed) {
                                	
                                	// Practice keeps a best score per hole and saves it at once.
                                	// Course bests change only when a whole course beats the old
                                	// total, in the hole result step.
                                	if(m_gamemode == GAMEMODE_PRACTICE)
                                	{
                                		 if (m_totalScore > m_highscoreScore[m_gamemode][m_hole - 1]) {
	                                        m_highscoreScore[m_gamemode][m_hole - 1] = (short) m_totalScore;
	                                        m_highscoreCharacter[m_gamemode][m_hole - 1] = m_character;
	                                        saveSettings(SETTINGS_NAME, SETTINGS_TYPE);
	                                    }
	                                    MENU_LINES[0] = Local.getText(Local.GAMEOVER_SUCCES);
                                		
                                	}
                                	else
                                	{
                                		// The last hole is 5 for the front half and 10 otherwise.
                                		int lasthole = MAX_HOLES / (m_gamemode == GAMEMODE_FRONTHALF ? 2 : 1);
	                                    if (m_hole == lasthole) {
	                                        MENU_LINES[0] = Local.getText(Local.GAMEOVER_CLEAR);
	                                    } else {
	                                        MENU_LINES[0] = Local.getText(Local.GAMEOVER_SUCCES);
	                                    }
                                	}

                                    
                                    // A completed hole plays the exit bounce before the result
                                    // panel shows.
                                    m_enterLevelFrame = 0;
                                    m_gamestate = GAMESTATE_EXITLEVEL;
                                } else {
                                    // A failed hole plays the loss tune and goes straight to the
                                    // result panel.
                                    sfx.stopSound();
                                    sfx.unloadPreloadedSounds();
                                    sfx.choosePlayer("/a/loss.mid",
                                            "audio/midi",
                                            1,
                                            100);
                                sfx.playSound();
                                    
                                    MENU_LINES[0] = Local.getText(Local.GAMEOVER_FAIL);
                                    m_gamestate = GAMESTATE_GAMEOVER;
                                }


                                // A one-line panel holding the message chosen above, shown in
                                // GAMEOVER.
                                m_panel.init(MENU_LINES,
                                        1,
                                        1,
                                        false,
                                        ARROW_NONE,
                                        false,
                                        0,
                                        false,
                                        false,
                                        false);

                            } else {
                                // Next shot: back to aiming in the last direction.
                                setupAim();
                            }
                        }
                        // The sprite follows the ball in whole pixels, lifted by its height.
                        m_sprMonkey.setPosition(monkey_x - BALL_OFFSET_X,
											      monkey_y - BALL_OFFSET_Y,
											      m_ball_y_offset);
					
                        break;
                    case GAMESTATE_MENU:

                        switch (m_menuState) {
                            case MENUSTATE_AREYOUSURE:
                                switch (m_panel.tick(m_keyClick)) {
                                    case -2:
                                    case MENUAREYOUSURE_NO:
                                        gotoMenu(MENUSTATE_INGAME);
                                        break;
                                    // The menu screen is chosen before setState, because init for
                                    // the menu state does not change m_menuState. A course returns
                                    // to the main menu, practice to hole select.
                                    case MENUAREYOUSURE_YES:
                                        if (m_gamemode != GAMEMODE_PRACTICE) {
                                            gotoMenu(MENUSTATE_MAINMENU);
                                        } else {
                                            gotoMenu(MENUSTATE_HOLESELECT);
                                        }
                                        setState(STATE_MENU, false);
                                        break;
                                }
                                break;
                            case MENUSTATE_INGAME:
                                switch (m_panel.tick(m_keyClick)) {
                                    case MENUGAME_CONTINUE:
                                    case -2:
                                        // Continue returns to the phase the menu interrupted.
                                        m_gamestate = m_prev_gamestate;
                                        break;
                                    case MENUGAME_LOOK:
                                        // m_prev_gamestate still holds the interrupted phase, so
                                        // leaving look mode goes straight back to play, not to the
                                        // menu.
                                        m_gamestate = GAMESTATE_LOOK;
                                        m_lx = (m_sx << FIX_SHIFT);
                                        m_ly = (m_sy << FIX_SHIFT);
                                        break;
                                    case MENUGAME_EXIT:
                                        m_areyousurestate = AREYOUSURESTATE_ABORTGAME;
                                        gotoMenu(MENUSTATE_AREYOUSURE);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case GAMESTATE_LOOK:
						// In the look view the arrow keys pan the view, clamped to the map edges.
						int lookleveldist = ms * LOOK_SPEED;

						if ((m_keyPress & KEY_LEFT) > 0) {
                            if (m_lx > lookleveldist) {
                                m_lx -= lookleveldist;
                            } else {
                                m_lx = 0;
                            }
                        } else if ((m_keyPress & KEY_RIGHT) > 0) {
                            int xRightCap = (((m_map_x * TILE_X) - m_viewWidth)
                                    << FIX_SHIFT);

							if (m_lx < xRightCap - lookleveldist) {
                                m_lx += lookleveldist;
                            } else {
                                m_lx = xRightCap;
                            }
                        }

						if ((m_keyPress & KEY_UP) > 0) {
                            if (m_ly > lookleveldist) {
                                m_ly -= lookleveldist;
                            } else {
                                m_ly = 0;
                            }
                        } else if ((m_keyPress & KEY_DOWN) > 0) {
                            int yBottomCap =
                                    ((m_map_y * TILE_Y) - m_viewHeight)
                                            << FIX_SHIFT;

							if (m_ly < yBottomCap - lookleveldist) {
                                m_ly += lookleveldist;
                            } else {
                                m_ly = yBottomCap;
                            }
                        }

						// Fire, back or look leaves look mode.
						if ((m_keyClick & (KEY_FIRE1 | KEY_FIRE2 | KEY_LOOK)) != 0) {
                            m_gamestate = m_prev_gamestate;
                        }

                        

                        m_sx = (m_lx >> FIX_SHIFT);
                        m_sy = (m_ly >> FIX_SHIFT);

						break;
                    case GAMESTATE_GAMEOVER:
                        // Any result other than -1 moves on. A failed practice hole returns to
                        // hole select; anything else shows the score breakdown.
                        if (m_panel.tick(m_keyClick) != -1) {
                            if (m_gamemode == GAMEMODE_PRACTICE && !m_hole_completed) {
                                gotoMenu(MENUSTATE_HOLESELECT);
                                setState(STATE_MENU, false);
                            } else {

                                MENU_LINES[0] = Local.getText(Local.HOLERESULT_STROKES,
                                        m_strokes,
                                        m_strokeScore);
                                MENU_LINES[1] = Local.getText(Local.HOLERESULT_BANANAS,
                                        m_bananas_left,
                                        m_bananaScore);
                                MENU_LINES[2] = Local.getText(Local.HOLERESULT_TARGET,
                                        m_targetScore);
                                MENU_LINES[3] = "";
                                MENU_LINES[4] = Local.getText(Local.HOLERESULT_TOTAL, m_totalScore);

                                m_panel.init(MENU_LINES, 5, 5, false, ARROW_NONE, false,
                                        0, false, true, false);
                                m_gamestate = GAMESTATE_HOLERESULT;
                            }
                        }
                        break;
                    case GAMESTATE_HOLERESULT:
                        if (m_panel.tick(m_keyClick) != -1) {

                            // Compares the current running total with the best running total up to
                            // this hole. With no old best, no comparison is shown.
                            int totalscoresofar = scoreSoFar(m_gamemode,
                                    m_hole,
                                    false);

                            MENU_LINES[0] = Local.getText(Local.SCOREPROGRESS_CURRENT);
                            MENU_LINES[1] = totalscoresofar + "";
                            MENU_LINES[2] = "";

                            if (m_oldHighScore == 0) {
                                MENU_LINES[3] = "";
                                MENU_LINES[4] = "";
                            } else if (m_oldHighScore == totalscoresofar) {
                                MENU_LINES[3] = "";
                                MENU_LINES[4] = Local.getText(Local.SCOREPROGRESS_SAME);
                            } else if (m_oldHighScore > totalscoresofar) {
                                MENU_LINES[3] = (m_oldHighScore - totalscoresofar) + "";
                                MENU_LINES[4] = Local.getText(Local.SCOREPROGRESS_BELOW);
                            } else {
                                MENU_LINES[3] = (totalscoresofar - m_oldHighScore) + "";
                                MENU_LINES[4] = Local.getText(Local.SCOREPROGRESS_ABOVE);
                            }

                            int starthole = 1 + (m_gamemode == GAMEMODE_BACKHALF ? 5 : 0);
                            int lasthole = MAX_HOLES / (m_gamemode == GAMEMODE_FRONTHALF ? 2 : 1);

                            // Finishing the last hole of a course with a higher total than the old
                            // best copies the whole course's current scores and characters into
                            // the best tables. The next step saves them.
                            if (m_hole == lasthole && m_gamemode != GAMEMODE_PRACTICE && totalscoresofar > m_oldHighScore) {
                                for (int i = starthole; i <= lasthole; ++i) {
                                    m_highscoreScore[m_gamemode][i - 1] = m_currentScore[m_gamemode][i - 1];
                                    m_highscoreCharacter[m_gamemode][i - 1] = m_currentCharacter[m_gamemode][i - 1];
                                }
                            }

                            m_panel.init(MENU_LINES, 5, 5, false, ARROW_NONE, false,
                                    0, false, true, false);

                            m_gamestate = GAMESTATE_SCOREPROGRESS;
                        }
                        break;
                    case GAMESTATE_SCOREPROGRESS:
                        if (m_panel.tick(m_keyClick) != -1) {

                            if (m_gamemode == GAMEMODE_PRACTICE) {
                                gotoMenu(MENUSTATE_HOLESELECT);
                            } else {
                                // Progress moves to the next hole, or back to 1 after the last,
                                // and is saved together with any new bests.
                                int currenthole = m_hole;

                                int lasthole = MAX_HOLES / (m_gamemode == GAMEMODE_FRONTHALF ? 2 : 1);

                                if (m_hole < lasthole) {
                                    ++m_hole;
                                } else {
                                    m_hole = 1;
                                }

                                m_modeprogress[m_gamemode] = m_hole;
                                saveSettings(SETTINGS_NAME, SETTINGS_TYPE);

                                // After the last hole the course total page opens. m_gameStarted
                                // is still set, so back from that page goes to the main menu.
                                if (currenthole == lasthole) {
                                    prepareHighscore();

                                    gotoMenu(MENUSTATE_HIGHSCORE);
                                } else {
                                    gotoMenu(MENUSTATE_HOLEINFO);
                                }
                            }
                            // The hole is left in both branches; the menu screen was chosen just
                            // above.
                            setState(STATE_MENU, false);
                        }
                        break;
                    case GAMESTATE_MAXPOWER:
                        // The white max-power bar fills at twice the gauge rate. Then the ball
                        // rolls with 5% more speed: 96% power gives 132710, which becomes 132710 +
                        // 6635 = 139345.
                        if (m_maxPowerFrame < MAX_BALL_POWER) {
                            m_maxPowerFrame += m_ball_power_step * ms << 1;
                            if (m_maxPowerFrame > MAX_BALL_POWER) {
                                m_maxPowerFrame = MAX_BALL_POWER;
                            }
                        } else {
                            m_gamestate = GAMESTATE_ROLL;

                            m_ball_speed += m_ball_speed / 20;
                        }

                        animateBall(ms);

                        break;
                    default:
                        break;
                }
                // Outside the tour and look mode, the camera centres on the ball, lifted by its
                // height, and clamps to the map. Example: a ball at x 300 on a 240-pixel view
                // gives 300 - (240 - 12) / 2 = 186.
                if (m_gamestate != GAMESTATE_LOOK && m_gamestate != GAMESTATE_VIEWLEVEL) {

                    m_sx = (m_ball_x >> FIX_SHIFT)
                            - ((m_viewWidth - BALL_X) >> 1);
                    if (m_sx < 0) {
                        m_sx = 0;
                    } else if (m_sx > (m_map_x * TILE_X) - m_viewWidth) {
                        m_sx = (m_map_x * TILE_X) - m_viewWidth;
                    }

                    m_sy = (m_ball_y >> FIX_SHIFT)
                            - ((m_viewHeight - BALL_Y) >> 1) + m_ball_y_offset;
                    if (m_sy < 0) {
                        m_sy = 0;
                    } else if (m_sy > (m_map_y * TILE_Y) - m_viewHeight) {
                        m_sy = (m_map_y * TILE_Y) - m_viewHeight;
                    }
                }
                break;
            default:
                break;
        }

        // The hop animation wraps and runs in every state.
        m_hopFrame += ms * HOP_ANIM_FPS;
        if (m_hopFrame >= HOP_ANIM_FRAMES) {
            m_hopFrame -= HOP_ANIM_FRAMES;
        }

        // When the blink countdown reaches zero it restarts at 30 + getRandom(50) ticks.
        if (m_blink_frame > 0) {
            --m_blink_frame;
        } else {
            m_blink_frame = 30 + getRandom(50);
        }

    }

    /**
     * Draws the visible graphics tiles. Each byte of m_map_tiles covers three cells, and a tile is
     * drawn by clipping to its 48x16 slot and shifting the tileset image left by tilenr * 48.
     * Example: m_sx = 100 starts at tile column 100 / 48 = 2, drawn at x = 96 - 100 = -4.
     */
    private void renderMap(Graphics g) {
        int mapWidth = m_map_x / 3;
        int mapHeight = m_map_y;

		int firstTileX = (m_sx) / METATILE_X;
        int firstTileY = (m_sy) / METATILE_Y;

        // Draws one more column and row than the screen needs, for the partly visible edge, capped
        // at the map size.
        int lastDrawTileX = firstTileX
                + (m_width + METATILE_X - 1) / (METATILE_X) + 1;
        int lastDrawTileY = firstTileY
                + (m_height + METATILE_Y - 1) / (METATILE_Y) + 1;
        if (lastDrawTileX > mapWidth) {
            lastDrawTileX = mapWidth;
        }
        if (lastDrawTileY > mapHeight) {
            lastDrawTileY = mapHeight;
        }

        g.setClip(0, 0, m_width, m_height);

        int y_run = (firstTileY * TILE_Y) - m_sy;
        int tile_offset = firstTileY * mapWidth;

        for (int row = firstTileY; row < lastDrawTileY; ++row) {
            int x_run = (firstTileX * METATILE_X) - m_sx;
            for (int column = firstTileX; column < lastDrawTileX; ++column) {
                int tilenr;

                // An index past the map draws tile 0 instead.
                try {
                    tilenr = m_map_tiles[tile_offset + column] & TILEMASK_TILENR;
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    tilenr = 0;
                }


                g.setClip(x_run, y_run, METATILE_X, METATILE_Y);
                g.drawImage(m_imgTiles,
                        x_run - tilenr * METATILE_X,
                        y_run,
                        Graphics.TOP | Graphics.LEFT);

                x_run += METATILE_X;
            }
            y_run += METATILE_Y;
            tile_offset += mapWidth;
        }
    }

    /**
     * Draws the current top-level state. When the base class's paintLoading returns true, it has
     * drawn the screen and nothing else is drawn.
     */
    public void paint(Graphics g) {
		if(paintLoading(g))
		{
			return;
		}
    	
        String aux;

        int hopOffset = getHopOffset();

		switch (m_currentState) {
            case STATE_INTRO:
                g.setColor(0xffffff);
                g.fillRect(0, 0, m_width, m_height);
                g.drawImage(m_logos[m_currentLogo],
                        m_width >> 1,
                        m_height >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
            case STATE_MENU:

                // Menu backdrop: sky over the top 60%, clouds and ground below it, logos stacked
                // at the top, then the blimp.
                int groundOffset = (m_height * 60) / 100;

                g.setColor(0x2878FD);
                g.fillRect(0, 0, m_width, groundOffset);
                g.setColor(0xffffff);
                g.fillRect(0, groundOffset, m_width, m_height);

                g.drawImage(m_imgClouds,
                        0,
                        groundOffset,
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(m_imgClouds,
                        m_imgClouds.getWidth(),
                        groundOffset,
                        Graphics.TOP | Graphics.LEFT);

                g.drawImage(m_imgLogoMB,
                        m_width / 2,
                        0,
                        Graphics.HCENTER | Graphics.TOP);

                g.drawImage(m_imgLogoMG,
                        m_width / 2,
                        m_imgLogoMB.getHeight(),
                        Graphics.HCENTER | Graphics.TOP);

                groundOffset += 5;

                // The bob phase comes from the blimp's own pixel x, so it rises and falls as it
                // moves. The sine is scaled by 8 and shifted down by FIX_SHIFT.
                int sineframe = 0xff & (m_blimbX >> FIX_SHIFT);

                g.drawImage(m_imgBlimb,
                        m_blimbX >> FIX_SHIFT,
                        groundOffset
                                + (m_sin10[0xff & (sineframe * 4)] * 8 >> FIX_SHIFT),
                        Graphics.TOP | Graphics.LEFT);

                g.setFont(m_font);

                switch (m_menuState) {
                    case MENUSTATE_SPLASH:
                        break;
                    default:
                        m_panel.paint(g);
                        break;
                }

                int heads_x = (m_width >> 1);
                int heads_y = m_panel.m_panel_y + 4;

                // The highlighted character's head, with its blink image over it for the three
                // ticks of a blink.
                if (m_menuState == MENUSTATE_CHARACTER_SELECT
                        && m_panel.m_activeitem < MAX_CHARACTERS) {
                    g.drawImage(m_imgHeadNormal[m_panel.m_activeitem],
                            heads_x,
                            heads_y,
                            Graphics.TOP | Graphics.HCENTER);
                    if (m_blink_frame < 3) {
                        g.drawImage(m_imgHeadBlink[m_panel.m_activeitem],
                                heads_x,
                                heads_y,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }

                // On a hole page, the head of the character that made the best score.
                if (m_menuState == MENUSTATE_HIGHSCORE && m_hole > 0) {
                    g.drawImage(m_imgHeadNormal[m_highscoreCharacter[m_gamemode][m_hole - 1]],
                            heads_x,
                            heads_y,
                            Graphics.TOP | Graphics.HCENTER);

                    if (m_blink_frame < 3) {
                        g.drawImage(m_imgHeadBlink[m_highscoreCharacter[m_gamemode][m_hole - 1]],
                                heads_x,
                                heads_y,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            case STATE_GAME:

                int display_x;
                int display_y;

                boolean drawlines = true;


                display_x = 0;
                display_y = 0;


				// Plain blue fills any area the map does not cover.
				g.setColor(0xff);
                g.fillRect(0, 0, m_width, m_height);

                g.setFont(m_font);

                renderMap(g);


                g.setClip(0, 0, m_width, m_height);

                // Level items are drawn at dy, their corner lifted by the height map, while hit
                // tests use y.
                for (int i = 0; i < m_num_of_objects; ++i) {
                    Image objT = m_imgObject[m_Objects[i].type];

                    if (objT != null) {
                        g.drawImage(objT,
                                m_Objects[i].x - m_sx,
                                m_Objects[i].dy - m_sy,
                                Graphics.TOP | Graphics.LEFT);
                    }

                }

                for (int i = 0; i < m_num_of_targets; ++i) {
                    g.drawImage(m_imgTarget[m_Targets[i].type],
                            m_Targets[i].x - m_sx,
                            m_Targets[i].dy - m_sy,
                            Graphics.TOP | Graphics.LEFT);

                }


				for (int i = 0; i < m_num_of_warps; ++i) {
                    g.drawImage(m_imgWarp,
                            m_Warps[i].x - m_sx,
                            m_Warps[i].dy - m_sy,
                            Graphics.TOP | Graphics.LEFT);
                }

                // Banana shadows stay on the ground while the bananas bob by the hop offset.
                for (int i = 0; i < m_num_of_bananas; ++i) {
                    int banana_i_x = m_Bananas[i].x - m_sx;
                    int banana_i_y = m_Bananas[i].dy - m_sy;

                    g.drawImage(m_imgShadow,
                            banana_i_x,
                            banana_i_y + BANANA_SHADOW_OFFSET_Y,
                            Graphics.TOP | Graphics.LEFT);

                    g.drawImage(m_imgBananas,
                            banana_i_x,
                            banana_i_y + hopOffset,
                            Graphics.TOP | Graphics.LEFT);
                }

                switch (m_gamestate) {
                    case GAMESTATE_ENTERLEVEL:


                        // During the drop, the banana being handed out falls onto the ball on the
                        // banana frame. The ball itself is raised by its entry offset, since
                        // subtracting a negative offset from the scroll moves it up the screen.
                        g.drawImage(m_imgBananas,
                                m_sprMonkey.m_x - m_sx,
                                m_sprMonkey.m_y + m_sprMonkey.m_offset_y
                                        - m_sy
                                        + ENTERLEVEL_ANIM[ m_enterLevelBananaFrame >> FIX_SHIFT],
                                Graphics.TOP | Graphics.LEFT);

                        g.drawImage(m_imgShadow,
                                m_sprMonkey.m_x - m_sx - 1,
                                m_sprMonkey.m_y + m_sprMonkey.m_offset_y
                                        - m_sy + BALL_SHADOW_OFFSET_Y,
                                Graphics.TOP | Graphics.LEFT);

                        m_sprMonkey.paint(g,
                                m_sx,
                                m_sy
                                        - ENTERLEVEL_ANIM[ m_enterLevelFrame >> FIX_SHIFT]);
                        break;
                    case GAMESTATE_EXITLEVEL:


                        g.drawImage(m_imgShadow,
                                m_sprMonkey.m_x - m_sx - 1,
                                m_sprMonkey.m_y + m_sprMonkey.m_offset_y
                                        - m_sy + BALL_SHADOW_OFFSET_Y,
                                Graphics.TOP | Graphics.LEFT);

                        m_sprMonkey.paint(g,
                                m_sx,
                                m_sy
                                        - EXITLEVEL_ANIM[m_enterLevelFrame >> FIX_SHIFT]);
					break;
                    case GAMESTATE_AIM:
                    case GAMESTATE_SHOOT:
                    case GAMESTATE_MAXPOWER:




                        // The aim origin on screen is the centre of the ball sprite. These values
                        // also place the power gauge, which is drawn only in the states that set
                        // them.
                        display_x = m_sprMonkey.m_x + BALL_OFFSET_X
                              - m_sx;

                        display_y = m_sprMonkey.m_y
                              + m_sprMonkey.m_offset_y
                              + BALL_OFFSET_Y - 3
                              - m_sy;


					// The aim direction is the cosine (x) and the negated sine (y) of the aim
					// angle; the three aim dots sit 10, 18 and 25 pixels along it.
					int aim_dx = m_sin10[0xff & (m_ball_angle + 64)];
                        int aim_dy = -m_sin10[m_ball_angle & 0xff];

						int arrow0_x = display_x
                              + ((aim_dx * ARROW_LENGTH) >> FIX_SHIFT);

                        int arrow0_y = display_y
                              + ((aim_dy * ARROW_LENGTH) >> FIX_SHIFT);

						int arrow1_x = display_x
                              + ((aim_dx * 18) >> FIX_SHIFT);

                        int arrow1_y = display_y
                              + ((aim_dy * 18) >> FIX_SHIFT);

						int arrow2_x = display_x
                              + ((aim_dx * 10) >> FIX_SHIFT);

                        int arrow2_y = display_y
                              + ((aim_dy * 10) >> FIX_SHIFT);

						int arrowAnchor = Graphics.HCENTER | Graphics.VCENTER;

						// Shadows are drawn first and the dots after, so each dot covers its
						// shadow 2 pixels below.
						g.drawImage(m_imgShadow,
                                m_sprMonkey.m_x - m_sx - 1,
                                m_sprMonkey.m_y + m_sprMonkey.m_offset_y - m_sy + BALL_SHADOW_OFFSET_Y,
                                Graphics.TOP | Graphics.LEFT);

						g.drawImage(m_imgAimShadow[2],
                                arrow2_x,
                                arrow2_y + 2,
                                arrowAnchor);

						g.drawImage(m_imgAimShadow[1],
                                arrow1_x,
                                arrow1_y + 2,
                                arrowAnchor);

						g.drawImage(m_imgAimShadow[0],
                                arrow0_x,
                                arrow0_y + 2,
                                arrowAnchor);

						g.drawImage(m_imgAim[2],
                                arrow2_x,
                                arrow2_y,
                                arrowAnchor);

						g.drawImage(m_imgAim[1],
                                arrow1_x,
                                arrow1_y,
                                arrowAnchor);

                        g.drawImage(m_imgAim[0],
                                arrow0_x,
                                arrow0_y,
                                arrowAnchor);



                        m_sprMonkey.paint(g, m_sx, m_sy);
						break;
                    case GAMESTATE_ROLL:


						g.drawImage(m_imgShadow,
                                m_sprMonkey.m_x - m_sx - 1,
                                m_sprMonkey.m_y + m_sprMonkey.m_offset_y - m_sy + BALL_SHADOW_OFFSET_Y,
                                Graphics.TOP | Graphics.LEFT);

						m_sprMonkey.paint(g, m_sx, m_sy);
                        break;
                    case GAMESTATE_MENU:

						g.drawImage(m_imgShadow,
                                m_sprMonkey.m_x - m_sx - 1,
                                m_sprMonkey.m_y + m_sprMonkey.m_offset_y
                                        - m_sy + BALL_SHADOW_OFFSET_Y,
                                Graphics.TOP | Graphics.LEFT);

						m_sprMonkey.paint(g, m_sx, m_sy);
                        // the panel is drawn over the ball
                    case GAMESTATE_HOLERESULT:
                    case GAMESTATE_SCOREPROGRESS:
                        m_panel.paint(g);
                        // Panel screens hide the soft-key labels.
                        drawlines = false;
                        break;
                    case GAMESTATE_LOOK:



						g.drawImage(m_imgShadow,
                                m_sprMonkey.m_x - m_sx - 1,
                                m_sprMonkey.m_y + m_sprMonkey.m_offset_y
                                        - m_sy + BALL_SHADOW_OFFSET_Y,
                                Graphics.TOP | Graphics.LEFT);

						m_sprMonkey.paint(g, m_sx, m_sy);

                        g.setClip(0, 0, m_width, m_height);

						// Look mode shows four bobbing arrows at the screen edges.
						g.drawImage(m_imgArrow[0],
                                m_width >> 1,
                                0 + hopOffset,
                                Graphics.TOP | Graphics.HCENTER);

						g.drawImage(m_imgArrow[1],
                                m_width >> 1,
                                m_height - 1 - hopOffset,
                                Graphics.BOTTOM | Graphics.HCENTER);

						g.drawImage(m_imgArrow[2],
                                0 + hopOffset,
                                m_height >> 1,
                                Graphics.VCENTER | Graphics.LEFT);

						g.drawImage(m_imgArrow[3],
                                m_width - 1 - hopOffset,
                                m_height >> 1,
                                Graphics.VCENTER | Graphics.RIGHT);
					break;
                    case GAMESTATE_GAMEOVER:
                        m_panel.paint(g);
                        drawlines = false;

						g.drawImage(m_imgShadow,
                                m_sprMonkey.m_x - m_sx - 1,
                                m_sprMonkey.m_y + m_sprMonkey.m_offset_y
                                        - m_sy + BALL_SHADOW_OFFSET_Y,
                                Graphics.TOP | Graphics.LEFT);

						m_sprMonkey.paint(g, m_sx, m_sy);
                        break;
                    default:
                        break;
                }

                g.setClip(0, 0, m_width, m_height);


                int topLeftAnchor =
                        Graphics.TOP | Graphics.LEFT;

                // Banana counter at the top right. The text is drawn black one pixel down and
                // right, then in colour on top. With fewer than 3 bananas in play it flashes red,
                // toggling every 1024 ms on bit 10 of the clock.
                if (m_gamestate != GAMESTATE_MENU) {
                    int bananaW = m_imgBananas.getWidth();

                    final int BX = m_width - bananaW * 2 - 4;
                    final int BY = 2;

                    g.drawImage(m_imgBananas,
                            BX,
                            BY,
                            topLeftAnchor);

                    int x_text = BX
                            + (m_imgBananas.getWidth() - 1);
                    int y_text = BY
                            + ((m_imgBananas.getHeight() - m_font.getHeight()) >> 1);

                    aux = "x" + m_bananas_left;

                    g.setColor(0x0);
                    g.drawString(aux,
                            x_text + 1,
                            y_text + 1,
                            topLeftAnchor);


                    if (m_gamestate != GAMESTATE_ENTERLEVEL
                            && m_gamestate != GAMESTATE_VIEWLEVEL
                            && m_bananas_left < 3
                            && (System.currentTimeMillis() >> FIX_SHIFT & 1) == 1) {
                        g.setColor(0xf00000);
                    } else {
                        g.setColor(0xc4c4c4);
                    }

                    g.drawString(aux,
                            x_text,
                            y_text,
                            topLeftAnchor);
                }


                
                // The head at the top left comes from the character's in-game images: slot 0, with
                // slot 1 over it while blinking.
                if (m_gamestate != GAMESTATE_GAMEOVER && m_gamestate != GAMESTATE_HOLERESULT) {
                    g.drawImage(m_imgHeadNormal[0], 0, 0, topLeftAnchor);
                    if (m_blink_frame < 3) {
                        g.drawImage(m_imgHeadNormal[1], 0, 0, topLeftAnchor);
                    }
                }

                g.setClip(0, 0, m_width, m_height);

                if (m_gamestate == GAMESTATE_SHOOT
                        || m_gamestate == GAMESTATE_MAXPOWER) {
                    // The gauge width is half the top shot speed in pixels: 138240 >> 11 = 67 with
                    // the default. The green fill is power over MAX_BALL_POWER of that width, less
                    // 2 for the border, so 50% gives 33 - 2 = 31.
                    int barTotalPx = MAX_SHOT_SPEED[m_character] >> (FIX_SHIFT + 1);

                    int power_x = display_x - (barTotalPx >> 1);
                    int power_y = display_y - GAUGE_OFFSET_Y;

                    g.setColor(0x0);
                    g.fillRect(power_x, power_y, barTotalPx, GAUGE_Y);

                    g.setColor(0xff00);

									g.fillRect(power_x + 1,
                                    power_y + 1,
                                    (m_ball_power * barTotalPx)
                                            / MAX_BALL_POWER - 2,
                                    GAUGE_Y - 2);


                            // The white max-power bar grows over the green one.
                            if (m_gamestate == GAMESTATE_MAXPOWER) {
                                g.setColor(0xffffff);
                                g.fillRect(power_x + 1,
                                        power_y + 1,
                                        (m_maxPowerFrame
                                                * barTotalPx)
                                                / MAX_BALL_POWER - 2,
                                        GAUGE_Y - 2);
                            }

                }

                // Soft-key labels with a one-pixel black shadow.
                if (drawlines) {
                    g.setColor(0x0);
                    g.drawString(m_selectLabelString, 2 + 1, m_height - 2 + 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(m_backLabelString, m_width - 2 + 1, m_height - 2 + 1, Graphics.BOTTOM | Graphics.RIGHT);

                    g.setColor(0xffffff);
                    g.drawString(m_selectLabelString, 2 , m_height - 2, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(m_backLabelString, m_width - 2, m_height - 2, Graphics.BOTTOM | Graphics.RIGHT);

                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the first two bytes of the hole file, the banana count and the difficulty, for the
     * hole info screen. The file name is built from m_hole. A failure is printed and leaves the
     * old values, and the finally block closes the stream.
     */
    private void readMapFileHeader(int hole) {
        InputStream is = null;
        String holeFileName = "/c/hole" + m_hole + ".mb";
        try {
            is = getClass().getResourceAsStream(holeFileName);
            m_bananas_start = is.read();
            m_difficulty = is.read();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignore) {
            }
            is = null;
        }
    }

    /**
     * Loads a hole from /c/hole<n>.mb, a byte stream read in this order: banana count, difficulty,
     * starting aim angle, tileset byte, map width and height in cells, graphics tiles, properties,
     * heights, ball start, then bananas, targets, warps and objects, each as a count followed by
     * records. Coordinates are 16-bit little-endian pixels. Any exception is printed and loading
     * stops where it was.
     */
    private void readMapFile(int hole) {
        String holeFileName = "/c/hole" + m_hole + ".mb";
        try {

            InputStream is = getClass().getResourceAsStream(holeFileName);
            m_bananas_start = is.read();
            m_difficulty = is.read();
            m_last_aim_angle = (byte) is.read();
            m_tileset = is.read();

            // The tileset byte is read to keep the stream in step, and tileset 0 is used.
            m_tileset = 0;


            m_map_x = (is.read());
            m_map_y = (is.read());

            // The view is the map in pixels, capped at the screen.
            m_viewWidth = m_map_x * TILE_X;
            if (m_viewWidth > m_width) {
                m_viewWidth = m_width;
            }

            m_viewHeight = m_map_y * TILE_Y;
            if (m_viewHeight > m_height) {
                m_viewHeight = m_height;
            }




            int extra_tiles_above = 0;
            int extra_tiles = 0;
            int offset_tiles = 0;
            int offset_px = 0;

            // maps lower than the screen get padded rows, the map itself is centred
            if (m_map_y * 16 < m_height) {
                // Padding rows fill the screen height rounded up to whole cells, with half of
                // them, rounded down, above the map. Example: a 208-pixel screen and a 10-row map
                // give 13 - 10 = 3 rows with 1 above, so the data shifts down by m_map_x property
                // cells and 16 pixels.
                extra_tiles = (m_height + 15) / 16 - m_map_y;

                extra_tiles_above = extra_tiles / 2;

                offset_tiles = extra_tiles_above * m_map_x;

                offset_px = extra_tiles_above * 16;

            }

            // Filler tiles for blank graphics entries, chosen by row modulo 3.
            byte s[] = new byte[3];
            s[0] = 8;
            s[1] = 17;
            s[2] = 26;

            m_map_tiles = null;
            // Graphics entries for all rows, padding included, first set to 8. The file data then
            // overwrites them below the top padding.
            m_map_tiles = new byte[(m_map_x * (m_map_y + extra_tiles)) / 3];


            for (int y = 0; y < m_map_y + extra_tiles; ++y) {
                int row_offset = (y * m_map_x / 3);
                for (int x = 0; x < m_map_x / 3; ++x) {
                    int this_tile = row_offset + x;
                    m_map_tiles[this_tile] = 8;
                }

            }

            for (int c = 0; c < m_map_x * m_map_y / 3; ++c) {
                m_map_tiles[c + offset_tiles / 3] = (byte) is.read();
            }

            // Entries still equal to 8 get the filler for their row.
            for (int y = 0; y < m_map_y + extra_tiles; ++y) {
                int row_offset = (y * m_map_x / 3);
                for (int x = 0; x < m_map_x / 3; ++x) {
                    int this_tile = row_offset + x;
                    if (m_map_tiles[this_tile] == 8) {
                        m_map_tiles[this_tile] = s[y % 3];
                    }
                }

            }

            m_map_prop = null;
            // The property and height layers have room for the top padding plus the map. Heights
            // pack four cells per byte, so their offset is offset_tiles / 4.
            m_map_prop = new byte[m_map_x * m_map_y + offset_tiles];
            for (int i = 0; i < m_map_x * m_map_y; ++i) {
                m_map_prop[i + offset_tiles] = (byte) is.read();
            }

            m_map_height = null;
            m_map_height = new byte[(m_map_x * m_map_y / 4)
                    + (offset_tiles / 4)];
            for (int c = 0; c < (m_map_x * m_map_y / 4); ++c) {
                m_map_height[c + (offset_tiles / 4)] = (byte) is.read();
            }

            // Ball start, shifted down by the top padding and converted to fixed-point.
            m_ball_x = is.read();
            m_ball_x += is.read() << 8;
            m_ball_y = is.read();
            m_ball_y += is.read() << 8;
            m_ball_y += offset_px;

            m_ball_x = m_ball_x << FIX_SHIFT;
            m_ball_y = m_ball_y << FIX_SHIFT;
            m_ball_speed = 0;

            // The ball starts on frame 4 of a row.
            m_ballFrame = 4 << FIX_SHIFT;

            m_ball_y_offset =
                    getMapHeight(m_ball_x >> FIX_SHIFT, m_ball_y >> FIX_SHIFT);

            m_num_of_bananas = is.read();
            m_Bananas = new Target[m_num_of_bananas];
            for (int i = 0; i < m_num_of_bananas; i++) {
                m_Bananas[i] = new Target();
            }

            for (int i = 0; i < m_num_of_bananas; ++i) {
                int banana_x = is.read();
                banana_x += is.read() << 8;
                int banana_y = is.read();
                banana_y += is.read() << 8;
                banana_y += offset_px;


                int y_offset_fix = getMapHeight(banana_x, banana_y);


                // Bananas keep their top-left corner, and dy adds the height at the banana's point
                // for drawing.
                m_Bananas[i].x = banana_x - BANANA_OFFSET_X;
                m_Bananas[i].y = banana_y - BANANA_OFFSET_Y;
                m_Bananas[i].dy = m_Bananas[i].y
                        + y_offset_fix;
            }

            

            m_num_of_targets = is.read();
            m_Targets = new Target[m_num_of_targets];
            for (int i = 0; i < m_num_of_targets; i++) {
                m_Targets[i] = new Target();
            }

            for (int i = 0; i < m_num_of_targets; ++i) {
                // The type read first chooses the target's radius, image and bonus.
                int type = is.read();
                m_Targets[i].type = type;

                int target_x = is.read();
                target_x += is.read() << 8;
                int target_y = is.read();
                target_y += is.read() << 8;
                target_y += offset_px;

                int y_offset_fix = getMapHeight(target_x, target_y);

                m_Targets[i].x = target_x - TARGET_RADIUS[type];
                m_Targets[i].y = target_y - TARGET_RADIUS[type];
                m_Targets[i].dy = m_Targets[i].y
                        + y_offset_fix;
            }

            m_num_of_warps = is.read();
            m_Warps = new Target[m_num_of_warps];
            for (int i = 0; i < m_num_of_warps; i++) {
                m_Warps[i] = new Target();
            }

            for (int i = 0; i < m_num_of_warps; ++i) {
                // A warp's type is the index of the warp it sends the ball to.
                int type = is.read();
                m_Warps[i].type = type;

                int warp_x = is.read();
                warp_x += is.read() << 8;
                int warp_y = is.read();
                warp_y += is.read() << 8;
                warp_y += offset_px;

                int y_offset_fix = getMapHeight(warp_x, warp_y);


                m_Warps[i].x = warp_x - WARP_X / 2;
                m_Warps[i].y = warp_y - WARP_Y / 2;
                m_Warps[i].dy = m_Warps[i].y
                        + y_offset_fix;
            }

            m_num_of_objects = is.read();
            m_Objects = new Target[m_num_of_objects];
            for (int i = 0; i < m_num_of_objects; i++) {
                m_Objects[i] = new Target();
            }

            for (int i = 0; i < m_num_of_objects; ++i) {
                int type = is.read();
                m_Objects[i].type = type;

                int object_x = is.read();
                object_x += is.read() << 8;
                int object_y = is.read();
                object_y += is.read() << 8;
                object_y += offset_px;

                int y_offset_fix = getMapHeight(object_x, object_y);


                // Objects keep the point from the file as their corner, and their type chooses the
                // image.
                m_Objects[i].x = object_x;
                m_Objects[i].y = object_y;
                m_Objects[i].dy = m_Objects[i].y
                        + y_offset_fix;

            }

            // Padding rows become part of the map only after every item is read, so the map height
            // and view height then cover the whole screen.
            if (extra_tiles > 0) {
                m_map_y += extra_tiles;
                m_viewHeight = m_map_y * TILE_Y;
            }

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}



    /**
     * Reads the saved record in exactly the order saveSettings writes it: the sound flag, then for
     * each mode the progress byte, and for each hole the best score, best character, current score
     * and current character. That is 1 + 4 * (1 + 10 * 6) = 245 bytes. The version argument is not
     * read.
     */
    public final void loadSettings(DataInputStream dis, int version) throws IOException {
        m_sound_on = dis.readBoolean();
        for (int i = 0; i < MAX_GAMEMODES; ++i) {
            m_modeprogress[i] = dis.readByte();
            for (int j = 0; j < MAX_HOLES; ++j) {
                m_highscoreScore[i][j] = dis.readShort();
                m_highscoreCharacter[i][j] = dis.readByte();
                m_currentScore[i][j] = dis.readShort();
                m_currentCharacter[i][j] = dis.readByte();
            }
        }
    }

    /**
     * Writes the record that loadSettings reads. Both methods must change together, or stored
     * records are read at the wrong places.
     */
    public final void saveSettings(DataOutputStream dos, int version) throws IOException {
        dos.writeBoolean(m_sound_on);
        for (int i = 0; i < MAX_GAMEMODES; ++i) {
            dos.writeByte(m_modeprogress[i]);
            for (int j = 0; j < MAX_HOLES; ++j) {
                dos.writeShort(m_highscoreScore[i][j]);
                dos.writeByte(m_highscoreCharacter[i][j]);
                dos.writeShort(m_currentScore[i][j]);
                dos.writeByte(m_currentCharacter[i][j]);
            }
        }
    }

    /**
     * Prepares the next shot: aim from the last angle, zero power with the character's gauge step,
     * no push, and the turning step reset. m_aimAngle holds the byte angle in fixed-point, so
     * turning keeps the fraction from one tick to the next.
     */
    private final void setupAim() {
        m_ball_angle = m_last_aim_angle;

        m_gamestate = GAMESTATE_AIM;

        m_ball_power = 0;
        m_ball_power_step = BALL_POWER_STEP[m_character];

        m_external_angle = 0;
        m_external_speed = 0;

        m_aim_key = KEY_NONE;
        m_aimStep = AIM_STEP;
        m_aimAngle = m_ball_angle << FIX_SHIFT;
        m_aim_time = System.currentTimeMillis();
    }

    /**
     * Returns the height map value at a pixel point as a negative pixel offset: the 2-bit level
     * times 16, so 0, -16, -32 or -48. Example: x 100, y 40 on a 32-cell-wide map is cell (6, 2),
     * byte 6 / 4 + 2 * 8 = 17, shifted right by (6 & 3) * 2 = 4 bits.
     */
    private int getMapHeight(int x, int y) {
        // four 2-bit heights are packed into each byte
        int tileAnchor = ((x >> 4) >> 2) + ((y >> 4) * (m_map_x >> 2));

        // Masking with 3 also drops any sign bits brought in by shifting the signed byte.
        int mapRawHeight = m_map_height[tileAnchor] >> (((x >> 4) & 3) << 1);
        int singleHeight = (mapRawHeight & 3) << 4;
		return -singleHeight;
    }

    /**
     * Sets the ball's height offset and the push for the next roll step from the property of the
     * cell the ball is in. The offset is the map height minus the ramp profile at the in-cell
     * offset. On ramps the push grows with the height change this step, RAMPFORCE_OFF + |change| *
     * RAMPFORCE_MUL, so a 2-pixel change gives 1600 + 2 * 1240 = 4080. Cells with no ramp or
     * booster clear the push.
     */
    private void applyHeight(int ball_x, int ball_y, int xOffset, int yOffset,
            int collisiontile) {
        int properties = collisiontile & PROPMASK_TILENR;
        int isFlipX = ((collisiontile & PROPMASK_FLIPX) > 0 ? 1 : 0);
        int isFlipY = ((collisiontile & PROPMASK_FLIPY) > 0 ? 1 : 0);

        int old_ball_y_offset = m_ball_y_offset;
        m_ball_y_offset = getMapHeight(ball_x, ball_y);

        if (isFlipX != 0) {
            xOffset = 15 - xOffset;
        }
        if (isFlipY != 0) {
            yOffset = 15 - yOffset;
        }

        final int[] TABLE_OFFSETS = { 32, 16, 16, 0, 0, 0, -16, -16, -16};

        switch (properties) {
            case PROPERTY_HORZ_RAMP1:
            case PROPERTY_HORZ_RAMP3:
                m_ball_y_offset -= HRAMP_HEIGHT_TABLE[xOffset];
                // Horizontal ramps push left (angle 128), or right (0) when mirrored.
                m_external_angle =
                        (byte) (isFlipX == 0 ? 128 : 0);
                m_external_speed =
                        RAMPFORCE_OFF
                                +
                                ((Math.abs(old_ball_y_offset
                                        - m_ball_y_offset)) * RAMPFORCE_MUL);
                break;
            case PROPERTY_HORZ_RAMP2:
            case PROPERTY_HORZ_RAMP4:

                m_ball_y_offset -= HRAMP_HEIGHT_TABLE[xOffset + 16];
                m_external_angle =
                        (byte) (isFlipX == 0 ? 128 : 0);
                m_external_speed =
                        RAMPFORCE_OFF
                                +
                                ((Math.abs(old_ball_y_offset
                                        - m_ball_y_offset)) * RAMPFORCE_MUL);
                break;
            case PROPERTY_TILTED_RAMP16:
            case PROPERTY_TILTED_RAMP17:
            case PROPERTY_TILTED_RAMP18:
            case PROPERTY_TILTED_RAMP19:
            case PROPERTY_TILTED_RAMP20:
            case PROPERTY_TILTED_RAMP21:
            case PROPERTY_TILTED_RAMP22:
            case PROPERTY_TILTED_RAMP23:
            case PROPERTY_TILTED_RAMP24:

                // diagonal is larger toward the cell's top-left corner. Where the table index
                // would be negative, that part of the cell adds no height and no push.
                int diagonal = 32 - (xOffset + yOffset);
                int offset = TABLE_OFFSETS[properties - PROPERTY_TILTED_RAMP16];

                // Diagonal ramps push down and right (224), or down and left (160) when mirrored.
                m_external_angle =
                        (byte) (isFlipX == 0 ? 224 : 160);
                m_external_speed = 0;

                if (offset + diagonal >= 0) {
                    m_ball_y_offset -= CRAMP_HEIGHT_TABLE[offset + diagonal];
                    m_external_speed =
                            RAMPFORCE_OFF
                                    +
                                    Math.abs(old_ball_y_offset
                                    - m_ball_y_offset) * RAMPFORCE_MUL;
                }

                break;
            case PROPERTY_SPEEDUP_RIGHTC:
            case PROPERTY_SPEEDUP_RIGHT:
                // Right boosters vibrate and push right (0), or left (128) when mirrored.
                sfx.vibrate(VIBRATION_TIME, m_midlet);
                m_external_angle = (byte) (isFlipX != 0 ? 128 : 0);
                m_external_speed = SPEEDUPFORCE;
                break;
            case PROPERTY_SPEEDUP_DOWNC:
            case PROPERTY_SPEEDUP_DOWN:
                // Down boosters vibrate and push down (192), or up (64) when mirrored.
                sfx.vibrate(VIBRATION_TIME, m_midlet);
                m_external_angle = (byte) (isFlipY != 0 ? 64 : 192);
                m_external_speed = SPEEDUPFORCE;
                break;
            default:
                m_external_speed = 0;
                m_external_angle = 0;
                break;
        }
    }

    /**
     * Bounces the ball off the wall shape in a cell and returns whether it did. Offsets are
     * mirrored into the unflipped shape and the angle is reflected: 256 - a flips y, 128 - a flips
     * x, and 64 - a or 192 - a reflect across a diagonal. The ball is then put back on the wall's
     * edge and its speed is scaled. mapX and mapY are the cell indices.
     */
    private boolean applyCollision(int xOffset, int yOffset, int collisiontile,
            int mapX, int mapY) {
        boolean collide = false;
        int properties = collisiontile & PROPMASK_TILENR;
        int isFlipX = ((collisiontile & PROPMASK_FLIPX) > 0 ? 1 : 0);
        int isFlipY = ((collisiontile & PROPMASK_FLIPY) > 0 ? 1 : 0);

        if (isFlipX != 0) {
            xOffset = 15 - xOffset;
        }
        if (isFlipY != 0) {
            yOffset = 15 - yOffset;
        }

        switch (properties) {
            case PROPERTY_HORZ_RAMP1:
            case PROPERTY_HORZ_RAMP2:
            case PROPERTY_BUMPER_BOTTOM:
            case PROPERTY_BOTTOM_HALF:
            case PROPERTY_SPEEDUP_RIGHTC:
                // Bottom walls: more than 8 pixels down, the ball bounces up and is put 7 pixels
                // into the cell, or 9 when mirrored.
                if (yOffset > 8) {
                    collide = true;
                    m_ball_angle = (byte) (256 - m_ball_angle);
                    m_ball_y = (((mapY << 4)) + (isFlipY != 0 ? STEP_Y + 5 : STEP_Y + 3)) << FIX_SHIFT;
                }
                break;

            case PROPERTY_BUMPER_TOPLEFT:
            case PROPERTY_TOPLEFT_BIG:
            case PROPERTY_TILTED_RAMP16:
                // Corner walls fill the cell up to the line x + y = 24, and the ball goes back
                // onto that line. With offset (10, 5), y becomes 24 - 10 = 14. A ball close to the
                // corner on both axes goes to (12, 12).
                if (xOffset + yOffset < (STEP_X << 1) + 16) {
                    collide = true;
                    // A single flip turns the diagonal the other way, so the reflection uses 192
                    // instead of 64.
                    if ((isFlipX != 0 && isFlipY == 0)
                            || (isFlipX == 0 && isFlipY != 0))
                    {
                        m_ball_angle = (byte) (192 - m_ball_angle);
                    } else {
                        m_ball_angle = (byte) (64 - m_ball_angle);
                    }

					if (xOffset > 8) {
                        yOffset = 16 + 8 - xOffset;
                    } else if (yOffset > 8) {
                        xOffset = 16 + 8 - yOffset;
                    } else {
                        yOffset = 8 + STEP_Y;
                        xOffset = 8 + STEP_X;
                    }

                    // Offsets go back to real cell coordinates before the ball is placed.
                    if (isFlipX != 0) {
                        xOffset = 15 - xOffset;
                    }
                    if (isFlipY != 0) {
                        yOffset = 15 - yOffset;
                    }

                    m_ball_x = (((mapX << 4) + xOffset)) << FIX_SHIFT;
                    m_ball_y = (((mapY << 4) + yOffset)) << FIX_SHIFT;
                }
                break;
            case PROPERTY_BUMPER_LEFT:
            case PROPERTY_LEFT_HALF:
            case PROPERTY_TILTED_RAMP18:
            case PROPERTY_TILTED_RAMP21:
            case PROPERTY_TILTED_RAMP24:
            case PROPERTY_SPEEDUP_DOWNC:
                // Left walls: within 8 pixels of the left side, the ball bounces right and is put
                // 9 pixels in, or 7 when mirrored.
                if (xOffset < STEP_X + 4) {
                    collide = true;
                    m_ball_angle = (byte) (128 - m_ball_angle);
                    m_ball_x = (((mapX << 4)) + (isFlipX != 0 ? STEP_X + 3 : STEP_X + 5)) << FIX_SHIFT;
                }
                break;
            case PROPERTY_TOPLEFT_SMALL:
                // Small corner: the edge is the line x + y = 8, and the ball is moved back onto
                // it.
                if (xOffset + yOffset < 8) {
                    collide = true;
                    if ((isFlipX != 0 && isFlipY == 0)
                            || (isFlipX == 0 && isFlipY != 0))
                    {
                        m_ball_angle = (byte) (192 - m_ball_angle);
                    } else {
                        m_ball_angle = (byte) (64 - m_ball_angle);
                    }

					if (xOffset > yOffset) {
                        xOffset = 8 - yOffset;
                    } else {
                        yOffset = 8 - xOffset;
                    }

                    if (isFlipX != 0) {
                        xOffset = 15 - xOffset;
                    }
                    if (isFlipY != 0) {
                        yOffset = 15 - yOffset;
                    }

                    m_ball_x = (((mapX << 4) + xOffset)) << FIX_SHIFT;
                    m_ball_y = (((mapY << 4) + yOffset)) << FIX_SHIFT;
                }
                break;
            case PROPERTY_TILTED_RAMP17:
            case PROPERTY_TILTED_RAMP19:
            case PROPERTY_TILTED_RAMP22:
                // Top walls: less than 8 pixels down, the ball bounces down and is put 9 pixels
                // in, or 7 when mirrored.
                if (yOffset < 8) {
                    collide = true;
                    m_ball_angle = (byte) (256 - m_ball_angle);
					m_ball_y = (((mapY << 4)) + (isFlipY != 0 ? STEP_Y + 3 : STEP_Y + 5)) << FIX_SHIFT;
				}
                break;
            default:
                break;
        }

		if (collide) {
            int slowdown;

            // Bumper hits get a speed floor of MIN_BUMPER_SPEED and, by default, a factor of
            // 1400/1024, about 1.37, so bumpers speed the ball up. Other walls use 850 to 900 out
            // of 1024 by default: 100000 * 850 >> 10 = 83007.
            switch (properties) {
                case PROPERTY_BUMPER_BOTTOM:
                case PROPERTY_BUMPER_LEFT:
                    // nudge axis-aligned bounces so the ball cannot bounce back and forth forever
                    int angle = m_ball_angle & 0xff;
                    if (angle == 0 || angle == 64
                            || angle == 128 || angle == 192) {
                        m_ball_angle =
                                (byte) (m_ball_angle + getRandom(3) - 1);
                    }
                case PROPERTY_BUMPER_TOPLEFT:
                    if (m_ball_speed < MIN_BUMPER_SPEED) {
                        m_ball_speed = MIN_BUMPER_SPEED;
                    }
                    slowdown = BALL_SLOWDOWN_BUMPER_COLLISION[m_character];
                    break;
                default:
                    slowdown = BALL_SLOWDOWN_COLLISION[m_character];
                    break;
            }

            m_ball_speed = m_ball_speed * slowdown >> FIX_SHIFT;
            sfx.vibrate(VIBRATION_TIME, m_midlet);
        }

        return collide;
    }

    /**
     * Advances the rolling frame in proportion to speed and picks the frame row from the
     * direction. Eight sectors of 32 units, centred on multiples of 32, give directions 0 to 7.
     * Directions 0 to 3 play their row forward, and 4 to 7 play row (direction & 3) backwards, so
     * opposite directions share a row. Example: angle 128 gives 144 >> 5 = 4, which is row 0
     * reversed.
     */
    private void animateBall(int dt) {

        // Frames per millisecond grow with speed: top speed 138240 gives 135 >> 1 = 67, so 50 ms
        // adds 3350, about 3.3 frames.
        int frame_rolling = ((m_ball_speed >> FIX_SHIFT)) >> 1;

        // one of four roll directions; each has MAX_BALL_FRAMES frames
        int roll_direction = (((m_ball_angle + 16) & 255) >> 5);
        if (roll_direction < 4) {
            m_ballFrame += dt * frame_rolling;

            if (m_ballFrame >= MAX_BALL_FRAMES_FIX) {
                m_ballFrame -= MAX_BALL_FRAMES_FIX;
            }
        } else {
            m_ballFrame -= dt * frame_rolling;
            if (m_ballFrame < 0) {
                m_ballFrame += MAX_BALL_FRAMES_FIX;
            }
        }

        m_sprMonkey.setFrame((MAX_BALL_FRAMES * (roll_direction
                        & 3)) + (m_ballFrame >> FIX_SHIFT));

    }

    /**
     * Clamps v to -FIX_ONE..FIX_ONE so the index v + 1024 stays within the 2049-entry table, then
     * returns the byte angle stored there.
     */
    private int acos(int v) {
        if (v < -FIX_ONE) {
            v = -FIX_ONE;
        }

        if (v > FIX_ONE) {
            v = FIX_ONE;
        }

        return m_acos10[v + FIX_ONE];
    }

    /**
     * Stops playback and releases the preloaded sounds.
     */
    public void ClearSound() {
        sfx.stopSound();
        sfx.unloadPreloadedSounds();
    }

    // fixed-point square root by ten Newton steps
    public static int sqrt(int a_nInput) {
        if (a_nInput == 0) {
            return 0;
        }

        // Input and result are fixed-point. sqrt(4096), which is 4.0, starts at (4096 + 1024) / 2
        // = 2560, then goes to 2099, then 2048, which is 2.0. The shift needs the input below 2^21
        // to fit in an int.
        int n2 = a_nInput << FIX_SHIFT;

        int n = ((a_nInput + n2 / a_nInput) >> 1);
        n = ((n + n2 / n) >> 1);
        n = ((n + n2 / n) >> 1);
        n = ((n + n2 / n) >> 1);
        n = ((n + n2 / n) >> 1);
        n = ((n + n2 / n) >> 1);
        n = ((n + n2 / n) >> 1);
        n = ((n + n2 / n) >> 1);
        n = ((n + n2 / n) >> 1);
        return ((n + n2 / n) >> 1);

    }

    /**
     * Bob offset in pixels for the current hop frame.
     */
    public int getHopOffset() {
        return (HOP_ANIM[m_hopFrame >> FIX_SHIFT]);
    }

    /**
     * Sets up the course total page. m_hole 0 selects that page in gotoMenu, and m_totalScore sums
     * the mode's best scores over holes 1-5, 6-10 or 1-10.
     */
    private void prepareHighscore() {
        m_hole = 0;
        m_totalScore = 0;

        int starthole = 1 + (m_gamemode == GAMEMODE_BACKHALF ? 5 : 0);
        int lasthole = MAX_HOLES / (m_gamemode == GAMEMODE_FRONTHALF ? 2 : 1);

        for (int i = starthole; i <= lasthole; ++i) {
            m_totalScore += m_highscoreScore[m_gamemode][i - 1];
        }
    }

    /**
     * Running total from the course's first hole up to hole, taken from the best table when oldone
     * is set and from the current table otherwise. In practice only that hole counts.
     */
    private int scoreSoFar(int gamemode, int hole, boolean oldone) {
        int totalscoresofar = 0;
        int starthole = 1 + (gamemode == GAMEMODE_BACKHALF ? 5 : 0);

        if (gamemode == GAMEMODE_PRACTICE) {
            starthole = hole;
        }

        for (int i = starthole; i <= hole; ++i) {
            totalscoresofar += (oldone ? m_highscoreScore[gamemode][i - 1]
                    : m_currentScore[gamemode][i - 1]);
        }

        return totalscoresofar;
    }

    /**
     * A level item. x and y are its top-left corner in map pixels, used for hit tests; dy is y
     * plus the height offset, used for drawing. type is the target kind, the warp destination or
     * the object image.
     */
    private class Target {

        public int x;
        public int y;
        public int dy;
        public int type;
    }
}
