/*
 * Holds one item-level record as a mutable bean: each value sits in a private field with a plain
 * getter and setter, and no method reads, checks or converts another field. Text fields start as
 * empty strings, amounts as BigDecimal.ZERO and counters as 0, so a freshly built instance returns
 * non-null values until a setter is handed null. Three boolean flags sit alongside three of the
 * text fields and are set independently of them.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC300Bean extends BaseObject {
	
	private String reg = "";
	private Long num_Item = 0L;
	private String cod_Item = "";
	/**
	 * Unit value, quantity and unit are kept as text, unlike the other amounts, so any arithmetic
	 * or formatting needs a parse by the caller, and their defaults are empty strings rather than
	 * zero.
	 */
	private String vl_Unit = "";
	private String qtd = "";
	private String unid = "";
	/**
	 * Monetary and rate fields share the BigDecimal.ZERO constant as their default, which is
	 * harmless because BigDecimal values are immutable.
	 */
	private BigDecimal vl_Item = BigDecimal.ZERO;
	private BigDecimal vl_Desc_I = BigDecimal.ZERO;
	private String ind_Mov = "";
	private String cod_Ncm = "";
	/**
	 * Boxed Long fields default to 0L; a setter given null stores null, and unboxing that later
	 * into a long throws NullPointerException.
	 */
	private Long ex_Ncm = 0L;
	private Long ex_II = 0L;
	private String cst = "";
	/**
	 * Unlike the other numeric codes this one is a primitive int, so it cannot hold null and an
	 * unset value reads as 0.
	 */
	private int cfop = 0;
	private BigDecimal vl_Bc_Icms_I = BigDecimal.ZERO;
	private BigDecimal aliq_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Icms_I = BigDecimal.ZERO;
	private BigDecimal vl_Bc_St_I = BigDecimal.ZERO;
	private BigDecimal aliq_St = BigDecimal.ZERO;
	private BigDecimal vl_St_I = BigDecimal.ZERO;
	private Long ctIpi = 0L;
	private BigDecimal vl_Bc_Ipi = BigDecimal.ZERO;
	private BigDecimal aliq_Ipi = BigDecimal.ZERO;
	private BigDecimal vl_Ipi_I = BigDecimal.ZERO;
	private String ind_If = "";
	private String item_Port = "";
	private String red_Bc_Icms = "";
	/**
	 * Key value kept as a BigDecimal starting at zero; the bean only stores and returns it.
	 */
	private BigDecimal chave = BigDecimal.ZERO;
	
	/**
	 * These flags default to false and are independent of ind_If, item_Port and red_Bc_Icms:
	 * setting a text value does not change its flag, so callers must set both.
	 */
	private boolean IND_IFVisible;
	private boolean ITEM_PORTVisible;
	private boolean RED_BC_ICMSVisible;
	
	public String getReg() {
		return reg;
	}
	/**
	 * Setters store the reference as given, including null or an empty string, with no trimming or
	 * validation.
	 */
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getVl_Unit() {
		return vl_Unit;
	}
	public void setVl_Unit(String vl_Unit) {
		this.vl_Unit = vl_Unit;
	}
	public BigDecimal getVl_Item() {
		return vl_Item;
	}
	public void setVl_Item(BigDecimal vl_Item) {
		this.vl_Item = vl_Item;
	}
	public BigDecimal getVl_Desc_I() {
		return vl_Desc_I;
	}
	public void setVl_Desc_I(BigDecimal vl_Desc_I) {
		this.vl_Desc_I = vl_Desc_I;
	}
	public String getInd_Mov() {
		return ind_Mov;
	}
	public void setInd_Mov(String ind_Mov) {
		this.ind_Mov = ind_Mov;
	}
	public BigDecimal getVl_Bc_Icms_I() {
		return vl_Bc_Icms_I;
	}
	public void setVl_Bc_Icms_I(BigDecimal vl_Bc_Icms_I) {
		this.vl_Bc_Icms_I = vl_Bc_Icms_I;
	}
	public BigDecimal getAliq_Icms() {
		return aliq_Icms;
	}
	public void setAliq_Icms(BigDecimal aliq_Icms) {
		this.aliq_Icms = aliq_Icms;
	}
	public BigDecimal getVl_Icms_I() {
		return vl_Icms_I;
	}
	public void setVl_Icms_I(BigDecimal vl_Icms_I) {
		this.vl_Icms_I = vl_Icms_I;
	}
	public BigDecimal getVl_Bc_St_I() {
		return vl_Bc_St_I;
	}
	public void setVl_Bc_St_I(BigDecimal vl_Bc_St_I) {
		this.vl_Bc_St_I = vl_Bc_St_I;
	}
	public BigDecimal getAliq_St() {
		return aliq_St;
	}
	public void setAliq_St(BigDecimal aliq_St) {
		this.aliq_St = aliq_St;
	}
	public BigDecimal getVl_St_I() {
		return vl_St_I;
	}
	public void setVl_St_I(BigDecimal vl_St_I) {
		this.vl_St_I = vl_St_I;
	}
	public BigDecimal getVl_Bc_Ipi() {
		return vl_Bc_Ipi;
	}
	public void setVl_Bc_Ipi(BigDecimal vl_Bc_Ipi) {
		this.vl_Bc_Ipi = vl_Bc_Ipi;
	}
	public BigDecimal getAliq_Ipi() {
		return aliq_Ipi;
	}
	public void setAliq_Ipi(BigDecimal aliq_Ipi) {
		this.aliq_Ipi = aliq_Ipi;
	}
	public Long getNum_Item() {
		return num_Item;
	}
	public void setNum_Item(Long num_Item) {
		this.num_Item = num_Item;
	}
	public String getCod_Item() {
		return cod_Item;
	}
	public void setCod_Item(String cod_Item) {
		this.cod_Item = cod_Item;
	}

	public String getQtd() {
		return qtd;
	}

	public void setQtd(String qtd) {
		this.qtd = qtd;
	}

	public String getUnid() {
		return unid;
	}

	public void setUnid(String unid) {
		this.unid = unid;
	}

	public String getCod_Ncm() {
		return cod_Ncm;
	}

	public void setCod_Ncm(String cod_Ncm) {
		this.cod_Ncm = cod_Ncm;
	}

	public Long getEx_Ncm() {
		return ex_Ncm;
	}

	public void setEx_Ncm(Long ex_Ncm) {
		this.ex_Ncm = ex_Ncm;
	}

	public Long getEx_II() {
		return ex_II;
	}

	public void setEx_II(Long ex_II) {
		this.ex_II = ex_II;
	}

	public String getCst() {
		return cst;
	}

	public void setCst(String cst) {
		this.cst = cst;
	}

	public int getCfop() {
		return cfop;
	}

	public void setCfop(int cfop) {
		this.cfop = cfop;
	}

	public Long getCtIpi() {
		return ctIpi;
	}

	public void setCtIpi(Long ctIpi) {
		this.ctIpi = ctIpi;
	}

	public BigDecimal getVl_Ipi_I() {
		return vl_Ipi_I;
	}

	public void setVl_Ipi_I(BigDecimal vl_Ipi_I) {
		this.vl_Ipi_I = vl_Ipi_I;
	}
	public BigDecimal getChave() {
		return chave;
	}
	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
	public String getInd_If() {
		return ind_If;
	}
	public void setInd_If(String ind_If) {
		this.ind_If = ind_If;
	}
	public String getItem_Port() {
		return item_Port;
	}
	public void setItem_Port(String item_Port) {
		this.item_Port = item_Port;
	}
	public String getRed_Bc_Icms() {
		return red_Bc_Icms;
	}
	public void setRed_Bc_Icms(String red_Bc_Icms) {
		this.red_Bc_Icms = red_Bc_Icms;
	}
	/**
	 * Getter and setter names follow the upper-case field names, so any code that looks these
	 * properties up by name must use this exact spelling.
	 */
	public boolean isIND_IFVisible() {
		return IND_IFVisible;
	}
	public void setIND_IFVisible(boolean ind_IfVisible) {
		IND_IFVisible = ind_IfVisible;
	}
	public boolean isITEM_PORTVisible() {
		return ITEM_PORTVisible;
	}
	public void setITEM_PORTVisible(boolean item_PortVisible) {
		ITEM_PORTVisible = item_PortVisible;
	}
	public boolean isRED_BC_ICMSVisible() {
		return RED_BC_ICMSVisible;
	}
	public void setRED_BC_ICMSVisible(boolean red_Bc_IcmsVisible) {
		RED_BC_ICMSVisible = red_Bc_IcmsVisible;
	}	
}
