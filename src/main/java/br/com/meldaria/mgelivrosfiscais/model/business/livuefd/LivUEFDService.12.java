package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivUEFDService {
	/**
	 * Only "SI" rows whose reporting month starts exactly at this instant get a G130.
	 */
	private final Timestamp dat01012011;
	/**
	 * 64 digits, half up. Used for the taxed-over-revenue index before it is cut to four places.
	 */
	private static MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);

	private int qtdRegE500;
	private int qtdRegE510;
	private int qtdRegE520;
	private int qtdRegE530;
	private int qtdRegE530_DFis;
	private int qtdRegE531;

	NativeSql queTCIIBE;
	NativeSql queNota;
	NativeSql queTributadasG110;
	NativeSql queTGFITE;

	ResultSetDecorator rs_queRegG125 = null;
	ResultSetDecorator rs_queRegG126 = null;
	ResultSetDecorator rs_queReg0000 = null;
	ResultSetDecorator rs_queNota = null;
	ResultSetDecorator rs_queTributadasG110 = null;
	ResultSetDecorator rs_queTGFITE = null;

	private List<CliBem0300Bean> cliBem0300 = null;

	private List<QueMRegE500Bean> queMRegE500 = new ArrayList<>();
	private List<QueMRegE510Bean> queMRegE510 = new ArrayList<>();
	private List<QueMRegE520Bean> queMRegE520 = new ArrayList<>();
	private List<QueMRegE530Bean> queMRegE530 = new ArrayList<>();
	private List<QueMRegE530Bean> queMRegE530_DFis = new ArrayList<>();
	private Map<BigDecimal, List<QueMRegE531Bean>> mapReg531List = null;

	private Map<String, List<QueMRegG126Bean>> queMRegG126 = new TreeMap<>();
	private Map<String, List<QueMRegG130Bean>> queMRegG130 = new TreeMap<>();
	private Map<String, List<QueMRegG140Bean>> queMRegG140 = new TreeMap<>();

	private BasDTSIService dmTsi = null;
	private EstBibService estbib = null;

	// calcula os campos calculados do registro G125
	private QueRegG125CalculatedBean startRegG125CalcFields(LivUEFDBean parametro, ResultSetDecorator rsQueRegG125) throws Exception {

		var regG125Bean = new QueRegG125CalculatedBean();

		regG125Bean.setNroParcela(XBase.getQtdMonths(rsQueRegG125.getDate("DTINIREFCIAP"), parametro.getDtInicial()));

		// Only the first instalment is "IM"; every later one is "SI".
		if ((regG125Bean.getNroParcela() == 1)) {
			regG125Bean.setTipoMov("IM");
		} else {
			regG125Bean.setTipoMov("SI");
		}

		// When the asset is written off in the reporting month, the whole ICMS amount becomes a
		// deduction and no credit is taken.
		if (XBase.getDateInitialMonth(rsQueRegG125.getTimestamp("DTBAIXA")).getTime() == XBase.getDateInitialMonth(parametro.getDtInicial()).getTime()) {
			regG125Bean.setDataOco(rsQueRegG125.getTimestamp("DTBAIXA"));
			regG125Bean.setNumNotaOco(rsQueRegG125.getInt("NUMNOTABAIXA"));
			regG125Bean.setVlrDeducao(
					rsQueRegG125.getBigDecimal("VLRICMSCIAP")
							.add(rsQueRegG125.getBigDecimal("VLRICMSSTCIAP"))
							.add(rsQueRegG125.getBigDecimal("VLRICMSFRTCIAP"))
							.add(rsQueRegG125.getBigDecimal("VLRICMSDIFCIAP")));
			regG125Bean.setBaseCredito(BigDecimal.ZERO);
			regG125Bean.setFatorCiap(BigDecimal.ZERO);
			regG125Bean.setCreditoMensal(BigDecimal.ZERO);
			regG125Bean.setBaixado("S");
		} else {
			regG125Bean.setDataOco(rsQueRegG125.getTimestamp("DTCOMPRA"));
			regG125Bean.setNumNotaOco(rsQueRegG125.getLong("NUMNOTA"));
			regG125Bean.setVlrDeducao(BigDecimal.ZERO);
			// Each of the four ICMS parts is rounded to two places before summing, so 10.005 +
			// 10.005 gives 20.02, not 20.01.
			regG125Bean.setBaseCredito(
					rsQueRegG125.getBigDecimal("VLRICMSCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)
							.add(rsQueRegG125.getBigDecimal("VLRICMSSTCIAP").setScale(2, BigDecimal.ROUND_HALF_UP))
							.add(rsQueRegG125.getBigDecimal("VLRICMSFRTCIAP").setScale(2, BigDecimal.ROUND_HALF_UP))
							.add(rsQueRegG125.getBigDecimal("VLRICMSDIFCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)));
			// One over the month count, kept to two significant digits and then four places: 48
			// months gives 1/48 = 0.02083 -> 0.021 -> 0.0210. A zero QTDMESESCIAP makes the divide
			// throw ArithmeticException.
			regG125Bean.setFatorCiap(BigDecimalUtil.getRounded(BigDecimal.ONE.divide(rsQueRegG125.getBigDecimal("QTDMESESCIAP"), new MathContext(2)), 4));
			// A base of 4800.00 over 48 months gives a monthly credit of 100.00.
			regG125Bean.setCreditoMensal(
					regG125Bean.getBaseCredito().divide(rsQueRegG125.getBigDecimal("QTDMESESCIAP"), 2, RoundingMode.HALF_UP));
			regG125Bean.setBaixado("N");
		}

		return regG125Bean;
	}

	private void guardarBem(BigDecimal codProd, String codBem) {
		var c0300 = new CliBem0300Bean();
		c0300.setCodBem(codBem);
		c0300.setCodProd(codProd.longValue());
		// Empty asset codes are not stored, and a bean equal to one already listed is not added
		// again. cliBem0300 starts null and must be assigned before this runs.
		if (StringUtils.isNotEmpty(codBem) && !cliBem0300.contains(c0300)) {
			cliBem0300.add(c0300);
		}
	}

	private void gravaRegistroG130(BigDecimal nuNota, LivUEFDBean parametro, QueMRegG125Bean g125) throws Exception {
		Timestamp datInicial = XBase.getDateInitialMonth(parametro.getDtInicial());

		if ((!registroMarcado("G130", "")) || (nuNota.compareTo(BigDecimal.ZERO) == 0) || (g125.getTipoMov().equals("SI") && (datInicial.getTime() != dat01012011.getTime()))) {
			// nao marcado o registro G130
			// ou nota zerada
			// ou tipo Movimento SI fora de 01/01/2011
			// sai do registro G130
			return;
		}

		queNota.setNamedParameter("NUNOTA", nuNota);
		rs_queNota = new ResultSetDecorator(queNota.executeQuery(), "queNota");
		try {
			if (rs_queNota.next()) {
				// The key groups G130 and G140 per product, asset and movement type. The TreeMap
				// orders keys as strings, so "10:A:IM" sorts before "9:A:IM".
				String id = g125.getCodProd() + ":" + g125.getCodIndBem() + ":" + g125.getTipoMov();
				QueMRegG130Bean g130 = new QueMRegG130Bean();
				g130.setReg("G130");
				g130.setIndEmit(dmTsi.getIndEmit(rs_queNota.getString("ENTSAI"), rs_queNota.getString("BASENUMERACAO"),
						rs_queNota.getString("TIPMOV"), rs_queNota.getString("ATUALLIVFIS"), "T".equals(rs_queNota.getString("NFE"))));

				g130.setCodPart(dmTsi.getCodPart(rs_queNota.getString("ORIGEM"), rs_queNota.getString("EMPPARC"),
						"E".equals(rs_queNota.getString("ENTSAI")) ? "0" : "1", g130.getCodMod(), rs_queNota.getBigDecimal("CODPARC")));

				// getCodPart must yield a numeric string, or new BigDecimal throws
				// NumberFormatException.
				guardarParceiro(new BigDecimal(g130.getCodPart()), "G130");
				g130.setCodMod(dmTsi.getCodModDocGov(rs_queNota.getBigDecimal("CODMODDOC")));
				g130.setSer(StringUtils.trim(rs_queNota.getString("SERIENOTA")));
				g130.setNumDoc(rs_queNota.getLong("NUMNOTA"));
				g130.setChvNfeCte(StringUtils.getNullAsEmpty(rs_queNota.getString("CHAVENFE")));
				g130.setDtDoc(StringUtils.formatTimestamp(rs_queNota.getTimestamp("DTDOC"), "ddMMyyyy"));
				g130.setCodProd(g125.getCodProd());
				g130.setCodBem(StringUtils.trim(g125.getCodIndBem()));
				g130.setTipoMov(g125.getTipoMov());
				List<QueMRegG130Bean> queMRegG130List = queMRegG130.get(id);
				if (queMRegG130List == null) {
					queMRegG130List = new ArrayList<>();
				}
				queMRegG130List.add(g130);
				queMRegG130.remove(id);
				queMRegG130.put(id, queMRegG130List);

				queTCIIBE.setNamedParameter("NUNOTA", nuNota);
				queTCIIBE.setNamedParameter("CODPROD", g125.getCodProd());
				queTCIIBE.setNamedParameter("CODBEM", g125.getCodIndBem());

				ResultSetDecorator rs_queTCIIBE = new ResultSetDecorator(queTCIIBE.executeQuery(), "queTCIIBE");

				// Only the first TCIIBE row for this note, product and asset is used.
				if (rs_queTCIIBE.next()) {
					int intPosicao = 0;
					queTGFITE.setNamedParameter("NUNOTA", nuNota);
					rs_queTGFITE = new ResultSetDecorator(queTGFITE.executeQuery(), "queTGFITE");
					try {
						// o G140 so e gerado quando o item do bem e encontrado na nota
						boolean achouItem = false;
						while (rs_queTGFITE.next()) {
							BackgroundProcess.getInstance().isCanceledProcess();
							intPosicao++;
							// NUM_ITEM is the 1-based position of the matching row in the order
							// queTGFITE returns, not SEQUENCIA: with sequences 5, 7, 9 and a
							// target of 7 it is 2.
							if (rs_queTGFITE.getInt("SEQUENCIA") == rs_queTCIIBE.getInt("SEQUENCIA")) {
								achouItem = true;
								// Breaking leaves rs_queTGFITE on the matching row, which the
								// PRODUTONFE and CODVOL reads below depend on.
								break;
							}
						}
						if (achouItem) {
							QueMRegG140Bean g140 = new QueMRegG140Bean();
							g140.setReg("G140");
							g140.setNumItem(intPosicao);
							g140.setCodItem(getCodigoProduto(rs_queTGFITE.getString("PRODUTONFE"), g125.getCodProd()));
							guardarProduto(g125.getCodProd(), g140.getCodItem(), "", "", 0);
							guardarUnidade(rs_queTGFITE.getString("CODVOL"), "N");
							g140.setCodProd(g125.getCodProd());
							g140.setCodBem(g125.getCodIndBem());
							g140.setTipoMov(g125.getTipoMov());

							List<QueMRegG140Bean> queMRegG140List = queMRegG140.get(id);
							if (queMRegG140List == null) {
								queMRegG140List = new ArrayList<>();
							}
							queMRegG140List.add(g140);
							queMRegG140.remove(id);
							queMRegG140.put(id, queMRegG140List);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queTCIIBE);
						JdbcUtils.closeResultSet(rs_queTGFITE);
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queNota);
		}
	}

	private void gravaRegistroG126(BigDecimal valorParcela, MutableDouble curSomaParcelasG126, LivUEFDBean parametro, QueMRegG125Bean g125)
			throws Exception {
		Timestamp datInicial = XBase.getDateInitialMonth(parametro.getDtInicial());

		// nao marcado o registro G126
		// sai do registro G126
		if (!registroMarcado("G126", "")) {
			return;
		}
		Timestamp datAuxIni = XBase.getDateInitialMonth(rs_queRegG125.getTimestamp("DTINIREFCIAP"));

		int intParcela = 0;

		// One G126 per month from the CIAP start month up to, but not including, the reporting
		// month. rs_queRegG125 must be on the G125 row being processed.
		while (datInicial.getTime() > datAuxIni.getTime()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			Timestamp datAuxFim = estbib.DataFimMes(datAuxIni);
			queTributadasG110.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queTributadasG110.setNamedParameter("DATINI", datAuxIni);
			queTributadasG110.setNamedParameter("DATFIM", datAuxFim);
			try {
				rs_queTributadasG110 = new ResultSetDecorator(queTributadasG110.executeQuery(), "queTributadasG110");

				if (rs_queTributadasG110.next()) {
					// Numbering counts only months for which the query returned a row.
					intParcela++;
					QueMRegG126Bean g126 = new QueMRegG126Bean();
					g126.setReg("G126");
					g126.setDtIni(StringUtils.formatTimestamp(datAuxIni, "ddMMyyyy"));
					g126.setDtFim(StringUtils.formatTimestamp(datAuxFim, "ddMMyyyy"));
					g126.setNumParc(intParcela);
					g126.setVlParcPass(PersistenceHelper.formatBigDecimal(valorParcela));
					g126.setVlTribOc(PersistenceHelper.formatBigDecimal(rs_queTributadasG110.getBigDecimal("TOTAL_TRIBUTADAS")));
					BigDecimal curTotalSaidas;
					BigDecimal dobIndice;
					// Taxed over gross revenue at 64 digits, then four places. Zero or negative
					// revenue forces the index to zero, which also avoids dividing by zero. 7500 /
					// 10000 gives 0.7500.
					if (rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA").compareTo(BigDecimal.ZERO) < 1) {
						curTotalSaidas = BigDecimal.ZERO;
						dobIndice = BigDecimal.ZERO;
					} else {
						curTotalSaidas = rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA");
						dobIndice = BigDecimalUtil.getRounded(rs_queTributadasG110.getBigDecimal("TOTAL_TRIBUTADAS").divide(curTotalSaidas, mathContext), 4);
					}
					g126.setVlTotal(PersistenceHelper.formatBigDecimal(curTotalSaidas));
					g126.setIndPerSai(StringUtils.formatNumeric("0.00000000", dobIndice));
					// The product keeps two significant digits, truncated: 100.00 x 0.7500 gives
					// 75, and 123.45 x 0.7500 = 92.5875 gives 92.
					BigDecimal curParcela = valorParcela.multiply(dobIndice, new MathContext(2, RoundingMode.DOWN));

					g126.setVlParcAprop(PersistenceHelper.formatBigDecimal(curParcela));
					// The running total is held as a double; each step adds in BigDecimal and
					// stores the result back as a double.
					curSomaParcelasG126.setValue(BigDecimal.valueOf(curSomaParcelasG126.doubleValue()).add(curParcela).doubleValue());

					g126.setCodProd(g125.getCodProd());
					g126.setCodBem(g125.getCodIndBem());
					g126.setTipoMov(g125.getTipoMov());

					String id = g126.getCodProd() + ":" + g126.getCodBem() + ":" + g126.getTipoMov();
					List<QueMRegG126Bean> queMRegG126List = queMRegG126.get(id);
					if (queMRegG126List == null) {
						queMRegG126List = new ArrayList<>();
					}
					queMRegG126List.add(g126);
					queMRegG126.remove(id);
					queMRegG126.put(id, queMRegG126List);

					// Moves to the first day of the next month: 31/01 plus one day gives 01/02.
					datAuxIni.setTime(XBase.addDayDateTime(datAuxFim, 1).getTime());
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTributadasG110);
			}
		}
	}

	private void gravaRegistroG126CreditoExtemporaneo(MutableDouble Acumulador, LivUEFDBean parametro, QueMRegG125Bean g125) throws Exception {

		// nao marcado o registro G126
		// sai do registro G126
		if (!registroMarcado("G126", "")) {
			return;
		}
		Timestamp datInicial = XBase.getDateInitialMonth(parametro.getDtInicial());

		abreRegG126(g125.getCodProd(), g125.getCodIndBem(), datInicial);

		while (rs_queRegG126.next()) {
			// The month is the CIAP start month shifted by NUMPARCELA - 1: a start of 15/03/2010
			// and instalment 3 give 01/05/2010 to 31/05/2010.
			Timestamp datAuxIni = XBase.getDateInitialMonth(
					new Timestamp(TimeUtils.add(rs_queRegG125.getTimestamp("DTINIREFCIAP").getTime(), rs_queRegG126.getInt("NUMPARCELA") - 1, Calendar.MONTH)));
			Timestamp datAuxFim = estbib.DataFimMes(datAuxIni);
			queTributadasG110.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queTributadasG110.setNamedParameter("DATINI", datAuxIni);
			queTributadasG110.setNamedParameter("DATFIM", datAuxFim);
			try {
				rs_queTributadasG110 = new ResultSetDecorator(queTributadasG110.executeQuery(), "queTributadasG110");

				if (rs_queTributadasG110.next()) {
					QueMRegG126Bean g126 = new QueMRegG126Bean();

					g126.setReg("G126");
					g126.setDtIni(StringUtils.formatTimestamp(datAuxIni, "ddMMyyyy"));
					g126.setDtFim(StringUtils.formatTimestamp(datAuxFim, "ddMMyyyy"));
					g126.setNumParc(rs_queRegG126.getInt("NUMPARCELA"));
					// Here BASECREDITO from rs_queRegG126 is the instalment value the index is
					// applied to.
					g126.setVlParcPass(PersistenceHelper.formatBigDecimal(rs_queRegG126.getBigDecimal("BASECREDITO")));
					g126.setVlTribOc(
							PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queTributadasG110.getBigDecimal("TOTAL_TRIBUTADAS"))));

					BigDecimal curTotalSaidas;
					BigDecimal dobIndice;
					if (rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA").compareTo(BigDecimal.ZERO) < 1) {
						curTotalSaidas = BigDecimal.ZERO;
						dobIndice = BigDecimal.ZERO;
					} else {
						curTotalSaidas = rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA");
						dobIndice = BigDecimalUtil.getRounded(rs_queTributadasG110.getBigDecimal("TOTAL_TRIBUTADAS").divide(curTotalSaidas, mathContext), 4);
					}
					g126.setVlTotal(PersistenceHelper.formatBigDecimal(curTotalSaidas));
					g126.setIndPerSai(StringUtils.formatNumeric("0.00000000", dobIndice));
					BigDecimal curParcela = rs_queRegG126.getBigDecimal("BASECREDITO").multiply(dobIndice, new MathContext(2, RoundingMode.DOWN));

					g126.setVlParcAprop(PersistenceHelper.formatBigDecimal(curParcela));
					Acumulador.setValue(BigDecimal.valueOf(Acumulador.doubleValue()).add(curParcela).doubleValue());

					g126.setCodProd(rs_queRegG125.getLong("CODPROD"));
					g126.setCodBem(StringUtils.trim(rs_queRegG125.getString("CODBEM")));
					g126.setTipoMov(g125.getTipoMov());
					String id = g126.getCodProd() + ":" + g126.getCodBem() + ":" + g126.getTipoMov();
					List<QueMRegG126Bean> queMRegG126List = queMRegG126.get(id);
					if (queMRegG126List == null) {
						queMRegG126List = new ArrayList<>();
					}
					queMRegG126List.add(g126);
					queMRegG126.remove(id);
					queMRegG126.put(id, queMRegG126List);
					datAuxIni.setTime(XBase.addDayDateTime(datAuxFim, 1).getTime());
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTributadasG110);
			}
		}
	}

	private void gravaRegistroE500(LivUEFDBean parametro) throws Exception {
		// nao marcado o registro E500
		// sai do registro E500
		if (!registroMarcado("E500", "")) {
			return;
		}
		// limpa as listas dos registros E500 a E531
		queMRegE500.clear();
		queMRegE510.clear();
		queMRegE520.clear();
		queMRegE530.clear();
		queMRegE530_DFis.clear();
		mapReg531List.clear();

		// rs_queReg0000 must be on the company row. "M" gives one pass over the whole period; "D"
		// splits it into ten-day blocks.
		String strAux = rs_queReg0000.getString("SALDOLIVQUINZIPI");

		if (strAux.equals("M")) { // Mensal
			gravaRegistroE500(parametro.getDtInicial(), parametro.getDtFinal(), parametro);
			qtdRegE500 += geraRegistroE500(parametro);
		} else if (strAux.equals("D")) { // Decendial
			int ano = getYearFromTimestamp(parametro.getDtInicial());
			int mes = getMonthFromTimestamp(parametro.getDtInicial());
			int dia = getDayFromTimestamp(parametro.getDtInicial());

			for (int i = 1; i <= 3; i++) {
				BackgroundProcess.getInstance().isCanceledProcess();
				Timestamp datInicial;
				Timestamp datFinal;

				// Each ten-day block is clipped to the period end: dtInicial 01/03 and dtFinal
				// 15/03 give 01/03–10/03 and 11/03–15/03.
				if ((dia >= 1) && (dia <= 10)) {  // Primeiro periodo
					datInicial = encodeDate(ano, mes, dia);
					datFinal = encodeDate(ano, mes, 10);
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}
					dia = 11;
				} else if ((dia >= 11) && (dia <= 20)) {  // Segundo periodo
					datInicial = encodeDate(ano, mes, dia);
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						// If the period ends before this block starts, the method returns at once,
						// without writing the 9900 counts below.
						return;
					}
					datFinal = encodeDate(ano, mes, 20);
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}
					dia = 21;
				} else {
					datInicial = encodeDate(ano, mes, dia); // Terceiro periodo
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						return;
					}
					// The third block runs to the last day of the month of dtInicial.
					datFinal = estbib.DataFimMes(parametro.getDtInicial());
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}
				}

				gravaRegistroE500(datInicial, datFinal, parametro);
				qtdRegE500 += geraRegistroE500(parametro);
			}
		} else {
			throw new Exception("A empresa deve estar configurada com Freq\u00fc\u00eancia do saldo livro IPI decendial ou mensal.");
		}

		// Counts are written only after all passes, so E500 holds the sum of geraRegistroE500 over
		// every block. E530 adds both E530 lists.
		gravaRegistro9900("E500", qtdRegE500);
		gravaRegistro9900("E510", qtdRegE510);
		gravaRegistro9900("E520", qtdRegE520);
		gravaRegistro9900("E530", qtdRegE530 + qtdRegE530_DFis);
		gravaRegistro9900("E531", qtdRegE531);

		// limpa as listas dos registros E500 a E531
		queMRegE500.clear();
		queMRegE510.clear();
		queMRegE520.clear();
		queMRegE530.clear();
		queMRegE530_DFis.clear();
		mapReg531List.clear();
	}

}
