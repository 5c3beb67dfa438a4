package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

// Builds the records of the electronic fiscal ledger file.
public class LivUEFDService {
	/**
	 * Counters of written lines, passed to the 9900 totals.
	 */
	private int qtdReg0300 = 0;
	private int qtdReg0305 = 0;
	private int qtdReg0400 = 0;
	private int qtdReg0450 = 0;
	private int qtdReg0460 = 0;
	private int qtdReg0500 = 0;
	private int qtdReg0600 = 0;

	NativeSql queDadosParceiro;
	NativeSql queDadosConta;
	NativeSql queDadosCCusto;
	NativeSql queTSIAltProd;
	NativeSql queDadosBem;
	NativeSql queTOP;
	ResultSetDecorator rs_queReg0000 = null;
	/**
	 * These start null and must be filled before the matching gravaRegistro method runs.
	 */
	private List<Long> cliInf0450 = null;
	private List<BigDecimal> cliTOP0400 = null;
	private List<BigDecimal> cliObs0460 = null;
	private List<BigDecimal> cliContas0500 = null;
	private List<BigDecimal> cliCCusto0600 = null;
	private List<CliBem0300Bean> cliBem0300 = null;

	private List<QueMReg0400Bean> queMReg0400 = new ArrayList<QueMReg0400Bean>();
	private List<QueMReg0450Bean> queMReg0450 = new ArrayList<QueMReg0450Bean>();
	private List<QueMReg0460Bean> queMReg0460 = new ArrayList<QueMReg0460Bean>();
	private List<QueMReg0500Bean> queMReg0500 = new ArrayList<QueMReg0500Bean>();
	private List<QueMReg0600Bean> queMReg0600 = new ArrayList<QueMReg0600Bean>();

	private LivDEFD dmEFD = null;
	EntityFacade entityFacade;

