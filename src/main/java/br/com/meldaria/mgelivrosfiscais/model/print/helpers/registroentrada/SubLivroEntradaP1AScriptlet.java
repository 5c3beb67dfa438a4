/*
 * Before each detail row of the report fill, stores the previous row's NUMNOTA in the report
 * parameters map and rewrites the current OBSERVACAO field from the NUNOTA, BASERETENCAO,
 * ICMSRETENCAO and DIFICMS fields. Only beforeDetailEval does work; every other scriptlet callback
 * is empty. The observation rewrite runs only when the MOSTRA_OBSERVACAO parameter is true. Before
 * the new ICMS-difference text is appended, removeTextoPorRegex strips any earlier ICMS-difference
 * text from the observation so it is not repeated.
 */
package br.com.meldaria.mgelivrosfiscais.model.print.helpers.registroentrada;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRAbstractScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;
import net.sf.jasperreports.engine.fill.JRFillField;

public class SubLivroEntradaP1AScriptlet extends JRAbstractScriptlet {
   
	/**
	 * Matches "Diferença ICMS: " followed by digits with an optional dot- or comma-separated
	 * fraction, ignoring case. In "Frete Diferença ICMS: 12,50" it matches from "Diferença" to the
	 * end.
	 */
	private static final Pattern DIF_ICMS_PATTERN = Pattern.compile("Diferença ICMS: (\\d+([\\.,]\\d+)?)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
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
		// Both helpers write through this map or the fields themselves, and nothing is returned to
		// the engine.
		final Map reportParametersMap = (Map)getParameterValue("REPORT_PARAMETERS_MAP");
		this.putNunotaOldInReportParameters(reportParametersMap);
		this.processaObservacao();
	}
	
	public void beforeGroupInit(String name) throws JRScriptletException {
		
	}
	
	public void beforePageInit()throws JRScriptletException {
		
	}
	
	public void beforeReportInit() throws JRScriptletException {
		
	}
	
	private void putNunotaOldInReportParameters(final Map reportParametersMap) throws JRScriptletException {
		final JRFillField numNotaField = (JRFillField)this.fieldsMap.get("NUMNOTA");
		// getOldValue is the value from the previous record, and String.valueOf turns a null old
		// value into the text "null".
		reportParametersMap.put("NUMNOTA_OLD", String.valueOf(numNotaField.getOldValue()));
	}
	
	private void processaObservacao() throws JRScriptletException {		
		final Boolean imprimirObservacao = (Boolean)this.getParameterValue("MOSTRA_OBSERVACAO");
		final JRFillField nuNotaField = (JRFillField)this.fieldsMap.get("NUNOTA");
		final BigDecimal nuNota = BigDecimalUtil.getValueOrZero((BigDecimal)nuNotaField.getValue());
		// A positive NUNOTA adds ST and ICMS-difference text, and a negative one replaces the
		// observation with a status. intValue truncates, so a NUNOTA such as 0.5 counts as zero
		// and leaves the field untouched.
		if (imprimirObservacao) {
			if (nuNota.intValue() > 0) {
				final JRFillField obsField = (JRFillField)this.fieldsMap.get("OBSERVACAO");
				final JRFillField baseRetencaoField = (JRFillField)this.fieldsMap.get("BASERETENCAO");
				final BigDecimal baseRetencao = BigDecimalUtil.getValueOrZero((BigDecimal)baseRetencaoField.getValue());
				if (baseRetencao.doubleValue() > 0) {
					final JRFillField icmsRetencaoField = (JRFillField)this.fieldsMap.get("ICMSRETENCAO");
					final BigDecimal icmsRetencao = BigDecimalUtil.getValueOrZero((BigDecimal)icmsRetencaoField.getValue());
					// This overwrites any existing observation rather than appending to it, so the
					// DIFICMS step below starts from this text.
					obsField.setValue("Base ST: " + BigDecimalUtil.formatCurrency(baseRetencao, 2) + " Vlr ST: " + BigDecimalUtil.formatCurrency(icmsRetencao, 2));
				}
			    final JRFillField difIcmsField = (JRFillField)this.fieldsMap.get("DIFICMS");
			    final BigDecimal difIcms = BigDecimalUtil.getValueOrZero((BigDecimal)difIcmsField.getValue());
			    if (difIcms.doubleValue() != 0) {
			    	// Uses the same key as obsField, so this reads the text possibly just set at
			    	// the ST step. Example: "NF x Diferença ICMS: 3,10" with DIFICMS 3.10 becomes
			    	// "NF x", then " Dif.ICMS: " and the formatted amount.
			    	final JRFillField obsFieldDifIcms = (JRFillField)this.fieldsMap.get("OBSERVACAO");
			    	String obs = (String)obsFieldDifIcms.getValue();
					obs = this.removeTextoPorRegex(DIF_ICMS_PATTERN, obs);
					final boolean temObs = !StringUtils.isEmpty(obs);
					obsField.setValue((temObs ? StringUtils.trim(obs.toString()) + " ": "") + "Dif.ICMS: " + BigDecimalUtil.formatCurrency(difIcms, 2));
			    }
			} else if (nuNota.intValue() < 0) {
				final JRFillField obsField = (JRFillField)this.fieldsMap.get("OBSERVACAO");
				final String obs = (String)obsField.getValue();
				// The check ignores case, so "nf-e denegada" also maps to "NF-e DENEGADA". A null
				// observation yields "CANCELADA".
				if ((obs != null) && (obs.toUpperCase().contains("DENEGADA"))) {
					obsField.setValue("NF-e DENEGADA");
				} else {
					obsField.setValue("CANCELADA");
				}
			}
		}
	}
	
	private String removeTextoPorRegex(Pattern pattern, String texto){
		if (StringUtils.isEmpty(texto)){
			return "";
		}
		final StringBuffer buff = new StringBuffer(texto);
		Matcher regexMatcher = pattern.matcher(buff);
		// After each removal the matcher is reset to scan from the start, since the buffer has
		// shifted, and the loop ends only when no match is left. Example: "A Diferença ICMS: 5 B"
		// becomes "A  B".
		while (regexMatcher.find()){
			buff.replace(regexMatcher.start(), regexMatcher.end(), "");
			regexMatcher.reset();
		}
		return buff.toString();
	}
}
