/*
 * Runs scripted games in the emulator to check two things. A pause pushes the pass.scr page once
 * and holds the game until that page ends. Opcode 103 hands its URL to the host, which reports it
 * through the emulator's Message listeners.
 */
package LorveDor.Ast2Game;

import static org.junit.Assert.assertEquals;
import static sample.Scr.lit;
import static sample.Scr.reg;
import static sample.Scr.slot;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import sample.Emu;
import sample.GameTest;
import sample.Res;
import sample.Scr;

/** Pausing and resuming, and opening a URL. */
public class PauseTest extends GameTest {
    /** Counts frames in register 0. */
    private static Scr counter() {
        Scr game = new Scr();
        int loop = game.at();
        // Op 16 sits between increments and op 10 jumps back to loop, so register 0 keeps rising
        // while the game runs.
        return game.ops(18, reg(0), lit(1)).ops(34, reg(0), slot(0)).op(16).op(10, loop);
    }

    /** pass.scr counts its starts in register 10 and waits until register 11 is set. */
    @Test
    public void pausePushesPassScriptOnceAndResumeReturnsToTheGame() throws Exception {
        Scr pass = new Scr().ops(18, reg(10), lit(1)).ops(34, reg(10), slot(0));
        int wait = pass.at();
        pass.op(16).ops(28, reg(11), lit(0));
        pass.op(9, wait);
        new Res(folder.getRoot()).script("pass.scr", pass.ops(34, reg(11), lit(2)));
        emu = Emu.run(folder.getRoot(), counter());
        emu.awaitAtLeast(0, 3);
        MIDletAccess access = MIDletBridge.getMIDletAccess(emu.midlet);
        // There are two pauses in a row, yet register 10 must end at 1, so only one pass.scr page
        // is pushed.
        access.pauseApp();
        access.pauseApp();
        emu.awaitRegister(10, 1);
        int frames = emu.registers()[0];
        access.startApp();
        Thread.sleep(300);
        // Register 0 stands still for 300 ms after startApp, so resuming alone does not continue
        // the game while pass.scr waits on register 11.
        assertEquals(frames, emu.registers()[0]);
        emu.registers()[11] = 1;
        emu.awaitRegister(11, 2);
        emu.awaitAtLeast(0, frames + 2);
        assertEquals(1, emu.registers()[10]);
    }

    @Test
    public void openUrlReachesTheHost() throws Exception {
        List<String> messages = new Vector<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        Scr game = new Scr();
        game.ops(103, lit(game.name("http://localhost/sample"))).op(13);
        emu = Emu.run(folder.getRoot(), game);
        Emu.await(() -> messages.toString().contains("http://localhost/sample"));
    }
}
