package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.supersintegra.sql.LoaderSuperSintegraSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds the file block by block. Block 0 lines and all other lines go to separate buffers that
 * are concatenated on output, with block 0 first.
 */
public class SuperSintegraService {

	private EntityFacade entityFacade;
	private JdbcWrapper jdbc;
	private NativeSql queDadosParceiro;
	private NativeSql queReg0000;

	private ResultSet rsReg0000;

	private int qtdRegBlocoA;
	private int qtdRegBlocoB;
	private int qtdRegBlocoC;
	private int qtdRegBlocoD;
	private int qtdRegBlocoE;
	private int qtdRegBlocoH;
	private int qtdRegBloco0;
	private int qtdReg0000;
	private int qtdReg0001;
	private int qtdReg0005;
	private int qtdReg0100;
	private int qtdReg0125;
	private int qtdReg0150;
	private int qtdReg0175;
	private int qtdReg0200;
	private int qtdReg0400;
	private int qtdReg0450;
	private int qtdReg0990;
	private int qtdRegBloco8;
	private int qtdRegBloco9;
	private int qtdReg9001;
	private int qtdReg9900;
	private int qtdReg9990;
	private int qtdReg9999;

	private List<String> cliSuperSintegra = null;
	private List<String> cliBloco0 = null;
	private Set<Integer> cliParc0150 = null;
	private Map<BigDecimal, QueMReg0450Bean> cliInf0450 = null;
	private List<QueMReg0450Bean> queMReg0450 = null;
	private TreeMap<String, Long> cliProd0200 = null;

