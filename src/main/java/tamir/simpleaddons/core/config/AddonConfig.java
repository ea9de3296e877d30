/*
 * Holds the whole server configuration as public mutable fields grouped into nested section
 * classes, and repairs it in place through fix(). fix() first replaces null sections, then applies
 * the version migrations, then clamps or normalizes every range and rebuilds the checkpoint,
 * category, override and module collections, appending a human-readable message to the warning
 * list for most changes. defaults() and effective() both call fix(), so values read from them have
 * passed these checks. effective() returns this instance while the master switch is on, otherwise
 * a switched-off copy made by a JSON round trip through Json.GSON.
 */
package tamir.simpleaddons.core.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tamir.simpleaddons.core.util.Json;

/** The complete server config with a schema version for migrations. */
public final class AddonConfig {
    /**
     * A value below 3 makes fix() run the matching migration steps and then raise this to 3, so
     * the migrations run once per file.
     */
    public int configVersion = 3;

    /**
     * Master switch read by effective(); when false, effective() hands out a copy with every
     * feature, module and the keeper turned off, leaving this object untouched.
     */
    public boolean enabled = true;
    public Features features = new Features();
    public Economy economy = new Economy();
    public Pricing pricing = new Pricing();
    public Treasury treasury = new Treasury();
    public Keeper keeper = new Keeper();
    public Optimizer optimizer = new Optimizer();

    public static final class Features {
        public boolean economyAnalysis = true;
        public boolean villagerBalancing = true;
        public boolean automaticPriceChanges = true;
        public boolean inflationProtection = true;
        public boolean moneyOnlyVillagers = false;
        public boolean includeWanderingTraders = true;
        public boolean serverOptimization = true;
    }

    public static final class Economy {
        public int analysisIntervalMinutes = 5;
        public int activePlayerDays = 30;
        /** Also count money held in bank balances. */
        public boolean includeBankBalances = true;
        /**
         * fix() clamps this to 1..50 and records a warning when it was out of range.
         */
        public double topSharePercent = 10.0;
        /**
         * fix() raises anything below 1 to 1 without a warning.
         */
        public int minimumPlayersForUpdate = 3;
        /** EMA smoothing of the wealth statistics (more stable than reacting to each analysis). */
        public double statisticsSmoothingFactor = 0.2;
        /** How many recent analyses each player's balance history keeps (288 × 5 min ≈ 24 h). */
        public int historySamples = 288;
        /** Average per-player balance growth (% per hour) above which inflation is assumed. */
        public double inflationThresholdPercentPerHour = 0.5;
        /** Average per-player balance growth (% per hour) below which deflation is assumed. */
        public double deflationThresholdPercentPerHour = -0.5;
        /** Players who never count toward wealth or inflation (e.g. a bot holding a fortune). */
        public Set<String> excludedPlayers = new LinkedHashSet<>();
    }

    public static final class Pricing {
        /**
         * fix() limits this to the range minMoneyPerEmerald..maxMoneyPerEmerald after those two
         * are repaired.
         */
        public long baseMoneyPerEmerald = 100;
        public long minMoneyPerEmerald = 1;
        public long maxMoneyPerEmerald = 1_000_000;
        public double maxIncreasePercentPerUpdate = 5.0;
        public double maxDecreasePercentPerUpdate = 5.0;
        public double priceSmoothingFactor = 0.15;
        public int priceUpdateIntervalMinutes = 60;
        public double medianWeight = 0.55;
        public double averageCapMultiple = 8.0;
        public double maxConcentrationAdjustment = 0.15;
        public double sellFactor = 1.0;
        public double maxSellReduction = 0.30;
        /** Upper bound of the extra price bias applied by active inflation/deflation protection. */
        public double maxInflationBias = 0.05;
        public boolean announceRateChanges = true;
        public boolean showPricingDetails = true;
        public boolean popularityAdjustment = false;
        public double maxPopularityAdjustment = 0.10;
        /**
         * Starts empty, so a freshly constructed config only gets the default checkpoints once
         * fix() runs; an empty list is replaced without a warning.
         */
        public List<WealthCheckpoint> wealthCheckpoints = new ArrayList<>();
        /**
         * Starts empty like wealthCheckpoints; fix() substitutes defaultCategories() when the list
         * is empty or fails validation.
         */
        public List<CategoryBand> categories = new ArrayList<>();
        /**
         * fix() rewrites the keys into lower-case ids with a namespace, so lookups should use that
         * form.
         */
        public Map<String, ItemOverride> itemOverrides = new LinkedHashMap<>();
    }

