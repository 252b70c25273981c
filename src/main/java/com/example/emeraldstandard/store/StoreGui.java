/*
 * Renders the paged store and the player's own-listings menu, and routes their clicks to
 * StoreService. Each open queries listings fresh and records the shown listing ids in the holder,
 * so a click maps a slot index to an id rather than to an item stack. Buying and removing go by
 * that id, and the service reports failure as a message string. After every action the menu is
 * reopened, so it reflects the current rows. Slots 0–44 hold listings and the bottom row holds the
 * controls.
 */
package com.example.emeraldstandard.store;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.util.Items;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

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
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The store menus: pages of all listings (click buys) and the player's own listings (click
 * removes). Each holder keeps the listing ids shown, slot by slot.
 */
public final class StoreGui implements Listener {
    /**
     * Five rows of listings, leaving slots 45–53 for navigation and actions.
     */
    private static final int PER_PAGE = 45;
    private final StoreService store; private final EconomyService economy; private final ChatPromptManager prompts;

    /**
     * ids are in slot order: ids.get(i) is the listing shown in slot i. page lets a click reopen
     * the same page.
     */
    private record PageHolder(int page, List<Long> ids) implements InventoryHolder { public Inventory getInventory(){return null;} }
    private record MineHolder(List<Long> ids) implements InventoryHolder { public Inventory getInventory(){return null;} }

    public StoreGui(StoreService store, EconomyService economy, ChatPromptManager prompts) {
        this.store = store; this.economy = economy; this.prompts = prompts;
    }

    public void open(Player p, int page) {
        List<StoreService.Listing> all = store.listings();
        // Clamps the page into range. With 100 listings the last page is 99/45 = 2, so a request
        // for page 5 becomes 2. With no listings, (0 - 1)/45 truncates to 0 and the page is 0 with
        // nothing shown.
        page = Math.max(0, Math.min(page, (all.size() - 1) / PER_PAGE));
        // Page 2 of 100 listings gives subList(90, 100). Both bounds are capped at the list size.
        List<StoreService.Listing> shown = all.subList(Math.min(all.size(), page * PER_PAGE), Math.min(all.size(), (page + 1) * PER_PAGE));
        Inventory inv = Bukkit.createInventory(new PageHolder(page, shown.stream().map(StoreService.Listing::id).toList()), 54, Component.text("Store - page " + (page + 1), NamedTextColor.DARK_GREEN));
        for (int i = 0; i < shown.size(); i++) {
            StoreService.Listing l = shown.get(i);
            // getName can be null for a player the server has no name for. The seller's UUID
            // string is shown instead.
            String seller = Bukkit.getOfflinePlayer(l.seller()).getName();
            inv.setItem(i, display(l, "Seller: " + (seller == null ? l.seller().toString() : seller), "Click to buy"));
        }
        if (page > 0) inv.setItem(45, Items.button(Material.ARROW, "Previous Page", List.of("Page " + page)));
        // The next arrow appears only when listings remain past this page. For example, page 1
        // with 100 listings gives 90 < 100, so the arrow is shown.
        if ((page + 1) * PER_PAGE < all.size()) inv.setItem(53, Items.button(Material.ARROW, "Next Page", List.of("Page " + (page + 2))));
        inv.setItem(48, Items.button(Material.EMERALD, "Sell Held Item", List.of("List your main-hand stack", "Chat prompt: price in dollars")));
        inv.setItem(49, balanceBadge(p));
        inv.setItem(50, Items.button(Material.CHEST, "My Listings", List.of("Click one to take it back")));
        p.openInventory(inv);
    }

    private void openMine(Player p) {
        List<StoreService.Listing> mine = store.listingsOf(p.getUniqueId());
        // Only the first 45 of a player's listings appear. Later ones show up once earlier ones
        // are removed.
        if (mine.size() > PER_PAGE) mine = mine.subList(0, PER_PAGE);
        Inventory inv = Bukkit.createInventory(new MineHolder(mine.stream().map(StoreService.Listing::id).toList()), 54, Component.text("My Listings", NamedTextColor.DARK_GREEN));
        for (int i = 0; i < mine.size(); i++) inv.setItem(i, display(mine.get(i), "Click to remove"));
        inv.setItem(49, Items.button(Material.ARROW, "Back", List.of("Return to the store")));
        p.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Inventory top = e.getView().getTopInventory();
        InventoryHolder h = top.getHolder();
        // Any other inventory is left to other listeners.
        if (!(h instanceof PageHolder) && !(h instanceof MineHolder)) return;
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Clicks in the bottom inventory or outside the window are already cancelled above and
        // stop here.
        if (raw < 0 || raw >= top.getSize()) return;
        if (h instanceof PageHolder ph) {
            // A slot below the id count is a listing and is bought by the id captured at open
            // time. If that row is already gone, the service returns an error, which is shown. The
            // page is reopened either way.
            if (raw < ph.ids().size()) { warn(p, store.buy(p, ph.ids().get(raw))); open(p, ph.page()); return; }
            switch (raw) {
                // Page −1 is clamped to 0 by open. The arrow slots are empty when no arrow
                // applies, and a click there just reopens a valid page.
                case 45 -> open(p, ph.page() - 1);
                case 53 -> open(p, ph.page() + 1);
                case 48 -> sellPrompt(p, ph.page());
                case 50 -> openMine(p);
            }
        } else if (h instanceof MineHolder mh) {
            // Removing goes by id and then re-renders the list. Slot 49 is the Back button.
            if (raw < mh.ids().size()) { warn(p, store.remove(p, mh.ids().get(raw))); openMine(p); }
            else if (raw == 49) open(p, 0);
        }
    }

    /**
     * Closes the menu for the chat prompt and reopens the same page afterwards, from either
     * callback.
     */
    private void sellPrompt(Player p, int page) {
        p.closeInventory();
        prompts.begin(p, "Enter price in dollars", input -> {
            prompts.end(p);
            // Null input is treated as empty text before parsing.
            long cents = TextUtil.parseCents(input == null ? "" : input.trim());
            // Any parsed amount of zero or below is rejected here. Otherwise store.list lists
            // whatever is in the main hand when the price is entered, not when the button was
            // clicked.
            warn(p, cents <= 0 ? "Invalid price: enter a positive amount in dollars, e.g. 12.50." : store.list(p, cents));
            open(p, page);
        }, () -> open(p, page));
    }

    /**
     * A null message means the action succeeded and nothing is sent.
     */
    private static void warn(Player p, String err) { if (err != null) p.sendMessage(TextUtil.warn(err)); }

    private static ItemStack display(StoreService.Listing l, String... extra) {
        // Clones the item so the price and extra lines exist only on the displayed copy.
        ItemStack item = l.item().clone();
        ItemMeta meta = item.getItemMeta();
        // An item without meta is shown as it is, with no price lines.
        if (meta == null) return item;
        // Existing lore is copied into a mutable list. The price line and then each extra line
        // follow it.
        List<Component> lore = new ArrayList<>(meta.lore() == null ? List.of() : meta.lore());
        lore.add(Component.text("Price: " + TextUtil.money(l.priceCents()), NamedTextColor.GRAY));
        for (String s : extra) lore.add(Component.text(s, NamedTextColor.GRAY));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack balanceBadge(Player p) {
        return Items.button(Material.GOLD_INGOT, "Balance", List.of(TextUtil.money(economy.getBalanceCents(p.getUniqueId()))));
    }
}
