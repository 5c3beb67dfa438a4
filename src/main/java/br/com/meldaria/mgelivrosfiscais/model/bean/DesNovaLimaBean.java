/*
 * Carries the inputs of a run as plain get/set pairs with no checks and no derived values:
 * company, operation type, period, movement and person kinds, an ISS book update choice, a service
 * operation type and a file.
 */
package br.com.meldaria.mgelivrosfiscais.model.bean;

import br.com.meldaria.mgelivrosfiscais.model.constants.AtualizaLivroIssEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoMovimentoEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoPessoaEnum;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class DesNovaLimaBean extends BaseObject implements Serializable {

	/**
	 * A fixed serialVersionUID keeps streams written by one build readable by another after
	 * compatible field changes.
	 */
	private static final long serialVersionUID = -2429839214512186609L;

	private BigDecimal codCompany;
	/**
	 * This is a primitive int, so an unset operation type reads as 0, while the BigDecimal, Date,
	 * enum and File fields read as null.
	 */
	private int typeOperation;
	/**
	 * The setters keep the caller's Date object itself, so changing that object afterwards also
	 * changes the stored period bound.
	 */
	private Date initialDate;
	private Date finalDate;
	private TipoMovimentoEnum typeMoviment;
	private TipoPessoaEnum typePerson;
	private AtualizaLivroIssEnum updateBooksISS;
	private BigDecimal topService;
	private File file;

	public void setCodCompany(BigDecimal codCompany) {
		this.codCompany = codCompany;
	}

	public BigDecimal getCodCompany() {
		return this.codCompany;
	}

	public void setTypeOperation(int typeOperation) {
		this.typeOperation = typeOperation;
	}

	public int getTypeOperation() {
		return this.typeOperation;
	}

	public void setInitialDate(Date initialDate) {
		this.initialDate = initialDate;
	}

	public Date getInitialDate() {
		return this.initialDate;
	}

	public void setFinalDate(Date finalDate) {
		this.finalDate = finalDate;
	}

	public Date getFinalDate() {
		return this.finalDate;
	}

	public void setTypeMoviment(TipoMovimentoEnum typeMoviment) {
		this.typeMoviment = typeMoviment;
	}

	public TipoMovimentoEnum getTypeMoviment() {
		return this.typeMoviment;
	}

	public void setTypePerson(TipoPessoaEnum typePerson) {
		this.typePerson = typePerson;
	}

	public TipoPessoaEnum getTypePerson() {
		return this.typePerson;
	}

	public void setUpdateBooksISS(AtualizaLivroIssEnum updateBooksISS) {
		this.updateBooksISS = updateBooksISS;
	}

	public AtualizaLivroIssEnum getUpdateBooksISS() {
		return this.updateBooksISS;
	}

	public void setTopService(BigDecimal topService) {
		this.topService = topService;
	}

	public BigDecimal getTopService() {
		return this.topService;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return this.file;
	}
}
