/*
 * Creates objects the thread context lacks; factories are tried in order until one returns
 * non-null.
 */
package com.alibaba.service.threadcontext;

public interface ThreadContextObjectFactory {
    /**
     * Null defers to the next factory; a result not an instance of className is logged and
     * ignored.
     */
    Object getObject(ThreadContextService service, String className);
}
