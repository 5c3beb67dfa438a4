package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF510Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF525Bean;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

public class EfdPisCofinsFileService {

    /**
     * ddMMyyyy is the date format written into the file. The slash format is used only in error
     * messages.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");	
    private static final SimpleDateFormat DATE_FORMAT_BARRA = new SimpleDateFormat("dd/MM/yyyy");	

    /**
     * Holds the per-register maps that the grava* methods accumulate into. The rounding adjustment
     * edits those same entries in place.
     */
    private LivDEFD dmEFD = null;
    private ResultSet rs_queReg0000 = null;
    
    /**
     * These counts decide the F001, D001 and C001 indicators and feed the 9900 totals.
     */
    private int qtdReg0000;
    private int qtdReg0035;
    private int qtdRegC010;
    private int qtdRegC100;
    private int qtdRegC180;
    private int qtdRegC190;
    private int qtdRegC380;
    private int qtdRegC400;
    private int qtdRegC490;
    private int qtdRegC500;
    private int qtdRegD100;
    private int qtdRegD200;
    private int qtdRegD500;
    private int qtdRegD600;
    private int qtdRegF100;
    private int qtdRegF120;
    private int qtdRegF130;
    private int qtdRegF600;
    private int qtdRegF200;
    private int qtdRegF500;
    private int qtdRegF510;
    private int qtdRegF525;
    private int qtdRegF550;
    private int qtdRegF560;

