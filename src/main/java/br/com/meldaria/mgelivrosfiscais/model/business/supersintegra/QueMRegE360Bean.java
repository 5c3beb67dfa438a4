/*
 * Holds one row of numbered amounts, VL_01 to VL_20 plus VL_99, alongside REG, as a mutable bean.
 * Every amount starts at BigDecimal.ZERO, and each getter/setter pair reads or replaces one amount
 * with no checks. No amount is derived from another here, so any total a caller expects in a field
 * has to be computed and set by that caller.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegE360Bean extends BaseObject {

	private String REG = "";
	/**
	 * The numbering jumps from VL_20 to VL_99, so there is no field for 21 through 98. Code that
	 * maps a position number to a field must handle that gap: 99 maps to VL_99, while 21 has no
	 * target.
	 */
	private BigDecimal VL_01 = BigDecimal.ZERO;
	private BigDecimal VL_02 = BigDecimal.ZERO;
	private BigDecimal VL_03 = BigDecimal.ZERO;
	private BigDecimal VL_04 = BigDecimal.ZERO;
	private BigDecimal VL_05 = BigDecimal.ZERO;
	private BigDecimal VL_06 = BigDecimal.ZERO;
	private BigDecimal VL_07 = BigDecimal.ZERO;
	private BigDecimal VL_08 = BigDecimal.ZERO;
	private BigDecimal VL_09 = BigDecimal.ZERO;
	private BigDecimal VL_10 = BigDecimal.ZERO;
	private BigDecimal VL_11 = BigDecimal.ZERO;
	private BigDecimal VL_12 = BigDecimal.ZERO;
	private BigDecimal VL_13 = BigDecimal.ZERO;
	private BigDecimal VL_14 = BigDecimal.ZERO;
	private BigDecimal VL_15 = BigDecimal.ZERO;
	private BigDecimal VL_16 = BigDecimal.ZERO;
	private BigDecimal VL_17 = BigDecimal.ZERO;
	private BigDecimal VL_18 = BigDecimal.ZERO;
	private BigDecimal VL_19 = BigDecimal.ZERO;
	private BigDecimal VL_20 = BigDecimal.ZERO;
	/**
	 * VL_99 is an ordinary field and is not recomputed when VL_01 to VL_20 change. With VL_01 = 10
	 * and VL_02 = 5, it stays at its default 0 unless the caller sets it to 15.
	 */
	private BigDecimal VL_99 = BigDecimal.ZERO;

	public String getREG() {
		return REG;
	}
	public void setREG(String rEG) {
		REG = rEG;
	}
	public BigDecimal getVL_01() {
		return VL_01;
	}
	/**
	 * Each setter stores the reference as passed, null included. After setVL_01(null), getVL_01
	 * returns null rather than ZERO, and a caller summing VL_01 to VL_20 with add would throw a
	 * NullPointerException at that field.
	 */
	public void setVL_01(BigDecimal vL_01) {
		VL_01 = vL_01;
	}
	public BigDecimal getVL_02() {
		return VL_02;
	}
	public void setVL_02(BigDecimal vL_02) {
		VL_02 = vL_02;
	}
	public BigDecimal getVL_03() {
		return VL_03;
	}
	public void setVL_03(BigDecimal vL_03) {
		VL_03 = vL_03;
	}
	public BigDecimal getVL_04() {
		return VL_04;
	}
	public void setVL_04(BigDecimal vL_04) {
		VL_04 = vL_04;
	}
	public BigDecimal getVL_05() {
		return VL_05;
	}
	public void setVL_05(BigDecimal vL_05) {
		VL_05 = vL_05;
	}
	public BigDecimal getVL_06() {
		return VL_06;
	}
	public void setVL_06(BigDecimal vL_06) {
		VL_06 = vL_06;
	}
	public BigDecimal getVL_07() {
		return VL_07;
	}
	public void setVL_07(BigDecimal vL_07) {
		VL_07 = vL_07;
	}
	public BigDecimal getVL_08() {
		return VL_08;
	}
	public void setVL_08(BigDecimal vL_08) {
		VL_08 = vL_08;
	}
	public BigDecimal getVL_09() {
		return VL_09;
	}
	public void setVL_09(BigDecimal vL_09) {
		VL_09 = vL_09;
	}
	public BigDecimal getVL_10() {
		return VL_10;
	}
	public void setVL_10(BigDecimal vL_10) {
		VL_10 = vL_10;
	}
	public BigDecimal getVL_11() {
		return VL_11;
	}
	public void setVL_11(BigDecimal vL_11) {
		VL_11 = vL_11;
	}
	public BigDecimal getVL_12() {
		return VL_12;
	}
	public void setVL_12(BigDecimal vL_12) {
		VL_12 = vL_12;
	}
	public BigDecimal getVL_13() {
		return VL_13;
	}
	public void setVL_13(BigDecimal vL_13) {
		VL_13 = vL_13;
	}
	public BigDecimal getVL_14() {
		return VL_14;
	}
	public void setVL_14(BigDecimal vL_14) {
		VL_14 = vL_14;
	}
	public BigDecimal getVL_15() {
		return VL_15;
	}
	public void setVL_15(BigDecimal vL_15) {
		VL_15 = vL_15;
	}
	public BigDecimal getVL_16() {
		return VL_16;
	}
	public void setVL_16(BigDecimal vL_16) {
		VL_16 = vL_16;
	}
	public BigDecimal getVL_17() {
		return VL_17;
	}
	public void setVL_17(BigDecimal vL_17) {
		VL_17 = vL_17;
	}
	public BigDecimal getVL_18() {
		return VL_18;
	}
	public void setVL_18(BigDecimal vL_18) {
		VL_18 = vL_18;
	}
	public BigDecimal getVL_19() {
		return VL_19;
	}
	public void setVL_19(BigDecimal vL_19) {
		VL_19 = vL_19;
	}
	public BigDecimal getVL_20() {
		return VL_20;
	}
	public void setVL_20(BigDecimal vL_20) {
		VL_20 = vL_20;
	}
	public BigDecimal getVL_99() {
		return VL_99;
	}
	/**
	 * Replacing VL_99 does not touch VL_01 to VL_20. The fields stay independent whatever order
	 * the setters are called in.
	 */
	public void setVL_99(BigDecimal vL_99) {
		VL_99 = vL_99;
	}
	
	
}
