/*
 * Runs the player character: every tick, update applies a camera look-ahead, handles the fire key,
 * advances the current state and moves the player with collision, and render draws it. The fire
 * key first interacts with nearby cutscenes, then with the mounted gun, then with an adjacent
 * actor, and otherwise shoots. targetY holds the state (0 to 14) and targetX the facing (0 up, 1
 * down, 2 left, 3 right). setState and setDirection pick the animation from the transitions table
 * through onAction. Most shared data lives in static fields of GameCanvas, Camera and MathUtil,
 * which this class reads and writes directly.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Player character logic
public final class Player extends Actor {
	
	// animation index per state (row) and direction (column);
	// a negative value plays the animation mirrored
	private static int[][] transitions = {
		{2, 0, 1, -1}, {5, 3, 4, -4}, {8, 6, 7, -7}, {11, 9, 10, -10},
		{14, 13, 12, -12}, {17, 15, 16, -16}, {20, 18, 19, -19},
		{23, 21, 22, -22}, {26, 24, 25, -25}, {29, 27, 28, -28},
		{32, 30, 31, -31}, {35, 33, 34, -34}, {38, 36, 37, -37},
		{41, 39, 40, -40}, {42, 42, 42, 42}
	};
	
	
	/**
	 * Both sizes stay -1 until the first collision box is read in moveWithCollision or moveSimple.
	 * Until then the right clamp is mapCols * tileWidth + 1; for example 20 columns of 16 pixels
	 * allow x up to 321.
	 */
	private int frameWidth = -1;
	private int frameHeight = -1;
	/**
	 * Set when a wall stops state-12 movement and state 5 starts; cleared when the state-5
	 * animation finishes.
	 */
	boolean landed;
	/**
	 * Counts rendered frames between death sounds and wraps to 0 at 12.
	 */
	private int animTimer;
	
	/**
	 * Acts only on a real change of mode. Any change turns the player to face down, unless it
	 * already faces down, and that restarts the animation through setDirection.
	 */
	public final void setMode(int mode) {
		if (Player.mode != mode) {
			Player.mode = mode;
			if (targetX != 1)
				setDirection(1);
		}
	}
	/**
	 * Holds the same Vector as GameCanvas.effects, assigned in the constructor; update casts every
	 * element to Cutscene.
	 */
	private Vector targets; // objects the player can interact with
	
	int lives = 3;
	/**
	 * Number of visible sprites that each get a bullet per shot. It drops back to 1 when
	 * GameCanvas.shotgunAmmo reaches zero.
	 */
	int activeCount = 1; // number of shots fired at once
	/**
	 * Pixels advanced along the main axis on each tick of the slide in state 8.
	 */
	private int moveStep = 10;
	/**
	 * Each array has three frames for one direction and is loaded once in the constructor. All
	 * three Effect slots share these arrays.
	 */
	private Image[] spritesS = new Image[3];
	private Image[] spritesX = new Image[3];
	private Image[] spritesZ = new Image[3];
	private Image[] spritesY = new Image[3];
	/**
	 * Trail slots used during the slide: a slot is filled in update and advanced and expired in
	 * render.
	 */
	private Effect[] effects = new Effect[3];
	
	/**
	 * Shared mode flag. With 2, update stops before the look-ahead and render draws nothing.
	 * moveWithCollision switches between 0 and 1 depending on the gun's box 1.
	 */
	static int mode;
	/**
	 * Camera look-ahead, moved in steps of 10 toward the facing side and kept within -50..50.
	 */
	int offsetX, offsetY;
	/**
	 * warned is raised when energy runs out, or when idleTicks reaches 20 after a shot; warnTicks
	 * counts game-state-0 ticks while it stays raised.
	 */
	static boolean warned;
	static int warnTicks;
 	static int startEnergy = 20;
	/**
	 * Decremented by each single shot. Single shots stop at 0; reset sets it back to 30.
	 */
	int energy = 30; // shots left
	
	/**
	 * Scratch corner of the last square hit test; it is overwritten by each test.
	 */
	private int hitX, hitY;
	/**
	 * Start and end points of a slide, set when state 11 finds a target and read on every state-8
	 * tick for interpolation.
	 */
	private int slideStartX, slideStartY;
	private int slideEndX, slideEndY;
	/**
	 * Collision box as x, y, width, height, filled by getBox. update also reads it in its state
	 * checks, so those checks see the box from the last move or hit test.
	 */
	private int[] bounds = new int[4];
	private int hitIndex;
	/**
	 * Position before the current slide step, restored if that step runs into a wall.
	 */
	private int savedX, savedY;
	
	/**
	 * These seven fields only hold the object being tested during the current call.
	 */
	private Monster barrierA;
	private Monster barrierB;
	private Monster barrierC;
	private Monster barrierD;
	private Monster barrierE;
	private Monster triggerA;
	private Monster pickupTarget;
	
	/**
	 * Holds up to ten nearby cutscenes gathered on one fire-key press; hitCount says how many
	 * entries are valid.
	 */
	private Cutscene[] hitEnemies = new Cutscene[10]; // nearby objects to interact with
	
	/**
	 * Actor chosen for a melee hit or a slide; set by the fire key or by state 11 and used in
	 * state 8.
	 */
	private Actor target;
	private int hitCount;
	private int spawnX;
	private int spawnY;
	
	/**
	 * Starts at 0 after each single shot and counts up to 20, where it raises warned; reset() sets
	 * it straight to 20.
	 */
	int idleTicks;
	private Sprite spawnPoint;
	
	/**
	 * Applies damage to duration, which is used here as health. Example: duration 150 with amount
	 * 100 leaves 50 and enters hurt state 9. A second hit of 100 leaves -50 and enters death state
	 * 10. Further hits are ignored while state 9 lasts.
	 */
	public final void onEvent(int amount) {
		// skip if already hurt
		if (targetY == 9)
			return;
		
		duration -= amount;
		if (duration > 0) {
			// still alive - hurt
			setState(9);
		} else {
			// dead
			if (mode == 2) {
				// Dying with the gun mounted leaves that mode first and resets the gun.
				setMode(0);
				// Resets the gun object as well, so it no longer stays mounted after the player
				// dies.
				GameCanvas.mountedGun.setState(0);
			}
			setState(10); // death
		}
		// The flash is requested for both hurt and death.
		GameCanvas.requestFlash();
	}
	
	/**
	 * Builds a square of side lifetime centred on (x, y - 20) and tests whether the actor's point
	 * (actor.x, actor.y - 20) lies inside. Example: lifetime 40 at (100, 200) gives the square
	 * from (80, 160) with size 40. Actors in states 9 or 5 never count. Kinds above 5 count only
	 * while GameCanvas.timerDisabled is false.
	 */
	public final boolean touchesUnit(Actor actor) {
		boolean blocked;
		
		if (actor.targetY != 9 && actor.targetY != 5
				&& (actor.kind <= 5 || !GameCanvas.timerDisabled)) {
			hitX = x - lifetime / 2;
			hitY = y - 20 - lifetime / 2;
			blocked = MathUtil.intersects(hitX, hitY, lifetime, lifetime,
					actor.x, actor.y - 20, 1, 1);
		} else
			blocked = false;
		
		return blocked;
	}

	
	/**
	 * Uses the same square as touchesUnit but tests it against a 1 by 1 box at (x, y). It also
	 * overwrites hitX and hitY.
	 */
	public final boolean hitTestRect(int x, int y, int w, int h) {
		hitX = this.x - lifetime / 2;
		hitY = this.y - 20 - lifetime / 2;
		return MathUtil.intersects(hitX, hitY, lifetime, lifetime, x, y, 1, 1);
	}
	
	
	/**
	 * Tests the player's first collision box against box 0 of the sprite.
	 */
	public final boolean hitsTarget(Sprite sprite) {
		// boxCount returns 0 when no collision box is available, and then the test is treated as a
		// miss.
		hitIndex = boxCount(0);
		if (hitIndex == 0)
			return false;
		
		// Fills bounds with x, y, width and height of box 0 of the current frame.
		getBox(0, 0, bounds);
		return sprite.testRect(0, bounds[0], bounds[1], bounds[2], bounds[3]);
	}
	

	/**
	 * Refills shots, clears the low-ammo warning, and sets idleTicks to 20 so the idle countdown
	 * cannot raise warned again.
	 */
	public final void reset() {
		energy = 30;
		idleTicks = 20;
		warned = false;
		warnTicks = 0;
	}

	
	/**
	 * Runs once per tick. The look-ahead and fire key come first. Then each state either waits for
	 * its animation to end or moves the player. Only states 0, 1, 3 and 12 reach the direction-key
	 * movement at the end.
	 */
	public final void update() {
		// controls locked in these game states
		if (GameCanvas.state == 2 || GameCanvas.state == 4 || GameCanvas.state == 3)
			return;
		if (MathUtil.paused)
			return;
		
		if (targetY == 10) // dead - no processing
			return;
		
		// Mode 2 leaves before the look-ahead, so the camera is not moved here.
		if (mode == 2) {
			return;
		}
		
		// shift the camera look-ahead toward the facing direction
		if (targetX == 0) {
			// Example: offsetY goes 0, -10, ..., -50 over five ticks, and the camera is only
			// re-centred while the offset is still changing.
			if (offsetY > -50) {
				offsetY -= 10;
				if (offsetY < -50)
					offsetY = -50;
				// The camera origin is the player point (x, y - 20) minus 120 and 160. Those are
				// half of the 240 by 320 view extents used by the bullet fallback below.
				Camera.setCamera(
					x - 120 + offsetX,
					y - 160 - 20 + offsetY);
			}
		} else if (targetX == 1) {
			if (offsetY < 50) {
				offsetY += 10;
				if (offsetY > 50)
					offsetY = 50;
				Camera.setCamera(
					x - 120 + offsetX,
					y - 160 - 20 + offsetY);
			}
		} else if (targetX == 2) {
			if (offsetX > -50) {
				offsetX -= 10;
				if (offsetX < -50)
					offsetX = -50;
				Camera.setCamera(
					x - 120 + offsetX,
					y - 160 - 20 + offsetY);
			}
		} else if (targetX == 3) {
			if (offsetX < 50) {
				offsetX += 10;
				if (offsetX > 50)
					offsetX = 50;
				Camera.setCamera(
					x - 120 + offsetX,
					y - 160 - 20 + offsetY);
			}
		}
		
		// action key
		if (GameCanvas.state != 1
			&& MathUtil.isFireKey()
			&& targetY != 4
			&& targetY != 5
			&& targetY != 7
			&& targetY != 9
			&& targetY != 14
			&& targetY != 8
			&& targetY != 11
			&& GameCanvas.state != 2) {
			
			// collect nearby objects
			hitCount = 0;
			// A cutscene counts as nearby when it is running, has a non-zero index, is not in mode
			// 1, is not finished, and lies within 45 pixels on either side, from 65 above to 25
			// below the feet.
			if (!targets.isEmpty()) {
				for (int i = 0; i < targets.size(); i++) {
					Cutscene cutscene = (Cutscene)targets.elementAt(i);
					
					boolean nearby = !cutscene.paused
						&& cutscene.index != 0
						&& cutscene.mode != 1
						&& !cutscene.finished
						&& cutscene.x >= x - 45 && cutscene.x <= x + 45
						&& cutscene.y >= y - 65 && cutscene.y <= y + 25;
					
					if (nearby) {
						hitEnemies[hitCount] = cutscene;
						hitCount++;
					}
				}
			}
			
			// With nothing nearby, the order of preference is the mounted gun, then an adjacent
			// actor, then shooting.
			if (hitCount == 0) {
				// use the gadget when in reach
				if (GameCanvas.mountedGun != null && mode == 0
					&& GameCanvas.mountedGun.testRect(2, x - 15, y - 30, 30, 30)) {
					GameCanvas.mountedGun.setState(0);
					setState(11);
				} else {
					// look for an adjacent actor
					target = null;
					for (int i = 0; i < activeCount; i++) {
						for (int j = 0; j < GameCanvas.entityCount; j++) {
							// An actor qualifies when it is not the player, passes the same kind
							// and timer filter as touchesUnit, has positive duration, and its 30
							// by 30 square overlaps the player's.
							if (GameCanvas.entities[j] != this
								&& (GameCanvas.entities[j].kind <= 5 || !GameCanvas.timerDisabled)
								&& GameCanvas.entities[j].duration > 0
								&& MathUtil.intersects(
									x - 15, y - 30, 30, 30,
									GameCanvas.entities[j].x - 15, GameCanvas.entities[j].y - 30, 30, 30)) {
								target = GameCanvas.entities[j];
								break;
							}
						}
						break;
					}
					
					if (target != null) {
						// Example: kind 4 gives 4 % 3 == 1. Unless the target is in state 6, it is
						// put into state 8 and the player plays state 13. Otherwise the player
						// jumps onto the target, deals 100 damage and enters state 11.
						if (target.kind % 3 == 1 && target.targetY != 6) {
							target.setState(8);
							setDirection(GameCanvas.directionToHero(target.x, target.y - 20));
							setState(13);
						} else {
							setDirection(GameCanvas.directionToHero(target.x, target.y - 20));
							setPosition(target.x, target.y);
							target.onEvent(100);
							setState(11);
						}
					} else if (energy != 0) {
						// normal single/volley fire
						setState(2);
						// A single shot uses energy. A volley uses GameCanvas.shotgunAmmo instead,
						// and when that reaches zero firing goes back to single shots and
						// spawnPending is set.
						if (activeCount == 1) {
							// Example: with energy 1 the shot leaves 0 and raises the warning. Any
							// other shot clears a raised warning. Resetting idleTicks restarts the
							// 20-tick countdown that raises it again.
							energy--;
							if (energy == 0)
								warned = true;
							else if (warned) {
								warned = false;
								warnTicks = 0;
							}
							idleTicks = 0;
						} else {
							// A volley spends shotgun ammo instead of energy.
							GameCanvas.shotgunAmmo--;
							if (GameCanvas.shotgunAmmo == 0) {
								activeCount = 1;
								GameCanvas.spawnPending = true;
							}
						}
						
						if (!GameCanvas.visibleList.isEmpty()) {
							// Each of the first activeCount visible sprites gets one bullet,
							// placed within 10 pixels of its point (x, y - 20). Only the first
							// bullet turns the player.
							for (int i = 0; i < activeCount && i < GameCanvas.visibleList.size(); i++) {
								spawnPoint = (Sprite)GameCanvas.visibleList.elementAt(i);
								spawnX = spawnPoint.x + MathUtil.randomInt(-10, 10);
								spawnY = spawnPoint.y - 20 + MathUtil.randomInt(-10, 10);
								GameCanvas.spawnBullet(spawnX, spawnY);
								
								if (i == 0)
									setDirection(GameCanvas.directionToHero(spawnX, spawnY));
								
								// Every other entity gets a hit check at the bullet point; the
								// last argument tells whether shotgun ammo remains. The cast
								// requires every entity except the player to be a Unit.
								for (int j = 0; j < GameCanvas.entityCount; j++) {
									if (GameCanvas.entities[j] != this)
										((Unit) GameCanvas.entities[j]).checkHit(spawnX, spawnY, GameCanvas.shotgunAmmo > 0);
								}
								
								// Every trap is alerted to the bullet point, walking the list from
								// its end.
								if (!GameCanvas.trapList.isEmpty()) {
									for (int i2 = GameCanvas.trapList.size() - 1; i2 >= 0; i2--) {
										triggerA = (Monster)GameCanvas.trapList.elementAt(i2);
										triggerA.alertAt(spawnX, spawnY);
									}
								}
							}
						} else {
							// no visible enemies: spawn bullet in facing direction
							switch (targetX) {
							case 0:
								GameCanvas.spawnBullet(
									x + MathUtil.randomInt(-10, 10),
									Camera.viewY + 10 + MathUtil.randomInt(-10, 10));
								break;
							case 1:
								GameCanvas.spawnBullet(
									x + MathUtil.randomInt(-10, 10),
									Camera.viewY + 320 - 10 + MathUtil.randomInt(-10, 10));
								break;
							case 2:
								GameCanvas.spawnBullet(
									Camera.viewX + 10 + MathUtil.randomInt(-10, 10),
									y - 20 + MathUtil.randomInt(-10, 10));
								break;
							case 3:
								GameCanvas.spawnBullet(
									Camera.viewX + 240 - 10 + MathUtil.randomInt(-10, 10),
									y - 20 + MathUtil.randomInt(-10, 10));
								break;
							}
						}
					}
				}
			} else if (hitCount == 1) {
				// single nearby object
				hitEnemies[0].restart();
				setDirection(GameCanvas.directionToHero(GameCanvas.cursorX, GameCanvas.cursorY));
				setState(7);
			} else {
				// several nearby objects
				for (int i = 0; i < hitCount; i++) {
					hitEnemies[i].restart();
				}
				setState(14);
			}
		}
		
		// When the hurt animation ends the player returns to idle, or to state 3 if the stored box
		// overlaps zone type 2.
		if (targetY == 9) { // hurt
			if (done) {
				setState(0);
				if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 2))
					setState(3);
			}
			return;
		}
		
		if (mode == 2)
			return;
		
		// The idle countdown and all later state handling run only in game state 0.
		if (GameCanvas.state != 0) // only in game state 0
			return;
		
		// Counts at most up to 20; reaching 20 raises warned once.
		if (idleTicks < 20) {
			idleTicks++;
			if (idleTicks == 20)
				warned = true;
		}
		if (warned)
			warnTicks++;
		
		// Firing state: once its animation ends, goes back to idle, or to state 3 inside zone 2.
		if (targetY == 2) {
			if (done) {
				setState(0);
				if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 2))
					setState(3);
			}
			return;
		}
		
		// While isDone() is false the player moves 7 pixels per tick in the facing direction and
		// stops at walls. When done is set, state 4 returns to idle.
		if (targetY == 4) {
			if (done) {
				setState(0);
				return;
			}
			if (isDone()) {
				if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 2))
					setState(3);
			} else {
				// move in the facing direction
				switch (targetX) {
				case 0: moveSimple(0, -7); break;
				case 1: moveSimple(0, 7); break;
				case 2: moveSimple(-7, 0); break;
				case 3: moveSimple(7, 0); break;
				}
				return;
			}
			return;
		}
		
		// Moves 7 pixels vertically or 8 horizontally per tick, ignoring obstacles. On the tick
		// the animation ends the move still happens after the switch back to idle.
		if (targetY == 5) {
			if (done) {
				landed = false;
				setState(0);
			}
			switch (targetX) {
			case 0: moveFree(0, -7); break;
			case 1: moveFree(0, 7); break;
			case 2: moveFree(-8, 0); break;
			case 3: moveFree(8, 0); break;
			}
			return;
		}
		
		// States 13, 6, 7 and 14 below share this pattern: wait for the animation, then go to
		// idle, or to state 3 inside zone 2.
		if (targetY == 13) {
			if (done) {
				setState(0);
				if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 2))
					setState(3);
			}
			return;
		}
		
		if (targetY == 6) {
			if (done) {
				setState(0);
				if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 2))
					setState(3);
			}
			return;
		}
		
		if (targetY == 7) {
			if (done) {
				setState(0);
				if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 2))
					setState(3);
			}
			return;
		}
		
		// Nothing happens until the state-11 animation ends. Then the player looks for a target.
		if (targetY == 11) {
			if (done) {
				// look for a target in reach
				boolean found = false;
				for (int i = 0; i < GameCanvas.entityCount; i++) {
					// Looks for another entity, not in states 4, 5 or 9, whose point lies in a 140
					// by 140 square centred on (x, y - 20). Example: at (100, 200) the square
					// spans x 30..170 and y 110..250.
					if (GameCanvas.entities[i] != this
						&& GameCanvas.entities[i].targetY != 4
						&& GameCanvas.entities[i].targetY != 5
						&& GameCanvas.entities[i].targetY != 9) {
						// box around player for target detection
						hitX = x - 70;
						hitY = y - 20 - 70;
						if (MathUtil.intersects(hitX, hitY, 140, 140,
								GameCanvas.entities[i].x,
								GameCanvas.entities[i].y - 20, 1, 1)) {
							target = GameCanvas.entities[i];
							setDirection(GameCanvas.directionToHero(target.x, target.y - 20));
							slideStartX = x;
							slideStartY = y;
							
							// near enough, slide to target
							switch (targetX) {
							case 0:
								slideEndX = target.x;
								slideEndY = target.y + 10;
								break;
							case 1:
								slideEndX = target.x;
								slideEndY = target.y - 10;
								break;
							case 2:
								slideEndX = target.x + 10;
								slideEndY = target.y;
								break;
							case 3:
								slideEndX = target.x - 10;
								slideEndY = target.y;
								break;
							}
							found = true;
							break;
						}
					}
				}
				
				// A found target clears the trail slots and starts the slide in state 8; no target
				// returns to idle.
				if (found) {
					// reset trail effects
					for (int i = 0; i < 3; i++) {
						effects[i].active = false;
						effects[i].frame = 0;
					}
					setState(8);
				} else {
					setState(0);
				}
				return;
			}
			return;
		}
		
		if (targetY == 14) {
			if (done) {
				setState(0);
				if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 2))
					setState(3);
			}
			return;
		}
		
		// Each tick moves moveStep pixels along the facing axis and places the other coordinate on
		// the straight line from the slide start to its end.
		if (targetY == 8) {
			savedX = x;
			savedY = y;
			
			// slide towards target via incremental movement
			switch (targetX) {
			case 0: // moving up
				// With no distance on the facing axis, the slide resolves at once. This also keeps
				// the interpolation below from dividing by zero.
				if (slideEndY == slideStartY) {
					if ((target.kind % 3 != 1) || target.targetY == 6) {
						setPosition(target.x, target.y);
						target.onEvent(100);
						setState(11);
					} else {
						target.setState(8);
						setState(13);
					}
				} else {
					y -= moveStep;
					if (y < slideEndY) {
						// reached target
						y = slideEndY;
						// Example: start (100, 300), end (130, 210) and a step reaching y 210.
						// Then (-90 * 30 * 1000 / -90) / 1000 gives 30, so x is 130. An
						// intermediate y of 290 gives 3, so x is 103.
						x = (y - slideStartY) * (slideEndX - slideStartX) * 1000 / (slideEndY - slideStartY) / 1000
							+ slideStartX;
						if ((target.kind % 3 != 1) || target.targetY == 6) {
							setPosition(target.x, target.y);
							target.onEvent(100);
							setState(11);
						} else {
							target.setState(8);
							setState(13);
						}
					} else {
						x = (y - slideStartY) * (slideEndX - slideStartX) * 1000 / (slideEndY - slideStartY) / 1000
							+ slideStartX;
					}
				}
				break;
				
			case 1: // moving down
				if (slideEndY == slideStartY) {
					if ((target.kind % 3 != 1) || target.targetY == 6) {
						setPosition(target.x, target.y);
						target.onEvent(100);
						setState(11);
					} else {
						target.setState(8);
						setState(13);
					}
				} else {
					y += moveStep;
					if (y > slideEndY) {
						y = slideEndY;
						x = (y - slideStartY) * (slideEndX - slideStartX) * 1000 / (slideEndY - slideStartY) / 1000
							+ slideStartX;
						if ((target.kind % 3 != 1) || target.targetY == 6) {
							setPosition(target.x, target.y);
							target.onEvent(100);
							setState(11);
						} else {
							target.setState(8);
							setState(13);
						}
					} else {
						x = (y - slideStartY) * (slideEndX - slideStartX) * 1000 / (slideEndY - slideStartY) / 1000
							+ slideStartX;
					}
				}
				break;
				
			case 2: // moving left
				if (slideEndX == slideStartX) {
					if ((target.kind % 3 != 1) || target.targetY == 6) {
						setPosition(target.x, target.y);
						target.onEvent(100);
						setState(11);
					} else {
						target.setState(8);
						setState(13);
					}
				} else {
					x -= moveStep;
					if (x < slideEndX) {
						x = slideEndX;
						// Here the slope is scaled by 1000 before being multiplied. Example: start
						// (100, 200), end (40, 230) and x 90. 30 * 1000 / -60 is -500, times -10
						// is 5000, and divided by 1000 is 5, so y is 205.
						y = (slideEndY - slideStartY) * 1000 / (slideEndX - slideStartX) * (x - slideStartX) / 1000
							+ slideStartY;
						if ((target.kind % 3 != 1) || target.targetY == 6) {
							setPosition(target.x, target.y);
							target.onEvent(100);
							setState(11);
						} else {
							target.setState(8);
							setState(13);
						}
					} else {
						y = (slideEndY - slideStartY) * 1000 / (slideEndX - slideStartX) * (x - slideStartX) / 1000
							+ slideStartY;
					}
				}
				break;
				
			case 3: // moving right
				if (slideEndX == slideStartX) {
					if ((target.kind % 3 != 1) || target.targetY == 6) {
						setPosition(target.x, target.y);
						target.onEvent(100);
						setState(11);
					} else {
						target.setState(8);
						setState(13);
					}
				} else {
					x += moveStep;
					if (x > slideEndX) {
						x = slideEndX;
						y = (slideEndY - slideStartY) * 1000 / (slideEndX - slideStartX) * (x - slideStartX) / 1000
							+ slideStartY;
						if ((target.kind % 3 != 1) || target.targetY == 6) {
							setPosition(target.x, target.y);
							target.onEvent(100);
							setState(11);
						} else {
							target.setState(8);
							setState(13);
						}
					} else {
						y = (slideEndY - slideStartY) * 1000 / (slideEndX - slideStartX) * (x - slideStartX) / 1000
							+ slideStartY;
					}
				}
				break;
			}
			
			// spawn trail effect in the first free slot
			for (int i = 0; i < 3; i++) {
				if (!effects[i].active) {
					effects[i].posX = x;
					effects[i].posY = y;
					effects[i].dir = targetX;
					effects[i].active = true;
					effects[i].frame = 0;
					break;
				}
			}
			
			// blocked: return to the saved position
			if (Camera.checkZone(x - 15, y - 30, 30, 30, 0)) {
				setPosition(savedX, savedY);
				setState(0);
			}
			
			Camera.setCamera(
				x - 120 + offsetX,
				y - 160 - 20 + offsetY);
			return;
		}
		
		if (targetY == 10) { // dead
			return;
		}
		
		if (targetY == 2) {
			return;
		}
		
		// Only the first pressed key counts, in the order up, down, left, right. Each moves
		// frameStep pixels and plays the walk state.
		if (targetY == 0 || targetY == 1) { // walk or stand (with movement)
			if (MathUtil.isUpKey()) {
				setDirection(0);
				setState(1);
				moveWithCollision(0, -frameStep);
			} else if (MathUtil.isDownKey()) {
				setDirection(1);
				setState(1);
				moveWithCollision(0, frameStep);
			} else if (MathUtil.isLeftKey()) {
				setDirection(2);
				setState(1);
				moveWithCollision(-frameStep, 0);
			} else if (MathUtil.isRightKey()) {
				setDirection(3);
				setState(1);
				moveWithCollision(frameStep, 0);
			} else {
				setState(0); // idle
			}
		}
		
		// States 3 and 12 move one pixel slower than walking; for example, frameStep 4 gives 3.
		// With no key held the state is 3.
		if (targetY == 3 || targetY == 12) {
			if (MathUtil.isUpKey()) {
				setDirection(0);
				setState(12);
				moveWithCollision(0, -(frameStep - 1));
			} else if (MathUtil.isDownKey()) {
				setDirection(1);
				setState(12);
				moveWithCollision(0, frameStep - 1);
			} else if (MathUtil.isLeftKey()) {
				setDirection(2);
				setState(12);
				moveWithCollision(-(frameStep - 1), 0);
			} else if (MathUtil.isRightKey()) {
				setDirection(3);
				setState(12);
				moveWithCollision(frameStep - 1, 0);
			} else {
				setState(3);
			}
		}
	}
	
	// move with collision against objects, hazards, triggers and walls
	private void moveWithCollision(int dx, int dy) {
		x += dx;
		y += dy;
		
		// x is clamped by frameWidth on the right, while y may reach the full map height.
		if (x < 0) x = 0;
		if (x > Camera.mapCols * Camera.tileWidth - frameWidth)
			x = Camera.mapCols * Camera.tileWidth - frameWidth;
		if (y < 0) y = 0;
		if (y > Camera.mapRows * Camera.tileHeight)
			y = Camera.mapRows * Camera.tileHeight;
		
		// trap collision
		if (GameCanvas.trapTarget != null) {
			barrierA = GameCanvas.trapTarget;
			// The player's foot box is 30 by 20, centred on x and ending at y. On overlap, the
			// player is set just outside the blocker on the side it came from. Facing right with
			// blocker bounds starting at x 100 gives x = 84.
			if (barrierA.testRect(0, x - 15, y - 20, 30, 20)) {
				switch (targetX) {
				case 0:
					y = barrierA.bounds[1] + barrierA.bounds[3] + frameHeight + 1;
					break;
				case 1:
					y = barrierA.bounds[1] - 1;
					break;
				case 2:
					x = barrierA.bounds[0] + barrierA.bounds[2] + 15 + 1;
					break;
				case 3:
					x = barrierA.bounds[0] - 15 - 1;
					break;
				}
			}
		}
		
		// barrier B collision
		if (GameCanvas.gadgetB != null) {
			barrierB = GameCanvas.gadgetB;
			if (barrierB.testRect(0, x - 15, y - 20, 30, 20)) {
				switch (targetX) {
				case 0:
					y = barrierB.bounds[1] + barrierB.bounds[3] + frameHeight + 1;
					break;
				case 1:
					y = barrierB.bounds[1] - 1;
					break;
				case 2:
					x = barrierB.bounds[0] + barrierB.bounds[2] + 15 + 1;
					break;
				case 3:
					x = barrierB.bounds[0] - 15 - 1;
					break;
				}
			}
		}
		
		// barrier C collision (touch to trigger)
		if (GameCanvas.gadgetC != null) {
			barrierC = GameCanvas.gadgetC;
			if (barrierC.testRect(0, x - 15, y - 20, 30, 20)) {
				switch (targetX) {
				case 0:
					y = barrierC.bounds[1] + barrierC.bounds[3] + frameHeight + 1;
					break;
				case 1:
					y = barrierC.bounds[1] - 1;
					break;
				case 2:
					x = barrierC.bounds[0] + barrierC.bounds[2] + 15 + 1;
					break;
				case 3:
					x = barrierC.bounds[0] - 15 - 1;
					break;
				}
			}
			
			// The press flag is only tracked while bombCount is positive, and plantProgress resets
			// when the press starts.
			if (GameCanvas.bombCount > 0) {
				// Box 1 overlap starts planting once, with progress 0. Leaving the box clears the
				// flag.
				if (barrierC.testRect(1, x - 15, y - 20, 30, 20)) {
					if (!GameCanvas.planting) {
						GameCanvas.plantProgress = 0;
						GameCanvas.planting = true;
					}
				} else if (GameCanvas.planting) {
					GameCanvas.planting = false;
				}
			}
		}
		
		// barrier D collision
		if (GameCanvas.gadgetD != null) {
			barrierD = GameCanvas.gadgetD;
			if (barrierD.testRect(0, x - 15, y - 20, 30, 20)) {
				switch (targetX) {
				case 0:
					y = barrierD.bounds[1] + barrierD.bounds[3] + frameHeight + 1;
					break;
				case 1:
					y = barrierD.bounds[1] - 1;
					break;
				case 2:
					x = barrierD.bounds[0] + barrierD.bounds[2] + 15 + 1;
					break;
				case 3:
					x = barrierD.bounds[0] - 15 - 1;
					break;
				}
			}
			
			if (GameCanvas.bombCount > 0) {
				if (barrierD.testRect(1, x - 15, y - 20, 30, 20)) {
					if (!GameCanvas.planting) {
						GameCanvas.plantProgress = 0;
						GameCanvas.planting = true;
					}
				} else if (GameCanvas.planting) {
					GameCanvas.planting = false;
				}
			}
		}
		
		// mounted gun collision
		if (GameCanvas.mountedGun != null) {
			barrierE = GameCanvas.mountedGun;
			if (barrierE.testRect(0, x - 15, y - 20, 30, 20)) {
				switch (targetX) {
				case 0:
					y = barrierE.bounds[1] + barrierE.bounds[3] + frameHeight + 1;
					break;
				case 1:
					y = barrierE.bounds[1] - 1;
					break;
				case 2:
					x = barrierE.bounds[0] + barrierE.bounds[2] + 15 + 1;
					break;
				case 3:
					x = barrierE.bounds[0] - 15 - 1;
					break;
				}
			} else if (barrierE.getState() == 0) {
				if (barrierE.testRect(1, x - 15, y - 20, 30, 20)) {
					setMode(1);
				} else {
					setMode(0);
				}
			}
		}
		
		// trap list collision
		if (!GameCanvas.trapList.isEmpty()) {
			for (int i = GameCanvas.trapList.size() - 1; i >= 0; i--) {
				triggerA = (Monster)GameCanvas.trapList.elementAt(i);
				if (triggerA.testRect(0, x - 15, y - 20, 30, 20)) {
					switch (targetX) {
					case 0:
						y = triggerA.bounds[1] + triggerA.bounds[3] + frameHeight + 1;
						break;
					case 1:
						y = triggerA.bounds[1] - 1;
						break;
					case 2:
						x = triggerA.bounds[0] + triggerA.bounds[2] + 15 + 1;
						break;
					case 3:
						x = triggerA.bounds[0] - 15 - 1;
						break;
					}
				}
			}
		}
		
		// hazards hurt on contact and are removed
		if (!GameCanvas.medkitList.isEmpty()) {
			// Walks the list from its end, so removing an element does not skip the next one. The
			// hazard box is inset 4 pixels on every side and ends at the hazard's y.
			for (int i = GameCanvas.medkitList.size() - 1; i >= 0; i--) {
				pickupTarget = (Monster)GameCanvas.medkitList.elementAt(i);
				if (MathUtil.intersects(
						x - 15, y - 20, 30, 20,
						pickupTarget.x + 4, pickupTarget.y - ((SizedSprite)pickupTarget).height + 4,
						((SizedSprite)pickupTarget).width - 8, ((SizedSprite)pickupTarget).height - 8)) {
					// Every touched hazard deals 100 damage, even several in one move.
					onEvent(100);
					pickupTarget.setState(1);
					GameCanvas.medkitList.removeElementAt(i);
				}
			}
		}
		
		// zone checks against the collision box
		hitIndex = boxCount(0);
		if (hitIndex != 0) {
			getBox(0, 0, bounds);
			
			// The first valid box fixes frameWidth and frameHeight for all later map clamps.
			if (frameWidth == -1) {
				frameWidth = bounds[2];
				frameHeight = bounds[3];
			}
			
			// Walking into zone 2 switches to state 3 and clears the input lock.
			if (targetY == 1) {
				if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 2)) {
					MathUtil.inputLock = 0;
					setState(3);
				}
			}
			
			// Leaving zone 2 in state 12 goes back to walking. State 4 starts when zone 2
			// continues 56 pixels ahead vertically or 63 horizontally and no wall sits right in
			// front. Example: facing up at y 200 probes zone 2 at y 124..144 and walls at y
			// 160..180.
			if (targetY == 12) {
				if (!Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 2))
					setState(1);
				
				switch (targetX) {
				case 0:
					if (Camera.checkZone(x - 15, y - 20 - 56, 30, 20, 2)
						&& !Camera.checkZone(x - 15, y - 20 - 20, 30, 20, 0))
						setState(4);
					break;
				case 1:
					if (Camera.checkZone(x - 15, y - 20 + 56, 30, 20, 2)
						&& !Camera.checkZone(x - 15, y, 30, 20, 0))
						setState(4);
					break;
				case 2:
					if (Camera.checkZone(x - 15 - 63, y - 20, 30, 20, 2)
						&& !Camera.checkZone(x - 15 - 30, y - 20, 30, 20, 0))
						setState(4);
					break;
				case 3:
					if (Camera.checkZone(x - 15 + 63, y - 20, 30, 20, 2)
						&& !Camera.checkZone(x + 15, y - 20, 30, 20, 0))
						setState(4);
					break;
				}
			}
			
			if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 3))
				GameCanvas.levelEnded = true;
			
			// The zone-4 check only re-enables the timer while timeLeft is exactly 1000.
			if (GameCanvas.timerDisabled && GameCanvas.timeLeft == 1000
				&& Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 4))
				GameCanvas.timerDisabled = false;
			
			// trigger zones 5..14 start dialogs once
			if (GameCanvas.dialogShown != null) {
				// Zones 5..14 map to trigger indices 0..9. The startDialog call is not blocked
				// when dialogShown[i] is already set, but zone 8 on level 0 also needs restartRequested.
				for (int i = 0; i < 10; i++) {
					// Zone type i + 5 maps to dialog index i.
					if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], i + 5)) {
						// Level 0, index 8 additionally waits for restartRequested.
						if (GameCanvas.level == 0 && i == 8) {
							if (GameCanvas.restartRequested && !GameCanvas.dialogShown[i]) {
								if (targetY == 1) {
									MathUtil.inputLock = 0;
									setState(0); // idle
								}
								GameCanvas.startDialog(i);
							}
						} else if (GameCanvas.level == 2 && i == 1) {
							if (!GameCanvas.dialogShown[i]) {
								if (targetY == 1) {
									MathUtil.inputLock = 0;
									setState(0);
								}
								GameCanvas.startDialog(i);
								Monster.awake = true; // wake monster
							}
						} else if (GameCanvas.level == 3 && i == 1) {
							if (!GameCanvas.dialogShown[i]) {
								if (targetY == 1) {
									MathUtil.inputLock = 0;
									setState(0);
								}
								GameCanvas.startDialog(i);
								Monster.awake = true;
							}
						} else if (GameCanvas.level == 5 && i == 1) {
							if (!GameCanvas.dialogShown[i]) {
								if (targetY == 1) {
									MathUtil.inputLock = 0;
									setState(0);
								}
								GameCanvas.startDialog(i);
								Monster.awake = true;
							}
						} else if (GameCanvas.level == 13 && i == 0) {
							if (!GameCanvas.dialogShown[i]) {
								if (targetY == 1) {
									MathUtil.inputLock = 0;
									setState(0);
								}
								GameCanvas.startDialog(i);
								// Clearing timerDisabled also lets kinds above 5 count in the hit
								// tests.
								GameCanvas.timerDisabled = false; // the level timer starts on entering the zone
							}
						} else if (!GameCanvas.dialogShown[i]) {
							// A walking player is stopped and the input lock cleared before the
							// dialog starts.
							if (targetY == 1) {
								MathUtil.inputLock = 0;
								setState(0);
							}
							GameCanvas.startDialog(i);
						}
					}
				}
			}
			
			// push out of walls
			if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 0)) {
				switch (targetX) {
				case 0:
					y = Camera.rectY + Camera.rectH + bounds[3] + 1;
					// A blocked state-12 move turns into the state-5 move when the area 56 pixels
					// ahead is free of walls.
					if (targetY == 12) {
						if (!Camera.checkZone(x - 15, y - 20 - 56, 30, 20, 0)) {
							landed = true;
							setState(5);
						}
					} else if (targetY == 1) {
						// slide around corners
						if (Camera.checkZone(bounds[0] - 2, bounds[1], 1, 1, 0)
							|| Camera.checkZone(bounds[0] - 2, y, 1, 1, 0)) {
							if (!Camera.checkZone(bounds[0] + bounds[2] + 2, bounds[1], 1, 1, 0)
								&& !Camera.checkZone(bounds[0] + bounds[2] + 2, y, 1, 1, 0))
								x += 2;
						} else {
							x -= 2;
						}
					}
					break;
					
				case 1:
					y = Camera.rectY - 1;
					if (targetY == 12) {
						if (!Camera.checkZone(x - 15, y - 20 + 56, 30, 20, 0)) {
							landed = true;
							setState(5);
						}
					} else if (targetY == 1) {
						if (Camera.checkZone(bounds[0] - 2, y, 1, 1, 0)
							|| Camera.checkZone(bounds[0] - 2, bounds[1], 1, 1, 0)) {
							if (!Camera.checkZone(bounds[0] + bounds[2] + 2, y, 1, 1, 0)
								&& !Camera.checkZone(bounds[0] + bounds[2] + 2, bounds[1], 1, 1, 0))
								x += 2;
						} else {
							x -= 2;
						}
					}
					break;
					
				case 2:
					// x is the horizontal centre, so half the box width is added to clear the
					// wall.
					x = Camera.rectX + Camera.rectW + bounds[2] / 2 + 1;
					if (targetY == 12) {
						if (!Camera.checkZone(x - 15 - 63, y - 20, 30, 20, 0)) {
							landed = true;
							setState(5);
						}
					} else if (targetY == 1) {
						if (Camera.checkZone(bounds[0], bounds[1] - 2, 1, 1, 0)
							|| Camera.checkZone(bounds[0] + bounds[2], bounds[1] - 2, 1, 1, 0)) {
							if (!Camera.checkZone(bounds[0], y + 2, 1, 1, 0)
								&& !Camera.checkZone(bounds[0] + bounds[2], y + 2, 1, 1, 0))
								y += 2;
						} else {
							y -= 2;
						}
					}
					break;
					
				case 3:
					x = Camera.rectX - bounds[2] / 2 - 1;
					if (targetY == 12) {
						if (!Camera.checkZone(x - 15 + 63, y - 20, 30, 20, 0)) {
							landed = true;
							setState(5);
						}
					} else if (targetY == 1) {
						if (Camera.checkZone(bounds[0] + bounds[2], bounds[1] - 2, 1, 1, 0)
							|| Camera.checkZone(bounds[0], bounds[1] - 2, 1, 1, 0)) {
							if (!Camera.checkZone(bounds[0] + bounds[2], y + 2, 1, 1, 0)
								&& !Camera.checkZone(bounds[0], y + 2, 1, 1, 0))
								y += 2;
						} else {
							y -= 2;
						}
					}
					break;
				}
			}
		}
		
		// Always re-centres, so any push or nudge above shows in the same tick.
		Camera.setCamera(x - 120 + offsetX, y - 160 - 20 + offsetY);
	}
	
	// move and stop at walls
	private void moveSimple(int dx, int dy) {
		// Uses the same clamps and wall push as moveWithCollision but no gadget, hazard or zone
		// checks. Pushing down from a wall here adds 2 rather than 1.
		x += dx;
		y += dy;
		
		if (x < 0) x = 0;
		if (x > Camera.mapCols * Camera.tileWidth - frameWidth)
			x = Camera.mapCols * Camera.tileWidth - frameWidth;
		if (y < 0) y = 0;
		if (y > Camera.mapRows * Camera.tileHeight)
			y = Camera.mapRows * Camera.tileHeight;
		
		hitIndex = boxCount(0);
		if (hitIndex != 0) {
			getBox(0, 0, bounds);
			
			if (frameWidth == -1) {
				frameWidth = bounds[2];
				frameHeight = bounds[3];
			}
			
			if (Camera.checkZone(bounds[0], bounds[1], bounds[2], bounds[3], 0)) {
				switch (targetX) {
				case 0:
					y = Camera.rectY + Camera.rectH + bounds[3] + 2;
					break;
				case 1:
					y = Camera.rectY - 1;
					break;
				case 2:
					x = Camera.rectX + Camera.rectW + bounds[2] / 2 + 1;
					break;
				case 3:
					x = Camera.rectX - bounds[2] / 2 - 1;
					break;
				}
				Camera.setCamera(
					x - 120 + offsetX,
					y - 160 - 20 + offsetY);
			}
		}
		
		Camera.setCamera(x - 120 + offsetX,
			y - 160 - 20 + offsetY);
	}
	
	// free move (no collision, camera only)
	private void moveFree(int dx, int dy) {
		// Clamps to the map, so even a free move stays within its bounds.
		x += dx;
		y += dy;
		
		if (x < 0) x = 0;
		if (x > Camera.mapCols * Camera.tileWidth - frameWidth)
			x = Camera.mapCols * Camera.tileWidth - frameWidth;
		if (y < 0) y = 0;
		if (y > Camera.mapRows * Camera.tileHeight)
			y = Camera.mapRows * Camera.tileHeight;
		
		Camera.setCamera(x - 120 + offsetX,
			y - 160 - 20 + offsetY);
	}
	
	/**
	 * Acts only on a change. It restarts the animation given by the current state's row and the
	 * new direction's column. Example: state 1 facing right gives -4, frame 4 mirrored.
	 */
	public final void setDirection(int dir) {
		if (targetX != dir) {
			targetX = dir;
			onAction(transitions[targetY][targetX]);
		}
	}
	
	/**
	 * Every state value must have a row in transitions, so states run from 0 to 14.
	 */
	public final void setState(int state) {
		if (targetY != state) {
			targetY = state;
			onAction(transitions[targetY][targetX]);
		}
	}
	
	/**
	 * Restarts the animation from its start: the magnitude picks the animation and a negative
	 * value mirrors it.
	 */
	public final void onAction(int value) {
		animTime = 0;
		frameNum = Math.abs(value);
		animPos = 0;
		done = false;
		flipped = (value < 0);
	}
	
	/**
	 * Moves without collision checks and re-centres the camera at once.
	 */
	public final void setPosition(int sx, int sy) {
		x = sx;
		y = sy;
		Camera.setCamera(
			x - 120 + offsetX,
			y - 160 - 20 + offsetY);
	}
	
	/**
	 * update calls targets.isEmpty() without a null check, so GameCanvas.effects must exist before
	 * a Player is built. Each direction loads three images named by letter and index, such as
	 * "/s0.io".
	 */
	public Player(String s, String s2) {
		super(s, s2);
		targets = GameCanvas.effects;
		
		// four directional effect frame sets
		for (int i = 0; i < 3; i++) {
			spritesS[i] = MathUtil.loadImage("/s" + i + ".io");
			spritesX[i] = MathUtil.loadImage("/x" + i + ".io");
			spritesZ[i] = MathUtil.loadImage("/z" + i + ".io");
			spritesY[i] = MathUtil.loadImage("/y" + i + ".io");
		}
		
		// three trail effect slots
		for (int i = 0; i < 3; i++) {
			effects[i] = new Effect(spritesS, spritesX, spritesZ, spritesY);
		}
	}
	
	/**
	 * One trail slot: a map position, a facing that selects the image set, and a frame from 0 to 2
	 * that render advances.
	 */
	final class Effect {
		
		int posX, posY;
		int frame;
		int dir;
		Image[] framesS, framesX, framesZ, framesY;
		boolean active;
		
		public Effect(Image[] fS, Image[] fX, Image[] fZ, Image[] fY) {
			framesS = fS;
			framesX = fX;
			framesZ = fZ;
			framesY = fY;
		}
	}

	/**
	 * Death plays sound 3 every 12 rendered frames once its animation ends, unless soundState is
	 * 3, and draws with the second drawFrame argument true. Other states draw the box icon and
	 * then the player frame or the trail.
	 */
	public final void render(Graphics gfx) {
		if (targetY == 10) {
			// dead: play sound every 12 frames once the animation ended
			if (isDone()) {
				if (MathUtil.soundState != 3) {
					animTimer++;
					if (animTimer == 12) {
						animTimer = 0;
						MathUtil.playSound(3);
					}
				}
				drawFrame(gfx, true);
			} else {
				drawFrame(gfx, false);
			}
			return;
		}
		
		// nothing drawn in mode 2
		if (mode == 2)
			return;
		
		// States 5, 7 and 14 use the small box icon.
		if (targetY == 5 || targetY == 7 || targetY == 14) {
			GameCanvas.drawSmallBoxIcon(gfx, x, y);
		} else {
			GameCanvas.drawBoxIcon(gfx, x, y);
		}
		
		// During the slide only the trail is drawn, with no player frame. Anchor 0x21 is HCENTER |
		// BOTTOM, so each image sits bottom-centred on its point.
		if (targetY == 8) {
			// draw trail effects only
			for (int i = 0; i < 3; i++) {
				Effect effect = effects[i];
				if (effect.active) {
					switch (effect.dir) {
					case 0:
						gfx.drawImage(effect.framesS[effect.frame],
							effect.posX - Camera.viewX,
							effect.posY - Camera.viewY, 0x21);
						break;
					case 1:
						gfx.drawImage(effect.framesX[effect.frame],
							effect.posX - Camera.viewX,
							effect.posY - Camera.viewY, 0x21);
						break;
					case 2:
						gfx.drawImage(effect.framesZ[effect.frame],
							effect.posX - Camera.viewX,
							effect.posY - Camera.viewY, 0x21);
						break;
					case 3:
						gfx.drawImage(effect.framesY[effect.frame],
							effect.posX - Camera.viewX,
							effect.posY - Camera.viewY, 0x21);
						break;
					}
					// Frames advance once per render, so a trail shows for three rendered frames
					// and its slot then frees up.
					effect.frame++;
					if (effect.frame == 3)
						effect.active = false;
				}
			}
		} else {
			// normal render
			drawFrame(gfx, false);
		}
	}
}
