package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegC175Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC110Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC120Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC170Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.util.StringFormatterUtility;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

public class EfdPisCofinsFileService {
	
	private EfdPisConfinsBean fparams = null;
	private DynamicVO empSendoGerada = null;
	private LivDEFD dmEFD = null;
	private ResultSet rs_queReg0000 = null;
	private BufferedWriter ArqErro;
	private BigDecimal fEmpresaUnificada;
	private BigDecimal fEstabelecimento;
	private boolean fbooCriouArqErro = false;
	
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
	
	private enum TipoImposto {
		PIS,
		PISRET,
		COFINS,
		COFINSRET,
		INSS;
	}
	
	/**
	 * Column names get the tax type appended, e.g. NUPROCESSOPIS or SEQPROCESSOCOFINSRET. Missing
	 * columns read through the helpers default to zero or "". SEQPROCESSO and INDORIGPROC are read
	 * directly and throw if absent.
	 */
	private DadosProcesso addDadosProcesso(TipoImposto tipoImp, ResultSet rs_Primario, ResultSet rs_Secundario) throws Exception
	{
		DadosProcesso dados = new DadosProcesso();
		if(rs_Primario != null) {
			dados.nunota = BigDecimalUtil.getValueOrZero(getBigDecimalFieldInResultSet("NUNOTA", rs_Primario));
			dados.sequencia = BigDecimalUtil.getValueOrZero(getBigDecimalFieldInResultSet("SEQUENCIA", rs_Primario));
			dados.nuProcesso = BigDecimalUtil.getValueOrZero(getBigDecimalFieldInResultSet("NUPROCESSO"+tipoImp, rs_Primario));
			dados.seqProcesso = BigDecimalUtil.getValueOrZero(rs_Primario.getBigDecimal("SEQPROCESSO"+tipoImp));
			dados.indOrigProcesso = BigDecimalUtil.getValueOrZero(rs_Primario.getBigDecimal("INDORIGPROC"+tipoImp));
			dados.numProcesso = StringUtils.getNullAsEmpty(getStringFieldInResultSet("NUMPROCESSO"+tipoImp, rs_Primario));
		}
		if(rs_Secundario != null) {
			dados.codEmp = getBigDecimalFieldInResultSet("CODEMP", rs_Secundario);
			// Falls back to the establishment when CODEMP is absent or null.
			if (dados.codEmp == null)
				dados.codEmp = fEstabelecimento;
			// ORIGEM and CHAVE replace the "" defaults and may be null.
			dados.origem = getStringFieldInResultSet("ORIGEM", rs_Secundario);
			dados.chave = getStringFieldInResultSet("CHAVE", rs_Secundario);
		}
		return dados;
	}
	
	private DadosRegComum addDadosRegComum(String cstPis, String cstCofins, String codModDoc, String cFOP,
			String infoCompl, BigDecimal vlrDesdob, BigDecimal descPis, BigDecimal descCofins, BigDecimal basePis,
			BigDecimal baseCofins, BigDecimal aliqPis, BigDecimal aliqCofins, ResultSet rs) throws Exception
	{
		DadosRegComum dados = new DadosRegComum();
		dados.cstPis = cstPis;
		dados.cstCofins = cstCofins;
		dados.codModDoc = codModDoc;
		dados.cFOP = cFOP;
		dados.infoCompl = infoCompl;
		dados.vlrDesdob = vlrDesdob;
		dados.descPis = descPis;
		dados.descCofins = descCofins;
		dados.basePis = basePis;
		dados.baseCofins = baseCofins;
		dados.aliqPis = aliqPis;
		dados.aliqCofins = aliqCofins;
		if(rs != null) {
			// A conta contábil do financeiro tem prioridade sobre a da nota
			if (StringUtils.isEmpty(rs.getString("CTACTB_FINANC")))
				dados.codCta = rs.getString("CTACTB_NOTA");
			else
				dados.codCta = rs.getString("CTACTB_FINANC");
			dados.origem = rs.getString("ORIGEM");
			dados.regimeEfd = rs.getString("REGIMEEFD");
			dados.nuFin = rs.getBigDecimal("NUFIN");
			dados.nuNota = rs.getBigDecimal("NUNOTA");
			dados.numNota = rs.getBigDecimal("NUMNOTA");
			dados.codParceiro = rs.getBigDecimal("CODPARC");
			// Each list starts with this row's own NUFIN and NUNOTA, null included.
			dados.numerosFinanceiros.add(rs.getBigDecimal("NUFIN"));
			dados.numerosNotas.add(rs.getBigDecimal("NUNOTA"));
		}
		return dados;
	}
	
