package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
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

public class LivUEFDService	{

	/**
	 * These are shared fields that are overwritten for each item. Their values are only meaningful
	 * right after prepararVariaveis.
	 */
	private MutableDouble BaseICMS = new MutableDouble();
	private MutableDouble AliqICMS = new MutableDouble();
	
	NativeSql queTGFNCE;
	NativeSql queDadosParceiro;
	
	NativeSql queRegD110;

	private List<QueMRegD110Bean> queMRegD110 = new ArrayList<QueMRegD110Bean>();
	private List<QueMRegD120Bean> queMRegD120 = new ArrayList<QueMRegD120Bean>();
	private List<QueMRegD130Bean> queMRegD130 = new ArrayList<QueMRegD130Bean>();
	private List<QueMRegD160Bean> queMRegD160 = new ArrayList<QueMRegD160Bean>();
	private List<QueMRegD161Bean> queMRegD161 = new ArrayList<QueMRegD161Bean>();
	
	/**
	 * One entry per CST+CFOP+aliquot key. It and the lists above keep growing across calls on this
	 * instance.
	 */
	private Map<String, QueMRegD190Bean> queMRegD190 = new HashMap<>();
	
	/**
	 * Builds one D110 per item of the D100 note and feeds each item into D190 and 1400. The D190
	 * and 1400 calls run for every item, even when the D110 itself is not kept.
	 */
	private void gravaRegistroD110(LivUEFDBean parametro, ResultSetDecorator rs_queRegD100, QueMRegD100Bean d100, boolean isGravarD110) throws Exception {
		
		MutableDouble curVlrDesc = new MutableDouble();
		curVlrDesc.setValue(0d);
		
		MutableDouble vlrDescTot = new MutableDouble();
		vlrDescTot.setValue(0d);
		
		MutableDouble vlrResiduoDesc = new MutableDouble();
		vlrResiduoDesc.setValue(0d);
		
		MutableDouble vlrRepRed = new MutableDouble();
		vlrRepRed.setValue(0d);
		
		MutableDouble curVlrTot = new MutableDouble();
		curVlrTot.setValue(0d);

		int intNunota = rs_queRegD100.getInt("NUNOTA");
		int contItem = 0;
		
		ResultSetDecorator rsQueTotItens = null;
		
		try {
			rsQueTotItens = abrirQueTotItens(parametro, new BigDecimal(intNunota), d100.getCodMod(), rs_queRegD100.getString("SERIENOTA"), rs_queRegD100.getString("TIPOIMPKIT"));
		} finally {
			JdbcUtils.closeResultSet(rsQueTotItens);
		}
		
		queRegD110.setNamedParameter("NUNOTA", intNunota);
		queRegD110.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegD110.setNamedParameter("ENTSAI", rs_queRegD100.getString("ENTSAI"));
		
		ResultSetDecorator rs_queRegD110 = new ResultSetDecorator(queRegD110.executeQuery(), "queRegD110");
		
		try {
			// The residue is worked out once from the note's total discount, before the item loop,
			// and then carried through every item.
			calcularResiduoDesconto(rs_queRegD110, rs_queRegD100.getBigDecimal("VLRDESCTOT"), vlrResiduoDesc);
			
			while (rs_queRegD110.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				
				int codCFO = getCodCFO(rs_queRegD110, rs_queRegD100.getBigDecimal("NUNOTA"), rs_queRegD100.getString("ENTSAI"), rs_queRegD100.getString("TIPMOV"));
				
				// This fills curVlrTot, BaseICMS and AliqICMS for the current item, so it must run
				// before the D110 values below are read.
				prepararVariaveis(rs_queRegD100, rs_queRegD110, curVlrTot, curVlrDesc, vlrDescTot, vlrResiduoDesc, BaseICMS, AliqICMS, vlrRepRed);
				
				QueMRegD110Bean d110 = new QueMRegD110Bean();

				d110.setReg("D110");
				contItem++;
				d110.setNumItem(contItem);
				d110.setCodItem(getCodigoProduto(rs_queRegD110.getString("PRODUTONFE"), rs_queRegD110.getLong("CODPROD")));
				
				d110.setVlServ(BigDecimal.valueOf(curVlrTot.doubleValue()));
				
				d110.setVlOut(BigDecimal.ZERO);
				// CST is the 1-digit origin followed by the 2-digit tax code, e.g. origin "0" and
				// CODTRIB "40" give "040".
				d110.setCstIcms(StringUtils.padl(StringUtils.trim(rs_queRegD110.getString("ORIGPROD")), 1, '0') + StringUtils.padl(StringUtils.trim(rs_queRegD110.getString("CODTRIB")), 2, '0'));
				d110.setCfop(codCFO);
				
				if (parametro.isUseJBSoft()) {
					// Moves the CFOP up two decimal places and appends the JBSoft code, e.g. 5353
					// with code 7 gives 535307. The D190 key and 1400 use this combined value.
					d110.setCfop(d110.getCfop() * 100 + rs_queRegD110.getLong("AD_CODJBSOFT"));
				}
				
				d110.setVlBcIcms(BigDecimal.valueOf(BaseICMS.doubleValue()));
				d110.setAliqIcms(BigDecimal.valueOf(AliqICMS.doubleValue()));
				d110.setVlIcms(rs_queRegD110.getBigDecimal("VLRICMS_LIV"));

		
				// Gerar Registro D190
				gravaRegistroD190(rs_queRegD100, d110.getCstIcms(), d110.getCfop(), d110.getAliqIcms(), 
						d110.getVlServ(), d110.getVlBcIcms(), d110.getVlIcms(), getReducaoBase(new BigDecimal(intNunota),
								rs_queRegD110.getBigDecimal("SEQUENCIA"), 1, rs_queRegD110.getBigDecimal("CODTRIB"),
								d110.getVlServ().compareTo(d110.getVlBcIcms()) != 0));


				gravaRegistro1400(parametro, rs_queRegD100.getString("GERAR1400SPED"), d100.getIndOper(),
						d100.getIndEmit(), d100.getCodMod(), d100.getCodPart(), d110.getCodItem(), rs_queRegD100.getString("ORIGEM"),
						"D110", rs_queRegD110.getBigDecimal("NUNOTA"), rs_queRegD110.getBigDecimal("SEQUENCIA"),
						rs_queRegD110.getLong("CODPROD"), d110.getCfop(), rs_queRegD100.getBigDecimal("CODMUNFIS"),
						rs_queRegD100.getBigDecimal("CODCIDEXECSERV"), rs_queRegD110.getBigDecimal("VLRCTB"),
						BigDecimal.ZERO, rs_queRegD110.getBigDecimal("CODGRUPOPROD"),
						rs_queRegD100.getBigDecimal("CODTIPOPER"));

				// D110 is kept only for non-entry notes with the register marked and isGravarD110
				// set. Otherwise the counter steps back, so kept items stay numbered 1, 2, 3 with
				// no gaps.
				if (isGravarD110 && !"E".equals(rs_queRegD100.getString("ENTSAI")) && registroMarcado("D110", rs_queRegD100.getString("ENTSAI"))) {
					
					queMRegD110.add(d110);
					guardarProduto(rs_queRegD110.getLong("CODPROD"), d110.getCodItem(), "", "", 0);
					guardarUnidade(rs_queRegD110.getString("CODVOLPRO"), "N");
				} else {
					contItem--;
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegD110);
		}

	}

	/**
	 * Adds one item's values into the matching D190 total. Nothing is stored when D190 is not
	 * marked for the note's direction.
	 */
	private void gravaRegistroD190(ResultSetDecorator rs_queRegD100, String CST, long CFOP, BigDecimal AliqICMS, BigDecimal VlrServ, BigDecimal BaseICMS, BigDecimal VlrICMS, BigDecimal VlrRedBase) throws Exception{

		if (!registroMarcado("D190", rs_queRegD100.getString("ENTSAI"))) {
			return;
		}

		// Pads the CST to 3 digits so that short and full codes produce the same key.
		CST = StringUtils.padl(StringUtils.trim(CST), 3, '0');
		// Items with the same CST, CFOP and aliquot add into one D190. BigDecimal text keeps its
		// scale, so CST "000", CFOP 5353 and aliquot 12.00 give key "000535312.00", and 12 and
		// 12.00 give different keys.
		String key = CST + CFOP + AliqICMS;

		// The first item with a key stores its values as they are, and later items add onto them.
		if (queMRegD190.containsKey(key)) {

			QueMRegD190Bean mRegD190 = queMRegD190.get(key);

			mRegD190.setVlOpr(mRegD190.getVlOpr().add(VlrServ));
			mRegD190.setVlBcIcms(mRegD190.getVlBcIcms().add(BaseICMS));
			mRegD190.setVlIcms(mRegD190.getVlIcms().add(VlrICMS));
			mRegD190.setVlRedBc(mRegD190.getVlRedBc().add(VlrRedBase));

		} else {

			QueMRegD190Bean d190 = new QueMRegD190Bean();

			d190.setReg("D190");
			d190.setCstIcms(CST);
			d190.setCfop(CFOP);
			d190.setAliqIcms(AliqICMS);
			d190.setVlOpr(VlrServ);
			d190.setVlBcIcms(BaseICMS);
			d190.setVlIcms(VlrICMS);
			d190.setVlRedBc(VlrRedBase);
			d190.setCodObs("");

			queMRegD190.put(key, d190);

		}
	}

	/**
	 * D120 applies only to document model 7.
	 */
	private void gravaRegistroD120(ResultSetDecorator rs_queRegD100) throws Exception {
		
		if (rs_queRegD100.getInt("CODMODDOC") != 7 || !registroMarcado("D120", rs_queRegD100.getString("ENTSAI"))) {
			return;
		}
		
		QueMRegD120Bean d120 = new QueMRegD120Bean();
		
		d120.setReg("D120");
		
		final ResultSet rs_queDadosParceiro = getCod_Mun(rs_queRegD100.getInt("CODPARCREMETENTE"), rs_queRegD100.getInt("CODPARCEMP"));
		
		try {
			if ((rs_queDadosParceiro != null) && rs_queDadosParceiro.next()) {
				// Municipality codes are zero-padded to 7 digits.
				d120.setCodMunOrig(StringUtils.stringZero(rs_queDadosParceiro.getLong("CODMUNFIS"), 7));
			} else {
				d120.setCodMunOrig(StringUtils.stringZero(0l, 7));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queDadosParceiro);
		}

		
		final ResultSet rs_queDadosParceiro2 = getCod_Mun(rs_queRegD100.getInt("CODPARCDEST"), rs_queRegD100.getInt("CODPARC"));
		
		try {
			if ((rs_queDadosParceiro2 != null) && rs_queDadosParceiro2.next()) {
				d120.setCodMunDest(StringUtils.stringZero(rs_queDadosParceiro2.getLong("CODMUNFIS"), 7));
			} else {
				d120.setCodMunDest(StringUtils.stringZero(0l, 7));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queDadosParceiro2);
		}

		// Hyphens are removed from the plate, e.g. "ABC-1234" becomes "ABC1234".
		String strPlaca = StringUtils.replaceString(rs_queRegD100.getString("PLACA"), "-", "");
		String strANTT = rs_queRegD100.getString("ANTT");
		String strUF = "";
		
		veiculoTransportador(rs_queRegD100.getBigDecimal("CODEMP"), rs_queRegD100.getBigDecimal("CODVEICULO"), rs_queRegD100.getBigDecimal("ORDEMCARGA"), rs_queRegD100.getBigDecimal("UFVEICULO"), strUF, strPlaca, strANTT);

		d120.setVeicId(strPlaca);
		d120.setUfId(strUF);
		
		queMRegD120.add(d120) ;
	}

	/**
	 * The first partner code wins when it is non-zero, otherwise the second is used. When both are
	 * zero no query runs and null comes back, which callers read as municipality 0000000. All
	 * calls share queDadosParceiro, so each result is closed before the next lookup.
	 */
	private ResultSet getCod_Mun(int CodParcPri, int CodParcSeg) throws Exception {
		
		ResultSet rs_queDadosParceiro = null;

		int intCodParc;
		if (CodParcPri != 0) {
			intCodParc = CodParcPri;
		} else if (CodParcSeg != 0) {
			intCodParc = CodParcSeg;
		} else {
			intCodParc = 0;
		}

		if (intCodParc != 0) {
			queDadosParceiro.setNamedParameter("CODPARC", intCodParc);
			rs_queDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
		}

		return rs_queDadosParceiro;

	}

	/**
	 * D130 applies only to document model 8.
	 */
	private void gravaRegistroD130(ResultSetDecorator rs_queRegD100) throws Exception {

		if (rs_queRegD100.getInt("CODMODDOC") != 8 || !registroMarcado("D130", rs_queRegD100.getString("ENTSAI"))) {
			return;
		}
		
		QueMRegD130Bean d130 = new QueMRegD130Bean();
		
		d130.setReg("D130");
		
		// A zero consignee leaves the field empty. Otherwise the code is padded to 9 digits, e.g.
		// 123 gives "000000123", and the partner is recorded for D130.
		if (rs_queRegD100.getInt("CODPARCCONSIGNATARIO") == 0) {
			d130.setCodPartConsg("");
		} else {
			d130.setCodPartConsg(StringUtils.stringZero(rs_queRegD100.getInt("CODPARCCONSIGNATARIO"), 9));
			guardarParceiro(rs_queRegD100.getBigDecimal("CODPARCCONSIGNATARIO"), "D130");
		}
		
		if (rs_queRegD100.getInt("CODPARCREDESPACHO") == 0) {
			d130.setCodPartRed("");
		} else {
			d130.setCodPartRed(StringUtils.stringZero(rs_queRegD100.getInt("CODPARCREDESPACHO"), 9));
			guardarParceiro(rs_queRegD100.getBigDecimal("CODPARCREDESPACHO"), "D130");
		}
		
		d130.setIndFrtRed("0");
		
		final ResultSet rs_queDadosParceiro = getCod_Mun(rs_queRegD100.getInt("CODPARCREMETENTE"), rs_queRegD100.getInt("CODPARCEMP"));
		
		try {
			if ((rs_queDadosParceiro != null) && rs_queDadosParceiro.next()) {
				d130.setCodMunOrig(StringUtils.stringZero(rs_queDadosParceiro.getLong("CODMUNFIS"), 7));
			} else {
				d130.setCodMunOrig(StringUtils.stringZero(0, 7));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queDadosParceiro);
		}

		
		final ResultSet rs_queDadosParceiro2 = getCod_Mun(rs_queRegD100.getInt("CODPARCDEST"), rs_queRegD100.getInt("CODPARC"));
		
		try {
			if ((rs_queDadosParceiro2 != null) && rs_queDadosParceiro2.next()) {
				d130.setCodMunDest(StringUtils.stringZero(rs_queDadosParceiro2.getLong("CODMUNFIS"), 7));
			} else {
				d130.setCodMunDest(StringUtils.stringZero(0, 7));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queDadosParceiro2);
		}

		// VLRNOTA is used as both the net freight and the total freight, with every other
		// component at zero.
		d130.setVlLiqFrt(rs_queRegD100.getBigDecimal("VLRNOTA"));
		d130.setVlSecCat(BigDecimal.ZERO);
		d130.setVlDesp(BigDecimal.ZERO);
		d130.setVlPedg(BigDecimal.ZERO);
		d130.setVlOut(BigDecimal.ZERO);
		d130.setVlFrt(rs_queRegD100.getBigDecimal("VLRNOTA"));
		
		String strPlaca = StringUtils.replaceString(rs_queRegD100.getString("PLACA"), "-", "");
		String strANTT = rs_queRegD100.getString("ANTT");
		String strUF = "";
		
		veiculoTransportador(rs_queRegD100.getBigDecimal("CODEMP"), rs_queRegD100.getBigDecimal("CODVEICULO"), rs_queRegD100.getBigDecimal("ORDEMCARGA"), rs_queRegD100.getBigDecimal("UFVEICULO"), strUF, strPlaca, strANTT);

		d130.setVeicId(strPlaca);
		d130.setUfId(strUF);
		
		queMRegD130.add(d130) ;
	}

	private void gravaRegistroD140() {

	}

	private void gravaRegistroD150() {

	}

	private void gravaRegistroD160(ResultSetDecorator rs_queRegD100) throws Exception {

		// D160 is written only for the listed document models, and D161 is written only after a
		// D160.
		if ((Arrays.asList(new Integer[] { 8, 902, 9, 10, 11, 26, 27 }).contains(rs_queRegD100.getInt("CODMODDOC"))) && registroMarcado("D160", rs_queRegD100.getString("ENTSAI"))) {
			QueMRegD160Bean d160 = new QueMRegD160Bean();
			
			d160.setReg("D160");
			d160.setDespacho("");
			d160.setIeRem("");
			d160.setIeDest("");
			
			final ResultSet rs_queDadosParceiro = getCod_Mun(rs_queRegD100.getInt("CODPARCREMETENTE"), rs_queRegD100.getInt("CODPARCEMP"));

			try {
				if ((rs_queDadosParceiro == null)) {
					d160.setCodMunOri(StringUtils.stringZero(0, 7));
				} else {
					rs_queDadosParceiro.next();
					d160.setCodMunOri(StringUtils.stringZero(rs_queDadosParceiro.getLong("CODMUNFIS"), 7));
				}
				
				// Municipality 0 means no partner was found, so the document number is filled with
				// 14 zeros.
				if (Integer.valueOf(d160.getCodMunOri()) == 0) {
					d160.setCnpjCpfRem(StringUtils.padl("", 14, '0'));
				} else {
					
					// Partners of type "F" get an 11-digit number. All others get a 14-digit
					// number.
					if ("F".equals(rs_queDadosParceiro.getString("TIPPESSOA"))) {
						d160.setCnpjCpfRem(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF")), 11, '0'));
					} else {
						d160.setCnpjCpfRem(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF")), 14, '0'));
					}
					
					// The state registration is copied only when its trimmed text starts with
					// "ISENTO", in any letter case. Otherwise it stays empty.
					if (StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD")).toUpperCase().indexOf("ISENTO") == 0) {
						d160.setIeRem(StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD")));
					}
					
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queDadosParceiro);;
			}

			
			final ResultSet rs_queDadosParceiro2 = getCod_Mun(rs_queRegD100.getInt("CODPARCDEST"), rs_queRegD100.getInt("CODPARC"));
			
			try {
				if ((rs_queDadosParceiro2 == null)) {
					d160.setCodMunDest(StringUtils.stringZero(0, 7));
				} else {
					rs_queDadosParceiro2.next();
					d160.setCodMunDest(StringUtils.stringZero(rs_queDadosParceiro2.getLong("CODMUNFIS"), 7));
				}
				
				if (Integer.valueOf(d160.getCodMunDest()) == 0) {
					d160.setCnpjCpfDest(StringUtils.padl("", 14, '0'));
				} else {
					
					if ("F".equals(rs_queDadosParceiro2.getString("TIPPESSOA"))) {
						d160.setCnpjCpfDest(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro2.getString("CGC_CPF")), 11, '0'));
					} else {
						d160.setCnpjCpfDest(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro2.getString("CGC_CPF")), 14, '0'));
					}
					
					if (StringUtils.trim(rs_queDadosParceiro2.getString("IDENTINSCESTAD")).toUpperCase().indexOf("ISENTO") == 0) {
						d160.setIeDest(StringUtils.trim(rs_queDadosParceiro2.getString("IDENTINSCESTAD")));
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queDadosParceiro2);
			}
			
			queMRegD160.add(d160) ;
			
			gravaRegistroD161(rs_queRegD100);
		}
	}

	/**
	 * Reads the collection and delivery rows of the note. Each row is either collection (TIPO "C")
	 * or delivery.
	 */
	private void gravaRegistroD161(ResultSetDecorator rs_queRegD100) throws Exception {
		
		ResultSetDecorator rs_queTGFNCE = null;
		
		if (!registroMarcado("D161", rs_queRegD100.getString("ENTSAI"))) {
			return;
		}

		try {
			queTGFNCE.setNamedParameter("NUNOTA", rs_queRegD100.getBigDecimal("NUNOTA"));
			rs_queTGFNCE = new ResultSetDecorator(queTGFNCE.executeQuery(), "queTGFNCE");
			
			while (rs_queTGFNCE.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				
				int intCODMUNFIS = 0;
				String strCGC = "";
				String strINSCESTAD = "";
				
				// A row with no partner uses its own columns. A row with a partner takes values
				// from the partner, and only partners not of type "F" supply them.
				if (rs_queTGFNCE.getInt("CODPARC") == 0) {
					strCGC = StringUtils.trim(rs_queTGFNCE.getString("CGC_CPF"));
					strINSCESTAD = rs_queTGFNCE.getString("INSCESTAD");
					intCODMUNFIS = rs_queTGFNCE.getInt("CODMUNFIS");
				} else {
					
					queDadosParceiro.setNamedParameter("CODPARC", rs_queTGFNCE.getBigDecimal("CODPARC"));
					
					ResultSetDecorator rs_queDadosParceiro = null;
					
					try {
						rs_queDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
						
						if (rs_queDadosParceiro.next() && !"F".equals(rs_queDadosParceiro.getString("TIPPESSOA"))) {
							strCGC = StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF"));
							strINSCESTAD = StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD"));
							intCODMUNFIS = rs_queDadosParceiro.getInt("CODMUNFIS");
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queDadosParceiro);
					}
					
				}
				
				if ("".equals(strCGC)) {
					
					QueMRegD161Bean d161 = new QueMRegD161Bean(); 
					
					d161.setReg("D161");
					
					d161.setIndCarga(getDeParaTipoTransp(rs_queTGFNCE.getInt("TIPOTRANSP")));
					
					if ("C".equals(rs_queTGFNCE.getString("TIPO"))) {
						
						// Coleta
						d161.setCnpjCol(StringUtils.padl(strCGC, 14, '0'));
						d161.setIeCol(strINSCESTAD);
						d161.setCodMunCol(StringUtils.stringZero(intCODMUNFIS, 7));
						
					} else {
						
						// Entrega
						d161.setCnpjEntg(strCGC);
						d161.setIeEntg(strINSCESTAD);
						d161.setCodMunEntg(StringUtils.stringZero(intCODMUNFIS, 7));
						
					}
					
					queMRegD161.add(d161); 
					
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queTGFNCE);
		}
	}

	private void gravaRegistroD170() {

	}

	private void gravaRegistroD180() {

	}

	
}
