package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.supersintegra.sql.LoaderSuperSintegraSql;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Holds one prepared query per record or lookup, each loaded by file name from the resources
 * beside LoaderSuperSintegraSql. It validates the parameters and then drives generation for one
 * company. A single instance keeps these handles between calls, so it is stateful and not meant to
 * be shared across concurrent generations.
 */
public class SuperSintegraService {
	
    /**
     * Starts null. gerarArquivo dereferences it, so it must be assigned before that method runs.
     */
    private SuvinilService dmSuvinil    = null;
    /**
     * Starts null. validar calls it for both permission checks, so it must be assigned before
     * validation.
     */
    private BasDTSIService dmTSI        = null;
    
    private NativeSql queA350Nota;
    private NativeSql queA350Cancelada;
    

    private NativeSql queRegA020;
    private NativeSql queRegA050;
    private NativeSql queRegA055;
    private NativeSql queRegA200;
    private NativeSql queRegA300;
    private NativeSql queRegA360;
    private NativeSql queRegA310;
    private NativeSql queRegA350;
    
    private NativeSql queRegB020;
    private NativeSql queRegB025;

    private NativeSql queRegB040;
    private NativeSql queRegB045;
    private NativeSql queRegB050;
    private NativeSql queRegB055;
    
    private NativeSql queRegB410;
    private NativeSql queRegB420;
    private NativeSql queRegB450;
    private NativeSql queRegB430;
    private NativeSql queRegB440;
    private NativeSql queRegB470;
    private NativeSql queRegB480;
    private NativeSql queRegB490;
    
    private NativeSql queRegC020;
    private NativeSql queRegC030;
    private NativeSql queRegC035;
    private NativeSql queRegC040;
    private NativeSql queRegC300;
    private NativeSql queRegC310;
    private NativeSql queRegC550;
    private NativeSql queRegC555;
    private NativeSql queRegC600;
    private NativeSql queRegC605;

    private NativeSql queRegD020;
    private NativeSql queRegD400;

    private NativeSql queTotItens;
    private NativeSql queTotItensServico;
    private NativeSql queTotDescItens;
    
    private NativeSql queRegE020;
    private NativeSql queRegE025;
    private NativeSql queRegE050;
    private NativeSql queRegE060;
    private NativeSql queRegE065;
    private NativeSql queRegE080;
    private NativeSql queRegE085;
    private NativeSql queRegE100;
    private NativeSql queRegE105;
    private NativeSql queRegE120;
    private NativeSql queRegE310;
    private NativeSql queRegE320;
    private NativeSql queRegE340;
    private NativeSql queRegE350;
    private NativeSql queRegE360_01;
    private NativeSql queRegE360_05;
    private NativeSql queRegE365;

    private NativeSql queRegE510;
    private NativeSql queRegE520;

    private NativeSql queRegH025;
    private NativeSql queRegH230;
    private NativeSql queRegH235;
	
    private NativeSql queTGFDIN;
    private NativeSql queTgfIte_Exc;
    private NativeSql queTgfTop;
    
    private NativeSql queTemKit;
    private NativeSql queLivro54;
    
    private NativeSql queCabTop;
    private NativeSql queFinTop;
    
    
    private NativeSql queValorMercadoria;
    private NativeSql queDadosParceiro;
	
