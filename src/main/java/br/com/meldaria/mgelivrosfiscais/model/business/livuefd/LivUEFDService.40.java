package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.sql.LoaderLivUEFD;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LivUEFDService {
	private boolean isBaseSat;
	private int qtdRegC800;
	private int qtdRegC850;
	private int qtdRegC860;
	private int qtdRegC890;
	private BigDecimal fcurTotalInd1;
	NativeSql queRegH020;
	NativeSql queRegE530_DFis;
	
	NativeSql queRegE531;
	ResultSetDecorator rs_queRegH020 = null;
	ResultSetDecorator rs_queRegE530_DFis = null;
	ResultSetDecorator rs_queRegBaseSat = null;
	ResultSetDecorator rs_queRegE531 = null;
	private Map<BigDecimal, DadosIPM> mapDadosIPMPorProduto = new HashMap<BigDecimal, DadosIPM>();
	private Map<BigDecimal, DadosIPM> mapDadosIPMPorGrupoProduto = new HashMap<BigDecimal, DadosIPM>();
	private Map<BigDecimal, DadosIPM> mapDadosIPMPorTop = new HashMap<BigDecimal, DadosIPM>();
	private Map<String, QueMRegC800Bean> queMRegC800 = new HashMap<String, QueMRegC800Bean>();
	private Map<String, QueMRegC850Bean> queMRegC850 = new HashMap<String, QueMRegC850Bean>();
	private Map<String, QueMRegC860Bean> queMRegC860 = new HashMap<String, QueMRegC860Bean>();
	private Map<String, QueMRegC890Bean> queMRegC890 = new HashMap<String, QueMRegC890Bean>();
	private List<QueMRegE530Bean> queMRegE530_DFis = new ArrayList<QueMRegE530Bean>();
	
	private Map<BigDecimal, List<QueMRegE531Bean>> mapReg531List = null;
	private BasDTSIService dmTsi = null;
	JdbcWrapper jdbc;
	private boolean fbooCriouArqErro = false;
	private BufferedWriter arqErro = null;
	private BufferedWriter arqTemp = null;
	
	/**
	 * The maps are cleared after writing so the next group does not emit these lines again. The
	 * returned counts accumulate across groups.
	 */
	private void descarregaRegistrosC800_C850(LivUEFDBean parametro) throws Exception {
		qtdRegC800 += geraRegistroComum(parametro, "C800", queMRegC800);
		queMRegC800.clear();
		
		qtdRegC850 += geraRegistroComum(parametro, "C850", queMRegC850);
		queMRegC850.clear();
	}
	
	private void gravaRegistroC800() throws Exception {
		String chave = getChaveC800();
		boolean isInsertionMode = false;
		
		QueMRegC800Bean c800 = queMRegC800.get(chave);
		if (c800 == null) {
			c800 = new QueMRegC800Bean();
			
			c800.setReg("C800");
			c800.setCodMod("59");
			c800.setNumCfe(rs_queRegBaseSat.getBigDecimal("NUM_CFE").toString());
			c800.setChvCfe(rs_queRegBaseSat.getString("CHV_CFE"));
			c800.setNrSat(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("NR_SAT")).trim());
			c800.setVlCfe(PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("VL_CFE"), 2));
			c800.setVlMerc(PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("VL_MERC"), 2));
			
			isInsertionMode = true;
		}
		
		// For COD_SIT 02 or 03, the date and every value field are blanked. This includes amounts
		// already summed from earlier rows with the same key, and it overrides the "00" set on
		// insertion.
		if (Arrays.asList("02", "03").contains(rs_queRegBaseSat.getString("COD_SIT"))) {
			c800.setCodSit(rs_queRegBaseSat.getString("COD_SIT"));
			c800.setDtDoc("");
			c800.setVlCfe("");
			c800.setVlPis("");
			c800.setVlCofins("");
			c800.setCnpjCpf("");
			c800.setVlDesc("");
			c800.setVlMerc("");
			c800.setVlOutDa("");
			c800.setVlIcms("");
			c800.setVlPisSt("");
			c800.setVlCofinsSt("");
		} else {
			// Date and CNPJ/CPF are set only when the bean is created, so the first row of a key
			// decides them.
			if (isInsertionMode) {
				c800.setCodSit("00");
				c800.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
				c800.setCnpjCpf(getCnpjCpfValueFormated(rs_queRegBaseSat.getString("CNPJ_CPF")));
			}
			
			// Amounts are kept as formatted strings and are re-parsed on each row before the row's
			// value is added.
			c800.setVlPis(getNewStringValueCalculated(c800.getVlPis(), rs_queRegBaseSat.getBigDecimal("VL_PIS")));
			c800.setVlCofins(getNewStringValueCalculated(c800.getVlCofins(), rs_queRegBaseSat.getBigDecimal("VL_COFINS")));
			c800.setVlDesc(getNewStringValueCalculated(c800.getVlDesc(), rs_queRegBaseSat.getBigDecimal("VL_DESC")));
			c800.setVlOutDa(getNewStringValueCalculated(c800.getVlOutDa(), rs_queRegBaseSat.getBigDecimal("VL_OUT_DA")));
			c800.setVlIcms(getNewStringValueCalculated(c800.getVlIcms(), rs_queRegBaseSat.getBigDecimal("VL_ICMS")));
			c800.setVlPisSt(getNewStringValueCalculated(c800.getVlPisSt(), rs_queRegBaseSat.getBigDecimal("VL_PIS_ST")));
			c800.setVlCofinsSt(getNewStringValueCalculated(c800.getVlCofinsSt(), rs_queRegBaseSat.getBigDecimal("VL_COFINS_ST")));
		}
		
		queMRegC800.put(chave, c800);
	}
	
	private void gravaRegistroC850() throws Exception {
		String chave = getChaveC850();
		
		QueMRegC850Bean c850 = queMRegC850.get(chave);
		if (c850 == null) {
			c850 = new QueMRegC850Bean();
			
			c850.setReg("C850");
			c850.setCstIcms(StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_ICMS"), 3));
			c850.setCfop(StringUtils.stringZero(Long.valueOf(rs_queRegBaseSat.getLong("CFOP")), 4));
			c850.setAliqIcms(PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_ICMS"), 2));
		}
		
		// C850 sums VL_LIQUIDO as the operation value, while C890 sums VL_CFE. A null amount
		// column makes add throw.
		c850.setVlOpr(c850.getVlOpr().add(rs_queRegBaseSat.getBigDecimal("VL_LIQUIDO")));
		c850.setVlBcIcms(c850.getVlBcIcms().add(rs_queRegBaseSat.getBigDecimal("VL_BC_ICMS")));
		c850.setVlIcms(c850.getVlIcms().add(rs_queRegBaseSat.getBigDecimal("VL_ICMS")));
		c850.setCodObs("");
		
		queMRegC850.put(chave, c850);
	}
	
	/**
	 * Rows are grouped in consecutive runs keyed by SAT number and date, so the query must return
	 * them ordered by those columns. Otherwise one key would be flushed in several separate
	 * C860/C890 groups.
	 */
	private void gravaRegistroBlocoC860(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("C860", "") || !isBaseSat)
			return;
		// Rewinds so this pass reads from the first row wherever earlier reads left the cursor.
		rs_queRegBaseSat.beforeFirst();
		String chaveC860 = null;
		while (rs_queRegBaseSat.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (chaveC860 == null)
				chaveC860 = getChaveC860();
			
			// A change of SAT number or date closes the current C860/C890 group
			String chaveC860Corrente = getChaveC860();
			if (!chaveC860.equals(chaveC860Corrente)) {
				descarregaRegistrosC860_C890(parametro);
				chaveC860 = chaveC860Corrente;
			}
			
			gravaRegistroC860();
			gravaRegistroC890();
		}
		// Flushes the last group, which no key change inside the loop ever closes. With no rows it
		// flushes empty maps.
		descarregaRegistrosC860_C890(parametro);
	}
	
	/**
	 * The key uses the raw NR_SAT while the bean stores it trimmed, so values that differ only in
	 * spaces form separate groups.
	 */
	private String getChaveC860() throws Exception {
		return String.format("%s-%s", rs_queRegBaseSat.getString("NR_SAT"),
				StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
	}
	
	/**
	 * The key combines CST padded to 3 digits, the unpadded CFOP, the rate with 2 decimals and the
	 * date. For example, CST 0 with CFOP 5102 gives "000-5102-" followed by the rate and date.
	 */
	private String getChaveC890() throws Exception {
		return String.format("%s-%s-%s-%s", StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_ICMS"), 3),
				Long.valueOf(rs_queRegBaseSat.getLong("CFOP")),
				PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_ICMS"), 2),
				StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
	}
	
	private void descarregaRegistrosC860_C890(LivUEFDBean parametro) throws Exception {
		qtdRegC860 += geraRegistroComum(parametro, "C860", queMRegC860);
		queMRegC860.clear();
		
		qtdRegC890 += geraRegistroComum(parametro, "C890", queMRegC890);
		queMRegC890.clear();
	}
	
	private void gravaRegistroC860() throws Exception {
		String chave = getChaveC860();
		
		QueMRegC860Bean c860 = queMRegC860.get(chave);
		if (c860 == null) {
			c860 = new QueMRegC860Bean();
			
			c860.setReg("C860");
			c860.setCodMod("59");
			c860.setNrSat(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("NR_SAT")).trim());
			c860.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
		}
		
		// A DocIni of 0 counts as unset. A CF-e numbered 0 is therefore replaced by the next row's
		// number rather than kept as the start of the range.
		if (rs_queRegBaseSat.getLong("NUM_CFE") < c860.getDocIni() || c860.getDocIni() == 0)
			c860.setDocIni(rs_queRegBaseSat.getLong("NUM_CFE"));
		// DocFim only grows, so it ends as the highest CF-e number of the group.
		if (rs_queRegBaseSat.getLong("NUM_CFE") > c860.getDocFim())
			c860.setDocFim(rs_queRegBaseSat.getLong("NUM_CFE"));
		
		queMRegC860.put(chave, c860);
	}
	
	private void gravaRegistroC890() throws Exception {
		String chave = getChaveC890();
		
		QueMRegC890Bean c890 = queMRegC890.get(chave);
		if (c890 == null) {
			c890 = new QueMRegC890Bean();
			
			c890.setReg("C890");
			c890.setCstIcms(StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_ICMS"), 3));
			c890.setCfop(StringUtils.stringZero(Long.valueOf(rs_queRegBaseSat.getLong("CFOP")), 4));
			c890.setAliqIcms(PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_ICMS"), 2));
			c890.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
		}
		
		c890.setVlOpr(c890.getVlOpr().add(rs_queRegBaseSat.getBigDecimal("VL_CFE")));
		c890.setVlBcIcms(c890.getVlBcIcms().add(rs_queRegBaseSat.getBigDecimal("VL_BC_ICMS")));
		c890.setVlIcms(c890.getVlIcms().add(rs_queRegBaseSat.getBigDecimal("VL_ICMS")));
		c890.setCodObs("");
		
		queMRegC890.put(chave, c890);
	}
	
	/**
	 * Example: a stored value of 10.50 plus 2.25 comes back as 12.75, formatted with two decimals.
	 * A null addend throws.
	 */
	private String getNewStringValueCalculated(String valorDoRegistro, BigDecimal valorParaAcrescimo) throws Exception {
		BigDecimal regValue = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(valorDoRegistro);
		BigDecimal newValue = regValue.add(valorParaAcrescimo);
		
		return PersistenceHelper.formatBigDecimal(newValue, 2);
	}
	
	/**
	 * Values shorter than 11 characters are zero-padded to 11, and lengths 12 or 13 are padded to
	 * 14. Lengths 11 and 14 are kept as they are, and null or empty input is returned unchanged.
	 */
	private String getCnpjCpfValueFormated(String cnpjCpf) throws Exception {
		String cnpjCpfFormated = cnpjCpf;
		if (StringUtils.isNotEmpty(cnpjCpfFormated)) {
			if (cnpjCpfFormated.length() != 11 && cnpjCpfFormated.length() != 14) {
				if (cnpjCpfFormated.length() < 11)
					cnpjCpfFormated = StringUtils.stringZero(cnpjCpfFormated, 11);
				else
					cnpjCpfFormated = StringUtils.stringZero(cnpjCpfFormated, 14);
			}
		}
		
		// An all-zero CPF or CNPJ is written as empty.
		if ("00000000000".equals(cnpjCpfFormated) || "00000000000000".equals(cnpjCpfFormated)) {
			cnpjCpfFormated = "";
		}
		
		return cnpjCpfFormated;
	}
	
	private void montaMapCodigoItemIPM(BigDecimal codUF) throws Exception {
		NativeSql queTGFCIPM = null;
		ResultSet rs_queTGFCIPM = null;
		try {
			queTGFCIPM = PersistenceHelper.createNativeSQL(jdbc, LoaderLivUEFD.class, "queTGFCIPM.sql");
			
			queTGFCIPM.setNamedParameter("CODUF", codUF);
			rs_queTGFCIPM = queTGFCIPM.executeQuery();
			while (rs_queTGFCIPM.next()) {
				DadosIPM dadosIPM = new DadosIPM();
				dadosIPM.codigoItem = rs_queTGFCIPM.getString("CODIGOITEM");
				dadosIPM.descricao = rs_queTGFCIPM.getString("DESCRICAO");
				
				BigDecimal codigo = rs_queTGFCIPM.getBigDecimal("CODIGO");
				String tipo = rs_queTGFCIPM.getString("TIPO");
				
				// Only the first row per code and type is kept, so the query order decides which
				// entry wins among duplicates. Other TIPO values are ignored.
				if ("P".equals(tipo) && !mapDadosIPMPorProduto.containsKey(codigo))
					mapDadosIPMPorProduto.put(codigo, dadosIPM);
				else if ("G".equals(tipo) && !mapDadosIPMPorGrupoProduto.containsKey(codigo))
					mapDadosIPMPorGrupoProduto.put(codigo, dadosIPM);
				else if ("T".equals(tipo) && !mapDadosIPMPorTop.containsKey(codigo))
					mapDadosIPMPorTop.put(codigo, dadosIPM);
			}
		} finally {
			NativeSql.releaseResources(queTGFCIPM);
			JdbcUtils.closeResultSet(rs_queTGFCIPM);
		}
	}
	
	/**
	 * Precedence is product, then product group, then operation type. Returns null when none
	 * matches.
	 */
	private DadosIPM getDadosIPM(BigDecimal codProd, BigDecimal codGrupoProd, BigDecimal codTipOper) throws Exception {
		DadosIPM dadosIPM = null;
		
		if (mapDadosIPMPorProduto.containsKey(codProd))
			dadosIPM = mapDadosIPMPorProduto.get(codProd);
		else if (mapDadosIPMPorGrupoProduto.containsKey(codGrupoProd))
			dadosIPM = mapDadosIPMPorGrupoProduto.get(codGrupoProd);
		else if (mapDadosIPMPorTop.containsKey(codTipOper))
			dadosIPM = mapDadosIPMPorTop.get(codTipOper);
		return dadosIPM;
	}
	
	/**
	 * When dadosIPM is null, defaultValue is returned trimmed, so it must not be null. The
	 * description has line feeds removed and is cut to 255 characters.
	 */
	private String getCodigoOuDescricaoItemReg1400(DadosIPM dadosIPM, String defaultValue, boolean isCodigoItem) throws Exception {
		String result = defaultValue;
		
		if (dadosIPM != null) {
			if (isCodigoItem)
				result = dadosIPM.codigoItem;
			else {
				String descricao = this.retirarLineFeed(StringUtils.trim(dadosIPM.descricao));
				result = descricao.length() > 255 ? descricao.substring(0, 255) : descricao;
			}
		}
		
		return result.trim();
	}
	
	private class DadosIPM {
		String codigoItem;
		String descricao;
	}
	
	/**
	 * The .txt and .error files are always created, and the .temp file only when the temp option
	 * is on.
	 */
	public void createFiles(LivUEFDBean parametro) throws Exception {
		parametro.setFile(FileUtils.createFile(parametro, parametro.getIdProc(), ".txt"));
		parametro.setFileError(FileUtils.createFile(parametro, parametro.getIdProc(), ".error"));
		
		if (parametro.isPopUsarTemp())
			parametro.setFileTemp(FileUtils.createFile(parametro, parametro.getIdProc(), ".temp"));
	}
	
	/**
	 * The error file is deleted when nothing was written to it, so the zip carries it only when
	 * there are alerts. The result message is set only if zipping succeeds.
	 */
	private void finalizarProcessamentoArquivos(LivUEFDBean parametro) throws Exception {
		if (arqErro != null) {
			arqErro.flush();
			arqErro.close();
		}
		if (arqTemp != null) {
			arqTemp.flush();
			arqTemp.close();
		}
		if (!fbooCriouArqErro) {
			parametro.getFileError().delete();
		}
		
		if (FileUtils.zipFiles(parametro, BackgroundProcess.getInstance().getCurrent().id)) {
			String mensagem = "Arquivo " + parametro.getNomeArquivo() + " gerado com sucesso!";
			if (fbooCriouArqErro) {
				mensagem += "\nFoi adicionado ao arquivo zip, um arquivo de erro contendo ALERTAS do processo de geração.";
				BackgroundProcess.getInstance().setAlert();
			}
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
		}
	}
	
	/**
	 * This is a literal, case-sensitive replace, so only the exact text "(nolock)" is removed from
	 * the SQL.
	 */
	private void removeNoLock(NativeSql query) {
		String sql = query.getSqlBuf().toString();
		query.resetSqlBuf();
		query.appendSql(StringUtils.replaceString(sql, "(nolock)", ""));
	}
	
	/**
	 * Returns the number of lines written. A null list writes nothing and returns 0.
	 */
	private int geraRegistroQueMRegE531(LivUEFDBean parametro, String string, List<QueMRegE531Bean> queMRegE531) throws Exception {
		int result = 0;
		if (queMRegE531 != null) {
			for (QueMRegE531Bean e531 : queMRegE531) {
				BackgroundProcess.getInstance().isCanceledProcess();
				result++;
				insereLinhaTXT(parametro, e531, e531.getReg());
			}
		}
		return result;
	}
	
	/**
	 * fcurTotalInd1 must be non-null before this runs, or the first add throws. Each E530 row
	 * opens its E531 query while this result set is still open.
	 */
	private void gravaRegistroE530_DFis(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("E530", "")) {
			return;
		}
		
		queRegE530_DFis.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegE530_DFis.setNamedParameter("DTINI", datInicial);
		queRegE530_DFis.setNamedParameter("DTFIM", datFinal);
		
		rs_queRegE530_DFis = new ResultSetDecorator(queRegE530_DFis.executeQuery(), "queRegE530_DFis");
		try {
			while (rs_queRegE530_DFis.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE530Bean e530 = new QueMRegE530Bean();
				e530.setReg("E530");
				e530.setIndAj("1");
				fcurTotalInd1 = fcurTotalInd1.add(rs_queRegE530_DFis.getBigDecimal("VALOR"));
				e530.setVlAj(rs_queRegE530_DFis.getBigDecimal("VALOR"));
				e530.setCodAj(StringUtils.padl(rs_queRegE530_DFis.getBigDecimal("CODAJUSTE"), 3));
				e530.setIndDoc(rs_queRegE530_DFis.getString("ORIGPROCESSO"));
				e530.setNumDoc(rs_queRegE530_DFis.getString("NUMDOC"));
				e530.setDescrAj(this.retirarLineFeed(rs_queRegE530_DFis.getString("OBSERVACAO")));
				e530.setNuNota(rs_queRegE530_DFis.getBigDecimal("NUNOTA"));
				
				queMRegE530_DFis.add(e530);
				
				gravaRegistroE531(datInicial, datFinal, parametro, rs_queRegE530_DFis.getBigDecimal("NUNOTA"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE530_DFis);
		}
	}
	
	/**
	 * mapReg531List must be set before this runs whenever E531 is marked. If two E530 rows share a
	 * NUNOTA, the E531 rows are appended to that list twice.
	 */
	private void gravaRegistroE531(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro, BigDecimal nuNota) throws Exception {
		if (!registroMarcado("E531", "")) {
			return;
		}
		
		queRegE531.setNamedParameter("NUNOTA", nuNota);
		
		rs_queRegE531 = new ResultSetDecorator(queRegE531.executeQuery(), "queRegE531");
		List<QueMRegE531Bean> queMRegE531 = null;
		try {
			while (rs_queRegE531.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE531Bean e531 = new QueMRegE531Bean();
				e531.setReg("E531");
				e531.setCodParc(BasDTSIService.formatCodpart(rs_queRegE531.getBigDecimal("CODPARC")));
				e531.setCodModDoc(dmTsi.getCodModDocGov(rs_queRegE531.getBigDecimal("CODMODDOC")));
				e531.setSerie(StringUtils.trim(rs_queRegE531.getString("SERIENOTA")));
				e531.setSubSerie("");
				e531.setNumDoc(rs_queRegE531.getLong("NUMDOC"));
				// A null DTDOC is written as an empty date.
				e531.setDtDoc(rs_queRegE531.getTimestamp("DTDOC") == null ? "" : StringUtils.formatTimestamp(rs_queRegE531.getTimestamp("DTDOC"), "ddMMyyyy"));
				e531.setCodItem(getCodigoProduto("", rs_queRegE531.getLong("CODPROD")));
				e531.setVlAj(rs_queRegE531.getBigDecimal("VLRAJUSTE"));
				// CHAVENFE must not be null here, or trim throws.
				e531.setNuChave(rs_queRegE531.getString("CHAVENFE").trim());
				
				queMRegE531 = mapReg531List.get(nuNota);
				if (queMRegE531 == null) {
					queMRegE531 = new ArrayList<QueMRegE531Bean>();
					queMRegE531.add(e531);
					mapReg531List.put(nuNota, queMRegE531);
				} else
					queMRegE531.add(e531);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE531);
		}
	}
	
	/**
	 * Returns zero unless PIS/COFINS values are enabled, in which case the value is passed through
	 * unchanged.
	 */
	private BigDecimal getVlrPisCofins(LivUEFDBean parametro, BigDecimal valor) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		if (parametro.isGerarValoresPISCOFINSEFD())
			result = valor;
		return result;
	}
	
	/**
	 * The result set is left open for the caller to read and close.
	 */
	private void abreRegH020(LivUEFDBean parametro) throws Exception {
		queRegH020.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegH020.setNamedParameter("DTINI", parametro.getDtInicial());
		queRegH020.setNamedParameter("DTFIM", parametro.getDtFinal());
		rs_queRegH020 = new ResultSetDecorator(queRegH020.executeQuery(), "queRegH020");
	}
	
}