	private void gravaRegistro0205(LivUEFDBean parametro, List<QueMReg0205Bean> queMReg0205, CliProd0200Bean mProd0200, QueMReg0200Bean mReg0200, DynamicVO queDadosProdVO) throws Exception {
		ResultSet rsTSIALTAnterior = null, tsialtCodigoProduto = null, tsialtReferencia = null;
		QueMReg0205Bean mReg0205 = null;

		queTSIAltProd.setNamedParameter("DHACAOINI", parametro.getDtInicial());
		queTSIAltProd.setNamedParameter("DHACAOFIM", XBase.encodeDateTime(parametro.getDtFinal(), 0, 0, 0));
		queTSIAltProd.setNamedParameter("CHAVE", mProd0200.getCodProd());
		ResultSet rsTSIAltProd = new ResultSetDecorator(queTSIAltProd.executeQuery(), "queTSIAltProd");

		try {
			while (rsTSIAltProd.next()) {
				// Checked on each row so a cancel request is seen inside long loops.
				BackgroundProcess.getInstance().isCanceledProcess();

				// For each change in the period, this reads the value in force before it. The 0205
				// line then spans from that earlier change to the current one.
				rsTSIALTAnterior = abreTSIALTAnterior("TGFPRO", String.valueOf(mProd0200.getCodProd()), "DESCRPROD", rsTSIAltProd.getTimestamp("DHACAO"));
				try {
					if (rsTSIALTAnterior.next()) {
						mReg0205 = new QueMReg0205Bean();
						// The old item code field is shown only from file version 2 on.
						mReg0205.setCod_Ant_ItemVisible(parametro.getVersaoArquivo() >= 2);
						mReg0205.setReg("0205");
						mReg0205.setDescr_Ant_Item(rsTSIALTAnterior.getString("CONTEUDO"));
						mReg0205.setDt_Ini(StringUtils.formatTimestamp(rsTSIALTAnterior.getTimestamp("DHACAO"), "ddMMyyyy"));
						mReg0205.setDt_Fim(StringUtils.formatTimestamp(rsTSIAltProd.getTimestamp("DHACAO"), "ddMMyyyy"));
						queMReg0205.add(mReg0205);
					}
				}
				finally {
					JdbcUtils.closeResultSet(rsTSIALTAnterior);
				}
			}
		}
		finally {
			JdbcUtils.closeResultSet(rsTSIAltProd);
		}
		// From version 2, a code change is also reported. PRODUTONFE 0 reads the product code
		// history and 1 reads the reference history. Any other value adds nothing.
		if (parametro.getVersaoArquivo() >= 2) {
			if (queDadosProdVO.asInt("PRODUTONFE") == 0) {
				tsialtCodigoProduto = dmEFD.abreTSIALTCodigoProduto(String.valueOf(mProd0200.getCodProd()), parametro.getDtInicial(), parametro.getDtFinal(), parametro.getCodEmpresa());
				try {
					// Only the first row is used, and an empty old code produces no line.
					if (tsialtCodigoProduto.next() && StringUtils.isNotEmpty(tsialtCodigoProduto.getString("CONTEUDO"))) {
						mReg0205 = new QueMReg0205Bean();
						mReg0205.setReg("0205");
						mReg0205.setDt_Ini(StringUtils.formatTimestamp(tsialtCodigoProduto.getTimestamp("DHACAO"), "ddMMyyyy"));
						mReg0205.setDt_Fim(StringUtils.formatTimestamp(tsialtCodigoProduto.getTimestamp("DHACAO"), "ddMMyyyy"));
						mReg0205.setCod_Ant_Item(tsialtCodigoProduto.getString("CONTEUDO"));
						queMReg0205.add(mReg0205);
					}
				}
				finally {
					JdbcUtils.closeResultSet(tsialtCodigoProduto);
				}
			}
			else {
				if (queDadosProdVO.asInt("PRODUTONFE") == 1) {
					tsialtReferencia = dmEFD.abreTSIALTReferencia(String.valueOf(mProd0200.getCodProd()), parametro.getDtInicial(), parametro.getDtFinal());
					try {
						while (tsialtReferencia.next()) {
							if (StringUtils.isNotEmpty(tsialtReferencia.getString("CONTEUDO"))) {
								// Only a reference equal to the current item code counts. The
								// first match ends the loop. Start and end dates are both that
								// change's date.
								if (tsialtReferencia.getString("CONTEUDO").equals(mReg0200.getCod_Item())) {
									mReg0205 = new QueMReg0205Bean();
									mReg0205.setReg("0205");
									mReg0205.setDt_Ini(StringUtils.formatTimestamp(tsialtReferencia.getTimestamp("DHACAO"), "ddMMyyyy"));
									mReg0205.setDt_Fim(StringUtils.formatTimestamp(tsialtReferencia.getTimestamp("DHACAO"), "ddMMyyyy"));
									mReg0205.setCod_Ant_Item(tsialtReferencia.getString("CONTEUDO"));
									queMReg0205.add(mReg0205);
									break;
								}
							}
						}
					}
					finally {
						JdbcUtils.closeResultSet(tsialtReferencia);
					}
				}
			}
		}
	}

	private void gravaRegistro0300(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("0300", ""))
			return;
		List<QueMReg0300Bean> queMReg0300 = new ArrayList<QueMReg0300Bean>();
		List<QueMReg0305Bean> queMReg0305 = new ArrayList<QueMReg0305Bean>();
		List<String> lisProd = new ArrayList<String>();

