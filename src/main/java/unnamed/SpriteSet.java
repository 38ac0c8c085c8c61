/*
 * Reads a list of placed frames from a stream, keeps their frame ids loaded through Camera, and
 * draws them whole, clipped or one at a time. The constructor reads the records, loads every frame
 * id, then stores in bounds the union of all frame rectangles. The per-frame arrays are parallel
 * and indexed 0 to count-1 in stream order. swapFrame replaces frames, matching on the ids first
 * read, and can put the originals back. dispose releases every loaded frame and drops the arrays.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet {
    private int[] frameIds;
    /**
     * Frame ids as first read. swapFrame matches against them and restores from them, so they
     * never change after reading.
     */
    private int[] defaultFrameIds;
    private byte[] variants;
    private byte[] flags;
    private byte[] layers;
    private short[] xs;
    private short[] ys;
    public Rect bounds;
    public int count;
    /**
     * A single static buffer shared by every instance. fillBounds reads only its width and height
     * right after Camera fills it.
     */
    private static Rect scratch = new Rect();
    private Rect tmpRect = new Rect();

    public SpriteSet(DataInputStream stream) {
        readFrames(stream);
        loadFrames();
        computeBounds();
    }

    /**
     * Position comes from the stored offsets and size from Camera, with no offset applied, so out
     * is in the set's own coordinates.
     */
    public final void fillBounds(int index, Rect out) {
        Camera.getFrameSize(frameIds[index], variants[index], scratch);
        out.x = xs[index];
        out.y = ys[index];
        out.width = scratch.width;
        out.height = scratch.height;
    }

    /**
     * Draws one frame at its position minus the offset, which is the opposite sign to paint.
     */
    public final void paintFrame(int index, Graphics g, int offsetX, int offsetY) {
        // bounds holds this frame's rectangle only while it is drawn, and the union on return.
        Rect union = bounds;
        bounds = Camera.getFrameRect(frameIds[index], variants[index]);
        Camera.drawFrame(g, frameIds[index], variants[index], xs[index] - offsetX, ys[index] - offsetY, 0);
        bounds = union;
    }

    /**
     * Draws only the frames that touch the clip, at positions relative to the clip's top-left
     * corner. The scan stops at the first frame whose top lies below the clip's bottom, so frames
     * are expected in ascending y for later ones to be drawn. Example: with clipY 100 and clipH
     * 50, a frame at y 160 ends the loop because 160 is greater than 150.
     */
    public final void paintClipped(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        int i = 0;
        while (i < count) {
            Camera.getFrameSize(frameIds[i], variants[i], tmpRect);
            // A frame whose bottom edge is above clipY is skipped, but the scan goes on.
            if (ys[i] + tmpRect.height >= clipY) {
                if (ys[i] > clipY + clipH) {
                    return;
                }
                if (MathUtil.intersects(clipX, clipY, clipW, clipH, xs[i], ys[i], tmpRect.width, tmpRect.height)) {
                    Camera.drawFrameSized(g, frameIds[i], variants[i], xs[i] - clipX, ys[i] - clipY, tmpRect.width, tmpRect.height, 0);
                }
            }
            i++;
        }
    }

    /**
     * Draws every frame at its position plus the offset, with no clipping and no early exit.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        int i = 0;
        while (i < count) {
            Camera.getFrameSize(frameIds[i], variants[i], tmpRect);
            Camera.drawFrameSized(g, frameIds[i], variants[i], xs[i] + offsetX, ys[i] + offsetY, tmpRect.width, tmpRect.height, 0);
            i++;
        }
    }

    /**
     * Runs from the constructor. Each record loads its id, so an id shared by several records is
     * loaded once per record, matching the one release per record in releaseFrames.
     */
    public final void loadFrames() {
        int i = 0;
        while (i < count) {
            Camera.loadFrame(frameIds[i]);
            i++;
        }
    }

    public final void releaseFrames() {
        for (int i = 0; i < count; i++) {
            Camera.releaseFrame(frameIds[i]);
        }
    }

    /**
     * Builds the union rectangle of all frames. Example: a frame at 10,20 of size 30x40 and a
     * frame at 0,50 of size 5x5 give x 0, y 20, right edge 40 and bottom edge 60 after the loop.
     * The final subtraction turns these into width 40 and height 40.
     */
    private void computeBounds() {
        bounds = null;
        int i = 0;
        // width and height hold the right and bottom edges until the loop ends
        while (i < count) {
            Rect rect = Camera.getFrameRect(frameIds[i], variants[i]);
            if (bounds == null) {
                bounds = new Rect(xs[i], ys[i], xs[i] + rect.width, ys[i] + rect.height);
            } else {
                if (xs[i] < bounds.x) {
                    bounds.x = xs[i];
                }
                if (ys[i] < bounds.y) {
                    bounds.y = ys[i];
                }
                if ((xs[i] + rect.width) > bounds.width) {
                    bounds.width = xs[i] + rect.width;
                }
                if ((ys[i] + rect.height) > bounds.height) {
                    bounds.height = ys[i] + rect.height;
                }
            }
            i++;
        }
        // With no frames, bounds becomes an empty Rect rather than null, so callers can always
        // read it.
        if (bounds == null) {
            bounds = new Rect();
        } else {
            bounds.width -= bounds.x;
            bounds.height -= bounds.y;
        }
    }

    /**
     * Releases the frames before nulling frameIds, because releaseFrames reads that array. count
     * is left unchanged.
     */
    public final void dispose() {
        releaseFrames();
        frameIds = null;
        defaultFrameIds = null;
        variants = null;
        flags = null;
        layers = null;
        xs = null;
        ys = null;
        this.bounds = null;
    }

    /**
     * Each record takes nine bytes: an unsigned frame id, then variant, flags and layer bytes, one
     * ignored byte, then signed 16-bit x and y. Any exception is swallowed, so a short stream
     * leaves count as read and the remaining entries zero.
     */
    private void readFrames(DataInputStream dataInputStream) {
        try {
            this.count = dataInputStream.readShort();
            this.frameIds = new int[this.count];
            this.defaultFrameIds = new int[this.count];
            this.variants = new byte[this.count];
            this.flags = new byte[this.count];
            this.layers = new byte[this.count];
            this.xs = new short[this.count];
            this.ys = new short[this.count];
            int i = 0;
            while (i < this.count) {
                this.frameIds[i] = dataInputStream.readUnsignedByte();
                this.defaultFrameIds[i] = this.frameIds[i];
                this.variants[i] = dataInputStream.readByte();
                this.flags[i] = dataInputStream.readByte();
                this.layers[i] = dataInputStream.readByte();
                // This byte is read only to keep the stream aligned with the next record.
                dataInputStream.readByte();
                this.xs[i] = dataInputStream.readShort();
                this.ys[i] = dataInputStream.readShort();
                i++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A frameId of -1 releases every slot, restores its original id and loads that id again.
     * Otherwise every slot whose original id equals index is released and set to frameId. Because
     * matching uses the original ids, a later swap still finds slots already swapped. Example:
     * originals 3,5,3 with swapFrame(3,9) give 9,5,9, then swapFrame(3,4) gives 4,5,4. bounds is
     * not recomputed.
     */
    public final void swapFrame(int index, int frameId) {
        if (frameId == -1) {
            int i = 0;
            while (i < this.count) {
                Camera.releaseFrame(frameIds[i]);
                frameIds[i] = defaultFrameIds[i];
                Camera.loadFrame(frameIds[i]);
                i++;
            }
            return;
        }
        int j = 0;
        while (j < this.count) {
            if (defaultFrameIds[j] == index) {
                Camera.releaseFrame(frameIds[j]);
                frameIds[j] = frameId;
                Camera.loadFrame(frameId);
            }
            j++;
        }
    }
}
