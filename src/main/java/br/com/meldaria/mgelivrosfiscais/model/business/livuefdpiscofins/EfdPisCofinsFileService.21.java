package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC111Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC180Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC181Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC185Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC188Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;

public class EfdPisCofinsFileService {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	private static final Date DAT_01_01_2012;

	private EfdPisConfinsBean fparams = null;
	private DynamicVO empSendoGerada = null;
	private LivDEFD dmEFD = null;
	private ResultSet rs_queReg0000 = null;
	private BigDecimal fEmpresaUnificada;

	/**
	 * Numeric fields start at zero so the comparisons in the C111/C188 writers work on unset data.
	 * indOrigProcesso, dtOperacao and valor start as null.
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
	 * A C111 is kept at most once per process number. A process with no number is skipped without
	 * error. An origin other than 1 records an error and stores nothing. indOrigProcesso must not
	 * be null once a new process with a number reaches this point.
	 */
	private void gravaRegistroC111(DadosProcesso dadosProcesso) throws Exception {
		if (!(dmEFD.registroMarcado("C111")))
			return;
		// C111 já gerado
		if ((dadosProcesso.nuProcesso.compareTo(BigDecimal.ZERO) > 0)
				&& !dmEFD.queMRegC111.containsKey(dadosProcesso.nuProcesso)) {
			if (org.apache.commons.lang.StringUtils.isEmpty(dadosProcesso.numProcesso))
				return;

			// A origem do processo deve ser "Justiça Federal"
			if (!(dadosProcesso.indOrigProcesso.intValue() == 1)) {
				String msg = " NUPROCESSO: " + dadosProcesso.nuProcesso + ". Esse processo não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'.";
				gravarErro(fparams, dadosProcesso.nunota, dadosProcesso.sequencia, dadosProcesso.origem, "C111", msg);
				return;
			}

			queMRegC111Bean c111 = new queMRegC111Bean();
			c111.setReg("C111");
			c111.setNumProc(dadosProcesso.numProcesso);
			c111.setIndProc(StringUtils.getNullAsEmpty(dadosProcesso.indOrigProcesso));
			c111.setNuProcesso(dadosProcesso.nuProcesso);
			dmEFD.queMRegC111.put(dadosProcesso.nuProcesso, c111);
			dmEFD.guardarProcessoPorEmpresa(dadosProcesso.nuProcesso, dadosProcesso.seqProcesso,
					dadosProcesso.indOrigProcesso, dadosProcesso.codEmp);
		}
	}

	/**
	 * Maps the freight type to the indicator. A null start date or one before DAT_01_01_2012 uses
	 * the first table: C→1, T→0, S→9, anything else→2. Otherwise CIF→0, T→2, S→9, anything else→1.
	 * Cif_Fob must not be null for the first table.
	 */
	private String getInd_Frt(String Cif_Fob, EfdPisConfinsBean params) throws Exception {
		if ((params.getDtInicial() == null) || (params.getDtInicial().getTime() < DAT_01_01_2012.getTime())) {
			if (Cif_Fob.equals("C"))
				return "1";
			else if (Cif_Fob.equals("T"))
				return "0";
			else if (Cif_Fob.equals("S"))
				return "9";
			else
				return "2";
		} else if (ComercialUtils.isFreteCIF(Cif_Fob)) {
			return "0";
		} else if (Cif_Fob.equals("T"))
			return "2";
		else if (Cif_Fob.equals("S"))
			return "9";
		else
			return "1";

	}

