import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Trajectory.computePath, the throw arc, needs no MIDP host.
 */
public class TrajectoryTest {

    @Test
    public void nothingIsComputedOutOfTheHerosRange() {
        GameCanvas.inHeroRange = false;
        Trajectory.pathLength = 7;
        // Out of range the path is untouched, so the preset length 7 proves nothing was written.
        Trajectory.computePath(0, 100, 60, 40);
        assertEquals(7, Trajectory.pathLength);
    }

    @Test
    public void aWideThrowFollowsAnArcThatFlattensAtTheTarget() {
        GameCanvas.inHeroRange = true;
        Trajectory.computePath(0, 100, 60, 40);
        // 60 / 15 = 4 pixels a step; the points stop before the target.
        assertEquals(15, Trajectory.pathLength);
        for (int i = 0; i < 15; i++) {
            assertEquals(4 * i, Trajectory.path[i][0]);
        }
        assertEquals(100, Trajectory.path[0][1]);
        // The last point is at target height while x, 14 * 4 = 56, is one step short.
        assertEquals(40, Trajectory.path[14][1]);
        for (int i = 1; i < 15; i++) {
            int drop = Trajectory.path[i - 1][1] - Trajectory.path[i][1];
            assertTrue("falls ever more slowly", drop > 0 && (i == 1 || drop <= Trajectory.path[i - 2][1] - Trajectory.path[i - 1][1]));
        }

        Trajectory.computePath(60, 100, 0, 40);
        assertEquals(15, Trajectory.pathLength);
        assertEquals(60, Trajectory.path[0][0]);
        // Going left, x runs from 60 down to 60 - 14 * 4 = 4.
        assertEquals(4, Trajectory.path[14][0]);
        assertEquals(40, Trajectory.path[14][1]);

        // A gap of 45 steps by 3; the arc still flattens at the target height.
        Trajectory.computePath(0, 100, 45, 40);
        assertEquals(42, Trajectory.path[14][0]);
        assertEquals(40, Trajectory.path[14][1]);
    }

    @Test
    public void aNarrowThrowGoesStraightAlongY() {
        GameCanvas.inHeroRange = true;
        // The distance is 60, so y steps by 4 and x follows the line.
        Trajectory.computePath(100, 200, 105, 140);
        assertEquals(15, Trajectory.pathLength);
        assertEquals(100, Trajectory.path[0][0]);
        assertEquals(200, Trajectory.path[0][1]);
        assertEquals(104, Trajectory.path[14][0]);
        // y: 200 - 14 * 4 = 144; x gains 14/15 of 5, about 4.67, kept as 4.
        assertEquals(144, Trajectory.path[14][1]);

        Trajectory.computePath(100, 100, 100, 160);
        assertEquals(15, Trajectory.pathLength);
        assertEquals(156, Trajectory.path[14][1]);
        assertEquals(100, Trajectory.path[14][0]);

        // Closer than 15 pixels, y steps by one.
        Trajectory.computePath(100, 100, 105, 108);
        // One point per pixel of the 8-pixel y gap.
        assertEquals(8, Trajectory.pathLength);
        assertEquals(104, Trajectory.path[7][0]);
        assertEquals(107, Trajectory.path[7][1]);
    }
}
