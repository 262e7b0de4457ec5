/*
 * Simulates one player on a top-down pitch: position, facing, velocity, jump height and a simple
 * AI. Each step first runs timers, a jump, a knockdown or a dash; otherwise playOutfield or
 * playKeeper presses direction keys. steer turns those keys into a facing and a target velocity,
 * which step then approaches and integrates into 9-bit fixed-point coordinates. The keys array is
 * the shared channel: applyKeys, moveTowards and the AI set entries, and steer, reset, takeBall,
 * followBall and playOutfield clear the eight direction entries, so setup must allocate it first.
 * The statics mode, targetKey, turnTolerance and holdTime are shared by every instance.
 */
import java.util.Random;

public class Critter {
	/**
	 * Shared by every critter and selects placement, AI and movement branches; playOutfield's
	 * state machine and startDash work only in mode 0.
	 */
	public static int mode;
	
	/**
	 * Direction 0..7 that steer may not turn far from, or -1 for none; written by prepareSetPiece,
	 * followBall and playKeeper.
	 */
	public static int targetKey;
	/**
	 * Largest allowed ring distance, in direction steps, between facing and targetKey.
	 */
	public static int turnTolerance;
	
	/**
	 * True for slots 10 and 21; switches the AI to playKeeper and changes reach, animation and
	 * ball-holding rules.
	 */
	public boolean keeper;
	/**
	 * Milliseconds until the next playOutfield decision; actionDelay is the length last chosen.
	 */
	public int actionTimer;
	public int actionDelay;
	/**
	 * Rectangle last passed to moveTowards; the AI checks whether the center has entered it before
	 * choosing a new target.
	 */
	public int zoneX;
	public int zoneY;
	public int zoneWidth;
	public int zoneHeight;
	public boolean visible;
	
	public static Random rand = new Random(System.currentTimeMillis());
	
	
	/**
	 * Folds nine inputs into axis keys: any of 0, 1 or 7 sets up (0), otherwise any of 3, 4 or 5
	 * sets down (4); any of 1, 2 or 3 sets right (2), otherwise 5, 6 or 7 sets left (6). Entries
	 * are only set, never cleared, so steer must consume them.
	 */
	public void applyKeys(boolean[] k) {
		if (!k[0] && !k[1] && !k[7]) {
			if (k[4] || k[3] || k[5]) keys[4] = true;
		} else {
			keys[0] = true;
		}
		if (!k[2] && !k[3] && !k[1]) {
			if (k[6] || k[5] || k[7]) keys[6] = true;
		} else {
			keys[2] = true;
		}
		if (k[8]) {
			keys[8] = true;
		}
	}
	/**
	 * Enters state 1 and gives outfield slots a 600 target toward negative Y for side 0 or
	 * positive Y for side 1, cancelled in modes 1 and 2; keepers keep their targets. Key 8 is not
	 * cleared.
	 */
	public void reset(){
		runState = 1;
		this.actionTimer = 500;
		this.actionDelay = 200;
		if (this.slot != 10 && this.slot != 21) {
			this.acceleration = 154;
			this.targetVelocityX = 0;
			if (this.getSide()==0) {
				this.targetVelocityY = -600;
				this.facing = 0;
			} else {
				this.targetVelocityY = 600;
				this.facing = 4;
			}
			if (mode == 2 || mode == 1) {
				this.targetVelocityY = 0;
			}
		} 
		for (int i = 0 ; i < 8 ; i++) keys[i] = false;
	}
	public static int holdTime = 0; 
	/**
	 * A keeper pickup only restarts the shared hold timer. An outfielder not dashing turns via
	 * goalDirection and sets a 600 target along that facing; GameView cos and sin take facing
	 * shifted up 6 bits, the product is shifted down 10, and Y is negated because up is negative
	 * Y.
	 */
	public void takeBall(int previousOwner) {
		if (keeper) holdTime = 0;
		else if (dashTime == 0) {
			acceleration = 154;
			this.facing = goalDirection();
			this.targetVelocityX = 600 * GameView.cos(facing<<6) >> 10;
			this.targetVelocityY = -600 * GameView.sin(facing<<6) >> 10;
			
			// A settled ball with no previous owner is shot on at once from this critter's center,
			// with a hop and ball height 30 when it was above 15.
			if (Ball.settled && previousOwner == -1) {
				if (Ball.height > 15) {
					Ball.shootStraight(facing, 1080);
					this.jumpSpeed = 720;
					Ball.height = 30;
				} else Ball.shootStraight(facing, 1080);
				Ball.posX = this.centerX();
				Ball.posXFixed = Ball.posX << 9;
				Ball.posY = this.centerY();
				Ball.posYFixed = Ball.posY << 9;
			}
		}
		
		for (int i = 0 ; i < 8 ; i++) keys[i] = false;
	}
	public boolean[] keys;
	public int downTime;
	
