package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.TipoRegistro;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF130Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF510Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF525Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF550Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Writes the F-block records of the EFD PIS/COFINS file for one company. The qtdReg counters only
 * accumulate and are never reset here, so they keep totals across calls on the same instance.
 */
public class EfdPisCofinsFileService {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	private DynamicVO empSendoGerada = null;
	private static MathContext mathContext;
	private LivDEFD dmEFD = null;
	private boolean booGravouF010 = false;
	private int qtdRegF600;
	private int qtdRegF500;
	private int qtdRegF509;
	private int qtdRegF510;
	private int qtdRegF525;
	private int qtdRegF550;
	private int qtdRegF559;
	private int qtdRegF560;
	private int qtdRegP199;

	/**
	 * Emits one F200 line per row of queRegF200 and returns the count. Returns 0 without querying
	 * when F200 is not selected.
	 */
	private int gravaRegistroF200(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		String regF200boxDesc="";
		if (!(dmEFD.registroMarcado("F200")))
			return 0;

		int result = 0;
		ResultSet regF200Rs = null;
		try {
			dmEFD.queRegF200.setNamedParameter("CODEMP", codEmp);
			dmEFD.queRegF200.setNamedParameter("DATINI", params.getDtInicial());
			dmEFD.queRegF200.setNamedParameter("YEARMONTHINI", TimeUtils.getYearMonth(params.getDtInicial()));
			dmEFD.queRegF200.setNamedParameter("DATFIM", params.getDtFinal());
			regF200Rs = new ResultSetDecorator(dmEFD.queRegF200.executeQuery());

			BigDecimal perCenRec = new BigDecimal(0);
			while (regF200Rs.next()) {
				// Called once per row, between rows; its return value is not used here.
				BackgroundProcess.getInstance().isCanceledProcess();

				// Received share of the sale, in percent: (VLRECACUM + VLTOTREC) / VLTOTVEND *
				// 100. For example, (30000 + 20000) / 200000 * 100 = 25. A zero VLTOTVEND makes
				// the division throw ArithmeticException.
				perCenRec = regF200Rs.getBigDecimal("VLRECACUM").add(regF200Rs.getBigDecimal("VLTOTREC")).divide(regF200Rs.getBigDecimal("VLTOTVEND"), mathContext).multiply(new BigDecimal(100));
				regF200boxDesc =  getDescRegF200box (regF200Rs.getBigDecimal("NUMCONT"), regF200Rs.getBigDecimal("CODPROD"));
				queMRegF200Bean regF200 = new queMRegF200Bean();
				regF200.setReg("F200");
				regF200.setIndOper(StringUtils.stringZero(regF200Rs.getString("INDOPER"), 2));
				regF200.setUnidImob(StringUtils.stringZero(regF200Rs.getString("UNIDIMOB"), 2));
				regF200.setIdentEmp(regF200Rs.getString("IDENTEMP"));
				// The extra description text is appended first, and the result is cut to at most
				// 89 characters, since the substring end index is exclusive.
				regF200.setDescUnidImob(org.apache.commons.lang.StringUtils.substring(regF200Rs.getString("DESCUNIDIMOB")+regF200boxDesc, 0, 89));
				regF200.setNumCont(regF200Rs.getBigDecimal("NUMCONT").toString());
				regF200.setCpfCnpjAdqu(regF200Rs.getString("CPFCNPJADQU"));
				regF200.setDtOper(DATE_FORMAT.format(regF200Rs.getDate("DTOPER")));
				regF200.setVlTotVend(regF200Rs.getBigDecimal("VLTOTVEND"));
				regF200.setVlRecAcum(regF200Rs.getBigDecimal("VLRECACUM"));
				regF200.setVlTotRec(regF200Rs.getBigDecimal("VLTOTREC"));
				regF200.setCstPis(StringUtils.stringZero(regF200Rs.getString("CSTPIS"), 2));
				regF200.setVlBcPis(regF200Rs.getBigDecimal("VLBCPIS"));
				regF200.setAliqPis(regF200Rs.getBigDecimal("ALIQPIS"));
				regF200.setVlPis(regF200Rs.getBigDecimal("VLPIS"));
				regF200.setCstCofins(StringUtils.stringZero(regF200Rs.getString("CSTCOFINS"), 2));
				regF200.setVlBcCofins(regF200Rs.getBigDecimal("VLBCCOFINS"));
				regF200.setAliqCofins(regF200Rs.getBigDecimal("ALIQCOFINS"));
				regF200.setVlCofins(regF200Rs.getBigDecimal("VLCOFINS"));
				regF200.setPercRecReceb(perCenRec);
				regF200.setIndNatEmp(regF200Rs.getString("INDNATEMP"));
				regF200.setDesInfCom(regF200Rs.getString("DESINFCOM"));

				// F010 has to be written before its first child line. Because this runs inside the
				// loop, a query with no rows writes no F010.
				if (!(this.booGravouF010)) {
					this.geraRegistroF010(codEmp);
				}

				this.insereLinhaTxt(regF200, regF200.getReg());
				result++;
			}
		} finally {
			if (regF200Rs != null) {
				try {
					regF200Rs.close();
				} catch (Exception ignored) {
				}
			}
		}

		return result;
	}
	/**
	 * Alternative F200 source whose columns already carry the file-layout names. Values are used
	 * as returned, without the zero padding done in gravaRegistroF200.
	 */
	private int gravaRegistroF200Estilo(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		if (!(dmEFD.registroMarcado("F200")))
			return 0;

		int result = 0;
		ResultSet regF200Rs = null;
		try {
			dmEFD.queRegF200Estilo.setNamedParameter("CODEMP", codEmp);
			dmEFD.queRegF200Estilo.setNamedParameter("DATINI", params.getDtInicial());
			dmEFD.queRegF200Estilo.setNamedParameter("DATFIM", params.getDtFinal());
			regF200Rs = new ResultSetDecorator(dmEFD.queRegF200Estilo.executeQuery());
			while (regF200Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				queMRegF200Bean regF200 = new queMRegF200Bean();
				regF200.setReg(regF200Rs.getString("REG"));
				regF200.setIndOper(regF200Rs.getString("IND_OPER"));
				regF200.setUnidImob(regF200Rs.getString("UNID_IMOB"));
				regF200.setIdentEmp(regF200Rs.getString("IDENT_EMP"));
				regF200.setDescUnidImob(regF200Rs.getString("DESC_UNID_IMOB"));
				regF200.setNumCont(regF200Rs.getString("NUM_CONT"));
				regF200.setCpfCnpjAdqu(regF200Rs.getString("CPF_CNPJ_ADQU"));
				regF200.setDtOper(DATE_FORMAT.format(regF200Rs.getDate("DT_OPER")));
				regF200.setVlTotVend(regF200Rs.getBigDecimal("VL_TOT_VEND"));
				regF200.setVlRecAcum(regF200Rs.getBigDecimal("VL_REC_ACUM"));
				regF200.setVlTotRec(regF200Rs.getBigDecimal("VL_TOT_REC"));
				regF200.setCstPis(regF200Rs.getString("CST_PIS"));
				regF200.setVlBcPis(regF200Rs.getBigDecimal("VL_BC_PIS"));
				regF200.setAliqPis(regF200Rs.getBigDecimal("ALIQ_PIS"));
				regF200.setVlPis((regF200Rs.getBigDecimal("VL_PIS")));
				regF200.setCstCofins(regF200Rs.getString("CST_COFINS"));
				regF200.setVlBcCofins(regF200Rs.getBigDecimal("VL_BC_COFINS"));
				regF200.setAliqCofins(regF200Rs.getBigDecimal("ALIQCOFINS"));
				regF200.setVlCofins(regF200Rs.getBigDecimal("VL_COFINS"));
				// When PERC_REC_RECEB is null or empty, the numeric field is hidden and the style
				// field is shown with empty text instead.
				if(StringUtils.getEmptyAsNull(regF200Rs.getString("PERC_REC_RECEB"))!=null){
					regF200.setPercRecReceb(regF200Rs.getBigDecimal("PERC_REC_RECEB"));
				}else{
					regF200.setPERCRECRECEBESTILOVisible(true);
					regF200.setPERCRECRECEBVisible(false);
					regF200.setPercRecRecebEstilo("");
				}
				regF200.setIndNatEmp(regF200Rs.getString("IND_NAT_EMP"));
				regF200.setDesInfCom(regF200Rs.getString("INF_COMP"));

				if (!(this.booGravouF010)) {
					this.geraRegistroF010(codEmp);
				}

				this.insereLinhaTxt(regF200, regF200.getReg());
				result++;
			}
		} finally {
			if (regF200Rs != null) {
				try {
					regF200Rs.close();
				} catch (Exception ignored) {
				}
			}
		}

		return result;
	}

