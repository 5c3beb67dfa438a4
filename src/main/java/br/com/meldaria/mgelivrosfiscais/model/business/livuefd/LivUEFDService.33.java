package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import com.meldaria.util.JdbcUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LivUEFDService {
    private int qtdRegBlocoD;

	private int qtdRegD001;

	private int qtdRegD100;

	private int qtdRegD101;

	private int qtdRegD110;

	private int qtdRegD120;

	private int qtdRegD130;

	private int qtdRegD140;

	private int qtdRegD150;

	private int qtdRegD160;

	private int qtdRegD161;

	private int qtdRegD170;

	private int qtdRegD180;

	private int qtdRegD190;

	private int qtdRegD195;

	private int qtdRegD197;

	private int qtdRegD500;

	private int qtdRegD510;

	private int qtdRegD520;

	private int qtdRegD530;

	private int qtdRegD590;

	private int qtdRegD600;

	private int qtdRegD610;

	private int qtdRegD620;

	private int qtdRegD690;

	private int qtdRegD990;

	NativeSql queRegD100;

	NativeSql queRegD500;

	private List<QueMRegC195Bean> queMRegC195 = new ArrayList<>();
    private Map<Integer, List<QueMRegC197Bean>> queMRegC197 = new HashMap<>();
    private List<QueMRegD100Bean> queMRegD100 = new ArrayList<>();
    private List<QueMRegD101Bean> queMRegD101 = new ArrayList<>();
    private List<QueMRegD110Bean> queMRegD110 = new ArrayList<>();
    private List<QueMRegD120Bean> queMRegD120 = new ArrayList<>();
    private List<QueMRegD130Bean> queMRegD130 = new ArrayList<>();
    private List<QueMRegD140Bean> queMRegD140 = new ArrayList<>();
    private List<QueMRegD150Bean> queMRegD150 = new ArrayList<>();
    private List<QueMRegD160Bean> queMRegD160 = new ArrayList<>();
    private List<QueMRegD161Bean> queMRegD161 = new ArrayList<>();
    private List<QueMRegD170Bean> queMRegD170 = new ArrayList<>();
    private List<QueMRegD180Bean> queMRegD180 = new ArrayList<>();
    private Map<String, QueMRegD190Bean> queMRegD190 = new HashMap<>();
    private List<QueMRegD500Bean> queMRegD500 = new ArrayList<>();
    private List<QueMRegD510Bean> queMRegD510 = new ArrayList<>();
    private List<QueMRegD520Bean> queMRegD520 = new ArrayList<>();
    private List<QueMRegD530Bean> queMRegD530 = new ArrayList<>();
    private Map<String, QueMRegD590Bean> queMRegD590 = new HashMap<>();
    private List<QueMAuxD600Bean> queMAuxD600 = new ArrayList<>();
    private List<QueMAuxD610Bean> queMAuxD610 = new ArrayList<>();
    private List<QueMRegD600Bean> queMRegD600 = new ArrayList<>();
    private List<QueMRegD610Bean> queMRegD610 = new ArrayList<>();
    private List<QueMRegD620Bean> queMRegD620 = new ArrayList<>();
    private List<QueMRegD690Bean> queMRegD690 = new ArrayList<>();
    private Map<String, List<rxMemD695Bean>> rxMemD695 = new TreeMap<>();

    // Generates block D of the EFD file: D001, the D100 and D500/D600 groups and the D990 closing record.
    private void geraBlocoD(LivUEFDBean parametro) throws Exception {
    	
    	
    	ResultSetDecorator rs_queRegD100 = null;
    	ResultSetDecorator rs_queRegD500 = null;

    	// With block D unmarked, nothing is written and the counters keep their previous values.
    	if(!blocoMarcado("D")) {
    		return;
    	}
    	
    	if(registroMarcado("D100", "")) {
    		rs_queRegD100 = abreRegD100(parametro);    		
    	}

    	// D695 with "S" also opens this query, because geraRegistroD001 reads it to decide whether
    	// the block has data.
    	if(registroMarcado("D500", "") || registroMarcado("D600", "") || registroMarcado("D695", "S")) {
    		rs_queRegD500 = abreRegD500(parametro);
    	}

    	try {
    		
    		// The counters are fields and keep their values from earlier runs. Resetting them here
    		// limits the 9900 and D990 totals to this run.
    		qtdRegD001 = 0;
    		qtdRegD100 = 0;
    		qtdRegD101 = 0;
    		qtdRegD110 = 0;
    		qtdRegD120 = 0;
    		qtdRegD130 = 0;
    		qtdRegD140 = 0;
    		qtdRegD150 = 0;
    		qtdRegD160 = 0;
    		qtdRegD161 = 0;
    		qtdRegD170 = 0;
    		qtdRegD180 = 0;
    		qtdRegD190 = 0;
    		qtdRegD195 = 0;
    		qtdRegD197 = 0;
    		qtdRegD500 = 0;
    		qtdRegD510 = 0;
    		qtdRegD520 = 0;
    		qtdRegD530 = 0;
    		qtdRegD590 = 0;
    		qtdRegD600 = 0;
    		qtdRegD610 = 0;
    		qtdRegD620 = 0;
    		qtdRegD690 = 0;
    		qtdRegD990 = 0;
    		
    		// This must run before the record writers. Its test calls next() on both result sets,
    		// which moves each cursor forward before gravaRegistroD100 and gravaRegistroD500
    		// receive them.
    		geraRegistroD001(parametro, rs_queRegD100, rs_queRegD500);

    		if(registroMarcado("D100", "")) {
    			gravaRegistroD100(parametro, rs_queRegD100);
    			
    			// Totalizadores
    			gravaRegistro9900("D100", qtdRegD100);
    			gravaRegistro9900("D101", qtdRegD101);
    			gravaRegistro9900("D110", qtdRegD110);
    			gravaRegistro9900("D120", qtdRegD120);
    			gravaRegistro9900("D130", qtdRegD130);
    			gravaRegistro9900("D140", qtdRegD140);
    			gravaRegistro9900("D150", qtdRegD150);
    			gravaRegistro9900("D160", qtdRegD160);
    			gravaRegistro9900("D161", qtdRegD161);
    			gravaRegistro9900("D170", qtdRegD170);
    			gravaRegistro9900("D180", qtdRegD180);
    			gravaRegistro9900("D190", qtdRegD190);
    			gravaRegistro9900("D195", qtdRegD195);
    			gravaRegistro9900("D197", qtdRegD197);

    		}

    		queMRegD100.clear();
    		queMRegD101.clear();
    		queMRegD110.clear();
    		queMRegD120.clear();
    		queMRegD130.clear();
    		queMRegD140.clear();
    		queMRegD150.clear();
    		queMRegD160.clear();
    		queMRegD161.clear();
    		queMRegD170.clear();
    		queMRegD180.clear();
    		queMRegD190.clear();

    		// The C195/C197 collections are emptied after the D100 group whether or not D100 was
    		// marked.
    		queMRegC195.clear();
    		queMRegC197.clear();

    		if(registroMarcado("D500", "") || registroMarcado("D600", "")) {

    			// The auxiliary lists go into this call, and queMAuxD600 is then handed to
    			// gravaRegistroD600. The condition includes D600 so that this call always precedes
    			// that one when D600 is marked.
    			gravaRegistroD500(parametro, rs_queRegD500, queMRegD500, queMRegD510, queMRegD520, queMRegD530, queMRegD590, queMAuxD600, queMAuxD610);

    			// Totalizadores
    			gravaRegistro9900("D500", qtdRegD500);
    			gravaRegistro9900("D510", qtdRegD510);
    			gravaRegistro9900("D520", qtdRegD520);
    			gravaRegistro9900("D530", qtdRegD530);
    			gravaRegistro9900("D590", qtdRegD590);

    			queMRegD500.clear();
    			queMRegD510.clear();
    			queMRegD520.clear();
    			queMRegD530.clear();
    			queMRegD590.clear();

    		}

    		if(registroMarcado("D600", "")) {
    			gravaRegistroD600(queMRegD600, queMRegD610, queMRegD620, queMRegD690, queMAuxD600);

    			// Totalizadores
    			gravaRegistro9900("D600", qtdRegD600);
    			gravaRegistro9900("D610", qtdRegD610);
    			gravaRegistro9900("D620", qtdRegD620);
    			gravaRegistro9900("D690", qtdRegD690);

    			// The auxiliary lists are emptied only in this branch, so with D500 marked and
    			// D600 not, they keep their contents.
    			queMAuxD600.clear();
    			queMAuxD610.clear();
    			queMRegD600.clear();
    			queMRegD610.clear();
    			queMRegD620.clear();
    			queMRegD690.clear();
    		}

    		if(registroMarcado("D990", "")) {
    			// D990 counts itself in the block total computed below.
    			qtdRegD990 = 1;
    		}

    		// Every counter of the block, D001 and D990 included, must be added here, or the D990
    		// total comes out short. Example: D001 1, two D100, one D190 and D990 1 give 5.
    		qtdRegBlocoD = qtdRegD001 + qtdRegD100 + qtdRegD101 + qtdRegD110 + qtdRegD120 + qtdRegD130 + qtdRegD140 +
    			qtdRegD150 + qtdRegD160 + qtdRegD161 + qtdRegD170 + qtdRegD180 + qtdRegD190 + qtdRegD195 + qtdRegD197 +
    			qtdRegD500 + qtdRegD510 + qtdRegD520 + qtdRegD530 + qtdRegD590 + qtdRegD600 + qtdRegD610 + qtdRegD620 +
    			qtdRegD690 + qtdRegD990;

    		geraTotalizador(parametro, "D990", qtdRegBlocoD);
    		gravaRegistro9900("D990", qtdRegD990);

    	} finally {
    		// Either result set is still null when none of the records that open it were selected.
    		JdbcUtils.closeResultSet(rs_queRegD100);
    		JdbcUtils.closeResultSet(rs_queRegD500);
    	}

    }

    private ResultSetDecorator abreRegD100(LivUEFDBean parametro) throws Exception {
    	// The shared queRegD100 is rebound with company and period on every call.
    	queRegD100.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    	queRegD100.setNamedParameter("DTINI", parametro.getDtInicial());
    	queRegD100.setNamedParameter("DTFIM", parametro.getDtFinal());
		return new ResultSetDecorator(queRegD100.executeQuery(), "queRegD100");
    }

    private ResultSetDecorator abreRegD500(LivUEFDBean parametro) throws Exception {
    	queRegD500.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    	queRegD500.setNamedParameter("DTINI", parametro.getDtInicial());
    	queRegD500.setNamedParameter("DTFIM", parametro.getDtFinal());
		return new ResultSetDecorator(queRegD500.executeQuery(), "queRegD500");
    }

    // D001 opening record: indicator "0" when the block has data, "1" otherwise.
    private void geraRegistroD001(LivUEFDBean parametro, ResultSetDecorator rs_queRegD100, ResultSetDecorator rs_queRegD500) throws Exception {

    	String strLinha;
    	String ind_dad;
    	
    	if(!registroMarcado("D001", "")) {
    		return;
    	}

    	// && binds tighter than ||, so the block has data when D100 is marked and its query has a
    	// row, or when the D500 query is open, has a row and D500, D600, or D695 with "S" and a
    	// non-empty rxMemD695 is marked. rs_queRegD100 is only read when D100 is marked, which is
    	// the same condition under which it was opened.
    	if(registroMarcado("D100", "") && rs_queRegD100.next()
    			|| rs_queRegD500 != null && rs_queRegD500.next()
   				&& (registroMarcado("D500", "") || registroMarcado("D600", "")
   						|| registroMarcado("D695", "S") && !rxMemD695.isEmpty())) {
    		ind_dad = "0";
    	} else {
    		ind_dad = "1";
    	}
        
        strLinha = "|D001|" + ind_dad + "|";
        insereLinhaEFD(parametro, strLinha);
        qtdRegD001 = 1;

        gravaRegistro9900("D001", qtdRegD001);
    }

}