	/**
	 * With no key pressed both targets stay as they were, so motion continues. Diagonals use 424
	 * and acceleration 108, about 600 and 154 divided by the square root of two, so diagonal speed
	 * matches straight speed.
	 */
	public void steer() {
		int dx = 0;
		int dy = 0;
		int oldFacing = facing;
		int oldTargetX = targetVelocityX;
		int oldTargetY = targetVelocityY;
		boolean diagonal = (keys[0] || keys[4]) && (keys[2] || keys[6]);
		int speed;
		if (diagonal) {
			acceleration = 108;
			speed = 424;
		} else {
			acceleration = 154;
			speed = 600;
		}
		if (keys[0]) {
			dy = -speed;
			facing = 0;
		} else if (keys[4]) {
			dy = speed;
			facing = 4;
		}
		if (keys[2]) {
			dx = speed;
			facing = 2;
		} else if (keys[6]) {
			dx = -speed;
			facing = 6;
		}
		// Up/right gives 1, down/right 3, down/left 5, up/left 7, between the straight directions
		// 0, 2, 4 and 6.
		if (diagonal) {
			if (keys[0]) {
				if (keys[2]) facing = 1;
				else facing = 7;
			} else if (keys[2]) facing = 3;
			else facing = 5;
		}
		if (dx != 0) {
			targetVelocityX = dx;
			if (dy == 0) targetVelocityY = 0;
		}
		if (dy != 0) {
			targetVelocityY = dy;
			if (dx == 0) targetVelocityX = 0;
		}
		// refuse turns that stray too far from the imposed direction
		if (runState == 6 && targetKey != -1 || keeper && Ball.holder == slot) {
			// Ring distance on eight directions: facing 7 against key 0 gives 7, folded to 1. Past
			// the tolerance, facing and both targets revert to their values from before this call.
			int turn = Math.abs(facing - targetKey);
			if (turn > 4) turn = 8 - turn;
			if (turn > turnTolerance) {
				facing = oldFacing;
				targetVelocityX = oldTargetX;
				targetVelocityY = oldTargetY;
			}
		}
		for (int i = 0 ; i < 8 ; i++) keys[i] = false;
	}
	
	/**
	 * step counts this down for 2000 ms and skips all movement meanwhile.
	 */
	public void knockDown() {
		downTime = 2000;
	}
	
	public int goalDirection() {
		// Horizontal offset to x 272 over the vertical distance to the goal line, doubled and
		// clamped to -2..2, bends the facing. Example: side 0, center (172, 220): 2*100/200 = 1,
		// so (8+1)&7 = 1, up and right; side 1 mirrors with 4 - aim.
		int aim = 2 * (272 - this.centerX()) / Math.abs(20 + this.getSide() * 764 - this.centerY());
		if (aim < -2) aim = -2;
		if (aim > 2) aim = 2;
		if (this.getSide() == 0) return 8 + aim & 7;
		return 4 - aim & 7;
	}
	/**
	 * Places the critter for a set piece: freezes it, fixes the allowed direction and tolerance
	 * for steer, and resets holdTime.
	 */
	public void prepareSetPiece(int key, int tolerance, boolean moveToSpot) {
		runState = 6;
		this.velocityX = 0;
		this.targetVelocityX = 0;
		this.velocityY = 0;
		this.targetVelocityY = 0;
		holdTime = 0;
		targetKey = key;
		turnTolerance = tolerance;
		// The body is placed so its center (x+13, y+7) lands on the ball's target spot; mode 3
		// puts center x at 272 instead.
		if (moveToSpot) {
			if (Critter.mode==3) {
				this.x = 259;
				this.y = this.homeY + this.homeHeight/2;
			} else {
				this.x = Ball.targetX - 13;
				this.y = Ball.targetY - 7;
			}
			this.fixedX = this.x<<9;
			this.fixedY = this.y<<9;
		}
		
		// With no imposed direction, mode 12 faces the goal instead.
		if (key != -1) this.facing = key;
		else if (mode == 12) this.facing = goalDirection();
		
		Ball.charge = 0;
	}
	
	public boolean ballMovingAway() {
		int dx = this.centerX() - Ball.posX;
		int dy = this.centerY() - Ball.posY;
		// True only while the ball is free with duration over 1000 and each velocity component is
		// zero or has the same sign as the offset from the ball to this critter's center.
		return Ball.holder == -1 && Ball.duration > 1000 && Ball.velocityX * dx >= 0 && Ball.velocityY * dy >= 0; 
	}
	