	private int gravaRegistroF130(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		if (!(dmEFD.registroMarcado("F130")))
			return 0;

		int result = 0;
		ResultSet regF130Rs = dmEFD.abreRegF130(codEmp, params.getDtInicial(), this.empSendoGerada.asString("TIPCTACTBEFD"));
		try {
			while (regF130Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				queMRegF130Bean regF130 = new queMRegF130Bean();
				regF130.setReg("F130");
				regF130.setNatBcCred("10");
				// Pads to at least two digits, so 5 becomes "05".
				regF130.setIdentBemImob(StringUtils.padl(regF130Rs.getBigDecimal("IDENTIMOB"), 2, '0'));
				regF130.setIndOrigCred(regF130Rs.getString("ORIGPROD"));
				regF130.setIndUtilBemImob(regF130Rs.getString("UTILIMOB"));
				regF130.setMesOperAquis(regF130Rs.getString("MES_OPER_AQUIS"));
				regF130.setVlOperAquis(regF130Rs.getBigDecimal("VLRAQUISICAO"));
				regF130.setParcOperNaoBcCred("");
				regF130.setVlBcCred(regF130Rs.getBigDecimal("VLRAQUISICAO"));
				regF130.setIndNrParc(regF130Rs.getString("IND_NR_PARC"));

				// A null CST becomes an empty field rather than "00".
				if (regF130Rs.getString("CSTPIS") == null)
					regF130.setCstPis("");
				else
					regF130.setCstPis(StringUtils.padl(regF130Rs.getBigDecimal("CSTPIS"), 2, '0'));
				regF130.setVlBcPis(regF130Rs.getBigDecimal("VL_BC_PISCOFINS"));
				BigDecimal aliqPis = regF130Rs.getBigDecimal("ALIQPIS");
				regF130.setAliqPis(PersistenceHelper.formatBigDecimal(aliqPis, 4));
				// PIS = base * rate / 100, rounded to 2 decimals. For example, 1000.00 * 1.65 /
				// 100 = 16.50. Dividing by 100 always terminates, so no MathContext is needed.
				regF130.setVlPis(BigDecimalUtil.getRounded(regF130.getVlBcPis().multiply(aliqPis).divide(BigDecimalUtil.CEM_VALUE), 2));

				if (regF130Rs.getString("CSTCOFINS") == null)
					regF130.setCstCofins("");
				else
					regF130.setCstCofins(StringUtils.padl(regF130Rs.getString("CSTCOFINS"), 2, '0'));
				regF130.setVlBcCofins(regF130Rs.getBigDecimal("VL_BC_PISCOFINS"));
				BigDecimal aliqCofins = regF130Rs.getBigDecimal("ALIQCOFINS");
				regF130.setAliqCofins(PersistenceHelper.formatBigDecimal(aliqCofins, 4));
				// Same rule as PIS. For example, 1000.00 * 7.6 / 100 = 76.00.
				regF130.setVlCofins(BigDecimalUtil.getRounded(regF130.getVlBcCofins().multiply(aliqCofins).divide(BigDecimalUtil.CEM_VALUE), 2));

				regF130.setCodCta(StringUtils.trim(regF130Rs.getString("CTACTB")));
				// getLong returns 0 for SQL NULL, so both a null and a zero cost center give an
				// empty field.
				regF130.setCodCcus(regF130Rs.getLong("CODCENCUS") != 0 ? Long.toString(regF130Rs.getLong("CODCENCUS")) : "");

				// Identifies the record in the message stored with the account.
				String strMensagem = String.format("NAT_BC_CRED: %s. IDENT_BEM_IMOB: %s. IND_ORIG_CRED: %s. IND_UTIL_BEM_IMOB: %s. MES_OPER_AQUIS: %s. CST_PIS: %s. CST_COFINS: %s.", regF130.getNatBcCred(), regF130.getIdentBemImob(), regF130.getIndOrigCred(), regF130.getIndUtilBemImob(), regF130Rs.getString("MES_OPER_AQUIS"), regF130.getCstPis(), regF130.getCstCofins());
				guardarContaContabil(regF130Rs.getString("CTACTB"), "F130", strMensagem);
				dmEFD.guardarCentroCusto(regF130Rs.getBigDecimal("CODCENCUS"));

				regF130.setDescBemImob("");
				regF130.setChave("0");
				if (!(this.booGravouF010)) {
					this.geraRegistroF010(codEmp);
				}

				this.insereLinhaTxt(regF130, regF130.getReg());
				result++;
			}
		} finally {
			// No null check is needed because the result set is assigned before the try.
			regF130Rs.close();
		}

		return result;
	}

