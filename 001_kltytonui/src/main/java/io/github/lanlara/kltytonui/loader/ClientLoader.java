package io.github.lanlara.kltytonui.loader;

import io.github.lanlara.kltytonui.forge.ResourceService;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.script.neon.NeonPageRuntime;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

public final class ClientLoader {
    private static final Pattern THEME_SHEET = Pattern.compile("kltytonui/theme/([^/]+)/\\1\\.css");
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
        reloadResources(prepareThemeSnapshot(ResourceService.listThemeResourcePaths(Minecraft.m_91087_().m_91098_())));
    }

    /** Publishes the themes, then starts a fresh script engine, warms it up and reloads the open pages. */
    public static void reloadResources(ThemeResourceSnapshot snapshot) {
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
        return new ThemeResourceSnapshot(List.copyOf(ids));
    }

    /** Unchanged ids keep the published list instance, which ThemeSwitcher caches by identity. */
    public static void publishThemeSnapshot(ThemeResourceSnapshot snapshot) {
        if (!snapshot.themeIds.equals(themeIds)) themeIds = snapshot.themeIds;
    }

    public static List<String> themeIdsSnapshot() {
        return themeIds;
    }

    /** Resolves a path against assets/, then against the mod's own assets/kltytonui/; null when absent. */
    public static InputStream getResourceStream(String path) {
        InputStream input = ClientLoader.class.getResourceAsStream("/assets/" + path);
        return input != null ? input : ClientLoader.class.getResourceAsStream("/assets/kltytonui/" + path);
    }
}
