import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Collectable item whose box size comes from its kind, which must be 0..6.
 */
public final class Pickup extends SizedSprite {
   int kind;
   private static int[][] sizes = new int[][]{{24, 22}, {16, 16}, {16, 16}, {32, 22}, {16, 16}, {24, 14}, {20, 20}};
   private int boxW;
   private int boxH;

   public Pickup(Cartoon cartoon, Image[] images, int x, int y, int kind) {
      super(cartoon, images);
      this.x = x;
      this.y = y;
      this.boxW = sizes[kind][0];
      this.boxH = sizes[kind][1];
      this.kind = kind;
      this.pad = 1;
   }

   public final void paint(Graphics g) {
      // The box is centred horizontally on x and its bottom edge sits at y. Kind 2 is drawn only
      // while keyUnlocked is set.
      if(Camera.isVisible(this.x - this.boxW / 2, this.y - this.boxH, this.boxW, this.boxH)) {
         if(this.kind != 2 || GameCanvas.keyUnlocked) {
            this.drawFrame(g, false);
         }
      }

   }
}
