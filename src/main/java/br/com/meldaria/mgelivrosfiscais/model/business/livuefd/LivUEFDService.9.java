package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the E and C register blocks of the EFD file: it reads the pending records,
 * writes each line and its totals, and clears the buffers once a block is done.
 */
public class LivUEFDService {

	private boolean isInutilizacao = false;
	private boolean isBaseSat = false;
	
	private int fintIMPITENSNFE = 0;
	
	//quantidade de registros do bloco C
	private int qtdRegBlocoC = 0;
	//quantidade de registros C001, C100 e Associados.
	private int qtdRegC001 = 0;
	private int qtdRegC101 = 0;
	private int qtdRegC100 = 0;
	private int qtdRegC110 = 0;
	private int qtdRegC111 = 0;
	private int qtdRegC112 = 0;
	private int qtdRegC113 = 0;
	private int qtdRegC114 = 0;
	private int qtdRegC115 = 0;
	private int qtdRegC116 = 0;
	private int qtdRegC120 = 0;
	private int qtdRegC130 = 0;
	private int qtdRegC140 = 0;
	private int qtdRegC141 = 0;
	private int qtdRegC160 = 0;
	private int qtdRegC170 = 0;
	private int qtdRegC172 = 0;
	private int qtdRegC173 = 0;
	private int qtdRegC176 = 0;
	private int qtdRegC178 = 0;
	private int qtdRegC190 = 0;
	private int qtdRegC195 = 0;
	private int qtdRegC197 = 0;
	//quantidade de registros C300 e Associados.
	private int qtdRegC300 = 0;
	private int qtdRegC310 = 0;
	private int qtdRegC320 = 0;
	private int qtdRegC321 = 0;
	//quantidade de registros C350 e Associados.
	private int qtdRegC350 = 0;
	private int qtdRegC370 = 0;
	private int qtdRegC390 = 0;
	//quantidade de registro C400 e Associados
	private int qtdRegC400 = 0;
	private int qtdRegC405 = 0;
	private int qtdRegC410 = 0;
	private int qtdRegC420 = 0;
	private int qtdRegC425 = 0;
	private int qtdRegC460 = 0;
	private int qtdRegC470 = 0;
	private int qtdRegC490 = 0;
	private int qtdRegC495 = 0;
	//quantidade de registros C500 e Associados.
	private int qtdRegC500 = 0;
	private int qtdRegC510 = 0;
	private int qtdRegC590 = 0;
	//quantidade de registros C600 e Associados.
	private int qtdRegC600 = 0;
	private int qtdRegC601 = 0;
	private int qtdRegC610 = 0;
	private int qtdRegC690 = 0;
	//quantidade de registros C800 e Associados
	private int qtdRegC800 = 0;
	private int qtdRegC850 = 0;
	//quantidade de registros C860 e Associados
	private int qtdRegC860 = 0;
	private int qtdRegC890 = 0;
	//quantidade de registros C990
	private int qtdRegC990 = 0;
	
	//Variaveis para apuracao do registro E110
	private BigDecimal valortotalc197E110vlAjCreditos = BigDecimal.ZERO; // C197
	private BigDecimal valortotalc197E110debEsp = BigDecimal.ZERO; // C197
	private BigDecimal valortotalc197E110vlTotDed = BigDecimal.ZERO; // C197
	private BigDecimal valortotalc197E110vlAjDebitos = BigDecimal.ZERO; // C197
	
	private BigDecimal valortotalc197E210vlAjCreditosSt = BigDecimal.ZERO; // C197
	private BigDecimal valortotalc197E210vlAjDebitosSt = BigDecimal.ZERO; // C197
	private BigDecimal valortotalc197E210vlDeducoesSt = BigDecimal.ZERO; // C197
	private BigDecimal valortotalc197E210debEspSt = BigDecimal.ZERO; // C197
	
	//quantidade de registros do bloco E
	private int qtdRegE001 = 0;
	private int qtdRegE110 = 0;
	private int qtdRegE111 = 0;
	private int qtdRegE112 = 0;
	private int qtdRegE113 = 0;
	private int qtdRegE115 = 0;
	private int qtdRegE116 = 0;
	
