package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliVol0190Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0150Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0190Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC490Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF600Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.ObjectNotFoundException;

/**
 * Writes blocks C, D, F, M and the 0150/0190 registers of the EFD PIS/COFINS file through dmEFD.
 * The qtdReg fields keep running totals across establishments.
 */
public class EfdPisCofinsFileService {

    private EntityFacade entityFacade;
    private LivDEFD dmEFD = null;
    private BigDecimal fEmpresa;
    private BigDecimal fEmpresaUnificada;
    private BigDecimal fEstabelecimento;
    private boolean booGravouF010 = false;
    private int qtdRegC491, qtdRegC495, qtdRegC499, qtdRegC501, qtdRegC505,
    qtdRegC509, qtdRegD001, qtdRegD010, qtdRegD100, qtdRegD101,
    qtdRegD105, qtdRegD111, qtdRegD200, qtdRegD201, qtdRegD205,
    qtdRegD209, qtdRegD500, qtdRegD501, qtdRegD505, qtdRegD509,
    qtdRegD600, qtdRegF001, qtdRegF010, qtdRegM001;

    /**
     * Holds "F010 <cnpj>" keys already written to this file. It is scanned linearly and never
     * cleared here, so the keys last for the whole service instance.
     */
    private List<String> flisRegistroCnpjGeradoNoArquivo = new ArrayList<>();

    /**
     * Returns the number of C490 lines written. Child counts accumulate in the qtdReg fields. An
     * unmarked register returns 0 and leaves the queues untouched.
     */
    private int geraRegistroC490() throws Exception {
        int result = 0;
        if (!dmEFD.registroMarcado("C490")) {
            return 0;
        }
        for (queMRegC490Bean bean : dmEFD.queMRegC490) {
            // Polls for cancellation once per record.
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTxt(bean, bean.getReg());
            result++;
            String chave = bean.getChave();
            // Children are looked up by the parent's key and written right after their parent,
            // giving the order C490, C491, C495, C499 for each parent.
            qtdRegC491 += geraRegistroComum("C491", dmEFD.queMRegC491.get(chave));
            qtdRegC495 += geraRegistroComum("C495", dmEFD.queMRegC495.get(chave));
            qtdRegC499 += geraRegistroComum("C499", dmEFD.queMRegC499.get(chave));
        }
        // Queues are emptied after writing so the next establishment does not repeat these lines.
        dmEFD.queMRegC490.clear();
        dmEFD.queMRegC491.clear();
        dmEFD.queMRegC495.clear();
        dmEFD.queMRegC499.clear();

        return result;
    }

