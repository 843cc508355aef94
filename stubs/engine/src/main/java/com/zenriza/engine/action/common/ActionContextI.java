// Stand-in for the runtime engine: the context the engine gives an action (binding, session,
// encryption of values). Hidden values are not decoded here: decryptString returns its input.
package com.zenriza.engine.action.common;

import com.zenriza.engine.core.jdbc.IPreparedStatementToResultSet;
import com.zenriza.engine.secret.ISecretContext;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ActionContextI implements ISecretContext {

    private final String sessionId = UUID.randomUUID().toString();
    private boolean srcBinded;
    private boolean trgBinded;
    private final List<ResultSet> boundTargets = new ArrayList<>();

    /** Set by the host before the run. */
    public void setBinding(boolean srcBinded, boolean trgBinded) {
        this.srcBinded = srcBinded;
        this.trgBinded = trgBinded;
    }

    public boolean isSrcBindedAction() {
        return srcBinded;
    }

    public boolean isTrgBindedAction() {
        return trgBinded;
    }

    public String getSessionId() {
        return sessionId;
    }

    public IPreparedStatementToResultSet createBindePreparedStatement() throws Exception {
        if (!srcBinded) {
            throw new IllegalStateException("the action is not bound to a target for its rows");
        }
        return new IPreparedStatementToResultSet();
    }

    /** The result set is handed to the bound target, which the host reads after the run. */
    public void bindWithTarget(ResultSet resultSet) {
        boundTargets.add(resultSet);
    }

    public List<ResultSet> getBoundTargets() {
        return boundTargets;
    }

    @Override
    public String decryptString(String value) {
        return value;
    }

    public String encryptString(String value) {
        return value;
    }
}
