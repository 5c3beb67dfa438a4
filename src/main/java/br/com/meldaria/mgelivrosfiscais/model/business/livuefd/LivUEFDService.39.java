package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LivUEFDService {
	
	private final String strCtaH010;
	private final String strCtaH010PropTerc;
	private final String strCtaH010Terc;
	
	
	private boolean isBaseSat;
	/**
	 * 64 digits with HALF_UP lets divisions with non-terminating results, such as 100 over 3,
	 * complete instead of throwing.
	 */
	private static MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);
	NativeSql queReg88StesNota;
	NativeSql queTCBPLA2;
	NativeSql queTGFNST;
	ResultSetDecorator rs_queReg0000 = null;
	ResultSetDecorator rs_queRegBaseSat = null;
	
	
	ResultSetDecorator rs_queTCBPLA2 = null;
	
	ResultSetDecorator rs_queTGFNST = null;
	
	// Bloco C
	private Map<String,List<QueMRegC176Bean>> queMRegC176 = new TreeMap<>();
	/**
	 * Caches the last ST entry per product code for the whole run. A product whose lookup found no
	 * entry is also cached, holding only its code, so later items of that product reuse it and
	 * skip the query.
	 */
	private Map<Long,QueMRegC176SalvoBean> queMRegC176Salvo = new TreeMap<>();
	
	/**
	 * Preenche o valor de H010_COD_CTA.
	 * 
	 * @param queRegH010
	 *            Registro H010 da quéri.
	 * @param parametro
	 *            Parâmetros do período de geração do livro eletrônico.
	 * @return Conta contábil do registro H010.
	 * @throws Exception 
	 */
	private String preencheContaH010(ResultSetDecorator queRegH010, LivUEFDBean parametro) throws Exception {

		String codCta = "";

		// Chooses among three account settings by TIPO and partner. An empty company setting falls
		// back to the matching field value.
		if("P".equals(queRegH010.getString("TIPO"))) {
			if(queRegH010.getLong("CODPARC") == 0) {
				if(StringUtils.isEmpty(rs_queReg0000.getString("EFDH010"))){
					codCta = strCtaH010;
				}else {
					codCta = rs_queReg0000.getString("EFDH010");
				}
			}else {
				if(StringUtils.isEmpty(rs_queReg0000.getString("EFDH010_PRTER"))){
					codCta = strCtaH010PropTerc;
				}else {
					codCta = rs_queReg0000.getString("EFDH010_PRTER");
				}
			}
		}else {
			if(StringUtils.isEmpty(rs_queReg0000.getString("EFDH010_TER"))){
				codCta = strCtaH010Terc;
			}else {
				codCta = rs_queReg0000.getString("EFDH010_TER");
			}
		}

		// The CONTAPRODUTO1 to CONTAPRODUTO4 markers are replaced by the account held in the
		// product's matching CODCTACTB column.
		if("CONTAPRODUTO1".equals(codCta)) {
			codCta = buscarCtaCtb(queRegH010.getBigDecimal("CODCTACTB"));
		}else if("CONTAPRODUTO2".equals(codCta)) {
			codCta = buscarCtaCtb(queRegH010.getBigDecimal("CODCTACTB2"));
		}else if("CONTAPRODUTO3".equals(codCta)) {
			codCta = buscarCtaCtb(queRegH010.getBigDecimal("CODCTACTB3"));
		}else if("CONTAPRODUTO4".equals(codCta)) {
			codCta = buscarCtaCtb(queRegH010.getBigDecimal("CODCTACTB4"));
		}
		try {
			// The account is trimmed before the lookup, and that trimmed value is returned.
			codCta = StringUtils.trim(codCta);

			queTCBPLA2.setNamedParameter("CTACTB", codCta);
			queTCBPLA2.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rs_queTCBPLA2 = new ResultSetDecorator(queTCBPLA2.executeQuery(), "queTCBPLA2");

			// The account is stored only when the lookup finds it. The code is returned either
			// way.
			if(rs_queTCBPLA2.next()) {
				guardarContaContabil(rs_queTCBPLA2.getBigDecimal("CODCTACTB"));
			}
		}finally {
			JdbcUtils.closeResultSet(rs_queTCBPLA2);
		}
		return codCta;
	}
	

	/**
	 * Procedimento para gravar o registro C176 a partir da última entrada do produto.
	 * 
	 * @param parametro
	 *            Parâmetros do período de geração do livro eletrônico.
	 * @param queRegC170
	 *            Registro C170 da quéri.
	 * @param codCFO
	 *            CFOP do item.
	 * @param queRegC100
	 *            Registro C100 da quéri.
	 * @param queMRegC170
	 *            Registro C170 em memória.
	 * @param indEmit
	 *            Indicador do emitente.
	 * @return Verdadeiro quando algum registro C176 foi gerado.
	 * @throws Exception
	 */
	private boolean gravaRegistroC176MG(LivUEFDBean parametro, ResultSetDecorator queRegC170, long codCFO, ResultSet queRegC100, QueMRegC170Bean queMRegC170, String indEmit) throws Exception {
		String tipSubst = null;
		boolean encontrouSTAnterior =  false;
		// Only CFOPs from 6000 up on models 1, 55 or 65 can produce a C176 here.
		if ((codCFO < 6000) || (!Arrays.asList(1,55,65).contains(queRegC100.getInt("CODMODDOC")))) {
			return encontrouSTAnterior;
		}
			
		if (registroMarcado("C176", queRegC100.getString("ENTSAI"))) {
			// Model 65 with emitter indicator "0" never gets a C176.
			if("0".equals(indEmit) && queRegC100.getInt("CODMODDOC") == 65) {
				return encontrouSTAnterior;
			}
			if (queMRegC170.getVlIcms().compareTo(BigDecimal.ZERO)>0) {
				List<QueMRegC176Bean> queMRegC176List = new ArrayList<QueMRegC176Bean>();
				
				// The per-company tax setup, when enabled, overrides the item's own TIPSUBST.
				if(getImpostosProdutoEmpresa().fImpostosPorEmpresa) {
					tipSubst = getImpostosProdutoEmpresa().getTipSubst(parametro.getCodEmpresa(), queRegC170.getBigDecimal("CODPROD"));
				}else {
					tipSubst = queRegC170.getString("TIPSUBST");
				}
				// Products with substitution type "N" or "P" are skipped.
				if(!"N".equals(tipSubst) && !"P".equals(tipSubst)) {
					if (queMRegC176Salvo.containsKey(queRegC170.getLong("CODPROD"))) {
						QueMRegC176SalvoBean queMRegC176SalvoBean = queMRegC176Salvo.get(queRegC170.getLong("CODPROD"));
						// A cached bean with no document number means the earlier lookup found no
						// entry, so no C176 is produced.
						if (queMRegC176SalvoBean.getNumDocUltE() != 0) {
							QueMRegC176Bean queMRegC176Bean = new QueMRegC176Bean();
							queMRegC176Bean.setReg("C176");
							queMRegC176Bean.setCodModUltE(queMRegC176SalvoBean.getCodModUltE());
							queMRegC176Bean.setNumDocUltE(queMRegC176SalvoBean.getNumDocUltE());
							queMRegC176Bean.setSerUltE(queMRegC176SalvoBean.getSerUltE());
							queMRegC176Bean.setDtUltE(queMRegC176SalvoBean.getDtUltE());
							queMRegC176Bean.setCodPartUltE(queMRegC176SalvoBean.getCodPartUltE());
							queMRegC176Bean.setQuantUltE(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getQuantUltE(),3));
							queMRegC176Bean.setVlUnitUltE(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getVlUnitUltE(),3));
							queMRegC176Bean.setVlUnitBcSt(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getVlUnitBcSt(),3));
							queMRegC176Bean.setCodProd(queMRegC176SalvoBean.getCodProd());
							// The sequence always comes from the current item; every other field
							// comes from the cached entry.
							queMRegC176Bean.setSequencia(queMRegC170.getSequencia());
							queMRegC176Bean.setCodParc(queMRegC176SalvoBean.getCodParc());
							queMRegC176Bean.setCodDa(queMRegC176SalvoBean.getCodDa());
							queMRegC176Bean.setNumDa(queMRegC176SalvoBean.getNumDa());
							queMRegC176Bean.setChaveNfeUltE(StringUtils.getNullAsEmpty(queMRegC176SalvoBean.getChaveNfeUltE()));
							setFieldsEnable(queMRegC176Bean, parametro.getVersaoArquivo()>=10);
							initializeNewFieldsV011(queMRegC176Bean);
							queMRegC176List.add(queMRegC176Bean);
							encontrouSTAnterior =  true;
						}
					} else {
						queReg88StesNota.setNamedParameter("CODEMP", parametro.getCodEmpresa());
						queReg88StesNota.setNamedParameter("CODPROD", queRegC170.getInt("CODPROD"));
						queReg88StesNota.setNamedParameter("ULTIMADATA", queRegC100.getTimestamp("DTDOC"));
						ResultSetDecorator queReg88StesNota = new ResultSetDecorator(this.queReg88StesNota.executeQuery(), "queReg88StesNota");
						try {
							if (!queReg88StesNota.next()) {
								// No previous entry was found, so a bean with only the product
								// code is cached and no C176 is produced.
								QueMRegC176SalvoBean queMRegC176SalvoBean = new QueMRegC176SalvoBean();
								queMRegC176SalvoBean.setCodProd(queRegC170.getLong("CODPROD"));
								queMRegC176Salvo.put(queRegC170.getLong("CODPROD"), queMRegC176SalvoBean);
							} else {
								QueMRegC176SalvoBean queMRegC176SalvoBean = new QueMRegC176SalvoBean();
								queMRegC176SalvoBean.setCodProd(queRegC170.getLong("CODPROD"));
								queMRegC176SalvoBean.setCodModUltE(StringUtils.stringZero(queReg88StesNota.getInt("CODMODDOC"), 2));
								queMRegC176SalvoBean.setNumDocUltE(queReg88StesNota.getLong("NUMNOTA"));
								queMRegC176SalvoBean.setSerUltE(queReg88StesNota.getString("SERIENOTA").trim());
								queMRegC176SalvoBean.setDtUltE(StringUtils.formatTimestamp(queReg88StesNota.getTimestamp("DHMOV"), "ddMMyyyy"));
								queMRegC176SalvoBean.setCodPartUltE(BasDTSIService.formatCodpart(queReg88StesNota.getBigDecimal("CODPARC")));
								queMRegC176SalvoBean.setCodParc(queReg88StesNota.getBigDecimal("CODPARC"));
								
								guardarParceiro(queReg88StesNota.getBigDecimal("CODPARC"), "C176");
								
								queMRegC176SalvoBean.setQuantUltE(queReg88StesNota.getBigDecimal("QTDNEG"));
								// Guards the divisions below. A null or non-positive quantity
								// yields zero unit values instead of an exception.
								if (queMRegC176SalvoBean.getQuantUltE() != null
										&& queMRegC176SalvoBean.getQuantUltE().doubleValue() > 0) {
									// Unit value is the accounting value divided by quantity at 64
									// digits, then rounded to 2 places. For example, 100 over 3
									// gives 33.33, which is later formatted with 3 places.
									queMRegC176SalvoBean.setVlUnitUltE(BigDecimalUtil.getRounded(queReg88StesNota.getBigDecimal("VLRCTB").divide(queReg88StesNota.getBigDecimal("QTDNEG"), mathContext),2));
									// The helper decides whether the extra-note ST base or the
									// retention base becomes the ST unit base.
									if(ImpostosHelpper.usarSTExtraNotaNaRestituicaoDeST(rs_queReg0000.getString("USASTEXTNOTARESTST"), queReg88StesNota.getBigDecimal("BASESTEXTRANOTA"),
											queReg88StesNota.getBigDecimal("ALIQSTEXTRANOTA"), queReg88StesNota.getBigDecimal("VLRSTEXTRANOTA"), queReg88StesNota.getBigDecimal("ICMSRETENCAO"))) {
										queMRegC176SalvoBean.setVlUnitBcSt(BigDecimalUtil.getRounded(queReg88StesNota.getBigDecimal("BASESTEXTRANOTA").divide(queReg88StesNota.getBigDecimal("QTDNEG"), mathContext),2));
									}else {
										queMRegC176SalvoBean.setVlUnitBcSt(BigDecimalUtil.getRounded(queReg88StesNota.getBigDecimal("BASERETENCAO").divide(queReg88StesNota.getBigDecimal("QTDNEG"), mathContext),2));
									}
								}else {
									queMRegC176SalvoBean.setVlUnitUltE(BigDecimal.ZERO);
									queMRegC176SalvoBean.setVlUnitBcSt(BigDecimal.ZERO);
								}
								
								queMRegC176SalvoBean.setChaveNfeUltE(StringUtils.trim(queReg88StesNota.getString("CHAVENFE")));
								
								queMRegC176Salvo.put(queMRegC176SalvoBean.getCodProd(), queMRegC176SalvoBean);
								
								QueMRegC176Bean queMRegC176Bean = new QueMRegC176Bean();
								queMRegC176Bean.setReg("C176");
								queMRegC176Bean.setCodModUltE(queMRegC176SalvoBean.getCodModUltE());
								queMRegC176Bean.setNumDocUltE(queMRegC176SalvoBean.getNumDocUltE());
								queMRegC176Bean.setSerUltE(queMRegC176SalvoBean.getSerUltE());
								queMRegC176Bean.setDtUltE(queMRegC176SalvoBean.getDtUltE());
								queMRegC176Bean.setCodPartUltE(queMRegC176SalvoBean.getCodPartUltE());
								queMRegC176Bean.setQuantUltE(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getQuantUltE(),3));
								queMRegC176Bean.setVlUnitUltE(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getVlUnitUltE(),3));
								queMRegC176Bean.setVlUnitBcSt(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getVlUnitBcSt(),3));
								queMRegC176Bean.setCodProd(queMRegC176SalvoBean.getCodProd());
								queMRegC176Bean.setSequencia(queMRegC170.getSequencia());
								queMRegC176Bean.setCodParc(queMRegC176SalvoBean.getCodParc());
								queMRegC176Bean.setCodDa(queMRegC176SalvoBean.getCodDa());
								queMRegC176Bean.setNumDa(queMRegC176SalvoBean.getNumDa());
								queMRegC176Bean.setChaveNfeUltE(queMRegC176SalvoBean.getChaveNfeUltE());
								setFieldsEnable(queMRegC176Bean, parametro.getVersaoArquivo()>=10);
								initializeNewFieldsV011(queMRegC176Bean);
								queMRegC176List.add(queMRegC176Bean);
								encontrouSTAnterior =  true;
							}
						}finally {
							JdbcUtils.closeResultSet(queReg88StesNota);
						}
					}

					// Records are grouped by the item number as a String. Because the map is a
					// TreeMap, the keys sort as text, so "10" comes before "2". A second call for
					// the same item appends to the existing list.
					if (queMRegC176List.size() > 0) {
						String key = String.valueOf(queMRegC170.getNumItem());
						if (queMRegC176.containsKey(key)) {
							List<QueMRegC176Bean> queMRegC176ListOrig = queMRegC176.get(key);
							queMRegC176ListOrig.addAll(queMRegC176List);
						} else {
							queMRegC176.put(key, queMRegC176List);
						}
					}
				}
			}
		}
		return encontrouSTAnterior;
	}

	/**
	 * Procedimento para gravar o registro C176 a partir das notas de ST vinculadas ao item.
	 * 
	 * @param parametro
	 *            Parâmetros do período de geração do livro eletrônico.
	 * @param queRegC170
	 *            Registro C170 da quéri.
	 * @param codCFO
	 *            CFOP do item.
	 * @param queRegC100
	 *            Registro C100 da quéri.
	 * @param queMRegC170
	 *            Registro C170 em memória.
	 * @param indEmit
	 *            Indicador do emitente.
	 * @return Verdadeiro quando algum registro C176 foi gerado ou quando a geração é forçada pelos parâmetros.
	 * @throws Exception
	 */
	private boolean gravaRegistroC176OutrasUFs(LivUEFDBean parametro, ResultSetDecorator queRegC170, long codCFO, ResultSet queRegC100, QueMRegC170Bean queMRegC170, String indEmit) throws Exception {
		boolean encontrouSTAnterior =  false;
		if (!registroMarcado("C176", queRegC100.getString("ENTSAI"))) {
			return encontrouSTAnterior;
		}
		
		BigDecimal vlrUnitLimiteBcIcmsUltE = BigDecimal.ZERO;
		BigDecimal vlrUnitIcmsUltE = BigDecimal.ZERO;
		BigDecimal vlrUnitRes = BigDecimal.ZERO;

		// With either option on, the method reports true even when no linked ST note is found.
		if (parametro.isUseJBSoft() || parametro.isGerarC170ParaNFEEmissaoPropria()) {
			encontrouSTAnterior =  true;
		}

		List<QueMRegC176Bean> queMRegC176List = new ArrayList<QueMRegC176Bean>();
		
		try {
			queTGFNST.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queTGFNST.setNamedParameter("ORIGEM", StringUtils.getNullAsEmpty(queRegC100.getString("ORIGEM")));
			queTGFNST.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(queRegC100.getBigDecimal("NUNOTA")));
			queTGFNST.setNamedParameter("SEQUENCIA", queRegC170.getBigDecimal("SEQUENCIA"));
			rs_queTGFNST = new ResultSetDecorator(queTGFNST.executeQuery(), "queTGFNST");

			while(rs_queTGFNST.next()) {

				QueMRegC176Bean queMRegC176Bean = new QueMRegC176Bean();
				queMRegC176Bean.setReg("C176");
				queMRegC176Bean.setCodModUltE(rs_queTGFNST.getString("CODMODDOC"));
				queMRegC176Bean.setNumDocUltE(rs_queTGFNST.getLong("NUMNOTA"));
				queMRegC176Bean.setSerUltE(rs_queTGFNST.getString("SERIENOTA"));
				queMRegC176Bean.setDtUltE(StringUtils.formatTimestamp(rs_queTGFNST.getTimestamp("DHMOV"), "ddMMyyyy"));
				// Partner code is left-padded with zeros to 9 characters, so 123 becomes
				// 000000123.
				queMRegC176Bean.setCodPartUltE(StringUtils.padl(rs_queTGFNST.getBigDecimal("CODPARC"), 9, '0'));
				// Zero or null values become empty fields rather than zeros.
				queMRegC176Bean.setQuantUltE(this.getVazioQuandoZero(rs_queTGFNST.getBigDecimal("QTDENT"), 3));
				queMRegC176Bean.setVlUnitUltE(this.getVazioQuandoZero(rs_queTGFNST.getBigDecimal("VLRUNIT"), 3));
				queMRegC176Bean.setVlUnitBcSt(this.getVazioQuandoZero(rs_queTGFNST.getBigDecimal("VLRUNITST"), 3));
				queMRegC176Bean.setSequencia(queRegC170.getLong("SEQUENCIA"));
				queMRegC176Bean.setCodParc(rs_queTGFNST.getBigDecimal("CODPARC"));
				queMRegC176Bean.setCodDa(rs_queTGFNST.getString("CODDA"));
				queMRegC176Bean.setNumDa(rs_queTGFNST.getString("NUMDA"));
				setFieldsEnable(queMRegC176Bean, parametro.getVersaoArquivo()>=10);
				initializeNewFieldsV011(queMRegC176Bean);
				queMRegC176Bean.setChaveNfeUltE(rs_queTGFNST.getString("CHAVENFE"));

				// Uses the fiscal sequence when it is positive; otherwise falls back to the note's
				// own sequence.
				queMRegC176Bean.setNumItemUltE(rs_queTGFNST.getInt("SEQUENCIAFISCAL")>0 ? rs_queTGFNST.getString("SEQUENCIAFISCAL") : rs_queTGFNST.getString("SEQUENCIA"));				

				if(rs_queTGFNST.getBigDecimal("VLUNITBCICMSULTE").compareTo(BigDecimal.ZERO) > 0) {
					queMRegC176Bean.setVlUnitBcIcmsUltE(this.getVazioQuandoZero(rs_queTGFNST.getBigDecimal("VLUNITBCICMSULTE"), 2));
				}

				if(rs_queTGFNST.getBigDecimal("ALIQICMSULTE").compareTo(BigDecimal.ZERO) > 0) {
					queMRegC176Bean.setAliqIcmsUltE(this.getVazioQuandoZero(rs_queTGFNST.getBigDecimal("ALIQICMSULTE"), 2));
				}
				
				// The limit is the lesser of the ST unit base and the ICMS unit base. For example,
				// 12.50 against 10.00 gives 10.00. If one of them is zero, the limit is zero and
				// the field is left empty.
				if(rs_queTGFNST.getBigDecimal("VLRUNITST").compareTo(BigDecimal.ZERO) > 0 || rs_queTGFNST.getBigDecimal("VLUNITBCICMSULTE").compareTo(BigDecimal.ZERO) > 0) {
					if(rs_queTGFNST.getBigDecimal("VLRUNITST").compareTo(rs_queTGFNST.getBigDecimal("VLUNITBCICMSULTE")) < 0) {
						vlrUnitLimiteBcIcmsUltE = rs_queTGFNST.getBigDecimal("VLRUNITST");
					}else {
						vlrUnitLimiteBcIcmsUltE = rs_queTGFNST.getBigDecimal("VLUNITBCICMSULTE");
					}
					queMRegC176Bean.setVlUnitLimiteBcIcmsUltE(this.getVazioQuandoZero(vlrUnitLimiteBcIcmsUltE, 2));
				}
				
				if(vlrUnitLimiteBcIcmsUltE.compareTo(BigDecimal.ZERO) > 0) {
					// ICMS unit value is the limit times the ICMS rate as a percentage, rounded to
					// 3 places. For example, 10.00 at 18% gives 1.800.
					vlrUnitIcmsUltE = BigDecimalUtil.getRounded(vlrUnitLimiteBcIcmsUltE.multiply(rs_queTGFNST.getBigDecimal("ALIQICMSULTE").divide(BigDecimalUtil.CEM_VALUE)), 3);
					queMRegC176Bean.setVlUnitIcmsUltE(this.getVazioQuandoZero(vlrUnitIcmsUltE, 3));
				}

				if(rs_queTGFNST.getBigDecimal("ALIQSTULTE").compareTo(BigDecimal.ZERO) > 0) {
					queMRegC176Bean.setAliqStUltE(PersistenceHelper.formatBigDecimal(rs_queTGFNST.getBigDecimal("ALIQSTULTE"), 2));
				}

				if(rs_queTGFNST.getBigDecimal("VLRUNITST").compareTo(BigDecimal.ZERO) > 0) {
					// Value to refund is the ST unit base times the ST rate, rounded to 3 places,
					// minus the ICMS unit value. For example, 12.50 at 18% gives 2.250, and 2.250
					// minus 1.800 gives 0.450.
					vlrUnitRes = BigDecimalUtil.getRounded(rs_queTGFNST.getBigDecimal("VLRUNITST").multiply(rs_queTGFNST.getBigDecimal("ALIQSTULTE").divide(BigDecimalUtil.CEM_VALUE)), 3).subtract(vlrUnitIcmsUltE);
					queMRegC176Bean.setVlUnitRes(PersistenceHelper.formatBigDecimal(vlrUnitRes, 3));
				}

				if(rs_queTGFNST.getLong("COD_RESP_RET") > 0) {
					queMRegC176Bean.setCodRespRet(String.valueOf(rs_queTGFNST.getLong("COD_RESP_RET")));
				}

				if(rs_queTGFNST.getLong("COD_MOT_RES") > 0) {
					queMRegC176Bean.setCodMotRes(String.valueOf(rs_queTGFNST.getLong("COD_MOT_RES")));
				}

				queMRegC176List.add(queMRegC176Bean);
				encontrouSTAnterior =  true;
			}

			if (queMRegC176List.size() > 0) {
				String key = String.valueOf(queMRegC170.getNumItem());
				if (queMRegC176.containsKey(key)) {
					List<QueMRegC176Bean> queMRegC176Orig = queMRegC176.get(key);
					queMRegC176Orig.addAll(queMRegC176List);
				} else {
					queMRegC176.put(key, queMRegC176List);
				}
			}
		}finally {
			// Closed in finally so the result set is released even when building a record throws.
			JdbcUtils.closeResultSet(rs_queTGFNST);
		}
		return encontrouSTAnterior;
	}

	/**
	 * Formata o valor com as casas decimais informadas, retornando vazio quando o valor for nulo ou zero.
	 * 
	 * @param valor
	 *            Valor a ser formatado.
	 * @param decimais
	 *            Número de casas decimais.
	 * @return Valor formatado ou vazio.
	 */
	private String getVazioQuandoZero(BigDecimal valor, int decimais) {
		// Null counts as zero, so both produce an empty string.
		if (BigDecimalUtil.getValueOrZero(valor).compareTo(BigDecimal.ZERO) == 0) {
			return "";
		} else {
			return PersistenceHelper.formatBigDecimal(valor, decimais);
		}
	}

	/**
	 * Procedimento para gravar os registros C800 e C850 do Bloco C a partir da base SAT.
	 * 
	 * @param parametro
	 *            Parâmetros do período de geração do livro eletrônico.
	 * @throws Exception
	 */
	private void gravaRegistroBlocoC800(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("C800", "") || (!isBaseSat)) {
			return;
		}
		// Rewinds the shared result set so the whole SAT base is scanned from its first row.
		rs_queRegBaseSat.beforeFirst();
		
		
		String chaveC800 = null; 
		while (rs_queRegBaseSat.next()) {
			// The key is set from the first row, so nothing is flushed before the first group.
			if(chaveC800 == null) {
				chaveC800 = getChaveC800();
			}
			BackgroundProcess.getInstance().isCanceledProcess();

			String chaveC800Corrente = getChaveC800();

			// Rows must arrive ordered by the C800 key fields; a change of key flushes the
			// accumulated C800 and C850 records before the new group starts, so an unordered
			// result would split one document into several.
			if (!chaveC800.equals(chaveC800Corrente)) {

				descarregaRegistrosC800_C850(parametro);

				//Mudando a chave
				chaveC800 = chaveC800Corrente;

			}

			gravaRegistroC800();

			if(!"02".equals(rs_queRegBaseSat.getString("COD_SIT"))){
				gravaRegistroC850(); // Não gerar C850 para os documentos cancelados
			}

		}

		// Flushes the last group, which the loop itself never reaches.
		descarregaRegistrosC800_C850(parametro);
	}
	
	/* Chave de agrupamento do registro C800 */
	private String getChaveC800() throws Exception {
		// A C800 group is one combination of situation, CF-e number, SAT number and document date
		// formatted as ddMMyyyy.
		return String.format("%s-%s-%s-%s",rs_queRegBaseSat.getString("COD_SIT"),
				rs_queRegBaseSat.getBigDecimal("NUM_CFE"),
				rs_queRegBaseSat.getString("NR_SAT"),
				StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
	}
	
	/* Chave de agrupamento do registro C850 */
	private String getChaveC850() throws Exception {
		// A C850 group is one combination of CST padded to 3 digits, CFOP and ICMS rate with 2
		// places. For example, CST 0 becomes "000".
		return String.format("%s-%s-%s", StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_ICMS"), 3), rs_queRegBaseSat.getLong("CFOP"), PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_ICMS"), 2));
	}
	
	
}
