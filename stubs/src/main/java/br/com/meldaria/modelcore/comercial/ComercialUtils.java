// Stands in for the ERP platform's class: rules of the sales/purchase module that the books reuse.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;

public class ComercialUtils {
	/**
	 * Freight paid by the sender (CIF_FOB "C").
	 */
	public static boolean isFreteCIF(String cifFob) {
		return "C".equals(cifFob);
	}

	/**
	 * Products of NCM chapter 30 (pharmaceuticals, CODGENERO 30) are never grouped on an NF-e.
	 */
	public static boolean isMedicamento(int codGenero) {
		return codGenero == 30;
	}

	/**
	 * Whether the note's items carry net values: the note's own setting when it has one, else the
	 * company's for its model (VLRLIQITEMNFE for model 55, VLRLIQITEMNFCE for 65); "S" is yes.
	 */
	public static boolean temValorLiquidoItemNfe(int codModDoc, String vlrLiqItemNfeEmp, String vlrLiqItemNfceEmp, String vlrLiqItemNfeNota) {
		if (vlrLiqItemNfeNota != null && !vlrLiqItemNfeNota.trim().isEmpty()) {
			return "S".equals(vlrLiqItemNfeNota);
		}
		return "S".equals(codModDoc == 65 ? vlrLiqItemNfceEmp : codModDoc == 55 ? vlrLiqItemNfeEmp : null);
	}

	/**
	 * The NF-e groups equal products into one item when its operation says so (AGRUPAPRODNFE "S"), except
	 * for an import with DI data typed on the items (DIGINFIMPORTA "S").
	 */
	public static boolean agruparProdutosNfe(String serieNota, String tipoImpKit, String agrupaProdNfe, String digInfImporta, String tipMov) {
		return "S".equals(agrupaProdNfe) && !"S".equals(digInfImporta);
	}

	/**
	 * SQL condition for an NF-e that is complete (authorized, STATUSNFE 'A'), to put in place of a
	 * query's marker.
	 */
	public static String getSqlNfeCompleto() {
		return " AND (CAB.STATUSNFE IS NULL OR CAB.STATUSNFE = 'A') ";
	}

	/**
	 * SQL condition for a CT-e that is complete (authorized, STATUSCTE 'A').
	 */
	public static String getSqlCteCompleto() {
		return " AND (CAB.STATUSCTE IS NULL OR CAB.STATUSCTE = 'A') ";
	}

	/**
	 * EFD payment indicator: "0" cash (SUBTIPOVENDA 1), "1" on credit; a note that moves no finance
	 * (ATUALFIN 0) or has no negotiation type is "2" from layout version versaoOutros on and "9" before.
	 */
	public static String getIndicadorPagamento(int atualFin, int codTipVenda, int versao, int versaoOutros, String subTipoVenda) {
		if (atualFin == 0 || codTipVenda == 0) {
			return versao >= versaoOutros ? "2" : "9";
		}
		return "1".equals(subTipoVenda) ? "0" : "1";
	}

	/**
	 * The latest version (DHALTER) of an operation type.
	 */
	public static DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?");
		finder.setFinderArguments(new Object[] { codTipOper });
		finder.setOrderBy("this.DHALTER DESC");
		Collection<DynamicVO> tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		if (tops.isEmpty()) {
			throw new Exception("Tipo de operação " + codTipOper + " não cadastrado.");
		}
		return tops.iterator().next();
	}

	/**
	 * The operation type used to print fiscal coupons (parameter com.top.impressao.cupomfiscal).
	 */
	public static DynamicVO getTopImpFiscal(BigDecimal codEmp) throws Exception {
		BigDecimal codTipOper = (BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal");
		if (codTipOper == null) {
			throw new Exception("TOP de impressão fiscal não informada para a empresa " + codEmp + ".");
		}
		return getTipoOperacao(codTipOper);
	}

	public static DynamicVO getCidadeInicioCTe(BigDecimal nuNota, EntityFacade facade) throws Exception {
		return getCidadeInicioCTe(nuNota, facade, false);
	}

	/**
	 * The city (Cidade) where the CT-e's transport starts (CODCIDINICTE of the note); null when it has
	 * none, unless exigeCidade asks for an error.
	 */
	public static DynamicVO getCidadeInicioCTe(BigDecimal nuNota, EntityFacade facade, boolean exigeCidade) throws Exception {
		return cidadeCTe(nuNota, facade, "CODCIDINICTE", exigeCidade);
	}

	/**
	 * The city where the CT-e's transport ends (CODCIDFIMCTE of the note).
	 */
	public static DynamicVO getCidadeFimCTe(BigDecimal nuNota, EntityFacade facade, boolean exigeCidade) throws Exception {
		return cidadeCTe(nuNota, facade, "CODCIDFIMCTE", exigeCidade);
	}

	private static DynamicVO cidadeCTe(BigDecimal nuNota, EntityFacade facade, String coluna, boolean exigeCidade) throws Exception {
		DynamicVO nota = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		BigDecimal codCid = nota.asBigDecimal(coluna);
		if (codCid == null || codCid.signum() == 0) {
			if (exigeCidade) {
				throw new Exception("CT-e de número único " + nuNota + " sem cidade informada (" + coluna + ").");
			}
			return null;
		}
		return (DynamicVO) facade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
	}
}
