package br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao;

/**
 * Lines of the ICMS apuração kept in TGFAJA.TIPAPURACAO: the lines of the apuração summary in
 * their order, without the blank ones (débitos 1 to 4, créditos 5 to 10, saldos 11 to 14), and the
 * saldo credor of convênio Produzir.
 */
public enum TipoRegistroTGFAJA {
	SAIDA_DEBITO(1),
	OUTRO_DEBITO(2),
	ESTORNO_CREDITO(3),
	TOTAL_DEBITO(4),
	ENTRADA_CREDITO(5),
	OUTRO_CREDITO(6),
	ESTORNO_DEBITO(7),
	SUBTOTAL(8),
	SALDO_CREDOR(9),
	TOTAL_CREDITOS(10),
	SALDO_DEVEDOR(11),
	DEDUCOES_IMPOSTOS_APURADOS(12),
	IMPOSTO_RECOLHER(13),
	SALDO_CREDOR_TRANSPORTAR(14),
	SALDO_CREDOR_PRODUZIR(15);

	private final int tipoApuracao;

	private TipoRegistroTGFAJA(int tipoApuracao) {
		this.tipoApuracao = tipoApuracao;
	}

	public int getTipoApuracao() {
		return tipoApuracao;
	}
}
