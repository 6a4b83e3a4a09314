// A stand-in for the game server's API, not the real one: a plugin's plugin.yml, read line by line.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads top-level plugin.yml keys and two-space-indented command names line by line; Bukkit parses
 * full YAML and rejects a missing name or main.
 */
public class PluginDescriptionFile {
    private final Map<String, String> fields = new HashMap<>();
    private final List<String> commands = new ArrayList<>();

    public PluginDescriptionFile(InputStream in) throws IOException {
        boolean inCommands = false;
        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
            String key = line.trim().replaceFirst(":.*", "");
            if (!line.startsWith(" ")) {
                inCommands = key.equals("commands");
                fields.put(key, line.replaceFirst("^[^:]*:", "").trim().replaceAll("^['\"]|['\"]$", ""));
            } else if (inCommands && line.matches("  \\S.*:\\s*")) {
                commands.add(key);
            }
        }
    }

    public String getName() {
        return fields.get("name");
    }

    public String getVersion() {
        return fields.get("version");
    }

    public String getMain() {
        return fields.get("main");
    }

    public List<String> getCommands() {
        return commands;
    }
}
