package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.EntitySaver;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtare.LivDTare;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.impostos.DadosCalculoDifICMS;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds fiscal book entries from notes and financial records, filling CFOP, series, notes,
 * ICMS/IPI types, rate difference and TARE data.
 */
public class LivDGerService {

    private final boolean booIN673;
    private final int intCodEmpCafe;
    private final int grupoICMSDecreto5510;
    private final BigDecimal dobRECMINTARE;
    EntityFacade entityFacade;
    private EntityDAO livDAO;
	ResultSetDecorator rsQueIte = null;
	ResultSetDecorator rsQueNota = null;
	ResultSetDecorator rsQueFin = null;
    private boolean booCalcDifItem;
    private boolean fBooCompensaIPI;
	private boolean fBooGravarOBS;
    private boolean fBooGravarOBSPadrao;
    private boolean booTemDifICMS;
    private boolean fBooGerarSerieNota;
    private boolean booGravarSeparado;
    private boolean fbooCalcularDifIcmsFrete9998;
    private boolean booTemREAICMS;
    private BigDecimal curVlrIpi;
    private BigDecimal iteBase2;
    private BigDecimal iteICMS2;
    private BigDecimal dobIteAliqICMS;
    BigDecimal fIntCodEmpDest = BigDecimal.ZERO;
    BigDecimal intCodEmpOrig =  BigDecimal.ZERO;
    
    private Double indTotalServ;
    private Double indTotalParaCalculo;
    private Double indBaseICMSParaCalculo;
    private Double indVlrICMSParaCalculo;
    private Double indBaseSubstParaCalculo;
    private Double indVlrSubstParaCalculo;
    
    private LivDTare dmTare = null;
	private ImpostosHelpper impostoHelper = null;
    List<String> lisTOPsCafe = new ArrayList<String>();
	DynamicVO empresaVO = null;
	DynamicVO currentFiscalOperacaoVO = null;
	
	/**
	 * Rates by UF; a UF with no rate is stored with a null value.
	 */
	Map<BigDecimal,DynamicVO> cacheAliquota = new HashMap<BigDecimal,DynamicVO>();

