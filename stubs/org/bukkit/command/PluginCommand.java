// Stand-in for the Paper server API: a plugin.yml command with its executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;
    public PluginCommand(String name, String usage, Plugin owner) { super(name, usage); this.owner = owner; }
    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor e) { executor = e; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter c) { completer = c; }
    public TabCompleter getTabCompleter() { return completer; }
    public boolean execute(CommandSender sender, String label, String[] args) {
        // No permission check here, and a disabled plugin just gets the usage text; Bukkit checks
        // the permission and throws for a disabled plugin.
        if (owner.isEnabled() && executor != null && executor.onCommand(sender, this, label, args)) return true;
        if (!getUsage().isEmpty()) for (String l : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(l);
        return false;
    }
}
