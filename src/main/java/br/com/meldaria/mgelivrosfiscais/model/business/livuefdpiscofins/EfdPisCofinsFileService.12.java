package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC405Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC481Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC485Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC489Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC180Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC190Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC380Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC395Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC396Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC400Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;

/**
 * Writes block C of the PIS/COFINS file. The qtdReg* fields total the lines written per register
 * type across all establishments.
 */
public class EfdPisCofinsFileService {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	
	private DynamicVO empSendoGerada = null;
	private LivDEFD dmEFD = null;
	private EstdNum dmNumeracao = null;
	private EstBibService estBib = null;
	private BasDTSIService dmTSI = null;
	private ResultSet rs_queReg0000 = null;
	private BigDecimal fEmpresaUnificada;
	private BigDecimal fEstabelecimento;
	private boolean booconfirmouDescontoGrandeCarga = false;
	
	private int qtdRegC010;
	private int qtdRegC180;
	private int qtdRegC181;
	private int qtdRegC185;
	private int qtdRegC188;
	private int qtdRegC190;
	private int qtdRegC191;
	private int qtdRegC195;
	private int qtdRegC198;
	private int qtdRegC199;
	private int qtdRegC380;
	private int qtdRegC381;
	private int qtdRegC385;
	private int qtdRegC395;
	private int qtdRegC396;
	private int qtdRegC400;
	private int qtdRegC405;
	private int qtdRegC481;
	private int qtdRegC485;
	private int qtdRegC489;
	private int qtdRegC490;
	private int qtdRegC500;
	private int qtdRegC800;
	private int qtdRegC860;

