package tool.jar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarTasksTest {
    @TempDir
    Path root;
    JarBatchProcessor processor;

    @BeforeEach
    void createFolders() throws IOException {
        processor = new JarBatchProcessor(root);
        processor.createFolders();
    }

    private Path gameJar(JarTasks.JobType type, boolean httpOverSocket) throws IOException {
        return TestJars.gameJar(processor.resolveFolder(type).resolve("Game.jar"), httpOverSocket);
    }

    @Test
    void ipPointsTheSocketAtTheNewServer() throws Exception {
        gameJar(JarTasks.JobType.IP, false);
        assertTrue(processor.processFolder(JarTasks.JobType.IP, "localhost:5555", 0, 0));
        Path output = root.resolve("ip/out/Game.jar");
        assertTrue(Collections.indexOfSubList(TestJars.code(output, "game/Net"),
                List.of("socket://localhost:5555", TestJars.OPEN)) >= 0);
        assertNull(TestJars.entry(output, "META-INF/GAME.SF"));
    }

    @Test
    void convertRewritesClassesInModeZeroAndDropsSignaturesInModeOne() throws Exception {
        Path input = gameJar(JarTasks.JobType.CONVERT, false);
        assertTrue(processor.processFolder(JarTasks.JobType.CONVERT, "", 0, 0));
        Path converted = root.resolve("convert/out/Game.jar");
        assertEquals(List.of("microedition.encoding", "java/lang/System.getProperty(Ljava/lang/String;)Ljava/lang/String;",
                        "java/lang/String.<init>([BLjava/lang/String;)V"),
                TestJars.code(converted, "game/Text"));
        // A stream reader finds the manifest only when it stays the first entry.
        try (JarInputStream in = new JarInputStream(Files.newInputStream(converted))) {
            assertNotNull(in.getManifest());
        }

        assertTrue(processor.processFolder(JarTasks.JobType.CONVERT, "", 0, 1));
        Path unsigned = root.resolve("convert/out/Game-unsigned.jar");
        assertNull(TestJars.entry(unsigned, "META-INF/GAME.SF"));
        assertArrayEquals(TestJars.entry(input, "game/Text.class"), TestJars.entry(unsigned, "game/Text.class"));
    }

    @Test
    void splitUnpacksEveryEntryButSignatures() throws Exception {
        Path input = gameJar(JarTasks.JobType.SPLIT, false);
        assertTrue(processor.processFolder(JarTasks.JobType.SPLIT, "", 0, 0));
        Path folder = root.resolve("tach/out/Game");
        assertEquals(TestJars.MANIFEST, Files.readString(folder.resolve("META-INF/MANIFEST.MF")));
        assertArrayEquals(TestJars.entry(input, "game/Net.class"), Files.readAllBytes(folder.resolve("game/Net.class")));
        assertFalse(Files.exists(folder.resolve("META-INF/GAME.SF")));
    }

    @Test
    void mergeLaysTheFolderOverTheJar() throws Exception {
        Path input = gameJar(JarTasks.JobType.MERGE, false);
        Path edits = root.resolve("ghep/Game");
        Files.createDirectories(edits.resolve("game"));
        Files.writeString(edits.resolve("game/Text.class"), "edited");
        Files.writeString(edits.resolve("level.txt"), "new");
        assertTrue(processor.processFolder(JarTasks.JobType.MERGE, "", 0, 0));
        Path output = root.resolve("ghep/out/Game.jar");
        assertEquals("edited", new String(TestJars.entry(output, "game/Text.class")));
        assertEquals("new", new String(TestJars.entry(output, "level.txt")));
        assertArrayEquals(TestJars.entry(input, "game/Net.class"), TestJars.entry(output, "game/Net.class"));
        assertNull(TestJars.entry(output, "META-INF/GAME.SF"));
    }

    @Test
    void folderRunReportsNoJarAndFailuresButGoesOn() throws Exception {
        assertFalse(processor.processFolder(JarTasks.JobType.SPLIT, "", 0, 0));

        Files.writeString(processor.resolveFolder(JarTasks.JobType.SPLIT).resolve("A-broken.jar"), "not a zip");
        gameJar(JarTasks.JobType.SPLIT, false);
        assertFalse(processor.processFolder(JarTasks.JobType.SPLIT, "", 0, 0));
        assertTrue(Files.exists(root.resolve("tach/out/Game/META-INF/MANIFEST.MF")));
        // A second run refuses the outputs that are there already.
        assertFalse(processor.processFolder(JarTasks.JobType.SPLIT, "", 0, 0));
    }

    @Test
    void jobsRefuseBadInputBeforeWriting() throws Exception {
        Path ip = gameJar(JarTasks.JobType.IP, false);
        Path output = JarTasks.defaultOutputPath(JarTasks.JobType.IP, ip, 0);
        for (String suffix : new String[] {":5555", "localhost:port"}) {
            assertThrows(IOException.class, () -> JarTasks.process(JarTasks.JobType.IP, ip, output,
                    suffix, 0, 0, true, message -> { }));
        }
        assertFalse(Files.exists(output));

        Path merge = gameJar(JarTasks.JobType.MERGE, false);
        assertThrows(IOException.class, () -> JarTasks.process(JarTasks.JobType.MERGE, merge,
                JarTasks.defaultOutputPath(JarTasks.JobType.MERGE, merge, 0), "", 0, 0, true, message -> { }));
    }

    @Test
    void jarInfoReadsWrappedMidletLinesAndRefusesUnsafePaths() throws Exception {
        Path wrapped = TestJars.jar(root.resolve("Wrapped.jar"), "Manifest-Version: 1.0\r\n"
                + "MIDlet-1: Game, /icon.png, game.Game\r\n Midlet\r\nMIDlet-2: Tool, , game.Tool\r\n",
                "game/GameMidlet.class", new byte[] {0});
        JarInfo info = JarInfo.readJarInfo(wrapped);
        assertEquals("game.GameMidlet", info.mainClass());
        assertEquals(2, info.midletCount());

        Path unsafe = TestJars.jar(root.resolve("Unsafe.jar"), TestJars.MANIFEST,
                "game/GameMidlet.class", new byte[] {0}, "../evil.txt", new byte[] {0});
        assertThrows(IOException.class, () -> JarInfo.readJarInfo(unsafe));
    }

    @Test
    void ipLeavesHttpOverTheSocketAlone() throws Exception {
        gameJar(JarTasks.JobType.IP, true);
        assertTrue(processor.processFolder(JarTasks.JobType.IP, "localhost:5555", 0, 0));
        assertFalse(TestJars.code(root.resolve("ip/out/Game.jar"), "game/Net").contains("socket://localhost:5555"));
    }
}
