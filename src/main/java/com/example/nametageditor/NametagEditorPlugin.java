/*
 * Runs a server plugin that lets players choose nicknames and skins. On enable it fills in config
 * defaults, then builds a LanguageManager for translated text, a NickManager that stores each
 * player's identity, a GUI and a command-rewrite listener, and registers them all. Join, quit and
 * death handlers put the player's visible name into broadcast messages, and tab completion swaps
 * real player names for nicknames. The nick and nametag commands find a target by nickname or name
 * and check access through canEditOthers, canUseSelf and canEditTarget before passing the change
 * to NickManager. The managers are created in onEnable, and the event handlers and commands rely
 * on them from then on.
 */
package com.example.nametageditor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class NametagEditorPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * Null until onEnable creates it; the same instance is handed to the GUI and the rewrite
     * listener, so all three share one view of nicknames.
     */
    private NickManager nickManager;
    private NametagEditorGUI gui;
    /**
     * Until this is set, tr returns the key itself rather than failing.
     */
    private LanguageManager languageManager;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when none exists; ensureDefaults then
        // adds any keys still missing and saves again.
        saveDefaultConfig();
        ensureDefaults();

        // The language manager is built before NickManager and the GUI, so any translated text
        // they request during setup is already available.
        languageManager = new LanguageManager(this);
        languageManager.reload();

        nickManager = new NickManager(this);
        nickManager.load();

        gui = new NametagEditorGUI(this, nickManager);

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new CommandRewriteListener(this, nickManager), this);
        getServer().getPluginManager().registerEvents(gui, this);

        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // each registration is guarded.
        if (getCommand("nametag") != null) {
            getCommand("nametag").setExecutor(this);
            getCommand("nametag").setTabCompleter(this);
        }

        if (getCommand("nick") != null) {
            getCommand("nick").setExecutor(this);
            getCommand("nick").setTabCompleter(this);
        }

        // Players who are already online when the plugin enables get no join event, so their
        // nicknames are applied here directly.
        for (Player online : Bukkit.getOnlinePlayers()) {
            nickManager.handleJoin(online);
        }
    }

    /**
     * Registers a default for each setting, and copyDefaults(true) copies the missing ones into
     * the live config before it is saved, leaving existing values untouched. The reload subcommand
     * calls this again after reloadConfig because that call replaces the config object.
     */
    private void ensureDefaults() {
        getConfig().addDefault("language", "en");
        getConfig().addDefault("settings.language", "en");
        getConfig().addDefault("messages.language", "en");
        getConfig().addDefault("settings.allow-duplicate-nicknames", true);
        getConfig().addDefault("settings.command-rewrite-enabled", true);
        getConfig().addDefault("settings.nicknames-in-tab-completion", true);
        getConfig().addDefault("settings.use-nickname-in-death-message", true);
        getConfig().addDefault("settings.apply-custom-name", true);
        getConfig().addDefault("settings.refresh-customizableranks", true);
        getConfig().addDefault("settings.max-nickname-length", 16);
        getConfig().addDefault("settings.nickname-pattern", "^[A-Za-z0-9_]+$");
        getConfig().addDefault("settings.join-quit-message-enabled", true);
        getConfig().addDefault("settings.join-format", "%name% joined the Game");
        getConfig().addDefault("settings.quit-format", "%name% left the Game");
        getConfig().addDefault("settings.skin-override-enabled", false);
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    public String tr(String key) {
        if (languageManager == null) return key;
        return languageManager.tr(key);
    }

    /**
     * Same as the single-key form, but also passes placeholder values such as nickname or player
     * through to the language manager.
     */
    public String tr(String key, Map<String, String> placeholders) {
        if (languageManager == null) return key;
        return languageManager.tr(key, placeholders);
    }

    @Override
    public void onDisable() {
        if (nickManager != null) {
            nickManager.save();
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        nickManager.handleJoin(player);
        // The translated messages.join-format is only a fallback for when settings.join-format
        // yields nothing. For example, with the default format and a visible name of Bob, the
        // broadcast becomes "Bob joined the Game" in yellow.
        if (getConfig().getBoolean("settings.join-quit-message-enabled", true)) {
            String fallback = tr("messages.join-format");
            String format = getConfig().getString("settings.join-format", fallback);
            // Guards against the setting being present but null.
            String message = format == null ? fallback : format;
            message = message.replace("%name%", nickManager.getVisibleName(player));
            event.joinMessage(Component.text(message, NamedTextColor.YELLOW));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (getConfig().getBoolean("settings.join-quit-message-enabled", true)) {
            String fallback = tr("messages.quit-format");
            String format = getConfig().getString("settings.quit-format", fallback);
            String message = format == null ? fallback : format;
            message = message.replace("%name%", nickManager.getVisibleName(player));
            event.quitMessage(Component.text(message, NamedTextColor.YELLOW));
        }
        // handleQuit runs only after the quit message has been built, so getVisibleName still
        // reflects the player's nickname at that point.
        nickManager.handleQuit(player);
    }

    /**
     * HIGHEST priority runs this after lower-priority listeners have set the death message, so
     * names are replaced in the final text.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        if (!getConfig().getBoolean("settings.use-nickname-in-death-message", true)) {
            return;
        }
        Component original = event.deathMessage();
        if (original == null) {
            return;
        }
        // Formatting is lost in the plain-text form, so the message is replaced, as gray plain
        // text, only when at least one name actually changed; otherwise the original styled
        // component stays.
        String text = PlainTextComponentSerializer.plainText().serialize(original);
        if (text == null || text.isBlank()) {
            return;
        }
        String replaced = replaceRealNamesWithNicks(text);
        if (!text.equals(replaced)) {
            event.deathMessage(Component.text(replaced, NamedTextColor.GRAY));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTabCompleteEvent(TabCompleteEvent event) {
        if (!getConfig().getBoolean("settings.nicknames-in-tab-completion", true)) {
            return;
        }
        // Nickname completions are offered only while command rewriting is enabled as well.
        if (!getConfig().getBoolean("settings.command-rewrite-enabled", true)) {
            return;
        }
        if (!(event.getSender() instanceof Player)) {
            return;
        }
        if (!event.isCommand()) {
            return;
        }

        List<String> completions = event.getCompletions();
        if (completions == null || completions.isEmpty()) {
            return;
        }

        // LinkedHashSet keeps the original order and drops duplicates. For example, completions
        // Steve, Alex, Bob where Steve's nickname is Bob become Bob, Alex.
        Set<String> rewritten = new LinkedHashSet<>();
        boolean changed = false;
        for (String candidate : completions) {
            String nick = findNickForRealName(candidate);
            if (nick != null && !nick.isBlank()) {
                rewritten.add(nick);
                changed = true;
            } else {
                rewritten.add(candidate);
            }
        }

        if (changed) {
            event.setCompletions(new ArrayList<>(rewritten));
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The nick command lets a player edit only their own nickname; every other label falls
        // through to the nametag subcommands below.
        if (command.getName().equalsIgnoreCase("nick")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(Component.text(tr("messages.error.players-only-nick")));
                return true;
            }
            if (!canUseSelf(player)) {
                sender.sendMessage(Component.text(tr("messages.error.no-permission")));
                return true;
            }
            if (args.length == 0) {
                sender.sendMessage(Component.text(tr("messages.usage.nick")));
                return true;
            }
            // A first argument of clear, in any case, always clears, so "clear" cannot be set as a
            // nickname through this command.
            if (args[0].equalsIgnoreCase("clear")) {
                nickManager.clearNickname(player);
                sender.sendMessage(Component.text(tr("messages.nick-cleared")));
                return true;
            }
            String nickname = args[0];
            // setNickname reports a rejected nickname by throwing IllegalArgumentException, and
            // its message is shown to the sender as is.
            try {
                nickManager.setNickname(player, nickname);
                sender.sendMessage(Component.text(tr("messages.nick-set-self", Map.of("nickname", nickname))));
            } catch (IllegalArgumentException ex) {
                sender.sendMessage(Component.text(ex.getMessage()));
            }
            return true;
        }

        // With no arguments, players get the main GUI and other senders get usage text.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                gui.openMain(player);
            } else {
                sender.sendMessage(Component.text(tr("messages.usage.nametag")));
            }
            return true;
        }

        // Locale.ROOT keeps subcommand matching independent of the server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "gui" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Component.text(tr("messages.error.players-only-gui")));
                    return true;
                }
                // Opening the editor for another player needs admin rights; the last argument 0 is
                // passed to openEditor with the target's UUID.
                if (args.length >= 2) {
                    if (!canEditOthers(player)) {
                        sender.sendMessage(Component.text(tr("messages.error.no-permission")));
                        return true;
                    }
                    OfflinePlayer target = resolveTargetByNameOrNick(args[1]);
                    if (target == null) {
                        sender.sendMessage(Component.text(tr("messages.error.player-not-found")));
                        return true;
                    }
                    gui.openEditor(player, target.getUniqueId(), 0);
                    return true;
                }
                gui.openMain(player);
                return true;
            }
            case "set" -> {
                if (args.length < 3) {
                    sender.sendMessage(Component.text(tr("messages.usage.set")));
                    return true;
                }
                // canEditTarget returns false for a null target, so a target that cannot be
                // resolved gets the same self-only reply as a refused edit.
                OfflinePlayer target = resolveTargetByNameOrNick(args[1]);
                if (!canEditTarget(sender, target)) {
                    sender.sendMessage(Component.text(tr("messages.error.self-only-edit")));
                    return true;
                }
                String nickname = args[2];
                try {
                    nickManager.setNickname(target, nickname);
                    // The reply echoes the name as typed, which may be a nickname, not the
                    // target's real name.
                    sender.sendMessage(Component.text(tr("messages.nick-set-other",
                            Map.of("player", args[1], "nickname", nickname))));
                } catch (IllegalArgumentException ex) {
                    sender.sendMessage(Component.text(ex.getMessage()));
                }
                return true;
            }
            case "clear" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text(tr("messages.usage.clear")));
                    return true;
                }
                OfflinePlayer target = resolveTargetByNameOrNick(args[1]);
                if (!canEditTarget(sender, target)) {
                    sender.sendMessage(Component.text(tr("messages.error.self-only-edit")));
                    return true;
                }
                nickManager.clearNickname(target);
                sender.sendMessage(Component.text(tr("messages.nick-cleared-other", Map.of("player", args[1]))));
                return true;
            }
            case "skin" -> {
                if (args.length < 3) {
                    sender.sendMessage(Component.text(tr("messages.usage.skin")));
                    return true;
                }
                OfflinePlayer target = resolveTargetByNameOrNick(args[1]);
                if (!canEditTarget(sender, target)) {
                    sender.sendMessage(Component.text(tr("messages.error.self-only-edit")));
                    return true;
                }
                String skinInput = args[2];
                // The value clear, in any case, removes the skin instead of being stored as a skin
                // source.
                if (skinInput.equalsIgnoreCase("clear")) {
                    nickManager.clearSkin(target);
                    sender.sendMessage(Component.text(tr("messages.skin-cleared", Map.of("player", args[1]))));
                    return true;
                }
                nickManager.setSkinSource(target, skinInput);
                sender.sendMessage(Component.text(tr("messages.skin-set", Map.of("player", args[1], "skin", skinInput))));
                return true;
            }
            case "info" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text(tr("messages.usage.info")));
                    return true;
                }
                OfflinePlayer target = resolveTargetByNameOrNick(args[1]);
                if (!canEditTarget(sender, target)) {
                    sender.sendMessage(Component.text(tr("messages.error.self-only-view")));
                    return true;
                }
                // getIdentity may return null, and blank fields also count as unset; either case
                // shows the translated "none" text.
                NickManager.Identity identity = nickManager.getIdentity(target.getUniqueId());
                String nickname = identity == null || identity.nickname().isBlank()
                        ? tr("messages.none.nickname")
                        : identity.nickname();
                String skin = identity == null || identity.skinSource().isBlank()
                        ? tr("messages.none.skin")
                        : identity.skinSource();
                sender.sendMessage(Component.text(tr("messages.info.player", Map.of("player", args[1]))));
                sender.sendMessage(Component.text(tr("messages.info.nickname", Map.of("value", nickname))));
                sender.sendMessage(Component.text(tr("messages.info.skin", Map.of("value", skin))));
                return true;
            }
            // The order matters: reloadConfig rereads the file, ensureDefaults restores missing
            // keys, and the language and nickname data reload before the nicknames are applied
            // again to everyone online.
            case "reload" -> {
                if (!canEditOthers(sender)) {
                    sender.sendMessage(Component.text(tr("messages.error.no-permission")));
                    return true;
                }
                reloadConfig();
                ensureDefaults();
                languageManager.reload();
                nickManager.load();
                for (Player online : Bukkit.getOnlinePlayers()) {
                    nickManager.handleJoin(online);
                }
                sender.sendMessage(Component.text(tr("messages.reloaded")));
                return true;
            }
            default -> {
                sender.sendMessage(Component.text(tr("messages.error.unknown-subcommand")));
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("nick")) {
            // Only the first argument of nick has a suggestion, namely clear.
            if (args.length == 1) {
                return filter(args[0], List.of("clear"));
            }
            return List.of();
        }

        if (args.length == 1) {
            return filter(args[0], List.of("set", "clear", "skin", "info", "reload", "gui"));
        }
        if (args.length == 2) {
            List<String> players;
            // Players without admin rights are offered only their own visible name, since they may
            // only target themselves.
            if (sender instanceof Player p && !canEditOthers(p)) {
                players = List.of(nickManager.getVisibleName(p));
            } else {
                players = onlineTargetSuggestions();
            }
            return filter(args[1], players);
        }
        // Skin suggestions are clear plus the real names of online players, not their nicknames.
        if (args.length == 3 && args[0].equalsIgnoreCase("skin")) {
            List<String> values = new ArrayList<>();
            values.add("clear");
            Bukkit.getOnlinePlayers().forEach(p -> values.add(p.getName()));
            return filter(args[2], values);
        }
        return List.of();
    }

    /**
     * Keeps the entries whose lowercase form starts with the lowercase token, and a null token
     * matches everything. For example, the token "Cl" keeps clear and drops set.
     */
    private List<String> filter(String token, List<String> input) {
        String lower = token == null ? "" : token.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String entry : input) {
            if (entry.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Visible names are collected in a LinkedHashSet, so players who share a nickname appear only
     * once.
     */
    private List<String> onlineTargetSuggestions() {
        Set<String> names = new LinkedHashSet<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            names.add(nickManager.getVisibleName(online));
        }
        return new ArrayList<>(names);
    }

    /**
     * Lookup order is: online nickname, exact online name, case-insensitive online name,
     * case-insensitive match among known offline players, and finally Bukkit.getOfflinePlayer.
     * Because the nickname is checked first, a nickname that equals another player's real name
     * resolves to the player holding that nickname.
     */
    private OfflinePlayer resolveTargetByNameOrNick(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        Player byNick = nickManager.findOnlineByNickname(token);
        if (byNick != null) {
            return byNick;
        }
        Player byExact = Bukkit.getPlayerExact(token);
        if (byExact != null) {
            return byExact;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getName().equalsIgnoreCase(token)) {
                return online;
            }
        }
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            String name = offline.getName();
            if (name != null && name.equalsIgnoreCase(token)) {
                return offline;
            }
        }
        // getOfflinePlayer(String) returns a player object even for a name that has never joined,
        // so in practice null comes back only for a blank token.
        return Bukkit.getOfflinePlayer(token);
    }

    /**
     * Goes through online players and replaces each real name with that player's nickname using
     * plain String.replace, which changes every occurrence, including inside longer words. For
     * example, a player named Al with nickname Zed turns "Alex" into "Zedex".
     */
    private String replaceRealNamesWithNicks(String input) {
        String out = input;
        for (Player online : Bukkit.getOnlinePlayers()) {
            String real = online.getName();
            String nick = nickManager.getVisibleName(online);
            if (nick != null && !nick.isBlank() && !nick.equals(real)) {
                out = out.replace(real, nick);
            }
        }
        return out;
    }

    /**
     * Returns a nickname only when an online player's name matches the completion ignoring case
     * and that player has a nickname that differs from the name ignoring case; otherwise it
     * returns null and the candidate is kept.
     */
    private String findNickForRealName(String completion) {
        if (completion == null || completion.isBlank()) {
            return null;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getName().equalsIgnoreCase(completion)) {
                String nick = nickManager.getVisibleName(online);
                if (nick != null && !nick.isBlank() && !nick.equalsIgnoreCase(online.getName())) {
                    return nick;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Players need op or the nametageditor.admin permission, while the console and any other
     * non-player sender are always allowed.
     */
    public boolean canEditOthers(CommandSender sender) {
        if (sender instanceof Player player) {
            return player.isOp() || player.hasPermission("nametageditor.admin");
        }
        return true;
    }

    /**
     * Admins count as having self rights, so the nametageditor.self permission is not needed on
     * top of admin access.
     */
    public boolean canUseSelf(Player player) {
        return player != null && (player.hasPermission("nametageditor.self") || canEditOthers(player));
    }

    /**
     * Returns false for a null target and true for non-player senders and admins. Any other player
     * passes only when the target's UUID is their own and they hold self rights.
     */
    public boolean canEditTarget(CommandSender sender, OfflinePlayer target) {
        if (target == null) {
            return false;
        }
        if (sender instanceof Player player) {
            if (canEditOthers(player)) {
                return true;
            }
            return player.getUniqueId().equals(target.getUniqueId()) && canUseSelf(player);
        }
        return true;
    }
}
