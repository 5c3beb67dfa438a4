/*
 * Calculates ISS for the service items of a nota, writes the per-item ISS fields and tax records,
 * and brings the nota header totals in line with the item sums. It also answers related questions:
 * whether a large-load discount was confirmed, the service discount index, whether a company is in
 * the Simples Nacional, and the consumer aliquota for a product. The header is loaded by abrirCab
 * into the shared field queTGFCAB, and calcularISS(boolean) and getIndiceDescontoServicos() read
 * that field, so the public entry points load it first. Six native queries are prepared once in
 * the constructor, reused across calls and closed by releaseResources. Tax records pass through
 * the single dadosImposto buffer, which is cleared before each fill.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.estdnum;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.EntityQuery;
import br.com.meldaria.jape.core.EntitySaver;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.estddin.DadosImposto;
import br.com.meldaria.mgelivrosfiscais.model.business.estddin.EstdDin;
import br.com.meldaria.mgelivrosfiscais.model.business.estddin.TipoImpostoEnum;
import br.com.meldaria.mgelivrosfiscais.model.business.estddin.TipoIncidenciaEnum;
import br.com.meldaria.mgelivrosfiscais.model.business.estdimp.EstdImp;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.sql.LoaderEstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.estdpge.ImpostoProdutoEmpresaService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

/**
 * Holds the current header, per-instance caches and prepared statements between calls, so one
 * instance serves one flow at a time.
 */
public class EstdNum {

    /**
     * CALCICMS value on the TOP under which items whose typed BASEISS, VLRISS or ALIQISS has any
     * null are handled from typed values, and all other items are computed.
     */
    private static final String CALCDIG = "D";
    /**
     * CALCICMS value under which every service item is handled from typed values; it is refused
     * for a Simples Nacional company.
     */
    private static final String NAOCALCDIG = "B";

    private static final BigDecimal CEM = new BigDecimal(100);
    /**
     * CODTRIBISS code that the header flag ISSRETIDO = "S" forces when the configured code is the
     * taxed one.
     */
    private static final BigDecimal ISS_RETIDO = BigDecimal.ONE;
    /**
     * CODTRIBISS code that ISSRETIDO = "N" forces when the configured code is the withheld one.
     */
    private static final BigDecimal ISS_TRIBUTADO = BigDecimal.ZERO;

    /**
     * Resource names of the SQL texts, resolved relative to LoaderEstdNum by PersistenceHelper.
     */
    private static final String QUE_TOT_SERVICO_SQL = "queTotServico.sql";
    private static final String QUE_GRANDE_CARGA_SQL = "queGrandeCarga.sql";
    private static final String QUE_TIP_REST_SQL = "queTipRest.sql";
    private static final String QUE_ALIQ_CONSUMIDOR_SQL = "queAliqConsumidor.sql";
    private static final String QUE_ALIQ_SQL = "queAliq.sql";
    private static final String QUE_SERVICOS_SQL = "queServicos.sql";

    /**
     * Cache from city code, as a string, to UF code, as a string, filled by getAliqConsumidor; an
     * entry holding "" is fetched again.
     */
    private Map<String, String> listCid = new HashMap<>();

    /**
     * Cache of ehEmpresaDoSimplesNacional results per company code; false results are cached as
     * well, so a company is read at most once per instance.
     */
    private Map<BigDecimal, Boolean> empresasSimples = new HashMap<>();

    /**
     * Set by getAliqConsumidor: the origin UF comes from the company's city, and the destination
     * is then set equal to it.
     */
    private int codUFOrig, codUFDest;


    NativeSql queServicosSql;

    /**
     * Header most recently loaded by abrirCab; calcularISS(boolean) and
     * getIndiceDescontoServicos() depend on it being loaded for the right nota.
     */
    CabecalhoNotaVO queTGFCAB;
    /**
     * When true, calcularISS(boolean) returns at once without touching items, tax records or
     * header.
     */
    private boolean booMeldaria;

    private EstdImp dmImpostos;
    private EstdDin dmDadosImpostos;
    /**
     * Reused record buffer; after the item loop it still holds the last record filled, and that is
     * what ajustarTGFDINcomTGFCAB receives.
     */
    private DadosImposto dadosImposto;
    private JdbcWrapper jdbc;
    private EntityFacade entityFacade;

    private ImpostoProdutoEmpresaService impostoProdutoEmpresaService;

    /**
     * Results of tratarISSDigitado, read by the caller right after the call; this is how that
     * method hands back base and value.
     */
    private BigDecimal baseISSDigitado, valorISSDigitado;



    private EntityDAO descontoDAO;
    private EntityDAO parcDAO;
    private EntityDAO iteDAO;
    private EntityDAO empDAO;
    private EntityDAO topDAO;
    private EntityDAO cabDAO;
    private EntityDAO cidadeDAO;

    private NativeSql queGrandeCargaQuery;
    private NativeSql queTotServicoSql;
    private NativeSql queTipRestQuery;
    private NativeSql queAliqConsumidor;
    private NativeSql queAliq;


