package com.example.emeraldstandard.chat;

import com.example.emeraldstandard.util.TextUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * One chat prompt per player: the next chat line is taken from chat and handed to onInput on the
 * main thread; onInput ends the prompt itself (end), "cancel" ends it and runs onCancel.
 */
public final class ChatPromptManager implements Listener {
    private record Prompt(Consumer<String> onInput, Runnable onCancel) {}

    private final Plugin plugin;
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public ChatPromptManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Replaces any prompt the player already has. */
    public void begin(Player p, String instruction, Consumer<String> onInput, Runnable onCancel) {
        prompts.put(p.getUniqueId(), new Prompt(onInput, onCancel));
        p.sendMessage(TextUtil.info(instruction + " Type 'cancel' to cancel."));
    }

    public void end(Player p) {
        prompts.remove(p.getUniqueId());
    }

    @EventHandler
    public void onChat(AsyncChatEvent e) {
        Player p = e.getPlayer();
        Prompt prompt = prompts.get(p.getUniqueId());
        if (prompt == null) return;
        e.setCancelled(true);
        String text = PlainTextComponentSerializer.plainText().serialize(e.message()).trim();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The prompt may have been replaced or ended before this tick.
            if (prompts.get(p.getUniqueId()) != prompt) return;
            if (text.equalsIgnoreCase("cancel")) {
                prompts.remove(p.getUniqueId());
                p.sendMessage(TextUtil.info("Cancelled."));
                if (prompt.onCancel() != null) prompt.onCancel().run();
            } else {
                prompt.onInput().accept(text);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        end(e.getPlayer());
    }
}
