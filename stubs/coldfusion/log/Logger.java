// Stands in for the host server's log class: a named log over java.util.logging.
package coldfusion.log;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger log;

    public Logger(String name) {
        log = java.util.logging.Logger.getLogger(name);
    }

    public void info(String message) {
        log.info(message);
    }

    public void warn(Object message) {
        log.log(Level.WARNING, String.valueOf(message));
    }
}
