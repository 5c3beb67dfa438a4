package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegM410Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegM810Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queItensECFBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC491Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC495Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC499Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC500Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;

public class EfdPisCofinsFileService {	
	/**
	 * Day, month and four-digit year with no separators, always eight characters.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	private EfdPisConfinsBean fparams = null;
	private DynamicVO empSendoGerada = null;
	private EntityFacade entityFacade;
	private LivDEFD dmEFD = null;	
	private EstdNum dmNumeracao = null;
	private EstBibService estBib = null;
	private BasDTSIService dmTSI = null;
	private ResultSet rs_queReg0000 = null;
	private BigDecimal fEmpresaUnificada;
	
	private boolean booconfirmouDescontoGrandeCarga = false;
	
	/**
	 * Process data for one item, used to build C499 and to report its errors.
	 */
	private class DadosProcesso {
		BigDecimal nunota = BigDecimal.ZERO;
		BigDecimal sequencia = BigDecimal.ZERO;
		BigDecimal nuProcesso = BigDecimal.ZERO;
		BigDecimal seqProcesso = BigDecimal.ZERO;
		BigDecimal codParceiro = BigDecimal.ZERO;
		BigDecimal codEmp = BigDecimal.ZERO;
		BigDecimal indOrigProcesso;
		String origem = "";
		String numProcesso = "";
		String chave = "";
		Timestamp dtOperacao;
		BigDecimal valor;
	}
		
