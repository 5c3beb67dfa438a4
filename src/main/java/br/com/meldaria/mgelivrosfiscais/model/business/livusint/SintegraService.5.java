package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableDouble;

public class SintegraService {

	LivDTSin dmSintegra = null;

	Map<String, MemReg74Bean> memReg74 = new HashMap<String, MemReg74Bean>();
	Map<Integer, MemCliParcBean> cliParc88 = new HashMap<Integer, MemCliParcBean>();

	int fintSequencial88 = 0;
	String strCodigoPosseAnt = "";
	String strNCMAnt = "";
	String strTipoItemAnt = "";
	BigDecimal curSomaValor = BigDecimal.ZERO;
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

	/*
	 * Grava os Registros do Tipo 88 de Acumulacao quebrado por CFOP
	 */
	private void Registro8880_Gravar(String subtipo, ResultSet Query, BufferedWriter out) throws Exception {

		// One counter numbers every type 88 line. It is incremented before each write and
		// zero-padded to 9 digits.
		fintSequencial88++;
		out.write("88"
				+ StringUtils.padl(fintSequencial88, 9, '0')
				+ subtipo
				+ StringUtils.padl(Query.getBigDecimal("CODCFO"), 4, '0')
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRCTB")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("BASEICMS")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRICMS")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("STFONTE")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("STENTRADA")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("ISENTASICMS")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("OUTRASICMS")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("BASEIPI")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRIPI")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("ISENTASIPI")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("OUTRASIPI"))));

		// Each record ends with CRLF.
		out.write("\r\n");
	}

	/*
	 * Zera os acumuladores de valores do Registro 88
	 */
	private void Registro8880_ZerarAcumuladores() {

		curVLRCTB = 0;
		curBASEICMS = 0;
		curVLRICMS = 0;
		curISENTASICMS = 0;
		curOUTRASICMS = 0;

		curSTFONTE = 0;
		curSTENTRADA = 0;
		curBASEIPI = 0;
		curVLRIPI = 0;
		curISENTASIPI = 0;
		curOUTRASIPI = 0;
	}

