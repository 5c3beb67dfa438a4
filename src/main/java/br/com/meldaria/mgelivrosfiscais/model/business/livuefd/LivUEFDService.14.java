package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.sql.LoaderLivUEFD;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.FinderException;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivUEFDService {

	private final String DefaultRegE111;

	/**
	 * Uses 64 digits with HALF_UP so the item/total ratio in the discount split keeps its
	 * precision until the final 2-place rounding.
	 */
	private static MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);

	NativeSql queRegE111;
	NativeSql queRegE113;
	NativeSql queTGFDINRedBase;
	NativeSqlDecorator queTotItens;

	ResultSetDecorator rs_queReg0000 = null;
	ResultSetDecorator rs_queTGFOIR = null;
	ResultSetDecorator rs_queRegE111 = null;
	ResultSetDecorator rs_queRegE113 = null;
	ResultSetDecorator rs_queTotItens = null;

	/**
	 * A TreeMap, so the totals loops visit entries in key order.
	 */
	private Map<String, QueMAuxICMSSTBean> queMAuxICMSST = new TreeMap<String, QueMAuxICMSSTBean>();

	private List<QueMRegE220Bean> queMRegE220 = new ArrayList<QueMRegE220Bean>();
	private List<QueMRegE230Bean> queMRegE230 = new ArrayList<QueMRegE230Bean>();
	private List<QueMRegE240Bean> queMRegE240 = new ArrayList<QueMRegE240Bean>();
	private List<QueMRegE250Bean> queMRegE250 = new ArrayList<QueMRegE250Bean>();

	private BasDTSIService dmTsi = null;
	private LivDEFD dmEFD = null;

	JdbcWrapper jdbc;
	EntityFacade entityFacade;

	private BigDecimal getTotalICMSST_Ressarcimento(String UF, LivUEFDBean parametro) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		for (Map.Entry<String, QueMAuxICMSSTBean> entry : queMAuxICMSST.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMAuxICMSSTBean mAux = entry.getValue();
			// The period check includes both the start and end instants.
			if ((mAux.getUf().equals(UF)) && (mAux.getData().getTime() >= parametro.getDtInicial().getTime())
					&& (mAux.getData().getTime() <= parametro.getDtFinal().getTime())
					&& (dmEFD.entradaDeRessarcimentoDeST(mAux.getCodCfo()))) {
				result = result.add(mAux.getVlIcmsSt());
			}
		}
		return result;
	}

	private BigDecimal getTotalICMSST_Devolucao(String UF, LivUEFDBean parametro) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		for (Map.Entry<String, QueMAuxICMSSTBean> entry : queMAuxICMSST.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMAuxICMSSTBean mAux = entry.getValue();
			// CFOPs 1949 and 2949 are passed to the devolution test with movement type "D", and
			// all others with an empty type.
			String tipMov = Arrays.asList(new Long[] { 1949L, 2949L }).contains(Long.valueOf(mAux.getCodCfo())) ? "D" : "";

			if ((mAux.getUf().equals(UF)) && (mAux.getData().getTime() >= parametro.getDtInicial().getTime())
					&& (mAux.getData().getTime() <= parametro.getDtFinal().getTime())
					&& (dmEFD.entradaDeDevolucaoDeST(mAux.getCodCfo(), tipMov))) {
				result = result.add(mAux.getVlIcmsSt());
			}
		}
		return result;
	}

	private void gravaRegistroE220(String uF, BigDecimal codUF, MutableDouble valorTotal2, MutableDouble valorTotal3,
			MutableDouble valorTotal6, MutableDouble valorTotal7, MutableDouble valorTotal12,
			MutableDouble valorTotal15, LivUEFDBean parametro) throws Exception {
		MutableDouble curValorTotal = new MutableDouble();

		// When E220 is not marked, this returns before the reset, so the caller's totals keep
		// whatever values they already held.
		if (!registroMarcado("E220", "")) {
			return;
		}
		valorTotal2.setValue(0.0);
		valorTotal3.setValue(0.0);
		valorTotal6.setValue(0.0);
		valorTotal7.setValue(0.0);
		valorTotal12.setValue(0.0);
		valorTotal15.setValue(0.0);

		String strUF;
		// The state code comes from rs_queReg0000 unless a nonzero codUF and a non-empty uF are
		// both given.
		if (codUF.compareTo(BigDecimal.ZERO) != 0 && !"".equals(uF)) {
			strUF = uF;
		} else {
			strUF = rs_queReg0000.getString("UF");
		}

		queRegE111.resetSqlBuf();
		queRegE111.appendSql(DefaultRegE111);
		queRegE111.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegE111.setNamedParameter("DTREF", parametro.getDtInicial());
		queRegE111.setNamedParameter("TIPIMPOSTO", "S");
		queRegE111.setNamedParameter("CODUF", codUF);
		rs_queRegE111 = new ResultSetDecorator(queRegE111.executeQuery(), "queRegE111");
		try {
			while (rs_queRegE111.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				curValorTotal.setValue(0.0);
				// E240 runs first because its summed adjustments are the value that is added to
				// the per-type totals below.
				gravaRegistroE240(curValorTotal, parametro);

				// Maps the internal adjustment type to the code used in the adjustment code
				BigDecimal intTipApuracao = rs_queRegE111.getBigDecimal("TIPAPURACAO");
				String strTipApuracao;
				// DEBESP "S" takes precedence over TIPAPURACAO. Only types 2, 3, 6, 7, 12 and 101
				// produce an E220 record, and any other type skips the row.
				if (rs_queRegE111.getString("DEBESP").equals("S")) {
					strTipApuracao = "5";
					valorTotal15.setValue(valorTotal15.doubleValue() + curValorTotal.doubleValue());
				} else if (intTipApuracao.compareTo(new BigDecimal(2)) == 0) {
					strTipApuracao = "0";
					valorTotal2.setValue(valorTotal2.doubleValue() + curValorTotal.doubleValue());
				} else if (intTipApuracao.compareTo(new BigDecimal(3)) == 0) {
					strTipApuracao = "1";
					valorTotal3.setValue(valorTotal3.doubleValue() + curValorTotal.doubleValue());
				} else if (intTipApuracao.compareTo(new BigDecimal(6)) == 0) {
					strTipApuracao = "2";
					valorTotal6.setValue(valorTotal6.doubleValue() + curValorTotal.doubleValue());
				} else if (intTipApuracao.compareTo(new BigDecimal(7)) == 0) {
					strTipApuracao = "3";
					valorTotal7.setValue(valorTotal7.doubleValue() + curValorTotal.doubleValue());
				} else if (intTipApuracao.compareTo(new BigDecimal(12)) == 0) {
					strTipApuracao = "4";
					valorTotal12.setValue(valorTotal12.doubleValue() + curValorTotal.doubleValue());
				} else {
					if (intTipApuracao.compareTo(new BigDecimal(101)) != 0) {
						continue;
					}
					strTipApuracao = "9";
					valorTotal15.setValue(valorTotal15.doubleValue() + curValorTotal.doubleValue());
				}

				QueMRegE220Bean e220 = new QueMRegE220Bean();
				e220.setReg("E220");
				// The code is the state, then "1", then the mapped type digit, then TIPAJUSTE
				// formatted to 4 places by stringZero.
				String strAux = strUF + "1" + strTipApuracao
						+ StringUtils.stringZero(rs_queRegE111.getBigDecimal("TIPAJUSTE"), 4);
				e220.setCodAjApur(strAux);

				// The standard observation text is used only when CODOBSPADRAO is nonzero. It is
				// joined to OBSERVACAO with a space, then trimmed and stripped of line feeds.
				strAux = "";
				if (rs_queRegE111.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) != 0) {
					strAux = StringUtils.trim(rs_queRegE111.getString("OBSERVACAO_OBS"));
				}
				strAux = strAux + " " + StringUtils.trim(rs_queRegE111.getString("OBSERVACAO"));
				e220.setDescrComplAj(retirarLineFeed(StringUtils.trim(strAux)));

				gravaRegistroE230();

				e220.setVlAjApur(BigDecimal.valueOf(curValorTotal.doubleValue()));
				e220.setNuaja(rs_queRegE111.getLong("NUAJA"));

				queMRegE220.add(e220);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE111);
		}
	}

	/**
	 * Reads the current row of rs_queRegE111, so it must be called while that cursor is positioned
	 * on an adjustment. A record is added only if at least one process or document field is
	 * filled.
	 */
	private void gravaRegistroE230() throws Exception {
		if (!registroMarcado("E230", "")) {
			return;
		}
		if (!"".equals(rs_queRegE111.getString("NUMDA")) || !"".equals(rs_queRegE111.getString("NUMPROCESSO"))
				|| !rs_queRegE111.isFieldNull("ORIGPROCESSO") || !"".equals(rs_queRegE111.getString("DESCRPROCESSO"))) {
			QueMRegE230Bean e230 = new QueMRegE230Bean();
			e230.setReg("E230");
			e230.setNumDa(rs_queRegE111.getString("NUMDA"));
			e230.setNumProc(rs_queRegE111.getString("NUMPROCESSO"));
			if (rs_queRegE111.isFieldNull("ORIGPROCESSO")) {
				e230.setIndProc("");
			} else {
				e230.setIndProc(rs_queRegE111.getString("ORIGPROCESSO"));
			}
			e230.setProc(rs_queRegE111.getString("DESCRPROCESSO"));
			if (rs_queRegE111.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) == 0) {
				e230.setTxtCompl("");
			} else {
				e230.setTxtCompl(rs_queRegE111.getString("OBSERVACAO_OBS").trim());
			}
			e230.setNuaja(rs_queRegE111.getLong("NUAJA"));

			queMRegE230.add(e230);
		}
	}

	private void gravaRegistroE240(MutableDouble valorTotal, LivUEFDBean parametro) throws Exception {
		// Reset before the marker check, so a disabled E240 contributes 0 to the caller's total.
		valorTotal.setValue(0.0);

		if (!registroMarcado("E240", "")) {
			return;
		}
		queRegE113.setNamedParameter("NUAJA", rs_queRegE111.getBigDecimal("NUAJA"));
		rs_queRegE113 = new ResultSetDecorator(queRegE113.executeQuery(), "queRegE113");
		try {
			while (rs_queRegE113.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				// Rows with NUMDOC 0 produce no E240 record, but their VLRAJUSTE still counts
				// toward the total.
				if (rs_queRegE113.getBigDecimal("NUMDOC").compareTo(BigDecimal.ZERO) != 0) {
					QueMRegE240Bean e240 = new QueMRegE240Bean();
					e240.setReg("E240");
					e240.setCodPart(BasDTSIService.formatCodpart(rs_queRegE113.getBigDecimal("CODPARC")));
					guardarParceiro(rs_queRegE113.getBigDecimal("CODPARC"), "E240");
					e240.setCodMod(dmTsi.getCodModDocGov(rs_queRegE113.getBigDecimal("CODMODDOC")));
					e240.setSer(rs_queRegE113.getString("SERIENOTA"));
					e240.setSub("");
					e240.setNumDoc(rs_queRegE113.getLong("NUMDOC"));
					e240.setDtDoc(rs_queRegE113.getTimestamp("DTDOC") != null
							? StringUtils.formatTimestamp(rs_queRegE113.getTimestamp("DTDOC"), "ddMMyyyy")
							: StringUtils.formatTimestamp(new Timestamp(0L), "ddMMyyyy"));
					if (rs_queRegE113.getBigDecimal("CODPROD").compareTo(BigDecimal.ZERO) == 0) {
						e240.setCodItem("");
					} else {
						e240.setCodItem(getCodigoProduto(rs_queRegE113.getString("PRODUTONFE"),
								rs_queRegE113.getLong("CODPROD")));
						guardarProduto(rs_queRegE113.getLong("CODPROD"), e240.getCodItem(), "", "", 0);
						try {
							DynamicVO queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto",
									rs_queRegE113.getBigDecimal("CODPROD"));
							guardarUnidade(queDadosProdVO.asString("CODVOL"), "N");
						} catch (FinderException e) {
							// Product not found: its unit is not recorded
						}
					}
					e240.setVlAjItem(rs_queRegE113.getBigDecimal("VLRAJUSTE"));
					e240.setNuaja(rs_queRegE111.getLong("NUAJA"));
					// The CHV_DOCE field is shown only for file version 10 or later.
					e240.setCHV_DOCEVisible(parametro.getVersaoArquivo() >= 10);
					e240.setChv_doce(StringUtils.getNullAsEmpty(rs_queRegE113.getString("CHAVEELETRONICA")).trim());

					queMRegE240.add(e240);
				}
				valorTotal.setValue(valorTotal.doubleValue() + rs_queRegE113.getDouble("VLRAJUSTE"));
			}
			// Sorts the whole shared list, including records from earlier adjustments, each time
			// an adjustment is processed.
			Collections.sort(queMRegE240);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE113);
		}
	}

	private void gravaRegistroE250(BigDecimal codUF, LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("E250", "")) {
			return;
		}
		try {
			// abreTGFOIR fills rs_queTGFOIR, which is read and then closed here.
			abreTGFOIR(parametro, codUF.longValue(), "S", "");
			while (rs_queTGFOIR.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegE250Bean e250 = new QueMRegE250Bean();
				e250.setReg("E250");
				e250.setCodOr(StringUtils.padl(rs_queTGFOIR.getBigDecimal("CODOBR"), 3, '0'));
				e250.setVlOr(rs_queTGFOIR.getBigDecimal("VALOR"));
				e250.setDtVcto(StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTVCTO"), "ddMMyyyy"));
				e250.setCodRec(rs_queTGFOIR.getString("CODREC").trim());
				e250.setNumProc(rs_queTGFOIR.getString("NUMPROCESSO"));
				// IND_PROC is filled only when there is a process number.
				if ("".equals(rs_queTGFOIR.getString("NUMPROCESSO"))) {
					e250.setIndProc("");
				} else {
					e250.setIndProc(rs_queTGFOIR.getBigDecimal("ORIGPROCESSO").toString());
				}
				e250.setProc(rs_queTGFOIR.getString("DESCRPROCESSO"));
				e250.setTxtCompl(rs_queTGFOIR.getString("DESCRCOMPL").trim());
				e250.setMesRef(StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTREF"), "MMyyyy"));

				queMRegE250.add(e250);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queTGFOIR);
		}
	}

	/**
	 * Returns BASE minus BASERED when BASE is positive and BASERED is below it; for example, 1000
	 * and 600 give 400. Otherwise, and when booDiferente is false, the result is zero.
	 */
	private BigDecimal getReducaoBase(BigDecimal NUNota, BigDecimal Sequencia, int CodImp, BigDecimal CodTrib, boolean booDiferente) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		if (!booDiferente) {
			return result;
		}
		// Only tax codes 1 and 2 with the listed tax situations have a base reduction
		if (Arrays.asList(new Integer[] { 1, 2 }).contains(CodImp)
				&& ((CodImp != 1) || Arrays.asList(new Integer[] { 20, 51, 70, 90 }).contains(CodTrib.intValue()))
				&& ((CodImp != 2) || Arrays.asList(new Integer[] { 10, 70, 90 }).contains(CodTrib.intValue()))
			) {
			queTGFDINRedBase.setNamedParameter("NUNOTA", NUNota);
			// Uses the absolute value, so a negative sequence looks up the same item row.
			queTGFDINRedBase.setNamedParameter("SEQUENCIA", Sequencia.abs());
			queTGFDINRedBase.setNamedParameter("CODIMP", CodImp);
			queTGFDINRedBase.setNamedParameter("POSITIVO", "S");
			ResultSetDecorator rs_queTGFDINRedBase = new ResultSetDecorator(queTGFDINRedBase.executeQuery(), "queTGFDINRedBase");
			try {

				if ((rs_queTGFDINRedBase.next()) && (rs_queTGFDINRedBase.getBigDecimal("BASE").compareTo(BigDecimal.ZERO) > 0)
						&& (rs_queTGFDINRedBase.getBigDecimal("BASERED").compareTo(rs_queTGFDINRedBase.getBigDecimal("BASE")) < 0)) {
					result = rs_queTGFDINRedBase.getBigDecimal("BASE").subtract(rs_queTGFDINRedBase.getBigDecimal("BASERED"));
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTGFDINRedBase);
			}
			return result;
		}
		return result;
	}

	private void gravaRegistroD610_Aux() {
	}

	private int getCodCFO(CliRegC460Bean regC460, BigDecimal nuNota, String entSai, String tipMov) throws Exception {
		String strClass = "";
		NativeSql queClassif = PersistenceHelper.createNativeSQL(jdbc, LoaderLivUEFD.class, "queClassif.sql");
		ResultSetDecorator rs_queClassif = null;

		int result = regC460.getCodcfo().intValue();

		try {

			// A stored CFOP of 0 means none was set, so it is derived from the item's tax data.
			if (result == 0) {
				queClassif.setNamedParameter("NUNOTA", nuNota);
				rs_queClassif = new ResultSetDecorator(queClassif.executeQuery(), "queClassif");
				if (rs_queClassif.next()) {
					strClass = rs_queClassif.getString("CLASSIFICMS");
				}

				result = dmTsi.CFO(regC460.getTipsubst(), strClass, regC460.getUsoprod(), tipMov, regC460.getBasesubstit(),
						regC460.getBaseicms(), regC460.getCodtrib(), dmTsi.CFONota(nuNota), dmTsi.getGrupoICMS(regC460.getCodgrupoprod()));
			}
			// Entries use the CFOP matching the exit one
			if ("E".equals(entSai)) {
				// Maps an exit CFOP to its entry form: 5102 becomes 1102, 6102 becomes 2102, and a
				// 3-digit 510 becomes 110. Codes from 1000 to 4999 and below 500 are left as they
				// are.
				if (result >= 5000) {
					result = result - 4000;

				} else if (result >= 500 && result < 1000) {
					result = result - 400;

				}
			}
			return result;
		} finally {
			JdbcUtils.closeResultSet(rs_queClassif);
		}
	}

	private int getCodCFO(ResultSetDecorator dataSet, BigDecimal NUNota, String EntSai, String Tipmov) throws Exception {
		String strClass = "";
		int result = 0;
		NativeSql queClassif = PersistenceHelper.createNativeSQL(jdbc, LoaderLivUEFD.class, "queClassif.sql");
		ResultSetDecorator rs_queClassif = null;
		result = dataSet.getInt("CODCFO");

		try {
			// A stored CFOP of 0 means none was set. The ICMS classification is then taken from
			// the row, or from queClassif when that column is null.
			if (result == 0) {
				if (!dataSet.isFieldNull("CLASSIFICMS")) {
					strClass = dataSet.getString("CLASSIFICMS");
				} else {

					queClassif.setNamedParameter("NUNOTA", NUNota);
					rs_queClassif = new ResultSetDecorator(queClassif.executeQuery(), "queClassif");
					if (rs_queClassif.next()) {
						strClass = rs_queClassif.getString("CLASSIFICMS");
					}
				}

				result = dmTsi.CFO(dataSet.getString("TIPSUBST"), strClass, dataSet.getString("USOPROD"), Tipmov, dataSet.getBigDecimal("BASESUBSTIT"),
						dataSet.getBigDecimal("BASEICMS"), dataSet.getBigDecimal("CODTRIB"), dmTsi.CFONota(NUNota),
						dmTsi.getGrupoICMS(dataSet.getBigDecimal("CODGRUPOPROD")));
			}
			// Entries use the CFOP matching the exit one
			if (EntSai.equals("E")) {
				if (result >= 5000) {
					result = result - 4000;

				} else if (result >= 500 && result < 1000) {
					result = result - 400;

				}
			}
			return result;
		} finally {
			PersistenceHelper.closeReleaseResources(queClassif);
			JdbcUtils.closeResultSet(rs_queClassif);
		}
	}

	/**
	 * The residue is the total discount minus the sum of each item's share rounded to 2 places.
	 * For example, 10.00 split over three equal items gives 3.33 each, a sum of 9.99 and a residue
	 * of 0.01. If the discount is not positive, or the item total is zero, the whole discount is
	 * returned as residue.
	 */
	private void calcularResiduoDesconto(ResultSetDecorator query, BigDecimal vlrDescTot, MutableDouble vlrResiduoDesc) throws Exception {
		BigDecimal vlrDescTotAux = BigDecimal.ZERO;

		if (vlrDescTot.compareTo(BigDecimal.ZERO) > 0) {
			rs_queTotItens = new ResultSetDecorator(queTotItens.executeQuery(), "queTotItens");
			try {
				if (rs_queTotItens.next() && rs_queTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0) {
					// Sums the discount shared out by item, rounded, to find the rounding residue
					while (query.next()) {
						BackgroundProcess.getInstance().isCanceledProcess();
						vlrDescTotAux = vlrDescTotAux
								.add(BigDecimalUtil.getRounded(vlrDescTot.multiply(query.getBigDecimal("VLRTOT")
										.divide(rs_queTotItens.getBigDecimal("VLRTOT"), mathContext)), 2));
					}
					// Rewinds the item cursor only after it was consumed, so the caller can walk
					// the same rows again.
					query.beforeFirst();
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTotItens);
			}
		}
		vlrResiduoDesc.setValue(vlrDescTot.subtract(vlrDescTotAux).doubleValue());
	}

}
