/*
 * Shows one material's order book as a 54-slot chest and turns clicks into order actions. Up to 18
 * asks and 18 bids come from the market service. Up to nine of the player's own orders for the
 * material are listed along with their credit tier and order limit. Clicking one of the player's
 * orders cancels it and redraws the book. The buy and sell buttons reuse MarketGui's chat prompt
 * and return here afterwards.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.Side;
import com.example.emeraldstandard.util.Items;
import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A material's order book: asks (slots 0-17), bids (18-35), the player's own orders (36-44, click cancels), actions below. */
public final class OrderBookGui implements Listener {
    private final MarketService market; private final CreditService credit; private final CreditPolicyService policy; private final ChatPromptManager prompts;

    /**
     * own is the exact list drawn in slots 36 onward, so a click resolves to the order id that was
     * shown even if the player's orders change before the click.
     */
    private record BookHolder(Material mat, List<MarketService.Order> own) implements InventoryHolder { public Inventory getInventory(){return null;} }

    public OrderBookGui(MarketService market, CreditService credit, CreditPolicyService policy, ChatPromptManager prompts) {
        this.market = market; this.credit = credit; this.policy = policy; this.prompts = prompts;
    }

    public void open(Player p, Material mat) {
        UUID u = p.getUniqueId();
        // Limited to nine orders, the row from 36 to 44 between the bids and the action buttons.
        List<MarketService.Order> own = market.openOrders(u).stream().filter(o -> o.material() == mat).limit(9).toList();
        Inventory inv = Bukkit.createInventory(new BookHolder(mat, own), 54, Component.text("Order Book: " + mat.name(), NamedTextColor.DARK_GREEN));
        // Asks are resting SELL orders and bids resting BUY orders, each drawn in the order book()
        // returns them.
        List<MarketService.Order> asks = market.book(mat, Side.SELL), bids = market.book(mat, Side.BUY);
        for (int i = 0; i < 18 && i < asks.size(); i++) inv.setItem(i, order(Material.RED_CONCRETE, "Ask ", asks.get(i), "Sell order"));
        for (int i = 0; i < 18 && i < bids.size(); i++) inv.setItem(18 + i, order(Material.LIME_CONCRETE, "Bid ", bids.get(i), "Buy order"));
        for (int i = 0; i < own.size(); i++) inv.setItem(36 + i, order(mat, "Your " + own.get(i).side() + " #" + own.get(i).id() + " ", own.get(i), "Click to cancel"));
        inv.setItem(45, Items.button(Material.LIME_CONCRETE, "Buy", List.of("Enter: <qty> <price>")));
        inv.setItem(47, Items.button(Material.RED_CONCRETE, "Sell", List.of("Enter: <qty> <price>")));
        inv.setItem(49, Items.button(Material.NAME_TAG, "Your Credit", List.of("Tier: " + policy.tierOf(u), "Score: " + credit.summary(u).score(),
                "Order limit: " + TextUtil.money(policy.maxOrderCents(u)))));
        p.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Inventory top = e.getView().getTopInventory();
        // Only inventories opened by this class are handled; all clicks in them are cancelled so
        // no item can be taken.
        if (!(top.getHolder() instanceof BookHolder h)) return;
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Slot 36 + i holds own order i, so the range check limits cancelling to slots that
        // actually show an order.
        if (raw >= 36 && raw < 36 + h.own().size()) {
            long id = h.own().get(raw - 36).id();
            String err = market.cancelOrder(p, id);
            if (err != null) p.sendMessage(TextUtil.warn(err));
            // The book is redrawn whether or not the cancel succeeded, so it reflects the market's
            // current state.
            open(p, h.mat());
        } else if (raw == 45) MarketGui.tradePrompt(prompts, p, h.mat(), Side.BUY, x -> open(x, h.mat()));
        else if (raw == 47) MarketGui.tradePrompt(prompts, p, h.mat(), Side.SELL, x -> open(x, h.mat()));
    }

    private static org.bukkit.inventory.ItemStack order(Material icon, String prefix, MarketService.Order o, String hint) {
        return Items.button(icon, prefix + TextUtil.money(o.priceCents()), List.of("Quantity: " + o.remaining(), hint));
    }
}
