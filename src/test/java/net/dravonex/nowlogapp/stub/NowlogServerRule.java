package net.dravonex.nowlogapp.stub;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Starts the server stand-in in-process on a free port for one test and points nowlog.server at it. */
public class NowlogServerRule extends ExternalResource {
    private NowlogServer server;
    private String previous;

    @Override
    protected void before() throws IOException {
        File inbox = Files.createTempDirectory("nowlog-inbox").toFile();
        // Port 0 takes any free port. The users file is found relative to the working directory.
        server = NowlogServer.start(0, new File("stubs/server/users.properties"), inbox);
        previous = System.getProperty("nowlog.server");
        System.setProperty("nowlog.server", "http://127.0.0.1:" + server.port() + "/");
    }

    @Override
    protected void after() {
        server.stop();
        // System.setProperty throws on a null value, so a property that was unset is cleared
        // instead.
        if (previous == null) {
            System.clearProperty("nowlog.server");
        } else {
            System.setProperty("nowlog.server", previous);
        }
    }

    /** Stops the server early, leaving nowlog.server pointing at its closed port: the server is down. */
    public void stop() {
        server.stop();
    }

    /**
     * Points nowlog.server at a port that takes each connection and never answers: a request
     * waits until the returned socket is closed, which resets it.
     */
    public ServerSocket silent() throws IOException {
        // The OS completes connections into the backlog of 50 without accept, so a client connects
        // and then waits for a reply.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("nowlog.server", "http://127.0.0.1:" + silent.getLocalPort() + "/");
        return silent;
    }

    /** The file the server kept under this name, e.g. "report-1.pdf". */
    public File received(String name) {
        return new File(server.inbox(), name);
    }
}
