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
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SuperSintegraService {

	private NativeSql queRegB025;
	private NativeSql queRegB040;
	private NativeSql queRegB045;
	private NativeSql queRegB055;
	private ResultSet rsReg0000;

	/**
	 * Running totals across calls; nothing in this class resets them.
	 */
	private int qtdRegB025;
	
	private int qtdRegB045;

	private int qtdRegB055;

	private List<String> cliSuperSintegra = null;
	private List<String> cliBloco0 = null; // Lista SuperSintegra Bloco 0
	private Set<Integer> cliParc0150 = null;
	private Map<BigDecimal, QueMReg0450Bean> cliInf0450 = null; // Lista Registros Bloco 0450
	private List<QueMReg0450Bean> queMReg0450 = null;
	private TreeMap<String, Long> cliProd0200 = null;

	// Emissão Registros Bloco B
	
	private void gravaRegistroB055(int intNUECF) throws Exception {
		queRegB055.setNamedParameter("NUECF", intNUECF);
		ResultSet rsRegB055 = new ResultSetDecorator(queRegB055.executeQuery());
		try {
			while (rsRegB055.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB055Bean mRegB055 = new QueMRegB055Bean();
				mRegB055.setReg("B055");
				mRegB055.setVl_Canc_Issqn_P(rsRegB055.getBigDecimal("VL_CANC_ISSQN"));
				mRegB055.setVl_Canc_Icms_P(rsRegB055.getBigDecimal("VL_CANC_ICMS"));
				mRegB055.setVl_Desc_Issqn_P(rsRegB055.getBigDecimal("VL_DESC_ISSQN"));
				mRegB055.setVl_Desc_Icms_P(rsRegB055.getBigDecimal("VL_DESC_ICMS"));
				mRegB055.setVl_Acmo_Issqn_P(rsRegB055.getBigDecimal("VL_ACMO_ISSQN"));
				mRegB055.setVl_Acmo_Icms_P(rsRegB055.getBigDecimal("VL_ACMO_ICMS"));
				mRegB055.setVl_Bc_Issqn_P(rsRegB055.getBigDecimal("VL_BC_ISSQN"));
				// The accounting value is taken from the ISSQN base, not from a separate column.
				mRegB055.setVl_Cont_P(mRegB055.getVl_Bc_Issqn_P());
				// ALIQ_ISSQN arrives as a percentage and is stored as a fraction, e.g. 5 becomes
				// 0.05. A null column throws here.
				mRegB055.setAliq_Issqn(rsRegB055.getBigDecimal("ALIQ_ISSQN").divide(new java.math.BigDecimal(100), java.math.MathContext.DECIMAL128) );
				mRegB055.setVl_Issqn_P(rsRegB055.getBigDecimal("VL_ISSQN"));
				mRegB055.setVl_Isen_P(rsRegB055.getBigDecimal("VL_ISEN"));
				mRegB055.setVl_Nt_P(rsRegB055.getBigDecimal("VL_NT"));
				mRegB055.setVl_Rt_P(java.math.BigDecimal.ZERO);
				insereLinhaTxt(mRegB055, mRegB055.getReg());
				
				qtdRegB055++;
			}
		} finally {
			// Closed in finally so a failed row or a thrown check does not leave the cursor open.
			PersistenceHelper.closeResultSet(rsRegB055);
		}
	}

	private int gravaRegistroB040(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		int result = 0;
		queRegB040.setNamedParameter("CODEMP", codEmpresa);
		queRegB040.setNamedParameter("DTINI", params.getDtInicial());
		queRegB040.setNamedParameter("DTFIM", params.getDtFinal());
		ResultSet rsRegB040 = new ResultSetDecorator(queRegB040.executeQuery());
		try {
			while (rsRegB040.next()) {
				// Checked on every row, before anything is written for that row.
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB040Bean mRegB040 = new QueMRegB040Bean();
				mRegB040.setReg("B040");
				mRegB040.setCod_Mod(rsRegB040.getString("MODDOC"));		
				mRegB040.setEcf_Cx(rsRegB040.getLong("NROCAIXA"));		
				mRegB040.setEcf_Fab(rsRegB040.getString("NROSERIE"));		
				mRegB040.setCro(rsRegB040.getLong("CONTREINICIO"));			
				mRegB040.setCrz(rsRegB040.getLong("CONTZ"));			
				mRegB040.setDt_Doc(StringUtils.formatTimestamp(rsRegB040.getTimestamp("DTEMISSAO"), "ddMMyyyy"));		
				mRegB040.setNum_Doc_Ini(rsRegB040.getLong("CONTINI"));		
				mRegB040.setNum_Doc_Fin(rsRegB040.getLong("CONTFIM"));		
				mRegB040.setGt_Ini(rsRegB040.getBigDecimal("TOTINI"));
				mRegB040.setGt_Fin(rsRegB040.getBigDecimal("TOTFIM"));
				mRegB040.setVl_Brt(rsRegB040.getBigDecimal("VENDA_BRUTA"));
				mRegB040.setVl_Canc_Issqn(rsRegB040.getBigDecimal("CANCELAMENTO_ISS"));
				mRegB040.setVl_Canc_Icms(rsRegB040.getBigDecimal("CANCELAMENTO_ICMS"));
				// The total is the sum of the ISS and ICMS parts, e.g. 10.00 + 2.50 = 12.50; a
				// null in either column throws.
				mRegB040.setVl_Canc(rsRegB040.getBigDecimal("CANCELAMENTO_ISS").add(rsRegB040.getBigDecimal("CANCELAMENTO_ICMS")));
				mRegB040.setVl_Desc_Issqn(rsRegB040.getBigDecimal("DESCONTO_ISS"));
				mRegB040.setVl_Desc_Icms(rsRegB040.getBigDecimal("DESCONTO_ICMS"));
				mRegB040.setVl_Desc(rsRegB040.getBigDecimal("DESCONTO_ISS").add(rsRegB040.getBigDecimal("DESCONTO_ICMS")));
				mRegB040.setVl_Acmo_Issqn(rsRegB040.getBigDecimal("ACRESCIMO_ISS"));
				mRegB040.setVl_Acmo_Icms(rsRegB040.getBigDecimal("ACRESCIMO_ICMS"));
				mRegB040.setVl_Acmo(rsRegB040.getBigDecimal("ACRESCIMO_ISS").add(rsRegB040.getBigDecimal("ACRESCIMO_ICMS")));
				mRegB040.setVl_Bc_Issqn(rsRegB040.getBigDecimal("BASE_CALC_ISSQN"));
				mRegB040.setVl_Issqn(rsRegB040.getBigDecimal("VLR_ISSQN"));
				mRegB040.setVl_Isen(rsRegB040.getBigDecimal("VLR_ISENTO"));
				mRegB040.setVl_Nt(rsRegB040.getBigDecimal("VLR_NAO_TRIBUTADO"));
				mRegB040.setVl_Rt(java.math.BigDecimal.ZERO);
				// The net value repeats the ISSQN base.
				mRegB040.setVl_Liq(mRegB040.getVl_Bc_Issqn());
				mRegB040.setCod_Inf_Obs("");

				insereLinhaTxt(mRegB040, mRegB040.getReg());

				// Only B040 rows are returned; B045 and B055 add to their instance counters
				// instead.
				result++;

				// B045 lines are written right after their own B040 line, keyed by CHAVE, while
				// the B040 result set is still open.
				if (params.getListaRegistros().contains("B045")) {
					gravaRegistroB045(rsRegB040.getInt("CHAVE"));
				}
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB040);
		}
		return result;
	}

	private void gravaRegistroB045(int intNUECF) throws Exception {
		queRegB045.setNamedParameter("NUECF", intNUECF);
		ResultSet rsRegB045 = new ResultSetDecorator(queRegB045.executeQuery());
		try {
			while (rsRegB045.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB045Bean mRegB045 = new QueMRegB045Bean();
				mRegB045.setReg("B045");
				mRegB045.setVl_Canc_Issqn_P(rsRegB045.getBigDecimal("VL_CANC_ISSQN"));
				mRegB045.setVl_Canc_Icms_P(rsRegB045.getBigDecimal("VL_CANC_ICMS"));
				mRegB045.setVl_Desc_Issqn_P(rsRegB045.getBigDecimal("VL_DESC_ISSQN"));
				mRegB045.setVl_Desc_Icms_P(rsRegB045.getBigDecimal("VL_DESC_ICMS"));
				mRegB045.setVl_Acmo_Issqn_P(rsRegB045.getBigDecimal("VL_ACMO_ISSQN"));
				mRegB045.setVl_Acmo_Icms_P(rsRegB045.getBigDecimal("VL_ACMO_ICMS"));
				mRegB045.setVl_Issqn_P(rsRegB045.getBigDecimal("VL_ISSQN"));
				mRegB045.setVl_Bc_Issqn_P(rsRegB045.getBigDecimal("VL_BC_ISSQN"));
				mRegB045.setAliq_Issqn(rsRegB045.getBigDecimal("ALIQ_ISSQN").divide(new java.math.BigDecimal(100), java.math.MathContext.DECIMAL128) );
				mRegB045.setVl_Isen_P(rsRegB045.getBigDecimal("VL_ISEN"));
				mRegB045.setVl_Nt_P(rsRegB045.getBigDecimal("VL_NT"));
				mRegB045.setVl_Rt_P(java.math.BigDecimal.ZERO);
				insereLinhaTxt(mRegB045, mRegB045.getReg());
				
				qtdRegB045++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB045);
		}
	}

	private int gravaRegistroB020(SuperSintegraBean params, ResultSet resultSetRegB020, Map<String, QueMRegB430Bean> queMRegB430)
			throws Exception {
		int result = 0;
		// Do-while: the caller must already have moved resultSetRegB020 onto its first row,
		// because that row is read before next() is ever called. An empty result must be handled
		// before calling, as geraRegistroB001 does with booRegB020IsEmpty.
		do {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMRegB020Bean mRegB020 = new QueMRegB020Bean();
			mRegB020.setReg("B020");
			mRegB020.setChave(resultSetRegB020.getBigDecimal("NUNOTA"));

			if ("E".equals(resultSetRegB020.getString("ENTSAI"))) // Serviço Tomado
			{
				mRegB020.setInd_Oper("0");

				// Only an entry with BASENUMERACAO "V" or "D" (any case) is marked as own emission
				// "0"; a null value falls through to "1".
				if (!"V".equalsIgnoreCase(resultSetRegB020.getString("BASENUMERACAO"))
						&& !"D".equalsIgnoreCase(resultSetRegB020.getString("BASENUMERACAO"))) {
					mRegB020.setInd_Emit("1");
				} else {
					mRegB020.setInd_Emit("0");
				}
			} else // Serviço Prestado
			{
				mRegB020.setInd_Oper("1");
				mRegB020.setInd_Emit("0");
			}

			// The model code is left-padded to two digits, e.g. "1" becomes "01".
			mRegB020.setCod_Mod(StringUtils.padl(resultSetRegB020.getString("CODMODDOCISS"), 2, '0'));

			// Rows with ORIGEM "C" or a negative NUNOTA get situation "02" and a blank
			// participant, and their partner is not collected for 0150.
			if ("C".equals(resultSetRegB020.getString("ORIGEM"))
					|| resultSetRegB020.getInt("NUNOTA") < 0) {
				mRegB020.setCod_Part("");
				mRegB020.setCod_Sit("02");
			} else {
				mRegB020.setCod_Part(BasDTSIService.formatCodpart(resultSetRegB020.getBigDecimal("CODPARC")));
				guardaParceiro(resultSetRegB020.getInt("CODPARC"));
				mRegB020.setCod_Sit("00");
			}

			mRegB020.setSer(resultSetRegB020.getString("SERIENOTA"));
			mRegB020.setSub("");
			mRegB020.setNum_Doc(resultSetRegB020.getLong("NUMNOTA"));
			mRegB020.setDt_Doc(StringUtils.formatTimestamp(resultSetRegB020.getTimestamp("DTDOC"), "ddMMyyyy"));
			// The CFPS is zero-filled to four digits, e.g. 12 becomes "0012"; this string is also
			// the B430 key.
			mRegB020.setCfps(StringUtils.stringZero(resultSetRegB020.getInt("CODCFPS"), 4));
			mRegB020.setNum_Lcto("");

			// A city must be found for CODCIDEXECSERV, since its fiscal code is read without a
			// null check.
			CidadeVO queTSICid = getCidadeVO(resultSetRegB020.getBigDecimal("CODCIDEXECSERV"));		
			mRegB020.setCod_Mun_Serv(StringUtils.stringZero(queTSICid.getCODMUNFIS(),7));

			mRegB020.setVl_Cont(resultSetRegB020.getBigDecimal("VLRCTB"));
			mRegB020.setVl_Mat_Terc(resultSetRegB020.getBigDecimal("VLRMATTERC"));
			mRegB020.setVl_Sub(resultSetRegB020.getBigDecimal("VLRSUB"));

			// Calcula Isento e N.T. ISS
			mRegB020.setVl_Isnt_Issqn(resultSetRegB020.getBigDecimal("ISENTASISS")
					.add(resultSetRegB020.getBigDecimal("NAOTRIBISS")));

			mRegB020.setVl_Ded_Bc(resultSetRegB020.getBigDecimal("VLRREDBASEISS"));
			mRegB020.setVl_Bc_Issqn(resultSetRegB020.getBigDecimal("BASEISS"));
			mRegB020.setVl_Bc_Issqn_Rt(resultSetRegB020.getBigDecimal("BASEISSRETIDO"));
			mRegB020.setVl_Issqn_Rt(resultSetRegB020.getBigDecimal("VLRISSRETIDO"));
			mRegB020.setVl_Issqn(resultSetRegB020.getBigDecimal("VLRISS"));

			mRegB020.setCod_Inf_Obs(getCodigoDaObservacao(resultSetRegB020.getBigDecimal("CODOBSPADRAO")));

			insereLinhaTxt(mRegB020, mRegB020.getReg());

			result++;

			// ***********Emissão Registro B025 **********
			if (params.getListaRegistros().contains("B025")
					&& !"C".equals(resultSetRegB020.getString("ORIGEM"))
					&& resultSetRegB020.getInt("NUNOTA") > 0) {
				gravaRegistroB025(resultSetRegB020);
			}

			// ************Acumula Linhas para B430 *******************************
			QueMRegB430Bean mRegB430 = null;

			// B430 totals are keyed by the zero-padded CFPS string, so notes sharing a CFPS sum
			// into one bean. The numeric chave drops the padding, e.g. "0012" becomes 12.
			if (queMRegB430.containsKey(mRegB020.getCfps())) {
				mRegB430 = (QueMRegB430Bean)queMRegB430.get(mRegB020.getCfps());
			} else {
				mRegB430 = new QueMRegB430Bean();
				mRegB430.setReg("B430");
				mRegB430.setCfps(mRegB020.getCfps());
				mRegB430.setChave(new java.math.BigDecimal( mRegB020.getCfps() ) ); 
			}

			mRegB430.setVl_Cont(mRegB430.getVl_Cont().add(mRegB020.getVl_Cont()));
			mRegB430.setVl_Bc_Issqn(mRegB430.getVl_Bc_Issqn().add(mRegB020.getVl_Bc_Issqn()));
			mRegB430.setVl_Mat_Terc(mRegB430.getVl_Mat_Terc().add(mRegB020.getVl_Mat_Terc()));
			mRegB430.setVl_Sub(mRegB430.getVl_Sub().add(mRegB020.getVl_Sub()));
			mRegB430.setVl_Isnt_Issqn(mRegB430.getVl_Isnt_Issqn().add(mRegB020.getVl_Isnt_Issqn()));
			mRegB430.setVl_Ded_Bc(mRegB430.getVl_Ded_Bc().add(mRegB020.getVl_Ded_Bc()));
			mRegB430.setVl_Bc_Issqn_Rt(mRegB430.getVl_Bc_Issqn_Rt().add(mRegB020.getVl_Bc_Issqn_Rt()));
			mRegB430.setVl_Issqn_Rt(mRegB430.getVl_Issqn_Rt().add(mRegB020.getVl_Issqn_Rt()));
			mRegB430.setVl_Issqn(mRegB430.getVl_Issqn().add(mRegB020.getVl_Issqn()));

			// Put back on every row so a newly created bean enters the map; re-putting an existing
			// one is harmless.
			queMRegB430.put(mRegB430.getCfps(), mRegB430);

		} while (resultSetRegB020.next());
		return result;
	}

	private void gravaRegistroB025(ResultSet resultSetRegB020) throws Exception {
		queRegB025.setNamedParameter("NUNOTA", resultSetRegB020.getInt("NUNOTA"));
		ResultSet rsRegB025 = new ResultSetDecorator(queRegB025.executeQuery());
		try {
			while (rsRegB025.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB025Bean mRegB025 = new QueMRegB025Bean();
				mRegB025.setReg("B025");
				mRegB025.setVl_Cont_P(rsRegB025.getBigDecimal("VLRCTB"));
				mRegB025.setVl_Bc_Issqn_P(rsRegB025.getBigDecimal("BASEISS"));
				// The aliquot is stored as read, without the division by 100 used for B045 and
				// B055.
				mRegB025.setAliq_Issqn(rsRegB025.getBigDecimal("ALIQISS"));
				mRegB025.setVl_Issqn_P(rsRegB025.getBigDecimal("VLRISS"));
				mRegB025.setVl_Isnt_Issqn_P(rsRegB025.getBigDecimal("ISENTASISS").add(rsRegB025.getBigDecimal("NAOTRIBISS")));
				mRegB025.setChave(resultSetRegB020.getBigDecimal("NUNOTA"));			
				insereLinhaTxt(mRegB025, mRegB025.getReg());
				
				qtdRegB025++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB025);
		}
	}

	private void geraRegistroB001(SuperSintegraBean params, boolean booRegB020IsEmpty) throws Exception {
		String indDad = "";
		// "1" (no data) only when no B020 was written and B400 was not requested; otherwise "0".
		if (booRegB020IsEmpty && !params.getListaRegistros().contains("B400")) {
			indDad = "1";
		} else {
			indDad = "0";
		}
		// rsReg0000 must already sit on its row, because the municipality code is read from it.
		String strLinha = "|B001|" + indDad + "|" + StringUtils.stringZero(rsReg0000.getInt("CODMUNFIS"), 7)
				+ "|";
		insereLinhaSupSin(strLinha);
	}

	/**
	 * Replaces every collection, so a second call discards whatever the previous run gathered.
	 */
	private void abreClientDataSets() {
		cliSuperSintegra = new ArrayList<String>();
		cliBloco0 = new ArrayList<String>();
		// A TreeSet keeps partner codes unique and sorted, so a partner seen on many notes appears
		// once.
		cliParc0150 = new TreeSet<Integer>();
		// Products are kept sorted by their string key.
		cliProd0200 = new TreeMap<String, Long>();
		cliInf0450 = new HashMap<BigDecimal, QueMReg0450Bean>();
		queMReg0450 = new ArrayList<QueMReg0450Bean>();
	}
}
