/*
 * Boots the plugin: onEnable reads the configuration into typed settings such as cent amounts and
 * clamped pricing windows, builds the services in dependency order, and gives market and store the
 * same credit, anti-abuse and treasury objects. It then initialises each service's persistence,
 * registers commands and event listeners, and schedules repeating tasks. If any persistence init
 * throws, the plugin disables itself and returns, so no commands, listeners or tasks are set up.
 * The services hold the game state; this class keeps references only for wiring and shutdown, and
 * onDisable closes or saves whatever was created.
 */
package com.example.emeraldstandard;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.credit.CreditActivityListener;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditScoreCommand;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.debug.DiagnosticsCommand;
import com.example.emeraldstandard.difficulty.DifficultyRandomizer;
import com.example.emeraldstandard.economy.BalanceCommand;
import com.example.emeraldstandard.economy.BankCommand;
import com.example.emeraldstandard.economy.DynamicEmeraldRateService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.economy.InterestSettings;
import com.example.emeraldstandard.economy.MoneyItem;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.home.HomeCommands;
import com.example.emeraldstandard.home.HomeService;
import com.example.emeraldstandard.market.MarketDeliveryListener;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.gui.MarketCommand;
import com.example.emeraldstandard.market.gui.MarketGui;
import com.example.emeraldstandard.market.gui.OrderBookGui;
import com.example.emeraldstandard.market.pricing.PricingSettings;
import com.example.emeraldstandard.market.stats.ChartMapService;
import com.example.emeraldstandard.market.stats.MarketStatsCommand;
import com.example.emeraldstandard.market.stats.MarketStatsGui;
import com.example.emeraldstandard.store.StoreCommand;
import com.example.emeraldstandard.store.StoreGui;
import com.example.emeraldstandard.store.StoreService;
import com.example.emeraldstandard.tpa.TpaCommands;
import com.example.emeraldstandard.tpa.TpaManager;

import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main entry point for the EmeraldStandard plugin.
 * <p>
 * Wires up the economy, market, store, credit, loan, treasury, company, home and TPA features.
 */
public final class EmeraldStandardPlugin extends JavaPlugin {

    /**
     * Services live in fields so onDisable can reach them. Each field stays null until onEnable
     * reaches its assignment, which is why every shutdown call is null-guarded.
     */
    private MoneyItem moneyItem;
    private EconomyService economy;
    private MarketService market;
    private StoreService store;
    private ChatPromptManager prompts;
    private TpaManager tpa;
    private DynamicEmeraldRateService emeraldRate;
    /**
     * Built from the market service after persistence init and handed to the stats GUI.
     */
    private ChartMapService chartMaps;
    private MarketStatsGui marketStatsGui;
    private OrderBookGui orderBookGui;
    private HomeService homes;

    private CreditService credit;
    private CreditPolicyService creditPolicy;
    private com.example.emeraldstandard.abuse.AntiAbuseService antiAbuse;
    private com.example.emeraldstandard.treasury.TreasuryService treasuryService;
    private com.example.emeraldstandard.loan.LoanService loanService;
    private com.example.emeraldstandard.company.CompanyService companyService;
    private com.example.emeraldstandard.loan.LoanGui loanGui;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists yet, so the default-filling step and all
        // the reads below work on a file that is present.
        saveDefaultConfig();

        // ---------------------------------------------------------------------
        // 1) Load config defaults
        // ---------------------------------------------------------------------
        com.example.emeraldstandard.config.ConfigDefaults.apply(this);

        // Seconds a teleport request stays open, passed unchanged to TpaManager.
        long tpaTimeout = getConfig().getLong("tpa.timeoutSeconds", 60);
        int emeraldPriceDollars = getConfig().getInt("economy.emeraldPriceDollars", 25);
        // Prices are held in cents: the default 25 dollars becomes 2500. Multiplying by the long
        // 100L keeps a large dollar value from overflowing int.
        long emeraldPrice = emeraldPriceDollars * 100L;

        // Stays null when the key is missing, blank or not a valid UUID. That null is then passed
        // to the market, store and treasury services.
        UUID treasury = null;
        // Trim before parsing.
        String treasuryStr = getConfig().getString("economy.treasuryAccount", "");
        // A blank value is treated as unset and skips parsing silently; only a non-blank value
        // that fails to parse logs a warning.
        if (treasuryStr != null && !treasuryStr.isBlank()) {
            try {
                treasury = UUID.fromString(treasuryStr.trim());
            } catch (IllegalArgumentException ex) {
                getLogger().warning("Invalid economy.treasuryAccount UUID in config.");
            }
        }

