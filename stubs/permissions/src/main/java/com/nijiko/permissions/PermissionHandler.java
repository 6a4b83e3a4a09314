// A stand-in for the Permissions plugin, not the real one: a player has the nodes that the
// player's line of the file names, e.g. "alice=serverreloader.admin" (several nodes: comma-separated).
package com.nijiko.permissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.bukkit.entity.Player;

public class PermissionHandler {
    private final File file;

    public PermissionHandler(File file) {
        this.file = file;
    }

    /** Reads the file at each call, so edits count at once; without the file no one has a node. */
    public boolean has(Player player, String node) {
        Properties nodes = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            nodes.load(in);
        } catch (IOException ex) {
            return false;
        }
        return Arrays.asList(nodes.getProperty(player.getName(), "").split("\\s*,\\s*")).contains(node);
    }
}
