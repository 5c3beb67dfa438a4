package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.CidadeVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Builds the B-block lines. Query objects are reused between calls, and the qtd counters are only
 * ever incremented here, so they total the lines written of each type.
 */
public class SuperSintegraService {

	private NativeSql queRegB050;
	private NativeSql queRegB420;
	private NativeSql queRegB450;
	private NativeSql queRegB440;
	private NativeSql queRegB470;
	private NativeSql queRegB480;



	private String defaultRegB420;
	private String defaultRegB440;
	private String defaultRegB450;
	private String defaultRegB480;

	private int qtdRegB410;
	private int qtdRegB420;
	private int qtdRegB440;
	private int qtdRegB450;
	private int qtdRegB470;
	private int qtdRegB480;

	/**
	 * Skipped entirely unless B470 is in the selected record list.
	 */
	private void gravaRegistroB470(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		if (!params.getListaRegistros().contains("B470")) {
			return;
		}

		queRegB470.setNamedParameter("CODEMP", codEmpresa);
		queRegB470.setNamedParameter("DTINI", params.getDtInicial());
		queRegB470.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB470 = new ResultSetDecorator(queRegB470.executeQuery());
		try {

			if (!rsRegB470.next()) {
				// Without movement a zeroed B470 record is still written
				QueMRegB470Bean mRegB470 = new QueMRegB470Bean();

				mRegB470.setReg("B470");
				mRegB470.setVl_Cont(BigDecimal.ZERO);
				mRegB470.setVl_Mat_Terc(BigDecimal.ZERO);
				mRegB470.setVl_Mat_Prop(BigDecimal.ZERO);
				mRegB470.setVl_Sub(BigDecimal.ZERO);
				mRegB470.setVl_Isnt(BigDecimal.ZERO);
				mRegB470.setVl_Ded_Bc(BigDecimal.ZERO);
				mRegB470.setVl_Bc_Issqn(BigDecimal.ZERO);
				mRegB470.setVl_Bc_Issqn_Rt(BigDecimal.ZERO);
				mRegB470.setVl_Issqn(BigDecimal.ZERO);
				mRegB470.setVl_Issqn_Rt(BigDecimal.ZERO);
				mRegB470.setVl_Ded(BigDecimal.ZERO);
				mRegB470.setVl_Issqn_Rec(BigDecimal.ZERO);
				mRegB470.setVl_Issqn_St(BigDecimal.ZERO);
				mRegB470.setVl_Issqn_Fil(BigDecimal.ZERO);
				mRegB470.setVl_Issqn_Rt_Rec(BigDecimal.ZERO);

				mRegB470.setChave(BigDecimal.ZERO);

				insereLinhaTxt(mRegB470, mRegB470.getReg());
				qtdRegB470++;
			} else {
				do {
					QueMRegB470Bean mRegB470 = new QueMRegB470Bean();

					mRegB470.setReg("B470");
					mRegB470.setVl_Cont(rsRegB470.getBigDecimal("VLRCTB"));
					mRegB470.setVl_Mat_Terc(rsRegB470.getBigDecimal("VLRMATTERC"));
					mRegB470.setVl_Mat_Prop(rsRegB470.getBigDecimal("VLRMAT"));
					mRegB470.setVl_Sub(rsRegB470.getBigDecimal("VLRSUB"));
					mRegB470
							.setVl_Isnt(rsRegB470.getBigDecimal("ISENTASISS").add(rsRegB470.getBigDecimal("NAOTRIBISS")));
					// Deductions are the sum of third-party material, own material, subcontracts
					// and exempt plus non-taxed amounts. For example 100 + 50 + 20 + 30 = 200, so
					// VLRCTB 1000 gives a base of 800 on the next line.
					mRegB470.setVl_Ded_Bc(mRegB470.getVl_Mat_Terc().add(mRegB470.getVl_Mat_Prop()
							.add(mRegB470.getVl_Sub().add(mRegB470.getVl_Isnt()))));
					mRegB470.setVl_Bc_Issqn(mRegB470.getVl_Cont().subtract(mRegB470.getVl_Ded_Bc()));
					mRegB470.setVl_Bc_Issqn_Rt(rsRegB470.getBigDecimal("BASEISSRETIDOSAIDA"));
					mRegB470.setVl_Issqn(rsRegB470.getBigDecimal("VLRISSSAIDA"));
					mRegB470.setVl_Issqn_Rt(rsRegB470.getBigDecimal("VLRISSRETIDOSAIDA"));
					mRegB470.setVl_Ded(BigDecimal.ZERO); // 'DEFAULT'
					// Collected ISSQN is the ISS minus the withheld ISS minus the deduction, which
					// is zero here. For example 40 - 10 - 0 = 30.
					mRegB470.setVl_Issqn_Rec(
							mRegB470.getVl_Issqn().subtract(mRegB470.getVl_Issqn_Rt()).subtract(mRegB470.getVl_Ded()));
					mRegB470.setVl_Issqn_St(rsRegB470.getBigDecimal("VLRISSRETIDOENTRADA"));
					mRegB470.setVl_Issqn_Fil(BigDecimal.ZERO); // 'DEFAULT'
					mRegB470.setVl_Issqn_Rt_Rec(rsRegB470.getBigDecimal("VLRISSRETIDOENTRADAOUT"));

					mRegB470.setChave(BigDecimal.ZERO);

					insereLinhaTxt(mRegB470, mRegB470.getReg());
					qtdRegB470++;

					// B480 is rerun in full for every B470 row, with no filter taken from that
					// row, so several B470 rows repeat the same B480 lines. When no B470 row
					// exists, the zeroed branch writes no B480 at all.
					gravaRegistroB480(params, codEmpresa);
				} while (rsRegB470.next());
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB470);
		}
	}

