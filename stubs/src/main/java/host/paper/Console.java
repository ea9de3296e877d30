// Stand-in for a Paper server's console: the words of ../shared/HOSTS.md that drive the
// in-memory server (players, clicks, villagers, world input); any other line is a server command.
package host.paper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import tamir.simpleeco.SimpleEco;

/**
 * Unlike a real Paper console, which dispatches every line as a command, these words are handled
 * first. So stop, op, deop, give and kill never reach the server commands of those names. Here op
 * and deop act only on online players, while the vanilla commands also take offline ones.
 */
final class Console {
    private final PaperServer server;

    Console(PaperServer server) {
        this.server = server;
    }

    private void out(String s) { server.out(s); }
    private PluginManager pm() { return server.getPluginManager(); }

    void run(String line) {
        if (line.isBlank()) return;
        List<String> w = PaperServer.words(line);
        String word = PaperServer.lower(w.get(0));
        switch (word) {
            case "stop" -> server.stopLater();
            case "wait" -> server.waitTicks(Math.round(Double.parseDouble(w.get(1)) * 20));
            case "tps" -> out(String.format(java.util.Locale.ROOT, "TPS %.1f, MSPT %.2f",
                    server.tps(), server.getAverageTickTime()));
            case "join" -> join(w.get(1), w.size() > 2 && w.get(2).equalsIgnoreCase("op"));
            case "quit" -> quit(player(w.get(1)));
            case "op", "deop" -> {
                player(w.get(1)).setOp(word.equals("op"));
                out((word.equals("op") ? "Made " : "Took operator from ") + w.get(1));
            }
            case "tablist" -> tablist(player(w.get(1)));
            case "as" -> command(player(w.get(1)), String.join(" ", w.subList(2, w.size())));
            case "tab" -> tab(line.stripLeading().substring(3).stripLeading());
            case "look" -> look(player(w.get(1)));
            case "click" -> click(player(w.get(1)), Integer.parseInt(w.get(2)), w.size() > 3 ? w.get(3) : "");
            case "close" -> player(w.get(1)).closeInventory();
            case "villager" -> villager(w);
            case "trader" -> trader();
            case "use" -> use(player(w.get(1)), entity(w.get(2)));
            case "trade" -> vanillaTrade(player(w.get(1)), (AbstractVillager) entity(w.get(2)));
            case "give" -> give(player(w.get(1)), w);
            case "inv" -> inv(player(w.get(1)));
            case "money" -> money(w);
            case "spawn" -> spawn(w);
            case "age" -> age(Integer.parseInt(w.get(1)));
            case "kill" -> kill(w.get(1));
            case "info" -> info(entity(w.get(1)));
            case "world" -> world();
            case "load", "unload" -> chunk(word.equals("load"), Integer.parseInt(w.get(1)), Integer.parseInt(w.get(2)));
            case "hopper" -> hoppers(Integer.parseInt(w.get(1)), Integer.parseInt(w.get(2)), Integer.parseInt(w.get(3)));
            case "redstone" -> redstone(Integer.parseInt(w.get(1)), Integer.parseInt(w.get(2)), Integer.parseInt(w.get(3)));
            case "enable", "disable" -> plugin(word, w.get(1));
            default -> command(server.consoleSender, line.trim());
        }
    }

    // ---------------------------------------------------------------- players and commands

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void join(String name, boolean op) {
        if (server.getPlayerExact(name) != null) {
            out(name + " is already online");
            return;
        }
        server.game().login(name, offlineId(name), op);
    }

    /** A player the game placed in its player list enters the world; everyone hears of it. */
    void joined(Player p) {
        server.world().addEntity(p);
        server.players().put(p.getUniqueId(), p);
        PlayerJoinEvent e = new PlayerJoinEvent(p, Component.text(p.getName() + " joined the game"));
        pm().callEvent(e);
        broadcast(e.joinMessage());
    }

    private void quit(Player p) {
        server.game().logout(p);
    }

    /** A player the game took out of its player list leaves. */
    void left(Player p) {
        PlayerQuitEvent e = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game"));
        pm().callEvent(e);
        p.closeInventory();
        server.players().remove(p.getUniqueId());
        p.setOnline(false);
        p.getWorld().removeEntity(p);
        broadcast(e.quitMessage());
    }

