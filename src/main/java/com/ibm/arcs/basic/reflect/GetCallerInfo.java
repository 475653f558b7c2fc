/*
 * Looks up caller class or method names by stack depth and returns a label.
 */
package com.ibm.arcs.basic.reflect;

public interface GetCallerInfo {

    String getCallerClassName(int callStackDepth);

    String getCallingMethodName(int callStackDepth);

    String getMethodName();

}
