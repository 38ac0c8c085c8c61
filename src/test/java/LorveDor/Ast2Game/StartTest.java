package LorveDor.Ast2Game;

import static org.junit.Assert.assertEquals;
import static sample.Scr.lit;
import static sample.Scr.reg;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.Emu;
import sample.Res;
import sample.Scr;

public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void gameScriptRunsAndQuits() throws Exception {
        File dir = folder.getRoot();
        Res res = new Res(dir).gmp(1, 1, 1, 1, 0).phone(176, 208, 0, 0, 0).setup(0, 1, 2, 3, 4, 5, 10, 13);
        res.script("game.scr", new Scr().ops(18, lit(40), lit(2)).ops(34, reg(5), Scr.slot(0)).op(13));
        res.script("load.scr", new Scr().ops(64, lit(0), lit(0)));
        Emu emu = Emu.start(dir);
        Emu.await(emu::ended);
        assertEquals(42, emu.registers()[5]);
    }
}
