/*
 * Pairs a sort key with its line text; both default to empty strings.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdtsin;

public class InternalKeyLine {
	public String chave = "";
	public String linha = "";
}