    public static final class Treasury {
        /**
         * fix() turns any value other than LIMITED (in any letter case) into UNLIMITED, null
         * included.
         */
        public String mode = "UNLIMITED";
        public long startingMoney = 0;
    }

    public static final class Keeper {
        public boolean enabled = false;
        public String name = "ServerKeeper";
        public String uuid = "";
        public String dimension = "minecraft:overworld";
        public double x = 0.5;
        /**
         * fix() resets this to 1000 when it is NaN, below -64 or above 30,000,000.
         */
        public double y = 1000;
        public double z = 0.5;
        /**
         * fix() overwrites this with spectator whatever the file says.
         */
        public String gameMode = "spectator";
        public boolean autoRespawn = true;
        /** Rejoin the game whenever the keeper is disconnected so it keeps counting as an online player. */
        public boolean autoRejoin = true;
        /** Seconds to wait before reconnecting after a disconnect (avoids tight join spam). */
        public int rejoinDelaySeconds = 5;
        /** Safety cap on automatic reconnect attempts, e.g. against kick loops. */
        public int maxRejoinAttemptsPerHour = 20;
        /** When false, hide the keeper from the server-list player count. */
        public boolean countAsOnlinePlayer = true;
        /** Show the keeper in the tab list and /list player listings. */
        public boolean showInTabList = true;
        /** Include the keeper in /balance listings. */
        public boolean showBalance = true;
        public boolean loadChunks = false;
        /** Minutes between "connected players" reports (0 = off). */
        public int playerListReportMinutes = 10;
    }

    /** Auto-optimizer: tier-based, independently switchable modules. */
    public static final class Optimizer {
        /** AUTO = level derived from TPS; MANUAL = keep the manual level until changed. */
        public String mode = "AUTO";
        /**
         * fix() clamps this to 0..4.
         */
        public int manualLevel = 0;

        // TPS thresholds for the escalation levels and the recovery margin.
        public double level1Tps = 17.5;
        /**
         * fix() lowers this to level1Tps when it is higher, so the thresholds never increase from
         * level 1 down to emergency.
         */
        public double level2Tps = 14.0;
        public double level3Tps = 12.0;
        public double emergencyTps = 10.0;
        public double recoveryMarginTps = 1.0;
        public int escalateAfterSeconds = 10;
        public int emergencyAfterSeconds = 5;
        public int recoverAfterSeconds = 120;

        /** Per-optimization active flags (each module can be switched off independently). */
        public Map<String, Boolean> modules = AddonConfig.defaultModules();

        public Monitor monitor = new Monitor();
        public Entity entity = new Entity();
        public Hopper hopper = new Hopper();
        public Chunk chunk = new Chunk();
        public Redstone redstone = new Redstone();
        public Cleanup cleanup = new Cleanup();
        public Network network = new Network();
        public Database database = new Database();

        /**
         * Returns true only when the map holds an explicit true for the lower-cased id; a null id
         * or a missing key gives false. Because fix() lower-cases every stored key, the
         * lower-cased lookup finds entries written in any case.
         */
        public boolean moduleEnabled(String id) {
            if (id == null) return false;
            // Case-insensitive lookup: a hand-edited config.json must not silently disable a module.
            Boolean value = modules.get(id.toLowerCase(Locale.ROOT));
            // Checking for null before unboxing avoids a NullPointerException for ids that are not
            // in the map.
            return value != null && value;
        }
    }

    public static final class Monitor {
        public boolean enabled = true;
        /** Trend history length in seconds. */
        public int historySeconds = 900;
        /** How often the live entity/chunk counts are recalculated. */
        public int scanIntervalSeconds = 30;
    }

