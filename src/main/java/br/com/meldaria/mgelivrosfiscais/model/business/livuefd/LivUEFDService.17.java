package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.ResultSetParameter;
import br.com.meldaria.mgelivrosfiscais.model.ecfReducaoZ.EcfReducaoZService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the C400/C460 data per Z reduction. It keeps the machine's totalizer cursor (rs_TGFTIE)
 * and the item list between calls, so the methods depend on the order in which they are called.
 */
public class LivUEFDService {

	// Tipo Imposto X Item (Global)
	private int fintIMPITENSNFE;							
	
	// Totais do Bloco C410
	private BigDecimal cur410VL_PIS;
	private BigDecimal cur410VL_COFINS;

	// NativeSql
	NativeSql queRegC460;
	NativeSql queTGFIEC;
	NativeSql queCODJBSOFT;
	
	// Totalizadores da maquina (TGFTIE)
	NativeSql queTGFTIE;
	ResultSetDecorator rs_TGFTIE = null;

	// Lista de itens do Registro C460
	private List<CliRegC460Bean> cliRegC460 = new ArrayList<CliRegC460Bean>();

	// Registros C400
	private List<QueMRegC400Bean> queMRegC400 = new ArrayList<QueMRegC400Bean>();
	
	// Acesso ao Data Modulo de Gestao ECF
	private EcfReducaoZService dmReducaoZ;

	// Entity Facade
	EntityFacade entityFacade;
	
