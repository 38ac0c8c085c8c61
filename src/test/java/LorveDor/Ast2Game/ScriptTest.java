/*
 * Builds small scripts with Scr, runs each in the emulator until it ends and checks the registers
 * it leaves. The checks cover expression results, operands read through registers, locals, links
 * and stack slots, conditional jumps, page calls and returns, and the random, date and hash
 * values.
 */
package LorveDor.Ast2Game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sample.Scr.lit;
import static sample.Scr.loc;
import static sample.Scr.reg;
import static sample.Scr.slot;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

import sample.Emu;
import sample.GameTest;
import sample.Res;
import sample.Scr;

/** Values, expressions, jumps, pages and the other script values. */
public class ScriptTest extends GameTest {
    private int[] run(Scr game) throws Exception {
        // Op 13 is appended so the game ends and the await returns; the registers are read after
        // that.
        emu = Emu.run(folder.getRoot(), game.op(13));
        Emu.await(emu::ended);
        return emu.registers();
    }

    /** Each expression op pushes its result, which opcode 34 stores in the next register. */
    @Test
    public void expressionsPushTheirResults() throws Exception {
        int[][] ops = {{18, 7, 5}, {19, 7, 5}, {20, 7, 5}, {21, 7, 5}, {22, 7, 5}, {23, 7, 5}, {24, 5, 5}, {25, 7, 5},
                {26, 5, 4}, {27, 5, 5}, {28, 5, 5}, {76, 0, 0}, {76, 0, 3}, {77, 2, 3}, {77, 2, 0}, {78, 5, 2}, {79, 6, 3}};
        Scr game = new Scr();
        for (int i = 0; i < ops.length; i++)
            game.ops(ops[i][0], lit(ops[i][1]), lit(ops[i][2])).ops(34, reg(i), slot(0));
        game.ops(33, lit(3)).ops(34, reg(17), slot(0)).ops(33, lit(0)).ops(34, reg(18), slot(0));
        int[] r = run(game);
        // Each op's result lands in its own register, e.g. 18 on 7 and 5 gives 12, 20 gives 35, 22
        // gives 2, and 78 on 5 and 2 gives 7; registers 17 and 18 take op 33 on 3 and on 0, giving
        // 1 and 0.
        assertArrayEquals(new int[] {12, 2, 35, 1, 2, 1, 1, 0, 0, 1, 0, 0, 1, 1, 0, 7, 2, 1, 0}, Arrays.copyOf(r, 19));
    }

    @Test
    public void operandKinds() throws Exception {
        // Op 81 makes 40 registers and drops the 5 just put in register 30, which the end checks
        // as length 40 and value 0.
        Scr game = new Scr().ops(34, reg(30), lit(5)).op(81, 40).op(1, 4);
        game.ops(34, loc(0), lit(2)).ops(34, loc(2), lit(9));
        // With local 0 at 2, the link reads local 2, so register 1 gets 9.
        game.ops(34, reg(1), new int[] {2, 0});                         // locals[locals[0]]
        game.ops(34, new int[] {2, 0}, lit(11)).ops(34, reg(2), loc(2)); // written through the link
        game.ops(18, reg(1), lit(1)).ops(34, reg(3), slot(0));          // a register
        // Register 4 expects 13: 1 plus 2, then plus 10.
        game.ops(18, lit(1), lit(2)).ops(18, slot(0), lit(10)).ops(34, reg(4), slot(1)); // a stack slot
        // Raw offsets read through links too: the box's input 1 (locals[locals[0]]) ends it.
        game.ops(34, loc(0), lit(3)).ops(34, loc(3), lit(1));
        game.box(reg(5), "Hi", lit(-1), lit(-1), lit(0), lit(0), lit(0), lit(-1), lit(-1), new int[] {2, 0}, lit(0), lit(0), lit(0), lit(0));
        int[] r = run(game);
        assertArrayEquals(new int[] {9, 11, 10, 13, -1}, Arrays.copyOfRange(r, 1, 6));
        assertEquals(40, r.length);
        assertEquals(0, r[30]);
    }

