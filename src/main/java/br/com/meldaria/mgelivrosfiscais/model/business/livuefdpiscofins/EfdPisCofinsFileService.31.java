package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF111Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF120Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;

public class EfdPisCofinsFileService {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

	private EfdPisConfinsBean fparams = null;
	private DynamicVO empSendoGerada = null;

	private EntityFacade entityFacade;
	private LivDEFD dmEFD = null;
	private BasDTSIService dmTSI = null;
	
	private boolean booGravouF010 = false;
	
	/**
	 * Holder for one process reference. Ids start at zero, while origin indicator, value and date
	 * start null.
	 */
	private class DadosProcesso {
		BigDecimal nunota = BigDecimal.ZERO;
		BigDecimal sequencia = BigDecimal.ZERO;
		BigDecimal nuProcesso = BigDecimal.ZERO;
		BigDecimal seqProcesso = BigDecimal.ZERO;
		BigDecimal codParceiro = BigDecimal.ZERO;
		BigDecimal codEmp = BigDecimal.ZERO;
		BigDecimal indOrigProcesso;
		String origem = "";
		String numProcesso = "";
		String chave = "";
		Timestamp dtOperacao;
		BigDecimal valor;
	}
	private enum TipoImposto { PIS, PISRET, COFINS, COFINSRET, INSS }
	

	/**
	 * Returns the number of F100 lines written, or 0 when the register is not selected or the
	 * company fails the PIS/COFINS check.
	 */
	private int gravaRegistroF100Estilo(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("F100")) {
			return 0;
		}
		
		ResultSet regF100Rs = null;

		ResultSet rsEmpresa = dmEFD.AbrequeEmpresa(codEmp);

		// Records are produced only when the company has both PIS and COFINS set to "S".
		if (rsEmpresa.next() && "S".equals(rsEmpresa.getString("TEMPIS")) && "S".equals(rsEmpresa.getString("TEMCOFINS"))) {

			int result = 0;

			regF100Rs = dmEFD.abreRegF100Estilo(codEmp, params.getDtInicial(), params.getDtFinal());

			try {
				while (regF100Rs.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					
					// Rows with a zero operation value are skipped and not counted.
					if (regF100Rs.getBigDecimal("VLR_OPER").compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}

					queMRegF100Bean regF100 = new queMRegF100Bean();

					regF100.setReg(regF100Rs.getString("REG"));

					regF100.setChave(regF100Rs.getString("COD_PART"));
					// Chave keeps the raw code, while the file field is left-padded to 9 digits:
					// "123" becomes "000000123".
					regF100.setCodPart(StringUtils.padl(regF100Rs.getString("COD_PART"), 9, '0'));

					regF100.setIndOrigCred(regF100Rs.getString("IND_ORIG_CRED"));
					regF100.setDescDocOper(regF100Rs.getString("DESC_DOC_OPER"));
					regF100.setIndOper(regF100Rs.getString("IND_OPER"));
					regF100.setDtOper(DATE_FORMAT.format(regF100Rs.getTimestamp("DT_OPER")));
					regF100.setVlOper(regF100Rs.getBigDecimal("VLR_OPER"));
					// Padded to two digits: "1" becomes "01".
					regF100.setCstPis(StringUtils.padl(regF100Rs.getString("CST_PIS"), 2, '0'));
					regF100.setVlBcPis(regF100Rs.getBigDecimal("BASEPIS"));
					regF100.setAliqPis(PersistenceHelper.formatBigDecimal(regF100Rs.getBigDecimal("ALIQ_PIS"), 4));
					regF100.setVlPis(regF100Rs.getBigDecimal("VLRPIS"));
					regF100.setCstCofins(regF100Rs.getString("CST_COFINS"));
					regF100.setVlBcCofins(regF100Rs.getBigDecimal("VL_BC_COFINS"));
					regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(regF100Rs.getBigDecimal("ALIQ_COFINS"), 4));
					regF100.setVlCofins(regF100Rs.getBigDecimal("VL_COFINS"));
					regF100.setNatBcCred(regF100Rs.getString("NAT_BC_CRED"));
					regF100.setCodItem(regF100Rs.getString("COD_ITEM"));
					regF100.setCodCta(regF100Rs.getString("COD_CTA"));
					regF100.setCodCcus(regF100Rs.getString("COD_CCUS"));

					dmEFD.guardarParceiro(regF100Rs.getBigDecimal("COD_PART"), codEmp);

					result++;

					// F010 is emitted just before the first line written for this company, so a
					// company whose rows are all skipped gets none.
					if (!booGravouF010) {
						geraRegistroF010(codEmp);
					}
					
					insereLinhaTxt(regF100, regF100.getReg());
				}
			} finally {
				dmEFD.closeRegF100(regF100Rs);
			}

