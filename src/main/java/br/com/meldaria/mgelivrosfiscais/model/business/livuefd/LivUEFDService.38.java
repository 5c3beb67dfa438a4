package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.FinderException;

public class LivUEFDService {

	private final String DefaultTGFIAA;
	
	private int qtdReg1900;
	private int qtdReg1921;
	private int qtdReg1922;
	private int qtdReg1923;
	private int qtdReg1925;
	private int qtdReg1926;
	
	
    NativeSql queTGFIAA;
    NativeSql queRegE113;
    /**
     * Result sets live in fields so helper methods can read the current row of an open cursor.
     * Each one is closed in the finally block of the method that iterates it.
     */
    ResultSetDecorator rs_queReg0000 = null;
    ResultSetDecorator rs_queTGFOIR = null;
    ResultSetDecorator rs_queTGFIAA = null;
    ResultSetDecorator rs_queRegE113 = null;
    ResultSetDecorator rs_queReg1921 = null;

    /**
     * There is one slot per IND_APUR_ICMS value. Slots stay null until filled, which is why they
     * are read through getValueOrZero.
     */
    private BigDecimal[] fValorTotalC197_1920VlTotTransfDebitosOA = new BigDecimal[8];
    private BigDecimal[] fValorTotalC197_1920VlTotTransfCreditosOA  = new BigDecimal[8];
    private BigDecimal[] fValorTotalC197_1920VlTotDed = new BigDecimal[8];
    private BigDecimal[] fValorTotalC197_1920DebEspOA = new BigDecimal[8];
    	    
    //Arrays e ArrayLists
    private List<QueMReg1920Bean> queMReg1920 = new ArrayList<QueMReg1920Bean>();
    private List<QueMReg1921Bean> queMReg1921 = new ArrayList<QueMReg1921Bean>();
    private List<QueMReg1922Bean> queMReg1922 = new ArrayList<QueMReg1922Bean>();
    private List<QueMReg1923Bean> queMReg1923 = new ArrayList<QueMReg1923Bean>();
    private List<QueMReg1925Bean> queMReg1925 = new ArrayList<QueMReg1925Bean>();
    private List<QueMReg1926Bean> queMReg1926 = new ArrayList<QueMReg1926Bean>();
        
    private BasDTSIService dmTsi = null;
    EntityFacade entityFacade;
    
