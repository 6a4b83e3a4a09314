/*
 * Counts down to a server reload or stop, announcing it in chat at the start, at the halfway
 * point, fifteen seconds before the end and at the end. onEnable loads plugin.settings, creating
 * defaults if needed, and splits messages.txt into four message lists. It then starts the
 * automatic reload cycle when autoreload is on. onCommand lets players with op or the
 * serverreloader.admin permission schedule a one-off reload or stop, or switch the automatic cycle
 * on and off and save that choice. Every scheduled task reads displaytext, custommessages and the
 * message lists when it runs, not when it is scheduled.
 */
package com.rallero.ServerReloader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerReload extends JavaPlugin {

    Server server;
    Logger log = Logger.getLogger("Minecraft");
    /**
     * Set from plugin.settings by settingsloadProcedure; onCommand also changes autoreload at run
     * time.
     */
    Boolean autoreload;
    Boolean displaytext;
    Boolean custommessages;
    /**
     * autotime holds the configured minutes, autotime2 and autotime3 the halfway and last-warning
     * seconds of the automatic cycle, and the stopTime fields the seconds of the latest
     * /serverstop, which each call overwrites.
     */
    int autotime, autotime2, autotime3, stopTime, stopTime2, stopTime3;
    /**
     * Scheduler ids of the automatic cycle's three tasks, kept so that switching autoreload
     * cancels them.
     */
    int autotask, autotask2, autotask3;
    Player[] players;
    ConsoleCommandSender autosender;
    /**
     * A relative path, so it resolves against the server's working directory.
     */
    static String mainDirectory = "plugins/ServerReloader";
    static File settings = new File(mainDirectory + File.separator + "plugin.settings");
    static Properties settingsproperty = new Properties();
    static File messages = new File(mainDirectory + File.separator + "messages.txt");
    Scanner msgs;
    /**
     * Lists one to four hold the messages.txt sections shown at the start, at halfway, at the last
     * warning and at the end.
     */
    ArrayList<String> messagestoprint = new ArrayList<String>();	//Creates an Array to hold
    ArrayList<String> messagestoprint2 = new ArrayList<String>();	//messages so we can print
    ArrayList<String> messagestoprint3 = new ArrayList<String>();	//them later on.
    ArrayList<String> messagestoprint4 = new ArrayList<String>();

    @Override
    public void onDisable() {
        PluginDescriptionFile pdfFile = this.getDescription();
        System.out.println(pdfFile.getName() + " is disabled!");
    }

    @Override
    public void onEnable() {
        server = this.getServer();
        PluginDescriptionFile pdfFile = this.getDescription();
        System.out.println(pdfFile.getName() + " version "
                + pdfFile.getVersion() + " is enabled!");
        // The folder must exist before the files in it are created; mkdir leaves an existing
        // folder alone.
        new File(mainDirectory).mkdir();
        // On first run the defaults set autoreload to false, so AutoReloadProcedure below schedules
        // nothing then.
        if (!settings.exists()) {
            try {
                // The defaults are put into the shared Properties and written out with a header
                // comment line.
                settings.createNewFile();
                FileOutputStream out = new FileOutputStream(settings);
                settingsproperty.put("autoreload", "false");
                settingsproperty.put("time", "5");
                settingsproperty.put("displaytext", "true");
                settingsproperty.put("custommessage", "false");
                settingsproperty.store(out, "Feel free to edit this config!");
                out.flush();
                out.close();
                // Reading back from the file sets the fields the same way as the else branch does
                // for an existing file.
                settingsloadProcedure();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            settingsloadProcedure();
        }
        // A new messages.txt is only written as a template here and is not read, so the custom
        // lists stay empty until the next enable.
        if (!messages.exists()) {
            try {
                messages.createNewFile();
                // Append mode has no effect here because the file was just created empty.
                FileWriter writer = new FileWriter(messages, true);
                BufferedWriter out = new BufferedWriter(writer);
                out.write("Write messages to print for first time print.");
                out.newLine();
                out.write("****");
                out.newLine();
                out.write("Writte messages to print half way through");
                out.newLine();
                out.write("&&&&");
                out.newLine();
                out.write("Write messages to print 10 seconds before reload/shutdown");
                out.newLine();
                out.write("^^^^");
                out.newLine();
                out.write("Write messages to print when reloading/shutting down");
                out.close();
                System.out.println("No messages file detected. Creating...");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            // These calls must run in this order, since they share the msgs Scanner that openFile
            // creates and closeFile releases.
            openFile();
            readFile();
            closeFile();
        }
        AutoReloadProcedure();
    }

    /**
     * Opens a Scanner on messages.txt; on failure it only prints a notice, and msgs keeps whatever
     * value it had.
     */
    private void openFile() {
        try {
            msgs = new Scanner(messages);
        } catch (Exception ex) {
            System.out.println("[ServerReloader] Could not find messages.txt, did you delete it?");
        }
    }

    /**
     * Reads the lines in order with counter as the current section, from 1 to 4. A line containing
     * that section's separator moves on to the next section and is not stored. For example, "Hi",
     * "****", "Half", "&&&&", "Soon", "^^^^", "Bye" fill the four lists with Hi, Half, Soon and
     * Bye. A separator only counts in its own section, and every line in section 4 is a message.
     */
    private void readFile() {
        if (msgs.hasNextLine()) { //If there is some line in txt, then
            messagestoprint.clear(); //Clears before if it was used before.
            int counter = 1;
            while (msgs.hasNextLine()) { //while there is something in txt, then
                String messagetofile = msgs.nextLine(); //set string to that line
                messagetofile = messagetofile.replaceAll("(&([a-f0-9]))", "\u00A7$2"); //if finds & set that as color
                if ((counter == 1) && (messagetofile.contains("****"))) { //move to the next section if it finds the separator
                    counter = 2;
                } else if (counter == 1) {
                    messagestoprint.add(messagetofile);
                } else if ((counter == 2) && (messagetofile.contains("&&&&"))) {
                    counter = 3;
                } else if (counter == 2) {
                    messagestoprint2.add(messagetofile);
                } else if ((counter == 3) && messagetofile.contains("^^^^")) {
                    counter = 4;
                } else if (counter == 3) {
                    messagestoprint3.add(messagetofile);
                } else if (counter == 4) {
                    messagestoprint4.add(messagetofile);
                }
            }
        } else {
            System.out.println("[ServerReloader] Messages.txt is empty.");
        }
    }

    private void closeFile() {
        msgs.close();
    }

    /**
     * Loads the file into the shared static Properties, so file values replace any keys already
     * put there. Boolean.valueOf gives true only for "true" in any case; any other or missing
     * value gives false. If "time" is missing or not a whole number, parseInt throws.
     */
    private void settingsloadProcedure() {
        try (FileInputStream in = new FileInputStream(settings)) {
            settingsproperty.load(in);
            autoreload = Boolean.valueOf(settingsproperty.getProperty("autoreload"));
            displaytext = Boolean.valueOf(settingsproperty.getProperty("displaytext"));
            autotime = Integer.parseInt(settingsproperty.getProperty("time"));
            custommessages = Boolean.valueOf(settingsproperty.getProperty("custommessage"));
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs only when autoreload is true. It shows the opening message at once, then schedules
     * three one-shot tasks on the main thread. Delays are in ticks, 20 per second, so a 5 minute
     * cycle uses 3000, 5700 and 6000 ticks.
     */
    private void AutoReloadProcedure() {

        if (autoreload) {
            // The seconds are kept in a local, so autotime keeps the configured minutes; 5 minutes
            // become 300 seconds, autotime2 150 and autotime3 285.
            int autotime = this.autotime * 60;
            autotime2 = (autotime / 2);
            autotime3 = (autotime - 15);
            if (displaytext && (!custommessages)) {
                // This is shown each time the method starts a cycle: on enable and when autoreload
                // is switched on by command.
                server.broadcastMessage(ChatColor.GREEN + "Reload Complete");
                // Dividing by 60 turns the local seconds back into the configured minutes.
                server.broadcastMessage(ChatColor.LIGHT_PURPLE + "[Server] The server will reload in " + autotime / 60 + " minutes");
            }
            if (displaytext && custommessages) {
                // The custom lists are filled by readFile, which onEnable calls before this method.
                for (String message : messagestoprint) {
                    server.dispatchCommand(server.getConsoleSender(), "say " + message);
                }
            }
            autotask = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                public void run() {
                    if (displaytext && (!custommessages)) {
                        // Integer division rounds down: a 5 minute cycle has autotime2 at 150
                        // seconds, so it announces 2 minutes.
                        server.dispatchCommand(server.getConsoleSender(), "say Server Reloading in " + autotime2 / 60 + " minutes");
                    }
                    if (displaytext && custommessages) {
                        for (String message : messagestoprint2) {
                            server.dispatchCommand(server.getConsoleSender(), "say " + message);
                        }
                    }
                }
            }, (autotime2 * 20L));

            autotask2 = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                public void run() {
                    if (displaytext && (!custommessages)) {
                        server.dispatchCommand(server.getConsoleSender(), "say Server Reloading in 10 seconds");
                    }
                    if (displaytext && custommessages) {
                        for (String message : messagestoprint3) {
                            server.dispatchCommand(server.getConsoleSender(), "say " + message);
                        }
                    }
                }
            }, (autotime3 * 20L));
            autotask3 = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                public void run() {
                    if (displaytext && (!custommessages)) {
                        server.dispatchCommand(server.getConsoleSender(), "say Server Reloading");
                    }
                    if (displaytext && custommessages) {
                        for (String message : messagestoprint4) {
                            server.dispatchCommand(server.getConsoleSender(), "say " + message);
                        }
                    }
                    // A reload disables and re-enables the plugins, so onEnable reads the settings
                    // again and starts the next cycle while autoreload is still true.
                    server.dispatchCommand(server.getConsoleSender(), "reload");
                }
            }, (autotime * 20L));
        }
    }

    /**
     * Only Player senders are handled; other senders get no reply. Returning true on every path
     * means Bukkit never prints the command's usage text.
     */
    @Override
    public boolean onCommand(final CommandSender sender, Command command, String commandLabel, String[] args) {

        // Stays null when no value follows "autoreload", which is how a missing argument is
        // detected below.
        Boolean TrueFalse = null;

        if (sender instanceof Player) {
            final Player player = (Player) sender;

            if (commandLabel.equalsIgnoreCase("serverreload")) {
                if (args.length > 0) {
                    String enteredtime = args[0];
                    if (enteredtime.equalsIgnoreCase("help")) {
                        player.sendMessage("The correct format is \"/serverreload <time in minutes>\"");
                        player.sendMessage("Typing \"/serverreload autoreload <true/false>\" will turn AutoReload on or off");
                        player.sendMessage("Using /serverreload help - Will list the help file");
                        player.sendMessage("Using /serverstop <time in minutes> will stop the server in that ammount of time");
                    }
                    if (enteredtime.equalsIgnoreCase("autoreload")) {
                        if (args.length > 1) {
                            // parseBoolean gives true only for "true" in any case, so
                            // "/serverreload autoreload yes" switches autoreload off.
                            TrueFalse = Boolean.parseBoolean(args[1]);
                        }
                        if (TrueFalse == null) {
                            player.sendMessage(ChatColor.DARK_RED + "Missing arguments. Use the help command for more information.");
                            return true;
                        }
                        if (player.isOp() || player.hasPermission("serverreloader.admin")) { //check user for op or permission
                            player.sendMessage("AutoReload changed to " + ChatColor.DARK_RED + TrueFalse.toString());
                            // The queued cycle goes; switching on starts a new one.
                            server.getScheduler().cancelTask(autotask);
                            server.getScheduler().cancelTask(autotask2);
                            server.getScheduler().cancelTask(autotask3);
                            // TrueFalse is a non-null Boolean here, so exactly one of the two
                            // branches runs.
                            if (TrueFalse.toString().equalsIgnoreCase("true")) {
                                //switch to true, run autoreload and set property
                                autoreload = true;
                                // The properties are stored to plugin.settings below, which
                                // settingsloadProcedure reads on the next enable.
                                settingsproperty.setProperty("autoreload", "true");
                                // autoreload is set first because AutoReloadProcedure only
                                // schedules when it is true.
                                AutoReloadProcedure();
                            }
                            if (TrueFalse.toString().equalsIgnoreCase("false")) {
                                //switch to false and set property
                                autoreload = false;
                                settingsproperty.setProperty("autoreload", "false");
                            }
                            // The settings are saved on both branches, only after the op or
                            // permission check has passed.
                            try {
                                FileOutputStream out = new FileOutputStream(settings);
                                settingsproperty.store(out, "Feel free to edit this config!");
                                out.flush();
                                out.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (!enteredtime.equalsIgnoreCase("help") && !enteredtime.equalsIgnoreCase("autoreload")) {
                        // A manual reload is only scheduled while autoreload is off. The argument
                        // is parsed before the permission check, so a non-number throws even for
                        // players who lack the right.
                        if (!autoreload) {
                            int time = Integer.parseInt(enteredtime);
                            // In seconds: 2 minutes become 120, with time2 at 60 and time3 at 105,
                            // giving delays of 1200, 2100 and 2400 ticks. The values are final
                            // locals so the tasks below can capture them.
                            time = time * 60;
                            final int time2 = (time / 2);
                            final int time3 = (time - 15);
                            if (player.isOp() || player.hasPermission("serverreloader.admin")) { //check user for op or permission
                                if (displaytext && (!custommessages)) {
                                    // These announcements are dispatched as the player who ran the
                                    // command, while the automatic cycle uses the console.
                                    server.dispatchCommand(sender, "say The server will reload in " + time / 60 + " minutes");
                                }
                                if (displaytext && custommessages) {
                                    for (String message : messagestoprint) {
                                        server.dispatchCommand(sender, "say " + message);
                                    }
                                }
                                // The ids of these tasks are not stored, so switching autoreload
                                // does not cancel a manual countdown.
                                server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                                    public void run() {
                                        if (displaytext && (!custommessages)) {
                                            server.dispatchCommand(sender, "say Server Reloading in " + time2 / 60 + " minutes");
                                        }
                                        if (displaytext && custommessages) {
                                            for (String message : messagestoprint2) {
                                                server.dispatchCommand(sender, "say " + message);
                                            }
                                        }
                                    }
                                }, (time2 * 20L));

                                server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                                    public void run() {
                                        if (displaytext && (!custommessages)) {
                                            server.dispatchCommand(sender, "say Server Reloading in 10 seconds");
                                        }
                                        if (displaytext && custommessages) {
                                            for (String message : messagestoprint3) {
                                                server.dispatchCommand(sender, "say " + message);
                                            }
                                        }
                                    }
                                }, time3 * 20L);
                                server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                                    public void run() {
                                        if (displaytext && (!custommessages)) {
                                            server.dispatchCommand(sender, "say Server Reloading");
                                        }
                                        if (displaytext && custommessages) {
                                            for (String message : messagestoprint4) {
                                                server.dispatchCommand(sender, "say " + message);
                                            }
                                        }
                                        // The reload is issued by the console, so it runs even when
                                        // the player has left or holds only the plugin permission.
                                        server.dispatchCommand(server.getConsoleSender(), "reload");
                                    }
                                }, time * 20L);
                            }

                        }
                        // Reached with autoreload on, where the block above did nothing.
                        if (autoreload) {
                            player.sendMessage(ChatColor.DARK_RED + "This is not allowed when auto reload in activated. Contact an admin for more information");
                        }
                    }
                } else {
                    player.sendMessage(ChatColor.DARK_RED + "Missing arguments. Use the help command for more information.");
                }

            }
            // Checked separately from "serverreload", and it has no autoreload check, so a stop
            // can be scheduled alongside the automatic cycle.
            if (commandLabel.equalsIgnoreCase("serverstop")) {
                if (args.length > 0) {
                    String enteredtime = args[0];
                    if (enteredtime.equalsIgnoreCase("help")) {
                        player.sendMessage("The correct format is \"/serverreload <time in minutes>\"");
                        player.sendMessage("Typing \"/serverreload autoreload <true/false>\" will turn AutoReload on or off");
                        player.sendMessage("Using /serverreload help - Will list the help file");
                        player.sendMessage("Using /serverstop <time in minutes> will stop the server in that ammount of time");
                    }
                    if (!enteredtime.equalsIgnoreCase("help")) {
                        stopTime = Integer.parseInt(enteredtime);
                        // In seconds: 10 minutes become 600, with the halfway task at 300 and the
                        // last warning at 585.
                        stopTime = stopTime * 60;
                        stopTime2 = (stopTime / 2);
                        stopTime3 = (stopTime - 15);
                        // A final copy of the halfway seconds is taken because a later /serverstop
                        // overwrites stopTime2 before this task runs.
                        final int halfway = stopTime2;
                        if (player.isOp() || player.hasPermission("serverreloader.admin")) { //check user for op or permission
                            if (displaytext && (!custommessages)) {
                                server.dispatchCommand(sender, "say The server will stop in " + stopTime / 60 + " minutes");
                            }
                            if (displaytext && custommessages) {
                                for (String message : messagestoprint) {
                                    server.dispatchCommand(sender, "say " + message);
                                }
                            }
                            // Each delay is read from the fields now, when the task is scheduled,
                            // so a later /serverstop does not move tasks already queued.
                            server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                                public void run() {
                                    if (displaytext && (!custommessages)) {
                                        server.dispatchCommand(sender, "say Server Stopping in " + halfway / 60 + " minutes");
                                    }
                                    if (displaytext && custommessages) {
                                        for (String message : messagestoprint2) {
                                            server.dispatchCommand(sender, "say " + message);
                                        }
                                    }
                                }
                            }, stopTime2 * 20L);

                            server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                                public void run() {
                                    if (displaytext && (!custommessages)) {
                                        server.dispatchCommand(sender, "say Server Stopping in 10 seconds");
                                    }
                                    if (displaytext && custommessages) {
                                        for (String message : messagestoprint3) {
                                            server.dispatchCommand(sender, "say " + message);
                                        }
                                    }
                                }
                            }, stopTime3 * 20L);
                            server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                                public void run() {
                                    if (displaytext && (!custommessages)) {
                                        server.dispatchCommand(sender, "say Server Stopping");
                                    }
                                    if (displaytext && custommessages) {
                                        for (String message : messagestoprint4) {
                                            server.dispatchCommand(sender, "say " + message);
                                        }
                                    }
                                    // The stop is issued by the console, so it runs even when the
                                    // player has left or holds only the plugin permission.
                                    server.dispatchCommand(server.getConsoleSender(), "stop");
                                }
                            }, stopTime * 20L);

                        }
                    }
                }
            }
        }
        return true;
    }
}
