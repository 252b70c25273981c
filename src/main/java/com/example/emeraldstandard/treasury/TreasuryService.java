/*
 * Keeps the treasury ledger and derives the treasury's balance, reserve and recent income from it.
 * Config is read once in the constructor. init opens the database only when enabled, so otherwise
 * conn stays null and every method returns 0 or false or writes nothing. creditTreasury,
 * payFromTreasury and mintToTreasury move money and write rows with a signed delta. The record*
 * calls write delta-0 rows that count toward kind totals without changing the internal-ledger
 * balance. snapshot reads the balance and derives the reserve, spendable amount and seven-day sums
 * by kind.
 */
package com.example.emeraldstandard.treasury;

import com.example.emeraldstandard.economy.EconomyService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Treasury ledger in treasury.db. With an account (PLAYER_ACCOUNT) the treasury's balance is that
 * account's economy balance; without one (INTERNAL_LEDGER) it is the sum of the ledger's balance
 * deltas. Every move writes a ledger row; the record* calls write rows with delta 0.
 */
public final class TreasuryService implements AutoCloseable {
    /**
     * Seven days in milliseconds, the window for the snapshot's income fields.
     */
    private static final long WEEK_MS = 7L * 86400000L;
    private final Plugin plugin; private final EconomyService economy; private final UUID account;
    private final boolean enabled, mintingEnabled; private final double reservePercent; private final long maxOutstandingCents;
    private Connection conn;

    public record Snapshot(long treasuryBalanceCents, long reserveCents, long spendableCents, long incomeFees7d, long incomeTaxes7d, long incomeLoanInterest7d, long minted7d) {}

    public TreasuryService(Plugin plugin, EconomyService economy, UUID account, FileConfiguration cfg) {
        this.plugin = plugin; this.economy = economy; this.account = account;
        this.enabled = cfg.getBoolean("treasury.enabled", true);
        // A negative percentage is raised to 0. No upper bound is applied.
        this.reservePercent = Math.max(0, cfg.getDouble("treasury.reservePercent", 20.0));
        this.mintingEnabled = cfg.getBoolean("treasury.minting.enabled", true);
        // Dollars converted to cents. The default 100000.0 gives 10,000,000 cents.
        this.maxOutstandingCents = Math.max(0, Math.round(cfg.getDouble("treasury.minting.maxOutstandingDollars", 100000.0) * 100.0));
    }

    public void init() throws SQLException {
        if (!enabled) return;
        File db = new File(plugin.getDataFolder(), "treasury.db"); db.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS ledger (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, cents INTEGER NOT NULL, balance_delta INTEGER NOT NULL, ref TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ledger_kind_ts ON ledger(kind, created_at);");
        }
        // Makes sure the treasury account exists in the economy before balances are read from it.
        if (account != null) economy.ensure(account);
    }

    public boolean isEnabled() { return enabled; }
    public boolean usesInternalLedger() { return account == null; }
    public UUID treasuryAccount() { return account; }

    public synchronized long balanceCents() {
        if (conn == null) return 0L;
        // Internal mode sums the deltas. For example, a credit of 500 (+500) and a payment of 200
        // (−200) give 300.
        return account != null ? economy.getBalanceCents(account) : sum("SELECT COALESCE(SUM(balance_delta),0) FROM ledger", null, 0L);
    }

    public synchronized Snapshot snapshot() {
        // Reserve is a percentage of the balance. At a balance of 10,000 and 20%, the reserve is
        // 2,000 and the spendable amount is 8,000, never below 0.
        long bal = balanceCents(); long reserve = Math.max(0L, Math.round(bal * reservePercent / 100.0)); long since = System.currentTimeMillis() - WEEK_MS;
        // Each income figure sums the cents column for one kind over the last week, so the delta-0
        // rows count too.
        return new Snapshot(bal, reserve, Math.max(0L, bal - reserve), kindSince("market_fee", since), kindSince("store_tax", since), kindSince("loan_interest", since), kindSince("mint", since));
    }

    public synchronized long spendableLiquidityCents() { return snapshot().spendableCents(); }
    /**
     * A start of 0 covers all time, so this is the total of every mint row ever written.
     */
    public synchronized long mintedOutstandingCents() { return kindSince("mint", 0L); }

    public synchronized boolean creditTreasury(long cents, String kind, String ref) {
        if (conn == null || cents <= 0) return false;
        // In account mode the deposit happens before the row is written. A false return from a
        // failed write does not undo it.
        if (account != null) economy.deposit(account, cents);
        return write(kind, cents, cents, ref);
    }

    public synchronized boolean payFromTreasury(UUID player, long cents, String kind, String ref) {
        if (conn == null || cents <= 0 || player == null) return false;
        // Account mode needs the withdrawal to succeed. Internal mode needs the ledger balance to
        // cover the amount.
        if (account != null ? !economy.withdraw(account, cents) : balanceCents() < cents) return false;
        economy.deposit(player, cents);
        // The negative delta lowers the internal-ledger balance by the amount paid.
        return write(kind, cents, -cents, ref);
    }

    /** Money created into the treasury, as a "mint" row whose ref is the purpose, up to the outstanding cap. */
    public synchronized boolean mintToTreasury(long cents, String kind) {
        // Refused when the total would pass the cap. For example, 9,990,000 outstanding plus
        // 20,000 is 10,010,000, which exceeds 10,000,000.
        if (conn == null || !mintingEnabled || cents <= 0 || mintedOutstandingCents() + cents > maxOutstandingCents) return false;
        if (account != null) economy.deposit(account, cents);
        // The row kind is always "mint" and the caller's kind goes into ref.
        return write("mint", cents, cents, kind);
    }

    /**
     * Delta 0: these rows record loan activity for reporting without moving the ledger balance.
     */
    public synchronized void recordLoanPrincipalOutflow(long cents, String ref) { write("loan_principal_out", cents, 0L, ref); }
    public synchronized void recordLoanInterestIncome(long cents, String ref) { write("loan_interest", cents, 0L, ref); }
    public synchronized void recordLateFeeIncome(long cents, String ref) { write("loan_late_fee", cents, 0L, ref); }
    public synchronized void recordDefaultLoss(long cents, String ref) { write("loan_default_loss", cents, 0L, ref); }

    private long kindSince(String kind, long since) { return sum("SELECT COALESCE(SUM(cents),0) FROM ledger WHERE kind=? AND created_at>=?", kind, since); }
    private long sum(String sql, String kind, long since) {
        if (conn == null) return 0L;
        // A null kind binds no parameters, which is the form the balance query uses. An SQL error
        // reads as 0.
        try (PreparedStatement ps = conn.prepareStatement(sql)) { if (kind != null) { ps.setString(1, kind); ps.setLong(2, since); } try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0L; } }
        catch (SQLException e) { return 0L; }
    }
    private boolean write(String kind, long cents, long delta, String ref) {
        if (conn == null) return false;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO ledger(kind,cents,balance_delta,ref,created_at) VALUES(?,?,?,?,?)")) {
            // A null kind or ref is stored as an empty string to satisfy the NOT NULL columns.
            ps.setString(1, kind == null ? "" : kind); ps.setLong(2, cents); ps.setLong(3, delta); ps.setString(4, ref == null ? "" : ref); ps.setLong(5, System.currentTimeMillis());
            return ps.executeUpdate() == 1;
        } catch (SQLException e) { plugin.getLogger().warning("treasury ledger write failed: " + e.getMessage()); return false; }
    }

    /**
     * Closes only an open connection and ignores errors on close.
     */
    @Override public void close() { try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException ignored) {} }
}
