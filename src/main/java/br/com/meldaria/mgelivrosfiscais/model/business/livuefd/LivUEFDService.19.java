package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivUEFDService {

	private boolean fbooConfirmouDescontoGrandeCarga;

	private int qtdRegC460;
	private int qtdRegC470;

	private BigDecimal fVlrTotalItens;

	private BigDecimal fVlrDescItens;
	private BigDecimal fVlrRepRedItens;
	private BigDecimal fVlrOutrasItens;
	private BigDecimal cur460VL_PIS;
	private BigDecimal cur460VL_COFINS;

	private MutableDouble BaseICMS = new MutableDouble();
	private MutableDouble AliqICMS = new MutableDouble();
	NativeSql queDadosEmpresa;
	NativeSql queRegC370;
	NativeSql queDadosParceiro;

	ResultSetDecorator rs_queReg0000 = null;
	ResultSetDecorator rs_queRegC370 = null;

	private Map<String, CliMRegC495Bean> cliMRegC495 = null;
	private List<CliRegC460Bean> cliRegC460 = new ArrayList<CliRegC460Bean>();
	private List<QueMAuxC350Bean> queMAuxC350 = new ArrayList<QueMAuxC350Bean>();
	private Map<String, List<QueMAuxC370Bean>> queMAuxC370 = new TreeMap<String, List<QueMAuxC370Bean>>();
	private List<QueMRegC460Bean> queMRegC460 = new ArrayList<QueMRegC460Bean>();
	private List<QueMRegC470Bean> queMRegC470 = new ArrayList<QueMRegC470Bean>();

	private BasDTSIService dmTsi = null;
	private EstdNum dmNumeracao = null;
	private EstBibService estbib = null;

	private boolean processaRegistroC460(LivUEFDBean parametro, QueMRegC460Bean mRegC460, CliRegC460Bean regC460,
			ResultSetDecorator rs_queRegC400, boolean priVez, boolean booGerar490) throws Exception {
		String strCnpjCpf = "";
		String strAdquirente = "";
		// The method returns false whatever priVez was, so a caller feeding the result back as
		// priVez fills the C460 header fields only on the first item of a group.
		boolean result = priVez;
		if (priVez) {
			result = false;
			// The PIS/COFINS accumulators restart with each header; finalizarQuebraC460 copies the
			// sums into that header.
			this.cur460VL_PIS = BigDecimal.ZERO;
			this.cur460VL_COFINS = BigDecimal.ZERO;

			mRegC460.setReg("C460");
			mRegC460.setCodMod(rs_queRegC400.getString("MODDOC").trim());
			mRegC460.setNumDoc(regC460.getNumnota().intValue());

			if ("CT".equals(regC460.getTiponota())) {
				mRegC460.setCodSit("02");
				mRegC460.setDtDoc("");
				mRegC460.setVlDoc("");
				mRegC460.setVlPis("");
				mRegC460.setVlCofins("");
				mRegC460.setCpfCnpj("");
				mRegC460.setNomAdq("");
			} else {
				mRegC460.setCodSit("00");
				mRegC460.setDtDoc(StringUtils.formatTimestamp(rs_queRegC400.getTimestamp("DTDOC"), "ddMMyyyy"));
				mRegC460.setVlDoc(PersistenceHelper.formatBigDecimal(regC460.getVlrnota()));

				strCnpjCpf = regC460.getCpfcnpjadquirente().trim();
				strAdquirente = regC460.getNomeadquirente().trim();

				// When the item has no CPF/CNPJ, the partner's registration is used. The name is
				// replaced only if a partner row is found.
				if (StringUtils.isEmpty(strCnpjCpf)) {
					this.queDadosParceiro.setNamedParameter("CODPARC", regC460.getCodParc());
					ResultSetDecorator rs_queDadosPar = new ResultSetDecorator(
							this.queDadosParceiro.executeQuery(),
							"queDadosParceiro");
					try {
						if (rs_queDadosPar.next()) {
							strCnpjCpf = rs_queDadosPar.getString("CGC_CPF").trim();
							strAdquirente = rs_queDadosPar.getString("RAZAOSOCIAL").trim();
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queDadosPar);
					}
				}
				if (StringUtils.isNotEmpty(strCnpjCpf)) {
					// Lengths 11 and 14 are kept as they are. Shorter values are left-padded to 11
					// and values of 12 or 13 to 14: "12345" becomes "00000012345" and
					// "123456789012" becomes "00123456789012".
					if ((strCnpjCpf.length() != 11) && (strCnpjCpf.length() != 14)) {
						if (strCnpjCpf.length() < 11) {
							strCnpjCpf = StringUtils.padl(strCnpjCpf, 11, '0');
						} else
							strCnpjCpf = StringUtils.padl(strCnpjCpf, 14, '0');
					}
				}
				// An all-zero CPF or CNPJ, after padding, is written as empty.
				if (("00000000000".equals(strCnpjCpf)) || ("00000000000000".equals(strCnpjCpf)))
					mRegC460.setCpfCnpj("");
				else {
					mRegC460.setCpfCnpj(strCnpjCpf);
				}
				mRegC460.setNomAdq(strAdquirente);
			}

		}

		// C470 items are built for every type except CI and CT, so only these items feed the
		// header's PIS/COFINS totals. C495 uses the opposite set.
		if (!Arrays.asList(new String[] { "CI", "CT" }).contains(regC460.getTiponota())) {
			QueMRegC470Bean mRegC470 = new QueMRegC470Bean();
			mRegC470.setReg("C470");
			mRegC470.setCod_item(getCodigoProduto(regC460.getProdutonfe(), regC460.getCodprod()));
			guardarProduto(regC460.getCodprod(), mRegC470.getCod_item(), "", "", 0);

			mRegC470.setQtd(PersistenceHelper.formatBigDecimal(regC460.getQtdneg(), 3));
			mRegC470.setQtd_canc("0,000");
			mRegC470.setUnid(regC460.getCodvolpro());
			guardarUnidade(mRegC470.getUnid(), "N");
			mRegC470.setVl_item(regC460.getVlrcontabil_calc());
			mRegC470.setCst_icms(this.dmTsi.getOrigemProduto(regC460.getOrigprod(),
					StringUtils.formatTimestamp(rs_queRegC400.getTimestamp("DTDOC"), "ddMMyyyy"))
					+ StringUtils.padl(Integer.valueOf(getCodTributacaoECF(regC460.getCodtrib())), 2, '0'));

			// The CFOP is scaled by BigDecimalUtil.CEM_VALUE, the JBSoft code is added, and the
			// result is truncated to int.
			if (parametro.isUseJBSoft())
				mRegC470.setCfop(regC460.getCodcfo().multiply(BigDecimalUtil.CEM_VALUE).add(regC460.getCodJbsSoft())
						.intValue());
			else {
				mRegC470.setCfop(regC460.getCodcfo().intValue());
			}
			mRegC470.setAliq_icms(regC460.getAliqicmsred());
			mRegC470.setVl_pis(regC460.getVl_pis());
			mRegC470.setVl_cofins(regC460.getVl_cofins());
			this.queMRegC470.add(mRegC470);

			this.cur460VL_PIS = this.cur460VL_PIS.add(regC460.getVl_pis());
			this.cur460VL_COFINS = this.cur460VL_COFINS.add(regC460.getVl_cofins());

			// C490 is generated only when requested and the 0000 profile is "A". rs_queReg0000
			// must already be positioned on its row.
			if ((booGerar490) && ("A".equals(this.rs_queReg0000.getString("PERFILEFD"))))
				gravaRegistroC490(mRegC470.getCst_icms(), regC460.getCodcfo().intValue(), regC460, rs_queRegC400);
		}
		return result;
	}

	// Tax code 20 is reported as 00 for ECF items
	private int getCodTributacaoECF(BigDecimal codTrib) throws Exception {
		if (codTrib.intValue() == 20)
			return 0;
		return codTrib.intValue();
	}

	private void finalizarQuebraC460(LivUEFDBean parametro, QueMRegC460Bean mRegC460) throws Exception {
		// A header with situation 02 keeps its empty PIS/COFINS fields.
		if (!"02".equals(mRegC460.getCodSit())) {
			mRegC460.setVlPis(PersistenceHelper.formatBigDecimal(this.cur460VL_PIS));
			mRegC460.setVlCofins(PersistenceHelper.formatBigDecimal(this.cur460VL_COFINS));
		}

		// The queue holds only this header. Both queues are cleared after writing, so the next
		// group starts empty; clearing before geraRegistroC460 would write nothing.
		this.queMRegC460.add(mRegC460);
		this.qtdRegC460 += geraRegistroC460(parametro);

		this.queMRegC460.clear();
		this.queMRegC470.clear();
	}

	private int geraRegistroC460(LivUEFDBean parametro) throws Exception {
		int result = 0;
		for (QueMRegC460Bean c360 : this.queMRegC460) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTXT(parametro, c360, c360.getReg());
			result++;
			// Each queued C470 is written right after its C460 line, and the count is added to
			// qtdRegC470.
			this.qtdRegC470 += geraRegistroComum(parametro, "C470", this.queMRegC470);
		}

		return result;
	}

	private void gravaRegistroC495(LivUEFDBean parametro, ResultSet rs_queRegC400) throws Exception {
		BigDecimal curVlrDesc = BigDecimal.ZERO;
		BigDecimal curVlrAcres = BigDecimal.ZERO;

		// If no result set is passed, it is reopened here. beforeFirst rewinds it, so the cursor
		// must be scrollable.
		this.cliMRegC495.clear();
		if (rs_queRegC400 == null) {
			rs_queRegC400 = abreRegC400(parametro);
		}
		rs_queRegC400.beforeFirst();

		while (rs_queRegC400.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (!registroMarcado("C495", rs_queRegC400.getString("ENTSAI"))) {
				rs_queRegC400.next();
			} else {
				abreRegC460(parametro, null, rs_queRegC400);

				for (CliRegC460Bean regC460 : this.cliRegC460) {
					BackgroundProcess.getInstance().isCanceledProcess();

					if (Arrays.asList(new String[] { "CI", "CT" }).contains(regC460.getTiponota())) {
						// A positive difference between note value and accounting value is a
						// discount; otherwise its absolute value is an addition. Note 100 with
						// accounting 95 gives discount 5 and addition 0. Accounting 103 gives
						// discount 0 and addition 3.
						curVlrDesc = regC460.getVlrnota().subtract(regC460.getVlrcontabil_calc());
						if (curVlrDesc.compareTo(BigDecimal.ZERO) > 0) {
							curVlrAcres = BigDecimal.ZERO;
						} else {
							curVlrAcres = curVlrDesc.abs();
							curVlrDesc = BigDecimal.ZERO;
						}

						// The grouping key uses BigDecimal.toString, so rates with different
						// scales, such as 18 and 18.00, form separate C495 entries for the same
						// product.
						String key = regC460.getAliqicmsred().toString() + ":" + regC460.getCodprod();
						CliMRegC495Bean regC495 = this.cliMRegC495.get(key);

						if (regC495 != null) {
							regC495.setQtd(regC495.getQtd().add(regC460.getQtdneg()));
							regC495.setVlItem(regC495.getVlItem().add(regC460.getVlrtot()));
							regC495.setVlDesc(regC495.getVlDesc().add(curVlrDesc));
							regC495.setVlAcmo(regC495.getVlAcmo().add(curVlrAcres));
							regC495.setVlBcIcms(regC495.getVlBcIcms().add(regC460.getBaseicms_calc()));
							regC495.setVlIcms(regC495.getVlIcms().add(regC460.getVlricms_calc()));
							regC495.setVlIsen(regC495.getVlIsen().add(BigDecimal.ZERO));
							regC495.setVlNt(regC495.getVlNt().add(BigDecimal.ZERO));
							regC495.setVlIcmsSt(regC495.getVlIcmsSt().add(BigDecimal.ZERO));
						} else {
							regC495 = new CliMRegC495Bean();
							regC495.setReg("C495");
							regC495.setAliqIcms(regC460.getAliqicmsred());
							regC495.setCodItem(getCodigoProduto(regC460.getProdutonfe(), regC460.getCodprod()));
							guardarProduto(regC460.getCodprod(), regC495.getCodItem(), "", "", 0);

							regC495.setCodProd(regC460.getCodprod());
							regC495.setQtd(regC460.getQtdneg());
							regC495.setQtdCanc(BigDecimal.ZERO);
							regC495.setVlCanc(BigDecimal.ZERO);
							regC495.setUnid(regC460.getCodvolpro());
							guardarUnidade(regC495.getUnid(), "N");
							regC495.setVlItem(regC460.getVlrtot());
							regC495.setVlDesc(curVlrDesc);
							regC495.setVlAcmo(curVlrAcres);
							regC495.setVlBcIcms(regC460.getBaseicms_calc());
							regC495.setVlIcms(regC460.getVlricms_calc());
							regC495.setVlIsen(BigDecimal.ZERO);
							regC495.setVlNt(BigDecimal.ZERO);
							regC495.setVlIcmsSt(BigDecimal.ZERO);

							this.cliMRegC495.put(key, regC495);
						}
					}
				}
			}
		}
		// This also closes a result set the caller passed in, so the caller cannot reuse it
		// afterwards.
		JdbcUtils.closeResultSet(rs_queRegC400);
		this.cliRegC460.clear();
	}

	private void gravaRegistroC350_Aux(LivUEFDBean parametro, ResultSetDecorator rs_queRegC350) throws Exception {
		this.queMAuxC350.clear();
		this.queMAuxC370.clear();

		rs_queRegC350.beforeFirst();
		while (rs_queRegC350.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// The flag is recomputed for every C350 row. The short-circuit skips the numbering
			// lookup when the option is off.
			this.fbooConfirmouDescontoGrandeCarga = (this.estbib.getFUsaDescGrdCar()) && (this.dmNumeracao
					.confirmouDescontoGrandeCarga(rs_queRegC350.getInt("NUNOTA")));
			QueMAuxC350Bean c350 = new QueMAuxC350Bean();
			c350.setSer(rs_queRegC350.getString("SERIENOTA").trim());
			c350.setSubSer("");
			c350.setNumDoc(rs_queRegC350.getLong("NUMNOTA"));
			c350.setDtDoc(StringUtils.formatTimestamp(rs_queRegC350.getTimestamp("DTDOC"),
					"ddMMyyyy"));
			c350.setDataDoc(rs_queRegC350.getTimestamp("DTDOC"));

			String cnpjC350 = getCGC(rs_queRegC350.getString("EMPPARC"),
					rs_queRegC350.getBigDecimal("CODPARC"));
			if (StringUtils.isNotEmpty(cnpjC350))
				if (BigDecimal.ZERO.compareTo(new BigDecimal(cnpjC350)) > -1) {
					cnpjC350 = "";
				}
			c350.setCnpjCpf(cnpjC350);

			// For origin F, the merchandise and document values both come from VLRCTB, and
			// PIS/COFINS are zero.
			if ("F".equals(rs_queRegC350.getString("ORIGEM"))) {
				c350.setVlMerc(rs_queRegC350.getBigDecimal("VLRCTB"));
				c350.setVlDoc(rs_queRegC350.getBigDecimal("VLRCTB"));
				c350.setVlPis(BigDecimal.ZERO);
				c350.setVlCofins(BigDecimal.ZERO);
			} else {
				c350.setVlMerc(BigDecimal.ZERO);
				c350.setVlDoc(rs_queRegC350.getBigDecimal("VLRNOTA"));
				c350.setVlPis(getVlrPisCofins(parametro, rs_queRegC350.getBigDecimal("VLRPIS")));
				c350.setVlCofins(
						getVlrPisCofins(parametro, rs_queRegC350.getBigDecimal("VLRCOFINS")));
				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					c350.setVLPISEmptyWithZero(true);
					c350.setVLCOFINSEmptyWithZero(true);
				}
			}
			c350.setVlDesc(BigDecimal.ZERO);
			c350.setCodCta("");
			c350.setNuNota(rs_queRegC350.getLong("NUNOTA"));
			c350.setCancelado("C".equals(rs_queRegC350.getString("ORIGEM")));

			// This must run before the fVlr* fields are read, because it resets and refills them.
			// For origins other than E it leaves them at zero, so the merchandise value becomes 0.
			gravaRegistroC370_Aux(parametro, rs_queRegC350);
			if (!"F".equals(rs_queRegC350.getString("ORIGEM"))) {
				c350.setVlMerc(this.fVlrTotalItens);
				// The document discount joins the item discounts and the base-reduction amounts,
				// which the item loop keeps apart.
				c350.setVlDesc(this.fVlrDescItens.add(this.fVlrRepRedItens));
			}
			c350.setEntsai(rs_queRegC350.getString("ENTSAI"));
			this.queMAuxC350.add(c350);
		}
	}

	private void gravaRegistroC370_Aux(LivUEFDBean parametro, ResultSetDecorator rs_queRegC350) throws Exception {
		MutableDouble vlrDescTot = new MutableDouble();
		MutableDouble vlrResiduoDesc = new MutableDouble();
		MutableDouble curVlrTot = new MutableDouble();
		MutableDouble curVlrDesc = new MutableDouble();
		MutableDouble curVlrRepRed = new MutableDouble();
		boolean temSequencialFiscal = false;
		vlrDescTot.setValue(0.0D);
		curVlrTot.setValue(0.0D);
		vlrResiduoDesc.setValue(0.0D);
		curVlrDesc.setValue(0.0D);
		curVlrRepRed.setValue(0.0D);
		this.fVlrTotalItens = BigDecimal.ZERO;
		this.fVlrDescItens = BigDecimal.ZERO;
		this.fVlrRepRedItens = BigDecimal.ZERO;
		this.fVlrOutrasItens = BigDecimal.ZERO;
		long ContItem = 0L;

		// Items are queried only for origin E.
		if ("E".equals(rs_queRegC350.getString("ORIGEM"))) {
			this.queRegC370.setNamedParameter("NUNOTA", rs_queRegC350.getBigDecimal("NUNOTA"));
			this.queRegC370.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			this.queRegC370.setNamedParameter("ENTSAI", rs_queRegC350.getString("ENTSAI"));

			this.rs_queRegC370 = new ResultSetDecorator(this.queRegC370.executeQuery(), "queRegC370");
			try {
				// The loop below relies on the cursor still being before the first item after the
				// residue is computed.
				calcularResiduoDesconto(this.rs_queRegC370,
						rs_queRegC350.getBigDecimal("VLRDESCTOT"), vlrResiduoDesc);

				while (this.rs_queRegC370.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					// Once one item has a nonzero SEQUENCIAFISCAL, every later item is numbered by
					// it. Earlier items keep the counter: a first row with 0 gets 1, and a second
					// with 5 gets 5.
					if (!temSequencialFiscal)
						temSequencialFiscal = this.rs_queRegC370.getInt("SEQUENCIAFISCAL") != 0;
					long CodCFO = getCodCFO(this.rs_queRegC370,
							rs_queRegC350.getBigDecimal("NUNOTA"),
							rs_queRegC350.getString("ENTSAI"),
							rs_queRegC350.getString("TIPMOV"));

					prepararVariaveis(rs_queRegC350, this.rs_queRegC370, curVlrTot, curVlrDesc, vlrDescTot,
							vlrResiduoDesc, this.BaseICMS, this.AliqICMS, curVlrRepRed);
					QueMAuxC370Bean c370 = new QueMAuxC370Bean();

					// The counter advances for every item, even when the fiscal sequence is used.
					ContItem += 1L;

					if (temSequencialFiscal)
						c370.setNumItem(this.rs_queRegC370.getLong("SEQUENCIAFISCAL"));
					else {
						c370.setNumItem(ContItem);
					}

					c370.setCodprod(this.rs_queRegC370.getLong("CODPROD"));
					c370.setQtd(this.rs_queRegC370.getBigDecimal("QTDNEG"));
					c370.setUnid(this.rs_queRegC370.getString("CODVOLPRO"));
					// Amounts pass through double and BigDecimal.valueOf, so sums can carry binary
					// rounding.
					c370.setVlItem(BigDecimal.valueOf(curVlrTot.doubleValue()));
					this.fVlrTotalItens = BigDecimal
							.valueOf(curVlrTot.doubleValue() + this.fVlrTotalItens.doubleValue());
					// The item discount includes the base reduction. fVlrDescItens excludes it,
					// and fVlrRepRedItens holds it instead.
					c370.setVlDesc(BigDecimal.valueOf(
							curVlrDesc.doubleValue() + vlrDescTot.doubleValue() + curVlrRepRed.doubleValue()));
					this.fVlrDescItens = this.fVlrDescItens
							.add(BigDecimal.valueOf(curVlrDesc.doubleValue() + vlrDescTot.doubleValue()));
					this.fVlrRepRedItens = this.fVlrRepRedItens
							.add(BigDecimal.valueOf(curVlrRepRed.doubleValue()));
					c370.setNuNota(rs_queRegC350.getLong("NUNOTA"));
					c370.setCstIcms(
							this.dmTsi.getOrigemProduto(this.rs_queRegC370.getString("ORIGPROD"),
									StringUtils.formatTimestamp(
											rs_queRegC350.getTimestamp("DTDOC"), "ddMMyyyy"))
									+ StringUtils.padl(
											this.rs_queRegC370.getString("CODTRIB"), 2, '0'));
					c370.setCfop(CodCFO);
					c370.setAliqIcms(BigDecimal.valueOf(this.AliqICMS.doubleValue()));
					c370.setVlBcIcms(BigDecimal.valueOf(this.BaseICMS.doubleValue()));
					c370.setVlIcms(this.rs_queRegC370.getBigDecimal("VLRICMS_LIV"));
					c370.setVlrCtb(this.rs_queRegC370.getBigDecimal("VLRCTB"));
					c370.setVlPis(this.rs_queRegC370.getBigDecimal("VL_PIS"));
					c370.setVlCofins(this.rs_queRegC370.getBigDecimal("VL_COFINS"));
					c370.setVlRedBc(
							getReducaoBase(rs_queRegC350.getBigDecimal("NUNOTA"),
									this.rs_queRegC370.getBigDecimal("SEQUENCIA"), 1,
									this.rs_queRegC370.getBigDecimal("CODTRIB"),
									curVlrTot.doubleValue() != this.BaseICMS.doubleValue()));

					c370.setCodObs("");
					c370.setProdutonfe(this.rs_queRegC370.getString("PRODUTONFE"));

					// Items are grouped by NUNOTA text in a TreeMap, so keys sort as strings: "10"
					// comes before "9".
					if (this.queMAuxC370.containsKey(rs_queRegC350.getString("NUNOTA"))) {
						List<QueMAuxC370Bean> lisC370 = this.queMAuxC370.get(rs_queRegC350.getString("NUNOTA"));
						lisC370.add(c370);
						continue;
					}
					List<QueMAuxC370Bean> lisC370 = new ArrayList<QueMAuxC370Bean>();
					lisC370.add(c370);
					this.queMAuxC370.put(rs_queRegC350.getString("NUNOTA"), lisC370);
				}

			} finally {
				JdbcUtils.closeResultSet(this.rs_queRegC370);
			}
		}

	}

	private String getCGC(String EmpParc, BigDecimal CodParc) throws Exception {
		ResultSetDecorator rs_queDadosParceiro = null;
		ResultSetDecorator rs_queDadosEmpresa = null;
		try {
			String result;
			// "E" reads the company CGC; any other value reads the partner CGC_CPF. The first row
			// is read without checking that one exists.
			if ("E".equals(EmpParc)) {
				this.queDadosEmpresa.setNamedParameter("CODEMP", CodParc);
				rs_queDadosEmpresa = new ResultSetDecorator(this.queDadosEmpresa.executeQuery(),
						"queDadosEmpresa");
				rs_queDadosEmpresa.next();
				result = rs_queDadosEmpresa.getString("CGC");
			} else {
				this.queDadosParceiro.setNamedParameter("CODPARC", CodParc);
				rs_queDadosParceiro = new ResultSetDecorator(this.queDadosParceiro.executeQuery(),
						"queDadosParceiro");
				rs_queDadosParceiro.next();
				result = rs_queDadosParceiro.getString("CGC_CPF");
			}
			return result;
		} finally {
			JdbcUtils.closeResultSet(rs_queDadosEmpresa);
			JdbcUtils.closeResultSet(rs_queDadosParceiro);
		}
	}

}
