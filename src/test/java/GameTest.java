/*
 * Runs each scenario in a child JVM on the MicroEmulator headless host, captures its console and
 * decides pass or fail from the printed lines. emulate builds the command line and collects the
 * output. play adds the PASS and exception checks that most tests use. Tests that expect the
 * MIDlet to end wait for notifyDestroyed instead.
 */
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Each job is played in its own MicroEmulator (org.microemu.app.Headless), whose MIDlet class
 * loader serves the game's resources: ScenarioMidlet begins behind the splash check, as
 * GameCanvas.finish() hands over, plays the scenario named and prints PASS or FAIL.
 */
public class GameTest {

    static String emulate(String midlet, String scenario, String until) throws Exception {
        // The emulator jar is located from where the Headless class was loaded, so the child runs
        // the same emulator as the test class path.
        String jar = new File(org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // The scenario name travels as a system property. Both compiled class folders go on the
        // MIDlet class path, so the child finds the game classes, ScenarioMidlet and files written
        // into target/test-classes.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Dscenario=" + scenario, "-cp", jar, "org.microemu.app.Headless",
                "--resizableDevice", "240", "320", "--appclasspath", "target/classes",
                "--appclasspath", "target/test-classes", midlet);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        StringBuffer out = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Output is read for at most two minutes; the limit is only checked between lines.
        long end = System.currentTimeMillis() + 120000;
        String line;
        while (System.currentTimeMillis() < end && (line = reader.readLine()) != null) {
            // Tab-indented stack frames and class-loading banners are dropped. The exception line
            // that heads a stack trace is kept, and play inspects it.
            if (!line.startsWith("\t") && !line.startsWith("Loading MIDlet class")) {
                out.append(line).append('\n');
            }
            // With until set, reading stops at the first line that contains it. With null, reading
            // goes on until the child's output ends, which ScenarioMidlet brings about through
            // System.exit.
            if (until != null && line.indexOf(until) >= 0) {
                break;
            }
        }
        // waitFor gives the destroyed child at most 10 more seconds to end.
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        return out.toString();
    }

    static String play(String scenario) throws Exception {
        String out = emulate("ScenarioMidlet", scenario, null);
        // The PASS line must name this very scenario, not merely any scenario.
        assertTrue(out, out.indexOf("PASS " + scenario) >= 0);
        // A frame that throws is logged by the host; only the missing sound device may be, and
        // Cartoon.load's report of a missing file.
        String[] lines = out.split("\n");
        for (int i = 0; i < lines.length; i++) {
            assertTrue(out, lines[i].indexOf("Exception") < 0 || lines[i].indexOf("SourceDataLine") >= 0
                    || lines[i].indexOf("\"in\" is null") >= 0);
        }
        return out;
    }

    @Test
    public void startClosesAtTheSplashWithoutTheDistributorsBlob() throws Exception {
        // GameMidlet runs from its real start with no scenario. The host must report _bb as
        // missing, and the MIDlet must end.
        String out = emulate("GameMidlet", "", "notifyDestroyed");
        assertTrue(out, out.indexOf("Resource not found  [_bb]") >= 0 && out.indexOf("notifyDestroyed") >= 0);
    }

    @Test
    public void menu() throws Exception {
        play("menu");
    }

    @Test
    public void menuExitEndsTheMidlet() throws Exception {
        String out = emulate("ScenarioMidlet", "exit", "notifyDestroyed");
        assertTrue(out, out.indexOf("notifyDestroyed") >= 0);
    }

    @Test
    public void levels() throws Exception {
        play("levels");
    }

    @Test
    public void moving() throws Exception {
        play("moving");
    }

    @Test
    public void shooting() throws Exception {
        play("shooting");
    }

    @Test
    public void knife() throws Exception {
        play("knife");
    }

    @Test
    public void grenades() throws Exception {
        play("grenades");
    }

    @Test
    public void kick() throws Exception {
        play("kick");
    }

    @Test
    public void sniper() throws Exception {
        play("sniper");
    }

    @Test
    public void gun() throws Exception {
        play("gun");
    }

    @Test
    public void pickups() throws Exception {
        play("pickups");
    }

    @Test
    public void bomb() throws Exception {
        play("bomb");
    }

    @Test
    public void dialogs() throws Exception {
        play("dialogs");
    }

    @Test
    public void enemies() throws Exception {
        play("enemies");
    }

    @Test
    public void hazards() throws Exception {
        play("hazards");
    }

    @Test
    public void hud() throws Exception {
        play("hud");
    }

    @Test
    public void pause() throws Exception {
        play("pause");
    }

    @Test
    public void death() throws Exception {
        play("death");
    }

    @Test
    public void everyLevel() throws Exception {
        // Besides play's checks, "Resource not found" must occur exactly once: indexOf equals
        // lastIndexOf only for a single occurrence or none, and that one occurrence must name _bb.
        String out = play("everyLevel");
        // Every resource the game loads is found; only the distributor's blob is not.
        assertTrue(out, out.indexOf("Resource not found") == out.lastIndexOf("Resource not found")
                && out.indexOf("Resource not found  [_bb]") >= 0);
    }

    @Test
    public void camera() throws Exception {
        play("camera");
    }

    @Test
    public void cartoon() throws Exception {
        play("cartoon");
    }
}
