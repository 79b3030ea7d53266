/*
 * Drives three chest menus: a main menu, a paged list of known players and a per-target editor.
 * Clicks are routed by the holder record on the top inventory, which carries the editor, target
 * and page context each screen needs. Text input for a nickname, skin source or player name is
 * collected by closing the menu, storing an InputSession for the player and consuming that
 * player's next chat message. The message is then handled on the main thread. Permission is
 * checked through plugin.canEditOthers and canEditTarget on every open, click and input, falling
 * back to the editor's own entry when denied.
 */
package com.example.nametageditor;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class NametagEditorGUI implements Listener {
    private final NametagEditorPlugin plugin;
    private final NickManager nickManager;
    /**
     * Written by beginInput on the main thread and removed by onChat on the async chat thread,
     * hence a concurrent map. A player has at most one pending session; starting another replaces
     * it.
     */
    private final Map<UUID, InputSession> inputSessions = new ConcurrentHashMap<>();

    public NametagEditorGUI(NametagEditorPlugin plugin, NickManager nickManager) {
        this.plugin = plugin;
        this.nickManager = nickManager;
    }

    public void openMain(Player player) {
        // Three rows of nine slots; the slot numbers used here must match the ones onClick tests
        // for MainHolder.
        Inventory inv = Bukkit.createInventory(new MainHolder(player.getUniqueId()), 27, t("gui.main-title"));

        inv.setItem(11, item(Material.NAME_TAG, "gui.main.self-title", "gui.main.self-lore"));
        if (plugin.canEditOthers(player)) {
            inv.setItem(15, item(Material.PLAYER_HEAD, "gui.main.manage-title", "gui.main.manage-lore"));
            inv.setItem(22, item(Material.WRITABLE_BOOK, "gui.main.by-name-title", "gui.main.by-name-lore"));
        } else {
            inv.setItem(15, item(Material.BARRIER, "gui.main.admin-only-title", "gui.main.admin-only-lore"));
        }

        player.openInventory(inv);
    }

    /**
     * Editors without permission for others are sent to their own editor instead of the list.
     */
    public void openPlayerList(Player editor, int page) {
        if (!plugin.canEditOthers(editor)) {
            openEditor(editor, editor.getUniqueId(), 0);
            return;
        }

        List<TargetEntry> targets = buildTargetEntries();

        int safePage = Math.max(0, page);
        int pageSize = 45;
        // Pages hold 45 heads each; integer division gives 0 targets -> 0, 45 -> 0 and 46 -> 1, so
        // there are always at least one and at most enough pages.
        int maxPage = Math.max(0, (targets.size() - 1) / pageSize);
        if (safePage > maxPage) {
            safePage = maxPage;
        }

        // Six rows: slots 0-44 hold heads and the bottom row holds controls. The title shows the
        // page 1-based, so page 0 of 0 reads "1" of "1".
        Inventory inv = Bukkit.createInventory(new PlayerListHolder(editor.getUniqueId(), safePage), 54,
                t("gui.player-list-title", Map.of("page", String.valueOf(safePage + 1), "max", String.valueOf(maxPage + 1))));

        // For example page 1 covers list indices 45 up to 89, or fewer on the last page.
        int start = safePage * pageSize;
        int end = Math.min(targets.size(), start + pageSize);
        int slot = 0;

        for (int i = start; i < end; i++) {
            TargetEntry target = targets.get(i);
            inv.setItem(slot++, playerHead(target.uuid(), target.online(),
                    plugin.tr("gui.player-edit-name", Map.of("name", target.displayName())),
                    plugin.tr("gui.player-nick-line", Map.of("nick", showNick(target.uuid())))));
        }

        // Control slots 45, 48, 50 and 53 are the same ones onClick tests for PlayerListHolder.
        inv.setItem(45, item(Material.ARROW, "gui.button.back-title", "gui.button.back-main-lore"));
        if (safePage > 0) {
            inv.setItem(48, item(Material.ARROW, "gui.button.prev-title", "gui.button.empty"));
        }
        if (safePage < maxPage) {
            inv.setItem(50, item(Material.ARROW, "gui.button.next-title", "gui.button.empty"));
        }
        inv.setItem(53, item(Material.WRITABLE_BOOK, "gui.main.by-name-title", "gui.player-list.by-name-lore"));

        editor.openInventory(inv);
    }

    public void openEditor(Player editor, UUID targetUuid, int page) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetUuid);
        // An editor not allowed to edit the requested target silently gets their own editor
        // instead.
        if (!plugin.canEditTarget(editor, target)) {
            target = editor;
            targetUuid = editor.getUniqueId();
        }

        // A player the server has no name for is shown by UUID.
        String targetName = target.getName() == null ? targetUuid.toString() : target.getName();
        NickManager.Identity identity = nickManager.getIdentity(targetUuid);
        // A missing identity or blank value is shown as a localized "none" text.
        String nick = (identity == null || identity.nickname().isBlank()) ? plugin.tr("messages.none.nickname") : identity.nickname();
        String skin = (identity == null || identity.skinSource().isBlank()) ? plugin.tr("messages.none.skin") : identity.skinSource();

        // The holder remembers the target and the list page so clicks and the back button return
        // to the right place.
        Inventory inv = Bukkit.createInventory(new EditorHolder(editor.getUniqueId(), targetUuid, page), 45,
                t("gui.editor-title", Map.of("target", targetName)));

        inv.setItem(10, item(Material.NAME_TAG, "gui.editor.set-nick-title", "gui.editor.set-nick-lore"));
        inv.setItem(11, item(Material.BARRIER, "gui.editor.clear-nick-title", "gui.editor.clear-nick-lore"));
        inv.setItem(13, item(Material.PLAYER_HEAD, "gui.editor.set-skin-title", "gui.editor.set-skin-lore"));
        inv.setItem(14, item(Material.FEATHER, "gui.editor.clear-skin-title", "gui.editor.clear-skin-lore"));
        inv.setItem(16, item(Material.BOOK, "gui.editor.info-title",
                plugin.tr("gui.editor.info-name", Map.of("value", targetName)),
                plugin.tr("gui.editor.info-nick", Map.of("value", nick)),
                plugin.tr("gui.editor.info-skin", Map.of("value", skin))));
        // The back button's label follows the same permission test onClick uses at slot 31.
        if (plugin.canEditOthers(editor)) {
            inv.setItem(31, item(Material.ARROW, "gui.editor.back-list-title", "gui.button.empty"));
        } else {
            inv.setItem(31, item(Material.ARROW, "gui.editor.back-main-title", "gui.button.empty"));
        }

        editor.openInventory(inv);
    }

    /**
     * Runs late so the session decides the message's fate; only chat from a player with a pending
     * session is affected.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Removing before anything else means exactly one message is consumed per session, even if
        // several arrive at once.
        InputSession session = inputSessions.remove(player.getUniqueId());
        if (session == null) {
            return;
        }

        // Cancelling keeps the typed answer out of public chat.
        event.setCancelled(true);
        String text = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();

        // The input is handled on the main thread because the inventory and player calls in
        // handleInput belong there.
        Bukkit.getScheduler().runTask(plugin, () -> handleInput(player, session, text));
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = event.getView().getTopInventory();
        if (top == null) {
            return;
        }

        InventoryHolder holder = top.getHolder();
        // Only menus built by this class are recognized, by their holder type.
        if (!(holder instanceof MainHolder) && !(holder instanceof PlayerListHolder) && !(holder instanceof EditorHolder)) {
            return;
        }

        // Clicks in the player's own inventory below the menu are cancelled too, so items cannot
        // be shifted into or out of the menu.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(top)) {
            event.setCancelled(true);
            return;
        }

        event.setCancelled(true);
        // For the top inventory the raw slot equals the index used with setItem.
        int slot = event.getRawSlot();

        if (holder instanceof MainHolder) {
            if (slot == 11) {
                openEditor(player, player.getUniqueId(), 0);
                return;
            }

            // Permission is re-checked at click time, not inferred from which item was drawn.
            if (slot == 15 && plugin.canEditOthers(player)) {
                openPlayerList(player, 0);
                return;
            }

            if (slot == 22 && plugin.canEditOthers(player)) {
                beginInput(player, InputType.OPEN_BY_NAME, null, 0, plugin.tr("messages.prompt.open-by-name"));
            }
            return;
        }

        if (holder instanceof PlayerListHolder listHolder) {
            if (!plugin.canEditOthers(player)) {
                openEditor(player, player.getUniqueId(), 0);
                return;
            }

            // The list is rebuilt and the page clamped exactly as openPlayerList does, so a slot
            // maps to the same sorted entry; page 1, slot 3 gives index 48.
            List<TargetEntry> targets = buildTargetEntries();
            int pageSize = 45;
            int maxPage = Math.max(0, (targets.size() - 1) / pageSize);
            int page = Math.max(0, Math.min(maxPage, listHolder.page()));

            if (slot < pageSize) {
                int idx = page * pageSize + slot;
                // Empty slots on a short last page give an index past the list and are ignored.
                if (idx >= 0 && idx < targets.size()) {
                    openEditor(player, targets.get(idx).uuid(), page);
                }
                return;
            }

            if (slot == 45) {
                openMain(player);
                return;
            }

            if (slot == 48 && page > 0) {
                openPlayerList(player, page - 1);
                return;
            }

            if (slot == 50 && page < maxPage) {
                openPlayerList(player, page + 1);
                return;
            }

            if (slot == 53) {
                beginInput(player, InputType.OPEN_BY_NAME, null, page, plugin.tr("messages.prompt.open-by-name"));
            }
            return;
        }

        if (holder instanceof EditorHolder editorHolder) {
            UUID targetUuid = editorHolder.target();
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetUuid);

            // Permission may have changed since the editor was opened, so it is checked again
            // before any action.
            if (!plugin.canEditTarget(player, target)) {
                openEditor(player, player.getUniqueId(), 0);
                return;
            }

            if (slot == 10) {
                beginInput(player, InputType.SET_NICK, targetUuid, editorHolder.page(), plugin.tr("messages.prompt.new-nick"));
                return;
            }

            // Clearing acts at once and reopens the editor so the info book shows the new state.
            if (slot == 11) {
                nickManager.clearNickname(target);
                player.sendMessage(t("messages.nick-cleared"));
                openEditor(player, targetUuid, editorHolder.page());
                return;
            }

            if (slot == 13) {
                beginInput(player, InputType.SET_SKIN, targetUuid, editorHolder.page(), plugin.tr("messages.prompt.new-skin"));
                return;
            }

            if (slot == 14) {
                nickManager.clearSkin(target);
                player.sendMessage(t("messages.skin-cleared-self"));
                openEditor(player, targetUuid, editorHolder.page());
                return;
            }

            // Returns to the list page the editor came from, or to the main menu for players
            // without access to others.
            if (slot == 31) {
                if (plugin.canEditOthers(player)) {
                    openPlayerList(player, editorHolder.page());
                } else {
                    openMain(player);
                }
            }
        }
    }

    /**
     * The session is stored before the menu closes so the next chat message is already captured;
     * targetUuid is null for OPEN_BY_NAME.
     */
    private void beginInput(Player player, InputType type, UUID targetUuid, int returnPage, String prompt) {
        inputSessions.put(player.getUniqueId(), new InputSession(type, targetUuid, returnPage));
        player.closeInventory();
        player.sendMessage(Component.text(prompt));
    }

    /**
     * Runs on the main thread from onChat. Every path reopens a menu so the editor is never left
     * without one.
     */
    private void handleInput(Player editor, InputSession session, String text) {
        // "cancel" in any case aborts and returns to the screen the input was started from.
        if (text.equalsIgnoreCase("cancel")) {
            editor.sendMessage(t("messages.input-cancelled"));
            if (session.type() == InputType.OPEN_BY_NAME) {
                openPlayerList(editor, session.returnPage());
            } else {
                openEditor(editor, session.targetUuid(), session.returnPage());
            }
            return;
        }

        try {
            if (session.type() == InputType.OPEN_BY_NAME) {
                if (!plugin.canEditOthers(editor)) {
                    openEditor(editor, editor.getUniqueId(), 0);
                    return;
                }

                // Looks the player up by the typed name; openEditor then repeats the permission
                // check for that player.
                OfflinePlayer target = Bukkit.getOfflinePlayer(text);
                openEditor(editor, target.getUniqueId(), session.returnPage());
                return;
            }

            if (session.targetUuid() == null) {
                openMain(editor);
                return;
            }

            OfflinePlayer target = Bukkit.getOfflinePlayer(session.targetUuid());
            // Rights are re-checked because they may have changed while the editor was typing.
            if (!plugin.canEditTarget(editor, target)) {
                editor.sendMessage(t("messages.error.no-permission"));
                openEditor(editor, editor.getUniqueId(), 0);
                return;
            }

            if (session.type() == InputType.SET_NICK) {
                // The word "clear" in any case removes the value instead of setting it.
                if (text.equalsIgnoreCase("clear")) {
                    nickManager.clearNickname(target);
                    editor.sendMessage(t("messages.nick-cleared"));
                } else {
                    nickManager.setNickname(target, text);
                    editor.sendMessage(t("messages.nick-set-self", Map.of("nickname", text)));
                }
                openEditor(editor, session.targetUuid(), session.returnPage());
                return;
            }

            if (session.type() == InputType.SET_SKIN) {
                if (text.equalsIgnoreCase("clear")) {
                    nickManager.clearSkin(target);
                    editor.sendMessage(t("messages.skin-cleared-self"));
                } else {
                    nickManager.setSkinSource(target, text);
                    editor.sendMessage(t("messages.skin-set-self", Map.of("skin", text)));
                }
                openEditor(editor, session.targetUuid(), session.returnPage());
            }
        } catch (IllegalArgumentException ex) {
            editor.sendMessage(Component.text(ex.getMessage()));
            if (session.type() == InputType.OPEN_BY_NAME) {
                openPlayerList(editor, session.returnPage());
            } else {
                openEditor(editor, session.targetUuid(), session.returnPage());
            }
        }
    }

    /**
     * The name and each lore entry are translation keys resolved through plugin.tr; with no lore
     * keys the item gets no lore.
     */
    private ItemStack item(Material material, String nameKey, String... loreKeys) {
        String name = plugin.tr(nameKey);

        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(Component.text(name));

        if (loreKeys != null && loreKeys.length > 0) {
            List<Component> lore = new ArrayList<>();
            for (String line : loreKeys) {
                lore.add(Component.text(plugin.tr(line)));
            }
            meta.lore(lore);
        }

        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Unlike item, name and loreLine are already translated text; the second lore line shows
     * online or offline status.
     */
    private ItemStack playerHead(UUID uuid, boolean online, String name, String loreLine) {
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) stack.getItemMeta();
        OfflinePlayer owner = Bukkit.getOfflinePlayer(uuid);
        meta.setOwningPlayer(owner);
        meta.displayName(Component.text(name));
        String status = online ? plugin.tr("gui.status.online") : plugin.tr("gui.status.offline");
        meta.lore(List.of(
                Component.text(loreLine),
                Component.text(status)
        ));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Falls back to the short localized "none" text when no nickname is stored.
     */
    private String showNick(UUID uuid) {
        String nick = nickManager.getNickname(uuid);
        if (nick == null || nick.isBlank()) {
            return plugin.tr("messages.none.nick-short");
        }
        return nick;
    }

    private Component t(String key) {
        return Component.text(plugin.tr(key));
    }

    private Component t(String key, Map<String, String> placeholders) {
        return Component.text(plugin.tr(key, placeholders));
    }

    /**
     * Entries come from the UUIDs nickManager knows, named by the server's record or the UUID
     * string. Boolean order puts false first, so reversed puts online players first, then names
     * ignore case: online "bob", offline "Al", offline "cy".
     */
    private List<TargetEntry> buildTargetEntries() {
        Set<UUID> known = nickManager.getKnownPlayerUuids();

        List<TargetEntry> entries = new ArrayList<>();
        for (UUID uuid : known) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            Player online = Bukkit.getPlayer(uuid);
            boolean isOnline = online != null && online.isOnline();
            String name = offline.getName();
            if (name == null || name.isBlank()) {
                name = uuid.toString();
            }
            entries.add(new TargetEntry(uuid, name, isOnline));
        }

        entries.sort(Comparator.comparing(TargetEntry::online).reversed()
                .thenComparing(TargetEntry::displayName, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    private enum InputType {
        SET_NICK,
        SET_SKIN,
        OPEN_BY_NAME
    }

    /**
     * returnPage is the list page to reopen afterwards.
     */
    private record InputSession(InputType type, UUID targetUuid, int returnPage) {
    }

    /**
     * The holder records are never asked for their inventory here; they only mark which menu is
     * open and carry its context for onClick.
     */
    private record MainHolder(UUID editor) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private record PlayerListHolder(UUID editor, int page) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private record EditorHolder(UUID editor, UUID target, int page) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * online is sampled when the list is built and is not refreshed while the menu stays open.
     */
    private record TargetEntry(UUID uuid, String displayName, boolean online) {
    }
}
