/*
 * Opens the plug-in's inventory menus and clicks their slots, checking the printed titles, items
 * and chat prompts: the main menu as seen by an operator and by a plain player, paging through the
 * player list, the per-player editor whose buttons ask for chat input, and opening an editor by a
 * typed name. A click always acts on the menu the player has open, so each test depends on the
 * order of its runs. Steve is an operator and Alex is not. The last test fires InventoryClickEvent
 * itself to see which menus the plug-in cancels clicks in.
 */
package com.example.nametageditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuiTest extends ConsoleTest {
    @BeforeEach
    void players() {
        run("op Steve", "join Steve", "join Alex");
    }

    @Test
    void mainMenuShowsTranslatedItemsByRole() {
        assertTrue(run("Steve /nametag").contains("[Steve] opens Nametag Editor\n"
                + "  11: My nickname | Change your own nickname and skin.\n"
                + "  15: All players | Pick a player to edit.\n"
                + "  22: Open by name | Type a player's name in chat.\n"));
        // A non-operator sees a refusal in the lore of slot 15, and clicking that slot prints
        // nothing, so no menu opens.
        assertTrue(run("Alex /nametag gui").contains("  15: All players | Only admins can edit other players.\n"));
        assertEquals("", run("click Alex 15"));
        assertTrue(run("click Alex 11").contains("[Alex] opens Editing Alex"));
    }

    @Test
    void playerListPagesAndOpensAnEditor() {
        // 46 offline players plus the two online ones make 48 entries; page one shows 45 in slots
        // 0 to 44. Online players come first, then offline names in string order (P10 sorts before
        // P2), so page one ends at P6 and page two holds P7, P8 and P9.
        IntStream.range(0, 46).forEach(i -> run("/nametag set P" + i + " N" + i));
        String first = run("Steve /nametag", "click Steve 15");
        assertTrue(first.contains("[Steve] opens Players (1/2)\n  0: Alex | Nickname: - | Online\n  1: Steve | Nickname: - | Online\n  2: P0 | Nickname: N0 | Offline\n"));
        // The first page has a next button but no previous button.
        assertTrue(first.contains("  50: Next page") && !first.contains("  48: "));
        String second = run("click Steve 50");
        assertTrue(second.contains("[Steve] opens Players (2/2)\n  0: P7 | Nickname: N7 | Offline\n  1: P8 | Nickname: N8 | Offline\n  2: P9 | Nickname: N9 | Offline\n  45: Back"));
        assertTrue(second.contains("  48: Previous page") && !second.contains("  50: "));
        assertTrue(run("click Steve 0").contains("[Steve] opens Editing P7"));
        // 31 leaves the editor for page two of the list, 48 goes to page one, and 45 returns to
        // the main menu.
        assertTrue(run("click Steve 31", "click Steve 48", "click Steve 45").endsWith("[Steve] opens Nametag Editor\n"
                + "  11: My nickname | Change your own nickname and skin.\n"
                + "  15: All players | Pick a player to edit.\n"
                + "  22: Open by name | Type a player's name in chat.\n"));
    }

    @Test
    void editorSetsAndClearsThroughChatPrompts() {
        run("Alex /nametag", "click Alex 11");
        String set = run("click Alex 10", "chat Alex Ally", "who Alex");
        // The typed answer is consumed rather than sent to chat, and the editor reopens showing
        // the new identity in slot 16.
        assertTrue(set.contains("[Alex] Type the new nickname in chat, 'clear' to remove it or 'cancel'.\n"
                + "[Alex] Your nickname is now Ally.\n[Alex] opens Editing Alex\n"));
        assertTrue(set.contains("16: Current identity | Name: Alex | Nickname: Ally | Skin: none\n"));
        assertTrue(set.contains("Alex: display name Ally") && !set.contains("<Alex>"));
        assertTrue(run("click Alex 13", "chat Alex Steve").contains("| Skin: Steve\n"));
        assertTrue(run("click Alex 14").contains("[Alex] Skin cleared.\n[Alex] opens Editing Alex"));
        // "bad name" contains a space, which a nickname may not hold.
        assertTrue(run("click Alex 10", "chat Alex bad name").contains(
                "[Alex] The nickname holds characters that are not allowed.\n[Alex] opens Editing Alex"));
        assertTrue(run("click Alex 10", "chat Alex cancel").contains("[Alex] Cancelled.\n[Alex] opens Editing Alex"));
        // Slot 11 clears the nickname at once, without a chat prompt.
        assertTrue(run("click Alex 11").contains("[Alex] Nickname cleared.\n[Alex] opens Editing Alex"));
        assertTrue(run("click Alex 31").contains("[Alex] opens Nametag Editor"));
        // Once the editor is left, chat is no longer captured and goes out as normal.
        assertTrue(run("chat Alex hello").contains("<Alex> hello"));
    }

    @Test
    void adminOpensAnEditorByName() {
        run("Steve /nametag");
        assertTrue(run("click Steve 22", "chat Steve Alex").contains("[Steve] opens Editing Alex"));
        // 53 asks for a player name in chat; cancelling reopens the list, a single page for two
        // players.
        assertTrue(run("click Steve 31", "click Steve 53", "chat Steve cancel").contains("[Steve] Cancelled.\n[Steve] opens Players (1/1)"));
    }

    @Test
    void clicksOutsideAreCancelledAndOtherMenusLeftAlone() {
        Player steve = Bukkit.getPlayerExact("Steve");
        run("Steve /nametag");
        // Slot 40 holds no item, but a click there is still cancelled while the plug-in's menu is
        // open.
        InventoryClickEvent outside = new InventoryClickEvent(steve.getOpenInventory(), 40);
        server.getPluginManager().callEvent(outside);
        assertTrue(outside.isCancelled());
        steve.openInventory(Bukkit.createInventory(null, 9, Component.text("Other")));
        InventoryClickEvent other = new InventoryClickEvent(steve.getOpenInventory(), 1);
        server.getPluginManager().callEvent(other);
        // A menu the plug-in did not create is left alone.
        assertFalse(other.isCancelled());
    }
}
