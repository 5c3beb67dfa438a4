package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao.TipoRegistroTGFAJA;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.ejb.ObjectNotFoundException;

/**
 * Builds the E310 to E316 beans for one E300 block at a time and appends them to the lists held in
 * this class. The result-set fields carry the current row between methods, so these calls must not
 * overlap.
 */
public class LivUEFDService {
	private final String DefaultRegE111;

	private final String DefaultTGFOIR;

	NativeSql queTGFOIR;

	NativeSql queRegE111;
	NativeSql queRegE113;

	ResultSetDecorator rs_queTGFOIR = null;
	ResultSetDecorator rs_queRegE111 = null;
	ResultSetDecorator rs_queRegE113 = null;


	private List<QueMRegE310Bean> queMRegE310 = new ArrayList<>();
	private List<QueMRegE310V011Bean> queMRege310_V011 = new ArrayList<>();
	private List<QueMRegE311Bean> queMRegE311 = new ArrayList<>();
	private List<QueMRegE312Bean> queMRegE312 = new ArrayList<>();
	private List<QueMRegE313Bean> queMRegE313 = new ArrayList<>();
	private List<QueMRegE316Bean> queMRegE316 = new ArrayList<>();


	private BasDTSIService dmTsi = null;

	private LivDLiv dmLIV = null;


	EntityFacade entityFacade;

