package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import LorveDor.Ast2Game.GameCanvas;
import LorveDor.Ast2Game.ScriptInterpreter;

/**
 * The map bank: the map being played and the tile banks "/tiles/<bank>.png" it draws from, counted
 * per acquire.
 */
public final class EffectBank {
    public static TileMap tileMap;
    private static Hashtable banks = new Hashtable();
    private static Hashtable counts = new Hashtable();

    /**
     * Id of the map opcode 2 opened last.
     */
    public int current = -1;
    public boolean muted;

    /**
     * count is the number of maps in the game (GM.gmp); map ids are not checked against it.
     */
    public EffectBank(int count) {
    }

    /**
     * Loads map id with its view at 0, 0 and pushes the map's own script page, if it names one.
     */
    public final void open(int id) {
        tileMap = new TileMap(id);
        tileMap.setView(0, 0);
        if (tileMap.entities.fileName != null) {
            ScriptInterpreter screen = GameCanvas.current.gameScreen;
            screen.pushPage(screen.openPage(tileMap.entities.fileName));
        }
    }

    public final void close(int id) {
        if (tileMap != null && tileMap.mapId == id) {
            tileMap.dispose();
            tileMap = null;
        }
    }

    /**
     * Writes the current id, then for a loaded map its id, view, freeze, focus, script entries,
     * the ids of the roles standing on it and each mover's place on its path.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(current);
        out.writeBoolean(muted);
        out.writeBoolean(tileMap != null);
        if (tileMap == null)
            return;
        out.writeInt(tileMap.mapId);
        out.writeInt(tileMap.tileStartX);
        out.writeInt(tileMap.tileStartY);
        out.writeInt(tileMap.targetPixelX);
        out.writeInt(tileMap.targetPixelY);
        out.writeBoolean(tileMap.frozen);
        out.writeInt(tileMap.focusIndex);
        IntHashtable records = tileMap.entities.records;
        out.writeInt(records.size());
        for (Enumeration e = records.elements(); e.hasMoreElements();) {
            ScriptEntry entry = (ScriptEntry) e.nextElement();
            out.writeInt(entry.number);
            out.writeUTF(entry.fileName == null ? "" : entry.fileName);
            out.writeInt(entry.source.x);
            out.writeInt(entry.source.y);
            out.writeInt(entry.source.width);
            out.writeInt(entry.source.height);
        }
        out.writeInt(tileMap.actorList.size());
        for (Enumeration e = tileMap.actorList.elements(); e.hasMoreElements();)
            out.writeInt(((Role) e.nextElement()).group);
        SpriteSheet movers = tileMap.animatedTiles;
        for (int i = 0; i < movers.count; i++) {
            out.writeInt(movers.pathIndex[i]);
            out.writeBoolean(movers.forward[i]);
            out.writeInt(movers.timers[i]);
            out.writeBoolean(movers.waiting[i]);
            out.writeBoolean(movers.active[i]);
            out.writeInt(movers.xs[i]);
            out.writeInt(movers.ys[i]);
        }
    }

    /**
     * Reads what save wrote. The roles are already loaded by ActorStore, and the map's own script
     * entries were skipped while the saved game loads.
     */
    public final void load(DataInputStream in) throws IOException {
        current = in.readInt();
        muted = in.readBoolean();
        if (!in.readBoolean())
            return;
        tileMap = new TileMap(in.readInt());
        int startX = in.readInt();
        int startY = in.readInt();
        tileMap.targetPixelX = in.readInt();
        tileMap.targetPixelY = in.readInt();
        tileMap.frozen = in.readBoolean();
        tileMap.focusIndex = in.readInt();
        for (int i = in.readInt(); i > 0; i--) {
            int number = in.readInt();
            String name = in.readUTF();
            tileMap.entities.setRecord(number, in.readInt(), in.readInt(), in.readInt(), in.readInt(), name.equals("") ? null : name);
        }
        for (int i = in.readInt(); i > 0; i--) {
            int key = in.readInt();
            tileMap.addObject(key, GameCanvas.current.context.roles.get(key));
        }
        SpriteSheet movers = tileMap.animatedTiles;
        for (int i = 0; i < movers.count; i++) {
            movers.pathIndex[i] = in.readInt();
            movers.forward[i] = in.readBoolean();
            movers.timers[i] = in.readInt();
            movers.waiting[i] = in.readBoolean();
            movers.active[i] = in.readBoolean();
            movers.xs[i] = in.readInt();
            movers.ys[i] = in.readInt();
        }
        tileMap.setView(startX, startY);
        tileMap.targetX = tileMap.tileStartX;
        tileMap.targetY = tileMap.tileStartY;
    }

    /**
     * Disposes the map and drops every tile bank.
     */
    public static void releaseAll() {
        if (tileMap != null)
            tileMap.dispose();
        tileMap = null;
        banks.clear();
        counts.clear();
    }

    public static void acquire(int bank) {
        Camera.loadCounted(banks, counts, bank, "/tiles/" + bank + ".png");
    }

    public static void release(int bank) {
        Camera.releaseCounted(banks, counts, bank);
    }

    /**
     * Draws cell number cell of the bank, its cells w by h counted left to right, then down.
     */
    public static void drawTile(Graphics g, int bank, int cell, int x, int y, int w, int h, int anchor) {
        Image image = (Image) banks.get(new Integer(bank));
        if (image == null)
            return;
        int columns = image.getWidth() / w;
        g.drawRegion(image, cell % columns * w, cell / columns * h, w, h, 0, x, y, anchor);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb, boolean filled) {
        g.setColor(rgb);
        if (filled)
            g.fillRect(x, y, w, h);
        else
            g.drawRect(x, y, w, h);
    }
}
