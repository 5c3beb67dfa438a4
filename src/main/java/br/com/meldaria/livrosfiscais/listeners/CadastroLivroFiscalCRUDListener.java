/*
 * Validates and enriches fiscal book records around the CRUD lifecycle. Before insert or update it
 * checks the note origin against the sign of NUNOTA, the delivery contact, the document-model keys
 * and the dates, and it fills the origin, destination and delivery UF fields from database
 * lookups. After insert or update it copies the extemporaneous date to the matching TGFLIV rows.
 * On load it computes the transient DESCREMPPARC label, which interceptMetadataFields declares as
 * an extra field and interceptEntitiesElement writes into each serialized record.
 */
package br.com.meldaria.livrosfiscais.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

@SuppressWarnings("all")
public class CadastroLivroFiscalCRUDListener extends CRUDServiceListenerAdapter {
    @Override
    public void beforeLoadRecord(DynamicVO vo) throws Exception {
        // Transient properties must be accepted first, so that DESCREMPPARC, which is not a stored
        // column, can be set on the VO.
        vo.setAceptTransientProperties(true);
        // When EMPPARC is "E", CODPARC is read as a company primary key and the label is the
        // company's NOMEFANTASIA. Any other value takes the partner name through the Parceiro
        // reference.
        if ("E".equals(vo.asString("EMPPARC"))) {
            DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", vo.asBigDecimal("CODPARC"));
            vo.setProperty("DESCREMPPARC", empVO.asString("NOMEFANTASIA"));
        } else {
            vo.setProperty("DESCREMPPARC", vo.asString("Parceiro.NOMEPARC"));
        }
    }

