package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.FinderException;

public class LivUEFDService {
	private int qtdReg0190;
	private int qtdReg0200;
	private int qtdReg0205;
	private int qtdReg0206;
	private int qtdReg0210;
	private int qtdReg0220;

	NativeSql queTSIALTParc;
	private Map<String, cliVol0190Bean> cliVol0190 = null;
	private Map<String, CliVol0220Bean> cliVol0220 = null;
	private Map<BigDecimal, List<CliVol0220Bean>> cliVol0220Prod = null;
	private List<CliProd0200Bean> cliProd0200 = null;
	private Map<String, CliMP0210Bean> cliMP0210 = new TreeMap<>();

	private EstdNum dmNumeracao = null;

	EntityFacade entityFacade;

	/*
	 * *******************************************************************
	 * Rotina Responsável por gerar o Registro 0175 (Alterações do cadastro de participante)
	 * 
	 * @throws Exception
	 * ******************************************************************
	 */
	private void gravaRegistro0175(LivUEFDBean parametro, BigDecimal codParc, ResultSetDecorator rs_queDadosParceiro,
			List<QueMReg0175Bean> queMReg0175) throws Exception {
		String strAltCampo;
		ResultSetDecorator rs_queTSIALTParc;
		ResultSet rs_queTSIALTAnterior;
		int intCodPaisAnt;
		int intCodPaisAtual;
		BigDecimal intCodMunFisAnt;
		BigDecimal intCodMunFisAtual = null;
		ResultSetDecorator rsTSICID;
		
			queTSIALTParc.setNamedParameter("CHAVE", codParc.longValue());
			queTSIALTParc.setNamedParameter("DHACAOINI", parametro.getDtInicial());
			// The end of the period is pushed to 23:59:59, so changes made on the last day are
			// included.
			queTSIALTParc.setNamedParameter("DHACAOFIM", XBase.encodeDateTime(parametro.getDtFinal(), 23, 59, 59));

			rs_queTSIALTParc = new ResultSetDecorator(queTSIALTParc.executeQuery(), "queTSIALTParc");

			try {
				while (rs_queTSIALTParc.next()) {
					// Checked on every row so a cancelled background process is noticed during
					// long runs.
					BackgroundProcess.getInstance().isCanceledProcess();

					rs_queTSIALTAnterior = abreTSIALTAnterior("TGFPAR", String.valueOf(codParc.longValue()),
							rs_queTSIALTParc.getString("CAMPO"), rs_queTSIALTParc.getTimestamp("DHACAO"));

					try {
						// A change is reported only when a previous value is found for the same
						// field and time. Otherwise the row yields nothing.
						if (rs_queTSIALTAnterior.next()) {
							strAltCampo = rs_queTSIALTParc.getString("CAMPO");

							if ("RAZAOSOCIAL".equalsIgnoreCase(strAltCampo)) {
								incluirMReg0175("03", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
							} else if ("CGC_CPF".equalsIgnoreCase(strAltCampo)) {
								// For a change in the tax id, an individual ("F") gives field 06.
								// Any other person type gives 05.
								if ("F".equalsIgnoreCase(rs_queDadosParceiro.getString("TIPPESSOA"))) {
									incluirMReg0175("06", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
								} else {
									incluirMReg0175("05", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
								}
							} else if (("C0DCID".equalsIgnoreCase(strAltCampo)) || ("CODCID".equalsIgnoreCase(strAltCampo))) {
								rsTSICID = null;
								try {
									rsTSICID = abreTSICID(rs_queTSIALTAnterior.getString("CONTEUDO"));
									if (!rsTSICID.next()) {
										// A city that is not found counts as country 0 and has no
										// municipality.
										intCodPaisAnt = 0;
										intCodMunFisAnt = null;
									} else {
										intCodPaisAnt = rsTSICID.getInt("CODPAISFIS");
										intCodMunFisAnt = rsTSICID.getBigDecimal("CODMUNFIS");
									}
								} finally {
									JdbcUtils.closeResultSet(rsTSICID);
									rsTSICID = null;
								}

								try {
									rsTSICID = abreTSICID(rs_queTSIALTParc.getString("CONTEUDO"));
									if (!rsTSICID.next()) {
										intCodPaisAtual = 0;
										intCodMunFisAtual = null;
									} else {
										intCodPaisAtual = rsTSICID.getInt("CODPAISFIS");
										intCodMunFisAtual = rsTSICID.getBigDecimal("CODMUNFIS");
									}
								} finally {
									JdbcUtils.closeResultSet(rsTSICID);
									rsTSICID = null;
								}

								// A change in country is reported with the old country code. A
								// change in municipality is reported only when both the old and
								// the new municipality are known.
								if (intCodPaisAnt != intCodPaisAtual) {
									incluirMReg0175("04", Integer.toString(intCodPaisAnt), rs_queTSIALTAnterior,
											rs_queTSIALTParc, queMReg0175);
								}
								if ((intCodMunFisAnt != null) && (intCodMunFisAtual != null)) {
									if (intCodMunFisAnt.compareTo(intCodMunFisAtual) != 0)
										incluirMReg0175("08", String.valueOf(intCodMunFisAnt), rs_queTSIALTAnterior,
												rs_queTSIALTParc, queMReg0175);
								}
							} else if ("CODSUFRAMA".equalsIgnoreCase(strAltCampo)) {
								incluirMReg0175("09", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
							} else if ("CODEND".equalsIgnoreCase(strAltCampo)) {
								try {
									DynamicVO queTSIEND = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
											"Endereco", new BigDecimal(rs_queTSIALTAnterior.getString("CONTEUDO")));
									// The old address value is its type, then a space, then its
									// name, all trimmed. When the type is empty, only the name is
									// used. An address that is not found gives an empty old value.
									incluirMReg0175(
											"10",
											StringUtils
													.trim((StringUtils.isEmpty(queTSIEND.asString("TIPO")) ? "" : StringUtils
															.trim(queTSIEND.asString("TIPO")) + StringUtils.pad(" ", 1))
															+ StringUtils.trim(queTSIEND.asString("NOMEEND"))),
											rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
								} catch (FinderException e) {
									incluirMReg0175("10", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
								}

							} else if ("NUMEND".equalsIgnoreCase(strAltCampo)) {
								incluirMReg0175("11", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
							} else if ("COMPLEMENTO".equalsIgnoreCase(strAltCampo)) {
								incluirMReg0175("12", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
							} else if ("CODBAI".equalsIgnoreCase(strAltCampo)) {
								try {
									DynamicVO queTSIBAI = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Bairro",
											new BigDecimal(rs_queTSIALTAnterior.getString("CONTEUDO")));
									incluirMReg0175("13", queTSIBAI.asString("NOMEBAI"), rs_queTSIALTAnterior,
											rs_queTSIALTParc, queMReg0175);
								} catch (FinderException e) {
									incluirMReg0175("13", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
								}
							}
						}
					} finally {
						// Each lookup result set is closed in its own finally block, so a failure
						// on one change does not leave cursors open.
						JdbcUtils.closeResultSet(rs_queTSIALTAnterior);
						rs_queTSIALTAnterior = null;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTSIALTParc);
				rs_queTSIALTParc = null;
			}
	}

	/*
	 * *******************************************************************
	 * Rotina Responsável por gerar o Registro 0190 (Ids. Unidades de Med.)
	 * 
	 * @throws Exception
	 * ******************************************************************
	 */
	private void gravaRegistro0190(LivUEFDBean param) throws Exception {
		String descrVol;
		String codVol;

		// When the record type is not selected, nothing is written, and that includes its 9900
		// count.
		if (!registroMarcado("0190", ""))
			return;

		for (CliProd0200Bean mProd0200 : cliProd0200) {
			BackgroundProcess.getInstance().isCanceledProcess();

			// Items marked with the code -999999999 take their unit from the bean itself and are
			// flagged "S". Other items use the product's unit, and a product that is not found
			// adds no unit.
			if ((int) mProd0200.getCodProd() == -999999999) {
				guardarUnidade(mProd0200.getUnidInv(), "S");
			} else {
				try {
					DynamicVO queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto",
							BigDecimal.valueOf(mProd0200.getCodProd()));
					guardarUnidade(queDadosProdVO.asString("CODVOL"), "N");
				} catch (FinderException e) {
					// Produto não encontrado: unidade ignorada
				}
			}
		}

		QueMReg0190Bean mReg0190;
		List<QueMReg0190Bean> queMReg0190 = new ArrayList<QueMReg0190Bean>();


		for (String key : cliVol0190.keySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			cliVol0190Bean c0190 = cliVol0190.get(key);
			codVol = c0190.getCodVol();

			descrVol = "";
			// Units flagged "S" get the description "Unidade " plus the code, with no table
			// lookup.
			if ("S".equals(c0190.getUnidadePorParceiro())) {
				// Unidade por parceiro: descrição montada a partir do próprio código
				descrVol = "Unidade " + codVol;
			} else {
				try {
					DynamicVO queTGFVol = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Volume", codVol);
					descrVol = queTGFVol.asString("DESCRVOL");
				} catch (FinderException e) {
					// A unit missing from the volume table has its code blanked, so no 0190 line
					// is written for it.
					codVol = "";
					descrVol = "";
				}
			}
			if (StringUtils.isNotEmpty(codVol)) {
				mReg0190 = new QueMReg0190Bean();
				mReg0190.setReg("0190");
				mReg0190.setUnid(StringUtils.trim(codVol));
				mReg0190.setDescr(StringUtils.trim(descrVol));
				queMReg0190.add(mReg0190);
			}
		}
		// Units are sorted before writing, so the output order does not depend on the order of the
		// map.
		Collections.sort(queMReg0190);

		qtdReg0190 = geraRegistroComum(param, "0190", queMReg0190);
		gravaRegistro9900("0190", qtdReg0190);
		
		queMReg0190.clear();
	}


	// *******************************************************************
	// tipo de item: converte o USOPROD no código do registro 0200 (99 se não mapeado)
	// *******************************************************************
	private int getTipoItem(DynamicVO queDadosProd, DynamicVO queTGFPEM) {
		String strUsoProd;
		int result = 99;

		if (queTGFPEM == null) {
			// The usage from the company/product table takes precedence over the product's own.
			// Only the first character counts, and empty or unmapped values give 99.
			strUsoProd = StringUtils.getNullAsEmpty(queDadosProd.asString("USOPROD"));
		} else {
			strUsoProd = StringUtils.getNullAsEmpty(queTGFPEM.asString("USOPROD"));
		}
		if (!"".equals(strUsoProd)) {
			switch (strUsoProd.charAt(0)) {
			case 'C':
				result = 7;
				break;
			case 'E':
				result = 2;
				break;
			case 'M':
				result = 1;
				break;
			case 'P':
				result = 3;
				break;
			case 'R':
				result = 0;
				break;
			case 'V':
				result = 4;
				break;
			case 'I':
				result = 8;
				break;
			case 'S':
				result = 9;
				break;
			case 'O':
				result = 10;
				break;
			case '1':
				result = 5;
				break;
			case '2':
				result = 6;
				break;
			}
		}

		return result;
	}

	// *******************************************************************
	// gera registro 0200 (Identif. do Item)
	// *******************************************************************
	private void gravaRegistro0200(LivUEFDBean parametro) throws Exception {
		QueMReg0200Bean mReg0200;
		QueMReg0206Bean mReg0206;

		String codLst, strCodBarra, codGenero;
		BigDecimal cest;

		if (!registroMarcado("0200", ""))
			return;

		List<QueMReg0200Bean> queMReg0200 = new ArrayList<QueMReg0200Bean>();
		List<QueMReg0205Bean> queMReg0205 = new ArrayList<QueMReg0205Bean>();
		List<QueMReg0206Bean> queMReg0206 = new ArrayList<QueMReg0206Bean>();
		List<QueMReg0210Bean> queMReg0210 = new ArrayList<QueMReg0210Bean>();
		List<QueMReg0220Bean> queMReg0220 = new ArrayList<QueMReg0220Bean>();

		// Sorting here fixes the order of the 0200 lines. The 0205 to 0220 lines follow directly
		// after their own item.
		Collections.sort(cliProd0200);
		for (CliProd0200Bean mProd0200 : cliProd0200) {
			BackgroundProcess.getInstance().isCanceledProcess();

			// A product code equal to -999999999 means the record is built from the bean alone,
			// with no lookup in the product table.
			if ((int) mProd0200.getCodProd() == -999999999) {
				mReg0200 = new QueMReg0200Bean();
				mReg0200.setReg("0200");
				mReg0200.setCod_Item(mProd0200.getProdutoNfe());
				mReg0200.setDescr_Item(mProd0200.getDescrItem());
				mReg0200.setUnid_Inv(mProd0200.getUnidInv());
				// The item type is zero-padded to 2 digits. Example: 7 becomes "07".
				mReg0200.setTipo_Item(StringUtils.stringZero(String.valueOf(mProd0200.getTipoItem()), 2));
				// The CEST field is shown only for file version 10 or later.
				mReg0200.setCESTVisible(parametro.getVersaoArquivo() >= 10);

				queMReg0200.add(mReg0200);

				insereLinhaTXT(parametro, mReg0200, mReg0200.getReg());
				qtdReg0200++;
			} else {
				DynamicVO queDadosProdVO = null;
				try{
					queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto",
							BigDecimal.valueOf(mProd0200.getCodProd()));
				}catch (FinderException ignored){}

				// A missing product is skipped. This continue also skips the clears at the end of
				// the loop, but nothing was added to the lists in this pass, so they stay empty.
				if (queDadosProdVO == null) continue;

				DynamicVO queTGFPEM = null;
				try {
					queTGFPEM = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
							new Object[] { parametro.getCodEmpresa(), BigDecimal.valueOf(mProd0200.getCodProd()) });
				} catch (FinderException e) {
				}

				mReg0200 = new QueMReg0200Bean();
				mReg0200.setReg("0200");
				mReg0200.setCod_Item(mProd0200.getProdutoNfe());

				// The NF-e description is preferred, and the plain description is used when it is
				// empty.
				if ("".equals(StringUtils.getNullAsEmpty(queDadosProdVO.asString("DESCRPRODNFE")))) {
					mReg0200.setDescr_Item(StringUtils.trim((queDadosProdVO.asString("DESCRPROD"))));
				} else {
					mReg0200.setDescr_Item(StringUtils.trim((queDadosProdVO.asString("DESCRPRODNFE"))));
				}

				// GTIN type 1 uses the product code as the barcode, and type 2 uses the reference.
				// Any other type leaves it empty.
				if (queDadosProdVO.asInt("TIPGTINNFE") == 1) {
					strCodBarra = queDadosProdVO.asBigDecimalOrZero("CODPROD").toString();
				} else if (queDadosProdVO.asInt("TIPGTINNFE") == 2) {
					strCodBarra = StringUtils.getNullAsEmpty(queDadosProdVO.asString("REFERENCIA"));
				} else {
					strCodBarra = "";
				}
					mReg0200.setCod_Barra(StringUtils.trim(strCodBarra));

				mReg0200.setCod_Ant_Item("");
				mReg0200.setUnid_Inv(queDadosProdVO.asString("CODVOL"));
				mReg0200
						.setTipo_Item(StringUtils.stringZero(Integer.valueOf(getTipoItem(queDadosProdVO, queTGFPEM)), 2));

				// Only the first 8 characters of the NCM are used. When that is blank, the IPI
				// fiscal classification is used instead.
				mReg0200.setCod_Ncm(StringUtils.copy(queDadosProdVO.asString("NCM"), 1, 8).trim());

				if ("".equals(mReg0200.getCod_Ncm())) {
					mReg0200.setCod_Ncm(StringUtils
							.trim(StringUtils.copy(queDadosProdVO.asString("AliquotaIPI.CODFISIPI"), 1, 8)));
				}
				
				// The product's own EX code wins over the one from its IPI rate. Either is padded
				// to 3 digits, so 1 becomes "001". When both are zero, no EX value is set.
				if (queDadosProdVO.asInt("CODEXNCM") != 0) {
					mReg0200.setEx_Ipi(StringUtils.padl(queDadosProdVO.asInt("CODEXNCM"), 3, '0'));
				} else if (queDadosProdVO.asInt("AliquotaIPI.CODEXNCM") != 0) {
					mReg0200.setEx_Ipi(StringUtils.padl(queDadosProdVO.asInt("AliquotaIPI.CODEXNCM"), 3, '0'));
				}

				if ( queDadosProdVO.asBigDecimal("CODGENERO") != null) {
					codGenero = String.valueOf(queDadosProdVO.asBigDecimal("CODGENERO"));
					// Codes longer than 2 digits are kept as they are; shorter ones are
					// zero-padded. Example: 5 becomes "05".
					if (codGenero.length() > 2) {
						mReg0200.setCod_Gen(codGenero);
					} else {
						mReg0200.setCod_Gen(StringUtils.stringZero(codGenero, 2));
					}
				} else {
					mReg0200.setCod_Gen("");
				}

				if ( queDadosProdVO.asInt("CODLST") == 0) {
					mReg0200.setCod_Lst("");
				} else {
					// The service code is left-padded to 4 digits, and a dot goes before the last
					// two. Example: 107 becomes "0107", then "01.07".
					codLst = StringUtils.padl(String.valueOf(queDadosProdVO.asInt("CODLST")), 4, '0');
					codLst = codLst.substring(0, codLst.length() - 2) + "." + codLst.substring(codLst.length() - 2);

					mReg0200.setCod_Lst(codLst);
				}

				/*
				 * Alíquota interna de ICMS: a da empresa/produto, senão a do produto e, na falta de ambas,
				 * a alíquota ao consumidor.
				 */
				if (queTGFPEM != null && queTGFPEM.asBigDecimal("ALIQICMSINTEFD") != null) {
					mReg0200.setAliq_Icms(queTGFPEM.asBigDecimal("ALIQICMSINTEFD"));
				} else {
					if (queDadosProdVO.asBigDecimal("ALIQICMSINTEFD") != null)
						mReg0200.setAliq_Icms(queDadosProdVO.asBigDecimal("ALIQICMSINTEFD"));
					else
						mReg0200.setAliq_Icms(dmNumeracao.getAliqConsumidor(mProd0200.getCodProd(),
								queDadosProdVO.asInt("CODGRUPOPROD"), parametro.getCodEmpresa()));
				}

				mReg0200.setCESTVisible(parametro.getVersaoArquivo() >= 10);

				// A CEST from the company/product table is used even when it is zero. The
				// product's own CEST is written as empty when it is zero, and otherwise
				// zero-padded to 7 digits.
				if (queTGFPEM != null && queTGFPEM.asBigDecimal("CODESPECST") != null) {
					mReg0200.setCest(StringUtils.stringZero(queTGFPEM.asBigDecimal("CODESPECST").toString(), 7));
				} else {
					cest = BigDecimalUtil.getValueOrZero(queDadosProdVO.asBigDecimal("CODESPECST"));
					mReg0200.setCest((cest.intValue() == 0) ? "" : StringUtils.stringZero(cest, 7));
				}

				queMReg0200.add(mReg0200);
				insereLinhaTXT(parametro, mReg0200, mReg0200.getReg());
				qtdReg0200++;

				if (registroMarcado("0205", "")) {
					gravaRegistro0205(parametro, queMReg0205, mProd0200, mReg0200, queDadosProdVO);
					qtdReg0205 += geraRegistroComum(parametro, "0205", queMReg0205);
				}

				// Registro 0206


				if (registroMarcado("0206", "") && queDadosProdVO.asInt("CODANP") != 0) {
					mReg0206 = new QueMReg0206Bean();
					mReg0206.setReg("0206");
					mReg0206.setCod_Comb(
							StringUtils.getNullAsEmpty(queDadosProdVO.asBigDecimal("CODANP").toString()));
					queMReg0206.add(mReg0206);
					qtdReg0206 += geraRegistroComum(parametro, "0206", queMReg0206);
				}

				// Registro 0210
				if (registroMarcado("0210", "") && !cliMP0210.isEmpty()) {
					gravaRegistro0210(parametro, queMReg0210, BigDecimal.valueOf(mProd0200.getCodProd()));
					qtdReg0210 += geraRegistroComum(parametro, "0210", queMReg0210);
				}

				// Registro 0220
				if (registroMarcado("0220", "") && !cliVol0220.isEmpty()) {
					gravaRegistro0220(parametro, queMReg0220, BigDecimal.valueOf(mProd0200.getCodProd()));
					qtdReg0220 += geraRegistroComum(parametro, "0220", queMReg0220);
				}
			}
			// The per-product lists are cleared after every item, because each pass writes its own
			// lines. The counters keep growing, and the 9900 totals are written once, after the
			// loop.
			queMReg0200.clear();
			queMReg0205.clear();
			queMReg0206.clear();
			queMReg0210.clear();
			queMReg0220.clear();
		}

		gravaRegistro9900("0200", qtdReg0200);
		gravaRegistro9900("0205", qtdReg0205);
		gravaRegistro9900("0206", qtdReg0206);
		gravaRegistro9900("0210", qtdReg0210);
		gravaRegistro9900("0220", qtdReg0220);
	}

	private void gravaRegistro0220(LivUEFDBean parametro, List<QueMReg0220Bean> queMReg0220, BigDecimal codProd) {

		// A product with no conversion units produces no 0220 lines.
		List<CliVol0220Bean> c0220list = cliVol0220Prod.get(codProd);
		if(c0220list != null) {
			for (CliVol0220Bean c0220 : c0220list) {
				QueMReg0220Bean reg0220 = new QueMReg0220Bean();
				reg0220.setReg("0220");
				reg0220.setUnid_Conv(c0220.getCodvol());
				reg0220.setFat_Conv(c0220.getFatorConversao());
				queMReg0220.add(reg0220);
			}
		}
	}

	private void gravaRegistro0210(LivUEFDBean parametro, List<QueMReg0210Bean> queMReg0210, BigDecimal codProd) {
		for (CliMP0210Bean mp0210 : cliMP0210.values()) {
			if (mp0210.getCodProd() == codProd.longValue()) {

				QueMReg0210Bean reg0210 = new QueMReg0210Bean();
				reg0210.setReg("0210");
				reg0210.setChave(String.valueOf(mp0210.getCodProd()));
				reg0210.setCodItemComp(mp0210.getProdutoNfe());
				reg0210.setQtdComp(BigDecimal.ZERO);
				reg0210.setPerda(BigDecimal.ZERO);

				// Quantity per unit and loss stay at zero unless both the produced and the
				// component quantities are positive. This keeps the divisions below from dividing
				// by zero.
				if (mp0210.getQtdProd().compareTo(BigDecimal.ZERO) > 0
						&& mp0210.getQtdComp().compareTo(BigDecimal.ZERO) > 0) {

					// Loss is computed only when the quantity spent is at least the component
					// quantity, so a shortfall leaves it at zero. Example: spent 12, component 10
					// gives (12 - 10) / 10 * 100 = 20.0000, rounded to 4 places.
					if (mp0210.getQtdGasta().compareTo(mp0210.getQtdComp()) >= 0) {
						reg0210.setPerda(BigDecimalUtil.getRounded(((mp0210.getQtdGasta().doubleValue()
								- mp0210.getQtdComp().doubleValue()) / mp0210.getQtdComp().doubleValue()) * 100, 4));
						// A loss of 100 or more is written as 99.
						if (reg0210.getPerda().doubleValue() >= 100) {
							reg0210.setPerda(BigDecimal.valueOf(99));
						}
					}
					// The component quantity is divided by the produced quantity and rounded to 6
					// places. Example: 10 / 4 = 2.500000.
					reg0210.setQtdComp(BigDecimalUtil
							.getRounded(mp0210.getQtdComp().doubleValue() / mp0210.getQtdProd().doubleValue(), 6));
				}

				queMReg0210.add(reg0210);
			}
		}

		// Records are ordered by the key compared as text, then by component item. Every record in
		// one call shares the same product key, so in practice the component item decides the
		// order.
		Collections.sort(queMReg0210, new Comparator<QueMReg0210Bean>() {
			@Override
			public int compare(QueMReg0210Bean o1, QueMReg0210Bean o2) {
				int r1 = o1.getChave().compareTo(o2.getChave());
				if (r1 != 0)
					return r1;
				return o1.getCodItemComp().compareTo(o2.getCodItemComp());
			}
		});
	}

}
