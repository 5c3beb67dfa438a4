/*
 * Keeps an in-memory cache of the tax rows (ImpostoItemNota) of one note at a time, keyed by tax
 * code, item sequence and incidence code, and writes it back to the database. abrirDIN loads the
 * cache, and only reloads when the note number changes. addImposto inserts or updates entries in
 * the cache, and gravarImpostos creates new entities or updates loaded ones, then empties the
 * cache. The two adjustment methods act only on ISS: one spreads the gap between header totals and
 * item sums over the items, the other corrects per-rate rounding on the item with the largest
 * base. The native queries prepared in the constructor are freed by releaseResources.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.estddin;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estddin.sql.LoaderEstdDin;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

/***
 *  A tabela TGFDIN armazena os impostos por Nota/Item, estes Impostos são inseridos ou recalculados nesta classe.
 *   
 */
public class EstdDin {

	/**
	 * Pairs a cached value object with the entity it was loaded from; a null entity marks a row
	 * that gravarImpostos must create rather than update.
	 */
	class cliTGFDINParams {
		DynamicVO TGFDINVO = null;
		PersistentLocalEntity PTGFDINVO = null;
	} 
	/**
	 * Holds the rows of the note recorded in LAST_NUNOTA_TGFDIN; abrirDIN clears it and refills it
	 * when a different note is requested.
	 */
	Map<String, cliTGFDINParams> cliTGFDIN = new HashMap<String, cliTGFDINParams>();  
		
	/**
	 * Divisor that turns a percentage rate into a factor, e.g. 5 becomes 0.05.
	 */
	private static final BigDecimal CEM = new BigDecimal(100);	
	private static final String QUE_RESUMO_ALIQ_SQL = "queResumoAliq.sql";
	private static final String QUE_TOTAL_SQL = "queTotal.sql";
	
	private NativeSql queTotalSql;
	private NativeSql queResumoAliqSql;
	private BasDTSIService basDTSIService;

	/**
	 * strCampoBase and strCampoValor name the header fields for the current tax; getCamposTGFCAB
	 * must run before they are read.
	 */
	private String strCampoBase;
	private String strCampoValor;
	/**
	 * Epoch zero means "not fetched yet". addImposto fetches it once per note, and abrirDIN resets
	 * it on note change, so all new rows of one note share the same DHALTER.
	 */
	private Date stpDataHora;

	JdbcWrapper jdbc;
	EntityFacade entityFacade;
	
	public EstdDin(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
		super();
		this.jdbc=jdbc;
		this.entityFacade = entityFacade;
		// Both query texts are loaded as resources relative to LoaderEstdDin.
		queTotalSql = PersistenceHelper.createNativeSQL(jdbc, LoaderEstdDin.class, QUE_TOTAL_SQL);
		queResumoAliqSql = PersistenceHelper.createNativeSQL(jdbc, LoaderEstdDin.class, QUE_RESUMO_ALIQ_SQL);

		basDTSIService = new BasDTSIService(jdbc, entityFacade);
		
		stpDataHora = new Date(0);
		// CODOBSPADRAO is bound only once here; the other parameters of queTotalSql are rebound on
		// each ajustarTGFDINcomTGFCAB call.
		queTotalSql.setNamedParameter("CODOBSPADRAO", basDTSIService.GetTSIParInteiro("CODOBSGARANTIDO"));
	}

	/**
	 * Frees both prepared queries; call it when this instance is no longer used.
	 */
	public void releaseResources() throws SQLException {
		PersistenceHelper.releaseResources(queResumoAliqSql);
		PersistenceHelper.releaseResources(queTotalSql);
	}
	
