package tamir.simpleaddons.core.config;

import com.google.gson.JsonParseException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import tamir.simpleaddons.core.util.AtomicFiles;
import tamir.simpleaddons.core.util.Json;

/**
 * Loading and saving the addon config file: an invalid file is quarantined
 * beside the original, the previous (or default) settings are kept, and the
 * file is rewritten when the schema version changes during loading.
 * GSON-specific behaviour is isolated here so {@link AddonConfig} stays plain.
 */
public final class ConfigIO {

    private ConfigIO() {
    }

    /** Result of reading the config file. */
    public record LoadResult(AddonConfig config, List<String> warnings, boolean fileBroken) {
    }

    /**
     * Read {@code file}. Missing file -> defaults are written and returned.
     * Broken file -> it is quarantined and {@code fallback} is returned so bad
     * JSON can never reset the settings.
     */
    public static LoadResult load(Path file, AddonConfig fallback, long nowMillis) {
        List<String> warnings = new ArrayList<>();
        Optional<String> text = AtomicFiles.read(file);
        // An empty read is handled as a missing file. Defaults are written and returned, never the
        // fallback.
        if (text.isEmpty()) {
            AddonConfig fresh = AddonConfig.defaults();
            if (!save(file, fresh)) {
                warnings.add("Could not write default config to " + file);
            }
            return new LoadResult(fresh, warnings, false);
        }
        try {
            AddonConfig parsed = Json.GSON.fromJson(text.get(), AddonConfig.class);
            // GSON returns null for an empty or whitespace-only document. Throwing sends that case
            // to the catch block, so an empty file counts as broken and is not replaced by
            // defaults.
            if (parsed == null) {
                throw new JsonParseException("empty document");
            }
            // Read before fix() so that a migration raising configVersion can be detected.
            // Problems fix() corrects are reported through warnings.
            int versionBefore = parsed.configVersion;
            parsed.fix(warnings);
            // A version change means the config was migrated -> rewrite the file
            // so it shows the complete schema.
            if (parsed.configVersion != versionBefore && !save(file, parsed)) {
                warnings.add("Could not write the updated " + file);
            }
            return new LoadResult(parsed, warnings, false);
        } catch (JsonParseException | IllegalStateException | ClassCastException
                | NumberFormatException e) {
            // Corrupt JSON: preserve a copy of the original, then keep the
            // in-memory settings rather than surprise the owner with defaults.
            // Only a missing file writes defaults.
            AtomicFiles.quarantine(file, nowMillis);
            warnings.add("config.json is not valid JSON (" + e.getMessage()
                    + "); kept the previous settings. A copy of the broken file was saved next to it.");
            // With no fallback, defaults are used in memory only. Nothing is written here, so the
            // broken file is not overwritten with defaults.
            AddonConfig keep = fallback != null ? fallback : AddonConfig.defaults();
            return new LoadResult(keep, warnings, true);
        }
    }

    /** Write {@code config} as JSON via {@link AtomicFiles}. */
    public static boolean save(Path file, AddonConfig config) {
        // Returns false when the write fails. Callers turn that into a warning instead of an
        // exception.
        return AtomicFiles.write(file, Json.GSON.toJson(config));
    }
}