    /**
     * Creates the two tax helpers and the entity DAOs, then prepares the six native queries with
     * statement reuse on; the caller should call releaseResources when done with the instance.
     */
    public EstdNum(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
        this.jdbc = jdbc;
        this.dmImpostos = new EstdImp(jdbc, entityFacade);
        this.dmDadosImpostos = new EstdDin(jdbc, entityFacade);
        this.dadosImposto = new DadosImposto();

        this.descontoDAO = entityFacade.getDAOInstance("DescontoGrandeCarga");
        this.parcDAO = entityFacade.getDAOInstance("Parceiro");
        this.iteDAO = entityFacade.getDAOInstance("ItemNota");
        this.empDAO = entityFacade.getDAOInstance("Empresa");
        this.topDAO = entityFacade.getDAOInstance("TipoOperacao");
        this.cabDAO = entityFacade.getDAOInstance("CabecalhoNota");
        this.cidadeDAO = entityFacade.getDAOInstance("Cidade");

        queGrandeCargaQuery = PersistenceHelper.createNativeSQL(this.jdbc, LoaderEstdNum.class, EstdNum.QUE_GRANDE_CARGA_SQL);
        queGrandeCargaQuery.setReuseStatements(true);

        queTotServicoSql = PersistenceHelper.createNativeSQL(this.jdbc, LoaderEstdNum.class, QUE_TOT_SERVICO_SQL);
        queTotServicoSql.setReuseStatements(true);

        queTipRestQuery = PersistenceHelper.createNativeSQL(this.jdbc, LoaderEstdNum.class, EstdNum.QUE_TIP_REST_SQL);
        queTipRestQuery.setReuseStatements(true);

        queAliqConsumidor = PersistenceHelper.createNativeSQL(this.jdbc, LoaderEstdNum.class, EstdNum.QUE_ALIQ_CONSUMIDOR_SQL);
        queAliqConsumidor.setReuseStatements(true);

        queAliq = PersistenceHelper.createNativeSQL(this.jdbc, LoaderEstdNum.class, EstdNum.QUE_ALIQ_SQL);
        queAliq.setReuseStatements(true);

        queServicosSql = PersistenceHelper.createNativeSQL(this.jdbc, LoaderEstdNum.class, EstdNum.QUE_SERVICOS_SQL);
        queServicosSql.setReuseStatements(true);

        this.entityFacade = entityFacade;
    }

    /**
     * Closes the six prepared queries, then the resources of both tax helpers.
     */
    public void releaseResources() throws SQLException {
        PersistenceHelper.releaseResources(queServicosSql);
        PersistenceHelper.releaseResources(queGrandeCargaQuery);
        PersistenceHelper.releaseResources(queTotServicoSql);
        PersistenceHelper.releaseResources(queTipRestQuery);
        PersistenceHelper.releaseResources(queAliqConsumidor);
        PersistenceHelper.releaseResources(queAliq);

        dmDadosImpostos.releaseResources();
        dmImpostos.releaseResources();

    }

    /**
     * Loads header and TOP, throwing if the nota does not exist, then runs the calculation with
     * header reconciliation enabled.
     */
    public void calcularISS(BigDecimal nuNota) throws Exception {
        abrirCabTop(nuNota);
        this.calcularISS(true);
    }

    /**
     * The header is loaded into queTGFCAB first, because the private overload reads its
     * VLRDESCSERV and NUNOTA.
     */
    public BigDecimal getIndiceDescontoServicos(BigDecimal intNU) throws Exception {
        abrirCab(intNU);
        return getIndiceDescontoServicos();
    }

    /**
     * Finds the nota whose large-load discount applies and checks its DescontoGrandeCarga row with
     * SEQUENCIA 0. TIPMOV "P" uses the header's own number; TIPMOV "V" takes NUNOTA from the first
     * row of the grande-carga query. Example: nota 500 with TIPMOV "V" whose query returns 480
     * leads to a check of row (480, 0). Returns true only when CONFIRMADO is "S"; a missing
     * header, any other TIPMOV, no query row or no discount row all give false. Replaces queTGFCAB
     * as a side effect.
     */
    public boolean confirmouDescontoGrandeCarga(int nuNota) throws Exception {
        int intNuNota = 0;

        queTGFCAB = abrirCab(new BigDecimal(nuNota));
        ResultSet queGrandeCarga = null;
        DynamicVO queBuscaTGFDGCVO;
        boolean equals;

        try {
            if (queTGFCAB != null && "P".equals(queTGFCAB.getTIPMOV())) {
                intNuNota = queTGFCAB.getNUNOTA().intValue();
            } else if (queTGFCAB != null && "V".equals(queTGFCAB.getTIPMOV())) {
                queGrandeCargaQuery.setNamedParameter("NUNOTA", nuNota);
                queGrandeCarga = new ResultSetDecorator(queGrandeCargaQuery.executeQuery());

                if (queGrandeCarga.next()) {
                    intNuNota = queGrandeCarga.getInt("NUNOTA");
                }
            }

            // Zero marks that no nota was found for the discount lookup.
            if (intNuNota == 0) {
                return false;
            } else {

                try {
                    queBuscaTGFDGCVO = (DynamicVO) EntityQuery.build(descontoDAO).forUpdate()
                            .where("NUNOTA = ? AND SEQUENCIA = ?").param(intNuNota)
                            .param(BigDecimal.ZERO).maxResults(1).result();

                    // Any CONFIRMADO value other than exactly "S", including null, counts as not
                    // confirmed.
                    equals = "S".equals(queBuscaTGFDGCVO.asString("CONFIRMADO"));
                } catch (ObjectNotFoundException e) {
                    return false;
                }
            }
        } finally {
            JdbcUtils.closeResultSet(queGrandeCarga);
        }
        return equals;
    }