		// Assets are written in CliBem0300Bean's natural order.
		Collections.sort(cliBem0300);
		for (CliBem0300Bean obj : cliBem0300) {
			BackgroundProcess.getInstance().isCanceledProcess();

			queDadosBem.setNamedParameter("CODPROD", obj.getCodProd());
			queDadosBem.setNamedParameter("CODBEM", obj.getCodBem());
			queDadosBem.setNamedParameter("DTFIM", parametro.getDtFinal());
			ResultSet rsDadosBem = null;
			try {
				rsDadosBem = new ResultSetDecorator(queDadosBem.executeQuery(), "queDadosBem");
				if (rsDadosBem.next()) {
					QueMReg0300Bean mReg0300 = new QueMReg0300Bean();
					mReg0300.setReg("0300");
					mReg0300.setCodIndBem(StringUtils.trim(rsDadosBem.getString("CODBEM")));
					mReg0300.setIdentMerc("1");
					// The description falls back from DESCRBEM to DESCRABREV, then to
					// "IMOBILIZADO" if it is still empty after trimming.
					if (StringUtils.isEmpty(rsDadosBem.getString("DESCRBEM")))
						mReg0300.setDescrItem(StringUtils.trim(StringUtils.copy(retirarLineFeed(rsDadosBem.getString("DESCRABREV")), 1, 250)));
					else
						mReg0300.setDescrItem(StringUtils.trim(StringUtils.copy(retirarLineFeed(rsDadosBem.getString("DESCRBEM")), 1, 250)));
					if (StringUtils.isEmpty(mReg0300.getDescrItem()))
						mReg0300.setDescrItem("IMOBILIZADO");
					mReg0300.setCodPrnc("");
					mReg0300.setCodCta(StringUtils.trim(rsDadosBem.getString("CTACTB")));
					guardarContaContabil(rsDadosBem.getBigDecimal("CODCTACTB"));
					// lisProd makes sure a product with several assets reports the missing account
					// only once.
					if (rsDadosBem.getInt("CODCTACTB") == 0 && !lisProd.contains(String.valueOf(obj.getCodProd()))) {
						lisProd.add(String.valueOf(obj.getCodProd()));
						gravarErro(parametro, BigDecimal.ZERO, BigDecimal.ZERO, "", "0300", "'Conta cont\u00e1bil 1' do Produto" + obj.getCodProd() + " n\u00e3o preenchida.");
					}
					mReg0300.setNrParc(rsDadosBem.getLong("QTDMESESCIAP"));
					queMReg0300.add(mReg0300);
					// If 0305 is not marked, this adds nothing and the 0300 line is written alone.
					gravaRegistro0305(parametro, queMReg0305, rsDadosBem);
					// gravando registros 0300 e 0305
					qtdReg0300 = qtdReg0300 + geraRegistro0300(parametro, queMReg0300, queMReg0305);
					// Clearing after each asset keeps one 0300 and its own 0305 lines per pass.
					// Without it, earlier assets would be written again under the next one.
					queMReg0300.clear();
					queMReg0305.clear();
				}
			}
			finally {
				JdbcUtils.closeResultSet(rsDadosBem);
			}
		}
		// gravando totalizacao 0300 e 0305
		gravaRegistro9900("0300", qtdReg0300);
		gravaRegistro9900("0305", qtdReg0305);
	}

	private int geraRegistro0300(LivUEFDBean parametro, List<QueMReg0300Bean> queMReg0300, List<QueMReg0305Bean> queMReg0305) throws Exception {
		int result = 0;
		for (QueMReg0300Bean mReg0300 : queMReg0300) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, mReg0300, mReg0300.getReg());
			result++;
			// The 0305 lines are written right after each 0300 line, and their count goes into
			// qtdReg0305 here, not in gravaRegistro0305.
			qtdReg0305 += geraRegistroComum(parametro, "0305", queMReg0305);
		}
		return result;
	}

	private void gravaRegistro0305(LivUEFDBean parametro, List<QueMReg0305Bean> queMReg0305, ResultSet rsDadosBem) throws Exception {
		if (!registroMarcado("0305", ""))
			return;
		QueMReg0305Bean mReg0305 = new QueMReg0305Bean();
		mReg0305.setReg("0305");
		// The null check comes first because getLong returns 0 for SQL NULL. A missing center
		// leaves CodCcus unset instead of 0.
		if (rsDadosBem.getBigDecimal("CODCENCUS") != null)
			mReg0305.setCodCcus(rsDadosBem.getLong("CODCENCUS"));
		mReg0305.setFunc(retirarLineFeed(rsDadosBem.getString("DESCRUTILBEMPRO")));
		if (StringUtils.isEmpty(mReg0305.getFunc()))
			mReg0305.setFunc(retirarLineFeed(rsDadosBem.getString("DESCRUTILBEM")));
		if (StringUtils.isEmpty(mReg0305.getFunc()))
			mReg0305.setFunc("IMOBILIZADO");
		guardarCentroCusto(rsDadosBem.getBigDecimal("CODCENCUS"));
		mReg0305.setVidaUtil(rsDadosBem.getString("VIDAUTIL"));
		queMReg0305.add(mReg0305);
	}

	/**
	 * Unlike accounts, a zero cost center is kept. gravaRegistro0600 writes it as the general
	 * fixed-asset center.
	 */
	private void guardarCentroCusto(BigDecimal codCenCus) {
		if (!cliCCusto0600.contains(codCenCus))
			cliCCusto0600.add(codCenCus);
	}

	/**
	 * A zero account code is never collected, so it never gets a 0500 line. Duplicates use
	 * BigDecimal.equals, which compares scale, so 1 and 1.00 would both be kept.
	 */
	private void guardarContaContabil(BigDecimal codCtaCtb) {
		if ((codCtaCtb.compareTo(BigDecimal.ZERO) != 0) && (!cliContas0500.contains(codCtaCtb)))
			cliContas0500.add(codCtaCtb);
	}

	private void gravaRegistro0400(LivUEFDBean parametro) throws Exception {
		ResultSetDecorator rs_queTOP = null;
		if (!registroMarcado("0400", ""))
			return;

		// Passing one day past the final date means a final date of 31/01 is queried as 01/02.
		queTOP.setNamedParameter("DTREF", XBase.addDayDateTime(parametro.getDtFinal(), 1));
		queMReg0400.clear();

		Collections.sort(cliTOP0400);
		for (BigDecimal cliTOP0400CODTIPOPER : cliTOP0400) {
			BackgroundProcess.getInstance().isCanceledProcess();
			queTOP.setNamedParameter("CODTIPOPER", cliTOP0400CODTIPOPER);
			try {
				rs_queTOP = new ResultSetDecorator(queTOP.executeQuery(), "queTOP");
				if (rs_queTOP.next()) {
					QueMReg0400Bean mReg0400 = new QueMReg0400Bean();
					mReg0400.setReg("0400");
					mReg0400.setCodNat(cliTOP0400CODTIPOPER.toString());

					if (StringUtils.isEmpty(rs_queTOP.getString("NATOPERSPED")))
						mReg0400.setDescrNat(StringUtils.getNullAsEmpty(rs_queTOP.getString("DESCROPER")).trim());
					else
						mReg0400.setDescrNat(StringUtils.getNullAsEmpty(rs_queTOP.getString("NATOPERSPED")).trim());
					queMReg0400.add(mReg0400);
				}
			}
			finally {
				JdbcUtils.closeResultSet(rs_queTOP);
			}
		}
		// gravando registro 0400
		qtdReg0400 = geraRegistroComum(parametro, "0400", queMReg0400);
		// gravando totalizacao registro 0400
		gravaRegistro9900("0400", qtdReg0400);
		queMReg0400.clear();
	}

	private void gravaRegistro0450(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("0450", ""))
			return;
		queMReg0450.clear();
		for (Long cliInf0450COD_INF : cliInf0450) {
			BackgroundProcess.getInstance().isCanceledProcess();
			DynamicVO queDadosObsVO = null;
			try {
				queDadosObsVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", BigDecimal.valueOf(cliInf0450COD_INF));
			}
			catch (FinderException ignored) {
			}
			if (queDadosObsVO != null) {
				QueMReg0450Bean mReg0450 = new QueMReg0450Bean();
				mReg0450.setReg("0450");
				mReg0450.setCodInf(cliInf0450COD_INF.toString());
				mReg0450.setTxt(retirarLineFeed(queDadosObsVO.asString("OBSERVACAO")));
				queMReg0450.add(mReg0450);
			}
		}
		// ordenando lista
		Collections.sort(queMReg0450);
		// gravando registro 0450
		qtdReg0450 = geraRegistroComum(parametro, "0450", queMReg0450);
		// gravando totalizacao registro 0450
		gravaRegistro9900("0450", qtdReg0450);
		queMReg0450.clear();
	}

	private void gravaRegistro0460(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("0460", ""))
			return;
		queMReg0460.clear();
		for (BigDecimal cliObs0460COD_OBS : cliObs0460) {
			BackgroundProcess.getInstance().isCanceledProcess();
			DynamicVO queDadosObsVO = null;
			try {
				queDadosObsVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", cliObs0460COD_OBS);
			}
			catch (FinderException ignored) {
			}
			if (queDadosObsVO != null) {
				QueMReg0460Bean mReg0460 = new QueMReg0460Bean();
				mReg0460.setReg("0460");
				mReg0460.setCodObs(cliObs0460COD_OBS.toString());
				mReg0460.setTxt(retirarLineFeed(queDadosObsVO.asString("OBSERVACAO")));
				queMReg0460.add(mReg0460);
			}
		}
		// ordenando lista
		Collections.sort(queMReg0460);
		// gravando registro 0460
		qtdReg0460 = geraRegistroComum(parametro, "0460", queMReg0460);
		// gravando totalizacao registro 0460
		gravaRegistro9900("0460", qtdReg0460);
		queMReg0460.clear();
	}

	private void gravaRegistro0500(LivUEFDBean parametro) throws Exception {
		ResultSetDecorator rs_queDadosConta = null;
		if (!registroMarcado("0500", ""))
			return;
		queMReg0500.clear();
		Collections.sort(cliContas0500);
		for (BigDecimal cliContas0500CODCTACTB : cliContas0500) {
			BackgroundProcess.getInstance().isCanceledProcess();
			queDadosConta.setNamedParameter("CODCTACTB", cliContas0500CODCTACTB);
			queDadosConta.setNamedParameter("DTINI", parametro.getDtInicial());
			queDadosConta.setNamedParameter("DTFIM", parametro.getDtFinal());
			try {
				rs_queDadosConta = new ResultSetDecorator(queDadosConta.executeQuery(), "queDadosConta");
				// One account can return several rows, and each becomes its own 0500 line.
				while (rs_queDadosConta.next()) {

					BackgroundProcess.getInstance().isCanceledProcess();

					QueMReg0500Bean mReg0500 = new QueMReg0500Bean();
					String dtAlt;
					// Without DTINCALT, a fixed date string is written so the field is never
					// empty.
					if (rs_queDadosConta.getTimestamp("DTINCALT") != null)
						dtAlt = StringUtils.formatTimestamp(rs_queDadosConta.getTimestamp("DTINCALT"), "ddMMyyyy");
					else
						dtAlt = "30121899";
					mReg0500.setReg("0500");
					mReg0500.setDtAlt(dtAlt);
					mReg0500.setCodNatCc(StringUtils.trim(rs_queDadosConta.getString("CODGRUPOCTA")));
					// Only ANALITICA "S" gives "A". Any other value, null included, gives "S".
					mReg0500.setIndCta("S".equals(rs_queDadosConta.getString("ANALITICA")) ? "A" : "S");
					mReg0500.setNivel(rs_queDadosConta.getLong("GRAU"));
					mReg0500.setCodCta(StringUtils.trim(rs_queDadosConta.getString("CTACTB")));
					mReg0500.setNomeCta(StringUtils.trim(rs_queDadosConta.getString("DESCRCTA")));
					queMReg0500.add(mReg0500);
				}
			}
			finally {
				JdbcUtils.closeResultSet(rs_queDadosConta);
			}
		}
		// gravando registro 0500
		qtdReg0500 = geraRegistroComum(parametro, "0500", queMReg0500);
		// gravando totalizacao registro 0500
		gravaRegistro9900("0500", qtdReg0500);
		queMReg0500.clear();
	}

	private void gravaRegistro0600(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("0600", ""))
			return;
		ResultSetDecorator rs_queDadosCCusto = null;
		queMReg0600.clear();

		Collections.sort(cliCCusto0600);
		for (BigDecimal cliCCusto0600CODCENCUS : cliCCusto0600) {
			BackgroundProcess.getInstance().isCanceledProcess();
			Timestamp dtAlteracao = null;
			String descrCenCus = null;

			// A zero center has no row of its own. Its date comes from the DTNASC of the partner
			// on the current 0000 row, so rs_queReg0000 must already be positioned on that row.
			if (BigDecimalUtil.getValueOrZero(cliCCusto0600CODCENCUS).compareTo(BigDecimal.ZERO) == 0) {
				if (rs_queReg0000.getInt("CODPARC") > 0) {
					queDadosParceiro.setNamedParameter("CODPARC", rs_queReg0000.getBigDecimal("CODPARC"));
					ResultSetDecorator rs_queDadosPar = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");

					try {
						if (rs_queDadosPar.next())
							dtAlteracao = rs_queDadosPar.getTimestamp("DTNASC");
					}
					finally {
						JdbcUtils.closeResultSet(rs_queDadosPar);
					}
				}
				descrCenCus = "IMOBILIZADO GERAL";
			}
			else {
				queDadosCCusto.setNamedParameter("CODCENCUS", cliCCusto0600CODCENCUS);
				queDadosCCusto.setNamedParameter("DTINI", parametro.getDtInicial());
				queDadosCCusto.setNamedParameter("DTFIM", parametro.getDtFinal());
				rs_queDadosCCusto = new ResultSetDecorator(queDadosCCusto.executeQuery(), "queDadosCCusto");
				try {
					if (rs_queDadosCCusto.next()) {
						dtAlteracao = rs_queDadosCCusto.getTimestamp("DTINCALT");
						descrCenCus = rs_queDadosCCusto.getString("DESCRCENCUS");
					}
				}
				finally {
					JdbcUtils.closeResultSet(rs_queDadosCCusto);
				}
			}
			// When no date is found, the start of the period is used.
			if (dtAlteracao == null)
				dtAlteracao = parametro.getDtInicial();

			QueMReg0600Bean mReg0600 = new QueMReg0600Bean();
			mReg0600.setReg("0600");
			mReg0600.setDtAlt(StringUtils.formatTimestamp(dtAlteracao, "ddMMyyyy"));
			mReg0600.setCodCcus(cliCCusto0600CODCENCUS.toString());
			mReg0600.setCcus(StringUtils.trim(descrCenCus));
			queMReg0600.add(mReg0600);
		}
		// gravando registro 0600
		qtdReg0600 = geraRegistroComum(parametro, "0600", queMReg0600);
		// gravando totalizacao registro 0600
		gravaRegistro9900("0600", qtdReg0600);
		queMReg0600.clear();
	}

	/**
	 * Sorting a copy leaves the caller's collection in its order.
	 */
	private int geraRegistroComum(LivUEFDBean param, String reg, Collection itens, Comparator comparable) throws Exception {
		List listaParaSort = new ArrayList(itens);
		// ordena interna
		Collections.sort(listaParaSort, comparable);

		return geraRegistroComum(param, reg, listaParaSort);
	}

	/**
	 * A null list writes nothing and returns 0. The return value is the number of lines written.
	 */
	private int geraRegistroComum(LivUEFDBean param, String reg, List<?> list) throws Exception {
		int result = 0;
		if (list != null) {
			for (Object obj : list) {
				BackgroundProcess.getInstance().isCanceledProcess();

				result++;
				insereLinhaTXT(param, obj, reg);
			}
		}
		return result;
	}

	/**
	 * Lines follow the map's iteration order. Only the values are written.
	 */
	private int geraRegistroComum(LivUEFDBean param, String reg, Map<?, ?> map) throws Exception {
		int result = 0;
		for (Map.Entry<?, ?> obj : map.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			result++;
			insereLinhaTXT(param, obj.getValue(), reg);
		}
		return result;
	}

}
