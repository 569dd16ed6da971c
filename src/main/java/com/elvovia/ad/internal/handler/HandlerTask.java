package com.elvovia.ad.internal.handler;

/**
 * A piece of work run on a handler's thread with the state object that thread owns.
 */
public interface HandlerTask<S> {
    /**
     * Always handed the same state object the handler was built with.
     */
    void execute(S state);
}
