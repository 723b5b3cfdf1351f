/*
 * Drives nine kinds of map object, chosen by kind, from paint, which both draws the sprite and
 * advances its behaviour each frame. Most kinds act only while Camera reports them visible. The
 * exceptions are kind 4, whose aiming runs off screen; kind 6, which moves whenever the static
 * awake flag is set; and kind 7, which keeps acting once alerted. Kinds 2, 3, 7 and 8 own an
 * Animator effect that is drawn, tested against GameCanvas.entities for damage, and ends in
 * GameCanvas.spawnHole. Kind 7 traps alert one another through GameCanvas.trapList, and all
 * monsters share the static tuning values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster extends SizedSprite {
    /**
     * Pixels moved per frame by kind 6 when walking, and when chasing (chaseSpeed).
     */
    private static int walkSpeed;
    private static int chaseSpeed;
    /**
     * Width and height per kind, so kind must be 0 to 8.
     */
    private static int[][] bodySizes;
    /**
     * Indexed by aim row from findPatrolIndex, then patrolStep 0 to 3, then x1, y1, x2, y2: two
     * bullet offsets from the monster's position.
     */
    private static int[][][] patrolOffsets;
    /**
     * Kind 4 traces shots 10 pixels per step along the longer axis for at most 16 steps, so a shot
     * reaches at most 160 pixels along that axis.
     */
    private static int stepSize;
    private static int maxSteps;
    /**
     * One limit shared by all kind 5 monsters; any of them finishing state 4 draws a new value for
     * all.
     */
    private static int idleLimit;
    /**
     * Kind 6 monsters only move and deal damage while this is true.
     */
    static boolean awake;
    private int kind;
    private int patrolStep;
    private int patrolIndex;
    boolean alerted;
    private boolean dead;
    private int speed;
    private int idleTimer;
    /**
     * Kind 6 probe box as x, y, width, height, allocated only for that kind.
     */
    private int[] probe;
    private int hitCount;
    private boolean pathHorizontal;
    private int stepX;
    private int stepY;
    private int stepCount;
    private boolean canCross;

    /**
     * Scratch values for kind 4: distances to the hero while aiming, then shot targets.
     */
    private int targetX;
    private int targetY;

    private Animator effect;

    /**
     * Scratch reference used while kind 7 scans trapList.
     */
    private Monster otherMonster;

    /**
     * Kinds 2, 3 and 8 use effect in paint without a null check, so it must be created here. Kind
     * 3's effect starts 30 pixels left, and the effects of kinds 7 and 8 start 16 pixels up.
     */
    public Monster(Cartoon frames, Image[] images, int x, int y, int kind) {
        super(frames, images);
        this.x = x;
        this.y = y;

        // A kind outside 0 to 8 throws here, before any other setup.
        this.width  = bodySizes[kind][0];
        this.height = bodySizes[kind][1];
        this.kind   = kind;
        this.pad    = 2;

        switch (kind) {
            case 2:
                this.effect = new Animator(GameCanvas.bombCartoon,
                                           GameCanvas.bombFrames,
                                           x, y);
                this.effect.setState(2);
                break;
            case 3:
                this.effect = new Animator(GameCanvas.bombCartoon,
                                           GameCanvas.bombFrames,
                                           x - 30, y);
                this.effect.setState(2);
                break;
            case 6:
                // Kind 6 starts in state 3, moving in +x at walking speed.
                this.setState(3);
                this.probe = new int[4];
                this.speed = walkSpeed;
                break;
            case 7:
                this.effect = new Animator(GameCanvas.bombCartoon,
                                           GameCanvas.bombFrames,
                                           x, y - 16);
                this.effect.setState(1);
                break;
            case 4:
            case 5:
                this.setState(1);
                break;
            case 8:
                this.effect = new Animator(GameCanvas.bombCartoon,
                                           GameCanvas.bombFrames,
                                           x, y - 16);
                this.effect.setState(0);
                break;
        }
    }

    /**
     * Only sets the flag, and only kind 7 reads it, in its next paint.
     */
    public final void alertAt(int qx, int qy) {
        if (this.testRect(1, qx, qy, 1, 1)) {
            this.alerted = true;
        }
    }

    /**
     * Returns the last index whose gunAngles value equals state or state + 7, so both states share
     * one aim row; no match gives 0. The result indexes the seven rows of patrolOffsets.
     */
    private int findPatrolIndex() {
        for (int i = GameCanvas.gunAngles.length - 1; i >= 0; i--) {
            if (this.state == GameCanvas.gunAngles[i]
                    || this.state == GameCanvas.gunAngles[i] - 7) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public final void paint(Graphics g) {
        // Dead monsters neither draw nor act.
        if (this.dead) return;
        // While GameCanvas.state is 4, every kind only draws its current frame, which freezes all
        // behaviour.
        if (GameCanvas.state == 4) {
            this.drawFrame(g, false);
            return;
        }

        switch (this.kind) {
            // Runs only while the monster is on screen. State 0 waits for restartRequested and
            // state 1 plays once. When state 1 ends, the camera target becomes the first
            // cameraPath point, clamped to non-negative, and GameCanvas.state returns to 0.
            case 0:
            case 1:
                if (Camera.isVisible(this.x, this.y - this.height,
                                     this.width, this.height)) {
                    this.drawFrame(g, false);
                    if (this.state == 0 && GameCanvas.restartRequested) {
                        this.setState(1);
                    }
                    if (this.state == 1 && this.done) {
                        this.setState(2);
                        int px = GameCanvas.cameraPath[0];
                        int py = GameCanvas.cameraPath[1];
                        if (px < 0) px = 0;
                        if (py < 0) py = 0;
                        GameCanvas.setTargetPoint(px, py);
                        GameCanvas.state = 0;
                    }
                }
                break;

            // When missionDone is set, the effect plays. Each entity whose point 15 left of and 30
            // above its position falls in the effect's test rectangle (30 wide, 0 high) receives
            // event 100.
            case 2:
            case 3:
                if (!Camera.isVisible(this.x - this.width / 2, this.y - this.height,
                                      this.width, this.height)) {
                    break;
                }
                this.drawFrame(g, false);
                if (GameCanvas.missionDone) {
                    this.effect.drawFrame(g, false);
                    for (int j = 0; j < GameCanvas.entityCount; ++j) {
                        int ex = GameCanvas.entities[j].x - 15;
                        int ey = GameCanvas.entities[j].y - 30;
                        if (this.effect.testRect(0, ex, ey, 30, 0)) {
                            GameCanvas.entities[j].onEvent(100);
                        }
                    }
                    // Clearing missionDone means only the first kind 2 or 3 monster to finish
                    // consumes it. The sprite then plays state 1 and is marked dead when that
                    // ends.
                    if (this.effect.done) {
                        this.setState(1);
                        GameCanvas.missionDone = false;
                        GameCanvas.spawnHole(this.x + this.width / 2, this.y);
                    }
                }
                if (this.state == 1 && this.done) {
                    this.dead = true;
                }
                break;

            // Kind 4 logic runs even off screen. State 0 is idle and returns before the patrolStep
            // advance.
            case 4:
                if (Camera.isVisible(this.x, this.y - this.height,
                                     this.width, this.height)) {
                    this.drawFrame(g, false);
                }
                if (this.state == 0) break;
                // States 1 to 7 re-aim each frame. The hero's side of x + 32 picks even states
                // (left) or odd states (right), and the distance bands pick 2/3, 4/5 or 6/7, with
                // 6/7 when the vertical distance is small. Example: hero 50 left and 30 off
                // vertically gives targetX 50, targetY 30, state 6. Within 40 horizontally and 180
                // or more vertically gives 1.
                if (this.state < 8) {
                    if (GameCanvas.hero.x < this.x + 32) {
                        this.targetX = Math.abs(GameCanvas.hero.x - (this.x + 32));
                        this.targetY = Math.abs(GameCanvas.hero.y - this.y);
                        if (this.targetX >= 0 && this.targetX < 40) {
                            if (this.targetY >= 120 && this.targetY < 180) {
                                this.setState(2);
                            } else if (this.targetY >= 60 && this.targetY < 120) {
                                this.setState(4);
                            } else if (this.targetY >= 0 && this.targetY < 60) {
                                this.setState(6);
                            } else {
                                this.setState(1);
                            }
                        } else if (this.targetX >= 40 && this.targetX < 120) {
                            if (this.targetY >= 60 && this.targetY < 120) {
                                this.setState(4);
                            } else if (this.targetY >= 0 && this.targetY < 60) {
                                this.setState(6);
                            } else {
                                this.setState(2);
                            }
                        } else if (this.targetX >= 120 && this.targetX < 200) {
                            if (this.targetY >= 0 && this.targetY < 60) {
                                this.setState(6);
                            } else {
                                this.setState(4);
                            }
                        } else {
                            this.setState(6);
                        }
                    } else {
                        this.targetX = Math.abs(GameCanvas.hero.x - (this.x + 32));
                        this.targetY = Math.abs(GameCanvas.hero.y - this.y);
                        if (this.targetX >= 0 && this.targetX < 40) {
                            if (this.targetY >= 120 && this.targetY < 180) {
                                this.setState(3);
                            } else if (this.targetY >= 60 && this.targetY < 120) {
                                this.setState(5);
                            } else if (this.targetY >= 0 && this.targetY < 60) {
                                this.setState(7);
                            } else {
                                this.setState(1);
                            }
                        } else if (this.targetX >= 40 && this.targetX < 120) {
                            if (this.targetY >= 60 && this.targetY < 120) {
                                this.setState(5);
                            } else if (this.targetY >= 0 && this.targetY < 60) {
                                this.setState(7);
                            } else {
                                this.setState(3);
                            }
                        } else if (this.targetX >= 120 && this.targetX < 200) {
                            if (this.targetY >= 0 && this.targetY < 60) {
                                this.setState(7);
                            } else {
                                this.setState(5);
                            }
                        } else {
                            this.setState(7);
                        }
                    }
                }
                // Fires only while animTime is below 4 and the monster lies within 240 pixels
                // either side of the hero, from 340 above to 300 below. Outside that area the
                // frame ends without advancing patrolStep.
                if (this.animTime < 4) {
                    if (!MathUtil.intersects(this.x, this.y, 1, 1,
                                              GameCanvas.hero.x - 240, GameCanvas.hero.y - 20 - 320,
                                              480, 640)) {
                        break;
                    }
                    int i;
                    if (this.state < 8) {
                        // With the hero below, each of two shots aims at a random point within 50
                        // of the hero and is traced from (x + width / 2, y).
                        if (GameCanvas.hero.y > this.y) {
                            for (i = 0; i < 2; ++i) {
                                this.targetX = GameCanvas.hero.x + MathUtil.randomInt(-50, 50);
                                this.targetY = GameCanvas.hero.y + MathUtil.randomInt(-50, 50);
                                int fromX = this.x + this.width / 2;
                                int fromY = this.y;
                                int toX = this.targetX;
                                int toY = this.targetY;
                                // Only when hero.targetY is 3 or 12 can a zone-0 hit stop the
                                // trace early; otherwise only the target or maxSteps ends it.
                                this.canCross = (GameCanvas.hero.targetY == 3
                                             || GameCanvas.hero.targetY == 12);
                                this.stepX    = fromX;
                                this.stepY    = fromY;
                                // The flag is true when the x distance is larger, so the x loop is
                                // chosen and the divisor (toX - fromX) is non-zero; a tie falls
                                // through to the y branches.
                                this.pathHorizontal = Math.abs(fromX - toX) > Math.abs(fromY - toY);
                                this.stepCount = 0;

                                // Step along the line towards the target until it is reached,
                                // a wall blocks it, or the step limit runs out.
                                boolean traced = false;
                                if (this.pathHorizontal) {
                                    if (fromX > toX) {
                                        while (this.stepX > toX) {
                                            ++this.stepCount;
                                            this.stepX -= stepSize;
                                            // The slope is scaled by 1000 and truncated before the
                                            // multiply. Example: from (100, 0) to (0, 50) the
                                            // slope is -500, so at stepX 90, stepY is -500 * -10 /
                                            // 1000 = 5.
                                            this.stepY = (toY - fromY) * 1000 / (toX - fromX)
                                                    * (this.stepX - fromX) / 1000 + fromY;
                                            // An overshoot is clamped so the last step lands
                                            // exactly on the target.
                                            if (this.stepX <= toX) {
                                                this.stepX = toX;
                                                this.stepY = toY;
                                            }
                                            if ((this.canCross && Camera.checkZone(this.stepX, this.stepY, 1, 1, 0))
                                                    || this.stepCount == maxSteps) {
                                                break;
                                            }
                                        }
                                        traced = true;
                                    } else if (fromX < toX) {
                                        while (this.stepX < toX) {
                                            ++this.stepCount;
                                            this.stepX += stepSize;
                                            this.stepY = (toY - fromY) * 1000 / (toX - fromX)
                                                    * (this.stepX - fromX) / 1000 + fromY;
                                            if (this.stepX >= toX) {
                                                this.stepX = toX;
                                                this.stepY = toY;
                                            }
                                            if ((this.canCross && Camera.checkZone(this.stepX, this.stepY, 1, 1, 0))
                                                    || this.stepCount == maxSteps) {
                                                break;
                                            }
                                        }
                                        traced = true;
                                    }
                                } else if (fromY > toY) {
                                    while (this.stepY > toY) {
                                        ++this.stepCount;
                                        this.stepY -= stepSize;
                                        // Here y is the driving axis: x follows from the y offset
                                        // times dx, scaled by 1000 and divided by dy, which is
                                        // non-zero because fromY > toY.
                                        this.stepX = (this.stepY - fromY) * (toX - fromX) * 1000
                                                / (toY - fromY) / 1000 + fromX;
                                        if (this.stepY <= toY) {
                                            this.stepX = toX;
                                            this.stepY = toY;
                                        }
                                        if ((this.canCross && Camera.checkZone(this.stepX, this.stepY, 1, 1, 0))
                                                || this.stepCount == maxSteps) {
                                            break;
                                        }
                                    }
                                    traced = true;
                                } else if (fromY < toY) {
                                    while (this.stepY < toY) {
                                        ++this.stepCount;
                                        this.stepY += stepSize;
                                        this.stepX = (this.stepY - fromY) * (toX - fromX) * 1000
                                                / (toY - fromY) / 1000 + fromX;
                                        if (this.stepY >= toY) {
                                            this.stepX = toX;
                                            this.stepY = toY;
                                        }
                                        if ((this.canCross && Camera.checkZone(this.stepX, this.stepY, 1, 1, 0))
                                                || this.stepCount == maxSteps) {
                                            break;
                                        }
                                    }
                                    traced = true;
                                }
                                // No loop runs only when start and target coincide, and the shot
                                // then lands on the target.
                                if (!traced) {
                                    this.stepX = toX;
                                    this.stepY = toY;
                                }
                                // The bullet appears where the trace stopped. The hero gets event
                                // 10 only if that point passes its testRect with selector 1.
                                GameCanvas.spawnBullet(this.stepX, this.stepY);
                                if (GameCanvas.hero.testRect(1, this.stepX, this.stepY, 1, 1)) {
                                    GameCanvas.hero.onEvent(10);
                                }
                            }
                        } else {
                            // With the hero level or above, two bullets go to the current aim row
                            // and patrolStep offsets, jittered by up to 5 pixels, without tracing
                            // or hit tests.
                            this.patrolIndex = this.findPatrolIndex();
                            for (i = 0; i < 2; ++i) {
                                this.targetX = this.x + patrolOffsets[this.patrolIndex][this.patrolStep][0 + (i << 1)]
                                        + MathUtil.randomInt(-5, 5);
                                this.targetY = this.y + patrolOffsets[this.patrolIndex][this.patrolStep][1 + (i << 1)]
                                        + MathUtil.randomInt(-5, 5);
                                GameCanvas.spawnBullet(this.targetX, this.targetY);
                            }
                        }
                    } else {
                        // States 8 and up use the same pattern but pass each bullet point to
                        // checkHit on every non-hero entity. That cast requires those entities to
                        // be Unit instances.
                        this.patrolIndex = this.findPatrolIndex();
                        for (i = 0; i < 2; ++i) {
                            this.targetX = this.x + patrolOffsets[this.patrolIndex][this.patrolStep][0 + (i << 1)]
                                    + MathUtil.randomInt(-5, 5);
                            this.targetY = this.y + patrolOffsets[this.patrolIndex][this.patrolStep][1 + (i << 1)]
                                    + MathUtil.randomInt(-5, 5);
                            GameCanvas.spawnBullet(this.targetX, this.targetY);
                            for (int j = 0; j < GameCanvas.entityCount; ++j) {
                                if (GameCanvas.entities[j] != GameCanvas.hero) {
                                    ((Unit) GameCanvas.entities[j]).checkHit(this.targetX, this.targetY, false);
                                }
                            }
                        }
                    }
                }
                // Reached only past the state-0 and range checks; the step wraps from 3 back to 0.
                ++this.patrolStep;
                if (this.patrolStep == 4) {
                    this.patrolStep = 0;
                }
                break;

            // Kind 5 counts idle frames up to idleLimit, then plays state 4 and turns to the state
            // given by GameCanvas.oppositeDirection. State 5 leads to state 6, which only draws.
            // The counter does not run while the monster is off screen.
            case 5:
                if (!Camera.isVisible(this.x, this.y - this.height,
                                      this.width, this.height)) {
                    break;
                }
                this.drawFrame(g, false);
                if (this.state == 6) break;
                if (this.state == 4) {
                    if (this.done) {
                        this.setState(GameCanvas.oppositeDirection(this.x, this.y));
                        this.idleTimer = 0;
                        idleLimit = MathUtil.randomInt(10, 20);
                    }
                    break;
                }
                if (this.state == 5) {
                    if (this.done) {
                        this.setState(6);
                    }
                    break;
                }
                ++this.idleTimer;
                // At or past the limit, since another monster may have drawn a shorter one meanwhile.
                if (this.idleTimer >= idleLimit) {
                    this.setState(4);
                }
                break;

            // Drawn every frame without a visibility test. States 0 to 3 walk up, down, left and
            // right; 8 to 11 move the same ways at chaseSpeed; 4 to 7 are turn animations.
            case 6:
                this.drawFrame(g, false);
                if (!awake) break;

                // boxCount(0) non-zero means a probe rectangle exists; it is copied into probe
                // as x, y, width, height.
                this.hitCount = this.boxCount(0);
                if (this.hitCount != 0) {
                    this.getBox(0, 0, this.probe);
                    int j;
                    int ex, ey;
                    // Each entity whose 30 by 30 box, 15 left of and 30 above its position,
                    // overlaps the probe gets event 100.
                    for (j = 0; j < GameCanvas.entityCount; ++j) {
                        ex = GameCanvas.entities[j].x - 15;
                        ey = GameCanvas.entities[j].y - 30;
                        if (MathUtil.intersects(this.probe[0], this.probe[1],
                                                 this.probe[2], this.probe[3],
                                                 ex, ey, 30, 30)) {
                            GameCanvas.entities[j].onEvent(100);
                        }
                    }
                }

                if (this.state == 0 || this.state == 8) {
                    // Chasing starts when the hero is ahead in the moving direction and within 30
                    // pixels across it. Once the hero is not ahead, a chaser drops back to
                    // walking. A hero ahead but outside the band changes nothing.
                    if (GameCanvas.hero.y < this.y) {
                        if (GameCanvas.hero.x > this.x - 30
                                && GameCanvas.hero.x < this.x + 30) {
                            this.speed = chaseSpeed;
                            this.setState(8);
                        }
                    } else if (this.speed == chaseSpeed) {
                        this.speed = walkSpeed;
                        this.setState(0);
                    }
                    // Movement needs a probe box. If the probe overlaps a zone-0 rectangle, y is
                    // set from that rectangle's bottom edge (Camera.rectY + rectH, read right
                    // after checkZone) plus 33, and turn state 4 starts; otherwise the monster
                    // moves up.
                    if (this.hitCount != 0) {
                        if (Camera.checkZone(this.probe[0], this.probe[1],
                                            this.probe[2], this.probe[3], 0)) {
                            this.y = Camera.rectY + Camera.rectH + 32 + 1;
                            this.setState(4);
                        } else {
                            this.y -= this.speed;
                        }
                    }
                } else if (this.state == 1 || this.state == 9) {
                    if (GameCanvas.hero.y > this.y) {
                        if (GameCanvas.hero.x > this.x - 30
                                && GameCanvas.hero.x < this.x + 30) {
                            this.speed = chaseSpeed;
                            this.setState(9);
                        }
                    } else if (this.speed == chaseSpeed) {
                        this.speed = walkSpeed;
                        this.setState(1);
                    }
                    // Mirrors the upward case: a block sets y to the rectangle's top minus the
                    // probe height plus 31 and starts turn state 5. The left and right branches do
                    // the same on x with turn states 6 and 7.
                    if (this.hitCount != 0) {
                        if (Camera.checkZone(this.probe[0], this.probe[1],
                                            this.probe[2], this.probe[3], 0)) {
                            this.y = Camera.rectY - this.probe[3] + 32 - 1;
                            this.setState(5);
                        } else {
                            this.y += this.speed;
                        }
                    }
                } else if (this.state == 2 || this.state == 10) {
                    if (GameCanvas.hero.x < this.x) {
                        if (GameCanvas.hero.y > this.y - 30
                                && GameCanvas.hero.y < this.y + 30) {
                            this.speed = chaseSpeed;
                            this.setState(10);
                        }
                    } else if (this.speed == chaseSpeed) {
                        this.speed = walkSpeed;
                        this.setState(2);
                    }
                    if (this.hitCount != 0) {
                        if (Camera.checkZone(this.probe[0], this.probe[1],
                                            this.probe[2], this.probe[3], 0)) {
                            this.x = Camera.rectX + Camera.rectW + 32 + 1;
                            this.setState(6);
                        } else {
                            this.x -= this.speed;
                        }
                    }
                } else if (this.state == 3 || this.state == 11) {
                    if (GameCanvas.hero.x > this.x) {
                        if (GameCanvas.hero.y > this.y - 30
                                && GameCanvas.hero.y < this.y + 30) {
                            this.speed = chaseSpeed;
                            this.setState(11);
                        }
                    } else if (this.speed == chaseSpeed) {
                        this.speed = walkSpeed;
                        this.setState(3);
                    }
                    if (this.hitCount != 0) {
                        if (Camera.checkZone(this.probe[0], this.probe[1],
                                            this.probe[2], this.probe[3], 0)) {
                            this.x = Camera.rectX - this.probe[2] - 1 + 32;
                            this.setState(7);
                        } else {
                            this.x += this.speed;
                        }
                    }
                }

                // After a turn ends, the direction rotates: blocked going up turns left, down
                // turns right, left turns down, and right turns up. Speed is not reset here, so
                // chaseSpeed carries into the new direction until that direction's hero check
                // resets it.
                if (this.state > 3 && this.state < 8 && this.done) {
                    if (this.state == 4) {
                        this.setState(2);
                    } else if (this.state == 5) {
                        this.setState(3);
                    } else if (this.state == 6) {
                        this.setState(1);
                    } else if (this.state == 7) {
                        this.setState(0);
                    }
                }
                break;

            // Runs while visible or once alerted. An alerted trap plays its effect and, while its
            // own state is 0, alerts unalerted traps in trapList whose 20 by 30 box above their
            // position the effect overlaps. It also gives event 100 to any entities the effect
            // overlaps.
            case 7:
                if (!Camera.isVisible(this.x - this.width / 2, this.y - this.height,
                                      this.width, this.height) && !this.alerted) {
                    break;
                }
                if (this.alerted && this.effect != null) {
                    this.effect.drawFrame(g, false);
                    if (!GameCanvas.trapList.isEmpty()) {
                        for (int j = GameCanvas.trapList.size() - 1; j >= 0; --j) {
                            this.otherMonster = (Monster) GameCanvas.trapList.elementAt(j);
                            if (this.otherMonster != this && !this.otherMonster.alerted
                                    && this.state == 0) {
                                if (this.effect.testRect(0, this.otherMonster.x, this.otherMonster.y - 30, 20, 30)) {
                                    this.otherMonster.alerted = true;
                                }
                            }
                        }
                    }
                    for (int j = 0; j < GameCanvas.entityCount; ++j) {
                        int ex = GameCanvas.entities[j].x - 15;
                        int ey = GameCanvas.entities[j].y - 30;
                        if (this.effect.testRect(0, ex, ey, 30, 30)) {
                            GameCanvas.entities[j].onEvent(100);
                        }
                    }
                    // The effect is released and alerted cleared, so a later alertAt sends the
                    // trap down the plain draw path. The state 1 animation then ends with the trap
                    // dead and removed from trapList.
                    if (this.effect.done) {
                        this.effect   = null;
                        this.setState(1);
                        this.alerted  = false;
                        GameCanvas.spawnHole(this.x + this.width / 2, this.y);
                    }
                } else {
                    this.drawFrame(g, false);
                }
                if (this.state == 1 && this.done) {
                    this.dead = true;
                    GameCanvas.trapList.removeElement(this);
                }
                break;

            // Visible-only; in state 1 the effect plays, and when it ends the monster dies and
            // leaves a hole.
            case 8:
                if (!Camera.isVisible(this.x - this.width / 2, this.y - this.height,
                                      this.width, this.height)) {
                    break;
                }
                this.drawFrame(g, false);
                if (this.state == 1) {
                    this.effect.drawFrame(g, false);
                    if (this.effect.done) {
                        this.dead = true;
                        GameCanvas.spawnHole(this.x + this.width / 2, this.y);
                    }
                }
                break;
        }
    }

    /**
     * Bomb effect placed at a fixed position for its monster, which draws it and reads done and
     * testRect from it.
     */
    final class Animator extends Sprite {

        public Animator(Cartoon frames, Image[] images, int x, int y) {
            super(frames, images);
            this.x = x;
            this.y = y;
            // Starting at -1 makes setState(0) see a change, so resetState runs and the counters
            // start cleared.
            this.state = -1;
            this.setState(0);
        }

        @Override
        public final void resetState(int frame) {
            this.animTime      = 0;
            this.frameNum      = frame;
            this.animPos = 0;
            this.done   = false;
        }

        @Override
        public final void setState(int phase) {
            if (this.state != phase) {
                this.state = phase;
                this.resetState(phase);
            }
        }

        @Override
        public final int getState() {
            return this.state;
        }
    }

    static {
        walkSpeed        = 5;
        chaseSpeed       = 8;
        bodySizes        = new int[][] {
            { 64, 107 },
            { 20, 110 },
            { 66, 110 },
            { 22,  94 },
            { 64,  94 },
            { 65, 164 },
            { 96,  86 },
            { 24,  42 },
            { 28,  28 },
        };
        // Seven aim rows of four steps each, and later steps lie further out along the aim.
        patrolOffsets    = new int[][][] {
            {
                {-87,  41, -50,  28},
                {-126, 68, -97,  62},
                {-163, 95, -135, 89},
                {-204, 123, -175, 119},
            },
            {
                {-51,  66, -25,  50},
                {-79, 106, -52,  90},
                {-105, 140, -78, 130},
                {-135, 185, -108, 174},
            },
            {
                {0,   75, 13,   58},
                {-16, 124, 5,   100},
                {-28, 167, -12, 148},
                {-42, 220, -25, 195},
            },
            {
                {23, 84, 36,  63},
                {23, 131, 36, 111},
                {22, 173, 35, 153},
                {23, 218, 36, 192},
            },
            {
                {43,  58, 56,  76},
                {54,  100, 71, 124},
                {64,  148, 82, 167},
                {76,  195, 96, 219},
            },
            {
                {80,  50, 106, 66},
                {107, 90, 134, 106},
                {133, 130, 160, 140},
                {162, 173, 190, 184},
            },
            {
                {105, 28, 142, 41},
                {152, 60, 181, 69},
                {191, 89, 219, 95},
                {232, 120, 259, 123},
            },
        };
        stepSize         = 10;
        maxSteps         = 16;
        // The first shared idle limit; kind 5 draws a new one after each turn.
        idleLimit        = MathUtil.randomInt(10, 20);
    }
}