	/**
	 * First updates runState, then clears keys and presses new ones for that state. Outside mode
	 * 0, states other than 1 and 6 become 7 for side 0 in modes 4 and 8 and side 1 in modes 5 and
	 * 9, else 0; mode 14 leaves the state alone.
	 */
	public void playOutfield(Critter[] players, int receiver, int level) {
		int previousState = runState;
		
		if (mode != 0) {
			if (mode != 14 && runState != 6 && runState != 1) {
				if (((mode == 4 || mode == 8) && this.getSide() == 0) ||
							((mode == 5 || mode == 9) && this.getSide() == 1)) {
					runState = 7;
					if (fixedJump == 0 && jumpSpeed == 0) {
						jumpSpeed = 720;
					}
				} else { 
					runState = 0;
				}
			}
		} else if (runState == 4) {
			if (Ball.holder != slot) runState = 0;
		} else if (Ball.holder == slot){
			runState = 4;
		} else if (runState == 1) {
			if (!ballMovingAway()) runState = 2;
		} else if (chasing) runState = 2;
		else if (runState == 0) {
			if (!this.isAtHome()) runState = 3;
		} else if (runState == 2) {
			if (!chasing) {
				if (this.isAtHome()) runState = 0;
				else runState = 3;
			}
		} else if (runState == 3) if (this.isAtHome()) runState = 0;
		
		// level divides random bounds below, so the clamp keeps it above zero; at 1000,
		// random(4000/level) is random(4), a one-in-four chance per decision.
		if (level < 1) level = 1;
		else if (level > 1000) level = 1000;
		
		for (int i = 0 ; i < 8 ; i++) keys[i] = false;
		
		// Walks left until x reaches 272 + 20*(index-5), 172 for index 0 and 372 for index 10,
		// then stops and faces by side.
		if (mode == 14) {
			int index = this.slot;
			if (index > 10) index -= 11;
			int limit = 272 + 20 * (index - 5);
			
			if (x < limit) {
				x = limit;
				this.velocityX = 0;
				this.targetVelocityX = 0;
				this.velocityY = 0;
				this.targetVelocityY = 0;
				this.facing = 4*this.getSide();
			} else keys[6] = true;
		} else {
			switch (runState) {
				case 0:
					// A new wander point inside home is picked on entering the state or once the
					// previous point is reached; otherwise the stored zone is pursued again.
					if (previousState != runState || this.isInCenter(zoneX, this.zoneY, this.zoneWidth, this.zoneHeight)) moveToPoint(this.homeX+random(this.homeWidth), this.homeY+random(this.homeHeight));
					else moveTowards(zoneX, this.zoneY, this.zoneWidth, this.zoneHeight);
					break;
				case 2:
					moveToPoint(Ball.posX, Ball.posY);
					if (GameView.distance(Ball.posX-this.centerX(),Ball.posY-this.centerY()) < 78 && GameView.isInDirection(this.centerX(),this.centerY(),this.facing,Ball.posX,Ball.posY) && random((4000)/level) == 0) startDash(1500);
					break;
				case 3:
					// homeWidth*random(2)>>1 is 0 or half the width, so the target is one of four
					// quarter-size cells of home.
					if (previousState != runState || this.isInCenter(zoneX, this.zoneY, this.zoneWidth, this.zoneHeight)) moveTowards(this.homeX+(this.homeWidth*random(2)>>1), this.homeY+(this.homeHeight*random(2)>>1), (this.homeWidth>>1), (this.homeHeight>>1));
					else moveTowards(zoneX, this.zoneY, this.zoneWidth, this.zoneHeight);
					break;
				case 4:
					// A pass goes only to a receiver within 168 horizontally.
					if (receiver != -1 && random(4000/level) ==0 && Math.abs(players[receiver].x - this.x) < 168) Ball.aimAt(players[receiver], mode);
					else if (angleTooWide()) {
						if (this.getSide() == 1) moveToPoint(272, 674);
						else moveToPoint(272, 130);
					} else {
						int goalX = 234;
						int goalY;
						
						if (this.getSide() == 1) goalY = 779;
						else goalY = 25;
						int xx = zoneX;
						int yy = this.zoneY;
						int ww = this.zoneWidth;
						int hh = this.zoneHeight;
						moveTowards(goalX, goalY, 75, 1);
						// The zone was saved before moveTowards overwrote it with the goal box, so
						// the equality test passes only when the previous decision already headed
						// for goal. The shot chance rises as f falls.
						int f = distanceToGoal();
						// shoot only when close enough and the zone did not change
						if (f < 241 &&random((2000*f/241)/level) ==0 && xx == zoneX && yy == this.zoneY && ww == zoneWidth && hh == this.zoneHeight) {
							// Power is 2160 times 3..10 over 10, so 648 to 2160.
							f = (2160*(3 + random(8))/10);
							Ball.shootStraight(facing, f);
						}
					}
					break;
				case 6:
					// Set-piece takers wait over 1000 ms of shared hold time; other modes leave
					// release to step's 5000 ms rule.
					if (holdTime > 1000) {
						if (mode == 7) {
							if (receiver != -1 && random(3000/level)==0) Ball.aimAt(players[receiver], mode);
						} else if (mode == 1 || mode == 2) {
							if (random(3000/level)==0) {
								if (receiver == -1) Ball.shootStraight(facing, 2160);
								else Ball.aimAt(players[receiver], mode); 
							}
						} 
					}
					break;
			}
		}
	}
	
