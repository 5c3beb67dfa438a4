package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegM400Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegM410Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegM800Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegM810Bean;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Writes blocks A, C, D and M of the EFD PIS/COFINS file and keeps the per-register counts that
 * feed the 990 and 9900 totals. All counters and the current establishment are instance fields, so
 * two generations running at the same time on one instance would mix their counts.
 */
public class EfdPisCofinsFileService {

    private DynamicVO empMatriz                  = null;
    private DynamicVO empSendoGerada             = null;

    private LivDEFD dmEFD                = null;
    private EstBibService estBib                 = null;
    private BasDTSIService dmTSI                 = null;

    private Collection<DynamicVO> dadosFiliaisVO = null;


    private BigDecimal fEmpresa;
    private BigDecimal fEstabelecimento;

    private int qtdRegBlocoA;
    private int qtdRegA001;
    private int qtdRegA010;
    private int qtdRegA100;
    private int qtdRegA110;
    private int qtdRegA111;
    private int qtdRegA120;
    private int qtdRegA170;
    private int qtdRegA990;

    private int qtdRegBlocoC;
    private int qtdRegC001;
    private int qtdRegC010;
    private int qtdRegC100;
    private int qtdRegC110;
    private int qtdRegC111;
    private int qtdRegC120;
    private int qtdRegC170;
    private int qtdRegC180;
    private int qtdRegC181;
    private int qtdRegC185;
    private int qtdRegC188;
    private int qtdRegC190;
    private int qtdRegC191;
    private int qtdRegC195;
    private int qtdRegC198;
    private int qtdRegC199;
    private int qtdRegC380;
    private int qtdRegC381;
    private int qtdRegC385;
    private int qtdRegC395;
    private int qtdRegC396;
    private int qtdRegC400;
    private int qtdRegC405;
    private int qtdRegC481;
    private int qtdRegC485;
    private int qtdRegC489;
    private int qtdRegC490;
    private int qtdRegC491;
    private int qtdRegC495;
    private int qtdRegC499;
    private int qtdRegC500;
    private int qtdRegC501;
    private int qtdRegC505;
    private int qtdRegC509;
    private int qtdRegC600;
    private int qtdRegC601;
    private int qtdRegC605;
    private int qtdRegC609;
    private int qtdRegC800;
    private int qtdRegC810;
    private int qtdRegC860;
    private int qtdRegC870;
    private int qtdRegC990;
    private int qtdRegC175;


    private int qtdRegBlocoD;
    private int qtdRegD001;
    private int qtdRegD010;
    private int qtdRegD100;
    private int qtdRegD101;
    private int qtdRegD105;
    private int qtdRegD111;
    private int qtdRegD200;
    private int qtdRegD201;
    private int qtdRegD205;
    private int qtdRegD209;
    private int qtdRegD500;
    private int qtdRegD501;
    private int qtdRegD505;
    private int qtdRegD509;
    private int qtdRegD600;
    private int qtdRegD601;
    private int qtdRegD605;
    private int qtdRegD990;


    private int qtdRegBlocoM;
    private int qtdRegM001;
    private int qtdRegM400;
    private int qtdRegM410;
    private int qtdRegM800;
    private int qtdRegM810;
    private int qtdRegM990;



    private void geraBlocoA(EfdPisConfinsBean params ) throws Exception {
        if( !dmEFD.blocoMarcado("A") ) return;

        // Counters are reset on every call, so a repeated generation starts again at zero.
        qtdRegA001 = qtdRegA010 = qtdRegA100 = qtdRegA110 = qtdRegA111 = qtdRegA120 = qtdRegA170 = qtdRegA990 = 0;

        if(dmEFD.registroMarcado("A001")) {geraRegistroA001(params);}

        if(dmEFD.registroMarcado("A010")) {

            // prepararEmpresaUnificada takes no arguments, so fEstabelecimento and empSendoGerada
            // must be set before each call. The matriz always goes first, then each filial.
            fEstabelecimento  = fEmpresa;
            empSendoGerada    = empMatriz;
            prepararEmpresaUnificada();
            geraRegistroA010(params);

            // dadosFiliaisVO must already be loaded here. With an empty collection, only the
            // matriz is generated.
            for(DynamicVO vo : dadosFiliaisVO){

                fEstabelecimento = vo.asBigDecimal("CODEMP");
                this.empSendoGerada  = vo;
                prepararEmpresaUnificada();

                BackgroundProcess.getInstance().isCanceledProcess();
                geraRegistroA010(vo.asBigDecimal("CODEMP"), params);
            }

            // Counts build up across the matriz and every filial, so the 9900 lines are written
            // once after the loop, one per register type. When A010 is not marked, none of these
            // are written.
            dmEFD.gravaRegistro9900("A010", qtdRegA010);
            dmEFD.gravaRegistro9900("A100", qtdRegA100);
            dmEFD.gravaRegistro9900("A110", qtdRegA110);
            dmEFD.gravaRegistro9900("A111", qtdRegA111);
            dmEFD.gravaRegistro9900("A120", qtdRegA120);
            dmEFD.gravaRegistro9900("A170", qtdRegA170);
        }

        // The 990 closing line counts itself, so it is set to 1 before the block total. For
        // example, A001=1, A010=2, A100=5 and A990=1 give 9.
        if(dmEFD.registroMarcado("A990")){qtdRegA990 = 1;}

        qtdRegBlocoA = qtdRegA001 + qtdRegA010 + qtdRegA100 + qtdRegA110 + qtdRegA111 + qtdRegA120 + qtdRegA170 + qtdRegA990;

        if(dmEFD.registroMarcado("A990")){geraTotalizador("A990", qtdRegBlocoA);}

        // A 9900 line for A990 is always written, with 0 when A990 is not marked.
        dmEFD.gravaRegistro9900("A990", qtdRegA990);

    }




