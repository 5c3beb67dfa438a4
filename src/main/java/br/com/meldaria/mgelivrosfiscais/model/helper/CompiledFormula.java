/*
 * Contract for a prepared formula; evaluate returns its result as a plain Object.
 */
package br.com.meldaria.mgelivrosfiscais.model.helper;

public interface CompiledFormula
{
  public abstract Object evaluate();
}