	/**
	 * True when the center lies outside x 234..309 by more than its vertical distance to the line
	 * at 40 or 764, past 45 degrees. Example: center x 134 at distance 50 gives 100 > 50.
	 */
	public boolean angleTooWide() {
		int crouch = this.getSide() == 1 ? 764 : 40;
		int a = Math.abs(crouch - this.centerY());
		if (234 - this.centerX() > a) return true;
		return this.centerX() - 309 > a;
	}
	
	public int distanceToGoal() {
		int goalY;
		
		if (this.getSide() == 1) goalY = 779;
		else goalY = 25;
		return GameView.distance(272-this.centerX(),goalY-this.centerY());
		
	}
	
	/**
	 * A keeper stops, faces 0 and sets the shared targetKey 0 with tolerance 1, which every
	 * critter's steer then sees; others chase unless in state 1 or holding the ball.
	 */
	public void followBall() {
		for (int i = 0 ; i < 8 ; i++) keys[i] = false;
		if (keeper) {
			this.targetVelocityX = 0;
			this.targetVelocityY = 0;
			this.facing = 0;
			targetKey = 0;
			turnTolerance = 1;
		} else if (runState != 1 && Ball.holder != slot) {
			moveToPoint(Ball.posX, Ball.posY);
		}
	}
	
	/**
	 * Presses at most one horizontal and one vertical key to bring the center into [vx, vx+w] by
	 * [vy, vy+h]; an axis already inside gets no key. Keys are not cleared here; steer does that.
	 */
	public void moveTowards(int vx, int vy, int w, int h) {
		int cx = this.centerX();
		int cy = this.centerY();
		
		if (cx < vx) keys[2] = true;
		else if (cx > vx + w) keys[6] = true;
		
		if (cy < vy) keys[4] = true;
		else if (cy > vy + h) keys[0] = true;
		zoneX = vx;
		this.zoneY = vy;
		zoneWidth = w;
		this.zoneHeight = h;
		
		
	}
	
	
	/**
	 * State 5 is a dive lasting until the jump lands, then 2. In modes 0 and 3 a keeper not
	 * holding goes for the ball only within 42 vertically and 150 horizontally of home's middle
	 * with no teammate holding it; holding gives 4, anything else 0.
	 */
	public void playKeeper(Critter[] players, int receiver, int level) {
		int previousState = runState;
		
		if (runState == 5) {
			if (fixedJump == 0 && jumpSpeed <= 0) {
				this.velocityX = 0;
				this.velocityY = 0;
				this.targetVelocityX = 0;
				this.targetVelocityY = 0;
				runState = 2;
			}
		} else if (mode == 0 || mode == 3) {
			int other = Ball.holder;
			if (slot != other) {
				int loc = this.homeX + (this.homeWidth >> 1);
				int locY = this.homeY + (this.homeHeight >> 1);
				int distanceX = Math.abs(loc - Ball.posX);
				if (Math.abs(locY - Ball.posY) < 42 && distanceX < 150) {
					if (Ball.holder != -1 && players[Ball.holder].getSide() == this.getSide()) runState = 0;
					else runState = 2;
				} else {
					runState = 0;
				}
			} else runState = 4;
		} else runState = 0;
		
		switch (runState) {
			case 0:
				if (previousState != runState) moveToPoint(this.homeX+(this.homeWidth>>1), this.homeY+(this.homeHeight>>1));
				else if (!this.isInCenter(zoneX, zoneY, zoneWidth, zoneHeight)) moveTowards(zoneX, zoneY, zoneWidth, zoneHeight);
				else {
					this.targetVelocityX = 0;
					this.targetVelocityY = 0;
				}
				break;
			case 2:
				// A held or nearly spent ball (duration under 500) is simply chased.
				if (Ball.holder != -1 || Ball.duration < 500) {
					moveToPoint(Ball.posX, Ball.posY);
					break;
				}
				int ex=-1, ey=-1;
				
				// dx and dy are the ball's remaining travel: velocity scaled by duration over
				// totalDuration.
				int dx = Ball.duration*Ball.velocityX/Ball.totalDuration;
				int dy = Ball.duration*Ball.velocityY/Ball.totalDuration;
				ey = Ball.posY-this.centerY();
				// Only when not cooling down and the ball is on the far side moving toward the
				// keeper's line.
				if (this.cooldown == 0 && ((this.getSide() == 0 && dy > 0 && ey < 0) || (this.getSide() == 1 && dy < 0 && ey > 0))) {
					// f is the part of the remaining travel needed to cover ey, in 14-bit fixed
					// point where 16384 is all of it.
					int f = (Math.abs(ey)<<14)/Math.abs(dy);
					
					if (f<1000) {
						// where the ball will cross our line
						ex = Ball.posX + ((f*dx)>>14);
						ex -= this.centerX();
						
						// Example: ey = -20, dy = 400 gives f = 819; a crossing 10 to the side
						// gives velocityX = (10<<14)/819 = 200.
						if (Math.abs(ex)<37) {
							// Lateral speed needed to reach the crossing point, limited to ±1200,
							// then a dive with jumpSpeed 1440.
							this.velocityX = (ex<<14) / f;
							if (this.velocityX > 1200) this.velocityX =1200;
							else if (this.velocityX < -1200) this.velocityX = -1200;
							this.targetVelocityX = this.velocityX;
							this.velocityY = 0;
							this.targetVelocityY = 0;
							this.jumpSpeed = 1440;
							runState = 5;
						} else moveToPoint(Ball.posX, Ball.posY);
					} else moveToPoint(Ball.posX, Ball.posY);
				} else moveToPoint(Ball.posX, Ball.posY);
				break;
			case 4:
				// Only a side 1 keeper locks facing 4 and may clear the ball here; a side 0 keeper
				// waits for step's 5000 ms rule.
				if (this.getSide() == 1) {
					this.facing = 4;
					targetKey = 4;
					turnTolerance = 1;
					if (random((3000)/level)==0) {
						if (receiver == -1) Ball.shootStraight(facing, 2160);
						else Ball.aimAt(players[receiver], mode);
					}
				}
				break;
		}
	}
	public int cardTimer;
	
