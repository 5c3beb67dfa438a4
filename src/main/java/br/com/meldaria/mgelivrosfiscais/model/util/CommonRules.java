/*
 * Static rules that turn partner and invoice data into the fixed-width field values of municipal
 * service files. They decide which city a service counts in, how CNPJ, CPF, municipal and state
 * registrations are padded or blanked for DES-BH and the other layout, the invoice type code and
 * the delivery place. montaCampos is the entry point for registrations and picks one of two
 * private layout builders by file type. A list lookup by public field and two day-truncation
 * helpers sit alongside.
 */
package br.com.meldaria.mgelivrosfiscais.model.util;

import br.com.meldaria.mgelivrosfiscais.model.bean.DesBhBean;
import br.com.meldaria.mgelivrosfiscais.model.bean.PessoaBean;
import br.com.meldaria.mgelivrosfiscais.model.constants.LocalEntregaEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoArquivoEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoNotaEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoPessoaEnum;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CommonRules {

	/**
	 * Foreign partners get these all-space CNPJ and CPF values; domestic partners with no number
	 * get the all-zero values below.
	 */
	private static final String DEFAULT_SPACE_CNPJ = StringUtils.repeat(" ", 14);
	private static final String DEFAULT_SPACE_CPF = StringUtils.repeat(" ", 11);

	private static final String DEFAULT_ZERO_CNPJ = StringUtils.repeat("0", 14);
	private static final String DEFAULT_ZERO_CPF = StringUtils.repeat("0", 11);
	private static final String DEFAULT_ZERO_INSCMUN = StringUtils.repeat("0", 10);
	private static final String DEFAULT_ZERO_INSCMUN_ONZE_DIGITOS = StringUtils.repeat("0", 11);
	private static final String DEFAULT_ZERO_INSC_ESTADUAL = StringUtils.repeat("0", 15);

	public static BigDecimal getCidadeServico(BigDecimal codCidExecServ, BigDecimal codCidEmp, BigDecimal codCidParc,
			String entSai, String issRetido) {

		// A non-zero execution city always wins. Otherwise the ISS-retained flag picks company or
		// partner, mirrored by direction: on entry ("E") with ISS retained the company's city is
		// used, on exit with ISS retained the partner's city, and without retention the other one.
		if (null != codCidExecServ && 0 != codCidExecServ.intValue())
			return codCidExecServ;
		else if ("E".equals(entSai))
			return "S".equals(issRetido) ? codCidEmp : codCidParc;
		else
			return "S".equals(issRetido) ? codCidParc : codCidEmp;
	}

	private static PessoaBean montaCamposDesBH(PessoaBean pessoaBean, String inscMun, boolean nacional, DesBhBean parametros) throws IOException {
		// The separators '/', '.' and '-' are stripped before padding to 11, so "12.345/6-7"
		// becomes "1234567" first. Foreign partners and blank numbers get eleven zeros.
		if (nacional && StringUtils.isNotBlank(inscMun)) {
			inscMun = inscMun.trim();
			pessoaBean.setInscMunicipal(
					StringFormatterUtility.addZeroLeftString(inscMun.replaceAll("[/\\.\\-]", ""), 11));
		} else {
			pessoaBean.setInscMunicipal(DEFAULT_ZERO_INSCMUN_ONZE_DIGITOS);
		}

		// From layout version 300 on, an empty or all-zero CNPJ, CPF or municipal registration is
		// written as an empty string instead of zeros.
		if (parametros != null && parametros.getVersaoLayout().intValue() >= 300) {
			if (com.meldaria.util.StringUtils.isEmpty(pessoaBean.getCnpj())
					|| DEFAULT_ZERO_CNPJ.equals(pessoaBean.getCnpj())) {
				pessoaBean.setCnpj("");
			}
			if (com.meldaria.util.StringUtils.isEmpty(pessoaBean.getCpf())
					|| DEFAULT_ZERO_CPF.equals(pessoaBean.getCpf())) {
				pessoaBean.setCpf("");
			}
			if (com.meldaria.util.StringUtils.isEmpty(pessoaBean.getInscMunicipal())
					|| DEFAULT_ZERO_INSCMUN_ONZE_DIGITOS.equals(pessoaBean.getInscMunicipal())) {
				pessoaBean.setInscMunicipal("");
			}
		}

		return pessoaBean;
	}

	private static void montaCamposDesNovaLima(PessoaBean pessoaBean, String inscMun, String identInscEstad,
			boolean nacional) throws IOException {
		try {

			// Here the municipal number is padded to 10 as given, without stripping separators.
			if (nacional) {
				pessoaBean.setInscMunicipal(StringUtils.isEmpty(inscMun) ? DEFAULT_ZERO_INSCMUN
						: StringFormatterUtility.addZeroLeft(new StringBuilder(), inscMun, 10).toString());
			} else {
				pessoaBean.setInscMunicipal(DEFAULT_ZERO_INSCMUN);
			}
			// A blank state registration, or one containing "ISENT", marks the partner exempt and
			// gives fifteen zeros. Otherwise every non-digit is removed and the rest is padded to
			// 15.
			if (StringUtils.isBlank(identInscEstad) || identInscEstad.contains("ISENT")) {
				pessoaBean.setIsentoIE("S");
				pessoaBean.setIdentInscEstad(DEFAULT_ZERO_INSC_ESTADUAL);
			} else {
				pessoaBean.setIsentoIE("N");
				pessoaBean.setIdentInscEstad(StringFormatterUtility
						.addZeroLeft(new StringBuilder(), identInscEstad.replaceAll("[^0-9]*", ""), 15)
						.toString());
			}
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Passes no DES-BH parameters, so the version-300 blanking step never runs.
	 */
	public static PessoaBean montaCampos(int codPaisLocal, int codPais, String tipoPessoa, String cgcCpf,
			String inscMun, String identInscEstad, TipoArquivoEnum tipoArquivo) throws IOException {
		return montaCampos(codPaisLocal, codPais, tipoPessoa, cgcCpf, inscMun, identInscEstad, tipoArquivo, null);
	}

	/**
	 * The partner is domestic when its country code equals the local one; foreign partners get UF
	 * "EX" and space-filled CNPJ and CPF. Only the first character of tipoPessoa is compared with
	 * the juridical value. Juridical fills CNPJ (14) and zeroes CPF; anything else fills CPF (11)
	 * and zeroes CNPJ.
	 */
	public static PessoaBean montaCampos(int codPaisLocal, int codPais, String tipoPessoa, String cgcCpf,
			String inscMun, String identInscEstad, TipoArquivoEnum tipoArquivo, DesBhBean parametros) throws IOException {
		PessoaBean pessoaBean = new PessoaBean();
		boolean nacional = (codPaisLocal == codPais);
		pessoaBean.setUf(nacional ? "" : "EX");

		if (nacional) {
			if (TipoPessoaEnum.JURIDICAL.getValue() == tipoPessoa.charAt(0)) {
				cgcCpf = StringUtils.isEmpty(cgcCpf) ? DEFAULT_ZERO_CNPJ
						: StringFormatterUtility.addZeroLeftString(cgcCpf.trim(), 14);
				pessoaBean.setCnpj(cgcCpf);
				pessoaBean.setCpf(DEFAULT_ZERO_CPF);
			} else {
				cgcCpf = StringUtils.isEmpty(cgcCpf) ? DEFAULT_ZERO_CPF
						: StringFormatterUtility.addZeroLeftString(cgcCpf.trim(), 11);
				pessoaBean.setCpf(cgcCpf);
				pessoaBean.setCnpj(DEFAULT_ZERO_CNPJ);
			}
		} else {
			pessoaBean.setCnpj(DEFAULT_SPACE_CNPJ);
			pessoaBean.setCpf(DEFAULT_SPACE_CPF);
		}

		// Any file type other than DES_BH goes through the Nova Lima rules.
		if (tipoArquivo.equals(TipoArquivoEnum.DES_BH))
			pessoaBean = montaCamposDesBH(pessoaBean, inscMun, nacional, parametros);
		else
			montaCamposDesNovaLima(pessoaBean, inscMun, identInscEstad, nacional);

		return pessoaBean;
	}

	public static String getTipoNotaFiscal(BigDecimal tipoNota, String temISS, BigDecimal baseISSCab,
			String issRetido) {
		// Only normal notes are remapped. No ISS or a zero ISS base gives the exempt code, and
		// that check comes before retention, so a zero-base note with ISS retained still reports
		// exempt. Other types return their own number.
		if (tipoNota.intValue() == TipoNotaEnum.NORMAL.getValue()) {
			if ("N".equals(temISS) || baseISSCab.compareTo(BigDecimal.ZERO) == 0)
				return Integer.toString(TipoNotaEnum.ISENTA.getValue());
			else if ("S".equals(issRetido))
				return Integer.toString(TipoNotaEnum.RETIDA.getValue());
		}
		return tipoNota.toString();
	}

	/**
	 * Same mapping, without the exemption test.
	 */
	public static String getTipoNotaFiscal(BigDecimal tipoNota, String issRetido) {
		if (tipoNota.intValue() == TipoNotaEnum.NORMAL.getValue() && "S".equals(issRetido))
			return Integer.toString(TipoNotaEnum.RETIDA.getValue());

		return tipoNota.toString();
	}

	public static String getLocalPrestacao(BigDecimal cidadeServ, BigDecimal cidadeEmp, BigDecimal cidadeParc) {
		// Returns outside (F) when there is no service city (0) and the company and partner cities
		// differ, or when a service city is set and differs from the company's; otherwise D.
		// Example: service 0, company 10, partner 20 gives F; service 10, company 10 gives D.
		if ((0 == cidadeServ.intValue() && cidadeEmp.compareTo(cidadeParc) != 0)
				|| (0 != cidadeServ.intValue() && cidadeEmp.compareTo(cidadeServ) != 0))
			return LocalEntregaEnum.F.toString();
		else
			return LocalEntregaEnum.D.toString();
	}

	public static boolean arrayContains(Object[] values, Object searchingValue) {
		// Compares with equals through List.contains.
		return Arrays.asList(values).contains(searchingValue);
	}

	/**
	 * Returns the index of the first element whose named public fields all equal the given values,
	 * or -1. The fields are read by reflection from the first element's class. It also returns -1
	 * for null arguments, a length mismatch or an empty list.
	 */
	public static <T> int locate(List<T> objList, String[] paramNames, Object[] values) throws Exception {

		if (objList == null || paramNames == null || values == null)
			return -1;

		if (paramNames.length != values.length)
			return -1;

		if (objList.isEmpty())
			return -1;

		Class<?> clazz = objList.get(0).getClass();
		Field field = null;
		boolean allEquals = true;

		for (int i = 0; i < objList.size(); i++) {
			for (int j = 0; j < paramNames.length; j++) {
				field = clazz.getField(paramNames[j]);
				if (!field.get(objList.get(i)).equals(values[j]))
					allEquals = false;
			}

			if (allEquals) {
				return i;
			} else {
				// Resets the flag for the next element.
				allEquals = true;
			}
		}

		return -1;
	}

	/**
	 * Returns midnight of the same day in the JVM's default time zone.
	 */
	public static Timestamp truncate(Date date) {
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);

		// Resetando hora, minutos, segundos e milisegundos
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return new Timestamp(calendar.getTime().getTime());
	}

	public static Timestamp truncate(Timestamp date) {
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);

		// Resetando hora, minutos, segundos e milisegundos
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return new Timestamp(calendar.getTime().getTime());
	}

}
