/*
 * Generates ISS register records (the "RegistroIss" entity) for one company and date range from
 * four sources: notes with services (origin "E"), cancelled notes ("C"), financial titles ("F")
 * and ECF rows ("Z"). processa opens a session, transaction and JDBC wrapper, prepares the SQL
 * resources and then runs the generators the caller selected, always in that order. Each generator
 * validates the parameters, deletes the period's records of its origin that are not typed by hand
 * (DIGITADO <> 'S'), walks its query, fills a record through incluiNota or a fresh value object,
 * normalises it in queTGFLISBeforePost and saves it. Instance fields are shared between these
 * steps: valida sets empresaVO and booGravarSeparado, leUF sets ufEmp/ufPar just before a row
 * reads them, and getServicos rebuilds queServico_map for each note.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livugers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivUGerSBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livugers.sql.LoaderLivUGerSSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances keep per-run state in fields (current UFs, cached company, write mode, service map,
 * open result set), so one instance used by two runs at once would mix these values.
 */
public class LivUGerSService {
	/**
	 * Both UF fields hold the result of the most recent leUF call; every generator calls leUF for
	 * a row before copying them into UFORIGEM and UFDESTINO, so the order of those two steps
	 * matters.
	 */
	private String ufEmp;
	private String ufPar;
	/**
	 * The prepared queries keep the wrapper they were built with; processa calls this and then
	 * inicialiaQuerys so the queries run on the newly opened session.
	 */
	public void setJdbc(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	/**
	 * One decorated statement per SQL resource, all created by inicialiaQuerys against the current
	 * jdbc and reused across rows, with named parameters reset before each execution.
	 */
	private NativeSqlDecorator queNotaSql;
	private NativeSqlDecorator queECFSql;
	private NativeSqlDecorator queFinSql;
	private NativeSqlDecorator queCancSql;
	private NativeSqlDecorator queSemISSSql;
	private NativeSqlDecorator queServicosSql;
	private NativeSqlDecorator queNotasAntigasSql;
	/**
	 * Snapshot of the note query text taken right after loading; abrirNotas copies it back into
	 * the buffer because removeSQLComment changes that buffer in place.
	 */
	private String originalQueNota;
	private EstdNum dmNumeracao;
	private JdbcWrapper jdbc;
	
	/**
	 * Kept in a field so the finally block of gerarNotas can release it together with queNotaSql.
	 */
	private ResultSet queNota;
	private ResultSet queTGFLIS;
	private EntityFacade entityFacade;
	/**
	 * Loaded once, on the first valida call, for the origin company, and reused by later calls on
	 * the same instance.
	 */
	private DynamicVO empresaVO = null;
	/**
	 * Set by valida when the company's LIVRO1PARA1TGFITE is "S"; it makes gerarNotas take the
	 * sequence from each row and look up services with a key that includes SEQUENCIA.
	 */
	private boolean booGravarSeparado;
	
	/**
	 * Rebuilt by getServicos for each new note; every service row is stored under two keys, with
	 * and without its SEQUENCIA, so both write modes can find it.
	 */
	private Map<String, queServicoBean> queServico_map = new HashMap<>();
	
	/**
	 * Cache from a UF code to its country code and acronym; only successful lookups are stored,
	 * and entries last for the life of the instance.
	 */
	private Map<BigDecimal, DadosUF> uFs = new HashMap<>();	
	
	/**
	 * No queries are prepared here; they exist only once a JDBC wrapper is set and inicialiaQuerys
	 * runs, as processa does.
	 */
	public LivUGerSService(EntityFacade entityFacade) throws Exception{
		this.entityFacade = entityFacade;
	}

	/**
	 * Prepares every query at once with the given wrapper, so the gerar methods can be called
	 * directly on this instance.
	 */
	public LivUGerSService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception{
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
		inicialiaQuerys();
	}
	
	/**
	 * Each SQL resource is loaded by name relative to LoaderLivUGerSSql and wrapped so named
	 * parameters and tagged comments can be handled.
	 */
	private void inicialiaQuerys() throws Exception {
		queNotaSql = new NativeSqlDecorator(PersistenceHelper
				.createNativeSQL(jdbc, LoaderLivUGerSSql.class, QUE_NOTA_SQL));

		queECFSql = new NativeSqlDecorator(PersistenceHelper
				.createNativeSQL(jdbc, LoaderLivUGerSSql.class, QUE_ECF_SQL));
		queFinSql = new NativeSqlDecorator(PersistenceHelper
				.createNativeSQL(jdbc, LoaderLivUGerSSql.class, QUE_FIN_SQL));
		queCancSql = new NativeSqlDecorator(PersistenceHelper
				.createNativeSQL(jdbc, LoaderLivUGerSSql.class, QUE_CANC_SQL));
		queSemISSSql = new NativeSqlDecorator(PersistenceHelper
				.createNativeSQL(jdbc, LoaderLivUGerSSql.class, QUE_SEM_ISS_SQL));
		queServicosSql = new NativeSqlDecorator(PersistenceHelper
				.createNativeSQL(jdbc, LoaderLivUGerSSql.class, QUE_SERVICOS_SQL));
		queNotasAntigasSql = new NativeSqlDecorator(PersistenceHelper
				.createNativeSQL(jdbc, LoaderLivUGerSSql.class, QUE_NOTAS_ANTIGAS_SQL));
		
		// The service query is made scrollable before its first execution; only it gets this
		// setting.
		queServicosSql.setScrollableResult(true);
		// Picks the ECF query's dialect variant by removing the comment tagged with the database
		// name.
		if (PersistenceHelper.isDatabaseOracle()) {
			queECFSql.removeSQLComment("ORACLE");
		} else {
			queECFSql.removeSQLComment("SQL_SERVER");
		}
		// Taken after all setup, so the snapshot is the pristine note query with no tagged comment
		// removed.
		this.originalQueNota = queNotaSql.getSqlBuf().toString();
	}
	/**
	 * Runs the selected generators inside one transaction and writes a four-line count summary
	 * into the response body; a null parameter bean is rejected before any session is opened.
	 */
	public void processa(final ServiceContext ctx, final LivUGerSBean params)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			if (params == null) {
				throw new Exception("Erro interno: os parâmetros estão nulos!");
			}
			hnd = JapeSession.open();
			// Passes -1 as the session's finder row cap, the same value each generator's finder
			// uses.
			hnd.setFindersMaxRows(-1);
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						// A wrapper is taken from the facade for this transaction and closed in
						// the finally block even when a generator throws.
						jdbc = EntityFacadeFactory.getDWFFacade()
								.getJdbcWrapper();
						jdbc.openSession();
						setJdbc(jdbc);
						
						// Re-prepares all queries on the session just opened, replacing any built
						// by the constructor.
						inicialiaQuerys();					
						int qtdNotasGeradas = 0;
						int qtdCanceladasGeradas = 0;
						int qtdFinanceirosGerados = 0;
						int qtdReducoesZGeradas = 0;

						// Each counter only counts records actually written; records skipped
						// because they were typed by hand are not included.
						if (params.isGerarNotas()) {
							qtdNotasGeradas += gerarNotas(params);
						}

						if (params.isGerarCanceladas()) {
							qtdCanceladasGeradas += gerarCanceladas(params);
						}

						if (params.isGerarFinanceiro()) {
							qtdFinanceirosGerados += gerarFinanceiro(params);
						}

						if (params.isGerarReducaoZ()) {
							qtdReducoesZGeradas += gerarReducoesZ(params);
						}

						// For example, with 3 notes and nothing else, the first line reads "Notas:
						// 3 lançamento(s) gerado(s)." and the other three report 0.
						StringBuffer retorno = new StringBuffer();
						retorno.append(String.format("Notas: %s lançamento(s) gerado(s).", (qtdNotasGeradas)));
						retorno.append(String.format("\nCanceladas: %s lançamento(s) gerado(s).", (qtdCanceladasGeradas)));
						retorno.append(String.format("\nFinanceiro: %s lançamento(s) gerado(s).", (qtdFinanceirosGerados)));
						retorno.append(String.format("\nRedução Z: %s lançamento(s) gerado(s).", (qtdReducoesZGeradas)));

						XMLUtils.addContentElement(ctx.getBodyElement(),
								"retorno", retorno.toString());
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {
			// Any failure inside the transaction block ends up here and is rethrown through
			// MGEModelException.throwMe; the session is closed in every case.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}


	/**
	 * Builds one zero-valued record per row of the cancelled-note query, under origin "C" with the
	 * note number stored negated, and returns how many records were written.
	 */
	public int gerarCanceladas(LivUGerSBean params) throws Exception {
		valida(params);

		BigDecimal intEmpOrigem = params.getPesEmpOrigem();
		BigDecimal intEmpDestino = params.getPesEmpDestino();
		// An unchecked direction becomes a single space, so the pair passed to the query and
		// finder matches only the checked side; with only exits checked the pair is (" ", "S").
		String strEntrada;
		if (params.isChkEntrada()) {
			strEntrada = "E";
		} else {
			strEntrada = " ";
		}

		String strSaida;
		if (params.isChkSaida()) {
			strSaida = "S";
		} else {
			strSaida = " ";
		}

		queCancSql.setNamedParameter("CODEMP", intEmpOrigem);
		queCancSql.setNamedParameter("DATINI", params.getDataInicio());
		queCancSql.setNamedParameter("DATFIM", params.getDataFim());
		queCancSql.setNamedParameter("ENTRADA", strEntrada);
		queCancSql.setNamedParameter("SAIDA", strSaida);

		ResultSet queCanc = new ResultSetDecorator(queCancSql.executeQuery());

		try {
			BigDecimal intNU = BigDecimal.ZERO;
			BigDecimal intSeq = BigDecimal.ZERO;
			int cont = 0;

			// Runs once per call, after the cancelled-note query has already been executed, and
			// its statement is released straight away.
			NativeSql updCanc = PersistenceHelper.createNativeSQL(jdbc, LoaderLivUGerSSql.class, UPD_CANC_SQL);
			updCanc.executeUpdate();
			PersistenceHelper.releaseResources(updCanc);

			// Deletes only hand-free cancelled records in the period whose NUNOTA is negative; an
			// origin company of 0 makes "? = 0" true and covers every company.
			FinderWrapper finder = new FinderWrapper(
					"RegistroIss",
					"DTFILT >= ? AND DTFILT <= ? AND (? = 0 OR CODEMPORIG = ?)  AND ORIGEM = 'C' AND ENTSAI IN (?, ?) AND DIGITADO <> 'S' AND NUNOTA < 0");
			finder.setMaxResults(-1);
			finder.setFinderArguments(new Object[] {params.getDataInicio(),
					params.getDataFim(), intEmpOrigem, intEmpOrigem,
					strEntrada, strSaida});

			entityFacade.removeByCriteria(finder);

			// Consecutive rows of the same note get sequences 1, 2, 3…; for NUNOTA values 15, 15,
			// 16 the sequences are 1, 2, 1, so the query must return rows grouped by note.
			while (queCanc.next()) {
				BigDecimal nunNota = queCanc.getBigDecimal("NUNOTA");
				if (intNU.compareTo(nunNota) != 0) {
					intSeq = BigDecimal.ONE;
					intNU = nunNota;
				} else {
					intSeq = intSeq.add(new BigDecimal(1));
				}

				// The note number is negated as the key, so note 15 becomes -15, which is what the
				// NUNOTA < 0 delete criteria above match.
				DynamicVOWrapper registroISSVOWrapper = incluiNota(intNU.multiply(new BigDecimal(-1)), intSeq, "C");
				
				// False only when an existing record was typed by hand; such rows are left
				// untouched and not counted.
				if (registroISSVOWrapper.incluiNota) {
					DynamicVO registroISSVO = registroISSVOWrapper.getDynamicVO(); 
					
					// Must come before the UF properties are set below, because they read the
					// fields this call fills.
					leUF(queCanc.getBigDecimal("UFEMP"), queCanc.getBigDecimal("UFPAR"));
					
					registroISSVO.setProperty("NUMNOTA",
							queCanc.getBigDecimal("NUMNOTA"));
					registroISSVO.setProperty("CODEMP",
							queCanc.getBigDecimal("CODEMP"));
					registroISSVO.setProperty("SERIENOTA",
							queCanc.getString("SERIENOTA"));
					registroISSVO.setProperty("ENTSAI",
							queCanc.getString("ENTSAI"));
					registroISSVO.setProperty("DTDOC",
							queCanc.getTimestamp("DTNEG"));
					registroISSVO.setProperty("DTMOV",
							queCanc.getTimestamp("DTMOV"));

					// Cancelled notes carry no values; a null cancel reason leaves the observation
					// as just "NF CANCELADA ".
					registroISSVO.setProperty("BASEISS", BigDecimal.ZERO);
					registroISSVO.setProperty("ALIQISS", BigDecimal.ZERO);
					registroISSVO.setProperty("VLRISS", BigDecimal.ZERO);
					registroISSVO.setProperty("RETIDO", "N");
					registroISSVO.setProperty("OBSERVACAO", NOTA_CANCELADA
							+ StringUtils.getNullAsEmpty(queCanc
									.getString("MOTCANCEL")));
					registroISSVO.setProperty("DTFILT",
							queCanc.getTimestamp("DTNEG"));

					if ("E".equals(registroISSVO.asString("ENTSAI"))) {
						// Entrada -
						// Os códigos da cidade origem e destino são:
						// Origem: (CODCID de VGFPAR via relac. com NOTA)
						// Destino: (CODCID da empresa)
						registroISSVO.setProperty("UFORIGEM", this.ufPar);
						registroISSVO.setProperty("UFDESTINO", this.ufEmp);
						registroISSVO.setProperty("CODCIDORIGEM",
								queCanc.getBigDecimal("CODCIDPAR"));
						registroISSVO.setProperty("CODCIDDESTINO",
								queCanc.getBigDecimal("CODCIDEMP"));
					} else {
						// Saída -
						// Os códigos da cidade origem e destino são:
						// Origem: (CODCID da empresa)
						// Destino: (CODCID de VGFPAR via relac. com NOTA)
						registroISSVO.setProperty("UFORIGEM", this.ufEmp);
						registroISSVO.setProperty("UFDESTINO", this.ufPar);
						registroISSVO.setProperty("CODCIDORIGEM",
								queCanc.getBigDecimal("CODCIDEMP"));
						registroISSVO.setProperty("CODCIDDESTINO",
								queCanc.getBigDecimal("CODCIDPAR"));
					}

					// RETIDO was just set to "N", so without an execution city an entry resolves
					// to the partner city and an exit to the company city.
					registroISSVO.setProperty(
							"CODCIDEXECSERV",
							getCidadeServico(BigDecimalUtil.getValueOrZero(queCanc
									.getBigDecimal("CODCIDEXECSERV")), queCanc
									.getBigDecimal("CODCIDEMP"), queCanc
									.getBigDecimal("CODCIDPAR"), queCanc
									.getString("ENTSAI"),
									registroISSVO.asString("RETIDO")));
					registroISSVO.setProperty("VLRCTB", BigDecimal.ZERO);
					registroISSVO.setProperty("CODPARC",
							queCanc.getBigDecimal("CODPARC"));
					registroISSVO.setProperty("VLRREDBASEISS", BigDecimal.ZERO);

					// The service code comes from the item when positive, otherwise from the
					// operation type, otherwise 0; null values count as zero.
					if (BigDecimalUtil.getValueOrZero(
							queCanc.getBigDecimal("CODCFPS_ITE")).compareTo(
							BigDecimal.ZERO) > 0) {
						registroISSVO.setProperty("CODCFPS",
								BigDecimalUtil.getValueOrZero(queCanc
										.getBigDecimal("CODCFPS_ITE")));
					} else if (BigDecimalUtil.getValueOrZero(
							queCanc.getBigDecimal("CODCFPS_TOP")).compareTo(
							BigDecimal.ZERO) > 0) {
						registroISSVO.setProperty("CODCFPS",
								BigDecimalUtil.getValueOrZero(queCanc
										.getBigDecimal("CODCFPS_TOP")));
					} else {
						registroISSVO.setProperty("CODCFPS",
								BigDecimal.ZERO);
					}

					registroISSVO.setProperty("CODTRIBISS", BigDecimal.ZERO);
					registroISSVO.setProperty("ISENTASISS", BigDecimal.ZERO);
					registroISSVO.setProperty("NAOTRIBISS", BigDecimal.ZERO);
					registroISSVO.setProperty("CODMODDOCISS",
							queCanc.getString("CODMODDOC"));
					// Normalisation must run before saving because it sets the company fields and
					// rounding that the record is stored with.
					queTGFLISBeforePost(registroISSVO, intEmpOrigem, intEmpDestino);
					insertOrUpdate(registroISSVOWrapper);
					cont++;
				}
			}

			return cont;
		} finally {
				releaseResources(queCancSql, queCanc);
		}
	}

	/**
	 * New records are created as entities; existing ones get the changed value object written back
	 * through the entity loaded in incluiNota.
	 */
	private void insertOrUpdate(DynamicVOWrapper dynamicVOWrapper) throws Exception{
			DynamicVO registroISSVO = dynamicVOWrapper.getDynamicVO();
			if(dynamicVOWrapper.needsToInsert()){
				entityFacade.createEntity("RegistroIss",
						(EntityVO) registroISSVO);
			} else {
				PersistentLocalEntity persistentEntity = dynamicVOWrapper.getPersistentEntity();
				persistentEntity.setValueObject((EntityVO) registroISSVO);
			}
	}

	/**
	 * Builds one record per row of the financial query under origin "F", keyed by NUFIN and a
	 * running sequence; the freight renegotiation parameter is passed to the query as "S" or "N".
	 */
	public int gerarFinanceiro(LivUGerSBean params) throws Exception {
		valida(params);

		BigDecimal intEmpOrigem = params.getPesEmpOrigem();
		BigDecimal intEmpDestino = params.getPesEmpDestino();
		
		boolean geraLivTitFrete = MGECoreParameter.getParameterAsBoolean("liv.gerar.titulos.renegociados.de.frete");
				
		queFinSql.setNamedParameter("CODEMP", intEmpOrigem);
		queFinSql.setNamedParameter("DATINI", params.getDataInicio());
		queFinSql.setNamedParameter("DATFIM", params.getDataFim());
		queFinSql.setNamedParameter("FRETERENEG", 
				geraLivTitFrete?"S":"N");
		ResultSet queFin = new ResultSetDecorator(queFinSql.executeQuery());
		try {
			BigDecimal intNU = BigDecimal.ZERO;
			BigDecimal intSeq = BigDecimal.ZERO;
			int intCont = 0;

			// No ENTSAI filter here, so financial records of both directions in the period are
			// deleted whatever the checkboxes say.
			FinderWrapper finder = new FinderWrapper(
					"RegistroIss",
					"DTFILT >= ? AND DTFILT <= ?  AND (? = 0 OR CODEMPORIG = ?)  AND ORIGEM = ? AND DIGITADO <> 'S'  AND NUNOTA > 0");
			finder.setMaxResults(-1);
			finder.setFinderArguments(new Object[] {params.getDataInicio(),
					params.getDataFim(), intEmpOrigem, intEmpOrigem,
					"F"});

			entityFacade.removeByCriteria(finder);

			// Same grouping as for notes: consecutive rows of one NUFIN get sequences 1, 2, 3…
			while (queFin.next()) {
				BigDecimal nuFin = queFin.getBigDecimal("NUFIN");
				if (intNU.compareTo(nuFin) != 0) {
					intSeq = BigDecimal.ONE;
					intNU = nuFin;
				} else {
					intSeq = intSeq.add(new BigDecimal(1));
				}

				DynamicVOWrapper  registroISSVOWrapper = incluiNota(intNU, intSeq, "F");
				if (registroISSVOWrapper.incluiNota) {
					leUF(queFin.getBigDecimal("UFEMP"), queFin.getBigDecimal("UFPAR"));
					DynamicVO registroISSVO = registroISSVOWrapper.getDynamicVO();
					registroISSVO.setProperty("NUMNOTA",
							queFin.getBigDecimal("NUMNOTA"));
					registroISSVO.setProperty("CODEMP",
							queFin.getBigDecimal("CODEMP"));
					registroISSVO.setProperty("SERIENOTA",
							StringUtils.getNullAsEmpty(queFin
									.getString("SERIENOTA")));
					registroISSVO.setProperty("ENTSAI",
							queFin.getString("ENTSAI"));
					registroISSVO.setProperty("DTDOC",
							queFin.getTimestamp("DTNEG"));
					registroISSVO.setProperty("DTMOV",
							queFin.getTimestamp("DHMOV"));
					registroISSVO.setProperty("BASEISS",
							queFin.getBigDecimal("BASEISS"));
					// The rate is rounded to 4 places and the value to 2; queTGFLISBeforePost
					// rounds again only when a value still needs it.
					registroISSVO.setProperty("ALIQISS", BigDecimalUtil.getRounded(
							queFin.getBigDecimal("ALIQISS"), 4));
					registroISSVO.setProperty("VLRISS", BigDecimalUtil.getRounded(
									queFin.getBigDecimal("VLRISS"),2));
					registroISSVO.setProperty("RETIDO",
							queFin.getString("ISSRETIDO"));

					if ("E".equals(registroISSVO.asString("ENTSAI"))) {
						// Entrada -
						// Os códigos da cidade origem e destino são:
						// Origem: (CODCID de VGFPAR via relac. com NOTA)
						// Destino: (CODCID da empresa)
						registroISSVO.setProperty("UFORIGEM", this.ufPar);
						registroISSVO.setProperty("UFDESTINO", this.ufEmp);
						registroISSVO.setProperty("CODCIDORIGEM",
								queFin.getBigDecimal("CODCIDPAR"));
						registroISSVO.setProperty("CODCIDDESTINO",
								queFin.getBigDecimal("CODCIDEMP"));

						// Entries are filtered by entry date when present, otherwise by
						// negotiation date; exits always use the negotiation date.
						if (queFin.getTimestamp("DTENTSAI") == null) {
							registroISSVO.setProperty("DTFILT",
									queFin.getTimestamp("DTNEG"));
						} else {
							registroISSVO.setProperty("DTFILT",
									queFin.getTimestamp("DTENTSAI"));
						}

					} else {
						// Saída -
						// Os códigos da cidade origem e destino são:
						// Origem: (CODCID da empresa)
						// Destino: (CODCID de VGFPAR via relac. com NOTA)
						
						registroISSVO.setProperty("UFORIGEM", this.ufEmp);
						registroISSVO.setProperty("UFDESTINO", this.ufPar);
						registroISSVO.setProperty("CODCIDORIGEM",
								queFin.getBigDecimal("CODCIDEMP"));
						registroISSVO.setProperty("CODCIDDESTINO",
								queFin.getBigDecimal("CODCIDPAR"));
						registroISSVO.setProperty("DTFILT",
								queFin.getTimestamp("DTNEG"));
					}

					registroISSVO.setProperty(
							"CODCIDEXECSERV",
							getCidadeServico(BigDecimalUtil.getValueOrZero(queFin
									.getBigDecimal("CODCIDEXECSERV")), queFin
									.getBigDecimal("CODCIDEMP"), queFin
									.getBigDecimal("CODCIDPAR"), queFin
									.getString("ENTSAI"),
									registroISSVO.asString("RETIDO")));

					// The accounting value equals the ISS base for financial records.
					registroISSVO.setProperty("VLRCTB",
							queFin.getBigDecimal("BASEISS"));
					registroISSVO.setProperty("CODPARC",
							queFin.getBigDecimal("CODPARC"));
					registroISSVO.setProperty("VLRREDBASEISS", BigDecimal.ZERO);
					registroISSVO.setProperty("CODCFPS",
							queFin.getBigDecimal("CODCFPS_TOP"));
					registroISSVO.setProperty("CODTRIBISS", BigDecimal.ZERO);
					registroISSVO.setProperty("ISENTASISS", BigDecimal.ZERO);
					registroISSVO.setProperty("NAOTRIBISS", BigDecimal.ZERO);
					// A null or empty ISS model code falls back to the document model code.
					if (StringUtils.getEmptyAsNull(queFin
							.getString("CODMODDOCISS")) == null) {
						registroISSVO.setProperty("CODMODDOCISS",
								queFin.getString("CODMODDOC"));
					} else {
						registroISSVO.setProperty("CODMODDOCISS",
								queFin.getString("CODMODDOCISS"));
					}

					queTGFLISBeforePost(registroISSVO, intEmpOrigem, intEmpDestino);
					insertOrUpdate(registroISSVOWrapper);
					intCont++;
				}
			}

			return intCont;
		} finally {
			releaseResources(queFinSql, queFin);
		}
    }

	/**
	 * Recalculates ISS for the period's notes, then writes one origin "E" record per row of the
	 * note query and, when requested, one header record per note without services; returns the
	 * total written.
	 */
	public int gerarNotas(LivUGerSBean params) throws Exception {
		valida(params);

		BigDecimal intEmpOrigem;
		BigDecimal intEmpDestino;
		String strEntrada;
		String strSaida;
		boolean booErro = false;

		// At least one direction is required, so the pair passed to the queries is never two
		// spaces.
		if (!params.isChkEntrada() && !params.isChkSaida()) {
			throw new Exception(
					"Escolha Aquisições, Prestações ou as duas.");
		}

		intEmpOrigem = params.getPesEmpOrigem();
		intEmpDestino = params.getPesEmpDestino();

		// String parâmetro para montar a consulta SQL principal a ser executada
		if (params.isChkEntrada() ) {
			strEntrada = "E";
		} else {
			strEntrada = " ";
		}
		if (params.isChkSaida()) {
			strSaida = "S";
		} else {
			strSaida = " ";
		}
		
		// Valida a empresa destino para a geração separada por linha
		if(BigDecimalUtil.getValueOrZero(params.getPesEmpDestino()).intValue() != 0){
			LivDLiv dmLiv = new LivDLiv(jdbc);
			try {
				dmLiv.validaEmpresasErroLinhaSeparadamente(params.getPesEmpDestino().toString());
			} finally {
				dmLiv.releaseResources();
			}
		}
		
		// Recalcula o ISS das notas antigas do período
		ImpostosHelpper helpper = new ImpostosHelpper();
		ResultSetDecorator queNotasAntigas = null;
		ResultSetDecorator queSemISS = null;
		queNotasAntigasSql.setNamedParameter("CODEMP", intEmpOrigem);
		queNotasAntigasSql.setNamedParameter("DATINI", params.getDataInicio());
		queNotasAntigasSql.setNamedParameter("DATFIM", params.getDataFim());
		queNotasAntigasSql.setNamedParameter("ENTRADA", strEntrada);
		queNotasAntigasSql.setNamedParameter("SAIDA", strSaida);
		queNotasAntigasSql.setNamedParameter("NUNOTA", params.getEdiNuNota());
		queNotasAntigas = new ResultSetDecorator(queNotasAntigasSql.executeQuery());
		try {
			while (queNotasAntigas.next()) {
				helpper.calcularISS(queNotasAntigas.getBigDecimal("NUNOTA"));
			}
		} finally {
			releaseResources(queNotasAntigasSql, queNotasAntigas);
		}
		
		try{
			// Validation and the main query share queNotaSql; validar_Notas releases it, and
			// abrirNotas restores the original SQL so the validation filter does not carry over.
			validar_Notas(params, strEntrada, strSaida);
			queNota = abrirNotas(params, strEntrada, strSaida);

			if (booGravarSeparado) {
				queServicosSql.removeSQLComment("GRAVAR SEPARADO");
			}

			BigDecimal intNU = BigDecimal.ZERO;
			BigDecimal intSeq = BigDecimal.ZERO;
			int intCont = 0;
			BigDecimal indISS = BigDecimal.ZERO;
			BigDecimal indTotalServ = BigDecimal.ZERO;
			BigDecimal vlrResiduoDesc = BigDecimal.ZERO;
			// Arguments fill the placeholders in order: dates, origin twice, origin "E", the two
			// direction flags, and the note number twice, where 0 removes the single-note filter.
			FinderWrapper finder = new FinderWrapper(
					"RegistroIss",
					"DTFILT >= ? AND DTFILT <= ?  AND (? = 0 OR CODEMPORIG = ?) AND ORIGEM = ? AND ENTSAI IN (?, ?) AND DIGITADO <> 'S'  AND NUNOTA > 0 AND (? = 0 OR NUNOTA = ?)");
			finder.setMaxResults(-1);
			finder.setFinderArguments(new Object[] { params.getDataInicio(),
					params.getDataFim(), intEmpOrigem,
					intEmpOrigem, "E", strEntrada, strSaida, params.getEdiNuNota(), params.getEdiNuNota() });
			entityFacade.removeByCriteria(finder);

			// Work that depends on the whole note (ISS index, discount index, service list and
			// rounding residue) is done once, on the first row of each note.
			while (queNota.next()) {
				if (intNU.compareTo(queNota.getBigDecimal("NUNOTA")) != 0) {
					
					intSeq = BigDecimal.ONE;
					intNU = queNota.getBigDecimal("NUNOTA");

					try {
						// This is the ISS base divided by the base plus the service discount, to 9
						// places; for example, 90 / (90 + 10) = 0.9. Any exception leaves the
						// index at 1, including a null column or a zero divisor.
						indISS = BigDecimalUtil.getRounded(queNota.getBigDecimal("BASEISSCAB").divide(queNota.getBigDecimal("BASEISSCAB").add(queNota.getBigDecimal("VLRDESCSERV")), MathContext.DECIMAL128),9);
					} catch (Exception e) {
						indISS = BigDecimal.ONE;
					}
					
					// The helper loads the note and yields the service discount index that each
					// item's base is multiplied by below.
					helpper.carregarNota(intNU);
					indTotalServ = helpper.getIndiceDescontoServicos();
					
					// The residue is the note discount minus the sum of per-item rounded
					// discounts; items of 33.33 and 66.67 with index 0.9 give discounts 3.33 and
					// 6.67, so a note discount of 10.01 leaves a residue of 0.01.
					BigDecimal vlrDescTotAux = BigDecimal.ZERO;
					List<queServicoBean> list_servico = getServicos(intNU);
					for (queServicoBean bean : list_servico) {
						vlrDescTotAux = vlrDescTotAux.add(BigDecimalUtil.getRounded((bean.getVLRBASE().subtract(BigDecimalUtil.getRounded(bean.getVLRBASE().multiply(indTotalServ),2))),2));
					}
					vlrResiduoDesc = BigDecimalUtil.getRounded(queNota.getBigDecimal("VLRDESCSERV").subtract(vlrDescTotAux), 2);
				} else {
					intSeq = intSeq.add(new BigDecimal(1));
				}
				// Row values scaled by the ISS index; BASEISS 50 with index 0.9 gives 45.00.
				BigDecimal curBase = BigDecimalUtil.getRounded(queNota.getBigDecimal("BASEISS").multiply(indISS),2);
				BigDecimal curVlr = BigDecimalUtil.getRounded(queNota.getBigDecimal("VLRISS").multiply(indISS),2);
				BigDecimal curAliq = queNota.getBigDecimal("ALIQISS");
				BigDecimal curVlrNota = BigDecimalUtil.getRounded(queNota.getBigDecimal("VLRNOTA").multiply(indISS),2);
				leUF(queNota.getBigDecimal("UFEMP"), queNota.getBigDecimal("UFPAR"));
				
				boolean booGravouPartido = false;

				// In separate mode the row's own SEQUENCIA replaces the running counter, so
				// records line up one to one with note items.
				if (booGravarSeparado) {
					if (!booGravouPartido) {
						intSeq = queNota.getBigDecimal("SEQUENCIA");
					}
				}

				// The key is the note number, the sequence and origin "E"; a record typed by hand
				// makes incluiNota return false and the row is skipped.
				DynamicVOWrapper registroISSVOWrapper = incluiNota(intNU, intSeq, "E");
				if (registroISSVOWrapper.incluiNota) {
					DynamicVO registroISSVO = registroISSVOWrapper.getDynamicVO();
					registroISSVO.setProperty("NUMNOTA",
							queNota.getBigDecimal("NUMNOTA"));
					registroISSVO.setProperty("CODEMP",
							queNota.getBigDecimal("CODEMP"));
					registroISSVO.setProperty("SERIENOTA",
							StringUtils.getNullAsEmpty(queNota
									.getString("SERIENOTA")));
					registroISSVO.setProperty("ENTSAI",
							queNota.getString("ENTSAI"));
					registroISSVO.setProperty("DTDOC",
							queNota.getTimestamp("DTNEG"));
					// Entries take the first non-null of entry, billing, movement and negotiation
					// dates; exits take the negotiation date.
					registroISSVO.setProperty("DTMOV",
							buscarDataMovimento(queNota, registroISSVO.asString("ENTSAI")));

					if ("E".equals(registroISSVO.asString("ENTSAI"))) {
						// Os códigos da cidade origem e destino são:
						// Origem: (CODCIDPAR)
						registroISSVO.setProperty("UFORIGEM", this.ufPar);
						registroISSVO.setProperty("UFDESTINO", this.ufEmp);
						registroISSVO.setProperty("CODCIDORIGEM",
								queNota.getBigDecimal("CODCIDPAR"));
						registroISSVO.setProperty("CODCIDDESTINO",
								queNota.getBigDecimal("CODCIDEMP"));
						if (queNota.getObject("DTENTSAI") == null) {
							registroISSVO.setProperty("DTFILT",
									queNota.getTimestamp("DTNEG"));
						} else {
							registroISSVO.setProperty("DTFILT",
									queNota.getTimestamp("DTENTSAI"));
						}
					} else {
						// Os códigos da cidade origem e destino são:
						// Origem: (CODCIDEMP)
						registroISSVO.setProperty("UFORIGEM", this.ufEmp);
						registroISSVO.setProperty("UFDESTINO", this.ufPar);
						registroISSVO.setProperty("CODCIDORIGEM",
								queNota.getBigDecimal("CODCIDEMP"));
						registroISSVO.setProperty("CODCIDDESTINO",
								queNota.getBigDecimal("CODCIDPAR"));
						registroISSVO.setProperty("DTFILT",
								queNota.getTimestamp("DTNEG"));
					}
					
					BigDecimal curVlrCtb = null;
					
					if (booGravouPartido) {
						registroISSVO.setProperty("VLRCTB", curVlrNota);
						registroISSVO.setProperty("BASEISS", curBase);
						registroISSVO.setProperty("ALIQISS", curAliq);
						registroISSVO.setProperty("VLRISS", curVlr);
						registroISSVO.setProperty("VLRREDBASEISS", BigDecimal.ZERO);
						registroISSVO.setProperty("RETIDO",
								queNota.getString("ISSRETIDO"));
					} else {
						// A missing service aborts the whole generation with a message listing the
						// row's lookup data, including the sequence in separate mode.
						queServicoBean servicoBean = null; 
						booErro = false;
						if (booGravarSeparado) {
							servicoBean = getServico(queNota.getString("ISSRETIDO"),
									BigDecimalUtil.getValueOrZero(queNota.getBigDecimal("ALIQISS")), 
									BigDecimalUtil.getValueOrZero(queNota.getBigDecimal("CODTRIBISS")), 
									queNota.getBigDecimal("CODCFPS"),
									queNota.getBigDecimal("SEQUENCIA"));
							if (servicoBean == null) {
								booErro = true;
							}
						} else {
							servicoBean = getServico(queNota.getString("ISSRETIDO"),
									BigDecimalUtil.getValueOrZero(queNota.getBigDecimal("ALIQISS")), 
									BigDecimalUtil.getValueOrZero(queNota.getBigDecimal("CODTRIBISS")),
									queNota.getBigDecimal("CODCFPS"));
							if (servicoBean == null) {
								booErro = true;
							}
						}
						if (booErro) {
							StringBuffer mensagem = new StringBuffer();
							mensagem.append("Nota Número Único: "+queNota.getBigDecimal("NUNOTA")+".\n");
							mensagem.append("Não foi possível localizar o item na nota com os dados abaixo para calcular o desconto de serviço.\n");
							if (booGravarSeparado) {
								mensagem.append("Sequência: "+queNota.getBigDecimal("SEQUENCIA") +". ");
							}
							mensagem.append("ISS Retido: '"+queNota.getString("ISSRETIDO")+"'. ");
							mensagem.append("Aliq. ISS: "+BigDecimalUtil.getValueOrZero(queNota.getBigDecimal("ALIQISS"))+". ");
							mensagem.append("Cód. Trib. ISS: "+BigDecimalUtil.getValueOrZero(queNota.getBigDecimal("CODTRIBISS"))+". ");
							mensagem.append("Cód. CFPS: "+queNota.getBigDecimal("CODCFPS")+".");
							throw new Exception(mensagem.toString());
						}
						
						// The item discount is its base minus the base times the index rounded to
						// 2; the residue is added once, to the first item with a positive discount
						// where the sum stays positive, then zeroed. Base 33.33, index 0.9 and
						// residue 0.01 give discount 3.34 and VLRCTB 29.99.
						BigDecimal vlrDescTot = servicoBean.getVLRBASE().subtract(BigDecimalUtil.getRounded(servicoBean.getVLRBASE().multiply(indTotalServ), 2));
						if ((vlrDescTot.compareTo(BigDecimal.ZERO) > 0) && (vlrResiduoDesc.compareTo(BigDecimal.ZERO) != 0) 
								&& (vlrDescTot.add(vlrResiduoDesc).compareTo(BigDecimal.ZERO) > 0)) {
							vlrDescTot = vlrDescTot.add(vlrResiduoDesc);
							vlrResiduoDesc = BigDecimal.ZERO;
						}
						curVlrCtb = BigDecimalUtil.getRounded((servicoBean.getVLRBASE().subtract(vlrDescTot)), 2);
						
						registroISSVO.setProperty("VLRCTB", curVlrCtb);
						// With a zero rate the base and reduction are zero; otherwise the base is
						// the reduced base and the reduction is BASEISS minus BASEREDISS, e.g. 100
						// − 80 = 20, and a negative result stops the run.
						registroISSVO.setProperty("ALIQISS",queNota.getBigDecimal("ALIQISS"));
						registroISSVO.setProperty("VLRISS",queNota.getBigDecimal("VLRISS"));
						if(registroISSVO.asBigDecimalOrZero("ALIQISS").compareTo(BigDecimal.ZERO) == 0) {
							registroISSVO.setProperty("BASEISS",BigDecimal.ZERO);
							registroISSVO.setProperty("VLRREDBASEISS",BigDecimal.ZERO);
						} else {
							registroISSVO.setProperty("BASEISS",queNota.getBigDecimal("BASEREDISS"));
							registroISSVO.setProperty("VLRREDBASEISS",queNota.getBigDecimal("BASEISS").subtract(queNota.getBigDecimal("BASEREDISS")));
							if (registroISSVO.asBigDecimalOrZero("VLRREDBASEISS").compareTo(BigDecimal.ZERO) < 0) {
								throw new Exception("Nota Número Único: "+queNota.getBigDecimal("NUNOTA")+". Sequência: " + queNota.getBigDecimal("SEQUENCIA") + "\nBase de cálculo reduzida está maior que a base de cálculo sem redução.");
							}
							// When the accounting value differs from BASEISS and exceeds the
							// reduced base, the reduction becomes VLRCTB minus that base; VLRCTB
							// 99.99 with BASEISS 100 and reduced base 80 gives 19.99.
							if ((queNota.getBigDecimal("BASEISS").compareTo(BigDecimal.ZERO) > 0)
									&& (registroISSVO.asBigDecimal("VLRCTB").compareTo(queNota.getBigDecimal("BASEISS")) != 0)
									&& (registroISSVO.asBigDecimal("VLRCTB").compareTo(registroISSVO.asBigDecimal("BASEISS")) > 0)) {
								registroISSVO.setProperty("VLRREDBASEISS", registroISSVO.asBigDecimal("VLRCTB").subtract(registroISSVO.asBigDecimal("BASEISS")));
							}
						}
					}
							
					registroISSVO.setProperty("CODPARC",
							queNota.getBigDecimal("CODPARC"));
					registroISSVO.setProperty("CODCFPS",
							queNota.getBigDecimal("CODCFPS"));
					// A null tax code is stored as 0, so the intValue checks below always have a
					// value to read.
					registroISSVO.setProperty("CODTRIBISS",
							BigDecimalUtil.getValueOrZero(queNota.getBigDecimal("CODTRIBISS")));
					
					// RETIDO follows the tax code alone: code 1 gives "S", every other code "N",
					// whatever the row's ISSRETIDO says.
					if (!booGravouPartido) {
						if (registroISSVO.asBigDecimal("CODTRIBISS").intValue() == 1) {
							registroISSVO.setProperty("RETIDO", "S");
						} else {
							registroISSVO.setProperty("RETIDO", "N");
						}
					}

					// Code 6 moves the accounting value to ISENTASISS and code 7 to NAOTRIBISS,
					// each clearing base and ISS value; any other code leaves both totals at zero.
					if (registroISSVO.asBigDecimal("CODTRIBISS").intValue() == 6) {
						registroISSVO.setProperty("ISENTASISS",
								registroISSVO.getProperty("VLRCTB"));
						registroISSVO.setProperty("BASEISS", BigDecimal.ZERO);
						registroISSVO.setProperty("VLRISS", BigDecimal.ZERO);
					} else {
						registroISSVO.setProperty("ISENTASISS", BigDecimal.ZERO);
					}

					if (registroISSVO.asBigDecimal("CODTRIBISS")
							.intValue() == 7) {
						registroISSVO.setProperty("NAOTRIBISS",
								registroISSVO.getProperty("VLRCTB"));
						registroISSVO.setProperty("BASEISS", BigDecimal.ZERO);
						registroISSVO.setProperty("VLRISS", BigDecimal.ZERO);
					} else {
						registroISSVO.setProperty("NAOTRIBISS", BigDecimal.ZERO);
					}

					// Computed after RETIDO is final, because the retained flag decides between
					// company and partner city.
					registroISSVO.setProperty(
							"CODCIDEXECSERV",
							getCidadeServico(BigDecimalUtil.getValueOrZero(queNota
									.getBigDecimal("CODCIDEXECSERV")), queNota
									.getBigDecimal("CODCIDEMP"), queNota
									.getBigDecimal("CODCIDPAR"), queNota
									.getString("ENTSAI"),
									registroISSVO.asString("RETIDO")));

					if (StringUtils.getEmptyAsNull(queNota
							.getString("CODMODDOCISS")) == null) {
						registroISSVO.setProperty("CODMODDOCISS",
								queNota.getString("CODMODDOC"));
					} else {
						registroISSVO.setProperty("CODMODDOCISS",
								queNota.getString("CODMODDOCISS"));
					}

					queTGFLISBeforePost(registroISSVO, intEmpOrigem, intEmpDestino);
					insertOrUpdate(registroISSVOWrapper);
					intCont++;
				}
			}

			// Notas sem Prestação de Serviços
			if (params.isPopSemServ()) {
				queSemISSSql.setNamedParameter("CODEMP", params.getPesEmpOrigem());
				queSemISSSql.setNamedParameter("DATINI", params.getDataInicio());
				queSemISSSql.setNamedParameter("DATFIM", params.getDataFim());
				queSemISSSql.setNamedParameter("ENTRADA", strEntrada);
				queSemISSSql.setNamedParameter("SAIDA", strSaida);
				queSemISSSql.setNamedParameter("NUNOTA", params.getEdiNuNota());
				
				queSemISS = new ResultSetDecorator(queSemISSSql.executeQuery());

				try {
					while (queSemISS.next()) {
							// Apenas incluir Cabeçalho - Seq = 1
							intSeq = BigDecimal.ONE;
							intNU = queSemISS.getBigDecimal("NUNOTA");
						// Returns null both when no record exists and when the lookup throws.
						DynamicVO registroISSVO = getqueTGFLIS(intNU, intSeq, "E");
						if (registroISSVO == null) {
							registroISSVO = (DynamicVO) entityFacade
									.getDefaultValueObjectInstance("RegistroIss");
							leUF(queSemISS.getBigDecimal("UFEMP"), queSemISS.getBigDecimal("UFPAR"));
							
							registroISSVO.setProperty("NUNOTA", intNU);
							registroISSVO.setProperty("SEQUENCIA", intSeq);
							registroISSVO.setProperty("ORIGEM", "E");

							registroISSVO.setProperty("NUMNOTA",
									queSemISS.getBigDecimal("NUMNOTA"));
							registroISSVO.setProperty("CODEMP",
									queSemISS.getBigDecimal("CODEMP"));
							registroISSVO.setProperty("SERIENOTA",
									StringUtils.getNullAsEmpty(queSemISS
											.getString("SERIENOTA")));
							registroISSVO.setProperty("ENTSAI",
									queSemISS.getString("ENTSAI"));
							registroISSVO.setProperty("DTDOC",
									queSemISS.getTimestamp("DTNEG"));
							registroISSVO.setProperty("DTMOV",
									buscarDataMovimento(queSemISS, registroISSVO.asString("ENTSAI")));
							registroISSVO.setProperty("BASEISS", BigDecimal.ZERO);
							registroISSVO.setProperty("ALIQISS", BigDecimal.ZERO);
							registroISSVO.setProperty("VLRISS", BigDecimal.ZERO);
							registroISSVO.setProperty("RETIDO", "N");
							registroISSVO.setProperty("OBSERVACAO",
									NOTA_SEM_SERVIÇO);

							if ("E".equals(registroISSVO.asString("ENTSAI"))) {
								// Entrada -
								// Os códigos da cidade origem e destino são:
								// Origem: (CODCID de VGFPAR via relac. com NOTA)
								// Destino: (CODCID da empresa)
								registroISSVO.setProperty("UFORIGEM", this.ufPar);
								registroISSVO.setProperty("UFDESTINO", this.ufEmp);
								registroISSVO.setProperty("CODCIDORIGEM",
										queSemISS.getBigDecimal("CODCIDPAR"));
								registroISSVO.setProperty("CODCIDDESTINO",
										queSemISS.getBigDecimal("CODCIDEMP"));
								if (queSemISS.getTimestamp("DTENTSAI") == null) {
									registroISSVO.setProperty("DTFILT",
											queSemISS.getTimestamp("DTNEG"));
								} else {
									registroISSVO.setProperty("DTFILT",
											queSemISS.getTimestamp("DTENTSAI"));
								}
							} else {
								// Saída -
								// Os códigos da cidade origem e destino são:
								// Origem: (CODCID da empresa)
								// Destino: (CODCID de VGFPAR via relac. com NOTA)
								registroISSVO.setProperty("UFORIGEM", this.ufEmp);
								registroISSVO.setProperty("UFDESTINO", this.ufPar);
								registroISSVO.setProperty("CODCIDORIGEM",
										queSemISS.getBigDecimal("CODCIDEMP"));
								registroISSVO.setProperty("CODCIDDESTINO",
										queSemISS.getBigDecimal("CODCIDPAR"));

								registroISSVO.setProperty("DTFILT",
										queSemISS.getTimestamp("DTNEG"));
							}

							registroISSVO.setProperty(
									"CODCIDEXECSERV",
									getCidadeServico(BigDecimalUtil.getValueOrZero(queSemISS
											.getBigDecimal("CODCIDEXECSERV")),
											queSemISS.getBigDecimal("CODCIDEMP"),
											queSemISS.getBigDecimal("CODCIDPAR"),
											queSemISS.getString("ENTSAI"),
											registroISSVO.asString("RETIDO")));

							// The whole note value becomes the accounting value, with every ISS
							// figure at zero.
							BigDecimal curVlrCtb = queSemISS.getBigDecimal("VLRNOTA");
							registroISSVO.setProperty("VLRCTB", curVlrCtb);
							registroISSVO.setProperty("CODPARC",
									queSemISS.getBigDecimal("CODPARC"));
							registroISSVO.setProperty("VLRREDBASEISS",
									BigDecimal.ZERO);
							registroISSVO.setProperty("CODCFPS", BigDecimal.ZERO);
							registroISSVO.setProperty("CODTRIBISS", BigDecimal.ZERO);
							registroISSVO.setProperty("ISENTASISS", BigDecimal.ZERO);
							registroISSVO.setProperty("NAOTRIBISS", BigDecimal.ZERO);
							// Only a null ISS model code falls back here; an empty string is kept.
							if (queSemISS.isFieldNull("CODMODDOCISS")) {
								registroISSVO.setProperty("CODMODDOCISS",
										queSemISS.getString("CODMODDOC"));
							} else {
								registroISSVO.setProperty("CODMODDOCISS",
										queSemISS.getString("CODMODDOCISS"));
							}

							queTGFLISBeforePost(registroISSVO, intEmpOrigem, intEmpDestino);
							entityFacade.createEntity("RegistroIss",
									(EntityVO) registroISSVO);
							intCont++;
						}
					}
				} finally {
					releaseResources(queSemISSSql, queSemISS);
				}
			}
			// The total counts records from both the service loop and the no-service loop.
			return intCont;
		} finally {
			releaseResources(queNotaSql, queNota);
		}
	}

	/**
	 * Joins the lookup fields with "#", e.g. "S#2.00#1#5#3"; the rate uses toString, so 2 and 2.00
	 * give different keys. The sequence is appended only when non-null, and null rate, tax code or
	 * service code throws NullPointerException.
	 */
	private String makeKeyServico(String ISSRETIDO, BigDecimal ALIQISS, BigDecimal CODTRIBISS, BigDecimal CODCFPS, BigDecimal SEQUENCIA) {
		StringBuilder result = new StringBuilder()
			.append(ISSRETIDO).append("#")
			.append(ALIQISS.toString()).append("#")
			.append(CODTRIBISS.intValue()).append("#")
			.append(CODCFPS.intValue());
		if (SEQUENCIA != null) {
			result.append("#").append(SEQUENCIA.intValue());
		}
		return result.toString();
	}

	/**
	 * Separate-mode lookup, matching the five-part keys stored by getServicos.
	 */
	private queServicoBean getServico(String ISSRETIDO,
			BigDecimal ALIQISS, BigDecimal CODTRIBISS,
			BigDecimal CODCFPS, BigDecimal SEQUENCIA) {
		String Key = makeKeyServico(ISSRETIDO, ALIQISS, CODTRIBISS, CODCFPS, SEQUENCIA);
		return queServico_map.get(Key);
	}

	
	/**
	 * Lookup without sequence, matching the four-part keys; when two items share those fields, the
	 * later one stored wins.
	 */
	private queServicoBean getServico(String ISSRETIDO, BigDecimal ALIQISS,
			BigDecimal CODTRIBISS, BigDecimal CODCFPS) {
		String Key = makeKeyServico(ISSRETIDO, ALIQISS, CODTRIBISS, CODCFPS, null);
		return queServico_map.get(Key);
	}

	/**
	 * Clears the map, reads the note's services and returns every row's bean in query order; map
	 * entries with an equal key are overwritten by later rows, while the list keeps them all.
	 */
	private List<queServicoBean> getServicos(BigDecimal intNU) throws Exception {
		queServico_map.clear();
		List<queServicoBean> result = new ArrayList<>();
		queServicosSql.setNamedParameter("NUNOTA", intNU);
		ResultSet queServicos = new ResultSetDecorator(queServicosSql.executeQuery());
		try {
			while (queServicos.next()) {
				queServicoBean bean = new queServicoBean();
				bean.setVLRBASE(queServicos.getBigDecimal("VLRBASE"));
				result.add(bean);
				
				String Key = makeKeyServico(queServicos.getString("ISSRETIDO"), 
						BigDecimalUtil.getValueOrZero(queServicos.getBigDecimal("ALIQISS")), 
						BigDecimalUtil.getValueOrZero(queServicos.getBigDecimal("CODTRIBISS")), 
						queServicos.getBigDecimal("CODCFPS"), 
						queServicos.getBigDecimal("SEQUENCIA"));
				queServico_map.put(Key, bean);
				
				Key = makeKeyServico(queServicos.getString("ISSRETIDO"), 
						BigDecimalUtil.getValueOrZero(queServicos.getBigDecimal("ALIQISS")), 
						BigDecimalUtil.getValueOrZero(queServicos.getBigDecimal("CODTRIBISS")), 
						queServicos.getBigDecimal("CODCFPS"), 
						null);
				queServico_map.put(Key, bean);
			}
		} finally {
			// Closes the result set and releases the statement so the same decorator can run again
			// for the next note.
			PersistenceHelper.closeReleaseResources(queServicos, queServicosSql);
		}
		return result;
	}

	/**
	 * Loads a record by its key (note, sequence, origin) as a value object; any exception is
	 * printed and turned into null.
	 */
	public DynamicVO getqueTGFLIS(BigDecimal nuNota, BigDecimal sequencia, String origem) {
		try {
			return (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("RegistroIss",
					new Object[] { nuNota, sequencia, origem });
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Same lookup as getqueTGFLIS but returns the entity, which insertOrUpdate needs in order to
	 * write changes back.
	 */
	public PersistentLocalEntity getPersistenceTGFLIS(BigDecimal nuNota, BigDecimal sequencia, String origem) {
		try {
			return entityFacade.findEntityByPrimaryKey("RegistroIss",
					new Object[] { nuNota, sequencia, origem });
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds one origin "Z" record per ECF row, keyed by NUECF with sequence 1, and returns the
	 * count; existing records after the delete are skipped, which covers typed ones in the period.
	 */
	public int gerarReducoesZ(LivUGerSBean params) throws Exception {
		valida(params);
		
		BigDecimal intEmpOrigem = params.getPesEmpOrigem();
		BigDecimal intEmpDestino = params.getPesEmpDestino();
				
		queECFSql.setNamedParameter("CODEMP", intEmpOrigem);
		queECFSql.setNamedParameter("DTINI", params.getDataInicio());
		queECFSql.setNamedParameter("DTFIM", params.getDataFim());
		ResultSet queECF = new ResultSetDecorator(queECFSql.executeQuery());

		try {
			FinderWrapper finder = new FinderWrapper(
					"RegistroIss",
					"DTFILT >= ? AND DTFILT <= ?  AND (? = 0 OR CODEMPORIG = ?) AND ORIGEM = ? AND DIGITADO <> 'S'AND NUNOTA > 0");
			finder.setMaxResults(-1);
			finder.setFinderArguments(new Object[] { params.getDataInicio(),
					params.getDataFim(), intEmpOrigem, intEmpOrigem, "Z"});

			entityFacade.removeByCriteria(finder);

			int intCont = 0;
			while (queECF.next()) {
				DynamicVO registroISSVO = getqueTGFLIS(queECF.getBigDecimal("NUECF"),
						BigDecimal.ONE, "Z");
				if (registroISSVO != null) {
					continue;
				}

				registroISSVO = (DynamicVO) entityFacade
						.getDefaultValueObjectInstance("RegistroIss");

				// The company UF is passed for both sides, so ufPar ends up equal to the company
				// UF.
				leUF(queECF.getBigDecimal("UFEMP"), queECF.getBigDecimal("UFEMP"));
				
				registroISSVO.setProperty("NUNOTA",
						queECF.getBigDecimal("NUECF"));
				registroISSVO.setProperty("SEQUENCIA", BigDecimal.ONE);
				registroISSVO.setProperty("ORIGEM", "Z");

				registroISSVO.setProperty("CODEMP",
						queECF.getBigDecimal("CODEMP"));
				registroISSVO.setProperty("NUMNOTA",
						queECF.getBigDecimal("CONTZ"));
				registroISSVO.setProperty("ENTSAI", "S");
				registroISSVO.setProperty("DTDOC",
						queECF.getTimestamp("DTMOV"));
				registroISSVO.setProperty("DTMOV",
						queECF.getTimestamp("DTMOV"));
				registroISSVO.setProperty("BASEISS",
						queECF.getBigDecimal("BASECALC"));

				// VLRISS is the accumulated value when TRIBUTACAO is exactly "ISS", otherwise the
				// row's own ISS value.
				if ("ISS".equals(queECF.getString("TRIBUTACAO"))) {
					registroISSVO.setProperty("VLRISS",
							queECF.getBigDecimal("VLRACUM"));
				} else {
					registroISSVO.setProperty("VLRISS",
							queECF.getBigDecimal("VLRISS"));
				}

				registroISSVO.setProperty("RETIDO", "N");
				// Any exception in this block sets the rate to zero. In the branch below,
				// the four digits are read as hundredths, so 1750 gives 17.50.
				try {
					// The rate is accumulated over base times 100, rounded to 2; 5 over 100 gives
					// 5.00. A zero or null base throws and lands in the catch below.
					registroISSVO.setProperty("ALIQISS", BigDecimalUtil.getRounded(
									queECF.getBigDecimal("VLRACUM").divide(
											queECF.getBigDecimal("BASECALC"), MathContext.DECIMAL128).multiply(BigDecimalUtil.CEM_VALUE), 2));

					if (!"ISS".equals(queECF.getString("TRIBUTACAO"))) {

						// When the character picked by substr(…, 3, 1) is "S", the rate is
						// replaced by the four characters picked by substr(…, 4, 4); non-digits
						// there throw and are caught below.
						if ("S".equals(StringUtils.substr(
								queECF.getString("TRIBUTACAO"), 3, 1))) {
							// 201200521132STA1700N03ISSST1700
							registroISSVO.setProperty(
									"ALIQISS",
									BigDecimal.valueOf(StrToInt(StringUtils.substr(
											queECF.getString("TRIBUTACAO"), 4, 4)), 2));
						}
					}
				} catch (Exception e) {
					registroISSVO.setProperty("ALIQISS", BigDecimal.ZERO);
				}

				// ECF records use the company's UF and city for origin, destination and, by
				// default, execution.
				registroISSVO.setProperty("UFORIGEM", this.ufEmp);
				registroISSVO.setProperty("UFDESTINO", this.ufEmp);

				registroISSVO.setProperty("CODCIDORIGEM",
						queECF.getBigDecimal("CODCIDEMP"));
				registroISSVO.setProperty("CODCIDDESTINO",
						queECF.getBigDecimal("CODCIDEMP"));
				registroISSVO.setProperty("CODCIDEXECSERV",
						queECF.getBigDecimal("CODCIDEMP"));
				// With direction "S" and RETIDO "N", this yields the row's execution city when
				// nonzero, otherwise the company city.
				registroISSVO.setProperty(
						"CODCIDEXECSERV",
						getCidadeServico(BigDecimalUtil.getValueOrZero(queECF
								.getBigDecimal("CODCIDEXECSERV")), queECF
								.getBigDecimal("CODCIDEMP"), queECF
								.getBigDecimal("CODCIDEMP"), "S",
								registroISSVO.asString("RETIDO")));

				registroISSVO.setProperty("DTFILT",
						queECF.getTimestamp("DTMOV"));

				registroISSVO.setProperty("VLRCTB",
						queECF.getBigDecimal("VLRCONTAB"));
				// The partner code is filled with the company code.
				registroISSVO.setProperty("CODPARC",
						queECF.getBigDecimal("CODEMP"));
				registroISSVO.setProperty("VLRREDBASEISS", BigDecimal.ZERO);
				registroISSVO.setProperty("CODCFPS", BigDecimal.ZERO);
				registroISSVO.setProperty("CODTRIBISS", BigDecimal.ZERO);
				registroISSVO.setProperty("ISENTASISS", BigDecimal.ZERO);
				registroISSVO.setProperty("NAOTRIBISS", BigDecimal.ZERO);
				registroISSVO.setProperty("CODMODDOCISS", BigDecimal.valueOf(2));

				queTGFLISBeforePost(registroISSVO, intEmpOrigem, intEmpDestino);
				entityFacade.createEntity("RegistroIss",
						(EntityVO) registroISSVO);
				intCont++;
			}

			return intCont;
		} finally {
				releaseResources(queECFSql, queECF);
		}
	}

	@SuppressWarnings("unused")
	private void queTGFLISBeforePost(DynamicVO queTGFLISSql, BigDecimal intEmpOrigem, BigDecimal intEmpDestino){
		if ("".equals(StringUtils.getNullAsEmpty(queTGFLISSql
				.asString("SERIENOTA")))) {
			queTGFLISSql.setProperty("SERIENOTA", " ");
		}
		
		queTGFLISSql.setProperty("VLRMAT", BigDecimal.ZERO);
		queTGFLISSql.setProperty("VLRMATTERC", BigDecimal.ZERO);
		queTGFLISSql.setProperty("VLRSUB", BigDecimal.ZERO);
		queTGFLISSql.setProperty("DIGITADO", "N");
		// A nonzero destination replaces the row's CODEMP, so records of the origin company are
		// filed under the destination; valida ensures this argument is non-null.
		if (intEmpDestino.compareTo(BigDecimal.ZERO) != 0) {
			queTGFLISSql.setProperty("CODEMP", intEmpDestino);
		}
		queTGFLISSql.setProperty("CODEMPORIG", intEmpOrigem);

		// Realiza o arredondamento somente nos casos necessarios
		arredondaSeNecessario(queTGFLISSql, "VLRISS", 2);
		arredondaSeNecessario(queTGFLISSql, "ALIQISS", 4);
		arredondaSeNecessario(queTGFLISSql, "BASEISS", 2);
		arredondaSeNecessario(queTGFLISSql, "VLRREDBASEISS", 2);
		arredondaSeNecessario(queTGFLISSql, "VLRCTB", 2);
	}

	/**
	 * Rounds only when the value changes or its scale exceeds the limit: 1.234 becomes 1.23, 1.230
	 * becomes 1.23 by scale, 1.2 stays as is, and null is left alone.
	 */
	private void arredondaSeNecessario(DynamicVO lisVO, String campo, int casasDecimais) {
		if (lisVO.getProperty(campo) != null
				&& (lisVO
						.asBigDecimal(campo)
						.compareTo(
								BigDecimalUtil.getRounded(lisVO.asBigDecimal(campo),
										casasDecimais)) != 0 || lisVO
						.asBigDecimal(campo).scale() > casasDecimais)) {
			lisVO.setProperty(campo, BigDecimalUtil.getRounded(lisVO.asBigDecimal(campo),
					casasDecimais));
		}
	}

	/**
	 * For entries, returns the first non-null of DTENTSAI, DTFATUR, DTMOV and DTNEG; for any other
	 * direction, DTNEG.
	 */
	private Timestamp buscarDataMovimento(ResultSet queNota, String entsai)
			throws SQLException {
		if ("E".equals(entsai)) {
			if (queNota.getTimestamp("DTENTSAI") == null) {
				if (queNota.getTimestamp("DTFATUR") == null) {
					if (queNota.getTimestamp("DTMOV") == null) {
						return queNota.getTimestamp("DTNEG");
					} else {
						return queNota.getTimestamp("DTMOV");
					}
				} else {
					return queNota.getTimestamp("DTFATUR");
				}
			} else {
				return queNota.getTimestamp("DTENTSAI");
			}
		} else {
			return queNota.getTimestamp("DTNEG");
		}
	}
	
	// Interrompe a geração se houver notas de serviço com autorização pendente
	private void validar_Notas(LivUGerSBean parameter, String strEntrada, String strSaida) throws Exception{
		ResultSet rs_nota = abrirNotas(parameter, strEntrada, strSaida, true);
		try{
			if (rs_nota.next()){
				throw new Exception("Geração interrompida porque existem notas nesse período com situação \"ENVIADA\", \"AGUARDANDO AUTORIZAÇÃO\" ou \"PENDENTE DE RETORNO\".");
			}
		}finally{
			// Releases queNotaSql so abrirNotas can execute it again with the other filter.
			PersistenceHelper.closeReleaseResources(rs_nota, queNotaSql);
		}
	}
	
	/**
	 * Each call first restores the saved SQL, then enables one of the two status markers and, in
	 * separate mode, the separate-write part before binding parameters.
	 */
	private ResultSet abrirNotas(LivUGerSBean parameter, String strEntrada,
			String strSaida, boolean validarNFSE) throws Exception {

		// Restaura o SQL original antes de aplicar os filtros
		StringBuffer strBuf = queNotaSql.getSqlBuf();
		strBuf.delete(0, strBuf.toString().length());
		strBuf.append(originalQueNota);

		if (validarNFSE) {
			queNotaSql.removeSQLComment("$VALIDA_STATUSNFSE$");
		} else {
			queNotaSql.removeSQLComment("$NOT_VALIDA_STATUSNFSE$");
		}

		if (booGravarSeparado) {
			queNotaSql.removeSQLComment("GRAVAR SEPARADO");
		}
		queNotaSql.setNamedParameter("CODEMP", parameter.getPesEmpOrigem());
		queNotaSql.setNamedParameter("DATINI", parameter.getDataInicio());
		queNotaSql.setNamedParameter("DATFIM", parameter.getDataFim());
		queNotaSql.setNamedParameter("ENTRADA", strEntrada);
		queNotaSql.setNamedParameter("SAIDA", strSaida);
		// CODIMP is bound to the fixed value 4 for every call.
		queNotaSql.setNamedParameter("CODIMP", BigDecimalUtil.valueOf(4));
		queNotaSql.setNamedParameter("NUNOTA", parameter.getEdiNuNota());
		return new ResultSetDecorator( queNotaSql.executeQuery() );
	}
	
	/**
	 * Main query form, with the status filter that opposes the validation one.
	 */
	private ResultSet abrirNotas(LivUGerSBean parameter, String strEntrada,
			String strSaida) throws Exception {
		return abrirNotas(parameter, strEntrada, strSaida, false);
	}

	/**
	 * Integer.parseInt throws NumberFormatException on non-digit text; its only caller handles
	 * that by zeroing the rate.
	 */
	private int StrToInt(String string) {
		return Integer.parseInt(string);
	}
		
	/**
	 * Checks companies (null or negative rejected, 0 allowed), certification rules, loads the
	 * origin company and write mode, then checks both dates; every generator calls it first.
	 */
	private void valida(LivUGerSBean params) throws Exception {
		BasDTSIService dmTSIDAO = new BasDTSIService(jdbc, entityFacade);
		
		if ((params.getPesEmpOrigem() == null) || params.getPesEmpOrigem().compareTo(BigDecimal.ZERO) < 0) {
			throw new Exception("A Empresa origem não foi informada.");
		}
		if ((params.getPesEmpDestino() == null) || params.getPesEmpDestino().compareTo(BigDecimal.ZERO) < 0) {
			throw new Exception("A Empresa destino não foi informada.");
		}
				
		// The origin is checked only when both user and origin are nonzero and the destination
		// only when nonzero; if neither check fails, an origin of 0 with a blank permitted-company
		// list throws.
		if ((params.getCodUsuario().intValue() != 0 && params.getPesEmpOrigem().intValue() != 0)
			&& !dmTSIDAO.regraCertifPermiteEmpresa(params.getPesEmpOrigem())) {
			throw new Exception(String.format(
					"De acordo com as regras definidas pela Central de Certificação, \n usuário não tem permissão para visualizar/gerar dados da Empresa: %s.",
					params.getPesEmpOrigem().toString()));
		} else if (params.getPesEmpDestino().intValue() != 0
			&& !dmTSIDAO.regraCertifPermiteEmpresa(params.getPesEmpDestino())){
			throw new Exception(String.format(
					"De acordo com as regras definidas pela Central de Certificação, \n usuário não tem permissão para visualizar/gerar dados da Empresa: %s.",
					params.getPesEmpDestino()));
		} else {
			String strEmp = dmTSIDAO.existeRegraCertifPorEmpresa(params.getCodUsuario());
			if ((params.getPesEmpOrigem().intValue() == 0) && (org.apache.commons.lang.StringUtils.isBlank(strEmp))) {
					throw new Exception(String.format(
							"De acordo com as regras definidas pela Central de Certificação, \n usuário possui permissão para visualizar ou gerar dados apenas \n da(s) Empresa(s): {0}.",
							strEmp));
			}
		}
		
				

		if (empresaVO == null) {
			empresaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					params.getPesEmpOrigem());
		}

		// Refreshed on every call from the cached company, so the write mode follows the first
		// origin company this instance loaded.
		booGravarSeparado = "S".equals(empresaVO.asString("LIVRO1PARA1TGFITE"));

		Timestamp dataInicio = params.getDataInicio();
		if (dataInicio == null)
			throw new Exception("A data inicial deve ser informada !");

		Timestamp dataFim = params.getDataFim();

		if (dataFim == null)
			throw new Exception("A data final deve ser informada !");

		// Equal start and end times pass; only an end before the start is rejected.
		if ((dataFim.getTime() < dataInicio.getTime()))
			throw new Exception(
					"A data inicial tem que ser anterior à data final.");
	}


	/**
	 * A nonzero execution city wins; otherwise entry with retention gives the company city, entry
	 * without gives the partner city, exit with retention gives the partner city and exit without
	 * gives the company city.
	 */
	private BigDecimal getCidadeServico(BigDecimal codCidExecServ,
			BigDecimal codCidEmp, BigDecimal codCidPar, String entSai,
			String retido) {
		if (codCidExecServ.compareTo(BigDecimal.ZERO) != 0){
			return codCidExecServ;
		} 
		if ("E".equals(entSai)) {
			if ("S".equals(retido)) {
				return codCidEmp;
			} else {
				return codCidPar;
			}
		} else {
			if ("S".equals(retido)) {
				return codCidPar;
			} else {
				return codCidEmp;
			}
		}
	}

	/**
	 * Cache entry for leUF; the defaults of zero and empty acronym are what a failed lookup leaves
	 * in the local variable.
	 */
	private class DadosUF {
		BigDecimal codPais = BigDecimal.ZERO;
		String UF = "";
	}
	
	/**
	 * Sets ufEmp from the company UF code and ufPar from the partner UF code, caching both; a
	 * partner in another country gets "EX", e.g. countries 1 and 2 give "EX", while an empty
	 * partner acronym keeps the previous ufPar.
	 */
	private void leUF(BigDecimal codUFEmp, BigDecimal codUFPar) throws Exception {
		DynamicVO queUfEmpVO = null;
		BigDecimal codPaisEmp = null;
        DadosUF uf = null;
		if (uFs.containsKey(codUFEmp)) {
			uf = uFs.get(codUFEmp);
			codPaisEmp = uf.codPais;
			this.ufEmp = uf.UF;			
		} else {
			queUfEmpVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa",codUFEmp);
			uf = new DadosUF();
			if(queUfEmpVO != null){
				codPaisEmp = queUfEmpVO.asBigDecimal("CODPAIS");
				this.ufEmp = queUfEmpVO.asString("UF");
				uf.codPais = codPaisEmp;
				uf.UF = this.ufEmp;
				uFs.put(codUFEmp, uf);				
			}
		}

		// Parceiro
		DynamicVO queUfParcVO = null;
		// When both codes are equal, the branch below copies the company's entry, so ufPar equals
		// ufEmp, or becomes empty if the company lookup found nothing.
		if (codUFPar.compareTo(codUFEmp) != 0) {
			if (uFs.containsKey(codUFPar)) {
				uf = uFs.get(codUFPar);				
			} else {
				queUfParcVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa",codUFPar);
				uf = new DadosUF();
				if(queUfParcVO != null){
					uf.codPais = queUfParcVO.asBigDecimal("CODPAIS");
					uf.UF = queUfParcVO.asString("UF");
					uFs.put(codUFPar, uf);				
				}
			}
			if (codPaisEmp.compareTo(uf.codPais) != 0) {
				this.ufPar = "EX";
			} else {
				if (!"".equals(uf.UF)) {
					this.ufPar = uf.UF;
				}
			}
		} else {
			this.ufPar = uf.UF;
		}
	}
	
	private DynamicVO createDynamicVO(String tableName) throws Exception{
	    return (DynamicVO) entityFacade
	            .getDefaultValueObjectInstance(tableName);
	}
	
	
	/**
	 * Returns a wrapper telling the caller what to do: an existing record typed by hand is flagged
	 * to be skipped, any other existing record is reused for update (so fields not set keep their
	 * old values), and otherwise a new value object is made with the key set.
	 */
	private DynamicVOWrapper incluiNota(BigDecimal nunNota, BigDecimal intSeq,
			String origem) throws Exception {
		DynamicVO registroVO = null;
		PersistentLocalEntity persistentEntity = getPersistenceTGFLIS(nunNota, intSeq, origem);
		if(persistentEntity != null){
			registroVO = (DynamicVO) persistentEntity.getValueObject();
			if ("S".equals(registroVO.asString("DIGITADO"))) {
			    return new DynamicVOWrapper(registroVO, false);
			}
			return new DynamicVOWrapper(registroVO, persistentEntity,true);
		}
        registroVO = createDynamicVO("RegistroIss");
        registroVO.setProperty("NUNOTA", nunNota);
        registroVO.setProperty("SEQUENCIA", intSeq);
        registroVO.setProperty("ORIGEM", origem);
        return new DynamicVOWrapper(registroVO,true);
	}
	
	/**
	 * incluiNota tells the generators whether to fill and save the record; willBeUpdated picks an
	 * entity update over a create, and only the three-argument constructor sets it.
	 */
	private class DynamicVOWrapper{
		private final boolean incluiNota;
		private final DynamicVO dynamicVO;
		private final boolean willBeUpdated;
		private PersistentLocalEntity persistentEntity;
		public DynamicVOWrapper(DynamicVO dynamicVO, boolean incluiNota) {
			this.dynamicVO = dynamicVO;
			this.willBeUpdated = false;
			this.incluiNota = incluiNota;
		}
		public DynamicVOWrapper(DynamicVO dynamicVO, PersistentLocalEntity persistentEntity, boolean incluiNota ) {
			this.dynamicVO = dynamicVO;
			this.willBeUpdated = true;
			this.persistentEntity = persistentEntity;
			this.incluiNota = incluiNota;
		}
		public DynamicVO getDynamicVO() {
			return dynamicVO;
		}
		
		public boolean needsToInsert() {
			return !willBeUpdated;
		}
		public PersistentLocalEntity getPersistentEntity() {
			return persistentEntity;
		}
	}
	
	/**
	 * Releases the statement before closing its result set; every generator calls this in a
	 * finally block.
	 */
	private void releaseResources(NativeSqlDecorator sql, ResultSet rset)
			throws SQLException {
		PersistenceHelper.releaseResources(sql);
		PersistenceHelper.closeResultSet(rset);
	}
	
	/**
	 * Observation texts; the cancelled prefix ends with a space so the appended cancel reason is
	 * separated from it.
	 */
	private static final String NOTA_CANCELADA = "NF CANCELADA ";
	private static final String NOTA_SEM_SERVIÇO = "NF SEM SERVIÇO";
	
	/**
	 * SQL resource names, loaded relative to LoaderLivUGerSSql by inicialiaQuerys.
	 */
	private static final String QUE_NOTA_SQL = "queNota.sql";
	private static final String QUE_ECF_SQL = "queECF.sql";
	private static final String QUE_FIN_SQL = "queFin.sql";
	private static final String QUE_CANC_SQL = "queCanc.sql";
	private static final String QUE_SEM_ISS_SQL = "queSemISS.sql";
	private static final String QUE_SERVICOS_SQL = "queServicos.sql";
	private static final String QUE_NOTAS_ANTIGAS_SQL = "queNotasAntigas.sql";
	
	/**
	 * Statement run once by each gerarCanceladas call, and released right after it executes.
	 */
	private static final String UPD_CANC_SQL = "updCanc.sql";
}
