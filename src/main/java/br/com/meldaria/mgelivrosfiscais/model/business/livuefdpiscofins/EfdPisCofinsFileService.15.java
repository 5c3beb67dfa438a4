package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegA100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegA110Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegA111Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * Builds the records of the EFD PIS/COFINS file.
 */
public class EfdPisCofinsFileService {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	private EfdPisConfinsBean fparams = null;
	private EntityFacade entityFacade;
	private LivDEFD dmEFD = null;
	private EstdNum dmNumeracao = null;
	private EstBibService estBib = null;
	private BasDTSIService dmTSI = null;
	private BigDecimal fEmpresaUnificada;
	private boolean booconfirmouDescontoGrandeCarga = false;
	private boolean fbooUSADTENTSAISERV = false;
	private List<BigDecimal> lisParceiroF2 = new ArrayList<>();

	/**
	 * Numbers default to zero, so a process that is never set fails the nuProcesso check and gives
	 * no A111.
	 */
	private class DadosProcesso {
		BigDecimal nunota = BigDecimal.ZERO;
		BigDecimal sequencia = BigDecimal.ZERO;
		BigDecimal nuProcesso = BigDecimal.ZERO;
		BigDecimal seqProcesso = BigDecimal.ZERO;
		BigDecimal codParceiro = BigDecimal.ZERO;
		BigDecimal codEmp = BigDecimal.ZERO;
		BigDecimal indOrigProcesso;
		String origem = "";
		String numProcesso = "";
		String chave = "";
		Timestamp dtOperacao;
		BigDecimal valor;
	}

