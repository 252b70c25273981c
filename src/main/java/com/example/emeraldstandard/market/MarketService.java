/*
 * A price-limit market for raw materials, stored in SQLite over one connection that init must open
 * before any other call. placeOrder checks limits, escrows the seller's items or the buyer's
 * money, inserts the order and calls match. match repeatedly takes the best opposite order and
 * hands each fill to settle. settle records the trade, pays the seller minus the fee, refunds
 * buyer overpayment, routes the fee, and gives or queues the items. A repeating task snapshots
 * mark prices into price_history, which feeds the smoothed price in quote.
 */
package com.example.emeraldstandard.market;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.market.pricing.PricingSettings;
import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.Items;
import com.example.emeraldstandard.util.TextUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Limit-order market per material in a SQLite file over one connection; every public method that touches it is
 * synchronized. A SELL escrows its items and a BUY its money until the order fills or is cancelled.
 */
public final class MarketService {
    /**
     * treasury is the account that receives market fees when treasury accounting is absent or
     * disabled.
     */
    private final Plugin plugin; private final EconomyService economy; private final FeePolicy fees; private final PricingSettings pricing; private final UUID treasury;
    /**
     * The minimum price is kept in cents, rounded from dollars: 0.015 dollars becomes 2 cents.
     */
    private final long minPriceCents; private final boolean tradeByMaterialOnly; private final int maxOpenOrders;
    /**
     * Optional collaborators wired after construction; each stays null until its setter runs, and
     * every use checks for null.
     */
    private CreditService credit; private CreditPolicyService creditPolicy; private AntiAbuseService antiAbuse; private TreasuryService treasuryAccounting;
    /**
     * Null until init runs; every query goes through this one connection under the instance lock.
     */
    private Connection conn;

    /**
     * Each field is null when there is no data. markCents is the bid–ask midpoint when both sides
     * exist and preferMid is set, otherwise the last trade price: bid 100 and ask 105 give (100 +
     * 105) / 2 = 102 with integer division.
     */
    public record Quote(Long bestBidCents, Long bestAskCents, Long lastTradeCents, Long markCents, Long smoothedCents) {}
    /** createdAt is epoch milliseconds; remaining is the quantity still open. */
    public record Order(long id, UUID player, Material material, Side side, long priceCents, int remaining, long createdAt) {}
    /** bucket is epoch seconds divided by the bucket length. */
    public record PricePoint(long bucket, long priceCents) {}

    public MarketService(Plugin plugin, EconomyService economy, FeePolicy fees, PricingSettings pricing, UUID treasury, double minPriceDollars, boolean tradeByMaterialOnly, int maxOpenOrders) {
        this.plugin = plugin; this.economy = economy; this.fees = fees; this.pricing = pricing; this.treasury = treasury;
        this.minPriceCents = Math.round(minPriceDollars * 100.0); this.tradeByMaterialOnly = tradeByMaterialOnly; this.maxOpenOrders = maxOpenOrders;
    }

    public void setCreditService(CreditService c) { credit = c; }
    public void setCreditPolicy(CreditPolicyService c) { creditPolicy = c; }
    public void setAntiAbuse(AntiAbuseService a) { antiAbuse = a; }
    public void setTreasuryAccounting(TreasuryService t) { treasuryAccounting = t; }

