package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;

public class LivUEFDService {

	/**
	 * Passed unchanged to both installment queries as TIPTITGNRESTRB.
	 */
	private int fintTIPTITGNRESTRB;

	NativeSql queRegC141;
	NativeSql queRegC141S;
	NativeSql queRegC120;
	NativeSql queTGFVAROrig;
	NativeSql queTGFCTT;
	NativeSql queTGFNCE;
	NativeSql queTSIUFS;
	NativeSql queDadosParceiro;

	private List<QueMRegC113Bean> queMRegC113 = new ArrayList<>();

	private List<QueMRegC114Bean> queMRegC114 = new ArrayList<>();

	private List<QueMRegC115Bean> queMRegC115 = new ArrayList<>();

	private List<QueMRegC116Bean> queMRegC116 = new ArrayList<>();

	private List<QueMRegC141Bean> queMRegC141 = new ArrayList<>();

	private List<QueMRegC160Bean> queMRegC160 = new ArrayList<>();

	private List<QueMRegC120Bean> queMRegC120 = new ArrayList<>();

	private BasDTSIService dmTsi = null;

	EntityFacade entityFacade;

	private void gravaRegistroC141(LivUEFDBean parametro, MutableInt parcela, MutableDouble curTotal, ResultSet rs_queRegC100,
			List<QueMRegC141Bean> queMRegC141) throws Exception {
		ResultSetDecorator dataSet = null;

		// An unmarked C141 is treated as an error here, not a skip. The exception aborts the run,
		// unlike C120 and C115, which just return.
		if (!registroMarcado("C141", rs_queRegC100.getString("ENTSAI")))
			throw new Exception("Registro C140 marcado e C141 desmarcado.");

		// parcela and curTotal are outputs reset for every note. Numbering restarts at 1, and the
		// total sums VLRDESDOB as a double. Example: installments 100.00 and 50.50 leave parcela =
		// 2 and curTotal = 150.5.
		parcela.setValue(0);
		curTotal.setValue(0);
		try {
			// Exit notes find their installments by NUNOTA. Any other value looks them up by
			// number, series, negotiation date and partner.
			if ("S".equals(rs_queRegC100.getString("ENTSAI"))) {
				queRegC141S.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queRegC141S.setNamedParameter("CODPARC", rs_queRegC100.getBigDecimal("CODPARC"));
				queRegC141S.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
				queRegC141S.setNamedParameter("TIPTITGNRESTRB", this.fintTIPTITGNRESTRB);
				dataSet = new ResultSetDecorator(queRegC141S.executeQuery(), "queRegC141S");
			} else {
				queRegC141.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queRegC141.setNamedParameter("NUMNOTA", rs_queRegC100.getBigDecimal("NUMNOTA"));
				queRegC141.setNamedParameter("SERIENOTA", rs_queRegC100.getString("SERIENOTA"));
				queRegC141.setNamedParameter("DTNEG", rs_queRegC100.getTimestamp("DTNEG"));
				queRegC141.setNamedParameter("CODPARC", rs_queRegC100.getBigDecimal("CODPARC"));
				queRegC141.setNamedParameter("TIPTITGNRESTRB", this.fintTIPTITGNRESTRB);
				dataSet = new ResultSetDecorator(queRegC141.executeQuery(), "queRegC141");
			}

			while (dataSet.next()) {

				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegC141Bean c141 = new QueMRegC141Bean();

				// Dados do Desdobramento...
				parcela.add(1);
				c141.setReg("C141");
				c141.setNumParc(parcela.intValue());
				c141.setVlParc(dataSet.getBigDecimal("VLRDESDOB"));
				c141.setDtVcto(StringUtils.formatTimestamp(dataSet.getTimestamp("DTVENC"), "ddMMyyyy"));

				queMRegC141.add(c141);
				curTotal.add(c141.getVlParc());

			}

		} finally {
			JdbcUtils.closeResultSet(dataSet);
		}

	}

