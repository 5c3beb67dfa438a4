package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD101Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD105Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;

/**
 * Rotinas para gerar o arquivo LIV (Livros Fiscais) para EFD PIS/COFINS
 *
 */
public class EfdPisCofinsFileService {

	private DynamicVO empSendoGerada = null;
	private static MathContext mathContext;
	private LivDEFD dmEFD = null;

	/**
	 * Writes D101/D105 for a D100 that comes from the financial module. It returns without output
	 * if neither record is marked, if no financial row is found, if the row is not TIPMOV "I" with
	 * ATUALLIVFIS "E", or if the CST is outside 50 to 66.
	 */
	private void gravaRegistroD101D105Financeiro(ResultSet regD100Rs, StringBuffer strCtaCtbD100) throws Exception {
		if (!dmEFD.registroMarcado("D101") && !dmEFD.registroMarcado("D105")) {
			return;
		}
		dmEFD.queTGFFIN.setNamedParameter("NUFIN", regD100Rs.getBigDecimal("NUNOTA"));
		dmEFD.queTGFFIN.setNamedParameter("TIPCTACTBEFD", empSendoGerada.asString("TIPCTACTBEFD"));
		ResultSet tgfFinRs = new ResultSetDecorator(dmEFD.queTGFFIN.executeQuery());
		try {
			if (!tgfFinRs.next()) {
				return;
			}
			if ("I".equals(tgfFinRs.getString("TIPMOV")) && "E".equals(tgfFinRs.getString("ATUALLIVFIS"))) {
				String strMensagem = String.format("NUFIN: %s. ORIGEM: %s.", tgfFinRs.getBigDecimal("NUFIN"), "F");
				// The PIS CST is used unless it reads as 0 (zero or null), and then the COFINS CST
				// is used. Both D101 and D105 are gated on this single value.
				int cst = tgfFinRs.getInt("CSTPIS") != 0 ? tgfFinRs.getInt("CSTPIS") : tgfFinRs.getInt("CSTCOFINS");
				// somente CSTs de credito (50 a 66)
				boolean booGravarReg = cst >= 50 && cst <= 66;
				if (!booGravarReg)
					return;

				if (dmEFD.registroMarcado("D101")) {

					queMRegD101Bean regD101 = new queMRegD101Bean();
					regD101.setReg("D101");
					regD101.setChave(tgfFinRs.getBigDecimal("NUFIN"));
					regD101.setOrigem(regD100Rs.getString("ORIGEM"));
					regD101.setIndNatFrt(tgfFinRs.getString("INDNATFRT"));
					regD101.setVlItem(regD100Rs.getBigDecimal("VLRCTB"));
					regD101.setCstPis(StringUtils.padl(org.apache.commons.lang.StringUtils.defaultString(tgfFinRs.getString("CSTPIS")), 2, '0'));
					regD101.setNatBcCred(tgfFinRs.getString("NATBCCREDTOP"));
					regD101.setVlBcPis(regD100Rs.getBigDecimal("VLRCTB"));
					regD101.setAliqPis(PersistenceHelper.formatBigDecimal(tgfFinRs.getBigDecimal("ALIQUOTAPIS"), 4));
					regD101.setAliqPisAux(tgfFinRs.getBigDecimal("ALIQUOTAPIS"));
					regD101.setALIQPISAUXVisible(false);
					// PIS value is base times rate over 100, rounded to 2 places. For example,
					// 1000.00 at 1.6500 gives 16.50.
					regD101.setVlPis(BigDecimalUtil.getRounded(regD101.getVlBcPis().multiply(regD101.getAliqPisAux()).divide(BigDecimalUtil.CEM_VALUE, mathContext), 2));
					regD101.setCodCta(StringUtils.trim(tgfFinRs.getString("CTACTB")));

					guardarContaContabil(tgfFinRs.getString("CTACTB"), "D101", "Pelo financeiro. " + strMensagem);

					// Clearing the message here makes D105 pass an empty message to
					// guardarContaContabil when D101 has already recorded the account.
					strMensagem = "";

					// Only the first non-empty account is kept for the D100. The buffer belongs to
					// the caller and is shared with the D105 branch below.
					if (strCtaCtbD100.length() == 0 && StringUtils.isNotEmpty(tgfFinRs.getString("CTACTB")))
						strCtaCtbD100.append(StringUtils.trim(tgfFinRs.getString("CTACTB")));

					// Lists are kept per NUFIN and only appended to. Calling this twice for the
					// same D100 adds the records twice.
					List<queMRegD101Bean> regD101List = dmEFD.queMRegD101.get(tgfFinRs.getBigDecimal("NUFIN"));
					if (regD101List == null) {
						regD101List = new ArrayList<queMRegD101Bean>();
						dmEFD.queMRegD101.put(tgfFinRs.getBigDecimal("NUFIN"), regD101List);
					}

					regD101List.add(regD101);
				}

				if (dmEFD.registroMarcado("D105")) {

					queMRegD105Bean regD105 = new queMRegD105Bean();
					regD105.setReg("D105");
					regD105.setChave(tgfFinRs.getBigDecimal("NUFIN"));
					regD105.setOrigem(regD100Rs.getString("ORIGEM"));
					regD105.setIndNatFrt(tgfFinRs.getString("INDNATFRT"));
					regD105.setVlItem(regD100Rs.getBigDecimal("VLRCTB"));
					regD105.setCstCofins(StringUtils.padl(org.apache.commons.lang.StringUtils.defaultString(tgfFinRs.getString("CSTCOFINS")), 2, '0'));
					regD105.setNatBcCred(tgfFinRs.getString("NATBCCREDTOP"));
					regD105.setVlBcCofins(regD100Rs.getBigDecimal("VLRCTB"));
					regD105.setAliqCofins(PersistenceHelper.formatBigDecimal(tgfFinRs.getBigDecimal("ALIQUOTACOFINS"), 4));
					regD105.setAliqCofinsAux(tgfFinRs.getBigDecimal("ALIQUOTACOFINS"));
					regD105.setALIQCOFINSAUXVisible(false);
					regD105.setVlCofins(BigDecimalUtil.getRounded(regD105.getVlBcCofins().multiply(regD105.getAliqCofinsAux()).divide(BigDecimalUtil.CEM_VALUE, mathContext), 2));
					regD105.setCodCta(StringUtils.trim(tgfFinRs.getString("CTACTB")));

					guardarContaContabil(tgfFinRs.getString("CTACTB"), "D105", "".equals(strMensagem) ? "" : "Pelo financeiro. " + strMensagem);

					if (strCtaCtbD100.length() == 0 && StringUtils.isNotEmpty(tgfFinRs.getString("CTACTB")))
						strCtaCtbD100.append(StringUtils.trim(tgfFinRs.getString("CTACTB")));

					List<queMRegD105Bean> regD105List = dmEFD.queMRegD105.get(tgfFinRs.getBigDecimal("NUFIN"));
					if (regD105List == null) {
						regD105List = new ArrayList<queMRegD105Bean>();
						dmEFD.queMRegD105.put(tgfFinRs.getBigDecimal("NUFIN"), regD105List);
					}

					regD105List.add(regD105);
				}
			}
		} finally {
			// Runs on every early return too, so the financial result set is always closed.
			if (tgfFinRs != null) {
				tgfFinRs.close();
			}
		}
	}

