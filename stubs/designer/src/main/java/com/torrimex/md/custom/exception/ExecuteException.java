// Stand-in for the designer's plug-in failure (host program API, not rebuilt here).
package com.torrimex.md.custom.exception;

public class ExecuteException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExecuteException(Throwable cause) {
		super(cause);
	}
}
