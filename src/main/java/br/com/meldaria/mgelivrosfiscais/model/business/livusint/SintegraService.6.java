package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.ObjectNotFoundException;

public class SintegraService {
	EntityFacade entityFacade;
	LivDTSin dmSintegra = null;
	BasDTSIService dmTSI = null;
	String CGC = "";
	String UF = "";
	String InscEstadual = "";
	String Modelo = "";
	String strSerie = "";
	String strBeneficio = "";
	String strAliqSaida = "";
	String strMicro = "";
	String strCIFFOB = "";
	BigDecimal Nota = BigDecimal.ZERO;
	BigDecimal NUNOTA = BigDecimal.ZERO;
	String strCFOP = "";
	String strEmitente = "";
	String strCancelamento = "";
	int fintSequencial88 = 0;

	private int Registro8810_00_10_20_30(SintegraBean params, BufferedWriter out) throws Exception {
		String strSubstituto = "N";

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 00 10 20 30...");

		if (params.getFinalidade_arquivo().compareTo(BigDecimal.ONE) == 0 || params.getFinalidade_arquivo().intValue() == 2)
			strSubstituto = "S";

		this.fintSequencial88++;

		out.write("88" + StringUtils.padl(Integer.valueOf(this.fintSequencial88), 9, '0') + "1000" + StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM") + strSubstituto + "S" + "N");

		out.write("\r\n");

		// empresa
		ResultSetDecorator rs_queReg10 = this.AbreQueryInt(this.dmSintegra.queReg10(), params.getCodEmpresa());

		try {
			if (!rs_queReg10.next())
				throw new Exception("Empresa " + params.getCodEmpresa().toString() + " não foi localizada!");

			this.fintSequencial88++;
			out.write("88" + StringUtils.padl(Integer.valueOf(this.fintSequencial88), 9, '0') + "1010" + StringUtils.padr(StringUtils.copy(rs_queReg10.getString("RAZAO_SOCIAL"), 1, 35), 35)
					+ this.getInscEstadRemetente(params.getCodEmpresa(), params.getUf(), 14, true, rs_queReg10) + this.getCGCRemetente(params.getCodEmpresa(), rs_queReg10)
					+ StringUtils.padl(this.NroPuroIE(rs_queReg10.getString("TELEFONE")), 14, '0') + StringUtils.padl(this.NroPuroIE(rs_queReg10.getString("FAX")), 13, '0') + StringUtils.padl("0", 6, '0')
					+ StringUtils.padl(this.NroPuroIE(rs_queReg10.getString("CEP")), 8, '0') + StringUtils.padr(rs_queReg10.getString("EMAIL"), 50));
			out.write("\r\n");
			this.fintSequencial88++;
			// contato
			out.write("88" + StringUtils.padl(Integer.valueOf(this.fintSequencial88), 9, '0') + "1020" + StringUtils.padr(StringUtils.copy(rs_queReg10.getString("PRINCTITULAR"), 1, 40), 40)
					+ StringUtils.padr(rs_queReg10.getString("CPFRESP"), 11) + StringUtils.padl(this.NroPuroIE(rs_queReg10.getString("TELEFONE")), 14, '0') + StringUtils.padr("", 50));

			out.write("\r\n");

			String strCRC;
			if (rs_queReg10.getString("UFCRCCONTADOR").trim().isEmpty())
				strCRC = StringUtils.padr(rs_queReg10.getString("CRCCONTADOR"), 10);
			else
				strCRC = StringUtils.padr(rs_queReg10.getString("UFCRCCONTADOR"), 2) + StringUtils.padr(rs_queReg10.getString("CRCCONTADOR"), 8);
			this.fintSequencial88++;
			// contador
			out.write("88" + StringUtils.padl(Integer.valueOf(this.fintSequencial88), 9, '0') + "1030" + StringUtils.padr(rs_queReg10.getString("NOMECONTADOR"), 50)
					+ StringUtils.padr(rs_queReg10.getString("CPFCONTADOR"), 11) + strCRC + StringUtils.padl(this.NroPuroIE(rs_queReg10.getString("TELCONTADOR")), 13, '0') + StringUtils.padl("0", 13, '0') + StringUtils.padl("0", 13, '0') + StringUtils.padl("0", 6, '0') + StringUtils.padr(rs_queReg10.getString("EMAILCONTADOR"), 50));
			out.write("\r\n");
		} finally {
			if (rs_queReg10 != null)
				JdbcUtils.closeResultSet(rs_queReg10);
		}
		return 4;
	}

	private int Registro88Software(SintegraBean params, BufferedWriter out) throws Exception {
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 Software...");

		out.write("88" + "SF" + StringUtils.padl("FORNECEDOR EXEMPLO DE SOFTWARES S/A", 35) + StringUtils.padl("2", 1, '0') + "00000000000000" + "000000000000000000" + "000"
				+ StringUtils.padr("SUPORTE@FORNECEDOR.EXAMPLE", 50) + "1");
		out.write("\r\n");
		return 1;
	}

	private int Registro88Contador(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		DynamicVO queReg88Contador = null;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 Contador...");

		try {
			queReg88Contador = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", params.getCodEmpresa());
		} catch (ObjectNotFoundException e) {
			return result;
		}

		String strCRC = "";
		if (StringUtils.isEmpty(queReg88Contador.asString("UFCRCCONTADOR")))
			strCRC = StringUtils.padr(queReg88Contador.asString("CRCCONTADOR"), 10);
		else
			strCRC = StringUtils.padr(queReg88Contador.asString("UFCRCCONTADOR"), 2) + StringUtils.padr(queReg88Contador.asString("CRCCONTADOR"), 8);

		out.write("88" + // Fixo
				"EC" + // Fixo
				StringUtils.padr(queReg88Contador.asString("NOMECONTADOR"), 39) + StringUtils.padr(queReg88Contador.asString("CPFCONTADOR"), 11) + strCRC
				+ StringUtils.padr(queReg88Contador.asString("TELCONTADOR"), 11) + StringUtils.padr(queReg88Contador.asString("EMAILCONTADOR"), 50) + (queReg88Contador.asString("ALTCONTADOR").equals("S") ? "0" : "1"));
		out.write("\r\n");
		result++;
		return result;
	}

	private int Registro88SP5(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 SP5...");

		this.dmSintegra.queReg88SP5().setNamedParameter("CODEMP", params.getCodEmpresa());
		this.dmSintegra.queReg88SP5().setNamedParameter("DTINI", params.getDtInicial());
		this.dmSintegra.queReg88SP5().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSetDecorator rs_queReg88SP5 = new ResultSetDecorator(this.dmSintegra.queReg88SP5().executeQuery());

		try {
			while (rs_queReg88SP5.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				this.Modelo = this.dmTSI.getCodModDocGov(rs_queReg88SP5.getBigDecimal("CODMODDOC"));
				this.Nota = this.getNumeroNota(rs_queReg88SP5.getBigDecimal("NUMNOTA"));
				this.NUNOTA = rs_queReg88SP5.getBigDecimal("NUNOTA");
				this.carregarCGCInscUF(rs_queReg88SP5, params.getCodEmpresa(), params);
				this.strSerie = this.getSerie(rs_queReg88SP5.getString("SERIENOTA"));
				this.strCFOP = StringUtils.padl(rs_queReg88SP5.getBigDecimal("CODCFO"), 4, '0');
				this.Gravar_Registro88SP5(rs_queReg88SP5, params, out);
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg88SP5);
		}
		return result;
	}

	private void Gravar_Registro88SP5(ResultSetDecorator Query, SintegraBean params, BufferedWriter out) throws Exception {
		out.write("88SP05" + this.CGC + this.InscEstadual + StringUtils.formatTimestamp(Query.getTimestamp("DHMOV"), "yyyyMMdd") + this.UF + this.Modelo + StringUtils.padr(this.strSerie, 3)
				+ StringUtils.padl(this.Nota.abs(), 6, '0') + this.strCFOP + StringUtils.padl(params.getSituacao_SP5(), 1, '0') + StringUtils.formatTimestamp(Query.getTimestamp("DTDOC"), "yyyyMMdd") + StringUtils.pad("", 58));
		out.write("\r\n");
	}

	private int Registro88SP4(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88SP4...");

		this.dmSintegra.queReg88SP4().setNamedParameter("CODEMP", params.getCodEmpresa());
		this.dmSintegra.queReg88SP4().setNamedParameter("DTINI", params.getDtInicial());
		this.dmSintegra.queReg88SP4().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSetDecorator rs_queReg88SP4 = new ResultSetDecorator(this.dmSintegra.queReg88SP4().executeQuery());

		try {
			while (rs_queReg88SP4.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				this.Modelo = this.dmTSI.getCodModDocGov(rs_queReg88SP4.getBigDecimal("CODMODDOC"));
				this.Nota = this.getNumeroNota(rs_queReg88SP4.getBigDecimal("NUMNOTA"));
				this.NUNOTA = rs_queReg88SP4.getBigDecimal("NUNOTA");
				this.carregarCGCInscUF(rs_queReg88SP4, params.getCodEmpresa(), params);
				this.strSerie = this.getSerie(rs_queReg88SP4.getString("SERIENOTA"));
				this.strCFOP = StringUtils.padl(rs_queReg88SP4.getBigDecimal("CODCFO"), 4, '0');
				this.strCancelamento = (this.NUNOTA.compareTo(BigDecimal.ZERO) < 0) ? "S" : "N";

				if (rs_queReg88SP4.getString("ORIGEM").equals("E")) {
					CabecalhoNotaVO rs_queCIFFOB = (CabecalhoNotaVO) this.entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", this.NUNOTA, CabecalhoNotaVO.class);
					this.strCIFFOB = "2";
					if (!StringUtils.isEmpty(rs_queCIFFOB.getCIF_FOB()))
						if (ComercialUtils.isFreteCIF(rs_queCIFFOB.getCIF_FOB()))
							this.strCIFFOB = "1";
				} else {
					this.strCIFFOB = "1";
				}
				if (rs_queReg88SP4.getString("UFORIGEM").equals(rs_queReg88SP4.getString("UFDESTINO")) || rs_queReg88SP4.getString("UFORIGEM").equals("EX")) {
					this.strAliqSaida = "0000";
					this.strMicro = "0";
				} else {
					this.dmSintegra.queAliqInt().setNamedParameter("UFDESTINO", rs_queReg88SP4.getString("UFDESTINO"));

					ResultSetDecorator rs_queAliqInt = new ResultSetDecorator(this.dmSintegra.queAliqInt().executeQuery());

					try {
						BigDecimal ALIQUOTA = BigDecimal.ZERO;
						if (rs_queAliqInt.next())
							ALIQUOTA = rs_queAliqInt.getBigDecimal("ALIQUOTA");
						this.strAliqSaida = this.NroPuro(StringUtils.formatNumeric("00.00", ALIQUOTA));

						ResultSetDecorator rs_quePerfilMicroEmp = this.AbreQueryInt(this.dmSintegra.quePerfilMicroEmp(), rs_queReg88SP4.getBigDecimal("CODPARC"));
						try {
							this.strMicro = "2";
							if (rs_quePerfilMicroEmp.next()) {
								this.strMicro = "1";
							}
						} finally {
							JdbcUtils.closeResultSet(rs_quePerfilMicroEmp);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queAliqInt);
					}
				}
				this.Gravar_Registro88SP4(rs_queReg88SP4, out);
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg88SP4);
		}
		return result;
	}

	private void Gravar_Registro88SP4(ResultSetDecorator Query, BufferedWriter out) throws Exception {
		out.write("88SP04" + this.CGC + this.InscEstadual + StringUtils.formatTimestamp(Query.getTimestamp("DHMOV"), "yyyyMMdd") + this.UF + this.Modelo + StringUtils.padr(this.strSerie, 3) + StringUtils.padl(this.Nota.abs(), 6, '0')
				+ this.strCFOP + this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRCTB"))) + this.NroPuro(StringUtils.formatNumeric("000000000000.00", Query.getBigDecimal("BASEICMS")))
				+ this.NroPuro(StringUtils.formatNumeric("000000000000.00", Query.getBigDecimal("VLRICMS"))) + this.NroPuro(StringUtils.formatNumeric("000000000000.00", Query.getBigDecimal("ISENTASICMS")))
				+ this.NroPuro(StringUtils.formatNumeric("000000000000.00", Query.getBigDecimal("OUTRASICMS"))) + this.strCIFFOB + this.strCancelamento
				+ this.NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(Query.getBigDecimal("ALIQICMS")))) + this.strAliqSaida + StringUtils.formatTimestamp(Query.getTimestamp("DTDOC"), "yyyyMMdd") + this.strMicro);
		out.write("\r\n");
	}

	private int Registro88SP3(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 SP3...");

		StringUtils.replaceString("LISTA", params.getGrupos_ICMS_Beneficio(), this.dmSintegra.queREG88SP3Aux().getSqlBuf(), true);

		this.dmSintegra.queReg88SP3().setNamedParameter("CODEMP", params.getCodEmpresa());
		this.dmSintegra.queReg88SP3().setNamedParameter("DTINI", params.getDtInicial());
		this.dmSintegra.queReg88SP3().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rs_queReg88SP3 = new ResultSetDecorator(this.dmSintegra.queReg88SP3().executeQuery());

		try {
			while (rs_queReg88SP3.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				this.Modelo = this.dmTSI.getCodModDocGov(rs_queReg88SP3.getBigDecimal("CODMODDOC"));
				this.Nota = this.getNumeroNota(rs_queReg88SP3.getBigDecimal("NUMNOTA"));
				this.NUNOTA = rs_queReg88SP3.getBigDecimal("NUNOTA");
				this.carregarCGCInscUF(rs_queReg88SP3, params.getCodEmpresa(), params);
				this.strSerie = this.getSerie(rs_queReg88SP3.getString("SERIENOTA"));
				this.strCFOP = StringUtils.padl(rs_queReg88SP3.getBigDecimal("CODCFO"), 4, '0');
				this.strEmitente = BuscarTipoEmissao(rs_queReg88SP3.getString("ORIGEM"), rs_queReg88SP3.getString("ENTSAI"), rs_queReg88SP3.getBigDecimal("NUNOTA"), rs_queReg88SP3.getBigDecimal("CODCFO"));
				this.strCancelamento = (this.NUNOTA.compareTo(BigDecimal.ZERO) < 0) ? "S" : "N";

				if (rs_queReg88SP3.getString("UFORIGEM").equals(rs_queReg88SP3.getString("UFDESTINO")) || rs_queReg88SP3.getString("UFORIGEM").equals("EX")) {
					this.strBeneficio = "0";
					this.strAliqSaida = "0000";
					this.strMicro = "0";
					this.Gravar_Registro88SP3(rs_queReg88SP3, rs_queReg88SP3, out);
					result++;
				} else {
					this.dmSintegra.queAliqInt().setNamedParameter("UFDESTINO", rs_queReg88SP3.getString("UFDESTINO"));

					ResultSetDecorator rs_queAliqInt = new ResultSetDecorator(this.dmSintegra.queAliqInt().executeQuery());

					try {
						double aliquota = 0;
						if (rs_queAliqInt.next())
							aliquota = rs_queAliqInt.getDouble("ALIQUOTA");
						this.strAliqSaida = this.NroPuro(StringUtils.formatNumeric("00.00", aliquota));

						ResultSetDecorator rs_quePerfilMicroEmp = this.AbreQueryInt(this.dmSintegra.quePerfilMicroEmp(), rs_queReg88SP3.getBigDecimal("CODPARC"));
						try {
							this.strMicro = "2";
							if (rs_quePerfilMicroEmp.next()) {
								this.strMicro = "1";
							}

							this.dmSintegra.queREG88SP3Aux().setNamedParameter("NUNOTA", rs_queReg88SP3.getBigDecimal("NUNOTA"));
							this.dmSintegra.queREG88SP3Aux().setNamedParameter("CODCFO", rs_queReg88SP3.getBigDecimal("CODCFO"));
							this.dmSintegra.queREG88SP3Aux().setNamedParameter("ALIQICMS", rs_queReg88SP3.getBigDecimal("ALIQICMS"));

							ResultSet rs_queREG88SP3Aux = new ResultSetDecorator(this.dmSintegra.queREG88SP3Aux().executeQuery());
							try {
								if (rs_queREG88SP3Aux.next()) {
									do {
										BackgroundProcess.getInstance().isCanceledProcess();
										this.strBeneficio = rs_queREG88SP3Aux.getString("BENEFICIO");
										this.Gravar_Registro88SP3(rs_queReg88SP3, rs_queREG88SP3Aux, out);
										result++;
									} while (rs_queREG88SP3Aux.next());
								} else {
									this.strBeneficio = "2";
									this.Gravar_Registro88SP3(rs_queReg88SP3, rs_queReg88SP3, out);
									result++;
								}
							} finally {
								JdbcUtils.closeResultSet(rs_queREG88SP3Aux);
							}
						} finally {
							JdbcUtils.closeResultSet(rs_quePerfilMicroEmp);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queAliqInt);
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg88SP3);
		}
		return result;
	}

	private void Gravar_Registro88SP3(ResultSet queReg88SP3, ResultSet Query, BufferedWriter out) throws Exception {
		out.write("88SP03" + this.CGC + this.InscEstadual + StringUtils.formatTimestamp(queReg88SP3.getTimestamp("DHMOV"), "yyyyMMdd") + this.UF + this.Modelo + StringUtils.padr(this.strSerie, 3)
				+ StringUtils.padl(this.Nota.abs(), 6, '0') + this.strCFOP + this.strEmitente + this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRCTB")))
				+ this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("BASEICMS"))) + this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRICMS")))
				+ this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("ISENTASICMS"))) + this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("OUTRASICMS")))
				+ this.NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(queReg88SP3.getBigDecimal("ALIQICMS")))) + this.strCancelamento + this.strBeneficio + this.strAliqSaida
				+ StringUtils.formatTimestamp(queReg88SP3.getTimestamp("DTDOC"), "yyyyMMdd") + this.strMicro);
		out.write("\r\n");
	}
}