    /** The online players this player sees in the tab list. */
    private void tablist(Player viewer) {
        StringJoiner j = new StringJoiner(", ");
        for (Player p : server.players().values()) if (viewer.canSee(p)) j.add(p.getName());
        out("Tab list of " + viewer.getName() + ": " + j);
    }

    /** A message every player sees, and the console. */
    private void broadcast(Component message) {
        if (message == null) return;
        out(PaperServer.plain(message));
        for (Player p : server.players().values()) p.sendMessage(message);
    }

    private void command(CommandSender sender, String line) {
        List<String> w = PaperServer.words(line.startsWith("/") ? line.substring(1) : line);
        String label = PaperServer.lower(w.get(0));
        PluginCommand c = server.commands().get(label);
        if (c == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        if (!c.execute(sender, label, w.subList(1, w.size()).toArray(String[]::new))) {
            sender.sendMessage(Component.text("Usage: /" + label));
        }
    }

    private void tab(String line) {
        List<String> w = PaperServer.words(line.startsWith("/") ? line.substring(1) : line);
        if (line.endsWith(" ")) w.add("");
        PluginCommand c = server.commands().get(PaperServer.lower(w.get(0)));
        List<String> options = c == null ? List.of()
                : c.tabComplete(server.consoleSender, w.get(0), w.subList(1, w.size()).toArray(String[]::new));
        out("Completions: " + String.join(", ", options));
    }

    // ---------------------------------------------------------------- screens

    private void look(Player p) {
        Inventory top = p.getOpenInventory().getTopInventory();
        if (top.title() == null) {
            out(p.getName() + " has no screen open");
            return;
        }
        out("Screen of " + p.getName() + ": " + PaperServer.plain(top.title()));
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack s = top.getItem(i);
            if (s == null || s.getType() == Material.GRAY_STAINED_GLASS_PANE) continue;
            out("  " + i + ": " + describe(s));
        }
    }

    private static String describe(ItemStack s) {
        StringJoiner j = new StringJoiner(" | ");
        j.add(s.getType().getKey().getKey() + " x" + s.getAmount() + " \"" + PaperServer.plain(s.effectiveName()) + "\"");
        ItemMeta m = s.getItemMeta();
        if (m != null && m.hasLore()) for (Component c : m.lore()) j.add(PaperServer.plain(c));
        return j.toString();
    }

    private void click(Player p, int slot, String how) {
        ClickType type = switch (PaperServer.lower(how)) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        // Only the event is fired, so an uncancelled click moves no items here. On a real server
        // the vanilla inventory action follows. Only left, right and shift-left clicks exist.
        pm().callEvent(new InventoryClickEvent(p.getOpenInventory(), slot, type));
    }

    // ---------------------------------------------------------------- villagers

    private Entity entity(String id) {
        int n = Integer.parseInt(id);
        for (Entity e : server.world().getEntities()) if (e.getEntityId() == n) return e;
        throw new IllegalArgumentException("no entity " + id);
    }

