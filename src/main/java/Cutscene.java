/*
 * A sprite that walks a copy of Trajectory.path, one position per level, with a LevelTracker
 * sprite and a pool of four one-shot effects. The effect images load once into a static array that
 * all instances share. spawnEffect starts a free effect at a map point, and each draw of an effect
 * shows its next frame until it frees itself. restart steps back one level, moves the sprite and
 * the GameCanvas cursor, and stops all effects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cutscene extends Sprite {
   int phase;
   byte mode;
   int index;
   int level;
   Cutscene.LevelTracker flashTimer;
   Cutscene.Effect[] effects = new Cutscene.Effect[4];
   private static Image[] effectImages;
   boolean paused;
   int[][] levelPositions;
   int levelCount;
   boolean finished;
   int[] offsets = new int[4];

   public Cutscene(Cartoon cartoon, Image[] images, int index) {
      super(cartoon, images);
      this.index = index;
      this.levelCount = Trajectory.pathLength;
      this.levelPositions = new int[this.levelCount][2];

      for(int i = 0; i < this.levelCount; ++i) {
         // This copies the ints, so later changes to levelPositions leave Trajectory.path
         // untouched.
         System.arraycopy(Trajectory.path[i], 0, this.levelPositions[i], 0, Trajectory.path[i].length);
      }

      this.x = this.levelPositions[0][0];
      this.y = this.levelPositions[0][1];
      this.flashTimer = this.new LevelTracker(GameCanvas.explosionCartoon, GameCanvas.explosionFrames);
      // The four effect images are loaded only for the first instance.
      if(effectImages == null) {
         effectImages = new Image[4];

         for(int i = 0; i < 4; ++i) {
            effectImages[i] = MathUtil.loadImage("/yw" + i + ".io");
         }
      }

      for(int i = 0; i < this.effects.length; ++i) {
         this.effects[i] = this.new Effect(effectImages);
      }

      this.resetTimer(0);
   }

   /**
    * Reuses the first finished slot. If all four are busy, the request is dropped. A new Effect
    * starts done, so its slot is free until a spawn plays it.
    */
   public final void spawnEffect(int x, int y) {
      for(int i = 0; i < this.effects.length; ++i) {
         if(this.effects[i].done) {
            Cutscene.Effect effect = this.effects[i];
            effect.x = x;
            effect.y = y;
            effect.frame = 0;
            effect.done = false;
            break;
         }
      }

   }

   public final void restart() {
      this.resetTimer(0);
      this.mode = 2;
      this.phase = 0;

      for(int i = 0; i < this.effects.length; ++i) {
         this.effects[i].done = true;
      }

      // Steps back one level but not below 0, and then places the sprite at that level's stored
      // position.
      --this.level;
      if(this.level < 0) {
         this.level = 0;
      }

      this.x = this.levelPositions[this.level][0];
      this.y = this.levelPositions[this.level][1];
      GameCanvas.cursorX = this.levelPositions[0][0];
      GameCanvas.cursorY = this.levelPositions[0][1];
      this.finished = true;
   }

   public final void resetTimer(int duration) {
      this.animTime = 0;
      this.frameNum = Math.abs(duration);
      this.animPos = 0;
      this.done = false;
   }

   final class Effect {
      int x;
      int y;
      int frame;
      private Image[] frames;
      boolean done;

      public Effect(Image[] frames) {
         this.frames = frames;
         this.done = true;
      }

      public final void draw(Graphics g) {
         if(!this.done) {
            // Anchor 3 centres the frame on (x, y), with map coordinates turned into screen
            // coordinates by the camera view. Each call advances one frame.
            g.drawImage(this.frames[this.frame], this.x - Camera.viewX, this.y - Camera.viewY, 3);
            ++this.frame;
            if(this.frame == this.frames.length) {
               this.done = true;
            }

         }
      }
   }

   final class LevelTracker extends Sprite {
      public LevelTracker(Cartoon cartoon, Image[] images) {
         super(cartoon, images);
      }

      public final void setPosition(int which) {
         // Argument 0 puts the tracker on the last path position. Any other value puts it on the
         // first.
         if(which == 0) {
            this.x = Cutscene.this.levelPositions[Cutscene.this.levelCount - 1][0];
            this.y = Cutscene.this.levelPositions[Cutscene.this.levelCount - 1][1];
         } else {
            this.x = Cutscene.this.levelPositions[0][0];
            this.y = Cutscene.this.levelPositions[0][1];
         }

         this.resetTimer(0);
      }

      public final void resetTimer(int duration) {
         this.animTime = 0;
         this.frameNum = Math.abs(duration);
         this.animPos = 0;
         this.done = false;
      }
   }
}
