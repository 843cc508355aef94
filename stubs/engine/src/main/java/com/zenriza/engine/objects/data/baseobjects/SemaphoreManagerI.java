// Stand-in for the runtime engine: its decoder of hidden values. No decoder is written here, so
// getStringAsciiInfo refuses and callers keep the value as given.
package com.zenriza.engine.objects.data.baseobjects;

public class SemaphoreManagerI {

    private String semaphore;

    public boolean getIsSemaphore(String semaphore) {
        this.semaphore = semaphore;
        return false;
    }

    public String getStringAsciiInfo(String expression) throws Exception {
        throw new UnsupportedOperationException("hidden values are not decoded by the engine stand-in (" + semaphore + ")");
    }
}
