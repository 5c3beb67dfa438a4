package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableDouble;

/**
 * Posts fiscal book rows for a note and works out ratios between the note header totals and the
 * sums of its items. The ratio fields are rewritten on every calcularIndices call.
 */
public class LivDGerService {

    private final boolean booJC;
    private final boolean booGarantidoIntegral;
    EntityFacade entityFacade;
    private NativeSqlDecorator queIte = null;
    private NativeSqlDecorator queItensSubstCont;
    ResultSetDecorator rsQueIte = null;
    ResultSetDecorator rsQueNota = null;
    private boolean booAliqFretePropria;
    private boolean booIncluirMP;
    private boolean fbooIndTotalComIPI;
    private int cont9999;
    private int intSeq;
    private Double indTotalServ;
    private Double indBaseIpi;
    private Double indVlrIpi;
    private Double indTotalCalculado;
    private Double indBaseICMSCalculado;
    private Double indVlrICMSCalculado;
    private Double indBaseSubstCalculado;
    private Double indVlrSubstCalculado;
    private Double indBaseSubstSemRedCalculado;
    private final EstBibService estBib;
    private ImpostosHelpper impostoHelper = null;
    Map<BigDecimal, Boolean> cacheSubsComPauta = new HashMap<>();

    private void incluirRegistroFrete(int qtdItem) throws Exception {
        DynamicVO queLivVO = incluiNota();
        if (queLivVO != null) {
            // With a single item, that item's CFOP is used. Otherwise the header is loaded through
            // ImpostosHelpper to get one CFOP for the whole note.
            if (qtdItem == 1) {
                queLivVO.setProperty("CODCFO", rsQueIte.getBigDecimal("CODCFO"));
            } else {
                if (impostoHelper != null) {
                    impostoHelper = null;
                }
                impostoHelper = new ImpostosHelpper();
                DynamicVO cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { queLivVO.asBigDecimal("NUNOTA") });
                impostoHelper.carregarNota(cabVO);
                queLivVO.setProperty("CODCFO", new BigDecimal(impostoHelper.getCFONota()));
            }

            queLivVO.setProperty("VLRCTB", rsQueNota.getBigDecimal("VLRFRETE"));
            // A zero freight ICMS base is treated as exempt too, so the rate division in the taxed
            // branch never sees a zero base from this column.
            if ("2".equals(rsQueNota.getString("TIPICMS")) || rsQueNota.getDouble("BASEICMSFRETE") == 0.0) {
                queLivVO.setProperty("TIPICMS", "2");
                queLivVO.setProperty("ISENTASICMS", rsQueNota.getBigDecimal("VLRFRETE"));
            } else {
                if ("3".equals(rsQueNota.getString("TIPICMS"))) {
                    queLivVO.setProperty("TIPICMS", "3");
                    queLivVO.setProperty("OUTRASICMS", rsQueNota.getBigDecimal("VLRFRETE"));
                } else {
                    queLivVO.setProperty("TIPICMS", "1");
                    queLivVO.setProperty("BASEICMS", rsQueNota.getBigDecimal("BASEICMSFRETE"));
                    queLivVO.setProperty("VLRICMS", rsQueNota.getBigDecimal("ICMSFRETE"));
                    try {
                        // The rate is rebuilt as ICMSFRETE / BASEICMSFRETE * 100 and snapped to a
                        // usual rate, e.g. 12.00 / 100.00 gives 12.0, then 12. Any failure here,
                        // such as a null amount, stores a zero rate instead of aborting the row.
                        queLivVO.setProperty("ALIQICMS", new BigDecimal(this.aliqICMS(rsQueNota.getBigDecimal("ICMSFRETE").divide(rsQueNota.getBigDecimal("BASEICMSFRETE"), 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).doubleValue())));
                    } catch (Exception e) {
                        queLivVO.setProperty("ALIQICMS", BigDecimal.ZERO);
                    }

                    // The untaxed part of the freight goes to "others" for TIPICMS 5 and to
                    // "exempt" otherwise, e.g. freight 100 with base 80 puts 20 there.
                    if ("5".equals(rsQueNota.getString("TIPICMS"))) {
                        queLivVO.setProperty("OUTRASICMS", queLivVO.asBigDecimal("VLRCTB").subtract(queLivVO.asBigDecimal("BASEICMS")));
                    } else {
                        queLivVO.setProperty("ISENTASICMS", queLivVO.asBigDecimal("VLRCTB").subtract(queLivVO.asBigDecimal("BASEICMS")));
                    }
                }
            }

            // The sequence advances only when the row was actually posted.
            if (this.postLiv(queLivVO)) {
                ++this.intSeq;
            }
        }

    }

    private boolean postLiv(DynamicVO queLivInsertingVO) throws Exception {
        // A row is posted only when NUMNOTA is set and at least one amount reads non-zero through
        // asInt, or the CFOP is one of the listed codes. Those CFOPs are posted even with all
        // amounts zero.
        if (queLivInsertingVO.getProperty("NUMNOTA") != null && (queLivInsertingVO.asInt("BASEICMS") != 0
                || queLivInsertingVO.asInt("VLRICMS") != 0 || queLivInsertingVO.asInt("VLRCTB") != 0
                || queLivInsertingVO.asInt("ISENTASICMS") != 0 || queLivInsertingVO.asInt("OUTRASICMS") != 0
                || queLivInsertingVO.asInt("CODCFO") == 1910 || queLivInsertingVO.asInt("CODCFO") == 1949
                || queLivInsertingVO.asInt("CODCFO") == 2910 || queLivInsertingVO.asInt("CODCFO") == 2949
                || queLivInsertingVO.asInt("CODCFO") == 5910 || queLivInsertingVO.asInt("CODCFO") == 6910)) {
            if ("E".equals(queLivInsertingVO.getProperty("ORIGEM"))) {
                this.incluirObservacao(queLivInsertingVO, rsQueNota);
            }
            // Rows with sequence 9999 are counted separately in cont9999.
            if (queLivInsertingVO.asInt("SEQUENCIA") == 9999) {
                ++this.cont9999;
            }
            queLivPostInstanceVO(queLivInsertingVO);
            return true;
        }
        return false;
    }

    // Aproxima a aliquota calculada para a aliquota de ICMS usual mais proxima
    private long aliqICMS(double value) throws Exception {
        long result;
        // Bands: [6,10] gives 7, [11,15] gives 12, (15,17.5] gives 17, (17.5,18.9) gives 18,
        // [18.9,19.9) gives 19 and [19.9,20.9) gives 20. Values in the gaps, such as 10.4, fall
        // through to ordinary rounding (10).
        if (!(value >= 6.0) || !(value <= 10.0)) {
            if (!(value >= 11.0) || !(value <= 15.0)) {
                if (!(value > 15.0) || !(value <= 17.5)) {
                    if (!(value > 17.5) || !(value < 18.9)) {
                        if (!(value >= 18.9) || !(value < 19.9)) {
                            if (value >= 19.9 && value < 20.9) {
                                result = 20L;
                            } else {
                                result = Math.round(value);
                            }
                        } else {
                            result = 19L;
                        }
                    } else {
                        result = 18L;
                    }
                } else {
                    result = 17L;
                }
            } else {
                result = 12L;
            }
        } else {
            result = 7L;
        }

        return result;
    }

    /**
     * Ratio fields are note header amount / sum of item amounts, so item values can be scaled to
     * match the header. booTirouST reports whether any ST value was taken out of the product
     * total.
     */
    private void calcularIndices(ResultSetDecorator rsQueNota, boolean booTirarISS, boolean booOutrosImpostos, MutableDouble vlrNota, MutableBoolean booTirouST, boolean despesasEmbutidas) throws Exception {
        booTirouST.setValue(false);
        BigDecimal curTotal = BigDecimal.ZERO;
        BigDecimal curTotalServ = BigDecimal.ZERO;
        BigDecimal curBaseICMS = BigDecimal.ZERO;
        BigDecimal curVlrICMS = BigDecimal.ZERO;
        BigDecimal curBaseSubst = BigDecimal.ZERO;
        BigDecimal curVlrSubst = BigDecimal.ZERO;
        BigDecimal curBaseSubstSemRed = BigDecimal.ZERO;
        BigDecimal curBaseIpi = BigDecimal.ZERO;
        BigDecimal curVlrIpi = BigDecimal.ZERO;
        this.fbooIndTotalComIPI = true;
        // When ISS is to be left out, the items are re-queried with USOPROD "*" so services take
        // part in the totals. Otherwise the open cursor is rewound.
        if (booTirarISS) {
            JdbcUtils.closeResultSet(this.rsQueIte);
            this.queIte.setNamedParameter("USOPROD", "*");
            this.rsQueIte = new ResultSetDecorator(this.queIte.executeQuery());
        } else {
            this.rsQueIte.beforeFirst();
        }

        while(this.rsQueIte.next()) {
            // Service items (USOPROD "S") are summed apart so their discount can be applied only
            // to them.
            if ("S".equals(this.rsQueIte.getString("USOPROD"))) {
                curTotalServ = curTotalServ.add(this.rsQueIte.getBigDecimal("VLRNOTA"));
            } else {
                curTotal = curTotal.add(this.rsQueIte.getBigDecimal("VLRNOTA"));
            }

            if (this.rsQueIte.getDouble("VLRSUBST") > 0.0) {
                // ST comes out of the product total when the note does not add ST, or when it is a
                // guaranteed item on a note that does.
                if (booGarantidoIntegral && this.rsQueIte.getInt("CODOBSPADRAO") == this.estBib.getFCodObsGarantido() && "S".equals(rsQueNota.getString("SOMASUBST"))) {
                    curTotal = curTotal.subtract(this.rsQueIte.getBigDecimal("VLRSUBST"));
                    booTirouST.setValue(true);
                } else if ("N".equals(rsQueNota.getString("SOMASUBST"))) {
                    curTotal = curTotal.subtract(this.rsQueIte.getBigDecimal("VLRSUBST"));
                    booTirouST.setValue(true);
                }
            }

            curBaseICMS = curBaseICMS.add(this.rsQueIte.getBigDecimal("BASEICMS"));
            curVlrICMS = curVlrICMS.add(this.rsQueIte.getBigDecimal("VLRICMS"));
            curBaseIpi = curBaseIpi.add(this.rsQueIte.getBigDecimal("BASEIPI"));
            curVlrIpi = curVlrIpi.add(this.rsQueIte.getBigDecimal("VLRIPI"));
            // Guaranteed items stay out of the ST sums, so the ST ratios only cover the other
            // items.
            if (!booGarantidoIntegral || this.rsQueIte.getInt("CODOBSPADRAO") != this.estBib.getFCodObsGarantido()) {
                curBaseSubst = curBaseSubst.add(this.rsQueIte.getBigDecimal("BASESUBSTIT"));
                curVlrSubst = curVlrSubst.add(this.rsQueIte.getBigDecimal("VLRSUBST"));
                curBaseSubstSemRed = curBaseSubstSemRed.add(this.rsQueIte.getBigDecimal("BASESUBSTSEMRED"));
            }
        }

        if (curTotalServ.compareTo(BigDecimal.ZERO) == 0) {
            this.indTotalServ = 0.0;
        } else {
            // For example, services of 200 with a service discount of 20 give 0.9, so curTotalServ
            // becomes 180.
            this.indTotalServ = 1.0 - rsQueNota.getBigDecimal("VLRDESCSERV").doubleValue() / curTotalServ.doubleValue();
        }

        curTotalServ = new BigDecimal(curTotalServ.doubleValue() * this.indTotalServ);
        BigDecimal curVlrNota;
        // For exits with booIncluirMP the note value is rebuilt from the item totals. Only this
        // branch writes vlrNota, and it does so before own-rate freight is removed.
        if (this.booIncluirMP && !"E".equals(rsQueNota.getString("ENTSAI"))) {
            curVlrNota = curTotal.add(curTotalServ).add(rsQueNota.getBigDecimal("VLRSEG")).add(rsQueNota.getBigDecimal("VLRDESTAQUE")).subtract(rsQueNota.getBigDecimal("VLRDESCSERV")).add(rsQueNota.getBigDecimal("VLRJURO")).subtract(rsQueNota.getBigDecimal("VLRDESCTOT"));
            if ("S".equals(rsQueNota.getString("TIPFRETE"))) {
                curVlrNota = curVlrNota.add(rsQueNota.getBigDecimal("VLRFRETE"));
            }

            vlrNota.setValue(curVlrNota.doubleValue());
            if (this.booAliqFretePropria && "S".equals(rsQueNota.getString("TIPFRETE"))) {
                curVlrNota = curVlrNota.subtract(rsQueNota.getBigDecimal("VLRFRETE"));
            }
        } else {
            curVlrNota = rsQueNota.getBigDecimal("VLRNOTA");
            if (booOutrosImpostos) {
                curVlrNota = curVlrNota.subtract(rsQueNota.getBigDecimal("VLROUTROSIMP"));
            }

            // Retained ISS and IRF are added back so the value matches the gross item amounts.
            if ("S".equals(rsQueNota.getString("ISSRETIDO"))) {
                curVlrNota = curVlrNota.add(rsQueNota.getBigDecimal("VLRISS"));
            }

            curVlrNota = curVlrNota.add(rsQueNota.getBigDecimal("VLRIRF"));
            if (this.booAliqFretePropria && "S".equals(rsQueNota.getString("TIPFRETE"))) {
                curVlrNota = curVlrNota.subtract(rsQueNota.getBigDecimal("VLRFRETE"));
            } else if (despesasEmbutidas) {
                curVlrNota = curVlrNota.subtract(rsQueNota.getBigDecimal("VLRFRETE"));
            }

            if (despesasEmbutidas) {
                curVlrNota = curVlrNota.subtract(rsQueNota.getBigDecimal("VLRDESTAQUE"));
            }
        }

        BigDecimal curBaseICMSNota = rsQueNota.getBigDecimal("BASEICMS");
        BigDecimal curVlrICMSNota = rsQueNota.getBigDecimal("VLRICMS");
        // With its own freight rate, freight ICMS is posted on its own row, so it is taken out of
        // the note base and value.
        if (this.booAliqFretePropria) {
            curBaseICMSNota = curBaseICMSNota.subtract(rsQueNota.getBigDecimal("BASEICMSFRETE"));
            curVlrICMSNota = curVlrICMSNota.subtract(rsQueNota.getBigDecimal("ICMSFRETE"));
        }

        // A zero product total gives a ratio of 0 and avoids a division by zero.
        if (BigDecimalUtil.getRounded(curTotal, 2).doubleValue() == 0.0) {
            this.indTotalCalculado = 0.0;
        } else if ("N".equals(rsQueNota.getString("IPIINCICMS")) && curVlrIpi.compareTo(rsQueNota.getBigDecimal("VLRIPI")) == 0 && curVlrNota.compareTo(curVlrIpi) != 0) {
            if (BigDecimalUtil.getRounded(curTotal, 2).doubleValue() - curVlrIpi.doubleValue() == 0.0) {
                this.indTotalCalculado = 0.0;
            } else {
                this.indTotalCalculado = (curVlrNota.doubleValue() - curVlrIpi.doubleValue() + this.getFunruralOuINSSRetido(rsQueNota).doubleValue() - curTotalServ.doubleValue()) / (BigDecimalUtil.getRounded(curTotal, 2).doubleValue() - curVlrIpi.doubleValue());
            }

            this.fbooIndTotalComIPI = false;
        } else {
            // For example, products of 1000 and a note value of 950 with no services or Funrural
            // give 0.95.
            this.indTotalCalculado = (curVlrNota.doubleValue() + this.getFunruralOuINSSRetido(rsQueNota).doubleValue() - curTotalServ.doubleValue()) / BigDecimalUtil.getRounded(curTotal, 2).doubleValue();
        }

        // If no item has an ICMS base, the base ratio defaults to 1, while the value ratio below
        // defaults to 0.
        if (BigDecimalUtil.getRounded(curBaseICMS, 2).doubleValue() == 0.0) {
            this.indBaseICMSCalculado = 1.0;
        } else {
            this.indBaseICMSCalculado = curBaseICMSNota.doubleValue() / BigDecimalUtil.getRounded(curBaseICMS, 2).doubleValue();
        }

        if (BigDecimalUtil.getRounded(curVlrICMS, 2).doubleValue() == 0.0) {
            this.indVlrICMSCalculado = 0.0;
        } else {
            this.indVlrICMSCalculado = curVlrICMSNota.doubleValue() / BigDecimalUtil.getRounded(curVlrICMS, 2).doubleValue();
        }

        // When the ST is priced by pauta, item ST is kept as is (ratio 1). Guaranteed-integral
        // setups also keep ratio 1 when the item ST sums are zero.
        if (curBaseSubst.compareTo(BigDecimal.ZERO) != 0 && curVlrSubst.compareTo(BigDecimal.ZERO) != 0) {
            if (this.temSubstComPauta(rsQueNota)) {
                this.indBaseSubstCalculado = 1.0;
                this.indVlrSubstCalculado = 1.0;
            } else {
                this.indBaseSubstCalculado = rsQueNota.getBigDecimal("BASESUBSTIT").doubleValue() / curBaseSubst.doubleValue();
                this.indVlrSubstCalculado = rsQueNota.getBigDecimal("VLRSUBST").doubleValue() / curVlrSubst.doubleValue();
            }
        } else if (booGarantidoIntegral) {
            this.indBaseSubstCalculado = 1.0;
            this.indVlrSubstCalculado = 1.0;
        } else {
            this.indBaseSubstCalculado = 0.0;
            this.indVlrSubstCalculado = 0.0;
        }

        if (curBaseSubstSemRed.compareTo(BigDecimal.ZERO) == 0) {
            this.indBaseSubstSemRedCalculado = 0.0;
        } else if (this.temSubstComPauta(rsQueNota)) {
            this.indBaseSubstSemRedCalculado = 1.0;
        } else {
            this.indBaseSubstSemRedCalculado = rsQueNota.getBigDecimal("BASESUBSTSEMRED").doubleValue() / curBaseSubstSemRed.doubleValue();
        }

        // An IPI ratio other than 1 is used only when the item sum is non-zero and differs from
        // the header.
        if (curBaseIpi.compareTo(BigDecimal.ZERO) != 0 && rsQueNota.getBigDecimal("BASEIPI").compareTo(curBaseIpi) != 0) {
            this.indBaseIpi = rsQueNota.getBigDecimal("BASEIPI").doubleValue() / curBaseIpi.doubleValue();
        } else {
            this.indBaseIpi = 1.0;
        }

        if (curVlrIpi.compareTo(BigDecimal.ZERO) != 0 && rsQueNota.getBigDecimal("VLRIPI").compareTo(curVlrIpi) != 0) {
            this.indVlrIpi = rsQueNota.getBigDecimal("VLRIPI").doubleValue() / curVlrIpi.doubleValue();
        } else {
            this.indVlrIpi = 1.0;
        }

        // The cursor is left holding only service items (USOPROD "S"), and their discounted total
        // is taken off vlrNota.
        if (booTirarISS) {
            JdbcUtils.closeResultSet(this.rsQueIte);
            this.queIte.setNamedParameter("USOPROD", "S");
            this.rsQueIte = new ResultSetDecorator(this.queIte.executeQuery());
            vlrNota.setValue(vlrNota.doubleValue() - curTotalServ.doubleValue());
        } else {
            this.rsQueIte.beforeFirst();
        }

    }

    private boolean temSubstComPauta(ResultSetDecorator rsQueNota) throws Exception {
        // Only sales and returns without embedded ST are checked. All other notes return false
        // without a query.
        if (!this.estBib.getFSTEmbut() && ("V".equals(rsQueNota.getString("TIPMOV")) || "D".equals(rsQueNota.getString("TIPMOV")))) {
            BigDecimal nunota = this.rsQueIte.getBigDecimal("NUNOTA");
            Boolean result = this.cacheSubsComPauta.get(nunota);
            if (result != null) {
                return result;
            } else {
                ResultSet rsQueItensSubstCont = null;

                Boolean temPauta;
                try {
                    this.queItensSubstCont.setNamedParameter("NUNOTA", nunota);
                    // The filters are copied from queIte, so while calcularIndices runs, USOPROD
                    // is still "*" when ISS is being left out.
                    this.queItensSubstCont.setNamedParameter("FSTEMBUT", this.queIte.getNamedParameter("FSTEMBUT"));
                    this.queItensSubstCont.setNamedParameter("TEMKIT", this.queIte.getNamedParameter("TEMKIT"));
                    this.queItensSubstCont.setNamedParameter("USOPROD", this.queIte.getNamedParameter("USOPROD"));
                    this.queItensSubstCont.setNamedParameter("GERARPRODPAI", this.queIte.getNamedParameter("GERARPRODPAI"));
                    rsQueItensSubstCont = this.queItensSubstCont.executeQuery();
                    // An empty result returns false without caching, so the query runs again on
                    // the next call for the same note.
                    if (rsQueItensSubstCont == null || !rsQueItensSubstCont.next()) {
                        temPauta = false;
                        return temPauta;
                    }

                    result = rsQueItensSubstCont.getBigDecimal("QTD").intValue() > 0;
                    this.cacheSubsComPauta.put(nunota, result);
                    temPauta = result;
                } finally {
                    JdbcUtils.closeResultSet(rsQueItensSubstCont);
                }

                return temPauta;
            }
        } else {
            return false;
        }
    }

    private void incluirObservacao(DynamicVO queLivInsertingVO, ResultSetDecorator rsQueNota) throws Exception {
        BigDecimal mil = BigDecimal.valueOf(1000L);
        long codCFO = Long.parseLong(queLivInsertingVO.getProperty("CODCFO").toString());
        // This applies only without booJC. It matches a CFOP below 1000 with "99" from
        // StringUtils.copy at 2, or above 1000 with "949" at 2. A CFOP of exactly 1000 never
        // matches.
        if (!booJC && (mil.compareTo(BigDecimal.valueOf(codCFO)) > 0 && "99".equals(StringUtils.copy(Long.valueOf(codCFO), 2, 2)) || mil.compareTo(BigDecimal.valueOf(codCFO)) < 0 && "949".equals(StringUtils.copy(BigDecimal.valueOf(codCFO), 2, 3)))) {
            String curObservacao = queLivInsertingVO.asString("OBSERVACAO");
            // The operation description is appended only once. "; " is added only when an
            // observation is already present.
            if (!curObservacao.contains(rsQueNota.getString("DESCROPER"))) {
                queLivInsertingVO.setProperty("OBSERVACAO", queLivInsertingVO.asString("OBSERVACAO") + (queLivInsertingVO.asString("OBSERVACAO").trim().length() == 0 ? "" : "; ") + rsQueNota.getString("DESCROPER"));
            }
        }

    }

}
