/*
 * Drives the EFD-Reinf steps for one company, reference date and environment, taken from a JSON
 * request body. Generation calls a stored procedure that yields a new sequence and then refreshes
 * a header record with that sequence and per-status event counts. Sending copies each pending
 * event row into the EvtFilaReinf queue entity and marks the source row as sent. Closing and
 * reopening create one R2099 or R2098 row and queue it the same way, and integrity checking calls
 * a second procedure. Each public operation opens its own JDBC session, runs guard queries that
 * throw user-facing messages, and reads the request and company data that only the two-argument
 * constructor loads.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livrefd.reinf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgelivrosfiscais.model.business.livrefd.reinf.sql.LoaderEfdReinfFileSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ReinfUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import javax.ejb.FinderException;

/**
 * The guard queries bind the request's company, reference date and environment, and the status
 * checks also bind the current sequence. The string constants are the codes written to and
 * compared against columns such as STATUSREG, ACAO and CONTROLE.
 */
@SuppressWarnings({ "unused" })
public class EfdReinfService {
	// Source of JDBC wrappers and of entity lookup, creation, update and removal for every step.
	private EntityFacade entityFacade;

	// Filled only by the two-argument constructor. Every public operation dereferences it, so an
	// instance built with the one-argument constructor cannot run them.
	private DadosGeracaoRequest request;

	// Normalized version string, copied into VERPROC of every queue row created by enviarEvento.
	private String paramVersaoSistema;

	// Company record with key request.codEmp. Its CGC value gives the inscription number on the
	// closing and reopening rows.
	private DynamicVO empresaVO;
	// Financial preferences of the company. They supply the reference date checked by
	// validarIntegridade, the EMPADMPUBDIR flag and the RESPENTREINF partner key.
	private DynamicVO empresaFinanceiroVO;

	// Passed as the fifth argument of SNK_PROCESSA_DADOS_REINF.
	private static final String TIPO_DADOS_DEFAULT = "T";
	// Sixth procedure argument. In existeRegistroPeloStatus this value also tells the query to
	// drop its FECHAMENTO and REABERTURA commented sections.
	private static final String EVENTO_DEFAULT = "TODOS";

	// ACAO values on queue rows. Movement rows switch to alteration when they carry a previous
	// receipt number.
	private static final String ACAO_INCLUSAO = "I";
	private static final String ACAO_ALTERACAO = "A";

	// STATUSREG values. Rows are queued only while pending, and enviarEvento moves them to sent.
	private static final String STATUS_PENDENTE = "P";
	private static final String STATUS_ENVIADO = "E";
	private static final String STATUS_AGUARDANDO_CORRECAO = "A";

	// Group codes passed to enviarEvento. They choose which fields of the source row are copied to
	// the queue row.
	private static final String GRUPO_CADASTRO = "C";
	private static final String GRUPO_MOVIMENTO = "M";
	private static final String GRUPO_FECHAMENTO = "F";
	private static final String GRUPO_REABERTURA = "R";

	// INDRETIF values for movement events: 1 for a first submission, 2 when NRORECIBOANT is
	// filled.
	private static final BigDecimal ARQUIVO_ORIGINAL = BigDecimal.ONE;
	private static final BigDecimal ARQUIVO_RETIFICADOR = BigDecimal.valueOf(2);

	// CONTROLE values. Generation resets the header to the first one, and envio refuses to run
	// while the request carries the second.
	private static final String CONTROLE_INTEGRO = "I";
	private static final String CONTROLE_ALTERADO = "A";

	// Sets only the facade and leaves request and the company data null.
	public EfdReinfService(EntityFacade entityFacade) throws Exception {
		this.entityFacade = entityFacade;
	}

	public EfdReinfService(EntityFacade entityFacade, ServiceContext ctx) throws Exception {
		this.entityFacade = entityFacade;

		// Gson fills the DadosGeracaoRequest fields whose names match the JSON keys. Absent keys
		// leave fields null.
		request = new Gson().fromJson(ctx.getJsonRequestBody(), DadosGeracaoRequest.class);

		// Any failure here, including a missing company row or a missing financial sub-record, is
		// replaced by one message that names the requested code. The original exception is not
		// attached.
		try {
			empresaVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("Empresa", request.codEmp);
			empresaFinanceiroVO = empresaVO.asDymamicVO("EmpresaFinanceiro");
		} catch (Exception e) {
			throw new Exception("Não existe cadastro nas preferências da empresa para o código informado: "
					+ request.codEmp + ". Verifique!");
		}

		// Falls back to "1.0" when the parameter is empty, then passes the value through
		// ComercialNFEUtils.modificaStrVersao before it is stored for the queue rows.
		paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
		if (StringUtils.isEmpty(paramVersaoSistema)) {
			paramVersaoSistema = "1.0";
		}
		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
	}

