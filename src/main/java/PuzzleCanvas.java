/*
 * Runs a ring-shaped puzzle game on a MIDP GameCanvas. One game thread, started by start(), loops
 * in run(): each frame it polls the keys, advances the screen state machine held in the static
 * state field, draws, and paces itself to about 70 ms. Sixteen board cells sit on a rotating ring
 * whose screen points updateRing precomputes into ringPositions; advanceRotation steps through
 * those points and shifts the cell index, shots fly from the centre along four lanes, and
 * resolveHit applies the rules of the three modes. When a level starts, setupLevel and
 * generateShotQueue run in that order over static data shared by all methods. Scores and settings
 * persist in two record stores, and world scores travel through ServerRequest in blocking polls on
 * the game thread.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Implements Runnable so this same object is the body of the thread made in start(); nearly every
 * field is static, so a second instance would share the board, the state and the fonts with the
 * first.
 */
public final class PuzzleCanvas extends GameCanvas implements Runnable
{

  /**
   * Paired by index with menuCodes. Entries 5 to 7 are rewritten by setMenuLabels to show CONTINUE
   * for a mode in progress, and entry 9 is rewritten to show the current sound setting.
   */
  private static String[] menuLabels = 
  {
    "PLAY", "SETTINGS", "HIGHSCORE", "ABOUT", "EXIT",		// level 0
    "MATCH IT", "CLEAR IT", "SHOOT OUT", "CONTROLS",		//	level 10
    "SOUND ON",							// level 20
    "YOURS", "WORLD",							// level 30
    "MATCH IT", "CLEAR IT", "SHOOT OUT",
  };

  /**
   * Menu tree encoded in decimal: a child's code is its parent's code times ten plus its position.
   * So 11 to 14 sit under code 1, 21 under 2, 31 and 32 under 3, and 321 to 323 under 32.
   * menuCursor holds the selected code minus one.
   */
  private static int[] menuCodes =
    { 1, 2, 3, 4, 5, 11, 12, 13, 14, 21, 31, 32, 321, 322, 323 };
  /**
   * Two lines drawn on the game-over screen (state 16); the caller sets both before switching to
   * that state.
   */
  private static String statusTitle = "GAME";
  private static String statusMessage = "OVER!";
  /**
   * Subtracted from the centre point when the background is drawn; the constructor resets it to
   * suit whichever background image it loads.
   */
  private static int backgroundOffset = 60;

  /**
   * Match-it boards, also used for the menu's demo ring, with 16 cells per board. A board starts
   * at 16 times its slot number, reached as levelIndex shifted left by two because levelIndex
   * already holds the slot times four. -1 marks a cell drawBalls skips, and 1 to 4 are piece kinds
   * shown through the sprite frame order.
   */
  private static int[] cellPatterns =
    {
      1,1,1,1,1,1,1,1,2,2,2,2,2,2,2,2,1,1,1,-1,2,2,2,-1,1,1,1,-1,2,2,2,-1,1,1,1,1,3,3,3,3,1,1,1,1,2,2,2,2,1,1,1,-1,2,2,2,-1,3,3,3,-1,4,4,4,-1,1,1,1,1,2,1,1,1,
                1,1,2,1,1,1,1,2,2,2,3,3,3,2,2,-1,4,4,1,1,1,4,4,-1,1,1,2,2,1,1,2,2,1,1,2,2,1,1,2,2,1,1,
      1,3,1,1,1,-1,1,1,1,3,1,1,1,-1,1,2,3,1,2,3,1,2,3,1,2,3,1,2,3,-1,1,2,2,1,2,2,1,2,2,1,-1,-1,-1,-1,-1,-1,
                1,2,1,-1,3,4,3,-1,1,2,1,-1,3,4,3,-1,1,2,1,3,1,4,1,-1,1,2,1,3,1,4,1,-1,1,1,1,3,1,1,1,2,
                1,1,1,3,1,1,1,2,1,2,1,2,1,-1,-1,-1,3,4,3,4,3,-1,-1,-1,1,2,1,3,4,3,1,2,1,-1,-1,-1,-1,-1,-1,-1,
      1,1,1,3,1,1,1,3,1,1,1,3,1,1,1,3,2,2,3,-1,3,2,2,-1,4,4,1,-1,1,4,4,-1,1,2,2,1,3,3,1,-1,1,4,4,1,3,3,1,-1,
                4,3,2,1,2,3,4,3,2,1,2,3,4,3,2,-1,-1,1,-1,2,-1,1,-1,2,-1,1,-1,2,-1,1,-1,2,
                4,1,1,4,-1,1,3,3,1,-1,2,1,1,1,2,-1,1,2,2,2,3,4,4,4,1,2,2,2,3,4,4,4,1,2,1,-1,3,4,3,-1,1,2,1,-1,3,4,3,-1,
                1,2,1,3,1,4,1,1,1,2,1,3,1,4,1,1,1,2,1,-1,3,4,3,-1,1,2,1,-1,3,4,3,-1
    };
  /**
   * Number of piece kinds pickRandomPiece may return in clear it, indexed by the level slot
   * (levelIndex >> 2).
   */
  private static int[] clearItKinds = { 2, 2, 3, 3, 3, 3, 3, 4, 2, 3, 3, 3, 4, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
  /**
   * Clear-it starting boards, 16 cells per slot. 0 is an empty socket a shot may fill, 1 to 4 are
   * pieces, and -1 cells are not drawn.
   */
  private static int[] clearItPatterns = {
    1,1,1,1,0,0,0,0,2,2,2,2,0,0,0,0,
    1,1,0,0,0,2,2,0,0,0,1,1,0,0,0,0,
    1,1,0,1,1,0,2,2,0,2,2,0,3,3,0,3,
    1,1,0,2,2,0,3,3,0,3,3,0,2,2,0,0,
    1,1,2,2,1,1,0,0,3,3,2,2,3,3,0,0,
    1,0,1,2,0,2,-1,-1,3,0,3,2,0,2,-1,-1,
    0,1,2,3,0,3,2,1,0,1,2,3,0,3,2,1,
    1,1,2,2,0,3,3,4,4,0,1,1,2,2,0,0,
    0,1,2,1,0,1,1,2,1,2,0,2,2,1,1,0,
    0,0,1,1,0,2,2,3,3,2,2,0,1,1,0,0,
    1,1,0,2,2,0,3,3,0,3,3,0,2,2,0,0,
    1,1,2,2,1,1,0,0,3,3,2,2,3,3,0,0,
    1,0,1,2,0,2,3,0,3,2,0,2,1,0,1,0,
    1,1,1,1,0,0,0,-1,2,2,2,2,0,0,0,-1,
    1,1,0,-1,0,2,2,0,0,0,1,1,-1,0,0,0,
    1,1,0,1,1,-1,2,2,0,2,2,-1,3,3,0,3,
    0,1,2,3,0,3,2,1,0,1,2,3,0,3,2,1,
    1,1,2,2,0,3,3,4,4,0,1,1,2,2,0,0,
    0,1,2,1,0,1,1,2,1,2,0,2,2,1,1,0,
    0,0,1,1,0,2,2,3,3,2,2,0,1,1,0,0,
    1,0,1,2,0,2,3,0,3,2,0,2,1,0,1,0,
    0,1,2,3,0,3,2,1,0,1,2,3,0,3,2,1,
    1,1,2,2,0,3,3,4,4,0,1,1,2,2,0,0,
    0,1,2,1,0,1,1,2,1,2,0,2,2,1,1,0,
    0,0,1,1,0,2,2,3,3,2,2,0,1,1,0,0
    };
  /**
   * Number of piece kinds for shoot-out refills and queues, indexed by the level slot like
   * clearItKinds.
   */
  private static int[] shootOutKinds = { 2, 2, 3, 3, 3, 3, 3, 4, 2, 3, 3, 3, 4, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4  };
  /**
   * Shoot-out starting boards, 16 cells per slot. A shot that reaches a cell holding its own kind
   * explodes that cell.
   */
  private static int[] shootOutPatterns = {
    1,1,1,0,0,0,0,0,2,2,2,0,0,0,0,0,
    1,1,0,-1,0,2,2,0,-1,0,1,1,0,-1,0,0,
    1,1,0,0,0,0,2,2,0,0,0,3,3,0,0,0,
    1,1,-1,-1,2,2,0,0,3,3,-1,-1,2,2,0,0,
    -1,1,2,2,1,-1,0,0,-1,3,2,2,3,-1,0,0,
    1,0,1,2,0,2,-1,-1,3,0,3,2,0,2,-1,-1,
    0,1,2,3,0,0,2,1,0,1,2,3,0,0,2,1,
    1,1,2,2,0,-1,-1,-1,3,3,4,4,0,-1,-1,-1,
    0,1,2,1,0,0,1,2,1,0,0,0,1,2,1,0,
    0,0,1,1,0,2,2,3,3,2,2,0,1,1,0,0,
    1,1,0,2,2,0,3,3,0,3,3,0,2,2,0,0,
    1,1,2,2,1,1,0,0,3,3,2,2,3,3,0,0,
    1,0,1,2,0,2,3,0,3,2,0,2,1,0,1,0,
    1,1,1,1,0,0,0,-1,2,2,2,2,0,0,0,-1,
    1,1,1,-1,2,2,2,0,0,1,1,1,-1,3,3,3,
    1,4,4,1,-1,1,2,2,1,-1,3,4,4,3,-1,0,
    0,1,2,3,0,3,2,1,4,1,2,3,0,3,2,1,
    1,1,2,2,0,3,3,4,4,0,1,1,2,2,0,0,
    1,1,2,1,0,3,3,4,3,3,0,2,2,3,2,0,
    0,0,1,1,0,2,2,3,3,2,2,0,1,1,0,0,
    1,4,1,2,0,2,3,4,3,2,0,2,1,4,1,0,
    4,1,2,3,4,3,2,1,4,1,2,3,4,3,2,1,
    1,1,2,2,1,3,3,4,4,1,1,1,2,2,3,3,
    1,1,2,1,3,1,1,2,1,2,3,2,2,1,1,3,
    3,2,1,1,1,2,2,4,4,2,2,1,1,1,2,3
  };
  /**
   * Sprite frame numbers for piece kinds 1 to 4. setupLevel reads four consecutive entries from
   * levelIndex + layoutBase and installs them as ballSprite frame-order slots 1 to 4, so the same
   * board digit can show different artwork from level to level.
   */
  private static int[] layoutOffsets = { 
            1,2,3,4,1,2,3,4,5,6,7,8,35,36,37,38,13,14,15,16,17,18,19,20,20,21,22,23,29,39,27,42,2,18,4,34,39,40,41,42,
    9,10,11,12,24,25,26,27,30,31,32,33, 
    13,14,15,16,1,2,3,4,17,18,19,20,21,22,23,24, 
    6,31,8,33,1,23,2,21,2,16,17,21,29,39,27,42,

            35,37,2,4,21,22,23,24,2,4,18,34,1,23,2,21,1,2,3,4,
            35,37,2,4,21,22,23,24,2,18,4,34,29,39,27,42
  };
  /**
   * The 16 ring cells, read at (ring point + rotationOffset) % 16. Below 0 means no cell, 0 an
   * empty socket and 1 to 4 a piece. Larger values are animation timers that drawBalls raises by 5
   * each frame, and value % 5 still gives the piece kind: 7 is a flashing wrong kind-2 piece and
   * 202 an exploding kind-2 piece.
   */
  private static int[] boardCells = { 1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1 };
  private static int score = 0;
  private static int animationKind = 0;
  /**
   * Three floating text rows. Each counts 50 frames down while drawComboTexts shows the comboTexts
   * entry of the same index; showCombo and updateShots claim rows.
   */
  private static int[] comboTimers = { 0, 0, 0};
  private static String[] comboTexts = { "", "", "" };
  /**
   * Added to the angle only for the x coordinate, so 90 turns sin into cos and yields a circle.
   * Other values flatten it into an ellipse, down to a diagonal line at 0 or 180; drawMainMenu
   * animates this by adding 2 each frame.
   */
  private static int ringAngle = 90; // degrees offset of ring

  /**
   * levelIndex holds the level slot times four and indexes layoutOffsets directly. livesLeft
   * matters only in match it, where misplaced pieces cost a life and the HUD shows it.
   */
  private static int levelIndex = 0, livesLeft = 3;
  /**
   * Frames until the next automatic shot; each launch restarts the count from shotDelayBase, while
   * setupLevel starts it lower on later levels.
   */
  private static int shotDelay = 100, shotDelayBase = 100;
  /**
   * Blink cycle for the centre preview in the last 49 frames before an automatic shot.
   */
  private static int blinkCounter = 10, blinkPeriod = 10;
  /**
   * The ring centre minus 12, half the 24-pixel ball sprite, so every stored position is a
   * sprite's top-left corner.
   */
  private static int centerX, centerY, ringRadius;
  /**
   * rotationStep is +1 or -1 (the direction); ringSlots is the number of sub-step frames between
   * neighbouring cells; rotationPos is the current sub-step; rotationOffset is how many cells the
   * board has turned.
   */
  private static int rotationStep = 1, rotationOffset = 0, ringSlots = 10, rotationPos = 0;
  /**
   * x,y pairs for 16 ring points in each of ringSlots sub-steps, at (slot * 16 + point) * 2. Sized
   * for 10 slots, and no assignment to ringSlots in this class exceeds 10.
   */
  private static int[] ringPositions = new int[16 * ringSlots << 1];
  /**
   * Four lanes of three ints: direction (1 left, 2 right, 3 up, 4 down, 0 when the lane is free),
   * flight counter and piece kind. Lane k fires with direction k + 1.
   */
  private static int[] queuedShots = new int[12];
  /**
   * Pieces still to be shot. queueHead indexes the next one and is -1 when the queue is used up or
   * no level is running.
   */
  private static int[] shotQueue = { };
  private static int queueHead = -1;

  /**
   * Sine of whole degrees scaled by 1000 (index 90 holds 1000); updateRing multiplies by the
   * radius and divides by 1000.
   */
  private static final int[] sinTable = {
    0,17,34,52,69,87,104,121,139,156,173,190,207,224,241,258,275,292,309,325,342,358,374,390,406,422,438,453,
    469,484,500,515,529,544,559,573,587,601,615,629,642,656,669,681,694,707,719,731,743,754,766,777,788,798,
    809,819,829,838,848,857,866,874,882,891,898,906,913,920,927,933,939,945,951,956,961,965,970,974,978,981,
    984,987,990,992,994,996,997,998,999,999,1000,999,999,998,997,996,994,992,990,987,984,981,978,
    974,970,965,961,956,951,945,939,933,927,920,913,906,898,891,882,874,866,857,848,
    838,829,819,809,798,788,777,766,754,743,731,719,707,694,681,669,656,642,629,615,
    601,587,573,559,544,529,515,500,484,469,453,438,422,406,390,374,358,342,325,309,292,275,
    258,241,224,207,190,173,156,
    139,121,104,87,69,52,34,17,0,
    -17,-34,-52,-69,-87,-104,-121,-139,-156,-173,-190,-207,-224,-241,-258,-275,-292,-309,-325,-342,
    -358,-374,-390,-406,-422,-438,-453,-469,-484,-499,-515,-529,-544,-559,-573,-587,-601,-615,-629,
    -642,-656,-669,-681,-694,-707,-719,-731,
    -743,-754,-766,-777,-788,-798,-809,-819,-829,-838,-848,-857,-866,-874,-882,-891,-898,-906,-913,
    -920,-927,-933,-939,-945,-951,-956,-961,-965,-970,-974,-978,-981,-984,-987,-990,-992,-994,-996,
    -997,-998,-999,-999,-1000,-999,-999,-998,-997,-996,-994,
    -992,-990,-987,-984,-981,-978,-974,-970,-965,-961,-956,-951,-945,-939,-933,-927,-920,-913,-906,
    -898,-891,-882,-874,-866,-857,-848,-838,-829,-819,-809,-798,-788,-777,-766,-754,-743,-731,-719,
    -707,-694,-681,-669,-656,-642,-629,
    -615,-601,-587,-573,-559,-544,-529,-515,-500,-484,-469,-453,-438,-422,-406,-390,-374,
    -358,-342,-325,-309,-292,-275,-258,-241,-224,-207,-190,-173,-156,-139,-121,-104,-87,-69,-52,-34,-17
  };
  /**
   * Angle of a slot's first ring point in thousandths of a radian, with 6282 being one full turn.
   */
  private static int angleCounter = 0;
  private static Random random = new Random();
  private static boolean gameOver = true;
  /**
   * Written by run(), the menu handler and several helpers. setupLevel and updateRing branch on
   * it, so callers set it before calling them.
   */
  private static int state = 5; // 1 game, 4 help, 5 menu, 6 start level, 7 level finished, 8 game help, 9 enter name, 10 submit score, 11 score list,
  //  12 about screen, 13 game message, 14 world score, 15 rank check, 16 game over, 17 sound choice
  private static int ringX, ringY;
  /**
   * Starts at -1 for a new game because setupLevel increments it before building a board, so the
   * first board is level 0.
   */
  private static byte level = 0;
  private static int timeX, livesX;
  private static int playCount = 0;
  private static int textWidth;
  private static String tmpText;
  private String rowName, rowScore;
  private static String timeText = "0";
  /**
   * resumeGame returns to play only when this is 1. The message screen goes back to it when it is
   * positive and then resets it to 5.
   */
  private static int prevState = 5; // used to get back to game
  private static String message = "";
  /**
   * Glyph order of the medium and large fonts. nextChar and previousChar cycle only the first 40
   * entries (digits, A–Z, ! ? + -), so the trailing lowercase glyphs never appear in name entry.
   */
  private static final char[] charset = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 
                                          'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
                                          'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 
                                          'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '!', '?', 
                                          '+', '-', 
                                          'e', 'a', 'n', 'i', 'x', 
                                          'y', 'z' 
                                   };
  /**
   * Replaced in the constructor by the name saved in settings record 1, and written back when a
   * score is submitted or declined.
   */
  private StringBuffer nameBuffer = new StringBuffer("AAA");
  private String playerName = "";
  private int nameCursor = 0;
  /**
   * The cursor may move up to this index, so the right key can grow nameBuffer to nameMaxLength +
   * 1 characters.
   */
  private int nameMaxLength = 8;
  private static Graphics gfx;
  /**
   * Decremented once every 12 frames, about 0.84 s at the 70 ms frame pace; bonuses cap it at 99.
   */
  private static int timeLeft = 0; // timer for level in seconds
  /**
   * Frames left until the next timer tick. It also drives the blink phases in drawBalls, and
   * showCombo kind 3 raises it to stall the timer.
   */
  private static int flashTimer = 0;
  private static MidiPlayer sound;
  private static boolean soundOn = false;
  private static int inputCooldown = 0; // frames during which input is ignored
  /**
   * settingsStore records used here are 0 for the sound flag ("1" or "0"), 1 for the player name
   * and 3 for the play count.
   */
  private HighScores scoreStore = new HighScores("luba1");
  private static ScoreStore settingsStore = new ScoreStore("luba2");
  /**
   * Loaded once in the constructor; drawScoreList reads three entries per mode, so modes sit at
   * indices 0, 3 and 6.
   */
  private int[] scoreValues;
  private String[] scoreNames;
  /**
   * Refreshed each frame from getKeyStates plus the game action saved by keyPressed, so a tap
   * released between polls still counts once.
   */
  private static int keyStates = -1;
  private int pendingKey = -1; // set on keyPressed, read in run()
  private Lubaja midlet = null;
  private static BitmapFont fontSmall = null;
  private static BitmapFont fontMedium = null;
  private static BitmapFont fontLarge = null;
  private static int fontLargeHeight, fontMediumHeight, fontSmallHeight;
  /**
   * menuTop is the y of the first menu row; menuSpacing is a third of the small font height and is
   * added to every row.
   */
  private static int menuTop, menuSpacing;
  /**
   * Codes from menuPage up to menuPage + 8 are listed, so the main page (1) shows codes 1 to 9 and
   * page 10 shows 11 to 14.
   */
  private int menuPage = 1; // 1 = main, other = submenu
  /**
   * Counted by drawMainMenu while drawing and read by handleMenuInput in the next frame to bound
   * the cursor.
   */
  private int menuRowCount = 0;
  private static int menuCursor = 0; 
  private boolean running = false;
  /**
   * centerXHalf is set to width / 2 in layout.
   */
  private static int width, height, centerXHalf;
  private final Image fontImage10 = Image.createImage("/font_10.png");
  private final Image fontImage12 = Image.createImage("/font_12.png");
  private final Image fontImage14 = Image.createImage("/font_14.png");
  private Image logoImage = Image.createImage("/logo.png");
  private Image backgroundImage = null;
  private final Image lubajaImage = Image.createImage("/lubaja.png");
  private static SpriteAnimation ballSprite = null;
  private static SpriteAnimation bigBallSprite = null;
  private Thread gameThread = null; 
  private static long frameMillis, frameStart; // timing for frame rate limiting
  private ServerRequest network;
  /**
   * Also selects the score table in rankOf and addScore, and mode + 1 is sent as the sub-game id
   * on upload.
   */
  private static int mode = 1; // 0 : match it, 1 : clear it, 2 : shoot out
  /**
   * Board 0 to 2 shown by the score screens; downloadScores sends it + 1 as the sub-game id.
   */
  private int selectedBoard = 0;
  /**
   * Number of upcoming pieces, 0 to 3, previewed along the bottom edge; raised by showCombo kind
   * 4.
   */
  private int extraShots = 0;
  /**
   * Four slots of five ints. Slot 0 sits on the left lane, 1 right, 2 top and 3 bottom, matching
   * the ef offsets 0, 5, 10 and 15 used in resolveHit.
   */
  private static int[] effects = new int[20]; //item|counter|frame delay|frame|frame counter
  /**
   * helpText picks the GameText help string. helpPageStart is the character the current page
   * starts at, and helpNextStart is what drawHelp returned for the next page, or -1 at the end.
   */
  private static int helpText = 0;
  private static int helpPageStart = 0, helpNextStart = 0;
  private static int timeWidth;
  private static int comboWidth;
  /**
   * Frames elapsed in the level-start animation; the animation switches to play at frame 35, or 40
   * for kind 2.
   */
  private static int animFrame;
  /**
   * Left and top margins for help pages: marginX centres a 160-pixel column, and marginY depends
   * on screen height.
   */
  private static int marginX, marginY;
  /**
   * Holds the help page drawHelp renders. States 4 and 8 copy it to the screen every frame, so the
   * page text is laid out only when the page changes.
   */
  private static Image backBuffer;
  private static Graphics backBufferGfx; 
  /**
   * Cached text and pixel width of the score, refreshed only by addScore and by a new game.
   */
  private static String scoreString = "0";
  private static int scoreStringWidth;
  /**
   * setupLevel's schedule: level slot = (level % levelPeriod) + levelBase, and layoutBase is the
   * extra offset into layoutOffsets; all three change at levels 10, 20, 35, 55 and 80.
   */
  private static int levelPeriod = 10;
  private static int levelBase = 0;
  private static int layoutBase = 0;
  /**
   * Blue component of the fill colour used behind most screens.
   */
  private static int backgroundBlue = 20;
  
