/**
 * Holds the state of one ball as static fields and moves it across a field, using fixed-point
 * values with 9 fractional bits. Kicks enter through shootTowards, shootStraight, aimAt or
 * launchTowardPoint, and each of these ends in startFlight, which sets the velocity, the vertical
 * speed (kept in spin) and a flight duration. update is then called each step with the elapsed
 * time. It either pins the ball to its holder or integrates the flight and bounce, then records
 * any exit from the field or entry into a goal mouth in boundaryState, targetX/targetY and
 * lastTouch. turnTo and aimAtGoal bend a flight by setting dirX/dirY, which update adds to the
 * velocity.
 */
public class Ball
{
    public static int charge = 0;
    public static int velocityX = 0;
    public static int velocityY = 0;
    /**
     * Used as the ball's vertical speed. update lowers it by the elapsed time each step and adds
     * it to heightFixed, so a positive value climbs and a negative one falls.
     */
    public static int spin = 0;
    // fixed-point position and height (9 fractional bits)
    public static int posXFixed = 0;
    public static int posYFixed = 0;
    public static int heightFixed = 0;
    public static int posX = 0;
    public static int posY = 0;
    public static int height = 0;
    /**
     * startFlight sets it from the flight duration, and update counts it down to zero.
     */
    public static int cooldown = 0;
    public static int flashTimer = 0;
    /**
     * Index of the character carrying the ball, or -1 while it is loose. update pins the ball to
     * the given position only when this is not -1.
     */
    public static int holder = 0;
    public static int resetTimer = 0;
    public static int lastKicker = 0; // usually which character kicked it last
    public static boolean kicked = false;
    /**
     * 0 while the ball is in play. update sets 1 or 2 for a side exit, 3 to 6 for leaving across
     * an end line (chosen by side), and 7 or 8 for entering the top or bottom goal mouth.
     */
    public static int boundaryState = 0;
    public static int facing = 0;
    public static boolean settled = false;
    public static boolean moving = false;
    public static boolean spinning = false;
    public static boolean sliding = false;
    public static boolean turnPending = false;
    /**
     * Per-step acceleration set by turnTo and cleared by startFlight. update adds (dirX * elapsed)
     * >> 6 to the velocity.
     */
    public static int dirX = 0;
    public static int dirY = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    public static int lastTouch = 0;
    /**
     * Remaining and starting flight time. update scales each move by duration / totalDuration, so
     * the ball slows linearly to a stop.
     */
    public static int duration = 0;
    public static int totalDuration = 0;
    public static int cyclePhase = 0;
    /**
     * Rotation counter for the spin animation, kept in 0..799.
     */
    private static int angle = 0;
    
    /**
     * Places the ball at rest at a pixel position and clears flight, timer and flag state. holder,
     * facing, dirX, dirY, targetX, targetY, lastTouch and totalDuration keep their values.
     */
    public static void setPosition(int x, int y)
    {
        Ball.charge = 0;
        Ball.posX = x;
        Ball.posY = y;
        Ball.height = 0;
        Ball.posXFixed = Ball.posX << 9;
        Ball.posYFixed = Ball.posY << 9;
        Ball.heightFixed = 0;
        Ball.velocityX = 0;
        Ball.velocityY = 0;
        Ball.spin = 0;
        Ball.lastKicker = -1;
        Ball.angle = 0;
        Ball.cyclePhase = 0;
        Ball.kicked = false;
        Ball.resetTimer = 0;
        Ball.boundaryState = 0;
        Ball.turnPending = false;
        Ball.moving = false;
        Ball.sliding = false;
        Ball.settled = false;
        Ball.spinning = false;
        Ball.duration = 0;
        Ball.flashTimer = 0;
        Ball.cooldown = 0;
    }
    
    public static int getFrame() 
    {
    	// Maps the 0..799 rotation counter to frame 0, 1 or 2. For example, angle 400 gives 1200 /
    	// 800 = 1.
    	return (3*angle)/800; 
    }
    
