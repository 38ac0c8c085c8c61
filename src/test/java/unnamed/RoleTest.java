package unnamed;

import static org.junit.Assert.assertEquals;
import static sample.MapGame.step;
import static sample.Scr.lit;
import static sample.Scr.reg;

import org.junit.Test;

import sample.Emu;
import sample.GameTest;
import sample.MapGame;
import sample.Scr;

/** Roles placed on the map, walking with its rules, and the scripts they queue. */
public class RoleTest extends GameTest {
    private void start() throws Exception {
        start(new Scr(), new Scr());
    }

    private void start(Scr extra, Scr each) throws Exception {
        emu = Emu.start(MapGame.write(folder.getRoot(), extra, each));
        Emu.await(() -> emu.registers()[13] != 0);
    }

    private void at(int x, int y) {
        try {
            Emu.await(() -> emu.registers()[13] == x && emu.registers()[14] == y);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The wall takes column 6 (x 96 to 111) from row 0 to 4; the bottom row ends at y 240. */
    @Test
    public void heroWalksAndStopsAtWallsAndEdges() throws Exception {
        start();
        for (int i = 0; i < 6; i++)
            assertEquals(-1, step(emu, 3));
        at(80, 32);
        assertEquals(-7, step(emu, 3));
        at(80, 32);
        assertEquals(3, emu.registers()[15]);
        for (int i = 0; i < 4; i++)
            assertEquals(-1, step(emu, 0));
        at(80, 0);
        assertEquals(-3, step(emu, 0));
        for (int i = 0; i < 10; i++)
            step(emu, 2);
        at(0, 0);
        assertEquals(-4, step(emu, 2));
        walk(1, 28);
        at(0, 224);
        assertEquals(-6, step(emu, 1));
    }

    /** The stone at row 8, column 6 (x 96, y 128): a hero half a tile above it slides up around it. */
    @Test
    public void heroSidestepsAroundACorner() throws Exception {
        start();
        for (int i = 0; i < 11; i++)
            step(emu, 1);
        for (int i = 0; i < 6; i++)
            step(emu, 3);
        at(80, 120);
        assertEquals(-1, step(emu, 3));
        at(80, 112);
        assertEquals(-1, step(emu, 3));
        at(88, 112);
    }

    /** With the sage at x 80, y 100, the side-step up would land on it, so the hero slides down. */
    @Test
    public void heroSidestepsAroundARoleNotOntoIt() throws Exception {
        start(new Scr().ops(55, lit(2), lit(-2), lit(80)).ops(55, lit(2), lit(-3), lit(100)), new Scr());
        walk(1, 11);
        walk(3, 6);
        at(80, 120);
        assertEquals(-1, step(emu, 3));
        at(80, 128);
    }

    private void walk(int dir, int steps) throws Exception {
        for (int i = 0; i < steps; i++)
            step(emu, dir);
    }

    /**
     * The area (x 64, y 144) runs area.scr once each time the hero walks onto it; the box at x 160,
     * y 160 turns a step into it aside.
     */
    @Test
    public void areaScriptRunsOnEntryAndCollisionBoxesBlock() throws Exception {
        start();
        walk(1, 14);
        walk(3, 1);
        assertEquals(0, emu.registers()[21]);
        walk(3, 2);
        at(56, 144);
        assertEquals(1, emu.registers()[21]);
        walk(3, 10);
        at(136, 144);
        assertEquals(-1, step(emu, 3));
        at(136, 136);
        walk(1, 1);
        walk(2, 7);
        at(80, 144);
        assertEquals(2, emu.registers()[21]);
    }

    /** Walking into the sage (type 1) is blocked, turns the sage to face the hero and runs its talk page. */
    @Test
    public void walkingIntoARoleTalksToIt() throws Exception {
        Scr each = new Scr().ops(56, reg(16), lit(2), lit(-6)).ops(87, reg(18)).ops(28, reg(18), lit(-1));
        int none = each.jump(4);
        each.ops(34, reg(17), reg(18)).land(none);
        start(new Scr(), each);
        walk(1, 8);
        walk(3, 13);
        at(136, 96);
        assertEquals(0, emu.registers()[22]);
        assertEquals(-10, step(emu, 3));
        at(136, 96);
        emu.awaitRegister(22, 1);
        emu.awaitRegister(16, 2);
        assertEquals(2, emu.registers()[17]);
    }

    /**
     * Opcodes 55 and 56 set and read position, facing and stats; 58 removes the guard, 54 takes the
     * sage off the map; 53 with an action for an unknown role does nothing.
     */
    @Test
    public void propertiesAndRemoval() throws Exception {
        Scr extra = new Scr().ops(55, lit(1), lit(-2), lit(64)).ops(55, lit(1), lit(-3), lit(48)).ops(55, lit(1), lit(-6), lit(2));
        extra.ops(55, lit(1), lit(1), lit(77)).ops(55, lit(1), lit(-4), lit(5)).ops(56, reg(16), lit(1), lit(1));
        extra.ops(56, reg(17), lit(1), lit(-4)).ops(56, reg(18), lit(2), lit(13)).op(58, 0, 3).ops(54, lit(2)).ops(53, reg(19), lit(9), lit(-2));
        start(extra, new Scr());
        at(64, 48);
        int[] r = emu.registers();
        assertEquals("2 77 64 1 -1", r[15] + " " + r[16] + " " + r[17] + " " + r[18] + " " + r[19]);
        assertEquals(null, emu.role(3));
        Object sage = emu.role(2);
        assertEquals(null, sage.getClass().getField("map").get(sage));
        emu.awaitPixels(164, 100, 0x305030);
    }

    /** Opcode 57: actor 5 (cyan, 24 by 24) under the hero, then as an overlay shown for two cycles. */
    @Test
    public void overlays() throws Exception {
        Scr extra = new Scr().ops(46, lit(5), lit(2)).ops(57, lit(1), lit(5), lit(1), lit(-3));
        start(extra.ops(57, lit(1), lit(5), lit(1), lit(2)), new Scr());
        Object hero = emu.role(1);
        Emu.await(() -> (Integer) hero.getClass().getField("balloonRepeats").get(hero) == 0);
        emu.awaitPixels(32 + 20, 32 + 20, 0x00F0F0, 32 + 4, 32 + 4, 0xE04040);
    }
}