    /**
     * First removes the nota's existing ISS service records. Then, for each service row, it either
     * derives values from the typed fields or computes them from the configured taxation, and
     * updates the item and records a tax entry. Finally it either reconciles the tax records to
     * the header or writes the summed totals into the header. Example: when the TOP has no ISS,
     * both totals stay zero, so the else branch sets header BASEISS and VLRISS to zero and saves
     * the header.
     */
    private void calcularISS(boolean ajustarValores) throws Exception {

        BigDecimal codTribISS = BigDecimal.ZERO;
        boolean booCompra;
        BigDecimal aliquotaISS = BigDecimal.ZERO, indiceDesconto;
        BigDecimal baseRedISS, totBaseISS = BigDecimal.ZERO, totVlrISS = BigDecimal.ZERO;
        BigDecimal dobPercDeducao = BigDecimal.ZERO, valorISS, baseISS;
        String strCodTribMunISS, strTipoDeducao;
        BigDecimal intCodLst;
        TipoOperacaoVO queTGFTOP;

        ResultSetDecorator queServicos = null;
        strCodTribMunISS = "";
        intCodLst = new BigDecimal(-1);
        strTipoDeducao = "";

        if (this.booMeldaria) {
            return;
        }
        try {

            // TOP is matched by code and by the header's TOP timestamp; null when no such version
            // exists, in which case no items are processed.
            queTGFTOP = abrirTop(queTGFCAB.getCODTIPOPER(), queTGFCAB.getDHTIPOPER());
            // Old ISS service records are removed before recalculating, so reruns do not
            // accumulate entries.
            zerarImpostos(queTGFCAB.getNUNOTA(), TipoImpostoEnum.TI_ISS,
                    TipoIncidenciaEnum.TI_SERVICO);

            // TIPMOV "T" and "Q" are excluded even when the TOP has ISS.
            if (queTGFTOP != null && "S".equals(queTGFTOP.getTEMISS())
                    && !"T".equals(queTGFCAB.getTIPMOV()) && !"Q".equals(queTGFCAB.getTIPMOV())) {

                queServicosSql.setNamedParameter("NUNOTA", queTGFCAB.getNUNOTA());
                queServicos = new ResultSetDecorator(queServicosSql.executeQuery());

                // The do-while below consumes the row already fetched here, so the first item is
                // not skipped.
                if (queServicos.next()) {

                    if (queTGFTOP.getCALCICMS().equals(NAOCALCDIG)) { // TOP para usar dados digitados precisa de Empresa NÃO do simples
                        // nacional
                        if (ehEmpresaDoSimplesNacional(queTGFCAB.getCODEMP())) {
                            // Raised before any item is updated; typed ISS data is not supported
                            // for Simples Nacional companies.
                            throw new Exception(
                                    "Cálculo do ISS: sistema não preparado para opção \"Não calcula e digita\" "
                                            + "para uma Empresa do Simples Nacional.");
                        }
                    }

                    // TIPMOV "C", "O" and "E" count as purchase, which affects the taxation lookup
                    // and the ISSRETIDO copy below.
                    booCompra = ehCompra(queTGFCAB.getTIPMOV());
                    indiceDesconto = getIndiceDescontoServicos();


                    // The partner is read only for its RETEMINSS flag.
                    ParceiroVO queTGFPARVO = (ParceiroVO) EntityQuery.build(parcDAO).forUpdate()
                            .where("CODPARC = ?").param(queTGFCAB.getCODPARC())
                            .maxResults(1).result();


                    // copia do parceiro (utilizar a do parceiro) quando o ISS não
                    // vier preenchido, não for compra e não tiver o mesmo valor
                    // preenchido no parceiro
                    if (!booCompra && "".equals(queTGFCAB.getISSRETIDO()) && !queTGFPARVO.getRETEMINSS().equals(queTGFCAB.getISSRETIDO())) {
                        // Only an empty-string ISSRETIDO is treated as unfilled; a null header
                        // value fails the equals check and is kept.
                        queTGFCAB.setISSRETIDO(queTGFPARVO.getRETEMINSS());
                    }

                    // Calcula o ISS por item
                    do {
                        // Reset per item, so a zero-aliquota item adds zero to the totals.
                        baseISS = BigDecimal.ZERO;
                        baseRedISS = BigDecimal.ZERO;
                        valorISS = BigDecimal.ZERO;


                        // The typed-data path is used for every item under "B", and under "D" only
                        // when any of the three typed fields is null.
                        if (queTGFTOP.getCALCICMS().equals(NAOCALCDIG) || (queTGFTOP.getCALCICMS().equals(CALCDIG)
                                && (queServicos.isFieldNull("BASEISS") || queServicos.isFieldNull("VLRISS")
                                || queServicos.isFieldNull("ALIQISS")))) {
                            // The typed path applies no deduction, so the reduced base equals the
                            // base, and the item update below is skipped because tratarISSDigitado
                            // writes the item itself.
                            tratarISSDigitado(baseISS, valorISS, false, queServicos);
                            baseISS = baseISSDigitado;
                            valorISS = valorISSDigitado;
                            baseRedISS = baseISS;
                        } else {
                            // getTributacaoISS fills public fields of dmImpostos, which are read
                            // immediately after and belong to this item only.
                            dmImpostos.getTributacaoISS(queTGFCAB.getCODEMP(), queTGFCAB.getCODPARC(),

                                    queTGFCAB.getCODCID(), queServicos.getBigDecimal("CODPROD"),
                                    booCompra);
                            aliquotaISS = dmImpostos.aliquota;
                            dobPercDeducao = dmImpostos.percDeducao;
                            codTribISS = dmImpostos.codTrib;
                            intCodLst = dmImpostos.codLst;
                            strCodTribMunISS = dmImpostos.codTribMunISS;
                            strTipoDeducao = dmImpostos.tipoDeducao;

                            // The header flag overrides the configured code. Example: a configured
                            // 0 with ISSRETIDO "S" is stored as 1.
                            if (codTribISS.compareTo(ISS_TRIBUTADO) == 0 && "S".equals(queTGFCAB.getISSRETIDO())) {
                                codTribISS = ISS_RETIDO;
                            } else if (codTribISS.compareTo(ISS_RETIDO) == 0 && "N".equals(queTGFCAB.getISSRETIDO())) {
                                codTribISS = ISS_TRIBUTADO;
                            }

                            // A zero aliquota leaves base and value at zero and records no tax
                            // entry, but the item is still updated with zeros and the codes.
                            if (aliquotaISS.compareTo(BigDecimal.ZERO) != 0) {

                                // The gross base is the item's VLRBASE scaled by the service
                                // discount index and rounded to 2 places. Example: 1000 × 0.9 =
                                // 900.00.
                                baseISS = BigDecimalUtil
                                        .getRounded(queServicos.getBigDecimal("VLRBASE").multiply(indiceDesconto), 2);

                                // Deduction applies only with a positive percentage and a
                                // non-empty deduction type. Example: 900.00 with 10% becomes
                                // 900.00 − 90.00 = 810.00. Dividing by 100 always terminates, so
                                // the plain divide cannot throw.
                                if (dobPercDeducao.compareTo(BigDecimal.ZERO) > 0 && !"".equals(strTipoDeducao)) {
                                    baseRedISS = baseISS.subtract(BigDecimalUtil.getRounded(
                                            baseISS.multiply(dobPercDeducao).divide(CEM), 2));
                                } else {
                                    baseRedISS = baseISS;
                                }

                                // Example: 810.00 × 5 / 100 = 40.50.
                                valorISS = BigDecimalUtil
                                        .getRounded(baseRedISS.multiply(aliquotaISS).divide(CEM), 2);

                                // Grava a tabela de impostos avulsos
                                dadosImposto.clear();
                                // The record keeps the gross base as accounting value and base,
                                // plus the reduced base, aliquota and value.
                                dadosImposto.nuNota = queServicos.getBigDecimal("NUNOTA");
                                dadosImposto.sequencia = queServicos.getBigDecimal("SEQUENCIA");
                                dadosImposto.tipoImposto = TipoImpostoEnum.TI_ISS;
                                dadosImposto.tipoIncidencia = TipoIncidenciaEnum.TI_SERVICO;
                                dadosImposto.vlrContabil = baseISS;
                                dadosImposto.base = baseISS;
                                dadosImposto.baseReduzida = baseRedISS;
                                dadosImposto.aliquota = aliquotaISS;
                                dadosImposto.valor = valorISS;
                                dadosImposto.codTribMunISS = strCodTribMunISS;
                                dadosImposto.tipoDeISS = strTipoDeducao;
                                // When the percentage is not positive, percRedBase stays as
                                // clear() left it.
                                if (dobPercDeducao.compareTo(BigDecimal.ZERO) > 0) {
                                    dadosImposto.percRedBase = dobPercDeducao;
                                }
                                dadosImposto.codLst = intCodLst;

                                // Queued in the helper and persisted by gravarImpostos after the
                                // loop.
                                dmDadosImpostos.addImposto(dadosImposto, false, false);
                            }

                            // The item row is reloaded for update; BASEISS receives the reduced
                            // base, not the gross one.
                            final DynamicVO updISSVO = (DynamicVO) EntityQuery.build(iteDAO).forUpdate()
                                    .where("NUNOTA = ? AND SEQUENCIA = ?")
                                    .param(queServicos.getBigDecimal("NUNOTA"))
                                    .param(queServicos.getBigDecimal("SEQUENCIA"))
                                    .maxResults(1)
                                    .result();
                            updISSVO.setProperty("ALIQISS", aliquotaISS);
                            updISSVO.setProperty("CODTRIBISS", codTribISS);
                            updISSVO.setProperty("CODCFPS", queTGFTOP.getCODCFPS());
                            updISSVO.setProperty("BASEISS", baseRedISS);
                            updISSVO.setProperty("VLRISS", valorISS);
                            EntitySaver.build(iteDAO).update(updISSVO);
                        }
                        // Totalizadores de base e valor de ISS - isentas e
                        // tributadas
                        totBaseISS = totBaseISS.add(baseRedISS);
                        // Totals sum the reduced bases and values of items from both paths.
                        totVlrISS = totVlrISS.add(valorISS);
                    } while (queServicos.next());
                }
                // Runs whenever the TOP has ISS, even when the nota has no service rows.
                dmDadosImpostos.gravarImpostos();
            }

            // Ajusta cabeçalho com os valores de ISS e BASEISS somados por
            // item
            if (ajustarValores && (totBaseISS.compareTo(BigDecimal.ZERO) > 0) && (totVlrISS.compareTo(BigDecimal.ZERO) > 0)
                    && ((BigDecimalUtil.getRounded(queTGFCAB.getBASEISS(), 2)
                    .compareTo(BigDecimalUtil.getRounded(totBaseISS, 2)) != 0)
                    || (BigDecimalUtil.getRounded(queTGFCAB.getVLRISS(), 2)
                    .compareTo(BigDecimalUtil.getRounded(totVlrISS, 2)) != 0))) {
                // Taken when reconciliation is requested, both totals are positive, and the
                // header's rounded BASEISS or VLRISS differs from the computed total; the header
                // values are kept and the records are adjusted to them. Example: header
                // 810.00/40.00 against totals 810.00/40.50.
                dmDadosImpostos.ajustarTGFDINcomTGFCAB(dadosImposto, queTGFCAB);
            } else {
                // compareTo ignores scale, so 810.0 and 810.00 do not trigger a change.
                if (totBaseISS.compareTo(queTGFCAB.getBASEISS()) != 0) {
                    queTGFCAB.setBASEISS(totBaseISS);
                }

                if (totVlrISS.compareTo(queTGFCAB.getVLRISS()) != 0) {
                    queTGFCAB.setVLRISS(totVlrISS);
                }
                // The header is saved on this branch even when neither value changed.
                EntitySaver.build(cabDAO).update(queTGFCAB);
            }

            // Runs after either branch, whatever the header outcome.
            dmDadosImpostos.ajustarTgfdinPelaAliquota(queTGFCAB, TipoImpostoEnum.TI_ISS);

        } finally {
            // Closes the service rows also when an exception leaves the method.
            JdbcUtils.closeResultSet(queServicos);
        }
    }

