package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class LivUEFDService {
	
	
	/* registros D */
	private List<QueMRegD100Bean> queMRegD100 = new ArrayList<>();
	private List<QueMRegD101Bean> queMRegD101 = new ArrayList<>();
	private List<QueMRegD110Bean> queMRegD110 = new ArrayList<>();
	private List<QueMRegD120Bean> queMRegD120 = new ArrayList<>();
	private List<QueMRegD130Bean> queMRegD130 = new ArrayList<>();
	private List<QueMRegD140Bean> queMRegD140 = new ArrayList<>();
	private List<QueMRegD150Bean> queMRegD150 = new ArrayList<>();
	private List<QueMRegD160Bean> queMRegD160 = new ArrayList<>();
	private List<QueMRegD161Bean> queMRegD161 = new ArrayList<>();
	private List<QueMRegD170Bean> queMRegD170 = new ArrayList<>();
	private List<QueMRegD180Bean> queMRegD180 = new ArrayList<>();
	private Map<String, QueMRegD190Bean> queMRegD190 = new HashMap<>();

	private List<QueMRegC195Bean> queMRegC195 = new ArrayList<>();
	private Map<Integer, List<QueMRegC197Bean>> queMRegC197 = new HashMap<>();

	/* Dominios */
	private BasDTSIService dmTsi = null;

	/* Variaveis do registro D100 */
	private boolean booRefCTE;
	private boolean fbooConfirmouDescontoGrandeCarga;
	private int fintChaveC195;

	
	/**
	 * Writes the unused numbers first, then one D100 per note with its child records. Each note is
	 * buffered in the lists, flushed and cleared before the next one.
	 */
	private void gravaRegistroD100(LivUEFDBean parametro, ResultSetDecorator rs_queRegD100) throws Exception {

		Collection<BigDecimal> notasD195 = new ArrayList<>();

		// Clears buffers that may still hold data from an earlier run, so nothing leaks into this
		// file.
		queMRegD100.clear();
		queMRegD101.clear();
		queMRegD110.clear();
		queMRegD120.clear();
		queMRegD130.clear();
		queMRegD140.clear();
		queMRegD150.clear();
		queMRegD160.clear();
		queMRegD161.clear();
		queMRegD170.clear();
		queMRegD180.clear();
		queMRegD190.clear();
		queMRegC195.clear();
		queMRegC197.clear();

		// Processa as inutilizações;
		if (registroMarcado("D100", "S")) {
			queTGFINUD100.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queTGFINUD100.setNamedParameter("DTINI", parametro.getDtInicial());
			queTGFINUD100.setNamedParameter("DTFIM", parametro.getDtFinal());

			XBase.colocarEmpresaDeNumeracaoInutilizada(queTGFINUD100, "INU");

			ResultSet rs_queTGFINUD100 = new ResultSetDecorator(queTGFINUD100.executeQuery(), "queTGFINUD100");

			try {
				while (rs_queTGFINUD100.next()) {
					// Unused numbers go out directly as situation 05 with blank values and are
					// counted here, outside geraRegistroD100.
					QueMRegD100Bean d100 = new QueMRegD100Bean();
					
					d100.setCODMUNORIGVisible(parametro.getVersaoArquivo() >= 11);					
					d100.setCODMUNDESTVisible(parametro.getVersaoArquivo() >= 11);
		    
					d100.setReg("D100");
					d100.setIndOper("1");
					d100.setIndEmit("0");
					d100.setCodMod(dmTsi.getCodModDocGov(rs_queTGFINUD100.getBigDecimal("CODMODDOC")));
					d100.setCodSit("05");
					d100.setSer(rs_queTGFINUD100.getString("SERIENOTA"));
					d100.setNumDoc(rs_queTGFINUD100.getLong("NUMNOTA"));
					d100.setVlDoc("");
					d100.setVlDesc("");
					d100.setVlBcIcms("");
					d100.setVlIcms("");

					insereLinhaTXT(parametro, d100, d100.getReg());

					qtdRegD100++;
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTGFINUD100);
			}
		}

		// The result set is rewound because it may already have been read; it must be scrollable
		// for this to work.
		rs_queRegD100.beforeFirst();
		while (rs_queRegD100.next()) {

			BackgroundProcess.getInstance().isCanceledProcess();
			if (!registroMarcado("D100", rs_queRegD100.getString("ENTSAI")))
				continue;

			// Recomputed for every note so the flag never carries over from the previous one.
			fbooConfirmouDescontoGrandeCarga = estbib.getFUsaDescGrdCar()
					&& dmNumeracao.confirmouDescontoGrandeCarga(rs_queRegD100.getInt("NUNOTA"));

			QueMRegD100Bean d100 = new QueMRegD100Bean();
			d100.setReg("D100");
			d100.setChave(rs_queRegD100.getBigDecimal("NUNOTA"));
			d100.setIndOper(dmTsi.getIndOper(rs_queRegD100.getString("ENTSAI")));
			d100.setIndEmit(dmTsi.getIndEmit(rs_queRegD100.getString("ENTSAI"), rs_queRegD100.getString("BASENUMERACAO"),
					rs_queRegD100.getString("TIPMOV"), rs_queRegD100.getString("ATUALLIVFIS"),
					"T".equals(rs_queRegD100.getString("NFE"))));
			d100.setCodMod(dmTsi.getCodModDocGov(rs_queRegD100.getBigDecimal("CODMODDOC")));
			d100.setCodSit(dmTsi.getCodSit(d100.getCodMod(), rs_queRegD100));
			d100.setSer(StringUtils.getNullAsEmpty(rs_queRegD100.getString("SERIENOTA")).trim());
			d100.setSub("");

			d100.setNumDoc(rs_queRegD100.getLong("NUMNOTA"));
			d100.setChvCte("");

			// The key is filled from version 4 on, or when the company is the issuer. CHAVECTE
			// comes first; for origins other than F, CHAVENFE is used, falling back to
			// CHAVENFENOTA.
			if (parametro.getVersaoArquivo() >= 4 || "0".equals(d100.getIndEmit())) {
				if (StringUtils.isNotEmpty(rs_queRegD100.getString("CHAVECTE"))) {
					d100.setChvCte(rs_queRegD100.getString("CHAVECTE"));
				} else if (!"F".equals(rs_queRegD100.getString("ORIGEM"))) {
					d100.setChvCte(StringUtils.isNotEmpty(rs_queRegD100.getString("CHAVENFE"))
							? rs_queRegD100.getString("CHAVENFE")
							: rs_queRegD100.getString("CHAVENFENOTA"));
				}
			}

			d100.setTpCte("");

			d100.setChvCteRef(rs_queRegD100.getString("CHAVECTEREF"));

			// Situations 02 to 05 are treated as cancelled: every value stays blank, and no D101
			// to D190 child or D195 block is produced for the note.
			boolean booCancelado = Arrays.asList("02", "03", "04", "05").contains(d100.getCodSit());

			d100.setCODMUNORIGVisible(parametro.getVersaoArquivo() >= 11);					
			d100.setCODMUNDESTVisible(parametro.getVersaoArquivo() >= 11);
			
			if (booCancelado) {
				d100.setTpCte("");
				d100.setCodPart("");
				d100.setDtDoc("");
				d100.setDtAP("");
				d100.setCodInf("");
				d100.setIndFrt("");
				d100.setVlDoc("");
				d100.setVlDesc("");
				d100.setVlServ("");
				d100.setVlBcIcms("");
				d100.setVlIcms("");
				d100.setVlNt("");
			} else {

				// CTE
				if ("57".equals(d100.getCodMod())) {
					if (dmTsi.empresaTemCtrc(rs_queRegD100.getBigDecimal("CODEMP"))
							|| StringUtils.getNullAsEmpty(rs_queRegD100.getString("TIPOCTE")).length() <= 0) {
						d100.setTpCte("0");

						if ("S".equals(rs_queRegD100.getString("COMPLEMENTO"))) {
							d100.setTpCte("1");
						} else if (!"".equals(rs_queRegD100.getString("CHAVECTEREF"))) {
							d100.setTpCte("2");
						} else if (booRefCTE && "E".equals(rs_queRegD100.getString("ORIGEM"))) {
							/* Verifica se a nota referencia outro CT-e */
							try {
								final DynamicVO queCabRefCTEVO = (DynamicVO) entityFacade
										.findEntityByPrimaryKeyAsVO("CabecalhoNota", rs_queRegD100.getBigDecimal("NUNOTA"));
								
								// AD_REFCTE is checked for presence first because the entity may
								// not declare it.
								if (queCabRefCTEVO.containsProperty("AD_REFCTE")
										&& StringUtils.isNotEmpty(queCabRefCTEVO.asString("AD_REFCTE"))) {
									d100.setTpCte("2");
								}
							} catch (FinderException ignored) {}
						}
					} else {
						// Verifica se é normal, complementar, de anulação ou substituto;
						switch (rs_queRegD100.getString("TIPOCTE").charAt(0)) {
						case 'N':
							d100.setTpCte("0");
							break;

						case 'C':
							d100.setTpCte("1");
							break;

						case 'A':
							d100.setTpCte("2");
							break;

						case 'S':
							d100.setTpCte("3");
							break;

						}
					}
				}

				d100.setCodCta("");

				d100.setCodPart(dmTsi.getCodPart(rs_queRegD100.getString("ORIGEM"),
						rs_queRegD100.getString("EMPPARC"), d100.getIndOper(), d100.getCodMod(),
						rs_queRegD100.getBigDecimal("CODPARC")));
				
				// The participant code must be numeric, or parseInt throws.
				if (!"".equals(d100.getCodPart()))
					guardarParceiro(new BigDecimal(Integer.parseInt(d100.getCodPart())), "D100");

				d100.setDtDoc(StringUtils.formatTimestamp(rs_queRegD100.getTimestamp("DTDOC"), "ddMMyyyy"));
				d100.setDtAP(StringUtils.formatTimestamp(rs_queRegD100.getTimestamp("DHMOV"), "ddMMyyyy"));

				// The D195 list holds only the current note.
				fintChaveC195 = 0;
				notasD195.clear();
				notasD195.add(rs_queRegD100.getBigDecimal("NUNOTA"));

				if ("F".equals(rs_queRegD100.getString("ORIGEM"))) {
					// Origin F uses VLRCTB for both document and service value with zero discount.
					// Its freight indicator comes from the origin alone.
					d100.setVlDoc(PersistenceHelper
							.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRCTB"))));
					d100.setVlDesc(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
					d100.setIndFrt(getInd_Frt(parametro, rs_queRegD100.getString("ORIGEM"),
							rs_queRegD100.getString("ENTSAI"), BigDecimal.ZERO, 0, 0, 0));
					d100.setVlServ(PersistenceHelper
							.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRCTB"))));
					
					d100.setCodInf("");
				} else {
					d100.setVlDoc(PersistenceHelper
							.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRCTB"))));

					BigDecimal vlrDescPorTermoAcordo = BigDecimal.ZERO;

					// Com termo de acordo, o valor do ICMS é somado ao desconto da nota.
					if (((rs_queRegD100.getInt("CODMODDOC") == 57) || (rs_queRegD100.getInt("CODMODDOC") == 67))
							&& "S".equals(rs_queRegD100.getString("TERMACORDNOTA"))
							&& "S".equals(rs_queRegD100.getString("PERMFINMENORVLRNOTA"))
							&& rs_queRegD100.getBigDecimal("ATUALFIN").intValue() != 0) {
						vlrDescPorTermoAcordo = rs_queRegD100.getBigDecimal("VLRICMS");
					}

					// A negative item discount is not added. With VLRDESCTOT 10 and item discount
					// -3 the discount is 10; with item discount 3 it is 13, plus the ICMS under a
					// term of agreement.
					if (rs_queRegD100.getFloat("VLRDESCTOTITEM") < 0.0f) {
						d100.setVlDesc(PersistenceHelper.formatBigDecimal(BigDecimalUtil
								.getValueOrZero(rs_queRegD100.getBigDecimal("VLRDESCTOT")).add(vlrDescPorTermoAcordo)));
					} else {
						d100.setVlDesc(PersistenceHelper.formatBigDecimal(
								BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRDESCTOT"))
										.add(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRDESCTOTITEM"))).add(vlrDescPorTermoAcordo)));
					}

					d100.setIndFrt(getInd_Frt(parametro, rs_queRegD100.getString("ORIGEM"),
							rs_queRegD100.getString("ENTSAI"), rs_queRegD100.getBigDecimal("VLRNOTA"),
							rs_queRegD100.getInt("CODPARC"), rs_queRegD100.getInt("CODPARCREMETENTE"),
							rs_queRegD100.getInt("CODPARCDEST")));
					d100.setVlServ(PersistenceHelper
							.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRNOTA"))));
					
					d100.setCodInf("");
					
					if (rs_queRegD100.getInt("CODOBSPADRAO") != 0) {
						DynamicVO queDadosObsVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", rs_queRegD100.getBigDecimal("CODOBSPADRAO"));
						
						// The standard note becomes COD_INF only when marked "I", and it is then
						// registered for 0450.
						if ("I".equals(queDadosObsVO.asString("GERAREFD"))) {
							d100.setCodInf(rs_queRegD100.getString("CODOBSPADRAO"));
							guardarInf0450(rs_queRegD100.getLong("CODOBSPADRAO"));
						}
					}
				}

				d100.setVlBcIcms(PersistenceHelper
						.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("BASEICMS"))));
				d100.setVlIcms(PersistenceHelper
						.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRICMS"))));
				
				d100.setVlNt(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
				
				// Municipality codes apply only from version 11 and to models 8, 57 and 67; a zero
				// code is left blank.
				if ((parametro.getVersaoArquivo() >= 11) && (Arrays.asList("8", "57", "67").contains(d100.getCodMod()))) {
					String codMunFisIniCTe = rs_queRegD100.getInt("CODMUNFISINICTE") == 0 ? "" : Integer.toString(rs_queRegD100.getInt("CODMUNFISINICTE"));
					String codMunFisFimCTe = rs_queRegD100.getInt("CODMUNFISFIMCTE") == 0 ? "" : Integer.toString(rs_queRegD100.getInt("CODMUNFISFIMCTE"));
					
					d100.setCodMunOrig(codMunFisIniCTe);
				    d100.setCodMunDest(codMunFisFimCTe);
			    }
			}

			queMRegD100.add(d100);

			// D195 is produced from version 5 only, for notes not of origin F and not cancelled.
			if ((parametro.getVersaoArquivo() >= 5) && (!"F".equals(rs_queRegD100.getString("ORIGEM"))) && (!booCancelado)) {
				AntRegC100 antRegC100 = new AntRegC100();
				antRegC100.origem = rs_queRegD100.getString("ORIGEM");
				antRegC100.entSai = rs_queRegD100.getString("ENTSAI");
				antRegC100.codEmp = rs_queRegD100.getBigDecimal("CODEMP");
				antRegC100.nuNota = rs_queRegD100.getBigDecimal("NUNOTA");

				gravaRegistroC195("D195", notasD195, antRegC100, rs_queReg0000, queMRegC195, queMRegC197);
			}

			if (!booCancelado) {

				// Se for uma via fiscal o registro da D190 vem da
				// financeira
				if ("F".equals(rs_queRegD100.getString("ORIGEM"))) {
					// Processa D190 - Resumos por CFOP
					queReg590.setNamedParameter("ORIGEM", rs_queRegD100.getString("ORIGEM"));
					queReg590.setNamedParameter("NUNOTA", rs_queRegD100.getInt("NUNOTA"));

					rs_queReg590 = new ResultSetDecorator(queReg590.executeQuery(), "queReg590");

					try {
						while (rs_queReg590.next()) {

							BackgroundProcess.getInstance().isCanceledProcess();

							int intCodCFO = rs_queReg590.getInt("CODCFO");

							// The CFOP is scaled by 100 here, so 5353 becomes 535300.
							if (parametro.isUseJBSoft()) {
								intCodCFO = intCodCFO * 100;
							}

							gravaRegistroD190(rs_queRegD100, rs_queReg590.getString("CODTRIB"), intCodCFO,
									rs_queReg590.getBigDecimal("ALIQICMS"), rs_queReg590.getBigDecimal("VLRCTB"),
									rs_queReg590.getBigDecimal("BASEICMS"), rs_queReg590.getBigDecimal("VLRICMS"),
									BigDecimal.ZERO);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queReg590);
					}
				} else {

					gravaRegistroD101(rs_queRegD100, parametro);					

					// Model 7 is the only one that passes true to D110.
					if (rs_queRegD100.getInt("CODMODDOC") == 7) {
						gravaRegistroD110(parametro, rs_queRegD100, d100, true);
					} else {
						gravaRegistroD110(parametro, rs_queRegD100, d100, false);
					}
				}

				gravaRegistroD120(rs_queRegD100);
				gravaRegistroD130(rs_queRegD100);
				gravaRegistroD140();
				gravaRegistroD150();
				gravaRegistroD160(rs_queRegD100);
				gravaRegistroD170();
				gravaRegistroD180();
			}

			// Writes the buffered note with its children and returns the count. The lists are
			// cleared afterwards so no child is written under the next note.
			qtdRegD100 += geraRegistroD100(parametro);
			queMRegD100.clear();
			queMRegD101.clear();
			queMRegD110.clear();
			queMRegD120.clear();
			queMRegD130.clear();
			queMRegD140.clear();
			queMRegD150.clear();
			queMRegD160.clear();
			queMRegD161.clear();
			queMRegD170.clear();
			queMRegD180.clear();
			queMRegD190.clear();
			queMRegC195.clear();
			queMRegC197.clear();
		}
	}

	private void gravaRegistroD101(ResultSetDecorator rs_queRegD100, LivUEFDBean parametro) throws Exception {		
		// D101 is skipped before version 9 or when it is not marked. Otherwise it is produced only
		// when at least one of the three amounts is above zero.
		if ((parametro.getVersaoArquivo() < 9) || (!registroMarcado("D101", "")))
			return;

		if ((rs_queRegD100.getBigDecimal("VLRICMSDIFALREM").compareTo(BigDecimal.ZERO) > 0)
				|| (rs_queRegD100.getBigDecimal("VLRICMSDIFALDEST").compareTo(BigDecimal.ZERO) > 0)
				|| (rs_queRegD100.getBigDecimal("VLRICMSFCP").compareTo(BigDecimal.ZERO) > 0)) {
			QueMRegD101Bean d101 = new QueMRegD101Bean();

			d101.setReg("D101");
			d101.setVlFcpUfDest(rs_queRegD100.getBigDecimal("VLRICMSFCP"));
			d101.setVlIcmsUfDest(rs_queRegD100.getBigDecimal("VLRICMSDIFALDEST"));
			d101.setVlIcmsUfRem(rs_queRegD100.getBigDecimal("VLRICMSDIFALREM"));

			queMRegD101.add(d101);
		}
	}

	/**
	 * Checks run in order and the first match wins, so a partner equal to both recipient and
	 * sender counts as recipient. From version 5, an exit with freight 100 and codParc equal to
	 * codParcDest gives "1"; before version 5 the same input gives "2".
	 */
	private String getInd_Frt(LivUEFDBean parametro, String origem, String entSai, BigDecimal vlrFrete, int codParc,
			int codParcRemetente, int codParcDest) {
		if (parametro.getVersaoArquivo() >= 5) {
			if ("F".equals(origem))
				return "1";
			if ("E".equals(entSai))
				return "1";
			if (vlrFrete.compareTo(BigDecimal.ZERO) == 0)
				return "9";
			if (codParc == codParcDest)
				return "1";
			if (codParc == codParcRemetente)
				return "0";

			return "2";
		} else {
			if ("F".equals(origem))
				return "2";
			if ("E".equals(entSai))
				return "2";
			if (vlrFrete.compareTo(BigDecimal.ZERO) == 0)
				return "9";
			if (codParc == codParcDest)
				return "2";
			if (codParc == codParcRemetente)
				return "1";

			return "0";
		}
	}

	/**
	 * Only origem, entSai, codEmp and nuNota are filled before gravaRegistroC195; the other fields
	 * keep their defaults.
	 */
	private static class AntRegC100 {
		int codParc = 0;
		int numNota = 0;
		String serieNota;
		String entSai;
		String origem;
		Timestamp DhMov;
		BigDecimal nuNota = BigDecimal.ZERO;
		BigDecimal codEmp = BigDecimal.ZERO;
	}
	
	/* Registro D */
	NativeSql queReg590;
	NativeSql queTGFINUD100;
	ResultSetDecorator rs_queReg0000 = null, rs_queReg590 = null;

	
	private int qtdRegD100;
	
	private EstdNum dmNumeracao = null;
	private EstBibService estbib = null;
	
	EntityFacade entityFacade;
}
