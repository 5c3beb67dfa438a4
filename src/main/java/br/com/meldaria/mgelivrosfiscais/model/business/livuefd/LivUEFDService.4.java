package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.supersintegra.sql.LoaderSuperSintegraSql;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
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
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LivUEFDService {


	private ConvenioICMSEnum convenioICMS;
	private final Timestamp dat01012018;
	private final Timestamp dat01012017;
	private final Timestamp dat01012016;
	private final Timestamp dat01012015;
	private final Timestamp dat01012014;
	private final Timestamp dat01012013;
	private final Timestamp dat01072012;
	private final Timestamp dat01012012;
	private final Timestamp dat01012011;
	private final Timestamp dat01012010;
	private final Timestamp dat01012009;
	private final String strEMPEFDNOVOMUNDO;
	private final String DefaultRegC100;
	private final String DefaultRegC100Tmp;
	private final String DefaultRegC100TmpCompl;
	private final String DefaultRegC350;
	private final String DefaultRegC400;

	private final String DefaultRegC500;

	private final String DefaultRegD100;

	private final String DefaultRegD500;

	private final String DefaultRegE510;

	private boolean booEMPEFDNOVOMUNDO;
	private boolean fbooGerar0220;
	private boolean fbooRegistroMarcado1400;
	private boolean isGerarK200CTE;
	NativeSql queRegC100;
	NativeSql queRegC100Tmp;
	NativeSql queRegC100TmpCompl;
	NativeSql queRegC350;
	NativeSql queRegC400;
	NativeSql queRegC500;
	NativeSql queRegD100;
	NativeSql queRegD500;
	NativeSql queRegE510;
	NativeSql queRegE111TAA;
	NativeSql queReg1100;
	NativeSql queRegC170NovoMundoSql;
	NativeSql queRegH010;
	NativeSql queRegC370;
	private Map<String, DynamicVO> memTGFEFB = new HashMap<>();
	private Map<String, DynamicVO> memTGFEFR = new HashMap<>();

	private LivDLiv dmLIV = null;
	private EstBibService estbib = null;


	private SuvinilService dmSuvinil;

	JdbcWrapper jdbc;
	EntityFacade entityFacade;

	private BufferedWriter arqTemp = null;


	private static int USAR_MAIOR_CUSTO = 4;

	/**
	 * Gera o arquivo EFD a partir dos parametros informados.
	 * @param parametro
	 * @throws Exception 
	 */
	public void gerarEFD(LivUEFDBean parametro) throws Exception {

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
		try {

			validar(parametro);

			// A null note number is replaced by zero, so later steps never read null.
			if (parametro.getNuNota() == null) {
				parametro.setNuNota(BigDecimal.ZERO);
			}

			// Verificando a versão do leiaute
			if (parametro.getDtInicial().getTime() >= dat01012018.getTime()) {
				parametro.setVersaoArquivo(11);				
			} else if (parametro.getDtInicial().getTime() >= dat01012017.getTime()) {
				parametro.setVersaoArquivo(10);				
			} else if (parametro.getDtInicial().getTime() >= dat01012016.getTime()) {
				parametro.setVersaoArquivo(9);				
			} else if (parametro.getDtInicial().getTime() >= dat01012015.getTime()) {
				parametro.setVersaoArquivo(8);				
			} else if (parametro.getDtInicial().getTime() >= dat01012014.getTime()) {
				parametro.setVersaoArquivo(7);
			} else if (parametro.getDtInicial().getTime() >= dat01012013.getTime()) {
				parametro.setVersaoArquivo(6);
			} else if (parametro.getDtInicial().getTime() >= dat01072012.getTime()) {
				parametro.setVersaoArquivo(5);
			} else if (parametro.getDtInicial().getTime() >= dat01012012.getTime()) {
				parametro.setVersaoArquivo(4);
			} else if (parametro.getDtInicial().getTime() >= dat01012011.getTime()) {
				parametro.setVersaoArquivo(3);
			} else if (parametro.getDtInicial().getTime() >= dat01012010.getTime()) {
				parametro.setVersaoArquivo(2);
			} else if (parametro.getDtInicial().getTime() >= dat01012009.getTime()) {
				parametro.setVersaoArquivo(1);
			} else {
				parametro.setVersaoArquivo(0);
			}


			// A company code of zero skips the per-company line validation.
			if (parametro.getCodEmpresa().compareTo(BigDecimal.ZERO) != 0) {
				dmLIV.validaEmpresasErroLinhaSeparadamente(parametro.getCodEmpresa().toString());	
			}

			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");

			// The writer is cleared first, so a writer left from an earlier run is never reused
			// when the temporary file option is off.
			this.arqTemp = null;

			if (parametro.isPopUsarTemp()) {
				this.arqTemp = rewrite(parametro.getFileTemp());
			}

			gerarArquivo(parametro, this.entityFacade);

		} finally {
			try {
				finalizarProcessamentoArquivos(parametro);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Valida os parametros de entrada da geracao.
	 * @param parametro
	 * @throws Exception
	 */
	private void validar(LivUEFDBean parametro) throws Exception {

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Validando parâmetros de entrada...");

		if ((parametro.getCodEmpresa() == null) || ("".equals(parametro.getCodEmpresa())))
			throw new Exception("A empresa deve ser informada.");
		if (StringUtils.isEmpty(parametro.getUf())) {
			throw new Exception("Informe uma UF válida.");
		}

		// validação da data inicial / final.
		if (parametro.getDtInicial() != null && parametro.getDtFinal() != null) {

			// The start and end dates must fall on the same side of the 2003 and 2004 boundaries.
			// configurar picks the ICMS convention from the end year only, so this keeps the start
			// date under the same convention.
			if ((getYearFromTimestamp(parametro.getDtInicial()) < 2003 && getYearFromTimestamp(parametro.getDtFinal()) >= 2003)
					|| (getYearFromTimestamp(parametro.getDtInicial()) == 2003 && getYearFromTimestamp(parametro.getDtFinal()) >= 2004)) {
				throw new Exception("Período inválido.");
			}

			// The end date may not be before the start date, nor after the date DataFimMes returns
			// for the start date.
			if (parametro.getDtFinal().getTime() < parametro.getDtInicial().getTime() || (parametro.getDtFinal().getTime() > this.estbib.DataFimMes(parametro.getDtInicial()).getTime())) {
				throw new Exception("Período inválido.");
			}

		} else {
			throw new Exception("Período inválido.");
		}

		// When K200 generation for CT-e is enabled, the K200 count date becomes mandatory.
		if (isGerarK200CTE && parametro.getDatK200Cte() == null) {
			throw new Exception("O parâmetro GERAK200CTE está ligado, então a \"Data da Contagem p/ K200\" deve ser informada.");
		}

		//Se for baseado no maior custo, devem ser informados os 2 custos
		if (parametro.getMnuCustoInventario() == USAR_MAIOR_CUSTO) {
			if (parametro.getCmbCustoA() < 0) {
				throw new Exception("Informe o primeiro custo a ser comparado.");				
			}
			if (parametro.getCmbCustoB() < 0) {
				throw new Exception("Informe o segundo custo a ser comparado.");				
			}
			if (parametro.getCmbCustoA() == parametro.getCmbCustoB()) {
				throw new Exception("Informe o segundo custo diferente do primeiro.");				
			}
		}

		//Se for baseado no maior custo, devem ser informados os 2 custos
		if (parametro.getMnuCustoInventarioIR() == USAR_MAIOR_CUSTO) {
			if (parametro.getCmbCustoIRA() < 0) {
				throw new Exception("Informe o primeiro custo a ser comparado.");				
			}
			if (parametro.getCmbCustoIRB()  < 0) {
				throw new Exception("Informe o segundo custo a ser comparado.");				
			}
			if (parametro.getCmbCustoIRA() == parametro.getCmbCustoIRB()) {
				throw new Exception("Informe o segundo custo diferente do primeiro.");				
			}
		}

	}

	/**
	 * The year is computed in the default time zone of the JVM.
	 */
	private int getYearFromTimestamp(Timestamp time){		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time.getTime());
		return cal.get(Calendar.YEAR);		
	}

	private void gerarArquivo(LivUEFDBean parametro, EntityFacade entityFacade) throws Exception {		

		FinderWrapper finderTgfefr = new FinderWrapper("RegistrosEscrituracaoFiscal", "this.CODEMP = ? AND this.TIPO = 0 AND this.GERARREGISTRO = 'S'");
		finderTgfefr.setOrderBy("bloco, registro");
		finderTgfefr.setMaxResults(-1);

		FinderWrapper finderTgfefb = new FinderWrapper("BlocosEscrituracaoFiscal", "this.CODEMP = ? AND this.TIPO = 0 AND this.GERARBLOCO = 'S'");
		finderTgfefb.setOrderBy("bloco");
		finderTgfefb.setMaxResults(-1);

		Collection<?> tgfefrs;
		try {
			finderTgfefr.setFinderArguments(new BigDecimal[]{parametro.getCodEmpresa()});
			tgfefrs = entityFacade.findByDynamicFinderAsVO(finderTgfefr);
		} catch (Exception e) {
			finderTgfefr = new FinderWrapper("RegistrosEscrituracaoFiscal", "this.CODEMP = ? AND this.GERARREGISTRO = 'S'");			
			finderTgfefr.setOrderBy("this.BLOCO, this.REGISTRO");
			finderTgfefr.setMaxResults(-1);			

			finderTgfefr.setFinderArguments(new BigDecimal[] { parametro.getCodEmpresa() });
			tgfefrs = entityFacade.findByDynamicFinderAsVO(finderTgfefr);
		}

		Collection<?> tgfefbs;
		try {
			finderTgfefb.setFinderArguments(new BigDecimal[]{parametro.getCodEmpresa()});
			tgfefbs = entityFacade.findByDynamicFinderAsVO(finderTgfefb);
		} catch (Exception e) {
			finderTgfefb = new FinderWrapper("BlocosEscrituracaoFiscal", "this.CODEMP = ? AND this.GERARBLOCO = 'S'");
			finderTgfefb.setOrderBy("this.BLOCO");
			finderTgfefb.setMaxResults(-1);

			finderTgfefb.setFinderArguments(new BigDecimal[]{parametro.getCodEmpresa()});
			tgfefbs = entityFacade.findByDynamicFinderAsVO(finderTgfefb);
		}

		// Entries are keyed by BLOCO and REGISTRO. If two rows share a key, the later row
		// overwrites the earlier one. Cancellation is checked for each row.
		for (Object obj : tgfefbs) {
			BackgroundProcess.getInstance().isCanceledProcess();
			DynamicVO vo = (DynamicVO) obj;
			memTGFEFB.put(vo.asString("BLOCO"), vo);
		}

		for(Object obj: tgfefrs) {
			BackgroundProcess.getInstance().isCanceledProcess();
			DynamicVO vo = (DynamicVO) obj;
			memTGFEFR.put(vo.asString("REGISTRO"), vo);
		}

		// Generation needs at least one block and one register enabled for the company. The maps
		// are filled before this check.
		if (tgfefbs.isEmpty() || (tgfefrs.isEmpty())) {
			throw new Exception("N\u00e3o existem Blocos e/ou Registros configurados para a empresa: " + parametro.getCodEmpresa());
		}

		configurar(parametro);		

		// C495 cannot be enabled for output together with C420, C460 or C470 output, because those
		// registers are not generated when C495 is marked.
		if (registroMarcado("C495", "S") && (registroMarcado("C420", "S")
				|| registroMarcado("C460", "S") || registroMarcado("C470", "S"))) {
			throw new Exception("Aten\u00e7\u00e3o: os registros C420, C460 e C470 n\u00e3o s\u00e3o gerados quando o C495 est\u00e1 marcado.");
		}

		atualizarSuvinil(this.queRegC170NovoMundoSql);
		if (dmSuvinil.Tem()) {
			atualizarMPSuvinil(parametro);
		}

		gerarBlocos(parametro.getUserId(), parametro);

	}


	/**
	 * The ICMS convention comes from the year of the end date. A year up to 2002 gives ci31_99,
	 * 2003 gives ci69_02, and 2004 or later gives ci76_03.
	 */
	private void configurar(LivUEFDBean parametro) throws Exception
	{
		int ano = getYearFromTimestamp(parametro.getDtFinal());

		if (ano < 2003) {
			convenioICMS = ConvenioICMSEnum.ci31_99;
		} else if (ano < 2004) {
			convenioICMS = ConvenioICMSEnum.ci69_02;
		} else {
			convenioICMS = ConvenioICMSEnum.ci76_03;
		}

		// Each query is reset to its default SQL before filters are applied. Without the reset, a
		// second run on the same instance would append the default SQL and filters again.
		this.queRegC100Tmp.resetSqlBuf();
		this.queRegC100Tmp.appendSql(this.DefaultRegC100Tmp);

		this.queRegC100TmpCompl.resetSqlBuf();
		this.queRegC100TmpCompl.appendSql(this.DefaultRegC100TmpCompl);

		this.queRegC100.resetSqlBuf();
		this.queRegC100.appendSql(this.DefaultRegC100);

		this.queRegC350.resetSqlBuf();
		this.queRegC350.appendSql(this.DefaultRegC350);

		this.queRegC400.resetSqlBuf();
		this.queRegC400.appendSql(this.DefaultRegC400);

		this.queRegC500.resetSqlBuf();
		this.queRegC500.appendSql(this.DefaultRegC500);

		this.queRegD100.resetSqlBuf();
		this.queRegD100.appendSql(this.DefaultRegD100);

		this.queRegD500.resetSqlBuf();
		this.queRegD500.appendSql(this.DefaultRegD500);

		this.queRegE510.resetSqlBuf();
		this.queRegE510.appendSql(this.DefaultRegE510);

		// filtro por UF nas consultas
		this.atualizarEntSaiUF("LIV", this.queRegC100Tmp, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegC350, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegC400, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegC500, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegD100, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegD500, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegE111TAA, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegE510, parametro);
		this.atualizarEntSaiUF("LIV", this.queReg1100, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegC100, parametro);

		if (parametro.isUseJBSoft()) {
			queRegC370.removeSQLComment("JBSOFT");
		}

		String codEmp = parametro.getCodEmpresa().toString();

		//EMP EFD NOVO MUNDO
		this.booEMPEFDNOVOMUNDO = this.strEMPEFDNOVOMUNDO.indexOf("," + codEmp + ",") > 0;

		this.fbooGerar0220 = this.registroMarcado("0220", "");
		this.fbooRegistroMarcado1400 = this.registroMarcado("1400", "");

		if (this.registroMarcado("H005", "") || this.registroMarcado("H010", "")) {

			// A missing inventory date, or one at epoch zero, leaves the H010 query unconfigured.
			if (parametro.getDatInventario() != null && parametro.getDatInventario().getTime() != 0) {

				// A null inventory sequence is treated as 0.
				int seqInventario = BigDecimalUtil.getValueOrZero(parametro.getSequenciaInventario()).intValue();
				this.dmLIV.colocarSequenciaInventarioNaQuery(this.queRegH010, seqInventario);

				// The INC_EST_TERCEIRO block is either uncommented or removed, so the query never
				// keeps it in its commented form.
				if (parametro.isIncMovEstTerceiroH010()) {
					this.queRegH010.removeSQLComment("INC_EST_TERCEIRO");
				} else {
					this.queRegH010.removeSQLBlock("INC_EST_TERCEIRO");
				}
			}
		}
	}

	/**
	 * "TODAS", compared without regard to case, leaves the UF_TODAS block commented out. Any other
	 * value uncomments that block and binds the UF parameter.
	 */
	private void atualizarEntSaiUF(String Apelido, NativeSql queryAux, LivUEFDBean parametro) {

		if (!"TODAS".equalsIgnoreCase(parametro.getUf())) {
			queryAux.removeSQLComment("UF_TODAS");
			queryAux.setNamedParameter("UF", parametro.getUf());
		}
	}

	/**
	 * An empty tipo only tests whether the register is enabled. "E" also requires GERARENTRADA =
	 * 'S' and "S" requires GERARSAIDA = 'S'. Any other tipo returns false.
	 */
	private boolean registroMarcado(String registro, String tipo) {

		boolean result = this.memTGFEFR.containsKey(registro);
		if (result && !tipo.isEmpty()) {
			DynamicVO vo = this.memTGFEFR.get(registro);
			result = (tipo.equals("E") && vo.asString("GERARENTRADA").equals("S")) || (tipo.equals("S") && vo.asString("GERARSAIDA").equals("S"));
		}

		return result;
	}

	/**
	 * Exactly one of the two Suvinil blocks is uncommented, and TEMSUVI is bound as 'S' or 'N' to
	 * match.
	 */
	private void atualizarSuvinil(NativeSql queAux) {
		if (dmSuvinil.Tem()) {
			queAux.setNamedParameter("TEMSUVI", "S");
			queAux.removeSQLComment("$TEM_SUVINIL$");
		} else {
			queAux.setNamedParameter("TEMSUVI", "N");
			queAux.removeSQLComment("$NAO_TEM_SUVINIL$");
		}
	}

	//Corrigindo dados nos itens
	private void atualizarMPSuvinil(LivUEFDBean parametro) throws Exception {

		NativeSql queAjusteSuvinil = PersistenceHelper.createNativeSQL(this.jdbc, LoaderSuperSintegraSql.class, "queAjusteSuvinil.sql");
		NativeSql queMPSuvinil = PersistenceHelper.createNativeSQL(this.jdbc, LoaderSuperSintegraSql.class, "queMPSuvinil.sql");
		// Statements are reused because this query runs once for every adjustment row.
		queMPSuvinil.setReuseStatements(true);

		ResultSetDecorator rsAjusteSuvinil = null;
		ResultSetDecorator rsMpSuvinil = null;

		try {

			queAjusteSuvinil.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queAjusteSuvinil.setNamedParameter("DTINI", parametro.getDtInicial());
			queAjusteSuvinil.setNamedParameter("DTFIM", parametro.getDtFinal());

			rsAjusteSuvinil = new ResultSetDecorator(queAjusteSuvinil.executeQuery());

			while (rsAjusteSuvinil.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				queMPSuvinil.setNamedParameter("NUNOTA", rsAjusteSuvinil.getBigDecimal("NUNOTA"));
				queMPSuvinil.setNamedParameter("SEQUENCIA", rsAjusteSuvinil.getBigDecimal("SEQUENCIA"));

				rsMpSuvinil = new ResultSetDecorator(queMPSuvinil.executeQuery());

				while (rsMpSuvinil.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();

					// The item is located by the NUNOTA and SEQUENCIA of the outer row, not of the
					// inner row.
					PersistentLocalEntity itemNotaEntity = entityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{rsAjusteSuvinil.getBigDecimal("NUNOTA"), rsAjusteSuvinil.getBigDecimal("SEQUENCIA")});
					ItemNotaVO itemNota = (ItemNotaVO) ((DynamicVO) itemNotaEntity.getValueObject()).wrapInterface(ItemNotaVO.class);

					itemNota.setCODCFO(rsMpSuvinil.getBigDecimal("CODCFO"));
					itemNota.setCODTRIB(rsMpSuvinil.getBigDecimal("CODTRIB"));
					itemNota.setBASEICMS(rsMpSuvinil.getBigDecimal("BASEICMS"));
					itemNota.setVLRICMS(rsMpSuvinil.getBigDecimal("VLRICMS"));
					itemNota.setALIQICMS(rsMpSuvinil.getBigDecimal("ALIQICMS"));
					itemNota.setBASESUBSTIT(rsMpSuvinil.getBigDecimal("BASESUBSTIT"));
					itemNota.setVLRSUBST(rsMpSuvinil.getBigDecimal("VLRSUBST"));
					itemNota.setBASEIPI(rsMpSuvinil.getBigDecimal("BASEIPI"));
					itemNota.setVLRIPI(rsMpSuvinil.getBigDecimal("VLRIPI"));
					itemNota.setALIQIPI(rsMpSuvinil.getBigDecimal("ALIQIPI"));
					itemNota.setVLRDESC(rsMpSuvinil.getBigDecimal("VLRDESC"));

					itemNotaEntity.setValueObject(itemNota);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsMpSuvinil);
			JdbcUtils.closeResultSet(rsAjusteSuvinil);
		}
	}

}
