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

    /** Key masks of the other bindings in Res.KEYS: the digits 0, 1, 3, 7 and 9. */
    static final int KEY0 = 0x10, KEY1 = 0x100, KEY3 = 0x400, KEY7 = 0x20000, KEY9 = 0x40000;

    /** Skips what follows, up to the returned jump's land, unless the keys of mask are held (local 7). */
    static int unlessKey(Scr s, int mask) {
        s.op(8, mask, 1, 7).ops(33, loc(7));
        return s.jump(4);
    }

    /** Like unlessKey, and a held key is then let go (opcode 75), so it acts once a press. */
    static int onPress(Scr s, int mask) {
        int skip = unlessKey(s, mask);
        s.op(75);
        return skip;
    }

    /** A full screen in palette colour 4 with a text box on it. */
    static Scr screen(Scr s, String text) {
        s.ops(36, lit(0), lit(0), lit(176), lit(220), lit(4), lit(1), lit(0), lit(0), lit(0), lit(0)).op(73);
        return box(s, loc(6), text, 8, 40, 160, lit(0));
    }

    /** A page that shows text until FIRE is pressed. */
    static Scr notice(String text) {
        Scr s = new Scr();
        int loop = s.at();
        screen(s, text);
        int wait = onPress(s, FIRE);
        int end = s.jump(10);
        s.land(wait).op(16).op(10, loop);
        return s.land(end).op(73);
    }

    public static void main(String[] args) throws Exception {
        Res res = new Res(new File(args.length > 0 ? args[0] : "src/main/resources"));
        res.gmp(1, 3, 4, 3, 1).phone(176, 220, 0, 1, 1).setup(0, 1, 2, 3, 4, 5, 10, 13);
        res.png("touch.png", 176, 20, 0x404040, 0x606060, 0x404040, 0x606060, 0x808080, 0x606060, 0x404040, 0x606060, 0x404040);
        res.midi("music/theme.mid");
        world(res);

        // Locals: 0 direction, 1 frame count, 2 and 6 box results, 3 music off, 4 shaking, 7 a key.
        Scr game = new Scr().op(1, 8);
        game.ops(35, lit(1), lit(0), lit(0), lit(0)).ops(35, lit(2), lit(255), lit(255), lit(255)).ops(35, lit(3), lit(200), lit(40), lit(40));
        game.ops(35, lit(4), lit(0), lit(0), lit(96)).ops(64, lit(0), lit(1)).ops(2, lit(0));
        MapGame.place(MapGame.place(MapGame.place(game, 1, 1, 32, 32), 2, 2, 160, 96), 3, 3, 48, 208);
        game.ops(46, lit(5), lit(2));
        int loop = game.at();
        game.op(6).ops(34, loc(0), lit(-1));
        int[] arrows = {UP, DOWN, LEFT, RIGHT};
        for (int dir = 0; dir < 4; dir++) {
            int up = unlessKey(game, arrows[dir]);
            game.ops(34, loc(0), lit(dir)).land(up);
        }
        game.ops(28, loc(0), lit(-1));
        int still = game.jump(4);
        game.ops(53, loc(2), lit(1), loc(0)).land(still);
        game.ops(48, loc(2), lit(5), lit(148), lit(172), lit(0), lit(0));
        game.ops(41, lit(0), lit(0), lit(176), lit(30), lit(0x80000000));
        game.ops(36, lit(156), lit(8), lit(12), lit(12), lit(3), lit(1), lit(0), lit(0), lit(0), lit(360)).op(73);
        box(game, loc(2), "Frame {D,1,1}  {I,0,0,0,0}|#quit 1save 3load *shop", 4, 2, 150, lit(0));
        game.ops(18, loc(1), lit(1)).ops(34, loc(1), slot(0));
        int quit = onPress(game, HASH);
        game.op(13).land(quit);
        int save = onPress(game, KEY1);
        game.ops(83, lit(1)).land(save);
        int restore = onPress(game, KEY3);
        game.ops(84, lit(1)).land(restore);
        int shop = onPress(game, STAR);
        game.op(45, game.name("shop.scr")).land(shop);
        int music = onPress(game, KEY0);
        game.ops(27, loc(3), lit(0));
        int on = game.jump(4);
        game.op(96).ops(34, loc(3), lit(1));
        int off = game.jump(10);
        game.land(on).ops(95, lit(game.name("")), lit(0), lit(0)).ops(34, loc(3), lit(0)).land(off).land(music);
        int shake = onPress(game, KEY7);
        game.ops(27, loc(4), lit(0));
        int still2 = game.jump(4);
        game.ops(42, lit(2)).ops(34, loc(4), lit(1));
        int stop = game.jump(10);
        game.land(still2).op(92).ops(34, loc(4), lit(0)).land(stop).land(shake);
        int url = onPress(game, KEY9);
        game.ops(103, lit(game.name("http://localhost/"))).land(url);
        game.op(16).op(10, loop);
        res.script("game.scr", game);

        // The sage's talk page: two pages, then a choice of two links (left and right pick, 5 goes on).
        Scr talk = new Scr().ops(34, loc(5), lit(0));
        int ask = talk.at();
        talk.op(6).ops(34, loc(5), lit(0));
        int[] inputs = {FIRE, LEFT, RIGHT};
        for (int i = 0; i < 3; i++) {
            int up = onPress(talk, inputs[i]);
            talk.ops(34, loc(5), lit(i + 1)).land(up);
        }
        talk.box(loc(6), "Welcome, traveller.|I keep a gift for you.|Take it? {C,0,3}Yes {C,0,3}No", lit(168), lit(28), lit(150),
                lit(4), lit(0), lit(-1), lit(14), loc(5), lit(0), lit(0), lit(0), lit(0));
        talk.ops(28, loc(6), lit(-1));
        int end = talk.jump(9);
        talk.op(16).op(10, ask);
        talk.land(end);
        res.script("talk.scr", talk);

        Scr area = new Scr().ops(34, loc(5), lit(0));
        int show = area.at();
        area.op(6).op(73);
        box(area, loc(6), "You found a {I,0,0,0,0}: {I,0,0,0,-1}", 4, 150, 168, lit(0));
        area.ops(18, loc(5), lit(1)).ops(34, loc(5), slot(0)).ops(25, loc(5), lit(20));
        int shown = area.jump(4);
        area.op(16).op(10, show).land(shown).op(73);
        res.script("area.scr", area);

        Scr mapinit = new Scr();
        res.script("mapinit.scr", mapinit.ops(95, lit(mapinit.name("/music/theme.mid")), lit(60), lit(-1)));
        res.script("npcmove.scr", new Scr().ops(105, loc(7)));
        res.script("pass.scr", notice("Paused|5: go on"));

        // The shop: the rule's text, then 5 buys; the answer (0 unpaid) shows until # leaves.
        Scr buy = new Scr().ops(34, loc(5), lit(-3));
        int again = buy.at();
        screen(buy, "Shop|{M,0,101002003,0,5}|5: buy   #: back");
        int wait = onPress(buy, FIRE);
        buy.ops(34, loc(5), lit(0)).ops(74, loc(5), lit(5), lit(2), lit(3), lit(1), lit(0)).land(wait);
        buy.ops(23, loc(5), lit(-3));
        int asked = buy.jump(4);
        box(buy, loc(6), "Answer: {D,1,5} (1 paid, 0 unpaid)", 8, 120, 160, lit(0)).land(asked);
        int back = onPress(buy, HASH);
        int leave = buy.jump(10);
        buy.land(back).op(16).op(10, again);
        res.script("shop.scr", buy.land(leave).op(73));

        Scr load = new Scr();
        load.op(1, 2);
        int frame = load.at();
        load.ops(36, lit(0), lit(0), lit(176), lit(220), lit(4), lit(1), lit(0), lit(0), lit(0), lit(0));
        box(load, loc(1), "Loading", 60, 96, -1, lit(0));
        load.ops(18, loc(0), lit(1)).ops(34, loc(0), slot(0)).ops(25, loc(0), lit(10));
        int done = load.jump(4);
        load.op(16).op(10, frame);
        load.land(done).op(73).ops(64, lit(0), lit(0));
        res.script("load.scr", load);
    }
}
