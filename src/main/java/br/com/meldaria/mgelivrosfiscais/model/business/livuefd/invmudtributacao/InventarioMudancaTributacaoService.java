/*
 * Builds and prices a per-company, per-date product list in TGFPMT for a tax-treatment change.
 * Rows come from counted stock in TGFCTE, or are typed in, which the DIGITADO flag marks as 'S'.
 * The request is parsed once from the JSON body, and its company code and change date scope every
 * statement. Importing removes earlier imported rows, inserts summed counts and can then call
 * processarProdutos. That method creates a temporary note header, and for each imported row it
 * fills unit cost, last-purchase ICMS and ICMS base and value. It removes the header when done.
 * Other public methods clear typed values, delete rows or mark TGFMTP as released.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd.invmudtributacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.CustoProdutoPorMediaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.GsonBuilder;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Each public method takes a JdbcWrapper from the facade, opens a session and closes it in
 * finally. The private helpers reuse the session of the method that called them.
 */
public class InventarioMudancaTributacaoService {

	private EntityFacade entityFacade;
	/**
	 * Shared by all methods and changed by importarProdutosContagem, so a later call on the same
	 * instance sees that change.
	 */
	private DadosInvMudTribRequest request;
	/**
	 * Value of opcaoExclusao that drops the DIGITADO filter, so excluirRegistros deletes rows of
	 * every flag.
	 */
	private static final String DIGITADOAMBOS = "A";

	public InventarioMudancaTributacaoService(EntityFacade entityFacade, ServiceContext ctx) throws Exception {
		this.entityFacade = entityFacade;
		// Gson fills fields by name, and dates must use the dd/MM/yyyy pattern or fromJson throws.
		this.request = new GsonBuilder().setDateFormat("dd/MM/yyyy").create().fromJson(ctx.getJsonRequestBody(), DadosInvMudTribRequest.class);
	}

