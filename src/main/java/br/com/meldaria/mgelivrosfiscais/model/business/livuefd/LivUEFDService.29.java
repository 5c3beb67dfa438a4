package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.TableTempUtils;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivUEFDService {

	private final Timestamp                 fDataCiapModC;
   	private boolean                         fbooConfirmouDescontoGrandeCarga;				//indica se confirmou que o
   	//usuário deseja enviar o desconto da grande
   	//carga no EFD
   	private int                             intContTemp;

   	private final int                       fintTIPTITDAE;

  /**
   * Wide precision keeps the share ratio exact enough that only the final 2-place rounding affects
   * the discount.
   */
  private static MathContext              mathContext                         = new MathContext(64, RoundingMode.HALF_UP);

  NativeSql                               queRegC100;
  NativeSql                               queRegC100Tmp;
  NativeSql                               queTGFINUC100;
  NativeSql                               queRegC350;
  NativeSql                               queRegC400;
  NativeSql                               queRegC500;
  NativeSql                               queRegG125;
  NativeSql                               queRegG126;
  NativeSql                               queReg1600;
  NativeSql                               queReg1200;
  NativeSql                               queTSIALTAnterior;
  NativeSql                               queTSICID;
  NativeSql                               queRegC112;
  NativeSqlDecorator                      queTotItens;

  ResultSetDecorator                      rs_queRegG125                       = null;
  ResultSetDecorator                      rs_queRegG126                       = null;
  ResultSetDecorator                      rs_queReg0000                       = null;
  ResultSetDecorator                      rs_queTotItens                      = null;

  	private List<String>                    cliEFD 											= null;

  private Map<String, QueMRegC110Bean>    queMRegC110               			= new TreeMap<String, QueMRegC110Bean>();
    private Map<String, QueMRegC111Bean>    queMRegC111               	    	= new TreeMap<String, QueMRegC111Bean>();
  private List<QueMRegC112Bean>           queMRegC112                 		= new ArrayList<QueMRegC112Bean>();

  private List<QueMReg9900Bean>           queMReg9900List             	= new ArrayList<QueMReg9900Bean>();

  private BasDTSIService                  dmTsi                               = null;

  JdbcWrapper                             jdbc;
  EntityFacade                            entityFacade;

  private BufferedWriter                  arqTemp                             = null;

  private void gravaRegistroC110( long CodObs, String ObsComplementar, BigDecimal NUNota,
    ResultSet rs_queRegC100, QueMRegC100Bean c100, ResultSetDecorator rs_queTemObsMarcada,
    Map<String, QueMRegC110Bean> queMRegC110,
    List<QueMRegC112Bean> queMRegC112,
    Map<String, QueMRegC111Bean> queMRegC111, LivUEFDBean parametro ) throws Exception
  {
    String strCompl = "";

    // C110 needs a marked observation and the C110 register enabled for the ENTSAI. It also needs
    // one of these: the note is not own issue (IND_EMIT "0"), the model is neither 55 nor 65, or
    // the parameter allows C110 for own-issued NF-e.
    if( rs_queTemObsMarcada.getInt( 1 ) != 0
      && ( !"0".equals( c100.getIndEmit() )
        || !Arrays.asList( 55, 65 ).contains( rs_queRegC100.getInt( "CODMODDOC" ) )
        || parametro.isGerarC110ParaNFEEmissaoPropria() )
      && registroMarcado( "C110", rs_queRegC100.getString( "ENTSAI" ) ) )
    {
      if( CodObs != 0)
      {
        String strCodObs = String.valueOf( CodObs );
        DynamicVO queDadosObs = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",BigDecimal.valueOf(CodObs));


        if( "I".equals( queDadosObs.asString( "GERAREFD")))
        {
          QueMRegC110Bean c110 = null;
          // One C110 per observation code across notes. guardarInf0450 runs only the first time a
          // code is seen.
          if( queMRegC110.containsKey( strCodObs ) )
          {
            c110 = queMRegC110.get( strCodObs );
          }
          else
          {

            guardarInf0450( CodObs );

            c110 = new QueMRegC110Bean();
            c110.setReg( "C110" );
            c110.setCod_inf( strCodObs );
          }

          if( "S".equals( queDadosObs.asString( "COMPLEMENTOEFD")))
          {
            // A NUNota of zero means no note header exists, so the caller's complementary text is
            // used instead.
            if( NUNota.compareTo( BigDecimal.ZERO) != 0 )
            {
                DynamicVO queCabObs = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",NUNota);
              strCompl = queCabObs.asString( "OBSERVACAO" );
            }
            else
              strCompl = ObsComplementar;
          }
          else
            strCompl = "";

          // A complement already contained in the accumulated text is not appended again. The
          // containment test uses the raw text before trimming and line-feed removal.
          if( StringUtils.isNotEmpty( strCompl ) && !c110.getTxt_compl().contains( strCompl ) )
          {
            strCompl = retirarLineFeed(strCompl.trim());

            if( "".equals( c110.getTxt_compl()) )
              c110.setTxt_compl( strCompl );
            else
              c110.setTxt_compl( c110.getTxt_compl() + " / " + strCompl );
          }

          // Stored under Cod_inf, which equals strCodObs, so an existing entry is replaced by its
          // updated self.
          queMRegC110.put( c110.getCod_inf(), c110 );
          
          // C111 and C112 are produced only for observations whose GERAREFD is "I".
          gravaRegistroC111( queDadosObs, rs_queRegC100, queMRegC111 );

          gravaRegistroC112( queDadosObs, rs_queRegC100, queMRegC112 );
        }
      }
    }
  }



  private void gravaRegistroC112(  DynamicVO queDadosObs, ResultSet rs_queRegC100, List<QueMRegC112Bean> queMRegC112 ) throws Exception
  {
    if( !registroMarcado( "C112", rs_queRegC100.getString( "ENTSAI" ) ) )
      return;

    if( "S".equals( queDadosObs.asString( "VINCDOCARREC") ) )
    {
      queRegC112.setNamedParameter("TIPTITGNREST",dmTsi.GetTSIParInteiro("TIPTITGNREST"));
      queRegC112.setNamedParameter("TIPTITDAE", fintTIPTITDAE );
      queRegC112.setNamedParameter("NUNOTA",rs_queRegC100.getBigDecimal("NUNOTA"));

      ResultSetDecorator rs_queRegC112 = new ResultSetDecorator( queRegC112.executeQuery(), "queRegC112" );
      try
      {
        while( rs_queRegC112.next() )
        {
          BackgroundProcess.getInstance().isCanceledProcess();
          
          // Rows without a positive title type produce no C112.
          if( rs_queRegC112.getInt( "CODTIPTIT") > 0 )
          {
            QueMRegC112Bean c112 = new QueMRegC112Bean();
            c112.setReg( "C112" );

            // The DAE title type maps to code "0"; every other type, including the GNRE-ST one,
            // maps to "1".
            if( rs_queRegC112.getInt( "CODTIPTIT") == fintTIPTITDAE )
              c112.setCod_da("0");
            else
              c112.setCod_da("1");

            c112.setUf( rs_queRegC112.getString( "UF") );

            // Document number 0 is written as an empty field.
            if( rs_queRegC112.getInt( "NUMNOTA") == 0)
              c112.setNum_da("");
            else
              c112.setNum_da( rs_queRegC112.getString( "NUMNOTA") );

            c112.setCod_aut( rs_queRegC112.getString( "HISTORICO").trim() );
            c112.setVl_da( rs_queRegC112.getBigDecimal( "VLRBAIXA") );

            c112.setDt_vcto(StringUtils.formatTimestamp(rs_queRegC112.getTimestamp( "DTVENC"), "ddMMyyyy" ) );
            c112.setDt_pgto( StringUtils.formatTimestamp(rs_queRegC112.getTimestamp( "DHBAIXA"), "ddMMyyyy" ) );
            queMRegC112.add( c112 );
          }
        }
          
      }
      finally
      {
        JdbcUtils.closeResultSet(rs_queRegC112);
      }
      
      
    }

  }

  private void gravaRegistroC111(  DynamicVO queDadosObs, ResultSet rs_queRegC100, Map<String, QueMRegC111Bean> queMRegC111 ) throws Exception
  {
    if( !registroMarcado( "C111", rs_queRegC100.getString( "ENTSAI" ) ) )
      return;

    // C111 is keyed by process number, so the first observation with a given number wins. A null
    // ORIGPROCESSO becomes an empty indicator.
    if( StringUtils.isNotEmpty( queDadosObs.asString( "NROPROCESSO") ) &&
      !queMRegC111.containsKey( queDadosObs.asString( "NROPROCESSO") ))
    {
      QueMRegC111Bean c111 = new QueMRegC111Bean();
      c111.setReg( "C111" );
      c111.setNum_proc( queDadosObs.asString( "NROPROCESSO") );
      c111.setInd_proc( queDadosObs.asBigDecimal( "ORIGPROCESSO") == null ? "" : queDadosObs.asBigDecimal( "ORIGPROCESSO").toString() );
      queMRegC111.put( queDadosObs.asString( "NROPROCESSO"), c111 );
    }
  }

  private void prepararVariaveis(ResultSet quePai,ResultSetDecorator queFilho, MutableDouble curVlrTot,
    MutableDouble vlrDesc,MutableDouble vlrDescTot, MutableDouble vlrResiduoDesc,MutableDouble baseICMS, MutableDouble aliqICMS,
    MutableDouble vlrRepRed ) throws Exception
  {
    // Valores do item conforme o desconto da grande carga ou o valor líquido do item na NF-e
    if( fbooConfirmouDescontoGrandeCarga )
    {
      // With the large-load discount confirmed, interest is added to the total and also counted in
      // the discount, so it cancels out. VLRREPRED goes into the discount, so vlrRepRed must stay
      // 0 to avoid counting it twice.
      curVlrTot.setValue( queFilho.getDouble( "VLRTOT" ) + queFilho.getDouble( "VLRJUROS") );
      vlrDesc.setValue( queFilho.getDouble( "VLRDESC") + queFilho.getDouble( "VLRREPRED")+ queFilho.getDouble( "VLRJUROS") );
      vlrRepRed.setValue( 0 );
    }
    else if(ComercialUtils.temValorLiquidoItemNfe(quePai.getInt("CODMODDOC"),
      rs_queReg0000.getString("VLRLIQITEMNFE"), rs_queReg0000.getString("VLRLIQITEMNFCE"),
      quePai.getString("VLRLIQITEMNFE") ) )
    {
      // With an ICMS relief reason, only VLRDESC is netted out of the total. VLRREPRED is kept
      // apart in vlrRepRed instead of being subtracted.
      if( queFilho.getInt( "CODMOTDESONERAICMS" ) != 0 )
      {
        curVlrTot.setValue( queFilho.getDouble( "VLRTOT" ) - queFilho.getDouble( "VLRDESC") );
        vlrDesc.setValue( 0.0 );

        vlrRepRed.setValue( queFilho.getDouble( "VLRREPRED") );
      }
      else
      {
        // Net item value: both the discount and VLRREPRED are subtracted, so neither is reported
        // separately.
        curVlrTot.setValue( queFilho.getDouble( "VLRTOT" ) - queFilho.getDouble( "VLRDESC") - queFilho.getDouble( "VLRREPRED") );
        vlrDesc.setValue( 0.0 );
        vlrRepRed.setValue( 0.0 );
      }
    }
    else
    {
      curVlrTot.setValue( queFilho.getDouble( "VLRTOT" ) );
      vlrDesc.setValue( queFilho.getDouble( "VLRDESC") );
      vlrRepRed.setValue( queFilho.getDouble( "VLRREPRED") );
    }

    // A negative discount is moved into the total as a positive amount. Example: total 100,
    // discount -5 gives total 105, discount 0.
    if( vlrDesc.doubleValue() < 0 )
    {
      curVlrTot.setValue( curVlrTot.doubleValue() + Math.abs( vlrDesc.doubleValue() ));
      vlrDesc.setValue( 0.0 );
    }

    vlrDescTot.setValue( 0.0 );

    if( quePai.getBigDecimal( "VLRDESCTOT" ).compareTo( BigDecimal.ZERO ) > 0 )
    {
      rs_queTotItens = new ResultSetDecorator( queTotItens.executeQuery(), "queTotItens" );
      try
      {
        // With no row, or a note total of zero or less, vlrDescTot stays 0 and no division is
        // attempted.
        if( rs_queTotItens.next() && rs_queTotItens.getBigDecimal( "VLRTOT" ).compareTo( BigDecimal.ZERO ) > 0 )
        {


          // Apportions the header discount by the item's share of the note total. The division
          // runs at 64 digits with HALF_UP and the product is rounded to 2 places. Example:
          // VLRDESCTOT 10.00, item VLRTOT 30, note total 90 gives 30/90 = 0.333… × 10 = 3.33.
          vlrDescTot.setValue( (BigDecimalUtil.getRounded(quePai.getBigDecimal( "VLRDESCTOT" ).multiply(
            queFilho.getBigDecimal( "VLRTOT" ).divide(
            rs_queTotItens.getBigDecimal( "VLRTOT"), mathContext ) ),2).doubleValue() ) );

          //caso haja resíduo de desconto, soma na variável principal e zera o resíduo para não influenciar
          if( vlrResiduoDesc.doubleValue() != 0 && ( vlrResiduoDesc.doubleValue() + vlrDescTot.doubleValue() > 0 ) )
          {
            vlrDescTot.setValue( vlrDescTot.doubleValue() + vlrResiduoDesc.doubleValue() );
            vlrResiduoDesc.setValue( ( 0.00 ) );
          }

        }
      }
      finally
      {
         JdbcUtils.closeResultSet(rs_queTotItens);
      }

    }

    // For CODTRIB 30 and 60 the ICMS base and rate are always reported as zero, whatever the book
    // values are.
    if( Arrays.asList(30, 60).contains(queFilho.getInt( "CODTRIB" ) ) )
    {
      baseICMS.setValue( 0.0 );
      aliqICMS.setValue( 0.0 );
    }
    else
    {
      baseICMS.setValue( queFilho.getDouble( "BASEICMS_LIV" ) );
      aliqICMS.setValue( queFilho.getDouble( "ALIQICMS_LIV" ) );
    }
  }

  private String getInd_Frt( LivUEFDBean parametro, final String Cif_Fob ) throws Exception
  {
    // Versions are tested from highest to lowest, so each threshold covers every later version
    // until the next one. The CIF/FOB codes and the fallback value differ by version: "1" from
    // version 4 on, "2" before it.
    String result = "";
    if(parametro.getVersaoArquivo() >= 11)
    {
      if ("C".equals(Cif_Fob))
      {
        result = "0";
      }
      else if ("T".equals(Cif_Fob))
      {
        result = "2";
      }
      else if ("R".equals(Cif_Fob))
      {
        result = "3";
      }
      else if ("D".equals(Cif_Fob))
      {
        result = "4";
      }
      else if ("S".equals(Cif_Fob))
      {
        result = "9";
      }
      else
      {
        result = "1";
      }
    }
    else if (parametro.getVersaoArquivo() >= 4)
    {
      if (ComercialUtils.isFreteCIF(Cif_Fob))
      {
        result = "0";
      }
      else if ("T".equals(Cif_Fob))
      {
        result = "2";
      }
      else if ("S".equals(Cif_Fob))
      {
        result = "9";
      }
      else
      {
        result = "1";
      }
    }
    else
    {
      if ("C".equals(Cif_Fob))
      {
        result = "1";
      }
      else if ("T".equals(Cif_Fob))
      {
        result = "0";
      }
      else if ("S".equals(Cif_Fob))
      {
        result = "9";
      }
      else
      {
        result = "2";
      }
    }
    return result;
  }

  private ResultSetDecorator abreTSICID( final String CodCid ) throws Exception
  {
    // CodCid must be numeric; Integer.parseInt throws NumberFormatException otherwise.
    queTSICID.setNamedParameter("CODCID",Integer.parseInt(CodCid));
    return new ResultSetDecorator( queTSICID.executeQuery(), "queTSICID");
  }

  private void incluirMReg0175( final String NroCampo,
    final String Conteudo, ResultSet rs_queTSIALTAnterior,
    ResultSetDecorator rs_queTSIALTParc, List<QueMReg0175Bean> queMReg0175 ) throws Exception
  {
    QueMReg0175Bean m0175 = new QueMReg0175Bean();


    m0175.setReg( "0175" );
    m0175.setDt_alt( StringUtils.formatTimestamp(rs_queTSIALTParc.getTimestamp( "DHACAO"), "ddMMyyyy" ) );

    m0175.setNr_campo( NroCampo );
    
    //Se o conteudo informado está em branco, usa o conteudo da alteração anterior
    if( "".equals( StringUtils.getNullAsEmpty( Conteudo) ) )
    {
      String conteudoAlt = rs_queTSIALTAnterior.getString( "CONTEUDO");
      
      if(StringUtils.isNotEmpty(conteudoAlt))
      {
        int indexSaltoLinha = conteudoAlt.indexOf('\n');
        // Caso exista um salto de linha no conteudo, pega parte antes da quebra
        if(indexSaltoLinha > -1)
        {
          // Only the first line of a multi-line previous value is kept, with any carriage return
          // removed.
          conteudoAlt = conteudoAlt.substring(0, indexSaltoLinha);
          conteudoAlt = conteudoAlt.replace("\r", "");
        }
      }
      
      m0175.setCont_ant(StringUtils.trim(conteudoAlt));
    }
    else
    {
      m0175.setCont_ant( StringUtils.trim(Conteudo) );
    }
    

    // Any previous value containing "ISENTO", in any case, is blanked. Blank values produce no
    // 0175 record at all.
    if( m0175.getCont_ant().toUpperCase().indexOf("ISENTO") >= 0 )
      m0175.setCont_ant( "" );

    if( !"".equals(m0175.getCont_ant()))
      queMReg0175.add( m0175 );
  }

  private ResultSet abreTSIALTAnterior( final String NomeTab, final String Chave,
    final String Campo, final Date DHAcao ) throws Exception
  {
    queTSIALTAnterior.setNamedParameter("NOMETAB", NomeTab);
    queTSIALTAnterior.setNamedParameter("CHAVE", Chave);
    queTSIALTAnterior.setNamedParameter("CAMPO", Campo);
    queTSIALTAnterior.setNamedParameter("DHACAO",DHAcao);

    return new ResultSetDecorator( queTSIALTAnterior.executeQuery(), "queTSIALTAnterior");
  }

  private void gravaRegistro9900(final String TipoRegistro, final int QtdLinhas )
  {
    // When 9900 is not enabled, no count record is kept for any register.
    if( !registroMarcado( "9900", "" ) ) return;

    QueMReg9900Bean m9900 = new QueMReg9900Bean();

    m9900.setReg( "9900" );
    m9900.setRegBlc( TipoRegistro );
    m9900.setQtdRegBlc( QtdLinhas );

    queMReg9900List.add( m9900 );
  }

  private void insereLinhaTXT(LivUEFDBean parametro, Object obj, String  reg) throws Exception
  {
	  // Property values are joined with "|", and the CHAVE property is left out of the line.
	  String strLinha      =  PersistenceHelper.concatValuesOfProperties(obj, "|", new String[] {"CHAVE"});
    
    // reg must not be empty. Registers starting with '0' go to the block 0 buffer, all others to
    // the main output.
    if ('0' == reg.charAt( 0 ) ) 
    {
      insereLinhaBloco0( strLinha );
    } 
    else 
    {
      insereLinhaEFD(parametro,  strLinha );
    }
  }

	private void insereLinhaEFD(LivUEFDBean parametro,  String registro ) throws Exception
	{
		if ( parametro.isPopUsarTemp() )
		{
			intContTemp++;

			writeln( arqTemp, registro );

			// The temp file is flushed about every 10 000 lines (after the 10 001st), then the
			// counter restarts.
			if ( intContTemp > 10000 ) // oportunidade de gravar em disco.
			{
				arqTemp.flush();
				intContTemp = 0;

			}
		}
		else
		{
			// Without the temp-file option every line is held in memory in cliEFD.
			cliEFD.add( registro );
		}
	}

  private ResultSetDecorator abreReg1600(LivUEFDBean parametro) throws Exception
  {
    queReg1600.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    queReg1600.setNamedParameter("DTINICIO", parametro.getDtInicial());
    queReg1600.setNamedParameter("DTFIM", parametro.getDtFinal());

    return new ResultSetDecorator( queReg1600.executeQuery(), "queReg1600");
  }

  private ResultSetDecorator abreReg1200(LivUEFDBean parametro) throws Exception
  {
    queReg1200.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    queReg1200.setNamedParameter("DTINICIO",parametro.getDtInicial());
    queReg1200.setNamedParameter("DTFIM", parametro.getDtFinal());

    return new ResultSetDecorator( queReg1200.executeQuery(), "queReg1200");
  }

  private void criaRegC100(LivUEFDBean parametro) throws Exception
  {
    queRegC100.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    queRegC100.setNamedParameter("DTINI", parametro.getDtInicial());
    queRegC100.setNamedParameter("DTFIM", parametro.getDtFinal());
    queRegC100.setNamedParameter("NUNOTA", parametro.getNuNota());
    
    // Dialect 1 builds the temp table from the parameter map. Otherwise the query is run once and
    // its column metadata shapes the temp table. Either way, this must run before abreRegC100,
    // which reads queRegC100Tmp.
    if (  entityFacade.getDSDescriptor().getDialect() == 1  ) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("CODEMP", parametro.getCodEmpresa());
        params.put("DTINI", parametro.getDtInicial());
        params.put("DTFIM", parametro.getDtFinal());
        params.put("NUNOTA", parametro.getNuNota());
        
        TableTempUtils.createTableTempSqlServer(entityFacade, jdbc, this.getClass().getName(), "C100",queRegC100, params);
        
    } else {
        
      ResultSetDecorator rs = null;
      try {
        rs = new ResultSetDecorator( queRegC100.executeQuery(), "queRegC100");
        // Advancing to the first row is done before the metadata is read; the result of next() is
        // not used.
        rs.next();
        TableTempUtils.createTableTempOracle(entityFacade, jdbc, rs.getMetaData(),this.getClass().getName(),"C100", queRegC100); 
      }
      finally {
          JdbcUtils.closeResultSet(rs);
      }
    }
  }

  private ResultSetDecorator abreRegC100(LivUEFDBean parametro) throws Exception
  {
    return new ResultSetDecorator( queRegC100Tmp.executeQuery(), "queRegC100Tmp");
  }

 private ResultSetDecorator abreRegInutilizacaoC100(LivUEFDBean parametro) throws Exception
  {
      // The numbering-company condition is applied to queTGFINUC100 before the named parameters
      // are set.
      XBase.colocarEmpresaDeNumeracaoInutilizada(queTGFINUC100, "INU");
      
      queTGFINUC100.setNamedParameter("CODEMP", parametro.getCodEmpresa());
      queTGFINUC100.setNamedParameter("DTINI", parametro.getDtInicial());
      queTGFINUC100.setNamedParameter("DTFIM", parametro.getDtFinal());

      return new ResultSetDecorator( queTGFINUC100.executeQuery(), "queTGFINUC100");
  }

