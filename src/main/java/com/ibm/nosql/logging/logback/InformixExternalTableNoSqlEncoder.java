/*
 * Formats each logging event as a line of the form date|{ fields }|. It picks one of six pattern
 * encoders by what the SLF4J MDC holds: a sessionId selects the session layout, otherwise a
 * listenerId selects the listener layout, otherwise the default layout is used. When the event
 * carries a throwable, a second line follows with the same fields plus the stack trace as a JSON
 * array. The pattern strings are built once in static fields with NoSqlEncoder.PatternBuilder.
 * start must run before init, doEncode or close, since it creates the six encoders the other
 * methods delegate to.
 */
package com.ibm.nosql.logging.logback;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.spi.ContextAwareBase;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.MDC;

/*
        <encoder class="com.ibm.nosql.logging.logback.InformixExternalTableNoSqlEncoder"/>
 */
public class InformixExternalTableNoSqlEncoder  extends ContextAwareBase implements Encoder<ILoggingEvent>
{
	/**
	 * The three plain encoders and, below, their exception counterparts; all six share one logback
	 * context and one output stream.
	 */
	protected PatternLayoutEncoder defaultPattern;
	protected PatternLayoutEncoder listenerPattern;
	protected PatternLayoutEncoder sessionPattern;
	protected PatternLayoutEncoder exceptionPattern;
	protected PatternLayoutEncoder exceptionPatternListener;
	
	protected PatternLayoutEncoder exceptionPatternSession;
	
	protected static final String DATE_PATTERN="%d{yyyy-MM-dd HH:mm:ss.SSS}|";
	/**
	 * %replace turns every line break in the stack trace, whether CRLF, LF or CR, into "," so the
	 * whole trace becomes one line of quoted JSON array elements, such as ["x.Y: m","\tat
	 * a.b(C.java)"].
	 */
	protected static final String JSON_EXCEPTION_PATTERN="\"exception\": [\"%replace(%throwable){'\r?\n|\r','\",\"'}\"]";
	protected static final String JSON_LISTENER_PATTERN="\"listenerId\": %X{listenerId}";
	protected static final String JSON_MSGDETAILS_PATTERN="\"msgdetails\":\"%msg\"";
	protected static final String JSON_MSGSOURCE_PATTERN="\"msgsource\":\"%logger{36}\"";
	protected static final String JSON_MSGTYPE_PATTERN = "\"msgtype\":\"%-5level\"";
	protected static final String JSON_REMOTE_PATTERN= "\"remote\": \"%X{remoteAddress}:%X{remotePort}\""; 
	protected static final String JSON_SESSION_PATTERN="\"sessionId\": %X{sessionId}";
	protected static final String JSON_THREAD_PATTERN="\"thread\":\"%thread\"";
		
	/**
	 * The suffix "%nopex|" stops logback from appending the stack trace on its own, so the plain
	 * record stays on one line and the trace appears only in the separate exception record. Traced
	 * through the builder, DEFAULT_PATTERN_STRING is %d{yyyy-MM-dd HH:mm:ss.SSS}|{
	 * "msgtype":"%-5level" , "msgsource":"%logger{36}" , "msgdetails":"%msg" , "thread":"%thread"
	 * }%nopex|%n.
	 */
	protected static final NoSqlEncoder.PatternBuilder DEFAULT_PATTERN_BUILDER =
		new NoSqlEncoder.PatternBuilder().setPrefix(DATE_PATTERN)
			.add(JSON_MSGTYPE_PATTERN)
			.add(JSON_MSGSOURCE_PATTERN)
			.add(JSON_MSGDETAILS_PATTERN)
			.add(JSON_THREAD_PATTERN)
			.setSuffix("%nopex|");

	
	protected static final String DEFAULT_PATTERN_STRING=DEFAULT_PATTERN_BUILDER.toString();
	
	/**
	 * add changes and returns the same builder, so the listener and session builders below are one
	 * shared object with the default builder, while each exception builder starts afresh. Each
	 * *_STRING captures only the fields added before it, and reordering these declarations changes
	 * the output. For example, DEFAULT_PATTERN_STRING holds four fields, LISTENER_PATTERN_STRING
	 * five and SESSION_PATTERN_STRING seven.
	 */
	protected static final NoSqlEncoder.PatternBuilder LISTENER_PATTERN_BUILDER =
		DEFAULT_PATTERN_BUILDER.add(JSON_LISTENER_PATTERN);
	
	protected static final String LISTENER_PATTERN_STRING=LISTENER_PATTERN_BUILDER.toString();
	
	protected static final  NoSqlEncoder.PatternBuilder SESSION_PATTERN_BUILDER =
		LISTENER_PATTERN_BUILDER
			.add(JSON_SESSION_PATTERN)
			.add(JSON_REMOTE_PATTERN);
	protected static final String SESSION_PATTERN_STRING=SESSION_PATTERN_BUILDER.toString();
		