	private String metodoCalcDifIcms;

	
	private void queLivBeforePostInstanceVO(DynamicVO vo) throws Exception {    	

		// codCFO keeps the CFOP as read here; the rewrites below change only the property, so
		// find_CFO checks this original value.
		long cfo = (Long.parseLong(vo.getProperty("CODCFO").toString()));
		BigDecimal codCFO = BigDecimal.valueOf(cfo);
		StringBuffer strAux = new StringBuffer();

		// Coffee-company override takes precedence; the destination company applies only when this
		// does not, and never to a transfer where both sides are entries.
		if (("E".equals((String) vo.getProperty("ORIGEM")) && intCodEmpCafe != 0) && lisTOPsCafe.contains(rsQueNota.getString("CODTIPOPER"))) {
			vo.setProperty("CODEMP", new BigDecimal(intCodEmpCafe));
		} else if (BigDecimal.ZERO.compareTo(fIntCodEmpDest) != 0 && !ehTransfAmbasEntrada()) {
			vo.setProperty("CODEMP", fIntCodEmpDest);
		}

		vo.setProperty("SERIENOTA", getSerieNota(vo.asString("SERIENOTA")));

		// Entry carrying an exit CFOP is mirrored to the entry range: 5102 becomes 1102, 6102
		// becomes 2102; 5405 lands on 1405 and is moved to 1403.
		if ("E".equals(vo.getProperty("ENTSAI")) && ((cfo > 5000) && (cfo < 7000))) {
			BigDecimal tempCodCfo = codCFO.subtract(BigDecimal.valueOf(4000));
			
			if (tempCodCfo.intValue() == 1405) {
				tempCodCfo = BigDecimal.valueOf(1403);
			}
			
			vo.setProperty("CODCFO", tempCodCfo);
		}
		// Exit carrying an entry CFOP is mirrored the other way: 1102 becomes 5102.
		if ("S".equals(vo.getProperty("ENTSAI")) && (cfo > 1000) && (cfo < 3000)) {
			vo.setProperty("CODCFO", codCFO.add((BigDecimal.valueOf(4000))));
		}
		
		// The substitution note is added once, since the check on "Base subst:" skips entries that
		// already carry it.
		if (("E".equals(vo.getProperty("ENTSAI")))
				&& (vo.asDouble("BASERETENCAO") != 0)
				&& (vo.asString("OBSERVACAO").indexOf("Base subst:") < 0)
				&& (grupoICMSDecreto5510 == 0 || grupoICMSDecreto5510 != rsQueIte.getInt("GRUPOICMS"))) {
			if (!"".equals(vo.asString("OBSERVACAO")))
				strAux = (new StringBuffer(vo.asString("OBSERVACAO"))).append("\r");
			else
				strAux = new StringBuffer();
			strAux.append(" Base subst: ").append(BigDecimalUtil.formatCurrency(BigDecimalUtil.getRounded(vo.asBigDecimal("BASERETENCAO"),2),2)).append(" Vlr subst: ").append(BigDecimalUtil.formatCurrency(BigDecimalUtil.getRounded(vo.asBigDecimal("ICMSRETENCAO"),2),2));
			vo.setProperty("OBSERVACAO", strAux.toString());
		}
		// Unlike the substitution note, this text is appended on every call, with "\r" as
		// separator.
		if (vo.asTimestamp("DTENTSAIINFO") != null) {
			if (!"".equals(vo.asString("OBSERVACAO")))
				strAux = new StringBuffer(vo.asString("OBSERVACAO")).append("\r");
			else
				strAux = new StringBuffer();
			strAux.append("DOCUMENTO EXTEMPORÂNEO");
			vo.setProperty("OBSERVACAO", strAux.toString());
		}

		if (!find_CFO(codCFO))
			throw new Exception(
					new StringBuilder().append("A nota de Número Único: ").append(vo.getProperty("NUNOTA"))
						.append("\n").append("Número Nota: ").append(vo.getProperty("NUMNOTA")).append("\n")
							.append("Entrada/Saída: ").append(vo.getProperty("ENTSAI")).append("\n").append("possui o código de CFOP ")
								.append(vo.getProperty("CODCFO")).append(" que não está cadastrado na tabela de CFOP.").toString());
		
		DadosCalculoDifICMS dados = new DadosCalculoDifICMS();
		dados.setCalcDifItem(booCalcDifItem);
		dados.setGravarSeparado(booGravarSeparado);
		dados.setMetodoDeCalculo(metodoCalcDifIcms);
		// currentFiscalOperacaoVO must be set before this runs.
		dados.setCalcDifICMS(currentFiscalOperacaoVO.asString("CALCDIFICMS"));
		
		dados.setOrigem(vo.asString("ORIGEM"));
		dados.setUfOrigem((String) vo.getProperty("UFORIGEM"));
		dados.setUfDestino((String) vo.getProperty("UFDESTINO"));
		
		if ("E".equals(vo.getProperty("ORIGEM"))) {
			dados.setNuNota(vo.asBigDecimal("NUNOTA"));
			dados.setSequencia(vo.asBigDecimal("SEQUENCIA"));
			dados.setUfEmp(rsQueNota.getBigDecimal("UFEMP"));
			dados.setVlrContabil(vo.asBigDecimal("VLRCTB"));
			dados.setBaseICMS(BigDecimalUtil.getValueOrZero(iteBase2));
			dados.setAliqICMS(BigDecimalUtil.getValueOrZero(dobIteAliqICMS));
			dados.setVlrICMS(BigDecimalUtil.getValueOrZero(iteICMS2));
			dados.setVlrIPI(BigDecimalUtil.getValueOrZero(curVlrIpi));
		} else if ("F".equals(vo.getProperty("ORIGEM"))) {
			dados.setNuNota(BigDecimal.ZERO);
			dados.setSequencia(BigDecimal.ZERO);
			// Without a financial result set, the UF, rate and ICMS of the calculation stay unset.
			if (rsQueFin != null) {
				dados.setUfEmp(rsQueFin.getBigDecimal("UFEMP"));
				dados.setAliqICMS(rsQueFin.getBigDecimal("ALIQICMS"));
				dados.setVlrICMS(rsQueFin.getBigDecimal("VLRICMS"));
			}
		}
		dados.setVlrDifICMS(vo.asBigDecimal("DIFICMS"));
		// Cleared so that a nonzero value after the calculation comes only from the helper.
		dados.setAliqDiferenca(BigDecimal.ZERO);

		if (impostoHelper == null) {
			impostoHelper = new ImpostosHelpper();
		}
		
		impostoHelper.calculaDiferencialAliqICMS(dados);
		vo.setProperty("DIFICMS", dados.getVlrDifICMS());
		if ( BigDecimalUtil.getValueOrZero(dados.getVlrDifICMS()).doubleValue() > 0.0) {

			booTemDifICMS = true;

			if ( fbooCalcularDifIcmsFrete9998 && (BigDecimalUtil.getValueOrZero(dados.getAliqDiferenca()).doubleValue() != 0.0)) {
				gravarDifIcmsFrete9998(vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("CODEMP"), dados.getAliqDiferenca());
				// Cleared after the first write, so the freight 9998 difference is recorded once
				// while the flag stays false.
				fbooCalcularDifIcmsFrete9998 = false;
			}
		}

		if (compensaIpiConsiderandoOrigemProduto(fBooCompensaIPI) && vo.asDouble("BASEIPI") > 0.0) {
			// Isentas or outras IPI = VLRCTB - BASEIPI - VLRIPI - ICMSRETENCAO, clamped at zero;
			// 1000 - 800 - 80 - 50 gives 70.
			BigDecimal isentasOutrasIPI = vo.asBigDecimalOrZero("VLRCTB").subtract(vo.asBigDecimalOrZero("BASEIPI")).subtract(vo.asBigDecimalOrZero("VLRIPI")).subtract(vo.asBigDecimalOrZero("ICMSRETENCAO"));
			if (isentasOutrasIPI.doubleValue() < 0.0) {
				isentasOutrasIPI = BigDecimal.ZERO;
			}
			// Uses the CFOP after the mirroring above; 3xxx codes go to outras (TIPIPI 3), the
			// rest to isentas (TIPIPI 2).
			if ((vo.asInt("CODCFO") >= 3000) && (vo.asInt("CODCFO") <= 3999)) {
				vo.setProperty("OUTRASIPI", isentasOutrasIPI);
				if (vo.asDouble("VLRIPI") == 0.0 && vo.asDouble("OUTRASIPI") != 0.0) {
					vo.setProperty("TIPIPI", "3");
				}
			} else {
				vo.setProperty("ISENTASIPI", isentasOutrasIPI);
				if (vo.asDouble("VLRIPI") == 0.0 && vo.asDouble("ISENTASIPI") != 0.0) {
					vo.setProperty("TIPIPI", "2");
				}
			}

		}
		if ((fBooGravarOBSPadrao)
				&& ("E".equals(vo.getProperty("ORIGEM")) || "A".equals(vo.getProperty("ORIGEM")))
					&& rsQueNota.getInt("CODOBSPADRAO") != 0) {
			DynamicVO ObsVO = buscaObservacaoNotasFiscais(rsQueNota.getBigDecimal("CODOBSPADRAO"));
			if ("".equals(vo.asString("OBSERVACAO"))) {
				vo.setProperty("OBSERVACAO", ObsVO.asString("OBSERVACAO"));
			} else {
				// Standard note is appended with "; " only when its text is not already present.
				if (!((String) vo.getProperty("OBSERVACAO")).contains(ObsVO.asString("OBSERVACAO")))
					vo.setProperty("OBSERVACAO", vo.getProperty("OBSERVACAO") + "; " + ObsVO.asString("OBSERVACAO"));
			}
		}
		String strOBS = "";
		if ((fBooGravarOBS)
				&& ("E".equals(vo.getProperty("ORIGEM")) || "A".equals(vo.getProperty("ORIGEM")))) {
			strOBS = buscaOBSNota(rsQueNota.getBigDecimal("NUNOTA"));
			if (StringUtils.isEmpty(vo.asString("OBSERVACAO"))) {
				vo.setProperty("OBSERVACAO", strOBS);
			} else if (StringUtils.isNotEmpty(strOBS)) {
				if (!vo.asString("OBSERVACAO").contains(strOBS))
					vo.setProperty("OBSERVACAO", vo.asString("OBSERVACAO") + "; " + strOBS);
			}
		}
		// Zero base: type 2 when there are exempt values, else 3 when there are other values; a
		// nonzero base turns types 4 and 5 into 1.
		if (vo.asDouble("BASEICMS") == 0.0) {
			if (vo.asDouble("ISENTASICMS") > 0.0) {
				vo.setProperty("TIPICMS", "2");
			} else if (vo.asDouble("OUTRASICMS") > 0.0) {
				vo.setProperty("TIPICMS", "3");
			}
		} else {
			if ("4".equals(vo.getProperty("TIPICMS")) || "5".equals(vo.getProperty("TIPICMS"))) {
				vo.setProperty("TIPICMS", "1");
			}
		}
		if (vo.asDouble("BASEIPI") == 0.0) {
			if (vo.asDouble("ISENTASIPI") > 0.0) {
				vo.setProperty("TIPIPI", "2");
			} else if (vo.asDouble("OUTRASIPI") > 0.0) {
				vo.setProperty("TIPIPI", "3");
			}
		}
		vo.setProperty("CODEMPORIG", intCodEmpOrig);
		if ("E".equals(vo.asString("ORIGEM"))) {
			empresaVO = getEmpresaVO(vo.asBigDecimal("CODEMP"));
			// TARE by company setting is only considered without IN673; IN673 alone also triggers
			// generation.
			boolean booTemTare = !booIN673 && "S".equals(empresaVO.asString("RECMINTARE")) && dobRECMINTARE.compareTo(BigDecimal.ZERO) > 0;
			if (booTemTare || booIN673) {
				Double ind = 0.0;
				// Items marked "S" in USOPROD use the service index instead of the general one.
				if ("S".equals(rsQueIte.getString("USOPROD"))) {
					ind = indTotalServ;
				} else {
					ind = indTotalParaCalculo;
				}
				if (("S".equals(vo.asString("ENTSAI"))
						&& "DF-GO".indexOf(vo.asString("UFORIGEM")) > -1)
								|| ("E".equals(vo.asString("ENTSAI"))
										&& "DF-GO".indexOf(vo.asString("UFDESTINO")) > -1)) {
					dmTare.gerarTare(vo, rsQueIte, ind, indBaseICMSParaCalculo, indVlrICMSParaCalculo, indBaseSubstParaCalculo, indVlrSubstParaCalculo, booGravarSeparado);
				}
			}

			if ((booTemREAICMS && "S".equals(empresaVO.asString("TEMREAICMS")) && "E".equals(vo.asString("ORIGEM")))
					&& (("DF".equals(vo.asString("UFORIGEM")) && "S".equals(vo.asString("ENTSAI")))
							|| ("DF".equals(vo.asString("UFDESTINO")) && "E".equals(vo.asString("ENTSAI"))))) {
				dmTare.gerarREAICMS(vo);
			}
		}
    }

