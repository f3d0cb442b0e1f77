/*
 * Checks what MethodLogger logs for calls on the nested classes, with logback collecting the
 * events. Before each test, listen attaches a fresh list appender to the root logger at TRACE.
 * Each test then calls woven methods and compares the result of lines, which keeps one class's
 * logger and turns each event into its level plus message, with timings masked.
 */
package com.dravevan.logging.aspects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dravevan.logging.annotation.ContextualLoggable;
import com.dravevan.logging.annotation.Loggable;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/* The classes below are woven with MethodLogger by ajc at test-compile. */
class MethodLoggerTest {
    /**
     * One shared instance lets assertSame prove that fail rethrows the very exception it threw,
     * not a wrapper.
     */
    static final IllegalStateException BOOM = new IllegalStateException("boom");

    static class Greeter {
        public String greet(String name, int times) { return "hi " + name + times; }
        /**
         * Calls a private, a protected and an annotated private method, so one test sees all three
         * levels nested inside relay's own lines.
         */
        public String relay() { return hidden() + shared() + quiet(); }
        private String hidden() { return "a"; }
        protected String shared() { return "b"; }
        @Loggable(Level.WARN) private String quiet() { return "c"; }
        @Loggable(Level.INFO) public int loud() { return 1; }
        public void fail() { throw BOOM; }
    }

    /**
     * Values join with a dot in the order listed here, so name "bob" then count 7 give the suffix
     * " - bob.7".
     */
    @ContextualLoggable({"name", "count"})
    static class Account {
        private String name = "bob";
        protected int count = 7;
        public int twice(int n) { return 2 * n; }
        // Static, so there is no instance to read fields from; the expected lines have no context
        // suffix.
        public static int half(int n) { return n / 2; }
    }

    /**
     * The three-level chain puts fields in ancestors: the expected "bob.7" for Deep shows Base's
     * name but not Top's top.
     */
    static class Top { private String top = "far"; }
    static class Base extends Top { private String name = "bob"; }
    static class Middle extends Base { }

    @ContextualLoggable({"top", "name", "missing", "nothere", "count"})
    static class Deep extends Middle {
        private Object missing = null;
        private int count = 7;
        public int one() { return 1; }
    }

    /**
     * With no name yielding a value, the expected lines end with no " - " suffix at all.
     */
    @ContextualLoggable({"missing", "nothere"})
    static class Blank {
        private Object missing = null;
        public int one() { return 1; }
    }

    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    @BeforeEach
    void listen() {
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // JUnit makes a new test instance and appender per test, so the previous one is removed
        // here.
        root.detachAndStopAllAppenders();
        // TRACE lets the private and protected trace lines reach the appender.
        root.setLevel(ch.qos.logback.classic.Level.TRACE);
        appender.start();
        root.addAppender(appender);
    }

    /* the lines logged to the logger of the given class, with the elapsed time as N */
    private List<String> lines(Class<?> type) {
        final List<String> lines = new ArrayList<>();
        for (ILoggingEvent event : new ArrayList<>(appender.list)) {
            if (!event.getLoggerName().equals(type.getName())) continue;
            // Elapsed time varies per run, so "in 12[msec]s" is masked to "in N[msec]s".
            String line = event.getLevel() + " " + event.getFormattedMessage().replaceAll("in \\d+\\[msec\\]s", "in N[msec]s");
            // An event with a throwable gets its message appended, giving "ERROR unexpected
            // exception ! boom".
            if (event.getThrowableProxy() != null) line += " ! " + event.getThrowableProxy().getMessage();
            lines.add(line);
        }
        return lines;
    }

    @Test
    void logsCallAndResult() {
        assertEquals("hi al3", new Greeter().greet("al", 3));
        assertEquals(List.of("DEBUG greet([al, 3])", "DEBUG greet([al, 3]) => hi al3 in N[msec]s"), lines(Greeter.class));
    }

    @Test
    void loggableSetsTheLevel() {
        new Greeter().loud();
        assertEquals(List.of("INFO loud([])", "INFO loud([]) => 1 in N[msec]s"), lines(Greeter.class));
    }

    @Test
    void contextualLoggableAppendsFieldValues() {
        new Account().twice(2);
        assertEquals(List.of("DEBUG twice([2]) - bob.7", "DEBUG twice([2]) => 4 in N[msec]s - bob.7"), lines(Account.class));
    }

    @Test
    void exceptionIsLoggedOnceAndRethrown() {
        assertSame(BOOM, assertThrows(IllegalStateException.class, new Greeter()::fail));
        // No result line follows the entry line, only the single error line.
        assertEquals(List.of("DEBUG fail([])", "ERROR unexpected exception ! boom"), lines(Greeter.class));
    }

    @Test
    void privateAndProtectedLogAtTraceUnlessLoggableSaysOtherwise() {
        new Greeter().relay();
        assertEquals(List.of("DEBUG relay([])",
                "TRACE hidden([])", "TRACE hidden([]) => a in N[msec]s",
                "TRACE shared([])", "TRACE shared([]) => b in N[msec]s",
                "WARN quiet([])", "WARN quiet([]) => c in N[msec]s",
                "DEBUG relay([]) => abc in N[msec]s"), lines(Greeter.class));
    }

    @Test
    void contextSkipsFieldsThatCannotBeRead() {
        new Deep().one();
        new Blank().one();
        assertEquals(List.of("DEBUG one([]) - bob.7", "DEBUG one([]) => 1 in N[msec]s - bob.7"), lines(Deep.class));
        assertEquals(List.of("DEBUG one([])", "DEBUG one([]) => 1 in N[msec]s"), lines(Blank.class));
    }

    @Test
    void staticMethodLogsUnderItsDeclaringClassWithoutContext() {
        Account.half(4);
        assertEquals(List.of("DEBUG half([4])", "DEBUG half([4]) => 2 in N[msec]s"), lines(Account.class));
    }
}
