package sample;

import static sample.Scr.lit;
import static sample.Scr.loc;
import static sample.Scr.slot;

import java.io.File;

/**
 * Writes the sample game into src/main/resources: run it from the project's root (see README).
 */
public final class SampleGame {
    /** Key masks of the bindings in Res.KEYS. */
    static final int UP = 0x200, DOWN = 0x8000, LEFT = 0x800, RIGHT = 0x2000, FIRE = 0x1000, STAR = 0x4000, HASH = 0x10000;

    /** Opcode 72: a text box at x, y of the given width, sized to its lines, with an input. */
    public static Scr box(Scr s, int[] result, String text, int x, int y, int width, int[] input) {
        return s.box(result, text, lit(width), lit(-1), lit(y), lit(x), lit(0), lit(-1), lit(-1), input, lit(0), lit(0), lit(0), lit(0));
    }

    static final int COLS = 20, ROWS = 15, TILE = 16;

    /** Solid tiles: a wall in column 6 from row 0 to 4, and one stone at row 8, column 6. */
    static int[] walls() {
        int[] solid = new int[COLS * ROWS];
        for (int row = 0; row < 5; row++)
            solid[row * COLS + 6] = 1;
        solid[8 * COLS + 6] = 1;
        return solid;
    }

    /** Facing (types 1 to 4) and walking (5 to 8) actions, each one frame of part 0. */
    static int[][] walking() {
        int[][] actions = new int[8][];
        for (int i = 0; i < 8; i++)
            actions[i] = new int[] {i + 1, 0, 0};
        return actions;
    }

    /**
     * The sample world: frames, tiles, actions, roles, items and map 0 with its script entries and
     * movers. Stats follow /Roles/setup: ids 0 (name), 1 to 5, 10 (step) and 13 (type; 2 is the player).
     */
    public static void world(Res res) throws Exception {
        res.png("frames/0.png", 16, 16, 0xE04040).png("frames/1.png", 16, 16, 0x40C040).png("frames/2.png", 24, 24, 0xF0F000)
                .png("frames/3.png", 24, 24, 0x00F0F0).png("frames/4.png", 12, 12, 0xF000F0).png("frames/5.png", 32, 16, 0xFFA000)
                .png("tiles/0.png", 32, 16, 0x305030, 0x6060A0);
        res.action(0, 16, 16, new int[] {0}, walking()).action(1, 16, 16, new int[] {1}, walking())
                .action(2, 24, 24, new int[] {2, 3}, new int[] {9, 0, 0, 1, 0}, new int[] {10, 1, 0});
        res.role(1, 1, new Object[] {"Hero", 10, 2, 3, 4, 5, 8, 2}, new String[] {"Hero"}, new String[0])
                .role(2, 2, new Object[] {"Sage", 20, 2, 3, 4, 5, 8, 1}, new String[] {"Sage"}, new String[] {"", "talk"})
                .role(3, 2, new Object[] {"Guard", 30, 2, 3, 4, 5, 8, 0}, new String[] {"Guard"}, new String[0]);
        res.item(0, "Potion", "Heals 10", 25, 4, "Potion", 10, 2, 3, 4, 5, 0, 1)
                .item(1, "Key", "Opens doors", 5, -1, "Key", 0, 2, 3, 4, 5, 0, 2)
                .item(2, "Elixir", "Heals 50", 90, 4, "Elixir", 50, 2, 3, 4, 5, 0, 1);
        res.map(COLS, ROWS, TILE, walls()).script("mapinit").box(160, 160, 16, 16).area("area", 64, 144, 16, 16)
                .mover(true, 3, 0, "", 48, 208, 1, 3, 112, 208, 1, 2).mover(true, 2, 0, "npcmove", 160, 96, 0, 0).save(0);
    }

    public static void main(String[] args) throws Exception {
        Res res = new Res(new File(args.length > 0 ? args[0] : "src/main/resources"));
        res.gmp(1, 1, 1, 1, 0).phone(176, 208, 0, 0, 0).setup(0, 1, 2, 3, 4, 5, 10, 13);

        Scr game = new Scr();
        game.op(1, 4);
        game.ops(35, lit(1), lit(0), lit(0), lit(96));
        game.ops(35, lit(2), lit(240), lit(200), lit(0));
        game.ops(64, lit(0), lit(1));
        int loop = game.at();
        game.ops(36, lit(0), lit(0), lit(176), lit(208), lit(1), lit(1), lit(0), lit(0), lit(0), lit(0));
        game.ops(36, lit(58), lit(120), lit(60), lit(40), lit(2), lit(1), lit(12), lit(12), lit(0), lit(0));
        game.op(73);
        box(game, loc(1), "Frame {D,1,0}|# quits", 8, 10, 160, lit(0));
        game.ops(18, loc(0), lit(1)).ops(34, loc(0), slot(0));
        game.op(8, HASH, 1, 2).ops(33, loc(2));
        int stay = game.jump(4);
        game.op(13);
        game.land(stay);
        game.op(16).op(10, loop);
        res.script("game.scr", game);

        Scr load = new Scr();
        load.op(1, 2);
        int frame = load.at();
        load.ops(36, lit(0), lit(0), lit(176), lit(208), lit(2), lit(1), lit(0), lit(0), lit(0), lit(0));
        box(load, loc(1), "Loading", 60, 96, -1, lit(0));
        load.ops(18, loc(0), lit(1)).ops(34, loc(0), slot(0)).ops(25, loc(0), lit(10));
        int done = load.jump(4);
        load.op(16).op(10, frame);
        load.land(done).op(73).ops(64, lit(0), lit(0));
        res.script("load.scr", load);
    }
}
