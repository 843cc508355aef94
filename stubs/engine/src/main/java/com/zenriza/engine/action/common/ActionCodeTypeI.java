// Stand-in for the runtime engine: the base class of action codes. The host sets parameters and the
// action text, calls the lifecycle methods, and reads the published variables and statistics.
package com.zenriza.engine.action.common;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.engine.secret.ISecretValue;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ActionCodeTypeI {

    protected String actionTxtCode;
    protected String actionClassName;
    protected String connectionName;
    protected Logger logger = LogManager.getLogger(getClass());
    protected ActionContextI actionContext = new ActionContextI();

    private final String actionName;
    private final boolean bindable;
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private final Map<String, Object> variables = new LinkedHashMap<>();
    private final Map<String, Number> statistics = new LinkedHashMap<>();

    protected ActionCodeTypeI() {
        this(null, false);
    }

    protected ActionCodeTypeI(String actionName, boolean bindable) {
        this.actionName = actionName;
        this.bindable = bindable;
        this.actionClassName = getClass().getSimpleName();
    }

    // ---- host side ----

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void setActionTxtCode(String actionTxtCode) {
        this.actionTxtCode = actionTxtCode;
    }

    public Map<String, Object> getPublishedVariables() {
        return variables;
    }

    public Map<String, Number> getPublishedStatistics() {
        return statistics;
    }

    // ---- lifecycle ----

    public int prepareSimpleExecuteCode() throws EngineExceptionI {
        return 0;
    }

    public abstract int executeSimpleCode() throws EngineExceptionI;

    public int prepareDirectBindedFetch(ResultSet sourceRSet) throws EngineExceptionI {
        return 0;
    }

    public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws Exception {
        throw new EngineExceptionI((actionName == null ? actionClassName : actionName) + " has no bound execution");
    }

    /** A bound fetch is only run when the action can be bound and the host bound it to a source. */
    public boolean isBindedAction() {
        return bindable && actionContext.isTrgBindedAction();
    }

    public int finalizeExecuteCode() throws EngineExceptionI {
        return 0;
    }

    // ---- members the actions use ----

    public ActionContextI getActionContext() {
        return actionContext;
    }

    public Logger getLogger() {
        return logger;
    }

    protected void publishVariable(String name, Object value, String type) {
        variables.put(name, value);
    }

    /** Sets the statistic, or adds to it when cumulative. */
    protected void publishStatistic(String name, Number value, boolean cumulative) {
        Number old = statistics.get(name);
        statistics.put(name, cumulative && old != null ? Long.valueOf(old.longValue() + value.longValue()) : value);
    }

    protected String decryptString(String value) {
        return actionContext.decryptString(value);
    }

    protected Object secret(ISecretStatement<?> statement) throws EngineExceptionI {
        try {
            return statement.execute(actionContext);
        } catch (Throwable e) {
            throw new EngineExceptionI(e);
        }
    }

    /** The connection parameters every bound action takes (its SQL connection name). */
    protected void setStandardConnectionParameters(ResultSet sourceRSet) throws EngineExceptionI {
        connectionName = getLocalStringBindedParameter(sourceRSet, "SQL_CONNECTION", connectionName);
    }

    private Object required(String name) throws EngineExceptionI {
        Object v = parameters.get(name);
        if (v == null) {
            throw new EngineExceptionI("Missing parameter " + name + " in action " + actionClassName);
        }
        return v;
    }

    protected String getLocalStringBindedParameter(ResultSet sourceRSet, String name) throws EngineExceptionI {
        return required(name).toString();
    }

    protected String getLocalStringBindedParameter(ResultSet sourceRSet, String name, String defaultValue) throws EngineExceptionI {
        return parameters.containsKey(name) ? getLocalStringBindedParameter(sourceRSet, name) : defaultValue;
    }

    protected Integer getLocalIntegerBindedParameter(ResultSet sourceRSet, String name, Integer defaultValue) throws EngineExceptionI {
        if (!parameters.containsKey(name)) {
            return defaultValue;
        }
        Object v = required(name);
        try {
            return v instanceof Number n ? Integer.valueOf(n.intValue()) : Integer.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new EngineExceptionI("Parameter " + name + " is not an integer: " + v, e);
        }
    }

    protected Long getLocalLongBindedParameter(ResultSet sourceRSet, String name, Long defaultValue) throws EngineExceptionI {
        if (!parameters.containsKey(name)) {
            return defaultValue;
        }
        Object v = required(name);
        try {
            return v instanceof Number n ? Long.valueOf(n.longValue()) : Long.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new EngineExceptionI("Parameter " + name + " is not a long: " + v, e);
        }
    }

    protected Boolean getLocalBooleanBindedParameter(ResultSet sourceRSet, String name, Boolean defaultValue) throws EngineExceptionI {
        if (!parameters.containsKey(name)) {
            return defaultValue;
        }
        Object v = required(name);
        return v instanceof Boolean b ? b : Boolean.valueOf(v.toString().trim());
    }

    /** The plain form (uncryptedName) wins; the encrypted form (name) is decrypted. */
    protected String getLocalPasswordParameter(ResultSet sourceRSet, String name, String uncryptedName) throws EngineExceptionI {
        if (parameters.containsKey(uncryptedName)) {
            return getLocalStringBindedParameter(sourceRSet, uncryptedName);
        }
        if (parameters.containsKey(name)) {
            return decryptString(getLocalStringBindedParameter(sourceRSet, name));
        }
        throw new EngineExceptionI("Missing parameter " + name + " (or " + uncryptedName + ") in action " + actionClassName);
    }

    protected String getLocalPasswordParameter(ResultSet sourceRSet, String name, String uncryptedName, String defaultValue) throws EngineExceptionI {
        if (!parameters.containsKey(name) && !parameters.containsKey(uncryptedName)) {
            return defaultValue;
        }
        return getLocalPasswordParameter(sourceRSet, name, uncryptedName);
    }

    protected ISecretValue getLocalSecretBindedParameter(ResultSet sourceRSet, String name, String defaultValue) throws EngineExceptionI {
        String v = getLocalStringBindedParameter(sourceRSet, name, defaultValue);
        return new SecretValueImpl(v, s -> actionContext.decryptString((String) s), s -> actionContext.encryptString((String) s));
    }
}
