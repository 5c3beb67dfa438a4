package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Emits EFD records 1100/1105/1110, 1200/1210, 1600 and H010 from result sets held in fields.
 * Per-run state (lists, counters, open result sets) lives in fields, so one instance serves one
 * generation at a time. The qtdReg counters only ever grow here.
 */
public class LivUEFDService {
	private boolean booUsaMaiorCusto;
	private int qtdReg1100, qtdReg1105, qtdReg1110, qtdReg1200, qtdReg1210;
	private BigDecimal vlrTotH005;

	NativeSql queReg1105;
	NativeSql queReg1110;
	NativeSql queReg1210;

	ResultSetDecorator rs_queRegH010 = null;
	ResultSetDecorator rs_queReg1100 = null;
	ResultSetDecorator rs_queReg1600 = null;
	ResultSetDecorator rs_queReg1200 = null;
	ResultSetDecorator rs_queReg0000 = null;
	ResultSetDecorator rs_queReg1105 = null;
	ResultSetDecorator rs_queReg1110 = null;
	ResultSetDecorator rs_queReg1210 = null;

	private Map<String, String> lisConta = new HashMap<String, String>();

	private List<QueMRegH010Bean> queMRegH010 = new ArrayList<QueMRegH010Bean>();
	private List<QueMReg1600Bean> queMReg1600 = new ArrayList<QueMReg1600Bean>();
	private List<QueMReg1100Bean> queMReg1100 = new ArrayList<QueMReg1100Bean>();
	private List<QueMReg1105Bean> queMReg1105 = new ArrayList<QueMReg1105Bean>();
	private List<QueMReg1110Bean> queMReg1110 = new ArrayList<QueMReg1110Bean>();
	private List<QueMReg1200Bean> queMReg1200 = new ArrayList<QueMReg1200Bean>();
	private List<QueMReg1210Bean> queMReg1210 = new ArrayList<QueMReg1210Bean>();

	private BasDTSIService dmTsi = null;

	JdbcWrapper jdbc;
	EntityFacade entityFacade;

	private void gravaRegistro1600() throws Exception {
		this.queMReg1600.clear();

		this.rs_queReg1600.beforeFirst();
		while (this.rs_queReg1600.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMReg1600Bean m1600 = new QueMReg1600Bean();
			m1600.setReg("1600");
			m1600.setCodPart(StringUtils.stringZero(this.rs_queReg1600.getBigDecimal("CODPARCTEF"), 9));
			guardarParceiro(this.rs_queReg1600.getBigDecimal("CODPARCTEF"), "1600");
			m1600.setTotCredito(this.rs_queReg1600.getBigDecimal("TOT_CREDITO"));
			m1600.setTotDebito(this.rs_queReg1600.getBigDecimal("TOT_DEBITO"));
			this.queMReg1600.add(m1600);
		}
		JdbcUtils.closeResultSet(this.rs_queReg1600);
	}

