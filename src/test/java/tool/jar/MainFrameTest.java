package tool.jar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display: the README's test command runs it under Xvfb. */
class MainFrameTest {
    @TempDir
    Path root;

    @Test
    void windowMakesTheWorkFoldersAndRunsAJob() throws Exception {
        System.setProperty("toolpb.workdir", root.toString());
        Path jar = TestJars.gameJar(root.resolve("ip/Game.jar"), false);
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame[0] = new MainFrame();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            frame[0].selectJar(jar);
            frame[0].domainField.setText("localhost");
            frame[0].portField.setText("5555");
            frame[0].runButton.doClick();
        });
        for (String folder : new String[] {"ip", "ghep", "tach", "convert"}) assertTrue(Files.isDirectory(root.resolve(folder)));
        assertTrue(frame[0].infoLabel.getText().startsWith("Game | Main: game.GameMidlet"));

        Path output = root.resolve("ip/out/Game.jar");
        for (int i = 0; i < 100 && !frame[0].logArea.getText().contains("Xong: " + output); i++) Thread.sleep(100);
        assertTrue(frame[0].logArea.getText().contains("Xong: " + output), frame[0].logArea.getText());
        assertTrue(Collections.indexOfSubList(TestJars.code(output, "game/Net"),
                List.of("socket://localhost:5555", TestJars.OPEN)) >= 0);
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }
}