	// *****************************************************************************************
	// 	Abre e Monta Lista de Itens do Registro C460 (Cupom Fiscal) por: Cupom
	// *****************************************************************************************	
	private void abreRegC460(LivUEFDBean param, List<String> lisTotalizadores, ResultSet rs_queRegC400) throws Exception {

		String strAux = "";
		int intCodCFO = 0;
		
		// Zerando os totais de PIS/COFINS do C410
		cur410VL_PIS = BigDecimal.ZERO;
		// Both totals are summed in the item loop below, so they are reset for each C400 before
		// the items are read.
		cur410VL_COFINS = BigDecimal.ZERO;
	
		// Abrindo a TGFTIE da maquina do C400
		abreTGFTIE(rs_queRegC400);
		
		// Definindo parâmetros para geração do C460
		queRegC460.setNamedParameter("CODEMP",      param.getCodEmpresa());
		queRegC460.setNamedParameter("NROREDZ",     rs_queRegC400.getInt("CONTZ"));
		queRegC460.setNamedParameter("CODMAQ",      rs_queRegC400.getInt("CODMAQ"));
		queRegC460.setNamedParameter("DTNEG",       rs_queRegC400.getDate("DTDOC"));
		// An IMPITENSNFE value of 2 is sent to the query as 0. Every other value is passed through
		// unchanged.
		queRegC460.setNamedParameter("IMPITENSNFE", fintIMPITENSNFE == 2 ? 0 : fintIMPITENSNFE);
		
		// Executando e recuperando os dados parametrizados
		ResultSet rsRegC460 = null;
		try {
			rsRegC460 = new ResultSetDecorator(queRegC460.executeQuery(), "queRegC460");
			
			// Iniciando variáveis que irão receber informações do C460
			startRegC460Clone(rsRegC460, rs_queRegC400, param);
		} finally { 
			// Closed before sorting, because every row has already been copied into cliRegC460.
			JdbcUtils.closeResultSet(rsRegC460); 
		}

		// Ordenando o array para depois calcular
		Collections.sort(cliRegC460, new C460NuNotaSequenciaSort());

		// Consistindo informações para Total Parcial e preenchendo variáveis de impostos para 410
		for ( CliRegC460Bean c460 : cliRegC460 ) {

		    // Verificando se o processo foi cancelado
            BackgroundProcess.getInstance().isCanceledProcess();
            
            // Consistindo o Totalizador (COD_TOT_PAR) do Item
            if ( "***".equals(c460.getCod_tot_par()) ) {
            	// Items still holding the "***" default from startRegC460CalcFields are logged.
            	// Processing then continues with that code.
            	if ( "NF".equals(c460.getTiponota()) ) {
					strAux = "TGFCAB e TGFITE";
				} else if ( "CI".equals(c460.getTiponota()) ) {
					strAux = "TGFCAB e TGFITE_EXC";
				} else {
					strAux = "TGFCAN e TGFITE_EXC";
				}
            	
            	// Gravando log de erro
            	gravarErro(param, c460.getNunota(), c460.getSequencia(), "Z", "C460", " TABELAS: " + strAux + 
            			"   Nome do Totalizador COD_TOT_PAR do C420 ficou com '***':" + 
    					"   ALIQ.NORMAL: " + PersistenceHelper.formatBigDecimal(c460.getAliqicms(), 2) +                 
    					"   ALIQ.REDUZ.: " + PersistenceHelper.formatBigDecimal(c460.getAliqicmsred(), 2) + 
    					"   ALIQ.ISS.: "   + PersistenceHelper.formatBigDecimal(c460.getAliqiss(), 2) +
    					"   CODTRIB PROD.: " + c460.getCodtrib().toString() +
    					"   CODTRIB ISS: " + c460.getCodtribiss().toString());
            }  
            
            // ******************************************************************************************************
            // Identificando o CFOP: Feito para podermos gerar um CFOP generico de acordo com itens da nota fiscal
            // ******************************************************************************************************
            if ( c460.getCodcfo().intValue() == 0 ) {
            	// The derived CFOP is looked up as an "S" operation. Any result above 6000 becomes
            	// 5405 for CODTRIB 10, 30 or 70, and 5102 otherwise. Only NF items write the new
            	// CFOP back to TGFITE, and only when it is non-zero.
            	intCodCFO = getCodCFO(c460, c460.getNunota(), "S", c460.getTipmov());
            	// Pegando e consistindo CFOP especial derivado da Entrada/Saida
            	if ( intCodCFO > 6000 ) {
            		// Pegando e atualizando o CFOP padrao para Vendas
            		if ( Arrays.asList(10, 30, 70).contains(c460.getCodtrib().intValue()) ) {
            			// 5405   SUBSTITUICAO TRIBUTARIA
            			intCodCFO = 5405;
            		} else {
            			// 5102   OPERACOES INTERNAS - VENDAS NORMAIS
            			intCodCFO = 5102;
            		}
            	}
            	
            	// Verificando tipo de nota para executar update na nota correspondente
            	if ( "NF".equals(c460.getTiponota()) && intCodCFO != 0 ) {
            		
					// Finalizacoes necessarias para a alteracao em banco de dados
					final BigDecimal finalCodCFO    = BigDecimal.valueOf(intCodCFO);

					// Procedendo a alteracao dos CFOP na nota original
					JapeSession.SessionHandle hnd = null;
					try {

						hnd = JapeSession.open();
						// finalCodCFO is needed here because intCodCFO is reassigned and cannot be
						// captured by the anonymous block. Each item is updated in its own
						// transaction.
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
	
								DynamicVO itemNotaVO;
								
								// Pegando a entidade do ItemNota - TGFITE
								PersistentLocalEntity itemNotaEntity = entityFacade.findEntityByPrimaryKey("ItemNota", new Object[] {c460.getNunota(), c460.getSequencia()});
								// Pegando o VO do item
								itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
								// Atualizando o CODCFO do item
								ItemNotaVO itemNota = (ItemNotaVO)itemNotaVO.wrapInterface(ItemNotaVO.class);
								itemNota.setCODCFO(finalCodCFO);
								// Atualizando a entidade
								itemNotaEntity.setValueObject(itemNota);
							}
						});
					}finally{
						JapeSession.close(hnd);
					}

            	}
            	
