package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivUEFDService {
	private boolean booIncluirMP;
	private boolean boofSTEmbut;
	private boolean fbooConfirmouDescontoGrandeCarga;
	private int fintIMPITENSNFE;
	private int qtdRegC500;
	private int qtdRegC510;
	private int qtdRegC590;
	private MutableDouble dobPIS = new MutableDouble();
	private MutableDouble dobCOFINS = new MutableDouble();
	NativeSql queSomaDin;
	NativeSql queSomaDinNegativo;
	NativeSql queReg590;
	NativeSql queTemKit;
	NativeSqlDecorator queTotItens;
	ResultSetDecorator rs_queSomaDin = null;
	ResultSetDecorator rs_queSomaDinNegativo = null;
	ResultSetDecorator rs_queReg590 = null;
	private List<Long> cliInf0450 = null;
	private List<QueMRegC500Bean> queMRegC500 = new ArrayList<>();
	private List<QueMRegC510Bean> queMRegC510 = new ArrayList<>();
	private Map<String, QueMRegC590Bean> queMRegC590 = new HashMap<>();
	private List<QueMAuxC600Bean> queMAuxC600 = new ArrayList<>();
	private List<QueMAuxC610Bean> queMAuxC610 = new ArrayList<>();
	private BasDTSIService dmTsi = null;
	private EstdNum dmNumeracao = null;
	private EstBibService estbib = null;
	EntityFacade entityFacade;

	/**
	 * Sets FSTEMBUT and TEMKIT on queTotItens from the kit print type. A custom type on model 55
	 * follows fintIMPITENSNFE: 0 gives N/N, 1 gives S/S, anything else gives S/N. Any other model
	 * follows booIncluirMP and boofSTEmbut. Non-custom types map K to N/N, C to S/S and anything
	 * else to S/N.
	 */
	private ResultSetDecorator abrirQueTotItens(LivUEFDBean parametro, BigDecimal nuNota, String codModDoc,
			String serieNota, String tipoImpKit) throws Exception {
		queTotItens.setNamedParameter("NUNOTA", nuNota);
		if (this.dmTsi.TipoImpKitPersonalizado(tipoImpKit)) {
			if ("55".equals(codModDoc)) {
				if (this.fintIMPITENSNFE == 0) {
					queTotItens.setNamedParameter("FSTEMBUT", "N");
					queTotItens.setNamedParameter("TEMKIT", "N");
				} else if (this.fintIMPITENSNFE == 1) {
					queTotItens.setNamedParameter("FSTEMBUT", "S");
					queTotItens.setNamedParameter("TEMKIT", "S");
				} else {
					queTotItens.setNamedParameter("FSTEMBUT", "S");
					queTotItens.setNamedParameter("TEMKIT", "N");
				}
			} else {
				if ((!this.booIncluirMP) && (!this.boofSTEmbut)) {
					queTotItens.setNamedParameter("FSTEMBUT", "N");
				} else {
					queTotItens.setNamedParameter("FSTEMBUT", "S");
				}
				if (this.booIncluirMP) {
					queTotItens.setNamedParameter("TEMKIT", "N");
				} else {
					queTotItens.setNamedParameter("TEMKIT", "S");
				}
			}
		} else {
			// A cupom fiscal series with kit type T is rejected before any parameter is set.
			if (("CF".equalsIgnoreCase(serieNota)) && ("T".equalsIgnoreCase(tipoImpKit))) {
				throw new Exception(String.format(
						"Nota de número único: %s. \nTOP de Cupom Fiscal não pode estar configurada para imprimir Kit e Componentes.",
						new Object[] { nuNota }));
			}
			if ("K".equalsIgnoreCase(tipoImpKit)) {
				queTotItens.setNamedParameter("FSTEMBUT", "N");
				queTotItens.setNamedParameter("TEMKIT", "N");
			} else if ("C".equalsIgnoreCase(tipoImpKit)) {
				queTotItens.setNamedParameter("FSTEMBUT", "S");
				queTotItens.setNamedParameter("TEMKIT", "S");
			} else {
				queTotItens.setNamedParameter("FSTEMBUT", "S");
				queTotItens.setNamedParameter("TEMKIT", "N");
			}
		}
		// Reads back the value just chosen, so TEMKIT stays "S" only when queTemKit returns at
		// least one row for this note.
		if ("S".equals(queTotItens.getNamedParameter("TEMKIT"))) {
			ResultSet rs_queTemKit = null;
			try {
				queTemKit.setNamedParameter("NUNOTA", nuNota);
				rs_queTemKit = new ResultSetDecorator(queTemKit.executeQuery(), "queTemKit");
				if (!rs_queTemKit.next()) {
					queTotItens.setNamedParameter("TEMKIT", "N");
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTemKit);
			}
		}
		// "*" is passed when ISS is kept, and "S" only when tirarISS is set.
		if (parametro.isTirarISS()) {
			queTotItens.setNamedParameter("USOPROD", "S");
		} else {
			queTotItens.setNamedParameter("USOPROD", "*");
		}
		return new ResultSetDecorator(queTotItens.executeQuery(), "queTotItens");
	}

	/**
	 * Zero codes and codes already held are skipped. Returns true only when the code was newly
	 * added. cliInf0450 must hold a list before this is called.
	 */
	private boolean guardarInf0450(long CodInf) {
		boolean result = false;
		if ((CodInf != 0L) && (!this.cliInf0450.contains(Long.valueOf(CodInf)))) {
			this.cliInf0450.add(Long.valueOf(CodInf));
			result = true;
		}
		return result;
	}

	/**
	 * Both outputs are zeroed first, so a note with no rows yields 0 for PIS and COFINS. Positivo
	 * "S" reads queSomaDin and any other value reads queSomaDinNegativo.
	 */
	private void getPisCofins(BigDecimal NUNota, String Positivo, MutableDouble dobPIS2, MutableDouble dobCOFINS2)
			throws Exception {
		dobPIS2.setValue(0.0D);
		dobCOFINS2.setValue(0.0D);
		if (Positivo.equals("S")) {
			this.queSomaDin.setNamedParameter("NUNOTA", NUNota);
			this.rs_queSomaDin = new ResultSetDecorator(queSomaDin.executeQuery(), "queSomaDin");
			try {
				while (this.rs_queSomaDin.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					// compareTo ignores scale, so a CODIMP of 6 or 6.00 both count as PIS. Every
					// other code lands in COFINS. Each row overwrites the value rather than adding
					// to it, so the last row of each kind wins.
					if (this.rs_queSomaDin.getBigDecimal("CODIMP").compareTo(new BigDecimal(6)) == 0) {
						dobPIS2.setValue(
								BigDecimalUtil.getRoundedDouble(this.rs_queSomaDin.getDouble("VALOR"),
										2));

					} else {
						dobCOFINS2.setValue(BigDecimalUtil
								.getRoundedDouble(this.rs_queSomaDin.getDouble("VALOR"), 2));
					}
				}
			} finally {
				JdbcUtils.closeResultSet(this.rs_queSomaDin);
			}
		} else {
			this.queSomaDinNegativo.setNamedParameter("NUNOTA", NUNota);
			this.rs_queSomaDinNegativo = new ResultSetDecorator(queSomaDinNegativo.executeQuery(),
					"queSomaDinNegativo");
			try {
				while (this.rs_queSomaDinNegativo.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					if (this.rs_queSomaDinNegativo.getBigDecimal("CODIMP").compareTo(new BigDecimal(6)) == 0) {
						dobPIS2.setValue(BigDecimalUtil
								.getRoundedDouble(this.rs_queSomaDinNegativo.getDouble("VALOR"), 2));

					} else {
						dobCOFINS2.setValue(BigDecimalUtil
								.getRoundedDouble(this.rs_queSomaDinNegativo.getDouble("VALOR"), 2));
					}
				}
			} finally {
				JdbcUtils.closeResultSet(this.rs_queSomaDinNegativo);
			}
		}
	}

	// Entry transfers take PIS/COFINS from the negative-values query
	private String getPositivo(String Tipmov, String EntSai) {
		String result;
		// Tipmov and EntSai must not be null, since equals is called on them.
		if ((Tipmov.equals("T")) && (EntSai.equals("E"))) {
			result = "N";
		} else {
			result = "S";
		}
		return result;
	}

	private void gravaRegistroC500(LivUEFDBean parametro, ResultSetDecorator rs_queRegC500) throws Exception {
		this.queMRegC500.clear();
		this.queMRegC510.clear();
		this.queMRegC590.clear();
		this.queMAuxC600.clear();
		this.queMAuxC610.clear();

		// TPLIGACAO and CODGRUPOTENSAO are visible only from file version 2.
		Boolean fieldsVisible = parametro.getVersaoArquivo() >= 2;

		// Rewinds the result set, so it must be scrollable and may already have been read.
		rs_queRegC500.beforeFirst();

		while (rs_queRegC500.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// The numbering check only runs when the store uses the large-cargo discount.
			this.fbooConfirmouDescontoGrandeCarga = (this.estbib.getFUsaDescGrdCar())
					&& (this.dmNumeracao.confirmouDescontoGrandeCarga(rs_queRegC500.getInt("NUNOTA")));

			QueMRegC500Bean c500 = new QueMRegC500Bean();
			c500.setTPLIGACAOVisible(fieldsVisible);
			c500.setCODGRUPOTENSAOVisible(fieldsVisible);

			c500.setReg("C500");
			c500.setIndOper(this.dmTsi.getIndOper(rs_queRegC500.getString("ENTSAI")));
			c500.setIndEmit(this.dmTsi.getIndEmit(rs_queRegC500.getString("ENTSAI"),
					rs_queRegC500.getString("BASENUMERACAO"), rs_queRegC500.getString("TIPMOV"),
					rs_queRegC500.getString("ATUALLIVFIS"), "T".equals(rs_queRegC500.getString("NFE"))));
			c500.setCodPart(this.dmTsi.getCodPart(rs_queRegC500.getString("ORIGEM"), rs_queRegC500.getString("EMPPARC"),
					c500.getIndOper(), c500.getCodMod(), rs_queRegC500.getBigDecimal("CODPARC")));
			c500.setCodMod(this.dmTsi.getCodModDocGov(rs_queRegC500.getBigDecimal("CODMODDOC")));
			c500.setCodSit(this.dmTsi.getCodSit(c500.getCodMod(), rs_queRegC500.getString("SERIENOTA"),
					rs_queRegC500.getString("ORIGEM"), rs_queRegC500.getString("STATUSNFE"),
					rs_queRegC500.getString("COMPLEMENTO"), rs_queRegC500.getBigDecimal("CODCFO"),
					StringUtils.getEmptyAsNull(rs_queRegC500.getString("DTENTSAIINFO")) != null, false));
			c500.setSer(rs_queRegC500.getString("SERIENOTA").trim());
			c500.setSub("");
			c500.setCodCons("");
			// NUMNOTA is zero-padded to 9 digits, so 1234 becomes "000001234".
			c500.setNumDoc(StringUtils.stringZero(Long.valueOf(rs_queRegC500.getLong("NUMNOTA")), 9));
			c500.setDtDoc(StringUtils.formatTimestamp(rs_queRegC500.getTimestamp("DTDOC"), "ddMMyyyy"));
			c500.setDataDoc(rs_queRegC500.getDate("DTDOC"));
			c500.setDtES(StringUtils.formatTimestamp(rs_queRegC500.getTimestamp("DHMOV"), "ddMMyyyy"));
			// For ORIGEM F, document and supply values come from VLRCTB and taxes are zero. No
			// PIS/COFINS query is run.
			if ("F".equals(rs_queRegC500.getString("ORIGEM"))) {
				c500.setVlDoc(rs_queRegC500.getBigDecimal("VLRCTB"));
				c500.setVlDesc(BigDecimal.ZERO);
				c500.setVlForn(rs_queRegC500.getBigDecimal("VLRCTB"));

				c500.setVlDa(BigDecimal.ZERO);
				c500.setVlPis(BigDecimal.ZERO);
				c500.setVlCofins(BigDecimal.ZERO);

				c500.setTpLigacao("");
				c500.setCodGrupoTensao("");
			} else {
				String strClassificacaoConsumo;

				c500.setVlDoc(rs_queRegC500.getBigDecimal("VLRNOTA"));

				// A negative item discount total is left out. VLRDESCTOT 10 with VLRDESCTOTITEM
				// 2.5 gives 12.5, but with -1 it gives 10.
				if (rs_queRegC500.getFloat("VLRDESCTOTITEM") < 0.0F) {
					c500.setVlDesc(rs_queRegC500.getBigDecimal("VLRDESCTOT"));
				} else {
					c500.setVlDesc(rs_queRegC500.getBigDecimal("VLRDESCTOT")
							.add(rs_queRegC500.getBigDecimal("VLRDESCTOTITEM")));
				}

				c500.setVlForn(rs_queRegC500.getBigDecimal("VLRNOTA"));
				c500.setVlDa(rs_queRegC500.getBigDecimal("VLRDESPESAS"));

				getPisCofins(rs_queRegC500.getBigDecimal("NUNOTA"),
						getPositivo(rs_queRegC500.getString("TIPMOV"), rs_queRegC500.getString("ENTSAI")), this.dobPIS,
						this.dobCOFINS);
				// BigDecimal.valueOf uses the double's shortest decimal form, so 1.1 stays 1.1.
				c500.setVlPis(BigDecimal.valueOf(this.dobPIS.doubleValue()));
				c500.setVlCofins(BigDecimal.valueOf(this.dobCOFINS.doubleValue()));
				// Only models 28 and 29 blank the connection type and tension group. CLASCONS is
				// read on every path and must not be null before the trim.
				if (Arrays.asList(new Integer[] { 6, 28, 29 }).contains(rs_queRegC500.getInt("CODMODDOC"))) {
					if (rs_queRegC500.getInt("CODMODDOC") == 6) {
						c500.setTpLigacao(rs_queRegC500.getString("TPLIGACAO"));
						c500.setCodGrupoTensao(rs_queRegC500.getString("CODGRUPOTENSAO"));

						strClassificacaoConsumo = rs_queRegC500.getString("CLASCONS");
					} else {
						c500.setTpLigacao("");
						c500.setCodGrupoTensao("");

						strClassificacaoConsumo = rs_queRegC500.getString("CLASCONS");
					}
				} else {
					c500.setTpLigacao(rs_queRegC500.getString("TPLIGACAO"));
					c500.setCodGrupoTensao(rs_queRegC500.getString("CODGRUPOTENSAO"));

					strClassificacaoConsumo = rs_queRegC500.getString("CLASCONS");
				}
				strClassificacaoConsumo = strClassificacaoConsumo.trim();
				if (StringUtils.isEmpty(strClassificacaoConsumo)) {
					c500.setCodCons("");
				} else {
					// The consumption class is left-padded to 2 digits, so "3" becomes "03".
					c500.setCodCons(StringUtils.padl(strClassificacaoConsumo, 2, '0'));
				}
			}
			c500.setVlServNt(BigDecimal.ZERO);
			c500.setVlTerc(BigDecimal.ZERO);
			c500.setVlBcIcms(rs_queRegC500.getBigDecimal("BASEICMS"));
			c500.setVlIcms(rs_queRegC500.getBigDecimal("VLRICMS"));
			c500.setVlBcIcmsSt(rs_queRegC500.getBigDecimal("BASESUBSTIT"));
			c500.setVlIcmsSt(rs_queRegC500.getBigDecimal("VLRSUBST"));

			DynamicVO queDadosObs = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO(
					"ObservacaoNotasFiscais", rs_queRegC500.getBigDecimal("CODOBSPADRAO"));

			c500.setCodInf("");
			// The short-circuit keeps queDadosObs from being read when CODOBSPADRAO is 0.
			if ((rs_queRegC500.getInt("CODOBSPADRAO") != 0) && ("I".equals(queDadosObs.asString("GERAREFD")))) {
				c500.setCodInf(rs_queRegC500.getString("CODOBSPADRAO"));
				guardarInf0450(rs_queRegC500.getLong("CODOBSPADRAO"));
			}
			if (registroMarcado("C600", rs_queRegC500.getString("ENTSAI"))) {
				gravaRegistroC600_Aux();
			}
			// When C500 is not marked for this direction, the note goes to C510 and no C500 is
			// buffered.
			if (!registroMarcado("C500", rs_queRegC500.getString("ENTSAI"))) {
				gravaRegistroC510();
			} else {
				// A non-empty participant code must parse as an integer.
				if (!"".equals(c500.getCodPart())) {
					guardarParceiro(new BigDecimal(Integer.parseInt(c500.getCodPart())), "C500");
				}
				this.queMRegC500.add(c500);
				// Every branch makes the same call, so C590 rows are gathered for each marked C500
				// whatever ORIGEM or the C510 mark.
				if ("F".equals(rs_queRegC500.getString("ORIGEM"))) {
					gravarC590(rs_queRegC500.getString("ORIGEM"), rs_queRegC500.getInt("NUNOTA"), rs_queRegC500);
				} else if (registroMarcado("C510", rs_queRegC500.getString("ENTSAI"))) {
					gravarC590(rs_queRegC500.getString("ORIGEM"), rs_queRegC500.getInt("NUNOTA"), rs_queRegC500);
				} else {
					gravarC590(rs_queRegC500.getString("ORIGEM"), rs_queRegC500.getInt("NUNOTA"), rs_queRegC500);
				}
				this.qtdRegC500 += geraRegistroC500(parametro);
			}
			// Buffers are cleared per note, so each C500 is written only with its own C510/C590
			// children.
			this.queMRegC500.clear();
			this.queMRegC510.clear();
			this.queMRegC590.clear();
		}
	}

	private void gravarC590(String Origem, int NUNota, ResultSetDecorator rs_queRegC500) throws Exception {
		this.queReg590.setNamedParameter("ORIGEM", Origem);
		this.queReg590.setNamedParameter("NUNOTA", NUNota);
		this.rs_queReg590 = new ResultSetDecorator(queReg590.executeQuery(), "queReg590");
		try {
			while (this.rs_queReg590.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				// CODTRIB is trimmed and padded to 3 digits, so "60" becomes "060". ST values and
				// base reduction are passed as zero.
				gravaRegistroC590(StringUtils.padl(StringUtils.trim(this.rs_queReg590.getString("CODTRIB")), 3, '0'),
						this.rs_queReg590.getLong("CODCFO"), this.rs_queReg590.getBigDecimal("ALIQICMS"),
						this.rs_queReg590.getBigDecimal("VLRCTB"), this.rs_queReg590.getBigDecimal("BASEICMS"),
						this.rs_queReg590.getBigDecimal("VLRICMS"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						rs_queRegC500);
			}
		} finally {
			JdbcUtils.closeResultSet(this.rs_queReg590);
		}
	}

	private void gravaRegistroC590(String CST, long CFOP, BigDecimal AliqICMS, BigDecimal VlrItem, BigDecimal BaseICMS,
			BigDecimal VlrICMS, BigDecimal BaseICMSST, BigDecimal VlrICMSST, BigDecimal VlrRedBase,
			ResultSetDecorator rs_queRegC500) throws Exception {
		// When C590 is not marked, nothing is grouped and no ICMS ST is stored.
		if (!registroMarcado("C590", rs_queRegC500.getString("ENTSAI"))) {
			return;
		}

		// C590 totals are grouped by CST, CFOP and ICMS rate
		String key = CST + CFOP + AliqICMS;

		if (this.queMRegC590.containsKey(key)) {
			QueMRegC590Bean c590 = this.queMRegC590.get(key);

			c590.setVlOpr(c590.getVlOpr().add(VlrItem));
			c590.setVlBcIcms(c590.getVlBcIcms().add(BaseICMS));
			c590.setVlIcms(c590.getVlIcms().add(VlrICMS));
			c590.setVlBcIcmsSt(c590.getVlBcIcmsSt().add(BaseICMSST));
			c590.setVlIcmsSt(c590.getVlIcmsSt().add(VlrICMSST));
			c590.setVlRedBc(c590.getVlRedBc().add(VlrRedBase));
			c590.setCfop("0000");
		} else {
			QueMRegC590Bean c590 = new QueMRegC590Bean();
			c590.setReg("C590");

			c590.setCstIcms(CST);

			c590.setCfop(StringUtils.stringZero(String.valueOf(CFOP), 4));
			c590.setAliqIcms(AliqICMS);
			c590.setVlOpr(VlrItem);
			c590.setVlBcIcms(BaseICMS);
			c590.setVlIcms(VlrICMS);
			c590.setVlBcIcmsSt(BaseICMSST);
			c590.setVlIcmsSt(VlrICMSST);
			c590.setVlRedBc(VlrRedBase);
			c590.setCodObs("");

			this.queMRegC590.put(key, c590);
		}
		String strUF;
		// Entries use the origin UF and all other notes use the destination UF. ST is stored for
		// every line, including lines that were merged into a group.
		if ("E".equals(rs_queRegC500.getString("ENTSAI"))) {
			strUF = rs_queRegC500.getString("UFORIGEM");
		} else {
			strUF = rs_queRegC500.getString("UFDESTINO");
		}
		guardarICMSST(strUF, rs_queRegC500.getTimestamp("DHMOV"), CFOP, VlrICMSST);
	}

	private void gravaRegistroC600_Aux() {
	}

	private void gravaRegistroC510() {
	}

	/**
	 * Writes each buffered C500 followed by its C510 and C590 children. Only C500 lines are
	 * counted in the result, and child counts go to their own fields.
	 */
	private int geraRegistroC500(LivUEFDBean parametro) throws Exception {
		int result = 0;

		for (QueMRegC500Bean c500 : this.queMRegC500) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTXT(parametro, c500, c500.getReg());

			result++;

			this.qtdRegC510 += geraRegistroComum(parametro, "C510", this.queMRegC510);

			this.qtdRegC590 += geraRegistroComum(parametro, "C590", this.queMRegC590);
		}
		return result;
	}

	private void gravaRegistroC600() {
	}
}
