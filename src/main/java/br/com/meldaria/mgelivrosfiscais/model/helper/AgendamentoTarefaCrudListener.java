/*
 * Before each insert or update, replaces the CONFIG clob of the record with its decoded text, so
 * the stored value is the decoded form.
 */
package br.com.meldaria.mgelivrosfiscais.model.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;

public class AgendamentoTarefaCrudListener
  extends CRUDServiceListenerAdapter
{
  public void beforeInsert(DynamicVO vo)
    throws Exception
  {
    decodeConfig(vo);
  }
  
  public void beforeUpdate(DynamicVO vo)
    throws Exception
  {
    decodeConfig(vo);
  }
  
  private void decodeConfig(DynamicVO vo)
    throws Exception
  {
    // A null clob leaves the record untouched; when StringUtils.getEmptyAsNull yields null the
    // text is written back unchanged, and anything else goes through Base64Impl.decode with the
    // bytes read as ISO-8859-1.
    char[] configCLob = vo.asClob("CONFIG");
    if (configCLob == null) {
      return;
    }
    String config = new String(configCLob);
    if (StringUtils.getEmptyAsNull(config) != null) {
      config = new String(Base64Impl.decode(config), "ISO-8859-1");
    }
    vo.setProperty("CONFIG", config.toCharArray());
  }
}