        boolean interestEnabled = getConfig().getBoolean("economy.interest.enabled", false);
        double apy = getConfig().getDouble("economy.interest.apyPercent", 0.0);
        long compoundSec = getConfig().getLong("economy.interest.compoundPeriodSeconds", 3600);
        // Converts dollars to cents and clamps at zero: 2.5 becomes 250, and a negative value such
        // as -3 becomes -300 and then 0.
        long minBalCents = Math.max(0L, Math.round(getConfig().getDouble("economy.interest.minBalanceDollars", 0.0) * 100.0));

        // maxBalanceDollars: a negative value means no cap (-1 cents).
        double maxDollars = getConfig().getDouble("economy.interest.maxBalanceDollars", -1.0);
        // Only a negative value means no cap. The default -1.0 gives -1, 0.0 gives a cap of 0
        // cents, and 100.5 gives 10050.
        long maxBalCents = (maxDollars < 0.0) ? -1L : Math.max(0L, Math.round(maxDollars * 100.0));

        // Read here but used only when scheduling the online interest task; zero or less means
        // that task is never scheduled.
        long interestOnlineEverySec = getConfig().getLong("economy.interest.applyOnlineEverySeconds", 600);

        // Argument order is enabled, APY, compound period, minimum balance cents, maximum balance
        // cents (-1 for no cap).
        InterestSettings interest = new InterestSettings(interestEnabled, apy, compoundSec, minBalCents, maxBalCents);

        // --- Market settings
        double minPriceDollars = getConfig().getDouble("market.minPriceDollars", 0.01);
        // Both values go straight into the MarketService constructor.
        boolean tradeByMaterialOnly = getConfig().getBoolean("market.tradeByMaterialOnly", true);
        int maxOpenOrders = getConfig().getInt("market.maxOpenOrdersPerPlayer", 50);

        // Together with the clamps below, the defaults keep 288 buckets of 300 seconds, which is
        // 86400 seconds or one day of price history.
        boolean histEnabled = getConfig().getBoolean("market.pricing.history.enabled", true);
        int bucketSeconds = getConfig().getInt("market.pricing.history.bucketSeconds", 300);
        int retention = getConfig().getInt("market.pricing.history.retentionBuckets", 288);

        boolean snapEnabled = getConfig().getBoolean("market.pricing.snapshots.enabled", true);
        int snapEvery = getConfig().getInt("market.pricing.snapshots.everySeconds", 60);
        boolean preferMid = getConfig().getBoolean("market.pricing.snapshots.preferMidWhenAvailable", true);

        boolean smoothingEnabled = getConfig().getBoolean("market.pricing.smoothing.enabled", true);
        String smoothingTypeStr = getConfig().getString("market.pricing.smoothing.type", "EMA");
        PricingSettings.SmoothingType smoothingType;
        try {
            // Trimming and upper-casing let a lowercase or padded config value match a constant
            // name. An unknown name throws IllegalArgumentException and a null value throws
            // NullPointerException; both are caught and fall back to EMA.
            smoothingType = PricingSettings.SmoothingType.valueOf(smoothingTypeStr.trim().toUpperCase());
        } catch (Exception ignored) {
            smoothingType = PricingSettings.SmoothingType.EMA;
        }

        int smaWindow = getConfig().getInt("market.pricing.smoothing.smaWindowBuckets", 12);
        int emaWindow = getConfig().getInt("market.pricing.smoothing.emaWindowBuckets", 12);

        // Clamps are applied here rather than at read time: buckets are at least 30 seconds,
        // retention at least 24 buckets, snapshots at least every 10 seconds, and both smoothing
        // windows at least 1.
        PricingSettings pricing = new PricingSettings(
                histEnabled,
                Math.max(30, bucketSeconds),
                Math.max(24, retention),
                snapEnabled,
                Math.max(10, snapEvery),
                preferMid,
                smoothingEnabled,
                smoothingType,
                Math.max(1, smaWindow),
                Math.max(1, emaWindow)
        );


        // FeePolicy reads its own keys from the config and is shared by the market and store
        // services.
        FeePolicy feePolicy = new FeePolicy(getConfig());

