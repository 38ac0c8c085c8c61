package sample;

import static sample.Scr.lit;
import static sample.Scr.reg;
import static sample.Scr.slot;

import java.io.File;

/**
 * A test game on the sample world: map 0 with the hero (role id 1), the sage (2) and the guard
 * (3) on it. Each frame it draws the map (opcode 6), takes one step of the hero in the direction
 * the test puts in register 10 (result in 11, step count in 12), and shows the hero's x, y and
 * facing in registers 13 to 15.
 */
public final class MapGame {
    private MapGame() {
    }

    /** Opcode 50: place role id from /Roles/role at x, y facing down, with its own sprite. */
    public static Scr place(Scr s, int id, int role, int x, int y) {
        return s.ops(50, lit(id), lit(role), lit(x), lit(y), lit(1), lit(-2)).ops(52, lit(id));
    }

    /** The world and scripts; extra runs once after setup, each runs every frame. */
    public static File write(File dir, Scr extra, Scr each) throws Exception {
        Res res = Res.standard(dir);
        SampleGame.world(res);
        res.script("mapinit.scr", new Scr().ops(34, reg(20), lit(1)));
        res.script("talk.scr", new Scr().ops(18, reg(22), lit(1)).ops(34, reg(22), slot(0)));
        res.script("area.scr", new Scr().ops(18, reg(21), lit(1)).ops(34, reg(21), slot(0)));
        res.script("npcmove.scr", new Scr().ops(105, reg(25)));
        res.script("load.scr", new Scr());
        res.script("extra.scr", extra).script("each.scr", each);
        Scr game = new Scr().op(1, 4).ops(34, reg(10), lit(-1)).ops(2, lit(0));
        place(place(place(game, 1, 1, 32, 32), 2, 2, 160, 96), 3, 3, 48, 208);
        game.op(45, game.name("extra.scr"));
        int loop = game.at();
        game.op(6).ops(28, reg(10), lit(-1));
        int idle = game.jump(4);
        game.ops(53, reg(11), lit(1), reg(10)).ops(34, reg(10), lit(-1)).ops(18, reg(12), lit(1)).ops(34, reg(12), slot(0));
        game.land(idle).ops(56, reg(13), lit(1), lit(-2)).ops(56, reg(14), lit(1), lit(-3)).ops(56, reg(15), lit(1), lit(-6));
        game.op(45, game.name("each.scr")).op(16).op(10, loop);
        res.script("game.scr", game);
        return dir;
    }

    /** Walks the hero one step in direction dir (0 up, 1 down, 2 left, 3 right); returns opcode 53's result. */
    public static int step(Emu emu, int dir) throws Exception {
        int steps = emu.registers()[12];
        emu.registers()[10] = dir;
        emu.awaitRegister(12, steps + 1);
        Emu.await(() -> emu.registers()[10] == -1);
        return emu.registers()[11];
    }

    /** An each.scr that runs work.scr once when the test sets register 26 to 1, then drops the page and sets 2. */
    public static Scr onSignal() {
        Scr each = new Scr().ops(27, reg(26), lit(1));
        int skip = each.jump(4);
        return each.op(45, each.name("work.scr")).op(44, each.name("work.scr")).ops(34, reg(26), lit(2)).land(skip);
    }

    /** Writes work.scr and has onSignal's each.scr run it. */
    public static void signal(Emu emu, Scr work) throws Exception {
        new Res(emu.dir).script("work.scr", work);
        emu.registers()[26] = 1;
        emu.awaitRegister(26, 2);
    }
}