	private void gravaRegistro1200(LivUEFDBean parametro) throws Exception {
		int intTipImposto;
		QueMReg1200Bean m1200;

		this.queMReg1200.clear();
		this.queMReg1210.clear();
		try {
			this.rs_queReg1200.beforeFirst();
			while (this.rs_queReg1200.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				int intTipApuracao = this.rs_queReg1200.getInt("TIPAPURACAO");
				String strTipApuracao;
				// Only apuration types 2, 3, 6, 7, 12 and 101 are exported, as digits 0, 1, 2, 3,
				// 4 and 9. Any other type skips the row, so neither its 1200 nor its 1210 children
				// are written.
				if (intTipApuracao == 2) {
					strTipApuracao = "0";
				} else if (intTipApuracao == 3) {
					strTipApuracao = "1";
				} else if (intTipApuracao == 6) {
					strTipApuracao = "2";
				} else if (intTipApuracao == 7) {
					strTipApuracao = "3";
				} else if (intTipApuracao == 12) {
					strTipApuracao = "4";
				} else if (intTipApuracao == 101) {
					strTipApuracao = "9";
				} else {
					continue;
				}

				m1200 = new QueMReg1200Bean();
				m1200.setReg("1200");

				intTipImposto = this.rs_queReg1200.getInt("TIPIMPOSTO");

				// Adjustment code is UF + tax type + mapped apuration digit + TIPAJUSTE
				// left-padded to 4 with zeros. For example UF "SP", TIPIMPOSTO 1, TIPAPURACAO 3
				// and TIPAJUSTE 25 give "SP110025".
				String strAux = this.rs_queReg0000.getString("UF") + intTipImposto + strTipApuracao
						+ StringUtils.padl(this.rs_queReg1200.getBigDecimal("TIPAJUSTE"), 4, '0');
				m1200.setCod_aj_apur(StringUtils.trim(strAux));

				m1200.setSld_cred(this.rs_queReg1200.getBigDecimal("SALDOCREDANT"));
				m1200.setCred_apr(this.rs_queReg1200.getBigDecimal("CREDAPROPRIADO"));
				m1200.setCred_receb(this.rs_queReg1200.getBigDecimal("CREDRECEBIDO"));
				m1200.setCred_util(this.rs_queReg1200.getBigDecimal("CREDUTILIZADO"));
				m1200.setSld_cred_fim(this.rs_queReg1200.getBigDecimal("SALDOCREDPROX"));

				this.queMReg1200.add(m1200);

				// The children are loaded and written per parent row, so each 1210 follows its own
				// 1200 in the file. The clears below keep queMReg1200 at one entry, which
				// geraRegistro1200 relies on to pair parent and children.
				gravaRegistro1210(parametro);

				this.qtdReg1200 += geraRegistro1200(parametro);

				this.queMReg1200.clear();
				this.queMReg1210.clear();
			}
		} finally {
			JdbcUtils.closeResultSet(this.rs_queReg1200);
		}
	}

	private int geraRegistro1200(LivUEFDBean parametro) throws Exception {
		int result = 0;
		for (QueMReg1200Bean m1200 : this.queMReg1200) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, m1200, m1200.getReg());
			result++;

