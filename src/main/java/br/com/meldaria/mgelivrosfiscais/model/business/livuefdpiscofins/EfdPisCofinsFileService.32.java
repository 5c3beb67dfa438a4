package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg1300Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg1700Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC190Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC380Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC490Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF600Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.StringFormatterUtility;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.EmpresaFinanceiroVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.mutable.MutableDouble;

public class EfdPisCofinsFileService {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	private static final SimpleDateFormat DATE_FORMAT_MMYYYY = new SimpleDateFormat("MMyyyy");
	private LivDEFD dmEFD = null;
	private NativeSql queAjusteSuvinilSql;
	private NativeSql queMPSuvinilSql;
	private NativeSql queParcF2Sql;
	private ResultSet rs_queReg0000 = null;
	private BufferedWriter writer;		
	private boolean booconfirmouDescontoGrandeCarga=false;
	private boolean booConsideraImpRetido = false;

	/**
	 * Codigos dos parceiros carregados em carregarParceirosF2
	 */
	private List<BigDecimal> lisParceiroF2 = new ArrayList<BigDecimal>();

	private int gravaRegistroF600(BigDecimal codEmp,EfdPisConfinsBean geracaoBean, ResultSet reg0110Rs) throws Exception {
		queMRegF600Bean regF600;
		if (dmEFD.registroMarcado("F600")) {
			dmEFD.queMRegF600.clear();
			dmEFD.queMRegF600Locate.clear();
			ResultSet regF600Rs = dmEFD.abreRegF600(codEmp , geracaoBean.getDtInicial(), geracaoBean.getDtFinal(), geracaoBean.getNuNota());
			try {
				while (regF600Rs.next()) {

					BackgroundProcess.getInstance().isCanceledProcess();
					// Rows with the same nature, retention date, revenue code and partner are
					// merged into one F600. Later rows only add to the PIS and COFINS retention
					// amounts, and every other field keeps the first row's value.
					String key = makeKeyRegistroF600(regF600Rs.getString("INDNATRET"), regF600Rs.getTimestamp("DTRETENCAO"),
							regF600Rs.getBigDecimal("CODREC"), regF600Rs.getBigDecimal("CODPARC"));
					regF600 = dmEFD.queMRegF600Locate.get(key);
					if (regF600 != null) {
						regF600.setVlRetPis(regF600.getVlRetPis().add(regF600Rs.getBigDecimal("RETPIS")));
						regF600.setVlRetCofins(regF600.getVlRetCofins().add(regF600Rs.getBigDecimal("RETCOFINS")));
					} else {
						regF600 = new queMRegF600Bean();
						regF600.setReg("F600");
						regF600.setChave(regF600Rs.getBigDecimal("CODPARC"));
						regF600.setIndNatRet(regF600Rs.getString("INDNATRET"));
						Timestamp date = regF600Rs.getTimestamp("DTRETENCAO");
						regF600.setDtRet(date != null ? DATE_FORMAT.format(date) : "");
						regF600.setVlBcRet(regF600Rs.getBigDecimal("BASE"));
						regF600.setVlRet(regF600Rs.getBigDecimal("RETPIS").add(regF600Rs.getBigDecimal("RETCOFINS")));
						regF600.setCodRec(regF600Rs.getString("CODREC"));


						// Reads CODINCTRIB from the current row of reg0110Rs, so the caller must
						// have that result set positioned on a row.
						if (reg0110Rs.getInt("CODINCTRIB")==1|| reg0110Rs.getInt("CODINCTRIB")==3){
							regF600.setIndNatRec("0");
						}else{
							regF600.setIndNatRec("1");
						}
							
						regF600.setCnpj(org.apache.commons.lang.StringUtils.defaultString(regF600Rs.getString("CGC_CPF")));
						regF600.setVlRetPis(regF600Rs.getBigDecimal("RETPIS"));
						regF600.setVlRetCofins(regF600Rs.getBigDecimal("RETCOFINS"));
						regF600.setIndDec("0");
						dmEFD.queMRegF600Locate.put(key, regF600);
						dmEFD.queMRegF600.add(regF600);
					}
				}

				// F600 amounts feed 1300 (PIS) and 1700 (COFINS), one entry per INDNATRET. These
				// maps are not cleared here, so amounts add to what they already hold. Balance =
				// apurado - deduzido - per - dcomp. For example, apurado 100 with deduzido 20,
				// plus a new 30, gives apurado 130 and balance 110.
				if (dmEFD.registroMarcado("1300") || dmEFD.registroMarcado("1700")) {
					String periodo = DATE_FORMAT_MMYYYY.format(geracaoBean.getDtInicial());
					// The F600 map is cleared at the start of this method, so only rows from this
					// call reach 1300/1700.
					for (String key : dmEFD.queMRegF600Locate.keySet()) {
						regF600 = dmEFD.queMRegF600Locate.get(key);
						if (dmEFD.registroMarcado("1300")) {
							queMReg1300Bean reg1300 = dmEFD.queMReg1300.get(regF600.getIndNatRet());
							if (reg1300 != null) {
								reg1300.setVlRetApu(reg1300.getVlRetApu().add(regF600.getVlRetPis()));
								reg1300.setSldRet(reg1300.getVlRetApu().subtract(reg1300.getVlRetDed())
										.subtract(reg1300.getVlRetPer()).subtract(reg1300.getVlRetDComp()));
							} else {
								reg1300 = new queMReg1300Bean();
								reg1300.setReg("1300");
								reg1300.setIndNatRet(regF600.getIndNatRet());
								reg1300.setPrRecRet(periodo);
								reg1300.setVlRetApu(regF600.getVlRetPis());
								reg1300.setVlRetDed(BigDecimal.ZERO);
								reg1300.setVlRetPer(BigDecimal.ZERO);
								reg1300.setVlRetDComp(BigDecimal.ZERO);
								reg1300.setSldRet(reg1300.getVlRetApu().subtract(reg1300.getVlRetDed())
										.subtract(reg1300.getVlRetPer()).subtract(reg1300.getVlRetDComp()));
								dmEFD.queMReg1300.put(regF600.getIndNatRet(), reg1300);
							}
						}
						if (dmEFD.registroMarcado("1700")) {
							queMReg1700Bean reg1700 = dmEFD.queMReg1700.get(regF600.getIndNatRet());
							if (reg1700 != null) {
								reg1700.setVlRetApu(reg1700.getVlRetApu().add(regF600.getVlRetCofins()));
								reg1700.setSldRet(reg1700.getVlRetApu().subtract(reg1700.getVlRetDed())
										.subtract(reg1700.getVlRetPer()).subtract(reg1700.getVlRetDComp()));
							} else {
								reg1700 = new queMReg1700Bean();
								reg1700.setReg("1700");
								reg1700.setIndNatRet(regF600.getIndNatRet());
								reg1700.setPrRecRet(periodo);
								reg1700.setVlRetApu(regF600.getVlRetCofins());
								reg1700.setVlRetDed(BigDecimal.ZERO);
								reg1700.setVlRetPer(BigDecimal.ZERO);
								reg1700.setVlRetDComp(BigDecimal.ZERO);
								reg1700.setSldRet(reg1700.getVlRetApu().subtract(reg1700.getVlRetDed())
										.subtract(reg1700.getVlRetPer()).subtract(reg1700.getVlRetDComp()));
								dmEFD.queMReg1700.put(regF600.getIndNatRet(), reg1700);
							}
						}
					}
				}
			} finally {
				dmEFD.closeRegF600(regF600Rs);
			}
			// Returns whatever geraRegistroF600 returns. The method returns 0 when F600 is not
			// marked.
			return geraRegistroF600();
		} else {
			return 0;
		}
	}

