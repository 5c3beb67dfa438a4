package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * 
 * Classe usada para armazenar os dados referentes ao Registro D500
 *
 */
public class queMRegD500Bean extends BaseObject {
	
	/**
	 * Every field starts as an empty string, zero or false, so getters return blanks instead of
	 * null until a setter is called. Setters store whatever is passed, null included, without
	 * validation.
	 */
	private String reg = "";		//REG	N	C	003	Texto fixo contendo ”D500”
	/**
	 * indOper and indEmit are single-character codes held as text, so callers compare them with
	 * "0" or "1", not with numbers.
	 */
	private String indOper = "";	//IND_OPER	N	C	001	0- Aquisição 1- Prestação de serviço realizado
	private String indEmit = "";	//IND_EMIT	N	C	001	Indicador do emitente do documento fiscal: 0- Emissão própria 1- Terceiros
	private String codPart = "";	//COD_PART	S	C	-	Código do participante (campo 02 do Registro 0150): - do tomador do serviço, caso a empresa seja a prestadora; - do prestador do serviço, nos demais casos. 
	private String codMod = "";		//COD_MOD	N	C	002	Código do modelo do documento fiscal, conforme a Tabela 4.1.1
	private String codSit = "";		//COD_SIT	N	C	002	Código da situação do documento fiscal, conforme a Tabela 4.1.2
	/**
	 * ser and sub are text, so leading zeros a caller passes in, as in "001", are kept as given.
	 */
	private String ser = "";		//SER	S	C	004	Série do documento fiscal
	private String sub = "";		//SUB	N	C	003	Subsérie do documento fiscal
	/**
	 * NUM_DOC has at most 9 digits, so its largest value, 999999999, fits easily in a long. An
	 * unset bean reports 0.
	 */
	private long   numDoc = 0;		//NUM_DOC	N	N	009	Número do documento fiscal
	/**
	 * Dates are plain 8-digit strings in the layout. Nothing here parses or checks them.
	 */
	private String dtDoc = "";		//DT_DOC	N	N	008	Data da emissão do documento fiscal
	private String dtAP = "";		//DT_A_P	N	N	008	Data da entrada/saída
	/**
	 * Amounts are stored as given, with no rounding or scale change, and default to
	 * BigDecimal.ZERO.
	 */
	private BigDecimal vlDoc = BigDecimal.ZERO;		//VL_DOC	N	N	-	Valor total do documento fiscal
	private BigDecimal vlDesc = BigDecimal.ZERO;	//VL_DESC	N	N	-	Valor total do desconto
	private BigDecimal vlServ = BigDecimal.ZERO;	//VL_SERV	N	N	-	Valor total dos serviços
	private BigDecimal vlServNt = BigDecimal.ZERO;	//VL_SERV_NT	N	N	-	Valor total dos serviços não-tributados pelo ICMS
	private BigDecimal vlTerc = BigDecimal.ZERO;	//VL_TERC	N	N	-	Valor cobrado em nome de terceiros
	private BigDecimal vlDa = BigDecimal.ZERO;		//VL_DA	N	N	-	Valor de despesas acessórias
	private BigDecimal vlBcIcms = BigDecimal.ZERO;	//VL_BC_ICMS	N	N	-	Valor da base de cálculo do ICMS
	private BigDecimal vlIcms = BigDecimal.ZERO;	//VL_ICMS	N	N	-	Valor do ICMS
	/**
	 * COD_INF is optional, so an empty string is its normal absent value.
	 */
	private String codInf = "";		//COD_INF	O	C	006	Código da informação complementar do documento fiscal (campo 02 do Registro 0450)
	private BigDecimal vlPis = BigDecimal.ZERO;		//VL_PIS	N	N	-	Valor do PIS
	private BigDecimal vlCofins = BigDecimal.ZERO;	//VL_COFINS	N	N	-	Valor da COFINS
	/**
	 * CHAVE is numeric here, unlike the text CHAVE of the F100 bean. It defaults to zero.
	 */
	private BigDecimal CHAVE = BigDecimal.ZERO;
	/**
	 * These flags are separate from vlPis and vlCofins. Setting a value does not update its flag,
	 * nor the reverse, so the caller must keep each pair in step.
	 */
	private boolean vlPisEmptyWithZero = false;
	private boolean vlCofinsEmptyWithZero = false;
	
