/*
 * Runs the /treasury command for admins and ops. With no argument or "info", it prints the
 * treasury mode, the balance split, seven-day income and minting figures taken from one snapshot.
 * Any other argument prints a usage line. Tab completion offers only "info".
 */
package com.example.emeraldstandard.treasury;

import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class TreasuryCommand implements CommandExecutor, TabCompleter {

    private final TreasuryService treasury;

    public TreasuryCommand(TreasuryService treasury) {
        this.treasury = treasury;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission or op check comes first. Returning true, here and below, stops Bukkit
        // from also printing the command's usage text.
        if (!(sender.hasPermission("emeraldstandard.admin") || sender.isOp())) {
            sender.sendMessage(TextUtil.warn("You don't have permission."));
            return true;
        }

        // The subcommand match ignores case, and any arguments after "info" are ignored.
        if (args.length == 0 || args[0].equalsIgnoreCase("info")) {
            sendInfo(sender);
            return true;
        }

        sender.sendMessage(TextUtil.info("Usage: /treasury info"));
        return true;
    }

    private void sendInfo(CommandSender sender) {
        if (treasury == null || !treasury.isEnabled()) {
            sender.sendMessage(TextUtil.warn("Treasury is disabled in config."));
            return;
        }

        TreasuryService.Snapshot s = treasury.snapshot();

        // These labels differ in wording from the ones on the loan menu's treasury badge.
        String mode = treasury.usesInternalLedger() ? "INTERNAL_LEDGER" : "PLAYER_ACCOUNT";

        sender.sendMessage(TextUtil.info("Treasury info"));
        // The account is shown in parentheses only when treasuryAccount returns non-null, and
        // empty text is added otherwise.
        sender.sendMessage(TextUtil.info("Mode: " + mode + (treasury.treasuryAccount() == null ? "" : " (" + treasury.treasuryAccount() + ")")));
        sender.sendMessage(TextUtil.info("Balance: " + money(s.treasuryBalanceCents())
                + " | Reserve: " + money(s.reserveCents())
                + " | Spendable: " + money(s.spendableCents())));
        sender.sendMessage(TextUtil.info("7d Income - Fees: " + money(s.incomeFees7d())
                + ", Taxes: " + money(s.incomeTaxes7d())
                + ", Loan interest: " + money(s.incomeLoanInterest7d())));
        // The outstanding minted amount comes from its own service call, not from the snapshot
        // taken above.
        sender.sendMessage(TextUtil.info("7d Minted: " + money(s.minted7d())
                + " | Mint outstanding: " + money(treasury.mintedOutstandingCents())));
    }

    private static String money(long cents) {
        // For example, 5000 cents prints as "$50.00". Locale.ROOT fixes the dot separator whatever
        // the server locale.
        return "$" + String.format(Locale.ROOT, "%.2f", cents / 100.0);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The suggestion list is fixed and is not filtered by what the player has already typed.
        if (args.length == 1) return List.of("info");
        return List.of();
    }
}
