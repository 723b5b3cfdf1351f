import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/**
 * Plays one job, named by the system property scenario, through the game's own code. It begins
 * behind the splash check: it marks the splash done and hands over as GameCanvas.finish() does.
 */
public class ScenarioMidlet extends GameMidlet {
    static final int FIRE = Canvas.KEY_NUM5;
    static final int STAR = Canvas.KEY_STAR;
    static final int POUND = Canvas.KEY_POUND;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;

    protected void startApp() {
        final String scenario = System.getProperty("scenario");
        new Thread() {
            public void run() {
                try {
                    setStatic(GameCanvas.class, "started", new Integer(1));
                    initGame();
                    showGame();
                    ScenarioMidlet.class.getDeclaredMethod(scenario, new Class[0]).invoke(ScenarioMidlet.this, new Object[0]);
                    System.out.println("PASS " + scenario);
                } catch (Throwable t) {
                    Throwable cause = t.getCause() != null ? t.getCause() : t;
                    System.out.println("FAIL " + scenario + ": " + cause);
                    cause.printStackTrace();
                }
                System.exit(0);
            }
        }.start();
    }

    // ---- helpers ----

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new RuntimeException(what + " (hero " + GameCanvas.hero.x + "," + GameCanvas.hero.y
                    + " state " + GameCanvas.hero.targetY + ", game state " + GameCanvas.state + ")");
        }
    }

    static void setStatic(Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object get(Object owner, Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void frames(int n) {
        MathUtil.sleep(n * 70);
    }

    static void press(int key) {
        MathUtil.game.keyPressed(key);
        MathUtil.game.keyReleased(key);
        frames(2);
    }

    static void hold(int key, int n) {
        MathUtil.game.keyPressed(key);
        frames(n);
        MathUtil.game.keyReleased(key);
        frames(1);
    }

    /** Stops the frames while a scenario sets the scene. */
    static void freeze() {
        MathUtil.paused = true;
        frames(2);
    }

    static void thaw() {
        MathUtil.paused = false;
    }

    static void startLevel0() throws Exception {
        press(FIRE);
        waitPlaying();
        check(GameCanvas.level == 0, "level 0 loaded");
    }

    static int mode() throws Exception {
        return ((Integer) get(MathUtil.game, MathUtil.class, "mode")).intValue();
    }

    /** Waits until a level is loaded and played. */
    static void waitPlaying() throws Exception {
        for (int i = 0; i < 200 && mode() != 2; i++) {
            frames(1);
        }
        frames(2);
        check(mode() == 2, "a level is played");
    }

    /** Puts the hero at x, y (his feet), idle and facing dir. */
    static void place(int x, int y, int dir) {
        GameCanvas.hero.setPosition(x, y);
        GameCanvas.hero.setState(0);
        GameCanvas.hero.setDirection(dir);
    }

    // ---- jobs ----

    void menu() throws Exception {
        startLevel0();
        check(GameCanvas.hero.x == 80 && GameCanvas.hero.y == 1472, "the hero stands at the map's start");
        int viewX = Camera.viewX;
        hold(RIGHT, 10);
        check(GameCanvas.hero.x > 100, "a held right arrow walks him right");
        check(Camera.viewX > viewX, "the camera follows");
    }

    void exit() throws Exception {
        press(DOWN);
        press(FIRE);
        frames(20);
    }

    void levels() throws Exception {
        startLevel0();
        freeze();
        place(1200, 110, 0);
        thaw();
        hold(UP, 3);
        for (int i = 0; i < 100 && GameCanvas.level == 0; i++) {
            frames(1);
        }
        check(GameCanvas.level == 1, "the exit zone loads level 1");
        waitPlaying();
        check(GameCanvas.hero.x == 80 && GameCanvas.hero.y == 1472, "level 1 is played from its start");
        freeze();
        GameCanvas.timerDisabled = false;
        GameCanvas.timeLeft = 3;
        thaw();
        for (int i = 0; i < 100 && GameCanvas.level == 1; i++) {
            frames(1);
        }
        check(GameCanvas.level == 2, "the timer running out loads level 2");
        waitPlaying();
        freeze();
        GameCanvas.level = 13;
        GameCanvas.levelEnded = true;
        thaw();
        frames(5);
        check(GameCanvas.level == 0 && mode() == 0, "after level 13 the menu returns");
    }

    void moving() throws Exception {
        startLevel0();
        hold(UP, 15);
        check(GameCanvas.hero.y == 1397, "the wall above the start stops him");
        freeze();
        place(120, 1472, 3);
        thaw();
        hold(RIGHT, 10);
        check(GameCanvas.hero.targetY == 3, "the bunker gives cover");
        int x = GameCanvas.hero.x;
        check(x < 224 - 15, "in front of the bunker");
        hold(RIGHT, 16);
        check(GameCanvas.hero.x > 240 + 15, "moving on from cover vaults over the bunker");
    }
}
