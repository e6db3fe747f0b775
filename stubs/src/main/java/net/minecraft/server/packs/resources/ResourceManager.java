// Stand-in for the game's resource manager: the packs are the class path's roots (folders and jars) that hold assets/, plus
// any resource pack added later; resources are found under assets/<namespace>/<path>, later packs first.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * A class here, where the game's resource manager is an interface, and addPack has no counterpart
 * there; a pack that fails to read is skipped without error, and each lookup walks every pack's
 * whole assets tree.
 */
public class ResourceManager {
    private final List<Path> packs = new ArrayList<>();

    public ResourceManager() {
        try {
            for (URL root : Collections.list(ResourceManager.class.getClassLoader().getResources("assets"))) {
                String spec = root.toString();
                packs.add(0, spec.startsWith("jar:") ? Path.of(URI.create(spec.substring(4, spec.indexOf("!/"))))
                        : Path.of(root.toURI()).getParent());
            }
        } catch (URISyntaxException failure) {
            throw new IllegalStateException(failure);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** Enables a resource pack (a folder or jar holding assets/); it takes precedence over the others. */
    public void addPack(Path root) {
        packs.add(0, root);
    }

    public Resource m_215593_(ResourceLocation id) throws FileNotFoundException {
        Resource found = m_214159_(id.m_135815_(), id::equals).get(id);
        if (found == null) throw new FileNotFoundException(id.toString());
        return found;
    }

    /** Lists the resources under a folder (or the file itself) of every namespace whose id passes the filter. */
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path pack : packs) {
            try {
                if (Files.isDirectory(pack.resolve("assets"))) {
                    try (Stream<Path> files = Files.walk(pack.resolve("assets"))) {
                        files.filter(Files::isRegularFile).forEach(file -> add(found,
                                pack.relativize(file).toString().replace(File.separatorChar, '/'), url(file), folder, filter));
                    }
                } else if (pack.toString().endsWith(".jar") && Files.isRegularFile(pack)) {
                    try (JarFile jar = new JarFile(pack.toFile())) {
                        jar.stream().forEach(entry -> add(found, entry.getName(),
                                url("jar:" + pack.toUri() + "!/" + entry.getName()), folder, filter));
                    }
                }
            } catch (IOException | UncheckedIOException ignored) {
                // An unreadable pack contributes nothing.
            }
        }
        return found;
    }

    private static void add(Map<ResourceLocation, Resource> found, String entry, URL url, String folder,
                            Predicate<ResourceLocation> filter) {
        String[] parts = entry.split("/", 3);
        if (parts.length < 3 || !parts[0].equals("assets") || entry.endsWith("/")
                || !(parts[2].startsWith(folder + "/") || parts[2].equals(folder))) return;
        ResourceLocation id = new ResourceLocation(parts[1], parts[2]);
        if (filter.test(id)) found.putIfAbsent(id, new Resource(url));
    }

    private static URL url(Path file) {
        try {
            return file.toUri().toURL();
        } catch (MalformedURLException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