	private void gravaRegistroC120(ResultSet rs_queRegC100, List<QueMRegC120Bean> queMRegC120, LivUEFDBean parametro)
			throws Exception {
		// C120 is only built for notes whose ENTSAI is not "S". An unmarked register is skipped
		// silently.
		if ("S".equals(rs_queRegC100.getString("ENTSAI")))
			return;
		if (!registroMarcado("C120", rs_queRegC100.getString("ENTSAI")))
			return;
		ResultSetDecorator rs_queRegC120 = null;
		queRegC120.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
		rs_queRegC120 = new ResultSetDecorator(queRegC120.executeQuery(), "queRegC120");
		try {
			while (rs_queRegC120.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegC120Bean c120 = new QueMRegC120Bean();
				c120.setReg("C120");
				c120.setDocimp(rs_queRegC120.getString("DOCIMP"));
				c120.setNumdi(rs_queRegC120.getString("NRODOCUMENTO"));
				c120.setVlrpisimp(getVlrPisCofins(parametro, rs_queRegC120.getBigDecimal("VLRPISIMP")));
				c120.setVlrcofinsimp(getVlrPisCofins(parametro, rs_queRegC120.getBigDecimal("VLRCOFINSIMP")));
				c120.setNumacdraw(rs_queRegC120.getString("NUMACDRAW"));
				// The key is parsed from the C100 NUNOTA text, which ties each C120 to its parent
				// note.
				c120.setChave(new BigDecimal(rs_queRegC100.getString("NUNOTA")));
				
				// The PIS/COFINS values are still computed above; when the parameter is off, only
				// the two bean flags are added.
				if(!parametro.isGerarValoresPISCOFINSEFD()) {
					c120.setVLRPISIMPEmptyWithZero(true);
					c120.setVLRCOFINSIMPEmptyWithZero(true);
				}
				queMRegC120.add(c120);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegC120);
		}
	}

	/**
	 * Returns early once the list holds any entry, so C115 is filled by at most one note until the
	 * caller empties the list. That one note can add several transporter lines plus one
	 * delivery-location line.
	 */
	private void gravaRegistroC115(ResultSet rs_queRegC100, QueMRegC100Bean c100, List<QueMRegC115Bean> queMRegC115,
			LivUEFDBean parametro) throws Exception {
		// NF-e de emissão própria não gera C115, a menos que o parâmetro peça o C110
		// para essas notas.
		if ((("0".equals(c100.getIndEmit()))
				&& (Arrays.asList(new Integer[] { 55, 65 }).contains(rs_queRegC100.getInt("CODMODDOC")))
				&& (parametro.isGerarC110ParaNFEEmissaoPropria() == false))
				// Notas de entrada não geram dados do transportador.
				|| ("E".equals(rs_queRegC100.getString("ENTSAI"))) || (!(registroMarcado("C115", rs_queRegC100.getString("ENTSAI"))))
				|| (!queMRegC115.isEmpty())) {
			return;
		}

		ResultSetDecorator rs_queTGFNCE = null;
		ResultSetDecorator rs_queDadosParceiro = null;
		try {
			queTGFNCE.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
			rs_queTGFNCE = new ResultSetDecorator(queTGFNCE.executeQuery(), "queTGFNCE");

			while (rs_queTGFNCE.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				String strCGC;
				String strINSCESTAD;
				String strCPF;
				int intCODMUNFIS;

				BigDecimal codParc = rs_queTGFNCE.getBigDecimal("CODPARC");
				// A zero CODPARC means the transport row carries its own document, IE and
				// municipality. Any other code reads them from the partner query instead.
				if (codParc.compareTo(BigDecimal.ZERO) == 0) {
					strCGC = StringUtils.trim(rs_queTGFNCE.getString("CGC_CPF"));
					strINSCESTAD = rs_queTGFNCE.getString("INSCESTAD");
					intCODMUNFIS = rs_queTGFNCE.getInt("CODMUNFIS");
				} else {
					queDadosParceiro.setNamedParameter("CODPARC", codParc);
					rs_queDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
					rs_queDadosParceiro.next();
					strCGC = StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF"));
					strINSCESTAD = StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD"));
					intCODMUNFIS = rs_queDadosParceiro.getInt("CODMUNFIS");
				}

				// More than 11 characters is taken as a CNPJ and left-padded to 14; otherwise it
				// is a CPF padded to 11. Example: "123456789" becomes CPF "00123456789" with CNPJ
				// empty.
				if (strCGC.length() > 11) {
					strCGC = StringUtils.padl(strCGC, 14, '0');
					strCPF = "";
				} else {
					strCPF = StringUtils.padl(strCGC, 11, '0');
					strCGC = "";
				}

				QueMRegC115Bean c115 = new QueMRegC115Bean();
				c115.setReg("C115");
				c115.setInd_carga(getDeParaTipoTransp(rs_queTGFNCE.getInt("TIPOTRANSP")));
				// TIPO "C" fills the collection side; every other value fills the delivery side.
				// The unused side is always blanked.
				if ("C".equals(rs_queTGFNCE.getString("TIPO"))) {
					c115.setCnpj_col(strCGC);
					c115.setIe_col(strINSCESTAD);
					c115.setCpf_col(strCPF);
					c115.setCod_mun_col(String.valueOf(intCODMUNFIS));
					c115.setCnpj_entg("");
					c115.setIe_entg("");
					c115.setCpf_entg("");
					c115.setCod_mun_entg("");
				} else {
					c115.setCnpj_entg(strCGC);
					c115.setIe_entg(strINSCESTAD);
					c115.setCpf_entg(strCPF);
					c115.setCod_mun_entg(String.valueOf(intCODMUNFIS));
					c115.setCnpj_col("");
					c115.setIe_col("");
					c115.setCpf_col("");
					c115.setCod_mun_col("");
				}

				queMRegC115.add(c115);
			}

		} finally {
			JdbcUtils.closeResultSet(rs_queTGFNCE);
			JdbcUtils.closeResultSet(rs_queDadosParceiro);
		}

		// Local de entrega da nota.
		ResultSetDecorator rs_queTGFCTT = null;
		try {
			queTGFCTT.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
			rs_queTGFCTT = new ResultSetDecorator(queTGFCTT.executeQuery(), "queTGFCTT");

			// Only the first delivery-location row is used. It adds a C115 with ind_carga "0" and
			// no state registration.
			if (rs_queTGFCTT.next()) {
				String cpfCnpj = StringUtils.trim(rs_queTGFCTT.getString("CPFCNPJ"));
				BigDecimal codMunicipio = rs_queTGFCTT.getBigDecimal("CODMUNFIS");

				String cpf;
				String cnpj;
				if (cpfCnpj.length() > 11) {
					cpf = "";
					cnpj = StringUtils.padl(cpfCnpj, 14, '0');
				} else {
					cpf = StringUtils.padl(cpfCnpj, 11, '0');
					cnpj = "";
				}

				QueMRegC115Bean c115 = new QueMRegC115Bean();
				c115.setReg("C115");

				c115.setInd_carga("0");

				// Parceiro de origem em branco; apenas o destino é informado.
				c115.setCnpj_col("");
				c115.setIe_col("");
				c115.setCpf_col("");
				c115.setCod_mun_col("");

				c115.setCnpj_entg(cnpj);
				c115.setIe_entg("");
				c115.setCpf_entg(cpf);
				c115.setCod_mun_entg(String.valueOf(codMunicipio));

				queMRegC115.add(c115);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queTGFCTT);
		}

	}