    /**
     * Removes the nota-level records of the given tax and incidence; the sequence stays as clear()
     * left it.
     */
    private void zerarImpostos(BigDecimal nuNota, TipoImpostoEnum tiIss, TipoIncidenciaEnum tiServico) throws Exception {
        dadosImposto.clear();
        dadosImposto.nuNota = nuNota;
        dadosImposto.tipoImposto = tiIss;
        dadosImposto.tipoIncidencia = tiServico;
        dmDadosImpostos.removerImpostoNota(dadosImposto);
    }

    /**
     * Completes the typed ISS triple by deriving the one missing value from the other two, in the
     * order of the branches below. Example: with a null base, ALIQISS 5 and VLRISS 40.50 give
     * 40.50 / 0.05 = 810.00. With a null aliquota, base 810 and value 40.50 give 5.00. With a null
     * value, base 810 and aliquota 5 give 40.50. If none of these cases matches, the stored values
     * are used unchanged.
     */
    private void tratarISSDigitado(BigDecimal baseISS, BigDecimal valorISS, boolean booGravarDIN, ResultSetDecorator queServicos) throws Exception {

        BigDecimal curAliqCalc;
        BigDecimal curValorCalc;
        BigDecimal curBaseCalc;

        // Recupera os valores digitados do ISS.

        // Calculo para preenchimento dos campos BASEISS/VLRISS/ALIQISS
        if (queServicos.isFieldNull("BASEISS") && (queServicos.getBigDecimal("ALIQISS").doubleValue() > 0)
                && (queServicos.getBigDecimal("VLRISS").doubleValue() > 0)) {

            curAliqCalc = queServicos.getBigDecimal("ALIQISS");
            curValorCalc = queServicos.getBigDecimal("VLRISS");
            // DECIMAL128 keeps the division from throwing on non-terminating quotients such as 100
            // / 3.
            curBaseCalc = BigDecimalUtil
                    .getRounded(curValorCalc.divide(curAliqCalc.divide(CEM), MathContext.DECIMAL128), 2);

        } else if(queServicos.isFieldNull("ALIQISS") && queServicos.getBigDecimal("BASEISS").doubleValue() > 0
                && queServicos.getBigDecimal("VLRISS").doubleValue() > 0 ) {

            curBaseCalc = queServicos.getBigDecimal("BASEISS");
            curValorCalc = queServicos.getBigDecimal("VLRISS");
            curAliqCalc = BigDecimalUtil.getRounded(curValorCalc.divide(curBaseCalc, MathContext.DECIMAL128).multiply(CEM), 2);

        } else if (queServicos.isFieldNull("VLRISS") && queServicos.getBigDecimal("BASEISS").doubleValue() > 0 && queServicos.getBigDecimal("ALIQISS").doubleValue() > 0) {
            curBaseCalc = queServicos.getBigDecimal("BASEISS");
            curAliqCalc = queServicos.getBigDecimal("ALIQISS");
            curValorCalc = BigDecimalUtil.getRounded(curBaseCalc.multiply(curAliqCalc.divide(CEM)), 2);
        } else {
            curBaseCalc = queServicos.getBigDecimal("BASEISS");
            curAliqCalc = queServicos.getBigDecimal("ALIQISS");
            curValorCalc = queServicos.getBigDecimal("VLRISS");
        }

        // Se a base do ISS for zero, então os demais valores deverão ser zerados.
        if (curBaseCalc.compareTo(BigDecimal.ZERO) == 0) {

            curAliqCalc = BigDecimal.ZERO;
            curValorCalc = BigDecimal.ZERO;

            // Zera a tabela de impostos avulsos.
            zerarImposto(TipoImpostoEnum.TI_ISS, queServicos);

            baseISS = BigDecimal.ZERO;
            valorISS = BigDecimal.ZERO;
            baseISSDigitado = baseISS;
            valorISSDigitado = valorISS;

        } else {

            // Grava a tabela de impostos avulsos
            dadosImposto.clear();
            dadosImposto.tipoImposto = TipoImpostoEnum.TI_ISS;
            dadosImposto.tipoIncidencia = TipoIncidenciaEnum.TI_SERVICO;
            dadosImposto.nuNota = queServicos.getBigDecimal("NUNOTA");
            dadosImposto.sequencia = queServicos.getBigDecimal("SEQUENCIA");
            dadosImposto.vlrContabil = curBaseCalc;
            dadosImposto.base = curBaseCalc;
            dadosImposto.baseReduzida = dadosImposto.base;
            dadosImposto.aliquota = curAliqCalc;
            dadosImposto.valor = curValorCalc;
            dmDadosImpostos.addImposto(dadosImposto, booGravarDIN, false);

            // The derived base and value go back to the caller through baseISSDigitado and
            // valorISSDigitado.
            baseISS = dadosImposto.base;
            valorISS = dadosImposto.valor;
            baseISSDigitado = baseISS;
            valorISSDigitado = valorISS;
        }

        // Atualiza tabela TGFITE diferentes
        if ((curBaseCalc.compareTo(queServicos.getBigDecimal("BASEISS")) != 0)
                || (curAliqCalc.compareTo(queServicos.getBigDecimal("ALIQISS")) != 0)
                || (curValorCalc.compareTo(queServicos.getBigDecimal("VLRISS")) != 0)) {
            final DynamicVO updValoresISSVO = (DynamicVO) EntityQuery.build(iteDAO).forUpdate()
                    .where("NUNOTA = ? AND SEQUENCIA = ?")
                    .param(queServicos.getBigDecimal("NUNOTA"))
                    .param(queServicos.getBigDecimal("SEQUENCIA"))
                    .maxResults(1)
                    .result();
            updValoresISSVO.setProperty("BASEISS", curBaseCalc);
            updValoresISSVO.setProperty("VLRISS", curValorCalc);
            updValoresISSVO.setProperty("ALIQISS", curAliqCalc);
            EntitySaver.build(iteDAO).update(updValoresISSVO);
        }
    }