    public static final class Entity {
        /** Tier level at/above which item stacks merge. */
        public int mergeItemsAtLevel = 1;
        public double itemMergeRadius = 2.5;
        /** Tier level at/above which AI is throttled. */
        public int throttleAiAtLevel = 2;
        public double aiProtectionRadius = 48.0;
        public int heavyChunkEntityThreshold = 150;
        /** Passive-mob group size that counts as an animal farm. */
        public int animalFarmThreshold = 80;
        /**
         * Copied into an ArrayList so the list can be changed later; List.of alone would be
         * immutable.
         */
        public List<String> aiExcludedTypes = new ArrayList<>(List.of(
                "minecraft:villager", "minecraft:wandering_trader", "minecraft:ender_dragon",
                "minecraft:wither", "minecraft:warden", "minecraft:elder_guardian"));
    }

    public static final class Hopper {
        /** Tier level at/above which fruitless hopper transfers step their cooldown back up. */
        public int backoffAtLevel = 1;
        /**
         * fix() raises values below 1 to 1.
         */
        public int idleFailuresBeforeBackoff = 4;
        /**
         * fix() clamps this to 8..200 ticks.
         */
        public int backoffCooldownTicks = 40;
        public int heavyChunkHopperThreshold = 64;
    }

    public static final class Chunk {
        /** Chunks further than this from every player are "outside the action". */
        public int unnecessaryChunkDistance = 12;
        /** Tier level at/above which the simulation distance of ALL players is lowered (restored when lower). */
        public int reduceSimulationDistanceAtLevel = 3;
        /**
         * fix() clamps this to 2..32 chunks.
         */
        public int minSimulationDistance = 5;
        /** Lower the distance by this many chunks per step while load is high. */
        public int simulationDistanceStep = 2;
    }

    public static final class Redstone {
        /** A chunk is a hotspot when more than this many block updates arrive per second. */
        public int hotspotUpdatesPerSecond = 15_000;
        public boolean throttleEnabled = false;
        public int throttleAtLevel = 3;
    }

    /** Destructive module: opt-in (off by default). */
    public static final class Cleanup {
        /** Automatic entity cleanup; kept in sync with the "cleanup" module toggle. */
        public boolean enabled = false;
        /** Tier level at/above which the server cleans itself automatically. */
        public int autoAtLevel = 2;
        public int autoIntervalMinutes = 10;
        /** Item-stack age in seconds before it may be removed as dropped loot. */
        public int itemMinAgeSeconds = 180;
        /** Players closer than this protect floating loot. */
        public double playerSafeRadius = 24.0;
        public int arrowMinInGroundSeconds = 60;
        public boolean announce = true;
        /** Item ids that are never removed. */
        public List<String> keepItems = new ArrayList<>(List.of(
                "minecraft:elytra", "minecraft:totem_of_undying", "minecraft:nether_star",
                "minecraft:heavy_core", "minecraft:mace", "minecraft:dragon_egg", "minecraft:beacon",
                "minecraft:shulker_box"));
    }

    public static final class Network {
        public int reduceViewDistanceAtLevel = 4;
        public int minViewDistance = 6;
        public int viewDistanceStep = 2;
    }

    public static final class Database {
        /** Periodic save of the addon's own data (seconds, 10..3600). */
        public int addonSaveIntervalSeconds = 60;
        /** Only when SimpleEconomy is installed: let its saves coalesce to limit write amplification. */
        public boolean coalesceSimpleEcoSaves = false;
        public int simpleEcoMaxDelaySeconds = 5;
    }

    /**
     * Builds a new mutable map on each call, so callers and fix() can change it without touching
     * any shared instance. The insertion order fixes the key order, and cleanup is the only module
     * off by default. fix() uses this map as the base and overlays the file's entries on it.
     */
    public static Map<String, Boolean> defaultModules() {
        Map<String, Boolean> modules = new LinkedHashMap<>();
        modules.put("economy", true);
        modules.put("entity", true);
        modules.put("chunk", true);
        modules.put("hopper", true);
        modules.put("redstone", true);
        modules.put("database", true);
        modules.put("network", true);
        modules.put("cleanup", false);
        return modules;
    }

    /**
     * The points have strictly increasing wealth and non-decreasing moneyPerEmerald, so they pass
     * the checks in fixCheckpoints.
     */
    public static List<WealthCheckpoint> defaultCheckpoints() {
        List<WealthCheckpoint> points = new ArrayList<>();
        points.add(new WealthCheckpoint(25_000, 78.125));
        points.add(new WealthCheckpoint(500_000, 683.59375));
        points.add(new WealthCheckpoint(8_000_000, 4394.53125));
        return points;
    }

