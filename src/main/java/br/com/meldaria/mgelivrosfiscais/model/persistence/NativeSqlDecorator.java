/*
 * Wraps a NativeSql and forwards every call to it, while recording the parameter values set
 * through the wrapper in two local maps. Those values can then be read back or copied onto another
 * decorator with assignParameters. Named parameters are upper-cased on both set and get, so
 * "nuNota" and "NUNOTA" reach the same entry. Values passed in the params collections of
 * executeQuery or executeUpdate, or set directly on the object from getDecoratedNativeSql, are not
 * recorded.
 */
package br.com.meldaria.mgelivrosfiscais.model.persistence;

import br.com.meldaria.jape.sql.NativeSql;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NativeSqlDecorator {


    private NativeSql decoratedNativeSql;
    /**
     * This map and the one below mirror what was sent to the wrapped NativeSql; cleanParameters is
     * the only place that clears them.
     */
    private Map<String, Object> paramByName = new HashMap<String, Object>();
    private Map<Integer, Object> paramByIndex = new HashMap<Integer, Object>();


    public NativeSqlDecorator(NativeSql decoratedNativeSql) {
        this.decoratedNativeSql = decoratedNativeSql;
    }

    public void logNamedParameters() {
        this.decoratedNativeSql.logNamedParameters();
    }

    /**
     * Both sides are cleared together, so the recorded maps stay in step with the wrapped
     * statement.
     */
    public void cleanParameters() {
        this.decoratedNativeSql.cleanParameters();
        paramByName.clear();
        paramByIndex.clear();
    }

    public ResultSet executeQuery(StringBuffer sql, Collection params) throws Exception {
        return this.decoratedNativeSql.executeQuery(sql, params);
    }

    public ResultSet executeQuery(StringBuffer sql) throws Exception {
        return this.decoratedNativeSql.executeQuery(sql);
    }

    public ResultSet executeQuery(String sql) throws Exception {
        return this.decoratedNativeSql.executeQuery(sql);
    }

    public ResultSet executeQuery() throws Exception {
        return this.decoratedNativeSql.executeQuery();
    }

    public ResultSet executeQuery(String sql, Collection params) throws Exception {
        return this.decoratedNativeSql.executeQuery(sql, params);
    }

    public void setMaxRows(int maxRows) {
        this.decoratedNativeSql.setMaxRows(maxRows);
    }

    public boolean executeUpdate(String sql) throws Exception {
        return this.decoratedNativeSql.executeUpdate(sql);
    }

    public boolean executeUpdate() throws Exception {
        return this.decoratedNativeSql.executeUpdate();
    }

    public boolean executeUpdate(StringBuffer sql) throws Exception {
        return this.decoratedNativeSql.executeUpdate(sql);
    }

    public boolean executeUpdate(StringBuffer sql, Collection params) throws Exception {
        return this.decoratedNativeSql.executeUpdate(sql, params);
    }

    public boolean executeUpdate(String sql, Collection params) throws Exception {
        return this.decoratedNativeSql.executeUpdate(sql, params);
    }

    /**
     * Returns the wrapped NativeSql, not this decorator, so a chained call on the result skips the
     * recording.
     */
    public NativeSql appendSql(String s) {
        return this.decoratedNativeSql.appendSql(s);
    }

    public StringBuffer getSqlBuf() {
        return this.decoratedNativeSql.getSqlBuf();
    }

    public boolean isScrollableResult() {
        return this.decoratedNativeSql.isScrollableResult();
    }

    public void loadSql(Class baseClass, String resourcePath) throws Exception {
        this.decoratedNativeSql.loadSql(baseClass, resourcePath);
    }

    public void removeSQLComment(String commentKey) {
        this.decoratedNativeSql.removeSQLComment(commentKey);
    }

    public void removeSQLBlock(String commentKey) {
        this.decoratedNativeSql.removeSQLBlock(commentKey);
    }

    public void resetSqlBuf() {
        this.decoratedNativeSql.resetSqlBuf();
    }

    public void setNamedParameter(String name, Object value) {
        // A null or empty name is dropped silently and is neither forwarded nor recorded.
        if (name == null || name.isEmpty()) {
            return;
        }
        this.decoratedNativeSql.setNamedParameter(name.toUpperCase(), value);
        paramByName.put(name.toUpperCase(), value);
    }

    public void setParameter(int index, Object value) {
        this.decoratedNativeSql.setParameter(index, value);
        paramByIndex.put(index, value);
    }


    public void setReuseStatements(boolean b) {
        this.decoratedNativeSql.setReuseStatements(b);
    }

    public void setScrollableResult(boolean scrollableResult) {
        this.decoratedNativeSql.setScrollableResult(scrollableResult);
    }

    public Object getNamedParameter(String paramName) {
        if (paramName == null || paramName.isEmpty()) {
            return null;
        }

        // Upper-casing matches the key stored by setNamedParameter; a name that was never set
        // returns null.
        return paramByName.get(paramName.toUpperCase());
    }

    /**
     * A null or unknown index returns null.
     */
    public Object getParameter(Integer index) {
        return this.paramByIndex.get(index);
    }

    public NativeSql getDecoratedNativeSql() {
        return decoratedNativeSql;
    }


    /**
     * Indexed values are copied first, then named ones. Matching keys here are overwritten and the
     * rest are kept, so this merges rather than replaces. The names are already upper case, so
     * upper-casing them again is harmless.
     */
    public void assignParameters(NativeSqlDecorator nativeSql) {
        if (nativeSql == null) {
            return;
        }

        for (Map.Entry<Integer, Object> entry : nativeSql.paramByIndex.entrySet()) {
            this.setParameter(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Object> entry : nativeSql.paramByName.entrySet()) {
            this.setNamedParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only the wrapped statement is released; the recorded maps are left as they are. Passing null
     * throws a NullPointerException on the field access.
     */
    public static void releaseResources(NativeSqlDecorator o) {
        NativeSql.releaseResources(o.decoratedNativeSql);
    }
}