    /**
     * Nudges a flight one facing step toward (272, 764) by comparing slopes scaled by 128. With
     * posX 200, posY 600, velocityX 10 and velocityY 20, the ball slope is 1280 / 20 = 64 and the
     * goal slope is 9216 / 164 = 56, so the ball turns to facing + 1.
     */
    public static void aimAtGoal()
    {
        int goalX = 272;
        int goalY = 764;
        boolean[] dirs = new boolean[8];
        for (int i = 0; i < 8; i++) { dirs[i] = false; }
        
        // Applies only while the ball moves toward larger y and is above y 764, which also keeps
        // both divisors positive.
        if (Ball.velocityY > 0 && goalY - Ball.posY > 0)
        {
            int dx = Ball.velocityX << 7;
            // Subtraction binds tighter than the shift, so this is (goalX - posX) * 128.
            int dy = goalX - Ball.posX << 7;
            int ballAngle = dx / Ball.velocityY;
            int goalAngle = dy / (goalY - Ball.posY);
            
            if (ballAngle > goalAngle)
            {
                Ball.turnTo((Ball.facing + 1) % 8);
            }
            else if (ballAngle < goalAngle)
            {
                // Adding 7 modulo 8 steps the facing back by one without going negative.
                Ball.turnTo((Ball.facing + 7) % 8);
            }
        }
        // Cleared even when no turn was made, so applyInput will not steer this flight afterwards.
        Ball.turnPending = false;
    }
    
    public static void applyInput(boolean[] inputs)
    {
        // Steering is accepted only while turnPending is set and lastKicker is below 11, which
        // includes -1. The first true entry among indexes 0 to 7 gives the direction, so up to
        // eight entries are read.
        if (Ball.turnPending && Ball.lastKicker < 11)
        {
            int targetDir = -1;
            
            if (inputs[0]) targetDir = 0;
            else if (inputs[1]) targetDir = 1;
            else if (inputs[2]) targetDir = 2;
            else if (inputs[3]) targetDir = 3;
            else if (inputs[4]) targetDir = 4;
            else if (inputs[5]) targetDir = 5;
            else if (inputs[6]) targetDir = 6;
            else if (inputs[7]) targetDir = 7;
            
            if (targetDir != -1)
            {
                Ball.turnTo(targetDir);
            }
        }
    }
    
    public static void settle()
    {
        // Turns a moving ball into a settled one. A ball that is not moving is left as it is.
        if (Ball.moving)
        {
            Ball.settled = true;
            Ball.moving = false;
        }
    }
    
    public static void turnTo(int direction)
    {
        // -1 means no direction and leaves everything unchanged.
        if (direction == -1) return;
        
        // A target equal or opposite to the current facing (a difference that is a multiple of 4)
        // does nothing. Otherwise the target moves one step toward the perpendicular. With facing
        // 0, direction 1 gives diff 1 and becomes 2, direction 3 gives diff 3 and becomes 2, and
        // direction 2 stays 2.
        if (Math.abs(direction - Ball.facing) % 4 != 0)
        {
            // Calculate optimal rotation direction
            int diff = (direction - Ball.facing + 8) % 4;
            if (diff == 1) direction++;
            else if (diff == 3) direction--;
            
            // Applied corrected turn
            switch (direction)
            {
                case 0:  Ball.dirY = -44; break;
                case 1:  Ball.dirX = 31; Ball.dirY = -31; break;
                case 2:  Ball.dirX = 44; break;
                case 3:  Ball.dirX = 31; Ball.dirY = 31; break;
                case 4:  Ball.dirY = 44; break;
                case 5:  Ball.dirX = -31; Ball.dirY = 31; break;
                case 6:  Ball.dirX = -44; break;
                case 7:  Ball.dirX = -31; Ball.dirY = -31; break;
                default: break;
            }
            // Cleared only when a turn was applied, so a rejected target leaves steering open.
            Ball.turnPending = false;
        }
    }
        