	private int gravaRegistroC180(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
		int result = 0;
		// C180 and C188 state is reset on every call. The C181/C185 maps are not reset here, so
		// their keys must include the C180 key to stay apart.
		dmEFD.queMRegC180 = new LinkedHashMap<String, queMRegC180Bean>();
		dmEFD.queMRegC188.clear();
		dmEFD.queMRegC188Locate.clear();
		
		ResultSet totItensRs = null, itensNotaRs = null, dadosProdRs = null;
		ResultSet regC180Rs = dmEFD.abreRegC180(codEstabelecimento, params.getDtInicial(), params.getDtFinal(),
				params.getNuNota());
		try {
			dmEFD.booTirarISS = params.isTirarIss();

			MutableDouble vlrTot = new MutableDouble();
			MutableDouble vlrDesc = new MutableDouble();
			MutableDouble vlrDescTot = new MutableDouble();
			MutableDouble vlrResiduoDesc = new MutableDouble();
			MutableDouble baseIcms = new MutableDouble();
			MutableDouble aliqIcms = new MutableDouble();
			MutableDouble vlrRepRed = new MutableDouble(0);

			while (regC180Rs.next()) {
				// Cancellation is checked once per note and once per item, so long runs can be
				// stopped between rows.
				BackgroundProcess.getInstance().isCanceledProcess();
				
				String serieNota = org.apache.commons.lang.StringUtils.defaultString(regC180Rs.getString("SERIENOTA"));
				dmEFD.setParamsQueTotItens(params.getNuNota(), regC180Rs.getString("CODMODDOC"), serieNota, regC180Rs.getString("TIPOIMPKIT"));
				totItensRs = dmEFD.abreQueTotItens();
				totItensRs.next();

				itensNotaRs = dmEFD.SelecionaItensNota(regC180Rs.getBigDecimal("NUNOTA"), regC180Rs.getString("ENTSAI"),
						empSendoGerada.asString("TIPCTACTBEFD"), "C181", true);
				// A note listed in the book with no item rows stops the whole generation with an
				// exception rather than being skipped.
				if (!itensNotaRs.next()) {
					throw new Exception(String.format(
							"Linha encontrada na TGFLIV e não existe na TGFITE [REGISTRO: C180 NUNOTA:%s SEQUENCIA: 0 ORIGEM: %s]",
							params.getNuNota().toString(), regC180Rs.getString("ORIGEM")));
				}
				// The first next() only proves the note has at least one item. previous() steps
				// back so calcularResiduoDesconto can walk the items from the start, and first()
				// below rewinds again for the do/while. All of this needs a scrollable result set.
				itensNotaRs.previous();

				// Desconto por residuo
				vlrResiduoDesc.setValue(calcularResiduoDesconto(itensNotaRs, regC180Rs.getBigDecimal("VLRDESCTOT")));
				itensNotaRs.first();
				do {
					 BackgroundProcess.getInstance().isCanceledProcess();

					String codItem = dmEFD.getCodigoProduto(itensNotaRs.getString("PRODUTONFE"),itensNotaRs.getBigDecimal("CODPROD"), codEstabelecimento);
					
					// Itens de NFC-e recebem sufixo próprio no código
					if (regC180Rs.getDouble("CODMODDOC") == 65)
						codItem = codItem + "_NFC-e";

					prepararVariaveis(regC180Rs, itensNotaRs, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms,
							vlrRepRed);

					// Item total and discount are cut to two decimals before being summed into
					// C180, C181 and C185.
					BigDecimal valorTotalItem = BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2);
					BigDecimal valorDesconto = BigDecimalUtil
							.truncate(BigDecimal.valueOf(vlrDesc.doubleValue() + vlrDescTot.doubleValue() + vlrRepRed.doubleValue()), 2);

					// There is one C180 per item code for the whole period. Later notes with the
					// same code only add to its total, so NCM, EX IPI and model come from the
					// first note seen.
					queMRegC180Bean regC180 = dmEFD.queMRegC180.get(codItem);
					if (regC180 != null) {
						regC180.setVlrTotItem(regC180.getVlrTotItem().add(valorTotalItem));
					} else {
						regC180 = new queMRegC180Bean();
						regC180.setReg("C180");
						regC180.setCodMod(regC180Rs.getString("CODMODDOC").equals("65") ? "55" : regC180Rs.getString("CODMODDOC"));
						regC180.setDtDocIni(DATE_FORMAT.format(params.getDtInicial()));
						regC180.setDtDocFim(DATE_FORMAT.format(params.getDtFinal()));
						regC180.setCodItem(codItem);

						BigDecimal codProd = itensNotaRs.getBigDecimal("CODPROD");
						dmEFD.guardarProduto(codProd, codItem, fEmpresaUnificada);

						dmEFD.queDadosProd.setNamedParameter("CODPROD", codProd);
						dadosProdRs = new ResultSetDecorator(dmEFD.queDadosProd.executeQuery());
						dadosProdRs.next();

						String strCodNcm = StringUtils.getNullAsEmpty(dadosProdRs.getString("NCM"));
						if (strCodNcm.length() == 0) {
							strCodNcm = StringUtils.getNullAsEmpty(dadosProdRs.getString("COD_NCM"));
						}
						// NCM falls back to COD_NCM when empty and is cut to at most 8 characters.
						// For example, "1234567890" becomes "12345678", and "" stays "".
						regC180.setCodNcm(strCodNcm.substring(0, strCodNcm.length() > 8 ? 8 : strCodNcm.length()));
						regC180.setExIpi(dmEFD.getEX_IPI(dadosProdRs.getLong("CODEXNCM_PRO"), dadosProdRs.getLong("CODEXNCM_IPI")));
						regC180.setVlrTotItem(valorTotalItem);
						regC180.setChave(codItem);
						// Counts only newly created C180 entries, not items processed.
						result += 1;
						dmEFD.queMRegC180.put(codItem, regC180);
						dadosProdRs.close();
					}
					gravaRegistroC181C185(valorTotalItem, valorDesconto, itensNotaRs, regC180Rs, regC180, params);

					// PIS and COFINS each carry their own process data, and both are tried for
					// C188 with the same item key.
					DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, itensNotaRs, regC180Rs);
					dadosProcPis.chave = regC180.getChave();
					gravaRegistroC188(dadosProcPis);

					DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, itensNotaRs, regC180Rs);
					dadosProcCofins.chave = regC180.getChave();
					gravaRegistroC188(dadosProcCofins);

				} while (itensNotaRs.next());
				totItensRs.close();
				itensNotaRs.close();
			}
		} finally {
			// The result sets are closed here again so that an exception midway does not leave any
			// of them open.
			dmEFD.closeRegC180(regC180Rs);
			dmEFD.closeItensNota(itensNotaRs);
			dmEFD.closeQueTotItens(totItensRs);
			if (dadosProdRs != null)
				try {dadosProdRs.close();} catch (Exception ignored) { }
			}
		return result;
	}

	private void gravaRegistroC181C185(BigDecimal valorTotalItem, BigDecimal valorDesconto, ResultSet queItensNota,
			ResultSet queRegC180, queMRegC180Bean queM180, EfdPisConfinsBean params) throws SQLException, Exception {
		StringBuilder strCSTPis = new StringBuilder();
		MutableDouble dobValorPis = new MutableDouble(0);
		MutableDouble dobBasePis = new MutableDouble(0);
		MutableDouble dobAliquotaPPis = new MutableDouble(0);
		MutableDouble dobAliquotaVPis = new MutableDouble(0);

		StringBuilder strCSTCofins = new StringBuilder();
		MutableDouble dobValorCofins = new MutableDouble(0);
		MutableDouble dobBaseCofins = new MutableDouble(0);
		MutableDouble dobAliquotaPCofins = new MutableDouble(0);
		MutableDouble dobAliquotaVCofins = new MutableDouble(0);

		String strCFO = dmEFD.getCodCFO(queItensNota, queRegC180.getBigDecimal("NUNota"), queRegC180.getString("ENTSAI"),
				queRegC180.getString("TIPMOV")) + "";
		dmEFD.getValoresPisCofins(queRegC180.getBigDecimal("NUNOTA"), queItensNota.getBigDecimal("SEQUENCIA"),
				queRegC180.getString("ENTSAI"), queRegC180.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis,
				dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins,
				dobAliquotaVCofins, "", BigDecimal.ZERO);
		String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", queRegC180.getBigDecimal("NUNota"),
				queItensNota.getBigDecimal("SEQUENCIA"), queRegC180.getString("ORIGEM"));
		String key = "";

		if (dmEFD.registroMarcado("C181")) {
			// A C181 is grouped by C180 key, PIS CST, CFOP and percentage rate. Only the first
			// item in a group sets CST, rate and account; later items add item, discount, base and
			// tax values.
			key = makeKeyRegC181(queM180.getChave(), strCSTPis, strCFO, dobAliquotaPPis);
			queMRegC181Bean queMRegC181 = dmEFD.queMRegC181Locate.get(key);

			// Caso exista já uma linha com esse cabeçalho, adiciona os valores da coluna em questão
			if (queMRegC181 != null) {
				queMRegC181.setVlItem(queMRegC181.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue())));
				queMRegC181.setVlDesc(queMRegC181.getVlDesc().add(BigDecimal.valueOf(valorDesconto.doubleValue())));
				queMRegC181.setVlBcPis(queMRegC181.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
				queMRegC181.setVlPis(queMRegC181.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
			} else {
				// No primeiro registro, obtenho o calculo da aliquota e base dessa operação
				queMRegC181 = new queMRegC181Bean();
				queMRegC181.setReg("C181");
				queMRegC181.setCstPis(strCSTPis.toString());
				queMRegC181.setCfop(strCFO);
				queMRegC181.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));

				queMRegC181.setAliqPisQuant("");
				queMRegC181.setVlItem(valorTotalItem);
				queMRegC181.setVlDesc(valorDesconto);
				queMRegC181.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				queMRegC181.setQuantBcPis("");
				queMRegC181.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
				queMRegC181.setCodCta(StringUtils.trim(queItensNota.getString("CTACTB")));
				guardarContaContabil(queItensNota.getString("CTACTB"), "C181", strMensagem);
				// The account is recorded with the note message only once per item. When C181
				// creates a new entry, C185 below records the same account with an empty message.
				strMensagem = "";
				queMRegC181.setChave(queM180.getChave());

				List<queMRegC181Bean> beanList = dmEFD.queMRegC181.get(queMRegC181.getChave());
				if (beanList == null) {
					beanList = new ArrayList<queMRegC181Bean>();
					dmEFD.queMRegC181.put(queMRegC181.getChave(), beanList);
				}

				beanList.add(queMRegC181);
				dmEFD.queMRegC181Locate.put(key, queMRegC181);
			}
			// M410 is fed for every item, aggregated or not, and needs rs_queReg0000 positioned on
			// a row.
			if (rs_queReg0000.getInt("INDESCRIT") == 1) {
				gravaRegistroM410(strCSTPis.toString(), queRegC180.getString("ORIGEM"), queRegC180.getBigDecimal("NUNOTA"),
						queItensNota.getBigDecimal("SEQUENCIA"), queItensNota.getBigDecimal("CODPROD"),
						queItensNota.getBigDecimal("CODTIPOPER"), queItensNota.getBigDecimal("NATEFDCONTM410M810"),
						queItensNota.getBigDecimal("NATEFDCONTM410M810_TOP"), valorTotalItem, params);
			}
		}

		if (dmEFD.registroMarcado("C185")) {
			// Same grouping rule as C181, using COFINS CST and rate.
			key = makeKeyRegC185(queM180.getChave(), strCSTCofins, strCFO, dobAliquotaPCofins);
			queMRegC185Bean queMRegC185 = dmEFD.queMRegC185Locate.get(key);
			if (queMRegC185 != null) {
				queMRegC185.setVlItem(queMRegC185.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue())));
				queMRegC185.setVlDesc(queMRegC185.getVlDesc().add(BigDecimal.valueOf(valorDesconto.doubleValue())));
				queMRegC185.setVlBcCofins(queMRegC185.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
				queMRegC185.setVlCofins(queMRegC185.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
			} else {
				queMRegC185 = new queMRegC185Bean();
				queMRegC185.setReg("C185");
				queMRegC185.setCstCofins(strCSTCofins.toString());
				queMRegC185.setCfop(strCFO);
				queMRegC185.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));

				queMRegC185.setAliqCofinsQuant("");
				queMRegC185.setVlItem(BigDecimal.valueOf(valorTotalItem.doubleValue()));
				queMRegC185.setVlDesc(BigDecimal.valueOf(valorDesconto.doubleValue()));
				queMRegC185.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				queMRegC185.setQuantBcCofins("");
				queMRegC185.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
				queMRegC185.setCodCta(StringUtils.trim(queItensNota.getString("CTACTB")));

				strMensagem = "".equals(strMensagem) ? "" : strMensagem;
				guardarContaContabil(queItensNota.getString("CTACTB"), "C185", strMensagem);
				queMRegC185.setChave(queM180.getChave());

				List<queMRegC185Bean> beanList = dmEFD.queMRegC185.get(queMRegC185.getChave());
				if (beanList == null) {
					beanList = new ArrayList<queMRegC185Bean>();
					dmEFD.queMRegC185.put(queMRegC185.getChave(), beanList);
				}

				beanList.add(queMRegC185);
				dmEFD.queMRegC185Locate.put(key, queMRegC185);
			}
			// M810 is fed per item under the same condition as M410.
			if (rs_queReg0000.getInt("INDESCRIT") == 1) {
				gravaRegistroM810(strCSTCofins.toString(), queRegC180.getString("ORIGEM"), queRegC180.getBigDecimal("NUNOTA"),
						queItensNota.getBigDecimal("SEQUENCIA"), queItensNota.getBigDecimal("CODPROD"),
						queItensNota.getBigDecimal("CODTIPOPER"), queItensNota.getBigDecimal("NATEFDCONTM410M810"),
						queItensNota.getBigDecimal("NATEFDCONTM410M810_TOP"), valorTotalItem, params);
			}
		}
	}

	private void gravaRegistroC188(DadosProcesso dadosProc) throws Exception {
		// The key pairs the C180 key with the process, so each process appears once per item code.
		// PIS and COFINS data for the same process therefore yield a single C188.
		String key = dadosProc.chave + "-" + dadosProc.nuProcesso;
		queMRegC188Bean regC188 = dmEFD.queMRegC188Locate.get(key);

		if (!(dmEFD.registroMarcado("C188")))
			return;
		if ((dadosProc.nuProcesso.intValue() > 0) && !StringUtils.isEmpty(dadosProc.numProcesso)
				&& (regC188 == null)) {
			// A null origin is treated the same as an origin other than 1: an error is recorded
			// and no C188 is kept.
			if ((dadosProc.indOrigProcesso == null) || !(dadosProc.indOrigProcesso.intValue() == 1)) {
				String msg = "Esse processo '" + dadosProc.nuProcesso
						+ "' não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'";
				// O Indicador da origem do processo deve ser igual a "1" - Justiça Federal
				gravarErro(fparams, dadosProc.nunota, dadosProc.sequencia, dadosProc.origem, "A111", msg);
			} else {
				regC188 = new queMRegC188Bean();
				regC188.setReg("C188");
				regC188.setNumProc(dadosProc.numProcesso);
				regC188.setIndProc(dadosProc.indOrigProcesso.toString());
				regC188.setChave(dadosProc.chave);
				regC188.setNuProcesso(dadosProc.nuProcesso);
				dmEFD.guardarProcessoPorEmpresa(dadosProc.nuProcesso, dadosProc.seqProcesso,
						dadosProc.indOrigProcesso, fEmpresaUnificada);
				List<queMRegC188Bean> list = dmEFD.queMRegC188.get(regC188.getChave());
				if (list == null) {
					list = new ArrayList<queMRegC188Bean>();
					dmEFD.queMRegC188.put(regC188.getChave(), list);
				}
				list.add(regC188);
				dmEFD.queMRegC188Locate.put(key, regC188);
			}
		}
	}
	
	private enum TipoImposto {
		PIS, PISRET, COFINS, COFINSRET, INSS
	}

}
