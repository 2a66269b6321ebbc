// Stand-in for the publisher's server: command-line start of the server replacement.
// Usage: stubserver.ServerMain <dataDir> [port]   (port 0 = a free loopback port; default 8765)
package stubserver;

import java.nio.file.Paths;

public final class ServerMain {

    private ServerMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: stubserver.ServerMain <dataDir> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        StubServer server = new StubServer(Paths.get(args[0]), port);
        String url = server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(url);
        System.out.flush();
        Thread.currentThread().join();
    }
}