    /**
     * Even directions get the angle direction × 64, shifted by 16 units according to the field
     * half and the direction. Odd directions go to shootStraight with no offset. The facing is
     * stored and turnPending is set, which allows one later steering turn.
     */
    public static void shootTowards(int direction, int power)
    {
        if ((direction & 1) == 0)
        {
            int kickAngle = direction << 6;
            
            // Offset the angle based on field side
            if (Ball.posX < 272)
            {
                // In the left half, direction 2 adds 16 and any other even direction subtracts 16.
                // The right half mirrors this with direction 6.
                if (direction == 2)
                {
                    kickAngle += 16;
                }
                else
                {
                    kickAngle -= 16;
                }
            }
            else
            {
                // Right side - reverse the offset
                if (direction == 6)
                {
                    kickAngle -= 16;
                }
                else
                {
                    kickAngle += 16;
                }
            }
            
            // With power 2160 this gives lift 1440, speed 1620 + 540 = 2160, and timeout
            // 2160*5000/2160 = 5000.
            int lift = (power * 1440) / 2160;
            // Speed grows by a quarter of the power, and the flight time is the speed scaled by
            // 5000/2160. Power 0 gives speed 1620, lift 0 and time 1620 × 5000 / 2160 = 3750.
            int speed = 1620 + (power >> 2);
            Ball.turnPending = true;
            Ball.facing = direction;
            Ball.launch(kickAngle, speed, lift, (speed * 5000) / 2160);
        }
        else
        {
            Ball.shootStraight(direction, power);
        }
    }
    
    /**
     * Uses the same power-to-speed, lift and flight-time rules as shootTowards, with the angle
     * direction × 64 and no side offset.
     */
    public static void shootStraight(int direction, int power)
    {
        int lift = (power * 1440) / 2160;
        int speed = 1620 + (power >> 2);
        Ball.turnPending = true;
        Ball.facing = direction;
        Ball.launch(direction << 6, speed, lift, (speed * 5000) / 2160);
    }
    
    // launch the ball at an angle
    public static void launch(int angle, int speed, int lift, int timeout)
    {
        // Splits the speed into x and y along the angle. The y part is negated, so angle 0 moves
        // toward smaller y, and the shift by 10 rescales each product.
        int dx = (speed * GameView.sin(angle)) >> 10;
        int dy = (-speed * GameView.cos(angle)) >> 10;
        startFlight(dx, dy, lift, timeout);
    }

    // start simple physics simulation for the ball
    public static void startFlight(int dx, int dy, int spin, int timeout)
    {
        // Every kick path ends here. It makes the current holder the lastKicker, frees the ball
        // (holder -1) and clears the turn acceleration.
        Ball.moving = true;
        Ball.sliding = true;
        Ball.settled = false;
        Ball.spinning = false;
        Ball.dirX = 0;
        Ball.dirY = 0;
        Ball.duration = timeout;
        Ball.totalDuration = timeout;
        Ball.lastKicker = Ball.holder;
        Ball.flashTimer = 0;
        Ball.resetTimer = 1000;
        Ball.velocityX = dx;
        Ball.velocityY = dy;
        Ball.spin = spin;
        Ball.charge = 0;
        Ball.kicked = false;
        Ball.holder = -1;
        
        // Flights longer than 2000 get a cooldown of Critter.random(timeout - 2000), for example
        // Critter.random(1750) for timeout 3750. Shorter flights get none.
        Ball.cooldown = timeout;
        if (Ball.cooldown > 2000) 
        {
            Ball.cooldown = Critter.random(Ball.cooldown - 2000);
        } 
        else 
        {
            Ball.cooldown = 0;
        }
    }
    
    // pass or shoot at a character
    public static void aimAt(Critter target, int passType)
    {
        // Calls target.reset() before reading the target's centre and its targetVelocityY, which
        // is used as the pass speed.
        Ball.turnPending = false;
        target.reset();
        int targetX = target.centerX();
        int targetY = target.centerY();
        int passPower = target.targetVelocityY;
        int timeout = 2160;
        // Pass type 1 scales the value with distance as 4320 × distance / 280, capped at 2160, so
        // a target 70 away gives 1080. Other pass types use 2160.
        if (passType == 1)
        {
            timeout = 4320 * GameView.distance(Ball.posX - targetX, Ball.posY - targetY) / 280;
            if (timeout > 2160)
            {
                timeout = 2160;
            }
        }
        // In launchTowardPoint, the timeout argument sets the length of the velocity vector, and
        // 3800 becomes the flight duration passed to startFlight.
        Ball.launchTowardPoint(targetX, targetY, passPower, timeout, 3800, true);
    }

