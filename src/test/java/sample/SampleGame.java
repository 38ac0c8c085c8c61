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
    static Scr box(Scr s, int[] result, String text, int x, int y, int width, int[] input) {
        return s.box(result, text, lit(width), lit(-1), lit(y), lit(x), lit(0), lit(-1), lit(-1), input, lit(0), lit(0), lit(0), lit(0));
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
