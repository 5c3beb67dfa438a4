package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF100Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import org.apache.commons.lang.math.NumberUtils;

public class EfdPisCofinsFileService {

	/**
	 * Writes day, month and four-digit year with no separators, giving eight characters.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

	private DynamicVO empSendoGerada = null;
	private LivDEFD dmEFD = null;
	
	private BigDecimal fEmpresaUnificada;

	/**
	 * Keeps F010 from being written more than once.
	 */
	private boolean booGravouF010 = false;

	/**
	 * A running count of F111 lines written by gravaRegistroF111 from the F100 loops.
	 */
	private int qtdRegF111;

	/**
	 * Carries the data for one F111 entry. Numeric keys start at zero and text starts empty, while
	 * indOrigProcesso, dtOperacao and valor start as null.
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

	/**
	 * Selects which tax an F111 entry is built for. F100 uses only PIS and COFINS.
	 */
	private enum TipoImposto {
		PIS, PISRET, COFINS, COFINSRET, INSS
	}

	// Writes the F100 lines (financial operations, accessory expenses of notes, interest,
	// discounts and fines) with their F111 entries; returns the number of F100 lines written.
	private int gravaRegistroF100(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		// When F100 is not selected, nothing is opened and no F100 or F111 lines are written.
		if (!this.dmEFD.registroMarcado("F100")) {
			return 0;
		}

		ResultSet regF100Rs = null;
		ResultSet regF100RsNotas = null;
		ResultSet regF100RsJuros = null;
		ResultSet regF100RsDescontos = null;
		ResultSet regF100RsMultas = null;

		ResultSet rsEmpresa = this.dmEFD.AbrequeEmpresa(codEmp);

		// F100 is only produced when the company has both PIS and COFINS marked "S". Otherwise the
		// method falls through and returns 0.
		if ((rsEmpresa.next()) && ("S".equals(rsEmpresa.getString("TEMPIS"))) && ("S".equals(rsEmpresa.getString("TEMCOFINS")))) {
			int result = 0;
			int cst = 0;
			int recDesp = 0;

			Timestamp datOperacao = null;
			String indOper = null;
			boolean booGravarF100 = false;

			String strMensagem = "";

			regF100Rs = this.dmEFD.abreRegF100(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"));
			regF100RsJuros = this.dmEFD.abreRegF100Juros(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"));
			regF100RsDescontos = this.dmEFD.abreRegF100Descontos(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"));
			regF100RsMultas = this.dmEFD.abreRegF100Multas(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"));
			try {
				while (regF100Rs.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					// Rows with a zero VALOR are skipped entirely, so they produce no F100 line,
					// no F111 lines and no F010 line.
					if (regF100Rs.getBigDecimal("VALOR").compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
					
					recDesp = regF100Rs.getInt("RECDESP");

					datOperacao = regF100Rs.getTimestamp("DATOPERACAO");
					
					cst = regF100Rs.getInt("CSTPIS");

					// The CST is taken from PIS, and from COFINS only when the PIS CST reads as 0.
					// That includes SQL NULL, because getInt returns 0 for it.
					if (cst == 0) {
						cst = regF100Rs.getInt("CSTCOFINS");
					}

					indOper = calcularIndOper(recDesp, cst, params);

					// A null indicator from calcularIndOper means the row is not written, and no
					// F111 lines are produced for it.
					booGravarF100 = indOper != null;

					if (booGravarF100) {
						queMRegF100Bean regF100 = new queMRegF100Bean();

						regF100.setReg("F100");
						regF100.setChave(regF100Rs.getString("CODPARC"));
						regF100.setCodPart(BasDTSIService.formatCodpart(regF100Rs.getString("CODPARC")));

						// The credit origin is "1" for a foreign country and "0" otherwise.
						if (ehPaisEstrangeiro(regF100Rs.getBigDecimal("CODPAIS"))) {
							regF100.setIndOrigCred("1");
						} else {
							regF100.setIndOrigCred("0");
						}

						regF100.setDescDocOper(this.dmEFD.getDescrTipTit(regF100Rs.getBigDecimal("CODTIPTIT")));

						regF100.setIndOper(indOper);
						regF100.setDtOper(DATE_FORMAT.format(datOperacao));
						regF100.setVlOper(regF100Rs.getBigDecimal("VALOR"));
						// The CST is left-padded to two digits. For example, "1" becomes "01".
						regF100.setCstPis(StringUtils.padl(regF100Rs.getString("CSTPIS"), 2, '0'));
						// PIS and COFINS share the operation value as their base.
						regF100.setVlBcPis(regF100.getVlOper());
						regF100.setAliqPis(PersistenceHelper.formatBigDecimal(regF100Rs.getBigDecimal("ALIQUOTAPIS"), 4));
						// VL_PIS is the base times the column rate divided by CEM_VALUE, rounded
						// to 2 places. If CEM_VALUE is 100, a base of 1000.00 at a rate of 1.65
						// gives 16.50.
						regF100.setVlPis(BigDecimalUtil.getRounded(regF100.getVlBcPis().multiply(regF100Rs.getBigDecimal("ALIQUOTAPIS")).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setCstCofins(StringUtils.padl(regF100Rs.getString("CSTCOFINS"), 2, '0'));
						regF100.setVlBcCofins(regF100.getVlOper());
						regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(regF100Rs.getBigDecimal("ALIQUOTACOFINS"), 4));
						regF100.setVlCofins(BigDecimalUtil.getRounded(regF100.getVlBcCofins().multiply(regF100Rs.getBigDecimal("ALIQUOTACOFINS")).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setNatBcCred(regF100Rs.getString("NATBCCRED"));
						regF100.setCodItem("");
						regF100.setCodCta(getCtaCtbF100(regF100Rs));
						regF100.setCodCcus(getCentroDeCustoF100(regF100Rs));
						
						regF100.setTipoRegistro("Financeiro de " + (recDesp == 1 ? " receita" : "despesa"));
						
						strMensagem = String.format("TIPO_REGISTRO: %s. CODPARC: %s. DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s. DESCR.OPERAÇÃO: %s.", "Financeiro de " + (recDesp == 1 ? "receita" : "despesa"),
								regF100.getChave(), regF100.getDtOper(), regF100.getCstPis(), regF100.getCstCofins(), regF100.getDescDocOper());
						
						guardarContaContabil(getCtaCtbF100(regF100Rs), "F100", strMensagem);
						
						// An empty cost center is stored as zero.
						this.dmEFD.guardarCentroCusto(StringUtils.isEmpty(regF100.getCodCcus()) ? BigDecimal.ZERO : new BigDecimal(regF100.getCodCcus()));

						// In this loop the partner is stored against the unified company. The
						// other loops store it against codEmp.
						this.dmEFD.guardarParceiro(regF100Rs.getBigDecimal("CODPARC"), this.fEmpresaUnificada);

						result++;

						// The F010 line has to be in the file before the first F100 line of the
						// company. It is only generated while booGravouF010 is false, right before
						// the first F100 line is inserted.
						if (!this.booGravouF010) {
							geraRegistroF010(codEmp);
						}

						// The F100 line is inserted before its F111 lines so that they follow it
						// in the file.
						insereLinhaTxt(regF100, regF100.getReg());

						// One F111 data set is built per tax. Both sets share the operation date,
						// partner and value.
						DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, regF100Rs, null);
						dadosProcPis.dtOperacao = datOperacao;
						dadosProcPis.codParceiro = regF100Rs.getBigDecimal("CODPARC");
						dadosProcPis.valor = regF100Rs.getBigDecimal("VALOR");

						DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, regF100Rs, null);
						dadosProcCofins.dtOperacao = datOperacao;
						dadosProcCofins.codParceiro = dadosProcPis.codParceiro;
						dadosProcCofins.valor = dadosProcPis.valor;

						// This adds up the F111 lines written for PIS and for COFINS. qtdRegF111
						// is a field and is not reset here, so it keeps growing across calls.
						this.qtdRegF111 += gravaRegistroF111(regF100.getTipoRegistro(), dadosProcPis) + gravaRegistroF111(regF100.getTipoRegistro(), dadosProcCofins);
					}
				}
				this.dmEFD.limpaMemTGFTIT();

				if ((params.isPisCofinsDespAceSepF100()) && (StringUtils.isNotEmpty(params.getCstPisCofins()))) {
					// Only the first character of the parameter is used as the CST. For example,
					// "50" gives 5. A non-digit first character gives 0, which skips the whole
					// accessory-expense block.
					cst = NumberUtils.toInt(org.apache.commons.lang.StringUtils.substring(params.getCstPisCofins(), 0, 1));

					if (cst != 0) {
						regF100RsNotas = this.dmEFD.abreRegF100Notas(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"));
						// Notes, interest, discounts and fines are all passed to calcularIndOper
						// as recDesp 1.
						recDesp = 1;

						while (regF100RsNotas.next()) {
							datOperacao = regF100RsNotas.getTimestamp("DHMOV");

							indOper = calcularIndOper(recDesp, cst, params);

							booGravarF100 = indOper != null;

							if (booGravarF100) {
								queMRegF100Bean regF100 = new queMRegF100Bean();

								regF100.setReg("F100");
								regF100.setIndOper(indOper);
								// Here the participant code is left-padded with zeros to 9
								// characters instead of going through
								// BasDTSIService.formatCodpart.
								regF100.setCodPart(StringUtils.padl(regF100RsNotas.getString("CODPARC"), 9, '0'));
								regF100.setDtOper(DATE_FORMAT.format(datOperacao));
								// VLRCTBPIS is used as the operation value and as both the PIS and
								// COFINS bases.
								regF100.setVlOper(regF100RsNotas.getBigDecimal("VLRCTBPIS"));
								regF100.setCstPis(StringUtils.padl(cst, 2, '0'));
								regF100.setVlBcPis(regF100RsNotas.getBigDecimal("VLRCTBPIS"));
								regF100.setAliqPis(PersistenceHelper.formatBigDecimal(params.getAliqPis(), 4));
								// Unlike the first loop, the tax is computed from the rate after
								// it has been formatted to 4 places. This keeps VL_PIS consistent
								// with the ALIQ_PIS written in the line.
								regF100.setVlPis(BigDecimalUtil.getRounded(regF100.getVlBcPis().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqPis())).divide(BigDecimalUtil.CEM_VALUE), 2));
								regF100.setCstCofins(StringUtils.padl(cst, 2, '0'));
								regF100.setVlBcCofins(regF100RsNotas.getBigDecimal("VLRCTBPIS"));
								regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(params.getAliqCofins(), 4));
								regF100.setVlCofins(BigDecimalUtil.getRounded(regF100.getVlBcCofins().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqCofins())).divide(BigDecimalUtil.CEM_VALUE), 2));
								regF100.setNatBcCred("");
								regF100.setIndOrigCred("0");
								regF100.setDescDocOper(String.format("Despesas Acessórias. Nro Nota: %S. Série Nota: %s.", regF100RsNotas.getBigDecimal("NUNOTA"), regF100RsNotas.getString("SERIENOTA")));

								regF100.setChave(regF100RsNotas.getString("CODPARC"));
								regF100.setCodItem("");
								regF100.setCodCta(StringUtils.trim(regF100RsNotas.getString("CTACTB")));
								// A CODCENCUS of 0 becomes an empty code. getLong also returns 0
								// for SQL NULL.
								regF100.setCodCcus(regF100RsNotas.getLong("CODCENCUS") != 0 ? Long.toString(regF100RsNotas.getLong("CODCENCUS")) : "");
								
								regF100.setTipoRegistro("Nota");
								
								strMensagem = String.format("TIPO_REGISTRO: %s. CODPARC: %s. DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s. DESCR.OPERAÇÃO: %s.", "Nota",
										regF100.getCodPart(), regF100.getDtOper(), regF100.getCstCofins(), regF100.getCstCofins(), regF100.getDescDocOper());
								
								guardarContaContabil(regF100RsNotas.getString("CTACTB"), "F100", strMensagem);
								
								this.dmEFD.guardarCentroCusto(regF100RsNotas.getBigDecimal("CODCENCUS"));

								this.dmEFD.guardarParceiro(regF100RsNotas.getBigDecimal("CODPARC"), codEmp);

								result++;

								if (!this.booGravouF010) {
									geraRegistroF010(codEmp);
								}

								insereLinhaTxt(regF100, regF100.getReg());

								// Accessory-expense notes write their F111 lines through a
								// separate method. Those lines are not added to qtdRegF111 here.
								gravaRegistroF111PisCofinsDesp(regF100, regF100RsNotas, datOperacao);
							}
						}
					}
				}

				while (regF100RsJuros.next()) {
					datOperacao = regF100RsJuros.getTimestamp("DHBAIXA");

					// Here the CST is the second character of the code. For example, "01" gives 1.
					// A code shorter than two characters, or null, gives 0, which is still passed
					// to calcularIndOper.
					cst = NumberUtils.toInt(org.apache.commons.lang.StringUtils.substring(regF100RsJuros.getString("CODSTPISCFJUROS"), 1, 2));

					recDesp = 1;

					indOper = calcularIndOper(recDesp, cst, params);

					booGravarF100 = indOper != null;

					if (booGravarF100) {
						queMRegF100Bean regF100 = new queMRegF100Bean();

						regF100.setReg("F100");
						regF100.setIndOper(indOper);
						regF100.setCodPart(StringUtils.padl(regF100RsJuros.getString("CODPARC"), 9, '0'));
						regF100.setDtOper(DATE_FORMAT.format(datOperacao));

						// Negative interest totals are clamped to zero, both as the operation
						// value and as the bases. Fines are clamped the same way.
						regF100.setVlOper(regF100RsJuros.getBigDecimal("TOTJUROS").max(BigDecimal.ZERO));
						regF100.setCstPis(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcPis(regF100RsJuros.getBigDecimal("TOTJUROS").max(BigDecimal.ZERO));
						regF100.setAliqPis(PersistenceHelper.formatBigDecimal(regF100RsJuros.getBigDecimal("ALIQPISJUROS"), 4));
						regF100.setVlPis(BigDecimalUtil.getRounded(regF100.getVlBcPis().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqPis())).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setCstCofins(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcCofins(regF100RsJuros.getBigDecimal("TOTJUROS").max(BigDecimal.ZERO));
						regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(regF100RsJuros.getBigDecimal("ALIQCFJUROS"), 4));
						regF100.setVlCofins(BigDecimalUtil.getRounded(regF100.getVlBcCofins().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqCofins())).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setNatBcCred(regF100RsJuros.getString("NATBCCRED"));

						if (ehPaisEstrangeiro(regF100RsJuros.getBigDecimal("CODPAIS"))) {
							regF100.setIndOrigCred("1");
						} else {
							regF100.setIndOrigCred("0");
						}

						regF100.setCodCta(StringUtils.trim(regF100RsJuros.getString("CTACTB")));
						regF100.setCodCcus(regF100RsJuros.getLong("CODCENCUS") != 0 ? Long.toString(regF100RsJuros.getLong("CODCENCUS")) : "");
						
						regF100.setTipoRegistro("Juros de receita");
						
						strMensagem = String.format("TIPO_REGISTRO: %s. CODPARC: %s. DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s. DESCR.OPERAÇÃO: %s.",
								"Juro de Receita",
								regF100.getCodPart(), regF100.getDtOper(),
								regF100.getCstCofins(), regF100.getCstCofins(),
								regF100.getDescDocOper());
						
						guardarContaContabil(regF100RsJuros.getString("CTACTB"), "F100", strMensagem );
						
						this.dmEFD.guardarCentroCusto(regF100RsJuros.getBigDecimal("CODCENCUS"));
						regF100.setDescDocOper(this.dmEFD.getDescrTipTit(regF100RsJuros.getBigDecimal("CODTIPTIT")));

						this.dmEFD.guardarParceiro(regF100RsJuros.getBigDecimal("CODPARC"), codEmp);

						result++;

						if (!this.booGravouF010) {
							geraRegistroF010(codEmp);
						}

						insereLinhaTxt(regF100, regF100.getReg());

						DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, regF100RsJuros, null);
						dadosProcPis.dtOperacao = datOperacao;
						dadosProcPis.codParceiro = regF100RsJuros.getBigDecimal("CODPARC");
						// For interest, discounts and fines the F111 data carries a value of zero.
						// Only the financial rows carry VALOR.
						dadosProcPis.valor = BigDecimal.ZERO;

						DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, regF100RsJuros, null);
						dadosProcCofins.dtOperacao = datOperacao;
						dadosProcCofins.codParceiro = dadosProcPis.codParceiro;
						dadosProcCofins.valor = BigDecimal.ZERO;

						this.qtdRegF111 += gravaRegistroF111(regF100.getTipoRegistro(), dadosProcPis) + gravaRegistroF111(regF100.getTipoRegistro(), dadosProcCofins);
					}
				}

				while (regF100RsDescontos.next()) {
					datOperacao = regF100RsDescontos.getTimestamp("DHBAIXA");

					cst = NumberUtils.toInt(org.apache.commons.lang.StringUtils.substring(regF100RsDescontos.getString("CODSTPISCFDESC"), 1, 2));

					recDesp = 1;

					indOper = calcularIndOper(recDesp, cst, params);

					booGravarF100 = indOper != null;

					if (booGravarF100) {
						queMRegF100Bean regF100 = new queMRegF100Bean();

						regF100.setReg("F100");
						regF100.setIndOper(indOper);
						regF100.setCodPart(StringUtils.padl(regF100RsDescontos.getString("CODPARC"), 9, '0'));
						regF100.setDtOper(DATE_FORMAT.format(datOperacao));

						regF100.setVlOper(regF100RsDescontos.getBigDecimal("TOTDESCDESP"));
						regF100.setCstPis(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcPis(regF100RsDescontos.getBigDecimal("TOTDESCDESP"));
						regF100.setAliqPis(PersistenceHelper.formatBigDecimal(regF100RsDescontos.getBigDecimal("ALIQPISDESC"), 4));
						regF100.setVlPis(BigDecimalUtil.getRounded(regF100.getVlBcPis().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqPis())).divide(BigDecimalUtil.CEM_VALUE),
								2));
						regF100.setCstCofins(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcCofins(regF100RsDescontos.getBigDecimal("TOTDESCDESP"));
						regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(regF100RsDescontos.getBigDecimal("ALIQCFDESC"), 4));
						regF100.setVlCofins(BigDecimalUtil.getRounded(
								regF100.getVlBcCofins().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqCofins())).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setNatBcCred(regF100RsDescontos.getString("NATBCCRED"));

						if (ehPaisEstrangeiro(regF100RsDescontos.getBigDecimal("CODPAIS"))) {
							regF100.setIndOrigCred("1");
						} else {
							regF100.setIndOrigCred("0");
						}

						regF100.setCodCta(StringUtils.trim(regF100RsDescontos.getString("CTACTB")));
						regF100.setCodCcus(regF100RsDescontos.getLong("CODCENCUS") != 0 ? Long.toString(regF100RsDescontos.getLong("CODCENCUS")) : "");
						
						regF100.setTipoRegistro("Desconto de despesa");
						
						strMensagem = String.format("TIPO_REGISTRO: %s. CODPARC: %s. DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s. DESCR.OPERAÇÃO: %s.", "Descontos",
								regF100.getCodPart(), regF100.getDtOper(), regF100.getCstCofins(), regF100.getCstCofins(), regF100.getDescDocOper());
						
						guardarContaContabil(regF100RsDescontos.getString("CTACTB"), "F100", strMensagem);
						
						this.dmEFD.guardarCentroCusto(regF100RsDescontos.getBigDecimal("CODCENCUS"));
						
						regF100.setDescDocOper(this.dmEFD.getDescrTipTit(regF100RsDescontos.getBigDecimal("CODTIPTIT")));

						this.dmEFD.guardarParceiro(regF100RsDescontos.getBigDecimal("CODPARC"), codEmp);

						result++;

						if (!this.booGravouF010) {
							geraRegistroF010(codEmp);
						}

						insereLinhaTxt(regF100, regF100.getReg());

						DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, regF100RsDescontos, null);
						dadosProcPis.dtOperacao = datOperacao;
						dadosProcPis.codParceiro = regF100RsDescontos.getBigDecimal("CODPARC");
						dadosProcPis.valor = BigDecimal.ZERO;
						// Discounts carry no note number in their F111 data.
						dadosProcPis.nunota = BigDecimal.ZERO;

						DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, regF100RsDescontos, null);
						dadosProcCofins.dtOperacao = datOperacao;
						dadosProcCofins.codParceiro = dadosProcPis.codParceiro;
						dadosProcCofins.valor = BigDecimal.ZERO;
						dadosProcCofins.nunota = BigDecimal.ZERO;

						this.qtdRegF111 += gravaRegistroF111(regF100.getTipoRegistro(), dadosProcPis) + gravaRegistroF111(regF100.getTipoRegistro(), dadosProcCofins);
					}
				}

				while (regF100RsMultas.next()) {
					// Fines have no movement date of their own, so they are dated at the end of
					// the period.
					datOperacao = params.getDtFinal();

					cst = NumberUtils.toInt(org.apache.commons.lang.StringUtils.substring(regF100RsMultas.getString("CODSTPISCFMULT"), 1, 2));

					recDesp = 1;

					indOper = calcularIndOper(recDesp, cst, params);

					booGravarF100 = indOper != null;

					if (booGravarF100) {
						queMRegF100Bean regF100 = new queMRegF100Bean();

						regF100.setReg("F100");
						regF100.setIndOper(indOper);
						regF100.setCodPart(StringUtils.padl(regF100RsMultas.getString("CODPARC"), 9, '0'));
						regF100.setDtOper(DATE_FORMAT.format(datOperacao));

						regF100.setVlOper(regF100RsMultas.getBigDecimal("TOTDESCMULT").max(BigDecimal.ZERO));
						regF100.setCstPis(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcPis(regF100RsMultas.getBigDecimal("TOTDESCMULT").max(BigDecimal.ZERO));
						regF100.setAliqPis(PersistenceHelper.formatBigDecimal(regF100RsMultas.getBigDecimal("ALIQPISMULT"), 4));
						regF100.setVlPis(BigDecimalUtil.getRounded(regF100.getVlBcPis().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqPis())).divide(BigDecimalUtil.CEM_VALUE),
								2));

						regF100.setCstCofins(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcCofins(regF100RsMultas.getBigDecimal("TOTDESCMULT").max(BigDecimal.ZERO));
						regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(regF100RsMultas.getBigDecimal("ALIQCFMULT"), 4));
						regF100.setVlCofins(BigDecimalUtil.getRounded(
								regF100.getVlBcCofins().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqCofins())).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setNatBcCred(regF100RsMultas.getString("NATBCCRED"));

						if (ehPaisEstrangeiro(regF100RsMultas.getBigDecimal("CODPAIS"))) {
							regF100.setIndOrigCred("1");
						} else {
							regF100.setIndOrigCred("0");
						}

						regF100.setCodCta(StringUtils.trim(regF100RsMultas.getString("CTACTB")));
						regF100.setCodCcus(regF100RsMultas.getLong("CODCENCUS") != 0 ? Long.toString(regF100RsMultas.getLong("CODCENCUS")) : "");
						regF100.setTipoRegistro("Multa de receita");
						
						strMensagem = String.format("TIPO_REGISTRO: %s. CODPARC: %s. DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s. DESCR.OPERAÇÃO: %s.", "Multas",
										regF100.getCodPart(), regF100.getDtOper(), regF100.getCstCofins(), regF100.getCstCofins(), regF100.getDescDocOper());
						guardarContaContabil(regF100RsMultas.getString("CTACTB"), "F100", strMensagem);
						this.dmEFD.guardarCentroCusto(regF100RsMultas.getBigDecimal("CODCENCUS"));
						regF100.setDescDocOper(this.dmEFD.getDescrTipTit(regF100RsMultas.getBigDecimal("CODTIPTIT")));

						this.dmEFD.guardarParceiro(regF100RsMultas.getBigDecimal("CODPARC"), codEmp);

						result++;

						if (!this.booGravouF010) {
							geraRegistroF010(codEmp);
						}

						insereLinhaTxt(regF100, regF100.getReg());

						DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, regF100RsMultas, null);
						dadosProcPis.dtOperacao = datOperacao;
						dadosProcPis.codParceiro = regF100RsMultas.getBigDecimal("CODPARC");
						dadosProcPis.valor = BigDecimal.ZERO;

						DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, regF100RsMultas, null);
						dadosProcCofins.dtOperacao = datOperacao;
						dadosProcCofins.codParceiro = dadosProcPis.codParceiro;
						dadosProcCofins.valor = dadosProcPis.valor;

						this.qtdRegF111 += gravaRegistroF111(regF100.getTipoRegistro(), dadosProcPis) + gravaRegistroF111(regF100.getTipoRegistro(), dadosProcCofins);
					}
				}
			} finally {
				this.dmEFD.closeRegF100(regF100Rs);
				// The notes set is only opened when the accessory-expense parameter is set and its
				// CST is non-zero, so it can still be null here.
				if (regF100RsNotas != null) {
					regF100RsNotas.close();
				}
			}
			// The count covers every F100 line written, from the financial rows, notes, interest,
			// discounts and fines.
			return result;
		}

		// This is reached when the company row is missing or lacks PIS or COFINS.
		rsEmpresa.close();
		return 0;
	}
}
