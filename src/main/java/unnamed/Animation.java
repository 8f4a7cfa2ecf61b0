package unnamed;

import javax.microedition.lcdui.Graphics;

/** One falling particle (title snow, battle weather); below the screen it restarts at the top. */
public final class Animation {
    private final Sprite sprite;
    private int frames;
    private int frame;
    private int x;
    private int y;
    private int speed;

    public Animation(Sprite sprite) {
        this.sprite = sprite;
    }

    /** Sets the sprite's frame count and puts the particle at a random place on the screen. */
    public void load(int frames) {
        this.frames = frames;
        // Starting at the bottom edge makes update pick a random x, frame and speed. Then y is
        // scattered over the whole screen.
        y = 208;
        update();
        y = Util.random(208);
    }

    /** Falls; below the screen it restarts above it at a random x, frame and speed. */
    public void update() {
        if ((y += speed) >= 208) {
            x = Util.random(176);
            // Restarts wholly above the top, so the particle slides in rather than popping up.
            y = -sprite.height();
            frame = Util.random(frames);
            speed = 1 + Util.random(3);
        }
    }

    public void paint(Graphics g) {
        sprite.drawFrame(g, frame, x, y);
    }
}
