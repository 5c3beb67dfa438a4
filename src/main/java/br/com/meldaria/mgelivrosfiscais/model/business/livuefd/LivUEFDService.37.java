package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.estdpge.ImpostoProdutoEmpresaService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LivUEFDService {

	private final Timestamp dat30121899;
	private boolean booUsaMaiorCusto;
	private DadosIndiceCusto dados = null;

	//contadores de registros
	private int qtdReg1900;
	private int qtdReg1910;
	private int qtdReg1920;
	private int qtdReg1921;
	private int qtdReg1922;
	private int qtdReg1923;
	private int qtdReg1925;
	private int qtdReg1926;

	//queries utilizadas em tempo de execução
	NativeSql queReg590;
	NativeSql queDadosParceiro;
	NativeSql queReg1921;

	//cursores JDBC
	ResultSetDecorator rs_queTGFOIR = null;
	ResultSetDecorator rs_queReg590 = null;
	ResultSetDecorator rs_queReg1921 = null;

	//maps utilizados para agrupar ICMSST
	private Map<String, QueMAuxICMSSTBean> queMAuxICMSST = new TreeMap<String, QueMAuxICMSSTBean>();

	//SETs, Lists e Maps que serão adicionadas às respectivas tabelas temporárias
	private List<Integer> lisIndApurIcms = new ArrayList<Integer>();

	private Map<String, QueMRegD590Bean> queMRegD590 = new HashMap<String, QueMRegD590Bean>();
	private List<QueMAuxD600Bean> queMAuxD600 = new ArrayList<QueMAuxD600Bean>();
	private List<QueMRegD600Bean> queMRegD600 = new ArrayList<QueMRegD600Bean>();
	private List<QueMRegD610Bean> queMRegD610 = new ArrayList<QueMRegD610Bean>();
	private List<QueMRegD620Bean> queMRegD620 = new ArrayList<QueMRegD620Bean>();
	private List<QueMRegD690Bean> queMRegD690 = new ArrayList<QueMRegD690Bean>();
	private List<QueMReg1910Bean> queMReg1910 = new ArrayList<QueMReg1910Bean>();
	private List<QueMReg1920Bean> queMReg1920 = new ArrayList<QueMReg1920Bean>();
	private List<QueMReg1921Bean> queMReg1921 = new ArrayList<QueMReg1921Bean>();
	private List<QueMReg1922Bean> queMReg1922 = new ArrayList<QueMReg1922Bean>();
	private List<QueMReg1923Bean> queMReg1923 = new ArrayList<QueMReg1923Bean>();
	private List<QueMReg1925Bean> queMReg1925 = new ArrayList<QueMReg1925Bean>();
	private List<QueMReg1926Bean> queMReg1926 = new ArrayList<QueMReg1926Bean>();

	private BasDTSIService dmTsi = null;
	private EstdNum dmNumeracao = null; 
	

	JdbcWrapper jdbc;
	EntityFacade entityFacade;
	private boolean booConsideraImpRetido = false;

	private void gravaRegistroD590(ResultSetDecorator rs_queRegD500, String CST, long CFOP, BigDecimal AliqICMS, BigDecimal VlrItem, BigDecimal BaseICMS, BigDecimal VlrICMS, BigDecimal BaseICMSST, BigDecimal VlrICMSST, BigDecimal VlrRedBase) throws Exception {
		//Verifica se o registro deve ser gravado ou não, conforme marcação da seção "Itens que irão compor a região"
		if (!registroMarcado("D590", rs_queRegD500.getString("ENTSAI"))) { return; }

		// The key is CST, CFOP and aliquot joined as text with no separator, e.g. "000" + 5102 +
		// 18.00 gives "000510218.00". Because BigDecimal text keeps its scale, aliquots 18 and
		// 18.00 land in separate D590 entries.
		if (queMRegD590.containsKey(CST + CFOP + AliqICMS)) {
			QueMRegD590Bean d590 = queMRegD590.get(CST + CFOP + AliqICMS);
			d590.setVl_opr(d590.getVl_opr().add(VlrItem));
			d590.setVl_bc_icms(d590.getVl_bc_icms().add(BaseICMS));
			d590.setVl_icms(d590.getVl_icms().add(VlrICMS));
			d590.setVl_bc_icms_st(d590.getVl_bc_icms_st().add(BaseICMSST));
			d590.setVl_icms_st(d590.getVl_icms_st().add(VlrICMSST));
			d590.setVl_red_bc(d590.getVl_red_bc().add(VlrRedBase));
		}
		else {
			QueMRegD590Bean d590 = new QueMRegD590Bean();
			d590.setReg("D590");
			d590.setCst_icms(CST);
			d590.setCfop(CFOP);
			d590.setAliq_icms(AliqICMS);
			d590.setVl_opr(VlrItem);
			d590.setVl_bc_icms(BaseICMS);
			d590.setVl_icms(VlrICMS);
			d590.setVl_bc_icms_st(BaseICMSST);
			d590.setVl_icms_st(VlrICMSST);
			d590.setVl_red_bc(VlrRedBase);
			d590.setCod_obs("");

			queMRegD590.put(CST + CFOP + AliqICMS, d590);
		}

		String strUF;
		// Entries take the origin UF and exits take the destination UF.
		if ("E".equals(rs_queRegD500.getString("ENTSAI"))) {
			strUF = rs_queRegD500.getString("UFORIGEM");
		} else {
			strUF = rs_queRegD500.getString("UFDESTINO");
		}

		//amarra UF, data e CFOP para que, ao final, seja escrito o valor total de Imposto retido por substituição tributária
		guardarICMSST(strUF, rs_queRegD500.getTimestamp("DHMOV"), CFOP, VlrICMSST);
	}

	private void guardarICMSST(String uf, Timestamp data, long codCFO, BigDecimal vlrICMSST) {
		BigDecimal vlIcmsSt; 
		QueMAuxICMSSTBean icmsst;

		// Zero ST is skipped, so no UF/date/CFOP entry is created for it. compareTo ignores scale,
		// so 0.00 is skipped too.
		if (vlrICMSST.compareTo(BigDecimal.ZERO) == 0) return;
		// UF "EX" never gets an ST entry.
		if ("EX".equals(uf)) return;

		// The key is UF, Timestamp text and CFOP joined. Since the map is a TreeMap, entries
		// iterate in that string order: by UF, then by date text.
		icmsst = queMAuxICMSST.get(uf + data + codCFO);

		if (icmsst == null) {
			icmsst = new QueMAuxICMSSTBean();
			icmsst.setUf(uf);
			icmsst.setData(data);
			icmsst.setCodCfo(codCFO);
			icmsst.setVlIcmsSt(BigDecimal.ZERO);

			queMAuxICMSST.put(uf + data + codCFO, icmsst);
		}

		vlIcmsSt = icmsst.getVlIcmsSt();
		vlIcmsSt = vlIcmsSt.add(vlrICMSST);

		icmsst.setVlIcmsSt(vlIcmsSt);
	}

	private void gravarD590(ResultSetDecorator rs_queRegD500, String origem, BigDecimal NUnota) throws Exception {
		String CST;

		queReg590.setNamedParameter("ORIGEM", origem);
		queReg590.setNamedParameter("NUNOTA", NUnota);

		rs_queReg590 = new ResultSetDecorator(queReg590.executeQuery(), "queReg590");

		try {
			while (rs_queReg590.next()) {
				BackgroundProcess.getInstance().isCanceledProcess(); //fecha o processamento caso o usuário o tenha cancelado
				// The first digit is always "0" here. CODTRIB is trimmed and left-padded to two
				// digits, so "0" gives "000" and "40" gives "040".
				CST = "0" + StringUtils.padl(StringUtils.trim(rs_queReg590.getString("CODTRIB")), 2, '0');
				// ST base, ST value and base reduction are passed as zero, so guardarICMSST
				// returns at once for these rows.
				gravaRegistroD590(rs_queRegD500, CST, rs_queReg590.getLong("CODCFO"), rs_queReg590.getBigDecimal("ALIQICMS"), rs_queReg590.getBigDecimal("VLRCTB"), rs_queReg590.getBigDecimal("BASEICMS"), rs_queReg590.getBigDecimal("VLRICMS"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
			}
		} finally {
			// Also closes the cursor when the cancellation check throws inside the loop.
			JdbcUtils.closeResultSet(rs_queReg590);
		}
	}

	private void gravaRegistroD600(List<QueMRegD600Bean> queMRegD600,
											List<QueMRegD610Bean> queMRegD610, 
											List<QueMRegD620Bean> queMRegD620, 
											List<QueMRegD690Bean> queMRegD690, 
											List<QueMAuxD600Bean> queMAuxD600)
	{
		// The four output lists are cleared before the check. On return they are empty whatever
		// queMAuxD600 holds.
		queMRegD600.clear();
		queMRegD610.clear();
		queMRegD620.clear();
		queMRegD690.clear();
		if(queMAuxD600.isEmpty()){
			return;
		}
	}

	private ImpostoProdutoEmpresaService getImpostosProdutoEmpresa() throws Exception {
		// Built once, from the jdbc and entityFacade current at first use.
		if(impostoProdutoEmpresaService == null) {
			impostoProdutoEmpresaService = new ImpostoProdutoEmpresaService(jdbc, entityFacade);
		}
		
		return impostoProdutoEmpresaService;
	}
	private ImpostoProdutoEmpresaService impostoProdutoEmpresaService;

	private static class AntRegC100 {
		int codParc = 0;
		int numNota = 0;
		String serieNota, entSai, origem;
		Timestamp DhMov;
		BigDecimal nuNota = BigDecimal.ZERO, codEmp = BigDecimal.ZERO;
	}
	
	/**
	 * Returns a three-character code: either the CSOSN padded to 3, or the product origin followed
	 * by codTrib padded to 2. For example, origin "0" with codTrib 60 gives "060".
	 */
	private String getCodCST(String indOper, String indEmit, String origProd, BigDecimal codParc, BigDecimal codTrib, BigDecimal CSOSN, String dtNeg, BigDecimal codEmp) throws Exception {
		String result = "";
		ResultSet rs;
		Boolean booCSOSN = false;
		
		// The partner query runs even when indOper is not "0", although SIMPLES is read only in
		// that branch.
		queDadosParceiro.setNamedParameter("CODPARC", codParc);
		rs = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
		try {
			rs.next();
			
			//Somente para quando o indOper da nota for "0"
			//Se a empresa for do simples, então deve preencher o codigo consolidado com CSOSN como o Guia prático pede
			//Se a empresa for do real, então o Emitente verifica. Se for de dentro da empresa,
			//consolida apartir da tabela de impostos, se for fora da empresa, vê a flag "SIMPLES" no parceiro.
			//Se o parceiro for do simples, então usar o CSOSN, se não for, então consolidar o Codigoa partir da tabela.
			if ("0".equals(indOper)) {
				if (dmNumeracao.ehEmpresaDoSimplesNacional(codEmp)) {
					// For a Simples Nacional company, a nonzero CSOSN is used when the note is
					// issued by the company (indEmit "0") or the partner is flagged SIMPLES "S".
					if ((CSOSN.compareTo(BigDecimal.ZERO) != 0) && (("0".equals(indEmit)) || ("S".equals(rs.getString("SIMPLES"))))) {
						booCSOSN = true;
					}
					else {
						booCSOSN = false;
					}
				}
				else {
					// For other companies, a nonzero CSOSN is used only for third-party notes
					// (indEmit "1") from a partner flagged SIMPLES "S".
					if (("1".equals(indEmit)) && ("S".equals(rs.getString("SIMPLES"))) && (CSOSN.compareTo(BigDecimal.ZERO) != 0)) {
						booCSOSN = true;
					}
					else {
						booCSOSN = false;
					}
				}
			}
			else {
				// For other operations, any nonzero CSOSN wins.
				booCSOSN = (CSOSN.compareTo(BigDecimal.ZERO) != 0);
			}
			
			if (booCSOSN) {
				result = StringUtils.padl(CSOSN, 3, '0');
			}
			else {
				result = dmTsi.getOrigemProduto(origProd, dtNeg) + StringUtils.padl(codTrib, 2, '0');
			}
			
		}
		finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return result;
	}
	
	private void queMRegC100BeforePost(QueMRegC100Bean queMRegC100) throws Exception {
		//Nota cancelada com CFOP 5929/6929: não exporta os valores que não são necessários
		if ("08".equals(queMRegC100.getCodSit()) && (Arrays.asList(5929, 6929).contains(new BigDecimal(queMRegC100.getCodCFO()).intValue()))) {
			queMRegC100.setDtES("");
			queMRegC100.setVlDoc("");
			queMRegC100.setIndPgto("");
			queMRegC100.setVlDesc("");
			queMRegC100.setVlAbatNt("");
			queMRegC100.setVlMerc("");
			queMRegC100.setIndFrt("");
			queMRegC100.setVlFrt("");
			queMRegC100.setVlSeg("");
			queMRegC100.setVlOutDa("");
			queMRegC100.setVlBcIcms("");
			queMRegC100.setVlIcms("");
			// When both ST columns are shown, the auxiliary columns are blanked and made visible
			// in their place. The numeric ST fields are then zeroed either way.
			if (queMRegC100.isVLBCICMSSTVisible() && queMRegC100.isVLICMSSTVisible()) {
				queMRegC100.setVlBcIcmsStAux("");
				queMRegC100.setVlIcmsStAux("");
				alteraVisibilidadeAuxiliarC100(queMRegC100, false, true);
			}
			queMRegC100.setVlBcIcmsSt(BigDecimal.ZERO);
			queMRegC100.setVlIcmsSt(BigDecimal.ZERO);

			queMRegC100.setVlIpi("");
			queMRegC100.setVlPis("");
			queMRegC100.setVlCofins("");
			queMRegC100.setVlPisSt("");
			queMRegC100.setVlCofinsSt("");

		} else if ("65".equals(queMRegC100.getCodMod())) {
			if (queMRegC100.isVLBCICMSSTVisible() && queMRegC100.isVLICMSSTVisible()) {
				queMRegC100.setVlBcIcmsStAux("");
				queMRegC100.setVlIcmsStAux("");
				alteraVisibilidadeAuxiliarC100(queMRegC100, false, true);
			}
			queMRegC100.setVlBcIcmsSt(BigDecimal.ZERO);
			queMRegC100.setVlIcmsSt(BigDecimal.ZERO);

			queMRegC100.setVlIpi("");
			queMRegC100.setVlPis("");
			queMRegC100.setVlCofins("");
			queMRegC100.setVlPisSt("");
			queMRegC100.setVlCofinsSt("");
		}
	}

	private void alteraVisibilidadeAuxiliarC100(QueMRegC100Bean queMRegC100, boolean isValorNormal, boolean isValorAuxiliar) throws Exception {
		queMRegC100.setVLBCICMSSTVisible(isValorNormal);
		queMRegC100.setVLICMSSTVisible(isValorNormal);

		queMRegC100.setVLBCICMSSTAUXVisible(isValorAuxiliar);
		queMRegC100.setVLICMSSTAUXVisible(isValorAuxiliar);
	}

	private static int USAR_MAIOR_CUSTO = 4;//no campo Custo do Inventario, 4 = maior custo A ou B
	/**
	 * This sets booUsaMaiorCusto and dados as a side effect. getIndiceCustoIR writes the same
	 * fields, so whichever of the two ran last decides them.
	 */
	private int getIndiceCusto(LivUEFDBean parametro) {
		booUsaMaiorCusto = (parametro.getMnuCustoInventario() == USAR_MAIOR_CUSTO);

		// Only option 4 builds the A/B pair. Any other option leaves dados null.
		if (booUsaMaiorCusto) {
			dados = new DadosIndiceCusto(parametro.getCmbCustoA(), parametro.getCmbCustoB());
		}
		else {
			dados = null;
		}

		return parametro.getMnuCustoInventario();
	}

	private int getIndiceCustoIR(LivUEFDBean parametro) {
		booUsaMaiorCusto = (parametro.getMnuCustoInventarioIR() == USAR_MAIOR_CUSTO);

		if (booUsaMaiorCusto) {
			dados = new DadosIndiceCusto(parametro.getCmbCustoIRA(), parametro.getCmbCustoIRB());
		}
		else {
			dados = null;
		}

		return parametro.getMnuCustoInventarioIR();
	}

	/**
	 * Remaps 2→3, 3→4, 4→5 and 5→2. Any other value, including 0, 1 and negatives, is returned
	 * unchanged as text.
	 */
	private String getDeParaTipoTransp(int tipoTransp){

		switch(tipoTransp){
		case 2:
			return "3";

		case 3:
			return "4";

		case 4:
			return "5";

		case 5:
			return "2";

		default:
			return String.valueOf(tipoTransp);
		}
	}

	public class DadosIndiceCusto {

		private int custoA;
		private int custoB;

		public DadosIndiceCusto(int custoA, int custoB){
			this.custoA = custoA;
			this.custoB = custoB;
		}

		public int getCustoA(){
			return custoA;
		}

		public int getCustoB(){
			return custoB;
		}
	}

	private Timestamp getTimestampValueOrDefaultDate(Timestamp value) throws Exception {
		// A null date becomes dat30121899, so callers never receive null.
		if (value == null) {
			return dat30121899;
		}
		return value;
	}

	/**
	 * With booConsideraImpRetido set, IRF is always added, and INSS is added only when it is
	 * flagged retained. ISS is added whenever it is flagged retained, whatever
	 * booConsideraImpRetido says. For example, 1000 + INSS 110 + IRF 15 + ISS 50 = 1175.
	 */
	private BigDecimal getC100VlrNota(ResultSet rs_queRegC100) throws Exception {
		BigDecimal result = rs_queRegC100.getBigDecimal("VLRNOTA");

		if (booConsideraImpRetido) {
			if ("S".equals(rs_queRegC100.getString("INSSRETIDO"))) {
				result = result.add(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRINSS")));
			}
			result = result.add(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRIRF")));
		}

		if ("S".equals(rs_queRegC100.getString("ISSRETIDO"))) {
			result = result.add(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRISS")));
		}

		return result;
	}
	
	/**
	 * True only when all five DIFAL values compare equal to zero. Scale is ignored.
	 */
	private boolean isDifalZerado(QueMRegE310V011Bean e310_V011) {
		return e310_V011.getVlTotDebitosDifal().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlOutDebDifal().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlTotCreditosDifal().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlOutCredDifal().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlDeducoesDifal().compareTo(BigDecimal.ZERO) == 0;
	}
	
	/**
	 * True only when all five FCP values compare equal to zero.
	 */
	private boolean isFcpZerado(QueMRegE310V011Bean e310_V011) {
		return e310_V011.getVlTotDebFcp().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlOutDebFcp().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlTotCredFcp().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlOutCredFcp().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlDeducoesFcp().compareTo(BigDecimal.ZERO) == 0;
	}

	private void setFieldsEnable(QueMRegC176Bean queMOutRegC176, boolean visible) {

		queMOutRegC176.setCHAVENFEULTEVisible(visible);
		queMOutRegC176.setNUMITEMULTEVisible(visible);
		queMOutRegC176.setVLUNITBCICMSULTEVisible(visible);
		queMOutRegC176.setALIQICMSULTEVisible(visible);
		queMOutRegC176.setVLUNITLIMITEBCICMSULTEVisible(visible);
		queMOutRegC176.setVLUNITICMSULTEVisible(visible);
		queMOutRegC176.setALIQSTULTEVisible(visible);
		queMOutRegC176.setVLUNITRESVisible(visible);
		queMOutRegC176.setCODRESPRETVisible(visible);
		queMOutRegC176.setCODMOTRESVisible(visible);
		queMOutRegC176.setCHAVENFERETVisible(visible);
		queMOutRegC176.setCODPARTNFERETVisible(visible);
		queMOutRegC176.setSERNFERETVisible(visible);
		queMOutRegC176.setNUMNFERETVisible(visible);
		queMOutRegC176.setITEMNFERETVisible(visible);
		queMOutRegC176.setCODDAVisible(visible);
		queMOutRegC176.setNUMDAVisible(visible);
	}

	private void initializeNewFieldsV011(QueMRegC176Bean queMOutRegC176) {
		queMOutRegC176.setNumItemUltE("");
		queMOutRegC176.setVlUnitBcIcmsUltE("");
		queMOutRegC176.setAliqIcmsUltE("");
		queMOutRegC176.setVlUnitLimiteBcIcmsUltE("");
		queMOutRegC176.setVlUnitIcmsUltE("");
		queMOutRegC176.setAliqStUltE("");
		queMOutRegC176.setVlUnitRes("");
		queMOutRegC176.setCodRespRet("");
		queMOutRegC176.setCodMotRes("");
		queMOutRegC176.setChaveNfeRet("");
		queMOutRegC176.setCodPartNfeRet("");
		queMOutRegC176.setSerNfeRet("");
		queMOutRegC176.setNumNfeRet("");
		queMOutRegC176.setItemNfeRet("");
		queMOutRegC176.setCodDa("");
		queMOutRegC176.setNumDa("");
	}

	private void gravaRegistro1900(LivUEFDBean parametro) throws Exception {
		// Block 1900 is produced only for file version 7 or later, and only when the 1900 item is
		// marked.
		if(parametro.getVersaoArquivo() >= 7) {
			if(registroMarcado("1900", "")) {
				int tipApuracao = 0;
				try {
					abreTGFOIR(parametro, 0, "C", "*");

					while(rs_queTGFOIR.next()) {
						BackgroundProcess.getInstance().isCanceledProcess(); //fecha o processamento caso o usuário o tenha cancelado

						String indSubApuracao = rs_queTGFOIR.getString("INDSUBAPURACAO");
						// tipApuracao is not reset per row. An unparsable INDSUBAPURACAO reuses
						// the previous row's value, or 0 on the first row. For example, rows "1"
						// and "x" both add 1.
						try {	tipApuracao = StringUtils.isNotEmpty(indSubApuracao) ? Integer.valueOf(indSubApuracao) : 0; } catch(NumberFormatException nfe) {}

						adicionarIndicadorDeApuracao(tipApuracao);
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queTGFOIR);
				}

				//Se não houver registros para incluir o registro 1900, checar com Ocorrências de ICMS
				if(lisIndApurIcms.size() == 0) {
					try {
						abreReg1921(parametro, "C", 0);

						if(rs_queReg1921.next()) {
							adicionarIndicadorDeApuracao(3);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queReg1921);
					}
				}


				// Each indicator writes one 1900 line followed at once by its own 1910 subtree, so
				// each child block sits under its parent line.
				for(Integer indicador : lisIndApurIcms){

					BackgroundProcess.getInstance().isCanceledProcess(); //fecha o processamento caso o usuário o tenha cancelado

					QueMReg1900Bean reg1900 = new QueMReg1900Bean();
					reg1900.setReg("1900");
					reg1900.setIndApurIcms(String.valueOf(indicador));
					reg1900.setDescrComplOutApur("Outra Apuração do ICMS"); // Texto pré definido

					insereLinhaTXT(parametro, reg1900, reg1900.getReg());

					qtdReg1900++;

					// Registro 1910
					gravaRegistro1910(parametro, reg1900);

				}// Fim FOR

				// The 9900 totals are written once, after every 1900 block. The counters are
				// fields and are not reset here.
				gravaRegistro9900("1900", qtdReg1900);

				//10
				gravaRegistro9900("1910", qtdReg1910);

				//20
				gravaRegistro9900("1920", qtdReg1920);

				//21
				gravaRegistro9900("1921", qtdReg1921);

				//22
				gravaRegistro9900("1922", qtdReg1922);

				//23
				gravaRegistro9900("1923", qtdReg1923);

				//25
				gravaRegistro9900("1925", qtdReg1925);

				//26
				gravaRegistro9900("1926", qtdReg1926);

				// The lists are cleared so that a later call does not carry over queued lines or
				// indicators.
				queMReg1910.clear();
				queMReg1920.clear();
				queMReg1921.clear();
				queMReg1922.clear();
				queMReg1923.clear();
				queMReg1925.clear();
				queMReg1926.clear();
				lisIndApurIcms.clear();

				limparArrays1920(0);
			}
		}
	}

	private void abreReg1921(LivUEFDBean parametro, String tipoImposto, int codUF) throws Exception {
		queReg1921.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queReg1921.setNamedParameter("DTREF_INI", parametro.getDtInicial());
		queReg1921.setNamedParameter("DTREF_FIM", parametro.getDtFinal());
		queReg1921.setNamedParameter("TIPIMPOSTO", tipoImposto);
		queReg1921.setNamedParameter("CODUF", codUF);

		rs_queReg1921 = new ResultSetDecorator(queReg1921.executeQuery(), "queReg1921");
	}
	private void gravaRegistro1910(LivUEFDBean parametro, QueMReg1900Bean reg1900)
			throws Exception {
		//Verifica se o registro deve ser gravado ou não, conforme marcação da seção "Itens que irão compor a região"
		if(!registroMarcado("1910", "")) {
			return;
		}

		//frequência fixa: mensal
		String frequenciaSaldoLivICMS = "M";

		// This is always true while the frequency is fixed at "M".
		if("M".equals(frequenciaSaldoLivICMS)) {
			// Queues one 1910 with its children, then writes everything queued and counts it. This
			// pairing keeps each 1900 with exactly one 1910.
			gravaRegistro1910(parametro, reg1900, true);
			qtdReg1910 += geraRegistro1910(parametro);
		}
	}
	private void gravaRegistro1910(LivUEFDBean parametro, QueMReg1900Bean reg1900, boolean comFilhos)
			throws Exception {
		QueMReg1910Bean reg1910 = new QueMReg1910Bean();

		reg1910.setReg("1910");
		reg1910.setDtIni(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));
		reg1910.setDtFin(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));
		queMReg1910.add(reg1910);

		if(comFilhos) {
			gravaRegistro1920(parametro, reg1900);
		}
	}

	// Gera as linhas do registro 1910 e de seus registros filhos
	private int geraRegistro1910(LivUEFDBean parametro) throws Exception {
		// This local counter shadows the field of the same name. The caller adds the returned
		// value to the field.
		int qtdReg1910 = 0;

		for(QueMReg1910Bean reg1910: queMReg1910) {

			BackgroundProcess.getInstance().isCanceledProcess(); //fecha o processamento caso o usuário o tenha cancelado

			insereLinhaTXT(parametro, reg1910, reg1910.getReg());
			qtdReg1910++;

			// 1920 lines for this 1910 are written right after it, and their count accumulates in
			// the field.
			qtdReg1920 += geraRegistro1920(parametro);

		}

		// Clearing after writing keeps the next 1900 from repeating this one's 1910 and child
		// lines.
		queMReg1910.clear();
		queMReg1920.clear();
		queMReg1921.clear();
		queMReg1922.clear();
		queMReg1923.clear();
		queMReg1925.clear();
		queMReg1926.clear();

		return qtdReg1910;
	}

}
