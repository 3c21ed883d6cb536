/*
 * Simulates one race car: geared speed, headings in 15-degree steps, movement on screen, state
 * changes driven by the surface under it, contact with other cars, lap timing and drawing. Each
 * tick, advance moves the car along heading by about speed/20 pixels. It then samples surface
 * flags from MainCanvas.surfaceAt at four probe points of the current frame and lets
 * checkTransitions move between ACTIVE, OUT_OF_CONTROL, BASHED, CRASHED and PITSTOP. handleKey and
 * turn change speed, gear and heading only in the states that allow it. render sets frame, which
 * the next advance probes with, and drives the spin and pit-stop counters.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceCar
{
    int index;
    
    //timer
    public long elapsedMillis, startMillis;
    private int minutes, seconds, tenths;
    public boolean finished;
    
    // Car info
    static boolean timersStarted = false;
    /**
     * Per-gear tables for gears 0..5: accelSteps[gear] is added once every accelDelays[gear]+1
     * accelerate calls, topSpeeds[gear] caps the gear, and brakeSteps[gear] is removed per brake.
     */
    private static final int[] accelDelays = {1, 2, 2, 3, 4, 4};
    private static final int[] accelSteps = {10, 6, 5, 5, 3, 1};
    private static final int[] topSpeeds = {60, 100, 150, 180, 210, 240};
    private static final int[] brakeSteps = {18, 15, 12, 10, 8, 5};
    boolean atRevLimit = false;
    int speed = 0;
    int gear;
    int counter = 0;
    
    //Steering
    private static final int[] turnRates = {3, 5, 5, 4, 3, 2};
    /**
     * Degrees 0..359, measured clockwise on screen because y grows downward: 0 moves right, 90
     * moves down, 270 moves up.
     */
    int heading;
    /**
     * Copied from heading when a spin starts; render rotates it, and setState copies it back into
     * heading when the spin ends.
     */
    int savedHeading;
    boolean turnedLeft = true;
    
    // Clipping info
    int posX, posY, boundsRight, boundsBottom;
    /**
     * Probe 1 of the current frame; overlaps and nearestIndex measure from here.
     */
    int hitX, hitY;
    
    //collision probe x offsets, one row per sprite frame
    static final short[][] probeDx = {
		{7, 34, 34, 6},
		{7, 35, 32, 5},
		{12, 36, 29, 4},
		{16, 36, 25, 5},
		{20, 35, 22, 7},
		{24, 33, 18, 9},
		{29, 29, 13, 13},
		{32, 24, 10, 18},
		{37, 24, 10, 24},
		{39, 19, 8, 29},
		{39, 14, 7, 32},
		{38, 10, 7, 35},
		{36, 8, 9, 36},
		{36, 8, 11, 38},
		{33, 8, 13, 38},
		{27, 7, 18, 36},
		{25, 8, 21, 37},
		{18, 10, 24, 33},
		{14, 14, 29, 29},
		{11, 20, 35, 26},
		{6, 23, 35, 19},
		{6, 24, 35, 15},
		{3, 29, 37, 10},
		{5, 33, 35, 7}
	},
    //collision probe y offsets, one row per sprite frame
			probeDy = {
		{11, 11, 24, 24},
		{10, 15, 25, 22},
		{9, 17, 26, 18},
		{8, 21, 28, 15},
		{8, 23, 28, 13},
		{7, 25, 28, 11},
		{10, 28, 28, 10},
		{10, 28, 25, 7},
		{13, 28, 23, 8},
		{15, 28, 21, 8},
		{18, 28, 18, 9},
		{22, 25, 15, 11},
		{24, 24, 13, 21},
		{24, 22, 12, 13},
		{26, 18, 9, 16},
		{28, 15, 8, 20},
		{27, 13, 7, 21},
		{28, 10, 8, 25},
		{27, 9, 9, 27},
		{25, 7, 10, 28},
		{21, 7, 13, 28},
		{19, 6, 14, 27},
		{15, 7, 17, 25},
		{11, 9, 20, 23}
	};
    
    //state
    int state = 0;
    private int waitTicks = 0;
    private static final int ACTIVE = 0;
    private static final int OUT_OF_CONTROL = 1;
    private static final int BASHED = 2;
    private static final int CRASHED = 3;
    static final int PITSTOP = 4;
    
    //collision 
    int collisionFlags = 0; 
    
    //path following
    public int pathIndex;  
    public int lastPathIndex;
    public int line;	 
    public int lastLine;
    public int lapsDone;      
    public int lap;
    int idleTicks = 20; 
    
    //rendering
    int frameTicks = 0;
    SpriteSheet sprite;     
    /**
     * Set only by render, so the probes in advance use the frame from the last draw.
     */
    int frame = 0;
    
    public final void advance()
    {
    	int oldX = posX, oldY = posY;
        
        // sin and cos come back scaled by 1e6, so each axis moves speed/20 pixels times the unit
        // vector, truncated: heading 0 at speed 240 adds 12 to posX, and speed 19 moves nothing.
        posX += (cosScaled(heading) * speed) / 20000000;
        posY += (sinScaled(heading) * speed) / 20000000;
        
        sampleCollisions();
        
        checkTransitions();
                
        // Bit 8 is still set only if the car is or has just become BASHED, since the PITSTOP entry
        // clears it after moving the car, so the move is undone in front of the obstacle.
        if ((collisionFlags & 8) != 0) {
            posX = oldX;
            posY = oldY;
        }
                
        boundsRight  = posX + 30;  
        boundsBottom = posY + 30;  
        
        hitX = posX + probeDx[frame][1]; 
        hitY = posY + probeDy[frame][1];
        
        collisionFlags = 0;
    }
    
    public final void updateTimer()
    {
    	// Adds only the span since the last call, then moves startMillis forward so no span counts
    	// twice.
    	elapsedMillis += System.currentTimeMillis() - startMillis;
    	startMillis = System.currentTimeMillis();
    }
    
    public final String formatTime(boolean adjust)
	{
    	StringBuffer sb = new StringBuffer();
    	// On the first adjusted call for an unfinished car, adds one second per path node left and
    	// one minute per lap left; setting finished keeps this from being added again.
    	if(!finished && adjust) {
    		elapsedMillis += ((MainCanvas.posicionesX.length-pathIndex)*1000)+((MainCanvas.LAPS_TO_COMPLETE-lap)*1000*60);
    		finished = true;
    	}
    	
    	// Example: 83450 ms gives 1 minute, 23 seconds and 4 tenths, so "1:23:4"; seconds are
    	// zero-padded, minutes are not.
    	minutes = (int)(elapsedMillis/(1000*60));
    	seconds = (int)((elapsedMillis%(1000*60))/1000);
    	tenths = (int)((elapsedMillis%(1000*60))%1000L/100);
    	
    	sb.append(minutes+":");
    	if(seconds < 10) sb.append("0");
    	sb.append(seconds+":");
    	sb.append(tenths);
    	
		return sb.toString();
	}
    
    public final void resetTimer()
	{
		elapsedMillis = 0L;
		startMillis = System.currentTimeMillis();
	}
    
    /**
     * Index wraps every 90 degrees and the branch picks the quadrant: 105 gives index 1, and the
     * second-quadrant branch returns sineTable[5], since sin 75 equals sin 105. Angles between
     * table steps snap to an entry.
     */
    private static int sinScaled(int angle) {
        int index = (angle / 15) % 6;  
        if (angle < 90) return sineTable[index];  
        if (angle < 180) return sineTable[6 - index];  
        if (angle < 270) return -sineTable[index];  
        return -sineTable[6 - index];  
    }
    
    private static int cosScaled(int angle) {
        return sinScaled((90 + angle) % 360);
    }
    
    static final int[] sineTable = {  //sine of 0..90 degrees in 15 degree steps
    	    0,      // sin(0)   * 1e6
    	    258819,  // sin(15)
    	    500000,  // sin(30)
    	    707106,  // sin(45)
    	    866025,  // sin(60)
    	    965925,  // sin(75)
    	    1000000  // sin(90)
    	};
    
    private static int[] angleSteps = {
    		2617994,    // 15 degrees in radians * 1e7
    	    5235988,    // 30 degrees
    	    7853982,    // 45 degrees
    	    10471976,   // 60 degrees
    	    13089970,   // 75 degrees
    	    15707963    // 90 degrees
    };
    
    /**
     * slope is 1000 times |y/x|; the cut points are 1000 times the tangents of 7.5, 22.5, 37.5,
     * 52.5, 67.5 and 82.5 degrees, so the angle rounds to the nearest 15 degrees.
     */
    private static int angleBucket(int slope) {
    	if (slope < 0) slope = -slope;
        if (slope < 130) return 0;
        if (slope < 410) return angleSteps[0];
        if (slope < 760) return angleSteps[1];
        if (slope < 1300) return angleSteps[2];
        if (slope < 2410) return angleSteps[3];
        if (slope < 7500) return angleSteps[4];
        return angleSteps[5];
    }
    
    /**
     * Callers pass y as current y minus target y, so positive y points up. Example: x=10, y=10
     * gives slope 1000, which is 45 degrees; the x>0, y>0 branch returns 360-45=315, which advance
     * moves right and up.
     */
    public static int atan2Degrees(int x, int y) { 
		long result; 
		if (x == 0) { 
			if (y == 0) { 
				result = 0L; 
			} else if (y > 0) { 
				result = 47123889L;   // 3*pi/2 * 1e7
			} else { 
				result = -15707963L;  // -pi/2 * 1e7
			} 
		} else { 
			int angle = angleBucket((y*1000)/x) ;	 
			if (x < 0) { 
				if (y >= 0) { 
					result = (31415926) + angle; 
				} else { 
					result = angle - (31415926); 
				} 
			} else { 
				if (y > 0) { 
					result = (62831852) - angle; 
				} else { 
					result = angle; 
				} 
			} 
		} 
		 
		// Turning radians*1e7 into degrees lands 15-degree multiples just below the value (15
		// degrees gives 14), hence the +1 when the result is not divisible by 5. The abs turns
		// x=-10, y=-10 (-135) into heading 135, left and down.
		long returnVal = (result*180) / (31415926);
		if(returnVal < 0) returnVal *= -1;
		if (returnVal % 5 != 0) returnVal+=1;
		return (int)(returnVal % 360);
	} 
    
    public RaceCar(int startX, int startY, int startIndex, int startLine, SpriteSheet skin, int id)
    {
        sprite = skin;
        // Car and target node get the same +15, -15 offset, so the first heading points from node
        // to node.
        posX = startX + 15;  
        posY = startY - 15;     
        boundsRight  = posX + 30;  
        boundsBottom = posY + 30;  
        
        //follow next node. if atEnd start over
        pathIndex = (startIndex + 1) % MainCanvas.posicionesX.length;
        line = startLine;
        switch(line)
        {
        case 0:
        	heading = atan2Degrees(MainCanvas.posicionesX[pathIndex] + 15 - posX, posY - (MainCanvas.posicionesY[pathIndex] - 15));
        	break;
        case 1:
        	heading = atan2Degrees(MainCanvas.posicionesX2[pathIndex] + 15 - posX, posY - (MainCanvas.posicionesY2[pathIndex] - 15));
        	break;
        }
        	
        
        //stats
        lapsDone = 0;
        lap = 0;
        elapsedMillis = 0; 
        minutes = 0; seconds = 0; tenths = 0;
        finished = false;
        
        this.index = id;
    }
    
    /**
     * Each call either downshifts or slows, never both: gear 2 at speed 90 drops to gear 1 because
     * 90 <= 100, and later calls subtract step, stopping at 0.
     */
    private void brake(int step)
    {
        if (gear > 0 && speed <= topSpeeds[gear - 1]) {
            gear--;
            return;
        }
        if (speed > 0) {
            speed -= step;
            if (speed <= 0) speed = 0;
        }
    }
    
    /**
     * In gear 0 (step 10, delay 1) speed rises by 10 every second call. The cap is checked before
     * adding, so from 96 in gear 1 speed reaches 102.
     */
    private void accelerate(int step, int delay)
    {
        if (speed < topSpeeds[gear]) {
            if (counter >= delay) {
                speed += step;
                counter = 0;
            } else {
                counter++;  
            }
        } else {
            atRevLimit = true;
        }
    }
    
    private void shiftUp()
    {
        if (gear < 5) { gear++; atRevLimit = false; }
    }
    
    /**
     * Keys are 0 brake, 1 accelerate and 2 shift, and they count only while ACTIVE. Spinning or
     * crashed cars brake by a fixed 4 or 8 per call whatever the key; BASHED and PITSTOP ignore
     * keys.
     */
    public final void handleKey(int key)
    {
		switch(state)
		{
		case ACTIVE:
			switch(key)
			{
			case 0:
				brake(brakeSteps[gear]);
				break;
			case 1:
				accelerate(accelSteps[gear], accelDelays[gear]);
				break;
			case 2:
				shiftUp();
				break;
			}
			break;
		case OUT_OF_CONTROL:
			brake(4);
			break;
		case CRASHED:
			brake(8);
			break;
		}
    }
    
    private static int subtractAngle(int angle, int step) {
        int result = angle - step;
        if (result < 0) result += 360;
        return result;
    }
    
    private static int addAngle(int angle, int step) {
        return (angle + step) % 360;
    }
    
    /**
     * Direction 0 lowers heading, which turns left on screen. Turning while above the previous
     * gear's top speed costs 2 speed per call.
     */
    public final void turn(int direction)
    {
    	if (state == OUT_OF_CONTROL || state == BASHED) return;
		switch(direction)
		{
		case 0:
			heading = subtractAngle(heading, turnRates[gear]);
			turnedLeft = true;
			break;
		case 1:
			heading = addAngle(heading, turnRates[gear]);
			turnedLeft = false;
			break;
		}
		if (gear > 0 && speed > topSpeeds[gear - 1])
		{
			speed -= 2;
		}
    }
    
    /**
     * Reads the old state before overwriting it at the end. Leaving OUT_OF_CONTROL copies the
     * rotated savedHeading into heading, so the car keeps the direction it spun to.
     */
    private void setState(int newState) {
        switch (newState) {
            case ACTIVE:
            case CRASHED: 
                if (state == OUT_OF_CONTROL) heading = savedHeading;
                break;

            case OUT_OF_CONTROL: 
                savedHeading = heading;
                break;

            case BASHED: 
                if (state == OUT_OF_CONTROL) heading = savedHeading;
                waitTicks = 0;
                break;

            case PITSTOP: 
                idleTicks = 0;
                frameTicks = 0;
                
                // Puts the car on the node before pathIndex on its line (length-2 when pathIndex
                // is 0) and aims it at pathIndex.
                int checkpoint = (pathIndex==0) ? 
                        MainCanvas.posicionesX.length - 2 : pathIndex - 1;

                   switch (line)
                   {
                   case 0:
                       posX = MainCanvas.posicionesX[checkpoint] + 15;
                       posY = MainCanvas.posicionesY[checkpoint] - 15;
                       heading = atan2Degrees(
                    		   MainCanvas.posicionesX[pathIndex] - posX, posY - (MainCanvas.posicionesY[pathIndex])
                       );
                       break;
                   case 1:
                       posX = MainCanvas.posicionesX2[checkpoint] + 15;
                       posY = MainCanvas.posicionesY2[checkpoint] - 15;
                       heading = atan2Degrees(
                    		   MainCanvas.posicionesX2[pathIndex] - posX, posY - (MainCanvas.posicionesY2[pathIndex])
                       );
                       break;
                   } 
                  
                   collisionFlags &= ~8;
                   break;
            }
        state = newState;
    }
    
    /**
     * Flags are OR-ed, so one probe on a surface is enough to set its bit.
     */
    private void sampleCollisions() {
        int count = probeDx[0].length;
        for (int i = 0; i < count; i++) {
            int px = posX + probeDx[frame][i];
            int py = posY + probeDy[frame][i];

            collisionFlags |= MainCanvas.surfaceAt(px, py);
        }
    }

    private void checkTransitions()
    {
        // Above speed 120 the car becomes BASHED and waits, otherwise it goes straight to the pit;
        // speed and gear drop to zero either way. An already BASHED car is skipped so its wait is
        // not restarted.
        if ((collisionFlags & 8) != 0 && state != BASHED) {
            setState(speed > 120 ? BASHED : PITSTOP);
            speed = 0; gear = 0;
        }
        
        switch(state)
        {
        case ACTIVE:
            // Bit 4 wins over bit 2 and has lower limits: above 80 the car spins and 61..80 it
            // crashes. With only bit 2 set, above 210 it spins and 141..210 it crashes.
            if ((collisionFlags & 4) != 0) {
                if (speed > 80)
                    setState(OUT_OF_CONTROL);
                else if (speed > 60)
                    setState(CRASHED);
            } else if ((collisionFlags & 2) != 0) {
                if (speed > 210)
                    setState(OUT_OF_CONTROL);
                else if (speed > 140)
                    setState(CRASHED);
            }
            break;
        case OUT_OF_CONTROL:
            // Speed falls here only through brake. Once stopped, a bit-1 surface returns the car
            // to ACTIVE; otherwise it becomes CRASHED.
            if (speed <= 0)
            {
            	setState((collisionFlags & 1) != 0 ? ACTIVE : CRASHED);
            }
            break;
        case BASHED:
            // setState(BASHED) zeroes waitTicks, so the pit stop starts on the 41st tick.
            if (waitTicks >= 40) setState(PITSTOP);
            else waitTicks++;
            break;
        case CRASHED:
            // Recovers on a bit-1 surface, or once speed is within the limit of the strictest
            // surface touched: 60 with bit 4, otherwise 140 with bit 2.
            if ((collisionFlags & 1) != 0
                || ((collisionFlags & 4) != 0 ? speed <= 60
                    : (collisionFlags & 2) != 0 && speed <= 140)) {
                setState(ACTIVE);
            }
            break;
        case PITSTOP:
            // render raises idleTicks once per two draws, so a stop lasts about 40 draws.
            if (idleTicks >= 20) setState(ACTIVE);
            break;
        }
    }
    
    /**
     * Example: speeds 150 and 90 differ by 60, so both cars spin and leave at 120. With a gap of
     * 40 or less, both crash only if this car is above 80.
     */
    public final void collideWith(RaceCar other)
    {
    	if (state != ACTIVE && other.state != ACTIVE) return;
        
        if (overlaps(other.hitX, other.hitY, 15, 15)) {
            int diff = Math.abs(other.speed - speed);
            if (diff > 40) {
                setState(OUT_OF_CONTROL);
                other.setState(OUT_OF_CONTROL);
                other.speed = speed = (other.speed + speed) / 2;
            } else if (speed > 80) {
                setState(CRASHED);
                other.setState(CRASHED);
            }
        }
    }
    
    /**
     * The point must lie strictly within halfW and halfH of this hit point on both axes.
     */
    public final boolean overlaps(int px, int py, int halfW, int halfH) {
        if (Math.abs(hitX - px) < halfW && Math.abs(hitY - py) < halfH)
        	return true;
            
		else
			return false;
    }
    
    public final int manhattanDistance(int px, int py) {
        return Math.abs(posX - px) + Math.abs(posY - py);
    }
    
    /**
     * Checks six nodes from pathIndex-3 up to, but not including, pathIndex+3, wrapping at the
     * end: with 20 nodes and pathIndex 1 it checks 18, 19, 0, 1, 2 and 3. Ties keep the earlier
     * node.
     */
    public final int nearestIndex(int[] xs, int[] ys) {
		int startIndex = pathIndex-3, stopIndex = (pathIndex+3)%xs.length;
		if(startIndex < 0) startIndex = xs.length + startIndex;
		int closestIndex = startIndex;
		int overallDist = (Math.abs(hitX-xs[startIndex]))+(Math.abs(hitY-ys[startIndex]));
		int nextIndex;
		for (int index = startIndex; (nextIndex = (index+1)%xs.length) != stopIndex; index = nextIndex)
		{
			int thisDist = (Math.abs(hitX-xs[nextIndex]))+(Math.abs(hitY-ys[nextIndex]));
			if(overallDist > thisDist)	{
				overallDist = thisDist;
				closestIndex = nextIndex;
			}
		}
		
		return closestIndex;
	}
    
    /**
     * Gear 2 spans 100..150, so speed 125 gives 50; an early shift can leave speed below the band
     * and give a negative value.
     */
    public final int revPercent()
    {
        int maxSpeed = topSpeeds[gear];
        int minSpeed = (gear == 0) ? 0 : topSpeeds[gear - 1];
        return ((speed - minSpeed) * 100) / (maxSpeed - minSpeed);
    }
    
    public final void render(Graphics g, int x, int y)
	{
		switch(state)
		{
		case ACTIVE:
        case CRASHED:
            // Headings 0..359 give frames 0..23, matching the probe rows.
            frame = heading / 15; 
            break;
        case OUT_OF_CONTROL:
            // The sprite spins while advance still moves the car along heading: 15 degrees per
            // draw at speed 240, 5 at speed 80.
            frame = savedHeading / 15;  
            if (turnedLeft) 
                savedHeading = subtractAngle(savedHeading, (speed * 15) / 240);
            else 
                savedHeading = addAngle(savedHeading, (speed * 15) / 240);
            break;
        case BASHED:
            frame = heading / 15;  
            break;
        case PITSTOP:
            frameTicks += 1;
            frame = heading / 15;  
            
            // every other tick the car is not drawn, so it blinks
            if (frameTicks % 2 == 0) {
                idleTicks += 1;
                return;
            }
            break;
        }
		sprite.drawFrame(g, frame, x, y, 0, 0);
	}
}
