package tool.jar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MainFrame extends JFrame {
    private final JarBatchProcessor processor;
    private final JTextField jarField = new JTextField(32);
    final JLabel infoLabel = new JLabel(" ");
    // Listed in the order of JarTasks.JobType, so the selected index is the job's ordinal.
    private final JComboBox<String> jobBox = new JComboBox<>(new String[] {"IP", "Ghép", "Tách", "Convert"});
    final JTextField domainField = new JTextField(16);
    final JTextField portField = new JTextField(6);
    private final JComboBox<String> modeBox = new JComboBox<>(new String[] {
            "0: Viết lại class (encoding)", "1: Bỏ file chữ ký"});
    final JButton runButton = new JButton("Chạy file JAR");
    private final JButton folderButton = new JButton("Chạy cả thư mục");
    final JTextArea logArea = new JTextArea(14, 64);
    private Path jar;

    public MainFrame() throws IOException {
        super("TOOL PB");
        processor = new JarBatchProcessor(AppPaths.workDir());
        processor.createFolders();
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JButton chooseButton = new JButton("Chọn JAR...");
        chooseButton.addActionListener(e -> chooseJar());
        runButton.addActionListener(e -> runJob(false));
        folderButton.addActionListener(e -> runJob(true));
        jarField.setEditable(false);
        logArea.setEditable(false);

        JPanel form = new JPanel(new GridLayout(0, 1));
        form.add(row(new JLabel("File JAR:"), jarField, chooseButton));
        form.add(row(infoLabel));
        form.add(row(new JLabel("Chức năng:"), jobBox, new JLabel("Domain:"), domainField,
                new JLabel("Port:"), portField));
        form.add(row(new JLabel("Chế độ convert:"), modeBox, runButton, folderButton));
        add(form, BorderLayout.NORTH);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
    }

    private static JPanel row(JComponent... components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JComponent component : components) panel.add(component);
        return panel;
    }

    private void chooseJar() {
        JFileChooser chooser = new JFileChooser(AppPaths.workDir().toFile());
        chooser.setFileFilter(new FileNameExtensionFilter("File JAR", "jar"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) selectJar(chooser.getSelectedFile().toPath());
    }

    /**
     * Shows the JAR's MIDlet info, or the message of the IOException that refuses it.
     */
    void selectJar(Path path) {
        jar = path;
        jarField.setText(path.toString());
        try {
            infoLabel.setText(JarTasks.describe(JarInfo.readJarInfo(path)));
        } catch (IOException e) {
            infoLabel.setText(e.getMessage());
        }
    }

    /**
     * Runs off the event thread, so the window stays usable; every result or error ends in the log.
     */
    private void runJob(boolean wholeFolder) {
        JarTasks.JobType type = JarTasks.JobType.values()[jobBox.getSelectedIndex()];
        int mode = modeBox.getSelectedIndex();
        String suffix = domainField.getText().trim() + ":" + portField.getText().trim();
        Path input = jar;
        if (!wholeFolder && input == null) {
            log("Hãy chọn một file JAR hợp lệ.");
            return;
        }
        new Thread(() -> {
            try {
                if (wholeFolder) {
                    Path folder = processor.resolveFolder(type);
                    log(processor.processFolder(type, suffix, 0, mode)
                            ? "Đã xử lý xong thư mục " + folder
                            : "Không có file JAR nào hoặc có file bị lỗi trong " + folder);
                } else {
                    Path output = JarTasks.defaultOutputPath(type, input, mode);
                    JarTasks.process(type, input, output, suffix, 0, mode, true, this::log);
                    log("Xong: " + output);
                }
            } catch (Exception e) {
                log("Lỗi: " + Objects.requireNonNullElse(e.getMessage(), e.toString()));
            }
        }).start();
    }

    private void log(String message) {
        SwingUtilities.invokeLater(() -> logArea.append(message + "\n"));
    }
}
