package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC501Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC505Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD100Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;

public class EfdPisCofinsFileService {
   /**
    * Writes dates as day, month and four-digit year with no separators.
    */
   private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
   private static final Date DAT_01_04_2012;
   private DynamicVO empSendoGerada = null;
   private LivDEFD dmEFD = null;
   private EstdNum dmNumeracao = null;
   private EstBibService estBib = null;
   private BasDTSIService dmTSI = null;
   private BigDecimal fEmpresaUnificada;

   private boolean booconfirmouDescontoGrandeCarga = false;
   /**
    * When set, an origin E CT-e with no referenced key is checked against the reference query
    * before being typed as 2.
    */
   private boolean booRefCTE = false;

   private void gravaRegistroC501C505(ResultSet regC500Rs, queMRegC500Bean mRegC500) throws Exception {
      if (dmEFD.registroMarcado("C501") || dmEFD.registroMarcado("C505")) {
         String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", regC500Rs.getBigDecimal("NUNOTA"), 0, regC500Rs.getString("ORIGEM"));
         StringBuilder strCSTPis = new StringBuilder();
         MutableDouble dobValorPis = new MutableDouble((double)0.0F);
         MutableDouble dobBasePis = new MutableDouble((double)0.0F);
         MutableDouble dobAliquotaPPis = new MutableDouble((double)0.0F);
         MutableDouble dobAliquotaVPis = new MutableDouble((double)0.0F);
         StringBuilder strCSTCofins = new StringBuilder();
         MutableDouble dobValorCofins = new MutableDouble((double)0.0F);
         MutableDouble dobBaseCofins = new MutableDouble((double)0.0F);
         MutableDouble dobAliquotaPCofins = new MutableDouble((double)0.0F);
         MutableDouble dobAliquotaVCofins = new MutableDouble((double)0.0F);
         // Only tax rows whose CST is in the listed codes feed these values. Sequence zero asks
         // for the note as a whole.
         this.dmEFD.getValoresPisCofins(regC500Rs.getBigDecimal("nuNota"), BigDecimal.ZERO, regC500Rs.getString("ENTSAI"), regC500Rs.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "AND CST IN (50,51,52,53,54,55,56,60,61,62,63,64,65,66)", BigDecimal.ZERO);
         String key = "";
         // C501 is skipped when no PIS CST came back for the listed codes. C505 below has no such
         // check.
         if (this.dmEFD.registroMarcado("C501") && !"".equals(strCSTPis.toString())) {
            // An existing C501 with the same note, CST and rate is summed into rather than
            // repeated, so one note yields one C501 per CST and rate pair.
            key = this.makeKeyRegC501_C505(regC500Rs.getBigDecimal("NUNOTA"), strCSTPis, dobAliquotaPPis);
            queMRegC501Bean regC501 = this.dmEFD.queMRegC501Locate.get(key);
            if (regC501 != null) {
               regC501.setVlItem(regC501.getVlItem().add(mRegC500.getVlDoc()));
               regC501.setVlBcPis(regC501.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
               regC501.setVlPis(regC501.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
            } else {
               regC501 = new queMRegC501Bean();
               regC501.setReg("C501");
               regC501.setChave(regC500Rs.getBigDecimal("NUNOTA"));
               regC501.setVlItem(mRegC500.getVlDoc());
               regC501.setCstPis(strCSTPis.toString());
               regC501.setNatBcCred(org.apache.commons.lang.StringUtils.defaultString(regC500Rs.getString("NATBCCRED")));
               regC501.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
               regC501.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
               regC501.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
               regC501.setCodCta(StringUtils.trim(regC500Rs.getString("CTACTB")));
               this.guardarContaContabil(regC500Rs.getString("CTACTB"), "C501", strMensagem);
               // Cleared so the note identification reaches guardarContaContabil only with the
               // first new record of this note. A C505 created after a new C501 gets an empty
               // message.
               strMensagem = "";
               // Both structures must be filled: the key map finds the line to accumulate into,
               // and the per-note list keeps the lines in order under the note number.
               this.dmEFD.queMRegC501Locate.put(key, regC501);
               List<queMRegC501Bean> regC501List = this.dmEFD.queMRegC501.get(regC501.getChave());
               if (regC501List == null) {
                  regC501List = new ArrayList<>();
                  this.dmEFD.queMRegC501.put(regC501.getChave(), regC501List);
               }

               regC501List.add(regC501);
            }
         }

         if (this.dmEFD.registroMarcado("C505")) {
            key = this.makeKeyRegC501_C505(regC500Rs.getBigDecimal("NUNOTA"), strCSTCofins, dobAliquotaPCofins);
            queMRegC505Bean regC505 = this.dmEFD.queMRegC505Locate.get(key);
            if (regC505 != null) {
               regC505.setVlItem(regC505.getVlItem().add(mRegC500.getVlDoc()));
               regC505.setVlBcCofins(regC505.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
               regC505.setVlCofins(regC505.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
            } else {
               regC505 = new queMRegC505Bean();
               regC505.setReg("C505");
               regC505.setChave(regC500Rs.getBigDecimal("NUNOTA"));
               regC505.setVlItem(mRegC500.getVlDoc());
               regC505.setCstCofins(strCSTCofins.toString());
               regC505.setNatBcCred(org.apache.commons.lang.StringUtils.defaultString(regC500Rs.getString("NATBCCRED")));
               regC505.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
               regC505.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
               regC505.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
               regC505.setCodCta(StringUtils.trim(regC500Rs.getString("CTACTB")));
               this.guardarContaContabil(regC500Rs.getString("CTACTB"), "C505", "".equals(strMensagem) ? "" : strMensagem);
               strMensagem = "";
               this.dmEFD.queMRegC505Locate.put(key, regC505);
               List<queMRegC505Bean> regC505List = this.dmEFD.queMRegC505.get(regC505.getChave());
               if (regC505List == null) {
                  regC505List = new ArrayList<>();
                  this.dmEFD.queMRegC505.put(regC505.getChave(), regC505List);
               }

               regC505List.add(regC505);
            }
         }
      }

   }

   // Key for grouping C501/C505 entries: note number, CST and rate.
   private String makeKeyRegC501_C505(BigDecimal NUNOTA, StringBuilder cstPis, MutableDouble aliquotaPPis) {
      // Groups by note, CST and rate as text. The rate comes from Double.toString, so note 123,
      // CST "50" and rate 1.65 give "123#50#1.65", and a rate of 0 gives "123#50#0.0".
      return NUNOTA.toString() + '#' + cstPis.toString() + '#' + aliquotaPPis.doubleValue();
   }

   private void gravaRegistroC509(BigDecimal codObsPadrao) {
   }

   private int gravaRegistroD100(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
      if (!this.dmEFD.registroMarcado("D100")) {
         return 0;
      } else {
         int result = 0;
         String serie = "";
         // All D100-family collections are emptied first, so records from an earlier call never
         // mix into this one.
         this.dmEFD.queMRegD100.clear();
         this.dmEFD.queMRegD101.clear();
         this.dmEFD.queMRegD101Locate.clear();
         this.dmEFD.queMRegD105.clear();
         this.dmEFD.queMRegD105Locate.clear();
         this.dmEFD.queMRegD111.clear();
         ResultSetDecorator regD100Rs = null;
         ResultSet totItensRs = null;
         ResultSet itensNotaRs = null;
         regD100Rs = this.dmEFD.AbreRegD100(codEmp, params.getDtInicial(), params.getDtFinal(), params.getNuNota(), this.empSendoGerada.asString("TIPCTACTBEFD"));

         try {
            this.dmEFD.booTirarISS = params.isTirarIss();

            while(regD100Rs.next()) {
               BackgroundProcess.getInstance().isCanceledProcess();
               boolean cancelado = false;
               // A blank series is written as "0". The same value feeds the item totals and the
               // situation code.
               serie = regD100Rs.getString("SERIENOTA").trim().length() == 0 ? "0" : regD100Rs.getString("SERIENOTA").trim();
               // Only entry notes build a D100. Other rows are read and dropped without being
               // counted.
               if ("E".equals(regD100Rs.getString("ENTSAI"))) {
                  this.dmEFD.setParamsQueTotItens(regD100Rs.getBigDecimal("NUNOTA"), "02", serie, regD100Rs.getString("TIPOIMPKIT"));
                  totItensRs = this.dmEFD.abreQueTotItens();
                  itensNotaRs = this.dmEFD.SelecionaItensNota(regD100Rs.getBigDecimal("NUNOTA"), regD100Rs.getString("ENTSAI"), this.empSendoGerada.asString("TIPCTACTBEFD"), "D101", true);
                  // The item cursor is used for the residual discount before the D101/D105 records
                  // are built from it below.
                  this.calcularResiduoDesconto(itensNotaRs, regD100Rs.getBigDecimal("VLRDESCTOT"));
                  // Recomputed for each note so the large-cargo discount confirmation never
                  // carries over to the next one.
                  this.booconfirmouDescontoGrandeCarga = this.estBib.getFUsaDescGrdCar() && this.dmNumeracao.confirmouDescontoGrandeCarga(regD100Rs.getInt("NUNOTA"));
                  queMRegD100Bean regD100 = new queMRegD100Bean();
                  regD100.setReg("D100");
                  regD100.setChave(regD100Rs.getBigDecimal("NUNOTA"));
                  String entSai = regD100Rs.getString("ENTSAI");
                  regD100.setIndOper(this.dmTSI.getIndOper(entSai));
                  regD100.setIndEmit(this.dmTSI.getIndEmit(entSai, regD100Rs.getString("BASENUMERACAO"), regD100Rs.getString("TIPMOV"), regD100Rs.getString("ATUALLIVFIS"), "T".equals(regD100Rs.getString("NFE"))));
                  regD100.setCodMod(this.dmTSI.getCodModDocGov(regD100Rs.getBigDecimal("CODMODDOC")));
                  regD100.setCodSit(this.dmTSI.getCodSit(regD100.getCodMod(), serie, regD100Rs.getString("ORIGEM"), regD100Rs.getString("STATUSNFE"), regD100Rs.getString("COMPLEMENTO"), regD100Rs.getBigDecimal("CODCFO"), StringUtils.getEmptyAsNull(regD100Rs.getString("DTENTSAIINFO")) != null, false));
                  regD100.setSer(serie);
                  regD100.setSub("");
                  regD100.setNumDoc(regD100Rs.getLong("NUMNOTA"));
                  regD100.setChvCte("");
                  regD100.setTpCtE("");
                  regD100.setChvCteRef("");
                  String codSit = regD100.getCodSit();
                  // For situations 02 to 05 only the identifying fields are filled. Participant,
                  // dates, values and D101/D105 are left out, but the record is still added and
                  // counted.
                  cancelado = Arrays.asList("02", "03", "04", "05").contains(codSit);
                  if (!cancelado) {
                     String codPart = this.dmTSI.getCodPart(regD100Rs.getString("ORIGEM"), regD100Rs.getString("EMPPARC"), regD100.getIndOper(), regD100.getCodMod(), regD100Rs.getBigDecimal("CODPARC"));
                     regD100.setCodPart(codPart);
                     if (org.apache.commons.lang.StringUtils.isNotBlank(regD100.getCodPart())) {
                        this.dmEFD.guardarParceiro(new BigDecimal(regD100.getCodPart()), this.fEmpresaUnificada);
                     }

                     regD100.setDtDoc(DATE_FORMAT.format(regD100Rs.getDate("DTDOC")));
                     regD100.setDtAP(DATE_FORMAT.format(regD100Rs.getDate("DHMOV")));
                     // Document keys and the CT-e type are filled only when the period starts on
                     // or after DAT_01_04_2012, or when IndEmit is "0".
                     if (DAT_01_04_2012.compareTo(params.getDtInicial()) <= 0 || "0".equals(regD100.getIndEmit())) {
                        // Key precedence: CHAVECTE, then CHAVENFE, then CHAVENFENOTA unless the
                        // origin is financial. A financial row with neither key keeps "".
                        if (StringUtils.isNotEmpty(regD100Rs.getString("CHAVECTE"))) {
                           regD100.setChvCte(regD100Rs.getString("CHAVECTE"));
                        } else if (StringUtils.isNotEmpty(regD100Rs.getString("CHAVENFE"))) {
                           regD100.setChvCte(regD100Rs.getString("CHAVENFE"));
                        } else if (!"F".equals(regD100Rs.getString("ORIGEM"))) {
                           regD100.setChvCte(StringUtils.getNullAsEmpty(regD100Rs.getString("CHAVENFENOTA")));
                        }

                        if ("57".equals(regD100.getCodMod())) {
                           // The type is taken from TIPOCTE (N=0, C=1, A=2, S=3) only when the
                           // company has no CTRC and TIPOCTE is not empty. Any other letter, or
                           // null, leaves it "".
                           if (!this.dmTSI.empresaTemCtrc(BigDecimalUtil.getValueOrZero(regD100Rs.getBigDecimal("CODEMP"))) && !"".equals(regD100Rs.getString("TIPOCTE"))) {
                              if ("N".equals(regD100Rs.getString("TIPOCTE"))) {
                                 regD100.setTpCtE("0");
                              } else if ("C".equals(regD100Rs.getString("TIPOCTE"))) {
                                 regD100.setTpCtE("1");
                              } else if ("A".equals(regD100Rs.getString("TIPOCTE"))) {
                                 regD100.setTpCtE("2");
                              } else if ("S".equals(regD100Rs.getString("TIPOCTE"))) {
                                 regD100.setTpCtE("3");
                              }
                           } else {
                              // Otherwise the type is derived: 0 by default, 1 when COMPLEMENTO is
                              // "S", and 2 when a referenced key exists, or when booRefCTE is set,
                              // the origin is E and the reference query returns a key.
                              regD100.setTpCtE("0");
                              if ("S".equals(regD100Rs.getString("COMPLEMENTO"))) {
                                 regD100.setTpCtE("1");
                              } else if (StringUtils.isNotEmpty(regD100Rs.getString("CHAVECTEREF"))) {
                                 regD100.setTpCtE("2");
                              } else if (this.booRefCTE && "E".equals(regD100Rs.getString("ORIGEM"))) {
                                 ResultSet queCabRefCTeRs = null;

                                 try {
                                    queCabRefCTeRs = this.dmEFD.AbreQueCabRefCTe(BigDecimalUtil.getValueOrZero(regD100Rs.getBigDecimal("NUNOTA")));
                                    if (queCabRefCTeRs.next() && StringUtils.isNotEmpty(queCabRefCTeRs.getString(1))) {
                                       regD100.setTpCtE("2");
                                    }
                                 } finally {
                                    JdbcUtils.closeResultSet(queCabRefCTeRs);
                                 }
                              }
                           }

                           // The referenced key is filled only for types 1 and 2. Other types keep
                           // "".
                           if ("1".equals(regD100.getTpCtE()) || "2".equals(regD100.getTpCtE())) {
                              regD100.setChvCteRef(regD100Rs.getString("CHAVECTEREF"));
                           }
                        }
                     }

                     // Values use a comma decimal and drop a zero fraction: 1500.0 becomes
                     // "1500,0" and then "1500". A zero value is written as "0".
                     regD100.setVlDoc(regD100Rs.getDouble("VLRCTB") != (double)0.0F ? String.valueOf(regD100Rs.getDouble("VLRCTB")).replace(".", ",") : "0");
                     regD100.setVlDoc(this.removeZero(regD100.getVlDoc()));
                     regD100.setCodInf("");
                     // Financial rows carry no discount, a freight indicator computed from zero
                     // amounts, and a service value taken from VLRCTB. Note rows use VLRNOTA.
                     if ("F".equals(regD100Rs.getString("ORIGEM"))) {
                        regD100.setVlDesc("0");
                        regD100.setIndFrt(this.getIndFrt(params, regD100Rs.getString("ORIGEM"), regD100Rs.getString("ENTSAI"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
                        regD100.setVlServ(regD100Rs.getDouble("VLRCTB") != (double)0.0F ? String.valueOf(regD100Rs.getDouble("VLRCTB")).replace(".", ",") : "0");
                        regD100.setVlServ(this.removeZero(regD100.getVlServ()));
                     } else {
                        // A negative item discount total is replaced by the header discount.
                        // Otherwise both are added, so items 10.50 and header 5.00 give "15,50".
                        BigDecimal vlDesc = BigDecimalUtil.getValueOrZero(regD100Rs.getBigDecimal("VLRDESCTOTITEM"));
                        if (vlDesc.compareTo(BigDecimal.ZERO) < 0) {
                           vlDesc = regD100Rs.getBigDecimal("VLRDESCTOT");
                        } else {
                           vlDesc = vlDesc.add(regD100Rs.getBigDecimal("VLRDESCTOT"));
                        }

                        regD100.setVlDesc(vlDesc.toString().replace(".", ","));
                        regD100.setVlDesc(this.removeZero(regD100.getVlDesc()));
                        regD100.setIndFrt(this.getIndFrt(params, regD100Rs.getString("ORIGEM"), regD100Rs.getString("ENTSAI"), regD100Rs.getBigDecimal("VLRFRETE"), regD100Rs.getBigDecimal("CODPARC"), regD100Rs.getBigDecimal("CODPARCREMETENTE"), regD100Rs.getBigDecimal("CODPARCDEST")));
                        regD100.setVlServ(regD100Rs.getDouble("VLRNOTA") != (double)0.0F ? String.valueOf(regD100Rs.getDouble("VLRNOTA")).replace(".", ",") : "0");
                        regD100.setVlServ(this.removeZero(regD100.getVlServ()));
                        BigDecimal codObsPadrao = regD100Rs.getBigDecimal("CODOBSPADRAO");
                        // A zero code means no standard observation. A code is reported in COD_INF
                        // and registered for 0450 only when its GERAREFD is "I".
                        if (codObsPadrao.intValue() != 0) {
                           DynamicVO dadosObsVo = this.dmEFD.getDadosObs(codObsPadrao);
                           if (dadosObsVo != null && "I".equals(dadosObsVo.asString("GERAREFD"))) {
                              regD100.setCodInf(dadosObsVo.asString("CODOBSPADRAO"));
                              this.dmEFD.guardarInf0450(codObsPadrao, this.fEmpresaUnificada);
                           }
                        }
                     }

                     regD100.setVlBcIcms(regD100Rs.getDouble("BASEICMS") != (double)0.0F ? String.valueOf(regD100Rs.getDouble("BASEICMS")).replace(".", ",") : "0");
                     regD100.setVlBcIcms(this.removeZero(regD100.getVlBcIcms()));
                     regD100.setVlIcms(regD100Rs.getDouble("VLRICMS") != (double)0.0F ? String.valueOf(regD100Rs.getDouble("VLRICMS")).replace(".", ",") : "0");
                     regD100.setVlIcms(this.removeZero(regD100.getVlIcms()));
                     regD100.setVlNt("0");
                  }

                  StringBuffer strCtaCtbD100 = new StringBuffer();
                  if (!cancelado) {
                     if ("F".equals(regD100Rs.getString("ORIGEM"))) {
                        this.gravaRegistroD101D105Financeiro(regD100Rs, strCtaCtbD100);
                     } else {
                        this.gravaRegistroD101D105Nota(regD100Rs, itensNotaRs, strCtaCtbD100);
                     }
                  }

                  // A CTACTB on the header replaces whatever account the D101/D105 builders wrote
                  // into the buffer.
                  if (StringUtils.isNotEmpty(regD100Rs.getString("CTACTB"))) {
                     strCtaCtbD100 = new StringBuffer(StringUtils.trim(regD100Rs.getString("CTACTB")));
                  }

                  regD100.setCodCta(strCtaCtbD100.toString());
                  this.dmEFD.queMRegD100.add(regD100);
                  String strMensagem = String.format("REGISTRO: D100. NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", regD100Rs.getBigDecimal("NUNOTA"), 0, regD100Rs.getString("ORIGEM"));
                  this.guardarContaContabil(strCtaCtbD100.toString(), "D100", strMensagem);
                  ++result;
               }
            }

            // Returns the number of D100 records added, canceled ones included. Returns 0 when
            // D100 is not selected.
            return result;
         } finally {
            // Closes the header cursor and the last-opened item cursors even when an exception
            // leaves the loop.
            this.dmEFD.CloseRegD100(regD100Rs);
            this.dmEFD.closeQueTotItens(totItensRs);
            this.dmEFD.closeItensNota(itensNotaRs);
         }
      }
   }

   /**
    * Strips only one or two zero decimals after the comma: "1500,0" and "1500,00" become "1500",
    * while "12,50" and "12,5" stay as they are.
    */
   private String removeZero(String value) {
      if (value.endsWith(",0")) {
         return value.replace(",0", "");
      } else {
         return value.endsWith(",00") ? value.replace(",00", "") : value;
      }
   }
}
