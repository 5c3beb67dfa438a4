package br.com.meldaria.mgelivrosfiscais.model.bean;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Atributos usados na tela de Gerar Notas de Importadores para Distribuidor
 * (LE_UGERSINT).
 */
public class LivUGerSBean extends BaseObject {

	private BigDecimal pesEmpOrigem;
	private BigDecimal pesEmpDestino;
	/**
	 * Primitive flags start false; the BigDecimal and Timestamp fields start null until set.
	 */
	private boolean chkEntrada;
	private boolean chkSaida;

	private boolean popSemServ;
	private boolean popOutrosImpostos;

	private BigDecimal codUsuario;

	private BigDecimal ediNuNota;

	private Timestamp dataInicio;
	private Timestamp dataFim;

	/**
	 * These fields carry the is prefix, so their accessors are isGerarNotas and setGerarNotas, and
	 * so on. The bean property is therefore gerarNotas, not isGerarNotas.
	 */
	private boolean isGerarNotas;
	private boolean isGerarCanceladas;
	private boolean isGerarFinanceiro;
	private boolean isGerarReducaoZ;

	/**
	 * @return the pesEmpOrigem
	 */
	public BigDecimal getPesEmpOrigem() {
		return pesEmpOrigem;
	}

	/**
	 * @param pesEmpOrigem the pesEmpOrigem to set
	 */
	public void setPesEmpOrigem(BigDecimal pesEmpOrigem) {
		this.pesEmpOrigem = pesEmpOrigem;
	}

	/**
	 * @return the pesEmpDestino
	 */
	public BigDecimal getPesEmpDestino() {
		return pesEmpDestino;
	}

	/**
	 * @param pesEmpDestino the pesEmpDestino to set
	 */
	public void setPesEmpDestino(BigDecimal pesEmpDestino) {
		this.pesEmpDestino = pesEmpDestino;
	}

	/**
	 * @return the chkEntrada
	 */
	public boolean isChkEntrada() {
		return chkEntrada;
	}

	/**
	 * @param chkEntrada the chkEntrada to set
	 */
	public void setChkEntrada(boolean chkEntrada) {
		this.chkEntrada = chkEntrada;
	}

	/**
	 * @return the chkSaida
	 */
	public boolean isChkSaida() {
		return chkSaida;
	}

	/**
	 * @param chkSaida the chkSaida to set
	 */
	public void setChkSaida(boolean chkSaida) {
		this.chkSaida = chkSaida;
	}

	/**
	 * @return the popSemServ
	 */
	public boolean isPopSemServ() {
		return popSemServ;
	}

	/**
	 * @param popSemServ the popSemServ to set
	 */
	public void setPopSemServ(boolean popSemServ) {
		this.popSemServ = popSemServ;
	}

	/**
	 * @return the popOutrosImpostos
	 */
	public boolean isPopOutrosImpostos() {
		return popOutrosImpostos;
	}

	/**
	 * @param popOutrosImpostos the popOutrosImpostos to set
	 */
	public void setPopOutrosImpostos(boolean popOutrosImpostos) {
		this.popOutrosImpostos = popOutrosImpostos;
	}

	/**
	 * @return the codUsuario
	 */
	public BigDecimal getCodUsuario() {
		return codUsuario;
	}

	/**
	 * @param codUsuario the codUsuario to set
	 */
	public void setCodUsuario(BigDecimal codUsuario) {
		// Stores the reference as given; passing null leaves the user code null.
		this.codUsuario = codUsuario;
	}

	/**
	 * @return the dataInicio
	 */
	public Timestamp getDataInicio() {
		return dataInicio;
	}

	/**
	 * @param dataInicio the dataInicio to set
	 */
	public void setDataInicio(Timestamp dataInicio) {
		// Timestamp is mutable and the reference is kept rather than copied, so changing the
		// caller's object afterwards also changes dataInicio.
		this.dataInicio = dataInicio;
	}

	/**
	 * @return the dataFim
	 */
	public Timestamp getDataFim() {
		return dataFim;
	}

	/**
	 * @param dataFim the DataFim to set
	 */
	public void setDataFim(Timestamp dataFim) {
		this.dataFim = dataFim;
	}

	/**
	 * @return the ediNuNota
	 */
	public BigDecimal getEdiNuNota() {
		return ediNuNota;
	}

	/**
	 * @param ediNuNota the EDINUNOTA to set
	 */
	public void setEdiNuNota(BigDecimal ediNuNota) {
		this.ediNuNota = ediNuNota;
	}

	/**
	 * @return the isGerarNotas
	 */
	public boolean isGerarNotas() {
		return isGerarNotas;
	}

	/**
	 * @param isGerarNotas the isGerarNotas to set
	 */
	public void setGerarNotas(boolean isGerarNotas) {
		this.isGerarNotas = isGerarNotas;
	}

	/**
	 * @return the isGerarCanceladas
	 */
	public boolean isGerarCanceladas() {
		return isGerarCanceladas;
	}

	/**
	 * @param isGerarCanceladas the isGerarCanceladas to set
	 */
	public void setGerarCanceladas(boolean isGerarCanceladas) {
		this.isGerarCanceladas = isGerarCanceladas;
	}

	/**
	 * @return the isGerarFinanceiro
	 */
	public boolean isGerarFinanceiro() {
		return isGerarFinanceiro;
	}

	/**
	 * @param isGerarFinanceiro the isGerarFinanceiro to set
	 */
	public void setGerarFinanceiro(boolean isGerarFinanceiro) {
		this.isGerarFinanceiro = isGerarFinanceiro;
	}

	/**
	 * @return the isGerarReducaoZ
	 */
	public boolean isGerarReducaoZ() {
		return isGerarReducaoZ;
	}

	/**
	 * @param isGerarReducaoZ the isGerarReducaoZ to set
	 */
	public void setGerarReducaoZ(boolean isGerarReducaoZ) {
		this.isGerarReducaoZ = isGerarReducaoZ;
	}
}
