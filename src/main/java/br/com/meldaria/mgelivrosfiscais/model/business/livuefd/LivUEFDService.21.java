package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang.mutable.MutableInt;

public class LivUEFDService {
	private boolean booEMPEFDNOVOMUNDO = false;
	private boolean fbooConfirmouDescontoGrandeCarga = false;
	private boolean isInutilizacao = false;
	private boolean temSequenciaFiscalC170 = false;
	/**
	 * Reset to 0 for each non-cancelled note before its C195 is written.
	 */
	private int fintChaveC195 = 0;
	private int qtdRegC100 = 0;
	private BigDecimal fVlrTotalItens = null;
	private BigDecimal fVlrDescItens = null;
	private BigDecimal fVlrRepRedItens = null;
	private BigDecimal fVlrOutrasItens = null;
	private BigDecimal fTotalBC_ICMS_ST;
	private BigDecimal fTotalICMS_ST;

	NativeSql queRegC100Tmp = null;
	NativeSql queRegC100TmpCompl = null;
	NativeSql queDadosParceiro = null;
	NativeSql queTemObsMarcada = null;
	NativeSql queCanc = null;
	ResultSetDecorator rs_queReg0000 = null;
	ResultSetDecorator rs_queTGFINUC100 = null;
	/**
	 * Starts null and is cleared after every note, so it must be set before gravaRegistroC100
	 * runs.
	 */
	private Map<String, CliMRegC190Bean> cliMRegC190 = null;
	//UTILIZADO PARA GUARDAR OS NUMEROS DOS ITENS UTILIZADOS EM UMA NOTA
	private List<BigDecimal> listNumeroItensUsadosC170 = null;
	private List<QueMRegC100Bean> queMRegC100 = new ArrayList<QueMRegC100Bean>();
	private List<QueMRegC101Bean> queMRegC101 = new ArrayList<QueMRegC101Bean>();
	private Map<String, QueMRegC110Bean> queMRegC110 = new TreeMap<String, QueMRegC110Bean>();
	private Map<String, QueMRegC111Bean> queMRegC111 = new TreeMap<String, QueMRegC111Bean>();
	private List<QueMRegC112Bean> queMRegC112 = new ArrayList<QueMRegC112Bean>();
	private List<QueMRegC113Bean> queMRegC113 = new ArrayList<QueMRegC113Bean>();
	private List<QueMRegC114Bean> queMRegC114 = new ArrayList<QueMRegC114Bean>();
	private List<QueMRegC115Bean> queMRegC115 = new ArrayList<QueMRegC115Bean>();
	private List<QueMRegC116Bean> queMRegC116 = new ArrayList<QueMRegC116Bean>();
	private List<QueMRegC130Bean> queMRegC130 = new ArrayList<QueMRegC130Bean>();
	private List<QueMRegC140Bean> queMRegC140 = new ArrayList<QueMRegC140Bean>();
	private List<QueMRegC141Bean> queMRegC141 = new ArrayList<QueMRegC141Bean>();
	private List<QueMRegC160Bean> queMRegC160 = new ArrayList<QueMRegC160Bean>();
	private List<QueMRegC170Bean> queMRegC170 = new ArrayList<QueMRegC170Bean>();
	private Map<String, List<QueMRegC172Bean>> queMRegC172 = new TreeMap<String, List<QueMRegC172Bean>>();
	private Map<String, List<QueMRegC173Bean>> queMRegC173 = new TreeMap<String, List<QueMRegC173Bean>>();
	private Map<String, List<QueMRegC176Bean>> queMRegC176 = new TreeMap<String, List<QueMRegC176Bean>>();
	private Map<String, List<QueMRegC178Bean>> queMRegC178 = new TreeMap<String, List<QueMRegC178Bean>>();
	private List<QueMRegC195Bean> queMRegC195 = new ArrayList<QueMRegC195Bean>();
	private Map<Integer, List<QueMRegC197Bean>> queMRegC197 = new HashMap<Integer, List<QueMRegC197Bean>>();
	private List<QueMRegC120Bean> queMRegC120 = new ArrayList<QueMRegC120Bean>();
	private BasDTSIService dmTsi = null;
	private EstdNum dmNumeracao = null;
	private LivDEFD dmEFD = null;

