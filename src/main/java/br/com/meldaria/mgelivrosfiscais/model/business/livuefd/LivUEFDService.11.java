package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.FinderException;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivUEFDService {

	private int qtdRegE100, qtdRegE110, qtdRegE111, qtdRegE112, qtdRegE113, qtdRegE115, qtdRegE116, qtdRegG110;

	NativeSql queRegE113, queNota, queTributadasG110;

	ResultSetDecorator rs_queRegG125 = null;
	ResultSetDecorator rs_queReg0000 = null;
	ResultSetDecorator rs_queRegE111 = null;
	ResultSetDecorator rs_queRegE113 = null;
	ResultSetDecorator rs_queNota = null;
	ResultSetDecorator rs_queTributadasG110 = null;

	private Map<String, cliVol0190Bean> cliVol0190 = null;
	private Map<String, CliVol0220Bean> cliVol0220 = null;
	private Map<BigDecimal, List<CliVol0220Bean>> cliVol0220Prod = null;

	private List<CliProd0200Bean> cliProd0200 = null;
	private Set<BigDecimal> cliParc0150 = null;

	private List<QueMRegE100Bean> queMRegE100 = new ArrayList<>();
	private List<QueMRegE110Bean> queMRegE110 = new ArrayList<>();
	private List<QueMRegE111Bean> queMRegE111 = new ArrayList<>();
	private List<QueMRegE112Bean> queMRegE112 = new ArrayList<>();
	private List<QueMRegE113Bean> queMRegE113 = new LinkedList<>();
	private List<QueMRegE115Bean> queMRegE115 = new ArrayList<>();
	private List<QueMRegE116Bean> queMRegE116 = new ArrayList<>();
	private List<QueMRegG125Bean> queMRegG125 = new ArrayList<>();
	private List<QueMRegG110Bean> queMRegG110 = new ArrayList<>();
	private Map<String, List<QueMRegG126Bean>> queMRegG126 = new TreeMap<>();
	private Map<String, List<QueMRegG130Bean>> queMRegG130 = new TreeMap<>();
	private Map<String, List<QueMRegG140Bean>> queMRegG140 = new TreeMap<>();

	private BasDTSIService dmTsi = null;
	private EstBibService estbib = null;

	EntityFacade entityFacade;

	/**
	 * Resets valorTotal and then adds every VLRAJUSTE of the adjustment NUAJA in rs_queRegE111, so
	 * rs_queRegE111 must already be positioned on a row.
	 */
	private void gravaRegistroE113(MutableDouble valorTotal, LivUEFDBean parametro) throws Exception {
		boolean booE113Marcado = registroMarcado("E113", "");

		valorTotal.setValue(0.0);

		queRegE113.setNamedParameter("NUAJA", rs_queRegE111.getBigDecimal("NUAJA"));
		this.rs_queRegE113 = new ResultSetDecorator(queRegE113.executeQuery(), "queRegE113");

		try {
			while (this.rs_queRegE113.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// Only rows with a nonzero NUMDOC are written, and only when E113 is marked. The
				// total on the last lines still counts every row.
				if (booE113Marcado && rs_queRegE113.getBigDecimal("NUMDOC").compareTo(BigDecimal.ZERO) != 0) {
					QueMRegE113Bean e113 = new QueMRegE113Bean();
					e113.setReg("E113");
					e113.setCodPart(BasDTSIService.formatCodpart(rs_queRegE113.getBigDecimal("CODPARC")));
					guardarParceiro(rs_queRegE113.getBigDecimal("CODPARC"), "E113");
					e113.setCodMod(dmTsi.getCodModDocGov(rs_queRegE113.getBigDecimal("CODMODDOC")));
					e113.setSer(StringUtils.trim(rs_queRegE113.getString("SERIENOTA")));
					e113.setSub("");
					e113.setNumDoc(rs_queRegE113.getLong("NUMDOC"));
					e113.setDtDoc(rs_queRegE113.getTimestamp("DTDOC") == null ? "" : StringUtils.formatTimestamp(rs_queRegE113.getTimestamp("DTDOC"), "ddMMyyyy"));

					// CODPROD zero means the row has no item, so COD_ITEM stays empty and no
					// product or unit is collected.
					if (rs_queRegE113.getBigDecimal("CODPROD").compareTo(BigDecimal.ZERO) == 0) {
						e113.setCodItem("");
					} else {
						e113.setCodItem(getCodigoProduto(rs_queRegE113.getString("PRODUTONFE"), rs_queRegE113.getLong("CODPROD")));
						guardarProduto(rs_queRegE113.getLong("CODPROD"), e113.getCodItem(), "", "", 0);

						// If the product entity is not found, the unit is simply not collected and
						// the line is still written.
						try {
							DynamicVO queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", rs_queRegE113.getBigDecimal("CODPROD"));
							guardarUnidade(queDadosProdVO.asString("CODVOL"), "N");
						} catch (FinderException err) {
							;
						}
					}
					e113.setVlAjItem(rs_queRegE113.getBigDecimal("VLRAJUSTE"));
					e113.setNuaja(rs_queRegE111.getLong("NUAJA"));
					// CHV_DOCE is shown only from file version 10 on.
					e113.setCHV_DOCEVisible(parametro.getVersaoArquivo() >= 10);
					e113.setChv_doce(StringUtils.getNullAsEmpty(rs_queRegE113.getString("CHAVEELETRONICA")).trim());
					queMRegE113.add(e113);
				}

				// Sums every adjustment row, written or not, so the total matches all adjustments
				// of this NUAJA.
				valorTotal.setValue(valorTotal.doubleValue() + rs_queRegE113.getDouble("VLRAJUSTE"));
			}
		} finally {
			// Closed in finally so the cursor is released even when a row throws.
			JdbcUtils.closeResultSet(rs_queRegE113);
		}
	}

	/**
	 * Units are keyed by their trimmed upper-case text, and the first call for a unit sets its
	 * flags. With "S", CODVOLPK stays empty. Empty units are ignored, and a null unit throws on
	 * trim.
	 */
	private void guardarUnidade(String unidade, String unidadePorParceiro) {
		unidade = unidade.trim();

		if (!unidade.isEmpty() && !cliVol0190.containsKey(unidade.toUpperCase())) {
			cliVol0190Bean c0190 = new cliVol0190Bean();
			c0190.setCodVol(unidade.toUpperCase());

			if ("S".equals(unidadePorParceiro)) {
				c0190.setCodVolPk("");
				c0190.setUnidadePorParceiro("S");
			} else {
				c0190.setCodVolPk(unidade.toUpperCase());
				c0190.setUnidadePorParceiro("N");
			}

			cliVol0190.put(unidade.toUpperCase(), c0190);
		}
	}

	/**
	 * The key joins product, upper-case unit and control, e.g. 15, "cx", "A" gives "15-CX-A". The
	 * first factor recorded for a key is kept. Each new entry is also appended to its product's
	 * list in cliVol0220Prod.
	 */
	private void guardarUnidadeAlternativa(BigDecimal codProd, String unidade, String controle, BigDecimal fatorConversao) {
		if (codProd.intValue() != 0 && !"".equals(unidade) && !"".equals(controle)) {
			String key = codProd.toString() + "-" + unidade.toUpperCase() + "-" + controle;

			if (!cliVol0220.containsKey(key)) {
				CliVol0220Bean c0220 = new CliVol0220Bean();
				c0220.setCodprod(codProd.longValue());
				c0220.setCodvol(unidade.toUpperCase());
				c0220.setControle(controle);
				c0220.setFatorConversao(fatorConversao);

				cliVol0220.put(key, c0220);

				List<CliVol0220Bean> c0220list = cliVol0220Prod.get(codProd);

				if (c0220list == null) {
					c0220list = new ArrayList<>();
					cliVol0220Prod.put(codProd, c0220list);
				}

				c0220list.add(c0220);
			}
		}
	}

	/**
	 * Duplicates are detected through CliProd0200Bean.equals with a linear scan. A zero product or
	 * empty code is skipped.
	 */
	private void guardarProduto(long codProd, String produtoNFE, String unidInv, String descrItem, int tipoItem) {
		if (codProd != 0 && !"".equals(produtoNFE)) {
			CliProd0200Bean c0200 = new CliProd0200Bean();
			c0200.setCodProd(codProd);
			c0200.setProdutoNfe(produtoNFE);
			c0200.setUnidInv(unidInv);
			c0200.setDescrItem(descrItem);
			c0200.setTipoItem(tipoItem);

			if (!cliProd0200.contains(c0200)) {
				cliProd0200.add(c0200);
			}
		}
	}

	/**
	 * Order of choice: the trimmed PRODUTONFE text. Otherwise, when the company issues NF-e per
	 * the current rs_queReg0000 row, the product's REFERENCIA if its PRODUTONFE flag is 1.
	 * Otherwise the numeric code. Any lookup failure falls back to the numeric code.
	 */
	private String getCodigoProduto(String produtoNFE, long codProd) throws Exception {
		String result = "";

		if (!StringUtils.isEmpty(produtoNFE)) {
			result = produtoNFE.trim();
		} else {
			if (dmTsi.ehNFE_NaEmpresa(rs_queReg0000.getString("NFE"))) {
				try {
					DynamicVO queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", BigDecimal.valueOf(codProd));
					if (queDadosProdVO.asBigDecimal("PRODUTONFE").compareTo(BigDecimal.ONE) == 0) {
						result = StringUtils.trim(queDadosProdVO.asString("REFERENCIA"));
					} else {
						result = String.valueOf(codProd);
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = String.valueOf(codProd);
				}
			} else {
				result = String.valueOf(codProd);
			}
		}

		return result;
	}

	private void guardarParceiro(BigDecimal codParc, String strRegistro) {
		// A zero partner code is never collected.
		if (codParc.compareTo(BigDecimal.ZERO) != 0 && !cliParc0150.contains(codParc)) {
			cliParc0150.add(codParc);
		}
	}

	/**
	 * Clears the E1xx lists before and after generation, so each call starts and ends empty.
	 * Nothing, including the 9900 counts, is written when E100 is not marked.
	 */
	private void gravaRegistroE100(LivUEFDBean parametro) throws Exception {
		int i = 0;
		Timestamp datInicial = null;
		Timestamp datFinal = null;
		int ano = 0;
		int mes = 0;
		int dia = 0;

		if (!registroMarcado("E100", "")) {
			return;
		}

		queMRegE100.clear();
		queMRegE110.clear();
		queMRegE111.clear();
		queMRegE112.clear();
		queMRegE113.clear();
		queMRegE115.clear();
		queMRegE116.clear();

		String strAux = rs_queReg0000.getString("SALDOLIVQUINZ");
		strAux = "M";
		if (strAux.equals("M")) {
			gravaRegistroE100(true, parametro);

			qtdRegE100 += geraRegistroE100(parametro);
		} else if (strAux.equals("Q")) {
			ano = getYearFromTimestamp(parametro.getDtInicial());
			mes = getMonthFromTimestamp(parametro.getDtInicial());
			dia = getDayFromTimestamp(parametro.getDtInicial());

			// Splits the month into 1–15 and 16–end. Each end date is clipped to DtFinal. E.g.
			// DtInicial day 1 and DtFinal day 31 give 1–15 and 16–31.
			for (i = 1; i <= 2; i++) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (dia >= 1 && dia <= 15) {
					datInicial = encodeDate(ano, mes, dia);
					datFinal = encodeDate(ano, mes, 15);
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}

					dia = 16;
				} else {
					datInicial = encodeDate(ano, mes, dia);
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						// Returning here skips the 9900 counts and the final clearing below.
						return;
					}
					datFinal = estbib.DataFimMes(parametro.getDtInicial());
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}
				}

				gravaRegistroE100(true, parametro);

				qtdRegE100 += geraRegistroE100(parametro);
			}
		} else if (strAux.equals("D")) {
			ano = getYearFromTimestamp(parametro.getDtInicial());
			mes = getMonthFromTimestamp(parametro.getDtInicial());
			dia = getDayFromTimestamp(parametro.getDtInicial());

			// Splits the month into 1–10, 11–20 and 21–end, stopping once a start passes DtFinal.
			for (i = 1; i <= 3; i++) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (dia >= 1 && dia <= 10) {
					datInicial = encodeDate(ano, mes, dia);
					datFinal = encodeDate(ano, mes, 10);
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}

					dia = 11;
				} else if (dia >= 11 && dia <= 20) {
					datInicial = encodeDate(ano, mes, dia);
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						return;
					}
					datFinal = encodeDate(ano, mes, 20);
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}

					dia = 21;
				} else {
					datInicial = encodeDate(ano, mes, dia);
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						return;
					}
					datFinal = estbib.DataFimMes(parametro.getDtInicial());
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}

				}

				gravaRegistroE100(true, parametro);

				qtdRegE100 += geraRegistroE100(parametro);
			}
		} else {
			// Any frequency other than M, Q or D stops the generation.
			throw new Exception("A empresa deve estar configurada com Freqüência do saldo livro ICMS decendial, quinzenal ou mensal.");
		}

		gravaRegistro9900("E100", qtdRegE100);
		gravaRegistro9900("E110", qtdRegE110);
		gravaRegistro9900("E111", qtdRegE111);
		gravaRegistro9900("E112", qtdRegE112);
		gravaRegistro9900("E113", qtdRegE113);
		gravaRegistro9900("E115", qtdRegE115);
		gravaRegistro9900("E116", qtdRegE116);

		queMRegE100.clear();
		queMRegE110.clear();
		queMRegE111.clear();
		queMRegE112.clear();
		queMRegE113.clear();
		queMRegE115.clear();
		queMRegE116.clear();

	}

	/**
	 * Rebuilds all G1xx lists from scratch. Nothing is produced unless both G110 and G125 are
	 * marked.
	 */
	private void gravaRegistroG110(LivUEFDBean parametro) throws Exception {

		MutableDouble curSomaParcelasG126 = new MutableDouble();
		QueMRegG125Bean g125;
		QueMRegG110Bean g110;

		queMRegG110.clear();
		queMRegG125.clear();
		queMRegG126.clear();
		queMRegG130.clear();
		queMRegG140.clear();

		BigDecimal curSomaSaldoInicial = BigDecimal.ZERO;
		BigDecimal curSomaParcelasG125 = BigDecimal.ZERO;
		curSomaParcelasG126.setValue(0.0d);

		if (registroMarcado("G110", "") && registroMarcado("G125", "")) {
			// The G125 result set is rewound before reading, so it must be scrollable.
			this.rs_queRegG125.beforeFirst();
			while (this.rs_queRegG125.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueRegG125CalculatedBean regG125CalculateFields = startRegG125CalcFields(parametro, rs_queRegG125);

				g125 = new QueMRegG125Bean();
				g125.setReg("G125");
				g125.setCodProd(rs_queRegG125.getLong("CODPROD"));
				g125.setCodIndBem(StringUtils.trim(rs_queRegG125.getString("CODBEM")));
				guardarBem(rs_queRegG125.getBigDecimal("CODPROD"), StringUtils.trim(rs_queRegG125.getString("CODBEM")));
				g125.setTipoMov(regG125CalculateFields.getTipoMov());

				// An "SI" movement is dated at the period start. Its four ICMS amounts, unrounded,
				// add up to the G110 initial balance.
				if (g125.getTipoMov().equals("SI")) {
					g125.setDtMov(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));

					curSomaSaldoInicial = curSomaSaldoInicial.add(rs_queRegG125.getBigDecimal("VLRICMSCIAP")).add(rs_queRegG125.getBigDecimal("VLRICMSSTCIAP")).add(rs_queRegG125.getBigDecimal("VLRICMSFRTCIAP")).add(rs_queRegG125.getBigDecimal("VLRICMSDIFCIAP"));

				} else {
					g125.setDtMov(StringUtils.formatTimestamp(rs_queRegG125.getTimestamp("DTCOMPRA"), "ddMMyyyy"));
				}

				// Each amount is rounded to 2 decimals half-up before formatting, e.g. 10.005
				// becomes 10.01.
				g125.setVlImobIcmsOp(PersistenceHelper.formatBigDecimal(rs_queRegG125.getBigDecimal("VLRICMSCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)));
				g125.setVlImobIcmsSt(PersistenceHelper.formatBigDecimal(rs_queRegG125.getBigDecimal("VLRICMSSTCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)));
				g125.setVlImobIcmsFrt(PersistenceHelper.formatBigDecimal(rs_queRegG125.getBigDecimal("VLRICMSFRTCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)));
				g125.setVlImobIcmsDif(PersistenceHelper.formatBigDecimal(rs_queRegG125.getBigDecimal("VLRICMSDIFCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)));

				g125.setNumParc(String.valueOf(regG125CalculateFields.getNroParcela()));
				BigDecimal curCreditoMensal = regG125CalculateFields.getCreditoMensal();
				g125.setVlParcPass(PersistenceHelper.formatBigDecimal(curCreditoMensal));
				curSomaParcelasG125 = curSomaParcelasG125.add(curCreditoMensal);

				queMRegG125.add(g125);

				// curSomaParcelasG126 is passed by reference and accumulates across all assets for
				// G110.
				gravaRegistroG126CreditoExtemporaneo(curSomaParcelasG126, parametro, g125);
				gravaRegistroG130(rs_queRegG125.getBigDecimal("NUNOTA"), parametro, g125);

				// Movimento 'BA'
				if (XBase.getDateInitialMonth(this.rs_queRegG125.getTimestamp("DTFIMREFCIAP")).getTime() == XBase.getDateInitialMonth(parametro.getDtInicial()).getTime()) {
					QueMRegG125Bean g125Aux = new QueMRegG125Bean();
					g125Aux.setReg("G125");
					g125Aux.setCodProd(this.rs_queRegG125.getLong("CODPROD"));
					g125Aux.setCodIndBem(StringUtils.trim(rs_queRegG125.getString("CODBEM")));
					guardarBem(rs_queRegG125.getBigDecimal("CODPROD"), StringUtils.trim(rs_queRegG125.getString("CODBEM")));
					g125Aux.setTipoMov("BA");
					g125Aux.setDtMov(StringUtils.formatTimestamp(this.rs_queRegG125.getTimestamp("DTFIMREFCIAP"), "ddMMyyyy"));
					g125Aux.setVlImobIcmsOp("");
					g125Aux.setVlImobIcmsSt("");
					g125Aux.setVlImobIcmsFrt("");
					g125Aux.setVlImobIcmsDif("");
					g125Aux.setNumParc("");
					g125Aux.setVlParcPass("");

					queMRegG125.add(g125Aux);
				}

				// A written-off asset gets one more line, only when the write-off note is found.
				// Its movement type comes from that note and its date from DTBAIXA.
				if ("S".equals(regG125CalculateFields.getBaixado())) {
					queNota.setNamedParameter("NUNOTA", rs_queRegG125.getBigDecimal("NUNOTABAIXA"));
					this.rs_queNota = new ResultSetDecorator(queNota.executeQuery(), "queNota");

					try {
						if (this.rs_queNota.next()) {
							g125 = new QueMRegG125Bean();
							g125.setReg("G125");
							g125.setCodProd(rs_queRegG125.getLong("CODPROD"));
							g125.setCodIndBem(StringUtils.trim(rs_queRegG125.getString("CODBEM")));
							guardarBem(rs_queRegG125.getBigDecimal("CODPROD"), StringUtils.trim(rs_queRegG125.getString("CODBEM")));
							g125.setTipoMov(rs_queNota.getString("TIPMOVBEMSPED"));
							g125.setDtMov(StringUtils.formatTimestamp(this.rs_queRegG125.getTimestamp("DTBAIXA"), "ddMMyyyy"));
							g125.setVlImobIcmsOp("");
							g125.setVlImobIcmsSt("");
							g125.setVlImobIcmsFrt("");
							g125.setVlImobIcmsDif("");
							g125.setNumParc("");
							g125.setVlParcPass("");

							queMRegG125.add(g125);
							gravaRegistroG130(rs_queRegG125.getBigDecimal("NUNOTABAIXA"), parametro, g125);
						}
					} finally {
						JdbcUtils.closeResultSet(this.rs_queNota);
					}
				}

			}

			queTributadasG110.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queTributadasG110.setNamedParameter("DATINI", parametro.getDtInicial());
			queTributadasG110.setNamedParameter("DATFIM", parametro.getDtFinal());

			try {
				this.rs_queTributadasG110 = new ResultSetDecorator(queTributadasG110.executeQuery(), "queTributadasG110");

				// G110 is written only when the totals query returns a row and at least one G125
				// line exists.
				if (this.rs_queTributadasG110.next() && !queMRegG125.isEmpty()) {
					g110 = new QueMRegG110Bean();
					g110.setReg("G110");
					g110.setDtIni(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));
					g110.setDtFim(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));

					g110.setSaldoInIcms(curSomaSaldoInicial);

					g110.setSomParc(curSomaParcelasG125);

					g110.setVlTribExp(this.rs_queTributadasG110.getBigDecimal("TOTAL_TRIBUTADAS"));

					// A gross revenue of zero or less gives total zero and index "0,00000000",
					// avoiding division by zero.
					if (this.rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA").compareTo(BigDecimal.ZERO) < 1) {
						g110.setVlTotal(BigDecimal.ZERO);
						g110.setIndPerSai("0,00000000");

					} else {
						g110.setVlTotal(this.rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA"));
						// The ratio keeps 4 significant digits and is then formatted with 8
						// decimals, e.g. 1234 / 3000 gives 0.4113.
						g110.setIndPerSai(PersistenceHelper.formatBigDecimal((g110.getVlTribExp().divide(g110.getVlTotal(), new MathContext(4))), 8));

					}

					if (g110.getSomParc() == BigDecimal.ZERO) {
						g110.setIcmsAprop(BigDecimal.ZERO);
					} else {
						// The index text is parsed back with a dot, e.g. a sum of 1000 times
						// 0.4113 gives 411.3.
						g110.setIcmsAprop(g110.getSomParc().multiply(new BigDecimal(g110.getIndPerSai().replace(",", "."))));
					}

					// new BigDecimal(double) keeps the exact binary value of the sum, with no
					// rounding here.
					g110.setSomIcmsOc(new BigDecimal(curSomaParcelasG126.doubleValue()));

					queMRegG110.add(g110);

					this.insereLinhaTXT(parametro, g110, g110.getReg());
					// Counted for the 9900 totals.
					this.qtdRegG110++;
				}
			} finally {
				JdbcUtils.closeResultSet(this.rs_queTributadasG110);
			}
		}
	}

}
