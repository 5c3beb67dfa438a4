package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.StringFormatterUtility;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds block 0 lines of the EFD file into cliBloco0 and keeps one counter per record type; each
 * generator reports its count through gravaRegistro9900, and the block total is the sum of those
 * counters.
 */
public class LivUEFDService {
    /**
     * Zero disables the country check in gravaRegistro0150, so every partner is then treated as
     * domestic and gets CPF/CNPJ and IE.
     */
    private final int fintCODPAISBRASIL;
    private int qtdRegBloco0;	
	private int qtdReg0000;
	private int qtdReg0001;
	private int qtdReg0005;
	private int qtdReg0015;
	private int qtdReg0100;
	private int qtdReg0150;
	private int qtdReg0175;
	private int qtdReg0190;
	private int qtdReg0200;
	private int qtdReg0205;
	private int qtdReg0206;
	private int qtdReg0210;
	private int qtdReg0220;	
	private int qtdReg0300;
	private int qtdReg0305;
	private int qtdReg0400;
	private int qtdReg0450;
	private int qtdReg0460;
	private int qtdReg0500;
	private int qtdReg0600;
	private int qtdReg0990;
		
	NativeSql queRegH010;
	NativeSql queReg0100;
	NativeSql queDadosParceiro;
	
	ResultSetDecorator rs_queRegH010 = null;
	ResultSetDecorator rs_queTSIIUF = null;
	ResultSetDecorator rs_queReg0000 = null;
	
	private List<String> cliBloco0 = null;
	private List<String> cliEFD = null;

	private Map<String, cliVol0190Bean> cliVol0190 = null;
	private Map<String, CliVol0220Bean> cliVol0220=null;
	private List<Long>  cliInf0450 = null;
	private List<BigDecimal> cliTOP0400 = null;
	private List<BigDecimal> cliObs0460 = null;
	private List<BigDecimal> cliContas0500 = null;
	private List<BigDecimal> cliCCusto0600 = null;
	private List<CliProd0200Bean > cliProd0200 = null;
	private Set<BigDecimal> cliParc0150 = null;
	private Map<String, CliMRegC190Bean> cliMRegC190 = null;
	private List<CliBem0300Bean> cliBem0300 = null;
	private Map<String, CliMRegC495Bean> cliMRegC495 = null;
	private Map<CliMRegC490Bean, CliMRegC490Bean> cliMRegC490 = null;
	/**
	 * This is the only collection created at declaration; the others stay null until assigned
	 * elsewhere.
	 */
	private List<CliRegC460Bean> cliRegC460 = new ArrayList<CliRegC460Bean>();

	private List<BigDecimal> listNumeroItensUsadosC170 = null;
	
	EntityFacade entityFacade;

