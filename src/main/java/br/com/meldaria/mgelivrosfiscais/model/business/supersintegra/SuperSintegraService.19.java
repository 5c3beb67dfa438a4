package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.business.supersintegra.sql.LoaderSuperSintegraSql;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.ObjectNotFoundException;

/**
 * Builds the export file line by line from notes and inventory, keeping per-record counters and
 * the set of partners used along the way.
 */
public class SuperSintegraService {

    private EntityFacade entityFacade;
    private JdbcWrapper jdbc;
    private LivDTSin dmSintegra = null; // dataModule Sintegra
    private LivDLiv dmLiv = null; // dataModule Livros
    private NativeSql queRegA020;
    private NativeSql queRegA055;
    private NativeSql queRegA300;
    private NativeSql queRegA350;
    private NativeSql queRegB020;
    private NativeSql queRegB470;
    private NativeSql queRegC020;
    private NativeSql queRegC300;
    private NativeSql queRegC550;
    private NativeSql queRegC555;
    private NativeSql queRegC600;
    private NativeSql queRegD020;
    private NativeSql queRegD400;
    private NativeSql queRegE020;
    private NativeSql queRegE050;
    private NativeSql queRegE100;
    private NativeSql queRegE120;
    private NativeSql queRegE310;
    private NativeSql queRegE510;
    private NativeSql queRegH025;
    private NativeSql queTgfTop;
    private NativeSql queValorMercadoria;
    private NativeSql queReg0000;
    private String defaultRegC300;
    private String defaultRegA020;

    private String defaultRegA300;
    private String defaultRegA350;
    private String defaultRegB020;
    private String defaultRegB470;
    private String defaultRegD020;
    private String defaultRegD400;
    private String defaultRegC020;
    private String defaultRegC550;
    private String defaultRegC555;
    private String defaultRegC600;
    private String defaultRegE020;
    private String defaultRegE050;
    private String defaultRegE100;
    private String defaultRegE120;
    private String defaultRegE310;
    private String defaultRegE510;
    private String defaultRegH025;

    /**
     * These counters go up once for each line written and are used for the totals of their record
     * types.
     */
    private int qtdRegA025;
    private int qtdRegA035;
    private int qtdRegA040;
    private int qtdRegA055;

    private List<String> cliSuperSintegra = null;
    private List<String> cliBloco0 = null;
    /**
     * Partner codes used by the records, gathered so each partner is listed once.
     */
    private Set<Integer> cliParc0150 = null;

    private ConvenioICMSEnum convenioICMS;

    private void gravaRegistroA055(SuperSintegraBean params, ResultSet rsRegA050, QueMRegA050Bean mRegA050, ResultSet resultSetRegA020) throws Exception {


        // When A055 is not in the selected list, nothing is queried and the counter does not
        // change.
        if (params.getListaRegistros().contains("A055")) {
            queRegA055.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
            queRegA055.setNamedParameter("INDTIT", rsRegA050.getInt("INDTIT"));
            queRegA055.setNamedParameter("DESCRTIPTIT", StringUtils.trim(rsRegA050.getString("DESCRTIPTIT")));

            ResultSet rsRegA055 = new ResultSetDecorator(queRegA055.executeQuery());
            try {
                // Instalment numbers restart at 1 for every call and follow the order of the query
                // rows, so three rows give 1, 2 and 3.
                Long parcela = 0L;
                while (rsRegA055.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    parcela += 1L;

                    QueMRegA055Bean mRegA055 = new QueMRegA055Bean();

                    mRegA055.setReg("A055");
                    mRegA055.setNum_Parc(parcela);
                    mRegA055.setVl_Parc(rsRegA055.getBigDecimal("VLRDESDOB"));
                    // The due date is written as day, month and four-digit year with no
                    // separators.
                    mRegA055.setDt_Vcto(StringUtils.formatTimestamp(rsRegA055.getTimestamp("DTVENC"), "ddMMyyyy"));
                    qtdRegA055++;

                    insereLinhaTxt(mRegA055, mRegA055.getReg());
                }
            } finally {
                // Closed in finally so the result set is released even when a line fails to be
                // written.
                PersistenceHelper.closeResultSet(rsRegA055);
            }
        }
    }

