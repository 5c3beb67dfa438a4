// Stands in for the ERP platform's class: what a background process knows about its run (user, company,
// period, the files it writes) and reports back (progress and result messages).
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class DefaultProcessInfo {
	protected SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");

	private String type;
	private BigDecimal userId;
	private String nomeUsu;
	private BigDecimal codEmpresa;
	private String descEmpresa;
	private String uf;
	private Timestamp dtInicial;
	private Timestamp dtFinal;
	private Timestamp dtProcessamento;
	private String nomeArquivo;
	private File file;
	private File fileError;
	private volatile String progressMsg;
	private volatile String msgResult;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public BigDecimal getUserId() {
		return userId;
	}

	public void setUserId(BigDecimal userId) {
		this.userId = userId;
	}

	public String getNomeUsu() {
		return nomeUsu;
	}

	public void setNomeUsu(String nomeUsu) {
		this.nomeUsu = nomeUsu;
	}

	public BigDecimal getCodEmpresa() {
		return codEmpresa;
	}

	public void setCodEmpresa(BigDecimal codEmpresa) {
		this.codEmpresa = codEmpresa;
	}

	public String getDescEmpresa() {
		return descEmpresa;
	}

	public void setDescEmpresa(String descEmpresa) {
		this.descEmpresa = descEmpresa;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}

	public Timestamp getDtInicial() {
		return dtInicial;
	}

	public void setDtInicial(Timestamp dtInicial) {
		this.dtInicial = dtInicial;
	}

	public Timestamp getDtFinal() {
		return dtFinal;
	}

	public void setDtFinal(Timestamp dtFinal) {
		this.dtFinal = dtFinal;
	}

	public void setDtProcessamento(Timestamp dtProcessamento) {
		this.dtProcessamento = dtProcessamento;
	}

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public File getFileError() {
		return fileError;
	}

	public void setFileError(File fileError) {
		this.fileError = fileError;
	}

	public String getProgressMsg() {
		return progressMsg;
	}

	public void setProgressMsg(String progressMsg) {
		this.progressMsg = progressMsg;
	}

	public String getMsgResult() {
		return msgResult;
	}

	public void setMsgResult(String msgResult) {
		this.msgResult = msgResult;
	}
}
