// Stand-in for the runtime engine: the exception actions throw to the engine.
package com.drarara.xdi.engine.common.exceptions;

public class EngineExceptionI extends Exception {

    private static final long serialVersionUID = 1L;

    public EngineExceptionI(String message) {
        super(message);
    }

    public EngineExceptionI(String message, Throwable cause) {
        super(message, cause);
    }

    public EngineExceptionI(Throwable cause) {
        super(cause);
    }
}
