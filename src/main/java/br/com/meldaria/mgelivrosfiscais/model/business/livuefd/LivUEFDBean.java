/*
 * Holds the options for one EFD generation run on top of the process information inherited from
 * DefaultProcessInfo, and turns a subset of them into an XML parameter summary. Callers fill the
 * fields through the setters, and getParams later reads both these fields and the inherited user,
 * company, period and file name. Beyond getParams nothing here checks or combines values: each
 * getter returns exactly what its setter stored, or the Java default (null, 0 or false) when never
 * set.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Bean para os dados do livro
 */

public class LivUEFDBean extends DefaultProcessInfo {
	/**
	 * Written into the XML by getParams without escaping, so an unset note number appears as the
	 * text "null".
	 */
	private BigDecimal nuNota;
	private BigDecimal sequenciaInventario;
	private String finalidadeArquivo;
	private int versaoArquivo;
	/**
	 * Both timestamps go into the XML through Timestamp.toString, not through the formatter used
	 * for the inherited start and end dates, so their text format differs from datIni and datFim.
	 */
	private Timestamp datInventario,
					  datK200Cte;
	private boolean popUsarTemp;
	/**
	 * These cost option codes are plain ints starting at 0; nothing in this class limits their
	 * range or relates them to one another.
	 */
	private int mnuCustoInventario;
	private boolean useJBSoft;
	private boolean tirarISS;
	private boolean semRegServ;
	private boolean gerarC170ParaNFEEmissaoPropria;
	private boolean itemNotaUnidComerc;
	private boolean apresentaNegativosK200;
	private boolean incMovEstTerceiroH010;
	private int mnuCustoInventarioIR;
	private boolean isCustoInventarioIR;
	private int cmbCustoA;
	private int cmbCustoB;
	private int cmbCustoIRA;
	private int cmbCustoIRB;
	private boolean usarIMPREFCUPOM;
	/**
	 * Only stored and returned here; no file is created, read or deleted by this class.
	 */
	private File fileTemp;
	private String msgResult;
	private boolean gerarC110ParaNFEEmissaoPropria;
	/**
	 * The setter keeps the caller's collection itself, so later changes the caller makes to it are
	 * seen through the getter.
	 */
	private Collection<BigDecimal> empresasParaGeracao;
	private String idProc;
	private boolean gerarValoresPISCOFINS;
	
	
	public boolean isSemRegServ() {
		return semRegServ;
	}
	public void setSemRegServ(boolean semRegServ) {
		this.semRegServ = semRegServ;
	}
	public boolean isGerarC170ParaNFEEmissaoPropria() {
		return gerarC170ParaNFEEmissaoPropria;
	}
	public void setGerarC170ParaNFEEmissaoPropria(
			boolean gerarC170ParaNFEEmissaoPropria) {
		this.gerarC170ParaNFEEmissaoPropria = gerarC170ParaNFEEmissaoPropria;
	}
	public boolean isItemNotaUnidComerc(){
		return itemNotaUnidComerc;
	}
	public void setItemNotaUnidComerc(boolean  itemNotaUnidComerc){
		 this.itemNotaUnidComerc =  itemNotaUnidComerc;
	}
	public boolean isUsarIMPREFCUPOM(){
		return usarIMPREFCUPOM;
	}
	public void setUsarIMPREFCUPOM(boolean usarIMPREFCUPOM){
		this.usarIMPREFCUPOM = usarIMPREFCUPOM;
	}
 	public void setPopUsarTemp(boolean popUsarTemp) {
		this.popUsarTemp = popUsarTemp;
	}
	public boolean isPopUsarTemp() {
		return popUsarTemp;
	}
	public void setNuNota(BigDecimal nuNota) {
		this.nuNota = nuNota;
	}
	public BigDecimal getNuNota() {
		return nuNota;
	}
	public void setSequenciaInventario(BigDecimal sequenciaInventario) {
		this.sequenciaInventario = sequenciaInventario;
	}
	public BigDecimal getSequenciaInventario() {
		return sequenciaInventario;
	}
	public void setDatInventario(Timestamp datInventario) {
		this.datInventario = datInventario;
	}
	public Timestamp getDatInventario() {
		return datInventario;
	}
	public void setDatK200Cte(Timestamp datK200Cte) {
		this.datK200Cte = datK200Cte;
	}
	public Timestamp getDatK200Cte() {
		return datK200Cte;
	}
	public void setMnuCustoInventario(int mnuCustoInventario) {
		this.mnuCustoInventario = mnuCustoInventario;
	}
	public int getMnuCustoInventario() {
		return mnuCustoInventario;
	}
	public void setUseJBSoft(boolean useJBSoft) {
		this.useJBSoft = useJBSoft;
	}
	public boolean isUseJBSoft() {
		return useJBSoft;
	}
	public void setFinalidadeArquivo(String finalidadeArquivo) {
		this.finalidadeArquivo = finalidadeArquivo;
	}
	public String getFinalidadeArquivo() {
		return finalidadeArquivo;
	}
	public void setVersaoArquivo(int versaoArquivo) {
		this.versaoArquivo = versaoArquivo;
	}
	public int getVersaoArquivo() {
		return versaoArquivo;
	}
	public void setTirarISS(boolean tirarISS) {
		this.tirarISS = tirarISS;
	}
	public boolean isTirarISS() {
		return tirarISS;
	}
	public void setFileTemp(File fileTemp) {
		this.fileTemp = fileTemp;
	}
	public File getFileTemp() {
		return fileTemp;
	}
	
