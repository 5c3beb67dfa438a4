package br.com.meldaria.mgelivrosfiscais.model.business.estBib;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.ejb.ObjectNotFoundException;

/**
 * Holds system parameters (TSIPAR) and product-table flags (TGFPRO) read once per instance, with
 * defaults for empty values. The getters only return the stored fields; they never reload.
 */
public class EstBibService {
	private final static String DEFAULT_SIM = "S";
	private final static String DEFAULT_NAO = "N";
	private final String DEFAULT_MASCARA = "###,###,##0.00";
	private BasDTSIService dmTSI = null;
	private boolean booCarregado = false; // Parametros ja carregados
	private int fCustoDec = 0; // Numero Decimais Custo
	private boolean fTemIPICompra; // Tem IPI nas Compras
	private boolean fTemIPIVenda; // Tem IPI nas Vendas
	private boolean fTemSubstCompra; // Tem Substituicao nas Compras
	private boolean fTemSubstVenda; // Tem Substituicao nas Vendas
	private String fDescrLocal; // Descricao Local
	private String fMarca; // Descricao Marca
	private String fReferencia; // Descricao Refer
	private String fComplemento; // Descricao Compl
	private String fDescrSite; // Descricao site
	private String fNomeComponentes; // Nome dos Componentes
	private String fDescrCav; // Descricao do Cavalete
	private boolean fCustoPorEmpresa; // Usa-se Custo por Empresa
	private boolean fUsaLocalCusto; // Usa-se Custo por Local
	private boolean fUsaControleCusto; // Usa-se Custo por Controle
	private boolean fUsaLocalPreco; // Usa-se Preço por Local
	private boolean fUsaControlePreco; // Usa-se Preco por Controle
	private boolean fUsaImobilizado; // Usa-se Controle de Ativo Imobilizado
	private String mQtd; // Mascara de Quantidade
	private String mVen; // Mascara de Valor
	private int fTamLinhaObs; // Tamanho da Linha de Observacoes
	private String fObsVaz; // Linha de Observacoes vazia
	private int fDiasNota; // Dias Retroativos na Entrada de Nota
	private int fTipAtualTab; // Atualiza Custo por Tabela
	private int fDiasCar; // Dias para Recuperacao de Saldo*
	private int fValLimiteCred; // Valida Limite de Credito
	private int fDtPAtuCust; // Valida Data Passado Atualiza Custo
	private int fDtPDtVigor; // Valida Data Passado Vigor
	private int fProcMoeda; // Valida Moeda Estrangeira
	private int fProcMoedaInexistente; // Valida Moeda Estrangeira Inexistente
	private int fEMailPedRemetente;
	private int fEMailPedCopia;
	private int fEMailCotRemetente;
	private int fEMailCotCopia;
	private int TOPTabaco; // TOP Compra Tabaco
	private int fNatDevolucao; // Natureza de Devolucao
	private boolean fAtrasoPorMatriz; // Calcula Atraso por Matriz
	private boolean fUtilizaControle; // Utiliza Controle
	private boolean fUtilizaLocal; // Utiliza Local
	private boolean fSTEmbut; // ST Calcula Embutido
	private boolean fSegICMS; // Segura ICMS
	private boolean fDescPro; // Pro-Rateia Desconto
	private boolean fCustoIndepDt; // Custo Independente Data Vigor
	private boolean fTransfVenc; // Transferencia Altera Vencimentos
	private boolean fbooDescontoNaTroca; // Desconto na Troca
	private boolean fAgrupaProd; // Agrupa Produto Caixa
	private boolean fTemServicoVenda; // Tem Servico nas Vendas
	private boolean fTemServicoCompra; // Tem Servico nas Compra
	private boolean fImpMarcaCF; // Imprime Marca no Cupom Fiscal
	private boolean fImpComplCF; // Imprime Complemento no Cupom Fiscal
	private boolean fDtFatRetro; // Altera Dt Fat. Retroativo
	private boolean fUsaEstoqReent; // Usa Estoque Reentrega
	private boolean fHabFlv; // Habilita a Venda de Area Frete
	private boolean fTemTopsPedFatFLV; // Area Frete: existem TOPs informadas no parametro TOPSPEDFATFLV.
	private int intJanPesqIte; // Parametro JANPESQITE
	private int intTOPImpressoraFiscal; // Parametro TOPIMPFISCAL
	private int intDtCalcVenc; // Parametro DTCALCVENC
	private Timestamp fDataLimite; // Data limite aplicada as consultas SQL
												// de saldo inicial
	private BigDecimal fVlrCalcIRRF; // Valor minimo para calculo de IRRF
	private BigDecimal fVlrCalcINSS; // Valor minimo para calculo de INSS
	private boolean fLimCredPorMatriz; // Limite de credito por matriz
	private boolean fVlrLiqCupom; // Valor liquido no cupom
	private boolean fUsaTabSTParc; // Usa Tabela de Substituicao Parc
	private boolean fDescIndenizacao; // Desconto Indenizacao
	private int fCodObsGarantido; // Codigo de Observacao para Garantido
	private boolean fRecCFOGarantido; // Recalculada CFOP Garantido
	private int fCodImpGarantido; // Imprime Garantido Como
	private int fDiasToleranciaAtrasoCredito; // Dias Tolerancia Atraso Credito
	private boolean fExigeConfVda; // Exige Entrada para Confirmar Venda
	private boolean fExigeConfCpa; // Exige Entrada para Confirmar Compra
	private boolean fExigeConfTra; // Exige Entrada para Confirmar Transf
	private boolean fUsaCanalVenda; // Controle de Canal de Venda
	private boolean fImpBolImpDanfe; // Imprime Boleto Impresso no DANFE
	private String fOutroNomeDAE; // Outro nome para DAE
	private boolean fUsaDescGrdCar; // Usa Desconto por Grupo/Carteira
	private boolean fTemTopsPdsEmpFat; // Tops para Pds Emp. Fat.
	private boolean fbooPrecoUnidAlt; // Preço por Unidade Alternativa
	private boolean fRepeteControleAnt; // Repete Controle da Nota Anterior
	private boolean fRepeteLocalAnt; // Repete Local da Nota Anterior
	private boolean fProdRep; // Transfere produto p/ tab preco repres
	private boolean fbooArredondaPercDesc; // Arredonda percentual de desconto
	private boolean fbooTaxaIncCusto; // Incide margem no preco de custo
	private boolean fPodePrecoZero; // Nao exige preco informado
	private boolean fDecDesc2; // Decrementa descontos por quantidade
	private boolean fBloqVlrMenorTab; // Bloqueia Venda de produto abaixo tabela
	private boolean fPercDescSemImpostos; // Se utiliza bases de calculo dos impostos
														// para calculo do percentual de desconto.
	private int fValDescMax; // Confere desconto maximo do contrato
	private int fIntImpItensNFE; // Problema de importacao de NFE
	private int fEmpPDesmCus; // Empresa do desmembramento de custo
	private int fCfopAquServDen;
	private int fCfopAquServFor;
	private int fCfopPreServDen;
	private int fCfopPreServFor;
	private int fCriticaIE; // 0 - critica vazia, 1 - critica informada
	private int fCriticaIEF2; // 0 - critica vazia, 1 informada
	private boolean fUsaLibLim; // Usa Liberacao e Consulta Limite de Credito
	private boolean incluirMp;

