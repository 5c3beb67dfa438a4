package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import org.apache.commons.lang.mutable.MutableDouble;

public class SintegraService {
	EntityFacade entityFacade;
	LivDTSin dmSintegra = null;
	ConvenioICMSEnum convenioICMS = ConvenioICMSEnum.ci31_99;
	BasDTSIService dmTSI = null;
	Map<String,MemCliProdBean> cliProd75 = new HashMap<String,MemCliProdBean>();
	protected boolean booROI = false;
	boolean fbooConfirmouDescontoGrandeCarga = false;
	boolean fbooImpRefCupom = false;
	String Destinatario = "";
	String CGC = "";
	String UF = "";
	String InscEstadual = "";
	String Modelo = "";
	String strSerie = "";
	String strSubSerie = "";
	BigDecimal Nota = BigDecimal.ZERO;
	BigDecimal NUNOTA = BigDecimal.ZERO;
	String strCFOP = "";
	String strEmitente = "";
	String strCancelamento = "";
	String strCODANTECIPST = "";
	Timestamp datDHMOVAnt = new Timestamp(0);
	BigDecimal intNUMNOTAAnt = BigDecimal.ZERO;
	BigDecimal intCODCFOAnt = BigDecimal.ZERO;
	BigDecimal curBASERETENCAO = BigDecimal.ZERO;
	double curICMSRETENCAO = 0D;
	String strSERIENOTAAnt = "";

