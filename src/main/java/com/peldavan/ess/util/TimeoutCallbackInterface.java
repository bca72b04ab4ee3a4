package com.peldavan.ess.util;

public interface TimeoutCallbackInterface {

    /**
     * The implementing method would perform functions, such as close resources, that would
     * effectively terminate the calling thread.
     */
    public void onTimeout();
}
