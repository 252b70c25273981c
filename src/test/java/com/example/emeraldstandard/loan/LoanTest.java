/*
 * Drives the loan service through commands and menu clicks: applying, repaying, instalment
 * schedules, collateral, denials, admin actions and the timed auto-debit. boot writes a config
 * that lets unsecured loans through at any score and auto-debits every 10 seconds, then joins an
 * operator and two players. sql reads or edits loan.db and treasury.db directly to move due dates
 * and check ledger totals.
 */
package com.example.emeraldstandard.loan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

class LoanTest {
    @TempDir Path dir;
    Console c;

    private void boot() throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("plugins/EmeraldStandard")).resolve("config.yml"),
                "loans:\n  enabled: true\n  unsecured:\n    minCreditScore: 0\n  repayment:\n    autoDebit:\n      everySeconds: 10\n");
        c = new Console(dir); c.line("join Op op"); c.line("join Alice"); c.line("join Bob");
    }
    private List<String> has(String line, String... texts) {
        List<String> out = c.line(line);
        for (String t : texts) assertTrue(out.stream().anyMatch(s -> s.contains(t)), () -> "missing '" + t + "' in " + out);
        return out;
    }
    /** Applies for Alice's $100/14-day unsecured loan (14% at score 500: $100.54 in 2 x $50.27) and returns its id. */
    private String loan() { return id("Alice /loan apply unsecured 100 14", "Due $100.54 in 2 instalment(s) of $50.27."); }
    /**
     * Finds the reply line containing 'Loan id: ' and keeps what follows it; it fails if the
     * expected text or the id line is missing.
     */
    private String id(String line, String text) { return has(line, text).stream().filter(s -> s.contains("Loan id: ")).findFirst().orElseThrow().replaceAll(".*Loan id: ", ""); }
    /**
     * Returns the update count for a statement that changes rows, or the first column of the first
     * row for a query, with -1 when the query has no rows.
     */
    private long sql(String db, String sql) throws Exception {
        try (Connection k = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/EmeraldStandard/" + db)); Statement st = k.createStatement()) {
            if (!st.execute(sql)) return st.getUpdateCount();
            try (ResultSet rs = st.getResultSet()) { return rs.next() ? rs.getLong(1) : -1; }
        }
    }

    @Test void menuButtonsReachTheirSubCommands() throws Exception {
        boot();
        // Slot 31 opens the admin submenu, which refuses a non-operator.
        c.line("Bob /loan"); has("Bob click 31", "No permission.");
        // Each row holds the slots to click in order, the chat answer to give (null for none) and
        // a text expected in the replies.
        String[][] rows = {{"10", null, "Open loans: 0"}, {"19", null, "No loan denials recorded for Op"}, {"20", null, "/loan apply"}, {"21", null, "All open loans: 0"},
            {"11", "", "Input required."}, {"11", "abc 14", "Invalid amount or term."}, {"12", "100 14", "Hold collateral in your main hand."},
            {"13", "50 14 100", "Not enough balance for cash collateral hold."}, {"14", "x all", "Invalid loan id"}, {"15", "x", "Invalid loan id"}, {"16", "x", "Invalid loan id"},
            {"31 10", "", "All open loans: 0"}, {"31 11", "x all", "Invalid loan id"}, {"31 12", "x 1", "Invalid loan id"}, {"31 13", "x", "Invalid loan id"},
            {"31 14", "x", "Invalid loan id"}, {"31 15", "Bob", "No loan denials recorded for Bob"}, {"31 49", null, "Loans\" (54 slots)"}};
        for (String[] r : rows) {
            c.line("Op /loan");
            String[] clicks = r[0].split(" "); for (int i = 0; i < clicks.length - 1; i++) c.line("Op click " + clicks[i]);
            List<String> click = c.line("Op click " + clicks[clicks.length - 1]);
            // With no answer, the replies to the last click are checked, except for 31 49, which
            // inspects the open inventory for the 54-slot Loans menu it returns to.
            List<String> out = r[1] != null ? c.line("Op say " + r[1]) : r[0].equals("31 49") ? c.line("Op inv") : click;
            assertTrue(out.stream().anyMatch(s -> s.contains(r[2])), () -> r[0] + ": missing '" + r[2] + "' in " + out);
        }
        // Denials made through the menu prompts are recorded and listed by /loan reasons.
        has("Op /loan reasons", "Hold collateral in your main hand.", "Invalid amount or term.");
    }

    @Test void applyRepayScheduleClaimInfoList() throws Exception {
        boot();
        String id = loan();
        has("Alice /loan info", "Open loans: 1 | Remaining: $100.54", "Next due: $50.27 on");
        has("Alice /loan schedule " + id, "#1 due ", "#2 due ", ": $50.27");
        // Alice's $100 principal went into her balance, so paying the first instalment leaves
        // $49.73.
        has("Alice /loan repay " + id + " 50.27", "Payment received. Remaining: $50.27.");
        c.line("Alice give EMERALD 1"); c.line("Alice /bank deposit 1");                       // $74.73
        String cash = id("Alice /loan apply securedcash 20 14 40", "Loan approved");                         // $40 held, $20 paid: $54.73
        // Repaying the remaining $50.27 leaves $4.46; after the admin closes the cash-secured
        // loan, claiming it returns the $40 hold, which gives $44.46.
        has("Alice /loan repay " + id + " all", "Loan repaid in full.");                         // $4.46
        has("Op /loan list", "All open loans: 1", cash + " Alice SECURED_CASH OPEN");
        has("Op /loan admin close " + cash + " settled", "closed.");
        has("Alice /loan claim " + cash, "Collateral returned.");
        has("Alice /balance", "$44.46");
        has("Alice /loan list", "Loans of Alice: 2", id + " UNSECURED PAID");
        has("Alice /loan list Bob", "No permission.");
    }

    @Test void refusalsAreKeptForReasons() throws Exception {
        boot();
        has("Bob /loan apply unsecured 1 14", "Principal too low.");
        has("Bob /loan apply secured 10 14", "Hold collateral in your main hand.");
        has("Bob /loan reasons", "Recent loan denials for Bob:", "Principal too low.", "Hold collateral");
        has("Alice /loan reasons Bob", "No permission.");
        has("Op /loan reasons Bob", "Principal too low.");
    }

    @Test void adminSubCommands() throws Exception {
        boot();
        String id = loan();
        has("Bob /loan admin close " + id, "No permission.");
        has("Op /loan admin forcepay " + id + " 50.27 paid by staff", "Remaining: $50.27.");
        has("Op /loan admin forgive " + id + " 10 goodwill", "Remaining: $40.27.");
        // Force-paying one instalment and forgiving $10 leave $40.27 before the loan is marked
        // defaulted, which blocks the borrower's repayment.
        has("Op /loan admin default " + id + " gone", "defaulted.");
        has("Alice /loan repay " + id + " all", "This loan is defaulted.");
        has("Op /loan admin forgive " + id + " all", "Loan forgiven/closed.");
        has("Alice /loan list", "UNSECURED PAID remaining $0.00");
        String cash = id("Alice /loan apply securedcash 20 14 40", "Loan approved");   // Alice: $100 - $40 held + $20 = $80
        c.line("Op give EMERALD 1"); c.line("Op /bank deposit 1");
        has("Op /loan repay " + cash + " all", "Loan repaid in full.");
        // Op's repayment of Alice's loan costs $20.09 of his $25, returns Alice's $40 hold (80 +
        // 40 = $120) and leaves Op's score at 500.
        has("Alice /balance", "$120.00"); has("Op /balance", "$4.91"); has("Op /creditscore", "Op: 500");
        // Payments are recorded under the loan's borrower even when another player pays.
        assertEquals(0, sql("loan.db", "SELECT COUNT(*) FROM loan_payments p JOIN loans l ON l.id=p.loan_id WHERE p.borrower_uuid<>l.borrower_uuid"));
    }

    @Test void autoDebitTakesDueInstalmentsThenLateThenDefault() throws Exception {
        boot();
        // Each due update puts the loan's next due time one second in the past, so the next
        // 10-second wait triggers the auto-debit.
        String id = loan(), due = "UPDATE loans SET next_due_at=" + (System.currentTimeMillis() - 1000) + " WHERE id='" + id + "'";
        sql("loan.db", due); c.line("wait 10");
        has("Alice /loan list", "OPEN remaining $50.27 of $100.54, paid 1/2");
        // The second instalment can take only the $49.73 Alice still has, leaving $0.54 and the
        // count at 1 of 2.
        sql("loan.db", due); c.line("wait 10");   // takes the $49.73 left
        has("Alice /loan list", "OPEN remaining $0.54 of $100.54, paid 1/2");
        c.line("wait 10");
        has("Alice /loan list", "LATE remaining $0.54");
        // Ending the grace period lets the next run default the loan.
        sql("loan.db", "UPDATE loans SET grace_until=0 WHERE id='" + id + "'"); c.line("wait 10");
        has("Alice /loan list", "DEFAULTED remaining $0.54");
        // The unpaid 54 cents are booked as a default loss and a 2-cent late fee is recorded; the
        // remaining loan ledger kinds sum to zero in balance_delta.
        assertEquals(54, sql("treasury.db", "SELECT cents FROM ledger WHERE kind='loan_default_loss'"));
        assertEquals(2, sql("treasury.db", "SELECT cents FROM ledger WHERE kind='loan_late_fee'"));
        assertEquals(0, sql("treasury.db", "SELECT SUM(balance_delta) FROM ledger WHERE kind LIKE 'loan_%' AND kind <> 'loan_principal' AND kind NOT LIKE 'loan_payment%'"));
    }
}
