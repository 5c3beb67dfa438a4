/*
 * Date and number helpers for fiscal book queries. They build midnight or exact Timestamps in the
 * default time zone, truncate values, count months inclusively, map document model codes to
 * species labels and splice a company filter into a query at a marker comment.
 */
package br.com.meldaria.mgelivrosfiscais.model.util;

import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class XBase {


	public static Timestamp defaultStartDateTimeDelphi() {
		// Midnight on day 1 of month 1 of 1900, which getDateInitialMonth also returns for a null
		// input.
		return encodeDateTime(1900, 01, 01);
	}

	public static Timestamp encodeDateTime(int year, int month, int day) {

		// Uses the default time zone, so the same fields give different instants on servers in
		// different zones.
		Calendar calen = Calendar.getInstance();
		calen.set(Calendar.YEAR, year);
		// the month counts from 1, Calendar's from 0
		calen.set(Calendar.MONTH, month - 1);
		calen.set(Calendar.DATE, day);
		calen.set(Calendar.HOUR_OF_DAY, 0);
		calen.set(Calendar.MINUTE, 0);
		calen.set(Calendar.SECOND, 0);
		calen.set(Calendar.MILLISECOND, 0);

		return new Timestamp(calen.getTimeInMillis());
	}

	public static Timestamp encodeDateTime(int year, int month, int day, int hour, int min, int seg, int milisec) {

		Calendar calen = Calendar.getInstance();
		calen.set(Calendar.YEAR, year);
		// the month counts from 1, Calendar's from 0
		calen.set(Calendar.MONTH, month - 1);
		calen.set(Calendar.DATE, day);
		calen.set(Calendar.HOUR_OF_DAY, hour);
		calen.set(Calendar.MINUTE, min);
		calen.set(Calendar.SECOND, seg);
		calen.set(Calendar.MILLISECOND, milisec);

		return new Timestamp(calen.getTimeInMillis());
	}

	public static Timestamp encodeDateTime(Timestamp date, int hora, int min, int seg) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, hora);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, seg);
		// Milliseconds are set to 999, so hour 23, minute 59 and second 59 give the last instant
		// of that day.
		cal.set(Calendar.MILLISECOND, 999);

		return new Timestamp(cal.getTimeInMillis());
	}

	public static Timestamp trunc(Timestamp data) {
		Calendar calen = Calendar.getInstance();
		calen.setTime(data);
		calen.set(Calendar.HOUR_OF_DAY, 0);
		calen.set(Calendar.MILLISECOND, 0);
		calen.set(Calendar.MINUTE, 0);
		calen.set(Calendar.SECOND, 0);

		return new Timestamp(calen.getTimeInMillis());
	}

	public static Timestamp addDayDateTime(Timestamp data, int qtdDias) {

		Calendar calen = Calendar.getInstance();
		calen.setTime(data);
		calen.add(Calendar.DATE, qtdDias);

		return new Timestamp(calen.getTimeInMillis());
	}

	/**
	 * Scales by 10^precision, rounds through the helper, keeps the text before the point and
	 * scales back, so 2.3456 with precision 2 gives 234.56, then 234, then 2.34.
	 */
	public static BigDecimal trunc2(BigDecimal value, int precision) {
		double mult = 0;
		BigDecimal result = BigDecimal.ZERO;

		mult = Math.pow(10, precision);
		result = value.multiply(BigDecimal.valueOf(mult));
		result = BigDecimalUtil.getRounded(result, 5);
		String strValue = StringUtils.copy(result.toString(), 1, result.toString().indexOf("."));
		return new BigDecimal(strValue).divide(BigDecimal.valueOf(mult));
	}

	public static int getQtdMonths(Date dtIni, Date dtFim) {
		// counts both the start and the end month
		Calendar cIni = Calendar.getInstance();
		Calendar cFim = Calendar.getInstance();
		cIni.setTime(dtIni);
		cFim.setTime(dtFim);
		// Days are ignored, so any day in one month to any day two months later gives 3.
		int difMes = cFim.get(Calendar.MONTH) - cIni.get(Calendar.MONTH);
		int difAno = 12 * (cFim.get(Calendar.YEAR) - cIni.get(Calendar.YEAR));
		return difAno + difMes + 1;
	}

	public static Timestamp getDateInitialMonth(Timestamp data) {
		Calendar calen = Calendar.getInstance();
		// Null gives the default start value; any other date keeps its time of day and moves only
		// to day 1.
		if (data == null) {
			calen.setTime(defaultStartDateTimeDelphi());
		}
		else {
			calen.setTime(data);
			calen.set(Calendar.DATE, 1);
		}
		return new Timestamp(calen.getTimeInMillis());
	}

	public static String getEspecieDocumento(BigDecimal codModDoc, String especieDoc) {
		// Null codes count as zero and, like any other unmapped code, fall back to especieDoc.
		if (BigDecimalUtil.getValueOrZero(codModDoc).intValue() == 55) {
			return "NFe";
		}
		else if (BigDecimalUtil.getValueOrZero(codModDoc).intValue() == 57 || BigDecimalUtil.getValueOrZero(codModDoc).intValue() == 67) {
			return "CTe";
		}
		else if (BigDecimalUtil.getValueOrZero(codModDoc).intValue() == 65) {
			return "NFCe";
		}
		else {
			return especieDoc;
		}
	}

	public static void colocarEmpresaDeNumeracaoInutilizada(NativeSql query, String apelidoTabela) {
		StringBuffer sqlEmpresa = new StringBuffer();
		String comentario = "/*colocar empresa de numeracao inutilizada*/";

		// Returns unchanged unless the marker appears after position 0, so a marker at the very
		// start of the text is ignored.
		if (query == null || query.getSqlBuf() == null || query.getSqlBuf().length() == 0 || query.getSqlBuf().indexOf(comentario) <= 0) {
			return;
		}
		// An alias "C" becomes the prefix "C."; an empty alias leaves CODEMP unqualified.
		if (StringUtils.isNotEmpty(apelidoTabela)) {
			apelidoTabela += ".";
		}
		else {
			apelidoTabela = "";
		}
		sqlEmpresa.append("AND (%sCODEMP = :CODEMP OR ");
		sqlEmpresa.append("     %sCODEMP IN (SELECT DISTINCT LIV.CODEMPORIG FROM TGFLIV LIV ");
		sqlEmpresa.append("                    WHERE LIV.ORIGEM IN ('E','A','C') ");
		sqlEmpresa.append("                    AND LIV.CODEMP = :CODEMP ");
		sqlEmpresa.append("                    AND LIV.CODEMP <> LIV.CODEMPORIG ");
		sqlEmpresa.append("                    AND LIV.SEQUENCIA > 0 ");
		sqlEmpresa.append("                    AND LIV.DHMOV >= :DTINI ");
		sqlEmpresa.append("                    AND LIV.DHMOV <= :DTFIM)) ");
		// The inserted clause uses :CODEMP, :DTINI and :DTFIM, so the query must bind all three.
		StringUtils.replaceString(comentario, String.format(sqlEmpresa.toString(), apelidoTabela, apelidoTabela), query.getSqlBuf(), true);
	}
}