	/**
	 * Replaces imported rows for the company and date with fresh counted quantities, then
	 * processes them when the request asks for it.
	 */
	public void importarProdutosContagem() throws Exception {

		JdbcWrapper jdbc = null;

		try {
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Forcing "N" makes excluirRegistros delete only imported rows, so typed rows ('S')
			// survive the re-import.
			request.opcaoExclusao = "N";

			excluirRegistros();

			NativeSql insertTGFPMT = new NativeSql(jdbc);
			insertTGFPMT.setReuseStatements(true);

			insertTGFPMT.appendSql(" INSERT INTO TGFPMT (DTMTP, CODEMP, CODPROD, CODVOL, CODUSU, DTALTER, QTDEST, DIGITADO)");
			// Each inserted row is flagged DIGITADO 'N', stamped with the logged user from the
			// stored function and the database date, and gets the summed counted quantity.
			insertTGFPMT.appendSql(" SELECT DTCONTAGEM, CODEMP, PRO.CODPROD, PRO.CODVOL, ${user.name}.STP_GET_CODUSULOGADO(), dbDate() , SUM(QTDEST), 'N'");

			insertTGFPMT.appendSql(" FROM TGFCTE CTE, TGFPRO PRO");

			insertTGFPMT.appendSql(" WHERE CTE.CODPROD = PRO.CODPROD");

			insertTGFPMT.appendSql(" AND CODEMP = :CODEMP ");
			insertTGFPMT.appendSql(" AND DTCONTAGEM = :DTMTP");

			// Inactive products are skipped, and so is any product that already has a row for this
			// company and date, such as a typed row that survived the delete. That row is neither
			// duplicated nor overwritten.
			insertTGFPMT.appendSql(" AND PRO.ATIVO = 'S' AND NOT EXISTS (SELECT CODPROD FROM TGFPMT WHERE CODEMP = :CODEMP AND DTMTP = :DTMTP AND CODPROD = CTE.CODPROD) ");

			// Counts are grouped per product and unit. For example, two count rows of 5 and 3 for
			// one product become one row with QTDEST 8.
			insertTGFPMT.appendSql(" GROUP BY DTCONTAGEM,CODEMP,PRO.CODPROD, PRO.CODVOL");
			insertTGFPMT.appendSql(" ORDER BY DTCONTAGEM,CODEMP,PRO.CODPROD, PRO.CODVOL");

			insertTGFPMT.setNamedParameter("CODEMP", request.codEmp);
			insertTGFPMT.setNamedParameter("CODEMP", request.codEmp);
			insertTGFPMT.setNamedParameter("DTMTP", request.dtMudTributacao);
			insertTGFPMT.setNamedParameter("DTMTP", request.dtMudTributacao);

			insertTGFPMT.executeUpdate();

			NativeSql.releaseResources(insertTGFPMT);

			// Runs in the same call, so the new rows are priced right after they are inserted.
			if (request.processarAoConcluirSel) {
				processarProdutos();
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Resets the tax, purchase and cost fields to zero on typed rows only. QTDEST and imported
	 * rows are left as they are.
	 */
	public void limparValoresDigitados() throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql updLimpaCamposDeValor = new NativeSql(jdbc);

			updLimpaCamposDeValor.setReuseStatements(true);
			updLimpaCamposDeValor.appendSql(" UPDATE TGFPMT ");
			updLimpaCamposDeValor.appendSql(" SET ALIQICMS = 0, ");
			updLimpaCamposDeValor.appendSql("  ALIQST = 0, ");
			updLimpaCamposDeValor.appendSql("  CST = 0, ");
			updLimpaCamposDeValor.appendSql("  MVA = 0, ");
			updLimpaCamposDeValor.appendSql("  IDALIQ = 0, ");
			updLimpaCamposDeValor.appendSql("  NUNOTACOMPRA = 0, ");
			updLimpaCamposDeValor.appendSql("  CODPARCCOMPRA = 0, ");
			updLimpaCamposDeValor.appendSql("  VLRICMSCOMPRA = 0, ");
			updLimpaCamposDeValor.appendSql("  BASEICMS = 0, ");
			updLimpaCamposDeValor.appendSql("  VLRICMS = 0, ");
			updLimpaCamposDeValor.appendSql("  VLRUNITCUSTO = 0 ");
			updLimpaCamposDeValor.appendSql(" WHERE DIGITADO = 'S' AND CODEMP = :CODEMP  AND DTMTP = :DTMTP");

			updLimpaCamposDeValor.setNamedParameter("CODEMP", request.codEmp);
			updLimpaCamposDeValor.setNamedParameter("DTMTP", request.dtMudTributacao);

			updLimpaCamposDeValor.executeUpdate();

			NativeSql.releaseResources(updLimpaCamposDeValor);

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Deletes rows for the request's company and date. With opcaoExclusao "A" every row goes.
	 * Otherwise only rows whose DIGITADO equals the option go, so "S" removes typed rows and "N"
	 * removes imported ones.
	 */
	public void excluirRegistros() throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql delTGFPMT = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			delTGFPMT = new NativeSql(jdbc);

			delTGFPMT.appendSql(" DELETE FROM TGFPMT ");

			delTGFPMT.appendSql(" WHERE ");

			// The fragment ends in AND, and the company and date condition appended next completes
			// the WHERE clause in both cases.
			if (!DIGITADOAMBOS.equals(request.opcaoExclusao)) {
				delTGFPMT.appendSql(" DIGITADO = :DIGITADO AND ");
				delTGFPMT.setNamedParameter("DIGITADO", request.opcaoExclusao);
			}

			delTGFPMT.appendSql(" CODEMP = :CODEMP AND DTMTP = :DTMTP");

			delTGFPMT.setNamedParameter("CODEMP", request.codEmp);
			delTGFPMT.setNamedParameter("DTMTP", request.dtMudTributacao);

			delTGFPMT.executeUpdate();
		} finally {
			NativeSql.releaseResources(delTGFPMT);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Sets STATUSEFD to 'L' on the TGFMTP record for the company and date and leaves TGFPMT rows
	 * unchanged.
	 */
	public void liberarEFD() throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql updLiberaTGFMTP = new NativeSql(jdbc);

			updLiberaTGFMTP.appendSql(" UPDATE TGFMTP ");
			updLiberaTGFMTP.appendSql(" SET STATUSEFD = 'L' ");

			updLiberaTGFMTP.appendSql(" WHERE CODEMP = :CODEMP  AND DTMTP = :DTMTP");

			updLiberaTGFMTP.setNamedParameter("CODEMP", request.codEmp);
			updLiberaTGFMTP.setNamedParameter("DTMTP", request.dtMudTributacao);

			updLiberaTGFMTP.executeUpdate();

			NativeSql.releaseResources(updLiberaTGFMTP);

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Prices every imported row (DIGITADO 'N') for the company and date. Typed rows are never
	 * recomputed here. Each row is loaded as an entity by company, date and product, filled and
	 * written back. A temporary note header supplies the context for the ICMS rate lookup.
	 */
	public void processarProdutos() throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql selTGFPMT = null;
		DynamicVO notaVO = null;
		ResultSet rsTGFPMT = null;

		try {

			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			selTGFPMT = new NativeSql(jdbc);

			selTGFPMT.appendSql(" SELECT CODPROD FROM TGFPMT WHERE DIGITADO = 'N' AND CODEMP = :CODEMP AND DTMTP = :DTMTP");

			selTGFPMT.setNamedParameter("CODEMP", request.codEmp);
			selTGFPMT.setNamedParameter("DTMTP", request.dtMudTributacao);

			rsTGFPMT = selTGFPMT.executeQuery();

			PersistentLocalEntity updTGFPMTEntity = null;
			DynamicVO updTGFPMTVO = null;

			// One header serves every product. Its company, partner and operation type come from
			// the request and drive the rate lookup.
			notaVO = inserirCabecalhoNota();

			while (rsTGFPMT.next()) {

				updTGFPMTEntity = entityFacade.findEntityByPrimaryKey("ProdutoMudancaTributacao", new Object[] { request.codEmp, request.dtMudTributacao, rsTGFPMT.getBigDecimal("CODPROD") });
				updTGFPMTVO = (DynamicVO) updTGFPMTEntity.getValueObject();

				// Order matters: cost and purchase ICMS are set on the VO first, because
				// buscaValoresImposto reads VLRUNITCUSTO and VLRICMSCOMPRA from it.
				buscaValorUnitCusto(jdbc, rsTGFPMT.getBigDecimal("CODPROD"), updTGFPMTVO);
				buscaUltimaCompra(jdbc, rsTGFPMT.getBigDecimal("CODPROD"), updTGFPMTVO);
				buscaValoresImposto(rsTGFPMT.getBigDecimal("CODPROD"), updTGFPMTVO, notaVO);

				// Changes so far exist only in the VO, and this call stores them on the row.
				updTGFPMTEntity.setValueObject((EntityVO) updTGFPMTVO);

			}

			JdbcUtils.closeResultSet(rsTGFPMT);

		} finally {

			// Runs whether or not the loop succeeded, so the temporary header is removed. notaVO
			// stays null when its creation failed, and then nothing is removed.
			if (notaVO != null) {
				entityFacade.removeEntity("CabecalhoNota", new Object[] { notaVO.asBigDecimal("NUNOTA") });
			}
			NativeSql.releaseResources(selTGFPMT);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the active negotiation type with the lowest code above zero, because results are
	 * ordered by code and the first is taken. Throws when none exists.
	 */
	private DynamicVO selTipNegAtiva() throws Exception {
		Collection<?> tpv = null;

		FinderWrapper finderTpv = new FinderWrapper("TipoNegociacao", "ATIVO = 'S' AND this.CODTIPVENDA > 0");
		finderTpv.setOrderBy("this.CODTIPVENDA");

		tpv = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTpv);

		if (tpv.isEmpty()) {
			throw new Exception("Tipo de negociação não encontrada: ");
		}

		return (DynamicVO) tpv.iterator().next();
	}

	/**
	 * Looks up the ICMS rate for the product in the note's context and derives base and value from
	 * the row's cost, quantity and purchase ICMS. When abreAliquota returns false, the VO is left
	 * untouched.
	 */
	private void buscaValoresImposto(BigDecimal codProd, DynamicVO updTGFPMTVO, DynamicVO notaVO) throws Exception {

		ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();

		ctxAliq.setCodEmp(notaVO.asBigDecimal("CODEMP"));
		ctxAliq.setCodParc(notaVO.asBigDecimal("CODPARC"));
		ctxAliq.setCodProd(codProd);

		ImpostosHelpper ih = new ImpostosHelpper();

		ih.carregarNota(notaVO);

		if (ih.abreAliquota(ctxAliq)) {
			ImpostosHelpper.InfoAliquota infoAliq = ih.getInfoAliquota();

			// Nulls become zero, so the intValue and doubleValue calls below work and zeros are
			// stored instead of nulls.
			infoAliq.idAliq = BigDecimalUtil.getValueOrZero(infoAliq.idAliq);
			infoAliq.codigoTributacao = BigDecimalUtil.getValueOrZero(infoAliq.codigoTributacao);
			infoAliq.margemLucro = BigDecimalUtil.getValueOrZero(infoAliq.margemLucro);
			infoAliq.aliquota = BigDecimalUtil.getValueOrZero(infoAliq.aliquota);
			infoAliq.aliquotaST = BigDecimalUtil.getValueOrZero(infoAliq.aliquotaST);

			BigDecimal baseICMS = BigDecimal.ZERO;
			BigDecimal vlrICMS = BigDecimal.ZERO;

			BigDecimal vlrUnitIcms = updTGFPMTVO.asBigDecimalOrZero("VLRICMSCOMPRA");
			BigDecimal vlrUnit = updTGFPMTVO.asBigDecimalOrZero("VLRUNITCUSTO");
			BigDecimal qtdEst = updTGFPMTVO.asBigDecimalOrZero("QTDEST");

			// Cálculo de baseICMS e vlrICMS dependendo do CST
			if ((infoAliq.codigoTributacao.intValue() != 10) && (infoAliq.codigoTributacao.intValue() != 30) && (infoAliq.codigoTributacao.intValue() != 60) && (infoAliq.codigoTributacao.intValue() != 70)) {

				// Caso o CST não seja 10, 30, 60 e 70, fazemos o cálculo padrão

				baseICMS = BigDecimalUtil.getRounded(vlrUnit.doubleValue() * qtdEst.doubleValue(), 2);

				// Standard case, for example cost 10.00 × quantity 5 = base 50.00, and at a rate
				// of 18 the ICMS is 9.00.
				vlrICMS = BigDecimalUtil.getRounded(baseICMS.doubleValue() * (infoAliq.aliquota.doubleValue() / 100.0), 2);

			} else {
				// Caso o CST = 10, 30, 60 e 70, fazemos o cálculo "Icms ST" (comercial.impostos)
				if (vlrUnit.doubleValue() > 0.0) {
					if ((infoAliq.codigoTributacao.intValue() == 10) || (infoAliq.codigoTributacao.intValue() == 30) || (infoAliq.codigoTributacao.intValue() == 60) || (infoAliq.codigoTributacao.intValue() == 70)) {

						// Reached only for a positive unit cost, since otherwise base and ICMS
						// stay zero. The margin raises the base, for example 10.00 × 1.40 (MVA 40)
						// × 5 = 70.00.
						baseICMS = BigDecimalUtil.getRounded(vlrUnit.doubleValue() * (1.0 + infoAliq.margemLucro.doubleValue() / 100.0) * qtdEst.doubleValue(), 2);

						if (baseICMS.doubleValue() > 0.0) {
							// ST rate on the base minus the ICMS already paid on purchase. For
							// example, 70.00 × 18% = 12.60, less 1.80 × 5 = 9.00, gives 3.60.
							vlrICMS = BigDecimalUtil.getRounded(baseICMS.doubleValue() * (infoAliq.aliquotaST.doubleValue() / 100.0) - vlrUnitIcms.doubleValue() * qtdEst.doubleValue(), 2);

						}

						// Se o valor do imposto ficar negativo, zeramos.
						if (vlrICMS.doubleValue() < 0.0) {
							vlrICMS = BigDecimal.ZERO;
						}
					}
				}
			}

			// Stored in every branch, so a row with CST 60 and zero cost gets zero base and value
			// together with the rate data.
			updTGFPMTVO.setProperty("BASEICMS", baseICMS);
			updTGFPMTVO.setProperty("VLRICMS", vlrICMS);

			updTGFPMTVO.setProperty("IDALIQ", infoAliq.idAliq);
			updTGFPMTVO.setProperty("CST", infoAliq.codigoTributacao);
			updTGFPMTVO.setProperty("MVA", infoAliq.margemLucro);
			updTGFPMTVO.setProperty("ALIQICMS", infoAliq.aliquota);
			updTGFPMTVO.setProperty("ALIQST", infoAliq.aliquotaST);

		}

	}

	/**
	 * Creates a note header from the default VO. Key, references and NUNOTA are cleared so
	 * createEntity assigns a new number. The persisted VO is returned, and its NUNOTA is later
	 * used to remove the header.
	 */
	private DynamicVO inserirCabecalhoNota() throws Exception {

		PersistentLocalEntity persistentNota = null;
		DynamicVO newNotaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("CabecalhoNota");

		newNotaVO.setPrimaryKey(null);
		newNotaVO.clearReferences();
		newNotaVO.setProperty("NUNOTA", null);

		newNotaVO.setProperty("CODEMP", request.codEmp);
		newNotaVO.setProperty("CODPARC", request.codParc);
		newNotaVO.setProperty("CODTIPOPER", request.codTipOper);

		DynamicVO topVO = ComercialUtils.getTipoOperacao(request.codTipOper);
		// The operation type's and negotiation type's DHALTER are copied alongside their codes.
		newNotaVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));

		// Consultar o tipo de negociação ativo
		DynamicVO tpvVO = selTipNegAtiva();

		newNotaVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
		newNotaVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));

