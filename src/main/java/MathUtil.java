/*
 * A full-screen Canvas that starts its own thread and loops forever, doing one frame about every
 * 64 ms. Each frame takes a snapshot of the keys pressed since the last frame, lets the game
 * screen handle them while a level is played, repaints synchronously and then drops the snapshot.
 * keyBit feeds the key callbacks into two bit sets: inputLock for keys held down and keysLatched
 * for keys pressed between frames, which the isXKey helpers read. load, process, nextLevel and
 * finishGame move mode between menu, loading and play. The remaining static helpers cover random
 * numbers, integer square roots, rectangle overlap, text wrapping, drawing and tones.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The menu and game screen that the MIDlet shows after the splash, and the helpers every file
 * calls. A frame runs every 64 ms: while a level is played, GameCanvas reads the keys, paints the
 * frame, and the keys pressed since the last frame are cleared; while it is paused, a line says so.
 */
public final class MathUtil extends Canvas implements Runnable {
    static final int UP = 1;
    static final int DOWN = 2;
    static final int LEFT = 4;
    static final int RIGHT = 8;
    static final int FIRE = 16;
    static final int STAR = 32;
    static final int POUND = 64;
    private static final int MENU = 0;
    private static final int LOADING = 1;
    private static final int PLAYING = 2;

    /**
     * Set by the constructor to the instance being built; other classes and the scenarios reach
     * the canvas through it.
     */
    static MathUtil game;
    /**
     * Level chosen by load, kept for the background loader that load starts right after setting
     * it.
     */
    static int pending;
    /**
     * Bits of the keys now held: keyPressed sets a key's bit, keyReleased clears it and process
     * zeroes it. The arrow helpers read this set, so a held arrow keeps acting every frame.
     */
    static int inputLock;
    /**
     * Keys pressed during the last frame interval, valid only while one frame runs. run copies
     * keysLatched in at the start and zeroes this after painting, so isFireKey, isStarKey and
     * isPoundKey report each press in one frame.
     */
    static int pressedKeys;
    static boolean paused;
    static int soundState;
    /**
     * Collects presses on the event thread between frames, so a key pressed and released before
     * the next frame still reaches pressedKeys.
     */
    private static int keysLatched;
    private static int progress;
    private static Random random = new Random();
    private static GameCanvas screen;
    private int mode = MENU;
    private int menuIndex;
    private String[] menuItems = new String[] { "Start", "Exit" };

