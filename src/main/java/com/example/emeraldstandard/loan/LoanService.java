/*
 * Runs player loans against a treasury and keeps them in a SQLite file, loan.db, in the plugin's
 * data folder. The constructor reads the config, init opens the connection and creates the tables,
 * and startTasks schedules processDueLoans for auto-debit. The three apply methods check
 * eligibility and take collateral, then hand off to issueCommon. issueCommon prices the loan, pays
 * the principal from the treasury and inserts the row; if it fails, the apply method returns the
 * collateral. Repayments from repay, auto-debit and adminForcePay credit the treasury, log a
 * payment row, move the installment schedule forward and book any part above principal as interest
 * income.
 */
package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.gui.Category;
import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.ItemStackSerde;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Public methods are synchronized on this instance, so the async auto-debit task and command calls
 * never use the shared connection or the denial cache at the same time; close releases the
 * connection.
 */
public final class LoanService implements AutoCloseable {
    /**
     * credit and treasury may be null; each use of credit is guarded and swallows its exceptions,
     * so score changes never block a loan action.
     */
    private final Plugin plugin; private final EconomyService economy; private final MarketService market; private final CreditService credit; private final TreasuryService treasury;
    /**
     * debtToLiquidityCap bounds the ratio of outstanding principal plus a new principal to
     * spendable treasury liquidity. Both concurrency limits count loans in OPEN or LATE status.
     */
    private final boolean enabled; private final double debtToLiquidityCap; private final int maxConcurrentLoans; private final int maxConcurrentPerPlayer;
    /**
     * Amounts are cents. The headroom factor scales the unsecured limit for each 100 score points
     * above unsecuredMinScore (see unsecuredMaxByScore).
     */
    private final int unsecuredMinScore; private final long unsecuredMinCents; private final long unsecuredMaxCents; private final double unsecuredHeadroomFactor;
    /**
     * APY values are percentages; the score-adjusted rate is clamped to
     * minApyPercent..maxApyPercent. graceDays is added after each due time before a missed
     * installment turns into a default.
     */
    private final double baseApyPercent, minApyPercent, maxApyPercent; private final int minTermDays, maxTermDays, graceDays;
    /**
     * The collateral ratio is the fraction, 0 to 1, of the collateral value that may be borrowed.
     * lateFeePercent is stored on each loan as parts per million.
     */
    private final boolean autoDebitEnabled, allowPartialPayments; private final int autoDebitEverySeconds; private final double lateFeePercent, defaultCollateralRatio;
    /**
     * Keys are upper-cased so they match Material.name() and Category enum names; a material entry
     * takes precedence over a category entry.
     */
    private final Map<String, Double> matRatios = new HashMap<>(); private final Map<String, Double> catRatios = new HashMap<>();
    /**
     * Stays null until init runs, and stays null for good when loans are disabled; several read
     * methods return empty results in that case.
     */
    private Connection conn;
    /**
     * In-memory fallback of up to 10 newest denial lines per borrower, newest first;
     * lastDenialReasons reads it only when the database returns nothing.
     */
    private final Map<UUID, Deque<String>> denialCache = new HashMap<>();

    public enum LoanType { UNSECURED, SECURED_ITEM, SECURED_CASH }
    /**
     * LATE is set when a due time passes without a full installment, DEFAULTED after the grace
     * period or by an admin, and PAID when remaining reaches zero or an admin closes the loan.
     */
    public enum LoanStatus { OPEN, LATE, DEFAULTED, PAID }
    /**
     * Mirrors one loans row; rates are parts per million and times are epoch milliseconds. The
     * serialized collateral item is not in the record and is read separately by collateralItem.
     */
    public record Loan(UUID id, UUID borrower, LoanType type, LoanStatus status, long principalCents, long totalDueCents, long remainingCents,
    int aprPpm, int termDays, int installmentsTotal, int installmentsPaid, long installmentCents, long issuedAt, long nextDueAt, long graceUntil,
    int lateFeePpm, long collateralCashCents, String collateralMaterial, boolean collateralSeized) {}