	/**
	 * Groups ECF items into C491 (PIS) and C495 (COFINS) lines keyed by model, product, CST, CFOP
	 * and rate. Repeated keys add up their values.
	 */
	private void gravaRegistroC491C495(queItensECFBean bean_queItensECF, ResultSet rs_queECF, BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
		
		 
		StringBuilder strCSTPis = new StringBuilder();
		MutableDouble dobValorPis = new MutableDouble(0.0);					
		MutableDouble dobBasePis = new MutableDouble(0.0);
		MutableDouble dobAliquotaPPis = new MutableDouble(0.0);
		MutableDouble dobAliquotaVPis = new MutableDouble(0.0);
		StringBuilder strCSTCofins = new StringBuilder();
		MutableDouble dobValorCofins = new MutableDouble(0.0);
		MutableDouble dobBaseCofins = new MutableDouble(0.0);
		MutableDouble dobAliquotaPCofins = new MutableDouble(0.0);
		MutableDouble dobAliquotaVCofins = new MutableDouble(0.0);
		
		BigDecimal strCFO = BigDecimal.ZERO;
		
		String strMensagem = "";
		
		if (dmEFD.registroMarcado("C491") || dmEFD.registroMarcado("C495")) {			
			// Fills the mutable out-parameters. When neither register is enabled they keep empty
			// CSTs and zero values, and the CFOP stays zero.
			dmEFD.getValoresPisCofins(bean_queItensECF.getNUNOTA(),bean_queItensECF.getSEQUENCIA(),"S","V", strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "",BigDecimal.ZERO);
			
			strCFO = dmEFD.getCodCFO(bean_queItensECF, bean_queItensECF.getNUNOTA(), rs_queECF.getString("ENTSAI"), bean_queItensECF.getTIPMOV());
		

			
			strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.",bean_queItensECF.getNUNOTA(), bean_queItensECF.getSEQUENCIA(), "Z");
			
				
		}

		String key="";
		
		if (dmEFD.registroMarcado("C491")) {
			
			key = makeKeyRegC491_C495(rs_queECF.getString("MODDOC"), bean_queItensECF.getCODPROD().toString(), strCSTPis, strCFO, dobAliquotaPPis);
	
			queMRegC491Bean RegC491 = (queMRegC491Bean) dmEFD.queMRegC491Locate.get(key);
			if (RegC491 != null) {
				// An existing aggregate only accumulates item value, base and tax. CST, CFOP, rate
				// and account stay as set by the first item with this key.
				RegC491.setVlItem(RegC491.getVlItem().add(bean_queItensECF.getVLRCONTABIL_CALC()));
				RegC491.setVlBcPis(RegC491.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
				RegC491.setVlPis(RegC491.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));		
		
			} else {
				RegC491 = new queMRegC491Bean();
				RegC491.setReg("C491");
				RegC491.setCstPis(strCSTPis.toString());
				RegC491.setCfop(strCFO.toString());
				RegC491.setCodItem(bean_queItensECF.getCODPROD().toString());
				
				// The product is registered only when an aggregate is first created.
				dmEFD.guardarProduto(bean_queItensECF.getCODPROD(), "", fEmpresaUnificada);
				
				RegC491.setVlItem(bean_queItensECF.getVLRCONTABIL_CALC());	
				RegC491.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				RegC491.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
								
				RegC491.setQuantBcPis("");
				RegC491.setAliqPisQuant("");
				
				RegC491.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
				RegC491.setCodCta(bean_queItensECF.getCTACTB());
				
				guardarContaContabil(bean_queItensECF.getCTACTB(), "C491", strMensagem);
				strMensagem = "";		 
				
				
				// The chave is only the document model. It groups aggregates for output, while the
				// locate map keyed by the full key prevents duplicates.
				RegC491.setChave(rs_queECF.getString("MODDOC"));
				
				dmEFD.queMRegC491Locate.put(key, RegC491);
				
					
				// The key is reused to mean the model, so each model's list gets each new
				// aggregate once, in first-seen order.
				key = RegC491.getChave();
					
				List<queMRegC491Bean> list = dmEFD.queMRegC491.get(key);
				if (list == null) {
					list = new ArrayList<queMRegC491Bean>();
					dmEFD.queMRegC491.put(key, list);
				}
				list.add(RegC491);
			}
			// M410 is fed once per item, not once per C491 aggregate, so its totals include items
			// merged into an existing C491 line.
			if (rs_queReg0000.getInt("INDESCRIT") == 1) {			
				gravaRegistroM410(strCSTPis.toString(), "Z", bean_queItensECF.getNUNOTA(),
						          bean_queItensECF.getSEQUENCIA(), bean_queItensECF.getCODPROD(),
						          bean_queItensECF.getCODTIPOPER(), bean_queItensECF.getNATEFDCONTM410M810(),
						          bean_queItensECF.getNATEFDCONTM410M810_TOP(), bean_queItensECF.getVLRCONTABIL_CALC(), params);
			}
		}
		
		
		if (dmEFD.registroMarcado("C495")) {					
			
			key = makeKeyRegC491_C495(rs_queECF.getString("MODDOC"), bean_queItensECF.getCODPROD().toString(), strCSTCofins, strCFO, dobAliquotaPCofins);

			queMRegC495Bean RegC495 = (queMRegC495Bean) dmEFD.queMRegC495Locate.get(key);
			if (RegC495 != null) {
				RegC495.setVlItem(RegC495.getVlItem().add(bean_queItensECF.getVLRCONTABIL_CALC()));
				RegC495.setVlBcCofins(RegC495.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
				RegC495.setVlCofins(RegC495.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
	
			} else {
				RegC495 = new queMRegC495Bean();
				RegC495.setReg("C495");
				RegC495.setCstCofins(strCSTCofins.toString());
				RegC495.setCfop(strCFO.toString());
				RegC495.setCodItem(bean_queItensECF.getCODPROD().toString());
				
				dmEFD.guardarProduto(bean_queItensECF.getCODPROD(), "", fEmpresaUnificada);
				
				RegC495.setVlItem(bean_queItensECF.getVLRCONTABIL_CALC());	
				RegC495.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				RegC495.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
								
				RegC495.setQuantBcCofins("");
				RegC495.setAliqCofinsQuant("");
				
				RegC495.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
				RegC495.setCodCta(bean_queItensECF.getCTACTB());
				
				guardarContaContabil(bean_queItensECF.getCTACTB(), "C495", "".equals("") ? "" : strMensagem);				
				
				RegC495.setChave(rs_queECF.getString("MODDOC"));
	
				dmEFD.queMRegC495Locate.put(key, RegC495);
				
				key = RegC495.getChave();
		
				List<queMRegC495Bean> list = dmEFD.queMRegC495.get(key);
				if (list == null) {
					list = new ArrayList<queMRegC495Bean>();
					dmEFD.queMRegC495.put(key, list);
				}
				list.add(RegC495);
			}

			// M810 is likewise fed once per item, whether or not the item opened a new C495 line.
			if (rs_queReg0000.getInt("INDESCRIT") == 1) {			
				gravaRegistroM810(strCSTCofins.toString(), "Z", bean_queItensECF.getNUNOTA(),
						          bean_queItensECF.getSEQUENCIA(), bean_queItensECF.getCODPROD(),
						          bean_queItensECF.getCODTIPOPER(), bean_queItensECF.getNATEFDCONTM410M810(),
						          bean_queItensECF.getNATEFDCONTM410M810_TOP(), bean_queItensECF.getVLRCONTABIL_CALC(), params);
			}
		}
		

	}
	
	/**
	 * Key for C491/C495 aggregation. For example, model "2D", product 123, CST "01", CFOP 5102 and
	 * rate 1.65 give "2D#123#01#5102#1.65". The rate is written in double form, so a zero rate
	 * appears as "0.0".
	 */
	private String makeKeyRegC491_C495(String MODDOC, String CODPROD, StringBuilder strCSTPis, BigDecimal strCFO, MutableDouble dobAliquotaPPis) {		
		return MODDOC + '#' + CODPROD + '#' + strCSTPis.toString() + '#' + strCFO.toString() + '#' + dobAliquotaPPis.doubleValue();
	}
	
	private void gravaRegistroM410(String cstPis, String origem, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd, BigDecimal codTipOper, BigDecimal natRecPro, BigDecimal natRecTop, BigDecimal vlRec, EfdPisConfinsBean params) throws Exception {

		if (!dmEFD.registroMarcado("M410")) {
			return;
		}

		// Only CSTs 04 to 09 produce M410 entries. Any other CST is ignored here.
		if (Arrays.asList("04", "05", "06", "07", "08", "09").contains(cstPis)) {
			BigDecimal natRec = null;
			String strProdutoOuTop = null;
			BigDecimal codProdutoOuTop = null;
			
			// The operation type's nature takes precedence. The product's nature is used only when
			// the TOP value is null or zero.
			if( BigDecimalUtil.getValueOrZero(natRecTop).compareTo(BigDecimal.ZERO) == 0 ) {
				natRec = natRecPro;
				strProdutoOuTop = "no produto";
				codProdutoOuTop = codProd;
			} else {
				natRec = natRecTop;
				strProdutoOuTop = "na TOP";
				codProdutoOuTop = codTipOper;
			}

			// A nature outside 1 to 999 is logged as an error but still reported, under nature 0.
			// Its value is summed into the "000" entry for that CST.
			if (natRec.compareTo(BigDecimal.ONE) < 0 || natRec.compareTo(BigDecimal.valueOf(999)) > 0) {
				gravarErro(params, nuNota, sequencia,  "",  "M410", String.format("Para o M410, o código da natureza (%s) cadastrado %s (%s) está fora do intervalo de 1 a 999.", natRec, strProdutoOuTop, codProdutoOuTop));

				natRec = BigDecimal.ZERO;
			}

			String strNatRec = StringUtils.padl(natRec, 3, '0');
			// One entry per CST and nature, for example "04-005". The list keyed by CST alone
			// keeps the entries of each CST in creation order.
			String key = cstPis.toString() + "-" + strNatRec;

			cliMRegM410Bean regM410 = (cliMRegM410Bean) dmEFD.cliMRegM410.get(key);
			if (regM410 != null) {
				regM410.setVlRec(regM410.getVlRec().add(vlRec));
			} else {
				regM410 = new cliMRegM410Bean();
				regM410.setReg("M410");

				regM410.setCstPis(cstPis);
				regM410.setNatRec(strNatRec);
				regM410.setVlRec(vlRec);

				regM410.setCodCta("");
				regM410.setDescCompl("");

				dmEFD.cliMRegM410.put(key, regM410);

				List<cliMRegM410Bean> list = (List<cliMRegM410Bean>) dmEFD.cliMRegM410List.get(cstPis);
	
				if (list == null) {
					list = new ArrayList<cliMRegM410Bean>();
					dmEFD.cliMRegM410List.put(cstPis, list);
				}
				list.add(regM410);
			}
		}
	}

	private void gravaRegistroM810(String cstCofins, String origem, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd, BigDecimal codTipOper, BigDecimal natRecPro, BigDecimal natRecTop, BigDecimal vlRec, EfdPisConfinsBean params) throws Exception {

		if (!dmEFD.registroMarcado("M810")) {
			return;
		}

		// Same rules as M410: only CSTs 04 to 09, TOP nature before product nature, and
		// out-of-range natures logged and reported as "000".
		if (Arrays.asList("04", "05", "06", "07", "08", "09").contains(cstCofins)) {
			BigDecimal natRec = null;
			String strProdutoOuTop = null;
			BigDecimal codProdutoOuTop = null;
			if( BigDecimalUtil.getValueOrZero(natRecTop).compareTo(BigDecimal.ZERO) == 0 ) {
				natRec = natRecPro;
				strProdutoOuTop = "no produto";
				codProdutoOuTop = codProd;
			} else {
				natRec = natRecTop;
				strProdutoOuTop = "na TOP";
				codProdutoOuTop = codTipOper;
			}
			

			if (natRec.compareTo(BigDecimal.ONE) < 0 || natRec.compareTo(BigDecimal.valueOf(999)) > 0) {
				gravarErro(params, nuNota, sequencia,  "",  "M810", String.format("Para o M810, o código da natureza (%s) cadastrado %s (%s) está fora do intervalo de 1 a 999.", natRec, strProdutoOuTop, codProdutoOuTop));

				natRec = BigDecimal.ZERO;
			}

			String strNatRec = StringUtils.padl(natRec, 3, '0');
			String key = cstCofins.toString() + "-" + strNatRec;

			cliMRegM810Bean regM810 = (cliMRegM810Bean) dmEFD.cliMRegM810.get(key);
			if (regM810 != null) {
				regM810.setVlRec(regM810.getVlRec().add(vlRec));
			} else {
				regM810 = new cliMRegM810Bean();
				regM810.setReg("M810");

				regM810.setCstCofins(cstCofins);
				regM810.setNatRec(strNatRec);
				regM810.setVlRec(vlRec);

				regM810.setCodCta("");
				regM810.setDescCompl("");

				dmEFD.cliMRegM810.put(key, regM810);

				List<cliMRegM810Bean> list = (List<cliMRegM810Bean>) dmEFD.cliMRegM810List.get(cstCofins);
				if (list == null) {
					list = new ArrayList<cliMRegM810Bean>();
					dmEFD.cliMRegM810List.put(cstCofins, list);
				}
				list.add(regM810);
			}
		}
	}

	private void gravaRegistroC499(DadosProcesso dadosProc, String modDoc) throws Exception {
		
		String key = modDoc + "-" + dadosProc.nuProcesso;
		queMRegC499Bean regC499 = (queMRegC499Bean)dmEFD.queMRegC499Locate.get(key);
		// C499 is written at most once per model and process. It needs a positive process number,
		// a non-empty process text and no earlier entry for this key.
		if(dmEFD.registroMarcado("C499") && dadosProc.nuProcesso.intValue() > 0 && !StringUtils.isEmpty(dadosProc.numProcesso) && regC499 == null) {
			if(dadosProc.indOrigProcesso != null && dadosProc.indOrigProcesso.intValue() == 1 ) {
				regC499 = new queMRegC499Bean();
				regC499.setReg("C499");
				regC499.setNumProc(dadosProc.numProcesso);
				regC499.setIndProc(dadosProc.indOrigProcesso == null?"":dadosProc.indOrigProcesso.toString());
				regC499.setChave(modDoc);
				regC499.setNuProcesso(dadosProc.nuProcesso);
				
				dmEFD.guardarProcessoPorEmpresa(dadosProc.nuProcesso, dadosProc.seqProcesso, dadosProc.indOrigProcesso, dadosProc.codEmp);
				
				dmEFD.queMRegC499Locate.put(key, regC499);
				List<queMRegC499Bean> list = (List<queMRegC499Bean>) dmEFD.queMRegC499.get(modDoc);
		
				if (list == null) {
					list = new ArrayList<queMRegC499Bean>();
					dmEFD.queMRegC499.put(modDoc, list);
				}
				list.add(regC499);
			}else {
				String msg = ". Esse processo '" + dadosProc.nuProcesso + "' não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'.";
				gravarErro(fparams, dadosProc.nunota, dadosProc.sequencia, dadosProc.origem, "C499", msg);
			}
		}
	}
	
	/**
	 * Returns the number of C500 records read for this establishment, or 0 when C500 is not
	 * enabled.
	 */
	private int gravaRegistroC500(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("C500")) {
			return 0;
		}
		// The per-establishment collections are emptied before reading, so records from the
		// previous establishment are not written again. When C500 is not enabled, they are left
		// untouched.
		dmEFD.queMRegC500.clear();
		dmEFD.queMRegC501.clear();
		dmEFD.queMRegC501Locate.clear();
		
		dmEFD.queMRegC505.clear();
		dmEFD.queMRegC505Locate.clear();
		
		dmEFD.queMRegC509.clear();

		ResultSet regC500Rs = null;
		int result = 0;

		regC500Rs = dmEFD.abreRegC500(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), "C501", params.getNuNota(), empSendoGerada.asString("TIPCTACTBEFD"));

		try {
			while (regC500Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				// This flag is stored in a field and holds only the current document's value. It
				// is set before gravaRegistroC501C505 runs for that document.
				this.booconfirmouDescontoGrandeCarga = estBib.getFUsaDescGrdCar() && dmNumeracao.confirmouDescontoGrandeCarga(regC500Rs.getInt("NUNOTA"));

				queMRegC500Bean regC500 = new queMRegC500Bean();
				regC500.setReg("C500");
				regC500.setCodMod(dmTSI.getCodModDocGov(regC500Rs.getBigDecimal("CODMODDOC")));
				// Only entry "E" maps to "0". Exit and any other value, including null, map to
				// "1".
				regC500.setCodPart(dmTSI.getCodPart(regC500Rs.getString("ORIGEM"), regC500Rs.getString("EMPPARC"), "E".equals(regC500Rs.getString("ENTSAI")) ? "0" : "1", regC500.getCodMod(), regC500Rs.getBigDecimal("CODPARC")));

				// A non-empty participant code must be numeric, or the BigDecimal constructor
				// throws and the read stops.
				if (!"".equals(regC500.getCodPart())) {
					dmEFD.guardarParceiro(new BigDecimal(regC500.getCodPart()), fEmpresaUnificada);
				}

				// A null series is passed as "0" here, but the SER field below uses an empty
				// string.
				regC500.setCodSit(this.dmTSI.getCodSit(regC500.getCodMod(), regC500Rs.getString("SERIENOTA") == null ? "0" : regC500Rs.getString("SERIENOTA"), regC500Rs.getString("ORIGEM"), regC500Rs.getString("STATUSNFE"), regC500Rs.getString("COMPLEMENTO"), regC500Rs.getBigDecimal("CODCFO"), StringUtils.getEmptyAsNull(regC500Rs.getString("DTENTSAIINFO")) != null, false));
				
				regC500.setSer(org.apache.commons.lang.StringUtils.defaultString(regC500Rs.getString("SERIENOTA")));
				regC500.setSub("");
				regC500.setNumDoc(StringUtils.stringZero(regC500Rs.getLong("NUMNOTA"), 9));
				Timestamp date = regC500Rs.getTimestamp("DTDOC");
				regC500.setDtDoc(date != null ? DATE_FORMAT.format(date) : "");
				date = regC500Rs.getTimestamp("DHMOV");
				regC500.setDtEnt(date != null ? DATE_FORMAT.format(date) : "");
				regC500.setVlDoc(regC500Rs.getBigDecimal("VLRNOTA"));
				// Only PIS and COFINS are rounded to 2 places. Document value and ICMS are taken
				// as read.
				regC500.setVlPis(BigDecimalUtil.getRounded(regC500Rs.getBigDecimal("VLRPIS"), 2));
				regC500.setVlCofins(BigDecimalUtil.getRounded(regC500Rs.getBigDecimal("VLRCOFINS"), 2));
				regC500.setVlIcms(regC500Rs.getBigDecimal("VLRICMS"));
				regC500.setCodInf("");

				BigDecimal codObsPadrao = regC500Rs.getBigDecimal("CODOBSPADRAO");
				if (codObsPadrao.intValue() != 0) {
					DynamicVO dadosObsVo = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", codObsPadrao);

					// The observation is referenced, and registered for 0450, only when its
					// GERAREFD is "I".
					if ("I".equals(dadosObsVo.asString("GERAREFD"))) {
						regC500.setCodInf(org.apache.commons.lang.StringUtils.defaultString(regC500Rs.getString("CODOBSPADRAO")));
						dmEFD.guardarInf0450(codObsPadrao, fEmpresaUnificada);
					}
				}

				// NUNOTA serves as the chave that links this C500 to its child records.
				regC500.setChave(regC500Rs.getBigDecimal("NUNOTA"));

				dmEFD.queMRegC500.add(regC500);

				// The count covers C500 records only, not their children.
				result++;

				gravaRegistroC501C505(regC500Rs, regC500);
				gravaRegistroC509(codObsPadrao);
			}
		} finally {
			// Runs even when a row fails or the loop stops early, so the result set is always
			// released.
			dmEFD.closeRegC500(regC500Rs);
		}

		return result;
	}
	
}
