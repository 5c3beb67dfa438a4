package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegC800Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegC810Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegC860Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegC870Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegP199Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the SAT blocks (C800/C810, C860/C870) and P199 by grouping rows into maps held on dmEFD,
 * then writes each parent followed by its children and empties the maps.
 */
public class EfdPisCofinsFileService {
	private EfdPisConfinsBean fparams = null;
	private DynamicVO empSendoGerada = null;
	private LivDEFD dmEFD = null;
	private ResultSet rs_queReg0000 = null;

	private int qtdRegC810;
	private int qtdRegC870;
	private int fintIMPITENSNFE;

	private void gravaRegistroC810(ResultSet rs_queRegBaseSat, QueMRegC800Bean c800, BigDecimal codEstabelecimento) throws Exception{
		if(!dmEFD.registroMarcado("C810")) {
			return;
		}
		
		String chaveC800 = c800.getChave();
		String chaveC810 = getChaveC810(rs_queRegBaseSat, codEstabelecimento);
		Map<String, QueMRegC810Bean> mapMRegC810PelaChave = null;
		QueMRegC810Bean c810 = null;
		// Two-level grouping: C800 key, then C810 key. Only the first row of a C810 key creates
		// the bean; later rows with the same key only add their values below.
		if(dmEFD.queMRegC810.containsKey(chaveC800)) {
			mapMRegC810PelaChave = dmEFD.queMRegC810.get(chaveC800);
			if(mapMRegC810PelaChave.containsKey(chaveC810)) {
				c810 = mapMRegC810PelaChave.get(chaveC810);
			} else {
				c810 = getDefaultRegC810Bean(rs_queRegBaseSat, codEstabelecimento);
				mapMRegC810PelaChave.put(chaveC810, c810);
			}
		} else {
			mapMRegC810PelaChave = new TreeMap<String, QueMRegC810Bean>();
			c810 = getDefaultRegC810Bean(rs_queRegBaseSat, codEstabelecimento);
			mapMRegC810PelaChave.put(chaveC810, c810);
			dmEFD.queMRegC810.put(chaveC800, mapMRegC810PelaChave);
		}
		
		// getBigDecimal returns null for SQL NULL, and BigDecimal.add(null) throws, so these value
		// columns must be non-null.
		c810.setVlItem(c810.getVlItem().add(rs_queRegBaseSat.getBigDecimal("VL_BRUTO")));
		c810.setVlBcPis(c810.getVlBcPis().add(rs_queRegBaseSat.getBigDecimal("BASE_PIS")));
		c810.setVlPis(c810.getVlPis().add(rs_queRegBaseSat.getBigDecimal("VL_PIS")));
		c810.setVlBcCofins(c810.getVlBcCofins().add(rs_queRegBaseSat.getBigDecimal("BASE_COFINS")));
		c810.setVlCofins(c810.getVlCofins().add(rs_queRegBaseSat.getBigDecimal("VL_COFINS")));
	}