    public LoanService(Plugin plugin, EconomyService economy, MarketService market, CreditService credit, TreasuryService treasury, FileConfiguration cfg) {
        this.plugin = plugin; this.economy = economy; this.market = market; this.credit = credit; this.treasury = treasury;
        // Loans are enabled only with a present, enabled treasury and loans.enabled set; every
        // other setting is still read so the fields stay final.
        this.enabled = treasury != null && treasury.isEnabled() && cfg.getBoolean("loans.enabled", false);
        this.debtToLiquidityCap = Math.max(0, cfg.getDouble("loans.risk.debtToLiquidityCap", 2.0));
        this.maxConcurrentLoans = Math.max(1, cfg.getInt("loans.risk.maxConcurrentLoans", 100));
        this.maxConcurrentPerPlayer = Math.max(1, cfg.getInt("loans.risk.maxConcurrentLoansPerPlayer", 3));
        this.unsecuredMinScore = cfg.getInt("loans.unsecured.minCreditScore", 600);
        this.unsecuredMinCents = cents(cfg.getDouble("loans.unsecured.minPrincipalDollars", 25.0));
        // The maximum is raised to at least the minimum, so the range min..max is never empty.
        this.unsecuredMaxCents = Math.max(unsecuredMinCents, cents(cfg.getDouble("loans.unsecured.maxPrincipalDollars", 1000.0)));
        this.unsecuredHeadroomFactor = Math.max(0, cfg.getDouble("loans.unsecured.scoreHeadroomFactor", 1.0));
        this.baseApyPercent = cfg.getDouble("loans.pricing.baseApyPercent", 12.0);
        this.minApyPercent = cfg.getDouble("loans.pricing.minApyPercent", 4.0);
        this.maxApyPercent = cfg.getDouble("loans.pricing.maxApyPercent", 40.0);
        this.minTermDays = Math.max(1, cfg.getInt("loans.pricing.minTermDays", 7));
        // Term bounds are at least 1 day, and the maximum is never below the minimum; issueCommon
        // clamps requested terms into this range.
        this.maxTermDays = Math.max(minTermDays, cfg.getInt("loans.pricing.maxTermDays", 60));
        this.graceDays = Math.max(0, cfg.getInt("loans.pricing.graceDays", 2));
        this.autoDebitEnabled = cfg.getBoolean("loans.repayment.autoDebit.enabled", true);
        this.allowPartialPayments = cfg.getBoolean("loans.repayment.allowPartialPayments", true);
        // An interval below 10 seconds is raised to 10.
        this.autoDebitEverySeconds = Math.max(10, cfg.getInt("loans.repayment.autoDebit.everySeconds", 60));
        this.lateFeePercent = Math.max(0, cfg.getDouble("loans.pricing.lateFeePercent", 2.0));
        this.defaultCollateralRatio = clamp01(cfg.getDouble("loans.collateral.defaultCollateralRatio", 0.50));
        ConfigurationSection m = cfg.getConfigurationSection("loans.collateral.materialRatios");
        // Each ratio is clamped into 0..1, so a misconfigured 1.5 allows borrowing at most the
        // full collateral value.
        if (m != null) for (String k : m.getKeys(false)) matRatios.put(k.toUpperCase(Locale.ROOT), clamp01(m.getDouble(k)));
        ConfigurationSection c = cfg.getConfigurationSection("loans.collateral.categoryRatios");
        if (c != null) for (String k : c.getKeys(false)) catRatios.put(k.toUpperCase(Locale.ROOT), clamp01(c.getDouble(k)));
    }