	/***
	 * Lança o Imposto procurando-o entre os impostos já carregados,
	 * caso encontre um "CODIMP", "SEQUENCIA" e "CODINC" iguais os Valores são atualizados.
	 * @param dados
	 * @param booGravar
	 * @param tratarAliquotaNormal
	 * @throws Exception
	 */
	public void addImposto(DadosImposto dados, boolean booGravar, boolean tratarAliquotaNormal) throws Exception {
		// Ensures the note's rows are cached, finds the entry for the tax, item and incidence,
		// then either builds a new row or updates the found one. It then sets the fields common to
		// both cases, and saves only when asked and the item exists.
		DynamicVO TGFDINVO = null;
		
		// Zero for CODIMP and CODINC makes the finder's "? = 0 OR" clauses true, so every tax row
		// of the note is loaded.
		abrirDIN(dados.nuNota, BigDecimal.ZERO, BigDecimal.ZERO);
		cliTGFDINParams cliparams = localizar(dados);
		
		//Caso o Imposto não esteja lançado, neste caso inclui-se um novo.
		if (cliparams == null) {
			if (stpDataHora.getTime() == 0) {
				stpDataHora = new Date(basDTSIService.stpData().getTime());
			}
			
			// New rows start from the entity's default values and are only put in the cache here;
			// nothing is written until gravarImpostos.
			TGFDINVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ImpostoItemNota");
			
			TGFDINVO.setProperty("NUNOTA", dados.nuNota);
			TGFDINVO.setProperty("SEQUENCIA", dados.sequencia);
			TGFDINVO.setProperty("CODIMP", getCodImposto(dados.tipoImposto));
			TGFDINVO.setProperty("CODINC", getCodIncidencia(dados.tipoIncidencia));
			
			TGFDINVO.setProperty("BASE", dados.base);
			TGFDINVO.setProperty("BASERED", dados.baseReduzida);
			TGFDINVO.setProperty("VLRREPRED", dados.vlrRepasseRed);
			TGFDINVO.setProperty("PAUTA", dados.pauta);
			TGFDINVO.setProperty("ALIQUOTA", dados.aliquota);
			TGFDINVO.setProperty("VALOR", dados.valor);
			TGFDINVO.setProperty("VLRCRED", dados.vlrCred);
			TGFDINVO.setProperty("IVA", dados.iva);
			TGFDINVO.setProperty("PERCREDBASE", dados.percRedBase);
			// Starts at zero; setAliquotaNormal below may replace it when tratarAliquotaNormal is
			// set.
			TGFDINVO.setProperty("ALIQUOTANORMAL", BigDecimal.ZERO);
			TGFDINVO.setProperty("DHALTER", stpDataHora);
			
			// Null entity, so gravarImpostos will call createEntity for this row.
			addCliTGFDIN(TGFDINVO, null);
		} else {
		
			TGFDINVO = cliparams.TGFDINVO;
			
			//Caso o imposto seja digitado, não atualize os valores.
			if  ("S".equals(TGFDINVO.asString("DIGITADO"))) {
				// A typed row is left completely untouched: the common fields below are skipped,
				// and so is any save.
				return;
			}
							
			//Caso A base de cálculo seja diferente, Então sobreponha o valor para o "Valor do Imposto Informado"
			/*Atualizar somente caso os dados sejam diferentes*/
			if (BigDecimalUtil.getRounded(TGFDINVO.asBigDecimal("BASE").subtract(dados.base), 9).compareTo(BigDecimal.ZERO) != 0) {
				// BASE, BASERED, ALIQUOTA and VALOR compare the difference rounded to 9 decimals,
				// so a gap of 0.0000000001 counts as equal and the stored value is kept.
				TGFDINVO.setProperty("BASE", dados.base);
			}
			
			if (BigDecimalUtil.getRounded(TGFDINVO.asBigDecimal("BASERED").subtract(dados.baseReduzida), 9).compareTo(BigDecimal.ZERO) != 0) {
				TGFDINVO.setProperty("BASERED", dados.baseReduzida);
			}
			/*Atualizar somente caso os dados sejam diferentes*/
			if (TGFDINVO.asBigDecimal("VLRREPRED").compareTo(dados.vlrRepasseRed) != 0) {
				// These fields compare with compareTo, which ignores scale, so 10.0 and 10.00
				// count as equal and no set happens.
				TGFDINVO.setProperty("VLRREPRED", dados.vlrRepasseRed);
			}
			
			/*Atualizar somente caso os dados sejam diferentes*/
			if (TGFDINVO.asBigDecimal("PAUTA").compareTo(dados.pauta) != 0) {
				TGFDINVO.setProperty("PAUTA", dados.pauta);
			}
			
			/*Atualizar somente caso os dados sejam diferentes*/
			if (BigDecimalUtil.getRounded(TGFDINVO.asBigDecimal("ALIQUOTA").subtract(dados.aliquota), 9).compareTo(BigDecimal.ZERO) != 0) {
				TGFDINVO.setProperty("ALIQUOTA", dados.aliquota);
			}
			/*Atualizar somente caso os dados sejam diferentes*/
			if (BigDecimalUtil.getRounded(TGFDINVO.asBigDecimal("VALOR").subtract(dados.valor), 9).compareTo(BigDecimal.ZERO) != 0) {
				TGFDINVO.setProperty("VALOR", dados.valor);
			}
			/*Atualizar somente caso os dados sejam diferentes*/
			if (TGFDINVO.asBigDecimal("VLRCRED").compareTo(dados.vlrCred) != 0) {
				TGFDINVO.setProperty("VLRCRED", dados.vlrCred);
			}
			/*Atualizar somente caso os dados sejam diferentes*/
			if (TGFDINVO.asBigDecimal("IVA").compareTo(dados.iva) != 0) {
				TGFDINVO.setProperty("IVA", dados.iva);
			}
			/*Atualizar somente caso os dados sejam diferentes*/
			if (TGFDINVO.asBigDecimal("PERCREDBASE").compareTo(dados.percRedBase) != 0) {
				TGFDINVO.setProperty("PERCREDBASE", dados.percRedBase);
			}
		}
		
		// From here on the fields are overwritten for both new and existing rows.
		TGFDINVO.setProperty("TIPO", dados.tipo);
		TGFDINVO.setProperty("CST", dados.cst);
		TGFDINVO.setProperty("RETEMFIN", dados.retemFin);
		TGFDINVO.setProperty("PERCVLR", dados.percOuVlr);
		TGFDINVO.setProperty("COMIVA", dados.comIVA);
		
		//Se o comIva não for "S", então adicione valor "N", para não validar erros.
		if (!"S".equals(TGFDINVO.asString("COMIVA"))) {
			// Any value other than "S", null included, is stored as "N".
			TGFDINVO.setProperty("COMIVA", "N");
		}
		
		// A blank or whitespace-only code is stored as null; trim() needs codTribMunISS to be
		// non-null.
		if ("".equals(dados.codTribMunISS.trim())) {
			TGFDINVO.setProperty("CODTRIBMUNISS", null);
		} else {
			TGFDINVO.setProperty("CODTRIBMUNISS", dados.codTribMunISS);
		}
		
		// Only an exactly empty string becomes null here; it is not trimmed.
		if ("".equals(dados.tipoDeISS)) {
			TGFDINVO.setProperty("TIPODEDISS", null);
		} else {
			TGFDINVO.setProperty("TIPODEDISS", dados.tipoDeISS);
		}

		// -1 is the value used for "no code" and is stored as null.
		if (dados.codLst.compareTo(new BigDecimal(-1)) == 0) {
			TGFDINVO.setProperty("CODLST", null);
		} else {
			TGFDINVO.setProperty("CODLST", dados.codLst);
		}
		
		setAliquotaNormal(TGFDINVO, tratarAliquotaNormal, dados);
		
		TGFDINVO.setProperty("CODUSU", basDTSIService.gloCodUsu);
		// Marking the row as not typed keeps it open to later automatic updates.
		TGFDINVO.setProperty("DIGITADO", "N");
		
		// gravarImpostos writes the whole cache, not just this entry. When the item does not exist
		// yet, the entry stays cached until a later save.
		if (booGravar && itemGravado(dados)) {
			this.gravarImpostos();
		}

	}

