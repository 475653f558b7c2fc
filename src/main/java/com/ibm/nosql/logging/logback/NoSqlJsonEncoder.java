package com.ibm.nosql.logging.logback;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.spi.ContextAwareBase;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.MDC;

/**
 * NoSqlJsonEncoder is similar to {@link NoSqlEncoder}, but uses a json-like format. It does not append ',' and other
 * JSON constructs like '{' and '}' around the output. Every pattern ends with NOEXCEPTION_PATTERN ("%nopex"); when the
 * event carries an exception, a second pattern that holds the stack trace is written after the first one.
 */
public class NoSqlJsonEncoder extends ContextAwareBase implements Encoder<ILoggingEvent> {

	// encoders: default, listener, session and their exception counterparts
	protected PatternLayoutEncoder defaultPattern;
	protected PatternLayoutEncoder listenerPattern;
	protected PatternLayoutEncoder sessionPattern;
	protected PatternLayoutEncoder exceptionPattern;
    protected PatternLayoutEncoder exceptionPatternListener;
    protected PatternLayoutEncoder exceptionPatternSession;

	// no exception pattern string. Used to indicate that there is no exception.
	protected static final String NOEXCEPTION_PATTERN = "%nopex";
	// pattern string for exception, when exception is available
	protected static final String JSON_EXCEPTION_PATTERN = "exception: [\"%replace(%throwable){'\r?\n|\r','\",\"'}\"]";

	// pattern without exception - JSON data to be inserted into DB
	protected static final String DEFAULT_PATTERN_STRING = NoSqlEncoder.DEFAULT_PATTERN_BUILDER.setSuffix(NOEXCEPTION_PATTERN)
			.toString();

	// listener pattern, used if there is a listenerId set
	protected static final String LISTENER_PATTERN_STRING = NoSqlEncoder.LISTENER_PATTERN_BUILDER
			.setSuffix(NOEXCEPTION_PATTERN).toString();
	
	// session pattern, used if there is a sessionId set
    protected static final String SESSION_PATTERN_STRING = NoSqlEncoder.SESSION_PATTERN_BUILDER
            .setSuffix(NOEXCEPTION_PATTERN).toString();
	
	// pattern with exception - JSON data to be inserted into DB
	protected static final NoSqlEncoder.PatternBuilder EXCEPTION_PATTERN_BUILDER = new NoSqlEncoder.PatternBuilder()
			.add("date: \"%d{yyyy-MM-dd HH:mm:ss.SSS}\"").add("thread: \"%thread\"").add("level: \"%-5level\"")
			.add(JSON_EXCEPTION_PATTERN).setSuffix(NOEXCEPTION_PATTERN);
	/**
	 * The exception record repeats date, thread and level so it can be read on its own.
	 * JSON_EXCEPTION_PATTERN turns each line break of the stack trace ("\r\n", "\n" or "\r") into
	 * "," inside the brackets, so every trace line becomes its own quoted string: a trace "A\nB"
	 * is written as exception: ["A","B"].
	 */
	protected static final String EXCEPTION_PATTERN_STRING = EXCEPTION_PATTERN_BUILDER.toString();
	
	// listener pattern
	protected static final NoSqlEncoder.PatternBuilder LISTENER_EXCEPTION_PATTERN_BUILDER = new NoSqlEncoder.PatternBuilder()
	        .add("date: \"%d{yyyy-MM-dd HH:mm:ss.SSS}\"").add("thread: \"%thread\"").add("level: \"%-5level\"")
	        .add("listenerId: %X{listenerId}")
	        .add(JSON_EXCEPTION_PATTERN).setSuffix(NOEXCEPTION_PATTERN);
    /**
     * Same as the plain exception record, plus the listenerId taken from the MDC.
     */
    protected static final String LISTENER_EXCEPTION_PATTERN_STRING = LISTENER_EXCEPTION_PATTERN_BUILDER.toString();    
	
