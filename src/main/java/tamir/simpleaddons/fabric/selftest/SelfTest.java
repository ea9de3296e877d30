package tamir.simpleaddons.fabric.selftest;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import tamir.schooleco.LeaderboardCache;
import tamir.schooleco.PriceManager;
import tamir.schooleco.SchoolEco;
import tamir.schooleco.SellBoxMenu;
import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.economy.EconomyReport;
import tamir.simpleaddons.core.optimize.ActionPlan;
import tamir.simpleaddons.core.optimize.CleanupReport;
import tamir.simpleaddons.core.trade.MoneyOffer;
import tamir.simpleaddons.core.util.Json;
import tamir.simpleaddons.fabric.FabricAddon;
import tamir.simpleaddons.fabric.bridge.SimpleEcoBridge;
import tamir.simpleaddons.fabric.keeper.KeeperConnection;
import tamir.simpleaddons.fabric.menu.AdminMenu;
import tamir.simpleaddons.fabric.optimize.FabricOptimizer;
import tamir.simpleaddons.fabric.trade.MoneyTradeMenu;
import tamir.simpleaddons.fabric.trade.VillagerTrading;

/**
 * In-game self-test. Runs only when started with {@code -Dsimpleaddons.selftest=true} and writes a PASS/FAIL report
 * to {@code simpleaddons-selftest.txt}, then stops the server. It exercises the money trader, the economy analysis,
 * the admin panel and commands, the server optimizer (one level at a time), the Keeper, smart cleanup and the
 * Schooleconomy commands.
 *
 * <p>Trades run through the real entry points ({@link VillagerTrading#onUseEntity} and
 * {@link MoneyTradeMenu#clicked}) with a real server-side test player.
 *
 * <p>The self-test backs up the addon config at the first step and restores it from memory during teardown, and every
 * entity it spawns is removed again on teardown.
 */
public final class SelfTest {
    private static final String BOT = "SATestBot";

    /**
     * waitTicks is how many ticks to skip after this action before the next step runs.
     */
    private record Step(String name, int waitTicks, Runnable action) {}

    private final FabricAddon addon;
    private final List<String> lines = new ArrayList<>();
    private final Deque<Step> steps = new ArrayDeque<>();

    private int passed;
    private int failed;
    /**
     * 60 ticks is 3 s at 20 ticks per second before the first step.
     */
    private int wait = 60; // ticks to wait before the first step
    private boolean running;
    /**
     * The watchdog thread reads this field, so it is volatile.
     */
    private volatile boolean finished;

    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer bot;
    private KeeperConnection botConnection;
    private UUID botId;
    private int groundY;
    /** Everything spawned by the test, removed again on teardown. */
    private final List<Entity> spawned = new ArrayList<>();
    private final List<Villager> villagers = new ArrayList<>();

    // The addon config is backed up and restored on teardown; the original distances are what the optimizer checks
    // compare against.
    private String backupConfig;
    private int originalSim;
    private int originalView;
    /** {@code pause-when-empty-seconds} to restore on a dedicated server (the test lowers it around the pause phase). */
    private int originalPause = -1;
    private long treasuryBefore;
    private int chunksBefore;

    // The offer bought in testBuy, reused by later steps
    private Villager buyVillager;
    private int buyIndex = -1;
    private long buyPrice;
    private List<ItemEntity> mergeItems = new ArrayList<>();
    private ItemEntity cleanupPlain;
    private ItemEntity cleanupNamed;
    private ItemEntity cleanupNear;

    private SelfTest(FabricAddon addon) {
        this.addon = addon;
    }

    public static void register(FabricAddon addon) {
        SelfTest t = new SelfTest(addon);
        ServerLifecycleEvents.SERVER_STARTED.register(t::start);
        ServerTickEvents.END_SERVER_TICK.register(t::tick);
        addon.log.warn("SELFTEST enabled (-Dsimpleaddons.selftest=true): the server will run the self-test and stop.");
    }

