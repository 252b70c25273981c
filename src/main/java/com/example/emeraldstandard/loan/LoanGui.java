/*
 * Builds two six-row chest menus, one for players and one for admins, and turns clicks in them
 * into /loan commands run as the clicking player. The empty holder records tag each menu, so
 * onClick can ignore every other inventory and map a raw slot number to an action. Some slots run
 * a command at once. Most close the menu, start a chat prompt through ChatPromptManager, add the
 * typed reply to a command prefix, run the result, and then reopen the menu. The player menu also
 * shows a treasury badge built from a TreasuryService snapshot.
 */
package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;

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

public final class LoanGui implements Listener {
    private final LoanService loans;
    private final TreasuryService treasury;
    private final ChatPromptManager prompts;
    private final org.bukkit.plugin.Plugin plugin;

    /**
     * These records carry no data and work as type tags: onClick tests the top inventory's holder
     * with instanceof, so its slot switch never fires for chests this class did not open.
     * getInventory returns null because the tag holds no back-reference.
     */
    private record MainHolder() implements InventoryHolder { public Inventory getInventory(){return null;} }
    private record AdminHolder() implements InventoryHolder { public Inventory getInventory(){return null;} }

    public LoanGui(org.bukkit.plugin.Plugin plugin, LoanService loans, TreasuryService treasury, ChatPromptManager prompts){
        this.plugin = plugin;
        this.loans = loans;
        this.treasury = treasury;
        this.prompts = prompts;
    }

    public void openMain(Player p) {
        // A 54-slot inventory has six rows of nine, with slots counted from 0 left to right. So
        // slots 10 to 16 span the second row, 31 sits at the centre of the fourth row and 49 at
        // the centre of the bottom row.
        Inventory inv = Bukkit.createInventory(new MainHolder(), 54, Component.text("Loans", NamedTextColor.GOLD));
        inv.setItem(10, button(Material.BOOK, "Loan Info", List.of("View your loan summary", "and treasury liquidity snapshot")));
        inv.setItem(11, button(Material.PAPER, "Apply Unsecured", List.of("Chat prompt: principal + termDays", "Example: 250 14")));
        inv.setItem(12, button(Material.IRON_INGOT, "Apply Secured (Item)", List.of("Hold collateral item in main hand", "Then enter: principal termDays")));
        inv.setItem(13, button(Material.GOLD_INGOT, "Apply Secured (Cash)", List.of("Enter: principal termDays collateral", "Example: 500 14 800")));
        inv.setItem(14, button(Material.EMERALD, "Repay Loan", List.of("Enter: loanId amount|all")));
        inv.setItem(15, button(Material.CHEST, "Claim Collateral", List.of("Enter: loanId", "For fully-paid loans")));
        inv.setItem(16, button(Material.CLOCK, "Schedule", List.of("Enter: loanId", "Shows installment schedule")));
        inv.setItem(19, button(Material.WRITABLE_BOOK, "Last Denial Reasons", List.of("Shows your recent loan denial reasons")));
        inv.setItem(20, button(Material.KNOWLEDGE_BOOK, "Help", List.of("Show all /loan commands")));
        inv.setItem(21, button(Material.BOOKSHELF, "My Loans (List)", List.of("List your loans in chat")));

        inv.setItem(49, treasuryBadge());

        // The admin button is placed only for holders of the admin permission or ops. A click on
        // slot 31 still reaches openAdmin for anyone, which is why openAdmin repeats this check.
        if (p.hasPermission("emeraldstandard.admin") || p.isOp()) {
            inv.setItem(31, button(Material.COMPARATOR, "Admin Panel", List.of("Forcepay / forgive / default / close", "Loan list for any player")));
        }
        p.openInventory(inv);
    }

