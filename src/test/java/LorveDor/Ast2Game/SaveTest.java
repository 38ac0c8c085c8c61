package LorveDor.Ast2Game;

import static org.junit.Assert.assertEquals;
import static sample.Scr.lit;
import static sample.Scr.loc;
import static sample.Scr.reg;
import static sample.Scr.slot;

import java.io.File;

import org.junit.Test;

import sample.Emu;
import sample.GameTest;
import sample.Res;
import sample.Scr;

/** Saving and loading games in slots (opcodes 83 to 86). */
public class SaveTest extends GameTest {
    /** Opcode 85 with a prefix of this test's own, so no other game's slots are seen. */
    private Scr prefixed() {
        Scr game = new Scr();
        return game.op(85, game.name("t" + System.nanoTime()));
    }

    /**
     * The first run finds slot 1 empty (register 1 is -1), goes on past a load of empty slot 9,
     * saves with local 0 set and quits. The second finds the slot and loads it, and the game goes
     * on after the save point with the local.
     */
    @Test
    public void aSavedGameContinuesInTheNextRun() throws Exception {
        int nonce = (int) System.nanoTime();
        Scr game = prefixed().ops(86, reg(1), lit(1)).ops(34, reg(3), lit(0)).ops(34, reg(4), lit(0)).ops(23, reg(1), lit(0));
        int fresh = game.jump(4);
        game.ops(84, lit(1)).ops(34, reg(4), lit(-1));
        game.land(fresh).ops(84, lit(9)).op(1, 2).ops(34, loc(0), lit(nonce)).ops(83, lit(1));
        game.ops(34, reg(3), loc(0)).op(13);
        File dir = folder.getRoot();
        Res.standard(dir).script("load.scr", new Scr()).script("game.scr", game);
        emu = Emu.start(dir, "--rms", "file");
        Emu.await(emu::ended);
        assertEquals(-1, emu.registers()[1]);
        emu = Emu.start(dir, "--rms", "file");
        Emu.await(emu::ended);
        assertEquals(1, emu.registers()[1]);
        assertEquals(nonce, emu.registers()[3]);
        assertEquals(0, emu.registers()[4]);
    }

    /**
     * sub.scr saves and counts in register 8; the game loads once after sub.scr returned, so
     * sub.scr goes on after its save point a second time and again returns into the game. The game
     * has no locals.
     */
    @Test
    public void aGameSavedInACalledPageReturnsIntoItsCaller() throws Exception {
        Scr sub = new Scr().ops(83, lit(2)).ops(18, reg(8), lit(1)).ops(34, reg(8), slot(0));
        new Res(folder.getRoot()).script("sub.scr", sub);
        Scr game = prefixed();
        game.op(45, game.name("sub.scr")).ops(18, reg(10), lit(1)).ops(34, reg(10), slot(0)).ops(27, reg(9), lit(0));
        int done = game.jump(4);
        game.ops(34, reg(9), lit(1)).ops(84, lit(2));
        game.land(done).op(13);
        emu = Emu.run(folder.getRoot(), game);
        Emu.await(emu::ended);
        assertEquals(2, emu.registers()[8]);
        assertEquals(2, emu.registers()[10]);
    }
}
