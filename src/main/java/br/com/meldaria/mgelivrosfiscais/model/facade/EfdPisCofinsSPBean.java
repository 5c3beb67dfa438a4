/*
 * Turns an XML request into a queued EFD PIS/COFINS file generation job and answers with the job's
 * ID. gerarArquivo reads the "params" element of the request body into an EfdPisConfinsBean and
 * adds the processing time and the logged-in user. It names the zip file, lets GeracaoArquivoUtils
 * prepare multi-company data, and hands an EFDContribProcess to the BackgroundProcess singleton.
 * One uppercased ID ties together the file name, the bean, the background process key and the
 * response. Any exception is rethrown through MGEModelException.throwMe.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.process.EFDContribProcess;
import br.com.meldaria.mgelivrosfiscais.model.process.ProcessConstants;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.mgelivrosfiscais.model.util.GeracaoArquivoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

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

public class EfdPisCofinsSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * RAIZ names the wrapper element of the request; every other constant names one of its
	 * children, read one by one into the bean below.
	 */
	private static final String RAIZ = "params", EMPRESA = "codEmpresa", DESC_EMPRESA = "descEmpresa", UF = "uf",
			VERSAO = "versao", DATA_INICIAL = "dataInicial", DATA_FINAL = "dataFinal", FINALIDADE = "finalidade",
			RESTRICAO = "useGerarF100ComRestricao", NUM_NOTA = "nroNota", RECIBO_ANTERIOR = "reciboAnterior",
			USE_TIRAR_ISS = "useTirarIss", RECOMPOR_FINANC_SERV = "recomporFinancServ",
			PIS_COFINS_DESP_ACE_SEP_F1000 = "pisCofinsDespAceSepF100", CST_PIS_COFINS = "cstPisCofins",
			ALIQ_COFINS = "aliqCofins", ALIQ_PIS = "aliqPis";

	public void gerarArquivo(ServiceContext ctx) throws MGEModelException {
		try {

			// Generated once and reused as part of the file name, as the bean's idProc, as the
			// background process key and as the value written back to the caller.
			String idProc = UIDGenerator.getNextID().toUpperCase();
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);

			EfdPisConfinsBean params = new EfdPisConfinsBean();

			params.setDtProcessamento(new Timestamp(new Date().getTime()));
			params.setUserId(((AuthenticationInfo) ctx.getAutentication()).getUserID());
			params.setNomeUsu(((AuthenticationInfo) ctx.getAutentication()).getName());
			params.setCodEmpresa(XMLUtils.getContentChildAsBigDecimal(parametros, EMPRESA));
			params.setDescEmpresa(XMLUtils.getContentChildAsString(parametros, DESC_EMPRESA));
			params.setUf(XMLUtils.getContentChildAsString(parametros, UF));
			// The version arrives as a BigDecimal and is narrowed with intValue, so any fraction
			// is dropped: 3.0 and 3.7 both become 3.
			params.setVersao(XMLUtils.getContentChildAsBigDecimal(parametros, VERSAO).intValue());
			params.setDtInicial(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_INICIAL));
			params.setDtFinal(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_FINAL));
			params.setFinalidade(XMLUtils.getContentChildAsString(parametros, FINALIDADE));
			params.setGerarF100ComRestricao(XMLUtils.getContentChildAsBoolean(parametros, RESTRICAO));
			params.setNuNota(XMLUtils.getContentChildAsBigDecimal(parametros, NUM_NOTA));
			// reciboAnterior is only set when the element yields a non-null string; otherwise the
			// bean keeps whatever value it starts with.
			if (XMLUtils.getContentChildAsString(parametros, RECIBO_ANTERIOR) != null) {
				params.setReciboAnterior(XMLUtils.getContentChildAsString(parametros, RECIBO_ANTERIOR));
			}
			params.setTirarIss(XMLUtils.getContentChildAsBoolean(parametros, USE_TIRAR_ISS));
			// The type is set before buildName because the bean itself is passed to it. The fields
			// set after that call (the two flags, CST, both rates and idProc) are not yet on the
			// bean when the name is built.
			params.setType(ProcessConstants.EFDPISCOF);
			params.setNomeArquivo(FileUtils.buildName(params, idProc, ".zip"));
			params.setRecomporFinanceiroServico(XMLUtils.getContentChildAsBoolean(parametros, RECOMPOR_FINANC_SERV));
			params.setPisCofinsDespAceSepF100(XMLUtils.getContentChildAsBoolean(parametros, PIS_COFINS_DESP_ACE_SEP_F1000));
			params.setCstPisCofins(XMLUtils.getContentChildAsString(parametros, CST_PIS_COFINS));
			params.setAliqCofins(XMLUtils.getContentChildAsBigDecimal(parametros, ALIQ_COFINS));
			params.setAliqPis(XMLUtils.getContentChildAsBigDecimal(parametros, ALIQ_PIS));
			params.setIdProc(idProc);

			// Runs only after the bean is complete and gets both the raw XML and the bean, so it
			// sees every field set above.
			GeracaoArquivoUtils.preparaDadosParaGeracaoMultiEmpresa(parametros, params, idProc);

			// Registered under ProcessConstants.EFDPISCOF and idProc, the same ID written to the
			// response on the next line.
			BackgroundProcess.getInstance().addProcess(new EFDContribProcess(params), params, ProcessConstants.EFDPISCOF, idProc);

			// The response body carries only the ID text.
			ctx.getBodyElement().addContent(idProc);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}


	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Keeps the container's context in the inherited context field.
		this.context = ctx;
	}

	/**
	 * toString, equals and hashCode all work by reflection over this object's fields, so the three
	 * stay consistent with one another.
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
