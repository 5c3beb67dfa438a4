/*
 * Holds the screen's choices as independent get/set pairs with no validation and no derived
 * values. These cover companies, operation type, note number, entry/exit/transfer selection,
 * period, user and a set of boolean options. Most boolean options live in upper-case fields whose
 * names differ from their accessors, so a search by accessor name will not find the field. Nothing
 * here ties fields together, so which combinations are valid is decided by the code that reads the
 * bean.
 */
package br.com.meldaria.mgelivrosfiscais.model.bean;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Atributos usados na tela de Gerar Notas de Distribuidor para Supermercado.
 */
public class LivGerSPBean {
	private BigDecimal cod_empresa;
	private BigDecimal cod_empresa_dest;
	private BigDecimal cod_top;
	private BigDecimal nunota;
	/**
	 * These three are boxed Boolean and may be null. Unboxing a getter result in an if or with !
	 * throws NullPointerException when the flag was never set, unlike the primitive flags below,
	 * which default to false.
	 */
	private Boolean nota_entrada;
	private Boolean nota_saida;
	private Boolean nota_transferencia;
	/**
	 * The setters keep the caller's Timestamp object itself, so mutating it later also moves the
	 * stored period bound.
	 */
	private Timestamp data_inicio;
	private Timestamp data_final;
	private BigDecimal cod_usuario;

	private BigDecimal codTopCupomFiscal;

	private boolean VeioDoTarefas;
	
	/**
	 * Each flag from here to TRATARTRIBUTDEFEMP is reached only through a setboo/isboo pair with a
	 * different name. For example, setbooTirarISS writes TIRASERVLRCONTAB and setbooCodTrib40
	 * writes TRATARTRIBUT. All of these flags start false.
	 */
	private boolean COMPIPI;
	private boolean COMPIPISEPICM;
	private boolean TIRASERVLRCONTAB;
	private boolean GRAVAROBSNOTA;
	private boolean GRAVAROBSPADRAO;
	private boolean GERNOTAENT;
	private boolean GRAVARSERIENOTA;
	private boolean TRATARTRIBUT;
	private boolean TRATARDIFPARC;
	private boolean USATRIBUTITENS;
	private boolean FRETESEPCONSTRANSP;
	private boolean FRETESEPSEMPRE;
	private boolean CONSOUTROSIMP;
	private boolean GERARPRODLIVENT;
	private boolean GERARPRODORIGKIT;
	private boolean TRATARTRIBUTDEFEMP;
	
	private boolean confirmaIPIMarcDesmarc;

	/**
	 * The setters store what they are given, including null; codes and the note number get no
	 * range or format check.
	 */
	public void setCod_empresa(BigDecimal cod_empresa) {
		this.cod_empresa = cod_empresa;
	}

	public BigDecimal getCod_empresa() {
		return cod_empresa;
	}

	public void setCod_empresa_dest(BigDecimal cod_empresa_dest) {
		this.cod_empresa_dest = cod_empresa_dest;
	}

	public BigDecimal getCod_empresa_dest() {
		return cod_empresa_dest;
	}

	public void setCod_top(BigDecimal cod_top) {
		this.cod_top = cod_top;
	}

	public BigDecimal getCod_top() {
		return cod_top;
	}

	public void setNunota(BigDecimal nunota) {
		this.nunota = nunota;
	}

	public BigDecimal getNunota() {
		return nunota;
	}

	public void setNota_entrada(Boolean nota_entrada) {
		this.nota_entrada = nota_entrada;
	}

	public Boolean getNota_entrada() {
		return nota_entrada;
	}

	public void setNota_saida(Boolean nota_saida) {
		this.nota_saida = nota_saida;
	}

	public Boolean getNota_saida() {
		return nota_saida;
	}

	/**
	 * The accessor pair uses a capital T, so bean tools that derive property names from accessors
	 * see nota_Transferencia, not the field name nota_transferencia.
	 */
	public void setNota_Transferencia(Boolean transferencia) {
		nota_transferencia = transferencia;
	}

	public Boolean getNota_Transferencia() {
		return nota_transferencia;
	}

	public void setData_inicio(Timestamp data_inicio) {
		this.data_inicio = data_inicio;
	}

	public Timestamp getData_inicio() {
		return data_inicio;
	}

	public void setData_final(Timestamp data_final) {
		this.data_final = data_final;
	}

	public Timestamp getData_final() {
		return data_final;
	}

	public void setCod_usuario(BigDecimal cod_usuario) {
		this.cod_usuario = cod_usuario;
	}

	public BigDecimal getCod_usuario() {
		return cod_usuario;
	}

	public void setVeioDoTarefas(boolean veioDoTarefas) {
		VeioDoTarefas = veioDoTarefas;
	}

	public boolean isVeioDoTarefas() {
		return VeioDoTarefas;
	}

