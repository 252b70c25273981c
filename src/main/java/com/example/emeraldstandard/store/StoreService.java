/*
 * Stores player listings in SQLite. list moves the main-hand stack into a row, buy and remove
 * delete a row and hand its item to the player, and listings/listingsOf read rows back. init must
 * run before any other call, since every query uses the connection it opens. The player-facing
 * actions return null on success or a message for the player. buy moves money in a fixed order:
 * take from the buyer, delete the row, then pay tax and seller, refunding the buyer if the delete
 * removed no row. Collaborators set after construction add credit checks, score changes, trade
 * records and treasury accounting when present.
 */
package com.example.emeraldstandard.store;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.ItemStackSerde;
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
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Player listings in store.db over one connection; every public method is synchronized, so a
 * listing can only be bought or removed once.
 */
public final class StoreService {
    /**
     * Checked only when blockIllegal is true.
     */
    private static final Set<Material> ILLEGAL = Set.of(Material.BEDROCK, Material.BARRIER, Material.COMMAND_BLOCK, Material.SPAWNER);
    private final Plugin plugin; private final EconomyService economy; private final FeePolicy fees; private final UUID treasury;
    private final boolean enabled; private final int maxListings; private final boolean blockIllegal;
    /**
     * Set through the setters after construction. Each is null-checked before use, so any can stay
     * unset.
     */
    private CreditService credit; private CreditPolicyService creditPolicy; private AntiAbuseService antiAbuse; private TreasuryService treasuryAccounting;
    private Connection conn;

    public record Listing(long id, UUID seller, ItemStack item, long priceCents, long createdAt) {}

    public StoreService(Plugin plugin, EconomyService economy, FeePolicy fees, UUID treasury, boolean enabled, int maxListingsPerPlayer, boolean blockIllegalItems) {
        this.plugin = plugin; this.economy = economy; this.fees = fees; this.treasury = treasury;
        this.enabled = enabled; this.maxListings = maxListingsPerPlayer; this.blockIllegal = blockIllegalItems;
    }

    public void setCreditService(CreditService credit) { this.credit = credit; }
    public void setCreditPolicy(CreditPolicyService policy) { this.creditPolicy = policy; }
    public void setAntiAbuse(AntiAbuseService antiAbuse) { this.antiAbuse = antiAbuse; }
    public void setTreasuryAccounting(TreasuryService treasury) { this.treasuryAccounting = treasury; }
    public boolean isEnabled() { return enabled; }

