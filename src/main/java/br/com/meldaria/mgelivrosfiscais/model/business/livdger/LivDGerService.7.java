package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.constants.SnkDynamicEntityNames;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class LivDGerService {
    EntityFacade entityFacade;
    private NativeSqlDecorator queNota;
    private NativeSqlDecorator queNotaValidaNFE;
    private NativeSql queIN572;
    /**
     * Current item and note rows read by incluirNotaComplemento.
     */
    ResultSetDecorator rsQueIte = null;
    ResultSetDecorator rsQueNota = null;
    private boolean booConsideraImpRetido;
    private String strEntrada;
    private String strSaida;
    private String strTransfEnt;
    private String strTransfSai;
    private String UFPar;
    private String UFEmp;
    private BigDecimal codPaisEmp = BigDecimal.ZERO;
    BigDecimal fIntCodEmp = BigDecimal.ZERO;
    BigDecimal fIntCodEmpDest = BigDecimal.ZERO;
    QueLivParams paramsTGFLIV = new QueLivParams();
    QueUFBean beanUF = null;
    DynamicVO currentFiscalOperacaoVO = null;
    DynamicVO defaultFiscalOperacaoVO = null;
    // holds either the found DynamicVO or Boolean.FALSE when the CFOP does not exist
    Map<BigDecimal, Object> cacheFiscalOperacaoVO = new HashMap<>();
    Map<BigDecimal, DynamicVO> cacheEmpresa = new HashMap<>();
    Map<CacheKey, Boolean> cacheIN572 = new HashMap<>();

    /**
     * Map key compared element by element. The varargs array is stored as passed, so changing it
     * after insertion makes the entry unreachable.
     */
    public static class CacheKey {
        Object[] keys;

        public CacheKey(Object... keys) {
            this.keys = keys;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CacheKey) {
                return Arrays.equals(keys, ((CacheKey) obj).keys);
            }
            return false;
        }

        @Override
        public int hashCode() {
            keys.hashCode();
            return Arrays.hashCode(keys);
        }
    }

    /**
     * Every amount starts at zero rather than null, because acumular and incluirNotaComplemento
     * add to or subtract from these properties.
     */
    private DynamicVO queLivNewInstanceVO() throws Exception {
        DynamicVO movimentoLivVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MovimentoLivroFiscal");
        movimentoLivVO.setProperty("ORIGEM", paramsTGFLIV.getORIGEM());
        movimentoLivVO.setProperty("SEQUENCIA", BigDecimal.ONE);
        movimentoLivVO.setProperty("OBSERVACAO", "");
        movimentoLivVO.setProperty("EMPPARC", "P");
        movimentoLivVO.setProperty("CODPARC", BigDecimal.ZERO);
        movimentoLivVO.setProperty("CODCFO", BigDecimal.ZERO);
        movimentoLivVO.setProperty("NUMLANC", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ESPDOC", "NF");
        movimentoLivVO.setProperty("BASEICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ALIQICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ISENTASICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("OUTRASICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("BASERETENCAO", BigDecimal.ZERO);
        movimentoLivVO.setProperty("BASERETENCAOSEMRED", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ICMSRETENCAO", BigDecimal.ZERO);
        movimentoLivVO.setProperty("BASEIPI", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ALIQIPI", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRIPI", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ISENTASIPI", BigDecimal.ZERO);
        movimentoLivVO.setProperty("OUTRASIPI", BigDecimal.ZERO);
        movimentoLivVO.setProperty("CODTRIB", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRCTB", BigDecimal.ZERO);
        movimentoLivVO.setProperty("TIPICMS", "1");
        movimentoLivVO.setProperty("TIPIPI", "1");
        movimentoLivVO.setProperty("DIGITADO", "N");
        movimentoLivVO.setProperty("VLRTARE", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRCTBTARE", BigDecimal.ZERO);
        movimentoLivVO.setProperty("BASEICMSTARE", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRICMSTARE", BigDecimal.ZERO);
        movimentoLivVO.setProperty("DIFICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("DTENTSAIINFO", null);
        movimentoLivVO.setProperty("CHAVENFE", null);
        movimentoLivVO.setProperty("CHAVECTE", null);
        movimentoLivVO.setProperty("CHAVECTEREF", null);
        movimentoLivVO.setProperty("VLRICMSDIFALDEST", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRICMSDIFALREM", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRICMSFCP", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRICMSFCPINT", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRSTFCPINT", BigDecimal.ZERO);
        return movimentoLivVO;
    }

    // on a query failure the IN572 check is disabled for the rest of the run
    private boolean temIN572(DynamicVO vo) throws Exception {
        if (queIN572 != null) {
            // CODCFO goes through a long, so the key carries scale 0. BigDecimal equality depends
            // on scale, so without this 5102 and 5102.0 would be separate cache entries. A value
            // with a fractional part throws here, outside the catch.
            long cfo = Long.parseLong(vo.getProperty("CODCFO").toString());
            BigDecimal codEmp = vo.asBigDecimal("CODEMP");
            BigDecimal codCfo = BigDecimal.valueOf(cfo);
            Boolean result = cacheIN572.get(new CacheKey(codEmp, codCfo));
            if (result != null) {
                return result;
            }
            queIN572.setNamedParameter("CODEMP", codEmp);
            queIN572.setNamedParameter("CODCFO", codCfo);
            try {
                ResultSetDecorator rsQueIN572 = new ResultSetDecorator(queIN572.executeQuery());
                try {
                    result = rsQueIN572.next();
                    cacheIN572.put(new CacheKey(codEmp, codCfo), result);
                    return result;
                } finally {
                    PersistenceHelper.closeReleaseResources(rsQueIN572, queIN572);
                }
            } catch (Exception e) {
                queIN572 = null;
                return false;
            }
        }
        return false;
    }

    private void acumular(BigDecimal valor, String tipo, DynamicVO vo) {
        // Matches any substring of "I-X", such as "I", "-", "X" or "I-"; a null tipo throws. "N"
        // adds nothing and every other value goes to OUTRASICMS.
        if ("I-X".indexOf(tipo) > -1) {
            vo.setProperty("ISENTASICMS", vo.asBigDecimal("ISENTASICMS").add(valor));
        } else if (!"N".equals(tipo)) {
            vo.setProperty("OUTRASICMS", vo.asBigDecimal("OUTRASICMS").add(valor));
        }
    }

    /**
     * Expects rsQueIte and rsQueNota to be positioned on the current item and note rows. Does
     * nothing when incluiNota returns null.
     */
    private void incluirNotaComplemento(boolean booCompensaIPI) throws Exception {
        DynamicVO queLivVO = this.incluiNota();

        if (queLivVO != null) {
            queLivVO.setProperty("CODTRIB", rsQueIte.getBigDecimal("CODTRIB"));
            queLivVO.setProperty("VLRCTB", rsQueNota.getBigDecimal("VLRNOTA"));
            queLivVO.setProperty("BASEICMS", rsQueNota.getBigDecimal("BASEICMS"));
            queLivVO.setProperty("VLRICMS", rsQueNota.getBigDecimal("VLRICMS"));
            queLivVO.setProperty("BASEIPI", rsQueNota.getBigDecimal("BASEIPI"));
            queLivVO.setProperty("VLRIPI", rsQueNota.getBigDecimal("VLRIPI"));
            // Rate as a percentage rounded to 2 places, for example 12.5 / 1000 = 0.0125, giving
            // 1.25. A zero or null base throws, and the rate falls back to zero.
            try {
                queLivVO.setProperty(
                        "ALIQICMS",
                        BigDecimalUtil.getRounded(
                                rsQueNota.getBigDecimal("VLRICMS")
                                        .divide(rsQueNota.getBigDecimal("BASEICMS"), MathContext.DECIMAL128)
                                        .multiply(new BigDecimal(100)),
                                2
                        )
                );
            } catch (Exception e) {
                queLivVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            }
            try {
                queLivVO.setProperty(
                        "ALIQIPI",
                        BigDecimalUtil.getRounded(
                                rsQueNota.getBigDecimal("VLRIPI")
                                        .divide(rsQueNota.getBigDecimal("BASEIPI"), MathContext.DECIMAL128)
                                        .multiply(new BigDecimal(100)),
                                2
                        )
                );
            } catch (Exception e) {
                queLivVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            }
            // Retained base is truncated to 4 decimals, not rounded.
            queLivVO.setProperty("BASERETENCAO", BigDecimalUtil.truncate(rsQueNota.getBigDecimal("BASESUBSTIT"), 4));
            queLivVO.setProperty("BASERETENCAOSEMRED", rsQueNota.getBigDecimal("BASESUBSTSEMRED"));
            queLivVO.setProperty("ICMSRETENCAO", rsQueNota.getBigDecimal("VLRSUBST"));
            queLivVO.setProperty("OBSERVACAO", this.buscaOBSNota(rsQueNota.getBigDecimal("NUNOTA")));

            // VLRCTB must already be set because the branches below read it back. Types 2 and 3
            // zero the ICMS base and move the whole value to exempt or other. Any other type keeps
            // the default "1".
            if ("2".equals(rsQueNota.getString("TIPICMS"))) {
                queLivVO.setProperty("BASEICMS", BigDecimal.ZERO);
                queLivVO.setProperty("VLRICMS", BigDecimal.ZERO);
                queLivVO.setProperty("TIPICMS", "2");
                queLivVO.setProperty("ISENTASICMS", queLivVO.asBigDecimal("VLRCTB"));
            } else if ("3".equals(rsQueNota.getString("TIPICMS"))) {
                queLivVO.setProperty("BASEICMS", BigDecimal.ZERO);
                queLivVO.setProperty("VLRICMS", BigDecimal.ZERO);
                queLivVO.setProperty("TIPICMS", "3");
                queLivVO.setProperty("OUTRASICMS", queLivVO.asBigDecimal("VLRCTB"));
            } else if ("4".equals(rsQueNota.getString("TIPICMS"))) {
                queLivVO.setProperty("TIPICMS", "2");
                if (booCompensaIPI) {
                    queLivVO.setProperty(
                            "ISENTASICMS",
                            queLivVO.asBigDecimal("VLRCTB")
                                    .subtract(queLivVO.asBigDecimal("BASEICMS"))
                                    .subtract(queLivVO.asBigDecimal("VLRIPI"))
                    );
                } else {
                    queLivVO.setProperty(
                            "ISENTASICMS",
                            queLivVO.asBigDecimal("VLRCTB")
                                    .subtract(queLivVO.asBigDecimal("BASEICMS"))
                    );
                }
            } else if ("5".equals(rsQueNota.getString("TIPICMS"))) {
                queLivVO.setProperty("TIPICMS", "3");
                if (booCompensaIPI) {
                    queLivVO.setProperty(
                            "OUTRASICMS",
                            queLivVO.asBigDecimal("VLRCTB")
                                    .subtract(queLivVO.asBigDecimal("BASEICMS"))
                                    .subtract(queLivVO.asBigDecimal("VLRIPI"))
                    );
                } else {
                    queLivVO.setProperty(
                            "OUTRASICMS",
                            queLivVO.asBigDecimal("VLRCTB")
                                    .subtract(queLivVO.asBigDecimal("BASEICMS"))
                    );
                }
            }

            this.queLivPostInstanceVO(queLivVO);
        }

    }

    /**
     * True only for an entry or both-sides book run over a transfer note that updates both books
     * and is itself an entry.
     */
    private boolean ehTransfAmbasEntrada() throws Exception {
        return ("E".equals(paramsTGFLIV.getORIGEM()) || "A".equals(paramsTGFLIV.getORIGEM()))
                && "T".equals(rsQueNota.getString("TIPMOV"))
                && "A".equals(rsQueNota.getString("ATUALLIVFIS"))
                && "E".equals(rsQueNota.getString("ENTSAI"));
    }

    private CabecalhoNotaVO buscaCabecalhoNota(BigDecimal nunota) throws Exception {
        return (CabecalhoNotaVO) entityFacade.findEntityByPrimaryKeyAsVO(
                "CabecalhoNota",
                nunota,
                CabecalhoNotaVO.class
        );
    }

    /**
     * Missing header or observation gives an empty string; otherwise the text is upper-cased.
     */
    private String buscaOBSNota(BigDecimal nunota) throws Exception {
        CabecalhoNotaVO cabVO = this.buscaCabecalhoNota(nunota);
        if (cabVO == null) {
            return "";
        }
        return cabVO.getOBSERVACAO() == null ? "" : cabVO.getOBSERVACAO().toUpperCase();
    }

    /**
     * Destination company wins over the company filter, which wins over the note's own CODEMP.
     * Zero means unset; compareTo also treats 0.00 as unset.
     */
    private BigDecimal getEmpresa() throws Exception {
        if (BigDecimal.ZERO.compareTo(fIntCodEmpDest) != 0) {
            return this.fIntCodEmpDest;
        }

        if (BigDecimal.ZERO.compareTo(fIntCodEmp) != 0) {
            return this.fIntCodEmp;
        }

        return rsQueNota.getBigDecimal("CODEMP");
    }

    /**
     * With booCodTribEmp, a missing company or any blank tax-code column aborts generation.
     * Without it, the result may be null.
     */
    private DynamicVO abreEmpresa(BigDecimal codEmp, boolean booCodTribEmp) throws Exception {
        DynamicVO vo = this.getEmpresaVO(codEmp);

        if (booCodTribEmp && (
                (vo == null)
                        || (null == vo.getProperty("CODTRIB20RED"))
                        || (null == vo.getProperty("CODTRIB30"))
                        || (null == vo.getProperty("CODTRIB40ISENT"))
                        || (null == vo.getProperty("CODTRIB41NAOTRIB"))
                        || (null == vo.getProperty("CODTRIB50SUSP"))
                        || (null == vo.getProperty("CODTRIB51DIF"))
                        || (null == vo.getProperty("CODTRIB60STANT"))
                        || (null == vo.getProperty("CODTRIB70REDST"))
                        || (null == vo.getProperty("CODTRIB90OUT"))
                        || (null == vo.getProperty("IPINAOINCID"))
                        || (null == vo.getProperty("STINCLUSA"))

        )) {
            throw new Exception("Tratamento por cód.trib.imconpleto, corrija em Preferências/Empresa.");
        }

        return vo;
    }

    /**
     * A missing company is stored as null, which reads back as a miss, so it is fetched again on
     * every call.
     */
    private DynamicVO getEmpresaVO(BigDecimal codEmp) throws Exception {
        DynamicVO empresaVO = cacheEmpresa.get(codEmp);
        if (empresaVO != null) {
            return empresaVO;
        } else {
            empresaVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO(
                    "EmpresaFinanceiro",
                    codEmp);
            cacheEmpresa.put(codEmp, empresaVO);
        }
        return empresaVO;
    }

    /**
     * Zero unless retained taxes are considered and the note flags INSS as retained.
     */
    private BigDecimal getFunruralOuINSSRetido(ResultSetDecorator rsQueNota) throws Exception {
        BigDecimal result = BigDecimal.ZERO;
        if (booConsideraImpRetido && "S".equals(rsQueNota.getString("INSSRETIDO"))) {
            result = rsQueNota.getBigDecimal("VLRINSS");
        }

        return result;
    }

    /**
     * A null key is looked up as zero. Misses are cached as false and leave
     * currentFiscalOperacaoVO on a clone of the default, so edits never reach the default. A hit
     * shares the cached instance itself. Only FinderException counts as not found; other errors
     * propagate.
     */
    private boolean find_CFO(BigDecimal key) throws Exception {
        if (key == null) {
            key = BigDecimal.ZERO;
        }
        Object cache = cacheFiscalOperacaoVO.get(key);
        if (cache != null) {
            if (cache instanceof DynamicVO) {
                currentFiscalOperacaoVO = (DynamicVO) cache;
                return true;
            }
            currentFiscalOperacaoVO = defaultFiscalOperacaoVO.buildClone();
            return false;
        }

        DynamicVO vo = null;

        try {
            vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
                    SnkDynamicEntityNames.CLASSIFICACAO_FISCAL_OPERACAO,
                    key
            );
        } catch (FinderException ignored) {
        }

        if (vo != null) {
            cacheFiscalOperacaoVO.put(key, vo);
            currentFiscalOperacaoVO = vo;
            return true;
        } else {
            currentFiscalOperacaoVO = defaultFiscalOperacaoVO.buildClone();
            cacheFiscalOperacaoVO.put(key, false);
            return false;
        }
    }

    private void limparTransferencias() {
        queNota.removeSQLBlock("TRANSFERENCIAS");
    }

    /**
     * The partner UF is "EX" unless its country equals the company's; a null partner country
     * compares as zero, and a null company country keeps "EX". beanUF is left holding the
     * partner's UF.
     */
    private void leUF(BigDecimal codUFEmp, BigDecimal codUFParc) throws Exception {
        codPaisEmp = BigDecimal.ZERO;
        UFEmp = "";

        beanUF = getUF(codUFEmp);

        if (beanUF != null) {
            codPaisEmp = beanUF.getCODPAIS();
            UFEmp = beanUF.getUF();
        }
        UFPar = "EX";
        beanUF = getUF(codUFParc);

        if (beanUF != null
                && (codPaisEmp != null)
                && (codPaisEmp.compareTo(BigDecimalUtil.getValueOrZero(beanUF.getCODPAIS())) == 0)
        ) {
            UFPar = beanUF.getUF();
        }
    }

    /**
     * Aborts if any note in the range is still awaiting an NF-e response, naming the first one
     * found. The result set is closed either way.
     */
    private void valida_status_NFE(Timestamp dtIni, Timestamp dtFim, boolean booTransf, boolean booGerarProducaoLE, BigDecimal nuNota)
            throws Exception {
        ResultSet rs_notas = validarNotas(dtIni, dtFim, booTransf, booGerarProducaoLE, nuNota);
        try {
            if (rs_notas.next()) {
                throw new Exception(
                        "Geração interrompida porque existem notas nesse período com situação \"ENVIADA\", \"AGUARDANDO AUTORIZAÇÃO\" ou \"PENDENTE DE RETORNO\". " +
                                "Por exemplo, a nota com número único " +
                                rs_notas.getBigDecimal("NUNOTA") + "."
                );
            }
        } finally {
            rs_notas.close();
        }
    }

    /**
     * Binds the same parameters as abrirNotas; the two must be kept in step or validation checks a
     * different set of notes than generation reads.
     */
    private ResultSet validarNotas(Timestamp dtIni, Timestamp dtFim, boolean booTransf, boolean booGerarProducaoLE, BigDecimal nuNota)
            throws Exception {
        queNotaValidaNFE.setNamedParameter("DTINI", new Date(dtIni.getTime()));
        queNotaValidaNFE.setNamedParameter("DTFIM",
                new Date(XBase.addDayDateTime(XBase.trunc(dtFim), 1).getTime())
        );
        queNotaValidaNFE.setNamedParameter("ENTRADA", strEntrada);
        queNotaValidaNFE.setNamedParameter("SAIDA", strSaida);
        // Without transfers both transfer parameters are bound as null.
        if (booTransf) {
            queNotaValidaNFE.setNamedParameter("AMBAS_TRANSF_ENT", strTransfEnt);
            queNotaValidaNFE.setNamedParameter("AMBAS_TRANSF_SAI", strTransfSai);
        } else {
            queNotaValidaNFE.setNamedParameter("AMBAS_TRANSF_ENT", null);
            queNotaValidaNFE.setNamedParameter("AMBAS_TRANSF_SAI", null);
        }
        queNotaValidaNFE.setNamedParameter("NUNOTA", nuNota);
        // "*" takes every production value, "F" limits it.
        if (booGerarProducaoLE) {
            queNotaValidaNFE.setNamedParameter("PRODUCAO", "*");
        } else {
            queNotaValidaNFE.setNamedParameter("PRODUCAO", "F");
        }
        return queNotaValidaNFE.executeQuery();
    }

    /**
     * The status placeholders are rewritten in queNota's SQL buffer itself, so this must happen
     * before executeQuery.
     */
    private ResultSetDecorator abrirNotas(Timestamp dtIni, Timestamp dtFim, boolean booTransf, boolean booGerarProducaoLE, BigDecimal nuNota)
            throws Exception {
        StringUtils.replaceString(
                "/* TROCAR STATUSNFE */",
                ComercialUtils.getSqlNfeCompleto(),
                queNota.getSqlBuf(),
                true
        );

        StringUtils.replaceString(
                "/* TROCAR STATUSCTE */",
                ComercialUtils.getSqlCteCompleto(),
                queNota.getSqlBuf(),
                true
        );

        queNota.setNamedParameter("DTINI", new Date(dtIni.getTime()));
        // Upper bound is midnight after dtFim's day, so a dtFim of 14:30 on the 31st still covers
        // the whole 31st.
        queNota.setNamedParameter("DTFIM", new Date(XBase.addDayDateTime(XBase.trunc(dtFim), 1).getTime()));
        queNota.setNamedParameter("ENTRADA", strEntrada);
        queNota.setNamedParameter("SAIDA", strSaida);
        if (booTransf) {
            queNota.setNamedParameter("AMBAS_TRANSF_ENT", strTransfEnt);
            queNota.setNamedParameter("AMBAS_TRANSF_SAI", strTransfSai);
        } else {
            queNota.setNamedParameter("AMBAS_TRANSF_ENT", null);
            queNota.setNamedParameter("AMBAS_TRANSF_SAI", null);
        }
        queNota.setNamedParameter("NUNOTA", nuNota);
        if (booGerarProducaoLE) {
            queNota.setNamedParameter("PRODUCAO", "*");
        } else {
            queNota.setNamedParameter("PRODUCAO", "F");
        }
        return new ResultSetDecorator(queNota.executeQuery());
    }
}
