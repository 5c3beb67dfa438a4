/*
 * One-letter status codes for a fiscal book job; LivroFiscalHelper sets NOTA, CANCELADAS,
 * FINANCEIRO or REDZ before each matching generation step.
 */
package br.com.meldaria.mgelivrosfiscais.model.helper;

import java.io.Serializable;

public interface StatusJob extends Serializable {

	
	String EM_EXECUCAO = "E";
	String AGUARDANDO_EXECUCAO = "P";
	String INICIANDO = "I";
	String CANCELADAS = "C";
	String FINALIZANDO = "X";
	String FINANCEIRO = "F";
	String SINTETIZANDO = "S";
	String BAIXA = "B";
	String MBC = "M";
	String NOTA = "N";
	String REDZ = "Z";
	String RENEG = "R";
	String JURO_MULTA = "J";	
}
