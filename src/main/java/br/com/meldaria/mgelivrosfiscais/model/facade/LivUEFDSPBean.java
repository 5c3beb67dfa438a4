/*
 * Turns an EFD generation request into a background job. gerarArquivo reads the "params" element
 * of the request body and copies its company, period, version, cost-method and flag values into a
 * new LivUEFDBean. It then stamps the bean with the caller's user, the EFD type, a new upper-case
 * id and a zip file name built from the bean. Multi-company data is added, an EFDProcess wrapping
 * the bean is registered with the BackgroundProcess singleton under that id, and the id is written
 * to the response. The remaining methods store the session context and provide reflection-based
 * toString, equals and hashCode.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.LivUEFDBean;
import br.com.meldaria.mgelivrosfiscais.model.process.EFDProcess;
import br.com.meldaria.mgelivrosfiscais.model.process.ProcessConstants;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.mgelivrosfiscais.model.util.GeracaoArquivoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;

public class LivUEFDSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 5942096762915208146L;

	/**
	 * This is the wrapper element under the request body; every other label below names a child of
	 * it, not of the body itself.
	 */
	private static final String RAIZ = "params";
	private static final String EMPRESA_LABEL = "codEmpresa";
	private static final String DESC_EMPRESA = "descEmpresa";
	private static final String UF = "uf";
	private static final String DATA_INICIAL_LABEL = "dataInicial";
	private static final String DATA_FINAL_LABEL = "dataFinal";
	private static final String NUMERO_NOTA_LABEL = "numeroNota";
	private static final String SEQUENCIA_INVENTARIO = "seqInventario";
	private static final String FINALIDADE_LABEL = "finalidade";
	private static final String VERSAO_LABEL = "versao";
	private static final String DATA_INVENTARIO_LABEL = "dataInventario";
	private static final String DATA_CONTAGEM_K200_LABEL = "dataK200Cte";
	private static final String USAR_TEMP_LABEL = "usarTemp";
	private static final String CUSTO_INVENTARIO_LABEL = "custoInventario";
	private static final String JB_SOFT_LABEL = "jbSoft";
	private static final String TIRAR_SERVICOS_VALOR_CONTABIL = "semRegServ";
	private static final String GERAR_REG_C170_NFE_EMISSAO_PROPRIA = "gerarC170ParaNFEEmissaoPropria";
	private static final String GERAR_ITEM_NOTA_COM_UNIDADE = "itemNotaUnidComerc";
	private static final String USAR_PARAMETRO_IMPREFCUPOM_PARA_PROD_NFE_VAZIO_NO_CUPOM_FISCAL = "usarIMPREFCUPOM";
	private static final String APRESENTA_K200_ESTOQUE_NEGATIVO_PARA_CONFERENCIA = "apresentaNegativosK200";
	private static final String INCLUI_ESTOQUE_TERCEIRO_PELA_MOVIMENTACAO = "incMovEstTerceiroH010";
	private static final String CUSTO_INVENTARIO_IR = "custoInventarioIR";
	private static final String IS_CUSTO_INVENTARIO_IR = "isCustoInventarioIR";
	private static final String CUSTO_A = "maiorCustoItemCustoA";
	private static final String CUSTO_B = "maiorCustoItemCustoB";
	private static final String CUSTO_IR_A = "maiorCustoIRCustoA";
	private static final String CUSTO_IR_B = "maiorCustoIRCustoB";
	private static final String GERAR_REG_C110_NFE_EMISSAO_PROPRIA = "gerarC110ParaNFEEmissaoPropria";
	private static final String GERAR_PIS_COFINS_EFD = "gerarValoresPISCOFINS";
	
	public void gerarArquivo(ServiceContext ctx) throws MGEModelException {
		try {			
			// The wrapper is fetched with getRequiredChild, while each field below is read from it
			// through a getContentChild reader.
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);

			LivUEFDBean livUEFDBean = new LivUEFDBean();
			// The processing time comes from the server clock when the request is handled, not
			// from the request.
			livUEFDBean.setDtProcessamento(new Timestamp(new Date().getTime()));
			livUEFDBean.setCodEmpresa(XMLUtils.getContentChildAsBigDecimal(parametros, EMPRESA_LABEL));
			String descrEmpresa = XMLUtils.getContentChildAsString(parametros, DESC_EMPRESA); 
			// A missing description is stored as null, and a present one is trimmed of surrounding
			// blanks.
			livUEFDBean.setDescEmpresa(descrEmpresa == null ? descrEmpresa : descrEmpresa.trim());
			livUEFDBean.setDtInicial(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_INICIAL_LABEL));
			livUEFDBean.setDtFinal(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_FINAL_LABEL));
			livUEFDBean.setNuNota(XMLUtils.getContentChildAsBigDecimal(parametros, NUMERO_NOTA_LABEL));
			// Only the inventory sequence goes through getValueOrZero; the other numeric fields
			// are stored as they are read.
			livUEFDBean.setSequenciaInventario(BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, SEQUENCIA_INVENTARIO)));
			// Unlike descEmpresa, values such as finalidade, versao, custoInventario, uf and the
			// cost selectors are dereferenced (trim, intValue) without a null check, so the
			// request has to carry them.
			livUEFDBean.setFinalidadeArquivo(XMLUtils.getContentChildAsString(parametros, FINALIDADE_LABEL).trim());
			// BigDecimal.intValue drops any fraction, so a version sent as 3.9 is stored as 3.
			livUEFDBean.setVersaoArquivo(XMLUtils.getContentChildAsBigDecimal(parametros, VERSAO_LABEL).intValue());

			livUEFDBean.setDatInventario(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_INVENTARIO_LABEL));
			livUEFDBean.setDatK200Cte(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_CONTAGEM_K200_LABEL));
			livUEFDBean.setPopUsarTemp(XMLUtils.getContentChildAsBoolean(parametros, USAR_TEMP_LABEL));
			livUEFDBean.setMnuCustoInventario(XMLUtils.getContentChildAsBigDecimal(parametros, CUSTO_INVENTARIO_LABEL).intValue());
			livUEFDBean.setUseJBSoft(XMLUtils.getContentChildAsBoolean(parametros, JB_SOFT_LABEL));
			livUEFDBean.setUf(XMLUtils.getContentChildAsString(parametros, UF).trim());
			
			livUEFDBean.setSemRegServ(XMLUtils.getContentChildAsBoolean(parametros, TIRAR_SERVICOS_VALOR_CONTABIL));
			livUEFDBean.setGerarC170ParaNFEEmissaoPropria(XMLUtils.getContentChildAsBoolean(parametros, GERAR_REG_C170_NFE_EMISSAO_PROPRIA));
			livUEFDBean.setItemNotaUnidComerc(XMLUtils.getContentChildAsBoolean(parametros, GERAR_ITEM_NOTA_COM_UNIDADE));

			livUEFDBean.setUsarIMPREFCUPOM(XMLUtils.getContentChildAsBoolean(parametros, USAR_PARAMETRO_IMPREFCUPOM_PARA_PROD_NFE_VAZIO_NO_CUPOM_FISCAL));			
			livUEFDBean.setApresentaNegativosK200(XMLUtils.getContentChildAsBoolean(parametros, APRESENTA_K200_ESTOQUE_NEGATIVO_PARA_CONFERENCIA));
			livUEFDBean.setIncMovEstTerceiroH010(XMLUtils.getContentChildAsBoolean(parametros, INCLUI_ESTOQUE_TERCEIRO_PELA_MOVIMENTACAO));

			// The cast requires the context's authentication to be an AuthenticationInfo; user id
			// and name come from it, not from the request parameters.
			livUEFDBean.setUserId(((AuthenticationInfo)ctx.getAutentication()).getUserID());
			livUEFDBean.setNomeUsu(((AuthenticationInfo)ctx.getAutentication()).getName());

			livUEFDBean.setType(ProcessConstants.EFD);	
			// This single id names the bean, goes into the file name, keys the BackgroundProcess
			// registration and is returned to the caller.
			String idProc = UIDGenerator.getNextID().toUpperCase();
			livUEFDBean.setIdProc(idProc);
			// buildName receives the bean itself, so only the fields set above are on it; the cost
			// and PIS/COFINS fields set after this line are not yet available to it.
			livUEFDBean.setNomeArquivo(FileUtils.buildName(livUEFDBean, idProc, ".zip"));
			livUEFDBean.setMnuCustoInventarioIR(XMLUtils.getContentChildAsBigDecimal(parametros, CUSTO_INVENTARIO_IR).intValue());
			livUEFDBean.setCustoInventarioIR(XMLUtils.getContentChildAsBoolean(parametros, IS_CUSTO_INVENTARIO_IR));
			// The cost selectors are truncated to int in the same way as the version.
			livUEFDBean.setCmbCustoA(XMLUtils.getContentChildAsBigDecimal(parametros, CUSTO_A).intValue());
			livUEFDBean.setCmbCustoB(XMLUtils.getContentChildAsBigDecimal(parametros, CUSTO_B).intValue());		
			livUEFDBean.setCmbCustoIRA(XMLUtils.getContentChildAsBigDecimal(parametros, CUSTO_IR_A).intValue());
			livUEFDBean.setCmbCustoIRB(XMLUtils.getContentChildAsBigDecimal(parametros, CUSTO_IR_B).intValue());
			livUEFDBean.setGerarC110ParaNFEEmissaoPropria(XMLUtils.getContentChildAsBoolean(parametros, GERAR_REG_C110_NFE_EMISSAO_PROPRIA));
			livUEFDBean.setGerarValoresPISCOFINS(XMLUtils.getContentChildAsBoolean(parametros, GERAR_PIS_COFINS_EFD));
			
			//ATRIBUI O NUMERO DA UNIDADE E A DESCRICAO DA UNIDADE PARA O LIVUEFDBEAN
			GeracaoArquivoUtils.preparaDadosParaGeracaoMultiEmpresa(parametros, livUEFDBean, idProc);
			
			//CRIA INSTANCIA DE EFD PROCESS E SUBMETE O PROCESSO
			BackgroundProcess.getInstance().addProcess(new EFDProcess(livUEFDBean), livUEFDBean, ProcessConstants.EFD, idProc);

			// The response carries only the generated id under the body element, not the file
			// content.
			ctx.getBodyElement().addContent(idProc);
		} catch (Exception e) {
			// Every exception, including parameter parse failures, is rethrown through throwMe;
			// unlike the duplicate facade, no JapeSession is opened here and no rollback helper is
			// called.
			MGEModelException.throwMe(e);
		}
	}

	public void isCampo(ServiceContext ctx) throws Exception { 
		DataDictionaryUtils.getFieldMetadata("", "");
	}

	/**
	 * setSessionContext
	 * @param ctx
	 * @throws EJBException
	 * @throws RemoteException
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		// Keeps the container-supplied context in the inherited context field.
		this.context = ctx;
	}

	@Override
	public String toString() {
		// Reflection covers declared and superclass fields but skips statics, so none of the label
		// constants appear in the output.
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Compares non-static, non-transient fields, including inherited ones; this class declares
		// only static fields, so equality rests entirely on inherited state.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		// Hashes the same reflected fields that equals compares, so equal beans produce equal hash
		// codes.
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