    // launch ball toward a point
    public static void launchTowardPoint(int x, int y, int speed, int timeout, int angularSpeed, boolean spin)
    {
        // timeout must be nonzero because it divides ySpeed. angVel is two thirds of timeout, and
        // ySpeed = 4 × speed × dist / timeout / 3 is added to the target y as a lead.
        int angVel = (timeout * 1440) / 2160;
        int dist = GameView.distance(Ball.posX - x, Ball.posY - y);
        int ySpeed = (4 * speed * dist) / timeout / 3;
        
        // The target y is kept in 40..764 before the lead is added, so the lead can carry the aim
        // past that range.
        if (y < 40)
        {
            y = 40;
        }
        else if (y > 764)
        {
            y = 764;
        }

        int deltaX = x - Ball.posX;
        int deltaY = y + ySpeed - Ball.posY;
        int velX = timeout;
        int velY = timeout;
        int angle;

        // With spin, targets closer than 93 get no lift and farther ones get dist × angVel / 280;
        // for example, dist 140 and timeout 2160 give 140 × 1440 / 280 = 720. Without spin, the
        // lift is half of angVel.
        if (spin)
        {
            if (dist < 93)
            {
                angle = 0;
            }
            else 
            {
                angle = (dist * angVel) / 280;
            }
        }
        else
        {
            angle = angVel >> 1;
        }

        // Shifting by 5 keeps precision before the startFlight call rescales the vector to length
        // timeout.
        int velocityX = deltaX << 5;
        int velocityY = deltaY << 5;
        int scalar = GameView.distance(velocityX, velocityY);
        
        // Aiming at the ball's own position gives a zero length. Setting it to 1 avoids division
        // by zero and yields zero velocity.
        if (scalar == 0)
        {
            scalar = 1;
        }

        Ball.startFlight((velocityX * timeout) / scalar, (velocityY * timeout) / scalar, angle, angularSpeed);
    }
    
    /**
     * Stores the point clamped to x 22..522 and y 42..762.
     */
    public static void clampTarget(int x, int y)
    {
        if (x < 22)
        {
            Ball.targetX = 22;
        }
        else if (x > 522)
        {
            Ball.targetX = 522;
        }
        else
        {
            Ball.targetX = x;
        }
        
        if (y < 42)
        {
            Ball.targetY = 42;
        }
        else if (y > 762)
        {
            Ball.targetY = 762;
        }
        else
        {
            Ball.targetY = y;
        }
    }
    
