/*
 * Stand-in for the service framework, which no registry serves: only the members this project calls.
 */
package com.alibaba.service;

/** A service holding state that can be cleared. */
public interface Stateful {
    void reset();
}
