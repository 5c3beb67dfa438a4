package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Set;

/**
 * Writes the E-block records of the SuperSintegra text file. Each gravaRegistro method returns the
 * lines it wrote for the block count. dmTSI must be non-null before the E100/E120 writers run.
 */
public class SuperSintegraService {
	private BasDTSIService dmTSI = null;
	private NativeSql queRegE105;
	private int qtdRegE105;

	private int gravaRegistroE100(BigDecimal codEmpresa, SuperSintegraBean params, ResultSet rsRegE100) throws Exception {
		int nroRegsBlocoRegAtual = 0;

		// Unlike the E120/E310/E320 writers, this loop calls next() first, so it expects a cursor
		// before the first row. It handles an empty result set.
		while (rsRegE100.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE100Bean mRegE100 = new QueMRegE100Bean();
				mRegE100.setREG("E100");
				// For entries, the document counts as self-issued ("0") only when BASENUMERACAO is
				// V or D. Exits are always self-issued.
				if ("E".equals(rsRegE100.getString("ENTSAI"))) {
					mRegE100.setIND_OPER("0");
					if ("V".equalsIgnoreCase(rsRegE100.getString("BASENUMERACAO")) || "D".equalsIgnoreCase(rsRegE100.getString("BASENUMERACAO"))) {
						mRegE100.setIND_EMIT("0");
					} else {
						mRegE100.setIND_EMIT("1");
					}
				} else {
					mRegE100.setIND_OPER("1");
					mRegE100.setIND_EMIT("0");
				}
				mRegE100.setCOD_MOD(dmTSI.getCodModDocGov(rsRegE100.getBigDecimal("CODMODDOC")));
				mRegE100.setCOD_PART(dmTSI.getCodPart(rsRegE100.getString("ORIGEM"), rsRegE100.getString("EMPPARC"), mRegE100.getIND_OPER(), mRegE100.getCOD_MOD(), rsRegE100.getBigDecimal("CODPARC")));
				// ------------------------------------------------------------------------------
				// Guarda o codigo do parceiro
				// ------------------------------------------------------------------------------
				if (!"".equals(mRegE100.getCOD_PART())) {
					guardaParceiro(Integer.parseInt(mRegE100.getCOD_PART()));
				}
				// ORIGEM "C" (cupom) gets situation "02" and skips the E105 detail below. All
				// other origins get "00".
				if ("C".equals(rsRegE100.getString("ORIGEM"))) {
					mRegE100.setCOD_SIT("02");
				} else {
					mRegE100.setCOD_SIT("00");
				}
				// Only non-Oracle databases trim the series. On Oracle the value is kept as read.
				if (PersistenceHelper.isDatabaseOracle()) {
					mRegE100.setSER(rsRegE100.getString("SERIENOTA"));
				} else {
					mRegE100.setSER(rsRegE100.getString("SERIENOTA").trim());
				}
				mRegE100.setNUM_DOC(rsRegE100.getLong("NUMNOTA"));

				mRegE100.setDT_DOC(StringUtils.formatTimestamp(rsRegE100.getTimestamp("DTDOC"), "ddMMyyyy"));
				mRegE100.setNUM_LCTO(rsRegE100.getLong("NUMLANC"));
				mRegE100.setDT_E_S(StringUtils.formatTimestamp(rsRegE100.getTimestamp("DHMOV"), "ddMMyyyy"));
				mRegE100.setVL_CONT(rsRegE100.getBigDecimal("VLRCTB"));
				mRegE100.setVL_BC_ICMS(rsRegE100.getBigDecimal("BASEICMS"));
				mRegE100.setVL_ICMS(rsRegE100.getBigDecimal("VLRICMS"));
				mRegE100.setVL_ISNT_ICMS(rsRegE100.getBigDecimal("ISENTASICMS"));
				mRegE100.setVL_OUT_ICMS(rsRegE100.getBigDecimal("OUTRASICMS"));
				mRegE100.setCOD_INF_OBS(getCodigoDaObservacao(rsRegE100.getBigDecimal("CODOBSPADRAO")));
				// Each E100 line stands for exactly one document with no cancellations.
				mRegE100.setCOD_CONS(99L);
				mRegE100.setQTDDOC(1L);
				mRegE100.setQTDCANC(0L);
				insereLinhaTxt(mRegE100, mRegE100.getREG());
				nroRegsBlocoRegAtual++;

				// -------------------------------------------------------------------------
				// Se origem nao for CUPOM, gera os registros E105
				// -------------------------------------------------------------------------
				if (!"C".equals(rsRegE100.getString("ORIGEM"))) {
					// The shared E105 query is reused for every E100 row, so all five parameters
					// are set again each time to avoid carrying values from the previous note.
					queRegE105.setNamedParameter("CODEMP", codEmpresa);
					queRegE105.setNamedParameter("DTINI", params.getDtInicial());
					queRegE105.setNamedParameter("DTFIM", params.getDtFinal());
					queRegE105.setNamedParameter("NUNOTA", rsRegE100.getBigDecimal("NUNOTA"));
					queRegE105.setNamedParameter("ORIGEM", rsRegE100.getString("ORIGEM"));

					ResultSet rsRegE105 = null;
					try {
						rsRegE105 = new ResultSetDecorator(queRegE105.executeQuery());

						while (rsRegE105.next()) {
							BackgroundProcess.getInstance().isCanceledProcess();
							QueMRegE105Bean mRegE105 = new QueMRegE105Bean();
							mRegE105.setREG("E105");
							mRegE105.setCFOP(rsRegE105.getString("CODCFO"));
							mRegE105.setALIQ_ICMS(rsRegE105.getBigDecimal("ALIQICMS"));
							mRegE105.setVL_CONT(rsRegE105.getBigDecimal("VLRCTB"));
							mRegE105.setVL_BC_ICMS(rsRegE105.getBigDecimal("BASEICMS"));
							mRegE105.setVL_ICMS(rsRegE105.getBigDecimal("VLRICMS"));
							mRegE105.setVL_ISNT_ICMS(rsRegE105.getBigDecimal("ISENTASICMS"));
							mRegE105.setVL_OUT_ICMS(rsRegE105.getBigDecimal("OUTRASICMS"));
							insereLinhaTxt(mRegE105, mRegE105.getREG());
							// This counter is a field that accumulates across calls. It is not
							// part of this method's return value.
							qtdRegE105++;
						}
					} finally {
						PersistenceHelper.closeResultSet(rsRegE105);
					}
				}
		} // Fim while

		return nroRegsBlocoRegAtual;
	}

