/*
 * Draws one fixed map image from a six-value config: tile index, x, bottom y, width, height and a
 * transform selector. paint reads config rather than x and y. It skips drawing when Camera reports
 * the rectangle from y - height down to y as off screen. Otherwise it anchors the image by its
 * bottom-left corner (36 is BOTTOM | LEFT), offset by Camera.viewX and viewY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StaticProp extends SizedSprite {

    private int[] config;
    private Image image;

    public StaticProp(Cartoon frames, Image[] images, int[] config, Image[] tileImages) {
        super(null, null);
        this.config = config;
        // config[0] must be a valid index into tileImages.
        this.image = tileImages[config[0]];
        this.x = config[1];
        this.y = config[2];
    }

    public final void paint(Graphics g) {
        if (!Camera.isVisible(this.config[1], this.config[2] - this.config[4],
                config[3], config[4]))
            return;
        MathUtil.setClip(g);
        // Selector 0 draws as is, 1 flips horizontally, 2 flips vertically, and 3 rotates 180
        // degrees; any other value draws nothing.
        switch (this.config[5]) {
        case 0:
            GraphicsUtil.drawImageAt(g, this.image,
                    this.config[1] - Camera.viewX, this.config[2] - Camera.viewY,
                    36, 0);
            break;
        case 1:
            GraphicsUtil.drawImageAt(g, this.image,
                    this.config[1] - Camera.viewX, this.config[2] - Camera.viewY,
                    36, GraphicsUtil.transformFlipH);
            break;
        case 2:
            GraphicsUtil.drawImageAt(g, this.image,
                    this.config[1] - Camera.viewX, this.config[2] - Camera.viewY,
                    36, GraphicsUtil.transformFlipV);
            break;
        case 3:
            GraphicsUtil.drawImageAt(g, this.image,
                    this.config[1] - Camera.viewX, this.config[2] - Camera.viewY,
                    36, GraphicsUtil.transformRot180Alt);
            break;
        }
    }
}
