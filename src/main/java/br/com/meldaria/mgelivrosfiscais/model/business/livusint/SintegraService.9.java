package br.com.meldaria.mgelivrosfiscais.model.business.livusint;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.ComparadorRegistro60;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.ComparadorRegistro60MADI;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.InternalKeyLine;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SintegraService {

	LivDTSin dmSintegra = null;

	ConvenioICMSEnum convenioICMS = ConvenioICMSEnum.ci31_99;

	BasDTSIService dmTSI  = null;

	String CGC = "";

	String UF = "";

	String InscEstadual = "";

	String Modelo = "";

	String strSerie = "";

	String strSubSerie = "";

	BigDecimal Nota = BigDecimal.ZERO;

	BigDecimal NUNOTA = BigDecimal.ZERO;

	/**
	 * Writes one type 71 line per row for the period and returns how many were written. It returns
	 * 0 when the carrier option is off or when the company's register 10 row has TRANSPORTADORA
	 * other than "S".
	 */
	private int Registro71(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 71...");

		if (!params.isReg71_Carga_Transportadora())
			return result;

		ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
		try {
			// With no register 10 row at all, the check passes and the lines are still generated.
			if (rs_queReg10.next() && !rs_queReg10.getString("TRANSPORTADORA").equals("S"))
				return result;
		} finally {
			JdbcUtils.closeResultSet(rs_queReg10);
		}

		dmSintegra.queReg71().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg71().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg71().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSetDecorator rs_queReg71 = new ResultSetDecorator(dmSintegra.queReg71().executeQuery());
		try {

			String UFTom = "";
			String CGCTom = "";
			String InscEstadTom = "";
			String UFRemDes = "";
			String CGCRemDes = "";
			String InscEstadRemDes = "";

			while (rs_queReg71.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				UFTom = StringUtils.padr(rs_queReg71.getString("UFTOM"), 2);
				CGCTom = StringUtils.padl(NroPuroIE(rs_queReg71.getString("CGCTOM")), 14, '0');
				InscEstadTom =
						getInscEstReg71(rs_queReg71.getString("TIPPESSOATOM"), rs_queReg71.getString("CLASSIFICMSTOM"), rs_queReg71.getString("INSCESTADTOM"));

				// The counterpart is chosen in order. If the sender is set and the payer is also
				// the recipient, the sender is used. Otherwise the recipient is used when set.
				// With neither, the payer's own data fills both sides.
				if (rs_queReg71.getInt("CODPARCREMETENTE") != 0 && rs_queReg71.getBigDecimal("CODPARCTOM").compareTo(rs_queReg71.getBigDecimal("CODPARCDEST")) == 0) {
					UFRemDes = StringUtils.padr(rs_queReg71.getString("UFREM"), 2);
					CGCRemDes = StringUtils.padl(NroPuroIE(rs_queReg71.getString("CGCREM")), 14, '0');
					InscEstadRemDes =
							getInscEstReg71(rs_queReg71.getString("TIPPESSOAREM"), rs_queReg71.getString("CLASSIFICMSREM"), rs_queReg71.getString("INSCESTADREM"));
				} else if (rs_queReg71.getInt("CODPARCDEST") != 0) {
					UFRemDes = StringUtils.padr(rs_queReg71.getString("UFDES"), 2);
					CGCRemDes = StringUtils.padl(NroPuroIE(rs_queReg71.getString("CGCDES")), 14, '0');
					InscEstadRemDes =
							getInscEstReg71(rs_queReg71.getString("TIPPESSOADES"), rs_queReg71.getString("CLASSIFICMSDES"), rs_queReg71.getString("INSCESTADDES"));
				} else {
					UFRemDes = UFTom;
					CGCRemDes = CGCTom;
					InscEstadRemDes = InscEstadTom;
				}

				// Fixed-width layout: CNPJ/CPF zero-padded to 14, state registration 14, dates as
				// yyyyMMdd, UF 2, series 3, numbers 6, then 12 trailing blanks. A field wider than
				// its slot shifts every later column.
				out.write("71" + CGCTom + InscEstadTom + StringUtils.formatTimestamp(rs_queReg71.getTimestamp("DHMOV"), "yyyyMMdd") + UFTom + dmTSI.getCodModDocGov(rs_queReg71
						.getBigDecimal("CODMODDOC")) + StringUtils.padr(getSerie(rs_queReg71.getString("SERIENOTA")), 3) + StringUtils.padl(
						getNumeroNota(rs_queReg71.getBigDecimal("NUMNOTA")), 6, '0') + UFRemDes + CGCRemDes + InscEstadRemDes + StringUtils.formatTimestamp(
						rs_queReg71.getTimestamp("DTEMISSAONCT"), "yyyyMMdd") + dmTSI.getCodModDocGov(rs_queReg71.getBigDecimal("CODMODDOCNCT")) + StringUtils.padr(
						getSerie(rs_queReg71.getString("SERIENCT")), 3) + StringUtils.padl(getNumeroNota(BigDecimalUtil.strToBigDecimalDef(NroPuro(rs_queReg71.getString("NUMERONCT")),
								BigDecimal.ZERO)), 6, '0') + NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg71.getBigDecimal("VLRNOTANCT"))) + StringUtils.pad("",
						12));

				out.write("\r\n");
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg71);
		}
		return result;
	}
	
	private String getInscEstReg71(String tipPessoa, String classifICMS, String inscEst) throws Exception {
		// Returns "ISENTO" when the registration is exempt, or when the person type is "F" and the
		// ICMS class is not "P". Both results are padded to 14 characters.
		if (ehIsento(inscEst) || (tipPessoa.equals("F") && !classifICMS.equals("P")))
			return StringUtils.padr("ISENTO", 14);
		else
			return StringUtils.padr(NroPuroIE(inscEst), 14);
	}

	/**
	 * Writes one type 70 line per row. Pernambuco companies get extra trailing fields.
	 */
	private int Registro70(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 70...");

		dmSintegra.queReg70().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg70().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg70().setNamedParameter("DTFIM", params.getDtFinal());
		boolean EhPernambuco = EhEmpresaPernambuco(params.getCodEmpresa());
		// The query is changed only for Pernambuco. The DHEMISSAO, NUMLANC and ALIQICMS columns
		// read below are used only in that case.
		if (EhPernambuco)
			dmSintegra.queReg70().removeSQLComment("PERNAMBUCO");
		ResultSet rs_queReg70 = new ResultSetDecorator(dmSintegra.queReg70().executeQuery());
		try {
			while (rs_queReg70.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// These values go into instance fields shared by the class, so each row overwrites
				// the previous one. They are all set before the line is built.
				Modelo = dmTSI.getCodModDocGov(rs_queReg70.getBigDecimal("CODMODDOC"));
				Nota = getNumeroNota(rs_queReg70.getBigDecimal("NUMNOTA"));
				NUNOTA = rs_queReg70.getBigDecimal("NUNOTA");
				carregarCGCInscUF(rs_queReg70, params.getCodEmpresa(), params);

				strSerie = getSerie(rs_queReg70.getString("SERIENOTA"));
				// Kept empty so padr yields two blanks for the subseries.
				strSubSerie = "";
				// Under ci31_99 the CFOP takes 3 digits and the value mask has 12 integer digits.
				// Otherwise the CFOP takes 4 and the mask 11. For example, 3 + 15 = 4 + 14, so the
				// line length does not change. The number uses abs(); a negative NUNOTA instead
				// sets the final flag to "S".
				String strLinha =
						"70" + CGC + InscEstadual + StringUtils.formatTimestamp(rs_queReg70.getTimestamp("DHMOV"), "yyyyMMdd") + UF + Modelo + StringUtils.padr(strSerie, 1)
								+ StringUtils.padr(strSubSerie, 2) + StringUtils.padl(Nota.abs(), 6, '0')
								+ (convenioICMS == ConvenioICMSEnum.ci31_99 ? StringUtils.padl(rs_queReg70.getBigDecimal("CODCFO"), 3, '0')
										: StringUtils.padl(rs_queReg70.getBigDecimal("CODCFO"), 4, '0'))
								+ (convenioICMS == ConvenioICMSEnum.ci31_99 ? NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg70.getBigDecimal("VLRCTB"))) : NroPuro(StringUtils
										.formatNumeric("00000000000.00", rs_queReg70.getBigDecimal("VLRCTB"))))
								+ NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg70.getBigDecimal("BASEICMS")))
								+ NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg70.getBigDecimal("VLRICMS")))
								+ NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg70.getBigDecimal("ISENTASICMS")))
								+ NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg70.getBigDecimal("OUTRASICMS"))) + "2" + (NUNOTA.compareTo(BigDecimal.ZERO) < 0 ? "S" : "N");

				if (EhPernambuco) {
					strLinha = strLinha + rs_queReg70.getString("DHEMISSAO") + StringUtils.padr(rs_queReg70.getString("NUMLANC"), 12)
							+ NroPuro(StringUtils.formatNumeric("00.00", rs_queReg70.getBigDecimal("ALIQICMS"))) + "00000";
				}
				out.write(strLinha);
				out.write("\r\n");
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg70);
		}
		return result;
	}

	/**
	 * Monthly summary, written only when the option is enabled. It returns 0 without any query
	 * otherwise.
	 */
	private int Registro61R(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;

		if (!params.isReg61_Resumo_Mensal())
			return result;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 61 R...");

		dmSintegra.queReg61R().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg61R().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg61R().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSetDecorator rs_queReg61R = new ResultSetDecorator(dmSintegra.queReg61R().executeQuery());
		try {
			while (rs_queReg61R.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				String strCodProd = getCodigoProduto(rs_queReg61R.getString("PRODUTONFE"), rs_queReg61R.getBigDecimal("CODPROD"), false, params);

				String strCodProd14 = "";
				// The product code is always 14 characters, either zero-filled on the left or
				// blank-filled on the right.
				if (params.isCodigoProdutoComZerosEsquerda()) {
					strCodProd14 = StringUtils.padl(strCodProd, 14, '0');
				} else {
					strCodProd14 = StringUtils.padr(strCodProd, 14);
				}

				// Receives the padded 14-character code, the same form written into this record.
				GuardarProduto(rs_queReg61R.getBigDecimal("CODPROD"), strCodProd14, params);

				String strAliq = NroPuro(StringUtils.formatNumeric("00.00", rs_queReg61R.getBigDecimal("ALIQICMS")));

				// The period is MMyyyy rather than a full date. Quantity keeps three decimals, and
				// the line ends with 54 blanks.
				out.write("61R" + StringUtils.formatTimestamp(rs_queReg61R.getTimestamp("DHMOV"), "MMyyyy") + strCodProd14
						+ NroPuro(StringUtils.formatNumeric("0000000000.000", rs_queReg61R.getBigDecimal("QTDNEG")))
						+ NroPuro(StringUtils.formatNumeric("00000000000000.00", rs_queReg61R.getBigDecimal("VLRCTB")))
						+ NroPuro(StringUtils.formatNumeric("00000000000000.00", rs_queReg61R.getBigDecimal("BASEICMS"))) + strAliq + StringUtils.pad("", 54));
				out.write("\r\n");
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg61R);
		}
		return result;
	}

	private int Registro61(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 61...");

		dmSintegra.queReg61().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg61().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg61().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSetDecorator rs_queReg61 = new ResultSetDecorator(dmSintegra.queReg61().executeQuery());
		try {
			while (rs_queReg61.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// The two 14-character blank fields stand where the participant's CNPJ and
				// registration go. The range NUMINI to NUMFIM covers the documents summed in the
				// row.
				out.write("61" + StringUtils.pad("", 14) + StringUtils.pad("", 14) + StringUtils.formatTimestamp(rs_queReg61.getTimestamp("DHMOV"), "yyyyMMdd") + dmTSI
						.getCodModDocGov(rs_queReg61.getBigDecimal("CODMODDOC")) + StringUtils.padr(getSerie(rs_queReg61.getString("SERIENOTA")), 3) + StringUtils.pad("", 2)
						+ StringUtils.padl(rs_queReg61.getBigDecimal("NUMINI"), 6, '0') + StringUtils.padl(rs_queReg61.getBigDecimal("NUMFIM"), 6, '0')
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg61.getBigDecimal("VLRCTB"))) + NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg61
								.getBigDecimal("BASEICMS")))
						+ NroPuro(StringUtils.formatNumeric("0000000000.00", rs_queReg61.getBigDecimal("VLRICMS")))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg61.getBigDecimal("ISENTASICMS")))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg61.getBigDecimal("OUTRASICMS")))
						+ NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(rs_queReg61.getBigDecimal("ALIQICMS")))) + StringUtils.pad("", 1));
				out.write("\r\n");
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg61);
		}
		return result;
	}

	/**
	 * Returns the total number of type 60 lines written. The lists are cleared even if writing
	 * fails.
	 */
	private int Registro60(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 60...");

		List<InternalKeyLine> listaReg60MA = new ArrayList<InternalKeyLine>();
		List<InternalKeyLine> listaReg60DIR = new ArrayList<InternalKeyLine>();

		try {
			Registro60MestreAnalitico(params, listaReg60MA);
			// In MADI mode the daily, item and summary lines join the master/analytic list and are
			// sorted together, so they interleave.
			if (params.isGerarReg60MadiHierarquia()) {
				// Diario Item Resumo Mensal
				if (params.isReg60Diario() || params.isReg60Item() || params.isReg60ResumoMensal()) {
					Registro60DiarioItemResumo(params, listaReg60MA);
				}

				Collections.sort(listaReg60MA, new ComparadorRegistro60MADI());

				for (InternalKeyLine it : listaReg60MA) {
					BackgroundProcess.getInstance().isCanceledProcess();
					out.write(it.linha);
					out.write("\r\n");
				}
				result = listaReg60MA.size();
			} else {
				// Without hierarchy the master/analytic lines are sorted. With it they keep the
				// order in which they were produced.
				if (!params.isGerarReg60Hierarquia()) {
					Collections.sort(listaReg60MA, new ComparadorRegistro60());
				}

				for (InternalKeyLine it : listaReg60MA) {
					BackgroundProcess.getInstance().isCanceledProcess();
					out.write(it.linha);
					out.write("\r\n");
				}

				if (params.isReg60Diario() || params.isReg60Item() || params.isReg60ResumoMensal()) {
					Registro60DiarioItemResumo(params, listaReg60DIR);
				}

				// In this mode the daily, item and summary lines are always sorted on their own
				// and written after all master/analytic lines.
				Collections.sort(listaReg60DIR, new ComparadorRegistro60());

				for (InternalKeyLine it : listaReg60DIR) {
					BackgroundProcess.getInstance().isCanceledProcess();
					out.write(it.linha);
					out.write("\r\n");
				}
				result = listaReg60MA.size() + listaReg60DIR.size();
			}
		} finally {
			listaReg60MA.clear();
			listaReg60DIR.clear();
		}
		return result;
	}

}
