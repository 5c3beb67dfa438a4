/*
 * Accepts a request for the SuperSintegra file and queues its generation as a background job
 * rather than doing it inline. gerarArquivo copies and checks the values of the request's params
 * element into a SuperSintegraBean, adds the caller's identity and a generated process id, and
 * registers a SuperSintegraProcess under that id with BackgroundProcess. The id also names the
 * output zip and is written to the response, so the caller can follow the job. Any failure,
 * including the validation messages, is rethrown through MGEModelException.throwMe.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.process.ProcessConstants;
import br.com.meldaria.mgelivrosfiscais.model.process.SuperSintegraProcess;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.mgelivrosfiscais.model.util.GeracaoArquivoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;

public class SuperSintegraSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 6669237549301113877L;

	/**
	 * Child element names read from inside the params element; they must match what the client
	 * sends.
	 */
	private static final String EMPRESA_LABEL = "codEmpresa";
	private static final String DESC_EMPRESA = "descEmpresa";
	private static final String UF = "uf";
	private static final String DATA_INICIAL_LABEL = "dataInicial";
	private static final String DATA_FINAL_LABEL = "dataFinal";
	private static final String FINALIDADE_LABEL = "finalidade";
	private static final String ENTRADA_DADOS_LABEL = "entradaDados";
	private static final String DATA_INVENTARIO_LABEL = "dataInventario";
	private static final String DIA_PGTO_LABEL = "diaPagto";
	private static final String TIRAR_ISS_LABEL = "tirarIss";
	private static final String CUSTO_INVENTARIO_LABEL = "custoInventario";
	private static final String BLOCOS_LABEL = "blocos";
	private static final String RAIZ = "params";

	/**
	 * Gerar Super Sintegra para o periodo informado
	 * 
	 * @param ctx
	 *            , contexto do servico
	 */
	public void gerarArquivo(ServiceContext ctx) throws MGEModelException {
		try {
			// Created first because the same id feeds the file name, the job registration and the
			// reply.
			String idProc = UIDGenerator.getNextID().toUpperCase();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);

			SuperSintegraBean superSintegraBean = new SuperSintegraBean();

			superSintegraBean.setDtProcessamento(new Timestamp(new Date().getTime()));

			superSintegraBean.setCodEmpresa(XMLUtils.getContentChildAsBigDecimal(parametros, EMPRESA_LABEL));
			superSintegraBean.setDescEmpresa(XMLUtils.getContentChildAsString(parametros, DESC_EMPRESA));
			superSintegraBean.setUf(XMLUtils.getContentChildAsString(parametros, UF));

			superSintegraBean
					.setDtInicial(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_INICIAL_LABEL));
			superSintegraBean.setDtFinal(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_FINAL_LABEL));
			superSintegraBean.setFinalidadeArquivo(XMLUtils.getContentChildAsString(parametros,
					FINALIDADE_LABEL));
			superSintegraBean.setEntradaDados(
					XMLUtils.getContentChildAsBigDecimal(parametros, ENTRADA_DADOS_LABEL).intValue());
			superSintegraBean.setDtInventario(
					XMLUtils.getContentChildAsTimeStamp(parametros, DATA_INVENTARIO_LABEL));

			BigDecimal diaPgtoInss = XMLUtils.getContentChildAsBigDecimal(parametros, DIA_PGTO_LABEL);

			// Both the payment day and the inventory cost are checked because intValue on null
			// would fail; the plain Exception is turned into a model exception by the catch below.
			if (diaPgtoInss == null) {
				throw new Exception("O dia do pagamento do INSS não foi informado.");
			}

			superSintegraBean.setDiaPagtoISS(diaPgtoInss.intValue());
			superSintegraBean.setTirarISS(XMLUtils.getContentChildAsBoolean(parametros, TIRAR_ISS_LABEL));

			BigDecimal custoInventario = XMLUtils.getContentChildAsBigDecimal(parametros,
					CUSTO_INVENTARIO_LABEL);

			if (custoInventario == null) {
				throw new Exception("O Custo do Inventário não foi informado.");
			}

			// intValue drops any fraction, so a cost of 1250.75 is stored as 1250.
			superSintegraBean.setCustoInventario(custoInventario.intValue());

			String blocos = XMLUtils.getContentChildAsString(parametros, BLOCOS_LABEL);
			superSintegraBean.setBlocos(blocos);

			// Blocks arrive as one semicolon-separated string; the LinkedHashSet keeps first-seen
			// order and drops repeats, so C;H;C becomes C, H. A null or empty value is rejected.
			if ((blocos != null) && (blocos.length() > 0)) {
                String[] codigos = blocos.split(";");                            

                Set<String> codBlocos = new LinkedHashSet<>(codigos.length);
                for (int i = 0; i < codigos.length; i++)
                {
                	codBlocos.add(codigos[i]);
                }
                superSintegraBean.setListaRegistros(codBlocos);
			} else {
				throw new MGEModelException("A Lista de blocos não foi informada.");
			}

			superSintegraBean.setType(ProcessConstants.SSINTEGRA);
			superSintegraBean.setUserId(((AuthenticationInfo) ctx.getAutentication()).getUserID());
			superSintegraBean.setNomeUsu(((AuthenticationInfo) ctx.getAutentication()).getName());
			// Set after the bean is filled in, so buildName has all of its fields available.
			superSintegraBean.setNomeArquivo(FileUtils.buildName(superSintegraBean, idProc, ".zip"));
			superSintegraBean.setIdProc(idProc);

			// Runs after the bean is complete and before the job is queued, so the job sees
			// whatever this call adds.
			GeracaoArquivoUtils.preparaDadosParaGeracaoMultiEmpresa(parametros, superSintegraBean, idProc);

			// Queues the job and returns at once; generation happens later under idProc.
			BackgroundProcess.getInstance().addProcess(new SuperSintegraProcess(superSintegraBean), superSintegraBean,
					ProcessConstants.SSINTEGRA, idProc);

			ctx.getBodyElement().addContent(idProc);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Keeps the container's context in the field inherited from BaseSPBean.
		context = ctx;
	}

	/**
	 * toString, equals and hashCode work by reflection over instance fields, skipping static and
	 * transient ones.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