	/***
	 * Localizar o "Client Dataset" referente ao "CODIMP", "SEQUENCIA" e "CODINC" referente ao imposto passado por parâmetro.
	 * @param dados
	 * @return
	 * @throws Exception
	 */
	private cliTGFDINParams localizar(DadosImposto dados) throws Exception {
		// Uses the same key format as addCliTGFDIN, so rows loaded from the database and rows
		// added here collide on the same entry.
		String key = makeKeyCliTGFDIN(getCodImposto(dados.tipoImposto), dados.sequencia, getCodIncidencia(dados.tipoIncidencia));
		return cliTGFDIN.get(key);
	}

	
	private String makeKeyCliTGFDIN(BigDecimal codImposto, BigDecimal sequencia, BigDecimal codIncidencia) {
		// CODIMP 3, SEQUENCIA 2, CODINC 1 gives "3#2#1". BigDecimal.toString keeps the scale, so 2
		// and 2.0 produce different keys.
		return codImposto.toString() + "#" + sequencia.toString() + "#" + codIncidencia.toString();
	}

	/**
	 * Looks the item up by note and sequence; a missing item yields false instead of an exception.
	 */
	private boolean itemGravado(DadosImposto dados) throws Exception {
		try {
			ItemNotaVO vo = (ItemNotaVO) entityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
					new Object[] { dados.nuNota, dados.sequencia }, ItemNotaVO.class);
			return (vo != null);
		} catch (ObjectNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only acts when tratarAliquotaNormal is set. For ICMS with both ALIQUOTA and VALOR non-zero,
	 * ALIQUOTANORMAL takes ALIQUOTA; in every other case it becomes zero. The property is only set
	 * when it differs beyond 9 decimals.
	 */
	private void setAliquotaNormal(DynamicVO TGFDINVO, boolean tratarAliquotaNormal, DadosImposto dados) throws SQLException {
		
		if (tratarAliquotaNormal) {
			BigDecimal aliquotaAux;
			
			if (dados.tipoImposto == TipoImpostoEnum.TI_ICMS) {
				if (TGFDINVO.asBigDecimal("ALIQUOTA").compareTo(BigDecimal.ZERO) != 0 &&
						TGFDINVO.asBigDecimal("VALOR").compareTo(BigDecimal.ZERO) != 0) {
					
						aliquotaAux = TGFDINVO.asBigDecimal("ALIQUOTA");
				} else {
					aliquotaAux = BigDecimal.ZERO;
				}
			} else {
								
				aliquotaAux = BigDecimal.ZERO;
			}
		
			if(BigDecimalUtil.getRounded(TGFDINVO.asBigDecimal("ALIQUOTANORMAL").subtract(aliquotaAux), 9).compareTo(BigDecimal.ZERO) != 0){
				TGFDINVO.setProperty("ALIQUOTANORMAL", aliquotaAux);
			}
		}
	}

	/***
	 * Clona os Dados da TGFDIN para comparação dos valores de Imposto.
	 */
	
	BigDecimal LAST_NUNOTA_TGFDIN = BigDecimal.ZERO; 
	/**
	 * A CODIMP or CODINC of zero acts as a wildcard, so the caller can load a whole note or just
	 * one tax and incidence.
	 */
	private void abrirDIN(BigDecimal NUNOTA, BigDecimal CODIMP, BigDecimal CODINC) throws Exception {
		
		//esse método abrirDIN é chamado de diversos lugares; os dados
		//só são recarregados quando a nota muda.
		if(NUNOTA.compareTo(LAST_NUNOTA_TGFDIN) != 0){
			stpDataHora = new Date(0);
			
			FinderWrapper finder = new FinderWrapper("ImpostoItemNota", "NUNOTA = ? "
											+ " AND ( ? = 0 OR CODIMP = ? ) " 
											+ " AND ( ? = 0 OR CODINC = ? ) ");
			
			finder.setFinderArguments(new Object[] { NUNOTA, CODIMP, CODIMP, CODINC, CODINC });
			finder.setOrderBy("CODIMP, SEQUENCIA, CODINC");
			
			// Cleared before the query, so entries of the previous note that were never saved are
			// discarded.
			cliTGFDIN.clear();
			
			Collection<?> cvo = entityFacade.findByDynamicFinder(finder);
			for (Object object : cvo) {
				PersistentLocalEntity PTGFDINVO = (PersistentLocalEntity) object;
				DynamicVO TGFDINVO = (DynamicVO)PTGFDINVO.getValueObject();
				addCliTGFDIN(TGFDINVO, PTGFDINVO);
			}
			// Recorded only after a successful load, so a failed query leaves the next call free
			// to retry.
			LAST_NUNOTA_TGFDIN = NUNOTA;
		}
	}
	
	/**
	 * A second row with the same key replaces the first one in the map.
	 */
	private void addCliTGFDIN(DynamicVO TGFDINVO, PersistentLocalEntity PTGFDINVO) throws PersistenceException {
		String key = makeKeyCliTGFDIN(TGFDINVO.asBigDecimal("CODIMP"), 
				TGFDINVO.asBigDecimal("SEQUENCIA"), TGFDINVO.asBigDecimal("CODINC"));
		
		cliTGFDINParams params = new cliTGFDINParams();
		
		params.PTGFDINVO = PTGFDINVO;
		params.TGFDINVO = TGFDINVO;
		
		cliTGFDIN.put(key, params);
	}
	
	/***
	 * Verificações finais dos lançamentos dos Impostos do StDIN,
	 * 
	 * Verifica se o valor inserido no Imposto somado, é igual ao imposto do Cabeçalho STCAB.
	 * 
	 * Caso exista alguma divergência é atualizado o impostoItemNota com a divergência.
	 * 
	 * @param dados
	 * @param dataSet
	 * @throws Exception
	 */
	public void ajustarTGFDINcomTGFCAB(DadosImposto dados, DynamicVO dataSet) throws Exception {
		// Applies only to ISS with service incidence. It compares the header's base and value
		// fields with the items' summed BASERED and VALOR and spreads any gap over the items in
		// proportion to their share. Any leftover cents go to one row, and the result is saved.
		ResultSet queTotal = null;
		
		try {
			/*
			 * Esta rotina ajusta a diferença da soma dos valores dos itens com o valor do cabeçalho
			 */
			if (dados.tipoImposto == TipoImpostoEnum.TI_ISS &&
					dados.tipoIncidencia == TipoIncidenciaEnum.TI_SERVICO) {
				
				CabecalhoNotaVO queTGFCAB =  (CabecalhoNotaVO)this.entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", dados.nuNota, CabecalhoNotaVO.class); 

				TipoOperacaoVO tpOperVO = null;
				
				try{
					tpOperVO = (TipoOperacaoVO)entityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", 
							new Object[] {queTGFCAB.getCODTIPOPER(), queTGFCAB.getDHTIPOPER()}, TipoOperacaoVO.class);
				} catch (ObjectNotFoundException e){
					tpOperVO = null;
				}
				
				this.getCamposTGFCAB(dados.tipoImposto);
				
				queTotalSql.setNamedParameter("NUNOTA", dados.nuNota);
				queTotalSql.setNamedParameter("CODIMP", getCodImposto(dados.tipoImposto));
				queTotalSql.setNamedParameter("CODINC", getCodIncidencia(dados.tipoIncidencia));
				queTotalSql.setNamedParameter("DIGINFIMPORTA", tpOperVO == null? "":tpOperVO.asString("DIGINFIMPORTA"));
				
				queTotal = new ResultSetDecorator(queTotalSql.executeQuery());
			
				BigDecimal diferencaBase = dataSet.asBigDecimal(strCampoBase).subtract(queTotal.getBigDecimal("BASERED"));					
				BigDecimal diferencaValor = dataSet.asBigDecimal(strCampoValor).subtract(queTotal.getBigDecimal("VALOR"));					
				
				if (diferencaBase.compareTo(BigDecimal.ZERO) != 0 ||
					diferencaValor.compareTo(BigDecimal.ZERO) != 0) {
					
					// Pending cache entries are saved first so the reload below reads them back
					// from the database.
					gravarImpostos();
					
					// Forces abrirDIN to reload even for the same note, now filtered to this tax
					// and incidence, so only the rows to adjust are in the cache.
					LAST_NUNOTA_TGFDIN = BigDecimal.ZERO;
					abrirDIN(dados.nuNota, getCodImposto(dados.tipoImposto), getCodIncidencia(dados.tipoIncidencia));

					BigDecimal totalBase = BigDecimal.ZERO;
					BigDecimal totalValor = BigDecimal.ZERO;

					for (cliTGFDINParams param : cliTGFDIN.values()) {
						
						DynamicVO TGFDINVO = param.TGFDINVO;
						// Rows with zero BASERED receive no share but are still added to the
						// totals below.
						if(TGFDINVO.asBigDecimal("BASERED").doubleValue() != 0) {
							BigDecimal indiceBase;
							if (queTotal.getBigDecimal("BASERED").doubleValue() == 0) {
								indiceBase = BigDecimal.ZERO;
							} else {
								// Example: header BASEISS 1000, item sum 990, difference 10; an
								// item with BASERED 495 has share 0.495/0.99 = 0.5 and becomes
								// 500.
								indiceBase = TGFDINVO.asBigDecimal("BASERED").divide(queTotal.getBigDecimal("BASERED"), MathContext.DECIMAL128);
							}
	
							BigDecimal indiceValor = BigDecimal.ZERO;
							if (queTotal.getBigDecimal("VALOR").doubleValue() == 0) {
								indiceValor = BigDecimal.ZERO;
							} else {
								indiceValor = TGFDINVO.asBigDecimal("VALOR").divide(queTotal.getBigDecimal("VALOR"), MathContext.DECIMAL128);
							}
							
							BigDecimal indiceRedBase;
							if (TGFDINVO.asBigDecimal("BASE").doubleValue() == 0) {
								indiceRedBase = BigDecimal.ZERO;
							} else {
								// Keeps the row's BASE-to-BASERED ratio. With BASE 600 and BASERED
								// 495 the ratio is 0.825, so the new BASERED of 500 gives BASE 500
								// / 0.825 = 606.06.
								indiceRedBase = TGFDINVO.asBigDecimal("BASERED").divide(TGFDINVO.asBigDecimal("BASE"), MathContext.DECIMAL128);
							}
							
							//BaseRed := BaseRed + (IndiceBase * DifBase);
							TGFDINVO.setProperty("BASERED", BigDecimalUtil.getRounded(TGFDINVO.asBigDecimal("BASERED").add(indiceBase.multiply(diferencaBase)), 2));
							TGFDINVO.setProperty("VALOR", BigDecimalUtil.getRounded(TGFDINVO.asBigDecimal("VALOR").add(indiceValor.multiply(diferencaValor)), 2));
							//Ajustando Base
							if (isDifferentFromZero(indiceRedBase)) {
								TGFDINVO.setProperty("BASE", BigDecimalUtil.getRounded(TGFDINVO.asBigDecimal("BASERED").divide(indiceRedBase, MathContext.DECIMAL128), 2));
							}
						}
						
						//Acumula TotalBase, TotalValor
						totalBase = totalBase.add(TGFDINVO.asBigDecimal("BASERED"));
						totalValor = totalValor.add(TGFDINVO.asBigDecimal("VALOR"));
					}
					
					// The two-decimal rounding of each row can leave a few cents; this recomputes
					// the gap against the new totals.
					diferencaBase  = BigDecimalUtil.getRounded(dataSet.asBigDecimal(strCampoBase), 2).subtract(BigDecimalUtil.getRounded(totalBase, 2));
					diferencaValor = BigDecimalUtil.getRounded(dataSet.asBigDecimal(strCampoValor), 2).subtract(BigDecimalUtil.getRounded(totalValor, 2));
					
					//Caso alguma Diferença não esteja correta FAÇA O AJUSTE no primeiro imposto com base reduzida
					if (isDifferentFromZero(diferencaBase) ||
						isDifferentFromZero(diferencaValor)) {
						
						// The leftover goes entirely to the first row with non-zero BASERED found
						// while iterating the HashMap.
						for (cliTGFDINParams param : cliTGFDIN.values()) {
							
							DynamicVO TGFDINVO = param.TGFDINVO;
							if(TGFDINVO.asBigDecimal("BASERED").doubleValue() != 0) {
								
								BigDecimal indiceRedBase;
								if (TGFDINVO.asBigDecimal("BASE").doubleValue() == 0) {
									indiceRedBase = BigDecimal.ZERO;
								} else {
									indiceRedBase = TGFDINVO.asBigDecimal("BASERED").divide(TGFDINVO.asBigDecimal("BASE"), MathContext.DECIMAL128);
								}
								
								//Ajustar os Impostos
								TGFDINVO.setProperty("BASERED", BigDecimalUtil.getRounded(TGFDINVO.asBigDecimal("BASERED").add(diferencaBase), 2));
								TGFDINVO.setProperty("VALOR", BigDecimalUtil.getRounded(TGFDINVO.asBigDecimal("VALOR").add(diferencaValor), 2));
								//Ajustando Base
								if (isDifferentFromZero(indiceRedBase)) {
									TGFDINVO.setProperty("BASE", BigDecimalUtil.getRounded(TGFDINVO.asBigDecimal("BASERED").divide(indiceRedBase, MathContext.DECIMAL128), 2));
								}
								break;
							}
						}
					}
					
					//Grava as alterações do AJUSTE
					gravarImpostos();
				}
			}
		} finally {
			// Runs even when a lookup or query throws.
			PersistenceHelper.closeResultSet(queTotal);
		}
	}