    /**
     * The bands run contiguously from 1 to 64 emeralds with non-decreasing multipliers, which is
     * exactly what fixCategories requires.
     */
    public static List<CategoryBand> defaultCategories() {
        List<CategoryBand> bands = new ArrayList<>();
        bands.add(new CategoryBand("Very Cheap", 1, 2, 1.0));
        bands.add(new CategoryBand("Cheap", 3, 5, 1.0));
        bands.add(new CategoryBand("Normal", 6, 12, 1.05));
        bands.add(new CategoryBand("Expensive", 13, 24, 1.15));
        bands.add(new CategoryBand("Very Expensive", 25, 40, 1.35));
        bands.add(new CategoryBand("Luxury", 41, 64, 1.60));
        return bands;
    }

    /** Clamp out-of-range values and repair structural defects instead of leaving unsafe values active. */
    public void fix(List<String> warnings) {
        // A null list is replaced by a throwaway list, so callers that don't need the messages can
        // pass null.
        List<String> w = warnings == null ? new ArrayList<>() : warnings;
        // Null sections must be replaced before anything below dereferences them; a JSON file that
        // sets a section to null would otherwise cause a NullPointerException.
        if (features == null) features = new Features();
        if (economy == null) economy = new Economy();
        if (pricing == null) pricing = new Pricing();
        if (treasury == null) treasury = new Treasury();
        if (keeper == null) keeper = new Keeper();
        if (optimizer == null) optimizer = new Optimizer();

        // The migrations run in sequence: a version-1 file passes both steps and gets both
        // warnings, a version-2 file only the second, and a version-3 file neither.
        if (configVersion < 2) {
            // v2 migration: the keeper counts in the server-list player count.
            keeper.countAsOnlinePlayer = true;
            configVersion = 2;
            w.add("config.json updated to version 2: the Server Keeper now counts in the server-list player count (keeper.countAsOnlinePlayer, switch it off on the Keeper page).");
        }
        if (configVersion < 3) {
            // v3 migration: the keeper shows in the tab list and balance listings.
            keeper.showInTabList = true;
            keeper.showBalance = true;
            configVersion = 3;
            w.add("config.json updated to version 3: the Server Keeper now shows in the tab list, /list and /balance (keeper.showInTabList and keeper.showBalance, switch them off on the Keeper page).");
        }
        // Clamped to 0..1440 minutes; 0 keeps the report switched off.
        keeper.playerListReportMinutes = Math.max(0, Math.min(1440, keeper.playerListReportMinutes));

        economy.analysisIntervalMinutes = Math.max(1, economy.analysisIntervalMinutes);
        economy.activePlayerDays = Math.max(1, economy.activePlayerDays);
        // Values repaired through clamp() produce a warning, while the Math.max/Math.min lines
        // repair silently.
        economy.topSharePercent = clamp(economy.topSharePercent, 1, 50, "economy.topSharePercent", w);
        economy.minimumPlayersForUpdate = Math.max(1, economy.minimumPlayersForUpdate);
        economy.statisticsSmoothingFactor = clamp(economy.statisticsSmoothingFactor, 0.01, 1, "economy.statisticsSmoothingFactor", w);
        // Keeps 12..10,000 samples.
        economy.historySamples = Math.max(12, Math.min(10_000, economy.historySamples));
        // A non-positive inflation threshold or a non-negative deflation threshold is reset to its
        // default without a warning, so the two thresholds always lie on opposite sides of zero.
        if (economy.inflationThresholdPercentPerHour <= 0) economy.inflationThresholdPercentPerHour = 0.5;
        if (economy.deflationThresholdPercentPerHour >= 0) economy.deflationThresholdPercentPerHour = -0.5;
        if (economy.excludedPlayers == null) economy.excludedPlayers = new LinkedHashSet<>();

        // For example, min 500 and max 200 become min 200 and max 500 after the swap, and a base
        // of 100 is then raised to 200.
        pricing.minMoneyPerEmerald = Math.max(1, pricing.minMoneyPerEmerald);
        pricing.maxMoneyPerEmerald = Math.max(1, pricing.maxMoneyPerEmerald);
        if (pricing.minMoneyPerEmerald > pricing.maxMoneyPerEmerald) {
            long t = pricing.minMoneyPerEmerald; pricing.minMoneyPerEmerald = pricing.maxMoneyPerEmerald; pricing.maxMoneyPerEmerald = t;
            w.add("pricing.minMoneyPerEmerald was greater than maxMoneyPerEmerald; swapped.");
        }
        pricing.baseMoneyPerEmerald = Math.max(pricing.minMoneyPerEmerald, Math.min(pricing.maxMoneyPerEmerald, pricing.baseMoneyPerEmerald));
        pricing.maxIncreasePercentPerUpdate = clamp(pricing.maxIncreasePercentPerUpdate, 0.1, 100, "pricing.maxIncreasePercentPerUpdate", w);
        pricing.maxDecreasePercentPerUpdate = clamp(pricing.maxDecreasePercentPerUpdate, 0.1, 100, "pricing.maxDecreasePercentPerUpdate", w);
        pricing.priceSmoothingFactor = clamp(pricing.priceSmoothingFactor, 0.01, 1, "pricing.priceSmoothingFactor", w);
        pricing.priceUpdateIntervalMinutes = Math.max(1, pricing.priceUpdateIntervalMinutes);
        pricing.medianWeight = clamp(pricing.medianWeight, 0, 1, "pricing.medianWeight", w);
        pricing.averageCapMultiple = clamp(pricing.averageCapMultiple, 1, 1000, "pricing.averageCapMultiple", w);
        pricing.maxConcentrationAdjustment = clamp(pricing.maxConcentrationAdjustment, 0, 0.5, "pricing.maxConcentrationAdjustment", w);
        pricing.sellFactor = clamp(pricing.sellFactor, 0, 1, "pricing.sellFactor", w);
        pricing.maxSellReduction = clamp(pricing.maxSellReduction, 0, 0.9, "pricing.maxSellReduction", w);
        pricing.maxInflationBias = clamp(pricing.maxInflationBias, 0, 0.5, "pricing.maxInflationBias", w);
        pricing.maxPopularityAdjustment = clamp(pricing.maxPopularityAdjustment, 0, 0.5, "pricing.maxPopularityAdjustment", w);
        // These run after the null checks above, because each helper dereferences pricing.
        fixCheckpoints(w);
        fixCategories(w);
        fixOverrides(w);

        // The literal is the receiver, so a null mode just fails the comparison and falls back to
        // UNLIMITED.
        treasury.mode = "LIMITED".equalsIgnoreCase(treasury.mode) ? "LIMITED" : "UNLIMITED";

        // A null name or one that fails the pattern, such as "ab" or "Server Keeper", is replaced
        // with ServerKeeper and a warning.
        if (keeper.name == null || !keeper.name.matches("[A-Za-z0-9_]{3,16}")) {
            w.add("keeper.name must be 3-16 characters of A-Z, a-z, 0-9 or _; using ServerKeeper.");
            keeper.name = "ServerKeeper";
        }
        if (keeper.uuid == null) keeper.uuid = "";
        if (keeper.dimension == null || keeper.dimension.isBlank()) keeper.dimension = "minecraft:overworld";
        keeper.gameMode = "spectator";
        keeper.rejoinDelaySeconds = Math.max(1, Math.min(600, keeper.rejoinDelaySeconds));
        keeper.maxRejoinAttemptsPerHour = Math.max(1, keeper.maxRejoinAttemptsPerHour);
        // The explicit NaN test is needed because every comparison with NaN is false, so the range
        // checks alone would let NaN through.
        if (Double.isNaN(keeper.y) || keeper.y < -64 || keeper.y > 30_000_000) keeper.y = 1000;

        // Normalizes the mode the same way as treasury.mode: anything other than MANUAL, including
        // null, becomes AUTO.
        optimizer.mode = "MANUAL".equalsIgnoreCase(optimizer.mode) ? "MANUAL" : "AUTO";
        optimizer.manualLevel = Math.max(0, Math.min(4, optimizer.manualLevel));
        // Each lower threshold is first capped at the one above it and then clamped. With level1
        // 15, level2 16, level3 12 and emergency 13, the result is 15, 15, 12 and 12. The 20 upper
        // bound can only lower a value, so the chain stays non-increasing.
        optimizer.level1Tps = clamp(optimizer.level1Tps, 1, 20, "optimizer.level1Tps", w);
        optimizer.level2Tps = clamp(Math.min(optimizer.level2Tps, optimizer.level1Tps), 1, 20, "optimizer.level2Tps", w);
        optimizer.level3Tps = clamp(Math.min(optimizer.level3Tps, optimizer.level2Tps), 1, 20, "optimizer.level3Tps", w);
        optimizer.emergencyTps = clamp(Math.min(optimizer.emergencyTps, optimizer.level3Tps), 0.5, 20, "optimizer.emergencyTps", w);
        optimizer.recoveryMarginTps = clamp(optimizer.recoveryMarginTps, 0, 5, "optimizer.recoveryMarginTps", w);
        optimizer.escalateAfterSeconds = Math.max(1, optimizer.escalateAfterSeconds);
        optimizer.emergencyAfterSeconds = Math.max(1, optimizer.emergencyAfterSeconds);
        optimizer.recoverAfterSeconds = Math.max(5, optimizer.recoverAfterSeconds);

        // Fill in defaults for module keys missing in older config files.
        Map<String, Boolean> fixedModules = defaultModules();
        if (optimizer.modules != null) {
            for (Map.Entry<String, Boolean> e : optimizer.modules.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) fixedModules.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
        }
        optimizer.modules = fixedModules;
        // Nested optimizer sections get the same null repair as the top-level sections, and it has
        // to happen before the clamps below touch their fields.
        if (optimizer.monitor == null) optimizer.monitor = new Monitor();
        if (optimizer.entity == null) optimizer.entity = new Entity();
        if (optimizer.hopper == null) optimizer.hopper = new Hopper();
        if (optimizer.chunk == null) optimizer.chunk = new Chunk();
        if (optimizer.redstone == null) optimizer.redstone = new Redstone();
        if (optimizer.cleanup == null) optimizer.cleanup = new Cleanup();
        if (optimizer.network == null) optimizer.network = new Network();
        if (optimizer.database == null) optimizer.database = new Database();
        // Save interval limited to 10..3600 seconds and the coalescing delay to 1..60 seconds.
        optimizer.database.addonSaveIntervalSeconds = Math.max(10, Math.min(3600, optimizer.database.addonSaveIntervalSeconds));
        optimizer.database.simpleEcoMaxDelaySeconds = Math.max(1, Math.min(60, optimizer.database.simpleEcoMaxDelaySeconds));
        // History limited to 120..7200 seconds, and scans happen at least every 5 seconds apart.
        optimizer.monitor.historySeconds = Math.max(120, Math.min(7200, optimizer.monitor.historySeconds));
        optimizer.monitor.scanIntervalSeconds = Math.max(5, optimizer.monitor.scanIntervalSeconds);
        optimizer.entity.itemMergeRadius = clamp(optimizer.entity.itemMergeRadius, 0.5, 8, "optimizer.entity.itemMergeRadius", w);
        optimizer.entity.aiProtectionRadius = clamp(optimizer.entity.aiProtectionRadius, 8, 256, "optimizer.entity.aiProtectionRadius", w);
        if (optimizer.entity.aiExcludedTypes == null) optimizer.entity.aiExcludedTypes = new ArrayList<>();
        optimizer.hopper.idleFailuresBeforeBackoff = Math.max(1, optimizer.hopper.idleFailuresBeforeBackoff);
        optimizer.hopper.backoffCooldownTicks = Math.max(8, Math.min(200, optimizer.hopper.backoffCooldownTicks));
        optimizer.chunk.minSimulationDistance = Math.max(2, Math.min(32, optimizer.chunk.minSimulationDistance));
        optimizer.chunk.simulationDistanceStep = Math.max(1, optimizer.chunk.simulationDistanceStep);
        optimizer.network.minViewDistance = Math.max(2, Math.min(32, optimizer.network.minViewDistance));
        optimizer.network.viewDistanceStep = Math.max(1, optimizer.network.viewDistanceStep);
        optimizer.redstone.hotspotUpdatesPerSecond = Math.max(100, optimizer.redstone.hotspotUpdatesPerSecond);
        optimizer.cleanup.itemMinAgeSeconds = Math.max(30, optimizer.cleanup.itemMinAgeSeconds);
        optimizer.cleanup.playerSafeRadius = clamp(optimizer.cleanup.playerSafeRadius, 4, 256, "optimizer.cleanup.playerSafeRadius", w);
        optimizer.cleanup.arrowMinInGroundSeconds = Math.max(5, optimizer.cleanup.arrowMinInGroundSeconds);
        optimizer.cleanup.autoIntervalMinutes = Math.max(1, optimizer.cleanup.autoIntervalMinutes);
        if (optimizer.cleanup.keepItems == null) optimizer.cleanup.keepItems = new ArrayList<>();
        // Keep cleanup.enabled and the "cleanup" module flag in sync; either one switches it on.
        optimizer.cleanup.enabled = optimizer.cleanup.enabled || Boolean.TRUE.equals(optimizer.modules.get("cleanup"));
        optimizer.modules.put("cleanup", optimizer.cleanup.enabled);
    }

