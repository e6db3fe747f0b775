/*
 * Keeps map marks grouped by MapScope in memory and mirrors them to one JSON file through a single
 * daemon thread. The constructor queues the load on that thread. Until the load finishes without
 * error, ready stays false, add and remove change nothing, and get returns empty lists. Each
 * change replaces its scope's immutable list under the object's lock, then calls save. Save builds
 * the full JSON text under that same lock and queues the write, so files reach disk in the order
 * the changes were made. close lets queued writes finish for up to ten seconds.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Marks per world, dimension, subworld and layer, kept in one JSON file. The file is read and
 * written on a background thread; until it is read the store is not ready and refuses changes.
 */
public final class MapMarkStore {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path file;
    /**
     * One thread runs the load and every write in submission order, so an older snapshot can never
     * land after a newer one. It is a daemon so it does not keep the JVM running.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xaeroearth map marks");
        thread.setDaemon(true);
        return thread;
    });
    /** Each scope's list is immutable and replaced on change, so an unchanged scope keeps its instance. */
    private final Map<MapScope, List<MapMark>> marks = new HashMap<>();
    /**
     * Volatile so ready(), which reads it without the lock, sees the flag set by the loader
     * thread. It is set only once, after a load that completed without an exception.
     */
    private volatile boolean ready;

    public MapMarkStore(Path file) {
        this.file = file;
        // The load is queued before any save can be, since add and remove refuse changes until it
        // has finished.
        io.execute(this::load);
    }

    public boolean ready() {
        return ready;
    }

    /**
     * Hands out the stored immutable list itself, or an empty one for a scope with no marks.
     */
    public synchronized List<MapMark> get(MapScope scope) {
        return marks.getOrDefault(scope, List.of());
    }

    /** Adds the mark, replacing one with the same id. */
    public synchronized boolean add(MapScope scope, MapMark mark) {
        // A change made before loading completes is dropped, and false tells the caller it was not
        // kept.
        if (!ready) return false;
        ArrayList<MapMark> next = new ArrayList<>(get(scope));
        // Removing by id before appending moves a replaced mark to the end: with [A, B] and a new
        // A, the list becomes [B, A].
        next.removeIf(existing -> existing.id().equals(mark.id()));
        next.add(mark);
        marks.put(scope, List.copyOf(next));
        save();
        return true;
    }

    public synchronized void remove(MapScope scope, UUID id) {
        List<MapMark> current = get(scope);
        // Nothing is written when the store is not ready or the id is absent.
        if (!ready || current.stream().noneMatch(mark -> mark.id().equals(id))) return;
        marks.put(scope, current.stream().filter(mark -> !mark.id().equals(id)).toList());
        save();
    }

    /** Waits for pending writes, then stops the background thread. */
    public void close() {
        // Already queued writes still run, but the executor accepts no new tasks after this.
        io.shutdown();
        try {
            // If writes take longer than ten seconds, close returns anyway and the rest run on the
            // daemon thread only while the JVM lives.
            io.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void load() {
        try {
            // A missing file is not an error: the store becomes ready with no marks.
            if (Files.exists(file)) {
                Map<MapScope, List<MapMark>> loaded = new HashMap<>();
                // Expects {"maps": [{world, dimension, subworld, layer, marks: [...]}]}. A missing
                // or mistyped field at this level throws and fails the whole load.
                for (JsonElement entry : JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("maps")) {
                    JsonObject map = entry.getAsJsonObject();
                    MapScope scope = new MapScope(map.get("world").getAsString(), map.get("dimension").getAsString(),
                            map.get("subworld").getAsString(), map.get("layer").getAsInt());
                    List<MapMark> list = new ArrayList<>();
                    for (JsonElement markJson : map.getAsJsonArray("marks")) {
                        try {
                            // A single unreadable mark is logged and skipped, and the rest of its
                            // scope still loads.
                            list.add(mark(markJson.getAsJsonObject()));
                        } catch (RuntimeException invalid) {
                            LOGGER.warn("Skipping an invalid map mark in {}", file, invalid);
                        }
                    }
                    loaded.put(scope, List.copyOf(list));
                }
                // Merged under the lock because get may run on another thread at the same time.
                synchronized (this) {
                    marks.putAll(loaded);
                }
            }
        } catch (IOException | RuntimeException failure) {
            // On failure ready stays false, so no save ever replaces the existing file with a
            // partial set.
            LOGGER.error("Could not read map marks from {}", file, failure);
            return;
        }
        ready = true;
    }

    /**
     * A missing tint reads as 0. Any other missing field, a malformed UUID or an unknown kind name
     * throws, and the caller skips the mark.
     */
    private static MapMark mark(JsonObject json) {
        List<Vec3> points = new ArrayList<>();
        for (JsonElement point : json.getAsJsonArray("points")) {
            JsonArray xyz = point.getAsJsonArray();
            points.add(new Vec3(xyz.get(0).getAsDouble(), xyz.get(1).getAsDouble(), xyz.get(2).getAsDouble()));
        }
        return new MapMark(UUID.fromString(json.get("id").getAsString()), MapMark.Kind.valueOf(json.get("kind").getAsString()),
                points, json.get("text").getAsString(), json.has("tint") ? json.get("tint").getAsInt() : 0);
    }

    /** Called with the lock held: the snapshot is taken now and written in the background. */
    private void save() {
        JsonArray maps = new JsonArray();
        marks.forEach((scope, list) -> {
            // Scopes with no marks are left out, so removing a scope's last mark drops its entry
            // from the file.
            if (list.isEmpty()) return;
            JsonObject map = new JsonObject();
            map.addProperty("world", scope.world());
            map.addProperty("dimension", scope.dimension());
            map.addProperty("subworld", scope.subworld());
            map.addProperty("layer", scope.layer());
            JsonArray array = new JsonArray();
            for (MapMark mark : list) {
                JsonObject json = new JsonObject();
                json.addProperty("id", mark.id().toString());
                json.addProperty("kind", mark.kind().name());
                JsonArray points = new JsonArray();
                for (Vec3 point : mark.points()) {
                    JsonArray xyz = new JsonArray();
                    xyz.add(point.f_82479_);
                    xyz.add(point.f_82480_);
                    xyz.add(point.f_82481_);
                    points.add(xyz);
                }
                json.add("points", points);
                json.addProperty("text", mark.text());
                json.addProperty("tint", mark.tint());
                array.add(json);
            }
            map.add("marks", array);
            maps.add(map);
        });
        JsonObject root = new JsonObject();
        root.add("maps", maps);
        // The text is fixed here under the lock, so the background write stores the state as of
        // this change.
        String text = root.toString();
        io.execute(() -> {
            try {
                Files.createDirectories(file.getParent());
                // The full text goes to a sibling .tmp file and is then moved over the target in
                // one step, so the file is never left half written. If the file system cannot move
                // atomically, the move throws and is logged.
                Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(temporary, text, StandardCharsets.UTF_8);
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException failure) {
                LOGGER.error("Could not save map marks to {}", file, failure);
            }
        });
    }
}
