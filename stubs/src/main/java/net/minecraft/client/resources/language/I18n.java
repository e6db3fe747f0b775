// Stand-in for the game's translations: the en_us.json language files of the resource packs, formatted with the arguments.
package net.minecraft.client.resources.language;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads only en_us, once, with no later reload; a malformed format string throws here, where the
 * game's returns a format-error message.
 */
public final class I18n {
    private static Map<String, String> language;

    /** The translation of the key (the key itself when none), formatted with the arguments. */
    public static String m_118938_(String key, Object... args) {
        if (language == null) language = load();
        return String.format(language.getOrDefault(key, key), args);
    }

    private static Map<String, String> load() {
        ResourceManager resources = Minecraft.m_91087_() != null ? Minecraft.m_91087_().m_91098_() : new ResourceManager();
        Map<String, String> found = new HashMap<>();
        for (Resource file : resources.m_214159_("lang", id -> id.m_135815_().equals("lang/en_us.json")).values()) {
            try (Reader reader = new InputStreamReader(file.m_215507_(), StandardCharsets.UTF_8)) {
                found.putAll(new Gson().<Map<String, String>>fromJson(reader, new TypeToken<Map<String, String>>() {}.getType()));
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
        return found;
    }

    private I18n() {}
}
