// Stands in for the ERP platform's class: the system parameters, read from the ParametroSistema entity (TSIPAR: the
// row of the key with CODUSU 0). A parameter's value is the column it fills: LOGICO ("S" is true) as Boolean, INTEIRO or NUMDEC as
// BigDecimal, TEXTO as String. A missing parameter is null.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;

public class MGECoreParameter {
	public static Object getParameter(String chave) throws Exception {
		FinderWrapper finder = new FinderWrapper("ParametroSistema", "this.CHAVE = ? AND this.CODUSU = 0");
		finder.setFinderArguments(new Object[] { chave });
		Collection<DynamicVO> rows = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		if (rows.isEmpty()) {
			return null;
		}
		DynamicVO par = rows.iterator().next();
		if (par.asString("LOGICO") != null) {
			return Boolean.valueOf("S".equals(par.asString("LOGICO")));
		}
		BigDecimal numero = par.asBigDecimal("INTEIRO") != null ? par.asBigDecimal("INTEIRO") : par.asBigDecimal("NUMDEC");
		return numero != null ? numero : par.asString("TEXTO");
	}

	public static boolean getParameterAsBoolean(String chave) throws Exception {
		Object value = getParameter(chave);
		return value instanceof Boolean ? (Boolean) value : "S".equals(value);
	}

	public static int getParameterAsInt(String chave) throws Exception {
		Object value = getParameter(chave);
		return value instanceof BigDecimal ? ((BigDecimal) value).intValue() : value == null ? 0 : Integer.parseInt(value.toString().trim());
	}

	public static String getParameterAsString(String chave) throws Exception {
		Object value = getParameter(chave);
		return value == null ? null : value.toString();
	}
}