    private void geraBlocoC(EfdPisConfinsBean params) throws Exception {
        if( !dmEFD.blocoMarcado("C") ) return;

        qtdRegC001 = qtdRegC010 = qtdRegC100 = qtdRegC110 = qtdRegC111 =
        qtdRegC120 = qtdRegC170 = qtdRegC175 = qtdRegC180 = qtdRegC181 = qtdRegC185 =
        qtdRegC188 = qtdRegC190 = qtdRegC191 = qtdRegC195 = qtdRegC198 =
        qtdRegC199 = qtdRegC380 = qtdRegC381 = qtdRegC385 = qtdRegC395 = qtdRegC396 =
        qtdRegC400 = qtdRegC405 = qtdRegC481 = qtdRegC485 = qtdRegC489 = qtdRegC490 =
        qtdRegC491 = qtdRegC495 = qtdRegC499 = qtdRegC500 = qtdRegC501 =
        qtdRegC505 = qtdRegC509 = qtdRegC600 = qtdRegC601 = qtdRegC605 =
        qtdRegC609 = qtdRegC800 = qtdRegC810 = qtdRegC860 = qtdRegC870 =
        qtdRegC990 = 0;


        if(dmEFD.registroMarcado("C001")) {geraRegistroC001(params);}

        if(dmEFD.registroMarcado("C010")) {

            fEstabelecimento  = fEmpresa;
            empSendoGerada    = empMatriz;
            prepararEmpresaUnificada();
            geraRegistroC010(params);

            for(DynamicVO vo : dadosFiliaisVO){

                fEstabelecimento  = vo.asBigDecimal("CODEMP");
                this.empSendoGerada     = vo;
                prepararEmpresaUnificada();

                BackgroundProcess.getInstance().isCanceledProcess();
                geraRegistroC010(vo.asBigDecimal("CODEMP"), params);
            }

            dmEFD.gravaRegistro9900("C010", qtdRegC010);
            dmEFD.gravaRegistro9900("C100", qtdRegC100);
            dmEFD.gravaRegistro9900("C110", qtdRegC110);
            dmEFD.gravaRegistro9900("C111", qtdRegC111);
            dmEFD.gravaRegistro9900("C120", qtdRegC120);
            dmEFD.gravaRegistro9900("C170", qtdRegC170);
            dmEFD.gravaRegistro9900("C175", qtdRegC175);
            dmEFD.gravaRegistro9900("C180", qtdRegC180);
            dmEFD.gravaRegistro9900("C181", qtdRegC181);
            dmEFD.gravaRegistro9900("C185", qtdRegC185);
            dmEFD.gravaRegistro9900("C188", qtdRegC188);
            dmEFD.gravaRegistro9900("C190", qtdRegC190);
            dmEFD.gravaRegistro9900("C191", qtdRegC191);
            dmEFD.gravaRegistro9900("C195", qtdRegC195);
            dmEFD.gravaRegistro9900("C198", qtdRegC198);
            dmEFD.gravaRegistro9900("C199", qtdRegC199);
            dmEFD.gravaRegistro9900("C380", qtdRegC380);
            dmEFD.gravaRegistro9900("C381", qtdRegC381);
            dmEFD.gravaRegistro9900("C385", qtdRegC385);
            dmEFD.gravaRegistro9900("C395", qtdRegC395);
            dmEFD.gravaRegistro9900("C396", qtdRegC396);
            dmEFD.gravaRegistro9900("C400", qtdRegC400);
            dmEFD.gravaRegistro9900("C405", qtdRegC405);
            dmEFD.gravaRegistro9900("C481", qtdRegC481);
            dmEFD.gravaRegistro9900("C485", qtdRegC485);
            dmEFD.gravaRegistro9900("C489", qtdRegC489);
            dmEFD.gravaRegistro9900("C490", qtdRegC490);
            dmEFD.gravaRegistro9900("C491", qtdRegC491);
            dmEFD.gravaRegistro9900("C495", qtdRegC495);
            dmEFD.gravaRegistro9900("C499", qtdRegC499);
            dmEFD.gravaRegistro9900("C500", qtdRegC500);
            dmEFD.gravaRegistro9900("C501", qtdRegC501);
            dmEFD.gravaRegistro9900("C505", qtdRegC505);
            dmEFD.gravaRegistro9900("C509", qtdRegC509);
            dmEFD.gravaRegistro9900("C600", qtdRegC600);
            dmEFD.gravaRegistro9900("C601", qtdRegC601);
            dmEFD.gravaRegistro9900("C605", qtdRegC605);
            dmEFD.gravaRegistro9900("C609", qtdRegC609);
            dmEFD.gravaRegistro9900("C800", qtdRegC800);
            dmEFD.gravaRegistro9900("C810", qtdRegC810);
            dmEFD.gravaRegistro9900("C860", qtdRegC860);
            dmEFD.gravaRegistro9900("C870", qtdRegC870);

        }

        if(dmEFD.registroMarcado("C990")) {qtdRegC990 = 1;}

        qtdRegBlocoC = qtdRegC001 + qtdRegC010 + qtdRegC100 + qtdRegC110 + qtdRegC111 +
                qtdRegC120 + qtdRegC170 + qtdRegC175 + qtdRegC180 + qtdRegC181 + qtdRegC185 +
                qtdRegC188 + qtdRegC190 + qtdRegC191 + qtdRegC195 + qtdRegC198 +
                qtdRegC199 + qtdRegC380 + qtdRegC381 + qtdRegC385 + qtdRegC395 + qtdRegC396 +
                qtdRegC400 + qtdRegC405 + qtdRegC481 + qtdRegC485 + qtdRegC489 + qtdRegC490 +
                qtdRegC491 + qtdRegC495 + qtdRegC499 + qtdRegC500 + qtdRegC501 +
                qtdRegC505 + qtdRegC509 + qtdRegC600 + qtdRegC601 + qtdRegC605 +
                qtdRegC609 + qtdRegC800 + qtdRegC810 + qtdRegC860 + qtdRegC870 +
                qtdRegC990;

        // Unlike block A, the C closing line depends on podeGerar, while its count still depends
        // on registroMarcado.
        if (dmEFD.podeGerar("C990")) {geraTotalizador("C990", qtdRegBlocoC);}

        dmEFD.gravaRegistro9900("C990", qtdRegC990);

    }

