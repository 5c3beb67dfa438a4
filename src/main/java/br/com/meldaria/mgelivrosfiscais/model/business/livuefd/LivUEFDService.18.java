package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivUEFDService {
	@SuppressWarnings("unused")
	private int qtdRegC405, qtdRegC410, qtdRegC420, qtdRegC425, qtdRegC490;
	
	private BigDecimal cur410VL_PIS;
	private BigDecimal cur410VL_COFINS;
	
	NativeSql queRegC420;
	ResultSetDecorator rs_queReg0000 = null;
	
	private Map<CliMRegC490Bean, CliMRegC490Bean> cliMRegC490 = null;
	private Map<String, List<CliMRegC490Bean>> cliMRegC490List = null;
	
	private List<CliRegC460Bean> cliRegC460 = new ArrayList<CliRegC460Bean>();
	private List<QueMRegC405Bean> queMRegC405 = new ArrayList<QueMRegC405Bean>();
	private List<QueMRegC410Bean> queMRegC410 = new ArrayList<QueMRegC410Bean>();
	private List<QueMRegC420Bean> queMRegC420 = new ArrayList<QueMRegC420Bean>();
	
	private Map<String, QueMRegC425Bean> queMRegC425 = new HashMap<String, QueMRegC425Bean>();
	private Map<String, List<QueMRegC425Bean>> queMRegC425Locate = new HashMap<String, List<QueMRegC425Bean>>();
	
	private List<QueMRegC460Bean> queMRegC460 = new ArrayList<QueMRegC460Bean>();
	
	private BasDTSIService dmTsi = null;
	
	private void gravaRegistroC405(LivUEFDBean parametro, List<String> lisTotalizadores, ResultSetDecorator rs_queRegC400) throws Exception {
		QueMRegC405Bean c405 = null;
		
		MutableDouble curValorBruto = new MutableDouble(), curValorCancelado = new MutableDouble();
		BigDecimal vlrIcms = new BigDecimal(0), diferenca = new BigDecimal(0);
		
		if (!registroMarcado("C405", rs_queRegC400.getString("ENTSAI")))
			return;
		
		gravaRegistroC410(rs_queRegC400, parametro);
		
		curValorBruto.setValue(0);
		curValorCancelado.setValue(0);
		
		if (registroMarcado("C420", rs_queRegC400.getString("ENTSAI"))) {
			Collections.sort(cliRegC460, new C460CodTotParSort());
			
			for (int i = 0; i < lisTotalizadores.size(); i++) {
				BackgroundProcess.getInstance().isCanceledProcess();
				gravaRegistroC420(lisTotalizadores.get(i), curValorBruto, rs_queRegC400, parametro);
			}

			gravaRegistroC420_OUTROS(curValorBruto, curValorCancelado, rs_queRegC400);
		}

		// Can-T and Can-S are counted in both gross and cancelled totals, so equal totals mean the
		// whole gross came from cancellations. A zero gross drops every C420 line. Otherwise only
		// the cancellation lines are dropped.
		if ((curValorBruto.doubleValue() == 0) || (curValorBruto.doubleValue() == curValorCancelado.doubleValue())) {
			for (Iterator<QueMRegC420Bean> ite = queMRegC420.iterator(); ite.hasNext();) {
				QueMRegC420Bean c420 = ite.next();
				if ((curValorBruto.doubleValue() == 0) || (Arrays.asList("Can-T", "Can-S").contains(c420.getCodTotPar()))) {
					ite.remove();
				}
			}
		}
		
		c405 = new QueMRegC405Bean();
		c405.setReg("C405");
		c405.setDtDoc(StringUtils.formatTimestamp(rs_queRegC400.getTimestamp("DHMOV"), "ddMMyyyy"));
		c405.setCro(rs_queRegC400.getLong("CONTREINICIO"));
		c405.setCrz(rs_queRegC400.getLong("CONTZ"));
		c405.setNumCooFin(rs_queRegC400.getLong("COOREDZ"));
		c405.setGtFin(rs_queRegC400.getBigDecimal("TOTFIM"));
		c405.setVlBrt(BigDecimal.valueOf(curValorBruto.doubleValue()));

		queMRegC405.add(c405);
		
		// The order C405, C410, then C420 with its C425 children sets the order in which the
		// records are written.
		qtdRegC405 += geraRegistroComum(parametro, "C405", queMRegC405);
		qtdRegC410 += geraRegistroComum(parametro, "C410", queMRegC410);

		qtdRegC420 += geraRegistroC420(parametro);

		// Profile B gets C490 built from item data. Other profiles get C460 instead.
		if ("B".equals(rs_queReg0000.getString("PERFILEFD"))) {
			gravaRegistroC490B(parametro, rs_queRegC400);
		} else {
			gravaRegistroC460(parametro, rs_queRegC400);
		}

		// Ajusta o ICMS de cada grupo CFOP/alíquota ao valor informado no ECF, lançando a diferença no último registro do grupo
		for (String key : cliMRegC490List.keySet()) {
			List<CliMRegC490Bean> c490list = cliMRegC490List.get(key);
			int qtdReg = c490list.size();

			// When a CFOP/rate group spans several lines, every line but the last with positive
			// ICMS and positive ECF ICMS moves its ICMS into vlrIcms and has its ECF value zeroed,
			// so only the last line of the group is adjusted.
			if (qtdReg > 1) {
				Collections.sort(c490list, new C490VlIcmsSort());
				vlrIcms = BigDecimal.ZERO;
				for (int i = 0; i < qtdReg; i++) {
					CliMRegC490Bean c490 = c490list.get(i);
					if ((i + 1) == qtdReg) {
						// The last line's accumulated ICMS becomes its own ICMS plus the sum
						// carried from earlier lines. With earlier ICMS 4.00 and last ICMS 5.00,
						// the accumulated value is 9.00.
						c490.setVlrIcmsAcu(c490.getVlrIcmsAcu().add((c490.getVlIcms()).add(vlrIcms)));
					} else if ((c490.getVlIcms().compareTo(BigDecimal.ZERO) > 0) && (c490.getVlrIcmsIec().compareTo(BigDecimal.ZERO) > 0)) {
						if (c490.getVlrIcmsAcu().compareTo(BigDecimal.ZERO) > 0) {
							vlrIcms = vlrIcms.add(c490.getVlrIcmsAcu());
						} else {
							vlrIcms = vlrIcms.add(c490.getVlIcms());
						}
						c490.setVlrIcmsIec(BigDecimal.ZERO);
					}
				}
			}

			// Each group list has at least one line, since a list is created only when a line is
			// added to it. With one line, the accumulated value stays zero and the difference is
			// taken against the line's own ICMS.
			CliMRegC490Bean c490 = c490list.get(qtdReg - 1);
			if ((c490.getVlIcms().compareTo(BigDecimal.ZERO) > 0) && (c490.getVlrIcmsIec().compareTo(BigDecimal.ZERO) > 0)) {
				if (c490.getVlrIcmsAcu().compareTo(BigDecimal.ZERO) > 0) {
					// With an ECF ICMS of 9.05 and an accumulated 9.00, the difference is 0.05 and
					// the last line's ICMS becomes 5.05.
					diferenca = (c490.getVlrIcmsIec()).subtract(c490.getVlrIcmsAcu());
				} else {
					diferenca = (c490.getVlrIcmsIec()).subtract(c490.getVlIcms());
				}
				if (diferenca.compareTo(BigDecimal.ZERO) != 0) {
					c490.setVlIcms(c490.getVlIcms().add(diferenca));
				}
			}
		}

		// C490 lines are written in the bean's natural order, not the order in which they were
		// accumulated.
		qtdRegC490 += geraRegistroComum(parametro, "C490", cliMRegC490.values(), new Comparator<CliMRegC490Bean>() {
			public int compare(CliMRegC490Bean o1, CliMRegC490Bean o2) {
				return o1.compareTo(o2);
			}
		});
	}
	
	private void gravaRegistroC410(ResultSetDecorator rs_queRegC400, LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("C410", rs_queRegC400.getString("ENTSAI")))
			return;

		// cur410VL_PIS and cur410VL_COFINS must be set before this call. No C410 is built unless
		// one of them is positive.
		if (cur410VL_PIS.compareTo(BigDecimal.ZERO) > 0 || cur410VL_COFINS.compareTo(BigDecimal.ZERO) > 0) {
			QueMRegC410Bean c410 = new QueMRegC410Bean();
			c410.setReg("C410");
			c410.setVlPis(getVlrPisCofins(parametro, cur410VL_PIS));
			c410.setVlCofins(getVlrPisCofins(parametro, cur410VL_COFINS));

			// With PIS/COFINS output disabled, the values are zeroed and flagged to be written as
			// empty.
			if (!parametro.isGerarValoresPISCOFINSEFD()) {
				c410.setVlPis(BigDecimal.ZERO);
				c410.setVlCofins(BigDecimal.ZERO);
				c410.setVLPISEmptyWithZero(true);
				c410.setVLCOFINSEmptyWithZero(true);
			}
			
			queMRegC410.add(c410);
		}
	}
	
	private void gravaRegistroC420(String totalizador, MutableDouble curValorBruto, ResultSetDecorator rs_queRegC400, LivUEFDBean parametro) throws Exception {
		BigDecimal curVLR_ACUM_TOT = BigDecimal.ZERO;
		boolean booGravarC425 = false;
		int IndTrib = 0;

		// C425 is built only when C425 is marked and C495 is not, and only for totalizers with T
		// at the first or third position or for F1, I1 and N1.
		booGravarC425 = registroMarcado("C425", rs_queRegC400.getString("ENTSAI")) && !registroMarcado("C495", rs_queRegC400.getString("ENTSAI")) 
				&& ((totalizador.indexOf("T") == 0) || (totalizador.indexOf("T") == 2) || (Arrays.asList("F1", "I1", "N1").contains(totalizador)));
		curVLR_ACUM_TOT = BigDecimal.ZERO;
		List<QueMRegC425Bean> listRegC425 = new ArrayList<QueMRegC425Bean>();
		
		for (CliRegC460Bean regC460 : cliRegC460) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if ((regC460 != null) && (totalizador.equals(regC460.getCod_tot_par()))) {
				if (("NF".equals(regC460.getTiponota())) && (booGravarC425)) {
					// Items are merged per totalizer and product. The map is cleared after each
					// reduction Z is written, so totals never span two reductions.
					String key = totalizador + ":" + regC460.getCodprod();
					QueMRegC425Bean mRegC425 = queMRegC425.get(key);
					if (mRegC425 == null) {
						mRegC425 = new QueMRegC425Bean();
						mRegC425.setQTDAUXVisible(false);
						mRegC425.setReg("C425");
						mRegC425.setCodItem(getCodigoProduto(regC460.getProdutonfe(), regC460.getCodprod()));
						guardarProduto(regC460.getCodprod(), mRegC425.getCodItem(), "", "", 0);
						mRegC425.setCodProd(regC460.getCodprod());
						mRegC425.setQtd(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO, 3));
						mRegC425.setQtdAux(BigDecimal.ZERO);
						mRegC425.setUnid(regC460.getCodvolpro());
						guardarUnidade(mRegC425.getUnid(), "N");
						mRegC425.setVlItem(BigDecimal.ZERO);
						mRegC425.setVlPis(BigDecimal.ZERO);
						mRegC425.setVlCofins(BigDecimal.ZERO);
						mRegC425.setCodTotPar(totalizador);
						queMRegC425.put(key, mRegC425);
						listRegC425.add(mRegC425);
					}

					mRegC425.setQtdAux(mRegC425.getQtdAux().add(regC460.getQtdneg()));
					mRegC425.setQtd(PersistenceHelper.formatBigDecimal(mRegC425.getQtdAux(), 3));
					mRegC425.setVlItem(mRegC425.getVlItem().add(regC460.getVlrcontabil_calc()));
					mRegC425.setVlPis(mRegC425.getVlPis().add(getVlrPisCofins(parametro, regC460.getVl_pis())));
					mRegC425.setVlCofins(mRegC425.getVlCofins().add(getVlrPisCofins(parametro, regC460.getVl_cofins())));
					mRegC425.setCrz(rs_queRegC400.getInt("CONTZ"));

					if (!parametro.isGerarValoresPISCOFINSEFD()) {
						mRegC425.setVLPISEmptyWithZero(true);
						mRegC425.setVLCOFINSEmptyWithZero(true);
					}
				}
				// The accumulated total includes every item of the totalizer, not only the NF
				// items that fed C425.
				curVLR_ACUM_TOT = curVLR_ACUM_TOT.add(regC460.getVlrcontabil_calc());
			}
		}
		// This is stored even for Can-T and Can-S, which get no C420 line here.
		queMRegC425Locate.put(totalizador, listRegC425);
		if ((!("Can-T".equals(totalizador))) && (!("Can-S".equals(totalizador)))) {
			QueMRegC420Bean c420 = new QueMRegC420Bean();
			c420.setReg("C420");
			c420.setCodTotPar(totalizador);
			c420.setVlrAcumTot(curVLR_ACUM_TOT);
			// These totalizers are kept as C420 lines but do not count toward the gross sale
			// value.
			if (!Arrays.asList("OPNF", "DO", "AO", "Can-O", "IOF", "AT", "AS").contains(c420.getCodTotPar())) {
				curValorBruto.setValue(curValorBruto.doubleValue() + c420.getVlrAcumTot().doubleValue());
			}

			// Integer.valueOf throws if the extracted characters are not digits. An index of zero
			// leaves the number and description unset.
			if ((totalizador.indexOf("T") == 2) || (totalizador.indexOf("S") == 2)) {
				IndTrib = 0;
				IndTrib = Integer.valueOf(StringUtils.copy(totalizador, 1, 2));
				if (IndTrib != 0) {
					c420.setNrTot(String.valueOf(IndTrib));
					c420.setDescrNrTot(String.format("Alíquota %s,%s", StringUtils.copy(totalizador, 4, 2), StringUtils.copy(totalizador, 6, 2)));
				}
			}
			c420.setCrz(rs_queRegC400.getLong("CONTZ"));
			queMRegC420.add(c420);
		}
	}

	private void gravaRegistroC420_OUTROS(MutableDouble curValorBruto, MutableDouble curValorCancelado, ResultSetDecorator rs_queRegC400) throws Exception {
		queRegC420.setNamedParameter("NUECF", rs_queRegC400.getBigDecimal("NUECF"));
		ResultSetDecorator rs_queRegC420 = new ResultSetDecorator(queRegC420.executeQuery(), "queRegC420");
		try {
			while (rs_queRegC420.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegC420Bean c420 = new QueMRegC420Bean();
				c420.setReg("C420");
				c420.setCodTotPar(rs_queRegC420.getString("TRIBUTACAO"));
				c420.setVlrAcumTot(rs_queRegC420.getBigDecimal("VLRACUM"));

				// Cancellation totals are not in the exclusion list below, so they also add to the
				// gross value.
				if (Arrays.asList("Can-T", "Can-S").contains(c420.getCodTotPar())) {
					curValorCancelado.setValue(curValorCancelado.doubleValue() + c420.getVlrAcumTot().doubleValue());
				}
		
				if (!Arrays.asList("OPNF", "DO", "AO", "Can-O", "IOF", "AT", "AS").contains(c420.getCodTotPar())) {
					curValorBruto.setValue(curValorBruto.doubleValue() + c420.getVlrAcumTot().doubleValue());
				}
				c420.setNrTot("");
				c420.setDescrNrTot("");
				c420.setCrz(rs_queRegC400.getLong("CONTZ"));
				queMRegC420.add(c420);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegC420);
		}
	}
	
	/**
	 * Each C420 line is written followed by its sorted C425 children. Only C420 lines count toward
	 * the returned total, while C425 lines are counted directly.
	 */
	private int geraRegistroC420(LivUEFDBean parametro) throws Exception {
		int result = 0;
		
		for (QueMRegC420Bean c420: queMRegC420) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, c420, c420.getReg());
			result++;
			
			List<QueMRegC425Bean> listRegC425 = queMRegC425Locate.get(c420.getCodTotPar());
			if (listRegC425 == null) {
				continue;
			}
			
			Collections.sort(listRegC425); 
			for (QueMRegC425Bean mRegC425: listRegC425) {
				BackgroundProcess.getInstance().isCanceledProcess();
				qtdRegC425++;
				insereLinhaTXT(parametro, mRegC425, mRegC425.getReg());
			}
		}
		// Clearing here keeps C420/C425 data from one reduction Z out of the next.
		queMRegC420.clear();
		queMRegC425.clear();
		queMRegC425Locate.clear();
		return result;
    }
	
	private void gravaRegistroC490B(LivUEFDBean parametro, ResultSetDecorator rs_queRegC400) throws Exception {
		if (!registroMarcado("C490", rs_queRegC400.getString("ENTSAI")))
			return;

		for (CliRegC460Bean cliRegC460Map : cliRegC460) {
			BackgroundProcess.getInstance().isCanceledProcess();
			
			// Items with usage S and items that are not NF never produce C490.
			if (("S".equals(cliRegC460Map.getUsoprod()) || (!("NF".equals(cliRegC460Map.getTiponota()))))) {
				continue;
			}

			int intCodCFO;
			if (parametro.isUseJBSoft()) {
				intCodCFO = (cliRegC460Map.getCodcfo()).multiply(BigDecimalUtil.CEM_VALUE).add(cliRegC460Map.getCodJbsSoft()).intValue();
			} else {
				intCodCFO = cliRegC460Map.getCodcfo().intValue();
			}
			// The CST is the product origin followed by the ECF tax code, left-padded with zeros
			// to two digits.
			String strCST_ICMS = dmTsi.getOrigemProduto(cliRegC460Map.getOrigprod(), StringUtils.formatTimestamp(rs_queRegC400.getTimestamp("DTDOC"), "ddMMyyyy")) 
					      + StringUtils.padl(StringUtils.trim(String.valueOf(getCodTributacaoECF(cliRegC460Map.getCodtrib()))), 2, '0');

			gravaRegistroC490(strCST_ICMS, intCodCFO, cliRegC460Map, rs_queRegC400);
		}
	}
	
	NativeSql queTGFIEC_C490;
	
	private void gravaRegistroC490(String strCST_ICMS, int intCodCFO, CliRegC460Bean c460, ResultSetDecorator rs_queRegC400) throws Exception {
		CliMRegC490Bean c490 = null;
		if (!("S".equals(c460.getUsoprod())) && ("NF".equals(c460.getTiponota()))) {
			BigDecimal dobAliq = c460.getAliqicmsred();
			
			BigDecimal dobBaseIcms;
			// For these tax codes, the operation value is kept but the ICMS base is zero.
			if (Arrays.asList(3, 4, 6, 30, 40, 41, 50, 60).contains(c460.getCodtrib().intValue())) {
				dobBaseIcms = BigDecimal.ZERO;
			} else {
				dobBaseIcms = c460.getVlrcontabil_calc();
			}

			// The full key separates C490 lines by CST, CFOP and rate. keyList groups lines by
			// CFOP and rate only, for the ICMS adjustment.
			CliMRegC490Bean key = CliMRegC490Bean.buildKey(strCST_ICMS, intCodCFO, dobAliq.toString());
			String keyList = String.valueOf(intCodCFO) + dobAliq.toString();

			c490 = cliMRegC490.get(key);
			if (c490 != null) {
				c490.setVlOpr(c490.getVlOpr().add(c460.getVlrcontabil_calc()));
				c490.setVlBcIcms(c490.getVlBcIcms().add(dobBaseIcms));
			} else {
				c490 = new CliMRegC490Bean();
				c490.setReg("C490");
				c490.setCstIcms(strCST_ICMS);
				c490.setCfop(intCodCFO);
				c490.setAliqIcms(dobAliq.toString().replace(".", ","));
				c490.setAliqIcmsAux(dobAliq);
				c490.setVlOpr(c460.getVlrcontabil_calc());
				c490.setVlBcIcms(dobBaseIcms);
				c490.setCodObs("");
				c490.setVlIcms(BigDecimal.ZERO);
				c490.setVlrIcmsIec(BigDecimal.ZERO);
				c490.setVlrIcmsAcu(BigDecimal.ZERO);
				
				// The ECF ICMS is read once per new line and only for taxed totalizers. All other
				// lines keep zero and are left out of the adjustment.
				if (Arrays.asList(0, 2).contains(c460.getCod_tot_par().indexOf("T"))) {
					queTGFIEC_C490.cleanParameters();
					queTGFIEC_C490.setNamedParameter("NUECF", rs_queRegC400.getBigDecimal("NUECF"));
					queTGFIEC_C490.setNamedParameter("TRIBUTACAO", c460.getCod_tot_par());
					queTGFIEC_C490.setNamedParameter("CFO", intCodCFO);
					ResultSet rs_queTGFIEC_C490 = new ResultSetDecorator(queTGFIEC_C490.executeQuery(), "queTGFIEC_C490");
					try {
						if (rs_queTGFIEC_C490.next()) {
							c490.setVlrIcmsIec(rs_queTGFIEC_C490.getBigDecimal("VLRICMS"));
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queTGFIEC_C490);
					}
				}

				cliMRegC490.put(key, c490);
				
				List<CliMRegC490Bean> c490list = cliMRegC490List.get(keyList);
				if (c490list == null) {
					c490list = new ArrayList<CliMRegC490Bean>();
					cliMRegC490List.put(keyList, c490list);
				}
				c490list.add(c490);
			}
			// ICMS accumulates for both new and existing lines.
			c490.setVlIcms(c490.getVlIcms().add(c460.getVlricms_calc()));	
		}
	}
	
	private void gravaRegistroC460(LivUEFDBean parametro, ResultSetDecorator rs_queRegC400) throws Exception {
		int nuNotaAnt = 0;
		boolean priVez = true;
		boolean booGerar490 = false;

		// C460 is built only when C460 and C470 are marked and C495 is not.
		if ((registroMarcado("C460", rs_queRegC400.getString("ENTSAI"))) && (registroMarcado("C470", rs_queRegC400.getString("ENTSAI"))) && (!registroMarcado("C495", rs_queRegC400.getString("ENTSAI")))) {
			booGerar490 = registroMarcado("C490", rs_queRegC400.getString("ENTSAI"));
			// Sorting by note and sequence makes each note's items consecutive. A change of note
			// closes the previous group.
			Collections.sort(cliRegC460, new C460NuNotaSequenciaSort());
			// With an empty list, the loop never runs and the trailing check finds no record to
			// close.
			nuNotaAnt = cliRegC460.isEmpty() ? 0 : cliRegC460.get(0).getNunota().intValue();

			QueMRegC460Bean mRegC460 = new QueMRegC460Bean();
			for (CliRegC460Bean regC460 : cliRegC460) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (regC460.getNunota().intValue() == nuNotaAnt) {
					priVez = processaRegistroC460(parametro, mRegC460, regC460, rs_queRegC400, priVez, booGerar490);
				} else {
					finalizarQuebraC460(parametro, mRegC460);
					nuNotaAnt = regC460.getNunota().intValue();
					priVez = true;
					mRegC460 = new QueMRegC460Bean();
					priVez = processaRegistroC460(parametro, mRegC460, regC460, rs_queRegC400, priVez, booGerar490);
				}
			}
			// Se não houve mudança de números de notas na variável nuNotaAnt, então não gerou o registro atual do mRegC460 no pai, com isso será gerado ele aqui.
			if ((StringUtils.isNotEmpty(mRegC460.getReg())) && (!queMRegC460.contains(mRegC460))) {
				finalizarQuebraC460(parametro, mRegC460);	
			}
		}
		return;
	}

}
