/*
 * Parses /loan arguments, checks who may act on which loan, and forwards each request to
 * LoanService, turning its string results into chat messages. Refusals return a message text and
 * success returns null, except for the full-payment texts held in SUCCESS. Gates run in a fixed
 * order: help and unknown words first, then whether loans are enabled, then the console
 * restriction, and last the per-loan ownership or admin checks inside each branch. Console senders
 * are limited to list, reasons and admin; every other branch may treat the sender as a Player.
 */
package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.TextUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /loan: bare opens the menu, the sub-commands are the ones LoanGui types. Loan ids are
 * the full UUIDs that list prints. Every branch returns true.
 */
public final class LoanCommand implements CommandExecutor, TabCompleter {
    /**
     * Also serves as the first-argument tab completion list, so adding a sub-command here both
     * accepts it and offers it.
     */
    private static final List<String> SUBS = List.of("info", "apply", "repay", "claim", "schedule", "reasons", "help", "list", "admin");
    // LoanService returns these texts on success as well as its refusals.
    private static final Set<String> SUCCESS = Set.of("Loan repaid in full.", "Loan force-paid in full.", "Loan forgiven/closed.");
    /**
     * Due dates are printed in the server's default time zone, not the player's.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault());
    private final LoanService loans; private final TreasuryService treasury; private final LoanGui gui;

    public LoanCommand(LoanService loans, TreasuryService treasury, LoanGui gui) { this.loans = loans; this.treasury = treasury; this.gui = gui; }

    /**
     * Bare /loan opens the menu for players; everything else passes through the gates in order
     * before the switch.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player p = sender instanceof Player pl ? pl : null;
        if (args.length == 0) { if (p == null) sender.sendMessage(TextUtil.warn("Players only.")); else gui.openMain(p); return true; }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Checked before the enabled test, so help and typos still print usage while loans are
        // disabled.
        if (sub.equals("help") || !SUBS.contains(sub)) { help(sender); return true; }
        if (!loans.isEnabled()) { sender.sendMessage(TextUtil.warn("Loans are disabled (treasury not configured/enabled).")); return true; }
        // The admin flag is computed once and passed to the branches that let admins see or act on
        // other players' loans.
        boolean admin = sender.hasPermission("emeraldstandard.admin") || sender.isOp();
        // After this check p is non-null for info, apply, repay, claim and schedule; the three
        // console-capable branches handle a null p themselves.
        if (p == null && !sub.equals("list") && !sub.equals("reasons") && !sub.equals("admin")) { sender.sendMessage(TextUtil.warn("Players only.")); return true; }
        switch (sub) {
            case "info" -> info(p);
            case "apply" -> apply(p, args);
            case "repay" -> {
                if (args.length < 3) { p.sendMessage(TextUtil.warn("Usage: /loan repay <loanId> <amount|all>")); return true; }
                // "all" sends 0 cents with the all flag set; any other amount is parsed, and a
                // negative result from parseCents is refused.
                UUID id = loanId(p, args[1]); if (id == null) return true; boolean all = args[2].equalsIgnoreCase("all"); long cents = all ? 0 : TextUtil.parseCents(args[2]);
                if (cents < 0) { p.sendMessage(TextUtil.warn("Invalid amount.")); return true; }
                // The loan is read again after repay so the success message shows the balance
                // after this payment; if no loan comes back, zero is shown.
                String err = loans.repay(p, id, cents, all); LoanService.Loan l = loans.getLoan(id);
                result(p, err, "Payment received. Remaining: " + TextUtil.money(l == null ? 0 : l.remainingCents()) + ".");
            }
            case "claim" -> { if (args.length < 2) { p.sendMessage(TextUtil.warn("Usage: /loan claim <loanId>")); return true; } UUID id = loanId(p, args[1]); if (id != null) result(p, loans.claimCollateral(p, id), "Collateral returned."); }
            case "schedule" -> { if (args.length < 2) { p.sendMessage(TextUtil.warn("Usage: /loan schedule <loanId>")); return true; } UUID id = loanId(p, args[1]); if (id != null) schedule(p, id, admin); }
            case "reasons" -> {
                // Without a player argument the sender's own record is used; from the console that
                // is null, which yields the usage text instead of "Player not found".
                OfflinePlayer t = args.length > 1 ? player(args[1]) : p;
                if (t == null) { sender.sendMessage(TextUtil.warn(p == null ? "Usage: /loan reasons <player>" : "Player not found.")); return true; }
                // A player who is not admin may only read their own denial reasons; the console is
                // never blocked here.
                if (p != null && !t.getUniqueId().equals(p.getUniqueId()) && !admin) { sender.sendMessage(TextUtil.warn("No permission.")); return true; }
                List<String> r = loans.lastDenialReasons(t.getUniqueId(), 10);
                sender.sendMessage(r.isEmpty() ? TextUtil.info("No loan denials recorded for " + name(t.getUniqueId()) + ".") : TextUtil.info("Recent loan denials for " + name(t.getUniqueId()) + ":"));
                r.forEach(s -> sender.sendMessage(TextUtil.info("- " + s)));
            }
            case "list" -> {
                OfflinePlayer t = args.length > 1 ? player(args[1]) : p;
                if (args.length > 1 && t == null) { sender.sendMessage(TextUtil.warn("Player not found.")); return true; }
                if (t != null && p != null && !t.getUniqueId().equals(p.getUniqueId()) && !admin) { sender.sendMessage(TextUtil.warn("No permission.")); return true; }
                // An admin with no player argument sees open loans from every borrower, capped at
                // 100; in every other case the loans of t are listed.
                boolean allOpen = admin && args.length < 2;
                List<LoanService.Loan> list = allOpen ? loans.listOpenLoans(100) : loans.loansFor(t.getUniqueId());
                sender.sendMessage(TextUtil.info((allOpen ? "All open loans" : "Loans of " + name(t.getUniqueId())) + ": " + list.size()));
                // The borrower's name is printed only in the all-open view, since the other view
                // already names one borrower in its header.
                for (LoanService.Loan l : list) sender.sendMessage(TextUtil.info(l.id() + " " + (allOpen ? name(l.borrower()) + " " : "") + l.type() + " " + l.status()
                        + " remaining " + TextUtil.money(l.remainingCents()) + " of " + TextUtil.money(l.totalDueCents()) + ", paid " + l.installmentsPaid() + "/" + l.installmentsTotal()));
            }
            case "admin" -> admin(sender, args, admin);
        }
        return true;
    }

    private void info(Player p) {
        // A loan counts as open while its status is OPEN or LATE.
        List<LoanService.Loan> open = loans.loansFor(p.getUniqueId()).stream().filter(LoanCommand::isOpen).toList();
        p.sendMessage(TextUtil.info("Open loans: " + open.size() + " | Remaining: " + TextUtil.money(open.stream().mapToLong(LoanService.Loan::remainingCents).sum())));
        // Picks the open loan with the earliest nextDueAt and shows what is actually owed on it:
        // an instalment of 2500 cents with 1200 left shows 1200.
        open.stream().min((a, b) -> Long.compare(a.nextDueAt(), b.nextDueAt())).ifPresentOrElse(
                l -> p.sendMessage(TextUtil.info("Next due: " + TextUtil.money(Math.min(l.installmentCents(), l.remainingCents())) + " on " + DATE.format(Instant.ofEpochMilli(l.nextDueAt())) + " (" + l.status() + ")")),
                () -> p.sendMessage(TextUtil.info("Nothing due.")));
        // Shows 0 when no treasury service was supplied.
        p.sendMessage(TextUtil.info("Treasury spendable: " + TextUtil.money(treasury == null ? 0 : treasury.spendableLiquidityCents())));
    }

    private void apply(Player p, String[] args) {
        String type = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        // securedcash carries a fifth word, the cash collateral: "/loan apply securedcash 500 14
        // 200" has five arguments, the other types need four.
        int need = type.equals("securedcash") ? 5 : 4;
        if (!List.of("unsecured", "secured", "securedcash").contains(type) || args.length < need) { p.sendMessage(TextUtil.warn("Usage: /loan apply unsecured|secured <principal> <termDays> | securedcash <principal> <termDays> <collateral>")); return; }
        // collateral stays 0 for the two types that take none; a term that does not parse becomes
        // -1 so the check below refuses it.
        long principal = TextUtil.parseCents(args[2]); long collateral = need == 5 ? TextUtil.parseCents(args[4]) : 0; int days;
        try { days = Integer.parseInt(args[3]); } catch (NumberFormatException e) { days = -1; }
        // Local validation runs first, and only a valid request reaches the LoanService method for
        // its type.
        String err = principal < 0 || collateral < 0 || days <= 0 ? "Invalid amount or term."
                : type.equals("unsecured") ? loans.applyUnsecured(p, principal, days) : type.equals("secured") ? loans.applySecuredItem(p, principal, days) : loans.applySecuredCash(p, principal, days, collateral);
        // Every refusal, including the local "Invalid amount or term.", is recorded before it is
        // shown, so /loan reasons can list it later.
        if (err != null) { loans.recordDenial(p.getUniqueId(), err); p.sendMessage(TextUtil.warn(err)); return; }
        // On success the first loan that loansFor returns is reported as the one just approved.
        LoanService.Loan l = loans.loansFor(p.getUniqueId()).get(0);
        p.sendMessage(TextUtil.ok("Loan approved: " + TextUtil.money(l.principalCents()) + " paid to you. Due " + TextUtil.money(l.totalDueCents()) + " in " + l.installmentsTotal() + " instalment(s) of " + TextUtil.money(l.installmentCents()) + "."));
        p.sendMessage(TextUtil.info("Loan id: " + l.id()));
    }

    /**
     * Prints the remaining instalments with their dates and amounts. Only the borrower or an admin
     * may view a loan.
     */
    private void schedule(Player p, UUID id, boolean admin) {
        LoanService.Loan l = loans.getLoan(id);
        if (l == null) { p.sendMessage(TextUtil.warn("Loan not found.")); return; }
        if (!l.borrower().equals(p.getUniqueId()) && !admin) { p.sendMessage(TextUtil.warn("You don't own that loan.")); return; }
        p.sendMessage(TextUtil.info("Loan " + l.id() + " " + l.status() + ": remaining " + TextUtil.money(l.remainingCents()) + ", paid " + l.installmentsPaid() + "/" + l.installmentsTotal()));
        // Closed loans, and open ones with nothing left, get one line instead of a schedule.
        if (!isOpen(l) || l.remainingCents() <= 0) { p.sendMessage(TextUtil.info("Nothing left to pay.")); return; }
        // Same interval as LoanService: the term split evenly; the last instalment takes whatever remains.
        long interval = Math.max(1L, (l.termDays() * 86400000L) / Math.max(1, l.installmentsTotal())); int n = Math.max(1, l.installmentsTotal() - l.installmentsPaid()); long rem = l.remainingCents();
        // Each instalment is the regular amount except the last, which takes the rest. With
        // installmentCents 2500, 6000 left and three instalments to go: 2500, 2500, 1000. With
        // 4000 left: 2500, 1500, and the loop stops once rem reaches 0.
        for (int i = 0; i < n && rem > 0; i++) {
            long amt = i == n - 1 ? rem : Math.min(l.installmentCents(), rem); rem -= amt;
            // Dates step from nextDueAt by the interval: a 30-day term in 4 instalments gives 30 ×
            // 86400000 / 4 = 648,000,000 ms, which is 7.5 days apart.
            p.sendMessage(TextUtil.info("#" + (l.installmentsPaid() + i + 1) + " due " + DATE.format(Instant.ofEpochMilli(l.nextDueAt() + i * interval)) + ": " + TextUtil.money(amt)));
        }
    }

