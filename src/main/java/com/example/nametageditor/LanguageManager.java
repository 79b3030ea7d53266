package com.example.nametageditor;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageManager {
    private final NametagEditorPlugin plugin;
    private YamlConfiguration texts = new YamlConfiguration();

    public LanguageManager(NametagEditorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads lang/<code>.yml from the data folder, where the bundled copy is saved first so it can be edited.
     * A code with no file falls back to en.
     */
    public void reload() {
        String code = plugin.getConfig().getString("language",
                plugin.getConfig().getString("settings.language",
                        plugin.getConfig().getString("messages.language", "en")));
        File file = languageFile(code);
        if (file == null) {
            file = languageFile("en");
        }
        texts = file == null ? new YamlConfiguration() : YamlConfiguration.loadConfiguration(file);
    }

    private File languageFile(String code) {
        String path = "lang/" + code + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        if (file.exists()) {
            return file;
        }
        try {
            plugin.saveResource(path, false);
        } catch (IllegalArgumentException notBundled) {
            return null;
        }
        return file;
    }

    /**
     * The text for the key; the key itself when it has none.
     */
    public String tr(String key) {
        return texts.getString(key, key);
    }

    public String tr(String key, Map<String, String> placeholders) {
        String text = tr(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return text;
    }
}