        // ---------------------------------------------------------------------
        // 2) Services
        // ---------------------------------------------------------------------
        boolean allowWithdrawEmeralds = getConfig().getBoolean("economy.allowWithdrawEmeralds", true);

        // --- Store settings
        boolean storeEnabled = getConfig().getBoolean("store.enabled", true);
        int storeMaxListings = getConfig().getInt("store.maxListingsPerPlayer", 25);
        boolean storeBlockIllegal = getConfig().getBoolean("store.blockIllegalItems", false);

        // Construction order follows constructor dependencies: economy needs the money item,
        // credit policy and anti-abuse need credit, market needs economy, and the emerald rate
        // service needs market.
        moneyItem = new MoneyItem(this);
        economy = new EconomyService(this, moneyItem, emeraldPrice, interest);
        credit = new CreditService(this, getConfig());
        creditPolicy = new CreditPolicyService(credit, getConfig());
        antiAbuse = new com.example.emeraldstandard.abuse.AntiAbuseService(this, credit, getConfig());
        market = new MarketService(this, economy, feePolicy, pricing, treasury, minPriceDollars, tradeByMaterialOnly, maxOpenOrders);
        // Dynamic Emerald Rate service
        emeraldRate = new DynamicEmeraldRateService(this, market, getConfig(), emeraldPrice);

        // Optional: let bank conversions use the dynamic emerald rate.
        if (emeraldRate.useForBankConversion()) {
            // Only when the flag is on does economy get a rate provider. Otherwise none is set
            // here, and economy has only the fixed cent price passed to its constructor.
            economy.setEmeraldRateProvider(emeraldRate);
        }

        store = new StoreService(this, economy, feePolicy, treasury, storeEnabled, storeMaxListings, storeBlockIllegal);

        treasuryService = new com.example.emeraldstandard.treasury.TreasuryService(this, economy, treasury, getConfig());
        // Loans depend on economy, market, credit and the treasury service, so all of those are
        // constructed first.
        loanService = new com.example.emeraldstandard.loan.LoanService(this, economy, market, credit, treasuryService, getConfig());
        companyService = new com.example.emeraldstandard.company.CompanyService(this, economy);

        // Wire credit systems
        market.setCreditService(credit);
        // Market and store receive the same credit, policy, anti-abuse and treasury instances.
        // This wiring happens before any init call runs.
        store.setCreditService(credit);
        market.setCreditPolicy(creditPolicy);
        store.setCreditPolicy(creditPolicy);

        
        // Wire anti-abuse and treasury accounting
        market.setAntiAbuse(antiAbuse);
        store.setAntiAbuse(antiAbuse);
market.setTreasuryAccounting(treasuryService);
        store.setTreasuryAccounting(treasuryService);

// One prompt manager is shared by the market, stats, order book, store and loan GUIs, and it is
// registered as a listener later.
prompts = new ChatPromptManager(this);
        homes = new HomeService(this);

        tpa = new TpaManager(this, tpaTimeout);

        // ---------------------------------------------------------------------
        // 3) Init persistence
        // ---------------------------------------------------------------------
        try {
            // Economy initialises first and the company service last. The first exception stops
            // the remaining inits.
            economy.init();
            credit.init();
            antiAbuse.init();
            market.init();
            store.init();

            treasuryService.init();
            loanService.init();
            companyService.init();

        } catch (Exception ex) {
            // Only the exception message is logged, not the stack trace.
            getLogger().severe("Failed to init database: " + ex.getMessage());
            // Disabling triggers onDisable, which closes the services already assigned above even
            // though some never finished init.
            getServer().getPluginManager().disablePlugin(this);
            // Returning here skips the emerald rate start, commands, listeners and all scheduled
            // tasks.
            return;
        }

        // Start the dynamic emerald rate service
        emeraldRate.start();

        // ---------------------------------------------------------------------
        // 4) Commands
        // ---------------------------------------------------------------------
        // /tpa + /tpaccept + /tpdeny
        TpaCommands tpaCmd = new TpaCommands(tpa);
        // One TpaCommands instance serves as executor and tab completer for all three teleport
        // commands.
        getCommand("tpa").setExecutor(tpaCmd);
        getCommand("tpa").setTabCompleter(tpaCmd);

        getCommand("tpaccept").setExecutor(tpaCmd);
        getCommand("tpaccept").setTabCompleter(tpaCmd);

        getCommand("tpdeny").setExecutor(tpaCmd);
        getCommand("tpdeny").setTabCompleter(tpaCmd);

