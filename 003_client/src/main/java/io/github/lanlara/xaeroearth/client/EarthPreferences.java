/*
 * Holds the client options as static Option objects. load is called once from EarthClient's
 * constructor and hands each option the raw text stored under its key. Each option parses that
 * text itself and falls back to its default when the key is absent or the number is malformed. set
 * changes only the value in memory; nothing reaches the file until save writes out every option's
 * current value.
 */
package io.github.lanlara.xaeroearth.client;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import net.minecraft.client.Minecraft;

/** The client's options, kept in config/xaeroearth-client.properties under the game directory. */
public final class EarthPreferences {
    public enum View { TOP, STREET }

    public static final Option<Boolean> ENABLED = new Option<>("enabled", true, Boolean::valueOf);
    public static final Option<Boolean> MINIMAP_3D = new Option<>("minimap_3d", true, Boolean::valueOf);
    public static final Option<Boolean> SHADER_PACK = new Option<>("shader_pack", true, Boolean::valueOf);
    public static final Option<Boolean> BACKGROUND_WORLD_SAVE = new Option<>("background_world_save", true, Boolean::valueOf);
    public static final Option<Boolean> FAST_TERRAIN = new Option<>("fast_terrain", false, Boolean::valueOf);
    public static final Option<Integer> ISOMETRIC_DETAIL_DISTANCE = new Option<>("isometric_detail_distance", 512, Integer::valueOf);
    public static final Option<Double> MINIMAP_ZOOM = new Option<>("minimap_zoom", 1.0D, Double::valueOf);
    /**
     * load and save walk only this list, so an option left out of it would be neither read nor
     * written.
     */
    private static final List<Option<?>> ALL = List.of(ENABLED, MINIMAP_3D, SHADER_PACK, BACKGROUND_WORLD_SAVE,
            FAST_TERRAIN, ISOMETRIC_DETAIL_DISTANCE, MINIMAP_ZOOM);

    /** Reads the file; a missing file or an unreadable value leaves the default. */
    public static void load() {
        Properties stored = new Properties();
        try (Reader reader = Files.newBufferedReader(file())) {
            // An I/O failure other than a missing file is rethrown unchecked, so it also fails
            // EarthClient's constructor.
            stored.load(reader);
        } catch (NoSuchFileException absent) {
            // First start: every option keeps its default.
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        // Every option is read, absent keys included, so options missing from the file are reset
        // to their defaults.
        for (Option<?> option : ALL) option.read(stored.getProperty(option.key));
    }

    /** Writes every option; an I/O failure is thrown as an UncheckedIOException. */
    public static void save() {
        Properties stored = new Properties();
        // Booleans are written as "true" or "false". On load, Boolean.valueOf returns false for
        // any other text and never throws, so a value such as "yes" becomes false rather than the
        // default.
        for (Option<?> option : ALL) stored.setProperty(option.key, String.valueOf(option.get()));
        try {
            // The config directory is created on the first save if it does not exist.
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file())) {
                stored.store(writer, "xaeroearth client options");
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static Path file() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve("xaeroearth-client.properties");
    }

    public static final class Option<T> {
        private final String key;
        private final T fallback;
        private final Function<String, T> parse;
        /**
         * Written and read without locking; volatile makes a set on one thread visible to readers
         * on other threads.
         */
        private volatile T value;

        private Option(String key, T fallback, Function<String, T> parse) {
            this.key = key;
            this.fallback = fallback;
            this.parse = parse;
            this.value = fallback;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        private void read(String text) {
            try {
                // The text is stripped first, so "512 " parses as 512. Text that is not a number,
                // such as "1,5" for a Double or "512.0" for an Integer, throws
                // NumberFormatException and leaves the fallback.
                value = text == null ? fallback : parse.apply(text.strip());
            } catch (NumberFormatException malformed) {
                value = fallback;
            }
        }
    }

    private EarthPreferences() {
    }
}