            	// Atualizando o CFOP atual do item com o CFOP calculado
            	c460.setCodcfo(new BigDecimal(intCodCFO));
            }
            // ******************************************************************************************************            

            // Substituindo CFOP acima de 6000 pelo CFOP padrao de vendas
            if ( c460.getCodcfo().intValue() > 6000 ) {
            	// Pegando e atualizando o CFOP padrao para Vendas
        		if ( Arrays.asList(10, 30, 70).contains(c460.getCodtrib().intValue()) ) {
        			// 5405   SUBSTITUICAO TRIBUTARIA
        			c460.setCodcfo(new BigDecimal(5405));
        		} else {
        			// 5102   OPERACOES INTERNAS - VENDAS NORMAIS
        			c460.setCodcfo(new BigDecimal(5102));
        		}
        	}	
            
			// Computando PIS/COFINS
			if ( "NF".equals(c460.getTiponota()) ) {
				// Only NF items add to the C410 PIS/COFINS totals.
				cur410VL_PIS    = cur410VL_PIS.add(c460.getVl_pis());
				cur410VL_COFINS = cur410VL_COFINS.add(c460.getVl_cofins());
			}
			
			// Lista em memoria dos Totalizadores utilizados
			if ( lisTotalizadores != null ) {
				// Keeps each totalizer once, in first-seen order. This includes "***".
				if ( !lisTotalizadores.contains(c460.getCod_tot_par()) ) {
					lisTotalizadores.add(c460.getCod_tot_par());
				}
			}

		}
		
	}
	
	/**
	 * Replaces the previous C400's items. The list is cleared even when the query returns no rows.
	 */
	private void startRegC460Clone(ResultSet rsRegC460, ResultSet rs_queRegC400, LivUEFDBean param) throws Exception { 

		// Zerando variáveis para futuro preenchimento de dados referente ao C460
		cliRegC460.clear();

		while (rsRegC460.next()) {

			BackgroundProcess.getInstance().isCanceledProcess(); 
			
			CliRegC460Bean regC460 = new CliRegC460Bean();
			regC460.setNumnota(      rsRegC460.getBigDecimal("NUMNOTA") );
			regC460.setNunota(       rsRegC460.getBigDecimal("NUNOTA") );
			regC460.setSequencia(    rsRegC460.getBigDecimal("SEQUENCIA") );
			regC460.setTiponota(     rsRegC460.getString("TIPONOTA") );
			regC460.setVlrnota(      rsRegC460.getBigDecimal("VLRNOTA") );
			regC460.setNrocaixa(     rsRegC460.getLong("NROCAIXA") );
			regC460.setCpfcnpjadquirente( rsRegC460.getString("CPFCNPJADQUIRENTE") );
			regC460.setNomeadquirente( rsRegC460.getString("NOMEADQUIRENTE") );
			regC460.setCodprod(      rsRegC460.getLong("CODPROD") );
			regC460.setCodvol(       rsRegC460.getString("CODVOL") );
			regC460.setQtdneg(       rsRegC460.getBigDecimal("QTDNEG") );
			regC460.setVlrtot(       rsRegC460.getBigDecimal("VLRTOT") );
			regC460.setCodtrib(      rsRegC460.getBigDecimal("CODTRIB") );
			regC460.setCodtribiss(   rsRegC460.getBigDecimal("CODTRIBISS") );
			regC460.setCodcfo(       rsRegC460.getBigDecimal("CODCFO") );
			regC460.setVlrcontabil(  rsRegC460.getBigDecimal("VLRCONTABIL") );
			regC460.setBaseicms(     rsRegC460.getBigDecimal("BASEICMS") );
			regC460.setVlricms(      rsRegC460.getBigDecimal("VLRICMS") );
			regC460.setAliqicms(     rsRegC460.getBigDecimal("ALIQICMS") );
			regC460.setAliqicmsred(  rsRegC460.getBigDecimal("ALIQICMSRED") );
			regC460.setAliqiss(      rsRegC460.getBigDecimal("ALIQISS") );
			regC460.setVlrdesc(      rsRegC460.getBigDecimal("VLRDESC") );
			regC460.setUsoprod(      rsRegC460.getString("USOPROD") );
			regC460.setProdutonfe(   rsRegC460.getString("PRODUTONFE") 		);
			regC460.setOrigprod(     rsRegC460.getString("ORIGPROD") );
			regC460.setCodvolpro(    rsRegC460.getString("CODVOLPRO") );
			regC460.setCodgrupoprod( rsRegC460.getBigDecimal("CODGRUPOPROD") );
			regC460.setTipsubst(     rsRegC460.getString("TIPSUBST") );
			regC460.setBasesubstit(  rsRegC460.getBigDecimal("BASESUBSTIT") );
			regC460.setCodobspadrao( rsRegC460.getBigDecimal("CODOBSPADRAO") );
			regC460.setVl_pis(       rsRegC460.getBigDecimal("VL_PIS") );
			regC460.setVl_cofins(    rsRegC460.getBigDecimal("VL_COFINS") );
			regC460.setTipmov(    rsRegC460.getString("TIPMOV") );
			regC460.setCodParc(    rsRegC460.getBigDecimal("CODPARC") );
			
			// Atualizando campos calculados necessarios
			startRegC460CalcFields(regC460, rs_queRegC400, param);

			// Inserindo informacoes no clone
			cliRegC460.add(regC460);

		}
	}
	
	private void startRegC460CalcFields(CliRegC460Bean regC460, ResultSet rs_queRegC400, LivUEFDBean param) throws Exception {

		String strTipoTrib = "";
		BigDecimal dobAliqNormal = BigDecimal.ZERO;
		BigDecimal dobAliqRed = BigDecimal.ZERO;
		int indice = 0;
		boolean booAchou = false;
		
		// "***" means no totalizer was resolved. It survives when no rule below applies.
		regC460.setCod_tot_par("***");

		// Consistindo se a tributação é ISSQN ou ICMS
		if ( Arrays.asList("CI", "CT").contains(regC460.getTiponota()) ) {
			if ( "S".equals(regC460.getUsoprod()) ) {
				regC460.setCod_tot_par("Can-S");
			} else {
				regC460.setCod_tot_par("Can-T");
			}
		} else {
			// Atualizando os totalizadores normais e disponibilizando na variavel para comparação caso dê
			// diferença com o registro correspondente na TGFTIE
			if ( "S".equals(regC460.getUsoprod()) ) {
				strTipoTrib = "S";
				// A service has a single ISS rate, so the same rate fills both normal and reduced.
				// The TGFTIE row must then carry equal ALIQUOTA and ALIQUOTARED.
				dobAliqNormal = regC460.getAliqiss();
				dobAliqRed = regC460.getAliqiss();
			} else {
				strTipoTrib = "T";
				dobAliqNormal = regC460.getAliqicms();
				dobAliqRed = regC460.getAliqicmsred();
			}
			
			// Pesquisando a aliquota do item na tabela de relacao de aliquotas
			booAchou = false;
			// A zero rate skips the search and registration. It falls to the locate below, and
			// then to the CODTRIB rules.
			if ( dobAliqNormal.compareTo(BigDecimal.ZERO) > 0 ) {
				// Localizando o Registro pesquisado
				if ( !PersistenceHelper.locate(rs_TGFTIE, 
						   					   new ResultSetParameter("TIPOTRIB",    strTipoTrib), 
						   					   new ResultSetParameter("ALIQUOTA",    dobAliqNormal.doubleValue()),
						   					   new ResultSetParameter("ALIQUOTARED", dobAliqRed.doubleValue())) ) {
					
					// Reiniciando o cursor para percorrer a TGFTIE
					rs_TGFTIE.beforeFirst();
					
					// Percorrendo a TGFTIE ate passar do tipo de tributacao pesquisado
					while(rs_TGFTIE.next()) {

					   // Assumes TGFTIE rows are ordered by TIPOTRIB ascending. Otherwise a
					   // matching row after a greater type would be missed.
					   if ( rs_TGFTIE.getString("TIPOTRIB").compareTo(strTipoTrib) > 0 ) 
						  break;

				       BackgroundProcess.getInstance().isCanceledProcess(); 
					  
					  // The rates are compared rounded to two places, which catches near matches
					  // that the exact double locate misses. For example, 18.004 and 18.00 both
					  // become 18.00.
					  if ( (strTipoTrib.equals(rs_TGFTIE.getString("TIPOTRIB")) &&
					        BigDecimalUtil.getRounded(rs_TGFTIE.getBigDecimal("ALIQUOTA"),    2).equals(BigDecimalUtil.getRounded(dobAliqNormal,2)) &&
					        BigDecimalUtil.getRounded(rs_TGFTIE.getBigDecimal("ALIQUOTARED"), 2).equals(BigDecimalUtil.getRounded(dobAliqRed,   2))) ) {

						   booAchou = true;
					       break;
					  }
					  
					}
					  
					// Nao achou: tentando cadastrar a tributacao e reabrir a TGFTIE
					if ( !booAchou ) { 
						// The rate is registered for this machine. When an index above 0 comes
						// back, TGFTIE is reopened so the locate below can see the new row.
						indice = dmReducaoZ.achaTributacao(rs_queRegC400.getInt("CODMAQ"), 0, 0, strTipoTrib, dobAliqNormal, dobAliqRed, true);
						if ( indice > 0 ) {
							JdbcUtils.closeResultSet(rs_TGFTIE);
							abreTGFTIE(rs_queRegC400);
						}	
					}
				} else {
					booAchou = true;
				}
				
			}
			
			// Totalizador nao localizado na TGFTIE: definindo pelo codigo de tributacao
			if ( !booAchou && !PersistenceHelper.locate(rs_TGFTIE, 
						                new ResultSetParameter("TIPOTRIB",    strTipoTrib), 
						                new ResultSetParameter("ALIQUOTA",    dobAliqNormal.doubleValue()),
						                new ResultSetParameter("ALIQUOTARED", dobAliqRed.doubleValue())) ) { 
				
				if ( "S".equals(strTipoTrib) ) {
					if ( regC460.getCodtribiss().intValue() == 6 ) {
						regC460.setCod_tot_par("IS1");
					// Info.: ISSQN isento da tributação
					} else {
						// An ISS item with a non-zero rate and CODTRIBISS other than 6 keeps
						// "***".
						if ( regC460.getCodtribiss().intValue() != 6 && regC460.getAliqiss().compareTo(BigDecimal.ZERO) == 0) {								
							regC460.setCod_tot_par("IS1");
						}
					}
				} else {
					if ( Arrays.asList(3, 4, 30, 40).contains(regC460.getCodtrib().intValue()) ) {
						regC460.setCod_tot_par("I1");
					} else if ( Arrays.asList(6, 60).contains(regC460.getCodtrib().intValue()) ) {
						regC460.setCod_tot_par("F1");
					} else if ( regC460.getCodtrib().intValue() == 41 || (dobAliqNormal.compareTo(BigDecimal.ZERO) == 0 && dobAliqRed.compareTo(BigDecimal.ZERO) == 0) ) {
						regC460.setCod_tot_par("N1");
					}
				}
				
			} else {
				
				// Gerando consulta e checando se já existe o registro ($queTGFIEC)
				queTGFIEC.cleanParameters();
				queTGFIEC.setNamedParameter("NUECF", rs_queRegC400.getInt("NUECF"));
				queTGFIEC.setNamedParameter("TIPOTRIB", strTipoTrib);
				// The reduced rate becomes four digits of hundredths. For example, 18.00 becomes
				// "1800" and 7.00 becomes "0700".
				queTGFIEC.setNamedParameter("ALIQUOTA", StringUtils.formatNumeric("0000", dobAliqRed.multiply(BigDecimalUtil.CEM_VALUE)));
				
				// Executando query parametrizada para identificar o item pesquisado
				ResultSet rs_TGFIEC = null;
				try {
					rs_TGFIEC = new ResultSetDecorator(queTGFIEC.executeQuery(), "queTGFIEC");
					if ( !rs_TGFIEC.next() ) {
					   	// Info.: Totalizador = INDTRIB (2 digitos) + Tipotrib (S-servico ou T-tributado) + Aliquota
   	                    regC460.setCod_tot_par(StringUtils.stringZero(rs_TGFTIE.getInt("INDTRIB"), 2) + strTipoTrib + StringUtils.formatNumeric("0000", dobAliqRed.multiply(BigDecimalUtil.CEM_VALUE)));
	
					} else {
  	                    regC460.setCod_tot_par(rs_TGFIEC.getString("TRIBUTACAO"));   
					}
				} finally {				
					JdbcUtils.closeResultSet(rs_TGFIEC);
				}

			}	
			
		}
		
		// Preenchendo variaveis de calculos
		regC460.setVlrcontabil_calc(BigDecimalUtil.truncate(regC460.getVlrcontabil(), 2));	 
		// Truncando a base a partir do valor contabil
		regC460.setBaseicms_calc(   BigDecimalUtil.truncate(regC460.getVlrcontabil(), 2)); 
		// Each value is truncated, not rounded, to two places, so 10.4999 becomes 10.49. The ICMS
		// base comes from VLRCONTABIL, not BASEICMS.
		regC460.setVlricms_calc(    BigDecimalUtil.truncate(regC460.getVlricms(), 2)); 	 								

		// Pegando o codigo JBSoft do produto
		if (param.isUseJBSoft()) {
			queCODJBSOFT.cleanParameters();
			// The product code is read from the C400 row, not from this item.
			queCODJBSOFT.setNamedParameter("CODPROD", rs_queRegC400.getBigDecimal("CODPROD"));
			ResultSet rs_queCODJBSOFT = new ResultSetDecorator(queCODJBSOFT.executeQuery(), "queCODJBSOFT");
			try {
				rs_queCODJBSOFT.next();
				regC460.setCodJbsSoft( rs_queCODJBSOFT.getBigDecimal("AD_CODJBSOFT") );
			} finally { 				
				JdbcUtils.closeResultSet(rs_queCODJBSOFT);
			}
		}
	
	} 	
	
	// *****************************************************************************************
	//	Abre a TGFTIE (totalizadores) da maquina do Registro C400, se ainda nao estiver aberta
	// *****************************************************************************************	
	private void abreTGFTIE(ResultSet rs_queRegC400) throws Exception {
		
		// The cursor is reused while consecutive C400 rows share CODMAQ. When it is reopened, it
		// is left on the first row.
		if ( rs_TGFTIE == null || rs_TGFTIE.getInt("CODMAQ") != rs_queRegC400.getInt("CODMAQ") ) {
			JdbcUtils.closeResultSet(rs_TGFTIE);
			
			queTGFTIE.setNamedParameter("CODMAQ", rs_queRegC400.getInt("CODMAQ"));
			
			rs_TGFTIE = new ResultSetDecorator(queTGFTIE.executeQuery(), "queTGFTIE");
			rs_TGFTIE.next();
		}
	}
		

	// *****************************************************************************************
	//	Ferramenta: Gera e Grava Registros C400
	// *****************************************************************************************	
	private int geraRegistroC400(LivUEFDBean parametro) throws Exception {
		
		// Returns the number of C400 lines written, one per entry in queMRegC400. An empty list
		// returns 0.
		int result = 0;
		
		for (QueMRegC400Bean c400 : queMRegC400) {

			// Verificando se o processo foi cancelado
            BackgroundProcess.getInstance().isCanceledProcess();
            
            // Inserindo no TXT
			insereLinhaTXT(parametro, c400, c400.getReg());
			
            result++;
            
		}
		return result;
	}
	

}