    private void gravaRegistroA035(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception {
        if (!params.getListaRegistros().contains("A035")) {
            return;
        }

        QueMRegA035Bean mRegA035 = new QueMRegA035Bean();

        queValorMercadoria.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
        ResultSet rsValorMercadoria = new ResultSetDecorator(queValorMercadoria.executeQuery());
        try {
            mRegA035.setReg("A035");
            // A note with no row from this query is written with merchandise value zero.
            if (rsValorMercadoria.next()) {
                mRegA035.setVl_Merc(rsValorMercadoria.getBigDecimal("VLRCTB"));
            } else {
                mRegA035.setVl_Merc(BigDecimal.ZERO);
            }
            mRegA035.setVl_Frt(resultSetRegA020.getBigDecimal("VLRFRETE"));
            mRegA035.setVl_Seg(resultSetRegA020.getBigDecimal("VLRSEG"));
            mRegA035.setVl_Out_Da(resultSetRegA020.getBigDecimal("VLRDESPESAS"));
            mRegA035.setVl_Bc_Icms(resultSetRegA020.getBigDecimal("BASEICMS"));
            mRegA035.setVl_Icms(resultSetRegA020.getBigDecimal("VLRICMS"));
            mRegA035.setVl_Bc_St(resultSetRegA020.getBigDecimal("BASESUBSTIT"));
            mRegA035.setVl_St(resultSetRegA020.getBigDecimal("VLRSUBST"));
            mRegA035.setVl_Ipi(resultSetRegA020.getBigDecimal("VLRIPI"));
            mRegA035.setChave(resultSetRegA020.getBigDecimal("NUNOTA"));

            qtdRegA035++;

            insereLinhaTxt(mRegA035, mRegA035.getReg());
            // Here A040 is written right after its A035, and this call runs only after A035 has
            // passed its own selection check.
            gravaRegistroA040(params, resultSetRegA020);
        } finally {
            PersistenceHelper.closeResultSet(rsValorMercadoria);
        }
    }

    private void gravaRegistroA040(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception {
        if (!params.getListaRegistros().contains("A040")) {
            return;
        }

        String placa;
        int uf = 0;
        int codVeiculo = 0;
        DynamicVO queTgfOrd;
        // The vehicle is resolved in a fixed order: first the order load's vehicle, then the
        // note's own CODVEICULO, and only when both are zero the PLACA and UFVEICULO columns of
        // the note itself.
        if (resultSetRegA020.getInt("ORDEMCARGA") != 0) {
            queTgfOrd = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{Integer.valueOf(resultSetRegA020.getInt("CODEMP")), Integer.valueOf(resultSetRegA020.getInt("ORDEMCARGA"))});
            codVeiculo = queTgfOrd.asInt("CODVEICULO");
        }
        if (codVeiculo == 0) {
            codVeiculo = resultSetRegA020.getInt("CODVEICULO");
        }
        if (codVeiculo == 0) {
            placa = resultSetRegA020.getString("PLACA");
            uf = resultSetRegA020.getInt("UFVEICULO");
        } else {
            try {
                DynamicVO queTgfVei = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Veiculo", Integer.valueOf(codVeiculo));
                placa = queTgfVei.asString("PLACA");
                uf = queTgfVei.asInt("Cidade.UF");
            } catch (ObjectNotFoundException e) {
                placa = resultSetRegA020.getString("PLACA");
                uf = resultSetRegA020.getInt("UFVEICULO");
            }
        }

        // A040 is written only when some plate was found, so qtdRegA040 counts written lines, not
        // notes visited.
        if (!StringUtils.isEmpty(placa)) {
            QueMRegA040Bean mRegA040 = new QueMRegA040Bean();

            mRegA040.setReg("A040");
            mRegA040.setCod_Part(StringUtils.stringZero(Integer.valueOf(resultSetRegA020.getInt("CODPARCTRANSP")), 9));
            guardaParceiro(resultSetRegA020.getInt("CODPARCTRANSP"));
            mRegA040.setVeic_Id(placa);
            mRegA040.setUf_Veic(buscaUf(uf));
            mRegA040.setQtd_Vol(resultSetRegA020.getLong("QTDVOL"));
            mRegA040.setEspecie("VOLUMES");
            mRegA040.setMarca("");
            mRegA040.setNum(0L);
            mRegA040.setPeso_Brt(resultSetRegA020.getLong("PESOBRUTO"));
            mRegA040.setPeso_Liq(resultSetRegA020.getLong("PESO"));
            mRegA040.setChave(resultSetRegA020.getBigDecimal("NUNOTA"));

            qtdRegA040++;

            insereLinhaTxt(mRegA040, mRegA040.getReg());
        }
    }

    /**
     * An unknown state code, including 0 when no state was found, gives an empty string instead of
     * an error.
     */
    private String buscaUf(int uf) throws Exception {
        try {
            DynamicVO queUf = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", Integer.valueOf(uf));
            return queUf.asString("UF");
        } catch (ObjectNotFoundException e) {
            return "";
        }
    }

    private void gravaRegistroA025(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception {
        if (!params.getListaRegistros().contains("A025")) {
            return;
        }

        QueMRegA025Bean mRegA025 = new QueMRegA025Bean();

        mRegA025.setReg("A025");
        mRegA025.setVl_Bc_Irrf(resultSetRegA020.getBigDecimal("BASEIRF"));
        mRegA025.setAliq_Irrf(resultSetRegA020.getBigDecimal("ALIQIRF"));
        mRegA025.setVl_Irrf(resultSetRegA020.getBigDecimal("VLRIRF"));
        mRegA025.setAliq_Pis(BigDecimal.ZERO);
        mRegA025.setVl_Pis(BigDecimal.ZERO);
        mRegA025.setAliq_Cofins(BigDecimal.ZERO);
        mRegA025.setVl_Cofins(BigDecimal.ZERO);
        mRegA025.setVl_Bc_Prev(resultSetRegA020.getBigDecimal("BASEINSS"));
        mRegA025.setVl_Prev(resultSetRegA020.getBigDecimal("VLRINSS"));
        mRegA025.setChave(resultSetRegA020.getBigDecimal("NUNOTA"));

        qtdRegA025++;

        insereLinhaTxt(mRegA025, mRegA025.getReg());
    }

    private void gravaRegistro0400(Map<Long, QueMReg0400Bean> queMReg0400, Long codNat) throws Exception {
        ResultSet rsTgfTop = null;
        try {
            // The map works as a cache keyed by operation code: each code is queried once, and a
            // code with no matching row is still stored without a description, so it is not
            // queried again.
            if (!queMReg0400.containsKey(codNat)) {
                QueMReg0400Bean mReg0400 = new QueMReg0400Bean();

                mReg0400.setReg("0400");
                mReg0400.setCodNat(codNat.longValue());
                queTgfTop.setNamedParameter("CODTIPOPER", codNat);

                rsTgfTop = new ResultSetDecorator(queTgfTop.executeQuery());
                if (rsTgfTop.next()) {
                    mReg0400.setDescrNat(StringUtils.trim(rsTgfTop.getString("DESCROPER")));
                }
                queMReg0400.put(codNat, mReg0400);
            }
        } finally {
            PersistenceHelper.closeResultSet(rsTgfTop);
        }
    }

    /**
     * Code zero is never recorded, and the set keeps each partner code only once however many
     * records use it.
     */
    private void guardaParceiro(int codParc) {
        if (codParc != 0) {
            cliParc0150.add(codParc);
        }
    }

    /**
     * Adds one 9900 entry for a record type, holding the number of lines written for that type.
     */
    private void gravaRegistro9900(List<QueMReg9900Bean> queMReg9900, String tipoRegistro, int qtdLinhas) {
        QueMReg9900Bean mReg9900 = new QueMReg9900Bean();

        mReg9900.setReg("9900");
        mReg9900.setRegBlc(tipoRegistro);
        mReg9900.setQtdRegBlc(qtdLinhas);

        queMReg9900.add(mReg9900);
    }

    private void insereLinhaSupSin(String strLinha) {
        cliSuperSintegra.add(strLinha);
    }

    private void insereLinhaBloco0(String strLinha) {
        cliBloco0.add(strLinha);
    }

    private void configurar(SuperSintegraBean params) throws Exception {
        String uf = params.getUf();

        Calendar dtFinalCalendar = Calendar.getInstance();
        dtFinalCalendar.setTime(params.getDtFinal());
        // The agreement follows the year of the final date: before 2003 gives ci31_99, 2003 gives
        // ci69_02, and 2004 or later gives ci76_03, so a period ending in 2003 uses ci69_02.
        if (dtFinalCalendar.get(Calendar.YEAR) < 2003) {
            convenioICMS = ConvenioICMSEnum.ci31_99;
        } else if (dtFinalCalendar.get(Calendar.YEAR) < 2004) {
            convenioICMS = ConvenioICMSEnum.ci69_02;
        } else {
            convenioICMS = ConvenioICMSEnum.ci76_03;
        }

        // Each query is reset before its default text is appended, so calling configurar again
        // does not add the same SQL a second time.
        queRegA020.resetSqlBuf();
        queRegA020.appendSql(defaultRegA020);
        atualizarEntSaiUF(uf, queRegA020);

        queRegA300.resetSqlBuf();
        queRegA300.appendSql(defaultRegA300);
        atualizarEntSaiUF(uf, queRegA300);

        queRegA350.resetSqlBuf();
        queRegA350.appendSql(defaultRegA350);
        atualizarEntSaiUF(uf, queRegA350);

        queRegB020.resetSqlBuf();
        queRegB020.appendSql(defaultRegB020);
        atualizarEntSaiUF(uf, queRegB020);

        queRegB470.resetSqlBuf();
        queRegB470.appendSql(defaultRegB470);
        atualizarEntSaiUF(uf, queRegB470);

        queRegC020.resetSqlBuf();
        queRegC020.appendSql(defaultRegC020);
        atualizarEntSaiUF(uf, queRegC020);

        queRegC550.resetSqlBuf();
        queRegC550.appendSql(defaultRegC550);
        atualizarEntSaiUF(uf, queRegC550);

        queRegC555.resetSqlBuf();
        queRegC555.appendSql(defaultRegC555);
        // C555 is adjusted by its own method and gets no state filter, and H025 gets none either.
        atualizarSuvinil(queRegC555);

        queRegC600.resetSqlBuf();
        queRegC600.appendSql(defaultRegC600);
        atualizarEntSaiUF(uf, queRegC600);

        queRegD020.resetSqlBuf();
        queRegD020.appendSql(defaultRegD020);
        atualizarEntSaiUF(uf, queRegD020);

        queRegD400.resetSqlBuf();
        queRegD400.appendSql(defaultRegD400);
        atualizarEntSaiUF(uf, queRegD400);

        queRegE020.resetSqlBuf();
        queRegE020.appendSql(defaultRegE020);
        atualizarEntSaiUF(uf, queRegE020);

        queRegE050.resetSqlBuf();
        queRegE050.appendSql(defaultRegE050);
        atualizarEntSaiUF(uf, queRegE050);

        queRegE100.resetSqlBuf();
        queRegE100.appendSql(defaultRegE100);
        atualizarEntSaiUF(uf, queRegE100);

        queRegE120.resetSqlBuf();
        queRegE120.appendSql(defaultRegE120);
        atualizarEntSaiUF(uf, queRegE120);

        queRegE310.resetSqlBuf();
        queRegE310.appendSql(defaultRegE310);
        atualizarEntSaiUF(uf, queRegE310);

        queRegE510.resetSqlBuf();
        queRegE510.appendSql(defaultRegE510);
        atualizarEntSaiUF(uf, queRegE510);

        queRegH025.resetSqlBuf();
        queRegH025.appendSql(defaultRegH025);

        dmSintegra.atualizarTGFCUS();

        queRegC300.resetSqlBuf();
        queRegC300.appendSql(defaultRegC300);
        if (!params.isIgnorarSeqLiv()) {
            queRegC300.removeSQLComment("SEQUENCIA");
        }
        // The inventory sequence is looked up only when H025 is selected and an inventory date is
        // set; otherwise H025 runs without it.
        if (params.getListaRegistros().contains("H025") && params.getDtInventario() != null) {
            int seqInventario = dmLiv.getSequenciaInventario(params.getCodEmpresa(), params.getDtInventario(), "Geração do Supersintegra");
            dmLiv.colocarSequenciaInventarioNaQuery(queRegH025, seqInventario);
        }
    }

    private void atualizarEntSaiUF(String uf, NativeSql queryAux) {
        // The state filter is skipped for "TODAS" in any letter case, so in that case UF is never
        // bound and the UF_TODAS marker is left as it is.
        if (!"TODAS".equalsIgnoreCase(uf)) {
            queryAux.removeSQLComment("UF_TODAS");
            queryAux.setNamedParameter("UF", uf);
        }
    }

    /**
     * Copies the tax values from the second query onto each item returned by the adjustment query
     * for the company and period, and saves each item through its entity.
     */
    private void atualizarMPSuvinil(BigDecimal codEmp, Date dtIni, Date dtFim) throws Exception {
        NativeSql queAjusteSuvinil = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queAjusteSuvinil.sql");
        NativeSql queMPSuvinil = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queMPSuvinil.sql");
        // Statement reuse is turned on because this query is run again for every row of the
        // adjustment query, with only NUNOTA and SEQUENCIA changing.
        queMPSuvinil.setReuseStatements(true);
        ResultSet rsAjusteSuvinil = null;
        ResultSet rsMpSuvinil = null;

        try {
            queAjusteSuvinil.setNamedParameter("CODEMP", codEmp);
            queAjusteSuvinil.setNamedParameter("DTINI", dtIni);
            queAjusteSuvinil.setNamedParameter("DTFIM", dtFim);
            rsAjusteSuvinil = new ResultSetDecorator(queAjusteSuvinil.executeQuery());

            while (rsAjusteSuvinil.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                queMPSuvinil.setNamedParameter("NUNOTA", rsAjusteSuvinil.getBigDecimal("NUNOTA"));
                queMPSuvinil.setNamedParameter("SEQUENCIA", rsAjusteSuvinil.getBigDecimal("SEQUENCIA"));
                rsMpSuvinil = new ResultSetDecorator(queMPSuvinil.executeQuery());
                while (rsMpSuvinil.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    // Every row of the inner query loads the same item by the outer row's NUNOTA
                    // and SEQUENCIA and overwrites the same fields, so when several rows come back
                    // the last one decides what is stored.
                    PersistentLocalEntity itemNotapersist = entityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{rsAjusteSuvinil.getBigDecimal("NUNOTA"), rsAjusteSuvinil.getBigDecimal("SEQUENCIA")});
                    ItemNotaVO itemNota = (ItemNotaVO) itemNotapersist.getValueObject();

                    itemNota.setCODCFO(rsMpSuvinil.getBigDecimal("CODCFO"));
                    itemNota.setCODTRIB(rsMpSuvinil.getBigDecimal("CODTRIB"));
                    itemNota.setBASEICMS(rsMpSuvinil.getBigDecimal("BASEICMS"));
                    itemNota.setVLRICMS(rsMpSuvinil.getBigDecimal("VLRICMS"));
                    itemNota.setALIQICMS(rsMpSuvinil.getBigDecimal("ALIQICMS"));
                    itemNota.setBASESUBSTIT(rsMpSuvinil.getBigDecimal("BASESUBSTIT"));
                    itemNota.setVLRSUBST(rsMpSuvinil.getBigDecimal("VLRSUBST"));
                    itemNota.setBASEIPI(rsMpSuvinil.getBigDecimal("BASEIPI"));
                    itemNota.setVLRIPI(rsMpSuvinil.getBigDecimal("VLRIPI"));
                    itemNota.setALIQIPI(rsMpSuvinil.getBigDecimal("ALIQIPI"));
                    itemNota.setVLRDESC(rsMpSuvinil.getBigDecimal("VLRDESC"));
                    itemNotapersist.setValueObject(itemNota);
                }
            }

        } finally {
            PersistenceHelper.closeResultSet(rsMpSuvinil);
            PersistenceHelper.closeResultSet(rsAjusteSuvinil);
            PersistenceHelper.releaseResources(queMPSuvinil);
            PersistenceHelper.releaseResources(queAjusteSuvinil);
        }
    }

    /**
     * Runs the whole export: it fills defaults, validates and generates, and
     * finalizarProcessamentoArquivos always runs afterwards, even when generation fails.
     */
    public void gerar(SuperSintegraBean params) throws Exception {
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");

        try {
            // An empty purpose becomes "00", and negative data-entry and inventory-cost options
            // are raised to 0 before validation sees them.
            if (params.getFinalidadeArquivo().isEmpty()) {
                params.setFinalidadeArquivo("00");
            }

            if (params.getEntradaDados() < 0) {
                params.setEntradaDados(0);
            }

            if (params.getCustoInventario() < 0) {
                params.setCustoInventario(0);
            }

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Validando parâmetros de entrada...");
            validar(params);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");
            gerarArquivo(params, params.getCodEmpresa());
        } finally {
            try {
                finalizarProcessamentoArquivos(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private ResultSet abreReg0000(BigDecimal codEmpresa) throws Exception {
        ResultSet result = null;
        // The query is built again on every call, and the old one stored in the field is
        // overwritten.
        queReg0000 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queReg0000.sql");

        queReg0000.setNamedParameter("CODEMP", codEmpresa);
        result = new ResultSetDecorator(queReg0000.executeQuery());
        // The cursor is moved onto the first row here, so callers read its columns without calling
        // next() themselves.
        result.next();
        return result;
    }

    private ResultSet abreRegA020(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        queRegA020.setNamedParameter("CODEMP", codEmpresa);
        queRegA020.setNamedParameter("DTINI", dtInicial);
        queRegA020.setNamedParameter("DTFIM", dtFinal);
        // The caller owns the returned result set and has to close it.
        return new ResultSetDecorator(queRegA020.executeQuery());
    }

    private ResultSet abreRegA300(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        queRegA300.setNamedParameter("CODEMP", codEmpresa);
        queRegA300.setNamedParameter("DTINI", dtInicial);
        queRegA300.setNamedParameter("DTFIM", dtFinal);
        return new ResultSetDecorator(queRegA300.executeQuery());
    }

}
