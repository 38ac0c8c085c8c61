package sample;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A test that starts the game in a folder of its own, and ends it afterwards. */
public abstract class GameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Emu emu;

    @After
    public void close() throws Exception {
        if (emu != null)
            emu.close();
    }
}
