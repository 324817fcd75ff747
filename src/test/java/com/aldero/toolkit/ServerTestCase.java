package com.aldero.toolkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;

import stubserver.PublishingServer;

/**
 * Base of the tests that talk to the publishing servers: the stub server runs on this machine at
 * the port that res/raw/application_settings.xml names, serving a fresh copy of the sample folios
 * (src/test/resources/folios) to the user reader@example.com / secret.
 */
public abstract class ServerTestCase extends AppTestCase {

    protected static final int PORT = 18723;
    protected static final String USER = "reader@example.com";
    protected static final String PASSWORD = "secret";

    protected PublishingServer server;
    protected File folios;

    @Before
    public void startServer() throws IOException {
        // Each test gets its own copy, so what one test writes into the folios is not seen by the
        // next.
        folios = Files.createTempDirectory("folios").toFile();
        copyTree(new File("src/test/resources/folios").toPath(), folios.toPath());
        server = new PublishingServer(PORT, folios, Collections.singletonMap(USER, PASSWORD));
        server.start();
    }

    @After
    public void stopServer() {
        // Stopped after every test so the fixed PORT is free for the next test's server.
        server.stop();
    }

    protected static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The root itself relativizes to an empty path, which resolves to `to`;
                // createDirectories accepts an existing directory. Files.walk yields a directory
                // before its contents, so each file's parent exists before the copy.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
