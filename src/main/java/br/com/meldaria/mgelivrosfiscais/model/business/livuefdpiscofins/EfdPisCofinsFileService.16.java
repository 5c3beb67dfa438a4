package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegA120Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegA170Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * Builds the A120 and A170 records of the EFD PIS/COFINS file from a note's A100 row. Records are
 * appended to per-note lists held by dmEFD.
 */
public class EfdPisCofinsFileService {
	/**
	 * Produces eight digits with no separators, day first and a four-digit year.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

	private DynamicVO empSendoGerada = null;
	private LivDEFD dmEFD = null;
	private BasDTSIService dmTSI;
	private BigDecimal fEmpresaUnificada;

	private enum TipoImposto {
		PIS, PISRET, COFINS, COFINSRET, INSS;
	}

	/**
	 * Adds one A120 record per row that queRegA120 returns for the note. Nothing is added when
	 * A120 is not marked for generation.
	 */
	private void gravaRegistroA120(ResultSet regA100Rs) throws Exception {

		if (!this.dmEFD.registroMarcado("A120")) {
			return;
		}

		ResultSet regA120Rs = null;
		try {

            BigDecimal nuNota = regA100Rs.getBigDecimal("NUNOTA");

			this.dmEFD.queRegA120.setNamedParameter("NUNOTA", nuNota);

			regA120Rs = new ResultSetDecorator(this.dmEFD.queRegA120.executeQuery());

			while (regA120Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				queMRegA120Bean regA120 = new queMRegA120Bean();

				regA120.setReg("A120");
				// The total comes from the A100 header, so every A120 row of the same note carries
				// the same value.
				regA120.setVlTotServ(regA100Rs.getBigDecimal("VLRCTB"));

				StringBuilder strCSTPis = new StringBuilder();
				MutableDouble dobValorPis = new MutableDouble(0.0D);
				MutableDouble dobBasePis = new MutableDouble(0.0D);
				MutableDouble dobAliquotaPPis = new MutableDouble(0.0D);
				MutableDouble dobAliquotaVPis = new MutableDouble(0.0D);

                StringBuilder strCSTCofins = new StringBuilder();
				MutableDouble dobValorCofins = new MutableDouble(0.0D);
				MutableDouble dobBaseCofins = new MutableDouble(0.0D);
				MutableDouble dobAliquotaPCofins = new MutableDouble(0.0D);
				MutableDouble dobAliquotaVCofins = new MutableDouble(0.0D);

				this.dmEFD.getValoresPisCofins(nuNota, regA120Rs.getBigDecimal("SEQUENCIA"), regA100Rs.getString("ENTSAI"), regA100Rs.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", BigDecimal.ZERO);

				regA120.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				regA120.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));

				regA120.setVlPisImp(regA120Rs.getBigDecimal("VLRPISIMP"));
				// A null payment date is written as an empty string rather than being formatted.
				if (regA120Rs.getObject("DTPAGPIS") == null) {
					regA120.setDtPagPis("");
				} else {
					regA120.setDtPagPis(DATE_FORMAT.format(regA120Rs.getDate("DTPAGPIS")));
				}

				regA120.setVlCofinsImp(regA120Rs.getBigDecimal("VLRCOFINSIMP"));
				if (regA120Rs.getObject("DTPAGCOFINS") == null) {
					regA120.setDtPagCofins("");
				} else {
					regA120.setDtPagCofins(DATE_FORMAT.format(regA120Rs.getDate("DTPAGCOFINS")));
				}

				// Service location is "1" for a foreign country and "0" otherwise.
				if (ehPaisEstrangeiro(regA100Rs.getBigDecimal("CODPAIS"))) {
					regA120.setLocExeServ("1");
				} else {
					regA120.setLocExeServ("0");
				}

				regA120.setChave(regA100Rs.getBigDecimal("NUNOTA"));

				// Records are grouped by NUNOTA. Calling this again for the same note appends to
				// the existing list instead of replacing it.
				List<queMRegA120Bean> list = this.dmEFD.queMRegA120.get(regA120.getChave());
				if (list == null) {
					list = new ArrayList<queMRegA120Bean>();
					this.dmEFD.queMRegA120.put((regA120.getChave()), list);
				}
				list.add(regA120);
			}

		} finally {
			// Close failures are swallowed so they cannot hide an exception raised in the try
			// block.
			if (regA120Rs != null) {
				try {
					regA120Rs.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Adds one A170 record per item and returns the summed PIS/COFINS bases and values through the
	 * mutable arguments. contItem belongs to the caller and keeps counting across calls.
	 */
	private void gravaRegistroA170(BigDecimal codEmpresa, MutableDouble basePis, MutableDouble valorPis, MutableDouble baseCofins, MutableDouble valorCofins, MutableInt contItem, BigDecimal chave, ResultSet regA100Rs, boolean ehPaisEstrangeiro, EfdPisConfinsBean params) throws Exception {


		// Totals are reset before the early return, so the caller reads zeros when A170 is not
		// marked.
		basePis.setValue(0.0D);
		valorPis.setValue(0.0D);
		baseCofins.setValue(0.0D);
		valorCofins.setValue(0.0D);

		if (!this.dmEFD.registroMarcado("A170")) {
			return;
		}

		ResultSet regA170Rs = null;
        ResultSet totItensServicoRs = null;
		try {

			BigDecimal nuNota = regA100Rs.getBigDecimal("NUNOTA");

			this.dmEFD.queRegA170.setNamedParameter("NUNOTA", nuNota);
			this.dmEFD.queRegA170.setNamedParameter("CODEMP", codEmpresa);
			this.dmEFD.queRegA170.setNamedParameter("TIPCTACTBEFD", empSendoGerada.asString("TIPCTACTBEFD"));
			this.dmEFD.queRegA170.setNamedParameter("CODTIPOPER", regA100Rs.getBigDecimal("CODTIPOPER"));
			this.dmEFD.queRegA170.setNamedParameter("DHTIPOPER", regA100Rs.getTimestamp("DHTIPOPER"));
			// The result must be scrollable because it is rewound twice: once for the discount
			// residue pass and once for the item loop.
			this.dmEFD.queRegA170.setScrollableResult(true);

			regA170Rs = new ResultSetDecorator(this.dmEFD.queRegA170.executeQuery());

			this.dmEFD.queTotItensServico.setNamedParameter("NUNOTA", nuNota);
			this.dmEFD.queTotItensServico.setNamedParameter("FSTEMBUT", "N");
			this.dmEFD.queTotItensServico.setNamedParameter("TEMKIT", "N");
			totItensServicoRs = new ResultSetDecorator(this.dmEFD.queTotItensServico.executeQuery());

			// The residue calculation walks the rows from the start.
			regA170Rs.beforeFirst();
			MutableDouble vlrResiduoDesc = new MutableDouble(calcularResiduoDesconto(regA170Rs, regA100Rs.getBigDecimal("VLRDESCSERV"), true));

			MutableDouble vlrTot = new MutableDouble();
			MutableDouble vlrDesc = new MutableDouble();
			MutableDouble vlrDescTot = new MutableDouble();
			MutableDouble baseIcms = new MutableDouble();
			MutableDouble aliqIcms = new MutableDouble();
			MutableDouble vlrRepRed = new MutableDouble();

			StringBuilder strCSTPis = new StringBuilder();
			MutableDouble dobValorPis = new MutableDouble(0.0D);
			MutableDouble dobBasePis = new MutableDouble(0.0D);
			MutableDouble dobAliquotaPPis = new MutableDouble(0.0D);
			MutableDouble dobAliquotaVPis = new MutableDouble(0.0D);

            StringBuilder strCSTCofins = new StringBuilder();
			MutableDouble dobValorCofins = new MutableDouble(0.0D);
			MutableDouble dobBaseCofins = new MutableDouble(0.0D);
			MutableDouble dobAliquotaPCofins = new MutableDouble(0.0D);
			MutableDouble dobAliquotaVCofins = new MutableDouble(0.0D);


			String indicadorOrigemCredito;
			// The credit origin indicator is filled only when the operation indicator is "0". It
			// is "1" for a foreign country and "0" otherwise; for any other indicator it stays
			// empty.
			if ("0".equals(dmTSI.getIndOper(regA100Rs.getString("ENTSAI")))) {
				if (ehPaisEstrangeiro) {
					indicadorOrigemCredito = "1";
				} else {
					indicadorOrigemCredito = "0";
				}
			} else {
				indicadorOrigemCredito = "";
			}

			// the discount residue calculation moved the cursor
			regA170Rs.beforeFirst();
			while (regA170Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				prepararVariaveis(regA100Rs, regA170Rs, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms, vlrRepRed, true);

				queMRegA170Bean regA170 = new queMRegA170Bean();

				regA170.setReg("A170");
				// Counted for every item. The count is used as the item number only when
				// SEQUENCIAFISCAL is 0, which getInt also returns for SQL NULL.
				contItem.add(1);

				if (regA170Rs.getInt("SEQUENCIAFISCAL") != 0) {
					regA170.setNumItem(regA170Rs.getInt("SEQUENCIAFISCAL"));
				} else {
					regA170.setNumItem(contItem.intValue());
				}

				regA170.setCodItem(dmEFD.getCodigoProduto(regA170Rs.getString("PRODUTONFE"), regA170Rs.getBigDecimal("CODPROD"), codEmpresa));
				regA170.setDescrCompl("");

				dmEFD.guardarProduto(regA170Rs.getBigDecimal("CODPROD"), regA170.getCodItem(), fEmpresaUnificada);

				regA170.setVlItem(BigDecimalUtil.truncate(vlrTot.doubleValue(), 2));
				// The discount combines the item discount, the share of the header discount and
				// vlrRepRed before being cut to two decimals.
				regA170.setVlDesc(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrDesc.doubleValue() + vlrDescTot.doubleValue() + vlrRepRed.doubleValue()), 2));

				regA170.setNatBcCred(org.apache.commons.lang.StringUtils.defaultString(regA100Rs.getString("NATBCCRED")));
				regA170.setIndOrigCred(indicadorOrigemCredito);

				dmEFD.getValoresPisCofins(nuNota, regA170Rs.getBigDecimal("SEQUENCIA"), regA100Rs.getString("ENTSAI"), regA100Rs.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", BigDecimal.ZERO);

				regA170.setCstPis(strCSTPis.toString());
				regA170.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				// CST "03" (parsed as 3) takes the per-unit rate instead of the percentage rate.
				// The empty check keeps parseInt from throwing on a missing CST.
				if (!org.apache.commons.lang.StringUtils.isEmpty(regA170.getCstPis()) && Integer.parseInt(regA170.getCstPis()) == 3) {
					regA170.setAliqPis(BigDecimal.valueOf(dobAliquotaVPis.doubleValue()));
				} else {
					regA170.setAliqPis(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()));
				}
				regA170.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));

				regA170.setCstCofins(strCSTCofins.toString());
				regA170.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				if (!org.apache.commons.lang.StringUtils.isEmpty(regA170.getCstCofins()) && Integer.parseInt(regA170.getCstCofins()) == 3) {
					regA170.setAliqCofins(BigDecimal.valueOf(dobAliquotaVCofins.doubleValue()));
				} else {
					regA170.setAliqCofins(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()));
				}
				regA170.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));

				// M410 and M810 are written only when the operation indicator is "1".
				if ("1".equals(dmTSI.getIndOper(regA100Rs.getString("ENTSAI")))) {
					gravaRegistroM410(strCSTPis.toString(), regA100Rs.getString("ORIGEM"), regA100Rs.getBigDecimal("NUNOTA"), regA170Rs.getBigDecimal("SEQUENCIA"), regA170Rs.getBigDecimal("CODPROD"), regA100Rs.getBigDecimal("CODTIPOPER"), regA170Rs.getBigDecimal("NATEFDCONTM410M810"), regA100Rs.getBigDecimal("NATEFDCONTM410M810_TOP"), regA170.getVlItem(), params);
					gravaRegistroM810(strCSTCofins.toString(), regA100Rs.getString("ORIGEM"), regA100Rs.getBigDecimal("NUNOTA"), regA170Rs.getBigDecimal("SEQUENCIA"), regA170Rs.getBigDecimal("CODPROD"), regA100Rs.getBigDecimal("CODTIPOPER"), regA170Rs.getBigDecimal("NATEFDCONTM410M810"), regA100Rs.getBigDecimal("NATEFDCONTM410M810_TOP"), regA170.getVlItem(), params);
				}

				regA170.setCodCta(StringUtils.trim(StringUtils.trim(regA170Rs.getString("CTACTB"))));
				// getLong yields 0 for NULL, so a null or zero cost center becomes an empty
				// string.
				regA170.setCodCcus(regA170Rs.getLong("CODCENCUS") != 0 ? Long.toString(regA170Rs.getLong("CODCENCUS")) : "");

				String mensagemErroCtaCtb = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", regA100Rs.getString("NUNOTA"), regA170Rs.getString("SEQUENCIA"), regA100Rs.getString("ORIGEM"));
				guardarContaContabil(regA170Rs.getString("CTACTB"), "A170", mensagemErroCtaCtb);

				dmEFD.guardarCentroCusto(regA170Rs.getBigDecimal("CODCENCUS"));

				regA170.setChave(chave);

				// A111 records are written in this order: PIS retention, COFINS retention, PIS,
				// COFINS.
				gravaRegistroA111(addDadosProcesso(TipoImposto.PISRET, regA170Rs, regA100Rs));
				gravaRegistroA111(addDadosProcesso(TipoImposto.COFINSRET, regA170Rs, regA100Rs));
				gravaRegistroA111(addDadosProcesso(TipoImposto.PIS, regA170Rs, regA100Rs));
				gravaRegistroA111(addDadosProcesso(TipoImposto.COFINS, regA170Rs, regA100Rs));

				List<queMRegA170Bean> list = this.dmEFD.queMRegA170.get(regA170.getChave());
				if (list == null) {
					list = new ArrayList<queMRegA170Bean>();
					this.dmEFD.queMRegA170.put(regA170.getChave(), list);
				}
				list.add(regA170);

				// Item amounts are summed into the caller's totals only after the record has been
				// stored.
				basePis.add(dobBasePis.doubleValue());
				valorPis.add(dobValorPis.doubleValue());
				baseCofins.add(dobBaseCofins.doubleValue());
				valorCofins.add(dobValorCofins.doubleValue());
			}
		} finally {
			if (regA170Rs != null) {
				try {
					regA170Rs.close();
				} catch (Exception ignored) {
				}
			}
            if (totItensServicoRs != null) {
                try {
                    totItensServicoRs.close();
                } catch (Exception ignored) {
                }
            }
		}
	}

}
