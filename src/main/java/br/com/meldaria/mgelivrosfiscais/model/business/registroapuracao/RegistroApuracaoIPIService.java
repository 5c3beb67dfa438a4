/*
 * Reads and writes the IPI apuração lines of TGFLOU for one company and period.
 * getDemonstrativosFromDataBase loads the four adjustment lines, the saldo credor and the
 * observations into a DemonstrativoIPI, and falls back to the previous month's final saldo credor.
 * getDemonstrativosFromScreen builds the same object from the XML the screen posts. The three
 * write methods all end in gravar, which deletes and reinserts the row for one code. Reads use the
 * jdbc given to the constructor; writes use the jdbc passed to each call.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import org.jdom.Element;

/**
 * The IPI apuração lines in TGFLOU: one row per company, reference date (the first day of the
 * period), tax type and line code (TipoRegistroTGFLOU). The four adjustment lines also keep their
 * description, adjustment code, process origin and process number.
 */
public class RegistroApuracaoIPIService {

	/** The code of the row that holds the period's observations. */
	private static final int CODIGO_OBSERVACAO = 0;

	/**
	 * Used only by the reading methods (getDemonstrativosFromDataBase and buscarValor); every
	 * write method takes its own JdbcWrapper, so a caller may pass a different wrapper for
	 * writing.
	 */
	private JdbcWrapper jdbc;