	private int gravaRegistroE120(Set<String> flisMarcados, ResultSet rsRegE120) throws Exception {
		int nroRegsBlocoRegAtual = 0;
		
		// This is a do-while, so the caller must already have moved the cursor onto a valid row.
		// An empty result set has to be filtered out before calling.
		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegE120Bean mRegE120 = new QueMRegE120Bean();
			mRegE120.setREG("E120");
			if ("E".equals(rsRegE120.getString("ENTSAI"))) {
				mRegE120.setIND_OPER("0");
				if ("V".equalsIgnoreCase(rsRegE120.getString("BASENUMERACAO")) || "D".equalsIgnoreCase(rsRegE120.getString("BASENUMERACAO"))) {
					mRegE120.setIND_EMIT("0");
				} else {
					mRegE120.setIND_EMIT("1");
				}
			} else {
				mRegE120.setIND_OPER("1");
				mRegE120.setIND_EMIT("0");
			}
			mRegE120.setCOD_MOD(dmTSI.getCodModDocGov(rsRegE120.getBigDecimal("CODMODDOC")));
			mRegE120.setCOD_PART(dmTSI.getCodPart(rsRegE120.getString("ORIGEM"), rsRegE120.getString("EMPPARC"), mRegE120.getIND_OPER(), mRegE120.getCOD_MOD(), rsRegE120.getBigDecimal("CODPARC")));
			// ------------------------------------------------------------------------------
			// Guarda o codigo do parceiro
			// ------------------------------------------------------------------------------
			if (!"".equalsIgnoreCase(mRegE120.getCOD_PART())) {
				guardaParceiro(Integer.parseInt(mRegE120.getCOD_PART()));
			}
			if ("C".equals(rsRegE120.getString("ORIGEM"))) {
				mRegE120.setCOD_SIT("02");
			} else {
				mRegE120.setCOD_SIT("00");
			}
			if (PersistenceHelper.isDatabaseOracle()) {
				mRegE120.setSER(rsRegE120.getString("SERIENOTA"));
			} else {
				mRegE120.setSER(rsRegE120.getString("SERIENOTA").trim());
			}
			mRegE120.setSUB("");
			mRegE120.setNUM_DOC(rsRegE120.getLong("NUMNOTA"));
			mRegE120.setDT_DOC(StringUtils.formatTimestamp(rsRegE120.getTimestamp("DTDOC"), "ddMMyyyy"));
			mRegE120.setNUM_LCTO(rsRegE120.getLong("NUMLANC"));
			mRegE120.setDT_A_P(StringUtils.formatTimestamp(rsRegE120.getTimestamp("DHMOV"), "ddMMyyyy"));
			mRegE120.setCFOP(rsRegE120.getString("CODCFO"));
			mRegE120.setVL_CONT(rsRegE120.getBigDecimal("VLRCTB"));
			mRegE120.setVL_BC_ICMS(rsRegE120.getBigDecimal("BASEICMS"));
			mRegE120.setALIQ_ICMS(rsRegE120.getBigDecimal("ALIQICMS"));
			mRegE120.setVL_ICMS(rsRegE120.getBigDecimal("VLRICMS"));
			mRegE120.setVL_ISNT_ICMS(rsRegE120.getBigDecimal("ISENTASICMS"));
			mRegE120.setVL_OUT_ICMS(rsRegE120.getBigDecimal("OUTRASICMS"));
			mRegE120.setCOD_INF_OBS(getCodigoDaObservacao(rsRegE120.getBigDecimal("CODOBSPADRAO")));
			insereLinhaTxt(mRegE120, mRegE120.getREG());
			nroRegsBlocoRegAtual++;
		} while (rsRegE120.next());

