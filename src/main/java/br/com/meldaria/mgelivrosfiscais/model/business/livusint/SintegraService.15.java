package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.ejb.ObjectNotFoundException;

/**
 * Writes SINTEGRA fixed-width records, one per line ending in CRLF. Fields such as CGC, UF and Tel
 * keep their values between calls, so later records can see what earlier ones left there.
 */
public class SintegraService {
	EntityFacade entityFacade;
	LivDTSin dmSintegra = null;
	ConvenioICMSEnum convenioICMS = ConvenioICMSEnum.ci31_99;
    BasDTSIService dmTSI = null;
    EstBibService estbib = null;
    
	boolean booIncluirMP=false;
	protected boolean booROI = false;
    String CGC = "";
    String UF = "";
    String Endereco = "";
    String Numero = "";
    String Comp = "";
    String Bairro = "";
    String Cep = "";
    String Resp = "";
    String Tel = "";
    String RazSoc = "";
    String Cidade = "";
    String FAX = "";
    
	int grupoICMSDecreto5510 = 0;


	// ===================================
	// BLOCO 54 
	// ===================================
	
	private BigDecimal ConvAliqICMS(BigDecimal aliqICMS) {
		// A missing rate becomes zero, so the aliquot field is still written. Otherwise the rate
		// is rounded to two decimals to fit the 00.00 mask.
		if (aliqICMS == null)  	return BigDecimal.ZERO;
		return BigDecimalUtil.getRounded(aliqICMS, 2);
	}
	
    private boolean outrasICMS(MemReg54Bean internalReg54, ResultSetDecorator rs_queNota) throws Exception {
    	// When grupoICMSDecreto5510 is 0 this rule is off. When it is set, an entry note in that
    	// ICMS group is never counted as "outras", whatever its CODTRIB.
    	if (internalReg54.getENTSAI().equals("E") && (grupoICMSDecreto5510 > 0 && grupoICMSDecreto5510 == rs_queNota.getInt("GRUPOICMS"))) {
			return false;
		} else {
			// && binds tighter than ||. So the entry and non-"D" TIPMOV test applies only to
			// CODTRIB 10, 30 and 70. TIPICMS "2"/"3" and CODTRIB 50, 51 and 60 count on both
			// entries and exits.
			return (internalReg54.getTIPICMS().equals("2") ||  internalReg54.getTIPICMS().equals("3") ||
				  rs_queNota.getInt("CODTRIB") == 50 ||  rs_queNota.getInt("CODTRIB") == 51 || 
				  rs_queNota.getInt("CODTRIB") == 60 ||
				  (rs_queNota.getInt("CODTRIB") == 10 || rs_queNota.getInt("CODTRIB") == 30 || rs_queNota.getInt("CODTRIB") == 70) && internalReg54.getENTSAI().equals("E") && Boolean.FALSE.equals(rs_queNota.getString("TIPMOV").equals("D")));
		}
    }
    
	private String getSerie(String serie) {
		// Any series starting with "U" collapses to "U", so "un" and "UNICA" both give "U". An
		// empty series stays empty, and a null one throws.
		String Result = serie.trim().toUpperCase();
		if(!Result.isEmpty() && Result.substring(0, 1).equals("U")) {
			Result = "U";
		}
		return Result;
	}
    
