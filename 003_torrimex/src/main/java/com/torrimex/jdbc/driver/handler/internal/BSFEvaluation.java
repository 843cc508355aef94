package com.torrimex.jdbc.driver.handler.internal;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

import com.torrimex.jdbc.driver.handler.JdbcHandler;
import com.torrimex.jdbc.driver.handler.JdbcListener;

/**
 * Runs the JDBC_HANDLER.SCRIPT through Apache BSF and reads back the named script objects, which must
 * implement JdbcHandler and JdbcListener.
 */
public class BSFEvaluation {
	private JdbcHandler handler;
	private JdbcListener listener;

	public void initJdbcHandler(final ClassLoader cl, final String language, final String handlerName,
			final String script, final String listenerName) throws BSFException {
		final BSFManager manager = new BSFManager();
		final Thread thread = Thread.currentThread();
		final ClassLoader previous = thread.getContextClassLoader();
		if (cl != null) {
			manager.setClassLoader(cl);
			// Rhino looks classes up through the thread's context class loader
			thread.setContextClassLoader(cl);
		}
		try {
			manager.exec(language, "JDBC_HANDLER.SCRIPT", 0, 0, script); //$NON-NLS-1$
			if (handlerName != null) {
				handler = (JdbcHandler) manager.eval(language, "JDBC_HANDLER.SCRIPT.HANDLER_NAME", 0, 0, handlerName); //$NON-NLS-1$
			}
			if (listenerName != null) {
				listener = (JdbcListener) manager.eval(language, "JDBC_HANDLER.SCRIPT.LISTENER_NAME", 0, 0, listenerName); //$NON-NLS-1$
			}
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	public JdbcHandler getHandler() {
		return handler;
	}

	public JdbcListener getListener() {
		return listener;
	}
}