    /**
     * Removes the item-level record of the given tax for this item's nota and sequence, filed with
     * product incidence.
     */
    private void zerarImposto(TipoImpostoEnum tipoImposto, ResultSetDecorator queServicos) throws Exception {
        dadosImposto.clear();
        dadosImposto.nuNota = queServicos.getBigDecimal("NUNOTA");
        dadosImposto.sequencia = queServicos.getBigDecimal("SEQUENCIA");
        dadosImposto.tipoImposto = tipoImposto;
        dadosImposto.tipoIncidencia = TipoIncidenciaEnum.TI_PRODUTO;
        dmDadosImpostos.removerImpostoItem(dadosImposto);
    }

    /**
     * Returns the fraction of service value left after the header's service discount. Example: a
     * discount of 100 on total services of 1000 gives 1 − 0.1 = 0.9. A discount equal to the total
     * gives 0, a larger one throws, and a zero or negative discount gives 1 without querying.
     */
    private BigDecimal getIndiceDescontoServicos() throws Exception {
        // calculo do indice de desconto servicos
        if (queTGFCAB.getVLRDESCSERV().compareTo(BigDecimal.ZERO) > 0) {
            ResultSetDecorator queTotServico = null;
            try {
                // le o total de serviços
                queTotServicoSql.setNamedParameter("NUNOTA", queTGFCAB.getNUNOTA());
                queTotServico = new ResultSetDecorator(queTotServicoSql.executeQuery());
                // The total query is expected to return one row; the result of next() is not
                // checked.
                queTotServico.next();
                if (queTGFCAB.getVLRDESCSERV().doubleValue() > queTotServico.getBigDecimal("TOTSERV")
                        .doubleValue()) {
                    throw new Exception("Desconto dos serviços no total na nota é maior que o total dos serviços.");
                }

                // DECIMAL128 avoids a non-terminating division, e.g. 100 / 300.
                return BigDecimal.ONE.subtract(queTGFCAB.getVLRDESCSERV().divide(queTotServico.getBigDecimal("TOTSERV"), MathContext.DECIMAL128));
            } finally {
                JdbcUtils.closeResultSet(queTotServico);
            }
        } else {
            return BigDecimal.ONE;
        }
    }

