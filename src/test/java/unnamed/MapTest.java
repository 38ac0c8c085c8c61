package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sample.MapGame.step;
import static sample.Scr.lit;
import static sample.Scr.reg;

import java.io.File;

import org.junit.Test;

import sample.Emu;
import sample.GameTest;
import sample.MapGame;
import sample.Res;
import sample.SampleGame;
import sample.Scr;

/** Maps loaded, drawn, scrolled and unloaded, their movers and area scripts. */
public class MapTest extends GameTest {
    private void start(Scr extra, Scr each) throws Exception {
        emu = Emu.start(MapGame.write(folder.getRoot(), extra, each));
        Emu.await(() -> emu.registers()[13] != 0);
    }

    private int map(String field) throws Exception {
        return (Integer) emu.get("unnamed.EffectBank", "tileMap." + field);
    }

    private void awaitView(int x, int y) throws Exception {
        Emu.await(() -> map("offsetX") == x && map("offsetY") == y);
    }

    /** Places the hero at x 280, y 200, where a step right takes the view to the far edge. */
    private static Scr far() {
        return new Scr().ops(55, lit(1), lit(-2), lit(280)).ops(55, lit(1), lit(-3), lit(200));
    }

    private static int x(Object role) throws Exception {
        return (Integer) role.getClass().getField("x").get(role);
    }

    /** The page of the map's script entry key, or null. */
    private Object entry(int key) throws Exception {
        Object records = emu.get("unnamed.EffectBank", "tileMap.entities.records");
        Object e = records.getClass().getMethod("get", int.class).invoke(records, key);
        return e == null ? null : e.getClass().getField("fileName").get(e);
    }

    /**
     * The map's script ran and it is drawn with its tiles and roles; opcode 90 removed its area 0,
     * 89 added area 7, then moved it, each time for area.scr. The guard walks its path from x 48 to
     * 112 and back; the sage's page learns its owner. Unloading drops the map, its movers' roles
     * and the text boxes.
     */
    @Test
    public void mapIsDrawnWithItsAreasAndMoversAndUnloads() throws Exception {
        Scr extra = new Scr().ops(90, lit(0));
        int area = extra.name("area");
        start(extra.ops(89, lit(7), lit(32), lit(80), lit(16), lit(16), lit(area)).ops(89, lit(7), lit(0), lit(64), lit(16), lit(16), lit(area)),
                MapGame.onSignal());
        assertEquals(1, emu.registers()[20]);
        emu.awaitPixels(10, 10, 0x305030, 100, 10, 0x6060A0, 36, 36, 0xE04040, 164, 100, 0x40C040);
        assertEquals(null, entry(0));
        assertEquals("area.scr", entry(7));
        Object guard = emu.role(3);
        Emu.await(() -> x(guard) == 112);
        Emu.await(() -> x(guard) == 48);
        assertEquals(2, emu.registers()[25]);
        Scr unload = new Scr();
        SampleGame.box(unload, reg(28), "Hello", 8, 8, 100, lit(0)).ops(12, lit(0)).ops(34, reg(26), lit(2)).op(13);
        MapGame.signal(emu, unload);
        Emu.await(emu::ended);
        assertTrue(emu.get("unnamed.EffectBank", "tileMap") == null);
        assertTrue(emu.boxes().isEmpty());
        assertTrue(emu.role(1) != null && emu.role(2) == null && emu.role(3) == null);
    }

    /** The sage's page calls drop.scr, which drops the sage's page (opcode 44); the movers go on each frame. */
    @Test
    public void aMoverPageDroppedByThePageItCallsRunsAgain() throws Exception {
        File dir = MapGame.write(folder.getRoot(), new Scr(), new Scr());
        Scr npc = new Scr(), drop = new Scr();
        new Res(dir).script("npcmove.scr", npc.op(45, npc.name("drop.scr")))
                .script("drop.scr", drop.op(44, drop.name("npcmove.scr")).ops(18, reg(27), lit(1)).ops(34, reg(27), Scr.slot(0)));
        emu = Emu.start(dir);
        emu.awaitAtLeast(27, 3);
    }

    /**
     * A frozen view (opcode 99) stays; then the view follows the hero to the far edge, x 144 and
     * y 20 (between tiles); 31 scrolls it back to the first tile while 100 says it moves, 17 jumps
     * it, and media released and reloaded (65) keep it where it was, still.
     */
    @Test
    public void viewFollowsTheHeroScrollsJumpsAndReloads() throws Exception {
        start(far().ops(99, lit(1)), MapGame.onSignal().ops(100, reg(27)));
        step(emu, 3);
        Thread.sleep(300);
        assertEquals(0, map("offsetX"));
        MapGame.signal(emu, new Scr().ops(99, lit(0)));
        step(emu, 3);
        awaitView(144, 20);
        MapGame.signal(emu, new Scr().ops(31, lit(0), lit(0), lit(8)));
        emu.awaitRegister(27, 1);
        awaitView(0, 0);
        emu.awaitRegister(27, 0);
        MapGame.signal(emu, new Scr().ops(17, lit(14), lit(19)));
        assertEquals("144 20", map("offsetX") + " " + map("offsetY"));
        MapGame.signal(emu, new Scr().ops(65, lit(0), lit(1)).ops(65, lit(0), lit(0)));
        emu.registers()[27] = 5;
        emu.awaitRegister(27, 0);
        assertEquals("144 20", map("offsetX") + " " + map("offsetY"));
        emu.awaitPixels(296 + 4 - 144, 200 + 4 - 20, 0xE04040);
    }


    /**
     * A game saved on the map (the guard midway on its path, the view frozen, the sage in focus, an
     * area added, an actor, a palette colour and a shake set) and loaded after the hero walked on and the
     * freeze, focus and area were dropped comes back as it was saved, and the guard keeps to its path.
     */
    @Test
    public void aSavedGameGetsItsMapBack() throws Exception {
        Scr extra = new Scr();
        extra.ops(89, lit(7), lit(0), lit(64), lit(16), lit(16), lit(extra.name("area")));
        extra.ops(46, lit(5), lit(2)).ops(35, lit(4), lit(1), lit(2), lit(3)).ops(42, lit(3)).ops(99, lit(1)).ops(55, lit(2), lit(-2), lit(32)).ops(55, lit(2), lit(-3), lit(56));
        start(extra, MapGame.onSignal());
        step(emu, 1);
        Object guard = emu.role(3);
        Emu.await(() -> x(guard) > 48 && x(guard) < 96);
        Scr work = new Scr();
        work.op(85, work.name("map" + System.nanoTime())).ops(27, reg(29), lit(0));
        int load = work.jump(4);
        work.ops(83, lit(1));
        int end = work.jump(10);
        work.land(load).ops(99, lit(0)).ops(87, reg(28)).ops(90, lit(7)).ops(84, lit(1)).land(end);
        MapGame.signal(emu, work);
        for (int i = 0; i < 3; i++)
            step(emu, 3);
        emu.registers()[29] = 1;
        MapGame.signal(emu, work);
        Emu.await(() -> emu.registers()[13] == 32 && emu.registers()[14] == 32);
        assertEquals(3, emu.get("unnamed.Camera", "shake"));
        assertEquals("2 true area.scr", map("focusIndex") + " " + emu.get("unnamed.EffectBank", "tileMap.frozen") + " " + entry(7));
        Object loaded = emu.role(3);
        Emu.await(() -> x(loaded) == 48);
    }
}
