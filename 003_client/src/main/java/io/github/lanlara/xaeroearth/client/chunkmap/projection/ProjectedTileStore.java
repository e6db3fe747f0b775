/*
 * Caches projected tile images on disk, one compressed and checksummed file per slot key of 64 hex
 * characters, and restores them into native buffers. Reads and writes run on the supplied executor
 * and return futures. A write needs a WriteTicket from reserve, and the per-slot sequence in the
 * static WRITES map lets only the newest reservation replace the file. After a write the store may
 * scan its directory, at most once per 30 seconds. It then deletes the image files with the oldest
 * modification time until their total size is within the disk limit, skipping slots whose writes
 * are still pending. Read failures come back as empty results.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Minecraft;

import org.lwjgl.system.MemoryUtil;

/**
 * Disk cache for GPU projection output. Each file is versioned and checksummed.
 *
 * <p>When the cached files exceed the disk limit (default 1 GiB), the least recently touched files
 * are evicted. Pruning is rate-limited, read hits refresh the modification time at most every five
 * minutes, and a missing or corrupt file reads as a miss.</p>
 */
public final class ProjectedTileStore {
    private static final int MAGIC = 0x45505449;
    private static final int VERSION = 3;
    /**
     * Pixel count per plane; the 16-bit color planes use 8 bytes per pixel and depth uses 4, so
     * one RGBA16F plane is 66564 × 8 = 532512 bytes.
     */
    private static final int PIXELS = 66564;
    private static final int COLOR_BYTES = PIXELS * 8;
    private static final int DEPTH_BYTES = PIXELS * 4;
    private static final int MATERIAL_PLANES = 6;
    /**
     * Files larger than this are rejected on read, and the constructor requires the disk limit to
     * be at least this size.
     */
    private static final long MAX_FILE_BYTES = 6922656L;
    private static final long DEFAULT_LIMIT = 1024L * 1024L * 1024L;
    /**
     * 30 seconds between directory scans.
     */
    private static final long PRUNE_INTERVAL_NANOS = 30_000_000_000L;
    private static final long TOUCH_INTERVAL_MILLIS = 5L * 60L * 1000L;
    /**
     * Slot keys and fingerprints must be exactly 64 lowercase hex characters; an uppercase digit
     * fails validation.
     */
    private static final Pattern KEY = Pattern.compile("[0-9a-f]{64}");

    /** Camera pose plus the native color and depth planes of one projected tile. */
    public static final class Image implements AutoCloseable {
        public enum ColorFormat { RGBA16F, RGBA8, MATERIAL_RGBA16F }

        private final double cameraX, cameraY, cameraZ;
        private final boolean reverseDepth;
        private final ColorFormat colorFormat;
        private final ByteBuffer low, high, depth;
        /**
         * Guards close so the native planes are freed only once.
         */
        private boolean closed;

        private Image(double cameraX, double cameraY, double cameraZ, boolean reverseDepth,
                ColorFormat colorFormat, ByteBuffer low, ByteBuffer high, ByteBuffer depth) {
            this.cameraX = cameraX; this.cameraY = cameraY; this.cameraZ = cameraZ;
            this.reverseDepth = reverseDepth; this.colorFormat = colorFormat;
            this.low = low; this.high = high; this.depth = depth;
        }

        /** Allocates an RGBA16F image. */
        public static Image allocate(double cameraX, double cameraY, double cameraZ, boolean reverseDepth) {
            return allocate(cameraX, cameraY, cameraZ, reverseDepth, ColorFormat.RGBA16F);
        }