    private void gravaRegistro1920(LivUEFDBean parametro, QueMReg1900Bean reg1900) throws Exception {
	
        if (! registroMarcado("1920", "")) {
            return;
        }
    
        // Adjustments are gathered first because their totals feed the balance computed below.
        RegAux1920 regAux1920 = gravaRegistro1921(parametro);        
        QueMReg1920Bean reg1920 = new QueMReg1920Bean();
        reg1920.setReg("1920");
        reg1920.setVlSldCredorAntOa(BigDecimal.ZERO);

        int indApurIcms = 0;
        try {
            // A non-numeric indicator leaves the index at 0. Whatever is parsed indexes arrays of
            // length 8, so it must fall between 0 and 7.
            indApurIcms = Integer.parseInt(reg1900.getIndApurIcms());
        } catch (NumberFormatException nfe) {
        }

	reg1920.setVlTotTransfDebitosOa(BigDecimalUtil.getValueOrZero(fValorTotalC197_1920VlTotTransfDebitosOA[indApurIcms]));                    
        reg1920.setVlTotTransfCreditosOa(BigDecimalUtil.getValueOrZero(fValorTotalC197_1920VlTotTransfCreditosOA[indApurIcms]));
	reg1920.setVlTotDed(BigDecimalUtil.getValueOrZero(fValorTotalC197_1920VlTotDed[indApurIcms]));
	reg1920.setDebEspOA(BigDecimalUtil.getValueOrZero(fValorTotalC197_1920DebEspOA[indApurIcms]));
	
  	reg1920.setVlTotAjDebitosOa(regAux1920.valorTotal_vlTotAjDebitosOa);
    reg1920.setVlEstornosCredOa(regAux1920.valorTotal_vlEstornosCredOa);
    reg1920.setVlTotAjCreditosOa(regAux1920.valorTotal_vlTotAjCreditosOa);
    reg1920.setVlEstornosDebOa(regAux1920.valorTotal_vlEstornosDebOa);            
		
        // Balance = (transfer debits + adjustment debits + credit reversals) - (transfer credits +
        // adjustment credits + debit reversals + prior creditor balance). VlTotDed is not part of
        // it. Example: 100 + 20 + 5 - (30 + 10 + 0 + 0) = 85.
        reg1920.setVlSldApuradoOa(getValorApurado(reg1920));
          
        if (reg1920.getVlSldApuradoOa().compareTo(BigDecimal.ZERO) > 0) {
            reg1920.setVlSldCredorTranspOa(BigDecimal.ZERO);
        } else {
            reg1920.setVlSldCredorTranspOa(reg1920.getVlSldApuradoOa());
            reg1920.setVlSldApuradoOa(BigDecimal.ZERO);
        }
        
        // Deductions from the 1921 adjustments are added only after the balance is settled, so
        // they lower the amount payable but never the balance itself.
        reg1920.setVlTotDed(reg1920.getVlTotDed().add(regAux1920.valorTotal_vlTotDed));
        // The amount payable is the balance minus deductions, floored at zero: 85 - 100 gives 0,
        // not -15.
        reg1920.setVlIcmsRecolherOa(reg1920.getVlSldApuradoOa().subtract(reg1920.getVlTotDed()));
        if (reg1920.getVlIcmsRecolherOa().compareTo(BigDecimal.ZERO) < 0) {
            reg1920.setVlIcmsRecolherOa(BigDecimal.ZERO);
        }

	// Special debits from adjustments join the C197 total only after the amount payable is
	// computed, so they do not affect it.
	reg1920.setDebEspOA(reg1920.getDebEspOA().add(regAux1920.valorTotal_debEspOa));
	
	queMReg1920.add(reg1920);          
        
        // 1925 and 1926 are filtered by the raw indicator string, not by the parsed index.
        gravaRegistro1925(parametro, reg1900.getIndApurIcms());
        gravaRegistro1926(parametro, reg1900.getIndApurIcms());   

	//Limpando variáveis globais associadas ao registro 1920
	limparArrays1920(indApurIcms);
    }
    