    private boolean ehCompra(String tipMov) {
        return "C".equals(tipMov) || "O".equals(tipMov) || "E".equals(tipMov);
    }

    /**
     * True only when SIMPLES is "S" and CODREGTRIB is 1; the result is cached per company in
     * empresasSimples.
     */
    public boolean ehEmpresaDoSimplesNacional(BigDecimal codEmp) throws Exception {

        if (this.empresasSimples.containsKey(codEmp)) {
            return this.empresasSimples.get(codEmp);
        }

        DynamicVO queEmpresaVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
        boolean ehSimples = "S".equals(queEmpresaVO.asString("SIMPLES")) && queEmpresaVO.asInt("CODREGTRIB") == 1;
        this.empresasSimples.put(codEmp, ehSimples);

        return ehSimples;

    }

    /**
     * Throws when the nota does not exist. The TOP result is discarded here, and
     * calcularISS(boolean) loads it again itself.
     */
    private void abrirCabTop(BigDecimal nuNota) throws Exception {
        if (abrirCab(nuNota) == null) {
            throw new Exception("Nota " + nuNota + " não encontrada.");
        }
        abrirTop(queTGFCAB.getCODTIPOPER(), queTGFCAB.getDHTIPOPER());
    }

    /**
     * Returns null when no TOP version matches both the code and the DHALTER timestamp.
     */
    private TipoOperacaoVO abrirTop(BigDecimal codTipOper, Timestamp dhTipOper) throws Exception {
        TipoOperacaoVO queTGFTOP;
        try {
            queTGFTOP = (TipoOperacaoVO) EntityQuery.build(this.topDAO).forUpdate()
                    .where("CODTIPOPER = ? AND DHALTER = ?").param(codTipOper)
                    .param(dhTipOper).maxResults(1).result();
        } catch (ObjectNotFoundException e) {
            return null;
        }
        return queTGFTOP;
    }