	/**
	 * If E310 is not marked, E311, E312, E313 and E316 are skipped too, because they are only
	 * reached from here.
	 */
	private void gravaRegistroE310(LivUEFDBean parametro, QueMRegE300Bean e300)
			throws Exception {
		if (!registroMarcado("E310", "")) {
			return;
		}

		// SALDO CREDOR ANTERIOR - DIFAL
		BigDecimal vlSldCredAntDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_CREDOR.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// TOTAL DEBITOS DIFAL
		BigDecimal vlTotDebitosDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SAIDA_DEBITO.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// TOTAL CREDITOS DIFAL
		BigDecimal vlTotCreditosDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.ENTRADA_CREDITO.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// OUTROS DEBITOS DIFAL
		BigDecimal vlOutDebDifal = dmLIV.getTotalTGFAJN(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.OUTRO_DEBITO.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf()).add(
				dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
						TipoRegistroTGFAJA.ESTORNO_CREDITO.getTipoApuracao(),
						parametro.getDtInicial(), "D", e300.getCodUf()));
		// OUTROS CREDITOS DIFAL
		BigDecimal vlOutCredDifal = dmLIV.getTotalTGFAJN(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.OUTRO_CREDITO.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf()).add(
				dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
						TipoRegistroTGFAJA.ESTORNO_DEBITO.getTipoApuracao(),
						parametro.getDtInicial(), "D", e300.getCodUf()));
		// SALDO DEVEDOR ANTERIOR - DIFAL
		BigDecimal vlSldDevAntDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_DEVEDOR.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// DEDUCOES DIFAL
		BigDecimal vlDeducoesDifal = dmLIV.getTotalTGFAJN(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.DEDUCOES_IMPOSTOS_APURADOS.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// RECOLHIMENTO DIFAL
		BigDecimal vlRecolDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.IMPOSTO_RECOLHER.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// SALDO CREDOR PARA PROXIMA APURACAO - DIFAL
		BigDecimal vlSldCredTransportarDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_CREDOR_TRANSPORTAR.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// SALDO CREDOR ANTERIOR - FCP
		BigDecimal vlSldCredAntFcp = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_CREDOR.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// TOTAL DEBITOS FCP
		BigDecimal vlTotDebFcp = dmLIV.getValorTGFAJA(parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SAIDA_DEBITO.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// TOTAL CREDITOS FCP
		BigDecimal vlTotCredFcp = dmLIV.getValorTGFAJA(parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.ENTRADA_CREDITO.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// OUTROS DEBITOS FCP
		BigDecimal vlOutDebFcp = dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.OUTRO_DEBITO.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf()).add(
				dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
						TipoRegistroTGFAJA.ESTORNO_CREDITO.getTipoApuracao(),
						parametro.getDtInicial(), "F", e300.getCodUf()));
		// OUTROS CREDITOS FCP
		BigDecimal vlOutCredFcp = dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.OUTRO_CREDITO.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf()).add(
				dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
						TipoRegistroTGFAJA.ESTORNO_DEBITO.getTipoApuracao(),
						parametro.getDtInicial(), "F", e300.getCodUf()));
		// SALDO DEVEDOR ANTERIOR - FCP
		BigDecimal vlSldDevAntFcp = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_DEVEDOR.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// DEDUCOES FCP
		BigDecimal vlDeducoesFcp = dmLIV.getTotalTGFAJN(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.DEDUCOES_IMPOSTOS_APURADOS.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// RECOLHIMENTO FCP
		BigDecimal vlRecolFcp = dmLIV.getValorTGFAJA(parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.IMPOSTO_RECOLHER.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// SALDO CREDOR PARA PROXIMA APURACAO - FCP
		BigDecimal vlSldCredTransportarFcp = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_CREDOR_TRANSPORTAR.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		/*
		 * gravacao registro E310 (SPED FISCAL)
		 */
		if (parametro.getVersaoArquivo() >= 10) {
			// Registro E310
			QueMRegE310V011Bean e310_V011 = new QueMRegE310V011Bean();
			// From file version 10 on, DIFAL and FCP are kept in separate fields. E311 is built
			// before this bean is added, and its rows go to their own list.
			e310_V011.setReg("E310");

			// Registro E311 (INICIO)
			gravaRegistroE311(parametro, e300);
			// Registro E311 (FIM)

			// SALDO CREDOR ANTERIOR - DIFAL
			e310_V011.setVlSldCredAntDifal(vlSldCredAntDifal);
			// TOTAL DEBITOS DIFAL
			e310_V011.setVlTotDebitosDifal(vlTotDebitosDifal);
			// OUTROS DEBITOS DIFAL
			e310_V011.setVlOutDebDifal(vlOutDebDifal);
			// TOTAL CREDITOS DIFAL
			e310_V011.setVlTotCreditosDifal(vlTotCreditosDifal);
			// OUTROS CREDITOS DIFAL
			e310_V011.setVlOutCredDifal(vlOutCredDifal);
			// SALDO DEVEDOR ANTERIOR - DIFAL
			e310_V011.setVlSldDevAntDifal(vlSldDevAntDifal);
			// DEDUCOES DIFAL
			e310_V011.setVlDeducoesDifal(vlDeducoesDifal);
			// RECOLHIMENTO DIFAL
			e310_V011.setVlRecolDifal(vlRecolDifal);
			// SALDO CREDOR PARA PROXIMA APURACAO - DIFAL
			e310_V011.setVlSldCredTransportarDifal(vlSldCredTransportarDifal);
			// DEBITOS ESPECIAIS - DIFAL
			e310_V011.setDebEspDifal(BigDecimal.ZERO);

			// SALDO CREDOR ANTERIOR - FCP
			e310_V011.setVlSldCredAntFcp(vlSldCredAntFcp);
			// TOTAL DEBITOS FCP
			e310_V011.setVlTotDebFcp(vlTotDebFcp);

			// OUTROS DEBITOS FCP
			e310_V011.setVlOutDebFcp(vlOutDebFcp);
			// TOTAL CREDITOS FCP
			e310_V011.setVlTotCredFcp(vlTotCredFcp);
			// OUTROS CREDITOS FCP
			e310_V011.setVlOutCredFcp(vlOutCredFcp);
			// SALDO DEVEDOR ANTERIOR - FCP
			e310_V011.setVlSldDevAntFcp(vlSldDevAntFcp);
			// DEDUCOES FCP
			e310_V011.setVlDeducoesFcp(vlDeducoesFcp);
			// RECOLHIMENTO FCP
			e310_V011.setVlRecolFcp(vlRecolFcp);
			// SALDO CREDOR PARA PROXIMA APURACAO - FCP
			e310_V011.setVlSldCredTransportarFcp(vlSldCredTransportarFcp);
			// DEBITOS ESPECIAIS - FCP
			e310_V011.setDebEspFcp(BigDecimal.ZERO);

			// The indicator is "0" only when both the DIFAL and the FCP parts are zero.
			if (isDifalZerado(e310_V011) && isFcpZerado(e310_V011)) {
				e310_V011.setIndMovFcpDifal("0");
			} else {
				e310_V011.setIndMovFcpDifal("1");
			}
			queMRege310_V011.add(e310_V011);

		} else {
			// Registro E310
			QueMRegE310Bean e310 = new QueMRegE310Bean();
			// Older layouts have one field for most values, so the DIFAL and FCP amounts are added
			// together. Only total debits and total credits keep a separate FCP field.
			e310.setReg("E310");

			// Registro E311 (INICIO)
			gravaRegistroE311(parametro, e300);
			// Registro E311 (FIM)

			// SALDO CREDOR ANTERIOR
			e310.setVlSldCredAntDifal(vlSldCredAntDifal.add(vlSldCredAntFcp));
			// TOTAL DEBITOS
			e310.setVlTotDebitosDifal(vlTotDebitosDifal);
			// AJUSTES A DEBITO
			e310.setVlOutDebDifal(vlOutDebDifal.add(vlOutDebFcp));
			// TOTAL DEBITOS FCP
			e310.setVlTotDebFcp(vlTotDebFcp);
			// TOTAL CREDITOS
			e310.setVlTotCreditosDifal(vlTotCreditosDifal);
			// TOTAL CREDITOS FCP
			e310.setVlTotCredFcp(vlTotCredFcp);
			// AJUSTES A CREDITO
			e310.setVlOutCredDifal(vlOutCredDifal.add(vlOutCredFcp));
			// SALDO DEVEDOR ANTES DAS DEDUCOES
			e310.setVlSldDevAntDifal(vlSldDevAntDifal.add(vlSldDevAntFcp));
			// TOTAL DE DEDUCOES
			e310.setVlDeducoesDifal(vlDeducoesDifal.add(vlDeducoesFcp));
			// ICMS A RECOLHER
			e310.setVlRecol(vlRecolDifal.add(vlRecolFcp));
			// SALDO A TRANSPORTAR
			e310.setVlSldCredTransportar(vlSldCredTransportarDifal
					.add(vlSldCredTransportarFcp));
			// DEBITOS ESPECIAIS
			e310.setDebEspDifal(BigDecimal.ZERO);

			// INDICADOR DE MOVIMENTO: "0" QUANDO NAO HA VALORES NO PERIODO
			if (e310.getVlTotDebitosDifal().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlOutDebDifal().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlTotDebFcp().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlTotCreditosDifal().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlTotCredFcp().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlOutCredDifal().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlDeducoesDifal().compareTo(BigDecimal.ZERO) == 0) {
				// Only debits, credits, adjustments and deductions decide this flag. A period with
				// only an opening balance or a carry-forward balance still gets "0".
				e310.setIndMovDifal("0");
			} else {
				e310.setIndMovDifal("1");
			}

			queMRegE310.add(e310);
		}

		// gravando registro E316
		gravaRegistroE316(parametro, e300);
	}

	private void gravaRegistroE316(LivUEFDBean parametro, QueMRegE300Bean E300)
			throws Exception {
		if (!registroMarcado("E316", "")) {
			return;
		}

		// DIFAL
		abreTGFOIR(parametro, E300.getCodUf(), "D", "");
		// The same result-set field is reopened for FCP, so the DIFAL cursor must be closed first,
		// even when reading it fails.
		try {
			gravarE316();
		} finally {
			JdbcUtils.closeResultSet(rs_queTGFOIR);
		}

		// FCP
		abreTGFOIR(parametro, E300.getCodUf(), "F", "");
		try {
			gravarE316();
		} finally {
			JdbcUtils.closeResultSet(rs_queTGFOIR);
		}
	}

	private void gravarE316() throws Exception {
		while (rs_queTGFOIR.next()) {
			QueMRegE316Bean e316 = new QueMRegE316Bean();

			e316.setReg("E316");
			// Zero-padded to three digits, for example 5 becomes "005".
			e316.setCodOr(StringUtils.stringZero(rs_queTGFOIR.getLong("CODOBR"), 3));
			e316.setVlOr(rs_queTGFOIR.getBigDecimal("VALOR"));
			e316.setDtVcto(StringUtils.formatTimestamp(
					rs_queTGFOIR.getTimestamp("DTVCTO"), "ddMMyyyy"));
			e316.setCodRec(StringUtils.trim(rs_queTGFOIR.getString("CODREC")));

			// The process fields depend only on NUMPROCESSO. Without it, all three are blank even
			// if ORIGPROCESSO has a value.
			if (StringUtils.isNotEmpty(rs_queTGFOIR.getString("NUMPROCESSO"))) {
				e316.setNumProc(StringUtils.trim(rs_queTGFOIR
						.getString("NUMPROCESSO")));
				e316.setIndProc(StringUtils.trim(rs_queTGFOIR
						.getString("ORIGPROCESSO")));
				e316.setProc(StringUtils.trim(rs_queTGFOIR
						.getString("DESCRPROCESSO")));
			} else {
				e316.setNumProc("");
				e316.setIndProc("");
				e316.setProc("");
			}

			e316.setTxtCompl(
					StringUtils.trim(rs_queTGFOIR.getString("DESCRCOMPL")));
			e316.setMesRef(StringUtils.formatTimestamp(
					rs_queTGFOIR.getTimestamp("DTREF"), "MMyyyy"));

			queMRegE316.add(e316);
		}
	}

	private void abreTGFOIR(LivUEFDBean parametro, long codUF,
							String tipApuracao, String indSubApuracao) throws Exception {
		String whereApuracao = "";

		// "" selects rows with no sub-apuração, "*" selects rows with any sub-apuração, and any
		// other value is bound as an exact match.
		if ("".equals(indSubApuracao)) {
			whereApuracao = "AND INDSUBAPURACAO IS NULL";
		} else if ("*".equals(indSubApuracao)) {
			whereApuracao = "AND INDSUBAPURACAO IS NOT NULL";
		} else {
			whereApuracao = "AND INDSUBAPURACAO = :INDSUBAPURACAO ";
		}

		// The statement is reused, so the buffer must be cleared before appending. Otherwise SQL
		// from the previous call would pile up.
		queTGFOIR.resetSqlBuf();
		queTGFOIR.appendSql(DefaultTGFOIR.replace(
				"/*COLOCAR INDSUBAPURACAO*/", whereApuracao));
		queTGFOIR.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queTGFOIR.setNamedParameter("DTREF", parametro.getDtInicial());
		queTGFOIR.setNamedParameter("TIPAPURACAO", tipApuracao);
		queTGFOIR.setNamedParameter("CODUF", codUF);
		// The parameter is bound only when the placeholder was put into the SQL.
		if (!"".equals(indSubApuracao) && !"*".equals(indSubApuracao)) {
			queTGFOIR.setNamedParameter("INDSUBAPURACAO", indSubApuracao);
		}
		// The caller owns this cursor and must close it.
		rs_queTGFOIR = new ResultSetDecorator(queTGFOIR.executeQuery(), "queTGFOIR");
	}

	/*
	 * Grava os registros E311, E312 e dependentes (E313): ajustes de
	 * ICMS DIFAL / ICMS Fundo de Combate a Pobreza
	 */
	private void gravaRegistroE311(LivUEFDBean parametro, QueMRegE300Bean e300)
			throws Exception {

		if (!registroMarcado("E311", "")) {
			return;
		}

		// The TIPIMPOSTO filter is taken out, so DIFAL and FCP adjustments come back in one query.
		// The column is then read per row to tell them apart.
		queRegE111.resetSqlBuf();
		queRegE111.appendSql(DefaultRegE111.replace(
				"AND AJA.TIPIMPOSTO = :TIPIMPOSTO", ""));
		queRegE111.removeSQLComment("TIPIMPOSTO");
		queRegE111.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegE111.setNamedParameter("DTREF", parametro.getDtInicial());
		queRegE111.setNamedParameter("CODUF", e300.getCodUf());
		rs_queRegE111 = new ResultSetDecorator(queRegE111.executeQuery(), "queRegE111");

		// Before version 10, every adjustment gets digit "2". From version 10 on, "D" gives "2"
		// and any other value gives "3".
		String digitoCodAjuste = "2";

		try {
			while (rs_queRegE111.next()) {

				// REGISTRO E311 - Código de ajuste da apuração
				if (parametro.getVersaoArquivo() >= 10) {
					digitoCodAjuste = "D".equals(rs_queRegE111.getString("TIPIMPOSTO")) ? "2" : "3";
				}

				// E313 is read and summed before the type filter. Its rows are kept even when the
				// matching E311 is dropped below.
				BigDecimal valorTotal = gravaRegistroE313();

				int tipApuracao = getDeParaTipApuracao(
						rs_queRegE111.getString("DEBESP"),
						rs_queRegE111.getInt("TIPAPURACAO"));

				// Types that map to -1 produce no E311 and no E312.
				if (Arrays.asList(new Integer[] { 0, 1, 2, 3, 4, 5, 9 }).contains(tipApuracao)) {
					QueMRegE311Bean e311 = new QueMRegE311Bean();

					e311.setReg("E311");
					e311.setCodAjApur(
							e300.getUf() + digitoCodAjuste + String.valueOf(tipApuracao) + StringUtils.stringZero(rs_queRegE111.getLong("TIPAJUSTE"), 4));

					String obs = "";
					// Without a standard note, obs starts with a space, which the trim below
					// removes.
					if (rs_queRegE111.getLong("CODOBSPADRAO") != 0) {
						obs = StringUtils.trim(rs_queRegE111.getString("OBSERVACAO_OBS"));
					}

					obs += " " + StringUtils.trim(rs_queRegE111.getString("OBSERVACAO"));

					e311.setDescrComplAj(retirarLineFeed(StringUtils.trim(obs)));

					// Grava o registro E312 do ajuste
					gravaRegistroE312();

					e311.setVlAjApur(valorTotal);

					e311.setNuaja(rs_queRegE111.getLong("NUAJA"));

					queMRegE311.add(e311);
				}

			}
			// The list is a field, so this sort also covers rows added for earlier E300 blocks.
			Collections.sort(queMRegE311);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE111);
		}
	}

	private void gravaRegistroE312() throws Exception {

		// Verifica se o registro E312 está marcado, evitando montar registros que não serão usados.
		if (!registroMarcado("E312", "")) {
			return;
		}
		
		// Skipped only when NUMDA, NUMPROCESSO and DESCRPROCESSO equal "" and ORIGPROCESSO is
		// empty.
		if (!"".equals(rs_queRegE111.getString("NUMDA"))
				|| !"".equals(rs_queRegE111.getString("NUMPROCESSO"))
				|| StringUtils.getEmptyAsNull(rs_queRegE111
				.getString("ORIGPROCESSO")) != null
				|| !"".equals(rs_queRegE111.getString("DESCRPROCESSO"))) {

			QueMRegE312Bean e312 = new QueMRegE312Bean();

			e312.setReg("E312");
			e312.setNumDa(rs_queRegE111.getString("NUMDA"));
			e312.setNumProc(rs_queRegE111.getString("NUMPROCESSO"));

			if (StringUtils.getEmptyAsNull(rs_queRegE111
					.getString("ORIGPROCESSO")) == null) {
				e312.setIndProc("");
			} else {
				e312.setIndProc(rs_queRegE111.getString("ORIGPROCESSO"));
			}
			e312.setProc(rs_queRegE111.getString("DESCRPROCESSO"));

			if (rs_queRegE111.getLong("CODOBSPADRAO") == 0) {
				e312.setTxtCompl("");
			} else {
				e312.setTxtCompl(retirarLineFeed(StringUtils
						.trim(rs_queRegE111.getString("OBSERVACAO_OBS"))));
			}

			e312.setNuaja(rs_queRegE111.getLong("NUAJA"));
			
			queMRegE312.add(e312);
		}
	}

	/**
	 * Maps the stored apuração type to the digit used in the adjustment code. DEBESP "S" or type
	 * 100 gives 5, and 2, 3, 6, 7, 12 and 101 give 0, 1, 2, 3, 4 and 9. Anything else gives -1,
	 * which the caller drops.
	 */
	private int getDeParaTipApuracao(String debEsp, int tipApuracao) {
		int result = 0;

		if (!"S".equals(debEsp) && tipApuracao != 100) {
			if (tipApuracao == 2) {
				result = 0;
			} else if (tipApuracao == 3) {
				result = 1;
			} else if (tipApuracao == 6) {
				result = 2;
			} else if (tipApuracao == 7) {
				result = 3;
			} else if (tipApuracao == 12) {
				result = 4;
			} else if (tipApuracao == 101) {
				result = 9;
			} else {
				result = -1;
			}
		} else {
			result = 5;
		}

		return result;
	}

	/* Registro E313 */
	private BigDecimal gravaRegistroE313() throws Exception {

		BigDecimal result = BigDecimal.ZERO;

		boolean isE313Marcado = registroMarcado("E313", "");

		// Bound to the adjustment on the current rs_queRegE111 row, so this must run while that
		// row is current.
		queRegE113.setNamedParameter("NUAJA",
				rs_queRegE111.getBigDecimal("NUAJA"));
		rs_queRegE113 = new ResultSetDecorator(queRegE113.executeQuery(), "queRegE113");
		try {
			while (rs_queRegE113.next()) {
				// Os registros E313 so sao gravados quando o registro esta marcado
				if(isE313Marcado) {
					// Rows with NUMDOC 0 produce no E313, but their VLRAJUSTE still counts toward
					// the total.
					if (rs_queRegE113.getLong("NUMDOC") != 0) {
						QueMRegE313Bean e313 = new QueMRegE313Bean();

						e313.setReg("E313");
						e313.setCodPart(BasDTSIService.formatCodpart(rs_queRegE113
								.getBigDecimal("CODPARC")));
						guardarParceiro(rs_queRegE113.getBigDecimal("CODPARC"), "E313");
						e313.setCodMod(dmTsi
								.getCodModDocGov(rs_queRegE113
										.getBigDecimal("CODMODDOC")));
						e313.setSer(rs_queRegE113.getString("SERIENOTA"));
						e313.setSub("");
						e313.setNumDoc(rs_queRegE113.getLong("NUMDOC"));
						e313.setChvDoce(rs_queRegE113.getString(
								"CHAVEELETRONICA").trim());
						// A missing document date falls back to a fixed date built by TimeUtils,
						// not to an empty field.
						e313.setDtDoc(rs_queRegE113.getTimestamp("DTDOC") != null ? StringUtils
								.formatTimestamp(rs_queRegE113.getTimestamp("DTDOC"),
										"ddMMyyyy") : StringUtils.formatTimestamp(
										TimeUtils.buildData(30, 11, 1899), "ddMMyyyy"));

						if (rs_queRegE113.getLong("CODPROD") == 0) {
							e313.setCodItem("");
						} else {
							e313.setCodItem(getCodigoProduto(rs_queRegE113.getString("PRODUTONFE"), rs_queRegE113.getLong("CODPROD")));
							guardarProduto(rs_queRegE113.getLong("CODPROD"), e313.getCodItem(), "", "", 0);

							// If the product is not found, its unit is not recorded, but the E313
							// is still written.
							try {
								DynamicVO queDadosProdVO = (DynamicVO) entityFacade
										.findEntityByPrimaryKeyAsVO(
										"Produto",
										rs_queRegE113
												.getBigDecimal("CODPROD"));
								guardarUnidade(
										queDadosProdVO.asString("CODVOL"), "N");
							} catch (ObjectNotFoundException e) {
							}
						}
						e313.setVlAjItem(rs_queRegE113.getBigDecimal("VLRAJUSTE"));

						e313.setNuaja(rs_queRegE111.getLong("NUAJA"));
						
						queMRegE313.add(e313);
					}
				}

				// o total do ajuste recebe o valor do registro E313 mesmo que o registro não esteja marcado
				result = result.add(rs_queRegE113.getBigDecimal("VLRAJUSTE"));
			}

			Collections.sort(queMRegE313);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE113);
		}

		return result;
	}


}