  /**
   * Raw code of the last key press. run() clears it at the end of every frame, so the soft-key
   * checks see a press for one frame only.
   */
  private int lastKey = 0;
        
  /**
   * Loads fonts, sprites and a background chosen by screen height, then opens both record stores
   * and reads the saved play count, name and sound flag. A failure opening either store is
   * rethrown, so construction fails; an unreadable play count or sound flag falls back to 0 or
   * off.
   */
  public PuzzleCanvas(Lubaja midlet) throws Exception
  {
  // false keeps key events flowing to keyPressed, which run() relies on through pendingKey and
  // lastKey.
  super(false);
    this.midlet = midlet;

    // load fonts
    int[] largeCharWidths = {6,6,7,8,7,7,8,8,8,8,9,9,8,11,8,8,10,11, 5,6,10,7,11,9,10,9,10,10, 8,9,10,10, 14,10,9,9, 6,7,8,0,7,7,7,4,9,9,3};
    fontLarge = new BitmapFont(fontImage14, charset, largeCharWidths);
    fontLargeHeight = fontLarge.getBaseHeight();
    int[] mediumCharWidths = {5,6,6,7,6,6,6,7,7,8,7,8,7,10,7,7,8,9,4,6,9,6,11,9,9,8,9,8,7,7,9, 8,12,9,9,8,5,6,7,4,6,6,6,3,8,8,3};
    fontMedium = new BitmapFont(fontImage12, charset, mediumCharWidths);
    fontMediumHeight = fontMedium.getBaseHeight();
    // Differs from charset: r d l u c . , % come before '-', so the small widths line up with this
    // array, not with charset. The r, d, l, u and c glyphs are 12 to 13 pixels wide, and prompts
    // such as "lMENU" or "cOK" begin with one of them.
    char[] smallCharset = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 
                        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
                        'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 
                        'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '!', '?','+', 
                        'r','d','l','u','c','.',',','%','-', 
                        'e', 'a', 'n', 'i', 'x', 
                        'y', 'z'
                 };
    int[] smallCharWidths = {4,5,5,6,5,5,5,6,6,6,6,7,6,9,6,5,7,8, 4,5,7,5,9,8,8,7,8,7,6,6,8, 6,10,7,6,6,4,5,6,12,12,12,12,13,4,4,8, 5,6,6,6,2,7,7,3};
    fontSmall = new BitmapFont(fontImage10, smallCharset, smallCharWidths);
    fontSmallHeight = fontSmall.getBaseHeight();
    menuSpacing = fontSmallHeight / 3;
    width = getWidth();
    height = getHeight();
    
    if (backgroundImage == null)
    {
      // Screens taller than 128 pixels get the larger centre image with offset 88; smaller ones
      // get the other image with offset 48.
      if (height > 128)
      {
        backgroundOffset = 88;
        backgroundImage = Image.createImage("/center3.png");
      }
      else
      {
        backgroundOffset = 48;
        backgroundImage = Image.createImage("/center.png");
      }
    }
    
    // The ball sprite uses 24x24 frames and the big sprite 32x32; both are drawn at the same
    // top-left, shifted by 8 or 4 pixels.
    Image i = Image.createImage("/small.png");
    ballSprite = new SpriteAnimation(i, 24, 24);
    ballSprite.setFrameIndex(0);
    i = Image.createImage("/big.png");
    bigBallSprite = new SpriteAnimation(i, 32, 32);
    int[] order = { 3, 0, 1, 2 };
    bigBallSprite.setFrameOrder(order);
    backBuffer = Image.createImage(width, height);
    menuCursor = 0;
    
    // With height 208 and a large font 16 pixels high: 104 - 48 + 10 = 66.
    menuTop = height >> 1;
    menuTop -= fontLargeHeight * 3;
    menuTop += 10;
    
