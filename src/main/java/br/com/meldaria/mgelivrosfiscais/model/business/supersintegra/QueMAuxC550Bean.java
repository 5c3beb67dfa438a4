package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Values for one document row. Every field starts non-null: an empty string, zero, or the default
 * start timestamp. The setters accept null without checks, so getters can return null after a set.
 */
public class QueMAuxC550Bean extends BaseObject {

    private String cpf = "";
    private String cnpj = "";
    private String cod_Mod = "";
    private String cod_Sit = "";
    private String ser = "";
    private String sub = "";
    /**
     * Boxed Long. A null set here throws NullPointerException wherever it is unboxed.
     */
    private Long num_Doc = 0L;
    /**
     * A text date kept apart from the Timestamp dtDoc below. Nothing keeps the two in step, so
     * whoever fills the bean must set both.
     */
    private String dt_Doc = "";
    private BigDecimal vl_Doc = BigDecimal.ZERO;
    private BigDecimal vl_Desc = BigDecimal.ZERO;
    private BigDecimal vl_Merc = BigDecimal.ZERO;
    private BigDecimal vl_Bc_Icms = BigDecimal.ZERO;
    private BigDecimal vl_Icms = BigDecimal.ZERO;
    /**
     * BigDecimal here, while QueMRegA020Bean keeps cod_Inf_Obs as a String. Copying between them
     * needs a conversion.
     */
    private BigDecimal cod_Inf_Obs = BigDecimal.ZERO;
    /**
     * BigDecimal here but Long in QueMAuxC555Bean. Long.equals and BigDecimal.equals never match
     * across types, so compare by numeric value.
     */
    private BigDecimal nuNota = BigDecimal.ZERO;
    /**
     * Evaluated once for each new instance, so every bean starts with the value XBase returns at
     * creation time.
     */
    private Timestamp dtDoc = XBase.defaultStartDateTimeDelphi();

    /**
     * @return the cpf
     */
	public String getCpf() {
		return cpf;
	}

	/**
	 * @param cpf the cpf to set
	 */
	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	/**
	 * @return the cnpj
	 */
	public String getCnpj() {
		return cnpj;
	}

	/**
	 * @param cnpj the cnpj to set
	 */
	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	/**
	 * @return the cod_Mod
	 */
	public String getCod_Mod() {
		return cod_Mod;
	}

	/**
	 * @param cod_Mod the cod_Mod to set
	 */
	public void setCod_Mod(String cod_Mod) {
		this.cod_Mod = cod_Mod;
	}

	/**
	 * @return the cod_Sit
	 */
	public String getCod_Sit() {
		return cod_Sit;
	}

	/**
	 * @param cod_Sit the cod_Sit to set
	 */
	public void setCod_Sit(String cod_Sit) {
		this.cod_Sit = cod_Sit;
	}

	/**
	 * @return the ser
	 */
	public String getSer() {
		return ser;
	}

	/**
	 * @param ser the ser to set
	 */
	public void setSer(String ser) {
		this.ser = ser;
	}

	/**
	 * @return the sub
	 */
	public String getSub() {
		return sub;
	}

	/**
	 * @param sub the sub to set
	 */
	public void setSub(String sub) {
		this.sub = sub;
	}

	/**
	 * @return the num_Doc
	 */
	public Long getNum_Doc() {
		return num_Doc;
	}

	/**
	 * @param num_Doc the num_Doc to set
	 */
	public void setNum_Doc(Long num_Doc) {
		this.num_Doc = num_Doc;
	}

	/**
	 * @return the dt_Doc
	 */
	public String getDt_Doc() {
		return dt_Doc;
	}

	/**
	 * @param dt_Doc the dt_Doc to set
	 */
	public void setDt_Doc(String dt_Doc) {
		this.dt_Doc = dt_Doc;
	}

	/**
	 * @return the vl_Doc
	 */
	public BigDecimal getVl_Doc() {
		return vl_Doc;
	}

	/**
	 * @param vl_Doc the vl_Doc to set
	 */
	public void setVl_Doc(BigDecimal vl_Doc) {
		this.vl_Doc = vl_Doc;
	}

	/**
	 * @return the vl_Desc
	 */
	public BigDecimal getVl_Desc() {
		return vl_Desc;
	}

	/**
	 * @param vl_Desc the vl_Desc to set
	 */
	public void setVl_Desc(BigDecimal vl_Desc) {
		this.vl_Desc = vl_Desc;
	}

	/**
	 * @return the vl_Merc
	 */
	public BigDecimal getVl_Merc() {
		return vl_Merc;
	}

	/**
	 * @param vl_Merc the vl_Merc to set
	 */
	public void setVl_Merc(BigDecimal vl_Merc) {
		this.vl_Merc = vl_Merc;
	}

	/**
	 * @return the vl_Bc_Icms
	 */
	public BigDecimal getVl_Bc_Icms() {
		return vl_Bc_Icms;
	}

	public void setVl_Bc_Icms(BigDecimal vl_Bc_Icms) {
		this.vl_Bc_Icms = vl_Bc_Icms;
	}

	public BigDecimal getVl_Icms() {
		return vl_Icms;
	}

	public void setVl_Icms(BigDecimal vl_Icms) {
		this.vl_Icms = vl_Icms;
	}

	public BigDecimal getCod_Inf_Obs() {
		return cod_Inf_Obs;
	}

	public void setCod_Inf_Obs(BigDecimal cod_Inf_Obs) {
		this.cod_Inf_Obs = cod_Inf_Obs;
	}

	public BigDecimal getNuNota() {
		return nuNota;
	}

	public void setNuNota(BigDecimal nuNota) {
		this.nuNota = nuNota;
	}

	public Timestamp getDtDoc() {
		return dtDoc;
	}

	public void setDtDoc(Timestamp dtDoc) {
		this.dtDoc = dtDoc;
	}
    

}
