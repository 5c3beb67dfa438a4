package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdimp.EstdImp;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoSituacaoTributaria;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.List;

import org.apache.commons.lang.mutable.MutableDouble;

public class SuperSintegraService {
	
	private EstBibService estBibService = null;
	
	private BasDTSIService dmTSI = null;
	
	private EstdNum dmNUmeracao = null;
	
	private NativeSql queRegC605;
	
	private NativeSql queTGFDIN;
	
	private NativeSql queDadosParceiro;
	
	private ResultSet rsReg0000;
	
	private int qtdRegC550;
	
	private boolean fbooConfirmouDescontoGrandeCarga;

	private void gravaRegistroC605(SuperSintegraBean params, EstdImp dmImpostos, MutableDouble dobVLDESC, MutableDouble dobVLCANC, MutableDouble dobVLACMO,
			ResultSet resultSetRegC600, ResultSet rsA350Nota, List<QueMRegC605Bean> queMRegC605) throws Exception {
		BigDecimal vlrDescTotAux;
		int intNuNota = rsA350Nota.getInt("NUNOTA");
		Long contItem = 0L;
		BigDecimal vlrDescTot = BigDecimal.ZERO;
		dobVLDESC.setValue(0.0D);
		dobVLCANC.setValue(0.0D);
		dobVLACMO.setValue(0.0D);
		ResultSet rsTotItens = abrirQueTotItens(params, intNuNota, resultSetRegC600.getString("MODDOC"), resultSetRegC600.getString("SERIENOTA"), rsA350Nota.getString("TIPOIMPKIT"));
		rsTotItens.next();
		this.queRegC605.setNamedParameter("NUNOTA", Integer.valueOf(intNuNota));
		this.queRegC605.setNamedParameter("TEMKIT", rsTotItens.getString("TEMKIT"));
		this.queRegC605.setNamedParameter("FSTEMBUT", rsTotItens.getString("FSTEMBUT"));
		this.queRegC605.setNamedParameter("USOPROD", rsTotItens.getString("USOPROD"));
		ResultSet rsRegC605 = new ResultSetDecorator(this.queRegC605.executeQuery());
		try {
			this.fbooConfirmouDescontoGrandeCarga = (this.estBibService.getFUsaDescGrdCar() && this.dmNUmeracao.confirmouDescontoGrandeCarga(intNuNota));
			// With a zero note total, no per-item share can be computed, so the discount is not
			// prorated and the whole header discount stays as residue.
			if (rsTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0) {
				vlrDescTotAux = BigDecimal.ZERO;
			} else {
				vlrDescTotAux = BigDecimal.ZERO;
				// First pass: add up each item's share of the header discount (VLRDESCTOT × item
				// VLRTOT / note VLRTOT). The only aim is to find the rounding residue.
				while (rsRegC605.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					vlrDescTotAux = vlrDescTotAux.add(
							rsA350Nota.getBigDecimal("VLRDESCTOT").multiply(rsRegC605
									.getBigDecimal("VLRTOT").divide(rsTotItens.getBigDecimal("VLRTOT"), MathContext.DECIMAL128)));
				}
				// This rewinds the cursor so the second pass reads the same rows again. It needs a
				// scrollable result set.
				rsRegC605.beforeFirst();
			}
			// Residue is the header discount minus the rounded sum of the shares. It is later
			// added to a single item so the item discounts add up to the header.
			BigDecimal vlrResiduoDesc = rsA350Nota.getBigDecimal("VLRDESCTOT").subtract(BigDecimalUtil.getRounded(vlrDescTotAux, 2));
			BigDecimal curVlrTot = BigDecimal.ZERO;
			BigDecimal curVlrDesc = BigDecimal.ZERO;
			BigDecimal curVlrUnit = BigDecimal.ZERO;
			while (rsRegC605.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (this.fbooConfirmouDescontoGrandeCarga) {
					curVlrTot = rsRegC605.getBigDecimal("VLRTOT").add(rsRegC605.getBigDecimal("VLRJUROS"));
					curVlrDesc = rsRegC605.getBigDecimal("VLRDESC").add(rsRegC605.getBigDecimal("VLRREPRED")).add(rsRegC605.getBigDecimal("VLRJUROS"));
					// A QTDNEG of zero makes this division throw ArithmeticException.
					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegC605.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 2);
				} else if (ComercialUtils.temValorLiquidoItemNfe(rsA350Nota
						.getInt("CODMODDOC"),
						rsReg0000.getString("VLRLIQITEMNFE"),
						rsReg0000.getString("VLRLIQITEMNFCE"),
						rsA350Nota.getString("VLRLIQITEMNFE"))) {
					if (rsRegC605.getInt("CODMOTDESONERAICMS") != 0) {
						curVlrTot = rsRegC605.getBigDecimal("VLRTOT").subtract(rsRegC605.getBigDecimal("VLRDESC"));
						curVlrDesc = rsRegC605.getBigDecimal("VLRREPRED");
					} else {
						curVlrTot = rsRegC605.getBigDecimal("VLRTOT").subtract(rsRegC605.getBigDecimal("VLRDESC")).subtract(rsRegC605.getBigDecimal("VLRREPRED"));
						curVlrDesc = BigDecimal.ZERO;
					}
					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegC605.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
				} else {
					curVlrTot = rsRegC605.getBigDecimal("VLRTOT");
					curVlrDesc = rsRegC605.getBigDecimal("VLRDESC").add(rsRegC605.getBigDecimal("VLRREPRED"));
					curVlrUnit = BigDecimalUtil.getRounded(rsRegC605.getBigDecimal("VLRUNIT"), 3);
				}
				BigDecimal dobVlrAcresTabela;
				if (rsRegC605.getBigDecimal("VLRCUS").compareTo(BigDecimal.ZERO) != 0 && curVlrUnit.compareTo(rsRegC605.getBigDecimal("VLRCUS")) > 0) {
					dobVlrAcresTabela = BigDecimalUtil.getRounded((curVlrUnit.subtract(rsRegC605.getBigDecimal("VLRCUS"))).multiply(rsRegC605
							.getBigDecimal("QTDNEG")), 2);
				} else {
					dobVlrAcresTabela = BigDecimal.ZERO;
				}
				
				// Items with a nonzero CODCFPS only add to the running totals and never produce a
				// C605 line.
				if (rsRegC605.getInt("CODCFPS") != 0) {
					dobVLDESC.add(curVlrDesc);
					dobVLDESC.add(vlrDescTot);
					dobVLCANC.add(0.0D);
					dobVLACMO.add(dobVlrAcresTabela);
				} else {
					int codCFO = rsRegC605.getInt("CODCFO");
					if (codCFO == 0)
						codCFO = this.dmTSI.CFO(rsRegC605.getString("TIPSUBST"), rsRegC605.getString("CLASSIFICMS"),
								rsRegC605.getString("USOPROD"),
								rsRegC605.getString("TIPMOV"),
								rsRegC605.getBigDecimal("BASESUBSTIT"),
								rsRegC605.getBigDecimal("BASEICMS"),
								rsRegC605.getBigDecimal("CODTRIB"),
								this.dmTSI.CFONota(new BigDecimal(intNuNota)),
								this.dmTSI.getGrupoICMS(rsRegC605.getBigDecimal("CODGRUPOPROD")));
					// Entry notes move CFOP codes from the exit range to the entry range, e.g.
					// 5102 becomes 1102 and 612 becomes 212.
					if ("E".equals(resultSetRegC600.getString("ENTSAI"))){
						if (codCFO >= 5000) {
							codCFO -= 4000;
						} else if (codCFO >= 500 && codCFO < 1000) {
							codCFO -= 400;
						}
					}
					if (rsTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0) {
						vlrDescTot = BigDecimal.ZERO;
						vlrResiduoDesc = BigDecimal.ZERO;
					} else {
						vlrDescTot = rsA350Nota.getBigDecimal("VLRDESCTOT").multiply(rsRegC605.getBigDecimal("VLRTOT")).divide(rsTotItens.getBigDecimal("VLRTOT"), MathContext.DECIMAL128);
						// The residue goes to the first item whose share plus residue stays
						// positive, and then it is cleared. This way it is applied at most once
						// per note.
						if (vlrResiduoDesc.compareTo(BigDecimal.ZERO) != 0 && vlrDescTot.add(vlrResiduoDesc).compareTo(BigDecimal.ZERO) > 0) {
							vlrDescTot = vlrDescTot.add(vlrResiduoDesc);
							vlrResiduoDesc = BigDecimal.ZERO;
						}
					}
					QueMRegC605Bean mRegC605 = new QueMRegC605Bean();
					// Num_Item counts only the C605 lines actually written, so it starts at 1 and
					// skips CODCFPS items.
					contItem = contItem + Long.valueOf(1L);
					mRegC605.setReg("C605");
					mRegC605.setNum_Item(contItem);
					mRegC605.setCod_Item(getCodigoProduto(rsRegC605.getString("PRODUTONFE"), Long.valueOf(rsRegC605.getLong("CODPROD"))));
					guardarProduto(Long.valueOf(rsRegC605.getLong("CODPROD")), mRegC605.getCod_Item());
					// Dots are removed from the formatted value. This leaves comma-decimal text,
					// in the same style as the "0,000" used for Qtd_Canc.
					mRegC605.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".", ""));
					mRegC605.setQtd(PersistenceHelper.formatBigDecimal(rsRegC605
							.getBigDecimal("QTDNEG"), 3).replace(".",
									""));
					mRegC605.setQtd_Canc("0,000");
					mRegC605.setUnid(rsRegC605.getString("CODVOLPRO"));
					mRegC605.setVl_Item(curVlrTot);
					mRegC605.setVl_Desc_I(curVlrDesc.add(vlrDescTot));
					mRegC605.setVl_Canc_I(BigDecimal.ZERO);
					mRegC605.setVl_Acmo_I(dobVlrAcresTabela);
					this.queTGFDIN.setNamedParameter("NUNOTA", Integer.valueOf(intNuNota));
					this.queTGFDIN.setNamedParameter("SEQUENCIA", Integer.valueOf(rsRegC605.getInt("SEQUENCIA")));
					this.queTGFDIN.setNamedParameter("CODIMP", Integer.valueOf(4));
					ResultSet rsTgfDin = new ResultSetDecorator(this.queTGFDIN.executeQuery());
					// If no tax row matches, Vl_Issqn_I is left unset.
					if (rsTgfDin.next()) {
						mRegC605.setVl_Issqn_I(rsTgfDin.getBigDecimal("VALOR"));
					}
					PersistenceHelper.closeResultSet(rsTgfDin);
					// The CST is a 1-digit origin followed by a 2-digit tax code. For example,
					// origin "1" and code "60" give "160", and a blank code is padded to "00".
					mRegC605.setCst(StringUtils.padl(StringUtils.trim(rsRegC605.getString("ORIGPROD")), 1, '0') + StringUtils.padl(StringUtils.trim(rsRegC605.getString("CODTRIB")), 2, '0'));
					mRegC605.setCfop(new BigDecimal(codCFO));
					BigDecimal valorIsenta = BigDecimal.ZERO;
					BigDecimal valorNaoTributada = BigDecimal.ZERO;
					BigDecimal baseICMS;
					BigDecimal aliqICMS;
					BigDecimal valorICMS;
					TipoSituacaoTributaria situacaoTributaria = dmImpostos.getSituacaoTributariaICMS(rsRegC605);
					// These situations report no ICMS base, rate or value. Substitution also
					// leaves both the exempt and non-taxed amounts at zero.
					if (TipoSituacaoTributaria.stNaoIncidencia.equals(situacaoTributaria) || 
							TipoSituacaoTributaria.stIsencao.equals(situacaoTributaria) || 
							TipoSituacaoTributaria.stSubstituicao.equals(situacaoTributaria)) {
						baseICMS = BigDecimal.ZERO;
						aliqICMS = BigDecimal.ZERO;
						valorICMS = BigDecimal.ZERO;
						if (TipoSituacaoTributaria.stNaoIncidencia.equals(situacaoTributaria)) {
							valorNaoTributada = curVlrTot;
						} else if (TipoSituacaoTributaria.stIsencao.equals(situacaoTributaria)) {
							valorIsenta = curVlrTot;
						} 
					} else {
						// The ICMS base is lowered by this item's prorated share of the header
						// discount, including any residue added above.
						baseICMS = rsRegC605.getBigDecimal("BASEICMS").subtract(vlrDescTot);
						aliqICMS = rsRegC605.getBigDecimal("ALIQICMS");
						valorICMS = rsRegC605.getBigDecimal("VLRICMS");
					} 
					mRegC605.setVl_Bc_Icms_I(baseICMS);
					mRegC605.setAliq_Icms(aliqICMS);
					mRegC605.setVl_Icms_I(valorICMS);
					mRegC605.setVl_Isen_I(valorIsenta);
					mRegC605.setVl_Nt_I(valorNaoTributada);
					mRegC605.setVl_St_I(rsRegC605.getBigDecimal("VLRSUBST"));
					queMRegC605.add(mRegC605);
				} 
			}
		} finally {
			// Both cursors are closed even when cancellation or an error ends the loop early.
			PersistenceHelper.closeResultSet(rsTotItens);
			PersistenceHelper.closeResultSet(rsRegC605);
		} 
	}
	
	/**
	 * Uses do/while, so the caller must already have moved resultSetRegC550 onto its first row. An
	 * empty result set must not be passed in.
	 */
	private void gravaRegistroC550(SuperSintegraBean params, ResultSet resultSetRegC550) throws Exception {
		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegC550Bean mRegC550 = new QueMRegC550Bean();
			mRegC550.setReg("C550");
			this.queDadosParceiro.setNamedParameter("CODPARC", Integer.valueOf(resultSetRegC550.getInt("CODPARC")));
			ResultSet rsDadosParceiro = new ResultSetDecorator(this.queDadosParceiro.executeQuery());
			try {
				// A missing partner aborts the whole generation instead of writing a C550 line
				// without CPF/CNPJ.
				if (!rsDadosParceiro.next()) {
					throw new Exception("N\u00e3o foi poss\u00edvel encontrar o parceiro com c\u00f3digo: " + resultSetRegC550.getInt("CODPARC"));
				}
				// Only one of CPF (padded to 11 digits) or CNPJ (padded to 14) is filled, and the
				// other is empty.
				if ("F".equals(rsDadosParceiro.getString("TIPPESSOA"))) {
					mRegC550.setCpf(StringUtils.padl(rsDadosParceiro.getString("CGC_CPF"), 11, '0'));
					mRegC550.setCnpj("");
				} else {
					mRegC550.setCpf("");
					mRegC550.setCnpj(StringUtils.padl(rsDadosParceiro.getString("CGC_CPF"), 14, '0'));
				}
			} finally {
				PersistenceHelper.closeResultSet(rsDadosParceiro);
			}
			mRegC550.setCod_Mod(this.dmTSI.getCodModDocGov(resultSetRegC550.getBigDecimal("CODMODDOC")));
			if ("C".equals(resultSetRegC550.getString("ORIGEM"))) {
				mRegC550.setCod_Sit("02");
			} else {
				mRegC550.setCod_Sit("00");
			}
			mRegC550.setSer(StringUtils.trim(resultSetRegC550.getString("SERIENOTA")));
			mRegC550.setSub("");
			mRegC550.setNum_Doc(resultSetRegC550.getLong("NUMNOTA"));
			mRegC550.setDt_Doc(StringUtils.formatTimestamp(resultSetRegC550.getTimestamp("DTDOC"), "ddMMyyyy"));
			// Rows with ORIGEM "F" take VLRCTB for both the goods value and the document value.
			if ("F".equals(resultSetRegC550.getString("ORIGEM"))) {
				mRegC550.setVl_Merc(resultSetRegC550.getBigDecimal("VLRCTB"));
				mRegC550.setVl_Doc(resultSetRegC550.getBigDecimal("VLRCTB"));
			} else {
				mRegC550.setVl_Merc(resultSetRegC550.getBigDecimal("VLRMERCADORIA"));
				mRegC550.setVl_Doc(resultSetRegC550.getBigDecimal("VLRNOTA"));
			}
			mRegC550.setVl_Desc(resultSetRegC550.getBigDecimal("VLRDESCTOT"));
			mRegC550.setVl_Bc_Icms(resultSetRegC550.getBigDecimal("BASEICMS"));
			mRegC550.setVl_Icms(resultSetRegC550.getBigDecimal("VLRICMS"));
			mRegC550.setCod_Inf_Obs(getCodigoDaObservacao(resultSetRegC550.getBigDecimal("CODOBSPADRAO")));
			insereLinhaTxt(mRegC550, mRegC550.getReg());
			// Counts the C550 lines written. It is incremented only after insereLinhaTxt succeeds.
			this.qtdRegC550++;
			// C555 details are written only for ORIGEM "E", right after their parent C550 line.
			if ("E".equals(resultSetRegC550.getString("ORIGEM")))
				gravaRegistroC555(params, resultSetRegC550, mRegC550);
		} while (resultSetRegC550.next());
	}
}