	/**
	 * Runs every block into memory first and writes the file only at the end. Blocks A, C and D
	 * fill the 0400 map, so block 0 must be generated after them even though its lines go first in
	 * the file.
	 */
	private void gerarSuperSintegra(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		FileWriter fStream = new FileWriter(params.getFile());
		BufferedWriter out = new BufferedWriter(fStream);
		try {
			List<QueMReg9900Bean> queMReg9900 = new ArrayList<>();
			Map<Long, QueMReg0400Bean> queMReg0400 = new TreeMap<>();
			rsReg0000 = abreReg0000(codEmpresa);
			abreClientDataSets();		
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco A...");
			geraBlocoA(params, queMReg9900, codEmpresa, queMReg0400);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco B...");
			geraBlocoB(params, queMReg9900, codEmpresa);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco C...");
			geraBlocoC(params, queMReg9900, codEmpresa, queMReg0400);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco D...");
			geraBlocoD(params, queMReg9900, codEmpresa, queMReg0400);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco E...");
			geraBlocoE(params, queMReg9900, codEmpresa);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco H...");
			geraBlocoH(params, queMReg9900, codEmpresa);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 0...");
			geraBloco0(params, queMReg9900, codEmpresa, queMReg0400);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Finalizando...");
			// Sorting happens before blocks 8 and 9, so any 9900 entries they add come after the
			// sorted ones.
			Collections.sort(queMReg9900);

			// Bloco 8 apenas para DF e PE.
			if("DF".equalsIgnoreCase(rsReg0000.getString("UF")) || "PE".equalsIgnoreCase(rsReg0000.getString("UF"))){
				geraBloco8(queMReg9900);
			}
			
			geraBloco9(queMReg9900);
			// Block 0 is written before every other block although it was generated last, because
			// its counts depend on the other blocks.
			for (String registro : cliBloco0) {
				BackgroundProcess.getInstance().isCanceledProcess();
				out.write(registro);
				// Each record ends with CRLF.
				out.write("\r\n");
			}
			for (String registro : cliSuperSintegra) {
				BackgroundProcess.getInstance().isCanceledProcess();
				out.write(registro);
				out.write("\r\n");
			}
		} finally {
			// Result sets and queries are released even when a block fails or the process is
			// cancelled.
			PersistenceHelper.closeResultSet(rsReg0000);
			PersistenceHelper.releaseResources(queReg0000);
			releaseResources();
			if (out != null) {
				// Failures in flush and close are swallowed so they never replace an exception
				// raised while generating.
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private void geraBloco9(List<QueMReg9900Bean> queMReg9900) throws Exception {
		qtdReg9001 = 0;
		qtdReg9900 = 0;
		qtdReg9990 = 0;
		qtdReg9999 = 0;
		geraRegistro9001();
		qtdReg9001 = 1;
		qtdReg9900 = geraRegistro9900(queMReg9900);
		qtdReg9990 = 1;
		qtdReg9999 = 1;
		// For example, 12 non-zero 9900 entries give 1 + 12 + 1 + 1 = 15.
		qtdRegBloco9 = qtdReg9001 + qtdReg9900 + qtdReg9990 + qtdReg9999;
		geraTotalizador("9990", qtdRegBloco9);
		// Block 8 adds to the total only when geraBloco8 set its counter; otherwise the field
		// keeps its previous value, which is 0 on a fresh instance.
		int qtdTotReg = qtdRegBloco0 + qtdRegBlocoA + qtdRegBlocoB + qtdRegBlocoC + qtdRegBlocoD + qtdRegBlocoE + qtdRegBlocoH + qtdRegBloco8 + qtdRegBloco9;
		geraTotalizador("9999", qtdTotReg);
	}

	private int geraRegistro9900(List<QueMReg9900Bean> queMReg9900) throws Exception {
		int result = 0;
		for (QueMReg9900Bean mReg9900 : queMReg9900) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// Entries logged with a zero count produce no 9900 line and are not counted.
			if (mReg9900.getQtdRegBlc() != 0) {
				result++;
				insereLinhaTxt(mReg9900, mReg9900.getReg());
			}
		}
		return result;
	}

	private void geraRegistro9001() {
		// The indicator is 0 when block 0, C or D has lines, and 1 otherwise.
		if ((qtdRegBloco0 + qtdRegBlocoC + qtdRegBlocoD ) > 0){
			insereLinhaSupSin("|9001|0|");
		} else {
			insereLinhaSupSin("|9001|1|");
		}
	}

	
	private void geraBloco8(List<QueMReg9900Bean> queMReg9900) throws Exception {
		insereLinhaSupSin("|8001|1|"+rsReg0000.getString("UF")+"|");
		// 8990 counts both lines of block 8: 8001 and itself.
		insereLinhaSupSin("|8990|2|");
		gravaRegistro9900(queMReg9900, "8001", 1);
		gravaRegistro9900(queMReg9900, "8990", 1);
		qtdRegBloco8 = 2;
	}
	
	private void geraBloco0(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa,
			Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
		// The counters are fields that persist between calls, so they are reset here. 0175 is
		// reset too, because gravaRegistro0150 only increments it.
		qtdReg0150 = 0;
		qtdReg0175 = 0;
		qtdReg0200 = 0;
		qtdReg0400 = 0;
		qtdReg0450 = 0;
		qtdReg0990 = 0;

		geraRegistro0000(params);
		qtdReg0000 = 1;
		gravaRegistro9900(queMReg9900, "0000", qtdReg0000);
		insereLinhaBloco0("|0001|1|");
		qtdReg0001 = 1;
		gravaRegistro9900(queMReg9900, "0001", qtdReg0001);
		geraRegistro0005(codEmpresa);
		qtdReg0005 = 1;
		gravaRegistro9900(queMReg9900, "0005", qtdReg0005);
		geraRegistro0100(codEmpresa);
		qtdReg0100 = 1;
		gravaRegistro9900(queMReg9900, "0100", qtdReg0100);
		geraRegistro0125();
		qtdReg0125 = 1;
		gravaRegistro9900(queMReg9900, "0125", qtdReg0125);
		if (params.getListaRegistros().contains("0150") ) {
			qtdReg0150 = gravaRegistro0150();
			gravaRegistro9900(queMReg9900, "0150", qtdReg0150);
			// 0175 is logged after gravaRegistro0150 has incremented it once for each 0150 line
			// written.
			gravaRegistro9900(queMReg9900, "0175", qtdReg0175);
		}
		if (params.getListaRegistros().contains("0200")) {
			List<QueMReg0200Bean> queMReg0200 = new ArrayList<>();
			gravaRegistro0200(queMReg0200);
			qtdReg0200 = geraRegistro0200(queMReg0200);
			gravaRegistro9900(queMReg9900, "0200", qtdReg0200);
			queMReg0200.clear();
		}
		if (params.getListaRegistros().contains("0400")) {
			qtdReg0400 = geraRegistro0400(queMReg0400);
			gravaRegistro9900(queMReg9900, "0400", qtdReg0400);
			queMReg0400.clear();
		}
		if (params.getListaRegistros().contains("0450")) {
			qtdReg0450 = geraRegistro0450();
			gravaRegistro9900(queMReg9900, "0450", qtdReg0450);
			// The 0450 data is cleared once written so a later run starts empty.
			queMReg0450.clear();
			cliInf0450.clear();
		}
		qtdReg0990 = 1;
		// With only the fixed records this is 6 (0000, 0001, 0005, 0100, 0125, 0990). Three
		// partners add 3 lines of 0150 and 3 of 0175, which gives 12.
		qtdRegBloco0 = qtdReg0000 + qtdReg0001 + qtdReg0005 + qtdReg0100 + qtdReg0125 + qtdReg0150 + qtdReg0175
				+ qtdReg0200 + qtdReg0400 + qtdReg0450 + qtdReg0990;
		// The 0990 total includes the 0990 line itself.
		geraTotalizador("0990", qtdRegBloco0);
		gravaRegistro9900(queMReg9900, "0990", qtdReg0990);
	}

	private int geraRegistro0450() throws Exception {
		int result = 0;
		Collections.sort(queMReg0450);
		for (QueMReg0450Bean mReg0450 : queMReg0450) {
			BackgroundProcess.getInstance().isCanceledProcess();
			result++;
			insereLinhaTxt(mReg0450, mReg0450.getReg());
		}
		return result;
	}

	private int geraRegistro0400(Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
		int result = 0;
		// The caller passes a TreeMap, so 0400 lines come out in ascending key order.
		for (Map.Entry<Long, QueMReg0400Bean> obj : queMReg0400.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			result++;
			insereLinhaTxt(obj.getValue(), obj.getValue().getReg());
		}
		return result;
	}

	private int geraRegistro0200(List<QueMReg0200Bean> queMReg0200) throws Exception {
		int result = 0;
		Collections.sort(queMReg0200);

		for (QueMReg0200Bean mReg0200 : queMReg0200) {
			BackgroundProcess.getInstance().isCanceledProcess();
			result++;
			insereLinhaTxt(mReg0200, mReg0200.getReg());
		}
		return result;
	}

	private void gravaRegistro0200(List<QueMReg0200Bean> queMReg0200) throws Exception {

		// The value is the product key used for the lookup, and the map key becomes the item code
		// in the record.
		for (Map.Entry<String, Long> obj : cliProd0200.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			ProdutoVO produtoVO = getProdutoVO(obj.getValue());
			QueMReg0200Bean mReg0200 = new QueMReg0200Bean();
			mReg0200.setReg("0200");
			mReg0200.setCod_Item(obj.getKey());
			mReg0200.setDescr_Item(produtoVO.getDESCRPROD());
			mReg0200.setCod_Gen(StringUtils.stringZero(produtoVO.asBigDecimalOrZero("CODGENERO"), 2));
			// A CODLST of 0 leaves the field empty instead of zero-filled.
			if (produtoVO.asInt("CODLST") == 0) {
				mReg0200.setCod_Lst("");
			} else {
				mReg0200.setCod_Lst(StringUtils.stringZero(produtoVO.asBigDecimalOrZero("CODLST"), 4));
			}
			queMReg0200.add(mReg0200);
		}

	}

	private int gravaRegistro0150() throws Exception {
		int result = 0;
		for (Integer codParc : cliParc0150) {
			BackgroundProcess.getInstance().isCanceledProcess();
			queDadosParceiro.setNamedParameter("CODPARC", codParc);
			ResultSet rsDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery());
			try {
				// A partner with no data row gets neither a 0150 nor a 0175 line. The finally
				// block still closes the result set on this continue.
				if (!rsDadosParceiro.next()) {
					continue;
				}
				QueMReg0150Bean mReg0150 = new QueMReg0150Bean();
				mReg0150.setReg("0150");
				mReg0150.setChave(rsDadosParceiro.getBigDecimal("CODIGO"));
				mReg0150.setCod_Part(StringUtils.stringZero(rsDadosParceiro.getInt("CODIGO"), 9));
				mReg0150.setNome(StringUtils.trim(rsDadosParceiro.getString("RAZAOSOCIAL")));
				mReg0150.setCod_Pais(StringUtils.stringZero(rsDadosParceiro.getString("CODPAISFIS"), 5));
				// For TIPPESSOA "F" the CPF is left-padded to 11 digits and the CNPJ is empty. For
				// any other value the CNPJ is padded to 14 digits and the CPF is empty.
				if ("F".equals(rsDadosParceiro.getString("TIPPESSOA"))) {
					mReg0150.setCpf(StringUtils.padl(StringUtils.trim(rsDadosParceiro.getString("CGC_CPF")), 11, '0'));
					mReg0150.setCnpj("");							
				} else {
					mReg0150.setCpf("");					
					mReg0150.setCnpj(StringUtils.padl(StringUtils.trim(rsDadosParceiro.getString("CGC_CPF")), 14, '0'));
				}
				mReg0150.setCei(StringUtils.padl(StringUtils.trim(rsDadosParceiro.getString("CEI")), 12, '0'));
				mReg0150.setNit("00000000000");
				// Country code 1058 takes the partner's own UF. Any other non-empty country gets
				// "EX". Otherwise UF is not set.
				if (rsDadosParceiro.getInt("CODPAISFIS") == 1058) {
					mReg0150.setUf(StringUtils.trim(rsDadosParceiro.getString("UF")));
				} else if (StringUtils.isNotEmpty(rsDadosParceiro.getInt("CODPAISFIS"))) {
					mReg0150.setUf("EX");
				}
				mReg0150.setIe(StringUtils.trim(rsDadosParceiro.getString("IDENTINSCESTAD")));
				mReg0150.setIe_St(StringUtils.trim(rsDadosParceiro.getString("INSCESTADNAUF")));
				mReg0150.setCod_Mun(StringUtils.padl(rsDadosParceiro.getString("CODMUNFIS"), 7, '0'));
				mReg0150.setIm(StringUtils.trim(rsDadosParceiro.getString("INSCMUN")));
				mReg0150.setSuFrama(StringUtils.padr(rsDadosParceiro.getString("CEI"), 9));
				result++;
				insereLinhaTxt(mReg0150, mReg0150.getReg());
				QueMReg0175Bean mReg0175 = new QueMReg0175Bean();
				mReg0175.setReg("0175");
				mReg0175.setChave(rsDadosParceiro.getBigDecimal("CODIGO"));
				mReg0175.setCep(StringUtils.padl(StringUtils.trim(rsDadosParceiro.getString("CEP")), 8, '0'));
				mReg0175.setEnd(StringUtils
						.trim(rsDadosParceiro.getString("TIPO").trim() + ' ' + rsDadosParceiro.getString("NOMEEND").trim()));
				mReg0175.setNum(StringUtils.trim(rsDadosParceiro.getString("NUMEND")));
				String complemento = rsDadosParceiro.getString("COMPLEMENTO").trim();
				// The complement is cut to at most 30 characters after trimming.
				complemento = complemento.length() > 30 ? complemento.substring(0, 30) : complemento;
				mReg0175.setCompl(complemento);
				mReg0175.setBairro(StringUtils.trim(rsDadosParceiro.getString("NOMEBAI")));
				mReg0175.setCep_Cp("00000000");
				mReg0175.setCp(0l);
				mReg0175.setFone(StringUtils.trim(rsDadosParceiro.getString("TELEFONE")));
				mReg0175.setFax(StringUtils.trim(rsDadosParceiro.getString("FAX")));
				insereLinhaTxt(mReg0175, mReg0175.getReg());
				// Exactly one 0175 line is written per 0150 line, so the two counts stay equal.
				qtdReg0175++;
			} finally {
				PersistenceHelper.closeResultSet(rsDadosParceiro);
			}
		}
		return result;
	}

	private void geraRegistro0125() {
		String strLinha = "|0125|FORNECEDOR DE SOFTWARE EXEMPLO LTDA|00000000000000|00000000000|00000000000|00000000000|SUPORTE@FORNECEDOR.EXAMPLE|";
		insereLinhaBloco0(strLinha);

	}

	private void geraRegistro0100(BigDecimal codEmpresa) throws Exception {
		// The query is created on each call and released in the finally block.
		NativeSql queReg0100 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queReg0100.sql");
		ResultSet rsReg0100 = null;
		try {
			queReg0100.setNamedParameter("CODEMP", codEmpresa);
			rsReg0100 = new ResultSetDecorator(queReg0100.executeQuery());
			// With no row for the company, no 0100 line is written.
			if (!rsReg0100.next()) {
				return;
			}
			String strCGC = null;
			// For an individual (TIPPESSOA "F") the CNPJ field is fourteen zeros; otherwise the
			// stored CGC_CPF is padded to 14.
			if ("F".equals(rsReg0100.getString("TIPPESSOA"))) {
				strCGC = "00000000000000";
			} else {
				strCGC = rsReg0100.getString("CGC_CPF");
			}
			String strLinha = new StringBuilder().append("|0100|")
					.append(StringUtils.trim(rsReg0100.getString("NOMECONTADOR"))).append("|")
					.append(StringUtils.padl(StringUtils.trim(strCGC), 14, '0')).append("|")
					.append(StringUtils.padl(StringUtils.trim(rsReg0100.getString("CPFCONTADOR")), 11, '0')).append("|")
					.append(StringUtils.padr(StringUtils.trim(rsReg0100.getString("CRCCONTADOR")), 11)).append("|")
					.append(StringUtils.trim(rsReg0100.getString("UFCRCCONTADOR"))).append("|")
					.append(StringUtils.padl(StringUtils.trim(rsReg0100.getString("CEP")), 8, '0')).append("|")
					.append(StringUtils.trim(rsReg0100.getString("TIPO") + ' ' + rsReg0100.getString("NOMEEND")))
					.append("|").append(StringUtils.trim(rsReg0100.getString("NUMEND"))).append("|")
					.append(StringUtils.trim(rsReg0100.getString("COMPLEMENTO"))).append("|")
					.append(StringUtils.trim(rsReg0100.getString("NOMEBAI"))).append("|00000000").append("|0").append("|")
					.append(StringUtils.trim(rsReg0100.getString("TELCONTADOR"))).append("|")
					.append(StringUtils.trim(rsReg0100.getString("FAX"))).append("|")
					.append(StringUtils.trim(rsReg0100.getString("EMAILCONTADOR"))).append("|").toString();

			insereLinhaBloco0(strLinha);
		} finally {
			PersistenceHelper.closeResultSet(rsReg0100);
			PersistenceHelper.releaseResources(queReg0100);
		}
	}

	private void geraRegistro0005(BigDecimal codEmpresa) throws Exception {
		DynamicVO queReg0005VO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpresa);
		String strLinha = new StringBuilder().append("|0005|")
				.append(StringUtils.trim(queReg0005VO.asString("NOMEFANTASIA"))).append("|")
				.append(StringUtils.padl(queReg0005VO.asString("CEP"), 8, '0')).append("|")
				.append(StringUtils.trim(queReg0005VO.asString("Endereco.TIPO") + ' '
						+ queReg0005VO.asString("Endereco.NOMEEND")))
				.append("|").append(StringUtils.trim(queReg0005VO.asString("NUMEND"))).append("|")
				.append(StringUtils.trim(queReg0005VO.asString("COMPLEMENTO"))).append("|")
				.append(StringUtils.trim(queReg0005VO.asString("Bairro.NOMEBAI"))).append("|00000000").append("|0")
				.append("|").append(StringUtils.trim(queReg0005VO.asString("TELEFONE"))).append("|")
				.append(StringUtils.trim(queReg0005VO.asString("FAX"))).append("|")
				.append(StringUtils.trim(queReg0005VO.asString("EMAIL"))).append("|").toString();

		insereLinhaBloco0(strLinha);
	}

