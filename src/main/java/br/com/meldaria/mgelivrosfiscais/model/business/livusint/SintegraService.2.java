package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.infocf.InfoCFService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class SintegraService {

	JdbcWrapper jdbc;
	EntityFacade entityFacade;
	InfoCFService dmInfoCF = null;
	SuvinilService dmSuvinil = null;
	LivDTSin dmSintegra = null;
	ConvenioICMSEnum convenioICMS = ConvenioICMSEnum.ci31_99;
	BasDTSIService dmTSI = null;
	EstBibService estbib = null;
	Timestamp datHoje = new Timestamp(0);
	LivDLiv dmLiv = null;
	List<String> lis85e86 = new ArrayList<>();
	String strOticas = "";
	boolean booIncluirMP = false;
	protected boolean booROI = false;
	String strTOPSConsumo = "";
	String strUsaStExtNotaRestSt = "N";
	boolean booMultiEmpesa = false;
	boolean booTOPInformada = false;
	boolean booDesprezaItens = false;
	boolean fEhLivroPorSequencia = false;

	private void ValidarRegistros88(SintegraBean params) throws Exception {
		if (params == null)
			return;

		// The recolhimento TOP matters only for the ST and restitution 88 registers. Otherwise it
		// is forced to zero.
		if (params.isReg88_ST_ES() || params.isReg88_ST_IT_NF() || params.isReg88_Restituicao_ICMS_ST()) {
			if (params.getCodigo_Tipo_Nota_Recolhimento_ST() != null) {
				// A zero code means no TOP was given. A null code leaves booTOPInformada
				// unchanged.
				booTOPInformada = params.getCodigo_Tipo_Nota_Recolhimento_ST().compareTo(BigDecimal.ZERO) != 0;
				if (booTOPInformada) {
					FinderWrapper finderWrapper = new FinderWrapper("TipoOperacao",
							"CODTIPOPER = " + params.getCodigo_Tipo_Nota_Recolhimento_ST().intValue());
					Collection<?> entity = entityFacade.findByDynamicFinder("TipoOperacao", finderWrapper);
					// A nonzero code must match an existing TipoOperacao, or generation stops
					// here.
					if (entity == null || entity.isEmpty())
						throw new Exception("TOP " + params.getCodigo_Tipo_Nota_Recolhimento_ST() + " não é valida.");
				}
			}
		} else {
			params.setCodigo_Tipo_Nota_Recolhimento_ST(BigDecimal.ZERO);
		}
	}

	public void geraArquivo(SintegraBean params) throws Exception {
		try {
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");

			validar(params);

			BackgroundProcess.getInstance().isCanceledProcess();

			datHoje = dmTSI.stpData();

			// A company code of zero means multi-company.
			booMultiEmpesa = params.getCodEmpresa().compareTo(BigDecimal.ZERO) == 0;

			if (params.isReg60Diario() || params.isReg60Item() || params.isReg60ResumoMensal()) {
				// The service is created once and reused. Its MP and ISS flags are set only at
				// creation, so later calls keep the first values.
				if (dmInfoCF == null) {
					dmInfoCF = new InfoCFService(estbib, jdbc, entityFacade);
					dmInfoCF.setBooIncluirMP(booIncluirMP);
					dmInfoCF.setBooTirarISS(params.isTiraServicoValorContabil());
				}
				dmInfoCF.AtualizarSuvinil(dmSuvinil.Tem());
			}

			atualizarSuvinil(dmSuvinil.Tem());

			if (dmSuvinil.Tem()) {
				AtualizarMPSuvinil(params.getCodEmpresa(), params.getDtInicial(), params.getDtFinal());
			}

			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Validando parâmetros de entrada...");
			configurar(params);

			BackgroundProcess.getInstance().isCanceledProcess();

			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");
			gerar(params);
		} finally {
			try {
				finalizarProcessamentoArquivos(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void configurar(SintegraBean params) throws Exception {

		Calendar calendar = Calendar.getInstance();
        calendar.setTime(params.getDtFinal());

        int ano = calendar.get(Calendar.YEAR);

		// The convenio is chosen from the year of the final date. For example, 2002 gives 31_99,
		// 2003 gives 69_02, and 2004 or later gives 76_03.
		convenioICMS = ConvenioICMSEnum.ci76_03;
		if (ano < 2003) {
			convenioICMS = ConvenioICMSEnum.ci31_99;
		} else if (ano < 2004) {
			convenioICMS = ConvenioICMSEnum.ci69_02;
		}

		// This must run before the marker replacements below, which rewrite the query buffers in
		// place.
		dmSintegra.VoltarSQLOriginal();
		ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
		try {
			// With no row, fEhLivroPorSequencia and strUsaStExtNotaRestSt keep their previous
			// values.
			if (rs_queReg10.next()) {
				fEhLivroPorSequencia = ("S".equals(rs_queReg10.getString("LIVRO1PARA1TGFITE")));
				strUsaStExtNotaRestSt = rs_queReg10.getString("USASTEXTNOTARESTST");

			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg10);
		}

		// ROI and Pernambuco accept models 21 and 22 in both directions. Otherwise those models
		// are accepted only for entries (ENTSAI = 'E'). Model 3 appears only in the register 54
		// filter.
		if (this.booROI || EhEmpresaPernambuco(params.getCodEmpresa())) {
			StringUtils.replaceString("/*COLOCAR CODMODDOC LIV*/", " AND LIV.CODMODDOC IN (1,4,6,21,22,55) ",
					dmSintegra.queReg50().getSqlBuf(), true);
			StringUtils.replaceString("/*COLOCAR CODMODDOC INU*/", " AND INU.CODMODDOC IN (1,4,6,21,22,55) ",
					dmSintegra.queReg50().getSqlBuf(), true);
			StringUtils.replaceString("/*COLOCAR CODMODDOC 50 e 51*/", " (LIV.CODMODDOC IN (1,3,4,6,21,22,55)) OR ",
					dmSintegra.queReg54().getSqlBuf(), true);
		} else {
			StringUtils.replaceString("/*COLOCAR CODMODDOC LIV*/",
					" AND ( LIV.CODMODDOC IN (1,4,6,55) OR ( LIV.ENTSAI = 'E' AND LIV.CODMODDOC IN (21,22) ) ) ",
					dmSintegra.queReg50().getSqlBuf(), true);
			StringUtils.replaceString("/*COLOCAR CODMODDOC INU*/",
					" AND ( INU.CODMODDOC IN (1,4,6,55) OR ( INU.ENTSAI = 'E' AND INU.CODMODDOC IN (21,22) ) ) ",
					dmSintegra.queReg50().getSqlBuf(), true);
			StringUtils.replaceString("/*COLOCAR CODMODDOC 50 e 51*/",
					" (LIV.CODMODDOC IN (1,3,4,6,55)) OR (LIV.ENTSAI = 'E' AND LIV.CODMODDOC IN (21,22)) OR ",
					dmSintegra.queReg54().getSqlBuf(), true);
		}

		XBase.colocarEmpresaDeNumeracaoInutilizada(dmSintegra.queReg50(), "INU");

		// Each branch uncomments exactly one of two alternative blocks.
		if (!EhEmpresaPernambuco(params.getCodEmpresa())) {
			dmSintegra.queReg54().removeSQLComment("NOT_EMPRESA_PERNAMBUCO");
		} else {
			dmSintegra.queReg54().removeSQLComment("IS_EMPRESA_PERNAMBUCO");
		}

		if (!strOticas.isEmpty()) {
			dmSintegra.queNota().removeSQLComment("OTICAS");
			dmSintegra.queNota().setNamedParameter("PARAM_OTICAS", strOticas);

			dmSintegra.queReg52().removeSQLComment("OTICASITED");
			dmSintegra.queReg52().setNamedParameter("PARAM_OTICAS_ITED", strOticas);

			dmSintegra.queReg52().removeSQLComment("OTICASITEO");
			dmSintegra.queReg52().setNamedParameter("PARAM_OTICAS_ITEO", strOticas);

			dmSintegra.queReg88StesNota().removeSQLComment("OTICAS");
			dmSintegra.queReg88StesNota().setNamedParameter("PARAM_OTICAS", strOticas);

			dmSintegra.queReg75().removeSQLComment("OTICAS");
			dmSintegra.queReg75().setNamedParameter("PARAM_OTICAS", strOticas);

			dmSintegra.queReg75().removeSQLComment("OTICAS2");
			dmSintegra.queReg75().setNamedParameter("PARAM_OTICAS2", strOticas);

		} else {
			dmSintegra.queReg75().removeSQLComment("OTICAS2");
			dmSintegra.queReg75().setNamedParameter("PARAM_OTICAS2", "/*OTICAS :PARAM_OTICAS OTICAS*/");
		}

		atualizarSuvinil(dmSuvinil.Tem());

		AtualizarEntSaiUF(params);

		AtualizarOpcionais(params);

		if (!booROI) {
			dmSintegra.atualizarTGFCUS();
		}

		if (!strTOPSConsumo.isEmpty()) {
			dmSintegra.queReg75().removeSQLComment("CONSUMO");
			dmSintegra.queReg75().setNamedParameter("LISTATOPCONSUMO", strTOPSConsumo);
		}

		// A null date and the epoch zero timestamp both count as no inventory date.
		if (!((params.getData_Inventario() == null) || (params.getData_Inventario().compareTo(new Timestamp(0)) == 0))
				&& (params.isReg74_Inventario() || params.isReg88_SP2() || params.isReg88_Restituicao_ICMS_ST()
						|| params.isReg88_ST_ES() || params.isReg88_ST_IT_NF())) {

			dmLiv.colocarSequenciaInventarioNaQuery(dmSintegra.queReg74(), params.getSequenciaInventario());
			dmLiv.colocarSequenciaInventarioNaQuery(dmSintegra.queReg75(), params.getSequenciaInventario());
			dmLiv.colocarSequenciaInventarioNaQuery(dmSintegra.queReg88SP2(), params.getSequenciaInventario());
			dmLiv.colocarSequenciaInventarioNaQuery(dmSintegra.queReg88STITNFSeq(), params.getSequenciaInventario());

		}

		// For grouped notes the block is uncommented; otherwise it is removed entirely.
		if (params.isSTITNFLivroAgrupado()) {
			dmSintegra.queReg88StesNota().removeSQLComment("NOTAS_AGRUPADAS");
		} else {
			dmSintegra.queReg88StesNota().removeSQLBlock("NOTAS_AGRUPADAS");
		}

	}

	protected void gerar(SintegraBean params) throws Exception {

		FileWriter fStream = new FileWriter(params.getFile());
		BufferedWriter out = new BufferedWriter(fStream);
		try {
			int qtdReg50;
			int qtdReg51;
			int qtdReg53;
			int qtdReg54;
			int qtdReg55;
			int qtdReg60;
			int qtdReg61;
			int qtdReg70;
			int qtdReg71;
			int qtdReg74;
			int qtdReg75;
			int qtdReg85;
			int qtdReg86;
			int qtdReg88;

			StringBuilder CGCRem = new StringBuilder();
			StringBuilder InscEstadRem = new StringBuilder();
			StringBuilder UFRemetente = new StringBuilder();

			String strAux;

			if (params.isReg88_Restituicao_ICMS_ST()) {

				Registro10(params, CGCRem, InscEstadRem, UFRemetente, out);
				Registro11(params, out);

				int qtdReg88STES = 0;

				qtdReg88STES = Registro88STES(CGCRem, true, true, params, out);

				int qtdReg88STITNF = 0;

				qtdReg88STITNF = Registro88STITNF(true, true, params, out);

				String strReg90 = "";

				// Both 88 counts share one "88" pair in the 90 line.
				int qtd88 = (qtdReg88STES + qtdReg88STITNF);

				if (qtd88 > 0) {
					strReg90 += "88" + StringUtils.padl(qtd88, 8, '0');
				}

				// In this branch the only lines are 10, 11, the 88 lines and a single 90, so the
				// total is 3 plus the 88 count. That single 90 line is why the trailing digit is
				// fixed at "1".
				strReg90 += "99" + StringUtils.padl(3 + qtd88, 8, '0');

				out.write("90" + CGCRem + InscEstadRem + StringUtils.padr(strReg90, 95, ' ') + "1");
				out.write("\r\n");
			} else {
				Registro10(params, CGCRem, InscEstadRem, UFRemetente, out);
				Registro11(params, out);
				qtdReg50 = Registro50(params, out);
				qtdReg51 = Registro51(params, out);

				qtdReg53 = Registro53(params, out);

				// With booDesprezaItens set, no item registers (54 and 75) are written and both
				// counts stay zero.
				qtdReg54 = booDesprezaItens ? 0 : Registro54(params, out);
				qtdReg55 = !params.isReg55_GNRE() ? 0 : Registro55(params, out);
				qtdReg60 = (!params.isGerar_Cupom_Fiscal()) ? 0 : Registro60(params, out);
				qtdReg61 = (!params.isGerar_Cupom_Fiscal()) ? 0 : Registro61(params, out);
				// Register 61 and 61R share one count and one "61" pair in the 90 line.
				if (params.isReg61_Resumo_Mensal()) {
					qtdReg61 = qtdReg61 + Registro61R(params, out);
				}
				qtdReg70 = Registro70(params, out);
				qtdReg71 = Registro71(params, out);
				qtdReg74 = !params.isReg74_Inventario() ? 0 : Registro74(CGCRem, InscEstadRem, UFRemetente, params, out);
				qtdReg85 = !params.isReg85_Exportacao() ? 0 : Registro85(params, out);
				qtdReg86 = !params.isReg86_Importacao() ? 0 : Registro86(params, out);
				qtdReg75 = booDesprezaItens ? 0 : Registro75(params, out);

				// Lines held in lis85e86 are written after all register 75 lines.
				for (String s : lis85e86) {
					BackgroundProcess.getInstance().isCanceledProcess();
					out.write(s);
					out.write("\r\n");
				}

				int qtdReg88E = 0;
				int qtdReg88S = 0;
				int qtdReg88STES = 0;
				int qtdReg88STITNF = 0;
				int qtdReg88SP2 = 0;
				int qtdReg88SP3 = 0;
				int qtdReg88SP4 = 0;
				int qtdReg88SP5 = 0;
				int qtdReg88Contador = 0;
				int qtdReg88Software = 0;
				int qtdReg88Pe = 0;
				int qtdReg88PB = 0;
				
				// Entry and exit 88 lines are written only when that note direction is generated
				// and its option is set.
				if (params.isGerarNotasEntrada() && params.isReg88_Sem_Entradas()) {
					qtdReg88E = Registro88("E", CGCRem, InscEstadRem, UFRemetente, false, params, out);
				}
				if (params.isGerarNotasSaida() && params.isReg88_Sem_Saidas()) {
					// Tells register 88 for exits whether any register 60 line was written.
					qtdReg88S = Registro88("S", CGCRem, InscEstadRem, UFRemetente, qtdReg60 > 0, params, out);
				}

				if (params.isReg88_SP2()) {
					qtdReg88SP2 = Registro88SP2(CGCRem, InscEstadRem, UFRemetente, params, out);
				}

				if (params.isReg88_SP3()) {
					qtdReg88SP3 = Registro88SP3(params, out);
				}

				if (params.isReg88_SP4()) {
					qtdReg88SP4 = Registro88SP4(params, out);
				}

				if (params.isReg88_SP5()) {
					qtdReg88SP5 = Registro88SP5(params, out);
				}

				// ST_ES lines here also require the inventory option, unlike the restitution
				// branch.
				if (params.isReg74_Inventario() && params.isReg88_ST_ES()) {
					qtdReg88STES = Registro88STES(CGCRem, true, true, params, out);
				}

				if (params.isReg88_ST_IT_NF()) {
					qtdReg88STITNF = Registro88STITNF(true, true, params, out);
				}

				if (params.isReg88_EC_Contador()) {
					qtdReg88Contador = Registro88Contador(params, out);
				}

				if (params.isReg88_SF_Software()) {
					qtdReg88Software = Registro88Software(params, out);
				}

				if (params.isReg88_Pernambuco()) {
					qtdReg88Pe += Registro8810_00_10_20_30(params, out);
					qtdReg88Pe += Registro881040(params, out);
					qtdReg88Pe += Registro881500(params, out);
					qtdReg88Pe += Registro887400(params, out);
					qtdReg88Pe += Registro8880(params, out);
				}
				
				if (params.isReg88_Paraiba()) {
					qtdReg88PB += Registro8801_02_04(params, out);
					qtdReg88PB += Registro8805(params, out);
					qtdReg88PB += Registro8815_16(params, out);
					qtdReg88PB += Registro8830(params, out);
				}

				BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Finalizando...");

				BackgroundProcess.getInstance().isCanceledProcess();

				String strReg90 = "";

				if (qtdReg50 > 0) {
					strReg90 += "50" + StringUtils.padl(qtdReg50, 8, '0');
				}
				if (qtdReg51 > 0) {
					strReg90 += "51" + StringUtils.padl(qtdReg51, 8, '0');
				}
				if (qtdReg53 > 0) {
					strReg90 += "53" + StringUtils.padl(qtdReg53, 8, '0');
				}
				if (qtdReg54 > 0) {
					strReg90 += "54" + StringUtils.padl(qtdReg54, 8, '0');
				}
				if (qtdReg55 > 0) {
					strReg90 += "55" + StringUtils.padl(qtdReg55, 8, '0');
				}
				if (qtdReg60 > 0) {
					strReg90 += "60" + StringUtils.padl(qtdReg60, 8, '0');
				}
				if (qtdReg61 > 0) {
					strReg90 += "61" + StringUtils.padl(qtdReg61, 8, '0');
				}
				if (qtdReg70 > 0) {
					strReg90 += "70" + StringUtils.padl(qtdReg70, 8, '0');
				}
				if (qtdReg71 > 0) {
					strReg90 += "71" + StringUtils.padl(qtdReg71, 8, '0');
				}
				if (qtdReg74 > 0) {
					strReg90 += "74" + StringUtils.padl(qtdReg74, 8, '0');
				}
				if (qtdReg75 > 0) {
					strReg90 += "75" + StringUtils.padl(qtdReg75, 8, '0');
				}
				if (qtdReg85 > 0) {
					strReg90 += "85" + StringUtils.padl(qtdReg85, 8, '0');
				}
				if (qtdReg86 > 0) {
					strReg90 += "86" + StringUtils.padl(qtdReg86, 8, '0');
				}

				qtdReg88 = qtdReg88E + qtdReg88S + qtdReg88STES + qtdReg88STITNF + qtdReg88SP2 + qtdReg88SP3
						+ qtdReg88SP4 + qtdReg88SP5 + qtdReg88Contador + qtdReg88Software + qtdReg88Pe 
						+ qtdReg88PB;

				if (qtdReg88 > 0) {
					strReg90 += "88" + StringUtils.padl(qtdReg88, 8, '0');
				}

				// The 99 total is still unknown here. It goes last so it lands in the final chunk,
				// where the placeholder is replaced below.
				strReg90 += "99XXXXXXXX";

				int len;

				List<String> lis90 = new ArrayList<>();
				
				// Each pair is exactly 10 characters, so 90-character chunks hold nine pairs and
				// never split one. For example, 12 pairs (120 characters) become chunks of 90 and
				// 30.
				while (!strReg90.isEmpty()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					len = strReg90.length() < 90 ? strReg90.length() : 90;

					lis90.add(StringUtils.copy(strReg90, 1, len));

					strReg90 = strReg90.substring(len);
				}

				// Manda a contagem total de registros no último 90
				strAux = "99" + StringUtils.padl(
						2 + qtdReg50 + qtdReg51 + qtdReg53 + qtdReg54 + qtdReg55 + qtdReg60 + qtdReg61 + qtdReg70
								+ qtdReg71 + qtdReg74 + qtdReg75 + qtdReg85 + qtdReg86 + qtdReg88 + lis90.size(),
						8, '0');

				for (String s : lis90) {
					BackgroundProcess.getInstance().isCanceledProcess();
					// Only the last chunk contains the placeholder, so this leaves the other
					// chunks unchanged.
					s = StringUtils.replaceString(s, "99XXXXXXXX", strAux);
					// The 95-column padding keeps every 90 line the same length. The trailing
					// digit is the number of 90 lines, which is repeated on each of them.
					out.write("90" + CGCRem + InscEstadRem + StringUtils.padr(s, 95, ' ') + lis90.size());
					out.write("\r\n");
				}

			}
		} finally {
			// Flushes and closes even when writing fails, so the file is released and the lines
			// written so far reach disk.
			out.flush();
			out.close();
		}

	}
}