    public void openAdmin(Player p) {
        // This check is needed because a non-admin clicking the empty slot 31 of the main menu
        // still lands here.
        if (!(p.hasPermission("emeraldstandard.admin") || p.isOp())) {
            p.sendMessage(TextUtil.warn("No permission."));
            return;
        }
        Inventory inv = Bukkit.createInventory(new AdminHolder(), 54, Component.text("Loans Admin", NamedTextColor.RED));
        inv.setItem(10, button(Material.BOOKSHELF, "List Loans", List.of("Chat prompt: [player] (blank = all open)")));
        inv.setItem(11, button(Material.EMERALD_BLOCK, "Forcepay", List.of("Enter: loanId amount|all [reason...]")));
        inv.setItem(12, button(Material.SPONGE, "Forgive", List.of("Enter: loanId amount|all [reason...]")));
        inv.setItem(13, button(Material.BARRIER, "Default", List.of("Enter: loanId [reason...]")));
        inv.setItem(14, button(Material.LIME_CONCRETE, "Close", List.of("Enter: loanId [reason...]")));
        inv.setItem(15, button(Material.PAPER, "Reasons (player)", List.of("Enter player to view last denial reasons")));

        inv.setItem(49, button(Material.ARROW, "Back", List.of("Return to Loans")));
        p.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Inventory top = e.getView().getTopInventory();
        InventoryHolder h = top.getHolder();
        if (!(h instanceof MainHolder) && !(h instanceof AdminHolder)) return;
        // Cancelling before the slot range check blocks item movement on every click while the
        // menu is open, including clicks in the player's own inventory below it.
        e.setCancelled(true);

        // Raw slots number the top inventory first, 0 to 53, then the player's inventory from 54
        // up, and clicks outside the window give a negative value. So only clicks on the menu
        // itself pass this check.
        int raw = e.getRawSlot();
        if (raw < 0 || raw >= top.getSize()) return;

        if (h instanceof MainHolder) {
            // Slots with no case, such as the empty ones or the treasury badge at 49, do nothing
            // beyond the cancel above.
            switch (raw) {
                case 10 -> { p.closeInventory(); p.performCommand("loan info"); }
                // The apply prompts pass requireInput true, so a blank reply brings a warning and
                // the menu instead of running the bare prefix.
                case 11 -> prompt(p, "Enter: <principal> <termDays>", "loan apply unsecured ", true, this::openMain);
                case 12 -> prompt(p, "Enter: <principal> <termDays> (uses main-hand item collateral)", "loan apply secured ", true, this::openMain);
                case 13 -> prompt(p, "Enter: <principal> <termDays> <cashCollateral>", "loan apply securedcash ", true, this::openMain);
                case 14 -> prompt(p, "Enter: <loanId> <amount|all>", "loan repay ", false, this::openMain);
                case 15 -> prompt(p, "Enter: <loanId>", "loan claim ", false, this::openMain);
                case 16 -> prompt(p, "Enter: <loanId>", "loan schedule ", false, this::openMain);
                case 19 -> { p.closeInventory(); p.performCommand("loan reasons"); }
                case 20 -> { p.closeInventory(); p.performCommand("loan help"); }
                case 21 -> { p.closeInventory(); p.performCommand("loan list"); }
                case 31 -> openAdmin(p);
            }
            return;
        }

        if (h instanceof AdminHolder) {
            switch (raw) {
                // allowBlank is true here, so a blank reply runs plain "loan list", which the
                // prompt text describes as listing all open loans.
                case 10 -> prompt(p, "Enter player name/UUID or leave blank for all open loans", "loan list ", false, this::openAdmin, true);
                case 11 -> prompt(p, "Enter: <loanId> <amount|all> [reason...]", "loan admin forcepay ", false, this::openAdmin);
                case 12 -> prompt(p, "Enter: <loanId> <amount|all> [reason...]", "loan admin forgive ", false, this::openAdmin);
                case 13 -> prompt(p, "Enter: <loanId> [reason...]", "loan admin default ", false, this::openAdmin);
                case 14 -> prompt(p, "Enter: <loanId> [reason...]", "loan admin close ", false, this::openAdmin);
                case 15 -> prompt(p, "Enter: <player>", "loan reasons ", false, this::openAdmin);

                case 49 -> openMain(p);
            }
        }
    }

    /**
     * Passes allowBlank as false, so only requireInput decides whether a blank reply is refused.
     */
    private void prompt(Player p, String instruction, String commandPrefix, boolean requireInput, java.util.function.Consumer<Player> reopen) {
        prompt(p, instruction, commandPrefix, requireInput, reopen, false);
    }

    /**
     * A blank reply is refused only when requireInput is true and allowBlank is false. In every
     * other case the prefix runs alone: a blank reply to the repay prompt runs "loan repay" with
     * no arguments.
     */
    private void prompt(Player p, String instruction, String commandPrefix, boolean requireInput, java.util.function.Consumer<Player> reopen, boolean allowBlank) {
        // Close GUI before prompting
        p.closeInventory();

        prompts.begin(p, instruction,
                input -> {
                    // A null reply is treated the same as a blank one.
                    String trimmed = (input == null) ? "" : input.trim();

                    if (trimmed.isEmpty() && !allowBlank && requireInput) {
                        p.sendMessage(TextUtil.warn("Input required."));
                        prompts.end(p);
                        reopen.accept(p);
                        return;
                    }

                    // End the prompt before running the command
                    prompts.end(p);

                    // For example, the prefix "loan repay " plus the reply "12 all" gives "loan
                    // repay 12 all". The trim on the next line drops the prefix's trailing space
                    // when the reply is empty.
                    String cmd = commandPrefix + trimmed;
                    p.performCommand(cmd.trim());

                    // Reopen the GUI on the next tick
                    Bukkit.getScheduler().runTaskLater(plugin, () -> reopen.accept(p), 1L);
                },
                () -> reopen.accept(p)
        );
    }

    private ItemStack treasuryBadge() {
        // A null or disabled treasury shows a barrier badge instead of calling snapshot.
        if (treasury == null || !treasury.isEnabled()) return button(Material.BARRIER, "Treasury Disabled", List.of("Loans unavailable"));
        var s = treasury.snapshot();
        String mode = treasury.usesInternalLedger() ? "Internal ledger" : "Player account";
        return button(Material.CHEST, "Treasury",
                List.of(mode,
                        "Bal: " + money(s.treasuryBalanceCents()),
                        "Reserve: " + money(s.reserveCents()),
                        "Spendable: " + money(s.spendableCents())));
    }

    /**
     * If the item has no meta, the stack is returned with its default name and no lore.
     */
    private static ItemStack button(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(name, NamedTextColor.YELLOW));
            meta.lore(lore.stream().map(s -> Component.text(s, NamedTextColor.GRAY)).toList());
            item.setItemMeta(meta);
        }
        return item;
    }

    private static String money(long cents) {
        // Dividing by 100.0 turns cents into a decimal, so 12345 becomes "$123.45". Locale.ROOT
        // keeps the dot as the decimal separator, and a negative value prints as "$-1.50".
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }
}
