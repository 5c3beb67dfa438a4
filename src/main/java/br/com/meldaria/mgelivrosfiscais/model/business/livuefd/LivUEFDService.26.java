package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.contacontabil.ContaContabil;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;

public class LivUEFDService {


	private ConvenioICMSEnum convenioICMS;

	
	private final int fCodObsGarantido;
	/**
	 * Divisions below use 64 digits with HALF_UP. Without a MathContext, a non-terminating
	 * quotient such as 1/3 would throw ArithmeticException.
	 */
	private static MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);



	private BigDecimal fVlrTotalItens;
	private BigDecimal fVlrDescItens;
	private BigDecimal fVlrRepRedItens;
	private BigDecimal fVlrOutrasItens;
	private BigDecimal fTotalBC_ICMS_ST;
	private BigDecimal fTotalICMS_ST;

	private MutableDouble BaseICMS = new MutableDouble();
	private MutableDouble AliqICMS = new MutableDouble();

	NativeSql queRegC170NovoMundo;
	NativeSql queRegResumoC170;
	NativeSql queLinhasITE;


	
	ResultSetDecorator rs_queReg0000 = null;

	private Map<String, QueMRegC110Bean> queMRegC110 = new TreeMap<String, QueMRegC110Bean>();
	private Map<String, QueMRegC111Bean> queMRegC111 = new TreeMap<String, QueMRegC111Bean>();
	private List<QueMRegC112Bean> queMRegC112 = new ArrayList<QueMRegC112Bean>();
	private List<QueMRegC170Bean> queMRegC170 = new ArrayList<QueMRegC170Bean>();
	private BasDTSIService dmTsi = null;

	JdbcWrapper jdbc;




	

	/**
	 * Builds the C170 item records for one document from its book summary lines
	 * (queRegResumoC170), matching each line to the document items by CFOP, CST and ICMS rate.
	 * Each record also feeds C190 and, if listed, C110, C172, C176 and C178. ContItem is shared
	 * with the caller, so item numbering continues across calls.
	 */
	private void gravaRegistroC170NovoMundo(LivUEFDBean parametro, MutableInt ContItem, ResultSet rs_queRegC100, QueMRegC100Bean c100, ResultSetDecorator rs_queTemObsMarcada, Map<String, QueMRegC110Bean> queMRegC110, List<QueMRegC112Bean> queMRegC112, Map<String, QueMRegC111Bean> queMRegC111, List<QueMRegC170Bean> queMRegC170) throws Exception {
		// The per-document totals are reset before the C170 check, so a document without C170
		// still leaves them at zero.
		fVlrTotalItens		= BigDecimal.ZERO;
		fVlrDescItens		= BigDecimal.ZERO;
		fVlrRepRedItens		= BigDecimal.ZERO;
		fTotalBC_ICMS_ST	= BigDecimal.ZERO;
		fTotalICMS_ST		= BigDecimal.ZERO;
		fVlrOutrasItens		= BigDecimal.ZERO;
		if (!registroMarcado("C170", rs_queRegC100.getString("ENTSAI")))
			return;

		queRegResumoC170.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
		ResultSetDecorator rs_queRegResumoC170 = null;
		try {
			rs_queRegResumoC170 = new ResultSetDecorator(queRegResumoC170.executeQuery(), "queRegResumoC170");
			// last() then getRow() counts the book lines, so this result set has to be scrollable.
			// A count of zero ends the method.
			rs_queRegResumoC170.last();
			int QdtLinhasResumo = rs_queRegResumoC170.getRow();
			if (QdtLinhasResumo <= 0)
				return;

			rs_queRegResumoC170.beforeFirst();
			while (rs_queRegResumoC170.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				BigDecimal curResBaseIcms	= rs_queRegResumoC170.getBigDecimal("BASEICMS");
				BigDecimal curResVlrIcms	= rs_queRegResumoC170.getBigDecimal("VLRICMS");
				BigDecimal curResBaseIcmsST	= rs_queRegResumoC170.getBigDecimal("BASERETENCAO");
				BigDecimal curResVlrIcmsST	= rs_queRegResumoC170.getBigDecimal("ICMSRETENCAO");
				BigDecimal curResBaseIPI	= rs_queRegResumoC170.getBigDecimal("BASEIPI");
				BigDecimal curResVlrIPI		= rs_queRegResumoC170.getBigDecimal("VLRIPI");

				int ContLinha = 0;
				ResultSetDecorator rs_queTotItensLocal = null;
				ResultSetDecorator rs_queRegC170NovoMundo = null;
				try {
					rs_queTotItensLocal = abrirQueTotItens(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), c100.getCodMod(), rs_queRegC100.getString("SERIENOTA"), rs_queRegC100.getString("TIPOIMPKIT"));
					rs_queTotItensLocal.next();
					
					queRegC170NovoMundo.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
					queRegC170NovoMundo.setNamedParameter("ENTSAI", rs_queRegC100.getString("ENTSAI"));
					queRegC170NovoMundo.setNamedParameter("TEMKIT", rs_queTotItensLocal.getString("TEMKIT"));
					queRegC170NovoMundo.setNamedParameter("FSTEMBUT", rs_queTotItensLocal.getString("FSTEMBUT"));
					queRegC170NovoMundo.setNamedParameter("USOPROD", rs_queTotItensLocal.getString("USOPROD"));
					queRegC170NovoMundo.setNamedParameter("CODCFO", rs_queRegResumoC170.getBigDecimal("CODCFO"));
					queRegC170NovoMundo.setNamedParameter("CODTRIB", rs_queRegResumoC170.getBigDecimal("CODTRIB"));
					queRegC170NovoMundo.setNamedParameter("ALIQICMS", rs_queRegResumoC170.getBigDecimal("ALIQICMS"));
					rs_queRegC170NovoMundo = new ResultSetDecorator(queRegC170NovoMundo.executeQuery(), "queRegC170NovoMundo");

					// No item matches this book line's CFOP/CST/rate. The items are still used if
					// the document has a single book line or a single item (QTDE 1). Otherwise the
					// mismatch is logged and the book line is skipped; the finally block still
					// closes both result sets.
					if (!rs_queRegC170NovoMundo.next()) {
						boolean booAux = false;
						if (QdtLinhasResumo == 1)
							booAux = true;
						else {
							queLinhasITE.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
							ResultSetDecorator rs_queLinhasITE = new ResultSetDecorator(queLinhasITE.executeQuery(), "queLinhasITE");
							try {
								if (rs_queLinhasITE.next() && rs_queLinhasITE.getInt("QTDE") == 1)
									booAux = true;
							} finally {
								JdbcUtils.closeResultSet(rs_queLinhasITE);
							}
						}
						if (!booAux) {
							gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Linha encontrada na TGFLIV e não existe na TGFITE com a combinação CODCFO: " + rs_queRegResumoC170.getString("CODCFO") + "   CODTRIB: " + rs_queRegResumoC170.getString("CODTRIB") + "   ALIQICMS: " + rs_queRegResumoC170.getString("ALIQICMS"));
							continue;
						}
						
						JdbcUtils.closeResultSet(rs_queRegC170NovoMundo);

						// No item matches the book line: reopen the items without the CFOP/CST/rate filter
						queRegC170NovoMundo.setNamedParameter("CODCFO", null);
						queRegC170NovoMundo.setNamedParameter("CODTRIB", null);
						queRegC170NovoMundo.setNamedParameter("ALIQICMS", null);
						rs_queRegC170NovoMundo = new ResultSetDecorator(queRegC170NovoMundo.executeQuery(), "queRegC170NovoMundo");
					}

					// Origin "E" documents are itemized with discount apportioning and
					// reconciliation against the book line. Origin "A" is handled below unless the
					// convention is ci31_99.
					if ("E".equals(rs_queRegC100.getString("ORIGEM"))) {
						// The first pass sums each item's share of the header discount, unrounded,
						// in proportion to its VLRTOT over the document total. No shares are taken
						// when that total is zero.
						double VlrDescTotAux = 0;
						int QdtLinhasC170 = 0;
						while (rs_queRegC170NovoMundo.next()) {
							BackgroundProcess.getInstance().isCanceledProcess();
							QdtLinhasC170++;
							if (rs_queTotItensLocal.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0)
								VlrDescTotAux += rs_queRegC100.getDouble("VLRDESCTOT") * (rs_queRegC170NovoMundo.getDouble("VLRTOT") / rs_queTotItensLocal.getDouble("VLRTOT"));
						}
						rs_queRegC170NovoMundo.beforeFirst();
						
						// The residue is the header discount minus that sum rounded to cents. When
						// the document total is zero, no shares were summed, so the residue is the
						// whole header discount.
						double VlrResiduoDesc = rs_queRegC100.getDouble("VLRDESCTOT") - BigDecimalUtil.getRoundedDouble(VlrDescTotAux, 2);
						while (rs_queRegC170NovoMundo.next()) {
							BackgroundProcess.getInstance().isCanceledProcess();
							double VlrDescTot;
							if (rs_queTotItensLocal.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0)
								VlrDescTot = 0;
							else
								VlrDescTot = rs_queRegC100.getDouble("VLRDESCTOT") * (rs_queRegC170NovoMundo.getDouble("VLRTOT") / rs_queTotItensLocal.getDouble("VLRTOT"));
							
							// The residue is applied at most once, to the first item where it
							// keeps the discount positive. With a zero document total, the first
							// item therefore takes the entire header discount. If no item
							// qualifies, the residue is dropped.
							if (VlrResiduoDesc != 0 && (VlrDescTot + VlrResiduoDesc) > 0) {
								VlrDescTot += VlrResiduoDesc;
								VlrResiduoDesc = 0;
							}
							
							BigDecimal BaseSubs;
							// The ST base is reduced by this item's share of the gap between the
							// items' ST base total and the header's. Example: items total 200,
							// header 180, item 50 gives 50 - 20 × (50/200) = 45. This applies only
							// when the item's ST base and the header discount are both positive.
							if (rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) > 0 && rs_queRegC100.getBigDecimal("VLRDESCTOT").compareTo(BigDecimal.ZERO) > 0)
								BaseSubs = rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT").subtract(rs_queTotItensLocal.getBigDecimal("BASESUBST").subtract(rs_queRegC100.getBigDecimal("BASESUBSTIT")).multiply((rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT").divide(rs_queTotItensLocal.getBigDecimal("BASESUBST"), mathContext))));
							else
								BaseSubs = rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT");

							// When the book line has OUTRASICMS but no ICMS value, the base is
							// zero and the rate is taken from the book line, not the item.
							if (rs_queRegResumoC170.getBigDecimal("OUTRASICMS").compareTo(BigDecimal.ZERO) != 0 && rs_queRegResumoC170.getBigDecimal("VLRICMS").compareTo(BigDecimal.ZERO) == 0) {
								BaseICMS.setValue(0);
								AliqICMS.setValue(rs_queRegResumoC170.getBigDecimal("ALIQICMS").doubleValue());
							} else {
								BaseICMS.setValue(rs_queRegC170NovoMundo.getBigDecimal("BASEICMS").subtract(BigDecimal.valueOf(VlrDescTot)));
								// CST 30 and 60 always get zero base and zero rate, even after the
								// discount was subtracted.
								if (Arrays.asList(30, 60).contains(rs_queRegC170NovoMundo.getInt("CODTRIB"))) {
									AliqICMS.setValue(0);
									BaseICMS.setValue(0);
								} else
									AliqICMS.setValue(rs_queRegC170NovoMundo.getDouble("ALIQICMS"));
							}

							QueMRegC170Bean c170 = new QueMRegC170Bean();
							c170.setReg("C170");
							c170.setNunota(rs_queRegC170NovoMundo.getLong("NUNOTA"));
							c170.setSequencia(rs_queRegC170NovoMundo.getLong("SEQUENCIA"));
							c170.setUsoprod(rs_queRegC170NovoMundo.getString("USOPROD"));
							ContItem.increment();
							ContLinha++;
							// SEQUENCIAFISCAL wins when nonzero. ContItem is still incremented for
							// every item, so the fallback number counts all items emitted so far.
							c170.setNumItem(rs_queRegC170NovoMundo.getInt("SEQUENCIAFISCAL") != 0 ? rs_queRegC170NovoMundo.getLong("SEQUENCIAFISCAL") : ContItem.longValue());
							c170.setCodItem(getCodigoProduto(rs_queRegC170NovoMundo.getString("PRODUTONFE"), rs_queRegC170NovoMundo.getLong("CODPROD")));
							c170.setDescrCompl(StringUtils.trim(rs_queRegC170NovoMundo.getString("COMPLDESC")));
							c170.setQtd(rs_queRegC170NovoMundo.getBigDecimal("QTDNEG"));
							c170.setUnid(rs_queRegC170NovoMundo.getString("CODVOLPRO"));
							c170.setVlItem(rs_queRegC170NovoMundo.getBigDecimal("VLRTOT"));
							fVlrTotalItens =  fVlrTotalItens.add(c170.getVlItem());
							c170.setVlDesc(rs_queRegC170NovoMundo.getBigDecimal("VLRDESC"));
							fVlrDescItens = fVlrDescItens.add(rs_queRegC170NovoMundo.getBigDecimal("VLRDESC"));

							// "1" is used only when the item updates neither own stock
							// (ATUALESTOQUE 0) nor third-party stock (ATUALESTTERC "N").
							if (rs_queRegC170NovoMundo.getInt("ATUALESTOQUE") == 0 && "N".equals(rs_queRegC170NovoMundo.getString("ATUALESTTERC")))
								c170.setIndMov("1");
							else
								c170.setIndMov("0");

							c170.setCstIcms(getCodCST(c100.getIndOper(), c100.getIndEmit(), rs_queRegC170NovoMundo.getString("ORIGPROD"), rs_queRegC100.getBigDecimal("CODPARC"), rs_queRegC170NovoMundo.getBigDecimal("CODTRIB"), rs_queRegC170NovoMundo.getBigDecimal("CSOSN"), StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTNEG"), "ddMMyyyy"), parametro.getCodEmpresa()));
							c170.setCfopComp(rs_queRegResumoC170.getLong("CODCFO"));
							c170.setCfop(StringUtils.stringZero(String.valueOf(c170.getCfopComp()), 4));
							c170.setCodnat(rs_queRegC100.getLong("CODTIPOPER"));
							c170.setVlBcIcms(BigDecimal.valueOf(BaseICMS.doubleValue()));
							c170.setAliqIcms(BigDecimal.valueOf(AliqICMS.doubleValue()));
							c170.setVlIcms(rs_queRegC170NovoMundo.getBigDecimal("VLRICMS"));
							
							// With a zero ICMS base, the ICMS value is cleared for every CFOP
							// except 1604.
							if (c170.getCfopComp() != 1604 && BaseICMS.doubleValue() == 0)
								c170.setVlIcms(BigDecimal.ZERO);
						
							// CST "000" with zero base and zero rate is reclassified as the
							// product origin followed by "30".
							if ("000".equals(c170.getCstIcms()) && c170.getVlBcIcms().compareTo(BigDecimal.ZERO) == 0 && c170.getAliqIcms().compareTo(BigDecimal.ZERO) == 0)
								c170.setCstIcms(dmTsi.getOrigemProduto(rs_queRegC170NovoMundo.getString("ORIGPROD"), StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTNEG"), "ddMMyyyy")) + "30");

							c170.setVlBcIcmsSt(BaseSubs);
							// The ST rate comes from the item's own ST base, not the adjusted
							// BaseSubs. Example: VLRSUBST 18 over BASESUBSTIT 100 gives 18. A zero
							// base gives a zero rate instead of a division by zero.
							if (rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) != 0)
								c170.setAliqSt(rs_queRegC170NovoMundo.getBigDecimal("VLRSUBST").divide(rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT"), mathContext).multiply(new BigDecimal(100)));
							else
								c170.setAliqSt(BigDecimal.ZERO);
							c170.setVlIcmsSt(rs_queRegC170NovoMundo.getBigDecimal("VLRSUBST"));
							
							// The guaranteed ST totals only count items whose CODOBSPADRAO equals
							// a positive fCodObsGarantido.
							if (fCodObsGarantido > 0 && rs_queRegC170NovoMundo.getBigDecimal("CODOBSPADRAO").compareTo(new BigDecimal(fCodObsGarantido)) == 0) {
								fTotalBC_ICMS_ST	= fTotalBC_ICMS_ST.add(c170.getVlBcIcmsSt());
								fTotalICMS_ST		= fTotalICMS_ST.add(c170.getVlIcmsSt());
							}

							if ("D".equals(rs_queReg0000.getString("SALDOLIVQUINZIPI")))
								c170.setInd_apur("1");
							else
								c170.setInd_apur("0");

							// CSTIPI -1 is written as an empty string. Other values are
							// zero-padded to two digits, e.g. 5 becomes "05".
							if (rs_queRegC170NovoMundo.getBigDecimal("CSTIPI").compareTo(new BigDecimal(-1)) == 0)
								c170.setCstIpi("");
							else
								c170.setCstIpi(StringUtils.stringZero(rs_queRegC170NovoMundo.getLong("CSTIPI"), 2));
							c170.setCodEnq("");

							// The book line decides: if its IPI base or IPI value is zero, the
							// item's own figure is not used.
							if (rs_queRegResumoC170.getBigDecimal("BASEIPI").compareTo(BigDecimal.ZERO) == 0)
								c170.setVlBcIpi(BigDecimal.ZERO);
							else
								c170.setVlBcIpi(rs_queRegC170NovoMundo.getBigDecimal("BASEIPI"));

							if (rs_queRegResumoC170.getBigDecimal("VLRIPI").compareTo(BigDecimal.ZERO) == 0)
								c170.setVlIpi(BigDecimal.ZERO);
							else
								c170.setVlIpi(rs_queRegC170NovoMundo.getBigDecimal("VLRIPI"));

							// The IPI rate is kept only when the IPI value is nonzero.
							if (c170.getVlIpi().compareTo(BigDecimal.ZERO) == 0)
								c170.setAliqIpi(BigDecimal.ZERO);
							else
								c170.setAliqIpi(rs_queRegC170NovoMundo.getBigDecimal("ALIQIPI"));

							getValoresPisCofins(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC170NovoMundo.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"), c170, false);
							// For PIS/COFINS CST "3" the base moves to the quantity field and the
							// value base becomes zero. When PIS/COFINS values are not generated,
							// both fields are flagged for empty-with-zero output.
							if (!"".equals(c170.getCstPis()) && c170.getCstPis().equals("3")) {
								c170.setQuant_bc_pis(getVlrPisCofins(parametro, c170.getVlBcPis()));
								c170.setVlBcPis(BigDecimal.ZERO);
								if(!parametro.isGerarValoresPISCOFINSEFD()) {
									c170.setQUANT_BC_PISEmptyWithZero(true);
									c170.setVLBCPISEmptyWithZero(true);
								}
							}
							if (!"".equals(c170.getCstCofins()) && c170.getCstCofins().equals("3")) {
								c170.setQuantBcCofins(c170.getVlBcCofins());
								c170.setVlBcCofins(BigDecimal.ZERO);
								if(!parametro.isGerarValoresPISCOFINSEFD()) {
									c170.setQUANTBCCOFINSEmptyWithZero(true);
									c170.setVLBCCOFINSEmptyWithZero(true);
								}
							}

							ContaContabil contaCtb = ContaContabil.getContaContabil(rs_queRegC170NovoMundo, jdbc);
							if (contaCtb.getCodCtaCtb() != null)
								guardarContaContabil(contaCtb.getCodCtaCtb());

							c170.setCodCta(contaCtb.getCtaCtb());

							c170.setChave(rs_queRegC170NovoMundo.getBigDecimal("NUNOTA"));
							c170.setCodprod(rs_queRegC170NovoMundo.getLong("CODPROD"));
							c170.setCodobspadrao(rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"));
							c170.setObservacao(rs_queRegC170NovoMundo.getString("OBSERVACAO"));

							// These remainders start at the book line totals and each item's
							// figures are subtracted. A nonzero remainder is the gap between the
							// items and the book line.
							curResBaseIcms	= curResBaseIcms.subtract(c170.getVlBcIcms());
							curResVlrIcms	= curResVlrIcms.subtract(c170.getVlIcms());
							curResBaseIcmsST= curResBaseIcmsST.subtract(c170.getVlBcIcmsSt());
							curResVlrIcmsST	= curResVlrIcmsST.subtract(c170.getVlIcmsSt());
							curResBaseIPI	= curResBaseIPI.subtract(c170.getVlBcIpi());
							curResVlrIPI	= curResVlrIPI.subtract(c170.getVlIpi());
							// On the last item, small differences to the book are absorbed; larger ones are logged
							if (ContLinha == QdtLinhasC170) {
								String strAux = " CODCFO: " + rs_queRegResumoC170.getString("CODCFO") + "   CODTRIB: " + rs_queRegResumoC170.getString("CODTRIB") + "   ALIQICMS: " + rs_queRegResumoC170.getString("ALIQICMS");
								// Gaps under 0.50 in absolute value are added to the item where
								// the remainder is settled. Example: book base 100.00 with items
								// totalling 99.70 adds 0.30. A gap of 0.50 or more is logged
								// instead, and the logged ITENS figure (book minus remainder) is
								// the items' sum.
								if (curResBaseIcms.compareTo(BigDecimal.ZERO) != 0)
									if (curResBaseIcms.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlBcIcms(c170.getVlBcIcms().add(curResBaseIcms));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença na Base de ICMS, ITENS: " + StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("BASEICMS").subtract(curResBaseIcms)) + " LIVRO: " + PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("BASEICMS")) + strAux);

								if (curResVlrIcms.compareTo(BigDecimal.ZERO) != 0)
									if (curResVlrIcms.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlIcms(c170.getVlIcms().add(curResVlrIcms));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença no Valor de ICMS, ITENS: "	+ StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("VLRICMS").subtract(curResVlrIcms)) + " LIVRO: " +PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("VLRICMS")) + strAux);

								if (curResBaseIcmsST.compareTo(BigDecimal.ZERO) != 0)
									if (curResBaseIcmsST.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlBcIcmsSt(c170.getVlBcIcmsSt().add(curResBaseIcmsST));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença na Base ICMS ST, ITENS: " + StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("BASERETENCAO").subtract(curResBaseIcmsST)) + " LIVRO: " + PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("BASERETENCAO")) + strAux);

								if (curResVlrIcmsST.compareTo(BigDecimal.ZERO) != 0)
									if (curResVlrIcmsST.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlIcmsSt(c170.getVlIcmsSt().add(curResVlrIcmsST));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença no Valor ICMS ST, ITENS: " + StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("ICMSRETENCAO").subtract(curResVlrIcmsST)) + " LIVRO: " + PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("ICMSRETENCAO")) + strAux);

								if (curResBaseIPI.compareTo(BigDecimal.ZERO) != 0)
									if (curResBaseIPI.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlBcIpi(c170.getVlBcIpi().add(curResBaseIPI));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença na Base IPI, ITENS: " + StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("BASEIPI").subtract(curResBaseIPI)) + " LIVRO: " + PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("BASEIPI")) + strAux);

								if (curResVlrIPI.compareTo(BigDecimal.ZERO) != 0)
									if (curResVlrIPI.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlIpi(c170.getVlIpi().add(curResVlrIPI));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença no Valor IPI, ITENS: " + StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("VLRIPI").subtract(curResVlrIPI)) + " LIVRO: " + PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("VLRIPI")) + strAux);
							}

							
							// Own-issued documents (IND_EMIT "0") of models 55 and 65 get no C170,
							// C110, C172, C176 or C178 records. Their items still reach C190
							// below.
							if (registroMarcado("C170", rs_queRegC100.getString("ENTSAI"))
									&& !("0".equals(c100.getIndEmit()) && Arrays.asList("55", "65").contains(c100.getCodMod()))) {
								queMRegC170.add(c170);

								guardarProduto(rs_queRegC170NovoMundo.getLong("CODPROD"), c170.getCodItem(), "", "", 0);
								guardarUnidade(c170.getUnid(), "N");
								guardarTOP(rs_queRegC100.getBigDecimal("CODTIPOPER"));

								gravaRegistroC110(rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"), rs_queRegC170NovoMundo.getString("OBSERVACAO"), BigDecimal.ZERO, rs_queRegC100, c100, rs_queTemObsMarcada, queMRegC110, queMRegC112, queMRegC111, parametro);
								if("S".equals(rs_queRegC170NovoMundo.getString("USOPROD"))) {
									gravaRegistroC172(c170, rs_queRegC100, rs_queRegC170NovoMundo);
								}
								gravaRegistroC176(parametro, rs_queRegC170NovoMundo, c170.getCfopComp(), rs_queRegC100, c170, c100.getIndEmit());
								gravaRegistroC178(c170, rs_queRegC170NovoMundo, rs_queRegC100);							
							}
							// C190 receives item value plus IPI. Reduction is looked up with a
							// flag that is set when that sum differs from the ICMS base.
							gravaRegistroC190(parametro, rs_queRegC100, c170, c170.getVlItem().add(c170.getVlIpi()), getReducaoBase(rs_queRegC170NovoMundo.getBigDecimal("NUNOTA"), rs_queRegC170NovoMundo.getBigDecimal("SEQUENCIA"), 1, rs_queRegC170NovoMundo.getBigDecimal("CODTRIB"),(c170.getVlItem().add(c170.getVlIpi())).compareTo(c170.getVlBcIcms()) != 0), rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"));
						}
					} else if (ConvenioICMSEnum.ci31_99.equals(convenioICMS) == false && "A".equals(rs_queRegC100.getString("ORIGEM"))) {
						// CFOP 1604 and 2604 items are skipped here unless the convention is
						// ci69_02.
						if (Arrays.asList(1604, 2604).contains(rs_queRegC170NovoMundo.getInt("CODCFO")) == false || ConvenioICMSEnum.ci69_02.equals(convenioICMS)) {
							try {
								AliqICMS.setValue(BigDecimalUtil.getRounded(rs_queRegC100.getBigDecimal("VLRICMS").divide(rs_queRegC100.getBigDecimal("BASEICMS"), mathContext).multiply(BigDecimalUtil.CEM_VALUE), 2).doubleValue());
							} finally {
								AliqICMS.setValue(0);
							}

							int CodCFO = rs_queRegC170NovoMundo.getInt("CODCFO");
							
							// When an item carries CFOP 0, it is derived from the item's tax
							// classification, movement type and the document's CFOP.
							if (CodCFO == 0)
								CodCFO = dmTsi.CFO(rs_queRegC170NovoMundo.getString("TIPSUBST"), rs_queRegC170NovoMundo.getString("CLASSIFICMS"), rs_queRegC170NovoMundo.getString("USOPROD"), rs_queRegC100.getString("TIPMOV"), rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT"), rs_queRegC170NovoMundo.getBigDecimal("BASEICMS"), rs_queRegC170NovoMundo.getBigDecimal("CODTRIB"), dmTsi.CFONota(rs_queRegC100.getBigDecimal("NUNOTA")), dmTsi.getGrupoICMS(rs_queRegC170NovoMundo.getBigDecimal("CODGRUPOPROD")));
							
							QueMRegC170Bean c170 = new QueMRegC170Bean();
							c170.setReg("C170");
							c170.setNunota(rs_queRegC170NovoMundo.getLong("NUNOTA"));
							c170.setSequencia(rs_queRegC170NovoMundo.getLong("SEQUENCIA"));
							c170.setUsoprod(rs_queRegC170NovoMundo.getString("USOPROD"));
							// Origin "A" items are always numbered 1, with an empty complementary
							// description, a zero ST rate and no reconciliation against the book
							// line.
							c170.setNumItem(1);
							c170.setCodItem(getCodigoProduto(rs_queRegC170NovoMundo.getString("PRODUTONFE"), rs_queRegC170NovoMundo.getLong("CODPROD")));
							guardarProduto(rs_queRegC170NovoMundo.getLong("CODPROD"), c170.getCodItem(), "", "", 0);
							c170.setDescrCompl("");
							c170.setQtd(rs_queRegC170NovoMundo.getBigDecimal("QTDNEG"));
							c170.setUnidIte(rs_queRegC170NovoMundo.getString("CODVOLPRO"));
							c170.setUnid(rs_queRegC170NovoMundo.getString("CODVOLPRO"));
							guardarUnidade(c170.getUnid(), "N");
							c170.setVlItem(rs_queRegC170NovoMundo.getBigDecimal("VLRTOT"));
							fVlrTotalItens = fVlrTotalItens.add(c170.getVlItem());
							c170.setVlDesc(rs_queRegC170NovoMundo.getBigDecimal("VLRDESC"));
							fVlrDescItens = fVlrDescItens.add(rs_queRegC170NovoMundo.getBigDecimal("VLRDESC"));
							
							if (rs_queRegC170NovoMundo.getInt("ATUALESTOQUE") == 0 && "N".equals(rs_queRegC170NovoMundo.getString("ATUALESTTERC")))
								c170.setIndMov("1");
							else
								c170.setIndMov("0");
							
							c170.setCstIcms(getCodCST(c100.getIndOper(), c100.getIndEmit(), rs_queRegC170NovoMundo.getString("ORIGPROD"), rs_queRegC100.getBigDecimal("CODPARC"), rs_queRegC170NovoMundo.getBigDecimal("CODTRIB"), rs_queRegC170NovoMundo.getBigDecimal("CSOSN"), StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTNEG"), "ddMMyyyy"), parametro.getCodEmpresa()));
							c170.setCfopComp(CodCFO);
							c170.setCfop(StringUtils.stringZero(String.valueOf(c170.getCfopComp()), 4));
							c170.setCodnat(rs_queRegC100.getLong("CODTIPOPER"));
							c170.setVlBcIcms(rs_queRegC170NovoMundo.getBigDecimal("BASEICMS"));
							c170.setAliqIcms(BigDecimal.valueOf(AliqICMS.doubleValue()));
							c170.setVlIcms(rs_queRegC170NovoMundo.getBigDecimal("VLRICMS"));
							c170.setVlBcIcmsSt(rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT"));
							c170.setAliqSt(BigDecimal.ZERO);
							c170.setVlIcmsSt(rs_queRegC170NovoMundo.getBigDecimal("VLRSUBST"));
							
							c170.setInd_apur("");
							if (rs_queRegC170NovoMundo.getInt("CSTIPI") == -1)
								c170.setCstIpi("");
							else
								c170.setCstIpi(StringUtils.stringZero(rs_queRegC170NovoMundo.getLong("CSTIPI"), 2));
							c170.setCodEnq("");
							c170.setVlBcIpi(rs_queRegC170NovoMundo.getBigDecimal("BASEIPI"));
							c170.setAliqIpi(rs_queRegC170NovoMundo.getBigDecimal("ALIQIPI"));
							c170.setVlIpi(rs_queRegC170NovoMundo.getBigDecimal("VLRIPI"));
							getValoresPisCofins(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC170NovoMundo.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"), c170, false);
							if (!"".equals(c170.getCstPis()) && c170.getCstPis().equals("3")) {
								c170.setQuant_bc_pis(c170.getVlBcPis());
								c170.setVlBcPis(BigDecimal.ZERO);
								if(!parametro.isGerarValoresPISCOFINSEFD()) {
									c170.setQUANT_BC_PISEmptyWithZero(true);
									c170.setVLBCPISEmptyWithZero(true);
								}
							}
							if (!"".equals(c170.getCstCofins()) && c170.getCstCofins().equals("3")) {
								c170.setQuantBcCofins(c170.getVlBcCofins());
								c170.setVlBcCofins(BigDecimal.ZERO);
								if(!parametro.isGerarValoresPISCOFINSEFD()) {
									c170.setQUANTBCCOFINSEmptyWithZero(true);
									c170.setVLBCCOFINSEmptyWithZero(true);
								}
							}
							
							ContaContabil contaCtb = ContaContabil.getContaContabil(rs_queRegC170NovoMundo, jdbc);
							if (contaCtb.getCodCtaCtb() != null)
								guardarContaContabil(contaCtb.getCodCtaCtb());

							c170.setCodCta(contaCtb.getCtaCtb());

							c170.setChave(rs_queRegC170NovoMundo.getBigDecimal("NUNOTA"));
							c170.setCodprod(rs_queRegC170NovoMundo.getLong("CODPROD"));
							c170.setCodobspadrao(rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"));
							c170.setObservacao(rs_queRegC170NovoMundo.getString("OBSERVACAO"));
							
							if (registroMarcado("C170", rs_queRegC100.getString("ENTSAI"))
									&& !("0".equals(c100.getIndEmit()) && Arrays.asList("55", "65").contains(c100.getCodMod()))) {
								queMRegC170.add(c170);
								
								gravaRegistroC110(rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"), rs_queRegC170NovoMundo.getString("OBSERVACAO"), BigDecimal.ZERO, rs_queRegC100, c100, rs_queTemObsMarcada, queMRegC110, queMRegC112, queMRegC111, parametro);
								if("S".equals(rs_queRegC170NovoMundo.getString("USOPROD"))) {
									gravaRegistroC172(c170, rs_queRegC100, rs_queRegC170NovoMundo);
								}
								gravaRegistroC176(parametro, rs_queRegC170NovoMundo, c170.getCfopComp(), rs_queRegC100, c170, c100.getIndEmit());
								gravaRegistroC178(c170, rs_queRegC170NovoMundo, rs_queRegC100);
							
							}
							// Origin "A" always passes zero as the base reduction.
							gravaRegistroC190(parametro, rs_queRegC100, c170, c170.getVlItem().add(c170.getVlIpi()), BigDecimal.ZERO, rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"));
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queRegC170NovoMundo);
					JdbcUtils.closeResultSet(rs_queTotItensLocal);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegResumoC170);
		}
	}


}
