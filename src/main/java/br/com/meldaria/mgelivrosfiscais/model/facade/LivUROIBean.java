/*
 * Reads the report parameters from the request XML into a SintegraBean, passes them to ROIService
 * to write a temporary text file, and adds the file's name to the response body. gerarArquivo
 * opens a Jape session with connection reuse and then a JDBC session from the DWF facade, and
 * closes both in its finally block. Any exception is handed to throwExceptionRollingBack. The
 * other methods store the EJB session context and base toString, equals and hashCode on reflection
 * over the bean's fields.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livusint.ROIService;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;

public class LivUROIBean extends BaseSPBean implements SessionBean
{
	private static final long	serialVersionUID	= 2351998483158469208L;

	public void gerarArquivo(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			// The wrapper's session must be open before it is given to ROIService, which uses this
			// same wrapper and facade.
			jdbc.openSession();

			SintegraBean params = new SintegraBean();
			BigDecimal userId = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// The name is "ROI" plus the authenticated user's id, a generated middle part and
			// ".txt". For user 12 it begins with ROI12. This file becomes the generator's output
			// target through setFile below.
			File file = File.createTempFile("ROI" + userId, ".txt");

			Element element = ctx.getRequestBody();

			// Both date fields in the request must use the day, month, four-digit-year pattern
			// with no separators. A string that does not parse throws ParseException, which goes
			// to the catch block.
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");

			params.setDtProcessamento(new Timestamp(new Date().getTime()));
			params.setCodEmpresa(XMLUtils.getContentChildAsBigDecimal(element, "codigo-empresa"));
			params.setCodigoProdutoComZerosEsquerda(XMLUtils.getContentChildAsBoolean(element, "use-codigo-produto-zero-esquerda"));
			params.setEmEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp(XMLUtils.getContentChildAsBoolean(element, "use-entradas-CST-60"));
			// This user id comes from the request element, not from the authenticated user who
			// names the temp file.
			params.setUserId(XMLUtils.getContentChildAsBigDecimal(element, "codigo-usuario"));
			params.setColocarNo88STITNFSoProdutosDoInvent(XMLUtils.getContentChildAsBoolean(element, "use-88STITNF-somente-inventario"));

			String DateStr = XMLUtils.getContentChildAsString(element, "data-inicial");
			// A missing or empty "data-inicial" leaves the start date null instead of trying to
			// parse it.
			params.setDtInicial(StringUtils.isNotEmpty(DateStr) ? new Timestamp(sdf.parse(DateStr).getTime()) : null);

			DateStr = XMLUtils.getContentChildAsString(element, "data-final");
			params.setDtFinal(StringUtils.isNotEmpty(DateStr) ? new Timestamp(sdf.parse(DateStr).getTime()) : null);

			params.setFinalidade_arquivo(XMLUtils.getContentChildAsBigDecimal(element, "finalidade-arquivo"));
			params.setResponsavel(XMLUtils.getContentChildAsString(element, "responsavel"));
			// Outgoing notes are always included; the request has no field for this.
			params.setGerarNotasSaida(true);
			params.setTiraServicoValorContabil(XMLUtils.getContentChildAsBoolean(element, "use-tirar-servico-valor-contabil"));
			params.setUf(XMLUtils.getContentChildAsString(element, "uf"));
			params.setGerarReg60MadiHierarquia(XMLUtils.getContentChildAsBoolean(element, "use_gerar_registro_reg60MADI_hierarquia"));
			params.setGerarReg60Hierarquia(XMLUtils.getContentChildAsBoolean(element, "use_gerar_registro_reg60MA_hierarquia"));
			params.setRegistro54CodTribAliqIcms(XMLUtils.getContentChildAsBoolean(element, "use_gerar_reg54_no_COTRIB_ICMS"));
			params.setUsarInscEstDoEstadoDest(XMLUtils.getContentChildAsBoolean(element, "use_incricao_estado_destino"));
			params.setFile(file);

			ROIService fileGenerator = new ROIService(jdbc, entityFacade);
			fileGenerator.geraArquivo(params);

			// Only the bare file name goes into the response, not its directory path.
			ctx.getBodyElement().addContent(file.getName());
		} catch (Exception e) {
			// A failure at any step, from parsing through generation, ends here and triggers the
			// rollback.
			throwExceptionRollingBack(e);
		} finally {
			// This runs after success and after failure, so the sessions opened above are released
			// in both cases.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		// The field is inherited from BaseSPBean.
		context = ctx;
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two beans are equal only when every field compares equal by reflection, which keeps this
		// consistent with hashCode below.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode()
	{
		return HashCodeBuilder.reflectionHashCode(this);
	}

}
