package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LivUEFDService {

    private boolean fbooRegistroMarcado1400;

    private int intContTemp, qtdRegBlocoK, qtdRegK001, qtdRegK100, qtdRegK200, qtdRegK230, qtdRegK235, qtdRegK250, qtdRegK255, qtdRegK990;

    private List<String> listInscEstUF;

    NativeSql queTSIIUFSql, queRegK230K250, queMps;

    ResultSetDecorator rs_queTSIIUF = null, rs_queReg0000 = null, rs_queRegK200 = null, rs_queRegK230K250 = null, rs_queMps = null;

    private List<String> cliBloco0 = null, cliEFD = null;

    private Map<String, QueMAuxICMSSTBean> queMAuxICMSST = new TreeMap<>();
    private Map<String, CliMP0210Bean> cliMP0210 = new TreeMap<>();
    private Map<Long, QueMRegC176SalvoBean> queMRegC176Salvo = new TreeMap<>();
    private List<QueMRegK200Bean> queMRegK200 = new ArrayList<>();
    private Map<String, QueMRegK230Bean> queMRegK230 = new LinkedHashMap<>();
    private Map<String, Map<String, QueMRegK235Bean>> queMRegK235 = new LinkedHashMap<>();
    private Map<String, QueMRegK250Bean> queMRegK250 = new LinkedHashMap<>();
    private Map<String, Map<String, QueMRegK255Bean>> queMRegK255 = new LinkedHashMap<>();
    private List<QueMReg9900Bean> queMReg9900List = new ArrayList<>();

    private LivDEFD dmEFD = null;

    private LivDLiv dmLIV = null;

    /**
     * Blocks C through 1 are generated before block 0, and block 9 comes last. Block 0 is written
     * to the file first, but it is built after the K block has filled cliMP0210 through guardarMP
     * and registered items through guardarProduto. Block 9 runs only after every block has added
     * its counts to queMReg9900List.
     */
    private void gerarBlocos(BigDecimal userId, LivUEFDBean parametro) throws Exception {
        BufferedWriter arqTXT = null;
        try {
            // valida ECF
            List<String> ecfErros = dmLIV.validarECF(parametro.getCodEmpresa(), parametro.getDtInicial(), parametro.getDtFinal());

            // Every validation message is written to the error file before the run stops, so no
            // output file is opened for an invalid ECF.
            if (!ecfErros.isEmpty()) {
                for (String msg : ecfErros) {
                    gravarErro(parametro, BigDecimal.ZERO, BigDecimal.ZERO, "", "", msg);
                }
                throw new Exception("Erro na validação do ECF. Verifique o arquivo de erro.");
            }

            arqTXT = this.rewrite(parametro.getFile());

            // queMReg9900List is an instance field, so entries left from an earlier run are
            // removed before any block adds its counts.
            this.queMReg9900List.clear();

            // Registro 0000
            this.abreReg0000(parametro);

            if (this.fbooRegistroMarcado1400) {
                this.montaMapCodigoItemIPM(this.rs_queReg0000.getBigDecimal("CODUF"));
            }

            this.queTSIIUFSql.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            this.rs_queTSIIUF = new ResultSetDecorator(this.queTSIIUFSql.executeQuery(), "queTSIIUFSql");

            this.listInscEstUF = this.dmEFD.abreUF(parametro.getCodEmpresa());

            try {
                this.queMRegC176Salvo.clear();
                try {
                    this.intContTemp = 0;
                    this.abreClientDataSets();

                    // Gerar os clientDataSet primarios, primeira passagem
                    this.queMAuxICMSST.clear();

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco C...");
                    this.geraBlocoC(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco D...");
                    this.geraBlocoD(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco E...");
                    this.geraBlocoE(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco G...");
                    this.geraBlocoG(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco H...");
                    this.geraBlocoH(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco K...");
                    this.geraBlocoK(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 1...");
                    this.geraBloco1(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 0...");
                    this.geraBloco0(parametro);

                    // The 9900 entries are added block by block in generation order, not in file
                    // order, so they are sorted before block 9 is built from them.
                    Collections.sort(this.queMReg9900List);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 9...");
                    this.geraBloco9(parametro);

                    this.queMReg9900List.clear();

					/* Gerar o arquivo .txt com os dados dos ClientDataSets. */
                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Finalizando...");

                    // Block 0 lines go first, then the lines of the other blocks, so the file
                    // keeps its block order even though block 0 was generated late.
                    for (String cliBloco0REGISTRO : this.cliBloco0) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        this.writeln(arqTXT, cliBloco0REGISTRO);
                    }

                    if (parametro.isPopUsarTemp()) {
                        BufferedReader read = this.reset(parametro.getFileTemp());
                        try {
                            while (read.ready()) {
                                BackgroundProcess.getInstance().isCanceledProcess();
                                String strAux = read.readLine();
                                this.writeln(arqTXT, strAux);
                            }
                        } finally {
                            read.close();
                            File file = new File(parametro.getFileTemp().getName());
                            file.delete();
                        }
                    } else {
                        for (String cliEFDREGISTRO : this.cliEFD) {
                            BackgroundProcess.getInstance().isCanceledProcess();
                            this.writeln(arqTXT, cliEFDREGISTRO);
                        }
                    }
                } finally {
                    this.fechaClientDataSets();
                }
            } finally {
                JdbcUtils.closeResultSet(this.rs_queTSIIUF);
            }
        } finally {
            if (arqTXT != null) {
                arqTXT.flush();
                arqTXT.close();
            }
            // rs_queReg0000 is opened by abreReg0000 and read by the block generators, so it stays
            // open until every block is written.
            JdbcUtils.closeResultSet(this.rs_queReg0000);
        }
    }

    private void geraBlocoK(LivUEFDBean parametro) throws Exception {
        // Below layout version 9, no K line and no K entry in 9900 is produced.
        if (parametro.getVersaoArquivo() < 9) {
            return;
        }

        // The counters are fields that keep their values between runs, and geraRegistroK230/K250
        // add to qtdRegK235/K255 with +=, so they are set to zero first.
        this.qtdRegK001 = this.qtdRegK100 = this.qtdRegK200 = this.qtdRegK230 =
                this.qtdRegK235 = this.qtdRegK250 = this.qtdRegK255 = this.qtdRegK990 = 0;

        if (this.blocoMarcado("K")) {
            // Carrega os registros K200
            if (this.registroMarcado("K200", "")) {
                // K200 rows are loaded before K001 is written, because the K001 data indicator
                // checks whether queMRegK200 is empty.
                try {
                    this.rs_queRegK200 = this.abreRegK200(parametro);
                    this.gravaRegistroK200(parametro);
                } finally {
                    JdbcUtils.closeResultSet(this.rs_queRegK200);
                }
            }

            // Gerar K001
            this.geraRegistroK001(parametro);

            // Gerar K100
            this.geraRegistroK100(parametro);
            // Gerar Registro K200
            if (this.registroMarcado("K200", "")) {
                qtdRegK200 = this.geraRegistroComum(parametro, "K200", this.queMRegK200);
                this.queMRegK200.clear();
            }

            // Gerar Registros K230 e K250, com seus K235 e K255.
            if ("S".equals(this.rs_queReg0000.getString("TRABCOMIPI"))) {
                this.gravaRegistroK230K250(parametro); // Registros K230 e K250

                qtdRegK230 = this.geraRegistroK230(parametro);

                qtdRegK250 = this.geraRegistroK250(parametro);

            }
            // Gerar Registro K990
            if (this.registroMarcado("K990", "")) {
                qtdRegK990 = 1;
            }

            // K001 is not in this list because geraRegistroK001 already adds its own 9900 entry.
            this.gravaRegistro9900("K100", qtdRegK100);
            this.gravaRegistro9900("K200", qtdRegK200);
            this.gravaRegistro9900("K230", qtdRegK230);
            this.gravaRegistro9900("K235", qtdRegK235);
            this.gravaRegistro9900("K250", qtdRegK250);
            this.gravaRegistro9900("K255", qtdRegK255);


            // The K990 total counts every K line, including K990. For example, with 1 K001, 1
            // K100, 5 K200, 2 K230, 4 K235 and 1 K990, the total is 14.
            qtdRegBlocoK = qtdRegK001 + qtdRegK100 + qtdRegK200 + qtdRegK230 + qtdRegK235 + qtdRegK250 + qtdRegK255 + qtdRegK990;

            this.geraTotalizador(parametro, "K990", qtdRegBlocoK);
            this.gravaRegistro9900("K990", qtdRegK990);
        } else {
            // Bloco K não marcado: K001 com indicador "1" (sem dados).
            insereLinhaEFD(parametro, "|K001|1|");
            qtdRegK001 = 1;
            this.gravaRegistro9900("K001", qtdRegK001);
            // K990 é obrigatório.
            qtdRegK990 = 1;
            qtdRegBlocoK = qtdRegK001 + qtdRegK990;
            insereLinhaEFD(parametro, "|K990|" + qtdRegBlocoK + '|');
            this.gravaRegistro9900("K990", qtdRegK990);
        }
    }

    // Registro K250 e seus K255 - produção por terceiros
    private int geraRegistroK250(LivUEFDBean parametro) throws Exception {
        // Only K250 lines are counted in the return value. Each K255 child is added to the
        // qtdRegK255 field instead.
        int result = 0;

        for (QueMRegK250Bean k250 : this.queMRegK250.values()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            this.insereLinhaTXT(parametro, k250, k250.getReg());

            result++;

            // The key dtProd:codItem must match chaveLigacaoK250 in gravaRegistroK255. It uses the
            // unpadded item code, unlike the K250 map key.
            qtdRegK255 += this.geraRegistroComum(parametro, "K255", this.queMRegK255.get(k250.getDtProd() + ":" + k250.getCodItem()));
        }

        return result;
    }

    // Registro K230 e seus K235
    private int geraRegistroK230(LivUEFDBean parametro) throws Exception {
        int result = 0;

        for (QueMRegK230Bean k230 : this.queMRegK230.values()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            this.insereLinhaTXT(parametro, k230, k230.getReg());

            result++;

            // The key codDocOp:codItem must match chaveLigacaoK230 in gravaRegistroK235.
            qtdRegK235 += this.geraRegistroComum(parametro, "K235", this.queMRegK235.get(k230.getCodDocOp() + ":" + k230.getCodItem()));
        }

        return result;
    }

    /**
     * All four maps are cleared first, so an unmarked register or an empty query leaves no rows
     * from an earlier run. The query runs only when both K230 and K250 are marked. Each row goes
     * to K250 when INDTERC is "S" and to K230 otherwise.
     */
    private void gravaRegistroK230K250(LivUEFDBean parametro) throws Exception {
        this.queMRegK230.clear();
        this.queMRegK250.clear();
        this.queMRegK235.clear();
        this.queMRegK255.clear();

        if (this.registroMarcado("K230", "") && this.registroMarcado("K250", "")) {
            this.queRegK230K250.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            this.queRegK230K250.setNamedParameter("DTINI", parametro.getDtInicial());
            this.queRegK230K250.setNamedParameter("DTFIM", parametro.getDtFinal());

            try {
                this.rs_queRegK230K250 = new ResultSetDecorator(this.queRegK230K250.executeQuery(), "queRegK230K250");
                while (this.rs_queRegK230K250.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    if ("S".equals(this.rs_queRegK230K250.getString("INDTERC"))) {
                        this.gravaRegistroK250();
                    } else {
                        this.gravaRegistroK230();
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(this.rs_queRegK230K250);
            }
        }
    }

    private void gravaRegistroK230() throws Exception {
        if (!this.registroMarcado("K230", "")) {
            return;
        }

        String dtMov = StringUtils.formatTimestamp(this.rs_queRegK230K250.getTimestamp("DTMOV"), "ddMMyyyy");
        String codItem = this.getCodigoProduto("", this.rs_queRegK230K250.getLong("CODPROD"));

        // Rows with the same NUNOTA, movement date and item are merged into one K230, and QTDNEG
        // is added to QtdEnc.
        String chave = this.rs_queRegK230K250.getString("NUNOTA") + ":" + dtMov + ":" + StringUtils.stringZero(codItem, 10);

        QueMRegK230Bean k230 = this.queMRegK230.get(chave);

        if (k230 == null) {
            k230 = new QueMRegK230Bean();
            k230.setReg("K230");
            k230.setCodDocOp(this.rs_queRegK230K250.getString("NUNOTA"));
            // The start and end dates of the operation are both the movement date of the row that
            // created the entry.
            k230.setDtIniOp(dtMov);
            k230.setDtFimOp(dtMov);
            k230.setCodItem(codItem);

            this.guardarProduto(this.rs_queRegK230K250.getLong("CODPROD"), k230.getCodItem(), "", "", 0);

            k230.setQtdEnc(BigDecimal.ZERO);

            this.queMRegK230.put(chave, k230);
        }

        k230.setQtdEnc(k230.getQtdEnc().add(this.rs_queRegK230K250.getBigDecimal("QTDNEG")));

        // rs_queMps is a single field that is reused for every production row, so it is closed
        // after each row's components are read.
        try {
            this.selecionarMps(this.rs_queRegK230K250.getBigDecimal("NUNOTA"), this.rs_queRegK230K250.getInt("SEQUENCIA"));

            this.gravaRegistroK235(k230);
        } finally {
            JdbcUtils.closeResultSet(this.rs_queMps);
        }
    }

    private void gravaRegistroK235(QueMRegK230Bean k230) throws Exception {
        if (!this.registroMarcado("K235", "")) {
            return;
        }

        while (this.rs_queMps.next()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            // Components whose QTDNEG rounds to zero at 3 decimals are skipped. For example,
            // 0.0004 becomes 0.000.
            if (BigDecimalUtil.getRounded(this.rs_queMps.getBigDecimal("QTDNEG"), 3).compareTo(BigDecimal.ZERO) > 0) {
                String chaveLigacaoK230 = k230.getCodDocOp() + ":" + k230.getCodItem();
                Map<String, QueMRegK235Bean> lisRegK235 = this.queMRegK235.get(chaveLigacaoK230);

                if (lisRegK235 == null) {
                    lisRegK235 = new TreeMap<>();
                    this.queMRegK235.put(chaveLigacaoK230, lisRegK235);
                }

                // The exit date comes from the parent production row, not from the component row.
                String dtSaida = StringUtils.formatTimestamp(this.rs_queRegK230K250.getTimestamp("DTMOV"), "ddMMyyyy");
                String codItem = this.getCodigoProduto("", this.rs_queMps.getLong("CODPROD"));
                String chaveK235 = chaveLigacaoK230 + ":" + dtSaida + ":" + StringUtils.stringZero(codItem, 10);
                QueMRegK235Bean k235 = lisRegK235.get(chaveK235);

                if (k235 == null) {
                    k235 = new QueMRegK235Bean();

                    k235.setReg("K235");
                    k235.setDtSaida(dtSaida);
                    k235.setCodItem(codItem);

                    this.guardarProduto(this.rs_queMps.getLong("CODPROD"), k235.getCodItem(), "", "", 0);

                    // guardarMP runs only when the K235 entry is first created. Later rows with
                    // the same key only add to the quantity.
                    this.guardarMP(this.rs_queRegK230K250.getLong("CODPROD"), this.rs_queMps.getLong("CODPROD"), k235.getCodItem(), this.rs_queMps.getBigDecimal("QTDFORMULA"), this.rs_queMps.getBigDecimal("QTDNEG"), this.rs_queRegK230K250.getBigDecimal("QTDNEG"));

                    k235.setQtd(BigDecimal.ZERO);
                    k235.setCodInsSubst("");
                    k235.setCodDocOpK230(k230.getCodDocOp());
                    k235.setCodItemK230(k230.getCodItem());

                    lisRegK235.put(chaveK235, k235);
                }

                k235.setQtd(k235.getQtd().add(this.rs_queMps.getBigDecimal("QTDNEG")));
            }
        }
    }

    private void gravaRegistroK250() throws Exception {
        if (!this.registroMarcado("K250", "")) {
            return;
        }

        String dtProd = StringUtils.formatTimestamp(this.rs_queRegK230K250.getTimestamp("DTMOV"), "ddMMyyyy");
        String codItem = this.getCodigoProduto("", this.rs_queRegK230K250.getLong("CODPROD"));

        // K250 entries are merged per date and item across all notas, so quantities from different
        // NUNOTA values on the same day are added together.
        String chave = dtProd + ":" + StringUtils.stringZero(codItem, 10);

        QueMRegK250Bean k250 = this.queMRegK250.get(chave);

        if (k250 == null) {
            k250 = new QueMRegK250Bean();
            k250.setReg("K250");
            k250.setDtProd(dtProd);
            k250.setCodItem(codItem);

            this.guardarProduto(this.rs_queRegK230K250.getLong("CODPROD"), k250.getCodItem(), "", "", 0);

            this.queMRegK250.put(chave, k250);

            k250.setQtd(BigDecimal.ZERO);
        }

        k250.setQtd(k250.getQtd().add(this.rs_queRegK230K250.getBigDecimal("QTDNEG")));

        try {
            this.selecionarMps(this.rs_queRegK230K250.getBigDecimal("NUNOTA"), this.rs_queRegK230K250.getInt("SEQUENCIA"));

            this.gravaRegistroK255(k250);
        } finally {
            JdbcUtils.closeResultSet(this.rs_queMps);
        }
    }

    private void gravaRegistroK255(QueMRegK250Bean k250) throws Exception {
        if (!this.registroMarcado("K255", "")) {
            return;
        }

        while (this.rs_queMps.next()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            if (BigDecimalUtil.getRounded(this.rs_queMps.getBigDecimal("QTDNEG"), 3).compareTo(BigDecimal.ZERO) > 0) {
                String chaveLigacaoK250 = k250.getDtProd() + ":" + k250.getCodItem();
                Map<String, QueMRegK255Bean> lisRegK255 = this.queMRegK255.get(chaveLigacaoK250);

                if (lisRegK255 == null) {
                    lisRegK255 = new TreeMap<>();
                    this.queMRegK255.put(chaveLigacaoK250, lisRegK255);
                }

                String dtCons = StringUtils.formatTimestamp(this.rs_queRegK230K250.getTimestamp("DTMOV"), "ddMMyyyy");
                String codItem = this.getCodigoProduto("", this.rs_queMps.getLong("CODPROD"));
                String chaveK255 = chaveLigacaoK250 + ":" + dtCons + ":" + StringUtils.stringZero(codItem, 10);
                QueMRegK255Bean k255 = lisRegK255.get(chaveK255);

                if (k255 == null) {
                    k255 = new QueMRegK255Bean();

                    k255.setReg("K255");
                    k255.setDtCons(dtCons);
                    k255.setCodItem(codItem);

                    this.guardarProduto(this.rs_queMps.getLong("CODPROD"), k255.getCodItem(), "", "", 0);

                    // As in K235, guardarMP is called only for the first row of each K255 key.
                    this.guardarMP(this.rs_queRegK230K250.getLong("CODPROD"), this.rs_queMps.getLong("CODPROD"), k255.getCodItem(), this.rs_queMps.getBigDecimal("QTDFORMULA"), this.rs_queMps.getBigDecimal("QTDNEG"), this.rs_queRegK230K250.getBigDecimal("QTDNEG"));

                    k255.setCodInsSubst("");
                    k255.setQtd(BigDecimal.ZERO);

                    lisRegK255.put(chaveK255, k255);
                }

                k255.setQtd(k255.getQtd().add(this.rs_queMps.getBigDecimal("QTDNEG")));
            }
        }
    }

    private void guardarMP(long codProd, long codMp, String produtoNFE, BigDecimal qtdComponente, BigDecimal qtdUtilizada, BigDecimal qtdProduzida) {
        BigDecimal qtdComponenteUtil = BigDecimal.ZERO;

        // codProd é utilizado para guardar o código do produto.
        // codMp é utilizado para guardar o código da matéria prima do produto.

        if (qtdUtilizada.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // When the formula quantity is zero, the quantity used takes its place.
        if (qtdComponente.compareTo(BigDecimal.ZERO) == 0) {
            qtdComponenteUtil = qtdUtilizada;
        } else {
            qtdComponenteUtil = qtdComponente;
        }

        // Entries are merged by product and item code. codMp is stored only from the first call
        // for each key.
        String key = Long.toString(codProd) + " - " + produtoNFE;

        if (!this.cliMP0210.containsKey(key)) {
            CliMP0210Bean mp0210 = new CliMP0210Bean();
            mp0210.setCodProd(codProd);
            mp0210.setCodMP(codMp);
            mp0210.setProdutoNfe(produtoNFE);
            mp0210.setQtdComp(qtdComponenteUtil);
            mp0210.setQtdGasta(qtdUtilizada);
            mp0210.setQtdProd(qtdProduzida);

            this.cliMP0210.put(key, mp0210);
        } else {
            // The three quantities are added up. For example, a first call (formula 0, used 2,
            // produced 10) stores 2/2/10. A second call (1.5, 3, 10) brings the entry to 3.5/5/20.
            CliMP0210Bean mp0210 = this.cliMP0210.get(key);

            mp0210.setQtdComp(mp0210.getQtdComp().add(qtdComponenteUtil));
            mp0210.setQtdGasta(mp0210.getQtdGasta().add(qtdUtilizada));
            mp0210.setQtdProd(mp0210.getQtdProd().add(qtdProduzida));
        }
    }

    /**
     * The result set is left open in rs_queMps, and the caller must close it.
     */
    private void selecionarMps(BigDecimal nuNota, int sequencia) throws Exception {
        this.queMps.setNamedParameter("NUNOTA", nuNota);
        this.queMps.setNamedParameter("SEQORIG", sequencia);
        this.rs_queMps = new ResultSetDecorator(this.queMps.executeQuery(), "queMps");
    }

    // Registro K100 - Período de Apuração do ICMS/IPI
    private void geraRegistroK100(LivUEFDBean parametro) throws Exception {
        if (this.registroMarcado("K100", "")) {
            // Both dates of the period are written as ddMMyyyy.
            String linha = "|K100|" + StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy") + "|" + StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy") + "|";
            insereLinhaEFD(parametro, linha);
            qtdRegK100 = 1;
        }
    }

    // Registro K001 - Abertura do Bloco K
    private void geraRegistroK001(LivUEFDBean parametro) throws Exception {
        if (this.registroMarcado("K001", "")) {
            String indDad = "";
            // && binds tighter than ||, so the indicator is "0" when K100 is marked, or when K200
            // is marked and rows were loaded.
            if (this.registroMarcado("K100", "") || this.registroMarcado("K200", "") && !this.queMRegK200.isEmpty()) {
                indDad = "0";
            } else {
                indDad = "1"; // Sem Dados
            }
            String linha = "|K001|" + indDad + "|";
            insereLinhaEFD(parametro,linha);
            qtdRegK001 = 1;
            this.gravaRegistro9900("K001", qtdRegK001);
        }
    }

}
