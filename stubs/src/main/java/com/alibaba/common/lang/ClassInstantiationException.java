/*
 * Stand-in for the utility library, which no registry serves: only the members this project calls.
 */
package com.alibaba.common.lang;

public class ClassInstantiationException extends Exception {
    public ClassInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }
}
