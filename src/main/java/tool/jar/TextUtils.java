package tool.jar;

public final class TextUtils {
    private TextUtils() {
    }

    /**
     * Drops a leading BOM, turns CRLF and CR into LF, and joins manifest continuation lines: a line
     * that starts with one space continues the line before it, without that space.
     */
    public static String normalizeText(String text) {
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n ", "");
    }
}
