/*
 * Validates a MIDlet JAR and summarises it. The manifest is read as UTF-8 and scanned line by line
 * for the suite name, the first MIDlet's class and the number of MIDlet entries. The first MIDlet
 * class must exist in the JAR. Every entry path is then checked and class files are counted. Any
 * failed check throws IOException, so no partial summary is ever returned.
 */
package tool.jar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public record JarInfo(String name, String mainClass, int midletCount, int classCount, long fileSize) {
    public static JarInfo readJarInfo(Path jar) throws IOException {
        // Accepts only an existing regular file whose name ends in .jar, in any letter case.
        if (!Files.isRegularFile(jar) || !jar.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
            throw new IOException("Hãy chọn một file JAR hợp lệ.");

        // false opens the JAR without signature verification.
        try (JarFile source = new JarFile(jar.toFile(), false)) {
            JarEntry mf = source.getJarEntry("META-INF/MANIFEST.MF");
            if (mf == null) throw new IOException("File JAR thiếu META-INF/MANIFEST.MF.");

            String text;
            try (InputStream in = source.getInputStream(mf)) {
                text = TextUtils.normalizeText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            String name = jar.getFileName().toString();
            String main = "";
            int midlets = 0;
            for (String line : text.split("\n")) {
                // A later MIDlet-Name line overrides an earlier one; without any, the file name is
                // kept.
                if (line.startsWith("MIDlet-Name:")) name = line.substring(12).trim();
                if (line.startsWith("MIDlet-1:")) {
                    // MIDlet-1 holds name, icon and class. The limit of 3 keeps any further commas
                    // in the class part, so "Game, /i.png, a.Main" gives a.Main.
                    String[] parts = line.substring(9).trim().split(",", 3);
                    if (parts.length == 3) main = parts[2].trim();
                }
                // Counts "MIDlet-<n>:" lines that hold a name, an icon and a class after the colon.
                // The result is raised to at least 1 below.
                if (line.matches("MIDlet-\\d+:.*") && line.substring(line.indexOf(':') + 1).split(",", 3).length == 3)
                    midlets++;
            }

            // The class must be present as an entry: a.Main must appear as a/Main.class.
            if (main.isBlank() || source.getJarEntry(main.replace('.', '/') + ".class") == null)
                throw new IOException("MIDlet-1 thiếu hoặc không trỏ đến class có trong JAR.");

            int classes = 0;
            Enumeration<JarEntry> entries = source.entries();
            while (entries.hasMoreElements()) {
                String entryName = entries.nextElement().getName();
                // Rejects absolute paths, backslashes, colons and any ".." segment, so no entry
                // name can step outside a folder it is extracted into.
                if (entryName.startsWith("/") || entryName.contains("\\") || entryName.contains(":")
                        || Arrays.asList(entryName.split("/")).contains(".."))
                    throw new IOException("Đường dẫn tài nguyên không hợp lệ: " + entryName);
                if (entryName.endsWith(".class")) classes++;
            }

            // fileSize is the JAR's size on disk in bytes.
            return new JarInfo(name, main, Math.max(1, midlets), classes, Files.size(jar));
        }
    }

    public static boolean isSignatureFile(String entryName) {
        // Upper-casing makes the match case-insensitive, so meta-inf/cert.rsa counts as a
        // signature file.
        String name = entryName.toUpperCase(Locale.ROOT);
        return name.startsWith("META-INF/")
                && (name.endsWith(".SF") || name.endsWith(".RSA")
                || name.endsWith(".DSA") || name.endsWith(".EC"));
    }
}
