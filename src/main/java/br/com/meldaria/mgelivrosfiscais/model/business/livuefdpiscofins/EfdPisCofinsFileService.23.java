package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC405Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queItensECFBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC381Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC385Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC400Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;

public class EfdPisCofinsFileService {
	/**
	 * Dates are written as eight digits, day then month then year, with no separators.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	private DynamicVO empSendoGerada = null;
	private LivDEFD dmEFD = null;
	private BigDecimal fEmpresaUnificada;
	/**
	 * This list is never cleared in the code shown, so a machine and date seen once stay flagged
	 * for every later C405 built by this instance.
	 */
	private List<String> lisC405 = new ArrayList<>();

	/**
	 * Numeric fields default to zero and text fields to empty; indOrigProcesso, dtOperacao and
	 * valor stay null unless set.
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

	/**
	 * Builds C380 and accumulates C381/C385. Rows with origin "C" only get a cancelled value;
	 * other rows update C380 once per item of the note.
	 */
	private int gravaRegistroC380(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {

		MutableDouble curVlrTot = new MutableDouble(0d);
		MutableDouble curVlrCancelada = new MutableDouble(0d);
		MutableDouble curVlrDesc = new MutableDouble(0d);
		MutableDouble vlrDescTot = new MutableDouble(0d);
		MutableDouble baseICMS = new MutableDouble(0d);
		MutableDouble aliqICMS = new MutableDouble(0d);
		MutableDouble vlrRepRed = new MutableDouble(0d);
		MutableDouble vlrResiduoDesc = new MutableDouble(0d);

		if (!dmEFD.registroMarcado("C380"))
			return 0;

		int result = 0;

		// The lists are emptied first so that a repeated run does not add duplicate records.
		dmEFD.queMRegC380.clear();
		dmEFD.queMRegC381.clear();
		dmEFD.queMRegC385.clear();
		ResultSet queRegC380 = dmEFD.abreRegC380(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
		ResultSet queItensNota = null;

		try {
			while (queRegC380.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				BigDecimal numNotaAux = queRegC380.getBigDecimal("NUMNOTA");

				if ("C".equals(queRegC380.getString("ORIGEM"))) {
					curVlrTot.setValue(0);
					// The note number is looked up as its absolute value, so a negative NUNOTA
					// finds the same note as its positive form.
					curVlrCancelada.setValue(dmEFD.buscaValorNotaCancelada(queRegC380.getBigDecimal("NUNOTA").abs()));
					result += atualizarC380(numNotaAux, BigDecimal.valueOf(curVlrTot.doubleValue()), BigDecimal.valueOf(curVlrCancelada.doubleValue()), params.getDtInicial(), params.getDtFinal(), queRegC380);
				} else {
					curVlrCancelada.setValue(0);
					dmEFD.setParamsQueTotItens(queRegC380.getBigDecimal("NUNOTA"), "02", queRegC380.getString("SERIENOTA"), queRegC380.getString("TIPOIMPKIT"));

					queItensNota = dmEFD.SelecionaItensNota(queRegC380.getBigDecimal("NUNOTA"), queRegC380.getString("ENTSAI"), //
							empSendoGerada.asString("TIPCTACTBEFD"), "C381", true);

					// A note with no items logs an error and leaves the whole method, so the C380
					// rows after it are not read.
					if (!queItensNota.next()) {
						gravarErro(params, queRegC380.getBigDecimal("NUNOTA"), BigDecimal.ZERO, queRegC380.getString("ORIGEM"), "C380", "Linha encontrada na TGFLIV e não existe na TGFITE");
						return 0;
					}

					// Stepping back from the first row puts the cursor before it, so the residue
					// calculation sees every item. This needs a scrollable ResultSet.
					queItensNota.previous(); // volta ao inicio para o calculo do residuo do desconto
					vlrResiduoDesc.setValue(calcularResiduoDesconto(queItensNota, queRegC380.getBigDecimal("VLRDESCTOT")));
					// The residue pass consumed the rows; without this reset the loop below would
					// start after them and skip items.
					queItensNota.beforeFirst(); // para ficar como a consulta original

					while (queItensNota.next()) {

						BackgroundProcess.getInstance().isCanceledProcess();

						// The accumulators are updated in place, so their values carry over from
						// one item to the next.
						prepararVariaveis(queRegC380, queItensNota, curVlrTot, curVlrDesc, vlrDescTot, vlrResiduoDesc, baseICMS, aliqICMS, vlrRepRed);

						// Truncation, not rounding: 10.239 becomes 10.23.
						result += atualizarC380(numNotaAux, BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrTot.doubleValue()), 2), //
								BigDecimal.valueOf(curVlrCancelada.doubleValue()), params.getDtInicial(), params.getDtFinal(), queRegC380);

						gravaRegistroC381C385(queRegC380, queItensNota, BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrTot.doubleValue()), 2), //
								BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrDesc.doubleValue()), 2), vlrDescTot.doubleValue(), codEstabelecimento, params);
					}
				}
			}
			return 0;
		} finally {
			dmEFD.closeRegC380(queRegC380);
			PersistenceHelper.closeResultSet(queItensNota);
		}
	}

	// Registro C381
	// Registro C385
	private void gravaRegistroC381C385(ResultSet queRegC380, ResultSet queItensNota, BigDecimal curVlrTot, BigDecimal curVlrDesc, //
			double vlrDescTot, BigDecimal fEstabelecimento, EfdPisConfinsBean params) throws SQLException, Exception {

		StringBuilder strCSTPis = new StringBuilder();
		MutableDouble dobValorPis = new MutableDouble(0d);
		MutableDouble dobBasePis = new MutableDouble(0d);
		MutableDouble dobAliquotaPPis = new MutableDouble(0d);
		MutableDouble dobAliquotaVPis = new MutableDouble(0d);
		StringBuilder strCSTCofins = new StringBuilder();
		MutableDouble dobValorCofins = new MutableDouble(0d);
		MutableDouble dobBaseCofins = new MutableDouble(0d);
		MutableDouble dobAliquotaPCofins = new MutableDouble(0d);
		MutableDouble dobAliquotaVCofins = new MutableDouble(0d);

		dmEFD.getValoresPisCofins( //
				queRegC380.getBigDecimal("NUNOTA"), queItensNota.getBigDecimal("SEQUENCIA"), queRegC380.getString("ENTSAI"), queRegC380.getString("TIPMOV"), // (param)
				strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, // (output)
				strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", // (output)
				BigDecimal.ZERO);

		queMRegC381Bean beanC381 = null;

		String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", queRegC380.getBigDecimal("NUNota"), queItensNota.getBigDecimal("SEQUENCIA"), queRegC380.getString("ORIGEM"));

		// C381: PIS
		if (dmEFD.registroMarcado("C381")) {
			// Items with the same product, CST and percentage rate merge into one C381, whose
			// item, base and tax values are summed.
			String key = makeKeyRegC381_385(queItensNota.getString("CODPROD"), strCSTPis, dobAliquotaPPis.doubleValue());
			beanC381 = dmEFD.queMRegC381Locate.get(key); // update to soma

			if (beanC381 != null) {
				beanC381.setVlItem(beanC381.getVlItem().add(curVlrTot));
				beanC381.setVlBcPis(beanC381.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
				beanC381.setVlpis(beanC381.getVlpis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
			} else {
				beanC381 = new queMRegC381Bean();
				beanC381.setReg("C381");
				beanC381.setCstPis(strCSTPis.toString());

				beanC381.setCodItem(queItensNota.getString("CODPROD"));
				dmEFD.guardarProduto(queItensNota.getBigDecimal("CODPROD"), beanC381.getCodItem(), fEmpresaUnificada);

				beanC381.setVlItem(curVlrTot);
				beanC381.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				// The rate is formatted with four decimals only when the record is created; merged
				// items never change it.
				beanC381.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
				beanC381.setQuantbcpis("");
				beanC381.setAliqpisquant("");
				beanC381.setVlpis(BigDecimal.valueOf(dobValorPis.doubleValue()));
				beanC381.setChave(queRegC380.getBigDecimal("NUNOTA"));
				beanC381.setCodcta(StringUtils.trim(queItensNota.getString("CTACTB")));
				guardarContaContabil(queItensNota.getString("CTACTB"), "C381", strMensagem);
				// Only the first newly created record of an item gets the message; the C385 branch
				// below then receives an empty one.
				strMensagem = "";
				dmEFD.queMRegC381Locate.put(key, beanC381);
				dmEFD.queMRegC381.add(beanC381);
			}

			// Gera o registro M410 para cada item da nota (C381), indiferente do código PIS.
			gravaRegistroM410(strCSTPis.toString(), queRegC380.getString("ORIGEM"), //
					queRegC380.getBigDecimal("NUNOTA"), queItensNota.getBigDecimal("SEQUENCIA"), //
					queItensNota.getBigDecimal("CODPROD"), queItensNota.getBigDecimal("CODTIPOPER"), //
					queItensNota.getBigDecimal("NATEFDCONTM410M810"), queItensNota.getBigDecimal("NATEFDCONTM410M810_TOP"), //
					curVlrTot, params);
		}

		// C385: COFINS
		if (dmEFD.registroMarcado("C385")) {
			// Same merging rule as C381, keyed on the COFINS CST and rate.
			String key = makeKeyRegC381_385(queItensNota.getString("CODPROD"), strCSTCofins, dobAliquotaPCofins.doubleValue());
			queMRegC385Bean bean = dmEFD.queMRegC385Locate.get(key);

			if (bean != null) {

				bean.setVlItem(bean.getVlItem().add(curVlrTot));
				bean.setVlBcCofins(bean.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
				bean.setVlCofins(bean.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));

			} else {

				bean = new queMRegC385Bean();
				bean.setReg("C385");

				bean.setCstCofins(strCSTCofins.toString());
				bean.setCodItem(queItensNota.getString("CODPROD"));

				dmEFD.guardarProduto(queItensNota.getBigDecimal("CODPROD"), bean.getCodItem(), fEmpresaUnificada);

				bean.setVlItem(curVlrTot);
				bean.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				bean.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
				bean.setQuantBcCofins("");
				bean.setAliqCofinsQuant("");
				bean.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
				bean.setCodCta(StringUtils.trim(queItensNota.getString("CTACTB")));

				strMensagem = "".equals(strMensagem) ? "" : strMensagem;
				guardarContaContabil(queItensNota.getString("CTACTB"), "C385", strMensagem);
				bean.setChave(queRegC380.getBigDecimal("NUNOTA"));

				dmEFD.queMRegC385Locate.put(key, bean);
				dmEFD.queMRegC385.add(bean);
			}

			// Gera o registro M810 para cada item da nota (C385), indiferente do código COFINS.
			gravaRegistroM810(strCSTCofins.toString(), queRegC380.getString("ORIGEM"), //
					queRegC380.getBigDecimal("NUNOTA"), queItensNota.getBigDecimal("SEQUENCIA"), //
					queItensNota.getBigDecimal("CODPROD"), queItensNota.getBigDecimal("CODTIPOPER"), //
					queItensNota.getBigDecimal("NATEFDCONTM410M810"), queItensNota.getBigDecimal("NATEFDCONTM410M810_TOP"), //
					curVlrTot, params);
		}
	}

	// Registro C400
	private int gravaRegistroC400(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {

		if (!dmEFD.registroMarcado("C400"))
			return 0;

		// C400/C405 state and the C481/C485 lookup maps are reset before the ECF rows are read.
		dmEFD.queMRegC400.clear();
		dmEFD.cliRegC405.clear();
		dmEFD.cliRegC481Locate.clear();
		dmEFD.cliRegC485Locate.clear();
		ResultSet queECF = dmEFD.abreECF(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota());

		BigDecimal codMaqAnt = BigDecimal.ZERO;
		// priVez forces a C400 for the first row even if its CODMAQ equals the starting zero.
		boolean priVez = true;
		int result = 0;

		try {
			while (queECF.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (dmEFD.registroMarcado("C400")) {
					List<queItensECFBean> list_queItensECF = dmEFD.selecionaItensECF(queECF, empSendoGerada.asString("TIPCTACTBEFD"), "C481");
					try {
						// An ECF row without items gets no C400, C405 or item records.
						if (list_queItensECF.size() <= 0) {
							continue;
						}

						queItensECFBean bean_queItensECF = list_queItensECF.get(0);
						// A new C400 is opened only when CODMAQ differs from the previous row. If
						// the rows are not grouped by machine, a machine gets several C400
						// records.
						if (priVez || queECF.getBigDecimal("CODMAQ").compareTo(codMaqAnt) != 0) {
							priVez = false;
							codMaqAnt = queECF.getBigDecimal("CODMAQ");

							queMRegC400Bean regC400Bean = new queMRegC400Bean();
							regC400Bean.setCODMAQVisible(false);
							regC400Bean.setReg("C400");
							regC400Bean.setCodMod(queECF.getString("MODDOC"));
							regC400Bean.setEcfMod(queECF.getString("MODELO"));
							regC400Bean.setEcfFab(queECF.getString("NROSERIE"));
							regC400Bean.setEcfCx(bean_queItensECF.getNROCAIXA());
							regC400Bean.setChave(queECF.getBigDecimal("CODMAQ"));
							dmEFD.queMRegC400.add(regC400Bean);

							result++;
						}

						CliRegC405Bean bean = gravaRegistroC405(list_queItensECF, queECF, params, codEstabelecimento);

						// tomar cuidado e Atualização dos totalizadores deve ser executada antes de gerar os itens (C481 ou C485)

						if (bean != null && bean.getVlBrt().doubleValue() != 0) {

							for (queItensECFBean bean2 : list_queItensECF) {
								BackgroundProcess.getInstance().isCanceledProcess();
								gravaRegistroC481C485(bean2, queECF, bean, codEstabelecimento, params);

								// One object carries both calls: PIS process data first, then the
								// COFINS fields overwrite it for the second C489.
								DadosProcesso dados = new DadosProcesso();
								dados.codEmp = codEstabelecimento;
								dados.nunota = bean2.getNUNOTA();
								dados.sequencia = bean2.getSEQUENCIA();

								dados.nuProcesso = bean2.getNuProcessoPis();
								dados.seqProcesso = bean2.getSeqProcessoPis();
								dados.indOrigProcesso = bean2.getIndOrigProcPis();
								dados.numProcesso = bean2.getNumProcessoPis();
								BigDecimal codMaq = queECF.getBigDecimal("CODMAQ");

								gravaRegistroC489(dados, codMaq, "Z");

								dados.nuProcesso = bean2.getNuProcessoCofins();
								dados.seqProcesso = bean2.getSeqProcessoCofins();
								dados.indOrigProcesso = bean2.getIndOrigProcCofins();
								dados.numProcesso = bean2.getNumProcessoCofins();

								gravaRegistroC489(dados, codMaq, "Z");
							}
						}
					} finally {
						// Runs on continue too, so the item list is always emptied before the next
						// ECF row.
						list_queItensECF.clear();
					}
				}
			}
		} finally {
			dmEFD.closeECF(queECF);
		}

		return result;
	}

	// Registro C405
	private CliRegC405Bean gravaRegistroC405(List<queItensECFBean> list_queItensEFCbean, ResultSet rsECF, //
			EfdPisConfinsBean params, BigDecimal codEstabelecimento) throws Exception {

		if (!dmEFD.registroMarcado("C405"))
			return null;

		// The gross value is the item total plus the other amounts taken from the ECF row itself.
		BigDecimal curValorBruto = calculaValorBrutoECF(list_queItensEFCbean);
		BigDecimal curValorBrutoOutros = calculaValorBrutoECF_Outros(rsECF);
		curValorBruto = curValorBruto.add(curValorBrutoOutros);

		CliRegC405Bean regC405 = new CliRegC405Bean();
		regC405.setCODMAQVisible(false);
		regC405.setReg("C405");
		regC405.setDtDoc(DATE_FORMAT.format(rsECF.getDate("DHMOV")));
		regC405.setCro(rsECF.getLong("CONTREINICIO"));
		regC405.setCrz(rsECF.getLong("CONTZ"));
		regC405.setNumCooFin(rsECF.getLong("CONTFIM"));
		regC405.setGtFin(rsECF.getBigDecimal("TOTFIM"));
		regC405.setVlBrt(curValorBruto);
		regC405.setChave(rsECF.getBigDecimal("CODMAQ"));

		// Adiciona componente do tipo C405
		List<CliRegC405Bean> RegC405List = dmEFD.cliRegC405.get(regC405.getCodMaq());

		if (RegC405List == null) {

			RegC405List = new ArrayList<CliRegC405Bean>();
			dmEFD.cliRegC405.put(regC405.getCodMaq(), RegC405List);

		}

		RegC405List.add(regC405);

		// Verifica se a ECF ja foi utilizada na mesma data
		String strRegC405 = String.format("|%s|%s|", rsECF.getString("CODMAQ"), regC405.getDtDoc());

		// A repeated machine and date only logs an error; the C405 is still added and returned.
		if (lisC405.indexOf(strRegC405) == -1) {

			lisC405.add(strRegC405);

		} else {

			gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO, "", "C405", //
					String.format("C405 da Empresa %s. A ECF %s na Data %s já está sendo utilizada pela empresa %s.", //
							codEstabelecimento, rsECF.getBigDecimal("CODMAQ"), regC405.getDtDoc(), strRegC405));

		}

		return regC405;
	}

}
