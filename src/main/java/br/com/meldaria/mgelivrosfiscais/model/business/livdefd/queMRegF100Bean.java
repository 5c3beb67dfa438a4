package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Ordering uses only RESULTVisible, while equals uses BaseObject's equality plus codPart and
 * dtOper. A TreeSet or TreeMap therefore treats two beans with the same RESULTVisible as one even
 * when equals is false.
 */
public class queMRegF100Bean extends BaseObject implements Comparable <queMRegF100Bean>{
	private String reg = "";			//REG	N	C	004	Texto fixo contendo ”F100”
	private String indOper = "";		//IND_OPER	N	C	001	Indicador do tipo do resultado da operação:
	//0 - Aquisição com direito a crédito em operação no mercado interno
	//1 - Aquisição com direito a crédito em importação
	//2 - Aquisição sem direito a crédito
	private String codPart = "";		//COD_PART	S	C	-	Código do participante (campo 02 do Registro 0150):
	private String codItem = "";		//COD_ITEM	S	C	-	Código do item (campo 02 do Registro 0200)
	/**
	 * The date is a ddmmaaaa string, and equality compares the text. Nothing here parses it or
	 * normalizes its digits.
	 */
	private String dtOper = "";			//DT_OPER	N	N	008	Data da operação - formato ddmmaaaa
	private BigDecimal vlOper = BigDecimal.ZERO;		//VL_OPER	N	N	-	Valor total da operação
	private String cstPis = "";			//CST_PIS	N	N	002	Código de Situação Tributária referente ao PIS
	private BigDecimal vlBcPis = BigDecimal.ZERO;		//VL_BC_PIS	N	N	-	Valor da base de cálculo de PIS
	private String aliqPis = "";		//ALIQ_PIS	O	N	-	Alíquota do PIS (em percentual)
	private BigDecimal vlPis = BigDecimal.ZERO;			//VL_PIS	N	N	-	Valor do PIS
	private String cstCofins = "";		//CST_COFINS	N	N	002	Código de Situação Tributária referente ao COFINS
	private BigDecimal vlBcCofins = BigDecimal.ZERO;	//VL_BC_COFINS	N	N	-	Base de cálculo de cofins
	private String aliqCofins = "";		//ALIQ_COFINS	O	N	-	Alíquota do COFINS (em percentual)
	private BigDecimal vlCofins = BigDecimal.ZERO;		//VL_COFINS	N	N	-	Valor do Cofins
	private String natBcCred = "";		//NAT_BC_CRED	O	N	002	Código da base de cálculo do crédito, conforme Tabela 4.3.7.
	private String indOrigCred = "";	//IND_ORIG_CRED	O	C	001	Indicador da origem do crédito
	private String codCta = "";			//COD_CTA	O	C	-	Código da conta analítica contábil debitada/creditada
	private String codCcus = "";		//COD_CCUS	O	C	 	Código do centro de custo
	private String descDocOper = "";	//DESC_DOC_OPER	O	C	-	Descrição de utilização do documento
	
	/**
	 * CHAVE is text here, while the D500, D501 and D505 beans hold it as BigDecimal.
	 */
	private String CHAVE = "";
	private String tipoRegistro = "";
	private boolean TIPOREGISTROVisible = false;
	/**
	 * Defaults to 0, so beans whose RESULTVisible was never set all sort to the same position.
	 */
	private Long RESULTVisible = 0l;

