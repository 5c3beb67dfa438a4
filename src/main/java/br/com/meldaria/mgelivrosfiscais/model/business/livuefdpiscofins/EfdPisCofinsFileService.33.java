package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegC800Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegD600Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegD601Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegD605Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class EfdPisCofinsFileService {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

    private DynamicVO empSendoGerada = null;
    private LivDEFD dmEFD = null;
    private ResultSet rs_queReg0000 = null;

    private BufferedWriter writer = null;
    private BufferedWriter ArqErro;

    private BigDecimal fEmpresa;
    private BigDecimal fEmpresaUnificada;
    private String fCnpjEmpresaPrincipal;

    private boolean fbooCriouArqErro = false;
    private int qtdRegD601;
    private int qtdRegD605;

    private int fintIMPITENSNFE;

    private int gravaRegistroD600(BigDecimal codEmp, Timestamp dtInicial, Timestamp dtFinal, BigDecimal nuNota) throws Exception {
        if (!this.dmEFD.registroMarcado("D600")) return 0;

        int qtdRegD600 = 0;
        // All three maps are emptied so totals from an earlier call are not added again.
        this.dmEFD.queMRegD600.clear();
        this.dmEFD.queMRegD601.clear();
        this.dmEFD.queMRegD605.clear();

        ResultSetDecorator rs_queRegD600 = this.dmEFD.abreRegD600(codEmp, dtInicial, dtFinal, nuNota);

        Timestamp dtInicialRegD600 = null;
        Timestamp dtFinalRegD600 = null;
        try {
            while (rs_queRegD600.next()) {
                // The cancel state of the background process is checked on every row.
                BackgroundProcess.getInstance().isCanceledProcess();
                QueMRegD600Bean d600 = null;
                // Rows are grouped by municipality and receipt type, so many notes fold into one
                // D600. A null CODMUNFIS becomes the text "null" in the key, and such rows still
                // group together.
                String chave = rs_queRegD600.getBigDecimal("CODMUNFIS")
                        + "-" + rs_queRegD600.getString("INDTIPREC");

                if (this.dmEFD.queMRegD600.containsKey(chave)) {
                    d600 = this.dmEFD.queMRegD600.get(chave);

                    // The running period is kept on the bean as ddMMyyyy text, so it is parsed
                    // back into timestamps before the new row's date is compared.
                    Timestamp dtInicialAnterior = new Timestamp(DATE_FORMAT.parse(d600.getDtDocIni()).getTime());
                    Timestamp dtFinalAnterior = new Timestamp(DATE_FORMAT.parse(d600.getDtDocFin()).getTime());

                    // Only the date part is compared. The earliest DTDOC seen for the key becomes
                    // the period start.
                    if (TimeUtils.compareOnlyDates(rs_queRegD600.getTimestamp("DTDOC"), dtInicialAnterior) < 0) {
                        dtInicialRegD600 = rs_queRegD600.getTimestamp("DTDOC");
                    } else {
                        dtInicialRegD600 = dtInicialAnterior;
                    }

                    // The latest DTDOC seen for the key becomes the period end.
                    if (TimeUtils.compareOnlyDates(rs_queRegD600.getTimestamp("DTDOC"), dtFinalAnterior) > 0) {
                        dtFinalRegD600 = rs_queRegD600.getTimestamp("DTDOC");
                    } else {
                        dtFinalRegD600 = dtFinalAnterior;
                    }
                } else {
                    d600 = new QueMRegD600Bean();

                    d600.setReg("D600");
                    d600.setCodMod(rs_queRegD600.getBigDecimal("CODMODDOC").toString());
                    d600.setCodMun(rs_queRegD600.getBigDecimal("CODMUNFIS") == null ? "" : rs_queRegD600.getBigDecimal("CODMUNFIS").toString());
                    d600.setSer(rs_queRegD600.getString("SERIENOTA"));
                    d600.setSub("");
                    d600.setIndRec(rs_queRegD600.getString("INDTIPREC"));

                    // The first row of a key opens a one-day period on its own date.
                    dtInicialRegD600 = rs_queRegD600.getTimestamp("DTDOC");
                    dtFinalRegD600 = rs_queRegD600.getTimestamp("DTDOC");

                    d600.setChave(chave);
                }

                d600.setQtdCons(d600.getQtdCons() + 1L);
                d600.setDtDocIni(StringUtils.formatTimestamp(dtInicialRegD600, "ddMMyyy"));
                d600.setDtDocFin(StringUtils.formatTimestamp(dtFinalRegD600, "ddMMyyy"));

                // Each value is rounded to 2 places before being added to the group total, so the
                // total is a sum of rounded values.
                d600.setVlDoc(d600.getVlDoc().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRNOTA"), 2)));

                BigDecimal vlrDesc = rs_queRegD600.getBigDecimal("VLRDESCTOTITEM");
                // A negative item discount is ignored and only the header discount is used.
                // Otherwise both are added: item 5.00 plus header 2.00 gives 7.00, while item
                // -1.00 with header 2.00 gives 2.00.
                if (vlrDesc.compareTo(BigDecimal.ZERO) < 0)
                    vlrDesc = rs_queRegD600.getBigDecimal("VLRDESCTOT");
                else {
                    vlrDesc = vlrDesc.add(rs_queRegD600.getBigDecimal("VLRDESCTOT"));
                }

                d600.setVlDesc(d600.getVlDesc().add(BigDecimalUtil.getRounded(vlrDesc, 2)));

                d600.setVlServ(d600.getVlServ().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRTOTCOMICMS"), 2)));
                d600.setVlServNt(d600.getVlServNt().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRTOTSEMICMS"), 2)));
                // Third-party value is always zero, whatever the rows hold.
                d600.setVlTerc(BigDecimal.ZERO);
                d600.setVlDa(d600.getVlDa().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRDESPESAS"), 2)));
                d600.setVlBcIcms(d600.getVlBcIcms().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("BASEICMS"), 2)));
                d600.setVlIcms(d600.getVlIcms().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRICMS"), 2)));
                d600.setVlPis(d600.getVlPis().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRPIS"), 2)));
                d600.setVlCofins(d600.getVlCofins().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRCOFINS"), 2)));

                this.dmEFD.queMRegD600.put(chave, d600);

                // This counts source rows, not distinct keys. Three notes sharing a key return 3,
                // while only one D600 line is written later.
                qtdRegD600++;

                // Children are collected per note under this D600's key, so this must run after
                // the key is set on the bean.
                gravaRegistroD601_605(rs_queRegD600, d600);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegD600);
        }
        return qtdRegD600;
    }

    private void gravaRegistroD601_605(ResultSet rs_queRegD600, QueMRegD600Bean d600) throws Exception {
        // Skips the per-note PIS/COFINS lookup when neither child record is selected.
        if (!this.dmEFD.registroMarcado("D601") && !this.dmEFD.registroMarcado("D605")) return;

        LivDEFD.DadosPisCofinsItem dadosPisCofinsItem = this.dmEFD.getValoresPisCofins(rs_queRegD600.getBigDecimal("NUNOTA"),
                BigDecimal.ZERO, "AND CST IN (1,2,6,7,8,9,49,99)", true);

        String chaveD600 = d600.getChave();

        // D601 is keyed by service code and PIS CST, and D605 by service code and COFINS CST. A
        // null service code appears as "null" in the key.
        String chaveD601 = dadosPisCofinsItem.getCodServTelecom() + "-" + dadosPisCofinsItem.getCstPis();
        String chaveD605 = dadosPisCofinsItem.getCodServTelecom() + "-" + dadosPisCofinsItem.getCstCofins();

        // A note with no CST produces no D601 line.
        if (this.dmEFD.registroMarcado("D601") && StringUtils.isNotEmpty(dadosPisCofinsItem.getCstPis())) {
            Map<String, QueMRegD601Bean> mapMRegD601ServicoPorCST = null;

            QueMRegD601Bean d601 = null;

            // This is a two-level map: D600 key, then service-CST key, then bean. TreeMap keeps
            // the children of one D600 in key text order.
            if (this.dmEFD.queMRegD601.containsKey(chaveD600)) {
                mapMRegD601ServicoPorCST = this.dmEFD.queMRegD601.get(chaveD600);
                if (mapMRegD601ServicoPorCST.containsKey(chaveD601)) {
                    d601 = mapMRegD601ServicoPorCST.get(chaveD601);
                } else {
                    d601 = getDefaultRegD601Bean(dadosPisCofinsItem);

                    mapMRegD601ServicoPorCST.put(chaveD601, d601);
                }
            } else {
                mapMRegD601ServicoPorCST = new TreeMap<>();

                d601 = getDefaultRegD601Bean(dadosPisCofinsItem);

                mapMRegD601ServicoPorCST.put(chaveD601, d601);

                this.dmEFD.queMRegD601.put(chaveD600, mapMRegD601ServicoPorCST);
            }

            // The item figures of every note sharing both keys are summed into one D601.
            d601.setVlItem(d601.getVlItem().add(dadosPisCofinsItem.getVlrTotal()));
            d601.setVlDesc(d601.getVlDesc().add(dadosPisCofinsItem.getVlrDesconto()));
            d601.setVlBcPis(d601.getVlBcPis().add(dadosPisCofinsItem.getBasePis()));
            d601.setVlPis(d601.getVlPis().add(dadosPisCofinsItem.getVlrPis()));
        }

        // A note with no COFINS CST produces no D605 line.
        if (this.dmEFD.registroMarcado("D605") && StringUtils.isNotEmpty(dadosPisCofinsItem.getCstCofins())) {
            Map<String, QueMRegD605Bean> mapMRegD605PorCST = null;

            QueMRegD605Bean d605 = null;

            if (this.dmEFD.queMRegD605.containsKey(chaveD600)) {
                mapMRegD605PorCST = this.dmEFD.queMRegD605.get(chaveD600);
                if (mapMRegD605PorCST.containsKey(chaveD605)) {
                    d605 = mapMRegD605PorCST.get(chaveD605);
                } else {
                    d605 = getDefaultRegD605Bean(dadosPisCofinsItem);

                    mapMRegD605PorCST.put(chaveD605, d605);
                }
            } else {
                mapMRegD605PorCST = new TreeMap<>();

                d605 = getDefaultRegD605Bean(dadosPisCofinsItem);

                mapMRegD605PorCST.put(chaveD605, d605);

                this.dmEFD.queMRegD605.put(chaveD600, mapMRegD605PorCST);
            }

            d605.setVlItem(d605.getVlItem().add(dadosPisCofinsItem.getVlrTotal()));
            d605.setVlDesc(d605.getVlDesc().add(dadosPisCofinsItem.getVlrDesconto()));
            d605.setVlBcCofins(d605.getVlBcCofins().add(dadosPisCofinsItem.getBaseCofins()));
            d605.setVlCofins(d605.getVlCofins().add(dadosPisCofinsItem.getVlrCofins()));
        }
    }

    private QueMRegD601Bean getDefaultRegD601Bean(LivDEFD.DadosPisCofinsItem dadosPisCofinsItem) throws Exception {
        QueMRegD601Bean d601 = new QueMRegD601Bean();

        d601.setReg("D601");
        d601.setCodClass(dadosPisCofinsItem.getCodServTelecom() == null ? "" : StringUtils.stringZero(dadosPisCofinsItem.getCodServTelecom().toString(), 4));
        d601.setCstPis(dadosPisCofinsItem.getCstPis());
        d601.setAliqPis(PersistenceHelper.formatBigDecimal(dadosPisCofinsItem.getAliquotaPPis(), 4));
        d601.setCodCta("");

        return d601;
    }

    private QueMRegD605Bean getDefaultRegD605Bean(LivDEFD.DadosPisCofinsItem dadosPisCofinsItem) {
        QueMRegD605Bean d605 = new QueMRegD605Bean();

        d605.setReg("D605");
        d605.setCodClass(dadosPisCofinsItem.getCodServTelecom() == null ? "" : StringUtils.stringZero(dadosPisCofinsItem.getCodServTelecom().toString(), 4));
        d605.setCstCofins(dadosPisCofinsItem.getCstCofins());
        d605.setAliqCofins(PersistenceHelper.formatBigDecimal(dadosPisCofinsItem.getAliquotaPCofins(), 4));
        d605.setCodCta("");

        return d605;
    }

    private int geraRegistroD600(BigDecimal codEmp) throws Exception {
        int qtdRegD600 = 0;

        if (!this.dmEFD.registroMarcado("D600")) return qtdRegD600;

        // Each D600 is written with its D601 and then its D605 children right after it, so the
        // children stay under their parent.
        for (Map.Entry<String, QueMRegD600Bean> mapRegD600 : this.dmEFD.queMRegD600.entrySet()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            QueMRegD600Bean d600 = mapRegD600.getValue();

            String chave = d600.getChave();

            insereLinhaTxt(d600, d600.getReg());

            qtdRegD600++;

            // This returns null when no D601 was collected for this D600, and the null is passed
            // on as is. The D601 and D605 counters are fields, so they add up across calls.
            this.qtdRegD601 += geraRegistroComum("D601", this.dmEFD.queMRegD601.get(chave));

            this.qtdRegD605 += geraRegistroComum("D605", this.dmEFD.queMRegD605.get(chave));
        }

        // The maps are emptied after writing so the next establishment starts from nothing.
        this.dmEFD.queMRegD600.clear();
        this.dmEFD.queMRegD601.clear();
        this.dmEFD.queMRegD605.clear();

        return qtdRegD600;
    }

    // Companies sharing the main company's CNPJ are reported under the main company code.
    private void prepararEmpresaUnificada() throws Exception {
        if (this.fEmpresa.compareTo(this.empSendoGerada.asBigDecimal("CODEMP")) == 0)
            this.fEmpresaUnificada = this.empSendoGerada.asBigDecimal("CODEMP");
        else {
            // The CNPJ is left-padded to 14 with '0' before comparing, so a 13-digit stored value
            // still matches the main company's CNPJ.
            String cnpj = StringUtils.padl(this.empSendoGerada.asString("CGC").trim(), 14, '0');
            if (cnpj.equals(this.fCnpjEmpresaPrincipal))
                this.fEmpresaUnificada = this.fEmpresa;
            else
                this.fEmpresaUnificada = this.empSendoGerada.asBigDecimal("CODEMP");
        }
    }

    /**
     * All three files share the process id and differ only by extension.
     */
    public void createFiles(EfdPisConfinsBean params) throws Exception {
        params.setFile(FileUtils.createFile(params, params.getIdProc(), ".txt"));
        params.setFileError(FileUtils.createFile(params, params.getIdProc(), ".error"));
        params.setArqCliEFD(FileUtils.createFile(params, params.getIdProc(), ".cliefd"));
    }

    private void finalizarProcessamentoArquivos(EfdPisConfinsBean params) throws Exception {
        // Writers are flushed and closed before files are deleted or zipped.
        if (this.writer != null) {
            this.writer.flush();
            this.writer.close();
        }
        if (this.ArqErro != null) {
            this.ArqErro.flush();
            this.ArqErro.close();
        }

        // The error file is kept only if something was written to it.
        if (!this.fbooCriouArqErro) {
            params.getFileError().delete();
        }

        // The .cliefd work file is always deleted before zipping.
        params.getArqCliEFD().delete();

        // Result and progress messages are set only when zipping reports success.
        if (FileUtils.zipFiles(params, BackgroundProcess.getInstance().getCurrent().id)) {
            String mensagem = "Arquivo " + params.getNomeArquivo() + " gerado com sucesso!";
            if (this.fbooCriouArqErro) {
                mensagem = mensagem + "\nFoi adicionado ao arquivo zip, um arquivo de erro contendo ALERTAS do processo de geração.";

                BackgroundProcess.getInstance().setAlert();
            }

            BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
        }
    }

    private int gravaRegistroC800(BigDecimal codEstabelecimento, EfdPisConfinsBean parametro) throws Exception {
        int qtdRegC800 = 0;
        ResultSet rs_queRegBaseSat = null;

        // C800 is only produced when indescrit is 2 on the current 0000 row, so rs_queReg0000 must
        // already be positioned on a row.
        if (this.dmEFD.registroMarcado("C800") && this.rs_queReg0000.getInt("indescrit") == 2) {
            try {
                rs_queRegBaseSat = this.dmEFD.abreRegBlocoSat(codEstabelecimento, parametro.getDtInicial(),
                        parametro.getDtFinal(), parametro.getNuNota(), this.fintIMPITENSNFE, this.empSendoGerada.asString("TIPCTACTBEFD"), "C810");

                while (rs_queRegBaseSat.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    // One CF-e with several items returns several rows with the same key. Only the
                    // first row creates the C800, so qtdRegC800 counts distinct keys. The map is
                    // not cleared here, so keys from earlier calls also count as existing.
                    String chaveC800 = getChaveC800(rs_queRegBaseSat);
                    String codSit = StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("COD_SIT")).trim();

                    QueMRegC800Bean c800 = this.dmEFD.queMRegC800.get(chaveC800);
                    if (c800 == null) {
                        c800 = new QueMRegC800Bean();

                        c800.setReg("C800");
                        c800.setCodMod("59");
                        c800.setCodSit(codSit);

                        // For COD_SIT 02 and 03 only the identification fields are filled, and the
                        // date and values stay unset.
                        if (!Arrays.asList(new String[]{"02", "03"}).contains(codSit)) {
                            c800.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
                            c800.setVlCfe(rs_queRegBaseSat.getBigDecimal("VL_CFE"));
                            c800.setVlPis(rs_queRegBaseSat.getBigDecimal("VL_PIS"));
                            c800.setVlCofins(rs_queRegBaseSat.getBigDecimal("VL_COFINS"));
                            c800.setCnpjCpf(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("CNPJ_CPF")).trim());
                            c800.setVlDesc(rs_queRegBaseSat.getBigDecimal("VL_DESC"));
                            c800.setVlMerc(rs_queRegBaseSat.getBigDecimal("VL_MERC"));
                            c800.setVlOutDa(rs_queRegBaseSat.getBigDecimal("VL_OUT_DA"));
                            c800.setVlIcms(rs_queRegBaseSat.getBigDecimal("VL_ICMS"));
                            c800.setVlPisSt(rs_queRegBaseSat.getBigDecimal("VL_PIS_ST"));
                            c800.setVlCofinsSt(rs_queRegBaseSat.getBigDecimal("VL_COFINS_ST"));
                            c800.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
                        }

                        c800.setNrSat(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("NR_SAT")).trim());
                        c800.setChvCte(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("CHV_CFE")).trim());
                        c800.setNumCfe(StringUtils.stringZero(rs_queRegBaseSat.getString("NUM_CFE"), 9));
                        c800.setChave(chaveC800);

                        this.dmEFD.queMRegC800.put(chaveC800, c800);

                        qtdRegC800++;
                    }

                    // C810 runs for every row, including rows that reuse an existing C800.
                    gravaRegistroC810(rs_queRegBaseSat, c800, codEstabelecimento);
                }
            } finally {
                JdbcUtils.closeResultSet(rs_queRegBaseSat);
            }
        }
        return qtdRegC800;
    }

    private String getChaveC800(ResultSet rs_queRegBaseSat) throws Exception {
        return String.format("%s-%s-%s-%s",
                rs_queRegBaseSat.getString("NR_SAT"), rs_queRegBaseSat.getString("COD_SIT"),
                rs_queRegBaseSat.getString("NUM_CFE"),
                StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
    }

    private String getChaveC810(ResultSet rs_queRegBaseSat, BigDecimal codEstabelecimento) throws Exception {
        String codItem = StringUtils.stringZero(this.dmEFD.getCodigoProduto(rs_queRegBaseSat.getString("PRODUTONFE"),
                rs_queRegBaseSat.getBigDecimal("CODPROD"), codEstabelecimento), 60);

        // The item code is padded to 60 and both rates use 4 in their formatting, so equal items
        // under one CF-e share a key. A SQL NULL CFOP reads as 0 through getLong.
        return String.format("%s-%s-%s-%s-%s-%s", codItem, Long.valueOf(rs_queRegBaseSat.getLong("CFOP")),
                StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_PIS"), 2),
                StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_COFINS"), 2),
                PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_PIS"), 4),
                PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_COFINS"), 4));
    }
}
