/*
 * Writes each logging event as a one-line, JSON-like record, choosing among three
 * PatternLayoutEncoders by the SLF4J MDC: a sessionId selects the session layout, otherwise a
 * listenerId selects the listener layout, otherwise the default layout is used. The nested
 * PatternBuilder assembles the pattern strings once in static fields. start must run before init,
 * doEncode or close, which all delegate to the three encoders that start creates.
 */
package com.ibm.nosql.logging.logback;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.spi.ContextAwareBase;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.MDC;

/*
        <encoder class="com.ibm.nosql.logging.logback.NoSqlEncoder"/>
 */
public class NoSqlEncoder extends ContextAwareBase implements Encoder<ILoggingEvent> 
{
	protected PatternLayoutEncoder defaultPattern;
	protected PatternLayoutEncoder listenerPattern;
	protected PatternLayoutEncoder sessionPattern;

	protected static final String JSON_DATE_PATTERN="date: \"%d{yyyy-MM-dd HH:mm:ss.SSS}\"";
	protected static final String JSON_LEVEL_PATTERN="level: \"%-5level\"";
	protected static final String JSON_LISTENER_PATTERN="listenerId: %X{listenerId}";
	protected static final String JSON_MESSAGE_PATTERN="message: \"%msg\"";
	protected static final String JSON_SESSION_PATTERN="sessionId: %X{sessionId}";
	protected static final String JSON_SOURCE_PATTERN="source: %logger{36}";
	protected static final String JSON_THREAD_PATTERN="thread: \"%thread\"";

	/**
	 * Assembles a logback pattern as prefix, "{ ", the added fields joined by " , ", " }", suffix
	 * and "%n"; with prefix "P", fields a and b and suffix "S" the result is P{ a , b }S%n. add
	 * and the setters return the same builder, so chained calls change one object. At least one
	 * field must be added before toString, which always reads the last element.
	 */
	static class PatternBuilder
	{
		protected List<String> patterns=new ArrayList<String>();
		protected String prefix="";
		protected String suffix="";
		
		public PatternBuilder()
		{
		}
		
		public PatternBuilder add(String pattern)
		{
			patterns.add(pattern);
			return this;
		}
		
		public PatternBuilder setPrefix(String prefix)
		{
			this.prefix=prefix;
			return this;
		}
		
		public PatternBuilder setSuffix(String suffix)
		{
			this.suffix=suffix;
			return this;
		}
		
		public String toString()
		{
			StringBuilder sb=new StringBuilder(prefix);
			sb.append("{ ");
			
			// The loop stops one element short so the separator goes only between fields; the last
			// field is appended after the loop.
			for (int k=0; k<patterns.size()-1; ++k)
			{
				sb.append(patterns.get(k));
				sb.append(" , ");
			}
			
			sb.append(patterns.get(patterns.size()-1));
			sb.append(" }");
			sb.append(suffix);
			sb.append("%n");
			return sb.toString();
		}
	}
	
	/**
	 * These three builders are separate objects that each list their fields in full, and their
	 * prefix and suffix stay empty, so DEFAULT_PATTERN_STRING is { date: "%d{yyyy-MM-dd
	 * HH:mm:ss.SSS}" , thread: "%thread" , level: "%-5level" , source: %logger{36} , message:
	 * "%msg" }%n.
	 */
	protected static final PatternBuilder DEFAULT_PATTERN_BUILDER=
			new PatternBuilder().add(JSON_DATE_PATTERN)
			.add(JSON_THREAD_PATTERN)
			.add(JSON_LEVEL_PATTERN)
			.add(JSON_SOURCE_PATTERN)
			.add(JSON_MESSAGE_PATTERN);
	
	protected static final String DEFAULT_PATTERN_STRING=DEFAULT_PATTERN_BUILDER.toString();
	
	/**
	 * The listener layout inserts listenerId after level, and the session layout then adds
	 * sessionId; source and message stay last in all three.
	 */
	protected static final PatternBuilder LISTENER_PATTERN_BUILDER=
			new PatternBuilder()
				.add(JSON_DATE_PATTERN)
				.add(JSON_THREAD_PATTERN)
				.add(JSON_LEVEL_PATTERN)
				.add(JSON_LISTENER_PATTERN)
				.add(JSON_SOURCE_PATTERN)
				.add(JSON_MESSAGE_PATTERN);

	protected static final String LISTENER_PATTERN_STRING=LISTENER_PATTERN_BUILDER.toString();
	
	protected static final PatternBuilder SESSION_PATTERN_BUILDER=
			new PatternBuilder()
				.add(JSON_DATE_PATTERN)
				.add(JSON_THREAD_PATTERN)
				.add(JSON_LEVEL_PATTERN)
				.add(JSON_LISTENER_PATTERN)
				.add(JSON_SESSION_PATTERN)
				.add(JSON_SOURCE_PATTERN)
				.add(JSON_MESSAGE_PATTERN);
	
	protected static final String SESSION_PATTERN_STRING=SESSION_PATTERN_BUILDER.toString();
	//----------------------------------------------------------------------------------------
	
	public void start() 
	{
		// Each encoder gets this encoder's logback context before start compiles its pattern.
		defaultPattern=new PatternLayoutEncoder();
		defaultPattern.setContext(context);
		defaultPattern.setPattern(DEFAULT_PATTERN_STRING);
		defaultPattern.start();
		
		listenerPattern=new PatternLayoutEncoder();
		listenerPattern.setContext(context);
		listenerPattern.setPattern(LISTENER_PATTERN_STRING);
		listenerPattern.start();
	
		sessionPattern=new PatternLayoutEncoder();
		sessionPattern.setContext(context);
		sessionPattern.setPattern(SESSION_PATTERN_STRING);
		sessionPattern.start();
	}

	@Override
	public void stop() 
	{
		defaultPattern.stop();
		listenerPattern.stop();
		sessionPattern.stop();
	}

	@Override
	public boolean isStarted() 
	{
		return defaultPattern.isStarted();
	}

	@Override
	public void init(OutputStream os) throws IOException 
	{
		defaultPattern.init(os);
		listenerPattern.init(os);
		sessionPattern.init(os);
	}

	@Override
	public void doEncode(ILoggingEvent event) throws IOException 
	{
		// sessionId takes precedence when both ids are set. No separate exception record is
		// written here, so any throwable is left to the chosen PatternLayoutEncoder.
		if (MDC.get("sessionId")!=null)
		{
			sessionPattern.doEncode(event);
		}
		else if (MDC.get("listenerId")!=null)
		{
			listenerPattern.doEncode(event);
		}
		else
		{
			defaultPattern.doEncode(event);
		}
	}

	@Override
	public void close() throws IOException 
	{
		defaultPattern.close();
		listenerPattern.close();
		sessionPattern.close();
	}		
}