    private void geraBlocoD(EfdPisConfinsBean params) throws Exception {
        if( !dmEFD.blocoMarcado("D") ) return;
        qtdRegD001 = qtdRegD010 = qtdRegD100 =
        qtdRegD101 = qtdRegD105 = qtdRegD111 = qtdRegD200 =
        qtdRegD201 = qtdRegD205 = qtdRegD209 = qtdRegD500 =
        qtdRegD501 = qtdRegD505 = qtdRegD509 = qtdRegD600 =
        qtdRegD601 = qtdRegD605 = qtdRegD990 = 0;


        if (dmEFD.registroMarcado("D001")) {geraRegistroD001(params.getCodEmpresa());}
        if (dmEFD.registroMarcado("D010")) {
            fEstabelecimento  = fEmpresa;
            empSendoGerada    = empMatriz;
            prepararEmpresaUnificada();
            geraRegistroD010(params.getCodEmpresa(), params);

            for(DynamicVO vo : dadosFiliaisVO){
                fEstabelecimento  = vo.asBigDecimal("CODEMP");
                this.empSendoGerada     = vo;
                prepararEmpresaUnificada();

                BackgroundProcess.getInstance().isCanceledProcess();
                geraRegistroD010(vo.asBigDecimal("CODEMP"), params);
            }

            dmEFD.gravaRegistro9900("D010", qtdRegD010);
            dmEFD.gravaRegistro9900("D100", qtdRegD100);
            dmEFD.gravaRegistro9900("D101", qtdRegD101);
            dmEFD.gravaRegistro9900("D105", qtdRegD105);
            dmEFD.gravaRegistro9900("D111", qtdRegD111);
            dmEFD.gravaRegistro9900("D200", qtdRegD200);
            dmEFD.gravaRegistro9900("D201", qtdRegD201);
            dmEFD.gravaRegistro9900("D205", qtdRegD205);
            dmEFD.gravaRegistro9900("D209", qtdRegD209);
            dmEFD.gravaRegistro9900("D500", qtdRegD500);
            dmEFD.gravaRegistro9900("D501", qtdRegD501);
            dmEFD.gravaRegistro9900("D505", qtdRegD505);
            dmEFD.gravaRegistro9900("D509", qtdRegD509);
            dmEFD.gravaRegistro9900("D600", qtdRegD600);
            dmEFD.gravaRegistro9900("D601", qtdRegD601);
            dmEFD.gravaRegistro9900("D605", qtdRegD605);

        }

        if(dmEFD.registroMarcado("D990")) {qtdRegD990 = 1;}
        qtdRegBlocoD = qtdRegD001 + qtdRegD010 + qtdRegD100 +
                qtdRegD101 + qtdRegD105 + qtdRegD111 + qtdRegD200 +
                qtdRegD201 + qtdRegD205 + qtdRegD209 + qtdRegD500 +
                qtdRegD501 + qtdRegD505 + qtdRegD509 + qtdRegD600 +
                qtdRegD601 + qtdRegD605 + qtdRegD990;

        if (dmEFD.podeGerar("D990")) {geraTotalizador("D990", qtdRegBlocoD);}
        dmEFD.gravaRegistro9900("D990", qtdRegD990);
    }



