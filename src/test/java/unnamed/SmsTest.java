/*
 * Runs purchase opcode 74 in scripts and checks the answer it writes to a register. buy() fixes
 * the code, group and subgroup and varies only the slot and the mode. The second test seeds the
 * "dangle" record store between two runs, both started with file-backed record stores, so the
 * second run reads what was stored during the first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static sample.Scr.lit;
import static sample.Scr.reg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import sample.Emu;
import sample.GameTest;
import sample.Res;
import sample.Scr;

/** SMS purchases, which the billing stand-in always answers unpaid. */
public class SmsTest extends GameTest {
    /** Opcode 74 for code 5, group 2, subgroup 3, slot, mode; the answer goes to register r. */
    private static Scr buy(Scr s, int r, int slot, int mode) {
        return s.ops(74, reg(r), lit(5), lit(2), lit(3), lit(slot), lit(mode));
    }

    @Test
    public void aPurchaseAnswersUnpaidAndTheGameGoesOn() throws Exception {
        // Register 0 starts at 7, so the 0 read afterwards must have been written by opcode 74.
        // Register 1 reading 1 shows the script carried on past the purchase.
        Scr game = new Scr().ops(34, reg(0), lit(7));
        buy(game, 0, 1, 0).ops(34, reg(1), lit(1));
        emu = Emu.run(folder.getRoot(), game.op(16).op(13));
        Emu.await(emu::ended);
        assertEquals("0 1", emu.registers()[0] + " " + emu.registers()[1]);
    }

    /**
     * A first run stores a counted slot 4 (1 of 3 sends, value 30, with numbers) in "dangle" the
     * way MessageTracker keeps it; the next run's queries see it, and its purchase is still unpaid.
     */
    @Test
    public void queriesSeeSavedCountsAndFreshRules() throws Exception {
        // The first run's game script ends at once; the record is stored while it runs and is read
        // by the second run.
        Res.standard(folder.getRoot()).script("load.scr", new Scr()).script("game.scr", new Scr().op(16).op(13));
        emu = Emu.start(folder.getRoot(), "--rms", "file");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        for (int v : new int[] {1, 2, 3, 4, 5, 0, 3})
            out.writeInt(v);
        out.writeByte(1);
        out.writeUTF("Again");
        out.writeByte(1);
        out.writeUTF("5550002");
        out.writeInt(30);
        for (String s : new String[] {"Buy", "5550001", "Sword for 30"}) {
            out.writeByte(1);
            out.writeUTF(s);
        }
        // Deleting the store before opening it leaves this record as the only one in it.
        RecordStore.deleteRecordStore("dangle");
        RecordStore store = RecordStore.openRecordStore("dangle", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        Emu.await(emu::ended);
        Scr game = new Scr();
        // On slot 4, modes -1 to -4 read 3, 2, 30 and 1 from the stored record. On slot 7, which
        // has no record, they read 1, 1, 0 and 0.
        for (int i = 0; i < 4; i++)
            buy(game, i, 4, -1 - i);
        for (int i = 0; i < 4; i++)
            buy(game, 4 + i, 7, -1 - i);
        // Mode 1 is a purchase, and it is still answered 0.
        buy(game, 8, 4, 1);
        // The box is looked up by its text, and its first line must show the stored "Sword for
        // 30".
        game.box(reg(9), "{M,0,104002003,0,5}", lit(-1), lit(-1), lit(0), lit(0), lit(0), lit(-1), lit(-1), lit(0), lit(0), lit(0), lit(0), lit(0));
        new Res(folder.getRoot()).script("game.scr", game.op(16).op(13));
        emu = Emu.start(folder.getRoot(), "--rms", "file");
        Emu.await(emu::ended);
        int[] r = emu.registers();
        Object box = emu.boxes().get("{M,0,104002003,0,5}");
        assertEquals("Sword for 30", ((String[]) box.getClass().getField("lines").get(box))[0]);
        assertEquals("3 2 30 1 1 1 0 0 0", r[0] + " " + r[1] + " " + r[2] + " " + r[3] + " " + r[4] + " " + r[5] + " " + r[6] + " " + r[7] + " " + r[8]);
    }
}
