/*
 * Checks whether a database table has a given column by running a named native SQL query through
 * the JdbcWrapper given at construction. The query is built, bound, run and then released in one
 * call, so no statement or result set outlives temColuna.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.sandca;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.sandca.sql.LoaderTemColuna;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SandcaService {

    private JdbcWrapper jdbc;

    public SandcaService(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    public boolean temColuna(String tabela,
                             String coluna) throws Exception {
        NativeSql stmt = null;
        ResultSet rs = null;

        try {
            // LoaderTemColuna.class and the file name are passed together to createNativeSQL to
            // pick the query text.
            stmt = PersistenceHelper.createNativeSQL(jdbc, LoaderTemColuna.class, "queTemColuna.sql");
            stmt.setNamedParameter("TABELA", tabela);
            stmt.setNamedParameter("COLUNA", coluna);
            rs = stmt.executeQuery();
            // Returns true when at least one row comes back and false on an empty result.
            return rs.next();
        } finally {
            // rs stays null if building or running the query threw, so only a real result set is
            // closed. A failed close is swallowed so it cannot replace the return value or the
            // original exception.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignored) {
                }
            }

            NativeSql.releaseResources(stmt);
        }
    }

}
