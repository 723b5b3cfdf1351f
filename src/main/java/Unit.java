/*
 * Drives one enemy with a per-tick state machine in update, drawing and a health bar in render,
 * and damage in onEvent and checkHit. kind % 3 picks one of three behaviours: shooting at the
 * target, launching along a computed path, or charging into it. Kinds 3 to 5 start resting until
 * they are hit, and kinds above 5 respawn at their start point while time remains. targetX holds
 * the facing direction (0 up, 1 down, 2 left, 3 right) and targetY holds the state, and together
 * they index frameTable to pick the animation. update calls move for map limits, pickups, wall
 * push-out and patrol bounds, and render also moves some finished animations on to their next
 * state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit extends Actor
{
	/**
	 * Animation per state row and direction column; setDirection and setState look up
	 * frameTable[state][direction]. Each last entry is the negative of the third, so facing right
	 * reuses the left-facing frame mirrored, and row 9 repeats row 7.
	 */
	private static int[][] frameTable = 
	{
		{2, 0, 1, -1}, 
		{5, 3, 4, -4}, 
		{8, 6, 7, -7}, 
		{11, 9, 10, -10}, 
		{14, 12, 13, -13}, 
		{17, 15, 16, -16}, 
		{20, 18, 19, -19}, 
		{23, 21, 22, -22}, 
		{26, 24, 25, -25}, 
		{23, 21, 22, -22},
	};
	/**
	 * Spawn point for kinds above 5, restored when the death blink ends while GameCanvas.timeLeft
	 * is positive.
	 */
	private int homeX;
	private int homeY;
	/**
	 * Collision size, -1 until move first reads the unit's box; render's visibility test and the
	 * map limits in move use it.
	 */
	private int hitWidth;
	private int hitHeight;
	/**
	 * Counts ticks within a state: the shot cooldown while alerted and the blink frames while
	 * dying; setState resets it to 0.
	 */
	private int stateTimer;
	private Player target;
	/**
	 * decayRate is subtracted from alertLevel on each calm walking tick, and regenRate is added on
	 * each resting tick.
	 */
	private int decayRate;
	private int regenRate;
	/**
	 * Patrol rectangle as left, top, right, bottom; calm units turn at its edges in move and so
	 * circle its border.
	 */
	private int[] bounds;
	private boolean pathHorizontal;
	/**
	 * Current point of the shot trace in update; the trace ends at the first wall or at the aim
	 * point.
	 */
	private int stepX;
	private int stepY;
	/**
	 * Pixels advanced per step along the longer axis of a shot trace, set to 10 in the static
	 * block.
	 */
	private static int stepSize;
	private int targetX2;
	private int targetY2;
	private int boxX;
	private int boxY;
	private int[] hitBox;
	private int hitIndex;
	private Monster hitTarget;
	/**
	 * Updates since the last wall push, capped at 5; alerted units re-face the target only when it
	 * reaches 5.
	 */
	private int idleTicks;
	private int hitOffset;
	/**
	 * Health bar position in screen pixels, recomputed on each render from the unit's feet and the
	 * camera.
	 */
	private int barX;
	private int barY;
	private int barWidth;
	private int barHeight;
	
	/**
	 * Places the unit at its feet point facing down and sets per-variant tuning from kind % 3:
	 * lifetime is the side of the sight square, frameStep the pixels moved per tick, and phase the
	 * ticks between attacks.
	 */
	public Unit(Cartoon cartoon, Image[] frames, int startX, int startY, int kind)
	{
		super(cartoon, frames);
		this.hitWidth = -1;
		this.hitHeight = -1;
		this.bounds = new int[4];
		this.hitBox = new int[4];
		this.barWidth = 30;
		this.barHeight = 4;
		this.x = startX;
		this.y = startY;
		this.setDirection(1);
		this.setState(0);
		this.target = GameCanvas.hero;
		this.kind = kind;
		// 99 is the highest calm value; 100 is kept for the alerted state, so calm units start
		// just below it.
		this.alertLevel = 99;
		final int variant = kind % 3;
		
		switch (variant) 
		{
			case 0:
			{
				this.lifetime = 284;
				this.frameStep = 3;
				this.phase = MathUtil.randomInt(0, 3);
				this.decayRate = 1;
				this.regenRate = 3;
				this.bounds[0] = startX;
				this.bounds[1] = startY;
				// The patrol rectangle spans 80 to 100 pixels right and 40 to 50 down from the
				// start; e.g. start (200, 100) with rolls 90 and 45 gives (200, 100, 290, 145).
				this.bounds[2] = startX + MathUtil.randomInt(80, 100);
				this.bounds[3] = startY + MathUtil.randomInt(40, 50);
				break;
			}
			case 1:
			{
				this.lifetime = 300;
				this.frameStep = 3;
				this.phase = MathUtil.randomInt(10, 13);
				this.decayRate = 2;
				this.regenRate = 2;
				this.bounds[0] = startX;
				this.bounds[1] = startY;
				this.bounds[2] = startX + MathUtil.randomInt(80, 100);
				this.bounds[3] = startY + MathUtil.randomInt(40, 50);
				break;
			}
			case 2:
			{
				this.lifetime = 236;
				this.frameStep = 7;
				this.phase = 0;
				this.decayRate = 3;
				this.regenRate = 1;
				this.bounds[0] = startX;
				this.bounds[1] = startY;
				this.bounds[2] = startX + MathUtil.randomInt(80, 100);
				this.bounds[3] = startY + MathUtil.randomInt(40, 50);
				break;
			}
		}
		// Kinds 3 to 5 start resting and match no case in update's behaviour switch until onEvent
		// lowers them to 0 to 2.
		if(kind > 2 && kind < 6){
			this.setState(6);
		}
		// Kinds above 5 start alerted and remember their spawn point for respawning.
		if(kind>5)
		{
			this.homeX=startX;
			this.homeY=startY;
			this.alertLevel=100;
		}
	}

	/**
	 * True when the target point, taken 20 pixels above its feet, lies in a 320-pixel square
	 * centred 20 pixels above this unit's feet, that is within 160 pixels on each axis.
	 */
	private boolean inAggroRange()
	{
		this.boxX=this.x-160;
		this.boxY=this.y-20-160;
		return MathUtil.intersects(this.boxX,this.boxY,320,320,this.target.x,this.target.y-20,1,1);
	}
	
	/**
	 * After a wall stops an alerted unit, switches to the other axis toward the target: a vertical
	 * facing becomes left or right by comparing x, and a horizontal one becomes up or down by
	 * comparing y; then the unit walks again.
	 */
	private void turnAround() 
	{
		switch(this.targetX)
		{
			case 0:
			case 1:
			{
				if(this.x>this.target.x)
				{
					this.setDirection(2);
				}
				else
				{
					this.setDirection(3);
				}
				break;
			}
			case 2:
			case 3:
			{
				if(this.y>this.target.y)
				{
					this.setDirection(0);
				}
				else
				{
					this.setDirection(1);
				}
				break;
			}
		}
		this.setState(1);
	}

	/**
	 * Like inAggroRange, but the square's side is lifetime, e.g. 284 for variant 0, which gives
	 * 142 pixels each way.
	 */
	private boolean inSightRange()
	{
		this.boxX=this.x-this.lifetime/2;
		this.boxY=this.y-20-this.lifetime/2;
		return MathUtil.intersects(this.boxX,this.boxY,this.lifetime,this.lifetime,this.target.x,this.target.y-20,1,1);
	}

	/**
	 * Restarts the animation only on a real change, so repeated calls on each tick keep the
	 * current animation running.
	 */
	private void setDirection(int direction)
	{
		if(this.targetX!=direction)
		{
			this.targetX=direction;
			this.onAction(Unit.frameTable[this.targetY][this.targetX]);
		}
	}

	/**
	 * Changing state resets stateTimer; state 9 gets no animation, since such a unit is neither
	 * drawn nor updated.
	 */
	public final void setState(int state)
	{
		if(this.targetY!=state)
		{
			this.targetY=state;
			this.stateTimer=0;
			
			if(this.targetY==9)
			{
				return;
			}
			
			this.onAction(Unit.frameTable[this.targetY][this.targetX]);
		}
	}

	/**
	 * Starts animation |frame| from its beginning and clears done, which update and render poll to
	 * leave one-shot states.
	 */
	public final void onAction(int frame)
	{
		this.animTime=0;
		this.frameNum=Math.abs(frame);
		this.animPos=0;
		this.done=false;
		
		// a negative table entry means the animation is drawn mirrored
		if(frame<0)
		{
			boolean flip=true;
			Unit unit=this;
			unit.flipped=flip;
			return;
		}
		
		boolean flip=false;
		Unit unit=this;
		unit.flipped=flip;
	}

	/**
	 * Draws the unit and its health bar, and also moves finished animations on: dying units blink
	 * and then respawn or vanish, and state 7 returns to walking.
	 */
	public final void render(Graphics graphics)
	{
		if(this.kind > 5 && GameCanvas.timerDisabled) return;
		
		if(this.targetY==9)
		{
			return;
		}
		
		if(this.targetY==5)
		{
			// While the dying animation plays it is drawn normally; once it is done, stateTimer
			// counts 15 blink ticks.
			if(this.isDone())
			{
				// blink before disappearing
				if(this.stateTimer<=5 || this.stateTimer%3==0)
				{
					// Drawn on ticks 0 to 6, 9 and 12 and hidden on the rest until tick 15 ends
					// the blink.
					this.drawFrame(graphics,true);
				}
				this.stateTimer++;
				
				if(this.stateTimer>=15)
				{
					this.stateTimer=0;
					if(this.kind > 5)
					{
						// A respawning unit gets full health (duration 100) back at its spawn
						// point; with no time left it is removed like the other kinds.
						if(GameCanvas.timeLeft>0)
						{
							this.x = this.homeX;
							this.y = this.homeY;
							this.duration = 100;
							this.setState(0);
						}
						else
						{
							this.setState(9);
						}
					}
					else
					{
						this.setState(9);
					}
				}
			}
			else
			{
				this.drawFrame(graphics,false);
			}
		}
		else if(this.targetY==4)
		{
			// The hit animation skips the visibility test and is drawn even outside the view.
			this.drawFrame(graphics,false);
		}
		else if(Camera.isVisible(this.x-this.hitWidth/2,this.y-this.hitHeight,this.hitWidth,this.hitHeight))
		{
			this.drawFrame(graphics,false);
		}
		
		// Finished state-7 animations return to walking here rather than in update.
		if(this.targetY==7&&this.done)
		{
			this.setState(1);
		}
		
		if(this.targetY==5||this.targetY==9)
		{
			return;
		}
		
		if(!Camera.isVisible(this.x-this.hitWidth/2,this.y-this.hitHeight,this.hitWidth,this.hitHeight))
		{
			return;
		}
		
		Graphics g=graphics;
		Unit unit=this;
		// The bar is barWidth wide, centred on x, and sits barHeight plus 40 pixels above the
		// feet.
		unit.barX=unit.x-unit.barWidth/2-Camera.viewX;
		unit.barY=unit.y-40-unit.barHeight-Camera.viewY;
		MathUtil.setClip(g);
		g.setColor(16711680);
		// The fill is scaled to duration out of 100; e.g. duration 40 fills 30*40/100 = 12 pixels.
		g.fillRect(unit.barX,unit.barY,unit.barWidth*unit.duration/100,unit.barHeight);
		g.setColor(0);
		g.drawRect(unit.barX,unit.barY,unit.barWidth-1,unit.barHeight-1);
		// Extra overlays above the head while dead is set; variant 1 adds a second image unless it
		// is resting.
		if(this.dead)
		{
			MathUtil.setClip(graphics);
			graphics.drawImage(GameCanvas.knifeImg,this.x-Camera.viewX,this.y-40-Camera.viewY,33);
			
			if(this.kind%3==1&&this.targetY!=6)
			{
				graphics.drawImage(GameCanvas.notKnifeImg,this.x-Camera.viewX,this.y-40-Camera.viewY,33);
			}
		}
	}

	/**
	 * Per-tick logic: exits while GameCanvas.state is 4 or the unit is dying or gone, moves
	 * walking or charging units, finishes one-shot states once done, and then runs the kind's
	 * behaviour.
	 */
	public final void update()
	{
		if(GameCanvas.state==4)
		{
			return;
		}
		
		if(this.targetY==5||this.targetY==9)
		{
			return;
		}
		
		if(this.kind > 5 && GameCanvas.timerDisabled) return;
		
		Unit unit=this;
		// Variant 2 moves only in state 2, its charge; the other variants move only in state 1 and
		// leave state 2, entered after a shot, once its animation is done.
		if(unit.kind%3%3==2)
		{
			if(unit.targetY==2)
			{
				switch(unit.targetX)
				{
					case 0:
					{
						unit.move(0,-unit.frameStep);
						break;
					}
					case 1:
					{
						unit.move(0,unit.frameStep);
						break;
					}
					case 2:
					{
						unit.move(-unit.frameStep,0);
						break;
					}
					case 3:
					{
						unit.move(unit.frameStep,0);
						break;
					}
				}
			}
		}
		else
		{
			if(unit.targetY==1)
			{
				switch(unit.targetX)
				{
					case 0:
					{
						unit.move(0,-unit.frameStep);
						break;
					}
					case 1:
					{
						unit.move(0,unit.frameStep);
						break;
					}
					case 2:
					{
						unit.move(-unit.frameStep,0);
						break;
					}
					case 3:
					{
						unit.move(unit.frameStep,0);
						break;
					}
				}
			}
			if(unit.targetY==2)
			{
				if(unit.done)
				{
					unit.setState(0);
					return;
				}
			}
		}
		// End of the hit animation: health at or below 0 starts dying, otherwise the unit goes
		// back to idle.
		if(unit.targetY==4)
		{
			if(unit.done)
			{
				if(unit.duration<=0)
				{
					unit.setState(5);
					return;
				}
				unit.setState(0);
			}
			return;
		}
		if(unit.targetY==3)
		{
			if(unit.done)
			{
				unit.setState(0);
			}
			return;
		}
		if(unit.kind%3==1&&unit.targetY==8)
		{
			if(unit.done)
			{
				unit.setState(0);
			}
			return;
		}
		unit.dead=false;
		if(unit.idleTicks<5)
		{
			++unit.idleTicks;
		}
		switch(unit.kind)
		{
			case 0:
			case 6:
			{
				// Alerted units inside their sight square attack every phase ticks; outside it
				// they walk toward the target.
				if(unit.alertLevel==100)
				{
					if(unit.inSightRange())
					{
						++unit.stateTimer;
						if(unit.stateTimer>=unit.phase)
						{
							unit.stateTimer=0;
							if(unit.targetY==2)
							{
								return;
							}
							// Aims at a point 20 pixels above the target's feet, with random
							// offsets from -30 to 30 on each axis.
							unit.targetX2=unit.target.x+MathUtil.randomInt(-30,30);
							unit.targetY2=unit.target.y-20+MathUtil.randomInt(-30,30);
							final int fromX=unit.x;
							final int fromY=unit.y-20;
							final int toX=unit.targetX2;
							final int toY=unit.targetY2;
							// walk the shot towards the aim point; it stops at the first wall
							traced:
							{
								reached:
								{
									// The path is traced for walls only while the target is in
									// state 3 or 12; otherwise the shot lands on the aim point
									// through the fall-through below.
									if(unit.target.targetY==3||unit.target.targetY==12)
									{
										unit.stepX=fromX;
										unit.stepY=fromY;
										// Stepping runs along the longer axis, so that axis's
										// delta is nonzero and the division never hits zero; equal
										// endpoints enter no loop and land on the aim point.
										unit.pathHorizontal=Math.abs(fromX-toX)>Math.abs(fromY-toY);
										if(unit.pathHorizontal)
										{
											if(fromX>toX)
											{
												while(unit.stepX>toX)
												{
													unit.stepX-=stepSize;
													// Fixed point by 1000 interpolates y; e.g. from
													// (0,0) to (50,20), the first step x=10 gives
													// 20*1000/50*10/1000 = 4.
													unit.stepY=(toY-fromY)*1000/(toX-fromX)*(unit.stepX-fromX)/1000+fromY;
													// The last step is clamped onto the aim point so the
													// trace never overshoots it.
													if(unit.stepX<=toX)
													{
														unit.stepX=toX;
														unit.stepY=toY;
													}
													// A wall hit keeps the step point as the impact and
													// skips the reset to the aim point below.
													if(Camera.checkZone(unit.stepX,unit.stepY,1,1,0))
													{
														break traced;
													}
												}
												break reached;
											}
											if(fromX<toX)
											{
												while(unit.stepX<toX)
												{
													unit.stepX+=stepSize;
													unit.stepY=(toY-fromY)*1000/(toX-fromX)*(unit.stepX-fromX)/1000+fromY;
													if(unit.stepX>=toX)
													{
														unit.stepX=toX;
														unit.stepY=toY;
													}
													if(Camera.checkZone(unit.stepX,unit.stepY,1,1,0))
													{
														break traced;
													}
												}
												break reached;
											}
										}
										else
										{
											if(fromY>toY)
											{
												while(unit.stepY>toY)
												{
													unit.stepY-=stepSize;
													unit.stepX=(unit.stepY-fromY)*(toX-fromX)*1000/(toY-fromY)/1000+fromX;
													if(unit.stepY<=toY)
													{
														unit.stepX=toX;
														unit.stepY=toY;
													}
													if(Camera.checkZone(unit.stepX,unit.stepY,1,1,0))
													{
														break traced;
													}
												}
												break reached;
											}
											if(fromY<toY)
											{
												while(unit.stepY<toY)
												{
													unit.stepY+=stepSize;
													unit.stepX=(unit.stepY-fromY)*(toX-fromX)*1000/(toY-fromY)/1000+fromX;
													if(unit.stepY>=toY)
													{
														unit.stepX=toX;
														unit.stepY=toY;
													}
													if(Camera.checkZone(unit.stepX,unit.stepY,1,1,0))
													{
														break traced;
													}
												}
												break reached;
											}
										}
									}
								}
								// Reached without a wall, or not traced: the impact is the aim
								// point.
								unit.stepX=toX;
								unit.stepY=toY;
							}
							GameCanvas.spawnBullet(unit.stepX,unit.stepY);
							int direction;
							// Faces along whichever axis has the larger gap to the target, up or
							// down when the vertical gap is larger.
							if(Math.abs(unit.y-(unit.target.y-20))>Math.abs(unit.x-unit.target.x))
							{
								if(unit.y<unit.target.y-20)
								{
									direction=1;
								}
								else
								{
									direction=0;
								}
							}
							else
							{
								if(unit.x<unit.target.x)
								{
									direction=3;
								}
								else
								{
									direction=2;
								}
							}
							unit.setDirection(direction);
							unit.setState(2);
							// A shot whose impact lies in the target's box deals 5.
							if(unit.target.testRect(1,unit.stepX,unit.stepY,1,1))
							{
								unit.target.onEvent(5);
								return;
							}
						}
						return;
					}
					else
					{
						// Re-faces the target on the dominant axis only after five wall-free
						// ticks, so a turn taken at a wall is kept for a while.
						if(unit.idleTicks==5)
						{
							if(Math.abs(unit.x-unit.target.x)>Math.abs(unit.y-unit.target.y))
							{
								if(unit.x>unit.target.x)
								{
									unit.setDirection(2);
								}
								else
								{
									unit.setDirection(3);
								}
							}
							else if(unit.y>unit.target.y)
							{
								unit.setDirection(0);
							}
							else
							{
								unit.setDirection(1);
							}
						}
						unit.setState(1);
						return;
					}
				}
				// Calm units become alerted once the target is within the 320-pixel square.
				if(unit.inAggroRange())
				{
					unit.alertLevel=100;
					return;
				}
				// Calm patrol: idle starts walking, each walking tick has a chance to play state
				// 7, and alertLevel decays by decayRate until reaching 0 sends the unit to rest.
				if(unit.targetY==0)
				{
					unit.setState(1);
				}
				if(unit.targetY==1)
				{
					if(MathUtil.chance(5))
					{
						unit.setState(7);
						return;
					}
					if(unit.alertLevel>0)
					{
						unit.alertLevel-=unit.decayRate;
						if(unit.alertLevel<=0)
						{
							unit.alertLevel=0;
							unit.setState(6);
							return;
						}
					}
					return;
				}
				else if(unit.targetY==6&&unit.alertLevel<99)
				{
					// Resting refills by regenRate up to 99 and then walks again; e.g. variant 0
					// decays from 99 to 0 in 99 ticks and refills in 33.
					unit.alertLevel+=unit.regenRate;
					if(unit.alertLevel>=99)
					{
						unit.alertLevel=99;
						unit.setState(1);
					}
				}
				return;
			}
			case 1:
			case 7:
			{
				if(unit.alertLevel==100)
				{
					if(unit.inSightRange())
					{
						++unit.stateTimer;
						if(unit.stateTimer>=unit.phase)
						{
							unit.stateTimer=0;
							if(unit.targetY==3)
							{
								return;
							}
							else
							{
								// Variant 1 attacks only from outside the hero box, tracing a path
								// and adding an effect before it enters state 3.
								if(GameCanvas.isOutsideHeroBox(unit.x,unit.y))
								{
									GameCanvas.inHeroRange=true;
									Trajectory.computePath(unit.x,unit.y-20,unit.target.x,unit.target.y-20);
									GameCanvas.addEffect(new Cutscene(GameCanvas.shouleiCartoon,GameCanvas.shouleiFrames,1));
									unit.setState(3);
									unit.stateTimer=0;
									return;
								}
								return;
							}
						}
						return;
					}
					else
					{
						if(unit.idleTicks==5)
						{
							int direction;
							if(Math.abs(unit.x-unit.target.x)>Math.abs(unit.y-unit.target.y))
							{
								if(unit.x>unit.target.x)
								{
									direction=2;
								}
								else
								{
									direction=3;
								}
							}
							else if(unit.y>unit.target.y)
							{
								direction=0;
							}
							else
							{
								direction=1;
							}
							unit.setDirection(direction);
						}
						unit.setState(1);
						return;
					}
				}
				if(unit.inAggroRange())
				{
					unit.alertLevel=100;
					return;
				}
				if(unit.targetY==0)
				{
					unit.setState(1);
				}
				if(unit.targetY==1)
				{
					if(MathUtil.chance(5))
					{
						unit.setState(7);
						return;
					}
					if(unit.alertLevel>0)
					{
						unit.alertLevel-=unit.decayRate;
						if(unit.alertLevel<=0)
						{
							unit.alertLevel=0;
							unit.setState(6);
							return;
						}
					}
					return;
				}
				else if(unit.targetY==6&&unit.alertLevel<99)
				{
					unit.alertLevel+=unit.regenRate;
					if(unit.alertLevel>=99)
					{
						unit.alertLevel=99;
						unit.setState(1);
					}
				}
				return;
			}
			case 2:
			case 8:
			{
				// Variant 2 has no attack timer: once alerted it stays in its charge state,
				// re-facing after five wall-free ticks, and deals damage on contact in move.
				if(unit.alertLevel!=100)
				{
					if(unit.inAggroRange())
					{
						unit.alertLevel=100;
						return;
					}
				}
				else
				{
					if(unit.idleTicks==5)
					{
						int direction;
						if(Math.abs(unit.x-unit.target.x)>Math.abs(unit.y-unit.target.y))
						{
							if(unit.x>unit.target.x)
							{
								direction=2;
							}
							else
							{
								direction=3;
							}
						}
						else if(unit.y>unit.target.y)
						{
							direction=0;
						}
						else
						{
							direction=1;
						}
						unit.setDirection(direction);
					}
					unit.setState(2);
					return;
				}
				if(unit.targetY==0)
				{
					unit.setState(1);
				}
				// Variant 2 patrols without the random state 7; with decay 3 and regen 1 it rests
				// after 33 walking ticks and needs 99 ticks to recover.
				if(unit.targetY==1)
				{
					if(unit.alertLevel>0)
					{
						unit.alertLevel-=unit.decayRate;
						if(unit.alertLevel<=0)
						{
							unit.alertLevel=0;
							unit.setState(6);
							return;
						}
					}
					return;
				}
				else if(unit.targetY==6&&unit.alertLevel<99)
				{
					unit.alertLevel+=unit.regenRate;
					if(unit.alertLevel>=99)
					{
						unit.alertLevel=99;
						unit.setState(1);
					}
				}
				return;
			}
		}
	}

	/**
	 * Applies a movement step, then in order: map limits, item pickups, wall push-out, patrol
	 * bounds for calm units, and contact damage for variant 2.
	 */
	private void move(int dx,int dy)
	{
		this.x+=dx;
		this.y+=dy;
		this.x=((this.x<0)?0:this.x);
		
		if(this.x<0)
		{
			this.x=0;
			this.setDirection(MathUtil.randomInt(0,3));
		}
		
		// At a map edge the unit is pinned and picks a random direction.
		if(this.x>Camera.mapCols*Camera.tileWidth-this.hitWidth)
		{
			this.x=Camera.mapCols*Camera.tileWidth-this.hitWidth;
			this.setDirection(MathUtil.randomInt(0,3));
		}
		
		if(this.y<0)
		{
			this.y=0;
			this.setDirection(MathUtil.randomInt(0,3));
		}
		
		if(this.y>Camera.mapRows*Camera.tileHeight)
		{
			this.y=Camera.mapRows*Camera.tileHeight;
			this.setDirection(MathUtil.randomInt(0,3));
		}
		
		Unit unit=this;
		if(!GameCanvas.medkitList.isEmpty())
		{
			// Loops backward so that removeElementAt does not skip the next item.
			for(int index=GameCanvas.medkitList.size()-1;index>=0;--index)
			{
				unit.hitTarget=(Monster)GameCanvas.medkitList.elementAt(index);
				// Tests the unit's 30x20 box above its feet against the item's box shrunk by 4 on
				// each side.
				if(MathUtil.intersects(unit.x-15,unit.y-20,30,20,unit.hitTarget.x+4,unit.hitTarget.y-((SizedSprite)unit.hitTarget).height+4,((SizedSprite)unit.hitTarget).width-8,((SizedSprite)unit.hitTarget).height-8))
				{
					// Touching an item calls onEvent(100) on this unit, sets the item to state 1
					// and removes it from the list.
					unit.onEvent(100);
					unit.hitTarget.setState(1);
					GameCanvas.medkitList.removeElementAt(index);
				}
			}
		}
		unit=this;
		// Collision checks run only when boxCount(0) is nonzero.
		unit.hitIndex=unit.boxCount(0);
		if(unit.hitIndex!=0)
		{
			unit.getBox(0,0,unit.hitBox);
			// The first box read fixes hitWidth and hitHeight for the rest of the unit's life.
			if(unit.hitWidth==-1)
			{
				unit.hitWidth=unit.hitBox[2];
				unit.hitHeight=unit.hitBox[3];
			}
			// On a wall hit, the unit is placed just beyond the Camera rectangle edge on the side
			// it was moving into, and idleTicks restarts.
			if(Camera.checkZone(unit.hitBox[0],unit.hitBox[1],unit.hitBox[2],unit.hitBox[3],0))
			{
				unit.idleTicks=0;
				switch(unit.targetX)
				{
					case 0:
					{
						unit.y=Camera.rectY+Camera.rectH+unit.hitBox[3]+1;
						// Alerted units other than kind 1 turn toward the target; the others turn
						// 0 to 2, 1 to 3, 2 to 1 and 3 to 0.
						if(unit.alertLevel==100&&unit.kind!=1)
						{
							unit.turnAround();
						}
						else
						{
							unit.setDirection(2);
						}
						break;
					}
					case 1:
					{
						unit.y=Camera.rectY-1;
						if(unit.alertLevel==100&&unit.kind!=1)
						{
							unit.turnAround();
						}
						else
						{
							unit.setDirection(3);
						}
						break;
					}
					case 2:
					{
						unit.x=Camera.rectX+Camera.rectW+unit.hitBox[2]/2+1;
						if(unit.alertLevel==100&&unit.kind!=1)
						{
							unit.turnAround();
						}
						else
						{
							unit.setDirection(1);
						}
						break;
					}
					case 3:
					{
						unit.x=Camera.rectX-unit.hitBox[2]/2-1;
						if(unit.alertLevel==100&&unit.kind!=1)
						{
							unit.turnAround();
						}
						else
						{
							unit.setDirection(0);
						}
						break;
					}
				}
			}
			// Calm units turn at the patrol rectangle's edges: starting downward they go down,
			// right, up and left, then repeat around its border.
			if(unit.alertLevel!=100)
			{
				switch(unit.targetX)
				{
					case 0:
					{
						if(unit.y<unit.bounds[1])
						{
							unit.y=unit.bounds[1];
							unit.setDirection(2);
						}
						break;
					}
					case 1:
					{
						if(unit.y>unit.bounds[3])
						{
							unit.y=unit.bounds[3];
							unit.setDirection(3);
						}
						break;
					}
					case 2:
					{
						if(unit.x<unit.bounds[0])
						{
							unit.x=unit.bounds[0];
							unit.setDirection(1);
						}
						break;
					}
					case 3:
					{
						if(unit.x>unit.bounds[2])
						{
							unit.x=unit.bounds[2];
							unit.setDirection(0);
						}
						break;
					}
				}
			}
		}
		// Variant 2 touching the target's box (30x40 above its feet) deals 50 to the target and
		// 100 to itself, unless it is already hit, dying or gone.
		if(unit.kind%3==2)
		{
			if(unit.targetY!=4&&unit.targetY!=5&&unit.targetY!=9&&unit.target.testRect(1,unit.x-15,unit.y-40,30,40))
			{
				unit.target.onEvent(50);
				unit.onEvent(100);
			}
		}
	}

	/**
	 * Applies damage, ignored while GameCanvas.checkA0() is true or in states 4, 5 and 9, so one
	 * hit animation absorbs further hits. It alerts this unit, wakes kinds 3 to 5, and unless
	 * resting alerts other entities within 150 pixels on each axis.
	 */
	public final void onEvent(int damage)
	{
		Object nothing=null;
		if(GameCanvas.checkA0())
		{
			return;
		}
		
		if(this.targetY==4||this.targetY==5||this.targetY==9)
		{
			return;
		}
		this.alertLevel=100;
		if(this.kind>2&&this.kind<6)
		{
			this.kind-=3;
		}
		if(this.targetY!=6)
		{
			// alert everything standing nearby
			int index=0;
			while(index<GameCanvas.entityCount)
			{
				if(GameCanvas.entities[index]!=this&&GameCanvas.entities[index]!=this.target&&MathUtil.intersects(this.x-150,this.y-20-150,300,300,GameCanvas.entities[index].x,GameCanvas.entities[index].y-20,1,1))
				{
					GameCanvas.entities[index].alertLevel=100;
					
					if(GameCanvas.entities[index].kind>2&&GameCanvas.entities[index].kind<6)
					{
						GameCanvas.entities[index].kind-=3;
					}
				}
				++index;
			}
		}
		// duration is the health read by the bar; update sends the unit to dying when the hit
		// animation ends with duration at 0 or below.
		this.duration-=damage;
		this.setState(4);
	}

	/**
	 * A hit point inside the 30x30 body box above the feet deals 20, or 5 to variant 2, plus 30
	 * when strong; e.g. a strong hit on variant 0 deals 50. A miss inside the sight square still
	 * alerts a calm unit.
	 */
	public final void checkHit(int hitX,int hitY,boolean strong)
	{
		this.hitOffset=(strong?30:0);
		
		if(MathUtil.intersects(this.x-15,this.y-30,30,30,hitX,hitY,1,1))
		{
			if(this.kind%3==2)
			{
				this.onEvent(5+this.hitOffset);
				return;
			}
			this.onEvent(20+this.hitOffset);
			return;
		}
		else if(this.alertLevel!=100)
		{
			Unit unit=this;
			unit.boxX=unit.x-unit.lifetime/2;
			unit.boxY=unit.y-20-unit.lifetime/2;
			if(MathUtil.intersects(unit.boxX,unit.boxY,unit.lifetime,unit.lifetime,hitX,hitY,1,1))
			{
				this.alertLevel=100;
			}
		}
	}

	/**
	 * Sets the shared trace step once, when the class loads.
	 */
	static
	{
		Unit.stepSize=10;
	}
}