	/**
	 * This is set only when C100 is selected and read in geraRegistroC001 to decide the
	 * inutilization flag.
	 */
	ResultSetDecorator rs_queTGFINUC100 = null;
	
	ResultSetDecorator rs_queRegBaseSat = null;
	
	private Map<String,  CliMRegC495Bean> cliMRegC495 = null;
	/**
	 * The bean is both key and value, so beans that its equals and hashCode treat as equal are
	 * merged into one entry.
	 */
	private Map<CliMRegC490Bean, CliMRegC490Bean> cliMRegC490 = null;
	
	private List<QueMRegC300Bean> queMRegC300 = new ArrayList<QueMRegC300Bean>();
	private List<QueMRegC310Bean> queMRegC310 = new ArrayList<QueMRegC310Bean>();
	private Map<String, QueMRegC320Bean> queMRegC320 = new HashMap<String, QueMRegC320Bean>();
	private List<QueMRegC320Bean> lisC320 = new ArrayList<QueMRegC320Bean>();
	private Map<String, QueMRegC321Bean> queMRegC321Acumula = new HashMap<String, QueMRegC321Bean>();
	/**
	 * A TreeMap keeps the groups in key order when they are iterated.
	 */
	private Map<String, List<QueMRegC321Bean>> queMRegC321Filtro = new TreeMap<String, List<QueMRegC321Bean>>();
	
	private List<QueMRegC350Bean> queMRegC350 = new ArrayList<QueMRegC350Bean>();
	private List<QueMAuxC350Bean> queMAuxC350 = new ArrayList<QueMAuxC350Bean>();
	/**
	 * Like the C321 filter above, this is a TreeMap, so the C370 groups come out in key order.
	 */
	private Map<String, List<QueMAuxC370Bean>> queMAuxC370 = new TreeMap<String, List<QueMAuxC370Bean>>();
	private List<QueMRegC370Bean> queMRegC370 = new ArrayList<QueMRegC370Bean>();
	private Map<String, QueMRegC390Bean> queMRegC390 = new HashMap<String, QueMRegC390Bean>();
	
	private List<QueMRegC400Bean> queMRegC400 = new ArrayList<QueMRegC400Bean>();
	private List<QueMRegC405Bean> queMRegC405 = new ArrayList<QueMRegC405Bean>();
	private List<QueMRegC410Bean> queMRegC410 = new ArrayList<QueMRegC410Bean>();
	private List<QueMRegC420Bean> queMRegC420 = new ArrayList<QueMRegC420Bean>();
	private Map<String, QueMRegC425Bean> queMRegC425 = new HashMap<String, QueMRegC425Bean>();
	
	//Bloco E
	private List<QueMRegE100Bean> queMRegE100 = new ArrayList<QueMRegE100Bean>();
	private List<QueMRegE110Bean> queMRegE110 = new ArrayList<QueMRegE110Bean>();
	private List<QueMRegE111Bean> queMRegE111 = new ArrayList<QueMRegE111Bean>();
	private List<QueMRegE112Bean> queMRegE112 = new ArrayList<QueMRegE112Bean>();
	private List<QueMRegE113Bean> queMRegE113 = new LinkedList<QueMRegE113Bean>();
	private List<QueMRegE115Bean> queMRegE115 = new ArrayList<QueMRegE115Bean>();
	private List<QueMRegE116Bean> queMRegE116 = new ArrayList<QueMRegE116Bean>();
	
	private LivDEFD dmEFD = null;
	
	
	
	/**
     * Geração dos Registros E100
     *
     * @param parametro
     * @throws Exception
     */
	private int geraRegistroE100(LivUEFDBean parametro) throws Exception {
    	int result = 0;	    
    	for(QueMRegE100Bean e100 : queMRegE100) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		insereLinhaTXT(parametro, e100, e100.getReg());
    		++result;
    		
    		// Each E100 line is followed by its E110 lines and their children. Child counts go
    		// into their own fields, and the return value counts only lines at this level.
    		qtdRegE110 += geraRegistroE110(parametro);
    	}
    	
