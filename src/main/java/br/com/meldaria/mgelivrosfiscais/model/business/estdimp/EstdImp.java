/*
 * Works out ISS and ICMS tax treatment for fiscal book records. The constructor fills an in-memory
 * tributação table with four rows. getTributacaoISS then reads the company, service product,
 * partner and city ISS rate entities through the EntityFacade, and leaves its answer in the public
 * fields rather than returning it, so callers read aliquota, codTrib and the rest right after each
 * call. ehIssRetido decides retention from partner and per-company settings.
 * getSituacaoTributariaICMS classifies one result-set row, using a lazily created
 * ImpostoProdutoEmpresaService for per-company product flags.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.estdimp;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdpge.ImpostoProdutoEmpresaService;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoSituacaoTributaria;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;

public class EstdImp {
    /**
     * Stays null until getImpostosProdutoEmpresa first needs it; that call creates it and reuses
     * it afterwards.
     */
    private ImpostoProdutoEmpresaService dmImpostosProdutoEmpresa = null;
    /**
     * Tax code written to codTrib when ISS is retained; it equals the code of the "Tributado com
     * ISS retido" table row.
     */
    private static final BigDecimal ISS_RETIDO = BigDecimal.ONE;
    /**
     * A per-company RETEMISS holding this value defers to the partner's own RETEMISS flag.
     */
    private static final String VERIFICAR_RETEM_ISS_PARCEIRO = "Z";
    BasDTSIService basService;
    /**
     * Filled once by the constructor; row order matters because locateByTributacao returns the
     * first match.
     */
    private List<TabTributacaoISS> tabTributacaoISS;
    private JdbcWrapper jdbc;
    EntityFacade entityFacade;

    /**
     * Results of the last getTributacaoISS call.
     */
    public BigDecimal aliquota, percDeducao, codTrib, codLst;
    public String codTribMunISS, tipoDeducao;

    public EstdImp(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
        this.jdbc = jdbc;
        this.entityFacade = entityFacade;
        this.basService = new BasDTSIService(this.jdbc, this.entityFacade);
        this.tabTributacaoISS = new ArrayList<>();
        // Must run before any getTributacaoISS call: with an empty table every lookup returns null
        // and the call throws.
        this.tabTributacaoISSAfterOpen();
    }
    /**
     * Leaves its results in the fields above. Throws if the company's tributação is not in the
     * table, the service product is missing, or the city has no ISS rate row.
     */
    public void getTributacaoISS(BigDecimal codEmp, BigDecimal codParc,
                                                     BigDecimal codCid, BigDecimal codServ, boolean booCompra) throws Exception {

        boolean booISSretido;
        DynamicVO queISSEmpCidVO;
        queISSEmpCidVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
        TabTributacaoISS tabTributacaoISS = locateByTributacao(queISSEmpCidVO.asString("EmpresaFinanceiro.CALCISS"));

        if (tabTributacaoISS == null) {
            throw new Exception("Tributação para cálculo de ISS não encontrada para a empresa.");
        }

        // The outputs are reset only after the table check passes, so a throw at that check leaves
        // the previous call's values in place.
        codTribMunISS = "";
        tipoDeducao = "";
        percDeducao = BigDecimal.ZERO;
        codLst = new BigDecimal(-1);

        // When the company does not calculate ISS, the code comes straight from the table and the
        // rate is zero: CALCISS "I" gives 6 and "N" gives 7.
        if (!"S".equals(queISSEmpCidVO.asString("EmpresaFinanceiro.CALCISS"))) {
            codTrib = tabTributacaoISS.getCodTrib();
            aliquota = BigDecimal.ZERO;
        } else {
            // Only products with USOPROD "S" count as services; if several match, the first one is
            // used.
            FinderWrapper finder_prod = new FinderWrapper("Produto", " CODPROD = ?  AND USOPROD = 'S'");
            finder_prod.setFinderArguments(new Object[]{codServ});
            Collection<?> lqueServicoVO = entityFacade.findByDynamicFinderAsVO(finder_prod);
            DynamicVO queServico;

            if (lqueServicoVO == null || lqueServicoVO.size() <= 0) {
                throw new Exception("Tributação para cálculo de ISS não encontrada para o serviço.");
            }

            queServico = (DynamicVO) lqueServicoVO.iterator().next();

            // A service without TEMISS "S" gets the company's table code, which is 0 for CALCISS
            // "S", and a zero rate.
            if (!"S".equals(queServico.asString("TEMISS"))) {
                codTrib = tabTributacaoISS.getCodTrib();
                aliquota = BigDecimal.ZERO;
            } else {
                BigDecimal intCidOrig;
                ParceiroVO queISSParcCidVO = (ParceiroVO) this.entityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
                booISSretido = ehIssRetido(queISSParcCidVO, queISSEmpCidVO);

                // A nonzero city passed in always wins. Otherwise the company's city is used for a
                // purchase with ISS retained or a sale without it, and the partner's city in the
                // other two cases.
                if (codCid.compareTo(BigDecimal.ZERO) != 0) {
                    intCidOrig = codCid;
                } else if (booCompra) {
                    if (booISSretido) {
                        intCidOrig = queISSEmpCidVO.asBigDecimal("CODCID");
                    } else {
                        intCidOrig = queISSParcCidVO.getCODCID();
                    }
                } else {
                    if (booISSretido) {
                        intCidOrig = queISSParcCidVO.getCODCID();
                    } else {
                        intCidOrig = queISSEmpCidVO.asBigDecimal("CODCID");
                    }
                }

                // A zero in CODPROD or CODEMP acts as a wildcard, and sorting both descending puts
                // the most specific row first. For example, a row for product 12 and company 3
                // precedes a product-12 row with company 0, which precedes the all-zero row.
                FinderWrapper finder_iss = new FinderWrapper("AliquotaISS", "CODCID = ?  AND ( CODPROD = ? OR CODPROD = 0 )  AND ( CODEMP = ? OR CODEMP = 0 )");
                finder_iss.setFinderArguments(new Object[]{intCidOrig, codServ, codEmp});
                finder_iss.setOrderBy("CODPROD DESC, CODEMP DESC");
                Collection<?> lqueISSvo = this.entityFacade.findByDynamicFinderAsVO(finder_iss);

                // A null result and an empty result raise the same error, naming the city and the
                // service.
                if (lqueISSvo == null) {
                    throw new Exception("Não encontrado alíquota para esta Cidade/Serviço. \n" +
                            "Cidade.: " + intCidOrig + " \nServiço: " + codServ + " ");
                } else if (lqueISSvo.size() <= 0) {
                    throw new Exception("Não encontrado alíquota para esta Cidade/Serviço. \n" +
                            "Cidade.: " + intCidOrig + " \nServiço: " + codServ + " ");
                }

                DynamicVO queISS = (DynamicVO) lqueISSvo.iterator().next();

                // Retention overrides the rate row's CODTRIBISS with code 1.
                if (booISSretido) {
                    codTrib = EstdImp.ISS_RETIDO;
                } else {
                    codTrib = queISS.asBigDecimal("CODTRIBISS");
                }

                aliquota = queISS.asBigDecimal("PERCINSS");

                // Takes the rate row's value first, then the service product's; if both are null,
                // the empty string set by the reset remains.
                if (queISS.asString("CODTRIBMUNISS") != null) {
                    codTribMunISS = queISS.asString("CODTRIBMUNISS");
                } else if (queServico.asString("CODTRIBMUNISS") != null) {
                    codTribMunISS = queServico.asString("CODTRIBMUNISS");
                }

                // Copied as is with no fallback, so a null in the rate row replaces the reset
                // defaults.
                tipoDeducao = queISS.asString("TIPODEDUCAO");
                percDeducao = queISS.asBigDecimal("PERCDEDUCAO");

                // Uses the same fallback order as codTribMunISS; -1 remains when neither the rate
                // row nor the product has an LST code.
                if (queISS.asBigDecimal("CODLST") != null) {
                    codLst = queISS.asBigDecimal("CODLST");
                } else if (queServico.asBigDecimal("CODLST") != null) {
                    codLst = queServico.asBigDecimal("CODLST");
                }
            }
        }

    }

    /**
     * Starts from the partner's RETEMISS. A ParceiroEmpresGrupoIcms record keyed by company and
     * partner overrides it unless that record's RETEMISS is "Z". A missing record surfaces as a
     * FinderException, which is swallowed, so the partner flag stands. A record holding any value
     * other than "S" or "Z", including null, makes the result false.
     */
    private boolean ehIssRetido(ParceiroVO parcVO, DynamicVO queISSEmpCidVO) throws Exception {
        boolean issRetido = "S".equals(parcVO.getRETEMISS());
        DynamicVO parceiroPorEmrpesaVO = null;

        try {
            parceiroPorEmrpesaVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("ParceiroEmpresGrupoIcms", new Object[]{queISSEmpCidVO.asBigDecimal("CODEMP"), parcVO.asBigDecimal("CODPARC")});
        } catch (FinderException ignored){

        }

        if (parceiroPorEmrpesaVO != null && !VERIFICAR_RETEM_ISS_PARCEIRO.equals(parceiroPorEmrpesaVO.asString("RETEMISS"))) {
            String empresaRetemIss = parceiroPorEmrpesaVO.asString("RETEMISS");
            issRetido = "S".equals(empresaRetemIss);
        }

        return issRetido;
    }

    public void releaseResources() {
    }

    /**
     * Linear search on the one-letter tributação flag; the first match wins, so "S" gives code 0.
     * Returns null when nothing matches.
     */
    private TabTributacaoISS locateByTributacao(String value) {
        for (TabTributacaoISS element : this.tabTributacaoISS) {
            if (element.getTributacao().equals(value)) {
                return element;
            }
        }

        return null;
    }

    private void tabTributacaoISSAfterOpen() {
        // The emptiness guard stops a repeated call from adding duplicate rows.
        if (this.tabTributacaoISS.isEmpty()) {
            this.inserirTributacoesISS(0, "Tributado", "S");
            this.inserirTributacoesISS(6, "Isento", "I");
            this.inserirTributacoesISS(7, "Não Tributado", "N");
            this.inserirTributacoesISS(1, "Tributado com ISS retido", "S");
        }
    }

    private void inserirTributacoesISS(int codTrib, String descricao, String tributacao) {
        this.tabTributacaoISS.add(new TabTributacaoISS(new BigDecimal(codTrib), descricao, tributacao));
    }

    private ImpostoProdutoEmpresaService getImpostosProdutoEmpresa() throws Exception {
        if (dmImpostosProdutoEmpresa != null) {
            return dmImpostosProdutoEmpresa;
        }

        dmImpostosProdutoEmpresa = new ImpostoProdutoEmpresaService(jdbc, entityFacade);
        return dmImpostosProdutoEmpresa;
    }


    /**
     * Checks run in a fixed order and the first match wins. TEMICMS "N" for the product and
     * company, or CODTRIB 41, gives não incidência. CODTRIB 30, 3, 4 or 40 gives isenção. After
     * that come substitution, then zero rates, then tributado.
     */
    public TipoSituacaoTributaria getSituacaoTributariaICMS(ResultSet resultSet) throws Exception {

        // Per JDBC, getInt yields 0 for SQL NULL.
        int codEmp = resultSet.getInt("CODEMP");
        int codProd = resultSet.getInt("CODPROD");

        if ("N".equalsIgnoreCase(getImpostosProdutoEmpresa().getTemICMS(codEmp, codProd))
                || (resultSet.getInt("CODTRIB") == 41)){
            return TipoSituacaoTributaria.stNaoIncidencia;
        }

        if ((resultSet.getInt("CODTRIB") == 30) || (resultSet.getInt("CODTRIB") == 3)
                || (resultSet.getInt("CODTRIB") == 4)
                || (resultSet.getInt("CODTRIB") == 40)
                || (resultSet.getInt("CODTRIB") == 41)) {
            return TipoSituacaoTributaria.stIsencao;
        }


        // Substitution needs a TIPSUBST other than "N", both rates zero, and either USOPROD "R" or
        // a nonzero substitution base. For example, TIPSUBST "N" with both rates 0 and CODTRIB 0
        // falls through to não incidência, while the same row with ALIQICMS 18 is tributado.
        if (!"N".equalsIgnoreCase(
                getImpostosProdutoEmpresa().getTipSubst(new BigDecimal(codEmp), new BigDecimal(codProd)))
                && resultSet.getBigDecimal("ALIQICMS").compareTo(BigDecimal.ZERO) == 0
                && resultSet.getBigDecimal("ALIQICMSRED").compareTo(BigDecimal.ZERO) == 0
                && ("R".equalsIgnoreCase(resultSet.getString("USOPROD")) || resultSet.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) != 0)) {
            return TipoSituacaoTributaria.stSubstituicao;
        } else if ((resultSet.getBigDecimal("ALIQICMS").compareTo(BigDecimal.ZERO) == 0)
                && (resultSet.getBigDecimal("ALIQICMSRED").compareTo(BigDecimal.ZERO) == 0))
            return TipoSituacaoTributaria.stNaoIncidencia;
        else
            return TipoSituacaoTributaria.stTributado;
    }


}
