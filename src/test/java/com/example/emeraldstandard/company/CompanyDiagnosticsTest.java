/*
 * Exercises company creation, directors and funded proposals, plus the operator-only /esdiag
 * reports, by scripting players against a temporary plugin folder and reading their replies. The
 * helper acme builds company Acme with Alice as owner and Bob as director. The tests then drive
 * proposals through votes, delayed funding, escrow rows written directly into company.db, and
 * cancellation refunds, some of which reach offline players later.
 */
package com.example.emeraldstandard.company;

import static org.junit.jupiter.api.Assertions.*;

import com.example.emeraldstandard.util.Items;
import java.nio.file.Path;
import java.sql.*;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class CompanyDiagnosticsTest {
    @TempDir Path dir;

    /**
     * Joins the replies of all lines in order, one per line, so assertions can match several
     * consecutive messages.
     */
    static String run(Console c, String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) c.line(l).forEach(s -> sb.append(s).append('\n'));
        return sb.toString();
    }

    static int em(String n) { return Items.count(Bukkit.getPlayerExact(n), Material.EMERALD); }

    /**
     * Alice first holds 14 emeralds, one short of the 15 a Ltd costs, so creation is refused; the
     * top-up brings her to the requested total and the successful creation leaves emeralds - 15,
     * for example 100 for acme(115).
     */
    private Console acme(int emeralds) throws Exception {
        Console c = new Console(dir);
        run(c, "join Alice", "join Bob", "Alice give EMERALD 14");
        assertTrue(run(c, "Alice /company create Acme").contains("Creating a Ltd costs 15 emeralds in inventory."));
        run(c, "Alice give EMERALD " + (emeralds - 14), "Alice /company create Acme", "Alice /company directors Acme add Bob");
        assertEquals(emeralds - 15, em("Alice"));
        return c;
    }

    @Test
    void createDirectorsAndFundedLenderVote() throws Exception {
        Console c = acme(115);
        String out = run(c, "Bob /company list", "Bob /company directors Acme remove Alice", "Alice /company directors Acme remove Bob",
                "Alice /company directors Acme list", "Alice /company directors Acme add Bob");
        assertTrue(out.contains("Companies: Acme\n[Bob] [ES] Only owner (or OP) can remove directors.\n[Alice] [ES] Directors updated.\n"
                + "[Alice] [ES] Directors: [Alice]\n[Alice] [ES] Directors updated."), out);
        // The proposer's own vote counts as YES, so Bob's yes makes 2 of 2 and the 100 lender
        // emeralds come from Alice's inventory, leaving her 0.
        out = run(c, "Alice /company propose Acme lender", "Bob /company proposal status Acme lender", "Bob /company vote Acme lender yes", "Bob /company info Acme");
        assertTrue(out.contains("YES=1, NO=0 | Majority needed=2 of 2") && out.contains(" - Alice [online] vote=YES, escrow=0, inv=100")
                && out.contains("[Alice] [ES] Proposal LENDER passed and was funded (100 emeralds).") && out.contains("[Bob] [ES] Vote recorded.\n[Bob] [ES] Company Acme")
                && out.contains("Owner: Alice") && out.contains("Directors: [Alice, Bob]") && out.contains("lenderAgency=true, bank=false") && em("Alice") == 0, out);
    }

    @Test
    void pendingVoteFundedByTaskAndCancelRefundsOrQueues() throws Exception {
        Console c = acme(20);
        // With acme(20) Alice keeps 5 emeralds; the vote passes 2 of 2 but funding stays at 0/100.
        String out = run(c, "Alice /company propose Acme lender", "Bob /company vote Acme lender y", "console /esdiag company Acme");
        assertTrue(out.contains("[Bob] Proposal passed by vote but the active directors online do not have enough emeralds yet (0/100).")
                && out.contains("[console] [ES] Votes YES=2 NO=0 need=2/2") && out.contains(" - Bob online=true vote=YES escrow=0 invEmeralds=0"), out);
        // After Bob receives 95, the pending proposal is funded within the 30-second wait, taking
        // all 100 from the two of them.
        assertTrue(run(c, "Bob give EMERALD 95", "wait 30").contains("[Bob] [ES] Proposal LENDER passed and was funded (100 emeralds)."));
        assertEquals(0, em("Alice") + em("Bob"));
        run(c, "Alice /company propose Acme bank");
        // Escrow rows are inserted straight into the database for the open bank proposal: 50 for
        // Alice and 30 for Bob (name length times 10), which gives Funding 80/1000 and Remaining
        // 920.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/EmeraldStandard/company.db"));
             PreparedStatement ps = db.prepareStatement("INSERT INTO company_proposal_escrow SELECT id,?,?,0 FROM company_proposals WHERE status='OPEN'")) {
            for (String n : new String[] {"Alice", "Bob"}) { ps.setString(1, Bukkit.getOfflinePlayer(n).getUniqueId().toString()); ps.setInt(2, n.length() * 10); ps.executeUpdate(); }
        }
        // Only the proposer may cancel; once Bob is offline, Alice's cancel refunds her 50 at once
        // and holds Bob's 30 until he rejoins and runs /company.
        out = run(c, "Alice /company proposal status Acme bank", "Bob /company cancel Acme bank", "quit Bob", "Alice /company cancel Acme bank");
        assertTrue(out.contains("Funding: 80/1000 emeralds | Remaining=920") && out.contains("Only the proposing director (or OP) can cancel.")
                && out.contains("[Alice] [ES] Refunded 50 emerald(s)"), out);
        assertTrue(run(c, "join Bob", "Bob /company").contains("[Bob] [ES] You received 30 emerald(s) refunded"));
        // After Bob is removed as a director his NO no longer counts, so Alice's YES and Carol's
        // NO give 1-1, with the majority still 2 of 2.
        out = run(c, "join Carol", "Alice /company directors Acme add Carol", "Alice /company propose Acme bank", "Bob /company vote Acme bank no",
                "Alice /company directors Acme remove Bob", "Carol /company vote Acme bank no", "Alice /company proposal status Acme bank");
        assertTrue(out.contains("YES=1, NO=1 | Majority needed=2 of 2"), out);
    }

    @Test
    void esdiagForOperatorsOnly() throws Exception {
        Console c = new Console(dir);
        run(c, "join Alice op", "join Bob", "Alice give DIAMOND 2");
        assertTrue(run(c, "Bob /esdiag status").contains("[Bob] [ES] No permission."));
        String out = run(c, "Alice /esdiag status", "Alice /esdiag files", "Alice /esdiag config loans.enabled", "Alice /esdiag config no.such",
                "Alice /esdiag treasury", "Alice /esdiag loans", "Alice /esdiag loans Bob", "Alice /esdiag credit Bob",
                "Alice /market sell DIAMOND 2 10", "Alice /esdiag market diamond", "Alice /esdiag company Acme", "Alice /esdiag dump");
        // Each fragment comes from one of the diagnostic commands above; for example, ask $10.00
        // and sells=1 come from Alice's sell order of 2 diamonds at $10.
        for (String s : new String[] {"LoanEnabled=true Company=true", "[FILE] company.db | ", "loans.enabled = true", "not found: no.such",
                "Mode=INTERNAL_LEDGER", "count=0", "Loans for Bob: 0", "Bob: score=500", "DIAMOND: bid=- ask=$10.00",
                "buys=0, sells=1", "No open proposal status", "dump written: diag-"})
            assertTrue(out.contains(s), s + "\n" + out);
        // The dump command writes exactly one file into the debug folder.
        assertEquals(1, dir.resolve("plugins/EmeraldStandard/debug").toFile().list().length);
    }

    @Test
    void esdiagLoansWhileLoansAreDisabled() throws Exception {
        // The config is written before the plugin starts, so loans boot disabled; /esdiag loans
        // still reports the count after noting that the service is off.
        java.nio.file.Files.createDirectories(dir.resolve("plugins/EmeraldStandard"));
        java.nio.file.Files.writeString(dir.resolve("plugins/EmeraldStandard/config.yml"), "loans:\n  enabled: false\n");
        Console c = new Console(dir);
        String out = run(c, "join Alice op", "Alice /esdiag loans Alice");
        assertTrue(out.contains("Loan service disabled.\n[Alice] [ES] Loans for Alice: 0"), out);
    }
}