	/**
	 * Values are stored as given. Unlike addDadosProcesso, nulls are not turned into zero.
	 */
	private DadosProcesso addDadosProcessoGeneric(
			BigDecimal nunota, BigDecimal sequencia, BigDecimal nuProcesso, 
			BigDecimal seqProcesso, BigDecimal indOrigProc, String numProcesso, BigDecimal codEmp, String origem, String chave) throws Exception
	{
		DadosProcesso dados = new DadosProcesso();
		dados.nunota = nunota;
		dados.sequencia = sequencia;
		dados.nuProcesso = nuProcesso;
		dados.seqProcesso = seqProcesso;
		dados.indOrigProcesso = indOrigProc;
		dados.numProcesso = numProcesso;
		dados.codEmp = codEmp;
		dados.origem = origem;
		dados.chave = chave;
		return dados;
	}
	
	/**
	 * Any SQLException, such as a column not in the query, yields null.
	 */
	private String getStringFieldInResultSet(String nomeField, ResultSet rs) {
		String result = null;
		try {
			result = rs.getString(nomeField);
		} catch (SQLException ignore) {
		}
		return result;
	}
	
	private BigDecimal getBigDecimalFieldInResultSet(String nomeField, ResultSet rs) {
		BigDecimal result = null;
		try {
			result = rs.getBigDecimal(nomeField);
		} catch (SQLException ignore) {
		}
		return result;
	}
	
	private boolean agrupouRegC170(queMRegC170Bean regC170, boolean temSequenciaFiscalC170)
	{
		boolean result = false;
		// With temSequenciaFiscalC170 false the item number in the key is replaced by 0, so items
		// from different positions of the same note merge whenever the other eleven fields match.
		String key = String.format("%s-%s-%s-%s-%s-%s-%s-%s-%s-%s-%s-%s", (temSequenciaFiscalC170?regC170.getNUM_ITEM():0), regC170.getCOD_ITEM(), regC170.getCODTRIB(), regC170.getCST_IPI(), regC170.getCFOP(), regC170.getUSOPROD(), regC170.getUNID(), regC170.getVLRUNIT(), regC170.getALIQ_ICMS(), regC170.getALIQ_IPI(), regC170.getAliquotaStDin(), regC170.getIvaStDin());
		if (dmEFD.queMRegC170SeqNota.containsKey(key))
	    {
	    	result = true;
	    	queMRegC170Bean c170Orig = dmEFD.queMRegC170SeqNota.get(key);
	    	c170Orig.setQTD(c170Orig.getQTD().add(regC170.getQTD()));
	    	c170Orig.setVL_ITEM(c170Orig.getVL_ITEM().add(regC170.getVL_ITEM()));
	    	c170Orig.setVL_DESC(c170Orig.getVL_DESC().add(regC170.getVL_DESC()));
	    	c170Orig.setVL_BC_ICMS(c170Orig.getVL_BC_ICMS().add(regC170.getVL_BC_ICMS()));
	    	c170Orig.setVL_ICMS(c170Orig.getVL_ICMS().add(regC170.getVL_ICMS()));
	    	c170Orig.setVL_BC_ICMS_ST(c170Orig.getVL_BC_ICMS_ST().add(regC170.getVL_BC_ICMS_ST()));
	    	c170Orig.setVL_ICMS_ST(c170Orig.getVL_ICMS_ST().add(regC170.getVL_ICMS_ST()));
	    	c170Orig.setVL_BC_IPI(c170Orig.getVL_BC_IPI().add(regC170.getVL_BC_IPI()));
	    	c170Orig.setVL_IPI(c170Orig.getVL_IPI().add(regC170.getVL_IPI()));
	    	c170Orig.setVL_BC_PIS(c170Orig.getVL_BC_PIS().add(regC170.getVL_BC_PIS()));
	    	c170Orig.setQUANT_BC_PIS(c170Orig.getQUANT_BC_PIS().add(regC170.getQUANT_BC_PIS()));
	    	c170Orig.setVL_PIS(c170Orig.getVL_PIS().add(regC170.getVL_PIS()));
	    	c170Orig.setVL_BC_COFINS(c170Orig.getVL_BC_COFINS().add(regC170.getVL_BC_COFINS()));
	    	c170Orig.setQUANT_BC_COFINS(c170Orig.getQUANT_BC_COFINS().add(regC170.getQUANT_BC_COFINS()));
	    	c170Orig.setVL_COFINS(c170Orig.getVL_COFINS().add(regC170.getVL_COFINS()));
	    }
	    else
	    {
	    	dmEFD.queMRegC170.add(regC170);
	    	dmEFD.queMRegC170SeqNota.put(key, regC170);
	    }
		// True means the item was folded into an earlier one and must not be emitted on its own.
		return result;
	}
	private boolean gravaRegistroC175(queMRegC170Bean RegC170, ResultSet rs_queRegC100, queMRegC100Bean RegC100, BigDecimal vlOpr, EfdPisConfinsBean params) throws Exception
	{
        // C175 replaces C170 detail only when all of these hold: the period starts on or after
        // DAT_01_09_2014, INDESCRIT is 2, C175 is marked, the note is own-issued (IND_EMIT "0")
        // and the model is 65. Otherwise it returns false.
        if (	
        		params.getDtInicial().compareTo(LivDEFD.DAT_01_09_2014)>=0 && 
        		rs_queReg0000.getInt("INDESCRIT") == 2 &&
        		this.dmEFD.registroMarcado("C175") &&
        		("0".equals(RegC100.getIND_EMIT())) &&
        		(rs_queRegC100.getInt("CODMODDOC") == 65)
        )
        {
        	// Grouping is by CFOP, both CSTs and both percentage rates. The per-quantity rates are
        	// not in the key, so a group keeps the first item's ALIQ_PIS_V and ALIQ_COFINS_V.
        	String key = String.format("%s-%s-%s-%s-%s", Long.toString(RegC170.getCFOP()),RegC170.getCST_PIS(),RegC170.getCST_COFINS(),RegC170.getALIQ_PIS_P(),RegC170.getALIQ_COFINS_P());
        	cliMRegC175Bean regC175 = this.dmEFD.cliMRegC175.get(key);
        	if (regC175 != null)
	        {
	            // VL_OPR is always summed. The other totals are stored as formatted strings, so
	            // each one is parsed, added and re-formatted, and only when the incoming value is
	            // non-zero.
	            regC175.setVlOpr(regC175.getVlOpr().add(vlOpr));

	            if (BigDecimalUtil.getValueOrZero(RegC170.getVL_BC_PIS()).doubleValue() != 0.0) {
		          	BigDecimal vlBcPis = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlBcPis()).add(RegC170.getVL_BC_PIS());
	            	regC175.setVlBcPis(PersistenceHelper.formatBigDecimal(vlBcPis));
	            }

	            if (RegC170.getQUANT_BC_PIS().doubleValue() != 0.00) {
	            	BigDecimal quantBcPis = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getQuantBcPis()).add(RegC170.getQUANT_BC_PIS());
	            	regC175.setQuantBcPis(PersistenceHelper.formatBigDecimal(quantBcPis));
	            }

	            if (BigDecimalUtil.getValueOrZero(RegC170.getVL_PIS()).doubleValue() != 0.0) {
	            	BigDecimal vlPis = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlPis()).add(RegC170.getVL_PIS());
	            	regC175.setVlPis(PersistenceHelper.formatBigDecimal(vlPis));
	            }