    @Override
    public void beforeInsert(DynamicVO vo) throws Exception {
        // Both copies are taken from the incoming values on insert only. beforeUpdate does not
        // refresh CODEMPORIG or DTFILT.
        vo.setProperty("CODEMPORIG", vo.asBigDecimal("CODEMP"));
        vo.setProperty("DTFILT", vo.asTimestamp("DTDOC"));
        validarOrigemNota(vo);
        // The contact check runs before atualizaUFEntrega, so a non-zero delivery contact has
        // already been confirmed to exist with a city, UF and country before its UF is read.
        validarContatoEntrega(vo, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
        atualizarUFEmpresaOrigineDestino(vo, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
        atualizaUFEntrega(vo, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
        validarCampoModeloDocumento(vo);
        validarDataMovimentoDocumento(vo);
    }

    @Override
    public void beforeUpdate(DynamicVO vo) throws Exception {
        validarOrigemNota(vo);
        validarContatoEntrega(vo, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
        atualizarUFEmpresaOrigineDestino(vo, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
        atualizaUFEntrega(vo, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
        validarCampoModeloDocumento(vo);
        validarDataMovimentoDocumento(vo);
    }

    @Override
    public void afterInsert(DynamicVO vo) throws Exception {
        atualizarInfoLivro(vo, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
    }

    @Override
    public void afterUpdate(DynamicVO vo) throws Exception {
        atualizarInfoLivro(vo, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
    }

    /**
     * Resolves both UFs from the company and the counterpart. A CODPARC of zero reuses the company
     * UF for the counterpart. With ENTSAI "S", company UF X and partner UF Y, UFORIGEM becomes X
     * and UFDESTINO becomes Y; any other ENTSAI swaps them.
     */
    private void atualizarUFEmpresaOrigineDestino(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        String UFemp = pegaUF("E", vo.asBigDecimal("CODEMP"), jdbc);
        String UFpar = null;
        if (vo.asBigDecimal("CODPARC").intValue() == 0) {
            UFpar = UFemp;
        } else {
            UFpar = pegaUF(vo.asString("EMPPARC"), vo.asBigDecimal("CODPARC"), jdbc);
        }
        if ("S".equals(vo.asString("ENTSAI"))) {
            vo.setProperty("UFORIGEM", UFemp);
            vo.setProperty("UFDESTINO", UFpar);
        } else {
            vo.setProperty("UFORIGEM", UFpar);
            vo.setProperty("UFDESTINO", UFemp);
        }
    }

    private void atualizaUFEntrega(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        // Cleared first so that a contact with no matching row, or one whose city or UF join finds
        // nothing, leaves UFENTREGA null instead of keeping a stale value.
        vo.setProperty("UFENTREGA", null);
        ResultSet rs = null;
        try {
            NativeSql query = new NativeSql(jdbc);
            query.appendSql("SELECT UFS.UF AS UF ");
            query.appendSql("  FROM TGFCTT CTT ");
            query.appendSql("       LEFT JOIN TSICID CID ");
            query.appendSql("          ON CID.CODCID = CTT.CODCID ");
            query.appendSql("       LEFT JOIN TSIUFS UFS ");
            query.appendSql("          ON UFS.CODUF = CID.UF ");
            query.appendSql(" WHERE CTT.CODCONTATO = :CODCONTATO AND CTT.CODPARC = :CODPARC");
            query.setNamedParameter("CODCONTATO", vo.asBigDecimal("CODCONTATOENTREGA"));
            query.setNamedParameter("CODPARC", vo.asBigDecimal("CODPARC"));
            rs = query.executeQuery();
            if (rs.next()) {
                vo.setProperty("UFENTREGA", rs.getString("UF"));
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
    }

    /**
     * Only "P" queries the partner table. Any other value, including "E" or null, queries the
     * company table. The loop keeps the UF of the last row read, and null is returned when nothing
     * matches.
     */
    private String pegaUF(String EmpParc, BigDecimal codigo, JdbcWrapper jdbc) throws Exception {
        String UF = null;
        ResultSet rs = null;
        try {
            NativeSql queryUF = new NativeSql(jdbc);
            queryUF.appendSql(" SELECT");
            queryUF.appendSql(" 	UFS.UF ");
            queryUF.appendSql(" FROM ");
            if ("P".equals(EmpParc)) {
                queryUF.appendSql(" 	TSIUFS UFS, TSICID CID, TGFPAR PAR ");
                queryUF.appendSql(" WHERE ");
                queryUF.appendSql(" 	PAR.CODCID = CID.CODCID ");
                queryUF.appendSql(" 	AND CID.UF = UFS.CODUF ");
                queryUF.appendSql(" 	AND PAR.CODPARC = :CODIGO ");
            } else {
                queryUF.appendSql(" 	TSIUFS UFS, TSICID CID, TSIEMP EMP ");
                queryUF.appendSql(" WHERE ");
                queryUF.appendSql(" 	EMP.CODCID = CID.CODCID ");
                queryUF.appendSql(" 	AND CID.UF = UFS.CODUF ");
                queryUF.appendSql(" 	AND EMP.CODEMP = :CODIGO ");
            }
            queryUF.setNamedParameter("CODIGO", codigo);
            rs = queryUF.executeQuery();
            while (rs.next()) {
                UF = rs.getString("UF");
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }

        return UF;
    }

    /**
     * Propagates the record's DTENTSAIINFO to every TGFLIV row sharing its NUNOTA and ORIGEM. This
     * happens only when the extemporaneous parameter is on and the entry is an inbound one ("E").
     */
    private void atualizarInfoLivro(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        Boolean booDocExtemp = (Boolean) MGECoreParameter.getParameter("mge.permite.informar.extemporanes.caf");
        if (booDocExtemp && "E".equals(vo.asString("ENTSAI"))) { //Somente se os campos extempor\u00e2neos estiverem parametrizados e for entrada
            NativeSql updateQuery = new NativeSql(jdbc);
            if (vo.asTimestamp("DTENTSAIINFO") == null) {
                updateQuery.appendSql(" UPDATE TGFLIV SET DTENTSAIINFO = NULL WHERE NUNOTA =:NUNOTA AND DTENTSAIINFO IS NOT NULL AND ORIGEM =:ORIGEM ");
                updateQuery.setNamedParameter("NUNOTA", vo.asBigDecimal("NUNOTA"));
                updateQuery.setNamedParameter("ORIGEM", vo.asString("ORIGEM"));
            } else {
                // The explicit IS NULL test is needed because in SQL "<>" against a null column is
                // never true, so rows without a date would otherwise be skipped. The filters
                // restrict the update to rows whose value actually differs.
                updateQuery.appendSql(" UPDATE TGFLIV SET DTENTSAIINFO =:DTENTSAIINFO WHERE NUNOTA =:NUNOTA AND (DTENTSAIINFO IS NULL OR DTENTSAIINFO <> :DTENTSAIINFO) AND ORIGEM =:ORIGEM ");
                updateQuery.setNamedParameter("DTENTSAIINFO", vo.asTimestamp("DTENTSAIINFO"));
                updateQuery.setNamedParameter("NUNOTA", vo.asBigDecimal("NUNOTA"));
                updateQuery.setNamedParameter("ORIGEM", vo.asString("ORIGEM"));
            }

            updateQuery.executeUpdate();
        }
    }

    /**
     * Origins "C" and "D" require NUNOTA to be zero or negative, while every other origin requires
     * zero or positive. For example, NUNOTA -5 passes only with origin C or D, and zero passes for
     * any origin.
     */
    private void validarOrigemNota(DynamicVO vo) throws Exception {
        if (!("C".equals(vo.asString("ORIGEM")) || "D".equals(vo.asString("ORIGEM")))) {
            if (vo.asBigDecimal("NUNOTA").intValue() < 0) {
                throw new IllegalArgumentException("Somente nota cancelada ou devolvida pode ter 'Número único Nota' negativo.");
            }
        } else {
            BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
            if (nuNota.longValue() > 0) {
                throw new IllegalArgumentException("Nota cancelada ou devolvida devem ter o 'Número único Nota' negativo.");
            }
        }

        // A filled CODANTECIPST other than "N" is accepted only when CODTRIB is 10, 30 or 60.
        // Empty strings count as not filled.
        if ((StringUtils.getEmptyAsNull(vo.asString("CODANTECIPST")) != null)
                && !"N".equals(vo.asString("CODANTECIPST"))
                && (vo.asInt("CODTRIB") != 10)
                && (vo.asInt("CODTRIB") != 30)
                && (vo.asInt("CODTRIB") != 60)) {
            throw new IllegalArgumentException("O Campo 'Cód.Antecipação ST' não está compatível com o campo 'Código de tributação'.");
        }
    }

    /**
     * CHAVENFE is mandatory with exactly 44 characters for models 55 and 65, and forbidden for
     * every other model. Empty strings are treated as absent by getEmptyAsNull.
     */
    private void validarCampoModeloDocumento(DynamicVO vo) throws Exception {
        if ((vo.asInt("CODMODDOC") == 55) || (vo.asInt("CODMODDOC") == 65)) {
            if ((StringUtils.getEmptyAsNull(vo.asString("CHAVENFE")) == null)
                    || (StringUtils.getEmptyAsNull(vo.asString("CHAVENFE")).length() != 44)) {
                throw new IllegalArgumentException("Modelo 55 exige que se informe a Chave NFe com 44 caracteres.");
            }
        } else {
            if (StringUtils.getEmptyAsNull(vo.asString("CHAVENFE")) != null) {
                throw new IllegalArgumentException("Não pode informar Chave NFe para 'Modelo do Documento' diferente de 55.");
            }
        }

        // For models 57 and 67, CHAVECTE is mandatory with 44 characters and CHAVECTEREF is
        // optional but must then also have 44. Any other model rejects both.
        if ((vo.asInt("CODMODDOC") == 57) || (vo.asInt("CODMODDOC") == 67)) {
            if ((StringUtils.getEmptyAsNull(vo.asString("CHAVECTE")) == null) || (StringUtils.getNullAsEmpty(vo.asString("CHAVECTE")).length() != 44)) {
                throw new IllegalArgumentException("Modelo 57 e 67 exige que se informe a Chave CT-e com 44 caracteres.");
            }

            if ((StringUtils.getEmptyAsNull(vo.asString("CHAVECTEREF")) != null)
                    && (StringUtils.getNullAsEmpty(vo.asString("CHAVECTEREF")).length() != 44)) {
                throw new IllegalArgumentException("Chave CT-e de Referência, se informada, deve ter 44 caracteres.");
            }
        } else {
            if (StringUtils.getEmptyAsNull(vo.asString("CHAVECTE")) != null) {
                throw new IllegalArgumentException("Não pode informar Chave CT-e para 'Modelo do Documento' diferente de 57.");
            }

            if (StringUtils.getEmptyAsNull(vo.asString("CHAVECTEREF")) != null) {
                throw new IllegalArgumentException("Não pode informar Chave CT-e de Referência para 'Modelo do Documento' diferente de 57.");
            }
        }
    }

    private void validarDataMovimentoDocumento(DynamicVO vo) throws Exception {
        // Only a movement strictly before the document date is rejected, so equal timestamps pass.
        if (vo.asTimestamp("DHMOV").before(vo.asTimestamp("DTDOC"))) {
            throw new IllegalArgumentException("Data do movimento deve ser maior ou igual a data do documento.");
        }

        if (MGECoreParameter.getParameterAsBoolean("mge.permite.informar.extemporanes.caf") && vo.asTimestamp("DTENTSAIINFO") != null) { // Verifica se os campos extempor\u00e2neos estão parametrizados
            if ("S".equals(vo.asString("ENTSAI"))) { // Valida apenas para lan\u00e7amentos de entrada
                throw new IllegalArgumentException("A data Extemporânea não pode ser usada para Saídas.");
            }

            // The extemporaneous date must fall after the last instant of the document's month. A
            // DTDOC on the 10th therefore needs a DTENTSAIINFO in a later month, and any day of
            // the same month is refused.
            if (vo.asTimestamp("DTENTSAIINFO").getTime() <= TimeUtils.getMonthEnd(vo.asTimestamp("DTDOC").getTime())) {
                throw new IllegalArgumentException("A data Extemporânea tem que ser maior que o MÊS da Data do Documento.");
            }
        }
    }

    private void validarContatoEntrega(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        // The check applies only when a delivery contact is given. A company counterpart (EMPPARC
        // "E") may not have one at all.
        if (vo.asInt("CODCONTATOENTREGA") != 0) {
            if ("E".equals(vo.asString("EMPPARC"))) {
                throw new Exception(I18nServerSideBundle.getString("msgContatoEntregaNaoPodeSerUsadoParaDestino", CadastroLivroFiscalCRUDListener.class));
            }

            ResultSet rs = null;
            try {
                NativeSql query = new NativeSql(jdbc);
                query.appendSql("SELECT CTT.CPF AS CPF,");
                query.appendSql("       CTT.CNPJ AS CNPJ,");
                query.appendSql("       CTT.CODCID AS CODCID,");
                query.appendSql("       CID.UF AS CODUF,");
                query.appendSql("       UFS.CODPAIS AS CODPAIS");
                query.appendSql("  FROM TGFCTT CTT");
                query.appendSql("           LEFT JOIN TSICID CID ON CID.CODCID = CTT.CODCID");
                query.appendSql("           LEFT JOIN TSIUFS UFS ON UFS.CODUF = CID.UF");
                query.appendSql(" WHERE  CTT.CODPARC = :CODPARC");
                query.appendSql("       AND CTT.CODCONTATO = :CODCONTATO");
                query.setNamedParameter("CODCONTATO", vo.asBigDecimal("CODCONTATOENTREGA"));
                query.setNamedParameter("CODPARC", vo.asBigDecimal("CODPARC"));
                rs = query.executeQuery();

                // The checks run in order: document, city, UF, country. getInt returns 0 for SQL
                // NULL, so a missing LEFT JOIN row or an empty column hits the matching zero
                // check.
                if (rs.next()) {
                    if (StringUtils.isEmpty(rs.getString("CPF")) && StringUtils.isEmpty(rs.getString("CNPJ"))) {
                        throw new Exception(I18nServerSideBundle.getString("msgContatoEntregaSemCpfCnpj", CadastroLivroFiscalCRUDListener.class));
                    }

                    if (rs.getInt("CODCID") == 0) {
                        throw new Exception(I18nServerSideBundle.getString("msgContatoEntregaSemCidade", CadastroLivroFiscalCRUDListener.class));
                    }

                    if (rs.getInt("CODUF") == 0) {
                        throw new Exception(I18nServerSideBundle.getString("msgContatoEntregaCidadeSemUF", CadastroLivroFiscalCRUDListener.class));
                    }

                    if (rs.getInt("CODPAIS") == 0) {
                        throw new Exception(I18nServerSideBundle.getString("msgContatoEntregaUFSemPais", CadastroLivroFiscalCRUDListener.class));
                    }
                } else {
                    throw new Exception(I18nServerSideBundle.getString("msgContatoEntregaNaoLocalizado", CadastroLivroFiscalCRUDListener.class));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        }
    }

    //Metodos de intercepção criados especificamente para a necessidade da criação do campo rotulo do Parceiro
    @Override
    public void interceptMetadataFields(Element fieldsMetadataElem) throws Exception {
        // Appends DESCREMPPARC as the last field of the metadata so clients know of the computed
        // label.
        Element fieldMetadataElem = new Element("field");
        fieldMetadataElem.setAttribute("name", "DESCREMPPARC");
        fieldsMetadataElem.addContent(fieldMetadataElem);
    }

    @Override
    public void interceptEntitiesElement(Element entityElem, DynamicVO vo) throws Exception {
        // The child is named "f" plus the current child count, giving it the next positional index
        // after the fields already written, in line with DESCREMPPARC being appended last to the
        // metadata. A null label is written as an empty string.
        EscapedCharsElement campoElem = new EscapedCharsElement("f" + entityElem.getChildren().size());
        campoElem.addContent(vo.getProperty("DESCREMPPARC") == null ? "" : vo.asString("DESCREMPPARC"));
        entityElem.addContent(campoElem);
    }

}
