/*
 * Adapts Tomcat's juli Log onto a single slf4j Logger. Each level check and message goes to the
 * slf4j method of the same name. Fatal, which slf4j lacks, goes to error, so fatal output looks
 * exactly like error output. juli passes messages as Objects while slf4j takes Strings, so every
 * message goes through text first.
 */
package org.apache.juli.logging.impl;

import org.apache.juli.logging.Log;
import org.slf4j.Logger;

/**
 * Tomcat's Log over an slf4j Logger, so the classes Tomcat asks for a Log write to the listener's
 * log. Fatal messages are logged as errors.
 */
public class WrappedLogger implements Log {

    private final Logger logger;

    public WrappedLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * String.valueOf turns a null message into "null" and calls toString on any other object. This
     * conversion happens before slf4j checks the level, so it runs even when that level is off.
     */
    private static String text(Object message) {
        return String.valueOf(message);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    @Override
    public boolean isFatalEnabled() {
        // This follows the error level because fatal messages are written with error; a caller
        // that checks isFatalEnabled then sees the level that really applies.
        return logger.isErrorEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public void trace(Object message) {
        logger.trace(text(message));
    }

    @Override
    public void trace(Object message, Throwable t) {
        logger.trace(text(message), t);
    }

    @Override
    public void debug(Object message) {
        logger.debug(text(message));
    }

    @Override
    public void debug(Object message, Throwable t) {
        logger.debug(text(message), t);
    }

    @Override
    public void info(Object message) {
        logger.info(text(message));
    }

    @Override
    public void info(Object message, Throwable t) {
        logger.info(text(message), t);
    }

    @Override
    public void warn(Object message) {
        logger.warn(text(message));
    }

    @Override
    public void warn(Object message, Throwable t) {
        logger.warn(text(message), t);
    }

    @Override
    public void error(Object message) {
        logger.error(text(message));
    }

    @Override
    public void error(Object message, Throwable t) {
        logger.error(text(message), t);
    }

    @Override
    public void fatal(Object message) {
        // Written at error level, so output filtering treats fatal messages the same as errors.
        logger.error(text(message));
    }

    @Override
    public void fatal(Object message, Throwable t) {
        logger.error(text(message), t);
    }
}
