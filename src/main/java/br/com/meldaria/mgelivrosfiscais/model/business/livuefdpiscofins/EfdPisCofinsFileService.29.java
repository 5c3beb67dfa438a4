package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD501Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD505Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;

public class EfdPisCofinsFileService {

	/**
	 * Dates are written as day, month and four-digit year with no separators. This single
	 * formatter is shared by every call.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

	private DynamicVO empSendoGerada = null;

	private LivDEFD dmEFD = null;
	private EstdNum dmNumeracao = null;
	private EstBibService estBib = null;
	private BasDTSIService dmTSI = null;

	private BigDecimal fEmpresaUnificada;

	private boolean booconfirmouDescontoGrandeCarga = false;

	/**
	 * Monta uma chave de busca com os campos informados, separados por '#'.
	 * CST, alquota e processo s entram na chave quando informados.
	 */
	private String makeKeyRegD201_D205_D209(String codMod, String codSit, String ser, String cfop, String dtRef, String cstPis, MutableDouble aliquotaPPis, BigDecimal nuProcesso) {
		// Builds the key as the fields joined by '#', in this order, for example
		// "06#00#1#5101#<dtRef>#50#1.65#12". The process number is appended as intValue, so any
		// fraction is dropped: 12.7 gives 12.
		StringBuilder key = new StringBuilder()
				.append(codMod).append('#')
				.append(codSit).append('#')
				.append(ser).append('#')
				.append(cfop).append('#')
				.append(dtRef);
		if(cstPis!=null)
			key.append('#').append(cstPis);
		// The rate is appended under the CST test, so it appears only when cstPis is not null.
		if(cstPis!=null)
			key.append('#').append(aliquotaPPis.doubleValue());
		if(nuProcesso!=null)
			key.append('#').append(nuProcesso.intValue());
		return key.toString();
	}

