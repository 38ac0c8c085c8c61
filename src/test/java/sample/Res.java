package sample;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Writes game resources into a folder, in the layouts the engine reads.
 */
public final class Res {
    public final File dir;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    public Res(File dir) {
        this.dir = dir;
    }

    /** Map, action, role and item counts of 4, player role 1, a 176 by 208 screen and stats. */
    public static Res standard(File dir) throws IOException {
        return new Res(dir).gmp(4, 4, 4, 4, 1).phone(176, 208, 0, 0, 0).setup(0, 1, 2, 3, 4, 5, 10, 13);
    }

    /** The key codes of phone.stp's 19 bindings A to S. */
    public static final byte[] KEYS = {-6, -7, 48, 50, 56, 52, 54, 49, -1, 51, -3, -5, -4, 42, -2, 35, 55, 53, 57};

    private DataOutputStream begin() {
        bytes = new ByteArrayOutputStream();
        return out = new DataOutputStream(bytes);
    }

    public void save(String path) {
        try {
            File f = new File(dir, path);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Res script(String name, Scr scr) throws IOException {
        begin().write(scr.bytes());
        save("script/" + name);
        return this;
    }

    /** /GM.gmp: map, action, role and item counts and the player's role id. */
    public Res gmp(int maps, int actions, int roles, int items, int player) throws IOException {
        begin();
        for (int v : new int[] {0, maps, actions, roles, 0, items, player})
            out.writeInt(v);
        save("GM.gmp");
        return this;
    }

    public Res phone(int width, int height, int touchA, int touchB, int touchImage) throws IOException {
        begin().writeInt(0);
        out.writeUTF("phone");
        out.writeShort(width);
        out.writeShort(height);
        out.write(new byte[] {0, (byte) touchA, (byte) touchB, (byte) touchImage});
        out.write(KEYS);
        save("phone.stp");
        return this;
    }

    /** /Roles/setup: the stat ids, in the order of every stat table. */
    public Res setup(int... ids) throws IOException {
        begin().writeInt(0);
        out.writeShort(ids.length);
        for (int id : ids) {
            out.writeUTF("stat" + id);
            out.writeByte(id);
        }
        save("Roles/setup");
        return this;
    }

    /** A stat table of literal values (kind 0). */
    private void table(int... values) throws IOException {
        out.writeInt(0);
        out.writeShort(values.length);
        for (int v : values) {
            out.writeByte(0);
            out.writeUTF(Integer.toString(v));
        }
    }

    public Res role(int id, int tileIndex, int[] stats, String[] names, String[] labels) throws IOException {
        begin().writeUTF("role" + id);
        out.writeShort(tileIndex);
        table(stats);
        out.writeInt(0);
        out.writeShort(names.length);
        for (String n : names)
            out.writeUTF(n);
        out.writeInt(0);
        out.writeShort(labels.length);
        for (String l : labels)
            out.writeUTF(l);
        out.write(new byte[] {0, 0, 0, 0, 0, 0});
        save("Roles/" + id);
        return this;
    }

    /** A sprite set of one frame at x, y. */
    private void sprites(int... frames) throws IOException {
        out.writeShort(frames.length / 3);
        for (int i = 0; i < frames.length; i += 3) {
            out.write(new byte[] {(byte) frames[i], 0, 0, 0, 0});
            out.writeShort(frames[i + 1]);
            out.writeShort(frames[i + 2]);
        }
    }

    /**
     * /Actions/id: actions given as {type, part, duration, part, duration...}; part i draws frame
     * frames[i] at 0, 0 with bounds 0, 0, w, h.
     */
    public Res action(int id, int w, int h, int[] frames, int[]... actions) throws IOException {
        begin().writeInt(0);
        out.writeShort(actions.length);
        for (int[] a : actions) {
            out.writeByte(a[0]);
            out.writeShort(a.length / 2);
            for (int i = 1; i < a.length; i++)
                out.writeShort(a[i]);
        }
        out.writeInt(0);
        out.writeShort(frames.length);
        for (int f : frames) {
            for (int v : new int[] {0, 0, w, h, 0, 0, 0, 0})
                out.writeShort(v);
            sprites(f, 0, 0);
        }
        save("Actions/" + id);
        return this;
    }

    /** /Items/id with its icon frame and stats. */
    public Res item(int id, String name, String description, int value, int icon, int... stats) throws IOException {
        begin().writeUTF(name);
        out.writeUTF(description);
        out.writeInt(value);
        out.writeShort(icon);
        table(stats);
        save("Items/" + id);
        return this;
    }

    /**
     * Starts /maps/id: cols by rows tiles of size tile, each bank 0 with the given cell and solid
     * flag. Finish with boxes, scripts and movers, then save.
     */
    public DataOutputStream map(int cols, int rows, int tile, int[] cells, int[] solid) throws IOException {
        begin().writeInt(0);
        out.writeUTF("map");
        out.writeShort(cols * tile);
        out.writeShort(rows * tile);
        out.writeShort(tile);
        out.writeShort(tile);
        for (int i = 0; i < cols * rows; i++)
            out.writeInt(cells[i] << 16 | solid[i]);
        sprites();
        sprites();
        sprites();
        return out;
    }

    /** A blank placeholder image of one colour. */
    public Res png(String path, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, rgb);
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        ImageIO.write(image, "png", f);
        return this;
    }
}