    /**
     * Keeps only non-null points with positive wealth and positive, non-NaN money, then sorts them
     * by wealth. It needs at least two points with strictly increasing wealth and non-decreasing
     * money; otherwise it uses defaultCheckpoints(). Points dropped by the filter produce no
     * warning of their own.
     */
    private void fixCheckpoints(List<String> w) {
        List<WealthCheckpoint> valid = new ArrayList<>();
        if (pricing.wealthCheckpoints != null) {
            for (WealthCheckpoint p : pricing.wealthCheckpoints) {
                if (p != null && p.wealth > 0 && p.moneyPerEmerald > 0 && !Double.isNaN(p.moneyPerEmerald)) valid.add(p);
            }
        }
        // Sorting first means the order in the file doesn't matter; only the shape of the sorted
        // curve is checked.
        valid.sort((a, b) -> Long.compare(a.wealth, b.wealth));
        boolean monotonic = true;
        for (int i = 1; i < valid.size(); i++) {
            // For example, [(1000, 5), (500, 10)] sorts to [(500, 10), (1000, 5)]; the money
            // falls, so the defaults replace the whole list.
            if (valid.get(i).wealth == valid.get(i - 1).wealth
                    || valid.get(i).moneyPerEmerald < valid.get(i - 1).moneyPerEmerald) { monotonic = false; break; }
        }
        if (valid.size() < 2 || !monotonic) {
            // The warning is only added when the user supplied points, so the empty default list
            // is filled in quietly.
            if (pricing.wealthCheckpoints != null && !pricing.wealthCheckpoints.isEmpty()) {
                w.add("pricing.wealthCheckpoints needs at least 2 increasing points; using defaults.");
            }
            valid = defaultCheckpoints();
        }
        pricing.wealthCheckpoints = valid;
    }

