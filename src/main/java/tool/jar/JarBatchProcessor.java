/*
 * Runs one job type over every .jar file in that job's folder under a root directory. Each job
 * type maps to a fixed subfolder name, and createFolders makes all of them. processFolder lists,
 * sorts and hands the files to JarTasks one at a time. When debugging is on, failures and JarTasks
 * messages are appended to debug.log in the root.
 */
package tool.jar;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public final class JarBatchProcessor {
    private final Path root;

    public JarBatchProcessor(Path root) {
        // Normalising once here makes every folder returned by resolveFolder absolute.
        this.root = root.toAbsolutePath().normalize();
    }

    public Path resolveFolder(JarTasks.JobType type) {
        return switch (type) {
            case IP -> root.resolve("ip");
            case MERGE -> root.resolve("ghep");
            case SPLIT -> root.resolve("tach");
            case CONVERT -> root.resolve("convert");
        };
    }

    public void createFolders() throws IOException {
        for (JarTasks.JobType type : JarTasks.JobType.values()) {
            Files.createDirectories(resolveFolder(type));
        }
    }

    public boolean processFolder(JarTasks.JobType type, String suffix,
                                 int mergeStride, int convertMode) throws IOException {
        List<Path> files;
        try (Stream<Path> stream = Files.list(resolveFolder(type))) {
            files = stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted()
                    .toList();
        }
        // An empty folder returns false, the same value as a run in which some file failed.
        if (files.isEmpty()) return false;

        boolean allOk = true;
        for (Path input : files) {
            // A failing file does not stop the batch: it only turns the overall result false, and
            // the loop moves on to the next file.
            try {
                Path output = JarTasks.defaultOutputPath(type, input, convertMode);
                JarTasks.process(type, input, output, suffix,
                        mergeStride, convertMode, false, this::debugLog);
            } catch (Exception e) {
                allOk = false;
                debugLog(input + ": " + e);
                // Full stack traces are logged only when the toolpb.debug system property is
                // "true".
                if (Boolean.getBoolean("toolpb.debug")) {
                    StringWriter stack = new StringWriter();
                    e.printStackTrace(new PrintWriter(stack));
                    debugLog(stack.toString());
                }
            }
        }
        return allOk;
    }

    private void debugLog(String message) {
        // Nothing is written unless toolpb.debug is set. If appending to debug.log fails, the
        // message goes to standard error instead, so it is not lost silently.
        if (!Boolean.getBoolean("toolpb.debug")) return;
        try {
            Files.writeString(root.resolve("debug.log"), message + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println(message);
        }
    }
}
