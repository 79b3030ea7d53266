/*
 * Checks that enabling the plug-in writes config.yml and lang/en.yml and accepts /nick, and that
 * an edited language file is read, with an unknown language code falling back to English and a
 * missing key returned unchanged.
 */
package com.example.nametageditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PluginTest extends ConsoleTest {
    @Test
    void enablesWritesItsFilesAndTakesCommands() {
        assertTrue(Files.exists(folder.resolve("plugins/NametagEditor/config.yml")));
        assertTrue(Files.exists(folder.resolve("plugins/NametagEditor/lang/en.yml")));
        assertTrue(run("join Steve", "Steve /nick Bob").contains("[Steve] Your nickname is now Bob."));
    }

    @Test
    void readsTheEditedLanguageFileAndFallsBackToEnglish() throws IOException {
        Path en = folder.resolve("plugins/NametagEditor/lang/en.yml");
        Files.writeString(en, Files.readString(en).replace("Your nickname is now", "Now you are"));
        // No lang/xx.yml exists or is bundled, so the edited en.yml is loaded instead.
        configure("language: en\nsettings", "language: xx\nsettings");
        assertTrue(run("join Steve", "Steve /nick Bob").contains("[Steve] Now you are Bob."));
        assertEquals("messages.no-such-text", plugin.tr("messages.no-such-text"));
    }
}