	/*
	 * Gerar o Registro 88 - 74 nao qualifica 00 / CODIGOPOSSE / NCM / TIPOITEM / Q /
	 * VLRCUSTO
	 */
	private int Registro887400(SintegraBean params, BufferedWriter out) throws Exception {

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 7400...");

		int result = 0;

		// Each qualification below reads element 0, so an empty map must return here with zero
		// lines written.
		if (memReg74.isEmpty()) {
			return result;
		}

		// Converter o Map para Lista
		List<MemReg74Bean> _memReg74 = new ArrayList<MemReg74Bean>();
		_memReg74.addAll(memReg74.values());

		// Qualificacao = 1 Por Tipo de Item
		Collections.sort(_memReg74, new Comparator<MemReg74Bean>() {
			public int compare(MemReg74Bean o1, MemReg74Bean o2) {
				return o1.getTIPOITEM().compareTo(o2.getTIPOITEM());
			}
		});

		int index = 0;
		// Iniciando a quebra
		Registro887400_IniciarQuebra("0", " ", _memReg74.get(index).getTIPOITEM());
		String strQualificacao = "1";
		while (index < _memReg74.size()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (_memReg74.get(index).getTIPOITEM().equals(strTipoItemAnt)) {
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			} else {
				// The key changed, so write the finished group's total, then start the new group
				// with the current item's cost.
				Registro887400_FinalizarQuebra(strQualificacao, out);
				result++;
				Registro887400_IniciarQuebra("0", " ", _memReg74.get(index).getTIPOITEM());
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			}
			index++;
		}

		// Finalizando ultima quebra
		Registro887400_FinalizarQuebra(strQualificacao, out);
		result++;

		// Qualificacao = 2 Por NCM
		Collections.sort(_memReg74, new Comparator<MemReg74Bean>() {
			public int compare(MemReg74Bean o1, MemReg74Bean o2) {
				return o1.getNCM().compareTo(o2.getNCM());
			}
		});

		index = 0;
		// Iniciando a quebra
		Registro887400_IniciarQuebra("0", _memReg74.get(index).getNCM(), "0");
		strQualificacao = "2";
		while (index < _memReg74.size()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (_memReg74.get(index).getNCM().equals(strNCMAnt)) {
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			} else {
				Registro887400_FinalizarQuebra(strQualificacao, out);
				result++;
				Registro887400_IniciarQuebra("0", _memReg74.get(index).getNCM(), "0");
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			}
			index++;
		}

		// Finalizando ultima quebra
		Registro887400_FinalizarQuebra(strQualificacao, out);
		result++;

		// Qualificacao = 3 Por Codigo Posse
		Collections.sort(_memReg74, new Comparator<MemReg74Bean>() {
			public int compare(MemReg74Bean o1, MemReg74Bean o2) {
				return o1.getCODIGOPOSSE().compareTo(o2.getCODIGOPOSSE());
			}
		});

		index = 0;
		// Iniciando a quebra
		Registro887400_IniciarQuebra(_memReg74.get(index).getCODIGOPOSSE(), " ", "0");
		strQualificacao = "3";

		while (index < _memReg74.size()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (_memReg74.get(index).getCODIGOPOSSE().compareTo(strCodigoPosseAnt) == 0) {
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			} else {
				Registro887400_FinalizarQuebra(strQualificacao, out);
				result++;
				Registro887400_IniciarQuebra(_memReg74.get(index).getCODIGOPOSSE(), " ", "0");
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			}
			index++;
		}

		// Finalizando ultima quebra
		Registro887400_FinalizarQuebra(strQualificacao, out);
		result++;

		// Qualificacao = 9 Total Geral
		index = 0;
		// Iniciando a quebra
		Registro887400_IniciarQuebra("0", " ", "0");
		strQualificacao = "9";

		while (index < _memReg74.size()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			index++;
		}

		// Finalizando ultima quebra
		Registro887400_FinalizarQuebra(strQualificacao, out);
		result++;

		return result;
	}

