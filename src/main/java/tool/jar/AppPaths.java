/*
 * Resolves the tool's working folder and asset files. Each lookup first honours a system property
 * override, and otherwise works relative to the location this class was loaded from.
 */
package tool.jar;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;

public final class AppPaths {
    private AppPaths() {
    }

    public static Path workDir() {
        String override = System.getProperty("toolpb.workdir");
        if (override != null) return Path.of(override).toAbsolutePath();
        try {
            Path code = Path.of(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // When the code source is a directory of classes rather than a JAR file, the current
            // directory is used. For a JAR inside a folder named app, the folder above it is
            // returned, so /opt/tool/app/tool.jar gives /opt/tool.
            if (!code.toFile().isFile()) return Path.of(System.getProperty("user.dir")).toAbsolutePath();
            Path dir = code.getParent();
            return dir.getFileName().toString().equals("app") ? dir.getParent() : dir;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static File assetFile(String fileName) {
        String override = System.getProperty("toolpb.assets");
        if (override != null) return Path.of(override, fileName).toFile();
        try {
            File code = new File(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Assets sit in an assets subfolder beside the JAR, or inside the class directory when
            // the classes are run unpacked.
            return new File(code.isFile() ? code.getParentFile() : code, "assets/" + fileName);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Không xác định được thư mục ứng dụng.", e);
        }
    }
}