        /** Allocates native planes for the format; material images keep all planes in the low buffer. */
        public static Image allocate(double cameraX, double cameraY, double cameraZ, boolean reverseDepth,
                ColorFormat colorFormat) {
            // Non-finite camera coordinates are rejected before any native memory is allocated.
            if (!Double.isFinite(cameraX) || !Double.isFinite(cameraY) || !Double.isFinite(cameraZ))
                throw new IllegalArgumentException("Invalid projected tile camera");
            Objects.requireNonNull(colorFormat);
            ByteBuffer low = null, high = null, depth = null;
            try {
                // RGBA8 needs 4 bytes per pixel, the same size as the depth plane, so it reuses
                // DEPTH_BYTES; the other formats use 8 bytes per pixel.
                int colorBytes = colorFormat == ColorFormat.RGBA8 ? DEPTH_BYTES : COLOR_BYTES;
                boolean material = colorFormat == ColorFormat.MATERIAL_RGBA16F;
                // A material image holds six 8-byte-per-pixel planes back to back in low (6 ×
                // 532512 bytes) and has no high buffer.
                low = MemoryUtil.memAlloc(material ? colorBytes * MATERIAL_PLANES : colorBytes)
                        .order(ByteOrder.LITTLE_ENDIAN);
                if (!material) high = MemoryUtil.memAlloc(colorBytes).order(ByteOrder.LITTLE_ENDIAN);
                depth = MemoryUtil.memAlloc(DEPTH_BYTES).order(ByteOrder.LITTLE_ENDIAN);
                return new Image(cameraX, cameraY, cameraZ, reverseDepth, colorFormat, low, high, depth);
            } catch (RuntimeException | Error failure) {
                // Release partially allocated native planes so allocation failures cannot leak.
                if (low != null) MemoryUtil.memFree(low);
                if (high != null) MemoryUtil.memFree(high);
                if (depth != null) MemoryUtil.memFree(depth);
                throw failure;
            }
        }

