/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only what the game calls: drawImage with a manipulation, drawn through MIDP 2.0's own
 * Graphics.drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the image turned counter-clockwise by the manipulation's degrees, then flipped as its
     * flags say.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
