/*
 * Holds one item row as string fields and orders beans by cod_Item alone, so beans with equal
 * codes compare as equal whatever their other fields hold.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class QueMReg0200Bean extends BaseObject implements Comparable<QueMReg0200Bean>{

	private String reg = "";
	private String cod_Item = "";
	private String descr_Item = "";
	private String cod_Gen = "";
	private String cod_Lst = "";
	
	
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
		
	public String getDescr_Item() {
		return descr_Item;
	}
	public void setDescr_Item(String descr_Item) {
		this.descr_Item = descr_Item;
	}
	public String getCod_Gen() {
		return cod_Gen;
	}
	public void setCod_Gen(String cod_Gen) {
		this.cod_Gen = cod_Gen;
	}
	public String getCod_Lst() {
		return cod_Lst;
	}
	public void setCod_Lst(String cod_Lst) {
		this.cod_Lst = cod_Lst;
	}
	public String getCod_Item() {
		return cod_Item;
	}
	public void setCod_Item(String cod_Item) {
		this.cod_Item = cod_Item;
	}
	
	/**
	 * A null cod_Item sorts before any non-null code, and two null codes compare as 0. Non-null
	 * codes use String order, so "A1" comes before "B".
	 */
	@Override
	public int compareTo(QueMReg0200Bean o) {
		if(this.cod_Item != null) {
			if(o.cod_Item == null)
				return 1; 

			int result = this.cod_Item.compareTo(o.cod_Item);

			if(result != 0) {
				return result;
			}						
		} else {
			if(o.cod_Item != null)
				return -1;
		}
		
		return 0;
	}
	
	
	
}
