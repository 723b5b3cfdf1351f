/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * getDirectGraphics wraps a MIDP Graphics; its drawImage maps each manipulation onto the MIDP 2.0
 * transform that gives the same picture and draws with Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation),
                        x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }

    /**
     * A MIDP transform is a mirror (or none) followed by a clockwise turn. The manipulation turns
     * counter-clockwise first; each flip after it is a mirror, and a vertical flip a mirror and a
     * half turn.
     */
    static int toTransform(int manipulation) {
        boolean mirror = false;
        int clockwise = (360 - (manipulation & 0x1FFF) % 360) % 360;
        if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            mirror = !mirror;
            clockwise = (360 - clockwise) % 360;
        }
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            clockwise = (540 - clockwise) % 360;
        }
        switch (clockwise) {
        case 90:
            return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
        case 180:
            return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
        case 270:
            return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
        default:
            return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
