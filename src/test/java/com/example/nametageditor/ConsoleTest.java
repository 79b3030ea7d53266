package com.example.nametageditor;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with the plug-in loaded from the build output, as the server loads it,
 * and types console lines.
 */
abstract class ConsoleTest {
    @TempDir
    Path folder;
    /**
     * Holds all server output; run clears it so each call returns only its own lines.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Server server;
    NametagEditorPlugin plugin;

    @BeforeEach
    void start() throws IOException {
        server = new Server(folder.toFile(), new PrintStream(out, true, UTF_8));
        // Fails unless the plug-in has been compiled to target/classes first.
        plugin = (NametagEditorPlugin) server.load(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Keeps the same temp folder, so files written before carry over.
     */
    void restart() throws IOException {
        stop();
        start();
    }

    String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.execute(line);
        }
        return out.toString(UTF_8);
    }

    /** Edits the plug-in's config.yml as a server owner would, then reloads it as an operator. */
    void configure(String from, String to) throws IOException {
        Path config = folder.resolve("plugins/NametagEditor/config.yml");
        // If from is not found the file stays as it was and the reload still runs.
        Files.writeString(config, Files.readString(config).replace(from, to));
        run("/nametag reload");
    }
}