    /** villager PROFESSION LEVEL [baby] [OFFERS]: a villager beside the spawn with four offers (or OFFERS, repeated). */
    private void villager(List<String> w) {
        Villager v = server.world().spawn(new Location(server.world(), 2.5, 64, 2.5), Villager.class, null);
        v.setProfession(Villager.Profession.valueOf(w.get(1).toUpperCase(java.util.Locale.ROOT)));
        v.setVillagerLevel(w.size() > 2 ? Integer.parseInt(w.get(2)) : 1);
        v.setAdult(!w.contains("baby"));
        // The offers are these four fixed recipes, added in blocks of four until there are at
        // least OFFERS, so OFFERS 6 gives 8. A real villager instead draws its offers from its
        // profession's trade pool as it levels. OFFERS is read only from a fourth or later word,
        // so in "villager farmer 2" the 2 is the level.
        int offers = w.get(w.size() - 1).matches("\\d+") && w.size() > 3 ? Integer.parseInt(w.get(w.size() - 1)) : 4;
        while (v.getRecipeCount() < offers && v.getProfession() != Villager.Profession.NONE
                && v.getProfession() != Villager.Profession.NITWIT) {
            v.addRecipe(recipe(new ItemStack(Material.BREAD, 6), 16, 2, new ItemStack(Material.EMERALD, 1)));
            v.addRecipe(recipe(new ItemStack(Material.EMERALD, 1), 16, 2, new ItemStack(Material.WHEAT, 20)));
            v.addRecipe(recipe(new ItemStack(Material.DIAMOND_SWORD, 1), 3, 10,
                    new ItemStack(Material.EMERALD, 12), new ItemStack(Material.BOOK, 1)));
            v.addRecipe(recipe(new ItemStack(Material.STONE, 4), 12, 1, new ItemStack(Material.COBBLESTONE, 8)));
        }
        out("Villager spawned: id " + v.getEntityId() + " (" + PaperServer.lower(v.getProfession().name())
                + ", level " + v.getVillagerLevel() + (v.isAdult() ? "" : ", baby") + ")");
    }

    private void trader() {
        WanderingTrader t = server.world().spawn(new Location(server.world(), 2.5, 64, -1.5), WanderingTrader.class, null);
        t.addRecipe(recipe(new ItemStack(Material.GOLDEN_APPLE, 1), 4, 0, new ItemStack(Material.EMERALD, 5)));
        t.addRecipe(recipe(new ItemStack(Material.EMERALD, 1), 8, 0, new ItemStack(Material.ROTTEN_FLESH, 10)));
        out("Wandering trader spawned: id " + t.getEntityId());
    }

    private static MerchantRecipe recipe(ItemStack result, int maxUses, int xp, ItemStack... costs) {
        MerchantRecipe r = new MerchantRecipe(result, 0, maxUses, true, xp, 0.05f);
        for (ItemStack c : costs) r.addIngredient(c);
        return r;
    }