	/**
	 * As with every booX accessor here, accessor-based binding sees the property booCompensaIPI,
	 * while the stored field is COMPIPI.
	 */
	public void setbooCompensaIPI(boolean cOMPIPI) {
		COMPIPI = cOMPIPI;
	}

	public boolean isbooCompensaIPI() {
		return COMPIPI;
	}

	public void setbooCompensaIPIseparandoICMS(boolean cOMPIPISEPICM) {
		COMPIPISEPICM = cOMPIPISEPICM;
	}

	public boolean isbooCompensaIPIseparandoICMS() {
		return COMPIPISEPICM;
	}

	public void setbooTirarISS(boolean tIRASERVLRCONTAB) {
		TIRASERVLRCONTAB = tIRASERVLRCONTAB;
	}

	public boolean isbooTirarISS() {
		return TIRASERVLRCONTAB;
	}

	public void setbooGravarOBS(boolean gRAVAROBSNOTA) {
		GRAVAROBSNOTA = gRAVAROBSNOTA;
	}

	public boolean isbooGravarOBS() {
		return GRAVAROBSNOTA;
	}

	public void setbooGravarOBSPadrao(boolean gRAVAROBSPADRAO) {
		GRAVAROBSPADRAO = gRAVAROBSPADRAO;
	}

	public boolean isbooGravarOBSPadrao() {
		return GRAVAROBSPADRAO;
	}

	public void setbooGeraObsSaida(boolean gERNOTAENT) {
		GERNOTAENT = gERNOTAENT;
	}

	public boolean isbooGeraObsSaida() {
		return GERNOTAENT;
	}

	public void setbooGerarSerieNota(boolean gRAVARSERIENOTA) {
		GRAVARSERIENOTA = gRAVARSERIENOTA;
	}

	public boolean isbooGerarSerieNota() {
		return GRAVARSERIENOTA;
	}

	public void setbooCodTrib40(boolean tRATARTRIBUT) {
		TRATARTRIBUT = tRATARTRIBUT;
	}

	public boolean isbooCodTrib40() {
		return TRATARTRIBUT;
	}

	public void setbooDifParcial(boolean tRATARDIFPARC) {
		TRATARDIFPARC = tRATARDIFPARC;
	}

	public boolean isbooDifParcial() {
		return TRATARDIFPARC;
	}

	public void setbooUsarCodTribItens(boolean uSATRIBUTITENS) {
		USATRIBUTITENS = uSATRIBUTITENS;
	}

	public boolean isbooUsarCodTribItens() {
		return USATRIBUTITENS;
	}

	public void setbooFreteMod8Separado(boolean fRETESEPCONSTRANSP) {
		FRETESEPCONSTRANSP = fRETESEPCONSTRANSP;
	}

	public boolean isbooFreteMod8Separado() {
		return FRETESEPCONSTRANSP;
	}

	public void setbooFreteSeparado(boolean fRETESEPSEMPRE) {
		FRETESEPSEMPRE = fRETESEPSEMPRE;
	}

	public boolean isbooFreteSeparado() {
		return FRETESEPSEMPRE;
	}

	public void setbooOutrosImpostos(boolean cONSOUTROSIMP) {
		CONSOUTROSIMP = cONSOUTROSIMP;
	}

	public boolean isbooOutrosImpostos() {
		return CONSOUTROSIMP;
	}

	public void setbooGerarProducaoLE(boolean gERARPRODLIVENT) {
		GERARPRODLIVENT = gERARPRODLIVENT;
	}

	public boolean isbooGerarProducaoLE() {
		return GERARPRODLIVENT;
	}

	public void setbooGerarProdPai(boolean gERARPRODORIGKIT) {
		GERARPRODORIGKIT = gERARPRODORIGKIT;
	}

	public boolean isbooGerarProdPai() {
		return GERARPRODORIGKIT;
	}

	public void setbooCodTribEmp(boolean tRATARTRIBUTDEFEMP) {
		TRATARTRIBUTDEFEMP = tRATARTRIBUTDEFEMP;
	}

	public boolean isbooCodTribEmp() {
		return TRATARTRIBUTDEFEMP;
	}

	/**
	 * This flag is not part of the upper-case group: it is a plain boolean with ordinary accessor
	 * names, false until set.
	 */
	public boolean isConfirmaIPIMarcDesmarc() {
		return confirmaIPIMarcDesmarc;
	}

	public void setConfirmaIPIMarcDesmarc(boolean confirmaIPIMarcDesmarc) {
		this.confirmaIPIMarcDesmarc = confirmaIPIMarcDesmarc;
	}

	/**
	 * Null until set, like the other BigDecimal fields; nothing in this class links it to cod_top.
	 */
	public BigDecimal getCodTopCupomFiscal() {
		return codTopCupomFiscal;
	}

	public void setCodTopCupomFiscal(BigDecimal codTopCupomFiscal) {
		this.codTopCupomFiscal = codTopCupomFiscal;
	}

}