	public String getMsgResult() {
		return msgResult;
	}
	/**
	 * Replaces the inherited setter; the message lands in this class's own field, which is what
	 * getMsgResult returns.
	 */
	@Override
	public void setMsgResult(String msgResult) {
		this.msgResult = msgResult;
	}
	public boolean isApresentaNegativosK200() {
		return apresentaNegativosK200;
	}
	public void setApresentaNegativosK200(boolean apresentaNegativosK200) {
		this.apresentaNegativosK200 = apresentaNegativosK200;
	}
	
	public boolean isIncMovEstTerceiroH010() {
		return incMovEstTerceiroH010;
	}
	public void setIncMovEstTerceiroH010(boolean incMovEstTerceiroH010) {
		this.incMovEstTerceiroH010 = incMovEstTerceiroH010;
	}
	public int getMnuCustoInventarioIR() {
		return mnuCustoInventarioIR;
	}
	public void setMnuCustoInventarioIR(int mnuCustoInventarioIR) {
		this.mnuCustoInventarioIR = mnuCustoInventarioIR;
	}
	/**
	 * Reads the boolean field whose name starts with "is"; the setter's parameter name differs,
	 * but both touch that same field.
	 */
	public boolean isCustoInventarioIR() {
		return isCustoInventarioIR;
	}
	public void setCustoInventarioIR(boolean isCustoInventarioIREnable) {
		this.isCustoInventarioIR = isCustoInventarioIREnable;
	}
	public int getCmbCustoA() {
		return cmbCustoA;
	}
	public void setCmbCustoA(int cmbCustoA) {
		this.cmbCustoA = cmbCustoA;
	}
	public int getCmbCustoB() {
		return cmbCustoB;
	}
	public void setCmbCustoB(int cmbCustoB) {
		this.cmbCustoB = cmbCustoB;
	}
	public int getCmbCustoIRA() {
		return cmbCustoIRA;
	}
	public void setCmbCustoIRA(int cmbCustoIRA) {
		this.cmbCustoIRA = cmbCustoIRA;
	}
	public int getCmbCustoIRB() {
		return cmbCustoIRB;
	}
	public void setCmbCustoIRB(int cmbCustoIRB) {
		this.cmbCustoIRB = cmbCustoIRB;
	}
	
	public boolean isGerarC110ParaNFEEmissaoPropria() {
		return gerarC110ParaNFEEmissaoPropria;
	}
	
	public void setGerarC110ParaNFEEmissaoPropria(boolean gerarC110Nota) {
		this.gerarC110ParaNFEEmissaoPropria = gerarC110Nota;
	}
	
	public Collection<BigDecimal> getEmpresasParaGeracao() {
		return empresasParaGeracao;
	}
	public void setEmpresasParaGeracao(Collection<BigDecimal> empresasParaGeracao) {
		this.empresasParaGeracao = empresasParaGeracao;
	}
	