    private void abreRegH010(LivUEFDBean parametro) throws Exception{
    	// The inventory query runs only for a non-null date that is not the epoch; otherwise
    	// rs_queRegH010 keeps its previous value.
    	if((parametro.getDatInventario()!=null) && (parametro.getDatInventario().getTime()!=0)){
			queRegH010.setNamedParameter("CODEMP",parametro.getCodEmpresa());
			queRegH010.setNamedParameter("DTCONTAGEM",parametro.getDatInventario());
			// The third-party cutoff is the end of the inventory day with milliseconds dropped, so
			// the whole day is covered.
			queRegH010.setNamedParameter("DTNOTATERC",new Timestamp(TimeUtils.getDayEndNotMillisecond(parametro.getDatInventario().getTime())));	     
			
			rs_queRegH010 = new ResultSetDecorator(queRegH010.executeQuery(), "queRegH010");
    	}
    }
    /**
     * Every collection cleared here except cliRegC460 starts null, so this must run only after
     * they have all been assigned.
     */
    private void fechaClientDataSets(){
    	cliProd0200.clear();
    	cliParc0150.clear();
    	cliEFD.clear();
    	cliBloco0.clear();
    	cliObs0460.clear();
    	cliVol0190.clear();
    	cliVol0220.clear();
    	cliTOP0400.clear();
    	cliInf0450.clear();
    	cliBem0300.clear();
    	cliContas0500.clear();
    	cliCCusto0600.clear();
		this.cliRegC460.clear();
    	cliMRegC490.clear();
    	cliMRegC495.clear();
    	cliMRegC190.clear();
    	this.listNumeroItensUsadosC170.clear();
    }
    private void writeln(BufferedWriter fIO, String line)
    throws Exception
    {
      // A null writer turns the call into a no-op.
      if (fIO == null) return;
      fIO.write(line);
      // Lines end with CR LF whatever the platform separator is.
      fIO.write("\r\n");
    }
    /**
     * Returns a new reader positioned at the start of the file; the caller must close it.
     */
    private BufferedReader reset(File fileTemp)
    throws IOException 
    {
      FileReader fStream = new FileReader(fileTemp);
      BufferedReader out = new BufferedReader(fStream);     
      return out;
    }    
    /**
     * mes is 1-based and is shifted to Calendar's 0-based month, so mes 3 becomes Calendar.MONTH 2
     * (March); hour, minute and millisecond keep the current clock time.
     */
    private Timestamp encodeDate(int ano, int mes, int dia) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR,  ano);
        cal.set(Calendar.MONTH, mes - 1);
        cal.set(Calendar.DAY_OF_MONTH, dia);
        return new Timestamp(cal.getTimeInMillis());
      }
    
    /**
     * Returns Calendar's 0-based month (January is 0), unlike the 1-based mes taken by encodeDate.
     */
    private int getMonthFromTimestamp(Timestamp time)  {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time.getTime());
        return cal.get(Calendar.MONTH);
      }
    private int getDayFromTimestamp(Timestamp time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time.getTime());
        return cal.get(Calendar.DAY_OF_MONTH);
    }
    
    
	private void geraBloco0(LivUEFDBean parametro) throws Exception {
		if(!blocoMarcado("0") || !registroMarcado("0000", "")) 
			return;
		
		// Counters are reset so a second run does not add onto the first run's totals.
		qtdReg0000 = 0;
		qtdReg0001 = 0;
		qtdReg0005 = 0;
		qtdReg0015 = 0;
		qtdReg0100 = 0;
		qtdReg0150 = 0;
		qtdReg0175 = 0;
		qtdReg0190 = 0;
		qtdReg0200 = 0;
		qtdReg0205 = 0;
		qtdReg0206 = 0;
		qtdReg0210 = 0;
		qtdReg0220 = 0;
		qtdReg0300 = 0;
		qtdReg0305 = 0;
		qtdReg0400 = 0;
		qtdReg0450 = 0;
		qtdReg0460 = 0;
		qtdReg0500 = 0;
		qtdReg0600 = 0;
		qtdReg0990 = 0;
		 		
		// 0000 must be the first line of the block; the 0001 opener and its child records follow
		// in this fixed order.
		geraRegistro0000(parametro);
		
		if(registroMarcado("0001", "")){
			// The 0001 indicator is fixed at 0, declaring that the block carries data.
			insereLinhaBloco0("|0001|0|");
			qtdReg0001 = 1;
			gravaRegistro9900("0001", qtdReg0001);
			
			geraRegistro0005(parametro);
			geraRegistro0015();
			geraRegistro0100(parametro);
		
			gravaRegistro0150(parametro);
			gravaRegistro0190(parametro);
			gravaRegistro0200(parametro);
			gravaRegistro0300(parametro);
			gravaRegistro0400(parametro);				
			gravaRegistro0450(parametro);	
			gravaRegistro0460(parametro);	
			gravaRegistro0500(parametro);	
			gravaRegistro0600(parametro);	
														
		}
		
		if(registroMarcado("0990", ""))
			qtdReg0990 = 1;
		
		
		// The total includes 0990 itself, because the closing record counts toward its own block.
		qtdRegBloco0 = qtdReg0000 + qtdReg0001 + qtdReg0005 + qtdReg0015 + 
			       qtdReg0100 + qtdReg0150 + qtdReg0175 + qtdReg0190 +
			       qtdReg0200 + qtdReg0205 + qtdReg0206 + qtdReg0210 + qtdReg0220 +
			       qtdReg0300 + qtdReg0305 + qtdReg0400 + qtdReg0450 +
			       qtdReg0460 + qtdReg0500 + qtdReg0600 + qtdReg0990;
			
		geraTotalizador(parametro, "0990", qtdRegBloco0);
		gravaRegistro9900("0990", qtdReg0990);	
		
	}
	
	private void geraRegistro0000(LivUEFDBean parametro) throws Exception {
		if(!registroMarcado("0000", "")) 
			return;
		
		String strRazaoSocial;
		// The full corporate name is preferred; the short name is used only when it is empty.
		if(StringUtils.isEmpty(rs_queReg0000.getString("RAZAOSOCIALCOMPLETA"))) 
			strRazaoSocial = StringUtils.getNullAsEmpty(rs_queReg0000.getString("RAZAOSOCIAL")).trim();
		else
    		strRazaoSocial = StringUtils.getNullAsEmpty(rs_queReg0000.getString("RAZAOSOCIALCOMPLETA")).trim();
		
    	String strCNPJ, strCPF;
		// An 11-character CGC is taken as a CPF; anything else is left-padded to 14 as a CNPJ.
		// Exactly one of the two fields is filled.
		if (StringUtils.getNullAsEmpty(rs_queReg0000.getString("CGC")).length()==11){
			strCNPJ= "";
			strCPF = StringUtils.getNullAsEmpty(rs_queReg0000.getString("CGC"));
  	    }else{
    		strCNPJ = StringUtils.padl(StringUtils.trim(rs_queReg0000.getString("CGC")),14,'0');
    		strCPF="";
  	    }
		
		String strLinha = 
				"|0000"+
				"|"+StringUtils.stringZero(parametro.getVersaoArquivo()+1,3)+
				"|"+parametro.getFinalidadeArquivo()+
				"|"+StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy")+
				"|"+StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy")+
				"|"+strRazaoSocial+
				"|"+strCNPJ+
				"|"+strCPF+
				"|"+rs_queReg0000.getString("UF") +
				"|"+rs_queReg0000.getString("INSCESTAD").trim() +
				"|"+StringUtils.stringZero(rs_queReg0000.getInt("CODMUNFIS"),7)+
				"|"+rs_queReg0000.getString("INSCMUN").trim()+
				"|"+((""
				.equals(StringUtils.trim(rs_queReg0000.getString("CODSUFRAMA"))))?"":StringUtils.pad(rs_queReg0000.getString("CODSUFRAMA"),9))+
				"|"+rs_queReg0000.getString("PERFILEFD")+
				"|"+rs_queReg0000.getString("TIPOATIVIDADE")+
				"|";

		
		insereLinhaBloco0(strLinha);
		
		qtdReg0000 = 1;		
		gravaRegistro9900("0000", qtdReg0000);
	}
	
	private void insereLinhaBloco0(String Registro) {				
		cliBloco0.add(Registro);	
	}


    
	private void geraRegistro0005(LivUEFDBean parametro) throws Exception{
		String strLinha = "";
		
		if(!registroMarcado("0005", "")) 
			return;	
		
		// Address and district come from the Endereco and Bairro paths of the same company record.
		DynamicVO queReg0005 = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Empresa", parametro.getCodEmpresa());
		
		String strTelefone = prepararTelefoneEFD(StringUtils.getNullAsEmpty(queReg0005.asString("TELEFONE")), parametro.getVersaoArquivo());
		
		String strFax = prepararTelefoneEFD(StringUtils.getNullAsEmpty(queReg0005.asString("FAX")), parametro.getVersaoArquivo());
		
		strLinha = "|0005|"+StringUtils.trim(queReg0005.asString("NOMEFANTASIA"))+
				   "|"+StringUtils.padl(StringUtils.trim(queReg0005.asString("CEP")),8,'0')+
				   "|"+StringUtils.trim(queReg0005.asString("Endereco.TIPO"))+" "+StringUtils.trim(queReg0005.asString("Endereco.NOMEEND"))+
				   "|"+StringUtils.trim(queReg0005.asString("NUMEND"))+
				   "|"+StringUtils.trim(queReg0005.asString("COMPLEMENTO"))+
				   "|"+StringUtils.trim(queReg0005.asString("Bairro.NOMEBAI"))+
				   "|"+strTelefone+
				   "|"+strFax+
				   "|"+StringUtils.trim(queReg0005.asString("EMAIL"))+
				   "|";
		
		  insereLinhaBloco0(strLinha);
		  qtdReg0005 = 1;
		  gravaRegistro9900("0005", qtdReg0005);
		  
		
	}
	// Formats a phone number as DDD plus 8 digits; the DDD keeps 3 digits from layout version 4 on,
	// and versions before 5 keep only the last 10 digits.
	private String prepararTelefoneEFD(String telefone, int versaoArquivo) throws Exception{
		String result="";
		String strDDD = "";
		
		int qtdDigitosDDD = (versaoArquivo>=4)?3:2;
		
		strDDD = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 1, 4));
		
		// The area-code digits are zero-filled to 4 and then cut from the right. For example, "11"
		// becomes "0011", giving "011" from version 4 and "11" before it.
		strDDD = StringUtils.padl(strDDD, 4, '0');
		
		strDDD = StringUtils.right(strDDD, qtdDigitosDDD);
		
		// A 13-character input is read with a 5-character prefix instead of 4.
		if(telefone.length()!=13){	
			result = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 4));
			
			result += StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 9, 4));
		}else{			
			result = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 5));			
			result += StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 10, 4));
		}
		
		// The number part is always exactly 8 digits: a shorter one is zero-filled and a longer
		// one keeps its last 8.
		result = StringUtils.padl(result, 8, '0');
		result = StringUtils.right(result, 8);
		result = strDDD + result;		
	    if(versaoArquivo<5)
			result = StringUtils.right(result, 10);
		
		return result;
	}
	private void geraRegistro0015() throws Exception {
		
		if(!registroMarcado("0015", "")) 
			return;
		
		// The result set is shared, so it is rewound so that every call emits one 0015 line per
		// row.
		this.rs_queTSIIUF.beforeFirst();

    	while (this.rs_queTSIIUF.next()) {
	  		BackgroundProcess.getInstance().isCanceledProcess();

	  		String strLinha = "|0015"+
	  				"|"+this.rs_queTSIIUF.getString("UF")+
	  				"|"+StringUtils.trim(this.rs_queTSIIUF.getString("INSCRICAO"))+
	  				"|"; 			
	  		  	  
	  		insereLinhaBloco0(strLinha);
	  		
	  		qtdReg0015++;
		}
    	gravaRegistro9900("0015", qtdReg0015);
	}
	private void geraRegistro0100(LivUEFDBean parametro) throws Exception{
		
		if(!registroMarcado("0100", "")) 
			return;
		queReg0100.setNamedParameter("CODEMP", parametro.getCodEmpresa());

		ResultSetDecorator rs_queReg0100 = new ResultSetDecorator(queReg0100.executeQuery(), "queReg0100");
		try{		
			rs_queReg0100.next();
			String strCPF, strCGC;
	    	// The accountant's CPF is required. It may come from CGC_CPF only when the person type
	    	// is F; otherwise generation stops with an error.
	    	if (!"".equals(rs_queReg0100.getString("CPFCONTADOR"))) 
	    		strCPF = StringUtils.padl(StringUtils.trim(rs_queReg0100.getString("CPFCONTADOR")), 11, '0');
	    	else 
	    		if ("F".equalsIgnoreCase(rs_queReg0100.getString("TIPPESSOA"))) 
	    			strCPF = StringUtils.padl(StringUtils.trim(rs_queReg0100.getString("CGC_CPF")), 11, '0');
	    		else
	    			throw new Exception("CPF do contador deve ser informado.");
	    		
	    	// A CNPJ is written only for person type J.
	    	if ("J".equalsIgnoreCase(rs_queReg0100.getString("TIPPESSOA"))) 
	    		strCGC = StringUtils.padl(StringUtils.trim(rs_queReg0100.getString("CGC_CPF")), 14, '0');
			else
				strCGC = "";
	    	
			// The accountant's phone is zero-padded to 13 so it always takes the 13-character
			// branch; the fax is not padded.
			String strTelefone = prepararTelefoneEFD(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0100.getString("TELCONTADOR")),13,'0'), parametro.getVersaoArquivo());
			
			String strFax = prepararTelefoneEFD(StringUtils.getNullAsEmpty(rs_queReg0100.getString("FAX")), parametro.getVersaoArquivo());
				
	    	String strLinha = "|0100"+
	    			"|"+rs_queReg0100.getString("NOMECONTADOR").trim()+
	    			"|"+strCPF+
	    			"|"+StringUtils.trim(rs_queReg0100.getString("CRCCONTADOR"))+
	    			"|"+strCGC+
	    			"|"+StringUtils.padl(StringUtils.trim(rs_queReg0100.getString("CEP")),8,'0')+
	    			"|"+StringUtils.trim(StringUtils.getNullAsEmpty(rs_queReg0100.getString("TIPO")).trim()+" "+rs_queReg0100.getString("NOMEEND"))+
	    			"|"+StringUtils.trim(rs_queReg0100.getString("NUMEND"))+
	    			"|"+StringUtils.trim(rs_queReg0100.getString("COMPLEMENTO"))+
	    			"|"+StringUtils.trim(rs_queReg0100.getString("NOMEBAI"))+
	    			"|"+strTelefone+
	    			"|"+strFax+
	    			"|"+StringUtils.trim(rs_queReg0100.getString("EMAILCONTADOR"))+
	    			"|"+StringUtils.stringZero(rs_queReg0100.getInt("CODMUNFIS"),7)+
	    			"|";
	    	
	    	insereLinhaBloco0(strLinha);
	    	
	    	qtdReg0100 = 1;
	    	gravaRegistro9900("0100", qtdReg0100);
		}finally{
		      // The result set is closed even when the missing-CPF error is thrown.
		      JdbcUtils.closeResultSet(rs_queReg0100);
		}
	}	
	private void gravaRegistro0150(LivUEFDBean parametro) throws Exception{		
		if(!registroMarcado("0150", "")) 
			return;
		
		String ie;
		boolean booGerar0175 = registroMarcado("0175", "");
		
		List<QueMReg0150Bean> queMReg0150 = new ArrayList<QueMReg0150Bean>();
		List<QueMReg0175Bean> queMReg0175 = new ArrayList<QueMReg0175Bean>();
    	
    	// cliParc0150 is a Set, so each partner is queried and written once.
    	for (BigDecimal codParc : cliParc0150) {
    	  BackgroundProcess.getInstance().isCanceledProcess();
    	  
    	  queDadosParceiro.setNamedParameter("CODPARC", codParc.longValue());    		
    	  ResultSetDecorator rs_queDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
    	  try {
	    	  // A partner code with no matching row is skipped and is not counted.
	    	  if (rs_queDadosParceiro.next()) {
	    		QueMReg0150Bean m0150 = new QueMReg0150Bean();
	    		m0150.setReg("0150");
	    		m0150.setChave(rs_queDadosParceiro.getBigDecimal("CODPARC"));
	    		m0150.setCod_part(BasDTSIService.formatCodpart(rs_queDadosParceiro.getBigDecimal("CODPARC")));
	    	  	m0150.setNome(StringUtils.trim(rs_queDadosParceiro.getString("RAZAOSOCIAL")));
	    	  	m0150.setCod_pais(StringUtils.stringZero(rs_queDadosParceiro.getLong("CODPAISFIS"), 5));
	    		m0150.setIe("");
	    	    ie = StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD"));
	    	    // Partners from other countries get blank CPF, CNPJ and IE.
	    	    if ((fintCODPAISBRASIL == 0) || (fintCODPAISBRASIL == rs_queDadosParceiro.getInt("CODPAIS"))) {
	    	    	if ("F".equalsIgnoreCase(rs_queDadosParceiro.getString("TIPPESSOA"))) {
	    	    		m0150.setCpf(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF")), 11, '0'));
	    	    		m0150.setCnpj("");
	    	    		// An individual gets an IE only when CLASSIFICMS is P, the IE is not empty
	    	    		// and it does not contain ISENTO. For companies, isUseJBSoft lifts only
	    	    		// the ISENTO exclusion.
	    	    		if (("P".equalsIgnoreCase(rs_queDadosParceiro.getString("CLASSIFICMS"))) && (ie.toUpperCase().indexOf("ISENTO") < 0) && (!StringUtils.isEmpty(ie)))
			    			m0150.setIe(StringFormatterUtility.nroPuro(ie));
	    	    	}else{ 
	    	    		m0150.setCnpj(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF")), 14, '0'));
	    	    		m0150.setCpf(""); 
	    	    		if ((parametro.isUseJBSoft() || (ie.toUpperCase().indexOf("ISENTO") < 0)) && (!StringUtils.isEmpty(ie)))
	    	    			m0150.setIe(StringFormatterUtility.nroPuro(ie));
	    	    	}
	    	    }else{
	    	    	m0150.setCnpj("");
	    	    	m0150.setCpf("");
	    	    }
	    	    
	    	    
	    	    m0150.setCod_mun(rs_queDadosParceiro.getLong("CODMUNFIS"));
	    	    m0150.setSuframa(StringUtils.trim(rs_queDadosParceiro.getString("CODSUFRAMA").isEmpty()?"":StringUtils.pad(rs_queDadosParceiro.getString("CODSUFRAMA"), 9)));
	    	    m0150.setEnd(StringUtils.trim(StringUtils.trim(rs_queDadosParceiro.getString("TIPO")) + " " + StringUtils.trim(rs_queDadosParceiro.getString("NOMEEND"))));
	    	    m0150.setNum(StringUtils.trim(rs_queDadosParceiro.getString("NUMEND")));
	    	    m0150.setCompl(StringUtils.substr(StringUtils.trim(rs_queDadosParceiro.getString("COMPLEMENTO")), 0, 59));
	    	    m0150.setBairro(StringUtils.trim(rs_queDadosParceiro.getString("NOMEBAI")));
	    	    queMReg0150.add(m0150);
    
	    	    // Each 0150 is written right away so that its 0175 lines land directly beneath it.
	    	    insereLinhaTXT(parametro, m0150, m0150.getReg());
	    	    qtdReg0150+=1;
	    	    	    	    
	    	    //Variável booGerar0175 indica se o registro 0175 está sendo utilizado,
	    	    //caso esteja marcado, gera o registro 0175, caso contrário não o escreve no arquivo.
	    	    if (booGerar0175) {      
	      	      gravaRegistro0175(parametro, codParc, rs_queDadosParceiro, queMReg0175);
	      	      // The 0175 records are sorted before they are written.
	      	      Collections.sort(queMReg0175);
		
	    	      for (QueMReg0175Bean m0175 : queMReg0175) {
			      	BackgroundProcess.getInstance().isCanceledProcess();
			      	qtdReg0175+=1;
					insereLinhaTXT(parametro, m0175, m0175.getReg());
	    	      }	
	    	    }    	    
			    // Both lists are cleared per partner; without this, earlier partners' 0175 lines
			    // would be written again.
			    queMReg0150.clear();
				queMReg0175.clear();			    
	    	 }
    	  }finally{
    		  JdbcUtils.closeResultSet(rs_queDadosParceiro);
    	  }
    		  	    
	    }// for
    	
    	// The 9900 counts are recorded once after the loop; 0175 is recorded even when it is not
    	// marked, with a count of zero.
    	gravaRegistro9900("0150", qtdReg0150);
	    gravaRegistro9900("0175", qtdReg0175);

    	
	}
	
}
