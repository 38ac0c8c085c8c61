package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sample.Scr.lit;
import static sample.Scr.loc;
import static sample.Scr.reg;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

import sample.Emu;
import sample.GameTest;
import sample.Res;
import sample.SampleGame;
import sample.Scr;

/** Text boxes with their markers, pages and links, and items. */
public class TextTest extends GameTest {
    private Object box(String key) throws Exception {
        Hashtable<?, ?> items = emu.boxes();
        Emu.await(() -> items.containsKey(key));
        return items.get(key);
    }

    private Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    /** Waits until text of colour rgb shows between x0, y0 and x1, y1 on the screen. */
    private void shows(int x0, int y0, int x1, int y1, int rgb) throws Exception {
        Emu.await(() -> {
            BufferedImage screen = emu.screen();
            boolean found = false;
            for (int x = x0; x < x1; x++)
                for (int y = y0; y < y1; y++)
                    found |= (screen.getRGB(x, y) & 0xFFFFFF) == rgb;
            return found;
        });
    }

    /** Clears the screen in black (unset palette colour 0), so white text shows. */
    private static Scr clear(Scr s) {
        return s.ops(36, lit(0), lit(0), lit(176), lit(220), lit(0), lit(1), lit(0), lit(0), lit(0), lit(0));
    }

    private Emu start(Scr game) throws Exception {
        SampleGame.world(Res.standard(folder.getRoot()));
        return Emu.run(folder.getRoot(), game);
    }

    /**
     * Three lines shown one a page; the last has two links. Input comes from register 5, y and x
     * from 8 and 9: the box moves to a new y, and -1 keeps its place and is written back.
     */
    @Test
    public void dialoguePagesAndLinks() throws Exception {
        Scr game = new Scr().ops(35, lit(3), lit(0), lit(0), lit(255)).ops(34, reg(8), lit(150)).ops(34, reg(9), lit(8));
        int loop = game.at();
        clear(game).ops(28, reg(0), lit(-1));
        int done = game.jump(4);
        game.box(reg(0), "Hello there|Take it?|{C,0,3}Yes {C,0,3}No", lit(160), lit(12), reg(8), reg(9), lit(0), lit(-1),
                lit(12), reg(5), lit(0), lit(0), lit(0), lit(0));
        game.land(done).op(16).op(10, loop);
        emu = start(game);
        Object box = box("Hello there|Take it?|{C,0,3}Yes {C,0,3}No");
        assertEquals(3, field(box, "numLines"));
        shows(8, 150, 100, 162, 0xFFFFFF);
        emu.registers()[8] = 100;
        shows(8, 100, 100, 112, 0xFFFFFF);
        emu.registers()[8] = -1;
        emu.registers()[9] = -1;
        Emu.await(() -> emu.registers()[8] == 100 && emu.registers()[9] == 8);
        int[] inputs = {1, 1, 3, 3, 2, 3, 1};
        int[] results = {0, 0, 1, 1, 0, 1, -1};
        for (int i = 0; i < inputs.length; i++) {
            emu.registers()[5] = inputs[i];
            emu.awaitRegister(5, 0);
            emu.awaitRegister(0, results[i]);
        }
        Thread.sleep(100);
        assertTrue(emu.boxes().isEmpty());
    }

    /** Opcode 102 draws its box in palette colour 2 (red); input 1 on its only page ends it. */
    @Test
    public void colouredBox() throws Exception {
        Scr game = new Scr().ops(35, lit(2), lit(255), lit(0), lit(0));
        int loop = game.at();
        game.ops(28, reg(0), lit(-1));
        int done = game.jump(4);
        game.text(102, reg(0), "Red", lit(0), lit(0), lit(2), lit(20), lit(100), lit(-1), lit(-1), lit(0), lit(-1), lit(-1), lit(0),
                lit(0), reg(5), lit(0), lit(0));
        game.land(done).op(16).op(10, loop);
        emu = start(game);
        box("Red");
        shows(20, 100, 60, 115, 0xFF0000);
        emu.registers()[5] = 1;
        emu.awaitRegister(0, -1);
    }


    @Test
    public void markersShowValuesItemsRolesAndPurchaseTexts() throws Exception {
        Scr game = new Scr().op(1, 2).ops(34, loc(1), lit(2));
        game.ops(50, lit(1), lit(1), lit(0), lit(0), lit(1), lit(-2));
        String text = "{D,0,42}|{D,1,1}|{I,0,0,0,0}|{I,0,0,0,-1}|{I,0,0,0,-2}|{I,0,0,0,1}|{I,0,9,0,0}|{R,0,1,0,-1}|{R,0,1,0,0}|{R,0,1,0,1}|{M,0,101002003,0,4}";
        game.box(reg(0), text,
                lit(-1), lit(-1), lit(0), lit(0), lit(0), lit(-1), lit(-1), lit(0), lit(0), lit(0), lit(0), lit(0));
        emu = start(game.op(16).op(13));
        assertArrayEquals(new String[] {"42", "2", "Potion", "Heals 10", "25", "10", "null", "Hero", "Hero", "10", "0020034"},
                (String[]) field(box(text), "lines"));
    }

    /** Lines break at the box's width and at '|'; a width of -1 fits the widest line, centred on x. */
    @Test
    public void wrapping() throws Exception {
        Scr game = new Scr();
        for (String text : new String[] {"abcdefghijklmnop|xy", "abc||abcdef"})
            game.box(reg(0), text, lit(text.length() > 11 ? 40 : -1), lit(-1), lit(0), lit(0), lit(0), lit(6), lit(-1), lit(0), lit(0),
                    lit(0), lit(0), lit(0));
        emu = start(game.op(13));
        Emu.await(emu::ended);
        assertArrayEquals(new String[] {"abcdef", "ghijkl", "mnop", "xy"}, (String[]) field(box("abcdefghijklmnop|xy"), "lines"));
        Object box = box("abc||abcdef");
        assertArrayEquals(new String[] {"abc", "", "abcdef"}, (String[]) field(box, "lines"));
        assertEquals(36, field(box, "width"));
        assertEquals(-18, field(box, "x"));
    }

    /**
     * Opcode 63 reads an item's stat, also one given as an expression (2 + 10), 98 lists the items of
     * type 1 past the last; a missing item reads 0. 73 clears the boxes.
     */
    @Test
    public void items() throws Exception {
        new Res(folder.getRoot()).item(3, "Bomb", "", 40, -1, "Bomb", "2,0,0,5,10,0", 2, 3, 4, 5, 0, 2);
        Scr game = new Scr().op(1, 4).ops(63, reg(0), lit(0), lit(1)).ops(63, reg(1), lit(9), lit(1)).ops(63, reg(7), lit(3), lit(1));
        game.ops(98, reg(2), lit(1), lit(0), lit(5), lit(0));
        for (int i = 0; i < 3; i++)
            game.ops(34, reg(3 + i), loc(i));
        SampleGame.box(game, reg(6), "Bag", 0, 0, 40, lit(0)).op(73);
        emu = start(game.op(13));
        Emu.await(emu::ended);
        assertTrue(emu.boxes().isEmpty());
        assertArrayEquals(new int[] {10, 0, 2, 1, 3, 0}, Arrays.copyOf(emu.registers(), 6));
        assertEquals(12, emu.registers()[7]);
    }
}
