/**
 * Fills the shared path and pathLength with points stepping from the source toward the
 * destination, which is itself left out: a parabola when the x distance is at least 15, else a
 * straight line stepped along y. When the hero is out of range nothing changes and the previous
 * path stays.
 */
public final class Trajectory {

	// y=ax^2+bx+c
	private static int stepSize;
	private static double quadA;
	private static double quadB;
	private static double quadC;
	private static int mirrorX;
	private static int startY;
	private static int curX;
	private static int curY;
	private static long distSq;
	/**
	 * Rows are x, y pairs; only the first pathLength rows belong to the latest call.
	 */
	static int[][] path = new int[30][2];
	static int pathLength;
	
	public static void computePath(int srcX, int srcY, int dstX, int dstY) {
		if (!GameCanvas.inHeroRange) {
			return; 
		}
		pathLength = 0;
		curX = srcX;
		curY = srcY;
		
		int distance;
		if ((distance = Math.abs(srcX - dstX)) >= 15) {
			stepSize = distance / 15;
			// The third point (mirrorX, srcY) mirrors the source across dstX, making the
			// destination the vertex. Source (0, 100) to (30, 40): mirrorX 60, quadB -4, quadA
			// 1/15, quadC 100, stepSize 2, points at x 0, 2, ..., 28.
			mirrorX = dstX + (dstX - srcX);
			startY = srcY;
			quadB = (double) ((srcY - startY) * (srcX * srcX - dstX * dstX) - (srcY - dstY) * (srcX * srcX - mirrorX * mirrorX))
					/ ((srcX - mirrorX) * (srcX * srcX - dstX * dstX) - (srcX - dstX) * (srcX * srcX - mirrorX * mirrorX));
			quadA = (srcY - dstY - quadB * (srcX - dstX)) / (srcX * srcX - dstX * dstX);
			quadC = srcY - quadA * srcX * srcX - quadB * srcX;
			if (srcX > dstX) {
				while (curX > dstX) {
					curY = (int) (quadA * curX * curX + quadB * curX + quadC);
					path[pathLength][0] = curX;
					path[pathLength][1] = curY;
					pathLength++;
					curX -= stepSize;
				}
			} else if (srcX < dstX) {
				while (curX < dstX) {
					curY = (int) (quadA * curX * curX + quadB * curX + quadC);
					path[pathLength][0] = curX;
					path[pathLength][1] = curY;
					pathLength++;
					curX += stepSize;
				}
			}

		} else {
			// straight line, stepped along y
			stepSize = Math.max(1, (int) MathUtil.sqrt(distSq = (dstX - srcX) * (dstX - srcX) + (dstY - srcY) * (dstY - srcY)) / 15);
			if (srcY > dstY) {
				while (curY > dstY) {
					curX = (curY - srcY) * (dstX - srcX) * 1000 / (dstY - srcY) / 1000 + srcX;
					path[pathLength][0] = curX;
					path[pathLength][1] = curY;
					pathLength++;
					curY -= stepSize;
				}
			} else {
				while (curY < dstY) {
					curX = (curY - srcY) * (dstX - srcX) * 1000 / (dstY - srcY) / 1000 + srcX;
					path[pathLength][0] = curX;
					path[pathLength][1] = curY;
					pathLength++;
					curY += stepSize;
				}
			}
		}
	}
}
