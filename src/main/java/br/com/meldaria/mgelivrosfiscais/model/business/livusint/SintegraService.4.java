package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.ObjectNotFoundException;

/**
 * Builds the type 88 lines of the Sintegra file. The counters and totals below are instance state
 * shared by the Registro8880 helpers, so one instance serves one file at a time.
 */
public class SintegraService {

	EntityFacade entityFacade;

	LivDTSin dmSintegra = null;

	List<MemObsBean> memObs = new ArrayList<>();
	
	/**
	 * Running sequence for every type 88 line. It goes up once per line written, so the value 12
	 * is written as "000000012".
	 */
	int fintSequencial88 = 0;

	/**
	 * Shared accumulators that Registro8880_Acumular adds to and Registro8880_GravarAcumulado
	 * reads. Each group must call Registro8880_ZerarAcumuladores first, or one group's totals
	 * would carry into the next.
	 */
	double curSTENTRADA = 0;
	double curVLRCTB = 0;
	double curBASEICMS = 0;
	double curVLRICMS = 0;
	double curSTFONTE = 0;
	double curISENTASICMS = 0;
	double curOUTRASICMS = 0;
	double curBASEIPI = 0;
	double curVLRIPI = 0;
	double curISENTASIPI = 0;
	double curOUTRASIPI = 0;