	            if (BigDecimalUtil.getValueOrZero(RegC170.getVL_BC_COFINS()).doubleValue() != 0.0) {
	            	BigDecimal vlBcCofins = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlBcCofins()).add(RegC170.getVL_BC_COFINS());
	            	regC175.setVlBcCofins(PersistenceHelper.formatBigDecimal(vlBcCofins));
	            }

	            if (RegC170.getQUANT_BC_COFINS().doubleValue() != 0.00) {
	            	BigDecimal quantBcCofins = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getQuantBcCofins()).add(RegC170.getQUANT_BC_COFINS());
	            	regC175.setQuantBcCofins(PersistenceHelper.formatBigDecimal(quantBcCofins));
	            }

	            if (BigDecimalUtil.getValueOrZero(RegC170.getVL_COFINS()).doubleValue() != 0.0) {
	            	BigDecimal vlCofins = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlCofins()).add(RegC170.getVL_COFINS());
	            	regC175.setVlCofins(PersistenceHelper.formatBigDecimal(vlCofins));
	            }
	            
	        }
	        else
	        {
	        	regC175 = new cliMRegC175Bean();
	            regC175.setReg("C175");
	            regC175.setcFOP(RegC170.getCFOP());
	            regC175.setCstPis(RegC170.getCST_PIS());
	            regC175.setCstCofins(RegC170.getCST_COFINS());
	            regC175.setAliqPis(RegC170.getALIQ_PIS_P());
	            regC175.setAliqCofins(RegC170.getALIQ_COFINS_P());
	            regC175.setVlOpr(vlOpr);

	            regC175.setVlBcPis(formatNonZeroOrBlank(RegC170.getVL_BC_PIS()));

	            // Quantities are blank when zero and otherwise use toString, not formatBigDecimal.
	            regC175.setQuantBcPis(RegC170.getQUANT_BC_PIS().doubleValue() == 0.0 ? "" : RegC170.getQUANT_BC_PIS().toString());
	            regC175.setAliqPisQuant(RegC170.getALIQ_PIS_V());

	            // The tax value is left blank only when both the tax and its base are zero. A zero
	            // tax on a non-zero base is written as a formatted zero.
	            if(BigDecimalUtil.getValueOrZero(RegC170.getVL_PIS()).doubleValue() == 0.0 && BigDecimalUtil.getValueOrZero(RegC170.getVL_BC_PIS()).doubleValue() == 0.0)
	              regC175.setVlPis("");
	            else
	              regC175.setVlPis(PersistenceHelper.formatBigDecimal(RegC170.getVL_PIS()));

	            regC175.setVlBcCofins(formatNonZeroOrBlank(RegC170.getVL_BC_COFINS()));

	            regC175.setQuantBcCofins(RegC170.getQUANT_BC_COFINS().doubleValue() == 0.0 ? "" : RegC170.getQUANT_BC_COFINS().toString());
	            regC175.setAliqCofinsQuant(RegC170.getALIQ_COFINS_V());

	            // For COFINS the blank case stores null, where PIS stores an empty string.
	            if(BigDecimalUtil.getValueOrZero(RegC170.getVL_COFINS()).doubleValue() == 0.0 && BigDecimalUtil.getValueOrZero(RegC170.getVL_BC_COFINS()).doubleValue() == 0.0)
	              regC175.setVlCofins(null);
	            else
	              regC175.setVlCofins(PersistenceHelper.formatBigDecimal(RegC170.getVL_COFINS()));

	            regC175.setCodCta(RegC170.getCOD_CTA());
	
	            this.dmEFD.cliMRegC175.put(key, regC175);
	        }
	        return true;
        }
        return false;
	}
	
	/**
	 * Null and zero both give "".
	 */
	private String formatNonZeroOrBlank(BigDecimal valor) {
	    if(BigDecimalUtil.getValueOrZero(valor).doubleValue() == 0.0)
	        return "";
	    return PersistenceHelper.formatBigDecimal(valor);
	}
	
	private void guardarContaContabil(String ctaCtb, String registro, String mensagemErroCtaCtb) throws Exception
	{
		// An empty account is reported as an error only when the company has a CODEMPPLACTA and a
		// message was supplied. In every other case, including an empty account with no message,
		// it is handed to dmEFD.
		if ( ( BigDecimalUtil.getValueOrZero(empSendoGerada.asBigDecimal("CODEMPPLACTA") ).compareTo(BigDecimal.ZERO) != 0 )
				&& (org.apache.commons.lang.StringUtils.isEmpty(ctaCtb)) && !org.apache.commons.lang.StringUtils.isEmpty(mensagemErroCtaCtb) )
		{
           gravarErro(fparams,BigDecimal.ZERO,BigDecimal.ZERO,"",registro,mensagemErroCtaCtb + " Conta Contábil está vazia.");
		}
		else
			dmEFD.guardarContaContabil(ctaCtb, empSendoGerada, mensagemErroCtaCtb);
	}
	/**
	 * Delegates with partner 0, so no PARCEIRO field is written.
	 */
	private void gravarErro(EfdPisConfinsBean params, BigDecimal NuNota, BigDecimal Sequencia, String Origem, String Registro, String Mensagem)	throws Exception
	{
		gravarErro(params, NuNota, Sequencia, Origem, Registro, BigDecimal.ZERO, Mensagem);
	}
	
	private void gravarErro(EfdPisConfinsBean params, BigDecimal NuNota, BigDecimal Sequencia, String Origem, String Registro, BigDecimal codParceiro, String Mensagem)	throws Exception
	{
	    // The error file is created lazily on the first error and gets its header once. Later
	    // calls append through the same writer, which is not closed here.
	    if (!this.fbooCriouArqErro)
	    {
	      ArqErro = new BufferedWriter(new FileWriter(params.getFileError()));
	      Writeln(ArqErro, "EFD - Erros encontrados na geração do arquivo");
	      Writeln(ArqErro, "=============================================");
	      Writeln(ArqErro, "");
	
	      this.fbooCriouArqErro = true;
	    }
		String strAux = "REGISTRO: "+Registro;
	    // Zero or empty fields are omitted, e.g. "REGISTRO: C100    NUNOTA: 123    MENSAGEM: ...".
	    // NuNota, Sequencia and Origem must not be null.
	    if (NuNota.intValue() != 0)
	      strAux = strAux + "    NUNOTA: "+NuNota.toString(); 
	    if ((codParceiro != null) && (codParceiro.intValue() != 0))
	      strAux = strAux + "    PARCEIRO: " + codParceiro.toString();
	    if (Sequencia.intValue() != 0)
	      strAux = strAux + "    SEQUENCIA: "+Sequencia.toString();
	    if (!Origem.isEmpty())
	      strAux = strAux + "    ORIGEM: "+Origem;
	    strAux = strAux + "    MENSAGEM: " + Mensagem;
	    Writeln(ArqErro, strAux);
	}
	
	private void Writeln(BufferedWriter file, String line) throws Exception
	{
		file.write(line);
		// Lines end with CRLF.
		file.write("\r\n");
	}
	
	private void GravaRegistroC120(ResultSet rs_queRegC100) throws Exception {
	    // C120 is only built for notes whose ENTSAI is not "S", and only when C120 is marked.
	    if (!rs_queRegC100.getString("ENTSAI").equals("S") && this.dmEFD.registroMarcado("C120") ) {
		    // Faz pesquisa DI
		    ResultSet rs_queRegC120 = this.dmEFD.abreRegC120(rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO );
		    try
		    {
			    // Grava registro C120
			    while (rs_queRegC120.next())
			    {
			    	BackgroundProcess.getInstance().isCanceledProcess();
			    	queMRegC120Bean regC120 = new queMRegC120Bean();
			    	regC120.setREG("C120");
			    	regC120.setDOCIMP(rs_queRegC120.getString("DOCIMP"));
			    	regC120.setNUMDI(StringFormatterUtility.nroPuro(rs_queRegC120.getString("NRODOCUMENTO")));
			    	regC120.setVLRPISIMP(rs_queRegC120.getBigDecimal("VLRPISIMP"));
			    	regC120.setVLRCOFINSIMP(rs_queRegC120.getBigDecimal("VLRCOFINSIMP"));
			    	regC120.setNUMACDRAW(rs_queRegC120.getString("NUMACDRAW"));
			    	// CHAVE ties each C120 to its parent note's NUNOTA.
			    	regC120.setCHAVE(rs_queRegC100.getBigDecimal("NUNOTA"));
			        this.dmEFD.queMRegC120.add(regC120);
			    }
		    } finally {
		    	// The result set is closed even if reading a row fails.
		    	this.dmEFD.closeRegC120(rs_queRegC120);
		    }
	    }
	}
	
	private void gravaRegistroC110(BigDecimal CodObs, String ObsComplementar, String IND_EMIT, BigDecimal CODMODDOC, BigDecimal codEmp, BigDecimal nuNota) throws Exception
	{
	    // A C110 needs a non-zero observation code and C110 marked. It also needs the note to be
	    // third-party issued or of a model other than 55 and 65. CODMODDOC must not be null.
	    if ((BigDecimalUtil.getValueOrZero(CodObs).compareTo(BigDecimal.ZERO) != 0) && ((!"0".equals(IND_EMIT)) || (!Arrays.asList(55, 65).contains(CODMODDOC.intValue()))) && this.dmEFD.registroMarcado("C110")) {
	        DynamicVO obsVo = dmEFD.getDadosObs(CodObs);
	        // Only observations flagged GERAREFD "I" produce C110.
	        if ( (obsVo != null) && ("I".equals(obsVo.asString("GERAREFD"))) ) {
	        	// 0450 is recorded for every qualifying note, even when a C110 for this code
	        	// already exists.
	        	dmEFD.guardarInf0450(CodObs, fEmpresaUnificada);
	        	// One C110 per observation code: the first note's text and CHAVE are kept, and
	        	// later notes with the same code are ignored.
	        	if (!dmEFD.queMRegC110.containsKey(CodObs))
	        	{ 
	        		queMRegC110Bean regC110 = new queMRegC110Bean();
	        		regC110.setREG("C110");
	        		regC110.setCOD_INF(CodObs.longValue());
	        		regC110.setTXT_COMPL("");
	        		// The note's complement text is used only when COMPLEMENTOEFD is "S".
	        		// Otherwise TXT_COMPL stays empty.
	        		if (obsVo.asString("COMPLEMENTOEFD").equals("S")) {
	              
		              if(StringUtils.isNotEmpty(ObsComplementar)){  
		                  ObsComplementar = retirarLineFeed(ObsComplementar);
		              }
		              
		              regC110.setTXT_COMPL(ObsComplementar);
	        		}
			        regC110.setCHAVE(nuNota);
			        this.dmEFD.queMRegC110.put(CodObs, regC110);
	        	}
	        }
	    }
	}
	
}
