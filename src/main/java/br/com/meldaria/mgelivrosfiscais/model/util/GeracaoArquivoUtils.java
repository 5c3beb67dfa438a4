/*
 * Reads the company list from a parameters element and prepares a generation bean for a
 * multi-company run. The codes are handed to whichever of four bean types info is. The bean is
 * then filled with the first company's code, trade name and zip file name, so the run for that
 * first company needs no further setup.
 */
package br.com.meldaria.mgelivrosfiscais.model.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.LivUEFDBean;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

public class GeracaoArquivoUtils {

  private static final String EMPRESAS_PARA_GERACAO = "empresas";
  private static final String EMPRESA = "empresa";

  public static void preparaDadosParaGeracaoMultiEmpresa(Element parametros, DefaultProcessInfo info, String idProc) throws Exception {

    Element empresas = XMLUtils.getChild(parametros, EMPRESAS_PARA_GERACAO);
    if (empresas != null) {
      // Each "empresa" child under "empresas" gives one code; with no such element or an empty
      // list the bean is left unchanged.
      Collection<BigDecimal> empresasParaGeracao = XMLUtils.getChildrenContentAsBigDecimalCollection(empresas, EMPRESA);
      if (!empresasParaGeracao.isEmpty()) {
        // Any other DefaultProcessInfo type gets no list but is still set up for the first
        // company.
        if (info instanceof LivUEFDBean) {
          ((LivUEFDBean) info).setEmpresasParaGeracao(empresasParaGeracao);
        } else if (info instanceof EfdPisConfinsBean) {
          ((EfdPisConfinsBean) info).setEmpresasParaGeracao(empresasParaGeracao);
        } else if (info instanceof SintegraBean) {
          ((SintegraBean) info).setEmpresasParaGeracao(empresasParaGeracao);
        } else if (info instanceof SuperSintegraBean) {
          ((SuperSintegraBean) info).setEmpresasParaGeracao(empresasParaGeracao);
        }

        JapeSession.SessionHandle hnd = null;
        try {
          hnd = JapeSession.open();
          // The first code from the collection's iterator becomes the current company; a Jape
          // session is opened just for this lookup.
          DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { empresasParaGeracao.iterator().next() });
          info.setCodEmpresa(empresaVO.asBigDecimal("CODEMP"));
          info.setDescEmpresa(StringUtils.getNullAsEmpty(empresaVO.asString("NOMEFANTASIA")).trim());
          info.setNomeArquivo(FileUtils.buildName(info, idProc, ".zip"));
        } finally {
          JapeSession.close(hnd);
        }
      }
    }
  }

}
