/*
 * Carries thirteen string values, two BigDecimal values and a boolean flag through getters and
 * setters on BaseObject. The constructor gives each field a non-null start, so a fresh bean yields
 * empty strings, zeros and false. Accessor names follow the field names, except for CHAVE, which
 * bean-property tools see as chave through getChave and setChave.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMReg0150Bean extends BaseObject {
	
	private String reg;
	private String codPart;
	private String nome;
	private String codPais;
	private String cnpj;
	private String cpf;
	private String ie;
	private String codMun;
	private String suframa;
	private String end;
	private String num;
	private String compl;
	private String bairro;
	private BigDecimal CHAVE;
	private BigDecimal codEmp;
	/**
	 * Set to false by the constructor; this class offers only isCODEMPVisible, and no method
	 * assigns the field afterwards.
	 */
	private boolean CODEMPVisible;
	
	
	public boolean isCODEMPVisible() {
		return CODEMPVisible;
	}
	
	/**
	 * Setters store null when given it, so these non-null starting values hold only until a caller
	 * passes null.
	 */
	public queMReg0150Bean() {
		super();
		this.reg = "";
		this.codPart = "";
		this.nome = "";
		this.codPais = "";
		this.cnpj = "";
		this.cpf = "";
		this.ie = "";
		this.codMun = "";
		this.suframa = "";
		this.end = "";
		this.num = "";
		this.compl = "";
		this.bairro = "";
		CHAVE = BigDecimal.ZERO;
		codEmp = BigDecimal.ZERO;
		CODEMPVisible = false;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getReg() {
		return reg;
	}
	public void setCodPart(String codPart) {
		this.codPart = codPart;
	}
	public String getCodPart() {
		return codPart;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getNome() {
		return nome;
	}
	public void setCodPais(String codPais) {
		this.codPais = codPais;
	}
	public String getCodPais() {
		return codPais;
	}
	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}
	public String getCnpj() {
		return cnpj;
	}
	public void setCpf(String cpf) {
		this.cpf = cpf;
	}
	public String getCpf() {
		return cpf;
	}
	public void setIe(String ie) {
		this.ie = ie;
	}
	public String getIe() {
		return ie;
	}
	public void setCodMun(String codMun) {
		this.codMun = codMun;
	}
	public String getCodMun() {
		return codMun;
	}
	public void setSuframa(String suframa) {
		this.suframa = suframa;
	}
	public String getSuframa() {
		return suframa;
	}
	public void setEnd(String end) {
		this.end = end;
	}
	public String getEnd() {
		return end;
	}
	public void setNum(String num) {
		this.num = num;
	}
	public String getNum() {
		return num;
	}
	public void setCompl(String compl) {
		this.compl = compl;
	}
	public String getCompl() {
		return compl;
	}
	public void setBairro(String bairro) {
		this.bairro = bairro;
	}
	public String getBairro() {
		return bairro;
	}
	/**
	 * Writes the upper-case CHAVE field, so by property name it can be reached only through chave.
	 */
	public void setChave(BigDecimal chave) {
		CHAVE = chave;
	}
	public BigDecimal getChave() {
		return CHAVE;
	}
	/**
	 * codEmp starts at zero, so an untouched bean cannot be told apart from one explicitly set to
	 * zero.
	 */
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}
	public BigDecimal getCodEmp() {
		return codEmp;
	}

	
}