	/**
	 * step clears the count when the display ends only if it has reached 2.
	 */
	public void giveCard() {
		this.cardTimer = 2000;
		this.cardCount++;
	}
		
	/**
	 * Order matters: a jump, knockdown, state 8 or dash each end the tick early, so AI and walking
	 * run only when none is active. playKeeper is handed dt in its level parameter.
	 */
	public void step(int dt, boolean aiControlled, Critter[] players, int receiver, int level) {
		// A second card (red) resets the count once its 2000 ms display runs out.
		if (this.cardTimer > 0){
			this.cardTimer -= dt;
			if (this.cardTimer <= 0) {
				this.cardTimer = 0;
				if (this.cardCount >= 2) this.cardCount = 0;
			}
		}
		if (this.fixedJump > 0 || this.jumpSpeed > 0) {
			// A jump is a vertical bounce in 9-bit fixed point: jumpSpeed lifts fixedJump and
			// gravity (156 per 32 ms) pulls it down; jumpHeight is the height in pixels.
			this.fixedJump += (dt*this.jumpSpeed)>>5;
			this.jumpHeight = this.fixedJump>>9;
			
			jumpSpeed -= (156*dt)>>5;
			// A diving keeper also moves by its velocity and gets cooldown 2000, which blocks a
			// new dive in playKeeper.
			if (this.keeper && this.runState == 5) {
				fixedX += (dt*velocityX)>>5;
				fixedY += (dt*velocityY)>>5;
				x = fixedX >> 9;
				y = fixedY >> 9;
				this.cooldown = 2000;
				this.checkBounds();
			}
			// Landing clears motion and jump; state 7 relaunches at 720, so it keeps bouncing.
			if (fixedJump <= 0 && this.jumpSpeed < 0) {
				this.velocityX = 0;
				this.velocityY = 0;
				this.targetVelocityX = 0;
				this.targetVelocityY = 0;
				this.jumpHeight = 0;
				this.fixedJump = 0;
				this.jumpSpeed = 0;
				if (this.runState == 7) this.jumpSpeed = 720;
				dashTime = 0;
			}
			return;
		}
		if (this.downTime > 0) {
			this.downTime -= dt;
			if (this.downTime <= 0) {
				this.downTime = 0;
				dashTime = 0;
				this.velocityX = 0;
				this.velocityY = 0;
			}
			return;
		}
		if (runState == 8) return;
		if (dashTime > 0) {
			// A dash with no target presses the facing key so steer points it that way.
			if (targetVelocityX == 0 && targetVelocityY == 0) {
				for (int i = 0 ; i < 8 ; i++) keys[i] = false;
				keys[facing] = true;
				this.steer();
			}
			// During a dash velocity decays linearly with dashTime: at 1500 ms it is twice the
			// target speed, at 750 ms equal to it, at 0 it stops.
			this.velocityX = (targetVelocityX<<1)*dashTime/1500;
			this.velocityY = (targetVelocityY<<1)*dashTime/1500;
			
			fixedX += (dt * this.velocityX)>>5;
			fixedY += (dt * this.velocityY)>>5;
			this.x = fixedX >> 9;
			this.y = fixedY >> 9;
			this.checkBounds();
			dashTime -= dt;
			
			if (dashTime < 0) {
				dashTime = 0;
			}
			return;
		}
		// Per-tick velocity step: acceleration 154 at dt 32 gives 154, so 0 to 600 takes four
		// ticks, the last clamped.
		int k = (acceleration*dt)>>5;

		if (this.cooldown > 0) {
			this.cooldown -= dt;
			if (this.cooldown < 0) this.cooldown = 0;
		}
		
		// A ball held over 5000 ms in a set piece or by a keeper is released, except in mode 13;
		// in mode 2 a side 0 taker shoots along targetKey.
		if (Ball.holder == this.slot && (this.runState == 6 || this.keeper) && mode != 13 && holdTime > 5000) {
			if (receiver == -1) {
				int t = this.facing;
				if (mode == 2 && this.getSide() == 0) t = targetKey;
				Ball.shootStraight(t, 2160);
			}
			else Ball.aimAt(players[receiver], mode);
		} else if (aiControlled) {
			if (this.keeper) playKeeper(players, receiver, dt);
			else {
				if (actionTimer > 0) actionTimer -= dt;
				if (actionTimer <= 0) {
					// elapsed is used as the difficulty level passed to playOutfield, capped at 2000;
					// playOutfield clamps it again to 1..1000.
					int elapsed = actionDelay - actionTimer;
					if (elapsed > 2000) elapsed = 2000;
					playOutfield(players, receiver, elapsed);
					// Next delay is 50 plus up to (10-level)*500 ms; at level 10 or above random
					// returns 0. Mode 14 leaves actionTimer at or below zero, so it decides every
					// tick.
					actionDelay = 50 + random(((10- level))*500);
					if (mode != 14) actionTimer = actionDelay;
				}
			}
		}
		if (mode!=6&&mode!=7) this.steer();
		// A keeper holding the ball, and modes 12 and 13, stand still; otherwise velocity
		// approaches the target except in state 6 or modes 6 and 7, with mode 14 always moving.
		if (keeper && Ball.holder == this.slot || mode == 12 || mode == 13) {
			this.targetVelocityX = 0;
			this.targetVelocityY = 0;
			velocityX = 0;
			velocityY = 0;
		} else if (runState != 6 && mode != 6 && mode != 7 || mode == 14) {
			
			if (targetVelocityX != velocityX) {
				if (targetVelocityX < velocityX) {
						velocityX -= k;
						if (targetVelocityX > velocityX) velocityX = targetVelocityX;
				} else {
						velocityX += k;
						if (targetVelocityX < velocityX) velocityX = targetVelocityX;
				}	
			}
			if (targetVelocityY != velocityY) {
				if (targetVelocityY < velocityY) {
					velocityY -= k;
					if (targetVelocityY > velocityY) velocityY = targetVelocityY;
				} else {
					velocityY += k;
					if (targetVelocityY < velocityY) velocityY = targetVelocityY;
				}	
			}
		}
		if (velocityX != 0 || velocityY != 0) {
			this.walkTime += dt;
			if (this.walkTime >= 700) this.walkTime -= 700;
		}
		// A human-controlled critter not holding the ball moves 1.2 times as far per tick.
		if (aiControlled || slot == Ball.holder) {
			fixedX += (dt*velocityX)>>5;
			fixedY += (dt*velocityY)>>5;
			this.x = fixedX >> 9;
			this.y = fixedY >> 9;
		} else {
			fixedX += (12*dt*velocityX/10)>>5;
			fixedY += (12*dt*velocityY/10)>>5;
			this.x = fixedX >> 9;
			this.y = fixedY >> 9;
		}
		this.checkBounds();
	}
	
