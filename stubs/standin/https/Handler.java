/*
 * Stand-in routing: sends the app's https URLs for the stand-in hosts (zaltevo.online,
 * app-updates.example) to the stand-in servers on this machine, over plain http. The JVM takes it
 * with -Djava.protocol.handler.pkgs=standin; each host's address is the system property
 * standin.<host> (for example standin.zaltevo.online=127.0.0.1:40123), which StandIns.start()
 * sets. Any other host is refused, so nothing reaches the network.
 */
package standin.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String address = System.getProperty("standin." + url.getHost());
        if (address == null) {
            throw new UnknownHostException(url.getHost() + " has no stand-in");
        }
        return new URL("http://" + address + url.getFile()).openConnection();
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
