/*
 * Mirrors console-style print and println output into java.util.logging at FINEST.
 * DebugPrintStream forwards each overridden call to the stream it wraps and then, if FINEST is
 * enabled, logs the same value under source class "Debug" and method "out". Callers write through
 * the public static field out. on() and off() point that field at one of two prebuilt instances:
 * one wrapping System.out and one wrapping a DummyPrintStream. Every instance shares one
 * class-level logger.
 */
package com.ibm.nosql.json.internal;

import com.ibm.nosql.json.internal.trace.Log;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Debug
{
    /**
     * Only the print and println overloads below are overridden. Other PrintStream methods, such
     * as write, printf or the no-argument println, run PrintStream's own code on the same
     * underlying stream and are not logged.
     */
    static class DebugPrintStream extends PrintStream
    {
        /**
         * Static, so both instances below log through the same logger obtained from Log.
         */
        private static Logger logger__ = Log.getLogger();        
        private PrintStream out_ = null;
        
        public DebugPrintStream(OutputStream out)
        {
            super(out);
            // The constructor argument must really be a PrintStream. Any other OutputStream makes
            // this cast throw ClassCastException.
            out_ = (PrintStream) out;
        }

        /**
         * Forwards the value before logging. The isLoggable guard skips the String.valueOf
         * conversion and the log call when FINEST is off.
         */
        public void print(boolean b)
        {
            out_.print(b);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(b));
        }
        public void print(char c)
        {
            out_.print(c);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(c));
        }
        public void print(char[] s)
        {
            out_.print(s);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(s));
        }
        public void print(double d)
        {
            out_.print(d);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(d));
        }
        public void print(float f)
        {
            out_.print(f);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(f));
        }
        public void print(int i)
        {
            out_.print(i);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(i));
        }
        public void print(long l)
        {
            out_.print(l);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(l));
        }
        public void print(String s)
        {
            out_.print(s);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", s);
        }
        public void print(Object obj)
        {
            out_.print(obj);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(obj));
        }
        /**
         * The log record holds only the value, without the line separator, so print and println
         * produce identical log messages.
         */
        public void println(boolean b)
        {
            out_.println(b);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(b));
        }
        public void println(char c)
        {
            out_.println(c);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(c));
        }
        public void println(char[] s)
        {
            out_.println(s);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(s));
        }
        public void println(double d)
        {
            out_.println(d);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(d));
        }
        public void println(float f)
        {
            out_.println(f);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(f));
        }
        public void println(int i)
        {
            out_.println(i);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(i));
        }
        public void println(long l)
        {
            out_.println(l);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(l));
        }
        public void println(String s)
        {
            out_.println(s);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", s);
        }
        public void println(Object obj)
        {
            out_.println(obj);
            if (logger__.isLoggable(Level.FINEST))
                logger__.logp(Level.FINEST, "Debug", "out", String.valueOf(obj));
        }
    }
	
	/**
	 * Used after on(): output reaches the console and, at FINEST, the log.
	 */
	private static DebugPrintStream consoleAndLogPrintStream__ = new DebugPrintStream(System.out);
	/**
	 * Used after off() and by default. Its text goes to the DummyPrintStream and, at FINEST, to
	 * the log.
	 */
	private static DebugPrintStream logOnlyPrintStream__ = new DebugPrintStream(new DummyPrintStream());
	/**
	 * Starts as the log-only stream, so nothing reaches the console until on() is called.
	 */
	public static PrintStream out = logOnlyPrintStream__;
	
	/**
	 * Reassigns the shared field only. Code that copied Debug.out into its own variable keeps the
	 * stream it already had.
	 */
	public static void off()
	{
		out = logOnlyPrintStream__;
	}
	
	/**
	 * Switches later writes through Debug.out to the System.out-backed instance.
	 */
	public static void on()
	{
		out = consoleAndLogPrintStream__;
	}
}
