// Stand-in for the Paper server: loads plug-ins as Paper does and is driven by console lines from standard input.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    final Map<UUID, Player> known = new LinkedHashMap<>();
    final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = message -> tell("CONSOLE", message);
    private final File folder;
    private final PrintStream out;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
    }

    /** Arguments: the server's folder, then the plug-in jars to load. */
    public static void main(String[] args) throws IOException {
        Server server = new Server(new File(args[0]), System.out);
        for (int i = 1; i < args.length; i++) {
            server.load(new File(args[i]));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.execute(line);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
        server.stop();
    }

    /** Loads a plug-in from its jar or classes folder: reads its plugin.yml, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File file) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not create " + name, ex);
        }
        plugin.init(name, new File(folder, "plugins/" + name), loader);
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, spec) -> {
            PluginCommand command = new PluginCommand(label);
            commands.put(label, command);
            for (String alias : (List<String>) spec.getOrDefault("aliases", List.of())) {
                commands.put(alias, command);
            }
        });
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, spec) -> permissionDefaults.put(permission, String.valueOf(spec.get("default"))));
        pluginManager.enablePlugin(name, plugin);
        runTasks();
        return plugin;
    }

    public void stop() {
        pluginManager.disablePlugins();
    }

    /** One console line, as the stand-in's README lists them; the server then ticks until no task is left. */
    public void execute(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
        } else if (words.length > 1 && words[1].startsWith("/")) {
            playerCommand(online(words[0]), line.trim().substring(words[0].length()).trim());
        } else {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(player(words[1]));
                case "quit" -> quit(online(words[1]));
                case "op" -> {
                    player(words[1]).setOp(true);
                    print("Made " + words[1] + " a server operator");
                }
                case "tab" -> tab(online(words[1]), words[2]);
                case "chat" -> chat(online(words[1]), words[2]);
                case "click" -> click(online(words[1]), Integer.parseInt(words[2]));
                case "die" -> die(online(words[1]));
                case "who" -> who(online(words[1]));
                default -> print("Unknown console line: " + line);
            }
        }
        // In this stub the scheduler is ticked back to back until it reports nothing left, so
        // tasks finish before the line returns, unlike Paper, which spaces ticks in real time.
        runTasks();
    }

    private void runTasks() {
        while (scheduler.tick()) {
            // each pass is one tick: tasks queued by a task run on the next one
        }
    }

    private void join(Player player) {
        online.put(player.getUniqueId(), player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(player.getName() + " joined the game"));
        pluginManager.callEvent(event);
        announce(event.joinMessage());
    }

    private void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game"));
        pluginManager.callEvent(event);
        player.closeInventory();
        online.remove(player.getUniqueId());
        announce(event.quitMessage());
    }

    private void playerCommand(Player player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        print(player.getName() + " issued server command: " + event.getMessage());
        dispatch(player, event.getMessage().substring(1));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        // This stub calls the executor directly and never checks a permission set for the command
        // in plugin.yml, unlike Bukkit, which refuses the sender first.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void tab(Player player, String buffer) {
        String[] words = buffer.substring(1).split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        List<String> completions = new ArrayList<>();
        if (command != null && command.getTabCompleter() != null) {
            completions.addAll(command.getTabCompleter().onTabComplete(player, command, words[0],
                    Arrays.copyOfRange(words, 1, words.length)));
        } else {
            String last = words[words.length - 1].toLowerCase(Locale.ROOT);
            online.values().stream().map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).forEach(completions::add);
        }
        TabCompleteEvent event = new TabCompleteEvent(player, buffer, completions);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            print("[" + player.getName() + "] completions: " + String.join(", ", event.getCompletions()));
        }
    }

    private void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        // In this stub the chat event is fired on the calling thread, unlike Paper, which fires
        // AsyncChatEvent off the main thread.
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            print("<" + plain(player.displayName()) + "> " + plain(event.message()));
        }
    }

    private void click(Player player, int slot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            print("[" + player.getName() + "] has no inventory open");
            return;
        }
        pluginManager.callEvent(new InventoryClickEvent(view, slot));
    }

    private void die(Player player) {
        PlayerDeathEvent event = new PlayerDeathEvent(Component.text(player.getName() + " died"));
        pluginManager.callEvent(event);
        announce(event.deathMessage());
    }

    private void who(Player player) {
        Component custom = player.customName();
        print(player.getName() + ": display name " + plain(player.displayName())
                + ", list name " + plain(player.playerListName())
                + ", custom name " + (custom == null ? "none" : plain(custom) + (player.isCustomNameVisible() ? " (shown)" : " (hidden)"))
                + ", metadata " + player.metadata()
                + ", profile " + player.getPlayerProfile().getName());
    }

    /** Prints an opened inventory: its title, then one line a filled slot with the item's name and lore. */
    public void show(Player player, Inventory inventory) {
        print("[" + player.getName() + "] opens " + plain(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder text = new StringBuilder("  " + slot + ": " + plain(item.getItemMeta().displayName()));
            List<Component> lore = item.getItemMeta().lore();
            if (lore != null) {
                lore.forEach(line -> text.append(" | ").append(plain(line)));
            }
            print(text.toString());
        }
    }

    /** Prints a join, quit or death message, unless the event left none. */
    private void announce(Component message) {
        if (message != null) {
            print(plain(message));
        }
    }

    public void tell(String name, Component message) {
        print("[" + name + "] " + plain(message));
    }

    public void print(String text) {
        out.println(text);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** plugin.yml's default: true for everyone, op for operators, anything else for no one. */
    public boolean hasPermission(Player player, String permission) {
        String value = permissionDefaults.getOrDefault(permission, "op");
        // In this stub any default other than true or op denies everyone, so "not op" grants no
        // one, unlike Bukkit, where it grants non-operators.
        return value.equals("true") || value.equals("op") && player.isOp();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** The player of that name, known from an earlier join or look-up, else a new one with the offline-mode id. */
    Player player(String name) {
        for (Player player : known.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        Player player = new Player(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        known.put(player.getUniqueId(), player);
        return player;
    }

    private Player online(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }
}
