/*
 * Service whose constructor, releaseResources and Tem do no work; Tem always returns false, and
 * the queSuvinil field starts null and nothing in this class assigns it.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.suvinil;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

public class SuvinilService
{
	NativeSql		                queSuvinil			            = null;

	public SuvinilService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception
	{

	}


	public void releaseResources()
	{

	}

	public boolean Tem()
	{
		return false;
	}
}
