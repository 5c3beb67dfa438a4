/*
 * Builds the ICMS reduction ("TARE") records and the REA rate record for a fiscal book entry. The
 * constructor reads two CFOP parameters and the IN673 flag, and fills a table of credit
 * percentages keyed by item, internal or external operation, and rate. gerarTare first stores the
 * scaling indices and destination state in fields, then runs the item query and hands its rows to
 * one of three processors. Each processor maps an item to its code, looks up its percentage and
 * writes totals back to the book VO; the non-IN673 processors also upsert one REDUCAOALIQUOTAICMS
 * entity per item. gerarREAICMS works on its own, upserting or removing an AliquotaReaDf entity.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdtare;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtare.sql.LoaderLivDTareSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

public class LivDTare {
	/**
	 * Created on first use by getBasDTSIService; the constructor already triggers that when it
	 * reads the CFOP parameters.
	 */
	private BasDTSIService basDTSIService = null;
	/**
	 * CFOP prefix that, for in-state operations with substitution type P or A, sends an item to
	 * code "90" in getItemPortaria384.
	 */
	private String fCFOPTAREROI = "";
	/**
	 * CFOP fragment that sends an item to code "90" when it appears past the first character of
	 * the CFOP.
	 */
	private String fCFOPItem90ROI = "";
	/**
	 * Destination state of the current book entry, set by gerarTare and read by the IN673
	 * processor to turn item "O" into "A" for GO.
	 */
	private String fUFDestino = "";
	/**
	 * When true, gerarTare skips entries that are not outgoing and sends the rest to
	 * processarTareSaidaIN673.
	 */
	private Boolean booIN673;
	/**
	 * Credit percentages keyed as item + "I"/"E" + rate digits, for example "03I2500" maps to
	 * 20.5.
	 */
	private Map<String,Double> lisPercentualCredito = new HashMap<String,Double>();
	/**
	 * When true, processarTareSaida uses the scaled book value as the ICMS base and recomputes
	 * ICMS from the item rate instead of scaling BASEICMS and VLRICMS.
	 */
	private boolean booApurarTareVlrCtb;
	/**
	 * Scaling factors applied to each item's VLRCTB, BASEICMS and VLRICMS; they hold the values
	 * from the latest gerarTare call, so processors must run only after gerarTare sets them.
	 */
	private double indTotal;
	private double indBaseICMS;
	private double indVlrICMS;
	JdbcWrapper jdbc;
	EntityFacade entityFacade;

	/**
	 * Kind of IN673 credit: outorgado is computed on the ICMS base, presumido on the ICMS value.
	 */
	private enum TipoDeCredito
	{
		tcPRESUMIDO,
	    tcOUTORGADO
    }

	/**
	 * Only the exact code "O" is outorgado; every other code, including "A" produced for GO
	 * destinations, is presumido.
	 */
	private TipoDeCredito getTipoDeCreditoIN673(String numItem){
		if ("O".equals(numItem)) return TipoDeCredito.tcOUTORGADO;
		return TipoDeCredito.tcPRESUMIDO;
	}
	
	/**
	 * Order matters: jdbc and entityFacade must be set before getBasDTSIService builds the service
	 * that reads the parameters.
	 */
	public LivDTare(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
		fCFOPTAREROI = getBasDTSIService().GetTSIParString("CFOPTAREROI");
		fCFOPItem90ROI = getBasDTSIService().GetTSIParString("CFOPITEM90ROI");
		carregarPercentualCredito();
		
		booIN673 = MGECoreParameter.getParameterAsBoolean("com.gerar.cred.presumido");
	}

	/**
	 * Reads the first row of queREAICMS for the book's note, sequence and origin and keeps
	 * AliquotaReaDf in step with it, creating, updating or removing the record.
	 */
	public void gerarREAICMS(DynamicVO livroVO) throws Exception {
		NativeSql queREAICMS = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivDTareSql.class, "queREAICMS.sql");

		ResultSet rsQueREAICMS = null;
		
		BigDecimal nuNota = livroVO.asBigDecimal("NUNOTA");
		BigDecimal sequencia = livroVO.asBigDecimal("SEQUENCIA");
		String origem = livroVO.asString("ORIGEM");

		try{
			queREAICMS.setNamedParameter("NUNOTA", nuNota);
			queREAICMS.setNamedParameter("SEQUENCIA", sequencia);
			queREAICMS.setNamedParameter("ORIGEM", origem);
			rsQueREAICMS = queREAICMS.executeQuery();

			// No row means the entry has no REA rate, so any old record for the key is deleted; a
			// FinderException when nothing exists is ignored.
			if (!rsQueREAICMS.next()) {
				try {
					this.entityFacade.removeEntity("AliquotaReaDf", new Object[]{nuNota, origem, sequencia});
				} catch (FinderException finderException) {
				}
			} else {
				DynamicVO queTGFLREAInsertingVO = null;
				PersistentLocalEntity persistentEntity = null;

				try {
					// Find-or-create: an existing record is updated in place, otherwise a default
					// VO is keyed by note, origin and sequence and created below.
					persistentEntity = this.entityFacade.findEntityByPrimaryKey("AliquotaReaDf", new Object[]{nuNota,origem,sequencia });
					queTGFLREAInsertingVO = (DynamicVO) persistentEntity.getValueObject();
				} catch (ObjectNotFoundException onfe) {
					queTGFLREAInsertingVO = (DynamicVO) this.entityFacade.getDefaultValueObjectInstance("AliquotaReaDf");
					queTGFLREAInsertingVO.setProperty("NUNOTA", nuNota);
					queTGFLREAInsertingVO.setProperty("SEQUENCIA", sequencia);
					queTGFLREAInsertingVO.setProperty("ORIGEM", origem);
				}
				queTGFLREAInsertingVO.setProperty("NUMITEMREA", rsQueREAICMS.getBigDecimal("NUMITEMREA"));
				queTGFLREAInsertingVO.setProperty("CODCFO", livroVO.asBigDecimal("CODCFO"));
				queTGFLREAInsertingVO.setProperty("BASE", livroVO.asBigDecimal("VLRCTB"));
				// Same state for origin and destination, compared without case, selects the
				// internal rate; otherwise the external rate.
				if (rsQueREAICMS.getString("UFORIGEM").equalsIgnoreCase(livroVO.asString("UFDESTINO"))) {
					queTGFLREAInsertingVO.setProperty("ALIQUOTA", rsQueREAICMS.getBigDecimal("ALIQINT"));
				} else {
					queTGFLREAInsertingVO.setProperty("ALIQUOTA", rsQueREAICMS.getBigDecimal("ALIQEXT"));
				}
				// VALOR is BASE times ALIQUOTA over 100, rounded to two places; for example a base
				// of 1000.00 at 12 gives 120.00.
				queTGFLREAInsertingVO.setProperty("VALOR", BigDecimalUtil.getRounded(queTGFLREAInsertingVO.asBigDecimal("BASE").multiply(queTGFLREAInsertingVO.asBigDecimal("ALIQUOTA")).divide(BigDecimal.valueOf(100)), 2));
				// TIPMOV "D" stores -1 and every other value stores 1.
				if ("D".equalsIgnoreCase(rsQueREAICMS.getString("TIPMOV"))) {
					queTGFLREAInsertingVO.setProperty("ATUALREA", Integer.valueOf(-1));
				} else {
					queTGFLREAInsertingVO.setProperty("ATUALREA", Integer.valueOf(1));
				}
				if (persistentEntity == null) {
					this.entityFacade.createEntity("AliquotaReaDf", (EntityVO) queTGFLREAInsertingVO);
				} else {
					persistentEntity.setValueObject((EntityVO) queTGFLREAInsertingVO); 
				}
			}
		} finally{
			PersistenceHelper.closeReleaseResources(rsQueREAICMS, queREAICMS);
		}
	}
	
	/**
	 * True for CFOPs strictly between 1000 and 2000 or between 5000 and 6000; for example 5102 is
	 * true, 6102 and 5000 are false.
	 */
	private boolean dentroEstado(BigDecimal codCFO){
		return (codCFO.intValue() > 5000 && codCFO.intValue() < 6000) || (codCFO.intValue() > 1000 && codCFO.intValue() < 2000);
	}
	
	/**
	 * Substitution types P and A, in any case, count as substitution.
	 */
	private boolean subsTrib(String tipSubst){
		return "P".equalsIgnoreCase(tipSubst) || "A".equalsIgnoreCase(tipSubst);
	}
	
	/**
	 * Returns "90" for items that take no table percentage; otherwise returns the item code
	 * through padl with width 2 and fill '0', the two-character form used by the credit table
	 * keys.
	 */
	public String getItemPortaria384(String numItem, String tipSubst, String classfICMS, BigDecimal codCFO){
		// Three ways to reach "90": ICMS classification "I"; an in-state CFOP with substitution P
		// or A whose digits start with the TARE prefix; or a CFOP containing the item-90 fragment
		// past its first character.
		if ("I".equalsIgnoreCase(classfICMS) ||
			(dentroEstado(codCFO) && (subsTrib(tipSubst)) &&
			 (String.valueOf(codCFO.intValue()).indexOf(fCFOPTAREROI) == 0)) ||
			String.valueOf(codCFO.intValue()).indexOf(fCFOPItem90ROI) > 0){
			return "90";
		}else{
			return StringUtils.padl(numItem, 2, '0');
		}		
	}	
	
	/**
	 * Lazily builds one BasDTSIService from this instance's jdbc and facade and reuses it
	 * afterwards.
	 */
	BasDTSIService getBasDTSIService() throws Exception {
		if (this.basDTSIService == null) {
			this.basDTSIService = new BasDTSIService(this.jdbc, this.entityFacade);
		}

		return this.basDTSIService;
	}
	
	// Key: item + I (internal) / E (external) + rate without decimal separator
	private void criarPercentualCredito(String numItem, double percInt1, double percInt2, double percInt3, double percExt){
		lisPercentualCredito.put(numItem + "I" + "1200", percInt1);
		lisPercentualCredito.put(numItem + "I" + "1700", percInt2);
		lisPercentualCredito.put(numItem + "I" + "2500", percInt3);
		lisPercentualCredito.put(numItem + "E" + "1200", percExt);
	}
	
	/**
	 * Each call adds four keys per item: internal at 12, 17 and 25 percent and external at 12
	 * percent; for example "06I1200" maps to 9.0 and "06E1200" to 9.5.
	 */
	private void carregarPercentualCredito(){
		criarPercentualCredito("01", 0.0 , 16.0,  0.0 , 11.0);
		criarPercentualCredito("02", 0.0 , 12.0,  0.0 , 10.0);		
		criarPercentualCredito("2A", 0.0 , 15.0,  0.0 ,  0.0);
		criarPercentualCredito("2B", 0.0 , 16.0,  0.0 , 11.0);
		criarPercentualCredito("03", 0.0 , 13.5, 20.5 ,  9.5);
		criarPercentualCredito("04", 0.0 ,  0.0,  0.0 ,  9.5);
		criarPercentualCredito("05", 0.0 , 14.0,  0.0 , 10.0);
		criarPercentualCredito("06", 9.0 , 14.0,  0.0 ,  9.5);
		criarPercentualCredito("07", 0.0 , 14.0,  0.0 , 10.5);
		criarPercentualCredito("08", 9.0 ,  0.0,  0.0 ,  9.5);
		criarPercentualCredito("09", 9.0 ,  0.0,  0.0 ,  9.5);
		criarPercentualCredito("10", 0.0 , 13.5,  0.0 ,  9.5);
		criarPercentualCredito("11", 0.0 , 13.5, 20.5 ,  9.5);
		criarPercentualCredito("12", 9.0 , 14.0,  0.0 , 11.0);		
		criarPercentualCredito("13",10.5 , 15.5,  0.0 , 10.5);
		criarPercentualCredito("14",11.0 ,  0.0,  0.0 , 11.0);
		criarPercentualCredito("90", 0.0 ,  0.0,  0.0 ,  0.0);
		criarPercentualCredito("99", 9.0 , 13.5, 20.5 ,  9.5);			
	}
	
	/**
	 * Per-group accumulator: summed ICMS base, credit percentage and item code, used to build the
	 * observation text.
	 */
	public class TInfoTare
    {
      private double base;
      private double reducao;
      private String numItem;
      
      public TInfoTare()
      {
      }
      
      public TInfoTare(double base, double reducao, String numItem)
      {
        this.base = base;
        this.reducao = reducao;
        this.numItem = numItem;
      }
      
      public TInfoTare(TInfoTare infoTare)
      {
        this.base = infoTare.base;
        this.reducao = infoTare.reducao;
        this.numItem = infoTare.numItem;
      }
    }	
	
	/**
	 * Builds one line per accumulated group, joined by newlines; HashMap iteration sets the line
	 * order, so it is not fixed.
	 */
	private String gerarObsTare(Map<String, TInfoTare> lista){
	  String result = "";
	  String strAux;
	  DecimalFormat fmt = new DecimalFormat("###,###,##0.00");
	  DecimalFormat fmt2 = new DecimalFormat("#0.00");
	  
      for (Map.Entry<String, TInfoTare> entry : lista.entrySet()) {
    	TInfoTare totaisTare = new TInfoTare(entry.getValue());
        strAux = "I." + totaisTare.numItem + ":" + fmt.format(totaisTare.base).trim() + " - " + fmt2.format(totaisTare.reducao).trim() + '%';
        // With a comma decimal separator, "16,00%" becomes "16%", while a percentage like 13,50%
        // keeps its decimals.
        strAux = strAux.replaceAll(",00%", "%");
	    
        if (!"".equals(result))
          result = result + "\n";
	    result = result + strAux; 
	  }
	  
	  return result;
	}

    /**
     * Groups by item and percentage, so the same item at two percentages gives two entries; the
     * first hit for a key creates it with a zero base.
     */
    private void acumularTare(String numItem, Map<String, TInfoTare> lista, TInfoTare infoTare){
	
	  TInfoTare totaisTare;
	  // The key uses the double's text, for example "01;16.0".
	  String chave = numItem + ';' + infoTare.reducao;
     
	  if (lista.containsKey(chave)){
		totaisTare = lista.get(chave); 
      } else{
        totaisTare = new TInfoTare();
        totaisTare.base = 0;
        totaisTare.numItem = numItem;
        totaisTare.reducao = infoTare.reducao;
        lista.put(chave, totaisTare);
      }
      
      totaisTare.base += infoTare.base; 
    }
    
    
	/**
	 * Outgoing entries: for each item, computes scaled values and the credit, upserts its
	 * REDUCAOALIQUOTAICMS record and writes running totals to the book VO.
	 */
	private void processarTareSaida(ResultSet rsQueItem, DynamicVO livroVO) throws Exception{
      String numItem;
      TInfoTare infoTare = new TInfoTare();
      double percReducao;
      BigDecimal vlrTare;
      BigDecimal reducao;
      double tare;
      BigDecimal vlrCtb;
      BigDecimal baseICMS;
      BigDecimal vlrICMS;
      BigDecimal curVlrTare  = BigDecimal.ZERO;
      BigDecimal curVlrCtb   = BigDecimal.ZERO;
      BigDecimal curVlrICMS  = BigDecimal.ZERO;

      Map<String, TInfoTare> listaTotaisTare = new HashMap<String, TInfoTare>();			

      while (rsQueItem.next()) {
        numItem = getItemPortaria384(rsQueItem.getString("CODPRODROI"), 
                                     rsQueItem.getString("TIPSUBST"),
                                     rsQueItem.getString("CLASSIFICMS"),
                                     rsQueItem.getBigDecimal("CODCFO"));

        // new BigDecimal(double) takes the exact binary value of the index; the product is then
        // rounded to two places.
        vlrCtb = BigDecimalUtil.getRounded(rsQueItem.getBigDecimal("VLRCTB").multiply(new BigDecimal(this.indTotal)), 2);
    	
        if (booApurarTareVlrCtb){
        	baseICMS = vlrCtb;
        	vlrICMS = BigDecimalUtil.getRounded(vlrCtb.multiply(rsQueItem.getBigDecimal("ALIQICMS")).divide(new BigDecimal(100)), 2);
        }else{
        	baseICMS = BigDecimalUtil.getRounded(rsQueItem.getBigDecimal("BASEICMS").multiply(new BigDecimal(this.indBaseICMS)), 2);
        	vlrICMS = BigDecimalUtil.getRounded(rsQueItem.getBigDecimal("VLRICMS").multiply(new BigDecimal(this.indVlrICMS)), 2);
        }
        
        // Code "90" items get zero reduction and are left out of the totals and the observation.
        if ("90".equals(numItem)) {
          reducao = BigDecimal.ZERO;
          tare = 0;
        } else
        {
          percReducao = getPercentualCredito(numItem, 
        		                             rsQueItem.getDouble("ALIQICMS"), 
        		                             rsQueItem.getInt("CODCFO"));
          // The TARE value is ICMS minus base times percentage over 100; for example base 1000.00,
          // ICMS 170.00, item "01" with CFOP 5102 at 17 percent gives 16 percent, a reduction of
          // 160.00 and a TARE of 10.00.
          vlrTare = BigDecimalUtil.getRounded(vlrICMS.subtract(baseICMS.multiply(new BigDecimal(percReducao)).divide(new BigDecimal(100))), 2);
          infoTare.base = baseICMS.doubleValue();
          infoTare.reducao = percReducao;
          acumularTare(numItem, listaTotaisTare, infoTare);
          curVlrTare = curVlrTare.add(vlrTare);
          curVlrCtb = curVlrCtb.add(vlrCtb);
          curVlrICMS = curVlrICMS.add(vlrICMS);
          tare = percReducao;
          reducao = BigDecimalUtil.getRounded(baseICMS.multiply(new BigDecimal(percReducao)).divide(new BigDecimal(100)), 2);
        }
        
        DynamicVO queTGFLTAREInsertingVO = null;
        PersistentLocalEntity persistentEntity = null;

        try {
          // The item row's note and sequence key the record, so running again updates the same
          // record instead of adding another.
          persistentEntity = this.entityFacade.findEntityByPrimaryKey("REDUCAOALIQUOTAICMS", new Object[] { rsQueItem.getBigDecimal("NUNOTA"), rsQueItem.getBigDecimal("SEQUENCIA") });
          queTGFLTAREInsertingVO = (DynamicVO) persistentEntity.getValueObject();
        } catch (ObjectNotFoundException onfe) {
          queTGFLTAREInsertingVO = (DynamicVO) this.entityFacade.getDefaultValueObjectInstance("REDUCAOALIQUOTAICMS");
          queTGFLTAREInsertingVO.setProperty("NUNOTA", rsQueItem.getBigDecimal("NUNOTA"));
          queTGFLTAREInsertingVO.setProperty("SEQUENCIA", rsQueItem.getBigDecimal("SEQUENCIA"));
        }
        queTGFLTAREInsertingVO.setProperty("NUMITEM", numItem);
        queTGFLTAREInsertingVO.setProperty("BASE", baseICMS);
        queTGFLTAREInsertingVO.setProperty("ALIQUOTA", rsQueItem.getBigDecimal("ALIQICMS"));
        queTGFLTAREInsertingVO.setProperty("VALOR", vlrICMS);
        queTGFLTAREInsertingVO.setProperty("TARE", tare);
        queTGFLTAREInsertingVO.setProperty("REDUCAO", reducao);
        queTGFLTAREInsertingVO.setProperty("VLRCTB", vlrCtb);
        
        if (persistentEntity == null) {
          this.entityFacade.createEntity("REDUCAOALIQUOTAICMS", (EntityVO) queTGFLTAREInsertingVO);
        } else {
          persistentEntity.setValueObject((EntityVO) queTGFLTAREInsertingVO);
        }
        // Written inside the loop, so after the last row the book holds the totals of all rows; an
        // empty result leaves these fields as they were.
        livroVO.setProperty("OBSERVACAO", gerarObsTare(listaTotaisTare));
        livroVO.setProperty("VLRTARE", curVlrTare);
 		livroVO.setProperty("VLRCTBTARE", curVlrCtb);
 		livroVO.setProperty("VLRICMSTARE", curVlrICMS);
 		livroVO.setProperty("TIPOTARE", "P");
      }		
	}
	
	/**
	 * Incoming entries: same per-item upsert as the outgoing path but in double arithmetic,
	 * totalling book value, base and ICMS instead of a TARE value.
	 */
	private void processarTareEntrada(ResultSet rsQueItem, DynamicVO livroVO) throws Exception{
	  String numItem; 
	  double percReducao;
	  double reducao;
	  double tare;
	  double curVlrCtb   = 0;
	  double curBaseICMS = 0;
	  double curVlrICMS  = 0;			
		
	  double baseICMS;
	  double vlrICMS;
	  double vlrCTB;
		  
      while (rsQueItem.next()) {
        numItem = getItemPortaria384(rsQueItem.getString("CODPRODROI"), 
                                     rsQueItem.getString("TIPSUBST"),
                                     rsQueItem.getString("CLASSIFICMS"),
                                     rsQueItem.getBigDecimal("CODCFO"));
        
        baseICMS = BigDecimalUtil.getRoundedDouble(rsQueItem.getDouble("BASEICMS") * indBaseICMS, 2);
        vlrICMS  = BigDecimalUtil.getRoundedDouble(rsQueItem.getDouble("VLRICMS") * indVlrICMS, 2);
        vlrCTB   = BigDecimalUtil.getRoundedDouble(rsQueItem.getDouble("VLRCTB") * indTotal, 2);
      
        // Items with code "90" or substitution type "N" get no percentage and stay out of the
        // totals.
        if ((!"90".equals(numItem)) && (!"N".equalsIgnoreCase(rsQueItem.getString("TIPSUBST")))) {
          percReducao = getPercentualCredito(numItem, 
        		                             rsQueItem.getDouble("ALIQICMS"), 
        		                             rsQueItem.getInt("CODCFO"));

          reducao = BigDecimalUtil.getRoundedDouble(vlrICMS - (baseICMS * percReducao)/100, 2);
          curVlrCtb += vlrCTB;
          curBaseICMS += baseICMS;
          curVlrICMS += vlrICMS;
          tare = percReducao;
          // The stored reduction is base times percentage over 100; purchase CFOPs (1xxx) use the
          // external key in getPercentualCredito, so item "01" at 12 percent on base 1000.00 gives
          // 11 percent and 110.00.
          reducao = BigDecimalUtil.getRoundedDouble((baseICMS * percReducao) / 100, 2);
        } else{
          reducao = 0;
          tare = 0;
        }
        
        DynamicVO queTGFLTAREInsertingVO = null;
        PersistentLocalEntity persistentEntity = null;

        try {
          persistentEntity = this.entityFacade.findEntityByPrimaryKey("REDUCAOALIQUOTAICMS", new Object[] { rsQueItem.getBigDecimal("NUNOTA"), rsQueItem.getBigDecimal("SEQUENCIA") });
          queTGFLTAREInsertingVO = (DynamicVO) persistentEntity.getValueObject();
        } catch (ObjectNotFoundException onfe) {
          queTGFLTAREInsertingVO = (DynamicVO) this.entityFacade.getDefaultValueObjectInstance("REDUCAOALIQUOTAICMS");
          queTGFLTAREInsertingVO.setProperty("NUNOTA", rsQueItem.getBigDecimal("NUNOTA"));
          queTGFLTAREInsertingVO.setProperty("SEQUENCIA", rsQueItem.getBigDecimal("SEQUENCIA"));
        }
        queTGFLTAREInsertingVO.setProperty("NUMITEM", numItem);
        queTGFLTAREInsertingVO.setProperty("BASE", baseICMS);
        queTGFLTAREInsertingVO.setProperty("ALIQUOTA", rsQueItem.getDouble("ALIQICMS"));
        queTGFLTAREInsertingVO.setProperty("VALOR", vlrICMS);
        queTGFLTAREInsertingVO.setProperty("TARE", tare);
        queTGFLTAREInsertingVO.setProperty("REDUCAO", reducao);
        queTGFLTAREInsertingVO.setProperty("VLRCTB", vlrCTB);
        
        if (persistentEntity == null) {
          this.entityFacade.createEntity("REDUCAOALIQUOTAICMS", (EntityVO) queTGFLTAREInsertingVO);
        } else {
          persistentEntity.setValueObject((EntityVO) queTGFLTAREInsertingVO);
        }
        // Unlike the outgoing path, this sets no VLRTARE or OBSERVACAO.
        livroVO.setProperty("VLRCTBTARE", curVlrCtb);
 		livroVO.setProperty("BASEICMSTARE", curBaseICMS);
	    livroVO.setProperty("VLRICMSTARE", curVlrICMS);
		livroVO.setProperty("TIPOTARE", "P");
      }
	}

    /**
     * Entry point: stores the scaling indices and destination state, runs the item query and
     * dispatches by the IN673 flag and the ENTSAI direction.
     */
    public void gerarTare(DynamicVO livroVO,  ResultSet rsQueIte,		
			              double AIndTotal, double AIndBaseICMS, double AIndVlrICMS, 
			              double AIndBaseSubst, double AIndVlrSubst, 
			              boolean booSeqSeparada) throws Exception {

      // Under IN673 only outgoing entries are processed
      if (booIN673 && !"S".equalsIgnoreCase(livroVO.asString("ENTSAI")) ) return;
      
      // These fields must be set before dispatch because every processor reads them while looping.
      this.indTotal     = AIndTotal;
      this.indBaseICMS  = AIndBaseICMS;
      this.indVlrICMS   = AIndVlrICMS;
      this.fUFDestino   = livroVO.asString("UFDESTINO");
       
      NativeSql queItem = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivDTareSql.class, "queItem.sql");
      
      // With a separate sequence the query is narrowed to the book's sequence; otherwise 0 is
      // sent.
      if (booSeqSeparada)
    	  queItem.setNamedParameter("SEQUENCIA", livroVO.asBigDecimal("SEQUENCIA"));
      else
    	  queItem.setNamedParameter("SEQUENCIA", 0);
    	  
      queItem.setNamedParameter("NUNOTA", livroVO.asBigDecimal("NUNOTA"));
      // A non-null rsQueIte must already be on a row, since its current values filter the query;
      // null sends zero or empty filters.
      queItem.setNamedParameter("ALIQICMS", (rsQueIte == null ? BigDecimal.ZERO : rsQueIte.getDouble("ALIQICMS")));
      queItem.setNamedParameter("TIPSUBST", (rsQueIte == null ? "" : rsQueIte.getString("TIPSUBST")));
      queItem.setNamedParameter("TEMICMS", (rsQueIte == null ? "" : rsQueIte.getString("TEMICMS")));
      queItem.setNamedParameter("USOPROD", (rsQueIte == null ? "" : rsQueIte.getString("USOPROD")));
      queItem.setNamedParameter("CODTRIB", (rsQueIte == null ? "" : rsQueIte.getString("CODTRIB")));
      queItem.setNamedParameter("CODCFO", (rsQueIte == null ? BigDecimal.ZERO : rsQueIte.getBigDecimal("CODCFO")));
      
      ResultSet rsQueItem = null;
      
	  try {
		rsQueItem = queItem.executeQuery(); 
	    { // each processor reads the items from the first one on
	    	// IN673 goes first: with the flag on, only outgoing entries reach this point and all
	    	// go to the IN673 processor.
	    	if (booIN673)
	    	  processarTareSaidaIN673(rsQueItem, livroVO);
	    	else
	    	if ("S".equalsIgnoreCase(livroVO.asString("ENTSAI")))
		      processarTareSaida(rsQueItem, livroVO);
	    	else
	    	  processarTareEntrada(rsQueItem, livroVO);
	    }
	  }finally {
		 PersistenceHelper.closeReleaseResources(rsQueItem, queItem);  
	  }	  
	}
    
    
    /**
     * Builds the table key from the padded item, "I" for CFOPs strictly between 5000 and 6000 or
     * "E" for any other, and the rate with its decimal separator removed.
     */
    private double getPercentualCredito(String numItem, double aliquota, Integer codCFO){
    	Boolean saidaInterna = (codCFO.intValue() > 5000 && codCFO.intValue() < 6000);
    	numItem = StringUtils.padl(numItem, 2);  
    	String strSaida;
    	double result;
    	
    	if (saidaInterna)
    	  strSaida = "I";
    	else 
          strSaida = "E";
    	  
    	DecimalFormat fmt = new DecimalFormat("00.00");
		// Rate 17 formats as "17.00" or "17,00" depending on locale; removing the locale's
		// separator gives "1700" either way.
		String strAliq = fmt.format(aliquota).replace(fmt.getDecimalFormatSymbols().getDecimalSeparator() + "", "");

        try {
    	   // A missing key returns null, and unboxing it throws NullPointerException, caught below
    	   // to return 0.0; for example "03E1700" has no entry.
    	   result = lisPercentualCredito.get(numItem + strSaida + strAliq);
        } catch (Exception e) {
    	   result = 0.0;  
        }       
    	return result;
    }		
	
	
    /**
     * Builds the key from the trimmed, upper-cased item and the rate digits with no I/E marker;
     * any failure to find a value yields 0.0.
     */
    private double getPercentualCredito(String numItem, Double aliquota){
    	double result;
    	
    	numItem = numItem.trim().toUpperCase();
    	DecimalFormat fmt = new DecimalFormat("00.00");
		String strAliq = fmt.format(aliquota).replace(fmt.getDecimalFormatSymbols().getDecimalSeparator() + "", "");

        try {
    	   result = lisPercentualCredito.get(numItem + strAliq);
        } catch (Exception e) {
    	   result = 0.0;  
        }       
    	return result;
    }		
    
	/**
	 * IN673 outgoing entries: sums presumido and outorgado credits over all items and writes only
	 * book totals and an observation, with no per-item records.
	 */
	private void processarTareSaidaIN673(ResultSet rsQueItem, DynamicVO livroVO) throws Exception{
	      String numItem; 
	      double percReducao;
	      double baseICMS;
	      double vlrICMS;
	      double reducao;
	      double vlrTareTotalOutorgado = 0;
	      double vlrTareTotalPresumido = 0;
	      String observacao = "";			
	      int sequencia = 0;
		
	      DecimalFormat fmt;
	      		
	      while (rsQueItem.next()) {
	        
	        // Uses the raw product code, trimmed and upper-cased, without the "90" rules of
	        // getItemPortaria384.
	        numItem = rsQueItem.getString("CODPRODROI").trim().toUpperCase();
	        sequencia = rsQueItem.getInt("SEQUENCIA");
	        // Must run before the type check below: a GO destination turns "O" into "A", which is
	        // then treated as presumido.
	        if ("O".equals(numItem) && "GO".equals(fUFDestino)) numItem = "A";
	        
	        baseICMS = BigDecimalUtil.getRoundedDouble(rsQueItem.getDouble("BASEICMS") * indBaseICMS, 2);
	      	vlrICMS  = BigDecimalUtil.getRoundedDouble(rsQueItem.getDouble("VLRICMS") * indVlrICMS, 2);
	          
	        percReducao = getPercentualCredito(numItem, rsQueItem.getDouble("ALIQICMS"), rsQueItem.getInt("CODCFO"));
	        
	        // Outorgado applies the percentage to the base, presumido to the ICMS value; for
	        // example a presumido item with ICMS 170.00 at 16 percent adds 27.20.
	        if (TipoDeCredito.tcOUTORGADO == getTipoDeCreditoIN673(numItem)){
	        	reducao = BigDecimalUtil.getRoundedDouble((baseICMS * percReducao) / 100, 2);
	        	vlrTareTotalOutorgado = vlrTareTotalOutorgado + reducao;
	        }else{
	        	reducao = BigDecimalUtil.getRoundedDouble((vlrICMS * percReducao) / 100, 2);
	        	vlrTareTotalPresumido = vlrTareTotalPresumido + reducao;
	        }	
	        
	      }
	      
	      fmt = new DecimalFormat("###,###,##0.00");
	      // Only positive totals appear; with both present they share one line separated by a
	      // space, and with neither the observation is empty.
	      if (vlrTareTotalPresumido > 0)
	    	observacao = "CRÉDITO PRESUMIDO: " + fmt.format(vlrTareTotalPresumido);
	 
          if (vlrTareTotalOutorgado > 0){
        	if (!"".equals(observacao)) observacao = observacao + " ";  
            observacao = observacao + "CRÉDITO OUTORGADO: " + fmt.format(vlrTareTotalOutorgado);
          }
          
	      
	      livroVO.setProperty("OBSERVACAO", observacao);
	      livroVO.setProperty("VLRTARE", vlrTareTotalPresumido + vlrTareTotalOutorgado);
	 	  livroVO.setProperty("VLRCTBTARE", 0);
	 	  livroVO.setProperty("VLRICMSTARE", 0);
		  // The sequence is the last row read: 0, or no rows at all, gives "P", any other value
		  // "O".
		  livroVO.setProperty("TIPOTARE", (sequencia == 0 ? "P" : "O"));
	}
}