	/**
	 * Writes D101/D105 for a D100 from a note. Items whose key matches are merged into one record,
	 * so a note gets one record per distinct key.
	 */
	private void gravaRegistroD101D105Nota(ResultSet regD100Rs, ResultSet itensNotaRs, StringBuffer strCtaCtbD100) throws Exception {
		if (!dmEFD.registroMarcado("D101") && !dmEFD.registroMarcado("D105")) {
			return;
		}
		MutableDouble vlrTot = new MutableDouble();
		MutableDouble vlrDesc = new MutableDouble();
		//vlr Desconto Total
		MutableDouble vlrDescTot = new MutableDouble();
		MutableDouble vlrResiduoDesc = new MutableDouble();
		MutableDouble baseIcms = new MutableDouble();
		MutableDouble aliqIcms = new MutableDouble();
		MutableDouble vlrRepRed = new MutableDouble(0.0);
		StringBuilder strCSTPis = new StringBuilder();
		MutableDouble dobValorPis = new MutableDouble(0.0);
		MutableDouble dobBasePis = new MutableDouble(0.0);
		MutableDouble dobAliquotaPPis = new MutableDouble(0.0);
		MutableDouble dobAliquotaVPis = new MutableDouble(0.0);
		StringBuilder strCSTCofins = new StringBuilder();
		MutableDouble dobValorCofins = new MutableDouble(0.0);
		MutableDouble dobBaseCofins = new MutableDouble(0.0);
		MutableDouble dobAliquotaPCofins = new MutableDouble(0.0);
		MutableDouble dobAliquotaVCofins = new MutableDouble(0.0);
		String Key = "";
		String strMensagem = "";

		BigDecimal chave = regD100Rs.getBigDecimal("NUNOTA");
		String indNatFrete = org.apache.commons.lang.StringUtils.defaultString(regD100Rs.getString("INDNATFRT"));
		String natBcCred = org.apache.commons.lang.StringUtils.defaultString(regD100Rs.getString("NATBCCRED"));
		BigDecimal codObsPadrao = regD100Rs.getBigDecimal("CODOBSPADRAO");
		// Rewinds the items so every item is read even after earlier passes. The result set must
		// be scrollable for this.
		itensNotaRs.beforeFirst();
		while (itensNotaRs.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			prepararVariaveis(regD100Rs, itensNotaRs, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms, vlrRepRed);
			dmEFD.getValoresPisCofins(regD100Rs.getBigDecimal("NUNOTA"), itensNotaRs.getBigDecimal("SEQUENCIA"), regD100Rs.getString("ENTSAI"), regD100Rs.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis,
					strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", BigDecimal.ZERO);
			strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", regD100Rs.getBigDecimal("NUNOTA"), itensNotaRs.getBigDecimal("SEQUENCIA"), regD100Rs.getString("ORIGEM"));
			if (dmEFD.registroMarcado("D101")) {
				// The key is note#freight nature#CST#rate. For example, note 123, nature "0", CST
				// "50", rate 1.65 give "123#0#50#1.65".
				Key = makeKeyRegD101_D105(chave, indNatFrete, strCSTPis, dobAliquotaPPis);
				queMRegD101Bean regD101 = dmEFD.queMRegD101Locate.get(Key);

				if (regD101 != null) {
					// The item value is truncated to 2 places before it is summed, while base and
					// tax are added untruncated. For example, 10.129 adds 10.12.
					regD101.setVlItem(regD101.getVlItem().add(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2)));
					regD101.setVlBcPis(regD101.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
					regD101.setVlPis(regD101.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));

				} else {
					regD101 = new queMRegD101Bean();
					regD101.setReg("D101");
					regD101.setChave(chave);
					regD101.setOrigem(regD100Rs.getString("ORIGEM"));
					regD101.setIndNatFrt(indNatFrete);
					regD101.setVlItem(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2));
					regD101.setCstPis(strCSTPis.toString());
					regD101.setNatBcCred(natBcCred);
					regD101.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
					regD101.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
					regD101.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
					regD101.setCodCta(StringUtils.trim(itensNotaRs.getString("CTACTB")));

					guardarContaContabil(itensNotaRs.getString("CTACTB"), "D101", strMensagem);

					if (strCtaCtbD100.length() == 0 && StringUtils.isNotEmpty(regD101.getCodCta()))
						strCtaCtbD100.append(regD101.getCodCta());

					// Cleared only when a new D101 is created. If D101 merged, D105 still logs its
					// new account with "Pela nota." and the item message.
					strMensagem = "";

					// The same bean goes into the lookup map and the per-note list, so later
					// merges through the map also change the listed record.
					dmEFD.queMRegD101Locate.put(Key, regD101);

					List<queMRegD101Bean> regD101List = dmEFD.queMRegD101.get(chave);

					if (regD101List == null) {
						regD101List = new ArrayList<queMRegD101Bean>();
						dmEFD.queMRegD101.put(chave, regD101List);
					}

					regD101List.add(regD101);

				}
			}

			if (dmEFD.registroMarcado("D105")) {
				// The D105 key uses the COFINS CST and rate, so D105 can group items differently
				// from D101.
				Key = makeKeyRegD101_D105(chave, indNatFrete, strCSTCofins, dobAliquotaPCofins);

				queMRegD105Bean regD105 = dmEFD.queMRegD105Locate.get(Key);

				if (regD105 != null) {

					regD105.setVlItem(regD105.getVlItem().add(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2)));
					regD105.setVlBcCofins(regD105.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
					regD105.setVlCofins(regD105.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));

				} else {
					regD105 = new queMRegD105Bean();
					regD105.setReg("D105");
					regD105.setChave(chave);
					regD105.setOrigem(regD100Rs.getString("ORIGEM"));
					regD105.setIndNatFrt(indNatFrete);
					regD105.setVlItem(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2));
					regD105.setCstCofins(strCSTCofins.toString());
					regD105.setNatBcCred(natBcCred);
					regD105.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
					regD105.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
					regD105.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
					regD105.setCodCta(StringUtils.trim(itensNotaRs.getString("CTACTB")));

					guardarContaContabil(itensNotaRs.getString("CTACTB"), "D105", "".equals(strMensagem) ? "" : "Pela nota. " + strMensagem);

					if (strCtaCtbD100.length() == 0 && StringUtils.isNotEmpty(regD105.getCodCta()))
						strCtaCtbD100.append(regD105.getCodCta());

					dmEFD.queMRegD105Locate.put(Key, regD105);

					List<queMRegD105Bean> regD105List = dmEFD.queMRegD105.get(chave);

					if (regD105List == null) {
						regD105List = new ArrayList<queMRegD105Bean>();
						dmEFD.queMRegD105.put(chave, regD105List);
					}

					regD105List.add(regD105);
				}
			}

			// Called once per item, not once per note.
			gravaRegistroD111(codObsPadrao);
		}
	}

	private void gravaRegistroD111(BigDecimal codObsPadrao) {
	}

	/**
	 * The rate is appended through its double form, so 1.65 and 1.650 produce the same key and
	 * zero becomes "0.0". The parameter names are generic, and the method serves both PIS and
	 * COFINS.
	 */
	private String makeKeyRegD101_D105(BigDecimal chave, String indNatFrete, StringBuilder cstPis, MutableDouble aliquotaPCofins) {
		return new StringBuilder(chave.toString()).append('#').append(indNatFrete).append('#').append(cstPis.toString()).append('#').append(aliquotaPCofins.doubleValue()).toString();
	}
}