	/**
	 * Define o tipo de registro
	 * 
	 * @param reg
	 */
	public void setReg(String reg) {
		this.reg = reg;
	}
	
	/**
	 * Retorna o tipo de registro
	 * 
	 * @return String
	 */
	public String getReg() {
		return reg;
	}
	
	/**
	 * Define o tipo de operação (Aquisição ou prestação de serviço realizado)
	 * 
	 * @param indOper
	 */
	public void setIndOper(String indOper) {
		this.indOper = indOper;
	}
	
	/**
	 * Retorna o tipo de operação (Aquisição ou prestação de serviço realizado)
	 * 
	 * @return String
	 */
	public String getIndOper() {
		return indOper;
	}
	
	/**
	 * Define o indicador do emitente do documento fiscal
	 * 
	 * @param indEmit
	 */
	public void setIndEmit(String indEmit) {
		this.indEmit = indEmit;
	}
	
	/**
	 * Retorna o indicador do emitente do documento fiscal
	 * 
	 * @return String
	 */
	public String getIndEmit() {
		return indEmit;
	}
	
	/**
	 * Define o código do participante
	 * 
	 * @param codPart
	 */
	public void setCodPart(String codPart) {
		this.codPart = codPart;
	}
	
	/**
	 * Retorna o código do participante
	 * 
	 * @return String
	 */
	public String getCodPart() {
		return codPart;
	}
	
