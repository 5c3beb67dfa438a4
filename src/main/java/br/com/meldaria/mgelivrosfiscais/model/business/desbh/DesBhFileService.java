/*
 * Builds a tax declaration text file from company, sales, purchase and financial data. gerarDesBh
 * validates the parameter bean, then gerarArquivo writes one header record H, one E record per
 * sales row, and one R record per purchase row and per financial row, and finally zips the output.
 * The layout version chooses the record format: fixed-width records below 300 and pipe-delimited
 * records from 300, with extra padding from 203 and cancellation fields from 204. The nine
 * NativeSql queries are loaded once in the constructor, bound again for each call, and all
 * released when gerarArquivo ends. Problems go to an error file that gravarErro opens on first
 * use, and the shared flags criouArqErro and registroGerado decide whether that file is kept and
 * which final message is shown.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.desbh;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.DesBhBean;
import br.com.meldaria.mgelivrosfiscais.model.bean.PessoaBean;
import br.com.meldaria.mgelivrosfiscais.model.business.desbh.sql.LoaderDesBhSql;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoArquivoEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.CommonRules;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.mgelivrosfiscais.model.util.StringFormatterUtility;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.ejb.FinderException;

/**
 * Holds per-run state: the output writer, the error writer and two flags. None of these is reset
 * at the start of a run, and the statements are released at the end of gerarArquivo.
 */
public class DesBhFileService {

	/**
	 * Formats dates as day, month and four-digit year with no separator, for the pipe-delimited
	 * records; the slash form below is used by the fixed-width records.
	 */
	private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	private final SimpleDateFormat DATE_FORMAT_BARRA = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Month and year only; used for the competence field that appears near the end of a
	 * pipe-delimited E record.
	 */
	private final SimpleDateFormat MONTH_AND_YEAR_FORMAT = new SimpleDateFormat("MMyyyy");
	/**
	 * Four-digit year, used as a prefix to note numbers for model 5 sales and model M purchase and
	 * financial rows.
	 */
	private final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yyyy");

	/**
	 * This "S" flag is also compared against IRFRETIDO.
	 */
	private static final String ISS_RETIDO = "S";

	/**
	 * Compared against ATUALLIVISS. Together with ISS_RETIDO it decides whether the service city
	 * is looked up, and it also flips which side counts as provider when the place of incidence is
	 * mapped.
	 */
	private static final String ATUALIZA_LIV_ISS_AQUISICAO = "E";

	/**
	 * Codes read from the company CNAE columns LOCTRIBRETIDO or LOCTRIBNORMAL;
	 * formatarRegistroVenda maps each code to one of three city columns.
	 */
	private static final String CIDADE_PRESTADOR = "P";
	/**
	 * Has the same value as ATUALIZA_LIV_ISS_AQUISICAO but is only compared against the CNAE
	 * location code, never against ATUALLIVISS.
	 */
	private static final String CIDADE_PRESTACAO = "E";
	private static final String CIDADE_TOMADOR = "T";

	/**
	 * Matched against the CANCELADA column. Below layout 204 such sales are skipped entirely; from
	 * 204 they are written and marked as cancelled.
	 */
	private static final String VENDA_CANCELADA = "S";

	/**
	 * Used for the company and city lookups by primary key; jdbc backs every NativeSql built by
	 * getNativeSql.
	 */
	private EntityFacade entityFacade;
	private JdbcWrapper jdbc;

	/**
	 * Each query below is bound with named parameters just before it runs; only outrosImpostosSql
	 * and calculoIssSql are set to reuse statements, because they run once per note.
	 */
	private NativeSql outrosImpostosSql;
	private NativeSql calculoIssSql;
	private NativeSql nfVendasSql;
	private NativeSql nfComprasSql;
	private NativeSql nfFinancSql;
	private NativeSql buscaCanceladaSql;
	private NativeSql buscaNotaSql;
	private NativeSql buscaCnaeSql;
	private NativeSql cnaeEmpresaSql;

	/**
	 * writer receives the main file; arqErro stays null until gravarErro first runs.
	 */
	private BufferedWriter writer;
	private BufferedWriter arqErro;

	/**
	 * criouArqErro becomes true once the error header is written, and gerarArquivo deletes the
	 * error file when it is still false; registroGerado becomes true after any record line is
	 * written and picks the final message.
	 */
	private boolean criouArqErro;
	private boolean registroGerado = false;


	/**
	 * Loads each SQL text from resources located by LoaderDesBhSql. A load failure throws from the
	 * constructor, so a built instance always has all nine queries ready.
	 */
	public DesBhFileService(EntityFacade entityFacade, JdbcWrapper jdbc) throws Exception {
		this.entityFacade = entityFacade;
		this.jdbc = jdbc;

		outrosImpostosSql = getNativeSql();
		outrosImpostosSql.loadSql(LoaderDesBhSql.class, "queOutrosImpostosDesBh.sql");
		outrosImpostosSql.setReuseStatements(true);

		calculoIssSql = getNativeSql();
		calculoIssSql.loadSql(LoaderDesBhSql.class, "queCalcIssDesBh.sql");
		calculoIssSql.setReuseStatements(true);

		nfVendasSql = getNativeSql();
		nfVendasSql.loadSql(LoaderDesBhSql.class, "queNfVendasDesBh.sql");
		
		nfComprasSql = getNativeSql();
		nfComprasSql.loadSql(LoaderDesBhSql.class, "queNfComprasDesBh.sql");
		
		nfFinancSql = getNativeSql();
		nfFinancSql.loadSql(LoaderDesBhSql.class, "queFinancDesBh.sql");
		
		buscaCanceladaSql = getNativeSql();
		buscaCanceladaSql.loadSql(LoaderDesBhSql.class, "queBuscaCancDesBh.sql");
		
		buscaNotaSql = getNativeSql();
		buscaNotaSql.loadSql(LoaderDesBhSql.class, "queBuscaNotaDesBh.sql");

		
		buscaCnaeSql = getNativeSql();
		buscaCnaeSql.loadSql(LoaderDesBhSql.class, "queBuscaCnaeDesBh.sql");
		
		cnaeEmpresaSql = getNativeSql();
		cnaeEmpresaSql.loadSql(LoaderDesBhSql.class, "queTGFCNAEDesBh.sql");
		

	}

	/**
	 * Validation runs before any file is opened, so a missing parameter throws with nothing
	 * written. It also sets a null layout version and payment day to 0, which later steps read
	 * without null checks.
	 */
	public void gerarDesBh(DesBhBean parametro) throws Exception {
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
		validar(parametro);
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");
		gerarArquivo(parametro, entityFacade);
	}

