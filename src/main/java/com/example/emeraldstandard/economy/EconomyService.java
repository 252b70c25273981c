/*
 * Keeps one row per account UUID in SQLite with the balance in cents and the time interest was
 * last paid. Public operations synchronize on the instance and create the account on first use
 * through ensure. Interest is paid lazily: applyInterest credits whole compound periods since
 * last_interest_at and advances that time by exactly those periods, so leftover time carries into
 * the next call. The bank operations convert between balance and inventory items, emeralds at
 * emeraldPriceCents and banknotes through MoneyItem. init must run before any other call.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.Items;
import com.example.emeraldstandard.util.TextUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Player (and company) accounts in economy.db over one connection; balances in cents, interest
 * times in epoch milliseconds. Also the bank's moves of emeralds and banknotes.
 */
public final class EconomyService {
    private final Plugin plugin; private final MoneyItem moneyItem; private final long fixedEmeraldPriceCents; private final InterestSettings interest;
    private DynamicEmeraldRateService rateProvider;
    private Connection conn;

    public EconomyService(Plugin plugin, MoneyItem moneyItem, long emeraldPriceCents, InterestSettings interest) {
        this.plugin = plugin; this.moneyItem = moneyItem; this.fixedEmeraldPriceCents = emeraldPriceCents; this.interest = interest;
    }

