/*
 * Represents one row of the ISS tributação table: a numeric tax code, a description and a
 * one-letter flag. EstdImp builds its rows at construction and searches them by flag to pick the
 * code for a company. The setters allow a row to be changed in place.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.estdimp;

import java.math.BigDecimal;

public class TabTributacaoISS {
    BigDecimal codTrib;
    String descricao;
    String tributacao;
    public TabTributacaoISS(BigDecimal codTrib, String descricao, String tributacao){
        this.codTrib = codTrib;
        this.descricao = descricao;
        this.tributacao = tributacao;
    }

    public BigDecimal getCodTrib() {
        return codTrib;
    }

    public void setCodTrib(BigDecimal codTrib) {
        this.codTrib = codTrib;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getTributacao() {
        return tributacao;
    }

    public void setTributacao(String tributacao) {
        this.tributacao = tributacao;
    }
}