		return nroRegsBlocoRegAtual;
	}

	private void geraRegistroE300(Timestamp dtIni, Timestamp dtFim) {
		// Produces "|E300|ddMMyyyy|ddMMyyyy|", the period start and end, written directly without
		// a bean.
		insereLinhaSupSin("|E300|" + StringUtils.formatTimestamp(dtIni, "ddMMyyyy") + "|" + StringUtils.formatTimestamp(dtFim, "ddMMyyyy") + "|");
	}

	private int gravaRegistroE310(Set<String> flisMarcados, ResultSet rsRegE310) throws Exception {
		int nroRegsBlocoRegAtual = 0;

		// The caller must position the cursor on the first row. The same cursor is rewound and
		// read again by gravaRegistroE330.
		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegE310Bean mRegE310 = new QueMRegE310Bean();
			mRegE310.setREG("E310");
			mRegE310.setCFOP(rsRegE310.getString("CODCFO"));
			mRegE310.setVL_CONT(rsRegE310.getBigDecimal("VLRCTB"));
			mRegE310.setVL_BC_ICMS(rsRegE310.getBigDecimal("BASEICMS"));
			mRegE310.setVL_ICMS(rsRegE310.getBigDecimal("VLRICMS"));
			mRegE310.setVL_ST(rsRegE310.getBigDecimal("VLRSUBST"));
			// VL_COMPL is the retained ICMS above the ST value, and never below zero. Example:
			// 150.00 − 100.00 gives 50.00, while 80.00 − 100.00 gives 0.
			double dobICMSRETENCAO = rsRegE310.getBigDecimal("ICMSRETENCAO").doubleValue() - rsRegE310.getBigDecimal("VLRSUBST").doubleValue();
			if (dobICMSRETENCAO<=0) {
				mRegE310.setVL_COMPL(BigDecimal.ZERO);
			} else {
				mRegE310.setVL_COMPL(BigDecimalUtil.getRounded(new BigDecimal(dobICMSRETENCAO), 2));
			}
			mRegE310.setVL_ISNT_ICMS(rsRegE310.getBigDecimal("ISENTASICMS"));
			mRegE310.setVL_OUT_ICMS(rsRegE310.getBigDecimal("OUTRASICMS"));
			insereLinhaTxt(mRegE310, mRegE310.getREG());
			nroRegsBlocoRegAtual++;
		} while (rsRegE310.next());

		return nroRegsBlocoRegAtual;
	}

	private int gravaRegistroE320(ResultSet rsRegE320, Set<String> flisMarcados) throws Exception {
		int nroRegsBlocoRegAtual = 0;

		// The cursor must already be on a valid row. The loop reads it before the first next().
		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegE320Bean mRegE320 = new QueMRegE320Bean();
			mRegE320.setREG("E320");
			if ("E".equals(rsRegE320.getString("ENTSAI"))) {
				mRegE320.setIND_OPER("0");
			} else {
				mRegE320.setIND_OPER("1");
			}
			mRegE320.setUF(rsRegE320.getString("UF"));
			mRegE320.setVL_CONT(rsRegE320.getBigDecimal("VLRCTB"));
			mRegE320.setVL_BC_ICMS(rsRegE320.getBigDecimal("BASEICMS"));
			mRegE320.setVL_ICMS(rsRegE320.getBigDecimal("VLRICMS"));
			mRegE320.setVL_ST(rsRegE320.getBigDecimal("VLRSUBST"));
			double dobICMSRETENCAO = rsRegE320.getBigDecimal("ICMSRETENCAO").doubleValue() - rsRegE320.getBigDecimal("VLRSUBST").doubleValue();
			if (dobICMSRETENCAO<=0) {
				mRegE320.setVL_COMPL(BigDecimal.ZERO);
			} else {
				mRegE320.setVL_COMPL(BigDecimalUtil.getRounded(new BigDecimal(dobICMSRETENCAO), 2));
			}
			mRegE320.setVL_ISNT_ICMS(rsRegE320.getBigDecimal("ISENTASICMS"));
			mRegE320.setVL_OUT_ICMS(rsRegE320.getBigDecimal("OUTRASICMS"));
			insereLinhaTxt(mRegE320, mRegE320.getREG());
			nroRegsBlocoRegAtual++;
		} while (rsRegE320.next());

		return nroRegsBlocoRegAtual;
	}

	private int gravaRegistroE330(Set<String> flisMarcados, ResultSet rsRegE310) throws Exception {
		int nroRegsBlocoRegAtual = 0;
		BigDecimal subtotVLRCTB;
		BigDecimal subtotBASEICMS;
		BigDecimal subtotVLRICMS;
		BigDecimal subtotVLRSUBST;
		BigDecimal subtotISENTASICMS;
		BigDecimal subtotOUTRASICMS;
		BigDecimal subtotDIFICMS;
		BigDecimal subtotICMSRETENCAO;
		BigDecimal totVLRCTB;
		BigDecimal totBASEICMS;
		BigDecimal totVLRICMS;
		BigDecimal totVLRSUBST;
		BigDecimal totISENTASICMS;
		BigDecimal totOUTRASICMS;
		BigDecimal totDIFICMS;
		BigDecimal totICMSRETENCAO;
		subtotVLRCTB = BigDecimal.ZERO;
		subtotBASEICMS = BigDecimal.ZERO;
		subtotVLRICMS = BigDecimal.ZERO;
		subtotVLRSUBST = BigDecimal.ZERO;
		subtotISENTASICMS = BigDecimal.ZERO;
		subtotOUTRASICMS = BigDecimal.ZERO;
		subtotDIFICMS = BigDecimal.ZERO;
		subtotICMSRETENCAO = BigDecimal.ZERO;
		totVLRCTB = BigDecimal.ZERO;
		totBASEICMS = BigDecimal.ZERO;
		totVLRICMS = BigDecimal.ZERO;
		totVLRSUBST = BigDecimal.ZERO;
		totISENTASICMS = BigDecimal.ZERO;
		totOUTRASICMS = BigDecimal.ZERO;
		totDIFICMS = BigDecimal.ZERO;
		totICMSRETENCAO = BigDecimal.ZERO;
		String strIND_TOT_ANT = "";
		String str_IND_TOTAL = "";

		// The cursor was already walked to the end by gravaRegistroE310, so it is rewound and read
		// a second time. The result set must therefore be scrollable. Groups break on every change
		// of the first CFOP character, so rows must arrive sorted by CODCFO, or the same character
		// yields several subtotals.
		rsRegE310.beforeFirst();
		boolean booTemRegistros = rsRegE310.next();
		boolean booRsRegE310Eof = false;
		boolean booPriVezSubTot = true;
		boolean booPriVezTot = true;

		while (booTemRegistros && !booRsRegE310Eof) {
			BackgroundProcess.getInstance().isCanceledProcess();
			String strIND_TOT = StringUtils.copy(rsRegE310.getString("CODCFO"), 1, 1);

			if (booPriVezTot) {
				totVLRCTB = BigDecimal.ZERO;
				totBASEICMS = BigDecimal.ZERO;
				totVLRICMS = BigDecimal.ZERO;
				totVLRSUBST = BigDecimal.ZERO;
				totISENTASICMS = BigDecimal.ZERO;
				totOUTRASICMS = BigDecimal.ZERO;
				totDIFICMS = BigDecimal.ZERO;
				totICMSRETENCAO = BigDecimal.ZERO;
				booPriVezTot = false;
			}

			if (booPriVezSubTot) {
				subtotVLRCTB = BigDecimal.ZERO;
				subtotBASEICMS = BigDecimal.ZERO;
				subtotVLRICMS = BigDecimal.ZERO;
				subtotVLRSUBST = BigDecimal.ZERO;
				subtotISENTASICMS = BigDecimal.ZERO;
				subtotOUTRASICMS = BigDecimal.ZERO;
				subtotDIFICMS = BigDecimal.ZERO;
				subtotICMSRETENCAO = BigDecimal.ZERO;
				strIND_TOT_ANT = strIND_TOT;
				booPriVezSubTot = false;
			}

			// The total's indicator comes from the previous group's first character: 1, 2 or 3
			// give "4", and anything else gives "8". It is computed before the break test, so on a
			// break it still describes the group being closed.
			if ("123".indexOf(strIND_TOT_ANT.charAt(0)) != -1) {
				str_IND_TOTAL = "4";
			} else {
				str_IND_TOTAL = "8";
			}

			if (strIND_TOT.equals(strIND_TOT_ANT)) {
				// Sums are kept in double, so they can pick up binary noise such as
				// 0.30000000000000004. gravaRegE330 rounds every value to two places before
				// writing.
				subtotVLRCTB = new BigDecimal(subtotVLRCTB.doubleValue() + rsRegE310.getBigDecimal("VLRCTB").doubleValue());
				subtotBASEICMS = new BigDecimal(subtotBASEICMS.doubleValue() + rsRegE310.getBigDecimal("BASEICMS").doubleValue());
				subtotVLRICMS = new BigDecimal(subtotVLRICMS.doubleValue() + rsRegE310.getBigDecimal("VLRICMS").doubleValue());
				subtotVLRSUBST = new BigDecimal(subtotVLRSUBST.doubleValue() + rsRegE310.getBigDecimal("VLRSUBST").doubleValue());
				subtotISENTASICMS = new BigDecimal(subtotISENTASICMS.doubleValue() + rsRegE310.getBigDecimal("ISENTASICMS").doubleValue());
				subtotOUTRASICMS = new BigDecimal(subtotOUTRASICMS.doubleValue() + rsRegE310.getBigDecimal("OUTRASICMS").doubleValue());
				subtotDIFICMS = new BigDecimal(subtotDIFICMS.doubleValue() + rsRegE310.getBigDecimal("DIFICMS").doubleValue());
				subtotICMSRETENCAO = new BigDecimal(subtotICMSRETENCAO.doubleValue() + rsRegE310.getBigDecimal("ICMSRETENCAO").doubleValue());

				totVLRCTB = new BigDecimal(totVLRCTB.doubleValue() + rsRegE310.getBigDecimal("VLRCTB").doubleValue());
				totBASEICMS = new BigDecimal(totBASEICMS.doubleValue() + rsRegE310.getBigDecimal("BASEICMS").doubleValue());
				totVLRICMS = new BigDecimal(totVLRICMS.doubleValue() + rsRegE310.getBigDecimal("VLRICMS").doubleValue());
				totVLRSUBST = new BigDecimal(totVLRSUBST.doubleValue() + rsRegE310.getBigDecimal("VLRSUBST").doubleValue());
				totISENTASICMS = new BigDecimal(totISENTASICMS.doubleValue() + rsRegE310.getBigDecimal("ISENTASICMS").doubleValue());
				totOUTRASICMS = new BigDecimal(totOUTRASICMS.doubleValue() + rsRegE310.getBigDecimal("OUTRASICMS").doubleValue());
				totDIFICMS = new BigDecimal(totDIFICMS.doubleValue() + rsRegE310.getBigDecimal("DIFICMS").doubleValue());
				totICMSRETENCAO = new BigDecimal(totICMSRETENCAO.doubleValue() + rsRegE310.getBigDecimal("ICMSRETENCAO").doubleValue());

				booRsRegE310Eof = !rsRegE310.next();
			} else { // tratamento da quebra (o registro atual e reprocessado na proxima volta)
				// Grava o Sub-totalizado
				nroRegsBlocoRegAtual += gravaRegE330(strIND_TOT_ANT, subtotVLRCTB, subtotBASEICMS, subtotVLRICMS, subtotVLRSUBST, subtotISENTASICMS, subtotOUTRASICMS, subtotDIFICMS, subtotICMSRETENCAO);
				// The "4" total is written only when the group moves from 1–3 into 5, 6 or 7. On
				// any other break, booPriVezTot stays false and the running total keeps
				// accumulating into the next groups. Example: CFOPs 1102, 1102, 2102, 5102 produce
				// subtotal "1", subtotal "2", total "4" over three rows, then subtotal "5" and
				// total "8".
				if ("4".equals(str_IND_TOTAL)) {
					if ("5".equals(strIND_TOT) || "6".equals(strIND_TOT) || "7".equals(strIND_TOT)) {
						// Grava o Totalizado
						nroRegsBlocoRegAtual += gravaRegE330(str_IND_TOTAL, totVLRCTB, totBASEICMS, totVLRICMS, totVLRSUBST, totISENTASICMS, totOUTRASICMS, totDIFICMS, totICMSRETENCAO);
						booPriVezTot = true;
					}
				}
				booPriVezSubTot = true;
			}
		}

		// The last group never meets a break, so its subtotal and the open total are flushed here.
		// An empty result set writes nothing and returns 0.
		if (booTemRegistros) {
			// Grava o Sub-totalizado
			nroRegsBlocoRegAtual += gravaRegE330(strIND_TOT_ANT, subtotVLRCTB, subtotBASEICMS, subtotVLRICMS, subtotVLRSUBST, subtotISENTASICMS, subtotOUTRASICMS, subtotDIFICMS, subtotICMSRETENCAO);
			// Grava o Totalizado
			nroRegsBlocoRegAtual += gravaRegE330(str_IND_TOTAL, totVLRCTB, totBASEICMS, totVLRICMS, totVLRSUBST, totISENTASICMS, totOUTRASICMS, totDIFICMS, totICMSRETENCAO);
		}
		
		return nroRegsBlocoRegAtual;
	}

	/**
	 * Writes one E330 line and always returns 1, so callers can add the result to their line
	 * count.
	 */
	private int gravaRegE330(String IND_TOT, BigDecimal VLRCTB, BigDecimal BASEICMS, BigDecimal VLRICMS, BigDecimal VLRSUBST, BigDecimal ISENTASICMS, BigDecimal OUTRASICMS, BigDecimal DIFICMS, BigDecimal ICMSRETENCAO)
			throws Exception {
		QueMRegE330Bean mRegE330 = new QueMRegE330Bean();
		mRegE330.setREG("E330");
		mRegE330.setIND_TOT(IND_TOT);
		mRegE330.setVL_CONT(BigDecimalUtil.getRounded(VLRCTB, 2));
		mRegE330.setVL_BC_ICMS(BigDecimalUtil.getRounded(BASEICMS, 2));
		mRegE330.setVL_ICMS(BigDecimalUtil.getRounded(VLRICMS, 2));
		mRegE330.setVL_ST(BigDecimalUtil.getRounded(VLRSUBST, 2));
		// Same rule as for E310/E320: the complement is ICMSRETENCAO minus VLRSUBST, floored at
		// zero.
		double dobICMSRETENCAO = ICMSRETENCAO.doubleValue() - VLRSUBST.doubleValue();
		if (dobICMSRETENCAO<=0) {
			mRegE330.setVL_COMPL(BigDecimal.ZERO);
		} else {
			mRegE330.setVL_COMPL(BigDecimalUtil.getRounded(new BigDecimal(dobICMSRETENCAO), 2));
		}
		mRegE330.setVL_ISNT_ICMS(BigDecimalUtil.getRounded(ISENTASICMS, 2));
		mRegE330.setVL_OUT_ICMS(BigDecimalUtil.getRounded(OUTRASICMS, 2));
		insereLinhaTxt(mRegE330, mRegE330.getREG());
		return 1;
	}
}
