package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivUEFDService {

	private final String DefaultRegE111;
    /**
     * Running counts of written lines. This class only ever increases them.
     */
    private int qtdRegE210;
	private int qtdRegE220;
	private int qtdRegE230;
	private int qtdRegE240;
	private int qtdRegE250;

	/**
	 * C197 totals added into E110. They are reset to zero only at the end of gravaRegistroE110.
	 */
	private BigDecimal valortotalc197E110vlAjCreditos = BigDecimal.ZERO;

	private BigDecimal valortotalc197E110debEsp = BigDecimal.ZERO;

	private BigDecimal valortotalc197E110vlTotDed = BigDecimal.ZERO;

	private BigDecimal valortotalc197E110vlAjDebitos = BigDecimal.ZERO;

	NativeSql queRegE111TAA;
	NativeSql queRegE111;
	ResultSetDecorator rs_queReg0000 = null;
    ResultSetDecorator rs_queTGFOIR = null;
    ResultSetDecorator rs_queTGFIAA = null;
    ResultSetDecorator rs_queRegE111 = null;
    ResultSetDecorator rs_queRegE111TAA = null;

    private Map<String, DynamicVO> memTGFEFB = new HashMap<String, DynamicVO>();
    private List<QueMRegE100Bean> queMRegE100 = new ArrayList<QueMRegE100Bean>();
    private List<QueMRegE110Bean> queMRegE110 = new ArrayList<QueMRegE110Bean>();
    private List<QueMRegE111Bean> queMRegE111 = new ArrayList<QueMRegE111Bean>();
    private List<QueMRegE112Bean> queMRegE112 = new ArrayList<QueMRegE112Bean>();
    private List<QueMRegE115Bean> queMRegE115 = new ArrayList<QueMRegE115Bean>();
    private List<QueMRegE116Bean> queMRegE116 = new ArrayList<QueMRegE116Bean>();
    private List<QueMRegE200Bean> queMRegE200 = new ArrayList<QueMRegE200Bean>();
    private List<QueMRegE210Bean> queMRegE210 = new ArrayList<QueMRegE210Bean>();
    private List<QueMRegE220Bean> queMRegE220 = new ArrayList<QueMRegE220Bean>();
    private List<QueMRegE230Bean> queMRegE230 = new ArrayList<QueMRegE230Bean>();
    private List<QueMRegE240Bean> queMRegE240 = new ArrayList<QueMRegE240Bean>();
    private List<QueMRegE250Bean> queMRegE250 = new ArrayList<QueMRegE250Bean>();

    private LivDLiv dmLIV = null;

    EntityFacade entityFacade;

    /**
     * Writes each E200 row followed by the E210 rows. The child lists are not filtered by parent,
     * so every E200 repeats all E210 rows. All E200 to E250 lists are cleared afterwards, so a
     * second call writes nothing until they are filled again.
     */
    private int geraRegistroE200(LivUEFDBean parametro) throws Exception {
        int result = 0;
        for (QueMRegE200Bean e200 : queMRegE200) {
        	BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, e200, e200.getReg());
            result++;
            qtdRegE210 += geraRegistroE210(parametro);
        }
        queMRegE200.clear();
        queMRegE210.clear();
        queMRegE220.clear();
        queMRegE230.clear();
        queMRegE240.clear();
        queMRegE250.clear();
        return result;
    }

    /**
     * For each E210, writes all E220 rows (with their E230 and E240 rows) and then all E250 rows.
     * Counts are added to the running qtdReg fields.
     */
    private int geraRegistroE210(LivUEFDBean parametro) throws Exception {
        int result = 0;
        for (QueMRegE210Bean e210 : queMRegE210) {
        	BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, e210, e210.getReg());
            result++;
            qtdRegE220 += geraRegistroE220(parametro);
            qtdRegE250 += geraRegistroQueMRegE250(parametro, "E250", queMRegE250);
        }
        return result;
    }

    private int geraRegistroE220(LivUEFDBean parametro) throws Exception {
        int result = 0;
        for (QueMRegE220Bean e220 : queMRegE220) {
        	BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, e220, e220.getReg());
            result++;
            qtdRegE230 += geraRegistroE230(parametro, e220);
            qtdRegE240 += geraRegistroE240(parametro, e220);
        }
        return result;
    }

    private int geraRegistroE230(LivUEFDBean parametro, QueMRegE220Bean e220) throws Exception {
        int result = 0;
        for (QueMRegE230Bean e230 : queMRegE230) {
        	BackgroundProcess.getInstance().isCanceledProcess();
        	// Only E230 rows with the same NUAJA as the parent E220 are written.
        	if (e230.getNuaja() == e220.getNuaja()) {
        		insereLinhaTXT(parametro, e230, e230.getReg());
                result++;
        	}
        }
        return result;
    }

    private int geraRegistroE240(LivUEFDBean parametro, QueMRegE220Bean e220) throws Exception {
        int result = 0;
        for (QueMRegE240Bean e240 : queMRegE240) {
        	BackgroundProcess.getInstance().isCanceledProcess();
        	// Only E240 rows with the same NUAJA as the parent E220 are written.
        	if (e240.getNuaja() == e220.getNuaja()) {
        		insereLinhaTXT(parametro, e240, e240.getReg());
                result++;
        	}
        }
        return result;
    }

    private int geraRegistroE300(LivUEFDBean parametro, QueMRegE220Bean e220) throws Exception {
        int result = 0;
        for (QueMRegE240Bean e240 : queMRegE240) {
        	BackgroundProcess.getInstance().isCanceledProcess();
        	if (e240.getNuaja() == e220.getNuaja()) {
        		insereLinhaTXT(parametro, e240, e240.getReg());
                result++;
        	}
        }
        return result;
    }

    /**
     * A block counts as marked only when its key is present in memTGFEFB.
     */
    private boolean blocoMarcado(String bloco) {
        return memTGFEFB.containsKey(bloco);
    }

    /**
     * Start and end dates are written as ddMMyyyy. E110 and its children are built only when
     * comFilhos is true.
     */
    private void gravaRegistroE100(boolean comFilhos, LivUEFDBean parametro) throws Exception {
        final QueMRegE100Bean e100 = new QueMRegE100Bean();
        e100.setReg("E100");
        e100.setDtIni(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));
        e100.setDtFin(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));
        queMRegE100.add(e100);
        
        if (comFilhos) {
        	gravaRegistroE110(parametro);
        }
    }

    private void gravaRegistroE110(LivUEFDBean parametro) throws Exception {
    	final MutableDouble valorTotal2 = new MutableDouble();
		final MutableDouble valorTotal3 = new MutableDouble();
		final MutableDouble valorTotal6 = new MutableDouble();
		final MutableDouble valorTotal7 = new MutableDouble();
		final MutableDouble valorTotal12 = new MutableDouble();
		final MutableDouble valorTotal15 = new MutableDouble();
		
        // If E110 is not marked, nothing below runs. E111, E115 and E116 are skipped, and the C197
        // totals are not reset, so they carry into the next call.
        if (!registroMarcado("E110", "")) {
            return;
        }
    	final QueMRegE110Bean e110 = new QueMRegE110Bean();
        e110.setReg("E110");
        // Must run before the setters below. It resets and fills valorTotal2 to valorTotal15,
        // which feed the adjustment, reversal, deduction and special-debit fields. If E111 is not
        // marked, the totals stay at the 0.0 they were created with.
        gravaRegistroE111(valorTotal2, valorTotal3, valorTotal6, valorTotal7, valorTotal12, valorTotal15, parametro);
        e110.setVlTotDebitos(dmLIV.getValorTGFAJA(parametro.getCodEmpresa(), BigDecimal.ONE, parametro.getDtInicial(), "C", 0L));
        e110.setVlAjDebitos(valortotalc197E110vlAjDebitos);
        e110.setVlTotAjDebitos(BigDecimal.valueOf(valorTotal2.doubleValue()));
        e110.setVlEstornosCred(BigDecimal.valueOf(valorTotal3.doubleValue()));
        e110.setVlTotCreditos(dmLIV.getValorTGFAJA(parametro.getCodEmpresa(), new BigDecimal(5), parametro.getDtInicial(), "C", 0L));
        e110.setVlAjCreditos(valortotalc197E110vlAjCreditos);
        e110.setVlTotAjCreditos(BigDecimal.valueOf(valorTotal6.doubleValue()));
        e110.setVlEstornosDeb(BigDecimal.valueOf(valorTotal7.doubleValue()));
        e110.setVlSldCredorAnt(dmLIV.getValorTGFAJA(parametro.getCodEmpresa(), new BigDecimal(9), parametro.getDtInicial(), "C", 0L));
        // Balance = debits + debit adjustments + total debit adjustments + credit reversals −
        // credits − credit adjustments − total credit adjustments − debit reversals − previous
        // credit balance. For example, 1000 + 0 + 50 + 0 − 800 − 0 − 0 − 0 − 100 = 150.
        e110.setVlSldApurado(e110.getVlTotDebitos().add(e110.getVlAjDebitos()).add(e110.getVlTotAjDebitos()).add(e110.getVlEstornosCred()).subtract(e110.getVlTotCreditos())
                .subtract(e110.getVlAjCreditos()).subtract(e110.getVlTotAjCreditos()).subtract(e110.getVlEstornosDeb()).subtract(e110.getVlSldCredorAnt()));
        if (e110.getVlSldApurado().compareTo(BigDecimal.ZERO) < 0) {
            e110.setVlSldApurado(BigDecimal.ZERO);
        }
        // Deductions combine the E111 type-12 total with the C197 deduction total.
        e110.setVlTotDed(BigDecimal.valueOf(valorTotal12.doubleValue()).add(valortotalc197E110vlTotDed));
        // The amount to pay is the clamped balance minus deductions. With a balance of 150 and
        // deductions of 200 this gives −50, which the next check raises to 0.
        e110.setVlIcmsRecolher(e110.getVlSldApurado().subtract(e110.getVlTotDed()));
        if (e110.getVlIcmsRecolher().compareTo(BigDecimal.ZERO) < 0) {
            e110.setVlIcmsRecolher(BigDecimal.ZERO);
        }
        e110.setVlSldCredorTransportar(dmLIV.getValorTGFAJA(parametro.getCodEmpresa(), new BigDecimal(14), parametro.getDtInicial(), "C", 0L));
        e110.setDebEsp(valortotalc197E110debEsp.add(BigDecimal.valueOf(valorTotal15.doubleValue())));
        queMRegE110.add(e110);
        
        //<editor-fold defaultstate="collapsed" desc="REGISTRO_E 115">
		gravaRegistroE115(parametro);
		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="REGISTRO_E 116">
        gravaRegistroE116(parametro);
		//</editor-fold>

        valortotalc197E110vlAjDebitos = BigDecimal.ZERO;
        valortotalc197E110vlAjCreditos = BigDecimal.ZERO;
        valortotalc197E110vlTotDed = BigDecimal.ZERO;
        valortotalc197E110debEsp = BigDecimal.ZERO;
    }

    private void gravaRegistroE116(LivUEFDBean parametro) throws Exception {
        if (!registroMarcado("E116", "")) {
            return;
        }
        try {
            abreTGFOIR(parametro, 0, "C", "");
            while (rs_queTGFOIR.next()) {
            	BackgroundProcess.getInstance().isCanceledProcess();
                final QueMRegE116Bean e116 = new QueMRegE116Bean();
                e116.setReg("E116");
                e116.setCodOr(StringUtils.stringZero(rs_queTGFOIR.getBigDecimal("CODOBR"), 3));
                e116.setVlOr(rs_queTGFOIR.getBigDecimal("VALOR"));
                e116.setDtVcto(StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTVCTO"), "ddMMyyyy"));
                e116.setCodRec(rs_queTGFOIR.getString("CODREC").trim());
                // Without a process number, the three process fields are written empty.
                if (!rs_queTGFOIR.getString("NUMPROCESSO").isEmpty()) {
                    e116.setNumProc(rs_queTGFOIR.getString("NUMPROCESSO"));
                    e116.setIndProc(rs_queTGFOIR.getString("ORIGPROCESSO"));
                    e116.setProc(rs_queTGFOIR.getString("DESCRPROCESSO"));
                }
                else {
                    e116.setNumProc("");
                    e116.setIndProc("");
                    e116.setProc("");
                }
                e116.setTxtCompl(rs_queTGFOIR.getString("DESCRCOMPL").trim());
                // The reference month is formatted as MMyyyy.
                e116.setMesRef(StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTREF"), "MMyyyy"));
                queMRegE116.add(e116);
            }
        }
        finally {
            JdbcUtils.closeResultSet(rs_queTGFOIR);
        }
    }

    private void gravaRegistroE115(LivUEFDBean parametro) throws Exception {
        if (!registroMarcado("E115", "")) {
            return;
        }
        abreTGFIAA(parametro,"");
        try {
            while (rs_queTGFIAA.next()) {
            	BackgroundProcess.getInstance().isCanceledProcess();
				final QueMRegE115Bean e115 = new QueMRegE115Bean();
                e115.setReg("E115");
                e115.setCodInfAdic(rs_queTGFIAA.getString("CODIGO"));
                e115.setVlInfAdic(rs_queTGFIAA.getBigDecimal("VALOR"));
                e115.setDescrComplAj(rs_queTGFIAA.getString("DESCRIAA").trim());
				queMRegE115.add(e115);
            }
        }
        finally {
            JdbcUtils.closeResultSet(rs_queTGFIAA);
        }
    }

    private void gravaRegistroE111(MutableDouble valorTotal2, MutableDouble valorTotal3, MutableDouble valorTotal6, MutableDouble valorTotal7, MutableDouble valorTotal12, MutableDouble valorTotal15, LivUEFDBean parametro) throws Exception {
        if (!registroMarcado("E111", "")) {
            return;
        }
    	final MutableDouble curValorTotal = new MutableDouble();
        valorTotal2.setValue(0.0);
        valorTotal3.setValue(0.0);
        valorTotal6.setValue(0.0);
        valorTotal7.setValue(0.0);
        valorTotal12.setValue(0.0);
        valorTotal15.setValue(0.0);
        queRegE111.resetSqlBuf();
        queRegE111.appendSql(DefaultRegE111);
        queRegE111.setNamedParameter("CODEMP", parametro.getCodEmpresa());
        queRegE111.setNamedParameter("DTREF", parametro.getDtInicial());
        queRegE111.setNamedParameter("TIPIMPOSTO", "C");
        queRegE111.setNamedParameter("CODUF", 0);
        rs_queRegE111 = new ResultSetDecorator(queRegE111.executeQuery(), "queRegE111");
        try {
        	String strTipApuracao;
            while (rs_queRegE111.next()) {
            	BackgroundProcess.getInstance().isCanceledProcess();
				// curValorTotal is handed to gravaRegistroE113 before it is read. Nothing else in
				// this loop sets it, so the amount added to the totals and written as the
				// adjustment value comes from that call.
				gravaRegistroE113(curValorTotal, parametro);
                final BigDecimal intTipApuracao = rs_queRegE111.getBigDecimal("TIPAPURACAO");
                // A DEBESP of "S" wins over TIPAPURACAO. The mapping is: 100 or DEBESP to "5", 2
                // to "0", 3 to "1", 6 to "2", 7 to "3", 12 to "4", 101 to "9". Any other type is
                // skipped, with no E111 row and nothing added to a total. Both "5" and "9" go to
                // valorTotal15, the special-debit total.
                if ("S".equals(rs_queRegE111.getString("DEBESP")) || intTipApuracao.compareTo(new BigDecimal(100)) == 0) {
                    strTipApuracao = "5";
                    valorTotal15.setValue(valorTotal15.doubleValue() + curValorTotal.doubleValue());
                }
                else if (intTipApuracao.compareTo(new BigDecimal(2)) == 0) {
                    strTipApuracao = "0";
                    valorTotal2.setValue(valorTotal2.doubleValue() + curValorTotal.doubleValue());
                }
                else if (intTipApuracao.compareTo(new BigDecimal(3)) == 0) {
                    strTipApuracao = "1";
                    valorTotal3.setValue(valorTotal3.doubleValue() + curValorTotal.doubleValue());
                }
                else if (intTipApuracao.compareTo(new BigDecimal(6)) == 0) {
                    strTipApuracao = "2";
                    valorTotal6.setValue(valorTotal6.doubleValue() + curValorTotal.doubleValue());
                }
                else if (intTipApuracao.compareTo(new BigDecimal(7)) == 0) {
                    strTipApuracao = "3";
                    valorTotal7.setValue(valorTotal7.doubleValue() + curValorTotal.doubleValue());
                }
                else if (intTipApuracao.compareTo(new BigDecimal(12)) == 0) {
                    strTipApuracao = "4";
                    valorTotal12.setValue(valorTotal12.doubleValue() + curValorTotal.doubleValue());
                }
                else {
                    if (intTipApuracao.compareTo(new BigDecimal(101)) != 0) {
                        continue;
                    }
                    strTipApuracao = "9";
                    valorTotal15.setValue(valorTotal15.doubleValue() + curValorTotal.doubleValue());
                }
				final QueMRegE111Bean e111 = new QueMRegE111Bean();
                e111.setReg("E111");
                // The code is UF + "0" + type digit + TIPAJUSTE padded to four digits with zeros.
                // UF "SP", digit "0" and TIPAJUSTE 12 give "SP000012".
                String strAux = rs_queReg0000.getString("UF") + "0" + strTipApuracao + StringUtils.padl(rs_queRegE111.getBigDecimal("TIPAJUSTE"), 4, '0');
                e111.setCodAjApur(strAux);
                strAux = "";
                // The standard observation text is used only when CODOBSPADRAO is not zero. In
                // either case OBSERVACAO is appended after a space and the result is trimmed, so
                // an empty prefix leaves no leading space.
                if (rs_queRegE111.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) != 0) {
                    strAux = StringUtils.trim(rs_queRegE111.getString("OBSERVACAO_OBS"));
                }
                strAux = strAux + " " + StringUtils.trim(rs_queRegE111.getString("OBSERVACAO"));
                e111.setDescrComplAj(retirarLineFeed(StringUtils.trim(strAux)));
				// Reads the current rs_queRegE111 row, so it must stay inside this loop, before
				// next() advances the cursor.
				gravaRegistroE112();
                e111.setVlAjApur(BigDecimal.valueOf(curValorTotal.doubleValue()));
                e111.setNuaja(rs_queRegE111.getLong("NUAJA"));
                queMRegE111.add(e111);
            }
            queRegE111TAA.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            queRegE111TAA.setNamedParameter("DTINI", parametro.getDtInicial());
            queRegE111TAA.setNamedParameter("DTFIM", parametro.getDtFinal());
            rs_queRegE111TAA = new ResultSetDecorator(queRegE111TAA.executeQuery(), "queRegE111TAA");
            // Agreement rows use the same code-to-digit mapping, but only for 2, 3, 6, 7 and 12;
            // any other CODIGO is skipped. These rows get no NUAJA.
            while (rs_queRegE111TAA.next()) {
        		BackgroundProcess.getInstance().isCanceledProcess();
        		DynamicVO queTGFTAA = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("TermoAcordoApuracao", new Object[] { rs_queRegE111TAA.getBigDecimal("CODCFO"), parametro.getCodEmpresa(), rs_queRegE111TAA.getBigDecimal("CODIGO") });
        		curValorTotal.setValue(rs_queRegE111TAA.getDouble("VALOR"));
				final BigDecimal intTipApuracao = rs_queRegE111TAA.getBigDecimal("CODIGO");
				if (intTipApuracao.compareTo(new BigDecimal(2)) == 0) {
					strTipApuracao = "0";
					valorTotal2.setValue(valorTotal2.doubleValue() + curValorTotal.doubleValue());
				}
				else if (intTipApuracao.compareTo(new BigDecimal(3)) == 0) {
					strTipApuracao = "1";
					valorTotal3.setValue(valorTotal3.doubleValue() + curValorTotal.doubleValue());
				}
				else if (intTipApuracao.compareTo(new BigDecimal(6)) == 0) {
					strTipApuracao = "2";
					valorTotal6.setValue(valorTotal6.doubleValue() + curValorTotal.doubleValue());
				}
				else if (intTipApuracao.compareTo(new BigDecimal(7)) == 0) {
					strTipApuracao = "3";
					valorTotal7.setValue(valorTotal7.doubleValue() + curValorTotal.doubleValue());
				}
				else {
					if (intTipApuracao.compareTo(new BigDecimal(12)) != 0) {
						continue;
					}
					strTipApuracao = "4";
					valorTotal12.setValue(valorTotal12.doubleValue() + curValorTotal.doubleValue());
				}
				final QueMRegE111Bean e111 = new QueMRegE111Bean();
				e111.setReg("E111");
				String strAux = rs_queReg0000.getString("UF") + "0" + strTipApuracao + StringUtils.padl(queTGFTAA.asBigDecimal("TIPAJUSTE"), 4);
				e111.setCodAjApur(strAux);
				e111.setDescrComplAj(retirarLineFeed(StringUtils.trim(queTGFTAA.asString("TEXTO"))));
				e111.setVlAjApur(BigDecimal.valueOf(curValorTotal.doubleValue()));
				queMRegE111.add(e111);
			}
            // Sorting after both loops interleaves the two sources by adjustment code.
            // Collections.sort is stable, so rows with equal codes keep their insertion order.
            Collections.sort(queMRegE111, new Comparator<QueMRegE111Bean>() {
                public int compare(QueMRegE111Bean o1, QueMRegE111Bean o2) {
                    if (o1.getCodAjApur().compareTo(o2.getCodAjApur()) > 0) {
                        return 1;
                    }
                    if (o1.getCodAjApur().compareTo(o2.getCodAjApur()) < 0) {
                        return -1;
                    }
                    return 0;
                }
            });
        }
        finally {
            JdbcUtils.closeResultSet(rs_queRegE111);
            JdbcUtils.closeResultSet(rs_queRegE111TAA);
        }
    }

    private String retirarLineFeed(String strTexto) {
        String result = StringUtils.replaceString(strTexto, "\n", "");
        result = StringUtils.replaceString(result, "\r", "");
        // "|" separates fields in EFD text lines, so it is replaced with a space rather than
        // removed.
        result = StringUtils.replaceString(result, "|", " ");
        // The cut to 255 characters happens before the trim.
        return StringUtils.copy(result, 1, 255).trim();
    }

    private void gravaRegistroE112() throws Exception {
        if (!registroMarcado("E112", "")) {
            return;
        }
        // No E112 row is written when NUMDA, NUMPROCESSO and DESCRPROCESSO are all empty and
        // ORIGPROCESSO is null.
        if ("".equals(rs_queRegE111.getString("NUMDA")) && "".equals(rs_queRegE111.getString("NUMPROCESSO")) && rs_queRegE111.isFieldNull("ORIGPROCESSO") && "".equals(rs_queRegE111.getString("DESCRPROCESSO"))) {
        	// Não há informações relacionadas aos campos
            return;
        }
        final QueMRegE112Bean e112 = new QueMRegE112Bean();
        e112.setReg("E112");
        e112.setNumDa(rs_queRegE111.getString("NUMDA"));
        e112.setNumProc(rs_queRegE111.getString("NUMPROCESSO"));
        if (rs_queRegE111.isFieldNull("ORIGPROCESSO")) {
            e112.setIndProc("");
        }
        else {
            e112.setIndProc(rs_queRegE111.getString("ORIGPROCESSO"));
        }
        e112.setProc(rs_queRegE111.getString("DESCRPROCESSO"));
        // The complementary text comes from the standard observation only when CODOBSPADRAO is not
        // zero.
        if (rs_queRegE111.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) == 0) {
            e112.setTxtCompl("");
        }
        else {
            e112.setTxtCompl(retirarLineFeed(rs_queRegE111.getString("OBSERVACAO_OBS")));
        }
        e112.setNuaja(rs_queRegE111.getLong("NUAJA"));
        queMRegE112.add(e112);
    }

}
