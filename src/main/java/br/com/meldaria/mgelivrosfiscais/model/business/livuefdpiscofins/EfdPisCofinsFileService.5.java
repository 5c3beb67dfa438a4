package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0145Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegP100Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;

public class EfdPisCofinsFileService {

	// Formatos
	private static final SimpleDateFormat	DATE_FORMAT			= new SimpleDateFormat("ddMMyyyy");
	private static final SimpleDateFormat	DATE_FORMAT_BARRA	= new SimpleDateFormat("dd/MM/yyyy");

	
	
	// Atributos
	private EfdPisConfinsBean				fparams				= null;
	private DynamicVO						empMatriz			= null;
	private DynamicVO						empSendoGerada		= null;
	private LivDEFD							dmEFD				= null;
	private Collection<DynamicVO>			dadosFiliaisVO		= null;

	private BigDecimal						fEmpresa;
	private BigDecimal						fEstabelecimento;
	
	// Valores
	private BigDecimal						valorRecTot			= BigDecimal.ZERO;

	//Variável para controle do blocoF
	private boolean							booGravouF010		= false;
	private boolean							isF200Estilo		= false;


	// Quantidade de registros
	private int								qtdRegBlocoF;
	private int								qtdRegF001;
	private int								qtdRegF010;
	private int								qtdRegF100;
	private int								qtdRegF111;
	private int								qtdRegF120;
	private int								qtdRegF129;
	private int								qtdRegF130;
	private int								qtdRegF139;
	private int								qtdRegF600;
	private int								qtdRegF990;
	private int								qtdRegF200;
	private int								qtdRegF500;
	private int								qtdRegF509;
	private int								qtdRegF510;
	private int								qtdRegF525;
	private int								qtdRegF550;
	private int								qtdRegF559;
	private int								qtdRegF560;

	// Registro P
	private int								qtdRegP001;
	
	
	private enum TipoImposto {
		PIS, PISRET, COFINS, COFINSRET, INSS
	}