	/**
	 * Each call yields a separate builder with the same prefix and four fields as the default
	 * builder but no suffix, which is why every exception builder sets "%nopex|" itself.
	 */
	private static NoSqlEncoder.PatternBuilder baseBuilder()
	{
		return new NoSqlEncoder.PatternBuilder().setPrefix(DATE_PATTERN)
			.add(JSON_MSGTYPE_PATTERN)
			.add(JSON_MSGSOURCE_PATTERN)
			.add(JSON_MSGDETAILS_PATTERN)
			.add(JSON_THREAD_PATTERN);
	}
	
	protected static final NoSqlEncoder.PatternBuilder EXCEPTION_PATTERN_BUILDER=
		baseBuilder().add(JSON_EXCEPTION_PATTERN).setSuffix("%nopex|");
	
	protected static final String EXCEPTION_PATTERN_STRING=EXCEPTION_PATTERN_BUILDER.toString();
	
	protected static final NoSqlEncoder.PatternBuilder LISTENER_EXCEPTION_PATTERN_BUILDER =
		baseBuilder().add(JSON_LISTENER_PATTERN).add(JSON_EXCEPTION_PATTERN).setSuffix("%nopex|");
	
	protected static final String LISTENER_EXCEPTION_PATTERN_STRING=LISTENER_EXCEPTION_PATTERN_BUILDER.toString();
		
	/**
	 * Session exception records carry the four common fields, then listenerId, sessionId, remote
	 * and finally exception, eight fields in all; in each of the three exception layouts the
	 * exception field comes last.
	 */
	protected static final NoSqlEncoder.PatternBuilder SESSION_EXCEPTION_PATTERN_BUILDER =
			baseBuilder().add(JSON_LISTENER_PATTERN).add(JSON_SESSION_PATTERN).add(JSON_REMOTE_PATTERN)
				.add(JSON_EXCEPTION_PATTERN).setSuffix("%nopex|");
	
	protected static final String SESSION_EXCEPTION_PATTERN_STRING=SESSION_EXCEPTION_PATTERN_BUILDER.toString();
	
	/**
	 * The six encoders are configured the same way apart from their pattern, and each receives
	 * this encoder's logback context before start compiles its pattern.
	 */
	public void start() 
	{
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
		
		exceptionPattern=new PatternLayoutEncoder();
		exceptionPattern.setContext(context);
		exceptionPattern.setPattern(EXCEPTION_PATTERN_STRING);
		exceptionPattern.start();
		
		exceptionPatternListener=new PatternLayoutEncoder();
		exceptionPatternListener.setContext(context);
		exceptionPatternListener.setPattern(LISTENER_EXCEPTION_PATTERN_STRING);
		exceptionPatternListener.start();
		
		exceptionPatternSession=new PatternLayoutEncoder();
		exceptionPatternSession.setContext(context);
		exceptionPatternSession.setPattern(SESSION_EXCEPTION_PATTERN_STRING);
		exceptionPatternSession.start();
	}

	@Override
	public void stop() 
	{
		defaultPattern.stop();
		listenerPattern.stop();
		sessionPattern.stop();
		exceptionPattern.stop();
		exceptionPatternListener.stop();
		exceptionPatternSession.stop();
	}

	@Override
	public boolean isStarted() 
	{
		// Reports only the default encoder's state, since start and stop always act on all six
		// together.
		return defaultPattern.isStarted();
	}

	@Override
	public void init(OutputStream os) throws IOException 
	{
		// All six write to the same stream, so whichever encoder handles an event writes into one
		// shared output.
		defaultPattern.init(os);
		listenerPattern.init(os);
		sessionPattern.init(os);
		exceptionPattern.init(os);
		exceptionPatternListener.init(os);
		exceptionPatternSession.init(os);
	}

	@Override
	public void doEncode(ILoggingEvent event) throws IOException 
	{		
		// sessionId is checked first, so an event with both ids in the MDC uses the session
		// layout, which also prints listenerId and the remote address. A throwable adds a second
		// record from the matching exception encoder right after the plain one.
		if (MDC.get("sessionId")!=null)
		{
			sessionPattern.doEncode(event);
			
			if (event.getThrowableProxy()!=null)
			{
				exceptionPatternSession.doEncode(event);
			}
		}
		else if (MDC.get("listenerId")!=null)
		{
			listenerPattern.doEncode(event);
			
			if (event.getThrowableProxy()!=null)
			{
				exceptionPatternListener.doEncode(event);
			}
		}
		else
		{
			defaultPattern.doEncode(event);
			
			if (event.getThrowableProxy()!=null)
			{
				exceptionPattern.doEncode(event);
			}
		}
	}

	@Override
	public void close() throws IOException 
	{
		defaultPattern.close();
		listenerPattern.close();
		sessionPattern.close();
		exceptionPattern.close();
		exceptionPatternListener.close();
		exceptionPatternSession.close();
	}		
}
