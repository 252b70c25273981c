/*
 * Records trades between two distinct players in a SQLite table and flags both players when the
 * same pair trades too often within a sliding time window. recordTrade puts the pair in a fixed
 * order and deletes rows older than the window. It then inserts the new trade and counts the
 * pair's remaining rows. When that count reaches pairTradeLimit, it calls CreditService.setFlag
 * for each player with an expiry one window from now. init must run before recordTrade because it
 * opens the connection and creates the table, and close releases the connection.
 */
package com.example.emeraldstandard.abuse;

import com.example.emeraldstandard.credit.CreditService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Trades between two players kept in abuse.db. When one pair reaches pairTradeLimit trades within
 * the window, both players are flagged WASH_TRADING until the window has passed again.
 */
public final class AntiAbuseService implements AutoCloseable {
    private static final String WASH_TRADING = "WASH_TRADING";
    private final Plugin plugin; private final CreditService credit; private final int pairTradeLimit; private final long windowMillis;
    private Connection conn;

    public AntiAbuseService(Plugin plugin, CreditService credit, FileConfiguration cfg) {
        this.plugin = plugin; this.credit = credit;
        // Values below 1 are raised to 1, so a zero or negative setting flags a pair on its first
        // trade.
        this.pairTradeLimit = Math.max(1, cfg.getInt("antiAbuse.pairTradeLimit", 5));
        // Hours become milliseconds and are at least 1 hour; the default 24 gives 86,400,000 ms.
        this.windowMillis = Math.max(1L, cfg.getLong("antiAbuse.windowHours", 24)) * 3600000L;
    }

    public void init() throws SQLException {
        // mkdirs creates the plug-in data folder on first run so the SQLite file can be opened.
        File db = new File(plugin.getDataFolder(), "abuse.db"); db.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS pair_trades (id INTEGER PRIMARY KEY AUTOINCREMENT, a TEXT NOT NULL, b TEXT NOT NULL, created_at INTEGER NOT NULL);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pair_trades_pair_ts ON pair_trades(a, b, created_at);");
        }
    }

    /** The pair is stored in a fixed order, so (a, b) and (b, a) count together. */
    public synchronized void recordTrade(UUID a, UUID b) {
        // Null players and trades with oneself are dropped before anything is stored.
        if (a == null || b == null || a.equals(b)) return;
        // Whichever UUID string sorts first goes in column a, so a trade from either side lands on
        // the same pair key.
        String x = a.toString(), y = b.toString(); if (x.compareTo(y) > 0) { String t = x; x = y; y = t; }
        long now = System.currentTimeMillis(), count = 0;
        try (PreparedStatement del = conn.prepareStatement("DELETE FROM pair_trades WHERE created_at<=?");
             PreparedStatement ins = conn.prepareStatement("INSERT INTO pair_trades(a, b, created_at) VALUES(?,?,?)");
             PreparedStatement cnt = conn.prepareStatement("SELECT COUNT(*) FROM pair_trades WHERE a=? AND b=?")) {
            // The prune covers every pair, not just this one, and runs before the count so it only
            // sees trades newer than now minus the window; with a 24 h window, a trade from 25 h
            // ago is removed first.
            del.setLong(1, now - windowMillis); del.executeUpdate();
            ins.setString(1, x); ins.setString(2, y); ins.setLong(3, now); ins.executeUpdate();
            cnt.setString(1, x); cnt.setString(2, y);
            // The count includes the trade just inserted, so with a limit of 5 the fifth trade in
            // the window is the one that flags.
            try (ResultSet rs = cnt.executeQuery()) { if (rs.next()) count = rs.getLong(1); }
        } catch (SQLException e) { plugin.getLogger().warning("abuse trade: " + e.getMessage()); return; }
        // A SQL failure has already returned above, so no flag is set then; every trade at or past
        // the limit sets the flags again, moving the expiry to a fresh window from now.
        if (count < pairTradeLimit) return;
        Map<String, Long> metrics = Map.of("pairTrades", count);
        // The flags go to the original a and b rather than the sorted strings, and both get the
        // same expiry and metrics map.
        credit.setFlag(a, WASH_TRADING, now + windowMillis, metrics);
        credit.setFlag(b, WASH_TRADING, now + windowMillis, metrics);
    }

    /**
     * Calling close before init does nothing because conn is still null, and errors while closing
     * are discarded.
     */
    @Override public void close() { try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException ignored) {} }
}
