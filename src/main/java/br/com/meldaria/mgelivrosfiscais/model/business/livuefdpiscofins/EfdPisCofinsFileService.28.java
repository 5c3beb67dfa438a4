package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD201Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD205Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD209Bean;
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

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

	private EfdPisConfinsBean fparams = null;
	private DynamicVO empSendoGerada = null;
	private LivDEFD dmEFD = null;
	private EstdNum dmNumeracao = null;
	private EstBibService estBib = null;
	private BasDTSIService dmTSI = null;
	private boolean booconfirmouDescontoGrandeCarga = false;

	private enum TipoImposto {
		PIS, PISRET, COFINS, COFINSRET, INSS
	}

	/**
	 * Builds the D200 groups and, per document, their D201/D205/D209 children. Only outgoing ("S")
	 * documents are used, and those with origin C or F are skipped. Returns the number of new D200
	 * groups, not documents, or 0 when D200 is not selected.
	 */
	private int gravaRegistroD200(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, BigDecimal nuNota, boolean tirarIss, EfdPisConfinsBean params) throws Exception {
		if (!this.dmEFD.registroMarcado("D200")) {
			return 0;
		}
		
		// Every run starts from empty queues, so groups from an earlier call are never added to.
		this.dmEFD.queMRegD200.clear();
		this.dmEFD.queMRegD200Locate.clear();
		this.dmEFD.queMRegD201.clear();
		this.dmEFD.queMRegD201Locate.clear();
		this.dmEFD.queMRegD205.clear();
		this.dmEFD.queMRegD205Locate.clear();
		this.dmEFD.queMRegD209.clear();

		int qt = 0;
		ResultSet regD200Rs = null;
		ResultSet regTotItensRs = null;
		ResultSet itensNotaRs = null;
		
		String cfo;
		String codSit;
		String codMod;
		String dtRef;

		regD200Rs = this.dmEFD.AbreRegD200(codEmp, datIni, datFim, nuNota);
		try {
			this.dmEFD.booTirarISS = tirarIss;

			while (regD200Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				
				if (!"S".equals(regD200Rs.getString("ENTSAI"))) {
					continue;
				}
				
				if (("C".equals(regD200Rs.getString("ORIGEM"))) || ("F".equals(regD200Rs.getString("ORIGEM")))) {
					continue;
				}

				cfo = org.apache.commons.lang.StringUtils.defaultString(regD200Rs.getString("CODCFO"));

				this.dmEFD.setParamsQueTotItens(regD200Rs.getBigDecimal("NUNOTA"), "02", regD200Rs.getString("SERIENOTA"), regD200Rs.getString("TIPOIMPKIT"));
				regTotItensRs = this.dmEFD.abreQueTotItens();
				regTotItensRs.next();
				
				itensNotaRs = this.dmEFD.SelecionaItensNota(regD200Rs.getBigDecimal("NUNOTA"), regD200Rs.getString("ENTSAI"), this.empSendoGerada.asString("TIPCTACTBEFD"), "D201", true);
				calcularResiduoDesconto(itensNotaRs, regD200Rs.getBigDecimal("VLRDESCTOT"));
				itensNotaRs.first();

				// Recomputed for every document, so the field always reflects the note being
				// processed.
				booconfirmouDescontoGrandeCarga = (this.estBib.getFUsaDescGrdCar()) && (this.dmNumeracao.confirmouDescontoGrandeCarga(regD200Rs.getInt("NUNOTA")));

				codMod = this.dmTSI.getCodModDocGov(regD200Rs.getBigDecimal("CODMODDOC"));
				// A null series is passed here as "0", while the key and the record use an empty
				// string.
				codSit = this.dmTSI.getCodSit(codMod, regD200Rs.getString("SERIENOTA") == null ? "0" : regD200Rs.getString("SERIENOTA"), regD200Rs.getString("ORIGEM"), regD200Rs.getString("STATUSNFE"), regD200Rs.getString("COMPLEMENTO"), regD200Rs.getBigDecimal("CODCFO"), StringUtils.getEmptyAsNull(regD200Rs.getString("DTENTSAIINFO")) != null, false);
				

				Timestamp date = regD200Rs.getTimestamp("DTDOC");
				dtRef = DATE_FORMAT.format(date);

				// Outgoing documents with the same model, situation, series, CFOP and issue day
				// merge into one D200. For example, "21#00#1#5301#" followed by the ddMMyyyy day,
				// where a null series or CFOP becomes an empty segment.
				String key = makeKeyRegD200(codMod, codSit, org.apache.commons.lang.StringUtils.defaultString(regD200Rs.getString("SERIENOTA")), cfo, dtRef);

				queMRegD200Bean regD200 = this.dmEFD.queMRegD200Locate.get(key);
				if (regD200 != null) {
					regD200.setVlDoc(regD200.getVlDoc().add(regD200Rs.getBigDecimal("VLRCTB")));
					// A negative item discount total is left out, so only the header discount
					// counts. Otherwise both add up, e.g. VLRDESCTOT 10.00 plus VLRDESCTOTITEM
					// 2.50 gives 12.50, while an item total of -1.00 gives 10.00.
					if (regD200Rs.getBigDecimal("VLRDESCTOTITEM").compareTo(BigDecimal.ZERO) < 0) {
						regD200.setVlDesc(regD200.getVlDesc().add(regD200Rs.getBigDecimal("VLRDESCTOT")));
					} else {
						regD200.setVlDesc(regD200.getVlDesc().add(regD200Rs.getBigDecimal("VLRDESCTOT")).add(regD200Rs.getBigDecimal("VLRDESCTOTITEM")));
					}
					// Keeps NumDocIni and NumDocFim as the lowest and highest NUMNOTA seen in the
					// group.
					if ((regD200.getNumDocIni() != regD200Rs.getLong("NUMNOTA")) && (regD200Rs.getLong("NUMNOTA") < regD200.getNumDocIni())) {
						regD200.setNumDocIni(regD200Rs.getLong("NUMNOTA"));
					}
					if ((regD200.getNumDocFim() != regD200Rs.getLong("NUMNOTA")) && (regD200Rs.getLong("NUMNOTA") > regD200.getNumDocFim())) {
						regD200.setNumDocFim(regD200Rs.getLong("NUMNOTA"));
					}
				} else {
					regD200 = new queMRegD200Bean();
					regD200.setReg("D200");
					regD200.setChave(regD200Rs.getBigDecimal("NUNOTA"));
					regD200.setCodMod(codMod);
					regD200.setCodSit(codSit);
					regD200.setSer(org.apache.commons.lang.StringUtils.defaultString(regD200Rs.getString("SERIENOTA")));
					regD200.setSub("");
					regD200.setNumDocIni(regD200Rs.getLong("NUMNOTA"));
					regD200.setNumDocFim(regD200Rs.getLong("NUMNOTA"));
					regD200.setCfop(cfo);
					regD200.setDtRef(dtRef);
					regD200.setVlDoc(regD200Rs.getBigDecimal("VLRCTB"));
					if (regD200Rs.getBigDecimal("VLRDESCTOTITEM").compareTo(BigDecimal.ZERO) < 0) {
						regD200.setVlDesc(regD200Rs.getBigDecimal("VLRDESCTOT"));
					} else {
						regD200.setVlDesc(regD200Rs.getBigDecimal("VLRDESCTOT").add(regD200Rs.getBigDecimal("VLRDESCTOTITEM")));
					}
					qt++;
					this.dmEFD.queMRegD200Locate.put(key, regD200);
					this.dmEFD.queMRegD200.add(regD200);
				}

				// The reference is set to null after each close so the finally block only handles
				// a set left open by an exception.
				regTotItensRs.close();
				regTotItensRs = null;

				//Grava os registros D201 e D205
				gravaRegistroD201D205(itensNotaRs, regD200Rs, regD200, codEmp, datIni, datFim, nuNota, params);
				itensNotaRs.close();
				itensNotaRs = null;
			}

		} finally {
			this.dmEFD.CloseRegD100(regD200Rs);
			this.dmEFD.closeQueTotItens(regTotItensRs);
			this.dmEFD.closeItensNota(itensNotaRs);
		}

		return qt;
	}

	/**
	 * Fields are joined with '#'. A null argument appears in the key as the text "null".
	 */
	private String makeKeyRegD200(String codMod, String codSit, String SERIENOTA, String cfo, String dtRef) {
		return codMod + '#' + codSit + '#' + SERIENOTA + '#' + cfo + '#' + dtRef;
	}
	
	/**
	 * For each item of one document, adds to D201 (PIS) and D205 (COFINS) groups keyed by the
	 * parent D200 key plus CST and percentage rate. Also feeds M410/M810 and D209. Nothing,
	 * including D209, is produced when neither D201 nor D205 is selected.
	 */
	private void gravaRegistroD201D205(ResultSet itensNotaRs, ResultSet regD200Rs, queMRegD200Bean regD200, BigDecimal codEmp, Timestamp datIni, Timestamp datFim, BigDecimal nuNota, EfdPisConfinsBean params) throws Exception {
		if (!this.dmEFD.registroMarcado("D201") && !this.dmEFD.registroMarcado("D205")) {
			return;
		}

		MutableDouble vlrTot = new MutableDouble();
		MutableDouble vlrDesc = new MutableDouble();
		MutableDouble vlrDescTot = new MutableDouble();
		MutableDouble vlrResiduoDesc = new MutableDouble();
		MutableDouble baseIcms = new MutableDouble();
		MutableDouble aliqIcms = new MutableDouble();
		// These holders are output parameters filled by the calls below and reused for every item.
		MutableDouble vlrRepRed = new MutableDouble(0.0D);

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

		ResultSet regC380Rs = this.dmEFD.abreRegC380(codEmp, datIni, datFim, nuNota);
		String origem = regD200Rs.getString("ORIGEM");
		try {
			// Only the first C380 row is read, and the same row serves all items.
			regC380Rs.next();
			// Rewinds the item rows, since the residual discount pass and first() in the caller
			// already moved the cursor. The item result set must therefore be scrollable.
			itensNotaRs.beforeFirst();

			while (itensNotaRs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				prepararVariaveis(regC380Rs, itensNotaRs, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms, vlrRepRed);
				
				this.dmEFD.getValoresPisCofins(regD200Rs.getBigDecimal("NUNOTA"), 
						itensNotaRs.getBigDecimal("NUNOTA"), 
						regD200Rs.getString("ENTSAI"), 
						regD200Rs.getString("TIPMOV"), 
						strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, 
						strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", BigDecimal.ZERO);
				
				String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", new Object[] { regD200Rs.getBigDecimal("NUNOTA"), itensNotaRs.getBigDecimal("SEQUENCIA"), origem});

				String Key = "";
				
				if (this.dmEFD.registroMarcado("D201")) {
					
					Key = makeKeyRegD201_D205_D209(regD200.getCodMod(), regD200.getCodSit(), regD200.getSer(), regD200.getCfop(), regD200.getDtRef(), strCSTPis.toString(), dobAliquotaPPis, null);

					queMRegD201Bean regD201 = this.dmEFD.queMRegD201Locate.get(Key);
					if (regD201 != null) {
						// The item value is truncated to two decimals, not rounded (10.239 becomes
						// 10.23). Base and tax are summed untruncated.
						regD201.setVlItem(regD201.getVlItem().add(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2)));
						regD201.setVlBcPis(regD201.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
						regD201.setVlPis(regD201.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
					} else {
						regD201 = new queMRegD201Bean();
						regD201.setReg("D201");
						regD201.setVlItem(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2));
						regD201.setCstPis(strCSTPis.toString());
						regD201.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
						// The rate is set only when the group is created. This holds because the
						// rate is part of the key, so every item in the group shares it.
						regD201.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
						regD201.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
						regD201.setCodCta(StringUtils.trim(itensNotaRs.getString("CTACTB")));
						guardarContaContabil(itensNotaRs.getString("CTACTB"), "D201", strMensagem);
						strMensagem = "";
						// The parent D200 fields are copied here only to tie the child to its
						// group, and they are marked not visible.
						regD201.setCODMODVisible(false);
						regD201.setCODSITVisible(false);
						regD201.setSERVisible(false);
						regD201.setCFOPVisible(false);
						regD201.setDTREFVisible(false);
						
						regD201.setCodMod(regD200.getCodMod());
						regD201.setCodSit(regD200.getCodSit());
						regD201.setSer(regD200.getSer());
						regD201.setCfop(regD200.getCfop());
						regD201.setDtRef(regD200.getDtRef());
						this.dmEFD.queMRegD201Locate.put(Key, regD201);
						
						//Gera a chave sem considerar a cstpis, a aliquotapis e o numprocesso
						Key = makeKeyRegD201_D205_D209(regD200.getCodMod(), regD200.getCodSit(), regD200.getSer(), regD200.getCfop(), regD200.getDtRef(), null, null, null);
						// Holds the children of one D200 group in creation order. Each CST/rate
						// combination enters once, because existing groups are only summed.
						List<queMRegD201Bean> regD201List = this.dmEFD.queMRegD201.get(Key);
						if (regD201List == null) {
							regD201List = new ArrayList<queMRegD201Bean>();
							this.dmEFD.queMRegD201.put(Key, regD201List);
						}
						
						regD201List.add(regD201);
					}

					//gravar o registro M410
					gravaRegistroM410(strCSTPis.toString(), origem, regD200Rs.getBigDecimal("NUNOTA"), itensNotaRs.getBigDecimal("SEQUENCIA"), itensNotaRs.getBigDecimal("CODPROD"), itensNotaRs.getBigDecimal("CODTIPOPER"), itensNotaRs.getBigDecimal("NATEFDCONTM410M810"), itensNotaRs.getBigDecimal("NATEFDCONTM410M810_TOP"), BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2), params);
				}

				if (this.dmEFD.registroMarcado("D205")) {
					
					Key = makeKeyRegD201_D205_D209(regD200.getCodMod(), regD200.getCodSit(), regD200.getSer(), regD200.getCfop(), regD200.getDtRef(), strCSTCofins.toString(), dobAliquotaPCofins, null);
					
					queMRegD205Bean regD205 = this.dmEFD.queMRegD205Locate.get(Key);
					if (regD205 != null) {
						regD205.setVL_ITEM(regD205.getVL_ITEM().add(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2)));
						regD205.setVL_BC_COFINS(regD205.getVL_BC_COFINS().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
						regD205.setVL_COFINS(regD205.getVL_COFINS().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
					} else {
						regD205 = new queMRegD205Bean();
						regD205.setREG("D205");
						regD205.setVL_ITEM(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2));
						regD205.setCST_COFINS(strCSTCofins.toString());
						regD205.setVL_BC_COFINS(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
						regD205.setALIQ_COFINS(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
						regD205.setVL_COFINS(BigDecimal.valueOf(dobValorCofins.doubleValue()));
						regD205.setCOD_CTA(StringUtils.trim(itensNotaRs.getString("CTACTB")));
						guardarContaContabil(itensNotaRs.getString("CTACTB"), "D205", "".equals(strMensagem) ? strMensagem : "");
						regD205.setCOD_MODVisible(false);
						regD205.setCOD_SITVisible(false);
						regD205.setSERVisible(false);
						regD205.setCFOPVisible(false);
						regD205.setDT_REFVisible(false);
						
						regD205.setCOD_MOD(regD200.getCodMod());
						regD205.setCOD_SIT(regD200.getCodSit());
						regD205.setSER(regD200.getSer());
						regD205.setCFOP(regD200.getCfop());
						regD205.setDT_REF(regD200.getDtRef());
						
						this.dmEFD.queMRegD205Locate.put(Key, regD205);
						
						//Gera a chave sem considerar a cstcofins, a aliquotapcofins e o numprocesso
						Key = makeKeyRegD201_D205_D209(regD200.getCodMod(), regD200.getCodSit(), regD200.getSer(), regD200.getCfop(), regD200.getDtRef(), null, null, null);							
						List<queMRegD205Bean> list = this.dmEFD.queMRegD205.get(Key);
						if (list == null) {
							list = new ArrayList<queMRegD205Bean>();
							this.dmEFD.queMRegD205.put(Key, list);
						}
						
						list.add(regD205);
					}

					//Grava o registro M810
					gravaRegistroM810(strCSTCofins.toString(), origem, regD200Rs.getBigDecimal("NUNOTA"), itensNotaRs.getBigDecimal("SEQEUENCIA"), itensNotaRs.getBigDecimal("CODPROD"), itensNotaRs.getBigDecimal("CODTIPOPER"), itensNotaRs.getBigDecimal("NATEFDCONTM410M810"), itensNotaRs.getBigDecimal("NATEFDCONTM410M810_TOP"), BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2), params);
				}

				// Runs for every item regardless of the D201/D205 selection, once for the PIS
				// process and once for the COFINS process.
				gravaRegistroD209(TipoImposto.PIS, itensNotaRs, regD200, codEmp, origem);
				gravaRegistroD209(TipoImposto.COFINS, itensNotaRs, regD200, codEmp, origem);
				
			}
		} finally {
			this.dmEFD.closeRegC380(regC380Rs);
		}
	}
	
	private void gravaRegistroD209(TipoImposto tipoImp, ResultSet rsQueItensNota, queMRegD200Bean mRegD200, BigDecimal codEmp, String origem) throws Exception {

		// Column names are built from the enum name, e.g. "NUPROCESSO" + PIS reads NUPROCESSOPIS.
		// The key adds the process id to the D200 grouping, giving one D209 per group and process.
		String key = makeKeyRegD201_D205_D209(mRegD200.getCodMod(), mRegD200.getCodSit(), mRegD200.getSer(), mRegD200.getCfop(), mRegD200.getDtRef(), null, null, rsQueItensNota.getBigDecimal("NUPROCESSO" + tipoImp));

		queMRegD209Bean regD209 = this.dmEFD.queMRegD209Locate.get(key);
		// A D209 is created only when D209 is selected, the process id is above zero, the process
		// number is filled and no D209 exists yet for this group and process. The wrong-origin
		// branch stores nothing, so every item carrying that process records the error again.
		if ((this.dmEFD.registroMarcado("D209")) && (rsQueItensNota.getBigDecimal("NUPROCESSO" + tipoImp).intValue() > 0) && (!StringUtils.isEmpty(rsQueItensNota.getBigDecimal("NUMPROCESSO" + tipoImp))) && (regD209 == null)) {
			// Only an origin indicator of 1 produces a D209. Any other value, including null, is
			// logged as an error for this item.
			if ((rsQueItensNota.getBigDecimal("INDORIGPROC" + tipoImp) != null) && (rsQueItensNota.getBigDecimal("INDORIGPROC" + tipoImp).intValue() == 1)) { 
				regD209 = new queMRegD209Bean();
				regD209.setReg("D209");
				regD209.setNumProc(rsQueItensNota.getString("NUMPROCESSO" + tipoImp));
				regD209.setIndProc(rsQueItensNota.getString("INDORIGPROC" + tipoImp));

				regD209.setCodMod(mRegD200.getCodMod());
				regD209.setCodSit(mRegD200.getCodSit());
				regD209.setSer(mRegD200.getSer());
				regD209.setCfop(mRegD200.getCfop());
				regD209.setDtRef(mRegD200.getDtRef());
				regD209.setNuProcesso(rsQueItensNota.getBigDecimal("NUPROCESSO" + tipoImp));
				this.dmEFD.guardarProcessoPorEmpresa(regD209.getNuProcesso(), rsQueItensNota.getBigDecimal("SEQPROCESSO" + tipoImp), rsQueItensNota.getBigDecimal("INDORIGPROC" + tipoImp), codEmp);

				String keyD200 = makeKeyRegD201_D205_D209(mRegD200.getCodMod(), mRegD200.getCodSit(), mRegD200.getSer(), mRegD200.getCfop(), mRegD200.getDtRef(), null, null, null);
				List<queMRegD209Bean> list = this.dmEFD.queMRegD209.get(keyD200);
				if (list == null) {
					list = new ArrayList<queMRegD209Bean>();
					this.dmEFD.queMRegD209.put(keyD200, list);
				}
				
				list.add(regD209);
				this.dmEFD.queMRegD209Locate.put(key, regD209);
			} else {
				String msg = ". Esse processo '" + rsQueItensNota.getBigDecimal("NUPROCESSO" + tipoImp) + "' não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'." ;
				gravarErro(this.fparams, rsQueItensNota.getBigDecimal("NUNOTA"), rsQueItensNota.getBigDecimal("SEQUENCIA"), origem, "D209", msg);
			}
		}
	}

}
