package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.CidadeVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SuperSintegraService {

	private BasDTSIService dmTSI = null;

	private NativeSql queRegB490;
	private NativeSql queTotItens;
	private NativeSql queTemKit;
	private ResultSet rsReg0000;

	private String defaultRegB490;

	private int qtdRegBlocoB;
	private int qtdRegB001;
	private int qtdRegB020;
	private int qtdRegB025;
	private int qtdRegB040;
	private int qtdRegB045;
	private int qtdRegB050;
	private int qtdRegB055;
	private int qtdRegB400;
	private int qtdRegB410;
	private int qtdRegB420;
	private int qtdRegB430;
	private int qtdRegB440;
	private int qtdRegB450;
	private int qtdRegB460;
	private int qtdRegB465;
	private int qtdRegB470;
	private int qtdRegB480;
	private int qtdRegB490;
	private int qtdRegB990;

	private int qtdRegC030;
	private int qtdRegC035;
	private int qtdRegC040;
	private int qtdRegC310;
	private boolean booIncluirMP;
	private boolean boofSTEmbut;
	private int grupoICMSDecreto5510;
	private int fintIMPITENSNFE;

	private void gravaRegistroC310(SuperSintegraBean params, ResultSet resultSetRegC020,
			ResultSet rsRegC300, QueMRegC300Bean mRegC300) throws Exception {
		if (!params.getListaRegistros().contains("C310")) {
			return;
		}
		ResultSet rsRegC310 = null;
		try {
			rsRegC310 = abreRegC310(rsRegC300.getInt("NUNOTA"), rsRegC300.getInt("SEQUENCIA"));
			while (rsRegC310.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegC310Bean mRegC310 = new QueMRegC310Bean();
				mRegC310.setReg("C310");
				mRegC310.setChave(rsRegC300.getBigDecimal("NUNOTA"));
				// SEQUENCIA comes from the C300 item number, not from the C310 query.
				mRegC310.setSEQUENCIA(mRegC300.getNum_Item());
				mRegC310.setVl_Bc_Issqn_I(rsRegC310.getBigDecimal("BASEISS"));
				mRegC310.setVl_Issqn_I(rsRegC310.getBigDecimal("VLRISS"));
				mRegC310.setAliq_Issqn(rsRegC310.getBigDecimal("ALIQISS"));
				qtdRegC310++;
				insereLinhaTxt(mRegC310, mRegC310.getReg());
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegC310);
		}
	}

	private boolean temOutrasICMS(String tipoMov, String entSai, String tipIcms, int codTrib,
			int grupoIcms) {
		// An entry whose ICMS group equals a positive grupoICMSDecreto5510 never counts as other
		// ICMS.
		if (!"E".equals(entSai) || grupoICMSDecreto5510 <= 0
				|| grupoICMSDecreto5510 != grupoIcms) {
			// && binds tighter than ||, so the entry and non-"D" conditions apply only to codTrib
			// 10, 30 and 70; the other codes qualify for both entries and exits.
			if ("2".equals(tipIcms) || "3".equals(tipIcms) || codTrib == 50 || codTrib == 51
					|| codTrib == 60
					|| (codTrib == 10 || codTrib == 30 || codTrib == 70) && "E".equals(entSai)
							&& !"D".equals(tipoMov)) {
				return true;
			}
		}
		return false;
	}

	private ResultSet abrirQueTotItens(SuperSintegraBean params, int nuNota, String codModDoc,
			String serieNota, String tipoImpKit) throws Exception {
		queTemKit.setNamedParameter("NUNOTA", nuNota);
		ResultSet rsTemKit = new ResultSetDecorator(queTemKit.executeQuery());
		try {
			queTotItens.setNamedParameter("NUNOTA", nuNota);
			// TEMKIT is "S" only when the kit query returns at least one row; FSTEMBUT and TEMKIT
			// are always both set before the totals query runs.
			if (dmTSI.TipoImpKitPersonalizado(tipoImpKit)) {
				if ("55".equals(codModDoc)) {
					if (fintIMPITENSNFE == 0) {
						queTotItens.setNamedParameter("FSTEMBUT", "N");
						queTotItens.setNamedParameter("TEMKIT", "N");
					} else if (fintIMPITENSNFE == 1) {
						queTotItens.setNamedParameter("FSTEMBUT", "S");
						if (!rsTemKit.next()) {
							queTotItens.setNamedParameter("TEMKIT", "N");
						} else {
							queTotItens.setNamedParameter("TEMKIT", "S");
						}
					} else {
						queTotItens.setNamedParameter("FSTEMBUT", "S");
						queTotItens.setNamedParameter("TEMKIT", "N");
					}
				} else {
					if (booIncluirMP || boofSTEmbut) {
						queTotItens.setNamedParameter("FSTEMBUT", "S");
					} else {
						queTotItens.setNamedParameter("FSTEMBUT", "N");
					}

					// Short-circuit: when booIncluirMP is set the kit result set is not read and
					// TEMKIT stays "N".
					if (!booIncluirMP && rsTemKit.next()) {
						queTotItens.setNamedParameter("TEMKIT", "S");
					} else {
						queTotItens.setNamedParameter("TEMKIT", "N");
					}
				}
			} else {
				// Cupom Fiscal series with kit printing "T" is rejected before any parameters are
				// bound.
				if ("CF".equalsIgnoreCase(serieNota) && "T".equalsIgnoreCase(tipoImpKit)) {
					throw new Exception(String.format("Nota de número único: %d. \nTOP de Cupom Fiscal não pode estar configurada para imprimir Kit e Componentes.", nuNota));
				}
				if ("K".equalsIgnoreCase(tipoImpKit)) {
					queTotItens.setNamedParameter("FSTEMBUT", "N");
					queTotItens.setNamedParameter("TEMKIT", "N");
				} else if ("C".equalsIgnoreCase(tipoImpKit)) {
					queTotItens.setNamedParameter("FSTEMBUT", "S");
					if (!rsTemKit.next()) {
						queTotItens.setNamedParameter("TEMKIT", "N");
					} else {
						queTotItens.setNamedParameter("TEMKIT", "S");
					}
				} else {
					queTotItens.setNamedParameter("FSTEMBUT", "S");
					queTotItens.setNamedParameter("TEMKIT", "N");
				}
			}
			// "*" is passed instead of a product-use filter when ISS is kept.
			if (params.isTirarISS()) {
				queTotItens.setNamedParameter("USOPROD", "S");
			} else {
				queTotItens.setNamedParameter("USOPROD", "*");
			}
			// Only the kit result set is closed here; the returned totals result set belongs to
			// the caller.
			return new ResultSetDecorator(queTotItens.executeQuery());
		} finally {
			PersistenceHelper.closeResultSet(rsTemKit);
		}
	}

	private void gravaRegistroC040(SuperSintegraBean params, ResultSet resultSetRegC020) throws Exception {
		if (!params.getListaRegistros().contains("C040")) {
			return;
		}
		ResultSet rsRegC040 = abreRegC040(resultSetRegC020.getInt("NUNOTA"));
		if (rsRegC040.next()) {
			if (StringUtils.isEmpty(rsRegC040.getInt("NUNOTA"))) {
				return;
			}
			try {
				do {
					BackgroundProcess.getInstance().isCanceledProcess();
					if (rsRegC040.getBigDecimal("BASEISS").compareTo(BigDecimal.ZERO) != 0) {
						QueMRegC040Bean mRegC040 = new QueMRegC040Bean();
						mRegC040.setChave(resultSetRegC020.getBigDecimal("NUNOTA"));
						mRegC040.setReg("C040");
						mRegC040.setVl_Serv_Nt(rsRegC040.getBigDecimal("BASEISS"));
						mRegC040.setVl_Bc_Issqn(rsRegC040.getBigDecimal("BASEISS"));
						mRegC040.setVl_Issqn(rsRegC040.getBigDecimal("VLRISS"));
						mRegC040.setVl_Bc_Irrf(rsRegC040.getBigDecimal("BASEISS"));
						// BASEISS is non-zero here, so the rate is VLRIRF / BASEISS * 100; e.g.
						// VLRIRF 15 over BASEISS 1000 gives 1.5. DECIMAL128 keeps the divide from
						// throwing on non-terminating quotients such as 10 / 3.
						mRegC040.setAliq_Irrf(
								resultSetRegC020.getBigDecimal("VLRIRF")
								.divide(rsRegC040.getBigDecimal("BASEISS"), MathContext.DECIMAL128)
								.multiply(new BigDecimal(100)));
						mRegC040.setVl_Irrf(resultSetRegC020.getBigDecimal("VLRIRF"));
						mRegC040.setVl_Bc_Prev(resultSetRegC020.getBigDecimal("BASEINSS"));
						mRegC040.setVl_Prev(resultSetRegC020.getBigDecimal("VLRINSS"));
						qtdRegC040++;
						insereLinhaTxt(mRegC040, mRegC040.getReg());
					}
				} while (rsRegC040.next());
			} finally {
				PersistenceHelper.closeResultSet(rsRegC040);
			}
		}
	}

	private void gravaRegistroC030(SuperSintegraBean params, ResultSet resultSetRegC020) throws Exception {
		if (!params.getListaRegistros().contains("C030")) {
			return;
		}
		ResultSet rsRegC030 = abreRegC030(resultSetRegC020.getInt("NUNOTA"));
		int seq = 0;
		try {
			while (rsRegC030.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// seq restarts at 1 for each note and numbers its titles in read order.
				seq++;
				QueMRegC030Bean mRegC030 = new QueMRegC030Bean();
				mRegC030.setReg("C030");
				mRegC030.setInd_Emit("0");
				mRegC030.setInd_Tit(StringUtils.stringZero(rsRegC030.getInt("INDTIT"), 2));
				// The title description is filled only for INDTIT 99; other types leave it empty.
				if (rsRegC030.getInt("INDTIT") == 99) {
					mRegC030.setTit(StringUtils.trim(rsRegC030.getString("DESCRTIPTIT")));
				} else {
					mRegC030.setTit("");
				}
				mRegC030.setNum_Tit(StringUtils.stringZero(resultSetRegC020.getInt("NUMNOTA"), 9) + "-"
						+ StringUtils.stringZero(seq, 2));
				mRegC030.setQtd_Parc(rsRegC030.getLong("QTDPARCELAS"));
				mRegC030.setVl_Tit(rsRegC030.getBigDecimal("VLRTITULO"));
				qtdRegC030++;
				insereLinhaTxt(mRegC030, mRegC030.getReg());
				// C035 lines are written right after their C030 so each parcel list follows its
				// title.
				gravaRegistroC035(params, resultSetRegC020, rsRegC030, mRegC030);
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegC030);
		}
	}

	private void gravaRegistroC035(SuperSintegraBean params, ResultSet resultSetRegC020, ResultSet rsRegC030,
			QueMRegC030Bean mRegC030) throws Exception {
		if (!params.getListaRegistros().contains("C035")) {
			return;
		}
		ResultSet rsRegC035 = abreRegC035(resultSetRegC020.getInt("NUNOTA"), rsRegC030.getInt("INDTIT"),
				StringUtils.trim(rsRegC030.getString("DESCRTIPTIT")));
		Long parcela = 0L;
		try {
			while (rsRegC035.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegC035Bean mRegC035 = new QueMRegC035Bean();
				// Parcel numbers restart at 1 for each title.
				parcela++;
				mRegC035.setReg("C035");
				mRegC035.setNum_Parc(parcela);
				mRegC035.setVl_Parc(rsRegC035.getBigDecimal("VLRDESDOB"));
				mRegC035.setDt_Vcto(StringUtils.formatTimestamp(rsRegC035.getTimestamp("DTVENC"), "ddMMyyyy"));
				insereLinhaTxt(mRegC035, mRegC035.getReg());
				qtdRegC035++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegC035);
		}
	}

	/**
	 * Returns how many C005 lines were written, 0 to 2, one per selected C020 and C300; rsReg0000
	 * must already be on a row.
	 */
	private int geraRegistroC005(SuperSintegraBean params) throws Exception {
		int result = 0;
		if (params.getListaRegistros().contains("C020")) {
			String strLinha = "|C005|" + rsReg0000.getString("UF") + "|C020|26|1|";
			result++;
			insereLinhaSupSin(strLinha);
		}
		if (params.getListaRegistros().contains("C300")) {
			String strLinha = "|C005|" + rsReg0000.getString("UF") + "|C300|25|3|";
			result++;
			insereLinhaSupSin(strLinha);
		}
		return result;
	}
	
	private void geraBlocoB(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa) throws Exception {
		if (!params.getListaRegistros().contains("Bloco B")) {
			return;
		}
		ResultSet rsRegB020 = null;
		try {
			// Counters are reset on every call; B001 and B990 always count one line each.
			qtdRegB001 = 1;
			qtdRegB020 = 0;
			qtdRegB025 = 0;
			qtdRegB040 = 0;
			qtdRegB045 = 0;
			qtdRegB050 = 0;
			qtdRegB055 = 0;
			qtdRegB400 = 0;
			qtdRegB410 = 0;
			qtdRegB420 = 0;
			qtdRegB430 = 0;
			qtdRegB440 = 0;
			qtdRegB450 = 0;
			qtdRegB460 = 0;
			qtdRegB465 = 0;
			qtdRegB470 = 0;
			qtdRegB480 = 0;
			qtdRegB490 = 0;
			qtdRegB990 = 1;
			boolean booRegB020IsEmpty = true;
			
			if (params.getListaRegistros().contains("B020")) {
				rsRegB020 = abreRegB020(codEmpresa, params.getDtInicial(), params.getDtFinal());
				// Advancing once tests for emptiness, so gravaRegistroB020 receives the result set
				// already on its first row.
				booRegB020IsEmpty = !rsRegB020.next();
			}
			geraRegistroB001(params, booRegB020IsEmpty);
			gravaRegistro9900(queMReg9900, "B001", qtdRegB001);

			// Filled by B020 and B050 and consumed by B400, so those writers must run before
			// geraRegistroB400.
			Map<String, QueMRegB430Bean> queMRegB430 = new LinkedHashMap<String, QueMRegB430Bean>();

			if (params.getListaRegistros().contains("B020")) {
				if (!booRegB020IsEmpty) {
					qtdRegB020 = gravaRegistroB020(params, rsRegB020, queMRegB430);
				}
				gravaRegistro9900(queMReg9900, "B020", qtdRegB020);
				gravaRegistro9900(queMReg9900, "B025", qtdRegB025);
			}
			if (params.getListaRegistros().contains("B040")) {
				qtdRegB040 = gravaRegistroB040(params, codEmpresa);
				gravaRegistro9900(queMReg9900, "B040", qtdRegB040);
				gravaRegistro9900(queMReg9900, "B045", qtdRegB045);
			}
			if (params.getListaRegistros().contains("B050")) {
				qtdRegB050 = gravaRegistroB050(params, codEmpresa, queMRegB430);
				gravaRegistro9900(queMReg9900, "B050", qtdRegB050);
				gravaRegistro9900(queMReg9900, "B055", qtdRegB055);
			}
			if (params.getListaRegistros().contains("B400")) {
				geraRegistroB400(params, codEmpresa, queMRegB430);
				qtdRegB400 = 1;
				gravaRegistro9900(queMReg9900, "B400", qtdRegB400);
				gravaRegistro9900(queMReg9900, "B410", qtdRegB410);
				gravaRegistro9900(queMReg9900, "B420", qtdRegB420);
				gravaRegistro9900(queMReg9900, "B430", qtdRegB430);
				gravaRegistro9900(queMReg9900, "B440", qtdRegB440);
				gravaRegistro9900(queMReg9900, "B450", qtdRegB450);
				gravaRegistro9900(queMReg9900, "B460", qtdRegB460);
				gravaRegistro9900(queMReg9900, "B465", qtdRegB465);
				gravaRegistro9900(queMReg9900, "B470", qtdRegB470);
				gravaRegistro9900(queMReg9900, "B480", qtdRegB480);
				gravaRegistro9900(queMReg9900, "B490", qtdRegB490);
			}
			// The block total includes the B990 line itself.
			qtdRegBlocoB = qtdRegB001
					+ qtdRegB020 + qtdRegB025
					+ qtdRegB040 + qtdRegB045
					+ qtdRegB050 + qtdRegB055
					+ qtdRegB400
					+ qtdRegB410 + qtdRegB420
					+ qtdRegB430 + qtdRegB440
					+ qtdRegB450 + qtdRegB460
					+ qtdRegB465 + qtdRegB470
					+ qtdRegB480 + qtdRegB490
					+ qtdRegB990;
			geraTotalizador("B990", qtdRegBlocoB);
			gravaRegistro9900(queMReg9900, "B990", qtdRegB990);
		} finally  {
			PersistenceHelper.closeResultSet(rsRegB020);
		}
	}

	private void geraRegistroB400(SuperSintegraBean params, BigDecimal codEmpresa, Map<String, QueMRegB430Bean> queMRegB430) throws Exception {
		ResultSet rsRegB410 = null;
		try {
			rsRegB410 = abreRegB410(codEmpresa, params.getDtInicial(), params.getDtFinal(), params.getUf());
			String indDad;
			// The B410 result set is left on its first row when it has data and is handed on in
			// that position.
			if (!rsRegB410.next()) {
				indDad = "1";
			} else {
				indDad = "0";
			}
			String strLinha = "|B400|" + StringUtils.formatTimestamp(params.getDtInicial(), "ddMMyyyy") + "|"
					+ StringUtils.formatTimestamp(params.getDtFinal(), "ddMMyyyy") + "|" + indDad + "|";
			insereLinhaSupSin(strLinha);
	
			// B470 is written whether or not the period has data; the other B4xx records only when
			// B410 has rows.
			if ("0".equalsIgnoreCase(indDad)) {
				gravaRegistroB410(params, rsRegB410);
				gravaRegistroB420(params, codEmpresa);
				qtdRegB430 = geraRegistroComum("B430", queMRegB430);
				gravaRegistroB440(params, codEmpresa);
				gravaRegistroB450(params, codEmpresa);
				gravaRegistroB470(params, codEmpresa);
				gravaRegistroB490(params, codEmpresa);
			} else {
				gravaRegistroB470(params, codEmpresa);
			}
			// Cleared so B430 entries from this run do not appear in a later one.
			queMRegB430.clear();
		} finally {
			PersistenceHelper.closeResultSet(rsRegB410);
		}
	}

	private void gravaRegistroB490(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		// The due date is computed before the list check, so it is evaluated even when B490 is not
		// requested.
		Timestamp diaPgtoIss = new Timestamp(
				TimeUtils.set(TimeUtils.add(params.getDtInicial().getTime(), 1, 2), params.getDiaPagtoISS(), 5));
		if (!params.getListaRegistros().contains("B490")) {
			return;
		}
		String strAux = defaultRegB490;
		// The SQL text is rebuilt from defaultRegB490 on every call, because removeSQLComment
		// edits the buffer and a UF filter from one run would otherwise carry into the next.
		queRegB490.getSqlBuf().setLength(0);
		queRegB490.getSqlBuf().append(strAux);
		if (!"TODAS".equalsIgnoreCase(params.getUf())) {
			queRegB490.removeSQLComment("COLOCAR_UFORIGEM");
			queRegB490.removeSQLComment("COLOCAR_UFDESTINO");
			queRegB490.setNamedParameter("UF", params.getUf());
		}
		queRegB490.setNamedParameter("CODEMP", codEmpresa);
		queRegB490.setNamedParameter("DTINI", params.getDtInicial());
		queRegB490.setNamedParameter("DTFIM", params.getDtFinal());		
		ResultSet rsRegB490 = new ResultSetDecorator(queRegB490.executeQuery());
		try {
			while (rsRegB490.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// Only rows with positive ISS are written; zero and negative amounts are skipped
				// and not counted.
				if (rsRegB490.getBigDecimal("VLRISS").compareTo(BigDecimal.ZERO) > 0) {
					QueMRegB490Bean mRegB490 = new QueMRegB490Bean();
					mRegB490.setReg("B490");
					mRegB490.setCod_Or(StringUtils.stringZero(rsRegB490.getInt("COD_OR"), 2));
					mRegB490.setVl_Or(rsRegB490.getBigDecimal("VLRISS"));
					mRegB490.setDt_Vcto(StringUtils.formatTimestamp(diaPgtoIss, "ddMMyyyy"));
					// COD_OR 0 and 1 map to fixed revenue codes; any other value leaves Cod_Rec
					// empty.
					if (rsRegB490.getInt("COD_OR") == 0) {
						mRegB490.setCod_Rec("1708");
					} else if (rsRegB490.getInt("COD_OR") == 1) {
						mRegB490.setCod_Rec("1732");
					} else {
						mRegB490.setCod_Rec("");
					}
					CidadeVO queTSICid = getCidadeVO(rsRegB490.getBigDecimal("CODCIDEXECSERV"));
					mRegB490.setCod_Mun_Serv(StringUtils.stringZero(queTSICid.getCODMUNFIS(), 7));
					mRegB490.setNum_Proc("");
					mRegB490.setInd_Proc("9");
					mRegB490.setProc("");
					mRegB490.setCod_Inf_Obs("");
					mRegB490.setChave(rsRegB490.getBigDecimal("COD_OR"));
					insereLinhaTxt(mRegB490, mRegB490.getReg());
					qtdRegB490++;
				}
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB490);
		}
	}

}
