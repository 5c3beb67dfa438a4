/*
 * Before each detail row, stores the previous NUMNOTA as NUMNOTA_OLD and writes SHORT_OBS and
 * LONG_OBS into the report parameters map. Those two values are derived from the TIPO, SERIENOTA
 * and OBSERVACAO fields plus the map's own OBSERVACAO flag. Any exception while deriving them is
 * rethrown as a JRScriptletException, and the other callbacks do nothing.
 */
package br.com.meldaria.mgelivrosfiscais.model.print.helpers.registrosaida;

import com.meldaria.util.StringUtils;

import java.util.Map;

import net.sf.jasperreports.engine.JRAbstractScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;
import net.sf.jasperreports.engine.fill.JRFillField;

public class SubLivroSaidaP2Scriptlet extends JRAbstractScriptlet {

	public void afterColumnInit() throws JRScriptletException {
		
	}
	
	public void afterDetailEval() throws JRScriptletException {
		
	}
	
	public void afterGroupInit(String name) throws JRScriptletException {
		
	}
	
	public void afterPageInit() throws JRScriptletException {
		
	}
	
	public void afterReportInit() throws JRScriptletException {
		
	}
	
	public void beforeColumnInit() throws JRScriptletException {
		
	}
	
	public void beforeDetailEval() throws JRScriptletException {
		final Map reportParametersMap = (Map)getParameterValue("REPORT_PARAMETERS_MAP");
		this.putNunotaOldInReportParameters(reportParametersMap);
		this.putOBSInReportParameters(reportParametersMap);
	}
	
	private void putNunotaOldInReportParameters(final Map reportParametersMap) throws JRScriptletException {
		final JRFillField numNotaField = (JRFillField)this.fieldsMap.get("NUMNOTA");
		reportParametersMap.put("NUMNOTA_OLD", String.valueOf(numNotaField.getOldValue()));
	}
	
	private void putOBSInReportParameters(final Map reportParametersMap) throws JRScriptletException {
		final JRFillField tipoField = (JRFillField)this.fieldsMap.get("TIPO");
		final JRFillField serieField = (JRFillField)this.fieldsMap.get("SERIENOTA");
		final JRFillField observacaoField = (JRFillField)this.fieldsMap.get("OBSERVACAO");
		// This flag comes from the parameters map, not from the OBSERVACAO field read above, even
		// though both use the same key name.
		final Boolean impObs = (Boolean) reportParametersMap.get("OBSERVACAO");
		try {
			this.buildOBS(reportParametersMap, (String)tipoField.getValue(), (String)serieField.getValue(), (String)observacaoField.getValue(), impObs);
		} catch (final Exception e) {
			throw new JRScriptletException(e);
		}
	}
	
	public void beforeGroupInit(String name) throws JRScriptletException {
		
	}
	
	public void beforePageInit() throws JRScriptletException {
		
	}
	
	public void beforeReportInit() throws JRScriptletException {
		
	}
	
	/**
	 * Rules are checked in order and the first match wins. Both keys are written on every call,
	 * and LONG_OBS stays empty except in the final branch when impObs is true.
	 */
	private void buildOBS(final Map reportParametersMap, final String tipo, final String serie, final String observacao, final Boolean impObs) throws Exception {
		String shortOBS = "";
		String longOBS = "";
		final String observacaoTmp = StringUtils.getNullAsEmpty(observacao);
		if ("I".equals(tipo)) {
			shortOBS = "NF-e INUTILIZADA";
		} else if (("NF DE ENTRADA".equals(observacaoTmp)) || ("NF DE DEVOLUÇÃO".equals(observacaoTmp))) {
			shortOBS = "NF DE ENTRADA";
		} else if ("CF".equals(serie)) {
			shortOBS = "CUPOM FISCAL CANCELADO";
		} else if (observacaoTmp.toUpperCase().indexOf("DENEGADA") >= 0) {
			shortOBS = "NF-e DENEGADA";
		} else {
			shortOBS = "NOTA FISCAL CANCELADA";
			if (impObs) {
				shortOBS = "";
				// shortOBS is already empty here, so the fallback is a leading space plus the
				// observation. The test asks whether the upper-cased observation is contained in
				// "CANCELADA": "cancel" gives "cancel", "Erro X" gives " Erro X", and an empty
				// observation gives "".
				longOBS = ("CANCELADA".indexOf(observacaoTmp.toUpperCase()) >= 0 ? observacaoTmp : shortOBS + " " + observacaoTmp);
			}
		}
		reportParametersMap.put("SHORT_OBS", shortOBS);
		reportParametersMap.put("LONG_OBS", longOBS);
	}
}
