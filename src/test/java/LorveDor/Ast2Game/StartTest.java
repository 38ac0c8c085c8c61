package LorveDor.Ast2Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sample.Scr.lit;
import static sample.Scr.reg;
import static sample.Scr.slot;

import java.io.File;

import org.junit.Test;

import sample.Emu;
import sample.GameTest;
import sample.Res;
import sample.Scr;

/** The start, the load screen, quitting and the registers kept between runs. */
public class StartTest extends GameTest {
    /** game.scr counts its frames in register 0, one each frame delay (opcode 3: 120 ms), and quits after 8. */
    @Test
    public void gameScriptRunsAFrameEachFrameDelayAndQuits() throws Exception {
        Scr game = new Scr().ops(3, lit(120));
        int loop = game.at();
        game.ops(18, reg(0), lit(1)).ops(34, reg(0), slot(0)).op(16).ops(24, reg(0), lit(8)).op(4, loop);
        emu = Emu.run(folder.getRoot(), game.ops(18, lit(40), lit(2)).ops(34, reg(5), slot(0)).op(13));
        emu.awaitAtLeast(0, 1);
        int frame = emu.registers()[0] + 1;
        emu.awaitAtLeast(0, frame);
        long start = System.currentTimeMillis();
        Emu.await(emu::ended);
        assertTrue(System.currentTimeMillis() - start >= (8 - frame) * 120 - 20);
        assertEquals(42, emu.registers()[5]);
    }

    /**
     * load.scr counts its frames in register 2 and sets a frame delay of 10 (opcode 3), then idles
     * after 15; game.scr sets 80 each frame and restarts load.scr at its frame 30. The load screen
     * still waits the game's frame delay between most of its frames.
     */
    @Test
    public void loadScreenRunsAtMostOncePerFrameDelayAndRestarts() throws Exception {
        File dir = folder.getRoot();
        Scr load = new Scr();
        load.ops(18, reg(3), lit(1)).ops(34, reg(3), slot(0)).ops(34, reg(2), lit(0));
        int frame = load.at();
        load.ops(3, lit(10)).ops(18, reg(2), lit(1)).ops(34, reg(2), slot(0)).ops(27, reg(2), lit(15));
        int more = load.jump(4);
        load.ops(64, lit(0), lit(0));
        load.land(more).op(16).op(10, frame);
        new Res(dir).script("load.scr", load);
        Scr game = new Scr().ops(64, lit(0), lit(1));
        int loop = game.at();
        game.ops(3, lit(80)).ops(18, reg(1), lit(1)).ops(34, reg(1), slot(0)).ops(27, reg(1), lit(30));
        int again = game.jump(4);
        game.ops(64, lit(0), lit(1));
        game.land(again).op(16).op(10, loop);
        emu = Emu.run(dir, game);
        emu.awaitAtLeast(2, 3);
        long start = System.currentTimeMillis();
        emu.awaitAtLeast(2, 15);
        assertTrue(System.currentTimeMillis() - start >= 250);
        Emu.await(() -> emu.registers()[3] == 2 && (Integer) emu.get("LorveDor.Ast2Game.GameCanvas", "current.loadScreen.state") == 3);
    }


    @Test
    public void registersAreKeptBetweenRuns() throws Exception {
        int nonce = (int) System.nanoTime();
        emu = Emu.start(write(new Scr().ops(34, reg(7), lit(nonce)).op(13)), "--rms", "file");
        Emu.await(emu::ended);
        emu = Emu.start(write(new Scr().op(16).op(13)), "--rms", "file");
        assertEquals(nonce, emu.registers()[7]);
    }

    private File write(Scr game) throws Exception {
        File dir = folder.newFolder();
        Res.standard(dir).script("game.scr", game).script("load.scr", new Scr());
        return dir;
    }
}
