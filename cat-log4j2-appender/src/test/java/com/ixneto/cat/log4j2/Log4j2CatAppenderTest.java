/*
 * Checks how the CAT log4j2 appender maps log levels onto CAT messages. Error becomes a CAT error,
 * warn becomes a log-warn event, and lower levels become traces only while trace mode is on. Each
 * test logs inside an outer transaction, so the recorded messages are its children and recorded
 * reads them back in order.
 */
package com.ixneto.cat.log4j2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Log4j2CatAppenderTest {

    private static final Logger log = LogManager.getLogger(Log4j2CatAppenderTest.class);

    /**
     * Pattern for the source location: the class name, a dot, the method, and the line number in
     * parentheses. For example, warnBecomesEvent's warn call matches
     * ...Log4j2CatAppenderTest.warnBecomesEvent(250).
     */
    private static final String SOURCE = Log4j2CatAppenderTest.class.getName() + ".%s\\(\\d+\\)";

    private Transaction outer;

    @Before
    public void openOuterTransaction() {
        outer = Cat.newTransaction("Test", "log4j2");
    }

    @After
    public void closeOuterTransaction() {
        // Turns trace mode off again so it cannot carry over into a later test on the same CAT
        // manager.
        Cat.getManager().setTraceMode(false);
        outer.complete();
    }

    @Test
    public void errorBecomesCatError() {
        log.error("disk full", new IllegalStateException("boom"));
        String data = (String) recorded(0).getData();
        // The data holds the source location, the message, and then the exception's stack trace;
        // (?s) lets .* span the trace lines.
        assertTrue(data, data.matches(String.format(SOURCE, "errorBecomesCatError")
                + " disk full java.lang.IllegalStateException: boom(?s).*"));

        log.error("no throwable");
        // An error with no throwable is still recorded, under the name java.lang.RuntimeException.
        assertEquals("java.lang.RuntimeException", recorded(1).getName());
    }

    @Test
    public void warnBecomesEvent() {
        log.warn("careful", new IllegalStateException("why"));
        Message event = recorded(0);
        assertEquals("log-warn", event.getType());
        assertTrue(event.getName(), event.getName().matches(String.format(SOURCE, "warnBecomesEvent")));
        assertEquals("0", event.getStatus());
        // A warn event has status 0, and its data holds query-style pairs of the log message and
        // the exception message.
        assertEquals("message=careful&exceptionMsg=why", event.getData());
    }

    @Test
    public void lowerLevelsBecomeTracesInTraceModeOnly() {
        log.info("dropped");
        // Outside trace mode an info message records nothing.
        assertTrue(outer.getChildren().isEmpty());

        Cat.getManager().setTraceMode(true);
        log.info("hello {}", "world");
        Message trace = recorded(0);
        assertEquals("Log4j2", trace.getType());
        assertEquals("INFO", trace.getName());
        // The trace data is the formatted message with its parameters filled in.
        assertEquals("hello world", trace.getData());
    }

    @Test
    public void factoryMakesNoAppenderWithoutName() {
        // The factory returns null when no name is given.
        assertNull(Log4j2CatAppender.createAppender(null, null, null, false));
    }

    private Message recorded(int index) {
        return outer.getChildren().get(index);
    }
}
