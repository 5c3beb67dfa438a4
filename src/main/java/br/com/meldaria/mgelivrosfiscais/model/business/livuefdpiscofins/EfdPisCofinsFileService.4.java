package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.TipoRegistro;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegP100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegP200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class EfdPisCofinsFileService {
	
    private static final SimpleDateFormat DATE_FORMAT_MMYYYY = new SimpleDateFormat("MMyyyy");	
    private static final Date DAT_01_07_2012;
	
    private Timestamp fdatInicioRegime;	
    private EfdPisConfinsBean fparams = null;   
    private DynamicVO empMatriz = null;
	private DynamicVO empSendoGerada = null;
    private EntityFacade entityFacade;
    private LivDEFD dmEFD = null;
    private LivDLiv dmLiv = null;
    private SuvinilService dmSuvinil = null;
	private ResultSet rs_queReg0000 = null;
	private Collection<DynamicVO> dadosFiliaisVO = null;
	private BufferedWriter writer;
	private BigDecimal fEmpresa;
	private BigDecimal fEmpresaUnificada;
	private String fCnpjEmpresaPrincipal;
	private BigDecimal fEstabelecimento;
	private BigDecimal valorRecTot = BigDecimal.ZERO;
	
	private boolean isF200Estilo = false;
	
    private int qtdRegBlocoP;
    private int qtdRegP001;
    private int qtdRegP010;
    private int qtdRegP100;
    private int qtdRegP199;
    private int qtdRegP200;
    private int qtdRegP990;
    private List<String> flisRegistroCnpjGeradoNoArquivo = new ArrayList<>();
    
	private List<String> listInscEstUF;    
        
	public void gerarArquivo(EfdPisConfinsBean params) throws Exception {
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
		this.fparams = params;
		StringBuilder errorMsg = new StringBuilder();
		try {
			this.configurar(params.getDtInicial(), params.getUf());
			// NuNota is defaulted to zero because later queries, such as abreRegP100, receive it.
			if (params.getNuNota() == null) {
				params.setNuNota(BigDecimal.ZERO);
			}
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Validando parâmetros de entrada...");
			this.validar(params.getCodEmpresa(), params.getUf(), params.getUserId(), params.getDtInicial(),params.getDtFinal());
			this.validaF200Estilo();
			// Company code zero skips the regime check and the per-company line-error validation.
			if (params.getCodEmpresa().compareTo(BigDecimal.ZERO) != 0) {
				this.validarRegimeApuracao(params.getCodEmpresa(), params.getDtInicial());
				dmLiv.validaEmpresasErroLinhaSeparadamente(params.getCodEmpresa().toString());
			}
			this.dmEFD.AbreBlocosRegistros(params.getCodEmpresa(), 1);
			// Generation stops if either the block or the register configuration is empty.
			if (this.dmEFD.memTGFEFB.isEmpty() || this.dmEFD.memTGFEFR.isEmpty()) {
				errorMsg.append(String.format("Não existem Blocos e/ou Registros configurados para a empresa: %d.\n", params.getCodEmpresa().intValue()));
				throw new Exception(errorMsg.toString());
			}			
			if (this.dmSuvinil.Tem()) {
				this.atualizarMpSuvinil(params.getCodEmpresa(), params.getDtInicial(), params.getDtFinal());
			}
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");
			writer = new BufferedWriter(new FileWriter(params.getFile()));
			this.dmEFD.criaArquivoBase(params);
			this.gerarBlocos(params);
		} catch (Exception e) {
			// On failure, file finalization is still attempted. Its own errors are only printed so
			// the original exception propagates.
			try {
				this.finalizarProcessamentoArquivos(params);
			} catch (Exception noImportance) {
                noImportance.printStackTrace();
			}
			throw e;
		} finally {
			// Statements are released on both success and failure.
			this.releaseStatements();
			this.dmEFD.releaseStatements();
		}
	}		
	
	private void validaF200Estilo() throws Exception {
		String errorMsg = " ";
		// Each COLUNA row returned by queEstruturaEstilo is listed in the message, and any row
		// aborts generation.
		if(isF200Estilo) {
			if (!PersistenceHelper.isDatabaseOracle()) {
				throw new Exception("A geração do F200 para a Estilo, só é permitida para banco de dados Oracle.");
			}
			ResultSet rsColunasEstilo = dmEFD.queEstruturaEstilo.executeQuery();
			try {
				while (rsColunasEstilo.next()) {
					if(errorMsg == " ") {
						errorMsg = rsColunasEstilo.getString("COLUNA");
					} else {
						errorMsg = errorMsg + ", " + rsColunasEstilo.getString("COLUNA");
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsColunasEstilo);
			}
			if(errorMsg != " ") {
				errorMsg = "Estrutura necessária para geração específica da Estilo, não localizados na base. [" + errorMsg + "]";
				throw new Exception(errorMsg);
			}
		}
	}
	
	private void gerarBlocos(EfdPisConfinsBean params) throws Exception {		
		writer = new BufferedWriter(new FileWriter(params.getFile()));
		this.dmEFD.criaArquivoBase(params);
		ResultSet reg0110Rs = null;		
		try {
			this.fEmpresa = params.getCodEmpresa();
			this.fEmpresaUnificada = this.fEmpresa;
			this.dadosFiliaisVO = this.dmEFD.getDadosFiliais(this.fEmpresa);
			this.dmEFD.queMReg9900.clear();			
		    this.rs_queReg0000 = this.dmEFD.AbreReg0000(this.fEmpresa);
		    rs_queReg0000.next();		
			empMatriz = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EmpresaFinanceiro");
			empMatriz.setAceptTransientProperties(true);
			empMatriz.setProperty("CODEMP"				 				, rs_queReg0000.getBigDecimal("CODEMP"));
			empMatriz.setProperty("RAZAOSOCIAL"				 			, rs_queReg0000.getString("RAZAOSOCIAL"));
			empMatriz.setProperty("CGC"									, rs_queReg0000.getString("CGC"));
			empMatriz.setProperty("UF"									, rs_queReg0000.getString("UF"));
			empMatriz.setProperty("INSCESTAD"							, rs_queReg0000.getString("INSCESTAD"));
			empMatriz.setProperty("CODMUNFIS"							, rs_queReg0000.getString("CODMUNFIS"));
			empMatriz.setProperty("INSCMUN"								, rs_queReg0000.getString("INSCMUN"));
			empMatriz.setProperty("CODSUFRAMA"							, rs_queReg0000.getString("CODSUFRAMA"));
			empMatriz.setProperty("SALDOLIVQUINZ"						, rs_queReg0000.getString("SALDOLIVQUINZ"));
			empMatriz.setProperty("SALDOLIVQUINZIPI"					, rs_queReg0000.getString("SALDOLIVQUINZIPI"));
			empMatriz.setProperty("TIPOATIVIDADE"						, rs_queReg0000.getBigDecimal("TIPOATIVIDADE"));
			empMatriz.setProperty("PERFILEFD"							, rs_queReg0000.getString("PERFILEFD"));
			empMatriz.setProperty("NFE"									, rs_queReg0000.getString("NFE"));
			empMatriz.setProperty("NATPESSOAJURIDICA"					, rs_queReg0000.getString("NATPESSOAJURIDICA"));
			empMatriz.setProperty("TIPOATIVIDADEPISCOFINS"				, rs_queReg0000.getBigDecimal("TIPOATIVIDADEPISCOFINS"));
			empMatriz.setProperty("INDESCRIT"							, rs_queReg0000.getString("INDESCRIT"));
			empMatriz.setProperty("RAZAOSOCIALCOMPLETA"					, rs_queReg0000.getString("RAZAOSOCIALCOMPLETA"));
			empMatriz.setProperty("VLRLIQITEMNFE"						, rs_queReg0000.getString("VLRLIQITEMNFE"));
			empMatriz.setProperty("VLRLIQITEMNFCE"						, rs_queReg0000.getString("VLRLIQITEMNFCE"));
			empMatriz.setProperty("TEMPIS"								, rs_queReg0000.getString("TEMPIS"));
			empMatriz.setProperty("TEMCOFINS"							, rs_queReg0000.getString("TEMCOFINS"));			
			empMatriz.setProperty("TIPCTACTBEFD"						, rs_queReg0000.getString("TIPCTACTBEFD"));
			empMatriz.setProperty("CODEMPPLACTA"						, rs_queReg0000.getBigDecimal("CODEMPPLACTA"));
			empMatriz.setProperty("CODEMPPLACTAMATRIZ"					, rs_queReg0000.getBigDecimal("CODEMPPLACTAMATRIZ"));
			empMatriz.setProperty("CODEMPPLACTAMATRIZEFD"				, rs_queReg0000.getBigDecimal("CODEMPPLACTAMATRIZEFD"));
			// The CNPJ is trimmed and left-padded with zeros to 14 digits, for example "123"
			// becomes "00000000000123".
			this.fCnpjEmpresaPrincipal = StringUtils.padl(rs_queReg0000.getString("CGC").trim(), 14, '0');
			this.listInscEstUF = dmEFD.abreUF(this.fEmpresa);
			// Per-run collections are cleared so data from an earlier run on this instance is not
			// carried into the file.
			this.flisRegistroCnpjGeradoNoArquivo.clear();
		    this.dmEFD.queMReg1300.clear();
			this.dmEFD.queMReg1700.clear();
			this.dmEFD.queMReg1900.clear();
			this.dmEFD.cliContasC500.clear();
			this.dmEFD.cliMRegC175.clear();
			reg0110Rs = this.dmEFD.abreReg0110(this.fEmpresa, params.getDtInicial());
			if (reg0110Rs.next()) {
				fdatInicioRegime = reg0110Rs.getTimestamp("DTINIREGIME");
				// From a start date of DAT_01_07_2012 onward, CODINCTRIB 2 with INDREGCUM 1 or 2
				// produces only block F in that mode. Every other case writes blocks A, C and D,
				// then F with mode 9. When no 0110 row exists, none of these blocks is written.
				if ((params.getDtInicial().compareTo(DAT_01_07_2012) >= 0) && 
                        (reg0110Rs.getInt("CODINCTRIB") == 2) && 
						(reg0110Rs.getInt("INDREGCUM") == 1)) {
					this.geraBlocoF(1, params, reg0110Rs);
				} else if ((params.getDtInicial().compareTo(DAT_01_07_2012) >= 0) && 
                        (reg0110Rs.getInt("CODINCTRIB") == 2) && 
						(reg0110Rs.getInt("INDREGCUM") == 2)) {
					this.geraBlocoF(2, params, reg0110Rs);
				} else {
					BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco A...");
					this.geraBlocoA(params);
					BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco C...");
					this.geraBlocoC(params);
					BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco D...");
					this.geraBlocoD(params);
					this.geraBlocoF(9, params, reg0110Rs);
				}
			}	
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco M...");
			this.geraBlocoM(params);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco P...");
			// The 0145 record is written with code zero only when block P is marked. Block P
			// itself then depends on queMReg0145 being non-empty.
			if (dmEFD.blocoMarcado("P")) {
				this.gravaRegistro0145(BigDecimal.ZERO, params);
			}
			if (!dmEFD.queMReg0145.isEmpty()) {
				this.geraBlocoP(params);
			}
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 1...");
			this.geraBloco1(params);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 0...");
			this.geraBloco0(params);
			// Block 9 emits the 9900 entries in sorted order. The list is cleared afterwards so a
			// later run on this instance starts empty.
			Collections.sort(this.dmEFD.queMReg9900); 
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 9...");
			this.geraBloco9(params);
			this.dmEFD.queMReg9900.clear(); 
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Finalizando...");
			// The intermediate file must be flushed and closed before it is reread line by line
			// into the final file with CRLF endings. It is deleted afterwards.
			this.dmEFD.cliEFD.flush();
			this.dmEFD.cliEFD.close();
			BufferedReader cliEFD = new BufferedReader(new InputStreamReader(new FileInputStream(params.getArqCliEFD())));
			StringBuilder strLinha = new StringBuilder();
			String linha;
			while ((linha = cliEFD.readLine()) != null) {
				// Checked on every line so a cancel request is seen during the copy.
				BackgroundProcess.getInstance().isCanceledProcess();			
				if (StringUtils.copy(linha, 1, 6).equals("|C001|") && (!ExisteDadosBlocoC(strLinha))) {
				  writer.write(strLinha.toString());
				  writer.write("\r\n");
				} else if (StringUtils.copy(linha, 1, 6).equals("|D001|") && (!ExisteDadosBlocoD(strLinha))) {
				  writer.write(strLinha.toString());
				  writer.write("\r\n");
				} else if (StringUtils.copy(linha, 1, 6).equals("|F001|") && (!ExisteDadosBlocoF(strLinha))) {
				  writer.write(strLinha.toString());
				  writer.write("\r\n");
				} else {
				  writer.write(linha);
				  writer.write("\r\n");
				}
			}
			cliEFD.close();
			params.getArqCliEFD().delete();
		} finally {
			// The 0000 and 0110 result sets are closed even when generation fails.
			this.dmEFD.CloseReg0000(this.rs_queReg0000);
			if (reg0110Rs != null) {
				reg0110Rs.close();
			}
			try {
				finalizarProcessamentoArquivos(params);
			} catch (Exception noImportance) {
                noImportance.printStackTrace();
			}
		}
	}

    private void geraBlocoP(EfdPisConfinsBean params) throws Exception {
        
    	if (!(dmEFD.blocoMarcado("P"))) {
            return;
        }
        
        ResultSet regP100Rs = null;
        // The result set is opened only when P100 or P200 is marked. Otherwise null is passed to
        // geraRegistroP001.
        if (dmEFD.registroMarcado("P100") || dmEFD.registroMarcado("P200")) {
            regP100Rs = dmEFD.abreRegP100(fEmpresa, params.getDtInicial(), params.getDtFinal(), params.getNuNota());                    
        }
        
        // Counters are reset on every call, since the 9900 and P990 totals are built from them.
        qtdRegP001 = 0;
        qtdRegP010 = 0;
        qtdRegP100 = 0;
        qtdRegP199 = 0;
        qtdRegP200 = 0;
        qtdRegP990 = 0;
        valorRecTot = BigDecimal.ZERO;

        if (dmEFD.registroMarcado("P001")) {
            geraRegistroP001(regP100Rs, params);
        }
        
        if (dmEFD.registroMarcado("P010") || dmEFD.registroMarcado("P200")) {
            // Cleared once, before the matriz and filiais loop, so P200 totals accumulate across
            // all establishments rather than per establishment.
            dmEFD.queMRegP200.clear();
            this.fEstabelecimento = this.fEmpresa;
            // The matriz goes first. fEstabelecimento must be set before geraRegistroP010, which
            // compares it to fEmpresaUnificada.
            this.empSendoGerada = empMatriz;
            this.prepararEmpresaUnificada();
            geraRegistroP010(this.fEmpresa, params);
            for(DynamicVO vo : this.dadosFiliaisVO) {
            	BackgroundProcess.getInstance().isCanceledProcess();
            	this.empSendoGerada = vo;
            	this.fEstabelecimento = vo.asBigDecimal("CODEMP");
            	this.prepararEmpresaUnificada();
            	geraRegistroP010(vo.asBigDecimal("CODEMP"), params);
            }            
            // 9900 counts are recorded once, after the matriz and all filiais have been processed.
            dmEFD.gravaRegistro9900("P010", qtdRegP010);
            dmEFD.gravaRegistro9900("P100", qtdRegP100);
            dmEFD.gravaRegistro9900("P199", qtdRegP199);
        }

        if (dmEFD.registroMarcado("P200")) {
            qtdRegP200 = geraRegistro(TipoRegistro.P200);
            dmEFD.gravaRegistro9900("P200", qtdRegP200);
        }        
        
        if (dmEFD.registroMarcado("P990")) {
            qtdRegP990 = 1;
        }
        
        // The block P total includes its own P990 line, which counts as 1 only when P990 is
        // marked.
        qtdRegBlocoP = qtdRegP001 + qtdRegP010 + qtdRegP100 + qtdRegP199 + qtdRegP200 + qtdRegP990;
        if (dmEFD.podeGerar("P990")) {
            geraTotalizador("P990", qtdRegBlocoP);
        }        
        
        dmEFD.gravaRegistro9900("P990", qtdRegP990); 
	    
    }
    
    private void geraRegistroP010(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
        
        // gravaRegistroP200 sums the entries in queMRegP100, so the P100 step must run first.
        int qtdRegP100Filial = gravaRegistroP100(codEmp, params);
        int qtdRegP200Filial = gravaRegistroP200(codEmp, params);
        
        // An establishment with no P100 or P200 output and an empty queMRegP100 gets no P010 and
        // no P100 lines.
        if ((qtdRegP100Filial + qtdRegP200Filial == 0 && dmEFD.queMRegP100.isEmpty())) {
            return;
        }

        ResultSet reg0140Rs = null;
        // P010 is written only when the current establishment equals fEmpresaUnificada. P100 lines
        // are still generated below even when it is not.
        if ((this.fEstabelecimento.compareTo(this.fEmpresaUnificada) == 0)) {
	        try {
                reg0140Rs = dmEFD.AbreReg0140(codEmp);
	            if (reg0140Rs.next()) {
	                // The P010 CNPJ is padded to 14 digits the same way as the principal CNPJ.
	                String linha = "|P010|" + StringUtils.padl(reg0140Rs.getString("CGC"), 14, '0') + "|"; 
	                dmEFD.InsereLinhaEFD(linha);
	                qtdRegP010++;
	                dmEFD.guardarEstabelecimento(this.fEstabelecimento);
	            }
	        } finally {
                JdbcUtils.closeResultSet(reg0140Rs);
	        }
        }
        qtdRegP100 += geraRegistro(TipoRegistro.P100);        
	    
    }    
    
    private int gravaRegistroP200(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
    	// Returns 0 when P200 is not marked or there are no P100 entries to total.
    	if (dmEFD.registroMarcado("P200") && !dmEFD.queMRegP100.isEmpty()) {
    		
			String perRef = DATE_FORMAT_MMYYYY.format(params.getDtInicial());
			queMRegP100Bean regP100;
			queMRegP200Bean regP200;
			String key;
			int result = 0;			
			for(String keyStringP100 : dmEFD.queMRegP100.keySet()) {
				regP100 = dmEFD.queMRegP100.get(keyStringP100);
				// The key joins the period and CodRec, so P100 entries of the matriz and of every
				// filial with the same code fold into one P200. For a July 2012 start the prefix
				// is "072012".
				key = String.format("%s-%s", perRef, regP100.getCodRec());
				regP200 = dmEFD.queMRegP200.get(key);				
				if (regP200 == null) {
					regP200 = new queMRegP200Bean();
					regP200.setReg("P200"); 
					regP200.setPerRef(perRef);
					regP200.setVlTotContApu(BigDecimal.ZERO);
					regP200.setVlTotAjReduc(BigDecimal.ZERO);
					regP200.setVlTotAjAcres(BigDecimal.ZERO);
					regP200.setVlTotContDev(BigDecimal.ZERO);
					regP200.setCodRec(regP100.getCodRec());
					dmEFD.queMRegP200.put(key, regP200);
				}		
				regP200.setVlTotContApu(regP200.getVlTotContApu().add(regP100.getVlContApu()));
				// VlTotContDev is recomputed from the running total on every pass. The adjustments
				// stay zero here, so P100 values 100 and 50 with the same code give 150 apurado
				// and 150 devido.
				regP200.setVlTotContDev(regP200.getVlTotContApu().subtract(regP200.getVlTotAjReduc()).add(regP200.getVlTotAjAcres()));				
				// Counts the P100 entries folded in, not the distinct P200 records created.
				result += 1;
			}
			return result;
    	}
    	return 0;
    }        

}
