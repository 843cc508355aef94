// Stand-in for the runtime engine: a prepared statement whose written rows are kept and handed on,
// as a result set, to the target the action is bound with.
package com.zenriza.engine.core.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.h2.tools.SimpleResultSet;
import org.h2.tools.SimpleRowSource;

public class IPreparedStatementToResultSet {

    private final List<String> columns = new ArrayList<>();
    private final TreeMap<Integer, Object> current = new TreeMap<>();
    private final List<Object[]> batch = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private final SimpleResultSet resultSet;
    private int fetched;
    private boolean closed;

    public IPreparedStatementToResultSet() {
        resultSet = new SimpleResultSet(new SimpleRowSource() {
            @Override
            public Object[] readRow() {
                return fetched < rows.size() ? rows.get(fetched++) : null;
            }

            @Override
            public void close() {
            }

            @Override
            public void reset() {
                fetched = 0;
            }
        });
    }

    /** Columns are declared in order, 1 first. */
    public void setColumn(int index, String name, int sqlType) throws SQLException {
        if (index != columns.size() + 1) {
            throw new SQLException("column " + index + " declared out of order");
        }
        columns.add(name);
        resultSet.addColumn(name, sqlType, 0, 0);
    }

    public void setColumn(int index, String name) throws SQLException {
        setColumn(index, name, Types.VARCHAR);
    }

    public void setObject(int index, Object value) throws SQLException {
        check(index);
        current.put(index, value);
    }

    public void setString(int index, String value) throws SQLException {
        setObject(index, value);
    }

    public void addBatch() throws SQLException {
        Object[] row = new Object[columns.size()];
        current.forEach((i, v) -> row[i - 1] = v);
        current.clear();
        batch.add(row);
    }

    public int[] executeBatch() throws SQLException {
        if (closed) {
            throw new SQLException("statement closed");
        }
        int[] counts = new int[batch.size()];
        java.util.Arrays.fill(counts, 1);
        rows.addAll(batch);
        batch.clear();
        return counts;
    }

    /** No more rows will be written. */
    public void end() throws SQLException {
        if (!batch.isEmpty()) {
            executeBatch();
        }
    }

    public void close() throws SQLException {
        closed = true;
    }

    /** The rows written through this statement, read by the bound target after the run. */
    public ResultSet getNotFetchedResultSetBindI() {
        return resultSet;
    }

    private void check(int index) throws SQLException {
        if (index < 1 || index > columns.size()) {
            throw new SQLException("no column " + index);
        }
    }
}
