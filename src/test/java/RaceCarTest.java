/*
 * Runs RaceCar against MainCanvas's static track data set in @Before: two straight lines of ten
 * waypoints, at y 60 and y 90, over an 8 by 24 map of one tile value. Each test builds cars at
 * (90,60), drives them through key handling, movement, collisions, angle and time formatting, and
 * checks gear, speed, state, position and text.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** RaceCar's rules, on the test class loader: no resources needed. */
public class RaceCarTest {
    /**
     * Tile values painted over the whole map; RaceRulesTest reads the same values through
     * surfaceAt as road, kerb, sand and wall.
     */
    static final int ROAD = 5, KERB = 0, SAND = 99, WALL = 2;

    @Before
    public void straightRoad() {
        // Waypoints every 60 units along x, so waypoint 1 is at (90,60), where car() builds each
        // car.
        MainCanvas.posicionesX = new int[]{30, 90, 150, 210, 270, 330, 390, 450, 510, 570};
        MainCanvas.posicionesY = new int[]{60, 60, 60, 60, 60, 60, 60, 60, 60, 60};
        // The second line shares the x values and lies 30 units further along y.
        MainCanvas.posicionesX2 = MainCanvas.posicionesX;
        MainCanvas.posicionesY2 = new int[]{90, 90, 90, 90, 90, 90, 90, 90, 90, 90};
        paint(ROAD);
    }

    static void paint(int tile) {
        // A fresh 8-row, 24-column array, so each call leaves the whole map on one surface.
        MainCanvas.tiles = new short[8][24];
        for (short[] row : MainCanvas.tiles) {
            java.util.Arrays.fill(row, (short) tile);
        }
    }

    static RaceCar car(int speed) {
        RaceCar car = new RaceCar(90, 60, 1, 0, null, 0);
        // Speed is set after construction so each test chooses its own starting speed.
        car.speed = speed;
        return car;
    }

    @Test
    public void speedRisesToTheGearsTopSpeedThenShiftsUpAndBrakes() {
        RaceCar car = car(0);
        // Eleven presses of key 1 reach 50 and two more reach 60; the press after that sets
        // atRevLimit instead.
        for (int i = 0; i < 11; i++) {
            car.handleKey(1);
        }
        assertEquals(50, car.speed);
        assertFalse(car.atRevLimit);
        car.handleKey(1);
        car.handleKey(1);
        assertEquals(60, car.speed);
        car.handleKey(1);
        assertTrue("at first gear's top speed", car.atRevLimit);
        // Key 2 shifts up to gear 1 (gears count from 0), which clears the limit; at 80 in that
        // gear revPercent reads 50.
        car.handleKey(2);
        assertEquals(1, car.gear);
        assertFalse(car.atRevLimit);
        car.speed = 80;
        assertEquals(50, car.revPercent());
        // Key 0 brakes from 80 to 65 and then to 50; at 50 the next press drops to gear 0 and
        // leaves speed at 50.
        car.handleKey(0);
        assertEquals("second gear brakes by 15", 65, car.speed);
        car.handleKey(0);
        assertEquals(50, car.speed);
        car.handleKey(0);
        assertEquals("shifts down instead", 0, car.gear);
        assertEquals(50, car.speed);
    }

    @Test
    public void surfacesMakeTheCarSpinCrashOrWait() {
        // Sand at speed 90 sets state 1, and after speed is set to 0 on road, advance sets state
        // back to 0.
        paint(SAND);
        RaceCar car = car(90);
        car.advance();
        assertEquals("spins on sand", 1, car.state);
        car.speed = 0;
        paint(ROAD);
        car.advance();
        assertEquals("back on the road", 0, car.state);

        paint(KERB);
        // On a kerb at speed 150, advance sets state 3.
        car.speed = 150;
        car.advance();
        assertEquals("crashes on a kerb", 3, car.state);

        paint(WALL);
        // Against a wall at 130 the car gets state 2, keeps its x and drops to speed 0.
        car = car(130);
        int x = car.posX;
        car.advance();
        assertEquals("bashed", 2, car.state);
        assertEquals("stopped at the wall", x, car.posX);
        assertEquals(0, car.speed);

        // On plain road at speed 100 the car ends in state 4 at x 105, 15 past waypoint 1's x of
        // 90.
        car = car(100);
        car.advance();
        assertEquals("waits at the last waypoint", 4, car.state);
        assertEquals(MainCanvas.posicionesX[1] + 15, car.posX);
    }

    @Test
    public void carsThatTouchSpinOrCrash() {
        // At 200 against 100 both cars get state 1 and both leave at 150, which is (200 + 100) /
        // 2.
        RaceCar a = car(200), b = car(100);
        a.collideWith(b);
        assertEquals(1, a.state);
        assertEquals(1, b.state);
        assertEquals(150, a.speed);
        assertEquals(150, b.speed);

        // At 100 and 90 both cars get state 3 instead of spinning.
        a = car(100);
        b = car(90);
        a.collideWith(b);
        assertEquals(3, a.state);
        assertEquals(3, b.state);
    }

    @Test
    public void atan2DegreesByQuadrant() {
        // The arguments are dx then dy with y growing downward: (10,-10) gives 45, (0,10) gives
        // 270, and (100,5) still reads 0.
        assertEquals(0, RaceCar.atan2Degrees(10, 0));
        assertEquals("right, slightly up", 0, RaceCar.atan2Degrees(100, 5));
        assertEquals(45, RaceCar.atan2Degrees(10, -10));
        assertEquals(90, RaceCar.atan2Degrees(0, -10));
        assertEquals(135, RaceCar.atan2Degrees(-10, -10));
        assertEquals(180, RaceCar.atan2Degrees(-10, 0));
        assertEquals(225, RaceCar.atan2Degrees(-10, 10));
        assertEquals(270, RaceCar.atan2Degrees(0, 10));
        assertEquals(315, RaceCar.atan2Degrees(10, 10));
    }

    @Test
    public void formatTimeAddsTheRestOfTheRaceOnceForCarsStillRacing() {
        RaceCar car = car(0);
        // 83456 ms shows as 1:23:4: 1 minute, 23 seconds and 4 tenths.
        car.elapsedMillis = 83456;
        assertEquals("1:23:4", car.formatTime(false));
        car.lap = 2;
        // At lap 2 and waypoint 5, formatTime(true) adds 65000 ms, turning 1:23:4 into 2:28:4; a
        // second call returns the same text rather than adding again.
        car.pathIndex = 5;
        assertEquals("5 waypoints and a lap to go", "2:28:4", car.formatTime(true));
        assertEquals("2:28:4", car.formatTime(true));
    }
}