    private int geraRegistro1920(LivUEFDBean parametro) throws Exception {
        int qtdReg1920 = 0;        
        for (QueMReg1920Bean reg1920 : queMReg1920) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTXT(parametro, reg1920, reg1920.getReg());
            qtdReg1920++;

            // The complete 1921, 1925 and 1926 lists are written after every 1920 line. They are
            // not filtered by the 1920 being written.
            qtdReg1921 = qtdReg1921 + geraRegistro1921(parametro);
            qtdReg1925 = qtdReg1925 + geraRegistroComum(parametro, "1925", queMReg1925);
            qtdReg1926 = qtdReg1926 + geraRegistroComum(parametro, "1926", queMReg1926);
        }
        return qtdReg1920;
    }

    private RegAux1920 gravaRegistro1921(LivUEFDBean parametro) throws Exception {
    
        RegAux1920 regAux1920 = new RegAux1920();
        // Adjustments are read only when exactly one 1900 was counted. Otherwise the caller gets
        // all-zero totals and no 1921 lines are queued.
        if (!registroMarcado("1921", "")  || (qtdReg1900 != 1)) {
            return regAux1920;
        }
        
        try {
            abreReg1921(parametro, "C", 0);
            while (rs_queReg1921.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // This must run before the switch. Its return is the value of this adjustment, and
                // it reads NUAJA from the current row of rs_queReg1921.
                BigDecimal vlrTotal = gravaRegistro1923(parametro);
                int tipApuracao = getDeParaTipApuracao(rs_queReg1921.getString("DEBESP"), rs_queReg1921.getInt("TIPAPURACAO"));
                switch (tipApuracao) {
		    case 0:  regAux1920.valorTotal_vlTotAjDebitosOa = regAux1920.valorTotal_vlTotAjDebitosOa.add(vlrTotal);
                             break;
                    case 1:  regAux1920.valorTotal_vlEstornosCredOa = regAux1920.valorTotal_vlEstornosCredOa.add(vlrTotal);
			     break;
		    case 2:  regAux1920.valorTotal_vlTotAjCreditosOa = regAux1920.valorTotal_vlTotAjCreditosOa.add(vlrTotal);
			     break;
		    case 3:  regAux1920.valorTotal_vlEstornosDebOa  = regAux1920.valorTotal_vlEstornosDebOa.add(vlrTotal);
			     break;
		    case 4:  regAux1920.valorTotal_vlTotDed  = regAux1920.valorTotal_vlTotDed.add(vlrTotal);
			     break;
		    case 5:  regAux1920.valorTotal_debEspOa = regAux1920.valorTotal_debEspOa.add(vlrTotal);
			     break;
		    // Codes outside 0 to 5 add to no total and produce no 1921 line. Any 1923 lines
		    // already queued above for this adjustment stay in their list.
		    default: continue;
		}
                                                
                QueMReg1921Bean reg1921 = new QueMReg1921Bean();
                reg1921.setReg("1921");
                
                // The code is UF, then a "0", then TIPAJUSTE zero-padded to 5 characters. UF "SP"
                // with TIPAJUSTE "12" gives "SP000012".
                String strAux = rs_queReg0000.getString("UF") + "0" + StringUtils.stringZero(rs_queReg1921.getString("TIPAJUSTE"), 5);
                reg1921.setCodAjApur(strAux);
                strAux = "";
                if (rs_queReg1921.getBigDecimal("CODOBSPADRAO").intValue() != 0) {
                    strAux = rs_queReg1921.getString("OBSERVACAO_OBS");
                }
                // The standard observation text comes first only when CODOBSPADRAO is nonzero. The
                // outer trim drops the leading space left when that text is absent.
                strAux = strAux + " " + rs_queReg1921.getString("OBSERVACAO").trim();                    
		
                reg1921.setDescrComplAj(retirarLineFeed(StringUtils.trim(strAux)));
                
                // This reads the same current row of rs_queReg1921, so it has to be called inside
                // the loop before next().
                gravaRegistro1922(parametro);
                
                reg1921.setVlAjApur(vlrTotal);
                reg1921.setNuAja(rs_queReg1921.getBigDecimal("NUAJA"));
                queMReg1921.add(reg1921);
            }
            // The list is sorted once after the loop, so 1921 lines follow the bean's natural
            // ordering rather than query order.
            Collections.sort(queMReg1921);
        } finally {
            JdbcUtils.closeResultSet(rs_queReg1921);
        }
        return regAux1920;
    }
    
    private int geraRegistro1921(LivUEFDBean parametro) throws Exception {
        int qtdReg1921 = 0;        
        for (QueMReg1921Bean reg1921 : queMReg1921) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTXT(parametro, reg1921, reg1921.getReg());
            qtdReg1921++;                        
            qtdReg1922 = qtdReg1922 + geraRegistro1922(parametro, reg1921);
            qtdReg1923 = qtdReg1923 + geraRegistro1923(parametro, reg1921);
        }
        return qtdReg1921;
    }

    private void gravaRegistro1922(LivUEFDBean parametro) throws Exception {
        if (!registroMarcado("1922", "")) {
            return;
        }
        
        // Só gera o registro se pelo menos um dos campos estiver preenchido
        if (StringUtils.isNotEmpty(rs_queReg1921.getString("NUMDA")) ||
            StringUtils.isNotEmpty(rs_queReg1921.getString("NUMPROCESSO")) ||
            !rs_queReg1921.isFieldNull("ORIGPROCESSO") ||
            StringUtils.isNotEmpty(rs_queReg1921.getString("DESCRPROCESSO"))) {

            QueMReg1922Bean reg1922 = new QueMReg1922Bean();
            reg1922.setReg("1922");
            reg1922.setNumDa(StringUtils.getNullAsEmpty(rs_queReg1921.getString("NUMDA")));
            reg1922.setNumProc(StringUtils.getNullAsEmpty(rs_queReg1921.getString("NUMPROCESSO")));
            reg1922.setIndProc(StringUtils.getNullAsEmpty(rs_queReg1921.getString("ORIGPROCESSO")));
            reg1922.setProc(StringUtils.getNullAsEmpty(rs_queReg1921.getString("DESCRPROCESSO")));

            // Complement text is taken only when a standard observation is linked; otherwise it is
            // empty.
            if (rs_queReg1921.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) == 0) {
                reg1922.setTxtCompl("");
            } else {
                reg1922.setTxtCompl(retirarLineFeed(rs_queReg1921.getString("OBSERVACAO_OBS").trim()));
            }
            reg1922.setNuAja(rs_queReg1921.getBigDecimal("NUAJA"));
            queMReg1922.add(reg1922);
        }
    }

    private int geraRegistro1922(LivUEFDBean parametro, QueMReg1921Bean reg1921) throws Exception {
        int qtdReg1922 = 0;
        for (QueMReg1922Bean reg1922 : queMReg1922) {
            BackgroundProcess.getInstance().isCanceledProcess();
            // Children are tied to their 1921 by NUAJA. compareTo ignores scale, so 5 and 5.0
            // match where equals would not. The whole list is scanned for each 1921.
            if (reg1922.getNuAja().compareTo(reg1921.getNuAja()) == 0) {
                insereLinhaTXT(parametro, reg1922, reg1922.getReg());            
                qtdReg1922++;
            }
        }
        return qtdReg1922;
    }

    private BigDecimal gravaRegistro1923(LivUEFDBean parametro) throws Exception {
        BigDecimal vlrTotal = BigDecimal.ZERO;
        boolean fbooRegistroMarcado1923 = registroMarcado("1923", "");
        try {
            queRegE113.setNamedParameter("NUAJA", rs_queReg1921.getBigDecimal("NUAJA"));
            rs_queRegE113 = new ResultSetDecorator(queRegE113.executeQuery(), "queRegE113");
            while (rs_queRegE113.next()) {      
                BackgroundProcess.getInstance().isCanceledProcess();
                // Rows with NUMDOC zero never become 1923 lines, though their value still counts
                // toward the total.
                if ((fbooRegistroMarcado1923) && (rs_queRegE113.getBigDecimal("NUMDOC").compareTo(BigDecimal.ZERO) != 0 )) {
                    QueMReg1923Bean reg1923 = new QueMReg1923Bean();
                    reg1923.setReg("1923");
                    reg1923.setCodPart(StringUtils.stringZero(rs_queRegE113.getBigDecimal("CODPARC").toString(), 9));   
                    guardarParceiro(rs_queRegE113.getBigDecimal("CODPARC"), reg1923.getReg());
                    reg1923.setCodMod(dmTsi.getCodModDocGov(rs_queRegE113.getBigDecimal("CODMODDOC")));
                    reg1923.setSer(rs_queRegE113.getString("SERIENOTA"));
                    reg1923.setSub(""); 
                    reg1923.setNumDoc(rs_queRegE113.getBigDecimal("NUMDOC").toString());
                    // A missing date falls back to the epoch, formatted in the default time zone,
                    // so it prints as 01011970 or 31121969.
                    reg1923.setDtDoc((rs_queRegE113.getTimestamp("DTDOC") != null)?StringUtils.formatTimestamp(rs_queRegE113.getTimestamp("DTDOC"), "ddMMyyyy"):StringUtils.formatTimestamp(new Timestamp(0), "ddMMyyyy"));
                    if (rs_queRegE113.getBigDecimal("CODPROD").compareTo(BigDecimal.ZERO) == 0) {
                        reg1923.setCodItem("");
                    } else {
                        reg1923.setCodItem(getCodigoProduto(rs_queRegE113.getString("PRODUTONFE"), rs_queRegE113.getLong("CODPROD")));
                        guardarProduto(rs_queRegE113.getLong("CODPROD"), reg1923.getCodItem(), "", "", 0);
                        
                        // A product that cannot be found only skips recording its unit; the 1923
                        // line is still queued.
                        try {
                            DynamicVO queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{rs_queRegE113.getBigDecimal("CODPROD")});
                            guardarUnidade(StringUtils.getNullAsEmpty(queDadosProdVO.asString("CODVOL")), "N");
                        } catch (FinderException e) {
                        }                    
                    }                    
                    reg1923.setVlAjItem(rs_queRegE113.getBigDecimal("VLRAJUSTE"));
                    reg1923.setNuAja(rs_queReg1921.getBigDecimal("NUAJA"));                   
                    
                    
                    // CHV_DOCE is output only from file layout version 10 on.
                    reg1923.setCHVDOCEVisible(parametro.getVersaoArquivo() >= 10);
                    
                    reg1923.setChvDoce(rs_queRegE113.getString("CHAVEELETRONICA"));
                    queMReg1923.add(reg1923);
                }
                //Somando total do Registro 1921 
                vlrTotal = vlrTotal.add(rs_queRegE113.getBigDecimal("VLRAJUSTE"));
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegE113);
        }
        return vlrTotal;
    }
    
    private int geraRegistro1923(LivUEFDBean parametro, QueMReg1921Bean reg1921) throws Exception {
        int qtdReg1923 = 0;
        for (QueMReg1923Bean reg1923 : queMReg1923) {
            BackgroundProcess.getInstance().isCanceledProcess();
            // Same NUAJA match as for 1922, so scale differences do not split a 1923 from its
            // 1921.
            if (reg1923.getNuAja().compareTo(reg1921.getNuAja()) == 0) {
                insereLinhaTXT(parametro, reg1923, reg1923.getReg());            
                qtdReg1923++;
            }
        }
        return qtdReg1923;
    }

    private BigDecimal getValorApurado(QueMReg1920Bean reg1920) throws Exception {
        BigDecimal valoresASomar = reg1920.getVlTotTransfDebitosOa().add(reg1920.getVlTotAjDebitosOa()).add(reg1920.getVlEstornosCredOa());
        BigDecimal valoresASubtrair = reg1920.getVlTotTransfCreditosOa().add(reg1920.getVlTotAjCreditosOa()).add(reg1920.getVlEstornosDebOa()).add(reg1920.getVlSldCredorAntOa());
        return valoresASomar.subtract(valoresASubtrair);
    }
    
    private void gravaRegistro1925(LivUEFDBean parametro, String indApurIcms) throws Exception {
        if (! registroMarcado("1925", "")) {
            return;
        }

        try {
            abreTGFIAA(parametro, indApurIcms);
         	
            while (rs_queTGFIAA.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
            	
                QueMReg1925Bean reg1925 = new QueMReg1925Bean();
                reg1925.setReg("1925");
                reg1925.setCodInfAdic(rs_queTGFIAA.getString("CODIGO"));
                reg1925.setVlInfAdic(BigDecimalUtil.getValueOrZero(rs_queTGFIAA.getBigDecimal("VALOR")));
                reg1925.setDescrComplAj(StringUtils.getNullAsEmpty(rs_queTGFIAA.getString("DESCRIAA")));

                queMReg1925.add(reg1925);
            }
        } finally {
        	JdbcUtils.closeResultSet(rs_queTGFIAA);
        }        
    }		
    
    private void abreTGFIAA(LivUEFDBean parametro, String indSubApuracao) throws Exception {
        String whereApuracao = "";
        boolean filtraIndSubApuracao = false;
        // An empty indicator selects rows without a sub-apuration, and "*" selects every row that
        // has one. Any other value matches exactly and is the only case that binds a parameter.
        if ("".equals(indSubApuracao)) {
            whereApuracao = "AND INDSUBAPURACAO IS NULL";
        } else if ("*".equals(indSubApuracao)) {
            whereApuracao = "AND INDSUBAPURACAO IS NOT NULL";
        } else {
            whereApuracao = "AND INDSUBAPURACAO = :INDSUBAPURACAO ";
            filtraIndSubApuracao = true;
        }
        
		queTGFIAA.resetSqlBuf();
		// The template must contain the marker comment, or no INDSUBAPURACAO filter is applied.
		// resetSqlBuf is needed because the query object is reused on every call and appended SQL
		// would otherwise accumulate.
		queTGFIAA.appendSql(DefaultTGFIAA.replace("/*COLOCAR INDSUBAPURACAO*/", whereApuracao));
		queTGFIAA.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queTGFIAA.setNamedParameter("DTREF", parametro.getDtInicial());
		if (filtraIndSubApuracao) {
		    queTGFIAA.setNamedParameter("INDSUBAPURACAO", indSubApuracao);
		}
		rs_queTGFIAA = new ResultSetDecorator(queTGFIAA.executeQuery(), "queTGFIAA");
    }
    
    private void gravaRegistro1926(LivUEFDBean parametro, String indApurIcms) throws Exception {
        if (! registroMarcado("1926", "")) {
            return;
        }

        try {
            abreTGFOIR(parametro, 0L, "C", indApurIcms);
        	
            while (rs_queTGFOIR.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                QueMReg1926Bean reg1926 = new QueMReg1926Bean();
                reg1926.setReg("1926");
                reg1926.setCodOr(StringUtils.stringZero(rs_queTGFOIR.getBigDecimal("CODOBR"), 3));
                reg1926.setVlOr(rs_queTGFOIR.getBigDecimal("VALOR"));
    			// A missing due date uses the same epoch fallback as the 1923 document date.
    			reg1926.setDtVcto((rs_queTGFOIR.getTimestamp("DTVCTO") != null) ? StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTVCTO"), "ddMMyyyy")
                        : StringUtils.formatTimestamp(new Timestamp(0), "ddMMyyyy"));
                reg1926.setCodRec(rs_queTGFOIR.getString("CODREC"));

                // Process fields are copied only when NUMPROCESSO is filled; otherwise all three
                // are emptied together.
                if (StringUtils.isNotEmpty(rs_queTGFOIR.getString("NUMPROCESSO"))) {
                	reg1926.setNumProc(rs_queTGFOIR.getString("NUMPROCESSO"));
                	reg1926.setIndProc(rs_queTGFOIR.getString("ORIGPROCESSO"));
                	reg1926.setProc(rs_queTGFOIR.getString("DESCRPROCESSO"));
                } else {
                	reg1926.setNumProc("");
                	reg1926.setIndProc("");
                	reg1926.setProc("");
                }
                
                reg1926.setTxtCompl(rs_queTGFOIR.getString("DESCRCOMPL"));
                // MES_REF is output only from layout version 3 on.
                reg1926.setMESREFVisible(parametro.getVersaoArquivo() >= 3);
                reg1926.setMesRef(StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTREF"), "MMyyyy"));
                queMReg1926.add(reg1926);
            }
        } finally {
        	JdbcUtils.closeResultSet(rs_queTGFOIR);
        }        
    }
    
    /**
     * Index 0 resets every slot of all four arrays. Any other index resets only its own slot and
     * leaves the totals of other sub-apurations in place.
     */
    private void limparArrays1920(int indApurIcms) {
        //Limpando arrays
        if (indApurIcms == 0) {
            zerarValores(fValorTotalC197_1920VlTotTransfDebitosOA);
            zerarValores(fValorTotalC197_1920VlTotTransfCreditosOA);
            zerarValores(fValorTotalC197_1920VlTotDed);
            zerarValores(fValorTotalC197_1920DebEspOA);
        } else {
	    fValorTotalC197_1920VlTotTransfDebitosOA[indApurIcms] = BigDecimal.ZERO;
	    fValorTotalC197_1920VlTotTransfCreditosOA[indApurIcms] = BigDecimal.ZERO;
	    fValorTotalC197_1920VlTotDed[indApurIcms] = BigDecimal.ZERO;
	    fValorTotalC197_1920DebEspOA[indApurIcms] = BigDecimal.ZERO;
        }
    }

    private void zerarValores(BigDecimal[] fValorTotalC197_1920) {
        for (int i = 0; i < fValorTotalC197_1920.length; i++) {
            fValorTotalC197_1920[i] = BigDecimal.ZERO;
	}
    }

    /**
     * Totals start at zero so that add() never meets null, and an early return from
     * gravaRegistro1921 yields all zeros.
     */
    private class RegAux1920 {
        private BigDecimal valorTotal_vlTotAjDebitosOa = BigDecimal.ZERO;
        private BigDecimal valorTotal_vlEstornosCredOa = BigDecimal.ZERO;
        private BigDecimal valorTotal_vlTotAjCreditosOa = BigDecimal.ZERO;
        private BigDecimal valorTotal_vlEstornosDebOa  = BigDecimal.ZERO;
	private BigDecimal valorTotal_vlTotDed  = BigDecimal.ZERO;
	private BigDecimal valorTotal_debEspOa = BigDecimal.ZERO;
    }
}