    /**
     * Console senders reach this method, so the admin flag is checked here rather than by the
     * player gate.
     */
    private void admin(CommandSender s, String[] args, boolean admin) {
        if (!admin) { s.sendMessage(TextUtil.warn("No permission.")); return; }
        // forcepay and forgive take an amount, so they need four arguments; default and close need
        // three.
        String act = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : ""; boolean amount = act.equals("forcepay") || act.equals("forgive");
        if (!(amount || act.equals("default") || act.equals("close")) || args.length < (amount ? 4 : 3)) { s.sendMessage(TextUtil.warn("Usage: /loan admin forcepay|forgive <loanId> <amount|all> [reason...] | default|close <loanId> [reason...]")); return; }
        UUID id = loanId(s, args[2]); if (id == null) return;
        // Everything after the fixed arguments becomes the note, joined with spaces; it is empty
        // when no reason is given.
        String note = String.join(" ", Arrays.copyOfRange(args, amount ? 4 : 3, args.length));
        if (!amount) { result(s, act.equals("default") ? loans.adminDefault(id, note) : loans.adminClose(id, note), "Loan " + id + " " + (act.equals("default") ? "defaulted." : "closed.")); return; }
        // As with repay, "all" sends 0 cents with the flag set, and a negative parse result is
        // refused.
        boolean all = args[3].equalsIgnoreCase("all"); long cents = all ? 0 : TextUtil.parseCents(args[3]);
        if (cents < 0) { s.sendMessage(TextUtil.warn("Invalid amount.")); return; }
        String err = act.equals("forcepay") ? loans.adminForcePay(id, cents, all, note) : loans.adminForgive(id, cents, all, note); LoanService.Loan l = loans.getLoan(id);
        // This text covers a partial payment or forgiveness; a full payoff comes back as one of
        // the SUCCESS texts and is shown as-is.
        result(s, err, "Loan " + id + " " + (act.equals("forcepay") ? "force-paid" : "forgiven") + " in part. Remaining: " + TextUtil.money(l == null ? 0 : l.remainingCents()) + ".");
    }

