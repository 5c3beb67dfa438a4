package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.sql.LoaderLivUEFD;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LivUEFDService {

	private void gravaRegistroC300(LivUEFDBean parametro) throws Exception {
		try {
			String strSerieAnt = null;
			String strSubSerieAnt = null;
			Timestamp datDtDocAnt = null;

			boolean booPrimeiraVez = true;
			QueMRegC300Bean mRegC300 = null;

			queMRegC300.clear();
			queMRegC310.clear();
			queMRegC320.clear();
			lisC320.clear();
			queMRegC321Acumula.clear();
			queMRegC321Filtro.clear();

			if (queMAuxC350.isEmpty()) {
				return;
			}

			// Groups are closed only when series, subseries or date differ from the previous row,
			// so the sort must place rows with equal series, subseries and date next to each
			// other, or one group would be written as several C300 records.
			Collections.sort(queMAuxC350);
			for (QueMAuxC350Bean c350 : queMAuxC350) {
				BackgroundProcess.getInstance().isCanceledProcess();

				if (!registroMarcado("C300", c350.getEntsai())) {
					continue;
				}

				if (booPrimeiraVez) {
					strSerieAnt = c350.getSer();
					strSubSerieAnt = c350.getSubSer();
					datDtDocAnt = c350.getDataDoc();

					mRegC300 = iniciarQuebraC300(c350);

					booPrimeiraVez = false;
				}

				// A change of series, subseries or date closes the current C300 group and opens a new one
				if (!(strSerieAnt.equals(c350.getSer())) || !(strSubSerieAnt.equals(c350.getSubSer())) || datDtDocAnt.compareTo(c350.getDataDoc()) != 0) {
					finalizarQuebraC300(parametro, mRegC300);

					strSerieAnt = c350.getSer();
					strSubSerieAnt = c350.getSubSer();
					datDtDocAnt = c350.getDataDoc();

					mRegC300 = iniciarQuebraC300(c350);
				}

				// The range is widened before the cancelled check, so cancelled documents still
				// count toward the initial and final document numbers even though they add no
				// values.
				if (mRegC300.getNumDocIni() == 0 || c350.getNumDoc() < mRegC300.getNumDocIni()) {
					mRegC300.setNumDocIni(c350.getNumDoc());
				}
				if (c350.getNumDoc() > mRegC300.getNumDocFin()) {
					mRegC300.setNumDocFin(c350.getNumDoc());
				}

				// A cancelled document adds nothing to the totals and produces no C320, only a
				// C310 carrying its number.
				if (c350.isCancelado()) {
					gravaRegistroC310(c350.getNumDoc());
					continue;
				}

				mRegC300.setVlDoc(mRegC300.getVlDoc().add(c350.getVlDoc()));
				mRegC300.setVlPis(mRegC300.getVlPis().add(getVlrPisCofins(parametro, c350.getVlPis())));
				mRegC300.setVlCofins(mRegC300.getVlCofins().add(getVlrPisCofins(parametro, c350.getVlCofins())));

				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					mRegC300.setVLPISEmptyWithZero(true);
					mRegC300.setVLCOFINSEmptyWithZero(true);
				}

				gravaRegistroC320(String.valueOf(c350.getNuNota()), parametro);
			}

			// The last group never meets a change of key inside the loop, so it is flushed here.
			finalizarQuebraC300(parametro, mRegC300);
		} catch (Exception ex) {
			throw ex;
		}
	}

	private QueMRegC300Bean iniciarQuebraC300(QueMAuxC350Bean c350) {
		QueMRegC300Bean c300 = new QueMRegC300Bean();
		c300.setReg("C300");
		c300.setCodMod("02");
		c300.setSer(c350.getSer().trim());
		c300.setSub(c350.getSubSer());
		c300.setNumDocIni(c350.getNumDoc());
		c300.setNumDocFin(c350.getNumDoc());
		c300.setDtDoc(c350.getDtDoc());
		c300.setDataDoc(c350.getDataDoc());
		c300.setVlDoc(BigDecimal.ZERO);
		c300.setVlPis(BigDecimal.ZERO);
		c300.setVlCofins(BigDecimal.ZERO);
		c300.setCodCta(c350.getCodCta());

		return c300;
	}

	private void finalizarQuebraC300(LivUEFDBean parametro, QueMRegC300Bean mRegC300) throws Exception {
		// The C300 list holds a single record, so the C310, C320 and C321 buffers written in
		// geraRegistroC300 belong to this group. They are cleared only after writing, so the next
		// group starts empty.
		queMRegC300.add(mRegC300);

		qtdRegC300 += geraRegistroC300(parametro);

		queMRegC300.clear();
		queMRegC310.clear();
		queMRegC320.clear();
		lisC320.clear();
		queMRegC321Acumula.clear();
		queMRegC321Filtro.clear();
	}

	private void gravaRegistroC310(long numDoc) throws Exception {
		if (!registroMarcado("C310", "")) {
			return;
		}

		QueMRegC310Bean c310 = new QueMRegC310Bean();
		c310.setReg("C310");
		c310.setNumDocCanc(numDoc);

		queMRegC310.add(c310);
	}

	private int geraRegistroC300(LivUEFDBean parametro) throws Exception {
		int result = 0;
		for (QueMRegC300Bean c300 : queMRegC300) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTXT(parametro, c300, c300.getReg());
			result++;

			// Children are written right after their parent line, keeping each C310 and C320 under
			// the C300 they came from.
			qtdRegC310 += geraRegistroComum(parametro, "C310", queMRegC310);

			qtdRegC320 += geraRegistroC320(parametro);
		}
		return result;
	}

	private int geraRegistroC320(LivUEFDBean parametro) throws Exception {
		int result = 0;
		String key = "";

		// Records are written in the order set by the bean's comparison, not in the order the
		// items were read.
		Collections.sort(lisC320);
		for (QueMRegC320Bean c320 : lisC320) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTXT(parametro, c320, c320.getReg());
			result++;

			// This key must be built exactly as in gravaRegistroC320, where the C321 lists are
			// filed under it; any difference leaves a C320 without its C321 lines.
			key = c320.getCstIcms() + "-" + c320.getCfop() + "-" + c320.getAliqIcms();

			if (queMRegC321Filtro.containsKey(key)) {
				List<QueMRegC321Bean> lisC321 = queMRegC321Filtro.get(key);
				qtdRegC321 += geraRegistroComum(parametro, "C321", lisC321);
			}
		}

		return result;
	}

	private void gravaRegistroC320(String nuNota, LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("C320", "")) {
			return;
		}
		
		String key = "";
		String keyAcumula = "";
		if (queMAuxC370.containsKey(nuNota)) {
			List<QueMAuxC370Bean> lisC370 = queMAuxC370.get(nuNota);
			for (QueMAuxC370Bean c370 : lisC370) {
				// Acumular registros C370 em C320
				key = c370.getCstIcms() + "-" + c370.getCfop() + "-" + c370.getAliqIcms();

				if (queMRegC320.containsKey(key)) {
					QueMRegC320Bean c320 = queMRegC320.get(key);
					c320.setVlOpr(BigDecimalUtil.getValueOrZero(c320.getVlOpr()).add(BigDecimalUtil.getValueOrZero(c370.getVlrCtb())));
					c320.setVlBcIcms(BigDecimalUtil.getValueOrZero(c320.getVlBcIcms()).add(BigDecimalUtil.getValueOrZero(c370.getVlBcIcms())));
					c320.setVlIcms(BigDecimalUtil.getValueOrZero(c320.getVlIcms()).add(BigDecimalUtil.getValueOrZero(c370.getVlIcms())));
					c320.setVlRedBc(BigDecimalUtil.getValueOrZero(c320.getVlRedBc()).add(BigDecimalUtil.getValueOrZero(c370.getVlRedBc())));
				} else {
					QueMRegC320Bean c320 = new QueMRegC320Bean();
					c320.setReg("C320");
					c320.setCstIcms(c370.getCstIcms());
					c320.setCfop(c370.getCfop());
					c320.setAliqIcms(c370.getAliqIcms());
					// The first item sets values as they are, possibly null. Later merges treat
					// null as zero through getValueOrZero.
					c320.setVlOpr(c370.getVlrCtb());
					c320.setVlBcIcms(c370.getVlBcIcms());
					c320.setVlIcms(c370.getVlIcms());
					c320.setVlRedBc(c370.getVlRedBc());
					c320.setCodObs(c370.getCodObs());

					queMRegC320.put(key, c320);
					// The same bean goes into the map, for lookup by key, and into the list, for
					// sorting and writing. Totals added through the map therefore show up in the
					// written line.
					lisC320.add(c320);
				}

				// Acumular registros C370 em C321
				if (registroMarcado("C321", "")) {
					// The product code is added to the C320 key, so one C321 is kept per product
					// within each C320 group.
					keyAcumula = c370.getCstIcms() + "-" + c370.getCfop() + "-" + c370.getAliqIcms() + "-" + c370.getCodprod();

					if (queMRegC321Acumula.containsKey(keyAcumula)) {
						QueMRegC321Bean c321 = queMRegC321Acumula.get(keyAcumula);
						c321.setVlItem(BigDecimalUtil.getValueOrZero(c321.getVlItem()).add(BigDecimalUtil.getValueOrZero(c370.getVlrCtb())));
						c321.setVlDesc(BigDecimalUtil.getValueOrZero(c321.getVlDesc()).add(BigDecimalUtil.getValueOrZero(c370.getVlDesc())));
						c321.setVlBcIcms(BigDecimalUtil.getValueOrZero(c321.getVlBcIcms()).add(BigDecimalUtil.getValueOrZero(c370.getVlBcIcms())));
						c321.setVlIcms(BigDecimalUtil.getValueOrZero(c321.getVlIcms()).add(BigDecimalUtil.getValueOrZero(c370.getVlIcms())));
						c321.setVlPis(BigDecimalUtil.getValueOrZero(c321.getVlPis()).add(getVlrPisCofins(parametro, BigDecimalUtil.getValueOrZero(c370.getVlPis()))));
						c321.setVlCofins(BigDecimalUtil.getValueOrZero(c321.getVlCofins()).add(getVlrPisCofins(parametro, BigDecimalUtil.getValueOrZero(c370.getVlCofins()))));
						
						if (!parametro.isGerarValoresPISCOFINSEFD()) {
							c321.setVLPISEmptyWithZero(true);
							c321.setVLCOFINSEmptyWithZero(true);
						}

						continue;
					} else {
						QueMRegC321Bean c321 = new QueMRegC321Bean();
						c321.setReg("C321");
						c321.setCstIcms(c370.getCstIcms());
						c321.setCfop(c370.getCfop());
						c321.setAliqIcms(c370.getAliqIcms());
						c321.setCodItem(getCodigoProduto(c370.getProdutonfe(), c370.getCodprod()));
						guardarProduto(c370.getCodprod(), c321.getCodItem(), "", "", 0);
						c321.setQtd(PersistenceHelper.formatBigDecimal(c370.getQtd(),3));
						c321.setUnid(c370.getUnid());
						guardarUnidade(c321.getUnid(), "N");
						c321.setVlItem(c370.getVlrCtb());
						c321.setVlDesc(c370.getVlDesc());
						c321.setVlBcIcms(c370.getVlBcIcms());
						c321.setVlIcms(c370.getVlIcms());
						c321.setVlPis(getVlrPisCofins(parametro, c370.getVlPis()));
						c321.setVlCofins(getVlrPisCofins(parametro, c370.getVlCofins()));
						c321.setCodProd(c370.getCodprod());
						if (!parametro.isGerarValoresPISCOFINSEFD()) {
							c321.setVLPISEmptyWithZero(true);
							c321.setVLCOFINSEmptyWithZero(true);
						}

						queMRegC321Acumula.put(keyAcumula, c321);

						// New C321 beans are filed under the C320 key. Later merges change the
						// bean already in that list, so the list never gets a duplicate.
						if (queMRegC321Filtro.containsKey(key)) {
							List<QueMRegC321Bean> lisC321 = queMRegC321Filtro.get(key);
							lisC321.add(c321);
						} else {
							List<QueMRegC321Bean> lisC321 = new ArrayList<QueMRegC321Bean>();
							lisC321.add(c321);
							queMRegC321Filtro.put(key, lisC321);
						}
					}
				}
			}
		}
	}

	private void gravaRegistroC350(LivUEFDBean parametro) throws Exception {
     	queMRegC350.clear();
		queMRegC370.clear();
		queMRegC390.clear();

		if (queMAuxC350.isEmpty()) {
			return;
		}

		for (QueMAuxC350Bean c350 : queMAuxC350) {
			BackgroundProcess.getInstance().isCanceledProcess();

			// Cancelled documents get no C350, and they also get no C370 or C390 lines.
			if (registroMarcado("C350", c350.getEntsai()) && !c350.isCancelado()) {
				QueMRegC350Bean mRegC350 = new QueMRegC350Bean();
				mRegC350.setReg("C350");
				mRegC350.setSer(c350.getSer().trim());
				mRegC350.setSubSer(c350.getSubSer());
				mRegC350.setNumDoc(c350.getNumDoc());
				mRegC350.setDtDoc(c350.getDtDoc());
				mRegC350.setCnpjCpf(c350.getCnpjCpf());
				mRegC350.setVlMerc(c350.getVlMerc());
				mRegC350.setVlDoc(c350.getVlDoc());
				mRegC350.setVlDesc(c350.getVlDesc());
				mRegC350.setVlPis(getVlrPisCofins(parametro, c350.getVlPis()));
				mRegC350.setVlCofins(getVlrPisCofins(parametro, c350.getVlCofins()));
				mRegC350.setCodCta(c350.getCodCta());

				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					mRegC350.setVLPISEmptyWithZero(true);
					mRegC350.setVLCOFINSEmptyWithZero(true);
				}

				queMRegC350.add(mRegC350);
				
				// Each document is written with its children as soon as it is built. The buffers
				// are then cleared, so no C370 or C390 carries over to the next document.
				gravaRegistroC370(c350.getNuNota());

				qtdRegC350 += geraRegistroC350(parametro);

				queMRegC350.clear();
				queMRegC370.clear();
				queMRegC390.clear();
			}
		}
	}


	private void gravaRegistroC370(Long nuNota) throws Exception {
		if (!registroMarcado("C370", "") && !registroMarcado("C390", "")) {
			return;
		}

		List<QueMAuxC370Bean> lisC370 = queMAuxC370.get(nuNota.toString());
		for (QueMAuxC370Bean c370 : lisC370) {
			// Gerar registro C370
			if (registroMarcado("C370", "")) {
				QueMRegC370Bean mRegC370 = new QueMRegC370Bean();
				mRegC370.setReg("C370");
				mRegC370.setNumItem(c370.getNumItem());
				mRegC370.setCodItem(getCodigoProduto(c370.getProdutonfe(), c370.getCodprod()));
				guardarProduto(c370.getCodprod(), mRegC370.getCodItem(), "", "", 0);
				mRegC370.setQtd(PersistenceHelper.formatBigDecimal(c370.getQtd(),3));
				mRegC370.setUnid(c370.getUnid());
				guardarUnidade(mRegC370.getUnid(), "N");
				mRegC370.setVlItem(c370.getVlItem());
				mRegC370.setVlDesc(c370.getVlDesc());

				queMRegC370.add(mRegC370);
			}
			
			// Gerar registro C390 
			if (registroMarcado("C390", "")) {
				// The CFOP goes through Long.valueOf here, unlike in the C320 and C321 keys.
				String key = String.format("%s-%s-%s", c370.getCstIcms(), Long.valueOf(c370.getCfop()), c370.getAliqIcms());
	
				if (queMRegC390.containsKey(key)) {
					QueMRegC390Bean mRegC390 = queMRegC390.get(key);
					mRegC390.setVlOpr(mRegC390.getVlOpr().add(c370.getVlrCtb()));
					mRegC390.setVlBcIcms(mRegC390.getVlBcIcms().add(c370.getVlBcIcms()));
					mRegC390.setVlIcms(mRegC390.getVlIcms().add(c370.getVlIcms()));
					mRegC390.setVlRedBc(mRegC390.getVlRedBc().add(c370.getVlRedBc()));
				} else {
					QueMRegC390Bean mRegC390 = new QueMRegC390Bean();
					mRegC390.setReg("C390");
					mRegC390.setCstIcms(c370.getCstIcms());
					mRegC390.setCfop(c370.getCfop());
					mRegC390.setAliqIcms(c370.getAliqIcms());
					mRegC390.setVlOpr(c370.getVlrCtb());
					mRegC390.setVlBcIcms(c370.getVlBcIcms());
					mRegC390.setVlIcms(c370.getVlIcms());
					mRegC390.setVlRedBc(c370.getVlRedBc());
					mRegC390.setCodObs(c370.getCodObs());
	
					queMRegC390.put(key, mRegC390);
				}
			}
		}
	}
	
	

	private int geraRegistroC350(LivUEFDBean parametro) throws Exception {
	    int result = 0;
		for (QueMRegC350Bean c350 : queMRegC350) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, c350, c350.getReg());
			result++;
			qtdRegC370 += geraRegistroComum(parametro, "C370", queMRegC370);
			qtdRegC390 += geraRegistroComum(parametro, "C390", queMRegC390);
		}
		return result;
	}

	private void gravaRegistroC400(LivUEFDBean parametro, ResultSetDecorator rs_queRegC400) throws Exception {
		List<String> lisTotalizadores = null;

		NativeSql queCodParcTEF = PersistenceHelper.createNativeSQL(jdbc, LoaderLivUEFD.class, "queCodParcTEF.sql");

		ResultSet rsCodParcTEF = null;
		try {
			rsCodParcTEF = new ResultSetDecorator(queCodParcTEF.executeQuery(), "queCodParcTEF");
			// Any row returned by this query stops the whole generation. The exception message
			// lists every CODTIPTIT found, separated by commas, for example "1, 5, 9".
			if (rsCodParcTEF.next()) {
				String strAux = rsCodParcTEF.getString("CODTIPTIT");
				while (rsCodParcTEF.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					strAux += ", " + rsCodParcTEF.getString("CODTIPTIT");
				}
				throw new Exception("Conforme determinação da SRF, as transações realizadas com cartão de crédito/débito devem constar as informações da administradora do cartão. " +
"\nPara os tipos de títulos abaixo, preencha o campo 'Parc.Administradora' para cartão de crédito/débito. " +
"\n\n" + strAux);
			}
		} finally {
			// Closed in finally, so the result set is released even when the exception above is
			// thrown.
			JdbcUtils.closeResultSet(rsCodParcTEF);
		}

		queMRegC400.clear();
		queMRegC405.clear();
		queMRegC410.clear();
		queMRegC420.clear();
		queMRegC425.clear();
		queMRegC425Locate.clear();
		queMRegC460.clear();
		queMRegC470.clear();
		cliMRegC490.clear();
		cliMRegC490List.clear();

		int CodMaqAnt = 0;
		boolean priVez = true;

		lisTotalizadores = new ArrayList<String>();

		// Rewinds the cursor so that every row is read from the start.
		rs_queRegC400.beforeFirst();
		try {
			while (rs_queRegC400.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (registroMarcado("C400", rs_queRegC400.getString("ENTSAI"))) {
					lisTotalizadores.clear();

					// The C460 data is opened before the C400 is built because the cashier number
					// is taken from its first entry, falling back to 0 when the list is empty.
					abreRegC460(parametro, lisTotalizadores, rs_queRegC400);

					// A new C400 is written only when CODMAQ differs from the previous marked row.
					// The rows must arrive grouped by machine, or the same machine gets a C400
					// more than once.
					if (priVez || rs_queRegC400.getInt("CODMAQ") != CodMaqAnt) {
						priVez = false;
						CodMaqAnt = rs_queRegC400.getInt("CODMAQ");
	
						QueMRegC400Bean c400 = new QueMRegC400Bean();
						c400.setReg("C400");
						c400.setCodMod(rs_queRegC400.getString("MODDOC").trim());
						c400.setEcfMod(rs_queRegC400.getString("MODELO"));
						c400.setEcfFab(rs_queRegC400.getString("NROSERIE").trim());
						c400.setEcfCx((cliRegC460 != null && cliRegC460.size() > 0) ? cliRegC460.get(0).getNrocaixa() : 0L);
	
						queMRegC400.add(c400);
	
						qtdRegC400 += geraRegistroC400(parametro);
					}
	
					// A C405 is produced for every marked row, including rows that do not open a
					// new C400.
					gravaRegistroC405(parametro, lisTotalizadores, rs_queRegC400);
		
					// All per-row buffers are cleared so that nothing from this row leaks into the
					// next one.
					queMRegC400.clear();
					queMRegC405.clear();
					queMRegC410.clear();
					queMRegC420.clear();
					queMRegC425.clear();
					queMRegC425Locate.clear();
					cliRegC460.clear();
					queMRegC460.clear();
					queMRegC470.clear();
					cliMRegC490.clear();
					cliMRegC490List.clear();
				}
			}
		} finally {
			lisTotalizadores.clear();
		}

		JdbcUtils.closeResultSet(rs_TGFTIE);
	}

	ResultSetDecorator rs_TGFTIE = null;
	private int qtdRegC300 = 0;
	private int qtdRegC310 = 0;
	private int qtdRegC320 = 0;
	private int qtdRegC321 = 0;
	private int qtdRegC350 = 0;
	private int qtdRegC370 = 0;
	private int qtdRegC390 = 0;
	private int qtdRegC400 = 0;
	JdbcWrapper jdbc;

	private List<CliRegC460Bean> cliRegC460 = new ArrayList<CliRegC460Bean>();
	private List<QueMRegC300Bean> queMRegC300 = new ArrayList<QueMRegC300Bean>();
	private List<QueMRegC310Bean> queMRegC310 = new ArrayList<QueMRegC310Bean>();
	private Map<String, QueMRegC320Bean> queMRegC320 = new HashMap<String, QueMRegC320Bean>();
	private List<QueMRegC320Bean> lisC320 = new ArrayList<QueMRegC320Bean>();
	private Map<String, QueMRegC321Bean> queMRegC321Acumula = new HashMap<String, QueMRegC321Bean>();
	private Map<String, List<QueMRegC321Bean>> queMRegC321Filtro = new TreeMap<String, List<QueMRegC321Bean>>();
	private List<QueMRegC350Bean> queMRegC350 = new ArrayList<QueMRegC350Bean>();
	private List<QueMAuxC350Bean> queMAuxC350 = new ArrayList<QueMAuxC350Bean>();
	private Map<String, List<QueMAuxC370Bean>> queMAuxC370 = new TreeMap<String, List<QueMAuxC370Bean>>();
	private List<QueMRegC370Bean> queMRegC370 = new ArrayList<QueMRegC370Bean>();
	private Map<String, QueMRegC390Bean> queMRegC390 = new HashMap<String, QueMRegC390Bean>();
	private List<QueMRegC400Bean> queMRegC400 = new ArrayList<QueMRegC400Bean>();
	private List<QueMRegC405Bean> queMRegC405 = new ArrayList<QueMRegC405Bean>();
	private List<QueMRegC410Bean> queMRegC410 = new ArrayList<QueMRegC410Bean>();
	private List<QueMRegC420Bean> queMRegC420 = new ArrayList<QueMRegC420Bean>();
	private Map<String, QueMRegC425Bean> queMRegC425 = new HashMap<String, QueMRegC425Bean>();
	private Map<String, List<QueMRegC425Bean>> queMRegC425Locate = new HashMap<String, List<QueMRegC425Bean>>();
	private List<QueMRegC460Bean> queMRegC460 = new ArrayList<QueMRegC460Bean>();
	private List<QueMRegC470Bean> queMRegC470 = new ArrayList<QueMRegC470Bean>();
	private Map<CliMRegC490Bean, CliMRegC490Bean> cliMRegC490 = null;
	private Map<String, List<CliMRegC490Bean>> cliMRegC490List = null;
}
