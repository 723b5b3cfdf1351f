/*
 * Runs a 240x320 mobile shooter in two roles. The splash constructor reads and decrypts a bundled
 * resource into check strings and a splash image, and a timing thread then hands control to the
 * midlet. The no-argument constructor loads the shared art that loadLevel and paintFrame use.
 * loadLevel clears per-level state and spawns units, pickups and gadgets from tile codes in a map
 * layer. Each paintFrame call runs one frame: it updates, resolves pickups and grenade blasts,
 * pans, draws by depth and paints the overlays, while handleKey switches the shared state field
 * between play, grenade aiming, scope and dialog.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable for the splash timing thread that start launches. The Canvas paint method
 * only draws the splash; game frames go through paintFrame with a Graphics passed in by the
 * caller.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Mode read by paintFrame and handleKey: 0 is normal play, 1 grenade aiming, 2 sniper scope
     * and 4 an open dialog. State 3 is set when a key pickup starts a camera pan to trapTarget,
     * and handleKey has no branch for it.
     */
    public static int state;
    /**
     * Fixed 50-slot array that addEntity fills during loadLevel, with the hero added last.
     * paintFrame re-sorts it by y every frame, so slot order changes between frames, and
     * entityCount rather than the array length bounds every loop.
     */
    public static Actor[] entities;
    public static int entityCount;
    /**
     * Drawn by drawBoxIcon and loaded once in the constructor; smallBoxIcon plays the same role
     * for drawSmallBoxIcon.
     */
    private static Image boxIcon;
    private static Image smallBoxIcon;
    /**
     * Animation shared by all six hole pool slots; initHolePool needs it loaded first.
     */
    private static Cartoon holeCartoon;
    private static Image[] holeFrames;
    /**
     * Loaded once in the constructor; loadLevel does not clear it.
     */
    static Cartoon bombCartoon;
    static Image[] bombFrames;
    /**
     * Gadget animations for map codes 30 to 38. loadLevel loads each one on first use and sets it
     * to null at the start of the next loadLevel, so a level without that gadget keeps no images
     * for it.
     */
    private static Cartoon gadgetCartoon0;
    private static Cartoon gadgetCartoon1;
    private static Cartoon gadgetCartoon2;
    private static Cartoon gadgetCartoon3;
    private static Cartoon gadgetCartoon4;
    private static Cartoon gadgetCartoon5;
    private static Cartoon gadgetCartoon6;
    private static Cartoon gadgetCartoon7;
    private static Cartoon gadgetCartoon8;
    private static Image[] gadgetFrames0;
    private static Image[] gadgetFrames1;
    private static Image[] gadgetFrames2;
    private static Image[] gadgetFrames3;
    private static Image[] gadgetFrames4;
    private static Image[] gadgetFrames5;
    private static Image[] gadgetFrames6;
    private static Image[] gadgetFrames7;
    private static Image[] gadgetFrames8;
    /**
     * Set when the key pickup starts the pan to trapTarget; loadLevel clears it.
     */
    static boolean restartRequested;
    /**
     * Set in paintFrame when the armed bomb countdown drops below zero; loadLevel clears it.
     */
    static boolean missionDone;
    /**
     * Gadget spawned by map code 30. Taking an unlocked key pans the camera so that this gadget
     * sits at the screen centre.
     */
    static Monster trapTarget;
    /**
     * gadgetB, gadgetC and gadgetD hold the gadgets from map codes 31, 32 and 33; loadLevel resets
     * them to null.
     */
    static Monster gadgetB;
    static Monster gadgetC;
    static Monster gadgetD;
    /**
     * Gadget from map code 34. Grenade blasts and the pound key change its state, and paintFrame's
     * prompt box reads its position whenever Player.mode is non-zero.
     */
    static Monster mountedGun;
    /**
     * Gadget from map code 35. When non-null it drives the sniper lock sight in paintFrame, and a
     * scope shot in handleKey tests its box 0 for a hit.
     */
    private static Monster enemySniper;
    /**
     * Gadget from map code 36. It is kept out of sprites and painted by paintFrame after the
     * depth-sorted pass.
     */
    private static Monster extraGadget;
    /**
     * Scratch reference reused by the trap loops in paintFrame; it holds the trap that was tested
     * last.
     */
    static Monster currentTrap;
    /**
     * Traps from map code 37. Each one is also in sprites, so it is drawn there, and is listed
     * here for the marker and blast tests.
     */
    static Vector trapList;
    /**
     * Gadgets from map code 38, which are also added to sprites. A kind 6 pickup sets every one of
     * them to state 2.
     */
    static Vector medkitList;
    /**
     * Pickup animations for map codes 20 to 26, loaded on first use and set to null by the next
     * loadLevel. propCartoon3 and propCartoon4 are reused when shotgun or sniper ammo is
     * respawned.
     */
    private static Cartoon propCartoon0;
    private static Cartoon propCartoon1;
    private static Cartoon propCartoon2;
    private static Cartoon propCartoon3;
    private static Cartoon propCartoon4;
    private static Cartoon propCartoon5;
    private static Cartoon propCartoon6;
    private static Image[] propFrames0;
    private static Image[] propFrames1;
    private static Image[] propFrames2;
    private static Image[] propFrames3;
    private static Image[] propFrames4;
    private static Image[] propFrames5;
    private static Image[] propFrames6;
    /**
     * Gates the kind 2 pickup. loadLevel sets it true and a code 24 tile sets it false; a scope
     * shot that hits enemySniper's box 0 sets it true again.
     */
    static boolean keyUnlocked;
    /**
     * World position of the sniper ammo tile, where a missed scope shot puts down a fresh sniper
     * ammo pickup.
     */
    private int[] sniperAmmoPos;
    /**
     * World position of the shotgun ammo tile, where paintFrame respawns shotgun ammo once the
     * ammo runs out while spawnPending is set.
     */
    private int[] shotgunAmmoPos;
    /**
     * Scope overlay (juji0) and lock sight (juji1). loadLevel loads them only when the map has a
     * code 35 gadget and sets them to null at the start of each level.
     */
    private Image juji0Img;
    private Image juji1Img;
    /**
     * Two marker images. paintFrame alternates them through blinkFrame, which flips between 0 and
     * 1 each frame while any marker candidate exists.
     */
    private Image qmImg0;
    private Image qmImg1;
    private int blinkFrame;
    /**
     * Rebuilt by paintFrame each frame from the units the hero touches and the state 0 traps he
     * overlaps, then sorted nearest first for the markers.
     */
    static Vector visibleList;
    private Image uiImg;
    private Image breakImg;
    private Image shouleiIcon;
    private Image ui_c4Img;
    private Image awpIcon;
    private Image sandanIcon;
    private Image buqiangIcon;
    private Image head0Img;
    static Image knifeImg;
    static Image notKnifeImg;
    /**
     * Frame countdown set to 1000 by loadLevel. paintFrame shows it divided by 10 and ends the
     * level when it reaches 0.
     */
    static int timeLeft;
    /**
     * One String[][] per level that has dialog. Each outer entry is a conversation that
     * startDialog opens by index, and each inner string is one line. The matching Speakers array
     * has the same shape and gives 0 or 1 for each line.
     */
    private static String[][] level0Texts;
    private static int[][] level0Speakers;
    private static String[][] level1Texts;
    private static int[][] level1Speakers;
    private static String[][] level2Texts;
    private static int[][] level2Speakers;
    private static String[][] level3Texts;
    private static int[][] level3Speakers;
    private static String[][] level5Texts;
    private static int[][] level5Speakers;
    private static String[][] level6Texts;
    private static int[][] level6Speakers;
    private static String[][] level8Texts;
    private static int[][] level8Speakers;
    private static String[][] level10Texts;
    private static int[][] level10Speakers;
    private static String[][] level11Texts;
    private static int[][] level11Speakers;
    private static String[][] level13Texts;
    private static int[][] level13Speakers;
    /**
     * One flag per conversation. loadLevel allocates 10 slots only for levels that have texts, so
     * it is null on levels 4, 7, 9 and 12; startDialog sets the entry it opens.
     */
    static boolean[] dialogShown;
    /**
     * Key prompt images drawn under the open dialog. The panels stay still and the arrow images
     * bounce with arrowOffsets.
     */
    private Image fivePanelImg;
    private Image fiveSJImg;
    private Image poundPanelImg;
    private Image poundSJImg;
    /**
     * Blast animation loaded once in the constructor and kept across levels.
     */
    static Cartoon explosionCartoon;
    static Image[] explosionFrames;
    private static Camera camera;
    static Player hero;
    /**
     * Active grenade Cutscene objects. handleKey and addEffect append to it, and paintFrame
     * advances each one and removes the ones it has paused.
     */
    static Vector effects;
    /**
     * Held only during loadLevel: it is split into layer 0 and then set to null before the garbage
     * collection call.
     */
    private Image mapImage;
    private Image tm1Img;
    static Cartoon shouleiCartoon;
    private static Cartoon enemyCartoon;
    private static Cartoon enemy1Cartoon;
    private static Cartoon enemy2Cartoon;
    static Image[] shouleiFrames;
    private static Image[] enemyFrames;
    private static Image[] enemy1Frames;
    private static Image[] enemy2Frames;
    private static Cartoon bulletCartoon;
    private static Image[] bulletFrames;
    /**
     * Fixed pool in which a slot whose state is -1 is free; 30 bullet slots here and 6 hole slots
     * below. spawnBullet and spawnHole take the first free slot and drop the request when none is
     * left.
     */
    private static BulletSprite[] bulletPool;
    /**
     * Talking head in the dialog box. The constructor places it at (25, 182), the bottom centre of
     * the 44-pixel head box.
     */
    private static HeadSprite headSprite;
    private static HoleSprite[] holePool;
    /**
     * Map objects (pickups and gadgets) that loadLevel sorts by ascending y. paintFrame's merged
     * draw relies on that order, and objects added later by addSprite or a respawn go at the end
     * without sorting.
     */
    private static Vector sprites;
    /**
     * Current pan as start x, start y, end x, end y in world pixels. Entries 0 and 1 keep the view
     * from before the pan, which the scope exit uses to pan back.
     */
    static int[] cameraPath;
    /**
     * True when the pan covers more x than y. paintFrame steps along that axis and derives the
     * other coordinate from the line.
     */
    private static boolean pathHorizontal;
    static boolean cameraMoving;
    /**
     * Pan step in pixels per frame along the major axis.
     */
    private static int cameraSpeed;
    /**
     * World position of the enemy sniper's sight (lockX and lockY). It chases the hero's chest
     * point at up to 4 pixels per axis per frame.
     */
    private int lockX;
    private int lockY;
    /**
     * Frames the sight must stay on the hero before the hit. It is shown halved, so 18 frames
     * count down from 9 to 0.
     */
    private int sniperLockTicks;
    /**
     * Whether the sight exists: set when the hero enters the lock zone and cleared when he leaves
     * it.
     */
    private boolean sniperLocked;
    private int lockDistX;
    private int lockDistY;
    /**
     * Screen position of the top-left corner of the 118-pixel scope image, recomputed each scope
     * frame from the cursor.
     */
    private int scopeX;
    private int scopeY;
    /**
     * Scope sway: swayX and swayY are the cursor's drift per frame, swayTicks picks a new drift
     * every 10 frames, and swayFlip holds the random sign choice.
     */
    private int swayTicks;
    private int swayX;
    private int swayY;
    private boolean swayFlip;
    /**
     * Scope cursor bounds. With a range of 200 the constructor gives scopeMinX 20 and scopeMinY
     * 60, so the cursor stays between 20 and 220 across and between 60 and 260 down the screen.
     */
    private int scopeRange;
    private int scopeMinX;
    private int scopeMinY;
    /**
     * Scratch references for the alert pass and the marker sort; they carry nothing from one frame
     * to the next.
     */
    private Actor checkedUnit;
    private Actor otherUnit;
    private boolean sorted;
    private Sprite swapSprite;
    /**
     * Index of the current line in dialogLines; dialogSpeakers holds the speaker of each line.
     */
    private static int dialogIndex;
    private static String[] dialogLines;
    static boolean dialogOpen;
    private static int[] dialogSpeakers;
    /**
     * The current level's conversation tables, chosen in loadLevel; null on levels without dialog.
     */
    private static int[][] levelSpeakers;
    private static String[][] levelTexts;
    /**
     * Dialog geometry, computed once in the static block: a 240x50 box at (0, 135), a square
     * 44-pixel head box inset 3 pixels, and text starting 3 pixels to the right of the head box.
     */
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogX;
    private static int dialogY;
    private static int textHeight;
    private static int headBoxWidth;
    private static int headBoxX;
    private static int headBoxY;
    /**
     * Horizontal bounce for the key prompt arrows, stepped one entry per frame: 0, 1, 2, 3, 2, 1,
     * then back to the start.
     */
    private static int[] arrowOffsets;
    private int arrowFrame;
    private Sprite markedSprite;
    /**
     * Plant progress bar, 120x10, centred by the constructor at (60, 155).
     */
    private int barWidth;
    private int barHeight;
    private int barX;
    private int barY;
    /**
     * Armed bomb countdown in frames. It starts at 40 and is shown halved.
     */
    private int bombTicks;
    /**
     * Countdown box, 30x20, centred at (105, 150).
     */
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    private int boxY;
    private Sprite pickedSprite;
    /**
     * When true while shotgunAmmo is 0, paintFrame adds a new shotgun ammo pickup at
     * shotgunAmmoPos on a frame where the timer runs. Picking up shotgun ammo clears it.
     */
    static boolean spawnPending;
    private boolean swapped;
    /**
     * Index into entities for the merged draw; it counts down from the unit farthest back.
     */
    private int drawIndex;
    private SizedSprite currentObject;
    static boolean levelCleared;
    /**
     * Item counts: sniperAmmo, bombCount, shotgunAmmo and grenadeCount. loadLevel zeroes all four,
     * pickups raise them, and handleKey and paintFrame spend them.
     */
    private static int sniperAmmo;
    static int bombCount;
    /**
     * When planting is true the progress bar runs; bombArmed then runs the countdown that follows.
     * plantProgress grows by 4 per frame and is capped at the bar width of 120.
     */
    static boolean planting;
    private static boolean bombArmed;
    static int plantProgress;
    static int shotgunAmmo;
    private static int grenadeCount;
    /**
     * Set by requestFlash and cleared after one frame of the tiled overlay.
     */
    private static boolean flashPending;
    /**
     * Mounted gun states for its seven aim positions, picked by gunAngleIndex from 0 to 6. Index 3
     * gives state 8, the start state when the gun is taken.
     */
    static int[] gunAngles;
    private int gunAngleIndex;
    /**
     * -1 when no shot is pending. A scope shot sets it to 0, and paintFrame counts it to 20 before
     * leaving the scope.
     */
    private static int shotTimer;
    /**
     * Set when the timer runs out; paintFrame then loads the next level, or finishes the game
     * after level 13.
     */
    static boolean levelEnded;
    private static int lastLevel;
    static int level;
    /**
     * loadLevel sets it true, which stops the countdown until it is cleared.
     */
    static boolean timerDisabled;
    /**
     * Aim cursor drawn in state 1: aimIdle when a throw is possible, and aimFire when moveCursor
     * finds the cursor blocked.
     */
    private static AimSprite currentAim;
    private static AimSprite aimIdle;
    private static AimSprite aimFire;
    /**
     * Aim point in world pixels, used for the grenade path in state 1 and for the scope in state
     * 2.
     */
    static int cursorX;
    static int cursorY;
    /**
     * True when the cursor lies outside the hero's box and the trigger test fails, which is what a
     * grenade throw requires. moveCursor and isOutsideHeroBox recompute it, and arrow presses in
     * the scope clear it.
     */
    static boolean inHeroRange;
    private static TextDialog dialog;
    /**
     * Twenty strings filled in loadData from the first 80 decrypted bytes, then transformed by
     * decodeText, one per splash paint. checkA0 to checkA2 hash entries 18 and 9.
     */
    private static String[] checkStrings;
    /**
     * Raw resource bytes read in the static block. loadData swaps them for the decrypted payload
     * and then sets the field to null.
     */
    private static byte[] data;
    private int decodedCount = 0;
    /**
     * Splash frame length in milliseconds. With splashTime at 2048, the splash lasts 32 counted
     * frames.
     */
    private int frameDelay;
    private long splashTime;
    /**
     * Splash time accumulated in frameDelay steps; the checkA methods subtract it from the hash.
     */
    private static long elapsed;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * The first byte that decryptData requires in the packed data.
     */
    private byte formatVersion = 2;
    /**
     * Stream cipher state: a 256-byte permutation plus two indexes, set by decodeKeyState and
     * advanced by cipherCrypt.
     */
    private final byte[] cipherState = new byte[256];
    private int cipherI;
    private int cipherJ;
    /**
     * Running digest: five 32-bit words, the message length in bits, a 64-byte partial block and
     * an 80-word schedule, all set by resetDigest.
     */
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    private long digestLength;
    private int bufferFill;
    private byte[] buffer;
    private int[] schedule;
    /**
     * 0 until the splash loop ends. Until it reaches 1, currentMillis returns 0, openResource and
     * currentDisplay return null, and paint draws the splash.
     */
    private static int started;
    /**
     * Stored values compared by the checkA methods. Since these fields are private, only
     * checkValue9 (in checkA2) and checkValue18 (in checkA0 and checkA1) are ever read.
     */
    private static int checkValue0 = -659906940;
    private static long checkValue1 = 456141970L;
    private static int checkValue2 = -1882539868;
    private static long checkValue3 = -1484669029L;
    private static int checkValue4 = 1771883281;
    private static long checkValue5 = -675789054L;
    private static int checkValue6 = 19526;
    private static long checkValue7 = 1779230842L;
    private static int checkValue8 = 1331572579;
    private static long checkValue9 = 1779230842L;
    private static int checkValue10 = 19526;
    private static long checkValue11 = 2000126592L;
    private static int checkValue12 = 1788025160;
    private static long checkValue13 = -1531294774L;
    private static int checkValue14 = -3220162;
    private static long checkValue15 = -675789054L;
    private static int checkValue16 = 456141970;
    private static long checkValue17 = 3173050L;
    private static int checkValue18 = 154875313;
    private static long checkValue19 = 145522070L;

    static {
        // Sized for the 20 ints that loadData reads from the first 80 payload bytes.
        checkStrings = new String[20];
        // Fixed 1925-byte buffer. The resource is read into it with a single read call, which may
        // fill fewer bytes than the buffer holds.
        data = new byte[1925];
        started = 0;
        entities = new Actor[50];
        entityCount = 0;
        trapList = new Vector();
        medkitList = new Vector();
        visibleList = new Vector();
        // The conversation tables are built once here; loadLevel only points levelTexts and
        // levelSpeakers at the set for the current level.
        level0Texts = new String[][] { { "YURI!YURI! I am SOAP, have reached the destination, the deployment task.",
                "SOAP! Our intelligence said, this area has a sign of activity of suspicious persons, your task is to conduct in-depth search. Note that the arrow keys to control the direction of activities, \"5\" key shot, to cross bunker dive, you can block the enemy's bullets, and then press the arrow keys to able to cross bunker as well.",
                "OK, got it." },
                { "Picks up the grenade, press the \"*\" key to bring up that line, after the target, press OK key to throw out. You can blow up the enemy oil barrels, heavy machine guns and other weapons, and can also cause damage to the enemy by granade." },
                { "Sleeping enemy won't attack you. Near them press OK/5 button to kill them silently. If there are multiple enemies and their comparison in a close proximity, you can kill them in a row." },
                { "SOP! Grenade-throwing enemy. Grenade will cause a lot of harm to you, but don't worry, when a grenade close to you press the OK button, you can kick back to throwing grenades around. Note cool judgment time." },
                { "Pickup that medikit  to get extra life." },
                { "You have been locked by the sight of enemy snipers! You need to keep moving or hiding in bunkers to Dodge his attacks." },
                { "In front, there is a heavy machine gun, it's power is very high, use bunkers to avoid it, you can only use the grenade to kill machine gun enemy, air gun you should be able to use." },
                { "Sniper rifle bullets! Sniper rifle of your equipment can come in handy, near the bunkers by pressing \"#\" key to directly target the enemy sniper, in sight to target enemy head press OK key when placed." },
                { "This is the key to open the door.",
                "...... YURI, I think the enemies and equipment in the region over US intelligence, may be a group of armed terrorist organization, I will continue to investigate.",
                "Well, it can be quite dangerous, but behind the road......", "Understood! I will be careful.",
                "Well, you pay attention to your safety, we do not hesitate to contact." } };
        // Each row matches the level0Texts row with the same index and has one entry per line. The
        // value 0 or 1 picks the head, and startDialog shifts it left and adds 1 while the line
        // types out.
        level0Speakers = new int[][] { { 0, 1, 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1, 0, 1, 0, 1 } };
        level1Texts = new String[][] { { "SOAP! There's a few Advanced Soldiers with critical weapon. Be alart, don't wake them, take knife shot while sleeping." } };
        level1Speakers = new int[][] { { 1 } };
        level2Texts = new String[][] { { "Well, I smelled kinda of explosives. In front of me, this is mine?" },
                { "Patrol car?? OH SHIT! What are these people gonna do?",
                "I have a bad feeling after observing the action track of the car instantly. Obviously there's death waiting." },
                { "Blind alley??",
                "Above is a bomb, quickly take it before the car patrol back, go to right next door, place it and wait for the blast that will take attention." },
                { "The barracks!! How many enemies in there are?",
                "I'm not sure, just know that the enemy had been alerted. You see that shotgun bullet, pick it up, kill them all......",
                "Oh, so that's it??" } };
        level2Speakers = new int[][] { { 0 }, { 0, 1 }, { 0, 1 }, { 0, 1, 0 } };
        level3Texts = new String[][] { { "After dark, primeval forest is a terrorist, will there be someone?" },
                { "What was that?????" } };
        level3Speakers = new int[][] { { 0 }, { 0 } };
        level5Texts = new String[][] { { "YURI! I'm already deep into the enemy.",
                "This enemy is likely to be a terrorist organization \"black Viper\" a point, we knew nothing about this before, your job has changed----make a investigate that area!",
                "Understand, I will complete the task!" }, { "It will not be coming, right?" } };
        level5Speakers = new int[][] { { 0, 1, 0 }, { 0 } };
        level6Texts = new String[][] { { "What's this place? Is the waste of factories, is the place where terrorists manufacture weapons? YURI! YURI! ...... There is no signal. I think it's upto me now." } };
        level6Speakers = new int[][] { { 0 } };
        level8Texts = new String[][] { { "I seem to have exposed the whereabouts ... ... All tracking enemies must be destroyed." } };
        level8Speakers = new int[][] { { 0 } };
        level10Texts = new String[][] { { "How much further is it, and how long it would take away from here ... ..." } };
        level10Speakers = new int[][] { { 0 } };
        level11Texts = new String[][] { { "Maybe I have found export, but the area is still alive." } };
        level11Speakers = new int[][] { { 0 } };
        level13Texts = new String[][] { { "SOAP,SOAP!!", "YURI! Finally I'm able to contact with you!!",
                "Yes, report your coordinates. US special forces have been gathered in the vicinity. We've confirmed that there's a terrorist organization named \"Black Snake\" like a stronghold. Wiped out the group of enemy.",
                "Well, I ... ..." } };
        level13Speakers = new int[][] { { 1, 0, 1, 0 } };
        final String[] speakerNames = { "SOAP??", "YURI" };
        effects = new Vector(5, 1);
        sprites = new Vector();
        cameraPath = new int[4];
        cameraSpeed = 32;
        dialogWidth = 240;
        dialogHeight = 50;
        // (240 - 240) >> 1 gives 0 and (320 - 50) >> 1 gives 135, which centres the box on the
        // 240x320 screen.
        dialogX = (240 - dialogWidth) >> 1;
        dialogY = (320 - dialogHeight) >> 1;
        // The head box and the text area share a height of 44: the box height less 3 pixels above
        // and 3 below.
        headBoxWidth = textHeight = dialogHeight - 6;
        headBoxX = dialogX + 3;
        headBoxY = dialogY + 3;
        arrowOffsets = new int[] { 0, 1, 2, 3, 2, 1 };
        sniperAmmo = 0;
        bombCount = 0;
        shotgunAmmo = 0;
        grenadeCount = 0;
        gunAngles = new int[] { 13, 11, 9, 8, 10, 12, 14 };
        lastLevel = 13;
        level = 0;
        try {
            // "".getClass() resolves to String, so the path is looked up from the root of the jar.
            // Any exception, including a missing resource, is swallowed, and data keeps whatever
            // was read.
            final InputStream stream = "".getClass().getResourceAsStream("/_bb");
            stream.read(data);
            stream.close();
        }
        catch (Exception ex) {}
    }
    /**
     * Appends to entities without growing it, so a level can hold at most 50 units counting the
     * hero. loadLevel resets entityCount to 0 before spawning.
     */
    private static void addEntity(final Actor unit) {
        entities[entityCount] = unit;
        entityCount++;
    }
    /**
     * Sets state and prepares the cursor for the new mode; for modes other than 1 and 2 only the
     * field changes. In mode 1 the cursor starts on a corner of the hero box that moveCursor
     * tests, chosen by hero.targetX, and a path is computed from the hero's chest, 20 pixels above
     * his feet.
     */
    private static void setState(final int gameState) {
        if (state != gameState) {
            state = gameState;
        }
        switch (state) {
            case 1: {
                // With the hero at (100, 200), targetX 0 puts the cursor at (150, 130), the
                // top-right corner of the box spanning x 50 to 150 and y 130 to 230.
                switch (hero.targetX) {
                    case 0:
                        cursorX = hero.x + 50;
                        cursorY = hero.y - 70;
                        break;
                    case 1:
                        cursorX = hero.x - 50;
                        cursorY = hero.y + 30;
                        break;
                    case 2:
                        cursorX = hero.x - 50;
                        cursorY = hero.y - 70;
                        break;
                    case 3:
                        cursorX = hero.x + 50;
                        cursorY = hero.y + 30;
                        break;
                }
                // A throw is allowed at once, before any cursor move recomputes this flag.
                inHeroRange = true;
                Trajectory.computePath(hero.x, hero.y - 20, cursorX, cursorY);
                currentAim = aimIdle;
                return;
            }
            case 2: {
                currentAim = aimIdle;
                // The centre of the 240x320 view, in world pixels.
                cursorX = Camera.viewX + 120;
                cursorY = Camera.viewY + 160;
                break;
            }
        }
    }
    /**
     * Converts world coordinates to screen coordinates by subtracting the view. Anchor 33 is
     * HCENTER | BOTTOM, so the icon's bottom centre lands 5 pixels below (x, y).
     */
    public static void drawBoxIcon(final Graphics g, final int x, final int y) {
        MathUtil.setClip(g);
        g.drawImage(boxIcon, x - Camera.viewX, y + 5 - Camera.viewY, 33);
    }
    public static void drawSmallBoxIcon(final Graphics g, final int x, final int y) {
        MathUtil.setClip(g);
        g.drawImage(smallBoxIcon, x - Camera.viewX, y + 5 - Camera.viewY, 33);
    }
    /**
     * Appends to the end of sprites without sorting. paintFrame's merge assumes ascending y, so a
     * late object with a small y is drawn later than its depth alone would place it.
     */
    public static void addSprite(final SizedSprite object) {
        sprites.addElement(object);
    }
    /**
     * Loads the art shared by every level and builds the dialog, camera, hero and pools. It must
     * run before loadLevel, which relies on the pools and enemy animations being present.
     */
    public GameCanvas() {
        this.sniperAmmoPos = new int[2];
        this.shotgunAmmoPos = new int[2];
        this.sniperLockTicks = 18;
        this.scopeRange = 200;
        // (240 - 200) >> 1 = 20 and (320 - 200) >> 1 = 60; the bar and box below are centred the
        // same way.
        this.scopeMinX = (240 - this.scopeRange) >> 1;
        this.scopeMinY = (320 - this.scopeRange) >> 1;
        this.barWidth = 120;
        this.barHeight = 10;
        this.barX = (240 - this.barWidth) >> 1;
        this.barY = (320 - this.barHeight) >> 1;
        this.boxWidth = 30;
        this.boxHeight = 20;
        this.boxX = (240 - this.boxWidth) >> 1;
        this.boxY = (320 - this.boxHeight) >> 1;
        final int[] angleOrder = new int[] { 6, 4, 2, 1, 3, 5, 7 };
        GameCanvas.boxIcon = MathUtil.loadImage("/tmBig.io");
        MathUtil.setId(10);
        GameCanvas.smallBoxIcon = MathUtil.loadImage("/tmSmall.io");
        MathUtil.setId(12);
        this.qmImg0 = MathUtil.loadImage("/qm0.io");
        MathUtil.setId(13);
        this.qmImg1 = MathUtil.loadImage("/qm1.io");
        MathUtil.setId(15);
        this.tm1Img = MathUtil.loadImage("/tm1.io");
        MathUtil.setId(17);
        this.breakImg = MathUtil.loadImage("/break.io");
        MathUtil.setId(18);
        this.uiImg = MathUtil.loadImage("/ui.io");
        MathUtil.setId(20);
        this.head0Img = MathUtil.loadImage("/head0.io");
        MathUtil.setId(21);
        this.ui_c4Img = MathUtil.loadImage("/ui_c4.io");
        MathUtil.setId(22);
        this.shouleiIcon = MathUtil.loadImage("/ui_shoulei.io");
        MathUtil.setId(23);
        this.awpIcon = MathUtil.loadImage("/ui_awp.io");
        MathUtil.setId(24);
        this.sandanIcon = MathUtil.loadImage("/ui_sandan.io");
        MathUtil.setId(25);
        this.buqiangIcon = MathUtil.loadImage("/ui_buqiang.io");
        MathUtil.setId(26);
        GameCanvas.knifeImg = MathUtil.loadImage("/knife.io");
        GameCanvas.notKnifeImg = MathUtil.loadImage("/notKnife.io");
        MathUtil.setId(27);
        // The cartoon is loaded and stored first, then its frames are read from the matching
        // package.
        GameCanvas.bombFrames = Cartoon.loadImages(GameCanvas.bombCartoon = Cartoon.load("/bomb.ct"), "/bomb.pkg");
        MathUtil.setId(28);
        GameCanvas.holeFrames = Cartoon.loadImages(GameCanvas.holeCartoon = Cartoon.load("/hole.ct"), "/hole.pkg");
        MathUtil.setId(29);
        GameCanvas.headSprite = new HeadSprite("/head.ct", "/head.pkg");
        // headState starts at -1, so setting 0 here starts the animation from its first step.
        GameCanvas.headSprite.setHeadState(0);
        // Bottom centre of the head box: 3 + 44 / 2 = 25 across and 138 + 44 = 182 down.
        GameCanvas.headSprite.x = GameCanvas.headBoxX + GameCanvas.headBoxWidth / 2;
        GameCanvas.headSprite.y = GameCanvas.headBoxY + GameCanvas.textHeight;
        GameCanvas.dialog = new TextDialog();
        GameCanvas.camera = new Camera();
        GameCanvas.hero = new Player("/hero.ct", "/hero.pkg");
        MathUtil.setId(30);
        GameCanvas.enemyFrames = Cartoon.loadImages(GameCanvas.enemyCartoon = Cartoon.load("/enemy.ct"), "/enemy.pkg");
        MathUtil.setId(35);
        GameCanvas.explosionFrames = Cartoon.loadImages(GameCanvas.explosionCartoon = Cartoon.load("/shouleibaozha.ct"), "/shouleibaozha.pkg");
        MathUtil.setId(40);
        GameCanvas.enemy1Frames = Cartoon.loadImages(GameCanvas.enemy1Cartoon = Cartoon.load("/enemy1.ct"), "/enemy1.pkg");
        MathUtil.setId(41);
        GameCanvas.enemy2Frames = Cartoon.loadImages(GameCanvas.enemy2Cartoon = Cartoon.load("/enemy2.ct"), "/enemy2.pkg");
        MathUtil.setId(42);
        GameCanvas.shouleiFrames = Cartoon.loadImages(GameCanvas.shouleiCartoon = Cartoon.load("/shoulei.ct"), "/shoulei.pkg");
        MathUtil.setId(43);
        GameCanvas.bulletFrames = Cartoon.loadImages(GameCanvas.bulletCartoon = Cartoon.load("/zidanhuichen.ct"), "/zidanhuichen.pkg");
        MathUtil.setId(44);
        GameCanvas.aimIdle = new AimSprite("/zhunxin.ct", "/zhunxin.pkg");
        // The two aims share one cartoon but load different image packages.
        GameCanvas.aimFire = new AimSprite("/zhunxin.ct", "/zhunxin1.pkg");
        GameCanvas.aimIdle.setFrame(0);
        GameCanvas.aimFire.setFrame(1);
        // The pools are built after their cartoons have loaded, since every slot takes the shared
        // cartoon and frames.
        this.initBulletPool(30);
        MathUtil.setId(45);
        this.initHolePool(6);
        this.fivePanelImg = MathUtil.loadImage("/fivePanel.io");
        MathUtil.setId(46);
        this.fiveSJImg = MathUtil.loadImage("/fiveSJ.io");
        MathUtil.setId(47);
        this.poundPanelImg = MathUtil.loadImage("/poundPanel.io");
        MathUtil.setId(48);
        this.poundSJImg = MathUtil.loadImage("/poundSJ.io");
        MathUtil.setId(49);
    }
    /**
     * Reuses the first free bullet slot and restarts its animation in state 0; when all 30 slots
     * are busy the call does nothing. paintFrame returns a slot to -1 once its animation is done.
     */
    public static void spawnBullet(final int x, final int y) {
        for (int i = 0; i < GameCanvas.bulletPool.length; ++i) {
            if (GameCanvas.bulletPool[i].bulletState == -1) {
                final BulletSprite bulletSprite = GameCanvas.bulletPool[i];
                bulletSprite.setBulletState(0);
                bulletSprite.x = x;
                bulletSprite.y = y;
                return;
            }
        }
    }
    /**
     * Every slot shares the same cartoon and frame set.
     */
    private void initBulletPool(final int size) {
        GameCanvas.bulletPool = new BulletSprite[size];
        for (int i = 0; i < GameCanvas.bulletPool.length; ++i) {
            GameCanvas.bulletPool[i] = new BulletSprite(GameCanvas.bulletCartoon, GameCanvas.bulletFrames);
        }
    }
    /**
     * Same pooling for the 6 holes. paintFrame runs a hole through states 0 and 1 before freeing
     * its slot.
     */
    public static void spawnHole(final int x, final int y) {
        for (int i = 0; i < GameCanvas.holePool.length; ++i) {
            if (GameCanvas.holePool[i].holeState == -1) {
                final HoleSprite holeSprite = GameCanvas.holePool[i];
                holeSprite.setHoleState(0);
                holeSprite.x = x;
                holeSprite.y = y;
                return;
            }
        }
    }
    private void initHolePool(final int size) {
        GameCanvas.holePool = new HoleSprite[size];
        for (int i = 0; i < GameCanvas.holePool.length; ++i) {
            GameCanvas.holePool[i] = new HoleSprite(GameCanvas.holeCartoon, GameCanvas.holeFrames);
        }
    }
    /**
     * Starts a straight pan from the current view to the given view corner, which paintFrame moves
     * by cameraSpeed pixels per frame. For a pan from (0, 0) to (100, 40), pathHorizontal is true
     * because 100 > 40.
     */
    public static void setTargetPoint(final int x, final int y) {
        GameCanvas.cameraMoving = true;
        GameCanvas.cameraPath[0] = Camera.viewX;
        GameCanvas.cameraPath[1] = Camera.viewY;
        GameCanvas.cameraPath[2] = x;
        GameCanvas.cameraPath[3] = y;
        GameCanvas.pathHorizontal = (Math.abs(GameCanvas.cameraPath[0] - GameCanvas.cameraPath[2]) > Math.abs(GameCanvas.cameraPath[1] - GameCanvas.cameraPath[3]));
    }
    /**
     * Runs one game frame in a fixed order. It builds and sorts the marker candidates, pans or
     * updates the hero, and takes pickups. It then draws the background, holes, depth-ordered
     * units and objects, bullets and grenade effects. The overlays come last because later drawing
     * lands on top: sniper sight, aim or scope, markers, bomb bars, gun prompt, dialog and HUD,
     * followed by the timer.
     */
    public final void paintFrame(final Graphics g) {
        // While paused, nothing is updated or drawn.
        if (MathUtil.paused) {
            return;
        }
        GameCanvas.visibleList.removeAllElements();
        // Markers are skipped during dialogs and while hero.targetY is 10, which leaves
        // visibleList empty.
        if (GameCanvas.state != 4 && GameCanvas.hero.targetY != 10) {
            for (int i = 0; i < GameCanvas.entityCount; ++i) {
                // touchesUnit decides which units get a marker; the hero himself is excluded.
                if (GameCanvas.entities[i] != GameCanvas.hero && GameCanvas.hero.touchesUnit(GameCanvas.entities[i])) {
                    GameCanvas.visibleList.addElement(GameCanvas.entities[i]);
                }
            }
            for (int i = GameCanvas.trapList.size() - 1; i >= 0; --i) {
                // Only traps with state 0 are candidates. They are tested at a point 20 pixels
                // above their base.
                if ((GameCanvas.currentTrap = (Monster)GameCanvas.trapList.elementAt(i)).state == 0 && GameCanvas.hero.hitTestRect(GameCanvas.currentTrap.x, GameCanvas.currentTrap.y - 20, 1, 1)) {
                    GameCanvas.visibleList.addElement(GameCanvas.currentTrap);
                }
            }
            // order marked targets by distance to the hero
            this.sorted = false;
            // Bubble sort by Manhattan distance to the hero, nearest first. Only the first
            // activeCount entries get a marker, so the order decides which targets are marked.
            while (!this.sorted) {
                this.sorted = true;
                for (int i = 0; i < GameCanvas.visibleList.size() - 1; ++i) {
                    final Sprite first = (Sprite)GameCanvas.visibleList.elementAt(i);
                    final Sprite second = (Sprite)GameCanvas.visibleList.elementAt(i + 1);
                    if (Math.abs(first.x - GameCanvas.hero.x) + Math.abs(first.y - GameCanvas.hero.y) > Math.abs(second.x - GameCanvas.hero.x) + Math.abs(second.y - GameCanvas.hero.y)) {
                        this.sorted = false;
                        this.swapSprite = first;
                        GameCanvas.visibleList.setElementAt(second, i);
                        GameCanvas.visibleList.setElementAt(this.swapSprite, i + 1);
                    }
                }
            }
        }
        // During a pan the hero is not updated, and handleKey ignores input.
        if (GameCanvas.cameraMoving) {
            if (GameCanvas.pathHorizontal) {
                if (GameCanvas.cameraPath[0] > GameCanvas.cameraPath[2]) {
                    Camera.viewX -= GameCanvas.cameraSpeed;
                    // The slope is scaled by 1000 to keep integer precision. For a pan from (0, 0)
                    // to (100, 40) the slope is 40 * 1000 / 100 = 400, so at viewX 32 viewY
                    // becomes 400 * 32 / 1000 = 12.
                    Camera.viewY = (GameCanvas.cameraPath[3] - GameCanvas.cameraPath[1]) * 1000 / (GameCanvas.cameraPath[2] - GameCanvas.cameraPath[0]) * (Camera.viewX - GameCanvas.cameraPath[0]) / 1000 + GameCanvas.cameraPath[1];
                    // The last step can overshoot, so the view snaps to the exact end and the pan
                    // stops.
                    if (Camera.viewX <= GameCanvas.cameraPath[2]) {
                        Camera.viewX = GameCanvas.cameraPath[2];
                        Camera.viewY = GameCanvas.cameraPath[3];
                        GameCanvas.cameraMoving = false;
                    }
                }
                else if (GameCanvas.cameraPath[0] < GameCanvas.cameraPath[2]) {
                    Camera.viewX += GameCanvas.cameraSpeed;
                    Camera.viewY = (GameCanvas.cameraPath[3] - GameCanvas.cameraPath[1]) * 1000 / (GameCanvas.cameraPath[2] - GameCanvas.cameraPath[0]) * (Camera.viewX - GameCanvas.cameraPath[0]) / 1000 + GameCanvas.cameraPath[1];
                    if (Camera.viewX >= GameCanvas.cameraPath[2]) {
                        Camera.viewX = GameCanvas.cameraPath[2];
                        Camera.viewY = GameCanvas.cameraPath[3];
                        GameCanvas.cameraMoving = false;
                    }
                }
            }
            else if (GameCanvas.cameraPath[1] > GameCanvas.cameraPath[3]) {
                Camera.viewY -= GameCanvas.cameraSpeed;
                // Vertical pans derive x from y, multiplying before dividing. A pan from (0, 0) to
                // (30, 100) at viewY 32 gives 32 * 30 * 1000 / 100 / 1000 = 9.
                Camera.viewX = (Camera.viewY - GameCanvas.cameraPath[1]) * (GameCanvas.cameraPath[2] - GameCanvas.cameraPath[0]) * 1000 / (GameCanvas.cameraPath[3] - GameCanvas.cameraPath[1]) / 1000 + GameCanvas.cameraPath[0];
                if (Camera.viewY <= GameCanvas.cameraPath[3]) {
                    Camera.viewX = GameCanvas.cameraPath[2];
                    Camera.viewY = GameCanvas.cameraPath[3];
                    GameCanvas.cameraMoving = false;
                }
            }
            else if (GameCanvas.cameraPath[1] < GameCanvas.cameraPath[3]) {
                Camera.viewY += GameCanvas.cameraSpeed;
                Camera.viewX = (Camera.viewY - GameCanvas.cameraPath[1]) * (GameCanvas.cameraPath[2] - GameCanvas.cameraPath[0]) * 1000 / (GameCanvas.cameraPath[3] - GameCanvas.cameraPath[1]) / 1000 + GameCanvas.cameraPath[0];
                if (Camera.viewY >= GameCanvas.cameraPath[3]) {
                    Camera.viewX = GameCanvas.cameraPath[2];
                    Camera.viewY = GameCanvas.cameraPath[3];
                    GameCanvas.cameraMoving = false;
                }
            }
            // While the camera moves, the cursor jitters by up to 10 pixels around the screen
            // centre.
            GameCanvas.cursorX = Camera.viewX + 120 + MathUtil.randomInt(-10, 10);
            GameCanvas.cursorY = Camera.viewY + 160 + MathUtil.randomInt(-10, 10);
        }
        else {
            GameCanvas.hero.update();
        }
        // Walks sprites from the end so that removing index i does not skip an unvisited element.
        // Only objects with pad 1 are pickups, and the label lets a locked key end the scan early.
        pickup:
        for (int i = GameCanvas.sprites.size() - 1; i >= 0; --i) {
            final SizedSprite object = (SizedSprite)GameCanvas.sprites.elementAt(i);
            if (object.pad == 1) {
                this.pickedSprite = (Pickup)object;
                if (GameCanvas.hero.hitsTarget(this.pickedSprite)) {
                    switch (((Pickup)object).kind) {
                        case 0: {
                            // Refills the bar drawn from duration at the bottom left, which is
                            // full at 100.
                            GameCanvas.hero.duration = 100;
                            break;
                        }
                        case 1: {
                            ++GameCanvas.grenadeCount;
                            break;
                        }
                        case 2: {
                            // A locked key stays on the ground and ends the pickup scan for this
                            // frame, so pickups earlier in the list wait until the next frame.
                            if (GameCanvas.keyUnlocked) {
                                // Centres trapTarget on the 240x320 screen, clamped at the map's
                                // top-left corner: a target at (100, 500) gives the view (0, 340).
                                final int x = GameCanvas.trapTarget.x - 120;
                                final int y = GameCanvas.trapTarget.y - 160;
                                setTargetPoint(x < 0 ? 0 : x, y < 0 ? 0 : y);
                                GameCanvas.state = 3;
                                GameCanvas.hero.setState(0);
                                GameCanvas.restartRequested = true;
                                break;
                            }
                            break pickup;
                        }
                        case 3: {
                            GameCanvas.shotgunAmmo += 100;
                            // Raises the marker limit to hero.lives and cancels any pending
                            // shotgun respawn.
                            GameCanvas.hero.activeCount = GameCanvas.hero.lives;
                            GameCanvas.spawnPending = false;
                            break;
                        }
                        case 4: {
                            ++GameCanvas.sniperAmmo;
                            break;
                        }
                        case 5: {
                            ++GameCanvas.bombCount;
                            break;
                        }
                        case 6: {
                            if (!GameCanvas.medkitList.isEmpty()) {
                                // Every medkit gadget in the level changes state, not just the
                                // nearest one.
                                for (int j = GameCanvas.medkitList.size() - 1; j >= 0; --j) {
                                    ((Monster)GameCanvas.medkitList.elementAt(j)).setState(2);
                                }
                            }
                            break;
                        }
                    }
                    // Reached for every kind except a locked key.
                    GameCanvas.sprites.removeElementAt(i);
                }
            }
        }
        // The map is drawn first so that holes, units and objects sit on top of it.
        GameCanvas.camera.paint(g);
        for (int i = 0; i < GameCanvas.holePool.length; ++i) {
            // A hole plays state 0 to its end, then state 1, then frees its slot.
            if (GameCanvas.holePool[i].holeState != -1) {
                final HoleSprite hole = GameCanvas.holePool[i];
                hole.drawFrame(g, false);
                if (hole.holeState == 0) {
                    if (hole.done) {
                        hole.setHoleState(1);
                    }
                }
                else if (hole.holeState == 1 && hole.done) {
                    hole.holeState = -1;
                }
            }
        }
        // Units update before the depth sort, so the sort uses their new positions.
        for (int i = 0; i < GameCanvas.entityCount; ++i) {
            if (GameCanvas.entities[i] != GameCanvas.hero) {
                GameCanvas.entities[i].update();
            }
        }
        // sort entities by descending y
        final int last = GameCanvas.entityCount - 1;
        // Bubble sort into descending y that exits early when a pass swaps nothing. Slot 0 ends up
        // with the largest y and the last slot with the smallest.
        for (int i = 0; i < last; ++i) {
            this.swapped = false;
            for (int j = 0; j < last; ++j) {
                if (GameCanvas.entities[j].y < GameCanvas.entities[j + 1].y) {
                    this.swapped = true;
                    final Actor unit = GameCanvas.entities[j];
                    GameCanvas.entities[j] = GameCanvas.entities[j + 1];
                    GameCanvas.entities[j + 1] = unit;
                }
            }
            if (!this.swapped) {
                break;
            }
        }
        // Alert spreading is O(n²). A unit whose point 20 pixels above its feet falls inside
        // another unit's 140x140 box alerts both, and the hero is excluded. The box spans x-85
        // to x+55 and y-90 to y+50.
        for (int i = 0; i < GameCanvas.entityCount; ++i) {
            if (GameCanvas.entities[i] != GameCanvas.hero) {
                this.checkedUnit = GameCanvas.entities[i];
                for (int j = 0; j < GameCanvas.entityCount; ++j) {
                    this.otherUnit = GameCanvas.entities[j];
                    if (this.otherUnit != GameCanvas.hero && this.otherUnit != this.checkedUnit && MathUtil.intersects(this.checkedUnit.x, this.checkedUnit.y - 20, 1, 1, this.otherUnit.x - 15 - 70, this.otherUnit.y - 20 - 70, 140, 140)) {
                        this.checkedUnit.dead = true;
                        this.otherUnit.dead = true;
                    }
                }
            }
        }
        // draw objects and entities interleaved by depth
        this.drawIndex = GameCanvas.entityCount - 1;
        int objectIndex = 0;
        while (objectIndex < GameCanvas.sprites.size()) {
            this.currentObject = (SizedSprite)GameCanvas.sprites.elementAt(objectIndex);
            if (this.drawIndex < 0) {
                this.currentObject.paint(g);
                ++objectIndex;
                continue;
            }
            if (this.currentObject.y < GameCanvas.entities[this.drawIndex].y) {
                this.currentObject.paint(g);
                ++objectIndex;
                continue;
            }
            if (this.currentObject.y == GameCanvas.entities[this.drawIndex].y && this.currentObject.x < GameCanvas.entities[this.drawIndex].x) {
                this.currentObject.paint(g);
                ++objectIndex;
                continue;
            }
            // A hero flagged landed is skipped here and drawn last, above everything.
            if (!GameCanvas.hero.landed || GameCanvas.entities[this.drawIndex] != GameCanvas.hero) {
                GameCanvas.entities[this.drawIndex].render(g);
            }
            --this.drawIndex;
        }
        // Entities lower than every object still need drawing. drawIndex counts down, so indexes
        // 0..drawIndex are the ones left, drawn from the farthest.
        if (this.drawIndex >= 0) {
            for (int i = this.drawIndex; i >= 0; --i) {
                if (!GameCanvas.hero.landed || GameCanvas.entities[i] != GameCanvas.hero) {
                    GameCanvas.entities[i].render(g);
                }
            }
        }
        // Drawn after every unit and object so that the hero sits on top.
        if (GameCanvas.hero.landed) {
            GameCanvas.hero.render(g);
        }
        if (GameCanvas.extraGadget != null) {
            GameCanvas.extraGadget.paint(g);
        }
        // Bullets are drawn above units and objects, and a slot is freed once its animation
        // finishes.
        for (int i = 0; i < GameCanvas.bulletPool.length; ++i) {
            if (GameCanvas.bulletPool[i].bulletState != -1) {
                final BulletSprite bullet = GameCanvas.bulletPool[i];
                bullet.drawFrame(g, false);
                if (bullet.done) {
                    bullet.bulletState = -1;
                }
            }
        }
        if (!GameCanvas.effects.isEmpty()) {
            for (int i = 0; i < GameCanvas.effects.size(); ++i) {
                // Each grenade runs a small state machine: mode 0 flies forward along
                // levelPositions, mode 2 flies back along it in steps of 2, and mode 1 plays the
                // blast and applies damage.
                final Cutscene grenade = (Cutscene)GameCanvas.effects.elementAt(i);
                if (!grenade.paused) {
                    if (grenade.mode == 0) {
                        // Three wind-up frames, after which the flight starts from path point 2.
                        if (grenade.phase < 3) {
                            ++grenade.phase;
                            if (grenade.phase == 3) {
                                grenade.level = 2;
                                grenade.x = grenade.levelPositions[grenade.level][0];
                                grenade.y = grenade.levelPositions[grenade.level][1];
                            }
                        }
                        else {
                            // Each flight frame spawns a trail effect at the old position, draws
                            // the trail and moves to the next path point. When the point index
                            // reaches levelCount, the blast starts with flash position 0.
                            grenade.spawnEffect(grenade.x, grenade.y);
                            for (int j = 0; j < grenade.effects.length; ++j) {
                                grenade.effects[j].draw(g);
                            }
                            grenade.x = grenade.levelPositions[grenade.level][0];
                            grenade.y = grenade.levelPositions[grenade.level][1];
                            grenade.drawFrame(g, false);
                            ++grenade.level;
                            if (grenade.level == grenade.levelCount) {
                                MathUtil.playSound(3);
                                grenade.flashTimer.setPosition(0);
                                grenade.mode = 1;
                            }
                        }
                    }
                    else if (grenade.mode == 1) {
                        final Cutscene.LevelTracker blast = grenade.flashTimer;
                        blast.drawFrame(g, false);
                        // Damage is applied only on blast frames that carry a box 0. offsets
                        // receives that box, and its four values are passed as the rectangle to
                        // every hit test below.
                        if (blast.boxCount(0) != 0) {
                            blast.getBox(0, 0, grenade.offsets);
                            for (int j = 0; j < GameCanvas.entityCount; ++j) {
                                if (GameCanvas.entities[j].testRect(1, grenade.offsets[0], grenade.offsets[1], grenade.offsets[2], grenade.offsets[3])) {
                                    // Units whose box 1 overlaps the blast receive event 50.
                                    GameCanvas.entities[j].onEvent(50);
                                }
                            }
                            if (!GameCanvas.trapList.isEmpty()) {
                                for (int j = GameCanvas.trapList.size() - 1; j >= 0; --j) {
                                    // Traps are only flagged alerted here; their own update
                                    // reacts to the flag.
                                    if ((GameCanvas.currentTrap = (Monster)GameCanvas.trapList.elementAt(j)).testRect(1, grenade.offsets[0], grenade.offsets[1], grenade.offsets[2], grenade.offsets[3]) && !GameCanvas.currentTrap.alerted) {
                                        GameCanvas.currentTrap.alerted = true;
                                    }
                                }
                            }
                            // A gun in state 0 is skipped. Below state 8 the blast only resets the
                            // gun. At 8 or more, the states handleKey sets from gunAngles while
                            // the gun is taken, the hero is put back to mode 1 and takes event
                            // 100.
                            if (GameCanvas.mountedGun != null && GameCanvas.mountedGun.getState() != 0) {
                                if (GameCanvas.mountedGun.getState() < 8 && GameCanvas.mountedGun.testRect(2, grenade.offsets[0], grenade.offsets[1], grenade.offsets[2], grenade.offsets[3])) {
                                    GameCanvas.mountedGun.setState(0);
                                }
                                if (GameCanvas.mountedGun.getState() >= 8 && GameCanvas.mountedGun.testRect(2, grenade.offsets[0], grenade.offsets[1], grenade.offsets[2], grenade.offsets[3])) {
                                    GameCanvas.hero.setMode(1);
                                    GameCanvas.mountedGun.setState(0);
                                    GameCanvas.hero.onEvent(100);
                                }
                            }
                        }
                        // When the blast ends the grenade is paused, which marks it for removal
                        // below, and its trail effects are ended.
                        if (grenade.flashTimer.done) {
                            grenade.paused = true;
                            grenade.mode = 0;
                            for (int j = 0; j < grenade.effects.length; ++j) {
                                grenade.effects[j].done = true;
                            }
                        }
                    }
                    else if (grenade.mode == 2) {
                        // Mode 2 draws three wind-up frames, with a sound on the third. It then
                        // walks the path backwards 2 points per frame and starts the blast at
                        // flash position 1 once the index drops to 0 or below.
                        if (grenade.phase < 3) {
                            ++grenade.phase;
                            grenade.drawFrame(g, false);
                            if (grenade.phase == 3) {
                                MathUtil.playSound(3);
                            }
                        }
                        else {
                            grenade.spawnEffect(grenade.x, grenade.y);
                            for (int j = 0; j < grenade.effects.length; ++j) {
                                grenade.effects[j].draw(g);
                            }
                            grenade.x = grenade.levelPositions[grenade.level][0];
                            grenade.y = grenade.levelPositions[grenade.level][1];
                            grenade.drawFrame(g, false);
                            grenade.level -= 2;
                            if (grenade.level <= 0) {
                                MathUtil.playSound(3);
                                grenade.flashTimer.setPosition(1);
                                grenade.mode = 1;
                            }
                        }
                    }
                }
            }
            // Removing at i shifts the next grenade into slot i, which this loop then skips; that
            // grenade is removed on a later frame.
            for (int i = 0; i < GameCanvas.effects.size(); ++i) {
                if (((Cutscene)GameCanvas.effects.elementAt(i)).paused) {
                    GameCanvas.effects.removeElementAt(i);
                }
            }
        }
        // The sniper sight runs only when the level has enemySniper, outside the scope and dialog
        // states, with no pan active and the gadget not in state 6.
        if (GameCanvas.enemySniper != null && GameCanvas.state != 2 && GameCanvas.state != 4 && !GameCanvas.cameraMoving && GameCanvas.enemySniper.getState() != 6) {
            // Hero targetY 3 or 12 is treated as cover: the sight is not drawn or moved, and the
            // countdown refills to 18.
            if (GameCanvas.hero.targetY != 3 && GameCanvas.hero.targetY != 12) {
                // The lock zone is a 720x960 box centred on the gadget: x from x-360 and y from
                // y-480.
                if (!MathUtil.intersects(GameCanvas.hero.x, GameCanvas.hero.y - 20, 1, 1, GameCanvas.enemySniper.x - 240 - 120, GameCanvas.enemySniper.y - 320 - 160, 720, 960)) {
                    if (this.sniperLocked) {
                        this.sniperLocked = false;
                    }
                }
                else {
                    if (!this.sniperLocked) {
                        // A new lock starts 50 pixels below the hero's chest point, so it takes a
                        // few frames to climb onto him.
                        this.sniperLocked = true;
                        this.lockX = GameCanvas.hero.x;
                        this.lockY = GameCanvas.hero.y + 30;
                    }
                    MathUtil.setClip(g);
                    g.drawImage(this.juji1Img, this.lockX - Camera.viewX, this.lockY - Camera.viewY, 3);
                    g.setColor(0);
                    // the sight follows the hero, faster when farther away
                    if (this.lockX < GameCanvas.hero.x) {
                        // The step grows with distance: 1 pixel when up to 10 away, 2 up to 20, 3
                        // up to 30 and 4 beyond. A sight 25 pixels left of the hero moves 3 pixels
                        // this frame.
                        this.lockDistX = Math.abs(this.lockX - GameCanvas.hero.x);
                        if (this.lockDistX > 0 && this.lockDistX <= 10) {
                            ++this.lockX;
                        }
                        else if (this.lockDistX > 10 && this.lockDistX <= 20) {
                            this.lockX += 2;
                        }
                        else if (this.lockDistX > 20 && this.lockDistX <= 30) {
                            this.lockX += 3;
                        }
                        else if (this.lockDistX > 30) {
                            this.lockX += 4;
                        }
                    }
                    else if (this.lockX > GameCanvas.hero.x) {
                        this.lockDistX = Math.abs(this.lockX - GameCanvas.hero.x);
                        if (this.lockDistX > 0 && this.lockDistX <= 10) {
                            --this.lockX;
                        }
                        else if (this.lockDistX > 10 && this.lockDistX <= 20) {
                            this.lockX -= 2;
                        }
                        else if (this.lockDistX > 20 && this.lockDistX <= 30) {
                            this.lockX -= 3;
                        }
                        else if (this.lockDistX > 30) {
                            this.lockX -= 4;
                        }
                    }
                    // The vertical target is the hero's chest point, 20 pixels above his feet.
                    if (this.lockY < GameCanvas.hero.y - 20) {
                        this.lockDistY = Math.abs(this.lockY - (GameCanvas.hero.y - 20));
                        if (this.lockDistY > 0 && this.lockDistY <= 10) {
                            ++this.lockY;
                        }
                        else if (this.lockDistY > 10 && this.lockDistY <= 20) {
                            this.lockY += 2;
                        }
                        else if (this.lockDistY > 20 && this.lockDistY <= 30) {
                            this.lockY += 3;
                        }
                        else if (this.lockDistY > 30) {
                            this.lockY += 4;
                        }
                    }
                    else if (this.lockY > GameCanvas.hero.y - 20) {
                        this.lockDistY = Math.abs(this.lockY - (GameCanvas.hero.y - 20));
                        if (this.lockDistY > 0 && this.lockDistY <= 10) {
                            --this.lockY;
                        }
                        else if (this.lockDistY > 10 && this.lockDistY <= 20) {
                            this.lockY -= 2;
                        }
                        else if (this.lockDistY > 20 && this.lockDistY <= 30) {
                            this.lockY -= 3;
                        }
                        else if (this.lockDistY > 30) {
                            this.lockY -= 4;
                        }
                    }
                    // The count runs only while the sight lies in the 30x30 box above the hero's
                    // feet, and the number shown is the remaining ticks halved. At 0 the hero
                    // takes event 100. Only the cover branch or loadLevel refills a count of 0, so
                    // one lock lands one hit.
                    if (MathUtil.intersects(GameCanvas.hero.x - 15, GameCanvas.hero.y - 30, 30, 30, this.lockX, this.lockY, 1, 1)) {
                        MathUtil.drawDigits(g, this.lockX - 5 - Camera.viewX, this.lockY - 6 - Camera.viewY, String.valueOf(this.sniperLockTicks / 2));
                        if (this.sniperLockTicks > 0) {
                            --this.sniperLockTicks;
                            if (this.sniperLockTicks == 0) {
                                GameCanvas.hero.onEvent(100);
                            }
                        }
                    }
                    else if (this.sniperLockTicks > 0) {
                        this.sniperLockTicks = 18;
                    }
                }
            }
            else {
                this.sniperLockTicks = 18;
            }
        }
        // One arrow key acts per frame, checked in the order up, down, left, right. Each move
        // recomputes the throw path from the hero's chest and picks the aim frame for that
        // direction.
        if (GameCanvas.state == 1) {
            if (MathUtil.isUpKey()) {
                moveCursor(0, -5);
                Trajectory.computePath(GameCanvas.hero.x, GameCanvas.hero.y - 20, GameCanvas.cursorX, GameCanvas.cursorY);
                GameCanvas.currentAim.setFrame(1);
            }
            else if (MathUtil.isDownKey()) {
                moveCursor(0, 5);
                Trajectory.computePath(GameCanvas.hero.x, GameCanvas.hero.y - 20, GameCanvas.cursorX, GameCanvas.cursorY);
                GameCanvas.currentAim.setFrame(2);
            }
            else if (MathUtil.isLeftKey()) {
                moveCursor(-5, 0);
                Trajectory.computePath(GameCanvas.hero.x, GameCanvas.hero.y - 20, GameCanvas.cursorX, GameCanvas.cursorY);
                GameCanvas.currentAim.setFrame(3);
            }
            else if (MathUtil.isRightKey()) {
                moveCursor(5, 0);
                Trajectory.computePath(GameCanvas.hero.x, GameCanvas.hero.y - 20, GameCanvas.cursorX, GameCanvas.cursorY);
                GameCanvas.currentAim.setFrame(4);
            }
            else {
                GameCanvas.currentAim.setFrame(0);
            }
            GameCanvas.currentAim.x = GameCanvas.cursorX;
            GameCanvas.currentAim.y = GameCanvas.cursorY;
            GameCanvas.currentAim.drawFrame(g, false);
        }
        else if (GameCanvas.state == 2 && !GameCanvas.cameraMoving) {
            // In the scope the arrows shift the cursor without clamping; the sway step below pulls
            // it back inside the bounds.
            if (MathUtil.isUpKey()) {
                GameCanvas.inHeroRange = false;
                shiftCursor(0, -5);
            }
            else if (MathUtil.isDownKey()) {
                GameCanvas.inHeroRange = false;
                shiftCursor(0, 5);
            }
            else if (MathUtil.isLeftKey()) {
                GameCanvas.inHeroRange = false;
                shiftCursor(-5, 0);
            }
            else if (MathUtil.isRightKey()) {
                GameCanvas.inHeroRange = false;
                shiftCursor(5, 0);
            }
            MathUtil.setClip(g);
            // Centres the 118-pixel scope image on the cursor.
            this.scopeX = GameCanvas.cursorX - 59 - Camera.viewX;
            this.scopeY = GameCanvas.cursorY - 59 - Camera.viewY;
            // Twenty frames after a shot the scope closes and the camera pans back. The arguments
            // are read before setTargetPoint overwrites cameraPath, so the pan targets the view
            // saved when the scope opened.
            if (GameCanvas.shotTimer > -1 && ++GameCanvas.shotTimer >= 20) {
                GameCanvas.shotTimer = -1;
                setState(0);
                setTargetPoint(GameCanvas.cameraPath[0], GameCanvas.cameraPath[1]);
            }
            g.drawImage(this.juji0Img, this.scopeX, this.scopeY, 0);
            g.setColor(0);
            if (GameCanvas.shotTimer == -1) {
                // the scope sways randomly inside the screen
                if (this.swayTicks == 0) {
                    // Every 10 frames the drift is chosen again from randomInt(1, 3) for each
                    // axis, with a random sign.
                    this.swayX = MathUtil.randomInt(1, 3);
                    this.swayY = MathUtil.randomInt(1, 3);
                    this.swayFlip = MathUtil.chance(50);
                    if (this.swayFlip) {
                        this.swayX = -this.swayX;
                    }
                    this.swayFlip = MathUtil.chance(50);
                    if (this.swayFlip) {
                        this.swayY = -this.swayY;
                    }
                }
                GameCanvas.cursorX += this.swayX;
                GameCanvas.cursorY += this.swayY;
                // Each bound clamps the cursor and reverses motion on that axis, so the sight
                // bounces inside the 200x200 area in the middle of the screen.
                if (GameCanvas.cursorX < Camera.viewX + this.scopeMinX) {
                    GameCanvas.cursorX = Camera.viewX + this.scopeMinX;
                    this.swayX = -this.swayX;
                }
                if (GameCanvas.cursorX > Camera.viewX + (240 - this.scopeMinX)) {
                    GameCanvas.cursorX = Camera.viewX + (240 - this.scopeMinX);
                    this.swayX = -this.swayX;
                }
                if (GameCanvas.cursorY < Camera.viewY + this.scopeMinY) {
                    GameCanvas.cursorY = Camera.viewY + this.scopeMinY;
                    this.swayY = -this.swayY;
                }
                if (GameCanvas.cursorY > Camera.viewY + (320 - this.scopeMinY)) {
                    GameCanvas.cursorY = Camera.viewY + (320 - this.scopeMinY);
                    this.swayY = -this.swayY;
                }
                ++this.swayTicks;
                if (this.swayTicks == 10) {
                    this.swayTicks = 0;
                }
            }
            // Four black rectangles mask the screen outside the 118x118 scope image; a rectangle
            // is skipped when the scope reaches that edge.
            if (this.scopeY > 0) {
                g.fillRect(0, 0, 240, this.scopeY);
            }
            if (this.scopeY < 320 - 118) {
                g.fillRect(0, this.scopeY + 118, 240, 320 - (this.scopeY + 118));
            }
            if (this.scopeX > 0) {
                g.fillRect(0, 0, this.scopeX, 320);
            }
            if (this.scopeX < 240 - 118) {
                g.fillRect(this.scopeX + 118, 0, 240 - (this.scopeX + 118), 320);
            }
        }
        // blinkFrame flips between 0 and 1 once per frame while there are marker candidates.
        if (!GameCanvas.visibleList.isEmpty()) {
            ++this.blinkFrame;
            if (this.blinkFrame > 1) {
                this.blinkFrame = 0;
            }
            MathUtil.setClip(g);
            // At most activeCount markers are drawn, using the nearest-first order from the sort
            // above. The two marker images alternate every frame.
            for (int i = 0; i < GameCanvas.hero.activeCount && i < GameCanvas.visibleList.size(); ++i) {
                this.markedSprite = (Sprite)GameCanvas.visibleList.elementAt(i);
                final int markX = this.markedSprite.x;
                // Markers sit 20 pixels above the target's feet, the same point used for the trap
                // hit test.
                final int markY = this.markedSprite.y - 20;
                if (this.blinkFrame == 0) {
                    g.drawImage(this.qmImg0, markX - Camera.viewX, markY - Camera.viewY, 3);
                }
                else {
                    g.drawImage(this.qmImg1, markX - Camera.viewX, markY - Camera.viewY, 3);
                }
            }
        }
        // Planting fills the bar by 4 of its 120 pixels per frame, taking 30 frames. On the frame
        // after it fills, a bomb is used and a 40-frame countdown begins.
        if (GameCanvas.planting) {
            MathUtil.setClip(g);
            g.setColor(0);
            g.fillRect(this.barX, this.barY, this.barWidth, this.barHeight);
            g.setColor(16711680);
            // The fill width scales plantProgress to a percentage and back in integers: a progress
            // of 60 gives 60 * 100 / 120 = 50, then 50 * 120 / 100 = 60.
            g.fillRect(this.barX, this.barY, GameCanvas.plantProgress * 100 / this.barWidth * this.barWidth / 100, this.barHeight);
            g.setColor(16777215);
            g.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
            if (GameCanvas.plantProgress == this.barWidth) {
                --GameCanvas.bombCount;
                GameCanvas.planting = false;
                GameCanvas.bombArmed = true;
                this.bombTicks = 40;
            }
            else {
                GameCanvas.plantProgress += 4;
                // Clamping at 120 makes the equality test above succeed on the next frame.
                if (GameCanvas.plantProgress >= this.barWidth) {
                    GameCanvas.plantProgress = this.barWidth;
                }
            }
        }
        if (GameCanvas.bombArmed) {
            MathUtil.setClip(g);
            g.setColor(0);
            g.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            g.setColor(16711680);
            // The number is bombTicks halved, centred at x 120 and vertically inside the box.
            g.drawString(String.valueOf(this.bombTicks / 2), 120, this.boxY + (this.boxHeight - MathUtil.fontHeight()) / 2, 17);
            g.setColor(16777215);
            g.drawRect(this.boxX, this.boxY, this.boxWidth - 1, this.boxHeight - 1);
            --this.bombTicks;
            // bombTicks runs from 40 down to -1, so the sound and missionDone come 41 frames after
            // arming.
            if (this.bombTicks < 0) {
                MathUtil.playSound(9);
                GameCanvas.missionDone = true;
                GameCanvas.bombArmed = false;
            }
        }
        // Needs mountedGun to be set whenever Player.mode is non-zero. Both branches draw the
        // same text.
        if (Player.mode != 0) {
            MathUtil.setClip(g);
            g.setColor(0);
            g.fillRect(GameCanvas.mountedGun.x + GameCanvas.mountedGun.width - Camera.viewX, GameCanvas.mountedGun.y - GameCanvas.mountedGun.height - Camera.viewY, 50, 20);
            g.setColor(65280);
            if (Player.mode == 1) {
                g.drawString("Press #", GameCanvas.mountedGun.x + 25 + GameCanvas.mountedGun.width - Camera.viewX, GameCanvas.mountedGun.y - GameCanvas.mountedGun.height - Camera.viewY, 17);
            }
            else {
                g.drawString("Press #", GameCanvas.mountedGun.x + 25 + GameCanvas.mountedGun.width - Camera.viewX, GameCanvas.mountedGun.y - GameCanvas.mountedGun.height - Camera.viewY, 17);
            }
            g.setColor(16777215);
            g.drawRect(GameCanvas.mountedGun.x + GameCanvas.mountedGun.width - Camera.viewX, GameCanvas.mountedGun.y - GameCanvas.mountedGun.height - Camera.viewY, 49, 19);
        }
        // The dialog draws a black box, the animated head, the two key prompts under the box and
        // the typed text.
        if (GameCanvas.dialogOpen) {
            MathUtil.setClip(g);
            g.setColor(0);
            g.fillRect(GameCanvas.dialogX, GameCanvas.dialogY, GameCanvas.dialogWidth, GameCanvas.dialogHeight);
            g.setColor(16777215);
            g.drawRect(GameCanvas.dialogX, GameCanvas.dialogY, GameCanvas.dialogWidth - 1, GameCanvas.dialogHeight - 1);
            final Sprite head = GameCanvas.headSprite;
            Cartoon.draw(g, head.images, head.cartoon, head.frameNo(), head.x, head.y, head.flipped, false);
            head.done = head.animStep();
            MathUtil.setClip(g);
            // arrowFrame cycles from 0 to 5 to index arrowOffsets.
            ++this.arrowFrame;
            if (this.arrowFrame == GameCanvas.arrowOffsets.length) {
                this.arrowFrame = 0;
            }
            g.setColor(3355443);
            g.fillRect(189, GameCanvas.dialogY + GameCanvas.dialogHeight + 1, 50, 4);
            g.fillRect(189, GameCanvas.dialogY + GameCanvas.dialogHeight + 6, 50, 4);
            g.drawImage(this.poundPanelImg, 197, GameCanvas.dialogY + GameCanvas.dialogHeight + 1, 0);
            g.drawImage(this.poundSJImg, 205 + GameCanvas.arrowOffsets[this.arrowFrame], GameCanvas.dialogY + GameCanvas.dialogHeight + 2, 0);
            g.drawImage(this.fivePanelImg, 220, GameCanvas.dialogY + GameCanvas.dialogHeight + 1, 0);
            g.drawImage(this.fiveSJImg, 228 + GameCanvas.arrowOffsets[this.arrowFrame], GameCanvas.dialogY + GameCanvas.dialogHeight + 2, 0);
            final TextDialog textDialog = GameCanvas.dialog;
            g.setColor(16777214);
            // While typing, the lines before lineIndex on the current page are drawn in full. Once
            // typing ends, every line up to and including lineIndex is drawn, and the head
            // switches to the speaker's even state, speaker << 1.
            if (textDialog.typing) {
                for (int i = 0; i < textDialog.lineIndex; ++i) {
                    g.drawString(textDialog.lines[textDialog.page * textDialog.linesPerPage + i], textDialog.textX, textDialog.textY + i * MathUtil.fontHeight(), 0);
                }
            }
            else {
                GameCanvas.headSprite.setHeadState(GameCanvas.dialogSpeakers[GameCanvas.dialogIndex] << 1);
                for (int i = 0; i <= textDialog.lineIndex; ++i) {
                    g.drawString(textDialog.lines[textDialog.page * textDialog.linesPerPage + i], textDialog.textX, textDialog.textY + i * MathUtil.fontHeight(), 0);
                }
            }
            if (textDialog.typing) {
                // The current line is drawn up to charIndex characters, and charIndex grows by one
                // each frame.
                for (int i = 0; i < textDialog.lines[textDialog.page * textDialog.linesPerPage + textDialog.lineIndex].length(); ++i) {
                    g.drawString(textDialog.lines[textDialog.page * textDialog.linesPerPage + textDialog.lineIndex].substring(0, textDialog.charIndex), textDialog.textX, textDialog.textY + textDialog.lineIndex * MathUtil.fontHeight(), 0);
                }
                ++textDialog.charIndex;
                if (textDialog.charIndex > textDialog.lines[textDialog.page * textDialog.linesPerPage + textDialog.lineIndex].length()) {
                    if (textDialog.lineIndex + textDialog.page * textDialog.linesPerPage != textDialog.lines.length - 1 && textDialog.lineIndex < textDialog.linesPerPage - 1) {
                        textDialog.charIndex = 0;
                        ++textDialog.lineIndex;
                    }
                    else {
                        textDialog.typing = false;
                    }
                }
            }
        }
        MathUtil.setClip(g);
        // Anchor 36 is LEFT | BOTTOM, so the HUD strip sits at the bottom-left of the screen. Item
        // icons appear only when their count is above 0; the rifle icon and the energy out of 30
        // are drawn every frame.
        g.drawImage(this.uiImg, 0, 320, 36);
        if (GameCanvas.bombCount > 0) {
            g.drawImage(this.ui_c4Img, 71, 281, 0);
            MathUtil.drawDigits(g, 86, 287, String.valueOf(GameCanvas.bombCount));
        }
        if (GameCanvas.grenadeCount > 0) {
            g.drawImage(this.shouleiIcon, 47, 279, 0);
            MathUtil.drawDigits(g, 59, 285, String.valueOf(GameCanvas.grenadeCount));
        }
        if (GameCanvas.sniperAmmo > 0) {
            g.drawImage(this.awpIcon, 170, 272, 0);
            MathUtil.drawDigits(g, 211, 280, String.valueOf(GameCanvas.sniperAmmo));
        }
        g.drawImage(this.buqiangIcon, 98, 273, 0);
        MathUtil.drawFraction(g, 121, 286, String.valueOf(GameCanvas.hero.energy), String.valueOf(30));
        if (GameCanvas.shotgunAmmo > 0) {
            g.drawImage(this.sandanIcon, 136, 273, 0);
            MathUtil.drawDigits(g, 160, 288, String.valueOf(GameCanvas.shotgunAmmo));
        }
        g.drawImage(this.head0Img, 0, 320, 36);
        g.drawImage(this.breakImg, 0, 320, 36);
        g.setColor(3355443);
        g.fillRect(12, 315, 40, 5);
        // Red bar, 40 pixels wide at a full duration of 100: a duration of 50 gives 20 pixels.
        g.setColor(16711680);
        g.fillRect(12, 315, 40 * GameCanvas.hero.duration / 100, 5);
        g.setColor(0);
        g.drawRect(12, 315, 39, 4);
        g.setColor(3355443);
        g.fillRect(12, 310, 40, 5);
        // While warned, the upper bar grows with warnTicks out of startEnergy, and the hero is
        // reset when the two are equal. For example, warnTicks 15 of 30 gives 40 * 15 * 100 / 30 /
        // 100 = 20 pixels.
        if (Player.warned) {
            g.setColor(65535);
            g.fillRect(12, 310, 40 * Player.warnTicks * 100 / Player.startEnergy / 100, 5);
            if (Player.warnTicks == Player.startEnergy) {
                GameCanvas.hero.reset();
            }
        }
        g.setColor(0);
        g.drawRect(12, 310, 39, 4);
        if (GameCanvas.flashPending) {
            // A 4x4 grid of the 60x80 tile covers the 240x320 screen for one frame.
            for (int row = 0; row < 4; ++row) {
                for (int col = 0; col < 4; ++col) {
                    g.drawImage(this.tm1Img, col * 60, row * 80, 0);
                }
            }
            GameCanvas.flashPending = false;
        }
        // The timer runs only while it is enabled and non-zero, outside dialogs, and while
        // hero.targetY is not 10. It shows timeLeft / 10, so a start of 1000 first displays 99.
        if (!GameCanvas.timerDisabled && GameCanvas.timeLeft != 0 && GameCanvas.hero.targetY != 10 && GameCanvas.state != 4) {
            --GameCanvas.timeLeft;
            MathUtil.drawDigits(g, 5, 5, String.valueOf(GameCanvas.timeLeft / 10));
            if (GameCanvas.timeLeft == 0) {
                GameCanvas.levelEnded = true;
            }
            else if (GameCanvas.shotgunAmmo == 0 && GameCanvas.spawnPending) {
                GameCanvas.spawnPending = false;
                final Pickup item = new Pickup(GameCanvas.propCartoon3, GameCanvas.propFrames3, this.shotgunAmmoPos[0], this.shotgunAmmoPos[1], 3);
                GameCanvas.sprites.addElement(item);
            }
        }
        if (GameCanvas.levelEnded) {
            // Levels run from 0 to 13. Passing 13 keeps level at 13 and finishes the game instead
            // of loading another level.
            if (++GameCanvas.level > GameCanvas.lastLevel) {
                GameCanvas.level = GameCanvas.lastLevel;
                MathUtil.game.finishGame();
                return;
            }
            MathUtil.game.nextLevel();
        }
    }
    /**
     * Opens conversation index of the current level: it sets state 4, marks the conversation shown
     * and types its first line with the head in state (speaker << 1) + 1. The text starts at (50,
     * 138), is 44 pixels tall and wraps at 240 - 50 - 3 = 187 pixels. It needs levelTexts and
     * dialogShown, which loadLevel sets only on levels with dialog.
     */
    public static void startDialog(final int index) {
        GameCanvas.state = 4;
        GameCanvas.dialogOpen = true;
        GameCanvas.dialogShown[index] = true;
        GameCanvas.dialogIndex = 0;
        GameCanvas.dialogSpeakers = GameCanvas.levelSpeakers[index];
        GameCanvas.dialogLines = GameCanvas.levelTexts[index];
        GameCanvas.headSprite.setHeadState((GameCanvas.dialogSpeakers[GameCanvas.dialogIndex] << 1) + 1);
        GameCanvas.dialog.setText(GameCanvas.headBoxX + GameCanvas.headBoxWidth + 3, GameCanvas.headBoxY, GameCanvas.textHeight, MathUtil.wrapText(GameCanvas.dialogLines[0], 240 - (GameCanvas.headBoxX + GameCanvas.headBoxWidth + 3) - 3));
    }
    /**
     * Returns to normal play whatever mode was active before the dialog opened.
     */
    private static void endDialog() {
        GameCanvas.state = 0;
        GameCanvas.dialogOpen = false;
    }
    /**
     * The overlay is drawn at the end of the next paintFrame and then cleared.
     */
    public static void requestFlash() {
        GameCanvas.flashPending = true;
    }
    /**
     * Dispatches input for the current state, and does nothing during a camera pan. Keys that
     * switch mode clear MathUtil.pressedKeys so that the same press does not act again in the new
     * mode.
     */
    public final void handleKey() {
        if (GameCanvas.cameraMoving) {
            return;
        }
        switch (GameCanvas.state) {
            case 0: {
                // Grenade aiming needs at least one grenade and hero.targetY 0 or 3.
                if (MathUtil.isStarKey()) {
                    if (GameCanvas.grenadeCount == 0) {
                        return;
                    }
                    if (GameCanvas.hero.targetY == 0 || GameCanvas.hero.targetY == 3) {
                        MathUtil.pressedKeys = 0;
                        setState(1);
                    }
                }
                if (MathUtil.isPoundKey()) {
                    // Pound first toggles the mounted gun: mode 1 takes the gun at angle index 3,
                    // and mode 2 gives it up and resets the gun to state 0.
                    if (Player.mode == 1) {
                        GameCanvas.hero.setMode(2);
                        this.gunAngleIndex = 3;
                        GameCanvas.mountedGun.setState(GameCanvas.gunAngles[this.gunAngleIndex]);
                        return;
                    }
                    if (Player.mode == 2) {
                        GameCanvas.hero.setMode(1);
                        GameCanvas.mountedGun.setState(0);
                        return;
                    }
                    // Otherwise pound opens the scope, which needs sniper ammo and hero.targetY 3.
                    // The pan centres the screen on a point 32 pixels right of enemySniper and 160
                    // pixels above it, clamped at the map corner.
                    if (GameCanvas.sniperAmmo == 0) {
                        return;
                    }
                    if (GameCanvas.hero.targetY != 3) {
                        return;
                    }
                    if (GameCanvas.cameraMoving) {
                        return;
                    }
                    this.swayTicks = 0;
                    final int x = GameCanvas.enemySniper.x + 32 - 120;
                    final int y = GameCanvas.enemySniper.y - 160 - 160;
                    setTargetPoint(x < 0 ? 0 : x, y < 0 ? 0 : y);
                    setState(2);
                }
                // While the gun is taken, left and right step the angle index within 0 to 6 and
                // set the gun state from gunAngles.
                if (Player.mode == 2) {
                    if (MathUtil.isLeftKey()) {
                        if (this.gunAngleIndex > 0) {
                            --this.gunAngleIndex;
                            GameCanvas.mountedGun.setState(GameCanvas.gunAngles[this.gunAngleIndex]);
                            return;
                        }
                        break;
                    }
                    if (MathUtil.isRightKey() && this.gunAngleIndex < GameCanvas.gunAngles.length - 1) {
                        ++this.gunAngleIndex;
                        GameCanvas.mountedGun.setState(GameCanvas.gunAngles[this.gunAngleIndex]);
                        return;
                    }
                }
                break;
            }
            case 1: {
                if (MathUtil.isStarKey()) {
                    setState(0);
                    return;
                }
                // A throw needs the cursor outside the hero box. It spends a grenade, turns the
                // hero toward the cursor, sets him to state 6 and adds a mode 0 grenade. A blocked
                // throw plays sound 2 instead.
                if (MathUtil.isFireKey()) {
                    if (GameCanvas.inHeroRange) {
                        --GameCanvas.grenadeCount;
                        setState(0);
                        GameCanvas.hero.setDirection(directionToHero(GameCanvas.cursorX, GameCanvas.cursorY));
                        GameCanvas.hero.setState(6);
                        final Cutscene grenade = new Cutscene(GameCanvas.shouleiCartoon, GameCanvas.shouleiFrames, 0);
                        GameCanvas.effects.addElement(grenade);
                    }
                    else {
                        MathUtil.playSound(2);
                    }
                    MathUtil.pressedKeys = 0;
                    return;
                }
                break;
            }
            case 2: {
                // Input waits while the 20-frame shot delay runs.
                if (GameCanvas.shotTimer > -1) {
                    return;
                }
                if (MathUtil.isPoundKey()) {
                    setState(0);
                    setTargetPoint(GameCanvas.cameraPath[0], GameCanvas.cameraPath[1]);
                    return;
                }
                if (MathUtil.isFireKey()) {
                    // One round hits every non-hero unit whose box 1 contains the cursor point,
                    // and is also tested against enemySniper's box 0.
                    --GameCanvas.sniperAmmo;
                    for (int i = 0; i < GameCanvas.entityCount; ++i) {
                        if (GameCanvas.entities[i] != GameCanvas.hero && GameCanvas.entities[i].testRect(1, GameCanvas.cursorX, GameCanvas.cursorY, 1, 1)) {
                            GameCanvas.entities[i].onEvent(100);
                        }
                    }
                    if (GameCanvas.enemySniper != null) {
                        if (GameCanvas.enemySniper.testRect(0, GameCanvas.cursorX, GameCanvas.cursorY, 1, 1)) {
                            // A hit on enemySniper unlocks the key and sets the gadget to state 5;
                            // a miss puts a fresh sniper ammo pickup back at its map tile.
                            GameCanvas.keyUnlocked = true;
                            GameCanvas.enemySniper.setState(5);
                        }
                        else {
                            final Pickup item = new Pickup(GameCanvas.propCartoon4, GameCanvas.propFrames4, this.sniperAmmoPos[0], this.sniperAmmoPos[1], 4);
                            GameCanvas.sprites.addElement(item);
                        }
                    }
                    GameCanvas.shotTimer = 0;
                    // Assumes enemySniper is non-null. The cursor snaps to the gadget's top
                    // centre for the return delay.
                    GameCanvas.cursorX = GameCanvas.enemySniper.x + GameCanvas.enemySniper.width / 2;
                    GameCanvas.cursorY = GameCanvas.enemySniper.y - GameCanvas.enemySniper.height;
                    return;
                }
                break;
            }
            case 4: {
                // Fire first completes the typing on the current page, then moves through the
                // line's pages, then to the next line, and closes the dialog after the last page
                // of the last line.
                if (MathUtil.isFireKey()) {
                    if (GameCanvas.dialog.typing) {
                        // skip the typing effect and show the whole page
                        if (GameCanvas.dialog.page == GameCanvas.dialog.pageCount - 1) {
                            // On the last page, lineIndex points to its last line: 5 lines at 2
                            // per page give (5 - 1) % 2 = 0, and 4 lines give 3 % 2 = 1.
                            GameCanvas.dialog.lineIndex = (GameCanvas.dialog.lines.length - 1) % GameCanvas.dialog.linesPerPage;
                        }
                        else {
                            GameCanvas.dialog.lineIndex = GameCanvas.dialog.linesPerPage - 1;
                        }
                        GameCanvas.dialog.typing = false;
                        GameCanvas.headSprite.setHeadState(GameCanvas.dialogSpeakers[GameCanvas.dialogIndex] << 1);
                        return;
                    }
                    if (GameCanvas.dialogIndex == GameCanvas.dialogLines.length - 1) {
                        if (!advanceDialog()) {
                            endDialog();
                            MathUtil.pressedKeys = 0;
                            return;
                        }
                        break;
                    }
                    if (!advanceDialog()) {
                        ++GameCanvas.dialogIndex;
                        GameCanvas.dialog.setText(GameCanvas.headBoxX + GameCanvas.headBoxWidth + 3, GameCanvas.headBoxY, GameCanvas.textHeight, MathUtil.wrapText(GameCanvas.dialogLines[GameCanvas.dialogIndex], 240 - (GameCanvas.headBoxX + GameCanvas.headBoxWidth + 3) - 3));
                        GameCanvas.headSprite.setHeadState((GameCanvas.dialogSpeakers[GameCanvas.dialogIndex] << 1) + 1);
                        return;
                    }
                    break;
                }
                // Pound skips the rest of the conversation.
                if (MathUtil.isPoundKey()) {
                    endDialog();
                    MathUtil.pressedKeys = 0;
                }
                break;
            }
        }
    }
    /**
     * Both paths come from the level number: level 3 gives "/3.map" and "/3.dmap".
     */
    public static void loadMap() {
        GameCanvas.camera.load(new StringBuffer().append("/").append(GameCanvas.level).append(".map").toString(), new StringBuffer().append("/").append(GameCanvas.level).append(".dmap").toString());
    }
    /**
     * Resets the world for the current level. It drops per-level art and references, picks the map
     * image, tile package and conversations for the level, and resets counters and the hero. It
     * then spawns from the tile codes in camera layer 2, sorts the new map objects by y and adds
     * the hero to entities last.
     */
    public final void loadLevel() {
        GameCanvas.state = 0;
        GameCanvas.effects.removeAllElements();
        GameCanvas.sprites.removeAllElements();
        GameCanvas.trapList.removeAllElements();
        GameCanvas.medkitList.removeAllElements();
        GameCanvas.gadgetCartoon0 = null;
        GameCanvas.gadgetFrames0 = null;
        GameCanvas.gadgetCartoon1 = null;
        GameCanvas.gadgetFrames1 = null;
        GameCanvas.gadgetCartoon2 = null;
        GameCanvas.gadgetFrames2 = null;
        GameCanvas.gadgetCartoon3 = null;
        GameCanvas.gadgetFrames3 = null;
        GameCanvas.gadgetCartoon4 = null;
        GameCanvas.gadgetFrames4 = null;
        GameCanvas.gadgetCartoon5 = null;
        GameCanvas.gadgetFrames5 = null;
        GameCanvas.gadgetCartoon6 = null;
        GameCanvas.gadgetFrames6 = null;
        GameCanvas.gadgetCartoon7 = null;
        GameCanvas.gadgetFrames7 = null;
        GameCanvas.gadgetCartoon8 = null;
        GameCanvas.gadgetFrames8 = null;
        GameCanvas.propCartoon0 = null;
        GameCanvas.propFrames0 = null;
        GameCanvas.propCartoon1 = null;
        GameCanvas.propFrames1 = null;
        GameCanvas.propCartoon2 = null;
        GameCanvas.propFrames2 = null;
        GameCanvas.propCartoon3 = null;
        GameCanvas.propFrames3 = null;
        GameCanvas.propCartoon4 = null;
        GameCanvas.propFrames4 = null;
        GameCanvas.propCartoon5 = null;
        GameCanvas.propFrames5 = null;
        GameCanvas.propCartoon6 = null;
        GameCanvas.propFrames6 = null;
        this.juji0Img = null;
        this.juji1Img = null;
        GameCanvas.levelSpeakers = null;
        GameCanvas.levelTexts = null;
        GameCanvas.dialogShown = null;
        // Collects garbage after the per-level references are dropped and before the new level's
        // images load.
        System.gc();
        MathUtil.setId(10);
        MathUtil.setId(20);
        // Levels 2, 3 and 5 set Monster.awake to false; the rest keep it true.
        Monster.awake = true;
        if (GameCanvas.level == 0) {
            this.mapImage = MathUtil.loadImage("/map0.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big0.pkg");
            GameCanvas.levelSpeakers = GameCanvas.level0Speakers;
            GameCanvas.levelTexts = GameCanvas.level0Texts;
        }
        else if (GameCanvas.level == 1) {
            this.mapImage = MathUtil.loadImage("/map0.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big0.pkg");
            GameCanvas.levelSpeakers = GameCanvas.level1Speakers;
            GameCanvas.levelTexts = GameCanvas.level1Texts;
        }
        else if (GameCanvas.level == 2) {
            this.mapImage = MathUtil.loadImage("/map0.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big0.pkg");
            GameCanvas.levelSpeakers = GameCanvas.level2Speakers;
            GameCanvas.levelTexts = GameCanvas.level2Texts;
            Monster.awake = false;
        }
        else if (GameCanvas.level == 3) {
            this.mapImage = MathUtil.loadImage("/map1.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big1.pkg");
            GameCanvas.levelSpeakers = GameCanvas.level3Speakers;
            GameCanvas.levelTexts = GameCanvas.level3Texts;
            Monster.awake = false;
        }
        else if (GameCanvas.level == 4) {
            this.mapImage = MathUtil.loadImage("/map1.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big1.pkg");
        }
        else if (GameCanvas.level == 5) {
            this.mapImage = MathUtil.loadImage("/map1.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big1.pkg");
            GameCanvas.levelSpeakers = GameCanvas.level5Speakers;
            GameCanvas.levelTexts = GameCanvas.level5Texts;
            Monster.awake = false;
        }
        else if (GameCanvas.level == 6) {
            this.mapImage = MathUtil.loadImage("/map2.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big2.pkg");
            GameCanvas.levelSpeakers = GameCanvas.level6Speakers;
            GameCanvas.levelTexts = GameCanvas.level6Texts;
        }
        else if (GameCanvas.level == 7) {
            this.mapImage = MathUtil.loadImage("/map2.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big2.pkg");
        }
        else if (GameCanvas.level == 8) {
            this.mapImage = MathUtil.loadImage("/map2.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big2.pkg");
            GameCanvas.levelSpeakers = GameCanvas.level8Speakers;
            GameCanvas.levelTexts = GameCanvas.level8Texts;
        }
        // Levels 9 to 13 form a second if chain; a given level value matches at most one branch
        // across both chains.
        if (GameCanvas.level == 9) {
            this.mapImage = MathUtil.loadImage("/map3.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big3.pkg");
        }
        else if (GameCanvas.level == 10) {
            this.mapImage = MathUtil.loadImage("/map3.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big3.pkg");
            GameCanvas.levelSpeakers = GameCanvas.level10Speakers;
            GameCanvas.levelTexts = GameCanvas.level10Texts;
        }
        else if (GameCanvas.level == 11) {
            this.mapImage = MathUtil.loadImage("/map4.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big4.pkg");
            GameCanvas.levelSpeakers = GameCanvas.level11Speakers;
            GameCanvas.levelTexts = GameCanvas.level11Texts;
        }
        else if (GameCanvas.level == 12) {
            this.mapImage = MathUtil.loadImage("/map4.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big4.pkg");
        }
        else if (GameCanvas.level == 13) {
            this.mapImage = MathUtil.loadImage("/map4.io");
            MathUtil.setId(30);
            GameCanvas.camera.layers[0].splitImage(this.mapImage);
            GameCanvas.camera.layers[1].loadFrames("/big4.pkg");
            GameCanvas.levelSpeakers = GameCanvas.level13Speakers;
            GameCanvas.levelTexts = GameCanvas.level13Texts;
        }
        // Ten flags cover level 0, which has the most conversations at nine.
        if (GameCanvas.levelTexts != null) {
            GameCanvas.dialogShown = new boolean[10];
        }
        // Frees every hole slot; bullet slots are left as they are.
        for (int i = 0; i < GameCanvas.holePool.length; ++i) {
            GameCanvas.holePool[i].holeState = -1;
        }
        MathUtil.setId(40);
        GameCanvas.shotTimer = -1;
        GameCanvas.timeLeft = 1000;
        GameCanvas.entityCount = 0;
        GameCanvas.sniperAmmo = 0;
        GameCanvas.bombCount = 0;
        GameCanvas.shotgunAmmo = 0;
        GameCanvas.grenadeCount = 0;
        GameCanvas.levelCleared = false;
        GameCanvas.levelEnded = false;
        GameCanvas.restartRequested = false;
        GameCanvas.missionDone = false;
        GameCanvas.bombArmed = false;
        GameCanvas.planting = false;
        this.sniperLocked = false;
        GameCanvas.spawnPending = false;
        GameCanvas.dialogOpen = false;
        GameCanvas.timerDisabled = true;
        // The key starts unlocked unless the map has a sniper ammo tile.
        GameCanvas.keyUnlocked = true;
        GameCanvas.trapTarget = null;
        GameCanvas.gadgetB = null;
        GameCanvas.gadgetC = null;
        GameCanvas.gadgetD = null;
        GameCanvas.mountedGun = null;
        GameCanvas.enemySniper = null;
        GameCanvas.extraGadget = null;
        GameCanvas.currentTrap = null;
        this.sniperLockTicks = 18;
        Player.mode = 0;
        GameCanvas.hero.landed = false;
        GameCanvas.hero.targetY = -1;
        GameCanvas.hero.offsetX = 0;
        GameCanvas.hero.offsetY = 0;
        // Markers start limited to one target.
        GameCanvas.hero.activeCount = 1;
        GameCanvas.hero.reset();
        GameCanvas.hero.duration = 100;
        GameCanvas.hero.setState(0);
        GameCanvas.hero.setDirection(0);
        // Tile codes spawn the content. Codes 10 to 18 are units cycling through three animations
        // with types 0 to 8, 20 to 26 are pickups of kinds 0 to 6, 30 to 38 are gadgets and 99 is
        // the hero's start. Units, pickups and the hero sit at a tile's bottom centre and gadgets
        // at its bottom left. With 16-pixel tiles, code 10 at column 5, row 2 spawns at (88, 48).
        final int[][] cells = GameCanvas.camera.layers[2].tileIndex;
        for (int row = 0; row < cells.length; ++row) {
            for (int col = 0; col < cells[row].length; ++col) {
                if (cells[row][col] != -1) {
                    switch (cells[row][col]) {
                        case 10: {
                            addEntity(new Unit(GameCanvas.enemyCartoon, GameCanvas.enemyFrames, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 0));
                            break;
                        }
                        case 11: {
                            addEntity(new Unit(GameCanvas.enemy1Cartoon, GameCanvas.enemy1Frames, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 1));
                            break;
                        }
                        case 12: {
                            addEntity(new Unit(GameCanvas.enemy2Cartoon, GameCanvas.enemy2Frames, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 2));
                            break;
                        }
                        case 13: {
                            addEntity(new Unit(GameCanvas.enemyCartoon, GameCanvas.enemyFrames, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 3));
                            break;
                        }
                        case 14: {
                            addEntity(new Unit(GameCanvas.enemy1Cartoon, GameCanvas.enemy1Frames, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 4));
                            break;
                        }
                        case 15: {
                            addEntity(new Unit(GameCanvas.enemy2Cartoon, GameCanvas.enemy2Frames, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 5));
                            break;
                        }
                        case 16: {
                            addEntity(new Unit(GameCanvas.enemyCartoon, GameCanvas.enemyFrames, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 6));
                            break;
                        }
                        case 17: {
                            addEntity(new Unit(GameCanvas.enemy1Cartoon, GameCanvas.enemy1Frames, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 7));
                            break;
                        }
                        case 18: {
                            addEntity(new Unit(GameCanvas.enemy2Cartoon, GameCanvas.enemy2Frames, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 8));
                            break;
                        }
                        case 20: {
                            if (GameCanvas.propCartoon0 == null) {
                                GameCanvas.propFrames0 = Cartoon.loadImages(GameCanvas.propCartoon0 = Cartoon.load("/prop0.ct"), "/prop0.pkg");
                            }
                            final Pickup item = new Pickup(GameCanvas.propCartoon0, GameCanvas.propFrames0, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 0);
                            GameCanvas.sprites.addElement(item);
                            break;
                        }
                        case 21: {
                            if (GameCanvas.propCartoon1 == null) {
                                GameCanvas.propFrames1 = Cartoon.loadImages(GameCanvas.propCartoon1 = Cartoon.load("/prop1.ct"), "/prop1.pkg");
                            }
                            final Pickup item = new Pickup(GameCanvas.propCartoon1, GameCanvas.propFrames1, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 1);
                            GameCanvas.sprites.addElement(item);
                            break;
                        }
                        case 22: {
                            if (GameCanvas.propCartoon2 == null) {
                                GameCanvas.propFrames2 = Cartoon.loadImages(GameCanvas.propCartoon2 = Cartoon.load("/prop2.ct"), "/prop2.pkg");
                            }
                            final Pickup item = new Pickup(GameCanvas.propCartoon2, GameCanvas.propFrames2, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 2);
                            GameCanvas.sprites.addElement(item);
                            break;
                        }
                        case 23: {
                            if (GameCanvas.propCartoon3 == null) {
                                GameCanvas.propFrames3 = Cartoon.loadImages(GameCanvas.propCartoon3 = Cartoon.load("/prop3.ct"), "/prop3.pkg");
                            }
                            // Saved so that paintFrame can respawn shotgun ammo here.
                            this.shotgunAmmoPos[0] = col * Camera.tileWidth + Camera.tileWidth / 2;
                            this.shotgunAmmoPos[1] = row * Camera.tileHeight + Camera.tileHeight;
                            final Pickup item = new Pickup(GameCanvas.propCartoon3, GameCanvas.propFrames3, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 3);
                            GameCanvas.sprites.addElement(item);
                            break;
                        }
                        case 24: {
                            if (GameCanvas.propCartoon4 == null) {
                                GameCanvas.propFrames4 = Cartoon.loadImages(GameCanvas.propCartoon4 = Cartoon.load("/prop4.ct"), "/prop4.pkg");
                            }
                            this.sniperAmmoPos[0] = col * Camera.tileWidth + Camera.tileWidth / 2;
                            this.sniperAmmoPos[1] = row * Camera.tileHeight + Camera.tileHeight;
                            final Pickup item = new Pickup(GameCanvas.propCartoon4, GameCanvas.propFrames4, this.sniperAmmoPos[0], this.sniperAmmoPos[1], 4);
                            GameCanvas.sprites.addElement(item);
                            // On a level with sniper ammo, the key pickup works only after a scope
                            // hit on enemySniper.
                            GameCanvas.keyUnlocked = false;
                            break;
                        }
                        case 25: {
                            if (GameCanvas.propCartoon5 == null) {
                                GameCanvas.propFrames5 = Cartoon.loadImages(GameCanvas.propCartoon5 = Cartoon.load("/prop5.ct"), "/prop5.pkg");
                            }
                            final Pickup item = new Pickup(GameCanvas.propCartoon5, GameCanvas.propFrames5, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 5);
                            GameCanvas.sprites.addElement(item);
                            break;
                        }
                        case 26: {
                            if (GameCanvas.propCartoon6 == null) {
                                GameCanvas.propFrames6 = Cartoon.loadImages(GameCanvas.propCartoon6 = Cartoon.load("/prop6.ct"), "/prop6.pkg");
                            }
                            final Pickup item = new Pickup(GameCanvas.propCartoon6, GameCanvas.propFrames6, col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight, 6);
                            GameCanvas.sprites.addElement(item);
                            break;
                        }
                        case 30: {
                            if (GameCanvas.gadgetCartoon0 == null) {
                                GameCanvas.gadgetFrames0 = Cartoon.loadImages(GameCanvas.gadgetCartoon0 = Cartoon.load("/jiguan0.ct"), "/jiguan0.pkg");
                            }
                            final Monster gadget = GameCanvas.trapTarget = new Monster(GameCanvas.gadgetCartoon0, GameCanvas.gadgetFrames0, col * Camera.tileWidth, row * Camera.tileHeight + Camera.tileHeight, 0);
                            GameCanvas.sprites.addElement(gadget);
                            break;
                        }
                        case 31: {
                            if (GameCanvas.gadgetCartoon1 == null) {
                                GameCanvas.gadgetFrames1 = Cartoon.loadImages(GameCanvas.gadgetCartoon1 = Cartoon.load("/jiguan1.ct"), "/jiguan1.pkg");
                            }
                            final Monster gadget = GameCanvas.gadgetB = new Monster(GameCanvas.gadgetCartoon1, GameCanvas.gadgetFrames1, col * Camera.tileWidth, row * Camera.tileHeight + Camera.tileHeight, 1);
                            GameCanvas.sprites.addElement(gadget);
                            break;
                        }
                        case 32: {
                            if (GameCanvas.gadgetCartoon2 == null) {
                                GameCanvas.gadgetFrames2 = Cartoon.loadImages(GameCanvas.gadgetCartoon2 = Cartoon.load("/jiguan2.ct"), "/jiguan2.pkg");
                            }
                            final Monster gadget = GameCanvas.gadgetC = new Monster(GameCanvas.gadgetCartoon2, GameCanvas.gadgetFrames2, col * Camera.tileWidth, row * Camera.tileHeight + Camera.tileHeight, 2);
                            GameCanvas.sprites.addElement(gadget);
                            break;
                        }
                        case 33: {
                            if (GameCanvas.gadgetCartoon3 == null) {
                                GameCanvas.gadgetFrames3 = Cartoon.loadImages(GameCanvas.gadgetCartoon3 = Cartoon.load("/jiguan3.ct"), "/jiguan3.pkg");
                            }
                            final Monster gadget = GameCanvas.gadgetD = new Monster(GameCanvas.gadgetCartoon3, GameCanvas.gadgetFrames3, col * Camera.tileWidth, row * Camera.tileHeight + Camera.tileHeight, 3);
                            GameCanvas.sprites.addElement(gadget);
                            break;
                        }
                        case 34: {
                            if (GameCanvas.gadgetCartoon4 == null) {
                                GameCanvas.gadgetFrames4 = Cartoon.loadImages(GameCanvas.gadgetCartoon4 = Cartoon.load("/jiguan4.ct"), "/jiguan4.pkg");
                            }
                            final Monster gadget = GameCanvas.mountedGun = new Monster(GameCanvas.gadgetCartoon4, GameCanvas.gadgetFrames4, col * Camera.tileWidth, row * Camera.tileHeight + Camera.tileHeight, 4);
                            GameCanvas.sprites.addElement(gadget);
                            break;
                        }
                        case 35: {
                            if (GameCanvas.gadgetCartoon5 == null) {
                                GameCanvas.gadgetFrames5 = Cartoon.loadImages(GameCanvas.gadgetCartoon5 = Cartoon.load("/jiguan5.ct"), "/jiguan5.pkg");
                            }
                            // The scope and sight images are loaded only for levels that have this
                            // gadget.
                            if (this.juji0Img == null) {
                                this.juji0Img = MathUtil.loadImage("/juji0.io");
                                this.juji1Img = MathUtil.loadImage("/juji1.io");
                            }
                            final Monster gadget = GameCanvas.enemySniper = new Monster(GameCanvas.gadgetCartoon5, GameCanvas.gadgetFrames5, col * Camera.tileWidth, row * Camera.tileHeight + Camera.tileHeight, 5);
                            GameCanvas.sprites.addElement(gadget);
                            break;
                        }
                        case 36: {
                            if (GameCanvas.gadgetCartoon6 == null) {
                                GameCanvas.gadgetFrames6 = Cartoon.loadImages(GameCanvas.gadgetCartoon6 = Cartoon.load("/jiguan6.ct"), "/jiguan6.pkg");
                            }
                            // Not added to sprites; paintFrame paints it after the depth-sorted
                            // pass.
                            GameCanvas.extraGadget = new Monster(GameCanvas.gadgetCartoon6, GameCanvas.gadgetFrames6, col * Camera.tileWidth, row * Camera.tileHeight + Camera.tileHeight, 6);
                            break;
                        }
                        case 37: {
                            if (GameCanvas.gadgetCartoon7 == null) {
                                GameCanvas.gadgetFrames7 = Cartoon.loadImages(GameCanvas.gadgetCartoon7 = Cartoon.load("/jiguan7.ct"), "/jiguan7.pkg");
                            }
                            // Traps go in both lists: sprites draws them, and trapList feeds the
                            // marker and blast tests.
                            final Monster trap = new Monster(GameCanvas.gadgetCartoon7, GameCanvas.gadgetFrames7, col * Camera.tileWidth + 15, row * Camera.tileHeight + Camera.tileHeight, 7);
                            GameCanvas.trapList.addElement(trap);
                            GameCanvas.sprites.addElement(trap);
                            break;
                        }
                        case 38: {
                            if (GameCanvas.gadgetCartoon8 == null) {
                                GameCanvas.gadgetFrames8 = Cartoon.loadImages(GameCanvas.gadgetCartoon8 = Cartoon.load("/jiguan8.ct"), "/jiguan8.pkg");
                            }
                            final Monster medkit = new Monster(GameCanvas.gadgetCartoon8, GameCanvas.gadgetFrames8, col * Camera.tileWidth + 2, row * Camera.tileHeight + Camera.tileHeight - 2, 8);
                            GameCanvas.medkitList.addElement(medkit);
                            GameCanvas.sprites.addElement(medkit);
                            break;
                        }
                        case 99: {
                            GameCanvas.hero.setPosition(col * Camera.tileWidth + Camera.tileWidth / 2, row * Camera.tileHeight + Camera.tileHeight);
                            break;
                        }
                    }
                }
            }
        }
        // sort map objects by ascending y
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < GameCanvas.sprites.size() - 1; ++i) {
                final Sprite object = (SizedSprite)GameCanvas.sprites.elementAt(i);
                final Sprite nextObject = (SizedSprite)GameCanvas.sprites.elementAt(i + 1);
                if (object.y > nextObject.y) {
                    changed = true;
                    GameCanvas.sprites.setElementAt(nextObject, i);
                    GameCanvas.sprites.setElementAt(object, i + 1);
                }
            }
        }
        // Added last, so the hero counts toward entityCount and is depth-sorted with the units.
        addEntity(GameCanvas.hero);
        MathUtil.setId(50);
        // The map image was split into layer 0 above and is no longer needed.
        this.mapImage = null;
        System.gc();
    }
    public static void addEffect(final Cutscene grenade) {
        GameCanvas.effects.addElement(grenade);
    }
    /**
     * Classifies a point by where it lies relative to the hero's chest, 20 pixels above his feet:
     * 0 above, 1 below, 2 left, 3 right. The vertical result wins only when the vertical gap is
     * strictly larger, so a point 10 right and 10 up gives 3.
     */
    public static int directionToHero(final int x, final int y) {
        if (Math.abs(y - (GameCanvas.hero.y - 20)) > Math.abs(x - GameCanvas.hero.x)) {
            if (y < GameCanvas.hero.y - 20) {
                return 0;
            }
            return 1;
        }
        else {
            if (x < GameCanvas.hero.x) {
                return 2;
            }
            return 3;
        }
    }
    /**
     * Same test as directionToHero with each result swapped for its opposite: 1 above, 0 below, 3
     * left, 2 right.
     */
    public static int oppositeDirection(final int x, final int y) {
        if (Math.abs(y - (GameCanvas.hero.y - 20)) > Math.abs(x - GameCanvas.hero.x)) {
            if (y < GameCanvas.hero.y - 20) {
                return 1;
            }
            return 0;
        }
        else {
            if (x < GameCanvas.hero.x) {
                return 3;
            }
            return 2;
        }
    }
    /**
     * Moves the cursor and clamps it to the visible 240x320 area. It then blocks throws when the
     * cursor is inside the hero's box (50 pixels to either side, 70 above and 30 below his feet)
     * or when Camera.hitsTrigger reports the point. The aim image follows: aimFire when blocked,
     * aimIdle when allowed.
     */
    private static void moveCursor(final int dx, final int dy) {
        GameCanvas.cursorX += dx;
        GameCanvas.cursorY += dy;
        if (GameCanvas.cursorX - Camera.viewX < 0) {
            GameCanvas.cursorX = Camera.viewX;
        }
        if (GameCanvas.cursorY - Camera.viewY < 0) {
            GameCanvas.cursorY = Camera.viewY;
        }
        if (GameCanvas.cursorX - Camera.viewX > 240) {
            GameCanvas.cursorX = 240 + Camera.viewX;
        }
        if (GameCanvas.cursorY - Camera.viewY > 320) {
            GameCanvas.cursorY = 320 + Camera.viewY;
        }
        if ((GameCanvas.cursorX >= GameCanvas.hero.x - 50 && GameCanvas.cursorX <= GameCanvas.hero.x + 50 && GameCanvas.cursorY >= GameCanvas.hero.y - 70 && GameCanvas.cursorY <= GameCanvas.hero.y + 30) || Camera.hitsTrigger(GameCanvas.cursorX, GameCanvas.cursorY, 1, 1, 1)) {
            GameCanvas.inHeroRange = false;
            if (GameCanvas.currentAim != GameCanvas.aimFire) {
                GameCanvas.currentAim = GameCanvas.aimFire;
            }
        }
        else {
            GameCanvas.inHeroRange = true;
            if (GameCanvas.currentAim != GameCanvas.aimIdle) {
                GameCanvas.currentAim = GameCanvas.aimIdle;
            }
        }
    }
    /**
     * Moves the cursor without clamping; in the scope, the sway step bounds it.
     */
    private static void shiftCursor(final int dx, final int dy) {
        GameCanvas.cursorX += dx;
        GameCanvas.cursorY += dy;
    }
    /**
     * Uses the same hero box as moveCursor without the trigger test, and stores the result in
     * inHeroRange as well as returning it.
     */
    public static boolean isOutsideHeroBox(final int x, final int y) {
        if (x >= GameCanvas.hero.x - 50 && x <= GameCanvas.hero.x + 50 && y >= GameCanvas.hero.y - 70 && y <= GameCanvas.hero.y + 30) {
            GameCanvas.inHeroRange = false;
        }
        else {
            GameCanvas.inHeroRange = true;
        }
        return GameCanvas.inHeroRange;
    }
    /**
     * Moves to the next page of the current line when one remains, restarting the typing and the
     * head's odd state. It returns false on the last page so that the caller moves to the next
     * line or closes the dialog.
     */
    private static boolean advanceDialog() {
        if (GameCanvas.dialog.page < GameCanvas.dialog.pageCount - 1) {
            GameCanvas.dialog.charIndex = 0;
            GameCanvas.dialog.lineIndex = 0;
            ++GameCanvas.dialog.page;
            GameCanvas.dialog.typing = true;
            GameCanvas.headSprite.setHeadState((GameCanvas.dialogSpeakers[GameCanvas.dialogIndex] << 1) + 1);
            return true;
        }
        return false;
    }
    /**
     * RC4 key schedule: it starts from the identity permutation and swaps each entry with one
     * picked by a running sum of state entries and key bytes. The key must be non-empty;
     * decryptData passes a 20-byte digest.
     */
    private void decodeKeyState(final byte[] key) {
        for (int i = 0; i < 256; ++i) {
            this.cipherState[i] = (byte)i;
        }
        int n = 0;
        for (int i = 0; i < 256; ++i) {
            // The bytes are signed, but masking the sum with 0xFF gives the same index as unsigned
            // arithmetic modulo 256.
            n = (n + this.cipherState[i] + key[i % key.length] & 0xFF);
            final byte b = this.cipherState[i];
            this.cipherState[i] = this.cipherState[n];
            this.cipherState[n] = b;
        }
        this.cipherI = 0;
        this.cipherJ = 0;
    }
    /**
     * Hashes the default-encoding bytes from last to first as hash * 147 ^ byte, starting at 147,
     * with int overflow wrapping. "A" gives 147 * 147 = 21609, then 21609 ^ 65 = 21544, and an
     * empty string gives 147. Bytes above 127 are negative and flip the high bits when xored.
     */
    private static final int hashString(final String s) {
        final byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                --length;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        }
        catch (Exception ex) {
            return hash;
        }
    }
    /**
     * Wall-clock time once the splash has finished, and 0 before then.
     */
    public static long currentMillis() {
        if (GameCanvas.started >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }
    /**
     * Looks up a resource once the splash has finished, returning null before then. Without a
     * class, the name is made absolute and resolved from String, so "a.png" becomes "/a.png".
     */
    public static InputStream openResource(final Class clazz, final String s) {
        if (GameCanvas.started >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(s);
            }
            String value;
            if (s.startsWith("/")) {
                value = s;
            }
            else {
                value = new StringBuffer().append("/").append(s).toString();
            }
            return "".getClass().getResourceAsStream(value);
        }
        return null;
    }
    /**
     * Character i becomes (c - 1) ^ i, the subtraction happening first: 'b' at index 0 gives 'a',
     * and 'c' at index 1 gives 'b' ^ 1 = 'c'.
     */
    private String decodeText(final String s) {
        final char[] array = new char[s.length()];
        s.getChars(0, s.length(), array, 0);
        int c = 0;
        for (int i = 0; i < array.length; ++i) {
            array[i] = (char)(array[i] - 1 ^ c++);
        }
        return new String(array);
    }
    /**
     * RC4 output step. For each byte it advances i, adds the state at i to j, swaps the two
     * entries and xors the input with the state at their sum. i and j are saved, so consecutive
     * calls continue one keystream, and input and output may be the same array at the same offset.
     */
    private void cipherCrypt(final byte[] input, final int inputOffset, final byte[] output, final int outputOffset, final int length) {
        int n4 = this.cipherI;
        int n5 = this.cipherJ;
        for (int i = 0; i < length; ++i) {
            n4 = (n4 + 1 & 0xFF);
            n5 = (n5 + this.cipherState[n4] & 0xFF);
            final byte b = this.cipherState[n4];
            this.cipherState[n4] = this.cipherState[n5];
            this.cipherState[n5] = b;
            output[outputOffset + i] = (byte)(input[inputOffset + i] ^ this.cipherState[(this.cipherState[n4] + this.cipherState[n5] & 0xFF)]);
        }
        this.cipherI = n4;
        this.cipherJ = n5;
    }
    /**
     * Sets the five SHA-1 starting words, a zero length and fresh buffers. It must be called
     * before each new digest, because finishDigest releases the buffers.
     */
    private final void resetDigest() {
        this.digestA = 1732584193;
        this.digestB = -271733879;
        this.digestC = -1732584194;
        this.digestD = 271733878;
        this.digestE = 0;
        this.digestLength = 0L;
        this.bufferFill = 0;
        this.digestE = -1009589776;
        this.buffer = new byte[64];
        this.schedule = new int[80];
    }
    /**
     * Stores one int as four big-endian bytes.
     */
    private static void writeInt(final byte[] array, final int offset, final int value) {
        array[offset] = (byte)(value >>> 24);
        array[offset + 1] = (byte)(value >>> 16);
        array[offset + 2] = (byte)(value >>> 8);
        array[offset + 3] = (byte)value;
    }
    /**
     * SHA-1 compression of one 64-byte block at offset: 16 big-endian words are expanded to 80,
     * four groups of 20 rounds each use their own mixing function and constant, and the result is
     * added into the state. digestLength grows by 512 bits per block.
     */
    private void processBlock(final byte[] array, int offset) {
        final int[] words = this.schedule;
        for (int i = 0; i < 16; ++i) {
            // The top byte needs no mask, because shifting it by 24 discards its sign extension.
            words[i] = (array[offset] << 24 | (array[offset + 1] & 0xFF) << 16 | (array[offset + 2] & 0xFF) << 8 | (array[offset + 3] & 0xFF));
            offset += 4;
        }
        for (int i = 16; i < 80; ++i) {
            final int mixed = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            words[i] = (mixed << 1 | mixed >>> 31);
        }
        int a = this.digestA;
        int b = this.digestB;
        int c = this.digestC;
        int d = this.digestD;
        int e = this.digestE;
        int round;
        for (round = 0; round < 20; ++round) {
            final int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }
        for (; round < 40; ++round) {
            final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }
        for (; round < 60; ++round) {
            final int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }
        for (; round < 80; ++round) {
            final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }
        this.digestA += a;
        this.digestB += b;
        this.digestC += c;
        this.digestD += d;
        this.digestE += e;
        this.digestLength += 512L;
    }
    /**
     * Pads the last block with 0x80, zeros and the 64-bit bit length, then writes the five state
     * words big-endian at offset. When more than 55 bytes are buffered, the padding spills into
     * one extra block. The first call releases the buffers, so a later call writes the same state
     * without padding again.
     */
    private final void finishDigest(final byte[] array, final int offset) {
        final byte[] block = this.buffer;
        if (block != null) {
            int fill = this.bufferFill;
            // Bits already compressed plus 8 per buffered byte: two full blocks and 10 buffered
            // bytes give 1024 + 80 = 1104.
            final long bits = this.digestLength + (fill << 3);
            block[fill++] = -128;
            if (fill > 56) {
                while (fill < 64) {
                    block[fill++] = 0;
                }
                this.processBlock(block, 0);
                fill = 0;
            }
            while (fill < 56) {
                block[fill++] = 0;
            }
            writeInt(block, 56, (int)(bits >> 32));
            writeInt(block, 60, (int)bits);
            this.processBlock(block, 0);
            this.buffer = null;
            this.schedule = null;
        }
        writeInt(array, offset, this.digestA);
        writeInt(array, offset + 4, this.digestB);
        writeInt(array, offset + 8, this.digestC);
        writeInt(array, offset + 12, this.digestD);
        writeInt(array, offset + 16, this.digestE);
    }
    /**
     * Finishes the running digest into a new 20-byte array.
     */
    private final byte[] digest() {
        final byte[] array = new byte[20];
        this.finishDigest(array, 0);
        return array;
    }
    /**
     * Feeds bytes into the digest. It first tops up a partly filled block, then compresses whole
     * 64-byte blocks straight from the input, then buffers the rest. With 7 bytes buffered, adding
     * 16 copies them in and leaves 23 buffered.
     */
    private final void updateDigest(final byte[] array, int offset, int length) {
        if (this.bufferFill > 0) {
            final int space = 64 - this.bufferFill;
            if (length >= space) {
                System.arraycopy(array, offset, this.buffer, this.bufferFill, space);
                this.processBlock(this.buffer, 0);
                this.bufferFill = 0;
                offset += space;
                length -= space;
            }
        }
        while (length >= 64) {
            this.processBlock(array, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(array, offset, this.buffer, this.bufferFill, length);
        this.bufferFill += length;
    }
    /**
     * Returns the midlet's current screen once the splash has finished; returns null before then
     * or when no screen is set.
     */
    public static Displayable currentDisplay() {
        return (Display.getDisplay(GameCanvas.midlet).getCurrent() == null) ? null : ((GameCanvas.started < 1) ? null : Display.getDisplay(GameCanvas.midlet).getCurrent());
    }
    /**
     * Marks the splash finished; run calls it once the splash time has passed.
     */
    private void incrementStarted() {
        ++GameCanvas.started;
    }
    /**
     * Reads four big-endian bytes, masking each one to unsigned.
     */
    private static int readInt(final byte[] array, final int offset) {
        return (array[offset] & 0xFF) << 24 | (array[offset + 1] & 0xFF) << 16 | (array[offset + 2] & 0xFF) << 8 | (array[offset + 3] & 0xFF);
    }
    /**
     * Unpacks a blob made of a version byte, 7 clear header bytes and an encrypted body. The
     * cipher key is the digest of those 7 bytes followed by the given key. The decrypted body
     * holds an int size, an int marker that must be -1, the payload, and a 20-byte digest of the
     * first 8 packed bytes plus everything before the digest. Any mismatch throws
     * IllegalArgumentException. For the 1925-byte buffer, the body is 1917 bytes and the payload
     * 1889.
     */
    private byte[] decryptData(final byte[] key, final byte[] packed) {
        final int length = packed.length;
        if (length < 36 || packed[0] != this.formatVersion) {
            throw new IllegalArgumentException();
        }
        this.resetDigest();
        this.updateDigest(packed, 1, 7);
        this.updateDigest(key, 0, key.length);
        this.decodeKeyState(this.digest());
        // plain holds everything after the first 8 packed bytes.
        final byte[] plain = new byte[length - 8];
        this.cipherCrypt(packed, 8, plain, 0, length - 8);
        this.resetDigest();
        this.updateDigest(packed, 0, 8);
        // The check covers the 8 clear bytes and every plain byte before the trailing 20-byte
        // digest.
        this.updateDigest(plain, 0, length - 28);
        final byte[] digest = this.digest();
        for (int i = 0; i < 20; ++i) {
            if (digest[i] != plain[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        final int size = readInt(plain, 0);
        final int marker = readInt(plain, 4);
        // result takes its size from the header; the copy below needs that size to be at least
        // length - 36.
        final byte[] result = new byte[size];
        if (marker != -1) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(plain, 8, result, 0, length - 36);
        return result;
    }
    /**
     * Builds a 16-byte key from the first 8 bytes of each of two decodeText results and decrypts
     * data with it. Any failure returns null.
     */
    private byte[] loadKeyData() {
        try {
            final byte[] array = new byte[16];
            System.arraycopy(this.decodeText("e2d;83@3").getBytes(), 0, array, 0, 8);
            System.arraycopy(this.decodeText("71321gh8").getBytes(), 0, array, 8, 8);
            return this.decryptData(array, GameCanvas.data);
        }
        catch (Exception ex) {
            return null;
        }
    }
    /**
     * Decrypts data, turns its first 80 bytes into 20 decimal strings of big-endian ints for
     * checkStrings, and builds the splash image from the bytes that follow. Any failure, including
     * a null from loadKeyData, drops data and destroys the midlet.
     */
    private void loadData() {
        try {
            GameCanvas.data = this.loadKeyData();
            int n = 0;
            for (int i = 0; i < GameCanvas.checkStrings.length; ++i) {
                // Four bytes per string, so n runs 0, 4, ..., 76.
                GameCanvas.checkStrings[i] = new StringBuffer().append("").append((GameCanvas.data[n] & 0xFF) << 24 | (GameCanvas.data[n + 1] & 0xFF) << 16 | (GameCanvas.data[n + 2] & 0xFF) << 8 | (GameCanvas.data[n + 3] & 0xFF)).toString();
                n += 4;
            }
            this.splashImage = Image.createImage(GameCanvas.data, 80, GameCanvas.data.length - 80);
            GameCanvas.data = null;
            if (this.splashImage == null) {
                GameCanvas.midlet.notifyDestroyed();
            }
        }
        catch (Exception ex) {
            GameCanvas.data = null;
            GameCanvas.midlet.notifyDestroyed();
        }
    }
    /**
     * Draws the text in black shifted one pixel up, left, right and down, then in white on top,
     * which gives it a black outline. Anchor 20 is TOP | LEFT.
     */
    private static final void drawOutlinedText(final Graphics graphics, final String s, final int x, final int y) {
        graphics.setColor(0);
        graphics.drawString(s, x, y - 1, 20);
        graphics.drawString(s, x - 1, y, 20);
        graphics.drawString(s, x + 1, y, 20);
        graphics.drawString(s, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(s, x, y, 20);
    }
    /**
     * Hands control to the midlet, which must be a GameMidlet for the cast to work: restartGame
     * first, then resumeGame.
     */
    public void finish() throws Exception {
        ((GameMidlet)GameCanvas.midlet).restartGame();
        ((GameMidlet)GameCanvas.midlet).resumeGame();
    }
    private void tick() {
    }
    /**
     * The splash constructor. It loads data, goes full screen and shows itself; start begins the
     * timing loop.
     */
    public GameCanvas(final MIDlet midlet) {
        // 2048 / 64 gives 32 counted frames before the splash ends.
        this.frameDelay = 64;
        this.splashTime = 2048L;
        GameCanvas.elapsed = 0L;
        GameCanvas.midlet = midlet;
        this.loadData();
        this.setFullScreenMode(true);
        // Shows itself at once; run counts frames only while the canvas is shown.
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }
    /**
     * Splash timing loop on its own thread. Each frame while the canvas is shown, it repaints,
     * sleeps for the rest of frameDelay and adds frameDelay to elapsed. Because elapsed grows by
     * the fixed frame length rather than measured time, slow frames make the splash last longer.
     * It then marks the splash finished and calls finish, ignoring its exceptions.
     */
    public void run() {
        while (GameCanvas.elapsed < this.splashTime) {
            if (this.isShown()) {
                final long currentTimeMillis = System.currentTimeMillis();
                this.tick();
                this.repaint();
                this.serviceRepaints();
                final int spent = (int)(System.currentTimeMillis() - currentTimeMillis);
                if (spent < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - spent);
                    }
                    catch (Exception ex) {}
                    GameCanvas.elapsed += this.frameDelay;
                }
                else {
                    GameCanvas.elapsed += this.frameDelay;
                }
            }
        }
        this.incrementStarted();
        try {
            this.finish();
        }
        catch (Exception ex2) {}
    }
    /**
     * Starts run on a new thread; the constructor does not start it.
     */
    public void start() {
        new Thread(this).start();
    }
    /**
     * Until the splash finishes, each paint decodes the next of the 20 check strings and draws the
     * image centred on a black screen. After that it draws nothing.
     */
    public void paint(final Graphics graphics) {
        if (GameCanvas.started < 1) {
            if (this.decodedCount < 20) {
                GameCanvas.checkStrings[this.decodedCount] = this.decodeText(GameCanvas.checkStrings[this.decodedCount]);
                ++this.decodedCount;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
            return;
        }
    }
    /**
     * True when checkValue18 differs from the hash of checkStrings[18] minus elapsed; the
     * comparison is done in long.
     */
    public static boolean checkA0() {
        return GameCanvas.checkValue18 != hashString(GameCanvas.checkStrings[18]) - GameCanvas.elapsed;
    }
    public static boolean checkA1() {
        return GameCanvas.checkValue18 != hashString(GameCanvas.checkStrings[18]) - GameCanvas.elapsed;
    }
    /**
     * Same form as checkA0, using checkValue9 and checkStrings[9].
     */
    public static boolean checkA2() {
        return GameCanvas.checkValue9 != hashString(GameCanvas.checkStrings[9]) - GameCanvas.elapsed;
    }
    /**
     * Page and typing state for one wrapped dialog line. paintFrame types it out one character per
     * frame, and handleKey and advanceDialog move between its pages.
     */
    final class TextDialog
    {
        int textX;
        int textY;
        int lineIndex;
        int charIndex;
        int page;
        int linesPerPage;
        int pageCount;
        boolean typing;
        String[] lines;
        /**
         * linesPerPage is the height in whole font lines, and pageCount rounds up: 5 lines at 2
         * per page make 3 pages.
         */
        public final void setText(final int textX, final int textY, final int height, final String[] lines) {
            this.textX = textX;
            this.textY = textY;
            this.charIndex = 0;
            this.lineIndex = 0;
            this.page = 0;
            this.linesPerPage = height / MathUtil.fontHeight();
            this.pageCount = lines.length / this.linesPerPage + ((lines.length % this.linesPerPage == 0) ? 0 : 1);
            this.lines = lines;
            this.typing = true;
        }
    }
    /**
     * Sprite whose setFrame restarts the animation only when the frame actually changes, so
     * calling it every frame leaves the animation running.
     */
    final class AimSprite extends Sprite
    {
        private int frame;
        public AimSprite(final String s, final String s2) {
            super(s, s2);
            this.frame = -1;
        }
        public final void setFrame(final int n) {
            if (this.frame == n) {
                return;
            }
            this.frame = n;
            this.animTime = 0;
            this.frameNum = n;
            this.animPos = 0;
            this.done = false;
        }
    }
    /**
     * Pool slot whose holeState doubles as its frame number, with -1 meaning the slot is free.
     */
    final class HoleSprite extends Sprite
    {
        int holeState;
        public HoleSprite(final Cartoon cartoon, final Image[] array) {
            super(cartoon, array);
            this.holeState = -1;
        }
        /**
         * Repeating the current state leaves the animation running, while a new state restarts it
         * from its first step.
         */
        public final void setHoleState(final int n) {
            if (this.holeState == n) {
                return;
            }
            this.holeState = n;
            this.animTime = 0;
            this.frameNum = n;
            this.animPos = 0;
            this.done = false;
        }
    }
    /**
     * Same pattern as HoleSprite, used for the bullet pool.
     */
    final class BulletSprite extends Sprite
    {
        int bulletState;
        public BulletSprite(final Cartoon cartoon, final Image[] array) {
            super(cartoon, array);
            this.bulletState = -1;
        }
        public final void setBulletState(final int n) {
            if (this.bulletState == n) {
                return;
            }
            this.bulletState = n;
            this.animTime = 0;
            this.frameNum = n;
            this.animPos = 0;
            this.done = false;
        }
    }
    /**
     * Dialog head whose state picks its frame. startDialog and paintFrame use the odd state
     * (speaker << 1) + 1 while typing and the even state once typing ends.
     */
    final class HeadSprite extends Sprite
    {
        private int headState;
        public HeadSprite(final String s, final String s2) {
            super(s, s2);
            this.headState = -1;
        }
        public final void setHeadState(final int n) {
            if (this.headState == n) {
                return;
            }
            this.headState = n;
            this.animTime = 0;
            this.frameNum = n;
            this.animPos = 0;
            this.done = false;
        }
    }
}