	@Override
	public int compareTo(queMRegF100Bean o) {
		// A null RESULTVisible on either side throws NullPointerException. The field is read
		// directly, without the lock the synchronized accessors take.
		return RESULTVisible.compareTo(o.RESULTVisible);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The hash starts from BaseObject's hashCode and then mixes in codPart and dtOper,
		// matching the fields checked in equals.
		int result = super.hashCode();
		result = prime * result + ((codPart == null) ? 0 : codPart.hashCode());
		result = prime * result + ((dtOper == null) ? 0 : dtOper.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// BaseObject's equality must hold first. Only then are the class and the two fields
		// compared.
		if (!super.equals(obj))
			return false;
		// getClass rejects subclass instances, unlike the instanceof check in the D501 and D505
		// beans.
		if (getClass() != obj.getClass())
			return false;
		queMRegF100Bean other = (queMRegF100Bean) obj;
		if (codPart == null) {
			if (other.codPart != null)
				return false;
		} else if (!codPart.equals(other.codPart))
			return false;
		if (dtOper == null) {
			if (other.dtOper != null)
				return false;
		} else if (!dtOper.equals(other.dtOper))
			return false;
		return true;
	}

	/**
	 * Define o campo Reg
	 * @param String REG
	 * */
	public void setReg(String REG) {
		this.reg = REG;
	}

	/**
	 * Retorna o campo Reg
	 * @return String REG
	 * */
	public String getReg() {
		return this.reg;
	}
	
	/**
	 * Define o campo IND_OPER
	 * @param String INDICA_OPER
	 * */
	public void setIndOper(String INDICA_OPER) {
		this.indOper = INDICA_OPER;
	}

	/**
	 * Retorna o campo IND_OPER
	 * @return String IND_OPER
	 * */
	public String getIndOper() {
		return this.indOper;
	}
	
	/**
	 * Define o campo COD_PART
	 * @param String CODIGO_PART
	 * */
	public void setCodPart(String CODIGO_PART) {
		this.codPart = CODIGO_PART;
	}
	
	/**
	 * Retorna o campo COD_PART
	 * @return String COD_PART
	 * */
	public String getCodPart() {
		return this.codPart;
	}
	
	/**
	 * Define o campo COD_ITEM
	 * @param String CODIGO
	 * */
	public void setCodItem(String CODIGO) {
		this.codItem = CODIGO;
	}
	
	/**
	 * Retorna o campo COD_ITEM
	 * @return String COD_ITEM
	 * */
	public String getCodItem() {
		return this.codItem;
	}
	
	/**
	 * Define o campo DT_OPER
	 * @param String DATA_OPER
	 * */
	public void setDtOper(String DATA_OPER) {
		this.dtOper = DATA_OPER;
	}

	/**
	 * É retornado o campo DT_OPER
	 * @return String DT_OPER
	 * */
	public String getDtOper() {
		return this.dtOper;
	}

	/**
	 * Define o campo VL_OPER
	 * @param Big Decimal VALOR_OPER
	 * */
	public void setVlOper(BigDecimal VALOR_OPER) {
		this.vlOper = VALOR_OPER;
	}
	
	/**
	 * Retorna o campo VL_OPER
	 * @return Big Decimal VL_OPER
	 * */
	public BigDecimal getVlOper() {
		return this.vlOper;
	}
	
	/**
	 * Define o campo CST_PIS
	 * @param String CST_PISC
	 * */
	public void setCstPis(String CST_PISC) {
		this.cstPis = CST_PISC;
	}
	
	/**
	 * Retorna o campo CST_PIS
	 * @return String CST_PIS
	 * */
	public String getCstPis() {
		return this.cstPis;
	}
	
	/**
	 * Define o campo VL_BC_PIS
	 * @param Big Decimal BC_PIS
	 * */
	public void setVlBcPis(BigDecimal BC_PIS) {
		this.vlBcPis = BC_PIS;
	}
	
	/**
	 * É retornado o campo VL_BC_PIS
	 * @return Big Decimal VL_BC_PIS
	 * */
	public BigDecimal getVlBcPis() {
		return this.vlBcPis;
	}
	
	/**
	 * Define o campo ALIQ_PIS
	 * @param String ALIQUOTA_PIS
	 * */
	public void setAliqPis(String ALIQUOTA_PIS) {
		this.aliqPis = ALIQUOTA_PIS;
	}

	/**
	 * Retorna o campo ALIQ_PIS
	 * @return String ALIQ_PIS
	 * */
	public String getAliqPis() {
		return this.aliqPis;
	}
	
	/**
	 * Define o campo VL_PIS
	 * @param Big Decimal VALOR_PIS
	 * */
	public void setVlPis(BigDecimal VALOR_PIS) {
		this.vlPis = VALOR_PIS;
	}

	/**
	 * Retorna o campo VL_PIS
	 * @return Big Decimal VL_PIS
	 * */
	public BigDecimal getVlPis() {
		return this.vlPis;
	}
	
	/**
	 * Define o campo CST_COFINS
	 * @param String CST_COFINS
	 * */
	public void setCstCofins(String CST_COFINS) {
		this.cstCofins = CST_COFINS;
	}

	/**
	 * Retorna o campo CST_COFINS
	 * @return String CST_COFINS
	 * */
	public String getCstCofins() {
		return this.cstCofins;
	}
	
	/**
	 * Define o campo VL_BC_COFINS
	 * @param Big Decimal VALOR_BC_COFINS
	 * */
	public void setVlBcCofins(BigDecimal VALOR_BC_COFINS) {
		this.vlBcCofins = VALOR_BC_COFINS;
	}

	/**
	 * Retorna o campo VL_BC_COFINS
	 * @return Big Decimal VL_BC_COFINS
	 * */
	public BigDecimal getVlBcCofins() {
		return this.vlBcCofins;
	}
	
	/**
	 * Define o campo VL_COFINS
	 * @param Big Decimal VALOR_COFINS
	 * */
	public void setVlCofins(BigDecimal VALOR_COFINS) {
		this.vlCofins = VALOR_COFINS;
	}

	/**
	 * É retornado o campo VL_COFINS
	 * @return Big Decimal VL_COFINS
	 * */
	public BigDecimal getVlCofins() {
		return this.vlCofins;
	}
	
	/**
	 * Define o campo ALIQ_COFINS
	 * @param String ALIQUOTA_COFINS
	 * */
	public void setAliqCofins(String ALIQUOTA_COFINS) {
		this.aliqCofins = ALIQUOTA_COFINS;
	}

	/**
	 * Retorna o campo ALIQ_COFINS
	 * @return String ALIQ_COFINS
	 * */
	public String getAliqCofins() {
		return this.aliqCofins;
	}
	
	/**
	 * Define o campo NAT_BC_CRED
	 * @param String BC_CRED
	 * */
	public void setNatBcCred(String BC_CRED) {
		this.natBcCred = BC_CRED;
	}

	/**
	 * Retorna o campo NAT_BC_CRED
	 * @return String NAT_BC_CRED
	 * */
	public String getNatBcCred() {
		return this.natBcCred;
	}
	
	/**
	 * Define o campo IND_ORIG_CRED
	 * @param String IND_ORIGEM_CRED
	 * */
	public void setIndOrigCred(String IND_ORIGEM_CRED) {
		this.indOrigCred = IND_ORIGEM_CRED;
	}

	/**
	 * Retorna o campo IND_ORIG_CRED
	 * @return String IND_ORIG_CRED
	 * */
	public String getIndOrigCred() {
		return this.indOrigCred;
	}
	
	/**
	 * Define o campo COD_CTA
	 * @param String CONTA_ANALITICA_CONTABIL
	 * */
	public void setCodCta(String CONTA_ANALITICA_CONTABIL) {
		this.codCta = CONTA_ANALITICA_CONTABIL;
	}

	/**
	 * Retorna o campo COD_CTA
	 * @return String COD_CTA
	 * */
	public String getCodCta() {
		return this.codCta;
	}
	
	/**
	 * define o campo COD_CCUS; um código numérico igual a zero é gravado vazio
	 * @param String COD_CENTRO_CUSTO
	 * */
	public void setCodCcus(String COD_CENTRO_CUSTO) {
		try {
			// Any string that parses to an int equal to zero is stored as empty, so "0", "000",
			// "+0" and "-0" all give "". A nonzero number keeps its original text, so "007" stays
			// "007", not "7".
			int codCCusInt = Integer.parseInt(COD_CENTRO_CUSTO);
			if (codCCusInt == 0) {
				this.codCcus = "";
			}else {
				this.codCcus = COD_CENTRO_CUSTO;
			}
		}catch(Exception e){
			this.codCcus = COD_CENTRO_CUSTO;
		}
	}

	/**
	 * Retorna o campo COD_CCUS
	 * @return String COD_CCUS
	 * */
	public String getCodCcus() {
		return this.codCcus;
	}
	
	/**
	 * define o campo DESC_DOC_OPER
	 * @param String DESC_DOC_OPER
	 * */
	public void setDescDocOper(String DESC_DOC_OPER) {
		this.descDocOper = DESC_DOC_OPER;
	}

	/**
	 * Retorna o campo DESC_DOC_OPER
	 * @return String DESC_DOC_OPER
	 * */
	public String getDescDocOper() {
		return this.descDocOper;
	}
	
	/**
	 * Define o campo CHAVE
	 * @param String CHAVE
	 * */
	public void setChave(String CHAVE) {
		this.CHAVE = CHAVE;
	}

	/**
	 * Retorna o campo CHAVE
	 * @return String CHAVE
	 * */
	public String getChave() {
		return this.CHAVE;
	}

	public synchronized Long getRESULTVisible() {
		return this.RESULTVisible;
	}

	public synchronized void setRESULTVisible(Long RESULTVisible) {
		this.RESULTVisible = RESULTVisible;
	}

	public String getTipoRegistro() {
		return tipoRegistro;
	}

	public void setTipoRegistro(String tipoRegistro) {
		this.tipoRegistro = tipoRegistro;
	}

	/**
	 * No setter exists and nothing in the class assigns this field after its initializer, so this
	 * returns false.
	 */
	public boolean isTIPOREGISTROVisible() {
		return TIPOREGISTROVisible;
	}

}