	/**
	 * Filters by the execution city's state when a UF is given. Cod_Mun is the city's fiscal code
	 * passed through stringZero with width 7.
	 */
	private void gravaRegistroB480(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		if (!params.getListaRegistros().contains("B480")) {
			return;
		}

		String strAux = defaultRegB480;

		// The buffer is reset to the template on every call, so SQL comments removed by an earlier
		// call do not stay active.
		queRegB480.getSqlBuf().setLength(0);
		queRegB480.getSqlBuf().append(strAux);

		// "TODAS" means no UF filter: the filter block stays commented out and UF is left unbound.
		if (!"TODAS".equalsIgnoreCase(params.getUf())) {
			queRegB480.removeSQLComment("COLOCAR_UFORIGEM");
			queRegB480.setNamedParameter("UF", params.getUf());
		}

		queRegB480.setNamedParameter("CODEMP", codEmpresa);
		queRegB480.setNamedParameter("DTINI", params.getDtInicial());
		queRegB480.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB480 = new ResultSetDecorator(queRegB480.executeQuery());
		try {
			while (rsRegB480.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB480Bean mRegB480 = new QueMRegB480Bean();

				mRegB480.setReg("B480");
				mRegB480.setAliq_Issqn(rsRegB480.getBigDecimal("ALIQISS"));
				mRegB480.setVl_Mun(rsRegB480.getBigDecimal("VLRISSRETIDO"));
				CidadeVO queTSICid = getCidadeVO(rsRegB480.getBigDecimal("CODCIDEXECSERV"));
				mRegB480.setCod_Mun(StringUtils.stringZero(queTSICid.getCODMUNFIS(), 7));
				mRegB480.setChave(rsRegB480.getBigDecimal("CODCIDEXECSERV"));

				insereLinhaTxt(mRegB480, mRegB480.getReg());
				qtdRegB480++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB480);
		}
	}