		// The buffers are cleared only after the loop, because every E100 iteration reads the full
		// E110 to E116 lists.
		queMRegE100.clear();
		queMRegE110.clear();
		queMRegE111.clear();
		queMRegE112.clear();
		queMRegE113.clear();
		queMRegE115.clear();
		queMRegE116.clear();
    	return result;
    }//FIM - geraRegistroE100
    
    /**
     * Geração dos Registros E110
     *
     * @param parametro
     * @throws Exception
     */
    private int geraRegistroE110(LivUEFDBean parametro) throws Exception {
    	int result = 0;	    
    	for(QueMRegE110Bean e110 : queMRegE110) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		insereLinhaTXT(parametro, e110, e110.getReg());
    		++result;
    		
    		//Geracao dos Registros E111/E113						
			qtdRegE111 += geraRegistroE111(parametro);
			
			//Geracao dos Registros E115 e E116	
			qtdRegE115 +=  geraRegistroQueMRegE115(parametro, "E115", queMRegE115);
			qtdRegE116 +=  geraRegistroQueMRegE116(parametro, "E116", queMRegE116);
    	}
    	return result;
    }//FIM - geraRegistroE110
    
    /**
     * Geração dos Registros E111
     *
     * @param parametro
     * @throws Exception
     */
    private int geraRegistroE111(LivUEFDBean parametro) throws Exception {
    	int result = 0;	    
    	for(QueMRegE111Bean e111 : queMRegE111) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		insereLinhaTXT(parametro, e111, e111.getReg());
    		++result;
    		
    		//Geracao dos Registros E112								
			qtdRegE112 += geraRegistroE112(parametro, e111);
			
			//Geracao dos Registros E113						
			qtdRegE113 += geraRegistroE113(parametro, e111);
    	}
    	return result;
    }//FIM - geraRegistroE111
    
    /**
     * Geração dos Registros E113
     *
     * @param parametro
     * @param e111
     * @throws Exception
     */
    private int geraRegistroE113(LivUEFDBean parametro, QueMRegE111Bean e111) throws Exception {
    	int result = 0;	    
    	for(QueMRegE113Bean e113 : queMRegE113) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		// The whole E113 list is scanned for each E111, and only entries with the same nuaja
    		// are written. The cost grows as E111 count times E113 count.
    		if(e113.getNuaja() == e111.getNuaja()) {
    			insereLinhaTXT(parametro, e113, e113.getReg());
        		++result;
    		}
    	}
    	return result;
    }//FIM - geraRegistroE113
    
    /**
     * Geração dos Registros E112
     *
     * @param parametro
     * @param e111
     * @throws Exception
     */
    private int geraRegistroE112(LivUEFDBean parametro, QueMRegE111Bean e111) throws Exception {    	
    	int result = 0;	    
    	for(QueMRegE112Bean e112 : queMRegE112) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		// This works like E113: the whole E112 list is scanned and only entries with the same
    		// nuaja as the E111 are written.
    		if(e112.getNuaja() == e111.getNuaja()) {
    			insereLinhaTXT(parametro, e112, e112.getReg());
        		++result;
    		}
    	}
    	return result;
    }//FIM - geraRegistroE112
    
    /**
	 * Geração do Registro E001
	 * 
	 * Abertura do bloco E
	 * 
	 * @param parametro
	 * @throws Exception
	 */
	private void geraRegistroE001(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("E001", "")) {
			return;
		}
		// Indicador de movimento
		// 0- Bloco com dados informados;
		// 1- Bloco sem dados informados.
		String ind_dad = "1";
		// The indicator depends only on which records are selected, not on whether any rows exist.
		// "0" means at least one of E100, E200 or E500 is marked.
		if (registroMarcado("E100", "") || registroMarcado("E200", "") || registroMarcado("E500", "")) {
			ind_dad = "0";
		}
	
		String strLinha = "|E001|" + ind_dad + "|";
		
		insereLinhaEFD(parametro, strLinha);
		
		// The opening record is always exactly one line, and it reaches 9900 only when E001 is
		// selected.
		qtdRegE001 = 1;

		// E001
		gravaRegistro9900("E001", qtdRegE001);
	}//FIM - geraRegistroE001
	
	/**
	 * Geração do Registro C001
	 * 
	 * Abertura do bloco C
	 * 
	 * @param rs_queRegC100
	 * @param rs_queRegC350
	 * @param rs_queRegC400
	 * @param rs_queRegC500
	 * @throws Exception
	 */
	private void geraRegistroC001(LivUEFDBean parametro, ResultSet rs_queRegC100, ResultSetDecorator rs_queRegC350, ResultSetDecorator rs_queRegC400, ResultSetDecorator rs_queRegC500) throws Exception {
		/* REG: C001 */
		if (!registroMarcado("C001", "")) {
			return;
		}
		
		// Each flag is true only when its query exists and returns at least one row. next() moves
		// the cursor forward, and both fields keep that position for the rest of the block.
		isInutilizacao = (rs_queTGFINUC100 != null) ? rs_queTGFINUC100.next() : false;
		isBaseSat = (rs_queRegBaseSat != null) ? rs_queRegBaseSat.next() : false;
		
		// Indicador de movimento
		// 0- Bloco com dados informados;
		// 1- Bloco sem dados informados.
		String ind_dad = "";
		try {
			// The operands run left to right and stop at the first true term, so a next() call
			// later in the condition runs only when every earlier term was false. Reordering the
			// terms changes which cursors get advanced before the C350, C400 and C500 writers read
			// them.
			if(
				((rs_queRegC100 != null) ? rs_queRegC100.next() : false) && registroMarcado("C100", "")
				|| (isInutilizacao && registroMarcado("C100", ""))
				|| ((rs_queRegC350 != null) ? rs_queRegC350.next() : false) && (registroMarcado("C300", "") || registroMarcado("C350", ""))
				|| ((rs_queRegC400 != null) ? rs_queRegC400.next() : false) && (registroMarcado("C400", "") || registroMarcado("C495", ""))
				|| ((rs_queRegC500 != null) ? rs_queRegC500.next() : false) && (registroMarcado("C500", "") || registroMarcado("C600", ""))
				|| isBaseSat && registroMarcado("C800", "")
				|| isBaseSat && registroMarcado("C860", "")
					) {
				ind_dad = "0";
				} else {
					ind_dad = "1";
				}
		} finally {
			// Here the C100 cursor only feeds the existence test. It is closed whether or not the
			// test throws, and it is closed again in the outer finally.
			JdbcUtils.closeResultSet(rs_queRegC100);
		}
		
		String strLinha = "|C001|" + ind_dad + "|";

		insereLinhaEFD(parametro, strLinha);
		
		// C001 is written even when the block has no data; it then carries indicator "1".
		qtdRegC001 = 1;

		// C001
		gravaRegistro9900("C001", qtdRegC001);
	}//FIM - geraRegistroC001
	
	/**
     * Geração do Bloco C - Documentos Fiscais I - Mercadorias (ICMS/IPI)
     *
     * @param parametro
     * @throws Exception
     */
    private void geraBlocoC(LivUEFDBean parametro) throws Exception{
    	
    	ResultSetDecorator rs_queRegC100 = null;
    	ResultSetDecorator rs_queRegC350 = null;
    	ResultSetDecorator rs_queRegC400 = null;
    	ResultSetDecorator rs_queRegC500 = null;
    	
    	//Se o bloco não for marcado não será gerado o bloco C
		if(!blocoMarcado("C")) {
			return;
		}
		
		if(registroMarcado("C100", "")) {
			JapeSession.SessionHandle hnd = null;
			// The C100 source rows are built in their own transaction, which finishes before
			// abreRegC100 opens the cursor. The session is closed even if criaRegC100 throws.
			try {
				hnd = JapeSession.open();
		        hnd.execWithTX(new JapeSession.TXBlock() {
		            public void doWithTx() throws Exception {
		            	criaRegC100(parametro);
		            }
		        });				
			}
			finally {
				JapeSession.close(hnd);
			}
			rs_queRegC100 = abreRegC100(parametro);
			// The inutilization cursor is opened only with C100, so when C100 is not selected
			// isInutilizacao is false.
			rs_queTGFINUC100 = abreRegInutilizacaoC100(parametro);
		}
		
		if(registroMarcado("C300", "") || registroMarcado("C350", "")) {
			rs_queRegC350 = abreRegC350(parametro);
		}
		
		if(registroMarcado("C400", "") || registroMarcado("C495", "")) {
			rs_queRegC400 = abreRegC400(parametro);
		}

		if(registroMarcado("C500", "") || registroMarcado("C600", "")) {
			rs_queRegC500 = abreRegC500(parametro);
		}
		
		if (registroMarcado("C800", "") || registroMarcado("C860", "")) {
			// This query is opened only when C800 or C860 is selected. Otherwise it stays null and
			// isBaseSat stays false.
			rs_queRegBaseSat = dmEFD.abreRegBlocoSat(parametro.getCodEmpresa(), parametro.getDtInicial(), parametro.getDtFinal(), parametro.getNuNota(), fintIMPITENSNFE, "", "C800");
		}
		
		try {
			/* Variaveis Globais - Contadores em geral*/
			qtdRegC001 = 0; qtdRegC100 = 0; qtdRegC101 = 0; qtdRegC110 = 0; qtdRegC111 = 0; qtdRegC112 = 0; qtdRegC113 = 0; qtdRegC114 = 0; qtdRegC115 = 0; qtdRegC116 = 0;
			qtdRegC120 = 0; qtdRegC130 = 0; qtdRegC140 = 0; qtdRegC141 = 0; qtdRegC160 = 0; qtdRegC170 = 0; qtdRegC172 = 0; qtdRegC173 = 0; qtdRegC176 = 0; qtdRegC178 = 0;
			qtdRegC190 = 0; qtdRegC195 = 0; qtdRegC197 = 0;
			qtdRegC300 = 0; qtdRegC310 = 0; qtdRegC320 = 0; qtdRegC321 = 0;
			qtdRegC350 = 0; qtdRegC370 = 0; qtdRegC390 = 0;
			qtdRegC400 = 0; qtdRegC405 = 0; qtdRegC410 = 0; qtdRegC420 = 0; qtdRegC425 = 0; qtdRegC460 = 0; qtdRegC470 = 0; qtdRegC490 = 0; qtdRegC495 = 0;
			qtdRegC500 = 0; qtdRegC800 = 0; qtdRegC850 = 0; qtdRegC860 = 0; qtdRegC890 = 0; qtdRegC510 = 0; qtdRegC590 = 0; 
			qtdRegC600 = 0; qtdRegC601 = 0; qtdRegC610 = 0; qtdRegC690 = 0;
			qtdRegC990 = 0;
			
			/* Variaveis Globais - Calculos e apuracao em E110 */
			valortotalc197E110vlAjCreditos = BigDecimal.ZERO;  
			valortotalc197E110debEsp = BigDecimal.ZERO; 
			valortotalc197E110vlTotDed = BigDecimal.ZERO; 
			valortotalc197E110vlAjDebitos = BigDecimal.ZERO;
			
			/* Variaveis Globais - Calculos e apuracao em E210 */
			valortotalc197E210vlAjCreditosSt = BigDecimal.ZERO; 
			valortotalc197E210vlAjDebitosSt = BigDecimal.ZERO; 
			valortotalc197E210vlDeducoesSt = BigDecimal.ZERO; 
			valortotalc197E210debEspSt = BigDecimal.ZERO;
			
			limparArrays1920(0);
					
			/*************************************************
			 * INICIO DA GERACAO DOS REGISTROS                *
			 *************************************************/
			geraRegistroC001(parametro, rs_queRegC100, rs_queRegC350, rs_queRegC400, rs_queRegC500);//Bloco C001
			
			// C100
			if (registroMarcado("C100", "")) {			
				//Escreve os registros C100
				gravaRegistroC100(parametro);
				// These counts are filled while gravaRegistroC100 runs, so the 9900 lines must be
				// written after it returns.
				gravaRegistro9900("C100", qtdRegC100);
				
				//Escreve os registros C101
				gravaRegistro9900("C101", qtdRegC101);
				
				//Escreve os registros C110
				gravaRegistro9900("C110", qtdRegC110);
				
				//Escreve os registros C111
				gravaRegistro9900("C111", qtdRegC111);
				
				//Escreve os registros C112
				gravaRegistro9900("C112", qtdRegC112);
				
				//Escreve os registros C113
				gravaRegistro9900("C113", qtdRegC113);
				
				//Escreve os registros C114
				gravaRegistro9900("C114", qtdRegC114);
				
				//Escreve os registros C115
				gravaRegistro9900("C115", qtdRegC115);
				
				//Escreve os registros C116
				gravaRegistro9900("C116", qtdRegC116);
				
				//Escreve os registros C120
				gravaRegistro9900("C120", qtdRegC120);
				
				//Escreve os registros C130
				gravaRegistro9900("C130", qtdRegC130);
				
				//Escreve os registros C140
				gravaRegistro9900("C140", qtdRegC140);
				
				//Escreve os registros C141
				gravaRegistro9900("C141", qtdRegC141);
				
				//Escreve os registros C160
				gravaRegistro9900("C160", qtdRegC160);
				
				//Escreve os registros C170
				gravaRegistro9900("C170", qtdRegC170);
				
				//Escreve os registros C172
				gravaRegistro9900("C172", qtdRegC172);
				
				//Escreve os registros C173
				gravaRegistro9900("C173", qtdRegC173);
				
				//Escreve os registros C176
				gravaRegistro9900("C176", qtdRegC176);
				
				//Escreve os registros C178
				gravaRegistro9900("C178", qtdRegC178);
				
				//Escreve os registros C190
				gravaRegistro9900("C190", qtdRegC190);
				
				//Escreve os registros C195
				gravaRegistro9900("C195", qtdRegC195);
				
				//Escreve os Registros C197
				gravaRegistro9900("C197", qtdRegC197);
			}
			
			// C300 e C350
			if (registroMarcado("C300", "") || registroMarcado("C350", "")) {	
				try {	
					// The helper runs once when either C300 or C350 is selected and fills the
					// structures both writers use. Its cursor is closed right after, even on
					// failure.
					gravaRegistroC350_Aux(parametro, rs_queRegC350);
				}finally {
					JdbcUtils.closeResultSet(rs_queRegC350);
				}
			}
			
			// C300
			if (registroMarcado("C300", "")) {
				//Só Escreve o registro C300
				gravaRegistroC300(parametro);
				gravaRegistro9900("C300", qtdRegC300);		
		
				//Só Escreve os registros C310
				gravaRegistro9900("C310", qtdRegC310);
				
				//Só Escreve o Registro C320
				gravaRegistro9900("C320", qtdRegC320);
				
				//Só Escreve o Registro C321
				gravaRegistro9900("C321", qtdRegC321);
				
				//MEMÓRIA - LIMPAR ESTRUTURAS DE DADOS UTILIZADAS NO C300
				queMRegC300.clear();
				queMRegC310.clear();
				queMRegC320.clear();
				lisC320.clear();
				queMRegC321Acumula.clear();
				queMRegC321Filtro.clear();
			}
				
			// C350
			if (registroMarcado("C350", "")) {
				//C350
				gravaRegistroC350(parametro);
				gravaRegistro9900("C350", qtdRegC350);

				//C370
				gravaRegistro9900("C370", qtdRegC370);
				
				//C390
				gravaRegistro9900("C390", qtdRegC390);
				
				//MEMÓRIA - LIMPAR ESTRUTURAS DE DADOS UTILIZADAS NO C350
				queMAuxC350.clear();
				queMAuxC370.clear();
				queMRegC350.clear();
				queMRegC370.clear();
				queMRegC390.clear();

			}
			
			// C400
			if (registroMarcado("C400", "")) {
				//C400
				gravaRegistroC400(parametro, rs_queRegC400);
				gravaRegistro9900("C400", qtdRegC400);		
		
				// C405
				gravaRegistro9900("C405", qtdRegC405);
				
				// C410
				gravaRegistro9900("C410", qtdRegC410);
				
				//C420
				gravaRegistro9900("C420", qtdRegC420);
				
				//C425
				gravaRegistro9900("C425", qtdRegC425);
				
				//C460
				gravaRegistro9900("C460", qtdRegC460);
				
				//C470
				gravaRegistro9900("C470", qtdRegC470);
				
				//C490
				gravaRegistro9900("C490", qtdRegC490);
				
				//MEMÓRIA - LIMPA DADOS PARA PROX. REGISTROS
				queMRegC400.clear();	
				queMRegC405.clear();	
				queMRegC410.clear();	
				queMRegC420.clear();	
				queMRegC425.clear();	
				queMRegC425Locate.clear();	
				queMRegC460.clear();	
				queMRegC470.clear();	
				cliMRegC490.clear();	
			}
			
			
			// C495
			if(registroMarcado("C495","")) {
				//C495
				gravaRegistroC495(parametro, rs_queRegC400);
				// gravaRegistroC495 fills cliMRegC495 and geraRegistroComum writes it. The field
				// starts null, so it must have been assigned before the clear() below runs.
				qtdRegC495 += geraRegistroComum(parametro, "C495", cliMRegC495);
				
				gravaRegistro9900("C495", qtdRegC495);
				
				//MEMÓRIA - LIMPA DADOS PARA PROX. REGISTROS
				cliMRegC495.clear();
			}

			
			// C500
			if(registroMarcado("C500","") || registroMarcado("C600","")) {				
				try {
					//C500
					gravaRegistroC500(parametro, rs_queRegC500);
				}finally {
					JdbcUtils.closeResultSet(rs_queRegC500);
				}
			
				gravaRegistro9900("C500", qtdRegC500);		
				
				// C510
				gravaRegistro9900("C510", qtdRegC510);
			
				// C590
				gravaRegistro9900("C590", qtdRegC590);
			
				// LIMPA DADOS PARA PROX. REGISTROS
				queMRegC500.clear();
				queMRegC510.clear();
				queMRegC590.clear();
			}

			
			// C600
			if(registroMarcado("C600","")) {
				// C600
				gravaRegistroC600();
				gravaRegistro9900("C600", qtdRegC600);		
				
				// C601
				gravaRegistro9900("C601", qtdRegC601);
				
				// C610
				gravaRegistro9900("C610", qtdRegC610);
			
				// C690
				gravaRegistro9900("C690", qtdRegC690);
			
				// LIMPA DADOS PARA PROX. REGISTROS
				queMAuxC600.clear();
				queMAuxC610.clear();
				queMRegC600.clear();
				queMRegC601.clear();
				queMRegC610.clear();
				queMRegC690.clear();	
			}


			
			
			// C800
			if (registroMarcado("C800", "")) {
				//C800
				gravaRegistroBlocoC800(parametro);
				gravaRegistro9900("C800", qtdRegC800);
				
				// C850
				gravaRegistro9900("C850", qtdRegC850);
				
				// LIMPA DADOS PARA PROX. REGISTROS
				queMRegC800.clear();
				queMRegC850.clear();
				
			}

			// C860
			if (registroMarcado("C860", "")) {
				//C860
				gravaRegistroBlocoC860(parametro);
				gravaRegistro9900("C860", qtdRegC860);
				
				// C890
				gravaRegistro9900("C890", qtdRegC890);
				
				// LIMPA DADOS PARA PROX. REGISTROS
				queMRegC860.clear();
				queMRegC890.clear();
				
			}
			
			// C990
			if(registroMarcado("C990","")) {
				// C990 counts itself. For example, one C001, three C100, five C170 and the C990
				// give a block total of 10.
				qtdRegC990 = 1;
			}
			
			// Every counter is summed even when its record was not selected. They were all zeroed
			// at the start of the block, so unselected records add 0.
			qtdRegBlocoC = qtdRegC001 + qtdRegC100 + qtdRegC101 + qtdRegC110 + qtdRegC111 + qtdRegC112 + qtdRegC113 + qtdRegC114 + qtdRegC115 + qtdRegC116
					+ qtdRegC120 + qtdRegC130 + qtdRegC140 + qtdRegC141 + qtdRegC160 + qtdRegC170 + qtdRegC172 + qtdRegC173 + qtdRegC176 + qtdRegC178 + qtdRegC190 + qtdRegC195 + qtdRegC197
					+ qtdRegC300 + qtdRegC310 + qtdRegC320 + qtdRegC321
					+ qtdRegC350 + qtdRegC370 + qtdRegC390
					+ qtdRegC400 + qtdRegC405 + qtdRegC410 + qtdRegC420 + qtdRegC425 + qtdRegC460 + qtdRegC470 + qtdRegC490
					+ qtdRegC495
					+ qtdRegC500 + qtdRegC510 + qtdRegC590
					+ qtdRegC600 + qtdRegC601 + qtdRegC610 + qtdRegC690
					+ qtdRegC800 + qtdRegC850
					+ qtdRegC860 + qtdRegC890
					+ qtdRegC990;
			
			//C990
			geraTotalizador(parametro, "C990", qtdRegBlocoC);
			
			gravaRegistro9900("C990", qtdRegC990);
		} finally {
			// The cursors are closed here even if generation fails midway, including those already
			// closed earlier in the block.
			JdbcUtils.closeResultSet(rs_queRegC100);
			JdbcUtils.closeResultSet(rs_queTGFINUC100);
			JdbcUtils.closeResultSet(rs_queRegC350);
			JdbcUtils.closeResultSet(rs_queRegC400);
			JdbcUtils.closeResultSet(rs_queRegC500);
			JdbcUtils.closeResultSet(rs_queRegBaseSat);
		}
		
    }//FIM - geraBlocoC
    
    /**
     * Geração dos Registros E500
     *
     * @param parametro
     * @throws Exception
     */
    private int geraRegistroE500(LivUEFDBean parametro) throws Exception {
    	int result = 0;	    
    	for(QueMRegE500Bean e500 : queMRegE500) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		insereLinhaTXT(parametro, e500, e500.getReg());
    		++result;
    		
    		//Geracao dos Registros E510
    		qtdRegE510 += geraRegistroQueMRegE510(parametro, "E510", queMRegE510);
    		
    		//Geracao dos Registros E520
    		qtdRegE520 += geraRegistroE520(parametro);
    		
    	}
    	// The E500 buffers, including the E531 map, are emptied once the loop ends. A later run
    	// therefore starts with no leftover lines.
    	queMRegE500.clear();
		queMRegE510.clear();
		queMRegE520.clear();
		queMRegE530.clear();
		queMRegE530_DFis.clear();
		mapReg531List.clear();
    	return result;
    }//FIM - geraRegistroE500
    
    /**
     * Geração dos Registros E520
     *
     * @param parametro
     * @throws Exception
     */
    private int geraRegistroE520(LivUEFDBean parametro) throws Exception {
    	int result = 0;	    
    	for(QueMRegE520Bean e520 : queMRegE520) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		insereLinhaTXT(parametro, e520, e520.getReg());
    		++result;
    		
    		//Geracao dos Registros E530
    		qtdRegE530 += geraRegistroQueMRegE530(parametro, "E530", queMRegE530)
    				+ geraRegistroQueMRegE530_DFis(parametro, "E530", queMRegE530_DFis);
    	}
    	
    	return result;
    }//FIM - geraRegistroE520
    
}