			return result;

		} else {
			rsEmpresa.close();
			return 0;
		}
	}

	/**
	 * Maps revenue/expense flag and CST to IND_OPER. With the restriction flag set, flag 1 gives
	 * "1" for CST 1, 2, 3, 5 and "2" for 4, 6, 7, 8, 9, 79, 99, and any other flag gives "2" for
	 * CST 50 to 66. Every other combination returns null, e.g. flag 1 with CST 52. Without the
	 * restriction flag, CST 52 under flag 1 gives "0".
	 */
	private String calcularIndOper(int recDesp, int cst, EfdPisConfinsBean params) {
		if (params.isGerarF100ComRestricao()) {
			if (recDesp == 1) {
				if (Arrays.<Integer>asList(1, 2, 3, 5).contains(cst)) {
					return "1";
				} else if (Arrays.<Integer>asList(4, 6, 7, 8, 9, 79, 99).contains(cst)) {
					return "2";
				}
			} else {
				if (cst >= 50 && cst <= 66) {
					return "2";
				}
			}
		} else {
			if (recDesp == 1) {
				if (cst >= 50 && cst <= 66) {
					return "0";
				} else if (Arrays.<Integer>asList(1, 2, 3, 5).contains(cst)) {
					return "1";
				} else {
					return "2";
				}
			} else {
				return "0";
			}
		}
		return null;
	}

	/**
	 * For each process row of the note, one PIS and one COFINS F111 are attempted with value zero.
	 * The return counts the lines actually written.
	 */
	private int gravaRegistroF111PisCofinsDesp(queMRegF100Bean regF100, ResultSet rsF100_Primario, Timestamp dtOperacao)
			throws SQLException, Exception {

		ResultSet rs = null;
		int result = 0;

		try {
			// Processo Pis

			dmEFD.queRegF111_Notas.setNamedParameter("NUNOTA", rsF100_Primario.getBigDecimal("NUNOTA"));
			rs = dmEFD.queRegF111_Notas.executeQuery();

			while (rs.next()) {
				DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, rs, null);
				dadosProcPis.dtOperacao = dtOperacao;
				dadosProcPis.valor = BigDecimal.ZERO;

				// Processo Cofins
				DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, rs, null);
				dadosProcCofins.dtOperacao = dtOperacao;
				dadosProcCofins.valor = BigDecimal.ZERO;
				
				result += gravaRegistroF111(regF100.getTipoRegistro(), dadosProcPis) + gravaRegistroF111(regF100.getTipoRegistro(), dadosProcCofins);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}
	
	private int gravaRegistroF111(String tipoRegistro, DadosProcesso dadosProcesso) throws Exception {
		int result = 0;
		// With the register unselected, a non-positive process id or an empty process number,
		// nothing is written or logged.
		if (dmEFD.registroMarcado("F111") && dadosProcesso.nuProcesso.compareTo(BigDecimal.ZERO) > 0 && !org.apache.commons.lang.StringUtils.isEmpty(dadosProcesso.numProcesso)) {

			// Only origin 1 becomes an F111 line. Any other origin is logged through gravarErro
			// and counts 0.
			if (dadosProcesso.indOrigProcesso.intValue() == 1) {
				
				queMRegF111Bean f111 = new queMRegF111Bean();
				f111.setReg("F111");
				f111.setNumProc(dadosProcesso.numProcesso);
				f111.setIndProc(StringUtils.getNullAsEmpty(dadosProcesso.indOrigProcesso));
				
				dmEFD.guardarProcessoPorEmpresa(dadosProcesso.nuProcesso, dadosProcesso.seqProcesso, dadosProcesso.indOrigProcesso, dadosProcesso.codEmp);
				insereLinhaTxt(f111, f111.getReg());
				result = 1;

			} else {
				// DATA is left out when the date is null. VALOR is left out when the value is null
				// or its integer part is not positive, so 0.75 gives no VALOR part.
				String msg = (dadosProcesso.dtOperacao == null ? "" : " DATA: " + DATE_FORMAT.format(dadosProcesso.dtOperacao))
						            + (dadosProcesso.valor == null  || dadosProcesso.valor.intValue() <= 0 ? "" : (" VALOR: " + dadosProcesso.valor))
						            + " NUPROCESSO: " + dadosProcesso.nuProcesso + " Esse processo não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'.";
				
				gravarErro(fparams, dadosProcesso.nunota, dadosProcesso.sequencia, dadosProcesso.origem, "F111", dadosProcesso.codParceiro, msg);
			}
		}
		return result;
	}
	
	/**
	 * Returns the number of F120 lines written, or 0 when the register is not selected.
	 */
	private int gravaRegistroF120(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {

		if (!dmEFD.registroMarcado("F120")) {
			return 0;
		}

		int result = 0;
		queMRegF120Bean regF120;

		ResultSet regF120Rs = null;

		try {
			// Ordering by codemp descending puts a row for this company ahead of the generic
			// codemp 0 row, and only the first row is used.
			FinderWrapper finderTgfifePis = new FinderWrapper("AliquotaPisCofinsCssl", " grupoimp = ? AND nomeimp = 'PIS' AND entsai = 'E' AND (codemp = 0 OR codemp = ?) AND codparc = 0 AND codtipoper = 0 AND percvlr <> 'V'");
			finderTgfifePis.setOrderBy(" codemp DESC");

			String grupoImpPis = "";
			Collection<?> tgfifePis = null;

			FinderWrapper finderTgifeCofins = new FinderWrapper("AliquotaPisCofinsCssl", " nomeimp = 'COFINS' AND grupoimp = ? AND entsai = 'E' AND (codemp = 0 OR codemp = ?) AND codparc = 0 AND codtipoper = 0 AND percvlr <> 'V'");
			finderTgifeCofins.setOrderBy("codemp DESC");

			String grupoImpCofins = null;
			Collection<?> tgifeCofins = null;

			DynamicVO tgifePisVo = null, tgifeCofinsVo = null;

			regF120Rs = dmEFD.abreRegF120(codEmp, params.getDtInicial(), params.getDtFinal(), empSendoGerada.asString("TIPCTACTBEFD"));

			while (regF120Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				// Rows with a zero credit base are skipped and not counted.
				if (regF120Rs.getBigDecimal("BASECRED").compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}

				regF120 = new queMRegF120Bean();
				regF120.setReg("F120");

				// Nature "A" maps to "11" and anything else, null included, to "09".
				if ("A".equals(regF120Rs.getString("NATBCPISCOFINS"))) {
					regF120.setNatBcCred("11");
				} else {
					regF120.setNatBcCred("09");
				}

				regF120.setIdentBemImob(StringUtils.stringZero(regF120Rs.getString("IDENTIMOB"), 2));
				regF120.setIndOrigCred(dmTSI.getOrigemProduto(regF120Rs.getString("ORIGPROD"), StringUtils.formatTimestamp(params.getDtInicial(), "ddMMyyyy")));

				// Origin codes 1, 2, 6 and 7 collapse to "1", and every other code, null included,
				// to "0".
				if (Arrays.asList("1", "2", "6", "7").contains(regF120.getIndOrigCred())) {
					regF120.setIndOrigCred("1");
				} else {
					regF120.setIndOrigCred("0");
				}

				regF120.setIndUtilBemImob(StringUtils.getNullAsEmpty(regF120Rs.getString("UTILIMOB")));
				regF120.setVlOperDep(regF120Rs.getBigDecimal("VLRDEP"));
				// Portion outside the credit base: VLRDEP 1000 with BASECRED 800 gives 200.
				regF120.setParcOperNaoBcCred(regF120Rs.getBigDecimal("VLRDEP").subtract(regF120Rs.getBigDecimal("BASECRED")));

				// PIS
				if (tgfifePis == null || !org.apache.commons.lang.StringUtils.equals(grupoImpPis, regF120Rs.getString("GRUPOPIS"))) {
					grupoImpPis = regF120Rs.getString("GRUPOPIS");
					finderTgfifePis.setFinderArguments(new Object[] { grupoImpPis, codEmp });
					tgfifePis = entityFacade.findByDynamicFinderAsVO(finderTgfifePis);

					if (tgfifePis.iterator().hasNext()) {
						tgifePisVo = (DynamicVO) tgfifePis.iterator().next();
					}
				}

				BigDecimal cstPis = regF120Rs.getBigDecimal("CSTPIS");
				// CST and rate from the row take precedence. The lookup only fills nulls, and zero
				// is used when there is no lookup row.
				if (cstPis == null) {
					cstPis = tgifePisVo == null ? BigDecimal.ZERO : tgifePisVo.asBigDecimal("CST");
				}
				BigDecimal aliqPis = regF120Rs.getBigDecimal("ALIQPIS");
				if (aliqPis == null) {
					aliqPis = tgifePisVo != null ? tgifePisVo.asBigDecimal("ALIQ") : BigDecimal.ZERO;
				}

				regF120.setCstPis(StringUtils.stringZero(cstPis, 2));
				regF120.setVlBcPis(regF120Rs.getBigDecimal("BASECRED"));
				regF120.setAliqPis(aliqPis);
				regF120.setVlPis(BigDecimalUtil.getRounded(regF120.getVlBcPis().multiply(regF120.getAliqPis()).divide(BigDecimalUtil.CEM_VALUE), 2));

				// COFINS
				if (tgifeCofins == null || !org.apache.commons.lang.StringUtils.equals(grupoImpCofins, regF120Rs.getString("GRUPOCOFINS"))) {
					grupoImpCofins = regF120Rs.getString("GRUPOCOFINS");
					finderTgifeCofins.setFinderArguments(new Object[] { grupoImpCofins, codEmp });
					tgifeCofins = entityFacade.findByDynamicFinderAsVO(finderTgifeCofins);

					if (tgifeCofins.iterator().hasNext()) {
						tgifeCofinsVo = (DynamicVO) tgifeCofins.iterator().next();
					}
				}

				BigDecimal cstCofins = regF120Rs.getBigDecimal("CSTCOFINS");
				if (cstCofins == null) {
					cstCofins = tgifeCofinsVo == null ? BigDecimal.ZERO : tgifeCofinsVo.asBigDecimal("CST");
				}
				BigDecimal aliqCofins = regF120Rs.getBigDecimal("ALIQCOFINS");
				if (aliqCofins == null) {
					aliqCofins = tgifeCofinsVo == null ? BigDecimal.ZERO : tgifeCofinsVo.asBigDecimal("ALIQ");
				}

				regF120.setCstCofins(StringUtils.stringZero(cstCofins.toString(), 2));
				regF120.setVlBcCofins(regF120Rs.getBigDecimal("BASECRED"));
				regF120.setAliqCofins(aliqCofins);
				regF120.setVlCofins(BigDecimalUtil.getRounded(regF120.getVlBcCofins().multiply(regF120.getAliqCofins()).divide(BigDecimalUtil.CEM_VALUE), 2));

				regF120.setCodCta(StringUtils.trim(regF120Rs.getString("CTACTB")));
				// getLong returns 0 for SQL NULL, so both a null and a zero cost centre give an
				// empty field.
				regF120.setCodCcus(regF120Rs.getLong("CODCENCUS") != 0 ? Long.toString(regF120Rs.getLong("CODCENCUS")) : "");

				String strMensagem = String.format("NAT_BC_CRED: %s. IDENT_BEM_IMOB: %s. IND_ORIG_CRED: %s. IND_UTIL_BEM_IMOB: %s. CST_PIS: %s. CST_COFINS: %s.", regF120.getNatBcCred(), regF120.getIdentBemImob(), regF120.getIndOrigCred(), regF120.getIndUtilBemImob(), regF120.getCstPis(), regF120.getCstCofins());
				
				guardarContaContabil(regF120Rs.getString("CTACTB"), "F120", strMensagem);
				dmEFD.guardarCentroCusto(regF120Rs.getBigDecimal("CODCENCUS"));

				regF120.setDescBemImob("");
				
				if (!booGravouF010) {
					geraRegistroF010(codEmp);
				}
				
				insereLinhaTxt(regF120, regF120.getReg());

				result++;
			}
		} finally {
			// Close failures are swallowed so they do not replace an exception thrown by the loop.
			if (regF120Rs != null) {
				try {
					regF120Rs.close();
				} catch (Exception ignore) {
				}
			}
		}

		return result;
	}
}
