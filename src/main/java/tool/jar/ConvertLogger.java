package tool.jar;

/**
 * Receives the progress lines of a job, e.g. the window's log area or debug.log.
 */
public interface ConvertLogger {
    void log(String message);
}
