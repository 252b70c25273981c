/*
 * Tracks player-owned companies, their directors, and paid upgrade proposals in a SQLite database
 * under the plugin's data folder. Directors propose a LENDER or BANK upgrade and vote on it. Once
 * YES reaches a strict majority, the cost is pulled as emerald items from online directors'
 * inventories into a per-director escrow. When escrow covers the cost, the company flag is set and
 * the proposal is marked PASSED. Cancelled or rejected proposals hand escrow back, or queue it for
 * players who are offline. All database work goes through one connection opened by init(), and the
 * public methods and the scheduled retry share the instance lock.
 */
package com.example.emeraldstandard.company;

import com.example.emeraldstandard.economy.EconomyService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Public mutators return null on success and a player-facing error message otherwise, so callers
 * check for null rather than catching exceptions.
 */
public final class CompanyService implements AutoCloseable {

    /**
     * One row of the companies table. bankAccount is a random UUID created with the company and
     * handed to EconomyService; the two booleans come from 0/1 integer columns.
     */
    public record Company(
            UUID id,
            String name,
            UUID owner,
            UUID bankAccount,
            boolean lenderAgency,
            boolean bank,
            long createdAt
    ) {}

    /**
     * One row of company_proposals. status holds OPEN, CANCELLED, FAILED or PASSED as written by
     * this class, and costEmeralds is fixed when the proposal is created.
     */
    public record Proposal(
            UUID id,
            UUID companyId,
            String kind,      // LENDER or BANK
            UUID proposer,
            int costEmeralds,
            long createdAt,
            String status
    ) {}

    /**
     * One director's line in a status view. onlineEmeralds is 0 when the director is offline, and
     * vote is "YES", "NO" or "-" when the director has not voted.
     */
    public record ProposalDirectorFunding(
            UUID director,
            String directorName,
            boolean online,
            int onlineEmeralds,
            int escrowedEmeralds,
            String vote
    ) {}

    /**
     * Snapshot built by proposalStatusView. majorityRequired uses the same half-plus-one rule that
     * resolveIfDecided applies, and remainingEmeralds is never below zero.
     */
    public record ProposalStatusView(
            Company company,
            Proposal proposal,
            int yesVotes,
            int noVotes,
            int directors,
            int majorityRequired,
            int costEmeralds,
            int escrowedEmeralds,
            int remainingEmeralds,
            int onlineActiveDirectorEmeralds,
            List<ProposalDirectorFunding> directorsBreakdown
    ) {}

    /**
     * Used both to find the data folder for the database file and to schedule the retry task.
     */
    private final Plugin plugin;
    private final EconomyService economy;
    /**
     * Null until init() runs, and every query method dereferences it, so init() must come before
     * any other call.
     */
    private Connection conn;

    public CompanyService(Plugin plugin, EconomyService economy) {
        this.plugin = plugin;
        this.economy = economy;
    }

