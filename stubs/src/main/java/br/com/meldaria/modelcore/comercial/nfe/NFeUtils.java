// Stands in for the ERP platform's class: rules of the NF-e that the books reuse.
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;

public class NFeUtils {

	/**
	 * A company (Empresa) opts for the Simples Nacional when its SIMPLES flag is "S".
	 */
	public static boolean ehEmpresaOptantePeloSimples(DynamicVO empresaVO) {
		return empresaVO != null && "S".equals(empresaVO.asString("SIMPLES"));
	}
}
