/*
 * Before the tests, launches StandIn in a separate java process on the same class path and passes
 * on any standin.* properties that are set. It then polls port 8443 every 100 ms for up to 30
 * seconds, failing early if the process exits; it destroys the process after the run or at JVM
 * shutdown.
 */
package standin;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the service stand-in in a JVM of its own before the tests run and stops it after them
 * (registered with surefire as a JUnit listener). The test JVM's security providers are
 * Robolectric's, so the server keeps out of it. Its output goes to stand-in.log beside the key store.
 */
public class StandInListener extends RunListener {

    private static final String[] PASSED_ON = {"standin.keystore", "standin.storepass", "standin.catalog", "standin.address"};

    private Process process;

    @Override
    public void testRunStarted(Description description) throws Exception {
        String classes = new File(StandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", classes));
        for (String name : PASSED_ON) {
            if (System.getProperty(name) != null) {
                command.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        command.add(StandIn.class.getName());
        File log = new File(new File(System.getProperty("standin.keystore")).getParentFile(), "stand-in.log");
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));

        String address = System.getProperty("standin.address", "127.0.0.1");
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, 8443), 1000);
                return;
            } catch (Exception e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("The service stand-in did not start; see " + log, e);
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void testRunFinished(Result result) throws Exception {
        stop();
    }

    private synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                process.destroyForcibly();
            }
            process = null;
        }
    }
}
