package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivUEFDService {
	private boolean fbooConfirmouDescontoGrandeCarga;
	
	private int qtdRegD101;
	private int qtdRegD110;
	private int qtdRegD120;
	private int qtdRegD130;
	private int qtdRegD140;
	private int qtdRegD150;
	private int qtdRegD160;
	private int qtdRegD161;
	private int qtdRegD170;
	private int qtdRegD180;
	private int qtdRegD190;
	private int qtdRegD195;
	private int qtdRegD500;
	private int qtdRegD510;
	private int qtdRegD520;
	private int qtdRegD530;
	private int qtdRegD590;

	private MutableDouble dobPIS = new MutableDouble();
	private MutableDouble dobCOFINS = new MutableDouble();
	private MutableDouble BaseICMS = new MutableDouble();
	private MutableDouble AliqICMS = new MutableDouble();

	NativeSql queRegD510;
	ResultSetDecorator rs_queRegD510 = null;

	private List<QueMRegD100Bean> queMRegD100 = new ArrayList();
	private List<QueMRegD101Bean> queMRegD101 = new ArrayList();
	private List<QueMRegD110Bean> queMRegD110 = new ArrayList();
	private List<QueMRegD120Bean> queMRegD120 = new ArrayList();
	private List<QueMRegD130Bean> queMRegD130 = new ArrayList();
	private List<QueMRegD140Bean> queMRegD140 = new ArrayList();
	private List<QueMRegD150Bean> queMRegD150 = new ArrayList();
	private List<QueMRegD160Bean> queMRegD160 = new ArrayList();
	private List<QueMRegD161Bean> queMRegD161 = new ArrayList();
	private List<QueMRegD170Bean> queMRegD170 = new ArrayList();
	private List<QueMRegD180Bean> queMRegD180 = new ArrayList();
	private Map<String, QueMRegD190Bean> queMRegD190 = new HashMap();

	private List<QueMRegD500Bean> queMRegD500 = new ArrayList();
	private List<QueMRegD510Bean> queMRegD510 = new ArrayList();
	private List<QueMRegD520Bean> queMRegD520 = new ArrayList();
	private List<QueMRegD530Bean> queMRegD530 = new ArrayList();
	private Map<String, QueMRegD590Bean> queMRegD590 = new HashMap();

	private List<QueMAuxD600Bean> queMAuxD600 = new ArrayList();
	private List<QueMAuxD610Bean> queMAuxD610 = new ArrayList();

	private BasDTSIService dmTsi = null;
	private EstdNum dmNumeracao = null;
	private EstBibService estbib = null;
	EntityFacade entityFacade;

	/**
	 * Writes each D100 line followed by the whole content of every child buffer. Counters add up
	 * across calls. The method returns only the number of D100 lines written.
	 */
	private int geraRegistroD100(LivUEFDBean parametro) throws Exception {
		int result = 0;

		for (QueMRegD100Bean d100 : this.queMRegD100) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, d100,d100.getReg());
			result++;
			this.qtdRegD101 += geraRegistroComum(parametro, "D101", this.queMRegD101);
			this.qtdRegD110 += geraRegistroComum(parametro, "D110", this.queMRegD110);
			this.qtdRegD120 += geraRegistroComum(parametro, "D120", this.queMRegD120);
			this.qtdRegD130 += geraRegistroComum(parametro, "D130", this.queMRegD130);
			this.qtdRegD140 += geraRegistroComum(parametro, "D140", this.queMRegD140);
			this.qtdRegD150 += geraRegistroComum(parametro, "D150", this.queMRegD150);
			this.qtdRegD160 += geraRegistroD160(parametro);
			this.qtdRegD170 += geraRegistroComum(parametro, "D170", this.queMRegD170);
			this.qtdRegD180 += geraRegistroComum(parametro, "D180", this.queMRegD180);
			this.qtdRegD190 += geraRegistroComum(parametro, "D190", this.queMRegD190);
			this.qtdRegD195 += geraRegistroC195(parametro, "D195");
		}

		return result;
	}

	/**
	 * Writes each D160 line followed by the whole D161 buffer, and returns the number of D160
	 * lines.
	 */
	private int geraRegistroD160(LivUEFDBean parametro) throws Exception {
		int result = 0;

		for (QueMRegD160Bean d160 : this.queMRegD160) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, d160,d160.getReg());
			result++;
			this.qtdRegD161 += geraRegistroComum(parametro, "D161", this.queMRegD161);
		}

		return result;
	}

	/**
	 * Rebuilds the D500 block from the notes result set. It clears every buffer first, so nothing
	 * left from an earlier run is written again. The result set is closed at the end, so the
	 * caller cannot read it afterwards.
	 */
	private void gravaRegistroD500(LivUEFDBean parametro, ResultSetDecorator rs_queRegD500, List<QueMRegD500Bean> queMRegD500, List<QueMRegD510Bean> queMRegD510, List<QueMRegD520Bean> queMRegD520, List<QueMRegD530Bean> queMRegD530, Map<String, QueMRegD590Bean> queMRegD590, List<QueMAuxD600Bean> queMAuxD600, List<QueMAuxD610Bean> queMAuxD610) throws Exception {
		queMRegD500.clear();
		queMRegD510.clear();
		queMRegD520.clear();
		queMRegD530.clear();
		queMRegD590.clear();

		queMAuxD600.clear();
		queMAuxD610.clear();

		// Rewinds to the first row so a result set that was already read is walked again from the
		// start. This needs a scrollable result set.
		rs_queRegD500.beforeFirst();

		while (rs_queRegD500.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// Recomputed for every note. It is true only when the company uses the large-load
			// discount and the numbering confirms it for this NUNOTA.
			this.fbooConfirmouDescontoGrandeCarga = this.estbib.getFUsaDescGrdCar() && this.dmNumeracao.confirmouDescontoGrandeCarga(rs_queRegD500.getInt("NUNOTA"));
			QueMRegD500Bean d500 = new QueMRegD500Bean();

			d500.setReg("D500");
			d500.setIndOper(this.dmTsi.getIndOper(rs_queRegD500.getString("ENTSAI")));

			d500.setIndEmit(this.dmTsi.getIndEmit(rs_queRegD500.getString("ENTSAI"), rs_queRegD500.getString("BASENUMERACAO"), rs_queRegD500.getString("TIPMOV"), rs_queRegD500.getString("ATUALLIVFIS"), "T".equals(rs_queRegD500.getString("NFE"))));
			d500.setCodPart(this.dmTsi.getCodPart(rs_queRegD500.getString("ORIGEM"), rs_queRegD500.getString("EMPPARC"), d500.getIndOper(), d500.getCodMod(), rs_queRegD500.getBigDecimal("CODPARC")));

			d500.setCodMod(this.dmTsi.getCodModDocGov(rs_queRegD500.getBigDecimal("CODMODDOC")));
			d500.setCodSit(this.dmTsi.getCodSit(d500.getCodMod(), rs_queRegD500.getString("SERIENOTA"), rs_queRegD500.getString("ORIGEM"), rs_queRegD500.getString("STATUSNFE"), rs_queRegD500.getString("COMPLEMENTO"), rs_queRegD500.getBigDecimal("CODCFO"), rs_queRegD500.getTimestamp("DTENTSAIINFO") != null, false));

			d500.setSer(rs_queRegD500.getString("SERIENOTA").trim());
			d500.setSub("");
			d500.setNumDoc(rs_queRegD500.getLong("NUMNOTA"));
			d500.setDt_Doc(StringUtils.formatTimestamp(rs_queRegD500.getTimestamp("DTDOC"), "ddMMyyyy"));
			d500.setDtdoc(rs_queRegD500.getDate("DTDOC"));
			d500.setDtAP(StringUtils.formatTimestamp(rs_queRegD500.getTimestamp("DHMOV"), "ddMMyyyy"));

			// For ORIGEM "F", the document and service values both come from VLRCTB. Discount,
			// PIS, COFINS and expenses are zero. Items are summarised through gravarD590 instead
			// of D510 (see below).
			if (rs_queRegD500.getString("ORIGEM").equals("F")) {
				d500.setVlDoc(rs_queRegD500.getBigDecimal("VLRCTB"));
				d500.setVlDesc(BigDecimal.ZERO);
				d500.setVlServ(rs_queRegD500.getBigDecimal("VLRCTB"));
				d500.setVlPis(BigDecimal.ZERO);
				d500.setVlCofins(BigDecimal.ZERO);
				d500.setVlDa(BigDecimal.ZERO);
				d500.setTp_assinante("");

				// When PIS/COFINS values are not generated, the bean is flagged to output those
				// fields as empty or zero.
				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					d500.setVLPISEmptyWithZero(true);
					d500.setVLCOFINSEmptyWithZero(true);
				}
			} else {
				d500.setVlDoc(rs_queRegD500.getBigDecimal("VLRNOTA"));

				// A negative item-discount total is ignored. With VLRDESCTOT 10, an item total of
				// -2 gives a discount of 10 and an item total of 3 gives 13.
				if (rs_queRegD500.getBigDecimal("VLRDESCTOTITEM").compareTo(BigDecimal.ZERO) < 0) {
					d500.setVlDesc(rs_queRegD500.getBigDecimal("VLRDESCTOT"));
				} else {
					d500.setVlDesc(rs_queRegD500.getBigDecimal("VLRDESCTOT").add(rs_queRegD500.getBigDecimal("VLRDESCTOTITEM")));
				}

				// The service value is the document value plus the discount. For example, 90 + 10
				// = 100.
				d500.setVlServ(d500.getVlDoc().add(d500.getVlDesc()));

				// PIS and COFINS come back through the shared dobPIS and dobCOFINS fields. They
				// must be read right after this call, before the next note overwrites them.
				getPisCofins(rs_queRegD500.getBigDecimal("NUNOTA"), getPositivo(rs_queRegD500.getString("ENTSAI"), rs_queRegD500.getString("TIPMOV")), dobPIS, dobCOFINS);

				d500.setVlPis(getVlrPisCofins(parametro, BigDecimal.valueOf(dobPIS.doubleValue())));
				d500.setVlCofins(getVlrPisCofins(parametro, BigDecimal.valueOf(dobCOFINS.doubleValue())));

				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					d500.setVLPISEmptyWithZero(true);
					d500.setVLCOFINSEmptyWithZero(true);
				}

				d500.setVlDa(rs_queRegD500.getBigDecimal("VLRDESPESAS"));
				d500.setTp_assinante(rs_queRegD500.getString("TPASSINANTE"));
			}

			d500.setVlTerc(BigDecimal.ZERO);
			d500.setVlBcIcms(rs_queRegD500.getBigDecimal("BASEICMS"));
			d500.setVlIcms(rs_queRegD500.getBigDecimal("VLRICMS"));

			// The non-taxed part is the service value minus the ICMS base, and never below zero.
			// For example, 100 and 80 give 20, while a base of 100 or more gives 0.
			if (d500.getVlServ().compareTo(d500.getVlBcIcms()) > 0) {
				d500.setVlServNt(d500.getVlServ().subtract(d500.getVlBcIcms()));
			} else {
				d500.setVlServNt(BigDecimal.ZERO);
			}

			d500.setCodInf("");

			// A CODOBSPADRAO of zero means no standard note. Only an observation with GERAREFD "I"
			// fills COD_INF and is kept for 0450.
			if (rs_queRegD500.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) != 0) {
				DynamicVO queDadosObs = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", rs_queRegD500.getBigDecimal("CODOBSPADRAO"));
				
				if (queDadosObs.asString("GERAREFD").equals("I")) {
					d500.setCodInf(rs_queRegD500.getString("CODOBSPADRAO"));
					guardarInf0450(rs_queRegD500.getLong("CODOBSPADRAO"));
				}
			}

			d500.setCodCta("");

			if (registroMarcado("D600", rs_queRegD500.getString("ENTSAI")) && rs_queRegD500.getString("ENTSAI").equals("S")) {
				gravaRegistroD600_Aux();
			}

			// When D500 is not marked for this direction, items of outgoing notes are still walked
			// so that gravaRegistro1400 runs for them. No D510 is buffered then, because buffering
			// also requires D500 to be marked.
			if (!registroMarcado("D500", rs_queRegD500.getString("ENTSAI"))) {
				if (rs_queRegD500.getString("ENTSAI").equals("S")) {
					gravaRegistroD510(d500, parametro, rs_queRegD500, queMRegD510);
				}
			} else {
				if (StringUtils.isNotEmpty(d500.getCodPart())) {
					// A non-empty participant code must be numeric, or the BigDecimal constructor
					// throws NumberFormatException.
					guardarParceiro(new BigDecimal(d500.getCodPart()), "D500");
				}

				queMRegD500.add(d500);

				if (rs_queRegD500.getString("ORIGEM").equals("F")) {
					gravarD590(rs_queRegD500, rs_queRegD500.getString("ORIGEM"), rs_queRegD500.getBigDecimal("NUNOTA"));
				} else {
					gravaRegistroD510(d500, parametro, rs_queRegD500, queMRegD510);
				}

				// Each D500 is written as soon as it is built, and its buffers are cleared next.
				// This way every D500 line is followed only by its own D510/D520/D530/D590
				// children.
				this.qtdRegD500 += geraRegistroD500(parametro, queMRegD500, rs_queRegD500, queMRegD500, queMRegD510, queMRegD520, queMRegD530, queMRegD590);

				queMRegD500.clear();
				queMRegD510.clear();
				queMRegD520.clear();
				queMRegD530.clear();
				queMRegD590.clear();
			}
		}

		JdbcUtils.closeResultSet(rs_queRegD500);
	}

	/**
	 * Writes each buffered D500 followed by its child buffers, adding to the child counters. It
	 * returns the number of D500 lines.
	 */
	private int geraRegistroD500(LivUEFDBean parametro, List<QueMRegD500Bean> queMRegD500, ResultSetDecorator rs_queRegD500, List<QueMRegD500Bean> queMRegD5002, List<QueMRegD510Bean> queMRegD510, List<QueMRegD520Bean> queMRegD520, List<QueMRegD530Bean> queMRegD530, Map<String, QueMRegD590Bean> queMRegD590) throws Exception {
		int result = 0;

		for (QueMRegD500Bean d500 : queMRegD500) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, d500, d500.getReg());

			result++;
			this.qtdRegD510 += geraRegistroComum(parametro, "D510", queMRegD510);
			this.qtdRegD520 += geraRegistroComum(parametro, "D520", queMRegD520);
			this.qtdRegD530 += geraRegistroComum(parametro, "D530", queMRegD530);
			this.qtdRegD590 += geraRegistroComum(parametro, "D590", queMRegD590);
		}

		return result;
	}

	private void gravaRegistroD600_Aux() {
		
	}
	
	/**
	 * Runs the item query for one note using NUNOTA, CODEMP and ENTSAI. queRegD510 must already be
	 * prepared. The item result set is closed in the finally block, even when the loop throws.
	 */
	private void gravaRegistroD510(QueMRegD500Bean d500, LivUEFDBean parametro, ResultSetDecorator rs_queRegD500,
			List<QueMRegD510Bean> queMRegD510) throws Exception {
		Long contItem = 0L;

		MutableDouble vlrDescTot = new MutableDouble();
		vlrDescTot.setValue(0d);

		MutableDouble curVlrDesc = new MutableDouble();
		curVlrDesc.setValue(0d);

		MutableDouble curVlrTot = new MutableDouble();
		curVlrTot.setValue(0d);

		MutableDouble vlrResiduoDesc = new MutableDouble();
		vlrResiduoDesc.setValue(0d);

		MutableDouble vlrRepRed = new MutableDouble();
		vlrRepRed.setValue(0d);

		BigDecimal intNunota = rs_queRegD500.getBigDecimal("NUNOTA");
		queRegD510.setNamedParameter("NUNOTA", intNunota);
		queRegD510.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegD510.setNamedParameter("ENTSAI", rs_queRegD500.getString("ENTSAI"));

		rs_queRegD510 = new ResultSetDecorator(queRegD510.executeQuery(), "queRegD510");

		try {
			// The residual of the header discount is computed once per note, before the loop reads
			// any item.
			calcularResiduoDesconto(rs_queRegD510, rs_queRegD500.getBigDecimal("VLRDESCTOT"), vlrResiduoDesc);

			while (rs_queRegD510.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				int CodCFO = getCodCFO(rs_queRegD510, rs_queRegD500.getBigDecimal("NUNOTA"), rs_queRegD500.getString("ENTSAI"), rs_queRegD500.getString("TIPMOV"));
				// The mutable holders passed here are what the setters below read for this item.
				prepararVariaveis(rs_queRegD500, rs_queRegD510, curVlrTot, curVlrDesc, vlrDescTot, vlrResiduoDesc, BaseICMS, AliqICMS, vlrRepRed);

				QueMRegD510Bean d510 = new QueMRegD510Bean();
				d510.setReg("D510");
				// Item numbering restarts at 1 for each note.
				d510.setNumItem(++contItem);
				d510.setCodItem(getCodigoProduto(rs_queRegD510.getString("PRODUTONFE"), rs_queRegD510.getLong("CODPROD")));

				// CODLST_DIN takes precedence. CODLST_PRO is used only when CODLST_DIN is zero.
				if (rs_queRegD510.getInt("CODLST_DIN") != 0) {
					d510.setCodClass(StringUtils.stringZero(Integer.valueOf(rs_queRegD510.getInt("CODLST_DIN")), 4));
				} else {
					d510.setCodClass(StringUtils.stringZero(Integer.valueOf(rs_queRegD510.getInt("CODLST_PRO")), 4));
				}

				d510.setQtd(PersistenceHelper.formatBigDecimal(rs_queRegD510.getBigDecimal("QTDNEG"), 3));
				d510.setUnid(rs_queRegD510.getString("CODVOLPRO"));
				d510.setVlItem(BigDecimal.valueOf(curVlrTot.doubleValue()));
				// The item's own discount plus its share of the header discount. For example, 1.50
				// + 0.50 = 2.00.
				d510.setVlDesc(BigDecimal.valueOf(curVlrDesc.doubleValue() + vlrDescTot.doubleValue()));
				// The CST is a 1-character origin followed by a 2-character tax code, each
				// left-padded with '0'. For example, "1" and "40" give "140", and "0" and "0" give
				// "000".
				d510.setCstIcms(StringUtils.padl(StringUtils.trim(rs_queRegD510.getString("ORIGPROD")), 1, '0') + StringUtils.padl(StringUtils.trim(rs_queRegD510.getString("CODTRIB")), 2, '0'));
				d510.setCfop(CodCFO);
				d510.setVlBcIcms(BigDecimal.valueOf(BaseICMS.doubleValue()));
				d510.setAliqIcms(BigDecimal.valueOf(AliqICMS.doubleValue()));
				d510.setVlIcms(rs_queRegD510.getBigDecimal("VLRICMS_LIV"));
				d510.setVlBcIcmsSt(rs_queRegD510.getBigDecimal("BASERETENCAO"));
				d510.setVl_icms_st(rs_queRegD510.getBigDecimal("ICMSRETENCAO"));
				d510.setIndRec("0");
				d510.setCodPart("");
				d510.setVlPis(getVlrPisCofins(parametro, rs_queRegD510.getBigDecimal("VL_PIS")));
				d510.setVlCofins(getVlrPisCofins(parametro, rs_queRegD510.getBigDecimal("VL_COFINS")));

				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					d510.setVLPISEmptyWithZero(true);
					d510.setVLCOFINSsEmptyWithZero(true);
				}

				d510.setCodCta("");

				if (registroMarcado("D600", rs_queRegD500.getString("ENTSAI"))) {
					gravaRegistroD610_Aux();
				}
				
				if (registroMarcado("D500", rs_queRegD500.getString("ENTSAI"))) {
					// D590 is summarised on the net item value. For example, 100 - 2 = 98. Base
					// reduction is flagged when the item value differs from the ICMS base.
					gravaRegistroD590(rs_queRegD500, d510.getCstIcms(), d510.getCfop(), d510.getAliqIcms(), d510.getVlItem().subtract(d510.getVlDesc()), d510.getVlBcIcms(), d510.getVlIcms(), d510.getVlBcIcmsSt(), d510.getVl_icms_st(), getReducaoBase(intNunota, rs_queRegD510.getBigDecimal("SEQUENCIA"), 1, rs_queRegD510.getBigDecimal("CODTRIB"), d510.getVlItem().compareTo(d510.getVlBcIcms()) != 0));
				}
				
				// Called for every item, whatever the D500/D510 marking.
				gravaRegistro1400(parametro, rs_queRegD500.getString("GERAR1400SPED"), d500.getIndOper(), d500.getIndEmit(), d500.getCodMod(), d500.getCodPart(), d510.getCodItem(), rs_queRegD500.getString("ORIGEM"), "D510", rs_queRegD510.getBigDecimal("NUNOTA"), rs_queRegD510.getBigDecimal("SEQUENCIA"), rs_queRegD510.getLong("CODPROD"), d510.getCfop(), rs_queRegD500.getBigDecimal("CODMUNFIS"), rs_queRegD500.getBigDecimal("CODCIDEXECSERV"), rs_queRegD510.getBigDecimal("VLRCTB"), BigDecimal.ZERO, rs_queRegD510.getBigDecimal("CODGRUPOPROD"), rs_queRegD500.getBigDecimal("CODTIPOPER"));

				// Only non-entry notes with both D500 and D510 marked are buffered. The product
				// and unit are recorded only for items that are actually written.
				if ((!rs_queRegD500.getString("ENTSAI").equals("E")) && (registroMarcado("D500", rs_queRegD500.getString("ENTSAI"))) && (registroMarcado("D510", rs_queRegD500.getString("ENTSAI")))) {
					guardarProduto(rs_queRegD510.getLong("CODPROD"), d510.getCodItem(), "", "", 0);
					guardarUnidade(d510.getUnid(), "N");

					queMRegD510.add(d510);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegD510);
		}
	}

}
