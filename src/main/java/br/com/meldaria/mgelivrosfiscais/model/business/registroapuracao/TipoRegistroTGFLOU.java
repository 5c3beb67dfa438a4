package br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao;

/**
 * Lines of the IPI apuração kept in TGFLOU.CODIGO, in the order of the apuração summary: créditos
 * 1 to 8, débitos 9 to 13, saldos 14 to 17. Code 7 is the saldo credor of the previous period that
 * the EFD E520/E530 read.
 */
public enum TipoRegistroTGFLOU {
	ENTRADA_MERCADO_NACIONAL(1),
	ENTRADA_MERCADO_EXTERNO(2),
	SAIDA_MERCADO_EXTERNO(3),
	ESTORNO_DEBITO(4),
	OUTROS_CREDITOS(5),
	SUB_TOTAL(6),
	SALDO_CREDOR_PERIODO_ANTERIOR(7),
	TOTAL_CREDITO(8),
	SAIDA_MERCADO_NACIONAL(9),
	ESTORNO_CREDITO(10),
	RESSARCIMENTO_CREDITO(11),
	OUTROS_DEBITOS(12),
	TOTAL_DEBITO(13),
	DEBITO_TOTAL(14),
	CREDITO_TOTAL(15),
	SALDO_DEVEDOR(16),
	SALDO_CREDOR(17);

	private final int codigo;

	private TipoRegistroTGFLOU(int codigo) {
		this.codigo = codigo;
	}

	public int getCodigo() {
		return codigo;
	}
}
