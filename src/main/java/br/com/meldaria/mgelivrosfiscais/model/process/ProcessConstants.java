/*
 * Process-type keys; the generation runners pass EFD, EFDPISCOF or SINTEGRA when registering each
 * additional company as a process.
 */
package br.com.meldaria.mgelivrosfiscais.model.process;

public class ProcessConstants {
	public static final String EFD         = "EFD";
	public static final String EFDPISCOF   = "EFDPISCOF";
	public static final String SINTEGRA    = "SINTEGRA";
	public static final String SSINTEGRA   = "SSINTEGRA";
	public static final String DESBH       = "DESBH";
}
