package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC190Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC191Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC195Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC199Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;

/**
 * Builds the in-memory C190, C191, C195 and C199 records in the collections of dmEFD for the
 * PIS/COFINS file.
 */
public class EfdPisCofinsFileService {
	
	/**
	 * Day, month and four-digit year without separators, used for the reference dates of C190.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	
	private DynamicVO empSendoGerada = null;
	private LivDEFD dmEFD = null;

	private BigDecimal fEmpresaUnificada;
	
	
	
	
	/**
	 * Creates or adds to C190 records per item code for the notes of the establishment. It returns
	 * the number of new C190 records, or 0 when C190 is not selected.
	 */
	private int gravaRegistroC190(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
		MutableDouble curVlrTot = new MutableDouble();
		MutableDouble vlrDescTot = new MutableDouble();
		MutableDouble baseICMS = new MutableDouble();
		MutableDouble aliqICMS = new MutableDouble();
		MutableDouble vlrRepRed = new MutableDouble(0);
		MutableDouble curVlrDesc = new MutableDouble();
		MutableDouble vlrResiduoDescMutable = new MutableDouble();

		String strCodItem = null;
		queMRegC190Bean regC190Bean = null;
		
		if (!dmEFD.registroMarcado("C190")) {
			return 0;
		}

		ResultSet rs_queRegC190 = dmEFD.abreRegC190(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
		ResultSet queTotItens = null;
		ResultSet queItensNota = null;
		ResultSet queDadosProd = null;
		
		int result = 0;
		try {
			dmEFD.booTirarISS = params.isTirarIss();

			while (rs_queRegC190.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				dmEFD.setParamsQueTotItens(rs_queRegC190.getBigDecimal("NUNOTA"), rs_queRegC190.getString("CODMODDOC"), rs_queRegC190.getString("SERIENOTA"), rs_queRegC190.getString("TIPOIMPKIT"));
				queTotItens = dmEFD.abreQueTotItens();
				queTotItens.next();

				queItensNota = dmEFD.SelecionaItensNota(rs_queRegC190.getBigDecimal("NUNOTA"), rs_queRegC190.getString("ENTSAI"), empSendoGerada.asString("TIPCTACTBEFD"), "C191", true);
				// A note with no item rows logs an error and returns 0 for the whole method. The
				// notes after it are not read, and the count of records already created is not
				// returned.
				if (!queItensNota.next()) {
					gravarErro(params, rs_queRegC190.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC190.getString("ORIGEM"), "C190", "Linha encontrada na TGFLIV e não existe na TGFITE");
					return 0;
				}

				// Volta o cursor para o cálculo do resíduo percorrer todos os itens
				queItensNota.previous();

				BigDecimal vlrResiduoDesc = calcularResiduoDesconto(queItensNota, rs_queRegC190.getBigDecimal("VLRDESCTOT"));
				vlrResiduoDescMutable = new MutableDouble(vlrResiduoDesc.doubleValue());
				// The residue pass has moved the cursor, so it is rewound here and the item loop
				// starts again from the first row. This needs a scrollable result set.
				queItensNota.beforeFirst();
				
				while (queItensNota.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					strCodItem = dmEFD.getCodigoProduto(queItensNota.getString("PRODUTONFE"), queItensNota.getBigDecimal("CODPROD"), codEstabelecimento);
					BigDecimal codCFO = dmEFD.getCodCFO(queItensNota, rs_queRegC190.getBigDecimal("NUNota"), rs_queRegC190.getString("ENTSAI"), rs_queRegC190.getString("TIPMOV"));

					prepararVariaveis(rs_queRegC190, queItensNota, curVlrTot, curVlrDesc, vlrDescTot, vlrResiduoDescMutable, baseICMS, aliqICMS, vlrRepRed);

					// Both values are cut to two decimals. For example, a total of 100.00 and a
					// discount of 5.50 add 94.50 to the C190 item total.
					BigDecimal valorTotalItem = BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrTot.doubleValue()), 2);
					// The discount is the item discount plus its share of the note discount plus
					// vlrRepRed, all taken from prepararVariaveis.
					BigDecimal valorDesconto = BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrDesc.doubleValue() + vlrDescTot.doubleValue() + vlrRepRed.doubleValue()), 2);

					// There is one C190 per item code for the whole period. Later items with the
					// same code only add to its total, and result counts only the new records.
					regC190Bean = locateRegC190(strCodItem);

					if (regC190Bean != null) {
						regC190Bean.setVlTotItem(regC190Bean.getVlTotItem().add(valorTotalItem).subtract(valorDesconto));						
					} else {
						regC190Bean = new queMRegC190Bean();
						regC190Bean.setReg("C190");
						regC190Bean.setCodMod(rs_queRegC190.getString("CODMODDOC"));
						regC190Bean.setDtRefIni(DATE_FORMAT.format(params.getDtInicial()));
						regC190Bean.setDtRefFim(DATE_FORMAT.format(params.getDtFinal()));
						regC190Bean.setCodItem(strCodItem);
						// The product and the participant are recorded only when a new C190 record
						// is created.
						dmEFD.guardarProduto(queItensNota.getBigDecimal("CODPROD"), regC190Bean.getCodItem(), fEmpresaUnificada);

						dmEFD.queDadosProd.setNamedParameter("CODPROD", queItensNota.getBigDecimal("CODPROD"));
						queDadosProd = new ResultSetDecorator(dmEFD.queDadosProd.executeQuery());
						queDadosProd.next();
						
						// A blank NCM falls back to the trimmed COD_NCM of the product.
						regC190Bean.setCodNcm(copy(queDadosProd.getString("NCM"), 1, 8));
						if ("".equals(regC190Bean.getCodNcm()))
							regC190Bean.setCodNcm(copy(queDadosProd.getString("COD_NCM").trim(), 1, 8));

						regC190Bean.setExIpi(dmEFD.getEX_IPI(queDadosProd.getLong("CODEXNCM_PRO"), queDadosProd.getLong("CODEXNCM_IPI")));
						regC190Bean.setVlTotItem(valorTotalItem.subtract(valorDesconto));
						regC190Bean.setChave(strCodItem);
						dmEFD.queMRegC190.add(regC190Bean);
						result++;
						dmEFD.guardarParceiro(rs_queRegC190.getBigDecimal("CODPARC"), fEmpresaUnificada);
					}
					
					gravaRegistroC191C195(rs_queRegC190, queItensNota, regC190Bean, valorTotalItem, valorDesconto, codCFO);
					gravaRegistroC198(rs_queRegC190.getBigDecimal("CODOBSPADRAO"), regC190Bean);
					gravaRegistroC199(rs_queRegC190, queItensNota, regC190Bean);
				}
			}
			
			return result;
		} finally {
			PersistenceHelper.closeResultSet(queItensNota);
			dmEFD.closeRegC190(rs_queRegC190);
			PersistenceHelper.closeResultSet(queTotItens);
			if (queDadosProd != null) {
				queDadosProd.close();
			}
		}
	}
	
	
	/**
	 * Adds the item to the C191 (PIS) and C195 (COFINS) records under its C190. Each register is
	 * skipped when it is not selected.
	 */
	private void gravaRegistroC191C195(ResultSet rs_queRegC190, ResultSet rs_queItensNota, queMRegC190Bean regC190,
			BigDecimal valorTotalItem, BigDecimal valorDesconto, BigDecimal codCFO) throws Exception {
		String strCFO = codCFO.toString();
		// A TIPPESSOA of "F" pads the document to 11 digits and any other value pads it to 14. For
		// example, "123" becomes "00000000123" for "F".
		String strCGC = rs_queRegC190.getString("TIPPESSOA").equals("F") ? StringUtils.padl(rs_queRegC190.getString("CGC_CPF").trim(), 11, '0') : StringUtils.padl(rs_queRegC190.getString("CGC_CPF").trim(), 14, '0');
		// CFOP iniciado em 3 ou 7 sem documento do participante: envia vazio
		if ((strCFO.startsWith("3") || (strCFO.startsWith("7"))) && (StringUtils.isEmpty(strCGC.replaceAll("0", "")))) {
			strCGC = "";
		}
		StringBuilder strCSTPis = new StringBuilder();
		MutableDouble dobValorPis = new MutableDouble(0);
		MutableDouble dobBasePis = new MutableDouble(0);
		MutableDouble dobAliquotaPPis = new MutableDouble(0);
		MutableDouble dobAliquotaVPis = new MutableDouble(0);

		StringBuilder strCSTCofins = new StringBuilder();
		MutableDouble dobValorCofins = new MutableDouble(0);
		MutableDouble dobBaseCofins = new MutableDouble(0);
		MutableDouble dobAliquotaPCofins = new MutableDouble(0);
		MutableDouble dobAliquotaVCofins = new MutableDouble(0);

		// The builders and mutable values are output parameters that this call fills with the CST,
		// base, rate and tax amount.
		dmEFD.getValoresPisCofins(rs_queRegC190.getBigDecimal("NUNOTA"), rs_queItensNota.getBigDecimal("SEQUENCIA"), rs_queRegC190.getString("ENTSAI"), rs_queRegC190.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", BigDecimal.ZERO);

		queMRegC191Bean regC191 = null;
		String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", rs_queRegC190.getBigDecimal("NUNota"), rs_queItensNota.getBigDecimal("SEQUENCIA"), rs_queRegC190.getString("ORIGEM"));
		String key = "";
		if (dmEFD.registroMarcado("C191")) {

			// Records are merged only when the C190 key, participant document, CST, CFOP and rate
			// all match. The rate is written as a double, so 1.65 gives a key like
			// "X#12345678000199#01#5102#1.65".
			key = makeKeyRegC191(regC190.getChave(), strCGC, strCSTPis, strCFO, dobAliquotaPPis);
			regC191 = dmEFD.queMRegC191Locate.get(key);

			if (regC191 != null) {
				// For TIPMOV "E" the item value is stored net of discount. Other movements keep
				// the gross value and the discount apart.
				if(rs_queRegC190.getString("TIPMOV").equals("E")) {
					regC191.setVlItem(regC191.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue() - valorDesconto.doubleValue())));
		    		regC191.setVlDesc(regC191.getVlItem());
				}else {
		    		regC191.setVlItem(regC191.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue())));
		    		regC191.setVlDesc(regC191.getVlDesc().add(BigDecimal.valueOf(valorDesconto.doubleValue())));
		    	}
		    	regC191.setVlBcPis(regC191.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
		    	regC191.setVlPis(regC191.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
				
			} else {
				regC191 = new queMRegC191Bean();
				regC191.setReg("C191");
				regC191.setCnpjCpfPart(strCGC);
				regC191.setCstPis(strCSTPis.toString());
				regC191.setCfop(strCFO);
				regC191.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
				regC191.setAliq_pisQuant("");
				if(rs_queRegC190.getString("TIPMOV").equals("E")) {
					regC191.setVlItem(BigDecimal.valueOf(valorTotalItem.doubleValue() - valorDesconto.doubleValue()));
					regC191.setVlDesc(regC191.getVlItem());
				}else {
					regC191.setVlItem(BigDecimal.valueOf(valorTotalItem.doubleValue()));
					regC191.setVlDesc(BigDecimal.valueOf(valorDesconto.doubleValue()));
				}
				regC191.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				regC191.setQuantBcPis("");
				regC191.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
				regC191.setCodCta(StringUtils.trim(rs_queItensNota.getString("CTACTB")));
				guardarContaContabil(rs_queItensNota.getString("CTACTB"), "C191", strMensagem);				
				// The message is cleared after the first account registration. If C191 created a
				// new record, the C195 call for the same item gets an empty message.
				strMensagem = "";
				regC191.setChave(regC190.getChave());
				
				// The Locate map finds the record to add to. The list keyed by the C190 key holds
				// the child records under their parent.
				dmEFD.queMRegC191Locate.put(key, regC191);
				
				List<queMRegC191Bean> regC191list = dmEFD.queMRegC191.get(regC191.getChave());
				if (regC191list == null) {
					regC191list = new ArrayList<>();
					dmEFD.queMRegC191.put(regC191.getChave(), regC191list);
				}
				regC191list.add(regC191);
			}
		}

		queMRegC195Bean regC195 = null;
		if (dmEFD.registroMarcado("C195")) {

			key = makeKeyRegC195(regC190.getChave(), strCGC, strCSTCofins, strCFO, dobAliquotaPCofins);
			regC195 = dmEFD.queMRegC195Locate.get(key);

			if (regC195 != null) {
				if(rs_queRegC190.getString("TIPMOV").equals("E")) {
					regC195.setVlItem(regC195.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue() - valorDesconto.doubleValue())));
		    		regC195.setVlDesc(regC195.getVlItem());
				}else {
		    		regC195.setVlItem(regC195.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue())));
		    		regC195.setVlDesc(regC195.getVlDesc().add(BigDecimal.valueOf(valorDesconto.doubleValue())));
		    	}
		    	regC195.setVlBcCofins(regC195.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
		    	regC195.setVlCofins(regC195.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
				
			} else {
				regC195 = new queMRegC195Bean();
				regC195.setReg("C195");
				regC195.setCnpjCpfPart(strCGC);
				regC195.setCstCofins(strCSTCofins.toString());
				regC195.setCfop(strCFO);
				regC195.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
				regC195.setAliqCofinsQuant("");
				if(rs_queRegC190.getString("TIPMOV").equals("E")) {
					regC195.setVlItem(BigDecimal.valueOf(valorTotalItem.doubleValue() - valorDesconto.doubleValue()));
					regC195.setVlDesc(regC195.getVlItem());
				}else {
					regC195.setVlItem(BigDecimal.valueOf(valorTotalItem.doubleValue()));
					regC195.setVlDesc(BigDecimal.valueOf(valorDesconto.doubleValue()));
				}
				regC195.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				regC195.setQuantBcCofins("");
				regC195.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
				regC195.setCodCta(StringUtils.trim(rs_queItensNota.getString("CTACTB")));
				strMensagem = "".equals(strMensagem) ? "" : strMensagem;
				guardarContaContabil(rs_queItensNota.getString("CTACTB"), "C195", strMensagem);
				regC195.setChave(regC190.getChave());
				
				dmEFD.queMRegC195Locate.put(key, regC195);
				
				List<queMRegC195Bean> regC195list = dmEFD.queMRegC195.get(regC195.getChave());
				if (regC195list == null) {
					regC195list = new ArrayList<>();
					dmEFD.queMRegC195.put(regC195.getChave(), regC195list);
				}
				regC195list.add(regC195);
			}
		} 
	}

	/**
	 * Builds the merge key for C195 from the same fields as C191, using the COFINS CST and rate.
	 */
	private String makeKeyRegC195(String chave, String strCGC, StringBuilder strCSTCofins, String strCFO, MutableDouble dobAliquotaPCofins) {
		return chave + '#' + strCGC  + '#' + strCSTCofins.toString() + '#' + strCFO + '#' + dobAliquotaPCofins.doubleValue();
	}


	private String makeKeyRegC191(String chave, String strCGC, StringBuilder strCSTPis, String strCFO, MutableDouble dobAliquotaPPis) {
		return chave + '#' + strCGC + '#' + strCSTPis.toString() + '#' + strCFO + '#' + dobAliquotaPPis.doubleValue();
	}


	private void gravaRegistroC198(BigDecimal codObs, queMRegC190Bean regC190Bean) throws Exception {
		
	}

	/**
	 * Builds C199 records from the import rows linked to this note item and groups them under the
	 * C190 key.
	 */
	private void gravaRegistroC199(ResultSet regC190, ResultSet queItensNotas, queMRegC190Bean regC190Bean) throws Exception {
		// Importação de PIS-COFINS
		if (!dmEFD.registroMarcado("C199")) {
			return;
		}

		ResultSet rs_queRegC120 = dmEFD.abreRegC120(regC190.getBigDecimal("NUNOTA"), queItensNotas.getBigDecimal("SEQUENCIA"));
		try {
			while (rs_queRegC120.next()) {
				
				BackgroundProcess.getInstance().isCanceledProcess();
				queMRegC199Bean regC199Bean = new queMRegC199Bean();
				regC199Bean.setReg("C199");
				regC199Bean.setCodDocImp(rs_queRegC120.getString("DOCIMP"));
				// The document number keeps only letters and digits, and null becomes empty. For
				// example, "DI-12/345" becomes "DI12345".
				regC199Bean.setNumDocImp(StringUtils.getNullAsEmpty(rs_queRegC120.getString("NRODOCUMENTO")).replaceAll("[^0-9a-zA-Z]", ""));
				regC199Bean.setVlrPisImp(rs_queRegC120.getBigDecimal("VLRPISIMP"));
				regC199Bean.setVlrCofinsImp(rs_queRegC120.getBigDecimal("VLRCOFINSIMP"));
				regC199Bean.setNumAcdraw(rs_queRegC120.getString("NUMACDRAW"));
				regC199Bean.setChave(regC190Bean.getChave());

				List<queMRegC199Bean> list = dmEFD.queMRegC199.get(regC199Bean.getChave());
				if (list == null) {
					list = new ArrayList<>();
					dmEFD.queMRegC199.put(regC199Bean.getChave(), list);
				}

				queMRegC199Bean regC199Existente = null;

				// An import row merges into an earlier one only when the document code, number and
				// drawback number match. Null is treated as empty here.
				for (queMRegC199Bean regC199 : list) {
					boolean mesmoCodDoc = StringUtils.getNullAsEmpty(regC199.getCodDocImp()).equals(StringUtils.getNullAsEmpty(regC199Bean.getCodDocImp()));
					boolean mesmoNumDoc = StringUtils.getNullAsEmpty(regC199.getNumDocImp()).equals(StringUtils.getNullAsEmpty(regC199Bean.getNumDocImp()));
					boolean mesmoAcdraw = StringUtils.getNullAsEmpty(regC199.getNumAcdraw()).equals(StringUtils.getNullAsEmpty(regC199Bean.getNumAcdraw()));

					if (mesmoCodDoc && mesmoNumDoc && mesmoAcdraw) {
						regC199Existente = regC199;
						break;
					}
				}

				if (regC199Existente == null) {
					list.add(regC199Bean);
				} else {
					// On a match the PIS and COFINS values are summed, with null counting as zero.
					// When nothing matches, the row is appended as a new C199.
					regC199Existente.setVlrPisImp(BigDecimalUtil.getValueOrZero(regC199Existente.getVlrPisImp()).add(BigDecimalUtil.getValueOrZero(regC199Bean.getVlrPisImp())));
					regC199Existente.setVlrCofinsImp(BigDecimalUtil.getValueOrZero(regC199Existente.getVlrCofinsImp()).add(BigDecimalUtil.getValueOrZero(regC199Bean.getVlrCofinsImp())));
				}
			}
		} finally {
			dmEFD.closeRegC120(rs_queRegC120);
		}
	}



}