	private void gravaRegistroC160(QueMRegC100Bean c100, ResultSet rs_queRegC100, List<QueMRegC160Bean> queMRegC160)
			throws Exception {

		// C160 is only for exit notes of models 1 or 4 with the register marked. Own-issue
		// NF-e/NFC-e (55/65) never produce it.
		if ((("0".equals(c100.getIndEmit()))
				&& (Arrays.asList(new Integer[] { 55, 65 }).contains(rs_queRegC100.getInt("CODMODDOC"))))
				|| ("E".equals(rs_queRegC100.getString("ENTSAI")))
				|| !(Arrays.asList(new Integer[] { 1, 4 }).contains(rs_queRegC100.getInt("CODMODDOC"))) || (!registroMarcado("C160", rs_queRegC100.getString("ENTSAI")))) {
			return;
		}

		// Origem no Financeiro não fornece os volumes nem o peso.
		if ("F".equals(rs_queRegC100.getString("ORIGEM"))) {
			throw new Exception("Registro C160, para Modelo Documento 1 ou 4, não pode ter origem no Financeiro, pois precisa dos volumes e do peso. Número Único do Financeiro: "
					+ rs_queRegC100.getString("NUNOTA"));
		}

		// Determina o Veículo da Nota.
		String strPlaca = StringUtils.replaceString(rs_queRegC100.getString("PLACA"), "-", "");
		String strANTT = rs_queRegC100.getString("ANTT");
		String strUF = "";

		veiculoTransportador(rs_queRegC100.getBigDecimal("CODEMP"), rs_queRegC100.getBigDecimal("CODVEICULO"),
				rs_queRegC100.getBigDecimal("ORDEMCARGA"), rs_queRegC100.getBigDecimal("UFVEICULO"), strUF, strPlaca,
				strANTT);

		if (!"".equals(strPlaca)) {

			QueMRegC160Bean c160 = new QueMRegC160Bean();
			c160.setReg("C160");

			// The carrier code is zero-padded to 9 digits, and the same code is passed to
			// guardarParceiro.
			c160.setCodPart(StringUtils.stringZero(rs_queRegC100.getBigDecimal("CODPARCTRANSP"), 9));
			guardarParceiro(rs_queRegC100.getBigDecimal("CODPARCTRANSP"), "C160");

			c160.setVeicId(strPlaca.toString());
			c160.setUfVeic(strUF.toString());

			c160.setQtdVol(rs_queRegC100.getInt("QTDVOL"));
			c160.setPesoBrt(rs_queRegC100.getInt("PESOBRUTO"));
			c160.setPesoLiq(rs_queRegC100.getInt("PESO"));

			queMRegC160.add(c160);
		}
	}