	JdbcWrapper jdbc;
	EntityFacade entityFacade;

	public EstBibService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
		super();
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
		// Parameters load eagerly, so building the service runs the TGFPRO counts and parameter
		// reads. Any failure there propagates out of the constructor.
		atualizaParams();
	}

	// Atualiza descricoes dos campos
	@SuppressWarnings("deprecation")
	private void atualizaDescricoes() throws Exception {
		// Descricao Local
		this.fDescrLocal = this.getDmTSI().GetTSIParString("DESCRLOCAL");
		// Each description falls back to a fixed label when the parameter is null or empty, so the
		// getters never return an empty label.
		if (StringUtils.isEmpty(this.fDescrLocal))
			this.fDescrLocal = "Local";

		// Descricao Marca
		this.fMarca = this.getDmTSI().GetTSIParString("DESCRMARCA");
		if (StringUtils.isEmpty(this.fMarca))
			this.fMarca = "Marca";

		// Descricao Referencia
		this.fReferencia = this.getDmTSI().GetTSIParString("DESCRREF");
		if (StringUtils.isEmpty(this.fReferencia))
			this.fReferencia = "Referência";

		// Descricao Complemento
		this.fComplemento = this.getDmTSI().GetTSIParString("DESCRCOMPL");
		if (StringUtils.isEmpty(this.fComplemento))
			this.fComplemento = "Complemento";

		// Descricao Site
		this.fDescrSite = this.getDmTSI().GetTSIParString("DESCRSITE");
		if (StringUtils.isEmpty(this.fDescrSite))
			this.fDescrSite = "Site";

		// Descricao Componentes
		this.fNomeComponentes = this.getDmTSI().GetTSIParString("NOMECOMPPROD");
		if (StringUtils.isEmpty(this.fNomeComponentes))
			this.fNomeComponentes = "Componentes";
		
		// Descricao Cavalete
		this.fDescrCav = this.getDmTSI().GetTSIParString("DESCRCAV");
		if (StringUtils.isEmpty(this.fDescrCav)) this.fDescrCav = "Cavalete";
		}

	// Atualiza controles de uso dos campos
	private void atualizaUsa() throws Exception {
		// Only an explicit "S" enables each cost or price option. Empty or missing values leave it
		// off.
		this.fCustoPorEmpresa = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("CUSTOPOREMP"));
		this.fUsaLocalCusto = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("CUSTOPORLOC"));
		this.fUsaControleCusto = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("CUSTOPORCONT"));
		this.fUsaLocalPreco = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("PRECOPORLOC"));
		this.fUsaControlePreco = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("PRECOPORCONT"));
		this.fUsaImobilizado = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("USAIMOBILIZADO"));
	}

	/**
	 * Looks up the parameter by key with 0 as the second key part. A missing row is reported and
	 * returned as null rather than thrown, so callers must check for null.
	 */
	private ParametroSistemaVO getTSIPARVO(String chave) throws Exception {
		try {
			return (ParametroSistemaVO) this.entityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
					new Object[] { chave, BigDecimal.ZERO }, ParametroSistemaVO.class);
		} catch (ObjectNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * A clausula "where" deve fazer selecao somente com TGFPRO, ou seja, nao
	 * devem ser utilizadas tabelas relacionadas.
	 */
	private boolean isResultTGFPRO(String where) throws Exception {
		NativeSql queTgfpro = null;
		ResultSet rset = null;
		try {
			queTgfpro = new NativeSql(jdbc);
			// The text is appended to the SQL as given, with no binding. It must be a complete
			// condition on TGFPRO columns, since no other table is in the FROM.
			queTgfpro.appendSql("SELECT COUNT(1) FROM TGFPRO WHERE ").appendSql(where);
			rset = queTgfpro.executeQuery();
			// COUNT always returns one row; the false branch only covers an empty result set. A
			// count of 0 also gives false.
			if (rset.next())
				return rset.getInt(1) > 0;
			return false;
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queTgfpro);
		}
	}

	// Atualiza parametros do sistema
	public void atualizaParams(boolean booForcarRecarga) throws Exception {
		if (this.booCarregado && !booForcarRecarga)
			return;
		// The flag is set before anything is read. If a later step throws, the fields keep
		// whatever was loaded so far, and only a call with booForcarRecarga = true will read them
		// again.
		this.booCarregado = true; // marca como carregado
		// ========== Inicio TSIPAR ==========
		ParametroSistemaVO vo = getTSIPARVO("CUSTODEC");
		// getTSIPARVO gives null when CUSTODEC does not exist, and INTEIRO may be null. Both cases
		// fall back to 2 decimals.
		if (vo != null && vo.getINTEIRO() != null) {
			this.fCustoDec = vo.getINTEIRO().intValue();
		} else {
			this.fCustoDec = 2; // Padrao
		}
		// Tem IPI nas compras
		this.fTemIPICompra = isResultTGFPRO("TEMIPICOMPRA = 'S'");
		// Tem IPI nas vendas
		this.fTemIPIVenda = isResultTGFPRO("TEMIPIVENDA = 'S'");
		// Tem Substituicao nas compras
		this.fTemSubstCompra = isResultTGFPRO("TIPSUBST IN ('P','A','C')");
		// Tem Substituicao nas Vendas
		this.fTemSubstVenda = isResultTGFPRO("TIPSUBST IN ('P','A')");

		// Descriptions and usage flags are loaded after CUSTODEC and the TGFPRO checks. An
		// exception in either leaves the remaining fields at their Java defaults.
		atualizaDescricoes();
		atualizaUsa();
		{ // Mascaras de quantidade e valor
			// ---- Mascara para Quantidades
			this.mQtd = this.getDmTSI().GetTSIParString("_MQTD");
			// An empty mask falls back to the two-decimal value mask, for quantities as well.
			if (StringUtils.isEmpty(this.mQtd))
				this.mQtd = DEFAULT_MASCARA;
			// ---- Mascara para Valores
			this.mVen = this.getDmTSI().GetTSIParString("_MVEN");
			if (StringUtils.isEmpty(this.mVen))
				this.mVen = DEFAULT_MASCARA;
		}

		this.fTamLinhaObs = this.getDmTSI().GetTSIParInteiro("TAMLINHAOBS");
		// 0 is also what an unset parameter gives, so both fall back to 78 columns.
		if (this.fTamLinhaObs == 0)
			this.fTamLinhaObs = 78;
		// A blank observation line as wide as fTamLinhaObs, e.g. 78 spaces with the default. It
		// must be built after the width is settled.
		this.fObsVaz = StringUtils.replicate(" ", this.fTamLinhaObs);

		this.fDiasNota = this.getDmTSI().GetTSIParInteiro("NRODIASNOTA");
		this.fTipAtualTab = this.getDmTSI().GetTSIParInteiro("TIPATUALTAB");
		this.fDiasCar = this.getDmTSI().GetTSIParInteiro("DIASCAR");
		this.fValLimiteCred = this.getDmTSI().GetTSIParInteiro("VALLIMCRED");
		this.fDtPAtuCust = this.getDmTSI().GetTSIParInteiro("DTPATUCUST");
		this.fDtPDtVigor = this.getDmTSI().GetTSIParInteiro("DTPDTVIGOR");
		this.fProcMoeda = this.getDmTSI().GetTSIParInteiro("PROCMOE");
		this.fProcMoedaInexistente = this.getDmTSI().GetTSIParInteiro("PROCMOEINEX");

		this.fEMailPedRemetente = this.getDmTSI().GetTSIParInteiro("EMAILPED");
		this.fEMailPedCopia = this.getDmTSI().GetTSIParInteiro("EMAILPEDCOP");
		this.fEMailCotRemetente = this.getDmTSI().GetTSIParInteiro("EMAILCOT");
		this.fEMailCotCopia = this.getDmTSI().GetTSIParInteiro("EMAILCOTCOP");

		this.TOPTabaco = this.getDmTSI().GetTSIParInteiro("TOPTABACO");
		this.fNatDevolucao = this.getDmTSI().GetTSIParInteiro("NATPADDEV");

		this.fAtrasoPorMatriz = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("ATRASMATRIZ"));

		this.fUtilizaControle = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("UTILIZACONTROLE"));
		this.fUtilizaLocal = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("UTILIZALOCAL"));

		this.fSTEmbut = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("STEMBUT"));
		// Negated against "N", so any value other than "N" (including empty) turns the flag on.
		// The SIM.equals lines are the opposite: only "S" turns them on. The same default-on rule
		// holds for DESCPRO, TRANSFVENC, DESCTROCA, REPETECONTANT, REPETELOCALANT and
		// ACEITARUNITZERO.
		this.fSegICMS = !DEFAULT_NAO.equals(this.getDmTSI().GetTSIParLogico("SEGINCICMS"));
		this.fDescPro = !DEFAULT_NAO.equals(this.getDmTSI().GetTSIParLogico("DESCPRO"));

		this.fCustoIndepDt = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("ATUALCUSINDEP"));
		this.fTransfVenc = !DEFAULT_NAO.equals(this.getDmTSI().GetTSIParLogico("TRANSFVENC"));
		this.fbooDescontoNaTroca = !DEFAULT_NAO.equals(this.getDmTSI().GetTSIParLogico("DESCTROCA"));
		this.fCustoPorEmpresa = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("CUSTOPOREMP"));
		this.fAgrupaProd = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("AGRUPAPROD"));
		this.fTemServicoVenda = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("TEMSERVVENDA"));
		this.fTemServicoCompra = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("TEMSERVCOMPRA"));
		this.fImpMarcaCF = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("IMPMARCACF"));
		this.fImpComplCF = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("IMPCOMPLCF"));
		this.fDtFatRetro = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("FATRETRO"));
		this.incluirMp = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("INCLUIRMPGERLIV"));
		this.fUsaEstoqReent = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("USAESTOQREENT"));
		this.fHabFlv = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("HABFLV"));
		// TOPSPEDFATFLV is read only when HABFLV is "S". With it off, the flag stays false even if
		// TOPs are filled in.
		if (this.fHabFlv) {
			this.fTemTopsPedFatFLV = StringUtils.isNotEmpty(this.getDmTSI().GetTSIParString("TOPSPEDFATFLV"));
		} else {
			this.fTemTopsPedFatFLV = false;
		}
		this.intJanPesqIte = this.getDmTSI().GetTSIParInteiro("JANPESQITE");
		this.intTOPImpressoraFiscal = this.getDmTSI().GetTSIParInteiro("TOPIMPFISCAL");
		this.intDtCalcVenc = this.getDmTSI().GetTSIParInteiro("DTCALCVENC");
		// The reference date is the date returned by stpData(), not the local clock.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.getDmTSI().stpData());
		// NRODIASNOTA moves the limit back only while the result stays in the current month or
		// reaches the last day of the previous one. Otherwise the default start date is used. On
		// the 10th, 5 days gives the 5th and 10 days gives the last day of the previous month. 11
		// days makes 10 - 11 < 0, so the default start date applies.
		if ((calendar.get(Calendar.DAY_OF_MONTH) - this.fDiasNota) < 0) {
			this.fDataLimite = XBase.defaultStartDateTimeDelphi();
		} else {
			calendar.add(Calendar.DAY_OF_MONTH, (this.fDiasNota * -1));
			this.fDataLimite = new Timestamp(calendar.getTimeInMillis());
		}
		// Built from the string form of the returned number, so the BigDecimal holds the digits as
		// printed rather than a binary expansion.
		this.fVlrCalcIRRF = new BigDecimal(String.valueOf(this.getDmTSI().getTSIParNumero("VLRCALIRRF")));
		this.fVlrCalcINSS = new BigDecimal(String.valueOf(this.getDmTSI().getTSIParNumero("VLRCALCINSS")));
		this.fLimCredPorMatriz = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("LIMCREDMATRIZ"));
		this.fVlrLiqCupom = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("VLRLIQCUPOM"));
		this.fUsaLibLim = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("USALIBLIM"));
		this.fUsaTabSTParc = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("USATABSTPARC"));
		this.fDescIndenizacao = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("DESCINDENIZ"));
		this.fCodObsGarantido = this.getDmTSI().GetTSIParInteiro("CODOBSGARANTIDO");

		// A zero observation code disables the CFOP recalculation without reading RECALCCFOGAR.
		if (this.fCodObsGarantido == 0) {
			this.fRecCFOGarantido = false;
		} else {
			this.fRecCFOGarantido = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("RECALCCFOGAR"));
		}

		this.fCodImpGarantido = this.getDmTSI().GetTSIParInteiro("CODIMPGARANTIDO");
		this.fDiasToleranciaAtrasoCredito = this.getDmTSI().GetTSIParInteiro("DIASTOLCREATR");
		this.fExigeConfVda = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("EXIGECONFENT"));
		this.fExigeConfCpa = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("EXIGECONFCPA"));
		this.fExigeConfTra = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("EXIGECONFTRANSF"));
		this.fUsaCanalVenda = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("USACANALVENDA"));
		this.fImpBolImpDanfe = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("IMPBOLIMPDANFE"));
		this.fOutroNomeDAE = this.getDmTSI().GetTSIParString("OUTRNOMEDAE");
		this.fUsaDescGrdCar = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("USADESCGRDCAR"));
		this.fTemTopsPdsEmpFat = StringUtils.isNotEmpty(this.getDmTSI().GetTSIParString("TOPSPDSEMPFAT"));
		this.fbooPrecoUnidAlt = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("MULTVLRPRC"));
		this.fRepeteControleAnt = !DEFAULT_NAO.equals(this.getDmTSI().GetTSIParLogico("REPETECONTANT"));
		this.fRepeteLocalAnt = !DEFAULT_NAO.equals(this.getDmTSI().GetTSIParLogico("REPETELOCALANT"));
		this.fProdRep = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("ACEITARPRODREP"));
		this.fbooArredondaPercDesc = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("ARREDDESCITE"));
		this.fbooTaxaIncCusto = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("TAXINCCUST"));
		this.fPodePrecoZero = !DEFAULT_NAO.equals(this.getDmTSI().GetTSIParLogico("ACEITARUNITZERO"));
		this.fDecDesc2 = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("DECDESC2"));
		this.fBloqVlrMenorTab = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("BLOQVLRMENORTAB"));
		this.fPercDescSemImpostos = DEFAULT_SIM.equals(this.getDmTSI().GetTSIParLogico("PERCSEMIMP"));
		this.fValDescMax = this.getDmTSI().GetTSIParInteiro("VALDESCMAX");
		this.fIntImpItensNFE = this.getDmTSI().GetTSIParInteiro("IMPITENSNFE");
		// Only 0, 1 and 2 are accepted. Any other stored value, negative or larger, is treated as
		// 0.
		if (this.fIntImpItensNFE < 0 || this.fIntImpItensNFE > 2)
			this.fIntImpItensNFE = 0;
		this.fEmpPDesmCus = this.getDmTSI().GetTSIParInteiro("EMPPDESMCUS");
		this.fCfopAquServDen = this.getDmTSI().GetTSIParInteiro("CFOPAQUSERVDEN");
		this.fCfopAquServFor = this.getDmTSI().GetTSIParInteiro("CFOPAQUSERVFOR");
		this.fCfopPreServDen = this.getDmTSI().GetTSIParInteiro("CFOPPRESERVDEN");
		this.fCfopPreServFor = this.getDmTSI().GetTSIParInteiro("CFOPPRESERVFOR");
		this.fCriticaIE = this.getDmTSI().GetTSIParInteiro("CRITICAIE");
		this.fCriticaIEF2 = this.getDmTSI().GetTSIParInteiro("CRITICAIEF2");
	}

	/**
	 * Reloads only on the first call. Later calls return without reading anything; use
	 * atualizaParams(true) to refresh.
	 */
	public void atualizaParams() throws Exception {
		atualizaParams(false);
	}

	public int getFCustoDec() {
		return fCustoDec;
	}

	public boolean getFTemIPICompra() {
		return fTemIPICompra;
	}

	public boolean getFTemIPIVenda() {
		return fTemIPIVenda;
	}

	public boolean getFTemSubstCompra() {
		return fTemSubstCompra;
	}

	public boolean getFTemSubstVenda() {
		return fTemSubstVenda;
	}

	public String getFDescrLocal() {
		return fDescrLocal;
	}

	public String getFMarca() {
		return fMarca;
	}

	public String getFReferencia() {
		return fReferencia;
	}

	public String getFComplemento() {
		return fComplemento;
	}

	public String getFDescrSite() {
		return fDescrSite;
	}

	public String getFNomeComponentes() {
		return fNomeComponentes;
	}

	public String getFDescrCav() {
		return fDescrCav;
	}

	public boolean getFCustoPorEmpresa() {
		return fCustoPorEmpresa;
	}

	public boolean getFUsaLocalCusto() {
		return fUsaLocalCusto;
	}

	public boolean getFUsaControleCusto() {
		return fUsaControleCusto;
	}

	public boolean getFUsaLocalPreco() {
		return fUsaLocalPreco;
	}

	public boolean getFUsaControlePreco() {
		return fUsaControlePreco;
	}

	public boolean getFUsaImobilizado() {
		return fUsaImobilizado;
	}

	public String getMQtd() {
		return mQtd;
	}

	public String getMVen() {
		return mVen;
	}

	public int getFTamLinhaObs() {
		return fTamLinhaObs;
	}

	public String getFObsVaz() {
		return fObsVaz;
	}

	public int getFDiasNota() {
		return fDiasNota;
	}

	public int getFTipAtualTab() {
		return fTipAtualTab;
	}

	public int getFDiasCar() {
		return fDiasCar;
	}

	public int getFValLimiteCred() {
		return fValLimiteCred;
	}

	public int getFDtPAtuCust() {
		return fDtPAtuCust;
	}

	public int getFDtPDtVigor() {
		return fDtPDtVigor;
	}

	public int getFProcMoeda() {
		return fProcMoeda;
	}

	public int getFProcMoedaInexistente() {
		return fProcMoedaInexistente;
	}

	public int getFEMailPedRemetente() {
		return fEMailPedRemetente;
	}

	public int getFEMailPedCopia() {
		return fEMailPedCopia;
	}

	public int getFEMailCotRemetente() {
		return fEMailCotRemetente;
	}

	public int getFEMailCotCopia() {
		return fEMailCotCopia;
	}

	public int getTOPTabaco() {
		return TOPTabaco;
	}

	public int getFNatDevolucao() {
		return fNatDevolucao;
	}

	public boolean getFAtrasoPorMatriz() {
		return fAtrasoPorMatriz;
	}

	public boolean getFUtilizaControle() {
		return fUtilizaControle;
	}

	public boolean getFUtilizaLocal() {
		return fUtilizaLocal;
	}

	public boolean getFSTEmbut() {
		return fSTEmbut;
	}

	public boolean getFSegICMS() {
		return fSegICMS;
	}

	public boolean getFDescPro() {
		return fDescPro;
	}

	public boolean getFCustoIndepDt() {
		return fCustoIndepDt;
	}

	public boolean getFTransfVenc() {
		return fTransfVenc;
	}

	public boolean getFbooDescontoNaTroca() {
		return fbooDescontoNaTroca;
	}

	public boolean getFAgrupaProd() {
		return fAgrupaProd;
	}

	public boolean getFTemServicoVenda() {
		return fTemServicoVenda;
	}

	public boolean getFTemServicoCompra() {
		return fTemServicoCompra;
	}

	public boolean getFImpMarcaCF() {
		return fImpMarcaCF;
	}

	public boolean getFImpComplCF() {
		return fImpComplCF;
	}

	public boolean getFDtFatRetro() {
		return fDtFatRetro;
	}

	public boolean getFUsaEstoqReent() {
		return fUsaEstoqReent;
	}

	public boolean getfHabFlv() {
		return fHabFlv;
	}

	public boolean getFTemTopsPedFatFLV() {
		return fTemTopsPedFatFLV;
	}

	public int getIntJanPesqIte() {
		return intJanPesqIte;
	}

	public int getIntTOPImpressoraFiscal() {
		return intTOPImpressoraFiscal;
	}

	public int getIntDtCalcVenc() {
		return intDtCalcVenc;
	}

	public Timestamp getFDataLimite() {
		return fDataLimite;
	}

	public BigDecimal getFVlrCalcIRRF() {
		return fVlrCalcIRRF;
	}

	public BigDecimal getFVlrCalcINSS() {
		return fVlrCalcINSS;
	}

	public boolean getFLimCredPorMatriz() {
		return fLimCredPorMatriz;
	}

	public boolean getFVlrLiqCupom() {
		return fVlrLiqCupom;
	}

	public boolean getFUsaTabSTParc() {
		return fUsaTabSTParc;
	}

	public boolean getFDescIndenizacao() {
		return fDescIndenizacao;
	}

	public int getFCodObsGarantido() {
		return fCodObsGarantido;
	}

	public boolean getFRecCFOGarantido() {
		return fRecCFOGarantido;
	}

	public int getFCodImpGarantido() {
		return fCodImpGarantido;
	}

	public int getFDiasToleranciaAtrasoCredito() {
		return fDiasToleranciaAtrasoCredito;
	}

	public boolean getFExigeConfVda() {
		return fExigeConfVda;
	}

	public boolean getFExigeConfCpa() {
		return fExigeConfCpa;

	}

	public boolean getFExigeConfTra() {
		return fExigeConfTra;
	}

	public boolean getFUsaCanalVenda() {
		return fUsaCanalVenda;
	}

	public boolean getFImpBolImpDanfe() {
		return fImpBolImpDanfe;
	}

	public String getFOutroNomeDAE() {
		return fOutroNomeDAE;
	}

	public boolean getFUsaDescGrdCar() {
		return fUsaDescGrdCar;
	}

	public boolean getFTemTopsPdsEmpFat() {
		return fTemTopsPdsEmpFat;
	}

	public boolean getFbooPrecoUnidAlt() {
		return fbooPrecoUnidAlt;
	}

	public boolean getFRepeteControleAnt() {
		return fRepeteControleAnt;
	}

	public boolean getFRepeteLocalAnt() {
		return fRepeteLocalAnt;
	}

	public boolean getFProdRep() {
		return fProdRep;
	}

	public boolean getFbooArredondaPercDesc() {
		return fbooArredondaPercDesc;
	}

	public boolean getFbooTaxaIncCusto() {
		return fbooTaxaIncCusto;
	}

	public boolean getFPodePrecoZero() {
		return fPodePrecoZero;
	}

	public boolean getFDecDesc2() {
		return fDecDesc2;
	}

	public boolean getFBloqVlrMenorTab() {
		return fBloqVlrMenorTab;
	}

	public boolean getFPercDescSemImpostos() {
		return fPercDescSemImpostos;
	}

	public int getFValDescMax() {
		return fValDescMax;
	}

	public int getFIntImpItensNFE() {
		return fIntImpItensNFE;
	}

	public int getFEmpPDesmCus() {
		return fEmpPDesmCus;
	}

	public int getFCfopAquServDen() {
		return fCfopAquServDen;
	}

	public int getFCfopAquServFor() {
		return fCfopAquServFor;
	}

	public int getFCfopPreServDen() {
		return fCfopPreServDen;
	}

	public int getFCfopPreServFor() {
		return fCfopPreServFor;
	}

	public int getFCriticaIE() {
		return fCriticaIE;
	}

	public int getFCriticaIEF2() {
		return fCriticaIEF2;
	}

	public boolean getFUsaLibLim() {
		return fUsaLibLim;
	}

	/**
	 * Created on first use and then reused for every parameter read of this instance.
	 */
	private BasDTSIService getDmTSI() throws Exception {
		if (this.dmTSI == null)
			this.dmTSI = new BasDTSIService(this.jdbc, this.entityFacade);
		return this.dmTSI;
	}

	public boolean getIncluirMp() {
		return this.incluirMp;
	}

	/**
	 * datIni must not be null; its getTime() is called directly.
	 */
	public Timestamp DataFimMes(Timestamp datIni) {
		// retorna a data final de um mes
		return new Timestamp(TimeUtils.getMonthEnd(datIni.getTime()));

	}

	public int DiasPorMes(int year, int month) {

		// dias por mes (ano nao bisexto)
		int DiasPorMes[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		// month indexes a zero-based array directly, so it must be 0 to 11; any other value throws
		// ArrayIndexOutOfBoundsException.
		int result = DiasPorMes[month];

		// compensa ano bisexto
		if (month == 1 && EAnoBisexto(year))
			result++;

		return result;
	}

	// verifica se o ano e bisexto ou nao
	public boolean EAnoBisexto(int year) {
		// Divisible by 4 but not by 100, unless also divisible by 400. 2024 and 2000 are leap
		// years; 1900 is not.
		return (year % 4 == 0) && (year % 100 != 0 || year % 400 == 0);
	}

	// retorna timestamp com inicio do mes de uma data
	public Timestamp dataInicioMes(Timestamp data) {
		// data must not be null; its getTime() is called directly.
		return new Timestamp(TimeUtils.getMonthStart(data.getTime()));
	}
}