        // /bank
        BankCommand bank = new BankCommand(economy, allowWithdrawEmeralds);
        // The withdraw flag decides, inside BankCommand, whether emeralds may be taken out.
        getCommand("bank").setExecutor(bank);
        getCommand("bank").setTabCompleter(bank);

        // /balance
        getCommand("balance").setExecutor(new BalanceCommand(economy));

        // Market stats GUI (chart maps)
        chartMaps = new ChartMapService(this, market);
        // These only set the initial axes and legend toggles that the stats GUI starts with.
        boolean statsAxesDefault = getConfig().getBoolean("market.stats.chartMap.defaultShowAxes", true);
        boolean statsLegendDefault = getConfig().getBoolean("market.stats.chartMap.defaultShowLegend", true);
        // The same stats GUI instance is reached from the market GUI, the market command and the
        // marketstats command.
        marketStatsGui = new MarketStatsGui(market, economy, emeraldRate, prompts, chartMaps, statsAxesDefault, statsLegendDefault);

        // /market GUI
        MarketGui marketGui = new MarketGui(market, economy, prompts, marketStatsGui);
        // Kept in a field because it is also registered as an event listener.
        orderBookGui = new OrderBookGui(market, credit, creditPolicy, prompts);
        MarketCommand marketCommand = new MarketCommand(marketGui, marketStatsGui, orderBookGui, market, credit, creditPolicy);
        getCommand("market").setExecutor(marketCommand);
        getCommand("market").setTabCompleter(marketCommand);

        MarketStatsCommand marketStatsCommand = new MarketStatsCommand(marketStatsGui);
        // getCommand returns null when the command is not declared in plugin.yml, so optional
        // commands are wired only if present.
        if (getCommand("marketstats") != null) {
            getCommand("marketstats").setExecutor(marketStatsCommand);
            getCommand("marketstats").setTabCompleter(marketStatsCommand);
        }

        // /store GUI
        StoreGui storeGui = new StoreGui(store, economy, prompts);
        getCommand("store").setExecutor(new StoreCommand(storeGui));

        // /sethome /home
        HomeCommands homeCommands = new HomeCommands(homes);
        // One HomeCommands instance handles both sethome and home.
        if (getCommand("sethome") != null) {
            getCommand("sethome").setExecutor(homeCommands);
            getCommand("sethome").setTabCompleter(homeCommands);
        }
        if (getCommand("home") != null) {
            getCommand("home").setExecutor(homeCommands);
            getCommand("home").setTabCompleter(homeCommands);
        }


        // =========================
        // Credit commands
        // =========================
        if (getCommand("creditscore") != null) {
            // Created inside the guard, so no instance exists when the command is not declared.
            CreditScoreCommand csCmd = new CreditScoreCommand(credit);
            getCommand("creditscore").setExecutor(csCmd);
            getCommand("creditscore").setTabCompleter(csCmd);
        }

        // =========================
        // Loan + Treasury + Company
        // =========================
        loanGui = new com.example.emeraldstandard.loan.LoanGui(this, loanService, treasuryService, prompts);

        if (getCommand("loan") != null) {
            // The loan GUI is created unconditionally above, but the command that opens it is
            // wired only when declared.
            com.example.emeraldstandard.loan.LoanCommand loanCmd = new com.example.emeraldstandard.loan.LoanCommand(loanService, treasuryService, loanGui);
            getCommand("loan").setExecutor(loanCmd);
            getCommand("loan").setTabCompleter(loanCmd);
        }

        if (getCommand("company") != null) {
            com.example.emeraldstandard.company.CompanyCommand companyCmd = new com.example.emeraldstandard.company.CompanyCommand(companyService);
            getCommand("company").setExecutor(companyCmd);
            getCommand("company").setTabCompleter(companyCmd);
        }

        if (getCommand("treasury") != null) {
            com.example.emeraldstandard.treasury.TreasuryCommand treasuryCmd = new com.example.emeraldstandard.treasury.TreasuryCommand(treasuryService);
            getCommand("treasury").setExecutor(treasuryCmd);
            getCommand("treasury").setTabCompleter(treasuryCmd);
        }

        // Diagnostics
        if (getCommand("esdiag") != null) {
            // Receives every service plus the emerald rate service, so the diagnostics command can
            // report across all of them.
            DiagnosticsCommand diag = new DiagnosticsCommand(this, getConfig(),
                    economy, market, store, credit, antiAbuse, treasuryService, loanService, companyService, emeraldRate);
            getCommand("esdiag").setExecutor(diag);
            getCommand("esdiag").setTabCompleter(diag);
        }