    // advance the ball by elapsed ticks; while a holder is set, place it at the given position
    public static void update(int elapsed, int dx, int dy, int offsetY, int offset, int height, boolean spinning)
    {
        // While held, the ball sits at (dx, dy) with height offsetY, pushed by offset and height
        // scaled by 15 / (1000 + wobble). wobble rises from 0 to 1000 and back over the 2000-long
        // cyclePhase, so an offset of 1000 moves the ball 15 at wobble 0 and 7 at wobble 1000.
        if (Ball.holder != -1)
        {
            int wobble = Ball.cyclePhase;
            if (wobble > 1000)
            {
                wobble = 2000 - wobble;
            }
            Ball.posX = dx;
            Ball.posY = dy;
            Ball.height = offsetY;
            Ball.posX += (15 * offset) / (1000 + wobble);
            Ball.posY += (15 * height) / (1000 + wobble);
            // The fixed-point values are rebuilt from the pixel position, so a later flight starts
            // from here.
            Ball.posXFixed = Ball.posX << 9;
            Ball.posYFixed = Ball.posY << 9;
            Ball.heightFixed = Ball.height << 9;

            if (spinning)
            {
                Ball.angle += elapsed;
                Ball.cyclePhase += elapsed;
                while (Ball.angle >= 800)
                {
                    Ball.angle -= 800;
                }
                while (Ball.cyclePhase >= 2000)
                {
                    Ball.cyclePhase -= 2000;
                }
            }
            else
            {
                // When not spinning, the cycle resets, so the push uses its largest scale.
                Ball.cyclePhase = 0;
            }
        }
        else
        {
            if (Ball.duration > 0)
            {
                // For a loose ball, the steering acceleration is applied first, then the movement
                // is scaled by duration / totalDuration and shifted >> 5 into the fixed-point
                // position. With elapsed 20 at the start of a flight, the step is 20 × velocity >>
                // 5.
                Ball.velocityX += (Ball.dirX * elapsed) >> 6;
                Ball.velocityY += (Ball.dirY * elapsed) >> 6;
                Ball.posXFixed += (((elapsed * Ball.duration) * Ball.velocityX) / Ball.totalDuration) >> 5;
                Ball.posYFixed += (((elapsed * Ball.duration) * Ball.velocityY) / Ball.totalDuration) >> 5;
                Ball.posX = Ball.posXFixed >> 9;
                Ball.posY = Ball.posYFixed >> 9;

                // Once in a goal state, the ball is kept inside the net on each step.
                if (Ball.boundaryState != 0)
                {
                    Ball.constrainToWall();
                }

                Ball.duration -= elapsed;
                // When time runs out, sideways motion stops, while height and bounce below keep
                // running.
                if (Ball.duration <= 0)
                {
                    Ball.duration = 0;
                    Ball.velocityX = 0;
                    Ball.velocityY = 0;
                }

                // With under 800 left, the motion flags are cleared while the ball keeps gliding
                // to a stop.
                if (Ball.duration < 800)
                {
                    Ball.spinning = false;
                    Ball.settled = false;
                    Ball.moving = false;
                    Ball.sliding = false;
                }
                // Rotation speed follows the remaining time plus the spin, wrapped to 0..799.
                Ball.angle += (Ball.duration * elapsed) / 3000;

                if (Ball.spin != 0)
                {
                    Ball.angle += (elapsed * Math.abs(Ball.spin)) / 1440;
                }
                while (Ball.angle >= 800)
                {
                    Ball.angle -= 800;
                }
            }

            if (Ball.heightFixed != 0 || Ball.spin != 0)
            {
                // (elapsed × 32) >> 5 equals elapsed, so spin drops by the elapsed time each step,
                // acting as gravity.
                Ball.spin -= (elapsed * 32) >> 5;
                Ball.heightFixed += (elapsed * Ball.spin) >> 5;
                Ball.height = Ball.heightFixed >> 9;
                // On reaching the ground, a fall faster than 360 rebounds at two thirds speed
                // (spin -600 becomes 400), and a slower one stops bouncing.
                if (Ball.heightFixed < 0)
                {
                    if (Ball.spin < -360)
                    {
                        Ball.spin = -(Ball.spin << 1) / 3;
                    }
                    else
                    {
                        Ball.spin = 0;
                    }
                    Ball.heightFixed = 0;
                    Ball.height = 0;
                }
            }
        }
        
        // Exit checks run only while boundaryState is 0, so the first exit recorded is kept on
        // later steps.
        if (Ball.boundaryState == 0)
        {
            int destX = -1000;
            int destY = -1000;
            
            // Past the top line, a ball higher than 29 goes out on the half it is in. One outside
            // the posts at x 234..309 goes out on that side (state 3 or 4). One between the posts
            // counts as a goal (state 7) if it is low enough, at least 3 in from each post and not
            // held; otherwise it bounces back off the goal frame.
            if (Ball.posY < 40)
            {
                int lowPoint = 234; // x range between the goal posts
                int highPoint = 309;
                if (Ball.height > 29)
                {
                    if (Ball.posX < 272)
                    {
                        Ball.boundaryState = 3;
                        destX = 20;
                    }
                    else
                    {
                        Ball.boundaryState = 4;
                        destX = 524;
                    }
                }
                else if (Ball.posX < lowPoint)
                {
                    destX = 20;
                    Ball.boundaryState = 3;
                }
                else if (Ball.posX > highPoint)
                {
                    destX = 524;
                    Ball.boundaryState = 4;
                }
                else
                {
                    // inside the goal mouth
                    if (Ball.height <= 26 && Ball.posX <= highPoint - 3 && Ball.posX >= lowPoint + 3)
                    {
                        // A held ball in the mouth leaves boundaryState at 0, so no exit is
                        // recorded.
                        if (Ball.holder == -1)
                        {
                            Ball.boundaryState = 7;
                        }
                    }
                    else
                    {
                        // hit the side of the goal
                        Ball.posY = 42;
                        Ball.posYFixed = Ball.posY << 9;
                        Ball.velocityY = -Ball.velocityY;
                    }
                }
                // In the bounce case, boundaryState stays 0, so this destY is not stored.
                destY = 40;
            }
            else if (Ball.posY > 764)
            {
                // The bottom line mirrors the top, with states 5, 6 and 8, and a bounce places the
                // ball at y 762.
                int leftGoalPost = 234;
                int rightGoalPost = 309;
                if (Ball.height > 29)
                {
                    if (Ball.posX < 272)
                    {
                        destX = 20;
                        Ball.boundaryState = 5;
                    }
                    else
                    {
                        destX = 524;
                        Ball.boundaryState = 6;
                    }
                }
                else if (Ball.posX < 234)
                {
                    destX = 20;
                    Ball.boundaryState = 5;
                }
                else if (Ball.posX > 309)
                {
                    destX = 524;
                    Ball.boundaryState = 6;
                }
                // inside the goal mouth
                else
                {
                    if (Ball.height <= 26 && Ball.posX <= rightGoalPost - 3 && Ball.posX >= leftGoalPost + 3)
                    {
                        if (Ball.holder == -1)
                        {
                            Ball.boundaryState = 8;
                        }
                    }
                    else
                    {
                        // hit the side of the goal
                        Ball.posY = 762;
                        Ball.posYFixed = Ball.posY << 9;
                        Ball.velocityY = -Ball.velocityY;
                    }
                }
                destY = 764;
            }
            else if (Ball.posX < 20)
            {
                // Side lines record state 1 or 2, with the target on the side line at the current
                // y.
                destX = 20;
                destY = Ball.posY;
                Ball.boundaryState = 1;
            }
            else if (Ball.posX > 524)
            {
                destX = 524;
                destY = Ball.posY;
                Ball.boundaryState = 2;
            }
            
            if (Ball.boundaryState != 0)
            {
                // The target is clamped slightly inside the field, so destX 20 becomes 22.
                // lastTouch takes the holder if there is one, otherwise the last kicker.
                Ball.clampTarget(destX, destY);
                if (Ball.holder != -1)
                {
                    Ball.lastTouch = Ball.holder;
                }
                else
                {
                    Ball.lastTouch = Ball.lastKicker;
                }
            }
        }
        
        // The three timers count down by elapsed and stop at zero.
        if (Ball.resetTimer > 0)
        {
            Ball.resetTimer -= elapsed;
            if (Ball.resetTimer < 0)
            {
                Ball.resetTimer = 0;
            }
        }
        
        if (Ball.cooldown > 0)
        {
            Ball.cooldown -= elapsed;
            if (Ball.cooldown < 0)
            {
                Ball.cooldown = 0;
            }
        }
        
        if (Ball.flashTimer > 0)
        {
            Ball.flashTimer -= elapsed;
            if (Ball.flashTimer < 0)
            {
                Ball.flashTimer = 0;
            }
        }
    }
    
