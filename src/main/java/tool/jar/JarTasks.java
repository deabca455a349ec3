package tool.jar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class JarTasks {
    public enum JobType { IP, MERGE, SPLIT, CONVERT }

    private JarTasks() {
    }

    /**
     * Outputs go into a folder "out" beside the input, so a folder run never takes them as input
     * again. SPLIT gives a folder named like the JAR without ".jar".
     */
    public static Path defaultOutputPath(JobType type, Path input, int convertMode) {
        String name = input.getFileName().toString();
        // 4 is the length of ".jar", matched case-insensitively by the callers.
        String base = name.substring(0, name.length() - 4);
        Path out = input.resolveSibling("out");
        return switch (type) {
            case IP, MERGE -> out.resolve(name);
            case SPLIT -> out.resolve(base);
            case CONVERT -> out.resolve(convertMode == 1 ? base + "-unsigned.jar" : name);
        };
    }

    /**
     * Reads the JAR's MIDlet info first, so what is not a MIDlet JAR, or holds unsafe paths, is
     * refused before anything is written. mergeStride is not used by any job.
     */
    public static void process(JobType type, Path input, Path output, String suffix,
                               int mergeStride, int convertMode, boolean overwrite,
                               ConvertLogger logger) throws Exception {
        logger.log(describe(JarInfo.readJarInfo(input)));
        if (!overwrite && Files.exists(output)) throw new IOException("Đầu ra đã tồn tại: " + output);
        Files.createDirectories(output.getParent());

        switch (type) {
            case IP -> {
                // suffix is the text after "socket://", "domain:port"; the last colon splits it.
                int colon = suffix.lastIndexOf(':');
                String domain = colon < 0 ? "" : suffix.substring(0, colon).trim();
                if (domain.isEmpty()) throw new IOException("Hãy nhập domain.");
                int port;
                try {
                    port = Integer.parseInt(suffix.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    throw new IOException("Port phải là số: " + suffix.substring(colon + 1));
                }
                new SocketPatcher(logger).patchJar(input.toFile(), output.toFile(), domain, port);
            }
            case CONVERT -> {
                if (convertMode == 1) writeJar(readEntries(input), output);
                else JarEncodingRewriter.rewriteJar(input.toFile(), output.toFile());
            }
            case SPLIT -> {
                for (Map.Entry<String, byte[]> entry : readEntries(input).entrySet()) {
                    Path target = output.resolve(entry.getKey());
                    Files.createDirectories(target.getParent());
                    Files.write(target, entry.getValue());
                }
            }
            case MERGE -> {
                String name = input.getFileName().toString();
                Path folder = input.resolveSibling(name.substring(0, name.length() - 4));
                if (!Files.isDirectory(folder))
                    throw new IOException("Không tìm thấy thư mục để ghép: " + folder);
                Map<String, byte[]> entries = readEntries(input);
                List<Path> files;
                try (Stream<Path> stream = Files.walk(folder)) {
                    files = stream.filter(Files::isRegularFile).sorted().toList();
                }
                // A file replaces the entry at the same path, keeping its place, or joins the JAR.
                for (Path file : files) {
                    String entryName = folder.relativize(file).toString().replace(File.separatorChar, '/');
                    if (!JarInfo.isSignatureFile(entryName)) entries.put(entryName, Files.readAllBytes(file));
                }
                writeJar(entries, output);
            }
        }
    }

    static String describe(JarInfo info) {
        return info.name() + " | Main: " + info.mainClass() + " | MIDlet: " + info.midletCount()
                + " | Class: " + info.classCount() + " | " + info.fileSize() + " byte";
    }

    /**
     * Every file entry in JAR order, signature files and directory entries left out.
     */
    private static Map<String, byte[]> readEntries(Path jar) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (!entry.isDirectory() && !JarInfo.isSignatureFile(entry.getName()))
                    entries.put(entry.getName(), zin.readAllBytes());
            }
        }
        return entries;
    }

    private static void writeJar(Map<String, byte[]> entries, Path output) throws IOException {
        try (ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(output))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zout.putNextEntry(new ZipEntry(entry.getKey()));
                zout.write(entry.getValue());
                zout.closeEntry();
            }
        }
    }
}
