package br.com.meldaria.mgelivrosfiscais.model.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the formulas compiled during a book run, by their expression, so each is prepared once.
 * The cache lives across the run and is cleared when it ends.
 */
public class FormulaHelper {

	private static final Map<String, CompiledFormula> CACHE = new ConcurrentHashMap<String, CompiledFormula>();

	/**
	 * Drops every compiled formula, so the next run compiles them again.
	 */
	public static void clearCache() {
		CACHE.clear();
	}
}