    private void help(CommandSender s) {
        s.sendMessage(TextUtil.info("/loan - open the loan menu | info | list [player] | schedule <loanId> | reasons [player]"));
        s.sendMessage(TextUtil.info("/loan apply unsecured|secured <principal> <termDays> | apply securedcash <principal> <termDays> <collateral>"));
        s.sendMessage(TextUtil.info("/loan repay <loanId> <amount|all> | claim <loanId>"));
        s.sendMessage(TextUtil.info("/loan admin forcepay|forgive <loanId> <amount|all> [reason...] | admin default|close <loanId> [reason...]"));
    }

    /**
     * A null result shows okMsg, a text in SUCCESS is shown as a success, and anything else is
     * shown as a warning.
     */
    private static void result(CommandSender s, String err, String okMsg) { s.sendMessage(err == null ? TextUtil.ok(okMsg) : SUCCESS.contains(err) ? TextUtil.ok(err) : TextUtil.warn(err)); }
    private static boolean isOpen(LoanService.Loan l) { return l.status() == LoanService.LoanStatus.OPEN || l.status() == LoanService.LoanStatus.LATE; }
    /**
     * Only full UUID strings are accepted; on failure the sender is told and null is returned, so
     * callers just stop.
     */
    private static UUID loanId(CommandSender s, String arg) { try { return UUID.fromString(arg); } catch (IllegalArgumentException e) { s.sendMessage(TextUtil.warn("Invalid loan id (use the full id from /loan list).")); return null; } }
    /**
     * Falls back to the UUID text when the server has no name for that player.
     */
    private static String name(UUID u) { String n = Bukkit.getOfflinePlayer(u).getName(); return n == null ? u.toString() : n; }
    private static OfflinePlayer player(String arg) {
        // Tries an exact online name first, then a UUID string, then an offline name; a name that
        // has never joined gives null.
        Player online = Bukkit.getPlayerExact(arg); if (online != null) return online;
        // A well-formed UUID is returned even if that player never joined, unlike the name lookup.
        try { return Bukkit.getOfflinePlayer(UUID.fromString(arg)); } catch (IllegalArgumentException e) { OfflinePlayer o = Bukkit.getOfflinePlayer(arg); return o.hasPlayedBefore() ? o : null; }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes the sub-command in the first position, and in the second only the loan types
        // after apply or the actions after admin.
        List<String> opts = args.length == 1 ? SUBS : args.length == 2 && args[0].equalsIgnoreCase("apply") ? List.of("unsecured", "secured", "securedcash")
                : args.length == 2 && args[0].equalsIgnoreCase("admin") ? List.of("forcepay", "forgive", "default", "close") : List.of();
        // Matching is by lowercase prefix of the word being typed; the options are already
        // lowercase.
        String pre = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return opts.stream().filter(o -> o.startsWith(pre)).toList();
    }
}