        // ---------------------------------------------------------------------
        // 5) Listeners
        // ---------------------------------------------------------------------
        getServer().getPluginManager().registerEvents(prompts, this);
        // GUIs are listeners because they react to inventory events. Each registered instance must
        // be the same one the commands open.
        getServer().getPluginManager().registerEvents(marketGui, this);
        getServer().getPluginManager().registerEvents(orderBookGui, this);
        getServer().getPluginManager().registerEvents(marketStatsGui, this);
        getServer().getPluginManager().registerEvents(storeGui, this);
        // Delivery and credit-activity listeners are created inline because nothing else needs a
        // reference to them.
        getServer().getPluginManager().registerEvents(new MarketDeliveryListener(market), this);
        getServer().getPluginManager().registerEvents(new CreditActivityListener(credit), this);

        if (loanGui != null) {
            getServer().getPluginManager().registerEvents(loanGui, this);
        }

        // ---------------------------------------------------------------------
        // 6) Recurring tasks
        // ---------------------------------------------------------------------

        // Difficulty randomizer
        if (getConfig().getBoolean("difficulty.enabled", true)) {
            // The three weights default to 0.45, 0.35 and 0.20, which sum to 1.0.
            long periodSeconds = getConfig().getLong("difficulty.periodSeconds", 3600);
            double wEasy = getConfig().getDouble("difficulty.weights.easy", 0.45);
            double wNormal = getConfig().getDouble("difficulty.weights.normal", 0.35);
            double wHard = getConfig().getDouble("difficulty.weights.hard", 0.20);

            // Converts seconds to server ticks at 20 per second: the default 3600 seconds is 72000
            // ticks. Any period below one second, including zero or negative, becomes 20 ticks.
            long ticks = Math.max(20L, periodSeconds * 20L);
            // Runs on the main server thread, and the first run happens after one full period
            // rather than at startup.
            getServer().getScheduler().runTaskTimer(this,
                    new DifficultyRandomizer(this, wEasy, wNormal, wHard),
                    ticks,
                    ticks
            );
        }

        // Interest: also apply while players are online (optional)
        if (interest.enabled() && interestOnlineEverySec > 0) {
            // The default 600 seconds is 12000 ticks, with a floor of 20 ticks.
            long ticks = Math.max(20L, interestOnlineEverySec * 20L);
            // Runs off the main thread on a repeating timer. The first pass comes after one
            // period.
            getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
                for (var p : getServer().getOnlinePlayers()) {
                    // Each player's interest is applied in its own try, so one failure is logged
                    // and the loop moves on to the next player.
                    try {
                        economy.applyInterest(p.getUniqueId());
                    } catch (Exception e) {
                        getLogger().warning("interest failed for " + p.getName() + ": " + e.getMessage());
                    }
                }
            }, ticks, ticks);
        }

        // Start market pricing tasks
        market.startPricingTasks();

        // Background tasks start only after init succeeded, since a failed init returns before
        // reaching here.
        loanService.startTasks();
        companyService.startTasks();

        getLogger().info("EmeraldStandard 1.1.1 enabled.");
    }

    @Override
    public void onDisable() {
        // Each shutdown step has its own try, so one failing close does not stop the rest. Store
        // and market close before economy, and loans before treasury and credit.
        try {
            if (store != null) store.close();
        } catch (Exception ignored) {}

        try {
            if (market != null) market.close();
        } catch (Exception ignored) {}

        try {
            if (economy != null) economy.close();
        } catch (Exception ignored) {}
        try {
            // Homes are saved rather than closed; this is the only shutdown step that persists
            // data explicitly.
            if (homes != null) homes.save();
        } catch (Exception ignored) {}

        try { if (companyService != null) companyService.close(); } catch (Exception ignored) {}
        try { if (loanService != null) loanService.close(); } catch (Exception ignored) {}
        try { if (treasuryService != null) treasuryService.close(); } catch (Exception ignored) {}
        try { if (antiAbuse != null) antiAbuse.close(); } catch (Exception ignored) {}
        // Credit closes last among the services, after anti-abuse, which was built on top of it.
        try { if (credit != null) credit.close(); } catch (Exception ignored) {}


        getLogger().info("EmeraldStandard disabled.");
    }
}