    public void init() throws SQLException {
        File db = new File(plugin.getDataFolder(), "economy.db"); db.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            // Write-ahead logging lets SQLite readers proceed while a write is in progress.
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS accounts (uuid TEXT PRIMARY KEY, balance_cents INTEGER NOT NULL DEFAULT 0, last_interest_at INTEGER NOT NULL);");
        }
        // Interest off: every clock at 0 (not earning). Interest on: the stopped clocks start now.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE accounts SET last_interest_at=? WHERE last_interest_at=0 OR ?=0")) {
            // Binding the same value twice makes the WHERE match every row when the clock is 0;
            // when interest is on, only rows stopped at 0 restart, so running accounts keep their
            // accrued time.
            long clock = interestClockStart(); ps.setLong(1, clock); ps.setLong(2, clock); ps.executeUpdate();
        }
    }

    /**
     * Synchronized so that closing waits for any operation already holding the lock.
     */
    public synchronized void close() { try { if (conn != null) conn.close(); } catch (SQLException ignored) {} }

    public MoneyItem moneyItem() { return moneyItem; }
    public void setEmeraldRateProvider(DynamicEmeraldRateService provider) { this.rateProvider = provider; }
    /**
     * The provider is consulted on each call, so dynamic rate changes take effect immediately.
     */
    public long emeraldPriceCents() { return rateProvider != null ? rateProvider.currentEmeraldPriceCents() : fixedEmeraldPriceCents; }

    private long interestClockStart() { return interest.enabled() ? System.currentTimeMillis() : 0L; }

    /** A new account starts at 0 with its interest clock at the creation time (0 while interest is off). */
    public synchronized void ensure(UUID id) {
        // INSERT OR IGNORE leaves an existing account untouched, which is why ensure can precede
        // every read and write.
        try (PreparedStatement ps = conn.prepareStatement("INSERT OR IGNORE INTO accounts(uuid,balance_cents,last_interest_at) VALUES(?,0,?)")) {
            ps.setString(1, id.toString()); ps.setLong(2, interestClockStart()); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("economy ensure failed: " + e.getMessage()); }
    }

    public synchronized long getBalanceCents(UUID id) {
        ensure(id);
        try (PreparedStatement ps = conn.prepareStatement("SELECT balance_cents FROM accounts WHERE uuid=?")) {
            // A missing row or a SQL error reads as a zero balance.
            ps.setString(1, id.toString()); try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0L; }
        } catch (SQLException e) { return 0L; }
    }

    /**
     * Non-positive amounts are ignored, and the interest clock moves by 0 ms.
     */
    public synchronized void deposit(UUID id, long cents) { if (cents > 0) update(id, cents, 0L); }

    /** False (nothing taken) when the balance is short. */
    public synchronized boolean withdraw(UUID id, long cents) {
        if (cents < 0) return false; ensure(id);
        // The check and the subtraction happen in one statement, so zero updated rows means the
        // balance was short; withdrawing 0 cents succeeds.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE accounts SET balance_cents=balance_cents-? WHERE uuid=? AND balance_cents>=?")) {
            ps.setLong(1, cents); ps.setString(2, id.toString()); ps.setLong(3, cents); return ps.executeUpdate() == 1;
        } catch (SQLException e) { return false; }
    }

    /**
     * Pays interest for each whole compound period since the last interest time, which moves on by
     * those periods. Only a balance above the minimum earns, and on at most the maximum (when >= 0).
     */
    public synchronized void applyInterest(UUID id) {
        // When interest is off, the interest clock is not touched either.
        if (!interest.enabled() || interest.apyPercent() <= 0 || interest.compoundPeriodSeconds() <= 0) return;
        ensure(id); long periodMs = interest.compoundPeriodSeconds() * 1000L, bal, last;
        try (PreparedStatement ps = conn.prepareStatement("SELECT balance_cents,last_interest_at FROM accounts WHERE uuid=?")) {
            ps.setString(1, id.toString()); try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) return; bal = rs.getLong(1); last = rs.getLong(2); }
        } catch (SQLException e) { return; }
        // With a 3600 s period and 2.5 h elapsed, n = 2 and the clock moves 2 h, leaving 0.5 h for
        // the next call.
        long n = (System.currentTimeMillis() - last) / periodMs; if (n <= 0) return;
        // With a minimum of 100000 and a maximum of 1000000, a balance of 50000 earns on 0 (the
        // clock still advances) and 2000000 earns on 1000000; a negative maximum means no cap.
        long base = bal <= interest.minBalanceCents() ? 0L : interest.maxBalanceCents() >= 0 ? Math.min(bal, interest.maxBalanceCents()) : bal;
        // The period rate scales APY by the period over a 365-day year: 5 % with daily periods
        // gives about 0.000137, so 100000 cents for one period earns round(13.7) = 14 cents.
        double rate = interest.apyPercent() / 100.0 * interest.compoundPeriodSeconds() / 31536000.0;
        update(id, Math.round(base * (Math.pow(1.0 + rate, n) - 1.0)), n * periodMs);
    }

    /**
     * Adds to the balance and the interest clock together; it takes no lock of its own and relies
     * on its synchronized callers.
     */
    private void update(UUID id, long addCents, long addMs) {
        ensure(id);
        try (PreparedStatement ps = conn.prepareStatement("UPDATE accounts SET balance_cents=balance_cents+?, last_interest_at=last_interest_at+? WHERE uuid=?")) {
            ps.setLong(1, addCents); ps.setLong(2, addMs); ps.setString(3, id.toString()); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("economy update failed: " + e.getMessage()); }
    }

    public synchronized String depositEmeralds(Player p, int n) {
        if (n <= 0) return "Amount must be a positive number of emeralds.";
        // Emeralds are taken before the balance is credited, so a failed take leaves the balance
        // unchanged.
        if (!Items.take(p, Material.EMERALD, n)) return "You don't have " + n + " emeralds.";
        // The product is computed as a long; 10 emeralds at 1500 cents credit 15000 cents.
        deposit(p.getUniqueId(), n * emeraldPriceCents()); return null;
    }

    public synchronized String withdrawEmeralds(Player p, int n) {
        if (n <= 0) return "Amount must be a positive number of emeralds.";
        long cost = n * emeraldPriceCents();
        // The balance is debited before any items are handed out, and nothing is given on failure.
        if (!withdraw(p.getUniqueId(), cost)) return n + " emeralds cost " + TextUtil.money(cost) + "; not enough balance.";
        // Emeralds are handed out in stacks of at most 64; 150 becomes 64, 64 and 22.
        for (int left = n; left > 0; left -= 64) Items.give(p, new ItemStack(Material.EMERALD, Math.min(64, left)));
        return null;
    }

    public synchronized String withdrawNote(Player p, long cents) {
        if (cents <= 0) return "Enter a dollar amount like 12.50.";
        if (!withdraw(p.getUniqueId(), cents)) return "Not enough balance for a " + TextUtil.money(cents) + " note.";
        // The note is created only after the withdrawal succeeded.
        Items.give(p, moneyItem.create(cents)); return null;
    }

    /** Deposits every banknote in the inventory; returns the cents deposited (0 when none). */
    public synchronized long cashNotes(Player p) {
        PlayerInventory inv = p.getInventory(); long total = 0L;
        for (int i = 0; i < inv.getSize(); i++) {
            // Slots whose note value is not positive are left in place.
            ItemStack it = inv.getItem(i); long v = moneyItem.valueOf(it);
            // A stack counts its value once per item, so 3 notes of 500 cents add 1500, and the
            // slot is emptied.
            if (v > 0) { total += v * it.getAmount(); inv.setItem(i, null); }
        }
        // A total of 0 changes nothing, because deposit ignores non-positive amounts.
        deposit(p.getUniqueId(), total); return total;
    }
}
