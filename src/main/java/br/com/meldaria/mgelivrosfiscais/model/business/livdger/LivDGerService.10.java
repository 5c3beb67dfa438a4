package br.com.meldaria.mgelivrosfiscais.model.business.livdger;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean;
import br.com.meldaria.mgelivrosfiscais.model.job.MonitorLiv;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class LivDGerService {

	private final JdbcWrapper jdbc;
	private final int intCodEmpCafe;
	private final List<String> lisMSG;
	private NativeSql queCanc;
	private NativeSql queLivNormal;
	private boolean booCalcDifNota;
	private boolean booCalcDifItem;
	private boolean fBooCompensaIPI;
	private boolean fBooGravarOBS;
	private boolean fBooGravarOBSPadrao;
	private boolean fBooGerarSerieNota;
	private boolean fbooCalcularDifIcmsFrete9998;
	private String UFPar;				// Estado do parceiro
	private String UFEmp;				// Estado da empresa
	BigDecimal fIntCodEmp = BigDecimal.ZERO;
	BigDecimal fIntCodEmpDest = BigDecimal.ZERO;
	BigDecimal intCodEmpOrig = BigDecimal.ZERO;
	List<String> lisTOPsCafe = new ArrayList<String>();
	QueLivParams paramsTGFLIV = new QueLivParams();

	public void gerarCanceladas(LivGerSPBean params) throws Exception {

		// These flags are instance state that persists across calls. Cancellation rows compute no
		// differences, so the flags are cleared here.
		long tempoInicio = System.currentTimeMillis();
		booCalcDifNota = false;
		booCalcDifItem = false;
		fbooCalcularDifIcmsFrete9998 = false;

		fIntCodEmp = params.getCod_empresa();
		fIntCodEmpDest = params.getCod_empresa_dest();
		fBooCompensaIPI = params.isbooCompensaIPI();
		fBooGravarOBS = params.isbooGravarOBS();
		fBooGravarOBSPadrao = params.isbooGravarOBSPadrao();
		fBooGerarSerieNota = params.isbooGerarSerieNota();

		int intCont = 0;

		String strSaida;
		String strTransfSai;
		// When a direction is selected, the transfer parameter is "A" (both).
		if (params.getNota_saida()) {
			strSaida = "S";
			strTransfSai = "A"; // Ambas
		} else {
			strSaida = " ";
			strTransfSai = " ";
		}
		String strEntrada;
		String strTransfEnt;
		if (params.getNota_entrada()) {
			strEntrada = "E";
			strTransfEnt = "A"; // Ambas
		} else {
			strEntrada = " ";
			strTransfEnt = " ";
		}
		NativeSql queDelLiv = null;
		try {
			queDelLiv = new NativeSql(jdbc);
			// Removes the cancellation rows from earlier runs so that this run can rebuild them.
			// Rows with DIGITADO = 'S' are kept, and only negative NUNOTA rows with ORIGEM 'C' are
			// removed.
			queDelLiv.appendSql("DELETE TGFLIV WHERE DTFILT >= :DTINI");
			queDelLiv.appendSql(" AND DTFILT < :DTFIM");
			// A CODEMP of 0 means every company; otherwise the row's CODEMPORIG must match.
			queDelLiv.appendSql(" AND (:CODEMP = 0 OR CODEMPORIG = :CODEMP)");
			queDelLiv.appendSql(" AND NUNOTA < 0");
			queDelLiv.appendSql(" AND ORIGEM = 'C'");
			queDelLiv.appendSql(" AND DIGITADO <> 'S'");
			// A direction that was not selected is bound as a single space, so only the selected
			// ENTSAI values match.
			queDelLiv.appendSql(" AND ENTSAI IN (:ENTRADA, :SAIDA)");
			queDelLiv.setNamedParameter("DTINI", params.getData_inicio());
			// The end bound is the day after the final date, compared with "<", so the whole final
			// day is included. For example, a final date of 31/03 gives DTFILT < 01/04 00:00.
			queDelLiv.setNamedParameter("DTFIM", XBase.addDayDateTime(params.getData_final(), 1));
			queDelLiv.setNamedParameter("CODEMP", params.getCod_empresa());
			queDelLiv.setNamedParameter("ENTRADA", strEntrada);
			queDelLiv.setNamedParameter("SAIDA", strSaida);
			queDelLiv.executeUpdate();
		} finally {
			NativeSql.releaseResources(queDelLiv);
		}
		ResultSetDecorator rsQueCanc = null;
		try {
			paramsTGFLIV.setSEQUENCIA(BigDecimal.ONE);
			paramsTGFLIV.setORIGEM("C");

			queCanc.setNamedParameter("CODEMP", params.getCod_empresa());
			queCanc.setNamedParameter("DTINI", params.getData_inicio());
			queCanc.setNamedParameter("DTFIM", XBase.addDayDateTime(params.getData_final(), 1));
			queCanc.setNamedParameter("ENTRADA", strEntrada);
			queCanc.setNamedParameter("SAIDA", strSaida);
			queCanc.setNamedParameter("AMBAS_TRANSF_ENT", strTransfEnt);
			queCanc.setNamedParameter("AMBAS_TRANSF_SAI", strTransfSai);
			rsQueCanc = new ResultSetDecorator(queCanc.executeQuery());

			// TGFLIV
			NativeSql updCanc = null;
			try {
				updCanc = new NativeSql(jdbc);
				// Rows entered with ORIGEM 'E' whose observation says "NF CANCELADA" are
				// reclassified as 'C'. This runs after the delete, so those rows survive this run.
				updCanc.appendSql("UPDATE TGFLIV SET ORIGEM = 'C'");
				updCanc.appendSql(" WHERE NUNOTA < 0");
				updCanc.appendSql(" AND ORIGEM = 'E'");
				updCanc.appendSql(" AND OBSERVACAO LIKE '%NF CANCELADA%'");
				updCanc.appendSql(" AND (:CODEMP = 0 OR CODEMP = :CODEMP)");
				updCanc.appendSql(" AND DTFILT >= :DTINI");
				updCanc.appendSql(" AND DTFILT < :DTFIM");
				updCanc.setNamedParameter("CODEMP", params.getCod_empresa());
				updCanc.setNamedParameter("DTINI", params.getData_inicio());
				updCanc.setNamedParameter("DTFIM", XBase.addDayDateTime(params.getData_final(), 1));
				updCanc.executeUpdate();
			} finally {
				NativeSql.releaseResources(updCanc);
			}

			while (rsQueCanc.next()) {
				MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();
				Timestamp dtNeg = rsQueCanc.getTimestamp("DTNEG");
				MonitorLiv.getCurrentJobInfo().setDataProcessamento(dtNeg);
				// Progress reports the count before this row is processed.
				MonitorLiv.getCurrentJobInfo().setTotalCanceladas(BigDecimal.valueOf(intCont));
				intCodEmpOrig = rsQueCanc.getBigDecimal("CODEMP");
				// NUNOTA negativo; quando NUNOTA é zero usa-se o NUMNOTA
				BigDecimal intNuNota = (rsQueCanc.getBigDecimal("NUNOTA").compareTo(BigDecimal.ZERO) != 0 //
						? rsQueCanc.getBigDecimal("NUNOTA") //
						: rsQueCanc.getBigDecimal("NUMNOTA") //
				).multiply(BigDecimal.valueOf(-1));
				// Denied notes skip the duplicate-number check. Every other cancelled note is
				// looked up among the non-cancelled book rows.
				if (!("D".equals(rsQueCanc.getString("STATUS_ELETRONICO")))) {
					ResultSet rsQueLivNormal = null;
					try {
						// Lookup company: the café company when the operation type is in its list,
						// else the destination company if one is set, else the note's own company.
						if (intCodEmpCafe != 0 //
								&& lisTOPsCafe.contains(rsQueCanc.getString("CODTIPOPER"))) {
							queLivNormal.setNamedParameter("CODEMP", intCodEmpCafe);
						} else if (fIntCodEmpDest.compareTo(BigDecimal.ZERO) != 0) {
							queLivNormal.setNamedParameter("CODEMP", fIntCodEmpDest);
						} else {
							queLivNormal.setNamedParameter("CODEMP", rsQueCanc.getBigDecimal("CODEMP"));
						}
						queLivNormal.setNamedParameter("NUMNOTA", rsQueCanc.getBigDecimal("NUMNOTA"));
						queLivNormal.setNamedParameter("SERIENOTA", getSerieNota(rsQueCanc.getString("SERIENOTA")));
						queLivNormal.setNamedParameter("DTNEG", rsQueCanc.getTimestamp("DTNEG"));
						queLivNormal.setNamedParameter("TIPMOV", rsQueCanc.getString("TIPMOV"));
						// Faixa de verificação: o mês da negociação para o modelo 21, senão 180 dias para cada lado
						if (rsQueCanc.getInt("CODMODDOC") == 21) {
							queLivNormal.setNamedParameter("DATINI", new Timestamp(TimeUtils.getMonthStart( //
									rsQueCanc.getTimestamp("DTNEG").getTime())));
							queLivNormal.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEndMax( //
									rsQueCanc.getTimestamp("DTNEG").getTime())));
						} else {
							queLivNormal.setNamedParameter("DATINI", new Timestamp(TimeUtils.add( //
									rsQueCanc.getTimestamp("DTNEG").getTime(), -180, 5)));
							queLivNormal.setNamedParameter("DATFIM", new Timestamp(TimeUtils.add( //
									rsQueCanc.getTimestamp("DTNEG").getTime(), 180, 5)));
						}
						// Only model 59 filters by machine code. All other models bind zero.
						if (rsQueCanc.getInt("CODMODDOC") == 59) {
							queLivNormal.setNamedParameter("CODMAQ", BigDecimalUtil.getValueOrZero( //
									rsQueCanc.getBigDecimal("CODMAQ")));
						} else {
							queLivNormal.setNamedParameter("CODMAQ", BigDecimal.ZERO);
						}
						rsQueLivNormal = queLivNormal.executeQuery();
						// A match means the number is already used by a non-cancelled note. This
						// is an error unless the cancelled note's numbering has a non-zero model
						// that differs from the matched row's model.
						if (rsQueLivNormal.next()) {
							boolean temErroNotaJaExiste = true;
							DynamicVO numVO = getNumeracaoNotaCancelada(rsQueCanc.getBigDecimal("NUNOTA"));
							if ((numVO != null) && (numVO.asInt("CODMODDOC") != 0)) {
								if (numVO.asInt("CODMODDOC") != rsQueLivNormal.getInt("CODMODDOC")) {
									temErroNotaJaExiste = false;
								}
							}
							if (temErroNotaJaExiste) {
								StringBuilder sbMensagem = new StringBuilder();
								sbMensagem.append("ATENÇÃO!");
								sbMensagem.append("\nNota Cancelada de Número Único: "
										+ BigDecimalUtil.getRounded(rsQueCanc.getBigDecimal("NUNOTA"), 0) + ".");
								sbMensagem.append("\nEmpresa: " + rsQueCanc.getInt("CODEMP") + ".");
								sbMensagem.append("\nSérie: "
										+ StringUtils.getNullAsEmpty(getSerieNota(rsQueCanc.getString("SERIENOTA")))
												.trim()
										+ ".");
								sbMensagem.append("\nNúmero da Nota: "
										+ BigDecimalUtil.getRounded(rsQueCanc.getBigDecimal("NUMNOTA"), 0) + ".");
								sbMensagem.append("\nModelo de Documento: " + rsQueCanc.getInt("CODMODDOC") + ".");
								// This reads back the bound parameter, so it is zero except for
								// model 59.
								BigDecimal codMaq = (BigDecimal) queLivNormal.getValueParameter("CODMAQ");
								if (codMaq.compareTo(BigDecimal.ZERO) > 0) {
									sbMensagem.append("\nCódigo da Máquina: "
											+ BigDecimalUtil.getRounded(codMaq, 0) + ".");
								}
								sbMensagem.append("\nJá existe como não cancelada no Número Único: "
										+ BigDecimalUtil.getRounded(rsQueLivNormal.getBigDecimal("NUNOTA"), 0) + ".");
								// Aborts the whole generation at the first conflicting note.
								throw new Exception(sbMensagem.toString());
							}
						}
					} finally {
						JdbcUtils.closeResultSet(rsQueLivNormal);
					}
				}
				DynamicVO queLiv = queLivNewInstanceVO();
				queLiv.setProperty("ORIGEM", "C");
				queLiv.setProperty("DTFILT", rsQueCanc.getTimestamp("DTMOV"));
				// The negated number keeps cancellation rows apart from normal ones and matches
				// the NUNOTA < 0 delete filter. For example, NUNOTA 1234 gives -1234, and NUNOTA 0
				// with NUMNOTA 55 gives -55.
				queLiv.setProperty("NUNOTA", intNuNota);
				queLiv.setProperty("CODEMP", rsQueCanc.getBigDecimal("CODEMP"));
				queLiv.setProperty("NUMNOTA", rsQueCanc.getBigDecimal("NUMNOTA"));
				queLiv.setProperty("SERIENOTA", getSerieNota(rsQueCanc.getString("SERIENOTA")));
				queLiv.setProperty("DTDOC", dtNeg);
				// The movement date is stored without its time part.
				queLiv.setProperty("DHMOV", TimeUtils.clearTime(rsQueCanc.getTimestamp("DTMOV")));
				queLiv.setProperty("CODMODDOC", rsQueCanc.getBigDecimal("CODMODDOC"));
				// getInt returns 0 for a null column, so the contact is set only when one exists.
				if (rsQueCanc.getInt("CODCONTATOENTREGA") != 0) {
					queLiv.setProperty("CODCONTATOENTREGA", rsQueCanc.getBigDecimal("CODCONTATOENTREGA"));
				}
				queLiv.setProperty("UFENTREGA", rsQueCanc.getString("UFENTREGA"));
				// leUF fills UFPar and UFEmp, which are written at the end of this loop. It must
				// run before those lines.
				leUF(rsQueCanc.getBigDecimal("UFEMP"), rsQueCanc.getBigDecimal("UFPAR"));
				if ("D".equals(rsQueCanc.getString("STATUS_ELETRONICO"))) {
					if ((queLiv.asInt("CODMODDOC") == 57) || (queLiv.asInt("CODMODDOC") == 67)) {
						queLiv.setProperty("OBSERVACAO", "CT-e DENEGADA " + rsQueCanc.getString("MOTCANCEL"));
					} else {
						queLiv.setProperty("OBSERVACAO", "NF-e DENEGADA " + rsQueCanc.getString("MOTCANCEL"));
					}
				} else {
					if (rsQueCanc.getObject("NUMPROTOCESPONT") != null) {
						queLiv.setProperty("OBSERVACAO", "NF-e nº " + rsQueCanc.getString("NUMNOTA")
								+ ", chave de acesso nº " + rsQueCanc.getString("CHAVENFE")
								+ ", cancelada conforme Denúncia Espontânea de protocolo nº "
								+ rsQueCanc.getString("NUMPROTOCESPONT") + ", data "
								+ StringUtils.formatTimestamp(rsQueCanc.getTimestamp("DHPROTOCESPONT"), "dd/MM/yyyy"));
					} else {
						queLiv.setProperty("OBSERVACAO", "NF CANCELADA " + rsQueCanc.getString("MOTCANCEL"));
					}
				}
				// ATUALLIVFIS 'A' is recorded as an exit ('S').
				if ("A".equals(rsQueCanc.getString("ATUALLIVFIS"))) {
					queLiv.setProperty("ENTSAI", "S");
				} else {
					queLiv.setProperty("ENTSAI", rsQueCanc.getString("ATUALLIVFIS"));
				}
				queLiv.setProperty("CODPARC", rsQueCanc.getBigDecimal("CODPARC"));
				if (ehConhecimentoDeTransporte(queLiv.asInt("CODMODDOC"))) {
					queLiv.setProperty("ESPDOC", "CT");
				}
				preencheChaveCTe(queLiv, rsQueCanc, false);
				queLiv.setProperty("UFDESTINO", UFPar);
				queLiv.setProperty("UFORIGEM", UFEmp);
				queLivPostInstanceVO(queLiv);
				intCont++;
			}
		} finally {
			// This also releases queCanc, which is a field.
			PersistenceHelper.closeReleaseResources(rsQueCanc, queCanc);
		}
		MonitorLiv.getCurrentJobInfo().setTotalCanceladas(BigDecimal.valueOf(intCont));
		lisMSG.add("\n" + String.format("%d cancelamento(s) gerado(s). " + formatTempoExecucao(tempoInicio), intCont));
	}

	/**
	 * Busca a numeração da nota cancelada a partir dos dados da TGFCAB_EXC e da TOP.
	 * @param nuNota O nuNota da nota cancelada
	 * @return VO da numeração ou null quando a nota não é encontrada
	 * @throws Exception
	 */
	private DynamicVO getNumeracaoNotaCancelada(BigDecimal nuNota) throws Exception {
		// The join on DHTIPOPER = DHALTER picks the operation-type version that was in force when
		// the note was created.
		NativeSql queDadosTopCan = new NativeSql(jdbc);
		queDadosTopCan.appendSql(" SELECT TPO.BASENUMERACAO ");
		queDadosTopCan.appendSql("       ,TPO.TIPONUMERACAO ");
		queDadosTopCan.appendSql("       ,CABE.CODTIPOPER ");
		queDadosTopCan.appendSql("       ,CABE.SERIENOTA ");
		queDadosTopCan.appendSql("       ,CABE.CODEMP ");
		queDadosTopCan.appendSql("       ,CABE.CODUSU ");
		queDadosTopCan.appendSql("       ,TPO.CODMODNF ");
		queDadosTopCan.appendSql("       ,TPO.CODMODDOC ");
		queDadosTopCan.appendSql(" FROM TGFCAB_EXC CABE, TGFTOP TPO ");
		queDadosTopCan.appendSql(" WHERE CABE.NUNOTA = :NUNOTA ");
		queDadosTopCan.appendSql("   AND CABE.CODTIPOPER = TPO.CODTIPOPER ");
		queDadosTopCan.appendSql("   AND CABE.DHTIPOPER = TPO.DHALTER ");
		// Operation types that do not update the fiscal books give no row, so the method returns
		// null.
		queDadosTopCan.appendSql("   AND TPO.ATUALLIVFIS <> 'N' ");
		queDadosTopCan.setNamedParameter("NUNOTA", nuNota);
		ResultSet rs = null;
		try {
			rs = queDadosTopCan.executeQuery();
			if (!rs.next()) {
				return null;
			}
			NumeracaoNotaHelper numeracaoHelper = new NumeracaoNotaHelper();
			NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota();
			paramNota.setBase(rs.getString("BASENUMERACAO"));
			paramNota.setTipoNumeracao(rs.getString("TIPONUMERACAO"));
			paramNota.setCodTop(rs.getBigDecimal("CODTIPOPER"));
			paramNota.setSerie(rs.getString("SERIENOTA"));
			paramNota.setCodEmp(rs.getBigDecimal("CODEMP"));
			paramNota.setCodModNF(rs.getBigDecimal("CODMODNF"));
			paramNota.setCodModDoc(rs.getBigDecimal("CODMODDOC"));
			return numeracaoHelper.buscaTGFNUM(paramNota, rs.getBigDecimal("CODUSU"), jdbc, false);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Maps a CFOP to a document model. Each model has a 3-digit range and a 4-digit range. For
	 * example, 1253 gives 6, 2310 gives 22, 2400 gives 8, and 5102 falls through to 1. Fractional
	 * CFOPs are truncated by intValue.
	 */
	private BigDecimal getModelo(BigDecimal bdCFOP) {
		int CFOP = bdCFOP.intValue();
		BigDecimal result = null;

		if ((((140 <= CFOP) && (CFOP <= 145)) //
				|| ((1250 <= CFOP) && (CFOP <= 1299)) //
				|| ((240 <= CFOP) && (CFOP <= 245)) //
				|| ((2250 <= CFOP) && (CFOP <= 2299)))) {
			result = new BigDecimal(6); // Energia elétrica
		} else if ((((150 <= CFOP) && (CFOP <= 156)) //
				|| ((1300 <= CFOP) && (CFOP <= 1349)) //
				|| ((250 <= CFOP) && (CFOP <= 256)) //
				|| ((2300 <= CFOP) && (CFOP <= 2349)))) {
			result = new BigDecimal(22); // Comunicação
		} else if ((((160 <= CFOP) && (CFOP <= 166)) //
				|| ((1350 <= CFOP) && (CFOP <= 1400)) //
				|| ((260 <= CFOP) && (CFOP <= 266)) //
				|| ((2350 <= CFOP) && (CFOP <= 2400)))) {
			result = new BigDecimal(8); // Transporte
		} else {
			result = new BigDecimal(1); // Normal
		}
		return result;
	}

}