	/**
	 * serieNota must not be null. Blank becomes " ", and becomes "U" when series generation is
	 * off.
	 */
	private String getSerieNota(String serieNota) {
		String result = serieNota;

		if ("".equals(result.trim())) {
			result = " ";
		}

		if (!fBooGerarSerieNota && " ".equals(result)) {
			result = "U";
		}

		return result;
	}

	/**
	 * The same UF is used as origin and destination. Misses are cached as null, so a missing rate
	 * is not queried again.
	 */
	private DynamicVO getAliquota(BigDecimal ufDest) throws Exception {
		if (cacheAliquota.containsKey(ufDest)) {
			return cacheAliquota.get(ufDest);
		}

		FinderWrapper finder = new FinderWrapper("AliquotaICMS", " I.UFORIG = ? AND I.UFDEST = ?  AND I.TIPRESTRICAO = 'S' AND I.TIPRESTRICAO2 = 'S' ");
		finder.setFinderArguments(new Object[] { ufDest, ufDest });
		finder.setMaxResults(1);
		Collection<?> vos = entityFacade.findByDynamicFinderAsVO(finder);

		DynamicVO vo = null;
		if (!vos.isEmpty()) {
			vo = (DynamicVO) vos.iterator().next();
		}
		cacheAliquota.put(ufDest, vo);
		return vo;
	}

