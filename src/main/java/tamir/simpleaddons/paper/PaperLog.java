/*
 * Passes the core's AddonLog calls to a java.util.logging Logger: info as INFO, warn as WARNING,
 * and error as SEVERE with its throwable attached.
 */
package tamir.simpleaddons.paper;

import java.util.logging.Level;
import java.util.logging.Logger;

import tamir.simpleaddons.core.AddonLog;

/** The core's log on the plugin's logger. */
final class PaperLog implements AddonLog {

    private final Logger logger;

    PaperLog(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warning(message);
    }

    @Override
    public void error(String message, Throwable t) {
        // A null throwable logs the message alone.
        logger.log(Level.SEVERE, message, t);
    }
}