	/**
	 * The F550/F560 maps are rebuilt from scratch. F010 and its children are written only if at
	 * least one of the two maps has entries. The output order is F550 (with F559), then F560, then
	 * F600.
	 */
	private void gravaRegistroF010F550(BigDecimal codEmp, EfdPisConfinsBean params, ResultSet reg0110Rs) throws Exception {

		dmEFD.queMRegF550.clear();
		dmEFD.queMRegF560.clear();
		gravaRegistroF550F560(codEmp, params, false);

		if (((!dmEFD.queMRegF550.isEmpty()) || (!dmEFD.queMRegF560.isEmpty()))) {
			geraRegistroF010(codEmp);
			qtdRegF550 += geraRegistroF550();
			qtdRegF560 += geraRegistro(TipoRegistro.F560);
			qtdRegF600 += gravaRegistroF600(codEmp, params, reg0110Rs);
		}
	}
	/**
	 * Only F500 and F510 entries trigger output. F525 entries alone write nothing. The F550/F560
	 * maps are filled here but not cleared.
	 */
	private void gravaRegistroF010F500(BigDecimal codEmp, EfdPisConfinsBean params, ResultSet reg0110Rs) throws Exception {

		dmEFD.queMRegF500.clear();
		dmEFD.queMRegF510.clear();
		dmEFD.queMRegF525.clear();
		gravaRegistroF500F510(codEmp, params);
		gravaRegistroF550F560(codEmp, params, true);

		if (((!dmEFD.queMRegF500.isEmpty()) || (!dmEFD.queMRegF510.isEmpty()))) {
			geraRegistroF010(codEmp);
			qtdRegF500 += geraRegistroF500();
			qtdRegF510 += geraRegistroF510();
			qtdRegF525 += geraRegistroF525();
			qtdRegF600 += gravaRegistroF600(codEmp, params, reg0110Rs);
		}
	}
	private int geraRegistroF525() throws Exception {
		if((dmEFD.registroMarcado("F525")) && (!dmEFD.queMRegF525.isEmpty())){
			int result = 0;
			List<queMRegF525Bean> lisF525 = new ArrayList<>(dmEFD.queMRegF525.values());
			// Lines are written in the order set by the bean's compareTo, not in map order.
			Collections.sort(lisF525);
			queMRegF525Bean reg525;
			for (queMRegF525Bean item : lisF525) {
				reg525 = item;

				this.insereLinhaTxt(reg525, reg525.getReg());
				result++;
			}
			return result;
		}
		return 0;
	}

