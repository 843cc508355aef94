// Stand-in for the runtime engine: the engine's part that runs one action code, as the engine
// would, from a parameters file and an optional action text file.
package com.zenriza.engine.runner;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.action.common.ActionContextI;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Usage: ActionRunner &lt;action class&gt; &lt;parameters file&gt; [&lt;action text file&gt;]. Keys starting
 * with RUNNER. are for the runner: RUNNER.SOURCE_URL, RUNNER.SOURCE_USER, RUNNER.SOURCE_PASSWORD,
 * RUNNER.SOURCE_QUERY (a source makes the action target-bound) and RUNNER.REJECT_TARGET (a target
 * for rejected rows makes it source-bound too). Every other key is an action parameter.
 */
public final class ActionRunner {

    public static final String PREFIX = "RUNNER.";

    /** What the host reads after a run. */
    public static final class Result {
        public final Map<String, Object> variables = new LinkedHashMap<>();
        public final Map<String, Number> statistics = new LinkedHashMap<>();
        /** Rows handed to bound targets, each as column label to value. */
        public final List<Map<String, Object>> boundRows = new ArrayList<>();
    }

    private ActionRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ActionRunner <action class> <parameters file> [<action text file>]");
            System.exit(2);
        }
        Properties parameters = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of(args[1]), StandardCharsets.UTF_8)) {
            parameters.load(r);
        }
        String text = args.length > 2 ? Files.readString(Path.of(args[2]), StandardCharsets.UTF_8) : null;
        Result result = new Result();
        int status = 0;
        try {
            run(args[0], parameters, text, result);
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        }
        result.variables.forEach((k, v) -> System.out.println("VARIABLE " + k + " = " + v));
        result.statistics.forEach((k, v) -> System.out.println("STATISTIC " + k + " = " + v));
        if (parameters.getProperty(PREFIX + "REJECT_TARGET") != null) {
            System.out.println("ROWS TO " + parameters.getProperty(PREFIX + "REJECT_TARGET") + ": " + result.boundRows.size());
            result.boundRows.forEach(row -> System.out.println("ROW " + row));
        }
        System.out.println(status == 0 ? "ACTION DONE" : "ACTION FAILED");
        System.exit(status);
    }

    public static Result run(String actionClass, Properties parameters, String actionText) throws Exception {
        return run(actionClass, parameters, actionText, new Result());
    }

    /** Fills result as far as the run got, then throws the action's exception if it failed. */
    public static Result run(String actionClass, Properties parameters, String actionText, Result result) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ActionCodeTypeI action = (ActionCodeTypeI) Class.forName(actionClass, true, loader).getDeclaredConstructor().newInstance();
        for (String key : parameters.stringPropertyNames()) {
            if (!key.startsWith(PREFIX)) {
                action.setParameter(key, parameters.getProperty(key));
            }
        }
        action.setActionTxtCode(actionText);
        String url = parameters.getProperty(PREFIX + "SOURCE_URL");
        ActionContextI context = action.getActionContext();
        context.setBinding(parameters.getProperty(PREFIX + "REJECT_TARGET") != null, url != null);
        try {
            if (!action.isBindedAction()) {
                action.prepareSimpleExecuteCode();
                action.executeSimpleCode();
            } else {
                try (Connection c = DriverManager.getConnection(url, parameters.getProperty(PREFIX + "SOURCE_USER"),
                        parameters.getProperty(PREFIX + "SOURCE_PASSWORD"));
                        Statement st = c.createStatement();
                        ResultSet rs = st.executeQuery(parameters.getProperty(PREFIX + "SOURCE_QUERY"))) {
                    action.prepareDirectBindedFetch(rs);
                    // The action is handed the source on its first row and reads the rest itself.
                    if (rs.next()) {
                        action.executeDirectBindedFetch(1, rs, rs.getMetaData());
                    }
                }
            }
        } finally {
            try {
                action.finalizeExecuteCode();
            } finally {
                result.variables.putAll(action.getPublishedVariables());
                result.statistics.putAll(action.getPublishedStatistics());
                for (ResultSet target : context.getBoundTargets()) {
                    ResultSetMetaData md = target.getMetaData();
                    while (target.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.put(md.getColumnLabel(i), target.getObject(i));
                        }
                        result.boundRows.add(row);
                    }
                }
            }
        }
        return result;
    }
}
