package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdtest.EstDTest;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtare.LivDTare;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

public class SintegraService {

	EntityFacade entityFacade;

	LivDTSin dmSintegra = null;

	ConvenioICMSEnum convenioICMS = ConvenioICMSEnum.ci31_99;

	BasDTSIService dmTSI = null;

	EstBibService estbib = null; 
	LivDTare dmTareROI = null; 
	EstDTest estDTest = null;
	/**
	 * Filled while the other registers are generated and consumed by Registro75, which clears it.
	 */
	Map <String, MemCliProdBean> cliProd75 = new HashMap <String, MemCliProdBean> (); 
	List <String> lis85e86 = new ArrayList<String> (); 
	boolean booIncluirMP = false;
	protected boolean booROI = false;
	
	boolean fEhLivroPorSequencia = false;	
	/**
	 * Last partner loaded by carregarCGCInscUFParceiro; these fields are overwritten on every
	 * load.
	 */
	String CGC = "";
	String UF = "";
	String InscEstadual = "";

	/**
	 * Set by PrepararIPI for the current product and read when a 75 line is built.
	 */
	String strNCM = "";
	
	BigDecimal aliqIPI = BigDecimal.ZERO;

	
	private int Registro88SP2(StringBuilder CGCRem, StringBuilder InscEstadRem, StringBuilder UFRemetente, SintegraBean params, BufferedWriter out) throws Exception
	{
	  int result = 0;
	
	  BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 SP2...");
	
	  dmSintegra.queReg88SP2().setNamedParameter("CODEMP", params.getCodEmpresa());
	  dmSintegra.queReg88SP2().setNamedParameter("DTCONTAGEM", params.getData_Inventario());
	
	  ResultSetDecorator rs_queReg88SP2 = new ResultSetDecorator(dmSintegra.queReg88SP2().executeQuery());
	
	  try
	  {
	    while(rs_queReg88SP2.next())
	    {
	      // Checked once per row so a cancel request is seen during long result sets.
	      BackgroundProcess.getInstance().isCanceledProcess();
			// Unit cost of the item; the line also carries cost times QTDEST as the total value.
			BigDecimal custo = getCustoProduto(params, rs_queReg88SP2.getBigDecimal("CODEMP"), rs_queReg88SP2.getBigDecimal("CODPROD"), rs_queReg88SP2.getBigDecimal("CODLOCAL"), rs_queReg88SP2.getString("CONTROLE"));
	      String strCodPosse = getCodigoPosse(rs_queReg88SP2.getString("TIPO"), rs_queReg88SP2.getBigDecimal("CODPARC"));
	
			String strCNPJPosse;
			String strInscEstadPosse;
			String strUFPosse;
	
	      // Possession code "1" uses a zero CNPJ, a blank 14-character inscription and the
	      // company's own UF; any other code uses the partner's data.
	      if(strCodPosse.equals("1"))
	      {
	        strCNPJPosse        = "00000000000000";
	        strInscEstadPosse   = StringUtils.padr("",14);
	        strUFPosse          = UFRemetente.toString();
	      }
	      else
	      {
	
	        ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
	
	        try
	        {
	          // carregarCGCInscUFParceiro fills the CGC, InscEstadual and UF fields, so they must
	          // be read right after this call and before the next partner is loaded.
	          carregarCGCInscUFParceiro(rs_queReg88SP2.getBigDecimal("CODPARC"), rs_queReg10.getInt("CODPAIS"), params);
	          strCNPJPosse        = CGC;
	          strInscEstadPosse   = InscEstadual;
	          strUFPosse          = UF;
	        }
	        finally
	        {
	          JdbcUtils.closeResultSet(rs_queReg10);
	        }
	      }
	
			String strCodProd14;
			if ( params.isCodigoProdutoComZerosEsquerda() )
			{
				strCodProd14 = StringUtils.padl(rs_queReg88SP2.getString("CODPROD"), 14, '0');
			}
			else
			{
				strCodProd14 = StringUtils.padr(rs_queReg88SP2.getString("CODPROD"), 14);
			}

	      out.write("88SP02" +
					StringUtils.formatTimestamp(params.getData_Inventario(), "yyyyMMdd") +
					strCodProd14  +
					StringUtils.padr(StringUtils.replaceAccentuatedChars(rs_queReg88SP2.getString("DESCRPROD")), 53) +
					StringUtils.padr(rs_queReg88SP2.getString("CODVOL"), 6) +
	        NroPuro(StringUtils.formatNumeric("0000000000.000",rs_queReg88SP2.getBigDecimal("QTDEST"))) +
					NroPuro(StringUtils.formatNumeric("00000000000.00",custo)) +
	        NroPuro(StringUtils.formatNumeric("00000000000.00",custo.multiply(rs_queReg88SP2.getBigDecimal("QTDEST")))) +
					strCodPosse                                                                          +
					strCNPJPosse                                                                          +
					strInscEstadPosse                                                                     +
					strUFPosse
				);

	      // Every record ends with CR LF.
	      out.write("\r\n");
	      result++;
	    }
	  }
	  finally
	  {
	    JdbcUtils.closeResultSet(rs_queReg88SP2);
	  }
	
	  return result;
	}


private int Registro88(String tipMov, StringBuilder CNPJ, StringBuilder InscEstadRem, StringBuilder UFRemetente, boolean temRegistro60, SintegraBean params, BufferedWriter out) throws Exception
{
  int result = 0;
	// When register 60 exists, no 88 line is produced for outgoing movement ("S").
	if (temRegistro60 && tipMov.equals("S"))
  {
		return result;
  }
	
  BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88...");
	
  String strInsc = "";
	// The state inscription goes into the 88SM line only for MS companies; elsewhere it stays
	// empty and the padding to 126 fills the gap.
	if (UFRemetente.toString().equals("MS"))
  {
		strInsc = InscEstadRem.toString();
  }
	
  dmSintegra.queReg88().setNamedParameter("CODEMP", params.getCodEmpresa());
	dmSintegra.queReg88().setNamedParameter("DTINI", params.getDtInicial());
	dmSintegra.queReg88().setNamedParameter("DTFIM", params.getDtFinal());
	dmSintegra.queReg88().setNamedParameter("TIPMOV", tipMov);
	
	ResultSetDecorator rs_queReg88 = new ResultSetDecorator(dmSintegra.queReg88().executeQuery());

	try {
		if (rs_queReg88.next()) 
	{
	   // The first column is read as a count; only a zero count produces the single "no movement"
	   // line.
	   if ( rs_queReg88.getInt(1) == 0 )
	   {
	      String msg;
	      if (tipMov.equals("E"))
			{
			msg = "Sem Movimento de Entradas";
	  		}
	  		else
	  		{
			msg = "Sem Movimento de Sa\u00eddas";
			}
			out.write(StringUtils.padr("88SM" + tipMov +CNPJ + strInsc +StringUtils.padr(msg, 34), 126));
			out.write("\r\n");
			 result++;
	   }
	}
	} finally
    {
		JdbcUtils.closeResultSet(rs_queReg88);
    }

	return result;
}

/** REGISTRO 75 **/
protected int Registro75(SintegraBean params, BufferedWriter out) throws Exception
{
  int result = 0;
  NativeSql queAliq;
  ResultSetDecorator rs_queReg75 = null;
  ResultSetDecorator rs_queAliq = null;
  
  String strPeriodo = StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMMdd") +
      StringUtils.formatTimestamp(params.getDtFinal(), "yyyyMMdd");
  String strLinha;
  String strCodProd;
  String strCodProdROI = "";
	String strRedBase, strBaseCalc, strAliqIPI;
	
	BigDecimal CodCid = BigDecimal.ZERO, CodUF = BigDecimal.ZERO;
	
	String strCodTrib;
	
	BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 75...");
	
	boolean EhPernambuco = EhEmpresaPernambuco(params.getCodEmpresa());
  
  // The company's city and UF drive the rate lookup for each product; if the query returns no row
  // both stay zero.
  ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
  
  try
  {
    if(rs_queReg10.next())
    {
    	CodCid = rs_queReg10.getBigDecimal("COD_CIDADE");
    	CodUF = rs_queReg10.getBigDecimal("CODUF");
    }
  }
  finally
  {
    JdbcUtils.closeResultSet(rs_queReg10);
  }  
  
  
	// With ROI enabled the products come from queReg75; otherwise only the products held in
	// cliProd75 are written, and an empty map writes nothing.
	if (booROI)
	{
	  dmSintegra.queReg75().setNamedParameter("CODEMP", params.getCodEmpresa());
	  dmSintegra.queReg75().setNamedParameter("DTINI", params.getDtInicial());
	  dmSintegra.queReg75().setNamedParameter("DTFIM", params.getDtFinal());
	  dmSintegra.queReg75().setNamedParameter("INCLUIRMP", booIncluirMP ? "S": "N" );
	  dmSintegra.queReg75().setNamedParameter("FSTEMBUT", estbib.getFSTEmbut()?"S":"N");
    
    dmSintegra.queReg75().setNamedParameter("USOPROD", params.isTiraServicoValorContabil() ? "S" : "*");
	
	  rs_queReg75 = new ResultSetDecorator(dmSintegra.queReg75().executeQuery());
	
	  try
	  {
	    while(rs_queReg75.next())
	    {
	      BackgroundProcess.getInstance().isCanceledProcess();
	      queAliq = estDTest.abreAliqCusto(CodUF.intValue(), rs_queReg75.getInt("CODPROD"), rs_queReg75.getInt("CODGRUPOPROD"), CodCid.intValue());
	      rs_queAliq = new ResultSetDecorator(queAliq.executeQuery());
	
	      try
	      {
	    	  rs_queAliq.next();
	    	  // PrepararIPI sets strNCM and aliqIPI, which the line below reads, so it must run
	    	  // before the line is built.
	    	  PrepararIPI(rs_queReg75.getBigDecimal("CODIPI"), rs_queReg75.getString("NCM"));
	
	        if ( params.isCodigoProdutoComZerosEsquerda() )
	        {
	        	// The product code is 12 characters wide in this branch and 14 in the cliProd75
	        	// branch.
	        	strCodProd = StringUtils.padl(rs_queReg75.getString("CODPROD"), 12, '0');
	        }
	        else
	        {
	        	strCodProd = StringUtils.padr(rs_queReg75.getString("CODPROD"), 12);
	        }

	        strCodProdROI = dmTareROI.getItemPortaria384(rs_queReg75.getString("CODPRODROI"), rs_queReg75.getString("TIPSUBST"), rs_queReg75.getString("CLASSIFICMS"), rs_queReg75.getBigDecimal("CODCFO"));
	        
					strCodTrib = StringUtils.padl(rs_queReg75.getString("ORIGPROD"), 1, '0') + StringUtils.padl(rs_queAliq.getBigDecimal("CODTRIB"), 2, '0');
					strAliqIPI = NroPuro(StringUtils.formatNumeric("00.00", aliqIPI == null ? 0 : aliqIPI));
	        // A base reduction of 100 or more is written as "0000".
	        if(rs_queAliq.getDouble("REDBASE") < 100)
	        {
						strRedBase = NroPuro(StringUtils.formatNumeric("00.00",rs_queAliq.getBigDecimal("REDBASE")));
	        }
	        else
	        {                                
						strRedBase = "0000";
	        }
						strBaseCalc = StringUtils.padl("", 12, '0');
	
				strLinha =
				"75" +
				strPeriodo +
				strCodProd +
				strNCM +
				StringUtils.padr(StringUtils.replaceAccentuatedChars(rs_queReg75.getString("DESCRPROD")), 53) +
				StringUtils.padr(rs_queReg75.getString("CODVOL"), 6) +
				strCodProdROI +
				strCodTrib +
				strAliqIPI +
				NroPuro(StringUtils.formatNumeric("00.00",rs_queAliq.getBigDecimal("ALIQ"))) +
						strRedBase +
						strBaseCalc;
						
				// Pernambuco companies get 14 spaces and six zeros appended to every 75 line.
				if (EhPernambuco)
				{
					strLinha = strLinha + StringUtils.pad(" ", 14) + StringUtils.padl("", 6, '0');
				}
				
				out.write(strLinha);
				
	        out.write("\r\n");
	        
	        result++;
	      }
	      finally
	      {
	        JdbcUtils.closeResultSet(rs_queAliq);
	      }    	       
	    }
	  }
	  finally
	  {
	    JdbcUtils.closeResultSet(rs_queReg75);
	  }
	}
  else if(cliProd75.size() > 0)
  {
  	List<MemCliProdBean> listCliProd75 = new ArrayList<MemCliProdBean>();
		listCliProd75.addAll(cliProd75.values());
		// Sorted so the output order follows MemCliProdBean's ordering, not the map's.
		Collections.sort(listCliProd75);
    for(MemCliProdBean _cliProd75 : listCliProd75)
    {
      BackgroundProcess.getInstance().isCanceledProcess();
    	DynamicVO queReg75Novo = null;
    	try
    	{
    		queReg75Novo = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Produto", _cliProd75.getCODPROD()); 
    	}
    	catch ( ObjectNotFoundException e )
    	{
    		// A product that no longer exists is skipped and no line is written for it.
    		continue;
    	}
    	
      queAliq = estDTest.abreAliqCusto(CodUF.intValue(), queReg75Novo.asInt("CODPROD"), queReg75Novo.asInt("CODGRUPOPROD"), CodCid.intValue());
      rs_queAliq = new ResultSetDecorator(queAliq.executeQuery());
	
      try
      {
			rs_queAliq.next();
			PrepararIPI(queReg75Novo.asBigDecimal("CODIPI"), queReg75Novo.asString("NCM"));
        
        strCodProd = _cliProd75.getPRODUTONFE();
        
        if ( params.isCodigoProdutoComZerosEsquerda() )
        {
        	strCodProd = StringUtils.padl(strCodProd, 14, '0');
        }
        else
        {
        	strCodProd = StringUtils.padr(strCodProd, 14);
        }
          
  					
					// Conventions 31/99 and 69/02 carry the tax code and two-digit integer parts;
					// other conventions omit the tax code, use three integer digits for the IPI
					// rate and the reduction, and a 13-digit base.
					if (convenioICMS == ConvenioICMSEnum.ci31_99
							|| convenioICMS == ConvenioICMSEnum.ci69_02)
					{
						strCodTrib = StringUtils.padl(queReg75Novo.asString("ORIGPROD"), 1, '0')
								+ StringUtils.padl(rs_queAliq.getBigDecimal("CODTRIB"), 2, '0');
						strAliqIPI = NroPuro(StringUtils.formatNumeric("00.00", aliqIPI == null ? 0 : aliqIPI));
	
						if (rs_queAliq.getDouble("REDBASE") < 100) {
							strRedBase = NroPuro(StringUtils.formatNumeric("00.00", rs_queAliq.getBigDecimal("REDBASE")));
						} else {
							strRedBase = "0000";
						}
	
						strBaseCalc = StringUtils.padl("", 12, '0');
	
					} else {
						strCodTrib = "";
						strAliqIPI = NroPuro(StringUtils.formatNumeric("000.00", aliqIPI == null ? 0 : aliqIPI));
						strRedBase = NroPuro(StringUtils.formatNumeric("000.00", rs_queAliq.getBigDecimal("REDBASE")));
						strBaseCalc = StringUtils.padl("", 13, '0');
					}
  
				strLinha =
				"75" +
				strPeriodo +
				strCodProd  +
				strNCM +
				StringUtils.padr(StringUtils.replaceAccentuatedChars(queReg75Novo.asString("DESCRPROD")),53) +
				StringUtils.padr(queReg75Novo.asString("CODVOL"), 6) +
						strCodTrib +
						strAliqIPI +
				NroPuro(StringUtils.formatNumeric("00.00", rs_queAliq.getBigDecimal("ALIQ"))) +
						strRedBase +
						strBaseCalc;
						
				if (EhPernambuco)
				{
					strLinha = strLinha + StringUtils.pad(" ", 14) + StringUtils.padl("", 6, '0');
				}
				
				
				out.write(strLinha);
        
        out.write("\r\n");
        
	        result++;
      }
      finally
      {
        JdbcUtils.closeResultSet(rs_queAliq);
        NativeSql.releaseResources(queAliq);        
      }    	       
    }
  }
  
  // The map is emptied after every call, whichever branch ran, so products do not carry into a
  // later run.
  cliProd75.clear();
  
  return result;
}


private void PrepararIPI(BigDecimal CodIPI, String NCM) throws Exception
{
	// Both outputs are reset on every call so values from the previous product never leak into the
	// next line.
	strNCM = "00000000";
	
	aliqIPI = BigDecimal.ZERO;
	
	if ( NCM == null )
	{
		NCM = "";
	}
	
	DynamicVO queIPIVO = null;
	try
	{
		// A null IPI code is looked up as zero.
		queIPIVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", CodIPI == null ? BigDecimal.ZERO : CodIPI);
		
		// An empty or "0" fiscal code leaves the default of eight zeros.
		if ( StringUtils.isNotEmpty( queIPIVO.asString("CODFISIPI")) && !"0".equals(queIPIVO.asString("CODFISIPI")))
		{   
			strNCM = StringUtils.padr(queIPIVO.asString("CODFISIPI") == null ? "" : queIPIVO.asString("CODFISIPI"), 8); 
		}
		
		aliqIPI = queIPIVO.asBigDecimal("PERCENTUAL") == null ? BigDecimal.ZERO : queIPIVO.asBigDecimal("PERCENTUAL");
	}
	catch (ObjectNotFoundException e)
	{
	}
	
	// the product's own NCM takes precedence over the IPI fiscal code
	if ( StringUtils.isNotEmpty(NCM) )
	{
		// The result is always padded to 8 characters.
		strNCM = StringUtils.padr( StringUtils.copy(NCM, 1, 8), 8 );
	}
	
}

private int Registro86(SintegraBean params, BufferedWriter out) throws Exception
{
  int result = 0;
	
  BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 86...");
	
  dmSintegra.queReg86().setNamedParameter("CODEMP", params.getCodEmpresa());
	dmSintegra.queReg86().setNamedParameter("DTINI", params.getDtInicial());
	dmSintegra.queReg86().setNamedParameter("DTFIM", params.getDtFinal());
	
	if ( fEhLivroPorSequencia )
	{
		dmSintegra.queReg86().setNamedParameter("LIGASEQUENCIA", "S");
	}
	else
	{
		dmSintegra.queReg86().setNamedParameter("LIGASEQUENCIA", "N");
	}  
  
  ResultSetDecorator rs_queReg86 = new ResultSetDecorator(dmSintegra.queReg86().executeQuery());
	
  try
  {
    while(rs_queReg86.next())
    {
      BackgroundProcess.getInstance().isCanceledProcess();
      // The quantity is built from getInt, so any fractional part of QTDATENDIDA is dropped before
      // it is written.
      BigDecimal qtdNeg = new BigDecimal((rs_queReg86.getInt("QTDATENDIDA") * 1000) / 1000);

       // A zero quantity is written as 0.001 so the 86 line never carries a zero quantity.
       if (qtdNeg.compareTo(BigDecimal.ZERO) == 0)
       {
         qtdNeg = new BigDecimal(0.001);
       }

      // The total multiplies the unit value by qtdNeg.intValue() and rounds to 2 places, so a
      // quantity of 0.001 gives a total of zero.
      BigDecimal curVlrTot = BigDecimalUtil.getRounded(rs_queReg86.getDouble("VLRUNIT") * qtdNeg.intValue(), 2);
			
      ResultSetDecorator rs_queTGFPAR = AbreQueryInt(dmSintegra.queTGFPAR(), rs_queReg86.getBigDecimal("CODPARC"));

      try
      {
	    String CNPJ   = StringUtils.padl(NroPuroIE(rs_queTGFPAR.getString("CGC")), 14, '0');
	    String UF     = StringUtils.pad(rs_queTGFPAR.getString("UF"), 2);
				String INSCRICAO;

        // A natural person not classified "P" is always written as ISENTO, without consulting the
        // stored inscription.
        if(rs_queTGFPAR.getString("TIPPESSOA").equals("F") && !rs_queTGFPAR.getString("CLASSIFICMS").equals("P"))
        {
          INSCRICAO = "ISENTO";
        }
        else
        {
          INSCRICAO = rs_queTGFPAR.getString("INSC_ESTADUAL");
          // An exempt inscription is written as ISENTO padded to 14; otherwise the digits are kept
          // and padded to 14.
          if(ehIsento(INSCRICAO))
          {
            INSCRICAO = StringUtils.pad("ISENTO", 14);
          }
          else
          {
					INSCRICAO = StringUtils.pad(NroPuroIE(INSCRICAO), 14);
	  }
	}

				String strCodProd14;
				if ( params.isCodigoProdutoComZerosEsquerda() )
				{
					strCodProd14 = StringUtils.padl(rs_queReg86.getString("CODPROD"), 14, '0');
				}
				else
				{
					strCodProd14 = StringUtils.pad(rs_queReg86.getString("CODPROD"), 14);
				}

	    // Each product seen here is passed to GuardarProduto with the same 14-character code used
	    // in the line.
	    GuardarProduto(rs_queReg86.getBigDecimal("CODPROD"), strCodProd14, params);

	      // Register 86 lines are collected in lis85e86 instead of being written here; the count
	      // returned is the number of lines added.
	      lis85e86.add("86" + 
				StringUtils.padl(rs_queReg86.getString("NRORE"), 12, '0') +
				((rs_queReg86.getTimestamp("DTRE").getTime() <= 0) ? 
				StringUtils.padl(0, 8, '0') : StringUtils.formatTimestamp(rs_queReg86.getTimestamp("DTRE"), "yyyyMMdd")) +
				CNPJ +
				INSCRICAO +
				UF +
				StringUtils.padl(rs_queReg86.getBigDecimal("NUMNOTA"), 6) +
				StringUtils.formatTimestamp(rs_queReg86.getTimestamp("DTDOC"), "yyyyMMdd") +
				dmTSI.getCodModDocGov(rs_queReg86.getBigDecimal("CODMODDOC")) +
						StringUtils.pad(rs_queReg86.getString("SERIENOTA"), 3) +
						strCodProd14 +
							NroPuro(StringUtils.formatNumeric("00000000.000", qtdNeg)) +
				NroPuro(StringUtils.formatNumeric("0000000000.00", rs_queReg86.getBigDecimal("VLRUNIT"))) +
				NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrTot)) +
				(rs_queReg86.getInt("RELACAO") > 1 ? "1" : "0") +
				StringUtils.pad("", 5));
						
	    result++;
	  }
	  finally
	  {
	    JdbcUtils.closeResultSet(rs_queTGFPAR);
	  }
	}
  }
  finally
  {
    JdbcUtils.closeResultSet(rs_queReg86);
  }

  return result;
}

}
