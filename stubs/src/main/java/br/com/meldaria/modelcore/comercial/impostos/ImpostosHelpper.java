// Stands in for the ERP platform's class: the tax helper over one loaded note (header CabecalhoNota, items
// ItemNota). ICMS rates come from the AliquotaICMS entity (TGFICM): one row per origin and destination state
// code (UFORIG, UFDEST) and product restriction (CODRESTRICAO, 0 for all products), holding ALIQUOTA,
// ALIQ_SUBST_TRIB, MARGEM_LUCRO, CODTRIB and IDALIQ.
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;

public class ImpostosHelpper {
	private static final BigDecimal CEM = BigDecimal.valueOf(100);

	private DynamicVO nota;
	private InfoAliquota infoAliquota;

	/**
	 * What abreAliquota looks the ICMS rate up for.
	 */
	public static class ContextoAliquotaICMS {
		private BigDecimal codEmp;
		private BigDecimal codParc;
		private BigDecimal codProd;

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}
	}

	/**
	 * The ICMS rate row abreAliquota found.
	 */
	public static class InfoAliquota {
		public BigDecimal idAliq;
		public BigDecimal codigoTributacao;
		public BigDecimal margemLucro;
		public BigDecimal aliquota;
		public BigDecimal aliquotaST;
	}

	public void carregarNota(BigDecimal nuNota) throws Exception {
		carregarNota((DynamicVO) facade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota));
	}

	public void carregarNota(DynamicVO notaVO) {
		this.nota = notaVO;
	}

	/**
	 * The CFOP of the loaded note: that of its first item (by SEQUENCIA) with one, or 0.
	 */
	public int getCFONota() throws Exception {
		for (DynamicVO item : itens(nota.asBigDecimal("NUNOTA"))) {
			if (item.asInt("CODCFO") != 0) {
				return item.asInt("CODCFO");
			}
		}
		return 0;
	}

	/**
	 * The item's CFOP, or the note's when the item has none.
	 */
	public int getCFOItem(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		DynamicVO item = (DynamicVO) facade().findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequencia });
		if (item.asInt("CODCFO") != 0) {
			return item.asInt("CODCFO");
		}
		carregarNota(nuNota);
		return getCFONota();
	}

	/**
	 * Share of the services' value left after the note's service discount: BASEISS / (BASEISS +
	 * VLRDESCSERV), to 9 places; 1 when there is no base.
	 */
	public BigDecimal getIndiceDescontoServicos() {
		BigDecimal base = nota.asBigDecimalOrZero("BASEISS");
		BigDecimal bruto = base.add(nota.asBigDecimalOrZero("VLRDESCSERV"));
		return bruto.signum() == 0 ? BigDecimal.ONE : base.divide(bruto, 9, RoundingMode.HALF_UP);
	}

	/**
	 * Recomputes the ISS of each item with an ISS base (VLRISS = BASEISS * ALIQISS / 100) and puts
	 * the sums of base and value on the note header.
	 */
	public void calcularISS(BigDecimal nuNota) throws Exception {
		BigDecimal baseNota = BigDecimal.ZERO;
		BigDecimal vlrNota = BigDecimal.ZERO;
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?");
		finder.setFinderArguments(new Object[] { nuNota });
		for (Object o : facade().findByDynamicFinder(finder)) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) o;
			DynamicVO item = (DynamicVO) itemEntity.getValueObject();
			BigDecimal base = item.asBigDecimalOrZero("BASEISS");
			if (base.signum() != 0) {
				BigDecimal vlr = base.multiply(item.asBigDecimalOrZero("ALIQISS")).divide(CEM, 2, RoundingMode.HALF_UP);
				item.setProperty("VLRISS", vlr);
				itemEntity.setValueObject((EntityVO) item);
				baseNota = baseNota.add(base);
				vlrNota = vlrNota.add(vlr);
			}
		}
		PersistentLocalEntity cabEntity = facade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		CabecalhoNotaVO cab = (CabecalhoNotaVO) ((DynamicVO) cabEntity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
		cab.setBASEISS(baseNota);
		cab.setVLRISS(vlrNota);
		cabEntity.setValueObject((EntityVO) cab);
	}

	/**
	 * Looks up the ICMS rate from the company's state to the partner's, for the product or else for
	 * all products. False when there is none.
	 */
	public boolean abreAliquota(ContextoAliquotaICMS ctx) throws Exception {
		FinderWrapper finder = new FinderWrapper("AliquotaICMS", "this.UFORIG = ? AND this.UFDEST = ? AND this.CODRESTRICAO IN (?, 0)");
		finder.setFinderArguments(new Object[] { ufDe("Empresa", ctx.codEmp), ufDe("Parceiro", ctx.codParc), ctx.codProd });
		finder.setOrderBy("this.CODRESTRICAO DESC");
		Collection<DynamicVO> rows = facade().findByDynamicFinderAsVO(finder);
		if (rows.isEmpty()) {
			infoAliquota = null;
			return false;
		}
		DynamicVO row = rows.iterator().next();
		infoAliquota = new InfoAliquota();
		infoAliquota.idAliq = row.asBigDecimal("IDALIQ");
		infoAliquota.codigoTributacao = row.asBigDecimal("CODTRIB");
		infoAliquota.margemLucro = row.asBigDecimal("MARGEM_LUCRO");
		infoAliquota.aliquota = row.asBigDecimal("ALIQUOTA");
		infoAliquota.aliquotaST = row.asBigDecimal("ALIQ_SUBST_TRIB");
		return true;
	}

	public InfoAliquota getInfoAliquota() {
		return infoAliquota;
	}

	/**
	 * Difference of ICMS rates for an entry from another state when its operation calculates it
	 * (calcDifICMS "S"): the company state's internal rate less the entry's rate, applied to the ICMS
	 * base (or to the accounting value plus IPI under method "C"). Leaves the data as it is otherwise.
	 */
	public void calculaDiferencialAliqICMS(DadosCalculoDifICMS dados) throws Exception {
		if (!"S".equals(dados.getCalcDifICMS()) || dados.getUfOrigem() == null || dados.getUfOrigem().equals(dados.getUfDestino())) {
			return;
		}
		FinderWrapper finder = new FinderWrapper("AliquotaICMS", "this.UFORIG = ? AND this.UFDEST = ? AND this.CODRESTRICAO = 0");
		finder.setFinderArguments(new Object[] { dados.getUfEmp(), dados.getUfEmp() });
		Collection<DynamicVO> rows = facade().findByDynamicFinderAsVO(finder);
		if (rows.isEmpty()) {
			return;
		}
		BigDecimal aliqInterna = rows.iterator().next().asBigDecimalOrZero("ALIQUOTA");
		BigDecimal diferenca = aliqInterna.subtract(zero(dados.getAliqICMS()));
		if (diferenca.signum() <= 0) {
			return;
		}
		BigDecimal base = "C".equals(dados.getMetodoDeCalculo()) ? zero(dados.getVlrContabil()).add(zero(dados.getVlrIPI())) : zero(dados.getBaseICMS());
		dados.setAliqDiferenca(diferenca);
		dados.setVlrDifICMS(base.multiply(diferenca).divide(CEM, 2, RoundingMode.HALF_UP));
	}

	/**
	 * The ICMS classification that rules the operation: the operation type's CLASSIFICMS when it sets
	 * one, else the partner's.
	 */
	public static String getClassifICMSEmp(BigDecimal codEmp, DynamicVO topVO, DynamicVO parcVO) {
		String top = topVO == null ? null : topVO.asString("CLASSIFICMS");
		return top != null && !top.trim().isEmpty() ? top : parcVO == null ? null : parcVO.asString("CLASSIFICMS");
	}

	/**
	 * For the restitution of ST: the ST paid outside the note is used when the company's setting asks
	 * for it ("S"), the note carries its base, rate and value, and the note itself has no ST.
	 */
	public static boolean usarSTExtraNotaNaRestituicaoDeST(String usaStExtNotaRestSt, BigDecimal baseExtraNota, BigDecimal aliqExtraNota,
			BigDecimal vlrExtraNota, BigDecimal vlrSubst) {
		return "S".equals(usaStExtNotaRestSt) && zero(baseExtraNota).signum() > 0 && zero(aliqExtraNota).signum() > 0
				&& zero(vlrExtraNota).signum() > 0 && zero(vlrSubst).signum() == 0;
	}

	private static BigDecimal zero(BigDecimal v) {
		return v == null ? BigDecimal.ZERO : v;
	}

	private static EntityFacade facade() {
		return EntityFacadeFactory.getDWFFacade();
	}

	private static Collection<DynamicVO> itens(BigDecimal nuNota) throws Exception {
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?");
		finder.setFinderArguments(new Object[] { nuNota });
		finder.setOrderBy("this.SEQUENCIA");
		return facade().findByDynamicFinderAsVO(finder);
	}

	/**
	 * The state code (TSICID.UF) of the city of a company or partner.
	 */
	private static BigDecimal ufDe(String entidade, BigDecimal codigo) throws Exception {
		DynamicVO vo = (DynamicVO) facade().findEntityByPrimaryKeyAsVO(entidade, codigo);
		return ((DynamicVO) facade().findEntityByPrimaryKeyAsVO("Cidade", vo.asBigDecimal("CODCID"))).asBigDecimal("UF");
	}
}
