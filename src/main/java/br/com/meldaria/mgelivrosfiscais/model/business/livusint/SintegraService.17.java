package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class SintegraService {
	EntityFacade entityFacade;

	String Destinatario = "";
	String CGC = "";
	String UF = "";
	String InscEstadual = "";
	protected boolean booROI = false;

	boolean booCriouArqErro = false;

	LivDTSin dmSintegra = null;
	List<Integer> lisParceiroF2 = new ArrayList<Integer>();
	List<Integer> lisNumeroInvalido = new ArrayList<Integer>();

	/**
	 * Atualiza o CB001
	 */
	private void AtualizarCB001(String CodProd, BigDecimal Qtde, BigDecimal ValorSubs, BigDecimal ValorIcms)
			throws Exception {
		boolean isempty = true;

		if (!CodProd.isEmpty()) {
			BigDecimal QTD = BigDecimal.ZERO;
			BigDecimal VLRST = BigDecimal.ZERO;
			BigDecimal TOTALICMS = BigDecimal.ZERO;
			CodProd = CodProd.trim();

			dmSintegra.queCB001().setNamedParameter("CODPROD", CodProd);

			ResultSetDecorator rs_queCB001 = new ResultSetDecorator(dmSintegra.queCB001().executeQuery());
			try {
				isempty = !rs_queCB001.next();

				if (!isempty) {
					QTD = rs_queCB001.getBigDecimal("QTD");
					VLRST = rs_queCB001.getBigDecimal("VLRST");
					TOTALICMS = rs_queCB001.getBigDecimal("TOTALICMS");
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queCB001);
			}

			try {
				if (isempty) {
					dmSintegra.queCB001Insert().setNamedParameter("CODPROD", new BigDecimal(CodProd));
					dmSintegra.queCB001Insert().setNamedParameter("QTD", Qtde);
					dmSintegra.queCB001Insert().setNamedParameter("VLRST", ValorSubs);
					dmSintegra.queCB001Insert().setNamedParameter("TOTALICMS", ValorIcms);
					dmSintegra.queCB001Insert().executeUpdate();
				} else {
					dmSintegra.queCB001Update().setNamedParameter("QTD", QTD.add(Qtde));
					dmSintegra.queCB001Update().setNamedParameter("VLRST", VLRST.add(ValorSubs));
					dmSintegra.queCB001Update().setNamedParameter("TOTALICMS", TOTALICMS.add(ValorIcms));
					dmSintegra.queCB001Update().setNamedParameter("CODPROD", new BigDecimal(CodProd));
					dmSintegra.queCB001Update().executeUpdate();
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queCB001);
			}
		}
	}

	/**
	 * Keeps the note number within six digits. An example: 1234567 becomes 234567 and 1234567 is
	 * recorded once in lisNumeroInvalido. The value passes through intValue first, so any fraction
	 * is dropped before the length is measured.
	 */
	private BigDecimal getNumeroNota(BigDecimal numeroNota) {
		BigDecimal Result = BigDecimal.ZERO;

		String strNumeroNota = String.valueOf(numeroNota.intValue());

		int tamanho = strNumeroNota.length();

		if (tamanho > 6) {
			// Mantém só os 6 últimos dígitos e registra o número como inválido
			Result = new BigDecimal(Integer.parseInt(strNumeroNota.substring(tamanho - 6)));

			if (!lisNumeroInvalido.contains(numeroNota.intValue())) {
				lisNumeroInvalido.add(numeroNota.intValue());
			}
		} else {
			Result = numeroNota;
		}

		return Result;
	}

	/**
	 * Fills Destinatario, CGC, UF and InscEstadual as fields. Callers read them after this
	 * returns, so each call overwrites the previous line's values.
	 */
	private void carregarCGCInscUF(ResultSet queryLinha, BigDecimal codEmpresa, SintegraBean params) throws Exception {
		if ((queryLinha.getString("EMPPARC").equals("E"))
				|| ((queryLinha.getString("ORIGEM").equals("C")) && (queryLinha.getInt("CODPARC") == 0))) {
			// Se EMPPARC for igual a E, ou se for de origem C sem código de
			// parceiro, carregaremos as informações da empresa (TSIEMP)

			dmSintegra.queTSIEMP().cleanParameters();
			dmSintegra.queTSIEMP().setNamedParameter("COD", queryLinha.getBigDecimal("CODPARC"));
			dmSintegra.queTSIEMP().setScrollableResult(true);
			Destinatario = "C";

			ResultSetDecorator setQueTSIEMP = new ResultSetDecorator(dmSintegra.queTSIEMP().executeQuery());
			try {
				setQueTSIEMP.next();
				CGC = setQueTSIEMP.getString("CGC");
				UF = setQueTSIEMP.getString("UF");
				InscEstadual = setQueTSIEMP.getString("INSC_ESTADUAL");
			} finally {
				JdbcUtils.closeResultSet(setQueTSIEMP);
			}
		} else {
			ResultSetDecorator setQueReg10 = AbreQueryInt(dmSintegra.queReg10(), codEmpresa);
			try {
				setQueReg10.next();

				if (lisParceiroF2.indexOf(queryLinha.getInt("CODPARC")) >= 0) {
					// Se for informado um parceiro cadastrado na lista de
					// Consumidores F2 definido no parâmetro PARCF2, este terá o
					// CNPJ 00.000.000/0000-00 e a UF da empresa.
					// Classificação será sempre F (física)
					CGC = "00000000000000";
					UF = setQueReg10.getString("UF");
					InscEstadual = "ISENTO";
					Destinatario = "F";
				} else {
					carregarCGCInscUFParceiro(queryLinha.getBigDecimal("CODPARC"), setQueReg10.getInt("CODPAIS"),
							params);
				}
			} finally {
				JdbcUtils.closeResultSet(setQueReg10);
			}
		}

		// remover traços, barras, pontos e espaços
		CGC = NroPuroIE(CGC);
		// With booROI, a short CGC is space-padded on the right. Otherwise it is zero-padded on
		// the left. An example: "123" becomes "00000000000123".
		if (booROI && (CGC.length() < 14)) {
			// completar com espaços à direita
			CGC = StringUtils.padr(CGC, 14);
		} else {
			// Preencher zeros à esquerda
			CGC = StringUtils.padl(CGC, 14, '0');
		}

		UF = StringUtils.padr(UF, 2);

		if (ehIsento(InscEstadual)) {
			InscEstadual = StringUtils.padr("ISENTO", 14);
		} else {
			InscEstadual = StringUtils.padr(NroPuroIE(InscEstadual), 14);
		}
	}

	/**
	 * Sets Destinatario to "F" when CLASSIFICMS is 'C', else "C". A partner from another country
	 * gets zero CGC, UF "EX" and ISENTO.
	 */
	private void carregarCGCInscUFParceiro(BigDecimal CodParc, int CODPAIS, SintegraBean params) throws Exception {
		ResultSetDecorator setQueTGFPAR = AbreQueryInt(dmSintegra.queTGFPAR(), CodParc);

		try {
			setQueTGFPAR.next();
			// A classificação é 'C' (jurídica), ou 'F' (física) quando
			// CLASSIFICMS do parceiro for 'C'
			Destinatario = "C";
			
			if (setQueTGFPAR.getString("CLASSIFICMS").equals("C")) {
				Destinatario = "F";
			}

			// Parceiro do mesmo país da empresa; caso contrário é exterior
			if (setQueTGFPAR.getInt("CODPAIS") == CODPAIS) {
				CGC = setQueTGFPAR.getString("CGC");
				UF = setQueTGFPAR.getString("UF");

				// Individuals that are not producers are always exempt. Producers and companies
				// take the registered inscription.
				if (setQueTGFPAR.getString("TIPPESSOA").equals("F") && !setQueTGFPAR.getString("CLASSIFICMS").equals("P")) {
					InscEstadual = "ISENTO";
				} else {
					if (!setQueTGFPAR.getString("CLASSIFICMS").equals("P")) {
						InscEstadual = setQueTGFPAR.getString("INSC_ESTADUAL");
					} else {
						
						InscEstadual = setQueTGFPAR.getString("INSC_ESTADUAL");

						// Para produtor rural cuja inscrição não começa com "PR",
						// antes da data base busca no histórico (TSIALT) a
						// inscrição "PR" mais recente
						Calendar calen = Calendar.getInstance();
						calen.set(2009, 12, 1, 0, 0, 0);
						if (StringUtils.isNotEmpty(InscEstadual) && ((InscEstadual.length() < 2) || !InscEstadual.substring(0, 2).equals("PR"))
								&& (setQueTGFPAR.getString("CLASSIFICMS").equals("P")) && (params.getDtFinal().before(new Date(calen.getTimeInMillis())))) {
							// Runs only for producers (CLASSIFICMS 'P') whose current inscription
							// is non-empty and does not start with "PR", and only when the period
							// ends before the cutoff built on calen.
							ResultSetDecorator rs_queTSIALT = dmSintegra.AbreTSIALT("TGFPAR", CodParc.intValue(),
									"IDENTINSCESTAD", new Timestamp(0), params.getDtFinal());
							try {
								// Walks the history from the last row backwards. The first entry
								// starting with "PR" wins and is trimmed. If none matches, the
								// current TGFPAR inscription is kept.
								if (rs_queTSIALT.last()) {
									do {
										BackgroundProcess.getInstance().isCanceledProcess();
										if ((!rs_queTSIALT.getString("TSIALTCONTEUDO").isEmpty()) && (rs_queTSIALT.getString("TSIALTCONTEUDO").length() >= 2)
												&& (rs_queTSIALT.getString("TSIALTCONTEUDO").substring(0, 2).equals("PR"))) {
											InscEstadual = rs_queTSIALT.getString("TSIALTCONTEUDO").trim();
											break;
										}
									} while (rs_queTSIALT.previous());
								}
							} finally {
								JdbcUtils.closeResultSet(rs_queTSIALT);
							}
						}
					}
				}
			} else {
				CGC = "00000000000000";
				UF = "EX";
				InscEstadual = "ISENTO";
			}

			if (ehIsento(InscEstadual)) {
				InscEstadual = StringUtils.padr("ISENTO", 14);
			} else {
				InscEstadual = StringUtils.padr(NroPuroIE(InscEstadual), 14);
			}
		} finally {
			JdbcUtils.closeResultSet(setQueTGFPAR);
		}
	}

	/**
	 * Empty text, or text containing "ISENTO" in any case, counts as exempt.
	 */
	private boolean ehIsento(String ie) {
		return ie.isEmpty() || ie.toUpperCase().contains("ISENTO");
	}

	protected String getCGCRemetente(BigDecimal codEmpresa) throws Exception {
		return getCGCRemetente(codEmpresa, null);
	}

	/**
	 * When rs_queReg10 is passed in, the caller owns it and must already have it on the company
	 * row. It is neither advanced nor closed here. When it is null, the query is opened, read and
	 * closed locally, and a missing company throws.
	 */
	private String getCGCRemetente(BigDecimal codEmpresa, ResultSetDecorator rs_queReg10) throws Exception {
		boolean rs_informado = rs_queReg10 != null;

		if (!rs_informado) {
			rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), codEmpresa);
		}

		try {
			if (rs_informado || rs_queReg10.next()) {
				return StringUtils.padl(NroPuroIE(rs_queReg10.getString("CGC")), 14, '0');
			} else {
				throw new Exception("Empresa " + codEmpresa + " não encontrada!");
			}
		} finally {
			if (!rs_informado) {
				JdbcUtils.closeResultSet(rs_queReg10);
			}
		}
	}

	private String getInscEstadRemetente(BigDecimal codEmpresa, String UF, int size) throws Exception {
		return getInscEstadRemetente(codEmpresa, UF, size, true, null);
	}

	private String getInscEstadRemetente(BigDecimal codEmpresa, String UF, int size, boolean valida_inscricao_uf)
			throws Exception {
		return getInscEstadRemetente(codEmpresa, UF, size, valida_inscricao_uf, null);
	}

	private String getInscEstadRemetente(BigDecimal codEmpresa, String UF, int size, boolean valida_inscricao_uf,
			ResultSetDecorator rs_reg10) throws Exception {
		String result = "";
		ResultSet result_ins_uf = getInscricaoUF(codEmpresa, UF);

		try {
			// next() runs before the flag is checked, so the UF-specific inscription is used only
			// when a row exists and valida_inscricao_uf is true. Otherwise the Reg10 inscription
			// is used.
			if (result_ins_uf.next() && (valida_inscricao_uf)) {
				result = result_ins_uf.getString("INSCRICAO");
			} else {
				boolean isreg10informado = rs_reg10 != null;

				if (!isreg10informado) {
					rs_reg10 = AbreQueryInt(dmSintegra.queReg10(), codEmpresa);
				}

				try {
					if (!isreg10informado) {
						if (rs_reg10.next()) {
							result = rs_reg10.getString("INSC_ESTADUAL");
						}
					} else {
						result = rs_reg10.getString("INSC_ESTADUAL");
					}
				} finally {
					if (!isreg10informado) {
						JdbcUtils.closeResultSet(rs_reg10);
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(result_ins_uf);
		}

		// Only the exact text "ISENTO" is kept as is. Anything else is reduced to digits and P/R,
		// and an empty value becomes "0" before padding to size.
		if (result.equals("ISENTO")) {
			return StringUtils.padr(result, size);
		} else {
			return StringUtils.padr(NroPuroIE(result), size);
		}
	}

	/**
	 * Mantém apenas os dígitos e as letras P e R (maiúsculas ou minúsculas).
	 */
	private String NroPuroIE(String value) throws Exception {
		String result = "";

		// Checks for cancellation on every character, so long inputs stay cancellable. An input
		// with none of the kept characters yields "0".
		for (int i = 0; i < value.length(); i++) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if ((value.charAt(i) == '0') || (value.charAt(i) == '1') || (value.charAt(i) == '2')
					|| (value.charAt(i) == '3') || (value.charAt(i) == '4') || (value.charAt(i) == '5')
					|| (value.charAt(i) == '6') || (value.charAt(i) == '7') || (value.charAt(i) == '8')
					|| (value.charAt(i) == '9') || (value.charAt(i) == 'P') || (value.charAt(i) == 'R')
					|| (value.charAt(i) == 'p') || (value.charAt(i) == 'r')) {
				result = result + value.charAt(i);
			}
		}

		// Se nenhum caractere for localizado então enviar um 0 como padrão
		return ((result.isEmpty()) ? "0" : result);
	}

	/**
	 * Mantém apenas os dígitos.
	 */
	private String NroPuro(String value) throws Exception {
		String result = "";

		for (int i = 0; i < value.length(); i++) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if ((value.charAt(i) == '0') || (value.charAt(i) == '1') || (value.charAt(i) == '2')
					|| (value.charAt(i) == '3') || (value.charAt(i) == '4') || (value.charAt(i) == '5')
					|| (value.charAt(i) == '6') || (value.charAt(i) == '7') || (value.charAt(i) == '8')
					|| (value.charAt(i) == '9')) {
				result = result + value.charAt(i);
			}
		}

		// Se nenhum número for localizado então enviar um 0 como padrão
		return ((StringUtils.isEmpty(result)) ? "0" : result);
	}

	/**
	 * Carregar parceiros cadastrados como Consumidores F2 (Parâmetro PARCF2)
	 */
	private void carregarParceirosF2() throws Exception {
		lisParceiroF2.clear();

		Collection<?> quePARCF2 = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ParametroSistema",
				"CHAVE = 'PARCF2' AND INTEIRO IS NOT NULL AND INTEIRO > 0"));

		for (Object queParcf2 : quePARCF2) {
			BackgroundProcess.getInstance().isCanceledProcess();
			DynamicVO queParcf2VO = (DynamicVO) queParcf2;

			if (!lisParceiroF2.contains(queParcf2VO.asInt("INTEIRO"))) {
				lisParceiroF2.add(queParcf2VO.asInt("INTEIRO"));
			}
		}
	}

	/**
	 * An example: "(11) 3333-4444" becomes "1133334444", then "001133334444" after left
	 * zero-padding to 12.
	 */
	private String prepararTelefone(String telefone) throws Exception {
		String result = NroPuroIE(telefone);
		result = StringUtils.padl(result, 12, '0');

		return result.toString();
	}

	public void createFiles(SintegraBean params) throws Exception {
		// arquivo
		params.setFile(FileUtils.createFile(params, params.getIdProc(), ".txt"));
		// arquivo de erro
		params.setFileError(FileUtils.createFile(params, params.getIdProc(), ".error"));
	}

	private void finalizarProcessamentoArquivos(SintegraBean params) throws Exception {
		// The error file is dropped when no alert was written, so the zip carries it only when
		// there are alerts. The result message is set only if zipping succeeds.
		if (!booCriouArqErro) {
			params.getFileError().delete();
		}

		if (FileUtils.zipFiles(params, BackgroundProcess.getInstance().getCurrent().id)) {
			String mensagem = "Arquivo " + params.getNomeArquivo() + " gerado com sucesso!";

			if (booCriouArqErro) {
				mensagem += "\nFoi adicionado ao arquivo zip, um arquivo de erro contendo ALERTAS do processo de geração.";
				BackgroundProcess.getInstance().setAlert();
			}

			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
		}
	}
}