    /**
     * Creates the data folder and the four tables if absent; the book index covers the material,
     * side and open filter that matching and quotes use.
     */
    public synchronized void init() throws SQLException {
        File db = new File(plugin.getDataFolder(), "market.db"); db.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS orders (id INTEGER PRIMARY KEY AUTOINCREMENT, player TEXT NOT NULL, material TEXT NOT NULL, side TEXT NOT NULL, price_cents INTEGER NOT NULL, qty_remaining INTEGER NOT NULL, created_at INTEGER NOT NULL, open INTEGER NOT NULL DEFAULT 1);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_orders_book ON orders(material, side, open);");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS trades (id INTEGER PRIMARY KEY AUTOINCREMENT, material TEXT NOT NULL, price_cents INTEGER NOT NULL, qty INTEGER NOT NULL, buyer TEXT NOT NULL, seller TEXT NOT NULL, time INTEGER NOT NULL);");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS deliveries (id INTEGER PRIMARY KEY AUTOINCREMENT, player TEXT NOT NULL, material TEXT NOT NULL, qty INTEGER NOT NULL);");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS price_history (material TEXT NOT NULL, bucket INTEGER NOT NULL, price_cents INTEGER NOT NULL, PRIMARY KEY(material, bucket));");
        }
    }

    /**
     * Errors on close are ignored.
     */
    public synchronized void close() { try { if (conn != null) conn.close(); } catch (SQLException ignored) {} }

    /** The first snapshot comes one period after enabling. */
    public void startPricingTasks() {
        // Snapshots need both history and snapshots switched on; quote and smoothing still work
        // from existing history without them.
        if (!pricing.historyEnabled() || !pricing.snapshotsEnabled()) return;
        // Server ticks run at 20 per second, so 300 seconds is 6000 ticks. The task runs on the
        // server scheduler and snapshotPrices takes the instance lock.
        long ticks = pricing.snapshotEverySeconds() * 20L; plugin.getServer().getScheduler().runTaskTimer(plugin, this::snapshotPrices, ticks, ticks);
    }

    /**
     * Returns null on success or a message for the player. The checks run before any escrow is
     * taken, so a refusal leaves the player's items and money untouched.
     */
    public synchronized String placeOrder(Player p, Material mat, Side side, int qty, long priceCents) {
        UUID u = p.getUniqueId();
        if (qty <= 0) return "Quantity must be at least 1."; if (priceCents < minPriceCents) return "Price must be at least " + TextUtil.money(minPriceCents) + ".";
        // The open-order cap counts this player's open orders on both sides across all materials.
        if (openOrders(u).size() >= maxOpenOrders) return "You already have " + maxOpenOrders + " open orders.";
        // The order's full value, qty times price, is checked against the credit policy for buys
        // and sells alike.
        long total = qty * priceCents; if (creditPolicy != null) { String err = creditPolicy.checkOrder(u, total); if (err != null) return err; }
        // Only plain stacks (no item meta) are counted and taken, so named or enchanted items never enter the market.
        if (side == Side.SELL) { if (!Items.take(p, mat, qty)) return "You need " + qty + " " + mat + (tradeByMaterialOnly ? " without custom data (named or enchanted items can't be traded)." : "."); }
        else if (!economy.withdraw(u, total)) return "Not enough money: this order needs " + TextUtil.money(total) + ".";
        long id;
        // If the insert fails, release hands the escrow back, so a failed order costs the player
        // nothing.
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO orders(player,material,side,price_cents,qty_remaining,created_at,open) VALUES(?,?,?,?,?,?,1)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, u.toString()); ps.setString(2, mat.name()); ps.setString(3, side.name()); ps.setLong(4, priceCents); ps.setInt(5, qty); ps.setLong(6, System.currentTimeMillis()); ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) { rs.next(); id = rs.getLong(1); }
        } catch (SQLException e) { plugin.getLogger().warning("market order failed: " + e.getMessage()); release(p, side, mat, qty, priceCents); return "Failed to place the order."; }
        p.sendMessage(TextUtil.ok("Order #" + id + " placed: " + side + " " + qty + " " + mat + " at " + TextUtil.money(priceCents) + " each."));
        // Matching runs only after the order is stored and announced; if matching fails it is
        // logged, and the order stays in the book as inserted.
        try { match(id, u, mat, side, qty, priceCents); } catch (SQLException e) { plugin.getLogger().warning("market matching failed: " + e.getMessage()); }
        return null;
    }

    /**
     * Fills against the other side, best price first then oldest, at the resting order's price and never against the
     * placer's own orders. Whatever is left stays open.
     */
    private void match(long id, UUID u, Material mat, Side side, int qty, long limit) throws SQLException {
        // Each pass selects one best opposite order with the placer's own orders excluded. A BUY
        // takes the cheapest sell at or below its limit, a SELL takes the highest buy at or above
        // it, and ties go to the older order, then the lower id.
        boolean buy = side == Side.BUY;
        String sql = "SELECT * FROM orders WHERE open=1 AND material=? AND side=? AND player<>? AND price_cents" + (buy ? "<=? ORDER BY price_cents ASC" : ">=? ORDER BY price_cents DESC") + ", created_at, id LIMIT 1";
        while (qty > 0) {
            Order o;
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, mat.name()); ps.setString(2, (buy ? Side.SELL : Side.BUY).name()); ps.setString(3, u.toString()); ps.setLong(4, limit);
                try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) break; o = map(rs); }
            }
            // Fills the smaller of what is left and what the resting order has; the resting order
            // closes when it reaches zero.
            int q = Math.min(qty, o.remaining()); qty -= q; setRemaining(o.id(), o.remaining() - q);
            // The buyerLimit passed is what the buyer escrowed per unit. A placing buyer escrowed
            // at its own limit, while a resting buyer escrowed at its own price, which equals the
            // fill price, so its refund is 0.
            settle(mat, q, o.priceCents(), buy ? u : o.player(), buy ? o.player() : u, buy ? limit : o.priceCents());
        }
        // Whatever is left stays open; at zero setRemaining closes the order.
        setRemaining(id, qty);
    }

    /** buyerLimit above the trade price means the buyer escrowed more than the fill costs: the difference goes back. */
    private void settle(Material mat, int q, long px, UUID buyer, UUID seller, long buyerLimit) throws SQLException {
        // Example with a 2% fee: a buy limit of 120 filled 5 at 100 gives gross 500, fee 10, the
        // seller gets 490 and the buyer gets back (120 − 100) × 5 = 100.
        long gross = q * px, fee = fees.marketFeeCents(gross), refund = (buyerLimit - px) * q, tradeId;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO trades(material,price_cents,qty,buyer,seller,time) VALUES(?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, mat.name()); ps.setLong(2, px); ps.setInt(3, q); ps.setString(4, buyer.toString()); ps.setString(5, seller.toString()); ps.setLong(6, System.currentTimeMillis()); ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) { rs.next(); tradeId = rs.getLong(1); }
        }
        economy.deposit(seller, gross - fee); if (refund > 0) economy.deposit(buyer, refund);
        // The fee goes to treasury accounting tagged with the trade id when that service is
        // enabled, otherwise to the treasury account if one is set; with neither, it is not
        // deposited anywhere.
        if (fee > 0) { if (treasuryAccounting != null && treasuryAccounting.isEnabled()) treasuryAccounting.creditTreasury(fee, "market_fee", "trade:" + tradeId); else if (treasury != null) economy.deposit(treasury, fee); }
        Player bp = Bukkit.getPlayer(buyer), sp = Bukkit.getPlayer(seller);
        // An offline buyer gets a deliveries row, which deliverPending hands out when they next
        // join.
        if (bp != null) give(bp, mat, q); else try (PreparedStatement ps = conn.prepareStatement("INSERT INTO deliveries(player,material,qty) VALUES(?,?,?)")) { ps.setString(1, buyer.toString()); ps.setString(2, mat.name()); ps.setInt(3, q); ps.executeUpdate(); }
        // Each fill raises both sides' credit score by 1, so one order that fills in three parts
        // counts three times.
        if (credit != null) { credit.adjustScore(buyer, 1, "market_trade", null); credit.adjustScore(seller, 1, "market_trade", null); }
        if (antiAbuse != null) antiAbuse.recordTrade(buyer, seller);
        if (bp != null) bp.sendMessage(TextUtil.ok("Bought " + q + " " + mat + " at " + TextUtil.money(px) + " for " + TextUtil.money(gross) + (refund > 0 ? " (refunded " + TextUtil.money(refund) + ")." : ".")));
        if (sp != null) sp.sendMessage(TextUtil.ok("Sold " + q + " " + mat + " at " + TextUtil.money(px) + ": +" + TextUtil.money(gross - fee) + " after a " + TextUtil.money(fee) + " fee."));
    }

    public synchronized String cancelOrder(Player p, long orderId) {
        // Only the caller's own open orders can be cancelled.
        List<Order> l = orders("SELECT * FROM orders WHERE open=1 AND id=? AND player=?", orderId, p.getUniqueId().toString());
        if (l.isEmpty()) return "You have no open order #" + orderId + "."; Order o = l.get(0);
        // The order is closed before its escrow is returned; if the update fails, nothing is
        // returned and the order stays open.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE orders SET open=0 WHERE id=?")) { ps.setLong(1, orderId); ps.executeUpdate(); } catch (SQLException e) { return "Failed to cancel the order."; }
        release(p, o.side(), o.material(), o.remaining(), o.priceCents());
        // A cancelled BUY returns the unfilled quantity times its price, matching what is still
        // escrowed for it.
        p.sendMessage(TextUtil.ok("Order #" + orderId + " cancelled; returned " + (o.side() == Side.SELL ? o.remaining() + " " + o.material() : TextUtil.money(o.remaining() * o.priceCents())) + "."));
        return null;
    }

    public synchronized List<Order> openOrders(UUID player) { return orders("SELECT * FROM orders WHERE open=1 AND player=? ORDER BY created_at, id", player.toString()); }

    public synchronized List<Order> book(Material mat, Side side) {
        // Bids are listed highest first and asks lowest first, the same order in which match takes
        // them.
        return orders("SELECT * FROM orders WHERE open=1 AND material=? AND side=? ORDER BY price_cents " + (side == Side.BUY ? "DESC" : "ASC") + ", created_at, id", mat.name(), side.name());
    }

    /**
     * COUNT always returns a row, so 0 here also covers a query error.
     */
    public synchronized int orderBookCount(Material mat, Side side) { Long n = scalar("SELECT COUNT(*) FROM orders WHERE open=1 AND material=? AND side=?", mat.name(), side.name()); return n == null ? 0 : n.intValue(); }

    public synchronized Quote quote(Material mat) {
        Long bid = scalar("SELECT MAX(price_cents) FROM orders WHERE open=1 AND material=? AND side='BUY'", mat.name());
        Long ask = scalar("SELECT MIN(price_cents) FROM orders WHERE open=1 AND material=? AND side='SELL'", mat.name());
        // The last trade is the newest by time, with the id breaking ties within the same
        // millisecond.
        Long last = scalar("SELECT price_cents FROM trades WHERE material=? ORDER BY time DESC, id DESC LIMIT 1", mat.name());
        return new Quote(bid, ask, last, bid != null && ask != null && pricing.preferMid() ? Long.valueOf((bid + ask) / 2) : last, smoothed(mat));
    }

    /** EMA (alpha 2/(n+1), seeded with the oldest point) or SMA over the last n history buckets. */
    private Long smoothed(Material mat) {
        // Needs history enabled and at least one stored point; otherwise there is no smoothed
        // price.
        if (!pricing.historyEnabled() || !pricing.smoothingEnabled()) return null;
        List<PricePoint> h = history(mat); if (h.isEmpty()) return null;
        boolean ema = pricing.smoothingType() == PricingSettings.SmoothingType.EMA; int n = ema ? pricing.emaWindow() : pricing.smaWindow();
        // The window is the newest n points. For EMA, alpha = 2 / (n + 1) and v starts at the
        // oldest point in the window.
        List<PricePoint> w = h.subList(Math.max(0, h.size() - n), h.size()); double alpha = 2.0 / (n + 1), v = w.get(0).priceCents(), sum = 0;
        // EMA with n = 3 (alpha 0.5) over 100, 110, 120: v goes 100, 105, 112.5, and the result
        // rounds to 113. SMA over the same points is 330 / 3 = 110.
        for (PricePoint pt : w) { sum += pt.priceCents(); v = alpha * pt.priceCents() + (1 - alpha) * v; }
        return Math.round(ema ? v : sum / w.size());
    }

    /**
     * Points come oldest first; a query error yields an empty list.
     */
    public synchronized List<PricePoint> history(Material mat) {
        List<PricePoint> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT bucket, price_cents FROM price_history WHERE material=? ORDER BY bucket")) {
            ps.setString(1, mat.name()); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(new PricePoint(rs.getLong(1), rs.getLong(2))); }
        } catch (SQLException ignored) {}
        return out;
    }

    /** Writes the mark of every material with trades or open orders into the current bucket and prunes past retention. */
    public synchronized void snapshotPrices() {
        if (!pricing.historyEnabled()) return;
        // The bucket is epoch seconds divided by bucketSeconds, so every snapshot within one
        // bucket writes to the same row.
        long bucket = System.currentTimeMillis() / 1000L / pricing.bucketSeconds(); List<Material> mats = new ArrayList<>();
        // Covers every material that ever traded plus those with open orders, so a material with
        // neither gets no point.
        try (PreparedStatement ps = conn.prepareStatement("SELECT material FROM trades UNION SELECT material FROM orders WHERE open=1"); ResultSet rs = ps.executeQuery()) { while (rs.next()) mats.add(Material.valueOf(rs.getString(1))); }
        catch (SQLException e) { return; }
        for (Material m : mats) {
            // A material with no mark, meaning no trades and no two-sided book or preferMid off,
            // is skipped for this bucket.
            Long mark = quote(m).markCents(); if (mark == null) continue;
            // INSERT OR REPLACE keeps only the latest snapshot in each bucket.
            try (PreparedStatement ps = conn.prepareStatement("INSERT OR REPLACE INTO price_history(material,bucket,price_cents) VALUES(?,?,?)")) { ps.setString(1, m.name()); ps.setLong(2, bucket); ps.setLong(3, mark); ps.executeUpdate(); } catch (SQLException ignored) {}
        }
        // Keeps exactly retentionBuckets buckets: with 168, buckets up to bucket − 168 are deleted
        // and bucket − 167 through the current bucket remain.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM price_history WHERE bucket<=?")) { ps.setLong(1, bucket - pricing.retentionBuckets()); ps.executeUpdate(); } catch (SQLException ignored) {}
    }

    /**
     * Gives every queued delivery in insertion order, then deletes all of this player's rows. If
     * the read fails, it returns before the delete, so the rows wait for the next join.
     */
    public synchronized void deliverPending(Player p) {
        String u = p.getUniqueId().toString();
        try (PreparedStatement ps = conn.prepareStatement("SELECT material, qty FROM deliveries WHERE player=? ORDER BY id")) {
            ps.setString(1, u);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { Material m = Material.valueOf(rs.getString(1)); give(p, m, rs.getInt(2)); p.sendMessage(TextUtil.ok("Market delivery: " + rs.getInt(2) + " " + m + " bought while you were away.")); } }
        } catch (SQLException e) { return; }
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM deliveries WHERE player=?")) { ps.setString(1, u); ps.executeUpdate(); } catch (SQLException ignored) {}
    }

    /** Returns an order's escrow: the items of a SELL, the money of a BUY. */
    private void release(Player p, Side side, Material mat, int qty, long priceCents) { if (side == Side.SELL) give(p, mat, qty); else economy.deposit(p.getUniqueId(), qty * priceCents); }
    /**
     * Splits the quantity into stacks no larger than the material's maximum, so 100 of a 64-stack
     * item arrive as 64 and 36; the floor of 1 keeps the loop from stalling on a zero stack size.
     */
    private static void give(Player p, Material mat, int n) { for (int max = Math.max(1, mat.getMaxStackSize()); n > 0; n -= max) Items.give(p, new ItemStack(mat, Math.min(n, max))); }
    /**
     * The open flag follows the quantity, so any order left with 0 leaves the book.
     */
    private void setRemaining(long id, int rem) throws SQLException { try (PreparedStatement ps = conn.prepareStatement("UPDATE orders SET qty_remaining=?, open=? WHERE id=?")) { ps.setInt(1, rem); ps.setInt(2, rem > 0 ? 1 : 0); ps.setLong(3, id); ps.executeUpdate(); } }
    /**
     * Binds the arguments positionally; a query error gives an empty list.
     */
    private List<Order> orders(String sql, Object... args) {
        List<Order> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) { for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(map(rs)); } } catch (SQLException ignored) {}
        return out;
    }
    /**
     * Returns null for no row, for an SQL NULL such as MAX over no open orders, and for a query
     * error.
     */
    private Long scalar(String sql, Object... args) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) { for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]); try (ResultSet rs = ps.executeQuery()) { if (rs.next()) { long v = rs.getLong(1); return rs.wasNull() ? null : v; } } } catch (SQLException ignored) {}
        return null;
    }
    /**
     * Reads by column name, so it needs a SELECT * over orders.
     */
    private static Order map(ResultSet rs) throws SQLException {
        return new Order(rs.getLong("id"), UUID.fromString(rs.getString("player")), Material.valueOf(rs.getString("material")), Side.valueOf(rs.getString("side")), rs.getLong("price_cents"), rs.getInt("qty_remaining"), rs.getLong("created_at"));
    }
}
