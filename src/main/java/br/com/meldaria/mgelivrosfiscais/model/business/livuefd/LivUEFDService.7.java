package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LivUEFDService {
	

	private final Timestamp dat01012011;

	/**
	 * Each counter holds the number of lines written for one record type. The counters are reset
	 * when their block starts, reported to 9900, and added into the block's 990 total.
	 */
	private int qtdRegBlocoE = 0;
	private int qtdRegE001 = 0;
	private int qtdRegE100 = 0;
	private int qtdRegE200 = 0;
	private int qtdRegE110 = 0;
	private int qtdRegE111 = 0;
	private int qtdRegE112 = 0;
	private int qtdRegE113 = 0;
	private int qtdRegE115 = 0;
	private int qtdRegE116 = 0;
	private int qtdRegE210 = 0;
	private int qtdRegE220 = 0;
	private int qtdRegE230 = 0;
	private int qtdRegE240 = 0;
	private int qtdRegE250 = 0;
	private int qtdRegE300 = 0;
	private int qtdRegE310 = 0; // FILHO E300
	private int qtdRegE311 = 0; // FILHO E310
	private int qtdRegE312 = 0; // FILHO E311
	private int qtdRegE313 = 0; // FILHO E311
	private int qtdRegE316 = 0; // FILHO E310
	private int qtdRegE500 = 0;
	private int qtdRegE510 = 0;
	private int qtdRegE520 = 0;
	private int qtdRegE530 = 0;
	private int qtdRegE530_DFis = 0;
	private int qtdRegE531 = 0;
	private int qtdRegE990 = 0;

	private int qtdRegBlocoG = 0;
	private int qtdRegG001 = 0;
	private int qtdRegG110 = 0;
	private int qtdRegG125 = 0;
	private int qtdRegG126 = 0;
	private int qtdRegG130 = 0;
	private int qtdRegG140 = 0;
	private int qtdRegG990 = 0;

	private int qtdRegBlocoH = 0;
	private int qtdRegH001 = 0;
	private int qtdRegH005 = 0;
	private int qtdRegH010 = 0;
	private int qtdRegH020 = 0;
	private int qtdRegH990 = 0;

	private int qtdReg1010 = 0;

	private BigDecimal vlrTotH005;

	ResultSetDecorator rs_queRegG125 = null;
	ResultSetDecorator rs_queRegH010 = null;
	ResultSetDecorator rs_queRegH020 = null;
	ResultSetDecorator rs_queReg1100 = null;
	ResultSetDecorator rs_queReg1600 = null;
	ResultSetDecorator rs_queReg1200 = null;
	ResultSetDecorator rs_queTSIIUF = null;

	private Map<String, cliMReg1400Bean> cliMReg1400 = null;

	private List<QueMRegE100Bean> queMRegE100 = new ArrayList<QueMRegE100Bean>();
	private List<QueMRegE300Bean> queMRegE300 = new ArrayList<QueMRegE300Bean>();

	private List<QueMRegE310Bean> queMRegE310 = new ArrayList<QueMRegE310Bean>();
	private List<QueMRegE310V011Bean> queMRege310_V011 = new ArrayList<QueMRegE310V011Bean>();
	private List<QueMRegE311Bean> queMRegE311 = new ArrayList<QueMRegE311Bean>();
	private List<QueMRegE312Bean> queMRegE312 = new ArrayList<QueMRegE312Bean>();
	private List<QueMRegE313Bean> queMRegE313 = new ArrayList<QueMRegE313Bean>();
	private List<QueMRegE316Bean> queMRegE316 = new ArrayList<QueMRegE316Bean>();

	private List<QueMRegG125Bean> queMRegG125 = new ArrayList<QueMRegG125Bean>();
	private List<QueMRegG110Bean> queMRegG110 = new ArrayList<QueMRegG110Bean>();
	/**
	 * TreeMap keeps the child lists sorted by key.
	 */
	private Map<String, List<QueMRegG126Bean>> queMRegG126 = new TreeMap<String, List<QueMRegG126Bean>>();
	private Map<String, List<QueMRegG130Bean>> queMRegG130 = new TreeMap<String, List<QueMRegG130Bean>>();
	private Map<String, List<QueMRegG140Bean>> queMRegG140 = new TreeMap<String, List<QueMRegG140Bean>>();

	private List<QueMRegH010Bean> queMRegH010 = new ArrayList<QueMRegH010Bean>();

	private LivDLiv dmLIV = null;

	JdbcWrapper jdbc;

	private void geraRegistro1010(LivUEFDBean parametro) throws Exception {
		String ind_exp; // Atributos Opcionais
		String ind_ccrf; // Atributos Opcionais
		String ind_comb; // Atributos Opcionais
		String ind_usina; // Atributos Opcionais
		String ind_va; // Atributos Opcionais
		String ind_ee; // Atributos Opcionais
		String ind_cart; // Atributos Opcionais
		String ind_form; // Atributos Opcionais
		String ind_aer; // Atributos Opcionais
		String strLinha;

		// && binds tighter than ||, so from layout version 7 the 1010 line is always written,
		// while versions 5 and 6 write it only when 1010 is marked.
		if (parametro.getVersaoArquivo() >= 5 && registroMarcado("1010", "")
				|| parametro.getVersaoArquivo() >= 7) {
			// next() is used only to test whether the query returned at least one row, and it
			// moves the cursor forward one row.
			if (rs_queReg1100 != null && rs_queReg1100.next() && registroMarcado("1100", "")) {
				ind_exp = "S";
			} else {
				ind_exp = "N";
			}

			if (rs_queReg1200 != null && rs_queReg1200.next() && registroMarcado("1200", "")) {
				ind_ccrf = "S";
			} else {
				ind_ccrf = "N";
			}

			ind_comb = "N";

			ind_usina = "N";

			// Unlike the other flags, this one checks the mark before touching cliMReg1400.
			if (registroMarcado("1400", "") && !cliMReg1400.isEmpty()) {
				ind_va = "S";
			} else {
				ind_va = "N";
			}

			ind_ee = "N";

			if (rs_queReg1600 != null && rs_queReg1600.next() && registroMarcado("1600", "")) {
				ind_cart = "S";
			} else {
				ind_cart = "N";
			}

			ind_form = "N";

			ind_aer = "N";

			strLinha = "|1010|" + ind_exp + "|" + ind_ccrf + "|" + ind_comb + "|" + ind_usina + "|" + ind_va + "|"
					+ ind_ee + "|" + ind_cart + "|" + ind_form + "|" + ind_aer + "|";
			insereLinhaEFD(parametro, strLinha);
			// At most one 1010 line is ever written per file.
			qtdReg1010 = 1;
			gravaRegistro9900("1010", qtdReg1010);
		}

	}

	private void geraBlocoH(LivUEFDBean parametro) throws Exception {

		if (!blocoMarcado("H")) {
			return;
		}

		if (registroMarcado("H005", "") || registroMarcado("H010", "")) {
			abreRegH010(parametro);
		}

		if (registroMarcado("H005", "") || registroMarcado("H010", "") || registroMarcado("H020", "")) {
			abreRegH020(parametro);
		}
		try {
			qtdRegH001 = 0;
			qtdRegH005 = 0;
			qtdRegH010 = 0;
			qtdRegH020 = 0;
			qtdRegH990 = 0;

			geraRegistroH001(parametro);

			if (registroMarcado("H005", "") || registroMarcado("H010", "")) {
				gravaRegistroH010(parametro);
				if (registroMarcado("H005", "")) {
					qtdRegH005 = geraRegistroH005(parametro);
				}
				if (registroMarcado("H010", "")) {
					qtdRegH010 = geraRegistroQueMRegH010(parametro, "H010", queMRegH010);
				}
			}

			geraBlocoH_Mud_Trib(parametro);
			gravaRegistro9900("H005", qtdRegH005);
			gravaRegistro9900("H010", qtdRegH010);
			if (registroMarcado("H990", "")) {
				qtdRegH990 = 1;
			}

			// The block total includes H990 itself, which counts as 1 only when it is marked.
			qtdRegBlocoH = (qtdRegH001 + qtdRegH005 + qtdRegH010 + qtdRegH020 + qtdRegH990);
			geraTotalizador(parametro, "H990", qtdRegBlocoH);
			gravaRegistro9900("H990", qtdRegH990);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegH010);
		}
	}

	private int geraRegistroH005(LivUEFDBean parametro) throws Exception {
		String strLinha = "";
		int result = 0;
		// A zero epoch time counts as no inventory date, the same as null, so H005 is skipped.
		if (parametro.getDatInventario() != null && parametro.getDatInventario().getTime() != 0) {
			strLinha = "|H005|" + StringUtils.formatTimestamp(parametro.getDatInventario(), "ddMMyyyy") + "|";
			// Zero or negative totals are written as a plain "0" instead of a formatted value.
			if (vlrTotH005.compareTo(BigDecimal.ZERO) > 0) {
				strLinha += PersistenceHelper.formatBigDecimal(vlrTotH005, 2) + "|";
			} else {
				strLinha += "0|";
			}
			// From layout version 5, H005 carries one more field, always "01" here.
			if (parametro.getVersaoArquivo() >= 5) {
				strLinha += "01|";
			}
			insereLinhaEFD(parametro, strLinha);
			result = 1;
		}

		return result;
	}

	private void geraRegistroH001(LivUEFDBean parametro) throws Exception {
		String strLinha;
		String ind_dad;

		if (!registroMarcado("H001", "")) {
			return;
		}

		ind_dad = "1";
		if (parametro.getDatInventario() != null && parametro.getDatInventario().getTime() != 0) {
			// When H005 is marked, the || stops before next() is called. Otherwise next() probes
			// for a row and beforeFirst() rewinds so the H010 rows are later read from the start.
			if (registroMarcado("H005", "") || rs_queRegH010 != null && rs_queRegH010.next()) {
				rs_queRegH010.beforeFirst();
				ind_dad = "0";
			}
		}
		// Rewound for the same reason: the probe must not consume the first H020 row.
		if (registroMarcado("H005", "") && rs_queRegH020 != null && rs_queRegH020.next()) {
			rs_queRegH020.beforeFirst();
			ind_dad = "0";
		}

		strLinha = "|H001|" + ind_dad + "|";
		insereLinhaEFD(parametro, strLinha);
		qtdRegH001 = 1;

		gravaRegistro9900("H001", qtdRegH001);
	}

	private void geraBlocoG(LivUEFDBean parametro) throws Exception {

		// Block G is never produced for periods that start before dat01012011.
		if (parametro.getDtInicial().getTime() < dat01012011.getTime() || !blocoMarcado("G")) {
			return;
		}

		if (registroMarcado("G110", "")) {
			abreRegG125(parametro);

		}
		try {
			qtdRegG001 = 0;
			qtdRegG110 = 0;
			qtdRegG125 = 0;
			qtdRegG126 = 0;
			qtdRegG130 = 0;
			qtdRegG140 = 0;
			qtdRegG990 = 0;

			geraRegistroG001(parametro);

			if (registroMarcado("G110", "")) {
				gravaRegistroG110(parametro);
				qtdRegG125 = geraRegistroG125(parametro);
				gravaRegistro9900("G110", qtdRegG110);
				gravaRegistro9900("G125", qtdRegG125);
				gravaRegistro9900("G126", qtdRegG126);
				gravaRegistro9900("G130", qtdRegG130);
				gravaRegistro9900("G140", qtdRegG140);
			}
			if (registroMarcado("G990", "")) {
				qtdRegG990 = 1;
			}

			qtdRegBlocoG = (qtdRegG001 + qtdRegG110 + qtdRegG125 + qtdRegG126 + qtdRegG130 + qtdRegG140 + qtdRegG990);
			geraTotalizador(parametro, "G990", qtdRegBlocoG);
			gravaRegistro9900("G990", qtdRegG990);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegG125);
		}
	}

	private int geraRegistroG125(LivUEFDBean parametro) throws Exception {
		int result = 0;

		if (!queMRegG125.isEmpty()) {
			try {

				Iterator<QueMRegG125Bean> i = queMRegG125.iterator();
				QueMRegG125Bean g125;
				while (i.hasNext()) {

					g125 = i.next();

					// Checked on every row so a long loop can see a cancel request. The return
					// value is ignored here.
					BackgroundProcess.getInstance().isCanceledProcess();

					insereLinhaTXT(parametro, g125, g125.getReg());
					result++;

					// G126, G130 and G140 children follow right after their G125 parent. Their
					// counts build up in the fields that geraBlocoG resets and then reports to
					// 9900.
					qtdRegG126 += geraRegistroQueMRegG126(parametro, "G126", queMRegG126, g125);

					qtdRegG130 += geraRegistroQueMRegG130(parametro, "G130", queMRegG130, g125);

					qtdRegG140 += geraRegistroQueMRegG140(parametro, "G140", queMRegG140, g125);

				}
			} catch (Throwable e) {
				throw e;
			}

		}

		// The queues are always emptied, even when nothing was written, so a later call cannot
		// write the same rows again.
		queMRegG110.clear();
		queMRegG125.clear();
		queMRegG126.clear();
		queMRegG130.clear();
		queMRegG140.clear();

		return result;
	}

	private void geraRegistroG001(LivUEFDBean parametro) throws Exception {
		String strLinha;
		String ind_dad;

		if (!registroMarcado("G001", "")) {
			return;
		}

		// "0" means the block has data, which needs G110 and G125 marked and at least one G125
		// row.
		if (registroMarcado("G110", "") && registroMarcado("G125", "") && rs_queRegG125.next()) {
			ind_dad = "0";
		} else {
			ind_dad = "1";
		}

		strLinha = "|G001|" + ind_dad + "|";
		insereLinhaEFD(parametro, strLinha);
		qtdRegG001 = 1;

		gravaRegistro9900("G001", qtdRegG001);
	}

	private void geraBlocoE(LivUEFDBean parametro) throws Exception {

		qtdRegE001 = 0;
		qtdRegE100 = 0;
		qtdRegE200 = 0;
		qtdRegE110 = 0;
		qtdRegE111 = 0;
		qtdRegE112 = 0;
		qtdRegE113 = 0;
		qtdRegE115 = 0;
		qtdRegE116 = 0;
		qtdRegE210 = 0;
		qtdRegE220 = 0;
		qtdRegE230 = 0;
		qtdRegE240 = 0;
		qtdRegE250 = 0;
		qtdRegE300 = 0;
		qtdRegE310 = 0;
		qtdRegE311 = 0;
		qtdRegE312 = 0;
		qtdRegE313 = 0;
		qtdRegE316 = 0;
		qtdRegE500 = 0;
		qtdRegE510 = 0;
		qtdRegE520 = 0;
		qtdRegE530 = 0;
		qtdRegE530_DFis = 0;
		qtdRegE531 = 0;
		qtdRegE990 = 0;

		geraRegistroE001(parametro);

		if (blocoMarcado("E")) {
			gravaRegistroE100(parametro);
			gravaRegistroE200(parametro);
			gravaRegistroE300(parametro);
			// Apuração do IPI
			gravaRegistroE500(parametro);
		} else {
			// With block E unmarked, the E100 queue is emptied before the (false, ...) overload
			// runs, so no E100 rows built earlier remain.
			queMRegE100.clear();
			gravaRegistroE100(false, parametro);
		}

		if (registroMarcado("E990", "")) {
			qtdRegE990 = 1;
		}

		qtdRegBlocoE = (qtdRegE001 + qtdRegE100 + qtdRegE110 + qtdRegE111 + qtdRegE112 + qtdRegE113 + qtdRegE115
				+ qtdRegE116 + qtdRegE200 + qtdRegE210 + qtdRegE220 + qtdRegE230 + qtdRegE240 + qtdRegE250 + qtdRegE300
				+ qtdRegE310 + qtdRegE311 + qtdRegE312 + qtdRegE313 + qtdRegE316 + qtdRegE500 + qtdRegE510 + qtdRegE520
				+ qtdRegE530 + qtdRegE530_DFis + qtdRegE531 + qtdRegE990);
		geraTotalizador(parametro, "E990", qtdRegBlocoE);
		gravaRegistro9900("E990", qtdRegE990);
	}

	private void gravaRegistroE300(LivUEFDBean parametro) throws Exception {
		// E300 and its children exist only from layout version 9 onward.
		if (parametro.getVersaoArquivo() < 9 || !registroMarcado("E300", "")) {
			return;
		}
		// All E300-family queues start empty so rows from an earlier run are not written again.
		queMRegE300.clear();
		queMRegE310.clear();
		queMRege310_V011.clear();
		queMRegE311.clear();
		queMRegE312.clear();
		queMRegE313.clear();
		queMRegE316.clear();

		List<String> ufs = dmLIV.getLisUfDifalFCP(parametro.getCodEmpresa(), parametro.getDtInicial(),
				parametro.getDtFinal());

		// Rewound because this result set may have been read before.
		rs_queTSIIUF.beforeFirst();
		while (rs_queTSIIUF.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// UFs from the query are added only when not already listed, so each UF gets at most
			// one E300.
			if (ufs.indexOf(rs_queTSIIUF.getString("UF")) == -1) {
				ufs.add(rs_queTSIIUF.getString("UF"));
			}
		}

		// Sorting makes E300 records come out in ascending UF order.
		Collections.sort(ufs);
		for (int i = 0; i < ufs.size(); i++) {
			// UFs missing from buscaUFs get no E300 at all.
			if (dmLIV.buscaUFs(jdbc).containsKey(ufs.get(i))) {
				gravaRegistroE300(ufs.get(i), (BigDecimal) dmLIV.buscaUFs(jdbc).get(ufs.get(i)), true, parametro);
				// Each call queues exactly one E300 with its children, and geraRegistroE300 writes
				// and empties the queues. So E300 lines come out one UF at a time, each with its
				// own children.
				qtdRegE300 += geraRegistroE300(parametro);
			}
		}
		gravaRegistro9900("E300", qtdRegE300);
		gravaRegistro9900("E310", qtdRegE310);
		gravaRegistro9900("E311", qtdRegE311);
		gravaRegistro9900("E312", qtdRegE312);
		gravaRegistro9900("E313", qtdRegE313);
		gravaRegistro9900("E316", qtdRegE316);
	}

	private int geraRegistroE300(LivUEFDBean parametro) throws Exception {
		QueMRegE300Bean e300;
		int result = 0;

		Iterator<QueMRegE300Bean> i = queMRegE300.iterator();

		while (i.hasNext()) {
			e300 = i.next();

			insereLinhaTXT(parametro, e300, e300.getReg());
			result++;
			qtdRegE310 += geraRegistroE310(parametro);
		}
		// Clearing after each UF stops one UF's children from being written again under the next
		// E300.
		queMRegE300.clear();
		queMRegE310.clear();
		queMRege310_V011.clear();
		queMRegE311.clear();
		queMRegE312.clear();
		queMRegE313.clear();
		queMRegE316.clear();

		return result;
	}

	private int geraRegistroE310(LivUEFDBean parametro) throws Exception {
		int result = 0;
		List<?> listE310 = null;

		// From layout version 10 the E310 rows come from the V011 list, and queMRegE310 is
		// ignored.
		if (parametro.getVersaoArquivo() >= 10) {
			// Utilizar lista de E310 nova
			listE310 = this.queMRege310_V011;
		} else {
			listE310 = this.queMRegE310;
		}

		// Every queued E311 and E316 entry is written under each E310 in the list, with no
		// per-E310 filter.
		for (Object e310 : listE310) {
			insereLinhaTXT(parametro, e310, "E310");
			result++;
			qtdRegE311 += geraRegistroE311(parametro);
			qtdRegE316 += geraRegistroComum(parametro, "e316", queMRegE316);
		}

		return result;

	}

	private int geraRegistroE311(LivUEFDBean parametro) throws Exception {
		int result = 0;
		for (QueMRegE311Bean e311 : queMRegE311) {
			insereLinhaTXT(parametro, e311, e311.getReg());
			result++;
			qtdRegE312 += geraRegistroE312(parametro, e311.getNuaja());
			qtdRegE313 += geraRegistroE313(parametro, e311.getNuaja());
		}

		return result;
	}

	private int geraRegistroE312(LivUEFDBean parametro, long nuaja) throws Exception {

		int result = 0;

		for (QueMRegE312Bean e312 : queMRegE312) {
			// Only E312 rows whose nuaja matches the parent E311 are written under it.
			if (nuaja == e312.getNuaja()) {
				insereLinhaTXT(parametro, e312, e312.getReg());
				result++;
			}
		}

		return result;
	}

	private int geraRegistroE313(LivUEFDBean parametro, long nuaja) throws Exception {

		int result = 0;

		for (QueMRegE313Bean e313 : queMRegE313) {
			// Same nuaja matching as E312, so each E313 goes under its own E311.
			if (nuaja == e313.getNuaja()) {
				insereLinhaTXT(parametro, e313, e313.getReg());
				result++;
			}
		}

		return result;
	}

	private void gravaRegistroE300(String ufEmp, BigDecimal codUf, boolean isComFilhos, LivUEFDBean parametro)
			throws Exception {

		QueMRegE300Bean e300 = new QueMRegE300Bean();
		e300.setReg("E300");
		e300.setUf(ufEmp);
		e300.setDtIni(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));
		e300.setDtFin(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));
		// longValue() drops any fractional part of codUf.
		e300.setCodUf(codUf.longValue());
		queMRegE300.add(e300);

		// Children are queued only when requested. This class always passes true.
		if (isComFilhos) {
			gravaRegistroE310(parametro, e300);
		}
	}
}
