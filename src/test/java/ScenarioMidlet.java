/*
 * Subclasses the game's MIDlet so that startApp runs one named job on a thread of its own and
 * prints the outcome, instead of starting the game normally. Each job is a no-argument method
 * found by reflection. It drives the game by calling MathUtil.game.keyPressed and keyReleased as
 * the device would, waits in multiples of a frame and asserts through check, whose exception
 * becomes the FAIL line. Private game state is read and written by reflection, and freeze and thaw
 * bracket direct changes so the frame thread does not run in the middle of them. Every job except
 * exit begins by starting level 0 from the menu.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/**
 * Plays one job, named by the system property scenario, through the game's own code. It begins
 * behind the splash check: it marks the splash done and hands over as GameCanvas.finish() does.
 */
public class ScenarioMidlet extends GameMidlet {
    /**
     * Raw key codes, not MathUtil's bits: keyPressed maps them through keyBit just as it maps real
     * key events.
     */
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
                    // The field is reached by reflection and set before initGame and showGame, so
                    // both run as they would after a finished splash.
                    setStatic(GameCanvas.class, "started", new Integer(1));
                    initGame();
                    showGame();
                    // The job runs on this thread while the frame thread plays the game. A name
                    // that matches no method throws NoSuchMethodException. An exception thrown
                    // inside the job arrives wrapped in InvocationTargetException, which the catch
                    // unwraps through getCause.
                    ScenarioMidlet.this.getClass().getDeclaredMethod(scenario, new Class[0]).invoke(ScenarioMidlet.this, new Object[0]);
                    System.out.println("PASS " + scenario);
                } catch (Throwable t) {
                    Throwable cause = t.getCause() != null ? t.getCause() : t;
                    System.out.println("FAIL " + scenario + ": " + cause);
                    cause.printStackTrace();
                }
                // Ends the emulator JVM after either outcome, so GameTest.emulate reads to the end
                // of the output.
                System.exit(0);
            }
        }.start();
    }

    // ---- helpers ----

    static void check(boolean ok, String what) {
        // The message carries the hero's position, his targetY state and the game state, so a
        // failure shows where he stood.
        if (!ok) {
            throw new RuntimeException(what + " (hero " + GameCanvas.hero.x + "," + GameCanvas.hero.y
                    + " state " + GameCanvas.hero.targetY + ", game state " + GameCanvas.state + ")");
        }
    }

    static void setStatic(Class type, String name, Object value) throws Exception {
        // getDeclaredField looks only in the exact class given, so callers must name the class
        // that declares the field.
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
        // 70 ms is a little longer than the 64 ms period of the game loop, so n waits let about n
        // frames run, and fewer when frames run long.
        MathUtil.sleep(n * 70);
    }

    /** Presses and releases a key, and waits until the frame that reads it has ended. */
    static void press(int key) throws Exception {
        // Pressing and releasing at once sets and clears the held bit before any frame can see it,
        // so only the latched bit reaches the game. This suits FIRE, STAR, POUND and menu moves,
        // but not walking.
        MathUtil.game.keyPressed(key);
        MathUtil.game.keyReleased(key);
        // Waits at most 300 times 5 ms for a frame to take the latch and then clear pressedKeys
        // after painting. A press that latched nothing, as in the menu or while paused, passes at
        // once.
        for (int i = 0; i < 300 && (((Integer) get(null, MathUtil.class, "keysLatched")).intValue() != 0 || MathUtil.pressedKeys != 0); i++) {
            MathUtil.sleep(5);
        }
        frames(1);
    }

    static void hold(int key, int n) {
        MathUtil.game.keyPressed(key);
        // The key stays held for n frames, and the arrow helpers read held bits, so the movement
        // lasts until the release.
        frames(n);
        MathUtil.game.keyReleased(key);
        frames(1);
    }

    /** Stops the frames while a scenario sets the scene. */
    static void freeze() {
        // The paused flag stops game frames at once, and the two frames of waiting let a frame
        // already inside handleKey finish. While frozen, the canvas paints the pause screen.
        MathUtil.paused = true;
        frames(2);
    }

    static void thaw() {
        // Resumes without a key press; a key would also clear paused, but the key itself would be
        // swallowed.
        MathUtil.paused = false;
    }

    static void startLevel0() throws Exception {
        // FIRE on the menu with Start selected calls load(0). This needs the menu to be showing
        // with its cursor on Start, as it is after launch.
        press(FIRE);
        waitPlaying();
        check(GameCanvas.level == 0, "level 0 loaded");
    }

    static int mode() throws Exception {
        // Reads the private mode: 0 is the menu, 1 loading and 2 playing, as MathUtil numbers
        // them.
        return ((Integer) get(MathUtil.game, MathUtil.class, "mode")).intValue();
    }

    /** Waits until a level is loaded and played. */
    static void waitPlaying() throws Exception {
        // Waits up to 200 frames for play to begin, then two more so the level has run before the
        // job checks it.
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

    /** Places the hero between frames. */
    static void moveHero(int x, int y, int dir) {
        freeze();
        place(x, y, dir);
        thaw();
    }

    /** Gives checkA0 check values of the test's own: the protection then refuses enemy damage. */
    static void protect() throws Exception {
        String[] values = new String[20];
        for (int i = 0; i < values.length; i++) {
            values[i] = "0";
        }
        setStatic(GameCanvas.class, "checkStrings", values);
    }

    /** The entity nearest to where it was spawned at x, y. */
    static Actor unitAt(int x, int y) {
        // Chooses by Manhattan distance from the given point among all entities except the hero.
        // With units at (80, 800) and (144, 800), unitAt(144, 800) returns the second, at distance
        // 0 against 64. Ties keep the earlier entity, and with no other entity the result is null.
        Actor best = null;
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            Actor a = GameCanvas.entities[i];
            if (a != GameCanvas.hero && (best == null || Math.abs(a.x - x) + Math.abs(a.y - y) < Math.abs(best.x - x) + Math.abs(best.y - y))) {
                best = a;
            }
        }
        return best;
    }

    /**
     * The game screen is private in MathUtil and stays null until the first level loads.
     */
    static Object screen() throws Exception {
        return get(null, MathUtil.class, "screen");
    }

    static Monster gadget(String name) throws Exception {
        return (Monster) get(null, GameCanvas.class, name);
    }

    static boolean dead(Monster monster) throws Exception {
        // dead is a private flag of Monster; jobs read it to see a gadget destroyed.
        return ((Boolean) get(monster, Monster.class, "dead")).booleanValue();
    }

    static int grenadeCount() throws Exception {
        return ((Integer) get(null, GameCanvas.class, "grenadeCount")).intValue();
    }

    static int sniperAmmo() throws Exception {
        return ((Integer) get(null, GameCanvas.class, "sniperAmmo")).intValue();
    }

    static Pickup pickup(int kind) throws Exception {
        java.util.Vector sprites = (java.util.Vector) get(null, GameCanvas.class, "sprites");
        for (int i = 0; i < sprites.size(); i++) {
            // Returns the first Pickup of that kind in the game's private sprite list, or null
            // once none is left.
            if (sprites.elementAt(i) instanceof Pickup && ((Pickup) sprites.elementAt(i)).kind == kind) {
                return (Pickup) sprites.elementAt(i);
            }
        }
        return null;
    }

    static Cutscene grenade() {
        // Only the first entry is read, cast to Cutscene; the result is null while the list is
        // empty.
        return GameCanvas.effects.isEmpty() ? null : (Cutscene) GameCanvas.effects.elementAt(0);
    }

    /** An active bullet within d of x, y. */
    static boolean bulletNear(int x, int y, int d) throws Exception {
        Object[] pool = (Object[]) get(null, GameCanvas.class, "bulletPool");
        for (int i = 0; i < pool.length; i++) {
            Sprite bullet = (Sprite) pool[i];
            // A pooled bullet counts as active while its private bulletState is not -1. The field
            // is read from the bullet's own class, and the distance test is a square of half-side
            // d around x, y.
            if (((Integer) get(bullet, pool[i].getClass(), "bulletState")).intValue() != -1
                    && Math.abs(bullet.x - x) <= d && Math.abs(bullet.y - y) <= d) {
                return true;
            }
        }
        return false;
    }

    // ---- jobs ----

    void menu() throws Exception {
        // Checks the start position every level uses. Ten frames of holding right must then move
        // him past x 100 and scroll the view.
        startLevel0();
        check(GameCanvas.hero.x == 80 && GameCanvas.hero.y == 1472, "the hero stands at the map's start");
        int viewX = Camera.viewX;
        hold(RIGHT, 10);
        check(GameCanvas.hero.x > 100, "a held right arrow walks him right");
        check(Camera.viewX > viewX, "the camera follows");
    }

    void exit() throws Exception {
        // DOWN swaps the menu cursor to Exit and FIRE quits. The twenty frames keep the job from
        // reaching System.exit before the quit is reported.
        press(DOWN);
        press(FIRE);
        frames(20);
    }

    void levels() throws Exception {
        startLevel0();
        // The exit zone lies near the map's top right; three frames of holding up there are
        // expected to start loading level 1.
        moveHero(1200, 110, 0);
        hold(UP, 3);
        for (int i = 0; i < 100 && GameCanvas.level == 0; i++) {
            frames(1);
        }
        check(GameCanvas.level == 1, "the exit zone loads level 1");
        waitPlaying();
        check(GameCanvas.hero.x == 80 && GameCanvas.hero.y == 1472, "level 1 is played from its start");
        freeze();
        GameCanvas.timerDisabled = false;
        // With the timer enabled and only 3 units left, running out is expected to move on to
        // level 2 within 100 frames.
        GameCanvas.timeLeft = 3;
        thaw();
        for (int i = 0; i < 100 && GameCanvas.level == 1; i++) {
            frames(1);
        }
        check(GameCanvas.level == 2, "the timer running out loads level 2");
        waitPlaying();
        freeze();
        // Ending level 13 is expected to return to the menu with the level reset to 0, the state
        // finishGame leaves.
        GameCanvas.level = 13;
        GameCanvas.levelEnded = true;
        thaw();
        frames(5);
        check(GameCanvas.level == 0 && mode() == 0, "after level 13 the menu returns");
    }

    void moving() throws Exception {
        startLevel0();
        hold(UP, 15);
        // Holding up from the start at y 1472 must stop at y 1397, against the wall.
        check(GameCanvas.hero.y == 1397, "the wall above the start stops him");
        moveHero(120, 1472, 3);
        hold(RIGHT, 10);
        check(GameCanvas.hero.targetY == 3, "the bunker gives cover");
        int x = GameCanvas.hero.x;
        // The bunker spans x 224 to 240; 15 pixels of margin on each side, 209 and 255, separate
        // standing in front of it from having crossed it.
        check(x < 224 - 15, "in front of the bunker");
        hold(RIGHT, 16);
        check(GameCanvas.hero.x > 240 + 15, "moving on from cover vaults over the bunker");
    }

    void shooting() throws Exception {
        startLevel0();
        protect();
        Actor a = unitAt(80, 800);
        Actor b = unitAt(144, 800);
        Actor c = unitAt(240, 800);
        moveHero(160, 880, 0);
        frames(2);
        // Sleepers stand at y 800 near x 80, 144 and 240. From (160, 880) the one spawned at 144
        // is nearest, so it must head the marked list.
        check(GameCanvas.visibleList.size() == 3 && GameCanvas.visibleList.elementAt(0) == b, "the three sleepers in reach are marked, nearest first");
        press(FIRE);
        // energy counts the rifle's rounds, 30 when full, so one shot leaves 29.
        check(GameCanvas.hero.energy == 29, "a shot spends one of 30 rounds");
        // The bullet is sought 20 pixels above the target's feet, within 10 pixels.
        check(bulletNear(b.x, b.y - 20, 10), "the shot lands on the nearest marked target");
        for (int i = 0; i < 80 && GameCanvas.hero.energy != 30; i++) {
            frames(1);
        }
        check(GameCanvas.hero.energy == 30, "the reload bar refills the rounds");
        freeze();
        GameCanvas.hero.energy = 1;
        thaw();
        press(FIRE);
        // Firing the last round must empty the rounds and raise the reload warning in the same
        // frame.
        check(GameCanvas.hero.energy == 0 && Player.warned, "the last round starts the reload at once");
        for (int i = 0; i < 40 && GameCanvas.hero.energy != 30; i++) {
            frames(1);
        }
        check(GameCanvas.hero.energy == 30, "the reload after the last round");
        moveHero(496, 1472, 3);
        frames(3);
        // The shotgun pickup lies at x 496 on the start row. Taking it is expected to give 100
        // shells and three targets per shot.
        check(GameCanvas.shotgunAmmo == 100 && GameCanvas.hero.activeCount == 3, "shotgun ammo is picked up");
        moveHero(160, 880, 0);
        frames(2);
        press(FIRE);
        check(GameCanvas.shotgunAmmo == 99 && GameCanvas.hero.energy == 30, "the shotgun spends its own ammo");
        check(bulletNear(a.x, a.y - 20, 10) && bulletNear(b.x, b.y - 20, 10) && bulletNear(c.x, c.y - 20, 10), "the shotgun fires at three targets");
    }

    void knife() throws Exception {
        startLevel0();
        protect();
        Actor a = unitAt(80, 800);
        Actor b = unitAt(144, 800);
        moveHero(160, 800, 2);
        press(FIRE);
        // FIRE beside a sleeping enemy is a knife strike that moves the hero onto that enemy's
        // spot.
        check(GameCanvas.hero.x == b.x && GameCanvas.hero.y == b.y, "5 next to a sleeping enemy strikes it");
        check(b.duration == 100 && b.targetY == 6, "the protection refuses the damage");
        // The hero then moves on by himself to the other sleeper; the job allows up to 30 frames.
        for (int i = 0; i < 30 && GameCanvas.hero.x != a.x; i++) {
            frames(1);
        }
        check(GameCanvas.hero.x == a.x && GameCanvas.hero.y == a.y, "on to the next sleeping enemy");
        Actor grenadier = unitAt(400, 1184);
        moveHero(grenadier.x + 16, grenadier.y, 2);
        press(FIRE);
        // Standing 16 pixels beside the grenadier and facing it, FIRE is expected to grab it: the
        // grenadier goes to state 8 and the hero to state 13.
        check(grenadier.targetY == 8 && GameCanvas.hero.targetY == 13, "a grenadier is grabbed");
    }

    void grenades() throws Exception {
        startLevel0();
        protect();
        moveHero(432, 1472, 3);
        frames(3);
        check(grenadeCount() == 1, "a grenade is picked up");
        moveHero(620, 1472, 0);
        press(STAR);
        // From (620, 1472) the aiming cursor is expected at (670, 1402), 50 to the right of and 70
        // above his feet.
        check(GameCanvas.state == 1 && GameCanvas.cursorX == 670 && GameCanvas.cursorY == 1402, "* aims from beside the hero");
        MathUtil.game.keyPressed(UP);
        // UP stays held until the cursor reaches y 1360 or 40 frames pass, then it is released so
        // the cursor stops.
        for (int i = 0; i < 40 && GameCanvas.cursorY > 1360; i++) {
            frames(1);
        }
        MathUtil.game.keyReleased(UP);
        frames(2);
        check(GameCanvas.cursorX == 670 && GameCanvas.cursorY <= 1360, "up moves the cursor");
        // The last point of the arc must lie within 20 pixels of the cursor in x.
        check(Trajectory.pathLength > 0 && Math.abs(Trajectory.path[Trajectory.pathLength - 1][0] - GameCanvas.cursorX) <= 20, "the arc is drawn to the cursor");
        press(FIRE);
        Cutscene grenade = grenade();
        // index 0 marks the hero's own grenade. The throw must spend the only grenade and leave
        // aiming, back to game state 0.
        check(grenade != null && grenade.index == 0 && grenadeCount() == 0 && GameCanvas.state == 0, "5 throws");
        Monster barrel = (Monster) GameCanvas.trapList.elementAt(0);
        // mode 1 is the blast. Each wait is bounded, so a grenade that never blasts fails at the
        // check instead of hanging the job.
        for (int i = 0; i < 60 && grenade.mode != 1; i++) {
            frames(1);
        }
        check(grenade.mode == 1, "the grenade lands and blasts");
        frames(2);
        // Just after the blast the barrel may already be alerted, dead or removed, so any of the
        // three passes.
        check(barrel.alerted || dead(barrel) || !GameCanvas.trapList.contains(barrel), "the blast sets off the barrel");
        for (int i = 0; i < 60 && GameCanvas.trapList.contains(barrel); i++) {
            frames(1);
        }
        check(dead(barrel) && !GameCanvas.trapList.contains(barrel), "the barrel goes up");

        Monster gun = gadget("mountedGun");
        // Two grenades are given directly, since the first has been spent.
        setStatic(GameCanvas.class, "grenadeCount", new Integer(2));
        freeze();
        place(1184, 980, 0);
        // State 3 puts him in cover at the bunker near the mounted gun before he aims.
        GameCanvas.hero.setState(3);
        thaw();
        press(STAR);
        MathUtil.game.keyPressed(UP);
        for (int i = 0; i < 60 && GameCanvas.cursorY > 790; i++) {
            frames(1);
        }
        MathUtil.game.keyReleased(UP);
        frames(1);
        // Health still at 100 after the cursor wait shows the bunker kept the gun's fire off him.
        check(GameCanvas.hero.duration == 100, "the bunker shields the hero from the gun");
        press(FIRE);
        grenade = grenade();
        for (int i = 0; i < 60 && gun.getState() != 0; i++) {
            frames(1);
        }
        check(gun.getState() == 0, "the blast clears the gun");

        Actor sleeper = unitAt(400, 800);
        moveHero(360, 900, 0);
        press(STAR);
        MathUtil.game.keyPressed(UP);
        // The cursor is raised until it is 20 pixels above the sleeper's feet.
        for (int i = 0; i < 60 && GameCanvas.cursorY > sleeper.y - 20; i++) {
            frames(1);
        }
        MathUtil.game.keyReleased(UP);
        press(FIRE);
        grenade = grenade();
        for (int i = 0; i < 60 && grenade.mode != 1; i++) {
            frames(1);
        }
        frames(2);
        // offsets holds the blast's rectangle as x, y, width, height, and one of the sleeper's
        // type-1 boxes must meet it.
        check(sleeper.testRect(1, grenade.offsets[0], grenade.offsets[1], grenade.offsets[2], grenade.offsets[3]), "the blast reaches the enemy");
    }

    void kick() throws Exception {
        startLevel0();
        protect();
        Actor grenadier = unitAt(400, 1184);
        freeze();
        // The hero is put 140 pixels below the grenadier, whose alertness is raised to 100; it is
        // expected to throw within 60 frames.
        place(grenadier.x, grenadier.y + 140, 0);
        grenadier.alertLevel = 100;
        thaw();
        Cutscene grenade = null;
        for (int i = 0; i < 60 && grenade == null; i++) {
            frames(1);
            grenade = grenade();
        }
        // index 1 marks a grenade thrown by an enemy.
        check(grenade != null && grenade.index == 1, "the grenadier throws");
        int throwerY = grenadier.y - 20;
        // Polls every 20 ms, faster than a frame, to catch the grenade once it is within 60 pixels
        // above the hero's feet, the moment a kick has to come.
        for (int i = 0; i < 60 && grenade.y < GameCanvas.hero.y - 60; i++) {
            MathUtil.sleep(20);
        }
        // A bare press and release, without press's wait, so the kick reaches the very next frame.
        MathUtil.game.keyPressed(FIRE);
        MathUtil.game.keyReleased(FIRE);
        frames(2);
        check(grenade.finished && grenade.mode == 2, "5 kicks back the grenade that lands near");
        for (int i = 0; i < 60 && grenade.mode != 1; i++) {
            frames(1);
        }
        // flashTimer marks where the grenade blasted; it must be within 10 pixels of 20 pixels
        // above the thrower's feet.
        check(grenade.mode == 1 && Math.abs(grenade.flashTimer.y - throwerY) < 10, "it blasts back where it was thrown from");
        check(GameCanvas.hero.duration == 100, "the hero is unhurt");
    }

    void sniper() throws Exception {
        startLevel0();
        protect();
        Monster sniper = gadget("enemySniper");
        for (int shot = 0; shot < 2; shot++) {
            // Each round picks up sniper ammo again at x 528, walks into cover at the bunker and
            // uses the scope.
            moveHero(528, 1472, 3);
            frames(3);
            check(sniperAmmo() == 1, "sniper ammo is picked up");
            moveHero(150, 1472, 3);
            hold(RIGHT, 8);
            check(GameCanvas.hero.targetY == 3, "in cover");
            int viewX = Camera.viewX;
            int viewY = Camera.viewY;
            press(POUND);
            check(GameCanvas.state == 2 && GameCanvas.cameraMoving, "# in cover opens the scope and pans to the enemy sniper");
            for (int i = 0; i < 100 && GameCanvas.cameraMoving; i++) {
                frames(1);
            }
            check(Camera.viewY == 0, "the scope looks at the enemy sniper");
            freeze();
            // The first shot aims 120 pixels to the side of the enemy sniper and misses; the
            // second aims straight at it.
            GameCanvas.cursorX = sniper.x + 32 + (shot == 0 ? 120 : 0);
            GameCanvas.cursorY = sniper.y - 144;
            thaw();
            press(FIRE);
            check(sniperAmmo() == 0, "5 fires a sniper round");
            if (shot == 0) {
                check(!GameCanvas.keyUnlocked && pickup(4) != null, "a miss returns the ammo item");
            } else {
                check(GameCanvas.keyUnlocked && sniper.getState() == 5, "a hit on the enemy sniper unlocks the key");
            }
            // Waits for the scope to close and the view to pan back, for at most 100 frames.
            for (int i = 0; i < 100 && (GameCanvas.state != 0 || GameCanvas.cameraMoving); i++) {
                frames(1);
            }
            check(GameCanvas.state == 0 && Camera.viewX == viewX && Camera.viewY == viewY, "the view returns to the hero");
        }
        frames(10);
        check(sniper.getState() == 6, "the enemy sniper falls");

        // Enemy snipers share one idle limit: one that has waited past a shorter limit another drew
        // still turns.
        freeze();
        // Borrows gadget kind 5's cartoon and images so two new enemy snipers can be painted into
        // a throwaway image while the game is frozen.
        Cartoon cartoon = (Cartoon) get(null, GameCanvas.class, "gadgetCartoon5");
        javax.microedition.lcdui.Image[] images = (javax.microedition.lcdui.Image[]) get(null, GameCanvas.class, "gadgetFrames5");
        Monster turning = new Monster(cartoon, images, Camera.viewX + 40, Camera.viewY + 200, 5);
        Monster waiting = new Monster(cartoon, images, Camera.viewX + 140, Camera.viewY + 200, 5);
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // idleLimit is a static shared by every Monster. It is forced to 20, then the waiting
        // sniper is painted 19 times, one paint short of the limit.
        setStatic(Monster.class, "idleLimit", new Integer(20));
        for (int i = 0; i < 19; i++) {
            waiting.paint(g);
        }
        // The turning sniper is put in state 4 and painted until it leaves that state, repeatedly,
        // until the shared limit no longer reads 20. The waiting sniper then gets 3 more paints,
        // 22 in all, and must have turned.
        while (((Integer) get(null, Monster.class, "idleLimit")).intValue() == 20) {
            turning.setState(4);
            for (int i = 0; i < 50 && turning.getState() == 4; i++) {
                turning.paint(g);
            }
        }
        for (int i = 0; i < 3; i++) {
            waiting.paint(g);
        }
        check(waiting.getState() == 4, "a sniper past the shared limit turns");
        thaw();
    }

    void gun() throws Exception {
        startLevel0();
        protect();
        Monster gun = gadget("mountedGun");
        // States 1 to 7 mean the gun is manned by its crew; after the knife it is 0, and from 8 to
        // 14 the hero mans it.
        check(gun.getState() > 0 && gun.getState() < 8, "the gun is manned");
        moveHero(1184, 825, 0);
        press(FIRE);
        check(gun.getState() == 0 && GameCanvas.hero.targetY == 11, "the knife clears the gun's crew");
        frames(6);
        // Two frames of walking left bring him next to the empty gun, where Player.mode 1 means he
        // may mount it.
        hold(LEFT, 2);
        check(Player.mode == 1, "next to the empty gun the hero may mount it");
        press(POUND);
        check(Player.mode == 2 && gun.getState() == 8, "# mounts the gun at the middle angle");
        MathUtil.game.keyPressed(LEFT);
        frames(1);
        MathUtil.game.keyReleased(LEFT);
        frames(1);
        int left = gun.getState();
        // One frame of left from the middle state 8 may land on 9, 11 or 13, which are aims to the
        // left.
        check(left == 9 || left == 11 || left == 13, "left aims the gun left");
        MathUtil.game.keyPressed(RIGHT);
        // Right stays held until state 14, the far right, for at most 10 frames.
        for (int i = 0; i < 10 && gun.getState() != 14; i++) {
            frames(1);
        }
        MathUtil.game.keyReleased(RIGHT);
        check(gun.getState() == 14, "right aims it right, to the end");
        press(POUND);
        check(Player.mode == 1 && gun.getState() == 0, "# leaves the gun");
    }

    void pickups() throws Exception {
        startLevel0();
        protect();
        Monster door = GameCanvas.trapTarget;
        freeze();
        // Health is lowered to 40 so the medkit's effect shows as a return to 100.
        GameCanvas.hero.duration = 40;
        place(370, 1472, 3);
        thaw();
        MathUtil.game.keyPressed(RIGHT);
        // Walking right from 370 to 620 passes over every pickup on the start row.
        for (int i = 0; i < 100 && GameCanvas.hero.x < 620; i++) {
            frames(1);
        }
        MathUtil.game.keyReleased(RIGHT);
        frames(2);
        check(GameCanvas.hero.duration == 100, "the medkit heals");
        check(grenadeCount() == 1, "a grenade");
        check(GameCanvas.shotgunAmmo == 100 && GameCanvas.hero.activeCount == 3, "shotgun ammo");
        check(sniperAmmo() == 1, "sniper ammo");
        check(GameCanvas.bombCount == 1, "a bomb");
        check(((Monster) GameCanvas.medkitList.elementAt(0)).getState() == 2, "prop 6 shows the mines");
        check(pickup(2) != null && !GameCanvas.keyUnlocked, "the key stays until the enemy sniper falls");
        moveHero(1184, 200, 0);
        hold(UP, 6);
        // Holding up below the closed door at (1184, 200) must stop him at y 181.
        check(GameCanvas.hero.y == 181, "the closed door blocks the way");
        freeze();
        // The unlock is forced here instead of shooting the enemy sniper. Stepping onto the key at
        // x 464 is then expected to take it and pan the view to the door.
        GameCanvas.keyUnlocked = true;
        place(464, 1472, 3);
        thaw();
        frames(3);
        check(pickup(2) == null && GameCanvas.state == 3 && GameCanvas.cameraMoving, "the key is taken and the view pans to the door");
        for (int i = 0; i < 150 && (GameCanvas.state != 0 || GameCanvas.cameraMoving); i++) {
            frames(1);
        }
        check(door.getState() == 2 && GameCanvas.state == 0, "the door opens");
        moveHero(1184, 200, 0);
        MathUtil.game.keyPressed(UP);
        for (int i = 0; i < 60 && GameCanvas.level == 0; i++) {
            frames(1);
        }
        MathUtil.game.keyReleased(UP);
        check(GameCanvas.level == 1, "through the door to the exit");
    }

    void bomb() throws Exception {
        startLevel0();
        protect();
        Monster place = gadget("gadgetC");
        moveHero(560, 1472, 3);
        frames(3);
        check(GameCanvas.bombCount == 1, "a bomb is picked up");
        // Holding up at (576, 420), the bomb site, starts planting; plantProgress stands at 120
        // once the bomb is set.
        moveHero(576, 420, 0);
        hold(UP, 3);
        check(GameCanvas.planting, "at its place the bomb is planted");
        for (int i = 0; i < 60 && GameCanvas.bombCount > 0; i++) {
            frames(1);
        }
        check(GameCanvas.bombCount == 0 && GameCanvas.plantProgress == 120 && !GameCanvas.planting, "the bar fills and the bomb is set");
        // Stepping back to y 555 moves him clear of the coming blast.
        moveHero(576, 555, 0);
        for (int i = 0; i < 80 && !GameCanvas.missionDone; i++) {
            frames(1);
        }
        check(GameCanvas.missionDone, "the fuse runs down");
        for (int i = 0; i < 60 && !dead(place); i++) {
            frames(1);
        }
        check(dead(place) && !GameCanvas.missionDone, "the blast destroys the place");
        check(GameCanvas.hero.duration == 100, "the hero stood clear of the blast");
    }

    void dialogs() throws Exception {
        startLevel0();
        // dialog is private, and its class is taken from the object so that typing, charIndex,
        // page and pageCount can be read by reflection.
        Object dialog = get(null, GameCanvas.class, "dialog");
        Class type = dialog.getClass();
        moveHero(48, 1340, 0);
        MathUtil.game.keyPressed(UP);
        for (int i = 0; i < 20 && GameCanvas.state != 4; i++) {
            frames(1);
        }
        MathUtil.game.keyReleased(UP);
        check(GameCanvas.state == 4 && GameCanvas.dialogOpen && GameCanvas.dialogShown[0], "the zone opens the level's first dialog");
        frames(4);
        check(((Boolean) get(dialog, type, "typing")).booleanValue() && ((Integer) get(dialog, type, "charIndex")).intValue() > 1, "the text types out");
        press(FIRE);
        check(!((Boolean) get(dialog, type, "typing")).booleanValue(), "5 completes the page");
        int pages = ((Integer) get(dialog, type, "pageCount")).intValue();
        press(FIRE);
        // With more than one page, FIRE turns to page 1. With a single page it moves on to the
        // next dialog, so dialogIndex becomes 1.
        check(pages > 1 ? ((Integer) get(dialog, type, "page")).intValue() == 1 : ((Integer) get(null, GameCanvas.class, "dialogIndex")).intValue() == 1, "5 turns the page");
        check(((Boolean) get(dialog, type, "typing")).booleanValue(), "the next page types out");
        press(POUND);
        check(GameCanvas.state == 0 && !GameCanvas.dialogOpen, "# closes the dialog");
        // Leaving the zone and coming back must not open the same dialog again.
        hold(DOWN, 2);
        hold(UP, 3);
        check(GameCanvas.state == 0, "a dialog is shown once");
    }

    void enemies() throws Exception {
        startLevel0();
        protect();
        Actor shooter = unitAt(80, 1184);
        // Off screen an enemy's animation waits, so the hero, facing up, stands where the view shows
        // the whole patrol box and out of the enemy's reach.
        moveHero(80, 1400, 0);
        int x = shooter.x;
        int y = shooter.y;
        // Waits at most 100 frames for the shooter to move from its spawn.
        for (int i = 0; i < 100 && shooter.x == x && shooter.y == y; i++) {
            frames(1);
        }
        check(shooter.x != x || shooter.y != y, "an enemy patrols");
        for (int i = 0; i < 30; i++) {
            // Its patrol box spans x 80 to 180 and y 1184 to 1234.
            check(shooter.x >= 80 && shooter.x <= 180 && shooter.y >= 1184 && shooter.y <= 1234, "within its patrol box");
            frames(1);
        }
        freeze();
        // An alertLevel of 2 runs out soon, so the enemy is expected to doze in state 6 and later
        // wake with its alertness above 90.
        shooter.alertLevel = 2;
        thaw();
        for (int i = 0; i < 200 && shooter.targetY != 6; i++) {
            frames(1);
        }
        check(shooter.targetY == 6 && shooter.alertLevel < 10, "its watch runs down and it dozes off");
        for (int i = 0; i < 200 && shooter.targetY == 6; i++) {
            frames(1);
        }
        check(shooter.targetY != 6 && shooter.alertLevel > 90, "and wakes again");

        Actor grenadier = unitAt(400, 1184);
        freeze();
        // The shooter is moved within the hero's reach, and the grenadier, asleep at 99, beside it
        // but out of reach.
        shooter.x = 80;
        shooter.y = 1184;
        grenadier.x = 176;
        grenadier.y = 1184;
        grenadier.alertLevel = 99;
        grenadier.setState(6);
        place(10, 1300, 3);
        thaw();
        frames(2);
        check(GameCanvas.visibleList.contains(shooter) && !GameCanvas.visibleList.contains(grenadier), "only the near enemy is marked");
        check(shooter.alertLevel == 100 && grenadier.alertLevel == 99, "the hero in reach alerts the near enemy");
        // Fires until a round is spent, for up to 20 presses; the shot landing near the grenadier
        // must raise it from 99 to 100.
        for (int i = 0; i < 20 && GameCanvas.hero.energy == 30; i++) {
            press(FIRE);
        }
        check(grenadier.alertLevel == 100, "the shot alerts the enemy near where it lands");

        moveHero(80, 1300, 0);
        for (int i = 0; i < 80 && GameCanvas.hero.duration == 100; i++) {
            frames(1);
        }
        check(GameCanvas.hero.duration < 100, "an alerted enemy shoots the hero");
        freeze();
        // Health is set to 5 so the next hit kills him; targetY 10 is death.
        GameCanvas.hero.duration = 5;
        thaw();
        for (int i = 0; i < 100 && GameCanvas.hero.targetY != 10; i++) {
            frames(1);
        }
        check(GameCanvas.hero.targetY == 10 && GameCanvas.hero.duration <= 0, "the hero dies");

        Actor rusher = unitAt(720, 1184);
        freeze();
        place(rusher.x, 1330, 0);
        GameCanvas.hero.duration = 100;
        rusher.alertLevel = 100;
        thaw();
        for (int i = 0; i < 80 && GameCanvas.hero.duration == 100; i++) {
            frames(1);
        }
        // A rusher's hit takes 50 of his 100 health, and a y past 1250 shows it ran down from its
        // spawn at y 1184.
        check(GameCanvas.hero.duration == 50 && rusher.y > 1250, "a rusher runs at the hero and hits him");

        Actor respawner = unitAt(80, 992);
        frames(5);
        // Five frames later it must still stand at (80, 992) while the level timer is off.
        check(respawner.x == 80 && respawner.y == 992, "a respawning enemy waits for the level timer");
        freeze();
        place(832, 1490, 0);
        GameCanvas.hero.duration = 100;
        thaw();
        hold(UP, 4);
        // Holding up in the timer zone near (832, 1490) must enable the timer, and timeLeft must
        // already be below 1000.
        check(!GameCanvas.timerDisabled && GameCanvas.timeLeft < 1000, "the timer zone starts the level timer");
        for (int i = 0; i < 40 && respawner.x == 80 && respawner.y == 992; i++) {
            frames(1);
        }
        check(respawner.x != 80 || respawner.y != 992, "while it runs, the enemy acts");
        freeze();
        // Fallen means health 0, state 5, moved to x 120. With the timer running, it must return
        // at full health within 60 frames.
        respawner.duration = 0;
        respawner.x = 120;
        respawner.setState(5);
        thaw();
        for (int i = 0; i < 60 && respawner.targetY == 5; i++) {
            frames(1);
        }
        check(respawner.duration == 100 && respawner.targetY != 9, "a fallen one comes back while the timer runs");
    }

    void hazards() throws Exception {
        startLevel0();
        protect();
        Monster car = gadget("extraGadget");
        // Placed 60 pixels right of the patrol car and 14 below it, he is expected to be run down
        // within 40 frames.
        moveHero(car.x + 60, car.y + 14, 2);
        for (int i = 0; i < 40 && GameCanvas.hero.targetY != 10; i++) {
            frames(1);
        }
        check(GameCanvas.hero.targetY == 10, "the patrol car runs the hero down");
        int carX = car.x;
        // Within the frames that the hero's death plays before the level starts again.
        frames(3);
        check(car.x != carX || car.getState() > 3, "the car drives on");

        Monster mine = (Monster) GameCanvas.medkitList.elementAt(0);
        freeze();
        place(720, 1430, 0);
        // He lives through it, so the level is not played again before the mine is gone.
        GameCanvas.hero.duration = 200;
        thaw();
        MathUtil.game.keyPressed(UP);
        for (int i = 0; i < 30 && GameCanvas.hero.duration == 200; i++) {
            frames(1);
        }
        MathUtil.game.keyReleased(UP);
        // The mine takes 100 of his 200 health, switches to state 1 and leaves medkitList, the
        // list it was kept in.
        check(GameCanvas.hero.duration == 100 && mine.getState() == 1 && !GameCanvas.medkitList.contains(mine), "a mine goes off under the hero");
        for (int i = 0; i < 40 && !dead(mine); i++) {
            frames(1);
        }
        check(dead(mine), "and is gone");

        freeze();
        // Out in the open at (300, 650), the enemy sniper's lock-on needs more than 10 frames but
        // must kill him within the next 120.
        place(300, 650, 0);
        GameCanvas.hero.duration = 100;
        thaw();
        frames(10);
        check(GameCanvas.hero.duration == 100, "the lock-on takes time");
        for (int i = 0; i < 120 && GameCanvas.hero.targetY != 10; i++) {
            frames(1);
        }
        check(GameCanvas.hero.targetY == 10, "the enemy sniper's lock-on kills the hero who stays in the open");
    }

    void hud() throws Exception {
        startLevel0();
        protect();
        Field mode = MathUtil.class.getDeclaredField("mode");
        mode.setAccessible(true);
        // With mode 1 (loading), the frame thread does not paint the game, so paintFrame is called
        // here directly into an image.
        mode.setInt(MathUtil.game, 1);
        frames(3);
        GameCanvas.hero.duration = 50;
        Player.warned = true;
        Player.warnTicks = 10;
        setStatic(GameCanvas.class, "grenadeCount", new Integer(2));
        GameCanvas.timerDisabled = false;
        GameCanvas.timeLeft = 500;
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        GameCanvas canvas = (GameCanvas) screen();
        canvas.paintFrame(image.getGraphics());
        // The health bar runs along row 317: at half health x 20 is red and x 40 is the empty
        // grey.
        check(rgb(image, 20, 317) == 0xFF0000 && rgb(image, 40, 317) == 0x333333, "the health bar shows half");
        check(rgb(image, 20, 312) == 0x00FFFF && rgb(image, 45, 312) == 0x333333, "the reload bar fills");
        // The grenade icon's colour at (52, 285), with white digits beside it.
        check(rgb(image, 52, 285) == 0x3C783C && white(image, 59, 285, 20, 16), "the grenade count");
        check(white(image, 121, 286, 40, 16), "the rounds left");
        // Each paintFrame is expected to count the timer down by one, so 500 becomes 499.
        check(white(image, 5, 5, 30, 16) && GameCanvas.timeLeft == 499, "the timer");
        GameCanvas.timerDisabled = true;
        setStatic(GameCanvas.class, "grenadeCount", new Integer(0));
        image = javax.microedition.lcdui.Image.createImage(240, 320);
        canvas.paintFrame(image.getGraphics());
        check(!white(image, 5, 5, 30, 16) && rgb(image, 52, 285) != 0x3C783C, "no timer and no grenades, nothing shown");
    }

    static int rgb(javax.microedition.lcdui.Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return pixel[0] & 0xFFFFFF;
    }

    static boolean white(javax.microedition.lcdui.Image image, int x, int y, int w, int h) {
        // True when any pixel of the w by h rectangle is pure white, the colour drawDigits uses.
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (rgb(image, i, j) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    void pause() throws Exception {
        startLevel0();
        freeze();
        GameCanvas.timerDisabled = false;
        thaw();
        frames(3);
        // Showing another Displayable hides the canvas, and its hideNotify sets paused.
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(new javax.microedition.lcdui.Form("away"));
        frames(3);
        check(MathUtil.paused, "hidden, the game pauses");
        // Back on screen, the game stays paused until a key; the timer must not move during 10
        // frames.
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(MathUtil.game);
        int time = GameCanvas.timeLeft;
        frames(10);
        check(MathUtil.paused && GameCanvas.timeLeft == time, "paused, time stands still");
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        // paint is called directly into an image: the pause screen must have black corners and
        // white text in the middle band.
        MathUtil.game.paint(image.getGraphics());
        check(rgb(image, 5, 5) == 0 && rgb(image, 230, 310) == 0 && white(image, 20, 150, 200, 30), "the paused screen: black, and a line that says so");
        // The key only resumes play. RIGHT is not latched, so he stays at x 80.
        press(RIGHT);
        check(!MathUtil.paused && GameCanvas.hero.x == 80, "a key resumes");
        frames(3);
        check(GameCanvas.timeLeft < time, "and time runs again");
    }

    void death() throws Exception {
        startLevel0();
        freeze();
        // Ending level 0 first puts play on level 1. The final check can then tell a replay of
        // level 1 from a fall back to level 0.
        GameCanvas.levelEnded = true;
        thaw();
        for (int i = 0; i < 100 && GameCanvas.level == 0; i++) {
            frames(1);
        }
        waitPlaying();
        moveHero(320, 1472, 3);
        freeze();
        // onEvent(100) is expected to kill him, and play mode must last while his death plays.
        GameCanvas.hero.onEvent(100);
        thaw();
        frames(2);
        check(GameCanvas.hero.targetY == 10 && mode() == 2, "the hero's death plays out first");
        // Waits for the death to finish; MathUtil.run then reloads GameCanvas.level.
        for (int i = 0; i < 100 && mode() == 2 && GameCanvas.hero.targetY == 10; i++) {
            frames(1);
        }
        waitPlaying();
        check(GameCanvas.level == 1 && GameCanvas.hero.x == 80 && GameCanvas.hero.y == 1472 && GameCanvas.hero.duration == 100
                && GameCanvas.hero.targetY == 0, "the same level is played again, the hero at its start with 100 health");
    }

    void everyLevel() throws Exception {
        startLevel0();
        Field mode = MathUtil.class.getDeclaredField("mode");
        mode.setAccessible(true);
        for (int n = 0; n < 14; n++) {
            // For each of the 14 levels, mode 1 keeps the frame thread from driving the old level
            // while process builds the new one on this thread.
            mode.setInt(MathUtil.game, 1);
            frames(2);
            MathUtil.game.process(n);
            check(GameCanvas.level == n && GameCanvas.hero.x == 80 && GameCanvas.hero.y == 1472, "level " + n + ": the hero's start");
            check(Camera.checkZone(1200, 64, 1, 1, 3), "level " + n + ": the exit zone");
            int[] kinds = new int[9];
            for (int i = 0; i < GameCanvas.entityCount; i++) {
                if (GameCanvas.entities[i] != GameCanvas.hero) {
                    kinds[GameCanvas.entities[i].kind]++;
                }
            }
            for (int k = 0; k < 9; k++) {
                // Enemy kinds 0 to 8 each appear once, except kind 3, which appears twice.
                check(kinds[k] == (k == 3 ? 2 : 1), "level " + n + ": enemy kind " + k);
            }
            for (int k = 0; k < 7; k++) {
                check(pickup(k) != null, "level " + n + ": pick-up " + k);
            }
            // Even levels carry gadgetC and odd ones gadgetD; each level has one trap and one item
            // in medkitList.
            check(GameCanvas.trapTarget != null && gadget("mountedGun") != null && gadget("enemySniper") != null
                    && gadget("extraGadget") != null && (n % 2 == 0 ? GameCanvas.gadgetC : GameCanvas.gadgetD) != null
                    && GameCanvas.trapList.size() == 1 && GameCanvas.medkitList.size() == 1, "level " + n + ": the gadgets");
            // Levels 4, 7, 9 and 12 have no dialog table, and every other level has one.
            check((GameCanvas.dialogShown == null) == (n == 4 || n == 7 || n == 9 || n == 12), "level " + n + ": its dialogs");
        }
    }

    static void sameImage(javax.microedition.lcdui.Image a, javax.microedition.lcdui.Image b, String what) {
        int[] pa = new int[240 * 320];
        int[] pb = new int[240 * 320];
        a.getRGB(pa, 0, 240, 0, 0, 240, 320);
        b.getRGB(pb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pa.length; i++) {
            // Index i is pixel (i % 240, i / 240), so index 481 is (1, 2); the first pixel that
            // differs fails.
            check(pa[i] == pb[i], what + ": pixel " + (i % 240) + "," + (i / 240));
        }
    }

    /** A new Camera over level 0's map. */
    static Camera freshCamera() {
        Camera fresh = new Camera();
        fresh.load("/0.map", "/0.dmap");
        fresh.layers[0].splitImage(MathUtil.loadImage("/map0.io"));
        return fresh;
    }

    static javax.microedition.lcdui.Image paintFresh(int x, int y) {
        Camera fresh = freshCamera();
        // setCamera is static, so it also moves the view that the game's own camera reads.
        Camera.setCamera(x, y);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        fresh.paint(image.getGraphics());
        return image;
    }

    /** Camera: the ring buffer scrolled step by step shows what a full paint shows; the collision groups; the depth order. */
    void camera() throws Exception {
        startLevel0();
        Field mode = MathUtil.class.getDeclaredField("mode");
        mode.setAccessible(true);
        mode.setInt(MathUtil.game, 1);
        frames(3);
        Camera camera = (Camera) get(null, GameCanvas.class, "camera");
        javax.microedition.lcdui.Image scrolled = javax.microedition.lcdui.Image.createImage(240, 320);
        int x = Camera.viewX;
        int y = Camera.viewY;
        // 60 steps of (+7, -13) and 6 of (-5, +9) scroll 390 right and 726 up. Ending at (390,
        // 490) means the view started at (0, 1216).
        for (int i = 0; i < 60; i++) {
            x += 7;
            y -= 13;
            Camera.setCamera(x, y);
            camera.paint(scrolled.getGraphics());
        }
        for (int i = 0; i < 6; i++) {
            x -= 5;
            y += 9;
            Camera.setCamera(x, y);
            camera.paint(scrolled.getGraphics());
        }
        check(x == 390 && y == 490, "the view scrolled to the car's yard");
        sameImage(scrolled, paintFresh(x, y), "scrolled in every direction");
        // A jump far from the last view, to (900, 1000), is compared as well.
        Camera.setCamera(900, 1000);
        camera.paint(scrolled.getGraphics());
        sameImage(scrolled, paintFresh(900, 1000), "a jump past the buffer");

        // checkZone leaves the matched rectangle in rectX, rectY, rectW and rectH. The wall near
        // (230, 1450) spans x 224 to 240 and y 1440 to 1504.
        check(Camera.checkZone(230, 1450, 1, 1, 0) && Camera.rectX == 224 && Camera.rectY == 1440
                && Camera.rectW == 16 && Camera.rectH == 64, "a wall, left in rectX..rectH");
        check(!Camera.checkZone(200, 1450, 1, 1, 0) && Camera.checkZone(200, 1450, 1, 1, 2), "cover is no wall");
        check(Camera.checkZone(1200, 64, 1, 1, 3) && Camera.checkZone(832, 1432, 1, 1, 4) && Camera.checkZone(48, 1296, 1, 1, 5), "exit, timer and dialog zones");
        // Group 1 holds no zones and group 40 lies past the last group; both give false.
        check(!Camera.checkZone(0, 0, 2000, 2000, 1) && !Camera.checkZone(230, 1450, 1, 1, 40), "an empty group, a group past the last");
        GameCanvas.hero.setPosition(200, 1472);
        check(Camera.hitsTrigger(230, 1450, 1, 1, 1), "a wall point next to the hero blocks the grenade cursor");
        GameCanvas.hero.setPosition(80, 600);
        check(!Camera.hitsTrigger(230, 1450, 1, 1, 1), "not one far from him");

        Camera empty = freshCamera();
        // Cells are 32 pixels, so with the view at (300, 1100) the middle of row 36, column 12 is
        // screen pixel (12*32-300+16, 36*32-1100+16) = (100, 68). The cell left of it, at (68,
        // 68), must not be black.
        empty.layers[0].tileIndex[36][12] = -1;
        Camera.setCamera(300, 1100);
        empty.paint(scrolled.getGraphics());
        check(rgb(scrolled, 12 * 32 - 300 + 16, 36 * 32 - 1100 + 16) == 0 && rgb(scrolled, 11 * 32 - 300 + 16, 36 * 32 - 1100 + 16) != 0,
                "an empty cell of the map is black");

        // Entities lower than every map object are drawn from the farthest to the nearest.
        java.util.Vector drawn = new java.util.Vector();
        Actor far = drawnInto(drawn, 5000, 9000);
        Actor near = drawnInto(drawn, 5000, 9010);
        // The nearer one is added first, so the order check shows that entities are sorted by y
        // rather than drawn in list order.
        GameCanvas.entities[GameCanvas.entityCount++] = near;
        GameCanvas.entities[GameCanvas.entityCount++] = far;
        ((GameCanvas) screen()).paintFrame(scrolled.getGraphics());
        check(drawn.size() == 2 && drawn.elementAt(0) == far, "the nearer one is drawn over the farther");
    }

    /** An entity that only notes when it is drawn. */
    static Actor drawnInto(final java.util.Vector drawn, int x, int y) {
        // Every behaviour method has an empty body, and render only records the call.
        Actor actor = new Actor((Cartoon) null, null) {
            public void onAction(int num) {}
            public void onEvent(int e) {}
            public void setState(int s) {}
            public void update() {}
            public void render(javax.microedition.lcdui.Graphics g) {
                drawn.addElement(this);
            }
        };
        actor.x = x;
        actor.y = y;
        return actor;
    }

    /** Writes large.pkg where the MIDlet's class loader finds it: a noise PNG of more than 32767 bytes, then a small one. */
    static void writeLargePackage() throws Exception {
        java.awt.image.BufferedImage noise = new java.awt.image.BufferedImage(128, 128, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Seeded random colours leave the PNG nearly incompressible, so its file exceeds 32767
        // bytes.
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < 128 * 128; i++) {
            noise.setRGB(i % 128, i / 128, random.nextInt());
        }
        java.io.ByteArrayOutputStream large = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(noise, "png", large);
        java.io.ByteArrayOutputStream small = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", small);
        java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream("target/test-classes/large.pkg"));
        // The package written here holds a UTF tag, the entry count, each entry's UTF name and int
        // size, then all the data in the same order.
        out.writeUTF("PKG0");
        out.writeInt(2);
        out.writeUTF("0.png");
        out.writeInt(large.size());
        out.writeUTF("1.png");
        out.writeInt(small.size());
        large.writeTo(out);
        small.writeTo(out);
        out.close();
        // Above 32767 bytes, the entry's size does not fit in a signed 16-bit value.
        check(large.size() > 32767, "the large entry");
    }

    /** Cartoon and package parsing, and Sprite's animation and boxes over them. */
    void cartoon() throws Exception {
        startLevel0();
        Cartoon hero = Cartoon.load("/hero.ct");
        // hero.ct holds 43 animations. Step 0 of animation 6 lasts 2 ticks, and box type 0, index
        // 0 of animation 0's first step is 30 wide.
        check(hero.partIds.length == 43 && hero.partFlags[6][0] == 2 && hero.boxes[0][0][0][2] == 30, "the hero's cartoon");
        check(Cartoon.load("/nothing.ct") == null, "a missing cartoon");
        // The first step has 1 box of type 1 and none of type 5, and animation 99, which the hero
        // lacks, counts 0.
        check(Cartoon.getBoxCount(hero, 0, 0, 1) == 1 && Cartoon.getBoxCount(hero, 0, 0, 5) == 0
                && Cartoon.getBoxCount(hero, 99, 0, 0) == 0, "box counts, out of range 0");
        // Entries come back in the order asked, so 1.png comes first here.
        javax.microedition.lcdui.Image[] images = GraphicsUtil.loadImages("/big0.pkg", new String[] { "1.png", "0.png" });
        check(images[0].getHeight() == 64 && images[1].getHeight() == 16, "package entries by name");
        check(GraphicsUtil.loadImage("/big0.pkg", "1.png").getHeight() == 64 && GraphicsUtil.loadImage("/big0.pkg", "2.png") == null, "one entry, or none");
        writeLargePackage();
        images = GraphicsUtil.loadImages("/large.pkg", new String[] { "0.png", "1.png" });
        check(images != null && images[0].getHeight() == 128 && images[1].getHeight() == 16, "an entry of 32768 bytes or more");

        Sprite sprite = new Sprite("/hero.ct", "/hero.pkg");
        sprite.resetState(6);
        // Animation 6 has two steps of 2 ticks each. Two ticks move animPos to 1, the last step,
        // so isDone is true. Two more ticks wrap it back to 0, and the second of them returns
        // true.
        check(!sprite.animStep() && !sprite.animStep() && sprite.animPos == 1 && sprite.isDone(), "a step lasts its ticks");
        check(!sprite.animStep() && sprite.animStep() && sprite.animPos == 0, "the end starts over");
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // Four drawn ticks play the animation once; only the draw whose tick wraps it sets done.
        for (int i = 0; i < 4; i++) {
            check(!sprite.done, "not done before the end");
            sprite.drawFrame(g, false);
        }
        check(sprite.done, "done at the end");
        sprite.drawFrame(g, false);
        // The next unheld draw clears done and leaves the first step at animTime 1; the held draw
        // shows the frame without ticking.
        sprite.drawFrame(g, true);
        check(!sprite.done && sprite.animTime == 1, "held, it stands");
        sprite.setState(5);
        sprite.animStep();
        // The second setState(5) finds state 5 already playing and leaves its animTime at 1.
        sprite.setState(5);
        check(sprite.frameNum == 5 && sprite.animTime == 1, "the state playing goes on");

        Sprite gun = new Sprite("/jiguan4.ct", "/jiguan4.pkg");
        gun.x = 100;
        gun.y = 200;
        // With its feet at (100, 200), the gun's type-1 box is 96 wide and starts 16 left of x
        // 100, so it spans x 84 to 180 and covers 170.
        check(gun.testRect(1, 170, 210, 1, 1) && gun.bounds[0] == 84 && gun.bounds[2] == 96, "a box hits");
        check(!gun.testRect(1, 30, 210, 1, 1), "and misses");
        gun.flipped = true;
        // Flipped, the box starts at 100 - (-16) - 96 = 20, so it covers x 30 and no longer
        // reaches 170.
        check(gun.testRect(1, 30, 210, 1, 1) && gun.bounds[0] == 20 && !gun.testRect(1, 170, 210, 1, 1), "and hits mirrored");
    }
}
