/*
 * Draws a title screen whose layers are chosen by bits in styleFlags. With no flags, or with bit
 * 1, a still background is drawn; bit 2 adds a title image and, unless bit 1 is also set, a
 * scrolling background; bit 4 adds a set of snow animations. setup must run before paint, because
 * it stores the images and the menu and loads the title and snow assets that paint uses. Each
 * paint then draws the pointer if it is enabled, and finally the menu on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleBackground {
    private Image background;
    private CommandMenu menu;
    private boolean showPointer = false;
 private Image pointerImage;

 private Renderable listener;

    private int pointerX;
    private int pointerY;


    public static int styleFlags = 0;
    private int snowCount = 15;

    public static int titleX = 0;
    public static int titleY = 0;
    private Image titleImage;

 private int scrollOffset;
    private Animation[] snowflakes;
    private Sprite snowImage;



    public TitleBackground(GameCanvas gc, Renderable r) {

listener = r;

    }

    public final void setup(Image bg, Image cur, CommandMenu lm, boolean showCursor) {

background = bg;
pointerImage = cur;
menu = lm;
showPointer = showCursor;
 if ((styleFlags & 2) == 2) {

scrollOffset = 0;
titleImage = GameCanvas.loadImage("/title.png");

}

if ((styleFlags & 4) == 4) {

snowCount = titleY;
snowImage = new Sprite(GameCanvas.loadImage("/snow.png"), 2);
scrollOffset = 0;
snowflakes = new Animation[snowCount];

for (int i = 0; i < snowCount; i++) {

snowflakes[i] = new Animation(snowImage);
snowflakes[i].load(2);

}

}
}

    public final void setPointer(int x,  int y) {

pointerX = x;
pointerY = y;

}


    public final void paint(Graphics g) {
    g.setClip(0, 0, 176, 208);
int titleXPos = 0;
    int titleYPos = 0;

// The offset drops by 2 pixels each frame and wraps to 0 once it has moved a whole image width.
if (((styleFlags & 2) == 2) && ((styleFlags & 1) != 1)) {

scrollOffset -= 2;
DrawUtil.drawImageClipped(g, background, 0, 0, -scrollOffset, 0, 176, 208);
DrawUtil.drawImageClipped(g, background,background.getWidth() + scrollOffset, 0, 0, 0, 176, 208);

    if (Math.abs(scrollOffset) >= background.getWidth()) {
scrollOffset = 0;
}

}

if ((styleFlags & 2) == 2) {

// A titleX or titleY of -1 centers the title on that axis.
titleXPos = titleX == -1 ? (176 - titleImage.getWidth()) / 2 : titleX;
titleYPos = titleY == -1 ? (208 - titleImage.getHeight()) / 2 : titleY;

}

// With snow on and a title image loaded, the title is centered horizontally at the top, overriding
// titleX and titleY.
if (((styleFlags & 4) == 4) && (titleImage != null)) {

 titleXPos = (176 - titleImage.getWidth()) / 2;
        titleYPos = 0;

}

if ((styleFlags == 0) || ((styleFlags & 1) == 1)) {

g.drawImage(background, 0, 0, 20);

}

if ((styleFlags & 2) == 2) {


g.drawImage(titleImage, titleXPos, titleYPos, Graphics.LEFT | Graphics.TOP);

}

if ((styleFlags & 4) == 4) {


for (int iter = 0; iter < snowCount; iter++) {

  snowflakes[iter].update();
                snowflakes[iter].paint(g);


}


}

if (showPointer) {

    // A nonzero Util.cursorOffsetX or Util.cursorOffsetY replaces the stored pointer position;
    // otherwise the stored position is shifted 2 pixels up and left.
    int pX = Util.cursorOffsetX != 0	? Util.cursorOffsetX	: pointerX - 2;
                int pY = Util.cursorOffsetY != 0	? Util.cursorOffsetY	: pointerY - 2;
g.drawImage(pointerImage, pX, pY, Graphics.LEFT | Graphics.TOP);

}

menu.paint(listener, g, 0, 0);

}
}
