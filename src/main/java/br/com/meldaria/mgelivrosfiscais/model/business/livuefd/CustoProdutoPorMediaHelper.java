/*
 * Reads a cost figure for a product at a date from one of two SQL queries and divides it by the
 * row's QTDEST. The constructor loads both queries, adjusts their text for the database and for
 * the cost parameters read from EstBibService, and binds the inventory sequence. After that,
 * getCustoProdutoPorMedia can be called again and again, rebinding product, company and date on
 * each call. Both queries and the result-set field are shared by every call on one instance.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.sql.LoaderLivUEFD;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;

public class CustoProdutoPorMediaHelper {
	private LivDEFD dmEFD = null;
	private EstBibService estbib = null;
	private LivDLiv dmLIV = null;

	JdbcWrapper jdbc;
	EntityFacade entityFacade;
	NativeSql queCustoMedioEstTerc; 
	NativeSql queCustoMedio;

	/**
	 * Reassigned on every lookup and closed on both branches once the row check has run.
	 */
	ResultSetDecorator rs_queCustoMedio = null;
	LivUEFDService.DadosIndiceCusto dados = null;

	
	public CustoProdutoPorMediaHelper(JdbcWrapper jdbc, EntityFacade entityFacade, BigDecimal sequenciaInventario) throws Exception  {
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
		
		dmEFD = new LivDEFD(jdbc, entityFacade);
		estbib = new EstBibService(this.jdbc, entityFacade);
		dmLIV = new LivDLiv(entityFacade.getJdbcWrapper());
		queCustoMedio = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queCustoMedio.sql");
		queCustoMedio.setReuseStatements(true);
		
		queCustoMedioEstTerc = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queCustoMedioEstTerc.sql");
		
		// Only the query used when isEstoqueTerceiro is true gets an owner, and only on SQL
		// Server.
		if (PersistenceHelper.isDatabaseSqlServer()) {
			dmEFD.setOwner(queCustoMedioEstTerc, PersistenceHelper.getGloOwnerSQL(jdbc));
		}
		
		queCustoMedioEstTerc.setReuseStatements(true);
		
		// One database tag is removed from each query: ORACLE on Oracle, and SQL_SERVER on every
		// other database.
		if (PersistenceHelper.isDatabaseOracle()) { 
			queCustoMedio.removeSQLComment("ORACLE");
			queCustoMedioEstTerc.removeSQLComment("ORACLE");
		}
		else {
			queCustoMedio.removeSQLComment("SQL_SERVER");
			queCustoMedioEstTerc.removeSQLComment("SQL_SERVER");
		}
		
		// Must run before any query executes, because it edits the SQL text according to the
		// parameters. It reads estbib, which is created above.
		atualizarTGFCUS();
		// A null sequence becomes 0, and intValue drops any fraction, so 2.7 binds as 2. Only
		// queCustoMedio receives the sequence.
		int seqInventario = BigDecimalUtil.getValueOrZero(sequenciaInventario).intValue();
		dmLIV.colocarSequenciaInventarioNaQuery(queCustoMedio, seqInventario);
	}
	
	/**
	 * Returns zero when the query yields no row or QTDEST is not positive; otherwise it returns
	 * the chosen cost divided by QTDEST. Only the first row is read.
	 */
	public BigDecimal getCustoProdutoPorMedia(Timestamp datInventario, int indiceCusto, boolean isEstoqueTerceiro, BigDecimal codProd, BigDecimal codEmp, boolean booUsaMaiorCusto) throws Exception {
		BigDecimal custo;
		BigDecimal result = BigDecimal.ZERO;

		if (isEstoqueTerceiro) {
			queCustoMedioEstTerc.setNamedParameter("CODPROD", codProd);
			queCustoMedioEstTerc.setNamedParameter("CODEMP", codEmp);
			// DTCONTAGEM and DTATUAL are both bound to the same inventory date, in both branches.
			queCustoMedioEstTerc.setNamedParameter("DTCONTAGEM", datInventario);
			queCustoMedioEstTerc.setNamedParameter("DTATUAL", datInventario);
			rs_queCustoMedio = new ResultSetDecorator(queCustoMedioEstTerc.executeQuery(), "queCustoMedioEstTerc");
		} else {
			queCustoMedio.setNamedParameter("CODPROD", codProd);
			queCustoMedio.setNamedParameter("CODEMP", codEmp);
			queCustoMedio.setNamedParameter("DTCONTAGEM", datInventario);
			queCustoMedio.setNamedParameter("DTATUAL", datInventario);
			rs_queCustoMedio = new ResultSetDecorator(queCustoMedio.executeQuery(), "queCustoMedio");
		}

		if (rs_queCustoMedio.next()) {
			try {
				// Each check throws when its parameter is off but the row counts more than one
				// company, local or control; the message tells the user the cost must be
				// recalculated.
				if (!estbib.getFCustoPorEmpresa() && rs_queCustoMedio.getBigDecimal("QTDEMPCUS").intValue() > 1) {
					throw new Exception("Produto " + codProd + " possui mais de uma Empresa " + "na TGFCUS e o parâmetro CUSTOPOREMP está desligado. O parâmetro CUSTOPOREMP já esteve ligado " + "e agora está desligado, então será necessário recalcular o custo.");
				}

				if (!estbib.getFUsaLocalCusto() && rs_queCustoMedio.getBigDecimal("QTDLOCCUS").intValue() > 1) {
					throw new Exception("Produto " + codProd + " possui mais de um Local " + "na TGFCUS e o parâmetro CUSTOPORLOC está desligado. O parâmetro CUSTOPORLOC já esteve ligado " + "e agora está desligado, então será necessário recalcular o custo");
				}

				if (!estbib.getFUsaControleCusto() && rs_queCustoMedio.getBigDecimal("QTDCONTCUS").intValue() > 1) {
					throw new Exception("Produto " + codProd + " possui mais de um Controle " + "na TGFCUS e o parâmetro CUSTOPORCONT está desligado. O parâmetro CUSTOPORCONT já esteve ligado " + "e agora está desligado, então será necessário recalcular o custo");
				}
				
				// Takes the greater of the two columns named through getNameCusto from dados. A
				// null column counts as zero, and on a tie custoA is kept.
				if (booUsaMaiorCusto) {
					BigDecimal custoA = BigDecimalUtil.getValueOrZero(rs_queCustoMedio.getBigDecimal(getNameCusto(dados.getCustoA())));
					BigDecimal custoB = BigDecimalUtil.getValueOrZero(rs_queCustoMedio.getBigDecimal(getNameCusto(dados.getCustoB())));

					if (custoA.compareTo(custoB) < 0) {
						custo = custoB;
					} else {
						custo = custoA;
					}
				} else {
					// indiceCusto 0, 1 and 2 select CUSMEDICM, CUSSEMICM and CUSGER, and any other
					// value, negatives included, selects CUSREP. This numbering starts at 0,
					// unlike getNameCusto, which starts at 1.
					switch (indiceCusto) {
					case 0: {
						custo = rs_queCustoMedio.getBigDecimal("CUSMEDICM");
						break;
					}
					case 1: {
						custo = rs_queCustoMedio.getBigDecimal("CUSSEMICM");
						break;
					}
					case 2: {
						custo = rs_queCustoMedio.getBigDecimal("CUSGER");
						break;
					}
					default: {
						custo = rs_queCustoMedio.getBigDecimal("CUSREP");
						break;
					}
					}
				}
				
				if (rs_queCustoMedio.getBigDecimal("QTDEST").compareTo(BigDecimal.ZERO) > 0) {
					// Keeps six significant digits, rounded down: a cost of 100 over a QTDEST of 3
					// gives 33.3333.
					custo = custo.divide(rs_queCustoMedio.getBigDecimal("QTDEST"), new MathContext(6, RoundingMode.DOWN));
				}
				else {
					custo = BigDecimal.ZERO;
				}

				result = custo;
			} finally {
				// Because the close is in finally, the result set is released even when one of the
				// checks above throws.
				JdbcUtils.closeResultSet(rs_queCustoMedio);
			}
		} else {
			JdbcUtils.closeResultSet(rs_queCustoMedio);
		}
		return result;
	}
	
	/**
	 * For each of the company, control and local parameters that is on, removes the matching tag
	 * from both queries. A parameter that is off leaves its tag in place.
	 */
	private void atualizarTGFCUS() {
		if (estbib.getFCustoPorEmpresa()) {
			queCustoMedio.removeSQLComment("CODEMP");
			queCustoMedioEstTerc.removeSQLComment("CODEMP");
		}

		if (estbib.getFUsaControleCusto()) {
			queCustoMedio.removeSQLComment("CONTROLE");
			queCustoMedioEstTerc.removeSQLComment("CONTROLE");
		}

		if (estbib.getFUsaLocalCusto()) {
			queCustoMedio.removeSQLComment("CODLOCAL");
			queCustoMedioEstTerc.removeSQLComment("CODLOCAL");
		}
	}

	/**
	 * Maps 1 to CUSMEDICM, 2 to CUSSEMICM, 3 to CUSGER and 4 to CUSREP; every other value, such as
	 * 0, maps to CUSMED.
	 */
	private String getNameCusto(int tipoCusto) throws Exception {
		String result;

		if (tipoCusto == 1) {
			result = "CUSMEDICM";
		} else if (tipoCusto == 2) {
			result = "CUSSEMICM";
		} else if (tipoCusto == 3) {
			result = "CUSGER";
		} else if (tipoCusto == 4) {
			result = "CUSREP";
		} else {
			result = "CUSMED";
		}

		return result;
	} 
}
