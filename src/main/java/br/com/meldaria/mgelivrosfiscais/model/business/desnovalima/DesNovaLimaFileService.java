/*
 * Writes a fixed-width text file of service notes for one company and date range. gerarArquivo
 * validates the bean and the company and opens the file. It then runs one native query up to four
 * times, changing the bean's filter fields between runs, and streams each result set through
 * writeFile into the record writer chosen by TipoRegistro. The runs give 'C' lines for PHYSICAL
 * then JURIDICAL persons, then 'T' lines, and 'P' lines only when a top service is set. One
 * NativeSql is reused across the runs and released at the end, and gravouTxt tracks whether any
 * line was written.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.desnovalima;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.DesNovaLimaBean;
import br.com.meldaria.mgelivrosfiscais.model.bean.PessoaBean;
import br.com.meldaria.mgelivrosfiscais.model.business.desnovalima.sql.LoaderDesNovaLimaSql;
import br.com.meldaria.mgelivrosfiscais.model.business.sandca.SandcaService;
import br.com.meldaria.mgelivrosfiscais.model.constants.AtualizaLivroIssEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoArquivoEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoEstabelecimentoEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoMovimentoEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoPessoaEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.util.CommonRules;
import br.com.meldaria.mgelivrosfiscais.model.util.StringFormatterUtility;

import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.builder.ToStringBuilder;

public class DesNovaLimaFileService {
	/**
	 * Shared by all record writers, so every date field is written as dd/MM/yyyy, ten characters
	 * long.
	 */
	private SimpleDateFormat formatDate;
	private JdbcWrapper jdbc;
	private EntityFacade entityFacade;
	/**
	 * Built once in the constructor and used by every listaServicos call; releaseStatements sets
	 * it to null at the end of gerarArquivo, so each instance supports one gerarArquivo call.
	 */
	private NativeSql sqlListaServico = null;

	/**
	 * These literal blank runs are appended between fields so that later columns keep their fixed
	 * positions.
	 */
	private static final String DEFAULT_SPACE = "  ";
	private static final String DEFAULT_SPACE_LOGRADOURO = "     ";
	private static final String DEFAULT_SPACE_COMPLEMENTO = "                                        ";
	private static final String DATE_FORMAT_PATTER = "dd/MM/yyyy";

	/**
	 * Reset at the start of gerarArquivo and set by each record writer after it appends a line; if
	 * it is still false after all runs, the export fails.
	 */
	private boolean gravouTxt = false;

	/**
	 * Chooses the record writer that writeFile uses for every row of one result set; each constant
	 * matches one query run in gerarArquivo.
	 */
	private enum TipoRegistro {
		PRESTADO_PF,
		PRESTADO_PJ,
		TOMADO_COM_NF,
		TOMADO_SEM_NF
	}

	/**
	 * The SQL text from queNotas.sql still holds the $CAMPO_ADICIONAL placeholder, which
	 * listaServicos fills before each run.
	 */
	public DesNovaLimaFileService(final EntityFacade entityFacade, final JdbcWrapper jdbc) throws Exception {
		this.formatDate = new SimpleDateFormat(DATE_FORMAT_PATTER);
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
		this.sqlListaServico = PersistenceHelper.createNativeSQL(jdbc, LoaderDesNovaLimaSql.class, "queNotas.sql");
		this.sqlListaServico.setReuseStatements(true);
	}

	/**
	 * Creates a new SandcaService on every call and asks it whether table TGFPRO has column
	 * AD_CODSERVMUN, so each listaServicos run repeats the check.
	 */
	private boolean possuiColunaAdicional() throws Exception {
		final SandcaService camposAdicionais = new SandcaService(this.jdbc);
		return camposAdicionais.temColuna("TGFPRO", "AD_CODSERVMUN");
	}

	private ResultSet listaServicos(final DesNovaLimaBean desNovaLimaBean) throws Exception {
		ResultSet resultSet = null;
		
		
		// configura o campo adicional
		if ( possuiColunaAdicional() ) {
			// The return value is discarded, so the substitution acts only through the query's own
			// buffer; once the placeholder is replaced, later runs on this NativeSql find no
			// placeholder left.
			StringUtils.replaceString( "$CAMPO_ADICIONAL", "PRO.AD_CODSERVMUN", sqlListaServico.getSqlBuf());
		}
		else
		{
			// Without the column, a blank string literal takes the placeholder's place so the SQL
			// still parses.
			StringUtils.replaceString( "$CAMPO_ADICIONAL", "' '", sqlListaServico.getSqlBuf());
		}

		sqlListaServico.setNamedParameter("CODEMP", desNovaLimaBean.getCodCompany());
		sqlListaServico.setNamedParameter("CODTIPOPER", desNovaLimaBean.getTypeOperation());
		// Both dates were checked non-null by validaParametros; each is converted to java.sql.Date
		// before binding.
		sqlListaServico.setNamedParameter("DATINI", new Date(desNovaLimaBean.getInitialDate().getTime()));
		sqlListaServico.setNamedParameter("DATFIM", new Date(desNovaLimaBean.getFinalDate().getTime()));
		sqlListaServico.setNamedParameter("TIPMOV", desNovaLimaBean.getTypeMoviment().toString());
		// Both enum values are turned into strings by appending an empty string to getValue().
		sqlListaServico.setNamedParameter("TIPPESSOA", desNovaLimaBean.getTypePerson().getValue() + "");
		sqlListaServico.setNamedParameter("ATUALLIVISS", desNovaLimaBean.getUpdateBooksISS().getValue() + "");

		// Each run returns a new result set, which writeFile closes; the reused statement stays
		// open until releaseStatements.
		resultSet = sqlListaServico.executeQuery();

		return resultSet;
	}

	/**
	 * Releases the single shared statement and nulls the field; gerarArquivo calls this in
	 * finally, whether or not the export succeeds.
	 */
	public void releaseStatements() {
		PersistenceHelper.releaseResources(sqlListaServico);
		sqlListaServico = null;
	}

	/**
	 * Rejects a missing company, a missing start or end date, or an end date earlier than the
	 * start date; equal dates pass, so a one-day range is allowed.
	 */
	private void validaParametros(final DesNovaLimaBean desNovaLimaBean) throws Exception {
		if(desNovaLimaBean.getCodCompany() == null) {
			throw new Exception("A empresa não foi informada.");
		}

		if(desNovaLimaBean.getInitialDate() == null) {
			throw new Exception("Informe a data inicial.");
		}

		if(desNovaLimaBean.getFinalDate() == null) {
			throw new Exception("Informe a data final.");
		}

		if(desNovaLimaBean.getFinalDate().getTime() < desNovaLimaBean.getInitialDate().getTime()) {
			throw new Exception("A data inicial tem que ser anterior à data final.");
		}
	}

	/**
	 * Fails when no company was found, or when the company's EmpresaFinanceiro.GERARLIVROS is
	 * anything but "S", null included.
	 */
	private void validaParametros(final DynamicVO empresaVO) throws Exception {
		if(empresaVO == null) {
			throw new Exception("Empresa não encontrada.");
		}

		if(!"S".equals(empresaVO.asString("EmpresaFinanceiro.GERARLIVROS"))) {
			throw new Exception("Esta empresa não gera ISS.");
		}
	}

	/**
	 * For each row, builds a PessoaBean from the company's country and the row's party data, then
	 * hands the row to the writer for the given type; the result set is closed in finally, and a
	 * close error is ignored so it cannot hide an earlier error.
	 */
	private void writeFile(final ResultSet resultSet, final StringFormatterUtility formatter, final DynamicVO empresaVO, final TipoRegistro tipoRegistro) throws Exception, Exception {
		try {
			while(resultSet.next()) {
				final PessoaBean pessoaBean = CommonRules.montaCampos(empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODPAIS").intValue(), resultSet.getInt("CODPAIS"), resultSet.getString("TIPPESSOA"), resultSet.getString("CGC_CPF"), resultSet.getString("INSCMUN"), resultSet.getString("IDENTINSCESTAD"), TipoArquivoEnum.DES_NOVA_LIMA);

				// Rows for which montaCampos sets the party UF to "EX" produce no line.
				if ("EX".equals(pessoaBean.getUf())) {
                    continue;
                }

                switch(tipoRegistro){
                    case PRESTADO_PF : {
                        this.servicoPrestado(formatter, resultSet, pessoaBean, TipoRegistro.PRESTADO_PF);
                        break;
                    }

                    case PRESTADO_PJ : {
                        this.servicoPrestado(formatter, resultSet, pessoaBean, TipoRegistro.PRESTADO_PJ);
                        break;
                    }

                    case TOMADO_COM_NF : {
                        this.servicoComNF(formatter, resultSet, pessoaBean);
                        break;
                    }

                    case TOMADO_SEM_NF : {
                        this.servicoSemNF(formatter, resultSet, pessoaBean);
                        break;
                    }

                    default : break;
                }
			}
		} finally {
			if(resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException ignored) {}
			}
		}
	}

	/**
	 * Writes a 'P' line only when BASEISSCAB truncated to an int is nonzero: 0.75 truncates to 0
	 * and the row is skipped, while 1.20 gives 1 and is written. A null BASEISSCAB throws.
	 */
	private void servicoSemNF(final StringFormatterUtility formatter, final ResultSet desNovaLimaRsSet, final PessoaBean pessoaBean) throws Exception {
		if (0 != desNovaLimaRsSet.getBigDecimal("BASEISSCAB").intValue()) {
			// Uses the two-argument getTipoNotaFiscal overload, unlike the four-argument form used
			// by the 'T' and 'C' writers.
			final String tipoNota = CommonRules.getTipoNotaFiscal(desNovaLimaRsSet.getBigDecimal("TIPONOTA"), desNovaLimaRsSet.getString("ISSRETIDO"));
			// "1" when the trimmed TIPPESSOA is PHYSICAL's value F, else "2". A null TIPPESSOA throws.
			final String prestador = String.valueOf(TipoPessoaEnum.PHYSICAL.getValue()).equals(desNovaLimaRsSet.getString("TIPPESSOA").trim()) ? "1" : "2";
			final String localPrestacao = CommonRules.getLocalPrestacao(desNovaLimaRsSet.getBigDecimal("CODCIDEXECSERV"), desNovaLimaRsSet.getBigDecimal("CODCIDEMP"), desNovaLimaRsSet.getBigDecimal("CODCID"));

			String estabelecido;

			// BigDecimal.equals also compares scale, so city codes 1 and 1.0 count as different; a
			// null CODCIDEMP throws.
			if(desNovaLimaRsSet.getBigDecimal("CODCIDEMP").equals(desNovaLimaRsSet.getBigDecimal("CODCID"))) {
				estabelecido = "S";
			} else {
				estabelecido = "N";
			}

			// Unlike the 'T' line, there is no SERIENOTA field after the note number.
			formatter.append('P');
			formatter.addZeroLeft(desNovaLimaRsSet.getBigDecimal("NUMNOTA").longValue(), 10);
			formatter.append(formatDate.format(desNovaLimaRsSet.getDate("DTNEG")));
			formatter.append(tipoNota);
			// The amount is written in cents, truncated and zero-padded to 12 digits: BASEISS
			// 1234.567 times 100 gives 123456.7, longValue gives 123456, and the field is
			// 000000123456.
			formatter.addZeroLeft(desNovaLimaRsSet.getBigDecimal("BASEISS").multiply(new BigDecimal(100)).longValue(), 12);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("CODSERVMUN"), 10);
			formatter.append(prestador);
			formatter.append(estabelecido);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("RAZAOSOCIAL"), 100);
			// The PessoaBean fields are appended with no padding, so their widths depend entirely
			// on what montaCampos produced.
			formatter.append(pessoaBean.getInscMunicipal());
			formatter.append(DEFAULT_SPACE);
			formatter.append(pessoaBean.getCnpj());
			formatter.append(pessoaBean.getIsentoIE());
			formatter.append(pessoaBean.getIdentInscEstad());
			formatter.addZeroLeft(desNovaLimaRsSet.getString("CEP"), 8);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("TIPO"), 5);
			formatter.append(DEFAULT_SPACE_LOGRADOURO);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("NOMEEND"), 50);
			formatter.append(DEFAULT_SPACE_COMPLEMENTO);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("NUMEND"), 10);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("NOMEBAI"), 50);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("UF"), 2);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("NOMECID"), 50);
			formatter.append(localPrestacao);
			formatter.addNewLine();

			this.gravouTxt = true;

			// The formatter records the last IOException rather than throwing it; checking after
			// each line turns a write failure into a failure of the whole run.
			if(formatter.getLastIoException() != null) {
				throw new Exception(formatter.getLastIoException().getMessage(), formatter.getLastIoException());
			}
		}
	}

	/**
	 * Writes a 'T' line for every row with no base check; the layout is the 'P' line with a
	 * 10-character SERIENOTA added after the note number.
	 */
	private void servicoComNF(final StringFormatterUtility formatter, final ResultSet desNovaLimaRsSet, final PessoaBean pessoaBean) throws Exception {
		final String tipoNota = CommonRules.getTipoNotaFiscal(desNovaLimaRsSet.getBigDecimal("TIPONOTA"), desNovaLimaRsSet.getString("TEMISS"), desNovaLimaRsSet.getBigDecimal("BASEISSCAB"), desNovaLimaRsSet.getString("ISSRETIDO"));
		final String prestador = String.valueOf(TipoPessoaEnum.PHYSICAL.getValue()).equals(desNovaLimaRsSet.getString("TIPPESSOA").trim()) ? "1" : "2";
		final String localPrestacao = CommonRules.getLocalPrestacao(desNovaLimaRsSet.getBigDecimal("CODCIDEXECSERV"), desNovaLimaRsSet.getBigDecimal("CODCIDEMP"), desNovaLimaRsSet.getBigDecimal("CODCID"));

		String estabelecido;

		// The same scale-sensitive city comparison as in servicoSemNF sets the S/N flag.
		if(desNovaLimaRsSet.getBigDecimal("CODCIDEMP").equals(desNovaLimaRsSet.getBigDecimal("CODCID"))) {
			estabelecido = "S";
		} else {
			estabelecido = "N";
		}

		formatter.append('T');
		formatter.addZeroLeft(desNovaLimaRsSet.getBigDecimal("NUMNOTA").longValue(), 10);
		formatter.addSpaceRight(desNovaLimaRsSet.getString("SERIENOTA"), 10);
		formatter.append(formatDate.format(desNovaLimaRsSet.getDate("DTNEG")));
		formatter.append(tipoNota);
		formatter.addZeroLeft(desNovaLimaRsSet.getBigDecimal("BASEISS").multiply(new BigDecimal(100)).longValue(), 12);
		formatter.addSpaceRight(desNovaLimaRsSet.getString("CODSERVMUN"), 10);
		formatter.append(prestador);
		formatter.append(estabelecido);
		formatter.addSpaceRight(desNovaLimaRsSet.getString("RAZAOSOCIAL"), 100);
		formatter.append(pessoaBean.getInscMunicipal());
		formatter.append(DEFAULT_SPACE);
		formatter.append(pessoaBean.getCnpj());
		formatter.append(pessoaBean.getIsentoIE());
		formatter.append(pessoaBean.getIdentInscEstad());
		formatter.addZeroLeft(desNovaLimaRsSet.getString("CEP"), 8);
		formatter.addSpaceRight(desNovaLimaRsSet.getString("TIPO"), 5);
		formatter.append(DEFAULT_SPACE_LOGRADOURO);
		formatter.addSpaceRight(desNovaLimaRsSet.getString("NOMEEND"), 50);
		formatter.append(DEFAULT_SPACE_COMPLEMENTO);
		formatter.addSpaceRight(desNovaLimaRsSet.getString("NUMEND"), 10);
		formatter.addSpaceRight(desNovaLimaRsSet.getString("NOMEBAI"), 50);
		formatter.addSpaceRight(desNovaLimaRsSet.getString("UF"), 2);
		formatter.addSpaceRight(desNovaLimaRsSet.getString("NOMECID"), 50);
		formatter.append(localPrestacao);
		formatter.addNewLine();

		this.gravouTxt = true;

		if(formatter.getLastIoException() != null) {
			throw new Exception(formatter.getLastIoException().getMessage(), formatter.getLastIoException());
		}
	}

	/**
	 * Writes a 'C' line; for PRESTADO_PF only "1" follows the service code, so the line has no
	 * party name, documents or address, while PRESTADO_PJ writes "2", the S/N flag and the full
	 * party block.
	 */
	private void servicoPrestado(final StringFormatterUtility formatter, final ResultSet desNovaLimaRsSet, final PessoaBean pessoaBean, final TipoRegistro tipoRegistro) throws Exception {
		final String tipoNota = CommonRules.getTipoNotaFiscal(desNovaLimaRsSet.getBigDecimal("TIPONOTA"), desNovaLimaRsSet.getString("TEMISS"), desNovaLimaRsSet.getBigDecimal("BASEISSCAB"), desNovaLimaRsSet.getString("ISSRETIDO"));
		final String localPrestacao = CommonRules.getLocalPrestacao(desNovaLimaRsSet.getBigDecimal("CODCIDEXECSERV"), desNovaLimaRsSet.getBigDecimal("CODCIDEMP"), desNovaLimaRsSet.getBigDecimal("CODCID"));

		formatter.append('C');
		formatter.addZeroLeft(desNovaLimaRsSet.getBigDecimal("NUMNOTA").longValue(), 10);
		formatter.addSpaceRight(desNovaLimaRsSet.getString("SERIENOTA"), 10);
		// NUMNOTA is written a second time, padded to 10, so both number fields on either side of
		// SERIENOTA carry the same value.
		formatter.addZeroLeft(desNovaLimaRsSet.getBigDecimal("NUMNOTA").longValue(), 10);
		formatter.append(formatDate.format(desNovaLimaRsSet.getDate("DTNEG")));
		formatter.append(tipoNota);
		formatter.addZeroLeft(desNovaLimaRsSet.getBigDecimal("BASEISS").multiply(new BigDecimal(100)).longValue(), 12);
		formatter.addSpaceRight(desNovaLimaRsSet.getString("CODSERVMUN"), 10);
		if (TipoRegistro.PRESTADO_PF.equals(tipoRegistro)) {
			formatter.append("1");
		} else if(TipoRegistro.PRESTADO_PJ.equals(tipoRegistro)) {
			final String estabelecido;
			// The flag comes from TipoEstabelecimentoEnum.toString and uses the same
			// scale-sensitive BigDecimal comparison as the other writers.
			if(desNovaLimaRsSet.getBigDecimal("CODCIDEMP").equals(desNovaLimaRsSet.getBigDecimal("CODCID"))) {
				estabelecido = TipoEstabelecimentoEnum.S.toString();
			} else {
				estabelecido = TipoEstabelecimentoEnum.N.toString();
			}
			formatter.append("2");
			formatter.append(estabelecido);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("RAZAOSOCIAL"), 100);
			formatter.append(pessoaBean.getInscMunicipal());
			formatter.append(DEFAULT_SPACE);
			formatter.append(pessoaBean.getCnpj());
			formatter.append(pessoaBean.getIsentoIE());
			formatter.append(pessoaBean.getIdentInscEstad());
			formatter.addZeroLeft(desNovaLimaRsSet.getString("CEP"), 8);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("TIPO"), 5);
			formatter.append(DEFAULT_SPACE_LOGRADOURO);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("NOMEEND"), 50);
			formatter.append(DEFAULT_SPACE_COMPLEMENTO);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("NUMEND"), 10);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("NOMEBAI"), 50);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("UF"), 2);
			formatter.addSpaceRight(desNovaLimaRsSet.getString("NOMECID"), 50);
		}
		// Both variants end with the place-of-service code and a newline.
		formatter.append(localPrestacao);
		formatter.addNewLine();

		this.gravouTxt = true;

		if(formatter.getLastIoException() != null) {
			throw new Exception(formatter.getLastIoException().getMessage(), formatter.getLastIoException());
		}
	}

	/**
	 * The bean is changed in place, so after return its operation, movement, person type and ISS
	 * flag hold the values from the last run, not the caller's.
	 */
	public void gerarArquivo(final DesNovaLimaBean desNovaLimaBean) throws Exception {
		BufferedWriter out = null;
		ResultSet resultSet = null;

		this.gravouTxt = false;

		// Bean checks run before anything is opened, so invalid input creates no file.
		validaParametros(desNovaLimaBean);

		try {
			// The company is looked up by primary key; a missing company or one that does not pass
			// the GERARLIVROS check is rejected before the file is created.
			final DynamicVO empresaVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("Empresa", desNovaLimaBean.getCodCompany());
			FileWriter fStream;
			StringFormatterUtility formatter;

			validaParametros(empresaVO);

			// FileWriter creates or truncates the target file and uses the platform default
			// charset.
			fStream = new FileWriter(desNovaLimaBean.getFile());
			out = new BufferedWriter(fStream);
			formatter = new StringFormatterUtility(out);

			// The first two runs share operation 0, movement V and ISS flag YES; only the person
			// type changes, from PHYSICAL to JURIDICAL.
			desNovaLimaBean.setTypeOperation(0);
			desNovaLimaBean.setTypeMoviment(TipoMovimentoEnum.V);
			desNovaLimaBean.setTypePerson(TipoPessoaEnum.PHYSICAL);
			desNovaLimaBean.setUpdateBooksISS(AtualizaLivroIssEnum.YES);

			resultSet = listaServicos(desNovaLimaBean);
			// writeFile closes each result set before the variable is reassigned for the next run.
			this.writeFile(resultSet, formatter, empresaVO, TipoRegistro.PRESTADO_PF);

			desNovaLimaBean.setTypePerson(TipoPessoaEnum.JURIDICAL);
			resultSet = listaServicos(desNovaLimaBean);
			this.writeFile(resultSet, formatter, empresaVO, TipoRegistro.PRESTADO_PJ);

			// This run covers movement C for all person types, keeping operation 0 and ISS flag
			// YES.
			desNovaLimaBean.setTypeMoviment(TipoMovimentoEnum.C);
			desNovaLimaBean.setTypePerson(TipoPessoaEnum.ALL);
			resultSet = listaServicos(desNovaLimaBean);
			this.writeFile(resultSet, formatter, empresaVO, TipoRegistro.TOMADO_COM_NF);

			// The fourth run happens only when a top service is set: its int value replaces
			// operation 0 and the ISS flag switches to NOT; person type stays ALL.
			if (desNovaLimaBean.getTopService() != null) {
				desNovaLimaBean.setTypeOperation(desNovaLimaBean.getTopService().intValue());
				desNovaLimaBean.setUpdateBooksISS(AtualizaLivroIssEnum.NOT);

				resultSet = listaServicos(desNovaLimaBean);
				this.writeFile(resultSet, formatter, empresaVO, TipoRegistro.TOMADO_SEM_NF);
			}
			// Reached after all runs when no writer appended a line; the file has already been
			// created and is left empty.
			if(!this.gravouTxt) {
				throw new Exception("Nenhum registro foi encontrado.");
			}
			out.flush();
		} finally {
			// Cleanup flush and close errors are swallowed; a successful run has already flushed
			// above. The statement is released even when generation fails.
			if(out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException ignored) {}
			}

			releaseStatements();
		}
	}

	/**
	 * Reflection prints every field, including the JDBC wrapper, the entity facade and the shared
	 * statement.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
