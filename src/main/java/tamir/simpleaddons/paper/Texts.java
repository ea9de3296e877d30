package tamir.simpleaddons.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shared chat and inventory-item text helpers.
 *
 * <p>All item text is adventure {@link Component}s with the italic flag explicitly cleared
 * (Minecraft renders item names/lore italic by default). Lore kept as plain strings accepts
 * one line per entry; long text can be wrapped onto multiple entries with {@link #wrap}.
 */
final class Texts {
  static final TextColor GOOD = NamedTextColor.GREEN;
  static final TextColor WATCH = NamedTextColor.YELLOW;
  static final TextColor BAD = NamedTextColor.RED;
  static final TextColor INFO = NamedTextColor.GRAY;
  static final TextColor TITLE = NamedTextColor.GOLD;
  static final TextColor VALUE = NamedTextColor.AQUA;

  static final String COLLECTING = "Collecting...";

  static final String PREFIX = "[Simple Eco Addons] ";

  private Texts() {
  }

  // ------------------------------------------------------------------
  // Components
  // ------------------------------------------------------------------

  static Component text(String s, TextColor color) {
    // A null string becomes empty text. Italic is cleared because item names and lore otherwise
    // render italic.
    return Component.text(s == null ? "" : s, color).decoration(TextDecoration.ITALIC, false);
  }

  static Component line(String s) {
    return text(s, INFO);
  }

  /** Flattens a component back to plain text. */
  static String plain(Component c) {
    return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
  }

  // ------------------------------------------------------------------
  // Messaging
  // ------------------------------------------------------------------

  /** Sends a {@code [Simple Eco Addons]} prefixed message. */
  static void send(CommandSender to, String message, TextColor color) {
    if (to == null) {
      return;
    }
    // Chat messages keep the default style; a null recipient is skipped without error.
    to.sendMessage(Component.text(PREFIX, TITLE).append(Component.text(message, color)));
  }

  static void send(CommandSender to, String message) {
    send(to, message, NamedTextColor.WHITE);
  }

  /** Plain dollar text with thousands separators. */
  static String fallbackMoney(long amount) {
    // Locale.ROOT keeps the comma separator whatever the server locale is; -1234567 gives
    // "-$1,234,567".
    return (amount < 0 ? "-$" : "$") + String.format(Locale.ROOT, "%,d", Math.abs(amount));
  }

  // ------------------------------------------------------------------
  // Item builders
  // ------------------------------------------------------------------

  /** Builds a menu item with the given name and zero or more lore lines. */
  static ItemStack item(Material material, Component name, List<Component> lore) {
    ItemStack stack = new ItemStack(material);
    ItemMeta meta = stack.getItemMeta();
    // An item with no meta gets neither name nor lore and is returned bare.
    if (meta != null) {
      meta.displayName(name);
      // Lore is only set when there is at least one line, so an empty list leaves the new stack
      // without lore.
      if (lore != null && !lore.isEmpty()) {
        meta.lore(lore);
      }
      stack.setItemMeta(meta);
    }
    return stack;
  }

  /** Convenience: single-color plain-string name/lore item. */
  static ItemStack item(Material material, String name, TextColor color, List<String> lore) {
    return item(material, text(name, color), lines(lore));
  }

  static List<Component> lines(List<String> lore) {
    List<Component> out = new ArrayList<>();
    if (lore != null) {
      for (String s : lore) {
        out.add(line(s));
      }
    }
    return out;
  }

  /** The neutral filler used across menus. */
  static ItemStack filler() {
    // The name is a single space, so the pane's tooltip shows a blank name.
    return item(Material.GRAY_STAINED_GLASS_PANE, text(" ", INFO), List.of());
  }

  /** A toggle item: lime dye for ON, gray dye for OFF, plus a hint to click. */
  static ItemStack toggle(String name, boolean on, List<String> lore) {
    // The caller's lore is copied, not modified; it must not be null here. The blank entry
    // separates the click hint from the lore.
    List<String> l = new ArrayList<>(lore);
    l.add("");
    l.add("Click to turn " + (on ? "OFF" : "ON") + ".");
    return item(on ? Material.LIME_DYE : Material.GRAY_DYE,
        name + ": " + (on ? "ON" : "OFF"), on ? GOOD : BAD, l);
  }

  /** Word-wraps {@code text} into lines no longer than {@code width} characters. */
  static List<String> wrap(String text, int width) {
    List<String> out = new ArrayList<>();
    if (text == null || text.isBlank()) {
      return out;
    }
    StringBuilder cur = new StringBuilder();
    // A word longer than width still goes on a line of its own, unsplit. wrap("a bb ccc", 4) gives
    // ["a bb", "ccc"].
    for (String word : text.split(" ")) {
      // The +1 counts the space that would join the word to the current line.
      if (cur.length() > 0 && cur.length() + word.length() + 1 > width) {
        out.add(cur.toString());
        cur.setLength(0);
      }
      if (cur.length() > 0) {
        cur.append(' ');
      }
      cur.append(word);
    }
    if (cur.length() > 0) {
      out.add(cur.toString());
    }
    return out;
  }

  // ------------------------------------------------------------------
  // Formatting helpers shared across screens
  // ------------------------------------------------------------------

  static String pct(double value) {
    return String.format(Locale.ROOT, "%.1f%%", value);
  }

  static String signedPct(double value) {
    // The sign is always shown: 1.5 gives "+1.50%".
    return String.format(Locale.ROOT, "%+.2f%%", value);
  }

  static String num(long value) {
    return String.format(Locale.ROOT, "%,d", value);
  }

  static String dec(double value) {
    return String.format(Locale.ROOT, "%.1f", value);
  }

  /** "minecraft:cobblestone" -> "Cobblestone". */
  static String prettyId(String id) {
    if (id == null) {
      return "?";
    }
    // Only text after the first colon is kept. "minecraft:oak_log" gives "Oak Log"; empty parts
    // from doubled underscores are dropped.
    String s = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
    StringBuilder b = new StringBuilder();
    for (String part : s.split("_")) {
      if (!part.isEmpty()) {
        if (b.length() > 0) {
          b.append(' ');
        }
        b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
      }
    }
    return b.toString();
  }

  /** Human time-ago from an epoch-millis timestamp. */
  static String ago(long thenMillis, long now) {
    // A non-positive timestamp means nothing was ever recorded.
    if (thenMillis <= 0) {
      return "never";
    }
    // Future timestamps clamp to "0 s ago". Division floors, so 119 s reads "1 min ago".
    long s = Math.max(0L, (now - thenMillis) / 1000);
    if (s < 60) {
      return s + " s ago";
    }
    if (s < 3600) {
      return (s / 60) + " min ago";
    }
    if (s < 86400) {
      return (s / 3600) + " h ago";
    }
    return (s / 86400) + " d ago";
  }

  /** Human time-until from an epoch-millis timestamp. */
  static String in(long atMillis, long now) {
    if (atMillis <= 0) {
      return "after the first analysis";
    }
    // There is no hour step, so 7200 s reads "in 120 min".
    long s = (atMillis - now) / 1000;
    if (s <= 0) {
      return "due now";
    }
    if (s < 60) {
      return "in " + s + " s";
    }
    return "in " + (s / 60) + " min";
  }

  static TextColor tpsColor(double tps) {
    if (Double.isNaN(tps)) {
      return INFO;
    }
    // 19 and above is good, below 15 is bad, and anything in between is a warning; NaN means no
    // reading.
    return tps >= 19.0 ? GOOD : tps < 15.0 ? BAD : WATCH;
  }

  static TextColor msptColor(double mspt) {
    if (Double.isNaN(mspt)) {
      return INFO;
    }
    // Exactly 40 ms still counts as good; only above 50 is bad.
    return mspt <= 40.0 ? GOOD : mspt > 50.0 ? BAD : WATCH;
  }

  static TextColor ramColor(double percent) {
    return percent <= 70.0 ? GOOD : percent > 90.0 ? BAD : WATCH;
  }

  static TextColor cpuColor(double percent) {
    // A negative percentage means the CPU reading is unavailable.
    if (percent < 0.0) {
      return INFO;
    }
    return percent <= 60.0 ? GOOD : percent > 90.0 ? BAD : WATCH;
  }
}