	public String getIdProc() {
		return idProc;
	}
	public void setIdProc(String idProc) {
		this.idProc = idProc;
	}
	
	/**
	 * The getter's name ends in EFD while the setter's does not, yet both read and write the
	 * single gerarValoresPISCOFINS field.
	 */
	public boolean isGerarValoresPISCOFINSEFD() {
		return gerarValoresPISCOFINS;
	}
	
	public void setGerarValoresPISCOFINS(boolean gerarValoresPISCOFINSInventario) {
		this.gerarValoresPISCOFINS = gerarValoresPISCOFINSInventario;
	}
	
	/**
	 * Ampersand is replaced first so that the entities produced by the later replacements are not
	 * escaped a second time. Example: a<b becomes a&lt;b, not a&amp;lt;b. A null argument becomes
	 * the text "null" through String.valueOf.
	 */
	private static String escapeXml(Object value) {
		return String.valueOf( value ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
				.replace( "\"", "&quot;" ).replace( "'", "&apos;" );
	}
	
	/**
	 * Builds a conf/parametros XML string with one element per value, each with a fixed label and
	 * a value attribute. Text values are escaped for XML, and a null object still becomes the text
	 * "null".
	 */
	public String getParams() {
		// Elements are appended in a fixed order, and each closing tag is written only after every
		// parameter element.
		StringBuffer params = new StringBuffer();
		params.append( "<conf>" );
		params.append( "<parametros>" );
		// The screen type is a constant, so every call writes the same value here.
		params.append( "<tipoTela label=\"Tipo de Tela:\" value=\"" ).append( "EFD" ).append( "\" />" );
		// Inherited user and company values pass through escapeXml, so quotes or angle brackets in
		// names cannot break the attribute.
		params.append( "<userId label=\"Código do Usuário:\" value=\"" ).append( escapeXml( getUserId() ) ).append( "\" />" );
		params.append( "<nomeUsu label=\"Nome do Usuário:\" value=\"" ).append( escapeXml( getNomeUsu() ) ).append( "\" />" );
		params.append( "<codEmp label=\"Código da Empresa:\" value=\"" ).append( escapeXml( getCodEmpresa() ) ).append( "\" />" );
		params.append( "<descEmp label=\"Descrição da Empresa:\" value=\"" ).append( escapeXml( getDescEmpresa() ) ).append( "\" />" );
		params.append( "<uf label=\"UF:\" value=\"" ).append( escapeXml( getUf() ) ).append( "\" />" );
		// Each date goes through the inherited formatter only when it is set. A null date gives an
		// empty attribute instead of "null", unlike the inventory dates further down.
		params.append( "<datIni label=\"Data Inicial:\" value=\"" ).append( getDtInicial() != null ? formato.format( getDtInicial() ) : "" ).append( "\" />" );
		params.append( "<datFim label=\"Data Fim:\" value=\"" ).append( getDtFinal() != null ? formato.format( getDtFinal() ) : "" ).append( "\" />" );
		// Appended without escaping. A null BigDecimal is written as "null" by
		// StringBuffer.append.
		params.append( "<nuNota label=\"Número da Nota:\" value=\"" ).append( nuNota ).append( "\" />" );
		params.append( "<finalidadeArquivo label=\"Finalidade do Arquivo:\" value=\"" ).append( escapeXml( finalidadeArquivo ) ).append( "\" />" );
		// The int is written in decimal; a run that never set it shows 0.
		params.append( "<versaoArquivo label=\"Versão do Arquivo:\" value=\"" ).append( versaoArquivo ).append( "\" />" );
		// Appended without escaping, so a null timestamp is written as "null" and a set one as its
		// toString text.
		params.append( "<datInventario label=\"Data do Inventário:\" value=\"" ).append( datInventario ).append( "\" />" );
		params.append( "<datK200Cte label=\"Data da contagem para K200:\" value=\"" ).append( datK200Cte ).append( "\" />" );
		// The file name is escaped like the other inherited text values.
		params.append( "<nomeArquivo label=\"Nome do Arquivo:\" value=\"" ).append( escapeXml( getNomeArquivo() ) ).append( "\" />" );
		params.append( "</parametros>" );
		params.append( "</conf>" );
		return params.toString();
	}
}
