package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.supersintegra.sql.LoaderSuperSintegraSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Set;

public class SuperSintegraService {
	private JdbcWrapper jdbc;
	private LivDLiv dmLiv = null;
	private NativeSql queRegE360_01;
	private NativeSql queRegE360_05;
	private String defaultRegE360_01;
	private String defaultRegE360_05;

	/**
	 * Precondition: the caller has already moved rsRegE340 onto its first row. The do-while reads
	 * that row before calling next(), so an empty or unpositioned result set must not be passed
	 * in. Returns the number of lines written.
	 */
	private int gravaRegistroE340(Set<String> flisMarcados, ResultSet rsRegE340) throws Exception {
		int result = 0;
	  
		do {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMRegE340Bean mRegE340 = new QueMRegE340Bean();
			mRegE340.setREG("E340");
			mRegE340.setCOD_AJ(StringUtils.stringZero(Integer.valueOf(rsRegE340.getInt("COD_AJ")), 3));
			mRegE340.setVL_AJ(rsRegE340.getBigDecimal("Vl_AJ"));
			mRegE340.setNUM_DA(rsRegE340.getString("NUM_DA"));
			mRegE340.setNUM_PROC(rsRegE340.getString("NUM_PROC"));
			// IND_PROC is tested through getBigDecimal because getLong returns 0 for SQL NULL. A
			// missing value therefore becomes 9, not 0.
			if (rsRegE340.getBigDecimal("IND_PROC") == null) {
				mRegE340.setIND_PROC(9L);
			} else {
				mRegE340.setIND_PROC(rsRegE340.getLong("IND_PROC"));
			}
			mRegE340.setDESC_PROC(rsRegE340.getString("DESC_PROC"));
			mRegE340.setCOD_INF_OBS(getCodigoDaObservacao(rsRegE340.getBigDecimal("COD_INF_OBS")));

			insereLinhaTxt(mRegE340, mRegE340.getREG());

			result++;
		} while (rsRegE340.next());

		return result;
	}

	/**
	 * Same precondition as gravaRegistroE340: rsRegE350 must already be on its first row.
	 */
	private int gravaRegistroE350(Set<String> flisMarcados, ResultSet rsRegE350) throws Exception {
		int result = 0;

		do {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMRegE350Bean mRegE350 = new QueMRegE350Bean();
			mRegE350.setREG("E350");
			mRegE350.setCOD_OR(StringUtils.stringZero(Integer.valueOf(rsRegE350.getInt("COD_OR")), 3));
			mRegE350.setVL_OR(rsRegE350.getBigDecimal("VL_OR"));
			mRegE350.setDT_VCTO(StringUtils.formatTimestamp(rsRegE350.getTimestamp("DT_VCTO"), "ddMMyyyy"));
			mRegE350.setCOD_REC(rsRegE350.getString("COD_REC"));
			mRegE350.setUF_OR(rsRegE350.getString("UF_OR"));
			mRegE350.setNUM_PROC(rsRegE350.getString("NUM_PROC"));
			// A NULL IND_PROC becomes 9, as in E340; getLong alone would give 0.
			if (rsRegE350.getBigDecimal("IND_PROC") == null) {
				mRegE350.setIND_PROC(9L);
			} else {
				mRegE350.setIND_PROC(rsRegE350.getLong("IND_PROC"));
			}

			mRegE350.setDESC_PROC(rsRegE350.getString("DESC_PROC"));
			mRegE350.setCOD_INF_OBS(getCodigoDaObservacao(rsRegE350.getBigDecimal("COD_INF_OBS")));

			insereLinhaTxt(mRegE350, mRegE350.getREG());

			result++;
		} while (rsRegE350.next());

		return result;
	}

