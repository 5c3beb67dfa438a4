/*
 * Holds eight distinct one-letter String codes as interface constants; the interface has no
 * methods, so it only groups these codes under one name.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.ajusteapuracao;

public interface TipoImposto {
	public static final String ICMS = "C";
	public static final String PRODUZIR = "Z";
	public static final String ICMS_ST = "S";
	public static final String IMOBILIZADO = "I";
	public static final String ICMS_DIFAL = "D";
    public static final String ICMS_FCP_DIFAL = "F";
    public static final String ICMS_FCP_INTERNO = "A";
    public static final String ST_FCP_INTERNO = "B";
}
