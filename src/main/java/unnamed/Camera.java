package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cache of the frame images "/frames/<id>.png", counted per load, and the script effects drawn
 * with them: shapes, fades, frame pictures and a screen shake that offsets the whole frame.
 */
public final class Camera {
    private static Hashtable images = new Hashtable();
    private static Hashtable counts = new Hashtable();

    /**
     * Offset of everything drawn this frame; update() sets it from the running shake.
     */
    public static int offsetX;
    public static int offsetY;

    /**
     * Strength in pixels of the running shake, null when the screen is still.
     */
    public static Integer shake;

    /**
     * The Graphics of the frame being painted; GameCanvas.paint stores it.
     */
    public Graphics graphics;

    /**
     * Moves the frame offset by up to the shake's strength each frame, or back to 0.
     */
    public final void update() {
        if (shake == null) {
            offsetX = 0;
            offsetY = 0;
            return;
        }
        int strength = shake.intValue();
        offsetX = MathUtil.randomInRange(-strength, strength);
        offsetY = MathUtil.randomInRange(-strength, strength);
    }

    /**
     * Starts a shake of the given strength (opcode 42); 0 or less stops it.
     */
    public static void startShake(int strength) {
        shake = strength > 0 ? new Integer(strength) : null;
    }

    /**
     * Stops the shake.
     */
    public static void stopShake() {
        shake = null;
    }

    public static void save(DataOutputStream out) throws IOException {
        out.writeInt(shake == null ? 0 : shake.intValue());
    }

    public static void load(DataInputStream in) throws IOException {
        startShake(in.readInt());
    }

    public static void loadFrame(int id) {
        loadCounted(images, counts, id, "/frames/" + id + ".png");
    }

    public static void releaseFrame(int id) {
        releaseCounted(images, counts, id);
    }

    /**
     * Counts one more use of image id, loading it from path on the first; a missing image stays
     * unloaded. EffectBank keeps its tile banks the same way.
     */
    static void loadCounted(Hashtable images, Hashtable counts, int id, String path) {
        Integer key = new Integer(id);
        int[] count = (int[]) counts.get(key);
        if (count == null) {
            try {
                images.put(key, Image.createImage(path));
            } catch (Exception e) {
            }
            counts.put(key, count = new int[1]);
        }
        count[0]++;
    }

    /**
     * Counts one use less of image id and drops it after the last.
     */
    static void releaseCounted(Hashtable images, Hashtable counts, int id) {
        Integer key = new Integer(id);
        int[] count = (int[]) counts.get(key);
        if (count != null && --count[0] <= 0) {
            images.remove(key);
            counts.remove(key);
        }
    }

    /**
     * Frees frame id at once, whatever its count (opcode 40).
     */
    public static void remove(int id) {
        Integer key = new Integer(id);
        images.remove(key);
        counts.remove(key);
    }

    /**
     * Size of frame id drawn with the Sprite transform variant; the 90 degree turns (4 to 7) swap
     * width and height. A frame that is not loaded measures 0.
     */
    public static void getFrameSize(int id, int variant, Rect out) {
        Image image = (Image) images.get(new Integer(id));
        int w = image == null ? 0 : image.getWidth();
        int h = image == null ? 0 : image.getHeight();
        out.width = variant >= 4 ? h : w;
        out.height = variant >= 4 ? w : h;
    }

    public static Rect getFrameRect(int id, int variant) {
        Rect rect = new Rect();
        getFrameSize(id, variant, rect);
        return rect;
    }

    public static void drawFrame(Graphics g, int id, int variant, int x, int y, int anchor) {
        Image image = (Image) images.get(new Integer(id));
        if (image != null)
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), variant, x, y, anchor);
    }

    /**
     * Draws frame id inside the w by h box at x, y only.
     */
    public static void drawFrameSized(Graphics g, int id, int variant, int x, int y, int w, int h, int anchor) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        drawFrame(g, id, variant, x, y, anchor);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Opcode 36: an arc when arcAngle is not 0, a round rectangle when arcW or arcH is set, else a
     * rectangle, in the colour rgb.
     */
    public static void drawShape(Graphics g, int x, int y, int w, int h, int rgb, boolean filled, int arcW, int arcH, int startAngle, int arcAngle) {
        g.setColor(rgb);
        if (arcAngle != 0) {
            if (filled)
                g.fillArc(x, y, w, h, startAngle, arcAngle);
            else
                g.drawArc(x, y, w, h, startAngle, arcAngle);
        } else if (arcW != 0 || arcH != 0) {
            if (filled)
                g.fillRoundRect(x, y, w, h, arcW, arcH);
            else
                g.drawRoundRect(x, y, w, h, arcW, arcH);
        } else {
            EffectBank.fillRect(g, x, y, w, h, rgb, filled);
        }
    }

    /**
     * Opcode 41: a rectangle in the colour argb, blended by its alpha byte.
     */
    public static void fade(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0)
            return;
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = argb;
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Opcode 88: draws frame picture id with the transform variant at x, y, centred on x and or y
     * when asked, and inside a w by h box when sized. The frame loads on its first draw and stays
     * until opcode 40 removes it.
     */
    public static void drawPicture(Graphics g, int id, int variant, int x, int y, boolean sized, int w, boolean centreX, boolean centreY, int h) {
        if (!counts.containsKey(new Integer(id)))
            loadFrame(id);
        Rect size = getFrameRect(id, variant);
        if (centreX)
            x -= size.width >> 1;
        if (centreY)
            y -= size.height >> 1;
        if (sized)
            drawFrameSized(g, id, variant, x, y, w, h, 0);
        else
            drawFrame(g, id, variant, x, y, 0);
    }
}