	private int gravaRegistroD500(BigDecimal codEmp,Timestamp datIni,Timestamp datFim, BigDecimal nuNota) throws Exception {
		// When D500 is not marked, this returns 0 before the queues are cleared, so they keep
		// their earlier content.
		if (!dmEFD.registroMarcado("D500")) {
			return 0;
		}

		// 0. Declarao das variveis auxiliares.
		int result = 0;

		// 1. Limpando memrias para reutilizao.
		dmEFD.queMRegD500.clear();
		dmEFD.queMRegD501.clear();
		dmEFD.queMRegD505.clear();
		dmEFD.queMRegD509.clear();

		// 2. Obtendo os documentos fiscais.
		ResultSet regD500Rs = dmEFD.abreRegD500(codEmp, datIni, datFim, nuNota, empSendoGerada.asString("TIPCTACTBEFD"));
		try {
			// 2.1. Avaliando os documentos fiscais.
			while (regD500Rs.next()) {
				// 2.1.1. Testando flag de cancelamento.
				BackgroundProcess.getInstance().isCanceledProcess();

				// The flag is recomputed for every document. Because of short-circuit evaluation,
				// dmNumeracao is asked only when estBib enables the large-load discount.
				booconfirmouDescontoGrandeCarga = estBib.getFUsaDescGrdCar() &&
						dmNumeracao.confirmouDescontoGrandeCarga(regD500Rs.getInt("NUNOTA"));

				// 2.1.2. Alimentando o registro D500.
				queMRegD500Bean regD500 = new queMRegD500Bean();
				regD500.setReg("D500");
				regD500.setIndOper(dmTSI.getIndOper(regD500Rs.getString("ENTSAI")));
				regD500.setIndEmit(dmTSI.getIndEmit(
						regD500Rs.getString("ENTSAI"),
						regD500Rs.getString("BASENUMERACAO"),
						regD500Rs.getString("TIPMOV"),
						regD500Rs.getString("ATUALLIVFIS"),
						"T".equals(regD500Rs.getString("NFE"))));
				regD500.setCodMod(dmTSI.getCodModDocGov(regD500Rs.getBigDecimal("CODMODDOC")));
				regD500.setCodPart(dmTSI.getCodPart(
					regD500Rs.getString("ORIGEM"),
					regD500Rs.getString("EMPPARC"),
					regD500.getIndOper(),
					regD500.getCodMod(),
						regD500Rs.getBigDecimal("CODPARC")));
				// The participant is stored only when its code is not blank. The code must be
				// numeric, because new BigDecimal throws NumberFormatException otherwise.
				if(org.apache.commons.lang.StringUtils.isNotBlank(regD500.getCodPart())) {
					dmEFD.guardarParceiro(new BigDecimal(regD500.getCodPart()), fEmpresaUnificada);
				}
				regD500.setCodSit(dmTSI.getCodSit(
						regD500.getCodMod(),
						(regD500Rs.getString("SERIENOTA") == null) ? "0" : regD500Rs.getString("SERIENOTA"),
						regD500Rs.getString("ORIGEM"),
						regD500Rs.getString("STATUSNFE"),
						regD500Rs.getString("COMPLEMENTO"),
						regD500Rs.getBigDecimal("CODCFO"),
						(StringUtils.getEmptyAsNull(regD500Rs.getString("DTENTSAIINFO"))!=null),
						false));
				regD500.setSer(regD500Rs.getString("SERIENOTA"));
				regD500.setSub("");
				regD500.setNumDoc(regD500Rs.getLong("NUMNOTA"));
				regD500.setDtDoc(DATE_FORMAT.format(regD500Rs.getDate("DTDOC")));
				regD500.setDtAP(DATE_FORMAT.format(regD500Rs.getDate("DHMOV")));
				regD500.setVlDoc(regD500Rs.getBigDecimal("VLRNOTA"));
				//CONTROLE SOBRE A APLICAO DE DESCONTO POR ITEM
				BigDecimal vlrDesc = regD500Rs.getBigDecimal("VLRDESCTOTITEM");
				// A negative item discount is dropped and only the total discount is used;
				// otherwise both are added. For example, item 10 and total 5 give 15, while item
				// -3 and total 5 give 5.
				if(vlrDesc.compareTo(BigDecimal.ZERO) < 0) {
					// Desconto por item negativo: considera apenas o desconto total.
					vlrDesc = regD500Rs.getBigDecimal("VLRDESCTOT");
				} else {
					vlrDesc = vlrDesc.add(regD500Rs.getBigDecimal("VLRDESCTOT"));
				}
				regD500.setVlDesc(vlrDesc);

				// The service value is the document value plus the discount just computed. For
				// example, a document of 100 with a discount of 15 gives 115.
				regD500.setVlServ(regD500.getVlDoc().add(regD500.getVlDesc()));
				regD500.setVlDa(regD500Rs.getBigDecimal("VLRDESPESAS"));
				regD500.setVlServNt(BigDecimal.ZERO);
				regD500.setVlTerc(BigDecimal.ZERO);
				regD500.setVlBcIcms(regD500Rs.getBigDecimal("BASEICMS"));
				regD500.setVlIcms(regD500Rs.getBigDecimal("VLRICMS"));
				regD500.setCodInf("");

				// 2.1.2.1. Obtendo as informaes do cdigo de observao do documento.
				// Caso esteja associado a observao ento obtemos o cdigo de informao complementar.
				BigDecimal codObsPadrao = regD500Rs.getBigDecimal("CODOBSPADRAO");
				// A code of zero means the document has no observation, so no complementary
				// information is looked up.
				if (codObsPadrao.intValue() != 0) {
					DynamicVO dadosObsVo = dmEFD.getDadosObs(codObsPadrao);
					if (dadosObsVo != null) {
						// 2.1.2.1.1. Alimentando o cdigo de informao complementar.
						if ("I".equals(dadosObsVo.asString("GERAREFD"))) {
							// defaultString stores "" when the column is null.
							regD500.setCodInf(org.apache.commons.lang.StringUtils.defaultString(regD500Rs.getString("CODOBSPADRAO")));
							dmEFD.guardarInf0450(regD500Rs.getBigDecimal("CODOBSPADRAO"), fEmpresaUnificada);
						}
					}
				}

				// PIS and COFINS are rounded to 2 decimals.
				regD500.setVlPis(BigDecimalUtil.getRounded(regD500Rs.getBigDecimal("VLRPIS"), 2));
		    	regD500.setVlCofins(BigDecimalUtil.getRounded(regD500Rs.getBigDecimal("VLRCOFINS"), 2));
		    	regD500.setChave(regD500Rs.getBigDecimal("NUNOTA"));


				// 2.1.3. Adicionando o registro  lista de lanamentos.
				dmEFD.queMRegD500.add(regD500);
				// Only D500 records are counted; children are not.
				result++;

				// 2.1.4. Buscando os registros filhos.
				gravaRegistroD501D505(regD500Rs, regD500);
				gravaRegistroD509(codObsPadrao);
			}
		} finally {
			// The result set is closed even when the loop throws.
			dmEFD.closeRegD500(regD500Rs);
		}

		return result;
	}

