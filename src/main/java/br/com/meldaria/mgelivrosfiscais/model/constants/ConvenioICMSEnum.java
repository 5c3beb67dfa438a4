/*
 * Plain enum of three constants that carries no values or lookup methods.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public enum ConvenioICMSEnum
{
    ci31_99,
    ci69_02,
    ci76_03
}