	/**
	 * Always writes exactly one E360 line and returns 1. Steps run in a fixed order because later
	 * values are derived from earlier ones.
	 */
	private int gravaRegistroE360(Set<String> flisMarcados, String comUF, BigDecimal fEmpresa, Date datIni, Date datFim) throws Exception {
		int result = 0;
		boolean booGravar360 = false;

		ResultSetDecorator rsRegE360_01 = null;
		ResultSetDecorator rsTot340 = null;
		ResultSetDecorator rsRegE360_05 = null;
		NativeSql queTot340 = null;
		NativeSql queTot350 = null;
		ResultSetDecorator rsTot350 = null;
		try {
			QueMRegE360Bean queMRegE360 = new QueMRegE360Bean();
			queMRegE360.setREG("E360");

			// The statement is rebuilt from defaultRegE360_01 on every call because
			// removeSQLComment edits the buffer. Without the reset, a UF filter enabled in one
			// call would stay active in a later call made with "TODAS".
			queRegE360_01.resetSqlBuf();
			queRegE360_01.appendSql(defaultRegE360_01);
			if (!"TODAS".equalsIgnoreCase(StringUtils.trim(comUF))) {
				queRegE360_01.removeSQLComment("COLOCAR_UFDESTINO");
				queRegE360_01.setNamedParameter("UF", comUF);
			}
			queRegE360_01.setNamedParameter("CODEMP", fEmpresa);
			queRegE360_01.setNamedParameter("DTINI", datIni);
			queRegE360_01.setNamedParameter("DTFIM", datFim);

			rsRegE360_01 = new ResultSetDecorator(queRegE360_01.executeQuery());
			if (rsRegE360_01.next()) {
				queMRegE360.setVL_01(rsRegE360_01.getBigDecimal(1));
			} else {
				queMRegE360.setVL_01(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsRegE360_01);

			// Totals of the E340 adjustments, by code range
			queTot340 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTot340.sql");
			// One statement is reused for every code range. CODEMP and DTINICIO stay bound, and
			// only CODINI/CODFIM are rebound: 100–199 gives VL_02, 200–299 VL_03, 400–499 VL_06,
			// 500–599 VL_07 and 600–699 VL_13.
			queTot340.setReuseStatements(true);
			queTot340.setNamedParameter("CODEMP", fEmpresa);
			queTot340.setNamedParameter("DTINICIO", datIni);
			queTot340.setNamedParameter("CODINI", new BigDecimal(100));
			queTot340.setNamedParameter("CODFIM", new BigDecimal(199));

			rsTot340 = new ResultSetDecorator(queTot340.executeQuery());
			if (rsTot340.next()) {
				queMRegE360.setVL_02(rsTot340.getBigDecimal(1));
			} else {
				queMRegE360.setVL_02(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot340);

			queTot340.setNamedParameter("CODINI", new BigDecimal(200));
			queTot340.setNamedParameter("CODFIM", new BigDecimal(299));

			rsTot340 = new ResultSetDecorator(queTot340.executeQuery());
			if (rsTot340.next()) {
				queMRegE360.setVL_03(rsTot340.getBigDecimal(1));
			} else {
				queMRegE360.setVL_03(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot340);

			// The sum is taken in double and rounded to 2 places. For example, 100.10 + 20.05 +
			// 0.30 gives 120.45.
			queMRegE360.setVL_04(BigDecimalUtil.getRounded(
					new BigDecimal(queMRegE360.getVL_01().doubleValue() + queMRegE360.getVL_02().doubleValue() + queMRegE360.getVL_03().doubleValue()), 2));

			// Rebuilt from defaultRegE360_05 for the same reason as the first query, so a previous
			// call's UF filter does not carry over.
			queRegE360_05.resetSqlBuf();
			queRegE360_05.appendSql(defaultRegE360_05);
			if (!"TODAS".equalsIgnoreCase(comUF)) {
				queRegE360_05.removeSQLComment("COLOCAR_UFORIGEM");
				queRegE360_05.setNamedParameter("UF", comUF);
			}
			queRegE360_05.setNamedParameter("CODEMP", fEmpresa);
			queRegE360_05.setNamedParameter("DTINI", datIni);
			queRegE360_05.setNamedParameter("DTFIM", datFim);

			rsRegE360_05 = new ResultSetDecorator(queRegE360_05.executeQuery());
			if (rsRegE360_05.next()) {
				booGravar360 = booGravar360 || (rsRegE360_05.getDouble(1) > 0);
				queMRegE360.setVL_05(rsRegE360_05.getBigDecimal(1));
			} else {
				queMRegE360.setVL_05(BigDecimal.ZERO);
			}
			PersistenceHelper.closeReleaseResources(rsRegE360_05, queRegE360_05);

			queTot340.setNamedParameter("CODINI", new BigDecimal(400));
			queTot340.setNamedParameter("CODFIM", new BigDecimal(499));

			rsTot340 = new ResultSetDecorator(queTot340.executeQuery());
			if (rsTot340.next()) {
				booGravar360 = booGravar360 || (rsTot340.getDouble(1) > 0);
				queMRegE360.setVL_06(rsTot340.getBigDecimal(1));
			} else {
				queMRegE360.setVL_06(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot340);

			queTot340.setNamedParameter("CODINI", new BigDecimal(500));
			queTot340.setNamedParameter("CODFIM", new BigDecimal(599));

			rsTot340 = new ResultSetDecorator(queTot340.executeQuery());
			if (rsTot340.next()) {
				booGravar360 = booGravar360 || (rsTot340.getDouble(1) > 0);
				queMRegE360.setVL_07(rsTot340.getBigDecimal(1));
			} else {
				queMRegE360.setVL_07(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot340);

			queMRegE360.setVL_08(BigDecimalUtil.getRounded(
					new BigDecimal(queMRegE360.getVL_05().doubleValue() + queMRegE360.getVL_06().doubleValue() + queMRegE360.getVL_07().doubleValue()), 2));

			queMRegE360.setVL_09(dmLiv.getValorTGFAJA(fEmpresa, new BigDecimal(9), datIni, "C", 0L));

			queMRegE360.setVL_10(
					BigDecimalUtil.getRounded(new BigDecimal(queMRegE360.getVL_08().doubleValue() + queMRegE360.getVL_09().doubleValue()), 2));

			// Only one of VL_11 and VL_12 is nonzero here. For example, VL_10 = 150 and VL_04 =
			// 120 give VL_11 = 30 and VL_12 = 0.
			if (queMRegE360.getVL_10().doubleValue() >= queMRegE360.getVL_04().doubleValue()) {
				queMRegE360.setVL_11(BigDecimalUtil
						.getRounded(new BigDecimal(queMRegE360.getVL_10().doubleValue() - queMRegE360.getVL_04().doubleValue()), 2));
				queMRegE360.setVL_12(BigDecimal.ZERO);
			} else {
				queMRegE360.setVL_11(BigDecimal.ZERO);
				queMRegE360.setVL_12(BigDecimalUtil
						.getRounded(new BigDecimal(queMRegE360.getVL_04().doubleValue() - queMRegE360.getVL_10().doubleValue()), 2));
			}

			queTot340.setNamedParameter("CODINI", new BigDecimal(600));
			queTot340.setNamedParameter("CODFIM", new BigDecimal(699));

			rsTot340 = new ResultSetDecorator(queTot340.executeQuery());
			if (rsTot340.next()) {
				queMRegE360.setVL_13(rsTot340.getBigDecimal(1));
			} else {
				queMRegE360.setVL_13(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot340);

			// VL_14 must be computed after VL_11 and VL_12 are set, because a negative result is
			// moved back into VL_11.
			queMRegE360.setVL_14(
					BigDecimalUtil.getRounded(new BigDecimal(queMRegE360.getVL_12().doubleValue() - queMRegE360.getVL_13().doubleValue()), 2));
			// A negative VL_14 is folded into VL_11, and VL_14 is clamped to zero. For example,
			// VL_12 = 30 and VL_13 = 50 give VL_14 = -20, so VL_11 becomes 0 + 20 = 20 and VL_14
			// becomes 0.
			if (queMRegE360.getVL_14().doubleValue() < 0) {
				queMRegE360.setVL_11(BigDecimalUtil.getRounded(
						new BigDecimal(queMRegE360.getVL_11().doubleValue() + Math.abs(queMRegE360.getVL_14().doubleValue())), 2));
				queMRegE360.setVL_14(BigDecimal.ZERO);
			}

			// Totals of the E350 obligations, by obligation code
			queTot350 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTot350.sql");
			// Reused like queTot340, with only COD_OR rebound: 1, 2, 3, 4, 90, -1 and 999 fill
			// VL_15 to VL_20 and VL_99, in that order.
			queTot350.setReuseStatements(true);
			queTot350.setNamedParameter("CODEMP", fEmpresa);
			queTot350.setNamedParameter("DTINICIO", datIni);
			queTot350.setNamedParameter("COD_OR", new BigDecimal(1));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_15(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_15(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(2));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_16(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_16(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(3));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_17(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_17(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(4));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_18(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_18(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(90));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_19(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_19(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(-1)); 

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_20(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_20(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(999));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_99(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_99(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			insereLinhaTxt(queMRegE360, queMRegE360.getREG());

			result++;

		} finally {
			PersistenceHelper.closeReleaseResources(queTot340);
			PersistenceHelper.closeReleaseResources(queTot350);
		}

		return result;
	}

	/**
	 * Same precondition: rsRegE365 must already be on its first row. Each row writes one E365 line
	 * with its VL_OR and UF_OR values.
	 */
	private int gravaRegistroE365(Set<String> flisMarcados, ResultSet rsRegE365) throws Exception {
		int result = 0;

		do {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMRegE365Bean mRegE365 = new QueMRegE365Bean();
			mRegE365.setREG("E365");
			mRegE365.setVL_OR_UF(rsRegE365.getBigDecimal("VL_OR"));
			mRegE365.setUF(rsRegE365.getString("UF_OR"));

			insereLinhaTxt(mRegE365, mRegE365.getREG());

			result++;
		} while (rsRegE365.next());

		return result;
	}
}
