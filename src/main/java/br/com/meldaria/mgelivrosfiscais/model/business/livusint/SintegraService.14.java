package br.com.meldaria.mgelivrosfiscais.model.business.livusint;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdpge.ImpostoProdutoEmpresaService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtare.LivDTare;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SintegraService {

	LivDTSin 						dmSintegra 						= null;
	ConvenioICMSEnum 				convenioICMS 					= ConvenioICMSEnum.ci31_99;
	BasDTSIService					dmTSI							= null;
	ImpostoProdutoEmpresaService 	impostoProdutoEmpresaService 	= null;
	LivDTare						dmTareROI						= null;
	MemReg54Bean					internalReg54 					= null;
	
	List<MemReg54Bean> memReg54										= new ArrayList<MemReg54Bean>();
	List<BigDecimal> lisProdutoDoInventario							= new ArrayList<BigDecimal>();

	protected boolean booROI 	= false;
	String strTOPSConsumo 				= "";
	String strUsaStExtNotaRestSt 		= "N";
	boolean booTOPInformada 			= false;
	String CGC							= "";
	String Modelo						= "";
	String strSerie						= "";
	String strSubSerie					= "";
	BigDecimal BaseSubs 				= BigDecimal.ZERO;
	BigDecimal Nota 					= BigDecimal.ZERO;
	

    /**
     * Writes one "88STITNF" line for each qualifying note item and returns how many lines were
     * written. Header rows are appended to the memReg54 field, which this method does not clear,
     * and are sorted before any line is written.
     */
    private int Registro88STITNF(boolean booRestituicaoIcmsSt, boolean booLayoutRestituicaoIcmsSt, SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		
		BigDecimal Sequencia 		= BigDecimal.ZERO;
		BigDecimal curTotVlrDesc	= BigDecimal.ZERO;
		BigDecimal CodCFO;
		String strTemIss = "";
		BigDecimal AjusteBaseST 	= BigDecimal.ZERO;
		
		BigDecimal dobAliqST 		= BigDecimal.ZERO;
		boolean booUsouSTExtraNota  = false;
		
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 ST IT NF...");
		ResultSetDecorator rs_queReg88STITNF = Abrir88STITNF(dmSintegra.queReg88STITNF(), booRestituicaoIcmsSt, params);
        try{
			while(rs_queReg88STITNF.next() ){
				BackgroundProcess.getInstance().isCanceledProcess();
				
				internalReg54 = new MemReg54Bean(); 
				carregarCGCInscUF(rs_queReg88STITNF, params.getCodEmpresa(), params); //Carrega CGC e IE
				{
					internalReg54.setCGC(CGC);
					internalReg54.setSERIENOTA(rs_queReg88STITNF.getString("SERIENOTA"));
					internalReg54.setNUMNOTA(getNumeroNota(rs_queReg88STITNF.getBigDecimal("NUMNOTA")));
					internalReg54.setSEQUENCIA(BigDecimal.ZERO);
					internalReg54.setNUNOTA(rs_queReg88STITNF.getBigDecimal("NUNOTA"));
					internalReg54.setDHMOV(rs_queReg88STITNF.getTimestamp("DHMOV"));
					internalReg54.setORIGEM(rs_queReg88STITNF.getString("ORIGEM"));
					internalReg54.setCODPARC(rs_queReg88STITNF.getBigDecimal("CODPARC"));
					internalReg54.setCODEMP(rs_queReg88STITNF.getBigDecimal("CODEMP"));
					internalReg54.setENTSAI(rs_queReg88STITNF.getString("ENTSAI"));
					internalReg54.setBASERETENCAO(rs_queReg88STITNF.getBigDecimal("BASERETENCAO"));
					internalReg54.setVLRCTB(rs_queReg88STITNF.getBigDecimal("VLRCTB"));
					internalReg54.setBASEICMS(rs_queReg88STITNF.getBigDecimal("BASEICMS"));
					internalReg54.setVLRICMS(rs_queReg88STITNF.getBigDecimal("VLRICMS"));
					internalReg54.setBASEIPI(rs_queReg88STITNF.getBigDecimal("BASEIPI"));
					internalReg54.setVLRIPI(rs_queReg88STITNF.getBigDecimal("VLRIPI"));
					internalReg54.setCODCFO(rs_queReg88STITNF.getBigDecimal("CODCFO"));
					internalReg54.setCODMODDOC(rs_queReg88STITNF.getBigDecimal("CODMODDOC"));
					internalReg54.setTIPICMS(rs_queReg88STITNF.getString("TIPICMS"));
					internalReg54.setTIPOIMPKIT(rs_queReg88STITNF.getString("TIPOIMPKIT"));
					
					// Entradas em PE nao levam base de retencao
					if (internalReg54.getUF().equals("PE") ) {
						if (internalReg54.getENTSAI().equals("E") ) {
						  internalReg54.setBASERETENCAO(BigDecimal.ZERO);
						}
					}
	
					// A zero product marks the entry as the whole note. The item filter then
					// accepts every product, and the loop records the note number so that later
					// rows of the same note are skipped.
					internalReg54.setCODPROD(BigDecimal.ZERO);
					
					this.memReg54.add(internalReg54);
				}
			}
			
			// Rows of the same NUNOTA must sit next to each other for the duplicate skip below to
			// work. The sequence restart also depends on notes with the same number, partner and
			// series being adjacent. Any null key makes this comparator throw.
			Collections.sort(memReg54, new Comparator<MemReg54Bean>() {
				@Override
				public int compare(MemReg54Bean o1, MemReg54Bean o2) {
					int result = o1.getCGC().compareTo(o2.getCGC());
					if (result != 0) 
						return result;
					
					result = o1.getSERIENOTA().compareTo(o2.getSERIENOTA()) ;
					if (result != 0) 
						return result;
					
					result = o1.getNUMNOTA().compareTo(o2.getNUMNOTA()) ;
					if (result != 0) 
						return result;
					
					result = o1.getNUNOTA().compareTo(o2.getNUNOTA()) ;
					if (result != 0) 
						return result;
					
					result = o1.getCODPROD().compareTo(o2.getCODPROD()) ;
					if (result != 0) 
						return result;
					
					return 0;
				}
			});

			// -1 makes sure the first entry is not skipped. After that, each NUNOTA is processed
			// only once even when the header query returns it on several rows.
			BigDecimal intNunota = new BigDecimal(-1);
			BigDecimal antNumNota = BigDecimal.ZERO;  
			BigDecimal antCodParc = BigDecimal.ZERO;
			String antSerie = "";
			int index = 0;
			while(index< memReg54.size()){
				BackgroundProcess.getInstance().isCanceledProcess();
				
				internalReg54 = memReg54.get(index);
				if (intNunota.compareTo(internalReg54.getNUNOTA()) == 0) {
					index++;
					continue;
				}
				if (internalReg54.getCODPROD().compareTo(BigDecimal.ZERO) == 0) {
					intNunota = internalReg54.getNUNOTA();
				}
				//Totaliza os itens da nota.
				PreencherTotItens(internalReg54, params);
				ResultSetDecorator rs_queTotItens = new ResultSetDecorator(dmSintegra.queTotItens().executeQuery());
				
				try{
					if (rs_queTotItens.next() ) {
						// Registro 88 ST IT NF
						dmSintegra.queNota().setNamedParameter("NUNOTA", internalReg54.getNUNOTA() );
						dmSintegra.queNota().setNamedParameter("SEQUENCIA", internalReg54.getSEQUENCIA());
						if (params.isTiraServicoValorContabil()) {
							 dmSintegra.queNota().setNamedParameter("USOPROD", "S");
						} else {
							 dmSintegra.queNota().setNamedParameter("USOPROD", "*");
						}
						dmSintegra.queNota().setNamedParameter("ENTSAI", internalReg54.getENTSAI());
						// The result must be scrollable because it is rewound with beforeFirst
						// twice: once for the discount total and once for the item lines.
						dmSintegra.queNota().setScrollableResult(true);
												
						ResultSetDecorator rs_queNota = new ResultSetDecorator(dmSintegra.queNota().executeQuery()); 
						try{
							
							if (rs_queNota.next()) {
								
								// Commas wrap both the code and the list so that only whole codes
								// match. With TOP 10 and the list "100,110", ",10," is not found
								// in ",100,110,".
								String top = "," +  rs_queNota.getString("CODTIPOPER") + ",";
								// Notas de TOPs de consumo nao geram o registro
								if (!("," + strTOPSConsumo + ",").contains(top)) {
									// Calcular o valor do desconto total
									curTotVlrDesc = BigDecimal.ZERO;
									// The first next() consumed row one for the TOP check, so the
									// result is rewound to include it.
									rs_queNota.beforeFirst();
									while (rs_queNota.next()) {
										BackgroundProcess.getInstance().isCanceledProcess();
										
										// This skips the division when the note total is zero. The
										// 5 passed to divide is a rounding mode (half down), not a
										// scale. The share keeps the scale of the item VLRTOT, so
										// 33.33 / 100.00 gives 0.33.
										if(rs_queTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0 ){
											curTotVlrDesc = 
													curTotVlrDesc.add(rs_queNota.getBigDecimal("VLRDESCTOT").multiply((rs_queNota.getBigDecimal("VLRTOT").divide(rs_queTotItens.getBigDecimal("VLRTOT"),5))));
										}	
									}
		
									// Sequencia restarts at 1 when the note number, partner or
									// series changes. It goes up only when a line is actually
									// written.
									if (antNumNota.compareTo(internalReg54.getNUMNOTA()) != 0 ||
										antCodParc.compareTo(internalReg54.getCODPARC()) != 0 || 
										antSerie.compareTo(internalReg54.getSERIENOTA()) != 0)  {
										
										Sequencia = BigDecimal.ONE ;
										antNumNota = internalReg54.getNUMNOTA();
										antCodParc = internalReg54.getCODPARC();
										antSerie = internalReg54.getSERIENOTA();
									}
		
									rs_queNota.beforeFirst();
									while (rs_queNota.next()) {
										BackgroundProcess.getInstance().isCanceledProcess();
										
										// An item qualifies in restitution mode or when it has an
										// ST base or ST value. With the inventory option on, its
										// product must be in lisProdutoDoInventario. It must match
										// the entry's product, where zero matches any product. Its
										// product substitution type must not be "N".
										if ((booRestituicaoIcmsSt || (rs_queNota.getDouble("BASESUBSTIT") != 0 ||
													rs_queNota.getDouble("VLRSUBST") != 0))
												&&  !(params.isColocarNo88STITNFSoProdutosDoInvent() && lisProdutoDoInventario.indexOf(rs_queNota.getBigDecimal("CODPROD")) < 0) && 
												   
													(internalReg54.getCODPROD().compareTo(BigDecimal.ZERO) == 0 || internalReg54.getCODPROD().compareTo(rs_queNota.getBigDecimal("CODPROD")) == 0) &&
													impostoProdutoEmpresaService.getTipSubst(internalReg54.getCODEMP(), rs_queNota.getBigDecimal("CODPROD")).compareTo("N") != 0) {
											
											// Verifica as notas de ST do produto em relacao ao periodo
											if (booTOPInformada) {
												dmSintegra.queNotasST().setNamedParameter("CODEMP", (internalReg54.getCODEMP()));
												dmSintegra.queNotasST().setNamedParameter("CODPROD", (rs_queNota.getBigDecimal("CODPROD")));
												ResultSetDecorator rs_queNotasST = new ResultSetDecorator(dmSintegra.queNotasST().executeQuery());
												
												try{
													// Only the first ST note row for the product is
													// read. The item is dropped when that note is dated
													// after the period start, or when the movement comes
													// before both the period start and that note.
													// Dropped items do not advance Sequencia.
													if (rs_queNotasST.next()) { 
														if (rs_queNotasST.getTimestamp("DTNEG").after(params.getDtInicial()))
															continue;									 
			
														if (internalReg54.getDHMOV().before(params.getDtInicial())) {
															if (internalReg54.getDHMOV().before(rs_queNotasST.getTimestamp("DTNEG"))) {
																continue;
															}
														}
													}
												} finally {
													JdbcUtils.closeResultSet(rs_queNotasST);
												}
											}
				
											// This local Nota hides the field of the same name,
											// and the number written below comes from this local.
											BigDecimal Nota = internalReg54.getNUMNOTA();
											// Writes the CGC field, which is the value written as
											// the CNPJ.
											CGC = internalReg54.getCGC(); 
			
											CodCFO = rs_queNota.getBigDecimal("CODCFOITE");
											// A zero item CFOP is derived through dmTSI. ISS
											// counts as "S" only when CALCISS, TOPTEMISS and
											// PROTEMISS are all "S".
											if (CodCFO.compareTo(BigDecimal.ZERO) == 0) {
		
												if ("S".equals(rs_queNota.getString("CALCISS")) && "S".equals(rs_queNota.getString("TOPTEMISS")) && "S".equals(rs_queNota.getString("PROTEMISS"))) {
													strTemIss = "S";
												} else {
													strTemIss = "N";
												}
											
				      							CodCFO = new BigDecimal(dmTSI.CFO(rs_queNota.getString("TIPSUBST"), rs_queNota.getString("CLASSIFICMS"), rs_queNota.getString("USOPROD"), rs_queNota.getString("TIPMOV"),  
																			  rs_queNota.getBigDecimal("BASESUBSTIT"), rs_queNota.getBigDecimal("BASEICMS"), rs_queNota.getBigDecimal("CODTRIB"), dmTSI.CFONota(rs_queNota.getBigDecimal("NUNOTA")), 
																			  dmTSI.getGrupoICMS(rs_queNota.getBigDecimal("CODGRUPOPROD")), BigDecimal.ZERO, strTemIss));
											}
											
											// Caso a nota seja de entrada alguns CFOPs de venda devem ser convertidos para os CFOPs correspondentes de compra
											// Exemplo: CFOP 5102 vira 1102, etc.
											if (internalReg54.getENTSAI().equals("E")) {
												// Four-digit codes from 5000 drop 4000, for example
												// 6102 becomes 2102. Three-digit codes from 500 to
												// 999 drop 400, for example 610 becomes 210. Codes
												// below 500 stay as they are.
												if(CodCFO.intValue() >= 5000) {
			      									CodCFO = CodCFO.subtract(new BigDecimal(4000));
												}else if(CodCFO.intValue() >= 500 && CodCFO.intValue() < 1000) {
			      									CodCFO = CodCFO.subtract(new BigDecimal(400));
												}
											}
			
											Modelo = dmTSI.getCodModDocGov(internalReg54.getCODMODDOC());
											strSerie =  getSerie(internalReg54.getSERIENOTA());
											strSubSerie = "";
											
											if (ImpostosHelpper.usarSTExtraNotaNaRestituicaoDeST(strUsaStExtNotaRestSt, 
												rs_queNota.getBigDecimal("BASESTEXTRANOTA"), rs_queNota.getBigDecimal("ALIQSTEXTRANOTA"), rs_queNota.getBigDecimal("VLRSTEXTRANOTA"), rs_queNota.getBigDecimal("VLRSUBST")) ) {
																		
												BaseSubs = rs_queNota.getBigDecimal("BASESTEXTRANOTA");
												dobAliqST = rs_queNota.getBigDecimal("ALIQSTEXTRANOTA");
												
												booUsouSTExtraNota = true;
											} else {
												
												BaseSubs = rs_queNota.getBigDecimal("BASESUBSTIT");
												// The ST base is reduced by this item's share of the
												// gap between the summed item ST bases and the
												// header ST base. With an item at 40, a total of 100
												// and a header of 90, the result is 40 - 10 × 0.40 =
												// 36.
												if (rs_queNota.getDouble("BASESUBSTIT") > 0 && rs_queNota.getDouble("VLRDESCTOT") > 0) {
												//desconto nao esta na base da subtituto
													BaseSubs = rs_queNota.getBigDecimal("BASESUBSTIT").subtract(
															(rs_queTotItens.getBigDecimal("BASESUBST").subtract(rs_queNota.getBigDecimal("CABBASEST"))).multiply((rs_queNota.getBigDecimal("BASESUBSTIT").divide(rs_queTotItens.getBigDecimal("BASESUBST"),5))));
												}
												dobAliqST = BigDecimal.ZERO;
												
												booUsouSTExtraNota = false;
											}
											
											BigDecimal VlrDescTot = BigDecimal.ZERO;
											// Any failure here, such as a zero note total, leaves
											// the item without a discount.
											try{
												VlrDescTot = rs_queNota.getBigDecimal("VLRDESCTOT").multiply(rs_queNota.getBigDecimal("VLRTOT").divide(rs_queTotItens.getBigDecimal("VLRTOT"),5));
											}catch(Exception ex){
												VlrDescTot=BigDecimal.ZERO;
											}	
											
											
											BigDecimal BaseICMS = BigDecimal.ZERO; // default
											BigDecimal AliqICMS = BigDecimal.ZERO; // default
											
											
											if (booRestituicaoIcmsSt) {
												BaseICMS = (rs_queNota.getBigDecimal("BASEICMS")).subtract(VlrDescTot); 
												AliqICMS = rs_queNota.getBigDecimal("ALIQICMS");
												
												//Nas entradas com CST 60 e sem base de ICMS, usa o valor de outros ICMS como base
												if (params.isEmEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp() && internalReg54.getENTSAI().equals("E") ) { 
													Collection<?> rs_queBuscaTGFLIV = getTGFLIV(internalReg54.getNUNOTA(), rs_queNota.getBigDecimal("SEQUENCIA")); 
													if (rs_queBuscaTGFLIV != null && rs_queBuscaTGFLIV.iterator().hasNext()){ 
														DynamicVO vo = (DynamicVO)rs_queBuscaTGFLIV.iterator().next(); 
														// Only the first TGFLIV row is read. Its OUTRASICMS
														// replaces the base only when CST is 60 and the ICMS
														// base is zero.
														if ( vo.asInt("CODTRIB") == 60  && vo.asDouble("BASEICMS") == 0){ // caso a base de icms for diferente de 0 o sistema ignora o ajuste
															BaseICMS = vo.asBigDecimal("OUTRASICMS").subtract(VlrDescTot); 
														} 
													} 
												}
												
											} else if (outrasICMS(internalReg54, rs_queNota)) {
												// base e aliquota ficam zeradas
										    } else if (internalReg54.getENTSAI().equals("E")) {
												if (internalReg54.getBASERETENCAO().compareTo(BigDecimal.ZERO) > 0 && rs_queNota.getDouble("BASEICMS") == 0) {
													BaseICMS = BigDecimal.ZERO;
													AliqICMS = BigDecimal.ZERO;
												} else if (!((rs_queNota.getDouble("BASEICMS") == 0) && (rs_queNota.getDouble("ALIQICMS") == 0))) {
													BaseICMS = rs_queNota.getBigDecimal("BASEICMS").subtract(VlrDescTot); 
													// CST 60 and 30 keep the ICMS base but write a zero
													// rate.
													if (rs_queNota.getInt("CODTRIB") == 60 || rs_queNota.getInt("CODTRIB") == 30) {
		   												AliqICMS = BigDecimal.ZERO;
													} else {
		   												AliqICMS = rs_queNota.getBigDecimal("ALIQICMS");
													}
												} else {// (BASEICMS  =  0 ) and ( ALIQICMS  =  0 )
													BaseICMS = BigDecimal.ZERO;
													AliqICMS = BigDecimal.ZERO;
												}
											} else if (rs_queNota.getDouble("BASEICMS") != 0 || rs_queNota.getDouble("ALIQICMS") != 0) {
													BaseICMS = rs_queNota.getBigDecimal("BASEICMS").subtract(VlrDescTot); 	
													if (rs_queNota.getInt("CODTRIB") == 60 || rs_queNota.getInt("CODTRIB") == 30) {
														AliqICMS = BigDecimal.ZERO; 
													} else {
														AliqICMS = rs_queNota.getBigDecimal("ALIQICMS");
													}
											} else {
												BaseICMS = BigDecimal.ZERO; 
												AliqICMS = BigDecimal.ZERO;
											}
											
											// Se tiver ajuste de base de ST deve-se acrescentar o ajuste
											// no valor da base de ST 
											if (dmSintegra.temAjusteStitNfOrStes(internalReg54.getCODEMP())) {   
												dmSintegra.queReg88STITNFAjusteBaseST().setNamedParameter("CODEMP", internalReg54.getCODEMP());
												dmSintegra.queReg88STITNFAjusteBaseST().setNamedParameter("NUNOTA", rs_queNota.getBigDecimal("NUNOTA"));
												dmSintegra.queReg88STITNFAjusteBaseST().setNamedParameter("SEQUENCIA", rs_queNota.getBigDecimal("SEQUENCIA"));
												
												ResultSetDecorator rs_queReg88STITNFAjusteBaseST = new ResultSetDecorator(dmSintegra.queReg88STITNFAjusteBaseST().executeQuery());
												
												if (rs_queReg88STITNFAjusteBaseST.next()) { 
													BaseSubs = BaseSubs.add(rs_queReg88STITNFAjusteBaseST.getBigDecimal("AJUSTE_BASEST")); 
												}
											}              
											
											String strCodProd = "";
											// In ROI mode the code is the portaria item followed
											// by the product code padded to 12. Otherwise the
											// product code is padded to 14.
											if (booROI) {
												strCodProd = dmTareROI.getItemPortaria384(rs_queNota.getString("CODPRODROI"), rs_queNota.getString("TIPSUBST"),	rs_queNota.getString("CLASSIFICMS"), rs_queNota.getBigDecimal("CODCFOITE")) +
																	StringUtils.padr(rs_queNota.getString("CODPROD"),12);
											} else {
												strCodProd = StringUtils.padr(rs_queNota.getString("CODPROD"),14);
											}
			
											BigDecimal curVlrTot  = BigDecimal.ZERO;
											BigDecimal curVlrDesc = BigDecimal.ZERO;
											BigDecimal curVlrIpi  = BigDecimal.ZERO;
											BigDecimal qtdNeg 	  = new BigDecimal(rs_queNota.getDouble("QTDNEG") * 1000 / 1000);
											
											// A zero quantity is replaced so the field never shows
											// zero. Formatted to three decimals, it prints as
											// 0.001.
											if( qtdNeg.compareTo(BigDecimal.ZERO) == 0 ){
												qtdNeg = new BigDecimal(0.001);
											}
											
											curVlrTot = BigDecimalUtil.getRounded(rs_queNota.getBigDecimal("VLRTOT") , 2);
											curVlrDesc = BigDecimalUtil.getRounded(rs_queNota.getBigDecimal("VLRDESC").add((rs_queNota.getBigDecimal("VLRREPRED")).add((VlrDescTot))) , 2);
											curVlrIpi = BigDecimalUtil.getRounded(rs_queNota.getBigDecimal("VLRIPI"),  2);
											
											String strCodProd14;
											
											if(params.isCodigoProdutoComZerosEsquerda()){
											    // The trimmed code is left-padded with zeros, so
											    // "123" becomes "00000000000123".
											    strCodProd14 = StringUtils.padl(strCodProd.trim(), 14, '0');
											}else{
												strCodProd14=strCodProd;
											}
											
											if(booLayoutRestituicaoIcmsSt){
												
												// A zero ST base forces a zero ST rate. The TGFDIN
												// rate is looked up only when the extra-note values
												// were not used.
												if(BaseSubs.compareTo(BigDecimal.ZERO) == 0 ){
													dobAliqST = BigDecimal.ZERO;
												} else if ( !booUsouSTExtraNota ) {
													ResultSetDecorator rs_queTGFDIN = AbrirTGFDIN(rs_queNota.getBigDecimal("NUNOTA"), rs_queNota.getBigDecimal("SEQUENCIA"), 2, 1, rs_queNota.getString("DIGINFIMPORTA"));
													try{
														
														if (rs_queTGFDIN.next()) {
															dobAliqST = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
														}
												
														// Aliquota padrao quando nao informada
														if (dobAliqST.compareTo(BigDecimal.ZERO) == 0) {
														   dobAliqST = BigDecimal.valueOf(18.0);
														}
														
													}finally{
														JdbcUtils.closeResultSet(rs_queTGFDIN);
													}
												}
												
												
												// Restitution layout. With decree 46614 the note
												// number takes 9 digits and the product code 60
												// characters; without it they take 6 digits and the
												// code as built.
												out.write("88STITNF");								//TAG
												out.write(CGC);										//CNPJ
												out.write(Modelo);									//Modelo da nota
												// Under ci31_99 the series is 3 characters plus a
												// 2-character subseries, and the CFOP has 3 digits.
												// Otherwise the series has no subseries, and the
												// CFOP has 4 digits followed by the product origin
												// and a 2-digit CST.
												if(convenioICMS == ConvenioICMSEnum.ci31_99)		//Serie										
													 out.write(StringUtils.padr(strSerie, 3) + StringUtils.padr(strSubSerie, 2));
												else out.write(StringUtils.padr(strSerie,3));
												
												if(params.isAtendeDecreto46614())
													out.write(StringUtils.padl(Nota.abs(),9,'0'));			//Nº da nota
												else out.write(StringUtils.padl(Nota.abs(),6,'0'));		//Nº da nota
												
												if(convenioICMS == ConvenioICMSEnum.ci31_99){ 
													out.write(StringUtils.padl(CodCFO, 3, '0'));		//CFOP
												}	
												else 
												 {
													out.write(StringUtils.padl(CodCFO, 4, '0') +		//CFOP
													rs_queNota.getString("ORIGPROD") +
													StringUtils.padl(rs_queNota.getBigDecimal("CODTRIB"), 2, '0'));
												 }
												
												out.write(StringUtils.padl(Sequencia, 3, '0'));				//Seqüencia
												out.write(StringUtils.formatTimestamp(internalReg54.getDHMOV(),"yyyyMMdd" ));
																															
												if(params.isAtendeDecreto46614())
													out.write(StringUtils.padr(strCodProd14,60,' '));		//Código do Produto
												else out.write(strCodProd14);
												
												// The quantity mask has 10 integer digits under
												// ci31_99 and 8 otherwise.
												if(convenioICMS == ConvenioICMSEnum.ci31_99)	out.write((NroPuro(StringUtils.formatNumeric("0000000000.000", qtdNeg))));//Qtde dos produtos 
												else out.write((NroPuro(StringUtils.formatNumeric("00000000.000", qtdNeg))));
												
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrTot)));
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrDesc)));
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)));
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", BaseSubs)));
												out.write(NroPuro(StringUtils.formatNumeric("00.00", dobAliqST)));
												out.write(NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS))));
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrIpi)));
												out.write("\r\n");
												
												// Only this layout calls AtualizarCB001, and it
												// passes the code before zero padding.
												AtualizarCB001(strCodProd, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
											} else {
												
												// In this layout the line carries both the
												// negotiation date and the movement date. It has no
												// total, discount or IPI fields, gives the ST base
												// 11 integer digits, and ends with 13 blanks.
												out.write("88STITNF");
												out.write(CGC);
												out.write(Modelo);
												if(convenioICMS == ConvenioICMSEnum.ci31_99) 
													 out.write(StringUtils.padr(strSerie, 3) + StringUtils.padr(strSubSerie, 2));
												else out.write(StringUtils.padr(strSerie, 3));
	
												out.write(StringUtils.padl(Nota.abs(), 6, '0'));
												if(convenioICMS == ConvenioICMSEnum.ci31_99) 
													 out.write(StringUtils.padl(CodCFO,3,'0'));
												else 
												{
													out.write(StringUtils.padl(CodCFO, 4, '0') +
														rs_queNota.getString("ORIGPROD") +
	          											StringUtils.padl(rs_queNota.getBigDecimal("CODTRIB"), 2, '0'));
												}
												out.write(StringUtils.padl(Sequencia, 3, '0'));
												out.write(StringUtils.formatTimestamp(rs_queNota.getTimestamp("DTNEG"),"yyyyMMdd"));
												out.write(StringUtils.formatTimestamp(internalReg54.getDHMOV(),"yyyyMMdd"));
												out.write(strCodProd14);  
		         
												if(convenioICMS == ConvenioICMSEnum.ci31_99) out.write(NroPuro(StringUtils.formatNumeric("0000000000.000", qtdNeg)));
												else out.write(NroPuro(StringUtils.formatNumeric("00000000.000", qtdNeg)));
		         
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)));
												out.write(NroPuro(StringUtils.formatNumeric("00000000000.00", BaseSubs)));
		         
												out.write(NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS))));

												out.write(StringUtils.padr("", 13)); 
												out.write("\r\n");
											}
	
	        								// Both the returned count and the per-note sequence
	        								// grow only here, once per line written.
	        								result++;
	        								Sequencia = Sequencia.add(BigDecimal.ONE);
										}
									}
								}
							}
						}finally{
							JdbcUtils.closeResultSet(rs_queNota);
						}
					}
				}finally{
					JdbcUtils.closeResultSet(rs_queTotItens);
				}
				
				index++;
			}
			
	    }finally{
        	JdbcUtils.closeResultSet(rs_queReg88STITNF);
	    }
	
		return result;
	}
	
}
