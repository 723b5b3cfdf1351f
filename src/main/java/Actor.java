/*
 * Abstract sprite base for game objects: adds a movement target, timing counters, kind, alert
 * level and a dead flag, leaving actions, events, state, per-tick update and drawing to
 * subclasses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor extends Sprite {
	int targetX;
	int targetY;
	int duration = 100;
	int frameStep = 5;
	int lifetime = 300;
	int phase;
	int kind;
	int alertLevel;
	boolean dead;

	public Actor(Cartoon c, Image[] images) {
		super(c, images);
	}
	
	public Actor(String binFile, String imgDir) {
		super(binFile, imgDir);
	}
	
	public abstract void onAction(int num);
	public abstract void onEvent(int e);
	public abstract void setState(int s);
	public abstract void update();
	public abstract void render(Graphics g);
}
