/*
 * Finds or allocates the index that a machine uses for a tax rate in TributacaoCupomFiscal.
 * achaTributacao looks up a row by machine, type, rate and reduced rate and returns its INDTRIB.
 * When no row exists and creation is requested, it opens a session and works inside one
 * transaction: pegaSequencia reads the current SEQUENCIA from table TGFTIE, the search is widened
 * if the given range is used up, and a row is inserted with that number plus one. Without
 * creation, a miss returns -1.
 */
package br.com.meldaria.mgelivrosfiscais.model.ecfReducaoZ;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgelivrosfiscais.model.ecfReducaoZ.sql.LoaderEcfReducaoZ;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ResultSetDecorator;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class EcfReducaoZService {
    private JdbcWrapper jdbc;
    private EntityFacade entityFacade;

    public EcfReducaoZService(JdbcWrapper jdbc, EntityFacade entityFacade) {
        this.jdbc = jdbc;
        this.entityFacade = entityFacade;
    }

    /**
     * Fills queSequencia.sql by replacing text for table and column names and by setting named
     * parameters for values, runs it, and reads SEQUENCIA from the first row. Returns 0 when the
     * query yields no row. The optional VALORFINAL and CAMPOPK blocks are switched on only when
     * valorFinal is positive or campoPK is non-empty, so passing 0 and an empty string drops those
     * filters.
     */
    private int pegaSequencia(String tabela, String campoPK, String campoSEQ, int valorPK, int valorInicial, int valorFinal) throws Exception {
        int result = 0;
        NativeSql query = PersistenceHelper.createNativeSQL(this.jdbc, LoaderEcfReducaoZ.class, "queSequencia.sql");
        ResultSet rsQuery = null;

        try {
            query.setNamedParameter("VALOR_INICIAL", valorInicial);
            if (valorFinal > 0) {
                query.removeSQLComment("VALORFINAL");
                query.setNamedParameter("VALOR_FINAL", valorFinal);
            }
            if (campoPK.length() > 0) {
                query.removeSQLComment("CAMPOPK");
                StringUtils.replaceString(":CAMPOPK", campoPK, query.getSqlBuf(), true);
                query.setNamedParameter("VALOR_PK", valorPK);
            }

            StringUtils.replaceString(":CAMPOSEQ", campoSEQ, query.getSqlBuf(), true);
            StringUtils.replaceString(":TABELA", tabela, query.getSqlBuf(), true);
            rsQuery = new ResultSetDecorator(query.executeQuery());
            if (rsQuery.next()) {
                // A value below the start of the range is lifted to valorInicial - 1, so the
                // caller's +1 lands on valorInicial: with valorInicial 5 and SEQUENCIA 2 the
                // result is 4, and the new index becomes 5.
                if (rsQuery.getInt("SEQUENCIA") < valorInicial) {
                    result = valorInicial - 1;
                } else {
                    result = rsQuery.getInt("SEQUENCIA");
                }
            }
        } finally {
            // Result set and query are released even when execution throws.
            PersistenceHelper.closeReleaseResources(rsQuery, query);
        }
        return result;
    }

    public int achaTributacao(int codMaq, int seqIni, int seqFim, String tipo, BigDecimal aliq, BigDecimal aliqRed, boolean criar) throws Exception {
        return achaTributacao(codMaq, seqIni, seqFim, tipo, aliq, aliqRed, criar, this.entityFacade);
    }

    public int achaTributacao(int codMaq, int seqIni, int seqFim, String tipo, BigDecimal aliq, BigDecimal aliqRed, boolean criar, EntityFacade entityFacade) throws Exception {
        // Only T or S, in any letter case, is accepted; anything else fails before the database is
        // touched.
        if (!("T".equalsIgnoreCase(tipo)) && !("S".equalsIgnoreCase(tipo))) {
            throw new Exception("O tipo de tributação da função 'achaTributacao' dever ser: \n'T' para ICMS \n'S' para ISS");
        }
        DynamicVO queTGFTIEVO = null;
        FinderWrapper finderWrapper = new FinderWrapper("TributacaoCupomFiscal", "CODMAQ = ? AND TIPOTRIB = ? AND ALIQUOTA = ? AND ALIQUOTARED = ?");
        finderWrapper.setFinderArguments(new Object[]{BigDecimal.valueOf(codMaq), tipo, aliq, aliqRed});
        Collection<?> entity = this.entityFacade.findByDynamicFinderAsVO(finderWrapper);

        // When several rows match, the first one returned by the finder decides the index.
        if (!entity.isEmpty()) {
            queTGFTIEVO = (DynamicVO) entity.iterator().next();
            return queTGFTIEVO.asInt("INDTRIB");
        } else if (criar) {
            JapeSession.SessionHandle hnd = null;
            // The anonymous transaction block cannot assign a local variable, so the new index is
            // passed out through this holder.
            final FinalWrapper<Integer> seq = new FinalWrapper();
            try {
                hnd = JapeSession.open();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        seq.setWrapperReference(EcfReducaoZService.this.pegaSequencia("TGFTIE", "CODMAQ", "INDTRIB", codMaq, seqIni, seqFim));
                        // If the range is exhausted, the sequence is queried again with 0 and 0,
                        // which leaves the upper-bound block disabled; for example seqIni 1,
                        // seqFim 10 and a current value of 10 trigger this second lookup.
                        if (((Integer) seq.getWrapperReference()).intValue() >= seqFim) {
                            seq.setWrapperReference(EcfReducaoZService.this.pegaSequencia("TGFTIE", "CODMAQ", "INDTRIB", codMaq, 0, 0));
                        }
                        // The value is incremented before the insert, so 99 or more would produce
                        // an index above 99.
                        if (((Integer) seq.getWrapperReference()).intValue() >= 99)
                            throw new Exception("São permitidos no máximo 99 índices de tributação. TGFTIE");
                        DynamicVO insertTGFTIEVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("TributacaoCupomFiscal");
                        insertTGFTIEVO.setProperty("CODMAQ", BigDecimal.valueOf(codMaq));
                        insertTGFTIEVO.setProperty("TIPOTRIB", tipo);
                        seq.setWrapperReference(((Integer) seq.getWrapperReference()).intValue() + 1);
                        insertTGFTIEVO.setProperty("INDTRIB", BigDecimal.valueOf(((Integer) seq.getWrapperReference()).intValue()));
                        insertTGFTIEVO.setProperty("ALIQUOTA", aliq);
                        insertTGFTIEVO.setProperty("ALIQUOTARED", aliqRed);
                        entityFacade.createEntity("TributacaoCupomFiscal", (EntityVO) insertTGFTIEVO);
                    }
                });
                // Read after execWithTX returns, so it holds the number given to the inserted row.
                return ((Integer) seq.getWrapperReference()).intValue();
            } finally {
                // The session opened for the insert is closed on both success and failure.
                JapeSession.close(hnd);
            }
        } else {
            return -1;
        }
    }
}