	/**
	 * Writes the 7700 adjustment lines, the entry (80xx) and exit (82xx) summaries, the 85xx
	 * balance lines and the 8900 observation lines. Returns the number of lines written.
	 */
	private int Registro8880(SintegraBean params, BufferedWriter out) throws Exception {
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 8880...");
		int result = 0;
		double curDeducoes = 0;
		double curOutrosCred = 0;
		double curEstornoCred = 0;
		double curOutrosDeb = 0;
		double curEstornoDeb = 0;
		double curTotCampo07_7700 = 0;
		double curSaldoAnt = 0;
		List<String> lisAux = new ArrayList<String>();
		boolean isNext;
		try {
			// Observations collected here are written as 8900 lines at the end. Clearing first
			// keeps a second run from writing them twice.
			memObs.clear();
			int SeqObs;
			int intSeqObs = 0;
			DynamicVO queTGFAJAVO = null;
			// Selecionando apurações do ICMS...
			try {
				FinderWrapper finderWrapper = new FinderWrapper("AjusteApuracao",
						"AJA.CODEMP = ? AND AJA.DTREF BETWEEN ? AND ? AND AJA.TIPIMPOSTO = 'C' AND AJA.TIPAPURACAO IN (2,3,6,7,12,9)");
				finderWrapper.setFinderArguments(new Object[] { params.getCodEmpresa(), params.getDtInicial(),
						params.getDtFinal() });
				Collection<?> entity = entityFacade.findByDynamicFinder("AjusteApuracao", finderWrapper);
				for (Object vo : entity) {			
					BackgroundProcess.getInstance().isCanceledProcess();
					queTGFAJAVO = (DynamicVO) vo;
									

					// Each adjustment type feeds one credit or debit total that is used later in
					// the 8500, 8510 and 8520 lines.
					if (queTGFAJAVO.asInt("TIPAPURACAO") == 2) {
						curOutrosDeb += queTGFAJAVO.asDouble("VLRAJUSTE");
					} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 3) {
						curEstornoCred += queTGFAJAVO.asDouble("VLRAJUSTE");
					} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 6) {
						curOutrosCred += queTGFAJAVO.asDouble("VLRAJUSTE");
					} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 7) {
						curEstornoDeb += queTGFAJAVO.asDouble("VLRAJUSTE");
					} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 9) {
						curSaldoAnt += queTGFAJAVO.asDouble("VLRAJUSTE");
						// Type 9 only adds to the opening balance used in 8510. It gets no 7700
						// line and no observation.
						continue;
					} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 12) {
						curDeducoes += queTGFAJAVO.asDouble("VLRAJUSTE");
					}
					String strApur = "";
					// Type 12 is written with subtype "13". The other types are written as their
					// own number padded to two digits, for example 2 becomes "02".
					if (queTGFAJAVO.asInt("TIPAPURACAO") == 12) {
						strApur = "13";
					} else {
						strApur = StringUtils.padl(queTGFAJAVO.asBigDecimal("TIPAPURACAO"), 2, '0');
					}

					if (!queTGFAJAVO.asString("OBSERVACAO").isEmpty()) {
						// Observation sequence numbers start at 1 and count only adjustments that
						// have text. An adjustment without text gets sequence 0 in its 7700 line.
						intSeqObs++;
						MemObsBean _memObs = new MemObsBean();
						SeqObs = intSeqObs;

						_memObs.setSequencia(new BigDecimal(intSeqObs));
						if (queTGFAJAVO.asInt("TIPAPURACAO") == 2) {
							_memObs.setLivro("40");
						} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 3) {
							_memObs.setLivro("45");
						} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 6) {
							_memObs.setLivro("50");
						} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 7) {
							_memObs.setLivro("45");
						} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 12) {
							_memObs.setLivro("57");
						}
						_memObs.setDATA(queTGFAJAVO.asTimestamp("DTREF"));
						_memObs.setObservacao(queTGFAJAVO.asString("OBSERVACAO"));
						memObs.add(_memObs);
					} else {
						SeqObs = 0;
					}

					// This total is subtracted from the exit ST total in field 3 of the 8530 line.
					if ((strApur.equals("07") && queTGFAJAVO.asString("CODAJUSTE").equals("B"))
							|| (strApur.equals("13") && queTGFAJAVO.asString("CODAJUSTE").equals("D"))) {
						curTotCampo07_7700 += queTGFAJAVO.asDouble("VLRAJUSTE");
					}

					fintSequencial88++;
					// Fixed-width layout: "88", a 9-digit sequence, "7700", a 2-digit subtype, the
					// adjustment code, the value, the period as yyyyMM, two 30-character process
					// fields, "00" and a 5-digit observation sequence.
					out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "7700" + strApur
							+ queTGFAJAVO.asString("CODAJUSTE")
							+ NroPuro(
									StringUtils.formatNumeric("00000000000.00", queTGFAJAVO.asBigDecimal("VLRAJUSTE")))
							+ StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM")
							+ StringUtils.padr(queTGFAJAVO.asString("NUMPROCESSO"), 30)
							+ StringUtils.padr(queTGFAJAVO.asString("ORIGPROCESSO"), 30) + "00"
							+ StringUtils.padl(Integer.valueOf(SeqObs), 5, '0'));

					out.write("\r\n");
					result++;
				}
			} catch (ObjectNotFoundException e) {
			}
			NativeSql query = null;
			ResultSetDecorator rsQuery = null;

			try {
				isNext = false;
				// Totalizando entradas...
				Registro8880_ZerarAcumuladores();
				query = dmSintegra.queTotCFO();
				query.setNamedParameter("CODEMP", params.getCodEmpresa());
				query.setNamedParameter("DTINI", params.getDtInicial());
				query.setNamedParameter("DTFIM", params.getDtFinal());
				// CFOP range 1000 to 3999 selects entries. The same query is run again later with
				// 5000 to 7999 for exits.
				query.setNamedParameter("CFOINI", Integer.valueOf(1000));
				query.setNamedParameter("CFOFIM", Integer.valueOf(3999));
				
				// The cursor must be scrollable because beforeFirst rewinds it for each subtype
				// and again for the grand total.
				query.setScrollableResult(true);
				rsQuery = new ResultSetDecorator(query.executeQuery());

				/* Entradas */
				lisAux.clear();
				lisAux.add("8000");
				lisAux.add("8001");
				lisAux.add("8002");
				for (String strlist : lisAux) {
					BackgroundProcess.getInstance().isCanceledProcess();
					Registro8880_ZerarAcumuladores();
					// each subtype scans all rows again
					if (isNext) {
						rsQuery.beforeFirst();
					}
					while (rsQuery.next()) {
						isNext = true;
						BackgroundProcess.getInstance().isCanceledProcess();
						if (rsQuery.getString("TIPO").equals(strlist)) {
							Registro8880_Gravar(strlist + "00", rsQuery, out);
							result++;
							Registro8880_Acumular(rsQuery);
						}
					}
					// A subtotal line is written even when no row matched, so every subtype has
					// one, with zeros if empty.
					Registro8880_GravarAcumulado(strlist + "01", out);
					result++;

					// Only subtype 8001 is followed by the extra 800102 total, which comes from
					// its own query.
					if (strlist.equals("8001")) {
						Registro8880_ZerarAcumuladores();
						dmSintegra.queTotEntSudeste().setNamedParameter("CODEMP", params.getCodEmpresa());
						dmSintegra.queTotEntSudeste().setNamedParameter("DTINI", params.getDtInicial());
						dmSintegra.queTotEntSudeste().setNamedParameter("DTFIM", params.getDtFinal());
						ResultSetDecorator rs_queTotEntSudeste = new ResultSetDecorator(
								dmSintegra.queTotEntSudeste().executeQuery());
						try {
							while (rs_queTotEntSudeste.next()) {
								BackgroundProcess.getInstance().isCanceledProcess();
								Registro8880_Acumular(rs_queTotEntSudeste);
							}
							/* Totalizando entradas do Sudeste... */
							Registro8880_GravarAcumulado("800102", out);
							result++;
						} finally {
							JdbcUtils.closeResultSet(rs_queTotEntSudeste);
						}
					}
				}

				/* Totalizador de entradas */
				Registro8880_ZerarAcumuladores();
				// The 8010 total adds up every row in the range, not only the rows of subtypes
				// 8000 to 8002.
				if (isNext) {
					rsQuery.beforeFirst();
					while (rsQuery.next()) {
						BackgroundProcess.getInstance().isCanceledProcess();
						Registro8880_Acumular(rsQuery);
					}
				}
				// Saved before the accumulators are reset. The 8530 line needs the entry ST after
				// the exit totals have replaced it.
				double CurIcmsSubstitutoEntradas = curSTENTRADA;
				fintSequencial88++;
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8010" + 
						NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRCTB)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTFONTE)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTENTRADA)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASIPI))));
				result++;
				
				// The entry ICMS is the credit used in 8510.
				double curCred = curVLRICMS;
				// Totalizando saídas...
				Registro8880_ZerarAcumuladores();
				// Closed before the query runs again, because rsQuery is then reassigned to the
				// exit result.
				JdbcUtils.closeResultSet(rsQuery);
					
				isNext = false;
				query.setNamedParameter("CFOINI", Integer.valueOf(5000));
				query.setNamedParameter("CFOFIM", Integer.valueOf(7999));
				
				rsQuery = new ResultSetDecorator(query.executeQuery());

				lisAux.clear();
				lisAux.add("8200");
				lisAux.add("8201");
				lisAux.add("8202");
				for (String StrLine : lisAux) {
					BackgroundProcess.getInstance().isCanceledProcess();
					Registro8880_ZerarAcumuladores();
					// each subtype scans all rows again
					if (isNext) {
						rsQuery.beforeFirst();
					}
					while (rsQuery.next()) {
						isNext = true;
						BackgroundProcess.getInstance().isCanceledProcess();
						if (rsQuery.getString("TIPO").equals(StrLine)) {
							Registro8880_Gravar(StrLine + "00", rsQuery, out);
							result++;
							Registro8880_Acumular(rsQuery);
						}
					}
					Registro8880_GravarAcumulado(StrLine + "01", out);
					result++;
				}
				/* Total de saída */
				Registro8880_ZerarAcumuladores();
				if (isNext) {
					rsQuery.beforeFirst();
					while (rsQuery.next()) {
						BackgroundProcess.getInstance().isCanceledProcess();
						Registro8880_Acumular(rsQuery);
					}
				}
				double curICMSSubstitutoSaidas = curSTFONTE;
								
				fintSequencial88++;
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8210" + 
						NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRCTB)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTFONTE)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTENTRADA)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASIPI))));

				// The exit ICMS is the debit, and the exit ST fonte is field 8 of 8210.
				double curDeb = curVLRICMS;
				double curTotCampo08_8210 = curSTFONTE;
				result++;

				double curTotDeb = curDeb + curOutrosDeb + curEstornoCred;

				fintSequencial88++;
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8500"
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curDeb)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOutrosDeb)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curEstornoCred)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curTotDeb))));
				result++;

				// The total credit includes the opening balance. The subtotal written in field 4
				// of 8510 does not.
				double curTotCred = curSaldoAnt + curCred + curOutrosCred + curEstornoDeb;

				fintSequencial88++;
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8510"
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curCred)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOutrosCred)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curEstornoDeb)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curCred + curOutrosCred + curEstornoDeb)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSaldoAnt)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSaldoAnt + curCred + curOutrosCred + curEstornoDeb))));
				
				result++;

				double curARecolher = 0;

				// A credit surplus is carried over and nothing is due. Otherwise the amount due is
				// the debit balance minus deductions, never below zero. For example, debits 1000,
				// credits 400 and deductions 700 give a balance of 600 and an amount due of 0.
				if (curTotCred > curTotDeb) {
					curCred = curTotCred - curTotDeb;
					curDeb = 0;
					curARecolher = 0;
				} else {
					curCred = 0;
					curDeb = curTotDeb - curTotCred;
					curARecolher = curDeb - curDeducoes;
					if (curARecolher < 0) {
						curARecolher = 0;
					}
				}

				fintSequencial88++;
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8520"
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curCred)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curDeb)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curDeducoes)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curARecolher))));
				
				result++;
								
				fintSequencial88++;
				// The last field is the sum of entry ST, exit ST, their net difference and the
				// ICMS due. The two zero fields are not part of that sum.
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8530"
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(CurIcmsSubstitutoEntradas)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curICMSSubstitutoSaidas)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curTotCampo08_8210 - curTotCampo07_7700)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Integer.valueOf(0)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Integer.valueOf(0)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(CurIcmsSubstitutoEntradas + curICMSSubstitutoSaidas + (curTotCampo08_8210 - curTotCampo07_7700) + curARecolher)))
						);
								
				result++;

				// One line per collected observation, in the order collected. The sequence here
				// matches the number written in the matching 7700 line.
				for (int index = 0; index < memObs.size(); index++) {
					BackgroundProcess.getInstance().isCanceledProcess();
					fintSequencial88++;
					out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8900"
							+ StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM")
							+ StringUtils.padl(memObs.get(index).getSequencia(), 5)
							+ memObs.get(index).getLivro() + StringUtils.padr("", 14)
							+ StringUtils.padl("0", 12, '0') + StringUtils.padr("", 2)
							+ StringUtils.formatTimestamp(memObs.get(index).getDATA(), "yyyyMMdd")
							+ StringUtils.padr("", 20) + StringUtils.padl("0", 5, '0') + StringUtils.padr("", 20)
							+ StringUtils.padl("0", 4, '0') + StringUtils.padr("", 30)
							+ StringUtils.padr(memObs.get(index).getObservacao(), 70));

					out.write("\r\n");
					result++;
				}
			} finally {
				JdbcUtils.closeResultSet(rsQuery);
			}
		} finally {
			// lisAux is emptied even when an exception is thrown.
			lisAux.clear();
		}
		return result;
	}

	/**
	 * Writes one subtotal line from the current accumulators, with the subtype followed by "0000".
	 * Field order is fixed: ST fonte comes before ST entrada, and the IPI fields come last.
	 */
	private void Registro8880_GravarAcumulado(String subtipo, BufferedWriter out) throws Exception {
		fintSequencial88++;
		out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + subtipo + "0000" 
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRCTB)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEICMS)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRICMS)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTFONTE)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTENTRADA)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASICMS)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASICMS)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEIPI)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRIPI)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASIPI)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASIPI))));
		
		out.write("\r\n");
	}

	/**
	 * Adds one row to the shared totals. A SQL NULL column is read by getDouble as 0, so it does
	 * not change the sum.
	 */
	private void Registro8880_Acumular(ResultSet Query) throws Exception {
		curVLRCTB += Query.getDouble("VLRCTB");
		curBASEICMS += Query.getDouble("BASEICMS");
		curVLRICMS += Query.getDouble("VLRICMS");
		curISENTASICMS += Query.getDouble("ISENTASICMS");
		curOUTRASICMS += Query.getDouble("OUTRASICMS");
		curSTFONTE += Query.getDouble("STFONTE");
		curSTENTRADA += Query.getDouble("STENTRADA");
		curBASEIPI += Query.getDouble("BASEIPI");
		curVLRIPI += Query.getDouble("VLRIPI");
		curISENTASIPI += Query.getDouble("ISENTASIPI");
		curOUTRASIPI += Query.getDouble("OUTRASIPI");
	}

}