    public synchronized void init() throws SQLException {
        // Creates the data folder if needed, so the SQLite file can be created there.
        File db = new File(plugin.getDataFolder(), "store.db"); db.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            // The item is stored as serialized bytes. material keeps the type name as plain text
            // alongside it.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS listings (id INTEGER PRIMARY KEY AUTOINCREMENT, seller TEXT NOT NULL, item BLOB NOT NULL, material TEXT NOT NULL, price_cents INTEGER NOT NULL, created_at INTEGER NOT NULL);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_listings_seller ON listings(seller);");
        }
    }

    public synchronized void close() {
        try { if (conn != null) conn.close(); } catch (SQLException ignored) {}
    }

    public synchronized String list(Player p, long priceCents) {
        if (!enabled) return "The store is disabled.";
        ItemStack hand = p.getInventory().getItemInMainHand();
        // Air or an empty stack counts as holding nothing.
        if (hand == null || hand.getType().isAir() || hand.getAmount() <= 0) return "Hold the item to sell in your main hand.";
        if (priceCents <= 0) return "Price must be a positive amount.";
        if (blockIllegal && ILLEGAL.contains(hand.getType())) return "That item can't be sold in the store.";
        // The count comes from a separate query. With maxListings 10 and 10 existing rows, the
        // listing is refused.
        if (listingsOf(p.getUniqueId()).size() >= maxListings) return "You already have " + maxListings + " listings.";
        // A copy is inserted because the hand slot is cleared right after.
        ItemStack item = hand.clone();
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO listings(seller,item,material,price_cents,created_at) VALUES(?,?,?,?,?)")) {
            ps.setString(1, p.getUniqueId().toString()); ps.setBytes(2, ItemStackSerde.serialize(item)); ps.setString(3, item.getType().name());
            ps.setLong(4, priceCents); ps.setLong(5, System.currentTimeMillis()); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("store list failed: " + e.getMessage()); return "Failed to create the listing."; }
        // The hand is cleared only after the insert succeeds. A failed insert returns early and
        // leaves the stack with the player.
        p.getInventory().setItemInMainHand(null);
        p.sendMessage(TextUtil.ok("Listed " + describe(item) + " for " + TextUtil.money(priceCents) + "."));
        return null;
    }

    public synchronized String buy(Player p, long id) {
        if (!enabled) return "The store is disabled.";
        // get is used here because a stale menu may hold an id whose row is gone.
        Listing l = get(id); if (l == null) return "Listing not found.";
        UUID buyer = p.getUniqueId();
        if (l.seller().equals(buyer)) return "You can't buy your own listing.";
        // The credit policy can refuse before any money moves.
        if (creditPolicy != null) { String err = creditPolicy.checkOrder(buyer, l.priceCents()); if (err != null) return err; }
        // A failed withdrawal leaves everything unchanged.
        if (!economy.withdraw(buyer, l.priceCents())) return "Not enough money: " + describe(l.item()) + " costs " + TextUtil.money(l.priceCents()) + ".";
        // The delete comes after the withdrawal. If it removes no row, the buyer is refunded and
        // nothing else happens.
        if (!delete(id)) { economy.deposit(buyer, l.priceCents()); return "Listing not found."; }
        // The seller gets the price minus tax. For example, a price of 1000 and a tax of 50 sends
        // 50 to the treasury side and 950 to the seller.
        long tax = fees.storeTaxCents(l.priceCents());
        if (tax > 0) {
            // Tax goes to the treasury ledger when that service is enabled, otherwise straight to
            // the treasury account. When neither exists, it is withheld from the seller and
            // deposited nowhere.
            if (treasuryAccounting != null && treasuryAccounting.isEnabled()) treasuryAccounting.creditTreasury(tax, "store_tax", "store:" + id);
            else if (treasury != null) economy.deposit(treasury, tax);
        }
        economy.deposit(l.seller(), l.priceCents() - tax);
        Items.give(p, l.item());
        p.sendMessage(TextUtil.ok("Bought " + describe(l.item()) + " for " + TextUtil.money(l.priceCents()) + "."));
        // Only an online seller gets a message. getPlayer returns null otherwise.
        Player seller = Bukkit.getPlayer(l.seller());
        if (seller != null) seller.sendMessage(TextUtil.ok("Sold " + describe(l.item()) + " to " + p.getName() + " for " + TextUtil.money(l.priceCents()) + " (tax " + TextUtil.money(tax) + ")."));
        // Both sides of a sale gain one point.
        if (credit != null) { credit.adjustScore(buyer, 1, "store_sale", null); credit.adjustScore(l.seller(), 1, "store_sale", null); }
        if (antiAbuse != null) antiAbuse.recordTrade(buyer, l.seller());
        return null;
    }

    public synchronized String remove(Player p, long id) {
        // There is no enabled check here, so a seller can take a listing back while the store is
        // disabled.
        Listing l = get(id); if (l == null) return "Listing not found.";
        if (!l.seller().equals(p.getUniqueId())) return "That is not your listing.";
        // Failing the delete means the row vanished since get. The item is then not handed out.
        if (!delete(id)) return "Listing not found.";
        Items.give(p, l.item());
        p.sendMessage(TextUtil.ok("Removed your listing of " + describe(l.item()) + "."));
        return null;
    }

    /**
     * Ordered by id, which AUTOINCREMENT assigns in insertion order, so the oldest listing comes
     * first.
     */
    public synchronized List<Listing> listings() { return query("SELECT * FROM listings ORDER BY id", null); }
    /**
     * Filters by the seller's UUID string, the same text form that list stores.
     */
    public synchronized List<Listing> listingsOf(UUID seller) { return query("SELECT * FROM listings WHERE seller=? ORDER BY id", seller.toString()); }

    private Listing get(long id) {
        List<Listing> r = query("SELECT * FROM listings WHERE id=?", id);
        return r.isEmpty() ? null : r.get(0);
    }

    private boolean delete(long id) {
        // Succeeds only when exactly one row was removed. A missing id or an SQL error gives
        // false.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM listings WHERE id=?")) { ps.setLong(1, id); return ps.executeUpdate() == 1; }
        catch (SQLException e) { plugin.getLogger().warning("store delete failed: " + e.getMessage()); return false; }
    }

    private List<Listing> query(String sql, Object arg) {
        List<Listing> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // A null arg means the statement has no parameter. A Long id or a seller string binds
            // to the single placeholder.
            if (arg != null) ps.setObject(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new Listing(rs.getLong("id"), UUID.fromString(rs.getString("seller")), ItemStackSerde.deserialize(rs.getBytes("item")), rs.getLong("price_cents"), rs.getLong("created_at")));
            }
        } catch (SQLException e) { plugin.getLogger().warning("store query failed: " + e.getMessage()); }
        // After an SQL error this holds the rows read so far, possibly none. get then reports the
        // listing as not found.
        return out;
    }

    /**
     * For example, "16x DIAMOND". Item meta and names are left out.
     */
    private static String describe(ItemStack item) { return item.getAmount() + "x " + item.getType().name(); }
}
