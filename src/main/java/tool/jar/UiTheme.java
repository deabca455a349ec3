package tool.jar;

import javax.swing.UIManager;

public final class UiTheme {
    private UiTheme() {
    }

    /**
     * Sets the system look and feel. A failure leaves the default one in place.
     */
    public static void applyTheme() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
    }
}