    /** A right-click with the main hand; what no plugin cancels gets its vanilla result. */
    private void use(Player p, Entity target) {
        PlayerInteractAtEntityEvent at = new PlayerInteractAtEntityEvent(p, target, EquipmentSlot.HAND);
        pm().callEvent(at);
        PlayerInteractEntityEvent e = new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND);
        pm().callEvent(e);
        if (e.isCancelled() || at.isCancelled()) return;
        ItemStack hand = p.getInventory().getItemInMainHand();
        // Any entity takes the name here, whereas a real name tag only names living entities other
        // than players.
        if (hand.getType() == Material.NAME_TAG && hand.getItemMeta().hasDisplayName()) {
            target.customName(hand.getItemMeta().displayName());
            hand.setAmount(hand.getAmount() - 1);
            p.getInventory().setItem(0, hand);
            out(p.getName() + " named entity " + target.getEntityId() + " " + PaperServer.plain(target.customName()));
        } else if (target instanceof AbstractVillager v && v.getRecipeCount() > 0
                && !(v instanceof Villager vil && !vil.isAdult())) {
            vanillaTrade(p, v);
        } else {
            out(p.getName() + " right-clicked entity " + target.getEntityId() + ": nothing happens");
        }
    }

    /** The vanilla trade screen of a merchant, as the game (or another plugin) opens it. */
    private void vanillaTrade(Player p, AbstractVillager v) {
        if (p.openInventory(new MerchantInventory(v)) != null) {
            v.setTradingPlayer(p);
            out(p.getName() + " opened the vanilla trade screen of entity " + v.getEntityId());
        }
    }

    private void info(Entity e) {
        StringBuilder b = new StringBuilder("Entity " + e.getEntityId() + ": " + e.getType().getKey().getKey());
        if (e.customName() != null) b.append(" named ").append(PaperServer.plain(e.customName()));
        if (e instanceof Mob m) b.append(m.isAware() ? ", aware" : ", AI off").append(", tags ").append(m.getScoreboardTags());
        if (e instanceof Villager v) {
            b.append(", level ").append(v.getVillagerLevel()).append(", xp ").append(v.getVillagerExperience());
        }
        if (e instanceof AbstractVillager v) {
            b.append(", trading with ").append(v.getTrader() == null ? "nobody" : v.getTrader().getName());
            for (MerchantRecipe r : v.getRecipes()) b.append(", ").append(r.getResult()).append(" used ")
                    .append(r.getUses()).append('/').append(r.getMaxUses());
        }
        out(b.toString());
    }

    // ---------------------------------------------------------------- items and money

    /** give NAME ITEM COUNT [display name…] */
    private void give(Player p, List<String> w) {
        Material m = Material.matchMaterial(w.get(2));
        if (m == null) throw new IllegalArgumentException("unknown item " + w.get(2));
        ItemStack s = new ItemStack(m, w.size() > 3 ? Integer.parseInt(w.get(3)) : 1);
        if (w.size() > 4) named(s, String.join(" ", w.subList(4, w.size())));
        for (ItemStack left : p.getInventory().addItem(s).values()) p.getWorld().dropItem(p.getLocation(), left);
        out("Gave " + s + " to " + p.getName());
    }

    private static void named(ItemStack s, String name) {
        ItemMeta meta = s.getItemMeta();
        meta.displayName(Component.text(name));
        s.setItemMeta(meta);
    }

    private void inv(Player p) {
        StringJoiner j = new StringJoiner(", ");
        ItemStack[] all = p.getInventory().getStorageContents();
        for (int i = 0; i < all.length; i++) if (all[i] != null) j.add(i + ": " + all[i]);
        out("Inventory of " + p.getName() + ": " + (j.length() == 0 ? "empty" : j) + " (traded with villagers "
                + p.getStatistic(Statistic.TRADED_WITH_VILLAGER) + " times)");
    }

    private void money(List<String> w) {
        if (!SimpleEco.isReady()) {
            out("SimpleEco is not running");
            return;
        }
        Player online = server.getPlayerExact(w.get(1));
        UUID id = online != null ? online.getUniqueId() : offlineId(w.get(1));
        if (w.size() > 2) SimpleEco.setBalance(id, Long.parseLong(w.get(2)));
        out("Balance of " + w.get(1) + ": " + SimpleEco.formatMoney(SimpleEco.balance(id)));
    }

    // ---------------------------------------------------------------- world input

    /** spawn TYPE COUNT [x z] [name…]: items (item or item:MATERIAL), arrows, mobs. */
    private void spawn(List<String> w) {
        String[] type = PaperServer.lower(w.get(1)).split(":");
        int count = Integer.parseInt(w.get(2));
        boolean at = w.size() > 4;
        double x = at ? Double.parseDouble(w.get(3)) : 0.5;
        double z = at ? Double.parseDouble(w.get(4)) : 0.5;
        String name = w.size() > (at ? 5 : 3) ? String.join(" ", w.subList(at ? 5 : 3, w.size())) : null;
        World world = server.world();
        for (int i = 0; i < count; i++) {
            Location l = new Location(world, x, 64, z);
            Entity e = switch (type[0]) {
                case "item" -> {
                    ItemStack s = new ItemStack(type.length > 1 ? Material.matchMaterial(type[1]) : Material.COBBLESTONE);
                    if (name != null) named(s, name);
                    yield world.dropItem(l, s);
                }
                case "arrow" -> world.spawn(l, AbstractArrow.class, a -> a.setInBlock(true));
                // Cows and sheep come as plain Animals, and other types as a bare Mob carrying the
                // type. A real server creates the entity of that type with its own behaviour.
                case "cow", "sheep" -> world.spawn(l, Animals.class, null);
                default -> world.addEntity(new Mob(l, EntityType.valueOf(type[0].toUpperCase(java.util.Locale.ROOT))));
            };
            if (name != null && !(e instanceof Item)) e.customName(Component.text(name));
        }
        out("Spawned " + count + " " + w.get(1) + " at " + x + " " + z);
    }

    /** age SECONDS: every entity has lived that much longer (arrows stuck in blocks too). */
    private void age(int seconds) {
        for (Entity e : server.world().getEntities()) {
            for (int i = 0; i < seconds * 20; i++) {
                if (e instanceof AbstractArrow) e.tick();
            }
            if (!(e instanceof AbstractArrow)) e.setTicksLived(e.getTicksLived() + seconds * 20);
        }
        out("Entities aged by " + seconds + " s");
    }

    /** kill NAME|ID: a player dies and respawns; another entity dies and is gone. */
    private void kill(String who) {
        Player p = server.getPlayerExact(who);
        if (p != null) {
            List<ItemStack> drops = new ArrayList<>();
            // The drops and the clearing below cover only the 36 storage slots. A real death also
            // drops the armour and the off-hand item.
            for (ItemStack s : p.getInventory().getStorageContents()) if (s != null) drops.add(s);
            PlayerDeathEvent e = new PlayerDeathEvent(p, drops, Component.text(p.getName() + " died"));
            p.setDead(true);
            pm().callEvent(e);
            if (!e.getKeepInventory()) for (int i = 0; i < 36; i++) p.getInventory().setItem(i, null);
            for (ItemStack s : e.getDrops()) p.getWorld().dropItem(p.getLocation(), s);
            broadcast(e.deathMessage());
            // The respawn comes at once, while a real player stays dead until the client asks to
            // respawn.
            p.spigot().respawn();
            return;
        }
        Entity e = entity(who);
        // The death event carries no drops, where a real mob death lists its loot.
        if (e instanceof LivingEntity l) pm().callEvent(new EntityDeathEvent(l, new ArrayList<>()));
        e.remove();
        out("Entity " + who + " died");
    }

    private void world() {
        World w = server.world();
        Map<String, Integer> kinds = new HashMap<>();
        int off = 0;
        for (Entity e : w.getEntities()) {
            kinds.merge(e.getType().getKey().getKey(), 1, Integer::sum);
            if (e instanceof Mob m && !m.isAware()) off++;
        }
        out("World " + w.getName() + ": simulation distance " + w.getSimulationDistance() + ", view distance "
                + w.getViewDistance() + ", " + w.getChunkCount() + " chunks, entities " + kinds + ", mobs with AI off " + off);
    }

    /** Unloads or loads a chunk (chunk coordinates); its entities load with it. */
    private void chunk(boolean load, int cx, int cz) {
        Chunk c = server.world().getChunkAt(cx, cz);
        c.setLoaded(load);
        // Only EntitiesLoadEvent fires, and only on load. A real server also fires ChunkLoadEvent,
        // and on unload it fires ChunkUnloadEvent and EntitiesUnloadEvent.
        if (load) pm().callEvent(new EntitiesLoadEvent(List.of(c.getEntities())));
        out("Chunk " + cx + " " + cz + (load ? " loaded" : " unloaded"));
    }

    private void hoppers(int x, int z, int count) {
        Chunk c = server.world().getChunkAt(x >> 4, z >> 4);
        for (int i = 0; i < count; i++) c.addTileEntity(new Block(server.world(), x, z, Material.HOPPER));
        out("Placed " + count + " hoppers in chunk " + c.getX() + " " + c.getZ());
    }

    /** redstone X Z COUNT: COUNT power changes at a block within this tick; says how many a plugin held. */
    private void redstone(int x, int z, int count) {
        Block b = new Block(server.world(), x, z, Material.REDSTONE_WIRE);
        server.world().getChunkAt(x >> 4, z >> 4);
        int held = 0;
        for (int i = 0; i < count; i++) {
            int old = i % 2 == 0 ? 0 : 15;
            BlockRedstoneEvent e = new BlockRedstoneEvent(b, old, 15 - old);
            pm().callEvent(e);
            if (e.getNewCurrent() == old) held++;
        }
        out("Redstone: " + count + " power changes at " + x + " " + z + ", " + held + " held back");
    }

    private void plugin(String what, String name) {
        Plugin p = pm().getPlugin(name);
        if (p == null && name.equals("SimpleEco") && what.equals("enable")) {
            p = server.load(new SimpleEco(), "SimpleEco", List.of());
        }
        if (p == null) {
            out("No plugin " + name);
            return;
        }
        if (what.equals("enable")) pm().enablePlugin(p);
        else pm().disablePlugin(p);
        out(name + (p.isEnabled() ? " enabled" : " disabled"));
    }
}
