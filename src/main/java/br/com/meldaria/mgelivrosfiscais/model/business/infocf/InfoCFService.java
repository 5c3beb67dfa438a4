/*
 * Turns note header rows into InfoCF coupons. AbrirTodasNotas restores the working header, item
 * and service queries from their template copies, binds the company, operation type and period,
 * and returns the header cursor. For each header row, getInfo binds that note number on the item
 * and service queries, reads the product items and then the service items, classifies their tax
 * and clamps minimum values, and finally distributes the header discount. The lazily built
 * NativeSql objects are shared, reused state, so AbrirTodasNotas has to run before getInfo.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.infocf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.infocf.sql.LoaderInfoCFSql;
import br.com.meldaria.mgelivrosfiscais.model.constants.SituacaoTributaria;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.ObjectNotFoundException;

public class InfoCFService {

	/**
	 * Bound on the item query as INCLUIRMP, S or N.
	 */
	private boolean booIncluirMP = false;

	/**
	 * When set, USOPROD is bound as S; otherwise as *.
	 */
	private boolean booTirarISS = false;

	/**
	 * Read by AbrirTodasNotas to choose which Suvinil block of the item query is activated.
	 */
	private boolean booTemSuvinil = false;

	private NativeSql TGFITE = null;
	private NativeSql TGFCAB = null;
	private NativeSql TGFSER = null;
	/**
	 * The template queries are never executed here; their SQL text is copied into the working
	 * queries at each AbrirTodasNotas, so comment removals start again from the unchanged text.
	 */
	private NativeSql TGFITE2 = null; // Copias
	private NativeSql TGFCAB2 = null; // Copias
	private NativeSql TGFSER2 = null; // Copias
	private NativeSql queTGFSER = null;
	private NativeSql queISSProd = null;

	EstBibService estBibService = null;

	private EntityFacade entityFacade;
	private JdbcWrapper jdbc;

	/**
	 * Closes only the working item query through PersistenceHelper.
	 */
	public void releaseResources() throws Throwable {
		PersistenceHelper.closeReleaseResources(TGFITE);
	}

	public InfoCFService(EstBibService _estBibService, JdbcWrapper jdbc,
			EntityFacade entityFacade) {
		this.estBibService = _estBibService;
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
	}

	/**
	 * Built on first call from a .sql resource loaded relative to LoaderInfoCFSql and kept in the
	 * field, so later calls return the same object along with its bound parameters; every other
	 * query getter follows this pattern.
	 */
	private NativeSql queISSProd() throws Exception {
		// delegaremos seu gerenciamento para a classe PersistenceHelper.
		if (queISSProd != null) {
			return queISSProd;
		}
		queISSProd = PersistenceHelper.createNativeSQL(jdbc,
				LoaderInfoCFSql.class, "queISSProd.sql");
		return queISSProd;
	}

	private NativeSql queTGFSER() throws Exception {
		// delegaremos seu gerenciamento para a classe PersistenceHelper.
		if (queTGFSER != null) {
			return queTGFSER;
		}
		queTGFSER = PersistenceHelper.createNativeSQL(jdbc,
				LoaderInfoCFSql.class, "queTGFSER.sql");
		return queTGFSER;
	}

	private NativeSql getTGFSER2() throws Exception {
		// delegaremos seu gerenciamento para a classe PersistenceHelper.
		if (TGFSER2 != null) {
			return TGFSER2;
		}
		TGFSER2 = PersistenceHelper.createNativeSQL(jdbc,
				LoaderInfoCFSql.class, "TGFSER2.sql");
		return TGFSER2;
	}

	private NativeSql getTGFSER() throws Exception {
		// delegaremos seu gerenciamento para a classe PersistenceHelper.
		if (TGFSER != null) {
			return TGFSER;
		}
		TGFSER = PersistenceHelper.createNativeSQL(jdbc, LoaderInfoCFSql.class,
				"TGFSER.sql");
		return TGFSER;
	}

	private NativeSql getTGFCAB2() throws Exception {
		// delegaremos seu gerenciamento para a classe PersistenceHelper.
		if (TGFCAB2 != null) {
			return TGFCAB2;
		}
		TGFCAB2 = PersistenceHelper.createNativeSQL(jdbc,
				LoaderInfoCFSql.class, "TGFCAB2.sql");
		return TGFCAB2;
	}

	/**
	 * The header query, whose results AbrirTodasNotas returns; it is the only public getter.
	 */
	public NativeSql getTGFCAB() throws Exception {
		// delegaremos seu gerenciamento para a classe PersistenceHelper.
		if (TGFCAB != null) {
			return TGFCAB;
		}
		TGFCAB = PersistenceHelper.createNativeSQL(jdbc, LoaderInfoCFSql.class,
				"TGFCAB.sql");
		return TGFCAB;
	}

	private NativeSql getTGFITE2() throws Exception {
		// delegaremos seu gerenciamento para a classe PersistenceHelper.
		if (TGFITE2 != null) {
			return TGFITE2;
		}
		TGFITE2 = PersistenceHelper.createNativeSQL(jdbc,
				LoaderInfoCFSql.class, "TGFITE2.sql");
		return TGFITE2;
	}

	private NativeSql getTGFITE() throws Exception {
		// delegaremos seu gerenciamento para a classe PersistenceHelper.
		if (TGFITE != null) {
			return TGFITE;
		}
		TGFITE = PersistenceHelper.createNativeSQL(jdbc, LoaderInfoCFSql.class,
				"TGFITE.sql");
		return TGFITE;
	}

	/**
	 * Binds TEMSUVI and uncomments the matching marked block of the item query; it relies on the
	 * buffer having just been restored from the template.
	 */
	public void AtualizarSuvinil(boolean TemSuvinil) throws Exception {
		if (TemSuvinil) {
			getTGFITE().setNamedParameter("TEMSUVI", "S");
			getTGFITE().removeSQLComment("$TEM_SUVINIL$");
		} else {
			getTGFITE().setNamedParameter("TEMSUVI", "N");
			getTGFITE().removeSQLComment("$NAO_TEM_SUVINIL$");
		}
	}

	public void setBooIncluirMP(boolean booIncluirMP) {
		this.booIncluirMP = booIncluirMP;
	}

	public boolean isBooIncluirMP() {
		return booIncluirMP;
	}

	public void setBooTirarISS(boolean booTirarISS) {
		this.booTirarISS = booTirarISS;
	}

	public boolean isBooTirarISS() {
		return booTirarISS;
	}

	public void setBooTemSuvinil(boolean booTemSuvinil) {
		this.booTemSuvinil = booTemSuvinil;
	}

	public boolean isBooTemSuvinil() {
		return booTemSuvinil;
	}

	/**
	 * The order matters: the buffers are restored first, the Suvinil block is chosen on that fresh
	 * text, and only then are the parameters bound.
	 */
	public ResultSet AbrirTodasNotas(BigDecimal codemp, BigDecimal topAcompCF,
			Timestamp dtIni, Timestamp dtFim) throws Exception {
		getTGFCAB().resetSqlBuf();
		getTGFCAB().appendSql(getTGFCAB2().getSqlBuf().toString());

		getTGFITE().resetSqlBuf();
		getTGFITE().appendSql(getTGFITE2().getSqlBuf().toString());

		getTGFSER().resetSqlBuf();
		getTGFSER().appendSql(getTGFSER2().getSqlBuf().toString());

		AtualizarSuvinil(isBooTemSuvinil());

		getTGFCAB().setNamedParameter("CODEMP", codemp);
		getTGFCAB().setNamedParameter("TOPNotaAcompCF", topAcompCF);
		getTGFCAB().setNamedParameter("DTINI", dtIni);
		getTGFCAB().setNamedParameter("DTFIM", dtFim);

		// These item flags are bound again for each note by setNotasParameters.
		getTGFITE().setNamedParameter("INCLUIRMP", booIncluirMP ? "S" : "N");
		getTGFITE().setNamedParameter("FSTEMBUT",
				estBibService.getFSTEmbut() ? "S" : "N");
		getTGFITE().setNamedParameter("USOPROD", booTirarISS ? "S" : "*");

		getTGFITE().setNamedParameter("CODEMP", codemp);
		getTGFITE().setNamedParameter("TOPNotaAcompCF", topAcompCF);
		getTGFITE().setNamedParameter("DTINI", dtIni);
		getTGFITE().setNamedParameter("DTFIM", dtFim);

		getTGFSER().setNamedParameter("CODEMP", codemp);
		getTGFSER().setNamedParameter("TOPNotaAcompCF", topAcompCF);
		getTGFSER().setNamedParameter("DTINI", dtIni);
		getTGFSER().setNamedParameter("DTFIM", dtFim);

		// The header query is executed only here and handed back wrapped in a ResultSetDecorator.
		return new ResultSetDecorator(getTGFCAB().executeQuery());
	}

	/**
	 * The caller must position rs_TGFCAB on a row; the item and service queries are re-executed
	 * for that row's NUNOTA.
	 */
	public InfoCF getInfo(ResultSet rs_TGFCAB) throws Exception {
		InfoCF result = null;

		try {
			// The note number is bound before the item and service queries execute further down.
			setNotasParameters(rs_TGFCAB.getBigDecimal("NUNOTA"));
			result = new InfoCF();
			result.fNumero = rs_TGFCAB.getBigDecimal("NUMNOTA");
			result.fDataEmissao = rs_TGFCAB.getTimestamp("DTNEG");

			DynamicVO maquinasVO = null;

			// The ECF machine is looked up by CODMAQ; a missing record becomes an exception that
			// names the code.
			try {
				maquinasVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
						"CadastroMaquina", rs_TGFCAB.getString("CODMAQ"));
			} catch (ObjectNotFoundException e) {
				throw new Exception("Código de ECF não encontrado. "
						+ rs_TGFCAB.getString("CODMAQ") + ".");
			}

			result.fSerieECF = maquinasVO.asString("NROSERIE");

			// The document model is right-padded with '0' to 2 characters.
			result.fModeloDocumento = StringUtils.padr(maquinasVO.asString("MODDOC"), 2, '0');

			result.fValorTotal = rs_TGFCAB.getBigDecimal("VLRNOTA");

			// The net discount is discount minus interest, floored at zero: 5.00 and 2.00 give
			// 3.00, while 1.00 and 2.00 give 0.
			if (rs_TGFCAB.getBigDecimal("VLRDESCTOT").doubleValue() >= rs_TGFCAB
					.getBigDecimal("VLRJURO").doubleValue()) {
				result.fDescontoTotal = rs_TGFCAB.getBigDecimal("VLRDESCTOT")
						.subtract(rs_TGFCAB.getBigDecimal("VLRJURO"));
			} else {
				result.fDescontoTotal = new BigDecimal(0);
			}

			BigDecimal vlrTotArr = new BigDecimal(0);
			boolean booTemServico = false;
			boolean booTemProduto = false;

			ResultSet rs_TGFITE = getTGFITE().executeQuery();
			ItemCF ultimoItemCF = null;
			try {
				// Os itens vêm ordenados por nota; para ao chegar em outra nota
				while (rs_TGFITE.next() && rs_TGFITE.getBigDecimal("NUNOTA").compareTo(
							rs_TGFCAB.getBigDecimal("NUNOTA")) == 0) {
						booTemProduto = true;

						ItemCF itemCF = new ItemCF();

						itemCF.codigo = rs_TGFITE.getBigDecimal("CODPROD");
						itemCF.volume = rs_TGFITE.getString("CODVOL");

						itemCF.descricao = rs_TGFITE.getString("DESCRPROD");

						// The brand is appended when that option is on and the brand is not empty;
						// otherwise, for TIPCONTEST E, the product's serial list is appended.
						if (estBibService.getFImpMarcaCF() && !StringUtils.isEmpty(rs_TGFITE.getString("MARCA"))) {
							itemCF.descricao = itemCF.descricao + " " + rs_TGFITE.getString("MARCA");
						} else if ("E".equals(rs_TGFITE.getString("TIPCONTEST"))) {
							itemCF.descricao = itemCF.descricao + " "
									+ getSerieProduto(rs_TGFITE.getBigDecimal("NUNOTA"), rs_TGFITE.getBigDecimal("SEQUENCIA"));
						}

						if (!rs_TGFITE.getString("CONTROLE").trim().isEmpty()) {
							itemCF.descricao = itemCF.descricao + " " + rs_TGFITE.getString("CONTROLE");
						}

						itemCF.quantidade = rs_TGFITE.getBigDecimal("QTDNEG");
						// Quantity and unit price are clamped to the lowest values the coupon
						// accepts, 0.001 and 0.01.
						if (itemCF.quantidade.doubleValue() < 0.001) {
							itemCF.quantidade = new BigDecimal("0.001");
						}
						itemCF.valorUnitario = rs_TGFITE.getBigDecimal("VLRUNIT");
						if (itemCF.valorUnitario.doubleValue() < 0.01) {
							itemCF.valorUnitario = new BigDecimal("0.01");
						}
						// DECVLR 3 keeps 3 decimals in the unit price; any other value uses 2.
						if (rs_TGFITE.getInt("DECVLR") == 3) {
							itemCF.decimaisValorUnitario = 3;
						} else {
							itemCF.decimaisValorUnitario = 2;
						}

						// IPI is spread over the unit price: unit 10.00, IPI 3.00 and quantity 2
						// give 11.50; a failed division is ignored and the price is kept.
						if (rs_TGFITE.getBigDecimal("VLRIPI")
								.doubleValue() != 0) {
							try {
								itemCF.valorUnitario = itemCF.valorUnitario
										.add(rs_TGFITE.getBigDecimal("VLRIPI")
												.divide(itemCF.quantidade, MathContext.DECIMAL128));
								if (itemCF.valorUnitario.doubleValue() < 0.01) {
									itemCF.valorUnitario = new BigDecimal("0.01");
								}
							} catch (Exception e) {
							}
						}

						// The first matching rule wins: CODTRIB 30, 3, 4 or 40 is exempt, 41 is
						// not taxed, and 10, 60 or 70 is substitution; after that, a nonzero
						// BASESUBSTIT means substitution, a zero ICMS rate means not taxed, and
						// anything else is taxed.
						itemCF.aliquota = rs_TGFITE.getBigDecimal("AliqICMS");
						// Verificar se isento
						if ((rs_TGFITE.getInt("CODTRIB") == 30)
								|| (rs_TGFITE.getInt("CODTRIB") == 3)
								|| (rs_TGFITE.getInt("CODTRIB") == 4)
								|| (rs_TGFITE.getInt("CODTRIB") == 40)) {
							itemCF.situacaoTributaria = SituacaoTributaria.stIsento;
						}
						// Verificar se Nao Tributado
						else if (rs_TGFITE.getInt("CODTRIB") == 41) {
							itemCF.situacaoTributaria = SituacaoTributaria.stNaoTributado;
						}
						// Verificar Substituição tributária
						// CodTrib de Substituição = 10, 60, 70
						else if ((rs_TGFITE.getInt("CODTRIB") == 10)
								|| (rs_TGFITE.getInt("CODTRIB") == 60)
								|| (rs_TGFITE.getInt("CODTRIB") == 70)) {
							itemCF.situacaoTributaria = SituacaoTributaria.stSubstituicao;
						} else if (rs_TGFITE.getBigDecimal("BASESUBSTIT")
								.doubleValue() != 0) {
							itemCF.situacaoTributaria = SituacaoTributaria.stSubstituicao;
						} else if (rs_TGFITE.getBigDecimal("AliqICMS")
								.doubleValue() == 0) {
							itemCF.situacaoTributaria = SituacaoTributaria.stNaoTributado;
						} else {
							itemCF.situacaoTributaria = SituacaoTributaria.stTributado;
						}

						itemCF.desconto = rs_TGFITE.getBigDecimal("VLRDESC");
						// Base = quantity rounded to 3 places × unit price rounded to its
						// decimals, e.g. 2.000 × 1.50 = 3.000, with a floor of 0.01.
						itemCF.baseImposto = BigDecimalUtil
								.getRounded(itemCF.quantidade, 3)
								.multiply(
										BigDecimalUtil
												.getRounded(
														itemCF.valorUnitario,
														itemCF.decimaisValorUnitario));

						if (itemCF.baseImposto.doubleValue() < 0.01) {
							itemCF.baseImposto = new BigDecimal("0.01");
						}

						// Accumulates base minus the rounded item discount across all products of
						// the note.
						vlrTotArr = vlrTotArr.add(itemCF.baseImposto
								.subtract(BigDecimalUtil.getRounded(
										itemCF.desconto, 2)));

						// Total = VLRTOT − (VLRDESC + VLRIPI + VLRSUBST), e.g. 100 − (5 + 3 + 2) =
						// 90, with a floor of 0.01.
						itemCF.valorTotal = rs_TGFITE.getBigDecimal("VLRTOT")
								.subtract(
										rs_TGFITE.getBigDecimal("VLRDESC")
												.add(rs_TGFITE
														.getBigDecimal("VLRIPI")
														.add(rs_TGFITE
																.getBigDecimal("VLRSUBST"))));

						if (itemCF.valorTotal.doubleValue() < 0.01) {
							itemCF.valorTotal = new BigDecimal("0.01");
						}

						itemCF.produtoNFE = rs_TGFITE.getString("PRODUTONFE");

						// Each item is added one step late, so the last product can still be
						// adjusted after the loop.
						if (ultimoItemCF != null) {
							result.add(ultimoItemCF);
						}
						ultimoItemCF = itemCF;
				}

				if (ultimoItemCF != null) {
					// With the net-value option on, an amount derived from the header totals and
					// the accumulated sum is taken from the last product's desconto only; its
					// valorTotal is left as it is.
					if (estBibService.getFVlrLiqCupom()) {
						vlrTotArr = rs_TGFCAB.getBigDecimal("VLRNOTA")
								.add(rs_TGFCAB.getBigDecimal("VLRDESCTOT")
										.subtract(
												rs_TGFCAB
														.getBigDecimal("VLRJURO")
														.subtract(vlrTotArr)));
						ultimoItemCF.desconto = ultimoItemCF.desconto
								.subtract(vlrTotArr);
					}

					result.add(ultimoItemCF);
				}

				// Services are read after the products and added at once, with no held-back item.
				ResultSet rs_TGFSER = getTGFSER().executeQuery();
				try {
					while (rs_TGFSER.next() && rs_TGFSER.getBigDecimal("NUNOTA").compareTo(rs_TGFCAB.getBigDecimal("NUNOTA")) == 0) {
							booTemServico = true;

							ItemCF itemCF = new ItemCF();

							itemCF.codigo = rs_TGFSER.getBigDecimal("CODPROD");
							itemCF.volume = rs_TGFSER.getString("CODVOL");

							// A positive BASEISS takes the ISS rate for the product and the
							// partner's city, and a missing rate throws; a partner with no city
							// leaves the rate and situation as ItemCF sets them, and a
							// non-positive BASEISS makes the service untaxed at rate 0.
							if (rs_TGFCAB.getBigDecimal("BASEISS").doubleValue() > 0) {
								ParceiroVO queTGFPAR = (ParceiroVO) entityFacade.findEntityByPrimaryKeyAsVO("Parceiro", rs_TGFCAB.getBigDecimal("CODPARC"));

								if (queTGFPAR.getProperty("CODCID") != null) {
									queISSProd().setNamedParameter("CODPROD",itemCF.codigo);
									queISSProd().setNamedParameter("CODCID", queTGFPAR.asBigDecimal("CODCID"));

									ResultSet rs_queISSProd = queISSProd().executeQuery();
									try {
										if (rs_queISSProd.next()) {
											itemCF.aliquota = rs_queISSProd.getBigDecimal("PERCINSS");
											itemCF.situacaoTributaria = SituacaoTributaria.stTributado;
										} else {
											throw new Exception("Produto " + itemCF.codigo + " com ISS não cadastrado.");
										}
									} finally {
										// Closed after each lookup; queISSProd() returns the same
										// cached object for the next service.
										PersistenceHelper.closeReleaseResources(rs_queISSProd, queISSProd());
									}
								}
							} else {
								itemCF.aliquota = new BigDecimal(0);
								itemCF.situacaoTributaria = SituacaoTributaria.stNaoTributado;
							}

							if (rs_TGFSER.getInt("DECVLR") == 3) {
								itemCF.decimaisValorUnitario = 3;
							} else {
								itemCF.decimaisValorUnitario = 2;
							}
							itemCF.descricao = rs_TGFSER.getString("DESCRPROD");
							itemCF.quantidade = rs_TGFSER.getBigDecimal("QTDNEG");
							if (itemCF.quantidade.doubleValue() < 0.001) {
								itemCF.quantidade = new BigDecimal("0.001");
							}
							itemCF.valorUnitario = rs_TGFSER.getBigDecimal("VLRUNIT");
							if (itemCF.valorUnitario.doubleValue() < 0.01) {
								itemCF.valorUnitario = new BigDecimal("0.01");
							}
							itemCF.desconto = rs_TGFSER.getBigDecimal("VLRDESC");
							// Same base rule as for products, with a floor of 0.01.
							itemCF.baseImposto = BigDecimalUtil.getRounded(itemCF.quantidade, 3)
									.multiply(BigDecimalUtil.getRounded(itemCF.valorUnitario,itemCF.decimaisValorUnitario));
							if (itemCF.baseImposto.doubleValue() < 0.01) {
								itemCF.baseImposto = new BigDecimal("0.01");
							}

							// Same total rule as for products.
							itemCF.valorTotal = rs_TGFSER
									.getBigDecimal("VLRTOT")
									.subtract(
											rs_TGFSER.getBigDecimal("VLRDESC")
													.add(rs_TGFSER
															.getBigDecimal("VLRIPI")
															.add(rs_TGFSER
																	.getBigDecimal("VLRSUBST"))));
							if (itemCF.valorTotal.doubleValue() < 0.01) {
								itemCF.valorTotal = new BigDecimal("0.01");
							}

							itemCF.produtoNFE = rs_TGFSER
									.getString("PRODUTONFE");

							result.add(itemCF);
					}
				} finally {
					// Closed before the item query is closed in the outer finally.
					PersistenceHelper.closeReleaseResources(rs_TGFSER,
							getTGFSER());
				}
			} finally {
				PersistenceHelper.closeReleaseResources(rs_TGFITE, getTGFITE());
			}

			// A note with no products and no services is rejected, naming its number, its ddMMyyyy
			// date and its unique number.
			if (!booTemServico && !booTemProduto) {
				throw new Exception("Não encontramos Produtos/Serviços para a nota: " + rs_TGFCAB.getString("NUMNOTA")
							+ StringUtils.formatTimestamp(rs_TGFCAB.getTimestamp("DTNEG"), "ddMMyyyy") + "(número único: "
							+ rs_TGFCAB.getString("NUNOTA") + ")");
			}

		} finally {
			// Rateio de Desconto aqui!
			if (result != null) {
				// Runs even while an exception is leaving the method, as soon as the InfoCF
				// exists; the exception still propagates.
				result.distribuirDescontoTotal();
			}
		}

		return result;
	}

	/**
	 * Joins every SERIE row with commas under a "SERIE:" prefix, e.g. rows A and B give
	 * "SERIE:A,B"; it returns "" when there are no rows and cuts anything over 160 characters to
	 * 157 plus "...".
	 */
	private String getSerieProduto(BigDecimal NUNOTA, BigDecimal SEQUENCIA)
			throws Exception {
		String result = "";
		queTGFSER().setNamedParameter("NUNOTA", NUNOTA);
		queTGFSER().setNamedParameter("SEQUENCIA", SEQUENCIA);

		ResultSet rs_queTGFSER = queTGFSER().executeQuery();
		try {
			while (rs_queTGFSER.next()) {
				result = result + rs_queTGFSER.getString("SERIE") + ",";
			}

			// Drops the trailing comma left by the loop.
			if (!result.isEmpty()) {
				result = "SERIE:" + StringUtils.copy(result, 0, result.length() - 1);
			}

			if (result.length() > 160) {
				result = StringUtils.copy(result, 0, 157) + "...";
			}
		} finally {
			PersistenceHelper.closeReleaseResources(rs_queTGFSER, queTGFSER);
		}
		return result;
	}

	/**
	 * Rebinds the item flags and points both the item and service queries at the given note.
	 */
	private void setNotasParameters(BigDecimal nuNota) throws Exception {
		getTGFITE().setNamedParameter("INCLUIRMP", booIncluirMP ? "S" : "N");
		getTGFITE().setNamedParameter("FSTEMBUT",
				estBibService.getFSTEmbut() ? "S" : "N");
		getTGFITE().setNamedParameter("USOPROD", booTirarISS ? "S" : "*");

		getTGFITE().setNamedParameter("NUNOTA", nuNota);
		getTGFSER().setNamedParameter("NUNOTA", nuNota);
	}
}