	/**
	 * Keeps the center within x 20..524 and y 40..764 by snapping x to 7 or 511 and y to 33 or
	 * 757, resyncing fixed coordinates; mode 14 is exempt.
	 */
	public void checkBounds() {
		if (mode != 14) {
			if (this.x+13 < 20) {
				this.x = 7;
				fixedX = x << 9;
			} else if (this.x+13 > 524) {
				this.x = 511;
				fixedX = x << 9;
			}
			if (this.y+7 < 40) {
				this.y = 40-7;
				fixedY = y << 9;
			} else if (this.y+7 > 764) {
				this.y = 757;
				fixedY = y << 9;
			}
		}
	}
	
	/**
	 * Ignored while dashing, in the air, or outside mode 0.
	 */
	public void startDash(int t) {
		if (this.dashTime == 0 && fixedJump == 0 && jumpSpeed == 0 && mode == 0)this.dashTime = t;
	}
	
	public boolean reachesBall(int x, int y, int z, boolean[] k) {
		// Hit when the point lies inside the 26 by 15 body box and height z is low enough;
		// keepers and flagged sides reach higher.
		return y > this.y && y < this.y + 15 && x > this.x && x < this.x+26 && Ball.holder != 10 && Ball.holder != 21 &&
				(this.keeper && z < 29||z < 15 || k[this.getSide()] && z < 30);
	}
	
