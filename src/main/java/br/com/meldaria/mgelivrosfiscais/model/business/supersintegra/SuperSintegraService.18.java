package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.CidadeVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// This file shows one part of the SuperSintegraService class. This part builds the
// register lines for the invoice headers (A020), their sub-registers (A025, A035,
// A050, A200) and the observation and cfps lookups they depend on.
// Members used here but declared elsewhere in the class:
//   private void gravaRegistroA055(SuperSintegraBean params, ResultSet rsRegA050, QueMRegA050Bean mRegA050, ResultSet resultSetRegA020) throws Exception
//   private void gravaRegistroA035(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception
//   private void gravaRegistroA025(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception
//   private void gravaRegistro0400(Map<Long, QueMReg0400Bean> queMReg0400, Long codNat) throws Exception
//   private void guardaParceiro(int codParc)
//   private void insereLinhaSupSin(String strLinha)
//   private void insereLinhaBloco0(String strLinha)
//   private CidadeVO getCidadeVO(BigDecimal codCid)
public class SuperSintegraService {

	private EntityFacade entityFacade;
	private EstBibService estBibService = null;
	private EstdNum dmNUmeracao = null;

	private NativeSql queRegA200;
	private NativeSql queTotItensServico;
	private NativeSql queTotDescItens;
	private NativeSql queCabTop;
	private NativeSql queFinTop;
	private NativeSql queValorMercadoria;

	private boolean fbooConfirmouDescontoGrandeCarga;
	
	private int qtdRegA050 = 0;
	private int qtdRegA200 = 0;

	private String defaultQueCabTop;

	private ResultSet rsReg0000;
	private Map<BigDecimal, QueMReg0450Bean> cliInf0450 = null;
	private List<QueMReg0450Bean> queMReg0450 = null;
	
	private Map<BigDecimal,BigDecimal> lisFinTop = null; 

	/**
	 * A zero code yields an empty field. Each other code is resolved once, cached in cliInf0450,
	 * and appended once to queMReg0450, so both must be initialized first. CODREFINFCOMPL is
	 * preferred; otherwise the numeric code is used.
	 */
	private String getCodigoDaObservacao(BigDecimal codObs) throws Exception {
		if (codObs.compareTo(BigDecimal.ZERO) == 0)
			return "";
		
		if (cliInf0450.containsKey(codObs)) {
			QueMReg0450Bean reg0450 = cliInf0450.get(codObs);

			return reg0450.getCod_Inf_Obs();
		} else {
			DynamicVO queDadosObsVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", codObs);

			QueMReg0450Bean reg0450 = new QueMReg0450Bean();
			reg0450.setReg("0450");

			if (!"".equals(StringUtils.getNullAsEmpty(queDadosObsVO.asString("CODREFINFCOMPL")).trim())) {
				reg0450.setCod_Inf_Obs(queDadosObsVO.asString("CODREFINFCOMPL").trim());
			} else {
				reg0450.setCod_Inf_Obs(codObs.toString());
			}

			// Line feeds become spaces and carriage returns are dropped, so the text stays on one
			// output line.
			reg0450.setTxt(StringUtils.replaceString(StringUtils.replaceString(queDadosObsVO.asString("OBSERVACAO").trim(), "\n", " "), "\r", ""));
			cliInf0450.put(codObs, reg0450);
			queMReg0450.add(reg0450);

			return reg0450.getCod_Inf_Obs();
		}
	}

