package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.estdpge.ImpostoProdutoEmpresaService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SintegraService {
	/**
	 * Precision used only for per-unit divisions before pro-rating, with 64 digits and half-up
	 * rounding.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	LivDTSin  dmSintegra                        = null;
	ImpostoProdutoEmpresaService impostoProdutoEmpresaService = null;
		
	MemReg54Bean internalReg54   = null;
	List<MemReg54Bean> memReg54  = new ArrayList<MemReg54Bean>();
	List<BigDecimal> lisProdutoDoInventario = new ArrayList<BigDecimal>();
	/**
	 * "N" is the default passed to the extra-note ST decision.
	 */
	String strUsaStExtNotaRestSt = "N";
	boolean booTOPInformada      = false;
	boolean booHauni             = false; 
	boolean booCriouArqErro      = false;
	String CGC ="";

	/**
	 * Gera o registro 88 ST ES: reune os produtos com estoque, percorre as notas para totalizar
	 * os valores de substituicao e ICMS, grava as linhas e, se houver, o arquivo de diferencas.
	 */
	private int Registro88STES(StringBuilder CGCRem,
			boolean booRestituicaoIcmsSt,
			boolean booLayoutRestituicaoIcmsSt,
			SintegraBean params,
			BufferedWriter out) throws Exception {
		
	    int result = 0;
		FileWriter fStream = null;
		BufferedWriter out_error = null;
		
	    List<MemEstoqueBean> memReg7488STES = new ArrayList<MemEstoqueBean>();
	    // The instance lists are cleared because the service object keeps them between runs.
	    memReg54.clear();
	    
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 ST ES...");
	    lisProdutoDoInventario.clear();
	    
	    // The operation type is the same for every recolhimento lookup, so it is bound once before
	    // the loops.
	    if(booTOPInformada) 
	    	dmSintegra.queNotasST().setNamedParameter("CODTIPOPER", params.getCodigo_Tipo_Nota_Recolhimento_ST());
	    
	    String strData = StringUtils.formatTimestamp(params.getData_Inventario(), "yyyyMMdd");

	    try {
	    	
	    	if(booRestituicaoIcmsSt) {
	    		
	    		// The CB001 table is prepared and emptied before any product row is written to it.
	    		this.CriarCB001();
	    		dmSintegra.queCB001Delete().executeUpdate();
	    		NativeSql.releaseResources(dmSintegra.queCB001Delete());		    		
	    	}
	    	
		    dmSintegra.queReg74().setNamedParameter("CODEMP",         params.getCodEmpresa());
		    dmSintegra.queReg74().setNamedParameter("DTCONTAGEM",     params.getData_Inventario());
		    dmSintegra.queReg74().setNamedParameter("GERARZERO", params.isGerar_Para_Estoque_Zero()?"S":"N");
	        ResultSetDecorator setQueReg74 = new ResultSetDecorator(dmSintegra.queReg74().executeQuery());
	        try {
				while (setQueReg74.next()) {
		            BackgroundProcess.getInstance().isCanceledProcess();
		            
		            // Products whose substitution type is "N" never enter this register.
		            if (!impostoProdutoEmpresaService.getTipSubst(setQueReg74.getBigDecimal("CODEMP"), setQueReg74.getBigDecimal("CODPROD")).equals("N")) {

		                //Carga de todos os produtos do inventario modelo 01
	                	lisProdutoDoInventario.add(setQueReg74.getBigDecimal("CODPROD"));				                	
		            
		                if(booTOPInformada) {
		                	//Se a empresa emite nota de recolhimento do ST verifico se existe dados
							dmSintegra.queNotasST().setNamedParameter("CODEMP", setQueReg74.getBigDecimal("CODEMP"));
							dmSintegra.queNotasST().setNamedParameter("CODPROD", setQueReg74.getBigDecimal("CODPROD"));
			                ResultSetDecorator setQueNotasST = new ResultSetDecorator(dmSintegra.queNotasST().executeQuery());	
			                try {
								if (setQueNotasST.next()) {
					                // Only the first row returned is compared. If that
					                // recolhimento note is dated after the period start, the
					                // product is dropped from this register entirely.
					                if (setQueNotasST.getTimestamp("DTNEG").after(params.getDtInicial())) {
							            continue;
					                }
					            }							
							} 
			                finally {
								JdbcUtils.closeResultSet(setQueNotasST);
							}
		                }
				            
			            MemEstoqueBean e = new MemEstoqueBean();
			            e.setCodEmpresa(setQueReg74.getBigDecimal("CODEMP"));
			            e.setCodProduto(setQueReg74.getBigDecimal("CODPROD"));
			            e.setQtdEstoque(setQueReg74.getBigDecimal("QTDEST"));
			            memReg7488STES.add(e);
			        }
		        }
			}
	        finally {
				JdbcUtils.closeResultSet(setQueReg74);
			}
	        		        
	        //Verifico produtos que estão nas notas do periodo.
	        if (!booRestituicaoIcmsSt) {
	        	
	        	// The products in the period's notes are added with zero stock. They therefore
	        	// take part in the output but never query notes below.
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("USOPROD", params.isTiraServicoValorContabil()?"S":"*");
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("DTCONTAGEM",     params.getDtInicial());
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("GERARZERO", params.isGerar_Para_Estoque_Zero()?"S":"N");
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("CODEMP",      params.getCodEmpresa());
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("DTINI",        params.getDtInicial());
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("DTFIM",        params.getDtFinal());	
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("ENTSAI",        null);
	        	dmSintegra.queReg88STITNFSeq().removeSQLComment("ACTIVE_SENTENCE");									        	
		        ResultSetDecorator setQueReg88STITNFSeq = new ResultSetDecorator(dmSintegra.queReg88STITNFSeq().executeQuery());

		        try {
					while (setQueReg88STITNFSeq.next()) {
			            BackgroundProcess.getInstance().isCanceledProcess();   			        			            
			            
			            if (!impostoProdutoEmpresaService.getTipSubst(setQueReg88STITNFSeq.getBigDecimal("CODEMP"), setQueReg88STITNFSeq.getBigDecimal("CODPROD")).equals("N")) {

			                if(booTOPInformada) {
			                	//Se a empresa emite nota de recolhimento do ST verifico se existe dados
								dmSintegra.queNotasST().setNamedParameter("CODEMP", setQueReg88STITNFSeq.getBigDecimal("CODEMP"));
								dmSintegra.queNotasST().setNamedParameter("CODPROD", setQueReg88STITNFSeq.getBigDecimal("CODPROD"));
				                ResultSetDecorator setQueNotasST = new ResultSetDecorator(dmSintegra.queNotasST().executeQuery());	
				                try {
									if (setQueNotasST.next()) {
						                // Same recolhimento-date filter as in the inventory pass
						                // above, applied to products found only in the period's
						                // notes.
						                if (setQueNotasST.getTimestamp("DTNEG").after(params.getDtInicial())) {
								            continue;
						                }
						            }							
								} 
				                finally {
									JdbcUtils.closeResultSet(setQueNotasST);
								}
			                }
			        			            
				            MemEstoqueBean e = new MemEstoqueBean();
				            e.setCodEmpresa(setQueReg88STITNFSeq.getBigDecimal("CODEMP"));
				            e.setCodProduto(setQueReg88STITNFSeq.getBigDecimal("CODPROD"));
				            e.setQtdEstoque(BigDecimal.ZERO);
				            memReg7488STES.add(e);
				        }
			         }
		        }
				finally {
					JdbcUtils.closeResultSet(setQueReg88STITNFSeq);	
				}
	        }
		        
	        // The sort groups entries by integer product code so the output lines follow product
	        // order. Collections.sort is stable, so entries with equal codes keep the order they
	        // were added in.
	        Collections.sort(memReg7488STES, new Comparator<MemEstoqueBean>() {
            	public int compare(MemEstoqueBean o1, MemEstoqueBean o2) {                        
                    return o1.getCodProduto().intValue() < o2.getCodProduto().intValue()?-1: o1.getCodProduto().intValue()>o2.getCodProduto().intValue()?1:0;
                    
                }
            });
            
	        // A while loop with a manual index is used because entries can be removed during the
	        // pass.
	        int index = 0;
	        while (index < memReg7488STES.size()) {
	            BackgroundProcess.getInstance().isCanceledProcess();
	            MemEstoqueBean estoque = memReg7488STES.get(index);
	           
		    	// The code is written as an integer, so any fractional part of CODPROD is dropped.
		    	String strCodProd = String.valueOf(estoque.getCodProduto().intValue());
		        // Either zero-padded on the left or space-padded on the right to 14 characters,
		        // depending on the parameter.
		        String strCodProd14 = (params.isCodigoProdutoComZerosEsquerda()?StringUtils.padl(strCodProd, 14, '0'):StringUtils.padr(strCodProd,  14, ' '));
	            
	            BigDecimal curTotalSubs        = BigDecimal.ZERO;
	            BigDecimal curTotalIcms        = BigDecimal.ZERO;
	            /* Totalizadores CB001 (ressarcimento) */
	            BigDecimal curTotalIcmsCB001    = BigDecimal.ZERO;
	            BigDecimal curTotalSubsCB001    = BigDecimal.ZERO;
	            BigDecimal curQtdeAuxUsadaCB001 = BigDecimal.ZERO;
	            
	            BigDecimal curQtdeEstoque = estoque.getQtdEstoque();

	            BigDecimal curSubsAux;
	            BigDecimal curIcmsAux;

	            BigDecimal curQtdeAux;
	            BigDecimal curQtdeAuxUsada = BigDecimal.ZERO;

	            BigDecimal curSubsItem;
	            BigDecimal curIcmsItem;

	            // Captured before curQtdeAux is consumed. The non-restitution layout writes a
	            // zero-stock product even when its ST total is zero.
	            boolean booGeraEstZero = (curQtdeEstoque.compareTo(BigDecimal.ZERO) == 0);
		        
	            //Se tem estoque do item
	            curQtdeAux = curQtdeEstoque;
	            // Only positive stock is traced back through notes. Zero or negative stock keeps
	            // all totals at zero.
	            if (curQtdeAux.compareTo(BigDecimal.ZERO) > 0) {

	            	dmSintegra.queReg88StesNota().setNamedParameter("CODEMP",         estoque.getCodEmpresa());
	            	dmSintegra.queReg88StesNota().setNamedParameter("CODPROD",       estoque.getCodProduto());
	            	dmSintegra.queReg88StesNota().setNamedParameter("ULTIMADATA", params.getDtInicial());
	            	dmSintegra.queReg88StesNota().setNamedParameter("PRIMEIRADATA",  null);		                
	            	dmSintegra.queReg88StesNota().setNamedParameter("HAUNI",         (booHauni?"S":"N"));

	    	        //Dados das notas de recolhimento
	                java.sql.ResultSet setQueNotasST = null;
					try {
		                // The cursor must be scrollable because the fallback below calls first()
		                // and beforeFirst() on it after the note loop has already advanced it.
		                dmSintegra.queNotasST().setScrollableResult(true);
		                if(booTOPInformada) {
			                //Se a empresa emite nota de recolhimento do ST verifico se existe dados
		                	dmSintegra.queNotasST().setNamedParameter("CODEMP", estoque.getCodEmpresa());
		                	dmSintegra.queNotasST().setNamedParameter("CODPROD", estoque.getCodProduto());
			                setQueNotasST = new ResultSetDecorator(dmSintegra.queNotasST().executeQuery());
		                }

		                ResultSetDecorator setQueReg88StesNota = new ResultSetDecorator(dmSintegra.queReg88StesNota().executeQuery());
		                
		                try {
			                // Notes are consumed in the order the query returns them, until the
			                // stock quantity is covered or the notes run out.
			                while (curQtdeAux.compareTo(BigDecimal.ZERO)>0 && setQueReg88StesNota.next()) {
			                    BackgroundProcess.getInstance().isCanceledProcess();
			                    
			                    //Ignora as notas que nao sao posteriores a nota de recolhimento
			                    if (setQueNotasST!=null) {
			                        // Each note read advances the recolhimento cursor by one row,
			                        // even when the note is skipped. Once that cursor runs out,
			                        // later notes are no longer filtered.
			                        if (setQueNotasST.next()) {
		                                if (!setQueReg88StesNota.getTimestamp("DHMOV").after(setQueNotasST.getTimestamp("DTNEG"))) {
			                    			continue;
		                                } 
		                            }
				                }

				            	/* Verificar se existe algum ajuste a fazer de forma avulsa na opcao de geracao do sintegra */
				            	if(dmSintegra.temAjusteStitNfOrStes(estoque.getCodEmpresa())){							            		
				            		dmSintegra.queReg88StesAjusteST().setNamedParameter("CODEMP",        estoque.getCodEmpresa());
				            		dmSintegra.queReg88StesAjusteST().setNamedParameter("NUNOTA",        setQueReg88StesNota.getBigDecimal("NUNOTA"));
				            		dmSintegra.queReg88StesAjusteST().setNamedParameter("SEQUENCIA",    setQueReg88StesNota.getBigDecimal("SEQUENCIA")); 
				            		ResultSetDecorator setQueReg88StesAjusteST = new ResultSetDecorator(dmSintegra.queReg88StesAjusteST().executeQuery());
				            		if(setQueReg88StesAjusteST.next()){
				            			curTotalSubs = curTotalSubs.add(setQueReg88StesAjusteST.getBigDecimal("AJUSTE_ICMSST_ITEM"));
				            		}						            		
				            	}

			                    /* Valor substituição considerando o ST extra nota quando o mesmo deve ser aplicado */ 
			                	if (ImpostosHelpper.usarSTExtraNotaNaRestituicaoDeST(this.strUsaStExtNotaRestSt,setQueReg88StesNota.getBigDecimal("BASESTEXTRANOTA"),setQueReg88StesNota.getBigDecimal("ALIQSTEXTRANOTA"),setQueReg88StesNota.getBigDecimal("VLRSTEXTRANOTA"),
			                			setQueReg88StesNota.getBigDecimal("VLRSUBST"))) 
			                	{
			                		curSubsAux = setQueReg88StesNota.getBigDecimal("VLRSTEXTRANOTA");
			                	}else {
			                		curSubsAux = setQueReg88StesNota.getBigDecimal("VLRSUBST");
			                	}
			                    
			                    // When the note's quantity fits in the stock still to cover, the
			                    // whole note is used. Otherwise only the uncovered share is taken,
			                    // pro rata. Example: 4 units left, QTDNEG 10, VLRSUBST 25.00 and
			                    // VLRICMS 18.00 give 10.00 ST and 7.20 ICMS, and the remaining
			                    // quantity drops to zero.
			                    if (curQtdeAux.compareTo(setQueReg88StesNota.getBigDecimal("QTDNEG")) >= 0) {

			                        curIcmsAux = setQueReg88StesNota.getBigDecimal("VLRICMS");
			                        curQtdeAuxUsada = setQueReg88StesNota.getBigDecimal("QTDNEG");
			                        curQtdeAux = curQtdeAux.subtract(curQtdeAuxUsada);
			                        
			                    } else {

			                        // Dividing by QTDNEG first needs mathCtx to bound the
			                        // precision. Without it, a quotient like 25/3 would throw for
			                        // a non-terminating decimal. The result is rounded to 2 places
			                        // only after multiplying.
			                        curSubsAux = BigDecimalUtil.getRounded(curSubsAux.divide(setQueReg88StesNota.getBigDecimal("QTDNEG"), mathCtx).multiply(curQtdeAux), 2);
			                        curIcmsAux = BigDecimalUtil.getRounded(setQueReg88StesNota.getBigDecimal("VLRICMS").divide(setQueReg88StesNota.getBigDecimal("QTDNEG"), mathCtx).multiply(curQtdeAux), 2);
			                        
			                        curQtdeAuxUsada = curQtdeAux;
			                        curQtdeAux = BigDecimal.ZERO;
			                    }

			                    curTotalSubs = curTotalSubs.add(curSubsAux);
			                    curTotalIcms = curTotalIcms.add(curIcmsAux);
			                    
                                // The CB001 totals mirror the running totals, minus any manual
                                // adjustment, and add up the quantity actually matched.
                                if (booRestituicaoIcmsSt)
                                {
                                    curTotalIcmsCB001 = curTotalIcmsCB001.add(curIcmsAux);
                                    curTotalSubsCB001 = curTotalSubsCB001.add(curSubsAux);                                    
                                    curQtdeAuxUsadaCB001 = curQtdeAuxUsadaCB001.add(curQtdeAuxUsada);
                                }

			                    //Carga dos dados
			                    internalReg54 = new MemReg54Bean();
			                    // Called after the new bean is assigned and before the PE check
			                    // below, which reads UF from that bean. It also refreshes this.CGC
			                    // used on the next line.
			                    carregarCGCInscUF(setQueReg88StesNota, params.getCodEmpresa(), params);
			                    internalReg54.setCGC(this.CGC);						                
			                    internalReg54.setSERIENOTA(setQueReg88StesNota.getString("SERIENOTA"));
			                    internalReg54.setNUMNOTA(this.getNumeroNota(setQueReg88StesNota.getBigDecimal("NUMNOTA")));
			                    internalReg54.setNUNOTA(setQueReg88StesNota.getBigDecimal("NUNOTA"));
			                    internalReg54.setDHMOV(setQueReg88StesNota.getTimestamp("DHMOV"));
			                    internalReg54.setORIGEM(setQueReg88StesNota.getString("ORIGEM"));
			                    internalReg54.setCODPARC(setQueReg88StesNota.getBigDecimal("CODPARC"));
			                    internalReg54.setCODEMP(setQueReg88StesNota.getBigDecimal("CODEMP"));
			                    internalReg54.setENTSAI(setQueReg88StesNota.getString("ENTSAI"));
			                    internalReg54.setCODCFO(setQueReg88StesNota.getBigDecimal("CODCFO"));
			                    internalReg54.setCODMODDOC(setQueReg88StesNota.getBigDecimal("CODMODDOC"));
			                    internalReg54.setTIPICMS(setQueReg88StesNota.getString("TIPICMS"));
			                    //Sem base de retencao usa a base de substituicao
		                        if (setQueReg88StesNota.getDouble("BASERETENCAO") == 0) 
		                        {   internalReg54.setBASERETENCAO(setQueReg88StesNota.getBigDecimal("BASESUBSTIT")); } else { internalReg54.setBASERETENCAO(setQueReg88StesNota.getBigDecimal("BASERETENCAO")); }
			                    internalReg54.setVLRCTB(setQueReg88StesNota.getBigDecimal("VLRCTB"));
			                    internalReg54.setBASEICMS(setQueReg88StesNota.getBigDecimal("BASEICMS"));
			                    internalReg54.setVLRICMS(setQueReg88StesNota.getBigDecimal("VLRICMS"));
			                    internalReg54.setBASEIPI(setQueReg88StesNota.getBigDecimal("BASEIPI"));
			                    internalReg54.setVLRIPI(setQueReg88StesNota.getBigDecimal("VLRIPI"));		
								//Entradas de PE ficam sem base de retencao
								if(this.internalReg54.getUF().equals("PE") && this.internalReg54.getENTSAI().equals("E")){
									this.internalReg54.setBASERETENCAO(BigDecimal.ZERO);
								}
			                    internalReg54.setCODPROD(estoque.getCodProduto());
			                    memReg54.add(internalReg54);
			                }
					    }
						finally {
							JdbcUtils.closeResultSet(setQueReg88StesNota);
						}
						
		                // Recolhimento notes are used only when the regular notes left part of the
		                // stock uncovered and the query returned at least one row. beforeFirst
		                // rewinds the cursor the loop above consumed, so these rows are read from
		                // the start again.
		                if ((curQtdeAux.compareTo(BigDecimal.ZERO) > 0) && (setQueNotasST!=null) && (setQueNotasST.first())) {
		                    setQueNotasST.beforeFirst();
		                    while (curQtdeAux.compareTo(BigDecimal.ZERO) > 0 && setQueNotasST.next()) {
			                    BackgroundProcess.getInstance().isCanceledProcess();
		
		                        curSubsItem = setQueNotasST.getBigDecimal("VLRSUBST");
		                        curIcmsItem = setQueNotasST.getBigDecimal("VLRICMS");
		                        // Same full-or-proportional split as for the regular notes, using
		                        // the recolhimento note's own values.
		                        if (curQtdeAux.compareTo(setQueNotasST.getBigDecimal("QTDNEG")) >= 0) {
		                            curSubsAux = curSubsItem;
		                            curIcmsAux = curIcmsItem;
		                            curQtdeAuxUsada = setQueNotasST.getBigDecimal("QTDNEG");
		                            
		                            //Calcula a quantidade restante
		                            curQtdeAux = curQtdeAux.subtract(curQtdeAuxUsada);
		                            
		                        } else {
		                            curSubsAux    = BigDecimalUtil.getRounded(curSubsItem.divide(setQueNotasST.getBigDecimal("QTDNEG"), mathCtx).multiply(curQtdeAux), 2);
		                            curIcmsAux    = BigDecimalUtil.getRounded(curIcmsItem.divide(setQueNotasST.getBigDecimal("QTDNEG"), mathCtx).multiply(curQtdeAux), 2);
		                            curQtdeAuxUsada = curQtdeAux;
		                            curQtdeAux = BigDecimal.ZERO;
		                        }
		
		                        curTotalSubs = curTotalSubs.add(curSubsAux);
		                        curTotalIcms = curTotalIcms.add(curIcmsAux);
		                        
		                        if (booRestituicaoIcmsSt)
		                        {
		                            curTotalIcmsCB001 = curTotalIcmsCB001.add(curIcmsAux);
		                            curTotalSubsCB001 = curTotalSubsCB001.add(curSubsAux);		                            
		                            curQtdeAuxUsadaCB001 = curQtdeAuxUsadaCB001.add(curQtdeAuxUsada);
		                        }
					    	}
			            }

		                //Se não identificou toda a quantidade gera log
		                if (curQtdeAux.compareTo(BigDecimal.ZERO) > 0) {
		                	
		                	//Testo para criacao do arquivo de erro caso houver ao menos um erro
		                	if (!booCriouArqErro) {
		                		
		    	        		fStream = new FileWriter(params.getFileError());
		    	        		out_error = new BufferedWriter(fStream);
			                    out_error.write("88STES - Produtos com diferença no levantamento");
		    	        		out_error.write("\r\n");
		    	        		out_error.write("Produto             Qtd Estoque        Qtd Notas         Qtd Dif.");
		    	        		out_error.write("\r\n");
		    	        		booCriouArqErro = true;
		    	        		
		                	}	        
			        		out_error.write(StringUtils.padr(strCodProd, 14) + "   " +
			                				StringUtils.padl(StringUtils.formatNumeric("#,##0.000", curQtdeEstoque), 14, '0') + "   " +
			                				StringUtils.padl(StringUtils.formatNumeric("#,##0.000", curQtdeEstoque.subtract(curQtdeAux)), 14, '0') + "    " +
			                				StringUtils.padl(StringUtils.formatNumeric("#,##0.000", curQtdeAux), 14, '0'));
			                out_error.write("\r\n");
		                    
		                }
					}
				    finally {
		                if (setQueNotasST!=null) {
		                	JdbcUtils.closeResultSet(setQueNotasST);
		                }						
					}
	            }

	            //Grava os dados        
	            boolean isGera88STESApenasComStMaiorZero = booHauni || params.isGerar88STESApenasComSTMaiorZero();	            	
                if(booLayoutRestituicaoIcmsSt) {
                	
                    if (curTotalSubs.compareTo(BigDecimal.ZERO) > 0 || !isGera88STESApenasComStMaiorZero) {
                    	                               
                        // Under the decree the product code is widened to 60 characters and the
                        // trailing filler shrinks from 47 to 1, so the line length stays tied to
                        // the chosen layout.
                        out.write("88STES" + CGCRem + strData + (params.isAtendeDecreto46614()?StringUtils.padr(strCodProd14, 60, ' '):strCodProd14) +
                            NroPuro(StringUtils.formatNumeric("0000000000.000", curQtdeEstoque)) +
                            NroPuro(StringUtils.formatNumeric("0000000000.00",  curTotalSubs)) +
                            NroPuro(StringUtils.formatNumeric("0000000000.00",  curTotalIcms)) +  
                            (params.isAtendeDecreto46614()?StringUtils.pad("", 1):StringUtils.pad("", 47)));
                    	
                        out.write("\r\n");
                        result += 1;
                    }

                }else {

                	if (curTotalSubs.compareTo(BigDecimal.ZERO) > 0 || booGeraEstZero) {
                 	                    	
                        // In this layout the columns after the quantity are written as zeros, and
                        // the ST total goes in the last value field.
                        out.write("88STES" + CGCRem + strData + strCodProd14 +
                            NroPuro(StringUtils.formatNumeric("0000000000.000", curQtdeEstoque)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                            NroPuro(StringUtils.formatNumeric("00.00", 0)) +
                            NroPuro(StringUtils.formatNumeric("0000000000.00",  curTotalSubs)) +
                            StringUtils.pad("", 42));
	
                        result += 1;
	                }
                
                }
                
                // Removing at index shifts the next entry into this slot, so index is advanced
                // only when nothing was removed. Removal happens only when zero ST totals are
                // excluded.
                if (curTotalSubs.compareTo(BigDecimal.ZERO) == 0 && (isGera88STESApenasComStMaiorZero)) {
                    memReg7488STES.remove(index);
                } else {
                	// CB001 receives the matched quantity and totals for each product kept in the
                	// list.
                	if(booRestituicaoIcmsSt)
                		this.AtualizarCB001(strCodProd, curQtdeAuxUsadaCB001, curTotalSubsCB001, curTotalIcmsCB001);
                    index += 1;
                }
	        }
	        
            // Covers every entry still in the list after the pass, that is, all those not removed
            // at the zero-ST check.
            if (booRestituicaoIcmsSt)
            {   // Atualiza a CB001 com valores zerados para os produtos que ficaram na lista
	            for (index = 0; index < memReg7488STES.size(); index++) {
		            BackgroundProcess.getInstance().isCanceledProcess();
	                this.AtualizarCB001(String.valueOf(memReg7488STES.get(index).getCodProduto().intValue()), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);		               
	            }
            }
	    } finally {
	    	
	    	// The error file exists only if a shortfall was logged, so it is flushed and closed
	    	// only in that case, even when an exception ends the run.
	    	if(booCriouArqErro) {
	    		
	    		out_error.flush();
	    		out_error.close();
	    	}
	    }
	        
	    // The count of 88STES lines written.
	    return result;
	}

}