    public boolean isEnabled() { return enabled; }
    /**
     * Does nothing when disabled, which leaves conn null. The indexes match the hot queries:
     * per-borrower status counts, payment sums per loan, and denial history by time.
     */
    public void init() throws SQLException {
        if (!enabled) return;
        File db = new File(plugin.getDataFolder(), "loan.db"); db.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            // WAL journal mode lets reads proceed while a write is in progress on the same file.
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS loans (id TEXT PRIMARY KEY, borrower_uuid TEXT NOT NULL, type TEXT NOT NULL, status TEXT NOT NULL, principal_cents INTEGER NOT NULL, total_due_cents INTEGER NOT NULL, remaining_cents INTEGER NOT NULL, apr_ppm INTEGER NOT NULL, term_days INTEGER NOT NULL, installments_total INTEGER NOT NULL, installments_paid INTEGER NOT NULL DEFAULT 0, installment_cents INTEGER NOT NULL, issued_at INTEGER NOT NULL, next_due_at INTEGER NOT NULL, grace_until INTEGER NOT NULL, late_fee_ppm INTEGER NOT NULL DEFAULT 0, collateral_cash_cents INTEGER NOT NULL DEFAULT 0, collateral_item_blob BLOB, collateral_item_material TEXT, collateral_seized INTEGER NOT NULL DEFAULT 0, note TEXT NOT NULL DEFAULT '');");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_loans_borrower_status ON loans(borrower_uuid, status);");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS loan_payments (id INTEGER PRIMARY KEY AUTOINCREMENT, loan_id TEXT NOT NULL, borrower_uuid TEXT NOT NULL, amount_cents INTEGER NOT NULL, kind TEXT NOT NULL, created_at INTEGER NOT NULL, note TEXT NOT NULL DEFAULT '');");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_loan_payments_loan_ts ON loan_payments(loan_id, created_at);");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS loan_denials (id INTEGER PRIMARY KEY AUTOINCREMENT, borrower_uuid TEXT NOT NULL, reason TEXT NOT NULL, created_at INTEGER NOT NULL);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_loan_denials_borrower_ts ON loan_denials(borrower_uuid, created_at);");
        }
    }

    /**
     * Converts seconds to server ticks at 20 per second, with at least 20 ticks; for example 60
     * seconds gives 1200 ticks, and the first run comes after one full interval. The task runs off
     * the main thread, so processDueLoans relies on its synchronized lock.
     */
    public void startTasks() { if (!enabled || !autoDebitEnabled) return; long ticks = Math.max(20L, autoDebitEverySeconds * 20L); plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::processDueLoans, ticks, ticks); }

    /**
     * Returns null on success and a player-facing message otherwise. The principal is checked
     * against the minimum, then the score is checked, then the principal is checked against the
     * smaller of the configured maximum and the score-based maximum. The term is only clamped
     * later, in issueCommon.
     */
    public synchronized String applyUnsecured(Player p, long principalCents, int termDays) {
        if (!enabled) return "Loans are disabled (treasury not configured/enabled)."; if (principalCents < unsecuredMinCents) return "Principal too low.";
        int score = safeScore(p.getUniqueId()); if (score < unsecuredMinScore) return "Unsecured loans require a higher credit score."; long maxByScore = unsecuredMaxByScore(score);
        if (principalCents > Math.min(unsecuredMaxCents, maxByScore)) return "Requested principal exceeds your unsecured limit."; return issueCommon(p, LoanType.UNSECURED, principalCents, termDays, 0L, null, false);
    }

    /**
     * Cash collateral is valued at face value and uses the ratio looked up for PAPER, so it falls
     * back to a PAPER material entry, then PAPER's category, then the default. For example, 10000
     * cents held at ratio 0.5 allows up to 5000 cents of principal.
     */
    public synchronized String applySecuredCash(Player p, long principalCents, int termDays, long collateralCashCents) {
        if (!enabled) return "Loans are disabled (treasury not configured/enabled)."; if (collateralCashCents <= 0 || principalCents <= 0) return "Amounts must be > 0.";
        if (principalCents > (long)Math.floor(collateralCashCents * collateralRatio(Material.PAPER))) return "Principal exceeds collateral-backed limit.";
        // The hold moves money from the player to the treasury. If the treasury refuses it, the
        // withdrawn amount is deposited back before returning.
        if (!economy.withdraw(p.getUniqueId(), collateralCashCents)) return "Not enough balance for cash collateral hold."; if (treasury != null && !treasury.creditTreasury(collateralCashCents, "loan_collateral_cash", "hold:" + p.getUniqueId())) { economy.deposit(p.getUniqueId(), collateralCashCents); return "Treasury could not hold cash collateral."; }
        // A failed issue pays the held collateral back out of the treasury, so the player keeps
        // neither the loan nor the hold.
        String err = issueCommon(p, LoanType.SECURED_CASH, principalCents, termDays, collateralCashCents, null, true); if (err != null && treasury != null) treasury.payFromTreasury(p.getUniqueId(), collateralCashCents, "loan_collateral_cash", "refund:" + p.getUniqueId()); return err;
    }

    /**
     * Values the whole main-hand stack and removes it before issuing. If issuing fails, the stack
     * goes back into the inventory, and anything that does not fit is dropped at the player's
     * location.
     */
    public synchronized String applySecuredItem(Player p, long principalCents, int termDays) {
        if (!enabled) return "Loans are disabled (treasury not configured/enabled)."; ItemStack hand = p.getInventory().getItemInMainHand(); if (hand == null || hand.getType() == Material.AIR || hand.getAmount() <= 0) return "Hold collateral in your main hand.";
        // Zero means no positive market price was found, so the item cannot back a loan.
        long est = estimateItemValueCents(hand); if (est <= 0) return "Could not value that collateral item (no usable market price).";
        if (principalCents > (long)Math.floor(est * collateralRatio(hand.getType()))) return "Principal exceeds collateral-backed limit.";
        // The clone is taken first because clearing the main hand would otherwise leave nothing to
        // store or return.
        ItemStack collateral = hand.clone(); p.getInventory().setItemInMainHand(null);
        String err = issueCommon(p, LoanType.SECURED_ITEM, principalCents, termDays, 0L, collateral, true); if (err != null) p.getInventory().addItem(collateral).values().forEach(rem -> p.getWorld().dropItemNaturally(p.getLocation(), rem)); return err;
    }

    /**
     * Shared issuing path, called with the lock held by an apply method. It returns null on
     * success or a message. The order of steps matters: capacity checks, then treasury liquidity
     * (minting any shortfall), then the debt cap, then pricing, then payout, then the database
     * insert.
     */
    private String issueCommon(Player p, LoanType type, long principalCents, int termDays, long collateralCashCents, ItemStack collateralItem, boolean secured) {
        if (!enabled) return "Loans disabled."; termDays = Math.max(minTermDays, Math.min(maxTermDays, termDays)); if (principalCents <= 0) return "Principal must be > 0.";
        if (openLoanCount(p.getUniqueId()) >= maxConcurrentPerPlayer) return "You have too many concurrent loans."; if (totalOpenLoanCount() >= maxConcurrentLoans) return "Treasury loan capacity is full.";
        // When the treasury balance is below the principal, only the difference is minted into it;
        // for example, a 3000-cent balance and a 5000-cent loan mint 2000.
        long tBal = treasury == null ? 0L : treasury.balanceCents(); if (treasury == null) return "Treasury is unavailable."; if (tBal < principalCents) { if (!treasury.mintToTreasury(principalCents - tBal, "loan_issue")) return "Treasury lacks liquid funds."; }
        if (!passesDebtLiquidityCap(principalCents)) return "Treasury risk cap blocked this loan request.";
        // The APY percentage times 10000 gives parts per million; for example, 12% becomes 120000
        // ppm.
        int score = safeScore(p.getUniqueId()); int aprPpm = (int)Math.round(scoreAdjustedApy(score, secured) * 10000.0); long totalDue = computeTotalDue(principalCents, aprPpm, termDays);
        // There is one installment per full week of term, with at least one. The installment is
        // rounded up, so the last one may be smaller; 10099 due over 4 installments gives 2525
        // each.
        int installmentsTotal = Math.max(1, termDays / 7); long installmentCents = (long)Math.ceil((double)totalDue / installmentsTotal);
        // Installments are spread evenly over the term; 30 days over 4 installments gives an
        // interval of 648000000 ms (7.5 days). Grace runs from the first due time.
        long issuedAt = System.currentTimeMillis(); long interval = Math.max(1L, (termDays * 86400000L) / installmentsTotal); long nextDueAt = issuedAt + interval; long graceUntil = nextDueAt + (graceDays * 86400000L); int lateFeePpm = (int)Math.round(lateFeePercent * 10000.0);
        UUID id = UUID.randomUUID();
        try {
            // The principal is paid before the row is written, which is why the SQL failure path
            // below has to take it back.
            if (!treasury.payFromTreasury(p.getUniqueId(), principalCents, "loan_principal", id.toString())) return "Treasury could not fund the loan.";
            treasury.recordLoanPrincipalOutflow(principalCents, id.toString());
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO loans(id,borrower_uuid,type,status,principal_cents,total_due_cents,remaining_cents,apr_ppm,term_days,installments_total,installment_cents,issued_at,next_due_at,grace_until,late_fee_ppm,collateral_cash_cents,collateral_item_blob,collateral_item_material,note) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                ps.setString(1, id.toString()); ps.setString(2, p.getUniqueId().toString()); ps.setString(3, type.name()); ps.setString(4, LoanStatus.OPEN.name());
                ps.setLong(5, principalCents); ps.setLong(6, totalDue); ps.setLong(7, totalDue); ps.setInt(8, aprPpm); ps.setInt(9, termDays); ps.setInt(10, installmentsTotal);
                ps.setLong(11, installmentCents); ps.setLong(12, issuedAt); ps.setLong(13, nextDueAt); ps.setLong(14, graceUntil); ps.setInt(15, lateFeePpm); ps.setLong(16, collateralCashCents);
                // The note column records only whether the loan is secured; the collateral item is
                // stored serialized, with its material name alongside.
                ps.setBytes(17, collateralItem == null ? null : ItemStackSerde.serialize(collateralItem)); ps.setString(18, collateralItem == null ? null : collateralItem.getType().name()); ps.setString(19, secured ? "secured" : "unsecured"); ps.executeUpdate();
            }
            // Opening a loan raises the score by 1; a credit failure does not undo the loan.
            if (credit != null) try { credit.adjustScore(p.getUniqueId(), 1, "loan_open", null); } catch (Exception ignored) {}
            return null;
        } catch (SQLException e) {
            // The principal was already paid out, so it goes back to the treasury.
            plugin.getLogger().warning("loan issue failed: " + e.getMessage()); if (economy.withdraw(p.getUniqueId(), principalCents)) treasury.creditTreasury(principalCents, "loan_principal", "refund:" + id); return "Failed to create loan."; }
    }

    /**
     * Returns null after a partial payment, "Loan repaid in full." when the loan closes, or an
     * error message, so a non-null result is not always a failure. On a PAID loan the call becomes
     * a collateral claim.
     */
    public synchronized String repay(Player p, UUID loanId, long amountCents, boolean all) {
        Loan l = getLoan(loanId); if (l == null) return "Loan not found."; if (!l.borrower().equals(p.getUniqueId()) && !p.hasPermission("emeraldstandard.admin")) return "You don't own that loan.";
        if (l.status() == LoanStatus.DEFAULTED) return "This loan is defaulted."; if (l.status() == LoanStatus.PAID) return claimCollateral(p, loanId);
        // all pays the full remaining balance; otherwise the amount is capped at what remains.
        long pay = all ? l.remainingCents() : Math.min(l.remainingCents(), amountCents); if (pay <= 0) return "Payment must be > 0.";
        // Capping the target at remaining lets a final, smaller balance count as a full
        // installment.
        long installmentTarget = Math.min(l.installmentCents(), l.remainingCents()); if (!allowPartialPayments && pay < installmentTarget) return "Partial payments are disabled.";
        if (!economy.withdraw(p.getUniqueId(), pay)) return "Not enough balance."; if (treasury != null) treasury.creditTreasury(pay, "loan_payment", loanId.toString());
        // The payment total is read before this payment is logged, because the interest split
        // below works on the before and after totals.
        long paidBefore = paymentTotal(l.id());
        insertPayment(l.id(), l.borrower(), pay, "MANUAL", "");
        // Any successful payment lifts LATE back to OPEN, even a partial one that does not advance
        // the schedule.
        long remaining = Math.max(0L, l.remainingCents() - pay); int instPaid = l.installmentsPaid(); long nextDue = l.nextDueAt(); long graceUntil = l.graceUntil(); LoanStatus status = remaining <= 0 ? LoanStatus.PAID : (l.status() == LoanStatus.LATE ? LoanStatus.OPEN : l.status());
        // Only a full installment advances the schedule. The next due time is one interval after
        // the previous due time, not after now, so late payers do not gain time.
        if (pay >= installmentTarget) { instPaid = Math.min(l.installmentsTotal(), instPaid + 1); long interval = Math.max(1L, (l.termDays() * 86400000L) / Math.max(1, l.installmentsTotal())); nextDue = l.nextDueAt() + interval; graceUntil = nextDue + (graceDays*86400000L); }
        updateLoanState(l.id(), status, remaining, instPaid, nextDue, graceUntil, false);
        long paidAfter = paidBefore + pay;
        // Everything paid beyond the principal counts as interest, booked as it arrives. For
        // example, with principal 10000, 9000 paid before and 2525 now, the total becomes 11525
        // and 1525 is booked as interest.
        long interestPortion = Math.max(0L, (Math.max(0L, paidAfter - l.principalCents()) - Math.max(0L, paidBefore - l.principalCents())));
        if (treasury != null && interestPortion > 0L) treasury.recordLoanInterestIncome(interestPortion, l.id().toString());
        // The score rises by 1 point per 5000 cents paid, with at least 1; 2525 gives +1 and 12000
        // gives +2.
        if (credit != null) try { credit.adjustScore(l.borrower(), Math.max(1, (int)(pay / 5000L)), "loan_repay", null); } catch (Exception ignored) {}
        // The claim result is discarded here; if the borrower is offline, the collateral stays
        // stored for a later claimCollateral.
        if (remaining <= 0) { claimCollateral(p, l.id()); return "Loan repaid in full."; } return null;
    }

    /**
     * Returns null if any collateral was handed over. Cash is paid out of the treasury and items
     * go into the borrower's inventory, with overflow dropped at their location. Each kind is then
     * cleared in the row, so a second claim finds nothing.
     */
    public synchronized String claimCollateral(Player p, UUID loanId) {
        Loan l = getLoan(loanId); if (l == null) return "Loan not found."; if (!l.borrower().equals(p.getUniqueId()) && !p.hasPermission("emeraldstandard.admin")) return "You don't own that loan."; if (l.collateralSeized()) return "Collateral was liquidated."; if (l.status() != LoanStatus.PAID) return "Loan is not fully repaid yet.";
        // Collateral always goes back to the borrower, also when an admin claims or repays for them.
        Player owner = plugin.getServer().getPlayer(l.borrower()); if (owner == null) return "The borrower must be online to receive collateral.";
        // The cash column is zeroed only after the treasury payout succeeds; if the payout fails,
        // the cash stays claimable.
        boolean changed = false; if (l.collateralCashCents() > 0 && treasury != null && treasury.payFromTreasury(owner.getUniqueId(), l.collateralCashCents(), "loan_collateral_cash", l.id().toString())) { try (PreparedStatement ps = conn.prepareStatement("UPDATE loans SET collateral_cash_cents=0 WHERE id=?")) { ps.setString(1, l.id().toString()); ps.executeUpdate(); } catch (SQLException ignored) {} changed = true; }
        ItemStack item = collateralItem(l.id()); if (item != null && item.getType() != Material.AIR) { owner.getInventory().addItem(item).values().forEach(rem -> owner.getWorld().dropItemNaturally(owner.getLocation(), rem)); try (PreparedStatement ps = conn.prepareStatement("UPDATE loans SET collateral_item_blob=NULL, collateral_item_material=NULL WHERE id=?")) { ps.setString(1, l.id().toString()); ps.executeUpdate(); } catch (SQLException ignored) {} changed = true; }
        return changed ? null : "No collateral to claim.";
    }

    /**
     * Newest first. Returns an empty list before init or on a SQL error.
     */
    public synchronized List<Loan> loansFor(UUID borrower) { List<Loan> out = new ArrayList<>(); if (conn == null) return out; try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM loans WHERE borrower_uuid=? ORDER BY issued_at DESC")) { ps.setString(1, borrower.toString()); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(map(rs)); } } catch (SQLException ignored) {} return out; }
    /**
     * Returns null both for a missing loan and for a SQL error.
     */
    public synchronized Loan getLoan(UUID id) { try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM loans WHERE id=?")) { ps.setString(1, id.toString()); try (ResultSet rs = ps.executeQuery()) { return rs.next() ? map(rs) : null; } } catch (SQLException e) { return null; } }

    /**
     * Auto-debit pass. It takes the earliest-due 100 loans whose due time has passed, and for each
     * one either collects an installment or escalates to LATE or DEFAULTED.
     */
    public synchronized void processDueLoans() {
        if (!enabled || !autoDebitEnabled) return; long now = System.currentTimeMillis(); List<Loan> due = new ArrayList<>();
        // The LIMIT keeps one run bounded; remaining due loans are picked up on later runs,
        // earliest first.
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM loans WHERE status IN ('OPEN','LATE') AND next_due_at <= ? ORDER BY next_due_at ASC LIMIT 100")) { ps.setLong(1, now); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) due.add(map(rs)); } } catch (SQLException e) { return; }
        // A loan that reaches PAID here keeps its collateral stored until repay or claimCollateral
        // is called.
        for (Loan l : due) {
            // With partial payments, whatever balance is available up to the target is taken;
            // without them, it is all or nothing. A partial amount does not advance the due time,
            // so the loan stays due and is debited again on the next run. When nothing is
            // collected, a loan past graceUntil defaults: its collateral is flagged seized, a late
            // fee on one installment and the remaining balance are booked as loss, and the score
            // drops 25. Otherwise it becomes LATE, with a 2-point drop only on that first
            // transition.
            long target = Math.min(l.installmentCents(), l.remainingCents()); long bal = economy.getBalanceCents(l.borrower()); long pay = allowPartialPayments ? Math.min(bal, target) : (bal >= target ? target : 0); if (pay > 0 && economy.withdraw(l.borrower(), pay)) { if (treasury != null) treasury.creditTreasury(pay, "loan_payment_auto", l.id().toString()); long paidBefore = paymentTotal(l.id()); insertPayment(l.id(), l.borrower(), pay, "AUTO", "auto_debit"); long remaining = Math.max(0L, l.remainingCents() - pay); int instPaid = l.installmentsPaid(); long nextDue = l.nextDueAt(); long graceUntil = l.graceUntil(); LoanStatus status = remaining <= 0 ? LoanStatus.PAID : LoanStatus.OPEN; if (pay >= target) { instPaid = Math.min(l.installmentsTotal(), instPaid + 1); long interval = Math.max(1L, (l.termDays()*86400000L) / Math.max(1, l.installmentsTotal())); nextDue = l.nextDueAt() + interval; graceUntil = nextDue + (graceDays*86400000L); } updateLoanState(l.id(), status, remaining, instPaid, nextDue, graceUntil, false); long paidAfter = paidBefore + pay; long interestPortion = Math.max(0L, (Math.max(0L, paidAfter - l.principalCents()) - Math.max(0L, paidBefore - l.principalCents()))); if (treasury != null && interestPortion > 0L) treasury.recordLoanInterestIncome(interestPortion, l.id().toString()); }
            else { if (now > l.graceUntil()) { updateLoanState(l.id(), LoanStatus.DEFAULTED, l.remainingCents(), l.installmentsPaid(), l.nextDueAt(), l.graceUntil(), true); if (treasury != null) { long lateFee = calcPpm(Math.min(l.remainingCents(), l.installmentCents()), l.lateFeePpm()); if (lateFee > 0) treasury.recordLateFeeIncome(lateFee, l.id().toString()); treasury.recordDefaultLoss(l.remainingCents(), l.id().toString()); } if (credit != null) try { credit.adjustScore(l.borrower(), -25, "loan_default", null); } catch (Exception ignored) {} }
            else if (l.status() != LoanStatus.LATE) { updateLoanState(l.id(), LoanStatus.LATE, l.remainingCents(), l.installmentsPaid(), l.nextDueAt(), l.graceUntil(), false); if (credit != null) try { credit.adjustScore(l.borrower(), -2, "loan_missed_payment", null); } catch (Exception ignored) {} } }
        }
    }

    /**
     * Liquidity is floored at 1 to avoid dividing by zero. For example, 150000 outstanding plus a
     * new 50000 against 100000 liquidity gives 2.0, which passes the default cap of 2.0. It counts
     * original principal, not remaining balances.
     */
    private boolean passesDebtLiquidityCap(long addPrincipal){ long liquidity = treasury == null ? 0 : Math.max(1, treasury.spendableLiquidityCents()); long debt = outstandingPrincipal() + addPrincipal; return ((double) debt / liquidity) <= debtToLiquidityCap; }
    /**
     * Sums original principal of OPEN and LATE loans and returns 0 on a SQL error.
     */
    private long outstandingPrincipal(){ try (PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(SUM(principal_cents),0) FROM loans WHERE status IN ('OPEN','LATE')"); ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getLong(1); } catch (SQLException ignored) {} return 0; }
    private int totalOpenLoanCount(){ try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM loans WHERE status IN ('OPEN','LATE')"); ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getInt(1); } catch (SQLException ignored) {} return 0; }
    private int openLoanCount(UUID u){ try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM loans WHERE borrower_uuid=? AND status IN ('OPEN','LATE')")) { ps.setString(1,u.toString()); try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getInt(1); } } catch (SQLException ignored) {} return 0; }
    /**
     * Falls back to 400 when there is no credit service or it throws. That places the borrower in
     * the 400–599 pricing band and below the default unsecured minimum of 600.
     */
    private int safeScore(UUID u){ try { return credit == null ? 400 : credit.summary(u).score(); } catch (Exception e) { return 400; } }
    /**
     * The limit grows linearly from the unsecured minimum. With minimum 2500 cents, minimum score
     * 600, score 700 and factor 1.0, headroom is 100 and the limit is 2500 × 2 = 5000 cents,
     * capped by unsecuredMaxCents.
     */
    private long unsecuredMaxByScore(int score){ double headroom = Math.max(0, score - unsecuredMinScore); long scaled = (long)Math.floor(unsecuredMinCents * (1.0 + ((headroom/100.0) * unsecuredHeadroomFactor))); return Math.max(unsecuredMinCents, Math.min(unsecuredMaxCents, scaled)); }
    /**
     * Score bands adjust the base rate: below 400 adds 6, 400–599 adds 2, 600–799 subtracts 1,
     * 800–999 subtracts 2, and 1000 or more subtracts 4. Secured loans take another 2 off before
     * clamping; with a base of 12 and score 850, a secured loan gets 8%.
     */
    private double scoreAdjustedApy(int score, boolean secured){ double apy = baseApyPercent + (score < 400 ? 6 : score < 600 ? 2 : score >= 1000 ? -4 : score >= 800 ? -2 : score >= 600 ? -1 : 0); if (secured) apy -= 2.0; return Math.max(minApyPercent, Math.min(maxApyPercent, apy)); }
    /**
     * The unit price prefers the smoothed price, then the last trade, then the mark price, and is
     * multiplied by the stack size; no positive price yields 0.
     */
    private long estimateItemValueCents(ItemStack stack){ if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) return 0; MarketService.Quote q = market.quote(stack.getType()); Long p = q.smoothedCents()!=null ? q.smoothedCents() : (q.lastTradeCents()!=null ? q.lastTradeCents() : q.markCents()); return p!=null && p>0 ? p*stack.getAmount() : 0; }
    /**
     * Lookup order is the exact material, then the first category in enum order whose filter
     * accepts the material and has a configured ratio, then the default. Category.ALL is skipped,
     * and exceptions thrown by a filter count as no match.
     */
    private double collateralRatio(Material mat){ if (mat == null) return defaultCollateralRatio; Double x = matRatios.get(mat.name()); if (x != null) return x; for (Category c : Category.values()) { if (c == Category.ALL) continue; try { if (c.filter.test(mat)) { Double r = catRatios.get(c.name()); if (r != null) return r; } } catch (Throwable ignored) {} } return defaultCollateralRatio; }
    /**
     * collateral_seized is stored as 0 or 1 and mapped to a boolean.
     */
    private Loan map(ResultSet rs) throws SQLException { return new Loan(UUID.fromString(rs.getString("id")), UUID.fromString(rs.getString("borrower_uuid")), LoanType.valueOf(rs.getString("type")), LoanStatus.valueOf(rs.getString("status")), rs.getLong("principal_cents"), rs.getLong("total_due_cents"), rs.getLong("remaining_cents"), rs.getInt("apr_ppm"), rs.getInt("term_days"), rs.getInt("installments_total"), rs.getInt("installments_paid"), rs.getLong("installment_cents"), rs.getLong("issued_at"), rs.getLong("next_due_at"), rs.getLong("grace_until"), rs.getInt("late_fee_ppm"), rs.getLong("collateral_cash_cents"), rs.getString("collateral_item_material"), rs.getInt("collateral_seized") != 0); }
    /**
     * Returns null when the loan row does not exist or the query fails.
     */
    private ItemStack collateralItem(UUID loanId){ try (PreparedStatement ps = conn.prepareStatement("SELECT collateral_item_blob FROM loans WHERE id=?")) { ps.setString(1, loanId.toString()); try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return ItemStackSerde.deserialize(rs.getBytes(1)); } } catch (SQLException ignored) {} return null; }
    /**
     * Admin forgive, default and close rows carry 0 cents, so they do not change this sum or the
     * interest split.
     */
    private long paymentTotal(UUID loanId){ try(PreparedStatement ps=conn.prepareStatement("SELECT COALESCE(SUM(amount_cents),0) FROM loan_payments WHERE loan_id=?")){ ps.setString(1,loanId.toString()); try(ResultSet rs=ps.executeQuery()){ if(rs.next()) return rs.getLong(1);} } catch(SQLException ignored){} return 0L; }
    /**
     * SQL errors are swallowed, so the surrounding balance and treasury updates go ahead even if
     * the log row is lost.
     */
    private void insertPayment(UUID loanId, UUID borrower, long cents, String kind, String note){ try(PreparedStatement ps=conn.prepareStatement("INSERT INTO loan_payments(loan_id,borrower_uuid,amount_cents,kind,created_at,note) VALUES(?,?,?,?,?,?)")){ ps.setString(1, loanId.toString()); ps.setString(2, borrower.toString()); ps.setLong(3, cents); ps.setString(4, kind); ps.setLong(5, System.currentTimeMillis()); ps.setString(6, note==null?"":note); ps.executeUpdate(); } catch(SQLException ignored){} }
    /**
     * The seize flag can only set collateral_seized to 1; passing false leaves the stored value
     * unchanged.
     */
    private void updateLoanState(UUID id, LoanStatus status, long rem, int installmentsPaid, long nextDue, long graceUntil, boolean seize){ try(PreparedStatement ps=conn.prepareStatement("UPDATE loans SET status=?, remaining_cents=?, installments_paid=?, next_due_at=?, grace_until=?, collateral_seized=CASE WHEN ? THEN 1 ELSE collateral_seized END WHERE id=?")){ ps.setString(1,status.name()); ps.setLong(2,rem); ps.setInt(3,installmentsPaid); ps.setLong(4,nextDue); ps.setLong(5,graceUntil); ps.setBoolean(6,seize); ps.setString(7,id.toString()); ps.executeUpdate(); }catch(SQLException ignored){} }

    /**
     * Simple interest for the term, rounded to whole cents. For example, 10000 cents at 120000 ppm
     * for 30 days gives 10000 × 0.12 × 30/365 ≈ 98.6, so the total due is 10099.
     */
    private static long computeTotalDue(long principalCents, int aprPpm, int termDays){ double rate = aprPpm / 1_000_000.0; double interest = principalCents * rate * (termDays / 365.0); return principalCents + Math.max(0L, Math.round(interest)); }
    /**
     * Rounds up; 20000 ppm of 2525 is 50.5, which becomes 51. A ppm of zero or less yields 0.
     */
    private static long calcPpm(long base, int ppm){ return ppm <= 0 ? 0 : (long)Math.ceil(base * (ppm/1_000_000.0)); }
    /**
     * Dollars to cents, rounded, with negatives floored to 0; 25.0 gives 2500.
     */
    private static long cents(double dollars){ return Math.max(0, Math.round(dollars * 100.0)); }
    private static double clamp01(double d){ return Math.max(0.0, Math.min(1.0, d)); }

    /**
     * Blank reasons are ignored. The cache line embeds the current date text, while the database
     * stores the trimmed reason and epoch milliseconds. The cache is filled even when no database
     * is open.
     */
    public synchronized void recordDenial(UUID borrower, String reason) {
        if (borrower == null || reason == null || reason.isBlank()) return;
        String line = reason.trim();
        Deque<String> q = denialCache.computeIfAbsent(borrower, k -> new ArrayDeque<>());
        q.addFirst(line + " (" + new Date() + ")");
        while (q.size() > 10) q.removeLast();
        if (conn == null) return;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO loan_denials(borrower_uuid,reason,created_at) VALUES(?,?,?)")) {
            ps.setString(1, borrower.toString());
            ps.setString(2, line);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /**
     * The limit is clamped to 1..50. Database rows come first, newest first; the in-memory cache
     * is used only when the database returned nothing.
     */
    public synchronized List<String> lastDenialReasons(UUID borrower, int limit) {
        if (borrower == null) return List.of();
        int lim = Math.max(1, Math.min(50, limit));
        List<String> out = new ArrayList<>();
        if (conn != null) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT reason, created_at FROM loan_denials WHERE borrower_uuid=? ORDER BY created_at DESC LIMIT ?")) {
                ps.setString(1, borrower.toString()); ps.setInt(2, lim);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(rs.getString(1) + " (" + new Date(rs.getLong(2)) + ")");
                }
            } catch (SQLException ignored) {}
        }
        if (out.isEmpty()) {
            Deque<String> q = denialCache.get(borrower);
            if (q != null) out.addAll(q.stream().limit(lim).toList());
        }
        return out;
    }

    /**
     * Newest first, with at most 500 rows.
     */
    public synchronized List<Loan> listAllLoans(int limit) {
        List<Loan> out = new ArrayList<>(); if (conn == null) return out;
        int lim = Math.max(1, Math.min(500, limit));
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM loans ORDER BY issued_at DESC LIMIT ?")) {
            ps.setInt(1, lim); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(map(rs)); }
        } catch (SQLException ignored) {}
        return out;
    }

    /**
     * Earliest due first, with at most 500 rows.
     */
    public synchronized List<Loan> listOpenLoans(int limit) {
        List<Loan> out = new ArrayList<>(); if (conn == null) return out;
        int lim = Math.max(1, Math.min(500, limit));
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM loans WHERE status IN ('OPEN','LATE') ORDER BY next_due_at ASC LIMIT ?")) {
            ps.setInt(1, lim); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(map(rs)); }
        } catch (SQLException ignored) {}
        return out;
    }

    /**
     * Credits the treasury with the payment without withdrawing it from any player balance. It
     * then runs the same schedule and interest bookkeeping as repay, without a score change or
     * collateral release. Returns a message when the loan closes, or null after a partial payment.
     */
    public synchronized String adminForcePay(UUID loanId, long amountCents, boolean all, String note) {
        Loan l = getLoan(loanId); if (l == null) return "Loan not found."; if (l.status() == LoanStatus.DEFAULTED) return "Loan is defaulted."; if (l.status() == LoanStatus.PAID) return "Loan is already paid.";
        long pay = all ? l.remainingCents() : Math.min(l.remainingCents(), Math.max(0L, amountCents)); if (pay <= 0) return "Amount must be > 0.";
        if (treasury != null) treasury.creditTreasury(pay, "loan_admin_forcepay", loanId.toString());
        long paidBefore = paymentTotal(l.id());
        insertPayment(l.id(), l.borrower(), pay, "ADMIN_FORCEPAY", note == null? "" : note);
        long remaining = Math.max(0L, l.remainingCents() - pay); int instPaid = l.installmentsPaid(); long nextDue = l.nextDueAt(); long graceUntil = l.graceUntil(); LoanStatus status = remaining <= 0 ? LoanStatus.PAID : (l.status() == LoanStatus.LATE ? LoanStatus.OPEN : l.status());
        long installmentTarget = Math.min(l.installmentCents(), l.remainingCents()); if (pay >= installmentTarget) { instPaid = Math.min(l.installmentsTotal(), instPaid + 1); long interval = Math.max(1L, (l.termDays()*86400000L) / Math.max(1, l.installmentsTotal())); nextDue = l.nextDueAt() + interval; graceUntil = nextDue + (graceDays*86400000L); }
        updateLoanState(l.id(), status, remaining, instPaid, nextDue, graceUntil, false);
        long paidAfter = paidBefore + pay; long interestPortion = Math.max(0L, (Math.max(0L, paidAfter - l.principalCents()) - Math.max(0L, paidBefore - l.principalCents()))); if (treasury != null && interestPortion > 0) treasury.recordLoanInterestIncome(interestPortion, l.id().toString());
        return remaining <= 0 ? "Loan force-paid in full." : null;
    }

    /**
     * Cuts the remaining balance without money moving. It logs a 0-cent row with the forgiven
     * amount in the note, so no interest income is booked. The due schedule is not advanced. A
     * DEFAULTED loan stays DEFAULTED unless fully forgiven; if fully forgiven it becomes PAID, but
     * a seized flag still blocks the collateral claim.
     */
    public synchronized String adminForgive(UUID loanId, long amountCents, boolean all, String note) {
        Loan l = getLoan(loanId); if (l == null) return "Loan not found."; if (l.status() == LoanStatus.PAID) return "Loan is already paid.";
        long amt = all ? l.remainingCents() : Math.min(l.remainingCents(), Math.max(0L, amountCents)); if (amt <= 0) return "Amount must be > 0.";
        insertPayment(l.id(), l.borrower(), 0L, "ADMIN_FORGIVE", (note==null?"":note)+" forgive="+amt);
        long remaining = Math.max(0L, l.remainingCents() - amt); LoanStatus status = remaining <= 0 ? LoanStatus.PAID : (l.status() == LoanStatus.LATE ? LoanStatus.OPEN : l.status()); int instPaid = remaining <= 0 ? l.installmentsTotal() : l.installmentsPaid();
        updateLoanState(l.id(), status, remaining, instPaid, l.nextDueAt(), l.graceUntil(), false);
        if (credit != null) try { credit.adjustScore(l.borrower(), 1, "loan_admin_forgive", null); } catch (Exception ignored) {}
        return remaining <= 0 ? "Loan forgiven/closed." : null;
    }

    /**
     * Marks the loan DEFAULTED with collateral seized, books the whole remaining balance as a
     * default loss and lowers the score by 10. The status check excludes only PAID loans.
     */
    public synchronized String adminDefault(UUID loanId, String note) {
        Loan l = getLoan(loanId); if (l == null) return "Loan not found."; if (l.status() == LoanStatus.PAID) return "Loan is already paid.";
        updateLoanState(l.id(), LoanStatus.DEFAULTED, l.remainingCents(), l.installmentsPaid(), l.nextDueAt(), l.graceUntil(), true);
        insertPayment(l.id(), l.borrower(), 0L, "ADMIN_DEFAULT", note==null?"":note);
        if (treasury != null) treasury.recordDefaultLoss(l.remainingCents(), l.id().toString());
        if (credit != null) try { credit.adjustScore(l.borrower(), -10, "loan_admin_default", null); } catch (Exception ignored) {}
        return null;
    }

    /**
     * Closes the loan as PAID with nothing remaining and every installment counted, with no
     * treasury entries. The seized flag is left as it was, so unseized collateral can then be
     * claimed.
     */
    public synchronized String adminClose(UUID loanId, String note) {
        Loan l = getLoan(loanId); if (l == null) return "Loan not found."; if (l.status() == LoanStatus.PAID) return "Loan is already paid.";
        updateLoanState(l.id(), LoanStatus.PAID, 0L, l.installmentsTotal(), l.nextDueAt(), l.graceUntil(), false);
        insertPayment(l.id(), l.borrower(), 0L, "ADMIN_CLOSE", note==null?"":note);
        return null;
    }

    /**
     * The counts come from the list methods, so each is capped at 500.
     */
    public synchronized Map<String, Long> debugStats() {
        Map<String, Long> m = new LinkedHashMap<>();
        m.put("allLoans", (long) listAllLoans(500).size());
        m.put("openLoans", (long) listOpenLoans(500).size());
        m.put("outstandingPrincipalCents", outstandingPrincipal());
        return m;
    }

    /**
     * Does nothing if the connection was never opened or is already closed; errors while closing
     * are ignored.
     */
    @Override public void close(){ try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException ignored) {} }
}
