package tamir.simpleaddons.core.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/** File reads and writes that never leave a half-written file behind. */
public final class AtomicFiles {

    private AtomicFiles() {
    }

    /**
     * Empty only when the file does not exist; an empty file gives "". A file that exists but
     * cannot be read also gives "", so callers keep what they have instead of writing defaults.
     */
    public static Optional<String> read(Path file) {
        try {
            return Optional.of(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (NoSuchFileException e) {
            return Optional.empty();
        } catch (IOException e) {
            return Optional.of("");
        }
    }

    /** Writes a temp file beside {@code file} and moves it over it; false on any failure. */
    public static boolean write(Path file, String text) {
        Path temp = null;
        try {
            Path dir = file.toAbsolutePath().getParent();
            Files.createDirectories(dir);
            temp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicRefused) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                    // The temp file is left; the target is untouched.
                }
            }
            return false;
        }
    }

    /** Keeps a copy of a broken file beside it as NAME.broken-NOW; the original stays. */
    public static void quarantine(Path file, long now) {
        try {
            Files.copy(file, file.resolveSibling(file.getFileName() + ".broken-" + now),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ignored) {
            // Nothing to keep, or no room for the copy: loading goes on either way.
        }
    }
}
