package io.github.lanlara.kltytonui.loader;

import io.github.lanlara.kltytonui.forge.ResourceService;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.script.neon.NeonPageRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class ClientLoader {
    /**
     * The backreference makes the folder and file names match: kltytonui/theme/dark/dark.css
     * yields dark, and kltytonui/theme/dark/main.css yields nothing.
     */
    private static final Pattern THEME_SHEET = Pattern.compile("kltytonui/theme/([^/]+)/\\1\\.css");
    /**
     * Volatile so another thread sees the latest published list; the lists stored here are
     * immutable.
     */
    private static volatile List<String> themeIds = List.of();

    private ClientLoader() {}

    /** Theme ids read from the resource packs off the client thread, applied later by publish. */
    public static final class ThemeResourceSnapshot {
        final List<String> themeIds;

        ThemeResourceSnapshot(List<String> themeIds) {
            this.themeIds = themeIds;
        }
    }

    public static void reloadResources() {
        // Gathers the paths and applies them at once, on the calling thread.
        reloadResources(prepareThemeSnapshot(ResourceService.listThemeResourcePaths(Minecraft.m_91087_().m_91098_())));
    }

    /** Publishes the themes, then starts a fresh script engine, warms it up and reloads the open pages. */
    public static void reloadResources(ThemeResourceSnapshot snapshot) {
        // Themes are published first, so the pages reloaded last see the new theme list and a
        // warmed-up engine.
        publishThemeSnapshot(snapshot);
        NeonPageRuntime.reload();
        NeonPageRuntime.warmUp();
        Document.reloadAll();
    }

    /** Keeps each path of the form kltytonui/theme/<id>/<id>.css, in path order. */
    public static ThemeResourceSnapshot prepareThemeSnapshot(List<String> paths) {
        List<String> ids = new ArrayList<>();
        for (String path : paths) {
            Matcher matcher = THEME_SHEET.matcher(path);
            if (matcher.matches()) ids.add(matcher.group(1));
        }
        // An immutable copy, so a published list never changes under readers, and equals compares
        // contents.
        return new ThemeResourceSnapshot(List.copyOf(ids));
    }

    /** Unchanged ids keep the published list instance, which ThemeSwitcher caches by identity. */
    public static void publishThemeSnapshot(ThemeResourceSnapshot snapshot) {
        if (!snapshot.themeIds.equals(themeIds)) themeIds = snapshot.themeIds;
    }

    public static List<String> themeIdsSnapshot() {
        return themeIds;
    }

    /**
     * Resolves a path against assets/, then against the mod's own assets/kltytonui/, each through
     * the game's resource manager (resource packs included) and then the class path; null when absent.
     */
    public static InputStream getResourceStream(String path) {
        // The path as given comes first, so a path naming another namespace wins over the mod's
        // own assets.
        for (String full : new String[] {path, "kltytonui/" + path}) {
            InputStream input = packResource(full);
            // The leading slash makes the lookup absolute, e.g.
            // /assets/kltytonui/runtime/global.js.
            if (input == null) input = ClientLoader.class.getResourceAsStream("/assets/" + full);
            if (input != null) return input;
        }
        return null;
    }

    /** "namespace/path" read through the game's resource manager; null when there is none yet or it lacks the resource. */
    private static InputStream packResource(String path) {
        Minecraft client = Minecraft.m_91087_();
        // Only the first slash turns into a colon: kltytonui/theme/a.css becomes
        // kltytonui:theme/a.css.
        ResourceLocation id = ResourceLocation.m_135820_(path.replaceFirst("/", ":"));
        if (client == null || id == null) return null;
        try {
            return client.m_91098_().m_215593_(id).m_215507_();
        } catch (IOException missing) {
            // Any IOException counts as the resource being absent.
            return null;
        }
    }
}
