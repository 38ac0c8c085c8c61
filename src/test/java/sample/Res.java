package sample;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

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

    /** Map, action, role and item counts of 4, player role 1, a full 176 by 220 screen and stats. */
    public static Res standard(File dir) throws IOException {
        return new Res(dir).gmp(4, 4, 4, 4, 1).phone(176, 220, 0, 1, 0).setup(0, 1, 2, 3, 4, 5, 10, 13);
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

    /** A stat table of literal values: an Integer is kind 0, a String kind 1, or 2 when it lists operands. */
    private void table(Object... values) throws IOException {
        out.writeInt(0);
        out.writeShort(values.length);
        for (Object v : values) {
            out.writeByte(v instanceof String ? v.toString().contains(",") ? 2 : 1 : 0);
            out.writeUTF(v.toString());
        }
    }

    public Res role(int id, int tileIndex, Object[] stats, String[] names, String[] labels) throws IOException {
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
    public Res item(int id, String name, String description, int value, int icon, Object... stats) throws IOException {
        begin().writeUTF(name);
        out.writeUTF(description);
        out.writeInt(value);
        out.writeShort(icon);
        table(stats);
        save("Items/" + id);
        return this;
    }

    /** Starts a map of cols by rows tiles; each tile draws cell 1 of bank 0 where solid, else cell 0. */
    public Map map(int cols, int rows, int tile, int... solid) {
        return new Map(cols, rows, tile, solid);
    }

    /** A map's parts, written in file order by save. */
    public final class Map {
        private final int cols, rows, tile;
        private final int[] solid;
        private final ByteArrayOutputStream boxes = new ByteArrayOutputStream(), areas = new ByteArrayOutputStream(),
                movers = new ByteArrayOutputStream();
        private int boxCount, areaCount, moverCount;
        private String script = "";

        Map(int cols, int rows, int tile, int[] solid) {
            this.cols = cols;
            this.rows = rows;
            this.tile = tile;
            this.solid = solid;
        }

        public Map script(String name) {
            script = name;
            return this;
        }

        public Map box(int x, int y, int w, int h) throws IOException {
            boxCount++;
            for (int v : new int[] {x, y, w, h})
                new DataOutputStream(boxes).writeShort(v);
            return this;
        }

        /** An area script: page runs when the player's role walks onto x, y, w, h. */
        public Map area(String page, int x, int y, int w, int h) throws IOException {
            areaCount++;
            DataOutputStream o = new DataOutputStream(areas);
            o.writeUTF("area" + areaCount);
            for (int v : new int[] {x, y, w, h})
                o.writeShort(v);
            o.writeUTF(page);
            return this;
        }

        /**
         * A mover owned by link (a role id when role is true, else an action key), running page
         * if it names one, else following waypoints given as x, y, wait, direction.
         */
        public Map mover(boolean role, int link, int kind, String page, int... waypoints) throws IOException {
            moverCount++;
            DataOutputStream o = new DataOutputStream(movers);
            o.writeShort(waypoints[0]);
            o.writeShort(waypoints[1]);
            o.writeShort(0);
            o.write(new byte[] {(byte) kind, 2, 0});
            for (int v : new int[] {0, 0, tile, tile, role ? 1 : 0, role ? link : 0, link})
                o.writeShort(v);
            for (String name : new String[] {"", page, "", ""})
                o.writeUTF(name);
            o.writeShort(waypoints.length / 4);
            for (int i = 0; i < waypoints.length; i += 4) {
                o.writeShort(waypoints[i]);
                o.writeShort(waypoints[i + 1]);
                o.write(new byte[] {0, (byte) waypoints[i + 2], (byte) waypoints[i + 3]});
            }
            return this;
        }

        public Res save(int id) throws IOException {
            begin().writeInt(0);
            out.writeUTF("map");
            for (int v : new int[] {cols * tile, rows * tile, tile, tile})
                out.writeShort(v);
            for (int i = 0; i < cols * rows; i++)
                out.writeInt(solid[i] << 16 | solid[i]);
            sprites();
            sprites();
            sprites();
            out.writeShort(boxCount);
            out.write(boxes.toByteArray());
            out.writeUTF(script);
            out.writeShort(areaCount);
            out.write(areas.toByteArray());
            out.writeShort(moverCount);
            out.write(movers.toByteArray());
            Res.this.save("maps/" + id);
            return Res.this;
        }
    }

    /** A short MIDI tune: a rising scale of quarter notes. */
    public Res midi(String path) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        for (int i = 0; i < 8; i++) {
            int note = 60 + new int[] {0, 2, 4, 5, 7, 9, 11, 12}[i];
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), i * 4 + 3));
        }
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        MidiSystem.write(sequence, 0, f);
        return this;
    }

    /** A blank placeholder image, in columns of equal width of the given colours. */
    public Res png(String path, int w, int h, int... colours) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, colours[x * colours.length / w]);
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        ImageIO.write(image, "png", f);
        return this;
    }
}
