package io.github.lanlara.kltytonui.loader;

import io.github.lanlara.kltytonui.LanlaraUI;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Loader {
    private Loader() {
    }

    /** The script every page realm runs before the page's own; null when no pack ships it. */
    public static String readGlobalJS() {
        // A null stream is allowed; try-with-resources only closes what is non-null.
        try (InputStream input = ClientLoader.getResourceStream("kltytonui/runtime/global.js")) {
            return input == null ? null : new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            // A read failure is logged and then treated like a missing file.
            LanlaraUI.LOGGER.error("Cannot read global.js", failure);
            return null;
        }
    }
}