	private String makeKeyRegistroF600(String indNatRet, Timestamp dtRetencao, BigDecimal codRec,
			BigDecimal codParc) {
		// dtRetencao and codRec must not be null, because toString is called on them. A null
		// codParc becomes the text "null" in the key.
		return indNatRet + '#' + dtRetencao.toString() + '#' + codRec.toString() + '#' + codParc;
	}


	private boolean isInGroup(int value, int... args) throws Exception {

		for (int i = 0; i < args.length; i++) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (value == args[i]) {
				return true;
			}
		}

		return false;
	}


	private String makeKeyRegC181(String chave, StringBuilder strCSTPis, String strCFO,
			MutableDouble dobAliquotaPPis) {
		// The rate enters the key through double formatting. For example, "K_01_5102_1.65". Equal
		// rates with different representations produce different keys.
		return chave + "_" + strCSTPis.toString() + "_" + strCFO + "_" + dobAliquotaPPis.doubleValue();
	}

	private String makeKeyRegC185(String chave, StringBuilder strCSTCofins, String strCFO,
			MutableDouble dobAliquotaPCofins) {
		return chave + "_" + strCSTCofins.toString() + "_" + strCFO + "_" + dobAliquotaPCofins.doubleValue();
	}

	/**
	 * This is a linear search that returns the first match, or null. Every bean's codMod must be
	 * non-null.
	 */
	private queMRegC490Bean locateRegC490(String codMod) throws Exception {
		queMRegC490Bean result = null;
		for (queMRegC490Bean bean : dmEFD.queMRegC490) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (bean.getCodMod().equals(codMod)) {
				result = bean;
				break;
			}
		}
		return result;
	}


	private queMRegC190Bean locateRegC190(String strCodItem) throws Exception {
		queMRegC190Bean result = null;

		for (queMRegC190Bean bean : dmEFD.queMRegC190) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (bean.getCodItem().equals(strCodItem)) {
				result = bean;
				break;
			}
		}

		return result;
	}

	/**
	 * The codMod argument must be non-null. Beans with a null codMod simply do not match.
	 */
	private queMRegC380Bean locateRegC380ByCodMod(String codMod) throws Exception {
		queMRegC380Bean result = null;
		for (queMRegC380Bean bean : dmEFD.queMRegC380) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (codMod.equals(bean.getCodMod())) {
				result = bean;
				break;
			}
		}
		return result;
	}

	private String makeKeyRegC381_385(String codItem, StringBuilder strCSTPis, double dobAliquotaPPis) {
		// The key uses '#' separators, so codItem "P1", CST "01" and rate 1.65 give "P1#01#1.65".
		return codItem + '#' + strCSTPis.toString() + '#' + dobAliquotaPPis;
	}

	private void prepararVariaveis(ResultSet rsPai, ResultSet rsFilho, MutableDouble vlrTot, MutableDouble vlrDesc,
			MutableDouble vlrDescTot, MutableDouble vlrResiduoDesc, MutableDouble baseIcms, MutableDouble aliqIcms,
			MutableDouble vlrRepRed) throws Exception {
		prepararVariaveis(rsPai, rsFilho, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms, vlrRepRed,
				false);
	}

	/**
	 * Fills the MutableDouble arguments in place. Only vlrResiduoDesc is read as input, and it may
	 * be reset to zero.
	 */
	private void prepararVariaveis(ResultSet rsPai, ResultSet rsFilho, MutableDouble vlrTot, MutableDouble vlrDesc,
			MutableDouble vlrDescTot, MutableDouble vlrResiduoDesc, MutableDouble baseIcms, MutableDouble aliqIcms,
			MutableDouble vlrRepRed, boolean ehServico) throws Exception {

		// Desconto de grande carga confirmado
		if (booconfirmouDescontoGrandeCarga) {
			// A confirmed large-load discount adds interest to the total, folds VLRREPRED into the
			// discount and zeroes vlrRepRed.
			vlrTot.setValue(rsFilho.getBigDecimal("VLRTOT").add(rsFilho.getBigDecimal("VLRJUROS")));
			vlrDesc.setValue(rsFilho.getBigDecimal("VLRDESC").add(rsFilho.getBigDecimal("VLRREPRED")));
			vlrRepRed.setValue(0D);
		} else {
			// Uses rs_queReg0000, which must already be positioned before this is called.
			if (ComercialUtils.temValorLiquidoItemNfe(rsPai.getInt("CODMODDOC"), rs_queReg0000.getString("VLRLIQITEMNFE"), rs_queReg0000.getString("VLRLIQITEMNFCE"), rsPai.getString("VLRLIQITEMNFE")) ) {
				// A nonzero CODMOTDESONERAICMS keeps VLRREPRED separate instead of subtracting it
				// from the total.
				if (rsFilho.getDouble("CODMOTDESONERAICMS") != 0) {
					vlrTot.setValue(rsFilho.getBigDecimal("VLRTOT").subtract(rsFilho.getBigDecimal("VLRDESC")));
					vlrDesc.setValue(0D);
					vlrRepRed.setValue(rsFilho.getDouble("VLRREPRED"));
				} else {
					vlrTot.setValue(rsFilho.getBigDecimal("VLRTOT").subtract(rsFilho.getBigDecimal("VLRDESC"))
							.subtract(rsFilho.getBigDecimal("VLRREPRED")));
					vlrDesc.setValue(0D);
					vlrRepRed.setValue(0D);
				}
			} else {
				vlrTot.setValue(rsFilho.getDouble("VLRTOT"));
				vlrDesc.setValue(rsFilho.getDouble("VLRDESC"));
				vlrRepRed.setValue(rsFilho.getDouble("VLRREPRED"));
			}
		}

		// A negative discount beyond the tolerance moves into the total. For example, total 100
		// with discount -5 becomes total 105 with discount 0.
		if (vlrDesc.doubleValue() < -0.00001D) {
			vlrTot.add(Math.abs(vlrDesc.doubleValue()));
			vlrDesc.setValue(0D);
		}

		vlrDescTot.setValue(0D);
		double vlrDestTotPai = ehServico ? rsPai.getDouble("VLRDESCSERV") :rsPai.getDouble("VLRDESCTOT");
		// The item totals query is opened only when the header carries a discount.
		if (vlrDestTotPai > 0.00001D) {
			ResultSet rs_queTotItens = ehServico ? new ResultSetDecorator(dmEFD.queTotItensServico.executeQuery()) : dmEFD.abreQueTotItens();
			try {
				rs_queTotItens.next();
				if (rs_queTotItens.getDouble("VLRTOT") > 0) {
					// The header discount is split in proportion to item value and rounded to 2
					// places. For example, header discount 10, item 40 and items sum 200 give
					// 2.00.
					vlrDescTot.setValue(BigDecimalUtil
							.getRounded(BigDecimal.valueOf(vlrDestTotPai)
									.multiply(rsFilho.getBigDecimal("VLRTOT"))
									.divide(rs_queTotItens.getBigDecimal("VLRTOT"), BigDecimalUtil.MATH_CTX), 2)
							.doubleValue());
					// A pending residue is added only when the result stays positive, and then it
					// is consumed.
					if (vlrResiduoDesc.doubleValue() != 0D && vlrDescTot.doubleValue() + vlrResiduoDesc.doubleValue() > 0D) {
						vlrDescTot.setValue(vlrDescTot.doubleValue() + vlrResiduoDesc.doubleValue());
						vlrResiduoDesc.setValue(0D);
					}
				}
			} finally {
				dmEFD.closeQueTotItens(rs_queTotItens);
			}
		}

		// For CODTRIB 60 or 30, the ICMS base and rate are reported as zero.
		if (rsFilho.getInt("CODTRIB") != 60 && rsFilho.getInt("CODTRIB") != 30) {
			baseIcms.setValue(rsFilho.getDouble("BASEICMS_LIV"));
			aliqIcms.setValue(rsFilho.getDouble("ALIQICMS_LIV"));
		} else {
			baseIcms.setValue(0D);
			aliqIcms.setValue(0D);
		}

	}

	private void releaseStatements() {
		NativeSql.releaseResources(queAjusteSuvinilSql);
		NativeSql.releaseResources(queMPSuvinilSql);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	private EntityFacade entityFacade;

	/**
	 * Validates the given company first, then every other company whose CODEMPMATRIZEFD points to
	 * it, ordered by CODEMP. entityFacade must be set before this is called.
	 */
	private void validarRegimeApuracao(BigDecimal codEmpresa, Timestamp dataIni) throws Exception {
		dmEFD.ValidarTGFRGM(codEmpresa, dataIni);
		FinderWrapper finder = new FinderWrapper("EmpresaFinanceiro",
				"CODEMPMATRIZEFD = ? AND CODEMP <> ?");
		finder.setFinderArguments(new BigDecimal[] { codEmpresa, codEmpresa });
		finder.setOrderBy("CODEMP");
		Collection<?> filiaisVO = entityFacade.findByDynamicFinderAsVO(finder, EmpresaFinanceiroVO.class);
		for (Object vo : filiaisVO) {
			BackgroundProcess.getInstance().isCanceledProcess();
			dmEFD.ValidarTGFRGM(((EmpresaFinanceiroVO) vo).getCODEMP(), dataIni);
		}
	}

	/**
	 * Each bloco 0 line ends with CRLF.
	 */
	private void InsereLinhaBloco0(String strLinha) {
		try {
			writer.write(strLinha);
			writer.write("\r\n");
		} catch (Exception e) {
		}
	}

	/**
	 * tipoRegistro "0001" with 5 gives "|0001|5|". A leading '0' sends the line to the writer, and
	 * any other leading character sends it to LivDEFD.
	 */
	private void geraTotalizador(String tipoRegistro, int qtdRegistros){

		String StrLinha = String.format("|%s|%d|", tipoRegistro, qtdRegistros);

		if (tipoRegistro.charAt(0) == '0') {
			InsereLinhaBloco0(StrLinha);
		} else {
			dmEFD.InsereLinhaEFD(StrLinha);
		}
	}


	/**
	 *
	 * Insere uma linha de registro: bloco 0 no writer, demais blocos no LivDEFD
	 *
	 * @param obj
	 *            : Objeto do Registro
	 * @param reg
	 *            : Registro (o primeiro caractere indica o bloco)
	 */
	public void insereLinhaTxt(Object obj, String reg) throws Exception {

		// All properties are joined with "|", except CHAVE, so CHAVE (such as the partner code set
		// for F600) never reaches the file.
		String strLinha = PersistenceHelper.concatValuesOfProperties(obj, "|", new String[] { "CHAVE" });
		if ('0' == reg.charAt(0))
			InsereLinhaBloco0(strLinha);
		else
			dmEFD.InsereLinhaEFD(strLinha);

	}

	/**
	 * Appends to lisParceiroF2 without clearing it, so a second call adds the same codes again.
	 */
	private void carregarParceirosF2() throws Exception {
		ResultSet rsParcF2Sql = queParcF2Sql.executeQuery();
		try {
			while (rsParcF2Sql.next()) {
				lisParceiroF2.add(rsParcF2Sql.getBigDecimal("INTEIRO"));
			}
		} finally {
			rsParcF2Sql.close();
		}
	}


	/**
	 * The area code keeps the last 2 digits taken from the first 4 characters. The number part is
	 * left-padded with '0' and cut to its last 8 digits, so the result is always 10 characters.
	 */
	private String prepararTelefone(String telefone, int size) throws Exception {

		String ddd, primeiraParte, segundaParte, result;

		// ddd
		ddd = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 1, 4));
		ddd = StringUtils.padl(ddd, 4, '0');
		ddd = StringUtils.right(ddd, 2);

		primeiraParte = segundaParte = result = "";

		// Five digits are taken for the first part only when size is 13 and the phone is exactly
		// 13 characters long. Otherwise four are taken.
		if (size == 13) {
			if (size != telefone.length()) {
				primeiraParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 4));
				segundaParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 9, 4));
			} else {
				primeiraParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 5));
				segundaParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 10, 4));
			}
		} else {
			primeiraParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 4));
			segundaParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 9, 4));
		}

		result = primeiraParte + segundaParte;
		result = StringUtils.padl(result, 8, '0');
		result = StringUtils.right(result, 8);
		result = ddd + result;

		return result;
	}


	/**
	 * Each description is prefixed with ",", so a non-empty result starts with a comma. With no
	 * rows, the result is "".
	 */
	private String getDescRegF200box(BigDecimal codcc, BigDecimal codprod) throws Exception {

		String result = "";
		ResultSet regF200BoxRs = null;
		try {
			dmEFD.queRegF200Box.setNamedParameter("CODCC", codcc);
			dmEFD.queRegF200Box.setNamedParameter("CODPROD", codprod);
			regF200BoxRs = new ResultSetDecorator(dmEFD.queRegF200Box.executeQuery());
			while (regF200BoxRs.next()) {
				result = result + "," + regF200BoxRs.getString("DESCRICAO");
			}
		} finally {
			regF200BoxRs.close();
		}
		return result;
	}


	/**
	 * ISS is added whenever it is marked retained. INSS (when marked) and IRF are added only if
	 * booConsideraImpRetido is set, and null amounts count as zero. For example, 1000 + INSS 110 +
	 * IRF 15 + ISS 50 = 1175.
	 */
	private BigDecimal getC100VlrNota(ResultSet rs_queRegC100) throws Exception {
		BigDecimal result = rs_queRegC100.getBigDecimal("VLRNOTA");
		if (booConsideraImpRetido) {
			if ("S".equals(rs_queRegC100.getString("INSSRETIDO"))) {
				result = result.add(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRINSS")));
			}
			result = result.add(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRIRF")));
		}
		if ("S".equals(rs_queRegC100.getString("ISSRETIDO"))) {
			result = result.add(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRISS")));
		}
		return result;
	}

}