	/**
	 * The lines are read and written with SQL on jdbc; the entity facade is not needed.
	 */
	public RegistroApuracaoIPIService(EntityFacade entityFacade, JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	/**
	 * The demonstratives stored for the period of type "P". Without a saldo credor of the period
	 * itself, the saldo credor of the previous period is carried over.
	 */
	public DemonstrativoIPI getDemonstrativosFromDataBase(BigDecimal codEmp, Timestamp dataInicial) throws Exception {
		// Starts from the defaults, so any line without a row in TGFLOU is reported as zero or
		// empty rather than null.
		DemonstrativoIPI demonstrativo = new DemonstrativoIPI();
		// Without a company or date nothing is queried, not even the previous-month fallback, and
		// the all-default demonstrativo is returned.
		if (codEmp == null || dataInicial == null) {
			return demonstrativo;
		}

		NativeSql sqlLinhas = null;
		ResultSet rsetLinhas = null;
		try {
			sqlLinhas = new NativeSql(jdbc);
			sqlLinhas.appendSql(" SELECT LOU.CODIGO, LOU.VALOR, LOU.OBSERVACAO, LOU.CODAJUSTE, LOU.ORIGPROCESSO, LOU.NUMPROCESSO");
			sqlLinhas.appendSql(" FROM TGFLOU LOU");
			// Matches the exact reference date only, unlike buscarValor, which compares year and
			// month.
			sqlLinhas.appendSql(" WHERE LOU.CODEMP = :CODEMP AND LOU.DTREF = :DTREF AND LOU.TIPOIMPOSTO = 'P'");
			sqlLinhas.setNamedParameter("CODEMP", codEmp);
			sqlLinhas.setNamedParameter("DTREF", dataInicial);
			rsetLinhas = sqlLinhas.executeQuery();

			// Rows whose code matches no branch, such as the totals, are skipped. There is no
			// ORDER BY, so if two rows shared a code, whichever came last would win.
			while (rsetLinhas.next()) {
				int codigo = rsetLinhas.getInt("CODIGO");
				BigDecimal valor = BigDecimalUtil.getValueOrZero(rsetLinhas.getBigDecimal("VALOR"));
				String obs = StringUtils.getNullAsEmpty(rsetLinhas.getString("OBSERVACAO"));
				String ajuste = StringUtils.getNullAsEmpty(rsetLinhas.getString("CODAJUSTE"));
				String origProc = StringUtils.getNullAsEmpty(rsetLinhas.getString("ORIGPROCESSO"));
				String numProc = StringUtils.getNullAsEmpty(rsetLinhas.getString("NUMPROCESSO"));

				// Codes map to fields through the enum: CODIGO 12 becomes outrosDebitos, 4
				// estornoDebitos, 5 outrosCreditos and 10 estornoCreditos.
				if (codigo == TipoRegistroTGFLOU.OUTROS_DEBITOS.getCodigo()) {
					demonstrativo.outrosDebitos = new LinhaAjuste(valor, obs, ajuste, origProc, numProc);
				} else if (codigo == TipoRegistroTGFLOU.ESTORNO_DEBITO.getCodigo()) {
					demonstrativo.estornoDebitos = new LinhaAjuste(valor, obs, ajuste, origProc, numProc);
				} else if (codigo == TipoRegistroTGFLOU.OUTROS_CREDITOS.getCodigo()) {
					demonstrativo.outrosCreditos = new LinhaAjuste(valor, obs, ajuste, origProc, numProc);
				} else if (codigo == TipoRegistroTGFLOU.ESTORNO_CREDITO.getCodigo()) {
					demonstrativo.estornoCreditos = new LinhaAjuste(valor, obs, ajuste, origProc, numProc);
				} else if (codigo == TipoRegistroTGFLOU.SALDO_CREDOR_PERIODO_ANTERIOR.getCodigo()) {
					// Only the value of code 7 is kept; its texts are dropped.
					demonstrativo.saldoCredor = valor;
				} else if (codigo == CODIGO_OBSERVACAO) {
					demonstrativo.observacoes = obs;
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetLinhas);
			NativeSql.releaseResources(sqlLinhas);
		}

		// Any zero triggers the fallback, whether there is no code 7 row or it holds 0, and the
		// previous month's code 17 total is used instead. For example, with code 7 absent and a
		// code 17 row of 150.00 last month, saldoCredor becomes 150.00. A negative code 7 value is
		// kept.
		if (demonstrativo.saldoCredor.signum() == 0) {
			Calendar anterior = Calendar.getInstance();
			anterior.setTime(dataInicial);
			// Calendar clamps the day when the previous month is shorter, so the 31st becomes that
			// month's last day. This does not matter, because buscarValor compares only year and
			// month.
			anterior.add(Calendar.MONTH, -1);
			demonstrativo.saldoCredor = buscarValor(codEmp, new Timestamp(anterior.getTimeInMillis()),
					TipoRegistroTGFLOU.SALDO_CREDOR.getCodigo());
		}

		return demonstrativo;
	}

	/**
	 * The demonstratives as the screen sends them back, under the names buscarDemonstrativos
	 * answers with; absent values are zero or empty.
	 */
	public DemonstrativoIPI getDemonstrativosFromScreen(Element parametros) {
		// Each adjustment line is read from five child elements (see linhaDaTela). A missing
		// element yields zero or an empty text.
		DemonstrativoIPI demonstrativo = new DemonstrativoIPI();
		demonstrativo.outrosDebitos = linhaDaTela(parametros, "OutrosDebitos");
		demonstrativo.estornoDebitos = linhaDaTela(parametros, "EstornoDebitos");
		demonstrativo.outrosCreditos = linhaDaTela(parametros, "OutrosCreditos");
		demonstrativo.estornoCreditos = linhaDaTela(parametros, "EstornoCreditos");
		demonstrativo.saldoCredor = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "saldoCredor"));
		demonstrativo.observacoes = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "observacoes"));
		return demonstrativo;
	}

	/**
	 * Writes one line's value, replacing the row stored for it.
	 */
	public void gravarDadosTGFLOU(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dataReferencia, String tipoImposto,
			TipoRegistroTGFLOU tipo, BigDecimal valor) throws Exception {
		// The row is written with empty description, adjustment code and process fields, so this
		// overload clears any text previously kept on that code's row.
		gravar(jdbc, codEmp, dataReferencia, tipoImposto, tipo.getCodigo(), valor, new LinhaAjuste(valor, "", "", "", ""));
	}

	/**
	 * Writes one of the four adjustment lines (estorno/outros of débitos and créditos) with its
	 * description, adjustment code and process.
	 */
	public void gravarDadosTGFLOU(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dataReferencia, String tipoImposto,
			TipoRegistroTGFLOU tipo, DemonstrativoIPI demonstrativo) throws Exception {
		LinhaAjuste linha;
		switch (tipo) {
		case OUTROS_DEBITOS:
			linha = demonstrativo.outrosDebitos;
			break;
		case ESTORNO_DEBITO:
			linha = demonstrativo.estornoDebitos;
			break;
		case OUTROS_CREDITOS:
			linha = demonstrativo.outrosCreditos;
			break;
		case ESTORNO_CREDITO:
			linha = demonstrativo.estornoCreditos;
			break;
		default:
			// Any other type, such as SALDO_CREDOR, fails before gravar is reached, so nothing is
			// deleted or inserted.
			throw new IllegalArgumentException("A linha " + tipo + " não é um ajuste da apuração do IPI.");
		}
		gravar(jdbc, codEmp, dataReferencia, tipoImposto, tipo.getCodigo(), linha.valor, linha);
	}

	/**
	 * Writes the observations of the period as the row of code 0.
	 */
	public void gravarObservacaoTGFLOU(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dataReferencia, String tipoImposto,
			BigDecimal valor, String observacoes) throws Exception {
		// Null becomes empty before the trim, so a null or blank observation is stored as an empty
		// string.
		gravar(jdbc, codEmp, dataReferencia, tipoImposto, CODIGO_OBSERVACAO, valor,
				new LinhaAjuste(valor, StringUtils.getNullAsEmpty(observacoes).trim(), "", "", ""));
	}

	private void gravar(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dataReferencia, String tipoImposto, int codigo,
			BigDecimal valor, LinhaAjuste linha) throws Exception {
		// Shared by every write. The row for (CODEMP, DTREF, TIPOIMPOSTO, CODIGO) is replaced as a
		// whole, on the caller's jdbc rather than the field.
		NativeSql sqlGravar = new NativeSql(jdbc);
		try {
			// The nine parameters are bound once and reused by both statements; the DELETE needs
			// only the first four.
			sqlGravar.setNamedParameter("CODEMP", codEmp);
			sqlGravar.setNamedParameter("DTREF", dataReferencia);
			sqlGravar.setNamedParameter("TIPOIMPOSTO", tipoImposto);
			sqlGravar.setNamedParameter("CODIGO", BigDecimal.valueOf(codigo));
			// A null value is stored as zero, so VALOR is never null in a row written here.
			sqlGravar.setNamedParameter("VALOR", BigDecimalUtil.getValueOrZero(valor));
			sqlGravar.setNamedParameter("OBSERVACAO", linha.obs);
			sqlGravar.setNamedParameter("CODAJUSTE", linha.ajuste);
			sqlGravar.setNamedParameter("ORIGPROCESSO", linha.origProc);
			sqlGravar.setNamedParameter("NUMPROCESSO", linha.numProc);

			// Deleting first lets the same insert serve both a new line and an existing one,
			// leaving one row for the key instead of a second.
			sqlGravar.executeUpdate("DELETE FROM TGFLOU WHERE CODEMP = :CODEMP AND DTREF = :DTREF"
					+ " AND TIPOIMPOSTO = :TIPOIMPOSTO AND CODIGO = :CODIGO");
			sqlGravar.executeUpdate("INSERT INTO TGFLOU (CODEMP, DTREF, TIPOIMPOSTO, CODIGO, VALOR, OBSERVACAO, CODAJUSTE,"
					+ " ORIGPROCESSO, NUMPROCESSO) VALUES (:CODEMP, :DTREF, :TIPOIMPOSTO, :CODIGO, :VALOR, :OBSERVACAO,"
					+ " :CODAJUSTE, :ORIGPROCESSO, :NUMPROCESSO)");
		} finally {
			// Released in finally, so the statement is freed even if the DELETE or INSERT throws;
			// the exception still propagates.
			NativeSql.releaseResources(sqlGravar);
		}
	}

	/**
	 * Sums VALOR for one code over every tax type P row in the month that contains dataReferencia.
	 */
	private BigDecimal buscarValor(BigDecimal codEmp, Timestamp dataReferencia, int codigo) throws Exception {
		NativeSql sqlValor = null;
		ResultSet rsetValor = null;
		try {
			sqlValor = new NativeSql(jdbc);
			sqlValor.appendSql(" SELECT SUM(LOU.VALOR) FROM TGFLOU LOU");
			sqlValor.appendSql(" WHERE LOU.CODEMP = :CODEMP AND LOU.TIPOIMPOSTO = 'P' AND LOU.CODIGO = :CODIGO");
			// Comparing year and month as YYYYMM text matches any day of the month, so a row
			// stored on a day other than the first still counts.
			sqlValor.appendSql("   AND TO_CHAR(LOU.DTREF, 'YYYYMM') = TO_CHAR(:DTREF, 'YYYYMM')");
			sqlValor.setNamedParameter("CODEMP", codEmp);
			sqlValor.setNamedParameter("CODIGO", BigDecimal.valueOf(codigo));
			sqlValor.setNamedParameter("DTREF", dataReferencia);
			rsetValor = sqlValor.executeQuery();
			// SUM returns one row holding NULL when nothing matches; both that and an empty result
			// become zero.
			return rsetValor.next() ? BigDecimalUtil.getValueOrZero(rsetValor.getBigDecimal(1)) : BigDecimal.ZERO;
		} finally {
			JdbcUtils.closeResultSet(rsetValor);
			NativeSql.releaseResources(sqlValor);
		}
	}

	/**
	 * Reads the elements prefix+sufixo. For "OutrosDebitos" these are nroOutrosDebitos (the
	 * value), obsOutrosDebitos, ajusteOutrosDebitos, origProcOutrosDebitos and
	 * numProcOutrosDebitos.
	 */
	private LinhaAjuste linhaDaTela(Element parametros, String sufixo) {
		return new LinhaAjuste(BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "nro" + sufixo)),
				StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "obs" + sufixo)),
				StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "ajuste" + sufixo)),
				StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "origProc" + sufixo)),
				StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "numProc" + sufixo)));
	}

	/** One adjustment line: its value, description, adjustment code and process origin and number. */
	private static class LinhaAjuste {
		/**
		 * Set once in the constructor. Texts are always non-null here; valor is null only when a
		 * write method receives a null valor, and gravar stores that as zero.
		 */
		private final BigDecimal valor;
		private final String obs;
		private final String ajuste;
		private final String origProc;
		private final String numProc;

		private LinhaAjuste(BigDecimal valor, String obs, String ajuste, String origProc, String numProc) {
			this.valor = valor;
			this.obs = obs;
			this.ajuste = ajuste;
			this.origProc = origProc;
			this.numProc = numProc;
		}
	}

	/**
	 * The demonstratives of an IPI apuração: the four adjustment lines, the saldo credor of the
	 * previous period and the observations. Texts are never null.
	 */
	public static class DemonstrativoIPI {
		/**
		 * The four lines start as one shared zero line. Sharing works because LinhaAjuste's fields
		 * are final, and the loaders replace a line with a new object rather than changing it.
		 */
		private LinhaAjuste outrosDebitos = new LinhaAjuste(BigDecimal.ZERO, "", "", "", "");
		private LinhaAjuste estornoDebitos = outrosDebitos;
		private LinhaAjuste outrosCreditos = outrosDebitos;
		private LinhaAjuste estornoCreditos = outrosDebitos;
		private BigDecimal saldoCredor = BigDecimal.ZERO;
		private String observacoes = "";

		/**
		 * The getters expose each line under the prefixes Nro, Obs, Ajuste, OrigProc and NumProc
		 * plus the line's name, the same pattern linhaDaTela reads from the screen.
		 */
		public BigDecimal getNroOutrosDebitos() {
			return outrosDebitos.valor;
		}

		public BigDecimal getNroEstornoDebitos() {
			return estornoDebitos.valor;
		}

		public BigDecimal getNroOutrosCreditos() {
			return outrosCreditos.valor;
		}

		public BigDecimal getNroEstornoCreditos() {
			return estornoCreditos.valor;
		}

		public String getObsOutrosDebitos() {
			return outrosDebitos.obs;
		}

		public String getObsEstornoDebitos() {
			return estornoDebitos.obs;
		}

		public String getObsOutrosCreditos() {
			return outrosCreditos.obs;
		}

		public String getObsEstornoCreditos() {
			return estornoCreditos.obs;
		}

		public String getAjusteOutrosDebitos() {
			return outrosDebitos.ajuste;
		}

		public String getAjusteEstornoDebitos() {
			return estornoDebitos.ajuste;
		}

		public String getAjusteOutrosCreditos() {
			return outrosCreditos.ajuste;
		}

		public String getAjusteEstornoCreditos() {
			return estornoCreditos.ajuste;
		}

		public String getOrigProcOutrosDebitos() {
			return outrosDebitos.origProc;
		}

		public String getOrigProcEstornoDebitos() {
			return estornoDebitos.origProc;
		}

		public String getOrigProcOutrosCreditos() {
			return outrosCreditos.origProc;
		}

		public String getOrigProcEstornoCreditos() {
			return estornoCreditos.origProc;
		}

		public String getNumProcOutrosDebitos() {
			return outrosDebitos.numProc;
		}

		public String getNumProcEstornoDebitos() {
			return estornoDebitos.numProc;
		}

		public String getNumProcOutrosCreditos() {
			return outrosCreditos.numProc;
		}

		public String getNumProcEstornoCreditos() {
			return estornoCreditos.numProc;
		}

		public BigDecimal getSaldoCredor() {
			return saldoCredor;
		}

		public String getObservacoes() {
			return observacoes;
		}
	}
}