	//session pattern
    protected static final NoSqlEncoder.PatternBuilder SESSION_EXCEPTION_PATTERN_BUILDER = new NoSqlEncoder.PatternBuilder()
            .add("date: \"%d{yyyy-MM-dd HH:mm:ss.SSS}\"").add("thread: \"%thread\"").add("level: \"%-5level\"")
            .add("listenerId: %X{listenerId}")
            .add("sessionId: %X{sessionId}")
            .add(JSON_EXCEPTION_PATTERN).setSuffix(NOEXCEPTION_PATTERN);
    /**
     * Adds both listenerId and sessionId, matching the fields of the session pattern.
     */
    protected static final String SESSION_EXCEPTION_PATTERN_STRING = SESSION_EXCEPTION_PATTERN_BUILDER.toString();

	/**
	 * Builds a fresh encoder for each of the six patterns on every start. Each needs the context
	 * and its pattern before start(), because the pattern is parsed when the encoder starts.
	 */
	@Override
	public void start() {
		defaultPattern = new PatternLayoutEncoder();
		defaultPattern.setContext(context);
		defaultPattern.setPattern(DEFAULT_PATTERN_STRING);
		defaultPattern.start();

		listenerPattern = new PatternLayoutEncoder();
		listenerPattern.setContext(context);
		listenerPattern.setPattern(LISTENER_PATTERN_STRING);
		listenerPattern.start();
		
		sessionPattern = new PatternLayoutEncoder();
		sessionPattern.setContext(context);
		sessionPattern.setPattern(SESSION_PATTERN_STRING);
        sessionPattern.start();

		// exception pattern
		exceptionPattern = new PatternLayoutEncoder();
		exceptionPattern.setContext(context);
		exceptionPattern.setPattern(EXCEPTION_PATTERN_STRING);
		exceptionPattern.start();
		
		exceptionPatternListener = new PatternLayoutEncoder();
        exceptionPatternListener.setContext(context);
        exceptionPatternListener.setPattern(LISTENER_EXCEPTION_PATTERN_STRING);
        exceptionPatternListener.start();
        
        exceptionPatternSession = new PatternLayoutEncoder();
        exceptionPatternSession.setContext(context);
        exceptionPatternSession.setPattern(SESSION_EXCEPTION_PATTERN_STRING);
        exceptionPatternSession.start();
	}

	@Override
	public void stop() {
		defaultPattern.stop();
		listenerPattern.stop();
		sessionPattern.stop();
		exceptionPattern.stop();
		exceptionPatternListener.stop();
		exceptionPatternSession.stop();
	}

	/**
	 * Reports only the default encoder, since start() starts all six together. Before start() the
	 * fields are null.
	 */
	@Override
	public boolean isStarted() {
		return defaultPattern.isStarted();
	}

	/**
	 * All six encoders write to the same stream, so whichever one is picked for an event ends up
	 * in the same output.
	 */
	@Override
	public void init(OutputStream os) throws IOException {
		defaultPattern.init(os);
		listenerPattern.init(os);
		sessionPattern.init(os);
		exceptionPattern.init(os);
		exceptionPatternListener.init(os);
		exceptionPatternSession.init(os);
	}

	/**
	 * Session is checked before listener because the session pattern also carries listenerId. MDC
	 * values are per thread, so the choice follows the MDC of the thread that encodes the event.
	 * The exception record is written only when a throwable is attached, and always after the main
	 * record.
	 */
	@Override
	public void doEncode(ILoggingEvent event) throws IOException {
		// first, let's see if there's a session to log
		if (MDC.get("sessionId") != null) {
			sessionPattern.doEncode(event);
			if (event.getThrowableProxy() != null)
                exceptionPatternSession.doEncode(event);
		} 
		// now check if there's a listener
		else if (MDC.get("listenerId") != null) {
			listenerPattern.doEncode(event);
			if (event.getThrowableProxy() != null)
				exceptionPatternListener.doEncode(event);
		} else {
			defaultPattern.doEncode(event);
			if (event.getThrowableProxy() != null)
				exceptionPattern.doEncode(event);
		}
	}

	@Override
	public void close() throws IOException {
		defaultPattern.close();
		listenerPattern.close();
		sessionPattern.close();
		exceptionPattern.close();
	}

}