			// 1210 lines are counted here, not in gravaRegistro1210.
			this.qtdReg1210 += geraRegistro1210(parametro);
		}
		return result;
	}

	private int geraRegistro1210(LivUEFDBean parametro) throws Exception {
		int result = 0;
		for (QueMReg1210Bean m1210 : this.queMReg1210) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, m1210, m1210.getReg());
			result++;
		}
		return result;
	}

	private void gravaRegistro1210(LivUEFDBean parametro) throws Exception {
		// When 1210 is not selected, queMReg1210 stays empty (the caller cleared it) and the 1200
		// is written with no children.
		if (!registroMarcado("1210", ""))
			return;
		// Keys come from the current 1200 row, so this must run while rs_queReg1200 is positioned
		// on that row.
		this.queReg1210.setNamedParameter("NUAJA", this.rs_queReg1200.getBigDecimal("NUAJA"));
		this.queReg1210.setNamedParameter("SEQUENCIA", this.rs_queReg1200.getBigDecimal("SEQAJC"));
		this.rs_queReg1210 = new ResultSetDecorator(this.queReg1210.executeQuery(), "queReg1210");
		try {
			while (this.rs_queReg1210.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMReg1210Bean m1210 = new QueMReg1210Bean();
				m1210.setReg("1210");
				String strAux = this.rs_queReg0000.getString("UF")
						+ StringUtils.padl(this.rs_queReg1210.getBigDecimal("TIPUTIL"), 2, '0');
				m1210.setTipo_util(StringUtils.trim(strAux));
				m1210.setNr_doc(this.rs_queReg1210.getBigDecimal("NUMDOC").toString());
				m1210.setVl_cred_util(this.rs_queReg1210.getBigDecimal("TOTALCRED"));
				// CHV_DOCE is shown only from file version 10 on. It is always written empty.
				m1210.setCHV_DOCEVisible(parametro.getVersaoArquivo() >= 10);
				m1210.setChv_doce("");
				this.queMReg1210.add(m1210);
			}
		} finally {
			JdbcUtils.closeResultSet(this.rs_queReg1210);
		}
	}

	private void gravaRegistro1100(LivUEFDBean parametro) throws Exception {
		this.queMReg1100.clear();
		this.rs_queReg1100.beforeFirst();
		while (this.rs_queReg1100.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMReg1100Bean m1100 = new QueMReg1100Bean();
			m1100.setReg("1100");
			m1100.setInd_doc(this.rs_queReg1100.getLong("TIPODEC"));
			m1100.setNro_de(this.rs_queReg1100.getString("NRODECLARACAO"));
			m1100.setDt_de(StringUtils.formatTimestamp(
					getTimestampValueOrDefaultDate(this.rs_queReg1100.getTimestamp("DTDECLARACAO")), "ddMMyyyy"));
			// NATUREZA "1" maps to 0 and "2" maps to 1. Any other value aborts the whole
			// generation and names the declaration number.
			if (this.rs_queReg1100.getString("NATUREZA").equals("1")) {
				m1100.setNat_exp(0L);
			} else if (this.rs_queReg1100.getString("NATUREZA").equals("2")) {
				m1100.setNat_exp(1L);
			} else {
				throw new Exception(
						"Natureza da Exportação deve ser Direta ou Indireta. Nro Declaração: " + this.rs_queReg1100.getString("NRODECLARACAO"));
			}

			m1100.setNro_re(this.rs_queReg1100.getString("NRORE"));
			// A DTRE at epoch zero counts as "no date" and is written empty.
			if (this.rs_queReg1100.getTimestamp("DTRE").getTime() == 0L) {
				m1100.setDt_re("");
			} else {
				m1100.setDt_re(StringUtils.formatTimestamp(
						getTimestampValueOrDefaultDate(this.rs_queReg1100.getTimestamp("DTRE")), "ddMMyyyy"));
			}
			m1100.setChc_emb(this.rs_queReg1100.getString("NROCONHEC"));
			m1100.setDt_chc(StringUtils.formatTimestamp(
					getTimestampValueOrDefaultDate(this.rs_queReg1100.getTimestamp("DTCONHEC")), "ddMMyyyy"));
			m1100.setDt_avb(StringUtils.formatTimestamp(
					getTimestampValueOrDefaultDate(this.rs_queReg1100.getTimestamp("DTAVERBACAO")), "ddMMyyyy"));
			m1100.setTp_chc(this.rs_queReg1100.getLong("TIPOCONHEC"));
			m1100.setPais(StringUtils.copy(this.rs_queReg1100.getString("CODPAISFIS"), 1,
					this.rs_queReg1100.getString("CODPAISFIS").length() - 1));

			this.queMReg1100.add(m1100);
			// Each 1100 is written before its 1105 lines, and each 1105 before its 1110 lines.
			// That nesting order comes from writing inside the loops, not from the lists.
			insereLinhaTXT(parametro, m1100, m1100.getReg());
			this.qtdReg1100++;

			this.queMReg1105.clear();
			this.queReg1105.setNamedParameter("NUNOTA", this.rs_queReg1100.getBigDecimal("NUNOTA"));
			this.rs_queReg1105 = new ResultSetDecorator(this.queReg1105.executeQuery(), "queReg1105");
			try {
				while (this.rs_queReg1105.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					QueMReg1105Bean m1105 = new QueMReg1105Bean();
					m1105.setReg("1105");
					m1105.setCod_mod(this.dmTsi.getCodModDocGov(this.rs_queReg1105.getBigDecimal("CODMODDOC")));
					m1105.setSer(this.rs_queReg1105.getString("SERIENOTA").trim());
					m1105.setNum_doc(this.rs_queReg1105.getLong("NUMNOTA"));
					m1105.setChv_nfe(this.rs_queReg1105.getString("CHAVENFE"));
					m1105.setDt_doc(StringUtils.formatTimestamp(this.rs_queReg1105.getTimestamp("DTDOC"), "ddMMyyyy"));

					m1105.setCod_item(getCodigoProduto(this.rs_queReg1105.getString("PRODUTONFE"),
							this.rs_queReg1105.getLong("CODPROD")));

					guardarProduto(this.rs_queReg1105.getLong("CODPROD"),
							m1105.getCod_item(), "", "", 0);

					this.queMReg1105.add(m1105);
					insereLinhaTXT(parametro, m1105, m1105.getReg());
					this.qtdReg1105++;

					// 1110 lines are produced only for indirect exports (nat_exp 1).
					if (m1100.getNat_exp() == 1L) {
						this.queMReg1110.clear();
						this.queReg1110.setNamedParameter("NUNOTA", this.rs_queReg1100.getBigDecimal("NUNOTA"));
						this.queReg1110.setNamedParameter("CODPROD", this.rs_queReg1105.getBigDecimal("CODPROD"));
						// NRORE is bound as a number here, though it is read as a string for the
						// 1100 line.
						this.queReg1110.setNamedParameter("NROREGEXPORT", this.rs_queReg1100.getBigDecimal("NRORE"));
						this.rs_queReg1110 = new ResultSetDecorator(this.queReg1110.executeQuery(), "queReg1110");

						try {
							while (this.rs_queReg1110.next()) {
								BackgroundProcess.getInstance().isCanceledProcess();
								QueMReg1110Bean m1110 = new QueMReg1110Bean();
								m1110.setReg("1110");
								m1110.setCod_part(this.dmTsi.getCodPart("E", this.rs_queReg1110.getString("EMPPARC"),
										"E".equals(this.rs_queReg1110.getString("ENTSAI")) ? "0" : "1", m1110.getCod_mod(),
										this.rs_queReg1110.getBigDecimal("CODPARC")));
								// The participant code is parsed as a number. A non-numeric code
								// throws NumberFormatException.
								guardarParceiro(new BigDecimal(m1110.getCod_part()), "1110");
								m1110.setCod_mod(this.dmTsi.getCodModDocGov(this.rs_queReg1110.getBigDecimal("CODMODDOC")));
								m1110.setSer(this.rs_queReg1110.getString("SERIENOTA").trim());
								m1110.setNum_doc(this.rs_queReg1110.getLong("NUMNOTA"));
								m1110.setDt_doc(
										StringUtils.formatTimestamp(this.rs_queReg1110.getTimestamp("DTNEG"), "ddMMyyyy"));
								m1110.setChv_nfe(this.rs_queReg1110.getString("CHAVENFE"));
								m1110.setNromemo(this.rs_queReg1110.getLong("NROMEMORANDO"));
								m1110.setQtd(this.rs_queReg1110.getBigDecimal("QTDATENDIDA"));
								// The unit comes from the 1105 product row, not from the 1110 row.
								m1110.setUnid(this.rs_queReg1105.getString("CODVOLPRO"));

								guardarUnidade(this.rs_queReg1105.getString("CODVOLPRO"), "N");

								this.queMReg1110.add(m1110);
								insereLinhaTXT(parametro, m1110, m1110.getReg());
								this.qtdReg1110++;
							}
						} finally {
							JdbcUtils.closeResultSet(this.rs_queReg1110);
						}
					}
				}
			} finally {
				JdbcUtils.closeResultSet(this.rs_queReg1105);
			}
		}
		// The lines are already written, so the lists are only emptied.
		JdbcUtils.closeResultSet(this.rs_queReg1100);
		this.queMReg1100.clear();
		this.queMReg1105.clear();
		this.queMReg1110.clear();
	}

	private void gravaRegistroH010(LivUEFDBean parametro) throws Exception {
		StringBuffer listaSemCusto = new StringBuffer("Produtos sem Custo no Registro H010 (inventário): \n(");
		StringBuffer listaSemCustoIR = new StringBuffer("Produtos sem Custo para efeitos do IR no Registro H010 (inventário): \n(");
		StringBuffer listaNegativo = new StringBuffer("Produtos com Estoque Negativo na Contagem de Estoque: \n(");
		boolean existeItemSemCusto = false;
		boolean existeItemSemCustoIR = false;
		boolean existeItemNegativo = false;
		BigDecimal CustoProdIR = BigDecimal.ZERO;
		this.vlrTotH005 = BigDecimal.ZERO;
		this.queMRegH010.clear();
		// The total and the list are reset before this check, so H005 totals zero when H010 is off
		// or there is no inventory date (null or epoch zero).
		if ((!registroMarcado("H010", "")) || (parametro.getDatInventario() == null)
				|| (parametro.getDatInventario().getTime() == 0L))
			return;
		CustoProdutoPorMediaHelper custoProdutoPormedia = new CustoProdutoPorMediaHelper(jdbc, entityFacade, parametro.getSequenciaInventario());

		while (this.rs_queRegH010.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegH010Bean h010 = new QueMRegH010Bean();
			h010.setReg("H010");
			h010.setVLITEMIRVisible(parametro.getVersaoArquivo() >= 8);

			int CodPosse;
			BigDecimal codProd = this.rs_queRegH010.getBigDecimal("CODPROD");
			if (this.rs_queRegH010.getString("TIPO").equals("P")) {
				// Ownership indicator: type P with CODPARC 0 gives 0, type P with a partner gives
				// 1, and anything else gives 2. Negative stock is only reported for the non-P
				// rows.
				if (this.rs_queRegH010.getBigDecimal("CODPARC").compareTo(BigDecimal.ZERO) == 0) {
					CodPosse = 0;
				} else {
					CodPosse = 1;
				}
			} else {
				CodPosse = 2;
				// Checking the accumulated text keeps repeated rows of the same product from being
				// listed again.
				if ((this.rs_queRegH010.getBigDecimal("QTDEST").compareTo(BigDecimal.ZERO) < 0) && (!listaNegativo.toString().contains(codProd.toString()))) {
					if (!existeItemNegativo) {
						existeItemNegativo = true;
						listaNegativo.append(codProd.toString());
					} else {
						listaNegativo.append(", " + codProd.toString());
					}
				}
			}

			// true se o estoque for de terceiro
			boolean isEstoqueTerceiro = "T".equals(this.rs_queRegH010.getString("TIPO"));
			int indiceCusto = getIndiceCusto(parametro);
			BigDecimal CustoProd = custoProdutoPormedia.getCustoProdutoPorMedia(parametro.getDatInventario(), indiceCusto, isEstoqueTerceiro,
					this.rs_queRegH010.getBigDecimal("CODPROD"), this.rs_queRegH010.getBigDecimal("CODEMP"), this.booUsaMaiorCusto);

			// A zero cost is reported but does not stop the line. The item is still written with a
			// value of zero.
			if ((CustoProd.compareTo(BigDecimal.ZERO) == 0) && (!listaSemCusto.toString().contains(codProd.toString()))) {
				if (!existeItemSemCusto) {
					existeItemSemCusto = true;
					listaSemCusto.append(codProd.toString());
				} else {
					listaSemCusto.append(", " + codProd.toString());
				}
			}

			// The IR cost is fetched only when requested. Otherwise CustoProdIR keeps an older
			// value, and it is unused because VlItemIr is blanked below.
			if (parametro.isCustoInventarioIR()) {
				int indiceCustoIR = getIndiceCustoIR(parametro);
				CustoProdIR = custoProdutoPormedia.getCustoProdutoPorMedia(parametro.getDatInventario(), indiceCustoIR,
						isEstoqueTerceiro, this.rs_queRegH010.getBigDecimal("CODPROD"),
						this.rs_queRegH010.getBigDecimal("CODEMP"), this.booUsaMaiorCusto);

				if ((CustoProdIR.compareTo(BigDecimal.ZERO) == 0) && (!listaSemCustoIR.toString().contains(codProd.toString()))) {
					if (!existeItemSemCustoIR) {
						existeItemSemCustoIR = true;
						listaSemCustoIR.append(codProd.toString());
					} else {
						listaSemCustoIR.append(", " + codProd.toString());
					}
				}
			}

			h010.setIndProp(CodPosse);
			if (CodPosse == 0) {
				h010.setCodPart("");
			} else {
				h010.setCodPart(BasDTSIService.formatCodpart(this.rs_queRegH010.getBigDecimal("CODPARC")));
				guardarParceiro(this.rs_queRegH010.getBigDecimal("CODPARC"), "H010");
			}

			h010.setCodItem(getCodigoProduto("", this.rs_queRegH010.getLong("CODPROD")));
			guardarProduto(this.rs_queRegH010.getLong("CODPROD"), h010.getCodItem(), "", "", 0);

			// The unit cost is formatted to 6 decimals and the quantity to 3.
			h010.setVlUnit(PersistenceHelper.formatBigDecimal(CustoProd, 6));
			h010.setQtd(PersistenceHelper.formatBigDecimal(this.rs_queRegH010.getBigDecimal("QTDEST"), 3));

			h010.setUnid(this.rs_queRegH010.getString("CODVOL"));
			guardarUnidade(h010.getUnid(), "N");

			// Item value is cost × quantity rounded to 2 places, for example 2.345678 × 10.000 =
			// 23.45678, which becomes 23.46. H005 adds up these rounded values, so its total
			// matches the sum of the written items.
			h010.setVlItem(BigDecimalUtil.getRounded(CustoProd.multiply(this.rs_queRegH010.getBigDecimal("QTDEST")), 2));
			this.vlrTotH005 = this.vlrTotH005.add(h010.getVlItem());
			h010.setTxtCompl(StringUtils.trim(this.rs_queRegH010.getString("COMPLDESC")));
			h010.setCodCta(preencheContaH010(this.rs_queRegH010, parametro));
			
			if (parametro.isCustoInventarioIR()) {
				h010.setVlItemIr(PersistenceHelper
						.formatBigDecimal(BigDecimalUtil.getRounded(CustoProdIR.multiply(this.rs_queRegH010.getBigDecimal("QTDEST")), 2), 2));
			} else {
				h010.setVlItemIr("");
			}

			this.queMRegH010.add(h010);
		}

		// All problems are gathered into one error entry after the loop, and the inventory lines
		// are kept.
		String mensagem = "";

		if (existeItemSemCusto) {
			mensagem += listaSemCusto.toString() + " )\n\n";
		}
		if (existeItemSemCustoIR) {
			mensagem += listaSemCustoIR.toString() + " )\n\n";
		}
		if (existeItemNegativo) {
			mensagem += listaNegativo.toString();
		}

		if (!"".equals(mensagem)) {
			gravarErro(parametro, BigDecimal.ZERO, BigDecimal.ZERO, "", "H010", mensagem);
		}
	}

	/**
	 * Looks up the account code through a per-instance cache keyed by the code's text. The entity
	 * read and guardarContaContabil run only on the first lookup of each account.
	 */
	private String buscarCtaCtb(BigDecimal CodCtaCtb) throws Exception {
		String strCodCtaCtb = CodCtaCtb.toString();
		String result = this.lisConta.get(strCodCtaCtb);
		if (result == null) {

			DynamicVO queTCBPLA = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("PlanoConta", CodCtaCtb);
			result = StringUtils.trim(queTCBPLA.asString("CTACTB"));
			this.lisConta.put(strCodCtaCtb, StringUtils.trim(queTCBPLA.asString("CTACTB")));

			guardarContaContabil(CodCtaCtb);
		}
		return result;
	}

}
