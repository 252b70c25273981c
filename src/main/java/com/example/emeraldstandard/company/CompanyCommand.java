/*
 * Handles the /company player command and its tab completion by sending each subcommand to
 * CompanyService and turning the results into chat messages. Write subcommands (create, directors
 * add/remove, propose, vote, cancel) receive either null for success or an error string from the
 * service, shown as an ok or warn message. Read subcommands (list, info, directors list, proposal
 * status) query the service and format what it returns. Each command from a player first claims
 * that player's queued refunds, before any argument is parsed. Tab completion offers choices for
 * the same argument positions the executor reads.
 */
package com.example.emeraldstandard.company;

import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class CompanyCommand implements CommandExecutor, TabCompleter {
    /**
     * The single service that all subcommands and completions read from and write to; it is
     * supplied by the constructor.
     */
    private final CompanyService companies;

    public CompanyCommand(CompanyService companies) {
        this.companies = companies;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players are turned away, and the method returns true so that Bukkit does not also
        // print the command's usage text.
        if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
        // Refunds are claimed before argument checks, so even a bare /company or a malformed
        // command delivers any queued refunds.
        companies.claimQueuedRefunds(p);
        if (args.length == 0) {
            p.sendMessage(TextUtil.info("Company WIP: /company create|list|info|directors|propose|vote|cancel|proposal status"));
            return true;
        }
        // Locale.ROOT keeps the lowercasing independent of the server locale, so a subcommand like
        // "INFO" still matches "info".
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> {
                if (args.length < 2) { p.sendMessage(TextUtil.warn("Usage: /company create <name>")); return true; }
                // createLtd returns null on success and an error message otherwise. The success
                // text states the 15-emerald cost as fixed wording here, not a value read from the
                // service.
                String err = companies.createLtd(p, args[1]);
                p.sendMessage(err == null ? TextUtil.ok("Created Ltd company (cost 15 emeralds).") : TextUtil.warn(err));
                return true;
            }
            case "list" -> {
                List<String> names = companies.listCompanyNames();
                p.sendMessage(names.isEmpty() ? TextUtil.warn("No companies found.") : TextUtil.info("Companies: " + String.join(", ", names)));
                return true;
            }
            case "info" -> {
                if (args.length < 2) { p.sendMessage(TextUtil.warn("Usage: /company info <name>")); return true; }
                // findByName yields null for an unknown name, which is checked before any field of
                // the company is read.
                var c = companies.findByName(args[1]);
                if (c == null) { p.sendMessage(TextUtil.warn("Company not found.")); return true; }
                p.sendMessage(TextUtil.info("Company " + c.name() + " (Ltd, WIP)"));
                p.sendMessage(TextUtil.info("Owner: " + CompanyService.prettyPlayer(c.owner())));
                p.sendMessage(TextUtil.info("Bank account UUID: " + c.bankAccount()));
                p.sendMessage(TextUtil.info("Directors: " + companies.directors(c.id()).stream().map(CompanyService::prettyPlayer).toList()));
                p.sendMessage(TextUtil.info("Flags: lenderAgency=" + c.lenderAgency() + ", bank=" + c.bank()));
                // The LENDER and BANK kinds are looked up separately, so the output shows neither,
                // one or both open proposals. A null result skips that kind's line.
                var lp = companies.openProposal(c.id(), "LENDER");
                if (lp != null) p.sendMessage(TextUtil.info("Open LENDER proposal votes=" + companies.voteCounts(lp.id()) + ", " + companies.proposalFundingSummary(lp)));
                var bp = companies.openProposal(c.id(), "BANK");
                if (bp != null) p.sendMessage(TextUtil.info("Open BANK proposal votes=" + companies.voteCounts(bp.id()) + ", " + companies.proposalFundingSummary(bp)));
                return true;
            }
            case "directors" -> {
                // Three arguments are required even for "list", because the company name sits at
                // args[1] and the mode at args[2].
                if (args.length < 3) { p.sendMessage(TextUtil.warn("Usage: /company directors <company> <list|add|remove> [player]")); return true; }
                String comp = args[1];
                String mode = args[2].toLowerCase(Locale.ROOT);
                if (mode.equals("list")) {
                    var c = companies.findByName(comp);
                    if (c == null) { p.sendMessage(TextUtil.warn("Company not found.")); return true; }
                    p.sendMessage(TextUtil.info("Directors: " + companies.directors(c.id()).stream().map(CompanyService::prettyPlayer).toList()));
                    return true;
                }
                // Modes other than list, add and remove also fall into this usage message. For
                // example, "/company directors Acme kick Bob" is rejected here.
                if (args.length < 4 || (!mode.equals("add") && !mode.equals("remove"))) { p.sendMessage(TextUtil.warn("Usage: /company directors <company> <add|remove> <player>")); return true; }
                // The target is resolved by name at args[3] and passed as an OfflinePlayer, so the
                // player need not be online.
                OfflinePlayer off = Bukkit.getOfflinePlayer(args[3]);
                // Both branches share the null-or-error contract, so a single message line reports
                // either outcome.
                String err = mode.equals("add") ? companies.addDirector(p, comp, off) : companies.removeDirector(p, comp, off);
                p.sendMessage(err == null ? TextUtil.ok("Directors updated.") : TextUtil.warn(err));
                return true;
            }
            case "propose" -> {
                if (args.length < 3) { p.sendMessage(TextUtil.warn("Usage: /company propose <company> <lender|bank>")); return true; }
                String err = companies.propose(p, args[1], args[2]);
                p.sendMessage(err == null ? TextUtil.ok("Proposal opened (and your YES vote was cast).") : TextUtil.warn(err));
                return true;
            }
            case "vote" -> {
                if (args.length < 4) { p.sendMessage(TextUtil.warn("Usage: /company vote <company> <lender|bank> <yes|no>")); return true; }
                // Only "yes" or "y" (any case) counts as YES. Any other word, such as "maybe" or a
                // typo of "yes", is recorded as a NO vote.
                boolean yes = args[3].equalsIgnoreCase("yes") || args[3].equalsIgnoreCase("y");
                String err = companies.castVote(p, args[1], args[2], yes);
                p.sendMessage(err == null ? TextUtil.ok("Vote recorded.") : TextUtil.warn(err));
                return true;
            }
            case "cancel" -> {
                if (args.length < 3) { p.sendMessage(TextUtil.warn("Usage: /company cancel <company> <lender|bank>")); return true; }
                String err = companies.cancelProposal(p, args[1], args[2]);
                p.sendMessage(err == null ? TextUtil.ok("Proposal cancelled. Any escrowed emeralds were refunded/queued.") : TextUtil.warn(err));
                return true;
            }
            case "proposal" -> {
                // "proposal" has only the "status" action. Because that word occupies args[1], the
                // company moves to args[2] and the kind to args[3].
                if (args.length >= 2 && args[1].equalsIgnoreCase("status")) {
                    if (args.length < 4) {
                        p.sendMessage(TextUtil.warn("Usage: /company proposal status <company> <lender|bank>"));
                        return true;
                    }
                    // A null view means there is no open proposal of that kind for that company,
                    // or the company itself was not found.
                    CompanyService.ProposalStatusView view = companies.proposalStatusView(args[2], args[3]);
                    if (view == null) {
                        p.sendMessage(TextUtil.warn("No open proposal found for that company/action."));
                        return true;
                    }
                    p.sendMessage(TextUtil.info("Proposal status: " + view.company().name() + " " + view.proposal().kind() + " (OPEN)"));
                    // The majority needed and the director count come straight from the view. For
                    // example, with 3 directors the line shows "Majority needed=N of 3", where N
                    // is the view's value.
                    p.sendMessage(TextUtil.info("Votes: YES=" + view.yesVotes() + ", NO=" + view.noVotes() + " | Majority needed=" + view.majorityRequired() + " of " + view.directors()));
                    p.sendMessage(TextUtil.info("Funding: " + view.escrowedEmeralds() + "/" + view.costEmeralds() + " emeralds | Remaining=" + view.remainingEmeralds() + " | Online directors pool now=" + view.onlineActiveDirectorEmeralds()));
                    p.sendMessage(TextUtil.info("Directors (vote | escrow | online inv emeralds):"));
                    // One line is printed per director row, tagged online or offline, showing that
                    // director's vote, escrowed emeralds and current inventory emeralds.
                    for (CompanyService.ProposalDirectorFunding row : view.directorsBreakdown()) {
                        String onlineTag = row.online() ? "online" : "offline";
                        p.sendMessage(TextUtil.info(" - " + row.directorName() + " [" + onlineTag + "] vote=" + row.vote() + ", escrow=" + row.escrowedEmeralds() + ", inv=" + row.onlineEmeralds()));
                    }
                    return true;
                }
                p.sendMessage(TextUtil.warn("Usage: /company proposal status <company> <lender|bank>"));
                return true;
            }
            // An unknown subcommand prints the help line instead of returning false, so Bukkit's
            // own usage message never appears.
            default -> {
                p.sendMessage(TextUtil.info("Company WIP: /company create|list|info|directors|propose|vote|cancel|proposal status"));
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return List.of("create","list","info","directors","propose","vote","cancel","proposal");
        // These subcommands take a company name as their second argument. The full name list is
        // returned whatever partial text has been typed.
        if (args.length == 2 && List.of("info","directors","propose","vote","cancel").contains(args[0].toLowerCase(Locale.ROOT))) {
            return companies.listCompanyNames();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("directors")) return List.of("list","add","remove");
        // The action kind is the third argument for propose, vote and cancel.
        if (args.length == 3 && (args[0].equalsIgnoreCase("propose") || args[0].equalsIgnoreCase("vote") || args[0].equalsIgnoreCase("cancel"))) return List.of("lender","bank");
        if (args.length == 4 && args[0].equalsIgnoreCase("vote")) return List.of("yes","no");
        if (args.length == 2 && args[0].equalsIgnoreCase("proposal")) return List.of("status");
        // For "proposal status", completions shift one position right: company names at the third
        // argument, then the kind at the fourth.
        if (args.length == 3 && args[0].equalsIgnoreCase("proposal") && args[1].equalsIgnoreCase("status")) return companies.listCompanyNames();
        if (args.length == 4 && args[0].equalsIgnoreCase("proposal") && args[1].equalsIgnoreCase("status")) return List.of("lender","bank");
        // An empty list is returned instead of null, since Bukkit treats null as a request for its
        // default player-name completions.
        return List.of();
    }
}
