/*
 * Runs the built jar under MicroEmulator's Headless launcher and checks what its MIDlet shows and
 * which URLs it opens. A static Logger appender watches every log message and stores the text
 * after "the following URL: " in a shared list. start clears that list and launches a MIDlet, and
 * the helpers poll for its canvas or for an expected URL. The MIDlet's public fields are read by
 * reflection. After each test the MIDlet's worker thread is joined, so it has finished before the
 * next test starts.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.log.Logger;

/** Runs the built jar in MicroEmulator, as Headless does. */
public class Mid1IT {
    static final String REQUEST = "the following URL: ";
    static final String URL = "http://localhost:8080/";
    /**
     * A Vector is used because its methods are synchronized, and log messages may arrive from
     * emulator threads while the test thread polls.
     */
    static final List<String> requests = new Vector<String>();
    static {
        Logger.addAppender(e -> {
            String m = e.getMessage();
            if (m != null && m.contains(REQUEST))
                requests.add(m.substring(m.indexOf(REQUEST) + REQUEST.length()));
        });
    }

    MIDlet midlet;

    static String jar() throws Exception {
        // Resolves the jar or directory that mid1 was loaded from, which Headless is then given to
        // run.
        return new File(mid1.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    void start(String... args) {
        // The list is cleared first, so URLs from an earlier test cannot satisfy await.
        requests.clear();
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Canvas canvas() throws InterruptedException {
        // Polls up to 100 × 10 ms, about 1 s, for a current displayable, then casts it to Canvas.
        for (int i = 0; i < 100 && display().getCurrent() == null; i++)
            Thread.sleep(10);
        return (Canvas) display().getCurrent();
    }

    Object field(String name) throws Exception {
        // getField finds only public fields, so the MIDlet must expose these names publicly.
        return midlet.getClass().getField(name).get(midlet);
    }

    static void await(String url) throws InterruptedException {
        // Polls up to 100 × 100 ms, about 10 s; on failure the message lists every URL seen.
        for (int i = 0; i < 100 && !requests.contains(url); i++)
            Thread.sleep(100);
        assertTrue(requests.toString(), requests.contains(url));
    }

    @After
    public void endWorker() throws Exception {
        ((Thread) field("worker")).join();
    }

    @Test
    public void startShowsTheLogoOnTheConfiguredBackground() throws Exception {
        start(jar());
        Canvas canvas = canvas();
        assertTrue(display().isFullScreenMode());
        // getCommands is not public on Displayable, hence the reflective call.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertTrue(((Vector) commands.invoke(canvas)).contains(field("exitCommand")));
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        display().paint(screen.getGraphics());
        int[] rgb = new int[2];
        // The top-left pixel goes to rgb[0] and the centre pixel to rgb[1]; the masks on the
        // checks below drop the alpha byte.
        screen.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        screen.getRGB(rgb, 1, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
        assertEquals(0x000080, rgb[0] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[1] & 0xFFFFFF);
    }

    @Test
    public void afterTheDelayTheUrlIsOpenedAndTheMidletEnds() throws Exception {
        long started = System.currentTimeMillis();
        start(jar());
        endWorker();
        // At least 3000 ms must pass between the launch and the end of the worker.
        assertTrue(System.currentTimeMillis() - started >= 3000);
        await(URL);
        // Once the MIDlet ends, the emulator makes the Launcher the current MIDlet again.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void aKeyOpensTheUrlWithLanguageAndScreenSize() throws Exception {
        start(jar());
        Canvas canvas = canvas();
        display().serviceRepaints();
        display().keyPressed(Canvas.KEY_NUM5);
        // The opened URL carries l=de plus the canvas width and height, followed by
        // "_MicroEmulator-2.0".
        await(URL + "?l=de&w=" + canvas.getWidth() + "&h=" + canvas.getHeight() + "_MicroEmulator-2.0");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start(jar());
        display().commandAction((Command) field("exitCommand"), canvas());
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void aNameWithASpaceAndNoConfigKeepsTheDefaults() throws Exception {
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        // The JAD sets only MIDlet-Name, so every other setting keeps its default.
        Files.write(jad.toPath(), "MIDlet-Name: My App\n".getBytes());
        start("--appclasspath", jar(), "unnamed.mid1", "--propertiesjad", jad.getPath());
        // The space in "My App" becomes '_'; the background stays 0x000000 and url stays null.
        assertEquals("My_App", field("appName"));
        assertEquals(0x000000, field("backgroundColor"));
        assertNull(field("url"));
    }
}