    private void start(MinecraftServer s) {
        this.server = s;
        this.level = s.overworld();
        plan();
        this.running = true;
        // Never let a self-test that hangs on the server thread hang the whole run.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(6 * 60 * 1000L);
            } catch (InterruptedException ex) {
                return;
            }
            if (!finished) {
                check("watchdog", false, "self-test did not finish within 6 minutes (server stopped ticking?)");
                s.execute(this::finish);
            }
        }, "SimpleAddons-selftest-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /**
     * With wait = N, the next N ticks return early and the step runs on tick N+1, because the
     * post-decrement leaves wait at -1 when it fires. A waitTicks of 0 therefore runs the
     * following step on the very next tick.
     */
    private void tick(MinecraftServer s) {
        if (!running || finished) {
            return;
        }
        if (wait-- > 0) {
            return;
        }
        Step step = steps.poll();
        if (step == null) {
            finish();
            return;
        }
        addon.log.info("SELFTEST step: {}", step.name());
        // Throwable is caught so that one broken step records a FAIL and the rest of the plan
        // still runs, instead of the exception escaping the server tick.
        try {
            step.action.run();
        } catch (Throwable t) {
            check(step.name, false, "exception " + t);
            addon.log.error("SELFTEST step '" + step.name + "' threw", t);
        }
        // The delay is set even when the action threw, so a failing step still gives later steps
        // their settle time.
        wait = step.waitTicks;
    }

    /**
     * The lines list is locked because the watchdog thread can also add to it. A null or empty
     * detail adds no " - " suffix.
     */
    private void check(String name, boolean ok, String detail) {
        String line = (ok ? "PASS " : "FAIL ") + name + (detail == null || detail.isEmpty() ? "" : " - " + detail);
        synchronized (lines) {
            lines.add(line);
        }
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        if (ok) {
            addon.log.info("SELFTEST {}", line); // INFO only when green; a failure becomes WARN
        } else {
            addon.log.warn("SELFTEST {}", line);
        }
    }

    private void step(String name, int waitTicks, Runnable action) {
        steps.add(new Step(name, waitTicks, action));
    }

    // The test plan

    private void plan() {
        // The order matters. setup creates the test player every later step uses, and testBuy sets
        // buyVillager and buyIndex for the shift-buy and price-rise steps.
        step("setup", 20, this::setup);
        step("spawn villagers", 10, this::spawnVillagers);
        // The first promise of the addon: a plain villager stays vanilla until the module is switched on.
        step("money-only OFF leaves villagers vanilla", 0, () -> {
            // PASS means the addon declined the interaction and left it to vanilla.
            InteractionResult r = VillagerTrading.onUseEntity(bot, level, InteractionHand.MAIN_HAND, villagers.get(0), null);
            check("money-only OFF leaves villagers vanilla", r == InteractionResult.PASS, "result " + r);
        });
        step("enable money-only villagers", 5, () -> {
            addon.updateConfig(c -> c.features.moneyOnlyVillagers = true);
            check("enable money-only villagers", addon.config().features.moneyOnlyVillagers, "");
        });
        step("buy with money", 5, this::testBuy);
        step("shift-click buys until out of stock", 5, this::testShiftBuy);
        step("sell for money", 5, this::testSell);
        step("price rise is never charged", 5, this::testPriceRise);
        step("closing releases the villager", 5, () -> {
            bot.closeContainer();
            check("closing releases the villager", villagers.stream().noneMatch(AbstractVillager::isTrading), "");
        });

        // The 60-tick wait gives the analysis time before the report is read.
        step("economy analysis", 60, () -> addon.maybeAnalyze(server, System.currentTimeMillis(), true, false, null));
        step("economy report", 0, this::testReport);

        step("admin panel", 5, this::testPanel);
        step("admin commands", 5, this::testCommands);

        // Optimizer: each level only turns on its own measures, and lower levels must switch the higher ones back off.
        step("optimizer level 3", 50, () -> {
            originalSim = server.getPlayerList().getSimulationDistance();
            originalView = server.getPlayerList().getViewDistance();
            addon.updateConfig(c -> {
                c.optimizer.mode = "MANUAL";
                c.optimizer.manualLevel = 3;
            });
        });
        step("level 3 applied", 0, () -> {
            ActionPlan p = FabricOptimizer.PLAN;
            // Manual mode: the simulation distance drops by 2, not below its floor.
            int sim = server.getPlayerList().getSimulationDistance();
            // Worked example: original 10, floor 5 expects 8; original 6, floor 5 expects 5,
            // because the floor wins.
            int expected = Math.max(addon.config().optimizer.chunk.minSimulationDistance, originalSim - 2);
            check("level 3: simulation distance stepped down", sim == expected, originalSim + " -> " + sim + " (expected " + expected + ")");
            check("level 3: AI throttle every 4th tick", p.throttleAi() && p.aiRunEvery() == 4, "aiRunEvery " + p.aiRunEvery());
            check("level 3: hopper backoff + item merge on", p.hopperBackoff() && p.mergeItems(), "");
        });
        step("optimizer emergency", 50, () -> addon.updateConfig(c -> c.optimizer.manualLevel = 4));
        step("emergency applied", 0, () -> {
            // Emergency steps the view distance down by 2, not below its floor.
            int view = server.getPlayerList().getViewDistance();
            // Worked example: original view 12, floor 6 expects 10.
            int expected = Math.max(addon.config().optimizer.network.minViewDistance, originalView - 2);
            check("emergency: view distance stepped down", view == expected, originalView + " -> " + view + " (expected " + expected + ")");
        });
        step("optimizer back to level 0", 50, () -> addon.updateConfig(c -> c.optimizer.manualLevel = 0));
        step("level 0 restores everything", 0, () -> {
            int sim = server.getPlayerList().getSimulationDistance();
            int view = server.getPlayerList().getViewDistance();
            check("level 0 restores simulation distance", sim == originalSim, "now " + sim + ", original " + originalSim);
            check("level 0 restores view distance", view == originalView, "now " + view + ", original " + originalView);
            // This is a reference comparison, so level 0 must install the ActionPlan.VANILLA
            // instance itself.
            check("level 0 plan is vanilla", FabricOptimizer.PLAN == ActionPlan.VANILLA, "");
        });

        step("item merge setup", 7 * 20, this::setupMerge);
        step("item merge result", 0, this::checkMerge);

        // Smart cleanup must never delete anything important.
        step("cleanup setup (items age 32 s)", 33 * 20, this::setupCleanup);
        step("smart cleanup", 5, this::testCleanup);

        // Keeper
        step("keeper join", 6 * 20, () -> addon.updateConfig(c -> {
            c.keeper.enabled = true;
            c.keeper.x = 8.5;
            c.keeper.z = 8.5;
        }));
        step("keeper online and hidden", 0, this::testKeeper);
        // Live toggles apply to a connected Keeper.
        step("keeper visibility switches off", 7 * 20, () -> {
            // This treasury value is the baseline the next step uses to show that dropping the
            // Keeper's account leaves the total unchanged.
            treasuryBefore = addon.balancer.treasury().money();
            addon.updateConfig(c -> {
                c.keeper.countAsOnlinePlayer = false;
                c.keeper.showInTabList = false;
                c.keeper.showBalance = false;
            });
        });
        step("keeper hidden with the switches off", 0, () -> {
            // "Count Keeper as a player" off: the server-list ping shows the real players only.
            ServerStatus status = server.getStatus();
            int shown = status == null ? -1 : status.players().map(p -> p.online()).orElse(-1);
            // Minus 1 leaves out the Keeper. The test player is still online at this point and
            // counts as a real player.
            int real = server.getPlayerList().getPlayerCount() - 1;
            check("server-list ping leaves the keeper out when the box is off", shown == real,
                    "ping shows " + shown + ", real players " + real);
            // "Show in tab list" off: he is left out of /list; "show balance" off: he has no Simple Eco account.
            String name = addon.config().keeper.name;
            List<String> list = command("list");
            check("keeper left out of /list when the tab switch is off", !list.isEmpty() && list.stream().noneMatch(l -> l.contains(name)),
                    list.isEmpty() ? "no output" : list.get(0));
            check("keeper has no Simple Eco account when the balance switch is off", addon.eco() != null && !addon.eco().hasRecord(addon.keeperUuid()), "");
            // Removing his account from Simple Eco's records must never count the treasury twice.
            check("removing his account never counts the treasury twice", addon.balancer.treasury().money() == treasuryBefore,
                    "before " + treasuryBefore + ", after " + addon.balancer.treasury().money());
            // The switches are turned back on so the master-switch steps start from the default
            // visibility.
            addon.updateConfig(c -> {
                c.keeper.countAsOnlinePlayer = true;
                c.keeper.showInTabList = true;
                c.keeper.showBalance = true;
            });
        });
        // The Keeper must stay online for 40 s without a timeout kick.
        step("keeper stays online (40 s)", 40 * 20, () -> { });
        step("keeper still online", 0, () -> check("keeper stays online (no timeout kick)", addon.keeper.isOnline(server), ""));

        // Pause-when-empty on a dedicated server must not deadlock the whole test below.
        step("server keeps ticking with only the Keeper", 12 * 20, this::testNoPause);
        step("pause check", 0, () -> {
            // No measurement is needed for this PASS. Steps only advance from the tick handler, so
            // reaching this step at all proves the server kept ticking through the 12 s wait.
            check("server kept ticking with only the Keeper online", true, "12 s with pause-when-empty-seconds=3 and no real players");
            // Only the Keeper is online and he holds no chunk loads, so the loaded chunk count must go down.
            int after = server.overworld().getChunkSource().getLoadedChunksCount();
            check("chunks unload when only the Keeper is online (he holds none)", after < chunksBefore,
                    chunksBefore + " loaded chunks -> " + after);
        });

        // The master switch: OFF means the addon keeps nothing of itself alive on the server
        step("master switch off", 5 * 20, () -> {
            // The pause delay is restored before the addon is switched off. originalPause >= 0
            // only when testNoPause lowered it.
            if (server instanceof DedicatedServer ds && originalPause >= 0) {
                ds.setPauseWhenEmptySeconds(originalPause);
            }
            command("sa off");
        });
        step("everything stops while the addon is off", 0, () -> {
            check("/sa off turns the addon off", !addon.settings().enabled && !addon.config().enabled, "");
            check("keeper leaves while the addon is off", !addon.keeper.isOnline(server), "");
            check("modules are off while the addon is off", !addon.config().features.moneyOnlyVillagers && !addon.config().features.serverOptimization, "");
            // Off must not erase anything: the choices are kept under the hood
            check("saved choices are kept while off", addon.settings().keeper.enabled && addon.settings().features.moneyOnlyVillagers, "");
        });
        step("master switch on", 10 * 20, () -> command("sa on"));
        step("everything is back when the addon is on", 0, () -> {
            check("/sa on turns the addon on", addon.config().enabled, "");
            check("keeper rejoins when the addon is on", addon.keeper.isOnline(server), addon.keeperSupervisor.status(System.currentTimeMillis()).detail());
            check("modules are back when the addon is on", addon.config().features.moneyOnlyVillagers, "");
        });

        step("keeper off", 3 * 20, () -> addon.updateConfig(c -> c.keeper.enabled = false));
        step("keeper left", 0, () -> check("keeper leaves when disabled", !addon.keeper.isOnline(server), ""));
    }

    // Setup

    private void setup() {
        // Remember the real config so the run cannot alter it (teardown restores this snapshot).
        backupConfig = Json.GSON.toJson(addon.settings());
        check("Simple Eco connected", addon.economyReady(), addon.economyStatus());
        groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
        // This name-based UUID from "OfflinePlayer:" + name is the same scheme an offline-mode
        // server uses, so the test player gets the same id on every run.
        botId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + BOT).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(botId, BOT);
        ClientInformation info = ClientInformation.createDefault();
        botConnection = new KeeperConnection();
        bot = new ServerPlayer(server, level, profile, info);
        bot.snapTo(0.5, groundY, 0.5, 0f, 0f);
        // KeeperConnection stands in for a network connection; placeNewPlayer makes the test
        // player count as online in the player list and in /list.
        server.getPlayerList().placeNewPlayer(botConnection, bot, new CommonListenerCookie(profile, 0, info, false));
        bot.setGameMode(GameType.SURVIVAL);
        check("test player joined", server.getPlayerList().getPlayer(botId) == bot, "at 0 " + groundY + " 0");
        // Give the test player money through Simple Eco itself.
        SimpleEcoBridge eco = addon.eco();
        if (eco != null) {
            // The balance check uses >= because the stable UUID may already hold money from an
            // earlier run.
            eco.give(botId, 1_000_000L);
        }
        check("test player has Simple Eco money", eco != null && eco.balance(botId) >= 1_000_000L, eco == null ? "no bridge" : addon.formatMoney(eco.balance(botId)));
    }

    /** Vanilla villagers with jobs whose offers really come out of their vanilla trade tables. */
    private void spawnVillagers() {
        List<ResourceKey<VillagerProfession>> jobs = List.of(VillagerProfession.FARMER, VillagerProfession.LIBRARIAN,
                VillagerProfession.FLETCHER, VillagerProfession.CLERIC, VillagerProfession.BUTCHER, VillagerProfession.TOOLSMITH);
        for (int i = 0; i < jobs.size(); i++) {
            // create can return null; that job is skipped and the size check below then fails.
            Villager v = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            if (v == null) {
                continue;
            }
            v.setVillagerData(v.getVillagerData().withProfession(level.registryAccess(), jobs.get(i)).withLevel(1));
            v.snapTo(2.5 + i, groundY, 2.5, 0f, 0f);
            // With no AI the villagers stay on their spots, x 2.5 to 7.5 at z 2.5.
            v.setNoAi(true);
            level.addFreshEntity(v);
            // Offers are generated on first access; this call makes them exist before any quote is
            // taken.
            v.getOffers(); // generates the vanilla offers
            villagers.add(v);
            spawned.add(v);
        }
        int offers = villagers.stream().mapToInt(v -> v.getOffers().size()).sum();
        check("vanilla villagers with jobs spawned", villagers.size() == jobs.size() && offers > 0,
                villagers.size() + " villagers, " + offers + " vanilla offers");
    }

    /** First in-stock offer quoted as {@code kind}, as {@code {villagerIndex, offerIndex}}, or null if there is none. */
    private int[] findOffer(MoneyOffer.Kind kind, boolean noItemCosts) {
        long now = System.currentTimeMillis();
        for (int vi = 0; vi < villagers.size(); vi++) {
            Villager v = villagers.get(vi);
            for (int i = 0; i < v.getOffers().size(); i++) {
                var o = v.getOffers().get(i);
                if (o.isOutOfStock()) {
                    continue;
                }
                // The quote uses the offer index as well, so findOffer returns villager and offer
                // positions rather than the offer object.
                MoneyOffer m = addon.balancer.quote(VillagerTrading.view(o, i), now);
                // With noItemCosts, only offers whose money quote needs no extra items qualify.
                // The first match in villager order, then offer order, is returned.
                if (m.kind() == kind && (!noItemCosts || m.itemCosts().isEmpty())) {
                    return new int[]{vi, i};
                }
            }
        }
        return null;
    }

    /**
     * Only non-equipment slots are counted; armour and offhand are ignored.
     */
    private int count(Item item) {
        int n = 0;
        for (ItemStack s : bot.getInventory().getNonEquipmentItems()) {
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }

    /** Puts the item costs of {@code o} (cost A only if {@code includeA}) into the test player's inventory. Emeralds are never handed out. */
    private void giveCosts(MerchantOffer o, boolean includeA) {
        if (includeA && !o.getCostA().isEmpty() && !o.getCostA().is(Items.EMERALD)) {
            bot.getInventory().add(o.getCostA().copy());
        }
        if (!o.getCostB().isEmpty() && !o.getCostB().is(Items.EMERALD)) {
            bot.getInventory().add(o.getCostB().copy());
        }
    }

    private MoneyTradeMenu open(Villager v) {
        // Any open container is closed first, so an earlier trading session has released its
        // villager before the new one opens.
        bot.closeContainer();
        InteractionResult r = VillagerTrading.onUseEntity(bot, level, InteractionHand.MAIN_HAND, v, null);
        boolean ok = bot.containerMenu instanceof MoneyTradeMenu;
        if (!ok) {
            check("money screen opens", false, "result " + r + ", menu " + bot.containerMenu.getClass().getSimpleName());
        }
        return ok ? (MoneyTradeMenu) bot.containerMenu : null;
    }

    private void testBuy() {
        // An offer with money only is preferred; one that also needs item costs is the fallback.
        int[] found = findOffer(MoneyOffer.Kind.BUY, true);
        if (found == null) {
            found = findOffer(MoneyOffer.Kind.BUY, false);
        }
        if (found == null) {
            check("buy with money", false, "no villager had a BUY offer");
            return;
        }
        Villager v = villagers.get(found[0]);
        int index = found[1];
        MerchantOffer o = v.getOffers().get(index);
        giveCosts(o, false);
        MoneyOffer quote = addon.balancer.quote(VillagerTrading.view(o, index), System.currentTimeMillis());

        var eco = addon.eco();
        long before = eco.balance(botId);
        long treasuryBefore = addon.balancer.treasury().money();
        int tradesBefore = addon.balancer.trades().all().size();
        int usesBefore = o.getUses();
        int xpBefore = v.getVillagerXp();
        Item result = o.getResult().getItem();
        int haveBefore = count(result);
        int emeraldsBefore = count(Items.EMERALD);

        MoneyTradeMenu menu = open(v);
        if (menu == null) {
            return;
        }
        check("money screen opens and villager is trading", v.isTrading() && v.getTradingPlayer() == bot, "");
        // Buy, exactly like clicking the offer in the money UI.
        menu.clicked(MoneyTradeMenu.slotForIndex(index), 0, ContainerInput.PICKUP, bot);

        long after = eco.balance(botId);
        String what = o.getResult().getCount() + "x " + o.getResult().getHoverName().getString() + " (" + quote.category() + ")";
        check("buy charged the exact money price", before - after == quote.money(),
                what + ": charged " + addon.formatMoney(before - after) + ", quoted " + addon.formatMoney(quote.money())
                        + " (1 emerald = " + addon.formatMoney(addon.balancer.rate()) + ")");
        check("buy gave the vanilla result item", count(result) > haveBefore, "");
        check("vanilla bookkeeping: uses +1", o.getUses() == usesBefore + 1, usesBefore + " -> " + o.getUses());
        // Offers that grant 0 XP are exempt; any other offer must raise the villager's XP.
        check("vanilla bookkeeping: villager XP", o.getXp() == 0 || v.getVillagerXp() > xpBefore, xpBefore + " -> " + v.getVillagerXp());
        check("treasury received the money", addon.balancer.treasury().money() - treasuryBefore == quote.money(), "");
        check("trade logged", addon.balancer.trades().all().size() == tradesBefore + 1, "");
        check("emeralds never touched", count(Items.EMERALD) == emeraldsBefore, "");
        buyVillager = v;
        buyIndex = index;
        buyPrice = quote.money();
    }

    private void testShiftBuy() {
        if (buyVillager == null) {
            check("shift-click buys until out of stock", false, "no earlier buy");
            return;
        }
        MerchantOffer o = buyVillager.getOffers().get(buyIndex);
        // The costs are handed out 20 times so that item costs do not end the shift-click loop
        // before the offer runs out.
        for (int i = 0; i < 20; i++) {
            giveCosts(o, false);
        }
        MoneyTradeMenu menu = open(buyVillager);
        if (menu == null) {
            return;
        }
        long before = addon.eco().balance(botId);
        // QUICK_MOVE is the shift-click action.
        menu.clicked(MoneyTradeMenu.slotForIndex(buyIndex), 0, ContainerInput.QUICK_MOVE, bot);
        check("shift-click buys until out of stock", o.isOutOfStock(),
                o.getUses() + "/" + o.getMaxUses() + " uses, paid " + addon.formatMoney(before - addon.eco().balance(botId)));
        // Out of stock: a further purchase attempt charges nothing.
        long mid = addon.eco().balance(botId);
        // The offer is now out of stock, so this plain click must leave the balance at mid.
        menu.clicked(MoneyTradeMenu.slotForIndex(buyIndex), 0, ContainerInput.PICKUP, bot);
        check("out-of-stock offer charges nothing", addon.eco().balance(botId) == mid, "");
    }

    private void testSell() {
        int[] found = findOffer(MoneyOffer.Kind.SELL, false);
        if (found == null) {
            check("sell for money", false, "no villager had a SELL offer");
            return;
        }
        Villager v = villagers.get(found[0]);
        int index = found[1];
        MerchantOffer o = v.getOffers().get(index);
        giveCosts(o, true);
        Item sold = o.getCostA().getItem();
        int have = count(sold);
        MoneyOffer quote = addon.balancer.quote(VillagerTrading.view(o, index), System.currentTimeMillis());

        long before = addon.eco().balance(botId);
        long paidOutBefore = addon.balancer.treasury().totalOut();
        MoneyTradeMenu menu = open(v);
        if (menu == null) {
            return;
        }
        menu.clicked(MoneyTradeMenu.slotForIndex(index), 0, ContainerInput.PICKUP, bot);

        long gained = addon.eco().balance(botId) - before;
        check("sell paid the money payout", gained == quote.money(),
                o.getCostA().getCount() + "x " + o.getCostA().getHoverName().getString() + ": paid "
                        + addon.formatMoney(gained) + ", quoted " + addon.formatMoney(quote.money()));
        // Exactly the cost-A count must leave the inventory, e.g. 20 -> 0 for a 20-item offer
        // given once.
        check("sell took the items", count(sold) == have - o.getCostA().getCount(), have + " -> " + count(sold));
        check("treasury paid the payout", addon.balancer.treasury().totalOut() - paidOutBefore == quote.money(), "");
        // The sell payout can never exceed the money value of the emeralds the vanilla offer would pay.
        check("sell payout never exceeds the buy price per emerald", quote.money() <= o.getResult().getCount() * addon.balancer.rate(), "");
    }

    private void testPriceRise() {
        if (buyVillager == null) {
            check("price rise is never charged", false, "no earlier buy");
            return;
        }
        // Buy the same offer again after the emerald price has multiplied.
        buyVillager.restock();
        MerchantOffer o = buyVillager.getOffers().get(buyIndex);
        giveCosts(o, false);
        MoneyTradeMenu menu = open(buyVillager);
        if (menu == null) {
            return;
        }
        long rate = addon.balancer.rate();
        long before = addon.eco().balance(botId);
        // The rate is raised after the menu was opened, so the menu still shows the old price; the
        // click must only refresh and charge nothing. The original rate is set back right after
        // the check.
        addon.balancer.setRateManually(rate * 10, "selftest", System.currentTimeMillis());
        menu.clicked(MoneyTradeMenu.slotForIndex(buyIndex), 0, ContainerInput.PICKUP, bot);
        check("price rise is never charged (click only refreshes)", addon.eco().balance(botId) == before,
                "rate " + rate + " -> " + rate * 10 + ", old price " + addon.formatMoney(buyPrice));
        addon.balancer.setRateManually(rate, "selftest", System.currentTimeMillis());
    }

    private void testReport() {
        Optional<EconomyReport> report = addon.balancer.lastReport();
        check("economy analysis produced a report", report.isPresent(), report.map(r ->
                r.activePlayers() + " active, total " + addon.formatMoney(r.totalMoney())).orElse("none"));
        report.ifPresent(r -> {
            check("health score 0-100", r.health() != null && r.health().score() >= 0 && r.health().score() <= 100,
                    r.health() == null ? "none" : r.health().score() + " " + r.health().label() + "; " + r.health().recommendation());
            AddonConfig.Pricing p = addon.config().pricing;
            long rate = addon.balancer.rate();
            check("emerald rate inside protection bounds",
                    rate >= p.minMoneyPerEmerald && rate <= p.maxMoneyPerEmerald,
                    "1 emerald = " + addon.formatMoney(rate));
        });
    }

    private void testPanel() {
        // The test player is made op so the panel opens, and deopped further down to test the
        // refusal.
        server.getPlayerList().op(bot.nameAndId());
        AdminMenu.open(bot, AdminMenu.Page.MAIN);
        check("admin panel opens for an admin", bot.containerMenu instanceof AdminMenu, bot.containerMenu.getClass().getSimpleName());
        if (bot.containerMenu instanceof AdminMenu menu) {
            // Click the module toggle (slot 22) and verify the feature flag flipped, then flip it back.
            boolean before = addon.config().features.economyAnalysis;
            // Clicking slot 22 twice must leave the flag where it started, so the run does not
            // change the setting.
            menu.clicked(22, 0, ContainerInput.PICKUP, bot);
            boolean flipped = addon.config().features.economyAnalysis == !before;
            menu.clicked(22, 0, ContainerInput.PICKUP, bot);
            check("panel toggle flips and saves the setting", flipped && addon.config().features.economyAnalysis == before, "");
            // Navigate to the dashboard page.
            menu.clicked(10, 0, ContainerInput.PICKUP, bot);
            check("panel navigates to the Economy Dashboard", bot.containerMenu instanceof AdminMenu && bot.containerMenu != menu, "");
            bot.closeContainer();
            // Non-ops cannot open it.
            server.getPlayerList().deop(bot.nameAndId());
            AdminMenu.open(bot, AdminMenu.Page.MAIN);
            check("admin panel refused to non-admins", !(bot.containerMenu instanceof AdminMenu), "");
            bot.closeContainer();
        }
    }

    /**
     * Output is captured through a custom source. acceptsSuccess and acceptsFailure are true so
     * that both kinds of message are recorded, and shouldInformAdmins is false so nothing is
     * echoed to ops. Command strings are passed without a leading slash.
     */
    private List<String> command(String cmd) {
        List<String> out = new ArrayList<>();
        CommandSource capture = new CommandSource() {
            @Override public void sendSystemMessage(Component c) { out.add(c.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSource(capture), cmd);
        return out;
    }

    private void testCommands() {
        // The one command replaces the old tree: typing it shows the status instead of subcommand errors.
        for (String c : List.of("sa", "simpleaddons")) {
            List<String> out = command(c);
            boolean ok = !out.isEmpty() && out.stream().noneMatch(l -> l.contains("unexpected error") || l.contains("Unknown or incomplete"));
            check("/" + c + " shows the status in the console", ok,
                    out.isEmpty() ? "no output" : out.get(0) + (out.size() > 1 ? " (+" + (out.size() - 1) + " lines)" : ""));
        }
        // The old subcommand tree is gone: an argument is "incorrect", not a status line
        List<String> old = command("sa keeper on");
        check("old subcommands are gone (only on|off)", old.stream().anyMatch(l -> l.contains("Incorrect argument") || l.contains("Unknown")),
                old.isEmpty() ? "no output" : old.get(0));
        // Same state again = a clear message, not a spam of config writes
        List<String> again = command("sa on");
        check("/sa on while on says it is already on", again.stream().anyMatch(l -> l.contains("already ON")),
                again.isEmpty() ? "no output" : again.get(0));
    }

    // Server optimization

    private void setupMerge() {
        // Level 1 runs the item merge.
        addon.updateConfig(c -> c.optimizer.manualLevel = 1);
        mergeItems = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Eight single cobblestone items are laid 1.5 blocks apart along x (20.5 to 31.0) at z
            // 20.5, all inside the box checkMerge scans.
            ItemEntity e = new ItemEntity(level, 20.5 + i * 1.5, groundY + 0.2, 20.5, new ItemStack(Items.COBBLESTONE));
            e.setDeltaMovement(0, 0, 0);
            level.addFreshEntity(e);
            mergeItems.add(e);
            spawned.add(e);
        }
    }

    private void checkMerge() {
        // The box covers x 18 to 36, z 18 to 23 and 3 blocks above and below groundY, which holds
        // all eight spawn points.
        List<ItemEntity> left = level.getEntitiesOfClass(ItemEntity.class, new AABB(18, groundY - 3, 18, 36, groundY + 3, 23),
                e -> e.isAlive() && e.getItem().is(Items.COBBLESTONE));
        int total = left.stream().mapToInt(e -> e.getItem().getCount()).sum();
        // Fewer than 8 entities means merges happened, and a total of 8 means no cobblestone was
        // lost.
        check("item merge: 8 scattered stacks merged (vanilla alone would not)", left.size() < 8 && total == 8,
                left.size() + " entities holding " + total + " cobblestone");
        // The level is set back to 0, so the merge does not run during the cleanup and Keeper
        // steps.
        addon.updateConfig(c -> c.optimizer.manualLevel = 0);
    }

    private void setupCleanup() {
        // Items older than 30 s become cleanup candidates.
        addon.updateConfig(c -> c.optimizer.cleanup.itemMinAgeSeconds = 30);
        // Three items aged past the 30 s threshold by the next step: a plain one, a named one and one next to the
        // test player.
        cleanupPlain = new ItemEntity(level, 60.5, groundY + 0.2, 60.5, new ItemStack(Items.DIRT, 5));
        ItemStack named = new ItemStack(Items.DIAMOND);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Precious"));
        cleanupNamed = new ItemEntity(level, 64.5, groundY + 0.2, 60.5, named);
        cleanupNear = new ItemEntity(level, 1.5, groundY + 0.2, -2.5, new ItemStack(Items.GRAVEL, 3));
        for (ItemEntity e : List.of(cleanupPlain, cleanupNamed, cleanupNear)) {
            e.setDeltaMovement(0, 0, 0);
            level.addFreshEntity(e);
            spawned.add(e);
        }
    }

    private void testCleanup() {
        // The dry run comes first: it must leave the plain item alive, and its count must equal
        // what the real run removes.
        CleanupReport dry = addon.runtime.runCleanup(server, true, "selftest dry");
        check("cleanup dry run removes nothing", cleanupPlain.isAlive() && dry.dryRun(), dry.totalRemoved() + " would be removed");
        CleanupReport real = addon.runtime.runCleanup(server, false, "selftest");
        check("cleanup removed the old plain item", !cleanupPlain.isAlive(), real.totalRemoved() + " removed, " + real.totalKept() + " kept");
        check("cleanup kept the named (important) item", cleanupNamed.isAlive(), "");
        check("cleanup kept the item next to a player", cleanupNear.isAlive(), "");
        check("dry run and real run agree", dry.totalRemoved() == real.totalRemoved(), dry.totalRemoved() + " vs " + real.totalRemoved());
    }

    // Keeper + Schooleconomy

    private void testKeeper() {
        boolean online = addon.keeper.isOnline(server);
        ServerPlayer k = addon.keeper.player();
        check("keeper joined as a server-side player", online && k != null && server.getPlayerList().getPlayer(addon.keeperUuid()) != null, addon.keeper.mode());
        if (k == null) {
            return;
        }
        // A spectator high up, left out of the server-list name sample.
        check("keeper is a spectator 1000 blocks up", k.isSpectator() && Math.abs(k.getY() - 1000) < 3, "y=" + (int) k.getY());
        String name = addon.config().keeper.name;
        check("keeper is left out of the server-list name sample", !k.clientInformation().allowsListing(), "");
        // Simple Eco's side: his account shows the treasury as his balance and is last on /baltop.
        long treasury = Math.max(0, addon.balancer.treasury().money());
        long balance = addon.eco() == null ? -1 : addon.eco().balance(addon.keeperUuid());
        check("keeper has a Simple Eco account showing the treasury (/balance)", addon.eco() != null
                && addon.eco().hasRecord(addon.keeperUuid()) && balance == treasury, "balance " + balance + ", treasury " + treasury);
        List<String> bal = command("balance " + name);
        check("/balance " + name + " runs", bal.stream().noneMatch(l -> l.contains("unexpected error")), bal.isEmpty() ? "no output" : bal.get(0));
        List<String> list = command("list");
        check("keeper shows in /list", list.stream().anyMatch(l -> l.contains(name)), list.isEmpty() ? "no output" : list.get(0));
        List<LeaderboardCache.Entry> board = LeaderboardCache.entries();
        check("keeper is last on /baltop", !board.isEmpty() && board.get(board.size() - 1).uuid().equals(addon.keeperUuid().toString()),
                board.size() + " entries, last " + (board.isEmpty() ? "-" : board.get(board.size() - 1).name()));
        // Every item has a price, a netherite block included.
        long netheriteBlock = PriceManager.getPrice(Items.NETHERITE_BLOCK);
        check("every item has a price (netherite block)", netheriteBlock > 0, "$" + netheriteBlock);

        // Balance lookups create no accounts.
        UUID ghost = UUID.randomUUID();
        // A random UUID has no record, so any entry under it afterwards was created by the lookup.
        SchoolEco.balance(ghost);
        check("looking up a balance creates no account", !SchoolEco.DATA.balances.containsKey(ghost.toString()), "");

        // /sell box: sells what is inside when it closes.
        long before = SchoolEco.balance(botId);
        boolean opened = SellBoxMenu.open(bot);
        if (opened && bot.containerMenu instanceof SellBoxMenu sellBox) {
            // Closing the box must sell the single netherite block, so the gain must equal its
            // price exactly.
            sellBox.getContainer().setItem(0, new ItemStack(Items.NETHERITE_BLOCK));
            bot.closeContainer();
        }
        long gained = SchoolEco.balance(botId) - before;
        check("/sell box sells what is inside when it closes", opened && gained == netheriteBlock, "opened " + opened + ", gained " + gained);

        // "Count Keeper as a player" is on by default: the server list counts him too.
        ServerStatus status = server.getStatus();
        int shown = status == null ? -1 : status.players().map(p -> p.online()).orElse(-1);
        // Minus 1 removes the Keeper from the count. With counting on, the ping must show one more
        // than the real players, e.g. 2 when only the test player is real.
        int real = server.getPlayerList().getPlayerCount() - 1;
        check("server-list ping counts the keeper (Count in server list is on by default)", shown == real + 1,
                "ping shows " + shown + ", real players " + real + ", player list " + server.getPlayerList().getPlayerCount());
    }

    // Pause on empty

    private void testNoPause() {
        // The test player disconnects here so that only the Keeper stays online for the pause and
        // chunk checks.
        botConnection.disconnect(Component.literal("self-test player leaving"));
        botConnection.handleDisconnection();
        if (server.getPlayerList().getPlayer(botId) != null) {
            server.getPlayerList().remove(bot); // fallback if the connection cleanup did not remove him
        }
        check("test player left", server.getPlayerList().getPlayer(botId) == null, "players left: " + server.getPlayerList().getPlayerCount());
        // The Keeper is the last player online. Dedicated servers: lower the pause delay to 3 s, the server must
        // keep ticking anyway.
        if (server instanceof DedicatedServer ds) {
            // The original delay is saved before it is lowered to 3 s. The master-switch step and
            // teardown put it back; -1 means it was never changed (not a dedicated server).
            originalPause = ds.pauseWhenEmptySeconds();
            ds.setPauseWhenEmptySeconds(3);
        }
        // Loaded chunks now, compared after the wait.
        chunksBefore = server.overworld().getChunkSource().getLoadedChunksCount();
    }

    // Teardown

    private void finish() {
        // Both the empty step queue and the watchdog can reach this method, so only the first call
        // tears down and writes the report.
        if (finished) {
            return;
        }
        finished = true;
        running = false;
        // Teardown errors are only logged, so the report file is still written and the server
        // still halted.
        try {
            // Leave no test residue on the server: restore pause lowering, remove every spawned entity and the test
            // player, then put the addon config back to what it was when the run started.
            if (server instanceof DedicatedServer ds && originalPause >= 0) {
                ds.setPauseWhenEmptySeconds(originalPause);
            }
            for (Entity e : spawned) {
                if (e.isAlive()) {
                    e.discard();
                }
            }
            if (bot != null && server.getPlayerList().getPlayer(botId) != null) {
                server.getPlayerList().remove(bot);
            }
            if (backupConfig != null) {
                // Only these six sections are copied from the snapshot into the live config
                // through updateConfig.
                AddonConfig original = Json.GSON.fromJson(backupConfig, AddonConfig.class);
                addon.updateConfig(c -> {
                    c.features = original.features;
                    c.economy = original.economy;
                    c.pricing = original.pricing;
                    c.treasury = original.treasury;
                    c.keeper = original.keeper;
                    c.optimizer = original.optimizer;
                });
            }
        } catch (Throwable t) {
            addon.log.warn("SELFTEST teardown problem: {}", t.toString());
        }
        // The lines are copied under the lock so the file write does not race a late check from
        // the watchdog.
        List<String> out = new ArrayList<>();
        synchronized (lines) {
            out.addAll(lines);
        }
        out.add("");
        out.add("SELFTEST RESULT: " + passed + " passed, " + failed + " failed");
        try {
            // The relative path resolves against the server's working directory.
            Files.write(Path.of("simpleaddons-selftest.txt"), out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            addon.log.warn("Could not write simpleaddons-selftest.txt: {}", e.toString());
        }
        addon.log.info("SELFTEST RESULT: {} passed, {} failed", passed, failed);
        // halt(false) stops the server without waiting for the shutdown to complete.
        server.halt(false);
    }
}