	private void gravaRegistroD501D505(ResultSet regD500Rs, queMRegD500Bean regD500) throws Exception {
		// Nothing is read when neither D501 nor D505 is marked.
		if (!dmEFD.registroMarcado("D501") &&
				!dmEFD.registroMarcado("D505")) {
			return;
		}

		StringBuilder strCSTPis = new StringBuilder();
		MutableDouble dobValorPis = new MutableDouble(0.0d);
		MutableDouble dobBasePis = new MutableDouble(0.0d);
		MutableDouble dobAliquotaPPis = new MutableDouble(0.0d);
		MutableDouble dobAliquotaVPis = new MutableDouble(0.0d);

		StringBuilder strCSTCofins = new StringBuilder();
		MutableDouble dobValorCofins = new MutableDouble(0.0d);
		MutableDouble dobBaseCofins = new MutableDouble(0.0d);
		MutableDouble dobAliquotaPCofins = new MutableDouble(0.0d);
		MutableDouble dobAliquotaVCofins = new MutableDouble(0.0d);

		dmEFD.getValoresPisCofins(regD500Rs.getBigDecimal("NUNOTA"),
				BigDecimal.ZERO,
				regD500Rs.getString("ENTSAI"),
				regD500Rs.getString("TIPMOV"),
				strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis,
				strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins,
				"AND CST IN (50,51,52,53,54,55,56,60,61,62,63,64,65,66)",
				BigDecimal.ZERO
		);

		BigDecimal chave = regD500Rs.getBigDecimal("NUNOTA");
		BigDecimal vlDoc = regD500.getVlDoc();
		String natBcCred = org.apache.commons.lang.StringUtils.defaultString(regD500Rs.getString("NATBCCRED"));

		// The sequence in the message is always 0.
		String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.",
				regD500Rs.getBigDecimal("NUNOTA"), 0, regD500Rs.getString("ORIGEM"));

