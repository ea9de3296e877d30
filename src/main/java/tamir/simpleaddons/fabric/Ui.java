package tamir.simpleaddons.fabric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/** GUI item and text formatting helpers. */
public final class Ui {

    private Ui() {}

    private static List<Component> lines(Collection<String> lore) {
        List<Component> out = new ArrayList<>();
        for (String l : lore) {
            if (l == null) continue;
            // Lore is capped at 60 lines. Null entries are skipped and do not count toward the
            // cap.
            if (out.size() >= 60) break;
            // Lore and custom names render italic by default, hence withItalic(false).
            out.add(Component.literal(l).withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)));
        }
        return out;
    }

    public static ItemStack icon(Item item, String name, ChatFormatting color, Collection<String> lore) {
        // A null item falls back to a barrier, so the slot is never empty.
        ItemStack stack = new ItemStack(item == null ? Items.BARRIER : item);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(name).withStyle(s -> s.withItalic(false).withColor(color)));
        // With null or empty lore, the LORE component is left unset.
        if (lore != null && !lore.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(lines(lore)));
        }
        return stack;
    }

    public static ItemStack icon(Item item, String name, ChatFormatting color, String... lore) {
        return icon(item, name, color, List.of(lore));
    }

    /**
     * A copy of a real item: the item's own name plus an optional red suffix,
     * with the lore replaced. The item identity is untouched.
     */
    public static ItemStack decorate(ItemStack real, String nameSuffix, Collection<String> lore) {
        ItemStack stack = real.copy();
        if (nameSuffix != null && !nameSuffix.isEmpty()) {
            stack.set(DataComponents.CUSTOM_NAME,
                    Component.empty()
                            .append(real.getHoverName())
                            .append(Component.literal(nameSuffix).withStyle(ChatFormatting.RED))
                            .withStyle(s -> s.withItalic(false)));
        }
        // Unlike icon(), the lore is always replaced, so an empty collection clears the copy's
        // lore.
        stack.set(DataComponents.LORE, new ItemLore(lines(lore)));
        return stack;
    }

    public static ItemStack filler() {
        ItemStack stack = new ItemStack(colored("gray", "stained_glass_pane"));
        // A single-space name makes hovering show a blank name instead of the item's name.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        return stack;
    }

    private static final Map<String, Item> COLORED = new ConcurrentHashMap<>();

    /**
     * A colored block by literal namespaced id (minecraft:red_concrete),
     * resolved once through the item registry with a stone fallback.
     */
    public static Item colored(String color, String suffix) {
        // Locale.ROOT keeps lower-casing independent of the server locale. For example, ("RED",
        // "concrete") gives "minecraft:red_concrete", which is also the cache key.
        String id = "minecraft:" + color.toLowerCase(Locale.ROOT) + "_" + suffix;
        // The stone fallback is cached too, so each id hits the registry only once.
        return COLORED.computeIfAbsent(id, key -> {
            Item resolved = BuiltInRegistries.ITEM.getValue(Identifier.parse(key));
            return resolved == null || resolved == Items.AIR ? Items.STONE : resolved;
        });
    }

    /** Item by literal namespaced id, resolved through the item registry. */
    public static Item item(String id) {
        // A null id is parsed as "". Invalid ids make tryParse return null, and the result is
        // paper.
        Identifier parsed = Identifier.tryParse(id == null ? "" : id);
        if (parsed == null) return Items.PAPER;
        Item item = BuiltInRegistries.ITEM.getValue(parsed);
        // Both null and air mean "no such item" and fall back to paper.
        return item == null || item == Items.AIR ? Items.PAPER : item;
    }

    /** Registry id for an item, e.g. minecraft:emerald. */
    public static String id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** Display name of a stack (custom name or the vanilla hover name). */
    public static String name(ItemStack stack) {
        return stack.getHoverName().getString();
    }

    /** "stone_button" -> "Stone button". */
    public static String pretty(String id) {
        if (id == null) return "?";
        // Only the text after the first colon is kept, e.g. "minecraft:stone_button" -> "stone
        // button".
        String v = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        v = v.replace('_', ' ');
        // Only the first character is upper-cased and the rest keeps its case. An empty result
        // stays empty.
        return v.isEmpty() ? v : v.substring(0, 1).toUpperCase(Locale.ROOT) + v.substring(1);
    }

    public static String pct(double v) {
        // The sign is always shown: 2.345 -> "+2.3%", and -0.04 -> "-0.0%".
        return String.format(Locale.ROOT, "%+.1f%%", v);
    }

    public static String num(long v) {
        // Locale.ROOT uses comma grouping, e.g. 1234567 -> "1,234,567".
        return String.format(Locale.ROOT, "%,d", v);
    }

    public static String dec(double v) {
        // Locale.ROOT always gives a '.' decimal point, e.g. 19.96 -> "20.0".
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