	private EstBibService estbib;

	/**
	 * Snapshot of the first note of a C100 group, used after its continuation notes have been
	 * merged in.
	 */
	private static class AntRegC100
	{
		int codParc = 0;
		int numNota = 0;
		String serieNota;
		String entSai;
		String origem;
		Timestamp DhMov;
		BigDecimal nuNota = BigDecimal.ZERO;
		BigDecimal codEmp = BigDecimal.ZERO;
	}
	
	/**
	 * Writes the C100 records. Inutilized numbers are written straight to the file first. Then,
	 * for each marked row of queRegC100Tmp, this builds the C100 bean and its child records in the
	 * queMReg buffers, writes them through geraRegistroC100 and clears the buffers before the next
	 * row.
	 */
	private void gravaRegistroC100(final LivUEFDBean parametro)
			throws Exception {

		boolean booCancelado = false;
		boolean isNotaComContinuacao = false;
		MutableInt contC170 = new MutableInt(0);
		Collection<BigDecimal> notasC195 = new ArrayList<BigDecimal>();
		
		double dobTotItens = 0;
		double dobVlrDescTot = 0;
		double dobVlrRepRedTot = 0;
		double dobVlrDesp = 0;
		double dobVlrFrete = 0;
		
		// Positioned on its first row once and passed unchanged to every C110 and C170 call. It is
		// closed only in the outer finally.
		ResultSetDecorator rs_queTemObsMarcada = new ResultSetDecorator(queTemObsMarcada.executeQuery(), "queTemObsMarcada");
		rs_queTemObsMarcada.next();

		if( isInutilizacao )
		{
			try
			{
				// do-while, so rs_queTGFINUC100 must already sit on a valid row when this runs.
				// Every row becomes one C100 with situation "05" and blank values, written at once
				// rather than buffered, and each one adds 1 to qtdRegC100.
				do
				{
					QueMRegC100Bean c100 = new QueMRegC100Bean();
					c100.setReg("C100");
					c100.setIndOper("1");
					c100.setIndEmit("0");
					c100.setCodMod(dmTsi.getCodModDocGov(rs_queTGFINUC100.getBigDecimal("CODMODDOC")));
					c100.setCodSit("05");
					c100.setSer(rs_queTGFINUC100.getString("SERIENOTA").trim());
					c100.setNumDoc(rs_queTGFINUC100.getLong("NUMNOTA"));
					c100.setVlDoc("");
					c100.setVlDesc("");
					c100.setVlAbatNt("");
					c100.setVlMerc("");
					c100.setVlFrt("");
					c100.setVlSeg("");
					c100.setVlOutDa("");
					c100.setVlBcIcms("");
					c100.setVlIcms("");
					c100.setVlBcIcmsStAux("");
					c100.setVlIcmsStAux("");
					c100.setVlIpi("");
					c100.setVlPis("");
					c100.setVlCofins("");
					c100.setVlPisSt("");
					c100.setVlCofinsSt("");
					c100.setCodCFO("");

					// ST values are hidden and the blank auxiliary ST fields are shown instead, so
					// the line keeps its empty value columns.
					c100.setVLBCICMSSTVisible(false);
					c100.setVLICMSSTVisible(false);
					c100.setVLBCICMSSTAUXVisible(true);
					c100.setVLICMSSTAUXVisible(true);
					
					queMRegC100BeforePost(c100);
					insereLinhaTXT(parametro,c100,c100.getReg());
					this.qtdRegC100++;
				}while(rs_queTGFINUC100.next());
			}
			finally
			{
				JdbcUtils.closeResultSet(rs_queTGFINUC100);
			}
		}
		
		ResultSetDecorator rs_queRegC100 = new ResultSetDecorator(queRegC100Tmp.executeQuery(), "queRegC100Tmp");
		BigDecimal nuNota = BigDecimal.ZERO;
		String origem = "";
		
		try
		{
			while( rs_queRegC100.next() )
			{
				BackgroundProcess.getInstance().isCanceledProcess();
				
				if( !registroMarcado("C100", rs_queRegC100.getString("ENTSAI")) )
				{
					continue;
				}

				nuNota = rs_queRegC100.getBigDecimal("NUNOTA");
				origem = rs_queRegC100.getString("ORIGEM");
				// Set again for every note, so one note's value never carries over to the next.
				this.fbooConfirmouDescontoGrandeCarga = ( estbib.getFUsaDescGrdCar()
						&& dmNumeracao.confirmouDescontoGrandeCarga(rs_queRegC100.getInt("NUNOTA")) );
				QueMRegC100Bean c100 = new QueMRegC100Bean();
				c100.setReg("C100");
				c100.setIndOper(dmTsi.getIndOper(rs_queRegC100.getString("ENTSAI")));
				c100.setIndEmit(dmTsi.getIndEmit(rs_queRegC100.getString("ENTSAI"),
						rs_queRegC100.getString("BASENUMERACAO"),
						rs_queRegC100.getString("TIPMOV"),
						rs_queRegC100.getString("ATUALLIVFIS"),
						"T".equals(rs_queRegC100.getString("NFE"))));
				c100.setCodMod(dmTsi.getCodModDocGov(rs_queRegC100.getBigDecimal("CODMODDOC")));
				c100.setCodSit(dmTsi.getCodSit(c100.getCodMod(),
						rs_queRegC100.getString("SERIENOTA"),
						rs_queRegC100.getString("ORIGEM"),
						rs_queRegC100.getString("STATUSNFE"),
						rs_queRegC100.getString("COMPLEMENTO"),
						rs_queRegC100.getBigDecimal("CODCFO"),
						rs_queRegC100.getTimestamp("DTENTSAIINFO") != null,
						BasDTSIService.ehNFeDeEstorno(rs_queRegC100.getString("NFE"),
								rs_queRegC100.getString("NFEESTORNO"),
								rs_queRegC100.getString("TIPMOV"))));
				c100.setSer(rs_queRegC100.getString("SERIENOTA").trim());
				c100.setNumDoc(rs_queRegC100.getInt("NUMNOTA"));

				// Notes with any of these situation codes keep only identification, key and CFOP.
				// Their values stay blank, and none of the child records or C190 are generated for
				// them.
				booCancelado = Arrays.asList("02", "03", "04", "05").contains(c100.getCodSit());
				
				if( booCancelado )
				{
					if( "02".equals(c100.getCodSit()) )
					{
						// The row's NUNOTA may be negative, so the lookup uses its absolute value.
						// The emitter indicator is then taken from the numbering data of the row
						// found, while ENTSAI still comes from the current row.
						queCanc.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA").abs());
						ResultSetDecorator rs_queCanc = new ResultSetDecorator(queCanc.executeQuery(), "queCanc");
						try
						{
							rs_queCanc.next();
							c100.setIndEmit(dmTsi.getIndEmit(rs_queRegC100.getString("ENTSAI"),
									rs_queCanc.getString("BASENUMERACAO"),
									rs_queCanc.getString("TIPMOV"),
									rs_queCanc.getString("ATUALLIVFIS"),
									"T".equals(rs_queCanc.getString("NFE"))));
							
							// From file version 3 on, the current row's CHAVENFE wins. The found
							// note's key is used only when it is empty.
							if( parametro.getVersaoArquivo() >= 3 )
							{
								if( !"".equals(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE"))) )
									c100.setChvNfe(rs_queRegC100.getString("CHAVENFE"));
								else 
									c100.setChvNfe(StringUtils.getNullAsEmpty(rs_queCanc.getString("CHAVENFE")));
							}
						}
						finally
						{
							JdbcUtils.closeResultSet(rs_queCanc);
						}
					}
					else if( parametro.getVersaoArquivo() >= 3 || "0".equals(c100.getIndEmit()) )
					{
						if( !"".equals(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE"))) )
							c100.setChvNfe(rs_queRegC100.getString("CHAVENFE"));
						else
							c100.setChvNfe(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFENOTA")));
					}

					c100.setVLBCICMSSTVisible(false);
					c100.setVLICMSSTVisible(false);
					c100.setVLBCICMSSTAUXVisible(true);
					c100.setVLICMSSTAUXVisible(true);
					c100.setVlDoc("");
					c100.setVlDesc("");
					c100.setVlAbatNt("");
					c100.setVlMerc("");
					c100.setVlFrt("");
					c100.setVlSeg("");
					c100.setVlOutDa("");
					c100.setVlBcIcms("");
					c100.setVlIcms("");
					c100.setVlBcIcmsStAux("");
					c100.setVlIcmsStAux("");
					c100.setVlIpi("");
					c100.setVlPis("");
					c100.setVlCofins("");
					c100.setVlPisSt("");
					c100.setVlCofinsSt("");

					// CODCFO must not be null here or toString fails.
					c100.setCodCFO(rs_queRegC100.getBigDecimal("CODCFO").toString());
					
					queMRegC100BeforePost(c100);
					queMRegC100.add(c100);
				}
				else
				{
					// Identity of the first note of the group. Continuation rows never update it,
					// so C195 error messages and the C190 freight lookup always refer to this
					// note.
					AntRegC100 antRegC100 = new AntRegC100();
					antRegC100.codParc = rs_queRegC100.getInt("CODPARC");
					antRegC100.numNota = rs_queRegC100.getInt("NUMNOTA");
					antRegC100.serieNota = rs_queRegC100.getString("SERIENOTA");
					antRegC100.entSai = rs_queRegC100.getString("ENTSAI");
					antRegC100.origem = rs_queRegC100.getString("ORIGEM");
					antRegC100.DhMov = rs_queRegC100.getTimestamp("DHMOV");
					antRegC100.nuNota = rs_queRegC100.getBigDecimal("NUNOTA");
					antRegC100.codEmp = rs_queRegC100.getBigDecimal("CODEMP");
					
					c100.setVLBCICMSSTVisible(true);
					c100.setVLICMSSTVisible(true);
					c100.setVLBCICMSSTAUXVisible(false);
					c100.setVLICMSSTAUXVisible(false);

					c100.setCodPart(dmTsi.getCodPart(rs_queRegC100.getString("ORIGEM"),
							rs_queRegC100.getString("EMPPARC"),
							c100.getIndOper(),
							c100.getCodMod(),
							rs_queRegC100.getBigDecimal("CODPARC")));
					
					// An empty participant code is not recorded. Any other value must parse as a
					// number.
					if( !"".equals(c100.getCodPart()) ) {
						guardarParceiro(new BigDecimal(c100.getCodPart()), "C100");
					}

					c100.setDtDoc(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTDOC"), "ddMMyyyy"));
					c100.setDatadoc(rs_queRegC100.getDate("DTDOC"));

					double dobVlrNota = 0;
					double dobVlrSeg = 0;
					double dobVlrIPI = 0;
					double dobBaseICMS = 0;
					double dobVlrICMS = 0;
					double dobVlrPIS = 0;
					double dobVlrCOFINS = 0;

					// Rows of origin "F" carry only VLRCTB, used as both document and goods value.
					// They get no key, no C101, C120, C140, C170 or C195, and no continuation.
					if( "F".equals(rs_queRegC100.getString("ORIGEM")) )
					{
						c100.setDtES(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DHMOV"), "ddMMyyyy"));
						c100.setVlDoc(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("VLRCTB"),2));
						c100.setVlMerc(c100.getVlDoc());
						c100.setIndPgto("0");
						c100.setIndFrt("9");
						// dobVlrFrete lives across rows, so it is reset here to keep an earlier
						// note's freight out of the register 1400 check below.
						dobVlrFrete = 0;
					}
					else
					{
						// The informed entry/exit date wins over DHMOV when present.
						if( rs_queRegC100.getTimestamp("DTENTSAIINFO") == null ) {
							c100.setDtES(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DHMOV"), "ddMMyyyy"));
						}
						else {
							c100.setDtES(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTENTSAIINFO"), "ddMMyyyy"));
						}
						
						dobVlrNota = getC100VlrNota(rs_queRegC100).doubleValue();
						dobVlrSeg = rs_queRegC100.getDouble("VLRSEG");
						dobVlrIPI = rs_queRegC100.getDouble("VLRIPI");
						// Freight type "N" counts as zero freight, both here and for continuation
						// rows.
						dobVlrFrete = "N".equals(rs_queRegC100.getString("TIPFRETE")) ? 0 : rs_queRegC100.getDouble("VLRFRETE");
						
						dobBaseICMS = rs_queRegC100.getDouble("BASEICMS");
						dobVlrICMS = rs_queRegC100.getDouble("VLRICMS");

						c100.setVlDoc(PersistenceHelper.formatBigDecimal(getC100VlrNota(rs_queRegC100),2));

						if( (parametro.getVersaoArquivo() >= 3 || "0".equals(c100.getIndEmit()))) {
							if( !"".equals(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE"))) )
								c100.setChvNfe(rs_queRegC100.getString("CHAVENFE"));
							else
								c100.setChvNfe(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFENOTA")));
						}

						c100.setIndPgto(ComercialUtils.getIndicadorPagamento(rs_queRegC100.getInt("ATUALFIN"), 
								rs_queRegC100.getInt("CODTIPVENDA"),
								parametro.getVersaoArquivo(),
								5,
								rs_queRegC100.getString("SUBTIPOVENDA")));

						// Placeholders only. Discount and rebate are replaced by the item totals
						// once the items are written.
						c100.setVlDesc(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
						c100.setVlAbatNt(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
						c100.setIndFrt(getInd_Frt(parametro, rs_queRegC100.getString("CIF_FOB")));

						if( "N".equals(rs_queRegC100.getString("TIPFRETE")) ) {
							c100.setVlFrt(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
						}
						else {
							c100.setVlFrt(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("VLRFRETE")));
						}

						c100.setVlSeg(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("VLRSEG")));
						c100.setVlIpi(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("VLRIPI")));
						dobVlrPIS = rs_queRegC100.getDouble("VLRPIS");
						dobVlrCOFINS = rs_queRegC100.getDouble("VLRCOFINS");


						if( !parametro.isGerarValoresPISCOFINSEFD() )
						{
							c100.setVlPis("");
							c100.setVlCofins("");
							c100.setVlPisSt("");
							c100.setVlCofinsSt("");
						}
						else
						{
							c100.setVlPis(PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRPIS"))));
							c100.setVlCofins(PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRCOFINS"))));
							c100.setVlPisSt(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
							c100.setVlCofinsSt(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
						}

						// Kept as BigDecimal because continuation rows add their retention values
						// to these.
						c100.setVlBcIcmsSt(rs_queRegC100.getBigDecimal("BASERETENCAO"));
						c100.setVlIcmsSt(rs_queRegC100.getBigDecimal("ICMSRETENCAO"));
						c100.setChave(rs_queRegC100.getInt("NUNOTA"));
					}

					c100.setVlBcIcms(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("BASEICMS")));
					c100.setVlIcms(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("VLRICMS")));

					c100.setCodCFO(rs_queRegC100.getBigDecimal("CODCFO").toString());

					// The list holds this same bean, so later changes to c100 still reach the
					// output. queMRegC100BeforePost is rerun after every such change.
					queMRegC100BeforePost(c100);
					queMRegC100.add(c100);

					gravaRegistroC110(rs_queRegC100.getLong("CODOBSPADRAO"), "",
							rs_queRegC100.getBigDecimal("NUNOTA"),
							rs_queRegC100, c100, rs_queTemObsMarcada, queMRegC110, queMRegC112,queMRegC111, parametro);

					gravaRegistroC113_C114_C116(c100, rs_queRegC100, queMRegC116, queMRegC114, queMRegC113, parametro);

					gravaRegistroC115(rs_queRegC100, c100, queMRegC115, parametro);
					gravaRegistroC160(c100,rs_queRegC100, queMRegC160);
					// Per-note item state is reset before the items are written. contC170 is
					// shared with the continuation rows, so their items keep counting from where
					// this note stopped.
					contC170.setValue(0);
					temSequenciaFiscalC170 = false;
					listNumeroItensUsadosC170.clear();
					isNotaComContinuacao = false;
					fintChaveC195 = 0;
					notasC195.clear();
					// C195 will cover this note plus every continuation note added below.
					notasC195.add(rs_queRegC100.getBigDecimal("NUNOTA"));
					if( !"F".equals(rs_queRegC100.getString("ORIGEM")) )
					{
						this.gravaRegistroC101(rs_queRegC100, parametro);

						gravaRegistroC120(rs_queRegC100, queMRegC120, parametro);

						gravaRegistroC140(parametro, rs_queRegC100, c100, queMRegC140,queMRegC141);

						if( booEMPEFDNOVOMUNDO ) {
							gravaRegistroC170NovoMundo(parametro, contC170, rs_queRegC100, c100, rs_queTemObsMarcada, queMRegC110, queMRegC112,queMRegC111, queMRegC170);
						}
						else
						{
							gravaRegistroC170(parametro, c100, rs_queRegC100, rs_queReg0000,
									contC170, isNotaComContinuacao, rs_queTemObsMarcada);
						}

						// fVlrTotalItens, fVlrDescItens, fVlrRepRedItens and fVlrOutrasItens start
						// null. They are read here as the totals of the items just written, so the
						// C170 call above must have set them.
						dobTotItens = this.fVlrTotalItens.doubleValue();
						dobVlrDescTot = this.fVlrDescItens.doubleValue();
						dobVlrRepRedTot = this.fVlrRepRedItens.doubleValue();
						// Other expenses are the header's VLRDESPESAS plus the items' other
						// values, e.g. 10.00 + 2.50 gives VL_OUT_DA 12.50.
						dobVlrDesp = rs_queRegC100.getDouble("VLRDESPESAS") + this.fVlrOutrasItens.doubleValue();

						c100.setVlMerc(PersistenceHelper.formatBigDecimal(this.fVlrTotalItens,2));
						c100.setVlDesc(PersistenceHelper.formatBigDecimal(this.fVlrDescItens,2));
						c100.setVlAbatNt(PersistenceHelper.formatBigDecimal(this.fVlrRepRedItens,2));
						c100.setVlOutDa(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrDesp),2));

						if( booEMPEFDNOVOMUNDO )
						{
							// Item ST totals are added to the header substitution values only when
							// positive. Otherwise the retention values set earlier remain.
							if( fTotalBC_ICMS_ST.compareTo(BigDecimal.ZERO) > 0 ) {
								c100.setVlBcIcmsSt(rs_queRegC100.getBigDecimal("BASESUBSTIT").add(fTotalBC_ICMS_ST));
							}

							if( fTotalICMS_ST.compareTo(BigDecimal.ZERO) > 0 ){
								c100.setVlIcmsSt(rs_queRegC100.getBigDecimal("VLRSUBST").add(fTotalICMS_ST));
							}
						}

						c100.setCodCFO(rs_queRegC100.getBigDecimal("CODCFO").toString());

						queMRegC100BeforePost(c100);

						// Continuation notes are summed only for entries, and never in the
						// NovoMundo layout.
						if( ( !booEMPEFDNOVOMUNDO ) && ( "E".equals(rs_queRegC100.getString("ENTSAI")) ) )
						{
							queRegC100TmpCompl.setNamedParameter("DHMOV", rs_queRegC100.getTimestamp("DHMOV"));
							queRegC100TmpCompl.setNamedParameter("SERIENOTA", rs_queRegC100.getString("SERIENOTA"));
							queRegC100TmpCompl.setNamedParameter("NUMNOTA", rs_queRegC100.getBigDecimal("NUMNOTA"));
							queRegC100TmpCompl.setNamedParameter("CODPARC", rs_queRegC100.getBigDecimal("CODPARC"));
							queRegC100TmpCompl.setNamedParameter("SEQ_NOTA", rs_queRegC100.getLong("SEQ_NOTA"));
							ResultSetDecorator rs_queRegC100Compl = new ResultSetDecorator(queRegC100TmpCompl.executeQuery(), "queRegC100TmpCompl");
							try
							{
								// SOMA AS NOTAS DE CONTINUACAO (ENTRADAS QUE NAO SAO DE ORIGEM "F") ATE A PRIMEIRA QUE NAO SE ENCAIXA
								while( rs_queRegC100Compl.next()
										&& "E".equals(rs_queRegC100Compl.getString("ENTSAI"))
										&& !"F".equals(rs_queRegC100Compl.getString("ORIGEM")) )
								{
									BackgroundProcess.getInstance().isCanceledProcess();
									isNotaComContinuacao = true;

									dobVlrNota = dobVlrNota + getC100VlrNota(rs_queRegC100Compl).doubleValue();
									
									dobVlrSeg = dobVlrSeg + rs_queRegC100Compl.getDouble("VLRSEG");
									dobVlrIPI = dobVlrIPI + rs_queRegC100Compl.getDouble("VLRIPI");
									dobVlrFrete = dobVlrFrete + ("N".equals(rs_queRegC100Compl.getString("TIPFRETE")) ? 0 : rs_queRegC100Compl.getDouble("VLRFRETE"));
									dobBaseICMS = dobBaseICMS + rs_queRegC100Compl.getDouble("BASEICMS");
									dobVlrICMS = dobVlrICMS + rs_queRegC100Compl.getDouble("VLRICMS");
									dobVlrPIS = dobVlrPIS + rs_queRegC100Compl.getDouble("VLRPIS");
									dobVlrCOFINS = dobVlrCOFINS + rs_queRegC100Compl.getDouble("VLRCOFINS");

									c100.setVlDoc(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrNota),2));
									c100.setVlFrt(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrFrete)));
									c100.setVlSeg(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrSeg)));

									c100.setVlBcIcmsSt(c100.getVlBcIcmsSt().add(rs_queRegC100Compl.getBigDecimal("BASERETENCAO")));
									c100.setVlIcmsSt(c100.getVlIcmsSt().add(rs_queRegC100Compl.getBigDecimal("ICMSRETENCAO")));
									
									c100.setVlIpi(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrIPI)));
									c100.setVlPis(PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(BigDecimal.valueOf(dobVlrPIS))));
									c100.setVlCofins(PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(BigDecimal.valueOf(dobVlrCOFINS))));

									c100.setVlBcIcms(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobBaseICMS)));
									c100.setVlIcms(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrICMS)));

									c100.setCodCFO(rs_queRegC100Compl.getBigDecimal("CODCFO").toString());

									queMRegC100BeforePost(c100);

									// Each call refreshes the fVlr item fields with this note's
									// items only, so they are added to the running totals right
									// after.
									gravaRegistroC170(parametro, c100, rs_queRegC100Compl, rs_queReg0000,
											contC170, isNotaComContinuacao, rs_queTemObsMarcada);
									notasC195.add(rs_queRegC100Compl.getBigDecimal("NUNOTA"));

									dobTotItens = dobTotItens + this.fVlrTotalItens.doubleValue();
									dobVlrDescTot = dobVlrDescTot + this.fVlrDescItens.doubleValue();
									dobVlrRepRedTot = dobVlrRepRedTot + this.fVlrRepRedItens.doubleValue();
									dobVlrDesp = dobVlrDesp + rs_queRegC100Compl.getDouble("VLRDESPESAS") + this.fVlrOutrasItens.doubleValue();
									c100.setVlMerc(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobTotItens),2));
									c100.setVlDesc(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrDescTot),2));
									c100.setVlAbatNt(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrRepRedTot),2));
									c100.setVlOutDa(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrDesp),2));

									c100.setCodCFO(rs_queRegC100Compl.getBigDecimal("CODCFO").toString());

									queMRegC100BeforePost(c100);
									// The last note of the group is kept so item number errors are
									// reported against it.
									nuNota = rs_queRegC100Compl.getBigDecimal("NUNOTA");
									origem = rs_queRegC100Compl.getString("ORIGEM");
								}
							}
							finally
							{
								JdbcUtils.closeResultSet(rs_queRegC100Compl);
							}
						}

						// A C195 failure is rethrown with the number and series of the first note,
						// and the original cause attached.
						try
						{
							gravaRegistroC195("C195", notasC195,  antRegC100, rs_queReg0000, queMRegC195, queMRegC197);
						}
						catch( Exception e )
						{
							Exception eMsg = new Exception("NumNota = " + antRegC100.numNota + " Serie: " + antRegC100.serieNota);
							eMsg.initCause(e);
							throw eMsg;
						}
					}

					//GRAVA OS REGITROS C190
					gravaRegistroC190_DoFrete(antRegC100.nuNota);
				}

				// Register 1400 is written only for a positive freight, a declarant in "MG",
				// operation indicator "1", a transport partner, and a carrier that is a natural
				// person ("F") or has a blank state registration.
				if( dobVlrFrete > 0 && "MG".equals(rs_queReg0000.getString("UF")) && "1".equals(c100.getIndOper()) && rs_queRegC100.getInt("CODPARCTRANSP") > 0 )
				{
					queDadosParceiro.setNamedParameter("CODPARC", rs_queRegC100.getInt("CODPARCTRANSP"));
					ResultSetDecorator rs_queDadosParTransp = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
					try
					{
						//TRANSPORTADORA PESSOA FISICA OU SEM INSCRICAO ESTADUAL
						if( rs_queDadosParTransp.next() && ("F".equals(rs_queDadosParTransp.getString("TIPPESSOA")) ||  "".equals(StringUtils.trim(rs_queDadosParTransp.getString("IDENTINSCESTAD")))) )
						{
							gravaRegistro1400(parametro,
									rs_queRegC100.getString("GERAR1400SPED"),
									c100.getIndOper(),  c100.getIndEmit(), c100.getCodMod(), c100.getCodPart(), "",
									rs_queRegC100.getString("ORIGEM"), "C100",
									rs_queRegC100.getBigDecimal("NUNOTA"),
									BigDecimal.ZERO,
									0l,
									0l,
									rs_queRegC100.getBigDecimal("CODMUNFIS"),
									rs_queRegC100.getBigDecimal("CODCIDEXECSERV"),
									BigDecimal.valueOf(dobVlrFrete),
									BigDecimal.valueOf(dobVlrFrete),
									BigDecimal.ZERO,
									rs_queRegC100.getBigDecimal("CODTIPOPER"));
						}
					}
					finally
					{
						JdbcUtils.closeResultSet(rs_queDadosParTransp);
					}
				}

				//GUARDAR PRODUTO E UNIDADE DOS ITENS
				for( QueMRegC170Bean c170 : queMRegC170 )
				{
					BackgroundProcess.getInstance().isCanceledProcess();
					guardarProduto(c170.getCodprod(), c170.getCodItem(), "", "", 0);
					guardarUnidade(c170.getUnid(), c170.getUnidPorParceiro());
					if( !c170.getUnidIte().equals(c170.getUnidPadrao()) ){
						guardarUnidadeAlternativa(BigDecimal.valueOf(c170.getCodprod()), c170.getUnid(), c170.getControle(), c170.getFatorConversao());
					}
					guardarTOP(BigDecimal.valueOf(c170.getCodnat()));
					this.listNumeroItensUsadosC170.add(BigDecimalUtil.valueOf(c170.getNumItem()));
				}
				
				//VALIDAR SEQUENCIAL DOS ITENS DA NOTA FISCAL
				if( isNotaComContinuacao && temSequenciaFiscalC170 ){
					String mensagemErro = dmEFD.getErroValidacaoNumeroItem(this.listNumeroItensUsadosC170);
					if( StringUtils.isNotEmpty(mensagemErro) ) {
						gravarErro(parametro,nuNota,BigDecimal.ZERO, origem, "C170", mensagemErro);
					}
				}
				
				// C113 partners are recorded only when the note has C110 records.
				if( !queMRegC110.isEmpty() )
				{
					for( QueMRegC113Bean c113 : queMRegC113 ) {
						guardarParceiro(BigDecimal.valueOf(c113.getCodParc()), "C113");
					}
				}

				// Writes the buffered records of this note. The count returned is added to
				// qtdRegC100.
				this.qtdRegC100 += this.geraRegistroC100(parametro);
			
				// Every buffer must be emptied here so the next note starts clean. Any new buffer
				// needs its own clear in this list.
				queMRegC100.clear();
				queMRegC101.clear();
				queMRegC110.clear();
				queMRegC111.clear();
				queMRegC112.clear();
				queMRegC113.clear();
				queMRegC114.clear();
				queMRegC115.clear();
				queMRegC116.clear();
				queMRegC120.clear();
				queMRegC130.clear();
				queMRegC140.clear();
				queMRegC141.clear();
				queMRegC160.clear();
				queMRegC170.clear();
				queMRegC172.clear();
				queMRegC173.clear();
				queMRegC176.clear();
				queMRegC178.clear();
				cliMRegC190.clear();
				queMRegC195.clear();
				queMRegC197.clear();
			}
		}
		finally
		{
			// Both cursors are closed even when a record fails or the process is cancelled.
			JdbcUtils.closeResultSet(rs_queTemObsMarcada);
			JdbcUtils.closeResultSet(rs_queRegC100);
		}
	}
}