		// 2.9.2. Caso D501 seja marcado para impresso alimenta a memria.
		if (dmEFD.registroMarcado("D501") && !"".equals(strCSTPis.toString())) {
			queMRegD501Bean regD501Key = new queMRegD501Bean();
			regD501Key.setChave(chave);
			regD501Key.setCstPis(strCSTPis.toString());
			// The lookup key is the note, the PIS CST and the rate formatted to 4 decimals. A hit
			// adds this document's value, base and tax into the existing record instead of
			// creating a new one.
			regD501Key.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));

			queMRegD501Bean regD501 = dmEFD.queMRegD501Locate.get(regD501Key);
			if (regD501 != null) {
				// 2.9.2.1. Caso tenhamos encontrado o registro ento somamos os valores
				regD501.setVlItem(regD501.getVlItem().add(vlDoc));
				regD501.setVlBcPis(regD501.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
				regD501.setVlPis(regD501.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
			} else {
				regD501Key.setReg("D501");
				regD501Key.setChave(chave);
				regD501Key.setVlItem(vlDoc);
				regD501Key.setCstPis(strCSTPis.toString());
				regD501Key.setNatBcCred(natBcCred);
				regD501Key.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				regD501Key.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
				regD501Key.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
				regD501Key.setCodCta(StringUtils.trim(regD500Rs.getString("CTACTB")));
				guardarContaContabil(regD500Rs.getString("CTACTB"), "D501", strMensagem);
				// The message is cleared after its first use. When D501 creates a record, the D505
				// call for the same document gets an empty message.
				strMensagem = "";

				// The same bean goes into the lookup map and into the note's list, so later sums
				// made through the map also change the entry in the list.
				dmEFD.queMRegD501Locate.put(regD501Key, regD501Key);

				List<queMRegD501Bean> regD501List = dmEFD.queMRegD501.get(chave);
				// Each note's list is created on first use.
				if (regD501List == null) {
					regD501List = new ArrayList<queMRegD501Bean>();
					dmEFD.queMRegD501.put(chave, regD501List);
				}
				regD501List.add(regD501Key);
			}
		}

		// 2.9.3. Caso D505 seja marcado para impresso alimenta a memria.
		if (dmEFD.registroMarcado("D505")) {
			queMRegD505Bean regD505Key = new queMRegD505Bean();
			regD505Key.setChave(chave);
			regD505Key.setCstCofins(strCSTCofins.toString());
			regD505Key.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
			regD505Key.setChave(chave);
			queMRegD505Bean regD505 = dmEFD.queMRegD505Locate.get(regD505Key);
			if (regD505 != null) {
				// 2.9.3.1. Caso tenhamos encontrado o registro ento somamos os valores
				regD505.setVlItem(regD505.getVlItem().add(vlDoc));
				regD505.setVlBcCofins(regD505.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
				regD505.setVlCofins(regD505.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
			} else {
				regD505Key.setReg("D505");
				regD505Key.setChave(chave);
				regD505Key.setVlItem(vlDoc);
				regD505Key.setCstCofins(strCSTCofins.toString());
				regD505Key.setNatBcCred(natBcCred);
				regD505Key.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				regD505Key.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
				regD505Key.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
				regD505Key.setCodCta(StringUtils.trim(regD500Rs.getString("CTACTB")));
				guardarContaContabil(regD500Rs.getString("CTACTB"), "D505", ("".equals(strMensagem)) ? "" : strMensagem);

				dmEFD.queMRegD505Locate.put(regD505Key, regD505Key);

				List<queMRegD505Bean> regD505List = dmEFD.queMRegD505.get(chave);
				if (regD505List == null) {
					regD505List = new ArrayList<queMRegD505Bean>();
					dmEFD.queMRegD505.put(chave, regD505List);
				}
				regD505List.add(regD505Key);
			}
		}
	}

	private void gravaRegistroD509(BigDecimal codObsPadrao) {

	}

    private String getCtaCtbF100(ResultSet regF100Rs) throws  Exception {
        // The financial account is preferred; the note account is used only when it is empty.
        if (StringUtils.isEmpty(regF100Rs.getString("CTACTB_FINANC"))) {
            return regF100Rs.getString("CTACTB_NOTA");
        }

        return regF100Rs.getString("CTACTB_FINANC");
    }

    private String getCentroDeCustoF100(ResultSet regF100Rs) throws  Exception {
        // The same fallback applies to the cost centre: financial first, then the note's.
        if (StringUtils.isEmpty(regF100Rs.getString("CODCENCUS_FINANC"))) {
            return regF100Rs.getString("CODCENCUS_NOTA");
        }

        return regF100Rs.getString("CODCENCUS_FINANC");
    }

    private String getCtaCtbF500(ResultSet regF500Rs) throws  Exception {
        if (StringUtils.isEmpty(regF500Rs.getString("CTACTB_FINANC"))) {
            return regF500Rs.getString("CTACTB_NOTA");
        }

        return regF500Rs.getString("CTACTB_FINANC");
    }

	private String getCtaCtbF550(ResultSet regF550Rs) throws  Exception {
		if (StringUtils.isEmpty(regF550Rs.getString("CTACTB_FINANC"))) {
			return regF550Rs.getString("CTACTB_NOTA");
		}

		return regF550Rs.getString("CTACTB_FINANC");
	}
}
