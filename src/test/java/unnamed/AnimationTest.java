package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sample.Scr.lit;
import static sample.Scr.reg;

import java.util.Arrays;

import org.junit.Test;

import sample.Emu;
import sample.GameTest;
import sample.Res;
import sample.SampleGame;
import sample.Scr;

/** Actor animations, frame pictures, shapes, fades and the camera offset. */
public class AnimationTest extends GameTest {
    /** Clears the screen in palette colour 1 (black), then runs each.scr, every frame; frame counts in register 30. */
    private void start(Scr setup, Scr each) throws Exception {
        Res res = Res.standard(folder.getRoot());
        SampleGame.world(res);
        res.script("each.scr", each);
        Scr game = setup.ops(35, lit(1), lit(0), lit(0), lit(0));
        int loop = game.at();
        game.ops(36, lit(0), lit(0), lit(176), lit(220), lit(1), lit(1), lit(0), lit(0), lit(0), lit(0));
        game.op(45, game.name("each.scr")).ops(18, reg(30), lit(1)).ops(34, reg(30), Scr.slot(0)).op(16).op(10, loop);
        emu = Emu.run(folder.getRoot(), game);
        emu.awaitAtLeast(30, 3);
    }

    /**
     * Action 0 of /Actions/2 shows part 0 (yellow) then part 1 (cyan); two loops end on part 1.
     * Three loops of frames lasting three draws end on draw 15 (register 7 counts 14); an unknown actor writes 0.
     */
    @Test
    public void aCountedActionStopsOnItsLastFrame() throws Exception {
        new Res(folder.getRoot()).action(3, 24, 24, new int[] {2, 3}, new int[] {9, 0, 3, 1, 3});
        Scr setup = new Scr().ops(46, lit(5), lit(2)).ops(34, reg(1), lit(2)).ops(104, reg(3), lit(5), lit(0));
        setup.ops(46, lit(8), lit(3)).ops(34, reg(6), lit(3)).ops(34, reg(9), lit(3));
        Scr each = new Scr().ops(48, reg(0), lit(5), lit(20), lit(20), lit(0), reg(1));
        each.ops(48, reg(5), lit(8), lit(100), lit(20), lit(0), reg(6)).ops(28, reg(5), lit(-2));
        int done = each.jump(4);
        each.ops(18, reg(7), lit(1)).ops(34, reg(7), Scr.slot(0)).land(done);
        start(setup, each.ops(48, reg(8), lit(99), lit(0), lit(0), lit(0), reg(9)));
        emu.awaitRegister(0, -2);
        emu.awaitRegister(5, -2);
        assertArrayEquals(new int[] {0, 0, 24, 24, -2, 0, 14, 0, 0}, Arrays.copyOfRange(emu.registers(), 1, 10));
        emu.awaitPixels(30, 30, 0x00F0F0);
    }

    /**
     * Loop count -1 draws without advancing, 0 loops on, an action past the last is ignored; 49 swaps
     * frame 2 for 4 (magenta) or 200 (wider); 47 removes an actor.
     */
    @Test
    public void stillAndLoopingActionsAndSwappedFrames() throws Exception {
        new Res(folder.getRoot()).png("frames/200.png", 32, 16, 0x80FF80);
        Scr setup = new Scr().ops(46, lit(5), lit(2)).ops(46, lit(6), lit(2)).ops(49, lit(5), lit(2), lit(4)).ops(46, lit(7), lit(2)).ops(47, lit(7));
        setup.ops(46, lit(8), lit(2)).ops(49, lit(8), lit(2), lit(200));
        Scr each = new Scr().ops(48, reg(0), lit(5), lit(20), lit(20), lit(0), lit(-1)).ops(48, reg(3), lit(8), lit(100), lit(60), lit(0), lit(-1));
        each.ops(48, reg(4), lit(5), lit(20), lit(20), lit(2), lit(-1));
        each.ops(48, reg(1), lit(6), lit(80), lit(20), lit(0), lit(0)).ops(18, reg(1), reg(2)).ops(34, reg(2), Scr.slot(0));
        start(setup, each);
        emu.awaitAtLeast(2, 10);
        assertEquals(0, emu.registers()[0]);
        emu.awaitPixels(25, 25, 0xF000F0, 100 + 28, 60 + 8, 0x80FF80);
        Object actors = emu.get("LorveDor.Ast2Game.GameCanvas", "current.context.actors.items");
        assertTrue(actors.getClass().getMethod("get", int.class).invoke(actors, 7) == null);
    }

    /** Palette colours, shapes and a half transparent fade; a frame picture turned 90 degrees. */
    @Test
    public void shapesFadesAndPictures() throws Exception {
        Scr setup = new Scr().ops(35, lit(2), lit(255), lit(255), lit(255));
        Scr each = new Scr().ops(36, lit(10), lit(10), lit(40), lit(40), lit(2), lit(1), lit(0), lit(0), lit(0), lit(0));
        each.ops(36, lit(60), lit(10), lit(40), lit(40), lit(2), lit(1), lit(0), lit(0), lit(0), lit(180));
        each.ops(41, lit(10), lit(10), lit(20), lit(20), lit(0x80000000));
        each.ops(88, lit(5), lit(5), lit(120), lit(10), lit(0), lit(0), lit(0), lit(0), lit(0));
        start(setup, each);
        emu.awaitPixels(45, 45, 0xFFFFFF, 80, 25, 0xFFFFFF, 80, 40, 0, 125, 35, 0xFFA000, 145, 15, 0);
        Emu.await(() -> {
            int faded = emu.screen().getRGB(15, 15) & 0xFFFFFF;
            return faded != 0xFFFFFF && faded != 0 && (faded & 0xFF) > 0x60 && (faded & 0xFF) < 0xA0;
        });
    }

    /** Left edge of the white square, 20 wide, on row 60, or -1 while it is not wholly drawn. */
    private int squareX() throws Exception {
        int[] row = emu.screen().getRGB(40, 60, 50, 1, null, 0, 50);
        for (int x = 0; x < 20; x++)
            if ((row[x] & 0xFFFFFF) == 0xFFFFFF)
                return (row[x + 19] & 0xFFFFFF) == 0xFFFFFF && (row[x + 20] & 0xFFFFFF) != 0xFFFFFF ? 40 + x : -1;
        return -1;
    }

    /** Opcode 42 shakes the drawn frame (a white square at x 50), 92 stops it at frame 20; 40 frees picture 5. */
    @Test
    public void shakeOffsetsTheFrameAndPicturesAreFreed() throws Exception {
        Scr setup = new Scr().ops(35, lit(2), lit(255), lit(255), lit(255)).ops(42, lit(4));
        setup.ops(88, lit(5), lit(0), lit(0), lit(0), lit(0), lit(0), lit(0), lit(0), lit(0));
        Scr each = new Scr().ops(36, lit(50), lit(50), lit(20), lit(20), lit(2), lit(1), lit(0), lit(0), lit(0), lit(0)).ops(27, reg(30), lit(20));
        int on = each.jump(4);
        each.op(92).land(on);
        start(setup.ops(40, lit(5)), each);
        Emu.await(() -> squareX() != -1 && squareX() != 50);
        emu.awaitAtLeast(30, 23);
        for (int i = 0, x; i < 10; i++, Thread.sleep(30))
            assertTrue((x = squareX()) == -1 || x == 50);
        assertTrue(!((java.util.Hashtable<?, ?>) emu.get("unnamed.Camera", "counts")).containsKey(5));
    }
}
