/*
 * Sprite subclass adding width and height fields, which Unit.move reads to build an item's
 * collision box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SizedSprite extends Sprite 
{
	int width;
	int height;
	int pad;
	public SizedSprite(Cartoon cartoon, Image[] frames)
	{
		super(cartoon, frames);
	}
	
	public void paint(Graphics graphics)
	{
	}
}
