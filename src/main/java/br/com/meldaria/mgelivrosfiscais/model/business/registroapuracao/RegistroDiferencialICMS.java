package br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * A book entry with a diferencial de alíquota of ICMS, kept as a note (TGFAJN, entity
 * NotasAjusteApuracao) of the apuração line it was totalled in. Tipo "D" is a débito, "C" a
 * crédito.
 */
public class RegistroDiferencialICMS {

	private String tipo;
	private String origem;
	private BigDecimal nuNota;
	private BigDecimal sequencia;
	private BigDecimal valor;
	private String convProduzir;
	private String serieNota;
	private BigDecimal codModDoc;
	private BigDecimal codParc;
	private BigDecimal numNota;
	private Timestamp dtDoc;

	/**
	 * Writes the entry as a note of the TGFAJA line nuAja, through the entity facade (jdbc is not
	 * needed). The line's total counts the difference without its sign, so the note does too.
	 */
	public void gravarDadosTGFAJN(EntityFacade entityFacade, JdbcWrapper jdbc, BigDecimal nuAja) throws Exception {
		DynamicVO notaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("NotasAjusteApuracao");

		notaVO.setProperty("NUAJA", nuAja);
		notaVO.setProperty("NUNOTA", nuNota);
		notaVO.setProperty("SEQUENCIA", sequencia);
		notaVO.setProperty("NUMDOC", numNota);
		notaVO.setProperty("CODPARC", codParc);
		notaVO.setProperty("VLRAJUSTE", valor == null ? BigDecimal.ZERO : valor.abs());
		notaVO.setProperty("SERIENOTA", serieNota);
		notaVO.setProperty("CONVPRODUZIR", convProduzir);
		notaVO.setProperty("DTDOC", dtDoc);
		notaVO.setProperty("CODMODDOC", codModDoc);
		notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		entityFacade.createEntity("NotasAjusteApuracao", (EntityVO) notaVO);
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getOrigem() {
		return origem;
	}

	public void setOrigem(String origem) {
		this.origem = origem;
	}

	public void setNuNota(BigDecimal nuNota) {
		this.nuNota = nuNota;
	}

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public void setConvProduzir(String convProduzir) {
		this.convProduzir = convProduzir;
	}

	public void setSerieNota(String serieNota) {
		this.serieNota = serieNota;
	}

	public void setCodModDoc(BigDecimal codModDoc) {
		this.codModDoc = codModDoc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public void setNumNota(BigDecimal numNota) {
		this.numNota = numNota;
	}

	public void setDtDoc(Timestamp dtDoc) {
		this.dtDoc = dtDoc;
	}
}
