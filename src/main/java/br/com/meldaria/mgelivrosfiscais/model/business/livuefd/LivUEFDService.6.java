package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LivUEFDService {
	private boolean fbooRegistroMarcado1400;
	private boolean isGerarK200CTE;
	private int qtdRegBloco0;
	private int qtdRegBlocoC;
	private int qtdRegBlocoD;
	private int qtdRegBlocoE;
	private int qtdRegE531;
	private int qtdRegBlocoG;
	private int qtdRegBlocoH;
	private int qtdRegBlocoK;
	private int qtdRegBloco1;
	private int qtdReg1001;
	private int qtdReg1010;
	private int qtdReg1100;
	private int qtdReg1105;
	private int qtdReg1110;
	private int qtdReg1200;
	private int qtdReg1210;
	private int qtdReg1400;
	private int qtdReg1600;
	private int qtdReg1900;
	private int qtdReg1910;
	private int qtdReg1920;
	private int qtdReg1921;
	private int qtdReg1922;
	private int qtdReg1923;
	private int qtdReg1925;
	private int qtdReg1926;
	private int qtdReg1990;
	private int qtdRegBloco9;
	private int qtdReg9001;
	private int qtdReg9900;
	private int qtdReg9990;
	private int qtdReg9999;
	NativeSql queReg1100;
	NativeSql queReg0000;
	NativeSql queRegK200;
	NativeSql queRegK200CTE;
	ResultSetDecorator rs_queReg1100 = null;
	ResultSetDecorator rs_queReg1600 = null;
	ResultSetDecorator rs_queReg1200 = null;
	ResultSetDecorator rs_queReg0000 = null;
	ResultSetDecorator rs_queRegK200 = null;
	private List<String> cliBloco0 = null;
	private List<String> cliEFD = null;
	private Map<String, cliVol0190Bean> cliVol0190 = null;
	private Map<String, CliVol0220Bean> cliVol0220 = null;
	private Map<BigDecimal, List<CliVol0220Bean>> cliVol0220Prod = null;
	private List<Long> cliInf0450 = null;
	private List<BigDecimal> cliTOP0400 = null;
	private List<BigDecimal> cliObs0460 = null;
	private List<BigDecimal> cliContas0500 = null;
	private List<BigDecimal> cliCCusto0600 = null;
	private List<CliProd0200Bean> cliProd0200 = null;
	private Set<BigDecimal> cliParc0150 = null;
	private Map<String, CliMRegC190Bean> cliMRegC190 = null;
	private Map<String, cliMReg1400Bean> cliMReg1400 = null;
	private List<CliBem0300Bean> cliBem0300 = null;
	private Map<String, CliMRegC495Bean> cliMRegC495 = null;
	private Map<CliMRegC490Bean, CliMRegC490Bean> cliMRegC490 = null;
	private Map<String, List<CliMRegC490Bean>> cliMRegC490List = null;
	private List<BigDecimal> listNumeroItensUsadosC170 = null;
	private List<QueMRegE115Bean> queMRegE115 = new ArrayList<>();
	private List<QueMRegE116Bean> queMRegE116 = new ArrayList<>();
	private List<QueMRegE250Bean> queMRegE250 = new ArrayList<>();
	private List<QueMRegE510Bean> queMRegE510 = new ArrayList<>();
	private List<QueMRegE530Bean> queMRegE530 = new ArrayList<>();
	private List<QueMRegE530Bean> queMRegE530_DFis = new ArrayList<>();
	private Map<BigDecimal, List<QueMRegE531Bean>> mapReg531List = null;
	private Map<Timestamp, List<QueMRegH005Bean>> mapRegH005List = null;
	private Map<Timestamp, List<QueMRegH010Bean>> mapRegH010List = null;
	private Map<String, List<QueMRegH020Bean>> mapRegH020List = null;
	private Map<String, List<QueMRegG126Bean>> queMRegG126 = new TreeMap<>();
	private Map<String, List<QueMRegG130Bean>> queMRegG130 = new TreeMap<>();
	private Map<String, List<QueMRegG140Bean>> queMRegG140 = new TreeMap<>();
	private List<QueMRegH010Bean> queMRegH010 = new ArrayList<>();
	private List<QueMRegK200Bean> queMRegK200 = new ArrayList<>();
	private List<QueMReg1600Bean> queMReg1600 = new ArrayList<>();
	private List<QueMReg9900Bean> queMReg9900List = new ArrayList<>();

	private void gravaRegistroK200(LivUEFDBean parametro) throws Exception {
		this.queMRegK200.clear();

		while (this.rs_queRegK200.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// zero stock is always skipped; negative stock only when negatives are not to be shown
			if (this.rs_queRegK200.getBigDecimal("QTDEST").compareTo(BigDecimal.ZERO) <= 0
					&& (!parametro.isApresentaNegativosK200()
							|| this.rs_queRegK200.getBigDecimal("QTDEST").compareTo(BigDecimal.ZERO) >= 0)) {
				continue;
			}

			QueMRegK200Bean k200 = new QueMRegK200Bean();
			k200.setReg("K200");
			k200.setDtEst(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));
			String codPosse = "";
			// TIPO "P" with CODPARC zero gives indicator "0", "P" with a partner gives "1", and
			// any other TIPO gives "2". Only indicator "0" leaves COD_PART empty and skips
			// registering the partner for block 0.
			if ("P".equals(this.rs_queRegK200.getString("TIPO"))) {
				if (this.rs_queRegK200.getBigDecimal("CODPARC").compareTo(BigDecimal.ZERO) == 0) {
					codPosse = "0";
				} else {
					codPosse = "1";
				}
			} else {
				codPosse = "2";
			}

			k200.setIndEst(codPosse);
			if ("0".equals(codPosse)) {
				k200.setCodPart("");
			} else {
				k200.setCodPart(BasDTSIService.formatCodpart(this.rs_queRegK200.getBigDecimal("CODPARC")));
				this.guardarParceiro(this.rs_queRegK200.getBigDecimal("CODPARC"), "K200");
			}

			k200.setCodItem(this.getCodigoProduto("", this.rs_queRegK200.getLong("CODPROD")));
			this.guardarProduto(this.rs_queRegK200.getLong("CODPROD"), k200.getCodItem(), "", "", 0);
			// The quantity is written with three decimal places.
			k200.setQtd(PersistenceHelper.formatBigDecimal(this.rs_queRegK200.getBigDecimal("QTDEST"), 3));
			this.queMRegK200.add(k200);
		}
	}

	private ResultSetDecorator abreRegK200(LivUEFDBean parametro) throws Exception {
		ResultSetDecorator rs_Result = null;
		if (this.isGerarK200CTE) {
			this.queRegK200CTE.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			this.queRegK200CTE.setNamedParameter("DTBASE",
					parametro.getDatK200Cte() == null ? new Timestamp(0L) : parametro.getDatK200Cte());
			rs_Result = new ResultSetDecorator(this.queRegK200CTE.executeQuery(), "queRegK200CTE");
		} else {
			this.queRegK200.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			// DTBASE is derived from the final date: it is shifted by TimeUtils.add and then has
			// its time part cleared.
			this.queRegK200.setNamedParameter("DTBASE",
					new Timestamp(TimeUtils.clearTime(TimeUtils.add(parametro.getDtFinal().getTime(), 1, 5))));
			rs_Result = new ResultSetDecorator(this.queRegK200.executeQuery(), "queRegK200");
		}

		return rs_Result;
	}

	private BufferedWriter rewrite(File file) throws IOException {
		// FileWriter truncates an existing file and uses the platform default charset.
		return new BufferedWriter(new FileWriter(file));
	}

	private void abreReg0000(LivUEFDBean parametro) throws Exception {
		this.queReg0000.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		this.rs_queReg0000 = new ResultSetDecorator(this.queReg0000.executeQuery(), "queReg0000");
		// This moves the cursor onto the first row so later reads can take columns directly. The
		// boolean result is not checked.
		this.rs_queReg0000.next();
	}

	private void abreClientDataSets() {
		// Every run gets fresh collections. The TreeSet and TreeMap instances keep keys sorted,
		// which fixes the output order. The HashMap instances give no order.
		this.cliEFD = new ArrayList<>();
		this.cliBloco0 = new ArrayList<>();
		this.cliParc0150 = new TreeSet<>();
		this.cliProd0200 = new ArrayList<>();
		this.cliBem0300 = new ArrayList<>();
		this.cliTOP0400 = new ArrayList<>();
		this.cliInf0450 = new ArrayList<>();
		this.cliObs0460 = new ArrayList<>();
		this.cliContas0500 = new ArrayList<>();
		this.cliCCusto0600 = new ArrayList<>();
		this.cliMRegC490 = new HashMap<>();
		this.cliMRegC490List = new TreeMap<>();
		this.cliMRegC495 = new HashMap<>();
		this.cliMRegC190 = new TreeMap<>();
		this.cliMReg1400 = new TreeMap<>();
		this.cliVol0190 = new TreeMap<>();
		this.cliVol0220 = new TreeMap<>();
		this.cliVol0220Prod = new HashMap<>();
		this.listNumeroItensUsadosC170 = new ArrayList<>();
		this.mapReg531List = new TreeMap<>();
		this.mapRegH005List = new TreeMap<>();
		this.mapRegH010List = new TreeMap<>();
		this.mapRegH020List = new TreeMap<>();
	}

	private void geraBloco9(LivUEFDBean parametro) throws Exception {
		if (!blocoMarcado("9")) {
			return;
		}

		this.qtdReg9001 = 0;
		this.qtdReg9900 = 0;
		this.qtdReg9990 = 0;
		this.qtdReg9999 = 0;
		this.geraRegistro9001(parametro);
		if (this.registroMarcado("9990", "")) {
			this.qtdReg9990 = 1;
		}

		// The 9990 and 9999 counts are queued as 9900 entries before geraRegistro9900 writes the
		// queue, so both appear in it. Entries queued after that call would not be written.
		this.gravaRegistro9900("9990", this.qtdReg9990);
		if (this.registroMarcado("9999", "")) {
			this.qtdReg9999 = 1;
		}

		this.gravaRegistro9900("9999", this.qtdReg9999);
		this.qtdReg9900 = this.geraRegistro9900(parametro);
		if (this.registroMarcado("9900", "")) {
			// The 9900 line for 9900 counts itself. For example, 12 written entries plus this line
			// gives a quantity of 13.
			++this.qtdReg9900;
			this.insereLinhaEFD(parametro, "|9900|9900|" + this.qtdReg9900 + "|");
		}

		// The 9990 total covers block 9 only, including the 9990 and 9999 lines themselves. The
		// 9999 total below adds every block's count. Each block count must already be set by its
		// own block generator before this runs.
		this.qtdRegBloco9 = this.qtdReg9001 + this.qtdReg9900 + this.qtdReg9990 + this.qtdReg9999;
		this.geraTotalizador(parametro, "9990", this.qtdRegBloco9);
		int qtdTotReg = this.qtdRegBloco0 + this.qtdRegBlocoC + this.qtdRegBlocoD + this.qtdRegBlocoE
				+ this.qtdRegBlocoG + this.qtdRegBlocoH + this.qtdRegBlocoK + this.qtdRegBloco1 + this.qtdRegBloco9;
		this.geraTotalizador(parametro, "9999", qtdTotReg);
	}

	private int geraRegistro9900(LivUEFDBean parametro) throws Exception {
		int result = 0;

		for (QueMReg9900Bean r9900 : this.queMReg9900List) {
			// Checked on each entry so that a cancelled background process stops the loop.
			BackgroundProcess.getInstance().isCanceledProcess();
			// Only entries with a non-zero quantity produce a line. The return value is the number
			// of lines written, not the sum of the quantities.
			if (r9900.getQtdRegBlc() != 0) {
				++result;
				this.insereLinhaTXT(parametro, r9900, r9900.getReg());
			}
		}

		return result;
	}

	private void geraRegistro9001(LivUEFDBean parametro) throws Exception {
		if (this.registroMarcado("9001", "")) {
			String ind_dad;
			// Only blocks 0, C and D decide the data indicator. Lines in E, G, H, K or 1 alone
			// still yield "1".
			if (this.qtdRegBloco0 + this.qtdRegBlocoC + this.qtdRegBlocoD > 0) {
				ind_dad = "0";
			} else {
				ind_dad = "1";
			}

			String strLinha = "|9001|" + ind_dad + "|";
			this.insereLinhaEFD(parametro, strLinha);
			this.qtdReg9001 = 1;
			this.gravaRegistro9900("9001", this.qtdReg9001);
		}
	}

	private void geraTotalizador(LivUEFDBean parametro, String tipoRegistro, int qtdLinhas) throws Exception {
		if (!this.registroMarcado(tipoRegistro, "")) {
			return;
		}

		String strLinha = "|" + tipoRegistro + "|" + qtdLinhas + "|";
		// Totalizers whose register starts with '0' go to the block 0 buffer. All others go
		// straight to the EFD output.
		if (tipoRegistro.charAt(0) == '0') {
			this.insereLinhaBloco0(strLinha);
		} else {
			this.insereLinhaEFD(parametro, strLinha);
		}

	}

	private void geraBloco1(LivUEFDBean parametro) throws Exception {
		if (!this.blocoMarcado("1")) {
			return;
		}

		// Each result set is opened only when its register is marked. The finally block below
		// closes all three, even when generation throws.
		if (this.registroMarcado("1100", "")) {
			this.queReg1100.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			this.queReg1100.setNamedParameter("DTINI", parametro.getDtInicial());
			this.queReg1100.setNamedParameter("DTFIM", parametro.getDtFinal());
			this.rs_queReg1100 = new ResultSetDecorator(this.queReg1100.executeQuery(), "queReg1100");
		}

		if (this.registroMarcado("1200", "")) {
			this.rs_queReg1200 = this.abreReg1200(parametro);
		}

		if (this.registroMarcado("1600", "")) {
			this.rs_queReg1600 = this.abreReg1600(parametro);
		}

		try {
			// The counters are reset on every call, so the block 1 total reflects only this run.
			this.qtdReg1001 = 0;
			this.qtdReg1010 = 0;
			this.qtdReg1100 = 0;
			this.qtdReg1105 = 0;
			this.qtdReg1110 = 0;
			this.qtdReg1200 = 0;
			this.qtdReg1210 = 0;
			this.qtdReg1400 = 0;
			this.qtdReg1600 = 0;
			this.qtdReg1900 = 0;
			this.qtdReg1910 = 0;
			this.qtdReg1920 = 0;
			this.qtdReg1921 = 0;
			this.qtdReg1922 = 0;
			this.qtdReg1923 = 0;
			this.qtdReg1925 = 0;
			this.qtdReg1926 = 0;
			this.qtdReg1990 = 0;
			// drop 1400 entries without a positive value
			Iterator<Map.Entry<String, cliMReg1400Bean>> iter = this.cliMReg1400.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, cliMReg1400Bean> entry = iter.next();
				cliMReg1400Bean reg1400 = entry.getValue();
				if (BigDecimalUtil.getValueOrZero(reg1400.getValor()).compareTo(BigDecimal.ZERO) <= 0) {
					iter.remove();
				}
			}

			this.geraRegistro1001(parametro);
			this.geraRegistro1010(parametro);
			if (this.registroMarcado("1100", "")) {
				this.gravaRegistro1100(parametro);
				this.gravaRegistro9900("1100", this.qtdReg1100);
				this.gravaRegistro9900("1105", this.qtdReg1105);
				this.gravaRegistro9900("1110", this.qtdReg1110);
			}

			if (this.registroMarcado("1200", "")) {
				this.gravaRegistro1200(parametro);
				this.gravaRegistro9900("1200", this.qtdReg1200);
				this.gravaRegistro9900("1210", this.qtdReg1210);
			}

			// The 1400 entries are cleared after writing, so a later call cannot emit them again.
			if (this.fbooRegistroMarcado1400 && !this.cliMReg1400.isEmpty()) {
				this.qtdReg1400 = this.geraRegistroComum(parametro, "1400", this.cliMReg1400);
				this.gravaRegistro9900("1400", this.qtdReg1400);
				this.cliMReg1400.clear();
			}

			if (this.registroMarcado("1600", "")) {
				this.gravaRegistro1600();
				this.qtdReg1600 = this.geraRegistroQueMReg1600(parametro, "1600", this.queMReg1600);
				this.gravaRegistro9900("1600", this.qtdReg1600);
			}

			this.gravaRegistro1900(parametro);
			// The 1990 line is counted as 1 and is included in its own block total.
			if (this.registroMarcado("1990", "")) {
				this.qtdReg1990 = 1;
			}

			this.qtdRegBloco1 = this.qtdReg1001 + this.qtdReg1010 + this.qtdReg1100 + this.qtdReg1105 + this.qtdReg1110
					+ this.qtdReg1200 + this.qtdReg1210 + this.qtdReg1400 + this.qtdReg1600 + this.qtdReg1900
					+ this.qtdReg1910 + this.qtdReg1920 + this.qtdReg1921 + this.qtdReg1922 + this.qtdReg1923
					+ this.qtdReg1925 + this.qtdReg1926 + this.qtdReg1990;
			this.geraTotalizador(parametro, "1990", this.qtdRegBloco1);
			this.gravaRegistro9900("1990", this.qtdReg1990);
		} finally {
			JdbcUtils.closeResultSet(this.rs_queReg1100);
			JdbcUtils.closeResultSet(this.rs_queReg1200);
			JdbcUtils.closeResultSet(this.rs_queReg1600);
		}

	}

	private int geraRegistroQueMReg1600(LivUEFDBean parametro, String string, List<QueMReg1600Bean> queMReg1600)
			throws Exception {
		int result = 0;

		for (QueMReg1600Bean r1600 : queMReg1600) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, r1600, r1600.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegG140(LivUEFDBean parametro, String string,
			Map<String, List<QueMRegG140Bean>> queMRegG140, QueMRegG125Bean g125) throws Exception {
		int result = 0;
		// The key is "codProd:codIndBem:tipoMov" built with String.valueOf, so a null part becomes
		// the text "null". When no key matches, no lines are written and the method returns 0.
		List<QueMRegG140Bean> queMRegG140List = queMRegG140.get(String.valueOf(g125.getCodProd()) + ":"
				+ String.valueOf(g125.getCodIndBem()) + ":" + String.valueOf(g125.getTipoMov()));
		if (queMRegG140List != null) {
			for (QueMRegG140Bean g140 : queMRegG140List) {
				BackgroundProcess.getInstance().isCanceledProcess();
				++result;
				this.insereLinhaTXT(parametro, g140, g140.getReg());
			}
		}

		return result;
	}

	private int geraRegistroQueMRegG130(LivUEFDBean parametro, String string,
			Map<String, List<QueMRegG130Bean>> queMRegG130, QueMRegG125Bean g125) throws Exception {
		int result = 0;
		List<QueMRegG130Bean> queMRegG130List = queMRegG130.get(String.valueOf(g125.getCodProd()) + ":"
				+ String.valueOf(g125.getCodIndBem()) + ":" + String.valueOf(g125.getTipoMov()));
		if (queMRegG130List != null) {
			for (QueMRegG130Bean g130 : queMRegG130List) {
				BackgroundProcess.getInstance().isCanceledProcess();
				++result;
				this.insereLinhaTXT(parametro, g130, g130.getReg());
			}
		}

		return result;
	}

	private int geraRegistroQueMRegG126(LivUEFDBean parametro, String string,
			Map<String, List<QueMRegG126Bean>> queMRegG126, QueMRegG125Bean g125) throws Exception {
		int result = 0;
		List<QueMRegG126Bean> queMRegG126List = queMRegG126.get(String.valueOf(g125.getCodProd()) + ":"
				+ String.valueOf(g125.getCodIndBem()) + ":" + String.valueOf(g125.getTipoMov()));
		if (queMRegG126List != null) {
			for (QueMRegG126Bean g126 : queMRegG126List) {
				BackgroundProcess.getInstance().isCanceledProcess();
				++result;
				this.insereLinhaTXT(parametro, g126, g126.getReg());
			}
		}

		return result;
	}

	private int geraRegistroQueMRegE116(LivUEFDBean parametro, String string, List<QueMRegE116Bean> queMRegE116)
			throws Exception {
		int result = 0;

		for (QueMRegE116Bean e116 : queMRegE116) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e116, e116.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegE115(LivUEFDBean parametro, String string, List<QueMRegE115Bean> queMRegE115)
			throws Exception {
		int result = 0;

		for (QueMRegE115Bean e115 : queMRegE115) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e115, e115.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegH010(LivUEFDBean parametro, String string, List<QueMRegH010Bean> queMRegH010)
			throws Exception {
		int result = 0;

		for (QueMRegH010Bean h010 : queMRegH010) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, h010, h010.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegE510(LivUEFDBean parametro, String string, List<QueMRegE510Bean> queMRegE510)
			throws Exception {
		int result = 0;

		for (QueMRegE510Bean e510 : queMRegE510) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e510, e510.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegE530(LivUEFDBean parametro, String string, List<QueMRegE530Bean> queMRegE530)
			throws Exception {
		int result = 0;

		for (QueMRegE530Bean e530 : queMRegE530) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e530, e530.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegE530_DFis(LivUEFDBean parametro, String string, List<QueMRegE530Bean> queMRegE530_DFis)
			throws Exception {
		int result = 0;

		for (QueMRegE530Bean e530 : queMRegE530_DFis) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e530, e530.getReg());
			// The E531 count accumulates in a field that is never reset here. The return value
			// counts only E530 lines.
			this.qtdRegE531 += this.geraRegistroQueMRegE531(parametro, "E531", this.mapReg531List.get(e530.getNuNota()));
		}

		return result;
	}

	private int geraRegistroQueMRegE250(LivUEFDBean parametro, String string, List<QueMRegE250Bean> queMRegE250)
			throws Exception {
		int result = 0;

		for (QueMRegE250Bean e250 : queMRegE250) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e250, e250.getReg());
		}

		return result;
	}

	private void geraRegistro1001(LivUEFDBean parametro) throws Exception {
		if (this.registroMarcado("1001", "")) {
			String ind_dad;
			// From file version 7 on, or from version 5 on with 1010 marked, the indicator is
			// always "0" and no result set is probed. Below that, it is "1" only when every marked
			// source (1100, 1200, 1400, 1600) is empty.
			if ((parametro.getVersaoArquivo() < 5 || !this.registroMarcado("1010", ""))
					&& parametro.getVersaoArquivo() < 7) {
				// Each next() call here is reached only when its register is marked, because the
				// short-circuit skips it otherwise. That matters because the matching result set
				// is opened only for marked registers and is null otherwise. Each call moves that
				// cursor forward by one row before the 1100, 1200 and 1600 writers read from it.
				if ((!this.registroMarcado("1100", "") || !this.rs_queReg1100.next())
						&& (!this.registroMarcado("1200", "") || !this.rs_queReg1200.next())
						&& (!this.fbooRegistroMarcado1400 || this.cliMReg1400.isEmpty())
						&& (!this.registroMarcado("1600", "") || !this.rs_queReg1600.next())) {
					ind_dad = "1";
				} else {
					ind_dad = "0";
				}
			} else {
				ind_dad = "0";
			}

			String strLinha = "|1001|" + ind_dad + "|";
			this.insereLinhaEFD(parametro, strLinha);
			this.qtdReg1001 = 1;
			this.gravaRegistro9900("1001", this.qtdReg1001);
		}
	}
}
