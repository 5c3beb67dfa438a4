package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliProd0200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0205Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0206Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0400Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0450Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.ObjectNotFoundException;

/**
 * Fills the in-memory register collections of dmEFD for registers 0200, 0205, 0206, 0400 and 0450.
 * Each method returns at once unless its register is marked through dmEFD.registroMarcado.
 */
public class EfdPisCofinsFileService {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
    private EntityFacade entityFacade;
    private LivDEFD dmEFD = null;
    private BigDecimal fEmpresa;

    /**
     * Builds one 0200 per product found for codEmp. When codEmp is zero, it walks every company
     * key of cliProd0200 in map order. Any nonzero codEmp reads only that key, and a key with no
     * entry writes nothing.
     */
    private void gravaRegistro0200(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
        if (!dmEFD.registroMarcado("0200")) {
            return;
        }
        // The 0205 and 0206 maps are cleared here as well, because only this method fills them,
        // through gravaRegistro0205 and gravaRegistro0206. Without the clear, a second call would
        // duplicate their entries.
        dmEFD.queMReg0200.clear();
        dmEFD.queMReg0205.clear();
        dmEFD.queMReg0206.clear();
        List<CliProd0200Bean> prod0200List = null;
        Iterator<Map.Entry<BigDecimal, List<CliProd0200Bean>>> prod0200It = null;
        if (codEmp.intValue() != 0) {
            prod0200List = dmEFD.cliProd0200.get(codEmp);
        } else {
            prod0200It = dmEFD.cliProd0200.entrySet().iterator();
            if (prod0200It.hasNext()) {
                Map.Entry<BigDecimal, List<CliProd0200Bean>> entry = prod0200It.next();
                prod0200List = entry.getValue();
                codEmp = entry.getKey();
            }
        }
        ResultSet dadosProdRs = null;
        try {
            if (prod0200List != null) {
                // The sort reorders the list held inside cliProd0200 itself, so the 0200 output
                // follows the CliProd0200Bean ordering.
                Collections.sort(prod0200List);
            }
            // A null list ends the loop. After the last product list (or after the single one for
            // a nonzero codEmp), the list is set to null.
            while (prod0200List != null) {
                BackgroundProcess.getInstance().isCanceledProcess();
                for (CliProd0200Bean prod0200 : prod0200List) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    dmEFD.queDadosProd.setNamedParameter("CODPROD", prod0200.getCodProd());
                    dadosProdRs = new ResultSetDecorator(dmEFD.queDadosProd.executeQuery());
                    if (dadosProdRs.next()) {
                        queMReg0200Bean reg0200 = new queMReg0200Bean();
                        reg0200.setReg("0200");
                        reg0200.setCodEmp(prod0200.getCodEstabelecimento());
                        reg0200.setCodItem(prod0200.getProdutoNfe());
                        // A blank or null NFe description falls back to DESCRPROD. Both values are
                        // trimmed, and null becomes "".
                        if ("".equals(org.apache.commons.lang.StringUtils.trimToEmpty(dadosProdRs.getString("DESCRPRODNFE")))) {
                            reg0200.setDescrItem(org.apache.commons.lang.StringUtils.trimToEmpty(dadosProdRs.getString("DESCRPROD")));
                        } else {
                            reg0200.setDescrItem(org.apache.commons.lang.StringUtils.trimToEmpty(dadosProdRs.getString("DESCRPRODNFE")));
                        }
                        int tipGtinNfe = dadosProdRs.getInt("TIPGTINNFE");
                        String codBarra;
                        // TIPGTINNFE chooses the barcode source: 1 takes CODPROD, 2 takes
                        // REFERENCIA, and any other value (0 for a SQL NULL) leaves it empty.
                        if (tipGtinNfe == 1) {
                            codBarra = org.apache.commons.lang.StringUtils.defaultString(dadosProdRs.getString("CODPROD"));
                        } else if (tipGtinNfe == 2) {
                            codBarra = org.apache.commons.lang.StringUtils.defaultString(dadosProdRs.getString("REFERENCIA"));
                        } else {
                            codBarra = "";
                        }
                        reg0200.setCodBarra(codBarra);
                        reg0200.setCodAntItem("");
                        reg0200.setUnidInv(dadosProdRs.getString("CODVOL"));
                        dmEFD.guardarUnidade(reg0200.getUnidInv(), prod0200.getCodEstabelecimento(), "N");
                        reg0200.setTipoItem(StringUtils.stringZero(Integer.valueOf(getTipoItem(fEmpresa,
                                prod0200.getCodProd(), dadosProdRs.getString("USOPROD"))), 2));
                        // NCM is cut to its first 8 characters, so "123456789" becomes "12345678".
                        // When NCM is blank, COD_NCM is used with the same cut.
                        String codNcm = StringUtils.trim(dadosProdRs.getString("NCM"));
                        if (org.apache.commons.lang.StringUtils.isNotBlank(codNcm)) {
                            reg0200.setCodNcm(codNcm.length() > 8 ? codNcm.substring(0, 8) : codNcm);
                        } else {
                            codNcm = StringUtils.trim(dadosProdRs.getString("COD_NCM"));
                            reg0200.setCodNcm(codNcm.length() > 8 ? codNcm.substring(0, 8) : codNcm);
                        }
                        reg0200.setExIpi(dmEFD.getEX_IPI(dadosProdRs.getLong("CODEXNCM_PRO"),
                                dadosProdRs.getLong("CODEXNCM_IPI")));
                        // getObject tells a SQL NULL apart from a real value, since getLong would
                        // return 0 for NULL. NULL yields an empty genre.
                        if (dadosProdRs.getObject("CODGENERO") == null) {
                            reg0200.setCodGen("");
                        } else {
                            reg0200.setCodGen(StringUtils.stringZero(Long.valueOf(dadosProdRs.getLong("CODGENERO")), 2));
                        }
                        // getInt returns 0 for NULL, so 0 means no service code. Values over 9999
                        // keep their first four digits: 140101 becomes "1401".
                        int codLst = dadosProdRs.getInt("CODLST");
                        if (codLst == 0) {
                            reg0200.setCodLst("");
                        } else if (codLst > 9999) {
                            reg0200.setCodLst(String.valueOf(codLst).substring(0, 4));
                        } else {
                            reg0200.setCodLst(String.valueOf(codLst));
                        }
                        reg0200.setChave(dadosProdRs.getBigDecimal("CODPROD"));
                        dmEFD.queMReg0200.add(reg0200);
                        gravaRegistro0205(String.valueOf(prod0200.getCodProd().longValue()),
                                dadosProdRs.getBigDecimal("PRODUTONFE"), reg0200, dadosProdRs, params);
                        gravaRegistro0206(dadosProdRs.getInt("CODANP"), dadosProdRs.getBigDecimal("CODPROD"));
                    }
                    dadosProdRs.close();
                    // It is nulled after closing so the finally block does not close it a second
                    // time.
                    dadosProdRs = null;
                }
                if (prod0200It != null && prod0200It.hasNext()) {
                    prod0200List = prod0200It.next().getValue();
                    Collections.sort(prod0200List);
                    continue;
                }
                prod0200List = null;
            }
        } finally {
            if (dadosProdRs != null) {
                try {
                    dadosProdRs.close();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Adds 0205 entries under reg0200's key, one for each description change of the product in the
     * period. An entry is written only when an earlier change exists to supply the old text.
     */
    private void gravaRegistro0205(String codProd, BigDecimal prodNFE, queMReg0200Bean reg0200, ResultSet dadosProdRs,
            EfdPisConfinsBean params) throws Exception {
        if (!dmEFD.registroMarcado("0205")) {
            return;
        }
        Boolean booGravou = false;
        ResultSet tsialtProdRs = null;
        ResultSet tsialtAnteriorRs = null;
        ResultSet tsialtCodigoProduto = null;
        ResultSet tsialtReferencia = null;
        queMReg0205Bean reg0205 = null;
        try {
            dmEFD.queTSIALTProd.setNamedParameter("CHAVE", codProd);
            dmEFD.queTSIALTProd.setNamedParameter("DHACAOINI", params.getDtInicial());
            // The end bound is pushed to 23:59:59 so that changes made during the final day are
            // counted.
            dmEFD.queTSIALTProd.setNamedParameter("DHACAOFIM", XBase.encodeDateTime(params.getDtFinal(), 23, 59, 59));
            tsialtProdRs = new ResultSetDecorator(dmEFD.queTSIALTProd.executeQuery());
            while (tsialtProdRs.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                tsialtAnteriorRs = dmEFD.abreTSIALTAnterior("TGFPRO", codProd, "DESCRPROD",
                        tsialtProdRs.getTimestamp("DHACAO"));
                // A change with no earlier record has no previous description, so it yields no
                // 0205.
                if (!tsialtAnteriorRs.next()) {
                    continue;
                }
                reg0205 = new queMReg0205Bean();
                reg0205.setReg("0205");
                // The old description and the start date come from the earlier change. The end
                // date comes from the change that replaced it.
                reg0205.setDescrAntItem(org.apache.commons.lang.StringUtils.defaultString(tsialtAnteriorRs.getString("CONTEUDO")));
                reg0205.setDtIni(DATE_FORMAT.format(tsialtAnteriorRs.getDate("DHACAO")));
                reg0205.setDtFim(DATE_FORMAT.format(tsialtProdRs.getDate("DHACAO")));
                reg0205.setCHAVE(reg0200.getChave());
                reg0205.setCodItem(reg0200.getCodItem());
                List<queMReg0205Bean> list = dmEFD.queMReg0205.get(reg0205.getCHAVE());
                if (list == null) {
                    list = new ArrayList<>();
                    dmEFD.queMReg0205.put(reg0205.getCHAVE(), list);
                }
                list.add(reg0205);
                booGravou = true;
            }
            // When product codes are in use (prodNFE 0), a code change found in the period is
            // recorded as the old item code.
            if (prodNFE.compareTo(BigDecimal.ZERO) == 0) {
                tsialtCodigoProduto = dmEFD.abreTSIALTCodigoProduto(codProd, params.getDtInicial(),
                        XBase.encodeDateTime(params.getDtFinal(), 23, 59, 59), reg0200.getCodEmp());
                if (tsialtCodigoProduto.next() && !"".equals(tsialtCodigoProduto.getString("CONTEUDO"))) {
                    // If description changes already produced 0205 entries, the old code goes on
                    // the last one added rather than on a new entry.
                    if (booGravou) {
                        reg0205.setCodAntItem(tsialtCodigoProduto.getString("CONTEUDO"));
                    } else {
                        // With no description change, a new 0205 carries the current description.
                        // Its start and end are both the date of the code change.
                        reg0205 = new queMReg0205Bean();
                        reg0205.setReg("0205");
                        reg0205.setDescrAntItem(org.apache.commons.lang.StringUtils.defaultString(dadosProdRs.getString("DESCRPROD")));
                        reg0205.setDtIni(DATE_FORMAT.format(tsialtCodigoProduto.getDate("DHACAO")));
                        reg0205.setDtFim(DATE_FORMAT.format(tsialtCodigoProduto.getDate("DHACAO")));
                        reg0205.setCHAVE(reg0200.getChave());
                        reg0205.setCodItem(reg0200.getCodItem());
                        reg0205.setCodAntItem(tsialtCodigoProduto.getString("CONTEUDO"));
                        List<queMReg0205Bean> list = dmEFD.queMReg0205.get(reg0205.getCHAVE());
                        if (list == null) {
                            list = new ArrayList<>();
                            dmEFD.queMReg0205.put(reg0205.getCHAVE(), list);
                        }
                        list.add(reg0205);
                    }
                } else if (prodNFE.compareTo(BigDecimal.ONE) == 0) {
                    tsialtReferencia = dmEFD.abreTSIALTReferencia(codProd, params.getDtInicial(),
                            XBase.encodeDateTime(params.getDtFinal(), 23, 59, 59));
                    do {
                        if (!tsialtReferencia.next()) {
                            return;
                        }
                    } while ("".equals(tsialtReferencia.getString("CONTEUDO"))
                            || !tsialtReferencia.getString("CONTEUDO").equals(reg0200.getCodItem()));
                    if (tsialtReferencia.next() && !"".equals(tsialtReferencia.getString("CONTEUDO"))) {
                        if (booGravou) {
                            reg0205.setCodAntItem(tsialtReferencia.getString("CONTEUDO"));
                            return;
                        }
                        reg0205 = new queMReg0205Bean();
                        reg0205.setReg("0205");
                        reg0205.setDescrAntItem(org.apache.commons.lang.StringUtils.defaultString(dadosProdRs.getString("DESCRPROD")));
                        reg0205.setDtIni(DATE_FORMAT.format(tsialtReferencia.getDate("DHACAO")));
                        reg0205.setDtFim(DATE_FORMAT.format(tsialtReferencia.getDate("DHACAO")));
                        reg0205.setCHAVE(reg0200.getChave());
                        reg0205.setCodItem(reg0200.getCodItem());
                        reg0205.setCodAntItem(tsialtReferencia.getString("CONTEUDO"));
                        List<queMReg0205Bean> list = dmEFD.queMReg0205.get(reg0205.getCHAVE());
                        if (list == null) {
                            list = new ArrayList<>();
                            dmEFD.queMReg0205.put(reg0205.getCHAVE(), list);
                        }
                        list.add(reg0205);
                    }
                }
            }
        } finally {
            if (tsialtProdRs != null) {
                try {
                    tsialtProdRs.close();
                } catch (Exception ignored) {}
            }
            if (tsialtCodigoProduto != null) {
                try {
                    tsialtCodigoProduto.close();
                } catch (Exception ignored) {}
            }
            if (tsialtReferencia != null) {
                try {
                    tsialtReferencia.close();
                } catch (Exception ignored) {}
            }
            dmEFD.closeTSIALTAnterior(tsialtAnteriorRs);
        }
    }

    /**
     * A zero ANP code (also what getInt gives for NULL) writes no 0206. A null product key is
     * stored under ZERO. Entries accumulate per key, so repeated calls append.
     */
    private void gravaRegistro0206(int codAnp, BigDecimal codProd) throws Exception {
        if (!dmEFD.registroMarcado("0206")) {
            return;
        }
        if (codAnp != 0) {
            queMReg0206Bean reg0206 = new queMReg0206Bean();
            reg0206.setReg("0206");
            reg0206.setCodComb(Integer.toString(codAnp));
            reg0206.setChave(codProd != null ? codProd : BigDecimal.ZERO);
            List<queMReg0206Bean> reg0206List = dmEFD.queMReg0206.get(reg0206.getChave());
            if (reg0206List == null) {
                reg0206List = new ArrayList<>();
                dmEFD.queMReg0206.put(reg0206.getChave(), reg0206List);
            }
            reg0206List.add(reg0206);
        }
    }

    /**
     * Same company walk as in 0200: zero codEmp covers every key of cliTOP0400, and any other
     * value covers only its own list. codEmp is reassigned per key, so each 0400 carries the
     * company it was listed under.
     */
    private void gravaRegistro0400(BigDecimal codEmp, Timestamp datFim) throws Exception {
        if (!dmEFD.registroMarcado("0400")) {
            return;
        }
        dmEFD.queMReg0400.clear();
        List<BigDecimal> codTipOperList = null;
        Iterator<Map.Entry<BigDecimal, List<BigDecimal>>> top0400It = null;
        if (codEmp.intValue() != 0) {
            codTipOperList = dmEFD.cliTOP0400.get(codEmp);
        } else {
            top0400It = dmEFD.cliTOP0400.entrySet().iterator();
            if (top0400It.hasNext()) {
                Map.Entry<BigDecimal, List<BigDecimal>> entry = top0400It.next();
                codTipOperList = entry.getValue();
                codEmp = entry.getKey();
            }
        }
        ResultSet topRs = null;
        while (codTipOperList != null) {
            BackgroundProcess.getInstance().isCanceledProcess();
            for (BigDecimal codTipOper : codTipOperList) {
                BackgroundProcess.getInstance().isCanceledProcess();
                dmEFD.queTOP.setNamedParameter("CODTIPOPER", codTipOper);
                // DTREF is the last second of datFim, so queTOP is evaluated as of the end of the
                // period.
                dmEFD.queTOP.setNamedParameter("DTREF", XBase.encodeDateTime(datFim, 23, 59, 59));
                topRs = new ResultSetDecorator(dmEFD.queTOP.executeQuery());
                try {
                    if (topRs.next()) {
                        queMReg0400Bean reg0400 = new queMReg0400Bean();
                        reg0400.setReg("0400");
                        reg0400.setCodEmp(codEmp);
                        reg0400.setCodNat(codTipOper.longValue());
                        // A blank NATOPERSPED falls back to DESCROPER, and a null DESCROPER
                        // becomes "".
                        if (org.apache.commons.lang.StringUtils.isBlank(topRs.getString("NATOPERSPED"))) {
                            reg0400.setDescrNat(org.apache.commons.lang.StringUtils.defaultString(topRs.getString("DESCROPER")));
                        } else {
                            reg0400.setDescrNat(topRs.getString("NATOPERSPED"));
                        }
                        dmEFD.queMReg0400.add(reg0400);
                    }
                } finally {
                    // Each query result is closed inside the loop, so an exception on one
                    // operation type does not leave it open.
                    topRs.close();
                }
            }
            if (top0400It != null && top0400It.hasNext()) {
                Map.Entry<BigDecimal, List<BigDecimal>> entry = top0400It.next();
                codTipOperList = entry.getValue();
                codEmp = entry.getKey();
                continue;
            }
            codTipOperList = null;
        }
    }

    /**
     * Builds 0450 from the observation codes in inf0450Map, using the same rule for zero and
     * nonzero codEmp. Since the codes come from a Set, a code appears at most once per company.
     */
    private void gravaRegistro0450(BigDecimal codEmp) throws Exception {
        if (!dmEFD.registroMarcado("0450")) {
            return;
        }
        dmEFD.queMReg0450.clear();
        Set<BigDecimal> codInfs;
        Iterator<Map.Entry<BigDecimal, Set<BigDecimal>>> codInfsIt;
        if (codEmp.intValue() != 0) {
            codInfs = dmEFD.inf0450Map.get(codEmp);
            codInfsIt = null;
        } else {
            codInfsIt = dmEFD.inf0450Map.entrySet().iterator();
            if (codInfsIt.hasNext()) {
                Map.Entry<BigDecimal, Set<BigDecimal>> entry = codInfsIt.next();
                codInfs = entry.getValue();
                codEmp = entry.getKey();
            } else {
                codInfs = null;
            }
        }
        while (codInfs != null) {
            BackgroundProcess.getInstance().isCanceledProcess();
            for (BigDecimal codInf : codInfs) {
                BackgroundProcess.getInstance().isCanceledProcess();
                try {
                    // A code with no matching ObservacaoNotasFiscais row is skipped, whether the
                    // lookup returns null or throws ObjectNotFoundException.
                    DynamicVO obsNf = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
                            codInf);
                    if (obsNf != null) {
                        queMReg0450Bean reg0450 = new queMReg0450Bean();
                        reg0450.setReg("0450");
                        reg0450.setCodEmp(codEmp);
                        reg0450.setCodInf(codInf.toString());
                        reg0450.setTxt(org.apache.commons.lang.StringUtils.defaultString(obsNf.asString("OBSERVACAO"))
                                .replaceAll("[\n\r]", ""));
                        dmEFD.queMReg0450.add(reg0450);
                    }
                } catch (ObjectNotFoundException ignored) {}
            }
            if (codInfsIt != null && codInfsIt.hasNext()) {
                Map.Entry<BigDecimal, Set<BigDecimal>> entry = codInfsIt.next();
                codInfs = entry.getValue();
                codEmp = entry.getKey();
                continue;
            }
            codInfs = null;
        }
    }
}
