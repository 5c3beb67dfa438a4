package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0140Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0145Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0150Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegA100Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.util.StringFormatterUtility;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EfdPisCofinsFileService {
	// Referência ao DM
	private LivDEFD dmEFD = null;
	private Collection<DynamicVO> dadosFiliaisVO = null;// Filiais que fazem
														// parte dessa unificação
	private BigDecimal fEmpresaUnificada;
	private BigDecimal fEstabelecimento;
	/**
	 * Stays zero unless set elsewhere. In that case each 0145 gets a total of 0 and an
	 * other-activities value equal to minus its own activity.
	 */
	private BigDecimal valorRecTot = BigDecimal.ZERO;

	/**
	 * These block totals decide the 9001 indicator.
	 */
	private int qtdRegBloco0;
	private int qtdReg0100;
	private int qtdReg0110;
	private int qtdReg0111;
	private int qtdReg0145;
	private int qtdReg0150;
	private int qtdReg0190;
	private int qtdReg0200;
	private int qtdReg0205;
	private int qtdReg0206;
	private int qtdReg0400;
	private int qtdReg0450;
	private int qtdReg1001;
	private int qtdReg9001;

	private int qtdRegBlocoA;
	private int qtdRegA001;
	private int qtdRegA010;
	private int qtdRegA100;
	private int qtdRegA100Filial;
	private int qtdRegA110;
	private int qtdRegA111;
	private int qtdRegA120;
	private int qtdRegA170;
	private int qtdRegBlocoC;
	private int qtdRegC001;

	/**
	 * Gera registro0100.
	 *
	 * @param codEmp the cod emp
	 * @throws Exception the exception
	 */
	private void geraRegistro0100(BigDecimal codEmp) throws Exception {
		// If the register is not marked, nothing is written and no 9900 count is recorded.
		if (!dmEFD.registroMarcado("0100")) {
			return;
		}

		// The counter is reset so that a second call does not add to the previous total.
		qtdReg0100 = 0;
		String strLinha;
		String strCGC;
		String strTelefone;
		String strFax;
		String strCPF;
		List<String> lisCPF = new ArrayList<String>();

		for (BigDecimal emp0140 : dmEFD.cliEmp0140) {

			BackgroundProcess.getInstance().isCanceledProcess();

			ResultSet reg0100 = dmEFD.abreReg0100(emp0140);
			reg0100.next();

			// Uses the accountant CPF, padded to 11. If that is blank and the company is a natural
			// person (F), it uses the company's own CGC_CPF. Otherwise the whole generation stops
			// with an exception.
			if (!reg0100.getString("CPFCONTADOR").equals(""))
				strCPF = StringUtils.padl(reg0100.getString("CPFCONTADOR").trim(), 11, '0');
			else if (reg0100.getString("TIPPESSOA").equals("F"))
				strCPF = StringUtils.padl(reg0100.getString("CGC_CPF"), 11, '0');
			else
				throw new Exception("CPF do contador deve ser informado.");

			// Only one 0100 line is written per distinct accountant CPF, even when several
			// companies in cliEmp0140 share it. The 9900 count is therefore the number of distinct
			// CPFs, not of companies.
			if (!lisCPF.contains(strCPF)) {
				lisCPF.add(strCPF);

				if (reg0100.getString("TIPPESSOA").equals("J"))
					strCGC = StringUtils.padl(reg0100.getString("CGC_CPF").trim(), 14, '0');
				else
					strCGC = "";

				strTelefone = prepararTelefone(StringUtils.padl(reg0100.getString("TELCONTADOR"), 13, '0'), 11);
				strFax = prepararTelefone(reg0100.getString("FAX"), 12);

				// TIPO and NOMEEND are joined and then trimmed, so a blank TIPO leaves no leading
				// space; for example, "" + ' ' + "Rua" becomes "Rua". Dots are removed from the
				// CRC.
				strLinha = "|0100|" + reg0100.getString("NOMECONTADOR") + "|" + strCPF + "|"
						+ reg0100.getString("CRCCONTADOR").trim().replace(".", "") + "|" + strCGC + "|"
						+ StringUtils.padl(reg0100.getString("CEP").trim(), 8, '0') + "|"
						+ (reg0100.getString("TIPO").trim() + ' ' + reg0100.getString("NOMEEND")).trim() + "|"
						+ reg0100.getString("NUMEND").trim() + "|" + reg0100.getString("COMPLEMENTO").trim() + "|"
						+ reg0100.getString("NOMEBAI").trim() + "|" + strTelefone + "|" + strFax + "|"
						+ reg0100.getString("EMAILCONTADOR").trim() + "|"
						+ StringUtils.padl(reg0100.getInt("CODMUNFIS"), 7, '0') + '|';

				InsereLinhaBloco0(strLinha);

				qtdReg0100++;
			}
		}
		dmEFD.gravaRegistro9900("0100", qtdReg0100);
	}

	/**
	 * Gera registro0110.
	 *
	 * @param params the params
	 * @throws Exception
	 *             the exception
	 */
	private void geraRegistro0110(EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("0110")) {
			return;
		}

		String strLinha;

		ResultSet reg0110 = dmEFD.abreReg0110(params.getCodEmpresa(), params.getDtInicial());
		try {
			reg0110.next();

			strLinha = "|0110|" + reg0110.getString("CODINCTRIB") + "|" + reg0110.getString("INDAPROPCRED") + "|"
					+ reg0110.getString("CODTIPOCONT") + '|';

			// From version 2 on, one extra field is always added. It holds INDREGCUM only when
			// CODINCTRIB is 2 and the column is not null. Otherwise it stays empty, so the column
			// count does not change.
			if (params.getVersao() >= 2) {
				if (reg0110.getInt("CODINCTRIB") == 2 && reg0110.getObject("INDREGCUM") != null) {
					strLinha += reg0110.getString("INDREGCUM") + '|';
				} else {
					strLinha += '|';
				}
			}

			InsereLinhaBloco0(strLinha);
			// This is set to 1, not incremented, because only one 0110 line is written per run.
			qtdReg0110 = 1;
			dmEFD.gravaRegistro9900("0110", qtdReg0110);

			// Gerar o reg 0111
			if (dmEFD.registroMarcado("0111") && isInGroup(reg0110.getInt("CODINCTRIB"), 1, 3)
					&& reg0110.getInt("INDAPROPCRED") == 2) {
				// 0111 is produced only when isInGroup accepts CODINCTRIB with bounds 1 and 3 and
				// INDAPROPCRED is 2.
				qtdReg0111 += geraRegistro0111(params);
			}
		} finally {
			PersistenceHelper.closeResultSet(reg0110);
		}
	}

	/**
	 * Gera registro0111.
	 *
	 * @param params the params
	 * @return the int
	 * @throws Exception the exception
	 */
	private int geraRegistro0111(EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("0111")) {
			return 0;
		}

		BigDecimal recBruNcumTribMi;
		BigDecimal recBruNcumNtbMi;
		BigDecimal recBruNcumExp;
		BigDecimal recBruCum;

		recBruNcumTribMi = BigDecimal.ZERO;
		recBruNcumNtbMi = BigDecimal.ZERO;
		recBruNcumExp = BigDecimal.ZERO;
		recBruCum = BigDecimal.ZERO;

		ResultSet reg0111 = dmEFD.abreReg0111(params.getCodEmpresa(), params.getDtInicial(), params.getDtFinal(),
				params.getNuNota());
		try {
			reg0111.next();

			// Acumula esses dados para todas as filiais da regra de unificação
			recBruNcumTribMi = reg0111.getBigDecimal("REC_BRU_NCUM_TRIB_MI");
			recBruNcumNtbMi = reg0111.getBigDecimal("REC_BRU_NCUM_NT_MI");
			recBruNcumExp = reg0111.getBigDecimal("REC_BRU_NCUM_EXP");
			recBruCum = reg0111.getBigDecimal("REC_BRU_CUM");

			// Each result set is closed before the variable is reused, and the finally block
			// closes the last one opened.
			reg0111.close();

			// The result for the main company is added to the same amounts from every branch in
			// dadosFiliaisVO, so one 0111 line covers the whole unification.
			for (DynamicVO vo : dadosFiliaisVO) {
				BackgroundProcess.getInstance().isCanceledProcess();

				reg0111 = dmEFD.abreReg0111(vo.asBigDecimal("CODEMP"), params.getDtInicial(), params.getDtFinal(),
						params.getNuNota());
				reg0111.next();

				// Acumula esses dados para todas as filiais da regra de
				// unificação
				recBruNcumTribMi = recBruNcumTribMi.add(reg0111.getBigDecimal("REC_BRU_NCUM_TRIB_MI"));
				recBruNcumNtbMi = recBruNcumNtbMi.add(reg0111.getBigDecimal("REC_BRU_NCUM_NT_MI"));
				recBruNcumExp = recBruNcumExp.add(reg0111.getBigDecimal("REC_BRU_NCUM_EXP"));
				recBruCum = recBruCum.add(reg0111.getBigDecimal("REC_BRU_CUM"));

				reg0111.close();
			}

			// The last field is the sum of the four amounts. For example, 100 + 20 + 30 + 50 gives
			// 200.
			String strLinha = "|0111|" + this.formatFloat(recBruNcumTribMi) + '|' + this.formatFloat(recBruNcumNtbMi)
					+ '|' + this.formatFloat(recBruNcumExp) + '|' + this.formatFloat(recBruCum) + '|'
					+ this.formatFloat(recBruNcumTribMi.add(recBruNcumNtbMi).add(recBruNcumExp).add(recBruCum)) + '|';

			InsereLinhaBloco0(strLinha);

			dmEFD.gravaRegistro9900("0111", 1);
		} finally {
			reg0111.close();
		}

		return 1;

	}

	/**
	 * Gera registro0140.
	 *
	 * @param params the params
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistro0140(EfdPisConfinsBean params) throws Exception {
		int result = 0;

		// Gerar os dados do queMReg0140 pro SPED
		for (queMReg0140Bean bean : dmEFD.queMReg0140) {
			BackgroundProcess.getInstance().isCanceledProcess();

			result++;

			// Each 0140 line is followed at once by its children, loaded for that company, in the
			// order 0145, 0150, 0190, 0200, 0400, 0450. Lines are appended in sequence, so
			// changing this order changes the file layout.
			insereLinhaTxt(bean, bean.getREG());

			BigDecimal codEmp = bean.getCHAVE();

			gravaRegistro0145(codEmp, params);
			gravaRegistro0150(codEmp);
			gravaRegistro0200(codEmp, params);
			gravaRegistro0190(codEmp);
			gravaRegistro0400(codEmp, params.getDtFinal());
			gravaRegistro0450(codEmp);

			if (!dmEFD.queMReg0145.isEmpty()) {
				qtdReg0145 += geraRegistro0145();
			}

			// This check uses cliParc0150Map, but the lines come from queMReg0150.
			if (!dmEFD.cliParc0150Map.isEmpty()) {
				qtdReg0150 += geraRegistro0150();
			}

			if (!dmEFD.queMReg0190.isEmpty()) {
				qtdReg0190 += geraRegistroComum("0190", dmEFD.queMReg0190);
			}

			if (!dmEFD.queMReg0200.isEmpty()) {
				qtdReg0200 += geraRegistro0200();
			}

			if (!dmEFD.queMReg0400.isEmpty()) {
				// 0400 lines are written in the natural order of their beans.
				Collections.sort(dmEFD.queMReg0400);
				qtdReg0400 += geraRegistroComum("0400", dmEFD.queMReg0400);
			}

			if (!dmEFD.queMReg0450.isEmpty()) {
				qtdReg0450 += geraRegistroComum("0450", dmEFD.queMReg0450);
			}

		}
		return result;
	}

	/**
	 * Gera registro0145.
	 *
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistro0145() throws Exception {
		// Every 0145 gets the same total, and its other-activities value is that total minus its
		// own activity. With a total of 1000 and an activity of 400, that value is 600. This must
		// run before the write loop so the lines carry these values.
		for (queMReg0145Bean reg0145 : dmEFD.queMReg0145) {
			reg0145.setVlRecTot(valorRecTot);
			reg0145.setVlRecDemaisAtiv(valorRecTot.subtract(reg0145.getVlRecAtiv()));
		}

		int result = 0;

		for (queMReg0145Bean reg0145 : dmEFD.queMReg0145) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(reg0145, reg0145.getReg());
			result++;
		}

		return result;
	}

	/**
	 * Gera registro0150.
	 *
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistro0150() throws Exception {
		int result = 0;

		for (queMReg0150Bean reg0150 : dmEFD.queMReg0150) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(reg0150, reg0150.getReg());
			result++;
		}

		return result;
	}

	/**
	 * Gera registro0200.
	 *
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistro0200() throws Exception {
		int result = 0;

		if (!dmEFD.registroMarcado("0200")) {
			return 0;
		}

		/* Gerar o queMReg0200 para o TXT */

		for (queMReg0200Bean reg0200 : dmEFD.queMReg0200) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(reg0200, reg0200.getReg());
			// The key links this 0200 to its 0205 and 0206 entries. A missing key gives null, and
			// the null guard then writes nothing and adds 0.
			BigDecimal key = reg0200.getChave();
			result++;

			// Gerar os registros filhos
			qtdReg0205 += geraRegistroComum("0205", dmEFD.queMReg0205.get(key));

			// Gerar os registros netos
			qtdReg0206 += geraRegistroComum("0206", dmEFD.queMReg0206.get(key));
		}

		return result;
	}

	/**
	 * Gera registro1001.
	 *
	 * @param codEmp the cod emp
	 * @throws Exception the exception
	 */
	private void geraRegistro1001(BigDecimal codEmp) throws Exception {
		if (!dmEFD.registroMarcado("1001")) {
			return;
		}

		String indDad = "1";

		List<?> cliProcessoEmp = dmEFD.cliProcesso1010PorEmp.get(codEmp);

		// Because && binds tighter than ||, the three 1010 checks form one group. Any marked
		// register with data (1010, 1300, 1700 or 1900) sets 0; otherwise the indicator stays 1.
		if (cliProcessoEmp != null && !cliProcessoEmp.isEmpty() && dmEFD.registroMarcado("1010")
				|| (!dmEFD.queMReg1300.isEmpty() && dmEFD.registroMarcado("1300"))
				|| (!dmEFD.queMReg1700.isEmpty() && dmEFD.registroMarcado("1700"))
				|| (!dmEFD.queMReg1900.isEmpty() && dmEFD.registroMarcado("1900"))) {
			indDad = "0";
		}

		dmEFD.InsereLinhaEFD("|1001|" + indDad + '|');
		qtdReg1001 = 1;
	}

	/**
	 * Gera registro9001.
	 *
	 * @param codEmp the cod emp
	 * @throws Exception the exception
	 */
	private void geraRegistro9001(BigDecimal codEmp) throws Exception {
		if (!dmEFD.registroMarcado("9001")) {
			return;
		}

		char ind_dad;

		// The block counters must already be filled by the time this runs. Any positive total
		// writes 0, and all zero writes 1.
		if (qtdRegBloco0 + qtdRegBlocoA + qtdRegBlocoC > 0) {
			ind_dad = '0';
		} else {
			ind_dad = '1';
		}

		dmEFD.InsereLinhaEFD("|9001|" + ind_dad + '|');
		qtdReg9001 = 1;
		dmEFD.gravaRegistro9900("9001", qtdReg9001);
	}

	/**
	 * Gera registro9900.
	 *
	 * @param codEmp the cod emp
	 * @return the int
	 * @throws Exception the exception
	 */
	private int geraRegistro9900(BigDecimal codEmp) throws Exception {
		int result = 0;

		for (queMReg9900Bean reg : dmEFD.queMReg9900) {
			BackgroundProcess.getInstance().isCanceledProcess();

			// 9900 entries with a zero count produce no line.
			if (reg.getQtdRegBlc() != 0) {
				insereLinhaTxt(reg, reg.getRegistro());
				result++;
			}
		}

		return result;
	}

	/**
	 * Gera registro A001.
	 *
	 * @param params the params
	 * @throws Exception
	 *             the exception
	 */
	private void geraRegistroA001(EfdPisConfinsBean params) throws Exception {
		ResultSet rs_queRegA100;
		char indDad;

		indDad = '1';

		// The indicator is 0 if the main company or any branch has an A100 row. It is checked only
		// when A100 is marked; otherwise it stays 1.
		if (dmEFD.registroMarcado("A100")) {
			rs_queRegA100 = dmEFD.AbreRegA100(params.getCodEmpresa(), params.getDtInicial(), params.getDtFinal(),
					params.getNuNota());
			try {
				if (rs_queRegA100.next()) {
					indDad = '0';
				} else {
					for (DynamicVO vo : dadosFiliaisVO) {
						BackgroundProcess.getInstance().isCanceledProcess();

						// The previous result set is closed before the variable is pointed at the
						// next branch's query.
						dmEFD.CloseRegA100(rs_queRegA100);

						rs_queRegA100 = dmEFD.AbreRegA100(vo.asBigDecimal("CODEMP"), params.getDtInicial(),
								params.getDtFinal(), params.getNuNota());

						try {
							if (rs_queRegA100.next()) {
								BackgroundProcess.getInstance().isCanceledProcess();

								indDad = '0';
								break;
							}
						} finally {
							dmEFD.CloseRegA100(rs_queRegA100);
						}
					}
				}
			} finally {
				dmEFD.CloseRegA100(rs_queRegA100);
			}

		}
		dmEFD.InsereLinhaEFD("|A001|" + indDad + '|');
		qtdRegA001 = 1;
		dmEFD.gravaRegistro9900("A001", qtdRegA001);
	}

	/**
	 * Gera registro a010.
	 *
	 * @param codEmp the cod emp
	 * @param params the params
	 * @throws Exception the exception
	 */
	private void geraRegistroA010(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		ResultSet rs_queReg0140;

		rs_queReg0140 = dmEFD.AbreReg0140(fEstabelecimento);

		try {
			// gravaRegistroA100 fills queMRegA100 and returns how many were loaded. When it
			// returns zero, neither A010 nor any A100 lines are written for this establishment.
			qtdRegA100Filial = gravaRegistroA100(fEstabelecimento, params.getDtInicial(), params.getDtFinal(),
					params.getNuNota(), params);
			if (qtdRegA100Filial != 0) {
				// A010 is written only for the unifying company and only when its 0140 row exists.
				if (fEstabelecimento.compareTo(fEmpresaUnificada) == 0 && rs_queReg0140.next()) {
					dmEFD.InsereLinhaEFD(String.format("|A010|%s|",
							StringFormatterUtility.addZeroLeftString(rs_queReg0140.getString("CGC"), 14)));
					qtdRegA010++;
					dmEFD.guardarEstabelecimento(fEmpresaUnificada);
				}
				qtdRegA100Filial = geraRegistroA100(fEstabelecimento);
				qtdRegA100 += qtdRegA100Filial;
			}
		} finally {
			dmEFD.CloseReg0140(rs_queReg0140);
		}
	}

	/**
	 * Gera registro a010.
	 *
	 * @param params the params
	 * @throws Exception the exception
	 */
	private void geraRegistroA010(EfdPisConfinsBean params) throws Exception {
		geraRegistroA010(params.getCodEmpresa(), params);
	}

	/**
	 * Gera registro a100.
	 *
	 * @param codEmp the cod emp
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistroA100(BigDecimal codEmp) throws Exception {
		int result = 0;

		for (queMRegA100Bean bean : dmEFD.queMRegA100) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getReg());

			BigDecimal chave = bean.getChave();
			result++;

			// Registros filhos
			qtdRegA110 += geraRegistroComum("A110", dmEFD.queMRegA110.get(chave));
			qtdRegA111 += geraRegistroComum("A111", dmEFD.queMRegA111.get(chave));
			qtdRegA120 += geraRegistroComum("A120", dmEFD.queMRegA120.get(chave));
			qtdRegA170 += geraRegistroComum("A170", dmEFD.queMRegA170.get(chave));
		}

		// The A100 structures are cleared after writing so the next establishment does not write
		// them again.
		dmEFD.queMRegA100.clear();
		dmEFD.queMRegA110.clear();
		dmEFD.queMRegA111.clear();
		dmEFD.queMRegA120.clear();
		dmEFD.queMRegA170.clear();

		return result;
	}

	/**
	 * Metodo comum para a geração de registros do SPED.
	 *
	 * @param reg the reg
	 * @param set the set
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistroComum(String reg, Collection<?> set) throws Exception {
		int result = 0;

		if (set == null) {
			return result;
		}

		for (Object obj : set) {
			BackgroundProcess.getInstance().isCanceledProcess();

			result++;

			insereLinhaTxt(obj, reg);
		}

		return result;
	}

	/**
	 * Metodo comum para a geração de registros do SPED.
	 *
	 * @param reg the reg
	 * @param obj the obj
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistroComum(String reg, Object obj) throws Exception {
		// Collections.singletonList returns a List, so this call goes to the List overload and
		// counts exactly one line. A null obj still yields one line, since only a null collection
		// is skipped.
		return geraRegistroComum(reg, Collections.singletonList(obj));
	}

	/**
	 * Metodo comum para a geracao de registros filhos no SPED.
	 *
	 * @param reg the reg
	 * @param list the list
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistroComum(String reg, List<?> list) throws Exception {
		int result = 0;

		if (list == null) {
			return result;
		}

		for (Object obj : list) {
			BackgroundProcess.getInstance().isCanceledProcess();

			result++;

			insereLinhaTxt(obj, reg);
		}

		return result;
	}

	/**
	 * Metodo comum para a geracao de registros filhos no SPED.
	 *
	 * @param reg the reg
	 * @param map the map
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistroComum(String reg, Map<?, ?> map) throws Exception {
		int result = 0;

		if (map == null) {
			return result;
		}

		// Only the map values are written, in the map's iteration order; the keys are ignored.
		for (Map.Entry<?, ?> obj : map.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			result++;

			insereLinhaTxt(obj.getValue(), reg);
		}

		return result;
	}

	/**
	 * Gera registroC001.
	 *
	 * @param params the params
	 * @throws Exception
	 *             the exception
	 */
	private void geraRegistroC001(EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("C001")) {
			return;
		}

		String ind_dad;
		String strLinha;

		// C001 is always written as 0 whenever it is marked.
		ind_dad = "0";

		strLinha = "|C001|" + ind_dad + '|';

		dmEFD.InsereLinhaEFD(strLinha);
		qtdRegC001 = 1;
		dmEFD.gravaRegistro9900("C001", qtdRegC001);
	}

	/**
	 * Gera registro c010.
	 *
	 * @param params the params
	 * @throws Exception
	 *             the exception
	 */
	private void geraRegistroC010(EfdPisConfinsBean params) throws Exception {
		geraRegistroC010(params.getCodEmpresa(), params);
	}

}
