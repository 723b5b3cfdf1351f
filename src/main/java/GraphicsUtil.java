/*
 * Loads images out of a packed resource file and draws images with optional flips and rotations.
 * The loader reads a table of entry names and sizes, then reads or skips each entry's bytes in
 * table order and passes the bytes to Image.createImage. Drawing uses the plain MIDP Graphics call
 * when the transform is zero and the Nokia DirectGraphics call otherwise. The transform values
 * that drawImageClipped compares against are the static fields, which are filled from
 * DirectGraphics constants when the class loads.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GraphicsUtil {

    /**
     * DirectGraphics transform codes set in the static block; zero means untransformed, and
     * transformRot180Alt holds the same value as transformRot180.
     */
    public static int transformNone;
    public static int transformFlipH;
    public static int transformFlipV;
    public static int transformRot90;
    public static int transformRot180;
    public static int transformRot270;
    public static int transformRot180Alt;
    public static int transformFlipHRot90;
    public static int transformFlipVRot90;

    public static final void drawImageAt(Graphics g, Image image,
                                         int x, int y, int anchor, int transform) {
        if (transform == 0) {
            g.drawImage(image, x, y, anchor);
        } else {
            DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, transform);
        }
    }

    /**
     * A missing entry or a bad header yields a null array, so data.length throws, and the catch
     * turns every failure into a null result.
     */
    public static final Image loadImage(String pkgPath, String name) {
        try {
            byte[] data = readPackageEntry(pkgPath, name);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * All requested entries come from one pass over the package. If any name is absent, its slot
     * is null, data[i].length throws, and the whole call returns null rather than a partly filled
     * array.
     */
    public static final Image[] loadImages(String pkgPath, String[] names) {
        try {
            byte[][] data = readPackageEntries(pkgPath, names);
            Image[] images = new Image[names.length];
            for (int i = 0; i < names.length; ++i) {
                images[i] = Image.createImage(data[i], 0, data[i].length);
            }
            return images;
        } catch (Exception e) {
            return null;
        }
    }

    // Package layout: "PKG0" header, entry count, then (name, size) pairs followed by the entry data.
    private static byte[][] readPackageEntries(String pkgPath, String[] names) {
        // Slots line up with names. A wrong header returns null, while a read error partway
        // through is swallowed and returns the slots filled so far.
        byte[][] result = new byte[names.length][];
        try {
            InputStream is = new Object().getClass().getResourceAsStream(pkgPath);
            DataInputStream dis = new DataInputStream(is);
            if (0 != dis.readUTF().compareTo("PKG0")) {
                dis.close();
                return null;
            }
            int n = dis.readInt();
            int[] sizes = new int[n];
            String[] entryNames = new String[n];
            for (int i = 0; i < n; ++i) {
                entryNames[i] = dis.readUTF();
                sizes[i] = dis.readInt();
            }
            // Entry data follow the whole table in table order, so each entry is read or skipped
            // in turn without rewinding. A name requested twice fills only its first position in
            // names.
            for (int i = 0; i < n; ++i) {
                int j = 0;
                while (j < names.length && 0 != names[j].compareTo(entryNames[i])) {
                    ++j;
                }
                if (j >= names.length) {
                    dis.skipBytes(sizes[i]);
                } else {
                    result[j] = new byte[sizes[i]];
                    dis.readFully(result[j]);
                }
            }
            dis.close();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Sums the sizes of table entries listed before the match, skips that many data bytes, then
     * reads the match. Example: a table of a=10, b=20, c=5 with name c gives skip 30 and size 5.
     */
    private static byte[] readPackageEntry(String pkgPath, String name) {
        byte[] result = null;
        try {
            InputStream is = new Object().getClass().getResourceAsStream(pkgPath);
            DataInputStream dis = new DataInputStream(is);
            if (0 != dis.readUTF().compareTo("PKG0")) {
                dis.close();
                return null;
            }
            int n = dis.readInt();
            int skip = 0;
            int size = -1;
            for (int i = 0; i < n; ++i) {
                String entryName = dis.readUTF();
                int entrySize = dis.readInt();
                if (0 == name.compareTo(entryName)) {
                    size = entrySize;
                }
                if (size == -1) {
                    skip += entrySize;
                }
            }
            if (size == -1) {
                dis.close();
                return null;
            }
            result = new byte[size];
            dis.skipBytes(skip);
            dis.readFully(result);
            dis.close();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Shows the vpWidth by vpHeight region at (vpX, vpY) of the source image, transformed, with
     * its top-left at (screenX, screenY). The clip limits output to that region, with width and
     * height swapped for quarter turns.
     */
    public static void drawImageClipped(Graphics g, Image image,
                                        int vpX, int vpY, int vpWidth, int vpHeight,
                                        int screenX, int screenY, int transform) {
        if (transform == 0 || transform == transformFlipH || transform == transformFlipV || transform == transformRot180) {
            g.setClip(screenX, screenY, vpWidth, vpHeight);
        } else if (transform == transformRot90 || transform == transformRot270 || transform == transformFlipHRot90 || transform == transformFlipVRot90) {
            g.setClip(screenX, screenY, vpHeight, vpWidth);
        }

        // drawX and drawY are the region's corner inside the transformed image, and the whole
        // image is drawn shifted back by it. Example: transformFlipH, width 100, vpX 10, vpWidth
        // 20 moves columns 10..30 to 70..90, so drawX is 70. An unmatched transform sets no clip
        // and keeps both offsets zero.
        int drawX = 0;
        int drawY = 0;

        if (transform == 0) {
            g.drawImage(image, screenX - vpX, screenY - vpY, 20);
        } else {
            if (transform == transformFlipH) {
                drawX = image.getWidth() - vpX - vpWidth;
                drawY = vpY;
            } else if (transform == transformFlipV) {
                drawX = vpX;
                drawY = image.getHeight() - vpY - vpHeight;
            } else if (transform == transformRot90) {
                drawX = vpY;
                drawY = image.getWidth() - vpX - vpWidth;
            } else if (transform == transformRot180) {
                drawX = image.getWidth() - vpX - vpWidth;
                drawY = image.getHeight() - vpY - vpHeight;
            } else if (transform == transformRot270) {
                drawX = image.getHeight() - vpY - vpHeight;
                drawY = vpX;
            } else if (transform == transformFlipHRot90) {
                drawX = image.getHeight() - vpY - vpHeight;
                drawY = image.getWidth() - vpX - vpWidth;
            } else if (transform == transformFlipVRot90) {
                drawX = vpY;
                drawY = vpX;
            }
            DirectUtils.getDirectGraphics(g).drawImage(image, screenX - drawX, screenY - drawY, 20, transform);
        }
        // The clip is reset to a fixed 240 by 320 area at the origin, not to whatever the caller
        // had.
        g.setClip(0, 0, 240, 320);
    }

    static {
        transformNone       = 0;
        transformFlipH      = DirectGraphics.FLIP_HORIZONTAL;
        transformFlipV      = DirectGraphics.FLIP_VERTICAL;
        transformRot90      = DirectGraphics.ROTATE_90;
        transformRot180     = DirectGraphics.ROTATE_180;
        transformRot270     = DirectGraphics.ROTATE_270;
        transformRot180Alt  = DirectGraphics.ROTATE_180;
        // The combined codes OR a flip bit onto the 90-degree rotation and are matched only by
        // exact value.
        transformFlipHRot90 = transformRot90 | transformFlipH;
        transformFlipVRot90 = transformRot90 | transformFlipV;
    }
}
