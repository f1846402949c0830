/*
 * Runs a small J2ME shooting game on one Canvas. run is an endless loop that sleeps 50 ms per
 * pass, updates the current screen and calls repaintNow, whose paint then draws that same screen,
 * while keyPressed only records the latest key for the loop to use. The field state picks logo
 * (2), main menu (3), play (4), settings (5), info (6) or about (7), and changeState swaps their
 * images and data. Inside play, subState picks live play (0), pause menu (1), credits (3), failure
 * screen (4), dialog (6) or circular wipe (8) through setSubState. A level is read from
 * /levelN.dat (images, tile map, props, dialog strings, byte-code scripts) and its script 0 is
 * run. During live play, actors, the player's shots and the scripts talk through the events
 * vector, and the soldier and vehicle counters that actor state changes update are what
 * checkCondition tests to fire the three script triggers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas subclass that is also the Runnable game loop; run loops without end, so it needs a thread
 * of its own while the system delivers key events and paint calls.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Background colour parts for layer 0, read as signed bytes by loadLevel and widened to 0..255
   * there.
   */
  private int bgBlue;
  private int bgGreen;
  private int bgRed;
  /**
   * Full-screen picture that paint draws only behind the second logo image, slot 34.
   */
  private Image logoBackground;
  /**
   * Last key code from keyPressed. The loop clears it at the end of a pass when no key is held, so
   * a held key acts again on every pass; changeState and setSubState also clear it.
   */
  private int keyAction;
  /**
   * One row per decoration type, used by props and the backdrop: image slot, row of decorFrames,
   * part count, then one triple per part (frame in that row, x offset, y offset). Row 9, {19, 5,
   * 4, ...}, draws four parts from image slot 19: frame 0 at offset (0, 0), then frame 1 at (0,
   * 16), (0, 48) and (0, 80).
   */
  private int[][] decorDefs;
  /**
   * Source rectangles inside the decoration images, four ints per frame (x, y, width, height). Row
   * 5, {0, 0, 32, 16, 0, 17, 32, 32}, gives frame 0 a 32x16 cut at the top of the image and frame
   * 1 a 32x32 cut starting at y 17.
   */
  private int[][] decorFrames;
  /**
   * Props from the level file, each an int[5] whose first four slots are decoration type, x, y and
   * layer. They are kept grouped by ascending layer, and propLayerCounts holds the size of each
   * layer's block so a block is found by summing counts.
   */
  private Vector props;
  /**
   * Messages between actors, shots and scripts, each an int[6] built by postEvent. One-shot
   * entries are dropped after one dispatch pass; persistent ones stay until removeEvents, and
   * updateEvent rewrites their box in place.
   */
  private Vector events;
  private String[] credits;
  /**
   * Map size in 16-pixel cells and in pixels; loadLevel overwrites the defaults and keeps pixel
   * size = cells * 16.
   */
  private int mapRows;
  private int mapColumns;
  private int mapHeight;
  private int mapWidth;
  /**
   * Sprite models from /model.dat, four byte arrays each: [0] header {image slot, parts per frame,
   * piece count, animation count, frame count}; [1] four bytes per piece (x, y, width, height in
   * the image); [2] two bytes per animation (frame count, first frame); [3] per frame a 4-byte box
   * (x offset, y offset, width, height) followed by three bytes per part (piece, x offset, y
   * offset).
   */
  private byte[][][] models;
  /**
   * Actors as int[17] records, grouped by ascending layer with actorLayerCounts holding the block
   * sizes; addActor, removeActor and the relayering step in event dispatch keep list and counts in
   * step.
   */
  private Vector actors;
  /**
   * Two bytes per map cell: [0] is the tile number in the tileset image, [1] a cell attribute.
   * isWalkable needs an attribute above 0, paint skips tiles whose attribute is negative, and with
   * darkenMarkedTiles on it fills cells of attribute 3 in black.
   */
  private byte[][] tileLayers;
  /**
   * Shells in flight, each an int[9] from addProjectile, moved once per play tick and dropped when
   * they reach their target box.
   */
  private Vector projectiles;
  /**
   * Breakable tiles from script opcode 17, each int[4] {kind, column, row, linked index}; kind 0
   * marks one already broken, and only kind 2 reacts to shots.
   */
  private Vector breakables;
  /**
   * Scroll momentum per direction. A held direction key raises its own counter by one per tick up
   * to 17 and the camera moves 8 pixels plus the counter, so speed climbs from 9 to 25 pixels per
   * tick; with no key each counter falls by 4 per tick.
   */
  private int scrollDown;
  private int scrollLeft;
  private int scrollUp;
  private int scrollRight;
  /**
   * Sight box of type 0 actors: centred on the actor horizontally and starting at its bottom edge;
   * opcode 34 sets it and loadLevel restores 128x160.
   */
  private int sightHeight;
  private int sightWidth;
  /**
   * While true, paint only draws the loading bar and run skips all state logic; changeState sets
   * it.
   */
  private boolean loading;
  private boolean darkenMarkedTiles;
  /**
   * Dialog typing flags: dialogPageFull pauses typing after each 20 characters, dialogComplete
   * means the whole string is shown, dialogFinished closes the dialog on the next pass.
   */
  private boolean dialogFinished;
  private boolean dialogPageFull;
  private boolean dialogComplete;
  private int tilesetImage;
  /**
   * decorDefs row drawn at every entry of backdropPositions on layer 0, or -1 for none; set by
   * script opcode 35.
   */
  private int backdropDecor;
  /**
   * Image slot tiled across the map width at y 0 on layer 0, or -1 for none; read from the level
   * file.
   */
  private int skyImage;
  private boolean dialogConfirm;
  /**
   * Camera position opcode 6 pans to, already clamped so the view stays on the map.
   */
  private int panTargetX;
  private int panTargetY;
  private int screenHeight;
  private int screenWidth;
  /**
   * Rightward shift of the menu cursor after a choice; grows by 30 per tick and the choice acts
   * once it reaches the screen width.
   */
  private int menuSlide;
  /**
   * Which trigger (1 to 3) has fired and waits to run its action, or 0 for none.
   */
  private int pendingTrigger;
  private int dialogIndex;
  private String resName;
  private int resDataLength;
  /**
   * Third script trigger, set by opcode 37: a checkCondition code, an executeAction code and its
   * parameter. Triggers 1 and 2 have the same three parts and are set by opcode 1.
   */
  private int trigger3Condition;
  private int trigger3Action;
  private int trigger3Param;
  private int[] propLayerCounts;
  /**
   * Set when a script condition opcode (-20) passes, so the following else marker (-22) skips its
   * branch; runScript clears it after each -21 or -22 it executes.
   */
  private boolean conditionMet;
  /**
   * Soldier counters tested by checkCondition: an actor counts as a soldier with flag bit 4 and as
   * a target with bit 0x10 as well. setActorState lowers alive on entering state 8, the death code
   * raises killed later, and an escape lowers both alive and total; run waits for killed + alive
   * to equal total before acting on a trigger.
   */
  private int soldiersKilled;
  private int soldierTargetsHit;
  private int soldierTargetsEscaped;
  private int soldierTargetTotal;
  private int soldiersAlive;
  private int soldierTotal;
  private boolean spareFlag;
  /**
   * Circular wipe requested by opcode 36: 1 opens substate 8 with the arc growing from 0 to 360
   * degrees, 2 with it shrinking from 360 to 0; leaving substate 8 sets it back to 0.
   */
  private int wipeMode;
  private int wipeAngle;
  private int trigger2Condition;
  private int trigger2Action;
  private int trigger2Param;
  /**
   * Frames left for the player's muzzle flash; a shot sets 3, paint counts it down, and the fire
   * key does nothing until it is 0 again.
   */
  private int muzzleFlash;
  private int portraitFrame;
  /**
   * Counts loop passes outside pause and loading; paint uses it for blink timing.
   */
  private int tick;
  /**
   * previousState is the state changeState last left; settings, info and about return to it on
   * confirm.
   */
  private int state;
  private int subState;
  private int previousState;
  private Graphics gfx;
  private int nextActorId;
  /**
   * Image slots shared by all screens; changeState, setSubState and the level file fill them and
   * null them to free memory. Slot 48 is drawn over the play screen and 49 holds the muzzle flash;
   * both are loaded on entering play and survive loadLevel.
   */
  private Image[] images;
  /**
   * Cache of one .res pack named resName: shared header bytes, all entry bytes back to back, and
   * each entry's size; loadResImage fills it and releaseRes drops it.
   */
  private byte[] resData;
  private byte[] resHeader;
  private short[] resSizes;
  private int resCount;
  private int infoPage;
  private int pauseSelection;
  private boolean menuConfirmed;
  private int[][] backdropPositions;
  private boolean keyHeld;
  /**
   * While set by opcode 30, every play key is ignored, the pause key included, and scroll momentum
   * just decays.
   */
  private boolean inputLocked;
  /**
   * Number of layers paint draws, counting from 0; opcode 31 sets it and loadLevel restores 3.
   * Actors and props on higher layers are then not drawn.
   */
  private int layerCount;
  private boolean musicOn;
  private int level;
  private int levelCount;
  private Image loadingImage;
  /**
   * Width in pixels of the loading bar; changeState zeroes it when it starts a RampThread, and the
   * static accessors below expose it to other classes.
   */
  private int loadProgress;
  private boolean loadFinished;
  /**
   * Logo image slot shown: 33, then 34 after ten passes.
   */
  private int logoImage;
  private int logoTicks;
  private int menuSelection;
  private Sniper sniperRef;
  /**
   * True while a scripted pan is still moving; paint then blinks a line of text.
   */
  private boolean scouting;
  private boolean effectsOn;
  private boolean soundRowSelected;
  private int dialogChars;
  /**
   * Set when play is left for settings or info from the pause menu, so leaving state 4 keeps the
   * level and re-entering it skips the reload.
   */
  private boolean resumeFromMenu;
  private boolean panning;
  /**
   * When false, the next play tick skips its repaint and sets it back to true; cleared after a
   * trigger action and at the end of a wipe.
   */
  private boolean repaintFrame;
  /**
   * Screen position of the view's top-left corner, added by toScreenX and toScreenY.
   */
  private int viewOffsetX;
  private int viewOffsetY;
  /**
   * Sight box of type 1 actors, placed beside the actor on its facing side and centred vertically;
   * opcode 33 sets it, default 80x80.
   */
  private int sideSightHeight;
  private int sideSightWidth;
  private boolean paused;
  /**
   * Set when an actor's attack lands; the next paint fills the screen red instead of the scene and
   * clears it.
   */
  private boolean hitFlash;
  private int health;
  /**
   * Size of the play view, 143x143 once play starts.
   */
  private int viewHeight;
  private int viewWidth;
  /**
   * Map coordinates of the view's top-left corner; all drawing subtracts them through toScreenX
   * and toScreenY.
   */
  private int cameraX;
  private int cameraY;
  private Random random = new Random();
  /**
   * Actors per layer for the six layers; the block of layer n starts at the sum of the counts of
   * layers below n.
   */
  private int[] actorLayerCounts;
  private int frameCount;
  /**
   * Grows by the current time on every randomPercent call and reseeds random.
   */
  private long seed;
  /**
   * Credits roll state: page of three lines, grey level 0..250, fading-out flag, and done once the
   * last page is fully shown.
   */
  private boolean creditsDone;
  private int creditsFade;
  private int creditsPage;
  private boolean creditsFadingOut;
  /**
   * Set by opcode 8; live play opens the dialog on its next tick, and the flag is cleared when the
   * dialog ends.
   */
  private boolean dialogPending;
  private String[] dialogs;
  /**
   * Level scripts as raw byte code for runScript; script 0 runs when the level loads, others
   * through trigger action 2.
   */
  private byte[][] scripts;
  private int scriptCount;
  /**
   * Script last started by action 2 and the one started before it, which action 1 reruns.
   */
  private int currentScript;
  private int previousScript;
  private int tilesetRows;
  private int tilesetColumns;
  /**
   * Breakables not yet broken; the shot handling skips its breakable scan while it is 0.
   */
  private int breakableCount;
  /**
   * Vehicle counterparts of the soldier counters, for actors with flag bit 8; bit 8 wins when both
   * 4 and 8 are set.
   */
  private int vehiclesDestroyed;
  private int vehicleTargetsHit;
  private int vehicleTargetsEscaped;
  private int vehicleTargetTotal;
  private int vehiclesAlive;
  private int vehicleTotal;
  private int trigger1Condition;
  private int trigger1Action;
  private int trigger1Param;

  /**
   * Gives every field its start value, switches to full-screen mode, loads the loading-bar picture
   * and enters the logo state. state is still 0 here, so changeState starts no loading thread and
   * clears loading itself.
   */
  public GameCanvas(Sniper sniper)
  {
    loading = false;
    sniperRef = null;
    loadingImage = null;
    gfx = null;
    images = new Image[53];
    keyAction = 0;
    keyHeld = false;
    inputLocked = false;
    // Fixed logical screen size; getWidth and getHeight report these instead of the device's, and
    // every layout value is computed from them.
    screenWidth = 176;
    screenHeight = 208;
    menuSelection = 0;
    menuSlide = 0;
    menuConfirmed = false;
    mapWidth = 608;
    mapHeight = 320;
    bgRed = 0;
    bgGreen = 0;
    bgBlue = 0;
    // Default map of 38 x 20 cells (608 / 16 and 320 / 16) until a level file replaces it.
    mapColumns = mapWidth / 16;
    mapRows = mapHeight / 16;
    skyImage = -1;
    backdropDecor = -1;
    backdropPositions = null;
    tilesetImage = 0;
    tileLayers = new byte[2][];
    String[] ranks = {"\u83dc\u9e1f", "\u72d9\u51fb\u624b", "\u6770\u51fa\u72d9\u51fb\u624b", "\u52c7\u58eb",
        "\u82cf\u8054\u82f1\u96c4"};
    creditsPage = 0;
    creditsFade = 0;
    creditsFadingOut = false;
    creditsDone = false;
    // Credits text, three lines per page: page p shows entries 3p to 3p + 2, and the roll stops on
    // page length / 3 - 1, so the length must stay a multiple of three. 24 entries give pages 0 to
    // 7.
    credits = new String[] {"\u4efb\u52a1\u5168\u90e8\u7ed3\u675f", "\u6e38\u620f\u80dc\u5229", "", "\u72d9\u51fb\u624b",
        "-----------------------", "", "\u6e38\u620f\u603b\u76d1", "Mark", "", "\u6e38\u620f\u7b56\u5212",
        "Dana", "", "\u6e38\u620f\u7f8e\u5de5", "Rex", "", "\u6e38\u620f\u97f3\u6548", "Tom",
        "", "\u6e38\u620f\u7a0b\u5e8f", "Ivo", "", "\u51fa\u54c1\u516c\u53f8", "Example Studio",
        "www.studio.example"};
    dialogs = null;
    dialogIndex = 0;
    dialogPending = false;
    events = new Vector();
    actors = new Vector();
    // Room for 15 models with four arrays each, filled on entering play; the projectile code reads
    // model 14.
    models = new byte[15][4][];
    actorLayerCounts = new int[6];
    sideSightWidth = 80;
    sideSightHeight = 80;
    sightWidth = 128;
    sightHeight = 160;
    decorFrames = new int[][] {{0, 0, 16, 32, 16, 0, 16, 32, 32, 0, 16, 32, 48, 0, 16, 16, 48, 16, 16, 16}, {0, 0, 31, 20},
        {0, 0, 24, 32}, {0, 0, 45, 42}, {0, 0, 23, 13}, {0, 0, 32, 16, 0, 17, 32, 32}, {0, 0, 40, 19},
        {0, 0, 32, 28}, {0, 0, 64, 24}, {0, 0, 13, 80}, {0, 0, 24, 40}, {0, 0, 24, 112}, {0, 0, 51, 60},
        {0, 0, 74, 54}, {0, 0, 56, 54, 0, 55, 56, 42, 0, 98, 56, 22}, {0, 0, 10, 33}, {0, 0, 169, 143},
        {0, 0, 16, 16}, {0, 0, 32, 64}};
    decorDefs = new int[][] {{14, 0, 1, 0, 0, 0}, {14, 0, 1, 1, 0, 0}, {14, 0, 1, 2, 0, 0}, {14, 0, 1, 3, 0, 0},
        {14, 0, 1, 4, 0, 0}, {15, 1, 1, 0, 0, 0}, {16, 2, 1, 0, 0, 0}, {17, 3, 1, 0, 0, 0}, {18, 4, 1, 0, 0, 0},
        {19, 5, 4, 0, 0, 0, 1, 0, 16, 1, 0, 48, 1, 0, 80}, {20, 6, 1, 0, 0, 0}, {21, 7, 1, 0, 0, 0},
        {22, 8, 1, 0, 0, 0}, {23, 9, 1, 0, 0, 0}, {24, 10, 1, 0, 0, 0}, {25, 11, 1, 0, 0, 0},
        {26, 12, 1, 0, 0, 0}, {27, 13, 1, 0, 0, 0}, {28, 14, 4, 0, -7, 0, 1, -7, 54, 1, -7, 96, 2, -7, 138},
        {29, 15, 1, 0, 0, 0}, {30, 16, 1, 0, -26, 0}, {31, 17, 1, 0, 0, 0}, {32, 18, 1, 0, 0, 0}};
    props = new Vector();
    propLayerCounts = new int[6];
    breakables = new Vector();
    breakableCount = 0;
    projectiles = new Vector();
    pauseSelection = 0;
    resumeFromMenu = false;
    wipeMode = 0;
    wipeAngle = 0;
    level = 0;
    currentScript = 0;
    scriptCount = 0;
    previousScript = 0;
    scripts = null;
    // Every landed actor attack costs 20, so five hits reach 0 and condition 16 turns true.
    health = 100;
    hitFlash = false;
    vehiclesDestroyed = 0;
    vehiclesAlive = 0;
    vehicleTotal = 0;
    vehicleTargetTotal = 0;
    vehicleTargetsHit = 0;
    vehicleTargetsEscaped = 0;
    soldiersKilled = 0;
    soldiersAlive = 0;
    soldierTotal = 0;
    soldierTargetTotal = 0;
    soldierTargetsHit = 0;
    soldierTargetsEscaped = 0;
    nextActorId = 0;
    dialogChars = 0;
    dialogComplete = false;
    dialogFinished = false;
    dialogPageFull = false;
    dialogConfirm = false;
    muzzleFlash = 0;
    trigger1Condition = 0;
    trigger2Condition = 0;
    trigger1Action = 0;
    trigger2Action = 0;
    // Condition 0 is always false in checkCondition, so all three triggers start inactive; a
    // parameter of -1 stands for none.
    trigger1Param = -1;
    trigger2Param = -1;
    trigger3Condition = 0;
    trigger3Action = 0;
    trigger3Param = -1;
    pendingTrigger = 0;
    conditionMet = false;
    levelCount = 14;
    panning = false;
    scouting = false;
    panTargetX = 0;
    panTargetY = 0;
    repaintFrame = true;
    portraitFrame = 0;
    layerCount = 3;
    darkenMarkedTiles = false;
    soundRowSelected = true;
    seed = 0L;
    resData = null;
    resHeader = null;
    resSizes = null;
    resCount = -1;
    resDataLength = -1;
    resName = null;
    state = 0;
    previousState = 0;
    tick = 0;
    loadProgress = 0;
    loadFinished = false;
    spareFlag = false;
    paused = false;
    frameCount = 0;
    setFullScreenMode(true);
    sniperRef = sniper;
    try
    {
      // If the picture cannot be read, loadingImage stays null.
      loadingImage = Image.createImage("/loading.png");
    }
    catch (IOException e) {}
    changeState(2);
  }

  /**
   * Static accessors that give other classes the private loading fields and repaintNow; each works
   * on the canvas passed in.
   */
  static boolean isLoadComplete(GameCanvas canvas)
  {
    return canvas.loadFinished;
  }

  static int getLoadProgress(GameCanvas canvas)
  {
    return canvas.loadProgress;
  }

  static int setLoadProgress(GameCanvas canvas, int progress)
  {
    canvas.loadProgress = progress;
    return progress;
  }

  static int addLoadProgress(GameCanvas canvas, int amount)
  {
    return canvas.loadProgress += amount;
  }

  static void repaintOwner(GameCanvas canvas)
  {
    canvas.repaintNow();
  }

  /**
   * Clears loading whatever flag is passed and always returns false.
   */
  static boolean stopLoading(GameCanvas canvas, boolean flag)
  {
    canvas.loading = false;
    return false;
  }

  // Interprets one level script: opcodes with inline byte arguments.
  private void runScript(int index)
  {
    // A script is a flat byte array: an opcode byte followed by its inline arguments, read in
    // order to the end. Coordinates come as two bytes combined as (high << 4) + low, so bytes 10
    // and 8 mean 168; both bytes are signed, so values above 127 turn negative.
    int pos = 0;
    while (pos < scripts[index].length)
    {
      switch (scripts[index][pos++])
      {
      // Else marker: it is reached with conditionMet set only when the preceding -20 test passed,
      // so the else branch is skipped up to and including the -21 end marker, and the break below
      // clears conditionMet.
      case -22:
        if (conditionMet)
        {
          while (scripts[index][pos++] != -21) {}
        }
        break;
      // End marker; the break clears conditionMet.
      case -21:
        break;
      // Condition test: a checkCondition code and the expected result (1 true, 0 false). On a
      // match execution runs into the following opcodes; otherwise bytes are skipped up to the
      // first -22 or -21, which is consumed, so the else branch or the code after the block runs.
      // Skipping scans raw bytes, so a skipped branch must hold no argument byte equal to -22 or
      // -21.
      case -20:
      {
        byte condition = scripts[index][pos++];
        if (scripts[index][pos++] == (checkCondition(condition) ? 1 : 0))
        {
          conditionMet = true;
          continue;
        }
        byte code;
        while ((code = scripts[index][pos++]) != -22 && code != -21) {}
        continue;
      }
      // Six bytes set triggers 1 and 2 (condition, action, parameter for each); a negative
      // condition leaves that trigger as it was.
      case 1:
      {
        byte condition1 = scripts[index][pos++];
        byte action1 = scripts[index][pos++];
        byte param1 = scripts[index][pos++];
        byte condition2 = scripts[index][pos++];
        byte action2 = scripts[index][pos++];
        byte param2 = scripts[index][pos++];
        if (condition1 > -1)
        {
          trigger1Condition = condition1;
          trigger1Action = action1;
          trigger1Param = param1;
        }
        if (condition2 > -1)
        {
          trigger2Condition = condition2;
          trigger2Action = action2;
          trigger2Param = param2;
        }
        continue;
      }
      case 5:
      {
        // Centres the camera on the point at once, then clamps it to the map. With x bytes 10, 8
        // (168) and the 143-pixel view, cameraX becomes 168 - 71 = 97.
        int x = (scripts[index][pos] << 4) + scripts[index][pos + 1];
        int y = (scripts[index][pos + 2] << 4) + scripts[index][pos + 3];
        cameraX = x - viewWidth / 2;
        cameraY = y - viewHeight / 2;
        if (cameraX < 0) {
          cameraX = 0;
        } else if (cameraX + viewWidth >= mapWidth) {
          cameraX = mapWidth - viewWidth;
        }
        if (cameraY < 0) {
          cameraY = 0;
        } else if (cameraY + viewHeight >= mapHeight) {
          cameraY = mapHeight - viewHeight;
        }
        pos += 4;
        continue;
      }
      case 6:
      {
        // Same target computation as opcode 5, but only the pan target is set; live play then
        // moves the camera toward it step by step, and condition 17 turns true on arrival.
        panning = true;
        int x = (scripts[index][pos] << 4) + scripts[index][pos + 1];
        int y = (scripts[index][pos + 2] << 4) + scripts[index][pos + 3];
        panTargetX = x - viewWidth / 2;
        panTargetY = y - viewHeight / 2;
        if (panTargetX < 0) {
          panTargetX = 0;
        } else if (panTargetX + viewWidth >= mapWidth) {
          panTargetX = mapWidth - viewWidth;
        }
        if (panTargetY < 0) {
          panTargetY = 0;
        } else if (panTargetY + viewHeight >= mapHeight) {
          panTargetY = mapHeight - viewHeight;
        }
        pos += 4;
        continue;
      }
      case 8:
        // Selects a dialog string; live play opens it on its next tick.
        dialogIndex = scripts[index][pos++];
        dialogPending = true;
        continue;
      case 9:
      {
        // Spawns actors from 11-byte records: type, state, flags, facing, x high, x low, y high, y
        // low, layer, animation, id. A negative id makes addActor number the actor and count it in
        // the soldier or vehicle totals.
        byte count = scripts[index][pos++];
        byte[] record = new byte[11];
        for (int i = 0; i < count; i++)
        {
          System.arraycopy(scripts[index], pos, record, 0, 11);
          addActor(record[0], record[1], record[2], record[3], (record[4] << 4) + record[5], (record[6] << 4) + record[7], record[8], record[9], record[10]);
          pos += 11;
        }
        continue;
      }
      case 15:
        // Two bytes: track number and a byte where 0 or less passes true as playTrack's second
        // argument.
        sniperRef.playTrack(scripts[index][pos], scripts[index][pos + 1] <= 0);
        pos += 2;
        continue;
      case 17:
      {
        // Adds breakables from 4-byte records {kind, column, row, linked index}; every record
        // raises breakableCount, whatever its kind.
        byte count = scripts[index][pos++];
        byte[] record = new byte[4];
        for (int i = 0; i < count; i++)
        {
          System.arraycopy(scripts[index], pos, record, 0, 4);
          int[] item = new int[4];
          item[0] = record[0];
          item[1] = record[1];
          item[2] = record[2];
          item[3] = record[3];
          breakableCount++;
          breakables.addElement(item);
          pos += 4;
        }
        continue;
      }
      case 22:
      {
        // Posts events from 8-byte records: type, status, flags, source id, then x, y, width and
        // height in cells, multiplied by 16 and packed as x << 16 | y and width << 16 | height. A
        // status of -1 makes the event persistent.
        byte count = scripts[index][pos++];
        byte[] record = new byte[8];
        for (int i = 0; i < count; i++)
        {
          System.arraycopy(scripts[index], pos, record, 0, 8);
          int x = record[4] << 4;
          int y = record[5] << 4;
          int w = record[6] << 4;
          int h = record[7] << 4;
          postEvent(record[0], record[1], record[2], record[3], x << 16 | y, w << 16 | h);
          pos += 8;
        }
        continue;
      }
      // Resets all soldier and vehicle counters, the pending trigger, actor numbering and scroll
      // momentum, leaving actors already present in place.
      case 29:
        vehiclesDestroyed = 0;
        vehiclesAlive = 0;
        vehicleTotal = 0;
        vehicleTargetTotal = 0;
        vehicleTargetsHit = 0;
        vehicleTargetsEscaped = 0;
        soldiersKilled = 0;
        soldiersAlive = 0;
        soldierTotal = 0;
        soldierTargetTotal = 0;
        soldierTargetsHit = 0;
        soldierTargetsEscaped = 0;
        pendingTrigger = 0;
        nextActorId = 0;
        scrollLeft = 0;
        scrollRight = 0;
        scrollUp = 0;
        scrollDown = 0;
        continue;
      case 30:
        // A byte of 0 or less locks play input, a positive byte unlocks it.
        inputLocked = scripts[index][pos++] <= 0;
        continue;
      case 31:
        layerCount = scripts[index][pos++];
        continue;
      case 32:
        darkenMarkedTiles = scripts[index][pos++] > 0;
        continue;
      case 33:
        sideSightWidth = scripts[index][pos++];
        sideSightHeight = scripts[index][pos++];
        continue;
      case 34:
        sightWidth = scripts[index][pos++];
        sightHeight = scripts[index][pos++];
        continue;
      case 35:
      {
        // Sets the backdrop decoration; a positive count replaces the positions with that many
        // coordinate pairs in the two-byte form, a count of 0 or less keeps the old ones.
        backdropDecor = scripts[index][pos++];
        byte count;
        if ((count = scripts[index][pos++]) > 0)
        {
          backdropPositions = new int[count][2];
          for (int i = 0; i < count; i++)
          {
            backdropPositions[i][0] = (scripts[index][pos] << 4) + scripts[index][pos + 1];
            backdropPositions[i][1] = (scripts[index][pos + 2] << 4) + scripts[index][pos + 3];
            pos += 4;
          }
        }
        continue;
      }
      case 36:
        wipeMode = scripts[index][pos++];
        continue;
      case 37:
        trigger3Condition = scripts[index][pos++];
        trigger3Action = scripts[index][pos++];
        trigger3Param = scripts[index][pos++];
        continue;
      // Unknown opcodes consume only their own byte, so any argument bytes after one would be read
      // as opcodes.
      default:
        continue;
      }
      // Reached only through the break of -22 and -21; every other opcode continues the loop
      // directly.
      conditionMet = false;
    }
  }

  // Event layout: type, flags, status (-1 keeps it), source id, packed position, packed size.
  private void postEvent(int type, int status, int flags, int sourceId, int position, int size)
  {
    // Arguments come in the order type, status, flags, but the record keeps flags at [1] and
    // status at [2]. Positions and sizes put x or width in the upper 16 bits and y or height in
    // the lower, and readers unpack them with >>> 16 and & 0xffff, so each part must lie in
    // 0..65535.
    int[] event = new int[6];
    event[0] = type;
    event[1] = flags;
    event[2] = status;
    event[3] = sourceId;
    event[4] = position;
    event[5] = size;
    events.addElement(event);
  }

  // Actor layout: 0 type, 1 state, 2 alert, 3 facing, 4/5 position, 6/7 return point, 8 layer,
  // 9 flags, 10 id, 11 tracked source, 12/13 scratch, 14 model, 15 animation, 16 frame.
  private void addActor(int type, int actorState, int flags, int facing, int x, int y, int layer, int anim, int id)
  {
    int[] actor = new int[17];
    actor[0] = type;
    actor[1] = actorState;
    actor[9] = flags;
    actor[3] = facing;
    actor[4] = x;
    actor[5] = y;
    actor[8] = layer;
    actor[15] = anim;
    actor[2] = 0;
    actor[6] = -1;
    actor[7] = -1;
    actor[11] = -1;
    actor[12] = 0;
    actor[13] = 0;
    actor[16] = 0;
    // A negative id takes the next automatic number. Explicit ids of 0 and up are kept and end the
    // method before the counting below, which keeps explosions (added with id 0) out of the
    // totals.
    actor[10] = id < 0 ? nextActorId++ : id;
    // Model choice: types 0 and 1 use model 0, types 4 and 15 model 3, any other type model type -
    // 1, so type 7 uses model 6.
    if (type != 0 && type != 1)
    {
      if (type != 15 && type != 4) {
        actor[14] = type - 1;
      } else {
        actor[14] = 3;
      }
    }
    else
    {
      actor[14] = 0;
    }
    // Inserts at the end of the actor's layer block, at the sum of the counts of layers 0 to
    // layer. With counts {2, 3, ...} and layer 1 the index is 5, just after the three actors
    // already on layer 1.
    int insertAt = 0;
    for (int i = 0; i <= layer; i++) {
      insertAt += actorLayerCounts[i];
    }
    actorLayerCounts[layer]++;
    actors.insertElementAt(actor, insertAt);
    if (id >= 0) {
      return;
    }
    // A counted actor with bit 8 joins the vehicle totals, otherwise one with bit 4 joins the
    // soldier totals; bit 0x10 also raises the matching target total.
    if ((flags & 8) != 0)
    {
      vehicleTotal++;
      vehiclesAlive++;
      if ((flags & 0x10) != 0)
      {
        vehicleTargetTotal++;
        return;
      }
    }
    else if ((flags & 4) != 0)
    {
      soldierTotal++;
      soldiersAlive++;
      if ((flags & 0x10) != 0) {
        soldierTargetTotal++;
      }
    }
  }

  /**
   * Shell record: [0] type, [1] current frame of model 14 (0 for type 5, else 2), [2] owner id,
   * [3]/[4] current position, [5]/[6] launch position, [7]/[8] packed target box. The owner id is
   * sent back in a type 11 event when the shell lands.
   */
  private void addProjectile(int type, int ownerId, int x, int y, int targetPosition, int targetSize)
  {
    int[] shell = new int[9];
    shell[0] = type;
    shell[2] = ownerId;
    shell[3] = x;
    shell[5] = x;
    shell[4] = y;
    shell[6] = y;
    shell[7] = targetPosition;
    shell[8] = targetSize;
    shell[1] = type == 5 ? 0 : 2;
    projectiles.addElement(shell);
  }

  /**
   * Marks a breakable as broken, swaps its map tile for the tile one row further down the tileset,
   * then breaks the breakable linked in item[3] the same way. An index outside the list is
   * ignored.
   */
  private void destroyBreakable(int index)
  {
    if (index >= 0 && index < breakables.size())
    {
      int[] item;
      // An item already broken returns at once, which also ends a chain of links that leads back
      // to it.
      if ((item = (int[]) breakables.elementAt(index))[0] == 0) {
        return;
      }
      item[0] = 0;
      breakableCount--;
      int cell = item[2] * mapColumns + item[1];
      if (cell < tileLayers[0].length)
      {
        // switch to the broken tile one row further down the tileset
        int next = tileLayers[0][cell] + tilesetColumns;
        // With 8 tileset columns and 4 rows, tile 5 becomes 13; a tile on the last row (24 to 31)
        // would leave the tileset and is kept.
        if (next < tilesetRows * tilesetColumns) {
          tileLayers[0][cell] = (byte) next;
        }
      }
      // The link is cleared after it is followed, so it is followed only once.
      if (item[3] >= 0)
      {
        destroyBreakable(item[3]);
        item[3] = -1;
      }
    }
  }

  /**
   * Maps a condition code to a counter test: even codes 2 to 14 test vehicle counters and odd
   * codes 3 to 15 the matching soldier counters, 16 tests health, 17 the end of a pan, 18 to 22
   * combine others, and 0 and unknown codes are false.
   */
  private boolean checkCondition(int condition)
  {
    if (condition == 0) {
      return false;
    }
    if (condition == 1) {
      return true;
    }
    if (condition == 3) {
      return soldiersKilled > 0;
    }
    if (condition == 5) {
      // The all-of tests compare with >= against a total, so they are already true when the total
      // is 0, for example condition 5 on a level with no counted soldiers.
      return soldiersKilled >= soldierTotal;
    }
    if (condition == 7) {
      return soldiersAlive <= 0;
    }
    if (condition == 9) {
      return soldierTargetsHit > 0;
    }
    if (condition == 11) {
      return soldierTargetsHit >= soldierTargetTotal;
    }
    if (condition == 12) {
      return vehicleTargetsEscaped > 0;
    }
    if (condition == 14) {
      return vehicleTargetsEscaped >= vehicleTargetTotal;
    }
    if (condition == 2) {
      return vehiclesDestroyed > 0;
    }
    if (condition == 4) {
      return vehiclesDestroyed >= vehicleTotal;
    }
    if (condition == 6) {
      return vehiclesAlive <= 0;
    }
    if (condition == 8) {
      return vehicleTargetsHit > 0;
    }
    if (condition == 10) {
      return vehicleTargetsHit >= vehicleTargetTotal;
    }
    if (condition == 13) {
      return soldierTargetsEscaped > 0;
    }
    if (condition == 15) {
      return soldierTargetsEscaped >= soldierTargetTotal;
    }
    if (condition == 16) {
      return health <= 0;
    }
    if (condition == 17) {
      return !panning;
    }
    // Composites: 18 is health gone or a soldier target escaped, 19 health gone or a vehicle
    // target hit, 20 health gone or a soldier target hit, 21 a soldier target hit or one escaped,
    // and 22 every soldier target hit with none escaped.
    if (condition == 18) {
      return checkCondition(16) || checkCondition(13);
    }
    if (condition == 19) {
      return checkCondition(16) || checkCondition(8);
    }
    if (condition == 20) {
      return checkCondition(16) || checkCondition(9);
    }
    if (condition == 21) {
      return checkCondition(9) || checkCondition(13);
    }
    if (condition == 22) {
      return checkCondition(11) && !checkCondition(13);
    }
    return false;
  }

  private void clipRect(int x, int y, int width, int height)
  {
    gfx.setClip(x, y, width, height);
  }

  private void drawSprite(int imageIndex, int x, int y, int anchor)
  {
    gfx.drawImage(images[imageIndex], x, y, anchor);
  }

  /**
   * Reads the attribute of the cell under pixel (x, y); points off the map give -1 and are never
   * walkable. On a 608-pixel-wide map (38 columns), (40, 20) reads cell 1 * 38 + 2 = 40.
   */
  private boolean isWalkable(int x, int y)
  {
    return (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight ? tileLayers[1][y / 16 * (mapWidth / 16) + x / 16] : -1) > 0;
  }

  private void fillArea(int x, int y, int width, int height)
  {
    gfx.fillRect(x, y, width, height);
  }

  /**
   * Reports the fixed logical height, not the device's, so every layout computation works in a
   * 176x208 space.
   */
  public final int getHeight()
  {
    return screenHeight;
  }

  /**
   * Returns null instead of throwing when the resource cannot be read.
   */
  private static Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Reseeds the shared Random from a running sum of the clock on every call and returns 0 to 99:
   * nextInt() % 100 lies in -99..99 and Math.abs folds it.
   */
  private int randomPercent(int range)
  {
    seed += System.currentTimeMillis();
    random.setSeed(seed);
    return Math.abs(random.nextInt() % 100);
  }

  /**
   * Byte offset of the actor's current frame in its model's frame array [3]: (first frame of the
   * animation + frame) times a stride of 4 + 3 * parts. With 2 parts (stride 10), first frame 3
   * and frame 1, the offset is 40. An index outside the list or a frame past the model's frame
   * count gives -1.
   */
  private int frameOffset(int index)
  {
    if (index >= 0 && index < actors.size())
    {
      int[] actor = (int[]) actors.elementAt(index);
      int model = actor[14];
      int anim = actor[15];
      int frame = actor[16];
      int frameIndex;
      if ((frameIndex = models[model][2][(anim << 1) + 1] + frame) < models[model][0][4]) {
        return frameIndex * (models[model][0][1] * 3 + 4);
      }
      return -1;
    }
    return -1;
  }

  public final int getWidth()
  {
    return screenWidth;
  }

  /**
   * Returns entry index of /name.res as an Image made from the pack's shared header followed by
   * that entry's bytes. The pack stays cached while calls use the same name, so callers load one
   * pack's entries in a row and call releaseRes afterwards.
   */
  private final Image loadResImage(int index, String name)
  {
    if (resName == null || !resName.equals(name))
    {
      releaseRes();
      resName = name;
      DataInputStream stream = openStream("/" + name + ".res");
      try
      {
        // Pack layout: an int that is skipped, entry count byte, header length byte, header bytes,
        // one short size per entry, then all entry bytes. releaseRes just above set resDataLength
        // to 0, so the sizes add up from zero.
        stream.readInt();
        resCount = stream.readByte();
        resSizes = new short[resCount];
        byte headerLength = stream.readByte();
        resHeader = new byte[headerLength];
        stream.read(resHeader, 0, headerLength);
        for (int i = 0; i < resCount; i++)
        {
          resSizes[i] = stream.readShort();
          resDataLength += resSizes[i];
        }
        resData = new byte[resDataLength];
        stream.read(resData, 0, resDataLength);
        stream.close();
      }
      catch (Exception e) {}
    }
    // An entry starts after the sizes of all earlier ones: with sizes {100, 50, 80}, entry 2
    // starts at offset 150 and the buffer holds the header plus 80 bytes.
    byte[] data = new byte[resHeader.length + resSizes[index]];
    int offset = 0;
    for (int i = 0; i < index; i++) {
      offset += resSizes[i];
    }
    System.arraycopy(resHeader, 0, data, 0, resHeader.length);
    System.arraycopy(resData, offset, data, resHeader.length, resSizes[index]);
    try
    {
      return Image.createImage(data, 0, data.length);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Frees the previous level, resets all per-level state and reads /level<level>.dat strictly in
   * file order: two skipped shorts, the image list, map header and two layers, props, dialogs and
   * scripts. It then runs script 0 and returns to live play.
   */
  private void loadLevel()
  {
    actors.removeAllElements();
    actors.trimToSize();
    events.removeAllElements();
    events.trimToSize();
    props.removeAllElements();
    props.trimToSize();
    breakables.removeAllElements();
    breakables.trimToSize();
    projectiles.removeAllElements();
    projectiles.trimToSize();
    tileLayers[0] = null;
    tileLayers[1] = null;
    backdropDecor = -1;
    backdropPositions = null;
    dialogs = null;
    // Slots 48 and 49 are kept, since changeState loads them once on entering play, not per level.
    for (int i = 0; i < 53; i++) {
      if (i != 48 && i != 49) {
        images[i] = null;
      }
    }
    for (int i = 0; i < 6; i++)
    {
      actorLayerCounts[i] = 0;
      propLayerCounts[i] = 0;
    }
    System.gc();
    trigger3Condition = 0;
    trigger3Action = 0;
    trigger3Param = -1;
    dialogIndex = 0;
    dialogPending = false;
    layerCount = 3;
    breakableCount = 0;
    health = 100;
    previousScript = 0;
    currentScript = 0;
    scriptCount = 0;
    scripts = null;
    darkenMarkedTiles = false;
    sideSightWidth = 80;
    sideSightHeight = 80;
    sightWidth = 128;
    sightHeight = 160;
    vehiclesDestroyed = 0;
    vehiclesAlive = 0;
    vehicleTotal = 0;
    vehicleTargetTotal = 0;
    vehicleTargetsHit = 0;
    vehicleTargetsEscaped = 0;
    soldiersKilled = 0;
    soldiersAlive = 0;
    soldierTotal = 0;
    soldierTargetTotal = 0;
    soldierTargetsHit = 0;
    soldierTargetsEscaped = 0;
    pendingTrigger = 0;
    nextActorId = 0;
    DataInputStream stream = openStream("/level" + level + ".dat");
    try
    {
      stream.readShort();
      stream.readShort();
    }
    catch (IOException e) {}
    readImages(stream);
    try
    {
      // Map header bytes: columns, rows, background red, green and blue, sky image slot, tileset
      // image slot, tileset columns and rows. Columns and rows are signed bytes, so a map has at
      // most 127 cells each way.
      mapColumns = stream.readByte();
      mapRows = stream.readByte();
      mapWidth = mapColumns << 4;
      mapHeight = mapRows << 4;
      bgRed = stream.readByte();
      bgGreen = stream.readByte();
      bgBlue = stream.readByte();
      // Turns the signed byte into 0..255: a byte of -56 becomes 200.
      bgRed = bgRed << 24 >>> 24;
      bgGreen = bgGreen << 24 >>> 24;
      bgBlue = bgBlue << 24 >>> 24;
      skyImage = stream.readByte();
      tilesetImage = stream.readByte();
      tilesetColumns = stream.readByte();
      tilesetRows = stream.readByte();
      // Layer 0, then layer 1, one byte per cell in row order.
      tileLayers[0] = new byte[mapColumns * mapRows];
      tileLayers[1] = new byte[mapColumns * mapRows];
      stream.read(tileLayers[0], 0, mapColumns * mapRows);
      stream.read(tileLayers[1], 0, mapColumns * mapRows);
    }
    catch (IOException e) {}
    catch (ArrayIndexOutOfBoundsException e) {}
    readProps(stream);
    readDialogs(stream);
    readScripts(stream);
    // Script 0 places the level's actors, triggers and camera; it runs after the map is read
    // because its camera opcodes clamp against the new map size.
    runScript(0);
    try
    {
      stream.close();
      System.gc();
      Thread.sleep(50L);
    }
    catch (Exception e) {}
    setSubState(0);
  }

  /**
   * True when two rectangles overlap with positive area. A width or height of 0 or less gives
   * false, and rectangles that only touch do not overlap: (0, 0, 10, 10) and (10, 0, 5, 5) give
   * false because the first one's right edge, 10, is not past x2.
   */
  private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    if (w2 > 0 && h2 > 0 && w1 > 0 && h1 > 0)
    {
      int right2 = w2 + x2;
      int bottom2 = h2 + y2;
      int right1 = w1 + x1;
      int bottom1 = h1 + y1;
      // Each term asks whether one rectangle ends at or before the start of the other on one axis;
      // with positive sizes the >= halves hold, so any single separation gives false.
      if (right2 >= x2 && right2 <= x1 || bottom2 >= y2 && bottom2 <= y1 || right1 >= x1 && right1 <= x2 || bottom1 >= y1 && bottom1 <= y2) {
        return false;
      }
      return true;
    }
    return false;
  }

  public final void keyPressed(int keyCode)
  {
    keyHeld = true;
    // MIDP game actions map to the internal codes 3 up, 5 left, 6 right, 4 down, 7 fire. Raw key
    // codes 6 and 7, of either sign, give 1 and 2, and any other key gives 0.
    switch (getGameAction(keyCode))
    {
    case UP:
      keyAction = 3;
      return;
    case LEFT:
      keyAction = 5;
      return;
    case RIGHT:
      keyAction = 6;
      return;
    case DOWN:
      keyAction = 4;
      return;
    case FIRE:
      keyAction = 7;
      return;
    default:
      if (Math.abs(keyCode) == 6)
      {
        keyAction = 1;
        return;
      }
      if (Math.abs(keyCode) == 7)
      {
        keyAction = 2;
        return;
      }
      keyAction = 0;
      return;
    }
  }

  /**
   * Only keyHeld is cleared; keyAction keeps the last key until the loop clears it, so a key
   * pressed and released between two passes still acts once.
   */
  public final void keyReleased(int keyCode)
  {
    keyHeld = false;
  }

  /**
   * A repeated key acts like a fresh press.
   */
  public final void keyRepeated(int keyCode)
  {
    keyPressed(keyCode);
  }

  private void readProps(DataInputStream stream)
  {
    if (stream == null) {
      return;
    }
    try
    {
      byte count;
      if ((count = stream.readByte()) > 0)
      {
        for (int i = 0; i < count; i++)
        {
          byte[] record = new byte[6];
          stream.read(record, 0, 6);
          byte type = record[0];
          // Six-byte record: decoration type, x high and low, y high and low, layer. Positions use
          // (high << 4) + low like the scripts, and each prop goes to the end of its layer block
          // the same way addActor places actors.
          int x = (record[1] << 4) + record[2];
          int y = (record[3] << 4) + record[4];
          byte layer = record[5];
          int[] prop = new int[5];
          prop[0] = type;
          prop[1] = x;
          prop[2] = y;
          prop[3] = layer;
          int insertAt = 0;
          for (int j = 0; j <= layer; j++) {
            insertAt += propLayerCounts[j];
          }
          propLayerCounts[layer]++;
          props.insertElementAt(prop, insertAt);
        }
      }
    }
    catch (IOException e) {}
  }

  private void readImages(DataInputStream stream)
  {
    if (stream == null) {
      return;
    }
    try
    {
      byte count;
      if ((count = stream.readByte()) < 0) {
        return;
      }
      // Each entry gives a slot, an entry index and a pack name; consecutive entries from the same
      // pack reuse the cached pack, and a negative count loads nothing.
      for (int i = 0; i < count; i++)
      {
        byte slot = stream.readByte();
        byte resIndex = stream.readByte();
        String name = stream.readUTF();
        images[slot] = loadResImage(resIndex, name);
      }
      releaseRes();
      System.gc();
      Thread.sleep(50L);
    }
    catch (Exception e) {}
  }

  /**
   * A count byte, then that many UTF strings; with a count of 0 dialogs stays null, so such a
   * level cannot use opcode 8.
   */
  private void readDialogs(DataInputStream stream)
  {
    if (stream == null) {
      return;
    }
    try
    {
      byte count;
      if ((count = stream.readByte()) > 0)
      {
        dialogs = new String[count];
        for (int i = 0; i < count; i++) {
          dialogs[i] = stream.readUTF();
        }
      }
    }
    catch (Exception e) {}
  }

  /**
   * A count byte, then per script a short length and that many bytes; if reading stops early, the
   * remaining slots stay null.
   */
  private void readScripts(DataInputStream stream)
  {
    previousScript = 0;
    currentScript = 0;
    scriptCount = 0;
    scripts = null;
    try
    {
      byte count;
      if ((count = stream.readByte()) > 0)
      {
        scriptCount = count;
        scripts = new byte[scriptCount][];
        for (int i = 0; i < count; i++)
        {
          short length = stream.readShort();
          scripts[i] = new byte[length];
          stream.read(scripts[i], 0, length);
        }
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {}
    catch (IOException e) {}
  }

  /**
   * Map to screen: subtract the camera, add the view's screen offset. In play with the camera at
   * (100, 40), map point (120, 60) lands at (36, 52).
   */
  private int toScreenX(int x)
  {
    return x - cameraX + viewOffsetX;
  }

  private int toScreenY(int y)
  {
    return y - cameraY + viewOffsetY;
  }

  /**
   * Draws the screen the loop left behind. While loading, only the progress strip is drawn, over
   * whatever is already on the display.
   */
  public final void paint(Graphics g)
  {
    gfx = g;
    if (loading)
    {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, screenHeight - 35, screenWidth, 25);
      g.drawImage(loadingImage, 8, screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
      g.setColor(5855577);
      // The bar is loadProgress pixels wide, starting 10 pixels from the left.
      g.fillRect(10, screenHeight - 15, loadProgress, 4);
      return;
    }
    switch (state)
    {
    case 2:
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (logoImage == 34) {
        g.drawImage(logoBackground, 0, 0, 0);
      }
      g.drawImage(images[logoImage], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 3:
      g.drawImage(images[36], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(images[37], 25, 88, Graphics.TOP | Graphics.LEFT);
      // The cursor sits 14 pixels lower per item and slides right by menuSlide after a choice.
      g.drawImage(images[38], 8 + menuSlide, 90 + menuSelection * 14, Graphics.TOP | Graphics.LEFT);
      break;
    case 4:
      if (subState == 3)
      {
        g.drawImage(images[35], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(16547209);
        // setGrayScale replaces the colour just set, so credit lines are drawn in grey at level
        // creditsFade, which makes the fade.
        g.setGrayScale(creditsFade);
        for (int i = 0; i < 3; i++) {
          g.drawString(credits[creditsPage * 3 + i], screenWidth / 2, screenHeight / 2 - 20 + i * 20,
              Graphics.TOP | Graphics.HCENTER);
        }
        if (creditsDone)
        {
          g.setColor(13421772);
          g.drawString("按确定键返回", screenWidth - 10, screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }
        break;
      }
      if (subState == 4)
      {
        g.setColor(0);
        g.drawImage(images[35], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(16547209);
        g.drawString("任务失败", screenWidth / 2, screenHeight / 2 - 10, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("按确定键返回", screenWidth / 2, screenHeight / 2 + 20, Graphics.TOP | Graphics.HCENTER);
        break;
      }
      // When hitFlash is set, the scene is replaced for this frame by the red fill further down.
      if (!hitFlash)
      {
        // Draws layer by layer; inside one layer the order is background or tiles, actors,
        // projectiles (layers 2 and up) and props, so props cover actors of the same layer, and
        // tiles, drawn in the layer 1 pass, cover everything on layer 0.
        for (int layer = 0; layer < layerCount; layer++)
        {
          int startCol = cameraX / 16;
          int startRow = cameraY / 16;
          // Cells to draw: the view width rounded up to whole cells, plus one when the camera is
          // not on a cell boundary. 143 pixels give 9 columns, and with cameraX 20 (4 pixels into
          // a cell) 10.
          int cols = viewWidth % 16 == 0 ? viewWidth / 16 : viewWidth / 16 + 1;
          int rows = viewHeight % 16 == 0 ? viewHeight / 16 : viewHeight / 16 + 1;
          int offsetX = cameraX % 16;
          int offsetY = cameraY % 16;
          if (offsetX != 0) {
            cols++;
          }
          if (offsetY != 0) {
            rows++;
          }
          clipRect(0, 0, screenWidth, screenHeight);
          if (layer == 0)
          {
            // Layer 0 holds the plain background colour, the sky strip, the backdrop decorations
            // and the darkened cells.
            gfx.setColor(bgRed, bgGreen, bgBlue);
            fillArea(toScreenX(cameraX), toScreenY(cameraY), viewWidth, viewHeight);
            if (skyImage != -1)
            {
              int width = images[skyImage].getWidth();
              int height = images[skyImage].getHeight();
              for (int x = 0; x < mapWidth; x += width) {
                if (isVisible(x, 0, width, height)) {
                  drawSprite(skyImage, toScreenX(x), toScreenY(0), 0);
                }
              }
            }
            if (backdropDecor > -1) {
              for (int i = 0; i < backdropPositions.length; i++) {
                for (int part = 0; part < decorDefs[backdropDecor][2]; part++)
                {
                  int imageIndex = decorDefs[backdropDecor][0];
                  int frameSet = decorDefs[backdropDecor][1];
                  int frame = decorDefs[backdropDecor][3 + part * 3];
                  int dx = decorDefs[backdropDecor][4 + part * 3];
                  int dy = decorDefs[backdropDecor][5 + part * 3];
                  int fx = decorFrames[frameSet][frame << 2];
                  int fy = decorFrames[frameSet][(frame << 2) + 1];
                  int fw = decorFrames[frameSet][(frame << 2) + 2];
                  int fh = decorFrames[frameSet][(frame << 2) + 3];
                  if (isVisible(backdropPositions[i][0] + dx, backdropPositions[i][1] + dy, fw, fh))
                  {
                    clipRect(toScreenX(backdropPositions[i][0] + dx), toScreenY(backdropPositions[i][1] + dy), fw, fh);
                    drawSprite(imageIndex, toScreenX(backdropPositions[i][0] + dx - fx), toScreenY(backdropPositions[i][1] + dy - fy),
                        Graphics.TOP | Graphics.LEFT);
                  }
                }
              }
            }
            if (darkenMarkedTiles) {
              for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++)
                {
                  int cell;
                  if ((cell = (startRow + row) * mapColumns + (startCol + col)) < tileLayers[1].length && tileLayers[1][cell] == 3)
                  {
                    int sx = toScreenX(cameraX - offsetX + (col << 4));
                    int sy = toScreenY(cameraY - offsetY + (row << 4));
                    clipRect(sx, sy, 16, 16);
                    gfx.setColor(0);
                    fillArea(sx, sy, 16, 16);
                  }
                }
              }
            }
          }
          else if (layer == 1)
          {
            for (int row = 0; row < rows; row++) {
              for (int col = 0; col < cols; col++)
              {
                int cell;
                if ((cell = (startRow + row) * mapColumns + (startCol + col)) < tileLayers[0].length)
                {
                  byte tile = tileLayers[0][cell];
                  if (tileLayers[1][cell] >= 0)
                  {
                    int sx = toScreenX(cameraX - offsetX + (col << 4));
                    int sy = toScreenY(cameraY - offsetY + (row << 4));
                    // Tile number to tileset pixel position: with 8 columns, tile 13 is column 5,
                    // row 1, so (80, 16). The whole tileset image is drawn shifted by that amount
                    // inside a 16x16 clip, which leaves only that tile showing. Tile bytes are
                    // signed, so tile numbers must stay below 128.
                    int tx = tile % tilesetColumns << 4;
                    int ty = tile / tilesetColumns << 4;
                    clipRect(sx, sy, 16, 16);
                    drawSprite(tilesetImage, sx - tx, sy - ty, Graphics.TOP | Graphics.LEFT);
                  }
                }
              }
            }
          }
          if (!actors.isEmpty())
          {
            int actorEnd = 0;
            int actorStart = 0;
            for (int i = 0; i <= layer; i++)
            {
              actorEnd += actorLayerCounts[i];
              if (i - 1 > 0) {
                actorStart += actorLayerCounts[i - 1];
              }
            }
            // Actors are walked backwards and filtered by layer, so within a layer the first actor
            // in the list is drawn last and ends up on top.
            for (int i = actorEnd - 1; i >= actorStart; i--)
            {
              int[] actor;
              if (i >= 0 && (actor = (int[]) actors.elementAt(i))[8] == layer)
              {
                int model = actor[14];
                int anim = actor[15];
                int frame = actor[16];
                // Actors whose animation or frame lies outside the model's tables are not drawn.
                if (anim < models[model][0][3] && frame < models[model][2][anim << 1])
                {
                  byte parts = models[model][0][1];
                  // Start of the frame in array [3]; its first four bytes are the frame box, so
                  // part data begins at base + 4.
                  int base = (models[model][2][(anim << 1) + 1] + frame) * (parts * 3 + 4);
                  byte imageIndex = models[model][0][0];
                  for (int part = 0; part < parts; part++)
                  {
                    byte piece;
                    // A negative piece number leaves that part out of this frame. Each part is
                    // placed at the actor position minus its offset and drawn by shifting the
                    // model image so only the piece rectangle shows inside the clip.
                    if ((piece = models[model][3][base + part * 3 + 4]) >= 0)
                    {
                      int x = actor[4] - models[model][3][base + part * 3 + 1 + 4];
                      int y = actor[5] - models[model][3][base + part * 3 + 2 + 4];
                      byte px = models[model][1][piece << 2];
                      byte py = models[model][1][(piece << 2) + 1];
                      byte pw = models[model][1][(piece << 2) + 2];
                      byte ph = models[model][1][(piece << 2) + 3];
                      if (isVisible(x, y, pw, ph))
                      {
                        int sx = toScreenX(x);
                        int sy = toScreenY(y);
                        if (images[imageIndex] != null)
                        {
                          clipRect(sx, sy, pw, ph);
                          drawSprite(imageIndex, sx - px, sy - py, 0);
                        }
                        // Alert marker over the first part: actor[2] of 1 to 3 selects a
                        // 19-pixel-wide cell of image slot 45, so alert 3 shifts the image left by
                        // 38.
                        if (part == 0 && actor[2] > 0 && images[45] != null)
                        {
                          clipRect(sx + pw - 9, sy - 15, 19, 14);
                          drawSprite(45, sx + pw - 9 - (actor[2] - 1) * 19, sy - 15, 0);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          if (layer >= 2 && !projectiles.isEmpty()) {
            for (int i = projectiles.size() - 1; i >= 0; i--)
            {
              int[] shell = (int[]) projectiles.elementAt(i);
              // The stride of 7 assumes model 14 has one part per frame (3 * 1 + 4), so shell[1] *
              // 7 is the start of the shell's frame.
              int base = shell[1] * 7;
              byte piece = models[14][3][base + 4];
              int x = shell[3] - models[14][3][base + 4 + 1];
              int y = shell[4] - models[14][3][base + 4 + 2];
              byte px = models[14][1][piece << 2];
              byte py = models[14][1][(piece << 2) + 1];
              byte pw = models[14][1][(piece << 2) + 2];
              byte ph = models[14][1][(piece << 2) + 3];
              if (isVisible(x, y, pw, ph))
              {
                clipRect(toScreenX(x), toScreenY(y), pw, ph);
                drawSprite(models[14][0][0], toScreenX(x - px), toScreenY(y - py), 0);
              }
            }
          }
          int propEnd = 0;
          int propStart = 0;
          for (int i = 0; i <= layer; i++)
          {
            propEnd += propLayerCounts[i];
            if (i - 1 > 0) {
              propStart += propLayerCounts[i - 1];
            }
          }
          // Props of this layer are drawn like the backdrop: each part of the decoration row is
          // cut from its frame rectangle and placed at the prop position plus the part offset.
          for (int i = propEnd - 1; i >= propStart; i--)
          {
            int[] prop;
            if (i >= 0 && (prop = (int[]) props.elementAt(i))[3] == layer) {
              for (int part = 0; part < decorDefs[prop[0]][2]; part++)
              {
                int imageIndex = decorDefs[prop[0]][0];
                int frameSet = decorDefs[prop[0]][1];
                int frame = decorDefs[prop[0]][3 + part * 3];
                int dx = decorDefs[prop[0]][3 + part * 3 + 1];
                int dy = decorDefs[prop[0]][3 + part * 3 + 2];
                int fx = decorFrames[frameSet][frame << 2];
                int fy = decorFrames[frameSet][(frame << 2) + 1];
                int fw = decorFrames[frameSet][(frame << 2) + 2];
                int fh = decorFrames[frameSet][(frame << 2) + 3];
                if (isVisible(prop[1] + dx, prop[2] + dy, fw, fh))
                {
                  clipRect(toScreenX(prop[1] + dx), toScreenY(prop[2] + dy), fw, fh);
                  try
                  {
                    drawSprite(imageIndex, toScreenX(prop[1] + dx - fx), toScreenY(prop[2] + dy - fy),
                        Graphics.TOP | Graphics.LEFT);
                  }
                  catch (Exception e) {}
                }
              }
            }
          }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // paint counts the flash down itself, three frames after a shot: first the 7-pixel cut at
        // image column 0, then twice the 10-pixel cut starting at column 7, all at the view
        // centre.
        if (muzzleFlash > 0)
        {
          muzzleFlash--;
          int size;
          if (muzzleFlash == 2) {
            size = 7;
          } else {
            size = 10;
          }
          g.setClip(toScreenX(cameraX + viewWidth / 2 - size / 2), toScreenY(cameraY + viewHeight / 2 - 4), size, 9);
          g.drawImage(images[49], toScreenX(cameraX + viewWidth / 2 - size / 2) - (size == 7 ? 0 : 7),
              toScreenY(cameraY + viewHeight / 2 - 4), 0);
        }
      }
      else
      {
        // Red frame for a hit; clearing hitFlash here makes it last one paint.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16711680);
        g.fillRect(0, 0, screenWidth, screenHeight);
        hitFlash = false;
      }
      clipRect(0, 0, screenWidth, screenHeight);
      // Image 48 is drawn at (0, 0) over the scene and the rest of the screen.
      drawSprite(48, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Blinks: shown for 4 ticks out of every 8 while a pan runs.
      if (scouting && tick % 8 < 4)
      {
        g.setColor(8227260);
        g.drawString("侦查中...", 0, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(65280);
      g.drawString("HP: " + (health > 0 ? health : 0), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
      if (subState == 6)
      {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!dialogFinished)
        {
          int pageStart;
          if ((pageStart = (dialogChars - 1) / 20 * 20) < 0) {
            pageStart = 0;
          }
          g.setClip(10, 5, 39, 50);
          g.drawImage(images[44], 10 - portraitFrame * 39, 5, 0);
          // The portrait alternates between its two 39-pixel frames on each paint while text is
          // still typing.
          if (!dialogComplete && !dialogPageFull) {
            portraitFrame = portraitFrame == 0 ? 1 : 0;
          }
          g.setClip(0, 0, screenWidth, screenHeight);
          g.drawImage(images[43], 5, 55, 0);
          g.setColor(16777215);
          for (int line = 0; line < 2; line++)
          {
            int from = pageStart + line * 10;
            int to = from + 10 > dialogChars ? dialogChars : from + 10;
            if (from > dialogChars) {
              break;
            }
            g.drawString(dialogs[dialogIndex].substring(from, to), 7, line * 18 + 58, Graphics.TOP | Graphics.LEFT);
          }
          // Blinking triangle at the box's lower right while a full page waits for the fire key.
          if (dialogPageFull && tick % 4 < 2)
          {
            int width = images[43].getWidth();
            int height = images[43].getHeight();
            g.fillTriangle(5 + width - 12, 58 + height - 9, 5 + width - 4, 58 + height - 9, 5 + width - 8, 58 + height - 3);
          }
        }
      }
      if (subState == 1)
      {
        g.drawImage(images[47], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(16571273);
        // Highlight around the pause menu item, 14 pixels per row.
        g.drawRect(6, screenHeight - 62 + pauseSelection * 14, 51, 14);
      }
      if (subState == 8)
      {
        g.setColor(29, 2, 1);
        // Wipe as a filled sector of a screen-wide circle, centred vertically, from 0 degrees
        // through wipeAngle.
        g.fillArc(0, (screenHeight - screenWidth) / 2, screenWidth, screenWidth, 0, wipeAngle);
      }
      break;
    case 5:
      g.drawImage(images[35], 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setColor(16547211);
      g.drawString("游戏设定", screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
      g.setColor(16366640);
      g.drawString("音效 -", screenWidth / 4, screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
      g.setColor(16711680);
      // The arrow points at the first row when soundRowSelected, else at a row 40 pixels lower.
      g.drawString("->", screenWidth / 4 - 2, screenHeight / 2 + (soundRowSelected ? -20 : 20),
          Graphics.TOP | Graphics.RIGHT);
      g.setColor(effectsOn ? 16711680 : 16777215);
      g.drawString("开", screenWidth / 2 + 10, screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
      g.setColor(effectsOn ? 16777215 : 16711680);
      g.drawString("关", screenWidth / 2 + 40, screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
      break;
    case 6:
      g.drawImage(images[35], 0, 0, 0);
      g.drawImage(images[infoPage], 0, 0, 0);
      break;
    case 7:
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(images[35], 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(images[52], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      break;
    default:
      break;
    }
    // The pause notice is drawn on top of every screen.
    if (paused)
    {
      g.setColor(0);
      g.fillRect(0, screenHeight / 2 - 5, screenWidth, 20);
      g.setColor(16777215);
      g.drawString("** 按任意键继续 **", screenWidth / 2, screenHeight / 2 - 3, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Sets paused, so run only repaints and paint adds the notice; after construction resumeGame is
   * the only method here that clears it.
   */
  public final void pauseGame()
  {
    paused = true;
    sniperRef.stopPlayer(false);
  }

  /**
   * serviceRepaints waits until the pending paint has run, so each loop pass draws the state it
   * has just updated before sleeping.
   */
  private void repaintNow()
  {
    repaint();
    serviceRepaints();
  }

  /**
   * Drops the cached pack and its bookkeeping, so the next loadResImage reads its pack afresh.
   */
  private final void releaseRes()
  {
    resData = null;
    resHeader = null;
    resSizes = null;
    resCount = -1;
    resDataLength = 0;
    resName = null;
    System.gc();
  }

  /**
   * Removes every event posted by one source; walking backwards keeps the indexes still to visit
   * valid.
   */
  private void removeEvents(int sourceId)
  {
    for (int i = events.size() - 1; i >= 0; i--)
    {
      if (((int[]) events.elementAt(i))[3] == sourceId) {
        events.removeElementAt(i);
      }
    }
    events.trimToSize();
  }

  /**
   * The layer passed must be the actor's own, or the layer counts stop matching the list.
   */
  private void removeActor(int index, int layer)
  {
    actors.removeElementAt(index);
    actorLayerCounts[layer]--;
  }

  public final void resumeGame()
  {
    paused = false;
    sniperRef.replay();
  }

  /**
   * Game loop of one pass per 50 ms sleep plus the work done. Paused, it only repaints; loading,
   * it only sleeps; otherwise it updates the current state, clears keyAction unless a key is held,
   * and advances tick.
   */
  public final void run()
  {
    while (true)
    {
      if (paused)
      {
        repaintNow();
      }
      else if (!loading)
      {
        stateLoop:
        switch (state)
        {
        case 2:
          // Logo: the first image while the counter is 0 to 10, the second from 11, and the menu
          // once the counter passes 20.
          if (logoTicks > 20) {
            changeState(3);
          } else if (logoTicks > 10) {
            logoImage = 34;
          }
          logoTicks++;
          repaintNow();
          break;
        case 3:
          if (keyAction != 0 && !menuConfirmed)
          {
            switch (keyAction)
            {
            case 1:
            case 7:
              menuConfirmed = true;
              break;
            case 3:
              // Up and down wrap through six items: (s + 5) % 6 is s - 1, so up from 0 gives 5,
              // and (s + 7) % 6 is s + 1.
              menuSelection = (menuSelection + 5) % 6;
              break;
            case 4:
              menuSelection = (menuSelection + 7) % 6;
              break;
            default:
              break;
            }
          }
          else if (menuConfirmed)
          {
            // After a choice the cursor slides 30 pixels per tick; 176 is passed after six steps
            // (180), and the choice acts on the following pass.
            if (menuSlide >= screenWidth)
            {
              switch (menuSelection)
              {
              case 0:
                level = 0;
                changeState(4);
                break stateLoop;
              case 1:
                // Continue starts at the saved level, or at 0 when none was saved.
                level = Sniper.savedLevel > 0 ? Sniper.savedLevel : 0;
                changeState(4);
                break stateLoop;
              case 2:
                changeState(5);
                break stateLoop;
              case 3:
                changeState(7);
                break stateLoop;
              case 4:
                changeState(6);
                break stateLoop;
              case 5:
                sniperRef.quit();
                break stateLoop;
              default:
                break;
              }
            }
            else
            {
              menuSlide += 30;
            }
          }
          keyAction = 0;
          repaintNow();
          break;
        case 4:
        {
          int moveX = 0;
          int moveY = 0;
          switch (subState)
          {
          case 0:
          {
            // Live play. A pending growing-arc wipe and a pending dialog take over the tick before
            // anything else runs.
            if (wipeMode == 2)
            {
              setSubState(8);
              break;
            }
            if (dialogPending)
            {
              setSubState(6);
              break;
            }
            // Pan step: up to 16 pixels across and 8 vertically per tick, snapping once within one
            // step, so from cameraX 0 to a target of 40 it goes 16, 32, 40. Keys are discarded
            // while panning.
            if (panning)
            {
              if (cameraX != panTargetX)
              {
                if (Math.abs(cameraX - panTargetX) < 16) {
                  cameraX = panTargetX;
                } else {
                  cameraX += cameraX > panTargetX ? -16 : 16;
                }
              }
              if (cameraY != panTargetY)
              {
                if (Math.abs(cameraY - panTargetY) < 8) {
                  cameraY = panTargetY;
                } else {
                  cameraY += cameraY > panTargetY ? -8 : 8;
                }
              }
              if (cameraX == panTargetX && cameraY == panTargetY)
              {
                panning = false;
                scouting = false;
              }
              else
              {
                scouting = true;
              }
              keyHeld = false;
              keyAction = 0;
            }
            // While a fired trigger waits, keys are dropped. Once it runs, the rest of the tick is
            // skipped through break stateLoop, repaint included, and repaintFrame = false skips
            // the repaint of the following tick as well.
            if (pendingTrigger != 0)
            {
              keyAction = 0;
              // wait until every dying actor has been counted
              if (soldiersKilled + soldiersAlive == soldierTotal && vehiclesDestroyed + vehiclesAlive == vehicleTotal)
              {
                if (pendingTrigger == 1) {
                  executeAction(trigger1Action, trigger1Param);
                } else if (pendingTrigger == 2) {
                  executeAction(trigger2Action, trigger2Param);
                } else if (pendingTrigger == 3) {
                  executeAction(trigger3Action, trigger3Param);
                }
                pendingTrigger = 0;
                repaintFrame = false;
                break stateLoop;
              }
            }
            else if (checkCondition(trigger1Condition)) {
              // Triggers are tested in order 1, 2, 3 on ticks with none pending, and only the
              // first true one is taken; its action runs on a later tick in the branch above.
              pendingTrigger = 1;
            } else if (checkCondition(trigger2Condition)) {
              pendingTrigger = 2;
            } else if (checkCondition(trigger3Condition)) {
              pendingTrigger = 3;
            }
            if (wipeMode == 1)
            {
              setSubState(8);
              break;
            }
            // Direction keys accelerate the camera toward their side; a key against existing
            // momentum first brakes it by 8 per tick before the camera turns.
            if (keyAction != 0 && !inputLocked)
            {
              if (keyAction == 5)
              {
                if (scrollRight == 0)
                {
                  moveX = -8;
                  if (scrollLeft <= 16) {
                    scrollLeft++;
                  }
                }
                else if (scrollRight - 8 > 0) {
                  scrollRight -= 8;
                } else {
                  scrollRight = 0;
                }
              }
              else if (keyAction == 6)
              {
                if (scrollLeft == 0)
                {
                  if (scrollRight <= 16) {
                    scrollRight++;
                  }
                  moveX = 8;
                }
                else if (scrollLeft - 8 > 0) {
                  scrollLeft -= 8;
                } else {
                  scrollLeft = 0;
                }
              }
              else if (keyAction == 3)
              {
                if (scrollDown == 0)
                {
                  if (scrollUp <= 16) {
                    scrollUp++;
                  }
                  moveY = -8;
                }
                else if (scrollDown - 8 > 0) {
                  scrollDown -= 8;
                } else {
                  scrollDown = 0;
                }
              }
              else if (keyAction == 4)
              {
                if (scrollUp == 0)
                {
                  if (scrollDown <= 16) {
                    scrollDown++;
                  }
                  moveY = 8;
                }
                else if (scrollUp - 8 > 0) {
                  scrollUp -= 8;
                } else {
                  scrollUp = 0;
                }
              }
              else if (keyAction == 7)
              {
                if (muzzleFlash == 0)
                {
                  // Fire posts a one-shot type 5 event (status 1, flags 1) with a 2x2 box at the
                  // view centre: 131074 is 2 << 16 | 2. With the camera at (100, 50) the box's
                  // corner is (170, 120).
                  postEvent(5, 1, 1, -1, cameraX + viewWidth / 2 - 1 << 16 | cameraY + viewHeight / 2 - 1, 131074);
                  muzzleFlash = 3;
                  sniperRef.playTrack(2, false);
                }
              }
              else if (keyAction == 1)
              {
                setSubState(1);
              }
            }
            else
            {
              // With no usable key each momentum counter falls by 4 per tick to 0.
              if (scrollLeft - 4 > 0) {
                scrollLeft -= 4;
              } else {
                scrollLeft = 0;
              }
              if (scrollRight - 4 > 0) {
                scrollRight -= 4;
              } else {
                scrollRight = 0;
              }
              if (scrollUp - 4 > 0) {
                scrollUp -= 4;
              } else {
                scrollUp = 0;
              }
              if (scrollDown - 4 > 0) {
                scrollDown -= 4;
              } else {
                scrollDown = 0;
              }
            }
            // Left and up clamp at 0; a right or down step that would reach the far map edge is
            // not taken at all, so the camera stops where it is.
            if (scrollLeft != 0)
            {
              if (cameraX + moveX - scrollLeft > 0) {
                cameraX = cameraX + moveX - scrollLeft;
              } else {
                cameraX = 0;
              }
            }
            else if (scrollRight != 0 && cameraX + viewWidth + moveX + scrollRight < mapWidth) {
              cameraX = cameraX + moveX + scrollRight;
            }
            if (scrollUp != 0)
            {
              if (cameraY + moveY - scrollUp > 0) {
                cameraY = cameraY + moveY - scrollUp;
              } else {
                cameraY = 0;
              }
            }
            else if (scrollDown != 0 && cameraY + viewHeight + moveY + scrollDown < mapHeight) {
              cameraY = cameraY + moveY + scrollDown;
            }
            if (!events.isEmpty())
            {
              // Dispatch, newest event first: each event meets every actor in state 0 to 7 that is
              // not type 6, skipping the event's own source unless the event's flags are 0. The
              // reaction depends on the actor type and the event type.
              for (int ev = events.size() - 1; ev >= 0; ev--)
              {
                int[] event = (int[]) events.elementAt(ev);
                int type = event[0];
                int flags = event[1];
                int source = event[3];
                int data1 = event[4];
                int data2 = event[5];
                int ex = data1 >>> 16;
                int ey = data1 & 0xffff;
                int ew = data2 >>> 16;
                int eh = data2 & 0xffff;
                for (int idx = actors.size() - 1; idx >= 0; idx--)
                {
                  int[] actor;
                  if ((actor = (int[]) actors.elementAt(idx))[1] >= 0 && actor[1] < 8
                      && actor[0] != 6 && (source != actor[10] || flags == 0))
                  {
                    // Hit box: actor position minus the frame's two offsets gives the top-left,
                    // and the next two bytes give its size.
                    int frame = frameOffset(idx);
                    int ax = actor[4] - models[actor[14]][3][frame];
                    int ay = actor[5] - models[actor[14]][3][frame + 1];
                    byte aw = models[actor[14]][3][frame + 2];
                    byte ah = models[actor[14]][3][frame + 3];
                    switch (actor[0])
                    {
                    case 0:
                    case 1:
                    {
                      // Types 0 and 1 share a 48x80 near box centred on the actor: a 16-pixel-wide
                      // actor at x 100 covers x 84 to 132 with it.
                      int nearX = ax + aw / 2 - 24;
                      int nearY = ay + ah / 2 - 40;
                      int sightW;
                      int sightH;
                      int sightX;
                      int sightY;
                      // Type 0 looks below itself, with its sight box centred across it and
                      // starting at its bottom edge; type 1 looks sideways, left of it when facing
                      // 1 and right otherwise, centred vertically.
                      if (actor[0] == 0)
                      {
                        sightW = sightWidth;
                        sightH = sightHeight;
                        sightX = ax + aw / 2 - sightW / 2;
                        sightY = ay + ah;
                      }
                      else
                      {
                        sightX = actor[3] == 1 ? ax - sideSightWidth : ax + aw;
                        sightY = ay + ah / 2 - sideSightHeight / 2;
                        sightW = sideSightWidth;
                        sightH = sideSightHeight;
                      }
                      if (type == 5)
                      {
                        // A shot with flag bit 1, 8 or 0x40 on the body starts dying (state 8,
                        // animation 4 or 5 by facing); a bit 1 shot landing only in the near box
                        // alerts the actor at level 3. Other shots only raise a type 1 actor's
                        // alert to 2 when it sees them.
                        if ((flags & 0x49) != 0)
                        {
                          if (intersects(ax, ay, aw, ah, ex, ey, ew, eh))
                          {
                            setActorState(idx, 8, actor[3] == 1 ? 4 : 5);
                            break;
                          }
                          if (intersects(nearX, nearY, 48, 80, ex, ey, ew, eh) && (flags & 1) != 0)
                          {
                            if (actor[1] < 4) {
                              setActorState(idx, 4, 0);
                            }
                            actor[2] = 3;
                          }
                          break;
                        }
                        if (actor[0] == 1 && intersects(sightX, sightY, sightW, sightH, ex, ey, ew, eh)) {
                          actor[2] = 2;
                        }
                        break;
                      }
                      if (type == 0)
                      {
                        // Type 0 events with flag bit 4 spread alarm: the sender's alert level
                        // travels in the position field (data1), and levels below 3 keep the
                        // current animation.
                        if ((flags & 4) != 0)
                        {
                          if (actor[1] < 4)
                          {
                            setActorState(idx, 4, data1 < 3 ? -1 : 0);
                            actor[2] = data1;
                          }
                          break;
                        }
                        // Flag 0x100 boxes, such as the one a finished type 11 actor keeps, are
                        // followed by type 1 actors that see them: they start investigating (state
                        // 2) from a remembered post, and on reaching the box within their near box
                        // mark the event consumed and walk back.
                        if ((flags & 0x100) != 0)
                        {
                          if (actor[0] == 1)
                          {
                            if (intersects(nearX, nearY, 48, 80, ex, ey, ew, eh))
                            {
                              if (actor[11] == source)
                              {
                                event[2] = 1;
                                setActorState(idx, 0, actor[4] > actor[6] ? 6 : 7);
                              }
                              break;
                            }
                            if (intersects(sightX, sightY, sightW, sightH, ex, ey, ew, eh) && actor[1] < 2)
                            {
                              setActorState(idx, 2, -1);
                              actor[2] = 1;
                              actor[6] = actor[4];
                              actor[7] = actor[5];
                              actor[11] = source;
                              actor[12] = data1;
                              actor[13] = data2;
                            }
                          }
                          break;
                        }
                        // Flag 0x80 boxes, such as the one a type 1 actor posts when it starts
                        // attacking and an explosion's blast box, alert an actor they touch: level
                        // 2 when calm, level 3 if already alerted lower.
                        if ((flags & 0x80) != 0 && intersects(ex, ey, ew, eh, ax, ay, aw, ah))
                        {
                          if (actor[1] < 4)
                          {
                            setActorState(idx, 4, -1);
                            actor[2] = 2;
                            break;
                          }
                          if (actor[2] < 3)
                          {
                            setActorState(idx, 4, 0);
                            actor[2] = 3;
                          }
                        }
                        break;
                      }
                      if (type == 3)
                      {
                        // Type 3 events are the persistent boxes left by dead actors. With flag
                        // bit 4, type 0 actors that see one jump to alert 3, and type 1 actors
                        // walk over to it (state 2), remember their post and also move to the
                        // layer of the actor that posted it.
                        if ((flags & 4) != 0)
                        {
                          if (actor[0] == 0)
                          {
                            if (intersects(sightX, sightY, sightW, sightH, ex, ey, ew, eh) && actor[1] < 4)
                            {
                              setActorState(idx, 4, 0);
                              actor[2] = 3;
                            }
                            break;
                          }
                          if (intersects(sightX, sightY, sightW, sightH, ex, ey, ew, eh) && actor[1] < 2)
                          {
                            setActorState(idx, 2, -1);
                            actor[6] = actor[4];
                            actor[7] = actor[5];
                            actor[11] = source;
                            actor[2] = 2;
                            actor[12] = data1;
                            actor[13] = data2;
                            // move the actor to the layer of the body it spotted
                            int sourceLayer;
                            int k = actors.size() - 1;
                            while (true)
                            {
                              if (k < 0)
                              {
                                sourceLayer = -1;
                                break;
                              }
                              int[] other;
                              if ((other = (int[]) actors.elementAt(k))[10] == source)
                              {
                                sourceLayer = other[8];
                                break;
                              }
                              k--;
                            }
                            if (sourceLayer != actor[8])
                            {
                              int[] moved;
                              if ((moved = (int[]) actors.elementAt(idx))[8] != sourceLayer)
                              {
                                removeActor(idx, moved[8]);
                                moved[8] = sourceLayer;
                                int insertAt = 0;
                                for (int l = 0; l <= sourceLayer; l++) {
                                  insertAt += actorLayerCounts[l];
                                }
                                actorLayerCounts[sourceLayer]++;
                                actors.insertElementAt(moved, insertAt);
                              }
                            }
                          }
                          break;
                        }
                        // A bit 8 type 3 event from the source an actor is tracking sends a type 0
                        // actor back to idle and a type 1 actor back toward its post.
                        if ((flags & 8) != 0 && actor[11] == source)
                        {
                          if (actor[0] == 0)
                          {
                            setActorState(idx, 0, 0);
                            actor[11] = -1;
                            break;
                          }
                          setActorState(idx, 0, actor[3] == 1 ? 6 : 7);
                          actor[11] = -1;
                        }
                        break;
                      }
                      // A type 7 event turns an idle type 1 actor toward the event box, sets it
                      // walking that way with alert 3 and remembers its post; the event's flags
                      // are stored in its tracked-source slot.
                      if (type == 7)
                      {
                        if (actor[0] == 1 && actor[1] < 1)
                        {
                          actor[3] = 2;
                          setActorState(idx, 1, 7);
                          if (ax + aw / 2 > ex + ew / 2)
                          {
                            actor[3] = 1;
                            actor[15] = 6;
                          }
                          actor[6] = actor[4];
                          actor[7] = actor[5];
                          actor[2] = 3;
                          actor[11] = flags;
                        }
                        break;
                      }
                      // A bit 8 type 2 box inside the sight box makes type 0 face it and type 1
                      // aim by facing, both attacking (state 5) with the box stored as target and
                      // the sender as tracked source.
                      if (type == 2 && (flags & 8) != 0 && intersects(sightX, sightY, sightW, sightH, ex, ey, ew, eh))
                      {
                        if (actor[0] == 0)
                        {
                          if (actor[1] < 5)
                          {
                            setActorState(idx, 5, -1);
                            actor[2] = 3;
                          }
                          actor[15] = ax + aw / 2 < ex + ew / 2 ? 7 : 6;
                        }
                        else
                        {
                          setActorState(idx, 5, actor[3] == 1 ? 1 : 2);
                        }
                        actor[2] = 3;
                        actor[12] = ex << 16 | ey;
                        actor[13] = ew << 16 | eh;
                        actor[11] = source;
                      }
                      break;
                    }
                    case 2:
                    {
                      // Type 2 actors use the same near box plus an 80x80 box directly to their
                      // left.
                      int nearX = ax + aw / 2 - 24;
                      int nearY = ay + ah / 2 - 40;
                      int frontX = ax - 80;
                      int frontY = ay + ah / 2 - 40;
                      if (type == 5)
                      {
                        if ((flags & 0x41) != 0)
                        {
                          if (intersects(ax, ay, aw, ah, ex, ey, ew, eh))
                          {
                            setActorState(idx, 8, 4);
                            break;
                          }
                          if (intersects(nearX, nearY, 48, 80, ex, ey, ew, eh) && actor[1] < 4)
                          {
                            setActorState(idx, 4, 1);
                            actor[2] = 3;
                          }
                        }
                        break;
                      }
                      if (type == 3)
                      {
                        if ((flags & 1) != 0 && intersects(frontX, frontY, 80, 80, ex, ey, ew, eh))
                        {
                          if (intersects(ax, ay, aw, ah, ex, ey, ew, eh))
                          {
                            if (actor[1] < 4)
                            {
                              setActorState(idx, 4, 1);
                              actor[2] = 3;
                            }
                            break;
                          }
                          if (actor[1] < 2)
                          {
                            setActorState(idx, 2, 3);
                            actor[6] = actor[4];
                            actor[7] = actor[5];
                            actor[11] = source;
                          }
                        }
                        break;
                      }
                      if (type == 0)
                      {
                        if ((flags & 4) != 0)
                        {
                          setActorState(idx, 4, 1);
                          actor[2] = 3;
                          break;
                        }
                        if ((flags & 0x80) != 0 && intersects(ax, ay, aw, ah, ex, ey, ew, eh))
                        {
                          if (actor[1] < 4)
                          {
                            setActorState(idx, 4, 1);
                            actor[2] = 2;
                            break;
                          }
                          if (actor[2] < 3) {
                            actor[2] = 3;
                          }
                        }
                        break;
                      }
                      // A type 10 event for this actor's id: if its box already overlaps the event
                      // box the event is consumed and the actor leaves (state 7) with that box as
                      // the area to clear, otherwise it starts walking. The filter above skips an
                      // actor's own id unless flags is 0, so such events only arrive with flags 0.
                      if (type == 10 && source == actor[10])
                      {
                        if (intersects(ax, ay, aw, ah, ex, ey, ew, eh))
                        {
                          event[2] = 1;
                          if (actor[1] < 7)
                          {
                            setActorState(idx, 7, 3);
                            actor[3] = flags;
                            actor[12] = data1;
                            actor[13] = data2;
                          }
                          break;
                        }
                        if (actor[1] < 1) {
                          setActorState(idx, 1, 3);
                        }
                      }
                      break;
                    }
                    case 3:
                    {
                      // Type 3 actors are hit by shots with bit 0x40 on their box, or with bit 1
                      // on a 10x10 spot 23 pixels right of and 20 above their top-left.
                      int rangeX = ax - 96;
                      int rangeY = ay + ah / 2 - 48;
                      if (type == 5)
                      {
                        boolean hit = false;
                        if ((flags & 0x40) != 0)
                        {
                          if (intersects(ax, ay, aw, ah, ex, ey, ew, eh)) {
                            hit = true;
                          }
                        }
                        else if ((flags & 1) != 0 && intersects(ax + 23, ay - 20, 10, 10, ex, ey, ew, eh)) {
                          hit = true;
                        }
                        if (hit) {
                          setActorState(idx, 8, 0);
                        }
                        break;
                      }
                      // The type 11 event a landed shell sends to its owner (flags 0, owner id as
                      // source) returns a type 3 actor to idle.
                      if (type == 11)
                      {
                        if (source == actor[10]) {
                          setActorState(idx, 0, 0);
                        }
                        break;
                      }
                      // A soldier-flagged type 3 actor seeing a bit 8 type 2 box within 96x96 to
                      // its left fires at it (state 5); a farther one makes it advance. The box is
                      // stored after setActorState, which clears actor[12] and actor[13].
                      if (type == 2 && (actor[9] & 4) != 0 && (flags & 8) != 0)
                      {
                        if (intersects(rangeX, rangeY, 96, 96, ex, ey, ew, eh))
                        {
                          if (actor[1] < 5)
                          {
                            setActorState(idx, 5, 2);
                            actor[12] = data1;
                            actor[13] = data2;
                          }
                          break;
                        }
                        if (actor[1] < 1)
                        {
                          setActorState(idx, 1, 1);
                          actor[12] = data1;
                          actor[13] = data2;
                        }
                      }
                      break;
                    }
                    case 4:
                    case 15:
                      if (type == 5)
                      {
                        // Types 4 and 15 take bit 1 shots only on the part of their box from 36
                        // pixels in.
                        if ((flags & 1) != 0 && intersects(ax + 36, ay, aw - 36, ah, ex, ey, ew, eh)) {
                          setActorState(idx, 8, 0);
                        }
                        break;
                      }
                      if (type == 11)
                      {
                        if (source == actor[10]) {
                          setActorState(idx, 4, 1);
                        }
                        break;
                      }
                      // A type 9 event for this id sends an idle actor moving toward the point in
                      // data1 (state 1) and is consumed.
                      if (type == 9)
                      {
                        if (source == actor[10] && actor[1] < 1)
                        {
                          setActorState(idx, 1, 1);
                          actor[12] = data1;
                          actor[13] = data2;
                          event[2] = 1;
                        }
                        break;
                      }
                      if (type == 2)
                      {
                        if ((flags & 8) != 0 && actor[0] == 4 && actor[1] == 4)
                        {
                          setActorState(idx, 5, 1);
                          actor[12] = data1;
                          actor[13] = data2;
                        }
                        break;
                      }
                      if (type == 10 && source == actor[10])
                      {
                        if (intersects(ax, ay, aw, ah, ex, ey, ew, eh))
                        {
                          event[2] = 1;
                          if (actor[1] < 7)
                          {
                            setActorState(idx, 7, 1);
                            actor[12] = data1;
                            actor[13] = data2;
                          }
                          break;
                        }
                        if (actor[1] < 1)
                        {
                          setActorState(idx, 1, 1);
                          actor[12] = data1;
                          actor[13] = data2;
                        }
                      }
                      break;
                    case 5:
                      if (type == 5)
                      {
                        // Type 5 actors are hit only on a 14x10 spot at the top near their centre,
                        // by shots with bit 1, 0x40 or 0x200.
                        if ((flags & 0x241) != 0 && actor[1] < 8 && intersects(ax + aw / 2 - 10, ay, 14, 10, ex, ey, ew, eh)) {
                          setActorState(idx, 8, 0);
                        }
                        break;
                      }
                      if (type == 10)
                      {
                        if (source == actor[10])
                        {
                          if (intersects(ax, ay, aw, ah, ex, ey, ew, eh))
                          {
                            event[2] = 1;
                            if (actor[1] < 7)
                            {
                              setActorState(idx, 7, 1);
                              actor[3] = flags;
                              actor[12] = data1;
                              actor[13] = data2;
                            }
                            break;
                          }
                          if (actor[1] < 1) {
                            setActorState(idx, 1, 1);
                          }
                        }
                        break;
                      }
                      if (type == 3)
                      {
                        if ((flags & 8) != 0 && actor[11] == source) {
                          setActorState(idx, 0, 0);
                        }
                        break;
                      }
                      if (type == 9 && source == actor[10])
                      {
                        if (intersects(ax, ay, aw, ah, ex, ey, ew, eh))
                        {
                          event[2] = 1;
                          if (actor[1] < 5) {
                            setActorState(idx, 5, 0);
                          }
                          break;
                        }
                        if (actor[1] < 1)
                        {
                          setActorState(idx, 1, 1);
                          actor[12] = data1;
                          actor[13] = data2;
                        }
                      }
                      break;
                    case 7:
                    case 12:
                    case 13:
                    case 14:
                      // Types 7, 12, 13 and 14 break from bit 1 or 0x40 shots on their box; type 7
                      // also from any type 2 box crossing it.
                      if (type == 5 && (flags & 0x41) != 0 && intersects(ax, ay, aw, ah, ex, ey, ew, eh)) {
                        setActorState(idx, 8, 0);
                      }
                      if (actor[0] == 7 && type == 2 && intersects(ax, ay, aw, ah, ex, ey, ew, eh)) {
                        setActorState(idx, 8, 0);
                      }
                      break;
                    case 8:
                    case 9:
                      if (type == 5)
                      {
                        if (intersects(ax, ay, aw, ah, ex, ey, ew, eh))
                        {
                          // Types 8 and 9 start dying from any shot on their box, type 8 with
                          // animation 2 or 3 by facing, type 9 with animation 1.
                          setActorState(idx, 8, -1);
                          if (actor[0] == 8)
                          {
                            actor[15] = actor[3] == 1 ? 2 : 3;
                            break;
                          }
                          actor[15] = 1;
                        }
                        break;
                      }
                      if (type == 10 && source == actor[10])
                      {
                        if (intersects(ax, ay, aw, ah, ex, ey, ew, eh))
                        {
                          event[2] = 1;
                          if (actor[1] < 7)
                          {
                            setActorState(idx, 7, 1);
                            actor[3] = flags;
                            actor[12] = data1;
                            actor[13] = data2;
                          }
                          break;
                        }
                        if (actor[1] < 1) {
                          setActorState(idx, 1, 1);
                        }
                      }
                      break;
                    case 10:
                      // Type 10 starts dying from any shot on its box.
                      if (type == 5 && intersects(ex, ey, ew, eh, ax, ay, aw, ah)) {
                        setActorState(idx, 8, 3);
                      }
                      break;
                    case 11:
                      // Type 11 reacts only to shots whose flags are exactly 1.
                      if (type == 5 && flags == 1 && intersects(ax, ay, aw, ah, ex, ey, ew, eh)) {
                        setActorState(idx, 8, 1);
                      }
                      break;
                    default:
                      break;
                    }
                  }
                }
                // Shots with flags exactly 1, such as the player's, also break kind 2 breakables
                // whose cell they touch, tested on a 14x14 box starting 2 pixels into the cell.
                if (event[0] == 5 && event[1] == 1)
                {
                  if (!breakables.isEmpty() && breakableCount > 0)
                  {
                    for (int b = breakables.size() - 1; b >= 0; b--)
                    {
                      int[] item;
                      if ((item = (int[]) breakables.elementAt(b))[0] != 0)
                      {
                        switch (item[0])
                        {
                        case 2:
                          if (intersects((item[1] << 4) + 2, (item[2] << 4) + 2, 14, 14, ex, ey, ew, eh)) {
                            destroyBreakable(b);
                          }
                          break;
                        default:
                          break;
                        }
                      }
                    }
                  }
                }
                // Only persistent events (status -1) outlive this pass; a handler that sets status
                // to 1 consumes a persistent event too.
                if (event[2] != -1) {
                  events.removeElementAt(ev);
                }
              }
              events.trimToSize();
            }
            // Actor update: each actor in state 0 or above runs its type's behaviour, then moves
            // to its next animation frame unless the behaviour cleared advance. Actors in state -1
            // are remains: still drawn, but no longer updated or matched against events.
            for (int idx = actors.size() - 1; idx >= 0; idx--)
            {
              int[] actor;
              if ((actor = (int[]) actors.elementAt(idx))[1] >= 0)
              {
                boolean advance = true;
                int frame = frameOffset(idx);
                int model = actor[14];
                int anim = actor[15];
                // True on the animation's final frame; many behaviours act exactly then.
                boolean lastFrame = actor[16] + 1 >= models[model][2][anim << 1];
                int ax = actor[4] - models[actor[14]][3][frame];
                int ay = actor[5] - models[actor[14]][3][frame + 1];
                int aw = models[actor[14]][3][frame + 2];
                int ah = models[actor[14]][3][frame + 3];
                int actorState = actor[1];
                switch (actor[0])
                {
                case 0:
                  if (actorState == 0)
                  {
                    if (lastFrame)
                    {
                      // Idle animation counts finished loops in actor[13]; once past 20, each loop
                      // rolls and a roll above 40 switches to animation 8 (41 to 69) or 9 (70 to
                      // 99). Animation 8 returns to 0 once its count passes 10, the other once
                      // past 3.
                      if (actor[15] == 0)
                      {
                        int roll;
                        if (actor[13]++ > 20 && (roll = randomPercent(100)) > 40) {
                          setActorState(idx, actorState, roll < 70 ? 8 : 9);
                        }
                        break;
                      }
                      if (actor[15] == 8)
                      {
                        if (actor[13]++ > 10) {
                          setActorState(idx, actorState, 0);
                        }
                        break;
                      }
                      if (actor[13]++ > 3) {
                        setActorState(idx, actorState, 0);
                      }
                    }
                    break;
                  }
                  if (actorState == 4)
                  {
                    // Alerted: below level 3 it calms down once its counter passes 50; at level 3
                    // it starts attacking after the counter passes 5 and posts a one-shot type 0
                    // alarm carrying its flags and alert level.
                    if (actor[2] < 3)
                    {
                      if (actor[13]++ > 50) {
                        setActorState(idx, 0, 0);
                      }
                      break;
                    }
                    if (actor[13]++ > 5)
                    {
                      setActorState(idx, 6, 3);
                      postEvent(0, 1, actor[9], actor[10], actor[2], -1);
                    }
                    break;
                  }
                  if (actorState == 6)
                  {
                    // Attack cycle, shared by types 1 and 2: frozen for 11 ticks, then the
                    // animation plays with a sound on frame 0 and 20 health lost on its last
                    // frame, and the counter restarts. A 3-frame animation lands a hit every 14
                    // ticks, so five cycles take health from 100 to 0.
                    if (actor[13]++ > 10)
                    {
                      if (actor[16] == 0) {
                        sniperRef.playTrack(1, false);
                      }
                      if (lastFrame)
                      {
                        health -= 20;
                        hitFlash = true;
                        actor[13] = 0;
                      }
                      break;
                    }
                    advance = false;
                    break;
                  }
                  // Death: after the dying animation, state -1 keeps the remains on screen, the
                  // kill is counted, the actor's events are removed, and a persistent type 3 event
                  // marks its box widened 8 pixels to the left.
                  if (actorState == 8)
                  {
                    if (lastFrame)
                    {
                      int corpseX = ax - 8;
                      int corpseW = aw + 8;
                      actor[1] = -1;
                      actor[2] = 0;
                      soldiersKilled++;
                      removeEvents(actor[10]);
                      postEvent(3, -1, actor[9], actor[10], corpseX << 16 | ay, corpseW << 16 | ah);
                      advance = false;
                    }
                    break;
                  }
                  // Attack on a box (state 5): forwards the stored target once as a type 7 event
                  // with actor[11] as flags, then stays frozen.
                  if (actorState == 5)
                  {
                    if (actor[12] > 0)
                    {
                      postEvent(7, 1, actor[11], actor[10], actor[12], actor[13]);
                      actor[12] = 0;
                      actor[13] = 0;
                    }
                    advance = false;
                  }
                  break;
                case 1:
                  if (actorState == 0)
                  {
                    // walk back to the spot where the actor was alerted
                    if (actor[6] > 0)
                    {
                      // Steps 8 pixels across and 4 vertically toward the remembered post, facing
                      // its way, and snaps once within one step; -1 marks a coordinate as reached,
                      // and a post at 0 counts as reached too.
                      if (Math.abs(actor[6] - actor[4]) > 8)
                      {
                        if (actor[4] > actor[6])
                        {
                          actor[4] -= 8;
                          actor[3] = 1;
                        }
                        else
                        {
                          actor[4] += 8;
                          actor[3] = 2;
                        }
                      }
                      else
                      {
                        actor[4] = actor[6];
                        actor[6] = -1;
                      }
                    }
                    if (actor[7] > 0)
                    {
                      if (Math.abs(actor[7] - actor[5]) > 4)
                      {
                        if (actor[5] > actor[7]) {
                          actor[5] -= 4;
                        } else {
                          actor[5] += 4;
                        }
                      }
                      else
                      {
                        actor[5] = actor[7];
                        actor[7] = -1;
                      }
                    }
                    // Back at its post it resumes patrol with its current animation.
                    if (actor[6] < 0 && actor[7] < 0) {
                      setActorState(idx, 1, -1);
                    }
                    break;
                  }
                  // Patrol: 4 pixels per tick in the facing direction while the cell ahead is
                  // walkable, otherwise it turns when no return coordinate is pending. Its box is
                  // republished each tick as a persistent type 2 event.
                  if (actorState == 1)
                  {
                    if (actor[3] == 1)
                    {
                      if (isWalkable(actor[4] - 4, actor[5]))
                      {
                        actor[4] -= 4;
                        ax -= 4;
                      }
                      else if (actor[6] < 0)
                      {
                        actor[3] = 2;
                        actor[15] = 7;
                      }
                    }
                    else if (isWalkable(actor[4] + 4, actor[5]))
                    {
                      actor[4] += 4;
                      ax += 4;
                    }
                    else if (actor[7] < 0)
                    {
                      actor[3] = 1;
                      actor[15] = 6;
                    }
                    updateEvent(2, -1, actor[9], actor[10], ax << 16 | ay, aw << 16 | ah);
                    break;
                  }
                  if (actorState == 2)
                  {
                    // Investigating: the target box is unpacked from actor[12] and actor[13]. The
                    // actor moves 4 pixels across until within 4 of the box's near side and 2
                    // pixels vertically until its y equals the box bottom; when both are done the
                    // target is cleared.
                    if (actor[12] + actor[13] != 0)
                    {
                      int tx = actor[12] >>> 16;
                      int ty = actor[12] & 0xffff;
                      int tw = actor[13] >>> 16;
                      int th = actor[13] & 0xffff;
                      if (actor[3] == 1)
                      {
                        if (ax - 4 > tx + tw) {
                          actor[4] -= 4;
                        } else {
                          tw = 0;
                        }
                      }
                      else if (ax + aw + 4 < tx) {
                        actor[4] += 4;
                      } else {
                        tw = 0;
                      }
                      if (actor[5] != ty + th)
                      {
                        if (actor[5] > ty + th)
                        {
                          if (actor[5] - ty - th < 2) {
                            actor[5] = ty + th;
                          } else {
                            actor[5] -= 2;
                          }
                        }
                        else if (ty + th - actor[5] < 2) {
                          actor[5] = ty + th;
                        } else {
                          actor[5] += 2;
                        }
                      }
                      else
                      {
                        th = 0;
                      }
                      if (tw + th == 0)
                      {
                        actor[12] = 0;
                        actor[13] = 0;
                        break;
                      }
                      updateEvent(2, -1, actor[9], actor[10], ax << 16 | ay, aw << 16 | ah);
                      break;
                    }
                    // With no target left it waits: actor[12] counts up while actor[13] counts
                    // down, which keeps their sum 0 so the movement branch stays off; once the
                    // count passes 10 it attacks (state 4).
                    if (actor[12]++ > 10 && actor[1] < 4) {
                      setActorState(idx, 4, 0);
                    }
                    actor[2] = 3;
                    actor[13]--;
                    advance = false;
                    break;
                  }
                  if (actorState == 8)
                  {
                    if (lastFrame)
                    {
                      int corpseX = ax - 8;
                      int corpseW = aw + 8;
                      actor[1] = -1;
                      actor[2] = 0;
                      soldiersKilled++;
                      removeEvents(actor[10]);
                      postEvent(3, -1, actor[9], actor[10], corpseX << 16 | ay, corpseW << 16 | ah);
                      advance = false;
                    }
                    break;
                  }
                  // Below level 3 it gives up once its counter passes 30 and walks back; at level
                  // 3 it attacks once past 5, posting a persistent flag 0x80 type 0 box of its
                  // body widened 20 pixels left and 10 up.
                  if (actorState == 4)
                  {
                    if (actor[2] < 3)
                    {
                      if (actor[13]++ > 30) {
                        setActorState(idx, 0, -1);
                      }
                      advance = false;
                      break;
                    }
                    if (actor[13]++ > 5)
                    {
                      setActorState(idx, 6, 3);
                      ax -= 20;
                      aw += 20;
                      ay -= 10;
                      ah += 10;
                      postEvent(0, -1, 128, actor[10], ax << 16 | ay, aw << 16 | ah);
                    }
                    break;
                  }
                  // Firing: on the last frame it sends a type 5 shot with its own flags at the
                  // stored target, widened 6 pixels to the left and top.
                  if (actorState == 5)
                  {
                    if (lastFrame)
                    {
                      int tx = actor[12] >>> 16;
                      int ty = actor[12] & 0xffff;
                      int tw = actor[13] >>> 16;
                      int th = actor[13] & 0xffff;
                      tx -= 6;
                      tw += 6;
                      ty -= 6;
                      th += 6;
                      postEvent(5, 1, actor[9], actor[10], tx << 16 | ty, tw << 16 | th);
                      sniperRef.playTrack(1, false);
                    }
                    break;
                  }
                  if (actorState == 6)
                  {
                    if (actor[13]++ > 10)
                    {
                      if (actor[16] == 0) {
                        sniperRef.playTrack(1, false);
                      }
                      if (lastFrame)
                      {
                        health -= 20;
                        hitFlash = true;
                        actor[13] = 0;
                      }
                      break;
                    }
                    advance = false;
                  }
                  break;
                case 2:
                  if (actor[1] == 8)
                  {
                    if (lastFrame)
                    {
                      int corpseX = ax - 8;
                      int corpseW = aw + 8;
                      actor[1] = -1;
                      actor[2] = 0;
                      soldiersKilled++;
                      removeEvents(actor[10]);
                      postEvent(3, -1, actor[9], actor[10], corpseX << 16 | ay, corpseW << 16 | ah);
                      advance = false;
                    }
                    break;
                  }
                  if (actor[1] == 1)
                  {
                    if (isWalkable(actor[4] - 4, actor[5]))
                    {
                      actor[4] -= 4;
                      break;
                    }
                    setActorState(idx, 0, 0);
                    break;
                  }
                  if (actor[1] == 7)
                  {
                    if (intersects(ax, ay, aw, ah, actor[12] >>> 16, actor[12] & 0xffff, actor[13] >>> 16, actor[13] & 0xffff))
                    {
                      actor[4] -= 4;
                      break;
                    }
                    // Escaped: counts a target escape when flagged 0x10 and lowers both alive and
                    // total, so killed + alive still equals total for the trigger wait.
                    if ((actor[9] & 0x10) != 0) {
                      soldierTargetsEscaped++;
                    }
                    soldiersAlive--;
                    soldierTotal--;
                    removeEvents(actor[10]);
                    removeActor(idx, actor[8]);
                    break;
                  }
                  if (actor[1] == 0)
                  {
                    setActorState(idx, 0, 0);
                    break;
                  }
                  if (actor[1] == 4)
                  {
                    if (actor[2] < 3)
                    {
                      if (actor[13]++ > 20) {
                        setActorState(idx, 0, 0);
                      }
                      break;
                    }
                    if (actor[13]++ > 5) {
                      setActorState(idx, 6, 2);
                    }
                    break;
                  }
                  if (actor[1] == 6)
                  {
                    if (actor[13]++ > 10)
                    {
                      if (actor[16] == 0) {
                        sniperRef.playTrack(1, false);
                      }
                      if (lastFrame)
                      {
                        health -= 20;
                        hitFlash = true;
                        actor[13] = 0;
                      }
                      break;
                    }
                    advance = false;
                  }
                  break;
                case 3:
                  if (actor[1] == 1)
                  {
                    int targetX = actor[12] >>> 16;
                    if (actor[4] > targetX)
                    {
                      actor[4] -= 4;
                      ax -= 4;
                    }
                    updateEvent(2, -1, actor[9], actor[10], ax << 16 | ay, aw << 16 | ah);
                    break;
                  }
                  if (actor[1] == 5)
                  {
                    if (lastFrame)
                    {
                      int launchX = ax - aw / 2;
                      addProjectile(5, actor[10], launchX, ay - 35, actor[12], actor[13]);
                      setActorState(idx, 6, 0);
                      sniperRef.playTrack(1, false);
                    }
                    break;
                  }
                  // Destroyed: the actor is replaced by explosions on its layer. Here and for the
                  // other replaced types below, exactly one explosion is in state 0 and carries
                  // the actor's flags so it counts the kill when it ends; the rest are state 1.
                  // All get id 0, so addActor leaves them out of the totals.
                  if (actor[1] == 8)
                  {
                    removeEvents(actor[10]);
                    removeActor(idx, actor[8]);
                    addActor(6, 0, actor[9], 1, ax + 30, ay + 16, actor[8], 1, 0);
                    for (int k = 0; k < 3; k++) {
                      addActor(6, 1, actor[9], 1, ax + k * 25, ay, actor[8], 1, 0);
                    }
                  }
                  break;
                case 4:
                case 15:
                  if (actor[1] != 0)
                  {
                    if (actor[1] == 8)
                    {
                      // Posts a one-shot type 0 event with flag bit 4 and no box, which the type 0
                      // handlers above act on without a position test.
                      postEvent(0, 1, 4, -1, -1, -1);
                      removeEvents(actor[10]);
                      removeActor(idx, actor[8]);
                      addActor(6, 1, actor[9], actor[3], ax, ay, actor[8], 1, 0);
                      addActor(6, 1, actor[9], actor[3], ax + aw / 2, ay, actor[8], 1, 0);
                      addActor(6, 1, actor[9], actor[3], ax + aw, ay, actor[8], 1, 0);
                      addActor(6, 0, actor[9], actor[3], ax + aw + 20, ay, actor[8], 0, 0);
                      break;
                    }
                    if (actor[1] == 5)
                    {
                      // Fires a type 7 shell from its position at the stored target, then goes to
                      // state 6 with animation 1.
                      addProjectile(7, actor[10], actor[4], actor[5], actor[12], actor[13]);
                      setActorState(idx, 6, 1);
                      break;
                    }
                    if (actor[1] == 1)
                    {
                      // Moves toward the point packed in actor[12], 8 pixels across and 4
                      // vertically per tick; on arrival type 15 idles, while type 4 enters state
                      // 4, where a bit 8 type 2 box makes it fire.
                      int tx = actor[12] >>> 16;
                      int ty = actor[12] & 0xffff;
                      if (Math.abs(actor[4] - tx) < 8) {
                        actor[4] = tx;
                      } else {
                        actor[4] += actor[4] > tx ? -8 : 8;
                      }
                      if (Math.abs(actor[5] - ty) < 4) {
                        actor[5] = ty;
                      } else {
                        actor[5] += actor[5] > ty ? -4 : 4;
                      }
                      if (actor[4] == tx && actor[5] == ty)
                      {
                        if (actor[0] == 15)
                        {
                          setActorState(idx, 0, 0);
                          break;
                        }
                        setActorState(idx, 4, 1);
                      }
                      break;
                    }
                    if (actor[1] == 7)
                    {
                      if (intersects(actor[12] >>> 16, actor[12] & 0xffff, actor[13] >>> 16, actor[13] & 0xffff, ax, ay, aw, ah))
                      {
                        actor[4] -= 4;
                        actor[5] -= 8;
                        break;
                      }
                      if ((actor[9] & 4) != 0)
                      {
                        if ((actor[9] & 0x10) != 0) {
                          soldierTargetsEscaped++;
                        }
                        soldiersAlive--;
                        soldierTotal--;
                      }
                      removeEvents(actor[10]);
                      removeActor(idx, actor[8]);
                    }
                  }
                  break;
                case 5:
                  if (actor[1] != 0)
                  {
                    if (actor[1] == 1)
                    {
                      // Moves 8 pixels left per tick and republishes its box both as type 2 and as
                      // type 5, so the dispatch also matches it like a shot against actors it
                      // crosses.
                      actor[4] -= 8;
                      ax -= 8;
                      updateEvent(2, -1, actor[9], actor[10], ax << 16 | ay, aw << 16 | ah);
                      updateEvent(5, -1, actor[9], actor[10], ax << 16 | ay, aw << 16 | ah);
                      break;
                    }
                    if (actor[1] == 8)
                    {
                      removeEvents(actor[10]);
                      removeActor(idx, actor[8]);
                      addActor(6, 0, actor[9], actor[3], ax + aw / 2, ay + ah / 2, actor[8], 1, 0);
                      addActor(6, 1, actor[9], actor[3], ax, ay + ah / 2, actor[8], 1, 0);
                      addActor(6, 1, actor[9], actor[3], ax + aw, ay + ah / 2, actor[8], 1, 0);
                      addActor(6, 1, actor[9], actor[3], ax + aw / 2, ay - ah / 2, actor[8], 0, 0);
                      break;
                    }
                    if (actor[1] == 7)
                    {
                      if (intersects(actor[12] >>> 16, actor[12] & 0xffff, actor[13] >>> 16, actor[13] & 0xffff, ax, ay, aw, ah))
                      {
                        actor[4] -= 4;
                        break;
                      }
                      if ((actor[9] & 8) != 0)
                      {
                        if ((actor[9] & 0x10) != 0) {
                          vehicleTargetsEscaped++;
                        }
                        vehiclesAlive--;
                        vehicleTotal--;
                      }
                      else if ((actor[9] & 4) != 0)
                      {
                        if ((actor[9] & 0x10) != 0) {
                          soldierTargetsEscaped++;
                        }
                        soldiersAlive--;
                        soldierTotal--;
                      }
                      removeEvents(actor[10]);
                      removeActor(idx, actor[8]);
                      break;
                    }
                  }
                  break;
                case 6:
                  // An explosion posts two one-shot events on its first frame: a flag 0x40 shot
                  // over its own box and a flag 0x80 type 0 box of 112x112 centred on it (7340144
                  // is 112 << 16 | 112). After its last frame it is removed, first counting a
                  // soldier or vehicle kill by its flags if it is in state 0.
                  if (actor[16] == 0)
                  {
                    sniperRef.playTrack(3, false);
                    postEvent(5, 1, 64, -1, ax << 16 | ay, aw << 16 | ah);
                    postEvent(0, 1, 128, -1, ax + aw / 2 - 56 << 16 | ay + ah / 2 - 56, 7340144);
                  }
                  if (lastFrame)
                  {
                    if (actor[1] == 0)
                    {
                      if ((actor[9] & 4) != 0) {
                        soldiersKilled++;
                      }
                      if ((actor[9] & 8) != 0) {
                        vehiclesDestroyed++;
                      }
                    }
                    removeActor(idx, actor[8]);
                  }
                  break;
                case 7:
                case 12:
                case 14:
                  if (actor[1] == 8)
                  {
                    removeActor(idx, actor[8]);
                    addActor(6, 0, actor[9], 0, ax + aw / 2, ay + ah / 2, actor[8], 1, 0);
                    if (actor[0] == 14)
                    {
                      addActor(6, 1, actor[9], 0, ax + aw / 2 - 9 - 20, ay + ah / 2, actor[8], 1, 0);
                      addActor(6, 1, actor[9], 0, ax + aw / 2 + 20 + 9, ay + ah / 2, actor[8], 1, 0);
                      addActor(6, 1, actor[9], 0, ax + aw / 2, ay + ah / 2 + 9 + 20, actor[8], 1, 0);
                    }
                  }
                  break;
                case 8:
                case 9:
                  if (actor[1] == 8)
                  {
                    if (lastFrame)
                    {
                      vehiclesDestroyed++;
                      actor[1] = -1;
                      actor[2] = 0;
                      ax -= 3;
                      aw += 3;
                      removeEvents(actor[10]);
                      postEvent(3, -1, actor[9], actor[10], ax << 16 | ay, aw << 16 | ah);
                      advance = false;
                    }
                    break;
                  }
                  // Drives left 4 pixels per tick, republishing a type 2 box with flags fixed at 8
                  // whatever its own flags.
                  if (actor[1] == 1)
                  {
                    actor[4] -= 4;
                    ax -= 4;
                    updateEvent(2, -1, 8, actor[10], ax << 16 | ay, aw << 16 | ah);
                    break;
                  }
                  if (actor[1] == 7)
                  {
                    if (intersects(ax, ay, aw, ah, actor[12] >>> 16, actor[12] & 0xffff, actor[13] >>> 16, actor[13] & 0xffff))
                    {
                      actor[4] -= 3;
                      break;
                    }
                    if ((actor[9] & 0x10) != 0) {
                      vehicleTargetsEscaped++;
                    }
                    vehiclesAlive--;
                    vehicleTotal--;
                    removeEvents(actor[10]);
                    removeActor(idx, actor[8]);
                  }
                  break;
                case 10:
                  // Type 10 idles until its counter passes 5, then plays animation 2 (30%) or 1 in
                  // state 5. There it republishes its box as a type 2 event while the counter is
                  // past 5 and goes back to idle once its loop count passes 5.
                  if (actor[1] == 0)
                  {
                    if (actor[12]++ > 5) {
                      setActorState(idx, 5, randomPercent(100) < 30 ? 2 : 1);
                    }
                    break;
                  }
                  if (actor[1] == 5)
                  {
                    if (actor[12]++ > 5)
                    {
                      if (lastFrame)
                      {
                        if (actor[13]++ > 5) {
                          setActorState(idx, 0, 0);
                        }
                        actor[12] = 0;
                      }
                      updateEvent(2, -1, actor[9], actor[10], ax << 16 | ay, aw << 16 | ah);
                    }
                    break;
                  }
                  if (actor[1] == 8 && lastFrame)
                  {
                    actor[1] = -1;
                    actor[2] = 0;
                    vehiclesDestroyed++;
                    removeEvents(actor[10]);
                    postEvent(3, -1, actor[9], actor[10], ax << 16 | ay, aw << 16 | ah);
                    advance = false;
                  }
                  break;
                case 11:
                  // A finished type 11 holds its frame and keeps a persistent flag 0x100 type 0
                  // box at its position for type 1 actors to find.
                  if (actor[1] == 8 && lastFrame)
                  {
                    updateEvent(0, -1, 256, actor[10], ax << 16 | ay, aw << 16 | ah);
                    advance = false;
                  }
                  break;
                case 13:
                  // Patrols 2 pixels per tick, turning at unwalkable cells.
                  if (actor[1] == 1)
                  {
                    if (actor[3] == 1)
                    {
                      if (isWalkable(actor[4] - 2, actor[5]))
                      {
                        actor[4] -= 2;
                        break;
                      }
                      actor[3] = 2;
                      break;
                    }
                    if (isWalkable(actor[4] + 2, actor[5]))
                    {
                      actor[4] += 2;
                      break;
                    }
                    actor[3] = 1;
                    break;
                  }
                  if (actor[1] == 8)
                  {
                    removeActor(idx, actor[8]);
                    addActor(6, 0, actor[9], 0, ax + aw / 2, ay + ah / 2, actor[8], 0, 0);
                  }
                  break;
                default:
                  break;
                }
                // Wraps to frame 0 after the last frame; frozen, dead and replaced actors have
                // advance cleared or no longer matter.
                if (advance) {
                  actor[16] = lastFrame ? 0 : actor[16] + 1;
                }
              }
            }
            actors.trimToSize();
            if (!projectiles.isEmpty())
            {
              // Each shell flies toward the bottom centre of its target box and lands once its
              // frame box touches that box.
              for (int k = projectiles.size() - 1; k >= 0; k--)
              {
                int[] shell = (int[]) projectiles.elementAt(k);
                int tx = shell[7] >>> 16;
                int ty = shell[7] & 0xffff;
                int tw = shell[8] >>> 16;
                int th = shell[8] & 0xffff;
                int aimX = tx + tw / 2;
                int aimY = ty + th;
                int distance = Math.abs(aimX - shell[5]);
                if (shell[0] == 5)
                {
                  // lobbed shell: rise, level off, then drop onto the target
                  if (shell[5] - shell[3] < distance / 2 + 8)
                  {
                    shell[1] = 0;
                    shell[3] -= 4;
                    shell[4] -= 2;
                  }
                  else if (shell[5] - shell[3] < distance / 2 - 8)
                  {
                    shell[1] = 1;
                    shell[3] -= 4;
                  }
                  else
                  {
                    shell[1] = 2;
                    shell[3] -= 4;
                    shell[4] += 8;
                  }
                  // While falling, x and y are clamped at the aim point, so the shell cannot pass
                  // left of or below it.
                  if (shell[1] == 2)
                  {
                    if (shell[3] < aimX) {
                      shell[3] = aimX;
                    }
                    if (shell[4] > aimY) {
                      shell[4] = aimY;
                    }
                  }
                }
                else
                {
                  // Type 7 shells move 4 left and 6 down per tick, snapping to the aim point
                  // within one step.
                  if (Math.abs(shell[3] - aimX) > 4) {
                    shell[3] -= 4;
                  } else {
                    shell[3] = aimX;
                  }
                  if (Math.abs(shell[4] - aimY) > 6) {
                    shell[4] += 6;
                  } else {
                    shell[4] = aimY;
                  }
                }
                int base = shell[1] * 7;
                int sx = shell[3] - models[14][3][base];
                int sy = shell[4] - models[14][3][base + 1];
                // On landing the shell becomes a state 1 explosion on layer 2 with flags 0, which
                // does its damage through its own shot event, and a one-shot type 11 event goes to
                // the owner with flags 0 so the own-source filter lets it through.
                if (intersects(tx, ty, tw, th, sx, sy, models[14][3][base + 2], models[14][3][base + 3]))
                {
                  projectiles.removeElementAt(k);
                  addActor(6, 1, 0, 1, sx, sy, 2, 1, 0);
                  postEvent(11, 1, 0, shell[2], -1, -1);
                }
              }
            }
            break;
          }
          case 1:
            // Pause menu with four entries, moving with (s + 3) % 4 and (s + 5) % 4: resume,
            // settings, info and main menu. Settings and info set resumeFromMenu so the level is
            // kept.
            if (keyAction != 0)
            {
              switch (keyAction)
              {
              case 1:
              case 7:
                switch (pauseSelection)
                {
                case 0:
                  resumeFromMenu = false;
                  setSubState(0);
                  break;
                case 1:
                  resumeFromMenu = true;
                  changeState(5);
                  break;
                case 2:
                  resumeFromMenu = true;
                  changeState(6);
                  break;
                case 3:
                  resumeFromMenu = false;
                  changeState(3);
                  break;
                default:
                  break;
                }
                break;
              case 3:
                pauseSelection = (pauseSelection + 4 - 1) % 4;
                break;
              case 4:
                pauseSelection = (pauseSelection + 4 + 1) % 4;
                break;
              default:
                break;
              }
              keyAction = 0;
            }
            break;
          case 3:
            // Credits fade in by 50 per tick (0, 50 ... 250), hold at 250 and, if another page
            // follows, fade out by 25 per tick to 0 before turning the page. On the last page they
            // stay at 250 and a confirm key still held on this pass returns to the menu.
            if (!creditsFadingOut)
            {
              if (creditsFade > 200)
              {
                creditsFade = 250;
                if (creditsPage < credits.length / 3 - 1)
                {
                  creditsFadingOut = true;
                  break;
                }
                creditsDone = true;
                if (keyHeld && (keyAction == 7 || keyAction == 1)) {
                  changeState(3);
                }
                break;
              }
              creditsFade += 50;
              break;
            }
            if (creditsFade > 25)
            {
              creditsFade -= 25;
              break;
            }
            creditsFade = 0;
            creditsPage++;
            creditsFadingOut = false;
            break;
          case 4:
            // The failure screen waits for a confirm key that is still held on this pass.
            if (keyHeld && (keyAction == 7 || keyAction == 1)) {
              changeState(3);
            }
            break;
          case 6:
            // Only the fire key confirms in a dialog; other keys are discarded.
            if (keyAction != 0)
            {
              if (keyAction == 7) {
                dialogConfirm = true;
              }
              keyAction = 0;
            }
            if (!dialogFinished)
            {
              if (!dialogComplete)
              {
                // Types one character per tick and stops after every 20th until confirmed. A
                // confirm then continues a full page, shows the rest at once while typing, or
                // closes the dialog once all is shown; the close takes effect on the next pass.
                if (dialogChars >= dialogs[dialogIndex].length())
                {
                  dialogChars = dialogs[dialogIndex].length();
                  dialogComplete = true;
                }
                else if (!dialogPageFull)
                {
                  dialogChars++;
                  if (dialogChars % 20 == 0) {
                    dialogPageFull = true;
                  }
                }
              }
              if (dialogConfirm)
              {
                dialogConfirm = false;
                if (dialogPageFull)
                {
                  dialogPageFull = false;
                  break;
                }
                if (!dialogComplete)
                {
                  dialogChars = dialogs[dialogIndex].length();
                  dialogComplete = true;
                  break;
                }
                dialogFinished = true;
              }
              break;
            }
            // Back to live play, where dialogPending is tested again.
            dialogPending = false;
            setSubState(0);
            break;
          case 8:
            // Mode 1 grows the arc by 30 degrees per tick (12 steps), other modes shrink it by 60
            // (6 steps); then live play resumes with the next repaint skipped.
            if (wipeMode == 1)
            {
              if (wipeAngle < 360)
              {
                wipeAngle += 30;
                break;
              }
              setSubState(0);
              repaintFrame = false;
              break;
            }
            if (wipeAngle > 0)
            {
              wipeAngle -= 60;
              break;
            }
            setSubState(0);
            repaintFrame = false;
            break;
          default:
            break;
          }
          if (!keyHeld) {
            keyAction = 0;
          }
          // Repaints unless repaintFrame was cleared, in which case this tick goes undrawn and the
          // flag is restored.
          if (repaintFrame)
          {
            repaintNow();
            break;
          }
          repaintFrame = true;
          break;
        }
        case 5:
          // Settings: left turns the option on, right turns it off, and the sound option reaches
          // Sniper.soundEnabled at once. Confirm copies both into Sniper's static fields, saves
          // them with the current level and returns to the previous state.
          if (keyHeld)
          {
            if (keyAction == 5)
            {
              if (soundRowSelected)
              {
                effectsOn = true;
                Sniper.soundEnabled = true;
              }
              else
              {
                musicOn = true;
              }
            }
            else if (keyAction == 6)
            {
              if (soundRowSelected)
              {
                effectsOn = false;
                Sniper.soundEnabled = false;
              }
              else
              {
                musicOn = false;
              }
            }
            else if (keyAction == 7 || keyAction == 1)
            {
              Sniper.soundEnabled = effectsOn;
              Sniper.musicOn = musicOn;
              saveSettings();
              changeState(previousState);
            }
          }
          repaintNow();
          break;
        case 6:
          // Info: up shows page image 50, down 51, confirm returns.
          if (keyHeld)
          {
            switch (keyAction)
            {
            case 1:
            case 7:
              changeState(previousState);
              break;
            case 3:
              infoPage = 50;
              break;
            case 4:
              infoPage = 51;
              break;
            default:
              break;
            }
          }
          repaintNow();
          break;
        case 7:
          if (keyAction != 0 && (keyAction == 7 || keyAction == 1)) {
            changeState(previousState);
          }
          keyAction = 0;
          repaintNow();
          break;
        default:
          break;
        }
        if (!keyHeld) {
          keyAction = 0;
        }
        tick++;
      }
      try
      {
        // Asks for garbage collection every fifth pass; the 50 ms sleep sets the pace of the whole
        // game.
        if (frameCount++ % 5 == 0) {
          System.gc();
        }
        Thread.sleep(50L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Stores sound flag, music flag and current level as three bytes in the "savedata" record store:
   * a store not holding exactly one record gets a new one, otherwise record 1 is overwritten.
   * Failures are caught and ignored.
   */
  private final void saveSettings()
  {
    byte[] data = new byte[3];
    data[0] = Sniper.soundEnabled ? (byte) 1 : (byte) 0;
    data[1] = Sniper.musicOn ? (byte) 1 : (byte) 0;
    data[2] = (byte) level;
    try
    {
      RecordStore store = RecordStore.openRecordStore("savedata", true);
      if (store.getNumRecords() != 1) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }

  /**
   * Frees the images of the substate being left, switches, drops keyAction and loads what the new
   * substate needs; the pause menu and dialog images come from the common pack, released right
   * after.
   */
  private void setSubState(int next)
  {
    switch (subState)
    {
    case 1:
      images[47] = null;
      break;
    case 6:
      images[44] = null;
      images[43] = null;
      break;
    case 8:
      wipeMode = 0;
      break;
    default:
      break;
    }
    subState = next;
    // As in changeState, the key that opened this substate does not act again in it.
    keyAction = 0;
    switch (next)
    {
    case 1:
      pauseSelection = 0;
      images[47] = loadResImage(1, "common");
      releaseRes();
      return;
    case 3:
      creditsPage = 0;
      creditsFade = 0;
      creditsFadingOut = false;
      creditsDone = false;
      // falls through to load the backdrop
    case 4:
      images[35] = loadImage("/back.png");
      break;
    case 6:
      dialogChars = 0;
      dialogFinished = false;
      dialogComplete = false;
      dialogPageFull = false;
      images[43] = loadResImage(2, "common");
      images[44] = loadResImage(3, "common");
      releaseRes();
      return;
    case 8:
      // Mode 1 starts from an empty circle, any other mode from a full one.
      wipeAngle = wipeMode == 1 ? 0 : 360;
      return;
    default:
      break;
    }
  }

  /**
   * Switches screens: marks loading, frees what the old state held, loads the new state's images
   * and data and sets loadFinished at the end. When leaving a state other than the logo or the
   * initial 0, progress is reset, a RampThread is started on this canvas and loading is left set
   * for stopLoading to clear.
   */
  private void changeState(int next)
  {
    loading = true;
    loadFinished = false;
    // The key that chose the new state is used up and does not act again there.
    keyAction = 0;
    previousState = state;
    state = next;
    if (previousState != 2 && previousState != 0)
    {
      loadProgress = 0;
      new RampThread(this).start();
    }
    switch (previousState)
    {
    case 2:
      images[33] = null;
      images[34] = null;
      logoBackground = null;
      System.gc();
      break;
    case 3:
      images[36] = null;
      images[37] = null;
      images[38] = null;
      sniperRef.stopPlayer(true);
      System.gc();
      break;
    case 4:
      // Leaving play for good, not through settings or info from the pause menu, frees the level
      // and every image slot, 48 and 49 included.
      if (!resumeFromMenu)
      {
        actors.removeAllElements();
        events.removeAllElements();
        props.removeAllElements();
        tileLayers[0] = null;
        tileLayers[1] = null;
        dialogs = null;
        for (int i = 0; i < 53; i++) {
          images[i] = null;
        }
        System.gc();
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      break;
    case 5:
      images[35] = null;
      System.gc();
      break;
    case 6:
      images[35] = null;
      images[50] = null;
      images[51] = null;
      break;
    case 7:
      images[35] = null;
      images[52] = null;
      System.gc();
      break;
    default:
      break;
    }
    switch (state)
    {
    case 2:
      images[33] = loadImage("/logo1.png");
      images[34] = loadImage("/logo2.png");
      logoBackground = loadImage("/bbx.png");
      logoTicks = 0;
      logoImage = 33;
      break;
    case 3:
    {
      images[36] = loadResImage(0, "menu");
      images[37] = loadResImage(1, "menu");
      images[38] = loadResImage(2, "menu");
      releaseRes();
      menuSelection = 0;
      menuSlide = 0;
      menuConfirmed = false;
      sniperRef.playTrack(0, true);
      byte[] saved;
      // The saved level byte becomes the level Continue starts at, and the level that saving
      // settings from the menu writes back.
      if ((saved = Sniper.loadSettings()) != null) {
        Sniper.savedLevel = saved[2];
        level = saved[2];
      }
      break;
    }
    case 4:
    {
      // Returning from settings or info resumes the kept level without reloading.
      if (resumeFromMenu)
      {
        resumeFromMenu = false;
        break;
      }
      cameraX = 0;
      cameraY = 0;
      // The 143x143 view is centred on the 176x208 screen: offsets (176 - 143) / 2 = 16 and (208 -
      // 143) / 2 = 32.
      viewWidth = 143;
      viewHeight = 143;
      viewOffsetX = (screenWidth - viewWidth) / 2;
      viewOffsetY = (screenHeight - viewHeight) / 2;
      scrollLeft = 0;
      scrollRight = 0;
      scrollUp = 0;
      scrollDown = 0;
      images[48] = loadResImage(6, "common");
      images[49] = loadResImage(0, "common");
      releaseRes();
      health = 100;
      hitFlash = false;
      // /model.dat: a short count, then per model a skipped short, the 5-byte header and the
      // piece, animation and frame arrays sized from it; at most 15 models fit.
      DataInputStream stream = openStream("/model.dat");
      try
      {
        short count = stream.readShort();
        for (int i = 0; i < count; i++)
        {
          stream.readShort();
          models[i][0] = new byte[5];
          stream.read(models[i][0], 0, 5);
          models[i][1] = new byte[models[i][0][2] << 2];
          models[i][2] = new byte[models[i][0][3] << 1];
          models[i][3] = new byte[models[i][0][4] * (3 * models[i][0][1] + 4)];
          stream.read(models[i][1], 0, models[i][1].length);
          stream.read(models[i][2], 0, models[i][2].length);
          stream.read(models[i][3], 0, models[i][3].length);
        }
        stream.close();
        System.gc();
      }
      catch (Exception e) {}
      // Loads the level in level, which the menu set before switching here.
      loadLevel();
      break;
    }
    case 5:
      images[35] = loadImage("/back.png");
      effectsOn = Sniper.soundEnabled;
      musicOn = Sniper.musicOn;
      soundRowSelected = true;
      break;
    case 6:
      images[35] = loadImage("/back.png");
      images[50] = loadImage("/info1.png");
      images[51] = loadImage("/info2.png");
      infoPage = 50;
      break;
    case 7:
      images[35] = loadImage("/back.png");
      images[52] = loadImage("/about.png");
      break;
    default:
      break;
    }
    if (previousState == 2 || previousState == 0) {
      loading = false;
    }
    loadFinished = true;
  }

  /**
   * Sets an actor's state and restarts its animation, keeping the current animation when anim is
   * -1. The scratch slots actor[12] and actor[13] are cleared, so callers store new target data
   * after this call. Entering state 8 lowers the alive count and counts a target hit; entering
   * state 0 clears alert and tracked source.
   */
  private void setActorState(int index, int newState, int anim)
  {
    int[] actor = (int[]) actors.elementAt(index);
    actor[1] = newState;
    if (anim != -1) {
      actor[15] = anim;
    }
    actor[16] = 0;
    actor[12] = 0;
    actor[13] = 0;
    if (newState == 8)
    {
      if ((actor[9] & 8) != 0)
      {
        vehiclesAlive--;
        if ((actor[9] & 0x10) != 0) {
          vehicleTargetsHit++;
        }
      }
      else if ((actor[9] & 4) != 0)
      {
        soldiersAlive--;
        if ((actor[9] & 0x10) != 0) {
          soldierTargetsHit++;
        }
      }
    }
    else if (newState == 0)
    {
      actor[2] = 0;
      actor[11] = -1;
    }
  }

  /**
   * Wraps a class-path resource in a DataInputStream, returning null if wrapping throws.
   */
  private DataInputStream openStream(String path)
  {
    try
    {
      return new DataInputStream(getClass().getResourceAsStream(path));
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Trigger actions: 0 shows the failure screen, 1 restarts the previous script, 2 runs script
   * param, 3 advances to the next level, with the credits after the last of the 14.
   */
  private void executeAction(int action, int param)
  {
    switch (action)
    {
    case 0:
      setSubState(4);
      break;
    case 1:
      // The restart clears actors and events and reruns the script before the current one; props
      // and breakables stay, and counters change only if that script resets them with opcode 29.
      currentScript = previousScript;
      actors.removeAllElements();
      actors.trimToSize();
      events.removeAllElements();
      events.trimToSize();
      for (int i = 0; i < layerCount; i++) {
        actorLayerCounts[i] = 0;
      }
      runScript(previousScript);
      setSubState(0);
      return;
    case 2:
      previousScript = currentScript;
      currentScript = param;
      runScript(currentScript);
      setSubState(0);
      return;
    case 3:
      // The new level number is saved before loading, so Continue from the menu starts there.
      level++;
      if (level < levelCount)
      {
        saveSettings();
        loadLevel();
        return;
      }
      setSubState(3);
      return;
    default:
      break;
    }
  }

  // Refreshes a matching persistent event in place, or posts a new one.
  private void updateEvent(int type, int status, int flags, int sourceId, int position, int size)
  {
    // A match needs the same source, type and flags and a persistent status; only the first match
    // from the end is updated.
    for (int i = events.size() - 1; i >= 0; i--)
    {
      int[] event;
      if ((event = (int[]) events.elementAt(i))[3] == sourceId && event[0] == type && event[2] == -1 && event[1] == flags)
      {
        event[4] = position;
        event[5] = size;
        return;
      }
    }
    postEvent(type, -1, flags, sourceId, position, size);
  }

  /**
   * True when the map rectangle overlaps the view; drawing skips anything outside it.
   */
  private boolean isVisible(int x, int y, int width, int height)
  {
    return intersects(x, y, width, height, cameraX, cameraY, viewWidth, viewHeight);
  }
}