	/**
	 * The company is checked before the output file is created. Records are written in the order
	 * H, E, R, and the layout padding string is stored on the bean before any record method reads
	 * it.
	 */
	private void gerarArquivo(DesBhBean parametros, EntityFacade entityFacade) throws Exception {

		ResultSet resultSet = null;
		try {
			// Throws when the company is missing or not enabled, before FileWriter creates or
			// truncates the target file.
			DynamicVO empresaVO = getEmpresa(entityFacade, parametros);
			FileWriter fStream = new FileWriter(parametros.getFile());
			writer = new BufferedWriter(fStream);
			StringFormatterUtility formatter = new StringFormatterUtility(writer);
			preencherDadosEmpresa(formatter, empresaVO, parametros);
			// The padding string depends only on the version, so it is built once here and
			// appended to every fixed-width E and R record.
			parametros.setLayoutAlterado(montarStrMudancaLayout(parametros.getVersaoLayout()));

			registroTipoE(formatter, resultSet, parametros, empresaVO);
			
			registroTipoR(formatter, resultSet, parametros, empresaVO);
			
		} finally {
			// Runs even when formatting throws, so both writers are flushed and closed and the
			// statements released in every case.
			JdbcUtils.closeResultSet(resultSet);
			// Liberando os statements
			releaseStatements();

			if (writer != null) {
				writer.flush();
				writer.close();
			}
			if (arqErro != null) {
				arqErro.flush();
				arqErro.close();
			}
		}

		// Se não criou o arquivo de erro, o mesmo é deletado
		if (!criouArqErro) {
			// Reached only after a run without exceptions; an exception skips both this deletion
			// and the zip step below.
			parametros.getFileError().delete();
		}

		String mensagem = "";
		// A failed zip reports "Nenhum registro encontrado." whatever was written. When the zip
		// succeeds, registroGerado picks the success or no-record text, and an existing error file
		// adds a note and raises the background alert; the newline goes in only when the success
		// text comes before the note.
		if (FileUtils.zipFiles(parametros, BackgroundProcess.getInstance().getCurrent().id)) {
			if (registroGerado) {
				mensagem = "Arquivo " + parametros.getNomeArquivo() + " gerado com sucesso!";
			} else {
				mensagem = "Nenhum registro encontrado.";
			}
			if (criouArqErro) {
				mensagem += (registroGerado ? "\n" : "")
						+ "Foi adicionado ao arquivo zip, um arquivo de erro contendo ALERTAS do processo de gera\u00e7\u00e3o.";
				BackgroundProcess.getInstance().setAlert();
			}
		} else {
			mensagem = "Nenhum registro encontrado.";
		}

		// Informando a mensagem final
		BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);

	}

	/**
	 * Runs the sales query for the company and period, writes one E record per row, and closes the
	 * result afterwards.
	 */
	private void registroTipoE(StringFormatterUtility formatter, ResultSet resultSet,
			DesBhBean parametros, DynamicVO empresaVO) throws Exception {
		resultSet = searchNfVendas(parametros);
		formatarRegistroVenda(formatter,resultSet, parametros, empresaVO);
		JdbcUtils.closeResultSet(resultSet);		
	}
	
	/**
	 * Purchase rows are written before financial rows, so every purchase R record comes ahead of
	 * every financial R record in the file.
	 */
	private void registroTipoR(StringFormatterUtility formatter, ResultSet resultSet,
			DesBhBean parametros, DynamicVO empresaVO) throws Exception {
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando dados registro tipo R...");
		resultSet = searchNfCompras(parametros);
		formatarRegistroCompra(formatter, resultSet, parametros, empresaVO);
		JdbcUtils.closeResultSet(resultSet);
		resultSet = searchNfFinanc(parametros);
		formatarRegistroFinanc(formatter, resultSet, parametros, empresaVO);
		JdbcUtils.closeResultSet(resultSet);
	}
	
	/**
	 * Two checks in turn: the company must exist, and its EmpresaFinanceiro.GERARLIVROS flag must
	 * be exactly "S"; a null flag or any other value rejects it.
	 */
	private DynamicVO getEmpresa(EntityFacade entityFacade, DesBhBean parametros) throws Exception {
		DynamicVO empresaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Empresa",
				parametros.getCodEmpresa());
		if (empresaVO == null) {
			throw new Exception("Empresa n\u00e3o encontrada.");
		}

		if (!"S".equals(empresaVO.asString("EmpresaFinanceiro.GERARLIVROS"))) {
			throw new Exception("Esta empresa n\u00e3o gera ISS.");
		}

		return empresaVO;
	}

	/**
	 * Checks run in a fixed order and the first failure throws its message. The date check uses
	 * after, so equal start and end dates are accepted.
	 */
	private void validar(DesBhBean parametro) throws Exception {
		if (StringUtils.isEmpty(parametro.getCodEmpresa())) {
			throw new Exception("A empresa n\u00e3o foi informada.");
		}
		if (StringUtils.isEmpty(parametro.getCodTipOper())) {
			throw new Exception("Tipo Opera\u00e7\u00e3o n\u00e3o foi informado.");
		}
		if (StringUtils.isEmpty(parametro.getDtInicial())) {
			throw new Exception("Informe a data inicial.");
		}
		if (StringUtils.isEmpty(parametro.getDtFinal())) {
			throw new Exception("Informe a data final.");
		}
		if (parametro.getDtInicial().after(parametro.getDtFinal())) {
			throw new Exception("A data inicial tem que ser anterior ou igual \u00e0 data final.");
		}
		if (parametro.getVersaoLayout() == null) {
			// A version of 0 selects the fixed-width layout with none of the 203 or 204 extras.
			parametro.setVersaoLayout(0);
		}
		if (parametro.getDiaPagtoIss() == null) {
			parametro.setDiaPagtoIss(0);
		}
	}

	/**
	 * Returns an empty string below version 203. From 203 it returns thirteen zero-filled or
	 * blank-filled fields whose widths add up to 262 characters; only the fixed-width branches
	 * append it.
	 */
	private String montarStrMudancaLayout(Integer versao) throws Exception {
		StringBuilder strBuilder = new StringBuilder();
		StringFormatterUtility formatter = new StringFormatterUtility(strBuilder);
		// Campos adicionais preenchidos com zeros e brancos a partir da versão 203
		if (versao >= 203) {
			formatter.addZeroLeft(0L, 11);
			formatter.addZeroLeft(0L, 14);
			formatter.addZeroLeft(0L, 11);
			formatter.addSpaceRight(" ", 40);
			formatter.addSpaceRight(" ", 10);
			formatter.addSpaceRight(" ", 50);
			formatter.addZeroLeft(0L, 6);
			formatter.addSpaceRight(" ", 20);
			formatter.addSpaceRight(" ", 10);
			formatter.addSpaceRight(" ", 50);
			formatter.addSpaceRight(" ", 30);
			formatter.addSpaceRight(" ", 2);
			formatter.addZeroLeft(0L, 8);
		}
		return strBuilder.toString();
	}

	/**
	 * From 300 writes a pipe-delimited H line with INSCMUN, CGC and the text VERSÃO followed by
	 * the number, so version 300 gives VERSÃO300. Below 300, for example version 204 with
	 * registration 12345, it writes H, the registration zero-padded to 11 and then 204.
	 */
	private void preencherDadosEmpresa(StringFormatterUtility formatter, DynamicVO empresaVO,
			DesBhBean parametros) throws Exception {
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando dados da empresa...");
		Integer versao = parametros.getVersaoLayout();
		if (versao != null) {
			if (versao >= 300) {
				formatter.appendPiperRight("H");
				formatter.appendPiperRight(StringUtils.getNullAsEmpty(empresaVO.getProperty("INSCMUN")));
				formatter.appendPiperRight(StringUtils.getNullAsEmpty(empresaVO.getProperty("CGC")));
				formatter.appendPiperRight("VERS\u00c3O" + versao.toString());
			} else {
				formatter.append("H"); // TIPO DE REGISTRO
				formatter.addZeroLeft(StringUtils.getNullAsEmpty(empresaVO.getProperty("INSCMUN")), 11);
				formatter.append(versao.toString());
			}
			formatter.addNewLine();
		} else {
			// After validar the version is never null on this path, but if it were, no H line
			// would be written and only an error entry would be logged.
			gravarErro("H - Dados Empresa", "Vers\u00e3o est\u00e1 nula, no preenchimento dos dados da empresa.", parametros);
		}
	}

	/**
	 * Writes one E record per sales row. Skipping cancelled notes below 204, the city and
	 * place-of-incidence lookups, the gross value sum and the aliquot choice all happen before any
	 * field is written, so that the fields can be written in layout order.
	 */
	private void formatarRegistroVenda(StringFormatterUtility formatter, ResultSet rsNFVendas,
			DesBhBean parametros, DynamicVO empresaVO) throws Exception {
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando dados registro tipo E...");
		ResultSet rsBuscaIss = null, rsBuscaCnae = null, rsCnaeEmpresa = null, rsBuscaCancelada = null, rsBuscaNota= null;
		try {
			while (rsNFVendas.next()) {
				
				// The version is read for each row; below 204 a cancelled sale is skipped before
				// any lookup or output.
				int versao = parametros.getVersaoLayout();
				if(versao < 204) {
					if (VENDA_CANCELADA.equals(rsNFVendas.getString("CANCELADA"))) {
						continue;
					}
				}

				String nomeCid = "";
				String estado = "";
				BigDecimal codMunFiscal = BigDecimal.ZERO;
				BigDecimal codPaisFiscal = BigDecimal.ZERO;
				// The service city is looked up only when ATUALLIVISS is S or E. Otherwise
				// nomeCid, estado and both fiscal codes keep their empty or zero defaults, and a
				// FinderException keeps them too.
				if (ISS_RETIDO.equals(rsNFVendas.getString("ATUALLIVISS"))
						|| ATUALIZA_LIV_ISS_AQUISICAO.equals(rsNFVendas.getString("ATUALLIVISS"))) {
					BigDecimal codCid = CommonRules.getCidadeServico(
							// Codigo da cidade de execucao do servico
							rsNFVendas.getBigDecimal("CODCIDEXECSERV"),
							// Codigo da cidade da empresa
							empresaVO.asBigDecimal("CODCID"),
							// Codigo da cidade do parceiro
							rsNFVendas.getBigDecimal("CODCID"), rsNFVendas.getString("ATUALLIVISS"),
							rsNFVendas.getString("ISSRETIDO"));

					// busca dados da cidade
					try {
						DynamicVO cidadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
						nomeCid = cidadeVO.asString("NOMECID");
						estado = cidadeVO.asString("UnidadeFederativa.UF");
						codMunFiscal = cidadeVO.asBigDecimalOrZero("CODMUNFIS");
						codPaisFiscal = cidadeVO.asBigDecimalOrZero("UnidadeFederativa.Pais.CODPAISFIS");
					} catch (FinderException e) {
						// Nada será feito!
					}
				}
				BigDecimal nuNota = rsNFVendas.getBigDecimal("NUNOTA");
				// The gross value is VLRNOTA + VLRINSS + other taxes, with nulls taken as zero.
				// Retained ISS then adds VLRISS and retained IRF adds VLRIRF: note 1000, INSS 0,
				// other taxes 50, ISS 30 gives 1080, and IRF 15 makes it 1095.
				BigDecimal vlrBruto = BigDecimalUtil.getValueOrZero(rsNFVendas.getBigDecimal("VLRNOTA")).add(
						BigDecimalUtil.getValueOrZero(rsNFVendas.getBigDecimal("VLRINSS"))).add(getOutrosImpostos(nuNota));
				String tipoRecolhimento;	
				boolean versaoMaiorIgualTrezentos = versao >= 300;
				// Collection type codes: a retained note gives "1" from 300 and "R" before 300;
				// otherwise "2" or "A".
				if (ISS_RETIDO.equals(rsNFVendas.getString("ISSRETIDO"))) {
					tipoRecolhimento = versaoMaiorIgualTrezentos ? "1" : "R";
					vlrBruto = vlrBruto.add(BigDecimalUtil.getValueOrZero(rsNFVendas.getBigDecimal("VLRISS")));
				} else {
					tipoRecolhimento = versaoMaiorIgualTrezentos ? "2" : "A";
				}
				if(ISS_RETIDO.equals(rsNFVendas.getString("IRFRETIDO"))) {
					vlrBruto = vlrBruto.add(BigDecimalUtil.getValueOrZero(rsNFVendas.getBigDecimal("VLRIRF")));
				}
				PessoaBean pessoaBean = CommonRules.montaCampos(
						empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODPAIS").intValue(), rsNFVendas.getBigDecimal("CODPAIS").intValue(),
						rsNFVendas.getString("TIPPESSOA"), rsNFVendas.getString("CGC_CPF"),
						rsNFVendas.getString("INSCMUN"), null, TipoArquivoEnum.DES_BH, parametros);
				BigDecimal dobInss = BigDecimal.ZERO;
				boolean temIss = false;
				try {
					
					// If the ISS query's first row has CONTAGEM exactly 1, its ALIQUOTA is used;
					// otherwise, or with no row, the note's PERCINSS is used. Any exception leaves
					// the value as far as it got, and the result stays on its first row for the
					// fields written further down.
					rsBuscaIss = getIss(nuNota);
					temIss = rsBuscaIss.next();
					if (temIss) {
						if (rsBuscaIss.getInt("CONTAGEM") == 1) {
							dobInss = BigDecimalUtil.getValueOrZero(rsBuscaIss.getBigDecimal("ALIQUOTA"));
						} else {
							dobInss = BigDecimalUtil.getValueOrZero(rsNFVendas.getBigDecimal("PERCINSS"));
						}
					} else {
						dobInss = BigDecimalUtil.getValueOrZero(rsNFVendas.getBigDecimal("PERCINSS"));
					}
				} catch (Exception e) {
					// Nada será feito!
				}
				// From version 300 the place of incidence starts as the service city's fiscal code
				// and can be replaced from the company's CNAE setup. LOCTRIBRETIDO applies when
				// ISS is retained and LOCTRIBNORMAL otherwise. Only the first CNAE row and the
				// first company CNAE row are read.
				if (versaoMaiorIgualTrezentos) {
					BigDecimal localIncidencia = codMunFiscal;
					BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");
					// The previous row's result is closed before the query runs again, so at most
					// one result per query is open; the finally block closes the last ones.
					JdbcUtils.closeResultSet(rsBuscaCnae);
					rsBuscaCnae = getBuscaCnae(nuNota,codEmp);
					if(rsBuscaCnae.next()) {
						JdbcUtils.closeResultSet(rsCnaeEmpresa);
						rsCnaeEmpresa = getCnaeEmpresa(codEmp,rsBuscaCnae.getString("CNAE"));
						if(rsCnaeEmpresa.next()) {
							String localTrib = null;
							BigDecimal cidIncidencia = null;
							if(ISS_RETIDO.equals(rsNFVendas.getString("ISSRETIDO"))) {
								localTrib = rsCnaeEmpresa.getString("LOCTRIBRETIDO");
							}
							else {
								localTrib = rsCnaeEmpresa.getString("LOCTRIBNORMAL");
							}
							// When ATUALLIVISS is E the partner is the provider, so P maps to the
							// partner city and T to the company city; otherwise the two are
							// swapped. E maps to the execution city either way, and an unknown or
							// null code leaves the starting value.
							if(ATUALIZA_LIV_ISS_AQUISICAO.equals(rsNFVendas.getString("ATUALLIVISS"))) {
								if(CIDADE_PRESTADOR.equals(localTrib)) {
									cidIncidencia = rsNFVendas.getBigDecimal("CODCID");
								}
								else if (CIDADE_TOMADOR.equals(localTrib)) {
									cidIncidencia = empresaVO.asBigDecimal("CODCID");
								}
								else if (CIDADE_PRESTACAO.equals(localTrib)) {
									cidIncidencia = rsNFVendas.getBigDecimal("CODCIDEXECSERV");
								}
							}
							else {
								if(CIDADE_PRESTADOR.equals(localTrib)) {
							
									cidIncidencia = empresaVO.asBigDecimal("CODCID");
								}
								else if (CIDADE_TOMADOR.equals(localTrib)) {
									cidIncidencia = rsNFVendas.getBigDecimal("CODCID");
								}
								else if (CIDADE_PRESTACAO.equals(localTrib)) {
									cidIncidencia = rsNFVendas.getBigDecimal("CODCIDEXECSERV");
								}	
							}
							// The rule names a city; the file takes that city's fiscal code.
							if (cidIncidencia != null) {
								// This lookup is not inside a try here, so any exception it throws
								// leaves the method and ends the run.
								localIncidencia = ((DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Cidade", cidIncidencia)).asBigDecimalOrZero("CODMUNFIS");
							}
						}
					}
					String situacaoDoc = "";
					String dtCancel = "";
					Integer motCancel = null;
					String outMotCancel = "";
					// Document situation is "2" for cancelled and "1" otherwise. The first two
					// characters of MOTCANCEL are parsed as a number: "03 ..." gives 3 and no
					// text, while non-numeric text falls back to -1, which becomes code 9 with up
					// to 60 characters of the reason as free text.
					if(VENDA_CANCELADA.equals(rsNFVendas.getString("CANCELADA"))) {
						situacaoDoc = "2";
						JdbcUtils.closeResultSet(rsBuscaCancelada);
						rsBuscaCancelada = getCanceladas(nuNota);
						if(rsBuscaCancelada.next()) {
							dtCancel = DATE_FORMAT.format(rsBuscaCancelada.getTimestamp("DTCANC"));
							motCancel = BigDecimalUtil.strToBigDecimalDef(StringUtils.copySemPadr(rsBuscaCancelada.getString("MOTCANCEL"), 1, 02),BigDecimal.ONE.negate()).intValue();
							if(motCancel == -1) {
								motCancel = 9;
								outMotCancel = StringUtils.copySemPadr(rsBuscaCancelada.getString("MOTCANCEL"), 1, 60);
							}else {
								outMotCancel = "";
							}
						}							
					}
					else {
						situacaoDoc = "1"; 
					}
					// Pipe-delimited E record: fields follow in a fixed order, and empty values
					// still produce their separators so that later fields keep their positions.
					formatter.appendPiperRight("E");
					formatter.appendPiperRight(DATE_FORMAT.format(rsNFVendas.getDate("DTNEG")));
					// These fields read the row positioned by the ISS query above, and are sent
					// empty when that query gave no row.
					if (temIss) {
						formatter.appendPiperRight(StringUtils.copySemPadr(rsBuscaIss.getString("CODTRIBMUNISSMIN"),1,9));
						// Takes the last four characters of CODLSTMIN and writes them as two
						// digits, the point separator, and two digits; a code ending in 1401 gives
						// 14, then the point, then 01.
						formatter.appendPointRight(StringUtils.copySemPadr(StringUtils.right(rsBuscaIss.getString("CODLSTMIN"), 4),1,02));
						formatter.appendPiperRight(StringUtils.copySemPadr(StringUtils.right(rsBuscaIss.getString("CODLSTMIN"), 4),3,2));
					} else {
						formatter.appendPiperRight("");
						formatter.appendPointRight("");
						formatter.appendPiperRight("");
					}
					formatter.appendPiperRight(rsNFVendas.getString("MODELONFDES"));
					formatter.appendPiperRight(rsNFVendas.getString("SERIENFDES"));
					// An empty field between the series and the operation nature.
					formatter.appendPiper();
					formatter.appendPiperRight(rsNFVendas.getString("NATUREZAOPERDES")); 
					formatter.appendPiperRight(rsNFVendas.getString("EXIGEISSQN"));
					formatter.appendPiperRight(localIncidencia.toString());
					formatter.appendPiperRight(rsNFVendas.getString("REGESPTRIBUT"));
					formatter.appendPiperRight(tipoRecolhimento);
					// A model 5 number is the four-digit NFS-e emission year followed directly by
					// NUMNOTA, written as both the first and the last number. With no NFS-e row
					// both fields are sent empty.
					if("5".equals(rsNFVendas.getString("MODELONFDES"))) {
						JdbcUtils.closeResultSet(rsBuscaNota);
						rsBuscaNota = getNota(nuNota);
						if(rsBuscaNota.next()) {
							String aux = YEAR_FORMAT.format(rsBuscaNota.getTimestamp("DHEMISSNFSE")) + StringUtils.getNullAsEmpty(rsNFVendas.getLong("NUMNOTA"));
							formatter.appendPiperRight(aux);
							formatter.appendPiperRight(aux);
						} else {
							formatter.appendPiper();
							formatter.appendPiper();
						}				
					} else {
						// Coupon notes, with series CF and CUPOMFISCAL S, send both number fields
						// empty; all other notes repeat NUMNOTA as first and last number.
						if ("CF".equals(rsNFVendas.getString("SERIENOTA")) && ("S".equals(rsNFVendas.getString("CUPOMFISCAL")))){
							formatter.appendPiper();
							formatter.appendPiper();
						}else {							
						formatter.appendPiperRight(StringUtils.getNullAsEmpty(rsNFVendas.getLong("NUMNOTA")));
						formatter.appendPiperRight(StringUtils.getNullAsEmpty(rsNFVendas.getLong("NUMNOTA")));
						}
					}
					// formatNumberAndAppend is followed by an explicit appendPiper each time to
					// close the numeric field.
					formatter.formatNumberAndAppend(BigDecimalUtil.getValueOrZero(vlrBruto).doubleValue());
					formatter.appendPiper();
					formatter.formatNumberAndAppend(BigDecimalUtil.getValueOrZero(rsNFVendas.getBigDecimal("BASEISSCAB")).doubleValue());
					formatter.appendPiper();
					formatter.formatNumberAndAppend(BigDecimalUtil.getValueOrZero(dobInss).doubleValue());
					formatter.appendPiper();
					formatter.appendPiperRight(situacaoDoc);
					String aux;
					// SIMPLES is tested first, so a row flagged both SIMPLES and MEIRJ gets 1; 3
					// only for MEIRJ alone; 2 otherwise.
					if("S".equals(rsNFVendas.getString("SIMPLES"))) {
						aux = "1";
					}
					else if("S".equals(rsNFVendas.getString("MEIRJ"))) {
						aux = "3";
					}
					else {
						aux = "2";
					}
					formatter.appendPiperRight(aux);
					formatter.appendPiperRight(pessoaBean.getInscMunicipal());
					formatter.appendPiperRight(pessoaBean.getCnpj());
					formatter.appendPiperRight(pessoaBean.getCpf());
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFVendas.getString("RAZAOSOCIAL"), 1, 150));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFVendas.getString("TIPO") + ' ' + rsNFVendas.getString("NOMEEND"), 1, 125));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFVendas.getString("NUMEND"), 1, 10));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFVendas.getString("COMPLEMENTO"), 1, 60));					
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFVendas.getString("NOMEBAI"), 1, 60));
					formatter.appendPiperRight(StringUtils.getNullAsEmpty(rsNFVendas.getBigDecimal("CODMUNFIS")));
					formatter.appendPiperRight(StringUtils.getNullAsEmpty(rsNFVendas.getBigDecimal("CODPAISFIS")));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFVendas.getString("CEP"), 1, 8));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFVendas.getString("TELEFONE"), 1, 13));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFVendas.getString("EMAIL"), 1, 80));
					// A literal run of separators that writes a block of empty fields in one call.
					formatter.appendPiperRight("||||||||||||");
					formatter.appendPiperRight(codMunFiscal.toString());
					formatter.appendPiperRight(codPaisFiscal.toString());
					formatter.appendPiperRight("|");
					formatter.appendPiperRight(MONTH_AND_YEAR_FORMAT.format(rsNFVendas.getDate("DTNEG")));										
					formatter.appendPiperRight(dtCancel.toString());
					// motCancel is null when the note is not cancelled or no cancellation row was
					// found, and then the field is written empty.
					formatter.appendPiperRight(StringUtils.getNullAsEmpty(motCancel));
					formatter.appendPiperRight(outMotCancel);										
					formatter.appendPiper();
				} else {
					// Fixed-width E record: model M is written as a blank, numbers are zero-padded
					// on the left, money uses 15 digits with 2 decimals, and the aliquot uses 5
					// with 2.
					formatter.append("E"); // TIPO DE REGISTRO
					formatter.append(DATE_FORMAT_BARRA.format(rsNFVendas.getDate("DTNEG")));
					formatter.addSpaceRight(rsNFVendas.getString("SERIENFDES"), 2);
					formatter.addSpaceRight("M".equals(rsNFVendas.getString("MODELONFDES")) ? "" : rsNFVendas.getString("MODELONFDES"), 1);
					formatter.addSpaceRight(rsNFVendas.getString("NATUREZAOPERDES"), 1);
					formatter.addZeroLeft(rsNFVendas.getBigDecimal("NUMNOTA").longValue(), 9);
					formatter.addZeroLeft(vlrBruto.doubleValue(), 15, 2);
					formatter.addZeroLeft(BigDecimalUtil.getValueOrZero(rsNFVendas.getBigDecimal("BASEISSCAB")).doubleValue(), 15, 2);
					formatter.append(tipoRecolhimento);
					formatter.addZeroLeft(BigDecimalUtil.getValueOrZero(dobInss).doubleValue(), 5, 2);
					formatter.append(pessoaBean.getInscMunicipal()); // INSCRICAO MUNICIPAL
					formatter.append(pessoaBean.getCnpj());
					formatter.append(pessoaBean.getCpf());
					formatter.addSpaceRight(rsNFVendas.getString("RAZAOSOCIAL"), 40);
					formatter.addSpaceRight(rsNFVendas.getString("TIPO"), 10);
					formatter.addSpaceRight(rsNFVendas.getString("NOMEEND"), 50);
					formatter.addZeroLeft(rsNFVendas.getString("NUMEND"), 6); // NUMERO ENDERECO DO TOMADOR
					formatter.addSpaceRight(rsNFVendas.getString("COMPLEMENTO"), 20);
					formatter.addSpaceRight("BAIRRO", 10);
					formatter.addSpaceRight(rsNFVendas.getString("NOMEBAI"), 50);
					formatter.addSpaceRight(rsNFVendas.getString("NOMECID"), 30);
					// The partner's UF from montaCampos wins; the row's UF is the fallback only
					// when that one is empty.
					formatter.addSpaceRight(StringUtils.isEmpty(pessoaBean.getUf()) ? rsNFVendas.getString("UF") : pessoaBean.getUf(), 2);
					formatter.addZeroLeft(rsNFVendas.getString("CEP"), 8);
					formatter.addZeroLeft(rsNFVendas.getString("CODTRIBMUNISS"), 9);
					formatter.addSpaceRight(" ", 2);
					formatter.addZeroLeft(rsNFVendas.getBigDecimal("NUMNOTA").longValue(), 9);
					formatter.addSpaceRight(nomeCid, 30);
					formatter.addSpaceRight(estado, 2);
					formatter.append(parametros.getLayoutAlterado());
					// Cancelled rows never reach this branch below 204, so C can only appear for
					// versions 204 to 299.
					if (parametros.getVersaoLayout() >= 204) {
						formatter.append(VENDA_CANCELADA.equals(rsNFVendas.getString("CANCELADA")) ? "C" : "N");
						formatter.addSpaceRight(" ", 20);
						formatter.addSpaceRight(" ", 10);
					}
				}
				formatter.addNewLine();
				// The formatter keeps its last IO exception instead of throwing, so it is checked
				// after every record and logged, and the record still counts as generated.
				if (formatter.getLastIoException() != null) {
					gravarErro("E - Registros de Vendas", formatter.getLastIoException().toString(), parametros);
				}
				registroGerado = true;
			}
		} catch (IOException e) {
			gravarErro("E - Registros de Vendas", e.toString(), parametros);
		} finally {
			JdbcUtils.closeResultSet(rsBuscaIss);		
			JdbcUtils.closeResultSet(rsBuscaCnae);
			JdbcUtils.closeResultSet(rsCnaeEmpresa);
			JdbcUtils.closeResultSet(rsBuscaCancelada);
			JdbcUtils.closeResultSet(rsBuscaNota);
		}
	}
	
	/**
	 * Writes one R record per purchase row. It uses the same city lookup as sales, a payment
	 * reference date that may move to the next month, and a place of incidence taken from the
	 * company city when ISS is retained or the partner city when it is not.
	 */
	private void formatarRegistroCompra(StringFormatterUtility formatter, ResultSet rsNFCompras, DesBhBean parametros, DynamicVO empresaVO) throws Exception {
		ResultSet rsBuscaIss = null;
		int i=0;
		try {
			int versao = parametros.getVersaoLayout();
			while (rsNFCompras.next()) {
				i = 1;
				PessoaBean pessoaBean = CommonRules.montaCampos(empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODPAIS").intValue(), rsNFCompras.getBigDecimal("CODPAIS").intValue(), rsNFCompras.getString("TIPPESSOA"), rsNFCompras.getString("CGC_CPF"), rsNFCompras.getString("INSCMUN"), null, TipoArquivoEnum.DES_BH, parametros);
				String nomeCid = "";
				String estado = "";
				BigDecimal codMunFis = BigDecimal.ZERO;
				BigDecimal codPaisFis = BigDecimal.ZERO;
				if (ISS_RETIDO.equals(rsNFCompras.getString("ATUALLIVISS"))
						|| ATUALIZA_LIV_ISS_AQUISICAO.equals(rsNFCompras.getString("ATUALLIVISS"))) {
					BigDecimal codCid = CommonRules.getCidadeServico(rsNFCompras.getBigDecimal("CODCIDEXECSERV"), empresaVO.asBigDecimal("CODCID"), rsNFCompras.getBigDecimal("CODCID"), rsNFCompras.getString("ATUALLIVISS"), rsNFCompras.getString("ISSRETIDO"));
					// busca dados da cidade
					try
					{
						DynamicVO cidadeVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
						nomeCid = cidadeVO.asString("NOMECID");
						codMunFis = cidadeVO.asBigDecimalOrZero("CODMUNFIS");
						codPaisFis = cidadeVO.asBigDecimalOrZero("UnidadeFederativa.Pais.CODPAISFIS");
						estado = cidadeVO.asString("UnidadeFederativa.UF");
					} catch (FinderException e) {
						// Nada será feito!
					}
				}
				// The aliquot comes from ALIQUOTA in the first ISS row, is forced to zero when
				// BASEISS equals zero, and is forced to zero again below when ISS is not retained.
				BigDecimal curAliqIss = BigDecimal.ZERO;
				try {
					rsBuscaIss = getIss(rsNFCompras.getBigDecimal("NUNOTA"));
					if (rsBuscaIss.next()) {
						curAliqIss = BigDecimalUtil.getValueOrZero(rsBuscaIss.getBigDecimal("ALIQUOTA"));
					}
					if(rsNFCompras.getBigDecimal("BASEISS").compareTo(BigDecimal.ZERO) == 0) {
						curAliqIss = BigDecimal.ZERO;
					}
				} catch (Exception e) {
					// Nada será feito!
				}
				// Same gross value sum as for sales: VLRNOTA + VLRINSS + other taxes, plus VLRISS
				// when retained and VLRIRF when IRF is retained.
				BigDecimal vlrBruto = BigDecimalUtil.getValueOrZero(rsNFCompras.getBigDecimal("VLRNOTA")).add(
						BigDecimalUtil.getValueOrZero(rsNFCompras.getBigDecimal("VLRINSS"))).add(getOutrosImpostos(rsNFCompras.getBigDecimal("NUNOTA")));
				Date datRefPag = rsNFCompras.getDate("DTNEG");
				
				String tipoRecolhimento = "";
				BigDecimal codCid;
				if (ISS_RETIDO.equals(rsNFCompras.getString("ISSRETIDO"))) {
					// With retained ISS and a nonzero payment day, the reference date moves to
					// that day of the following month; day 10 on a note from any day of a month
					// gives day 10 of the next month. The default lenient Calendar rolls a day
					// past the month's end into the month after.
					int diaPagtoIss = parametros.getDiaPagtoIss();
					if (diaPagtoIss != 0) {
						datRefPag = new Date(TimeUtils.getNextMonthStart(datRefPag.getTime()));
						Calendar c = Calendar.getInstance();
						c.setTime(datRefPag);
						c.set(Calendar.DAY_OF_MONTH, diaPagtoIss);
						datRefPag = c.getTime();
					}
					vlrBruto = vlrBruto.add(BigDecimalUtil.getValueOrZero(rsNFCompras.getBigDecimal("VLRISS")));
					// The place of incidence is the company city for retained ISS and the partner
					// city otherwise; a failed lookup leaves localIncidencia as an empty string.
					codCid = empresaVO.asBigDecimal("CODCID");
					if (versao >= 300) {
						tipoRecolhimento = "1";
					}
				} else {
					curAliqIss = BigDecimal.ZERO;
					codCid = rsNFCompras.getBigDecimal("CODCID");
					if (versao >= 300) {
						tipoRecolhimento = "2";
					}
				}
				String localIncidencia = "";
				try {
					DynamicVO cidadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
					localIncidencia = cidadeVO.asBigDecimalOrZero("CODMUNFIS").toString();
				} catch (Exception e) {
					// Nada será feito!
				}
				if(ISS_RETIDO.equals(rsNFCompras.getString("IRFRETIDO"))) {
					vlrBruto = vlrBruto.add(BigDecimalUtil.getValueOrZero(rsNFCompras.getBigDecimal("VLRIRF")));
				}
				// tipoRecolhimento is set only from 300 and is written only in this branch, so it
				// stays empty for the fixed-width layout.
				if (versao >= 300) {
					formatter.appendPiperRight("R");
					formatter.appendPiperRight(DATE_FORMAT.format(datRefPag));
					formatter.appendPiperRight(DATE_FORMAT.format(rsNFCompras.getDate("DTNEG")));
					formatter.appendPiperRight(rsNFCompras.getString("MODELONFDES"));
					formatter.appendPiperRight(rsNFCompras.getString("SERIENFDES"));
					formatter.appendPiper();
					formatter.appendPiperRight(rsNFCompras.getString("SITESPECIALRESP"));
					formatter.appendPiperRight(rsNFCompras.getString("MOTNAORETERISSQN"));
					formatter.appendPiperRight(localIncidencia);
					formatter.appendPiperRight(tipoRecolhimento);
					String aux;
					// A model M number is the four-digit year of DTNEG followed directly by
					// NUMNOTA; other models use NUMNOTA alone.
					if("M".equals(rsNFCompras.getString("MODELONFDES"))) {
						aux = YEAR_FORMAT.format(rsNFCompras.getDate("DTNEG")) + StringUtils.getNullAsEmpty(rsNFCompras.getLong("NUMNOTA"));
					}
					else {
						aux = StringUtils.getNullAsEmpty(rsNFCompras.getLong("NUMNOTA"));
					}
					formatter.appendPiperRight(aux);
					formatter.formatNumberAndAppend(BigDecimalUtil.getValueOrZero(vlrBruto).doubleValue());
					formatter.appendPiper();
					formatter.formatNumberAndAppend(BigDecimalUtil.getValueOrZero(rsNFCompras.getBigDecimal("VLRSERVICO")).doubleValue());
					formatter.appendPiper();
					formatter.formatNumberAndAppend(curAliqIss.doubleValue());
					formatter.appendPiper();
					if("S".equals(rsNFCompras.getString("SIMPLES"))) {
						aux = "1";
					}
					else if("S".equals(rsNFCompras.getString("MEIRJ"))) {
						aux = "3";
					}
					else {
						aux = "2";
					}
					formatter.appendPiperRight(aux);
					formatter.appendPiperRight(pessoaBean.getInscMunicipal());
					formatter.appendPiperRight(pessoaBean.getCnpj());
					formatter.appendPiperRight(pessoaBean.getCpf());
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFCompras.getString("RAZAOSOCIAL"), 1, 150));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFCompras.getString("TIPO") + " " + rsNFCompras.getString("NOMEEND"), 1, 125));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFCompras.getString("NUMEND"), 1, 10));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFCompras.getString("COMPLEMENTO"), 1, 60));					
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFCompras.getString("NOMEBAI"), 1, 60));
					formatter.appendPiperRight(StringUtils.getNullAsEmpty(rsNFCompras.getString("CODMUNFIS")));
					formatter.appendPiperRight(StringUtils.getNullAsEmpty(rsNFCompras.getString("CODPAISFIS")));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFCompras.getString("CEP"), 1, 8));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFCompras.getString("TELEFONE"), 1, 13));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsNFCompras.getString("EMAIL"), 1, 80));
					formatter.appendPiperRight("||||||||||||");
					formatter.appendPiperRight(codMunFis.toString());
					formatter.appendPiperRight(codPaisFis.toString());
					formatter.appendPiperRight("|");
				} else {
					// Fixed-width R record: payment reference date then negotiation date, two
					// zero-filled 6-digit fields and 30 blanks before the partner data, then the
					// layout padding, then the SIMPLES flag from 203 (defaulting to N) and 30
					// blanks from 204.
					formatter.append('R');
					formatter.append(DATE_FORMAT_BARRA.format(datRefPag));
					formatter.append(DATE_FORMAT_BARRA.format(rsNFCompras.getDate("DTNEG")));
					formatter.addSpaceRight(rsNFCompras.getString("SERIENFDES"), 2);
					formatter.addSpaceRight("M".equals(rsNFCompras.getString("MODELONFDES")) ? "" : rsNFCompras.getString("MODELONFDES"), 1);
					formatter.addSpaceRight(rsNFCompras.getString("NATUREZAOPERDES"), 1);
					formatter.addZeroLeft(rsNFCompras.getBigDecimal("NUMNOTA").longValue(), 9);
					formatter.addZeroLeft(BigDecimalUtil.getValueOrZero(vlrBruto).doubleValue(), 15, 2);
					formatter.addZeroLeft(BigDecimalUtil.getValueOrZero(rsNFCompras.getBigDecimal("VLRSERVICO")).doubleValue(), 15, 2);
					formatter.addZeroLeft(curAliqIss.doubleValue(), 5, 2);
					formatter.addZeroLeft(0L, 6);
					formatter.addZeroLeft(0L, 6);
					formatter.addSpaceRight(" ", 30);
					formatter.append(pessoaBean.getInscMunicipal());
					formatter.append(pessoaBean.getCnpj());
					formatter.append(pessoaBean.getCpf());
					formatter.addSpaceRight(rsNFCompras.getString("RAZAOSOCIAL"), 40);
					formatter.addSpaceRight(rsNFCompras.getString("TIPO"), 10);
					formatter.addSpaceRight(rsNFCompras.getString("NOMEEND"), 50);
					formatter.addZeroLeft(rsNFCompras.getString("NUMEND"), 6);
					formatter.addSpaceRight(rsNFCompras.getString("COMPLEMENTO"), 20);
					formatter.addSpaceRight("BAIRRO", 10);
					formatter.addSpaceRight(rsNFCompras.getString("NOMEBAI"), 50);
					formatter.addSpaceRight(rsNFCompras.getString("NOMECID"), 30);
					formatter.addSpaceRight(StringUtils.isEmpty(pessoaBean.getUf()) ? rsNFCompras.getString("UF") : pessoaBean.getUf(), 2);
					formatter.addZeroLeft(rsNFCompras.getString("CEP"), 8);
					formatter.addSpaceRight("", 2);
					formatter.addSpaceRight(nomeCid, 30);
					formatter.addSpaceRight(estado, 2);
					formatter.append(parametros.getLayoutAlterado());
					if (versao >= 203) {
						formatter.addSpaceRight(StringUtils.isEmpty(rsNFCompras.getString("SIMPLES")) ? "N" : rsNFCompras.getString("SIMPLES"), 1);
					}
					if ( versao >= 204) {
						formatter.addSpaceRight(" ", 20);
						formatter.addSpaceRight(" ", 10);
					}
				}
				formatter.addNewLine();
				// As with sales, a kept IO exception is logged per record and the record still
				// sets registroGerado.
				if (formatter.getLastIoException() != null) {
					gravarErro("R - Registros Compras", formatter.getLastIoException().toString(), parametros);
				}
				registroGerado = true;
			}
		} catch (IOException e) {
			gravarErro("R - Registros Compras", e.getMessage(), parametros);
		} finally {
			JdbcUtils.closeResultSet(rsBuscaIss);
		}
	}
	
	/**
	 * Writes R records for financial rows with the same layout as purchases. VLRDESDOB fills both
	 * the gross and the service value, and the aliquot is PERCISS only when ISS is retained and
	 * zero otherwise; no ISS query, other-taxes query or IRF addition is used here.
	 */
	private void formatarRegistroFinanc(StringFormatterUtility formatter, ResultSet rsFin,
			DesBhBean parametros, DynamicVO empresaVO) throws Exception {
		try {
			int versao = parametros.getVersaoLayout();
			while (rsFin.next()) {
				PessoaBean pessoaBean = CommonRules.montaCampos(empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODPAIS").intValue(), rsFin.getInt("CODPAIS"), rsFin.getString("TIPPESSOA"), rsFin.getString("CGC_CPF"), rsFin.getString("INSCMUN"), null, TipoArquivoEnum.DES_BH, parametros);
				String nomeCid = "";
				String estado = "";
				BigDecimal codMunFis = BigDecimal.ZERO;
				BigDecimal codPaisFis = BigDecimal.ZERO;
				if (ISS_RETIDO.equals(rsFin.getString("ATUALLIVISS"))
						|| ATUALIZA_LIV_ISS_AQUISICAO.equals(rsFin.getString("ATUALLIVISS"))) {
					BigDecimal codCid = CommonRules.getCidadeServico(rsFin.getBigDecimal("CODCIDEXECSERV"), empresaVO.asBigDecimal("CODCID"), rsFin.getBigDecimal("CODCID"), rsFin.getString("ATUALLIVISS"), rsFin.getString("ISSRETIDO"));
					// busca dados da cidade
					try
					{
						DynamicVO cidadeVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
						nomeCid = cidadeVO.asString("NOMECID");
						codMunFis = cidadeVO.asBigDecimalOrZero("CODMUNFIS");
						codPaisFis = cidadeVO.asBigDecimalOrZero("UnidadeFederativa.Pais.CODPAISFIS");
						estado = cidadeVO.asString("UnidadeFederativa.UF");
					} catch (FinderException e) {
						// Nada será feito!
					}
				}
				BigDecimal curAliqIss = BigDecimal.ZERO;
				// The payment reference date follows the same next-month rule as for purchases
				// when ISS is retained and a payment day is set.
				Date datRefPag = rsFin.getDate("DTNEG");
				
				String tipoRecolhimento = "";
				BigDecimal codCid;
				if (ISS_RETIDO.equals(rsFin.getString("ISSRETIDO"))) {
					int diaPagtoIss = parametros.getDiaPagtoIss();
					if (diaPagtoIss != 0) {
						datRefPag = new Date(TimeUtils.getNextMonthStart(datRefPag.getTime()));
						Calendar c = Calendar.getInstance();
						c.setTime(datRefPag);
						c.set(Calendar.DAY_OF_MONTH, diaPagtoIss);
						datRefPag = c.getTime();
					}
					curAliqIss = BigDecimalUtil.getValueOrZero(rsFin.getBigDecimal("PERCISS"));
					codCid = empresaVO.asBigDecimal("CODCID");
					if (versao >= 300) {
						tipoRecolhimento = "1";
					}
				} else {
					codCid = rsFin.getBigDecimal("CODCID");
					if (versao >= 300) {
						tipoRecolhimento = "2";
					}
				}
				String localIncidencia = "";
				try {
					DynamicVO cidadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
					// A null CODMUNFIS gives an empty field here, while the purchase branch writes
					// 0 through asBigDecimalOrZero.
					localIncidencia = StringUtils.getNullAsEmpty(cidadeVO.asBigDecimal("CODMUNFIS"));
				} catch (Exception e) {
					// Nada será feito!
				}				
				if (versao >= 300) {
					formatter.appendPiperRight("R");
					formatter.appendPiperRight(DATE_FORMAT.format(datRefPag));
					formatter.appendPiperRight(DATE_FORMAT.format(rsFin.getDate("DTNEG")));
					formatter.appendPiperRight(rsFin.getString("MODELONFDES"));
					formatter.appendPiperRight(rsFin.getString("SERIENFDES"));
					formatter.appendPiper();
					formatter.appendPiperRight(rsFin.getString("SITESPECIALRESP"));
					formatter.appendPiperRight(rsFin.getString("MOTNAORETERISSQN"));
					formatter.appendPiperRight(localIncidencia);
					formatter.appendPiperRight(tipoRecolhimento);
					String aux;
					if("M".equals(rsFin.getString("MODELONFDES"))) {
						aux = YEAR_FORMAT.format(rsFin.getDate("DTNEG")) + StringUtils.getNullAsEmpty(rsFin.getLong("NUMNOTA"));
					}
					else {
						aux = StringUtils.getNullAsEmpty(rsFin.getLong("NUMNOTA"));
					}
					formatter.appendPiperRight(aux);
					// The same VLRDESDOB value is written twice, as gross value and as service
					// value.
					formatter.formatNumberAndAppend(BigDecimalUtil.getValueOrZero(rsFin.getBigDecimal("VLRDESDOB")).doubleValue());
					formatter.appendPiper();
					formatter.formatNumberAndAppend(BigDecimalUtil.getValueOrZero(rsFin.getBigDecimal("VLRDESDOB")).doubleValue());
					formatter.appendPiper();
					formatter.formatNumberAndAppend(curAliqIss.doubleValue());
					formatter.appendPiper();
					if("S".equals(rsFin.getString("SIMPLES"))) {
						aux = "1";
					}
					else if("S".equals(rsFin.getString("MEIRJ"))) {
						aux = "3";
					}
					else {
						aux = "2";
					}
					formatter.appendPiperRight(aux);
					formatter.appendPiperRight(pessoaBean.getInscMunicipal());
					formatter.appendPiperRight(pessoaBean.getCnpj());
					formatter.appendPiperRight(pessoaBean.getCpf());
					formatter.appendPiperRight(StringUtils.copySemPadr(rsFin.getString("RAZAOSOCIAL"), 1, 150));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsFin.getString("TIPO") + " " + rsFin.getString("NOMEEND"), 1, 125));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsFin.getString("NUMEND"), 1, 10));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsFin.getString("COMPLEMENTO"), 1, 60));					
					formatter.appendPiperRight(StringUtils.copySemPadr(rsFin.getString("NOMEBAI"), 1, 60));
					formatter.appendPiperRight(StringUtils.getNullAsEmpty(rsFin.getBigDecimal("CODMUNFIS")));
					formatter.appendPiperRight(StringUtils.getNullAsEmpty(rsFin.getBigDecimal("CODPAISFIS")));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsFin.getString("CEP"), 1, 8));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsFin.getString("TELEFONE"), 1, 13));
					formatter.appendPiperRight(StringUtils.copySemPadr(rsFin.getString("EMAIL"), 1, 80));
					formatter.appendPiperRight("||||||||||||");
					formatter.appendPiperRight(codMunFis.toString());
					formatter.appendPiperRight(codPaisFis.toString());
					formatter.appendPiperRight("|");
				} else {
					formatter.append('R');
					formatter.append(DATE_FORMAT_BARRA.format(datRefPag));
					formatter.append(DATE_FORMAT_BARRA.format(rsFin.getDate("DTNEG")));
					formatter.addSpaceRight(rsFin.getString("SERIENFDES"), 2);
					formatter.addSpaceRight("M".equals(rsFin.getString("MODELONFDES")) ? "" : rsFin.getString("MODELONFDES"), 1);
					formatter.addSpaceRight(rsFin.getString("NATUREZAOPERDES"), 1);
					formatter.addZeroLeft(rsFin.getBigDecimal("NUMNOTA").longValue(), 9);
					formatter.addZeroLeft(BigDecimalUtil.getValueOrZero(rsFin.getBigDecimal("VLRDESDOB")).doubleValue(), 15, 2);
					formatter.addZeroLeft(BigDecimalUtil.getValueOrZero(rsFin.getBigDecimal("VLRDESDOB")).doubleValue(), 15, 2);
					formatter.addZeroLeft(curAliqIss.doubleValue(), 5, 2);
					formatter.addZeroLeft(0L, 6);
					formatter.addZeroLeft(0L, 6);
					formatter.addSpaceRight(" ", 30);
					formatter.append(pessoaBean.getInscMunicipal());
					formatter.append(pessoaBean.getCnpj());
					formatter.append(pessoaBean.getCpf());
					formatter.addSpaceRight(rsFin.getString("RAZAOSOCIAL"), 40);
					formatter.addSpaceRight(rsFin.getString("TIPO"), 10);
					formatter.addSpaceRight(rsFin.getString("NOMEEND"), 50);
					formatter.addZeroLeft(rsFin.getString("NUMEND"), 6);
					formatter.addSpaceRight(rsFin.getString("COMPLEMENTO"), 20);
					formatter.addSpaceRight("BAIRRO", 10);
					formatter.addSpaceRight(rsFin.getString("NOMEBAI"), 50);
					formatter.addSpaceRight(rsFin.getString("NOMECID"), 30);
					formatter.addSpaceRight(StringUtils.isEmpty(pessoaBean.getUf()) ? rsFin.getString("UF") : pessoaBean.getUf(), 2);
					formatter.addZeroLeft(rsFin.getString("CEP"), 8);
					formatter.addSpaceRight("", 2);
					formatter.addSpaceRight(nomeCid, 30);
					formatter.addSpaceRight(estado, 2);
					formatter.append(parametros.getLayoutAlterado());
					if (versao >= 203) {
						formatter.addSpaceRight(StringUtils.isEmpty(rsFin.getString("SIMPLES")) ? "N" : rsFin.getString("SIMPLES"), 1);
					}
					if ( versao >= 204) {
						formatter.addSpaceRight(" ", 20);
						formatter.addSpaceRight(" ", 10);
					}
				}
				formatter.addNewLine();
				if (formatter.getLastIoException() != null) {
					gravarErro("R - Registros Financeiros", formatter.getLastIoException().toString(), parametros);
				}
				registroGerado = true;
			}
		} catch (IOException e) {
			// An IOException ends the financial records and is logged with its message only.
			gravarErro("R - Registros Financeiros", e.getMessage(), parametros);
		}
	}

	/* Métodos de Acesso a Banco */

	private NativeSql getNativeSql() {
		// Every query is built on the shared jdbc wrapper with the same max-rows setting of -1.
		NativeSql sql = new NativeSql(jdbc);
		sql.setMaxRows(-1);
		return sql;
	}

	/**
	 * The company and period are bound by name; only the three main queries are wrapped in
	 * ResultSetDecorator.
	 */
	private ResultSet searchNfVendas(DesBhBean parametros) throws Exception {
		nfVendasSql.setNamedParameter("CODEMP", parametros.getCodEmpresa());
		nfVendasSql.setNamedParameter("DTINI", parametros.getDtInicial());
		nfVendasSql.setNamedParameter("DTFIN", parametros.getDtFinal());
		return new ResultSetDecorator(nfVendasSql.executeQuery());
	}
	
	private ResultSet searchNfCompras(DesBhBean parametros) throws Exception {
		nfComprasSql.setNamedParameter("CODEMP", parametros.getCodEmpresa());
		nfComprasSql.setNamedParameter("DTINI", parametros.getDtInicial());
		nfComprasSql.setNamedParameter("DTFIN", parametros.getDtFinal());
		return new ResultSetDecorator(nfComprasSql.executeQuery());
	}
	
	/**
	 * Unlike sales and purchases, the financial query is also filtered by the operation type from
	 * the bean.
	 */
	private ResultSet searchNfFinanc(DesBhBean parametros) throws Exception {
		nfFinancSql.setNamedParameter("CODEMP", parametros.getCodEmpresa());
		nfFinancSql.setNamedParameter("DTINI", parametros.getDtInicial());
		nfFinancSql.setNamedParameter("DTFIN", parametros.getDtFinal());
		nfFinancSql.setNamedParameter("CODTIPOPER", parametros.getCodTipOper());
		return new ResultSetDecorator(nfFinancSql.executeQuery());
	}

	/**
	 * Returns VALOR from the first row, or zero when there is no row or the value is null. This
	 * helper closes its own result, unlike the getters below, which return open results that the
	 * caller must close.
	 */
	private BigDecimal getOutrosImpostos(BigDecimal nuNota) throws Exception {
		BigDecimal valorOutrosImp = BigDecimal.ZERO;
		ResultSet resultSet = null;
		try {
			this.outrosImpostosSql.setNamedParameter("NUNOTA", nuNota);
			resultSet = outrosImpostosSql.executeQuery();
			if (resultSet.next()) {
				valorOutrosImp = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("VALOR"));
			}
		} finally {
			JdbcUtils.closeResultSet(resultSet);
		}
		return valorOutrosImp;
	}
	
	private ResultSet getIss(BigDecimal nuNota) throws Exception {
		// The parameter is bound as lowercase nunota, which has to match the name used in
		// queCalcIssDesBh.sql.
		calculoIssSql.setNamedParameter("nunota", nuNota);
		return (calculoIssSql.executeQuery());
	}
	
	private ResultSet getCanceladas(BigDecimal nuNota) throws Exception{
		buscaCanceladaSql.setNamedParameter("NUNOTA", nuNota);
		return (buscaCanceladaSql.executeQuery());
	}
	
	private ResultSet getNota(BigDecimal nuNota) throws Exception{
		buscaNotaSql.setNamedParameter("NUNOTA", nuNota);
		return (buscaNotaSql.executeQuery());
	}
	
	private ResultSet getBuscaCnae(BigDecimal nuNota, BigDecimal codEmp) throws Exception{
		buscaCnaeSql.setNamedParameter("NUNOTA", nuNota);
		buscaCnaeSql.setNamedParameter("CODEMP", codEmp);
		return (buscaCnaeSql.executeQuery());
	}
	
	private ResultSet getCnaeEmpresa(BigDecimal codEmp, String cnae) throws Exception{
		cnaeEmpresaSql.setNamedParameter("CODEMP", codEmp);
		cnaeEmpresaSql.setNamedParameter("CNAE", cnae);
		return (cnaeEmpresaSql.executeQuery());
	}
    
	/**
	 * Releases all nine queries; called from gerarArquivo's finally block after the last result is
	 * closed.
	 */
	private void releaseStatements() {
		NativeSql.releaseResources(outrosImpostosSql);
		NativeSql.releaseResources(calculoIssSql);
		NativeSql.releaseResources(nfComprasSql);
		NativeSql.releaseResources(nfVendasSql);
		NativeSql.releaseResources(nfFinancSql);
		NativeSql.releaseResources(buscaCanceladaSql);
		NativeSql.releaseResources(buscaNotaSql);
		NativeSql.releaseResources(buscaCnaeSql);
		NativeSql.releaseResources(cnaeEmpresaSql);
	}

	/**
	 * The first call opens the error file through FileWriter, which truncates it, and writes a
	 * header with the run's parameters; later calls reuse that writer. Each entry is the record
	 * type and the message on two lines.
	 */
	private void gravarErro(String tipoRegistro, String mensagem, DesBhBean parametros) throws Exception {
		StringFormatterUtility formatter = null;
		if (criouArqErro) {
			formatter = new StringFormatterUtility(arqErro);
		} else {
			arqErro = new BufferedWriter(new FileWriter(parametros.getFileError()));
			if (arqErro != null) {
				formatter = new StringFormatterUtility(arqErro);
				formatter.appendNewLineAfter("'DES-BH' - Erros encontrados na gera\u00e7\u00e3o do arquivo");
				formatter.appendNewLineAfter("=============================================");
				formatter.appendNewLineAfter("Vers\u00e3o Des: " + parametros.getVersaoLayout().toString());
				// The header calls toString on the code and description of the company, the
				// operation type, the version and the payment day, so these must be non-null.
				// validar guarantees only the version and the day.
				formatter.appendNewLineAfter("Empresa: " + parametros.getCodEmpresa().toString() + " - " + parametros.getDescEmpresa().toString());
				formatter.appendNewLineAfter("Top p/ Servi\u00e7o: " + parametros.getCodTipOper().toString());
				formatter.appendNewLineAfter("Per\u00edodo: " + parametros.getDtInicial() + " \u00e0 " + parametros.getDtFinal());
				formatter.appendNewLineAfter("Dia Pagto do ISS: " + parametros.getDiaPagtoIss().toString());
				formatter.appendNewLineAfter("=============================================");
				criouArqErro = true;
			}
		}
		if (criouArqErro) {
			String strAux = "Tipo de Registro: " + tipoRegistro;
			strAux += "\nMensagem: " + mensagem;
			formatter.appendNewLineAfter(strAux);
		}
	}

}
