package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtare.LivDTare;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.mutable.MutableDouble;

/**
 * Builds the Sintegra register 54 lines for one company and period. Several fields (CGC, UF,
 * InscEstadual, Modelo, strSerie, Nota, NUNOTA, BaseSubs, Item999) are shared scratch state.
 * Helper calls fill them and the line builders read them, so the order of calls inside Registro54
 * matters.
 */
public class SintegraService {
	/** As propriedades desta classe */
	EntityFacade entityFacade;
	LivDTSin dmSintegra = null;
	ConvenioICMSEnum convenioICMS = ConvenioICMSEnum.ci31_99;
	BasDTSIService dmTSI = null;
	EstBibService estbib = null;
	LivDTare dmTareROI = null;
	MemReg54Bean internalReg54 = null;
	EstdNum dmNumeracao = null;
	List<MemReg54Bean> memReg54 = new ArrayList<MemReg54Bean>();
	protected boolean booROI = false;
	String strTOPSConsumo = "";
	boolean booHauni = false;
	boolean fbooConfirmouDescontoGrandeCarga = false;
	boolean fEhLivroPorSequencia = false;
	
	/**
	 * Set per row by carregarCGCInscUF and per note inside Registro54. They hold the last written
	 * values, not the company's own data.
	 */
	String CGC = "";
	String UF = "";
	String InscEstadual = "";
	String Modelo = "";
	String strSerie = "";
	String strSubSerie = "";
	BigDecimal BaseSubs = BigDecimal.ZERO;
	BigDecimal Nota = BigDecimal.ZERO;
	BigDecimal NUNOTA = BigDecimal.ZERO;
	BigDecimal Item999 = BigDecimal.ZERO;
	
