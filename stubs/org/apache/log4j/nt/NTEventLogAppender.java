package org.apache.log4j.nt;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Stand-in for log4j's Windows event log appender, whose DLL cannot be loaded off Windows: the
 * same class with the constructor that DBHelper.addEventMessage calls, writing each event line,
 * with its source and level, to standard error.
 */
public class NTEventLogAppender extends AppenderSkeleton {

    private final String source;

    public NTEventLogAppender(String source, Layout layout) {
        this.source = source;
        this.layout = layout;
    }

    @Override
    protected void append(LoggingEvent event) {
        System.err.print(source + " [" + event.getLevel() + "] " + layout.format(event));
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    public void close() {
        closed = true;
    }
}
