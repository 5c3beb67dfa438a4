// Stands in for the ERP platform's class: a listener the CRUD service calls around the load and the save of an
// entity's records. Every event does nothing unless a listener overrides it. Columns named in
// standAloneColumns are shown on the record but not saved.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.List;

import org.jdom.Element;

public abstract class CRUDServiceListenerAdapter {
	protected List<String> standAloneColumns;

	public void beforeLoadRecord(DynamicVO vo) throws Exception {
	}

	public void beforeInsert(DynamicVO vo) throws Exception {
	}

	public void afterInsert(DynamicVO vo) throws Exception {
	}

	public void beforeUpdate(DynamicVO vo) throws Exception {
	}

	public void afterUpdate(DynamicVO vo) throws Exception {
	}

	public void interceptMetadataFields(Element fieldsMetadataElem) throws Exception {
	}

	public void interceptEntitiesElement(Element entityElem, DynamicVO vo) throws Exception {
	}
}