        /** Captured camera X. */
        public double cameraX() { return cameraX; }
        /** Captured camera Y. */
        public double cameraY() { return cameraY; }
        /** Captured camera Z. */
        public double cameraZ() { return cameraZ; }
        public boolean reverseDepth() { return reverseDepth; }
        /** Color format carried by this image. */
        public ColorFormat colorFormat() { return colorFormat; }
        /**
         * Each accessor returns a new little-endian view with its own position, so checksum and
         * writeFully can drain it without moving the image's own buffers.
         */
        public ByteBuffer low() { return low.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN); }
        public ByteBuffer high() { return mutableHigh().asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN); }
        public ByteBuffer depth() { return depth.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN); }
        public ByteBuffer mutableLow() { return low.duplicate().order(ByteOrder.LITTLE_ENDIAN); }
        /**
         * Material images have no high plane, so this returns an empty buffer and reads, writes
         * and the checksum then pass over that plane.
         */
        public ByteBuffer mutableHigh() {
            return high == null ? ByteBuffer.allocate(0) : high.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        }
        public ByteBuffer mutableDepth() { return depth.duplicate().order(ByteOrder.LITTLE_ENDIAN); }

        @Override
        public synchronized void close() {
            // Together with synchronized, the flag lets repeated or concurrent close calls free
            // the native memory once.
            if (closed) return;
            closed = true;
            MemoryUtil.memFree(low);
            if (high != null) MemoryUtil.memFree(high);
            MemoryUtil.memFree(depth);
        }
    }

    /**
     * Reservation state shared by every ticket for one file path: sequence numbers the
     * reservations and pending counts tickets not yet released, both changed only while
     * synchronized on this object.
     */
    private static final class SlotWrites {
        long sequence;
        int pending;
    }

    private final Path directory;
    private final Executor ioExecutor;
    private final long diskLimit;
    /**
     * Static and keyed by absolute file path, so stores on the same directory share reservation
     * state; an entry exists only while its slot has unreleased tickets.
     */
    private static final ConcurrentHashMap<Path, SlotWrites> WRITES = new ConcurrentHashMap<>();
    private final AtomicBoolean pruning = new AtomicBoolean();
    private final AtomicBoolean pruneScheduled = new AtomicBoolean();
    /**
     * Long.MIN_VALUE marks that no scan has run yet, so the first write always scans.
     */
    private final AtomicLong lastPrune = new AtomicLong(Long.MIN_VALUE);

    public ProjectedTileStore(Path directory, Executor ioExecutor) { this(directory, ioExecutor, DEFAULT_LIMIT); }
    public ProjectedTileStore(Path directory, Executor ioExecutor, long diskLimit) {
        // The limit must hold at least one file of the largest size readFile accepts.
        if (diskLimit < MAX_FILE_BYTES) throw new IllegalArgumentException("Projected tile disk limit is too small");
        // Files live in a projected-v1 subdirectory of the normalized absolute path, which also
        // makes listed paths equal the keys used in WRITES.
        this.directory = directory.toAbsolutePath().normalize().resolve("projected-v1");
        this.ioExecutor = Objects.requireNonNull(ioExecutor);
        this.diskLimit = diskLimit;
    }

    /** Reads the slot's image only if its stored fingerprint matches the content. */
    public CompletableFuture<Optional<Image>> read(String slot, String content) {
        validate(content);
        return readAsync(slot, () -> content);
    }

    public CompletableFuture<Optional<Image>> read(String slot, ProjectedTileIndex.DiskKey content) {
        // The fingerprint method is passed unevaluated so it runs on the storage worker rather
        // than on the caller's thread.
        return readAsync(slot, content::fingerprint);
    }

    // The fingerprint is computed on the storage worker.
    private CompletableFuture<Optional<Image>> readAsync(String slot, Supplier<String> content) {
        validate(slot);
        CompletableFuture<Optional<Image>> result = new CompletableFuture<>();
        // Cancellation is checked before and after computing the fingerprint, so a cancelled
        // request skips file access.
        ioExecutor.execute(() -> {
            if (result.isCancelled()) return;
            try {
                String fingerprint = content.get();
                validate(fingerprint);
                if (result.isCancelled()) return;
                Optional<Image> image = readFile(slot, fingerprint);
                // If the future was cancelled meanwhile, nobody will receive the image, so its
                // native planes are freed here.
                if (!result.complete(image)) image.ifPresent(Image::close);
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            } catch (Error failure) {
                result.completeExceptionally(failure);
                throw failure;
            }
        });
        return result;
    }

    /** Reserves a slot so an older async write cannot replace a newer image. */
    public WriteTicket reserve(String slot) {
        validate(slot);
        long[] sequence = new long[1];
        // compute runs atomically for the path, creating the state on first use and bumping both
        // counters; for example, two reservations on a fresh slot get sequences 1 and 2, leaving
        // pending at 2.
        SlotWrites state = WRITES.compute(file(slot), (ignored, current) -> {
            if (current == null) current = new SlotWrites();
            synchronized (current) {
                sequence[0] = ++current.sequence;
                current.pending++;
            }
            return current;
        });
        return new WriteTicket(this, slot, state, sequence[0]);
    }

    /**
     * Single-use reservation: write or close claims it, whichever comes first, and the claim flag
     * makes release run exactly once per ticket. Closing an unused ticket gives back its pending
     * count without writing anything.
     */
    public static final class WriteTicket implements AutoCloseable {
        private final ProjectedTileStore owner;
        private final String slot;
        private final SlotWrites state;
        private final long sequence;
        private final AtomicBoolean claimed = new AtomicBoolean();

        private WriteTicket(ProjectedTileStore owner, String slot, SlotWrites state, long sequence) {
            this.owner = owner;
            this.slot = slot;
            this.state = state;
            this.sequence = sequence;
        }

        @Override
        public void close() {
            if (claimed.compareAndSet(false, true)) owner.release(slot, state);
        }
    }

    /** Writes atomically, but only when the reservation is still newest for the slot. */
    public CompletableFuture<Void> write(WriteTicket ticket, String content, Image image) {
        Objects.requireNonNull(ticket);
        validate(content);
        Objects.requireNonNull(image);
        // A ticket from another store, or one already written or closed, is refused, so a
        // reservation cannot be released twice.
        if (ticket.owner != this || !ticket.claimed.compareAndSet(false, true)) {
            throw new IllegalArgumentException("Projected tile write ticket is not available");
        }
        WriteFuture result = new WriteFuture();
        try {
            ioExecutor.execute(() -> {
                try {
                    writeFile(ticket.slot, content, image, ticket.state, ticket.sequence);
                    result.complete(null);
                } catch (RuntimeException failure) {
                    result.completeExceptionally(failure);
                } catch (Error failure) {
                    result.completeExceptionally(failure);
                    throw failure;
                } finally {
                    // Release follows every attempt, whether the file was committed, discarded or
                    // failed.
                    release(ticket.slot, ticket.state);
                }
            });
        } catch (RuntimeException | Error rejected) {
            // A rejected task never runs, so the reservation is released here before rethrowing.
            release(ticket.slot, ticket.state);
            throw rejected;
        }
        return result;
    }

    /**
     * Its cancel always returns false and leaves the future incomplete, so a caller cannot mark a
     * queued write as finished.
     */
    private static final class WriteFuture extends CompletableFuture<Void> {
        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
    }

    /**
     * Reads the header, checks the key and flags, inflates the three planes into a new image and
     * verifies the CRC. Any mismatch, IO error or truncated stream returns empty instead of
     * throwing.
     */
    private Optional<Image> readFile(String slot, String content) {
        requireWorker();
        Path file = file(slot);
        try {
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
            long size = Files.size(file);
            // 69 bytes is the smallest version-1 header: magic 4, version 4, key 32, three doubles
            // 24, depth flag 1 and checksum 4.
            if (size < 69 || size > MAX_FILE_BYTES) return Optional.empty();
            try (DataInputStream raw = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                if (raw.readInt() != MAGIC) return Optional.empty();
                int version = raw.readInt();
                if (version < 1 || version > VERSION) return Optional.empty();
                byte[] storedKey = new byte[32];
                raw.readFully(storedKey);
                // The file stores the 32 raw bytes of the hex key, so a different fingerprint for
                // this slot reads as a miss.
                if (!MessageDigest.isEqual(storedKey, HexFormat.of().parseHex(content))) return Optional.empty();
                double cameraX = raw.readDouble(), cameraY = raw.readDouble(), cameraZ = raw.readDouble();
                int depthFlag = raw.readUnsignedByte();
                if (depthFlag > 1) return Optional.empty();
                boolean reverseDepth = depthFlag != 0;
                // Version 1 has no color byte and means RGBA16F (ordinal 0). Version 2 allows
                // flags 0–1, and version 3 also allows 2, so the values() lookup stays in range.
                int colorFlag = version == 1 ? 0 : raw.readUnsignedByte();
                if (colorFlag > (version >= 3 ? 2 : 1)) return Optional.empty();
                Image.ColorFormat colorFormat = Image.ColorFormat.values()[colorFlag];
                // Checked here so that allocate does not throw for a bad camera; a stored NaN
                // simply reads as a miss.
                if (!Double.isFinite(cameraX) || !Double.isFinite(cameraY) || !Double.isFinite(cameraZ)) return Optional.empty();
                int checksum = raw.readInt();
                try (DataInputStream data = new DataInputStream(new InflaterInputStream(raw))) {
                    Image image = Image.allocate(cameraX, cameraY, cameraZ, reverseDepth, colorFormat);
                    boolean transferred = false;
                    try {
                        byte[] buffer = new byte[32768];
                        readFully(data, image.mutableLow(), buffer);
                        readFully(data, image.mutableHigh(), buffer);
                        readFully(data, image.mutableDepth(), buffer);
                        // A trailing byte after the depth plane, or a stored CRC that differs from
                        // the recomputed one, makes the file a miss; version-1 files are checked
                        // without the format byte.
                        if (data.read() != -1 || checksum != checksum(image, version >= 2)) return Optional.empty();
                        // Hits refresh the modification time so that eviction treats the file as
                        // recently used.
                        touch(file);
                        transferred = true;
                        return Optional.of(image);
                    } finally {
                        // On every early return or exception the newly allocated planes are freed;
                        // only a returned image passes ownership to the caller.
                        if (!transferred) image.close();
                    }
                }
            }
        } catch (IOException | SecurityException failure) {
            LogUtils.getLogger().debug("Projected tile cache read failed for {}: {}", slot, failure.toString());
            return Optional.empty();
        }
    }

    /**
     * Writes the whole file to a temporary file in the same directory. It then renames that file
     * over the slot file, but only if this ticket's sequence is still the newest, so readers see
     * either the old or the new complete file.
     */
    private void writeFile(String slot, String content, Image image, SlotWrites state, long sequence) {
        requireWorker();
        Path temporary = null;
        try {
            Files.createDirectories(directory);
            // The dot-prefixed .tmp name does not end in .image, so pruning never counts or
            // deletes temporary files.
            temporary = Files.createTempFile(directory, ".projected-tile-", ".tmp");
            try (DataOutputStream raw = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                raw.writeInt(MAGIC);
                raw.writeInt(VERSION);
                raw.write(HexFormat.of().parseHex(content));
                raw.writeDouble(image.cameraX());
                raw.writeDouble(image.cameraY());
                raw.writeDouble(image.cameraZ());
                raw.writeBoolean(image.reverseDepth());
                raw.writeByte(colorFlag(image));
                // The checksum comes from the image buffers, not the written bytes, so it can
                // precede the compressed payload in the header.
                raw.writeInt(checksum(image, true));
                try (DeflaterOutputStream data = new DeflaterOutputStream(raw)) {
                    byte[] buffer = new byte[32768];
                    writeFully(data, image.low(), buffer);
                    writeFully(data, image.high(), buffer);
                    writeFully(data, image.depth(), buffer);
                }
            }
            // Only the newest reservation for this slot commits; the lock is per slot, so
            // unrelated slots stay parallel.
            synchronized (state) {
                // Take tickets 1 and 2 reserved in turn: ticket 1's write finds state.sequence at
                // 2 and is dropped even if it finishes first, leaving its temporary file to the
                // finally block.
                if (sequence == state.sequence) {
                    Files.move(temporary, file(slot), StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                    temporary = null;
                }
            }
            // Pruning is attempted after each write, including superseded ones.
            pruneIfDue();
        } catch (IOException failure) {
            throw new UncheckedIOException("Projected tile cache write failed for " + slot, failure);
        } finally {
            // A non-null value here means the temporary file was not moved, because the write
            // failed or was superseded.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException | SecurityException failure) {
                    LogUtils.getLogger().debug("Projected tile cache temporary cleanup failed: {}", failure.toString());
                }
            }
        }
    }

    /**
     * Decrements pending inside compute and removes the map entry once it reaches zero while still
     * mapping to this state; a later reserve then starts again from sequence 1 with a new object.
     */
    private void release(String slot, SlotWrites state) {
        WRITES.compute(file(slot), (ignored, current) -> {
            synchronized (state) {
                state.pending--;
                return current == state && state.pending == 0 ? null : current;
            }
        });
    }

    private record DiskEntry(Path path, long bytes, long modified, String slot) {}

    /**
     * Rate-limited eviction: at most one scan per 30-second interval and only one at a time, with
     * a scheduled retry instead of a scan otherwise.
     */
    private void pruneIfDue() {
        long now = System.nanoTime();
        long previous = lastPrune.get();
        if (previous != Long.MIN_VALUE && now - previous < PRUNE_INTERVAL_NANOS) {
            // If the last scan ran 10 s ago, the retry is scheduled for the remaining 20 s.
            schedulePrune(PRUNE_INTERVAL_NANOS - (now - previous));
            return;
        }
        if (!pruning.compareAndSet(false, true)) {
            schedulePrune(PRUNE_INTERVAL_NANOS);
            return;
        }
        try {
            // Another commit may have finished the same interval while this one won the CAS.
            previous = lastPrune.get();
            if (previous != Long.MIN_VALUE && now - previous < PRUNE_INTERVAL_NANOS) {
                schedulePrune(PRUNE_INTERVAL_NANOS - (now - previous));
                return;
            }
            // The start time is recorded before scanning, so a slow scan still blocks another scan
            // within the interval.
            lastPrune.set(now);
            ArrayList<DiskEntry> entries = new ArrayList<>();
            byte[] header = new byte[8];
            try (Stream<Path> paths = Files.list(directory)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    String name = path.getFileName().toString();
                    if (!name.endsWith(".image")) continue;
                    String slot = name.substring(0, name.length() - ".image".length());
                    // Only files named as a valid key plus .image are considered; anything else in
                    // the directory is neither counted nor deleted.
                    if (!KEY.matcher(slot).matches()) continue;
                    BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
                    if (!attributes.isRegularFile() || attributes.size() < 8) continue;
                    try (InputStream input = Files.newInputStream(path)) {
                        int read = 0;
                        while (read < header.length) {
                            int n = input.read(header, read, header.length - read);
                            if (n < 0) break;
                            read += n;
                        }
                        if (read < header.length) continue;
                        // Decoded big-endian like DataOutputStream, so these are the same magic
                        // and version that readFile checks; files failing the check are left alone
                        // and uncounted.
                        int magic = ((header[0] & 255) << 24) | ((header[1] & 255) << 16)
                                | ((header[2] & 255) << 8) | (header[3] & 255);
                        int version = ((header[4] & 255) << 24) | ((header[5] & 255) << 16)
                                | ((header[6] & 255) << 8) | (header[7] & 255);
                        if (magic != MAGIC || version < 1 || version > VERSION) continue;
                    }
                    entries.add(new DiskEntry(path, attributes.size(),
                            attributes.lastModifiedTime().toMillis(), slot));
                }
            }
            long bytes = entries.stream().mapToLong(DiskEntry::bytes).sum();
            if (bytes <= diskLimit) return;
            // Oldest modification time first, so files not read or written recently are deleted
            // first.
            entries.sort(Comparator.comparingLong(DiskEntry::modified));
            for (DiskEntry entry : entries) {
                if (bytes <= diskLimit) break;
                boolean[] removed = new boolean[1];
                // Running inside compute on the slot path blocks reserve for that slot during
                // deletion, and a non-null entry means a write is pending, so that file is kept.
                WRITES.compute(entry.path(), (ignored, current) -> {
                    if (current != null) return current;
                    try {
                        // A file touched or rewritten since the scan has a new modification time
                        // and is kept.
                        if (Files.getLastModifiedTime(entry.path(), LinkOption.NOFOLLOW_LINKS).toMillis()
                                == entry.modified()) {
                            removed[0] = Files.deleteIfExists(entry.path());
                        }
                    } catch (IOException | SecurityException failure) {
                        LogUtils.getLogger().debug("Projected tile cache eviction failed for {}: {}", entry.slot(), failure.toString());
                    }
                    // Returning null leaves the map without an entry, as before.
                    return null;
                });
                if (removed[0]) bytes -= entry.bytes();
            }
            // Still over the limit, for example because files were pending or could not be
            // deleted, so another pass is scheduled.
            if (bytes > diskLimit) schedulePrune(PRUNE_INTERVAL_NANOS);
        } catch (IOException | SecurityException failure) {
            // A failed scan is only logged, so the write that triggered it still succeeds.
            LogUtils.getLogger().debug("Projected tile cache size scan failed: {}", failure.toString());
        } finally {
            pruning.set(false);
        }
    }

    private void schedulePrune(long delay) {
        // Deferred pruning needs a ScheduledExecutorService and at most one scheduled pass at a
        // time; with a plain executor the next write attempts pruning instead.
        if (!(ioExecutor instanceof ScheduledExecutorService scheduled) || !pruneScheduled.compareAndSet(false, true)) return;
        try {
            scheduled.schedule(() -> {
                // The flag is cleared before pruning so that this pass can schedule a follow-up.
                pruneScheduled.set(false);
                pruneIfDue();
            }, Math.max(1L, delay), TimeUnit.NANOSECONDS);
        } catch (RejectedExecutionException rejected) {
            pruneScheduled.set(false);
            LogUtils.getLogger().debug("Projected tile eviction could not be scheduled: {}", rejected.toString());
        }
    }

    private static void touch(Path file) {
        try {
            BasicFileAttributeView attributes = Files.getFileAttributeView(file,
                    BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            // A file modified 3 minutes ago keeps its time; one modified 6 minutes ago gets the
            // current time.
            long now = System.currentTimeMillis();
            if (now - attributes.readAttributes().lastModifiedTime().toMillis() >= TOUCH_INTERVAL_MILLIS) {
                // Refreshes the modification time, which orders eviction, at most every five minutes.
                attributes.setTimes(FileTime.fromMillis(now), null, null);
            }
        } catch (IOException | SecurityException failure) {
            LogUtils.getLogger().debug("Projected tile cache access time update failed: {}", failure.toString());
        }
    }

    /**
     * Slot keys map to <key>.image in the store directory, and this path is also the key in
     * WRITES.
     */
    private Path file(String key) { return directory.resolve(key + ".image"); }

    private static void validate(String key) {
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid projected tile key");
    }

    /**
     * Called first by readFile and writeFile; when m_18695_ returns true they stop with
     * IllegalStateException before touching any file.
     */
    private static void requireWorker() {
        if (Minecraft.m_91087_().m_18695_()) {
            throw new IllegalStateException("Projected tile storage must run off the client thread");
        }
    }

    /**
     * CRC-32 over a 25-byte big-endian block of three doubles plus the depth byte, then the color
     * ordinal when includeFormat is set, then the low, high and depth planes; an empty high plane
     * adds nothing.
     */
    private static int checksum(Image image, boolean includeFormat) {
        CRC32 crc = new CRC32();
        crc.update(ByteBuffer.allocate(25).putDouble(image.cameraX()).putDouble(image.cameraY())
                .putDouble(image.cameraZ()).put((byte) (image.reverseDepth() ? 1 : 0)).array());
        // update(int) feeds only the low byte, which holds the whole ordinal 0–2.
        if (includeFormat) crc.update(colorFlag(image));
        crc.update(image.low());
        crc.update(image.high());
        crc.update(image.depth());
        return (int) crc.getValue();
    }

    private static int colorFlag(Image image) {
        return image.colorFormat().ordinal();
    }

    /**
     * Copies in chunks of up to 32768 bytes; a 532512-byte plane takes 16 full chunks and one of
     * 8224 bytes. A short stream throws EOFException, which readFile turns into a miss.
     */
    private static void readFully(DataInputStream input, ByteBuffer output, byte[] buffer) throws IOException {
        while (output.hasRemaining()) {
            int length = Math.min(output.remaining(), buffer.length);
            input.readFully(buffer, 0, length);
            output.put(buffer, 0, length);
        }
    }

    /**
     * Mirrors readFully, draining the read-only view in chunks of up to 32768 bytes into the
     * deflater.
     */
    private static void writeFully(DeflaterOutputStream output, ByteBuffer input, byte[] buffer) throws IOException {
        while (input.hasRemaining()) {
            int length = Math.min(input.remaining(), buffer.length);
            input.get(buffer, 0, length);
            output.write(buffer, 0, length);
        }
    }
}