	private int geraRegistro(TipoRegistro reg) throws Exception {
		if (!(dmEFD.registroMarcado(reg.toString())))
			return 0;

		Map<String, ?> mRegistro = dmEFD.getMRegistro(reg);
		if (mRegistro.isEmpty())
			return 0;

		int result = 0;
		// Each P199 group shares its parent's map key and is written right after that parent. The
		// order of parents follows the map's iteration order.
		for (String key : mRegistro.keySet()) {
			Object base = mRegistro.get(key);

			this.insereLinhaTxt(base, reg.toString());
			result++;
			qtdRegP199 += this.geraRegistroComum("P199", dmEFD.queMRegP199.get(key));
		}

		return result;
	}

	private int geraRegistroF510() throws Exception {
		if ((dmEFD.registroMarcado("F510")) && (!dmEFD.queMRegF510.isEmpty())) {
			int result = 0;

			// Unlike F500 and F550, F510 lines are written in map order without sorting.
			for (String key510 : dmEFD.queMRegF510.keySet()) {
				queMRegF510Bean reg510 = dmEFD.queMRegF510.get(key510);

				this.insereLinhaTxt(reg510, reg510.getReg());
				result++;
			}

			return result;
		}

		return 0;
	}

	private int geraRegistroF500() throws Exception {
		if ((dmEFD.registroMarcado("F500")) && (!dmEFD.queMRegF500.isEmpty())) {
			int result = 0;
			List<queMRegF500Bean> lisF500 = new ArrayList<>(dmEFD.queMRegF500.values());
			Collections.sort(lisF500);
			String key500 = "";
			queMRegF500Bean reg500;
			for (queMRegF500Bean item : lisF500) {
				reg500 = item;
				// This key has to be built with the same seven fields, in the same order, as the
				// F509 map keys. Otherwise the lookup finds no F509 entries for this line.
				key500 = String.format("%s-%s-%s-%s-%s-%s-%s", reg500.getCstPis(), reg500.getCstCofins(), reg500.getAliqPis(), reg500.getAliqCofins(), reg500.getCodMod(), reg500.getcFOP(), reg500.getCodCta());

				this.insereLinhaTxt(reg500, reg500.getReg());
				result++;
				qtdRegF509 += geraRegistroComum("F509", dmEFD.queMRegF509.get(key500));
			}
			return result;
		}
		return 0;
	}

	private int geraRegistroF550() throws Exception {
		if ((dmEFD.registroMarcado("F550")) && (!dmEFD.queMRegF550.isEmpty())) {
			int result = 0;
			List<queMRegF550Bean> lisF550 = new ArrayList<>(dmEFD.queMRegF550.values());
			Collections.sort(lisF550);
			String key550 = "";
			queMRegF550Bean reg550;
			for (queMRegF550Bean item : lisF550) {
				reg550 = item;
				// This key must match the F559 map keys in the same way the F500 key matches F509.
				key550 = String.format("%s-%s-%s-%s-%s-%s-%s", reg550.getCstPis(), reg550.getCstCofins(), reg550.getAliqPis(), reg550.getAliqCofins(), reg550.getCodMod(), reg550.getcFOP(), reg550.getCodCta());

				this.insereLinhaTxt(reg550, reg550.getReg());
				result++;
				qtdRegF559 += geraRegistroComum("F559", dmEFD.queMRegF559.get(key550));
			}
			return result;
		}
		return 0;
	}

}