	private void geraRegistro0000(SuperSintegraBean params) throws Exception {
		String cnpj;
		String cpf;
		String cpfCnpj = rsReg0000.getString("CGC");
		// A CGC longer than 11 characters is taken as a CNPJ padded to 14, otherwise as a CPF
		// padded to 11. A null CGC counts as empty and lands in the CPF branch.
		if (StringUtils.getNullAsEmpty(cpfCnpj).length() > 11) {
			cnpj = StringUtils.padl(StringUtils.trim(rsReg0000.getString("CGC")), 14, '0');
			cpf = "";
		} else {
			cpf = StringUtils.padl(StringUtils.trim(rsReg0000.getString("CGC")), 11, '0');
			cnpj = "";
		}
		// Both period dates are written as ddMMyyyy.
		String strLinha = "|0000|LFPD|001|000|" + StringUtils.stringZero(params.getFinalidadeArquivo(), 2) + "|"
				+ StringUtils.formatTimestamp(params.getDtInicial(), "ddMMyyyy") + "|"
				+ StringUtils.formatTimestamp(params.getDtFinal(), "ddMMyyyy") + "|" + params.getEntradaDados() + "|" + "0"
				+ "|" + StringUtils.trim(rsReg0000.getString("RAZAOSOCIAL")) + "|" + cnpj + "|" + cpf + "|"
				+ StringUtils.stringZero(0, 11) + "|" + rsReg0000.getString("UF") + "|"
				+ StringUtils.trim(rsReg0000.getString("INSCESTAD")) + "|"
				+ StringUtils.stringZero(rsReg0000.getInt("CODMUNFIS"), 7) + "|"
				+ StringUtils.trim(rsReg0000.getString("INSCMUN")) + "|"
				+ StringUtils.padr(rsReg0000.getString("CODSUFRAMA"), 9) + "|";

		insereLinhaBloco0(strLinha);
	}

}