	/**
	 * Keys not being grouped on keep fixed fillers ("0", " ", "0"). Only NCM is padded, to 8;
	 * posse and tipo are written as stored.
	 */
	private void Registro887400_FinalizarQuebra(String strQualificacao, BufferedWriter out) throws Exception {

		fintSequencial88++;

		out.write("88"
				+ StringUtils.padl(fintSequencial88, 9, '0')
				+ "74"
				+ "00"
				+ strCodigoPosseAnt
				+ StringUtils.padr(strNCMAnt, 8, ' ')
				+ strTipoItemAnt
				+ strQualificacao
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", curSomaValor)));

		out.write("\r\n");
	}

	/**
	 * Resets the running sum, so callers add the current item afterwards.
	 */
	private void Registro887400_IniciarQuebra(String CodigoPosse, String NCM, String TipoItem) {

		strCodigoPosseAnt = CodigoPosse;
		strNCMAnt = NCM;
		strTipoItemAnt = TipoItem;
		curSomaValor = BigDecimal.ZERO;
	}

	/*
	 * Gera o Registro 88 Tipo 1500 quebra = 00 / SALDO CREDOR (0 / 1)
	 */
	private int Registro881500(SintegraBean params, BufferedWriter out) throws Exception {

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 881500...");

		// These locals hide the instance fields of the same name, so the field curVLRCTB is not
		// touched here.
		MutableDouble curVLRCTB = new MutableDouble(0.0);
		MutableDouble curSaidasRetirar = new MutableDouble(0.0);
		MutableDouble curEntradasRetirar = new MutableDouble(0.0);

		double CurTotalEntradas = 0;
		double curTotalSaidas = 0;
		double VA = 0;

		// The sequence number is taken before any query runs, so it is consumed even if the
		// queries fail.
		fintSequencial88++;

		Registro881500_ZerarAcumuladores(curVLRCTB, curSaidasRetirar, curEntradasRetirar);

		NativeSql query = dmSintegra.queTotCFO();

		query.setNamedParameter("CODEMP", params.getCodEmpresa());
		query.setNamedParameter("DTINI", params.getDtInicial());
		query.setNamedParameter("DTFIM", params.getDtFinal());

		// Calculando somatorio das entradas
		query.setNamedParameter("CFOINI", 1000);
		query.setNamedParameter("CFOFIM", 3999);
		ResultSetDecorator rs_Query = new ResultSetDecorator(query.executeQuery());

		try {

			while (rs_Query.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				Registro881500_Acumular(rs_Query, curVLRCTB, curSaidasRetirar, curEntradasRetirar);
			}

			// Example: rows worth 1000.00, of which 200.00 carry listed codes, give entradas of
			// 800.00.
			CurTotalEntradas = curVLRCTB.doubleValue() - curEntradasRetirar.doubleValue();

			// Zera acumuladores para o somatorio das saidas
			Registro881500_ZerarAcumuladores(curVLRCTB, curSaidasRetirar, curEntradasRetirar);
			// Closed before re-running the same query. The finally block closes whichever result
			// set is current.
			JdbcUtils.closeResultSet(rs_Query);

			// Calculando somatorio das saidas
			query.setNamedParameter("CFOINI", 5000);
			query.setNamedParameter("CFOFIM", 7999);

			rs_Query = new ResultSetDecorator(query.executeQuery());
			while (rs_Query.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				Registro881500_Acumular(rs_Query, curVLRCTB, curSaidasRetirar, curEntradasRetirar);
			}

			curTotalSaidas = curVLRCTB.doubleValue() - curSaidasRetirar.doubleValue();
			// Positive when net saidas exceed net entradas.
			VA = curTotalSaidas - CurTotalEntradas;

			String Campo07 = null;

			if (VA < 0) {
				// A negative difference is written as thirteen '8' characters instead of a value.
				Campo07 = StringUtils.padl("8", 13, '8');
			} else {
				Campo07 = NroPuro(StringUtils.formatNumeric("00000000000.00", VA));
			}

			Calendar date = Calendar.getInstance();
			date.setTime(params.getDtInicial());

			out.write("88"
					+ StringUtils.padl(fintSequencial88, 9, '0')
					+ "1500"
					+ String.valueOf(date.get(Calendar.YEAR) - 1)
					+ "1231"
					+ StringUtils.padl("0", 6, '0')
					+ Campo07);

			out.write("\r\n");

		} finally {
			JdbcUtils.closeResultSet(rs_Query);
		}

		return 1;
	}

	/*
	 * Acumula os valores das notas sobre os campos de saldo credor
	 */
	private void Registro881500_Acumular(ResultSet Query, MutableDouble curVLRCTB, MutableDouble curSaidasRetirar, MutableDouble curEntradasRetirar) throws Exception {

		// Every row counts toward VLRCTB, and only the listed codes are also added to a deduction.
		// Both deductions accumulate on both passes, but only curEntradasRetirar is used after the
		// 1000–3999 pass and only curSaidasRetirar after the 5000–7999 pass.
		curVLRCTB.setValue(curVLRCTB.doubleValue() + Query.getDouble("VLRCTB"));

		switch (Query.getInt("CODCFO")) {
		case 1111:
		case 1113:
		case 1406:
		case 1551:
		case 1552:
		case 1553:
		case 1554:
		case 1555:
		case 1601:
		case 1602:
		case 1603:
		case 1604:
		case 1919:
		case 1923:
		case 1924:
		case 1933:
		case 2111:
		case 2113:
		case 2406:
		case 2551:
		case 2552:
		case 2553:
		case 2554:
		case 2555:
		case 2603:
		case 2919:

		case 2923:
		case 2924:
		case 3551:
		case 3553:

			curEntradasRetirar.setValue(curEntradasRetirar.doubleValue() + Query.getDouble("VLRCTB"));
			break;

		case 5111:
		case 5112:
		case 5113:
		case 5114:
		case 5122:
		case 5123:
		case 5412:
		case 5551:

		case 5552:
		case 5553:
		case 5554:
		case 5555:
		case 5601:
		case 5602:
		case 5603:
		case 5919:
		case 5922:
		case 5923:
		case 5924:
		case 5929:
		case 5932:
		case 5933:

		case 6111:
		case 6112:
		case 6113:
		case 6114:
		case 6122:
		case 6123:
		case 6412:
		case 6551:
		case 6552:
		case 6553:
		case 6554:
		case 6555:
		case 6603:
		case 6919:
		case 6922:
		case 6923:
		case 6924:

		case 6929:
		case 6932:
		case 7551:
		case 7553:

			curSaidasRetirar.setValue(curSaidasRetirar.doubleValue() + Query.getDouble("VLRCTB"));
			break;
		}
	}

	/*
	 * Zerar os acumuladores
	 */
	private void Registro881500_ZerarAcumuladores(MutableDouble curVLRCTB, MutableDouble curSaidasRetirar, MutableDouble curEntradasRetirar) {

		curVLRCTB.setValue(0.0);
		curSaidasRetirar.setValue(0.0);
		curEntradasRetirar.setValue(0.0);
	}

	/*
	 * Registro 88 Tipo 1040 Gera uma linha para cada alteracao do cadastro durante o
	 * periodo.
	 */
	private int Registro881040(SintegraBean params, BufferedWriter out) throws Exception {

		ResultSetDecorator rs_queTGFPAR;
		ResultSetDecorator rs_queTSIALT;

		Timestamp datInicial;
		Timestamp datFinal;
		String datAcaoAnt;
		String strInsc;
		String strRazaoSocial;

		int result = 0;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 1040...");

		boolean EhPernambuco = EhEmpresaPernambuco(params.getCodEmpresa());

		// Each partner yields one line for the whole period when its RAZAOSOCIAL did not change,
		// else one line per distinct day with changes. Partners without a TGFPAR row produce no
		// line.
		for (MemCliParcBean internalCliParc : this.cliParc88.values()) {

			BackgroundProcess.getInstance().isCanceledProcess();
			rs_queTGFPAR = AbreQueryInt(dmSintegra.queTGFPAR(), internalCliParc.getCODPARC());
			try {

				if (!rs_queTGFPAR.next()) {
					continue;
				}

				strInsc = rs_queTGFPAR.getString("INSC_ESTADUAL").trim();

				// Inscricao nao informada
				if (ehIsento(strInsc)) {
					strInsc = StringUtils.padr("ISENTO", 14);
				} else {
					// For a Pernambuco company, a partner with TIPPESSOA "F" whose CLASSIFICMS is
					// not "P" is written as ISENTO even when an inscription is on file.
					if (EhPernambuco && rs_queTGFPAR.getString("TIPPESSOA").equals("F") && !rs_queTGFPAR.getString("CLASSIFICMS").equals("P")) {
						strInsc = StringUtils.padr("ISENTO", 14);
					} else {
						strInsc = StringUtils.padr(NroPuroIE(strInsc), 14);
					}
				}

				Calendar date = Calendar.getInstance();

				rs_queTSIALT = dmSintegra.AbreTSIALT("TGFPAR", internalCliParc.getCODPARC().intValue(), "RAZAOSOCIAL", params.getDtInicial(), params.getDtFinal());
				try {

					strRazaoSocial = "";

					// Sem alteracao na razao social no periodo: usa a do cadastro.
					if (!rs_queTSIALT.next()) {
						datInicial = params.getDtInicial();
						datFinal = params.getDtFinal();

						// Trimmed and padded to 35 characters. CGC below is right-padded with '0'
						// to 14.
						strRazaoSocial = StringUtils.padr(rs_queTGFPAR.getString("RAZAOSOCIAL").trim(), 35, " ");

						fintSequencial88++;

						out.write("88"
								+ StringUtils.padl(fintSequencial88, 9, '0')
								+ "1040"
								+ StringUtils.padr(rs_queTGFPAR.getString("CGC").trim(), 14, '0')
								+ strInsc
								+ StringUtils.padr(rs_queTGFPAR.getString("UF"), 2, ' ')
								+ strRazaoSocial
								+ StringUtils.formatTimestamp(datInicial, "yyyyMMdd")
								+ StringUtils.formatTimestamp(datFinal, "yyyyMMdd")
								+ StringUtils.copy(internalCliParc.getSITUACAO().toString(), 1, 1));

						out.write("\r\n");
						result++;
					} else {
						datInicial = params.getDtInicial();

						// The emptiness test above consumed the first row, so rewind to let the
						// outer loop start at it. These cursor moves need a scrollable result set.
						rs_queTSIALT.beforeFirst();
						while (rs_queTSIALT.next()) {
							BackgroundProcess.getInstance().isCanceledProcess();

							datAcaoAnt = StringUtils.formatTimestamp(rs_queTSIALT.getTimestamp("DHACAO"), "yyyyMMdd");
							// Steps back so the inner loop re-reads the current row. All changes
							// recorded on the same day form one group, and the last CONTEUDO of
							// that day is the one written.
							rs_queTSIALT.previous();
							while (rs_queTSIALT.next() && StringUtils.formatTimestamp(rs_queTSIALT.getTimestamp("DHACAO"), "yyyyMMdd").compareTo(datAcaoAnt) == 0) {
								BackgroundProcess.getInstance().isCanceledProcess();
								strRazaoSocial = StringUtils.padr(rs_queTSIALT.getString("CONTEUDO").trim(), 35, " ");
							}
							// The inner loop stops one row past the group, or past the end, so
							// this steps back to the group's last row.
							rs_queTSIALT.previous();

							// With no later change, the segment runs to the period end and the
							// cursor is parked on the last row so the outer next() ends the loop.
							// Otherwise the segment ends the day before the next change, and the
							// cursor steps back so the outer next() lands on that change.
							if (!rs_queTSIALT.next()) {
								datFinal = params.getDtFinal();
								rs_queTSIALT.last();
							} else {
								date.setTime(rs_queTSIALT.getTimestamp("DHACAO"));
								date.add(Calendar.DATE, -1);
								datFinal = new Timestamp(date.getTime().getTime());

								rs_queTSIALT.previous();
							}
							fintSequencial88++;

							out.write("88"
									+ StringUtils.padl(fintSequencial88, 9, '0')
									+ "1040"
									+ StringUtils.padr(rs_queTGFPAR.getString("CGC").trim(), 14, '0')
									+ strInsc
									+ StringUtils.padr(rs_queTGFPAR.getString("UF"), 2, ' ')
									+ strRazaoSocial
									+ StringUtils.formatTimestamp(datInicial, "yyyyMMdd")
									+ StringUtils.formatTimestamp(datFinal, "yyyyMMdd")
									+ StringUtils.copy(internalCliParc.getSITUACAO().toString(), 1, 1));

							out.write("\r\n");
							result++;

							// The next segment starts the day after this one ends. Example:
							// changes on day 10 and day 20 of a period from day 1 to day 31 give
							// two lines, days 1–19 and 20–31. The first starts at the period
							// start, not at the first change.
							date.setTime(datFinal);
							date.add(Calendar.DATE, 1);
							datInicial = new Timestamp(date.getTime().getTime());
						}
					}

				} finally {
					JdbcUtils.closeResultSet(rs_queTSIALT);
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTGFPAR);
			}
		}
		return result;
	}

}
