/*
 * Drives a small polling script with key and pointer events, or with script opcodes, and reads
 * each binding's held state from registers. keys() builds a loop that copies every binding into a
 * register each frame and sets register 3 after the first pass. Tests wait for register 3 before
 * sending input, so the script is already polling when the first event arrives. await spins until
 * registers 0 to 2 match the expected FIRE, UP and LEFT states.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static sample.Scr.lit;
import static sample.Scr.reg;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import sample.Emu;
import sample.GameTest;
import sample.Res;
import sample.Scr;

/** Keys through the phone.stp bindings, opcodes 8, 75 and 94, and the touch strip. */
public class InputTest extends GameTest {
    static final int UP = 0x200, LEFT = 0x800, FIRE = 0x1000, Q = 0x20000, S = 0x40000;

    /** Every frame registers 0 to 2 show whether FIRE, UP and LEFT are held, 4 and 5 bindings Q and S. */
    private Scr keys() {
        Scr game = new Scr();
        int loop = game.at();
        game.op(8, FIRE, -1, 0).op(8, UP, -1, 1).op(8, LEFT, -1, 2).ops(34, reg(3), lit(1)).op(8, Q, -1, 4).op(8, S, -1, 5);
        // The jump goes back to the first op, so polling repeats after each opcode 16.
        return game.op(16).op(10, loop);
    }

    private void await(int fire, int up, int left) throws Exception {
        Emu.await(() -> emu.registers()[0] == fire && emu.registers()[1] == up && emu.registers()[2] == left);
    }

    @Test
    public void boundKeysSetAndClearTheirOwnBits() throws Exception {
        emu = Emu.run(folder.getRoot(), keys());
        DisplayAccess display = MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess();
        emu.awaitRegister(3, 1);
        // Pressing -5, -1 and 100 must hold FIRE and UP but leave LEFT clear, so 100 is not bound
        // to LEFT.
        display.keyPressed(-5);
        display.keyPressed(-1);
        display.keyPressed(100);
        await(1, 1, 0);
        // Releasing -1 clears only UP; FIRE stays held because -5 is still pressed.
        display.keyReleased(-1);
        display.keyReleased(100);
        await(1, 0, 0);
        // 55 and 57 hold the Q and S bindings, read into registers 4 and 5.
        display.keyPressed(55);
        display.keyPressed(57);
        Emu.await(() -> emu.registers()[4] == 1 && emu.registers()[5] == 1);
        display.keyReleased(55);
        display.keyReleased(57);
        Emu.await(() -> emu.registers()[4] == 0 && emu.registers()[5] == 0);
    }

    @Test
    public void scriptsPressReleaseAndClearKeys() throws Exception {
        // Opcode 94 with last operand 1 presses a key and with 0 releases it, so register 0 sees
        // FIRE held. Pressing -1 and releasing -5 make registers 1 and 2 read 0 and 1. Opcode 75
        // then clears held keys, so register 3 reads UP as 0.
        Scr game = new Scr().ops(94, lit(-5), lit(0), lit(1)).op(8, FIRE, -1, 0);
        game.ops(94, lit(-1), lit(0), lit(1)).ops(94, lit(-5), lit(0), lit(0)).op(8, FIRE, -1, 1).op(8, UP, -1, 2);
        game.op(75).op(8, UP, -1, 3).op(13);
        emu = Emu.run(folder.getRoot(), game);
        Emu.await(emu::ended);
        int[] r = emu.registers();
        assertEquals("1 0 1 0", r[0] + " " + r[1] + " " + r[2] + " " + r[3]);
    }

    /** A 180 by 20 strip: nine cells of 20 with 20 pixels of padding on each side. */
    @Test
    public void touchStripZonesPressKeys() throws Exception {
        Res.standard(folder.getRoot()).phone(176, 220, 0, 1, 1).png("touch.png", 180, 20, 0x808080);
        emu = Emu.run(folder.getRoot(), keys());
        emu.awaitRegister(3, 1);
        DisplayAccess display = MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess();
        // x 65 is 45 past the 20-pixel padding, which puts it 5 pixels into cell 2, bound to LEFT.
        display.pointerPressed(20 + 2 * 20 + 5, 205);
        await(0, 0, 1);
        display.pointerReleased(20 + 2 * 20 + 5, 205);
        await(0, 0, 0);
        // A press above the strip, at y 100, holds FIRE instead.
        display.pointerPressed(90, 100);
        await(1, 0, 0);
        // The script's screen is 200 high: the 220 set for the phone less the strip's 20 rows.
        assertEquals(200, (short) (Short) emu.get("unnamed.PhoneConfig", "screenHeight"));
    }
}
