/*
 * Keeps, per player, a credit score, a log of applied score changes, one row per UTC day the
 * player was active, and expiring flags, each in its own SQLite table. summary derives the tier
 * from fixed floors, a 7-day trend summed from the log, and progress toward the next tier.
 * adjustScore is the only method that writes scores, and it logs the change actually applied after
 * clamping. setFlag writes flags that flags() returns while their expiry lies in the future, and
 * an active flag blocks positive adjustments. Public methods synchronize on the instance to share
 * the one connection, and init must run first.
 */
package com.example.emeraldstandard.credit;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Credit scores, their change log, active days and abuse flags in credit.db over one connection.
 * Positive changes are scaled by maturity (at least 1) and ignored while a flag is active;
 * negative changes apply in full; the score stays within min and max.
 */
public final class CreditService implements AutoCloseable {
    public record Summary(int score, String tier, int trend7d, int activeDays, double maturityMultiplier, String nextTierLabel, double nextTierProgressPct) {}
    public record FlagSnapshot(List<String> activeFlags, Map<String, Long> metrics) {}

    private static final String[] TIERS = {"POOR", "FAIR", "GOOD", "VERY_GOOD", "EXCELLENT"};
    /**
     * Parallel to TIERS: 600–799 is GOOD and 1000 or more is EXCELLENT; FLOORS[0] is never read,
     * because summary starts the POOR band at minScore capped at 399.
     */
    private static final int[] FLOORS = {0, 400, 600, 800, 1000};
    private final Plugin plugin; private final int startScore, minScore, maxScore, fullAfterDays;
    private Connection conn;

    public CreditService(Plugin plugin, FileConfiguration cfg) {
        this.plugin = plugin;
        this.startScore = cfg.getInt("credit.startScore", 500);
        this.minScore = cfg.getInt("credit.minScore", 0);
        // maxScore is raised to minScore when configured lower, so the clamp in adjustScore cannot
        // invert.
        this.maxScore = Math.max(minScore, cfg.getInt("credit.maxScore", 1200));
        // Kept at least 1 so that maturity never divides by zero.
        this.fullAfterDays = Math.max(1, cfg.getInt("credit.maturity.fullAfterActiveDays", 30));
    }