    public MathUtil() {
        game = this;
        this.setFullScreenMode(true);
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            pressedKeys = keysLatched;
            keysLatched = 0;
            // Only play that is not paused passes frames to the game screen; the menu, the loading
            // bar and the pause screen just repaint.
            if (this.mode == PLAYING && !paused) {
                screen.handleKey();
            }
            this.repaint();
            // serviceRepaints blocks until paint has run, so the frame is drawn with the same
            // pressedKeys snapshot before it is cleared below.
            this.serviceRepaints();
            pressedKeys = 0;
            if (this.mode == PLAYING && !paused && GameCanvas.hero.targetY == 10 && GameCanvas.hero.isDone()) {
                // The hero's death has played out: the level is played again from its start.
                this.nextLevel();
            }
            long spent = System.currentTimeMillis() - start;
            // Keeps the 64 ms period: a frame that took 20 ms sleeps 44 ms. A frame that took 64
            // ms or more still sleeps 1 ms.
            sleep(spent < 64 ? (int) (64 - spent) : 1);
        }
    }

    protected void paint(Graphics g) {
        setClip(g);
        if (this.mode == PLAYING && !paused) {
            screen.paintFrame(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (this.mode == PLAYING) {
            g.setColor(16777215);
            g.drawString("Paused - press a key", 120, 160, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (this.mode == LOADING) {
            g.setColor(16777215);
            g.drawRect(40, 155, 159, 9);
            // setId advances progress toward 50 and the bar is 160 pixels wide, so a progress of
            // 25 fills 80 pixels.
            g.fillRect(40, 155, 160 * progress / 50, 10);
            return;
        }
        for (int i = 0; i < this.menuItems.length; ++i) {
            g.setColor(i == this.menuIndex ? 16776960 : 16777215);
            // Rows start at y 140 and are one font height plus 10 pixels apart; the selected item
            // gets its own colour.
            g.drawString(this.menuItems[i], 120, 140 + i * (fontHeight() + 10), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Loads the level in the background, showing the progress bar meanwhile.
     */
    private void load(int level) {
        this.mode = LOADING;
        progress = 0;
        pending = level;
        // mode is already LOADING when the thread starts, so run stops handing frames to the game
        // screen while the level is built.
        new ProcessThread(this).start();
    }

    /**
     * Builds the game screen the first time, then loads the map and the level; play begins.
     */
    final void process(int level) {
        // The game screen is created on the first load and reused for every later level.
        if (screen == null) {
            screen = new GameCanvas();
        }
        GameCanvas.level = level;
        GameCanvas.loadMap();
        screen.loadLevel();
        // Keys held during loading and the current frame's presses are dropped before play begins.
        inputLock = 0;
        pressedKeys = 0;
        // Switching mode last means run only calls handleKey once the map and level have both
        // loaded.
        this.mode = PLAYING;
    }

    final void nextLevel() {
        // Loads the level that GameCanvas.level already names; run uses this to play the same
        // level again after the hero's death.
        this.load(GameCanvas.level);
    }

    final void finishGame() {
        // A later Start then begins at level 0, with Start selected.
        GameCanvas.level = 0;
        this.menuIndex = 0;
        this.mode = MENU;
    }

    static void setId(int n) {
        progress = n;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Number keys are checked before the device's game actions. A code that is neither, or that
     * getGameAction rejects with IllegalArgumentException, gives 0, which leaves both bit sets
     * unchanged.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
        case KEY_NUM2:
            return UP;
        case KEY_NUM8:
            return DOWN;
        case KEY_NUM4:
            return LEFT;
        case KEY_NUM6:
            return RIGHT;
        case KEY_NUM5:
            return FIRE;
        case KEY_STAR:
            return STAR;
        case KEY_POUND:
            return POUND;
        }
        try {
            switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                return UP;
            case Canvas.DOWN:
                return DOWN;
            case Canvas.LEFT:
                return LEFT;
            case Canvas.RIGHT:
                return RIGHT;
            case Canvas.FIRE:
                return FIRE;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        // While paused, a key only resumes play; it is not latched, so it has no effect in the
        // game.
        if (paused) {
            paused = false;
            return;
        }
        int bit = this.keyBit(keyCode);
        if (this.mode == MENU) {
            if (bit == UP || bit == DOWN) {
                // With two items, up and down both just swap the cursor between 0 and 1.
                this.menuIndex = 1 - this.menuIndex;
            } else if (bit == FIRE) {
                if (this.menuIndex == 0) {
                    this.load(0);
                } else {
                    GameMidlet.quitApp();
                }
            }
            return;
        }
        // Menu keys return above and never reach these bits.
        inputLock |= bit;
        keysLatched |= bit;
    }

    protected void keyReleased(int keyCode) {
        // Only the held bit is cleared; a latched press stays until the next frame reads it.
        inputLock &= ~this.keyBit(keyCode);
    }

    protected void hideNotify() {
        // Once hidden, run stops calling handleKey and paint shows the pause line until a key is
        // pressed.
        paused = true;
    }

    static boolean isUpKey() {
        return (inputLock & UP) != 0;
    }

    static boolean isDownKey() {
        return (inputLock & DOWN) != 0;
    }

    static boolean isLeftKey() {
        return (inputLock & LEFT) != 0;
    }

    static boolean isRightKey() {
        return (inputLock & RIGHT) != 0;
    }

    static boolean isFireKey() {
        return (pressedKeys & FIRE) != 0;
    }

    static boolean isStarKey() {
        return (pressedKeys & STAR) != 0;
    }

    static boolean isPoundKey() {
        return (pressedKeys & POUND) != 0;
    }

    /**
     * PNG data at that resource path; null when it is absent.
     */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    static int randomInt(int a, int b) {
        // Inclusive at both ends: randomInt(3, 5) adds nextInt(3) to 3 and gives 3, 4 or 5. When b
        // is below a, the bound is not positive and Random.nextInt throws
        // IllegalArgumentException.
        return a + random.nextInt(b - a + 1);
    }

    static boolean chance(int percent) {
        // nextInt(100) gives 0 to 99, so a percent of 0 never succeeds and 100 always does.
        return random.nextInt(100) < percent;
    }

    /**
     * Returns the floor of the square root by Newton's iteration, stopping once a guess no longer
     * falls. For 10 the guesses are 10, 5 and 3, and 3 is returned. Values below 2, negatives
     * included, come back unchanged.
     */
    static long sqrt(long n) {
        if (n < 2) {
            return n;
        }
        long r = n;
        long next = (r + 1) / 2;
        while (next < r) {
            r = next;
            next = (r + n / r) / 2;
        }
        return r;
    }

    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so rectangles that only share an edge do not intersect. For
        // example, x 0 with width 10 against x 10 gives 10 < 10, which is false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static void setClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    static int fontHeight() {
        return Font.getDefaultFont().getHeight();
    }

    /**
     * Breaks the text at spaces into the lines that fit the width in the default font; a word
     * wider than the width stands alone on its line.
     */
    static String[] wrapText(String text, int width) {
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // Words are cut at every single space. Two spaces in a row therefore make an empty word
        // and an extra space in the line. An empty text gives one empty line.
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A word moves to a new line only when the current line is not empty; this is why a
            // word wider than the width goes on a line by itself.
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void drawDigits(Graphics g, int x, int y, String text) {
        g.setColor(16777215);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawFraction(Graphics g, int x, int y, String a, String b) {
        drawDigits(g, x, y, a + "/" + b);
    }

    /**
     * A short tone for the sound id.
     */
    static void playSound(int id) {
        soundState = id;
        try {
            // Plays MIDI note 60 plus two semitones per id, for 100 ms at volume 80. Any failure,
            // such as no sound device, is swallowed, and soundState keeps the id anyway.
            Manager.playTone(60 + id * 2, 100, 80);
        } catch (Exception e) {
        }
    }
}
