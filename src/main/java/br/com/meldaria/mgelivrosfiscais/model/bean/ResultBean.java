/*
 * Collects the outcome of a generation run: a list of text messages and four BigDecimal counters,
 * each starting at zero. Callers append messages with addMsg and fill the counters through the
 * setters. The messages are read back either as the live list or as one joined string.
 * getQtdsGeradas exports the four counters together as a JDOM element.
 */
package br.com.meldaria.mgelivrosfiscais.model.bean;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ResultBean extends BaseObject {

	/**
	 * Created empty with the object, so addMsg and getConcatMsgs work without setup; getMsgs hands
	 * out this same list, so changes made through it show up here.
	 */
	private List<String> msgs = new ArrayList<String>();
	
	private BigDecimal qtdNotas = BigDecimal.ZERO;
	
	private BigDecimal qtdFinanceiro = BigDecimal.ZERO;
	
	private BigDecimal qtdCanceladas = BigDecimal.ZERO;
	
	private BigDecimal qtdReducaoZ = BigDecimal.ZERO;

	public void addMsg(String msg) {
		this.msgs.add(msg);
	}

	public List<String> getMsgs() {
		return msgs;
	}
	
	/**
	 * Joins messages in insertion order with no separator: messages "a" and "b" give "ab", and an
	 * empty list gives an empty string.
	 */
	public String getConcatMsgs(){
		StringBuffer buff = new StringBuffer();
		
		for(String msg : this.msgs){
			buff.append(msg);
		}
		
		return buff.toString();
	}
	
	/**
	 * @return the qtdNotas
	 */
	public BigDecimal getQtdNotas() {
		return qtdNotas;
	}

	/**
	 * @return the qtdFinanceiro
	 */
	public BigDecimal getQtdFinanceiro() {
		return qtdFinanceiro;
	}

	/**
	 * @return the qtdCanceladas
	 */
	public BigDecimal getQtdCanceladas() {
		return qtdCanceladas;
	}

	/**
	 * @return the qtdReducaoZ
	 */
	public BigDecimal getQtdReducaoZ() {
		return qtdReducaoZ;
	}

	/**
	 * @param qtdNotas the qtdNotas to set
	 */
	public void setQtdNotas(BigDecimal qtdNotas) {
		this.qtdNotas = qtdNotas;
	}

	/**
	 * @param qtdFinanceiro the qtdFinanceiro to set
	 */
	public void setQtdFinanceiro(BigDecimal qtdFinanceiro) {
		this.qtdFinanceiro = qtdFinanceiro;
	}

	/**
	 * @param qtdCanceladas the qtdCanceladas to set
	 */
	public void setQtdCanceladas(BigDecimal qtdCanceladas) {
		this.qtdCanceladas = qtdCanceladas;
	}

	/**
	 * @param qtdReducaoZ the qtdReducaoZ to set
	 */
	public void setQtdReducaoZ(BigDecimal qtdReducaoZ) {
		this.qtdReducaoZ = qtdReducaoZ;
	}
	
	
	/**
	 * Builds a fresh result element on every call, with children notas, canceladas, financeiros
	 * and reducoesz in that order, each holding the counter's current value.
	 */
	public Element getQtdsGeradas(){
		Element result = new Element("result");
		
		XMLUtils.addContentElement(result, "notas", this.qtdNotas);
		XMLUtils.addContentElement(result, "canceladas", this.qtdCanceladas);
		XMLUtils.addContentElement(result, "financeiros", this.qtdFinanceiro);
		XMLUtils.addContentElement(result, "reducoesz",this.qtdReducaoZ);
		
		return result;
	}


}