	// Runs the generation procedure and saves the sequence it returns on the header record. The
	// validations run only when sequenciaAtual is positive. A null sequence counts as zero through
	// getValueOrZero, so a request with no sequence yet (null or 0) skips the sent-record and
	// closed-reference checks entirely.
	public void gerarEventos(final JapeSession.SessionHandle hnd) throws Exception {
		JdbcWrapper jdbc = null;
		CallableStatement cstmt = null;

		try {
			jdbc = this.entityFacade.getJdbcWrapper();
			jdbc.openSession();

			if (BigDecimalUtil.getValueOrZero(request.sequenciaAtual).compareTo(BigDecimal.ZERO) > 0) {
				executarValidacoesParaGeracao(jdbc);
			}

			// Parameters 1 to 8 are inputs, with 7 and 8 always null. Parameter 9 returns the
			// sequence the procedure generated.
			cstmt = jdbc.getConnection().prepareCall("{call SNK_PROCESSA_DADOS_REINF(?,?,?,?,?,?,?,?,?)}");

			cstmt.setBigDecimal(1, this.request.codEmp);
			cstmt.setTimestamp(2, TimeUtils.buildTimestamp(this.request.dtReferencia));
			cstmt.setString(3, this.request.tipoAmbiente);
			cstmt.setBigDecimal(4, this.request.sequenciaAtual);
			cstmt.setString(5, TIPO_DADOS_DEFAULT);
			cstmt.setString(6, EVENTO_DEFAULT);
			cstmt.setString(7, null);
			cstmt.setString(8, null);
			// The value is read back below with getBigDecimal.
			cstmt.registerOutParameter(9, Types.INTEGER);

			cstmt.execute();
			final BigDecimal sequenciaGerada = cstmt.getBigDecimal(9);

			// A null output means the procedure produced no usable sequence. The header is left
			// untouched in that case.
			if (sequenciaGerada == null) {
				throw new Exception(
						"Não foi possível Gerar os Eventos. O sistema gerou uma sequência inválida.");
			}

			// The header update runs in its own transaction through the session handle, separate
			// from the JDBC session used for the procedure. The captured final sequenciaGerada is
			// what the anonymous block writes.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					atualizarDadosCabecalho(sequenciaGerada);
				}
			});
		} finally {
			// The statement is closed before the session, and both are closed even when validation
			// or the procedure throws.
			if (null != cstmt) {
				cstmt.close();
			}

			JdbcWrapper.closeSession(jdbc);
		}
	}

	// Validates, then queues the registration events R1000 and R1070 before the movement events
	// R2010, R2020, R2050 and R2060, in that fixed order. Each enviarEvento call picks up only
	// rows of its entity still pending for the current sequence, so events with no pending rows
	// add nothing to the queue.
	public void enviarEventos() throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = this.entityFacade.getJdbcWrapper();
			jdbc.openSession();

			executarValidacoesParaEnvio(jdbc);

			enviarEvento("R1000", "INFORMAÇÕES DO CONTRIBUINTE", "InformacaoContribuinte", GRUPO_CADASTRO);
			enviarEvento("R1070", "TABELA DE PROCESSOS ADMINISTRATIVOS/JUDICIAIS", "ProcessoAdmJudicialReinf", GRUPO_CADASTRO);

			enviarEvento("R2010", "RETENÇÃO CONTRIBUIÇÃO PREVIDENCIÁRIA - SERVIÇOS TOMADOS", "RetContribServicoTomado",
					GRUPO_MOVIMENTO);
			enviarEvento("R2020", "RETENÇÃO CONTRIBUIÇÃO PREVIDENCIÁRIA - SERVIÇOS PRESTADOS", "RetContribServicoPrestado",
					GRUPO_MOVIMENTO);
			enviarEvento("R2050", "COMERCIALIZAÇÃO DA PRODUÇÃO POR PRODUTOR RURAL PJ/AGROINDÚSTRIA",
					"ComProducaoProdutorRural", GRUPO_MOVIMENTO);
			enviarEvento("R2060", "CONTRIBUIÇÃO PREVIDENCIÁRIA SOBRE A RECEITA BRUTA - CPRB", "ContribPrevReceitaBruta",
					GRUPO_MOVIMENTO);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// The order matters. Validation runs against existing data before any removal. Then all R2099
	// rows for this sequence are deleted so only one new closing row exists, and the new row is
	// created as pending so the final enviarEvento finds and queues it.
	public void fecharReferencia() throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = this.entityFacade.getJdbcWrapper();
			jdbc.openSession();

			executarValidacoesParaFechamento(jdbc);

			removerEventoPendenteOuComErro("R2099");
			gerarEventoFechamento(jdbc);

			enviarEvento("R2099", "FECHAMENTO DOS EVENTOS PERIÓDICOS", "FechamentoEventoPeriodico", GRUPO_FECHAMENTO);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// Mirrors fecharReferencia for R2098: validate, delete earlier reopening rows of the sequence,
	// create a pending one, then queue it.
	public void reabrirReferencia() throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = this.entityFacade.getJdbcWrapper();
			jdbc.openSession();

			executarValidacoesParaReabertura(jdbc);

			removerEventoPendenteOuComErro("R2098");
			gerarEventoReabertura();

			enviarEvento("R2098", "REABERTURA DOS EVENTOS PERIÓDICOS", "ReaberturaEventoPeriodico", GRUPO_REABERTURA);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// Allowed only when the request's reference date equals the date stored in the
	// financial-preferences column for the request's environment. compareOnlyDates compares dates
	// without their time part, so a stored value with a time on the same day still matches. A
	// missing preference record or an empty column is rejected the same way as a different date.
	public void validarIntegridade(JapeSession.SessionHandle hnd) throws Exception {
		JdbcWrapper jdbc = null;
		CallableStatement cstmt = null;

		try {
			jdbc = this.entityFacade.getJdbcWrapper();
			jdbc.openSession();

			executarValidacoesParaValidarIntegridade(jdbc);

			// Prepared before the checks that follow. The finally block closes it whether or not a
			// check throws.
			cstmt = jdbc.getConnection().prepareCall("{call SNK_VALID_ALTER_REINF(?, ?, ?, ?)}");

			String nomeColuna = ReinfUtils.getNomeColunaReferenciaPeloAmbiente(request.tipoAmbiente);
			if (empresaFinanceiroVO == null || empresaFinanceiroVO.asTimestamp(nomeColuna) == null
					|| TimeUtils.compareOnlyDates(TimeUtils.buildTimestamp(request.dtReferencia),
							empresaFinanceiroVO.asTimestamp(nomeColuna)) != 0) {
				throw new Exception(
						"A \"Data da Referência\" não é a mesma informada no campo \"Referência Atual Reinf\" nas preferência da Empresa. Não é possível validar a integridade dos eventos. Verifique!");
			}

			if (existeRegistroPeloStatus(jdbc, STATUS_ENVIADO, EVENTO_DEFAULT)) {
				throw new Exception(
						"Não é possível Validar a integridade dos eventos, pois existem registros com status \"Enviado\" para a sequência atual. Aguarde o retorno da Receita.");
			}

			// The procedure takes the four request values as inputs and returns nothing read here.
			cstmt.setBigDecimal(1, request.codEmp);
			cstmt.setTimestamp(2, TimeUtils.buildTimestamp(request.dtReferencia));
			cstmt.setString(3, request.tipoAmbiente);
			cstmt.setBigDecimal(4, request.sequenciaAtual);

			cstmt.execute();
		} finally {
			if (null != cstmt) {
				cstmt.close();
			}

			JdbcWrapper.closeSession(jdbc);
		}
	}

	// Generation is refused while any record of the sequence is still sent. It is also refused
	// when the reference is closed, unless a reopening also exists, so closed-then-reopened
	// passes.
	private void executarValidacoesParaGeracao(final JdbcWrapper jdbc) throws Exception {
		if (existeRegistroPeloStatus(jdbc, STATUS_ENVIADO, EVENTO_DEFAULT)) {
			throw new Exception(
					"Não é possível Gerar Eventos, pois existem registros com status \"Enviado\" para a sequência atual. Aguarde o retorno da Receita.");
		} else if (isReferenciaFechada(jdbc) && !isReferenciaReaberta(jdbc)) {
			throw new Exception(
					"Não é possível Gerar Eventos, pois a referência está fechada. Reabra a referência e tente novamente.");
		}
	}

	// The checks run in this order and the first match throws. request.status must not be null
	// because intValue is called on it. The last check needs at least one pending record, so with
	// nothing pending the send is rejected rather than doing nothing.
	private void executarValidacoesParaEnvio(final JdbcWrapper jdbc) throws Exception {
		if (request.status.intValue() == 10) {
			throw new Exception(
					"Não é possível Enviar Eventos, pois existem alterações em eventos gerados. É necessário Gerar Eventos novamente.");
		} else if (CONTROLE_ALTERADO.equals(request.controle)) {
			throw new Exception(
					"Não é possível Enviar Eventos, pois existem registros que foram alterados. É necessário Gerar Eventos novamente.");
		} else if (existeRegistroPeloStatus(jdbc, STATUS_ENVIADO, EVENTO_DEFAULT)) {
			throw new Exception(
					"Não é possível Enviar Eventos, pois existem registros com status \"Enviado\" para a sequência atual. Aguarde o retorno da Receita.");
		} else if (existeRegistroPeloStatus(jdbc, STATUS_AGUARDANDO_CORRECAO, EVENTO_DEFAULT)) {
			throw new Exception(
					"Não é possível Enviar Eventos, pois existem registros com status \"Aguardando Correção\" para a sequência atual. É necessário Gerar Eventos novamente.");
		} else if (!existeRegistroPeloStatus(jdbc, STATUS_PENDENTE, EVENTO_DEFAULT)) {
			throw new Exception(
					"Não é possível Enviar Eventos, pois não existem registros com status \"Pendente\" para a sequência atual.");
		}
	}

	// Closing needs all of the following: R2099 enabled for the company, at least one R1000
	// generated in the reference, a request status other than 10, the reference neither
	// closed-and-sent nor already closed, and no R2099-scoped record still pending, sent or
	// awaiting correction.
	private void executarValidacoesParaFechamento(final JdbcWrapper jdbc) throws Exception {
		if (!isEventoMarcado(jdbc, "R2099")) {
			throw new Exception(
					"Não é possível Fechar Referência, pois o evento \"R2099\" não está configurado nas preferências da empresa. Verifique na aba \"EFD - Escrituração Fiscal Digital\" em \"Eventos Periódicos\".");
		} else if (!gerouRegistroNaReferencia(jdbc, "R1000")) {
			throw new Exception(
					"Não é possível Fechar Referência, pois não foi gerado nenhum evento de cadastro para esta referência.");
		} else if (request.status.intValue() == 10) {
			throw new Exception(
					"Não é possível Fechar Referência, pois existem alterações em eventos gerados. É necessário Gerar Eventos novamente.");
		} else if (isReferenciaFechadaEnviada(jdbc)) {
			throw new Exception(
					"Não é possível Fechar Referência, pois a mesma já está com status \"Enviado\". Aguarde o retorno da Receita.");
		} else if (isReferenciaFechada(jdbc)) {
			throw new Exception("Não é possível Fechar Referência, pois a mesma já está fechada.");
		} else {
			Collection<String> statusReg = new ArrayList<String>();
			statusReg.add(STATUS_PENDENTE);
			statusReg.add(STATUS_ENVIADO);
			statusReg.add(STATUS_AGUARDANDO_CORRECAO);

			if (existeRegistroPeloStatus(jdbc, statusReg, "R2099")) {
				throw new Exception(
						"Não é possível Fechar Referência, pois nem todos os registros da sequência atual estão com status \"Finalizado\".");
			}
		}
	}

	// Reopening needs all of the following: R2098 enabled, the reference not already reopened and
	// not reopened-and-sent, an existing closing, and no R2099-scoped record still pending, sent
	// or awaiting correction.
	private void executarValidacoesParaReabertura(final JdbcWrapper jdbc) throws Exception {
		if (!isEventoMarcado(jdbc, "R2098")) {
			throw new Exception(
					"Não é possível Reabrir Referência, pois o evento \"R2098\" não está configurado nas preferências da empresa. Verifique na aba \"EFD - Escrituração Fiscal Digital\" em \"Eventos Periódicos\".");
		} else if (isReferenciaReaberta(jdbc)) {
			throw new Exception("Não é possível Reabrir Referência, pois a mesma já está aberta.");
		} else if (isReferenciaReabertaEnviada(jdbc)) {
			throw new Exception(
					"Não é possível Rebrir Referência, pois a mesma já está com status \"Enviado\". Aguarde o retorno da Receita.");
		} else if (!isReferenciaFechada(jdbc)) {
			throw new Exception(
					"Não é possível Reabrir Referência, pois não houve fechamento da mesma ou ele ainda não foi finalizado na sequência atual.");
		} else {
			Collection<String> statusReg = new ArrayList<String>();
			statusReg.add(STATUS_PENDENTE);
			statusReg.add(STATUS_ENVIADO);
			statusReg.add(STATUS_AGUARDANDO_CORRECAO);

			if (existeRegistroPeloStatus(jdbc, statusReg, "R2099")) {
				throw new Exception(
						"Não é possível Reabrir Referência, pois nem todos os registros da sequência atual estão com status \"Finalizado\".");
			}
		}
	}

	// Integrity validation is refused while anything is sent, or when the reference has no R1000
	// record.
	private void executarValidacoesParaValidarIntegridade(JdbcWrapper jdbc) throws Exception {
		if (existeRegistroPeloStatus(jdbc, STATUS_ENVIADO, EVENTO_DEFAULT)) {
			throw new Exception(
					"Não é possível Validar Integridade, pois existem registros com status \"Enviado\" para a sequência atual. Aguarde o retorno da Receita.");
		} else if (!gerouRegistroNaReferencia(jdbc, "R1000")) {
			throw new Exception(
					"Não é possível Validar Integridade, pois não foi gerado nenhum evento de cadastro para esta referência.");
		}
	}

	// Single-status form that wraps the value in a one-element collection.
	private boolean existeRegistroPeloStatus(JdbcWrapper jdbc, String statusReg, String evento) throws Exception {
		Collection<String> statusCol = new ArrayList<String>();
		statusCol.add(statusReg);

		return existeRegistroPeloStatus(jdbc, statusCol, evento);
	}

	private boolean existeRegistroPeloStatus(JdbcWrapper jdbc, Collection<String> statusReg, String evento) throws Exception {
		boolean existeRegistro = false;

		NativeSql sqlValidaGeracaoEnvio = null;
		ResultSet rsetValidaGeracaoEnvio = null;

		try {
			sqlValidaGeracaoEnvio = new NativeSql(jdbc);
			sqlValidaGeracaoEnvio.loadSql(LoaderEfdReinfFileSql.class, "queValidaGeracaoEnvio.sql");
			sqlValidaGeracaoEnvio.setNamedParameter("CODEMP", request.codEmp);
			sqlValidaGeracaoEnvio.setNamedParameter("DTREF", TimeUtils.buildTimestamp(request.dtReferencia));
			sqlValidaGeracaoEnvio.setNamedParameter("TPAMB", request.tipoAmbiente);
			sqlValidaGeracaoEnvio.setNamedParameter("SEQUENCIAATUAL", request.sequenciaAtual);

			StringUtils.replaceString("$STATUS$",
					" AND " + SQLUtils.buildINClauseByValues("STATUSREG", statusReg, 1000, true),
					sqlValidaGeracaoEnvio.getSqlBuf(), true);

			if (EVENTO_DEFAULT.equals(evento)) {
				sqlValidaGeracaoEnvio.removeSQLComment("FECHAMENTO");
				sqlValidaGeracaoEnvio.removeSQLComment("REABERTURA");
			}

			sqlValidaGeracaoEnvio.setNamedParameter("STATUSREG", statusReg);

			// Only the existence of a first row matters, so the row's contents are never read.
			rsetValidaGeracaoEnvio = sqlValidaGeracaoEnvio.executeQuery();
			existeRegistro = rsetValidaGeracaoEnvio.next();
		} finally {
			NativeSql.releaseResources(sqlValidaGeracaoEnvio);
			JdbcUtils.closeResultSet(rsetValidaGeracaoEnvio);
		}

		return existeRegistro;
	}

	// True when queValidaReferenciaFechada returns any row for the company, date, environment and
	// sequence. The next three checks follow the same pattern with their own query files.
	private boolean isReferenciaFechada(JdbcWrapper jdbc) throws Exception {
		boolean isReferenciaFechada = false;

		NativeSql sqlValidaReferenciaFechada = null;
		ResultSet rsetValidaReferenciaFechada = null;

		try {
			sqlValidaReferenciaFechada = new NativeSql(jdbc);
			sqlValidaReferenciaFechada.loadSql(LoaderEfdReinfFileSql.class, "queValidaReferenciaFechada.sql");
			sqlValidaReferenciaFechada.setNamedParameter("CODEMP", request.codEmp);
			sqlValidaReferenciaFechada.setNamedParameter("DTREF", TimeUtils.buildTimestamp(request.dtReferencia));
			sqlValidaReferenciaFechada.setNamedParameter("TPAMB", request.tipoAmbiente);
			sqlValidaReferenciaFechada.setNamedParameter("SEQUENCIAATUAL", request.sequenciaAtual);

			rsetValidaReferenciaFechada = sqlValidaReferenciaFechada.executeQuery();
			isReferenciaFechada = rsetValidaReferenciaFechada.next();
		} finally {
			NativeSql.releaseResources(sqlValidaReferenciaFechada);
			JdbcUtils.closeResultSet(rsetValidaReferenciaFechada);
		}

		return isReferenciaFechada;
	}

	// True when the closing for this sequence is found in the sent state by its query.
	private boolean isReferenciaFechadaEnviada(JdbcWrapper jdbc) throws Exception {
		boolean isReferenciaFechadaEnviada = false;

		NativeSql sqlValidaReferenciaFechadaEnviada = null;
		ResultSet rsetValidaReferenciaFechadaEnviada = null;

		try {
			sqlValidaReferenciaFechadaEnviada = new NativeSql(jdbc);
			sqlValidaReferenciaFechadaEnviada.loadSql(LoaderEfdReinfFileSql.class,
					"queValidaReferenciaFechadaEnviada.sql");
			sqlValidaReferenciaFechadaEnviada.setNamedParameter("CODEMP", request.codEmp);
			sqlValidaReferenciaFechadaEnviada.setNamedParameter("DTREF",
					TimeUtils.buildTimestamp(request.dtReferencia));
			sqlValidaReferenciaFechadaEnviada.setNamedParameter("TPAMB", request.tipoAmbiente);
			sqlValidaReferenciaFechadaEnviada.setNamedParameter("SEQUENCIAATUAL", request.sequenciaAtual);

			rsetValidaReferenciaFechadaEnviada = sqlValidaReferenciaFechadaEnviada.executeQuery();
			isReferenciaFechadaEnviada = rsetValidaReferenciaFechadaEnviada.next();
		} finally {
			NativeSql.releaseResources(sqlValidaReferenciaFechadaEnviada);
			JdbcUtils.closeResultSet(rsetValidaReferenciaFechadaEnviada);
		}

		return isReferenciaFechadaEnviada;
	}

	// True when the reopening for this sequence is found in the sent state by its query.
	private boolean isReferenciaReabertaEnviada(JdbcWrapper jdbc) throws Exception {
		boolean isReferenciaReabertaEnviada = false;

		NativeSql sqlValidaReferenciaReabertaEnviada = null;
		ResultSet rsetValidaReferenciaReabertaEnviada = null;

		try {
			sqlValidaReferenciaReabertaEnviada = new NativeSql(jdbc);
			sqlValidaReferenciaReabertaEnviada.loadSql(LoaderEfdReinfFileSql.class,
					"queValidaReferenciaReabertaEnviada.sql");
			sqlValidaReferenciaReabertaEnviada.setNamedParameter("CODEMP", request.codEmp);
			sqlValidaReferenciaReabertaEnviada.setNamedParameter("DTREF",
					TimeUtils.buildTimestamp(request.dtReferencia));
			sqlValidaReferenciaReabertaEnviada.setNamedParameter("TPAMB", request.tipoAmbiente);
			sqlValidaReferenciaReabertaEnviada.setNamedParameter("SEQUENCIAATUAL", request.sequenciaAtual);

			rsetValidaReferenciaReabertaEnviada = sqlValidaReferenciaReabertaEnviada.executeQuery();
			isReferenciaReabertaEnviada = rsetValidaReferenciaReabertaEnviada.next();
		} finally {
			NativeSql.releaseResources(sqlValidaReferenciaReabertaEnviada);
			JdbcUtils.closeResultSet(rsetValidaReferenciaReabertaEnviada);
		}

		return isReferenciaReabertaEnviada;
	}

	// True when queValidaReferenciaReaberta returns a row. Generation uses it to let a closed
	// reference through.
	private boolean isReferenciaReaberta(JdbcWrapper jdbc) throws Exception {
		boolean isReferenciaReaberta = false;

		NativeSql sqlValidaReferenciaReaberta = null;
		ResultSet rsetValidaReferenciaReaberta = null;

		try {
			sqlValidaReferenciaReaberta = new NativeSql(jdbc);
			sqlValidaReferenciaReaberta.loadSql(LoaderEfdReinfFileSql.class, "queValidaReferenciaReaberta.sql");
			sqlValidaReferenciaReaberta.setNamedParameter("CODEMP", request.codEmp);
			sqlValidaReferenciaReaberta.setNamedParameter("DTREF", TimeUtils.buildTimestamp(request.dtReferencia));
			sqlValidaReferenciaReaberta.setNamedParameter("TPAMB", request.tipoAmbiente);
			sqlValidaReferenciaReaberta.setNamedParameter("SEQUENCIAATUAL", request.sequenciaAtual);

			rsetValidaReferenciaReaberta = sqlValidaReferenciaReaberta.executeQuery();
			isReferenciaReaberta = rsetValidaReferenciaReaberta.next();
		} finally {
			NativeSql.releaseResources(sqlValidaReferenciaReaberta);
			JdbcUtils.closeResultSet(rsetValidaReferenciaReaberta);
		}

		return isReferenciaReaberta;
	}

	// Binds only the company and event name, so the answer does not depend on date, environment or
	// sequence.
	private boolean isEventoMarcado(final JdbcWrapper jdbc, String evento) throws Exception {
		boolean isEventoMarcado = false;

		NativeSql sqlEventoMarcado = null;
		ResultSet rsetEventoMarcado = null;

		try {
			sqlEventoMarcado = new NativeSql(jdbc);
			sqlEventoMarcado.loadSql(LoaderEfdReinfFileSql.class, "queEventoMarcado.sql");
			sqlEventoMarcado.setNamedParameter("CODEMP", request.codEmp);
			sqlEventoMarcado.setNamedParameter("EVENTO", evento);

			rsetEventoMarcado = sqlEventoMarcado.executeQuery();
			isEventoMarcado = rsetEventoMarcado.next();
		} finally {
			NativeSql.releaseResources(sqlEventoMarcado);
			JdbcUtils.closeResultSet(rsetEventoMarcado);
		}

		return isEventoMarcado;
	}

	// Loads the header by its three-part key (company, reference date, environment), stores the
	// given sequence, resets CONTROLE to intact, refreshes the counters and saves through
	// setValueObject. When no header exists, the FinderException is swallowed and nothing is
	// written.
	private void atualizarDadosCabecalho(BigDecimal sequenciaGerada) throws Exception {
		try {
			PersistentLocalEntity cabReinfEntity = this.entityFacade.findEntityByPrimaryKey("CabecalhoReinf",
					new Object[] { request.codEmp, TimeUtils.buildTimestamp(request.dtReferencia), request.tipoAmbiente });
			DynamicVO cabReinfVO = (DynamicVO) cabReinfEntity.getValueObject();
			cabReinfVO.setProperty("SEQUENCIAATUAL", sequenciaGerada);
			cabReinfVO.setProperty("CONTROLE", CONTROLE_INTEGRO);

			// Must come after SEQUENCIAATUAL is set, because the count query reads its sequence
			// from this same VO.
			calculaQuantidadeEventosPeloStatus(cabReinfVO);

			cabReinfEntity.setValueObject(cabReinfVO);
		} catch (FinderException ignored) {
		}
	}

	// Opens a separate JDBC session and takes its keys from the header VO rather than from the
	// request. When the query returns no row, the six counters keep their previous values. When it
	// does, each counter is overwritten with whatever value the row holds.
	private void calculaQuantidadeEventosPeloStatus(DynamicVO cabReinfVO) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sqlCalculaQtdEventos = null;
		ResultSet rsetCalculaQtdEventos = null;

		try {
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			sqlCalculaQtdEventos = new NativeSql(jdbc);
			sqlCalculaQtdEventos.loadSql(LoaderEfdReinfFileSql.class, "queCalculaQuantidadeEventos.sql");
			sqlCalculaQtdEventos.setNamedParameter("CODEMP", cabReinfVO.asBigDecimal("CODEMP"));
			sqlCalculaQtdEventos.setNamedParameter("DTREF", cabReinfVO.asTimestamp("DTREF"));
			sqlCalculaQtdEventos.setNamedParameter("TPAMB", cabReinfVO.asString("TPAMB"));
			sqlCalculaQtdEventos.setNamedParameter("SEQUENCIA", cabReinfVO.asBigDecimal("SEQUENCIAATUAL"));

			rsetCalculaQtdEventos = sqlCalculaQtdEventos.executeQuery();
			if (rsetCalculaQtdEventos.next()) {
				cabReinfVO.setProperty("EVTTOTAIS", rsetCalculaQtdEventos.getBigDecimal("EVTTOTAIS"));
				cabReinfVO.setProperty("EVTPENDENTE", rsetCalculaQtdEventos.getBigDecimal("EVTPENDENTE"));
				cabReinfVO.setProperty("EVTENVIADO", rsetCalculaQtdEventos.getBigDecimal("EVTENVIADO"));
				cabReinfVO.setProperty("EVTAGUARCORRECAO", rsetCalculaQtdEventos.getBigDecimal("EVTAGUARCORRECAO"));
				cabReinfVO.setProperty("EVTERROEVTPRIOR", rsetCalculaQtdEventos.getBigDecimal("EVTERROEVTPRIOR"));
				cabReinfVO.setProperty("EVTFINALIZADO", rsetCalculaQtdEventos.getBigDecimal("EVTFINALIZADO"));
			}
		} finally {
			NativeSql.releaseResources(sqlCalculaQtdEventos);
			JdbcUtils.closeResultSet(rsetCalculaQtdEventos);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// Queues every pending row of the given entity for the current sequence. For each row, one
	// EvtFilaReinf record is created and the source row is switched to sent, so a second call
	// finds nothing left to queue. All rows queued in one call share the same inclusion timestamp.
	private void enviarEvento(String nomeEvento, String descricaoEvento, String entidade, String grupo) throws Exception {
		FinderWrapper finder = new FinderWrapper(entidade,
				"this.CODEMP = ? AND this.DTREF = ? AND this.TPAMB = ? AND this.SEQUENCIA = ? AND this.STATUSREG = 'P' ");
		finder.setFinderArguments(new Object[] { request.codEmp, TimeUtils.buildTimestamp(request.dtReferencia),
				request.tipoAmbiente, request.sequenciaAtual });
		Collection<PersistentLocalEntity> registros = entityFacade.findByDynamicFinder(finder);

		// Milliseconds are cleared, so a current time of 10:15:30.742 is stored as 10:15:30.000.
		Timestamp dtInclusao = new Timestamp(TimeUtils.clear(TimeUtils.getNow().getTime(), Calendar.MILLISECOND));

		for (PersistentLocalEntity registroEntity : registros) {
			DynamicVO registroVO = (DynamicVO) registroEntity.getValueObject();

			DynamicVO evtFilaReinfVO = (DynamicVO) this.entityFacade
					.getDefaultValueObjectInstance("EvtFilaReinf");
			evtFilaReinfVO.setProperty("CODEMP", request.codEmp);
			evtFilaReinfVO.setProperty("DESCREVT", descricaoEvento);
			evtFilaReinfVO.setProperty("DHINC", dtInclusao);
			evtFilaReinfVO.setProperty("REFERENCIA", TimeUtils.buildTimestamp(request.dtReferencia));

			// Closing and reopening rows are always inclusions and carry no CHAVE or INDRETIF.
			if (Arrays.asList(GRUPO_FECHAMENTO, GRUPO_REABERTURA).contains(grupo)) {
				evtFilaReinfVO.setProperty("ACAO", ACAO_INCLUSAO);
			} else if (GRUPO_MOVIMENTO.equals(grupo)) {
				// Example: a movement row with NRORECIBOANT filled gets ACAO "A" and INDRETIF 2,
				// and one with an empty or null receipt gets "I" and 1.
				evtFilaReinfVO.setProperty("CHAVE", registroVO.asString("CHAVE"));

				if (StringUtils.isNotEmpty(registroVO.asString("NRORECIBOANT"))) {
					evtFilaReinfVO.setProperty("ACAO", ACAO_ALTERACAO);
					evtFilaReinfVO.setProperty("INDRETIF", ARQUIVO_RETIFICADOR);
				} else {
					evtFilaReinfVO.setProperty("ACAO", ACAO_INCLUSAO);
					evtFilaReinfVO.setProperty("INDRETIF", ARQUIVO_ORIGINAL);
				}
			} else {
				// Reached for the registration group and for any other group value. ACAO is copied
				// from the row's TIPO together with its validity period.
				evtFilaReinfVO.setProperty("CHAVE", registroVO.asString("CHAVE"));
				evtFilaReinfVO.setProperty("ACAO", registroVO.asString("TIPO"));

				evtFilaReinfVO.setProperty("INIVALID", registroVO.asTimestamp("INIVALID"));
				evtFilaReinfVO.setProperty("FIMVALID", registroVO.asTimestamp("FIMVALID"));
			}

			// The environment travels as a string in the request but is stored as a number on the
			// queue row.
			evtFilaReinfVO.setProperty("TPAMB", BigDecimalUtil.valueOf(request.tipoAmbiente));
			evtFilaReinfVO.setProperty("ORIGEM", ReinfUtils.getTableNameFromEventName(nomeEvento));
			evtFilaReinfVO.setProperty("TIPOEVENTO", nomeEvento);
			evtFilaReinfVO.setProperty("SITUACAO", STATUS_PENDENTE);
			evtFilaReinfVO.setProperty("CODUSUINC", AuthenticationInfo.getCurrent().getUserID());
			evtFilaReinfVO.setProperty("VERPROC", paramVersaoSistema);
			evtFilaReinfVO.setProperty("SEQUENCIA", request.sequenciaAtual);

			this.entityFacade.createEntity("EvtFilaReinf", (EntityVO) evtFilaReinfVO);

			// IDEVENTO receives the CHAVEEVENTO value held by the queue VO after createEntity.
			registroVO.setProperty("STATUSREG", STATUS_ENVIADO);
			registroVO.setProperty("IDEVENTO", evtFilaReinfVO.asString("CHAVEEVENTO"));
			registroEntity.setValueObject(registroVO);
		}
	}

	// Creates one pending R2098 row for the current sequence, then refreshes the header counters.
	// Unlike closing, it needs no responsible partner.
	private void gerarEventoReabertura() throws Exception {
		DynamicVO reaberturaVO = (DynamicVO) this.entityFacade.getDefaultValueObjectInstance("ReaberturaEventoPeriodico");

		// A null CGC becomes empty. It then keeps length 0 and yields TPINSC 2.
		String numeroInscricao = StringUtils.getNullAsEmpty(empresaVO.asString("CGC"));
		// A 14-character value is cut to its first 8 characters unless EMPADMPUBDIR is "S". A
		// value of any other length is kept whole.
		if (numeroInscricao.length() == 14 && !"S".equals(empresaFinanceiroVO.asString("EMPADMPUBDIR"))) {
			numeroInscricao = numeroInscricao.substring(0, 8);
		}

		reaberturaVO.setProperty("CODEMP", request.codEmp);
		reaberturaVO.setProperty("DTREF", TimeUtils.buildTimestamp(request.dtReferencia));
		reaberturaVO.setProperty("TPAMB", request.tipoAmbiente);
		reaberturaVO.setProperty("SEQUENCIA", request.sequenciaAtual);
		reaberturaVO.setProperty("STATUSREG", STATUS_PENDENTE);
		// TPINSC depends only on the untruncated length: 1 for exactly 14 characters, 2 otherwise,
		// including empty.
		reaberturaVO.setProperty("TPINSC", StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).length() == 14
				? BigDecimal.ONE : BigDecimal.valueOf(2));
		reaberturaVO.setProperty("NRINSC", numeroInscricao);

		this.entityFacade.createEntity("ReaberturaEventoPeriodico", (EntityVO) reaberturaVO);

		atualizarDadosCabecalho(request.sequenciaAtual);
	}

	// Creates one pending R2099 row. Besides the inscription data, the row holds the responsible
	// partner's contact data and one S/N flag per movement event generated in the reference. The
	// row is created only after every check passes, but by then fecharReferencia has already
	// removed earlier closing rows of the sequence.
	private void gerarEventoFechamento(final JdbcWrapper jdbc) throws Exception {
		DynamicVO fechamentoVO = (DynamicVO) this.entityFacade.getDefaultValueObjectInstance("FechamentoEventoPeriodico");

		String numeroInscricao = StringUtils.getNullAsEmpty(empresaVO.asString("CGC"));
		if (numeroInscricao.length() == 14 && !"S".equals(empresaFinanceiroVO.asString("EMPADMPUBDIR"))) {
			numeroInscricao = numeroInscricao.substring(0, 8);
		}

		fechamentoVO.setProperty("CODEMP", request.codEmp);
		fechamentoVO.setProperty("DTREF", TimeUtils.buildTimestamp(request.dtReferencia));
		fechamentoVO.setProperty("TPAMB", request.tipoAmbiente);
		fechamentoVO.setProperty("SEQUENCIA", request.sequenciaAtual);
		fechamentoVO.setProperty("STATUSREG", STATUS_PENDENTE);
		fechamentoVO.setProperty("TPINSC", StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).length() == 14
				? BigDecimal.ONE : BigDecimal.valueOf(2));
		fechamentoVO.setProperty("NRINSC", numeroInscricao);

		DynamicVO parceiroEntregaVO = null;
		// A null RESPENTREINF skips the lookup and leads to the exception below.
		if (empresaFinanceiroVO.asBigDecimal("RESPENTREINF") != null) {
			parceiroEntregaVO = (DynamicVO) this.entityFacade
					.findEntityByPrimaryKeyAsVO("Parceiro", empresaFinanceiroVO.asBigDecimal("RESPENTREINF"));
		}

		if (parceiroEntregaVO == null) {
			throw new Exception(
					"O campo \"Responsável pela Entrega\" da aba \"EFD - Escrituração Fiscal Digital\" nas preferências da empresa não foi informado. Não é possível fazer o fechamento da referência.");
		}

		fechamentoVO.setProperty("NMRESP", parceiroEntregaVO.asString("NOMEPARC"));
		fechamentoVO.setProperty("CPFRESP", parceiroEntregaVO.asString("CGC_CPF"));
		fechamentoVO.setProperty("TELEFONE", parceiroEntregaVO.asString("TELEFONE"));
		fechamentoVO.setProperty("EMAIL", parceiroEntregaVO.asString("EMAIL"));

		// These checks cover the whole reference, because gerouRegistroNaReferencia does not
		// filter by sequence.
		boolean gerouR2010 = gerouRegistroNaReferencia(jdbc, "R2010");
		boolean gerouR2020 = gerouRegistroNaReferencia(jdbc, "R2020");
		boolean gerouR2050 = gerouRegistroNaReferencia(jdbc, "R2050");
		boolean gerouR2060 = gerouRegistroNaReferencia(jdbc, "R2060");

		// Example: only R2020 generated gives EVTSERVPR "S", the other flags "N", and no
		// COMPSEMMOVTO. With none of the four generated, COMPSEMMOVTO is filled.
		boolean isReferenciaVazia = !gerouR2010 && !gerouR2020 && !gerouR2050 && !gerouR2060;

		fechamentoVO.setProperty("EVTSERVTM", gerouR2010 ? "S" : "N");
		fechamentoVO.setProperty("EVTSERVPR", gerouR2020 ? "S" : "N");
		// These three flags are always "N", since this method queries nothing for them.
		fechamentoVO.setProperty("EVTASSDESPREC", "N");
		fechamentoVO.setProperty("EVTASSDESPREP", "N");
		fechamentoVO.setProperty("EVTCOMPROD", gerouR2050 ? "S" : "N");
		fechamentoVO.setProperty("EVTCPRB", gerouR2060 ? "S" : "N");
		fechamentoVO.setProperty("EVTPGTOS", "N");

		if (isReferenciaVazia) {
			fechamentoVO.setProperty("COMPSEMMOVTO", getCompetenciaSemMovimento(jdbc));
		}

		this.entityFacade.createEntity("FechamentoEventoPeriodico", (EntityVO) fechamentoVO);

		atualizarDadosCabecalho(request.sequenciaAtual);
	}

	// Substitutes the table mapped from the event name into $TABELA$ and returns true on any row.
	// It binds company, date and environment but no sequence.
	private boolean gerouRegistroNaReferencia(final JdbcWrapper jdbc, String evento) throws Exception {
		boolean gerouRegistroNaReferencia = false;

		NativeSql sqlRegistro = null;
		ResultSet rsetRegistro = null;

		try {
			sqlRegistro = new NativeSql(jdbc);
			sqlRegistro.loadSql(LoaderEfdReinfFileSql.class, "queExisteRegistroNaReferencia.sql");
			sqlRegistro.setNamedParameter("CODEMP", request.codEmp);
			sqlRegistro.setNamedParameter("DTREF", TimeUtils.buildTimestamp(request.dtReferencia));
			sqlRegistro.setNamedParameter("TPAMB", request.tipoAmbiente);

			StringUtils.replaceString("$TABELA$", ReinfUtils.getTableNameFromEventName(evento),
					sqlRegistro.getSqlBuf(), true);

			rsetRegistro = sqlRegistro.executeQuery();
			gerouRegistroNaReferencia = rsetRegistro.next();
		} finally {
			NativeSql.releaseResources(sqlRegistro);
			JdbcUtils.closeResultSet(rsetRegistro);
		}

		return gerouRegistroNaReferencia;
	}

	// Takes the first column of the first row. No row or a null value falls back to the current
	// time, so the result is never null.
	private Timestamp getCompetenciaSemMovimento(final JdbcWrapper jdbc) throws Exception {
		Timestamp compSemMovimento = null;

		NativeSql sqlCompetenciaSemMovimento = null;
		ResultSet rsetCompetenciaSemMovimento = null;

		try {
			sqlCompetenciaSemMovimento = new NativeSql(jdbc);
			sqlCompetenciaSemMovimento.loadSql(LoaderEfdReinfFileSql.class, "queCompetenciaSemMovimento.sql");
			sqlCompetenciaSemMovimento.setNamedParameter("CODEMP", request.codEmp);
			sqlCompetenciaSemMovimento.setNamedParameter("DTREF", TimeUtils.buildTimestamp(request.dtReferencia));
			sqlCompetenciaSemMovimento.setNamedParameter("TPAMB", request.tipoAmbiente);

			rsetCompetenciaSemMovimento = sqlCompetenciaSemMovimento.executeQuery();

			if (rsetCompetenciaSemMovimento.next()) {
				compSemMovimento = rsetCompetenciaSemMovimento.getTimestamp(1);
			}

			if (compSemMovimento == null) {
				compSemMovimento = TimeUtils.getNow();
			}
		} finally {
			NativeSql.releaseResources(sqlCompetenciaSemMovimento);
			JdbcUtils.closeResultSet(rsetCompetenciaSemMovimento);
		}

		return compSemMovimento;
	}

	// "R2099" selects the closing entity, and any other name selects the reopening entity. Every
	// row for the company, date, environment and sequence is removed, whatever its STATUSREG.
	private void removerEventoPendenteOuComErro(String evento) throws Exception {
		String entity = "R2099".equals(evento) ? "FechamentoEventoPeriodico" : "ReaberturaEventoPeriodico";
		FinderWrapper finderForRemove = new FinderWrapper(entity,
				"this.CODEMP = ? AND this.DTREF = ? AND this.TPAMB = ? AND this.SEQUENCIA = ?");
		finderForRemove.setFinderArguments(new Object[] { request.codEmp, TimeUtils.buildTimestamp(request.dtReferencia), request.tipoAmbiente,
				request.sequenciaAtual });
		this.entityFacade.removeByCriteria(finderForRemove);
	}

	// Target of the Gson parse. The outer class reads these private fields directly. dtReferencia
	// stays a string and is converted with TimeUtils.buildTimestamp at each use. controle is
	// compared with "A" and status with 10 only in the envio and closing guards.
	@SuppressWarnings("unused")
	public class DadosGeracaoRequest {
		private BigDecimal codEmp;
		private String dtReferencia;
		private String tipoAmbiente;
		private BigDecimal sequenciaAtual;

		private String controle;
		private BigDecimal status;
	}
}
