// Stand-in for Minecraft's TranslatableContents: a translation key, shown as its English text.
package net.minecraft.network.chat.contents;

import java.util.Map;

import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String getKey) implements ComponentContents {
    private static final Map<String, String> ENGLISH = Map.of("disconnect.timeout", "Timed out");

    @Override
    public String text() {
        return ENGLISH.getOrDefault(getKey, getKey);
    }
}
