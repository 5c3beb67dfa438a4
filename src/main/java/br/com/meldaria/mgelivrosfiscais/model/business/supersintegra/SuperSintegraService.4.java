package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the C and E blocks of the SuperSintegra file. Record counters are instance fields that
 * the record writers bump as a side effect, so each block resets its counters before writing. One
 * instance should produce one file at a time.
 */
public class SuperSintegraService {

	private LivDLiv dmLiv = null;
	private ResultSet rsReg0000;

	private int qtdRegBlocoC = 0;
	private int qtdRegC001 = 0;
	private int qtdRegC005 = 0;
	private int qtdRegC020 = 0;
	private int qtdRegC030 = 0;
	private int qtdRegC035 = 0;
	private int qtdRegC040 = 0;
	private int qtdRegC300 = 0;
	private int qtdRegC310 = 0;
	private int qtdRegC550 = 0;
	private int qtdRegC555 = 0;
	private int qtdRegC600 = 0;
	private int qtdRegC605 = 0;
	private int qtdRegC990 = 0;

	private int qtdRegBlocoE = 0;
	private int qtdRegE001 = 0;
	private int qtdRegE020 = 0;
	private int qtdRegE025 = 0;
	private int qtdRegE050 = 0;
	private int qtdRegE055 = 0;
	private int qtdRegE060 = 0;
	private int qtdRegE065 = 0;
	private int qtdRegE080 = 0;
	private int qtdRegE085 = 0;
	private int qtdRegE100 = 0;
	private int qtdRegE105 = 0;
	private int qtdRegE120 = 0;
	private int qtdRegE300 = 0;
	private int qtdRegE310 = 0;
	private int qtdRegE320 = 0;
	private int qtdRegE330 = 0;
	private int qtdRegE340 = 0;
	private int qtdRegE350 = 0;
	private int qtdRegE360 = 0;
	private int qtdRegE365 = 0;
	private int qtdRegE500 = 0;
	private int qtdRegE510 = 0;
	private int qtdRegE520 = 0;
	private int qtdRegE530 = 0;
	private int qtdRegE990 = 0;

	private BigDecimal fTotalDebito;
	private BigDecimal fTotalCredito;
	private BigDecimal fTotalInd0;
	private BigDecimal fTotalInd1;