    // Each store is opened and closed once here, before getData is read below.
    RecordStoreHolder myStore = scoreStore; 
    try
    {
      myStore.open();
      if (myStore.getRecordStore() != null)
        myStore.close();
    }
    catch (Exception e)
    {
      throw new Exception("Error loading Scores" + e);
    }
    myStore = settingsStore; 
    try
    {
      myStore.open();
      if (myStore.getRecordStore() != null)
        myStore.close();
    }
    catch (Exception e)
    {
      throw new Exception("Error loading Scores" + e);
    } 
    try
    {  
      // Record 3 holds the play count as text; a missing or non-numeric value makes it 0.
      playCount = Integer.parseInt(settingsStore.getData()[3]);
    }
    catch (Exception e)
    {
      playCount = 0;
    }    
    nameBuffer = new StringBuffer(settingsStore.getData()[1]);
    try
    {
      // Record 0 set to "1" turns sound on; any other value, or an exception while reading, leaves
      // it off.
      if (settingsStore.getData()[0].equals("1"))
        soundOn = true;
      else
        soundOn = false;
    }
    catch (Exception e)
    {
      soundOn = false;
    }  
    scoreValues = scoreStore.getScores();
    scoreNames = scoreStore.getNames();
  }
  
  /**
   * Saves the raw code for the soft-key checks and the game action for run(). Codes with no game
   * action leave pendingKey at -1, and an exception from getGameAction for an invalid code is
   * swallowed.
   */
  protected final void keyPressed(int keyCode)
  {
    lastKey = keyCode;
    pendingKey = -1;

    try
    {
      if (getGameAction(keyCode) == 0) return;
      pendingKey = getGameAction(keyCode);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * True when lastKey is one of three raw codes. It only sees presses from the current frame,
   * since run() clears lastKey each frame.
   */
  private boolean isLeftSoftKey()
  {
    switch (lastKey)
    {
      case -6:
      case -21:
      case -202:
        return true;
      default:
        return false;
    }
  }

  /**
   * Same test as isLeftSoftKey against another set of three raw codes.
   */
  private boolean isRightSoftKey()
  {
    switch (lastKey)
    {
      case -7:
      case -22:
      case -203:
        return true;
      default:
        return false;
    }
  }
  
   /**
    * layout() always ends on the sound-choice screen (17), so the current state is saved and
    * restored around it.
    */
   public final void sizeChanged(int w, int h)
  {
    width = w;
    height = h;
    int s = state; // a new size keeps the game on its screen
    layout();
    state = s;
  }
  
  /**
   * Recomputes every size-dependent value: ring radius and positions, graphics, back buffer, menu
   * position, margins and HUD x positions. It also syncs the sound label, then switches to the
   * sound-choice screen.
   */
  public final void layout()
  {
    updateRadius();
    // Minus 12 turns the screen centre into the top-left of a 24-pixel sprite.
    centerX = (width >> 1) - 12;
    centerY = (height >> 1) - 12;
    updateRing();
    if (soundOn)
      menuLabels[9] = "SOUND ON";
    else
      menuLabels[9] = "SOUND OFF";
  
  
  try
  {   
    gfx = getGraphics(); 
  	centerXHalf = width >> 1;
    backBuffer = Image.createImage(width, height);
  	
    
    menuTop = height >> 1;
    menuTop -= fontLargeHeight * 3;
    if (height > 128)
    {
      menuTop += 10;
    }
    // Shift binds looser than minus, so this is (width - 160) / 2: 240 gives 40, while 128 gives
    // -16 and is then replaced by 10.
    marginX = width - 160 >> 1;
    if (marginX < 0)
      marginX = 10;
    if (height > 160)
      marginY = 30;
    else
      marginY = 10;
    if (marginY < 0)
      marginY = 10;
  
    // Measured on "100" so the timer's x leaves room for three digits.
    timeText = "100";
    timeWidth = fontMedium.stringWidth(timeText);
    timeX = width - timeWidth;
    livesX = centerXHalf - 20;
  }
  catch (Exception e)
  {
  
  }  
    state = 17;
  }
  
  /**
   * Width 176 gives 88 - 12 = 76; widths above 200 are capped at 80 and those below 130 fixed at
   * 60.
   */
  private static void updateRadius()
  {
    if (width > 200)
      ringRadius = 80;
    else if (width < 130)
      ringRadius = 60;
    else
      ringRadius = (width >> 1) - 12;
  }
  
  /**
   * Fills ringPositions for every sub-step slot: slot i starts at angleCounter, and its 16 points
   * are spaced 392 thousandths of a radian, about a sixteenth of a turn. Example: point j = 4 has
   * a = 1568, which becomes 89 degrees; y = centerY + r * 999 / 1000 puts it at the bottom, while
   * j = 0 is right, 8 left and 12 top.
   */
  private static void updateRing()
  {
    angleCounter = 0;
    // The menu demo always turns forward.
    if (state == 5)
      rotationStep = 1;
    for (int i = 0; i < ringSlots; i++)
    {
      int a = angleCounter;
      for (int j = 0; j < 16; j++)
      {
        // Converts thousandths of a radian to whole degrees: 1568 * 180 / 3141 = 89.
        int angle = ((a % 6282)*180/3141) % 360;
        // Screen y grows downward, so increasing angles run clockwise from the right-hand point.
        ringX = centerX + ringRadius * sinTable[(angle+  ringAngle) % 360] / 1000;
        ringY = centerY + ringRadius * sinTable[angle] / 1000;
        ringPositions[(i << 4 << 1) + (j << 1)] = ringX;
        ringPositions[(i << 4 << 1) + (j << 1) + 1] = ringY;
        a += 392;
      }    
      // With ringSlots 10 the step is 6282 / 160 = 39, so ten slots cover 390, close to one cell
      // spacing of 392; wrapping rotationPos and shifting rotationOffset by one cell continues the
      // motion.
      angleCounter += 6282/(16*ringSlots);
      if (angleCounter >= 6282)
        angleCounter = 0;
    }
  }
  

  /**
   * Busy-waits until the player reports ready, then plays. Exceptions are swallowed, including the
   * one raised when no player has been created.
   */
  private static void playSound(String file)
  {
    if (soundOn)
    {
        try
        {          
  	        sound.load(file, (byte)0);          
  	        while (!sound.isReady())
  	        {
  	        }
          
  	        sound.play(-1); 
      } catch (Exception e){}
    }
  }
  
  /**
   * Creates the thread only when none exists; stop() clears it, so run()'s identity check ends the
   * old loop and a later start() makes a new one.
   */
  public final void start()
  {
     running = true;
     if (gameThread == null)
     {
       gameThread = new Thread(this);
       gameThread.start();
     }
  }
  
  public final void stop()
  {     
     running = false;
     gameThread = null;
  }
  
  /**
   * Losing the screen releases the player and shows a PAUSE message; the screen left is kept in
   * prevState, unless a message is already up.
   */
  protected final void hideNotify()
  {
    if (sound != null)
    {
      sound.release();
      sound = null;
    }
    if (state != 13)
    {
      prevState = state;
      message = "PAUSE";
      state = 13;
    }
    
  }
  
  protected final void showNotify()
  {
    
  }
  
  /**
   * The game loop: each pass merges input, handles keys for the current state (mostly while
   * inputCooldown is 0), draws that state and sleeps. It does nothing while the canvas is hidden,
   * and exits once stop() or a new start() changes gameThread.
   */
  public final void run()
  {
    gfx = this.getGraphics();    
    width = this.getWidth();
    height = this.getHeight();
    while (running && gameThread == Thread.currentThread())
    {
  		if( isShown())
  		{	  
        frameStart = System.currentTimeMillis();
        {
          // The game action from keyPressed is ORed in as a pressed bit, then cleared so it counts
          // for this frame only.
          keyStates = getKeyStates();
          switch (pendingKey)
          {
            case UP: keyStates |= UP_PRESSED; break;
            case LEFT: keyStates |= LEFT_PRESSED; break;
            case RIGHT: keyStates |= RIGHT_PRESSED; break;
            case DOWN: keyStates |= DOWN_PRESSED; break;
            case FIRE: keyStates |= FIRE_PRESSED; break;
          }
          pendingKey = -1;
        }
        
        if (state == 1)
        { 
          if (inputCooldown == 0)
          {
            // The end of the frame drops the cooldown from 1 back to 0, so lane keys are read
            // every frame; only the direction toggle below sets a longer pause, so a held key
            // doesn't flip it back and forth.
            inputCooldown = 1;
            switch (state)
            {
              case 1: // game
                // Lane 0 (left) launches only when idle and a queued piece remains; the break
                // limits play to one launch per frame.
                if ((keyStates & LEFT_PRESSED) != 0 && queuedShots[0] == 0 && queueHead < shotQueue.length && queueHead >= 0)
                {
                  queuedShots[0] = 1; // direction left
                  queuedShots[1] = 0; // counter
                  queuedShots[2] = shotQueue[queueHead];   // type
                  queueHead++;
                  if (queueHead >= shotQueue.length)
                    queueHead = -1;
                  shotDelay = shotDelayBase;
                  break;
                }
                if ((keyStates & RIGHT_PRESSED) != 0 && queuedShots[3] == 0 && queueHead < shotQueue.length && queueHead >= 0)
                {
                  queuedShots[3] = 2; // direction right
                  queuedShots[4] = 0; // counter
                  queuedShots[5] = shotQueue[queueHead];  
                  queueHead++;
                  if (queueHead >= shotQueue.length)
                    queueHead = -1;
                  shotDelay = shotDelayBase;
                  break;
                }
                // If down is held but lane 3 is busy, control falls through to the up check. The
                // fire and soft-key branches are skipped whenever down is held.
                if ((keyStates & DOWN_PRESSED) != 0)
                {
                  if (queuedShots[9] == 0 && queueHead < shotQueue.length && queueHead >= 0)
                  {
                    queuedShots[9] = 4; // direction down
                    queuedShots[10] = 0; // counter
                    queuedShots[11] = shotQueue[queueHead];  
                    queueHead++;
                    if (queueHead >= shotQueue.length)
                      queueHead = -1;
                    shotDelay = shotDelayBase;
                    break;
                  }
                } 
                else if ((keyStates & FIRE_PRESSED) != 0 || isLeftSoftKey())
                {
                  // Reverses the ring's turning direction.
                  rotationStep = -rotationStep;
                  inputCooldown = 5;
                }
                else if (isRightSoftKey())
                {  
                  // Leaving to the menu with prevState 1 lets resumeGame go straight back to play.
                  state = 5;
                  prevState = 1;
                }
                if ((keyStates & UP_PRESSED) != 0 && queuedShots[6] == 0 && queueHead < shotQueue.length && queueHead >= 0)
                {
                  queuedShots[6] = 3; // direction up
                  queuedShots[7] = 0; // counter
                  queuedShots[8] = shotQueue[queueHead];   // type
                  queueHead++;
                  if (queueHead >= shotQueue.length)
                    queueHead = -1;
                  shotDelay = shotDelayBase;
                }
                
                break;
              
  
              default:
                break;
            }
          }
        }
        else if (state == 7)
        {
          // && binds tighter than ||, so the cooldown applies only to fire, and the soft key acts
          // on any frame.
          if (inputCooldown == 0 && (keyStates & FIRE_PRESSED) != 0 || isRightSoftKey())
          {
            inputCooldown = 5;
            // A level count of 100 or more ends the game as finished instead of starting another
            // level.
            if (level >= 100 && !gameOver)
            {
              state = 16;
              statusTitle = "GAME";
              statusMessage = "FINISHED!";
              gameOver = true;
              setMenuLabels(3);
            }
            else
            {  
              animFrame = 0;
              // Picks one of the six level-start animations in state 6.
              animationKind = Math.abs(random.nextInt() % 6);
              state = 6;
            }
          }
          else if (inputCooldown == 0 && (keyStates & LEFT_PRESSED) != 0)
          {
            inputCooldown = 5;
            state = 5;
          }
        }
        else if (state == 8)
        {
          if (inputCooldown == 0 && (keyStates & FIRE_PRESSED) != 0 || isRightSoftKey())
          {
            inputCooldown = 5;
            // state is set to 1 before setupLevel so that it takes the next-level branch rather
            // than the menu-demo branch.
            if (!gameOver)
            {
              state = 1;
              setupLevel();
              generateShotQueue();
            }
            else
            {
              // After game-over help, the page is redrawn and the rank check (state 15) runs.
              helpNextStart = drawHelp(helpText);
              state = 15;
            }   
          }
          if (inputCooldown == 0 && (keyStates & DOWN_PRESSED) != 0)
          {
            inputCooldown = 5;
            // helpNextStart > 0 means the text continues. drawHelp returns -1 at the end, and 0
            // only when no break was found.
            if (helpNextStart > 0)
            {
              helpPageStart = helpNextStart;
              helpNextStart = drawHelp(helpText);
            }
            
          }
        }
        else if (state == 4)
        {
          if ((inputCooldown == 0 && ((keyStates & FIRE_PRESSED) != 0 || (keyStates & LEFT_PRESSED) != 0))
               || (isRightSoftKey()))
          {
            inputCooldown = 5;
            state = 5;
            resetGame();
          }
          if (inputCooldown == 0 && (keyStates & DOWN_PRESSED) != 0)
          {
            inputCooldown = 5;
            if (helpNextStart > 0)
            {
              helpPageStart = helpNextStart;
              helpNextStart = drawHelp(helpText);
            }  
          }
        }
         else if (state == 16) // Game over
        {
          // Game over: release music, go to the rank check and empty the shot queue so no piece
          // carries into a later game.
          if (inputCooldown == 0 && (keyStates & FIRE_PRESSED) != 0 || isRightSoftKey())
          {
            inputCooldown = 5;
            if (sound != null)
            {  
              sound.release();
              sound = null;
            }          
            state = 15;   
            
            resetGame();
            queueHead = -1;
            shotQueue = new int[0];
          } 
        } 
        else if (inputCooldown == 0 && state == 10) // Submit?
        {        
          if ((keyStates & LEFT_PRESSED) != 0)
          {     
            try
            {
              // The entered name is saved to settings record 1 whether or not the score is
              // uploaded.
              settingsStore.updateRecord(1, nameBuffer.toString());
            }
            catch (Exception e) {}
            inputCooldown = 5;
            state = 5;
            resetGame();
          }
          if ((keyStates & RIGHT_PRESSED) != 0)
          { 
            try
            {
              settingsStore.updateRecord(1, nameBuffer.toString());
            }
            catch (Exception e) {}
            inputCooldown = 5;
            
              try
              {
                            
                // Drawn and flushed at once because the upload below blocks this thread until it
                // ends.
                gfx.setColor(0, 0,backgroundBlue);
                gfx.fillRect(0, 0, width, height);
                String text = "UPLOADING...";
                fontSmall.drawString(gfx, text, width - fontSmall.stringWidth(text) >> 1, 
                                height >> 1, fontSmall.stringWidth(text), fontSmallHeight, 8);
                flushGraphics();
                
                // Closes any earlier request before a new ServerRequest is made.
                if (network != null)
                {
                  ServerRequest.closeConnections();
                  ServerRequest.stopRunning(); 
                }
                
                network = new ServerRequest();
                
                ServerRequest.resetChannelId();
                ServerRequest.setPassword("SERVER_PASSWORD");
                ServerRequest.resetGameId();
                
                ServerRequest.setSubGameId(mode+1);
                // Extra data sent with the score: sound flag, level, play count; for example sound
                // on, level 12 and 5 plays give "1  12 5".
                String dump = "";
                if (soundOn)
                  dump = dump + "1 ";
                else
                  dump = dump + "0 ";
                dump = dump + " " + level + " ";
                ServerRequest.setDumpData(dump + playCount);
                ScoreReporter reporter = new ScoreReporter(network);
                // A name skipped in entry falls back to the first stored score name.
                if (playerName.equals(""))
                  playerName = scoreNames[0];
                String scp = new StringBuffer().append(score).toString();
                reporter.reportScore(playerName, score, scp);

              
                // Polls every 5 ms until ServerRequest.state is 1 or 3 or resultCode turns
                // nonzero; a positive resultCode reports failure.
                while(ServerRequest.state != 1 && ServerRequest.state != 3 &&
                      ServerRequest.resultCode == 0)
                {
                  try {Thread.sleep(5);}
                  catch (InterruptedException e)
                  {
                    message = "SENDING FAILED!";
                    state = 13;
                  }
                }
                if (ServerRequest.resultCode > 0)
                {
                  message = "SENDING FAILED!";
                  state = 13;
                }
                else
                {
                  message = "SCORE ONLINE";
                  state = 13;
                }
                ServerRequest.closeConnections();
                ServerRequest.stopRunning();
                          
              }
              catch(SecurityException e)
              { 
                message = "SENDING FAILED!";
                state = 13;
              }
              catch(Exception e)
              { 
                message = "SENDING FAILED!";
                state = 13;
              }
            // Dismissing the upload message leads to the menu.
            prevState = 5;
            resetGame();
          }    
        }
        else if (inputCooldown == 0 && state == 9) // enter name
        { 
          if ((keyStates & LEFT_PRESSED) != 0)
          {
            inputCooldown = 5;
            if (nameCursor > 0)
              nameCursor--;
          }
          if ((keyStates & RIGHT_PRESSED) != 0)
          {
            inputCooldown = 5;
            // At the last character the cursor appends a new 'A' and moves onto it, up to
            // nameMaxLength.
            if (nameCursor < nameBuffer.length()-1)
              nameCursor++;
            else if (nameCursor < nameMaxLength)
            {
              nameBuffer.append("A");
              nameCursor++;
            }
          }
          if ((keyStates & UP_PRESSED) != 0)
          {
            inputCooldown = 3;
            nameBuffer.setCharAt(nameCursor, nextChar(nameBuffer.charAt(nameCursor)));
          }
          if ((keyStates & DOWN_PRESSED) != 0)
          {
            inputCooldown = 3;
            nameBuffer.setCharAt(nameCursor, previousChar(nameBuffer.charAt(nameCursor)));
          }
          
          // Fire stores the trimmed name and score in this mode's table, then asks whether to
          // submit.
          if ((keyStates & FIRE_PRESSED) != 0)
          {
            inputCooldown = 5;
            try{ 
              String stringName = nameBuffer.toString();
              stringName = stringName.trim();
              scoreStore.addScore(mode, score, stringName);
              playerName = stringName;
            }
            catch (Exception e){
            }
            state = 10;
          }
         
        }
        else if (state == 17) // Sound menu
        {
          // Either answer leaves for the menu, drops the logo image and stores the choice in
          // record 0.
          if ((keyStates & LEFT_PRESSED) != 0 || isLeftSoftKey())
          {     
            //Sound no
            logoImage = null;
            state = 5;
            resetGame();
            inputCooldown = 5;  
            soundOn = false;
            try
            {
              settingsStore.updateRecord(0, "0");
              menuLabels[9] = "SOUND OFF";
            }
            catch (Exception e) {}
            System.gc();
          }
          else if ((keyStates & RIGHT_PRESSED) != 0 || isRightSoftKey())
          {     
            //Sound yes
            
            logoImage = null;
            state = 5;
            resetGame();
            inputCooldown = 5;  
            soundOn = true;
            try
            {
              settingsStore.updateRecord(0, "1");
              menuLabels[9] = "SOUND ON";
            }
            catch (Exception e) {}
            System.gc();
          }    
        } 
        else if (inputCooldown == 0 && state == 12) // About
        { 
          if (((keyStates & LEFT_PRESSED)) != 0 || ((keyStates & FIRE_PRESSED) != 0) || isRightSoftKey())
          {
            logoImage = null;
            state = 5;
            inputCooldown = 5; 
          }
        } 
        else if (inputCooldown == 0 && state == 11) // Score listings
        { 
          if (((keyStates & LEFT_PRESSED)) != 0 || isRightSoftKey())
          {
            logoImage = null;
            state = 5;
            inputCooldown = 5; 
          }
          else if (((keyStates & FIRE_PRESSED) != 0))
          {
            inputCooldown = 5; 
            // Fire cycles the local score boards 0 → 1 → 2 → 0.
            selectedBoard++;
            if (selectedBoard >= 3)
              selectedBoard = 0;
          }
        } 
        else if (inputCooldown == 0 && state == 14) // Score downloading
        { 
          if (((keyStates & LEFT_PRESSED)) != 0 || isRightSoftKey())
          {
            logoImage = null;
            state = 5;
            inputCooldown = 5; 
          }
        } 
        else if (inputCooldown == 0 && state == 13) // Game message
        { 
          // Dismissing returns to prevState when it is positive; otherwise the game resets to the
          // menu.
          if (((keyStates & LEFT_PRESSED)) != 0 || ((keyStates & FIRE_PRESSED)) != 0 || isRightSoftKey())
          {
            inputCooldown = 5;
            if (prevState > 0)
              state = prevState;
            else
            {
              resetGame();
              state = 5;
            }
            prevState = 5;
          }
        }
        else if (inputCooldown == 0 && state == 5) // Main menu
        {       
          handleMenuInput();            
        }
        // Cleared so a soft-key press is seen in one frame only.
        lastKey = 0;
        
        if (inputCooldown > 0)
          inputCooldown--;
        
  
        // Drawing pass for the state reached after input handling.
        switch (state)
        {
         case 6: // start a level      
          gfx.setColor(0, 0, backgroundBlue);
          gfx.fillRect(0, 0, width, height);                 
          gfx.drawImage(backgroundImage, centerX-backgroundOffset, centerY-backgroundOffset, 0);
          
          animFrame++;
          switch (animationKind)
          {
            // Each ball drops by a random 6 to height / 12 + 5 pixels per frame and stops at
            // height + 5, below the screen; for height 208 that is 6 to 22.
            case 0: // balls fall from top
              if (animFrame < 35)
              {
               for (int i = 0; i < ringPositions.length >> 1; i++)
               { 
                  ringPositions[(i << 1) +1 ] += Math.abs(random.nextInt() % (height / 12)) + 6;
                  if (ringPositions[(i << 1) + 1] > height+5)
                    ringPositions[(i << 1) + 1] = height+5; 
               }
              }
              else
              {
                animFrame = 0;
                state = 1;
                setupLevel();
                generateShotQueue();
              }    
              drawBalls();
              break;
              
            // 35 frames of +4 grow the radius by 140; updateRadius restores it before play.
            case 1: // grow ring
              if (animFrame < 35)
              {
                ringRadius += 4;
                updateRing();
              }
              else
              {
                animFrame = 0;
                state = 1;
                updateRadius();
                setupLevel();
                generateShotQueue();
              }
              advanceRotation();
              drawBalls();
              break;
              
            // Eight frames of shrinking by 3, stopping at 5, then 32 frames of growing by 8.
            case 2: // compress and grow
              if (animFrame < 8)
              {
                if (ringRadius > 5)
                  ringRadius -= 3;
                updateRing();
              }
              else if (animFrame < 40)
              {
                ringRadius += 8;
                updateRing();
              }
              else
              {
                animFrame = 0;
                state = 1;
                updateRadius();
                setupLevel();
                generateShotQueue();
              }
              drawBalls();
              break;
              
            // First x moves 8 pixels per frame toward the centre until within 4; then every point
            // falls height / 16 pixels per frame.
            case 3: // compress vertical
              if (animFrame < 15)
              {
                for (int i = 0; i < ringPositions.length >> 1; i++)
                { 
                  if (ringPositions[(i << 1)] < centerX - 4)
                    ringPositions[(i << 1)] += 8;
                  else if (ringPositions[(i << 1)] > centerX + 4)
                    ringPositions[(i << 1)] -= 8;
                }
              }
              else if (animFrame < 35)
              {
                for (int i = 0; i < ringPositions.length >> 1; i++)
                { 
                  ringPositions[(i << 1) +1 ] += height >> 4;
                }
              }
              else
              {
                animFrame = 0;
                state = 1;
                setupLevel();
                generateShotQueue();
              }    
              drawBalls();
              break;
            
            // Only the slot now being drawn (rotationPos) moves: points 9 to 15 drift 8 pixels
            // down-right and 0 to 8 up-left each frame.
            case 4: // zipper effect
                if (animFrame < 35)
                {
                  int pos = 32*rotationPos;
                  for (int i = 0; i < 16; i++)
                  {
                    if (i > 8)
                    {
                      ringPositions[pos + (i << 1)] += 8;
                      ringPositions[pos + (i << 1) + 1] += 8;
                    }
                    else
                    {
                      ringPositions[pos + (i << 1)] -= 8;
                      ringPositions[pos + (i << 1) + 1] -= 8;
                    }
                  }
                }
                else
                {
                  animFrame = 0;
                  state = 1;
                  setupLevel();
                  generateShotQueue();
                }    
                drawBalls();
                break;
              
            // Even points slide right and odd points rise, 8 pixels per frame, in the slot being
            // drawn.
            case 5: // two rows
                if (animFrame < 35)
                {
                  int pos = 32*rotationPos;
                  for (int i = 0; i < 16; i++)
                  {
                    if (i % 2 == 0)
                    {
                      ringPositions[pos + (i << 1)] += 8;
                    }
                    else
                    {
                      ringPositions[pos + (i << 1) + 1] -= 8;
                    }
                  }
                  drawBalls();
                }
                else
                {
                  animFrame = 0;
                  state = 1;
                  setupLevel();
                  generateShotQueue();
                  drawBalls();
                }
                break;
          }
          
          
          drawHud();
          drawLevelText();
          
          break;
          
          case 1: // game
            // Every 12 frames the timer loses a second; running out ends the game as TIME IS UP.
            flashTimer--;
            if (flashTimer <= 0)
            {
              flashTimer = 12;
              timeLeft--;
              if (timeLeft < 0)
              {
                timeLeft = 0;
                statusTitle = "TIME";
                statusMessage = "IS UP!";
                setGameOver();
              }
              timeText = new StringBuffer().append(timeLeft).toString();
              timeWidth = fontMedium.stringWidth(timeText);
            }
           { 
            gfx.setColor(0, 0,backgroundBlue);
            gfx.fillRect(0, 0, width, height);                 
            gfx.drawImage(backgroundImage, centerX-backgroundOffset, centerY-backgroundOffset, 0);
            advanceRotation();
            drawBalls();                 
            
            updateShots();
            drawEffects();
            textWidth = fontSmall.stringWidth("MENU");
            fontSmall.drawString(gfx, "MENU", width - textWidth, height - 20, textWidth, fontSmallHeight, 8);
            // The level is done when no queued piece remains and all four lanes are idle; the
            // player gets 10 seconds, up to 99.
            if (queueHead < 0 && queuedShots[0] == 0 && queuedShots[3] == 0 && queuedShots[6] == 0
                && queuedShots[ 9] == 0)
            {
              state = 7;// level finished
              timeLeft += 10;
              if (timeLeft > 99)
                timeLeft = 99;
            }  
            drawComboTexts(); 
          } 
          
          // Screens of 128 pixels or less show no HUD during play.
          if (height > 128)
            drawHud();          
    
          break;  
        case 4: // help
          
          // The help page was already drawn into the back buffer by drawHelp.
          gfx.drawImage(backBuffer, 0, 0, 0);
          break;
          
        case 5:
          drawBackdrop();
          drawMainMenu();
          break;
          
        case 7:
          gfx.setColor(0, 0,backgroundBlue);
          gfx.fillRect(0, 0, width, height);                 
          gfx.drawImage(backgroundImage, centerX-backgroundOffset, centerY-backgroundOffset, 0);
          advanceRotation();
          
          
          drawBalls();
          drawHud();     
          drawComboTexts();
          drawLevelText();
          textWidth = fontSmall.stringWidth("lMENU");
          fontSmall.drawString(gfx, "lMENU", 10, height - 20, textWidth, fontSmallHeight, 8);
          textWidth = fontSmall.stringWidth("cOK");
          fontSmall.drawString(gfx, "cOK", width - textWidth - 10, height - 20, textWidth, fontSmallHeight, 8);
          
          break;
          
        case 8: // game help screen
          drawBackdrop();
          gfx.drawImage(backBuffer, 0, 0, 0);
          break;
          
        case 9: // enter a name
          drawNameEntry();
          break;
          
        case 10: // submit score
          drawBackdrop();
          tmpText = "SCORE ";
					tmpText += " " + score;
          fontLarge.drawString(gfx, tmpText, width - fontLarge.stringWidth(tmpText) >> 1, 
                         centerXHalf - (fontLargeHeight << 1), fontLarge.stringWidth(tmpText), 
                         fontLargeHeight, 8);
          tmpText = "SUBMIT?";
          fontMedium.drawString(gfx, tmpText, centerXHalf - (fontMedium.stringWidth(tmpText) >> 1), 
                         height >> 1, fontMedium.stringWidth(tmpText), 
                         fontMediumHeight, 8);
          tmpText = "lNO  YESr";
          fontSmall.drawString(gfx, tmpText, width - fontSmall.stringWidth(tmpText) >> 1, 
                         height - 20, fontSmall.stringWidth(tmpText), 
                         fontSmallHeight, 8);          
          break;
          
        case 11: // score listing
          drawScoreList(selectedBoard);
          break;
        case 12: // about
          drawBackdrop();
          gfx.drawImage(lubajaImage, (width >> 1) - 75, 0, 0);
          tmpText = "BY";
          fontLarge.drawString(gfx, tmpText, centerXHalf - (fontLarge.stringWidth(tmpText) >> 1), 
                         (height >> 1)-18, fontLarge.stringWidth(tmpText), 
                         fontLargeHeight, 8);
          try
          {
            if (logoImage == null)
              logoImage = Image.createImage("/logo.png");
            gfx.drawImage(logoImage, centerXHalf-62, height >> 1, 0);
          }
          catch (Exception e)
          {
            tmpText = "ACME GAMES";
            fontLarge.drawString(gfx, tmpText, width - fontLarge.stringWidth(tmpText) >> 1, 
                           height >> 1, fontLarge.stringWidth(tmpText), 
                           fontLargeHeight, 8);  
          }
          break;
          
        case 13: // message
          drawBackdrop();
          if (message != null)
            fontMedium.drawString(gfx, message, centerXHalf - (fontMedium.stringWidth(message) >> 1), 
                                height >> 1, fontMedium.stringWidth(message), 
                                fontMediumHeight, 8);
          tmpText = "lBACK";
          fontSmall.drawString(gfx, tmpText, width - fontSmall.stringWidth(tmpText) >> 1, 
                         height - fontSmallHeight, fontSmall.stringWidth(tmpText), 
                         fontSmallHeight, 8);
          
          break;
          
        case 14: // world score
           drawHighScores(); 
          break;
          
        // Entered after a game ends. rankOf returns a rank of 0 or more when the score qualifies
        // for the table, which leads to name entry; otherwise, or on an exception, back to the
        // menu.
        case 15: 
          if (sound != null)
          {  
            sound.release();
            sound = null;
          } 
          drawBackdrop();
      
          gfx.drawImage(backBuffer, 0, 0, 0);
          
          drawBackdrop();
      
          int rank = -1;
          try
          {
            rank = scoreStore.rankOf(mode, score);
            if (rank >= 0)
            {
              state = 9;   
              resetGame();
            }
            else
            {
              state = 5;
              resetGame();
            }
          }
          catch (Exception e)
          {
            state = 5;
            resetGame();
            
          }
          inputCooldown = 5;
          break; 
          
        case 16: // Game over         
          gfx.setColor(0, 0,backgroundBlue);
          gfx.fillRect(0, 0, width, height);                 
          gfx.drawImage(backgroundImage, centerX-backgroundOffset, centerY-backgroundOffset, 0);
          advanceRotation();
          drawBalls();
          drawHud();
          fontLarge.drawString(gfx, statusTitle, width - fontLarge.stringWidth(statusTitle) >> 1, 
                         centerY, fontLarge.stringWidth(statusTitle), 
                         fontLargeHeight, 8);
          fontLarge.drawString(gfx, statusMessage, width - fontLarge.stringWidth(statusMessage) >> 1, 
                         centerY + fontLargeHeight, fontLarge.stringWidth(statusMessage), 
                         fontLargeHeight, 8);
          textWidth = fontSmall.stringWidth("cOK");
          fontSmall.drawString(gfx, "cOK", width - textWidth >> 1, 
                         height - 20, textWidth, fontSmallHeight, 8);
          
          break;     
          
        case 17: // Sound choice
          gfx.setColor(5, 96, 5);
          gfx.fillRect(0, 0, width, height);   
          try
          {
            if (logoImage == null)
              logoImage = Image.createImage("/logo.png");
            gfx.drawImage(logoImage, (width >> 1) - 62, 40, 0);
            tmpText = "SOUND?";            
            fontMedium.drawString(gfx, tmpText, centerXHalf - (fontMedium.stringWidth(tmpText) >> 1), 
                         height -60, fontMedium.stringWidth(tmpText), 
                         fontMediumHeight, 8);
            tmpText = "lNO  YESr";
            fontSmall.drawString(gfx, tmpText, centerXHalf - (fontSmall.stringWidth(tmpText) >> 1), 
                         height - 20, fontSmall.stringWidth(tmpText), 
                         fontSmallHeight, 8);  
          }
          catch (Exception e) {}
          flushGraphics();
          break;
          
        default:
          
        }        
        flushGraphics();
        // Pads each frame to 70 ms: a frame that took 20 ms sleeps 50; slower frames still sleep 5
        // ms.
        frameMillis = System.currentTimeMillis() - frameStart; 
        // Try to keep app running at same speed on all devices/machines
        synchronized(this)
        {
          if (frameMillis < 70)
          {
            try
            {
              Thread.sleep(70 - frameMillis);
            }
            catch (InterruptedException e)
            {}
          }
          else
          {
            try
            {
              Thread.sleep(5); // allow other threads to work
            }
            catch (InterruptedException e)
            {}
          }
        }
      }
    }
  }
  
  /**
   * Returns the next of the first 40 charset entries, wrapping from index 39 to index 0. A
   * character outside that range gives a space.
   */
  private static char nextChar(char c)
  {
    for (int i = 0; i < charset.length-7; i++)
    {
      if (charset[i] == c)
      {
        if (i < charset.length-8)
          return charset[i+1];
        else
          return charset[0]; 
      } 
    }
    return ' '; 
  }
  
  /**
   * Returns the previous of the first 40 charset entries, wrapping from index 0 to index 39. A
   * character outside that range gives '_', which drawNameEntry shows as a blank.
   */
  private static char previousChar(char c)
  {
    for (int i = 0; i < charset.length-7; i++)
    {
      if (charset[i] == c)
      {
        if (i > 0)
          return charset[i-1];
        else
          return charset[charset.length-8]; 
      } 
    }
    return '_'; 
  }
  
  /**
   * Moves the cursor, opens submenus, runs leaf actions or goes back. Uses menuRowCount from the
   * previous drawMainMenu pass and sets inputCooldown so one press acts once.
   */
  private void handleMenuInput()
  {
    // Up stops at the first row of a page: on page 10 cursor 10 can't move, and on the main page
    // cursor 1 may go to 0.
    if ((keyStates & UP_PRESSED) != 0 && ((menuCursor - 1 >= menuPage) || menuCursor == 1))
    {
      inputCooldown = 3;
      menuCursor--;
      return;
    }
    else if ((keyStates & DOWN_PRESSED) != 0 && ((menuCursor + 1 < menuPage + menuRowCount && menuPage != 1) 
          || (menuPage == 1 && menuCursor + 1 < menuRowCount)))
    {
      inputCooldown = 3;
      menuCursor++;
      return;
    } 
    
    else if ((keyStates & RIGHT_PRESSED) != 0 || (keyStates & FIRE_PRESSED) != 0 || isLeftSoftKey())
    { 
      inputCooldown = 5;
      boolean done = false;
      // Searches for any code strictly between 10 × (cursor + 1) and that plus 9. Cursor 0 (code
      // 1) finds 11, so page and cursor become 10 and MATCH IT is highlighted; WORLD (code 32)
      // opens page 320.
      for (int i = 0; i < menuCodes.length; i++)
      {
        if (menuCodes[i] > 10*(menuCursor+1) && menuCodes[i] < 10*(menuCursor+1) + 9)
        {
          menuPage = (menuCursor + 1) * 10;
          menuCursor = menuPage;
          done = true;
          break;
        }
      }
      if (!done)
      {
        
        // Codes 1 to 3 always have children, found by the loop above, so their cases only return.
        switch (menuCursor+1)
        {
          case 1: //new game
          case 2: // settings
          case 3: // high score
            return;
            
          case 4: // about
            inputCooldown = 7;
            state = 12;
            return;
          
          case 5: // quit
            running = false;
            midlet.shutdown();
            return;
            
          // A running match-it game continues; otherwise a new one starts with a fresh score,
          // level schedule and timer.
          case 11: // play match it
            if (!gameOver && mode == 0)
            {
              resumeGame();
            }
            else
            {
              mode = 0;
              
              // -1 so the first setupLevel call produces level 0.
              level = -1;
              ringSlots = 10;
              ringAngle = 90;
              
              score = 0;
              scoreString = "0";
              levelPeriod = 10;
              levelBase = 0;
              layoutBase = 0;
              extraShots = 0;
              
              updateRing();
              livesLeft = 3;
              timeLeft = 50; // level timer in seconds
              
              scoreStringWidth = fontMedium.stringWidth(scoreString);
              // Shows the mode's help first; fire in state 8 then starts the level.
              state = 8;
              helpText = 1;
              helpPageStart = 0;
              helpNextStart = drawHelp(helpText);
              gameOver = false;
              if (soundOn)
              {
                if (sound == null)
                {  
                  sound = new MidiPlayer();
                  playSound("/puzzle.mid");
                }  
              }
              // Marks this mode's menu entry as CONTINUE.
              setMenuLabels(0);
              
              recordPlay();
            }
            return;
            
          case 12: // play clear it
            if (!gameOver && mode == 1)
            {
              resumeGame();
            }
            else
            {
              mode = 1;
              
              level = -1;
              ringSlots = 10;
              ringAngle = 90;
              
              score = 0;
              
              scoreString = "0";
              levelPeriod = 10;
              levelBase = 0;
              layoutBase = 0;
              extraShots = 0;
              updateRing();
              livesLeft = 3;
              timeLeft = 50; // level timer in seconds
              
              scoreStringWidth = fontMedium.stringWidth(scoreString);
              state = 8;
              helpText = 2;
              helpPageStart = 0;
              
              helpNextStart = drawHelp(helpText);
              gameOver = false;
              if (soundOn)
              {
                if (sound == null)
                {  
                  sound = new MidiPlayer();
                  playSound("/puzzle.mid");
                }  
              }
              setMenuLabels(1);
              recordPlay();
            }
            return;
            
          case 13: // play shoot out
            if (!gameOver && mode == 2)
            {
              resumeGame();
            }
            else
            {
              mode = 2;
              
              level = -1;
              ringSlots = 10;
              ringAngle = 90;
              
              score = 0;
              
              scoreString = "0";
              levelPeriod = 10;
              levelBase = 0;
              layoutBase = 0;
              extraShots = 0;
              updateRing();
              livesLeft = 3;
              // Shoot out starts with the full 99 seconds instead of 50.
              timeLeft = 99; // level timer in seconds
              
              scoreStringWidth = fontMedium.stringWidth(scoreString);
              state = 8;
              helpText = 3;
              helpPageStart = 0;
              
              helpNextStart = drawHelp(helpText);
              gameOver = false;
              if (soundOn)
              {
                if (sound == null)
                {  
                  sound = new MidiPlayer();
                  playSound("/puzzle.mid");
                }  
              }
              setMenuLabels(2);
              recordPlay();
            }
            return;
            
          // Opens the controls help from its first page.
          case 14: // controls 
            state = 4;
            helpText = 0;
            helpPageStart = 0;
            helpNextStart = drawHelp(helpText);
            return;
            
          // Toggles sound, stores the flag in record 0 and updates the label; turning it off also
          // releases any player.
          case 21: // Sound on
            soundOn = !soundOn;
            if (soundOn)
            {
              try
              {
                settingsStore.updateRecord(0, "1");
                menuLabels[9] = "SOUND ON";
              }
              catch (Exception e) {} 
            }
            else
            {
              try
              {
                settingsStore.updateRecord(0, "0"); 
                menuLabels[9] = "SOUND OFF";
                if (sound == null)
                  return;
                sound.release();
                sound = null;
              }
              catch (Exception e) {} 
            }
            
            return; 
            
          case 31: // Players score list
            state = 11;
            inputCooldown = 5;
            return;
          
          // Each world entry downloads the matching board; a failure ends on a message screen.
          case 321: // world score list             
            inputCooldown = 5;
            selectedBoard = 0; // match it
            downloadScores();
            return;
            
          case 322: // world score list             
            inputCooldown = 5;
            selectedBoard = 1; // clear it
            downloadScores();
            return;
            
          case 323: // world score list             
            inputCooldown = 5;
            selectedBoard = 2; // shoot out
            downloadScores();
            return;
        }
      }    
    }
    else if ((keyStates & LEFT_PRESSED) != 0 || isRightSoftKey())
    { 
      inputCooldown = 5;
      menuPage /= 10;
      if (menuPage < 10)
      {
        menuPage = 1;
        menuCursor = 0;
      }
      else
      {
        menuCursor = menuPage - 1;
        menuPage -= menuPage % 10;
      }
    }
    
  }
  
  /**
   * Resumes a paused game at play only if it was left from play (prevState 1); otherwise on the
   * level-finished screen.
   */
  private static void resumeGame()
  {
    updateRadius();
    ringAngle = 90;
    if (prevState != 1)
      state = 7;
    else
      state = 1;
    updateRing();
  }

  /**
   * 0 to 2 label that mode's entry CONTINUE and restore the other two; any other value restores
   * all three.
   */
  private static void setMenuLabels(int i)
  {
    if (i == 0) // match it
    {
      menuLabels[5] = "CONTINUE";
      menuLabels[6] = "CLEAR IT";
      menuLabels[7] = "SHOOT OUT";
    }
    else if (i == 1) // clear it
    {
      menuLabels[5] = "MATCH IT";
      menuLabels[6] = "CONTINUE";
      menuLabels[7] = "SHOOT OUT";
    }
    else if (i == 2) // shoot out
    {
      menuLabels[5] = "MATCH IT";
      menuLabels[6] = "CLEAR IT";
      menuLabels[7] = "CONTINUE";
    }
    else // main
    {
      menuLabels[5] = "MATCH IT";
      menuLabels[6] = "CLEAR IT";
      menuLabels[7] = "SHOOT OUT";
    }
  }
  
  /**
   * Shows a loading line, then blocks the game thread fetching the top scores for selectedBoard.
   * Success enters state 14, where drawHighScores parses ServerRequest.responseText; failure shows
   * a message.
   */
  private void downloadScores()
  {
    gfx.setColor(0, 0,backgroundBlue);
    gfx.fillRect(0, 0, width, height);
    {
      String text = "DOWNLOAD...";
      fontSmall.drawString(gfx, text, width - fontSmall.stringWidth(text) >> 1, 
                     height >> 1, fontSmall.stringWidth(text), fontSmallHeight, 8);
      flushGraphics();
    } 
    // Set first so that dismissing a failure message leads to the world score screen.
    prevState = 14; 
    try
    {
      if (network != null)
      {
        ServerRequest.closeConnections();
        ServerRequest.stopRunning();
      }
      network = new ServerRequest();
      
      ServerRequest.resetChannelId();
      ServerRequest.setPassword("SERVER_PASSWORD");
      ServerRequest.resetGameId();
      ServerRequest.setSubGameId(selectedBoard+1);
      ScoreReporter reporter = new ScoreReporter(network);
      reporter.resetCounter();
      reporter.requestTopScores(0);

    
      // Polls every 5 ms until ServerRequest.state is 1 or 3 or resultCode turns nonzero.
      while(ServerRequest.state != 1 && ServerRequest.state != 3 &&
            ServerRequest.resultCode == 0)
      {
        try {Thread.sleep(5);}
        catch (InterruptedException e)
        {
          message = "CONNECT FAILED!";
          state = 13;
        }
      }
      if (ServerRequest.resultCode > 0)
      {
        message = "CONNECT FAILED!";
        state = 13;
      }
      else
      {
        state = 14;        
      }
      ServerRequest.closeConnections();
      ServerRequest.stopRunning();
                
    }
    catch(SecurityException e)
    { 
      message = "CONNECT FAILED!";
      state = 13;
    }
    catch(Exception e)
    { 
      message = "CONNECT FAILED!";
      state = 13;
    }
  }
  
  /**
   * Counts started games and saves the count in settings record 3; storage errors are ignored.
   */
  private static void recordPlay()
  {
    System.gc();
    try
    {
      playCount++; 
      settingsStore.updateRecord(3, "" + playCount);
    }
    catch (Exception e) {}
  }
 
  private void drawBackdrop()
  {
    gfx.setColor(0, 0,backgroundBlue);
    gfx.fillRect(0, 0, width, height);                 
    gfx.drawImage(backgroundImage, centerX-backgroundOffset, centerY-backgroundOffset, 0);
  }
  
  /**
   * Spawns, ages and draws the bonus items at the four lane ends; resolveHit collects one when a
   * shot lands in its lane.
   */
  private static void drawEffects()
  {     
    // Slot p spawns only when p < 4: about 4 chances in 400 per frame at level 0, fewer as level
    // rises.
    int p = Math.abs(random.nextInt() % (400 + (level << 1)));
    if (p < 4)
    {
      if (effects[p*5] == 0)
      {
        // Match it draws kinds 1 to 5, where 5 restores a life; the other modes, which have no
        // lives, draw 1 to 4.
        if (mode == 0)
          effects[p*5] = Math.abs(random.nextInt() % 5) + 1;
        else
          effects[p*5] = Math.abs(random.nextInt() % 4) + 1;
        // Lifetime in frames, shorter on later levels; showCombo scales the bonus by what remains.
        effects[p*5+1] = 100 - level;
        effects[p*5+2] = 1;
        effects[p*5+3] = 1;
        effects[p*5+4] = 0;
      }
    }
    for (int i = 0; i < 4; i++)
    {
      int x = 0, y = 0;
      // Inactive slots keep counting down too; only a counter at or below 0 clears the item.
      effects[i*5+1]--;
      if (effects[i*5+1] <= 0)
      {
        effects[i*5] = 0;
      }
      else
      {
        // The animation slows as the item expires: at level 0 it waits 2 frames per image below 50
        // left, 3 below 25 and 4 below 10.
        if (effects[i*5+1] <= (100 - level) / 10)
        {
          effects[i*5+2] = 4;
        }
        else if (effects[i*5+1] <= (100 - level) / 4)
        {
          effects[i*5+2] = 3;
        }
        else if (effects[i*5+1] <= (100 - level) / 2)
        {
          effects[i*5+2] = 2;
        }
        else
          effects[i*5+2] = 1;
      }  
      if (effects[i*5] != 0 ) 
      {
        switch (i)
        {
          case 0: // left
            // Positions come from slot 0 of ringPositions (indices 16, 0, 24 and 8 for points 8,
            // 0, 12 and 4), so items stay at the fixed lane ends while the ring turns.
            x = ringPositions[16];
            y = ringPositions[17];
            break;
          case 1: // right
            x = ringPositions[0];
            y = ringPositions[1];
            break;
          case 2: // top
            x = ringPositions[24];
            y = ringPositions[25];
            break;
          case 3: // bottom
            x = ringPositions[8];
            y = ringPositions[9];
            break;
        }
        bigBallSprite.setPosition(x-4, y-4);
        bigBallSprite.setFrameIndex(effects[i*5+3]);
        bigBallSprite.draw(gfx);
        effects[i*5+4]++;
        // Cycles frames 1 to 3 of the big sprite, one step each time the frame counter reaches the
        // delay.
        if (effects[i*5+4] >= effects[i*5+2])
        {
          effects[i*5+4] = 0;
          effects[i*5+3]++;
          if (effects[i*5+3] >= 4)
            effects[i*5+3] = 1;
        }
      }
    }
  }
  
  /**
   * Each active row ticks down and drifts down the screen: text y is 40 + (30 - timer), from 20 at
   * timer 50 to 69 at timer 1, flanked by two sprites cycling frames 12 to 14.
   */
  private static void drawComboTexts()
  {
    for (int i = 0; i < 3; i++)
    {
      if (comboTimers[i] > 0)
      {
        comboTimers[i]--;
        comboWidth = fontMedium.stringWidth(comboTexts[i]);
        ballSprite.setFrameIndex(12 + comboTimers[i] % 3);
        ballSprite.setPosition((width - comboWidth >> 1) - 10, 35 + (30 - comboTimers[i]));
        ballSprite.draw(gfx);
        ballSprite.setPosition((width + comboWidth >> 1) - 10, 35 + (30 - comboTimers[i]));
        ballSprite.draw(gfx);
        fontMedium.drawString(gfx, comboTexts[i], width - comboWidth >> 1, 
                       + 40 + (30 - comboTimers[i]), comboWidth, 
                       fontMediumHeight, 8);
      }
    } 
  }
  
  /**
   * Draws the 16 cells at the current sub-step slot and advances the timers of animated cells as
   * it goes, so these animations run only when this is called.
   */
  private static void drawBalls()
  {
    int pos = 32*rotationPos; 
    for (int i = 0; i < 16; i++)
    { 
      if (boardCells[(i + rotationOffset) % 16] >= 0)
      {
        int x = ringPositions[pos + (i << 1)];
        int y = ringPositions[pos + (i << 1) + 1];
        ballSprite.setPosition(x, y);
        // Values above 4 are timers that rise by 5 each frame; the value % 5 keeps the piece
        // frame.
        if (boardCells[(i + rotationOffset) % 16] > 4)
        {
          boardCells[(i + rotationOffset) % 16] += 5;
          // Past 204 the cell explodes for about 16 frames, then turns into an empty socket after
          // 280.
          if (boardCells[(i + rotationOffset) % 16] > 204)
          {
            ballSprite.setFrameIndex(10);
            ballSprite.draw(gfx);
            ballSprite.setFrameIndex(boardCells[(i + rotationOffset) % 16] % 5);
            ballSprite.draw(gfx);
            ballSprite.setFrameIndex(12 + flashTimer % 3);
            ballSprite.draw(gfx);
            if (boardCells[(i + rotationOffset) % 16] > 280)
              boardCells[(i + rotationOffset) % 16] = 0;
          }
          else if (boardCells[(i + rotationOffset) % 16] > 100)
          {
            bigBallSprite.setPosition(x-8, y);
            bigBallSprite.setFrameIndex(0);
            bigBallSprite.draw(gfx);
            ballSprite.setFrameIndex(boardCells[(i + rotationOffset) % 16] % 5);
            ballSprite.draw(gfx);
          }
          else if (boardCells[(i + rotationOffset) % 16] > 4 && boardCells[(i + rotationOffset) % 16] < 120)
          {
            ballSprite.setFrameIndex(6);
            ballSprite.draw(gfx);
            ballSprite.setFrameIndex(boardCells[(i + rotationOffset) % 16] % 5);
            if (flashTimer % 6 >= 2)
              ballSprite.draw(gfx);
            if (boardCells[(i + rotationOffset) % 16] > 80)
              boardCells[(i + rotationOffset) % 16] = 0;
          }
        }
        else
        {
          bigBallSprite.setPosition(x-8, y);
          bigBallSprite.setFrameIndex(0);
          bigBallSprite.draw(gfx);
          ballSprite.setFrameIndex(boardCells[(i + rotationOffset) % 16]);
          ballSprite.draw(gfx);
        }
      }
    } 
  }
  
  /**
   * Launches automatic shots, draws the centre preview, moves shots in flight and lands them
   * through resolveHit; combo totals the hits of all lanes this frame.
   */
  private void updateShots() // move, add, check hit
  { 
    if (queueHead >= 0)
    {
      shotDelay--;
      if (shotDelay <= 0)
      {
        // Picks a random lane. If it is busy, shotDelay stays at or below 0 and another lane is
        // tried next frame.
        int index = Math.abs(random.nextInt() % 4);
        if (queuedShots[ index  * 3] == 0 && queueHead < shotQueue.length)
        { 
          shotDelay = shotDelayBase;
          queuedShots[index * 3] = index + 1; // direction
          queuedShots[index * 3 +1] = 0; // counter
          queuedShots[index * 3 +2] =  shotQueue[queueHead];   // type
  
          queueHead++;
          if (queueHead >= shotQueue.length)
           queueHead = -1;
        }
      }
      else if (shotDelay < 50)
      {
        blinkCounter--;
        ballSprite.setPosition(centerX, centerY);
        ballSprite.setFrameIndex(0); 
        ballSprite.draw(gfx);
        if (blinkCounter <= 0)
         blinkCounter = blinkPeriod;
        if (blinkCounter > 2)
        {
          ballSprite.setFrameIndex(shotQueue[queueHead]);
          ballSprite.draw(gfx); 
        }
      }
      else
      {
        ballSprite.setPosition(centerX, centerY);
        ballSprite.setFrameIndex(0); 
        ballSprite.draw(gfx);
        ballSprite.setFrameIndex(shotQueue[queueHead]);
        ballSprite.draw(gfx);
      }
      // Draws up to extraShots pieces after the next one along the bottom, 20 pixels apart.
      if (extraShots > 0)
      {
        for (int i = queueHead+1; i < shotQueue.length; i++)
        {
          if (i < queueHead+extraShots+1)
          {
        	    ballSprite.setPosition(10 + (i-queueHead) * 20, height - 25);
        	    ballSprite.setFrameIndex(shotQueue[i]);
        	    ballSprite.draw(gfx);
          }
        }
      }
    }
    
    int combo = 0;
    for (int i = 0; i < queuedShots.length; i+=3)
    {
      if (queuedShots[i] > 0) // active shot
      {
        // The counter climbs to 9 and stays; the divisor 10 - counter moves the shot outward from
        // 1/9 to the full distance (radius 80: 62 / 9 = 6 px, then 62).
        if (queuedShots[i+1] < 9)
          queuedShots[i+1]++;
        switch (queuedShots[i] )
        {          
          case 1: // move left
            ballSprite.setPosition(centerX - ((ringRadius-18) / (10-queuedShots[i+1])), centerY); 
            if (queuedShots[i+1] > 8)
            {
              // Lands when the left point's cell is an empty socket, or in shoot out holds the
              // same kind, and the ring is within the first three sub-steps of alignment;
              // otherwise the shot waits at the lane end.
              if ((boardCells[(8 + rotationOffset) % 16] == 0 || (mode == 2 &&
                   boardCells[(8 + rotationOffset) % 16] == queuedShots[i+2])) && rotationPos < 3)
              { 
              	combo = resolveHit(combo, i, 8);
                queuedShots[i] = 0;
              }
            }
            break;
            
          case 2: // move right   
            ballSprite.setPosition(centerX + ((ringRadius-18) / (10-queuedShots[i+1])), centerY);
          
            if (queuedShots[i+1] > 8)
            {
              if ((boardCells[(0 + rotationOffset) % 16] == 0  || (mode == 2 &&
                   boardCells[(0 + rotationOffset) % 16] == queuedShots[i+2])) && rotationPos < 3)
              {
              	combo = resolveHit(combo, i, 0);
                queuedShots[i] = 0;
              }
            }
            break;
            
          case 3: // move top
            ballSprite.setPosition(centerX, centerY-((ringRadius-18) / (10-queuedShots[i+1])));
            
            if (queuedShots[i+1] > 8)
            {
              if ((boardCells[(12 + rotationOffset) % 16] == 0  || (mode == 2 &&
                   boardCells[(12 + rotationOffset) % 16] == queuedShots[i+2])) && rotationPos < 3)
              {
              	combo = resolveHit(combo, i, 12);
                queuedShots[i] = 0;
              }
            }
            break;
            
          case 4: // move bottom
            ballSprite.setPosition(centerX, centerY+((ringRadius-18) / (10-queuedShots[i+1])));
            if (queuedShots[i+1] > 8)
            {
              if ((boardCells[(4 + rotationOffset) % 16] == 0 || (mode == 2 &&
                   boardCells[(4 + rotationOffset) % 16] == queuedShots[i+2])) && rotationPos < 3)
              {
              	combo = resolveHit(combo, i, 4);
                queuedShots[i] = 0;
              }
            } 
            break;
            
        }
        ballSprite.setFrameIndex(0);
        ballSprite.draw(gfx);
        ballSprite.setFrameIndex(queuedShots[i +2]  );
        ballSprite.draw(gfx);
      }
    }
    // One hit gives 10 points. Several give 5 seconds, a "COMBO X n" row if one is free, and n ×
    // 10 points.
    if (combo == 1)
    {
      addScore(10);
    }
    if (combo > 1)
    {  
      timeLeft += 5;
      if (timeLeft > 99)
        timeLeft = 99;
      timeText = new StringBuffer().append(timeLeft).toString();
      for (int i = 0; i < 3; i++)
      {
        if (comboTimers[i] == 0)
        {
          comboTexts[i] = new StringBuffer("COMBO X ").append(combo).toString();
          comboTimers[i] = 50;
          break;
        }
      }
      addScore(combo * 10);
    } 
  }
  
  /**
   * Applies the mode's rules to lane shot i landing on ring point spot, adding to and returning
   * combo, which counts scoring hits this frame. ef selects that lane's bonus item.
   */
  private int resolveHit(int combo, int i, int spot)
  {
    int ef = -1;      
    switch (mode)
    {
    	case 0: // match it
    		// Compares the shot with the solution board: levelIndex 28 reads cellPatterns from (28
    		// << 2) = 112, board slot 7.
    		if ( queuedShots[i +2] != cellPatterns[(levelIndex << 2) + (spot + rotationOffset) % 16])
    		{
    			// Sends the wrong piece back to the end of the queue: [3,1,2] with head 2 becomes
    			// [3,2,wrong] with head 1, so the next piece is unchanged.
    			if (queueHead >= 0)
        	{
            for (int j = queueHead; j < shotQueue.length; j++)
              shotQueue[j-1] = shotQueue[j];
            shotQueue[shotQueue.length - 1] = queuedShots[ i + 2];  
            queueHead--;
        	}
    			else
    			{
    				// With the queue used up, the returned piece becomes the only one left.
    				queueHead = shotQueue.length-1;
            shotQueue[shotQueue.length - 1] = queuedShots[ i + 2];  
    			}
    			// +5 marks the cell as a flashing wrong piece until drawBalls empties it; the
    			// player also loses a life and 5 seconds while more than 5 remain.
    			boardCells[(spot + rotationOffset) % 16] = queuedShots[ i + 2] +5;
    			livesLeft--;
    			if (timeLeft > 5)
    				timeLeft -= 5;
          timeText = new StringBuffer().append(timeLeft).toString();
    			if (livesLeft <= 0)
          {
    				statusTitle = "FAULT";
    				statusMessage = "OUT!";
     				setGameOver();
    			}
    		}
    		else
    		{
    			boardCells[(spot + rotationOffset) % 16] = queuedShots[ i + 2];
      		// Lane-end points 8, 0, 12 and 4 map to effect slots 0 to 3 at offsets 0, 5, 10 and
      		// 15.
      		if (spot == 8)
      			ef = 0;
      		else if (spot == 0)
      			ef = 5;
      		else if (spot == 12)
      			ef = 10;
      		else if (spot == 4)
      			ef = 15; 
          if (effects[ef] > 0)
          {
            showCombo(effects[ef], effects[ef+1]);
            effects[ef] = 0;
          }
    			combo++;
    		}
        break;
        
      // Clear it: the piece is placed, then the same-kind run through it is measured.
      case 1: 
        boardCells[(spot + rotationOffset) % 16] = queuedShots[ i + 2];
        if (spot == 8)
          ef = 0;
        else if (spot == 0)
          ef = 5;
        else if (spot == 12)
          ef = 10;
        else if (spot == 4)
          ef = 15;
        
        if (effects[ef] > 0)
        {
          showCombo(effects[ef], effects[ef+1]);
          effects[ef] = 0;
        }
        
        // Counts forward from the landing cell including itself, then backward from the cell
        // before it, stopping at the first other value.
        for (int j = 0; j < 10; j++)
        {
          if (boardCells[(spot + rotationOffset +j) % 16 ] == queuedShots[ i + 2])
            combo++;
          else
            break;
        }
        
        for (int j = 1; j < 10; j++)
        {
          int h = (spot + rotationOffset - j) % 16;
          if (h < 0)
            h += 16; 
          if (boardCells[h] == queuedShots[ i + 2])
            combo++;
          else
            break;
        }
        
        // A run of three or more clears; the score count is the run minus 2, so a run of 4 adds 2.
        if (combo > 2)
        { 
          combo -= 2;
          for (int j = 0; j < 10; j++)
          {
            
            if (boardCells[(spot + rotationOffset +j) % 16 ] == queuedShots[ i + 2])
            {
              // Marks cells with 200 - 10j for distance j, which staggers their explosions in
              // drawBalls.
              boardCells[(spot + rotationOffset +j) % 16 ] += 200 - j*10;
            }
            else
              break;
          }
          for (int j = 1; j < 10; j++)
          {
            int h = (spot + rotationOffset - j) % 16;
            if (h < 0)
              h += 16; 
            if (boardCells[h] == queuedShots[ i + 2])
            {
              boardCells[(h)] += 200- j*10;
            }
            else
              break;
          }
        }
        else
        {
          // No clear: counts as one placed piece, and if the ring has no empty socket while pieces
          // remain, the game is over.
          combo = 1;
          boolean toEnd = true;
          for (int p = 0; p < 16; p++)
          {
            if (boardCells[(spot + rotationOffset+p) % 16] == 0)
            {
              toEnd = false;
              break;
            }
          } 
          if (toEnd && (queueHead > 0 || queuedShots[0] != 0
            || queuedShots[3] != 0 || queuedShots[6] != 0
            || queuedShots[ 9] != 0))
          {
            statusTitle = "GAME";
            statusMessage = "OVER!";
            setGameOver();
          }
        }
        break;
      // Shoot out: hitting a piece (landing only allows the shot's own kind) explodes it; hitting
      // an empty socket leaves the shot there.
      case 2: 
        if (boardCells[(spot + rotationOffset) % 16] != 0)
        {
          boardCells[(spot + rotationOffset) % 16] += 200;
          if (spot == 8)
            ef = 0;
          else if (spot == 0)
            ef = 5;
          else if (spot == 12)
            ef = 10;
          else if (spot == 4)
            ef = 15;
          if (effects[ef] > 0)
          { 
            showCombo(effects[ef], effects[ef+1]);
            effects[ef] = 0;
          }
          // The level is cleared when no cell holds 1 to 199; -1, empty sockets and cells already
          // exploding don't count.
          boolean toEnd = true;
          for (int p = 0; p < 16; p++)
          {
            if (boardCells[(spot + rotationOffset+p) % 16] > 0 && boardCells[(spot + rotationOffset+p) % 16] < 200)
            {
              toEnd = false;
              break;
            }
          } 
          if (toEnd)
          {
            state = 7;
            timeLeft += 15; // level timer in seconds
            if (timeLeft > 99)
              timeLeft = 99;
          }
          
          combo++;
        }
        else
          boardCells[(spot + rotationOffset) % 16] = queuedShots[ i + 2];
        // Every landing in shoot out removes the shot from the queue and appends a fresh random
        // piece, keeping the queue's length.
        for (int j = queueHead; j < shotQueue.length; j++)
          shotQueue[j-1] = shotQueue[j];
        shotQueue[shotQueue.length - 1] = pickRandomPiece(shootOutKinds[levelIndex >>2]);  
        queueHead--;
        break;
    }
		return combo;
  }
  
  /**
   * Picks a kind from 1 to kinds, weighted toward kinds on the board that are not already queued.
   * Board counts minus queued counts, floored at -1, become |n| × 3 + 1: board [5,0,2] with queue
   * [1,0,2] gives [13,1,1], so kind 1 wins 13 times in 15.
   */
  private static int pickRandomPiece(int kinds)
  { 
    int[] pieces = new int[kinds];
    int total = 0;
    
    for (int j = 0; j < boardCells.length; j++)
    {
      if (boardCells[j] > 0 && boardCells[j] < 5)
      {
        pieces[boardCells[j] - 1] ++;
      }
    }
    for (int j = queueHead; j < shotQueue.length; j++)
    {
      if (shotQueue[j] > 0)
      {
        pieces[shotQueue[j] - 1] --;
        if (pieces[shotQueue[j] - 1] < -1)
          pieces[shotQueue[j] - 1] = -1;
      }
    }
    for (int j = 0; j < kinds; j++)
    {
      pieces[j] = Math.abs(pieces[j]);
      pieces[j] *= 3;
      pieces[j]++;
    }
    for (int j = 0; j < kinds; j++)
    {
      total += Math.abs(pieces[j]);
    }
    int ran = Math.abs(random.nextInt() % total);
    for (int j = 0; j < kinds; j++)
    {
      if (ran < pieces[j])
        return j + 1;
      ran -= pieces[j];
    }
    return 1;
  }
  
  /**
   * Applies a collected bonus of kind special, scaled by counter, the item's remaining frames. It
   * claims a text row whose timer is 10 or less, or the last row.
   */
  private void showCombo(int special, int counter)
  {
    int slot = 0;
    for (slot = 0; slot < 3; slot++)
    {
      if (comboTimers[slot] <= 10 || slot == 2) // with no free row the bonus takes the last one
      {
        comboTexts[slot] = GameText.hudLabels[special-1];
        comboTimers[slot]=50;
        break;
      }
    }
    switch (special)
    { 
      case 1:
        // Adds 5 + counter / 10 seconds: 60 frames left give 11.
        timeLeft += 5 + (counter / 10);
        comboTexts[slot] = new StringBuffer().append(5+(counter/10)).append(" ").append(comboTexts[slot]).toString();
        if (timeLeft > 99)
          timeLeft = 99;
        timeText = new StringBuffer().append(timeLeft).toString();
        break;
        
      case 2:
        // Awards 10 × (counter / 10 + 2) points: 60 frames left give 80.
        comboTexts[slot] = new StringBuffer().append(10 * ((counter/10) + 2) ).append(" ").append(comboTexts[slot]).toString(); 
        addScore(10 * ((counter/10) + 2) );
        break;
          
      case 3:
        // Pushes the next timer tick counter + 40 frames away, pausing the clock.
        flashTimer = counter + 40;
        break;
      
      case 4:
    	  if (extraShots < 3)
    		  extraShots++;
    	  break;
      
      case 5:
        livesLeft++;
        if (livesLeft > 3)
          livesLeft = 3;
        break;
    }
  }
  
  /**
   * Adds points and refreshes the cached score text and its width for drawHud.
   */
  private static void addScore(int points)
  {
    score += points;
    scoreString = new StringBuffer().append(score).toString();
    scoreStringWidth = fontMedium.stringWidth(scoreString);
  }
  
  /**
   * Moves one sub-step per call. Wrapping past either end changes rotationOffset by one cell: with
   * ringSlots 6, step 1 takes slot 5 to 0 and offset 0 to 15, so every cell shows one ring point
   * further along.
   */
  private static void advanceRotation()
  {
    rotationPos += rotationStep;
    if (rotationPos < 0)
    {
      rotationPos = ringSlots-1;
      rotationOffset++;
      if (rotationOffset >= 16)
        rotationOffset = 0;
    }
    else if (rotationPos >= ringSlots)
    {
      rotationPos = 0;
      rotationOffset--;
      if (rotationOffset < 0)
        rotationOffset = 15;
    }
  }
  
  /**
   * Switches to the game-over screen and restores the menu labels, so the next play choice starts
   * a new game.
   */
  private static void setGameOver()
  {
    state = 16;
    gameOver = true;
    setMenuLabels(3);
  }
  
  /**
   * Resets rotation, effects, lanes and combo rows, loads the board, sets ringSlots and the shot
   * delay, and rebuilds ringPositions. In the menu (state 5) it loads the demo board; otherwise it
   * advances the level and loads the current mode's board.
   */
  private static void setupLevel()
  {
    rotationPos = 0;
    rotationOffset = 0;
    comboTimers = new int[3];
    effects = new int[20];
    queuedShots = new int[12];
    if (state == 5)
    {
      levelIndex = 0;
      int[] order = { 0,  1,2,3,4, 42,43,44,45,46,47,48  };
      ballSprite.setFrameOrder(order) ;    
      ringSlots = 6;
      for (int i = 0; i < 16; i++)
        boardCells[i] = cellPatterns[(levelIndex << 2) + i];
    }  
    else
    {  
      // Levels 10, 20, 35, 55 and 80 switch the slot schedule. For match it at level 12: (12 % 10)
      // + 5 = 7, so levelIndex is 28 and the sprite frames come from layoutOffsets[32..35].
      level++;
      
      switch (mode)
      {
        case 0:
          if (level == 10)
          {
            levelPeriod = 10;
            levelBase = 5;
            layoutBase = 4;
          }
          else if (level == 20)
          {
            levelPeriod = 15;
            levelBase = 5;
            layoutBase = 8;
          }
          else if (level == 35)
          {
            levelPeriod = 20;
            levelBase = 5;
            layoutBase = 12;
          }
          else if (level == 55)
          {
            levelPeriod = 25;
            levelBase = 0;
            layoutBase = 16;
          }
          else if (level == 80)
          {
            levelPeriod = 20;
            levelBase = 5;
            layoutBase = 20;
          }
          
          levelIndex = (level % levelPeriod) + levelBase;
          levelIndex = levelIndex << 2;
          // A slot past the end of layoutOffsets falls back to slot 0 with the default frames 1 to
          // 4.
          if (levelIndex >= layoutOffsets.length)
          {
            levelIndex = 0;
            int[] order = { 0,  1,2,3,4, 42,43,44,45,46,47,48,49,50,51  };
            ballSprite.setFrameOrder(order);  
          }
          else
          {
            int[] order = { 0,  layoutOffsets[levelIndex + layoutBase], layoutOffsets[levelIndex+1 + layoutBase],
                            layoutOffsets[levelIndex+2 + layoutBase],
                            layoutOffsets[levelIndex+3 + layoutBase], 42,43,44,45,46,47,48,49,50,51  }; 
            ballSprite.setFrameOrder(order) ;   
          }
          
          for (int i = 0; i < 16; i++)
            boardCells[i] = cellPatterns[(levelIndex << 2) + i];
          break;
          
        case 1:        
          if (level == 10)
          {
          	levelPeriod = 15;
            levelBase = 5;
            layoutBase = 4;
          }
          else if (level == 20)
          {
          	levelPeriod = 20;
            levelBase = 5;
            layoutBase = 8;
          }
          else if (level == 35)
          {
          	levelPeriod = 20;
            levelBase = 5;
            layoutBase = 12;
          }
          else if (level == 55)
          {
          	levelPeriod = 25;
            levelBase = 0;
            layoutBase = 16;
          }
          else if (level == 80)
          {
          	levelPeriod = 20;
            levelBase = 5;
            layoutBase = 20;
          }
          levelIndex = (level % levelPeriod) + levelBase;
          levelIndex = levelIndex << 2;
          if (levelIndex >= layoutOffsets.length)
          {
            levelIndex = 0;
            int[] order = { 0,  1,2,3,4, 42,43,44,45,46,47,48,49,50,51  };
            ballSprite.setFrameOrder(order);  
          }
          else
          {
            int[] order = { 0,  layoutOffsets[levelIndex + layoutBase], layoutOffsets[levelIndex+1 + layoutBase],
                            layoutOffsets[levelIndex+2 + layoutBase],
                            layoutOffsets[levelIndex+3 + layoutBase], 42,43,44,45,46,47,48,49,50,51  }; 
            ballSprite.setFrameOrder(order) ;   
          }
          for (int i = 0; i < 16; i++)
            boardCells[i] = clearItPatterns[(levelIndex << 2) + i];
          break;
        
        case 2:          
          if (level == 10)
          {
            levelPeriod = 15;
            levelBase = 5;
            layoutBase = 4;
          }
          else if (level == 20)
          {
            levelPeriod = 20;
            levelBase = 5;
            layoutBase = 8;
          }
          else if (level == 35)
          {
            levelPeriod = 20;
            levelBase = 5;
            layoutBase = 12;
          }
          else if (level == 55)
          {
            levelPeriod = 25;
            levelBase = 0;
            layoutBase = 16;
          }
          else if (level == 80)
          {
            levelPeriod = 20;
            levelBase = 5;
            layoutBase = 20;
          }
          levelIndex = (level % levelPeriod) + levelBase;
          levelIndex = levelIndex << 2;
          if (levelIndex >= layoutOffsets.length)
          {
            levelIndex = 0;
            int[] order = { 0,  1,2,3,4, 42,43,44,45,46,47,48,49,50,51  };
            ballSprite.setFrameOrder(order);  
          }
          else
          {
            int[] order = { 0,  layoutOffsets[levelIndex + layoutBase], layoutOffsets[levelIndex+1 + layoutBase],
                            layoutOffsets[levelIndex+2 + layoutBase],
                            layoutOffsets[levelIndex+3 + layoutBase], 42,43,44,45,46,47,48,49,50,51  }; 
            ballSprite.setFrameOrder(order) ;   
          }
          for (int i = 0; i < 16; i++)
            boardCells[i] = shootOutPatterns[(levelIndex << 2) + i];
          break;
           
        default:
          break;
      }
      
      // Fewer sub-steps make each cell step quicker: level 25 gives 8 slots, and level 60 or later
      // stays at the minimum of 4.
      ringSlots = 10 - level / 10;
      if (ringSlots < 4)
        ringSlots = 4;
        
    }
    // Level 40 gives 100 - 20 = 80 frames; the delay never drops below 30.
    shotDelay = shotDelayBase - (level >> 1);
    if (shotDelay < 30)
      shotDelay = 30;
    // Rebuilds every ring point, undoing the moves made by the level-start animation.
    updateRing();
  }
  
  /**
   * Builds the shot queue for the current mode and level; setupLevel must already have loaded the
   * board and levelIndex.
   */
  private static void generateShotQueue()
  {   
    Random r = new Random();
    int queueSize;
    switch (mode)
    {
      case 0:
        // Match it uses level / 8 + 3 pieces, up to 8: level 0 gives 3 and level 40 gives 8.
        queueSize = (level / 8) + 3;
        if (queueSize > 8)
          queueSize = 8;
        shotQueue = new int[queueSize];    
        for (int i = 0; i < queueSize; i++)
        {
          int rnd;
          // Takes pieces out of random non-empty cells and empties those cells, so each must be
          // shot back to its own spot.
          do {rnd = Math.abs(r.nextInt() % 16);}
          while (boardCells[rnd ] <= 0);
          shotQueue[i] = boardCells[rnd];
          boardCells[rnd] = 0;
        }
        break;
        
      case 1:
        queueHead = 0;
        // Clear it gets 10 + level random pieces.
        queueSize = 10 + level;
        shotQueue = new int[queueSize];    
        for (int i = 0; i < queueSize; i++)
        {
          shotQueue[i] = pickRandomPiece(clearItKinds[levelIndex >> 2]);    
        }
        break;
        
      case 2:
        queueHead = 0;
        
        // Shoot out starts with 5 pieces, kept at 5 by resolveHit's refill.
        queueSize = 5;
        shotQueue = new int[queueSize];    
        for (int i = 0; i < 5; i++)
        {
          shotQueue[i] = pickRandomPiece(shootOutKinds[levelIndex >> 2]);    
        }
        break;
    } 
    queueHead = 0;
  }
  
  /**
   * Shows the one-based level number, so level 0 reads "LEVEL 1".
   */
  private static void drawLevelText()
  {
    String l = new StringBuffer("LEVEL ").append(level+1).toString();
    fontLarge.drawString(gfx, l, width - fontLarge.stringWidth(l) >> 1, centerY, fontLarge.stringWidth(l), 
                fontLargeHeight, 8);
    l = "FINISHED";
    fontLarge.drawString(gfx, l, width - fontLarge.stringWidth(l) >> 1, 
                centerY+fontLargeHeight, fontLarge.stringWidth(l), fontLargeHeight, 8);
  }
 
  /**
   * Returns the ring to the demo size and turning direction, reloads a board through setupLevel
   * (which branch depends on the current state) and releases the music player.
   */
  private static void resetGame()
  {
    ringSlots = 6;
    rotationStep = 1;
    updateRadius();
    setupLevel();
    if (sound != null)
    {  
      sound.release();
      sound = null;
    }
  }
  
  /**
   * Draws the world scores from ServerRequest.responseText, read as "score;name;score;name;…" for
   * up to five rows; malformed text ends the list silently through the exception handler.
   */
  private void drawHighScores()
  {
    gfx.setColor(0, 0,backgroundBlue);
    
    gfx.fillRect(0, 0, width, height);
    drawBackdrop();
    
    switch (selectedBoard)
    {
      case 0: // match it
        tmpText = "MATCH IT";
        break;
        
      case 1: // clear it
        tmpText = "CLEAR IT";
        break;
        
      case 2: // shoot out
        tmpText = "SHOOT OUT";
        break;
    }
    fontLarge.drawString(gfx, tmpText, width - fontLarge.stringWidth(tmpText) >> 1, 0, 
                   fontLarge.stringWidth(tmpText), fontLargeHeight, 8);
    
    if (height > 128)
    {  
      tmpText = "lBACK";
      fontSmall.drawString(gfx, tmpText, width - fontSmall.stringWidth(tmpText) >> 1, 
                     height - fontSmallHeight, fontSmall.stringWidth(tmpText), 
                     fontSmallHeight, 8);
    }
    int scoreTop = fontLargeHeight + 20;
    try
    {
      int begin = 0;
      // end marks the ';' after a score, begin the ';' after its name; begin++ steps past that
      // separator to the next score.
      int end = ServerRequest.responseText.indexOf(";", begin);
      for (int i = 0; i < 5; i++)
      {
        rowScore = ServerRequest.responseText.substring(begin, end);
        begin = ServerRequest.responseText.indexOf(";", end + 1);
        rowName = ServerRequest.responseText.substring(end + 1, begin);
        end = ServerRequest.responseText.indexOf(";", begin + 1);
        begin++;
        rowName = rowName.toUpperCase();
        
        fontSmall.drawString(gfx, rowName , 1, scoreTop + i * fontLargeHeight,
                       fontSmall.stringWidth(rowName), fontSmallHeight, 8);
        fontSmall.drawString(gfx, rowScore, width - fontSmall.stringWidth(rowScore), scoreTop + i * fontLargeHeight,
                       fontSmall.stringWidth(rowScore), fontSmallHeight, 8);
        
        if (end < 0)
          break;
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Draws the timer icon and text, the score, and in match it three life icons: with 2 lives the
   * two right-hand icons use frame 7 and the left one frame 8.
   */
  private static void drawHud()
  { 
    ballSprite.setPosition(timeX - 20, 0);
    ballSprite.setFrameIndex(9);
    ballSprite.draw(gfx);
    if (mode == 0)
    {
      for (int i = 0; i < 3; i++)
      {
        ballSprite.setPosition(livesX + (i << 4), 0);
    
        if (2 - i < livesLeft)
          ballSprite.setFrameIndex(7);
        else
          ballSprite.setFrameIndex(8);   
        ballSprite.draw(gfx);
      }
    }
    fontMedium.drawString(gfx, timeText, timeX, 2, timeWidth, 
                   fontMediumHeight, 8);
    fontMedium.drawString(gfx, scoreString, 10, 2, scoreStringWidth, 
                   fontMediumHeight, 8);
  }
    
  /**
   * Draws the name with the cursor character large, three characters before it rising from the
   * left and three after it to the right, as a wheel.
   */
  private void drawNameEntry()
  {     
    drawBackdrop();
    tmpText = "YOUR NAME";
    fontLarge.drawString(gfx, tmpText, width - fontLarge.stringWidth(tmpText) >> 1, 0, 
                   fontLarge.stringWidth(tmpText), fontLargeHeight, 8);
      
    if (height > 180)
    {
      tmpText = "SCORE ";
      tmpText += score;
      fontMedium.drawString(gfx, tmpText, width - fontMedium.stringWidth(tmpText) >> 1, 
               centerXHalf - (fontMediumHeight << 1) - 30, fontMedium.stringWidth(tmpText), 
               fontMediumHeight, 8);
    }
    
    String name = nameBuffer.toString();
    char[] chars = name.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      String ch = String.valueOf(chars[i]);
      if (ch.equals("_")) ch = " ";
      if (i == nameCursor)
      {
        fontLarge.drawString(gfx, ch, 20 + i*14, height/2, fontLarge.stringWidth(ch), 
                       fontLargeHeight, 8);
        
        // Stepping back four from the cursor character c and then forward once per drawn glyph
        // shows c-3, c-2 and c-1; one more step skips c, and the next loop shows c+1 to c+3.
        char prevChar = previousChar(chars[i]);
        char pcc = previousChar(prevChar);
        pcc = previousChar(pcc);
        pcc = previousChar(pcc);
        for (int p = 0; p < 3; p++)
        {
          pcc = nextChar(pcc);
          ch = String.valueOf(pcc);
          fontSmall.drawString(gfx, ch, -9 + i *14 +(p*10), (height/2)-fontSmallHeight -(3-p*3), 
                     fontSmall.stringWidth(ch), fontSmall.getLineHeight(), 8);
        }
        pcc = nextChar(pcc);
        for (int n = 1; n < 4; n++)
        {
          pcc = nextChar(pcc);
          ch = String.valueOf(pcc);
          fontSmall.drawString(gfx, ch, 20 + i*14 +(n*10), (height/2)-fontSmallHeight -(n-2)*3, 
                     fontSmall.stringWidth(ch), fontSmall.getLineHeight(), 8);
        }      
      }
      else
      {
        fontMedium.drawString(gfx, ch, 20 + i*14, height/2, fontLarge.stringWidth(ch), 
                       fontMediumHeight, 8);
      }
    }  
    tmpText = "cFINISH";
    fontSmall.drawString(gfx, tmpText, width - fontSmall.stringWidth(tmpText) >> 1, 
               height - 20, fontSmall.stringWidth(tmpText), 
               fontSmallHeight, 8);
  }
  
  /**
   * Lays out the help string from helpPageStart into the back buffer. Words end at a space, ';'
   * starts a new line, '%' ends the page, "#n" draws sprite frame n + 10, and a leading "#n" picks
   * the title. Returns -1 once the text ends, else the next start.
   */
  private static int drawHelp(int index)
  {
    int nextStart = 0;
    
    backBufferGfx = backBuffer.getGraphics();    
    backBufferGfx.setColor(0, 0,backgroundBlue);
    backBufferGfx.fillRect(0, 0, width, height); 
            
    int y =0;
    int x = marginX;
    int endLine = GameText.helpTexts[index].length()-1;
    
    char[] chars = new char[32];
    int pos = helpPageStart;
    int begin = helpPageStart;
    boolean stop = false, small = false;
    
    // A word right after a '%' page break is drawn in the medium font.
    if (pos-1 > 0 && GameText.helpTexts[index].charAt(pos - 1) == '%')
        small = true;
    // The header's digit picks the title: 3 CONTROLS, 1 CLEAR IT, 2 SHOOT OUT, anything else MATCH
    // IT; the first page skips those three characters.
    if (GameText.helpTexts[index].charAt(0) == '#')
    {
      int mode = GameText.helpTexts[index].charAt(1) - '0';
      if (mode == 3)
        fontMedium.drawString(backBufferGfx, "CONTROLS", marginX + 20, marginY + 20, 
                                 fontMedium.stringWidth("CONTROLS"), fontMediumHeight, 8);
      else if (mode == 1)
        fontMedium.drawString(backBufferGfx, "CLEAR IT", marginX + 20, marginY + 20, 
                                   fontMedium.stringWidth("CLEAR IT"), fontMediumHeight, 8);
      else if (mode == 2)
        fontMedium.drawString(backBufferGfx, "SHOOT OUT", marginX + 20, marginY + 20, 
                                   fontMedium.stringWidth("SHOOT OUT"), fontMediumHeight, 8);
      else
        fontMedium.drawString(backBufferGfx, "MATCH IT", marginX + 20, marginY + 20, 
                                 fontMedium.stringWidth("MATCH IT"), fontMediumHeight, 8);
      if (pos == 0)
      {  
        pos += 3;
        begin += 3;
      }
      y += marginY + 38;
    }
    else y = marginY;
    int top = y;
    // Keeps 30 pixels at the bottom free for the prompt line.
    int pageHeight = height -(top + 30);
    while (!stop)
    {
      // Scans to the next delimiter; a space is taken into the word, while ';' and '%' are left
      // for the checks below.
      while (pos < endLine && GameText.helpTexts[index].charAt(pos) != ' ' 
           && GameText.helpTexts[index].charAt(pos) != ';' && GameText.helpTexts[index].charAt(pos) != '%')
        pos++;
      if (GameText.helpTexts[index].charAt(pos) != ';' && GameText.helpTexts[index].charAt(pos) != '%')
      {
        if (pos <= endLine)
          pos++;
      }
      GameText.helpTexts[index].getChars(begin, pos, chars, 0);
      if (chars[0] == '#')
      {
        int frame = chars[1] - '0';
        ballSprite.setFrameIndex(frame + 10);
        ballSprite.setPosition(x, y  - 2);
        ballSprite.draw(backBufferGfx);        
        x += 24;
      }
      else
      {
        String line = new String(chars, 0, pos-begin);
        if (x + (fontSmall.stringWidth(line)) > width - marginX)
        {
          y += 14;
          x = marginX; 
          // nextStart records where the second line begins, so DOWN scrolls by one line; a '%'
          // overrides it with the start of the next page.
          if (nextStart == 0)
            nextStart = begin; 
        }
        // A word that won't fit stops the page before it (pos = begin - 1), so the end-of-text
        // check fails and the MORE prompt is drawn.
        if (y + fontSmall.getLineHeight() > top + pageHeight)
        {
          pos = begin-1;
          stop = true;
        }
        else
        {
          if (small)
          {
            fontMedium.drawString(backBufferGfx, line, x, y , fontMedium.stringWidth(line), fontMediumHeight, 8);
            small = false;
          }
          else
            fontSmall.drawString(backBufferGfx, line, x, y , fontSmall.stringWidth(line), fontSmallHeight, 8);
          x += fontSmall.stringWidth(line);
        }
      }
      if (pos < endLine && GameText.helpTexts[index].charAt(pos) == ';')
      {
        x = marginX;
        y += 14;
        if (pos < endLine)
          pos++;
        if (nextStart == 0)
          nextStart = pos; 
      } 
      if (pos < endLine && GameText.helpTexts[index].charAt(pos) == '%')
      {
        if (pos < endLine)
          pos++;
        nextStart = pos;
        stop = true;
      } 
      if (y + fontSmall.getLineHeight() > top + pageHeight || pos >= endLine )
        stop = true;
      begin = pos;    
    }
    // Reaching the end shows the OK prompt and returns -1, which stops further scrolling.
    if (pos >= endLine)
    {
      textWidth = fontSmall.stringWidth("cOK");
      fontSmall.drawString(backBufferGfx, "cOK", width - fontSmall.stringWidth("cOK") >> 1, 
               height - 20, textWidth, fontSmallHeight, 8);
      backBufferGfx = null;
      return -1;
    }
    else
    {
      textWidth = fontSmall.stringWidth("dMORE");
      fontSmall.drawString(backBufferGfx, "dMORE", width - fontSmall.stringWidth("dMORE") >> 1, 
               height - 20, textWidth, fontSmallHeight, 8);
      backBufferGfx = null;
      return nextStart;
    }
  }
  
  /**
   * Animates the demo ring, then lists the rows of the current page in order: the selected row in
   * the large font and the others in the medium font. menuRowCount is counted for handleMenuInput.
   */
  private void drawMainMenu() 
  {
    if ((ringAngle += 2) > 360)
      ringAngle = 0;
    gfx.drawImage(lubajaImage, (width >> 1) - 75, 0, 0);
    updateRing();
    advanceRotation();
    drawBalls();
    
    menuRowCount = 0;
    for (int i = 0; i < menuLabels.length; i++)
    {
      
      // The selected code is drawn even when it lies outside the page range.
      if (menuCodes[i] == menuCursor+1)
      {  
        fontLarge.drawString(gfx, menuLabels[i], width - fontLarge.stringWidth(menuLabels[i]) >> 1, 
                      menuTop + menuRowCount * fontLargeHeight+(menuSpacing) , fontLarge.stringWidth(menuLabels[i]), 
                      fontLargeHeight, 8);
        menuRowCount++;
      }  
      else if (menuCodes[i] < menuPage + 9 && menuCodes[i] >= menuPage)
      {
        fontMedium.drawString(gfx, menuLabels[i], (width - fontMedium.stringWidth(menuLabels[i])) / 2, 
                      menuTop + menuRowCount * fontLargeHeight+(menuSpacing) , fontMedium.stringWidth(menuLabels[i]), 
                      fontMedium.getLineHeight(), 8);
        menuRowCount++;
      }  
      
    }
    if (height > 128)
    {  
      String choice = "";
      
      // Pages of 9 and up are submenus, which get a BACK prompt instead of SELECT.
      if (menuPage >= 9)
      { 
        choice = "lBACK";
        fontSmall.drawString(gfx, choice, width - fontSmall.stringWidth(choice) >> 1, 
                  height - 20, fontSmall.stringWidth(choice), fontSmallHeight, 8);
      }  
      else
      {
        choice = "cSELECT";    
        fontSmall.drawString(gfx, choice, width - fontSmall.stringWidth(choice) >> 1, 
                      height - 20, fontSmall.stringWidth(choice), fontSmallHeight, 8);
      }
    } 
  }  
  
  /**
   * Shows the three stored scores of one mode, starting at index 0, 3 or 6. The block of six large
   * lines plus spacing is centred and moved down 15: with a 16-pixel font, spacing 3 and height
   * 208, it starts at (208 - 108) / 2 + 15 = 65.
   */
  private void drawScoreList(int page)
  {
    drawBackdrop();
    int begin = 0;
    switch (page)
    {
      case 0:
        tmpText = "MATCH IT";
        break;
        
      case 1:
        tmpText = "CLEAR IT";
        begin = 3;
        break;
        
      case 2:
        tmpText = "SHOOT OUT";
        begin = 6;
        break;
    }
    fontLarge.drawString(gfx, tmpText, width - fontLarge.stringWidth(tmpText) >> 1, 0, 
                   fontLarge.stringWidth(tmpText), fontLargeHeight, 8);
    
    int scoreListHeight = fontLargeHeight*6+4*menuSpacing;
    int startY = (getHeight()-scoreListHeight)/2+15;
    for (int i = begin; i < begin+3; i++)
    { 
      fontLarge.drawString(gfx, scoreNames[i], 
                     (width - fontLarge.stringWidth(scoreNames[i])) / 2, 
                     startY + (i%3) * (fontLargeHeight << 1) , 
                     fontLarge.stringWidth(scoreNames[i]), 
                     fontLargeHeight, 8);
      String scoreString = new StringBuffer().append(scoreValues[i]).toString();
                                
      fontMedium.drawString(gfx, scoreString, 
                      (width - fontMedium.stringWidth(scoreString)) / 2, 
                      startY + (i % 3) * (fontLargeHeight << 1) + fontLargeHeight, 
                      fontMedium.stringWidth(scoreString), fontMediumHeight, 
                      8);
    }
    if (height > 128)
    { 
      tmpText = "lBACK";
      fontSmall.drawString(gfx, tmpText, 10, height - 20, fontSmall.stringWidth(tmpText), fontSmallHeight, 8);
      tmpText = "cNEXT";
      fontSmall.drawString(gfx, tmpText, width - fontSmall.stringWidth(tmpText) - 10, height - 20, 
                       fontSmall.stringWidth(tmpText), fontSmallHeight, 8);
    }
  } 

}