    /**
     * Null bands are dropped and the rest sorted by minEmeralds. The list must start at 1, reach
     * at least 64, and have contiguous ranges, non-blank names, max not below min and positive,
     * non-decreasing multipliers; any failure replaces the whole list with defaultCategories().
     */
    private void fixCategories(List<String> w) {
        List<CategoryBand> bands = new ArrayList<>();
        if (pricing.categories != null) for (CategoryBand b : pricing.categories) if (b != null) bands.add(b);
        bands.sort((a, b) -> Integer.compare(a.minEmeralds, b.minEmeralds));
        // The start and end of the coverage are checked once, before the loop looks at each band's
        // neighbor.
        boolean ok = !bands.isEmpty() && bands.get(0).minEmeralds == 1 && bands.get(bands.size() - 1).maxEmeralds >= 64;
        double lastMultiplier = 0;
        for (int i = 0; ok && i < bands.size(); i++) {
            CategoryBand b = bands.get(i);
            if (b.name == null || b.name.isBlank() || b.maxEmeralds < b.minEmeralds) ok = false;
            else if (b.multiplier <= 0 || Double.isNaN(b.multiplier)) ok = false;
            else if (i > 0 && b.minEmeralds != bands.get(i - 1).maxEmeralds + 1) ok = false;
            else if (b.multiplier < lastMultiplier) ok = false;
            // The loop stops at the next check of ok, but the swap below still runs for the band
            // that failed.
            lastMultiplier = b.multiplier;
            // The bounds are only swapped when both are positive. The swap changes the band
            // objects themselves, even when the list is later replaced by the defaults.
            if (b.minPrice > 0 && b.maxPrice > 0 && b.minPrice > b.maxPrice) {
                long t = b.minPrice; b.minPrice = b.maxPrice; b.maxPrice = t;
                w.add("Category " + b.name + " had minPrice > maxPrice; swapped.");
            }
        }
        if (!ok) {
            if (pricing.categories != null && !pricing.categories.isEmpty()) {
                w.add("pricing.categories must cover 1..64 emeralds contiguously with non-decreasing multipliers; using defaults.");
            }
            bands = defaultCategories();
        }
        pricing.categories = bands;
    }

