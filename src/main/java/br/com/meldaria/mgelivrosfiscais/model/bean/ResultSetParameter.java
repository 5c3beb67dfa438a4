package br.com.meldaria.mgelivrosfiscais.model.bean;

/**
 * One column and the value it must hold, for PersistenceHelper.locate.
 */
public class ResultSetParameter {

	private final String coluna;
	private final Object valor;

	public ResultSetParameter(String coluna, Object valor) {
		this.coluna = coluna;
		this.valor = valor;
	}

	public String getColuna() {
		return coluna;
	}

	public Object getValor() {
		return valor;
	}
}