	private boolean isDifferentFromZero(BigDecimal indiceRedBase) {
		return (indiceRedBase.compareTo(BigDecimal.ZERO) != 0);
	}

	/**
	 * The enum's code becomes the CODINC value used in keys and finders.
	 */
	private BigDecimal getCodIncidencia(TipoIncidenciaEnum tipoIncidencia) throws Exception {
		return new BigDecimal(tipoIncidencia.getCode());
	}

	/**
	 * The enum's code becomes the CODIMP value used in keys and finders.
	 */
	private BigDecimal getCodImposto(TipoImpostoEnum tipoImposto) {
		return new BigDecimal(tipoImposto.getCode());
	}
	
	/**
	 * Maps each tax type to its base and value field names on the header; a type without a mapping
	 * throws.
	 */
	private void getCamposTGFCAB(TipoImpostoEnum tipoImposto) throws Exception {
		switch (tipoImposto) {
			case TI_ICMS: {
				strCampoBase = "BASEICMS";
				strCampoValor = "VLRICMS";
				break;
			}
			case TI_ST: {
				strCampoBase = "BASESUBSTIT";
				strCampoValor = "VLRSUBST";
				break;
			}
			case TI_IPI: {
				strCampoValor = "VLRIPI";
				strCampoBase = "BASEIPI";
				break;
				
			}
			case TI_ISS: {
				strCampoBase = "BASEISS";
				strCampoValor = "VLRISS";
				break;
			}
			case TI_INSS: {
				strCampoBase = "BASEINSS";
				strCampoValor = "VLRINSS";
				break;
			}
			case TI_PIS: {
				strCampoBase = "BASEPIS";
				strCampoValor = "VLRPIS";
				break;
			}
			case TI_COFINS: {
				strCampoBase = "BASECOFINS";
				strCampoValor = "VLRCOFINS";
				break;
			}
			case TI_IRF: {
				strCampoBase = "BASEIRF";
				strCampoValor = "VLRIRF";
				break;
			}
			case TI_CSSL: {
				strCampoBase = "BASECSSL";
				strCampoValor = "VLRCSSL";
				break;

			}
			default:
				throw new Exception("Tipo de imposto inválido.");
		}
	}

