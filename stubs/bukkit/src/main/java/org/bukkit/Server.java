// A stand-in for the game server, not the real one: it loads the plugins, runs console lines and
// 20 ticks a second on one main thread, and does no more than the plugins here need.
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    // The plugins log to "Minecraft"; its lines go to the console, one line each.
    static final Logger LOG = Logger.getLogger("Minecraft");
    static ByteArrayOutputStream output;

    static {
        LOG.setUseParentHandlers(false);
        LOG.addHandler(new Handler() {
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new HashMap<>();
    private boolean stopped;

    public Server() {
        pluginManager.loadPlugins(this);
    }

    /** Runs in a server folder: the plugins come from its plugins/, the lines from standard input. */
    public static void main(String[] args) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        Server server = new Server();
        while (!server.stopped) {
            for (String line; !server.stopped && (line = lines.poll()) != null; ) {
                server.run(line);
            }
            server.ticks(1);
            Thread.sleep(50);
        }
    }

    /**
     * For tests: a fresh plugins/ (where a server's plugin jars lie) holding the given files (path,
     * text, path, text, ...), then a server in this process on the plugins whose plugin.yml is on
     * the class path; its output is kept for printed().
     */
    public static Server inProcess(String... files) throws IOException {
        if (Files.exists(Path.of("plugins"))) {
            try (var paths = Files.walk(Path.of("plugins"))) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(Path.of("plugins"));
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(Path.of(files[i]).getParent());
            Files.writeString(Path.of(files[i]), files[i + 1]);
        }
        if (output == null) {
            System.setOut(new PrintStream(output = new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        }
        output.reset();
        return new Server();
    }

    /** For tests: what was printed since the last call. */
    public String printed() {
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text;
    }

    public void ticks(int count) {
        for (int i = 0; i < count && !stopped; i++) {
            scheduler.tick();
        }
    }

    /** A console line: a command without slash, or "@NAME /command args" typed by the player NAME. */
    public void run(String line) {
        if (line.startsWith("@")) {
            String[] words = line.substring(1).split(" +", 2);
            dispatchCommand(player(words[0]), words[1].replaceFirst("^/", ""));
        } else {
            dispatchCommand(console, line);
        }
    }

    private Player player(String name) {
        return players.computeIfAbsent(name, n -> new Player(n));
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        String name = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if ((name.equals("reload") || name.equals("stop")) && sender instanceof Player player && !player.isOp()) {
            sender.sendMessage("You need to be an operator to " + name + " the server");
            return false;
        }
        switch (name) {
            case "say":
                broadcastMessage("[" + sender.getName() + "] " + String.join(" ", args));
                return true;
            case "op":
                player(args[0]).setOp(true);
                sender.sendMessage("Made " + args[0] + " a server operator");
                return true;
            case "reload":
                scheduler.cancelAllTasks();
                pluginManager.disablePlugins();
                pluginManager.loadPlugins(this);
                return true;
            case "stop":
                System.out.println("Stopping the server");
                scheduler.cancelAllTasks();
                pluginManager.disablePlugins();
                stopped = true;
                return true;
        }
        JavaPlugin plugin = pluginManager.getCommandOwner(name);
        if (plugin == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        try {
            return plugin.onCommand(sender, new Command(), words[0], args);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public void broadcastMessage(String message) {
        System.out.println(message);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
