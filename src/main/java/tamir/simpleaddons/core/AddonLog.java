package tamir.simpleaddons.core;

/** The host's logger as the core sees it; each host adapts its own. */
public interface AddonLog {

    /** A log that drops every line, for services created without one. */
    AddonLog NOOP = new AddonLog() {
        @Override public void info(String message) { }
        @Override public void warn(String message) { }
        @Override public void error(String message, Throwable error) { }
    };

    void info(String message);

    void warn(String message);

    /** {@code error} may be null. */
    void error(String message, Throwable error);
}
