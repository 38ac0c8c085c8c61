package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sample.MapGame.step;
import static sample.Scr.lit;
import static sample.Scr.reg;

import java.awt.image.BufferedImage;

import org.junit.Test;

import sample.Emu;
import sample.GameTest;
import sample.MapGame;
import sample.Res;
import sample.SampleGame;
import sample.Scr;

/** Job 8: maps loaded, drawn, scrolled and unloaded, their movers and area scripts. */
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

    @Test
    public void mapIsDrawnWithItsTilesAndRoles() throws Exception {
        start(new Scr(), new Scr());
        assertEquals(1, emu.registers()[20]);
        Thread.sleep(200);
        BufferedImage screen = emu.screen();
        assertEquals(0x305030, screen.getRGB(10, 10) & 0xFFFFFF);
        assertEquals(0x6060A0, screen.getRGB(100, 10) & 0xFFFFFF);
        assertEquals(0xE04040, screen.getRGB(36, 36) & 0xFFFFFF);
        assertEquals(0x40C040, screen.getRGB(164, 100) & 0xFFFFFF);
    }

    /** The view follows the hero; opcode 17 jumps it and 31 scrolls it, while 100 says it moves. */
    @Test
    public void viewFollowsTheHeroJumpsAndScrolls() throws Exception {
        start(new Scr(), MapGame.onSignal().ops(100, reg(27)));
        for (int i = 0; i < 8; i++)
            step(emu, 1);
        for (int i = 0; i < 13; i++)
            step(emu, 3);
        awaitView(64, 0);
        MapGame.signal(emu, new Scr().ops(17, lit(0), lit(0)));
        assertEquals(0, map("offsetX"));
        emu.awaitRegister(27, 0);
        MapGame.signal(emu, new Scr().ops(31, lit(14), lit(19), lit(4)));
        emu.awaitRegister(27, 1);
        awaitView(144, 20);
        emu.awaitRegister(27, 0);
        assertEquals(9, map("tileStartX"));
    }

    @Test
    public void aFrozenViewStays() throws Exception {
        start(new Scr().ops(99, lit(1)), new Scr());
        for (int i = 0; i < 6; i++)
            step(emu, 1);
        for (int i = 0; i < 13; i++)
            step(emu, 3);
        Thread.sleep(300);
        assertEquals(0, map("offsetX"));
    }

    /** The guard walks its path from x 48 to 112 and back; the sage's page learns its owner. */
    @Test
    public void moversFollowTheirPathsAndPages() throws Exception {
        start(new Scr(), new Scr());
        Object guard = emu.role(3);
        Emu.await(() -> (Integer) guard.getClass().getField("x").get(guard) == 112);
        Emu.await(() -> (Integer) guard.getClass().getField("x").get(guard) == 48);
        assertEquals(2, emu.registers()[25]);
    }

    /** Opcode 90 removes the area at x 64, 89 adds one at x 32 under the hero's path. */
    @Test
    public void areaScriptsAreSetAndRemoved() throws Exception {
        Scr extra = new Scr().ops(90, lit(0));
        start(extra.ops(89, lit(7), lit(32), lit(80), lit(16), lit(16), lit(extra.name("area.scr"))), new Scr());
        for (int i = 0; i < 3; i++)
            step(emu, 1);
        assertEquals(0, emu.registers()[21]);
        step(emu, 1);
        emu.awaitRegister(21, 1);
        for (int i = 0; i < 10; i++)
            step(emu, 1);
        for (int i = 0; i < 3; i++)
            step(emu, 3);
        assertEquals(1, emu.registers()[21]);
    }

    /** Media released and reloaded keep the view; unloading drops the map, its movers' roles and the boxes. */
    @Test
    public void mediaReloadAndUnload() throws Exception {
        start(new Scr(), MapGame.onSignal());
        for (int i = 0; i < 8; i++)
            step(emu, 1);
        for (int i = 0; i < 13; i++)
            step(emu, 3);
        awaitView(64, 0);
        MapGame.signal(emu, new Scr().ops(65, lit(0), lit(1)).ops(65, lit(0), lit(0)));
        Thread.sleep(200);
        assertEquals(64, map("offsetX"));
        assertEquals(0x40C040, emu.screen().getRGB(164 - 64, 100) & 0xFFFFFF);
        Scr unload = new Scr();
        SampleGame.box(unload, reg(28), "Hello", 8, 8, 100, lit(0)).ops(12, lit(0)).ops(34, reg(26), lit(2)).op(13);
        MapGame.signal(emu, unload);
        Emu.await(emu::ended);
        assertTrue(emu.get("unnamed.EffectBank", "tileMap") == null);
        assertTrue(((java.util.Hashtable<?, ?>) emu.get("LorveDor.Ast2Game.GameCanvas", "current.context.hud.items")).isEmpty());
        assertTrue(emu.role(1) != null && emu.role(2) == null && emu.role(3) == null);
    }

    /**
     * A game saved on the map (hero moved, an area added, a palette colour and a shake set) and
     * loaded after the hero walked on comes back as it was saved.
     */
    @Test
    public void aSavedGameGetsItsMapBack() throws Exception {
        Scr extra = new Scr();
        extra.ops(89, lit(7), lit(0), lit(64), lit(16), lit(16), lit(extra.name("area.scr")));
        start(extra.ops(35, lit(4), lit(1), lit(2), lit(3)).ops(42, lit(3)), MapGame.onSignal());
        Scr work = new Scr();
        work.op(85, work.name("map" + System.nanoTime())).ops(27, reg(29), lit(0));
        int load = work.jump(4);
        work.ops(83, lit(1));
        int end = work.jump(10);
        work.land(load).ops(84, lit(1)).land(end);
        for (int i = 0; i < 3; i++)
            step(emu, 1);
        MapGame.signal(emu, work);
        for (int i = 0; i < 3; i++)
            step(emu, 3);
        emu.registers()[29] = 1;
        MapGame.signal(emu, work);
        Emu.await(() -> emu.registers()[13] == 32 && emu.registers()[14] == 56);
        assertEquals(3, emu.get("unnamed.Camera", "active"));
        assertTrue(emu.role(2) != null);
        step(emu, 2);
        step(emu, 2);
        emu.awaitRegister(21, 1);
    }
}
