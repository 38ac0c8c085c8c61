package sample;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Starts GameLet in MicroEmulator's headless host, in this JVM, on the given resource folder, and
 * reads the game's state through the MIDlet's own class loader.
 */
public final class Emu {
    public final ClassLoader loader;
    public final MIDlet midlet;
    /** The game's resource folder. */
    public final File dir;

    private Emu(MIDlet midlet, File dir) {
        this.midlet = midlet;
        this.dir = dir;
        this.loader = midlet.getClass().getClassLoader();
    }

    public static Emu start(File resources, String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.addAll(Arrays.asList("--appclasspath", classes() + File.pathSeparator + resources.getAbsolutePath(),
                "LorveDor.Ast2Game.GameLet"));
        Logger.removeAllAppenders();
        // Only errors are shown, such as an exception that the game's paint threw.
        Logger.addAppender(event -> {
            if (event.getLevel() == LoggingEvent.ERROR) {
                System.out.println(event.getMessage());
                if (event.getThrowable() != null)
                    event.getThrowable().printStackTrace(System.out);
            }
        });
        Headless.main(args.toArray(new String[0]));
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals("LorveDor.Ast2Game.GameLet"))
            throw new IllegalStateException("GameLet did not start: " + m);
        return new Emu(m, resources);
    }

    private static boolean copied;

    /** The game's classes without the sample game's resources, copied to target/game-classes. */
    private static String classes() throws IOException {
        Path from = Paths.get("target/classes"), to = Paths.get("target/game-classes");
        if (!copied)
            try (Stream<Path> files = Files.walk(from)) {
                for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    Files.createDirectories(to.resolve(from.relativize(p)).getParent());
                    Files.copy(p, to.resolve(from.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
                }
                copied = true;
            }
        return to.toAbsolutePath().toString();
    }

    /** A field reached from a class by a path such as "current.context.frameDelay". */
    public Object get(String className, String path) throws Exception {
        Object o = null;
        Class<?> c = loader.loadClass(className);
        for (String name : path.split("\\.")) {
            Field f = field(c, name);
            o = f.get(o);
            c = o == null ? null : o.getClass();
        }
        return o;
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Writes the game script, the standard data files and an idle load script where missing, then starts. */
    public static Emu run(File dir, Scr game) throws Exception {
        if (!new File(dir, "GM.gmp").exists())
            Res.standard(dir);
        new Res(dir).script("game.scr", game);
        if (!new File(dir, "script/load.scr").exists())
            new Res(dir).script("load.scr", new Scr().ops(64, Scr.lit(0), Scr.lit(0)));
        return start(dir);
    }

    /** Ends the game loop the way opcode 13 does, so no game keeps running after its test. */
    public void close() throws Exception {
        if (!ended())
            loader.loadClass("LorveDor.Ast2Game.KeyState").getMethod("pushKey", byte.class).invoke(null, (byte) 3);
        await(this::ended);
    }

    /** Waits until register r holds value. */
    public void awaitRegister(int r, int value) throws Exception {
        await(() -> registers()[r] == value);
    }

    /** Waits until register r, a counter, reaches value or more. */
    public void awaitAtLeast(int r, int value) throws Exception {
        await(() -> registers()[r] >= value);
    }

    /** What the phone's screen shows now. */
    public BufferedImage screen() throws Exception {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    /** Waits until the screen shows each colour given as x, y, rgb: a frame drawn whole, not one in the making. */
    public void awaitPixels(int... xyrgb) throws Exception {
        await(() -> {
            BufferedImage s = screen();
            for (int i = 0; i < xyrgb.length; i += 3)
                if ((s.getRGB(xyrgb[i], xyrgb[i + 1]) & 0xFFFFFF) != xyrgb[i + 2])
                    return false;
            return true;
        });
    }

    /** The text boxes on screen, by their text. */
    public java.util.Hashtable<?, ?> boxes() throws Exception {
        return (java.util.Hashtable<?, ?>) get("LorveDor.Ast2Game.GameCanvas", "current.context.hud.items");
    }

    /** The role with this id in the game's ActorStore, or null. */
    public Object role(int id) throws Exception {
        Object store = get("LorveDor.Ast2Game.GameCanvas", "current.context.roles");
        return store.getClass().getMethod("get", int.class).invoke(store, id);
    }

    public int[] registers() throws Exception {
        return (int[]) get("LorveDor.Ast2Game.ScriptInterpreter", "registers");
    }

    /** True when the game loop has ended and the MIDlet was destroyed. */
    public boolean ended() throws Exception {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Waits up to ten seconds for the condition. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