	/**
	 * Cache de OBS de notas
	 */
	Map<BigDecimal,DynamicVO> cacheObsNotaFiscal = new HashMap<BigDecimal,DynamicVO>();

	/**
	 * A lookup that finds nothing is not cached, because a null from the map is treated as a miss.
	 */
	private DynamicVO buscaObservacaoNotasFiscais(BigDecimal codOBS) throws Exception {
		DynamicVO vo = cacheObsNotaFiscal.get(codOBS);
		if (vo != null) {
			return vo;
		}

		vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
				codOBS);
		
		cacheObsNotaFiscal.put(codOBS, vo);
		return vo;
	}

	// Prepares the fiscal book entry (CFOP, series, notes and taxes), saves it
	// when it is not yet recorded, and then runs the follow-up steps.
	private boolean queLivPostInstanceVO(DynamicVO vo) throws Exception {
		// Runs even when the entry already exists, so its side effects (difference flag, freight
		// 9998 write, TARE) happen either way.
		queLivBeforePostInstanceVO(vo);

		if (!containsLiv(vo.asBigDecimal("NUNOTA"), vo.asString("ORIGEM"), vo.asBigDecimal("SEQUENCIA"),
				vo.asBigDecimal("CODEMP"))) {
			// Values are rounded to 2 decimals only for entries that are being created.
			vo.setProperty("VLRCTB", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRCTB"),2));
			vo.setProperty("OUTRASICMS", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("OUTRASICMS"),2));
			vo.setProperty("OUTRASIPI", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("OUTRASIPI"),2));
			vo.setProperty("ISENTASICMS", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("ISENTASICMS"),2));
			vo.setProperty("ISENTASIPI", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("ISENTASIPI"),2));
			vo.setProperty("VLRICMS", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRICMS"),2));
			vo.setProperty("BASEICMS", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("BASEICMS"),2));
			vo.setProperty("BASERETENCAO", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("BASERETENCAO"),2));
			vo.setProperty("ICMSRETENCAO", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("ICMSRETENCAO"),2));
			vo.setProperty("BASEIPI", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("BASEIPI"),2));
			vo.setProperty("VLRIPI", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRIPI"),2));
			vo.setProperty("DIFICMS", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("DIFICMS"),2));
			vo.setProperty("VLRTARE", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRTARE"),2));
			vo.setProperty("VLRCTBTARE", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRCTBTARE"),2));
			vo.setProperty("BASEICMSTARE", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("BASEICMSTARE"),2));
			vo.setProperty("VLRICMSTARE", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRICMSTARE"),2));
			EntitySaver es = EntitySaver.build(livDAO);
			es.create(vo);
		}
		// Follow-up steps run whether or not the entry was saved; the method always returns true.
		queLivAfterPostInstanceVO(vo);
		return true;
	}
	
}
