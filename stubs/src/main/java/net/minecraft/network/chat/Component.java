// Stand-in for Minecraft's chat Component: plain text with siblings.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    ComponentContents getContents();

    java.util.List<Component> getSiblings();

    /** The text of this component and its siblings, without formatting. */
    default String getString() {
        StringBuilder b = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new MutableComponent.Literal(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key));
    }
}