	private int gravaRegistroA100(BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim, BigDecimal nuNota,
			EfdPisConfinsBean params) throws Exception {
		int result = 0;

		// The buffers are cleared even when A100 is not marked, so results from an earlier call
		// never remain.
		dmEFD.queMRegA100.clear();
		dmEFD.queMRegA110.clear();
		dmEFD.queMRegA120.clear();
		dmEFD.queMRegA170.clear();

		MutableInt contA170 = new MutableInt();

		if (!dmEFD.registroMarcado("A100"))
			return result;

		ResultSet regA100Rs = null;
		ResultSet totDescItensRs = null;
		ResultSet dadosParceiroRs = null;
		try {
			regA100Rs = dmEFD.AbreRegA100(codEmp, dtIni, dtFim, nuNota);
			while (regA100Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// A note with services for more than one country records an error and stops the
				// whole method. Later notes are not read, and the count returned covers only the
				// A100 records already added.
				if (regA100Rs.getBigDecimal("CODPAISMIN").compareTo(regA100Rs.getBigDecimal("CODPAISMAX")) != 0) {
					gravarErro(params, regA100Rs.getBigDecimal("NUNOTA"), BigDecimal.ZERO, regA100Rs.getString("ORIGEM"), "A100",
							"Nota possui serviços para países diferentes. Verifique a Cidade Execução do Serviço");
					return result;
				}

				String codSit = dmTSI.getCodSit(dmTSI.getCodModDocGov(regA100Rs.getBigDecimal("CODMODDOC")),
						regA100Rs.getString("SERIENOTA") == null ? "0" : regA100Rs.getString("SERIENOTA"),
						regA100Rs.getString("ORIGEM"), "", regA100Rs.getString("COMPLEMENTO"), BigDecimal.ZERO, false, false);

				booconfirmouDescontoGrandeCarga = (estBib.getFUsaDescGrdCar()
						&& (dmNumeracao.confirmouDescontoGrandeCarga(regA100Rs.getInt("NUNOTA")))) ? true : false;

				queMRegA100Bean regA100 = new queMRegA100Bean();
				regA100.setReg("A100");
				regA100.setChave(regA100Rs.getBigDecimal("NUNOTA"));

				regA100.setIndEmit(dmTSI.getIndEmit(regA100Rs.getString("ENTSAI"), regA100Rs.getString("BASENUMERACAO"),
						regA100Rs.getString("TIPMOV"), regA100Rs.getString("ATUALLIVFIS"), "T".equals(regA100Rs.getString("NFE"))));
				regA100.setIndOper(dmTSI.getIndOper(regA100Rs.getString("ENTSAI")));
				regA100.setCodSit(codSit);
				regA100.setSer(regA100Rs.getString("SERIENOTA"));
				regA100.setSub("");
				if (org.apache.commons.lang.StringUtils.isBlank(regA100Rs.getString("NUMNFSE"))) {
					regA100.setNumDoc(regA100Rs.getString("NUMNOTA"));
				} else {
					regA100.setNumDoc(regA100Rs.getString("NUMNFSE"));
				}
				// For a cancelled note, the emitter is taken from the deleted header. If no
				// deleted header exists, blanks and false are used. Values stay empty but are
				// written as zero.
				if ("02".equals(codSit)) {
					// The A170 counter restarts for every A100.
					contA170.setValue(0);
					FinderWrapper finderCanc = new FinderWrapper("CabecalhoNotaExcluida", "nunota = ?");
					finderCanc.setMaxResults(-1);
					finderCanc.setFinderArguments(new BigDecimal[] { regA100Rs.getBigDecimal("NUNOTA") });
					Collection<?> cancs = this.entityFacade.findByDynamicFinderAsVO(finderCanc);
					DynamicVO cancVo = null;
					if (cancs != null && !cancs.isEmpty()) {
						cancVo = (DynamicVO) cancs.iterator().next();
					}
					regA100.setIndEmit(dmTSI.getIndEmit(regA100Rs.getString("ENTSAI"),
							cancVo == null ? "" : cancVo.asString("TipoOperacao.BASENUMERACAO"),
							(cancVo == null ? "" : cancVo.asString("TIPMOV")),
							(cancVo == null ? "" : cancVo.asString("TipoOperacao.ATUALLIVFIS")),
							cancVo == null ? false : "T".equals(cancVo.asString("TipoOperacao.NFE"))));

					regA100.setCodPart("");
					regA100.setChvNfse("");
					regA100.setDtDoc("");
					regA100.setDtExeServ("");
					regA100.setIndPgto("");
					regA100.setCodPart(BasDTSIService.formatCodpart(regA100Rs.getString("CODPARC")));
					dmEFD.guardarParceiro(regA100Rs.getBigDecimal("CODPARC"), fEmpresaUnificada);

					regA100.setVLDOCEmptyWithZero(true);
					regA100.setVLDESCEmptyWithZero(true);
					regA100.setVLBCPISEmptyWithZero(true);
					regA100.setVLPISEmptyWithZero(true);
					regA100.setVLBCCOFINSEmptyWithZero(true);
					regA100.setVLCOFINSEmptyWithZero(true);
					regA100.setVLPISRETEmptyWithZero(true);
					regA100.setVLCOFINSRETEmptyWithZero(true);
					regA100.setVLISSEmptyWithZero(true);
				} else {
					contA170.setValue(0);

					// Outgoing services for partners in lisParceiroF2 get an empty participant
					// code, and that partner is not stored.
					if ((regA100.getIndOper().equals("1")) && (lisParceiroF2.indexOf(regA100Rs.getBigDecimal("CODPARC")) > -1)) {
						regA100.setCodPart("");
					} else {
						regA100.setCodPart(BasDTSIService.formatCodpart(regA100Rs.getString("CODPARC")));
						dmEFD.guardarParceiro(regA100Rs.getBigDecimal("CODPARC"), fEmpresaUnificada);
					}

					regA100.setChvNfse(
							org.apache.commons.lang.StringUtils.substring(regA100Rs.getString("CODVERIFNFSE"), 0, 59));
					// The NFS-e emission date wins over DTDOC when it is present.
					if (regA100Rs.getDate("DHEMISSNFSE") != null) {
						regA100.setDtDoc(DATE_FORMAT.format(regA100Rs.getDate("DHEMISSNFSE")));
					} else {
						regA100.setDtDoc(DATE_FORMAT.format(regA100Rs.getDate("DTDOC")));
					}

					// DTENTSAI is used only when the flag is on and the date is not null.
					if (fbooUSADTENTSAISERV && (regA100Rs.getDate("DTENTSAI") != null)) {
						regA100.setDtExeServ(DATE_FORMAT.format(regA100Rs.getDate("DTENTSAI")));
					} else {
						regA100.setDtExeServ(DATE_FORMAT.format(regA100Rs.getDate("DTDOC")));
					}

					regA100.setVlDoc(regA100Rs.getBigDecimal("VLRCTB"));
					// Only SUBTIPOVENDA "1" gives "0"; any other value, including null, gives "1".
					regA100.setIndPgto("1".equals(regA100Rs.getString("SUBTIPOVENDA")) ? "0" : "1");

					dmEFD.queTotDescItens.setNamedParameter("NUNOTA", regA100Rs.getBigDecimal("NUNOTA"));
					totDescItensRs = new ResultSetDecorator(dmEFD.queTotDescItens.executeQuery());
					if (totDescItensRs.next()) {
						regA100.setVlDesc(regA100Rs.getBigDecimal("VLRDESCSERV")
								.add(totDescItensRs.getBigDecimal("VLRDESC")));
					} else {
						// If no discount total comes back, the note is dropped: no A100 is added
						// and the count does not grow.
						continue;
					}

					BigDecimal vlIss = regA100Rs.getBigDecimal("VLRISS").add(regA100Rs.getBigDecimal("VLRISSRETIDO"));
					// Negative totals are reported as zero. For example, ISS 10 plus retained -15
					// gives -5, which becomes 0.
					regA100.setVlIss((vlIss.doubleValue() < 0) ? (BigDecimal.ZERO) : (vlIss));

					regA100.setVlBcPis(BigDecimal.ZERO);
					regA100.setVlPis(BigDecimal.ZERO);
					regA100.setVlBcCofins(BigDecimal.ZERO);
					regA100.setVlCofins(BigDecimal.ZERO);

					MutableDouble valor = new MutableDouble();
					MutableDouble base = new MutableDouble();
					MutableDouble aliquotaP = new MutableDouble();

					// The same buffers are reused: the call with 6 fills the PIS retention and the
					// call with 7 fills the COFINS retention.
					dmEFD.getValorRetencao(regA100Rs.getBigDecimal("NUNOTA"), BigDecimal.ZERO, BigDecimal.valueOf(6L),
							valor, base, aliquotaP);

					regA100.setVlPisRet(BigDecimal.valueOf(valor.doubleValue()));

					dmEFD.getValorRetencao(regA100Rs.getBigDecimal("NUNOTA"), BigDecimal.ZERO, BigDecimal.valueOf(7L),
							valor, base, aliquotaP);

					regA100.setVlCofinsRet(BigDecimal.valueOf(valor.doubleValue()));
					gravaRegistroA110(regA100Rs, codEmp);

					dmEFD.queDadosParceiro.setNamedParameter("CODPARC", regA100Rs.getBigDecimal("CODPARC"));
					dadosParceiroRs = new ResultSetDecorator(dmEFD.queDadosParceiro.executeQuery());
					boolean ehPaisEstrangeiro = false;
					// Partner country is read only for operation "0", and A120 is written only for
					// a foreign partner.
					if ((regA100.getIndOper().equals("0")) && dadosParceiroRs.next()) {
						ehPaisEstrangeiro = this.ehPaisEstrangeiro(dadosParceiroRs.getBigDecimal("CODPAIS"));
						if (ehPaisEstrangeiro) {
							gravaRegistroA120(regA100Rs);
						}
					}

					// Fresh accumulators let the A170 items set this note's PIS and COFINS totals.
					MutableDouble basePis = new MutableDouble();
					MutableDouble valorPis = new MutableDouble();
					MutableDouble baseCofins = new MutableDouble();
					MutableDouble valorCofins = new MutableDouble();

					gravaRegistroA170(codEmp, basePis, valorPis, baseCofins, valorCofins, contA170, regA100.getChave(),
							regA100Rs, ehPaisEstrangeiro, params);
					regA100.setVlBcPis(BigDecimal.valueOf(basePis.doubleValue()));
					regA100.setVlPis(BigDecimal.valueOf(valorPis.doubleValue()));
					regA100.setVlBcCofins(BigDecimal.valueOf(baseCofins.doubleValue()));
					regA100.setVlCofins(BigDecimal.valueOf(valorCofins.doubleValue()));

					// Incoming notes of the same partner, number, series and date are merged into one A100
					if ("E".equals(regA100Rs.getString("ENTSAI"))) {
						BigDecimal antCodParc = regA100Rs.getBigDecimal("CODPARC");
						BigDecimal antNumNota = regA100Rs.getBigDecimal("NUMNOTA");
						String antSerieNota = regA100Rs.getString("SERIENOTA");
						Timestamp antData = regA100Rs.getTimestamp("DTDOC");

						// Only adjacent rows are merged, so matching incoming notes must come out
						// of the query one after another. The first row that differs in direction,
						// partner, number, series or date ends the group.
						while (regA100Rs.next()) {
							if ((!("E".equals(regA100Rs.getString("ENTSAI"))))
									|| (antCodParc.compareTo(regA100Rs.getBigDecimal("CODPARC")) != 0)
									|| (antNumNota.compareTo(regA100Rs.getBigDecimal("NUMNOTA")) != 0)
									|| (!(antSerieNota.equals(regA100Rs.getString("SERIENOTA"))))
									|| (antData.compareTo(regA100Rs.getTimestamp("DTDOC")) != 0)) {
								break;
							}

							dmEFD.queTotDescItens.setNamedParameter("NUNOTA", regA100Rs.getBigDecimal("NUNOTA"));
							totDescItensRs = new ResultSetDecorator(dmEFD.queTotDescItens.executeQuery());
							if (totDescItensRs.next()) {
								regA100.setVlDesc(regA100Rs.getBigDecimal("VLRDESCSERV")
										.add(totDescItensRs.getBigDecimal("VLRDESC")));
							} else {
								// Here the row is skipped but stays inside the merged group, and
								// merging goes on with the next row.
								continue;
							}

							vlIss = regA100Rs.getBigDecimal("VLRISS").add(regA100Rs.getBigDecimal("VLRISSRETIDO"));
							regA100.setVlIss((vlIss.doubleValue() < 0) ? (BigDecimal.ZERO) : (vlIss));

							// Reset so that a merged note never carries over the retention of the
							// note before it.
							valor.setValue(0);
							base.setValue(0);
							aliquotaP.setValue(0);

							dmEFD.getValorRetencao(regA100Rs.getBigDecimal("NUNOTA"), BigDecimal.ZERO,
									BigDecimal.valueOf(6L), valor, base, aliquotaP);
							// Retentions of merged notes add up into the single A100.
							regA100.setVlPisRet(regA100.getVlPisRet().add(BigDecimal.valueOf(valor.doubleValue())));

							dmEFD.getValorRetencao(regA100Rs.getBigDecimal("NUNOTA"), BigDecimal.ZERO,
									BigDecimal.valueOf(7L), valor, base, aliquotaP);
							regA100.setVlCofinsRet(regA100.getVlCofinsRet().add(BigDecimal.valueOf(valor.doubleValue())));

							gravaRegistroA110(regA100Rs, codEmp);

							ehPaisEstrangeiro = false;
							if ((regA100.getIndOper().equals("0")) && dadosParceiroRs.next()) {
								ehPaisEstrangeiro = this.ehPaisEstrangeiro(dadosParceiroRs.getBigDecimal("CODPAIS"));
								if (ehPaisEstrangeiro) {
									gravaRegistroA120(regA100Rs);
								}
							}
							// Reset so the A170 totals of each merged note are added only once.
							basePis.setValue(0);
							valorPis.setValue(0);
							baseCofins.setValue(0);
							valorCofins.setValue(0);

							gravaRegistroA170(codEmp, basePis, valorPis, baseCofins, valorCofins, contA170,
									regA100.getChave(), regA100Rs, ehPaisEstrangeiro, params);
							regA100.setVlBcPis(regA100.getVlBcPis().add(BigDecimal.valueOf(basePis.doubleValue())));
							regA100.setVlPis(regA100.getVlPis().add(BigDecimal.valueOf(valorPis.doubleValue())));
							regA100.setVlBcCofins(regA100.getVlBcCofins().add(BigDecimal.valueOf(baseCofins.doubleValue())));
							regA100.setVlCofins(regA100.getVlCofins().add(BigDecimal.valueOf(valorCofins.doubleValue())));

							regA100.setVlDoc(regA100.getVlDoc().add(regA100Rs.getBigDecimal("VLRCTB")));
							regA100.setVlDesc(regA100.getVlDesc().add(regA100Rs.getBigDecimal("VL_DESC")));
							regA100.setVlIss(regA100.getVlIss().add(regA100Rs.getBigDecimal("VL_ISS")));
						}
						// The inner merge loop always reads one row past its group, or runs off
						// the end. Stepping back one row lets the outer next() land on that row
						// again, so it is not lost. This needs a result set that can scroll
						// backwards.
						regA100Rs.previous();
					}
				}

				dmEFD.queMRegA100.add(regA100);
				result++;
			}
			return result;
		} finally {
			dmEFD.CloseRegA100(regA100Rs);
			if (totDescItensRs != null) {
				try {
					totDescItensRs.close();
				} catch (Exception ignored) {
				}
			}
			if (dadosParceiroRs != null) {
				try {
					dadosParceiroRs.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Adds an A110 for the note's standard observation. It adds nothing when A110 is not marked,
	 * the code is zero, the observation is missing, or GERAREFD is not "I".
	 */
	private void gravaRegistroA110(ResultSet regA100Rs, BigDecimal estabelecimento) throws Exception {
		if (!dmEFD.registroMarcado("A110")) {
			return;
		}

		BigDecimal codObsPadrao = regA100Rs.getBigDecimal("CODOBSPADRAO");
		if (codObsPadrao.intValue() == 0) {
			return;
		}
		// The observation is stored for 0450 before the GERAREFD check, so this happens even when
		// no A110 follows.
		dmEFD.guardarInf0450(codObsPadrao, fEmpresaUnificada);
		DynamicVO obsVO = dmEFD.getDadosObs(codObsPadrao);

		if (obsVO == null || !"I".equals(obsVO.asString("GERAREFD"))) {
			return;
		}

		queMRegA110Bean regA110 = new queMRegA110Bean();
		regA110.setReg("A110");
		regA110.setCodInf(Integer.toString(regA100Rs.getInt("CODOBSPADRAO")));

		// With COMPLEMENTOEFD "S", the note header's OBSERVACAO becomes the complement, and null
		// becomes empty.
		if ("S".equals(obsVO.asString("COMPLEMENTOEFD"))) {
			DynamicVO cabObsVo = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					regA100Rs.getBigDecimal("NUNOTA"));
			regA110.setTxtCompl(StringUtils.getNullAsEmpty(cabObsVo.asString("OBSERVACAO")));
		} else {
			regA110.setTxtCompl("");
		}

		regA110.setChave(regA100Rs.getBigDecimal("NUNOTA"));

		// A110 records are grouped per NUNOTA, and the list is created on first use.
		List<queMRegA110Bean> list = dmEFD.queMRegA110.get(regA110.getChave());
		if (list == null) {
			list = new ArrayList<queMRegA110Bean>();
			dmEFD.queMRegA110.put(regA110.getChave(), list);
		}

		list.add(regA110);
	}

	/**
	 * Adds at most one A111 per note and process pair, with the key "nunota-nuProcesso". It adds
	 * none when A111 is not marked, the process is zero or less, or its number is empty.
	 */
	private void gravaRegistroA111(DadosProcesso dadosProc) throws Exception {
		String key = dadosProc.nunota + "-" + dadosProc.nuProcesso;
		queMRegA111Bean regA111 = dmEFD.queMRegA111Locate.get(key);

		if ((!dmEFD.registroMarcado("A111")) || (dadosProc.nuProcesso.intValue() <= 0) || (StringUtils.isEmpty(dadosProc.numProcesso))
				|| (regA111 != null)) {
			return;
		}

		// Only origin 1 produces a record; any other or null origin records an error.
		if ((dadosProc.indOrigProcesso != null) && (dadosProc.indOrigProcesso.intValue() == 1)) {
			regA111 = new queMRegA111Bean();
			regA111.setReg("A111");
			// This keeps the last 15 characters; a 20-character number drops its first 5.
			regA111.setNumProc(org.apache.commons.lang.StringUtils.right(dadosProc.numProcesso, 15));
			regA111.setIndProc(dadosProc.indOrigProcesso.toString());
			regA111.setChave(dadosProc.nunota);
			regA111.setNuProcesso(dadosProc.nuProcesso);

			dmEFD.guardarProcessoPorEmpresa(dadosProc.nuProcesso, dadosProc.seqProcesso, dadosProc.indOrigProcesso,
					dadosProc.codEmp);

			// Registering the key makes a later call for the same pair return early.
			dmEFD.queMRegA111Locate.put(key, regA111);

			List<queMRegA111Bean> list = dmEFD.queMRegA111.get(regA111.getChave());
			if (list == null) {
				list = new ArrayList<queMRegA111Bean>();
				dmEFD.queMRegA111.put(regA111.getChave(), list);
			}

			list.add(regA111);
		} else {
			String msg = ". Esse processo não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'.";
			gravarErro(fparams, dadosProc.nunota, dadosProc.sequencia, dadosProc.origem, "A111", msg);
		}
	}

}