	/**
	 * Define o código do modelo do documento fiscal
	 * 
	 * @param codMod
	 */
	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}
	
	/**
	 * Retorna o código do modelo do documento fiscal
	 * 
	 * @return String
	 */
	public String getCodMod() {
		return codMod;
	}
	
	/**
	 * Define o código da situação do documento fiscal
	 * 
	 * @param codSit
	 */
	public void setCodSit(String codSit) {
		this.codSit = codSit;
	}
	
	/**
	 * Retorna o código da situação do documento fiscal
	 * 
	 * @return String
	 */
	public String getCodSit() {
		return codSit;
	}
	
	/**
	 * Define a série do documento fiscal
	 * 
	 * @param ser
	 */
	public void setSer(String ser) {
		this.ser = ser;
	}
	
	/**
	 * Retorna a série do documento fiscal
	 * 
	 * @return String
	 */
	public String getSer() {
		return ser;
	}
	
	/**
	 * Define a subsérie do documento fiscal
	 * 
	 * @param sub
	 */
	public void setSub(String sub) {
		this.sub = sub;
	}
	
	/**
	 * Retorna a subsérie do documento fiscal
	 * 
	 * @return String
	 */
	public String getSub() {
		return sub;
	}
	
	/**
	 * Define o número do documento fiscal
	 * 
	 * @param numDoc
	 */
	public void setNumDoc(long numDoc) {
		this.numDoc = numDoc;
	}
	
	/**
	 * Retorna o número do documento fiscal
	 * 
	 * @return long
	 */
	public long getNumDoc() {
		return numDoc;
	}
	
	/**
	 * Define a data de emissão do documento fiscal
	 * 
	 * @param dtDoc
	 */
	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}
	
	/**
	 * Retorna a data de emissão do documento fiscal
	 * 
	 * @return String
	 */
	public String getDtDoc() {
		return dtDoc;
	}
	
	/**
	 * Define a data da entrada/saída
	 * 
	 * @param dtAP
	 */
	public void setDtAP(String dtAP) {
		this.dtAP = dtAP;
	}
	
	/**
	 * Retorna a data da entrada/saída
	 * 
	 * @return String
	 */
	public String getDtAP() {
		return dtAP;
	}
	
	/**
	 * Define o valor total do documento fiscal
	 * 
	 * @param vlDoc
	 */
	public void setVlDoc(BigDecimal vlDoc) {
		this.vlDoc = vlDoc;
	}
	
	/**
	 * Retorna o valor total do documento fiscal
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlDoc() {
		return vlDoc;
	}
	
	/**
	 * Define o valor total do desconto
	 * 
	 * @param vlDesc
	 */
	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}
	
	/**
	 * Retorna o valor total do desconto
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlDesc() {
		return vlDesc;
	}
	
	/**
	 * Define o valor total dos serviços
	 * 
	 * @param vlServ
	 */
	public void setVlServ(BigDecimal vlServ) {
		this.vlServ = vlServ;
	}
	
	/**
	 * Retorna o valor total dos serviços
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlServ() {
		return vlServ;
	}
	
	/**
	 * Define o valor total dos serviços não-tributados pelo ICMS
	 * 
	 * @param vlServNt
	 */
	public void setVlServNt(BigDecimal vlServNt) {
		this.vlServNt = vlServNt;
	}
	
	/**
	 * Retorna o valor total dos serviços não-tributados pelo ICMS
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlServNt() {
		return vlServNt;
	}
	
	/**
	 * Define o valor cobrado em nome de terceiros
	 * 
	 * @param vlTerc
	 */
	public void setVlTerc(BigDecimal vlTerc) {
		this.vlTerc = vlTerc;
	}
	
	/**
	 * Retorna o valor cobrado em nome de terceiros
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlTerc() {
		return vlTerc;
	}
	
	/**
	 * Define o valor de despesas acessórias
	 * 
	 * @param vlDa
	 */
	public void setVlDa(BigDecimal vlDa) {
		this.vlDa = vlDa;
	}
	
	/**
	 * Retorna o valor de despesas acessórias
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlDa() {
		return vlDa;
	}
	
	/**
	 * Define o valor da base de cálculo do ICMS
	 * 
	 * @param vlBcIcms
	 */
	public void setVlBcIcms(BigDecimal vlBcIcms) {
		this.vlBcIcms = vlBcIcms;
	}
	
	/**
	 * Retorna o valor da base de cálculo do ICMS
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlBcIcms() {
		return vlBcIcms;
	}
	
	/**
	 * Define o valor do ICMS
	 * 
	 * @param vlIcms
	 */
	public void setVlIcms(BigDecimal vlIcms) {
		this.vlIcms = vlIcms;
	}
	
	/**
	 * Retorna o valor do ICMS
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlIcms() {
		return vlIcms;
	}
	
	/**
	 * Define o código da informação complementar do documento fiscal
	 * 
	 * @param codInf
	 */
	public void setCodInf(String codInf) {
		this.codInf = codInf;
	}
	
	/**
	 * Retorna o código da informação complementar do documento fiscal
	 * 
	 * @return String
	 */
	public String getCodInf() {
		return codInf;
	}
	
	/**
	 * Define o valor do PIS
	 * 
	 * @param vlPis
	 */
	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}
	
	/**
	 * Retorna o valor do PIS
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlPis() {
		return vlPis;
	}
	
	/**
	 * Define o valor da COFINS
	 * 
	 * @param vlCofins
	 */
	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}
	
	/**
	 * Retorna o valor da COFINS
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlCofins() {
		return vlCofins;
	}
	
	/**
	 * Define a CHAVE
	 * 
	 * @param CHAVE
	 */
	public void setChave(BigDecimal CHAVE) {
		this.CHAVE = CHAVE;
	}
	
	/**
	 * Retorna a CHAVE
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getChave() {
		return CHAVE;
	}

	/**
	 * Retorna se o valor na coluna 'Vl. PIS' está zerado/vazio
	 * 
	 * @return boolean
	 */
	public boolean isVlPisEmptyWithZero() {
		return vlPisEmptyWithZero;
	}

	/**
	 * Define se o valor na coluna 'Vl. PIS' está zerado/vazio 
	 * 
	 * @param vlPisEmptyWithZero
	 */
	public void setVlPisEmptyWithZero(boolean vlPisEmptyWithZero) {
		this.vlPisEmptyWithZero = vlPisEmptyWithZero;
	}

	/**
	 * Retorna se o valor na coluna 'Vl. COFINS' está zerado/vazio
	 * 
	 * @return boolean
	 */
	public boolean isVlCofinsEmptyWithZero() {
		return vlCofinsEmptyWithZero;
	}

	/**
	 * Define se o valor na coluna 'Vl. COFINS' está zerado/vazio 
	 * 
	 * @param vlCofinsEmptyWithZero
	 */
	public void setVlCofinsEmptyWithZero(boolean vlCofinsEmptyWithZero) {
		this.vlCofinsEmptyWithZero = vlCofinsEmptyWithZero;
	}
}