    public void init() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "company.db");
        // Creates the plugin data folder if it is missing, because the SQLite driver cannot create
        // the file inside a directory that does not exist.
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

        try (Statement st = conn.createStatement()) {
            // Write-ahead logging lets reads and writes to the file overlap with less blocking.
            st.executeUpdate("PRAGMA journal_mode=WAL;");

            // Every table is created only when absent, so calling init() against an existing
            // database keeps its data.
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS companies (
                        id TEXT PRIMARY KEY,
                        name TEXT NOT NULL UNIQUE,
                        owner_uuid TEXT NOT NULL,
                        bank_account_uuid TEXT NOT NULL,
                        is_lender_agency INTEGER NOT NULL DEFAULT 0,
                        is_bank INTEGER NOT NULL DEFAULT 0,
                        created_at INTEGER NOT NULL
                    );
                    """);

            // The composite key makes each player a director of a given company at most once,
            // which addDirector relies on through INSERT OR IGNORE.
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS company_directors (
                        company_id TEXT NOT NULL,
                        player_uuid TEXT NOT NULL,
                        added_at INTEGER NOT NULL,
                        PRIMARY KEY(company_id, player_uuid)
                    );
                    """);

            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS company_proposals (
                        id TEXT PRIMARY KEY,
                        company_id TEXT NOT NULL,
                        kind TEXT NOT NULL,
                        proposer_uuid TEXT NOT NULL,
                        cost_emeralds INTEGER NOT NULL,
                        status TEXT NOT NULL DEFAULT 'OPEN',
                        created_at INTEGER NOT NULL,
                        resolved_at INTEGER
                    );
                    """);

            // One row per voter per proposal; castVote's ON CONFLICT clause overwrites this row
            // when a director changes their vote.
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS company_votes (
                        proposal_id TEXT NOT NULL,
                        voter_uuid TEXT NOT NULL,
                        vote INTEGER NOT NULL,
                        created_at INTEGER NOT NULL,
                        PRIMARY KEY(proposal_id, voter_uuid)
                    );
                    """);

            // Escrow is kept per director so that refunds can return each person exactly what was
            // taken from them.
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS company_proposal_escrow (
                        proposal_id TEXT NOT NULL,
                        director_uuid TEXT NOT NULL,
                        emeralds INTEGER NOT NULL,
                        updated_at INTEGER NOT NULL,
                        PRIMARY KEY(proposal_id, director_uuid)
                    );
                    """);

            // One accumulated balance per player, added to by queueRefund and emptied by
            // claimQueuedRefunds.
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS company_refund_queue (
                        player_uuid TEXT PRIMARY KEY,
                        emeralds INTEGER NOT NULL DEFAULT 0,
                        updated_at INTEGER NOT NULL
                    );
                    """);
        }
    }

    /**
     * Must run after init(), because the task queries conn. Both the delay and the period are 600
     * ticks, which is 30 seconds at the normal 20 ticks per second, and the task runs on the
     * server thread.
     */
    public void startTasks() {
        // Periodically retry funding pending proposals after vote is reached (directors may come online later).
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::processPendingFunding, 20L * 30L, 20L * 30L);
    }

    // ---------------- Companies ----------------

    public synchronized String createLtd(Player creator, String rawName) {
        // Whitespace runs become underscores and other characters are stripped, so "My Co!" is
        // stored as "My_Co". Null means the result was outside 3 to 32 characters.
        String name = normalizeName(rawName);
        if (name == null) return "Invalid company name (3-32 chars, letters/numbers/_/-).";
        // This is a quick check for a friendly message; the UNIQUE constraint on name still
        // rejects a duplicate at insert time, which sends the call to the rollback path.
        if (findByName(name) != null) return "A company with that name already exists.";
        int cost = 15;
        // The emeralds are taken before any database write. If the count is short, nothing is
        // removed and the call stops here.
        if (countEmeralds(creator) < cost || removeEmeralds(creator, cost) < cost) return "Creating a Ltd costs 15 emeralds in inventory.";

        UUID id = UUID.randomUUID();
        UUID bank = UUID.randomUUID();
        long now = System.currentTimeMillis();
        try {
            // Turning off autocommit makes the company row and the owner's director row commit
            // together or not at all.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO companies(id,name,owner_uuid,bank_account_uuid,created_at) VALUES(?,?,?,?,?)")) {
                ps.setString(1, id.toString());
                ps.setString(2, name);
                ps.setString(3, creator.getUniqueId().toString());
                ps.setString(4, bank.toString());
                ps.setLong(5, now);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO company_directors(company_id,player_uuid,added_at) VALUES(?,?,?)")) {
                ps.setString(1, id.toString());
                ps.setString(2, creator.getUniqueId().toString());
                ps.setLong(3, now);
                ps.executeUpdate();
            }
            conn.commit();
            // Autocommit is restored so that every other method's single statements commit
            // immediately again.
            conn.setAutoCommit(true);
            // Called only after the commit succeeds, so a failed insert never reaches
            // EconomyService.
            economy.ensure(bank);
            return null;
        } catch (SQLException e) {
            try { conn.rollback(); conn.setAutoCommit(true); } catch (SQLException ignored) {}
            // The 15 emeralds taken earlier are handed back because the company was never created.
            creator.getInventory().addItem(new ItemStack(Material.EMERALD, cost));
            return "Failed to create company.";
        }
    }

    public synchronized Company findByName(String rawName) {
        // Normalises the lookup the same way as creation, so "My Co" finds "My_Co". The SQL =
        // comparison is case-sensitive, so "acme" does not match "Acme".
        String name = normalizeName(rawName);
        if (name == null) return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,name,owner_uuid,bank_account_uuid,is_lender_agency,is_bank,created_at FROM companies WHERE name=?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new Company(
                        UUID.fromString(rs.getString(1)),
                        rs.getString(2),
                        UUID.fromString(rs.getString(3)),
                        UUID.fromString(rs.getString(4)),
                        rs.getInt(5) != 0,
                        rs.getInt(6) != 0,
                        rs.getLong(7)
                );
            }
        } catch (SQLException e) {
            // A database error looks the same as "not found" to every caller.
            return null;
        }
    }

    /**
     * Finds a company by primary key for flows that start from a proposal's companyId. It maps
     * columns the same way findByName does.
     */
    private synchronized Company byId(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,name,owner_uuid,bank_account_uuid,is_lender_agency,is_bank,created_at FROM companies WHERE id=?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new Company(
                        UUID.fromString(rs.getString(1)),
                        rs.getString(2),
                        UUID.fromString(rs.getString(3)),
                        UUID.fromString(rs.getString(4)),
                        rs.getInt(5) != 0,
                        rs.getInt(6) != 0,
                        rs.getLong(7)
                );
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Sorted by name. On a query error it returns whatever was collected so far, which may be an
     * empty list.
     */
    public synchronized List<String> listCompanyNames() {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT name FROM companies ORDER BY name ASC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(rs.getString(1));
        } catch (SQLException ignored) {}
        return out;
    }

    public synchronized List<UUID> directors(UUID companyId) {
        List<UUID> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT player_uuid FROM company_directors WHERE company_id=? ORDER BY added_at ASC")) {
            ps.setString(1, companyId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(UUID.fromString(rs.getString(1)));
            }
        } catch (SQLException ignored) {}
        return out;
    }

    /**
     * A query failure counts as "not a director", which denies the action instead of allowing it.
     */
    public synchronized boolean isDirector(UUID companyId, UUID player) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM company_directors WHERE company_id=? AND player_uuid=?")) {
            ps.setString(1, companyId.toString());
            ps.setString(2, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    public synchronized String addDirector(Player actor, String companyName, OfflinePlayer target) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        // An OP passes this check even without owning the company.
        if (!c.owner().equals(actor.getUniqueId()) && !actor.isOp()) {
            return "Only owner (or OP) can add directors.";
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO company_directors(company_id,player_uuid,added_at) VALUES(?,?,?)")) {
            ps.setString(1, c.id().toString());
            ps.setString(2, target.getUniqueId().toString());
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
            return null;
        } catch (SQLException e) {
            return "Failed to add director.";
        }
    }

    public synchronized String removeDirector(Player actor, String companyName, OfflinePlayer target) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!c.owner().equals(actor.getUniqueId()) && !actor.isOp()) {
            return "Only owner (or OP) can remove directors.";
        }
        // The owner always stays on the board, so no call here can leave a company without its
        // creator as director.
        if (c.owner().equals(target.getUniqueId())) return "Cannot remove owner as director.";
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM company_directors WHERE company_id=? AND player_uuid=?")) {
            ps.setString(1, c.id().toString());
            ps.setString(2, target.getUniqueId().toString());
            // Zero deleted rows means the target was not on the board, so the vote cleanup is
            // skipped.
            if (ps.executeUpdate() == 0) return "That player is not a director.";
            // The removed director's votes on the company's open proposals no longer count.
            try (PreparedStatement votes = conn.prepareStatement(
                    "DELETE FROM company_votes WHERE voter_uuid=? AND proposal_id IN (SELECT id FROM company_proposals WHERE company_id=? AND status='OPEN')")) {
                votes.setString(1, target.getUniqueId().toString());
                votes.setString(2, c.id().toString());
                votes.executeUpdate();
            }
            return null;
        } catch (SQLException e) {
            return "Failed to remove director.";
        }
    }

    // ---------------- Proposals / votes / escrow ----------------

    public synchronized String propose(Player proposer, String companyName, String rawKind) {
        // Any refund queued while the player was offline is paid out before the request is
        // handled. castVote and cancelProposal do the same.
        claimQueuedRefunds(proposer);
        String kind = normalizeKind(rawKind);
        if (kind == null) return "Kind must be lender or bank.";
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!isDirector(c.id(), proposer.getUniqueId()) && !proposer.isOp()) return "Only directors can propose.";
        // An upgrade the company already has cannot be proposed again.
        if ((kind.equals("LENDER") && c.lenderAgency()) || (kind.equals("BANK") && c.bank())) return "Status already enabled.";
        // There is at most one OPEN proposal per company and kind, so castVote and cancelProposal
        // can find the target by kind alone.
        if (openProposal(c.id(), kind) != null) return "There is already an open proposal for this action.";

        // LENDER costs 100 emeralds and BANK costs 1000. The cost is copied into the row, so
        // changing it later does not affect proposals that already exist.
        int cost = kind.equals("LENDER") ? 100 : 1000;
        UUID pid = UUID.randomUUID();
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO company_proposals(id,company_id,kind,proposer_uuid,cost_emeralds,status,created_at) VALUES(?,?,?,?,?,'OPEN',?)")) {
            ps.setString(1, pid.toString());
            ps.setString(2, c.id().toString());
            ps.setString(3, kind);
            ps.setString(4, proposer.getUniqueId().toString());
            ps.setInt(5, cost);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            return "Failed to create proposal.";
        }

        // proposing implies YES vote
        return castVote(proposer, companyName, rawKind, true);
    }

    /**
     * castVote finds the proposal again through openProposal, which returns the row just inserted
     * as the newest OPEN one, and then records the proposer's YES. A vote failure is returned to
     * the player even though the proposal row already exists.
     */
    public synchronized String castVote(Player voter, String companyName, String rawKind, boolean yes) {
        claimQueuedRefunds(voter);
        String kind = normalizeKind(rawKind);
        if (kind == null) return "Kind must be lender or bank.";
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        // Like propose, an OP passes this check without being a director.
        if (!isDirector(c.id(), voter.getUniqueId()) && !voter.isOp()) return "Only directors can vote.";
        Proposal p = openProposal(c.id(), kind);
        if (p == null) return "No open proposal for that action.";

        // The upsert lets a director change an earlier vote. The count is then based on current
        // votes, with no duplicates.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO company_votes(proposal_id,voter_uuid,vote,created_at) VALUES(?,?,?,?) " +
                        "ON CONFLICT(proposal_id,voter_uuid) DO UPDATE SET vote=excluded.vote, created_at=excluded.created_at")) {
            ps.setString(1, p.id().toString());
            ps.setString(2, voter.getUniqueId().toString());
            ps.setInt(3, yes ? 1 : 0);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            return "Failed to record vote.";
        }

        // Every vote may settle the proposal, so the outcome is checked straight away instead of
        // waiting for the timer.
        resolveIfDecided(p.id(), voter);
        return null;
    }

    public synchronized String cancelProposal(Player proposer, String companyName, String rawKind) {
        claimQueuedRefunds(proposer);
        String kind = normalizeKind(rawKind);
        if (kind == null) return "Kind must be lender or bank.";
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        Proposal p = openProposal(c.id(), kind);
        if (p == null) return "No open proposal for that action.";
        // Only the original proposer or an OP may cancel. Other directors can still reject the
        // proposal by voting NO.
        if (!p.proposer().equals(proposer.getUniqueId()) && !proposer.isOp()) {
            return "Only the proposing director (or OP) can cancel.";
        }
        // Escrow is returned before the status changes, so cancelling hands back everything
        // already collected from each director.
        refundEscrowForProposal(p.id());
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE company_proposals SET status='CANCELLED', resolved_at=? WHERE id=? AND status='OPEN'")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, p.id().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            return "Failed to cancel proposal.";
        }
        // The proposer is left out of the broadcast.
        broadcastCompany(c.id(), "[ES] Proposal " + p.kind() + " was cancelled. Escrowed emeralds were refunded (or queued).", p.proposer());
        return null;
    }

    /**
     * Returns the newest OPEN proposal for the company and kind, or null when there is none or the
     * query fails.
     */
    public synchronized Proposal openProposal(UUID companyId, String kind) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,company_id,kind,proposer_uuid,cost_emeralds,created_at,status FROM company_proposals " +
                        "WHERE company_id=? AND kind=? AND status='OPEN' ORDER BY created_at DESC LIMIT 1")) {
            ps.setString(1, companyId.toString());
            ps.setString(2, kind);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new Proposal(
                        UUID.fromString(rs.getString(1)),
                        UUID.fromString(rs.getString(2)),
                        rs.getString(3),
                        UUID.fromString(rs.getString(4)),
                        rs.getInt(5),
                        rs.getLong(6),
                        rs.getString(7)
                );
            }
        } catch (SQLException e) {
            return null;
        }
    }

    public synchronized Map<String, Integer> voteCounts(UUID proposalId) {
        // Both keys start at 0 so that callers always get a number, even with no votes or a failed
        // query. The map keeps yes before no.
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("yes", 0);
        m.put("no", 0);
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT vote, COUNT(*) FROM company_votes WHERE proposal_id=? GROUP BY vote")) {
            ps.setString(1, proposalId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    boolean yes = rs.getInt(1) != 0;
                    // Votes are stored as 1 or 0, so GROUP BY gives at most two rows and each one
                    // overwrites its starting zero.
                    m.put(yes ? "yes" : "no", rs.getInt(2));
                }
            }
        } catch (SQLException ignored) {}
        return m;
    }

    public synchronized int escrowedEmeralds(UUID proposalId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COALESCE(SUM(emeralds),0) FROM company_proposal_escrow WHERE proposal_id=?")) {
            ps.setString(1, proposalId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Math.max(0, rs.getInt(1));
            }
        } catch (SQLException ignored) {}
        return 0;
    }

    /**
     * For example, cost 100 with 40 escrowed gives "funding=40/100 emeralds (need 60)". A fully
     * funded proposal has no "need" suffix, and a null proposal gives an empty string.
     */
    public synchronized String proposalFundingSummary(Proposal p) {
        if (p == null) return "";
        int escrow = escrowedEmeralds(p.id());
        int need = Math.max(0, p.costEmeralds() - escrow);
        return "funding=" + escrow + "/" + p.costEmeralds() + " emeralds" + (need > 0 ? (" (need " + need + ")") : "");
    }

    /**
     * Returns null when the kind is invalid, the company is missing, or no OPEN proposal exists;
     * otherwise it delegates to the overload that takes a Proposal.
     */
    public synchronized ProposalStatusView proposalStatusView(String companyName, String rawKind) {
        String kind = normalizeKind(rawKind);
        if (kind == null) return null;
        Company c = findByName(companyName);
        if (c == null) return null;
        Proposal p = openProposal(c.id(), kind);
        if (p == null) return null;
        return proposalStatusView(p);
    }

    public synchronized ProposalStatusView proposalStatusView(Proposal p) {
        if (p == null) return null;
        Company c = byId(p.companyId());
        if (c == null) return null;
        List<UUID> dirs = directors(c.id());
        Map<String, Integer> votes = voteCounts(p.id());

        // Both maps are keyed by director UUID so that each board member's row can be filled from
        // them in the loop below.
        Map<UUID, Integer> esc = escrowByDirector(p.id());
        Map<UUID, Integer> voteByDirector = votesByDirector(p.id());

        List<ProposalDirectorFunding> rows = new ArrayList<>();
        int onlinePool = 0;
        for (UUID d : dirs) {
            Player pl = Bukkit.getPlayer(d);
            // Offline directors add nothing to onlinePool, because only online inventories can be
            // drawn from right now.
            boolean online = pl != null && pl.isOnline();
            int invEmeralds = online ? countEmeralds(pl) : 0;
            if (online) onlinePool += invEmeralds;
            Integer v = voteByDirector.get(d);
            String vote = v == null ? "-" : (v != 0 ? "YES" : "NO");
            rows.add(new ProposalDirectorFunding(
                    d,
                    prettyPlayer(d),
                    online,
                    invEmeralds,
                    Math.max(0, esc.getOrDefault(d, 0)),
                    vote
            ));
        }
        // Sorted by display name without regard to case, so the output order does not depend on
        // when directors were added.
        rows.sort(Comparator.comparing(ProposalDirectorFunding::directorName, String.CASE_INSENSITIVE_ORDER));

        // Only current directors' escrow is counted here, so this total can be lower than
        // escrowedEmeralds when a removed director had paid in.
        int escrowed = rows.stream().mapToInt(ProposalDirectorFunding::escrowedEmeralds).sum();
        int remaining = Math.max(0, p.costEmeralds() - escrowed);
        // Strict majority of the board. For example, 4 directors need 3, 5 directors need 3, and
        // an empty board is treated as 1 director and needs 1.
        int majority = (Math.max(1, dirs.size()) / 2) + 1;
        return new ProposalStatusView(
                c,
                p,
                votes.getOrDefault("yes", 0),
                votes.getOrDefault("no", 0),
                dirs.size(),
                majority,
                p.costEmeralds(),
                escrowed,
                remaining,
                onlinePool,
                rows
        );
    }

    /**
     * Negative stored amounts are clamped to 0. This method is not synchronized, and every caller
     * shown reaches it while holding the instance lock.
     */
    private Map<UUID, Integer> escrowByDirector(UUID proposalId) {
        Map<UUID, Integer> out = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT director_uuid, emeralds FROM company_proposal_escrow WHERE proposal_id=?")) {
            ps.setString(1, proposalId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.put(UUID.fromString(rs.getString(1)), Math.max(0, rs.getInt(2)));
                }
            }
        } catch (SQLException ignored) {}
        return out;
    }

    /**
     * Keeps the raw 1/0 vote per voter, and proposalStatusView turns that into YES/NO text.
     */
    private Map<UUID, Integer> votesByDirector(UUID proposalId) {
        Map<UUID, Integer> out = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT voter_uuid, vote FROM company_votes WHERE proposal_id=?")) {
            ps.setString(1, proposalId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.put(UUID.fromString(rs.getString(1)), rs.getInt(2));
                }
            }
        } catch (SQLException ignored) {}
        return out;
    }

    /**
     * Returns how many emeralds were paid out, or 0 when nothing was queued or the player is null.
     */
    public synchronized int claimQueuedRefunds(Player p) {
        if (p == null) return 0;
        int amt = 0;
        try (PreparedStatement sel = conn.prepareStatement(
                "SELECT emeralds FROM company_refund_queue WHERE player_uuid=?")) {
            sel.setString(1, p.getUniqueId().toString());
            try (ResultSet rs = sel.executeQuery()) {
                if (rs.next()) amt = Math.max(0, rs.getInt(1));
            }
        } catch (SQLException ignored) {}
        if (amt <= 0) return 0;
        // addItem returns the stacks that did not fit, and those are dropped at the player's feet
        // so no part of the refund is lost.
        p.getInventory().addItem(new ItemStack(Material.EMERALD, amt)).values()
                .forEach(rem -> p.getWorld().dropItemNaturally(p.getLocation(), rem));
        // The queue row is deleted only after the items have been handed over.
        try (PreparedStatement del = conn.prepareStatement(
                "DELETE FROM company_refund_queue WHERE player_uuid=?")) {
            del.setString(1, p.getUniqueId().toString());
            del.executeUpdate();
        } catch (SQLException ignored) {}
        p.sendMessage("[ES] You received " + amt + " emerald(s) refunded from a cancelled company proposal.");
        return amt;
    }

    /**
     * Unlike openProposal, this looks up a proposal by id whatever its status, so callers can
     * check whether it is still OPEN.
     */
    private Proposal proposalById(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,company_id,kind,proposer_uuid,cost_emeralds,created_at,status FROM company_proposals WHERE id=?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new Proposal(
                        UUID.fromString(rs.getString(1)),
                        UUID.fromString(rs.getString(2)),
                        rs.getString(3),
                        UUID.fromString(rs.getString(4)),
                        rs.getInt(5),
                        rs.getLong(6),
                        rs.getString(7)
                );
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Called after every vote. It does nothing until YES or NO reaches the strict majority, and it
     * leaves resolved proposals alone.
     */
    private void resolveIfDecided(UUID proposalId, Player actingPlayer) {
        Proposal p = proposalById(proposalId);
        if (p == null) return;
        if (!"OPEN".equalsIgnoreCase(p.status())) return;
        Company c = byId(p.companyId());
        if (c == null) return;
        // Uses the same threshold as proposalStatusView. For example, 3 directors need 2 votes,
        // and 2 NO votes end the proposal even if the third director votes YES.
        int dirs = Math.max(1, directors(c.id()).size());
        int needVotes = (dirs / 2) + 1;
        Map<String, Integer> vc = voteCounts(p.id());
        int yes = vc.getOrDefault("yes", 0);
        int no = vc.getOrDefault("no", 0);

        // Neither side has a majority yet, so the proposal stays OPEN without being touched.
        if (yes < needVotes && no < needVotes) return;

        // A NO majority is checked first. It refunds (or queues) any escrow and marks the proposal
        // FAILED.
        if (no >= needVotes) {
            refundEscrowForProposal(p.id());
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE company_proposals SET status='FAILED', resolved_at=? WHERE id=?")) {
                ps.setLong(1, System.currentTimeMillis());
                ps.setString(2, p.id().toString());
                ps.executeUpdate();
            } catch (SQLException ignored) {}
            return;
        }

        // yes passed: try to fund from directors currently online and active.
        boolean funded = attemptFundFromOnlineDirectors(p, c);
        if (!funded) {
            int esc = escrowedEmeralds(p.id());
            int need = Math.max(0, p.costEmeralds() - esc);
            String msg = "Proposal passed by vote but the active directors online do not have enough emeralds yet ("
                    + esc + "/" + p.costEmeralds() + "). It remains pending. Need " + need + " more emeralds online.";
            // The acting player gets the message directly and is left out of the broadcast, so
            // they do not see it twice.
            if (actingPlayer != null) actingPlayer.sendMessage(msg);
            broadcastCompany(c.id(), "[ES] " + msg, actingPlayer == null ? null : actingPlayer.getUniqueId());
            return;
        }

        finalizeProposalPaid(p, c);
    }

    /**
     * Returns true only when escrow covers the full cost. Every emerald removed is added to escrow
     * first, so a partial pull stays recorded and counts toward the next attempt.
     */
    private boolean attemptFundFromOnlineDirectors(Proposal p, Company c) {
        int escrow = escrowedEmeralds(p.id());
        int need = Math.max(0, p.costEmeralds() - escrow);
        // Enough is already escrowed, for example from an earlier partial pull, so no inventory is
        // touched.
        if (need <= 0) return true;

        // Guard: funds must exist right now on online directors before finalizing.
        List<UUID> directors = directors(c.id());
        int totalOnlineEmeralds = 0;
        for (UUID d : directors) {
            Player pl = Bukkit.getPlayer(d);
            if (pl == null || !pl.isOnline()) continue;
            totalOnlineEmeralds += countEmeralds(pl);
        }
        // Nothing is taken unless the online directors can cover the whole shortfall between them,
        // which avoids draining anyone for a run that cannot finish.
        if (totalOnlineEmeralds < need) return false;

        int remaining = need;
        // Directors are charged in the order they were added. For example, with 100 needed and
        // online directors A with 60 and B with 80, A pays 60 and B pays 40.
        for (UUID d : directors) {
            if (remaining <= 0) break;
            Player pl = Bukkit.getPlayer(d);
            if (pl == null || !pl.isOnline()) continue;
            int take = Math.min(remaining, countEmeralds(pl));
            if (take <= 0) continue;
            int removed = removeEmeralds(pl, take);
            if (removed > 0) {
                // Only the amount actually removed is recorded, so escrow matches what left each
                // inventory.
                upsertEscrow(p.id(), d, removed);
                remaining -= removed;
            }
        }
        return remaining <= 0;
    }

    /**
     * Sets only the flag that matches the proposal kind and leaves the other one unchanged; the
     * kind is bound twice, once for each CASE.
     */
    private void finalizeProposalPaid(Proposal p, Company c) {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE companies SET is_lender_agency = CASE WHEN ?='LENDER' THEN 1 ELSE is_lender_agency END, " +
                        "is_bank = CASE WHEN ?='BANK' THEN 1 ELSE is_bank END WHERE id=?")) {
            ps.setString(1, p.kind());
            ps.setString(2, p.kind());
            ps.setString(3, c.id().toString());
            ps.executeUpdate();
        } catch (SQLException ignored) {}

        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE company_proposals SET status='PASSED', resolved_at=? WHERE id=?")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, p.id().toString());
            ps.executeUpdate();
        } catch (SQLException ignored) {}

        // Sent to all directors with no exclusion, because this can run from the timer with no
        // acting player.
        broadcastCompany(c.id(), "[ES] Proposal " + p.kind() + " passed and was funded (" + p.costEmeralds() + " emeralds).", null);
    }

    /**
     * Each run looks at up to 50 OPEN proposals, oldest first, and funds those that already have a
     * YES majority. NO majorities are settled in resolveIfDecided and are not checked here.
     */
    private void processPendingFunding() {
        // Takes the same monitor as the synchronized public methods, so the timer never uses the
        // connection at the same time as a command.
        synchronized (this) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT id FROM company_proposals WHERE status='OPEN' ORDER BY created_at ASC LIMIT 50");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID pid = UUID.fromString(rs.getString(1));
                    Proposal p = proposalById(pid);
                    if (p == null) continue;
                    Company c = byId(p.companyId());
                    if (c == null) continue;

                    int dirs = Math.max(1, directors(c.id()).size());
                    int needVotes = (dirs / 2) + 1;
                    Map<String, Integer> vc = voteCounts(p.id());
                    // The majority is recomputed from the current board, so adding or removing
                    // directors since the vote can change whether funding is attempted.
                    if (vc.getOrDefault("yes", 0) < needVotes) continue;

                    if (attemptFundFromOnlineDirectors(p, c)) {
                        finalizeProposalPaid(p, c);
                    }
                }
            } catch (SQLException ignored) {}
        }
    }

    /**
     * Adds to a director's existing escrow row rather than replacing it, so repeated partial pulls
     * add up. Amounts of zero or less are ignored.
     */
    private void upsertEscrow(UUID proposalId, UUID directorId, int emeralds) {
        if (emeralds <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO company_proposal_escrow(proposal_id,director_uuid,emeralds,updated_at) VALUES(?,?,?,?) " +
                        "ON CONFLICT(proposal_id,director_uuid) DO UPDATE SET emeralds=company_proposal_escrow.emeralds + excluded.emeralds, updated_at=excluded.updated_at")) {
            ps.setString(1, proposalId.toString());
            ps.setString(2, directorId.toString());
            ps.setInt(3, emeralds);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    private void refundEscrowForProposal(UUID proposalId) {
        // All rows are read into a list first, so the loop below can hand out items without
        // running other statements while this result set is open.
        List<Map.Entry<UUID, Integer>> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT director_uuid, emeralds FROM company_proposal_escrow WHERE proposal_id=?")) {
            ps.setString(1, proposalId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(Map.entry(UUID.fromString(rs.getString(1)), rs.getInt(2)));
                }
            }
        } catch (SQLException ignored) {}

        for (Map.Entry<UUID, Integer> e : rows) {
            int amt = Math.max(0, e.getValue());
            if (amt <= 0) continue;
            Player pl = Bukkit.getPlayer(e.getKey());
            // Online directors get items right away, and anything that does not fit is dropped at
            // their feet. Offline directors' amounts go to the refund queue.
            if (pl != null && pl.isOnline()) {
                pl.getInventory().addItem(new ItemStack(Material.EMERALD, amt)).values()
                        .forEach(rem -> pl.getWorld().dropItemNaturally(pl.getLocation(), rem));
                pl.sendMessage("[ES] Refunded " + amt + " emerald(s) from a cancelled company proposal.");
            } else {
                queueRefund(e.getKey(), amt);
            }
        }

        // Deleting the escrow after paying it out means a second refund of the same proposal finds
        // nothing to return.
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM company_proposal_escrow WHERE proposal_id=?")) {
            ps.setString(1, proposalId.toString());
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /**
     * Adds to any balance already queued for the player, so several refunds add up until
     * claimQueuedRefunds pays them out together.
     */
    private void queueRefund(UUID player, int amt) {
        if (amt <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO company_refund_queue(player_uuid,emeralds,updated_at) VALUES(?,?,?) " +
                        "ON CONFLICT(player_uuid) DO UPDATE SET emeralds=company_refund_queue.emeralds + excluded.emeralds, updated_at=excluded.updated_at")) {
            ps.setString(1, player.toString());
            ps.setInt(2, amt);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /**
     * Messages only directors who are online. exclude may be null, in which case nobody is
     * skipped.
     */
    private void broadcastCompany(UUID companyId, String msg, UUID exclude) {
        for (UUID d : directors(companyId)) {
            if (exclude != null && exclude.equals(d)) continue;
            Player pl = Bukkit.getPlayer(d);
            if (pl != null && pl.isOnline()) {
                pl.sendMessage(msg);
            }
        }
    }

    // ---------------- Helpers ----------------

    private static String normalizeName(String raw) {
        // Returns null for null input or when the cleaned name is shorter than 3 or longer than 32
        // characters. For example, "  a b " becomes "a_b", and "!!" is stripped to "" and
        // rejected.
        if (raw == null) return null;
        String s = raw.trim().replaceAll("\\s+", "_");
        s = s.replaceAll("[^A-Za-z0-9_\\-]", "");
        if (s.length() < 3 || s.length() > 32) return null;
        return s;
    }

    private static String normalizeKind(String raw) {
        if (raw == null) return null;
        String k = raw.trim().toUpperCase(Locale.ROOT);
        // Any input starting with LEND, such as "lend" or "lending", maps to LENDER, while BANK
        // must match exactly apart from case and surrounding spaces.
        if (k.startsWith("LEND")) return "LENDER";
        if (k.equals("BANK")) return "BANK";
        return null;
    }

    private static int countEmeralds(Player p) {
        int n = 0;
        PlayerInventory inv = p.getInventory();
        // Counts emerald stacks in every slot the inventory reports, and skips empty slots.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s == null) continue;
            if (s.getType() == Material.EMERALD) n += Math.max(0, s.getAmount());
        }
        return n;
    }

    /**
     * Returns how many emeralds were actually removed. This can be less than the amount asked for,
     * and it is 0 when the amount is zero or negative.
     */
    private static int removeEmeralds(Player p, int amount) {
        int left = amount;
        if (left <= 0) return 0;
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s == null || s.getType() != Material.EMERALD) continue;
            int take = Math.min(left, s.getAmount());
            s.setAmount(s.getAmount() - take);
            // A stack that reaches zero is cleared from its slot rather than left with amount 0.
            if (s.getAmount() <= 0) inv.setItem(i, null); else inv.setItem(i, s);
            left -= take;
            if (left <= 0) break;
        }
        return amount - left;
    }

    /**
     * Falls back to the first eight characters of the UUID when the server has no stored name for
     * the player.
     */
    public static String prettyPlayer(UUID id) {
        OfflinePlayer op = Bukkit.getOfflinePlayer(id);
        return op.getName() != null ? op.getName() : id.toString().substring(0, 8);
    }

    /**
     * Closes the connection only if it was opened and is still open, so calling close before
     * init() or calling it twice does nothing.
     */
    @Override
    public void close() {
        try {
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {}
    }
}
