// Stands in for the ERP platform's class: the input and result of ImpostosHelpper.calculaDiferencialAliqICMS
// for one book entry.
package br.com.meldaria.modelcore.comercial.impostos;

import java.math.BigDecimal;

public class DadosCalculoDifICMS {
	private boolean calcDifItem;
	private boolean gravarSeparado;
	private String metodoDeCalculo;
	private String calcDifICMS;
	private String origem;
	private String ufOrigem;
	private String ufDestino;
	private BigDecimal nuNota;
	private BigDecimal sequencia;
	private BigDecimal ufEmp;
	private BigDecimal vlrContabil;
	private BigDecimal baseICMS;
	private BigDecimal aliqICMS;
	private BigDecimal vlrICMS;
	private BigDecimal vlrIPI;
	private BigDecimal aliqDiferenca;
	private BigDecimal vlrDifICMS;

	public void setCalcDifItem(boolean calcDifItem) { this.calcDifItem = calcDifItem; }
	public void setGravarSeparado(boolean gravarSeparado) { this.gravarSeparado = gravarSeparado; }
	public void setMetodoDeCalculo(String metodoDeCalculo) { this.metodoDeCalculo = metodoDeCalculo; }
	public String getMetodoDeCalculo() { return metodoDeCalculo; }
	public void setCalcDifICMS(String calcDifICMS) { this.calcDifICMS = calcDifICMS; }
	public String getCalcDifICMS() { return calcDifICMS; }
	public void setOrigem(String origem) { this.origem = origem; }
	public void setUfOrigem(String ufOrigem) { this.ufOrigem = ufOrigem; }
	public String getUfOrigem() { return ufOrigem; }
	public void setUfDestino(String ufDestino) { this.ufDestino = ufDestino; }
	public String getUfDestino() { return ufDestino; }
	public void setNuNota(BigDecimal nuNota) { this.nuNota = nuNota; }
	public void setSequencia(BigDecimal sequencia) { this.sequencia = sequencia; }
	public void setUfEmp(BigDecimal ufEmp) { this.ufEmp = ufEmp; }
	public BigDecimal getUfEmp() { return ufEmp; }
	public void setVlrContabil(BigDecimal vlrContabil) { this.vlrContabil = vlrContabil; }
	public BigDecimal getVlrContabil() { return vlrContabil; }
	public void setBaseICMS(BigDecimal baseICMS) { this.baseICMS = baseICMS; }
	public BigDecimal getBaseICMS() { return baseICMS; }
	public void setAliqICMS(BigDecimal aliqICMS) { this.aliqICMS = aliqICMS; }
	public BigDecimal getAliqICMS() { return aliqICMS; }
	public void setVlrICMS(BigDecimal vlrICMS) { this.vlrICMS = vlrICMS; }
	public void setVlrIPI(BigDecimal vlrIPI) { this.vlrIPI = vlrIPI; }
	public BigDecimal getVlrIPI() { return vlrIPI; }
	public void setAliqDiferenca(BigDecimal aliqDiferenca) { this.aliqDiferenca = aliqDiferenca; }
	public BigDecimal getAliqDiferenca() { return aliqDiferenca; }
	public void setVlrDifICMS(BigDecimal vlrDifICMS) { this.vlrDifICMS = vlrDifICMS; }
	public BigDecimal getVlrDifICMS() { return vlrDifICMS; }
}