	/**
	 * Lookup order when the header has no plate: vehicle from the load order, falling back to the
	 * header vehicle. The plate, UF and ANTT then come from that vehicle. With a plate, the header
	 * UF code is used.
	 */
	private void veiculoTransportador(BigDecimal CodEmp, BigDecimal CodVeiculo, BigDecimal OrdemCarga,
			BigDecimal UFVeiculo, String strUF, String strPlaca, String strANTT) throws Exception {

		int intCodVeiculo = 0;
		int intUF = 0;
		strUF = "";

		StringUtils.trim(strPlaca.toString());

		// Sem placa no cabeçalho, busca o veículo pela Ordem de Carga e depois a placa
		// do veículo.
		if ("".equals(strPlaca)) {
			// Load order zero means there is no load-order lookup. A load order whose vehicle is 0
			// also falls back to CodVeiculo.
			if (OrdemCarga.compareTo(BigDecimal.ZERO) == 0) {
				intCodVeiculo = CodVeiculo.intValue();
			} else {
				DynamicVO queTGFORD = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { CodEmp, OrdemCarga });
				intCodVeiculo = queTGFORD.asInt("CODVEICULO");
			}

			if (intCodVeiculo == 0) {
				intCodVeiculo = CodVeiculo.intValue();
			}

			if (intCodVeiculo != 0) {
				DynamicVO queTGFVEI = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("Veiculo", BigDecimal.valueOf(intCodVeiculo));
				if (queTGFVEI != null) {
					strPlaca = queTGFVEI.asString("PLACA");
					intUF = queTGFVEI.asInt("UF");
					strANTT = queTGFVEI.asString("ANTT");
				}
			}

		} else {
			intUF = UFVeiculo.intValue();
		}