	private void gravaRegistroB450(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		if (!params.getListaRegistros().contains("B450")) {
			return;
		}

                // The same template reset and UF rule as B480 apply, except that origin and
                // destination filters are both enabled.
                String strAux = defaultRegB450;

		queRegB450.getSqlBuf().setLength(0);
		queRegB450.getSqlBuf().append(strAux);

                if (!"TODAS".equalsIgnoreCase(params.getUf())) {
			queRegB450.removeSQLComment("COLOCAR_UFORIGEM");
			queRegB450.removeSQLComment("COLOCAR_UFDESTINO");
			queRegB450.setNamedParameter("UF", params.getUf());
		}

		// The UNION_ALL part is always enabled, whatever UF is chosen.
		queRegB450.removeSQLComment("UNION_ALL");
		queRegB450.setNamedParameter("CODEMP", codEmpresa);
		queRegB450.setNamedParameter("DTINI", params.getDtInicial());
		queRegB450.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB450 = new ResultSetDecorator(queRegB450.executeQuery());
		try {
			while (rsRegB450.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB450Bean mRegB450 = new QueMRegB450Bean();

				mRegB450.setReg("B450");
				// Only "E" maps to 0; any other value, including null, maps to 1.
				if ("E".equals(rsRegB450.getString("ENTSAI"))) {
					mRegB450.setInd_Oper("0");
				} else {
					mRegB450.setInd_Oper("1");
				}
				CidadeVO queTSICid = getCidadeVO(rsRegB450.getBigDecimal("CODCIDEXECSERV"));
				mRegB450.setCod_Mun_Serv(StringUtils.stringZero(queTSICid.getCODMUNFIS(), 7));
				mRegB450.setVl_Cont(rsRegB450.getBigDecimal("VLRCTB"));
				mRegB450.setVl_Bc_Issqn(
						rsRegB450.getBigDecimal("BASEISS").add(rsRegB450.getBigDecimal("BASEISSRETIDO")));
				mRegB450.setVl_Isnt_Issqn(
						rsRegB450.getBigDecimal("ISENTASISS").add(rsRegB450.getBigDecimal("NAOTRIBISS")));
				mRegB450.setVl_Ded_Bc(rsRegB450.getBigDecimal("VLRREDBASEISS"));
				mRegB450.setVl_Issqn_Rt(rsRegB450.getBigDecimal("VLRISSRETIDO"));
				mRegB450.setVl_Issqn(rsRegB450.getBigDecimal("VLRISS"));
				mRegB450.setChave(rsRegB450.getBigDecimal("CODCIDEXECSERV"));

				insereLinhaTxt(mRegB450, mRegB450.getReg());
				qtdRegB450++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB450);
		}
	}

	private void gravaRegistroB440(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		if (!params.getListaRegistros().contains("B440")) {
			return;
		}

                // The same template reset and UF rule apply here; each line is keyed by partner
                // code.
                String strAux = defaultRegB440;

		queRegB440.getSqlBuf().setLength(0);
		queRegB440.getSqlBuf().append(strAux);

                if (!"TODAS".equalsIgnoreCase(params.getUf())) {
			queRegB440.removeSQLComment("COLOCAR_UFORIGEM");
			queRegB440.removeSQLComment("COLOCAR_UFDESTINO");
			queRegB440.setNamedParameter("UF", params.getUf());
		}

		queRegB440.removeSQLComment("UNION_ALL");
		queRegB440.setNamedParameter("CODEMP", codEmpresa);
		queRegB440.setNamedParameter("DTINI", params.getDtInicial());
		queRegB440.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB440 = new ResultSetDecorator(queRegB440.executeQuery());

		try {
			while (rsRegB440.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB440Bean mRegB440 = new QueMRegB440Bean();

				mRegB440.setReg("B440");
				if ("E".equals(rsRegB440.getString("ENTSAI"))) {
					mRegB440.setInd_Oper("0");
				} else {
					mRegB440.setInd_Oper("1");
				}
				// The partner code is formatted by BasDTSIService so that it matches how it
				// appears in other records.
				mRegB440.setCod_Part(BasDTSIService.formatCodpart(rsRegB440.getBigDecimal("CODPARC")));
				mRegB440.setVl_Cont_Rt(rsRegB440.getBigDecimal("VLRCTB"));
				mRegB440.setVl_Bc_Issqn_Rt(rsRegB440.getBigDecimal("BASEISSRETIDO"));
				mRegB440.setAliq_Issqn(rsRegB440.getBigDecimal("ALIQISS"));
				mRegB440.setVl_Issqn_Rt(rsRegB440.getBigDecimal("VLRISSRETIDO"));
				mRegB440.setChave(rsRegB440.getBigDecimal("CODPARC"));

				insereLinhaTxt(mRegB440, mRegB440.getReg());
				qtdRegB440++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB440);
		}

	}

