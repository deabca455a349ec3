/*
 * Starts the desktop tool. It sets the file.encoding property to UTF-8, then, on the Swing event
 * thread, applies the theme and shows the main window. If building the window throws, a plain
 * message dialog appears instead.
 */
package tool.jar;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class App {
    public static void main(String[] args) {
        System.setProperty("file.encoding", "UTF-8");
        SwingUtilities.invokeLater(() -> {
            UiTheme.applyTheme();
            try {
                new MainFrame().setVisible(true);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Lỗi", "TOOL PB", JOptionPane.PLAIN_MESSAGE);
            }
        });
    }
}