	/**
	 * Uses do/while, so the caller must already have moved resultSetRegA020 onto its first row.
	 * Returns the number of A020 lines written; sub-register lines are counted in their own
	 * fields.
	 */
	private int gravaRegistroA020(SuperSintegraBean params, Map<Long, QueMReg0400Bean> queMReg0400, ResultSet resultSetRegA020) throws Exception {
		int result = 0;
		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegA020Bean mRegA020Bean = null;

			boolean isNotaCancelada = false;
			
			// Set per note before gravaRegistroA200 runs, because the A200 item values depend on
			// this flag.
			fbooConfirmouDescontoGrandeCarga = estBibService.getFUsaDescGrdCar()
					&& dmNUmeracao.confirmouDescontoGrandeCarga(resultSetRegA020.getInt("NUNOTA"));

			// A note counts as canceled when ORIGEM is "C" or NUNOTA is negative.
			if ("C".equals(resultSetRegA020.getString("ORIGEM")) 
			|| /** NUNOTA negativo tambem identifica nota cancelada */
			(resultSetRegA020.getInt("NUNOTA")<0)) {
				isNotaCancelada = true;
			}

			mRegA020Bean = new QueMRegA020Bean();
			mRegA020Bean.setReg("A020");
			mRegA020Bean.setChave(resultSetRegA020.getBigDecimal("NUNOTA"));
			// On entries, the emitter indicator is "1" unless BASENUMERACAO is "V" or "D",
			// compared case-insensitively. Exits are always operation "1", emitter "0".
			if ("E".equals(resultSetRegA020.getString("ENTSAI"))) {
				mRegA020Bean.setInd_Oper("0");
				if (!"V".equalsIgnoreCase(resultSetRegA020.getString("BASENUMERACAO")) && !"D".equalsIgnoreCase(resultSetRegA020.getString("BASENUMERACAO"))) {
					mRegA020Bean.setInd_Emit("1");
				} else {
					mRegA020Bean.setInd_Emit("0");
				}
			} else {
				mRegA020Bean.setInd_Oper("1");
				mRegA020Bean.setInd_Emit("0");
			}
			mRegA020Bean.setCod_Mod(StringUtils.padl(resultSetRegA020.getString("CODMODDOCISS"), 2, '0'));
			// Canceled notes carry no participant, and their partner is not stored.
			if (isNotaCancelada) {
				mRegA020Bean.setCod_Part("");
			} else {
				mRegA020Bean.setCod_Part(BasDTSIService.formatCodpart(resultSetRegA020.getBigDecimal("CODPARC")));
				guardaParceiro(resultSetRegA020.getInt("CODPARC"));				
			}
			mRegA020Bean.setCod_Nat(resultSetRegA020.getLong("CODTIPOPER"));
			// The nature is registered in 0400 for every note, canceled ones included.
			gravaRegistro0400(queMReg0400, mRegA020Bean.getCod_Nat());
			mRegA020Bean.setSer(resultSetRegA020.getString("SERIENOTA"));
			/** sub-serie mantida em branco. */
			mRegA020Bean.setSub("");
			mRegA020Bean.setNum_Doc(resultSetRegA020.getLong("NUMNOTA"));
			
			if(isNotaCancelada) {
				mRegA020Bean.setCod_Sit("02");	
			} else {
				mRegA020Bean.setCod_Sit("00");
			}
			
			mRegA020Bean.setDt_Doc(StringUtils.formatTimestamp(resultSetRegA020.getTimestamp("DTDOC"), "ddMMyyyy"));

			// When the header has no CFPS, canceled notes and ORIGEM "E" take it from
			// getCodCfpsCabTop, and ORIGEM "F" from getCodCfpsFinTop. Any other origin stays 0 and
			// is written as "0000".
			int codCfps = 0;
			if (resultSetRegA020.getInt("CODCFPS") == 0) {
				if (isNotaCancelada || "E".equals(resultSetRegA020.getString("ORIGEM"))) {
					codCfps = getCodCfpsCabTop(resultSetRegA020.getBigDecimal("NUNOTA"), isNotaCancelada);
				} else if ("F".equals(resultSetRegA020.getString("ORIGEM"))) {
					codCfps = getCodCfpsFinTop(resultSetRegA020.getBigDecimal("NUNOTA"));
				}
			} else {
				codCfps = resultSetRegA020.getInt("CODCFPS");
			}
			mRegA020Bean.setCfps(StringUtils.stringZero(codCfps, 4, false));
			CidadeVO queTSICid = getCidadeVO(resultSetRegA020.getBigDecimal("CODCIDEXECSERV"));
			mRegA020Bean.setCod_Mun_Serv(StringUtils.stringZero(queTSICid.getCODMUNFIS(), 7, false));
			// Vl_Doc adds the merchandise VLRCTB when that query returns a row, for example 100.00
			// + 30.00 = 130.00. Vl_Serv below keeps only the header VLRCTB.
			queValorMercadoria.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
			ResultSet rsValorMercadoria = new ResultSetDecorator(queValorMercadoria.executeQuery());
			if(rsValorMercadoria.next()) {
				mRegA020Bean.setVl_Doc(resultSetRegA020.getBigDecimal("VLRCTB").add(rsValorMercadoria.getBigDecimal("VLRCTB")));	
			}else {
				mRegA020Bean.setVl_Doc(resultSetRegA020.getBigDecimal("VLRCTB"));
			}
			PersistenceHelper.closeResultSet(rsValorMercadoria);			

			if ("1".equals(resultSetRegA020.getString("SUBTIPOVENDA"))) {
				mRegA020Bean.setInd_Pgto("0");
			} else {
				mRegA020Bean.setInd_Pgto("1");
			}
			
			mRegA020Bean.setVl_Sub_Tot(resultSetRegA020.getBigDecimal("VLRSUB"));
			
			// Vl_Desc adds the item discount total to the service discount when the query returns
			// a row.
			queTotDescItens.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
			ResultSet rsTotDescItens = new ResultSetDecorator(queTotDescItens.executeQuery());
			if(rsTotDescItens.next()) {
				mRegA020Bean.setVl_Desc(resultSetRegA020.getBigDecimal("VLRDESCSERV").add(rsTotDescItens.getBigDecimal("VLRDESC")));
			}else {
				mRegA020Bean.setVl_Desc(resultSetRegA020.getBigDecimal("VLRDESCSERV"));
			}
			PersistenceHelper.closeResultSet(rsTotDescItens);
			
			mRegA020Bean.setVl_Serv(resultSetRegA020.getBigDecimal("VLRCTB"));
			mRegA020Bean.setVl_Mat_Prop(resultSetRegA020.getBigDecimal("VLRMAT"));
			mRegA020Bean.setVl_Mat_Terc(resultSetRegA020.getBigDecimal("VLRMATTERC"));
			mRegA020Bean.setVl_Da(BigDecimal.ZERO);
			
			mRegA020Bean.setVl_Bc_Issqn(resultSetRegA020.getBigDecimal("BASEISS"));
			mRegA020Bean.setVl_Issqn(resultSetRegA020.getBigDecimal("VLRISS"));
			mRegA020Bean.setVl_Bc_Issqn_Rt(resultSetRegA020.getBigDecimal("BASEISSRETIDO"));
			mRegA020Bean.setVl_Issqn_Rt(resultSetRegA020.getBigDecimal("VLRISSRETIDO"));
			mRegA020Bean.setCod_Inf_Obs(getCodigoDaObservacao(resultSetRegA020.getBigDecimal("CODOBSPADRAO")));

			result++;
			insereLinhaTxt(mRegA020Bean, mRegA020Bean.getReg());

			// Canceled notes get only the A020 line, with no A025, A035, A050 or A200.
			if ((!"C".equals(resultSetRegA020.getString("ORIGEM"))) && (resultSetRegA020.getInt("NUNOTA") > 0)) {
				gravaRegistroA025(params, resultSetRegA020);
				gravaRegistroA035(params, resultSetRegA020);
				gravaRegistroA050(params, resultSetRegA020);
				gravaRegistroA200(params, resultSetRegA020);
			}
		} while (resultSetRegA020.next());
		return result;
	}

	/**
	 * A zero nuFin returns 0 without querying. Only values that were found are cached, in a map
	 * created on first use.
	 */
	private int getCodCfpsFinTop(BigDecimal nuFin) throws Exception {
		int result = 0;
		if (nuFin.intValue() == 0)
			return 0;
		if (lisFinTop != null && lisFinTop.containsKey(nuFin)) {
			result =  lisFinTop.get(nuFin).intValue();
		} else {
			ResultSet rsFinTop;
			queFinTop.setNamedParameter("NUFIN", nuFin);
			rsFinTop = queFinTop.executeQuery();
			try {
				if (rsFinTop.next()) {
					result = rsFinTop.getInt("CODCFPS");
					if (lisFinTop == null) {
						lisFinTop = new HashMap<BigDecimal,BigDecimal>();
					}
					lisFinTop.put(nuFin, rsFinTop.getBigDecimal("CODCFPS"));
				}
			} finally {
				PersistenceHelper.closeResultSet(rsFinTop);
			}
		}
		return result;
	}
	
	private Map<BigDecimal,BigDecimal> lisCabTop = null; 

	private int getCodCfpsCabTop(BigDecimal nuNota, boolean isNotaCancelada) throws Exception {
		int result = 0;
		if (nuNota.intValue()==0) return 0; 
		// The cache is keyed by nuNota alone, whatever the canceled flag. Only lookups that found
		// a row are cached, so misses query again.
		if ((lisCabTop != null) && (lisCabTop.containsKey(nuNota))) { 
			result =  lisCabTop.get(nuNota).intValue();
		} else {
			ResultSet rsCabTop;
			queCabTop.resetSqlBuf();
			// For a canceled note, the text "TGFCAB CAB" in defaultQueCabTop is swapped for
			// TGFCAB_EXC. The query must keep that exact alias for the swap to apply. The buffer
			// is reset first so the SQL does not accumulate across calls.
			queCabTop.appendSql(isNotaCancelada ? defaultQueCabTop.replace("TGFCAB CAB","TGFCAB_EXC CAB"): defaultQueCabTop);
			queCabTop.setNamedParameter("NUNOTA", nuNota);
			rsCabTop = queCabTop.executeQuery();
			try {
				if (rsCabTop.next()) {
					result = rsCabTop.getInt("CODCFPS");
					if (lisCabTop == null) {
						lisCabTop = new HashMap<BigDecimal,BigDecimal>();
					}
					lisCabTop.put(nuNota, rsCabTop.getBigDecimal("CODCFPS"));
				}
			} finally {
				PersistenceHelper.closeResultSet(rsCabTop);
			} 
		}
		return result;
	}

	/**
	 * A null list writes nothing and returns 0.
	 */
	private int geraRegistroComum(String reg, List<?> list) throws Exception {
		int result = 0;
		if (list != null) {
			for (Object obj : list) {
				BackgroundProcess.getInstance().isCanceledProcess();
				result++;
				insereLinhaTxt(obj, reg);
			}
		}
		return result;
	}

	/**
	 * Writes only the values, in the map's own iteration order.
	 */
	private int geraRegistroComum(String reg, Map<?, ?> map) throws Exception {
		int result = 0;
		if (map != null) {
			for (Map.Entry<?, ?> obj : map.entrySet()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				result++;
				insereLinhaTxt(obj.getValue(), reg);
			}
		}
		return result;
	}

	/**
	 * Properties are joined with "|", leaving out CHAVE and CHAVE2. Registers starting with '0' go
	 * to block 0; all others go to the main output.
	 */
	private void insereLinhaTxt(Object obj, String reg) throws Exception {
		String strLinha = PersistenceHelper.concatValuesOfProperties(obj, "|", new String[] { "CHAVE", "CHAVE2" });
		if ('0' == reg.charAt(0)) {
			insereLinhaBloco0(strLinha);
		} else {
			insereLinhaSupSin(strLinha);
		}
	}

	private void gravaRegistroA200(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception {
		if (!params.getListaRegistros().contains("A200"))
			return;

		Long contItem = 0L;
		queTotItensServico.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
		queTotItensServico.setNamedParameter("FSTEMBUT","N");
		queTotItensServico.setNamedParameter("TEMKIT","N");
		
		ResultSet rsTotItensServico = new ResultSetDecorator(queTotItensServico.executeQuery());
		queRegA200.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
		ResultSet rsRegA200 = new ResultSetDecorator(queRegA200.executeQuery());
		
		try {
			BigDecimal vlrDescTotAux = BigDecimal.ZERO;
			
			if (rsTotItensServico.next()) {
				if (rsTotItensServico.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0) {
					while (rsRegA200.next()) {
						BackgroundProcess.getInstance().isCanceledProcess();
						vlrDescTotAux = vlrDescTotAux.add(resultSetRegA020.getBigDecimal("VLRDESCSERV").multiply(
								rsRegA200.getBigDecimal("VLRTOT").divide(rsTotItensServico.getBigDecimal("VLRTOT"), MathContext.DECIMAL128)));
					}
				}		
			}		
			// Second pass setup: the residue is the header service discount minus the rounded sum
			// of the unrounded per-item shares. When the service total is zero, no shares are
			// summed, so the whole VLRDESCSERV becomes residue. For example, 5.00 against a zero
			// total leaves a residue of 5.00.
			BigDecimal vlrResiduoDesc = (resultSetRegA020.getBigDecimal("VLRDESCSERV").subtract(BigDecimalUtil.getRounded(vlrDescTotAux, 2)));
			// Rewinds for the second pass. The result set from queRegA200 must therefore be
			// scrollable.
			rsRegA200.beforeFirst();

			BigDecimal curVlrTot;
			BigDecimal curVlrDesc;
			BigDecimal curVlrUnit;

			while (rsRegA200.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				
				// With the large-cargo discount confirmed, VLRJUROS is added to both the item
				// total and its discount.
				if (fbooConfirmouDescontoGrandeCarga) {
					curVlrTot = rsRegA200.getBigDecimal("VLRTOT").add(rsRegA200.getBigDecimal("VLRJUROS"));
					curVlrDesc = rsRegA200.getBigDecimal("VLRDESC").add(rsRegA200.getBigDecimal("VLRREPRED").add(rsRegA200.getBigDecimal("VLRJUROS")));
					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA200.getBigDecimal("QTNEG"), MathContext.DECIMAL128), 3);
				} else {
					// For net item values, VLRREPRED stays as discount only when a desoneration
					// motive is set. Otherwise it is subtracted from the total and the discount is
					// zero. QTDNEG must be nonzero, since BigDecimal.divide throws on zero.
					if (ComercialUtils.temValorLiquidoItemNfe(
							resultSetRegA020.getInt("CODMODDOC"), 
							rsReg0000.getString("VLRLIQITEMNFE"), 
							rsReg0000.getString("VLRLIQITEMNFCE"), 
							resultSetRegA020.getString("VLRLIQITEMNFE"))) {
						if (rsRegA200.getInt("CODMOTDESONERAICMS") != 0) {
							curVlrTot = rsRegA200.getBigDecimal("VLRTOT").subtract(rsRegA200.getBigDecimal("VLRDESC"));
							curVlrDesc = rsRegA200.getBigDecimal("VLRREPRED");
						} else {
							curVlrTot = rsRegA200.getBigDecimal("VLRTOT").subtract(rsRegA200.getBigDecimal("VLRDESC")).subtract(rsRegA200.getBigDecimal("VLRREPRED"));
							curVlrDesc = BigDecimal.ZERO;
						}
						curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA200.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
					} else {
						// For gross values, VLRREPRED is added to the discount and the unit price
						// comes from VLRUNIT.
						curVlrTot = rsRegA200.getBigDecimal("VLRTOT");
						curVlrDesc = rsRegA200.getBigDecimal("VLRDESC").add(rsRegA200.getBigDecimal("VLRREPRED"));
						curVlrUnit = BigDecimalUtil.getRounded(rsRegA200.getBigDecimal("VLRUNIT"), 3);
					}
				}

				BigDecimal vlrDescTot;
				if (rsTotItensServico.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0) {
					vlrDescTot = BigDecimal.ZERO;
				} else {
					vlrDescTot = resultSetRegA020.getBigDecimal("VLRDESCSERV").multiply(
							rsRegA200.getBigDecimal("VLRTOT").divide(rsTotItensServico.getBigDecimal("VLRTOT"), MathContext.DECIMAL128));
				}

				// The residue goes once, whole, to the first item whose share plus residue is
				// positive. Every later item gets only its proportional share.
				if ((vlrResiduoDesc.compareTo(BigDecimal.ZERO) != 0) && (vlrDescTot.add(vlrResiduoDesc).compareTo(BigDecimal.ZERO) > 0)) {
					vlrDescTot = vlrDescTot.add(vlrResiduoDesc);
					vlrResiduoDesc = BigDecimal.ZERO;
				}

				QueMRegA200Bean mRegA200 = new QueMRegA200Bean();

				contItem++;
				mRegA200.setReg("A200");
				// Item numbering restarts at 1 for each note.
				mRegA200.setNum_Item(contItem);
				mRegA200.setCod_Item(getCodigoProduto(rsRegA200.getString("PRODUTONFE"), rsRegA200.getLong("CODPROD")));
				
				// The product is registered for 0200 under the same code written in Cod_Item.
				guardarProduto(rsRegA200.getLong("CODPROD"), mRegA200.getCod_Item());
				
				// The decimal point is stripped, so the field carries three implied decimals.
				mRegA200.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".",""));
				mRegA200.setQtd(PersistenceHelper.formatBigDecimal(rsRegA200.getBigDecimal("QTDNEG"), 3).replace(".",""));
				mRegA200.setUnid(rsRegA200.getString("CODVOL"));
				mRegA200.setVl_Item(curVlrTot);
				mRegA200.setVl_Desc_I(curVlrDesc.add(vlrDescTot));
				mRegA200.setCtIss(StringUtils.stringZero(rsRegA200.getInt("CODTRIBISS"), 2));
				mRegA200.setVl_Bc_Issqn_I(rsRegA200.getBigDecimal("BASEISS"));
				mRegA200.setAliq_Issqn(rsRegA200.getBigDecimal("ALIQISS"));
				mRegA200.setVl_Issqn_I(rsRegA200.getBigDecimal("VLRISS"));
				mRegA200.setChave(resultSetRegA020.getBigDecimal("NUNOTA"));

				qtdRegA200++;
				insereLinhaTxt(mRegA200, mRegA200.getReg());
			}
		} finally {
			PersistenceHelper.closeResultSet(rsTotItensServico);
			PersistenceHelper.closeResultSet(rsRegA200);
		}
	}
	private TreeMap<String, Long> cliProd0200 = null;

	
	/**
	 * A zero code is ignored. For a given code string, the first CODPROD kept wins. cliProd0200
	 * must already be created.
	 */
	private void guardarProduto(Long codProd, String produtoNFE) {
		if (codProd.longValue() != 0L) {		
			String strProdutoNFE = getCodigoProduto(produtoNFE, codProd);
			
			if(!cliProd0200.containsKey(strProdutoNFE)) {			
				cliProd0200.put(strProdutoNFE, codProd);
			}
		}
	}
	/**
	 * An empty NFE code falls back to CODPROD.
	 */
	private String getCodigoProduto(String produtoNFE, Long codProd) {
		if(StringUtils.isEmpty(produtoNFE)) {
			return codProd.toString();
		}
		
		return produtoNFE;
	}

	private NativeSql queRegA050;    
		
	private void gravaRegistroA050(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception {
		if (!params.getListaRegistros().contains("A050"))
			return;

		queRegA050.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
		ResultSet rsRegA050 = new ResultSetDecorator(queRegA050.executeQuery());
		try {
			int seq = 0;
			while (rsRegA050.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				
				seq++;
				QueMRegA050Bean mRegA050 = new QueMRegA050Bean();
				mRegA050.setReg("A050");
				mRegA050.setInd_Emit("0");
				mRegA050.setInd_Tit(StringUtils.stringZero(rsRegA050.getInt("INDTIT"), 2));
				// A title description is written only for INDTIT 99.
				if (rsRegA050.getInt("INDTIT") == 99) {
					mRegA050.setTit(rsRegA050.getString("DESCRTIPTIT"));
				} else {
					mRegA050.setTit("");
				}
				// The title number is the 9-digit NUMNOTA, a dash and a 2-digit sequence per note,
				// for example 1234 and 1 give "000001234-01".
				mRegA050.setNum_Tit(StringUtils.stringZero(resultSetRegA020.getInt("NUMNOTA"), 9) + "-" + StringUtils.stringZero(seq, 2));
				mRegA050.setQtd_Parc(rsRegA050.getLong("QTDPARCELAS"));
				mRegA050.setVl_Tit(rsRegA050.getBigDecimal("VLRTITULO"));
				qtdRegA050++;
				insereLinhaTxt(mRegA050, mRegA050.getReg()); 
					
				// A055 lines are written right after their A050, so children follow their parent.
				gravaRegistroA055(params, rsRegA050, mRegA050, resultSetRegA020);				
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegA050);
		}
	}

}
