/*
 * A Log4j2 appender plugin that forwards log events to Cat monitoring. The plugin factory builds
 * it and supplies a default pattern layout when none is configured. append routes each event by
 * level: ERROR and FATAL go to Cat.logError, WARN becomes a Cat event, and lower levels are
 * recorded as Cat traces only while Cat's manager reports trace mode. Each private helper turns
 * one LogEvent into the text Cat needs, using the event's source location and attached throwable
 * when they are present.
 */
package com.ixneto.cat.log4j2;

import static com.dianping.cat.message.Message.SUCCESS;

import com.dianping.cat.Cat;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.ThrowableProxy;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.Message;

/**
 * @desc: 用于log4j2的Cat Appender
 */
@Plugin(name = "Log4j2CatAppender", category = "Core", elementType = "appender", printObject = true)
public class Log4j2CatAppender extends AbstractAppender {

    protected Log4j2CatAppender(String name, Filter filter, Layout<? extends Serializable> layout, final boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
    }

    @PluginFactory
    public static Log4j2CatAppender createAppender(@PluginAttribute("name") String name,
                                                   @PluginElement("Filter") final Filter filter,
                                                   @PluginElement("Layout") Layout<? extends Serializable> layout,
                                                   @PluginAttribute("ignoreExceptions") boolean ignoreExceptions) {

        // Without a name the problem is logged and null is returned, so no appender instance is
        // created.
        if (name == null) {
            LOGGER.error("No name provided for MyCustomAppenderImpl");
            return null;
        }

        if (layout == null) {
            // A missing layout element is replaced by Log4j2's default pattern layout.
            layout = PatternLayout.createDefaultLayout();
        }
        return new Log4j2CatAppender(name, filter, layout, ignoreExceptions);
    }

    /**
     * Renders the full printStackTrace output into a string buffer pre-sized to 2048 chars; a null
     * throwable yields an empty string, so callers can concatenate the result without a null
     * check.
     */
    private String buildExceptionStack(Throwable exception) {
        if (exception != null) {
            StringWriter writer = new StringWriter(2048);
            exception.printStackTrace(new PrintWriter(writer));
            return writer.toString();
        }
        return "";
    }

    /**
     * Text is the formatted log message, or "null" when the event has no message, prefixed by the
     * caller location when known, e.g. com.a.Foo.bar(42) disk full. Without a logged throwable a
     * RuntimeException is created, so Cat.logError always receives a non-null error.
     */
    private void logError(LogEvent logEvent) {
        ThrowableProxy throwableProxy = logEvent.getThrownProxy();
        StackTraceElement stackTraceElement = logEvent.getSource();

        //错误消息
        final String msg = Optional.ofNullable(logEvent.getMessage())
                .map(Message::getFormattedMessage)
                .orElseGet(() -> String.valueOf(logEvent.getMessage()));
        Throwable error;
        String message;
        if (throwableProxy != null) {
            error = throwableProxy.getThrowable();
        } else {
            error = new RuntimeException("无异常信息的错误");
        }
        if (stackTraceElement != null) {
            message = String.format("%s.%s(%s) %s", stackTraceElement.getClassName(), stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), msg);
        } else {
            message = msg;
        }
        Cat.logError(message, error);
    }

    /**
    * @desc 实现Cat event
    */
    private void logEvent(LogEvent logEvent) {
        // Unlike logError, the caller location alone becomes the event name, without the message
        // text, and UNKNOWN_WARN is used when the location is unknown; the created exception
        // contributes only its message text to the data.
        ThrowableProxy throwableProxy = logEvent.getThrownProxy();
        StackTraceElement stackTraceElement = logEvent.getSource();

        //警告消息
        final String msg = Optional.ofNullable(logEvent.getMessage())
                .map(Message::getFormattedMessage)
                .orElseGet(() -> String.valueOf(logEvent.getMessage()));
        Throwable error;
        String message;
        if (throwableProxy != null) {
            error = throwableProxy.getThrowable();
        } else {
            error = new RuntimeException("无异常信息的警告");
        }
        if (stackTraceElement != null) {
            message = String.format("%s.%s(%s)", stackTraceElement.getClassName(), stackTraceElement.getMethodName(), stackTraceElement.getLineNumber());
        } else {
            message = "UNKNOWN_WARN";
        }
        // Both texts go into a single key=value string under the fixed type "log-warn" with status
        // SUCCESS.
        Cat.logEvent("log-warn", message, SUCCESS, "message=" + msg + "&exceptionMsg=" + error.getMessage());
    }

    /**
     * Records a trace under the fixed type Log4j2 with the level name, e.g. DEBUG, as the trace
     * name.
     */
    private void logTrace(LogEvent logEvent) {
        final String type = "Log4j2";
        final String name = logEvent.getLevel().toString();
        String data;

        Object message = logEvent.getMessage();
        // The message is a Log4j Message, so this branch runs only for a Message implementation
        // that is also a Throwable; otherwise the formatted text is used.
        if (message instanceof Throwable) {
            data = buildExceptionStack((Throwable) message);
        } else {
            data = logEvent.getMessage().getFormattedMessage();
        }
        ThrowableProxy throwableProxy = logEvent.getThrownProxy();
        if (throwableProxy != null) {
            // The attached throwable's stack follows the message text after a newline.
            data += '\n' + buildExceptionStack(throwableProxy.getThrowable());
        }

        Cat.logTrace(type, name, SUCCESS, data);
    }

    @Override
    public void append(LogEvent logEvent) {
        // Trace mode is read for every event, but it only matters for levels below WARN.
        boolean traceMode = Cat.getManager().isTraceMode();
        Level level = logEvent.getLevel();
        //Error
        if (level.isMoreSpecificThan(Level.ERROR) || level.equals(Level.ERROR)) {
            logError(logEvent);
            return;
        }
        if (level.equals(Level.WARN)) {
            logEvent(logEvent);
            return;
        }
        // INFO, DEBUG and TRACE events are dropped entirely unless Cat is in trace mode.
        if (traceMode) {
            logTrace(logEvent);
            return;
        }
    }

}
