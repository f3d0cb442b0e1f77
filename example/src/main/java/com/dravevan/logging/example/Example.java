package com.dravevan.logging.example;

import com.dravevan.logging.annotation.ContextualLoggable;
import com.dravevan.logging.annotation.Loggable;

import org.slf4j.event.Level;

/* a program woven with MethodLogger: each call below is logged with the user as context */
@ContextualLoggable({"user"})
public class Example {
    private final String user = "alice";

    public static void main(String[] args) {
        final Example example = new Example();
        example.greet("bob");
        example.count(3);
        try {
            example.fail();
        } catch (final IllegalStateException e) {
            // already logged at error by MethodLogger
        }
    }

    public String greet(String name) {
        return shout("hello " + name);
    }

    private String shout(String text) {
        return text.toUpperCase();
    }

    @Loggable(Level.INFO)
    public int count(int n) {
        return n + 1;
    }

    public void fail() {
        throw new IllegalStateException("no way");
    }
}