    /**
     * Keys are normalized by trimming, lower-casing and adding the minecraft namespace when none
     * is present, so " Diamond " becomes "minecraft:diamond". Blank keys and null values are
     * dropped. When two keys normalize to the same id, the later entry replaces the earlier one.
     */
    private void fixOverrides(List<String> w) {
        Map<String, ItemOverride> fixed = new LinkedHashMap<>();
        if (pricing.itemOverrides != null) {
            for (Map.Entry<String, ItemOverride> e : pricing.itemOverrides.entrySet()) {
                if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) continue;
                String id = e.getKey().trim().toLowerCase(Locale.ROOT);
                if (!id.contains(":")) id = "minecraft:" + id;
                ItemOverride o = e.getValue();
                // As with categories, the swap only happens when both bounds are positive, and it
                // modifies the override object in place.
                if (o.minPrice > 0 && o.maxPrice > 0 && o.minPrice > o.maxPrice) {
                    long t = o.minPrice; o.minPrice = o.maxPrice; o.maxPrice = t;
                    w.add("Override " + id + " had minPrice > maxPrice; swapped.");
                }
                fixed.put(id, o);
            }
        }
        pricing.itemOverrides = fixed;
    }

    /**
     * Returns the value unchanged when it is in range. Otherwise it clamps the value, with NaN
     * mapped to min, and logs the key, the bad value and the replacement: clamp(1.5, 0, 1, "k", w)
     * returns 1.0 and adds "k=1.5 is outside [0.0, 1.0]; using 1.0.".
     */
    private static double clamp(double value, double min, double max, String key, List<String> w) {
        if (Double.isNaN(value) || value < min || value > max) {
            double fixed = Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
            w.add(key + "=" + value + " is outside [" + min + ", " + max + "]; using " + fixed + ".");
            return fixed;
        }
        return value;
    }

    /** What is actually active: with the master switch off nothing economy-, optimization- or keeper-related runs. */
    public AddonConfig effective() {
        // While the switch is on, callers get this very instance, so any change they make changes
        // the live config.
        if (enabled) return this;
        // Serializing and parsing again makes a separate copy, so switching everything off below
        // leaves this config untouched.
        AddonConfig c = Json.GSON.fromJson(Json.GSON.toJson(this), AddonConfig.class);
        // Repairs the copy so that features, modules and the cleanup and keeper sections exist
        // before they are set.
        c.fix(new ArrayList<>());
        c.features.economyAnalysis = false;
        c.features.villagerBalancing = false;
        c.features.automaticPriceChanges = false;
        c.features.inflationProtection = false;
        c.features.moneyOnlyVillagers = false;
        c.features.includeWanderingTraders = false;
        c.features.serverOptimization = false;
        // replaceAll keeps every module key and only sets its value to false, so moduleEnabled
        // reports false for every id.
        c.optimizer.modules.replaceAll((id, on) -> false);
        c.optimizer.cleanup.enabled = false;
        c.keeper.enabled = false;
        return c;
    }

    /**
     * Running fix() on a new instance fills the empty checkpoint and category lists with the
     * defaults and completes the module map.
     */
    public static AddonConfig defaults() {
        AddonConfig c = new AddonConfig();
        c.fix(new ArrayList<>());
        return c;
    }
}