	/**
	 * Diving keepers pick 0..4 from horizontal speed beyond ±300 and rising or falling, plus 5 for
	 * side 1.
	 */
	public int frameIndex() {
		if (this.keeper) {
			if (this.runState == 5) {
				int s = 0;
				if (this.velocityX < -300) {
					if (this.jumpSpeed < 0) s = 0;
					else s = 1;
				} else if (this.velocityX > 300) {
					if (this.jumpSpeed < 0) s = 4;
					else s = 3;
				} else {
					s = 2;
				}
				if (this.getSide() == 0) return s;
				else return s+5;
			} else {
				// s = 4*walkTime/700 with 3 folded to 1 gives the cycle 0, 1, 2, 1 over 700 ms,
				// offset by facing*3.
				int s = 4*this.walkTime/700;
				if (this.velocityX == 0 && this.velocityY == 0) s = 0;
				if (s >= 3) s -= 2;
				return this.facing*3+s;
			}
		}
		if (this.runState == 6 && mode == 1) {
			int t = 6*5+3;
			if (this.facing == 0) return 0;
			if (this.facing > 0 && this.facing <= 4) return t+this.facing-1;
			return t+3+(8-this.facing)-1;
		}
		if (this.runState == 7) return 6*5+2;
		
		int s = 4*this.walkTime/700;
		if (this.velocityX == 0 && this.velocityY == 0) s = 0;
		if (s >= 3) s -= 2;
		if (this.fixedJump > 0 || this.jumpSpeed > 0) return this.facing*3;
		else if (this.downTime > 0) return 39;
		else if (dashTime > 0) return 20+this.facing+4;
		return this.facing*3+s;
	}
	
	public void setup(int slot, int state) {
		// Slots 0..10 are one team and 11..21 the other; row picks the formation line, with row 10
		// the keeper.
		int row = slot % 11;
		int rows = 4;
		int fieldHeight = 579;
		// margin is 72. Rows 0..2 use columns 1..3 of 5 at y 72, rows 3..6 four columns at 216
		// with double height, rows 7..9 three columns at 506, the keeper column 2 of 5 at 687, 36
		// high.
		int margin = (724 - fieldHeight) / 2;
		keeper = slot == 10 || slot == 21;
		this.runState = state;
		if (row < 3) {
			int cols = 5;
			int col = row + 1;
			int line = 0;
			homeHeight = fieldHeight / rows;
			homeX = 504 * col / cols;
			homeWidth = 504 / cols;
			homeY = margin + line * fieldHeight / rows / 2;
		} else if (row < 7) {
			int cols = 4;
			int col = row - 3;
			int line = 1;
			homeHeight = 2 * fieldHeight / rows;
			homeX = 504 * col / cols;
			homeWidth = 504 / cols;
			homeY = margin + line * fieldHeight / rows;
		} else if (row < 10) {
			int cols = 3;
			int col = row - 7;
			int line = 3;
			homeHeight = fieldHeight / rows;
			homeX = 504 * col / cols;
			homeWidth = 504 / cols;
			homeY = margin + line * fieldHeight / rows;
		} else {
			int cols = 5;
			int col = 2;
			int line = 4;
			homeX = 504 * col / cols;
			homeWidth = 504 / cols;
			homeY = margin + fieldHeight + margin / 2;
			homeHeight = margin / 2;
		}
		// the second team mirrors the first one
		if (slot >= 11) {
			// New top is 724 minus old bottom, so the keeper band 687..723 becomes 1..37.
			homeY = 362 - (homeY + homeHeight - 362);
		}
		homeX += 20;
		homeY += 40;
		this.slot = slot;
		ready = true;
		keys = null;
		keys = new boolean[9];
		active = true;
		this.runState = 0;
		cardCount = 0;
		cardTimer = 0;
		place();
	}
	
