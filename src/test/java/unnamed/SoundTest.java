/*
 * Plays music through opcode 95 and the related ops in a script, then reads the music player's
 * fields from the running game. The script waits in a loop until the test sets register 2, then
 * sets the volume, stops, replays and pauses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static sample.Scr.lit;
import static sample.Scr.reg;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import sample.Emu;
import sample.GameTest;
import sample.Res;
import sample.Scr;

/** Music (opcodes 95 to 97 and 101). */
public class SoundTest extends GameTest {
    private Object player(String field) throws Exception {
        return emu.get("LorveDor.Ast2Game.GameCanvas", "current.context.music." + field);
    }

    /** A replay before any track plays nothing; then a track plays, stops and replays at volume 30, and a pause stops it. */
    @Test
    public void musicPlaysReplaysAndStops() throws Exception {
        new Res(folder.getRoot()).midi("music/theme.mid");
        Scr game = new Scr();
        game.ops(95, lit(game.name("")), lit(0), lit(0)).ops(95, lit(game.name("/music/theme.mid")), lit(60), lit(-1)).ops(34, reg(1), lit(1));
        int wait = game.at();
        // Opcode 9 jumps back to wait while register 2 is still 0.
        game.op(16).ops(28, reg(2), lit(0)).op(9, wait);
        game.ops(97, lit(30)).ops(96).ops(95, lit(game.name("")), lit(0), lit(0)).ops(101, lit(1), lit(0)).ops(34, reg(3), lit(1));
        // at() counts two jump entries per op, so at() - 2 is the op 16 just added, and the script
        // idles there.
        emu = Emu.run(folder.getRoot(), game.op(16).op(10, game.at() - 2));
        emu.awaitRegister(1, 1);
        Emu.await(() -> "/music/theme.mid".equals(player("midiPath")));
        emu.registers()[2] = 1;
        emu.awaitRegister(3, 1);
        Emu.await(() -> player("player") != null);
        // The replay after the stop brings back the track and its loop count, with the volume from
        // opcode 97; muted reads true.
        assertEquals("/music/theme.mid -1 30 true", player("midiPath") + " " + player("loopCount") + " " + player("volume") + " "
                + emu.get("LorveDor.Ast2Game.GameCanvas", "current.context.maps.muted"));
        Player player = (Player) player("player");
        Emu.await(() -> player.getState() == Player.STARTED);
        // Pausing the application must stop the player that was started.
        MIDletBridge.getMIDletAccess(emu.midlet).pauseApp();
        Emu.await(() -> player.getState() != Player.STARTED);
    }
}
