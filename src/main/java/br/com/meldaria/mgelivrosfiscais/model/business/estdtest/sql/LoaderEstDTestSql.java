package br.com.meldaria.mgelivrosfiscais.model.business.estdtest.sql;

//essa classe existe apenas para receber o arquivo formatado como .sql
public class LoaderEstDTestSql {
}
