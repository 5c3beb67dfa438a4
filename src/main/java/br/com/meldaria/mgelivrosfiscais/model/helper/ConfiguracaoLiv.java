/*
 * Holds a set of run options read once from an XML parameters element in the constructor and
 * afterwards only exposed through getters, with no setters. The manual flag comes from the caller
 * rather than from the XML. Every other field is read from a named child element; the two company
 * numbers get defaults, while the rest keep whatever XMLUtils returns for them.
 */
package br.com.meldaria.mgelivrosfiscais.model.helper;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Element;

public class ConfiguracaoLiv
{
  private BigDecimal nuAgendamento;
  private String tipoAge;
  private BigDecimal sequencia;
  private BigDecimal empresa;
  private BigDecimal empDestino;
  private BigDecimal codUsu;
  private boolean entradas;
  private boolean saidas;
  private boolean transf;
  private BigDecimal nroUnico;
  private boolean gerarNotas;
  private boolean gerarCanceladas;
  private boolean gerarFinanceiro;
  private boolean gerarReducaoZ;
  private Timestamp dataInicial;
  private Timestamp dataFinal;
  private String email;
  private boolean manual;
  private boolean confirma;
  
  public ConfiguracaoLiv(Element parametros, boolean manual)
    throws Exception
  {
    // manual is taken from the constructor argument, not from the XML.
    this.manual = manual;
    
    // Each field is read from a child of parametros by name, and some names differ from the field:
    // empDest feeds empDestino and nuNota feeds nroUnico.
    nuAgendamento = XMLUtils.getContentAsBigDecimal(parametros.getChild("nuAgendamento"));
    tipoAge = XMLUtils.getContentAsString(parametros.getChild("tipoAge"));
    sequencia = XMLUtils.getContentAsBigDecimal(parametros.getChild("sequencia"));

    BigDecimal empresaValue = XMLUtils.getContentAsBigDecimal(parametros.getChild("empresa"));
    BigDecimal empDestinoValue = XMLUtils.getContentAsBigDecimal(parametros.getChild("empDest"));
    
    // Order matters: empresa is resolved first so empDestino can fall back to it. A missing
    // empresa becomes zero and a missing empDest copies empresa, so empresa 12 with no empDest
    // gives 12 and 12, and neither given gives 0 and 0.
    empresa = (empresaValue != null ? empresaValue : BigDecimal.ZERO);
    empDestino = (empDestinoValue != null ? empDestinoValue : empresa);
    
    codUsu = XMLUtils.getContentAsBigDecimal(parametros.getChild("codUsu"));
    nroUnico = XMLUtils.getContentAsBigDecimal(parametros.getChild("nuNota"));
    entradas = XMLUtils.getContentAsBoolean(parametros.getChild("entradas"));
    saidas = XMLUtils.getContentAsBoolean(parametros.getChild("saidas"));
    transf = XMLUtils.getContentAsBoolean(parametros.getChild("transf"));
    // The four generation flags come from the isNotas, isCanceladas, isFinanceiros and isReducoesZ
    // elements.
    gerarNotas = XMLUtils.getContentAsBoolean(parametros.getChild("isNotas"));
    gerarCanceladas = XMLUtils.getContentAsBoolean(parametros.getChild("isCanceladas"));
    gerarFinanceiro = XMLUtils.getContentAsBoolean(parametros.getChild("isFinanceiros"));
    gerarReducaoZ = XMLUtils.getContentAsBoolean(parametros.getChild("isReducoesZ"));
    dataInicial = XMLUtils.getContentAsTimeStamp(parametros.getChild("dataInicial"));
    dataFinal = XMLUtils.getContentAsTimeStamp(parametros.getChild("dataFinal"));
    email = XMLUtils.getContentAsString(parametros.getChild("email"));
    confirma = XMLUtils.getContentAsBoolean(parametros.getChild("confirma"));
  }
  
  public BigDecimal getNuAgendamento()
  {
    return nuAgendamento;
  }
  
  /**
   * Never null, since a missing value was replaced by zero.
   */
  public BigDecimal getEmpresa()
  {
    return empresa;
  }
  
  /**
   * Never null: either empDest from the XML or the already defaulted empresa.
   */
  public BigDecimal getEmpDestino()
  {
    return empDestino;
  }
  
  public boolean isEntradas()
  {
    return entradas;
  }
  
  public boolean isSaidas()
  {
    return saidas;
  }
  
  public BigDecimal getNroUnico()
  {
    return nroUnico;
  }
  
  public boolean isGerarNotas()
  {
    return gerarNotas;
  }
  
  public boolean isGerarCanceladas()
  {
    return gerarCanceladas;
  }
  
  public boolean isGerarFinanceiro()
  {
    return gerarFinanceiro;
  }
  
  public boolean isGerarReducaoZ()
  {
    return gerarReducaoZ;
  }
  
  public Timestamp getDataInicial()
  {
    return dataInicial;
  }
  
  public Timestamp getDataFinal()
  {
    return dataFinal;
  }
  
  public boolean isTransf()
  {
    return transf;
  }
  
  public BigDecimal getCodUsu()
  {
    return codUsu;
  }
  
  public String getTipoAge()
  {
    return tipoAge;
  }
  
  public BigDecimal getSequencia()
  {
    return sequencia;
  }
  
  public String getEmail()
  {
    return email;
  }
  
  public boolean isManual()
  {
    return manual;
  }
  
  public boolean isConfirma()
  {
    return confirma;
  }
}
