/*
 * Holds one observation entry made of a sequence number, a Livro text, a timestamp and the
 * observation text. Every field starts with a non-null default, so getters return values even
 * before any setter runs.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.mgelivrosfiscais.model.util.XBase;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class MemObsBean {
	private BigDecimal Sequencia = BigDecimal.ZERO;
	private String Livro = "";
	/**
	 * Each new bean calls XBase.defaultStartDateTimeDelphi() for its starting timestamp instead of
	 * leaving DATA null.
	 */
	private Timestamp DATA = XBase.defaultStartDateTimeDelphi();
	private String Observacao = "";
	
	public void setSequencia(BigDecimal sequencia) {
		this.Sequencia = sequencia;
	}
	
	public BigDecimal getSequencia() {
		return Sequencia;
	}

	public void setLivro(String livro) {
		this.Livro = livro;
	}

	public String getLivro() {
		return Livro;
	}
	
	public void setDATA(Timestamp dATA) {
		this.DATA = dATA;
	}

	public Timestamp getDATA() {
		return DATA;
	}
	
	public void setObservacao(String observacao) {
		this.Observacao = observacao;
	}

	public String getObservacao() {
		return Observacao;
	}
}
