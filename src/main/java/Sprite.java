import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every animated thing: a cartoon and its images, the feet position in map pixels, and
 * the animation playing. Animation frameNum is the cartoon's part of that number; animPos is its
 * step and animTime the ticks spent in that step.
 */
public class Sprite {
	Cartoon cartoon;
	Image[] images;
	int x;
	int y;
	boolean flipped;
	int state;
	int[] bounds = new int[4];
	int frameNum;
	int animPos;
	int animTime;
	boolean done;

	public Sprite(Cartoon cartoon, Image[] images) {
		this.cartoon = cartoon;
		this.images = images;
	}

	public Sprite(String ctFile, String pkgFile) {
		this.cartoon = Cartoon.load(ctFile);
		this.images = Cartoon.loadImages(this.cartoon, pkgFile);
	}

	/**
	 * Restarts animation n from its first step.
	 */
	public void resetState(int n) {
		this.animTime = 0;
		// frameNum is the animation; setState passes the state number as the animation number.
		this.frameNum = n;
		this.animPos = 0;
		this.done = false;
	}

	/**
	 * Starts the animation of a new state; the state already playing goes on as it is.
	 */
	public void setState(int s) {
		// Setting the same state again keeps its step and ticks, so a caller may set it every tick
		// without freezing the first step.
		if (this.state != s) {
			this.state = s;
			this.resetState(s);
		}
	}

	public int getState() {
		return this.state;
	}

	/**
	 * The cartoon sequence that the current step draws.
	 */
	public final int frameNo() {
		return this.cartoon.partIds[this.frameNum][this.animPos];
	}

	/**
	 * One tick. A step lasts its partFlags ticks; after the last step the animation starts over
	 * and true is returned.
	 */
	public final boolean animStep() {
		// partFlags gives a step's length in ticks, so a step of 2 plays on two ticks. A length of
		// 0 or 1 lasts a single tick.
		if (++this.animTime >= this.cartoon.partFlags[this.frameNum][this.animPos]) {
			this.animTime = 0;
			// Only the wrap back to step 0 returns true, once per cycle.
			if (++this.animPos >= this.cartoon.partIds[this.frameNum].length) {
				this.animPos = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * True while the last step of the animation plays.
	 */
	public final boolean isDone() {
		// Unlike done, this is true during the last step, before the wrap.
		return this.animPos == this.cartoon.partIds[this.frameNum].length - 1;
	}

	/**
	 * Draws the current step at the feet position, mirrored when flipped; unless hold, the
	 * animation moves on one tick.
	 */
	public void drawFrame(Graphics g, boolean hold) {
		MathUtil.setClip(g);
		Cartoon.draw(g, this.images, this.cartoon, this.frameNo(), this.x - Camera.viewX, this.y - Camera.viewY, this.flipped, false);
		if (!hold) {
			// done is true only on the tick that wrapped, and the next tick clears it. A held draw
			// leaves it as it was.
			this.done = this.animStep();
		}
	}

	public final int boxCount(int type) {
		return Cartoon.getBoxCount(this.cartoon, this.frameNum, this.animPos, type);
	}

	/**
	 * Box index of that type in the current step, in map coordinates: x, y, width, height.
	 */
	public final void getBox(int type, int index, int[] out) {
		// Indexed by animation, step and box type, with four shorts per box: x and y offsets from
		// the feet, width, height.
		short[] box = this.cartoon.boxes[this.frameNum][this.animPos][type];
		int i = index * 4;
		// Mirrored, the box is measured from the other side of the feet. At x 100, offset -16 and
		// width 96 span 84..180; flipped, they span 20..116.
		out[0] = this.flipped ? this.x - box[i] - box[i + 2] : this.x + box[i];
		out[1] = this.y + box[i + 1];
		out[2] = box[i + 2];
		out[3] = box[i + 3];
	}

	/**
	 * True when a box of that type meets the rectangle; that box is left in bounds.
	 */
	public final boolean testRect(int type, int rx, int ry, int rw, int rh) {
		int count = this.boxCount(type);
		for (int i = 0; i < count; i++) {
			// On a miss, bounds holds the last box tried, or stays unchanged when there is no box.
			this.getBox(type, i, this.bounds);
			if (MathUtil.intersects(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], rx, ry, rw, rh)) {
				return true;
			}
		}
		return false;
	}
}