	private int gravaRegistroP100(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		if (!this.dmEFD.registroMarcado("P100") && !this.dmEFD.registroMarcado("P200"))
			return 0;
		int result = 0;
		BigDecimal receitaBrutaEstab = BigDecimal.ZERO;
		BigDecimal aliquota = BigDecimal.ZERO;
		// Campos do Registro P100
		String codAtividade = "";
		String codCta = "";
		this.dmEFD.queMRegP100.clear();
		this.dmEFD.queMRegP199.clear();
		ResultSet regP100Rs = this.dmEFD.abreRegP100(codEmp, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
		// regF100Rs is read twice: once here to add CST 1 to 49 values into the establishment
		// receipt, then again after beforeFirst in gravaRegistroP100doF100. It therefore has to be
		// opened as scrollable.
		boolean scrollableResult = true;
		ResultSet regF100Rs = this.dmEFD.abreRegF100(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"), scrollableResult);

		try {
			queMRegP100Bean regP100;
			while (regP100Rs.next())
				receitaBrutaEstab = receitaBrutaEstab.add(regP100Rs.getBigDecimal("RECEITABRUTAESTAB"));
			while (regF100Rs.next()) {
				// Only CST 1 to 49 counts toward the establishment's gross receipt. The same range
				// decides field 6 versus field 7 in gravaRegistroP100doF100.
				if (regF100Rs.getBigDecimal("CSTPIS").intValue() < 1 || regF100Rs.getBigDecimal("CSTPIS").intValue() > 49)
					continue;
				receitaBrutaEstab = receitaBrutaEstab.add(regF100Rs.getBigDecimal("VALOR"));
			}
			// valorRecTot keeps growing across calls, one call per company, and is never reset in
			// this method.
			this.valorRecTot = this.valorRecTot.add(receitaBrutaEstab);
			// The first pass over regP100Rs only summed RECEITABRUTAESTAB. The cursor is rewound
			// so each row can now be grouped into a P100 entry. VlRecTotEst below needs this total
			// to be complete before any entry is built.
			regP100Rs.beforeFirst();
			while (regP100Rs.next()) {
				if ("S".equals(regP100Rs.getString("ENQREINTEGRA"))) {
					if (org.apache.commons.lang.StringUtils.isEmpty(regP100Rs.getString("CODATIVREINTEGRA"))) {
						codAtividade = regP100Rs.getString("CODATIVIDADE");
					} else {
						codAtividade = regP100Rs.getString("CODATIVREINTEGRA");
					}
				} else {
					codAtividade = regP100Rs.getString("CNAE");
				}
				aliquota = regP100Rs.getBigDecimal("ALIQDESONERACAO");
				if (regP100Rs.getInt("CODCTA") == 0) {
					codCta = "";
				} else {
					codCta = com.meldaria.util.StringUtils.trim(regP100Rs.getString("CTACTB"));
				}
				// Rows with the same activity code, rate and account merge into one P100 entry.
				String key = String.format("%s-%s-%s", codAtividade, aliquota, codCta);
				regP100 = this.dmEFD.queMRegP100.get(key);
				if (regP100 != null) {
					regP100.setVlRecAtivEstab(regP100.getVlRecAtivEstab().add(regP100Rs.getBigDecimal("RECEITABRUTAATIV")));
					regP100.setVlExc(regP100.getVlExc().add(regP100Rs.getBigDecimal("ABATIMENTOBRUTOATIV"))
							.add(regP100Rs.getBigDecimal("EXCLUSAOBRUTAATIV")));
					// Base and tax are recomputed from the accumulated totals instead of being
					// added up, so rounding happens once on the total. For example, receipts 1000
					// and 200 with exclusions 100 give a base of 1100.
					regP100.setVlBcCont(regP100.getVlRecAtivEstab().subtract(regP100.getVlExc()));
					regP100.setVlContApu(BigDecimalUtil.getRounded(
							regP100.getVlBcCont().multiply(regP100.getAliqCont()).divide(BigDecimalUtil.CEM_VALUE), 2));
				} else {
					regP100 = new queMRegP100Bean();
					regP100.setReg("P100");
					// The key uses CODATIVIDADE even when codAtividade came from CODATIVREINTEGRA
					// or CNAE.
					regP100.setChave(regP100Rs.getString("CODATIVIDADE"));
					regP100.setCodAtivEcon(StringUtils.stringZero(codAtividade, 8));
					regP100.setDtIni(DATE_FORMAT.format(params.getDtInicial()));
					regP100.setDtFim(DATE_FORMAT.format(params.getDtFinal()));
					regP100.setVlRecTotEst(receitaBrutaEstab);
					regP100.setVlRecAtivEstab(regP100Rs.getBigDecimal("RECEITABRUTAATIV"));
					regP100.setVlExc(regP100Rs.getBigDecimal("ABATIMENTOBRUTOATIV")
							.add(regP100Rs.getBigDecimal("EXCLUSAOBRUTAATIV")));
					regP100.setVlBcCont(regP100.getVlRecAtivEstab().subtract(regP100.getVlExc()));
					regP100.setAliqCont(aliquota);
					regP100.setVlContApu(BigDecimalUtil.getRounded(
							regP100.getVlBcCont().multiply(regP100.getAliqCont()).divide(BigDecimalUtil.CEM_VALUE), 2));
					regP100.setCodCta(codCta);
					String mensagemErroCtaCtb = String.format(
							"Pelo livro fiscal. COD_ATIV_ECON: %s. ALIQ_CONT: %s. USOPROD: %s.", codAtividade,
							PersistenceHelper.formatBigDecimal(aliquota, 2), regP100Rs.getString("USOPROD"));
					guardarContaContabil(codCta, "P100", mensagemErroCtaCtb);
					regP100.setInfoCompl("");
					regP100.setCodRec(regP100Rs.getString("CODREC"));
					this.dmEFD.queMRegP100.put(key, regP100);
				}
				result++;
				// One P199 is written for every source row, merged or not. It runs after the P100
				// entry for the same key is in the map.
				gravaRegistroP199(addDadosProcesso(TipoImposto.INSS, regP100Rs, null), codAtividade, aliquota, codCta);
			}
		} finally {
			if (regP100Rs != null)
				regP100Rs.close();
		}
		gravaRegistroP100doF100(codEmp, receitaBrutaEstab, regF100Rs);
		return result;
	}

	/**
	 * regF100Rs must be scrollable because it is rewound here. This method closes it in all cases.
	 */
	private int gravaRegistroP100doF100(BigDecimal codEmp, BigDecimal receitaBrutaEstab, ResultSet regF100Rs)
			throws Exception {
		int result = 0;
		// Campos do Registro P100
		Map<String, Object> tgfrnt = this.dmEFD.getFieldInTGFRNT(codEmp, this.fparams.getDtInicial());
		// One rate from TGFRNT, looked up at the start date, applies to every F100 row, so the
		// rate is the same in every key built here.
		BigDecimal aliquota = (BigDecimal) tgfrnt.get("ALIQCONT");
		BigDecimal valorCampo6 = BigDecimal.ZERO;
		BigDecimal valorCampo7 = BigDecimal.ZERO;
		String codAtividade = "";
		String codCta = "";
		Integer codCst = null;

		try {
			regF100Rs.beforeFirst();

			while (regF100Rs.next()) {

				codCst = regF100Rs.getInt("CODCST");
				// getInt returns 0 for a null CODCST, so such rows go to exclusions (field 7).
				if (codCst >= 1 && codCst <= 49) {
					valorCampo6 = regF100Rs.getBigDecimal("VALOR");
					valorCampo7 = BigDecimal.ZERO;
				} else {
					valorCampo6 = BigDecimal.ZERO;
					valorCampo7 = regF100Rs.getBigDecimal("VALOR");
				}
				codAtividade = regF100Rs.getString("FINCODATIVP100");
				codCta = getCtaCtbF100(regF100Rs);
				String key = String.format("%s-%s-%s", codAtividade, codCta, aliquota);

				queMRegP100Bean regP100 = this.dmEFD.queMRegP100.get(key);
				if (regP100 != null) {
					regP100.setVlRecAtivEstab(regP100.getVlRecAtivEstab().add(valorCampo6));
					regP100.setVlExc(regP100.getVlExc().add(valorCampo7));
					
					regP100.setVlBcCont(regP100.getVlRecAtivEstab().subtract(regP100.getVlExc()));
					regP100.setVlContApu(
							BigDecimalUtil.getRounded(regP100.getVlBcCont().multiply(regP100.getAliqCont()).divide(BigDecimalUtil.CEM_VALUE), 2));
				} else {
					regP100 = new queMRegP100Bean();
					regP100.setReg("P100");
					regP100.setChave(codAtividade);
					regP100.setCodAtivEcon(StringUtils.stringZero(codAtividade, 8));
					regP100.setDtIni(DATE_FORMAT.format(fparams.getDtInicial()));
					regP100.setDtFim(DATE_FORMAT.format(fparams.getDtFinal()));
					regP100.setVlRecTotEst(receitaBrutaEstab);
					regP100.setVlRecAtivEstab(valorCampo6);
					regP100.setVlExc(valorCampo7);
					// Only one of the two fields is nonzero, so a row outside CST 1 to 49 gives a
					// negative base. For example, VALOR 500 with CST 70 gives -500.
					regP100.setVlBcCont(valorCampo6.subtract(valorCampo7));
					regP100.setAliqCont(aliquota);
					regP100.setVlContApu(BigDecimalUtil.getRounded(regP100.getVlBcCont().multiply(regP100.getAliqCont()).divide(BigDecimalUtil.CEM_VALUE), 2));
					String cstPis = (regF100Rs.getBigDecimal("CSTPIS") == null) ? "" : regF100Rs.getBigDecimal("CSTPIS").toString();
					String cstCofins = (regF100Rs.getBigDecimal("CSTCOFINS") == null) ? "" : regF100Rs.getBigDecimal("CSTCOFINS").toString();
					
					String mensagemErroCtaCtb = String.format("Pelo livro fiscal. COD_ATIV_ECON: %s. ALIQ_CONT: %s. CODPARC: %s.DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s.", 
							codAtividade, PersistenceHelper.formatBigDecimal(aliquota, 2),Integer.toString(regF100Rs.getInt("CODPARC")), DATE_FORMAT_BARRA.format(regF100Rs.getDate("DATOPERACAO")), cstPis, cstCofins);
					guardarContaContabil(codCta, "P100", mensagemErroCtaCtb);
					regP100.setInfoCompl("");
					regP100.setCodRec((String)tgfrnt.get("CODREC"));
					this.dmEFD.queMRegP100.put(key, regP100);
				}
				result++;
				gravaRegistroP199(addDadosProcesso(TipoImposto.INSS, regF100Rs, null), codAtividade, aliquota, codCta);
			}

		} finally {
			JdbcUtils.closeResultSet(regF100Rs);
		}
		
		return result;
	}

	/**
	 * indDad is "0" as soon as the given result set or any branch has a P100 row, and "1"
	 * otherwise. A found row is consumed from regP100Rs, and that set is left open in that case.
	 */
	private void geraRegistroP001(ResultSet regP100Rs, EfdPisConfinsBean params) throws Exception {
		if (!this.dmEFD.registroMarcado("P001"))
			return;
		String indDad = "1";
		if (this.dmEFD.registroMarcado("P100") || this.dmEFD.registroMarcado("P200")) {
			if (regP100Rs != null && regP100Rs.next()) {
				indDad = "0";
			} else {
				if (regP100Rs != null)
					regP100Rs.close();
				for (DynamicVO vo : this.dadosFiliaisVO) {
					BackgroundProcess.getInstance().isCanceledProcess();
					regP100Rs = this.dmEFD.abreRegP100(vo.asBigDecimal("CODEMP"), params.getDtInicial(),
							params.getDtFinal(), params.getNuNota());
					try {
						if (regP100Rs == null || !regP100Rs.next())
							continue;
						indDad = "0";
					} finally {
						if (regP100Rs != null)
							regP100Rs.close();
					}
					break;
				}
			}
		}
		String strLinha = "|P001|" + indDad + "|";
		this.dmEFD.InsereLinhaEFD(strLinha);
		this.qtdRegP001 = 1;
		this.dmEFD.gravaRegistro9900("P001", this.qtdRegP001);
	}

	/**
	 * A codEmp of zero means consolidated: the matrix (fEmpresa) plus every branch are added into
	 * one 0145. Any other value covers that company alone.
	 */
	private void gravaRegistro0145(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		if (!this.dmEFD.registroMarcado("0145") && !this.dmEFD.registroMarcado("P100")
				&& !this.dmEFD.registroMarcado("P200"))
			return;
		// The queue is cleared on every call, so it holds at most one 0145.
		this.dmEFD.queMReg0145.clear();
		queMReg0145Bean reg0145 = new queMReg0145Bean();
		reg0145.setReg("0145");
		reg0145.setChave(codEmp);
		// The code starts at "1" and switches to "2" for good once any row has an establishment
		// receipt above its activity receipt.
		reg0145.setCodIncTrib("1");
		reg0145.setVlRecTot(BigDecimal.ZERO);
		reg0145.setVlRecAtiv(BigDecimal.ZERO);
		reg0145.setVlRecDemaisAtiv(BigDecimal.ZERO);
		reg0145.setInfoCompl("");
		ResultSet regP100Rs = null;
		if (codEmp.compareTo(BigDecimal.ZERO) == 0) {
			regP100Rs = this.dmEFD.abreRegP100(this.fEmpresa, params.getDtInicial(), params.getDtFinal(),
					params.getNuNota());
			acumulaValoresReg0145(regP100Rs, reg0145);
			if (regP100Rs != null)
				regP100Rs.close();
			for (DynamicVO vo : this.dadosFiliaisVO) {
				BackgroundProcess.getInstance().isCanceledProcess();
				regP100Rs = this.dmEFD.abreRegP100(vo.asBigDecimal("CODEMP"), params.getDtInicial(), params.getDtFinal(),
						params.getNuNota());
				try {
					acumulaValoresReg0145(regP100Rs, reg0145);
				} finally {
					if (regP100Rs != null)
						regP100Rs.close();
				}
			}
		} else {
			regP100Rs = this.dmEFD.abreRegP100(codEmp, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
			try {
				acumulaValoresReg0145(regP100Rs, reg0145);
			} finally {
				JdbcUtils.closeResultSet(regP100Rs);
			}
		}
		// The entry is queued only when the activity receipt is nonzero. VlRecTot and
		// VlRecDemaisAtiv stay zero here.
		if (reg0145.getVlRecAtiv().compareTo(BigDecimal.ZERO) != 0)
			this.dmEFD.queMReg0145.add(reg0145);
	}

	private void acumulaValoresReg0145(ResultSet regP100Rs, queMReg0145Bean reg0145) throws SQLException {
		while (regP100Rs.next()) {
			if (reg0145.getCodIncTrib().equals("1") && regP100Rs.getBigDecimal("RECEITABRUTAESTAB")
					.compareTo(regP100Rs.getBigDecimal("RECEITABRUTAATIV")) > 0) {
				reg0145.setCodIncTrib("2");
			}
			reg0145.setVlRecAtiv(reg0145.getVlRecAtiv().add(regP100Rs.getBigDecimal("RECEITABRUTAATIV")));
		}
	}

	private void geraBlocoF(int tipo, EfdPisConfinsBean params, ResultSet reg0110Rs) throws Exception {
		if (!this.dmEFD.blocoMarcado("F"))
			return;
		// The counters are reset so a previous run does not carry into this block's 9900 and F990
		// totals.
		this.qtdRegF001 = 0;
		this.qtdRegF010 = 0;
		this.qtdRegF100 = 0;
		this.qtdRegF111 = 0;
		this.qtdRegF120 = 0;
		this.qtdRegF129 = 0;
		this.qtdRegF130 = 0;
		this.qtdRegF139 = 0;
		this.qtdRegF200 = 0;
		this.qtdRegF500 = 0;
		this.qtdRegF509 = 0;
		this.qtdRegF510 = 0;
		this.qtdRegF525 = 0;
		this.qtdRegF550 = 0;
		this.qtdRegF559 = 0;
		this.qtdRegF560 = 0;
		this.qtdRegF600 = 0;
		this.qtdRegF990 = 0;
		if (this.dmEFD.registroMarcado("F001"))
			geraRegistroF001(this.fEmpresa);
		if (this.dmEFD.registroMarcado("F010")) {
			// fEstabelecimento and empSendoGerada are switched per establishment before the calls
			// that follow. After the loop they keep the last branch's values.
			this.fEstabelecimento = this.fEmpresa;
			this.empSendoGerada = this.empMatriz;
			prepararEmpresaUnificada();
			gravaF010PorTipo(params.getCodEmpresa(), tipo, params, reg0110Rs);
			for (DynamicVO vo : this.dadosFiliaisVO) {
				this.fEstabelecimento = vo.asBigDecimal("CODEMP");
				this.empSendoGerada = vo;
				prepararEmpresaUnificada();
				BackgroundProcess.getInstance().isCanceledProcess();
				gravaF010PorTipo(vo.asBigDecimal("CODEMP"), tipo, params, reg0110Rs);
			}
		}
		// 9900 lines are written for every F register even when the count is zero or F010 is not
		// marked. F001 is not among them.
		this.dmEFD.gravaRegistro9900("F010", this.qtdRegF010);
		this.dmEFD.gravaRegistro9900("F100", this.qtdRegF100);
		this.dmEFD.gravaRegistro9900("F111", this.qtdRegF111);
		this.dmEFD.gravaRegistro9900("F120", this.qtdRegF120);
		this.dmEFD.gravaRegistro9900("F129", this.qtdRegF129);
		this.dmEFD.gravaRegistro9900("F130", this.qtdRegF130);
		this.dmEFD.gravaRegistro9900("F139", this.qtdRegF139);
		this.dmEFD.gravaRegistro9900("F200", this.qtdRegF200);
		this.dmEFD.gravaRegistro9900("F500", this.qtdRegF500);
		this.dmEFD.gravaRegistro9900("F509", this.qtdRegF509);
		this.dmEFD.gravaRegistro9900("F510", this.qtdRegF510);
		this.dmEFD.gravaRegistro9900("F525", this.qtdRegF525);
		this.dmEFD.gravaRegistro9900("F550", this.qtdRegF550);
		this.dmEFD.gravaRegistro9900("F559", this.qtdRegF559);
		this.dmEFD.gravaRegistro9900("F560", this.qtdRegF560);
		this.dmEFD.gravaRegistro9900("F600", this.qtdRegF600);
		// F990 counts itself, so it is set to 1 before the block total is summed.
		if (this.dmEFD.registroMarcado("F990"))
			this.qtdRegF990 = 1;
		
		this.qtdRegBlocoF = this.qtdRegF001 + this.qtdRegF010 + this.qtdRegF100 + this.qtdRegF111 + this.qtdRegF120
				+ this.qtdRegF129 + this.qtdRegF130 + this.qtdRegF139 + this.qtdRegF200 + this.qtdRegF500 + this.qtdRegF509 + this.qtdRegF510 + this.qtdRegF525 + this.qtdRegF550 + this.qtdRegF559
				+ this.qtdRegF560 + this.qtdRegF600 + this.qtdRegF990;
		
		if (this.dmEFD.podeGerar("F990"))
			geraTotalizador("F990", this.qtdRegBlocoF);
		this.dmEFD.gravaRegistro9900("F990", this.qtdRegF990);
	}

	private void gravaF010PorTipo(BigDecimal codEmp, int tipo, EfdPisConfinsBean params, ResultSet reg0110Rs)
			throws Exception {
		// Only tipo 1, 2 and 9 write anything. Any other value is silently ignored for that
		// establishment.
		switch (tipo) {
		case 1:
			gravaRegistroF010F500(codEmp, params, reg0110Rs);
			break;
		case 2:
			gravaRegistroF010F550(codEmp, params, reg0110Rs);
			break;
		case 9:
			gravaRegistroF010F100(codEmp, params, reg0110Rs);
			break;
		}
	}

	private void gravaRegistroF010F100(BigDecimal codEmp, EfdPisConfinsBean params, ResultSet reg0110Rs)
			throws Exception {
		// The flag is reset for every establishment, since F010 belongs to each one separately.
		this.booGravouF010 = false;
		// isF200Estilo chooses the other writers for both F100 and F200 together.
		if(isF200Estilo) {
			this.qtdRegF100 += gravaRegistroF100Estilo(codEmp, params);
		}else {
			this.qtdRegF100 += gravaRegistroF100(codEmp, params);
		}
		this.qtdRegF120 += gravaRegistroF120(codEmp, params);
		this.qtdRegF130 += gravaRegistroF130(codEmp, params);
		if(isF200Estilo) {
			this.qtdRegF200 += gravaRegistroF200Estilo(codEmp, params);
		}else {
			this.qtdRegF200 += gravaRegistroF200(codEmp, params);
		}
		this.qtdRegF600 += gravaRegistroF600(codEmp, params, reg0110Rs);
	}

}