		// One instant serves DTNEG, DTMOV, HRMOV and DTALTER, so they all agree.
		Timestamp now = TimeUtils.getNow();
		newNotaVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		newNotaVO.setProperty("DTNEG", now);
		newNotaVO.setProperty("DTMOV", now);
		newNotaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));

		newNotaVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
		newNotaVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		newNotaVO.setProperty("DTALTER", now);
		newNotaVO.setProperty("NUMNOTA", BigDecimalUtil.ZERO_VALUE);

		persistentNota = entityFacade.createEntity("CabecalhoNota", (EntityVO) newNotaVO);
		// Re-read from the created entity, so the returned VO carries the generated NUNOTA.
		newNotaVO = (DynamicVO) persistentNota.getValueObject();

		return newNotaVO;

	}

	/**
	 * Average cost as of the change date, with the cost type from the request, own stock only and
	 * no highest-cost option. request.tipoCusto must be set, since intValue on null throws.
	 */
	private void buscaValorUnitCusto(JdbcWrapper jdbc, BigDecimal codProd, DynamicVO updTGFPMTVO) throws Exception {

		CustoProdutoPorMediaHelper custoProdutoPormedia = new CustoProdutoPorMediaHelper(jdbc, entityFacade, BigDecimal.ONE);

		boolean isEstoqueTerceiro = false;
		boolean booUsaMaiorCusto = false;

		BigDecimal custo = custoProdutoPormedia.getCustoProdutoPorMedia(request.dtMudTributacao, request.tipoCusto.intValue(), isEstoqueTerceiro, codProd, request.codEmp, booUsaMaiorCusto);

		updTGFPMTVO.setProperty("VLRUNITCUSTO", custo);
	}

	/**
	 * Finds the latest purchase of the product: among confirmed ('L') notes with TIPMOV 'C' at the
	 * latest DTNEG, the highest NUNOTA wins. It then takes that item's ICMS per unit.
	 */
	private void buscaUltimaCompra(JdbcWrapper jdbc, BigDecimal codProd, DynamicVO updTGFPMTVO) throws Exception {

		NativeSql selMaxNunotaCompra = new NativeSql(jdbc);
		ResultSet rsMaxNunotaCompra = null;

		NativeSql selValoresIte = new NativeSql(jdbc);
		ResultSet rsValoresIte = null;

		try {

			selMaxNunotaCompra.appendSql(" SELECT MAX(CAB.NUNOTA)  AS NUNOTACOMPRA ");
			selMaxNunotaCompra.appendSql(" FROM TGFCAB CAB, TGFITE ITE ");
			selMaxNunotaCompra.appendSql(" WHERE CAB.NUNOTA = ITE.NUNOTA  ");
			selMaxNunotaCompra.appendSql(" AND ITE.CODPROD = :CODPROD  ");
			selMaxNunotaCompra.appendSql(" AND CAB.STATUSNOTA = 'L' AND CAB.TIPMOV IN ('C') ");

			selMaxNunotaCompra.appendSql(" AND CAB.DTNEG = (SELECT MAX(CAB2.DTNEG) FROM TGFCAB CAB2, TGFITE ITE2 WHERE CAB2.NUNOTA = ITE2.NUNOTA AND ITE2.CODPROD = :CODPROD AND CAB2.STATUSNOTA = 'L' AND CAB2.TIPMOV IN ('C')) ");

			selMaxNunotaCompra.setNamedParameter("CODPROD", codProd);
			selMaxNunotaCompra.setNamedParameter("CODPROD", codProd);

			rsMaxNunotaCompra = selMaxNunotaCompra.executeQuery();

			// MAX without GROUP BY always returns one row, so with no purchase NUNOTACOMPRA
			// becomes null. The item query then finds nothing, and VLRICMSCOMPRA stays null.
			if (rsMaxNunotaCompra.next()) {

				updTGFPMTVO.setProperty("NUNOTACOMPRA", rsMaxNunotaCompra.getBigDecimal("NUNOTACOMPRA"));
				// Cleared first, so a value from an earlier run does not survive when the item
				// lacks positive ICMS or quantity.
				updTGFPMTVO.setProperty("VLRICMSCOMPRA", null);

				selValoresIte.appendSql(" SELECT VLRICMS, QTDNEG ");
				selValoresIte.appendSql(" FROM TGFITE ");
				selValoresIte.appendSql(" WHERE NUNOTA = :NUNOTA  ");
				selValoresIte.appendSql(" AND CODPROD = :CODPROD ");

				selValoresIte.setReuseStatements(true);

				selValoresIte.setNamedParameter("NUNOTA", rsMaxNunotaCompra.getBigDecimal("NUNOTACOMPRA"));
				selValoresIte.setNamedParameter("CODPROD", codProd);

				rsValoresIte = selValoresIte.executeQuery();

				// If the product appears on several items of that note, only the first row read is
				// used.
				if (rsValoresIte.next()) {

					// Per-unit ICMS is derived only when both values are positive, which avoids a
					// division by zero. Otherwise VLRICMSCOMPRA is cleared, as on a first run. For
					// example, 18.00 over 10 units gives 1.80.
					if (rsValoresIte.getDouble("VLRICMS") > 0 && rsValoresIte.getDouble("QTDNEG") > 0)
						updTGFPMTVO.setProperty("VLRICMSCOMPRA", BigDecimalUtil.getRounded((rsValoresIte.getDouble("VLRICMS") / rsValoresIte.getDouble("QTDNEG")), 2));
				}
			}

		} finally {
			JdbcUtils.closeResultSet(rsMaxNunotaCompra);
			JdbcUtils.closeResultSet(rsValoresIte);
			NativeSql.releaseResources(selMaxNunotaCompra);
			NativeSql.releaseResources(selValoresIte);
		}

	}

	/**
	 * Deletes the listed products for the company and date whatever their DIGITADO flag. A null or
	 * empty collection opens no session and deletes nothing.
	 */
	public void removeSelecionados(Collection<BigDecimal> prodSel) throws Exception {
		if (prodSel != null && !prodSel.isEmpty()) {
			JdbcWrapper jdbc = null;
			NativeSql removeProdutosSel = null;
			try {
				jdbc = entityFacade.getJdbcWrapper();

				jdbc.openSession();

				removeProdutosSel = new NativeSql(jdbc);

				removeProdutosSel.appendSql("DELETE ");

				removeProdutosSel.appendSql(" FROM TGFPMT  WHERE ");

				// SQLUtils builds the CODPROD IN condition from the given values, and the company
				// and date conditions follow it.
				removeProdutosSel.appendSql(SQLUtils.buildINClauseByValues("CODPROD", prodSel));

				removeProdutosSel.appendSql(" AND CODEMP = :CODEMP");
				removeProdutosSel.appendSql(" AND DTMTP = :DTMTP");

				removeProdutosSel.setNamedParameter("CODEMP", request.codEmp);
				removeProdutosSel.setNamedParameter("DTMTP", request.dtMudTributacao);

				removeProdutosSel.executeUpdate();
			} finally {
				JdbcWrapper.closeSession(jdbc);
				NativeSql.releaseResources(removeProdutosSel);
			}
		}
	}



	/**
	 * Target of the JSON body. Fields absent from the JSON stay null, and processarAoConcluirSel
	 * stays false.
	 */
	private class DadosInvMudTribRequest {

		private BigDecimal codEmp;
		private BigDecimal codParc;
		private BigDecimal codTipOper;
		private BigDecimal codTipVenda;
		private Timestamp dtMudTributacao;
		private BigDecimal tipoCusto;
		/**
		 * "A" removes rows of every flag. Any other value is compared with DIGITADO, such as "N"
		 * or "S".
		 */
		private String opcaoExclusao;
		private boolean processarAoConcluirSel;

	}

}
