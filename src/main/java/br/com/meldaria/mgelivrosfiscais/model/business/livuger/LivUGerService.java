/*
 * Runs fiscal book generation per company. Each public entry point validates the period, loads the
 * companies marked for book generation, checks certification rules, and then loops over those
 * companies. For each one it copies the company's "S"/"N" preferences into the shared params bean
 * and hands off to a LivDGerService. State passes through fields: getDadosGerEmp fills
 * persistentEmpresaVO and empresaVO, the loops then reassign empresaVO, and the delegate's message
 * list is moved into the ResultBean at the end. getDadosGerEmp must run before any loop, because
 * the loops iterate persistentEmpresaVO directly.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuger;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean;
import br.com.meldaria.mgelivrosfiscais.model.bean.ResultBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdger.LivDGerService;
import br.com.meldaria.mgelivrosfiscais.model.job.MonitorLiv;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class LivUGerService {

    /**
     * Built once in the constructor with the constructor's params. Its message list keeps growing
     * across calls unless cleared. The canceled, financial and Z-reduction paths clear it, but
     * gerarNotas does not.
     */
    private LivDGerService dmGeracao;
    /**
     * Nothing in this class assigns this private field, so it stays false and the closing message
     * blocks of every entry point always run.
     */
    private boolean booGeraFSeviceZ = false;
    JdbcWrapper jdbc;
    EntityFacade entityFacade;
    /**
     * Entities returned by the finder in getDadosGerEmp; null until that method has run.
     */
    Collection<?> persistentEmpresaVO = null;
    /**
     * Holds the first company after getDadosGerEmp, then each company in turn inside the loops, so
     * after a loop it holds the last one processed.
     */
    DynamicVO empresaVO = null;
    LivGerSPBean params;
    /**
     * Builds the delegate from the same wrapper, facade and params this service keeps.
     */
    public LivUGerService(JdbcWrapper pJDO, EntityFacade pEntity, LivGerSPBean params) throws Exception {
        jdbc = pJDO;
        entityFacade = pEntity;
        this.params = params;
        dmGeracao = new LivDGerService(pJDO, pEntity, this.params);
    }

    /**
     * Validates the request, loads companies, checks the destination company, certification and
     * IPI preferences, then generates notes company by company. Throws when the user code is null
     * or when neither entries nor exits are selected.
     */
    public void gerarNotas(LivGerSPBean params, ResultBean result) throws Exception {

        // A null operation type is replaced with zero before the bean reaches the delegate.
        if (params.getCod_top() == null)
            params.setCod_top(BigDecimal.ZERO);

        if (params.getCod_usuario() == null)
            throw new Exception("Código usuário não informado.");

        // Rejects the request only when both the entry flag and the exit flag are false.
        if (params.getNota_entrada() == false && params.getNota_saida() == false)
            throw new Exception("Escolha Entradas, Saídas ou as duas.");

        // Must run before the freight warning and the IPI loop, since both read the fields this
        // call fills.
        this.getDadosGerEmp(params, result);

        // Checks only the first company found. The warning is added when no company matched at
        // all, or when FRETESEPSEMPRE is "S" while FRETESEPCONSTRANSP is "N".
        if ((empresaVO == null) || (
                "S".equals(empresaVO.asString("FRETESEPSEMPRE")) &&
                        "N".equals(empresaVO.asString("FRETESEPCONSTRANSP"))
        )
        )
            result.addMsg("O Frete será gravado separadamente, " +
                    "também para o Modelo 8 (Conhecimento de Fretes).");

        validarCampos(params.getData_inicio(), params.getData_final());

        // Runs only for a non-zero destination company; the finally block releases LivDLiv even
        // when validation throws.
        if (BigDecimalUtil.getValueOrZero(params.getCod_empresa_dest()).intValue() != 0) {
            LivDLiv dmLiv = new LivDLiv(jdbc);
            try {
                dmLiv.validaEmpresasErroLinhaSeparadamente(params.getCod_empresa_dest().toString());
            } finally {
                dmLiv.releaseResources();
            }
        }

        // certificação digital
        this.converterCodEmp(params);

        // Each mismatching company appends a fragment here, but only whether the string is empty
        // is tested later, so the text itself never reaches the result.
        String strIPIMarc = "";
        String strIPIDesmarc = "";

        // Se não for para ignorar a verificação de IPI deve executar.
        if (params.isConfirmaIPIMarcDesmarc() != true) {

            // Skipped when the caller has confirmed the IPI settings; otherwise every found
            // company is checked for IPI preferences that contradict its TRABCOMIPI setting.
            for (Object empresaVO2 : persistentEmpresaVO) {
                // The return value is discarded, so cancellation can interrupt this loop only
                // through what the call itself does.
                MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();

                // pega o VO
                this.empresaVO = (DynamicVO) ((PersistentLocalEntity) empresaVO2).getValueObject();

                if (this.empresaVO != null) {
                    // Marked case: TRABCOMIPI is "N" yet either compensation flag is "S". Every
                    // other TRABCOMIPI value, null included, falls to the else branch. Example:
                    // TRABCOMIPI "S" with COMPIPI "N" and COMPIPISEPICM "N" adds to the unmarked
                    // list.
                    if ("N".equalsIgnoreCase(empresaVO.asString("TRABCOMIPI"))) {

                        if ("S".equalsIgnoreCase(empresaVO.asString("COMPIPI")) || "S".equalsIgnoreCase(empresaVO.asString("COMPIPISEPICM"))) {
                            strIPIMarc = strIPIMarc + ", " + params.getCod_empresa().toString();
                        }
                    } else {
                        if (("N".equalsIgnoreCase(empresaVO.asString("COMPIPI"))) && ("N".equalsIgnoreCase(empresaVO.asString("COMPIPISEPICM")))) {
                            strIPIDesmarc = strIPIDesmarc + ", " + params.getCod_empresa().toString() + ',';
                        }
                    }
                }
            }
        }

        // The two warnings are independent, so both can be added in one run.
        if (!"".equals(strIPIMarc))
            result.addMsg("\nParâmetros de IPI Indústria MARCADOS (preferências da empresa aba fiscal) " +
                    "e ela(s) não trabalha(m) com IPI.");

        if (!"".equals(strIPIDesmarc))
            result.addMsg("\nParâmetros de IPI Indústria DESMARCADOS" +
                    " (preferências da empresa aba fiscal) e ela(s) não trabalha(m) com IPI.");

        // Main loop: one delegated generation per company found.
        for (Object empresaVO2 : persistentEmpresaVO) {
            MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();

            // pega o VO
            empresaVO = (DynamicVO) ((PersistentLocalEntity) empresaVO2).getValueObject();

            if (this.empresaVO != null) {
                // After the first company fills it, the destination is non-zero, so every later
                // company in the run keeps that same destination.
                if (params.getCod_empresa_dest() == null || BigDecimal.ZERO.compareTo(params.getCod_empresa_dest()) == 0)
                    params.setCod_empresa_dest(empresaVO.asBigDecimal("CODEMP"));

                // Overwrites the caller's company filter with the current company, so after the
                // loop params holds the last company's code.
                params.setCod_empresa(empresaVO.asBigDecimal("CODEMP"));

                params.setVeioDoTarefas(false);

                // Each flag is true only for "S" in any case; null or any other value gives false.
                params.setbooCompensaIPI("S".equalsIgnoreCase(empresaVO.asString("COMPIPI")));
                params.setbooCompensaIPIseparandoICMS("S".equalsIgnoreCase(empresaVO.asString("COMPIPISEPICM")));
                params.setbooTirarISS("S".equalsIgnoreCase(empresaVO.asString("TIRASERVLRCONTAB")));
                params.setbooGravarOBS("S".equalsIgnoreCase(empresaVO.asString("GRAVAROBSNOTA")));
                params.setbooGravarOBSPadrao("S".equalsIgnoreCase(empresaVO.asString("GRAVAROBSPADRAO")));
                params.setbooGeraObsSaida("S".equalsIgnoreCase(empresaVO.asString("GERNOTAENT")));
                params.setbooGerarSerieNota("S".equalsIgnoreCase(empresaVO.asString("GRAVARSERIENOTA")));
                params.setbooCodTrib40("S".equalsIgnoreCase(empresaVO.asString("TRATARTRIBUT")));
                params.setbooDifParcial("S".equalsIgnoreCase(empresaVO.asString("TRATARDIFPARC")));
                params.setbooUsarCodTribItens("S".equalsIgnoreCase(empresaVO.asString("USATRIBUTITENS")));
                params.setbooFreteMod8Separado("S".equalsIgnoreCase(empresaVO.asString("FRETESEPCONSTRANSP")));
                params.setbooFreteSeparado("S".equalsIgnoreCase(empresaVO.asString("FRETESEPSEMPRE")));
                params.setbooOutrosImpostos("S".equalsIgnoreCase(empresaVO.asString("CONSOUTROSIMP")));
                params.setbooGerarProducaoLE("S".equalsIgnoreCase(empresaVO.asString("GERARPRODLIVENT")));
                params.setbooGerarProdPai("S".equalsIgnoreCase(empresaVO.asString("GERARPRODORIGKIT")));
                params.setbooCodTribEmp("S".equalsIgnoreCase(empresaVO.asString("TRATARTRIBUTDEFEMP")));


                // A zero CODTIPOPERACOMP falls back to the com.top.impressao.cupomfiscal system
                // parameter, with a null parameter turned into zero. Only this entry point sets
                // the fiscal coupon operation type.
                if (empresaVO.asInt("CODTIPOPERACOMP") == 0)
                    params.setCodTopCupomFiscal(BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")));
                else
                    params.setCodTopCupomFiscal(empresaVO.asBigDecimal("CODTIPOPERACOMP"));

                // The same params object is reused each iteration, so any field not reset above
                // carries over from the previous company.
                dmGeracao.gerarNotas(params);

                // Overwritten with the job monitor's total after each company rather than summed
                // here.
                result.setQtdNotas(MonitorLiv.getCurrentJobInfo().getTotalNotas());

            }
        }

        // With no delegate messages, adds "Nenhum documento processado.", preceded by a blank line
        // when earlier warnings already exist. Otherwise each delegate message is added on its
        // own.
        if (!booGeraFSeviceZ) {
            if (dmGeracao.getLisMSG().isEmpty()) {
                if (result.getMsgs() != null && result.getMsgs().size() > 0) {
                    result.addMsg("\n");
                }

                result.addMsg("Nenhum documento processado.");
            } else {
                for (String s : dmGeracao.getLisMSG()) {
                    result.addMsg(s);
                }
            }
        }
    }

    /**
     * Same per-company flag copying as gerarNotas, but it validates dates first and has no user,
     * direction, destination or IPI checks and no coupon operation type. It reports the delegate's
     * messages as one concatenated entry.
     */
    public void gerarCanceladas(LivGerSPBean params, ResultBean result) throws Exception {
        validarCampos(params.getData_inicio(), params.getData_final());

        this.getDadosGerEmp(params, result);

        this.converterCodEmp(params);

        // Cleared after the permission checks and before the loop, so only this run's messages are
        // reported.
        dmGeracao.getLisMSG().clear();

        for (Object empresaVO2 : this.persistentEmpresaVO) {
            // pega o VO
            this.empresaVO = (DynamicVO) ((PersistentLocalEntity) empresaVO2).getValueObject();

            if (this.empresaVO != null) {
                // As in gerarNotas, the first company becomes the destination for every company in
                // the run.
                if (params.getCod_empresa_dest() == null || BigDecimal.ZERO.compareTo(params.getCod_empresa_dest()) == 0)
                    params.setCod_empresa_dest(this.empresaVO.asBigDecimal("CODEMP"));

                params.setCod_empresa(this.empresaVO.asBigDecimal("CODEMP"));

                params.setVeioDoTarefas(false);

                params.setbooCompensaIPI("S".equalsIgnoreCase(empresaVO.asString("COMPIPI")));
                params.setbooCompensaIPIseparandoICMS("S".equalsIgnoreCase(empresaVO.asString("COMPIPISEPICM")));
                params.setbooTirarISS("S".equalsIgnoreCase(empresaVO.asString("TIRASERVLRCONTAB")));
                params.setbooGravarOBS("S".equalsIgnoreCase(empresaVO.asString("GRAVAROBSNOTA")));
                params.setbooGravarOBSPadrao("S".equalsIgnoreCase(empresaVO.asString("GRAVAROBSPADRAO")));
                params.setbooGeraObsSaida("S".equalsIgnoreCase(empresaVO.asString("GERNOTAENT")));
                params.setbooGerarSerieNota("S".equalsIgnoreCase(empresaVO.asString("GRAVARSERIENOTA")));
                params.setbooCodTrib40("S".equalsIgnoreCase(empresaVO.asString("TRATARTRIBUT")));
                params.setbooDifParcial("S".equalsIgnoreCase(empresaVO.asString("TRATARDIFPARC")));
                params.setbooUsarCodTribItens("S".equalsIgnoreCase(empresaVO.asString("USATRIBUTITENS")));
                params.setbooFreteMod8Separado("S".equalsIgnoreCase(empresaVO.asString("FRETESEPCONSTRANSP")));
                params.setbooFreteSeparado("S".equalsIgnoreCase(empresaVO.asString("FRETESEPSEMPRE")));
                params.setbooOutrosImpostos("S".equalsIgnoreCase(empresaVO.asString("CONSOUTROSIMP")));
                params.setbooGerarProducaoLE("S".equalsIgnoreCase(empresaVO.asString("GERARPRODLIVENT")));
                params.setbooGerarProdPai("S".equalsIgnoreCase(empresaVO.asString("GERARPRODORIGKIT")));
                params.setbooCodTribEmp("S".equalsIgnoreCase(empresaVO.asString("TRATARTRIBUTDEFEMP")));

                // The count is read from the job monitor's canceled total after each company.
                dmGeracao.gerarCanceladas(params);
                result.setQtdCanceladas(MonitorLiv.getCurrentJobInfo().getTotalCanceladas());
            }
        }
        // Adds the delegate's messages as a single concatenated entry, even when that list is
        // empty.
        if (!booGeraFSeviceZ)
            result.addMsg(dmGeracao.getLisMsgConcat());
    }

    /**
     * Same flow as gerarCanceladas, handing each company to the delegate's financial generation
     * and reading the monitor's financial total.
     */
    public void gerarFinanceiro(LivGerSPBean params, ResultBean result) throws Exception {
        validarCampos(params.getData_inicio(), params.getData_final());

        this.getDadosGerEmp(params, result);

        this.converterCodEmp(params);

        // Cleared after the permission checks and before the loop, so only this run's messages are
        // reported.
        dmGeracao.getLisMSG().clear();

        for (Object empresaVO2 : this.persistentEmpresaVO) {
            // pega o VO
            this.empresaVO = (DynamicVO) ((PersistentLocalEntity) empresaVO2).getValueObject();

            if (this.empresaVO != null) {
                if (params.getCod_empresa_dest() == null || BigDecimal.ZERO.compareTo(params.getCod_empresa_dest()) == 0)
                    params.setCod_empresa_dest(this.empresaVO.asBigDecimal("CODEMP"));

                params.setCod_empresa(this.empresaVO.asBigDecimal("CODEMP"));

                params.setVeioDoTarefas(false);

                params.setbooCompensaIPI("S".equalsIgnoreCase(empresaVO.asString("COMPIPI")));
                params.setbooCompensaIPIseparandoICMS("S".equalsIgnoreCase(empresaVO.asString("COMPIPISEPICM")));
                params.setbooTirarISS("S".equalsIgnoreCase(empresaVO.asString("TIRASERVLRCONTAB")));
                params.setbooGravarOBS("S".equalsIgnoreCase(empresaVO.asString("GRAVAROBSNOTA")));
                params.setbooGravarOBSPadrao("S".equalsIgnoreCase(empresaVO.asString("GRAVAROBSPADRAO")));
                params.setbooGeraObsSaida("S".equalsIgnoreCase(empresaVO.asString("GERNOTAENT")));
                params.setbooGerarSerieNota("S".equalsIgnoreCase(empresaVO.asString("GRAVARSERIENOTA")));
                params.setbooCodTrib40("S".equalsIgnoreCase(empresaVO.asString("TRATARTRIBUT")));
                params.setbooDifParcial("S".equalsIgnoreCase(empresaVO.asString("TRATARDIFPARC")));
                params.setbooUsarCodTribItens("S".equalsIgnoreCase(empresaVO.asString("USATRIBUTITENS")));
                params.setbooFreteMod8Separado("S".equalsIgnoreCase(empresaVO.asString("FRETESEPCONSTRANSP")));
                params.setbooFreteSeparado("S".equalsIgnoreCase(empresaVO.asString("FRETESEPSEMPRE")));
                params.setbooOutrosImpostos("S".equalsIgnoreCase(empresaVO.asString("CONSOUTROSIMP")));
                params.setbooGerarProducaoLE("S".equalsIgnoreCase(empresaVO.asString("GERARPRODLIVENT")));
                params.setbooGerarProdPai("S".equalsIgnoreCase(empresaVO.asString("GERARPRODORIGKIT")));
                params.setbooCodTribEmp("S".equalsIgnoreCase(empresaVO.asString("TRATARTRIBUTDEFEMP")));

                dmGeracao.gerarFinanceiro(params);
                result.setQtdFinanceiro(MonitorLiv.getCurrentJobInfo().getTotalFinanceiro());
            }
        }
        if (!booGeraFSeviceZ)
            result.addMsg(dmGeracao.getLisMsgConcat());

    }

    /**
     * Same flow as gerarCanceladas for Z reductions; it returns the ResultBean it was given, not a
     * new one.
     */
    public ResultBean gerarReducaoZ(LivGerSPBean params, ResultBean result) throws Exception {
        validarCampos(params.getData_inicio(), params.getData_final());

        this.getDadosGerEmp(params, result);

        this.converterCodEmp(params);

        // Cleared after the permission checks and before the loop, so only this run's messages are
        // reported.
        dmGeracao.getLisMSG().clear();

        for (Object empresaVO2 : this.persistentEmpresaVO) {
            // pega o VO
            this.empresaVO = (DynamicVO) ((PersistentLocalEntity) empresaVO2).getValueObject();

            if (this.empresaVO != null) {
                if (params.getCod_empresa_dest() == null || BigDecimal.ZERO.compareTo(params.getCod_empresa_dest()) == 0)
                    params.setCod_empresa_dest(this.empresaVO.asBigDecimal("CODEMP"));

                params.setCod_empresa(this.empresaVO.asBigDecimal("CODEMP"));

                params.setVeioDoTarefas(false);

                params.setbooCompensaIPI("S".equalsIgnoreCase(empresaVO.asString("COMPIPI")));
                params.setbooCompensaIPIseparandoICMS("S".equalsIgnoreCase(empresaVO.asString("COMPIPISEPICM")));
                params.setbooTirarISS("S".equalsIgnoreCase(empresaVO.asString("TIRASERVLRCONTAB")));
                params.setbooGravarOBS("S".equalsIgnoreCase(empresaVO.asString("GRAVAROBSNOTA")));
                params.setbooGravarOBSPadrao("S".equalsIgnoreCase(empresaVO.asString("GRAVAROBSPADRAO")));
                params.setbooGeraObsSaida("S".equalsIgnoreCase(empresaVO.asString("GERNOTAENT")));
                params.setbooGerarSerieNota("S".equalsIgnoreCase(empresaVO.asString("GRAVARSERIENOTA")));
                params.setbooCodTrib40("S".equalsIgnoreCase(empresaVO.asString("TRATARTRIBUT")));
                params.setbooDifParcial("S".equalsIgnoreCase(empresaVO.asString("TRATARDIFPARC")));
                params.setbooUsarCodTribItens("S".equalsIgnoreCase(empresaVO.asString("USATRIBUTITENS")));
                params.setbooFreteMod8Separado("S".equalsIgnoreCase(empresaVO.asString("FRETESEPCONSTRANSP")));
                params.setbooFreteSeparado("S".equalsIgnoreCase(empresaVO.asString("FRETESEPSEMPRE")));
                params.setbooOutrosImpostos("S".equalsIgnoreCase(empresaVO.asString("CONSOUTROSIMP")));
                params.setbooGerarProducaoLE("S".equalsIgnoreCase(empresaVO.asString("GERARPRODLIVENT")));
                params.setbooGerarProdPai("S".equalsIgnoreCase(empresaVO.asString("GERARPRODORIGKIT")));
                params.setbooCodTribEmp("S".equalsIgnoreCase(empresaVO.asString("TRATARTRIBUTDEFEMP")));

                dmGeracao.gerarReducaoZ(params);
                result.setQtdReducaoZ(MonitorLiv.getCurrentJobInfo().getTotalReducaoZ());
            }
        }
        // Adds the delegate's messages as a single concatenated entry.
        if (!booGeraFSeviceZ)
            result.addMsg(dmGeracao.getLisMsgConcat());

        return result;
    }

    /**
     * Both dates are required. Because after is strict, equal start and end dates pass, while a
     * start one day after the end throws.
     */
    private void validarCampos(Timestamp datIni, Timestamp datFim) throws Exception {
        if (datIni == null)
            throw new Exception("Informe a data inicial.");

        if (datFim == null)
            throw new Exception("Informe a data final.");

        if (datIni.after(datFim))
            throw new Exception("A data inicial tem que ser anterior à data final.");

    }

    /**
     * Loads every company with GERARLIVROS = 'S' that matches the requested company, then seeds
     * the first one's preferences from params when they are blank.
     */
    private void getDadosGerEmp(LivGerSPBean params, ResultBean result) throws Exception {
        // Reset first so a lookup with no results leaves it null, which the freight check in
        // gerarNotas treats as a reason to warn.
        this.empresaVO = null;

        // The same code is bound to both placeholders: zero matches every book-generating company,
        // any other value only that company. Example: code 5 gives "5 = 0" false, so only CODEMP 5
        // matches, while a null code becomes 0 and matches all.
        FinderWrapper finder = new FinderWrapper("EmpresaFinanceiro", "(? = 0 OR CODEMP = ?) AND GERARLIVROS = 'S'");

        finder.setFinderArguments(new Object[]{BigDecimalUtil.getValueOrZero(params.getCod_empresa()), BigDecimalUtil.getValueOrZero(params.getCod_empresa())});
        persistentEmpresaVO = this.entityFacade.findByDynamicFinder(finder);


        // Only the first company is seeded, and only when its COMPIPI is null or empty; the other
        // companies are left as found.
        if (persistentEmpresaVO != null && !persistentEmpresaVO.isEmpty()) {
            PersistentLocalEntity persistent = (PersistentLocalEntity) persistentEmpresaVO.iterator().next();

            this.empresaVO = (DynamicVO) persistent.getValueObject();

            // A blank COMPIPI is the sole trigger for copying the params flags into the company's
            // preferences.
            if (this.empresaVO.asString("COMPIPI") == null || this.empresaVO.asString("COMPIPI").isEmpty()) {
                // Preenche as preferências da empresa com os parâmetros recebidos

                this.empresaVO.setProperty("COMPIPI", (params.isbooCompensaIPI() ? "S" : "N"));
                // Each params flag is stored as "S" or "N", so the loops later read back exactly
                // what the caller passed.
                this.empresaVO.setProperty("COMPIPISEPICM", (params.isbooCompensaIPIseparandoICMS() ? "S" : "N"));
                this.empresaVO.setProperty("TIRASERVLRCONTAB", (params.isbooTirarISS() ? "S" : "N"));
                this.empresaVO.setProperty("GRAVAROBSNOTA", (params.isbooGravarOBS() ? "S" : "N"));
                this.empresaVO.setProperty("GRAVAROBSPADRAO", (params.isbooGravarOBSPadrao() ? "S" : "N"));
                this.empresaVO.setProperty("GERNOTAENT", (params.isbooGeraObsSaida() ? "S" : "N"));
                this.empresaVO.setProperty("GRAVARSERIENOTA", (params.isbooGerarSerieNota() ? "S" : "N"));
                this.empresaVO.setProperty("TRATARTRIBUT", (params.isbooCodTrib40() ? "S" : "N"));
                this.empresaVO.setProperty("TRATARDIFPARC", (params.isbooDifParcial() ? "S" : "N"));
                this.empresaVO.setProperty("USATRIBUTITENS", (params.isbooUsarCodTribItens() ? "S" : "N"));
                this.empresaVO.setProperty("FRETESEPCONSTRANSP", (params.isbooFreteMod8Separado() ? "S" : "N"));
                this.empresaVO.setProperty("FRETESEPSEMPRE", (params.isbooFreteSeparado() ? "S" : "N"));
                this.empresaVO.setProperty("CONSOUTROSIMP", (params.isbooOutrosImpostos() ? "S" : "N"));
                this.empresaVO.setProperty("GERARPRODLIVENT", (params.isbooGerarProducaoLE() ? "S" : "N"));
                this.empresaVO.setProperty("GERARPRODORIGKIT", (params.isbooGerarProdPai() ? "S" : "N"));

                // Forced to "N" rather than taken from params.
                this.empresaVO.setProperty("TRATARTRIBUTDEFEMP", "N");
                // Writes the seeded preferences back through the entity.
                persistent.setValueObject((EntityVO) this.empresaVO);

            }
        }
    }

    /**
     * Replaces null company, destination and note number with zero, then applies the certification
     * rules. Here zero means "all companies", which a user restricted to specific companies may
     * not request.
     */
    private void converterCodEmp(LivGerSPBean params) throws Exception {
        // Builds a fresh certification-rules service on each call, from this instance's JDBC
        // wrapper and entity facade.
        final BasDTSIService dmTSI = new BasDTSIService(jdbc, entityFacade);

        if (params.getCod_empresa() == null)
            params.setCod_empresa(BigDecimal.ZERO);

        if (params.getCod_empresa_dest() == null)
            params.setCod_empresa_dest(BigDecimal.ZERO);

        if (params.getNunota() == null)
            params.setNunota(BigDecimal.ZERO);

        // valida existência de regra
        if ((BigDecimal.ZERO.compareTo(params.getCod_usuario()) != 0)
                && (BigDecimal.ZERO.compareTo(params.getCod_empresa()) != 0)
                && !dmTSI.regraCertifPermiteEmpresa(params.getCod_empresa()))
            throw new Exception(String.format("De acordo com as regras definidas pela Central de Certificação, \n usuário não tem permissão para visualizar/gerar dados da Empresa: %d.", Integer.valueOf(params.getCod_empresa().intValue())));

        // Unlike the company check above, this one applies to any non-zero destination whatever
        // the user code.
        if ((BigDecimal.ZERO.compareTo(params.getCod_empresa_dest()) != 0)
                && !dmTSI.regraCertifPermiteEmpresa(params.getCod_empresa_dest())
        )
            throw new Exception(String.format("De acordo com as regras definidas pela Central de Certificação, \n usuário não tem permissão para visualizar/gerar dados da Empresa: %d.", Integer.valueOf(params.getCod_empresa_dest().intValue())));

        // An empty string means the user has no per-company restriction.
        String strEmp = dmTSI.existeRegraCertifPorEmpresa(params.getCod_usuario());
        // Example: a restricted user asking for company 0 (all) is refused, and the message lists
        // the companies that user may access.
        if ((BigDecimal.ZERO.compareTo(params.getCod_empresa()) == 0) && !"".equals(strEmp))
            throw new Exception(String.format("De acordo com as regras definidas pela Central de Certificação,\n usuário possui permissão para visualizar ou gerar dados apenas \n da(s) Empresa(s): %s.", strEmp));

    }

}
