/*
 * Lists eight register types, six in the F series and two in the P series.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

public enum TipoRegistro {
	F500, F510, F525, F550, F560, F600, P100, P200;
}