	private boolean isEmpresaSimples(BigDecimal codEmpresa) throws Exception{
		boolean result = false;
		dmSintegra.queEmpresa().setNamedParameter("CODEMP", codEmpresa);
		ResultSetDecorator rsEmpresa = new ResultSetDecorator(dmSintegra.queEmpresa().executeQuery());
		try{
			// This returns false when the company is not found as well as when SIMPLES is not "S".
			result = rsEmpresa.next() && "S".equals(rsEmpresa.getString("SIMPLES"));
		}finally{
			JdbcUtils.closeResultSet(rsEmpresa);
		}
		return result;
	}
	private Collection<?> getTGFLIV(BigDecimal NUNOTA,BigDecimal SEQUENCIA) throws Exception{
		Collection<?> result;
		try{
			// A SEQUENCIA of 0 matches every sequence of the note. Any other value selects just
			// that one.
			FinderWrapper finder = new FinderWrapper("MovimentoLivroFiscal", "NUNOTA = ? AND (? = 0 OR SEQUENCIA = ?)");
			finder.setFinderArguments(new Object[] {NUNOTA,SEQUENCIA,SEQUENCIA});
			result = entityFacade.findByDynamicFinderAsVO(finder);
		}catch (ObjectNotFoundException e){
			result = null;
		}
		return result;
	}
	private String getPRODEPE(String EmpPRODEPE, String ProAPURAPRODEPE, String ProINDESPPRODEPE){
		// "0000" is used when the company is not PRODEPE. Otherwise each 2-character part defaults
		// to "01" when empty, for example "" and "03" give "0103".
		String result = "0000";
		if(EmpPRODEPE.equals("S")){
			if(ProAPURAPRODEPE.isEmpty()){
				result = "01";
			}else{
				result = ProAPURAPRODEPE;
			}

			if(ProINDESPPRODEPE.isEmpty()){
				result += "01";
			}else{
				result += ProINDESPPRODEPE;
			}
		}
		return result;
	}
	private ResultSetDecorator AbrirTGFDIN(BigDecimal NuNota,BigDecimal Sequencia,int CodImp,int CodInc,String DigInfImporta) throws Exception{
		dmSintegra.queTGFDIN().setNamedParameter("NUNOTA", NuNota);
		dmSintegra.queTGFDIN().setNamedParameter("SEQUENCIA", Sequencia);
		dmSintegra.queTGFDIN().setNamedParameter("CODIMP", Integer.valueOf(CodImp));
		dmSintegra.queTGFDIN().setNamedParameter("CODINC", Integer.valueOf(CodInc));
		dmSintegra.queTGFDIN().setNamedParameter("DIGINFIMPORTA", DigInfImporta);
		return new ResultSetDecorator(dmSintegra.queTGFDIN().executeQuery());
	}
	private void GuardarProduto(BigDecimal CodProd,String ProdutoNFE,SintegraBean params){
		// Product code 0 is ignored. For a given product code string, the first entry stored is
		// kept.
		if(CodProd.compareTo(BigDecimal.ZERO) != 0){
			String strProdutoNFE = getCodigoProduto(ProdutoNFE,CodProd,false,params);
			if(!cliProd75.containsKey(strProdutoNFE)){
				MemCliProdBean cliprod = new MemCliProdBean();
				cliprod.setCODPROD(CodProd);
				cliprod.setPRODUTONFE(strProdutoNFE);
				cliProd75.put(strProdutoNFE, cliprod);
			}
		}
	}
	private String getCodigoProduto(String ProdutoNFE, BigDecimal CodProd, boolean isCupomFiscal,SintegraBean params) {
		if (ProdutoNFE == null){
			ProdutoNFE = "";
		}

		ProdutoNFE = ProdutoNFE.trim();

		if (ProdutoNFE.isEmpty()) {
			if (isCupomFiscal && params.isUsarIMPREFCUPOM() && fbooImpRefCupom) {
				String referencia = dmTSI.getReferenciaProduto(CodProd);
				// The reference is used only for a coupon when both flags are set. Otherwise, or
				// when the reference is empty, the integer product code is used, for example 1234
				// gives "1234".
				return referencia.isEmpty() ? String.valueOf(CodProd.intValue()) : referencia;
			}
			return String.valueOf(CodProd.intValue());
		}

		return ProdutoNFE.trim();
	}
	private void CalcularIndices(MutableDouble indDesc,MutableDouble indBaseICMS,MutableDouble indBaseST,MutableDouble indBaseIPI,MutableDouble indVlrIPI,MutableDouble curRestoVlrDesc,
    	 MutableDouble curRestoBaseICMS,MutableDouble curRestoBaseST,MutableDouble curRestoBaseIPI,MutableDouble curRestoVlrIPI,ResultSetDecorator queNota) throws Exception{
		indDesc.setValue(1D);
		indBaseICMS.setValue(1D);
		indBaseST.setValue(1D);
		indBaseIPI.setValue(1D);
		indVlrIPI.setValue(1D);
		curRestoVlrDesc.setValue(0D);
		curRestoBaseICMS.setValue(0D);
		curRestoBaseST.setValue(0D);
		curRestoBaseIPI.setValue(0D);
		curRestoVlrIPI.setValue(0D);
		double curTotItensVlrTot = 0D;
		double curTotItensBaseICMS = 0D;
		double curTotItensBaseST = 0D;
		double curTotItensBaseIPI = 0D;
		double curTotItensVlrIPI = 0D;
		double curTotItensVlrJuros = 0D;
		queNota.beforeFirst();
		while(queNota.next()){
	    	BackgroundProcess.getInstance().isCanceledProcess();
	    	curTotItensVlrTot += queNota.getDouble("VLRTOT");
	    	curTotItensBaseICMS += queNota.getDouble("BASEICMS");
	    	curTotItensBaseST += queNota.getDouble("BASESUBSTIT");
	    	curTotItensBaseIPI += queNota.getDouble("BASEIPI");
	    	curTotItensVlrIPI += queNota.getDouble("VLRIPI");
	    	if(fbooConfirmouDescontoGrandeCarga){
	    		curTotItensVlrJuros += queNota.getDouble("VLRJUROS");
	    	}
	    }
		queNota.first();
		double curTotVlrDesc = 0D;
		double curTotBaseICMS = 0D;
		double curTotBaseST = 0D;
		double curTotBaseIPI = 0D;
		double curTotVlrIPI = 0D;
		double curVlrTot = 0D;
		double curAux = 0D;

		// When fbooConfirmouDescontoGrandeCarga is set, interest counts as item value, so the
		// discount is spread over value plus interest.
		curTotItensVlrTot += curTotItensVlrJuros;

		if((queNota.getDouble("VLRDESCTOT") != 0D) || (curTotItensBaseICMS != queNota.getDouble("BASEICMSCAB")) || (curTotItensBaseST != queNota.getDouble("CABBASEST")) || (curTotItensBaseIPI != queNota.getDouble("CABBASEIPI")) || (curTotItensVlrIPI != queNota.getDouble("CABVLRIPI"))){
			queNota.beforeFirst();
			while(queNota.next()){
				BackgroundProcess.getInstance().isCanceledProcess();
		    	if(curTotItensVlrTot != 0D){
		    		if(fbooConfirmouDescontoGrandeCarga){
		    			curVlrTot = queNota.getDouble("VLRTOT") + queNota.getDouble("VLRJUROS");
		    		}else{
		    			curVlrTot = queNota.getDouble("VLRTOT");
		    		}
		    		// Each item gets a share of the header discount in proportion to its value,
		    		// rounded to 2 decimals. For example, a discount of 10 over three items of 100
		    		// gives 3.33 each, 9.99 in total, and leaves a rest of 0.01.
		    		curAux = BigDecimalUtil.getRoundedDouble(((queNota.getDouble("VLRDESCTOT") * curVlrTot) / curTotItensVlrTot), 2);
		    		curTotVlrDesc += curAux;
		    	}
		    	if(curTotItensBaseICMS != 0D){
		    		curAux = BigDecimalUtil.getRoundedDouble(((queNota.getDouble("BASEICMSCAB") * queNota.getDouble("BASEICMS")) / curTotItensBaseICMS), 2);
		    		curTotBaseICMS += curAux;
		    	}
		    	if(curTotItensBaseST != 0D){
		    		curAux = BigDecimalUtil.getRoundedDouble(((queNota.getDouble("CABBASEST") * queNota.getDouble("BASESUBSTIT")) / curTotItensBaseST), 2);
		    		curTotBaseST += curAux;
		    	}
		    	if(curTotItensBaseIPI != 0D){
		    		curAux = BigDecimalUtil.getRoundedDouble(((queNota.getDouble("CABBASEIPI") * queNota.getDouble("BASEIPI")) / curTotItensBaseIPI), 2);
		    		curTotBaseIPI += curAux;
		    	}
		    	if(curTotItensVlrIPI != 0D){
		    		curAux = BigDecimalUtil.getRoundedDouble(((queNota.getDouble("CABVLRIPI") * queNota.getDouble("VLRIPI")) / curTotItensVlrIPI), 2);
		    		curTotVlrIPI += curAux;
		    	}
		    }
			// The cursor is left on the first row so later header reads see valid data.
			queNota.first();
	    	// The rests are header values minus the sum of the rounded shares. They stay 0 unless
	    	// the header and the item totals differ.
	    	curRestoVlrDesc.setValue(queNota.getDouble("VLRDESCTOT") - curTotVlrDesc);
	    	curRestoBaseICMS.setValue(queNota.getDouble("BASEICMSCAB") - curTotBaseICMS);
	    	curRestoBaseST.setValue(queNota.getDouble("CABBASEST") - curTotBaseST);
	    	curRestoBaseIPI.setValue(queNota.getDouble("CABBASEIPI") - curTotBaseIPI);
	    	curRestoVlrIPI.setValue(queNota.getDouble("CABVLRIPI") - curTotVlrIPI);
		}
		// Each index is header over item total, and stays 1 when a total is zero or already
		// matches. For example, 10 / 300 gives a discount index of about 0.0333.
		if((curTotItensVlrTot != 0D) && (queNota.getDouble("VLRDESCTOT") != 0D)){
			indDesc.setValue(queNota.getDouble("VLRDESCTOT") / curTotItensVlrTot);
		}
		if((curTotItensBaseICMS != 0D) && (curTotItensBaseICMS != queNota.getDouble("BASEICMSCAB"))){
			indBaseICMS.setValue(queNota.getDouble("BASEICMSCAB") / curTotItensBaseICMS);
	    }
		if((curTotItensBaseST != 0D) && (curTotItensBaseST != queNota.getDouble("CABBASEST"))){
			indBaseST.setValue(queNota.getDouble("CABBASEST") / curTotItensBaseST);
	    }
		if((curTotItensBaseIPI != 0D) && (curTotItensBaseIPI != queNota.getDouble("CABBASEIPI"))){
			indBaseIPI.setValue(queNota.getDouble("CABBASEIPI") / curTotItensBaseIPI);
	    }
		if((curTotItensVlrIPI != 0D) && (curTotItensVlrIPI != queNota.getDouble("CABVLRIPI"))){
			indVlrIPI.setValue(queNota.getDouble("CABVLRIPI") / curTotItensVlrIPI);
		}
	}
	private void Registro53_IniciarQuebra(ResultSetDecorator rs_queReg53,SintegraBean params) throws Exception{
		curBASERETENCAO = rs_queReg53.getBigDecimal("BASERETENCAO");
		curICMSRETENCAO = rs_queReg53.getDouble("ICMSRETENCAO");
		datDHMOVAnt = rs_queReg53.getTimestamp("DHMOV");
		intNUMNOTAAnt = rs_queReg53.getBigDecimal("NUMNOTA");
		strSERIENOTAAnt = rs_queReg53.getString("SERIENOTA");
		intCODCFOAnt = rs_queReg53.getBigDecimal("CODCFO");

		Modelo = dmTSI.getCodModDocGov(rs_queReg53.getBigDecimal("CODMODDOC"));
		Nota = getNumeroNota(rs_queReg53.getBigDecimal("NUMNOTA"));
		NUNOTA = rs_queReg53.getBigDecimal("NUNOTA");
	    
		carregarCGCInscUF(rs_queReg53,params.getCodEmpresa(),params);
	    strSerie = getSerie(rs_queReg53.getString("SERIENOTA"));
	    if(booROI){
	    	strSubSerie = "";
	    	strCFOP = StringUtils.padl(rs_queReg53.getBigDecimal("CODCFO"), 4, '0');
	    	strEmitente = Destinatario;
	    	strCancelamento = StringUtils.pad("", 1);
	    }else{
	    	// Convenio 31/99 uses a 3-digit CFOP and a 2-blank sub-series with no emitter.
	    	// Otherwise the CFOP has 4 digits, for example 5102, and the emitter type is looked
	    	// up.
	    	if(convenioICMS == ConvenioICMSEnum.ci31_99){
	    		strSubSerie = StringUtils.pad("", 2);
	    		strCFOP = StringUtils.padl(rs_queReg53.getBigDecimal("CODCFO"), 3, '0');
	    		strEmitente = "";
	    	}else{
	    		strSubSerie = "";
	    		strCFOP = StringUtils.padl(rs_queReg53.getBigDecimal("CODCFO"), 4, '0');
	    		strEmitente = BuscarTipoEmissao(rs_queReg53.getString("ORIGEM"),rs_queReg53.getString("ENTSAI"),rs_queReg53.getBigDecimal("NUNOTA"),rs_queReg53.getBigDecimal("CODCFO"));
	    	}
			if(rs_queReg53.getString("DENEGADA").equals("D")){
	    		strCancelamento = "2";
	    	}else{
	    		// A negative NUNOTA marks the note as cancelled ("S"). A denied note ("D") takes
	    		// precedence with code "2".
	    		strCancelamento = NUNOTA.compareTo(BigDecimal.ZERO) < 0 ? "S" : "N";
	    	}
	    }	    	
	    strCODANTECIPST = rs_queReg53.getString("CODANTECIPST");
	    if(strCODANTECIPST == null){
	    	strCODANTECIPST = "";
	    }
	    // With no code given, CFOP 2403 with CODTRIB 60 defaults to "4".
	    if(strCODANTECIPST.isEmpty() && (rs_queReg53.getBigDecimal("CODCFO").intValue() == 2403) && (rs_queReg53.getBigDecimal("CODTRIB").intValue() == 60)){
	    	strCODANTECIPST = "4";
	    }
	
		// Empty, "N" and "A" all become a single blank, so the field is always one character wide.
		if(strCODANTECIPST.isEmpty() || strCODANTECIPST.equals("N") || strCODANTECIPST.equals("A")){
			strCODANTECIPST = StringUtils.pad("", 1);
		}
	}
	private void Gravar53(BufferedWriter out) throws Exception{
		// In ROI mode, notes with NUNOTA of zero or below are not written.
		if(!booROI || (NUNOTA.compareTo(BigDecimal.ZERO) > 0)){
			out.write("53"+CGC+InscEstadual+StringUtils.formatTimestamp(datDHMOVAnt,"yyyyMMdd")+UF+
				Modelo+StringUtils.pad(strSerie, 3)+
				strSubSerie+StringUtils.padl(Nota.abs(), 6, '0')+strCFOP+strEmitente+
				NroPuro(StringUtils.formatNumeric("00000000000.00",curBASERETENCAO))+
				NroPuro(StringUtils.formatNumeric("00000000000.00",Double.valueOf(curICMSRETENCAO)))+
				"0000000000000"+strCancelamento+strCODANTECIPST+StringUtils.pad("", 29));
			out.write("\r\n");
		}
	}
	protected int Registro53(SintegraBean params, BufferedWriter out) throws Exception{
		int result = 0;
		boolean booPrimeiraVez = true;
		// This local UF is the company's state from register 10 and drives the PE and GO
		// exclusions. It hides the UF field, which holds the state written into each record.
		String UF = "";
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 53...");	
		ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(),params.getCodEmpresa());
		try{
			if(rs_queReg10.next()){
				UF = rs_queReg10.getString("UF");
			}
		}finally{
			JdbcUtils.closeResultSet(rs_queReg10);
		}
		dmSintegra.queReg53().setNamedParameter("CODEMP", params.getCodEmpresa());
	    dmSintegra.queReg53().setNamedParameter("DTINI", params.getDtInicial());
	    dmSintegra.queReg53().setNamedParameter("DTFIM", params.getDtFinal());
	    dmSintegra.queReg53().setNamedParameter("DECRETO5510", "N");
	    ResultSetDecorator rs_queReg53 = new ResultSetDecorator(dmSintegra.queReg53().executeQuery());
		try{
			if (rs_queReg53.next()){
				do{
					BackgroundProcess.getInstance().isCanceledProcess();

					/*
					 *  Empresa de PE: notas de entrada ficam fora do registro 53
					 */										  
				    if(rs_queReg53.getString("ENTSAI").equals("E") && UF.equals("PE")){
				    	// In a do-while, continue jumps to the rs_queReg53.next() test, so a
				    	// skipped row is never grouped or written, and the loop still moves on.
				    	continue;
				    }
				    
					/*
					 *  Empresa de GO: notas de entrada de parceiro goiano com AP1 no RCTE-GO
					 *  e sem soma da substituicao ficam fora do registro 53
					*/
				    if(rs_queReg53.getString("ENTSAI").equals("E") && UF.equals("GO")){
				    	
				    	ResultSetDecorator rs_queTGFPAR = AbreQueryInt(dmSintegra.queTGFPAR(),rs_queReg53.getBigDecimal("CODPARC"));
				    	try{
				    		if(rs_queTGFPAR.next()){
				    			if(rs_queTGFPAR.getString("UF").equals(UF)){
				    				
				    				dmSintegra.queBuscaRCTEGO().setNamedParameter("NUNOTA", rs_queReg53.getBigDecimal("NUNOTA"));
				    				dmSintegra.queBuscaRCTEGO().setNamedParameter("SEQUENCIA", rs_queReg53.getBigDecimal("SEQUENCIA"));
				    				ResultSetDecorator rs_queBuscaRCTEGO = null;
				    				try {
				    					rs_queBuscaRCTEGO = new ResultSetDecorator(dmSintegra.queBuscaRCTEGO().executeQuery());
				    					if(rs_queBuscaRCTEGO.next() && "S".equals(rs_queBuscaRCTEGO.getString("AP1RCTEGO") ) && "N".equals(rs_queBuscaRCTEGO.getString("SOMASUBST") )){
				    						// This continue also goes to the outer loop's next()
				    						// test. The finally blocks still close both result
				    						// sets first.
				    						continue; 
				    					}
				    				} finally {
				    					JdbcUtils.closeResultSet(rs_queBuscaRCTEGO);
									}
				    			}
				    		}
				    	}finally{
				    		JdbcUtils.closeResultSet(rs_queTGFPAR);
				    	}
				    }
				    
				    if(booPrimeiraVez){
				    	Registro53_IniciarQuebra(rs_queReg53,params);
				    	booPrimeiraVez = false;
				    }else{
				    	// Rows are merged only when they are adjacent and share DHMOV, NUMNOTA,
				    	// SERIENOTA and CODCFO, so the query must return them in that order or one
				    	// document splits into several 53 lines. The retention base and ICMS are
				    	// summed into the open group.
				    	if((rs_queReg53.getTimestamp("DHMOV").compareTo(datDHMOVAnt) == 0) &&
					       (rs_queReg53.getBigDecimal("NUMNOTA").compareTo(intNUMNOTAAnt) == 0) &&
					       rs_queReg53.getString("SERIENOTA").equals(strSERIENOTAAnt) &&
					       (rs_queReg53.getBigDecimal("CODCFO").compareTo(intCODCFOAnt) == 0)){
				    		curBASERETENCAO = curBASERETENCAO.add(rs_queReg53.getBigDecimal("BASERETENCAO"));
				    		curICMSRETENCAO += rs_queReg53.getDouble("ICMSRETENCAO");
				    	}else{
				    		// A key change closes the group: write the accumulated record, count
				    		// it, then load the new row as the start of the next group.
				    		Gravar53(out);
				    		result++;
				    		Registro53_IniciarQuebra(rs_queReg53,params);
				    	}
				    }
				}while(rs_queReg53.next());
				// booPrimeiraVez is still true if every row was skipped, so no record is written
				// and 0 is returned.
				if(!booPrimeiraVez){
					Gravar53(out);
					result++;
				}
			}else{
				return result;
			}
		}finally{
			JdbcUtils.closeResultSet(rs_queReg53);
		}
		return result;
	}
}