	/**
	 * Writes one establishment's C010 block. Nothing is written when every register and cursor is
	 * empty. Cursors are closed in the finally block.
	 */
	private void geraRegistroC010(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
		int qtdRegC180Filial = 0;
		int qtdRegC190Filial = 0;
		int qtdRegC380Filial = 0;
		int qtdRegC400Filial = 0;
		int qtdRegC490Filial = 0;
		int qtdRegC500Filial = 0;
		int qtdRegC800Filial = 0;
		int qtdRegC860Filial = 0;		
		
		// INDESCRIT 1 takes the C180/C190/C490 path, and any other value takes the C400 path.
		// Lines 126 and 138 repeat the same split and must stay consistent with this one.
		if(this.rs_queReg0000.getInt("INDESCRIT") == 1) {
			// The gravaRegistro* counts here only decide whether the establishment is empty. They
			// are overwritten further down by the geraRegistro* results.
			qtdRegC180Filial = gravaRegistroC180(codEstabelecimento, params);
			qtdRegC190Filial = this.gravaRegistroC190(codEstabelecimento, params);
			qtdRegC490Filial = this.gravaRegistroC490(codEstabelecimento, params);
		} else {
			qtdRegC400Filial = this.gravaRegistroC400(codEstabelecimento, params);
		}
		qtdRegC380Filial = this.gravaRegistroC380(codEstabelecimento, params);
		qtdRegC500Filial = this.gravaRegistroC500(codEstabelecimento, params);
		qtdRegC800Filial = this.gravaRegistroC800(codEstabelecimento, params);
		qtdRegC860Filial = this.gravaRegistroC860(codEstabelecimento, params);

		ResultSetDecorator regC100Rs = null;
		ResultSet regEcfRs = null;
		ResultSet reg0140Rs = null;
		ResultSet regC395Rs = null;

		try {

			regC100Rs = this.dmEFD.AbreRegC100(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota(), rs_queReg0000.getInt("INDESCRIT"));
			regEcfRs = this.dmEFD.abreECF(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
			
			if (dmEFD.registroMarcado("C395") ) {		
				regC395Rs = this.dmEFD.abreRegC395(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
			}
			
			// Nothing to write for this establishment: skip the C010 block
			if (qtdRegC180Filial + qtdRegC190Filial + qtdRegC380Filial + qtdRegC490Filial + qtdRegC500Filial + qtdRegC800Filial + qtdRegC860Filial == 0) {
				// The block is kept only when at least one of the C100, ECF or C395 cursors
				// returns a row. Because of short-circuiting, later cursors are probed only when
				// earlier ones are empty, and a null C395 cursor counts as empty.
				if ((regC100Rs.next()) || (regEcfRs.next()) ||  (regC395Rs != null && regC395Rs.next()) ) {									
				} else {
					return;
				}
			}	
			
			int indEscrit = this.rs_queReg0000.getInt("INDESCRIT");
			// C010 is written only when the establishment being processed is the unified company.
			// The establishment is stored before 0140 is opened.
			if (this.fEstabelecimento.compareTo(this.fEmpresaUnificada) == 0) {
				this.dmEFD.guardarEstabelecimento(this.fEmpresaUnificada);
				reg0140Rs = this.dmEFD.AbreReg0140(this.fEstabelecimento);
				reg0140Rs.next();	
				
				// The CGC is trimmed and left-padded with zeros to 14 characters, so "12345678000"
				// becomes "00012345678000". A null CGC becomes 14 zeros.
				this.dmEFD.InsereLinhaEFD("|C010|" + StringUtils.padl(org.apache.commons.lang.StringUtils.trimToEmpty(reg0140Rs.getString("CGC")), 14, '0') + '|' + indEscrit + '|');
				this.qtdRegC010++;
			}
			
			// C100 is written after the C010 line and before any geraRegistro* call, so those
			// children follow it in the file.
			this.gravaRegistroC100(regC100Rs, codEstabelecimento, params);
			
			if (indEscrit == 1) {
				qtdRegC180Filial = geraRegistroC180();									
				this.qtdRegC180 += qtdRegC180Filial;
				qtdRegC190Filial = geraRegistroC190();									
				this.qtdRegC190 += qtdRegC190Filial;				
			}
			
			qtdRegC380Filial = geraRegistroC380();									
			this.qtdRegC380 += qtdRegC380Filial;	
			
			this.qtdRegC395 += gravaRegistroC395_C396(regC395Rs, codEstabelecimento, params);
			
			if (indEscrit == 1) {
				qtdRegC490Filial = geraRegistroC490();									
				this.qtdRegC490 += qtdRegC490Filial;
			} else {
				qtdRegC400Filial =  geraRegistroC400();									
				this.qtdRegC400 += qtdRegC400Filial;					
			}
			
			qtdRegC500Filial = geraRegistroC500();									
			this.qtdRegC500 += qtdRegC500Filial;
			
			qtdRegC800Filial = geraRegistroC800();									
			this.qtdRegC800 += qtdRegC800Filial;
			
			qtdRegC860Filial = geraRegistroC860();									
			this.qtdRegC860 += qtdRegC860Filial;
		} finally {
			this.dmEFD.CloseRegC100(regC100Rs);
			this.dmEFD.closeECF(regEcfRs);
			this.dmEFD.CloseReg0140(reg0140Rs);
			if(regC395Rs!=null) {
				regC395Rs.close();
			}						
		}
	}		

	/**
	 * Writes one C395 line per note and then its C396 items. It returns the number of C395 lines,
	 * while C396 lines are added straight to qtdRegC396. It returns 0 when C395 is not marked.
	 */
	private int gravaRegistroC395_C396(ResultSet regC395Rs, BigDecimal codEmp, EfdPisConfinsBean params)
			throws Exception {		

		if (!this.dmEFD.registroMarcado("C395")) {
			return 0;
		}

		int result = 0;
		queMRegC395Bean regC395 = null; 
		queMRegC396Bean regC396 = null;

		ResultSet totItensRs = null;
		ResultSet regC396Rs = null;

		try {
			while (regC395Rs.next()) {

				// This flag is recomputed for every C395 note. The numbering query runs only when
				// getFUsaDescGrdCar is true.
				booconfirmouDescontoGrandeCarga = estBib.getFUsaDescGrdCar()
						&& dmNumeracao.confirmouDescontoGrandeCarga(regC395Rs.getInt("NUNOTA"));

				regC395 = new queMRegC395Bean();
				regC395.setReg("C395");
				regC395.setCodPart(dmTSI.getCodPart("E", "P", "0", "00", regC395Rs.getBigDecimal("CODPARC")));

				// With an empty participant code no partner is stored, since new BigDecimal("")
				// would throw NumberFormatException.
				if (!"".equals(regC395.getCodPart())) {
					this.dmEFD.guardarParceiro(new BigDecimal(regC395.getCodPart()), this.fEmpresaUnificada);
				}

				regC395.setCodMod(this.dmTSI.getCodModDocGov(regC395Rs.getBigDecimal("CODMODDOC")));
				regC395.setSer(regC395Rs.getString("SERIENOTA"));
				regC395.setSub("");
				regC395.setNumDoc(regC395Rs.getLong("NUMNOTA"));
				// Dates are written as 8 digits with no separators, in ddMMyyyy order.
				regC395.setDtDoc(DATE_FORMAT.format(regC395Rs.getTimestamp("DTDOC")));
				regC395.setVlDoc(regC395Rs.getBigDecimal("VLRNOTA"));
				
				insereLinhaTxt(regC395, regC395.getReg());
				
				this.dmEFD.setParamsQueTotItens(regC395Rs.getBigDecimal("NUNOTA"), regC395.getCodMod(),
						regC395.getSer(), regC395Rs.getString("TIPOIMPKIT"));
				totItensRs = this.dmEFD.abreQueTotItens();

				result++;

				this.dmEFD.queRegC396.setNamedParameter("NUNOTA", regC395Rs.getBigDecimal("NUNOTA"));
				this.dmEFD.queRegC396.setNamedParameter("CODEMP", fEstabelecimento);
				// When isTirarIss is set the item query receives USOPROD "S", otherwise "*".
				if (params.isTirarIss()) {
					this.dmEFD.queRegC396.setNamedParameter("USOPROD", "S");
				} else {
					this.dmEFD.queRegC396.setNamedParameter("USOPROD", "*");
				}
				this.dmEFD.queRegC396.setNamedParameter("TIPCTACTBEFD", this.empSendoGerada.asString("TIPCTACTBEFD"));
				this.dmEFD.queRegC396.setNamedParameter("CODTIPOPER", regC395Rs.getBigDecimal("CODTIPOPER"));
				this.dmEFD.queRegC396.setNamedParameter("DHTIPOPER", regC395Rs.getTimestamp("DHTIPOPER"));
				regC396Rs = this.dmEFD.queRegC396.executeQuery();

				if (regC396Rs.next()) {
					// Created once per note and passed to every item of that note, so any change
					// prepararVariaveis makes to it carries over to the following items.
					MutableDouble vlrResiduoDesc = new MutableDouble(calcularResiduoDesconto(regC396Rs, regC395Rs.getBigDecimal("VLRDESCTOT")));

					MutableDouble vlrTot = new MutableDouble();
					MutableDouble vlrDesc = new MutableDouble();
					MutableDouble vlrDescTot = new MutableDouble();
					MutableDouble baseIcms = new MutableDouble();
					MutableDouble aliqIcms = new MutableDouble();
					MutableDouble vlrRepRed = new MutableDouble();

					StringBuilder strCSTPis = new StringBuilder();
					MutableDouble dobValorPis = new MutableDouble(0.0D);
					MutableDouble dobBasePis = new MutableDouble(0.0D);
					MutableDouble dobAliquotaPPis = new MutableDouble(0.0D);
					MutableDouble dobAliquotaVPis = new MutableDouble(0.0D);

					StringBuilder strCSTCofins = new StringBuilder();
					MutableDouble dobValorCofins = new MutableDouble(0.0D);
					MutableDouble dobBaseCofins = new MutableDouble(0.0D);
					MutableDouble dobAliquotaPCofins = new MutableDouble(0.0D);
					MutableDouble dobAliquotaVCofins = new MutableDouble(0.0D);
					
					// The first next() only tests whether the note has items. Rewinding lets the
					// loop below start from the first item, so regC396Rs must be scrollable.
					regC396Rs.beforeFirst();
					while (regC396Rs.next()) {

						prepararVariaveis(regC395Rs, regC396Rs, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms, vlrRepRed);
						
						regC396 = new queMRegC396Bean();
						regC396.setReg("C396");	
						regC396.setCodItem(
								this.dmEFD.getCodigoProduto(regC396Rs.getString("PRODUTONFE"), regC396Rs.getBigDecimal("CODPROD"), codEmp));
						
						this.dmEFD.guardarProduto(regC396Rs.getBigDecimal("CODPROD"), regC396.getCodItem(),this.fEmpresaUnificada);
						
						// Summed as doubles and only then limited to 2 decimal places.
						regC396.setVlItem(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2));
						// The written discount is the sum of the item discount, the share of the
						// total discount and vlrRepRed.
						regC396.setVlDesc(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrDesc.doubleValue() + vlrDescTot.doubleValue() + vlrRepRed.doubleValue() ), 2));

						// NATBCCRED comes from the note row, so every item of a note gets the same
						// value.
						regC396.setNatBcCred(regC395Rs.getString("NATBCCRED"));
						//PIS
						this.dmEFD.getValoresPisCofins(regC395Rs.getBigDecimal("NUNOTA"),
								regC396Rs.getBigDecimal("SEQUENCIA"), "*", "*", strCSTPis, dobValorPis, dobBasePis,
								dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins,
								dobAliquotaPCofins, dobAliquotaVCofins, "AND CST IN (50,51,52,53,54,55,56,60,61,62,63,64,65,66,67)",BigDecimal.ZERO);
						regC396.setCstPis(strCSTPis.toString());
						regC396.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
						// CST "3" takes the dobAliquotaVPis rate. Every other CST, including an
						// empty one, takes dobAliquotaPPis.
						if ( (!"".equals(regC396.getCstPis())) && ("3".equals(regC396.getCstPis())) ) {
							regC396.setAliqPis(BigDecimal.valueOf(dobAliquotaVPis.doubleValue()));
						} else {
							regC396.setAliqPis(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()));
						}
						regC396.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));

						//COFINS
						regC396.setCstCofins(strCSTCofins.toString());
						regC396.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
						// Same rule as for PIS: CST "3" takes dobAliquotaVCofins, any other CST
						// takes dobAliquotaPCofins.
						if ( (!"".equals(regC396.getCstCofins())) && ("3".equals(regC396.getCstCofins())) ) {
							regC396.setAliqCofins(BigDecimal.valueOf(dobAliquotaVCofins.doubleValue()));
						} else {
							regC396.setAliqCofins(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()));
						}
						regC396.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));

						regC396.setCodCTA(StringUtils.trim(regC396Rs.getString("CTACTB")));
						
						String mensagemErroCtaCtb = String.format("NUNOTA: %s. SEQUENCIA: %s. COD_ITEM: %s. ORIGEM: %s.", 
								regC395Rs.getString("NUNOTA"), regC396Rs.getString("SEQUENCIA"), regC396.getCodItem(), "E");
						// The message identifies note, item and origin "E", so a problem with the
						// account can be traced back to this line.
						guardarContaContabil(regC396Rs.getString("CTACTB"), "C396", mensagemErroCtaCtb);

						insereLinhaTxt(regC396, regC396.getReg());						
					
						this.qtdRegC396++;
					}
				}
			}
		} finally {

			if (totItensRs != null) {
				totItensRs.close();
			}

			if (regC396Rs != null) {
				regC396Rs.close();
			}
		}
		return result;
	}
	 
	private int geraRegistroC180() throws Exception {
		if (!this.dmEFD.registroMarcado("C180")) {
			return 0;
		}

		int result = 0;
		for (queMRegC180Bean bean : this.dmEFD.queMRegC180.values()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getReg());

			String chave = bean.getChave();
			result++;
			this.qtdRegC181 += geraRegistroComum("C181", this.dmEFD.queMRegC181.get(chave));
			this.qtdRegC185 += geraRegistroComum("C185", this.dmEFD.queMRegC185.get(chave));
			this.qtdRegC188 += geraRegistroComum("C188", this.dmEFD.queMRegC188.get(chave));
		}

		// Clearing after writing makes the next establishment start from empty collections. The
		// Locate maps are cleared together with their registers.
		this.dmEFD.queMRegC180.clear();
		this.dmEFD.queMRegC181.clear();
		this.dmEFD.queMRegC181Locate.clear();
		this.dmEFD.queMRegC185.clear();
		this.dmEFD.queMRegC185Locate.clear();
		this.dmEFD.queMRegC188.clear();
		return result;
	}

	private int geraRegistroC190() throws Exception {
		if (!this.dmEFD.registroMarcado("C190")) {
			return 0;
		}

		int result = 0;
		for (queMRegC190Bean bean : this.dmEFD.queMRegC190) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getReg());
			String chave = bean.getChave();

			result++;
			this.qtdRegC191 += geraRegistroComum("C191", this.dmEFD.queMRegC191.get(chave));
			this.qtdRegC195 += geraRegistroComum("C195", this.dmEFD.queMRegC195.get(chave));
			this.qtdRegC198 += geraRegistroComum("C198", this.dmEFD.queMRegC198.get(chave));
			this.qtdRegC199 += geraRegistroComum("C199", this.dmEFD.queMRegC199.get(chave));
		}
		// Cleared after writing so that one establishment's records are not written again for the
		// next.
		this.dmEFD.queMRegC190.clear();
		this.dmEFD.queMRegC191.clear();
		this.dmEFD.queMRegC195.clear();
		this.dmEFD.queMRegC198.clear();
		this.dmEFD.queMRegC199.clear();
		return result;
	}	
	 
	private int geraRegistroC380() throws Exception {
		int result = 0;

		if (!this.dmEFD.registroMarcado("C380")) {
			return 0;
		}

		for (queMRegC380Bean bean : this.dmEFD.queMRegC380) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getReg());
			result++;
			this.qtdRegC381 += geraRegistroComum("C381", this.dmEFD.queMRegC381);
			this.qtdRegC385 += geraRegistroComum("C385", this.dmEFD.queMRegC385);
		}

		this.dmEFD.queMRegC380.clear();
		this.dmEFD.queMRegC381.clear();
		this.dmEFD.queMRegC385.clear();

		return result;
	}
	
	private int geraRegistroC400() throws Exception {
		int result = 0;
		if (!this.dmEFD.registroMarcado("C400")) {
			return result;
		}

		for (queMRegC400Bean regC400 : this.dmEFD.queMRegC400) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(regC400, regC400.getReg());
			result++;
			this.qtdRegC405 += geraRegistroC405(regC400);
		}

		// The C405 and C48x maps are cleared here, once per establishment, not per C400. Every
		// C400 machine reads from the same maps.
		this.dmEFD.queMRegC400.clear();
		this.dmEFD.cliRegC405.clear();
		this.dmEFD.cliRegC481.clear();
		this.dmEFD.cliRegC481Locate.clear();
		this.dmEFD.cliRegC485.clear();
		this.dmEFD.cliRegC485Locate.clear();
		this.dmEFD.cliRegC489.clear();
		return result;
	}

	private int geraRegistroC405(queMRegC400Bean regC400) throws Exception {
		int result = 0;
		if (!this.dmEFD.registroMarcado("C405")) {
			return result;
		}
		// C405 lists are keyed by machine code, and C489 by String.valueOf(codmaq). C481 and C485
		// use makeKeyRegC48.
		List<CliRegC405Bean> RegC405List = this.dmEFD.cliRegC405.get(regC400.getCodMaq());
		if (RegC405List == null) {
			return result;
		}
		// Sorts the list held inside cliRegC405 in place, using the bean's natural order.
		Collections.sort(RegC405List);
		for (CliRegC405Bean cliRegC405Bean : RegC405List) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(cliRegC405Bean, cliRegC405Bean.getReg());
			result++;
			// C481 and C485 are keyed by machine and day, while C489 is keyed by machine only. The
			// same C489 list is therefore written under every C405 of that machine.
			this.qtdRegC481 += geraRegistroC481(cliRegC405Bean.getCodMaq(), cliRegC405Bean.getDtDoc());
			this.qtdRegC485 += geraRegistroC485(cliRegC405Bean.getCodMaq(), cliRegC405Bean.getDtDoc());
			this.qtdRegC489 += geraRegistroC489(cliRegC405Bean.getCodMaq());
		}
		return result;
	}

	private int geraRegistroC489(long codmaq) throws Exception {
		int result = 0;
		if (!this.dmEFD.registroMarcado("C489")) {
			return result;
		}
		List<CliRegC489Bean> list = this.dmEFD.cliRegC489.get(String.valueOf(codmaq));
		if (list == null) {
			return result;
		}
		for (CliRegC489Bean bean : list) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getREG());
			result++;
		}
		return result;
	}

	private int geraRegistroC485(long codmaq, String dtDoc) throws Exception {
		int result = 0;
		if (!this.dmEFD.registroMarcado("C485")) {
			return result;
		}
		List<CliRegC485Bean> list = this.dmEFD.cliRegC485.get(makeKeyRegC48(codmaq, dtDoc));
		if (list == null) {
			return result;
		}
		Collections.sort(list);
		for (CliRegC485Bean bean : list) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getREG());
			result++;
		}
		return result;
	}

	/**
	 * Joins the machine code and the date text with a dash: codmaq 7 gives "7-" followed by dtDoc.
	 * Producers of cliRegC481 and cliRegC485 must build their keys the same way.
	 */
	private String makeKeyRegC48(long codmaq, String dtDoc) {
		return codmaq + "-" + dtDoc;
	}

	private int geraRegistroC481(long codmaq, String dtDoc) throws Exception {
		int result = 0;
		if (!this.dmEFD.registroMarcado("C481")) {
			return result;
		}
		List<CliRegC481Bean> list = this.dmEFD.cliRegC481.get(makeKeyRegC48(codmaq, dtDoc));
		if (list == null) {
			return result;
		}
		Collections.sort(list);
		for (CliRegC481Bean bean : list) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getREG());
			result++;
		}
		return result;
	}	
}
