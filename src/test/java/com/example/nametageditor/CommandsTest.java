/*
 * Drives the plug-in through console lines and checks the printed output: /nick and the /nametag
 * subcommands with their permission checks, tab completion, nicknames typed into other commands,
 * join, quit and death messages, saved identities across a restart, and the CustomizableRanks
 * refresh. Each test gets a new server in a temporary folder from ConsoleTest, and the @BeforeEach
 * here then makes Steve an operator and joins Steve and Alex, so Steve may edit others and Alex
 * only himself. Config switches go through configure, which edits config.yml and runs /nametag
 * reload from the console.
 */
package com.example.nametageditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandsTest extends ConsoleTest {
    @BeforeEach
    void players() {
        run("op Steve", "join Steve", "join Alex");
    }

    @Test
    void nickSetsAndClearsOwnName() {
        // A nickname is expected to change the display, list and custom names together and to be
        // kept as plug-in metadata; clearing it restores the real name and leaves the metadata
        // empty.
        assertTrue(run("Steve /nick Bob", "who Steve").contains(
                "Steve: display name Bob, list name Bob, custom name Bob (shown), metadata {nametageditor:nickname=Bob}"));
        assertTrue(run("Steve /nick clear", "who Steve").contains(
                "[Steve] Nickname cleared.\nSteve: display name Steve, list name Steve, custom name Steve (shown), metadata {}"));
    }

    @Test
    void nickRefusesBadNamesAndNonPlayers() throws IOException {
        assertTrue(run("Alex /nick").contains("[Alex] Usage: /nick <name|clear>"));
        assertTrue(run("Alex /nick bad-name").contains("[Alex] The nickname holds characters that are not allowed."));
        // ABCDEFGHIJKLMNOPQ is 17 letters, one over the 16-character limit.
        assertTrue(run("Alex /nick ABCDEFGHIJKLMNOPQ").contains("[Alex] The nickname can be at most 16 characters long."));
        assertTrue(run("/nick Bob").contains("[CONSOLE] Only players can use /nick."));
        run("Steve /nick Bob");
        // With the default config, "bob" is accepted although Steve already holds "Bob"; once
        // allow-duplicate-nicknames is turned off, "BOB" is refused, so the duplicate check
        // ignores case.
        assertTrue(run("Alex /nick bob").contains("[Alex] Your nickname is now bob."));
        configure("allow-duplicate-nicknames: true", "allow-duplicate-nicknames: false");
        assertTrue(run("Alex /nick BOB").contains("[Alex] That nickname is already taken."));
    }

    @Test
    void nametagSetClearAndInfoFollowPermissions() throws IOException {
        assertTrue(run("Steve /nametag set Alex Ally", "Steve /nametag info Ally").contains(
                "[Steve] Nickname of Alex is now Ally.\n" + "Steve issued server command: /nametag info Ally\n"
                        + "[Steve] Player: Ally\n[Steve] Nickname: Ally\n[Steve] Skin: none"));
        assertTrue(run("Alex /nametag set Steve X").contains("[Alex] You can only edit your own nickname."));
        assertTrue(run("Alex /nametag info Steve").contains("[Alex] You can only view your own identity."));
        // Clear is given the nickname Ally, which resolves to Alex, so Alex clears his own
        // nickname.
        assertTrue(run("Alex /nametag clear Ally", "who Alex").contains("Alex: display name Alex"));
        assertTrue(run("Alex /nametag set").contains("[Alex] Usage: /nametag set <player> <nickname>"));
        // Carl has never joined; the nickname set from the console beforehand already shows in his
        // first join message.
        assertTrue(run("/nametag set Carl Cee", "join Carl").contains("Cee joined the Game"));
        Path perms = Files.createDirectories(folder.resolve("perms"));
        // A second plug-in declares nametageditor.self with a default of false, so from then on
        // even Alex editing himself is refused. The Ranks class only serves as a loadable main
        // class.
        Files.writeString(perms.resolve("plugin.yml"), "name: Perms\nmain: " + Ranks.class.getName()
                + "\npermissions:\n  nametageditor.self:\n    default: false\n");
        server.load(perms.toFile());
        assertTrue(run("Alex /nametag set Alex Ally").contains("[Alex] You can only edit your own nickname."));
    }

    @Test
    void skinSourceChangesTheProfileWhenEnabled() throws IOException {
        // Skin override is off by default, so the stored skin source Alex is only applied to the
        // profile after the option is enabled and reloaded.
        assertTrue(run("Steve /nametag skin Steve Alex", "who Steve").contains("profile Steve"));
        configure("skin-override-enabled: false", "skin-override-enabled: true");
        assertTrue(run("who Steve").contains("profile Alex"));
        assertTrue(run("Steve /nametag skin Steve Notch", "who Steve").contains("profile Notch"));
        assertTrue(run("Steve /nametag skin Steve clear", "who Steve").contains(
                "[Steve] Skin of Steve cleared.\nSteve: display name Steve, list name Steve, custom name Steve (shown), metadata {}, profile Steve"));
    }

    @Test
    void reloadIsForAdminsAndRereadsConfigAndIdentities() throws IOException {
        run("Steve /nick Bob");
        Path identities = folder.resolve("plugins/NametagEditor/identities.yml");
        // The identity file is edited on disk behind the plug-in's back; only /nametag reload
        // makes it read Rob.
        Files.writeString(identities, Files.readString(identities).replace("nickname: Bob", "nickname: Rob"));
        Path config = folder.resolve("plugins/NametagEditor/config.yml");
        Files.writeString(config, Files.readString(config).replace("%name% left the Game", "Bye %name%"));
        assertTrue(run("Alex /nametag reload").contains("[Alex] You don't have permission to do that."));
        // Quitting right after the reload shows both edits at once: the new quit format and the
        // nickname taken from the file.
        assertTrue(run("Steve /nametag reload", "quit Steve").contains("[Steve] NametagEditor reloaded.\nBye Rob"));
    }

    @Test
    void tabCompletesSubcommandsTargetsAndSkins() {
        assertTrue(run("tab Steve /nametag ").contains("[Steve] completions: set, clear, skin, info, reload, gui"));
        assertTrue(run("tab Steve /nametag skin Steve ").contains("[Steve] completions: clear, Steve, Alex"));
        run("Steve /nick Bob");
        // For the operator, players with a nickname are offered under the nickname (Bob for
        // Steve); Alex may only target himself.
        assertTrue(run("tab Steve /nametag set ").contains("[Steve] completions: Bob, Alex"));
        assertTrue(run("tab Alex /nametag set ").contains("[Alex] completions: Alex"));
        assertTrue(run("tab Steve /nick c").contains("[Steve] completions: clear"));
    }

    @Test
    void otherCommandsCompleteNicknames() {
        run("Steve /nick Bob");
        // /msg has no plug-in completer, so the server offers online names, and the plug-in swaps
        // Steve for his nickname.
        assertTrue(run("tab Alex /msg ").contains("[Alex] completions: Bob, Alex"));
    }

    @Test
    void nicknamesTypedInOtherCommandsBecomeRealNames() {
        run("Steve /nick Bob");
        assertTrue(run("Alex /msg Bob hi").contains("Alex issued server command: /msg Steve hi"));
        // Only a whole word equal to a nickname is replaced, in any case ("bob" becomes Steve);
        // words starting with @ or - stay as typed.
        assertTrue(run("Alex /msg @Bob -Bob bob").contains("Alex issued server command: /msg @Bob -Bob Steve"));
        // The plug-in's own /nametag command is left alone, since it resolves nicknames itself.
        assertTrue(run("Alex /nametag info Bob").contains("Alex issued server command: /nametag info Bob"));
    }

    @Test
    void joinAndQuitShowTheNickname() {
        run("Steve /nick Bob");
        assertTrue(run("quit Steve", "join Steve", "who Steve").contains(
                "Bob left the Game\nBob joined the Game\nSteve: display name Bob, list name Bob, custom name Bob (shown)"));
    }

    @Test
    void deathMessagesShowTheNickname() {
        run("Steve /nick Bob");
        assertTrue(run("die Steve").contains("Bob died"));
    }

    @Test
    void identitiesSurviveARestart() throws IOException {
        run("Steve /nick Bob", "Steve /nametag skin Alex Steve");
        restart();
        // After the restart the nickname and the skin source are read back from disk: Steve joins
        // as Bob, and Alex has a skin but no nickname.
        assertTrue(run("join Steve", "/nametag info Alex").contains("Bob joined the Game\n[CONSOLE] Player: Alex\n[CONSOLE] Nickname: none\n[CONSOLE] Skin: Steve"));
    }

    @Test
    void customizableRanksRefreshesAfterANameChange() throws IOException {
        Path ranks = Files.createDirectories(folder.resolve("ranks"));
        Files.writeString(ranks.resolve("plugin.yml"), "name: CustomizableRanks\nmain: " + Ranks.class.getName() + "\n");
        Ranks other = (Ranks) server.load(ranks.toFile());
        run("Steve /nick Bob");
        // One nickname change triggers exactly one refreshAllDisplays call on the plug-in named
        // CustomizableRanks.
        assertEquals(1, other.refreshes);
        configure("refresh-customizableranks: true", "refresh-customizableranks: false");
        run("Steve /nick Rob");
        // With refresh-customizableranks turned off, a further change leaves the count at 1.
        assertEquals(1, other.refreshes);
    }

    /** A plug-in named CustomizableRanks, as another product offers it. */
    public static final class Ranks extends JavaPlugin {
        int refreshes;

        public void refreshAllDisplays() {
            refreshes++;
        }
    }
}
