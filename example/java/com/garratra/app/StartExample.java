package com.garratra.app;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not a test; surefire runs *Test only):
 *   mvn -q test -Dtest=StartExample -Dlines=example/session.txt
 * It does the host's part only (Host): starts the stand-in backend, points config.json at it,
 * launches SplashActivity, follows it to MainActivity, gives the VPN consent and the tunnel
 * descriptor as Android would, then hands each line of the file to the page's bridge (an
 * envelope) or opens it as a link (a line starting foxly://), printing every reply. Three more
 * line kinds do Android's part: "clip <text>" copies the text to the clipboard (\n in it is a
 * line break), "scan <text>" is the scanner app's answer to the pending scan request, and
 * "packet <bytes>" is one packet of that size sent into the tunnel.
 */
@RunWith(RobolectricTestRunner.class)
public final class StartExample {
    @Test
    public void run() throws Exception {
        Host host = Host.launch();
        try {
            String pushed = host.pushed();
            for (String raw : Files.readAllLines(Paths.get(System.getProperty("lines")), StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                if (line.startsWith("foxly://")) host.open(line);
                else if (line.startsWith("clip ")) host.clip(line.substring(5).replace("\\n", "\n"));
                else if (line.startsWith("scan ")) host.scan(line.substring(5));
                else if (line.startsWith("packet ")) host.packet(Integer.parseInt(line.substring(7).trim()));
                else System.out.println("< " + host.handle(line));
                host.settle();
                // What the app pushed to the page meanwhile (an import's outcome, a widget switch).
                String last = host.pushed();
                if (last != null && !last.equals(pushed)) System.out.println("< page: " + last);
                pushed = last;
            }
        } finally {
            host.close();
        }
    }
}