    /**
     * Unlike A, C and D, the M registers are not generated per establishment. They come from the
     * M410 and M810 entries already collected in dmEFD.
     */
    private void geraBlocoM(EfdPisConfinsBean params ) throws Exception {
        if( !dmEFD.blocoMarcado("M") ) return;

        qtdRegM001 = qtdRegM400 = qtdRegM410 = qtdRegM800 = qtdRegM810 = qtdRegM990 = 0;

        if ( dmEFD.registroMarcado("M001") ) {

            geraRegistroM001(params.getCodEmpresa());

        }

        // Aggregation has to run before generation, because geraRegistroM400 only writes what
        // gravaRegistroM400 put into cliMRegM400.
        gravaRegistroM400();
        qtdRegM400 = geraRegistroM400();

        gravaRegistroM800();
        qtdRegM800 = geraRegistroM800();

        if(dmEFD.registroMarcado("M990")) {qtdRegM990 = 1;}
        // This sum must come after both generate calls, since they are the only place qtdRegM410
        // and qtdRegM810 grow.
        qtdRegBlocoM = qtdRegM001 + qtdRegM400 + qtdRegM410 + qtdRegM800 + qtdRegM810 + qtdRegM990;

        dmEFD.gravaRegistro9900("M400", qtdRegM400);
        dmEFD.gravaRegistro9900("M410", qtdRegM410);
        dmEFD.gravaRegistro9900("M800", qtdRegM800);
        dmEFD.gravaRegistro9900("M810", qtdRegM810);

        if (dmEFD.podeGerar("M990")) {geraTotalizador("M990", qtdRegBlocoM);}
        dmEFD.gravaRegistro9900("M990", qtdRegM990);

    }

    /**
     * Returns the number of M800 lines written, and 0 when M800 is not marked.
     */
    private int geraRegistroM800() throws Exception {

        if ( !dmEFD.registroMarcado("M800") ) return 0;

        int result = 0;

        for ( String key : dmEFD.cliMRegM800.keySet() ) {

            cliMRegM800Bean regM800 = dmEFD.cliMRegM800.get(key);

            insereLinhaTxt(regM800, regM800.getReg());

            result++;

            // Each M800 line is followed by its M810 children, so cliMRegM810List must be keyed
            // the same way as cliMRegM800, by CST COFINS, or the children come out under no
            // parent. The M810 count builds up here as a side effect.
            qtdRegM810 += geraRegistroComum("M810", dmEFD.cliMRegM810List.get(key));

        }

        // The maps are emptied after writing, so a second call in the same run writes nothing new
        // and repeats no lines.
        dmEFD.cliMRegM800.clear();

        dmEFD.cliMRegM810.clear();
        dmEFD.cliMRegM810List.clear();

        return result;

    }