	/**
	 * Faz a criação do registro 54
	 * @throws Exception 
	 */
	protected int Registro54(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		String LIVRO1PARA1TGFITE = "";
		String VLRLIQITEMNFE = "";
		String VLRLIQITEMNFCE = "";
		String EmpPRODEPE= "";
		String REG54SEQ997ST="";
		// This local UF hides the field of the same name. The local holds the company UF from
		// queReg10 and is used only for the RS test at 762. this.UF holds the participant UF set
		// by carregarCGCInscUF and is copied into each entry at 114.
		String UF = "";

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 54...");

		final boolean EhPernambuco=EhEmpresaPernambuco(params.getCodEmpresa());

		final ResultSetDecorator rs_queReg10 = this.AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
		try {

			// With no company row, every flag stays "", so each equals("S") test below is false.
			if(rs_queReg10.next()){
				LIVRO1PARA1TGFITE = rs_queReg10.getString("LIVRO1PARA1TGFITE");
				VLRLIQITEMNFE = rs_queReg10.getString("VLRLIQITEMNFE");
				VLRLIQITEMNFCE = rs_queReg10.getString("VLRLIQITEMNFCE");
				EmpPRODEPE = rs_queReg10.getString("PRODEPE");
				REG54SEQ997ST = rs_queReg10.getString("REG54SEQ997ST");
				UF = rs_queReg10.getString("UF");
			}
		} finally{
			JdbcUtils.closeResultSet(rs_queReg10);
		}
		
		// Must run before executeQuery at 101. Removing the SEQUENCIA comment changes the SQL of
		// queReg54, and only then can the SEQUENCIA column be read at 120.
		if(fEhLivroPorSequencia){
			dmSintegra.queReg54().removeSQLComment("SEQUENCIA");
		}

		/* Envia parâmetros */
		dmSintegra.queReg54().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg54().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg54().setNamedParameter("DTFIM", params.getDtFinal());

		/* Abre a query */	
		final ResultSetDecorator rs_queReg54 = new ResultSetDecorator(dmSintegra.queReg54().executeQuery());		
		try{
			/* colocando os registros do livro em memória */
			memReg54.clear();
			while(rs_queReg54.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				BigDecimal nuNota = rs_queReg54.getBigDecimal("NUNOTA");

				// Must run before the setters below, which read CGC, InscEstadual and this.UF as
				// this call leaves them.
				carregarCGCInscUF(rs_queReg54,params.getCodEmpresa(),params);
				MemReg54Bean internalReg54 = new MemReg54Bean();
				internalReg54.setCGC(CGC);
				internalReg54.setINSCESTADUAL(InscEstadual);
				internalReg54.setUF(this.UF);
				internalReg54.setSERIENOTA(rs_queReg54.getString("SERIENOTA"));
				internalReg54.setNUMNOTA(getNumeroNota(rs_queReg54.getBigDecimal("NUMNOTA")));
				internalReg54.setNUNOTA(nuNota);

				if(fEhLivroPorSequencia){
					internalReg54.setSEQUENCIA(rs_queReg54.getBigDecimal("SEQUENCIA"));
				} else {
					internalReg54.setSEQUENCIA(BigDecimal.ZERO);
				}

				internalReg54.setDHMOV(rs_queReg54.getTimestamp("DHMOV"));
				internalReg54.setORIGEM(rs_queReg54.getString("ORIGEM"));
				internalReg54.setCODPARC(rs_queReg54.getBigDecimal("CODPARC"));
				internalReg54.setCODEMP(rs_queReg54.getBigDecimal("CODEMP"));
				internalReg54.setBASERETENCAO(rs_queReg54.getBigDecimal("BASERETENCAO"));
				internalReg54.setENTSAI(rs_queReg54.getString("ENTSAI"));
				internalReg54.setVLRCTB(rs_queReg54.getBigDecimal("VLRCTB"));
				internalReg54.setBASEICMS(rs_queReg54.getBigDecimal("BASEICMS"));
				internalReg54.setVLRICMS(rs_queReg54.getBigDecimal("VLRICMS"));
				internalReg54.setBASEIPI(rs_queReg54.getBigDecimal("BASEIPI"));
				internalReg54.setVLRIPI(rs_queReg54.getBigDecimal("VLRIPI"));
				internalReg54.setCODCFO(rs_queReg54.getBigDecimal("CODCFO"));
				internalReg54.setCODMODDOC(rs_queReg54.getBigDecimal("CODMODDOC"));
				internalReg54.setTIPICMS(rs_queReg54.getString("TIPICMS"));
				internalReg54.setALIQICMS(rs_queReg54.getBigDecimal("ALIQICMS"));
				internalReg54.setCODTRIB(rs_queReg54.getBigDecimal("CODTRIB"));				
				internalReg54.setTIPOIMPKIT(rs_queReg54.getString("TIPOIMPKIT"));
				
				// For Pernambuco entries, BASERETENCAO is zeroed before the entry is stored, so
				// later 997 totals never include it.
				if(internalReg54.getUF().equals("PE") && internalReg54.getENTSAI().equals("E")){
					internalReg54.setBASERETENCAO(BigDecimal.ZERO);
				}

				memReg54.add(internalReg54);
			}

			// Closed as soon as the entries are in memory. The finally block closes it again on
			// every path.
			rs_queReg54.close();
			// The look-ahead at 490 and 748 compares the next entry's NUNOTA with intNunota. That
			// relies on this sort placing entries of one NUNOTA next to each other.
			Collections.sort(memReg54);

			BigDecimal intNunota = BigDecimal.ZERO;
			BigDecimal dobAliqICMS = BigDecimal.ZERO;
			BigDecimal intCodTrib = BigDecimal.ZERO;
			BigDecimal intCodCFO = BigDecimal.ZERO;

			/* Variaveis usadas na montagem do layout */
			BigDecimal antNumNota = BigDecimal.ZERO;
			BigDecimal antCodParc = BigDecimal.ZERO;
			String antSerie = "";
			// Item number inside one fiscal note, written as 3 digits. It restarts at 1 whenever
			// note number, partner or series changes.
			int Sequencia = 0;

			BigDecimal curVlrTot = BigDecimal.ZERO;
			BigDecimal curVlrDesc = BigDecimal.ZERO;
			BigDecimal VlrDescTot = BigDecimal.ZERO;
			BigDecimal BaseICMS = BigDecimal.ZERO;
			BigDecimal curVlrIPI = BigDecimal.ZERO;
			BigDecimal AliqICMS = BigDecimal.ZERO;

			String strCodProd = "";
			String strCodProd14 = "";

			BigDecimal qtdNeg = BigDecimal.ZERO;
			String strLinha = "";
			String strPRODEPE = "";

			int CodCFO = 0;

			BigDecimal cur997VLRCTB = BigDecimal.ZERO;
			BigDecimal cur997BASEICMS = BigDecimal.ZERO;
			BigDecimal cur997BASERETENCAO = BigDecimal.ZERO;
			BigDecimal cur997VLRIPI = BigDecimal.ZERO;
			String strTemIss = "";
			
			DynamicVO vo =  null;
			ResultSetDecorator rs_queNota = null;
			List<String> lisNota = new ArrayList<String>();
			
			int index = 0;
			// Uses a manual index because the branches move index themselves: they look ahead one
			// entry and may step back.
			while(index<memReg54.size()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				MemReg54Bean internalReg54 = (MemReg54Bean) memReg54.get(index);
				
				PreencherTotItens(internalReg54, params);

				if (internalReg54.getORIGEM().equals("E")) {
					if (!fEhLivroPorSequencia) {
						// Without per-sequence books, queNota returns every item of the note. An
						// entry whose NUNOTA, 2-decimal aliquot, CODTRIB and CFO equal the
						// previous entry's would select the same items again, so it is skipped.
						if (intNunota.compareTo(internalReg54.getNUNOTA()) == 0 && BigDecimalUtil.getRounded(dobAliqICMS,2).compareTo(BigDecimalUtil.getRounded(internalReg54.getALIQICMS(),2)) == 0 && intCodTrib.compareTo(internalReg54.getCODTRIB()) == 0 && intCodCFO.compareTo(internalReg54.getCODCFO()) == 0) {
							index++;
							continue;
						}
					}
					
					intNunota = internalReg54.getNUNOTA();
					dobAliqICMS = internalReg54.getALIQICMS();
					intCodTrib = internalReg54.getCODTRIB();
					intCodCFO = internalReg54.getCODCFO();

					/* Envia parâmetros */
					dmSintegra.queNota().setNamedParameter("NUNOTA", internalReg54.getNUNOTA());
					// The first query always uses SEQUENCIA zero. CalcularIndices at 240 reads
					// this result, and only afterwards may the result be replaced by a single-item
					// query.
					dmSintegra.queNota().setNamedParameter("SEQUENCIA", BigDecimal.ZERO);
					dmSintegra.queNota().setNamedParameter("ENTSAI", internalReg54.getENTSAI());

					/* Abre a query */
					dmSintegra.queNota().setScrollableResult(true);
					rs_queNota = new ResultSetDecorator(dmSintegra.queNota().executeQuery());

					try {
						if (rs_queNota.next()) {
							// Both sides are wrapped in commas so whole codes are compared. For
							// example, with strTOPSConsumo "1,12", operation 12 matches ",12," and
							// operation 2 does not match, because ",2," is not in ",1,12,".
							final String oper = "," + rs_queNota.getString("CODTIPOPER") + ",";
							if(("," + this.strTOPSConsumo + ",").contains(oper)){
								index++;
								continue;
							}
							
							// The large-load discount applies only when the library setting
							// enables it and this note is confirmed. The result stays in the field
							// for the value choice at 307.
							fbooConfirmouDescontoGrandeCarga = estbib.getFUsaDescGrdCar() && dmNumeracao.confirmouDescontoGrandeCarga(rs_queNota.getInt("NUNOTA"));

							MutableDouble indDesc = new MutableDouble();
				            MutableDouble indBaseICMS = new MutableDouble();
				            MutableDouble indBaseST = new MutableDouble(); 
				            MutableDouble indBaseIPI = new MutableDouble(); 
				            MutableDouble indVlrIPI = new MutableDouble();
				            MutableDouble curRestoVlrDesc = new MutableDouble();
				            MutableDouble curRestoBaseICMS = new MutableDouble();
				            MutableDouble curRestoBaseST = new MutableDouble();
				            MutableDouble curRestoBaseIPI = new MutableDouble();
				            MutableDouble curRestoVlrIPI = new MutableDouble();

				            // Fills the proportional indices and the rounding remainders as output
				            // parameters. Below, each remainder is added once, to the first item
				            // where the rounded share plus the remainder stays positive, and is
				            // then set to zero. For example, 250.00 × 0.04 = 10.00, plus a
				            // remainder of 0.01 gives 10.01, and later items get no remainder.
				            this.CalcularIndices(indDesc, indBaseICMS, indBaseST, indBaseIPI, indVlrIPI, curRestoVlrDesc, curRestoBaseICMS, curRestoBaseST, curRestoBaseIPI, curRestoVlrIPI, rs_queNota);
				            
				            // Re-queries with the entry's own SEQUENCIA when it is greater than
				            // zero. The indices above keep the values computed from the whole-note
				            // result.
				            if ((internalReg54.getSEQUENCIA()).compareTo(BigDecimal.ZERO) == 1) {
					            JdbcUtils.closeResultSet(rs_queNota);
					            /* Envia parâmetros */
								dmSintegra.queNota().setNamedParameter("NUNOTA", internalReg54.getNUNOTA());
								dmSintegra.queNota().setNamedParameter("SEQUENCIA", internalReg54.getSEQUENCIA());
								dmSintegra.queNota().setNamedParameter("ENTSAI", internalReg54.getENTSAI());

					            dmSintegra.queNota().setScrollableResult(true);
								rs_queNota = new ResultSetDecorator(dmSintegra.queNota().executeQuery());
				            }

				            // A new note, partner or series restarts numbering and clears lisNota.
				            // lisNota holds "NUNOTA-SEQUENCIA" keys, so an item is never written
				            // twice inside one note.
				            if ((antNumNota.compareTo(internalReg54.getNUMNOTA()) != 0) || (antCodParc.compareTo(internalReg54.getCODPARC()) !=0) || (antSerie.compareTo(internalReg54.getSERIENOTA()) != 0)) {
				                Sequencia = 1;
				                antNumNota = internalReg54.getNUMNOTA();
				                antCodParc = internalReg54.getCODPARC();
				                antSerie = internalReg54.getSERIENOTA();
				                lisNota.clear();
				            }
				            
				            Nota = internalReg54.getNUMNOTA();
				            NUNOTA = internalReg54.getNUNOTA();
				            CGC = internalReg54.getCGC();
				            Modelo = dmTSI.getCodModDocGov(internalReg54.getCODMODDOC());
				            strSerie = getSerie(internalReg54.getSERIENOTA());
				            strSubSerie = "";

				            // Rewinds because the next() at 220 already moved onto the first row.
				            rs_queNota.beforeFirst();
				            while (rs_queNota.next()) {
								BackgroundProcess.getInstance().isCanceledProcess();

				                CodCFO = rs_queNota.getInt("CODCFOITE");
				                
				                // An item without its own CFO gets one from dmTSI.CFO. ISS counts
				                // only when CALCISS, TOPTEMISS and PROTEMISS are all "S".
				                if (CodCFO == 0) {
				                    if(("S".equals(rs_queNota.getString("CALCISS"))) && ("S".equals(rs_queNota.getString("TOPTEMISS"))) && ("S".equals(rs_queNota.getString("PROTEMISS")))) {
				                        strTemIss = "S";
				                    } else { 
				                    	strTemIss = "N";
				                    }

				                    CodCFO = dmTSI.CFO(rs_queNota.getString("TIPSUBST"), rs_queNota.getString("CLASSIFICMS"), rs_queNota.getString("USOPROD"), rs_queNota.getString("TIPMOV"), rs_queNota.getBigDecimal("BASESUBSTIT"), rs_queNota.getBigDecimal("BASEICMS"), rs_queNota.getBigDecimal("CODTRIB"), dmTSI.CFONota(internalReg54.getNUNOTA()), dmTSI.getGrupoICMS(rs_queNota.getBigDecimal("CODGRUPOPROD")), BigDecimal.ZERO, strTemIss);
				                }
				                
				                // Incoming entries turn an outgoing CFO into the matching incoming
				                // one by subtraction. 5102 becomes 1102, 6102 becomes 2102, and
				                // the 3-digit 512 becomes 112.
				                if ((internalReg54.getENTSAI()).equals("E")) {
				                    if(CodCFO >= 5000) {
				                        CodCFO = CodCFO - 4000;
				                    } else if(CodCFO >= 500 && CodCFO < 1000) {
				                        CodCFO = CodCFO - 400;
				                    }
				                }

				                // Applies only to Hauni with per-sequence books, 1-to-1 item
				                // books, and a CFO from 3000 to 3999. The CFO, ST base, ICMS base
				                // and IPI then come from the TGFLIV entry, not from the item.
				                boolean booNotaImportacao = booHauni && fEhLivroPorSequencia && (LIVRO1PARA1TGFITE.equals("S")) && CodCFO >= 3000 && CodCFO <= 3999;
				                if (booNotaImportacao) {
				                	Collection<?> rs_queBuscaTGFLIV = getTGFLIV(internalReg54.getNUNOTA(),rs_queNota.getBigDecimal("SEQUENCIA"));
				                	
				                	if (rs_queBuscaTGFLIV != null && rs_queBuscaTGFLIV.iterator().hasNext()) {
				                        vo =  (DynamicVO)rs_queBuscaTGFLIV.iterator().next();
					                    CodCFO = vo.asInt("CODCFO");
				                	}
				                }
				                
				                // An item is written when three things hold. First, its CFO equals
				                // the entry's. Second, the CODTRIB/aliquot option is off, or the
				                // CFO is outside 1000–2999 and 5000–7999, or CODTRIB matches and
				                // either the 2-decimal aliquot matches or TIPICMS is not "1".
				                // Third, its key is not yet in lisNota.
				                if ((internalReg54.getCODCFO().intValue() == CodCFO) && (!params.isRegistro54CodTribAliqIcms() || !(((CodCFO >= 1000  && CodCFO <= 2999) || (CodCFO >= 5000 && CodCFO <= 7999)))
				                                                                                || (internalReg54.getCODTRIB().compareTo(rs_queNota.getBigDecimal("CODTRIB")) == 0 && (BigDecimalUtil.getRounded(internalReg54.getALIQICMS(),2).compareTo(BigDecimalUtil.getRounded(rs_queNota.getBigDecimal("ALIQICMS"),2)) == 0 || !internalReg54.getTIPICMS().equals("1")))) 
				                            && (lisNota.indexOf(internalReg54.getNUNOTA().intValue() + "-" + rs_queNota.getString("SEQUENCIA")) < 0)) { 
				                    lisNota.add(internalReg54.getNUNOTA().intValue() + "-" + rs_queNota.getString("SEQUENCIA"));
				                    
				                    if (fbooConfirmouDescontoGrandeCarga) {
				                        // Interest is added to both the total and the discount, so
				                        // the net value is unchanged. For example, VLRTOT 100,
				                        // VLRJUROS 5, VLRDESC 10 and VLRREPRED 0 give a total of
				                        // 105, a discount of 15 and a net of 90.
				                        curVlrTot = new BigDecimal(rs_queNota.getDouble("VLRTOT") + rs_queNota.getDouble("VLRJUROS"));
				                        curVlrDesc = new BigDecimal(rs_queNota.getDouble("VLRDESC") + rs_queNota.getDouble("VLRREPRED") + rs_queNota.getDouble("VLRJUROS"));
				                    } else if (ComercialUtils.temValorLiquidoItemNfe(
										rs_queNota.getInt("CODMODDOC"), VLRLIQITEMNFE,
										VLRLIQITEMNFCE, rs_queNota.getString("VLRLIQITEMNFE"))) {
										// With the net item value setting on, a nonzero
										// CODMOTDESONERAICMS keeps VLRREPRED as the discount and
										// subtracts only VLRDESC. Otherwise both are subtracted
										// and the discount is zero.
										if ( rs_queNota.getBigDecimal("CODMOTDESONERAICMS").compareTo(BigDecimal.ZERO)!=0 ){
											curVlrTot = (rs_queNota.getBigDecimal("VLRTOT")).subtract(rs_queNota.getBigDecimal("VLRDESC"));
											curVlrDesc = rs_queNota.getBigDecimal("VLRREPRED");
										} else {
											curVlrTot = new BigDecimal(
												rs_queNota.getDouble("VLRTOT")- rs_queNota.getDouble("VLRDESC")-rs_queNota.getDouble("VLRREPRED")
											);
											curVlrDesc = BigDecimal.ZERO;
										}
									} else {
				                    	curVlrTot = rs_queNota.getBigDecimal("VLRTOT");
				                    	curVlrDesc = (rs_queNota.getBigDecimal("VLRDESC")).add(rs_queNota.getBigDecimal("VLRREPRED"));
				                    }
				                    // A zero header discount means the item gets no share and any
				                    // remainder is not used.
				                    if ((rs_queNota.getDouble("VLRDESCTOT")) == 0) {
				                        VlrDescTot = BigDecimal.ZERO;
				                    } else {
				                        VlrDescTot = BigDecimalUtil.getRounded(curVlrTot.doubleValue() * indDesc.doubleValue(),2);
				                        if ((curRestoVlrDesc.doubleValue() != 0) && (VlrDescTot.doubleValue() + curRestoVlrDesc.doubleValue()) > 0) {
				                            VlrDescTot = BigDecimal.valueOf(VlrDescTot.doubleValue() + curRestoVlrDesc.doubleValue());
				                            curRestoVlrDesc.setValue(0.0);
				                        }
				                    }
				                    
									// Import notes take the ST base, ICMS base and IPI from the
									// TGFLIV entry. When there is no entry, the value is zero.
									if (booNotaImportacao) {
					                    BaseSubs = vo == null ? BigDecimal.ZERO : vo.asBigDecimal("BASERETENCAO");
									} else if ((rs_queNota.getDouble("BASESUBSTIT")) == 0) {
				                        BaseSubs = BigDecimal.ZERO;
				                    } else {
				                        BaseSubs = BigDecimalUtil.getRounded(rs_queNota.getDouble("BASESUBSTIT") * indBaseST.doubleValue(),2);
				                        if ((curRestoBaseST.doubleValue() != 0) && (BaseSubs.doubleValue() + curRestoBaseST.doubleValue()) > 0) {
				                            BaseSubs = BigDecimal.valueOf(BaseSubs.doubleValue() + curRestoBaseST.doubleValue());
				                            curRestoBaseST.setValue(0.0);
				                        }
				                    }
									if (booNotaImportacao) {
										BaseICMS = vo == null ? BigDecimal.ZERO : vo.asBigDecimal("BASEICMS");
									} else if ((rs_queNota.getDouble("BASEICMS")) == 0) {
				                        BaseICMS = BigDecimal.ZERO;
				                    } else {
					                    BaseICMS = BigDecimalUtil.getRounded(rs_queNota.getDouble("BASEICMS") * indBaseICMS.doubleValue(),2);
				                        if ((curRestoBaseICMS.doubleValue() != 0) && (BaseICMS.doubleValue() + curRestoBaseICMS.doubleValue()) > 0) {
				                        	BaseICMS = BigDecimalUtil.getRounded(BaseICMS.doubleValue() + curRestoBaseICMS.doubleValue(),2);
				                            curRestoBaseICMS.setValue(0.0);
				                        }
				                    }
									if (booNotaImportacao) {
										curVlrIPI = vo == null ? BigDecimal.ZERO : vo.asBigDecimal("VLRIPI");
									} else if ((rs_queNota.getDouble("VLRIPI")) == 0) {
				                        curVlrIPI = BigDecimal.ZERO;
				                    } else {
				                        curVlrIPI = BigDecimalUtil.getRounded(rs_queNota.getDouble("VLRIPI") * indVlrIPI.doubleValue(),2);
				                        if ((curRestoVlrIPI.doubleValue() != 0) && (curVlrIPI.doubleValue() + curRestoVlrIPI.doubleValue()) > 0) {
				                            curVlrIPI = new BigDecimal(curVlrIPI.doubleValue() + curRestoVlrIPI.doubleValue());
				                            curRestoVlrIPI.setValue(0.0);
				                        }
				                    }
				                    // The aliquot comes from the item when three things hold:
				                    // outrasICMS is false; the entry is not incoming with an ST
				                    // base and a zero ICMS base; and the base or the item aliquot
				                    // is nonzero. CODTRIB 60 and 30 still give zero. If those
				                    // conditions fail but the CFO matches the entry, the book
				                    // aliquot is used. Otherwise the lowest aliquot is taken from
				                    // MovimentoLivroFiscal for this note and CFO, and finding none
				                    // aborts the whole generation.
				                    if (!this.outrasICMS(internalReg54, rs_queNota) && (!internalReg54.getENTSAI().equals("E") || !((rs_queNota.getDouble("BASESUBSTIT")) > 0) || (BaseICMS.compareTo(BigDecimal.ZERO) != 0)) && ((BaseICMS.compareTo(BigDecimal.ZERO) != 0) || ((rs_queNota.getDouble("ALIQICMS")) != 0))) {
				                        if (!(rs_queNota.getInt("CODTRIB") == 60 || rs_queNota.getInt("CODTRIB") == 30)) {
				                            AliqICMS = rs_queNota.getBigDecimal("ALIQICMS");
				                        } else {
				                            AliqICMS = BigDecimal.ZERO;
				                        }
				                    } else if (internalReg54.getCODCFO().intValue() == CodCFO) {
				                        AliqICMS = internalReg54.getALIQICMS();
				                    } else {
										FinderWrapper finder = new FinderWrapper("MovimentoLivroFiscal",
																					"NUNOTA = ? AND CODCFO = ?");
										finder.setFinderArguments(new Object[]{intNunota, CodCFO});
										finder.setOrderBy("ALIQICMS");
										
										Collection<?> queLivro54 = entityFacade.findByDynamicFinderAsVO(finder);
										if (queLivro54.size() == 0){
 											throw new Exception("Erro a NF esta resultando uma CFO diferente da registrada no Livro. NUNOTA:" + intNunota);
 										}
										DynamicVO queLivro54VO = (DynamicVO) queLivro54.iterator().next();
										AliqICMS = queLivro54VO.asBigDecimal("ALIQICMS");
				                    }
				                    // A positive base with a zero aliquot is dropped when the book
				                    // entry also has a zero base.
				                    if(AliqICMS.compareTo(BigDecimal.ZERO) == 0 && internalReg54.getBASEICMS().compareTo(BigDecimal.ZERO) == 0 && BaseICMS.compareTo(BigDecimal.ZERO) > 0) {
				                    	BaseICMS = BigDecimal.ZERO;
				                    }

				                    strCodProd = getCodigoProduto(rs_queNota.getString("PRODUTONFE"), rs_queNota.getBigDecimal("CODPROD"), false, params);
				                    if(booROI) {
				                        // With ROI, the code is the getItemPortaria384 prefix plus
				                        // the product padded to 12. Otherwise the product is
				                        // padded to 14.
				                        strCodProd = (dmTareROI.getItemPortaria384(rs_queNota.getString("CODPRODROI"), rs_queNota.getString("TIPSUBST"), rs_queNota.getString("CLASSIFICMS"), rs_queNota.getBigDecimal("CODCFOITE")) + StringUtils.pad(strCodProd, 12));
				                    } else {
				                        strCodProd = StringUtils.pad(strCodProd, 14);
				                    }

				                    if (params.isCodigoProdutoComZerosEsquerda()) {
				                    	// Trims and then left-fills with '0' to 14 characters. For
				                    	// example, "123" becomes "00000000000123".
				                    	strCodProd14 = StringUtils.padl(strCodProd.trim(), 14, '0');
			                    	} else {
				                    	strCodProd14 = strCodProd;
				                    }	
				                    
				                    this.GuardarProduto(rs_queNota.getBigDecimal("CODPROD"), strCodProd14, params);

				                    qtdNeg = new BigDecimal((rs_queNota.getDouble("QTDNEG") * 1000.000) / 1000.000);
				                    // A zero quantity is written as 0.001, so item lines never
				                    // carry quantity zero.
				                    if (qtdNeg.compareTo(BigDecimal.ZERO) == 0) {
				                        qtdNeg = new BigDecimal(BigDecimal.valueOf(0.001).doubleValue());
				                    }
				                    
				                    // For import notes, the TGFDIN values replace the aliquot,
				                    // base and IPI only when those were already positive. The base
				                    // is then adjusted by a second lookup: it is added when the
				                    // base exceeds its absolute value, otherwise the base becomes
				                    // zero. For example, 1000 and -200 give 800, while 150 and
				                    // -200 give 0.
				                    if (rs_queNota.getString("TEMII").equals("S")) {
				                        ResultSetDecorator rs_queTGFDIN = AbrirTGFDIN(intNunota, rs_queNota.getBigDecimal("SEQUENCIA"), 1, 1, rs_queNota.getString("DIGINFIMPORTA"));
				                        try {
					                        if (rs_queTGFDIN.next()) {
					                            if (AliqICMS.compareTo(BigDecimal.ZERO) > 0) {
					                                AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
					                            }
					                            if (BaseICMS.compareTo(BigDecimal.ZERO) > 0) {
					                                BaseICMS = rs_queTGFDIN.getBigDecimal("BASERED");
				                                    // Each result set is closed before the variable is
				                                    // reassigned. The finally block closes only the last
				                                    // one.
				                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
					                                rs_queTGFDIN = AbrirTGFDIN(intNunota, rs_queNota.getBigDecimal("SEQUENCIA"), 1, 8, rs_queNota.getString("DIGINFIMPORTA"));
					                                if (rs_queTGFDIN.next() && rs_queTGFDIN.getDouble("BASERED") != 0) {
					                                    if (BaseICMS.compareTo((rs_queTGFDIN.getBigDecimal("BASERED")).abs()) > 0) {
					                                        BaseICMS = BaseICMS.add(rs_queTGFDIN.getBigDecimal("BASERED"));
					                                    } else {
					                                        BaseICMS = BigDecimal.ZERO;
					                                    }
					                                }
					                            }
					                        }
				                            JdbcUtils.closeResultSet(rs_queTGFDIN);
				                            
				                            rs_queTGFDIN = AbrirTGFDIN(intNunota, rs_queNota.getBigDecimal("SEQUENCIA"), 3, 1, rs_queNota.getString("DIGINFIMPORTA"));
				                            if (rs_queTGFDIN.next() && curVlrIPI.compareTo(BigDecimal.ZERO) > 0) {
				                                curVlrIPI = rs_queTGFDIN.getBigDecimal("VALOR");
				                            }
				                        } finally {
				                            JdbcUtils.closeResultSet(rs_queTGFDIN);
				                        }
				                    }

				                    // Runs only when the retained-tax setting is filled and the
				                    // item has a CODSUFRAMA. The value found in queTGFIMN is added
				                    // to the discount.
				                    if (!dmSintegra.getCodImpRetReg54().isEmpty() && (rs_queNota.findColumn("CODSUFRAMA") >= 0) && !rs_queNota.getString("CODSUFRAMA").isEmpty()) {
				                        dmSintegra.queTGFIMN().setNamedParameter("NUNOTA", rs_queNota.getBigDecimal("NUNOTA"));
				                        dmSintegra.queTGFIMN().setNamedParameter("SEQUENCIA", rs_queNota.getBigDecimal("SEQUENCIA"));
				                        ResultSetDecorator rs_queTGFIMN = new ResultSetDecorator(dmSintegra.queTGFIMN().executeQuery());
				                        try {
					                        if (rs_queTGFIMN.next()) {
					                            curVlrDesc = curVlrDesc.add(rs_queTGFIMN.getBigDecimal("VALOR"));
					                        }
				                        } finally {
				                            JdbcUtils.closeResultSet(rs_queTGFIMN);
				                        }
				                    }
				                    // For Pernambuco with CFO 5929 or 6929, the line is still
				                    // written, but every value field is zero.
				                    if (((CodCFO == 5929) || (CodCFO == 6929)) && EhPernambuco) {
				                        curVlrTot = BigDecimal.ZERO;
				                        curVlrDesc = BigDecimal.ZERO;
				                        VlrDescTot = BigDecimal.ZERO;
				                        BaseICMS = BigDecimal.ZERO;
				                        BaseSubs = BigDecimal.ZERO;
				                        curVlrIPI = BigDecimal.ZERO;
				                    }

				                    // For Pernambuco incoming CFOs 1000–2999, the ST base is not
				                    // reported.
				                    if ((CodCFO >= 1000) && (CodCFO <= 2999) && EhPernambuco) {
				                        BaseSubs = BigDecimal.ZERO;
				                    }
				                    
				                    final boolean isSimples = isEmpresaSimples(params.getCodEmpresa());
				                    
				                    // The line is built in this order: "54", CGC, model, then
				                    // series (3 characters, plus a 2-character subseries under
				                    // ci31_99), then the note number as 6 digits of its absolute
				                    // value. Under ci31_99 the CFO is 3 digits and nothing follows
				                    // it. Otherwise the CFO is 4 digits followed by the CSOSN
				                    // (Simples with CSOSN > 0) or by the product origin plus
				                    // 2-digit CODTRIB. Then come the sequence, the product code,
				                    // quantity, total, discount (item plus header share), ICMS
				                    // base, ST base, IPI and aliquot.
				                    strLinha = "54" + CGC + Modelo + ((convenioICMS == ConvenioICMSEnum.ci31_99) ?(StringUtils.padr(strSerie, 3) + StringUtils.padr(strSubSerie, 2)):StringUtils.padr(strSerie, 3)) + StringUtils.padl(Nota.abs(), 6, '0') + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? StringUtils.padl(CodCFO, 3, '0') :StringUtils.padl(CodCFO, 4, '0') +
				                        ((isSimples && rs_queNota.getInt("CSOSN") > 0) ? StringUtils.padl(rs_queNota.getString("CSOSN"), 3, '0') : (dmTSI.getOrigemProduto(rs_queNota.getString("ORIGPROD"), StringUtils.formatTimestamp(rs_queNota.getTimestamp("DTNEG"), "ddMMyyyy")) + StringUtils.padl(rs_queNota.getBigDecimal("CODTRIB"), 2, '0')))) +
				                        StringUtils.padl(Sequencia, 3, '0') + strCodProd14 + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? NroPuro(StringUtils.formatNumeric("0000000000.000", qtdNeg)) : NroPuro(StringUtils.formatNumeric("00000000.000", qtdNeg))) + NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrTot)) + NroPuro(StringUtils.formatNumeric("0000000000.00", (curVlrDesc.doubleValue() + VlrDescTot.doubleValue()))) +
				                        NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)) + NroPuro(StringUtils.formatNumeric("0000000000.00", BaseSubs)) + NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrIPI)) + NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS)));

				                    // Pernambuco lines also carry the state registration, the
				                    // movement date as yyyyMMdd, the UF and the PRODEPE code.
				                    if (EhPernambuco) {
				                    	strPRODEPE = getPRODEPE(EmpPRODEPE, rs_queNota.getString("APURAPRODEPE"),rs_queNota.getString("INDESPPRODEPE"));

				                        strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				                    }

				                    out.write(strLinha);
				                    out.write("\r\n");
				                    result++;
				                    Sequencia++;
				                }
				            }
				            index++;
				            // If the next entry has the same NUNOTA, the loop continues at that
				            // entry without writing the note trailers. The 991, 992, 997 and 999
				            // lines are therefore written once per note, after its last entry.
				            // Otherwise index steps back so the increment at 784 moves only one
				            // entry.
				            if(index < memReg54.size()){
				            	internalReg54 = (MemReg54Bean) memReg54.get(index);
				            	
				            	if(intNunota.compareTo(internalReg54.getNUNOTA())==0){
				            		continue;
				            	}
				            	else{
				            		index--;
				            		internalReg54 = (MemReg54Bean) memReg54.get(index);
				            	}
				            }

				            // After the item loop the cursor is past the last row. previous()
				            // returns to it so the header columns can be read. With no rows, the
				            // freight line is skipped.
				            if(rs_queNota.previous() && (rs_queNota.getString("TIPFRETE").equals("S")) && ((rs_queNota.getDouble("VLRFRETE")) > 0)) {
				                BaseICMS = BigDecimal.ZERO;
				                AliqICMS = BigDecimal.ZERO;
				                curVlrIPI = BigDecimal.ZERO;
				                if(rs_queNota.getString("TEMII").equals("S")) {
				                    ResultSetDecorator rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 1, 3, rs_queNota.getString("DIGINFIMPORTA"));
				                    try {
					                    if(rs_queTGFDIN.next()) {
					                        BaseICMS = rs_queTGFDIN.getBigDecimal("BASERED");
					                        AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
					                    }
					                    JdbcUtils.closeResultSet(rs_queTGFDIN);
					                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 3, 3, rs_queNota.getString("DIGINFIMPORTA"));
					                    if(rs_queTGFDIN.next()) {
					                        curVlrIPI = rs_queTGFDIN.getBigDecimal("VALOR");
					                    }
				                    } finally {
				                        JdbcUtils.closeResultSet(rs_queTGFDIN);
				                    }
				                }
				                // Freight line 991. The CFO is zero for Pernambuco. The situation
				                // field is "000" under ci31_99, ci69_02 or Pernambuco, otherwise
				                // three spaces. The product field is 14 spaces. VLRFRETE goes in
				                // the column that holds the discount on item lines, and the total
				                // is zero.
				                strLinha = "54" + CGC + Modelo + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (StringUtils.padr(strSerie,3) + StringUtils.padr(strSubSerie,2)) : StringUtils.padr(strSerie, 3)) + StringUtils.padl(Nota.abs(), 6, '0') + ((convenioICMS == ConvenioICMSEnum.ci31_99) ?  (EhPernambuco) ? "000" : StringUtils.padl(CodCFO, 3, '0') : (EhPernambuco) ? "0000" : StringUtils.padl(CodCFO, 4, '0')) + ((convenioICMS == ConvenioICMSEnum.ci31_99 || convenioICMS == ConvenioICMSEnum.ci69_02 || EhPernambuco) ? "000" : "   ") + "991" + "              " + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? NroPuro(StringUtils.formatNumeric("0000000000.000", 0)) : NroPuro(StringUtils.formatNumeric("00000000.000", 0))) + 
				                        NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", rs_queNota.getBigDecimal("VLRFRETE"))) + NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrIPI)) + NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS)));

				                if (EhPernambuco) {
					                strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");

				                    strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				                }

				                out.write(strLinha);
				                out.write("\r\n");
				                result++;
				            }

				            // Insurance line 992. It has the same layout as 991, with VLRSEG in
				            // that column.
				            if((rs_queNota.getDouble("VLRSEG")) > 0) {
				                BaseICMS = BigDecimal.ZERO;
				                AliqICMS = BigDecimal.ZERO;
				                curVlrIPI = BigDecimal.ZERO;
				                if((rs_queNota.getString("TEMII")).equals("S")) {
				                	ResultSetDecorator rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 1, 4, rs_queNota.getString("DIGINFIMPORTA"));
				                	try {
					                    if(rs_queTGFDIN.next()) {
					                        BaseICMS = rs_queTGFDIN.getBigDecimal("BASERED");
					                        AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
					                    }
					                    JdbcUtils.closeResultSet(rs_queTGFDIN);
					                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 3, 4, rs_queNota.getString("DIGINFIMPORTA"));
					                    if(rs_queTGFDIN.next()) {
					                        curVlrIPI = rs_queTGFDIN.getBigDecimal("VALOR");
					                    }
				                	} finally {
				                        JdbcUtils.closeResultSet(rs_queTGFDIN);
				                	}
				                }

				                strLinha = "54" + CGC + Modelo + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (StringUtils.padr(strSerie,3) + StringUtils.padr(strSubSerie,2)) : StringUtils.padr(strSerie, 3)) + StringUtils.padl(Nota.abs(), 6, '0') + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (EhPernambuco) ? "000" : StringUtils.padl(CodCFO, 3, '0') : (EhPernambuco) ? "0000" : StringUtils.padr(CodCFO, 4, '0')) + ((convenioICMS == ConvenioICMSEnum.ci31_99 || convenioICMS == ConvenioICMSEnum.ci69_02 || EhPernambuco) ? "000" : "   ") + "992" + "              " + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? NroPuro(StringUtils.formatNumeric("0000000000.000", 0)) : NroPuro(StringUtils.formatNumeric("00000000.000", 0)))
				                        + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00",rs_queNota.getBigDecimal("VLRSEG"))) + NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrIPI)) + NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS)));

				                if (EhPernambuco) {
					                strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");

				                    strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				                }
				                out.write(strLinha);
				                out.write("\r\n");
				                result++;
				            }

				            // Line 997 for outgoing notes. It is written only when the header has
				            // an ST value and the company flag REG54SEQ997ST is "S". It carries
				            // only CABVLRSUBST.
				            if((internalReg54.getENTSAI()).equals("S") && (rs_queNota.getDouble("CABVLRSUBST")) > 0 && REG54SEQ997ST.equals("S")) {
                                strLinha = "54" + CGC + Modelo + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (StringUtils.padr(strSerie,3) + StringUtils.padr(strSubSerie,2)) : StringUtils.padr(strSerie, 3)) + StringUtils.padl(Nota.abs(), 6, '0') + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (EhPernambuco) ? "000" : StringUtils.padl(CodCFO, 3, '0') : (EhPernambuco) ? "0000" : StringUtils.padr(CodCFO, 4, '0')) + ((convenioICMS == ConvenioICMSEnum.ci31_99 || convenioICMS == ConvenioICMSEnum.ci69_02 || EhPernambuco) ? "000" : "   ") + "997" + "              " + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? NroPuro(StringUtils.formatNumeric("0000000000.000", 0)) : NroPuro(StringUtils.formatNumeric("00000000.000", 0))) + 
								NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", rs_queNota.getBigDecimal("CABVLRSUBST"))) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00.00", 0));

								if (EhPernambuco) {
									strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");
									
				                    strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				                }
								
								out.write(strLinha);
				                out.write("\r\n");
				                result++;
							}
				            
				            // Line 999 value: VLRDESTAQUE, plus IPIEMB and VLREMB only when
				            // TIPIPIEMB is "I", plus VLRJURO. For example, 10 + (2 + 8) + 5 = 25.
				            Item999 = (rs_queNota.getBigDecimal("VLRDESTAQUE")).add((rs_queNota.getString("TIPIPIEMB").equals("I") ? (rs_queNota.getBigDecimal("IPIEMB")).add(rs_queNota.getBigDecimal("VLREMB")) : BigDecimal.ZERO)).add(rs_queNota.getBigDecimal("VLRJURO"));

                            if(Item999.compareTo(BigDecimal.ZERO) > 0) {
                                BaseICMS = BigDecimal.ZERO;
                                AliqICMS = BigDecimal.ZERO;
                                curVlrIPI = BigDecimal.ZERO;

                                if(rs_queNota.getString("TEMII").equals("S")) {
                                	ResultSetDecorator rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 1, 5, rs_queNota.getString("DIGINFIMPORTA"));
                                	try {
	                                    if(rs_queTGFDIN.next()) {
	                                        BaseICMS = rs_queTGFDIN.getBigDecimal("BASERED");
	                                        AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
	                                    }
	                                    
	                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
	                                    
	                                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 1, 6, rs_queNota.getString("DIGINFIMPORTA"));
	                                    
	                                    if(rs_queTGFDIN.next()) {
	                                        BaseICMS = BaseICMS.add(rs_queTGFDIN.getBigDecimal("BASERED"));
	                                        // Bases from the extra lookups are summed. The aliquot
	                                        // is replaced only by a smaller nonzero one, so the
	                                        // lowest nonzero rate is kept.
	                                        if((rs_queTGFDIN.getDouble("ALIQUOTA")) != 0 && (rs_queTGFDIN.getDouble("ALIQUOTA")) < AliqICMS.doubleValue()) {
	                                            AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
	                                        }
	                                    }
	                                    
	                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
	                                    
	                                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 1, 7, rs_queNota.getString("DIGINFIMPORTA"));
	                                    
	                                    if(rs_queTGFDIN.next()) {
	                                        BaseICMS = BaseICMS.add(rs_queTGFDIN.getBigDecimal("BASERED"));
	                                        if((rs_queTGFDIN.getDouble("ALIQUOTA")) != 0 && (rs_queTGFDIN.getDouble("ALIQUOTA")) < AliqICMS.doubleValue()) {
	                                            AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
	                                        }
	                                    }

	                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
	                                    
	                                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 3, 5, rs_queNota.getString("DIGINFIMPORTA"));
	                                    if(rs_queTGFDIN.next()) {
	                                        curVlrIPI = rs_queTGFDIN.getBigDecimal("VALOR");
	                                    }

	                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
	                                    
	                                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 3, 6, rs_queNota.getString("DIGINFIMPORTA"));
	                                    if(rs_queTGFDIN.next()) {
	                                        curVlrIPI = curVlrIPI.add(rs_queTGFDIN.getBigDecimal("VALOR"));
	                                    }
	                                    
	                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
	                                    
	                                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 3, 7, rs_queNota.getString("DIGINFIMPORTA"));
	                                    if(rs_queTGFDIN.next()) {
	                                        curVlrIPI = curVlrIPI.add(rs_queTGFDIN.getBigDecimal("VALOR"));
	                                    }
                                	} finally {
                                        JdbcUtils.closeResultSet(rs_queTGFDIN);
                                	}
                                }

                                strLinha = "54" + CGC + Modelo + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (StringUtils.padr(strSerie,3) + StringUtils.padr(strSubSerie,2)) : StringUtils.padr(strSerie,3)) + StringUtils.padl(Nota.abs(),6,'0') + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (EhPernambuco) ? "000" : StringUtils.padl(CodCFO, 3, '0') : (EhPernambuco) ? "0000" : StringUtils.padr(CodCFO, 4, '0')) + ((convenioICMS == ConvenioICMSEnum.ci31_99 || convenioICMS == ConvenioICMSEnum.ci69_02 || EhPernambuco) ? "000" : "   ") + "999" + "              " + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? NroPuro(StringUtils.formatNumeric("0000000000.000", 0)) : NroPuro(StringUtils.formatNumeric("00000000.000", 0))) + 
                                	NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", Item999)) + NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrIPI)) + NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS)));

                                if (EhPernambuco) {
					                strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");

									strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
                                }

                                out.write(strLinha);
                                out.write("\r\n");
                                result++;
                            }
				        }
					}  finally {
						JdbcUtils.closeResultSet(rs_queNota);
					}
				} else if (convenioICMS != ConvenioICMSEnum.ci31_99 && internalReg54.getORIGEM().equals("A") && ((internalReg54.getCODCFO().intValue() != 1604 && internalReg54.getCODCFO().intValue() != 2604) || convenioICMS == ConvenioICMSEnum.ci69_02)) {
				    // A new note resets the numbering and the four 997 totals. intNunota is set
				    // here, because this branch skips the assignment at 205.
				    if ((antNumNota.compareTo(internalReg54.getNUMNOTA()) != 0) || (antCodParc.compareTo(internalReg54.getCODPARC()) != 0) || (!antSerie.equals(internalReg54.getSERIENOTA()))) {
				        Sequencia = 1;
				        cur997VLRCTB = BigDecimal.ZERO;
				        cur997BASEICMS = BigDecimal.ZERO;
				        cur997BASERETENCAO = BigDecimal.ZERO;
				        cur997VLRIPI = BigDecimal.ZERO;
				        intNunota = internalReg54.getNUNOTA();
				        antNumNota = internalReg54.getNUMNOTA();
				        antCodParc = internalReg54.getCODPARC();
				        antSerie = internalReg54.getSERIENOTA();
				    }

				    Nota = internalReg54.getNUMNOTA();
				    CGC = internalReg54.getCGC();
				    Modelo = dmTSI.getCodModDocGov(internalReg54.getCODMODDOC());
				    strSerie = getSerie(internalReg54.getSERIENOTA());
				    AliqICMS = internalReg54.getALIQICMS();
		            
					/* Envia parâmetros */
					dmSintegra.queNota().setNamedParameter("NUNOTA", internalReg54.getNUNOTA());
					dmSintegra.queNota().setNamedParameter("SEQUENCIA", internalReg54.getSEQUENCIA());
					dmSintegra.queNota().setNamedParameter("ENTSAI", internalReg54.getENTSAI());
	
					rs_queNota = new ResultSetDecorator(dmSintegra.queNota().executeQuery());

					try {
				        if (rs_queNota.next()) {
				    		if (!fEhLivroPorSequencia) {
				    			// Without per-sequence books, the cursor moves forward to an item
				    			// whose CFO, CODTRIB and 2-decimal aliquot match the entry.
				    			while (rs_queNota.next() && ((internalReg54.getCODCFO().compareTo(rs_queNota.getBigDecimal("CODCFOITE")) != 0) || (internalReg54.getCODTRIB().compareTo(rs_queNota.getBigDecimal("CODTRIB")) != 0)
				    					|| (BigDecimalUtil.getRounded(internalReg54.getALIQICMS(),2).compareTo(BigDecimalUtil.getRounded(rs_queNota.getBigDecimal("ALIQICMS"),2)) != 0))) {
									BackgroundProcess.getInstance().isCanceledProcess();
				                }
					    	}
	
					        strCodProd = getCodigoProduto(rs_queNota.getString("PRODUTONFE"), rs_queNota.getBigDecimal("CODPROD"), false, params);
					        if(booROI) {
					            strCodProd = (dmTareROI.getItemPortaria384(rs_queNota.getString("CODPRODROI"), rs_queNota.getString("TIPSUBST"), rs_queNota.getString("CLASSIFICMS"), rs_queNota.getBigDecimal("CODCFOITE"))) + StringUtils.pad(strCodProd, 12);
					        } else {
					            strCodProd = StringUtils.pad(strCodProd, 14);
					        }
		                
	                        if (params.isCodigoProdutoComZerosEsquerda()) {
	                        	strCodProd14 = StringUtils.padl(strCodProd.trim(), 14, '0');
	                    	} else {
	                        	strCodProd14 = strCodProd;
	                        }
	                        
	                        this.GuardarProduto(rs_queNota.getBigDecimal("CODPROD"), strCodProd14, params);
		                    
					        qtdNeg = new BigDecimal((rs_queNota.getDouble("QTDNEG") * 1000.000) / 1000.000);
					        if (qtdNeg.compareTo(BigDecimal.ZERO) == 0) {
					            qtdNeg = new BigDecimal(BigDecimal.valueOf(0.001).doubleValue());
					        }
					        
					        final boolean isSimples = isEmpresaSimples(params.getCodEmpresa());
					        
					        // Values come from the book entry. Only the product code, quantity and
					        // situation come from the item. The column after VLRCTB repeats it,
					        // but is zero for 1604 and 2604. The aliquot is formatted without
					        // ConvAliqICMS.
					        strLinha = "54" + CGC + Modelo + StringUtils.pad(strSerie, 3) + StringUtils.padl(Nota.abs(), 6, '0') + StringUtils.padl(internalReg54.getCODCFO(), 4, '0') +
					        		((isSimples && rs_queNota.getInt("CSOSN") > 0) ? StringUtils.padl(rs_queNota.getString("CSOSN"), 3, '0') : (dmTSI.getOrigemProduto(rs_queNota.getString("ORIGPROD"), StringUtils.formatTimestamp(rs_queNota.getTimestamp("DTNEG"), "ddMMyyyy")) + StringUtils.padl(rs_queNota.getString("CODTRIB"), 2, '0'))) +
					        		StringUtils.padl(Sequencia, 3, '0') + strCodProd14 + NroPuro(StringUtils.formatNumeric("00000000.000", qtdNeg)) +
					        		NroPuro(StringUtils.formatNumeric("0000000000.00", internalReg54.getVLRCTB())) + 
					        		NroPuro(StringUtils.formatNumeric("0000000000.00", (internalReg54.getCODCFO().intValue() != 1604 && internalReg54.getCODCFO().intValue() != 2604) ? internalReg54.getVLRCTB() : 0)) + 
					        		NroPuro(StringUtils.formatNumeric("0000000000.00", internalReg54.getBASEICMS())) +
					        		NroPuro(StringUtils.formatNumeric("0000000000.00", internalReg54.getBASERETENCAO())) + 
					        		NroPuro(StringUtils.formatNumeric("0000000000.00", internalReg54.getVLRIPI())) + 
					        		NroPuro(StringUtils.formatNumeric("00.00", AliqICMS));

				            if (EhPernambuco) {
				            	strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");
				            	
				            	strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				            } else {
				                out.write(strLinha);
				                out.write("\r\n");
				                result++;
				                Sequencia++;
				            }
	
				            // Summed over every entry of the note for the total line below.
				            cur997VLRCTB = cur997VLRCTB.add(internalReg54.getVLRCTB());
				            cur997BASEICMS = cur997BASEICMS.add(internalReg54.getBASEICMS());
				            cur997BASERETENCAO = cur997BASERETENCAO.add(internalReg54.getBASERETENCAO());
				            cur997VLRIPI = cur997VLRIPI.add(internalReg54.getVLRIPI());
				        }
 						index++;
				        // Same look-ahead as at 490. The total line is written once, after the
				        // last entry sharing intNunota.
				        if(index < memReg54.size()){
				        	internalReg54 = (MemReg54Bean) memReg54.get(index);
				        	
				        	if(intNunota.compareTo(internalReg54.getNUNOTA())==0){
				        		continue;
				        	}
				        	else{
				        		index--;
				        		internalReg54 = (MemReg54Bean) memReg54.get(index);
				        	}
				        }					    
	
				        // The total line uses code 997 with the last product code under Pernambuco
				        // and spaces otherwise. For 1604 and 2604 it uses code 994 with spaces.
				        strLinha = "54" + CGC + Modelo + StringUtils.pad(strSerie, 3) + StringUtils.padl(Nota.abs(), 6, '0') + StringUtils.padl(internalReg54.getCODCFO(), 4, '0') + ((EhPernambuco) ? "000" : "   ") + ((internalReg54.getCODCFO().intValue() != 1604 && internalReg54.getCODCFO().intValue() != 2604) ? ("997" + ((EhPernambuco) ? strCodProd14 : StringUtils.pad("", 14))) : ("994" + StringUtils.pad("", 14)));
	
				        // When the company UF or the parameter UF is RS, quantity and total are
				        // zero and the accumulated VLRCTB goes in the third column. Otherwise
				        // quantity is 1 and the total is the sum.
				        if(UF.equals("RS") || params.getUf().equals("RS")) {
				            strLinha = strLinha + NroPuro(StringUtils.formatNumeric("00000000.000", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", cur997VLRCTB));
				        } else {
				            strLinha = strLinha + NroPuro(StringUtils.formatNumeric("00000000.000", 1)) + NroPuro(StringUtils.formatNumeric("0000000000.00", cur997VLRCTB)) + NroPuro(StringUtils.formatNumeric("0000000000.00", (internalReg54.getCODCFO().intValue() != 1604 && internalReg54.getCODCFO().intValue() != 2604 ? cur997VLRCTB : 0)));
				        }
	
				        strLinha = strLinha + NroPuro(StringUtils.formatNumeric("0000000000.00", cur997BASEICMS)) + NroPuro(StringUtils.formatNumeric("0000000000.00", cur997BASERETENCAO)) + NroPuro(StringUtils.formatNumeric("0000000000.00", cur997VLRIPI)) + NroPuro(StringUtils.formatNumeric("00.00", AliqICMS));
	
				        if (EhPernambuco) {
				        	strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");
				        	
				            strLinha = strLinha +internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				        }
				        
				        out.write(strLinha);
				        out.write("\r\n");
				        result++;

				    } finally {
						JdbcUtils.closeResultSet(rs_queNota);
					}
				}
				index++;
			}
		} finally{
			/* Fecha a query */
		    JdbcUtils.closeResultSet(rs_queReg54);
		    // Cleared on every exit, so entries never carry over to the next call.
		    memReg54.clear();
		}
		
		return result;
	}

}
