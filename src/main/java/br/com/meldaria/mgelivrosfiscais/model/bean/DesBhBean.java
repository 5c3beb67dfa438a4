/*
 * Holds the options of a run that getParams labels DESBH, on top of the process info it extends.
 * getParams renders them as a flat <conf><parametros> string, together with the inherited user,
 * company, period and file name, with each option as an element carrying a label and a value
 * attribute.
 */
package br.com.meldaria.mgelivrosfiscais.model.bean;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class DesBhBean extends DefaultProcessInfo {
	/**
	 * Starts at -1 rather than null, so getParams writes value="-1" for the operation type until a
	 * caller sets another value.
	 */
	private BigDecimal codTipOper = new BigDecimal(-1);
	private boolean nfseServicoPrestado = false;
	private Integer diaPagtoIss;
	private Integer versaoLayout;
	private String layoutAlterado;

	public BigDecimal getCodTipOper() {
		return codTipOper;
	}

	public void setCodTipOper(BigDecimal codTipOper) {
		this.codTipOper = codTipOper;
	}

	public Integer getDiaPagtoIss() {
		return diaPagtoIss;
	}

	public void setDiaPagtoIss(final Integer diaPagtoIss) {
		this.diaPagtoIss = diaPagtoIss;
	}

	public Integer getVersaoLayout() {
		return versaoLayout;
	}

	public void setVersaoLayout(final Integer versaoLayout) {
		this.versaoLayout = versaoLayout;
	}

	public String getLayoutAlterado() {
		return layoutAlterado;
	}

	public void setLayoutAlterado(final String layoutAlterado) {
		this.layoutAlterado = layoutAlterado;
	}

	/**
	 * Values are appended as they stand, the user and company names escaped. A null Integer such
	 * as diaPagtoIss prints as "null", while a null date prints as an empty value.
	 */
	public String getParams() {
		// Elements are appended in one pass and in a fixed order. Only the user and company names
		// go through htmlScape; every other value is appended as it is returned.
		final StringBuffer params = new StringBuffer();

		params.append("<conf>");

		params.append("<parametros>");

		params.append("<tipoTela label=\"Tipo de Tela:\" value=\"").append("DESBH").append("\" />");

		params.append("<userId label=\"Código do Usuário:\" value=\"").append(getUserId()).append("\" />");
		// String.valueOf turns a null name into the text null before escaping, so this element
		// always gets a value.
		params.append("<nomeUsu label=\"Nome do Usuário:\" value=\"").append(StringUtils.htmlScape(String.valueOf(getNomeUsu()))).append("\" />");
		params.append("<codEmp label=\"Código da Empresa:\" value=\"").append(getCodEmpresa()).append("\" />");
		params.append("<descEmp label=\"Descrição da Empresa:\" value=\"").append(StringUtils.htmlScape(String.valueOf(getDescEmpresa()))).append("\" />");
		// Dates go through the inherited formato formatter, so their pattern is set there and not
		// in this class.
		params.append("<datIni label=\"Data Inicial:\" value=\"")
				.append(getDtInicial() != null ? formato.format(getDtInicial()) : "").append("\" />");
		params.append("<datFim label=\"Data Fim:\" value=\"")
				.append(getDtFinal() != null ? formato.format(getDtFinal()) : "").append("\" />");

		params.append("<codTop label=\"Código Tipo Operação:\" value=\"").append(codTipOper).append("\" />");
		params.append("<diaPagtoIss label=\"Dia Pagto ISS:\" value=\"").append(diaPagtoIss).append("\" />");
		params.append("<versaoArquivo label=\"Versão Arquivo:\" value=\"").append(versaoLayout).append("\" />");
		params.append("<nomeArquivo label=\"Nome do Arquivo:\" value=\"").append(getNomeArquivo()).append("\" />");

		params.append("</parametros>");

		params.append("</conf>");

		return params.toString();
	}
}