		// A UF code of 0 skips the state lookup.
		if (intUF != 0) {
			DynamicVO queTSIUFS = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", BigDecimal.valueOf(intUF));
			strUF = queTSIUFS.asString("UF");
		}

	}

	/**
	 * Each of C113, C114 and C116 is filled only if its list was empty when this call began. A
	 * single call can add several entries for the same register (e.g. two origin NF-es give two
	 * C113), but once a list holds entries, later calls add none to it.
	 */
	private void gravaRegistroC113_C114_C116(QueMRegC100Bean c100, ResultSet rs_queRegC100,
			List<QueMRegC116Bean> queMRegC116, List<QueMRegC114Bean> queMRegC114, List<QueMRegC113Bean> queMRegC113,
			LivUEFDBean parametro) throws Exception {
		// Faço verificações com novas variáveis pois depois se alterar a situação não
		// conseguirá validar para os próximos registros
		boolean isC113EstavaVazio = queMRegC113.isEmpty();
		boolean isC114EstavaVazio = queMRegC114.isEmpty();
		boolean isC116EstavaVazio = queMRegC116.isEmpty();

		// NF-e de emissão própria gera apenas o C110, a menos que o parâmetro peça o
		// contrário.
		if ((("0".equals(c100.getIndEmit())))
				&& (Arrays.asList(new Integer[] { 55, 65 }).contains(rs_queRegC100.getInt("CODMODDOC")))
				&& (parametro.isGerarC110ParaNFEEmissaoPropria() == false)) {
			return;
		}

		// Monta documentos Fiscal de Origem do Cupom
		if ("S".equals(rs_queRegC100.getString("REFNFE"))) {
			queTGFVAROrig.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
			ResultSetDecorator rs_queTGFVAROrig = new ResultSetDecorator(queTGFVAROrig.executeQuery(), "queTGFVAROrig");

			try {
				while (rs_queTGFVAROrig.next()) {

					BackgroundProcess.getInstance().isCanceledProcess();

					// Origin documents are split by type. Model code 59 goes to C116, coupons with
					// series "CF" and CUPOMFISCAL "S" go to C114, and everything else goes to
					// C113.
					if (rs_queTGFVAROrig.getBigDecimal("CODMODDOC").intValue() == 59) {
						// C116
						if ((isC116EstavaVazio) && (registroMarcado("C116", rs_queRegC100.getString("ENTSAI")))
								&& (rs_queTGFVAROrig.getInt("CODMAQ") != 0) && (!"".equals(rs_queTGFVAROrig
										.getString("NROSERIE")))) {
							QueMRegC116Bean c116 = new QueMRegC116Bean();
							c116.setReg("C116");
							c116.setCodMod(this.dmTsi.getCodModDocGov(rs_queTGFVAROrig.getBigDecimal("CODMODDOC")));
							c116.setNrSat(rs_queTGFVAROrig.getString("NROSERIE"));
							c116.setChvCfe(rs_queTGFVAROrig.getString("CHAVEELETRONICA"));
							c116.setNumCfe(Long.toString(rs_queTGFVAROrig.getLong("NUMNOTA")));
							c116.setDtDoc(StringUtils.formatTimestamp(rs_queTGFVAROrig.getTimestamp("DTNEG"), "ddMMyyyy"));

							queMRegC116.add(c116);
						}
					} else if (("CF".equals(rs_queTGFVAROrig.getString("SERIENOTA")))
							&& ("S".equals(rs_queTGFVAROrig.getString("CUPOMFISCAL")))) {
						// C114
						if ((isC114EstavaVazio) && (registroMarcado("C114", rs_queRegC100.getString("ENTSAI")))
								&& (rs_queTGFVAROrig.getInt("CODMAQ") != 0) && (!"".equals(
								rs_queTGFVAROrig.getString("NROSERIE")))) {
							QueMRegC114Bean c114 = new QueMRegC114Bean();
							c114.setReg("C114");
							c114.setCod_mod(this.dmTsi.getCodModDocGov(rs_queTGFVAROrig.getBigDecimal("CODMODDOC")));
							c114.setEcf_fab(rs_queTGFVAROrig.getString("NROSERIE"));
							c114.setEcf_cx(rs_queTGFVAROrig.getLong("NROCAIXA"));
							c114.setNum_doc(rs_queTGFVAROrig.getLong("NUMNOTA"));
							c114.setDt_doc(StringUtils.formatTimestamp(rs_queTGFVAROrig.getTimestamp("DTNEG"), "ddMMyyyy"));

							queMRegC114.add(c114);
						}
					} else {
						// C113
						if ((isC113EstavaVazio) && (registroMarcado("C113", rs_queRegC100.getString("ENTSAI")))) {

							// The mapped value (A→S) is used for ind_oper and ind_emit's first
							// argument, while the raw ATUALLIVFIS is still passed to getIndEmit.
							String strEntSai = rs_queTGFVAROrig.getString("ATUALLIVFIS");
							if ("A".equals(strEntSai)) {
								// Movimento Ambas é tratado como saída.
								strEntSai = "S";
							}

							QueMRegC113Bean c113 = new QueMRegC113Bean();
							c113.setReg("C113");
							c113.setInd_oper(this.dmTsi.getIndOper(strEntSai));
							c113.setInd_emit(this.dmTsi.getIndEmit(strEntSai, rs_queTGFVAROrig.getString("BASENUMERACAO"),
									rs_queTGFVAROrig.getString("TIPMOV"),
									rs_queTGFVAROrig.getString("ATUALLIVFIS"),
									"T".equals(rs_queTGFVAROrig.getString("NFE"))));
							c113.setCod_mod(this.dmTsi.getCodModDocGov(rs_queTGFVAROrig.getBigDecimal("CODMODDOC")));

							// The check uses the government model code returned by
							// getCodModDocGov, not the internal CODMODDOC.
							if ("65".equals(c113.getCod_mod())) {
								// NFC-e não leva parceiro.
								c113.setCod_part("");
								c113.setCodParc(0L);
							} else {
								c113.setCod_part(BasDTSIService.formatCodpart(rs_queTGFVAROrig
										.getBigDecimal("CODPARC")));
								c113.setCodParc(rs_queTGFVAROrig.getLong("CODPARC"));
							}

							c113.setSer(rs_queTGFVAROrig.getString("SERIENOTA"));
							c113.setSub("");
							c113.setNum_doc(rs_queTGFVAROrig.getLong("NUMNOTA"));
							c113.setDt_doc(StringUtils.formatTimestamp(rs_queTGFVAROrig.getTimestamp("DTNEG"), "ddMMyyyy"));

							// The CHV_DOCE field is shown only for file version 10 or later. The
							// key is still set on every C113, with null turned into an empty,
							// trimmed string.
							c113.setCHV_DOCEVisible(parametro.getVersaoArquivo() >= 10);
							
							c113.setChv_doce(StringUtils.getNullAsEmpty(rs_queTGFVAROrig.getString("CHAVEELETRONICA")).trim());
							queMRegC113.add(c113);
						}
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTGFVAROrig);
			}
		}

	}
}