	/**
	 * Writes block C only when "Bloco C" is marked. Each child register is opened and written only
	 * when its code is also in the list. Requires rsReg0000 to already be on a row, because the UF
	 * is read from it.
	 */
	private void geraBlocoC(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa, Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
		if (!params.getListaRegistros().contains("Bloco C"))
			return;

		ResultSet rsRegC020 = null;
		ResultSet rsRegC550 = null;
		ResultSet rsRegC600 = null;
		boolean booRegC020IsEmpty;
		boolean booRegC550IsEmpty;
		boolean booRegC600IsEmpty;

		try {
			qtdRegC005 = 0;
			qtdRegC020 = 0;
			qtdRegC030 = 0;
			qtdRegC035 = 0;
			qtdRegC040 = 0;
			qtdRegC300 = 0;
			qtdRegC310 = 0;
			qtdRegC550 = 0;
			qtdRegC555 = 0;
			qtdRegC600 = 0;
			qtdRegC605 = 0;
			qtdRegC990 = 0;

			// Verifica se os regs. C020, C550 e C600 existem
			booRegC020IsEmpty = true;
			if (params.getListaRegistros().contains("C020")) {
				rsRegC020 = abreRegC020(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegC020IsEmpty = !rsRegC020.next();
			}
			booRegC550IsEmpty = true;
			if (params.getListaRegistros().contains("C550")) {
				rsRegC550 = abreRegC550(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegC550IsEmpty = !rsRegC550.next();
			}
			booRegC600IsEmpty = true;
			if (params.getListaRegistros().contains("C600")) {
				rsRegC600 = abreRegC600(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegC600IsEmpty = !rsRegC600.next();
			}

			// Grava C001: Abertura Do Bloco C
			if (booRegC020IsEmpty && booRegC550IsEmpty && booRegC600IsEmpty) {
				insereLinhaSupSin("|C001|1|");
			} else {
				insereLinhaSupSin("|C001|0|");
			}
			// C001 and C990 are always exactly one line each. They are assigned rather than reset,
			// and both count toward the block total.
			qtdRegC001 = 1;
			gravaRegistro9900(queMReg9900, "C001", qtdRegC001);

			// Grava C005 (somente para UF DF)
			if (!booRegC020IsEmpty && "DF".equalsIgnoreCase(rsReg0000.getString("UF")) && params.getListaRegistros().contains("C005")) {
				qtdRegC005 = geraRegistroC005(params);
				gravaRegistro9900(queMReg9900, "C005", qtdRegC005);
			}

			// Grava C020 e seus registros filhos
			if (params.getListaRegistros().contains("C020")) {
				if (!booRegC020IsEmpty)
					qtdRegC020 = gravaRegistroC020(params, codEmpresa, rsRegC020, queMReg0400);
				// rsRegC020 is non-null here because it was opened under the same "C020" check
				// above.
				rsRegC020.close();
				gravaRegistro9900(queMReg9900, "C020", qtdRegC020);
				// C030 to C310 are counted inside gravaRegistroC020. They stay 0 when C020 is
				// empty because of the reset at the top.
				gravaRegistro9900(queMReg9900, "C030", qtdRegC030);
				gravaRegistro9900(queMReg9900, "C035", qtdRegC035);
				gravaRegistro9900(queMReg9900, "C040", qtdRegC040);
				gravaRegistro9900(queMReg9900, "C300", qtdRegC300);
				gravaRegistro9900(queMReg9900, "C310", qtdRegC310);
			}

			// Grava C550 e C555
			if (params.getListaRegistros().contains("C550")) {
				if (!booRegC550IsEmpty)
					gravaRegistroC550(params, rsRegC550);
				rsRegC550.close();
				gravaRegistro9900(queMReg9900, "C550", qtdRegC550);
				gravaRegistro9900(queMReg9900, "C555", qtdRegC555);
			}

			// Grava C600 e C605
			if (params.getListaRegistros().contains("C600")) {
				if (!booRegC600IsEmpty)
					gravaRegistroC600(params, codEmpresa, rsRegC600);
				rsRegC600.close();
				gravaRegistro9900(queMReg9900, "C600", qtdRegC600);
				gravaRegistro9900(queMReg9900, "C605", qtdRegC605);
			}

			// Grava C990: Encerramento Do Bloco C
			qtdRegC990 = 1;
			// The block total includes its own opening and closing lines. For example, C001=1,
			// C020=2, C030=3 and C990=1 give 7 for C990.
			qtdRegBlocoC = qtdRegC001 + qtdRegC005 + qtdRegC020 + qtdRegC030 + qtdRegC035 + qtdRegC040 + qtdRegC300 + qtdRegC310 + qtdRegC550 + qtdRegC555 + qtdRegC600 + qtdRegC605 + qtdRegC990;
			geraTotalizador("C990", qtdRegBlocoC);
			gravaRegistro9900(queMReg9900, "C990", qtdRegC990);
		} finally {
			PersistenceHelper.closeResultSet(rsRegC020);
			PersistenceHelper.closeResultSet(rsRegC550);
			PersistenceHelper.closeResultSet(rsRegC600);
		}
	}

	/**
	 * Writes block E when "Bloco E" is marked. E310 to E365 are queried only when E300 is marked
	 * as well.
	 */
	private void geraBlocoE(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa) throws Exception {
		final Set<String> flisMarcados = params.getListaRegistros();
		if (!flisMarcados.contains("Bloco E"))
			return;

		ResultSet rsRegE020 = null;
		ResultSet rsRegE050 = null;
		ResultSet rsRegE060 = null;
		ResultSet rsRegE100 = null;
		ResultSet rsRegE120 = null;
		ResultSet rsRegE310 = null;
		ResultSet rsRegE320 = null;
		ResultSet rsRegE340 = null;
		ResultSet rsRegE350 = null;
		ResultSet rsRegE365 = null;
		boolean booRegE020IsEmpty;
		boolean booRegE050IsEmpty;
		boolean booRegE060IsEmpty;
		boolean booRegE120IsEmpty;
		boolean booRegE310IsEmpty;
		boolean booRegE320IsEmpty;
		boolean booRegE340IsEmpty;
		boolean booRegE350IsEmpty;
		boolean booRegE365IsEmpty;

		try {
			// Verifica se os registros existem
			booRegE020IsEmpty = true;
			if (flisMarcados.contains("E020")) {
				rsRegE020 = abreRegE020(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegE020IsEmpty = !rsRegE020.next();
			}
			booRegE050IsEmpty = true;
			if (flisMarcados.contains("E050")) {
				rsRegE050 = abreRegE050(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegE050IsEmpty = !rsRegE050.next();
			}
			booRegE060IsEmpty = true;
			if (flisMarcados.contains("E060")) {
				rsRegE060 = abreRegE060(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegE060IsEmpty = !rsRegE060.next();
			}
			booRegE120IsEmpty = true;
			if (flisMarcados.contains("E120")) {
				rsRegE120 = abreRegE120(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegE120IsEmpty = !rsRegE120.next();
			}
			// Verifica se os registros existem
			booRegE310IsEmpty = true;
			booRegE320IsEmpty = true;
			booRegE340IsEmpty = true;
			booRegE350IsEmpty = true;
			booRegE365IsEmpty = true;
			if (flisMarcados.contains("E300")) {
				if (flisMarcados.contains("E310")) {
					rsRegE310 = abreRegE310(codEmpresa, params.getDtInicial(), params.getDtFinal());
					booRegE310IsEmpty = !rsRegE310.next();
				}
				if (flisMarcados.contains("E320")) {
					rsRegE320 = abreRegE320(codEmpresa, params.getDtInicial(), params.getDtFinal(), params.getUf());
					booRegE320IsEmpty = !rsRegE320.next();
				}
				if (flisMarcados.contains("E340")) {
					rsRegE340 = abreRegE340(codEmpresa, params.getDtInicial());
					booRegE340IsEmpty = !rsRegE340.next();
				}
				if (flisMarcados.contains("E350")) {
					rsRegE350 = abreRegE350(codEmpresa, params.getDtInicial());
					booRegE350IsEmpty = !rsRegE350.next();
				}
				if (flisMarcados.contains("E365")) {
					rsRegE365 = abreRegE365(codEmpresa, params.getDtInicial(), params.getUf(), rsReg0000.getString("UF"));
					booRegE365IsEmpty = !rsRegE365.next();
				}
			}

			// E001 and E990 count as one each. Every other E counter restarts at 0 for this file.
			qtdRegE001 = 1;
			qtdRegE020 = 0;
			qtdRegE025 = 0;
			qtdRegE050 = 0;
			qtdRegE055 = 0;
			qtdRegE060 = 0;
			qtdRegE065 = 0;
			qtdRegE080 = 0;
			qtdRegE085 = 0;
			qtdRegE100 = 0;
			qtdRegE105 = 0;
			qtdRegE120 = 0;
			qtdRegE300 = 0;
			qtdRegE310 = 0;
			qtdRegE320 = 0;
			qtdRegE330 = 0;
			qtdRegE340 = 0;
			qtdRegE350 = 0;
			qtdRegE360 = 0;
			qtdRegE365 = 0;
			qtdRegE500 = 0;
			qtdRegE510 = 0;
			qtdRegE520 = 0;
			qtdRegE530 = 0;
			qtdRegE990 = 1;

			// Grava E001: Abertura do Bloco E
			if (booRegE020IsEmpty && booRegE050IsEmpty && booRegE060IsEmpty && booRegE120IsEmpty && booRegE310IsEmpty && booRegE320IsEmpty && booRegE340IsEmpty && booRegE350IsEmpty && booRegE365IsEmpty && !flisMarcados.contains("E360"))
				insereLinhaSupSin("|E001|1|");
			else
				insereLinhaSupSin("|E001|0|");
			gravaRegistro9900(queMReg9900, "E001", qtdRegE001);

			// Grava o Registro E020 e E025
			if (flisMarcados.contains("E020")) {
				if (!booRegE020IsEmpty)
					qtdRegE020 = gravaRegistroE020(params, rsRegE020, flisMarcados);
				gravaRegistro9900(queMReg9900, "E020", qtdRegE020);
				gravaRegistro9900(queMReg9900, "E025", qtdRegE025);
			}

			// Grava o Registro E050 e E055
			if (flisMarcados.contains("E050")) {
				if (!booRegE050IsEmpty)
					qtdRegE050 = gravaRegistroE050(rsRegE050, flisMarcados);
				gravaRegistro9900(queMReg9900, "E050", qtdRegE050);
				gravaRegistro9900(queMReg9900, "E055", qtdRegE055);
			}

			// Grava o Registro E060 e E065
			if (flisMarcados.contains("E060")) {
				if (!booRegE060IsEmpty)
					qtdRegE060 = gravaRegistroE060(rsRegE060, flisMarcados);
				gravaRegistro9900(queMReg9900, "E060", qtdRegE060);
				gravaRegistro9900(queMReg9900, "E065", qtdRegE065);
			}

			// Grava o Registro E080 e E085
			if (flisMarcados.contains("E080")) {
				// E080 does its own reading and returns its count. E085 is counted as a side
				// effect.
				qtdRegE080 = gravaRegistroE080(codEmpresa, flisMarcados, params.getDtInicial(), params.getDtFinal());
				gravaRegistro9900(queMReg9900, "E080", qtdRegE080);
				gravaRegistro9900(queMReg9900, "E085", qtdRegE085);
			}

			// Grava o Registro E100 e E105
			if (flisMarcados.contains("E100")) {
				// Unlike the other registers, this result set is handed over without a prior
				// next(), so it is still before the first row.
				rsRegE100 = abreRegE100(codEmpresa, params.getDtInicial(), params.getDtFinal());
				qtdRegE100 = gravaRegistroE100(codEmpresa, params, rsRegE100);
				gravaRegistro9900(queMReg9900, "E100", qtdRegE100);
				gravaRegistro9900(queMReg9900, "E105", qtdRegE105);
				rsRegE100.close();
			}

			// Grava o Registro E120
			if (flisMarcados.contains("E120")) {
				if (!booRegE120IsEmpty)
					qtdRegE120 = gravaRegistroE120(flisMarcados, rsRegE120);
				gravaRegistro9900(queMReg9900, "E120", qtdRegE120);
			}

			// Grava o Registro E300 e seus registros filhos
			if (flisMarcados.contains("E300")) {
				geraRegistroE300(params.getDtInicial(), params.getDtFinal());
				// E300 is always a single line whenever it is marked.
				qtdRegE300 = 1;

				if (!booRegE310IsEmpty)
					qtdRegE310 = gravaRegistroE310(flisMarcados, rsRegE310);
				if (!booRegE320IsEmpty)
					qtdRegE320 = gravaRegistroE320(rsRegE320, flisMarcados);
				// E330 receives the same result set that gravaRegistroE310 has already read from,
				// and it runs even when E310 is empty.
				qtdRegE330 = gravaRegistroE330(flisMarcados, rsRegE310);
				if (!booRegE340IsEmpty)
					qtdRegE340 = gravaRegistroE340(flisMarcados, rsRegE340);
				if (!booRegE350IsEmpty)
					qtdRegE350 = gravaRegistroE350(flisMarcados, rsRegE350);
				// E365 is written only under E360, even when its query returned rows.
				if (flisMarcados.contains("E360")) {
					qtdRegE360 = gravaRegistroE360(flisMarcados, params.getUf(), codEmpresa, params.getDtInicial(), params.getDtFinal());
					if (!booRegE365IsEmpty)
						qtdRegE365 = gravaRegistroE365(flisMarcados, rsRegE365);
				}
				gravaRegistro9900(queMReg9900, "E300", qtdRegE300);
				gravaRegistro9900(queMReg9900, "E310", qtdRegE310);
				gravaRegistro9900(queMReg9900, "E320", qtdRegE320);
				gravaRegistro9900(queMReg9900, "E330", qtdRegE330);
				gravaRegistro9900(queMReg9900, "E340", qtdRegE340);
				gravaRegistro9900(queMReg9900, "E350", qtdRegE350);
				gravaRegistro9900(queMReg9900, "E360", qtdRegE360);
				gravaRegistro9900(queMReg9900, "E365", qtdRegE365);
			}

			// Grava o Registro E500 e seus registros filhos
			if (flisMarcados.contains("E500")) {
				gravaE500(params);
				gravaRegistro9900(queMReg9900, "E500", qtdRegE500);
				gravaRegistro9900(queMReg9900, "E510", qtdRegE510);
				gravaRegistro9900(queMReg9900, "E520", qtdRegE520);
				gravaRegistro9900(queMReg9900, "E530", qtdRegE530);
			}

			// Gravar o Registro E990 - Encerramento do Bloco E
			qtdRegBlocoE = qtdRegE001 + qtdRegE020 + qtdRegE025 + qtdRegE050 + qtdRegE055 + qtdRegE060 + qtdRegE065 + qtdRegE080 + qtdRegE085 + qtdRegE100 + qtdRegE105 + qtdRegE120 + qtdRegE300 + qtdRegE310 + qtdRegE320 + qtdRegE330 + qtdRegE340 + qtdRegE350 + qtdRegE360 + qtdRegE365 + qtdRegE500 + qtdRegE510 + qtdRegE520 + qtdRegE530 + qtdRegE990;
			geraTotalizador("E990", qtdRegBlocoE);
			gravaRegistro9900(queMReg9900, "E990", qtdRegE990);
		} finally {
			PersistenceHelper.closeResultSet(rsRegE020);
			PersistenceHelper.closeResultSet(rsRegE050);
			PersistenceHelper.closeResultSet(rsRegE060);
			PersistenceHelper.closeResultSet(rsRegE100);
			PersistenceHelper.closeResultSet(rsRegE120);
			PersistenceHelper.closeResultSet(rsRegE310);
			PersistenceHelper.closeResultSet(rsRegE320);
			PersistenceHelper.closeResultSet(rsRegE340);
			PersistenceHelper.closeResultSet(rsRegE350);
			PersistenceHelper.closeResultSet(rsRegE365);
		}
	}

	/**
	 * The branch follows the company's SALDOLIVQUINZIPI setting. "M" writes one E500 for the whole
	 * period, "D" writes one per ten-day span, and any other value stops generation with an
	 * exception.
	 */
	private void gravaE500(SuperSintegraBean params) throws Exception {
		if (!params.getListaRegistros().contains("E500"))
			return;

		if ("M".equals(rsReg0000.getString("SALDOLIVQUINZIPI"))) {
			gravaRegistroE500(params, params.getDtInicial(), params.getDtFinal());
		} else if ("D".equals(rsReg0000.getString("SALDOLIVQUINZIPI"))) {
			int dia = TimeUtils.getDayOfMonth(params.getDtInicial());
			Timestamp dtIni;
			Timestamp dtFin;

			// Um registro E500 por decêndio do período
			for (int i = 1; i <= 3; i++) {
				if (dia >= 1 && dia <= 10) {
					dtIni = params.getDtInicial();
					if (TimeUtils.getDayOfMonth(params.getDtFinal()) <= 10) {
						dtFin = params.getDtFinal();
					} else {
						// Setting DAY_OF_MONTH keeps the month, year and time of day of dtFinal.
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(params.getDtFinal().getTime());
						calendar.set(Calendar.DAY_OF_MONTH, 10);
						dtFin = new Timestamp(calendar.getTimeInMillis());
					}
					dia = 11;
				} else if (dia >= 11 && dia <= 20) {
					if (TimeUtils.getDayOfMonth(params.getDtFinal()) < 11)
						return;

					// Later spans take their month from dtInicial, so the period is expected to
					// lie within one month.
					Calendar calIni = Calendar.getInstance();
					calIni.setTimeInMillis(params.getDtInicial().getTime());
					calIni.set(Calendar.DAY_OF_MONTH, dia);
					dtIni = new Timestamp(calIni.getTimeInMillis());

					if (TimeUtils.getDayOfMonth(params.getDtFinal()) < 20) {
						dtFin = params.getDtFinal();
					} else {
						Calendar calFin = Calendar.getInstance();
						calFin.setTimeInMillis(params.getDtFinal().getTime());
						calFin.set(Calendar.DAY_OF_MONTH, 20);
						dtFin = new Timestamp(calFin.getTimeInMillis());
					}
					dia = 21;
				} else {
					if (TimeUtils.getDayOfMonth(params.getDtFinal()) < 21)
						return;

					Calendar calIni = Calendar.getInstance();
					calIni.setTimeInMillis(params.getDtInicial().getTime());
					calIni.set(Calendar.DAY_OF_MONTH, dia);
					dtIni = new Timestamp(calIni.getTimeInMillis());
					dtFin = TimeUtils.getFinalPeriodo(dtIni, 4);
				}

				gravaRegistroE500(params, dtIni, dtFin);
			}
		} else {
			throw new Exception("A empresa deve estar configurada com 'Freqüência do saldo livro IPI' decendial ou mensal.");
		}
	}

	/**
	 * Writes one E500 line and then its E510, E520 and E530 children for the same dates. E530
	 * comes last because it reads the fTotal* fields rather than querying its own totals.
	 */
	private void gravaRegistroE500(SuperSintegraBean params, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		final QueMRegE500Bean regE500 = new QueMRegE500Bean();

		regE500.setReg("E500");
		regE500.setDtIni(StringUtils.formatTimestamp(dtInicial, "ddMMyyyy"));
		regE500.setDtFin(StringUtils.formatTimestamp(dtFinal, "ddMMyyyy"));

		insereLinhaTxt(regE500, regE500.getReg());
		qtdRegE500++;

		// Grava o Registro E510
		gravaRegistroE510(params, dtInicial, dtFinal);
		// Grava o Registro E520
		gravaRegistroE520(params, dtInicial, dtFinal);
		// Grava o Registro E530
		gravaRegistroE530(params, dtInicial, dtFinal);

	}

	private void gravaRegistroE530(SuperSintegraBean params, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		if (!params.getListaRegistros().contains("E530"))
			return;

		final QueMRegE530Bean regE530 = new QueMRegE530Bean();

		regE530.setReg("E530");
		// All four fTotal* fields must be non-null by now, or the BigDecimal sums below will
		// throw.
		regE530.setVlSdAntIpi(dmLiv.getValorTGFLOU(params.getCodEmpresa(), new BigDecimal(7), dtInicial, "P"));
		regE530.setVlCredIpi(fTotalCredito);
		regE530.setVlOcIpi(fTotalInd1);
		regE530.setVlDebIpi(fTotalDebito);
		regE530.setVlOdIpi(fTotalInd0);

		// A positive result (debits above previous balance plus credits) goes to VlSdIpi, and
		// anything else goes to VlScIpi. At most one of them is non-zero. For example, with
		// balance 100, credits 50 and debits 300, VlSdIpi=150 and VlScIpi=0. A result of exactly 0
		// leaves both at 0.
		BigDecimal totCred = regE530.getVlSdAntIpi().add(regE530.getVlCredIpi()).add(regE530.getVlOcIpi());
		BigDecimal totDeb = regE530.getVlDebIpi().add(regE530.getVlOdIpi());
		BigDecimal totApu = totDeb.subtract(totCred);
		regE530.setVlScIpi(BigDecimal.ZERO);
		regE530.setVlSdIpi(BigDecimal.ZERO);
		if (totApu.compareTo(BigDecimal.ZERO) > 0) {
			regE530.setVlSdIpi(totApu);
		} else {
			regE530.setVlScIpi(totApu.abs());
		}

		insereLinhaTxt(regE530, regE530.getReg());
		qtdRegE530++;
	}

}
