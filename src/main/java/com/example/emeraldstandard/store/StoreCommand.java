/*
 * Handles /store by opening page 0 of the store menu for the sending player. Non-player senders
 * get a warning instead.
 */
package com.example.emeraldstandard.store;

import com.example.emeraldstandard.util.TextUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /store opens the first page of the store menu. */
public final class StoreCommand implements CommandExecutor {
    private final StoreGui gui;

    public StoreCommand(StoreGui gui) { this.gui = gui; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even for console senders keeps Bukkit from printing the command's usage
        // text.
        if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.warn("Players only.")); return true; }
        gui.open(p, 0);
        return true;
    }
}
