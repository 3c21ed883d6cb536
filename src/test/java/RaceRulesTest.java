/*
 * Calls MainCanvas's race logic, private methods included, by name and argument count through
 * Phone.invoke on the test class loader. @Before reuses RaceCarTest's straight road, links each
 * waypoint to the next with 9 wrapping to 0, marks every waypoint of both lines free with -1, and
 * lines up six stopped cars with car 0 as the player. The tests then check laps and clocks, the
 * finish, wrong-way warnings, switching lines when blocked, places, and tile surfaces.
 */
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MainCanvas's race rules, on the test class loader: no resources needed. */
public class RaceRulesTest {
    static Object run(String name, Object... args) throws Exception {
        // Phone.invoke takes the first method getDeclaredMethods returns with this name and
        // argument count, so the argument count is what tells same-named methods apart.
        return Phone.invoke(MainCanvas.class, name, args);
    }

    @Before
    public void sixCarsOnTwoLines() throws Exception {
        new RaceCarTest().straightRoad();
        // switchTo gives the next waypoint of each waypoint, 9 wrapping to 0; the second line
        // shares the same array.
        MainCanvas.switchTo = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
        MainCanvas.switchTo2 = MainCanvas.switchTo;
        MainCanvas.occupants = new int[10];
        MainCanvas.occupants2 = new int[10];
        // -1 means no car on that waypoint; the tests store car indices here to block a line.
        Arrays.fill(MainCanvas.occupants, -1);
        Arrays.fill(MainCanvas.occupants2, -1);
        MainCanvas.coches = new RaceCar[6];
        for (int i = 0; i < 6; i++) {
            MainCanvas.coches[i] = RaceCarTest.car(0);
            MainCanvas.coches[i].hitX = 10000;
            MainCanvas.coches[i].lapsDone = 1;
        }
        MainCanvas.player = MainCanvas.coches[0];
        // orden runs on the fresh grid, after which getPos reports the player, car 0, in place 6.
        run("orden");
    }

    static void at(RaceCar car, int waypoint) {
        // Puts both the car's position and its hit point exactly on a waypoint of the first line.
        car.hitX = car.posX = MainCanvas.posicionesX[waypoint];
        car.hitY = car.posY = MainCanvas.posicionesY[waypoint];
    }

    @Test
    public void waypointOneCountsALapAndTheFirstStartsEveryClock() throws Exception {
        // timersStarted is static and shared by every car, so it is cleared before the first
        // waypoint is passed.
        RaceCar.timersStarted = false;
        RaceCar car = MainCanvas.coches[3];
        // Two calls at waypoint 1 give car 3 lap 1 and lastPathIndex 2 and start the clocks,
        // checked here on car 5, which passed no waypoint.
        run("addNewPos", car, 1);
        run("addNewPos", car, 1);
        assertEquals(1, car.lap);
        assertEquals(2, car.lastPathIndex);
        assertTrue(RaceCar.timersStarted);
        assertTrue(MainCanvas.coches[5].startMillis > 0);

        // At lap 4 comprobar_fin marks the player finished and zeroes finishFrames from 30, while
        // car 3 at lap 1 stays unfinished.
        MainCanvas.player.lap = 4;
        MainCanvas.finishFrames = 30;
        run("comprobar_fin");
        assertTrue("the player has finished", MainCanvas.player.finished);
        assertEquals(0, MainCanvas.finishFrames);
        assertFalse(car.finished);
    }

    @Test
    public void playerCountsLapsForwardAndIsWarnedDrivingTheWrongWay() throws Exception {
        RaceCar player = MainCanvas.player;
        player.lap = 1;
        player.pathIndex = 0;
        // At waypoint 0 with pathIndex 0 the update moves pathIndex to 1 and raises both lapsDone
        // and lap from 1 to 2.
        at(player, 0);
        run("actualizarPosicion");
        assertEquals(1, player.pathIndex);
        assertEquals(2, player.lapsDone);
        assertEquals(2, player.lap);

        // From pathIndex 8, stepping back through waypoints 6, 5, 4 and 3 leaves wrongWay false,
        // and only the step to 2 sets it.
        player.pathIndex = 8;
        for (int waypoint = 6; waypoint >= 2; waypoint--) {
            assertFalse(MainCanvas.wrongWay);
            at(player, waypoint);
            run("actualizarPosicion");
        }
        assertTrue("wrong way", MainCanvas.wrongWay);
        // One step forward, to waypoint 4, clears the warning.
        at(player, 4);
        run("actualizarPosicion");
        assertFalse(MainCanvas.wrongWay);
    }

    @Test
    public void aCarBlockedOnItsLineSwitchesToTheOtherOrGoesOn() throws Exception {
        RaceCar car = MainCanvas.coches[1];
        car.pathIndex = 2;
        at(car, 2);
        MainCanvas.occupants[3] = 4;
        run("colocar", 1);
        assertEquals("switched", 1, car.line);
        assertEquals(3, car.pathIndex);
        assertEquals(1, MainCanvas.occupants2[3]);

        RaceCar other = MainCanvas.coches[2];
        other.pathIndex = 5;
        at(other, 5);
        MainCanvas.occupants[6] = 4;
        MainCanvas.occupants2[6] = 3;
        run("colocar", 2);
        assertEquals("stays on its line", 0, other.line);
        assertEquals(6, other.pathIndex);
    }

    @Test
    public void placesFollowLapsAndWaypoints() throws Exception {
        // Before any lap the player is 6th; with lap 1, each colocarId raises it one place, so
        // five calls take it from 6 to 1.
        assertEquals("starts last", 6, run("getPos", 0));
        MainCanvas.player.lap = 1;
        run("colocarId");
        assertEquals("one place a frame", 5, run("getPos", 0));
        for (int i = 0; i < 4; i++) {
            run("colocarId");
        }
        assertEquals(1, run("getPos", 0));
    }

    @Test
    public void tilesGiveTheirSurface() {
        // A single row of four tiles: x 10, 40, 70 and 100 land in tiles 0 to 3, and y 29 still
        // falls in row 0.
        MainCanvas.tiles = new short[][]{{5, 0, 99, 2}};
        assertEquals("road", 1, MainCanvas.surfaceAt(10, 10));
        assertEquals("kerb", 2, MainCanvas.surfaceAt(40, 10));
        assertEquals("sand", 4, MainCanvas.surfaceAt(70, 10));
        assertEquals("wall", 8, MainCanvas.surfaceAt(100, 29));
    }
}