    /**
     * Rebuilds the M800 totals from the collected M810 entries, one entry per CST COFINS. For
     * example, M810 values of 100 and 50 under the same CST give a single M800 with VlTotRec 150.
     */
    private void gravaRegistroM800() throws Exception {

        if ( !dmEFD.registroMarcado("M800") ) return;

        // Cleared first so totals from an earlier run are not added twice.
        dmEFD.cliMRegM800.clear();

        for ( String key : dmEFD.cliMRegM810.keySet() ) {

            cliMRegM810Bean regM810 = dmEFD.cliMRegM810.get(key);

            cliMRegM800Bean regM800 = dmEFD.cliMRegM800.get( regM810.getCstCofins() );

            if ( regM800 != null ) {

                regM800.setVlTotRec( regM800.getVlTotRec().add( regM810.getVlRec() ) );

            } else {

                regM800 = new cliMRegM800Bean();

                regM800.setReg("M800");
                regM800.setCstCofins( regM810.getCstCofins() );
                regM800.setVlTotRec( regM810.getVlRec() );
                regM800.setCodCta("");
                regM800.setDescCompl("");
                dmEFD.cliMRegM800.put( regM810.getCstCofins(), regM800 );

            }

        }


    }

    /**
     * Returns the number of M400 lines written, and 0 when M400 is not marked.
     */
    private int geraRegistroM400() throws Exception {

        if ( !dmEFD.registroMarcado("M400") ) return 0;

        int result = 0;

        for ( String key : dmEFD.cliMRegM400.keySet() ) {

            cliMRegM400Bean regM400 = dmEFD.cliMRegM400.get(key);

            insereLinhaTxt(regM400, regM400.getReg());

            result++;

            // The M410 list is looked up with the M400 key, so it must be keyed by CST PIS.
            qtdRegM410 += geraRegistroComum("M410", dmEFD.cliMRegM410List.get(key));

        }

        // Emptied after writing, like the M800 maps, so nothing carries over into another
        // generation.
        dmEFD.cliMRegM400.clear();

        dmEFD.cliMRegM410.clear();
        dmEFD.cliMRegM410List.clear();

        return result;

    }

    /**
     * Rebuilds the M400 totals from the collected M410 entries, one entry per CST PIS. The first
     * M410 for a CST sets the total and later ones add to it.
     */
    private void gravaRegistroM400() throws Exception {

        if ( !dmEFD.registroMarcado("M400") ) return;

        dmEFD.cliMRegM400.clear();

        for ( String key : dmEFD.cliMRegM410.keySet() ) {

            cliMRegM410Bean regM410 = dmEFD.cliMRegM410.get(key);

            cliMRegM400Bean regM400 = dmEFD.cliMRegM400.get( regM410.getCstPis() );

            if ( regM400 != null ) {

                regM400.setVlTotRec( regM400.getVlTotRec().add( regM410.getVlRec() ) );

            } else {

                regM400 = new cliMRegM400Bean();

                regM400.setReg("M400");
                regM400.setCstPis( regM410.getCstPis() );
                regM400.setVlTotRec( regM410.getVlRec() );
                regM400.setCodCta("");
                regM400.setDescCompl("");
                dmEFD.cliMRegM400.put( regM400.getCstPis(), regM400 );

            }

        }


    }

    /**
     * Checks the parameters before generation. A negative company is rejected. Company 0 skips the
     * per-company permission check, and so does a global user code of 0.
     */
    private void validar( BigDecimal codEmpresas, String UF, BigDecimal codusuario, Timestamp datIni, Timestamp datFim ) throws Exception{
        if( codEmpresas.intValue() < 0 ) throw new Exception("A empresa deve ser informada.");
        if( UF.isEmpty() ) throw new Exception("Informe uma UF válida na lista de UFs.");
        if ((dmTSI.gloCodUsu.intValue() != 0) && (codEmpresas.intValue() != 0) && !dmTSI.regraCertifPermiteEmpresa(codEmpresas)) {
            throw new Exception("De acordo com as regras definidas pela Central de Certificação, \nusuário não tem permissão para visualizar/gerar dados da Empresa: "+codEmpresas.toString()+".");
        } else {
            // Company 0 is refused when the user has certification rules limited to certain
            // companies. The message lists the companies allowed.
            String strEmp = dmTSI.existeRegraCertifPorEmpresa(codusuario);
            if( (codEmpresas.intValue() == 0) && (strEmp.isEmpty() == false) ) throw new Exception("De acordo com as regras definidas pela Central de Certificação, \nusuário possui permissão para visualizar ou gerar dados apenas\nda(s) Empresa(s): "+strEmp+".");
        }
        // The period must not end before it starts, and must not end after the date
        // estBib.DataFimMes returns for datIni. The period therefore stays inside the month of
        // datIni.
        if( datFim.before(datIni) || datFim.after(estBib.DataFimMes(datIni)) ) throw new Exception("Período inválido.");
    }

}
