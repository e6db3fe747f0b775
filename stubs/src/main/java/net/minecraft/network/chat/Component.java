// Stand-in for the game's chat text component.
package net.minecraft.network.chat;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    String getString();

    /** The text's style: none unless a component carries one. */
    default Style m_7383_() {
        return Style.f_131099_;
    }

    default ComponentContents m_214077_() {
        return new LiteralContents(getString());
    }

    static Component m_237113_(String text) {
        return () -> text;
    }

    static Component m_237119_() {
        return m_237113_("");
    }

    static Component m_237115_(String key) {
        return m_237110_(key);
    }

    /** A text shown in the language files' translation of the key. */
    static Component m_237110_(String key, Object... args) {
        TranslatableContents contents = new TranslatableContents(key, args);
        return new Component() {
            @Override
            public String getString() {
                return I18n.m_118938_(key, args);
            }

            @Override
            public ComponentContents m_214077_() {
                return contents;
            }
        };
    }
}