    /**
     * On success, stores the header in queTGFCAB and returns it; on not-found, returns null and
     * leaves queTGFCAB as it was.
     */
    private CabecalhoNotaVO abrirCab(BigDecimal nuNota) throws Exception {

        try {
            queTGFCAB = (CabecalhoNotaVO) EntityQuery.build(cabDAO).forUpdate()
                    .where("NUNOTA = ?").param(nuNota).maxResults(1).result();

            return queTGFCAB;
        } catch (ObjectNotFoundException e) {
            return null;
        }
    }

    /**
     * Looks up an aliquota for a product within the company's own UF and city, since the
     * destination equals the origin. The restriction types from queTipRest decide which product
     * filters are filled; filters that are not filled keep -1 or 0. The consumer query is tried
     * first, then the general one, and zero is returned when neither finds a row.
     */
    public BigDecimal getAliqConsumidor(long codProd, int codGrupoProd, BigDecimal codEmp) throws Exception {


        ResultSet rsTipRestQuery = null, rsAliqConsumidor = null, rsAliq = null;

        try {
            rsTipRestQuery = new ResultSetDecorator(queTipRestQuery.executeQuery());

            int codCidOrig;
            int codCidDest;
            int codTipParc;
            int gIParc;

            String tare;

            DynamicVO queUFVO;
            String capitulo;
            String posicao;

            // #########################################################################
            // ### Recupera UF de origem pela empresa ###
            // #########################################################################

            DynamicVO queEmpresaVO = (DynamicVO) EntityQuery.build(empDAO).forUpdate()
                    .where("CODEMP = ?").param(codEmp).maxResults(1).result();

            // Origin city is the company's CODCID; its UF comes from the cache or from the Cidade
            // entity.
            codCidOrig = queEmpresaVO.asInt("CODCID");

            String strCid = String.valueOf(codCidOrig);

            if (listCid.containsKey(strCid) && !"".equals(listCid.get(strCid))) {
                codUFOrig = Integer.parseInt(listCid.get(strCid));
            } else {
                queUFVO = (DynamicVO) EntityQuery.build(cidadeDAO).forUpdate()
                        .where("CODCID = ?").param(codCidOrig).maxResults(1).result();
                listCid.put(strCid, String.valueOf(queUFVO.asInt("UF")));
                codUFOrig = queUFVO.asInt("UF");
            }

            // Destino igual à origem
            codUFDest = codUFOrig;
            codCidDest = codCidOrig;
            codTipParc = 0;
            gIParc = 0;
            tare = "N";

            // #########################################################################
            // ### Recupera o tipo da restrição ###
            // #########################################################################

            int intCodGrupoProd = -1, gIProd = 0, gIGrupo = 0, intCodTop = -1;
            int intCodProd = -1, intTipoTranspImport = -1;
            int intCapituloNCM = -1, intPosicaoNCM = -1, intNCM = -1;

            String strTipoRest = "N";

            // NCM is fetched once before the loop and is used only when non-empty.
            String strNCM = getImpostosProdutoEmpresa().getNCM(codProd);

            // Preenche os filtros conforme os tipos de restrição configurados
            while (rsTipRestQuery.next()) {
                // "G" fills the product group, "I" and "J" the ICMS groups of product and group,
                // and "P" the product code. "B", "F" and "H" pass the NCM through StringUtils.padl
                // to 2, 4 and 8 places with '0' and parse it as int.
                if ("G".equals(rsTipRestQuery.getString("TIPREST"))) {
                    intCodGrupoProd = codGrupoProd;
                } else if ("I".equals(rsTipRestQuery.getString("TIPREST"))) {
                    gIProd = getImpostosProdutoEmpresa().getGrupoICMSProduto(codEmp, codProd);
                } else if ("J".equals(rsTipRestQuery.getString("TIPREST"))) {
                    gIGrupo = getImpostosProdutoEmpresa().getGrupoICMSGrupo(codEmp, codGrupoProd);
                } else if ("P".equals(rsTipRestQuery.getString("TIPREST"))) {
                    intCodProd = (int) codProd;
                } else if (intTipoTranspImport != -1 && "A".equals(rsTipRestQuery.getString("TIPREST"))) {
                } else if (StringUtils.isNotEmpty(strNCM) && ("B".equals(rsTipRestQuery.getString("TIPREST")))) {
                    capitulo = StringUtils.padl(strNCM, 2, '0');
                    intCapituloNCM = Integer.parseInt(capitulo);
                } else if (StringUtils.isNotEmpty(strNCM) && ("F".equals(rsTipRestQuery.getString("TIPREST")))) {
                    posicao = StringUtils.padl(strNCM, 4, '0');
                    intPosicaoNCM = Integer.parseInt(posicao);
                } else if (StringUtils.isNotEmpty(strNCM) && ("H".equals(rsTipRestQuery.getString("TIPREST")))) {
                    // strNCM itself is replaced here, so restriction rows after "H" see the padded
                    // value.
                    strNCM = StringUtils.padl(strNCM, 8, '0');
                    intNCM = Integer.parseInt(strNCM);
                }
            }

            // TIPO is always "N" here.
            queAliqConsumidor.setNamedParameter("TIPO", strTipoRest);
            queAliqConsumidor.setNamedParameter("CODUFORIG", codUFOrig);
            queAliqConsumidor.setNamedParameter("CODUFDEST", codUFDest);
            queAliqConsumidor.setNamedParameter("CODPROD", intCodProd);
            queAliqConsumidor.setNamedParameter("CODGRUPOPROD", intCodGrupoProd);
            queAliqConsumidor.setNamedParameter("CODTIPPARC", codTipParc);
            queAliqConsumidor.setNamedParameter("CODTIPOPER", intCodTop);
            queAliqConsumidor.setNamedParameter("CIDORIGEM", codCidOrig);
            queAliqConsumidor.setNamedParameter("CIDDESTINO", codCidDest);
            // TARENRO is 0 when tare is "S" and 1 otherwise; with tare fixed to "N" it is always
            // 1.
            queAliqConsumidor.setNamedParameter("TARENRO", "S".equalsIgnoreCase(tare) ? 0 : 1);
            queAliqConsumidor.setNamedParameter("GIPARC", gIParc);
            queAliqConsumidor.setNamedParameter("GIPROD", gIProd);
            queAliqConsumidor.setNamedParameter("GIGRUPOPROD", gIGrupo);
            queAliqConsumidor.setNamedParameter("TIPOTRANSPIMPORT", intTipoTranspImport);
            queAliqConsumidor.setNamedParameter("CAPITULONCM", intCapituloNCM);
            queAliqConsumidor.setNamedParameter("POSICAONCM", intPosicaoNCM);
            queAliqConsumidor.setNamedParameter("NCM", intNCM);

            rsAliqConsumidor = new ResultSetDecorator(queAliqConsumidor.executeQuery());

            // The first row's ALIQ wins; ordering is up to the query.
            if (rsAliqConsumidor.next()) {
                return rsAliqConsumidor.getBigDecimal("ALIQ");
            }

            // Fallback query with the same filters except TIPO.
            queAliq.setNamedParameter("CODUFORIG", codUFOrig);
            queAliq.setNamedParameter("CODUFDEST", codUFDest);
            queAliq.setNamedParameter("CODPROD", intCodProd);
            queAliq.setNamedParameter("CODGRUPOPROD", intCodGrupoProd);
            queAliq.setNamedParameter("CODTIPPARC", codTipParc);
            queAliq.setNamedParameter("CODTIPOPER", intCodTop);
            queAliq.setNamedParameter("CIDORIGEM", codCidOrig);
            queAliq.setNamedParameter("CIDDESTINO", codCidDest);
            queAliq.setNamedParameter("TARENRO", "S".equalsIgnoreCase(tare) ? 0 : 1);
            queAliq.setNamedParameter("GIPARC", gIParc);
            queAliq.setNamedParameter("GIPROD", gIProd);
            queAliq.setNamedParameter("GIGRUPOPROD", gIGrupo);
            queAliq.setNamedParameter("TIPOTRANSPIMPORT", intTipoTranspImport);
            queAliq.setNamedParameter("CAPITULONCM", intCapituloNCM);
            queAliq.setNamedParameter("POSICAONCM", intPosicaoNCM);
            queAliq.setNamedParameter("NCM", intNCM);

            rsAliq = new ResultSetDecorator(queAliq.executeQuery());

            // Zero when neither query returns a row.
            return rsAliq.next() ? rsAliq.getBigDecimal("ALIQ") : BigDecimal.ZERO;
        } finally {
            // All three result sets are closed, also after an early return.
            JdbcUtils.closeResultSet(rsTipRestQuery);
            JdbcUtils.closeResultSet(rsAliq);
            JdbcUtils.closeResultSet(rsAliqConsumidor);
        }
    }

    /**
     * Created on first use and kept for the life of the instance.
     */
    private ImpostoProdutoEmpresaService getImpostosProdutoEmpresa() throws Exception {

        if (impostoProdutoEmpresaService == null) {
            impostoProdutoEmpresaService = new ImpostoProdutoEmpresaService(jdbc, entityFacade);
        }

        return impostoProdutoEmpresaService;
    }


}