	public void place() {
		cardTimer = 0;
		cooldown = 0;
		zoneX = 20;
		zoneY = 40;
		zoneWidth = 504;
		zoneHeight = 724;
		actionTimer = 0;
		actionDelay = 0;
		chasing = false;
		velocityX = 0;
		velocityY = 0;
		jumpSpeed = 0;
		// Centers the 26-wide body; keepers sit at home's bottom edge for side 0 and top edge for
		// side 1.
		x = homeX + (homeWidth - 26 >> 1);
		if (keeper) {
			y = homeY + homeHeight * (1 - getSide()) - 7;
		} else {
			y = homeY + (homeHeight - 15 >> 1);
		}
		jumpHeight = 0;
		downTime = 0;
		// Lines up by index from x 356 in steps of 20 with 0 or 1 of jitter, y shifted by side.
		if (mode == 14) {
			int index = slot;
			if (index > 10) index -= 11;
			x = random(2) + 20 + 336 + 20 * index;
			y = random(2) + 40 + 362 + 36 - getSide() * 724 / 10 - 7;
		} else if (mode == 2) {
			int index = slot;
			if (index > 10) index -= 11;
			if (index < 3) {
				x = 272 + random(100) - 50;
				if (getSide() == 0) {
					y = 76 + random(72);
				} else {
					y = 728 - random(72);
				}
			}
		} else if (mode == 13) {
			if (!keeper) {
				// lastTouch is compared like a slot number; outfielders are pushed past the
				// matching limit.
				if (Ball.lastTouch < 11) {
					int limit = 594;
					if (y > limit) y = limit;
				} else {
					int limit = 210;
					if (y < limit) y = limit;
				}
			}
		} else if (mode == 12) {
			int goalY = 40 + (1 - getSide()) * 724;
			int dx = Ball.targetX - 272;
			int dy = Ball.targetY - goalY;
			int index = slot;
			if (index > 10) index -= 11;
			// keep away from the spot
			while (GameView.distance(Ball.targetX - x, Ball.targetY - y) < 56) {
				x = 20 + random(504);
				y = 40 + random(724);
			}
			if (index < 3 && Ball.lastTouch / 11 == getSide() && Math.abs(dy) < 362 && Math.abs(dy) > 56 && Math.abs(dy) > Math.abs(dx)) {
				if (getSide() == 0) {
					y = Ball.targetY + 56;
				} else {
					y = Ball.targetY - 56;
				}
				x = 272 + dx / 2 + (index - 1) * 20;
				runState = 8;
			}
		} else if (mode == 6 || mode == 7) {
			int index = slot;
			int lines = 3;
			int line = 0;
			if (index > 10) index -= 11;
			if (!keeper) {
				if (index < 3) {
					line = 0;
				} else if (index < 7) {
					line = 1;
				} else if (index < 10) {
					line = 2;
				}
				if (getSide() == 0) {
					if (mode == 6 && (index == 1 || index == 2)) {
						y = 402;
						x = 272 + (index - 1) * 504 / 20 - 13;
					} else {
						y = 436 + 724 * line / lines / 2;
					}
				} else if (mode == 7 && (index == 0 || index == 1)) {
					y = 387;
					x = 272 - (1 - index) * 504 / 20 - 13;
				} else {
					y = 368 - 724 * line / lines / 2 - 15;
				}
			}
		}
		fixedX = x << 9;
		fixedY = y << 9;
		fixedJump = 0;
		dashTime = 0;
		targetVelocityX = 0;
		targetVelocityY = 0;
		// A random walk phase keeps animations out of step.
		walkTime = random(700);
		acceleration = 0;
		if (getSide() == 0) {
			facing = 0;
		} else {
			facing = 4;
		}
	}
	
	public int labelX() {
		return x + 3;
	}
	
	public int labelY() {
		return y - 12;
	}
	
	/**
	 * The body is 26 by 15, so its center is offset 13 and 7.
	 */
	public int centerX() {
		return x + 13;
	}
	
	public int centerY() {
		return y + 7;
	}
	
	public int getSide() {
		if (slot < 11) return 0;
		return 1;
	}
	
	/**
	 * Strict bounds: a center on an edge counts as outside.
	 */
	public boolean isInCenter(int x, int y, int w, int h) {
		int cx = centerX();
		int cy = centerY();
		return cx > x && cx < x + w && cy > y && cy < y + h;
	}
	
	public boolean isAtHome() {
		return isInCenter(homeX, homeY, homeWidth, homeHeight);
	}
	
	/**
	 * 13>>1 is 6, so the box spans x-6 to x+7.
	 */
	public void moveToPoint(int x, int y) {
		int w = 13;
		int h = 7;
		this.moveTowards(x - (w>>1), y - (h>>1), w, h);
	}
	
	public static int random(int bound) {
		if (bound <= 0) return 0;
		// Result is in 0..bound-1; any zero or negative bound gives 0.
		return Math.abs(rand.nextInt() % bound);
	}
	
	public int slot;
	public boolean chasing;
	public boolean ready;
	public boolean active;
	/**
	 * Values used: 0 home, 1 after reset, 2 chase, 3 return, 4 holding, 5 keeper dive, 6 set
	 * piece, 7 bouncing, 8 frozen.
	 */
	public int runState;
	public int x;
	public int y;
	public int velocityX;
	
	public int velocityY;
	public int targetVelocityX;
	public int targetVelocityY;
	public int acceleration;
	/**
	 * 9-bit fixed-point copy of x; each tick adds dt*velocity>>5.
	 */
	public int fixedX;
	public int fixedY;
	public int dashTime;
	public int fixedJump;
	public int jumpSpeed;
	public int walkTime;
	/**
	 * Milliseconds before a keeper may dive again.
	 */
	public int cooldown = 0;
	public int homeX;
	public int homeY;
	public int homeWidth;
	public int homeHeight;
	public int cardCount;
	public int jumpHeight;
	/**
	 * 0..7 clockwise from up in 45-degree steps, matching the key indices.
	 */
	public int facing;
	
}