	/**
	 * Splits one financial entry across the rows of queFinRatNatRs by PERCRATEIO. For each row it
	 * writes F500 with F509 when booGravarF500 is true, and always F525. It then pushes the
	 * rounding remainder back into the totals already written.
	 */
	private void gravarRegistroF500F510Rateado(ResultSet regF500Rs, ResultSet queFinRatNatRs, String indRec, String codModDoc, 
			String cFOP, String origem, Boolean booGravarF500, BigDecimal vlrDesdob, BigDecimal vlrDesdobTributavel, BigDecimal basePis,
			BigDecimal baseCofins, BigDecimal aliqPis, BigDecimal aliqCofins, EfdPisConfinsBean params) throws Exception {

		String cstPis = "";
		String cstCofins = "";
		BigDecimal totalRateioDesdob = BigDecimal.ZERO;
		BigDecimal totalRateioDesdobTributavel = BigDecimal.ZERO;
		BigDecimal totalDesconto = BigDecimal.ZERO;
		BigDecimal vlrRateioDesdob = BigDecimal.ZERO;
		BigDecimal vlrRateioDesdobTributavel = BigDecimal.ZERO;
		BigDecimal difRateioDesdob = BigDecimal.ZERO;
		BigDecimal difRateioDesdobTributavel = BigDecimal.ZERO;
		BigDecimal difDesconto = BigDecimal.ZERO;
		BigDecimal vlrDesconto = BigDecimal.ZERO;
		int cont = 0;
		int gravados = 0;
		// Rewinds the cursor because the same result set is read again for every financial entry.
		// The result set must be scrollable.
		queFinRatNatRs.beforeFirst();
		while (queFinRatNatRs.next()) {
			cont++;
			// Each share is rounded to 2 places. For example, 100.00 split at 33.33% three times
			// gives 33.33 each, 99.99 in total and a remainder of -0.01.
			vlrRateioDesdob = BigDecimalUtil.getRounded(vlrDesdob.multiply(queFinRatNatRs.getBigDecimal("PERCRATEIO")).divide(BigDecimalUtil.CEM_VALUE), 2);
			vlrRateioDesdobTributavel = BigDecimalUtil.getRounded(vlrDesdobTributavel.multiply(queFinRatNatRs.getBigDecimal("PERCRATEIO")).divide(BigDecimalUtil.CEM_VALUE), 2);
			vlrDesconto = BigDecimalUtil.getRounded(queFinRatNatRs.getBigDecimal("VLRDESC").multiply(queFinRatNatRs.getBigDecimal("PERCRATEIO")).divide(BigDecimalUtil.CEM_VALUE), 2);
			// A row with a null CST is counted in cont but not in gravados. That makes gravados
			// differ from cont, so the rounding adjustment below is skipped for this entry.
			if (queFinRatNatRs.getString("CSTPIS") != null && queFinRatNatRs.getString("CSTCOFINS") != null) {
				cstPis = StringUtils.padl(queFinRatNatRs.getBigDecimal("CSTPIS"), 2, '0');
				cstCofins = StringUtils.padl(queFinRatNatRs.getBigDecimal("CSTCOFINS"), 2, '0');
				if ("00".equals(cstPis) || "00".equals(cstCofins)) {
					gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO, "", booGravarF500 ? "F500" : "F510",
							String.format("Financeiro com CST inválido. Nro.Único Financ: %s. Dt.Neg: %s. CstPis: %s. CstCofins: %s. Rateado: Sim.",
									regF500Rs.getBigDecimal("NUFIN"), DATE_FORMAT_BARRA.format(regF500Rs.getTimestamp("DTNEG")), cstPis, cstCofins));
					// Stops the whole split. Rows written before this one stay in the maps, and no
					// rounding adjustment is applied.
					return;
				}
			} else {
				continue;
			}
			if (booGravarF500) {
				gravaRegistroF500(cstPis, cstCofins, codModDoc, cFOP, getCtaCtbF500(regF500Rs), "", origem, vlrRateioDesdob, BigDecimal.ZERO, BigDecimal.ZERO, 
					vlrRateioDesdobTributavel, vlrRateioDesdobTributavel, queFinRatNatRs.getBigDecimal("ALIQPIS"), queFinRatNatRs.getBigDecimal("ALIQCOFINS"),
					regF500Rs.getBigDecimal("CODPARC"), regF500Rs.getBigDecimal("NUFIN"), regF500Rs.getBigDecimal("NUNOTA"), regF500Rs.getBigDecimal("NUMNOTA"));
				final DadosRegComum dadosRegF509 = addDadosRegComum(cstPis, cstCofins, codModDoc, cFOP, "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 
					        vlrDesdobTributavel, vlrDesdobTributavel, queFinRatNatRs.getBigDecimal("ALIQPIS"), queFinRatNatRs.getBigDecimal("ALIQCOFINS"), regF500Rs);
				dadosRegF509.origem = origem;
				gravaRegistroF509(dadosRegF509);
			}

			gravaRegistroF525(indRec, cstPis, cstCofins, "", regF500Rs.getString("NUMNOTA"), "", StringUtils.trim(regF500Rs.getString("CTACTB")),
					"", vlrRateioDesdob, vlrRateioDesdob, regF500Rs.getBigDecimal("CODPARC"));					

			gravados++;
			totalRateioDesdob = totalRateioDesdob.add(vlrRateioDesdob);
			totalRateioDesdobTributavel = totalRateioDesdobTributavel.add(vlrRateioDesdobTributavel);
			totalDesconto = totalDesconto.add(vlrDesconto);
		}
		// Ajusta nos registros já gravados a diferença de arredondamento do rateio
		if (gravados != 0 && gravados == cont) {
			if (BigDecimalUtil.getRounded(totalRateioDesdob, 2).compareTo(BigDecimalUtil.getRounded(vlrDesdob, 2)) != 0 || BigDecimalUtil.getRounded(totalRateioDesdobTributavel, 2).compareTo(BigDecimalUtil.getRounded(vlrDesdobTributavel, 2)) != 0 ||
				totalDesconto.compareTo(regF500Rs.getBigDecimal("VLRDESC")) != 0) {
				// The difference is total minus original, so subtracting it moves the total back
				// to the original. In the example, 99.99 - 100.00 = -0.01, and subtracting it adds
				// 0.01.
				difRateioDesdob = BigDecimalUtil.getRounded(totalRateioDesdob, 2).subtract(BigDecimalUtil.getRounded(vlrDesdob, 2));
				difRateioDesdobTributavel = BigDecimalUtil.getRounded(totalRateioDesdobTributavel, 2).subtract(BigDecimalUtil.getRounded(vlrDesdobTributavel, 2));
				difDesconto = totalDesconto.subtract(regF500Rs.getBigDecimal("VLRDESC"));
				String key = "";
				if (difRateioDesdob.compareTo(BigDecimal.ZERO) != 0) {
					key = String.format("%s-%s-%s-%s-%s-%s-%s-%s", indRec, "", regF500Rs.getString("NUMNOTA"), "", cstPis, cstCofins, "", "");
					queMRegF525Bean regF525 = dmEFD.queMRegF525.get(key);
					if (regF525 != null) {
						regF525.setVlRec(regF525.getVlRec().subtract(difRateioDesdob));
						regF525.setVlRecDet(regF525.getVlRecDet().subtract(difRateioDesdob));
					}
				}
				if (booGravarF500) {
					// This key must be built in the same format as the one in gravaRegistroF500,
					// or the lookup finds nothing and no adjustment happens.
					key = String.format("%s-%s-%s-%s-%s-%s-%s", cstPis, cstCofins, aliqPis, aliqCofins, codModDoc, cFOP, StringUtils.trim(regF500Rs.getString("CTACTB")));
					queMRegF500Bean regF500 = dmEFD.queMRegF500.get(key);
					if (regF500 != null) {
						regF500.setVlRecCaixa(regF500.getVlRecCaixa().subtract(difRateioDesdob));
						regF500.setVlDescPis(regF500.getVlDescPis().subtract(difDesconto));
						regF500.setVlBcPis(regF500.getVlBcPis().subtract(difRateioDesdobTributavel));
						// The tax is recomputed from the corrected base instead of being shifted
						// by a difference. This keeps VL_PIS equal to base × rate / 100.
						regF500.setVlPis(BigDecimalUtil.getRounded(regF500.getVlBcPis().multiply(regF500.getAliqPis()).divide(BigDecimalUtil.CEM_VALUE), 2));
						regF500.setVlDescCofins(regF500.getVlDescCofins().subtract(difDesconto));
						regF500.setVlBcCofins(regF500.getVlBcCofins().subtract(difRateioDesdobTributavel));
						regF500.setVlCofins(BigDecimalUtil.getRounded(regF500.getVlBcCofins().multiply(regF500.getAliqCofins()).divide(BigDecimalUtil.CEM_VALUE), 2));
					}
				}
			}
		}
	}
	
	private void gravaRegistroF525(String indRec, String cstPis, String cstCofins, String cnpjCpf, String numDoc, 
			String codItem, String codCta, String infoCompl, BigDecimal receita, BigDecimal receitaDet, BigDecimal chave) throws Exception {
		// When the register is not selected, nothing is accumulated, so later adjustments find no
		// entry.
		if (!dmEFD.registroMarcado("F525")) {
			return;
		}
		// Entries with the same key are merged by summing their values. Only the first entry for a
		// key creates the bean and registers its account.
		String key = String.format("%s-%s-%s-%s-%s-%s-%s-%s", indRec, cnpjCpf, numDoc, codItem, cstPis, cstCofins, infoCompl, codCta);
		queMRegF525Bean regF525 = dmEFD.queMRegF525.get(key);
		
		if (regF525 != null) {
			regF525.setVlRec(regF525.getVlRec().add(receita));
			regF525.setVlRecDet(regF525.getVlRecDet().add(receitaDet));
		} else {
			regF525 = new queMRegF525Bean();
			regF525.setReg("F525");
			regF525.setVlRec(receita);
			regF525.setIndRec(indRec);
			regF525.setCnpjCpf(cnpjCpf);
			regF525.setNumDoc(numDoc);
			regF525.setCodItem(codItem);
			regF525.setVlRecDet(receitaDet);
			regF525.setCstPis(cstPis);
			regF525.setCstCofins(cstCofins);
			regF525.setInfoCompls(infoCompl);
			regF525.setCodCta(codCta);
			guardarContaContabil(codCta, "", "");
			regF525.setChave(chave);
			dmEFD.queMRegF525.put(key, regF525);
		}
	}
	
	private void gravaRegistroF510(String cstPis, String cstCofins, String codModDoc, String cFOP, String codCta, 
			String infoCompl, String origem, BigDecimal receita, BigDecimal descPis, BigDecimal descCofins, 
			BigDecimal basePis, BigDecimal baseCofins, BigDecimal aliqPis, BigDecimal aliqCofins, BigDecimal chave, BigDecimal nuFin, BigDecimal nuNota, BigDecimal numNota) throws Exception {
		if (!dmEFD.registroMarcado("F510")) {
			return;
		}

		// F510 rates are per unit of quantity, so the tax is base × rate with no division by 100.
		// For example, 1000 × 0.1 = 100.00.
		String key = String.format("%s-%s-%s-%s-%s", cstPis, cstCofins, aliqPis, aliqCofins, codCta);
		queMRegF510Bean regF510 = dmEFD.queMRegF510.get(key);
		if (regF510 != null) {
			regF510.setVlRecCaixa(regF510.getVlRecCaixa().add(receita));
			regF510.setVlDescPis(regF510.getVlDescPis().add(descPis));
			regF510.setQuantBcPis(regF510.getQuantBcPis().add(basePis));			
			// The tax is recomputed from the accumulated base, not by summing rounded partial
			// taxes, so rounding error does not build up across merged entries.
			regF510.setVlPis(BigDecimalUtil.getRounded(regF510.getQuantBcPis().multiply(regF510.getAliqPisQuant()), 2));
			regF510.setVlDescCofins(regF510.getVlDescCofins().add(descCofins));
			regF510.setQuantBcCofins(regF510.getQuantBcCofins().add(baseCofins));
			regF510.setVlCofins(BigDecimalUtil.getRounded(regF510.getQuantBcCofins().multiply(regF510.getAliqCofinsQuant()), 2));						
		} else {
			regF510 = new queMRegF510Bean();
			regF510.setReg("F510");
			regF510.setVlRecCaixa(receita);
			regF510.setCstPis(cstPis);
			regF510.setVlDescPis(descPis);
			regF510.setQuantBcPis(basePis);
			regF510.setAliqPisQuant(aliqPis);
			regF510.setVlPis(BigDecimalUtil.getRounded(regF510.getQuantBcPis().multiply(regF510.getAliqPisQuant()), 2));
			regF510.setCstCofins(cstCofins);
			regF510.setVlDescCofins(descCofins);
			regF510.setQuantBcCofins(baseCofins);
			regF510.setAliqCofinsQuant(aliqCofins);
			regF510.setVlCofins(BigDecimalUtil.getRounded(regF510.getQuantBcCofins().multiply(regF510.getAliqCofinsQuant()), 2));
			regF510.setCodMod(codModDoc);
			regF510.setcFOP(cFOP);
			regF510.setCodCta(codCta);
			String strMensagem = String.format("NUFIN: %s. ORIGEM: %s. CODPARC: %s. NUNOTA: %s. NUMNOTA: %s.", nuFin, origem, chave, nuNota, numNota);
			guardarContaContabil(codCta, "F510", strMensagem);
			regF510.setInfoCompl(infoCompl);
			regF510.setChave(chave);								
			dmEFD.queMRegF510.put(key, regF510);
		}
	}
	
	private void gravaRegistroF500(String cstPis, String cstCofins, String codModDoc, String cFOP, String codCta, 
			String infoCompl, String origem, BigDecimal receita, BigDecimal descPis, BigDecimal descCofins, 
			BigDecimal basePis, BigDecimal baseCofins, BigDecimal aliqPis, BigDecimal aliqCofins, BigDecimal chave, BigDecimal nuFin, BigDecimal nuNota, BigDecimal numNota) throws Exception {
		if (!dmEFD.registroMarcado("F500")) {
			return;
		}

		// Entries are grouped by CST, rate, model, CFOP and trimmed account. Because the rate is
		// part of the key, the aliqPis passed in always matches the stored rate.
		String key = String.format("%s-%s-%s-%s-%s-%s-%s", cstPis, cstCofins, aliqPis, aliqCofins, codModDoc, cFOP, StringUtils.trim(codCta));
		queMRegF500Bean regF500 = dmEFD.queMRegF500.get(key);
		if (regF500 != null) {
			regF500.setVlRecCaixa(regF500.getVlRecCaixa().add(receita));
			regF500.setVlDescPis(regF500.getVlDescPis().add(descPis));
			regF500.setVlBcPis(regF500.getVlBcPis().add(basePis));						
			// Recomputes from the accumulated base. For example, 1000.00 × 1.65 / 100 = 16.50.
			regF500.setVlPis(BigDecimalUtil.getRounded(regF500.getVlBcPis().multiply(aliqPis).divide(BigDecimalUtil.CEM_VALUE), 2));
			regF500.setVlDescCofins(regF500.getVlDescCofins().add(descCofins));
			regF500.setVlBcCofins(regF500.getVlBcCofins().add(baseCofins));
			regF500.setVlCofins(BigDecimalUtil.getRounded(regF500.getVlBcCofins().multiply(aliqCofins).divide(BigDecimalUtil.CEM_VALUE), 2));						
		} else {
			regF500 = new queMRegF500Bean();
			regF500.setReg("F500");
			regF500.setVlRecCaixa(receita);
			regF500.setCstPis(cstPis);
			regF500.setVlDescPis(descPis);
			regF500.setVlBcPis(basePis);
			regF500.setAliqPis(aliqPis);
			regF500.setVlPis(BigDecimalUtil.getRounded(regF500.getVlBcPis().multiply(aliqPis).divide(BigDecimalUtil.CEM_VALUE), 2));
			regF500.setCstCofins(cstCofins);
			regF500.setVlDescCofins(descCofins);
			regF500.setVlBcCofins(baseCofins);
			regF500.setAliqCofins(aliqCofins);
			regF500.setVlCofins(BigDecimalUtil.getRounded(regF500.getVlBcCofins().multiply(aliqCofins).divide(BigDecimalUtil.CEM_VALUE), 2));
			regF500.setCodMod(codModDoc);
			regF500.setcFOP(cFOP);
			regF500.setCodCta(codCta);
			String strMensagem = String.format("NUFIN: %s. ORIGEM: %s. CODPARC: %s. NUNOTA: %s. NUMNOTA: %s.", nuFin, origem, chave, nuNota, numNota);
			guardarContaContabil(codCta, "F500", strMensagem);
			regF500.setInfoCompl(infoCompl);
			regF500.setChave(chave);								
			dmEFD.queMRegF500.put(key, regF500);
		}		
	}
	
	/**
	 * Clears strLinha and writes the F001 opening line: '0' when any F register was counted, '1'
	 * otherwise. The counters must be filled before this is called.
	 */
	private boolean ExisteDadosBlocoF(StringBuilder strLinha) {
		int qtde = qtdRegF100 + qtdRegF120 + qtdRegF130 + qtdRegF200 + qtdRegF500 + qtdRegF510 + qtdRegF525 + qtdRegF550 + qtdRegF560 + qtdRegF600;
		char ind_dad = (qtde > 0 ? '0' : '1');
		strLinha.setLength(0);
		strLinha.append("|F001|" + ind_dad + '|');
		return (qtde > 0);
	}
	
	private boolean ExisteDadosBlocoD(StringBuilder strLinha) {
		int qtde = qtdRegD100 + qtdRegD200 + qtdRegD500 + qtdRegD600;
		char ind_dad = (qtde > 0 ? '0' : '1');
		strLinha.setLength(0);
		strLinha.append("|D001|" + ind_dad + '|');
		return (qtde > 0);
	}
	
	/**
	 * Unlike D001 and F001, C001 uses '2' for data present. Which counters are summed depends on
	 * indescrit in the current 0000 row. Any value other than 1 or 2 yields the '1' indicator.
	 */
	private boolean ExisteDadosBlocoC(StringBuilder strLinha) throws Exception {
		int qtde = 0;
		int indescrit = rs_queReg0000.getInt("indescrit");
		if (indescrit == 1) {
			qtde = qtdRegC010 + qtdRegC180 + qtdRegC190 + qtdRegC380 + qtdRegC490 + qtdRegC500;
		} else if (indescrit == 2) {
			qtde = qtdRegC010 + qtdRegC100 + qtdRegC400;
		}
		
		char ind_dad = (qtde > 0 ? '2' : '1');
		strLinha.setLength(0);
		strLinha.append("|C001|" + ind_dad + '|');
		return (qtde > 0);
	}
	
	private void geraRegistro0000(EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("0000")) {
			return;
		}
		// Uses RAZAOSOCIAL when the full name is null or blank.
		final String razaoSocial = (org.apache.commons.lang.StringUtils.isBlank(rs_queReg0000.getString("RAZAOSOCIALCOMPLETA"))) ? 
				rs_queReg0000.getString("RAZAOSOCIAL") : rs_queReg0000.getString("RAZAOSOCIALCOMPLETA");
		String linha = "|0000|";
		linha += StringUtils.stringZero(Integer.valueOf(params.getVersao()), 3);
		// The extra '|' after the finalidade leaves one empty field before the previous receipt
		// number.
		linha += "|" + StringUtils.stringZero(params.getFinalidade(), 1) + '|';
		linha += "|" + params.getReciboAnterior();
		linha += "|" + DATE_FORMAT.format(params.getDtInicial());
		linha += "|" + DATE_FORMAT.format(params.getDtFinal());
		linha += "|" + razaoSocial;

		// A null CGC is treated as empty before it is left-padded with zeros to 14 characters.
		linha += "|" + StringUtils.padl(org.apache.commons.lang.StringUtils.trimToEmpty(rs_queReg0000.getString("CGC")), 14, '0');
		linha += "|" + rs_queReg0000.getString("UF");
		linha += "|" + StringUtils.stringZero(rs_queReg0000.getInt("CODMUNFIS"), 7);
		// A CODSUFRAMA that is empty or only whitespace is written as an empty field. Otherwise it
		// is right-padded to 9 characters.
		linha += "|" + ((org.apache.commons.lang.StringUtils.isWhitespace(rs_queReg0000.getString("CODSUFRAMA"))) ? "" : StringUtils.padr(rs_queReg0000.getString("CODSUFRAMA"), 9));
		linha += "|" + rs_queReg0000.getString("NATPESSOAJURIDICA");
		linha += "|" + rs_queReg0000.getString("TIPOATIVIDADEPISCOFINS") + '|';
		
		InsereLinhaBloco0(linha);
		// Assigned rather than incremented, since the file holds exactly one 0000 line.
		qtdReg0000 = 1;
		dmEFD.gravaRegistro9900("0000", qtdReg0000);	
		dmEFD.guardarEstabelecimento(params.getCodEmpresa());
	}	

	private void geraRegistro0035(BigDecimal codEmp) throws Exception {
		if (!dmEFD.registroMarcado("0035")) {
			return;
		}
		// Only these three NATPESSOAJURIDICA codes produce 0035 lines.
		if ("03".equals(rs_queReg0000.getString("NATPESSOAJURIDICA")) || 
			"04".equals(rs_queReg0000.getString("NATPESSOAJURIDICA")) || 
			"05".equals(rs_queReg0000.getString("NATPESSOAJURIDICA"))) {		
			ResultSet reg0035 = dmEFD.abreReg0035(codEmp);
			while (reg0035.next()) {
				// Periods are removed from the name, and the line ends with an empty field.
				String strLinha = "|0035|"+StringUtils.padl(reg0035.getString("CNPJ").trim(), 14, '0')+"|"+reg0035.getString("NOME").trim().replace(".", "")+"|"+"|";
				InsereLinhaBloco0(strLinha);
				// This counter is never reset in this method, so calling it twice on the same
				// instance adds to the earlier count.
				qtdReg0035++;  
			}
			// The 9900 total is written even when no rows were returned, but only for the three
			// nature codes above.
			dmEFD.gravaRegistro9900("0035", qtdReg0035);		
		}
	}
	
}
