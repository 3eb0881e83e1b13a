// Stand-in for the app's backend (BFF): the store of JSON documents the stub server answers from.
package stubs.backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JSON documents by key. A key is a path under the content directory without ".json", e.g.
 * "menu", "jobs", "articleTemplate", "frontpages/frontpage_free", "articles/100001".
 * Documents put through this API win over the files; other keys read their file on every get,
 * so an edited file is served at once. Leading "//" comment lines of a file are not served.
 * In documents, "{{base}}" stands for the scheme and host the request came in on.
 */
public final class ContentStore {
    private final Path contentDir;
    private final Map<String, String> puts = new ConcurrentHashMap<>();
    private final Set<String> removed = ConcurrentHashMap.newKeySet();

    public ContentStore(Path contentDir) {
        this.contentDir = contentDir;
    }

    /** Stores json under key until reset(); it is served instead of the key's file. */
    public void put(String key, String json) {
        removed.remove(checked(key));
        puts.put(key, json);
    }

    /** Hides key, file included, until it is put again or reset() runs. */
    public void remove(String key) {
        puts.remove(checked(key));
        removed.add(key);
    }

    /** Drops every put and remove, so the files are served again. */
    public void reset() {
        puts.clear();
        removed.clear();
    }

    /** The document under key, or null when there is none. */
    public String get(String key) {
        checked(key);
        String put = puts.get(key);
        if (put != null) return put;
        if (removed.contains(key)) return null;
        Path file = contentDir.resolve(key + ".json");
        if (!Files.isRegularFile(file)) return null;
        try {
            return stripComments(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The keys of the documents directly in folder (files and puts, not removed ones). */
    public Set<String> keys(String folder) {
        Set<String> keys = new java.util.TreeSet<>();
        try (java.util.stream.Stream<Path> files = Files.list(contentDir.resolve(checked(folder)))) {
            files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                    .forEach(n -> keys.add(folder + "/" + n.substring(0, n.length() - ".json".length())));
        } catch (IOException e) {
            // no such folder: only puts
        }
        puts.keySet().stream().filter(k -> k.startsWith(folder + "/") && k.indexOf('/', folder.length() + 1) < 0).forEach(keys::add);
        keys.removeAll(removed);
        return keys;
    }

    private static String stripComments(String text) {
        StringBuilder out = new StringBuilder();
        boolean leading = true;
        for (String line : text.split("\n", -1)) {
            if (leading && line.trim().startsWith("//")) continue;
            leading = false;
            out.append(line).append('\n');
        }
        return out.toString().trim();
    }

    // Keys stay inside the content directory: no "..", no leading '/', no backslash.
    private static String checked(String key) {
        if (key == null || key.isEmpty() || key.startsWith("/") || key.contains("..") || key.contains("\\")) {
            throw new IllegalArgumentException("bad key: " + key);
        }
        return key;
    }
}
