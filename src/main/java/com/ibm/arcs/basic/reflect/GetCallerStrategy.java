package com.ibm.arcs.basic.reflect;

import java.lang.StackWalker.Option;
import java.text.MessageFormat;

/**
 * Strategies for getting the caller class
 * 
 * The Java API makes no promise that calling this method such as Reflection.getCallerClass(),
 * new Throwable().getStackTrace(), Thread.currentThread().getStackTrace() series of methods 
 * will always work in the future and that the method names or the call hierarchy will 
 * remain the same. 
 * 
 * However, to prevent performance issues, try to cache the result of calling them.
 */
public  enum GetCallerStrategy implements GetCallerInfo {

    /**
     * Each constant delegates to one shared, stateless implementation. Depths are not comparable
     * across constants: for the code that called this enum, THREAD needs 3, THROWABLE 2,
     * SECURITY_MANAGER 3.
     */
    REFLECTION(new ReflectionMethod()),
    THREAD(new ThreadStackTraceMethod()),
    THROWABLE(new ThrowableStackTraceMethod()),
    SECURITY_MANAGER(new SecurityManagerMethod());
    
    private final GetCallerInfo impl;

    private GetCallerStrategy(GetCallerInfo impl) {
        this.impl = impl;
    }
    
    
    /**
     * Get the class name from the caller from the current call stack.
     * 
     * @param callStackDepth the required call stack depth
     * @return the caller class name
     */
    public String getCallerClassName(int callStackDepth) {
        return impl.getCallerClassName(callStackDepth);
    }

    public String getCallingMethodName(int callStackDepth) {
        return impl.getCallingMethodName(callStackDepth);
    }

    public String getMethodName() {
        return impl.getMethodName();
    }
    
    /**
     * Walks the stack with StackWalker, numbered as the former sun.reflect.Reflection.getCallerClass:
     * depth 1 is this method, 2 the enum's delegate and 3 its caller.
     */
    private static class ReflectionMethod implements GetCallerInfo {

        @Override
        public String getCallerClassName(int callStackDepth) {
            // The walk starts at this method, which was depth 1.
            return StackWalker.getInstance(Option.RETAIN_CLASS_REFERENCE)
                    .walk(frames -> frames.skip(callStackDepth - 1).findFirst())
                    .get().getDeclaringClass().getName();
        }

        /**
         * Only the class is given, as before, so there is no method name to return.
         */
        @Override
        public String getCallingMethodName(int callStackDepth) {
            throw new UnsupportedOperationException("getCallingMethodName is not supported");
        }

        @Override
        public String getMethodName() {
            return "Reflection";
        }

    }

    private static class ThreadStackTraceMethod implements GetCallerInfo {

        @Override
        public String getCallerClassName(int callStackDepth) {
            // Index 0 is Thread.getStackTrace itself and 1 is this method. A depth past the stack
            // end, or a negative one, throws ArrayIndexOutOfBoundsException.
            return Thread.currentThread().getStackTrace()[callStackDepth].getClassName();

        }

        @Override
        public String getCallingMethodName(int callStackDepth) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // The offset 3 skips Thread.getStackTrace, this method and the enum's delegating
            // method. Depth 0 therefore names the method that called the enum.
            if(callStackDepth + 3 >= stackTrace.length) {
                String message = MessageFormat.format("Requested call stack depth, {0}, must be less than than current stack length, {1}.",
                        callStackDepth, stackTrace.length - 3);
                throw new IllegalArgumentException(message);
            }
            return stackTrace[callStackDepth + 3].getMethodName();  // Add 3 to depth to skip extra frames
        }

        @Override
        public String getMethodName() {
            return "Current Thread StackTrace";
        }

    }

    private static class ThrowableStackTraceMethod implements GetCallerInfo {

        @Override
        public String getCallerClassName(int callStackDepth) {
            // Index 0 is this method, because the Throwable is created here.
            return new Throwable().getStackTrace()[callStackDepth].getClassName();
        }

        @Override
        public String getCallingMethodName(int callStackDepth) {
            // No offset here: depth 0 is this method, 1 the enum's delegate, 2 its caller. Only
            // the upper bound is checked, so a negative depth throws
            // ArrayIndexOutOfBoundsException.
            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            if(callStackDepth >= stackTrace.length) {
                String message = MessageFormat.format("Requested call stack depth, {0}, must be less than than current stack length, {1}.",
                        callStackDepth, stackTrace.length);
                throw new IllegalArgumentException(message);
            }
            return stackTrace[callStackDepth].getMethodName();
        }

        @Override
        public String getMethodName() {
            return "Throwable StackTrace";
        }

    }

    private static class SecurityManagerMethod implements GetCallerInfo {

        @Override
        public String getCallerClassName(int callStackDepth) {
            return mySecurityManager.getCallerClassName(callStackDepth);
        }

        /**
         * getClassContext() holds Class objects only, with no method names.
         */
        @Override
        public String getCallingMethodName(int callStackDepth) {
            throw new UnsupportedOperationException("getCallingMethodName is not supported");
        }

        @Override
        public String getMethodName() {
            return "SecurityManager";
        }

        /**
         * Subclassing is what makes the protected getClassContext() reachable. Index 0 of its
         * result is this class.
         */
        static class MySecurityManager extends SecurityManager {
            public String getCallerClassName(int callStackDepth) {
                return getClassContext()[callStackDepth].getName();
            }
        }

        private static final MySecurityManager mySecurityManager = new MySecurityManager();
    }
    
        
}
