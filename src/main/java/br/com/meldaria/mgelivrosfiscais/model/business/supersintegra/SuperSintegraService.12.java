package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;

public class SuperSintegraService {

	/*
	 * Inicializacao de classes
	 */
	private EstBibService estBibService = null;
	private BasDTSIService dmTSI = null;
	private EstdNum dmNUmeracao = null;
	private NativeSql queLivro54;
	
	/*
	 * Variáveis utilizadas
	 */
	private ResultSet rsReg0000;
	/**
	 * Number of C300 lines written, increased once per line.
	 */
	private int qtdRegC300;
	private ConvenioICMSEnum convenioICMS;
	private boolean fbooConfirmouDescontoGrandeCarga;

	/**
	 * Writes one C300 line per item of the note in the current C020 row, and C310 lines for model
	 * 1 and 55 documents. Nothing is written unless C300 was requested.
	 */
	private void gravaRegistroC300(SuperSintegraBean params, ResultSet resultSetRegC020, QueMRegC020Bean mRegC020) throws Exception {
    	if (!params.getListaRegistros().contains("C300")) return; 
    	
    	int intNuNota = resultSetRegC020.getInt("NUNOTA");
        Long contItem = 0L;
        int codCFO = 0; 
        BigDecimal aliqICMS = BigDecimal.ZERO; 

        ResultSet rsRegC300 = null;
        ResultSet rsTotItens = this.abrirQueTotItens(params, intNuNota, mRegC020.getCod_Mod(), resultSetRegC020.getString("SERIENOTA"), resultSetRegC020.getString("TIPOIMPKIT"));
        rsTotItens.next();
        try {
        	rsRegC300 = this.abreRegC300(resultSetRegC020.getInt("NUNOTA"), resultSetRegC020.getString("ENTSAI"), rsTotItens.getString("TEMKIT"), rsTotItens.getString("FSTEMBUT"), rsTotItens.getString("USOPROD") );
        
        	// A note with no items writes nothing, and the finally block still closes both
        	// cursors.
        	if (!rsRegC300.next()) {
                return;
            }
        		
    		// This flag is evaluated once per note and both branches read it.
    		fbooConfirmouDescontoGrandeCarga = estBibService.getFUsaDescGrdCar() && dmNUmeracao.confirmouDescontoGrandeCarga(intNuNota);
            if ("E".equals(resultSetRegC020.getString("ORIGEM"))) {
                BigDecimal vlrDescTotAux = BigDecimal.ZERO;
                if (rsTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0) {
	                do {
	                    BackgroundProcess.getInstance().isCanceledProcess();
	                    // First pass: each item's share of the note discount is VLRDESCTOT times
	                    // item VLRTOT over the note's item total. For example, 10.00 spread over
	                    // three items of 1.00 each gives 3.333… per item. The pass only sums these
	                    // shares, and first() rewinds the cursor for the writing pass, so the
	                    // cursor must be scrollable.
	                    vlrDescTotAux = vlrDescTotAux.add(resultSetRegC020.getBigDecimal("VLRDESCTOT").multiply(rsRegC300.getBigDecimal("VLRTOT")).divide(rsTotItens.getBigDecimal("VLRTOT"), MathContext.DECIMAL128));
	                } while (rsRegC300.next());
	                rsRegC300.first();
                }
                
                // The residue is the rounding drift between the note discount and the rounded sum
                // of the shares. In the example above the shares sum to 9.999… and round to 10.00,
                // so the residue is 0.00.
                BigDecimal vlrResiduoDesc = resultSetRegC020.getBigDecimal("VLRDESCTOT").subtract(BigDecimalUtil.getRounded(vlrDescTotAux, 2));
                BigDecimal baseIcms = BigDecimal.ZERO; 
                do {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    
	                aliqICMS = BigDecimal.ZERO;
	                codCFO = rsRegC300.getInt("CODCFO");
	                if (codCFO == 0) {
	                    codCFO = dmTSI.CFO(rsRegC300.getString("TIPSUBST"), rsRegC300.getString("CLASSIFICMS"), rsRegC300.getString("USOPROD"), rsRegC300.getString("TIPMOV"), rsRegC300.getBigDecimal("BASESUBSTIT"), rsRegC300.getBigDecimal("BASEICMS"), rsRegC300.getBigDecimal("CODTRIB"), dmTSI.CFONota(resultSetRegC020.getBigDecimal("NUNOTA")), dmTSI.getGrupoICMS(rsRegC300.getBigDecimal("CODGRUPOPROD")));
	                } else {
	                    // The CFOP's first digit is rewritten from the note direction and states:
	                    // 1 for a same-state entry, 5 for a same-state exit, 2 for an interstate
	                    // entry, 6 for an interstate exit. For example, 5102 on an interstate
	                    // entry becomes 2102.
	                    StringBuilder strCfo = new StringBuilder();
	                    strCfo.append(codCFO);
	                    if (resultSetRegC020.getString("UFDESTINO").equals(resultSetRegC020.getString("UFORIGEM"))) {
	                        if ("E".equals(resultSetRegC020.getString("ENTSAI"))) {
	                            strCfo.setCharAt(0, '1');
	                        } else {
	                            strCfo.setCharAt(0, '5');
	                        }
	                    } else if ("E".equals(resultSetRegC020.getString("ENTSAI"))) {
	                        strCfo.setCharAt(0, '2');
	                    } else {
	                        strCfo.setCharAt(0, '6');
	                    }
	                    codCFO = Integer.parseInt(strCfo.toString());
	                }
	
	                BigDecimal curVlrTot;
	                BigDecimal curVlrDesc;
	                BigDecimal curVlrUnit;             
	                // When the large-load discount is confirmed, interest is added to the total
	                // and also counted in the discount. QTDNEG must be non-zero, because divide
	                // throws ArithmeticException on a zero divisor.
	                if( fbooConfirmouDescontoGrandeCarga) {
	                	curVlrTot = rsRegC300.getBigDecimal("VLRTOT").add(rsRegC300.getBigDecimal("VLRJUROS"));
	                	curVlrDesc = rsRegC300.getBigDecimal("VLRDESC").add(rsRegC300.getBigDecimal("VLRREPRED")).add(rsRegC300.getBigDecimal("VLRJUROS"));
	                	curVlrUnit = BigDecimalUtil.truncate(curVlrTot.divide(rsRegC300.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
	                } else if (ComercialUtils.temValorLiquidoItemNfe(resultSetRegC020.getInt("CODMODDOC"), rsReg0000.getString("VLRLIQITEMNFE"), rsReg0000.getString("VLRLIQITEMNFCE"), resultSetRegC020.getString("VLRLIQITEMNFE"))) {
                		if (rsRegC300.getInt("CODMOTDESONERAICMS") != 0) {
                			// Item com motivo de desoneracao: so o VLRDESC sai do total, o VLRREPRED fica como desconto
                    		curVlrTot = rsRegC300.getBigDecimal("VLRTOT").subtract(rsRegC300.getBigDecimal("VLRDESC"));
                    		curVlrDesc = rsRegC300.getBigDecimal("VLRREPRED");
	                	} else {
	                		curVlrTot = rsRegC300.getBigDecimal("VLRTOT").subtract(rsRegC300.getBigDecimal("VLRDESC")).subtract(rsRegC300.getBigDecimal("VLRREPRED"));
	                		curVlrDesc = BigDecimal.ZERO;
	                	}
	                	
	                	curVlrUnit = BigDecimalUtil.truncate(curVlrTot.divide(rsRegC300.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
	                } else {
	                	// TOP n TEM VALOR LIQUIDO - NA S.I. GERA DESCONTO (VLRDESC [Sem Frete, pela S.I.] + VLRREPRED) em outros campos (VLRTOT)
	                	curVlrTot = rsRegC300.getBigDecimal("VLRTOT");
	                	curVlrDesc = rsRegC300.getBigDecimal("VLRDESC").add(rsRegC300.getBigDecimal("VLRREPRED"));
	                	curVlrUnit = BigDecimalUtil.truncate(rsRegC300.getBigDecimal("VLRUNIT"), 3);
	                }
	
	                BigDecimal vlrDescTot;
	                // With a zero item total there is nothing to prorate over, so this item gets
	                // no discount share and any residue is dropped.
	                if (rsTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0) {
	                    vlrDescTot = BigDecimal.ZERO;
	                    vlrResiduoDesc = BigDecimal.ZERO;
	                } else {
	                    vlrDescTot = resultSetRegC020.getBigDecimal("VLRDESCTOT").multiply(rsRegC300.getBigDecimal("VLRTOT").divide(rsTotItens.getBigDecimal("VLRTOT"), MathContext.DECIMAL128));
	                	// The residue goes only to the first item where the share plus residue
	                	// stays positive. It is then cleared so no other item receives it.
	                	if (vlrResiduoDesc.compareTo(BigDecimal.ZERO) != 0 && (vlrDescTot.add(vlrResiduoDesc)).compareTo(BigDecimal.ZERO) > 0) {
	                        vlrDescTot = vlrDescTot.add(vlrResiduoDesc);
	                        vlrResiduoDesc = BigDecimal.ZERO;
	                    }                	
	                }
		
	                BigDecimal baseSubs;
	                if (rsRegC300.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) > 0 && resultSetRegC020.getBigDecimal("VLRDESCTOT").compareTo(BigDecimal.ZERO) > 0) {
	                    // The item ST base is reduced by its share of the gap between the totals
	                    // ST base and the note ST base. For example, item 100, totals 200 and note
	                    // 180 give 100 − 20 × 0.5 = 90.
	                    baseSubs = rsRegC300.getBigDecimal("BASESUBSTIT").subtract(rsTotItens.getBigDecimal("BASESUBST").subtract(resultSetRegC020.getBigDecimal("BASESUBSTIT")).multiply(rsRegC300.getBigDecimal("BASESUBSTIT").divide(rsTotItens.getBigDecimal("BASESUBST"), MathContext.DECIMAL128)));
	                } else {
	                    baseSubs = rsRegC300.getBigDecimal("BASESUBSTIT");
	                }
	
	                // The ICMS base is zero for "other ICMS" items, for entries with an ST base
	                // but no ICMS base, and for items with neither base nor rate.
	                if (temOutrasICMS(rsRegC300.getString("TIPMOV"), resultSetRegC020.getString("ENTSAI"), rsRegC300.getString("TIPICMS"), rsRegC300.getInt("CODTRIB"), rsRegC300.getInt("GRUPOICMS")) || ("E".equals(resultSetRegC020.getString("ENTSAI")) && (rsRegC300.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) > 0 && rsRegC300.getBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) == 0)) || (rsRegC300.getBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) == 0 && rsRegC300.getBigDecimal("ALIQICMS").compareTo(BigDecimal.ZERO) == 0)) {
	                    baseIcms = BigDecimal.ZERO;
	                    // The item's own rate is kept only while the CFOP is unchanged. A
	                    // rewritten or derived CFOP takes its rate from queLivro54 for this note
	                    // and CFOP, and the rate is zero when no row matches.
	                    if (codCFO == rsRegC300.getInt("CODCFO")) {
	                        aliqICMS = rsRegC300.getBigDecimal("ALIQICMS");
	                    } else {
	                        this.queLivro54.setNamedParameter("NUNOTA", intNuNota);
	                        this.queLivro54.setNamedParameter("CODCFO", codCFO);
	                        ResultSet rsLivro54 = new ResultSetDecorator(this.queLivro54.executeQuery());
	                        
	                        try {
	                            if (rsLivro54.next()) {
	                                aliqICMS = rsLivro54.getBigDecimal("ALIQICMS");
	                            } else {
	                                aliqICMS = BigDecimal.ZERO;
	                            }
	                        } finally {
	                            PersistenceHelper.closeResultSet(rsLivro54);
	                        }
	                    }
	                } else {
	                    // The prorated discount here is still unrounded. The base is rounded to 2
	                    // places only when it is written.
	                    baseIcms = rsRegC300.getBigDecimal("BASEICMS").subtract(vlrDescTot);
	                    // Items with CODTRIB 60 or 30 report a zero rate even when they have a
	                    // base.
	                    if (rsRegC300.getInt("CODTRIB") != 60 && rsRegC300.getInt("CODTRIB") != 30) {
	                        aliqICMS = rsRegC300.getBigDecimal("ALIQICMS");
	                    } else {
	                        aliqICMS = BigDecimal.ZERO;
	                    }
	                }
	
	                QueMRegC300Bean mRegC300 = new QueMRegC300Bean();
	                // The IND_IF, ITEM_PORT and RED_BC_ICMS fields are output only when C005 is
	                // also requested.
	                if (params.getListaRegistros().contains("C005")) {
	                    mRegC300.setIND_IFVisible(true);
	                    mRegC300.setITEM_PORTVisible(true);
	                    mRegC300.setRED_BC_ICMSVisible(true);
	                } else {
	                    mRegC300.setIND_IFVisible(false);
	                    mRegC300.setITEM_PORTVisible(false);
	                    mRegC300.setRED_BC_ICMSVisible(false);
	                }
	
	                mRegC300.setChave(rsRegC300.getBigDecimal("NUNOTA"));
	                mRegC300.setReg("C300");
	                // Item numbers restart at 1 for each note and count only the lines that were
	                // written.
	                contItem = contItem + 1L;
	                mRegC300.setNum_Item(contItem);
	                mRegC300.setCod_Item(this.getCodigoProduto(rsRegC300.getString("PRODUTONFE"), rsRegC300.getLong("CODPROD")));
	                this.guardarProduto(rsRegC300.getLong("CODPROD"), mRegC300.getCod_Item());
	                mRegC300.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".", ""));
	                // The quantity is rounded half-even to whole units before formatting, so 2.5
	                // becomes 2 and 3.5 becomes 4.
	                mRegC300.setQtd(PersistenceHelper.formatBigDecimal(rsRegC300.getBigDecimal("QTDNEG").setScale(0, 6), 3).replace(".", ""));
	                mRegC300.setUnid(StringUtils.trim(rsRegC300.getString("CODVOL")));
	                mRegC300.setVl_Item(BigDecimalUtil.getRounded(curVlrTot, 2));
	                mRegC300.setVl_Desc_I(curVlrDesc);
	                if (rsRegC300.getInt("ATUALESTOQUE") == 0) {
	                    mRegC300.setInd_Mov("1");
	                } else {
	                    mRegC300.setInd_Mov("0");
	                }
	
		            if( StringUtils.isNotEmpty(rsRegC300.getString("NCM")) ) {
			            // The NCM is left-padded with zeros and cut to 8 characters. COD_NCM is
			            // used when NCM is empty.
			            mRegC300.setCod_Ncm(StringUtils.padl(rsRegC300.getString("NCM"), 8, '0').substring(0, 8));
		            } else {
		            	mRegC300.setCod_Ncm(StringUtils.padl(StringUtils.getEmptyAsNull(rsRegC300.getString("COD_NCM")), 8, '0').substring(0, 8));
		            }
	                mRegC300.setEx_Ncm(rsRegC300.getLong("EX_NCM"));
	                mRegC300.setEx_II(rsRegC300.getLong("EX_II"));
	                // The CST is the product origin followed by CODTRIB padded to 2 digits, so
	                // CODTRIB "0" becomes "00".
	                mRegC300.setCst(dmTSI.getOrigemProduto(rsRegC300.getString("ORIGPROD"), mRegC020.getDt_Doc()) + StringUtils.padl(rsRegC300.getString("CODTRIB"), 2, '0').substring(0, 2));
	                mRegC300.setCfop(codCFO);
	                mRegC300.setVl_Bc_Icms_I(BigDecimalUtil.getRounded(baseIcms, 2));
	                mRegC300.setAliq_Icms(aliqICMS);
	                mRegC300.setVl_Icms_I(rsRegC300.getBigDecimal("VLRICMS"));
	                mRegC300.setVl_Bc_St_I(baseSubs);
	                if (rsRegC300.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) != 0) {
	                    // The ST rate is the tax over the base, times 100. For example, 18 on 100
	                    // gives 18.
	                    mRegC300.setAliq_St(rsRegC300.getBigDecimal("VLRSUBST").divide(rsRegC300.getBigDecimal("BASESUBSTIT"), MathContext.DECIMAL128).multiply(new BigDecimal(100)));
	                } else {
	                    mRegC300.setAliq_St(BigDecimal.ZERO);
	                }
	
	                mRegC300.setVl_St_I(rsRegC300.getBigDecimal("VLRSUBST"));
	                mRegC300.setCtIpi(0L);
	                mRegC300.setVl_Bc_Ipi(rsRegC300.getBigDecimal("BASEIPI"));
	                mRegC300.setAliq_Ipi(rsRegC300.getBigDecimal("ALIQIPI"));
	                mRegC300.setVl_Ipi_I(rsRegC300.getBigDecimal("VLRIPI"));
	                mRegC300.setInd_If("0");
	                mRegC300.setItem_Port(rsRegC300.getString("CODPRODROI"));
	                mRegC300.setRed_Bc_Icms("0,00");
	                // This counter is never reset here, so it accumulates across all notes.
	                ++this.qtdRegC300;
	                this.insereLinhaTxt(mRegC300, mRegC300.getReg());
	                // C310 reads the current C300 row, so it must run before the cursor advances.
	                if (resultSetRegC020.getInt("CODMODDOC") == 1 || resultSetRegC020.getInt("CODMODDOC") == 55) {
	                    this.gravaRegistroC310(params, resultSetRegC020, rsRegC300, mRegC300);
	                }
                } while(rsRegC300.next());
            
            } else if (!ConvenioICMSEnum.ci31_99.equals(convenioICMS) && "A".equals(resultSetRegC020.getString("ORIGEM")) && ((rsRegC300.getInt("CODCFO") != 1604 && rsRegC300.getInt("CODCFO") != 2604) || ConvenioICMSEnum.ci69_02.equals(convenioICMS))) {
                if (resultSetRegC020.getBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) != 0) {
                    // The rate comes from the note totals, not the item. For example, 180 of ICMS
                    // on a 1000 base gives 18.00.
                    aliqICMS = BigDecimalUtil.getRounded((resultSetRegC020.getBigDecimal("VLRICMS").divide(resultSetRegC020.getBigDecimal("BASEICMS"), MathContext.DECIMAL128)).multiply(BigDecimalUtil.CEM_VALUE), 2);
                } else {
                    aliqICMS = BigDecimal.ZERO;
                }
                codCFO = rsRegC300.getInt("CODCFO");
                if (codCFO == 0) {
                    codCFO = dmTSI.CFO(rsRegC300.getString("TIPSUBST"), rsRegC300.getString("CLASSIFICMS"), rsRegC300.getString("USOPROD"), rsRegC300.getString("TIPMOV"), rsRegC300.getBigDecimal("BASESUBSTIT"), rsRegC300.getBigDecimal("BASEICMS"), rsRegC300.getBigDecimal("CODTRIB"), dmTSI.CFONota(resultSetRegC020.getBigDecimal("NUNOTA")), dmTSI.getGrupoICMS(rsRegC300.getBigDecimal("CODGRUPOPROD")));
                }
                BigDecimal curVlrTot;
                BigDecimal curVlrDesc;
                BigDecimal curVlrUnit;  
                if( fbooConfirmouDescontoGrandeCarga) {
	                	curVlrTot = rsRegC300.getBigDecimal("VLRTOT").add(rsRegC300.getBigDecimal("VLRJUROS"));
	                	curVlrDesc = rsRegC300.getBigDecimal("VLRDESC").add(rsRegC300.getBigDecimal("VLRREPRED")).add(rsRegC300.getBigDecimal("VLRJUROS"));
	                	curVlrUnit = BigDecimalUtil.truncate(curVlrTot.divide(rsRegC300.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
                } else if (ComercialUtils.temValorLiquidoItemNfe(resultSetRegC020.getInt("CODMODDOC"), rsReg0000.getString("VLRLIQITEMNFE"), rsReg0000.getString("VLRLIQITEMNFCE"), resultSetRegC020.getString("VLRLIQITEMNFE"))) {
            		if (rsRegC300.getInt("CODMOTDESONERAICMS") != 0) {
            			// Item com motivo de desoneracao: so o VLRDESC sai do total, o VLRREPRED fica como desconto
                		curVlrTot = rsRegC300.getBigDecimal("VLRTOT").subtract(rsRegC300.getBigDecimal("VLRDESC"));
                		curVlrDesc = rsRegC300.getBigDecimal("VLRREPRED");
                	} else {
                		curVlrTot = rsRegC300.getBigDecimal("VLRTOT").subtract(rsRegC300.getBigDecimal("VLRDESC")).subtract(rsRegC300.getBigDecimal("VLRREPRED"));
                		curVlrDesc = BigDecimal.ZERO;
                	}
                	
                	curVlrUnit = BigDecimalUtil.truncate(curVlrTot.divide(rsRegC300.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
                } else {
                	// TOP n TEM VALOR LIQUIDO - NA S.I. GERA DESCONTO (VLRDESC [Sem Frete, pela S.I.] + VLRREPRED) em outros campos (VLRTOT)
                	curVlrTot = rsRegC300.getBigDecimal("VLRTOT");
                	curVlrDesc = rsRegC300.getBigDecimal("VLRDESC").add(rsRegC300.getBigDecimal("VLRREPRED"));
                	curVlrUnit = BigDecimalUtil.truncate(rsRegC300.getBigDecimal("VLRUNIT"), 3);
                }
                QueMRegC300Bean mRegC300 = new QueMRegC300Bean();
                if (params.getListaRegistros().contains("C005")) {
                    mRegC300.setIND_IFVisible(true);
                    mRegC300.setITEM_PORTVisible(true);
                    mRegC300.setRED_BC_ICMSVisible(true);
                } else {
                    mRegC300.setIND_IFVisible(false);
                    mRegC300.setITEM_PORTVisible(false);
                    mRegC300.setRED_BC_ICMSVisible(false);
                }
                mRegC300.setChave(rsRegC300.getBigDecimal("NUNOTA"));
                mRegC300.setReg("C300");
                mRegC300.setNum_Item(1L);
                mRegC300.setCod_Item(this.getCodigoProduto(rsRegC300.getString("PRODUTONFE"), rsRegC300.getLong("CODPROD")));
                this.guardarProduto(rsRegC300.getLong("CODPROD"), mRegC300.getCod_Item());
                mRegC300.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".", ""));
                mRegC300.setQtd(PersistenceHelper.formatBigDecimal(rsRegC300.getBigDecimal("QTDNEG").setScale(0, 6), 3).replace(".", ""));
                mRegC300.setUnid(rsRegC300.getString("CODVOL"));
                mRegC300.setVl_Item(BigDecimalUtil.getRounded(curVlrTot, 2));
                mRegC300.setVl_Desc_I(curVlrDesc);
                if (rsRegC300.getInt("ATUALESTOQUE") == 0) {
                    mRegC300.setInd_Mov("1");
                } else {
                    mRegC300.setInd_Mov("0");
                }
                mRegC300.setCod_Ncm(StringUtils.padl(StringUtils.getEmptyAsNull(rsRegC300.getString("COD_NCM")), 8, '0').substring(0, 8));
                mRegC300.setEx_Ncm(0L);
                mRegC300.setEx_II(0L);
                // This branch fixes CST, the Ex fields and the ST rate, and it does not rewrite
                // the CFOP first digit.
                mRegC300.setCst("000");
                mRegC300.setCfop(codCFO);
                mRegC300.setVl_Bc_Icms_I(rsRegC300.getBigDecimal("BASEICMS"));
                mRegC300.setAliq_Icms(aliqICMS);
                mRegC300.setVl_Icms_I(rsRegC300.getBigDecimal("VLRICMS"));
                mRegC300.setVl_Bc_St_I(rsRegC300.getBigDecimal("BASESUBSTIT"));
                mRegC300.setAliq_St(BigDecimal.ZERO);
                mRegC300.setVl_St_I(rsRegC300.getBigDecimal("VLRSUBST"));
                mRegC300.setCtIpi(0L);
                mRegC300.setVl_Bc_Ipi(rsRegC300.getBigDecimal("BASEIPI"));
                mRegC300.setAliq_Ipi(rsRegC300.getBigDecimal("ALIQIPI"));
                mRegC300.setVl_Ipi_I(rsRegC300.getBigDecimal("VLRIPI"));
                ++this.qtdRegC300;
                this.insereLinhaTxt(mRegC300, mRegC300.getReg());
            }
        } finally {
            // Both cursors are closed on every exit, including the early return and exceptions.
            PersistenceHelper.closeResultSet(rsTotItens);
            PersistenceHelper.closeResultSet(rsRegC300);
        }

    }
}
