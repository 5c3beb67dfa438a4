/*
 * Mutable bean for one row keyed by cstIcms, cfop and aliqIcms, carrying operation, base and tax
 * amounts, three extra values and visibility flags. buildKey creates a bare instance holding only
 * those three fields. equals and hashCode read only those fields, with null strings treated as
 * empty, so such a key matches a fully loaded bean with the same three values in a hash lookup.
 * compareTo orders by the same three fields and then by vlIcms.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class CliMRegC490Bean extends BaseObject implements Comparable<CliMRegC490Bean> {

	private String reg;
	private String cstIcms;
	private long cfop;
	private String aliqIcms;
	private BigDecimal vlOpr;
	private BigDecimal vlBcIcms;
	private BigDecimal vlIcms;
	private String codObs;
	/**
	 * These three extra values play no part in equals, hashCode or compareTo.
	 */
	private BigDecimal aliqIcmsAux;
	private BigDecimal vlrIcmsIec;
	private BigDecimal vlrIcmsAcu;
	/**
	 * Flags default to false. ALIQICMSAUXVisible is set and read through Boolean, so passing null
	 * to its setter throws on unboxing.
	 */
	private boolean ALIQICMSAUXVisible = false;
	private boolean VLRICMSIECVisible = false;
	private boolean VLRICMSACUVisible = false;

	/**
	 * Sets only the three fields that equals and hashCode read; all amounts stay null and the
	 * flags stay false.
	 */
	public static CliMRegC490Bean buildKey(String cstIcms, long cfop, String aliqIcms) {
		CliMRegC490Bean key = new CliMRegC490Bean();
		key.cstIcms = cstIcms;
		key.cfop = cfop;
		key.aliqIcms = aliqIcms;
		return key;
	}

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCstIcms() {
		return cstIcms;
	}

	public void setCstIcms(String cstIcms) {
		this.cstIcms = cstIcms;
	}

	public long getCfop() {
		return cfop;
	}

	public void setCfop(long cfop) {
		this.cfop = cfop;
	}

	public String getAliqIcms() {
		return aliqIcms;
	}

	public void setAliqIcms(String aliqIcms) {
		this.aliqIcms = aliqIcms;
	}

	public BigDecimal getVlOpr() {
		return vlOpr;
	}

	public void setVlOpr(BigDecimal vlOpr) {
		this.vlOpr = vlOpr;
	}

	public BigDecimal getVlBcIcms() {
		return vlBcIcms;
	}

	public void setVlBcIcms(BigDecimal vlBcIcms) {
		this.vlBcIcms = vlBcIcms;
	}

	public BigDecimal getVlIcms() {
		return vlIcms;
	}

	public void setVlIcms(BigDecimal vlIcms) {
		this.vlIcms = vlIcms;
	}

	public String getCodObs() {
		return codObs;
	}

	public void setCodObs(String codObs) {
		this.codObs = codObs;
	}

	@Override
	public boolean equals(Object obj) {
		// The argument must be a non-null CliMRegC490Bean; the cast and the field reads that
		// follow depend on it.
		CliMRegC490Bean c490 = (CliMRegC490Bean) obj;

		// Null and empty strings count as equal, so a null aliqIcms matches "".
		boolean aliqIcmsIgual = StringUtils.getNullAsEmpty(c490.aliqIcms).equals(StringUtils.getNullAsEmpty(aliqIcms));
		boolean cstIcmsIgual = StringUtils.getNullAsEmpty(cstIcms).equals(StringUtils.getNullAsEmpty(c490.cstIcms));
		return cstIcmsIgual && (cfop == c490.cfop) && aliqIcmsIgual;
	}

	@Override
	public int hashCode() {
		// Concatenates the same three fields, with null read as empty, so equal beans get equal
		// hashes. Example: cstIcms "00", cfop 5102 and aliqIcms "18" hash the string "00510218".
		return (StringUtils.getNullAsEmpty(cstIcms) + String.valueOf(cfop) + StringUtils.getNullAsEmpty(aliqIcms)).hashCode();
	}

	@Override
	public int compareTo(CliMRegC490Bean o) {
		int result = 0;

		// A null cstIcms sorts before any non-null one, and two nulls move on to cfop.
		if (this.cstIcms != null) {
			if (o.cstIcms == null) {
				return 1;
			} else {
				result = this.cstIcms.compareTo(o.cstIcms);
				if (result != 0) {
					return result;
				}
			}
		} else if (o.cstIcms != null) {
			return -1;
		}

		// cfop 0 is treated as unset and sorts before any nonzero value; two zeros move on to
		// aliqIcms.
		if (this.cfop != 0) {
			if (o.cfop == 0) {
				return 1;
			} else {
				result = Long.valueOf(this.cfop).compareTo(Long.valueOf(o.cfop));
				if (result != 0) {
					return result;
				}
			}
		} else if (o.cfop != 0) {
			return -1;
		}

		if (this.aliqIcms != null) {
			if (o.aliqIcms == null) {
				return 1;
			} else {
				// aliqIcms is text, so commas are turned into dots and both values go through
				// BigDecimalUtil.valueOf before comparing, instead of comparing the raw strings.
				result = BigDecimalUtil.valueOf(this.aliqIcms.replace(",", "."))
						.compareTo(BigDecimalUtil.valueOf(o.aliqIcms.replace(",", ".")));
				if (result != 0) {
					return result;
				}
			}
		} else if (o.aliqIcms != null) {
			return -1;
		}

		// vlIcms breaks the remaining ties, so two beans that are equal under equals can still
		// compare as nonzero here.
		if (this.vlIcms != null) {
			if (o.vlIcms == null) {
				return 1;
			} else {
				result = this.vlIcms.compareTo(o.vlIcms);
				if (result != 0) {
					return result;
				}
			}
		} else if (o.vlIcms != null) {
			return -1;
		}

		// Reached only when every field compared matches, or is null or 0 on both sides.
		return 0;
	}

	public void setAliqIcmsAux(BigDecimal aliqIcmsAux) {
		this.aliqIcmsAux = aliqIcmsAux;
	}

	public BigDecimal getAliqIcmsAux() {
		return aliqIcmsAux;
	}

	public void setALIQICMSAUXVisible(Boolean aLIQICMSAUXVisible) {
		ALIQICMSAUXVisible = aLIQICMSAUXVisible;
	}

	public Boolean isALIQICMSAUXVisible() {
		return ALIQICMSAUXVisible;
	}

	public BigDecimal getVlrIcmsIec() {
		return vlrIcmsIec;
	}

	public void setVlrIcmsIec(BigDecimal vlrIcmsIec) {
		this.vlrIcmsIec = vlrIcmsIec;
	}

	public BigDecimal getVlrIcmsAcu() {
		return vlrIcmsAcu;
	}

	public void setVlrIcmsAcu(BigDecimal vlrIcmsAcu) {
		this.vlrIcmsAcu = vlrIcmsAcu;
	}

	public boolean isVLRICMSIECVisible() {
		return VLRICMSIECVisible;
	}

	public void setVLRICMSIECVisible(boolean vLRICMSIECVisible) {
		VLRICMSIECVisible = vLRICMSIECVisible;
	}

	public boolean isVLRICMSACUVisible() {
		return VLRICMSACUVisible;
	}

	public void setVLRICMSACUVisible(boolean vLRICMSACUVisible) {
		VLRICMSACUVisible = vLRICMSACUVisible;
	}
}