	/**
	 * Sets the kit and product-use parameters on queTotItens and queNota before they run. Later
	 * assignments override earlier ones, so the order of the blocks below decides the final
	 * values.
	 */
	private void PreencherTotItens(MemReg54Bean internalReg54, SintegraBean params) throws Exception {
		dmSintegra.queTotItens().setNamedParameter("NUNOTA", (internalReg54.getNUNOTA()));

		// "*" takes every product use; "S" is used when services must be left out of the
		// accounting value.
		String pUsoProd = "*";
		if (params.isTiraServicoValorContabil()) {
			pUsoProd = "S";
		}
		dmSintegra.queTotItens().setNamedParameter("USOPROD", pUsoProd);
		dmSintegra.queNota().setNamedParameter("USOPROD", pUsoProd);

		String temKit = "N";

		// Kit lines (USOPROD 'D') are looked up only when FST is embedded or MP is included.
		// Otherwise TEMKIT is always "N".
		if (estbib.getFSTEmbut() || booIncluirMP) {
			Collection<?> queTemKit = entityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("ItemNota", "NUNOTA = ? AND   USOPROD = 'D'", new Object[] { internalReg54.getNUNOTA() }));
			temKit = (queTemKit.size() > 0) ? "S" : "N";

			dmSintegra.queTotItens().setNamedParameter("TEMKIT", temKit);
		} else {
			dmSintegra.queTotItens().setNamedParameter("TEMKIT", "N");
		}

		ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
		try {

			// The company default is "N", and it becomes "S" only when a queReg10 row exists with
			// GERARPRODORIGKIT "S". The kit-type branch below may still override it.
			dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "N");
			if (rs_queReg10.next()) {
				if (rs_queReg10.getString("GERARPRODORIGKIT").equals("S")) {
					dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "S");
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg10);
		}

		if (dmTSI.TipoImpKitPersonalizado(internalReg54.getTIPOIMPKIT())) {
			// For model 55 the NF-e item setting decides: 0 gives the parent product only, 1 gives
			// embedded FST only, and any other value gives both. TEMKIT is always "N" on this
			// branch.
			if (internalReg54.getCODMODDOC().intValue() == 55) {
				if (estbib.getFIntImpItensNFE() == 0) {
					dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "S");
					dmSintegra.queNota().setNamedParameter("FSTEMBUT", "N");
					dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
				} else {
					if (estbib.getFIntImpItensNFE() == 1) {
						dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "N");
						dmSintegra.queNota().setNamedParameter("FSTEMBUT", "S");
						dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
					} else {
						dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "S");
						dmSintegra.queNota().setNamedParameter("FSTEMBUT", "S");
						dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
					}
				}
			} else {
				if ((booIncluirMP)) {
					dmSintegra.queNota().setNamedParameter("FSTEMBUT", "S");
					dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
				} else {
					dmSintegra.queNota().setNamedParameter("FSTEMBUT", (estbib.getFSTEmbut()) ? "S" : "N");
					dmSintegra.queNota().setNamedParameter("TEMKIT", temKit);
				}
			 }
			} else {
				// Standard kit types: "K" gives the parent product, "C" gives the components with
				// embedded FST, and any other type gives both.
				if (internalReg54.getTIPOIMPKIT().equals("K")) {
					dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "S");
					dmSintegra.queNota().setNamedParameter("FSTEMBUT", "N");
					dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
				} else {
					if (internalReg54.getTIPOIMPKIT().equals("C")) {
						dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "N");
						dmSintegra.queNota().setNamedParameter("FSTEMBUT", "S");
						dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
					} else {
						dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "S");
						dmSintegra.queNota().setNamedParameter("FSTEMBUT", "S");
						dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
					}
				}
			}
	}
    private ResultSetDecorator Abrir88STITNF(NativeSql queReg88STITNF2, boolean booRestituicaoIcmsSt, SintegraBean params) throws Exception {
		dmSintegra.queReg88STITNF().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg88STITNF().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg88STITNF().setNamedParameter("DTFIM", params.getDtFinal());

		// Only one of the two marked SQL sections is altered, chosen by the restitution flag. Both
		// act on the shared dmSintegra query, not on the passed argument.
		if (booRestituicaoIcmsSt) {
			dmSintegra.queReg88STITNF().removeSQLComment("ACTIVE_SUBSELECT");
		} else {
			dmSintegra.queReg88STITNF().removeSQLComment("ACTIVE_SENTENCE");
		}

		return new ResultSetDecorator(dmSintegra.queReg88STITNF().executeQuery());
	}
    
    /**
     * Copies tax values from each matching MP row onto the same item (NUNOTA, SEQUENCIA). If
     * several rows match, the last one wins.
     */
    private void AtualizarMPSuvinil(BigDecimal codEmp, Date dtIni, Date dtFim) throws Exception {
		ResultSetDecorator ajustesuvinil = getAjusteSuvinil(codEmp,dtIni,dtFim);
    	try {
    		while (ajustesuvinil.next()) {
    			// Checks for cancellation between rows so a long adjustment can be stopped.
    			BackgroundProcess.getInstance().isCanceledProcess();
	    		ResultSetDecorator mpSuvinil = getMPSuvinil(ajustesuvinil.getBigDecimal("NUNOTA"), ajustesuvinil.getBigDecimal("SEQUENCIA"));
	    		try {
		    		while(mpSuvinil.next()) {
		    			BackgroundProcess.getInstance().isCanceledProcess();
		    			PersistentLocalEntity itemNotapersist = entityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{ajustesuvinil.getBigDecimal("NUNOTA"), ajustesuvinil.getBigDecimal("SEQUENCIA")});
		    			
		    			ItemNotaVO itemNota = (ItemNotaVO)itemNotapersist.getValueObject();
		    			
		    			itemNota.setALIQICMS(mpSuvinil.getBigDecimal("ALIQICMS"));
		    			itemNota.setALIQIPI(mpSuvinil.getBigDecimal("ALIQIPI"));
		    			itemNota.setBASEICMS(mpSuvinil.getBigDecimal("BASEICMS"));
		    			itemNota.setBASEIPI(mpSuvinil.getBigDecimal("BASEIPI"));
		    			itemNota.setBASESUBSTIT(mpSuvinil.getBigDecimal("BASESUBSTIT"));
		    			itemNota.setCODCFO(mpSuvinil.getBigDecimal("CODCFO"));
		    			itemNota.setCODTRIB(mpSuvinil.getBigDecimal("CODTRIB"));
		    			itemNota.setVLRDESC(mpSuvinil.getBigDecimal("VLRDESC"));
		    			itemNota.setVLRICMS(mpSuvinil.getBigDecimal("VLRICMS"));
		    			itemNota.setVLRIPI(mpSuvinil.getBigDecimal("VLRIPI"));
		    			itemNota.setVLRSUBST(mpSuvinil.getBigDecimal("VLRSUBST"));
		     			
		    			itemNotapersist.setValueObject(itemNota);
		    		}
	    		}finally {
	    			JdbcUtils.closeResultSet(mpSuvinil);
	    		}
    		}
    	}finally {
    		JdbcUtils.closeResultSet(ajustesuvinil);
    	}
    }
    
    
	/**
	 * Writes one "52" line per row and returns how many it wrote. A zero result means the period
	 * had no such rows.
	 */
	protected int Registro52(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;

		String strInsc;
		ResultSetDecorator rs_queReg52 = null;
		dmSintegra.queReg52().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg52().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg52().setNamedParameter("DTFIM", params.getDtFinal());
		rs_queReg52 = new ResultSetDecorator(dmSintegra.queReg52().executeQuery());
		try {

			while (rs_queReg52.next()) {
	            BackgroundProcess.getInstance().isCanceledProcess();
				CGC = StringUtils.padl(NroPuroIE(rs_queReg52.getString("CGC")), 14, '0');
				// An exempt registration is written as "ISENTO", padded to the same 14 characters
				// as a number.
				if (ehIsento(rs_queReg52.getString("INSCESTAD"))) {
					strInsc = StringUtils.pad("ISENTO", 14);
				} else {
					strInsc = StringUtils.pad(NroPuroIE(rs_queReg52.getString("INSCESTAD")), 14);
				}
				UF = StringUtils.pad(rs_queReg52.getString("UF"), 2);
				out.write("52" + 
						CGC + 
						strInsc + 
						StringUtils.formatTimestamp(rs_queReg52.getTimestamp("DHMOV"), 
						"yyyyMMdd") + 
						UF + 
						dmTSI.getCodModDocGov(rs_queReg52.getBigDecimal("CODMODDOCDEV")) + 
						StringUtils.pad(getSerie(rs_queReg52.getString("SERIENOTADEV")), 3) + 
						StringUtils.padl(getNumeroNota(rs_queReg52.getBigDecimal("NUMNOTADEV")), 6, '0') + 
						StringUtils.padl(rs_queReg52.getBigDecimal("CODCFODEV"), 4, '0') + 
						NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(rs_queReg52.getBigDecimal("ALIQICMSDEV")))) + 
						NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg52.getBigDecimal("VLRCTBDEV"))) + 						NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg52.getBigDecimal("BASEICMSDEV"))) + 
						NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg52.getBigDecimal("VLRICMSDEV"))) + 
						dmTSI.getCodModDocGov(rs_queReg52.getBigDecimal("CODMODDOCORIG")) + 
						StringUtils.pad(getSerie(rs_queReg52.getString("SERIENOTAORIG")), 3) + 
						StringUtils.padl(getNumeroNota(rs_queReg52.getBigDecimal("NUMNOTAORIG")), 6, '0') + 
						StringUtils.padl(rs_queReg52.getBigDecimal("CODCFOORIG"), 4, '0') + 
						NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(rs_queReg52.getBigDecimal("ALIQICMSORIG")))) + 
						StringUtils.pad("", 9));
				out.write("\r\n");

				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg52);
		}
		return result;

	}
    /**
     * The sender CGC, registration and UF are appended to the caller's builders. They are filled
     * even when the company lookup below then throws.
     */
    protected void Registro10(SintegraBean params, StringBuilder CGCRem, StringBuilder InscEstadRem, StringBuilder UFRemetente, BufferedWriter out)
			throws Exception {
		String strConvenio = "";
		String strCodNatOper = "";
		String strFinalidade = "";
		String strConvenioSF = "";
		ResultSetDecorator rsEmpresa = null;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 10...");
		
		if (booROI==true) {
			strConvenio = " ";
			strCodNatOper = " ";
			// Finalidade values outside the switch leave an empty field, which shortens the line.
			switch (params.getFinalidade_arquivo().intValue()) {
				case 0: strFinalidade = "1"; break;
				case 1: strFinalidade = "4"; break;
				case 2: strFinalidade = "5"; break;	
			}
		} else {
			switch (convenioICMS) {
				case ci31_99: strConvenio = "1"; break;
				case ci69_02: strConvenio = "2"; break;
				case ci76_03: strConvenio = "3"; break;
			}
			switch (params.getIdenticacao_Natureza_operacoes().intValue()) {
				case 0: strCodNatOper = "1"; break;
				case 1: strCodNatOper = "2"; break;
				case 2: strCodNatOper = "3"; break;
			}
			switch (params.getFinalidade_arquivo().intValue()) {
				case 0: strFinalidade = "1"; break;
				case 1: strFinalidade = "2"; break;
				case 2: strFinalidade = "3"; break;
				case 3: strFinalidade = "5"; break;
			}			
		}
		// The registration is checked against the state only when all states are requested and the
		// destination-state option is on.
		boolean valida_inscricao_uf = (params.getUf().trim().equals("TODAS") && params.isUsarInscEstDoEstadoDest());
		
		// Pernambuco companies always get convention "2" and the extra "1" flag. Their finalidade
		// is forced to "2" unless it is already "1" or "2".
		if (EhEmpresaPernambuco(params.getCodEmpresa())) {
			strConvenio = "2";
			strConvenioSF = "1";
	    	if (!strFinalidade.equals("1") && !strFinalidade.equals("2")) {
	    		strFinalidade = "2";
	    	}
		} else {
			strConvenioSF = "";
		}
		
		CGCRem.append(getCGCRemetente(params.getCodEmpresa()));
		InscEstadRem.append(getInscEstadRemetente(params.getCodEmpresa(), params.getUf(), 14, valida_inscricao_uf));
		rsEmpresa = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
		try {
			if (rsEmpresa.next()) {
				RazSoc = StringUtils.padr(StringUtils.copy(rsEmpresa.getString("RAZAO_SOCIAL"), 1, 35), 35);
				Cidade = StringUtils.padr(StringUtils.copy(rsEmpresa.getString("CIDADE"), 1, 30), 30);
				UFRemetente.append(rsEmpresa.getString("UF"));
				FAX = StringUtils.padl(NroPuroIE(rsEmpresa.getString("FAX")), 10, '0');
				out.write("10" + CGCRem + InscEstadRem + RazSoc + Cidade + UFRemetente + 
						 FAX + 
						 StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMMdd") + 
						 StringUtils.formatTimestamp(params.getDtFinal(), "yyyyMMdd") + 
						 strConvenio + strCodNatOper + strFinalidade + strConvenioSF);
				out.write("\r\n");
			} else {
				throw new Exception("Empresa " + params.getCodEmpresa() + " não encontrada!");
			}
		} finally {
			JdbcUtils.closeResultSet(rsEmpresa);
		}
	}
	
    protected void Registro11(SintegraBean params, BufferedWriter out) throws Exception {
		DynamicVO queReg11 = null;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 11...");
		try {
			queReg11 = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Empresa", params.getCodEmpresa());
			
		} catch (ObjectNotFoundException e) {
			throw new Exception("Empresa " + params.getCodEmpresa() + " não encontrada!");
		}
		
		if (queReg11.asString("Endereco.TIPO") != null && queReg11.asString("Endereco.NOMEEND") != null) {
			Endereco = StringUtils.padr(queReg11.asString("Endereco.TIPO"), 5) + " " + StringUtils.padr(StringUtils.copy(queReg11.asString("Endereco.NOMEEND"), 1, 28), 28);
		} else {
			// Blank fill keeps the address at 5 + 1 + 28 = 34 characters so later fields stay in
			// place.
			Endereco = StringUtils.padr("", 5) + " " + StringUtils.padr(StringUtils.copy(new String(""), 1, 28), 28);
		}
		// Null, empty or "S/N" numbers are written as "00000".
		Numero = "00000";
		if (queReg11.asString("NUMEND") != null && !queReg11.asString("NUMEND").isEmpty()
				&& !"S/N".equals(queReg11.asString("NUMEND").toUpperCase().trim())) {
			Numero = StringUtils.padl(queReg11.asString("NUMEND"), 5, '0');
		}
		if (queReg11.asString("COMPLEMENTO") != null) {
			Comp = StringUtils.padr(StringUtils.copy(queReg11.asString("COMPLEMENTO"), 1, 22), 22);
		} else {
			Comp = StringUtils.padr(StringUtils.copy(new String(""), 1, 22), 22);
		}
		if (queReg11.asString("Bairro.NOMEBAI") != null) {
			Bairro = StringUtils.padr(StringUtils.copy(queReg11.asString("Bairro.NOMEBAI"), 1, 15), 15);
		} else {
			Bairro = StringUtils.padr(StringUtils.copy(new String(""), 1, 15), 15);
		}
		Cep = "00000000";
		if (queReg11.asString("CEP") != null && !queReg11.asString("CEP").isEmpty()) {
			Cep = StringUtils.padl(queReg11.asString("CEP"), 8, '0');
		}
		Resp = StringUtils.padr(StringUtils.copy(params.getResponsavel(), 1, 28), 28);
		// When TELEFONE is null, Tel keeps whatever it held before, which starts out empty.
		if (queReg11.asString("TELEFONE") != null) {
			Tel = prepararTelefone(queReg11.asString("TELEFONE"));
		}
		out.write("11" + Endereco + Numero + Comp + Bairro + Cep + Resp + Tel);
		out.write("\r\n");
	
	}
    
	/**
	 * Probes CB001 with CODPROD 0. Any failure of that probe is taken as the table being absent,
	 * and the Oracle or SQL Server creation script is run, chosen by getDatabase() being 0.
	 */
	private void CriarCB001() throws Exception {
		try {
			//Não faz nada, ocorre somente cria a objeto CB001 caso ela não exista
			dmSintegra.queCB001().setNamedParameter("CODPROD", 0);
			ResultSetDecorator result = new ResultSetDecorator(dmSintegra.queCB001().executeQuery());
			JdbcUtils.closeResultSet(result);			
		} catch (Exception e) {
			if (0 == PersistenceHelper.getDatabase()) {
				dmSintegra.queCB001Create().removeSQLComment("ORACLE");
			} else {
				dmSintegra.queCB001Create().removeSQLComment("SQL_SERVER");
			}
			dmSintegra.queCB001Create().executeUpdate();		
			NativeSql.releaseResources(dmSintegra.queCB001Create());
		}
	}	

}
