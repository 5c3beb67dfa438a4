package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.CommonRules;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Builds the E050 through E085 text lines and writes each one through insereLinhaTxt. The methods
 * return counts of the parent lines they write. Child lines are counted in the fields instead.
 */
public class SuperSintegraService {
	private BasDTSIService dmTSI = null;	
	/**
	 * These queries are reused for every parent row, with NUECF rebound each time.
	 */
	private NativeSql queRegE065;
	private NativeSql queRegE085;
	
	// Contadores
	private int qtdRegE055;
	/**
	 * These counters only ever grow here. They are never reset within these methods, so they add
	 * up across calls.
	 */
	private int qtdRegE065;
	private int qtdRegE085;
	
	private int gravaRegistroE050(ResultSet rsRegE050, Set<String> flisMarcados) throws Exception {
		int result = 0;
		
		List<QueMRegE055Bean> queMRegE055List = new ArrayList<>();
		BigDecimal codObsPadraoAnt = BigDecimal.ZERO;
	
		// Uses isAfterLast rather than next, so the caller must leave the cursor on the first row.
		// This loop and the inner one move the cursor only through next at the end of the group
		// loop.
		while (!rsRegE050.isAfterLast()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegE050Bean mRegE050 = new QueMRegE050Bean();
			mRegE050.setREG("E050");
			mRegE050.setCHAVE(rsRegE050.getBigDecimal("NUMNOTA"));
			mRegE050.setCOD_MOD(dmTSI.getCodModDocGov(rsRegE050.getBigDecimal("CODMODDOC")));
			mRegE050.setSER(StringUtils.trim(rsRegE050.getString("SERIENOTA")));	
			mRegE050.setNUM_DOC_INI(rsRegE050.getLong("NUMNOTA"));		
			mRegE050.setDT_DOC(StringUtils.formatTimestamp(rsRegE050.getTimestamp("DTDOC"), "ddMMyyyy"));
			mRegE050.setNUM_LCTO(rsRegE050.getLong("NUMLANC"));
			codObsPadraoAnt = rsRegE050.getBigDecimal("CODOBSPADRAO");
			
			// Inicializa valor contábil, base de calculo e valores do imposto.
			mRegE050.setVL_CONT(BigDecimal.ZERO);
			mRegE050.setVL_BC_ICMS(BigDecimal.ZERO);
			mRegE050.setVL_ICMS(BigDecimal.ZERO);
			mRegE050.setVL_ISNT_ICMS(BigDecimal.ZERO);			
			mRegE050.setVL_OUT_ICMS(BigDecimal.ZERO);			
			
			// quebra de registro (atualiza o valor contabil, base de calculo e o valor do imposto.)
			while (!rsRegE050.isAfterLast() &&
					StringUtils.trim(mRegE050.getCOD_MOD()).equalsIgnoreCase(StringUtils.trim(dmTSI.getCodModDocGov(rsRegE050.getBigDecimal("CODMODDOC")))) &&  
					StringUtils.trim(mRegE050.getSER()).equalsIgnoreCase(StringUtils.trim(rsRegE050.getString("SERIENOTA"))) &&
					mRegE050.getDT_DOC().equals(StringUtils.formatTimestamp(rsRegE050.getTimestamp("DTDOC"), "ddMMyyyy")) &&
					mRegE050.getNUM_LCTO() == rsRegE050.getLong("NUMLANC") &&
					(codObsPadraoAnt.compareTo(rsRegE050.getBigDecimal("CODOBSPADRAO"))) == 0
				) {
				
				BackgroundProcess.getInstance().isCanceledProcess();
				
				// Overwritten on every matching row, so the final value is the last note number of
				// the group.
				mRegE050.setNUM_DOC_FIN(rsRegE050.getLong("NUMNOTA"));
				
				// Rows of origin "C" only raise the cancel count. They add nothing to the totals
				// and create no E055.
				if ("C".equals(rsRegE050.getString("Origem"))) {
					mRegE050.setQTD_CANC(mRegE050.getQTD_CANC() + 1);
				} else {
					// Soma o valor contabil, base de calculo e o valor do imposto.
					mRegE050.setVL_CONT(BigDecimalUtil.getRounded(new BigDecimal(mRegE050.getVL_CONT().doubleValue() + rsRegE050.getDouble("VLRCTB")), 2)); 
					mRegE050.setVL_BC_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE050.getVL_BC_ICMS().doubleValue() + rsRegE050.getDouble("BASEICMS")), 2));
					mRegE050.setVL_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE050.getVL_ICMS().doubleValue() + rsRegE050.getDouble("VLRICMS")), 2));
					mRegE050.setVL_ISNT_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE050.getVL_ISNT_ICMS().doubleValue() + rsRegE050.getDouble("ISENTASICMS")), 2));
					mRegE050.setVL_OUT_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE050.getVL_OUT_ICMS().doubleValue() + rsRegE050.getDouble("OUTRASICMS")), 2));
					
					if (flisMarcados.contains("E055")) {
						// A group gets one E055 per distinct CFOP and rate pair. Repeated pairs
						// add into the existing entry.
						int index = CommonRules.locate(queMRegE055List,				
								new String[] {"CFOP", "ALIQ_ICMS"},
								new Object[] {rsRegE050.getBigDecimal("CODCFO"), rsRegE050.getBigDecimal("AliqICMS")});
						QueMRegE055Bean mRegE055;
						if (index != -1) {
							mRegE055 = queMRegE055List.get(index);
						}
						else {
							// para cada novo CFOP/alíquota cria o opcional E055
							mRegE055 = new QueMRegE055Bean();		
							mRegE055.setREG("E055");
							// Every E055 of a group carries the key of the group's first note.
							mRegE055.setCHAVE(mRegE050.getCHAVE());							
							mRegE055.setCFOP(rsRegE050.getBigDecimal("CODCFO"));
							mRegE055.setALIQ_ICMS(rsRegE050.getBigDecimal("ALIQICMS"));
							
							queMRegE055List.add(mRegE055);
						}
						// Soma o valor contabil, base de calculo e o valor do imposto.
						mRegE055.setVL_CONT(BigDecimalUtil.getRounded(new BigDecimal(mRegE055.getVL_CONT().doubleValue() + rsRegE050.getDouble("VLRCTB")), 2));
						mRegE055.setVL_BC_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE055.getVL_BC_ICMS().doubleValue() + rsRegE050.getDouble("BASEICMS")), 2));
						mRegE055.setVL_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE055.getVL_ICMS().doubleValue() + rsRegE050.getDouble("VLRICMS")), 2));
						mRegE055.setVL_ISNT_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE055.getVL_ISNT_ICMS().doubleValue() + rsRegE050.getDouble("ISENTASICMS")), 2));
						mRegE055.setVL_OUT_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE055.getVL_OUT_ICMS().doubleValue() + rsRegE050.getDouble("OUTRASICMS")), 2));
					}
				}	
				rsRegE050.next();
			}
						

			// Descrição da mudança do Cod_Inf_Obs
			mRegE050.setCOD_INF_OBS(getCodigoDaObservacao(codObsPadraoAnt));			

			// para cada mudanca de (000) grava o E050
			this.insereLinhaTxt(mRegE050, mRegE050.getREG());
			result++;
			for (QueMRegE055Bean mRegE055: queMRegE055List) {
				BackgroundProcess.getInstance().isCanceledProcess();
				this.insereLinhaTxt(mRegE055, mRegE055.getREG()); 			
				qtdRegE055 = qtdRegE055 + 1;
			}
			// Cleared after writing so the next E050 group starts with its own E055 set. Each E055
			// is written right after its E050 line.
			queMRegE055List.clear();
		}
		return result;
	}
	
	private int gravaRegistroE060(ResultSet rsRegE060, Set<String> flisMarcados) throws Exception {
		int result = 0;

		// A do-while writes the current row before calling next, so the cursor must already be on
		// a row when this is called.
		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegE060Bean mRegE060 = new QueMRegE060Bean();
			mRegE060.setREG("E060");
			mRegE060.setCOD_MOD(rsRegE060.getString("MODDOC"));
			mRegE060.setECF_CX(rsRegE060.getLong("NROCAIXA"));
			mRegE060.setECF_FAB(rsRegE060.getString("NROSERIE"));	
			mRegE060.setCRO(rsRegE060.getLong("CONTREINICIO"));
			mRegE060.setCRZ(rsRegE060.getLong("CONTZ"));
			mRegE060.setDT_DOC(StringUtils.formatTimestamp(rsRegE060.getTimestamp("DTEMISSAO"), "ddMMyyyy"));
			mRegE060.setNUM_DOC_INI(rsRegE060.getLong("CONTINI"));		
			mRegE060.setNUM_DOC_FIN(rsRegE060.getLong("CONTFIM"));		
			mRegE060.setGT_INI(rsRegE060.getBigDecimal("TOTINI"));	
			mRegE060.setGT_FIN(rsRegE060.getBigDecimal("TOTFIM"));	
			mRegE060.setVL_BRT(rsRegE060.getBigDecimal("VENDA_BRUTA"));	
			mRegE060.setVL_CANC_ISSQN(rsRegE060.getBigDecimal("CANCELAMENTO_ISS"));	
			mRegE060.setVL_CANC_ICMS(rsRegE060.getBigDecimal("CANCELAMENTO_ICMS"));	
			mRegE060.setVL_CANC(BigDecimalUtil.getRounded(new BigDecimal(rsRegE060.getBigDecimal("CANCELAMENTO_ISS").doubleValue() + rsRegE060.getBigDecimal("CANCELAMENTO_ICMS").doubleValue()), 2));	
			mRegE060.setVL_DESC_ISSQN(rsRegE060.getBigDecimal("DESCONTO_ISS"));	
			mRegE060.setVL_DESC_ICMS(rsRegE060.getBigDecimal("DESCONTO_ICMS"));	
			mRegE060.setVL_DESC(BigDecimalUtil.getRounded(new BigDecimal(rsRegE060.getBigDecimal("DESCONTO_ISS").doubleValue() + rsRegE060.getBigDecimal("DESCONTO_ICMS").doubleValue()), 2));	
			mRegE060.setVL_ACMO_ISSQN(rsRegE060.getBigDecimal("ACRESCIMO_ISS"));	
			mRegE060.setVL_ACMO_ICMS(rsRegE060.getBigDecimal("ACRESCIMO_ICMS"));	
			mRegE060.setVL_ACMO(BigDecimalUtil.getRounded(new BigDecimal(rsRegE060.getBigDecimal("ACRESCIMO_ISS").doubleValue() + rsRegE060.getBigDecimal("ACRESCIMO_ICMS").doubleValue()), 2));	
			mRegE060.setVL_ISSQN(rsRegE060.getBigDecimal("VLR_ISS"));	
			// Net value is gross minus cancellations, discounts and ISS, with no surcharge added:
			// 1000 - 50 - 20 - 30 = 900.
			mRegE060.setVL_LIQ(BigDecimalUtil.getRounded(new BigDecimal(mRegE060.getVL_BRT().doubleValue() - mRegE060.getVL_CANC().doubleValue() - mRegE060.getVL_DESC().doubleValue() - mRegE060.getVL_ISSQN().doubleValue()), 2));	
			mRegE060.setVL_BC_ICMS(rsRegE060.getBigDecimal("BASE_CALC_ICMS"));	
			mRegE060.setVL_ICMS(rsRegE060.getBigDecimal("VLR_ICMS"));	
			mRegE060.setVL_ISEN(rsRegE060.getBigDecimal("VLR_ISENTO"));	
			mRegE060.setVL_NT(rsRegE060.getBigDecimal("VLR_NAO_TRIBUTADO"));	
			mRegE060.setVL_ST(rsRegE060.getBigDecimal("VLR_ST"));
			mRegE060.setCOD_INF_OBS("");
			
			// grava o E060
			this.insereLinhaTxt(mRegE060, mRegE060.getREG()); 
			result++;
			
			// ---------------------------------------------------------------
			// Somente gravar registro (E065) caso ele seja marcado na opcao.
			if (flisMarcados.contains("E065")) {			
				gravaRegistroE065(rsRegE060);
			}
			// ---------------------------------------------------------------
		} while (rsRegE060.next());

		return result;
	}
	
	private void gravaRegistroE065(ResultSet rsRegE060) throws Exception {
		
		ResultSet rsRegE065 = null;
		
		try {
			// The shared query is rebound to the current E060 key on every call. Its result set is
			// closed in finally, even when writing fails.
			queRegE065.setNamedParameter("NUECF", rsRegE060.getBigDecimal("CHAVE"));
			rsRegE065 = new ResultSetDecorator(queRegE065.executeQuery());
			while (rsRegE065.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE065Bean queMRegE065 = new QueMRegE065Bean();
				queMRegE065.setREG("E065");
				queMRegE065.setVL_CANC_ISSQN_P(rsRegE065.getBigDecimal("VL_CANC_ISSQN"));
				queMRegE065.setVL_CANC_ICMS_P(rsRegE065.getBigDecimal("VL_CANC_ICMS"));
				queMRegE065.setVL_DESC_ISSQN_P(rsRegE065.getBigDecimal("VL_DESC_ISSQN"));
				queMRegE065.setVL_DESC_ICMS_P(rsRegE065.getBigDecimal("VL_DESC_ICMS"));
				queMRegE065.setVL_ACMO_ISSQN_P(rsRegE065.getBigDecimal("VL_ACMO_ISSQN"));
				queMRegE065.setVL_ACMO_ICMS_P(rsRegE065.getBigDecimal("VL_ACMO_ICMS"));
				queMRegE065.setVL_ISSQN_P(rsRegE065.getBigDecimal("VL_ISSQN"));
				queMRegE065.setVL_BC_ICMS_P(rsRegE065.getBigDecimal("VL_BC_ICMS"));
				// The stored rate is divided by 100 and rounded to two places: 1800 becomes 18.00.
				queMRegE065.setALIQ_ICMS(BigDecimalUtil.getRounded(new BigDecimal(rsRegE065.getBigDecimal("ALIQ_ICMS").doubleValue() / 100), 2));
				queMRegE065.setVL_ICMS_P(rsRegE065.getBigDecimal("VL_ICMS"));
				queMRegE065.setVL_ISEN_P(rsRegE065.getBigDecimal("VL_ISEN"));
				queMRegE065.setVL_NT_P(rsRegE065.getBigDecimal("VL_NT"));
				queMRegE065.setVL_ST_P(rsRegE065.getBigDecimal("VL_ST"));

				this.insereLinhaTxt(queMRegE065, queMRegE065.getREG());
				qtdRegE065 = qtdRegE065 + 1;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegE065);
		}
	}
	
	private void gravaRegistroE085(Set<String> flisMarcados, ResultSet rsRegE080) throws Exception {
		// Returns before binding or running the query when E085 is not selected.
		if (!flisMarcados.contains("E085")) { return; }

		queRegE085.setNamedParameter("NUECF", rsRegE080.getBigDecimal("CHAVE"));
		ResultSet rsRegE085 = null;
		
		try {
			rsRegE085 = new ResultSetDecorator(queRegE085.executeQuery());
			
			while (rsRegE085.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE085Bean mRegE085 = new QueMRegE085Bean();
				mRegE085.setREG("E085");
				mRegE085.setVL_CANC_ISSQN_P(rsRegE085.getBigDecimal("VL_CANC_ISSQN"));
				mRegE085.setVL_CANC_ICMS_P(rsRegE085.getBigDecimal("VL_CANC_ICMS"));
				mRegE085.setVL_DESC_ISSQN_P(rsRegE085.getBigDecimal("VL_DESC_ISSQN"));
				mRegE085.setVL_DESC_ICMS_P(rsRegE085.getBigDecimal("VL_DESC_ICMS"));
				mRegE085.setVL_ACMO_ISSQN_P(rsRegE085.getBigDecimal("VL_ACMO_ISSQN"));
				mRegE085.setVL_ACMO_ICMS_P(rsRegE085.getBigDecimal("VL_ACMO_ICMS"));
				mRegE085.setVL_ISSQN_P(rsRegE085.getBigDecimal("VL_ISSQN"));
				// ISS is added here and subtracted on the next line, so it cancels out. 100 + 5 +
				// 10 + 0 + 2 = 117, minus 5 gives 112.
				mRegE085.setVL_CONT_P(BigDecimalUtil.getRounded(new BigDecimal(rsRegE085.getBigDecimal("VLRCONTAB").doubleValue() + rsRegE085.getBigDecimal("VL_ISSQN").doubleValue() + rsRegE085.getBigDecimal("VL_ISEN").doubleValue() + rsRegE085.getBigDecimal("VL_NT").doubleValue() + rsRegE085.getBigDecimal("VL_ST").doubleValue()), 2));
				mRegE085.setVL_CONT_P(BigDecimalUtil.getRounded(new BigDecimal(mRegE085.getVL_CONT_P().doubleValue() - mRegE085.getVL_ISSQN_P().doubleValue()), 2));
				mRegE085.setVL_BC_ICMS_P(rsRegE085.getBigDecimal("VL_BC_ICMS"));
				mRegE085.setALIQ_ICMS(BigDecimalUtil.getRounded(new BigDecimal(rsRegE085.getBigDecimal("ALIQ_ICMS").doubleValue() / 100), 2));
				mRegE085.setVL_ICMS_P(rsRegE085.getBigDecimal("VL_ICMS"));
				mRegE085.setCFOP(StringUtils.stringZero(rsRegE085.getInt("CFOP"), 4));
				mRegE085.setVL_ISEN_P(rsRegE085.getBigDecimal("VL_ISEN"));
				mRegE085.setVL_NT_P(rsRegE085.getBigDecimal("VL_NT"));
				mRegE085.setVL_ST_P(rsRegE085.getBigDecimal("VL_ST"));
				
				this.insereLinhaTxt(mRegE085, mRegE085.getREG());
				qtdRegE085 = qtdRegE085 + 1;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegE085);
		}			
	}	
	
	// Processa registros do E080 (Registro Mapa Resumo ECF MAPA RESUMO ECF)
	private int gravaRegistroE080(BigDecimal fEmpresa, Set<String> flisMarcados, Date datIni, Date datFim) throws Exception {
		int result = 0;
		ResultSet rsRegE080 = null;
		try {
			rsRegE080 = abreRegE080(fEmpresa, datIni, datFim);
			
			while (rsRegE080.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE080Bean mRegE080 = new QueMRegE080Bean(); 						
				mRegE080.setREG("E080");
				// Indicator, entry number and observation flag are fixed for every E080 line.
				mRegE080.setIND_MR("1");
				// An empty map number is not set, so the bean keeps its own default.
				if (!StringUtils.isEmpty(rsRegE080.getString("NUM_MR_ECF"))) {
					mRegE080.setNUM_MR_ECF(rsRegE080.getString("NUM_MR_ECF"));
				}
				
				mRegE080.setNUM_LCTO(""); 
				mRegE080.setDT_MR_ECF(StringUtils.formatTimestamp(rsRegE080.getTimestamp("DT_MR_ECF"), "ddMMyyyy"));
				mRegE080.setVL_BRT(rsRegE080.getBigDecimal("VL_BRT"));
				mRegE080.setVL_CANC_ISSQN(rsRegE080.getBigDecimal("VL_CANC_ISSQN"));
				mRegE080.setVL_CANC_ICMS(rsRegE080.getBigDecimal("VL_CANC_ICMS"));
				mRegE080.setVL_CANC(BigDecimalUtil.getRounded(new BigDecimal(rsRegE080.getBigDecimal("VL_CANC_ISSQN").doubleValue() + rsRegE080.getBigDecimal("VL_CANC_ICMS").doubleValue()), 2));
				mRegE080.setVL_DESC_ISSQN(rsRegE080.getBigDecimal("VL_DESC_ISSQN"));
				mRegE080.setVL_DESC_ICMS(rsRegE080.getBigDecimal("VL_DESC_ICMS"));
				mRegE080.setVL_DESC(BigDecimalUtil.getRounded(new BigDecimal(rsRegE080.getBigDecimal("VL_DESC_ISSQN").doubleValue() + rsRegE080.getBigDecimal("VL_DESC_ICMS").doubleValue()), 2));
				mRegE080.setVL_ACMO_ISSQN(rsRegE080.getBigDecimal("VL_ACMO_ISSQN"));
				mRegE080.setVL_ACMO_ICMS(rsRegE080.getBigDecimal("VL_ACMO_ICMS"));
				mRegE080.setVL_ACMO(BigDecimalUtil.getRounded(new BigDecimal(rsRegE080.getBigDecimal("VL_ACMO_ISSQN").doubleValue() + rsRegE080.getBigDecimal("VL_ACMO_ICMS").doubleValue()), 2));
				mRegE080.setVL_ISSQN(rsRegE080.getBigDecimal("VL_ISSQN"));
				// Accounting value is gross minus cancellations and discounts, plus surcharges,
				// then minus ISS on the next line. 1000 - 50 - 20 + 10 = 940, minus 30 gives 910.
				mRegE080.setVL_CONT(BigDecimalUtil.getRounded(new BigDecimal(mRegE080.getVL_BRT().doubleValue() - mRegE080.getVL_CANC().doubleValue() - mRegE080.getVL_DESC().doubleValue() + mRegE080.getVL_ACMO().doubleValue()), 2));
				mRegE080.setVL_CONT(BigDecimalUtil.getRounded(new BigDecimal(mRegE080.getVL_CONT().doubleValue() - mRegE080.getVL_ISSQN().doubleValue()), 2));
				mRegE080.setVL_BC_ICMS(rsRegE080.getBigDecimal("VL_BC_ICMS"));
				mRegE080.setVL_ICMS(rsRegE080.getBigDecimal("VL_ICMS"));
				mRegE080.setVL_ISEN(rsRegE080.getBigDecimal("VL_ISEN"));
				mRegE080.setVL_NT(rsRegE080.getBigDecimal("VL_NT"));
				mRegE080.setVL_ST(rsRegE080.getBigDecimal("VL_ST"));
				mRegE080.setIND_OBS(BigDecimal.ZERO);
				
				// Grava registro E080
				this.insereLinhaTxt(mRegE080, mRegE080.getREG());
				result++;
				
				// Grava registro E085
				gravaRegistroE085(flisMarcados, rsRegE080);
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegE080);
		}
		return result;
	}	
}
