/*
 * Holds the options of a run that getParams labels EFDPISCOF, on top of the inherited process
 * info, as get/set pairs whose defaults are false, zero, empty text or null. getParams renders the
 * inherited user, company, state and period, plus three of this class's own values, into a
 * <conf><parametros> string of labeled elements. The other options are not in that string, and
 * callers read them through their getters.
 */
package br.com.meldaria.mgelivrosfiscais.model.bean;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collection;

public class EfdPisConfinsBean extends DefaultProcessInfo {
	/**
	 * Stays null until set; getParams then writes the text null as the note number.
	 */
	private BigDecimal nuNota;

	private boolean tirarIss = false;

	private boolean gerarF100ComRestricao = false;
	/**
	 * This is a primitive int, so getParams writes an unset version as 0.
	 */
	private int versao;
	private String finalidade;
	/**
	 * Both start as empty strings, so a read before any set gives "" rather than null. A later
	 * setter call can still store null.
	 */
	private String reciboAnterior = "";
	private String cstPisCofins = "";
	private File arqCliEFD;
	private boolean recomporFinanceiroServico = false;
	private boolean pisCofinsDespAceSepF100 = false;
	/**
	 * The rates start at BigDecimal.ZERO, so arithmetic on them needs no null check unless a
	 * caller sets null.
	 */
	private BigDecimal aliqPis = BigDecimal.ZERO;
	private BigDecimal aliqCofins = BigDecimal.ZERO;

	/**
	 * The setter stores the caller's collection itself, not a copy, so later changes through
	 * either reference are shared. The field is null until set.
	 */
	private Collection<BigDecimal> empresasParaGeracao;
	
	private String idProc;

	public File getArqCliEFD() {
		return arqCliEFD;
	}

	public void setArqCliEFD(File arqCliEFD) {
		this.arqCliEFD = arqCliEFD;
	}

	public BigDecimal getNuNota() {
		return nuNota;
	}

	public void setNuNota(BigDecimal nuNota) {
		this.nuNota = nuNota;
	}

	public boolean isTirarIss() {
		return tirarIss;
	}

	public void setTirarIss(boolean tirarIss) {
		this.tirarIss = tirarIss;
	}

	public boolean isGerarF100ComRestricao() {
		return gerarF100ComRestricao;
	}

	public void setGerarF100ComRestricao(boolean gerarF100ComRestricao) {
		this.gerarF100ComRestricao = gerarF100ComRestricao;
	}

	public int getVersao() {
		return versao;
	}

	public void setVersao(int versao) {
		this.versao = versao;
	}

	public String getFinalidade() {
		return finalidade;
	}

	public void setFinalidade(String finalidade) {
		this.finalidade = finalidade;
	}

	public String getReciboAnterior() {
		return reciboAnterior;
	}

	public void setReciboAnterior(String reciboAnterior) {
		this.reciboAnterior = reciboAnterior;
	}

	public String getCstPisCofins() {
		return cstPisCofins;
	}

	public void setCstPisCofins(String cstPisCofins) {
		this.cstPisCofins = cstPisCofins;
	}

	public boolean isRecomporFinanceiroServico() {
		return recomporFinanceiroServico;
	}

	public void setRecomporFinanceiroServico(boolean recomporFinanceiroServico) {
		this.recomporFinanceiroServico = recomporFinanceiroServico;
	}

	public boolean isPisCofinsDespAceSepF100() {
		return pisCofinsDespAceSepF100;
	}

	public void setPisCofinsDespAceSepF100(boolean pisCofinsDespAceSepF100) {
		this.pisCofinsDespAceSepF100 = pisCofinsDespAceSepF100;
	}

	public BigDecimal getAliqPis() {
		return aliqPis;
	}

	public void setAliqPis(BigDecimal aliqPis) {
		this.aliqPis = aliqPis;
	}

	public BigDecimal getAliqCofins() {
		return aliqCofins;
	}

	public void setAliqCofins(BigDecimal aliqCofins) {
		this.aliqCofins = aliqCofins;
	}

	public Collection<BigDecimal> getEmpresasParaGeracao() {
		return empresasParaGeracao;
	}

	public void setEmpresasParaGeracao(Collection<BigDecimal> empresasParaGeracao) {
		this.empresasParaGeracao = empresasParaGeracao;
	}

	public String getIdProc() {
		return idProc;
	}

	public void setIdProc(String idProc) {
		this.idProc = idProc;
	}

	public String getParams() {
		// Elements are appended in a fixed order. Only the user and company names pass through
		// htmlScape, after String.valueOf has turned a null into the text null.
		final StringBuffer params = new StringBuffer();

		params.append("<conf>");

		params.append("<parametros>");

		params.append("<tipoTela label=\"Tipo de Tela:\" value=\"").append("EFDPISCOF").append("\" />");

		params.append("<userId label=\"Código do Usuário:\" value=\"").append(getUserId()).append("\" />");
		params.append("<nomeUsu label=\"Nome do Usuário:\" value=\"").append(StringUtils.htmlScape(String.valueOf(getNomeUsu()))).append("\" />");
		params.append("<codEmp label=\"Código da Empresa:\" value=\"").append(getCodEmpresa()).append("\" />");
		params.append("<descEmp label=\"Descrição da Empresa:\" value=\"").append(StringUtils.htmlScape(String.valueOf(getDescEmpresa()))).append("\" />");

		// The state is appended as returned, so a null state prints as null.
		params.append("<uf label=\"UF:\" value=\"").append(getUf()).append("\" />");

		// A missing date gives an empty value instead of null; present dates go through the
		// inherited formato formatter.
		params.append("<datIni label=\"Data Inicial:\" value=\"")
				.append(getDtInicial() != null ? formato.format(getDtInicial()) : "").append("\" />");

		params.append("<datFim label=\"Data Fim:\" value=\"")
				.append(getDtFinal() != null ? formato.format(getDtFinal()) : "").append("\" />");

		params.append("<nuNota label=\"Número da Nota:\" value=\"").append(nuNota).append("\" />");
		params.append("<finalidadeArquivo label=\"Finalidade do Arquivo:\" value=\"").append(finalidade).append("\" />");
		params.append("<versaoArquivo label=\"Versão do Arquivo:\" value=\"").append(versao).append("\" />");
		params.append("<nomeArquivo label=\"Nome do Arquivo:\" value=\"").append(getNomeArquivo()).append("\" />");

		params.append("</parametros>");

		params.append("</conf>");

		return params.toString();
	}
}