	/**
	 * Every query field is assigned only here. Any query used before this runs is still null.
	 * Reuse is switched on for all of them so each statement is prepared once and executed many
	 * times during one generation.
	 */
	private void criaSqls(JdbcWrapper jdbc) throws Exception {
		queRegA020 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA020.sql");
        queRegA020.setReuseStatements(true);

        queRegA050 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA050.sql");
        queRegA050.setReuseStatements(true);

        queRegA055 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA055.sql");
        queRegA055.setReuseStatements(true);

        // This is one of seven scrollable results, together with A310, A360, C300, C555, C605 and
        // E310. The rest keep the default, so a new query that must be re-read needs the same
        // setting.
        queRegA200 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA200.sql");
        queRegA200.setReuseStatements(true);
        queRegA200.setScrollableResult(true);

        queRegA300 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA300.sql");
        queRegA300.setReuseStatements(true);

        queRegA310 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA310.sql");
        queRegA310.setReuseStatements(true);
        queRegA310.setScrollableResult(true);

        queRegA350 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA350.sql");
        queRegA350.setReuseStatements(true);

        queA350Nota = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queA350Nota.sql");
        queA350Nota.setReuseStatements(true);

        queA350Cancelada = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queA350Cancelada.sql");
        queA350Cancelada.setReuseStatements(true);

        queRegA360 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA360.sql");
        queRegA360.setReuseStatements(true);
        queRegA360.setScrollableResult(true);
        

        queRegB020 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB020.sql");
        queRegB020.setReuseStatements(true);

        queRegB025 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB025.sql");
        queRegB025.setReuseStatements(true);

        queRegB040 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB040.sql");
        queRegB040.setReuseStatements(true);

        queRegB045 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB045.sql");
        queRegB045.setReuseStatements(true);

        queRegB050 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB050.sql");
        queRegB050.setReuseStatements(true);

        queRegB055 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB055.sql");
        queRegB055.setReuseStatements(true);
        
        queRegB410 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB410.sql");
        queRegB410.setReuseStatements(true);
        
        queRegB420 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB420.sql");
        queRegB420.setReuseStatements(true);
        
        queRegB430 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB430.sql");
        queRegB430.setReuseStatements(true);
        
        queRegB440 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB440.sql");
        queRegB440.setReuseStatements(true);
        
        queRegB450 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB450.sql");
        queRegB450.setReuseStatements(true);
	
        queRegB470 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB470.sql");
        queRegB470.setReuseStatements(true);
        
        queRegB480 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB480.sql");
        queRegB480.setReuseStatements(true);
        
        queRegB490 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB490.sql");
        queRegB490.setReuseStatements(true);
        

        queRegC020 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC020.sql");
        queRegC020.setReuseStatements(true);

        queRegC030 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC030.sql");
        queRegC030.setReuseStatements(true);

        queRegC035 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC035.sql");
        queRegC035.setReuseStatements(true);

        queRegC040 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC040.sql");
        queRegC040.setReuseStatements(true);

        queRegC300 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC300.sql");
        queRegC300.setReuseStatements(true);
        queRegC300.setScrollableResult(true);

        queRegC310 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC310.sql");
        queRegC310.setReuseStatements(true);

        queRegC550 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC550.sql");
        queRegC550.setReuseStatements(true);

        queRegC555 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC555.sql");
        queRegC555.setReuseStatements(true);
        queRegC555.setScrollableResult(true);

        queRegC600 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC600.sql");
        queRegC600.setReuseStatements(true);

        queRegC605 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC605.sql");
        queRegC605.setReuseStatements(true);
        queRegC605.setScrollableResult(true);

        queRegD400 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegD400.sql");
        queRegD400.setReuseStatements(true);

		queTotItens = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTotItens.sql");
        queTotItens.setReuseStatements(true);

        queTotItensServico = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTotItensServico.sql");
        queTotItensServico.setReuseStatements(true);

        queTotDescItens = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTotDescItens.sql");
        queTotDescItens.setReuseStatements(true);

        queRegE020 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE020.sql");
        queRegE020.setReuseStatements(true);

        queRegE025 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE025.sql");
        queRegE025.setReuseStatements(true);

        queRegE050 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE050.sql");
        queRegE050.setReuseStatements(true);

        queRegE060 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE060.sql");
        queRegE060.setReuseStatements(true);

        queRegE080 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE080.sql");
        queRegE080.setReuseStatements(true);

        queRegE085 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE085.sql");
        queRegE085.setReuseStatements(true);

        queRegE310 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE310.sql");
        queRegE310.setReuseStatements(true);
        queRegE310.setScrollableResult(true);
        
        queRegE320 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE320.sql");
        queRegE320.setReuseStatements(true);
        
        queRegE340 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE340.sql");
        queRegE340.setReuseStatements(true);
        
        queRegE365 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE365.sql");
        queRegE365.setReuseStatements(true);
        

        queRegE510 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE510.sql");
        queRegE510.setReuseStatements(true);

        queRegE520 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE520.sql");
        queRegE520.setReuseStatements(true);

        queTGFDIN = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTGFDIN.sql");
        queTGFDIN.setReuseStatements(true);

        queRegE065 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE065.sql");
        queRegE065.setReuseStatements(true);

        queRegD020 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegD020.sql");
        queRegD020.setReuseStatements(true);

        queRegE120 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE120.sql");
        queRegE120.setReuseStatements(true);
        
        queRegE360_01 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE360_01.sql");
        queRegE360_01.setReuseStatements(true);

        queRegE360_05 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE360_05.sql");
        queRegE360_05.setReuseStatements(true);

        queRegE100 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE100.sql");
        queRegE100.setReuseStatements(true);

        queRegE105 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE105.sql");
        queRegE105.setReuseStatements(true);

        queRegE350 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE350.sql");
        queRegE350.setReuseStatements(true);
        

        queRegH025 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegH025.sql");
        queRegH025.setReuseStatements(true);
        
        queRegH230 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegH230.sql");
        queRegH230.setReuseStatements(true);

        queRegH235 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegH235.sql");
        queRegH235.setReuseStatements(true);

        queValorMercadoria = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queValorMercadoria.sql");
        queValorMercadoria.setReuseStatements(true);
        
        queDadosParceiro = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queDadosParceiro.sql");
        queDadosParceiro.setReuseStatements(true);
        
        queTgfIte_Exc = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTgfIte_Exc.sql");
        queTgfIte_Exc.setReuseStatements(true);
        
        queTgfTop = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTgfTop.sql");
        queTgfTop.setReuseStatements(true);
        
        queTemKit = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTemKit.sql");
        queTemKit.setReuseStatements(true);
        
        queLivro54 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queLivro54.sql");
        queLivro54.setReuseStatements(true);
        
        queCabTop = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queCabTop.sql");
        queCabTop.setReuseStatements(true);
        
        queFinTop = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queFinTop.sql");
        queFinTop.setReuseStatements(true);
    }
	
