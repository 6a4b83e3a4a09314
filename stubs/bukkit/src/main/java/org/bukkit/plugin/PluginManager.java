// A stand-in for the game server's API, not the real one: loads, enables and disables the plugins.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** The plugin whose plugin.yml declares the command, or null. */
    public JavaPlugin getCommandOwner(String command) {
        return plugins.values().stream().filter(p -> p.getDescription().getCommands().contains(command))
                .findFirst().orElse(null);
    }

    /**
     * Loads every plugins/*.jar, and every plugin.yml on the server's own class path, through one
     * new class loader, creates all the plugins, then enables each.
     */
    public void loadPlugins(Server server) {
        try {
            File[] jars = Objects.requireNonNullElse(new File("plugins").listFiles((dir, name) -> name.endsWith(".jar")), new File[0]);
            URL[] urls = new URL[jars.length];
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].toURI().toURL();
            }
            ClassLoader loader = new URLClassLoader(urls, Server.class.getClassLoader());
            for (URL yml : Collections.list(loader.getResources("plugin.yml"))) {
                try (InputStream in = yml.openStream()) {
                    PluginDescriptionFile description = new PluginDescriptionFile(in);
                    JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
                    plugin.init(server, description);
                    plugins.put(description.getName(), plugin);
                }
            }
        } catch (IOException | ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not load the plugins", ex);
        }
        plugins.values().forEach(JavaPlugin::onEnable);
    }

    public void disablePlugins() {
        plugins.values().forEach(JavaPlugin::onDisable);
        plugins.clear();
    }
}
