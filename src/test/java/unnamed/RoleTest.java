package unnamed;

import static org.junit.Assert.assertEquals;
import static sample.MapGame.step;

import org.junit.Test;

import sample.Emu;
import sample.GameTest;
import sample.MapGame;
import sample.Scr;

/** Job 9: roles placed on the map, walking with its rules, and the scripts they queue. */
public class RoleTest extends GameTest {
    private void start() throws Exception {
        emu = Emu.start(MapGame.write(folder.getRoot(), new Scr(), new Scr()));
        emu.awaitRegister(12, 0);
        Emu.await(() -> emu.registers()[13] == 32);
    }

    private void at(int x, int y) {
        try {
            Emu.await(() -> emu.registers()[13] == x && emu.registers()[14] == y);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The wall takes column 6 (x 96 to 111) from row 0 to 4. */
    @Test
    public void heroWalksAndStopsAtWallsAndEdges() throws Exception {
        start();
        assertEquals(1, emu.registers()[20]);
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
}
