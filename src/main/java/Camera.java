/*
 * Loads a tile map and groups of collision rectangles from resources, then scrolls and draws the
 * first map layer through an off-screen buffer whose size is a whole number of tiles. load must
 * run before paint. It reads every layer and then the collision groups, and it sizes the buffer
 * from the tile size of layer 0. setCamera clamps the static view position. paint turns that
 * position into tile coordinates, repaints into the buffer, used as a wrap-around ring, only the
 * tiles a move exposes, and copies the buffer to the screen in up to four pieces. checkZone,
 * hitsTrigger and isVisible share the static view and collision data and test rectangles in map
 * pixels.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
   /**
    * Set by load from the stream. It sizes layers.
    */
   private byte layerCount = 0;
   public TileLayer[] layers = null;
   /**
    * One flat array per group, four shorts per rectangle. It stays null if the collision resource
    * fails its header check before any group is read.
    */
   private static short[][] collisionRects = null;
   /**
    * rectX..rectH hold the rectangle most recently tested by checkZone or hitsTrigger, so after a
    * true result they describe the rectangle that matched.
    */
   static int rectX;
   static int rectY;
   static int rectW;
   static int rectH;
   /**
    * Map size in tiles and tile size in pixels, all copied from layer 0 at the end of load.
    */
   static int mapCols;
   static int mapRows;
   static int tileWidth;
   static int tileHeight;
   /**
    * Top-left of the view in map pixels, written by setCamera and read by paint, isVisible and
    * sprites.
    */
   static int viewX;
   static int viewY;
   /**
    * View position in whole tiles, and the pixel origin of that tile, as of the last buffer
    * repaint.
    */
   private static int camTileX;
   private static int camTileY;
   private static int camPxX;
   private static int camPxY;
   /**
    * Tile position the buffer was last painted for. A value of -1 means the buffer holds nothing
    * yet.
    */
   private static int lastTileX;
   private static int lastTileY;
   private static int viewWidth;
   private static int viewHeight;
   /**
    * Ring-buffer slot, in tiles, that holds the view's left column and top row.
    */
   private int offsetX = 0;
   private int offsetY = 0;
   private Image mapImage = null;
   private Graphics mapGraphics = null;
   private int bufWidth = 0;
   private int bufHeight = 0;
   private int tilesPerBufX;
   private int tilesPerBufY;
   /**
    * Map column and row that fall in buffer slot 0 since the last full repaint. paintTiles places
    * every tile relative to these.
    */
   private int startCol;
   private int startRow;
   /**
    * Maps the two flip bits of a cell (0 to 3) to a transform for drawTile. Entry 0 means a plain
    * drawImage.
    */
   private int[] transformFlags = new int[]{0, GraphicsUtil.transformFlipH, GraphicsUtil.transformFlipV, GraphicsUtil.transformRot180Alt};

   /**
    * The view size is static, so each construction sets it for all instances.
    */
   public Camera() {
      viewWidth = 240;
      viewHeight = 320;
   }

   public final void load(String mapPath, String collisionPath) {
      Class resourceClass = new Object().getClass();
      InputStream input = GameCanvas.openResource(resourceClass, mapPath);
      DataInputStream in = new DataInputStream(input);

      try {
         // Parsing happens only when the stream starts with this magic string. The next readUTF
         // skips a second string.
         if(in.readUTF().equals("MAP2DV1.0.0")) {
            in.readUTF();
            this.layerCount = in.readByte();
            this.layers = new TileLayer[this.layerCount];

            for(int layer = 0; layer < this.layerCount; ++layer) {
               this.layers[layer] = this.new TileLayer();
               // high nibble: layer type, low nibble: tile entry size
               byte header = in.readByte();
               this.layers[layer].type = (byte)(header >>> 4);
               this.layers[layer].bitDepth = (byte)(header & 15);
               this.layers[layer].frameCount = in.readShort();
               this.layers[layer].frameIds = new short[this.layers[layer].frameCount];

               for(int frame = 0; frame < this.layers[layer].frameCount; ++frame) {
                  this.layers[layer].frameIds[frame] = in.readShort();
               }

               this.layers[layer].originY = in.readShort();
               this.layers[layer].originX = in.readShort();
               this.layers[layer].cols = in.readShort();
               this.layers[layer].rows = in.readShort();
               this.layers[layer].tileW = in.readShort();
               this.layers[layer].tileH = in.readShort();
               // Type 3 layers store one unsigned byte per cell and no flip bits.
               if(this.layers[layer].type == 3) {
                  this.layers[layer].tileIndex = new int[this.layers[layer].cols][this.layers[layer].rows];

                  // Cells are read in reverse, so the first value in the stream lands in
                  // tileIndex[cols-1][rows-1].
                  for(int i = this.layers[layer].cols - 1; i >= 0; --i) {
                     for(int j = this.layers[layer].rows - 1; j >= 0; --j) {
                        byte value = in.readByte();
                        // Masking with 255 undoes the byte sign extension. Subtracting one makes a
                        // stored 0 become -1, the empty-cell marker: raw 0 gives -1 and raw 200
                        // gives 199.
                        this.layers[layer].tileIndex[i][j] = value & 255;
                        this.layers[layer].tileIndex[i][j] = this.layers[layer].tileIndex[i][j] - 1;
                     }
                  }
               } else {
                  this.layers[layer].flips = new byte[this.layers[layer].cols][this.layers[layer].rows];
                  this.layers[layer].tileIndex = new int[this.layers[layer].cols][this.layers[layer].rows];
                  // top two bits of each entry hold the flip, the rest the tile index + 1
                  switch(this.layers[layer].bitDepth) {
                  // Entry size 0 is one byte with a 6-bit index. For example, raw 0x45 gives flip
                  // 1 and tile 5 - 1 = 4.
                  case 0:
                     for(int i = this.layers[layer].cols - 1; i >= 0; --i) {
                        for(int j = this.layers[layer].rows - 1; j >= 0; --j) {
                           byte value = in.readByte();
                           this.layers[layer].flips[i][j] = (byte)((value >>> 6) & 3);
                           this.layers[layer].tileIndex[i][j] = value & 63;
                           this.layers[layer].tileIndex[i][j] = this.layers[layer].tileIndex[i][j] - 1;
                        }
                     }
                     break;
                  case 1:
                     for(int i = this.layers[layer].cols - 1; i >= 0; --i) {
                        for(int j = this.layers[layer].rows - 1; j >= 0; --j) {
                           // readShort is signed, but the shift is followed by & 3, so the flip is
                           // still the top two bits. The 14-bit mask keeps the index non-negative
                           // before the minus one.
                           short value = in.readShort();
                           this.layers[layer].flips[i][j] = (byte)((value >>> 14) & 3);
                           this.layers[layer].tileIndex[i][j] = value & 16383;
                           this.layers[layer].tileIndex[i][j] = this.layers[layer].tileIndex[i][j] - 1;
                        }
                     }
                     break;
                  case 2:
                     for(int i = this.layers[layer].cols - 1; i >= 0; --i) {
                        for(int j = this.layers[layer].rows - 1; j >= 0; --j) {
                           // Entry size 2 uses a full int: 2 flip bits and a 30-bit index.
                           int value = in.readInt();
                           this.layers[layer].flips[i][j] = (byte)((value >>> 30) & 3);
                           this.layers[layer].tileIndex[i][j] = value & 1073741823;
                           this.layers[layer].tileIndex[i][j] = this.layers[layer].tileIndex[i][j] - 1;
                        }
                     }
                     break;
                  default:
                     break;
                  }
               }
            }

            in.close();
            System.gc();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Collision data loads even when the map header check fails.
      loadCollision(collisionPath);
      tileWidth = this.layers[0].tileW;
      tileHeight = this.layers[0].tileH;
      // The swap is deliberate. tileIndex is indexed [row][col] by paintTiles, so the layer's
      // first dimension (cols) counts map rows.
      mapCols = this.layers[0].rows;
      mapRows = this.layers[0].cols;
      // The view size is rounded to tiles and one more tile is added. For 16-pixel tiles: 240 % 16
      // = 0, so the width is 240 + 16 = 256 (16 slots), and the height is 320 + 16 = 336 (21
      // slots).
      this.bufWidth = (viewWidth + viewWidth % tileWidth) / tileWidth * tileWidth + tileWidth;
      this.bufHeight = (viewHeight + viewHeight % tileHeight) / tileHeight * tileHeight + tileHeight;
      this.tilesPerBufX = this.bufWidth / tileWidth;
      this.tilesPerBufY = this.bufHeight / tileHeight;
      this.mapImage = Image.createImage(this.bufWidth, this.bufHeight);
      this.mapGraphics = this.mapImage.getGraphics();
      // Resetting the last tile position to -1 makes the next paint do a full repaint of the new
      // buffer.
      lastTileX = -1;
      lastTileY = -1;
   }

   /**
    * Clamps the view to the map in pixels. If the map is narrower than the view, the upper clamp
    * runs last and leaves viewX negative.
    */
   public static void setCamera(int x, int y) {
      viewX = x;
      viewY = y;
      viewX = viewX < 0?0:viewX;
      // The upper bound is the map width minus the view width. For example, 50 columns of 16
      // pixels give 800 - 240 = 560 as the largest viewX.
      viewX = viewX > mapCols * tileWidth - viewWidth?mapCols * tileWidth - viewWidth:viewX;
      viewY = viewY < 0?0:viewY;
      viewY = viewY > mapRows * tileHeight - viewHeight?mapRows * tileHeight - viewHeight:viewY;
   }

   private static void loadCollision(String path) {
      // The resource is resolved through the String class. On any read error the exception is
      // printed and the groups read so far are kept.
      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));

      try {
         if(!in.readUTF().equals("MAP2DV1.0.0")) {
            return;
         }

         // The group count is a signed byte, and each group is preceded by its rectangle count.
         byte groupCount = in.readByte();
         collisionRects = new short[groupCount][];

         for(int group = 0; group < groupCount; ++group) {
            // each rectangle is stored as x, y, w, h
            int valueCount = in.readShort() << 2;
            collisionRects[group] = new short[valueCount];

            for(int i = 0; i < valueCount; ++i) {
               collisionRects[group][i] = in.readShort();
            }
         }

         in.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Tests the box against every rectangle of the chosen group and returns true on the first
    * overlap. An unknown group index ends in the catch and returns false.
    */
   public static boolean checkZone(int x, int y, int w, int h, int group) {
      if(collisionRects == null) {
         return false;
      } else {
         try {
            for(int i = 0; i < collisionRects[group].length; i += 4) {
               rectX = collisionRects[group][i];
               rectY = collisionRects[group][i + 1];
               rectW = collisionRects[group][i + 2];
               rectH = collisionRects[group][i + 3];
               if(MathUtil.intersects(x, y, w, h, rectX, rectY, rectW, rectH)) {
                  return true;
               }
            }

            return false;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Scans group 0 whatever the group argument is. A rectangle matches only when it is on screen,
    * it overlaps a 100-by-100 box around the hero, and the point (x, y) lies inside it. With the
    * hero at (200, 300) that box spans x 150 to 250 and y 230 to 330.
    */
   public static boolean hitsTrigger(int x, int y, int w, int h, int group) {
      if(collisionRects == null) {
         return false;
      } else {
         try {
            for(int i = 0; i < collisionRects[0].length; i += 4) {
               rectX = collisionRects[0][i];
               rectY = collisionRects[0][i + 1];
               rectW = collisionRects[0][i + 2];
               rectH = collisionRects[0][i + 3];
               if(Camera.isVisible(rectX, rectY, rectW, rectH) && MathUtil.intersects(rectX, rectY, rectW, rectH, GameCanvas.hero.x - 50, GameCanvas.hero.y - 20 - 50, 100, 100) && MathUtil.intersects(x, y, 1, 1, rectX, rectY, rectW, rectH)) {
                  return true;
               }
            }

            return false;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Moves of less than a buffer's width and height reuse the buffer and paint only the new edge
    * tiles. A longer jump, or the first call, repaints the whole buffer and resets the ring
    * origin.
    */
   public final void paint(Graphics g) {
      camTileX = viewX / tileWidth;
      camTileY = viewY / tileHeight;
      if(camTileX != lastTileX || camTileY != lastTileY) {
         if(lastTileX != -1 || lastTileY != -1) {
            if(Math.abs(camTileX - lastTileX) < this.tilesPerBufX && Math.abs(camTileY - lastTileY) < this.tilesPerBufY) {
               // redraw only the newly exposed rows and columns
               int top = viewY > camPxY?lastTileY + this.tilesPerBufY:camTileY;
               // If the view moved down, the new rows lie below the old buffer, from lastTileY +
               // tilesPerBufY to camTileY + tilesPerBufY. Otherwise they run from camTileY up to
               // lastTileY. With no vertical tile change the range is empty.
               int bottom = viewY > camPxY?camTileY + this.tilesPerBufY:lastTileY;
               this.paintTiles(camTileX, top, camTileX + this.tilesPerBufX, bottom);
               int left = viewX > camPxX?lastTileX + this.tilesPerBufX:camTileX;
               int right = viewX > camPxX?camTileX + this.tilesPerBufX:lastTileX;
               // The column strip uses only the rows that were kept, so the corner tiles already
               // painted by the row strip are not drawn twice.
               this.paintTiles(left, viewY > camPxY?camTileY:lastTileY, right, viewY > camPxY?lastTileY + this.tilesPerBufY:camTileY + this.tilesPerBufY);
               // Adding tilesPerBufX keeps the sum non-negative, because the move is smaller than
               // the buffer. For example, offset 3 with a move of -5 over 16 slots gives (3 - 5 +
               // 16) % 16 = 14.
               this.offsetX = (this.offsetX + (camTileX - lastTileX) + this.tilesPerBufX) % this.tilesPerBufX;
               this.offsetY = (this.offsetY + (camTileY - lastTileY) + this.tilesPerBufY) % this.tilesPerBufY;
            } else {
               this.offsetX = 0;
               this.offsetY = 0;
               this.startCol = camTileX;
               this.startRow = camTileY;
               this.paintTiles(camTileX, camTileY, camTileX + this.tilesPerBufX, camTileY + this.tilesPerBufY);
            }
         } else {
            this.offsetX = 0;
            this.offsetY = 0;
            this.startCol = camTileX;
            this.startRow = camTileY;
            this.paintTiles(camTileX, camTileY, camTileX + this.tilesPerBufX, camTileY + this.tilesPerBufY);
         }

         lastTileX = camTileX;
         lastTileY = camTileY;
         // camPxX/camPxY record the pixel origin of the buffered tile, and viewX minus that is the
         // sub-tile scroll used below.
         camPxX = camTileX * tileWidth;
         camPxY = camTileY * tileHeight;
      }

      // Slots from the offset onward go to the left or top of the screen, and slots before it wrap
      // to the right or bottom. camPxX - viewX is the sub-tile scroll, between -(tileWidth-1) and
      // 0.
      this.drawTile(g, this.mapImage, 0, 0, this.offsetX * tileWidth, this.offsetY * tileHeight, camPxX - viewX + (this.bufWidth - this.offsetX * tileWidth), camPxY - viewY + (this.bufHeight - this.offsetY * tileHeight), (byte)0);
      this.drawTile(g, this.mapImage, this.offsetX * tileWidth, 0, this.bufWidth - this.offsetX * tileWidth, this.offsetY * tileHeight, camPxX - viewX, camPxY - viewY + (this.bufHeight - this.offsetY * tileHeight), (byte)0);
      this.drawTile(g, this.mapImage, 0, this.offsetY * tileHeight, this.offsetX * tileWidth, this.bufHeight - this.offsetY * tileHeight, camPxX - viewX + (this.bufWidth - this.offsetX * tileWidth), camPxY - viewY, (byte)0);
      this.drawTile(g, this.mapImage, this.offsetX * tileWidth, this.offsetY * tileHeight, this.bufWidth - this.offsetX * tileWidth, this.bufHeight - this.offsetY * tileHeight, camPxX - viewX, camPxY - viewY, (byte)0);
   }

   private void paintTiles(int fromCol, int fromRow, int toCol, int toRow) {
      // Only the upper bounds are clamped to the map, so ranges past the last column or row draw
      // nothing.
      toCol = toCol > mapCols?mapCols:toCol;
      toRow = toRow > mapRows?mapRows:toRow;

      for(int col = fromCol; col < toCol; ++col) {
         // The slot is the distance from startCol taken modulo the ring size, so it matches
         // offsetX.
         int bufCol = (col - this.startCol) % this.tilesPerBufX;
         if(bufCol < 0) {
            bufCol += this.tilesPerBufX;
         }

         for(int row = fromRow; row < toRow; ++row) {
            int bufRow = (row - this.startRow) % this.tilesPerBufY;
            if(bufRow < 0) {
               bufRow += this.tilesPerBufY;
            }

            // The tile value indexes layer 0's images array directly, so loadFrames must have
            // filled it first.
            int tile = this.layers[0].tileIndex[row][col];
            // An empty cell (-1) takes drawTile's negative source origin, which fills it black.
            this.drawTile(this.mapGraphics, tile < 0?null:this.layers[0].images[tile], tile < 0?-1:0, 0, tileWidth, tileHeight, bufCol * tileWidth, bufRow * tileHeight, this.layers[0].flips[row][col]);
         }
      }

   }

   /**
    * Clips to the destination rectangle and shifts the image so that (srcX, srcY) lands on (destX,
    * destY). This lets one call draw part of the buffer or a single tile. Afterwards the clip is
    * reset to the buffer size, even when g is the screen.
    */
   private void drawTile(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY, byte transform) {
      g.setClip(destX, destY, width, height);
      if(srcX >= 0 && srcY >= 0) {
         if(this.transformFlags[transform] == 0) {
            g.drawImage(image, destX - srcX, destY - srcY, 0);
         } else {
            // Non-zero transforms go through Nokia DirectGraphics, which draws the image with that
            // flip or rotation.
            DirectUtils.getDirectGraphics(g).drawImage(image, destX - srcX, destY - srcY, 0, this.transformFlags[transform]);
         }
      } else {
         g.setColor(0);
         g.fillRect(destX, destY, width, height);
      }

      g.setClip(0, 0, this.bufWidth, this.bufHeight);
   }

   public static boolean isVisible(int x, int y, int w, int h) {
      x -= viewX;
      y -= viewY;
      // The screen is a fixed 240 by 320, and edges count as touching. A rectangle with x = -10
      // and w = 10 still passes, since x + w = 0.
      return x + w >= 0 && x <= 240 && y + h >= 0 && y <= 320;
   }

   /**
    * One map layer as read by load, with cells indexed [i][j] up to cols and rows, plus its tile
    * images once loadFrames runs.
    */
   final class TileLayer {
      public byte type = 0;
      public byte bitDepth = 0;
      public short frameCount = 0;
      public short[] frameIds = null;
      public short originY = 0;
      public short originX = 0;
      public short cols = 0;
      public short rows = 0;
      public short tileW = 0;
      public short tileH = 0;
      public byte[][] flips = null;
      public int[][] tileIndex = null;
      public Image[] images = null;
      private int[][] drawList;

      public TileLayer() {
      }

      /**
       * Turns every non-empty cell into a StaticProp sprite. Each entry holds the frame index, the
       * pixel x (column plus originX), the pixel y one tile below the cell's top (row plus originY
       * plus one), the image size and the flip bits.
       */
      private void buildDrawList() {
         this.drawList = null;
         Vector entries = new Vector(10, 5);

         for(int i = 0; i <= this.cols - 1; ++i) {
            for(int j = 0; j <= this.rows - 1; ++j) {
               if(this.tileIndex[i][j] != -1) {
                  int frame = this.indexOfFrame(this.tileIndex[i][j]);
                  entries.addElement(new int[]{frame, (j + this.originX) * this.tileW, (i + this.originY + 1) * this.tileH, this.images[frame].getWidth(), this.images[frame].getHeight(), this.flips[i][j]});
               }
            }
         }

         if(!entries.isEmpty()) {
            this.drawList = new int[entries.size()][];
            entries.copyInto(this.drawList);

            for(int k = 0; k < this.drawList.length; ++k) {
               GameCanvas.addSprite(new StaticProp(null, null, this.drawList[k], this.images));
            }

         }
      }

      /**
       * Type 2 layers keep the whole image. Other layers cut it row by row into tileW by tileH
       * tiles, and only when the count equals frameIds[0]: a 64 by 32 sheet of 16-pixel tiles
       * gives 2 x 4 = 8 and needs frameIds[0] == 8. On a mismatch images is left as it was.
       */
      public final void splitImage(Image image) {
         if(this.type == 2) {
            this.images = new Image[1];
            this.images[0] = image;
         } else {
            int tilesDown = image.getHeight() / this.tileH;
            int tilesAcross = image.getWidth() / this.tileW;
            if(tilesDown * tilesAcross != this.frameIds[0]) {
               return;
            }

            this.images = new Image[this.frameIds[0]];

            for(int ty = 0; ty < tilesDown; ++ty) {
               for(int tx = 0; tx < tilesAcross; ++tx) {
                  this.images[ty * tilesAcross + tx] = Image.createImage(image, tx * this.tileW, ty * this.tileH, this.tileW, this.tileH, 0);
               }
            }
         }

      }

      private void loadImages(String dir, String[] names) {
         Image[] loaded = new Image[names.length];

         for(int i = 0; i < names.length; ++i) {
            loaded[i] = GraphicsUtil.loadImage(dir, names[i]);
         }

         Image[] sources = loaded;
         TileLayer layer = this;
         // Type 2 layers use one image per file, in the order given.
         if(this.type == 2) {
            layer.images = new Image[loaded.length];

            for(int i = 0; i < layer.images.length; ++i) {
               layer.images[i] = sources[i];
            }
         } else if(sources.length == layer.frameCount) {
            // For other layers each frameId is the tile count of its sheet, and the tiles of all
            // sheets are joined in file order, so the total is the sum of frameIds. A sheet whose
            // grid does not match its count stops the loop.
            int total = 0;
            int next = 0;

            int src;
            for(src = 0; src < layer.frameCount; ++src) {
               total += layer.frameIds[src];
            }

            layer.images = new Image[total];

            for(src = 0; src < layer.frameCount; ++src) {
               int tilesDown = sources[src].getHeight() / layer.tileH;
               int tilesAcross = sources[src].getWidth() / layer.tileW;
               if(tilesDown * tilesAcross != layer.frameIds[src]) {
                  return;
               }

               for(int ty = 0; ty < tilesDown; ++ty) {
                  for(int tx = 0; tx < tilesAcross; ++tx) {
                     layer.images[next] = Image.createImage(sources[src], tx * layer.tileW, ty * layer.tileH, layer.tileW, layer.tileH, 0);
                     ++next;
                  }
               }
            }
         }

      }

      /**
       * Each frame id names a PNG in dir, so ids {12, 5} load "12.png" and "5.png". For non-type-2
       * layers the same numbers are also the expected tile counts.
       */
      public final void loadFrames(String dir) {
         String[] names = new String[this.frameIds.length];

         for(int i = 0; i < names.length; ++i) {
            names[i] = this.frameIds[i] + ".png";
         }

         this.loadImages(dir, names);
         this.buildDrawList();
      }

      /**
       * Returns the position of frameId in frameIds, or 0 when it is not there.
       */
      private int indexOfFrame(int frameId) {
         for(int i = 0; i < this.frameIds.length; ++i) {
            if(frameId == this.frameIds[i]) {
               return i;
            }
         }

         return 0;
      }
   }
}
