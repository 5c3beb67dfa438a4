package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg1900Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF550Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF559Bean;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EfdPisCofinsFileService {
    private static final SimpleDateFormat DATE_FORMAT_BARRA = new SimpleDateFormat("dd/MM/yyyy");
    private EfdPisConfinsBean fparams = null;
    private LivDEFD dmEFD = null;
    private ResultSet rs_queReg0000 = null;



	/**
	 * Per-process data read from one result row. The numbers start at zero, while indOrigProcesso,
	 * valor and dtOperacao start as null.
	 */
	private class DadosProcesso {
		BigDecimal nunota = BigDecimal.ZERO;
		BigDecimal sequencia = BigDecimal.ZERO;
	    BigDecimal nuProcesso = BigDecimal.ZERO;
	    BigDecimal seqProcesso = BigDecimal.ZERO;
	    BigDecimal codParceiro = BigDecimal.ZERO;
	    BigDecimal codEmp = BigDecimal.ZERO;
	    BigDecimal indOrigProcesso;
	    String origem = "";
	    String numProcesso = "";
	    String chave = "";
	    Timestamp dtOperacao;
	    BigDecimal valor;
	}

	private enum TipoImposto {
        PIS, PISRET, COFINS, COFINSRET, INSS
    }


    private void gravaRegistroF550F560Rateado(ResultSet p_RegF550Rs, ResultSet p_QueFinRatNatRs, String p_CodModDoc,
            String p_CFOP, java.lang.Boolean p_BooGravarF550, BigDecimal p_VlrDesdob, BigDecimal p_VlrDesdobTributavel,
            BigDecimal p_BasePis, BigDecimal p_BaseCofins, BigDecimal p_AliqPis, boolean p_Somente1900,
            EfdPisConfinsBean params, FinalWrapper<Boolean> p_GravouReg1900) throws Exception {
        String v_CstPis = "";
        String v_CstCofins = "";
        String v_Key = "";
        BigDecimal v_TotalRateioDesdob = BigDecimal.ZERO;
        BigDecimal v_VlrRateioDesdob = BigDecimal.ZERO;
        BigDecimal v_DifRateioDesdob = BigDecimal.ZERO;
        BigDecimal v_VlrDesconto = BigDecimal.ZERO;
        BigDecimal v_TotalDesconto = BigDecimal.ZERO;
        BigDecimal v_DifDesconto = BigDecimal.ZERO;
        BigDecimal v_TotalRateioDesdobTributavel = BigDecimal.ZERO;
        BigDecimal v_VlrRateioDesdobTributavel = BigDecimal.ZERO;
        BigDecimal v_DifRateioDesdobTributavel = BigDecimal.ZERO;
        int v_Cont = 0;
        int v_Gravados = 0;

        // Rewinds the cursor so the caller may pass a rateio set that was already read; every row
        // is visited again.
        p_QueFinRatNatRs.beforeFirst();
        // Each row holds one share of the document, as PERCRATEIO percent. Each share is rounded
        // to 2 places, so the shares can add up to slightly more or less than the whole; the block
        // after the loop puts that difference back.
        while (p_QueFinRatNatRs.next()) {
            // Counted before the CST check below, so a row skipped for a null CST keeps v_Gravados
            // below v_Cont, and then no rounding adjustment is made for this document.
            v_Cont++;

            v_VlrRateioDesdob = BigDecimalUtil
                    .getRounded(p_VlrDesdob.multiply(p_QueFinRatNatRs.getBigDecimal("PERCRATEIO"))
                            .divide(BigDecimalUtil.CEM_VALUE), 2);

            v_VlrRateioDesdobTributavel = BigDecimalUtil
                    .getRounded(
                            p_VlrDesdobTributavel.multiply(p_QueFinRatNatRs.getBigDecimal("PERCRATEIO").divide(
                                    BigDecimalUtil.CEM_VALUE)),
                            2);

            v_VlrDesconto = BigDecimalUtil.getRounded(p_QueFinRatNatRs.getBigDecimal("VLRDESC")
                    .multiply(p_QueFinRatNatRs.getBigDecimal("PERCRATEIO").divide(BigDecimalUtil.CEM_VALUE)), 2);

            if (p_QueFinRatNatRs.getString("CSTPIS") == null || p_QueFinRatNatRs.getString("CSTCOFINS") == null) {
                continue;
            }

            v_CstPis = StringUtils.padl(p_QueFinRatNatRs.getString("CSTPIS"), 2, '0');
            v_CstCofins = StringUtils.padl(p_QueFinRatNatRs.getString("CSTCOFINS"), 2, '0');
            // A "00" CST stops the whole document, not just this row. Rows already written stay in
            // the maps, and no rounding adjustment is made.
            if ("00".equals(v_CstPis) || "00".equals(v_CstCofins)) {
                gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO, "",
                        p_BooGravarF550 ? "F550" : "F560", String.format(
                                " Financeiro com CST inválido. Nro.Único Financ: %s. Dt.Neg: %s. CstPis: %s. CstCofins: %s. Rateado: Sim. ",
                                p_RegF550Rs.getString("NUFIN"),
                                DATE_FORMAT_BARRA.format(p_RegF550Rs.getTimestamp("DTNEG")), v_CstPis, v_CstCofins));
                return;
            }

            // F550 and F559 are written only in the full run that writes F550. Register 1900 is
            // always fed, and it validates the account only in the 1900-only run (p_Somente1900 is
            // passed as p_ValidarCtaCtb).
            if (!p_Somente1900 && p_BooGravarF550) {
                gravaRegistroF550(v_CstPis, v_CstCofins, p_CodModDoc, p_CFOP, getCtaCtbF550(p_RegF550Rs), "",
                        p_RegF550Rs.getString("ORIGEM"), v_VlrRateioDesdob, BigDecimal.ZERO, BigDecimal.ZERO,
                        v_VlrRateioDesdobTributavel, v_VlrRateioDesdobTributavel,
                        p_QueFinRatNatRs.getBigDecimal("ALIQPIS"), p_QueFinRatNatRs.getBigDecimal("ALIQCOFINS"),
                        p_RegF550Rs.getBigDecimal("CODPARC"), p_RegF550Rs.getBigDecimal("NUFIN"),
                        p_RegF550Rs.getBigDecimal("NUNOTA"), p_RegF550Rs.getBigDecimal("NUMNOTA"));

                DadosRegComum dadosRegF559 = addDadosRegComum(v_CstPis, v_CstCofins, p_CodModDoc, p_CFOP, "",
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, p_VlrDesdobTributavel,
                        p_VlrDesdobTributavel, p_QueFinRatNatRs.getBigDecimal("ALIQPIS"),
                        p_QueFinRatNatRs.getBigDecimal("ALIQCOFINS"), p_RegF550Rs);
                gravaRegistroF559(dadosRegF559);
            }

            // Each rateio share counts as one document in 1900 (quantity 1).
            gravaRegistro1900(StringUtils.padl(rs_queReg0000.getString("CGC"), 14, '0'), p_CodModDoc, "", "", "00",
                    v_CstPis, v_CstCofins, p_CFOP, getCtaCtbF550(p_RegF550Rs), p_RegF550Rs.getString("ORIGEM"),
                    v_VlrRateioDesdob, p_RegF550Rs.getBigDecimal("NUFIN"), p_RegF550Rs.getBigDecimal("NUNOTA"),
                    p_RegF550Rs.getBigDecimal("NUMNOTA"), 1, p_Somente1900);
            // Set even when register 1900 is not marked, because gravaRegistro1900 returns without
            // signalling.
            p_GravouReg1900.setWrapperReference(true);
            v_Gravados++;

            v_TotalRateioDesdob = v_TotalRateioDesdob.add(v_VlrRateioDesdob);
            v_TotalRateioDesdobTributavel = v_TotalRateioDesdobTributavel.add(v_VlrRateioDesdobTributavel);
            v_TotalDesconto = v_TotalDesconto.add(v_VlrDesconto);
        }

        // Verificar se o valor acumulado do rateio é diferente do valor do
        // desdobramento original (original = sem rateio); havendo diferença, ajustar
        // o F550 e gravar a diferença no reg 1900
        if (v_Gravados != 0 && v_Gravados == v_Cont && (BigDecimalUtil.getRounded(v_TotalRateioDesdob, 2).compareTo(
                BigDecimalUtil.getRounded(p_VlrDesdob, 2)) != 0
                || BigDecimalUtil.getRounded(v_TotalRateioDesdobTributavel, 2)
                        .compareTo(BigDecimalUtil.getRounded(p_VlrDesdobTributavel, 2)) != 0
                || v_TotalDesconto.compareTo(p_RegF550Rs.getBigDecimal("VLRDESC")) != 0)) {
            // Worked example: a document of 100.00 split into three rows of 33.33% gives 33.33 +
            // 33.33 + 33.33 = 99.99, so the difference is -0.01.
            v_DifRateioDesdob = BigDecimalUtil.getRounded(v_TotalRateioDesdob, 2)
                    .subtract(BigDecimalUtil.getRounded(p_VlrDesdob, 2));

            v_DifRateioDesdobTributavel = BigDecimalUtil.getRounded(v_TotalRateioDesdobTributavel, 2)
                    .subtract(BigDecimalUtil.getRounded(p_VlrDesdobTributavel, 2));

            v_DifDesconto = v_TotalDesconto.subtract(p_RegF550Rs.getBigDecimal("VLRDESC"));

            if (!p_Somente1900 && p_BooGravarF550) {
                // Ajustar apenas F550 se for necessário pois ja foi gravado anteriomente
                v_Key = String.format("%s-%s-%s-%s-%s-%s-%s", v_CstPis, v_CstCofins, p_AliqPis,
                        p_QueFinRatNatRs.getString("ALIQCOFINS"), p_CodModDoc, p_CFOP, getCtaCtbF550(p_RegF550Rs));

                queMRegF550Bean regF550 = dmEFD.queMRegF550.get(v_Key);
                if (regF550 != null) {
                    regF550.setVlDescPis(regF550.getVlDescPis().subtract(v_DifDesconto));
                    // Subtracting the difference restores the full value. In the example, -0.01 is
                    // subtracted, so the F550 gains 0.01.
                    regF550.setVlRecComp(regF550.getVlRecComp().subtract(v_DifRateioDesdob));
                    regF550.setVlBcPis(regF550.getVlBcPis().subtract(v_DifRateioDesdobTributavel));
                    // The tax is worked out again from the adjusted base, not adjusted by its own
                    // difference.
                    regF550.setVlPis(BigDecimalUtil.getRounded(
                            regF550.getVlBcPis().multiply(regF550.getAliqPis()).divide(BigDecimalUtil.CEM_VALUE), 2));
                    regF550.setVlDescCofins(regF550.getVlDescCofins().subtract(v_DifDesconto));
                    regF550.setVlBcCofins(regF550.getVlBcCofins().subtract(v_DifRateioDesdobTributavel));
                    regF550.setVlCofins(BigDecimalUtil.getRounded(
                            regF550.getVlBcCofins().multiply(regF550.getAliqCofins()).divide(BigDecimalUtil.CEM_VALUE),
                            2));
                }
            }
            // The sign is flipped so that 1900 receives the missing amount (+0.01 in the example).
            // It is written with quantity 0 so the document count does not change.
            v_DifRateioDesdob = v_DifRateioDesdob.multiply(BigDecimal.valueOf(-1));
            if (v_DifRateioDesdob.compareTo(BigDecimal.ZERO) != 0) {
                gravaRegistro1900(StringUtils.padl(rs_queReg0000.getString("CGC"), 14, '0'), p_CodModDoc, "", "", "00",
                        v_CstPis, v_CstCofins, p_CFOP, getCtaCtbF550(p_RegF550Rs), p_RegF550Rs.getString("ORIGEM"),
                        v_DifRateioDesdob, p_RegF550Rs.getBigDecimal("NUFIN"), p_RegF550Rs.getBigDecimal("NUNOTA"),
                        p_RegF550Rs.getBigDecimal("NUMNOTA"), 0, false);
                p_GravouReg1900.setWrapperReference(true);
            }
        }
    }

    private void gravaRegistro1900(String p_CNPJ, String p_CodModDoc, String p_Ser, String p_SubSer,
            String p_CODSIT, String p_CSTPIS, String p_CSTCOFINS, String p_CFOP, String p_CODCTA, String p_ORIGEM,
            BigDecimal p_VLRRECEITA, BigDecimal p_NUFIN, BigDecimal p_NUNOTA, BigDecimal p_NUMNOTA, long p_Qtd,
            boolean p_ValidarCtaCtb) throws Exception {
        /* #REG 1900 */
        if (!dmEFD.registroMarcado("1900"))
            return;

        // The bean is shared by every call with these nine fields; only the total and the document
        // count add up.
        String v_Key = String.format("%s-%s-%s-%s-%s-%s-%s-%s-%s", p_CNPJ, p_CodModDoc, p_Ser, p_SubSer, p_CODSIT,
                p_CSTPIS, p_CSTCOFINS, p_CFOP, p_CODCTA);

        queMReg1900Bean reg1900 = dmEFD.queMReg1900.get(v_Key);
        // The values of the first call stay for the other fields, and the account is checked only
        // when the bean is first created.
        if (reg1900 != null) {
            // O que variou aqui será a quantidade total, e o valor total.
            reg1900.setVlTotRec(reg1900.getVlTotRec().add(p_VLRRECEITA));
            reg1900.setQuantDoc(reg1900.getQuantDoc() + p_Qtd);
        } else {
            reg1900 = new queMReg1900Bean();
            reg1900.setReg("1900");
            reg1900.setCnpj(p_CNPJ);
            reg1900.setCodMod(p_CodModDoc);
            reg1900.setSer(p_Ser);
            reg1900.setSubSer(p_SubSer);
            reg1900.setCodSit(p_CODSIT);
            reg1900.setVlTotRec(p_VLRRECEITA);
            reg1900.setQuantDoc(p_Qtd);
            reg1900.setCstPis(p_CSTPIS);
            reg1900.setCstCofins(p_CSTCOFINS);
            reg1900.setcFOP(p_CFOP);
            reg1900.setInfoCompl("");
            reg1900.setCodCta(p_CODCTA);
            String strMensagem = "";
            if (p_ValidarCtaCtb)
                strMensagem = String.format("NUFIN: %d. ORIGEM: %s. NUNOTA: %d. NUMNOTA: %d", p_NUFIN.intValue(),
                        p_ORIGEM, p_NUNOTA.intValue(), p_NUMNOTA.intValue());
            else
                strMensagem = "";
            guardarContaContabil(p_CODCTA, "1900", strMensagem);
            dmEFD.queMReg1900.put(v_Key, reg1900);
        }
    }

	private void gravaRegistroF550(String p_CstPis, String p_CstCofins, String p_CodModDoc, String p_CFOP,
			String p_CodCta, String p_InfoCompl, String p_Origem, BigDecimal p_VlRecComp, BigDecimal p_VlDescPis,
			BigDecimal p_VlDescCofins, BigDecimal p_VlBcPis, BigDecimal p_VlBcCofins, BigDecimal p_AliqPis,
			BigDecimal p_AliqCofins, BigDecimal p_Chave, BigDecimal p_NuFin, BigDecimal p_NuNota,
			BigDecimal p_NumNota) throws Exception {

		if (!dmEFD.registroMarcado("F550")) {
			return;
		}

		// The rates enter the key through BigDecimal.toString, so the same rate written with a
		// different scale (1.65 and 1.6500) makes a separate F550.
		String v_Key = String.format("%s-%s-%s-%s-%s-%s-%s", p_CstPis, p_CstCofins, p_AliqPis, p_AliqCofins, p_CodModDoc,
				p_CFOP, p_CodCta);

		queMRegF550Bean regF550 = dmEFD.queMRegF550.get(v_Key);
		if (regF550 != null) {
			regF550.setVlRecComp(regF550.getVlRecComp().add(p_VlRecComp));
			regF550.setVlDescPis(regF550.getVlDescPis().add(p_VlDescPis));
			regF550.setVlBcPis(regF550.getVlBcPis().add(p_VlBcPis));
			// The tax is worked out again from the accumulated base, not summed per call. Using
			// p_AliqPis is safe because the rate is part of the key, so it equals the stored rate.
			regF550.setVlPis(BigDecimalUtil.getRounded(regF550.getVlBcPis().multiply(p_AliqPis)
					.divide(BigDecimalUtil.CEM_VALUE), 2));
			regF550.setVlDescCofins(regF550.getVlDescCofins().add(p_VlDescCofins));
			regF550.setVlBcCofins(regF550.getVlBcCofins().add(p_VlBcCofins));
			regF550.setVlCofins(BigDecimalUtil.getRounded(regF550.getVlBcCofins().multiply(p_AliqCofins)
					.divide(BigDecimalUtil.CEM_VALUE), 2));

		} else {
			regF550 = new queMRegF550Bean();

			regF550.setReg("F550");
			regF550.setVlRecComp(p_VlRecComp);
			regF550.setCstPis(p_CstPis);
			regF550.setVlDescPis(p_VlDescPis);
			regF550.setVlBcPis(p_VlBcPis);
			regF550.setAliqPis(p_AliqPis);
			regF550.setVlPis(BigDecimalUtil.getRounded(regF550.getVlBcPis().multiply(
					p_AliqPis).divide(BigDecimalUtil.CEM_VALUE), 2));

			regF550.setCstCofins(p_CstCofins);
			regF550.setVlDescCofins(p_VlDescCofins);
			regF550.setVlBcCofins(p_VlBcCofins);
			regF550.setAliqCofins(p_AliqCofins);
			regF550.setVlCofins(BigDecimalUtil.getRounded(regF550.getVlBcCofins().multiply(
					p_AliqCofins).divide(BigDecimalUtil.CEM_VALUE), 2));

			regF550.setCodMod(p_CodModDoc);
			regF550.setcFOP(p_CFOP);
			regF550.setCodCta(p_CodCta);
			// The partner code goes in as p_Chave. Only the first partner of a key is kept in the
			// bean and in this message.
			String strMensagem = String.format("NUFIN: %d. ORIGEM: %s. CODPARC: %d. NUNOTA: %d. NUMNOTA: %d.",
					p_NuFin.intValue(), p_Origem, p_Chave.intValue(), p_NuNota.intValue(), p_NumNota.intValue());
			guardarContaContabil(p_CodCta, "F550", strMensagem);

			regF550.setInfoCompl(p_InfoCompl);
			regF550.setChave(p_Chave);

			dmEFD.queMRegF550.put(v_Key, regF550);
		}
	}

    private void gravaRegistroF559(DadosRegComum dadosRegF559) throws Exception {
        if (!dmEFD.registroMarcado("F559"))
            return;

        ResultSet rs = null;
        // Entries ("E") that have note numbers look up processes by note; every other case looks
        // them up by financial number. If both lists are empty, nothing is written.
        if ("E".equals(dadosRegF559.origem) && !dadosRegF559.numerosNotas.isEmpty()) {
            try {
                rs = dmEFD.abrirProcessoNota(dadosRegF559.numerosNotas);
                while (rs.next()) {
                    // Each process row is offered once for PIS and once for COFINS; a key already
                    // in use is skipped in gravarF559.
                    gravarF559(dadosRegF559, addDadosProcesso(TipoImposto.PIS, rs, null));
                    gravarF559(dadosRegF559, addDadosProcesso(TipoImposto.COFINS, rs, null));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } else if (!dadosRegF559.numerosFinanceiros.isEmpty()) {
            try {
                rs = dmEFD.abrirProcessoFinanceiro(dadosRegF559.numerosFinanceiros, dadosRegF559.regimeEfd);
                while (rs.next()) {
                    gravarF559(dadosRegF559, addDadosProcesso(TipoImposto.PIS, rs, null));
                    gravarF559(dadosRegF559, addDadosProcesso(TipoImposto.COFINS, rs, null));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        }
    }

    private void gravarF559(DadosRegComum dadosRegF559, DadosProcesso dadosProc) throws Exception {
        queMRegF559Bean regF559 = null;

        // The process number is part of the key, so one F550 group can hold several F559 entries,
        // one for each process.
        String v_Key = String.format("%s-%s-%s-%s-%s-%s-%s-%s", dadosRegF559.cstPis, dadosRegF559.cstCofins,
                dadosRegF559.aliqPis, dadosRegF559.aliqCofins, dadosRegF559.codModDoc, dadosRegF559.cFOP,
                dadosRegF559.codCta, dadosProc.nuProcesso);

        // Rows with no process (number zero or less, or an empty number) are dropped without any
        // error.
        if (dadosProc.nuProcesso.intValue() <= 0 || StringUtils.isEmpty(dadosProc.numProcesso))
            return;
        
        regF559 = dmEFD.queMRegF559Locate.get(v_Key);
        
        if (regF559 == null) {
            // Only origin 1 is accepted. A rejected process is not stored, so the same error is
            // logged again for every later note that refers to it.
            if (dadosProc.indOrigProcesso == null || dadosProc.indOrigProcesso.intValue() != 1) {
                String msg = new StringBuilder()
                        .append(" NUFIN: ")
                        .append(dadosRegF559.nuFin)
                        .append(" .")
                        .append(" Esse processo ")
                        .append("'nuProcesso: ").append(dadosProc.nuProcesso)
                        .append(" - numProcesso :").append(dadosProc.numProcesso).append("'")
                        .append(" não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'")
                        .toString();
                gravarErro(fparams, dadosProc.nunota, dadosProc.sequencia, dadosRegF559.origem, "F559", msg);
                return;
            }
                
            regF559 = new queMRegF559Bean();
            regF559.setReg("F559");
            regF559.setNumProc(dadosProc.numProcesso);
            regF559.setIndProc(dadosProc.indOrigProcesso.toString());
            regF559.setCstPis(dadosRegF559.cstPis);
            regF559.setCstCofins(dadosRegF559.cstCofins);
            regF559.setAliqPis(dadosRegF559.aliqPis);
            regF559.setAliqCofins(dadosRegF559.aliqCofins);
            regF559.setCodModDoc(dadosRegF559.codModDoc);
            regF559.setCfop(dadosRegF559.cFOP);
            regF559.setCodCta(dadosRegF559.codCta);
            regF559.setNuProcesso(dadosProc.nuProcesso);
            // Called only when a key is first created, so each process is saved once per key.
            dmEFD.guardarProcessoPorEmpresa(dadosProc.nuProcesso, dadosProc.seqProcesso, dadosProc.indOrigProcesso, dadosProc.codEmp);
            dmEFD.queMRegF559Locate.put(v_Key, regF559);
            // Same fields as the F550 key but without the process, so that the F559 entries sit in
            // a list under their parent F550.
            String key550 = String.format("%s-%s-%s-%s-%s-%s-%s", dadosRegF559.cstPis, dadosRegF559.cstCofins, dadosRegF559.aliqPis,
                    dadosRegF559.aliqCofins, dadosRegF559.codModDoc, dadosRegF559.cFOP, dadosRegF559.codCta);
            
            List<queMRegF559Bean> list = dmEFD.queMRegF559.get(key550);
            if (list == null) {
                list = new ArrayList<queMRegF559Bean>();
                dmEFD.queMRegF559.put(key550, list);
            }
            list.add(regF559);
        }
    }

    /**
     * Same flow as gravaRegistroF559: look up by note or by financial number, and offer each row
     * for PIS and for COFINS.
     */
    private void gravaRegistroF509(DadosRegComum dadosRegF509) throws Exception {
        if (!dmEFD.registroMarcado("F509"))
            return;

        ResultSet rs = null;
        if ("E".equals(dadosRegF509.origem) && !dadosRegF509.numerosNotas.isEmpty()) {
            try {
                rs = dmEFD.abrirProcessoNota(dadosRegF509.numerosNotas);
                while (rs.next()) {
                    gravarF509(dadosRegF509, addDadosProcesso(TipoImposto.PIS, rs, null));
                    gravarF509(dadosRegF509, addDadosProcesso(TipoImposto.COFINS, rs, null));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } else if (!dadosRegF509.numerosFinanceiros.isEmpty()) {
            try {
                rs = dmEFD.abrirProcessoFinanceiro(dadosRegF509.numerosFinanceiros, dadosRegF509.regimeEfd);
                while (rs.next()) {
                    gravarF509(dadosRegF509, addDadosProcesso(TipoImposto.PIS, rs, null));
                    gravarF509(dadosRegF509, addDadosProcesso(TipoImposto.COFINS, rs, null));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        }
    }

}