	private void gravaRegistroB420(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {

		if (!params.getListaRegistros().contains("B420")) {
			return;
		}

		// Only the destination filter depends on UF; each line is keyed by its ISS rate.
		String strAux = defaultRegB420;

		queRegB420.getSqlBuf().setLength(0);
		queRegB420.getSqlBuf().append(strAux);

		if (!"TODAS".equalsIgnoreCase(params.getUf())) {
			queRegB420.removeSQLComment("COLOCAR_UFDESTINO");
			queRegB420.setNamedParameter("UF", params.getUf());
		}
		queRegB420.setNamedParameter("CODEMP", codEmpresa);
		queRegB420.setNamedParameter("DTINI", params.getDtInicial());
		queRegB420.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB420 = new ResultSetDecorator(queRegB420.executeQuery());

		try {
			while (rsRegB420.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB420Bean mRegB420 = new QueMRegB420Bean();

				mRegB420.setReg("B420");
				mRegB420.setVl_Cont(rsRegB420.getBigDecimal("VLRCTB"));
				mRegB420.setVl_Bc_Issqn(rsRegB420.getBigDecimal("BASEISS"));
				mRegB420.setAliq_Issqn(rsRegB420.getBigDecimal("ALIQISS"));
				mRegB420.setVl_Bc_Issqn_Rt(rsRegB420.getBigDecimal("BASEISSRETIDO"));
				mRegB420.setVl_Rt(rsRegB420.getBigDecimal("VLRISSRETIDO"));
				mRegB420.setVl_Isnt_Issqn(
						rsRegB420.getBigDecimal("ISENTASISS").add(rsRegB420.getBigDecimal("NAOTRIBISS")));
				mRegB420.setVl_Issqn(rsRegB420.getBigDecimal("VLRISS"));
				mRegB420.setChave(rsRegB420.getBigDecimal("ALIQISS"));

				insereLinhaTxt(mRegB420, mRegB420.getReg());
				qtdRegB420++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB420);
		}

	}

	// Expects the result set already positioned on its first row
	private void gravaRegistroB410(SuperSintegraBean params, ResultSet resultSetRegB410) throws Exception {

		// When B410 is not selected, the result set is left untouched at its current row.
		if (!params.getListaRegistros().contains("B410")) {
			return;
		}

		// A do-while is used because the caller has already called next(); a while loop would skip
		// the first row.
		do {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMRegB410Bean mRegB410 = new QueMRegB410Bean();

			mRegB410.setReg("B410");
			mRegB410.setInd_Tot(resultSetRegB410.getString("IND_TOT"));
			mRegB410.setVl_Cont(resultSetRegB410.getBigDecimal("VLRCTB"));
			mRegB410.setVl_Bc_Issqn(resultSetRegB410.getBigDecimal("BASEISS"));
			mRegB410.setVl_Ded_Bc(resultSetRegB410.getBigDecimal("VLRREDBASEISS"));
			mRegB410.setVl_Rt(resultSetRegB410.getBigDecimal("VLRISSRETIDO"));
			mRegB410.setVl_Isnt_Issqn(resultSetRegB410.getBigDecimal("ISENTASISS")
					.add(resultSetRegB410.getBigDecimal("NAOTRIBISS")));
			mRegB410.setVl_Issqn(resultSetRegB410.getBigDecimal("VLRISS"));

			// IND_TOT is read as a number for the key, while the field above keeps its text form.
			mRegB410.setChave(resultSetRegB410.getBigDecimal("IND_TOT"));
			insereLinhaTxt(mRegB410, mRegB410.getReg());
			qtdRegB410++;
		} while (resultSetRegB410.next());
	}

	private int gravaRegistroB050(SuperSintegraBean params, BigDecimal codEmpresa,
			Map<String, QueMRegB430Bean> queMRegB430) throws Exception {
		int result = 0;

		queRegB050.setNamedParameter("CODEMP", codEmpresa);
		queRegB050.setNamedParameter("DTINI", params.getDtInicial());
		queRegB050.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB050 = new ResultSetDecorator(queRegB050.executeQuery());

		try {
			while (rsRegB050.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB050Bean mRegB050 = new QueMRegB050Bean();

				mRegB050.setReg("B050");
				mRegB050.setChave(rsRegB050.getBigDecimal("CHAVE"));

				mRegB050.setInd_Mr("1");

				// The ECF number is set only when it is non-empty.
				if (StringUtils.isNotEmpty(rsRegB050.getString("NUM_MR_ECF"))) {
					mRegB050.setNum_Mr_Ecf(rsRegB050.getString("NUM_MR_ECF"));
				}
				mRegB050.setDt_Mr_Ecf(StringUtils.formatTimestamp(rsRegB050.getTimestamp("DT_MR_ECF"), "ddMMyyyy"));

				// A zero code, which JDBC also returns for SQL NULL, gives an empty CFPS. All such
				// rows then share the "" key in the B430 map.
				if (rsRegB050.getInt("CODCFPS") == 0) {
					mRegB050.setCfps("");
				} else {
					mRegB050.setCfps(StringUtils.stringZero(rsRegB050.getInt("CODCFPS"), 4));
				}

				mRegB050.setNum_Lcto("");
				mRegB050.setVl_Brt(rsRegB050.getBigDecimal("VL_BRT"));
				mRegB050.setVl_Canc_Issqn(rsRegB050.getBigDecimal("VL_CANC_ISSQN"));
				mRegB050.setVl_Canc_Icms(rsRegB050.getBigDecimal("VL_CANC_ICMS"));
				mRegB050.setVl_Canc(
						rsRegB050.getBigDecimal("VL_CANC_ISSQN").add(rsRegB050.getBigDecimal("VL_CANC_ICMS")));
				mRegB050.setVl_Desc_Issqn(rsRegB050.getBigDecimal("VL_DESC_ISSQN"));
				mRegB050.setVl_Desc_Icms(rsRegB050.getBigDecimal("VL_DESC_ICMS"));
				mRegB050.setVl_Desc(
						rsRegB050.getBigDecimal("VL_DESC_ISSQN").add(rsRegB050.getBigDecimal("VL_DESC_ICMS")));
				mRegB050.setVl_Acmo_Issqn(rsRegB050.getBigDecimal("VL_ACMO_ISSQN"));
				mRegB050.setVl_Acmo_Icms(rsRegB050.getBigDecimal("VL_ACMO_ICMS"));
				mRegB050.setVl_Acmo(
						rsRegB050.getBigDecimal("VL_ACMO_ISSQN").add(rsRegB050.getBigDecimal("VL_ACMO_ICMS")));
				mRegB050.setVl_Bc_Issqn(rsRegB050.getBigDecimal("VL_BC_ISSQN"));
				mRegB050.setVl_Issqn(rsRegB050.getBigDecimal("VL_ISSQN"));
				mRegB050.setVl_Isen(rsRegB050.getBigDecimal("VL_ISEN"));
				mRegB050.setVl_Nt(rsRegB050.getBigDecimal("VL_NT"));
				// Withheld ISSQN is always written as zero for B050.
				mRegB050.setVl_Rt(BigDecimal.ZERO);
				// The contribution value is taken from the ISSQN base, not from VL_BRT, and it
				// feeds the B430 totals.
				mRegB050.setVl_Cont(rsRegB050.getBigDecimal("VL_BC_ISSQN"));
				mRegB050.setInd_Obs("0");

				insereLinhaTxt(mRegB050, mRegB050.getReg());
				result++;

				// B055 lines go right after their parent B050 line, so the output keeps each child
				// under its parent.
				if (params.getListaRegistros().contains("B055")) {
					gravaRegistroB055(rsRegB050.getInt("CHAVE"));
				}

				// B430 totals are accumulated per CFPS
				QueMRegB430Bean mRegB430 = null;
				// The map belongs to the caller and keeps its entries between calls, so totals add
				// up across every company passed in. The B430 key is taken from the first row seen
				// for each CFPS.
				if (queMRegB430.containsKey(mRegB050.getCfps())) {
					mRegB430 = queMRegB430.get(mRegB050.getCfps());
					mRegB430.setVl_Cont(mRegB430.getVl_Cont().add(mRegB050.getVl_Cont()));
					mRegB430.setVl_Bc_Issqn(mRegB430.getVl_Bc_Issqn().add(mRegB050.getVl_Bc_Issqn()));
					mRegB430.setVl_Isnt_Issqn(
							mRegB430.getVl_Isnt_Issqn().add(mRegB050.getVl_Isen().add(mRegB050.getVl_Nt())));
					mRegB430.setVl_Issqn(mRegB430.getVl_Issqn().add(mRegB050.getVl_Issqn()));
				} else {
					mRegB430 = new QueMRegB430Bean();

					mRegB430.setReg("B430");
					mRegB430.setCfps(mRegB050.getCfps());
					mRegB430.setChave(rsRegB050.getBigDecimal("CODCFPS"));
					mRegB430.setVl_Cont(mRegB050.getVl_Cont());
					mRegB430.setVl_Bc_Issqn(mRegB050.getVl_Bc_Issqn());
					mRegB430.setVl_Isnt_Issqn(mRegB050.getVl_Isen().add(mRegB050.getVl_Nt()));
					mRegB430.setVl_Issqn(mRegB050.getVl_Issqn());
				}

				// This put matters only for a new entry. An existing entry was already changed in
				// place.
				queMRegB430.put(mRegB430.getCfps(), mRegB430);

			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB050);
		}

		// Only B050 lines are counted here; the B430 totals stay in the map.
		return result;
	}

}