	/**
	 * Applies only to ISS. For each rate on the note it compares the base total times the rate
	 * with the summed item values. On a mismatch it moves the difference onto the item with the
	 * largest base at that rate and adds the same amount to the header's value field.
	 */
	public void ajustarTgfdinPelaAliquota(DynamicVO queTGFCAB, TipoImpostoEnum tipoImposto) throws Exception {
		
		ResultSet queResumoAliq = null;
		
		try {
			/*
			 * Esta rotina ajusta, por alíquota, a diferença entre o valor calculado sobre a base total e a soma dos valores dos itens
			 */
			if (tipoImposto == TipoImpostoEnum.TI_ISS) {
				this.getCamposTGFCAB(tipoImposto);
				
				queResumoAliqSql.setNamedParameter("NUNOTA", queTGFCAB.asBigDecimal("NUNOTA"));
				queResumoAliqSql.setNamedParameter("CODIMP", this.getCodImposto(tipoImposto));
				queResumoAliq = new ResultSetDecorator(queResumoAliqSql.executeQuery());
	
				while (queResumoAliq.next()) {
					// Dividing by 100 always terminates, so divide without a MathContext cannot
					// throw here. Example: TOTBASE 333.33 at rate 5 gives 16.6665, rounded to
					// 16.67.
					BigDecimal curTotalISS = BigDecimalUtil.getRounded(queResumoAliq.getBigDecimal("TOTBASE").multiply(queResumoAliq.getBigDecimal("ALIQUOTA").divide(CEM)), 2);
					
					// BigDecimal.equals is scale-sensitive, so 16.67 and 16.670 are treated as
					// different; the difference computed below is then zero.
					if (!curTotalISS.equals(queResumoAliq.getBigDecimal("TOTVALOR"))) {
						/*Caso exista Diferença, buscar o item da Nota com maior base e ajustar o Valor do total.
						 */
						BigDecimal curVlrDif = curTotalISS.subtract(queResumoAliq.getBigDecimal("TOTVALOR"));

						// Restricted to item rows (SEQUENCIA > 0) with the same tax and rate,
						// largest BASE first, so the first result is the row to adjust.
						FinderWrapper finder = new FinderWrapper("ImpostoItemNota", "NUNOTA = ? "
																		+ " AND SEQUENCIA > 0 "
																		+ " AND CODIMP = ? "
																		+ " AND (CODIMP <> 1 OR (CST IS NULL OR CST = 0)) "
																		+ " AND ALIQUOTA = ? ");

						finder.setFinderArguments(new Object[] { queTGFCAB.asBigDecimal("NUNOTA"), queResumoAliq.getBigDecimal("CODIMP"), queResumoAliq.getBigDecimal("ALIQUOTA") });
						finder.setOrderBy("BASE DESC");
						
						Collection<?> lvo = entityFacade.findByDynamicFinder(finder);
						DynamicVO TGFDINVO = null;
						PersistentLocalEntity PTGFDINVO = null;
						if (lvo != null && lvo.size() > 0) {
							Iterator<?> iter = lvo.iterator();
							PTGFDINVO = (PersistentLocalEntity) iter.next();
							TGFDINVO = (DynamicVO)PTGFDINVO.getValueObject();
						}
						
						// Example: a difference of 0.01 raises a VALOR of 16.66 to 16.67, and a
						// difference of -0.01 lowers a VALOR of 10 to 9.99.
						if (TGFDINVO != null && 
								(curVlrDif.compareTo(BigDecimal.ZERO) > 0 || 
								TGFDINVO.asBigDecimal("VALOR").compareTo(curVlrDif) > 0)) {
							
							TGFDINVO.setProperty("VALOR", TGFDINVO.asBigDecimal("VALOR").add(curVlrDif));
							
							// Written straight to the entity, bypassing the cache and
							// gravarImpostos.
							PTGFDINVO.setValueObject((EntityVO) TGFDINVO);
							
							// Only the caller's header value object is changed; this method does
							// not save it.
							queTGFCAB.setProperty(strCampoValor, queTGFCAB.asBigDecimal(strCampoValor).add(curVlrDif));
						}
					}
				}
			}
		} finally {
			PersistenceHelper.closeResultSet(queResumoAliq);
		}
	}

