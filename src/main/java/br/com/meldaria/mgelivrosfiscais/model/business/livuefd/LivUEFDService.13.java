package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivUEFDService {
	/**
	 * Running record counts for the 9900 totals. They only ever grow within this instance.
	 */
	private int qtdRegE200, qtdRegE210, qtdRegE220, qtdRegE230, qtdRegE240, qtdRegE250;

	private BigDecimal valortotalc197E210vlAjCreditosSt = BigDecimal.ZERO;
	private BigDecimal valortotalc197E210vlAjDebitosSt = BigDecimal.ZERO;
	private BigDecimal valortotalc197E210vlDeducoesSt = BigDecimal.ZERO;
	private BigDecimal valortotalc197E210debEspSt = BigDecimal.ZERO;

	private BigDecimal fcurTotalCredito,fcurTotalInd1,fcurTotalDebito,fcurTotalInd0;

	NativeSql queTSIUFS, queRegE510, queRegE530;

	ResultSetDecorator rs_queTSIIUF = null, rs_queReg0000 = null, rs_queRegE530 = null, rs_queRegE510 = null;

	/**
	 * TreeMap, so iteration follows key order, and that order carries into the UF list.
	 */
	private Map<String, QueMAuxICMSSTBean> queMAuxICMSST = new TreeMap<String, QueMAuxICMSSTBean>();

	private List<QueMRegE200Bean> queMRegE200 = new ArrayList<QueMRegE200Bean>();

	private List<QueMRegE210Bean> queMRegE210 = new ArrayList<QueMRegE210Bean>();

	private List<QueMRegE220Bean> queMRegE220 = new ArrayList<QueMRegE220Bean>();

	private List<QueMRegE230Bean> queMRegE230 = new ArrayList<QueMRegE230Bean>();

	private List<QueMRegE240Bean> queMRegE240 = new ArrayList<QueMRegE240Bean>();

	private List<QueMRegE250Bean> queMRegE250 = new ArrayList<QueMRegE250Bean>();

	private List<QueMRegE500Bean> queMRegE500 = new ArrayList<QueMRegE500Bean>();

	private List<QueMRegE510Bean> queMRegE510 = new ArrayList<QueMRegE510Bean>();

	private List<QueMRegE520Bean> queMRegE520 = new ArrayList<QueMRegE520Bean>();

	private List<QueMRegE530Bean> queMRegE530 = new ArrayList<QueMRegE530Bean>();

	private LivDEFD dmEFD = null;
	private LivDLiv dmLIV = null;
	private EstBibService estbib = null;

	private void gravaRegistroE500(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro) throws Exception {
		/*
		 * REGISTRO E500: APURACAO DO IPI REGISTRO: E500 NIVEL HIERARQUICO: 2 TIPO:
		 * MONETARIO OCORRENCIA: 1:N CAMPO 01 - TEXTO FIXO CONTENDO "E500";
		 *
		 * CAMPO 02 - IND_PER_APUR - TIPO N - IMPORTANTE INDICADOR DO PERIODO DE
		 * APURACAO DO IPI; 0 - MENSAL; 1 - QUINZENAL; 9 - OUTROS (Nota 1);
		 */

		QueMRegE500Bean e500 = new QueMRegE500Bean();
		e500.setReg("E500");

		// Only "D" sets indicator 1. Any other value is written as 0, and a null column throws
		// NullPointerException.
		if (rs_queReg0000.getString("SALDOLIVQUINZIPI").equals("D"))// FREQUENCIA IPI == 'D'
		{
			e500.setIndApur("1");
		} else {
			e500.setIndApur("0");
		}

		/*
		 * CAMPO 03 - DT_INI - TIPO N - IMPORTANTE DATA INICIAL PERIODO APURACAO;
		 *
		 * CAMPO 04 - DT_FIN - TIPO N - IMPORTANTE DATA FINAL PERIODO DE APURACAO;
		 */

		e500.setDtIni(StringUtils.formatTimestamp(datInicial, "ddMMyyyy"));
		e500.setDtFin(StringUtils.formatTimestamp(datFinal, "ddMMyyyy"));

		queMRegE500.add(e500);

		gravaRegistroE510(datInicial, datFinal, parametro);
		// E520 must run after E510 and E530. They set fcurTotalCredito, fcurTotalDebito,
		// fcurTotalInd0 and fcurTotalInd1, which become its credit and debit fields. Moving it
		// earlier would read stale values or null.
		gravaRegistroE530(datInicial, datFinal, parametro);
		gravaRegistroE530_DFis(datInicial, datFinal, parametro);
		gravaRegistroE520(datInicial, datFinal, parametro);
	}

	private void gravaRegistroE520(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro) throws Exception {
		/*
		 * REGISTRO E520: APURACAO DO IPI CONSOLIDADA REGISTRO: E520 NIVEL HIERARQUICO:
		 * 3 TIPO: MONETARIO OCORRENCIA: 1-1 CAMPO 01 - TEXTO FIXO CONTENDO "E520"
		 */

		if (!registroMarcado("E520", ""))
			return;

		QueMRegE520Bean e520 = new QueMRegE520Bean();
		e520.setReg("E520");

		/*
		 * VL_SD_ANT_IPI - TIPO N - IMPORTANTE SALDO CREDOR DO PERIODO
		 * ANTERIOR;
		 */
		e520.setVlSdAntIpi(dmLIV.getValorTGFLOU(parametro.getCodEmpresa(), new BigDecimal(7),
				datInicial, "P"));

		/*
		 * VL_CRED_IPI - TIPO N - IMPORTANTE TOTAL DOS CREDITOS;
		 */
		e520.setVlCredIpi(fcurTotalCredito);

		/*
		 * VL_OC_IPI - Outros creditos
		 */
		e520.setVlOcIpi(fcurTotalInd1);

		/*
		 * VL_DEB_IPI - TIPO N - IMPORTANTE TOTAL DOS DEBITOS;
		 */
		e520.setVlDebIpi(fcurTotalDebito);

		/*
		 * VL_OD_IPI - Outros debitos
		 */
		e520.setVlOdIpi(fcurTotalInd0);

		/*
		 * VL_SC_IPI - TIPO N - IMPORTANTE VALOR TOTAL DO SALDO CREDOR
		 * TRANSPORTADO PARA O PERIODO SEGUINTE;
		 */
		/*
		 * VL_SD_IPI - TIPO N - IMPORTANTE VALOR TOTAL DO SALDO DEVEDOR
		 * (DEDUZIDO O SALDO CREDOR DO PERIODO ANTERIOR);
		 */
		BigDecimal curTotCred = e520.getVlSdAntIpi().add(e520.getVlCredIpi()).add(e520.getVlOcIpi());
		BigDecimal curTotDeb = e520.getVlDebIpi().add(e520.getVlOdIpi());
		BigDecimal totApu = curTotDeb.subtract(curTotCred);

		e520.setVlScIpi(BigDecimal.ZERO);
		e520.setVlSdIpi(BigDecimal.ZERO);

		// A zero result goes to VL_SD_IPI, so both balances stay zero and neither is ever
		// negative.
		if (totApu.compareTo(BigDecimal.ZERO) >= 0) {
			e520.setVlSdIpi(totApu);
		} else {
			e520.setVlScIpi(totApu.abs());
		}

		queMRegE520.add(e520);

	}

	private void gravaRegistroE530(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro) throws Exception {
		/*
		 * REGISTRO E530: ACERTOS DE OUTROS DEBITOS E CREDITOS REGISTRO: E530 NIVEL
		 * HIERARQUICO: 3 TIPO: DADOS CADASTRAIS OCORRENCIA: 1-N
		 */

		fcurTotalInd0 = BigDecimal.ZERO;
		fcurTotalInd1 = BigDecimal.ZERO;

		if (!registroMarcado("E530", ""))
			return;

		queRegE530.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegE530.setNamedParameter("DATA", datInicial);

		rs_queRegE530 = new ResultSetDecorator(queRegE530.executeQuery(), "queRegE530");

		try {
			while (rs_queRegE530.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegE530Bean e530 = new QueMRegE530Bean();
				e530.setReg("E530");

				/*
				 * CAMPO 02 - IND_AJ - TIPO C - IMPORTANTE INFORMACAO SOBRE O IPI REF AO
				 * PERIODO DETALHADA: 0 - APURACAO DO IPI; 1 - OUTROS DEBITOS E CREDITOS;
				 */
				switch (rs_queRegE530.getInt("CODIGO")) {
					// Codes 10, 11 and 12 go to IND_AJ 0 and are summed into VL_OD_IPI. Every
					// other code goes to IND_AJ 1 and is summed into VL_OC_IPI.
					case 10:
					case 11:
					case 12: {
						e530.setIndAj("0");
						fcurTotalInd0 = fcurTotalInd0.add(rs_queRegE530.getBigDecimal("VALOR"));
						break;
					}
					default: {
						e530.setIndAj("1");
						fcurTotalInd1 = fcurTotalInd1.add(rs_queRegE530.getBigDecimal("VALOR"));
						break;
					}
				}

				/*
				 * CAMPO 03 - VL_AJ - TIPO N - IMPORTANTE VALOR DO AJUSTE;
				 */
				e530.setVlAj(rs_queRegE530.getBigDecimal("VALOR"));

				/*
				 * CAMPO 04 - COD_AJ - TIPO C - IMPORTANTE CODIGO DO AJUSTE
				 */
				e530.setCodAj(StringUtils.padl(rs_queRegE530.getBigDecimal("CODAJUSTE"), 3));
				e530.setIndDoc(rs_queRegE530.getString("ORIGPROCESSO"));
				e530.setNumDoc(rs_queRegE530.getString("NUMPROCESSO"));
				e530.setDescrAj(retirarLineFeed(rs_queRegE530.getString("OBSERVACAO")));

				queMRegE530.add(e530);
			}
		} finally {
			// Closed even when a row fails, so the query can be run again on the next call.
			JdbcUtils.closeResultSet(rs_queRegE530);
		}
	}

	private void gravaRegistroE510(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro)
			throws Exception {
		/*
		 * REGISTRO E510: CONSOLIDACAO DO IPI REGISTRO: E510 NIVEL HIERARQUICO: 3 TIPO:
		 * MONETARIO OCORRENCIA: 1:N CAMPO 01 - TEXTO FIXO CONTENDO "E510";
		 */

		fcurTotalDebito = BigDecimal.ZERO;
		fcurTotalCredito = BigDecimal.ZERO;

		if (!registroMarcado("E510", ""))
			return;

		queRegE510.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegE510.setNamedParameter("DTINI", datInicial);
		queRegE510.setNamedParameter("DTFIM", datFinal);

		rs_queRegE510 = new ResultSetDecorator(queRegE510.executeQuery(), "queRegE510");

		try {
			while (rs_queRegE510.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegE510Bean e510 = new QueMRegE510Bean();
				e510.setReg("E510");

				/*
				 * CAMPO 02 - CFOP - TIPO N - IMPORTANTE CODIGO FISCAL DE OPERACOES E PRESTACOES
				 * DA TABELA 5.2;
				 */
				e510.setCfopComp(rs_queRegE510.getLong("CODCFO"));
				e510.setCfop(StringUtils.stringZero(String.valueOf(e510.getCfopComp()), 4));

				/*
				 * CAMPO 03 - CST_IPI - TIPO N - IMPORTANTE CODIGO DE SITUACAO TRIBUTARIA DA
				 * TABELA 5.4;
				 */
				e510.setCstIpi(StringUtils.stringZero(Integer.valueOf(rs_queRegE510.getInt("CSTIPI")), 2));

				/*
				 * CAMPO 04 - VL_CONT_IPI - TIPO N - IMPORTANTE VALOR CONTABIL - SOMATORIA DOS
				 * VALORES CONTABEIS PARA IGUAL CFOP E CST;
				 */
				e510.setVlContIpi(rs_queRegE510.getBigDecimal("VLRCTB"));

				/*
				 * CAMPO 05 - VL_BC_IPI - TIPO N - IMPORTANTE BASE DE CALCULO DO IPI;
				 */
				e510.setVlBcIpi(rs_queRegE510.getBigDecimal("BASEIPI"));

				/*
				 * CAMPO 06 - VL_IPI - TIPO N VALOR DO IPI;
				 */
				e510.setVlIpi(rs_queRegE510.getBigDecimal("VLRIPI"));

				queMRegE510.add(e510);

				// CFOPs 1000 to 3999 add to the credit total, and 5000 to 6999 add to the debit
				// total. Any other code is listed in E510 but counted in neither, e.g. 5102 adds
				// to debits and 7101 to nothing.
				if ((e510.getCfopComp() < 1000) || (e510.getCfopComp() > 3999)) {
					if ((e510.getCfopComp() < 5000) || (e510.getCfopComp() > 6999)) {
					} else {
						fcurTotalDebito = fcurTotalDebito.add(e510.getVlIpi());
					}
				} else {
					fcurTotalCredito = fcurTotalCredito.add(e510.getVlIpi());
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE510);
		}
	}

	private void gravaRegistroE200(LivUEFDBean parametro) throws Exception {
		List<String> lisUF = new ArrayList<String>();

		String UF;
		BigDecimal codUF;
		Timestamp datFinal;

		int ano, mes, dia;
		int iUF, i;
		String strAux;

		if (!registroMarcado("E200", ""))
			return;

		// Cleared first so rows from an earlier call are not mixed into this run.
		queMRegE200.clear();
		queMRegE210.clear();
		queMRegE220.clear();
		queMRegE230.clear();
		queMRegE240.clear();
		queMRegE250.clear();

		try {
			for (Map.Entry<String, QueMAuxICMSSTBean> entry : queMAuxICMSST.entrySet()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMAuxICMSSTBean mAux = entry.getValue();

				if (lisUF.indexOf(mAux.getUf()) == -1) {
					lisUF.add(mAux.getUf());
				}
			}

			// Rewinds the result set so that every row is read again, even if an earlier step
			// already walked it.
			rs_queTSIIUF.beforeFirst();

			while (rs_queTSIIUF.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				if (lisUF.indexOf(rs_queTSIIUF.getString("UF")) == -1) {
					lisUF.add(rs_queTSIIUF.getString("UF"));
				}
			}

			if (!lisUF.contains(rs_queReg0000.getString("UF"))) {
				lisUF.add(rs_queReg0000.getString("UF"));
			}

			if (lisUF.size() > 0) {
				datFinal = parametro.getDtFinal();

				for (iUF = 0; iUF < lisUF.size(); iUF++) {
					BackgroundProcess.getInstance().isCanceledProcess();

					ResultSetDecorator rs_queTSIUFS = null;
					Timestamp datInicial = null;

					try {
						queTSIUFS.setNamedParameter("UF", lisUF.get(iUF));
						rs_queTSIUFS = new ResultSetDecorator(queTSIUFS.executeQuery(), "queTSIUFS");

						// A UF with no row in queTSIUFS gets no E200 at all.
						if (rs_queTSIUFS.next()) {
							UF = lisUF.get(iUF);

							strAux = rs_queReg0000.getString("SALDOLIVQUINZ");
							codUF = rs_queTSIUFS.getBigDecimal("CODUF");

							if (strAux.equals("M"))// FREQUENCIA ICMS == 'M' (MENSAL)
							{
								gravaRegistroE200(UF, codUF, parametro);
								qtdRegE200 = qtdRegE200 + geraRegistroE200(parametro);
							} else if (strAux.equals("Q"))// FREQUENCIA ICMS == 'Q' (QUINZENAL)
							{
								ano = getYearFromTimestamp(parametro.getDtInicial());
								mes = getMonthFromTimestamp(parametro.getDtInicial());
								dia = getDayFromTimestamp(parametro.getDtInicial());

								// Quinzenal runs in two passes, day 1 to 15 and then 16 to month
								// end, each cut at DtFinal. For a period of the 1st to the 10th,
								// the second pass starts on the 16th and breaks, leaving one E200.
								for (i = 1; i <= 2; i++) {
									BackgroundProcess.getInstance().isCanceledProcess();

									if ((dia >= 1) && (dia <= 15)) {
										datInicial = encodeDate(ano, mes, dia);
										datFinal = encodeDate(ano, mes, 15);

										if (datFinal.getTime() > parametro.getDtFinal().getTime())
											datFinal = parametro.getDtFinal();

										dia = 16;
									} else {
										datInicial = encodeDate(ano, mes, dia);

										if (datInicial.getTime() > parametro.getDtFinal().getTime())
											break;

										datFinal = estbib.DataFimMes(parametro.getDtInicial());

										if (datFinal.getTime() > parametro.getDtFinal().getTime())
											datFinal = parametro.getDtFinal();
									}

									gravaRegistroE200(UF, codUF, parametro);
									qtdRegE200 = qtdRegE200 + geraRegistroE200(parametro);
								}
							} else if (strAux.equals("D")) {
								ano = getYearFromTimestamp(parametro.getDtInicial());
								mes = getMonthFromTimestamp(parametro.getDtInicial());
								dia = getDayFromTimestamp(parametro.getDtInicial());

								// Decendial runs in up to three passes: 1 to 10, 11 to 20, and 21
								// to month end. Each stops early once its start passes DtFinal.
								for (i = 1; i <= 3; i++) {
									BackgroundProcess.getInstance().isCanceledProcess();

									if ((dia >= 1) && (dia <= 10)) {
										datInicial = encodeDate(ano, mes, dia);
										datFinal = encodeDate(ano, mes, 10);

										if (datFinal.getTime() > parametro.getDtFinal().getTime())
											datFinal = parametro.getDtFinal();

										dia = 11;
									} else if ((dia >= 11) && (dia <= 20)) {
										datInicial = encodeDate(ano, mes, dia);

										if (datInicial.getTime() > parametro.getDtFinal().getTime())
											break;

										datFinal = encodeDate(ano, mes, 20);

										if (datFinal.getTime() > parametro.getDtFinal().getTime())
											datFinal = parametro.getDtFinal();

										dia = 21;
									} else {
										datInicial = encodeDate(ano, mes, dia);

										if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
											break;
										}

										datFinal = estbib.DataFimMes(parametro.getDtInicial());

										if (datFinal.getTime() > parametro.getDtFinal().getTime())
											datFinal = parametro.getDtFinal();
									}

									gravaRegistroE200(UF, codUF, parametro);
									qtdRegE200 = qtdRegE200 + geraRegistroE200(parametro);
								}
							} else {
								// Any frequency other than M, Q or D aborts the whole generation.
								throw new Exception(
										"A empresa deve estar configurada com Freq\u00fc\u00eancia do saldo livro ICMS decendial, quinzenal ou mensal.");
							}
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queTSIUFS);
					}
				}
			}
		} finally {
			lisUF.clear();
		}

		// The 9900 counts are written once, after every UF has been processed. The counters
		// themselves are never reset here.
		gravaRegistro9900("E200", qtdRegE200);
		gravaRegistro9900("E210", qtdRegE210);
		gravaRegistro9900("E220", qtdRegE220);
		gravaRegistro9900("E230", qtdRegE230);
		gravaRegistro9900("E240", qtdRegE240);
		gravaRegistro9900("E250", qtdRegE250);

		queMRegE200.clear();
		queMRegE210.clear();
		queMRegE220.clear();
		queMRegE230.clear();
		queMRegE240.clear();
		queMRegE250.clear();
		// The ICMS-ST auxiliary map is emptied here, so the ST totals read from it return zero if
		// called after this point.
		queMAuxICMSST.clear();
	}

	private void gravaRegistroE200(String UF, BigDecimal codUF, LivUEFDBean parametro) throws Exception {
		/*
		 * REGISTRO E200: SALDO APURACAO DO ICMS REGISTRO: E200 NIVEL HIERARQUICO: 2
		 * TIPO: MONETARIO OCORRENCIA: 1:N
		 *
		 * CAMPO 01 - TEXTO FIXO CONTENDO "E200";
		 */

		QueMRegE200Bean e200 = new QueMRegE200Bean();
		e200.setReg("E200");

		/*
		 * CAMPO 02 - UF - TIPO C - IMPORTANTE SIGLA DA UNIDADE DA FEDERACAO A QUAL SE
		 * REFERE A INFORMACAO;
		 */

		e200.setUf(UF);

		/*
		 * CAMPO 03 - DT_INI - TIPO N - IMPORTANTE DATA INICIAL PERIODO APURACAO;
		 *
		 * CAMPO 04 - DT_FIN - TIPO N - IMPORTANTE DATA FINAL PERIODO DE APURACAO;
		 */

		e200.setDtIni(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));
		e200.setDtFin(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));

		queMRegE200.add(e200);

		gravaRegistroE210(UF, codUF, parametro);
	}

	private void gravaRegistroE210(String UF, BigDecimal codUF, LivUEFDBean parametro) throws Exception {
		/*
		 * REGISTRO E210: APURACAO DO ICMS - DESENVOLVIMENTO E TOTAIS (JUNTO COM OS
		 * REGISTROS E220, E230 E E240) REGISTRO: E210 NIVEL HIERARQUICO: 3 TIPO:
		 * MONETARIO OCORRENCIA: 1-N
		 */

		MutableDouble valorTotal2 = new MutableDouble(),
				valorTotal3 = new MutableDouble(),
				valorTotal6 = new MutableDouble(),
				valorTotal7 = new MutableDouble(),
				valorTotal12 = new MutableDouble(),
				valorTotal15 = new MutableDouble();

		if (!registroMarcado("E210", ""))
			return;

		// UF "EX" keeps its E200 but gets no E210 and, because E250 is called from here, no E250
		// either.
		if (UF.equals("EX"))// IGNORA UF "EX"
		{
			return;
		}

		QueMRegE210Bean e210 = new QueMRegE210Bean();
		e210.setReg("E210");

		// E220 must run first, because it fills the valorTotal accumulators read below.
		gravaRegistroE220(UF, codUF, valorTotal2, valorTotal3, valorTotal6, valorTotal7, valorTotal12, valorTotal15,
				parametro);

		/*
		 * CAMPO 02 - IND_MOV_ST - TIPO N - IMPORTANTE INDICADOR DE MOVIMENTO: 0 - SEM
		 * OPERACOES COM ST; 1 - COM OPERACOES COM ST;
		 */

		/*
		 * CAMPO 03 - VL_SLD_CRED_ANT_ST - TIPO N - IMPORTANTE SALDO CREDOR DE PERIODO
		 * ANTERIOR - ST;
		 */

		/*
		 * CAMPO 04 - VL_DEVOL_ST - TIPO N - IMPORTANTE VALOR DEVOLUCOES DE MERCADORIAS
		 * - ST;
		 */

		/*
		 * CAMPO 05 - VL_RESSARC_ST - TIPO N - IMPORTANTE VALOR DOS RESSARCIMENTOS - ST;
		 */

		/*
		 * CAMPO 06 - VL_OUT_CRED_ST - TIPO N - IMPORTANTE OUTROS CREDITOS - ST;
		 */

		/*
		 * CAMPO 07 - VL_AJ_CREDITOS_ST - TIPO N - IMPORTANTE VALOR DE AJUSTES A
		 * CREDITO DE ICMS ST, DE ACORDO COM CODIGOS DA TABELA 5.1.1;
		 */

		/*
		 * CAMPO 08 - VL_RETENCAO_ST - TIPO N - IMPORTANTE VALOR DO ICMS ST RETIDO
		 * NAS SAIDAS;
		 */

		/*
		 * CAMPO 09 - VL_OUT_DEB_ST - TIPO N - IMPORTANTE OUTROS DEBITOS-ST,
		 * DETALHADOS POR CODIGOS;
		 */

		/*
		 * CAMPO 10 - VL_AJ_DEBITOS_ST - TIPO N - IMPORTANTE VALOR DE AJUSTES A DEBITO
		 * DE ICMS ST, DE ACORDO COM CODIGOS DA TABELA 5.1.1;
		 */

		/*
		 * CAMPO 11 - VL_SLD_DEV_ANT_ST - TIPO N - IMPORTANTE SALDO DEV DO PERI. ANT.
		 * ST (DESCONTANDO O SALDO CREDOR DO PERIODO ANTERIOR);
		 */

		/*
		 * CAMPO 12 - VL_DEDUCOES_ST - TIPO N - IMPORTANTE VALOR DE DEDUCOES;
		 */

		/*
		 * CAMPO 13 - VL_ICMS_RECOL_ST - TIPO N - IMPORTANTE SALDO DEV. APOS AS DEDUCOES
		 * - ST;
		 */

		/*
		 * CAMPO 14 - VL_SLD_CRED_ST_TRANSPORTAR - TIPO N - IMPORTANTE SALDO CREDOR A
		 * TRANSP. PARA OS PERI. SEG.ST;
		 */

		/*
		 * CAMPO 15 - DEB_ESP_ST - TIPO N IMPORTANTE DEBITOS ESPECIAIS DE ICMS ST.
		 */

		if (!StringUtils.isEmpty(UF) && UF.equals(rs_queReg0000.getString("UF"))) {
			e210.setVlAjCreditosSt(valortotalc197E210vlAjCreditosSt);
			e210.setVlAjDebitosSt(valortotalc197E210vlAjDebitosSt);
			e210.setVlDeducoesSt(valortotalc197E210vlDeducoesSt);
			e210.setDebEspSt(valortotalc197E210debEspSt);

			valortotalc197E210vlAjCreditosSt = BigDecimal.ZERO;
			valortotalc197E210vlAjDebitosSt = BigDecimal.ZERO;
			valortotalc197E210vlDeducoesSt = BigDecimal.ZERO;
			valortotalc197E210debEspSt = BigDecimal.ZERO;
		} else {
			e210.setVlAjCreditosSt(BigDecimal.ZERO);
			e210.setVlAjDebitosSt(BigDecimal.ZERO);
			e210.setVlDeducoesSt(BigDecimal.ZERO);
			e210.setDebEspSt(BigDecimal.ZERO);
		}

		e210.setVlSldCredAntSt(dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(), new BigDecimal(9), parametro.getDtInicial(), "S", 0L));
		e210.setVlDevolSt(getTotalICMSST_Devolucao(UF, parametro));
		e210.setVlRessarcSt(getTotalICMSST_Ressarcimento(UF, parametro));
		// VL_OUT_CRED_ST = valorTotal6 + valorTotal7 + the ST credits from entry CFOPs found by
		// getTotalICMSST_OutrosCreditos.
		e210.setVlOutCredSt(BigDecimal.valueOf(valorTotal6.doubleValue() + valorTotal7.doubleValue()
				+ getTotalICMSST_OutrosCreditos(UF, parametro).doubleValue()));
		e210.setVlRetencaoSt(getTotalICMSST_Retencao(UF, parametro)
		);
		e210.setVlOutDebSt(BigDecimal.valueOf(valorTotal2.doubleValue() + valorTotal3.doubleValue()));

		// VL_SLD_DEV_ANT_ST = (retention + other debits + debit adjustments) - (previous credit +
		// returns + refunds + other credits + credit adjustments). Example: 500 - (100 + 50) =
		// 350.
		e210.setVlSldDevAntSt(e210.getVlRetencaoSt().add(e210.getVlOutDebSt())
				.add(e210.getVlAjDebitosSt())
				.subtract((e210.getVlSldCredAntSt()
						.add(e210.getVlDevolSt()))
						.add(e210.getVlRessarcSt()).add(e210.getVlOutCredSt())
						.add(e210.getVlAjCreditosSt())));

		// A negative balance becomes the credit to carry forward, e.g. -80 gives
		// VL_SLD_CRED_ST_TRANSPORTAR 80 and VL_SLD_DEV_ANT_ST 0.
		if (e210.getVlSldDevAntSt().compareTo(BigDecimal.ZERO) >= 0) {
			e210.setVlSldCredStTransportar(BigDecimal.ZERO);
		} else {
			e210.setVlSldCredStTransportar(e210.getVlSldDevAntSt().abs());
			e210.setVlSldDevAntSt(BigDecimal.ZERO);
		}

		// Deductions are added after the balance is settled, so they reduce only VL_ICMS_RECOL_ST.
		e210.setVlDeducoesSt(
				BigDecimal.valueOf(e210.getVlDeducoesSt().doubleValue() + valorTotal12.doubleValue()));
		e210.setVlIcmsRecolSt(e210.getVlSldDevAntSt().subtract(e210.getVlDeducoesSt()));
		e210.setDebEspSt(
				BigDecimal.valueOf(e210.getDebEspSt().doubleValue() + valorTotal15.doubleValue()));

		// Sem movimento de ST quando todos os valores abaixo forem zero
		if ((e210.getVlDevolSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlRessarcSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlOutCredSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlAjCreditosSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlRetencaoSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlOutDebSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlAjDebitosSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlDeducoesSt().compareTo(BigDecimal.ZERO) == 0)) {
			e210.setIndMovSt("0");
		} else {
			e210.setIndMovSt("1");
		}

		queMRegE210.add(e210);

		gravaRegistroE250(codUF, parametro);
	}

	private BigDecimal getTotalICMSST_Retencao(String UF, LivUEFDBean parametro) throws Exception {
		/*
		 * Soma o ICMS ST da UF no periodo para CFOPs de 5000 a 6999.
		 */

		BigDecimal result = BigDecimal.ZERO;

		for (Map.Entry<String, QueMAuxICMSSTBean> entry : queMAuxICMSST.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMAuxICMSSTBean mAux = entry.getValue();

			// Both ends of the date range are inclusive, compared in milliseconds. Only exit CFOPs
			// 5000 to 6999 count as retention.
			if ((mAux.getUf().equals(UF)) && ((mAux.getData().getTime() >= parametro.getDtInicial().getTime())
					&& (mAux.getData().getTime() <= parametro.getDtFinal().getTime())
					&& (mAux.getCodCfo() >= 5000) && (mAux.getCodCfo() <= 6999))) {
				result = result.add(mAux.getVlIcmsSt());
			}
		}

		return result;
	}

	private BigDecimal getTotalICMSST_OutrosCreditos(String UF, LivUEFDBean parametro) throws Exception {
		/*
		 * Soma o ICMS ST da UF no periodo para CFOPs de 1000 a 2999, exceto entradas
		 * de ressarcimento e de devolucao de ST.
		 */

		BigDecimal result = BigDecimal.ZERO;

		for (Map.Entry<String, QueMAuxICMSSTBean> entry : queMAuxICMSST.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMAuxICMSSTBean mAux = entry.getValue();

			// Only CFOPs 1949 and 2949 are checked as devolution with movement type "D". Every
			// other CFOP is checked with an empty type.
			String tipMov = Arrays.asList(1949L, 2949L).contains(mAux.getCodCfo()) ? "D" : "";

			// Entry CFOPs 1000 to 2999 count here unless they are ST refund or ST devolution
			// entries. Those are reported through VL_RESSARC_ST and VL_DEVOL_ST instead.
			if ((mAux.getUf().equals(UF)) && ((mAux.getData().getTime() >= parametro.getDtInicial().getTime())
					&& (mAux.getData().getTime() <= parametro.getDtFinal().getTime())
					&& (mAux.getCodCfo() >= 1000) && (mAux.getCodCfo() <= 2999))
					&& !dmEFD.entradaDeRessarcimentoDeST(mAux.getCodCfo())
					&& !dmEFD.entradaDeDevolucaoDeST(mAux.getCodCfo(), tipMov)) {
				result = result.add(mAux.getVlIcmsSt());
			}
		}

		return result;
	}

}
