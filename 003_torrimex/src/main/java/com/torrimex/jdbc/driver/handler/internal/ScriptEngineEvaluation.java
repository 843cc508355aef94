/*
 * Looks up a javax.script engine by name, runs the script in it, and then reads the named global
 * variables back as a handler and a listener. Either name may be null, which skips that lookup and
 * leaves its getter returning null.
 */
package com.torrimex.jdbc.driver.handler.internal;

import java.sql.SQLException;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import com.torrimex.jdbc.driver.handler.JdbcHandler;
import com.torrimex.jdbc.driver.handler.JdbcListener;
import com.torrimex.jdbc.driver.handler.Messages;

/**
 * Runs the JDBC_HANDLER.SCRIPT through javax.script and reads back the named script variables as a
 * JdbcHandler and a JdbcListener (directly, or through Invocable.getInterface).
 */
public class ScriptEngineEvaluation {
	private JdbcHandler handler;
	private JdbcListener listener;

	public void initJdbcHandler(final String language, final String handlerName, final String script,
			final String listenerName) throws SQLException {
		// An unknown language name yields no engine; this is reported as an SQLException that
		// names the language.
		final ScriptEngine engine = new ScriptEngineManager().getEngineByName(language);
		if (engine == null) {
			throw new SQLException(Messages.getString("ScriptEngineEvaluation.0") + language); //$NON-NLS-1$
		}
		try {
			engine.eval(script);
		} catch (ScriptException e) {
			throw new SQLException(Messages.getString("ScriptEngineEvaluation.1") + e.getMessage(), e); //$NON-NLS-1$
		}
		if (handlerName != null) {
			handler = as(engine, engine.get(handlerName), JdbcHandler.class);
		}
		if (listenerName != null) {
			listener = as(engine, engine.get(listenerName), JdbcListener.class);
		}
	}

	/**
	 * A null value, or one already of the wanted type, is cast as it is. Otherwise an Invocable
	 * engine wraps the script object in a proxy for the interface. A non-Invocable engine holding
	 * a value of another type ends in a ClassCastException.
	 */
	private static <T> T as(final ScriptEngine engine, final Object value, final Class<T> type) {
		if (value == null || type.isInstance(value) || !(engine instanceof Invocable)) {
			return type.cast(value);
		}
		return ((Invocable) engine).getInterface(value, type);
	}

	public JdbcHandler getHandler() {
		return handler;
	}

	public JdbcListener getListener() {
		return listener;
	}
}