	/**
	 * Deletes every non-typed row of this tax and incidence for the whole note, then empties the
	 * cache.
	 */
	public void removerImpostoNota(DadosImposto dados) throws Exception {
		FinderWrapper finder = new FinderWrapper("ImpostoItemNota", "NUNOTA = ? "
										+ " AND CODIMP = ? "
										+ " AND CODINC = ? "
										+ " AND DIGITADO <> 'S' ");

		finder.setFinderArguments(new Object[] {dados.nuNota, getCodImposto(dados.tipoImposto), 
								getCodIncidencia(dados.tipoIncidencia)});
		entityFacade.removeByCriteria(finder);
		cliTGFDIN.clear();
	}
	
	/**
	 * Same as removerImpostoNota, but limited to one item sequence.
	 */
	public void removerImpostoItem(DadosImposto dados) throws Exception {
		FinderWrapper finder = new FinderWrapper("ImpostoItemNota", "NUNOTA = ? "
										+ " AND SEQUENCIA = ? "
										+ " AND CODIMP = ? "
										+ " AND CODINC = ? "
										+ " AND DIGITADO <> 'S' ");

		finder.setFinderArguments(new Object[] {dados.nuNota, dados.sequencia, getCodImposto(dados.tipoImposto), 
								getCodIncidencia(dados.tipoIncidencia)});
		entityFacade.removeByCriteria(finder);
	}
	
	/**
	 * Entries without an entity are created, and the rest are written back to their loaded entity.
	 */
	public void gravarImpostos() throws Exception {
		
		for (Map.Entry<String, cliTGFDINParams> entry: cliTGFDIN.entrySet()) {
			if (entry.getValue().PTGFDINVO == null) {
				entityFacade.createEntity("ImpostoItemNota", (EntityVO) entry.getValue().TGFDINVO);
			} else {
				entry.getValue().PTGFDINVO.setValueObject((EntityVO) entry.getValue().TGFDINVO);
			}
		}
		// LAST_NUNOTA_TGFDIN is reset together with the cache, so a later abrirDIN for the same
		// note reloads it.
		cliTGFDIN.clear();
		LAST_NUNOTA_TGFDIN = BigDecimal.ZERO;
	
	}
	
}
