/*
 * Holds the options for one generation run tagged SSINTEGRA, extending the process data inherited
 * from DefaultProcessInfo with dtInventario, finalidadeArquivo, entradaDados, diaPagtoISS,
 * listaRegistros, blocos, custoInventario and two switches. Callers store values through setters
 * and read them back through getters, with no validation or copying. getParams writes a subset
 * into the same conf and parametros XML layout that SintegraBean uses.
 */
package br.com.meldaria.mgelivrosfiscais.model.bean;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

public class SuperSintegraBean extends DefaultProcessInfo {

	/**
	 * Unlike the epoch default in SintegraBean, this date starts as null, so getParams writes the
	 * text null until setDtInventario runs.
	 */
	private java.sql.Timestamp dtInventario = null;
	private String finalidadeArquivo = "";
	private int entradaDados = 0;
	private int diaPagtoISS = 0;
	/**
	 * Starts null, and the setter keeps the caller's Set, so getListaRegistros returns that same
	 * Set; code that checks membership must handle the null default.
	 */
	private Set<String> listaRegistros = null;
	private boolean tirarISS = false;
	/**
	 * custoInventario and diaPagtoISS are ints defaulting to 0; getParams prints them as plain
	 * numbers, so an unset bean shows 0 for both.
	 */
	private int custoInventario = 0;
	private boolean ignorarSeqLiv = false;

	private Collection<BigDecimal> empresasParaGeracao;

	private String idProc;
	/**
	 * blocos, idProc and empresasParaGeracao start null and are not written by getParams.
	 */
	private String blocos;

	public void setDtInventario(java.sql.Timestamp dtInventario) {
		this.dtInventario = dtInventario;		
	}

	public java.sql.Timestamp getDtInventario() {
		return this.dtInventario;		
	}

	public void setFinalidadeArquivo(String finalidadeArquivo) {
		this.finalidadeArquivo = finalidadeArquivo;		
	}

	public String getFinalidadeArquivo() {
		return this.finalidadeArquivo;		
	}

	public void setEntradaDados(int entradaDados) {
		this.entradaDados = entradaDados;		
	}

	public int getEntradaDados() {
		return this.entradaDados;		
	}

	public void setDiaPagtoISS(int diaPagtoISS) {
		this.diaPagtoISS = diaPagtoISS;		
	}

	public int getDiaPagtoISS() {
		return this.diaPagtoISS;		
	}

	public void setListaRegistros(Set<String> listaRegistros) {
		this.listaRegistros = listaRegistros;		
	}

	public Set<String> getListaRegistros() {
		return this.listaRegistros;		
	}

	public void setTirarISS(boolean tirarISS) {
		this.tirarISS = tirarISS;		
	}

	public boolean isTirarISS() {
		return this.tirarISS;		
	}

	public void setCustoInventario(int custoInventario) {
		this.custoInventario = custoInventario;		
	}

	public int getCustoInventario() {
		return this.custoInventario;		
	}

	public void setIgnorarSeqLiv(boolean ignorarSeqLiv) {
		this.ignorarSeqLiv = ignorarSeqLiv;		
	}

	public boolean isIgnorarSeqLiv() {
		return this.ignorarSeqLiv;		
	}

	public String getBlocos() {
		return blocos;
	}

	public void setBlocos(String blocos) {
		this.blocos = blocos;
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

	/**
	 * Same layout as SintegraBean.getParams, with custoInventario and diaPagtoISS in place of
	 * responsavel and datVisto; finalidadeArquivo, entradaDados, listaRegistros, blocos, tirarISS
	 * and ignorarSeqLiv are not written.
	 */
	public String getParams() {
		StringBuffer params = new StringBuffer();

		params.append("<conf>");
		params.append("<parametros>");
		params.append("<tipoTela label=\"Tipo de Tela:\" value=\"").append("SSINTEGRA").append("\" />");
		params.append("<userId label=\"Código do Usuário:\" value=\"").append(this.getUserId()).append("\" />");
		// As in SintegraBean, only the user and company names are escaped; the other values are
		// written through their string form.
		params.append("<nomeUsu label=\"Nome do Usuário:\" value=\"").append(StringUtils.htmlScape(String.valueOf(this.getNomeUsu()))).append("\" />");
		params.append("<codEmp label=\"Código da Empresa:\" value=\"").append(this.getCodEmpresa()).append("\" />");
		params.append("<descEmp label=\"Descrição da Empresa:\" value=\"").append(StringUtils.htmlScape(String.valueOf(this.getDescEmpresa()))).append("\" />");
		params.append("<uf label=\"UF:\" value=\"").append(this.getUf()).append("\" />");
		params.append("<datIni label=\"Data Inicial:\" value=\"").append(this.getDtInicial() != null ? formato.format(this.getDtInicial()) : "").append("\" />");
		params.append("<datFim label=\"Data Fim:\" value=\"").append(this.getDtFinal() != null ? formato.format(this.getDtFinal()) : "").append("\" />");
		// dtInventario is appended directly, so the null default becomes the text null, and a set
		// value uses Timestamp.toString rather than formato.
		params.append("<datInventario label=\"Data Inventario:\" value=\"").append(this.dtInventario).append("\" />");
		params.append("<custoInventario label=\"Custo Inventario:\" value=\"").append(this.custoInventario).append("\" />");
		params.append("<diaPagtoISS label=\"Dia Pagto ISS:\" value=\"").append(this.diaPagtoISS).append("\" />");
		params.append("<nomeArquivo label=\"Nome do Arquivo:\" value=\"").append(this.getNomeArquivo()).append("\" />");
		params.append("</parametros>");
		params.append("</conf>");

		return params.toString();
	}
	
}