private ResultSetDecorator abreRegC500(LivUEFDBean parametro) throws Exception
{
	queRegC500.setNamedParameter("CODEMP", parametro.getCodEmpresa());
	queRegC500.setNamedParameter("DTINI", parametro.getDtInicial());
	queRegC500.setNamedParameter("DTFIM", parametro.getDtFinal());

	return new ResultSetDecorator( queRegC500.executeQuery(), "queRegC500");
}

private ResultSetDecorator abreRegC400(LivUEFDBean parametro) throws Exception
{
	queRegC400.setNamedParameter("CODEMP", parametro.getCodEmpresa());
	queRegC400.setNamedParameter("DTINI", parametro.getDtInicial());
	queRegC400.setNamedParameter("DTFIM", parametro.getDtFinal());

	return new ResultSetDecorator( queRegC400.executeQuery(), "queRegC400");
}

private ResultSetDecorator abreRegC350(LivUEFDBean parametro) throws Exception
{
	queRegC350.setNamedParameter("CODEMP", parametro.getCodEmpresa());
	queRegC350.setNamedParameter("DTINI", parametro.getDtInicial());
	queRegC350.setNamedParameter("DTFIM", parametro.getDtFinal());
	return new ResultSetDecorator( queRegC350.executeQuery(), "queRegC350");
}


// ATIVO IMOBILIZADO - BLOCO G

private void abreRegG125( LivUEFDBean parametro) throws Exception
{
    queRegG125.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    queRegG125.setNamedParameter("DTINI", parametro.getDtInicial());
    // Assets in G125 are selected relative to fDataCiapModC as well as the start date.
    queRegG125.setNamedParameter("DATACIAPMODC", fDataCiapModC);

    // The result set is kept in a field and each call replaces the previous reference without
    // closing it, so the caller must close it.
    rs_queRegG125 = new ResultSetDecorator( queRegG125.executeQuery(), "queRegG125");
}

private void abreRegG126( final Long codProd, final String codBem, final  Timestamp referencia ) throws Exception
{
	queRegG126.setNamedParameter("CODPROD", codProd);
	queRegG126.setNamedParameter("CODBEM", codBem);
	queRegG126.setNamedParameter("REFERENCIA", referencia);

	// Same as G125: the field is overwritten on each call and the caller owns closing the result
	// set.
	rs_queRegG126 = new ResultSetDecorator( queRegG126.executeQuery(), "queRegG126");
}

}
