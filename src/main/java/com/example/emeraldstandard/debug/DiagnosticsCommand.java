/*
 * Implements an admin-only diagnostics command and its tab completion. onCommand checks
 * permission, then dispatches on the first argument to one handler per report, passing the rest of
 * the arguments where a report needs them. Each handler reads from the services and configuration
 * fixed at construction and sends formatted lines back to the sender. Amounts held as cents are
 * shown as dollars through money and moneyN. dump writes a similar snapshot to a timestamped text
 * file in a debug subfolder of the plugin's data folder, instead of sending it to chat.
 */
package com.example.emeraldstandard.debug;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.company.CompanyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.DynamicEmeraldRateService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.loan.LoanService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.Side;
import com.example.emeraldstandard.store.StoreService;
import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class DiagnosticsCommand implements CommandExecutor, TabCompleter {
    private final Plugin plugin;
    /**
     * Read by the config report and by dump, which always reads the same three keys regardless of
     * arguments.
     */
    private final FileConfiguration config;
    private final EconomyService economy;
    /**
     * Each service field from here down may be null; every method that reads one checks for null
     * first and then reports the service as absent or disabled.
     */
    private final MarketService market;
    private final StoreService store;
    private final CreditService credit;
    private final AntiAbuseService abuse;
    private final TreasuryService treasury;
    private final LoanService loans;
    private final CompanyService companies;
    private final DynamicEmeraldRateService emeraldRate;

    /**
     * Stores every reference as given without checks, so the caller decides which services exist.
     */
    public DiagnosticsCommand(
            Plugin plugin,
            FileConfiguration config,
            EconomyService economy,
            MarketService market,
            StoreService store,
            CreditService credit,
            AntiAbuseService abuse,
            TreasuryService treasury,
            LoanService loans,
            CompanyService companies,
            DynamicEmeraldRateService emeraldRate
    ) {
        this.plugin = plugin;
        this.config = config;
        this.economy = economy;
        this.market = market;
        this.store = store;
        this.credit = credit;
        this.abuse = abuse;
        this.treasury = treasury;
        this.loans = loans;
        this.companies = companies;
        this.emeraldRate = emeraldRate;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Either the permission node or operator status is enough; everyone else gets a warning
        // and nothing else runs.
        if (!sender.hasPermission("emeraldstandard.admin") && !sender.isOp()) {
            sender.sendMessage(TextUtil.warn("No permission."));
            return true;
        }

        // With no arguments, args[0] would throw, so the empty case is handled before the switch
        // together with an explicit help.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }

        // The subcommand is lowercased with the root locale so matching does not depend on the
        // server's language; unknown words fall back to help, and both loan and loans reach the
        // same handler.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> status(sender);
            case "files" -> files(sender);
            case "config" -> config(sender, args);
            case "treasury" -> treasury(sender);
            case "loan", "loans" -> loans(sender, args);
            case "credit" -> credit(sender, args);
            case "market" -> market(sender, args);
            case "company" -> company(sender, args);
            case "dump" -> dump(sender);
            default -> help(sender);
        }
        // Always returns true, including after help, so Bukkit never prints the plugin.yml usage
        // string on top of this command's own messages.
        return true;
    }

    private void help(CommandSender s) {
        s.sendMessage(TextUtil.info("/esdiag status | files | config <path> | treasury | loans [player] | credit <player> | market [MATERIAL] | company <name> [lender|bank] | dump"));
    }

    private void status(CommandSender s) {
        s.sendMessage(TextUtil.info("EmeraldStandard diagnostics"));
        // The TPS part is fixed text; no tick rate is measured here.
        s.sendMessage(TextUtil.info("Version=" + plugin.getDescription().getVersion() + " | Online=" + Bukkit.getOnlinePlayers().size() + " | TPS-like tick check=manual"));
        s.sendMessage(TextUtil.info("Economy=true"
                + " Market=" + (market != null)
                + " Store=" + (store != null && store.isEnabled())
                + " Credit=" + (credit != null)
                + " AntiAbuse=" + (abuse != null)));
        // A service counts as enabled only when it is present and its own isEnabled returns true;
        // a missing service prints false rather than failing.
        s.sendMessage(TextUtil.info("TreasuryEnabled=" + (treasury != null && treasury.isEnabled())
                + " LoanEnabled=" + (loans != null && loans.isEnabled())
                + " Company=" + (companies != null)));
        if (treasury != null && treasury.isEnabled()) {
            TreasuryService.Snapshot t = treasury.snapshot();
            s.sendMessage(TextUtil.info(
                    "Treasury mode=" + (treasury.usesInternalLedger() ? "INTERNAL" : "PLAYER") +
                            " bal=" + money(t.treasuryBalanceCents()) +
                            " reserve=" + money(t.reserveCents()) +
                            " spendable=" + money(t.spendableCents())
            ));
        }
        // Any Throwable from the rate lookup is swallowed, so the lines already sent stay and only
        // the rate line is missing; with no rate service the rate prints as $0.00.
        try {
            long rate = emeraldRate == null ? 0L : emeraldRate.currentEmeraldPriceCents();
            s.sendMessage(TextUtil.info("Emerald rate now=" + money(rate) + " (bank conversion provider=" + (emeraldRate != null && emeraldRate.useForBankConversion()) + ")"));
        } catch (Throwable ignored) {}
    }

    private void files(CommandSender s) {
        File dir = plugin.getDataFolder();
        s.sendMessage(TextUtil.info("Data folder: " + dir.getAbsolutePath()));
        if (!dir.exists()) {
            s.sendMessage(TextUtil.warn("Data folder does not exist yet."));
            return;
        }
        // listFiles returns null on an I/O error or when the path is not a directory, which is
        // reported the same way as an empty folder.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            s.sendMessage(TextUtil.warn("No files."));
            return;
        }
        // Sorting by name ignoring case gives a stable listing, since listFiles returns entries in
        // no guaranteed order.
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File f : files) {
            // Directories show "-" in place of a size; the modification time is printed as an ISO
            // instant in UTC.
            s.sendMessage(TextUtil.info((f.isDirectory() ? "[DIR] " : "[FILE] ") + f.getName() + " | " + (f.isDirectory() ? "-" : humanBytes(f.length())) + " | mtime=" + Instant.ofEpochMilli(f.lastModified())));
        }
    }

    private void config(CommandSender s, String[] args) {
        if (args.length < 2) {
            s.sendMessage(TextUtil.warn("Usage: /esdiag config <path>"));
            return;
        }
        // All arguments after the subcommand are joined with single spaces, so "config
        // loans.enabled" looks up "loans.enabled" and a path split by spaces is rejoined.
        String path = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
        // contains is checked first so a missing key is reported as not found instead of printing
        // "path = null".
        if (!config.contains(path)) {
            s.sendMessage(TextUtil.warn("Config path not found: " + path));
            return;
        }
        Object v = config.get(path);
        s.sendMessage(TextUtil.info(path + " = " + v));
    }

    private void treasury(CommandSender s) {
        if (treasury == null || !treasury.isEnabled()) {
            s.sendMessage(TextUtil.warn("Treasury disabled."));
            return;
        }
        TreasuryService.Snapshot t = treasury.snapshot();
        s.sendMessage(TextUtil.info("Treasury diagnostics"));
        // The account in brackets is added only when treasuryAccount is non-null; otherwise the
        // mode stands alone.
        s.sendMessage(TextUtil.info("Mode=" + (treasury.usesInternalLedger() ? "INTERNAL_LEDGER" : "PLAYER_ACCOUNT") + (treasury.treasuryAccount() == null ? "" : " (" + treasury.treasuryAccount() + ")")));
        s.sendMessage(TextUtil.info("Balance=" + money(t.treasuryBalanceCents()) + " Reserve=" + money(t.reserveCents()) + " Spendable=" + money(t.spendableCents())));
        s.sendMessage(TextUtil.info("7d income fees=" + money(t.incomeFees7d()) + " taxes=" + money(t.incomeTaxes7d()) + " loanInterest=" + money(t.incomeLoanInterest7d()) + " minted=" + money(t.minted7d())));
        s.sendMessage(TextUtil.info("Mint outstanding=" + money(treasury.mintedOutstandingCents())));
    }

    private void loans(CommandSender s, String[] args) {
        if (loans == null) {
            s.sendMessage(TextUtil.warn("Loan service not present."));
            return;
        }
        if (!loans.isEnabled()) {
            s.sendMessage(TextUtil.warn("Loan service disabled."));
            // still allow diagnostics
        }

        // A second argument switches from the global listing to one player's loans and their last
        // five denial reasons.
        if (args.length >= 2) {
            OfflinePlayer off = Bukkit.getOfflinePlayer(args[1]);
            if (off.getUniqueId() == null) {
                s.sendMessage(TextUtil.warn("Unknown player."));
                return;
            }
            List<LoanService.Loan> list = loans.loansFor(off.getUniqueId());
            // The count is the full list size, but at most the first 25 loans are printed to keep
            // chat readable.
            s.sendMessage(TextUtil.info("Loans for " + (off.getName() == null ? off.getUniqueId() : off.getName()) + ": " + list.size()));
            for (LoanService.Loan l : list.stream().limit(25).toList()) {
                s.sendMessage(TextUtil.info(shortLoan(l)));
            }
            List<String> reasons = loans.lastDenialReasons(off.getUniqueId(), 5);
            if (!reasons.isEmpty()) {
                s.sendMessage(TextUtil.info("Last denial reasons:"));
                for (String r : reasons) s.sendMessage(TextUtil.info(" - " + r));
            }
            return;
        }

        // Without a player argument the report asks the service for at most 50 loans of any
        // status.
        List<LoanService.Loan> all = loans.listAllLoans(50);
        s.sendMessage(TextUtil.info("Loan diagnostics: showing up to 50 loans (all statuses), count=" + all.size()));
        for (LoanService.Loan l : all) s.sendMessage(TextUtil.info(shortLoan(l)));
    }

    private void credit(CommandSender s, String[] args) {
        if (credit == null) {
            s.sendMessage(TextUtil.warn("Credit service not present."));
            return;
        }
        if (args.length < 2) {
            s.sendMessage(TextUtil.warn("Usage: /esdiag credit <player>"));
            return;
        }
        // The player is looked up by name and may be offline; the name is used for display when
        // known, otherwise the UUID.
        OfflinePlayer off = Bukkit.getOfflinePlayer(args[1]);
        if (off.getUniqueId() == null) {
            s.sendMessage(TextUtil.warn("Unknown player."));
            return;
        }
        CreditService.Summary sum = credit.summary(off.getUniqueId());
        CreditService.FlagSnapshot flags = credit.flags(off.getUniqueId());

        s.sendMessage(TextUtil.info("Credit for " + (off.getName() == null ? off.getUniqueId() : off.getName()) + ": score=" + sum.score() + " tier=" + sum.tier() + " trend7d=" + sum.trend7d() + " activeDays=" + sum.activeDays()));
        // The maturity multiplier prints with two decimals and a leading x, for example 1.25 as
        // x1.25, and progress with one decimal and a percent sign, for example 42.37 as 42.4%.
        s.sendMessage(TextUtil.info("Maturity=" + String.format(Locale.ROOT, "x%.2f", sum.maturityMultiplier()) + " nextTier=" + sum.nextTierLabel() + " progress=" + String.format(Locale.ROOT, "%.1f%%", sum.nextTierProgressPct())));
        s.sendMessage(TextUtil.info("Flags=" + flags.activeFlags()));
        // Metrics are printed only when the map is non-empty, so players without recorded metrics
        // get just the flags line.
        if (!flags.metrics().isEmpty()) s.sendMessage(TextUtil.info("Metrics=" + flags.metrics()));
    }

    private void market(CommandSender s, String[] args) {
        if (market == null) {
            s.sendMessage(TextUtil.warn("Market service not present."));
            return;
        }
        if (args.length < 2) {
            s.sendMessage(TextUtil.info("Usage: /esdiag market <MATERIAL>"));
            return;
        }
        Material mat;
        try {
            // The name is uppercased before valueOf, so "diamond" resolves to DIAMOND; an unknown
            // name makes valueOf throw and is reported as invalid.
            mat = Material.valueOf(args[1].toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            s.sendMessage(TextUtil.warn("Invalid material."));
            return;
        }
        MarketService.Quote q = market.quote(mat);
        // Quote fields go through moneyN so a side with no price, such as an empty book with no
        // best bid, prints "-" instead of failing on unboxing.
        s.sendMessage(TextUtil.info("Market quote for " + mat + ": bid=" + moneyN(q.bestBidCents()) + " ask=" + moneyN(q.bestAskCents()) + " last=" + moneyN(q.lastTradeCents()) + " mark=" + moneyN(q.markCents()) + " smooth=" + moneyN(q.smoothedCents())));
        s.sendMessage(TextUtil.info("Orderbook counts: buys=" + market.orderBookCount(mat, Side.BUY) + ", sells=" + market.orderBookCount(mat, Side.SELL)));
    }

    private void company(CommandSender s, String[] args) {
        if (companies == null) {
            s.sendMessage(TextUtil.warn("Company service not present."));
            return;
        }
        if (args.length < 2) {
            s.sendMessage(TextUtil.warn("Usage: /esdiag company <name> [lender|bank]"));
            return;
        }
        // The action kind defaults to "lender" when omitted and is passed to the service
        // unchecked, so any word other than lender or bank is left to the service.
        String kind = args.length >= 3 ? args[2] : "lender";
        CompanyService.ProposalStatusView view = companies.proposalStatusView(args[1], kind);
        // A null view means no open proposal matched that company and kind.
        if (view == null) {
            s.sendMessage(TextUtil.warn("No open proposal status for that company/action."));
            return;
        }
        s.sendMessage(TextUtil.info("Company proposal: " + view.company().name() + " " + view.proposal().kind()));
        // need shows the majority required out of the total number of directors, for example
        // need=3/5.
        s.sendMessage(TextUtil.info("Votes YES=" + view.yesVotes() + " NO=" + view.noVotes() + " need=" + view.majorityRequired() + "/" + view.directors()));
        s.sendMessage(TextUtil.info("Funding escrow=" + view.escrowedEmeralds() + "/" + view.costEmeralds() + " remaining=" + view.remainingEmeralds() + " onlinePool=" + view.onlineActiveDirectorEmeralds()));
        // One line per director shows vote, escrowed emeralds and the emeralds counted while
        // online.
        for (CompanyService.ProposalDirectorFunding row : view.directorsBreakdown()) {
            s.sendMessage(TextUtil.info(" - " + row.directorName() + " online=" + row.online() + " vote=" + row.vote() + " escrow=" + row.escrowedEmeralds() + " invEmeralds=" + row.onlineEmeralds()));
        }
    }

    private void dump(CommandSender s) {
        // The debug subfolder is created on demand, and createDirectories does nothing when it
        // already exists.
        Path dir = plugin.getDataFolder().toPath().resolve("debug");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            s.sendMessage(TextUtil.warn("Could not create debug dir: " + e.getMessage()));
            return;
        }
        // The file name carries the epoch milliseconds, so each dump gets its own file rather than
        // overwriting the last.
        Path file = dir.resolve("diag-" + System.currentTimeMillis() + ".txt");
        List<String> lines = new ArrayList<>();
        lines.add("EmeraldStandard diagnostics dump");
        lines.add("version=" + plugin.getDescription().getVersion());
        lines.add("time=" + Instant.now());
        lines.add("players_online=" + Bukkit.getOnlinePlayers().size());
        lines.add("loan_enabled=" + (loans != null && loans.isEnabled()));
        lines.add("treasury_enabled=" + (treasury != null && treasury.isEnabled()));
        if (treasury != null && treasury.isEnabled()) {
            TreasuryService.Snapshot t = treasury.snapshot();
            lines.add("treasury_mode=" + (treasury.usesInternalLedger() ? "INTERNAL" : "PLAYER"));
            lines.add("treasury_balance_cents=" + t.treasuryBalanceCents());
            lines.add("treasury_reserve_cents=" + t.reserveCents());
            lines.add("treasury_spendable_cents=" + t.spendableCents());
        }
        // These read the configuration directly, so they can be compared with the live service
        // state above; getBoolean yields false for a missing key.
        lines.add("config.loans.enabled=" + config.getBoolean("loans.enabled"));
        lines.add("config.treasury.enabled=" + config.getBoolean("treasury.enabled"));
        // The value is wrapped in quotes so an empty or missing account, which defaults to "", is
        // visible in the file.
        lines.add("config.economy.treasuryAccount='" + config.getString("economy.treasuryAccount", "") + "'");

        try {
            // Files.write with no options creates or truncates the file and writes the lines as
            // UTF-8, one per line.
            Files.write(file, lines);
            s.sendMessage(TextUtil.ok("Diagnostics dump written: " + file.getFileName()));
        } catch (IOException e) {
            s.sendMessage(TextUtil.warn("Write failed: " + e.getMessage()));
        }
    }

    /**
     * Shortens ids to their first eight characters of text so each loan fits on one chat line;
     * nextDueAt is read as epoch milliseconds.
     */
    private static String shortLoan(LoanService.Loan l) {
        return l.id().toString().substring(0,8)
                + " | borrower=" + l.borrower().toString().substring(0,8)
                + " | " + l.type()
                + " | " + l.status()
                + " | rem=" + money(l.remainingCents())
                + " | nextDue=" + Instant.ofEpochMilli(l.nextDueAt());
    }

    /**
     * Uses binary units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KiB" and 1048576
     * gives "1.0 MiB"; larger files stay in MiB.
     */
    private static String humanBytes(long n) {
        if (n < 1024) return n + " B";
        if (n < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KiB", n / 1024.0);
        return String.format(Locale.ROOT, "%.1f MiB", n / (1024.0 * 1024.0));
    }

    /**
     * Divides by 100 and rounds to two decimals with a dot separator in every locale, for example
     * 12345 gives "$123.45" and -1050 gives "$-10.50".
     */
    private static String money(long cents) {
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    /**
     * Takes a boxed Long so an absent price prints "-", while a present one is formatted as money.
     */
    private static String moneyN(Long cents) {
        return cents == null ? "-" : money(cents);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are returned unfiltered; the first argument offers "loans" and "help" but
        // not the "loan" alias.
        if (args.length == 1) {
            return List.of("status", "files", "config", "treasury", "loans", "credit", "market", "company", "dump", "help");
        }
        // Offers a fixed set of common keys; any other path can still be typed by hand.
        if (args.length == 2 && args[0].equalsIgnoreCase("config")) {
            return List.of(
                    "loans.enabled",
                    "treasury.enabled",
                    "economy.treasuryAccount",
                    "loans.risk.debtToLiquidityCap",
                    "market.minPriceDollars"
            );
        }
        // Only online player names are suggested, though the reports also accept offline names
        // typed in full.
        if (args.length == 2 && (args[0].equalsIgnoreCase("loan") || args[0].equalsIgnoreCase("loans") || args[0].equalsIgnoreCase("credit"))) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(Objects::nonNull).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("market")) {
            // A short fixed list of common materials; any Material name is accepted by the market
            // report.
            return List.of("EMERALD", "DIAMOND", "IRON_INGOT", "GOLD_INGOT");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("company")) {
            return List.of("lender", "bank");
        }
        // An empty list rather than null means no suggestions, so Bukkit does not fall back to
        // listing online player names.
        return List.of();
    }
}