    private int geraRegistroC500() throws Exception {
        if (!dmEFD.registroMarcado("C500")) {
            return 0;
        }
        int result = 0;
        for (queMRegC500Bean regC500 : dmEFD.queMRegC500) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTxt(regC500, regC500.getReg());
            result++;
            BigDecimal chave = regC500.getChave();
            qtdRegC501 += geraRegistroComum("C501", dmEFD.queMRegC501.get(chave));
            qtdRegC505 += geraRegistroComum("C505", dmEFD.queMRegC505.get(chave));
            qtdRegC509 += geraRegistroComum("C509", dmEFD.queMRegC509.get(chave));
        }
        // Child maps are emptied after writing so the next establishment starts without them.
        dmEFD.queMRegC501.clear();
        dmEFD.queMRegC505.clear();
        dmEFD.queMRegC509.clear();
        return result;
    }

    private void geraRegistroD001(BigDecimal codEmp) throws Exception {
        char indDad = '0';
        // Per the EFD layout, 0 marks a block with data and 1 a block without. D001 always uses 0.
        String strLinha = "|D001|" + indDad + "|";

        if (!dmEFD.registroMarcado("D001")) {
            return;
        }
        dmEFD.InsereLinhaEFD(strLinha);
        qtdRegD001 = 1;
        // Registers the D001 line in the 9900 totals with a count of 1.
        dmEFD.gravaRegistro9900("D001", qtdRegD001);
    }

    private void geraRegistroD010(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
        int qtdRegD100Filial = gravaRegistroD100(codEmp, params);

        int qtdRegD200Filial = gravaRegistroD200(codEmp, params.getDtInicial(),
                params.getDtFinal(), params.getNuNota(),
                params.isTirarIss(), params);

        int qtdRegD500Filial = gravaRegistroD500(codEmp, params.getDtInicial(),
                params.getDtFinal(), params.getNuNota());

        int qtdRegD600Filial = gravaRegistroD600(codEmp, params.getDtInicial(),
                params.getDtFinal(), params.getNuNota());

        // D010 and its children are emitted only if at least one D100, D200, D500 or D600 record
        // exists for this establishment. The counts from the grava* calls serve only this test and
        // are then overwritten by the counts of lines actually written.
        if ((qtdRegD100Filial + qtdRegD200Filial + qtdRegD500Filial + qtdRegD600Filial) == 0) {
            return;
        }

        ResultSet rs_queReg0140 = dmEFD.AbreReg0140(codEmp);
        try {
            // The D010 line is written only when the establishment equals the unified company.
            // Otherwise the D children follow without a new D010. The result of next() is not
            // checked, so a 0140 row for codEmp is expected.
            if (fEstabelecimento.compareTo(fEmpresaUnificada) == 0) {
                dmEFD.guardarEstabelecimento(fEmpresaUnificada);
                rs_queReg0140.next();
                // The CNPJ is left-padded with zeros to 14 characters, e.g. "123" ->
                // "00000000000123".
                dmEFD.InsereLinhaEFD("|D010|" + StringUtils.padl(rs_queReg0140.getString("CGC"), 14, '0') + '|');
                qtdRegD010++;
            }

            qtdRegD100Filial = geraRegistroD100();
            qtdRegD100 += qtdRegD100Filial;

            qtdRegD200Filial = geraRegistroD200();
            qtdRegD200 += qtdRegD200Filial;

            qtdRegD500Filial = geraRegistroD500(codEmp);
            qtdRegD500 += qtdRegD500Filial;

            qtdRegD600Filial = geraRegistroD600(codEmp);
            qtdRegD600 += qtdRegD600Filial;
        } finally {
            // Closed even when writing a child register throws.
            dmEFD.CloseReg0140(rs_queReg0140);
        }
    }

    private int geraRegistroD200() throws Exception {
        int result = 0;
        if (!dmEFD.registroMarcado("D200")) {
            return result;
        }
        for (queMRegD200Bean bean : dmEFD.queMRegD200) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTxt(bean, bean.getReg());
            result++;
            // The last three key parts are null. The key must match the one used when
            // D201/D205/D209 were stored, or the children are not found.
            String key = makeKeyRegD201_D205_D209(bean.getCodMod(), bean.getCodSit(), bean.getSer(),
                    bean.getCfop(), bean.getDtRef(), null, null, null);
            qtdRegD201 += geraRegistroComum("D201", dmEFD.queMRegD201.get(key));
            qtdRegD205 += geraRegistroComum("D205", dmEFD.queMRegD205.get(key));
            qtdRegD209 += geraRegistroComum("D209", dmEFD.queMRegD209.get(key));
        }
        dmEFD.queMRegD200.clear();
        dmEFD.queMRegD201.clear();
        dmEFD.queMRegD205.clear();
        dmEFD.queMRegD209.clear();
        return result;
    }

    private int geraRegistroD100() throws Exception {
        int result = 0;
        if (!dmEFD.registroMarcado("D100")) {
            return result;
        }
        for (queMRegD100Bean regD100 : dmEFD.queMRegD100) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTxt(regD100, regD100.getReg());
            result++;
            BigDecimal chave = regD100.getChave();
            qtdRegD101 += geraRegistroComum("D101", dmEFD.queMRegD101.get(chave));
            qtdRegD105 += geraRegistroComum("D105", dmEFD.queMRegD105.get(chave));
            qtdRegD111 += geraRegistroComum("D111", dmEFD.queMRegD111.get(chave));
        }
        dmEFD.queMRegD100.clear();
        dmEFD.queMRegD101.clear();
        // The Locate maps are emptied together with the D101/D105 maps.
        dmEFD.queMRegD101Locate.clear();
        dmEFD.queMRegD105.clear();
        dmEFD.queMRegD105Locate.clear();
        dmEFD.queMRegD111.clear();

        return result;
    }

    private int geraRegistroD500(BigDecimal codEmp) throws Exception {
        int result = 0;

        if (!dmEFD.registroMarcado("D500")) {
            return result;
        }
        for (queMRegD500Bean bean : dmEFD.queMRegD500) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTxt(bean, bean.getReg());
            BigDecimal chave = bean.getChave();
            result++;
            qtdRegD501 += geraRegistroComum("D501", dmEFD.queMRegD501.get(chave));
            qtdRegD505 += geraRegistroComum("D505", dmEFD.queMRegD505.get(chave));
            qtdRegD509 += geraRegistroComum("D509", dmEFD.queMRegD509.get(chave));
        }
        dmEFD.queMRegD500.clear();
        dmEFD.queMRegD501.clear();
        dmEFD.queMRegD501Locate.clear();
        dmEFD.queMRegD505.clear();
        dmEFD.queMRegD505Locate.clear();
        dmEFD.queMRegD509.clear();

        return result;
    }

    private void geraRegistroF001(BigDecimal codEmp) throws Exception {
        if (!dmEFD.registroMarcado("F001")) {
            return;
        }
        dmEFD.InsereLinhaEFD("|F001|0|");
        qtdRegF001 = 1;
        dmEFD.gravaRegistro9900("F001", qtdRegF001);
    }

    private void geraRegistroF010(BigDecimal codEmp) throws Exception {
        // The lookup uses the current establishment (fEstabelecimento), not the codEmp argument.
        // If there is no 0140 row, nothing is written and the flag stays false.
        ResultSet reg0140Rs = dmEFD.AbreReg0140(fEstabelecimento);
        try {
            if (reg0140Rs.next()) {
                String cnpj = org.apache.commons.lang.StringUtils
                        .leftPad(org.apache.commons.lang.StringUtils.trimToEmpty(reg0140Rs.getString("CGC")), 14, '0');
                String registroCnpj = "F010 " + cnpj;
                // Each CNPJ gets at most one F010 line per file. If this CNPJ was already written,
                // booGravouF010 stays false, so every later F600 repeats this lookup, but nothing
                // more is written.
                if(!verificaExistenciaEAddRegistro(registroCnpj)) {
                	dmEFD.InsereLinhaEFD("|F010|" + cnpj + '|');
                	qtdRegF010++;
                	dmEFD.guardarEstabelecimento(fEmpresaUnificada);
                	booGravouF010 = true;
                }
            }
        } finally {
            dmEFD.CloseReg0140(reg0140Rs);
        }
    }

    private int geraRegistroF600() throws Exception {
        int result = 0;

        if (!dmEFD.registroMarcado("F600")) {
            return 0;
        }

        for (queMRegF600Bean bean : dmEFD.queMRegF600) {
            BackgroundProcess.getInstance().isCanceledProcess();
            // F010 is written lazily, just before the first F600 line. No F600 records means no
            // F010 from this path.
            if (!booGravouF010) {
                geraRegistroF010(fEmpresa);
            }
            insereLinhaTxt(bean, bean.getReg());
            result++;
        }
        dmEFD.queMRegF600.clear();
        return result;
    }
    
    private boolean verificaExistenciaEAddRegistro(String registroCnpj) {
    	// Returns true if the key was already present. Otherwise it records the key, so check and
    	// record happen in one call.
    	boolean existRegistro = flisRegistroCnpjGeradoNoArquivo.indexOf(registroCnpj) > -1;
    	
    	if(!existRegistro) {
    		flisRegistroCnpjGeradoNoArquivo.add(registroCnpj);
    	}
    	
		return existRegistro;
    }

    private void geraRegistroM001(BigDecimal codEmp) throws Exception {
        if (!dmEFD.registroMarcado("M001")) {
            return;
        }
        String indDados = "";

        if (dmEFD.cliMRegM400.isEmpty() && dmEFD.cliMRegM410.isEmpty()
                && dmEFD.cliMRegM800.isEmpty() && dmEFD.cliMRegM810.isEmpty()) {
            // 1 (no data) only when all four M400/M410/M800/M810 collections are empty.
            indDados = "1";
        } else {
            indDados = "0";
        }
        dmEFD.InsereLinhaEFD("|M001|" + indDados + "|");
        qtdRegM001 = 1;
        dmEFD.gravaRegistro9900("M001", qtdRegM001); //Grava linha de totalizacao 9900
    }

    private String getIndFrt(EfdPisConfinsBean params, String origem, String entSai, BigDecimal vlrFrete,
            BigDecimal codParc, BigDecimal codParcRemetente, BigDecimal codParcDest) {
        // Version 2 and later use a different code set from older layouts. The order of tests
        // matters: origin "F" and entries win before the freight value is looked at, and
        // destination wins over sender when codParc matches both. Example: an outgoing note with
        // freight 10 whose codParc equals codParcDest gives "1" in version 2 and "2" in version 1.
        // vlrFrete, codParc and both party codes must be non-null, or compareTo throws.
        if (params.getVersao() >= 2) {
            if ("F".equals(origem)) {
                return "1";
            }
            if ("E".equals(entSai)) {
                return "1";
            }
            if (vlrFrete.compareTo(BigDecimal.ZERO) == 0) {
                return "9";
            }
            if (codParc.compareTo(codParcDest) == 0) {
                return "1";
            }
            if (codParc.compareTo(codParcRemetente) == 0) {
                return "0";
            }
            return "2";
        } else {
            if ("F".equals(origem)) {
                return "2";
            }
            if ("E".equals(entSai)) {
                return "2";
            }
            if (vlrFrete.compareTo(BigDecimal.ZERO) == 0) {
                return "9";
            }
            if (codParc.compareTo(codParcDest) == 0) {
                return "2";
            }
            if (codParc.compareTo(codParcRemetente) == 0) {
                return "1";
            }
            return "0";
        }
    }

    private int getTipoItem(BigDecimal codEmp, BigDecimal codProd, String usoProd) throws Exception {
        // A TGFPEM row for the company and product replaces the usoProd argument, even when its
        // USOPROD is blank. Only the first character counts; blank or unknown gives 99. Example:
        // "M..." -> 1, "2" -> 6.
        DynamicVO TGFPEMVO = dmEFD.getQueTGFPEM(codEmp, codProd);
        if (TGFPEMVO != null) {
            usoProd = TGFPEMVO.asString("USOPROD");
        }
        if (org.apache.commons.lang.StringUtils.isNotBlank(usoProd)) {
            switch (usoProd.charAt(0)) {
                case 'R':
                    return 0;
                case 'M':
                    return 1;
                case 'E':
                    return 2;
                case 'P':
                    return 3;
                case 'V':
                    return 4;
                case '1':
                    return 5;
                case '2':
                    return 6;
                case 'C':
                    return 7;
                case 'I':
                    return 8;
                case 'S':
                    return 9;
                case 'O':
                    return 10;
                default:
                    return 99;
            }
        }
        return 99;
    }

    // Registro 0150: cadastro dos participantes
    private void gravaRegistro0150(BigDecimal codEmp) throws Exception {
        if (!dmEFD.registroMarcado("0150")) {
            return;
        }
        dmEFD.queMReg0150.clear();
        Set<BigDecimal> codParcs;
        Iterator<Map.Entry<BigDecimal, Set<BigDecimal>>> entrySetIt;
        // codEmp 0 means every company in cliParc0150Map, visited one entry at a time. Otherwise
        // only that company's partners are used, and a company absent from the map adds nothing.
        if (codEmp.intValue() != 0) {
            codParcs = dmEFD.cliParc0150Map.get(codEmp);
            entrySetIt = null;
        } else {
            entrySetIt = dmEFD.cliParc0150Map.entrySet().iterator();
            if (entrySetIt.hasNext()) {
                Map.Entry<BigDecimal, Set<BigDecimal>> entry = entrySetIt.next();
                // codEmp is reassigned so each 0150 bean carries the company of its map entry.
                codEmp = entry.getKey();
                codParcs = entry.getValue();
            } else {
                codParcs = null;
            }
        }
        ResultSet dadosParceiroRs = null;
        try {
            while (codParcs != null) {
                BackgroundProcess.getInstance().isCanceledProcess();
                for (BigDecimal codParc : codParcs) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    dmEFD.queDadosParceiro.setNamedParameter("CODPARC", codParc);
                    dadosParceiroRs = new ResultSetDecorator(dmEFD.queDadosParceiro.executeQuery());

                    while (dadosParceiroRs.next()) {
                        BackgroundProcess.getInstance().isCanceledProcess();

                        queMReg0150Bean reg0150 = new queMReg0150Bean();
                        reg0150.setReg("0150");
                        reg0150.setChave(codParc);
                        reg0150.setCodEmp(codEmp);
                        reg0150.setCodPart(BasDTSIService.formatCodpart(dadosParceiroRs.getString("CODPARC")));
                        reg0150.setNome(org.apache.commons.lang.StringUtils
                                .trimToEmpty(dadosParceiroRs.getString("RAZAOSOCIAL")));

                        // A NULL CODPAISFIS reads as 0 through getLong.
                        reg0150.setCodPais(StringUtils.stringZero(Long.valueOf(dadosParceiroRs.getLong("CODPAISFIS")), 5));

                        reg0150.setIe("");
                        // Foreign partners get neither CNPJ nor CPF.
                        if (ehPaisEstrangeiro(dadosParceiroRs.getBigDecimal("CODPAIS"))) {
                            reg0150.setCnpj("");
                            reg0150.setCpf("");
                        } else if ("F".equals(dadosParceiroRs.getString("TIPPESSOA"))) {
                            reg0150.setCpf(StringUtils
                                    .padl(org.apache.commons.lang.StringUtils
                                            .trimToEmpty(dadosParceiroRs.getString("CGC_CPF")),
                                            11, '0'));
                            reg0150.setCnpj("");
                            if ("P".equals(dadosParceiroRs.getString("CLASSIFICMS")) && !org.apache.commons.lang.StringUtils
                                    .containsIgnoreCase("ISENTO", dadosParceiroRs.getString("IDENTINSCESTAD"))) {
                                reg0150.setIe(org.apache.commons.lang.StringUtils.trimToEmpty(dadosParceiroRs.getString("IDENTINSCESTAD")));
                            }
                        } else { // tipo: pessoa juridica
                            reg0150.setCnpj(StringUtils
                                    .padl(org.apache.commons.lang.StringUtils
                                            .trimToEmpty(dadosParceiroRs.getString("CGC_CPF")),
                                            14, '0'));
                            reg0150.setCpf("");
                            if (!org.apache.commons.lang.StringUtils.containsIgnoreCase("isento",
                                    dadosParceiroRs.getString("IDENTINSCESTAD"))) {
                                // Non-digit characters are stripped from the state registration,
                                // e.g. "123.456-78" -> "12345678".
                                reg0150.setIe(
                                        org.apache.commons.lang.StringUtils.trimToEmpty(dadosParceiroRs
                                                .getString("IDENTINSCESTAD").replaceAll("[^0-9]*", ""))
                                                .replace("[^0-9]", ""));
                            }
                        }
                        // getInt returns 0 for NULL as well, so a missing municipality becomes
                        // seven zeros. Any other value is used as stored.
                        reg0150.setCodMun(
                                (dadosParceiroRs.getInt("CODMUNFIS") == 0) ? StringUtils
                                        .stringZero(Integer.valueOf(dadosParceiroRs.getInt("CODMUNFIS")), 7)
                                        : dadosParceiroRs.getString("CODMUNFIS"));

                        // SUFRAMA is right-padded to 9 characters when present, otherwise left
                        // empty.
                        reg0150.setSuframa(
                                (org.apache.commons.lang.StringUtils.isNotBlank(dadosParceiroRs.getString("CODSUFRAMA")))
                                        ? StringUtils.padr(dadosParceiroRs.getString("CODSUFRAMA"), 9)
                                        : "");
                        // Both branches join TIPO and NOMEEND with a space and trim the result.
                        // Only the non-Oracle branch trims TIPO first.
                        if (PersistenceHelper.isDatabaseOracle()) {
                            reg0150.setEnd(org.apache.commons.lang.StringUtils
                                    .join(new String[] {dadosParceiroRs.getString("TIPO"),
                                            dadosParceiroRs.getString("NOMEEND")}, ' ')
                                    .trim());
                        } else {
                            reg0150.setEnd(org.apache.commons.lang.StringUtils
                                    .join(new String[] {dadosParceiroRs.getString("TIPO").trim(),
                                            dadosParceiroRs.getString("NOMEEND")}, ' ')
                                    .trim());
                        }
                        reg0150.setNum(org.apache.commons.lang.StringUtils
                                .trimToEmpty(dadosParceiroRs.getString("NUMEND")));
                        reg0150.setBairro(org.apache.commons.lang.StringUtils
                                .trimToEmpty(dadosParceiroRs.getString("NOMEBAI")));
                        String compl = org.apache.commons.lang.StringUtils
                                .trimToEmpty(dadosParceiroRs.getString("COMPLEMENTO"));
                        // The complement is cut to at most 30 characters.
                        if (compl.length() > 30) {
                            compl = compl.substring(0, 30);
                        }
                        reg0150.setCompl(compl);

                        dmEFD.queMReg0150.add(reg0150);
                    }
                    // Closed and nulled per partner, so the finally block only closes a cursor
                    // left open by an exception.
                    dadosParceiroRs.close();
                    dadosParceiroRs = null;
                }
                if (entrySetIt != null && entrySetIt.hasNext()) {
                    Map.Entry<BigDecimal, Set<BigDecimal>> entry = entrySetIt.next();
                    codEmp = entry.getKey();
                    codParcs = entry.getValue();
                } else {
                    codParcs = null;
                }
            }
        } finally {
            if (dadosParceiroRs != null) {
                try {
                    dadosParceiroRs.close();
                } catch (Exception e) {
                    // Ignorado
                }
            }
        }
    }

    // Unidades de volumes de produtos
    private void gravaRegistro0190(BigDecimal codEmp) throws Exception {
        if (!dmEFD.registroMarcado("0190")) {
            return;
        }

        String strDescrVol = "";
        dmEFD.queMReg0190.clear();
        for (String key : dmEFD.cliVol0190.keySet()) {
            cliVol0190Bean cliVol = dmEFD.cliVol0190.get(key);

            // codEmp 0 takes the units of every establishment.
            if (codEmp.intValue() == 0 || (cliVol.getCodEstabelecimento().compareTo(codEmp) == 0)) {

                if ("S".equals(cliVol.getUnidadePorParceiro())) {
                    // Units flagged per partner get a built description instead of the Volume
                    // entity's.
                    strDescrVol = "Unidade " + cliVol.getCodVol();
                } else {
                    try {
                        DynamicVO volumeVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Volume", cliVol.getCodVolPk());
                        strDescrVol = ("".equals(volumeVo.asString("DESCRVOL"))) ? "" : volumeVo.asString("DESCRVOL");
                    } catch (ObjectNotFoundException ex) {
                    }
                }

                // Units whose description comes out empty are left out of 0190.
                if (!"".equals(strDescrVol)) {
                    queMReg0190Bean reg0190 = new queMReg0190Bean();
                    reg0190.setReg("0190");
                    reg0190.setUnid(cliVol.getCodVol().trim());
                    reg0190.setDescr(org.apache.commons.lang.StringUtils.defaultString(strDescrVol));
                    dmEFD.queMReg0190.add(reg0190);
                }
            }
        }
    }
}