    @Test
    public void jumpsFollowTheLastValue() throws Exception {
        Scr game = new Scr();
        game.ops(27, lit(1), lit(2));
        int a = game.jump(4);
        game.ops(34, reg(0), lit(1));
        game.land(a).ops(27, lit(1), lit(1));
        int b = game.jump(4);
        game.ops(34, reg(1), lit(1));
        game.land(b).ops(28, lit(1), lit(1));
        int c = game.jump(9);
        game.ops(34, reg(2), lit(1));
        game.land(c);
        int d = game.jump(10);
        game.ops(34, reg(3), lit(1));
        game.land(d);
        // Jump 4 passes its store after the false 27 on 1 and 2, and falls through after the true
        // 27 on 1 and 1; jumps 9 and 10 both pass their stores here.
        assertArrayEquals(new int[] {0, 1, 0, 0}, Arrays.copyOf(run(game), 4));
    }

    /** sub.scr adds 10 to register 0 and calls add.scr, which adds 1 to register 5. */
    @Test
    public void pagesReturnIntoTheirCallers() throws Exception {
        File dir = folder.getRoot();
        Scr sub = new Scr().ops(18, reg(0), lit(10)).ops(34, reg(0), slot(0));
        new Res(dir).script("sub.scr", sub.op(45, sub.name("add.scr")))
                .script("add.scr", new Scr().ops(18, reg(5), lit(1)).ops(34, reg(5), slot(0)));
        Scr game = new Scr().ops(34, reg(0), lit(1));
        game.op(45, game.name("sub.scr")).ops(34, reg(1), reg(0));
        game.op(43, game.name("add.scr")).ops(34, reg(2), reg(5));
        game.op(44, game.name("sub.scr")).op(45, game.name("sub.scr"));
        // Register 1 at 11 shows op 45 returns after sub.scr, and register 2 at 2 shows op 43
        // returns after add.scr; across ops 44 and 45, sub.scr runs only once more, taking
        // register 0 to 21 and add.scr's count to 3.
        assertArrayEquals(new int[] {21, 11, 2, 0, 0, 3}, Arrays.copyOf(run(game), 6));
    }

    /** Twelve random values from 3 to 5 are not all the same; a range from 5 down to 3 gives 5. */
    @Test
    public void otherValues() throws Exception {
        Scr game = new Scr().op(1, 8);
        for (int i = 0; i < 12; i++)
            game.ops(37, reg(20 + i), lit(3), lit(5));
        game.ops(37, reg(1), lit(5), lit(3));
        game.ops(38, reg(2)).ops(39, reg(3)).op(66, -1, 4, game.name("hero"), 0, 0, 0, 0, 0, 0, 0, 0).ops(82, loc(0));
        for (int i = 0; i < 8; i++)
            game.ops(34, reg(10 + i), loc(i));
        int[] r = run(game);
        Calendar now = Calendar.getInstance();
        int[] random = Arrays.copyOfRange(r, 20, 32);
        assertTrue(Arrays.stream(random).allMatch(v -> v >= 3 && v <= 5) && Arrays.stream(random).distinct().count() > 1);
        // Op 37 from 5 down to 3 gives 5, ops 38 and 39 give 176 and 220, and op 66 gives the hash
        // of its name.
        assertArrayEquals(new int[] {5, 176, 220, "hero".hashCode()}, Arrays.copyOfRange(r, 1, 5));
        // Op 82 fills locals from local 0: year, 1-based month and day in 0 to 2, day of week in 6
        // and epoch seconds in 7, all copied to registers 10 to 17.
        assertArrayEquals(new int[] {now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE)}, Arrays.copyOfRange(r, 10, 13));
        assertEquals(now.get(Calendar.DAY_OF_WEEK), r[16]);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - r[17]) < 60);
    }
}
