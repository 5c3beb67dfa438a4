package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC110Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC170Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

@SuppressWarnings("unused")
public class EfdPisCofinsFileService {
	
	private LivDEFD dmEFD = null;
	private EstdNum dmNumeracao = null;
	
	private BasDTSIService dmTSI = null;
	private NativeSql queObsNota;

	private Map<BigDecimal, BigDecimal> topImpFiscalPorEmpresa;
	
	private int qtdRegC110;
	private int qtdRegC111;
	private int qtdRegC120;
	private int qtdRegC170;
	private int qtdRegC175;
	
	/**
	 * Returns an empty string when the note has no row; the result set is closed on both paths.
	 */
	private String getTGFCAB(BigDecimal nuNota) throws Exception{

		queObsNota.setNamedParameter("NUNOTA", nuNota);
		final ResultSet rsObsNota = queObsNota.executeQuery();
		try{
			if(rsObsNota.next())
				return rsObsNota.getString("OBSERVACAO");
			else
				return "";
		}finally{
			rsObsNota.close();
		}
	}
	
	/**
	 * Writes each C100 line followed by its C110, C111, C120, C170 and C175 children, in that
	 * order. Only C100 lines are counted in the result; child counts add up in the fields across
	 * all C100s.
	 */
	private int GeraRegistroC100() throws Exception {
		int result = 0;
		
		for (queMRegC100Bean bean : dmEFD.queMRegC100) {
			// Cancellation is checked before every line is written.
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTxt(bean, bean.getREG());
			result++;
			qtdRegC110 = qtdRegC110 + this.GeraRegistroC110();
			qtdRegC111 = qtdRegC111 
					+ geraRegistroComum("C111", dmEFD.queMRegC111);
			qtdRegC120 = qtdRegC120 
					+ geraRegistroComum("C120", dmEFD.queMRegC120);
			qtdRegC170 = qtdRegC170 + this.GeraRegistroC170();
			
			qtdRegC175 = qtdRegC175
					+ geraRegistroComum("C175", dmEFD.cliMRegC175);
		}

		return result;
	}
	
	private int GeraRegistroC170() throws Exception {
		int result = 0;

		for (queMRegC170Bean bean : dmEFD.queMRegC170) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTxt(bean, bean.getREG());
			result++;
		}
		return result;
	}
	
	private int GeraRegistroC110() throws Exception {
		int result = 0;

		for (queMRegC110Bean bean : dmEFD.queMRegC110.values()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTxt(bean, bean.getREG());
			result++;
		}
		return result;
	}	

	/**
	 * Returns the CSOSN padded to three digits (5 -> "005") or the product origin followed by the
	 * tax code padded to two digits (origin "0", code 40 -> "040").
	 */
	private String getCodCST(String indOper, String indEmit, String origProd, BigDecimal codParc, BigDecimal codTrib, BigDecimal CSOSN, String dtNeg, BigDecimal codEmp) throws Exception {
		
		String result = "";
		Boolean booCSOSN = false;

		dmEFD.queDadosParceiro.setNamedParameter("CODPARC", codParc);
		ResultSet dadosParceiroRs = new ResultSetDecorator(dmEFD.queDadosParceiro.executeQuery());
		try {
			dadosParceiroRs.next();
			// For operation "0", the CSOSN is used only when it is nonzero and either the company
			// is in the Simples Nacional (own issue or a Simples partner) or a Simples partner
			// issued it.
			if ("0".equals(indOper)) {
				if (dmNumeracao.ehEmpresaDoSimplesNacional(codEmp)) {
					if (CSOSN.compareTo(BigDecimal.ZERO) != 0 && 
						("0".equals(indEmit) || "S".equals(dadosParceiroRs.getString("SIMPLES"))))
						booCSOSN = true;
				} else {
					if ("1".equals(indEmit) && "S".equals(dadosParceiroRs.getString("SIMPLES")) && (CSOSN.compareTo(BigDecimal.ZERO) != 0)) {
						booCSOSN = true;
					}
				}	
			} else {
				// Any other operation uses the CSOSN whenever it is nonzero.
				booCSOSN = CSOSN.compareTo(BigDecimal.ZERO) != 0;
			}

			if (booCSOSN) {
				result = StringUtils.padl(CSOSN, 3, '0');
			} else {
				result = dmTSI.getOrigemProduto(origProd, dtNeg) + StringUtils.padl(codTrib, 2, '0'); 
			}
		} finally {
			dadosParceiroRs.close();
		}
		return result;
	}
	

	// Cached per company; -1 when the lookup fails
	private BigDecimal getTopImpFiscal(BigDecimal codEmp) {
		if(topImpFiscalPorEmpresa.containsKey(codEmp)){
			return topImpFiscalPorEmpresa.get(codEmp);
		}
		
		BigDecimal topImpFiscal = null;
		try {
			topImpFiscal = ComercialUtils.getTopImpFiscal(codEmp).asBigDecimalOrZero("CODTIPOPER");
		}catch(Exception e) {
			// This fallback is cached too, so a failed company is not looked up again.
			topImpFiscal = BigDecimal.valueOf(-1l);
		}
		topImpFiscalPorEmpresa.put(codEmp, topImpFiscal);
		
		return topImpFiscal;
	}
}