    public void init() throws SQLException {
        File db = new File(plugin.getDataFolder(), "credit.db"); db.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS credit_scores (uuid TEXT PRIMARY KEY, score INTEGER NOT NULL);");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS credit_events (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, delta INTEGER NOT NULL, reason TEXT NOT NULL, detail TEXT, created_at INTEGER NOT NULL);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_credit_events_uuid_ts ON credit_events(uuid, created_at);");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS credit_days (uuid TEXT NOT NULL, day TEXT NOT NULL, PRIMARY KEY (uuid, day));");
            // metrics is "key=value;key=value".
            st.executeUpdate("CREATE TABLE IF NOT EXISTS credit_flags (uuid TEXT NOT NULL, flag TEXT NOT NULL, until_at INTEGER NOT NULL, metrics TEXT NOT NULL DEFAULT '', PRIMARY KEY (uuid, flag));");
        }
    }

    public synchronized Summary summary(UUID u) {
        // The loop after this advances t while the score reaches the next floor; a score of 650
        // passes 400 and 600 but not 800, giving t = 2, which is GOOD.
        int score = score(u), days = activeDays(u), t = 0, last = TIERS.length - 1;
        while (t < last && score >= FLOORS[t + 1]) t++;
        // Sums the logged deltas of the last 7 days (7 × 86,400,000 ms), giving 0 when there are
        // none.
        int trend = (int) one("SELECT COALESCE(SUM(delta),0) FROM credit_events WHERE uuid=? AND created_at>=?", 0, u.toString(), System.currentTimeMillis() - 7L * 86400000L);
        // Progress runs from the band's floor (the minimum score for POOR) to the next tier's floor.
        int low = t == 0 ? Math.min(minScore, FLOORS[1] - 1) : FLOORS[t];
        // For a score of 650 in GOOD this gives (650 − 600) × 100 / (800 − 600) = 25.0; for POOR
        // with minScore 0, a score of 200 gives 50.0. The result is clamped to 0–100, and
        // EXCELLENT always reports 100.
        double pct = t == last ? 100.0 : Math.max(0, Math.min(100.0, (score - low) * 100.0 / (FLOORS[t + 1] - low)));
        // The next-tier label reads like "VERY_GOOD (800)", or "MAX" at the top tier.
        return new Summary(score, TIERS[t], trend, days, maturity(days), t == last ? "MAX" : TIERS[t + 1] + " (" + FLOORS[t + 1] + ")", pct);
    }

    public synchronized FlagSnapshot flags(UUID u) {
        List<String> active = new ArrayList<>(); Map<String, Long> metrics = new LinkedHashMap<>();
        // Only flags whose expiry is strictly after now are returned, sorted by flag name.
        try (PreparedStatement ps = conn.prepareStatement("SELECT flag, metrics FROM credit_flags WHERE uuid=? AND until_at>? ORDER BY flag")) {
            ps.setString(1, u.toString()); ps.setLong(2, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    active.add(rs.getString(1));
                    // The metrics of all active flags go into one map, so a key repeated in a
                    // later flag overwrites the earlier one; an empty metrics string yields one
                    // piece with no '=', which is skipped.
                    for (String kv : rs.getString(2).split(";")) { int i = kv.indexOf('='); if (i > 0) metrics.put(kv.substring(0, i), Long.parseLong(kv.substring(i + 1))); }
                }
            }
        } catch (SQLException e) { plugin.getLogger().warning("credit flags: " + e.getMessage()); }
        // After a query error the lists hold whatever was read so far, possibly nothing, which
        // callers treat as no active flag.
        return new FlagSnapshot(active, metrics);
    }

    public synchronized void adjustScore(UUID u, int delta, String reason, String detail) {
        // A zero change writes nothing, not even a log row.
        if (delta == 0) return;
        if (delta > 0) {
            // While any flag is active, a gain is dropped entirely and is not logged.
            if (!flags(u).activeFlags().isEmpty()) return;
            // With 6 of 30 active days the maturity is 0.5 + 0.5 × 0.2 = 0.6, so +10 becomes +6; a
            // gain never shrinks below 1.
            delta = Math.max(1, (int) Math.round(delta * maturity(activeDays(u))));
        }
        // A player with no row starts from startScore; for example, 1190 + 30 with a maximum of
        // 1200 becomes 1200.
        int old = score(u); int now = Math.max(minScore, Math.min(maxScore, old + delta));
        try (PreparedStatement up = conn.prepareStatement("INSERT OR REPLACE INTO credit_scores(uuid, score) VALUES(?,?)");
             PreparedStatement ev = conn.prepareStatement("INSERT INTO credit_events(uuid, delta, reason, detail, created_at) VALUES(?,?,?,?,?)")) {
            // The insert-or-replace on the uuid key creates the row on the first change and
            // overwrites it afterwards.
            up.setString(1, u.toString()); up.setInt(2, now); up.executeUpdate();
            // The logged delta is the change after clamping (10 in the example above), so a change
            // fully absorbed by the clamp logs 0.
            ev.setString(1, u.toString()); ev.setInt(2, now - old); ev.setString(3, reason); ev.setString(4, detail); ev.setLong(5, System.currentTimeMillis()); ev.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("credit adjust: " + e.getMessage()); }
    }

    public synchronized void recordActivity(UUID u) {
        try (PreparedStatement ps = conn.prepareStatement("INSERT OR IGNORE INTO credit_days(uuid, day) VALUES(?,?)")) {
            // The day key is the UTC date in ISO form; a second join on the same day hits the
            // primary key and is ignored, so activeDays counts distinct days.
            ps.setString(1, u.toString()); ps.setString(2, LocalDate.now(ZoneOffset.UTC).toString()); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("credit activity: " + e.getMessage()); }
    }

    public synchronized void setFlag(UUID u, String flag, long untilMillis, Map<String, Long> metrics) {
        StringBuilder sb = new StringBuilder();
        // Metrics are serialized as key=value pairs joined by ';' in the map's iteration order; a
        // null map stores an empty string.
        if (metrics != null) for (Map.Entry<String, Long> e : metrics.entrySet()) sb.append(sb.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
        // Replacing on (uuid, flag) means setting the same flag again overwrites its expiry and
        // metrics rather than adding a row.
        try (PreparedStatement ps = conn.prepareStatement("INSERT OR REPLACE INTO credit_flags(uuid, flag, until_at, metrics) VALUES(?,?,?,?)")) {
            ps.setString(1, u.toString()); ps.setString(2, flag); ps.setLong(3, untilMillis); ps.setString(4, sb.toString()); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("credit flag: " + e.getMessage()); }
    }

    /**
     * Rises from 0.5 with no active days to 1.0 at fullAfterDays and stays there; 15 of 30 days
     * gives 0.75.
     */
    private double maturity(int activeDays) { return 0.5 + 0.5 * Math.min(1.0, (double) activeDays / fullAfterDays); }
    private int activeDays(UUID u) { return (int) one("SELECT COUNT(*) FROM credit_days WHERE uuid=?", 0, u.toString()); }
    /**
     * A player with no stored row reads as startScore, which is also the base for their first
     * adjustment.
     */
    private int score(UUID u) { return (int) one("SELECT score FROM credit_scores WHERE uuid=?", startScore, u.toString()); }
    /** The first column of the first row, or fallback when there is none. */
    private long one(String sql, long fallback, Object... params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // Parameters are bound in order to the ? placeholders, starting at index 1.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getLong(1); }
        } catch (SQLException e) { plugin.getLogger().warning("credit query: " + e.getMessage()); }
        // Reached both when no row matches and after a logged SQL error.
        return fallback;
    }

    /**
     * Calling close before init does nothing because conn is still null, and errors while closing
     * are discarded.
     */
    @Override public void close() { try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException ignored) {} }
}