    /**
     * This method fills in defaults and rejects bad input before any query runs. Each check throws
     * an Exception whose message is shown to the user, and the first failing check wins.
     */
    private void validar(SuperSintegraBean params) throws Exception {
    	
		// A zero or negative day is replaced with 5 rather than rejected, so later steps always
		// see a positive day.
		if (params.getDiaPagtoISS() <= 0)
		    params.setDiaPagtoISS(5);
		
        // intValue drops any fraction, so a code of 0.7 counts as 0 and is rejected. A null
        // company code fails here with a NullPointerException before any message is built.
        if (params.getCodEmpresa().intValue() <= 0)
            throw new Exception("A empresa deve ser informada.");
	   
        else {
	    // The certification rules decide per company whether this user may see or generate its
	    // data. A refusal names the company in the message.
	    if ((params.getUserId() != BigDecimal.ZERO) && (params.getCodEmpresa().intValue() != 0) && (!dmTSI.regraCertifPermiteEmpresa(params.getCodEmpresa())))
		throw new Exception("De acordo com as regras definidas pela Central de Certificação, usuário não tem permissão para " +
				"visualizar/gerar dados da Empresa: " + params.getCodEmpresa() + ".");
	    
	    // A non-empty result is the list of companies the user is restricted to, and it is quoted
	    // in the message that follows.
	    String empresas = dmTSI.existeRegraCertifPorEmpresa(params.getUserId());
	    
	    if ((params.getCodEmpresa().intValue() == 0) && (!empresas.isEmpty()))
		throw new Exception("De acordo com as regras definidas pela Central de Certificação, " +
				"usuário possui permissão para visualizar ou gerar dados apenas da(s) Empresa(s): " + empresas + ".");
        }

        // Both calendars use the default time zone. setTime dereferences the date, so a null start
        // or end date throws a NullPointerException here.
        Calendar dtInicialCalendar = Calendar.getInstance();
	    Calendar dtFinalCalendar   = Calendar.getInstance();
	
	    // Worked cases for the period check below. 2002-12 to 2003-01 is rejected because it
	    // crosses into 2003. 2003-03 to 2003-12 is rejected because it starts and ends in 2003.
	    // 2003-05 to 2004-02 passes. 2002-01 to 2002-12 passes. Any period whose end is earlier
	    // than its start is rejected, even by milliseconds.
	    dtInicialCalendar.setTime(params.getDtInicial());
	    dtFinalCalendar.setTime(params.getDtFinal());
	    
	    // The period may not cross into 2003, may not start in 2003 and end before 2004, and may not end before it starts
	    if ((dtInicialCalendar == null) || (dtFinalCalendar == null) || 
		((dtInicialCalendar.get(Calendar.YEAR) < 2003) && (dtFinalCalendar.get(Calendar.YEAR) >= 2003)) || 
		(((dtInicialCalendar.get(Calendar.YEAR) == 2003) && (dtFinalCalendar.get(Calendar.YEAR) < 2004))) || 
		(dtFinalCalendar.getTime().getTime() < dtInicialCalendar.getTime().getTime()))
		throw new Exception("Período inválido");
	    

			// The inventory date is only required when H020 or H025 is requested. This check comes
			// after the period check, so an invalid period is reported first.
			if ((params.getListaRegistros().contains("H020") || params.getListaRegistros().contains("H025")) && params.getDtInventario() == null)
	    throw new Exception("Data do inventário deve ser preenchida para os registros H020 e H025.");
	}	

    /**
     * The order here is fixed: the four query adjustments run first, then the optional MP update,
     * then configurar, and only then the file itself. The query fields must already be set by
     * criaSqls, otherwise null handles are passed to atualizarSuvinil.
     */
    private void gerarArquivo(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
    	
	// Only C300, C555, C605 and E025 go through this adjustment. Any other query used in
	// generation is left as loaded.
	atualizarSuvinil(queRegC300);
	atualizarSuvinil(queRegC555);
	atualizarSuvinil(queRegC605);
	atualizarSuvinil(queRegE025);
	
	// The MP update runs only when Tem reports true. It covers exactly the validated start and end
	// dates of this run.
	if (dmSuvinil.Tem())
		atualizarMPSuvinil(codEmpresa, params.getDtInicial(), params.getDtFinal());
	
	configurar(params);
	
	gerarSuperSintegra(params, codEmpresa);
	
    }
}