	/**
	 * Descriptive fields are taken from the first row of the key only, and the product and account
	 * are registered once per new key.
	 */
	private QueMRegC810Bean getDefaultRegC810Bean(ResultSet rs_queRegBaseSat, BigDecimal codEstabelecimento) throws Exception {
		QueMRegC810Bean c810 = new QueMRegC810Bean();
		c810.setReg("C810");
		String codItem = dmEFD.getCodigoProduto(rs_queRegBaseSat.getString("PRODUTONFE"), rs_queRegBaseSat.getBigDecimal("CODPROD"), codEstabelecimento);
		c810.setCodItem(codItem);
		dmEFD.guardarProduto(rs_queRegBaseSat.getBigDecimal("CODPROD"), c810.getCodItem(), codEstabelecimento);
		//CFOP
		String cfop = StringUtils.stringZero(rs_queRegBaseSat.getString("CODCFO"), 4);
		c810.setCfop(cfop);
		//CST PIS
		String cstPis = StringUtils.stringZero(rs_queRegBaseSat.getString("CST_PIS"), 2);
		c810.setCstPis(cstPis);
		//CST COFINS
		String cstCofins = StringUtils.stringZero(rs_queRegBaseSat.getString("CST_COFINS"), 2);
		c810.setCstCofins(cstCofins);

		//Aliq PIS
		c810.setAliqPis(rs_queRegBaseSat.getDouble("ALIQ_PIS") > 0 ? PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_PIS"), 4)  : "");
		//Aliq COFINS
		c810.setAliqCofins(rs_queRegBaseSat.getDouble("ALIQ_COFINS") > 0 ? PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_COFINS"), 4)  : "");
		//Conta Contábil
		c810.setCodCta(StringUtils.trim(rs_queRegBaseSat.getString("CTACTB")));
		String mensagemErroCtaCtb = String.format("Pelo livro fiscal. CFOP: %s. COD_ITEM: %s. CST_PIS: %s. CST_COFINS: %s", 
												   cfop, codItem, cstPis, cstCofins);
		
		this.guardarContaContabil(rs_queRegBaseSat.getString("CTACTB"), c810.getReg(), mensagemErroCtaCtb);
		
		return c810;
	}

	/**
	 * Must run after every gravaRegistroC810 call of the establishment. It clears both maps so the
	 * next run starts empty. It returns the C800 count, while the C810 count accumulates in
	 * qtdRegC810, which this method does not reset.
	 */
	private int geraRegistroC800() throws Exception{
		int qtdRegC800 = 0;
		if(!dmEFD.registroMarcado("C800")) {
			return qtdRegC800;
		}
		
		for (Map.Entry<String, QueMRegC800Bean> mapRegC800 : dmEFD.queMRegC800.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegC800Bean c800 = mapRegC800.getValue();
			String chaveC800 = c800.getChave();
			insereLinhaTxt(c800, c800.getReg());
			qtdRegC800++;
			qtdRegC810 += geraRegistroComum("C810", dmEFD.queMRegC810.get(chaveC800));
		}

		dmEFD.queMRegC800.clear();
		dmEFD.queMRegC810.clear();
		return qtdRegC800;
	}

	private int gravaRegistroC860(BigDecimal codEstabelecimento, EfdPisConfinsBean parametro)
			throws Exception {
		int qtdRegC860 = 0;
		// rs_queReg0000 must already be positioned on a row. C860 is produced only when indescrit
		// is 1.
		if(!dmEFD.registroMarcado("C860") || rs_queReg0000.getInt("indescrit") != 1) {
			return qtdRegC860;
		}
		
		ResultSet rs_queRegBaseSat = null;

		try {
			rs_queRegBaseSat = dmEFD.abreRegBlocoSat(codEstabelecimento, parametro.getDtInicial(), parametro.getDtFinal(), parametro.getNuNota(), fintIMPITENSNFE, empSendoGerada.asString("TIPCTACTBEFD"), "C870");

			while (rs_queRegBaseSat.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				String chaveC860 = getChaveC860(rs_queRegBaseSat);
				// Registro C860
				QueMRegC860Bean c860 = dmEFD.queMRegC860.get(chaveC860);
				if(c860 == null) {
					c860 = new QueMRegC860Bean();
					c860.setReg("C860");
					c860.setCodMod("59");
					c860.setNrSat(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("NR_SAT")).trim());
					c860.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
					c860.setChave(chaveC860);
					dmEFD.queMRegC860.put(chaveC860, c860);
					// Counts only keys created in this call. A key already in queMRegC860 from an
					// earlier call is reused and not counted.
					qtdRegC860++;
				}

				// A docIni of 0 means not yet set. Rows 15, 12, 20 in one group give docIni 12 and
				// docFim 20.
				if(rs_queRegBaseSat.getLong("NUM_CFE") < c860.getDocIni() || c860.getDocIni() == 0) {
					c860.setDocIni(rs_queRegBaseSat.getLong("NUM_CFE"));
				}
				
				if(rs_queRegBaseSat.getLong("NUM_CFE") > c860.getDocFim()) {
					c860.setDocFim(rs_queRegBaseSat.getLong("NUM_CFE"));
				}
				//COD_SIT
				// 02 - Cancelada
				// 03 - Cancelada Extemporânea
				if (!Arrays.asList("02", "03").contains(rs_queRegBaseSat.getString("COD_SIT")))
					gravaRegistroC870(rs_queRegBaseSat, c860, codEstabelecimento);
			}// fim do while

		} finally {
			JdbcUtils.closeResultSet(rs_queRegBaseSat);
		}

		return qtdRegC860;
	}
	
	/**
	 * One C860 per NR_SAT and issue day (ddMMyyyy). A null NR_SAT becomes the text "null" in the
	 * key but an empty field in the bean.
	 */
	private String getChaveC860(ResultSet rs_queRegBaseSat) throws Exception {
		return String.format("%s-%s", rs_queRegBaseSat.getString("NR_SAT"),
									  StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"),"ddMMyyyy"));
	}
	
	/**
	 * Rows that agree on all six parts merge into one C870. The item code is zero-padded to 60,
	 * the CSTs to 2 and the rates formatted with 4 decimals, so equal values always give the same
	 * text.
	 */
	private String getChaveC870(ResultSet rs_queRegBaseSat, BigDecimal codEstabelecimento) throws Exception {
		String codItem = StringUtils.stringZero(dmEFD.getCodigoProduto(rs_queRegBaseSat.getString("PRODUTONFE"), rs_queRegBaseSat.getBigDecimal("CODPROD"), codEstabelecimento), 60);
		return String.format("%s-%s-%s-%s-%s-%s", codItem, rs_queRegBaseSat.getLong("CFOP"), 
									  StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_PIS"), 2),
									  StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_COFINS"), 2),
									  PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_PIS"), 4),
									  PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_COFINS"), 4)
									  );
	}
	
	/**
	 * Same grouping and summing as gravaRegistroC810, with VL_DESC added. The same non-null rule
	 * applies to the value columns.
	 */
	private void gravaRegistroC870(ResultSet rs_queRegBaseSat, QueMRegC860Bean c860, BigDecimal codEstabelecimento) throws Exception{
		if(!dmEFD.registroMarcado("C870")) {
			return;
		}
		
		String chaveC860 = c860.getChave();
		String chaveC870 = getChaveC870(rs_queRegBaseSat, codEstabelecimento);
		Map<String, QueMRegC870Bean> mapMRegC870PelaChave = null;
		QueMRegC870Bean c870 = null;
		if(dmEFD.queMRegC870.containsKey(chaveC860)) {
			mapMRegC870PelaChave = dmEFD.queMRegC870.get(chaveC860);
			if(mapMRegC870PelaChave.containsKey(chaveC870)) {
				c870 = mapMRegC870PelaChave.get(chaveC870);
			} else {
				c870 = getDefaultRegC870Bean(rs_queRegBaseSat, codEstabelecimento);
				mapMRegC870PelaChave.put(chaveC870, c870);
			}
		} else {
			mapMRegC870PelaChave = new TreeMap<String, QueMRegC870Bean>();
			c870 = getDefaultRegC870Bean(rs_queRegBaseSat, codEstabelecimento);
			mapMRegC870PelaChave.put(chaveC870, c870);
			dmEFD.queMRegC870.put(chaveC860, mapMRegC870PelaChave);
		}
		
		c870.setVlItem(c870.getVlItem().add(rs_queRegBaseSat.getBigDecimal("VL_BRUTO")));
		c870.setVlDesc(c870.getVlDesc().add(rs_queRegBaseSat.getBigDecimal("VL_DESC")));
		c870.setVlBcPis(c870.getVlBcPis().add(rs_queRegBaseSat.getBigDecimal("BASE_PIS")));
		c870.setVlPis(c870.getVlPis().add(rs_queRegBaseSat.getBigDecimal("VL_PIS")));
		c870.setVlBcCofins(c870.getVlBcCofins().add(rs_queRegBaseSat.getBigDecimal("BASE_COFINS")));
		c870.setVlCofins(c870.getVlCofins().add(rs_queRegBaseSat.getBigDecimal("VL_COFINS")));
	}
	
	private QueMRegC870Bean getDefaultRegC870Bean(ResultSet rs_queRegBaseSat, BigDecimal codEstabelecimento) throws Exception {
		QueMRegC870Bean c870 = new QueMRegC870Bean();
		c870.setReg("C870");
		String codItem = dmEFD.getCodigoProduto(rs_queRegBaseSat.getString("PRODUTONFE"), rs_queRegBaseSat.getBigDecimal("CODPROD"), codEstabelecimento);
		c870.setCodItem(codItem);
		dmEFD.guardarProduto(rs_queRegBaseSat.getBigDecimal("CODPROD"), c870.getCodItem(), codEstabelecimento);
		//CFOP
		String cfop = StringUtils.stringZero(rs_queRegBaseSat.getString("CODCFO"), 4);
		c870.setCfop(cfop);
		//CST PIS
		String cstPis = StringUtils.stringZero(rs_queRegBaseSat.getString("CST_PIS"), 2);
		c870.setCstPis(cstPis);
		//CST COFINS
		String cstCofins = StringUtils.stringZero(rs_queRegBaseSat.getString("CST_COFINS"), 2);
		c870.setCstCofins(cstCofins);

		//Aliq PIS
		c870.setAliqPis(rs_queRegBaseSat.getDouble("ALIQ_PIS") > 0 ? PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_PIS"), 4)  : "");
		//Aliq COFINS
		c870.setAliqCofins(rs_queRegBaseSat.getDouble("ALIQ_COFINS") > 0 ? PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_COFINS"), 4)  : "");
		//Conta Contábil
		c870.setCodCta(StringUtils.trim(rs_queRegBaseSat.getString("CTACTB")));
		String mensagemErroCtaCtb = String.format("Pelo livro fiscal. CFOP: %s. COD_ITEM: %s. CST_PIS: %s. CST_COFINS: %s", 
				   								  cfop, codItem, cstPis, cstCofins);

		this.guardarContaContabil(rs_queRegBaseSat.getString("CTACTB"), c870.getReg(), mensagemErroCtaCtb);
		
		return c870;
	}
	
	/**
	 * Writes each C860 and then its C870 lines, and clears both maps. It must follow the
	 * gravaRegistroC860 calls whose data it writes.
	 */
	private int geraRegistroC860() throws Exception{
		int qtdRegC860 = 0;
		if(!dmEFD.registroMarcado("C860")) {
			return qtdRegC860;
		}
		
		for (Map.Entry<String, QueMRegC860Bean> mapRegC860 : dmEFD.queMRegC860.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegC860Bean c860 = mapRegC860.getValue();
			String chaveC860 = c860.getChave();
			insereLinhaTxt(c860, c860.getReg());
			qtdRegC860++;
			qtdRegC870 += geraRegistroComum("C870", dmEFD.queMRegC870.get(chaveC860));
		}

		dmEFD.queMRegC860.clear();
		dmEFD.queMRegC870.clear();
		return qtdRegC860;
	}
	
	/**
	 * A P199 is created only when nuProcesso > 0, numProcesso is non-empty, the full key is new
	 * and indOrigProcesso is 1. Another origin records an error with an empty message. A repeated
	 * key does nothing.
	 */
	private void gravaRegistroP199(DadosProcesso dadosProc, String codAtividade, BigDecimal aliquota, String codCta) throws Exception{
		if(dmEFD.registroMarcado("P199")) {
			// aliquota is formatted with BigDecimal.toString, so the scale matters: 1.65 and
			// 1.6500 give different keys.
			String key = String.format("%s-%s-%s-%s", codAtividade, aliquota, codCta, dadosProc.nuProcesso);
			queMRegP199Bean regP199 = dmEFD.queMRegP199Locate.get(key);
			// nuProcesso and, past this check, indOrigProcesso must be non-null. indOrigProcesso
			// has no default.
			if (dadosProc.nuProcesso.intValue() > 0) {
				if (!StringUtils.isEmpty(dadosProc.numProcesso)) {
					if (regP199 == null) {
						if (dadosProc.indOrigProcesso.intValue() == 1) {
				
							regP199 = new queMRegP199Bean();
							regP199.setReg("P199");
							regP199.setNumProc(dadosProc.numProcesso);
							regP199.setIndProc(dadosProc.indOrigProcesso.toString());
							regP199.setCodAtivEcon(codAtividade);
							regP199.setAliqCont(aliquota);
							regP199.setCodCta(codCta);
							regP199.setNuProcesso(dadosProc.nuProcesso);
							// The same key without the process number groups all processes under
							// one P100 line. queMRegP199Locate keeps one bean per process.
							String keyP100 = String.format("%s-%s-%s", codAtividade, aliquota, codCta);
							List<queMRegP199Bean> list = dmEFD.queMRegP199.get(keyP100);
							if (list == null) {
								list = new ArrayList<queMRegP199Bean>();
								dmEFD.queMRegP199.put(keyP100, list);
							}
							list.add(regP199);
							dmEFD.guardarProcessoPorEmpresa(dadosProc.nuProcesso, dadosProc.sequencia, dadosProc.indOrigProcesso, dadosProc.codEmp);
							dmEFD.queMRegP199Locate.put(key, regP199);
						} else {
							String msg = "";
							gravarErro(fparams, dadosProc.nunota, dadosProc.sequencia, dadosProc.origem, "P199", msg);
						}
					}
				}
			}
		}
	}

	private class DadosRegComum{
		String cstPis ="";
		String cstCofins ="";
		String codModDoc ="";
		String cFOP ="";
		String codCta ="";
		String infoCompl ="";
		String origem="";
		String regimeEfd=""; 
		List<BigDecimal> numerosNotas = new ArrayList<BigDecimal>();
		List<BigDecimal> numerosFinanceiros = new ArrayList<BigDecimal>();
		BigDecimal descPis = BigDecimal.ZERO;
		BigDecimal descCofins = BigDecimal.ZERO;
		BigDecimal basePis = BigDecimal.ZERO;
		BigDecimal baseCofins = BigDecimal.ZERO;
		BigDecimal aliqPis = BigDecimal.ZERO;
		BigDecimal aliqCofins = BigDecimal.ZERO;
		BigDecimal chave = BigDecimal.ZERO;
		BigDecimal nuFin = BigDecimal.ZERO;
		BigDecimal nuNota = BigDecimal.ZERO;
		BigDecimal numNota = BigDecimal.ZERO;
		BigDecimal codParceiro = BigDecimal.ZERO;
		BigDecimal vlrDesdob = BigDecimal.ZERO;
	}

	/**
	 * indOrigProcesso, dtOperacao and valor start as null, unlike the other fields, which start at
	 * zero or empty.
	 */
	private class DadosProcesso{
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
		PIS,PISRET,COFINS, COFINSRET, INSS
	}

	public interface IncidenciaTributaria {
		public static final int INCIDENCIA_EXCLUSIVA_REGIME_NAO_CUMULATIVO = 1;
		public static final int INCIDENCIA_EXCLUSIVA_REGIME_CUMULATIVO = 2;
		public static final int INCIDENCIA_REGIME_CUMULATIVO_E_NAO_CUMULATIVO = 3;
	}

	// Removes line breaks and field separators and limits the text to 255 characters
	private String retirarLineFeed(String strTexto) {
		String result = StringUtils.replaceString(strTexto, "\n", "");
		result = StringUtils.replaceString(result, "\r", "");
		// The pipe becomes a space rather than being dropped, so the words beside it stay apart.
		result = StringUtils.replaceString(result, "|", " ");
		// Trimming happens after the cut, so the result can be shorter than 255.
		return StringUtils.copy(result ,1 ,255).trim();
	}
}