    /**
     * For a goal state (7 top, 8 bottom), keeps the ball in the net: x stays within 238..306,
     * height is capped at 29 with spin stopped, and y goes no more than 7 past the goal line.
     * Touching an x or y limit ends the flight by setting duration to 0. Other states are ignored.
     */
    public static void constrainToWall()
    {
        if (Ball.boundaryState == 7 || Ball.boundaryState == 8)
        {
            int extraMargin = 7; // how far the ball may go past the goal line
            int min = 238;
            int max = 306;
            int boundaryY = 40;
            
            if (Ball.posX < min)
            {
                Ball.posX = min;
                Ball.duration = 0;
            }
            else if (Ball.posX > max)
            {
                Ball.posX = max;
                Ball.duration = 0;
            }
            
            if (Ball.height > 29)
            {
                Ball.height = 29;
                Ball.spin = 0;
            }
            
            if (Ball.boundaryState == 7)
            {
                if (Ball.posY < boundaryY - extraMargin)
                {
                    Ball.posY = boundaryY - extraMargin;
                    Ball.duration = 0;
                }
            }
            else if (Ball.posY > 764 + extraMargin)
            {
                Ball.posY = 764 + extraMargin;
                Ball.duration = 0;
            }
            
            // The fixed-point values are rebuilt from the clamped pixels, which drops the
            // fraction.
            Ball.posXFixed = Ball.posX << 9;
            Ball.posYFixed = Ball.posY << 9;
            Ball.heightFixed = Ball.height << 9;
        }
    }
}
