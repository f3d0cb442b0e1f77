/*
 * Logs the execution of every private, protected and public method outside MethodLogger. Each call
 * is logged with its arguments before it runs, and its result and elapsed milliseconds are logged
 * after. Private and protected methods default to TRACE and public ones to DEBUG, unless the
 * method carries Loggable, whose value replaces the level. When the target object's class has
 * ContextualLoggable, the named fields' non-null values are read once per call and appended to
 * both messages. Exceptions thrown by the method are logged at error and rethrown.
 */
package com.dravevan.logging.aspects;

import com.dravevan.logging.annotation.ContextualLoggable;
import com.dravevan.logging.annotation.Loggable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

@Aspect
public class MethodLogger {
    @Around("execution(private * *(..)) && !within(MethodLogger)")
    public Object doPrivateAround(ProceedingJoinPoint point) throws Throwable {
        return doAround(point, Level.TRACE);
    }

    @Around("execution(protected * *(..)) && !within(MethodLogger)")
    public Object doProtectedAround(ProceedingJoinPoint point) throws Throwable {
        return doAround(point, Level.TRACE);
    }

    @Around("execution(public * *(..)) && !within(MethodLogger)")
    public Object doPublicAround(ProceedingJoinPoint point) throws Throwable {
        return doAround(point, Level.DEBUG);
    }

    /**
     * For a static method the join point has no target, so the logger is named after the declaring
     * type and no contextual data is gathered because target stays null.
     */
    public Object doAround(ProceedingJoinPoint point, Level level) throws Throwable {
        Object target = null;
        Class targetClass = null;
        if (point.getTarget() != null) {
            target = point.getTarget();
            targetClass = target.getClass();
        } else {
            targetClass = point.getSignature().getDeclaringType();
        }

        final Logger LOGGER = LoggerFactory.getLogger(targetClass);

        // A Loggable annotation on the intercepted method overrides whatever level the pointcut
        // advice passed in.
        if(MethodSignature.class.cast(point.getSignature()).getMethod().isAnnotationPresent(Loggable.class)){
            Loggable loggable = MethodSignature.class.cast(point.getSignature()).getMethod().getAnnotation(Loggable.class);
            level = loggable.value();
        }

        // Context is read once, before proceeding, so both log lines show the same field values
        // even if the method changes those fields.
        final Object[] contextual = getContextualData(target, targetClass);

        logCall(LOGGER, level, contextual, point);

        // The clock starts after the call line is logged, so that logging is not counted in the
        // elapsed time.
        final long start = System.currentTimeMillis();

        try {
            final Object result = point.proceed();

            logResult(LOGGER, level, contextual, point, result, start);

            return result;
        } catch (final Exception e) {
            LOGGER.error("unexpected exception", e);
            throw e;
        }
    }

    protected void logCall(Logger LOGGER, Level level, Object[] contextual, ProceedingJoinPoint point) {
        doLog(LOGGER, level, "{}({})", contextual, MethodSignature.class.cast(point.getSignature()).getMethod().getName(), point.getArgs());
    }


    protected void logResult(Logger LOGGER, Level level, Object[] contextual, ProceedingJoinPoint point, Object result, long start) {
        // A call foo(2) returning 4 after 5 ms with no context yields "foo([2]) => 4 in 5[msec]s",
        // because the argument array is passed as a single placeholder value.
        doLog(LOGGER, level, "{}({}) => {} in {}[msec]s", contextual, MethodSignature.class.cast(point.getSignature()).getMethod().getName(), point.getArgs(), result, System.currentTimeMillis() - start);
    }

    protected Object[] getContextualData(Object target, Class targetClass) {
        if (target != null) {
            // The annotation is looked up on the runtime class of the target, not on the declaring
            // type of the method.
            final ContextualLoggable contextualLoggable = (ContextualLoggable) targetClass.getAnnotation(ContextualLoggable.class);

            if (contextualLoggable != null)
                return getContextual(target, targetClass, contextualLoggable);
        }

        return null;
    }

    /**
     * The result keeps the annotation's field order, but a field that cannot be found, read or is
     * null adds nothing, so it can be shorter than the name list.
     */
    protected Object[] getContextual(Object object, Class targetClass, ContextualLoggable contextualLoggable) {
        final List data = new ArrayList();
        for (final String fieldName : contextualLoggable.value()) {
            try {
                final Field field = getField(targetClass, fieldName);
                final boolean wasAccessible = field.isAccessible();

                // Access is forced so private fields can be read; the flag is reset afterwards
                // only if it was false before.
                field.setAccessible(true);

                /* only non-null field values are added as context data */
                Object value = field.get(object);
                if (value != null) data.add(value);

                if (!wasAccessible) field.setAccessible(wasAccessible);
            } catch (final Exception e) {
                // fields that cannot be found or read are skipped
            }
        }

        return data.toArray(new Object[data.size()]);
    }

    protected Field getField(Class targetClass, String fieldName) throws NoSuchFieldException {
        /* searches the class and up to 2 of its superclasses */
        return getField(targetClass, fieldName, 3);
    }

    /**
     * Tries counts the classes still to be examined; at zero the search stops and null is
     * returned, and the caller then skips that field.
     */
    protected Field getField(Class targetClass, String fieldName, int tries) throws NoSuchFieldException {
        if (tries == 0) return null;
        try {
            return targetClass.getDeclaredField(fieldName);
        } catch (NoSuchFieldException notFoundEx) {
            return getField(targetClass.getSuperclass(), fieldName, --tries);
        }
    }

    protected void doLog(Logger LOGGER, Level level, String format, Object[] contextual, Object... arguments) {
        if (contextual != null && contextual.length > 0) {
            // With two context values, "{}({})" becomes "{}({}) - {}.{}" and the arguments become
            // [name, args, c1, c2], so the placeholders and the values stay aligned.
            doActualLog(LOGGER, level, format + " - " + getContextualTemplate(contextual.length), getArguments(arguments, contextual));
        } else {
            doActualLog(LOGGER, level, format, arguments);
        }
    }

    /**
     * Length 3 gives "{}.{}.{}"; length 1 gives "{}" with no dot.
     */
    protected String getContextualTemplate(int length) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < length; i++) {
            buffer.append("{}");

            if (i + 1 < length) buffer.append(".");
        }

        return buffer.toString();
    }

    protected Object[] getArguments(Object[] arguments, Object[] contextual) {
        // copyOf pads the new slots with null, and the loop then overwrites them with the context
        // values after the original arguments.
        final Object[] data = Arrays.copyOf(arguments, arguments.length + contextual.length);

        for (int i = 0; i < contextual.length; i++) data[arguments.length + i] = contextual[i];

        return data;
    }

    protected void doActualLog(Logger LOGGER, Level level, String format, Object... arguments) {
        // Each recognised level maps to its logger method; any other value, such as null, is
        // reported and the message is still written at error.
        if (Level.TRACE.equals(level))
            LOGGER.trace(format, arguments);
        else if (Level.DEBUG.equals(level))
            LOGGER.debug(format, arguments);
        else if (Level.INFO.equals(level))
            LOGGER.info(format, arguments);
        else if (Level.WARN.equals(level))
            LOGGER.warn(format, arguments);
        else if (Level.ERROR.equals(level))
            LOGGER.error(format, arguments);
        else {
            LOGGER.error("level {} is not recognized", level);
            LOGGER.error(format, arguments);
        }
    }
}
