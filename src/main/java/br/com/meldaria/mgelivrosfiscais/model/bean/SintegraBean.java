/*
 * Holds the options for one generation run tagged SINTEGRA, on top of the process data it inherits
 * from DefaultProcessInfo (getUserId, getCodEmpresa, getUf, getDtInicial, getDtFinal,
 * getNomeArquivo and the formato field). A caller fills it through setters, most of them boolean
 * switches that start false, and generation code reads them back through the matching getters. No
 * setter here validates or copies its argument, so whatever reference is passed in, null included,
 * is what the getters and getParams later see. getParams turns a subset of the inherited data plus
 * datInventario, responsavel and visto into a small XML string.
 */
package br.com.meldaria.mgelivrosfiscais.model.bean;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class SintegraBean extends DefaultProcessInfo {

	/**
	 * Backing field for setReg60Diario and isReg60Diario; many fields in this class are reached
	 * only through accessors whose names differ from the field name (reg60I through setReg60Item,
	 * tirarISS through setTiraServicoValorContabil, impFiscal through setGerar_Cupom_Fiscal), so
	 * trace a flag by its accessor, not by its field.
	 */
	private boolean reg60D = false;
	private boolean reg60I = false;
	private boolean reg60R = false;
	private boolean reg74 = false;
	/**
	 * Starts as a Timestamp at epoch zero rather than null, so getData_Inventario never returns
	 * null unless null is set, and getParams prints the epoch instant until a real date is stored.
	 */
	private java.sql.Timestamp datInventario = new java.sql.Timestamp(0);
	private boolean tirarISS = false;
	/**
	 * entrada and saida are independent switches read through isGerarNotasEntrada and
	 * isGerarNotasSaida; nothing here keeps them from both being false or both true.
	 */
	private boolean entrada = false;
	private boolean saida = false;
	private boolean restituicaoIcmsSt88 = false;
	/**
	 * finalidade, IdentNatureza and top are BigDecimal codes that start at zero and are stored
	 * exactly as given, with no range check.
	 */
	private java.math.BigDecimal finalidade = java.math.BigDecimal.ZERO;
	private java.math.BigDecimal IdentNatureza = java.math.BigDecimal.ZERO;
	private String responsavel = "";
	private boolean impFiscal = false;
	/**
	 * Starts at -1 while the other BigDecimal codes here start at zero, so getSituacao_SP5 returns
	 * -1 until setSituacao_SP5 runs.
	 */
	private java.math.BigDecimal situacaoSP5 = new java.math.BigDecimal(-1);
	/**
	 * Same epoch-zero default as datInventario; it is read by getData_Visto_Ressarcimento and
	 * written into getParams as datVisto.
	 */
	private java.sql.Timestamp visto = new java.sql.Timestamp(0);
	/**
	 * Starts as an empty string and is exposed through setGrupos_ICMS_Beneficio and
	 * getGrupos_ICMS_Beneficio; the text is stored without parsing.
	 */
	private String fil88sp3 = "";
	private java.math.BigDecimal top = java.math.BigDecimal.ZERO;
	private boolean pb88 = false;
	private boolean zero74 = false;
	private boolean usePernambuco88 = false;
	private boolean useIPIIndustria51 = false;
	private boolean useReg55GNRE = false;
	private boolean useReg61ResumoMensal = false;
	private boolean useReg71CargaTransportadora = false;
	/**
	 * indiceCustoInventario and sequenciaInventario are plain ints starting at 0 and stored
	 * without range checks; negative values are accepted.
	 */
	private int indiceCustoInventario = 0;
	private boolean useReg85Exportacao = false;
	private boolean useReg86Importacao = false;
	private boolean useReg88SemEntradas = false;
	private boolean useReg88SemSaidas = false;
	private boolean useReg88SP2 = false;
	private boolean useReg88SP3 = false; 
	private boolean useReg88SP4 = false;
	private boolean useReg88SP5 = false;
	private boolean useReg88STES = false;
	private boolean useReg88STITNF = false;
	private boolean useReg88ECContador = false;
	private boolean useReg88SFSoftware = false;
	private int sequenciaInventario = 0;

	/**
	 * The switches from here down are named after their accessors and start false like the ones
	 * above, so a new bean has every such option off.
	 */
	private boolean gerarReg60MadiHierarquia = false;
	private boolean gerarReg60Hierarquia = false;
	
	private boolean registro54CodTribAliqIcms = false;
	
	private boolean codigoProdutoComZerosEsquerda = false;
	
	private boolean colocarNo88STITNFSoProdutosDoInvent = false;
	
	private boolean usarInscEstDoEstadoDest = false;
	
	private boolean emEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp = false;
	
	private boolean usarIMPREFCUPOM = false;

	private boolean sTITNFLivroAgrupado = false;
	
	private boolean gerar88STESApenasComSTMaiorZero = false;

	private boolean atendeDecreto46614 = false;

	/**
	 * Stays null until setEmpresasParaGeracao runs; the getter returns the same collection
	 * reference that was set, so the caller and this bean share it.
	 */
	private Collection<BigDecimal> empresasParaGeracao;

	/**
	 * Stays null until set; getParams does not write it.
	 */
	private String idProc;

	public void setReg60Diario(boolean reg60D) {
		this.reg60D = reg60D;		
	}

	public boolean isReg60Diario() {
		return this.reg60D;		
	}

	public void setReg60Item(boolean reg60I) {
		this.reg60I = reg60I;		
	}

	public boolean isReg60Item() {
		return this.reg60I;		
	}

	public void setReg60ResumoMensal(boolean reg60R) {
		this.reg60R = reg60R;		
	}

	public boolean isReg60ResumoMensal() {
		return this.reg60R;		
	}

	public void setTiraServicoValorContabil(boolean tirarISS) {
		this.tirarISS = tirarISS;		
	}

	public boolean isTiraServicoValorContabil() {
		return this.tirarISS;		
	}

	public void setGerarNotasEntrada(boolean entrada) {
		this.entrada = entrada;		
	}

	public boolean isGerarNotasEntrada() {
		return this.entrada;		
	}

	public void setGerarNotasSaida(boolean saida) {
		this.saida = saida;		
	}

	public boolean isGerarNotasSaida() {
		return this.saida;		
	}

	public void setReg74_Inventario(boolean reg74) {
		this.reg74 = reg74;		
	}

	public boolean isReg74_Inventario() {
		return this.reg74;		
	}

	/**
	 * Replaces the epoch default with the given reference; passing null makes getParams print the
	 * text null, since StringBuffer.append writes null as that word.
	 */
	public void setData_Inventario(java.sql.Timestamp datInventario) {
		this.datInventario = datInventario;		
	}

	public java.sql.Timestamp getData_Inventario() {
		return this.datInventario;		
	}

	public void setReg88_Restituicao_ICMS_ST(boolean restituicaoIcmsSt88) {
		this.restituicaoIcmsSt88 = restituicaoIcmsSt88;		
	}

	public boolean isReg88_Restituicao_ICMS_ST() {
		return this.restituicaoIcmsSt88;		
	}

	/**
	 * The getter returns the stored BigDecimal itself; as BigDecimal is immutable, sharing it
	 * cannot change the value seen here.
	 */
	public void setFinalidade_arquivo(java.math.BigDecimal finalidade) {
		this.finalidade = finalidade;		
	}

	public java.math.BigDecimal getFinalidade_arquivo() {
		return this.finalidade;		
	}

	public void setIdenticacao_Natureza_operacoes(java.math.BigDecimal identNatureza) {
		this.IdentNatureza = identNatureza;		
	}

	public java.math.BigDecimal getIdenticacao_Natureza_operacoes() {
		return this.IdentNatureza;		
	}

	public void setResponsavel(String responsavel) {
		this.responsavel = responsavel;		
	}

	public String getResponsavel() {
		return this.responsavel;		
	}

	public void setGerar_Cupom_Fiscal(boolean impFiscal) {
		this.impFiscal = impFiscal;		
	}

	public boolean isGerar_Cupom_Fiscal() {
		return this.impFiscal;		
	}

	public void setSituacao_SP5(java.math.BigDecimal situacaoSP5) {
		this.situacaoSP5 = situacaoSP5;		
	}

	public java.math.BigDecimal getSituacao_SP5() {
		return this.situacaoSP5;		
	}

	public void setData_Visto_Ressarcimento(java.sql.Timestamp visto) {
		this.visto = visto;		
	}

	public java.sql.Timestamp getData_Visto_Ressarcimento() {
		return this.visto;		
	}

	public void setGrupos_ICMS_Beneficio(String fil88sp3) {
		this.fil88sp3 = fil88sp3;		
	}

	public String getGrupos_ICMS_Beneficio() {
		return this.fil88sp3;		
	}

	/**
	 * The parameter TOP differs from the field top only in case, so this.top is the field being
	 * set.
	 */
	public void setCodigo_Tipo_Nota_Recolhimento_ST(java.math.BigDecimal TOP) {
		this.top = TOP;		
	}

	public java.math.BigDecimal getCodigo_Tipo_Nota_Recolhimento_ST() {
		return this.top;		
	}

	public void setReg88_Paraiba(boolean pB88) {
		this.pb88 = pB88;		
	}

	public boolean isReg88_Paraiba() {
		return this.pb88;		
	}

	/**
	 * Setter and getter names do not match (setGerarParaEstoqueZero versus
	 * isGerar_Para_Estoque_Zero), so tools that pair accessors by bean property name see two
	 * separate properties, although both touch zero74.
	 */
	public void setGerarParaEstoqueZero(boolean zero74) {
		this.zero74 = zero74;		
	}

	public boolean isGerar_Para_Estoque_Zero() {
		return this.zero74;		
	}

	public void setReg88_Pernambuco(boolean use_Pernambuco_88) {
		this.usePernambuco88 = use_Pernambuco_88;		
	}

	public boolean isReg88_Pernambuco() {
		return this.usePernambuco88;		
	}

	public void setReg51_IPI_Industria(boolean use_IPI_Industria_51) {
		this.useIPIIndustria51 = use_IPI_Industria_51;		
	}

	public boolean isReg51_IPI_Industria() {
		return this.useIPIIndustria51;		
	}

	public void setReg55_GNRE(boolean use_reg55_GNRE) {
		this.useReg55GNRE = use_reg55_GNRE;		
	}

	public boolean isReg55_GNRE() {
		return this.useReg55GNRE;		
	}

	public void setReg61_Resumo_Mensal(boolean use_Reg61_Resumo_Mensal) {
		this.useReg61ResumoMensal = use_Reg61_Resumo_Mensal;		
	}

	public boolean isReg61_Resumo_Mensal() {
		return this.useReg61ResumoMensal;		
	}

	public void setReg71_Carga_Transportadora(boolean use_Reg71_Carga_Transportadora) {
		this.useReg71CargaTransportadora = use_Reg71_Carga_Transportadora;		
	}

	public boolean isReg71_Carga_Transportadora() {
		return this.useReg71CargaTransportadora;		
	}

	public void setIndice_Custo_Inventario(int indice_Custo_Inventario) {
		this.indiceCustoInventario = indice_Custo_Inventario;		
	}

	public int getIndice_Custo_Inventario() {
		return this.indiceCustoInventario;		
	}

	public void setReg85_Exportacao(boolean use_Reg85_Exportacao) {
		this.useReg85Exportacao = use_Reg85_Exportacao;		
	}

	public boolean isReg85_Exportacao() {
		return this.useReg85Exportacao;		
	}

	public void setReg86_Importacao(boolean use_Reg86_Importacao) {
		this.useReg86Importacao = use_Reg86_Importacao;		
	}

	public boolean isReg86_Importacao() {
		return this.useReg86Importacao;		
	}

	public void setReg88_Sem_Entradas(boolean use_Reg88_Sem_Entradas) {
		this.useReg88SemEntradas = use_Reg88_Sem_Entradas;		
	}

	public boolean isReg88_Sem_Entradas() {
		return this.useReg88SemEntradas;		
	}

	public void setReg88_Sem_Saidas(boolean use_Reg88_Sem_Saidas) {
		this.useReg88SemSaidas = use_Reg88_Sem_Saidas;		
	}

	public boolean isReg88_Sem_Saidas() {
		return this.useReg88SemSaidas;		
	}

	public void setReg88_SP2(boolean use_Reg88_SP2) {
		this.useReg88SP2 = use_Reg88_SP2;		
	}

	public boolean isReg88_SP2() {
		return this.useReg88SP2;		
	}
	
	

	public void setReg88_SP3(boolean use_Reg88_SP3) {
		this.useReg88SP3 = use_Reg88_SP3;		
	}

	public boolean isReg88_SP3() {
		return useReg88SP3;		
	}

	public void setReg88_SP4(boolean use_Reg88_SP4) {
		this.useReg88SP4 = use_Reg88_SP4;		
	}

	public boolean isReg88_SP4() {
		return useReg88SP4;		
	}

	public void setReg88_SP5(boolean use_Reg88_SP5) {
		this.useReg88SP5 = use_Reg88_SP5;		
	}

	public boolean isReg88_SP5() {
		return useReg88SP5;		
	}

	public void setReg88_ST_ES(boolean use_Reg88_ST_ES) {
		this.useReg88STES = use_Reg88_ST_ES;		
	}

	public boolean isReg88_ST_ES() {
		return useReg88STES;		
	}

	public void setReg88_ST_IT_NF(boolean use_Reg88_ST_IT_NF) {
		this.useReg88STITNF = use_Reg88_ST_IT_NF;		
	}

	public boolean isReg88_ST_IT_NF() {
		return useReg88STITNF;		
	}

	public void setReg88_EC_Contador(boolean use_Reg88_EC_Contador) {
		this.useReg88ECContador = use_Reg88_EC_Contador;		
	}

	public boolean isReg88_EC_Contador() {
		return useReg88ECContador;		
	}

	public void setReg88_SF_Software(boolean use_Reg88_SF_Software) {
		this.useReg88SFSoftware = use_Reg88_SF_Software;		
	}

	public boolean isReg88_SF_Software() {
		return useReg88SFSoftware;		
	}

	public void setUsarInscEstDoEstadoDest(boolean usarInscEstDoEstadoDest) {
		this.usarInscEstDoEstadoDest = usarInscEstDoEstadoDest;
	}

	public boolean isUsarInscEstDoEstadoDest() {
		return usarInscEstDoEstadoDest;
	}

	public int getSequenciaInventario() {
		return sequenciaInventario;
	}

	public void setSequenciaInventario(int sequenciaInventario) {
		this.sequenciaInventario = sequenciaInventario;
	}

	public boolean isGerarReg60MadiHierarquia() {
		return gerarReg60MadiHierarquia;
	}

	public void setGerarReg60MadiHierarquia(boolean gerarReg60MadiHierarquia) {
		this.gerarReg60MadiHierarquia = gerarReg60MadiHierarquia;
	}

	public boolean isGerarReg60Hierarquia() {
		return gerarReg60Hierarquia;
	}

	public void setGerarReg60Hierarquia(boolean gerarReg60Hierarquia) {
		this.gerarReg60Hierarquia = gerarReg60Hierarquia;
	}

	public boolean isRegistro54CodTribAliqIcms() {
		return registro54CodTribAliqIcms;
	}

	public void setRegistro54CodTribAliqIcms(boolean registro54CodTribAliqIcms) {
		this.registro54CodTribAliqIcms = registro54CodTribAliqIcms;
	}

	public boolean isCodigoProdutoComZerosEsquerda() {
		return codigoProdutoComZerosEsquerda;
	}

	public void setCodigoProdutoComZerosEsquerda(boolean codigoProdutoComZerosEsquerda) {
		this.codigoProdutoComZerosEsquerda = codigoProdutoComZerosEsquerda;
	}

	public boolean isColocarNo88STITNFSoProdutosDoInvent() {
		return colocarNo88STITNFSoProdutosDoInvent;
	}

	public void setColocarNo88STITNFSoProdutosDoInvent(boolean colocarNo88STITNFSoProdutosDoInvent) {
		this.colocarNo88STITNFSoProdutosDoInvent = colocarNo88STITNFSoProdutosDoInvent;
	}

	public boolean isEmEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp() {
		return emEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp;
	}

	public void setEmEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp(
			boolean emEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp) {
		this.emEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp = emEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp;
	}

	/**
	 * @return the usarIMPREFCUPOM
	 */
	public boolean isUsarIMPREFCUPOM() {
		return usarIMPREFCUPOM;
	}

	/**
	 * @param usarIMPREFCUPOM the usarIMPREFCUPOM to set
	 */
	public void setUsarIMPREFCUPOM(boolean usarIMPREFCUPOM) {
		this.usarIMPREFCUPOM = usarIMPREFCUPOM;
	}

	/**
	 * @return the sTITNFLivroAgrupado
	 */
	public boolean isSTITNFLivroAgrupado() {
		return sTITNFLivroAgrupado;
	}

	/**
	 * @param sTITNFLivroAgrupado the sTITNFLivroAgrupado to set
	 */
	public void setSTITNFLivroAgrupado(boolean sTITNFLivroAgrupado) {
		this.sTITNFLivroAgrupado = sTITNFLivroAgrupado;
	}

	public boolean isGerar88STESApenasComSTMaiorZero() {
		return gerar88STESApenasComSTMaiorZero;
	}

	/**
	 * Assigns without this. and still reaches the field, because the parameter name differs in
	 * case from gerar88STESApenasComSTMaiorZero; giving the parameter exactly the field's name
	 * would turn this line into an assignment of the parameter to itself.
	 */
	public void setGerar88STESApenasComSTMaiorZero(boolean gerar88stesApenasComSTMaiorZero) {
		gerar88STESApenasComSTMaiorZero = gerar88stesApenasComSTMaiorZero;
	}

	public void setAtendeDecreto46614(boolean atendeDecreto46614) {
		this.atendeDecreto46614 = atendeDecreto46614;
	}

	public boolean isAtendeDecreto46614() {
		return atendeDecreto46614;
	}

	public Collection<BigDecimal> getEmpresasParaGeracao() {
		return empresasParaGeracao;
	}

	public void setEmpresasParaGeracao(Collection<BigDecimal> empresasParaGeracao) {
		this.empresasParaGeracao = empresasParaGeracao;
	}

	public String getIdProc() {
		return idProc;
	}

	public void setIdProc(String idProc) {
		this.idProc = idProc;
	}

	/**
	 * Builds the XML by hand as one conf element around one parametros element, where each child
	 * carries a display label and a value attribute; the result is plain text, not a parsed
	 * document.
	 */
	public String getParams() {
		StringBuffer params = new StringBuffer();

		// None of the boolean switches, numeric codes or empresasParaGeracao are written; only
		// identifying and date values appear below.
		params.append("<conf>");
				params.append("<parametros>");
					// The fixed tipoTela value SINTEGRA is what tells these parameters apart from
					// the SSINTEGRA ones built by SuperSintegraBean.
					params.append("<tipoTela label=\"Tipo de Tela:\" value=\"").append("SINTEGRA").append("\" />");
					// userId, codEmp, uf and nomeArquivo are appended through their string form
					// without htmlScape; a null one is written as the text null.
					params.append("<userId label=\"Código do Usuário:\" value=\"").append(this.getUserId()).append("\" />");
					// Only nomeUsu, descEmp and responsavel pass through StringUtils.htmlScape;
					// String.valueOf turns a null name into the text null before escaping.
					params.append("<nomeUsu label=\"Nome do Usuário:\" value=\"").append(StringUtils.htmlScape(String.valueOf(this.getNomeUsu()))).append("\" />");
					params.append("<codEmp label=\"Código da Empresa:\" value=\"").append(this.getCodEmpresa()).append("\" />");
					params.append("<descEmp label=\"Descrição da Empresa:\" value=\"").append(StringUtils.htmlScape(String.valueOf(this.getDescEmpresa()))).append("\" />");
					params.append("<uf label=\"UF:\" value=\"").append(this.getUf()).append("\" />");
					// The period dates use the inherited formato when present and become an empty
					// value when null.
					params.append("<datIni label=\"Data Inicial:\" value=\"").append(this.getDtInicial() != null ? formato.format(this.getDtInicial()) : "").append("\" />");
					params.append("<datFim label=\"Data Fim:\" value=\"").append(this.getDtFinal() != null ? formato.format(this.getDtFinal()) : "").append("\" />");
					// The inventory and visa dates bypass formato and are written with
					// Timestamp.toString, so the epoch default in a UTC-3 default zone prints as
					// 1969-12-31 21:00:00.0.
					params.append("<datInventario label=\"Data Inventario:\" value=\"").append(this.datInventario).append("\" />");
					// responsavel needs this null check because setResponsavel accepts null; null
					// gives an empty value, and any other text is escaped.
					params.append("<responsavel label=\"Responsável:\" value=\"").append(this.responsavel != null ? StringUtils.htmlScape(this.responsavel) : "").append("\" />");
					params.append("<datVisto label=\"Data Visto Ressarcimento:\" value=\"").append(this.visto).append("\" />");
					params.append("<nomeArquivo label=\"Nome do Arquivo:\" value=\"").append(this.getNomeArquivo()).append("\" />");
				params.append("</parametros>");
			params.append("</conf>");

		return params.toString();
	}

}
