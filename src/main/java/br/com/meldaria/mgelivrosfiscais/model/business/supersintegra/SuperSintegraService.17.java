package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.List;

/**
 * Builds the A300/A310/A360 records of the service documents. The queries are fields reused across
 * notes, so each method sets every named parameter again before executing.
 */
public class SuperSintegraService {
	
	private EntityFacade entityFacade;
	private EstBibService estBibService = null;
	private EstdNum dmNUmeracao = null;

	//AUXILIARES
	private NativeSql queRegA310;
	private NativeSql queRegA360;
	private NativeSql queTotItensServico;
	private NativeSql queTotDescItens;
	private NativeSql queTGFDIN;
	private NativeSql queValorMercadoria;
	private ResultSet rsReg0000;

	private int qtdRegA300;
	private int qtdRegA310;

	private boolean fbooConfirmouDescontoGrandeCarga;

	/**
	 * Builds one A360 per item that has a CFPS and appends it to queMRegA360. The returned bean
	 * carries the discount and surcharge of items without a CFPS, plus the highest CFPS found.
	 */
	private RegA360Bean gravaRegistroA360(List<QueMRegA360Bean> queMRegA360, ResultSet resultSetA350Nota) throws Exception{
		Long contItem = 0L;
		RegA360Bean result = new RegA360Bean();
		BigDecimal dobVlrAcresTabela;

		QueMRegA360Bean mRegA360;

		queTotItensServico.setNamedParameter("NUNOTA", resultSetA350Nota.getInt("NUNOTA"));
		queTotItensServico.setNamedParameter("FSTEMBUT", "N");
		queTotItensServico.setNamedParameter("TEMKIT", "N");
		ResultSet rsTotItensServico = new ResultSetDecorator(queTotItensServico.executeQuery());

		queRegA360.setNamedParameter("NUNOTA",resultSetA350Nota.getInt("NUNOTA"));
		ResultSet rsRegA360 = new ResultSetDecorator(queRegA360.executeQuery());
		try{

			// This field is overwritten for every note, so it only holds the flag of the note
			// currently being processed.
			fbooConfirmouDescontoGrandeCarga = estBibService.getFUsaDescGrdCar() && dmNUmeracao.confirmouDescontoGrandeCarga(resultSetA350Nota.getInt("NUNOTA"));

			BigDecimal curVlrTot, curVlrDesc, curVlrUnit;

			BigDecimal vlrDescTotAux = BigDecimal.ZERO;

			if (rsTotItensServico.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0){
				while (rsRegA360.next()){
					BackgroundProcess.getInstance().isCanceledProcess();

					vlrDescTotAux = vlrDescTotAux.add(resultSetA350Nota.getBigDecimal("VLRDESCSERV").multiply(rsRegA360.getBigDecimal("VLRTOT").divide(rsTotItensServico.getBigDecimal("VLRTOT"), MathContext.DECIMAL128)));
				}
			}

			// The residue is what rounding the summed shares to 2 places leaves over, so the item
			// discounts add back up to VLRDESCSERV.
			BigDecimal vlrResiduoDesc = resultSetA350Nota.getBigDecimal("VLRDESCSERV").subtract(BigDecimalUtil.getRounded(vlrDescTotAux, 2));

			// The first pass consumed the cursor to sum the shares, so it is rewound for the
			// second pass. The result set must be scrollable.
			rsRegA360.beforeFirst();	

			while (rsRegA360.next()){
				BackgroundProcess.getInstance().isCanceledProcess();

				if (fbooConfirmouDescontoGrandeCarga){//Desconto por grandes cargas confirmado

					// Interest is added to both the total and the discount, so the net value of
					// the item is unchanged. QTDNEG must be nonzero for the unit price division.
					curVlrTot = rsRegA360.getBigDecimal("VLRTOT").add(rsRegA360.getBigDecimal("VLRJUROS"));
					curVlrDesc = rsRegA360.getBigDecimal("VLRDESC").add(rsRegA360.getBigDecimal("VLRREPRED").add(rsRegA360.getBigDecimal("VLRJUROS")));
					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA360.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);

				}else if (ComercialUtils.temValorLiquidoItemNfe(resultSetA350Nota.getInt("CODMODDOC"), rsReg0000.getString("VLRLIQITEMNFE"), rsReg0000.getString("VLRLIQITEMNFCE"), resultSetA350Nota.getString("VLRLIQITEMNFE"))) {
					// The item value is taken net of the discount here. With a relief motive only
					// VLRDESC is subtracted, and VLRREPRED stays as the reported discount.
					if (rsRegA360.getInt("CODMOTDESONERAICMS") != 0) {
						//Item com motivo de desoneração: o desconto é abatido do total do item
						curVlrTot = rsRegA360.getBigDecimal("VLRTOT").subtract(rsRegA360.getBigDecimal("VLRDESC"));

						curVlrDesc = rsRegA360.getBigDecimal("VLRREPRED");
					}else {
						curVlrTot = rsRegA360.getBigDecimal("VLRTOT").subtract(rsRegA360.getBigDecimal("VLRDESC")).subtract(rsRegA360.getBigDecimal("VLRREPRED"));

						curVlrDesc = BigDecimal.ZERO;
					}

					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA360.getBigDecimal("QTDNEG"),MathContext.DECIMAL128), 3);

				}else {

					curVlrTot = rsRegA360.getBigDecimal("VLRTOT");
					curVlrDesc = rsRegA360.getBigDecimal("VLRDESC").add(rsRegA360.getBigDecimal("VLRREPRED"));
					curVlrUnit = BigDecimalUtil.getRounded(rsRegA360.getBigDecimal("VLRUNIT"), 3);
				}				

				//O desconto total é rateado proporcionalmente ao valor do item
				BigDecimal vlrDescTot;
				if (rsTotItensServico.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0){
					vlrDescTot = BigDecimal.ZERO;
				}else{
					// Example: VLRDESCSERV 10.00 and an item VLRTOT of 30 out of 120 gives a share
					// of 2.50.
					vlrDescTot = resultSetA350Nota.getBigDecimal("VLRDESCSERV").multiply(rsRegA360.getBigDecimal("VLRTOT").divide(rsTotItensServico.getBigDecimal("VLRTOT"), MathContext.DECIMAL128));
				}

				//Aplica o resíduo do arredondamento do desconto em um único item
				if ((vlrResiduoDesc.compareTo(BigDecimal.ZERO) != 0) && (vlrDescTot.add(vlrResiduoDesc).compareTo(BigDecimal.ZERO) > 0)){
					vlrDescTot = vlrDescTot.add(vlrResiduoDesc);
					vlrResiduoDesc = BigDecimal.ZERO;
				}

				//Acrescimo ao preco de tabela
				if((rsRegA360.getBigDecimal("VLRCUS").compareTo(BigDecimal.ZERO) != 0) && (curVlrUnit.compareTo(rsRegA360.getBigDecimal("VLRCUS")) > 0)){
					dobVlrAcresTabela = BigDecimalUtil.getRounded(curVlrUnit.subtract(rsRegA360.getBigDecimal("VLRCUS")).multiply(rsRegA360.getBigDecimal("QTDNEG")), 2);
				}else{
					dobVlrAcresTabela = BigDecimal.ZERO;
				}

				// Items with CODCFPS 0 produce no A360 line. Their discount and surcharge are
				// folded into the returned totals instead.
				if (rsRegA360.getInt("CODCFPS") == 0){

					result.setDobVlDesc(result.getDobVlDesc().add(curVlrDesc.add(vlrDescTot)));
					result.setDobVlCanc(result.getDobVlCanc());
					result.setDobVlAcmo(result.getDobVlAcmo().add(dobVlrAcresTabela));

				}else{
					// The result keeps the highest CFPS among the items.
					if ((result.getCodCfps().compareTo(BigDecimal.ZERO) == 0) || (rsRegA360.getBigDecimal("CODCFPS").compareTo(result.getCodCfps())) > 0){
						result.setCodCfps(rsRegA360.getBigDecimal("CODCFPS"));
					}

					mRegA360 = new QueMRegA360Bean();
					mRegA360.setReg("A360");
					contItem++;
					mRegA360.setNum_Item(contItem);
					mRegA360.setCod_Item(getCodigoProduto(rsRegA360.getString("PRODUTONFE"), rsRegA360.getLong("CODPROD")));

					//Guarda os produtos existentes na NF
					guardarProduto(rsRegA360.getLong("CODPROD"), rsRegA360.getString("COD_ITEM"));

					// Three decimals with the dot stripped, so 12.5 is written as 12500.
					mRegA360.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".", ""));
					mRegA360.setQtd(PersistenceHelper.formatBigDecimal(rsRegA360.getBigDecimal("QTDNEG"), 3).replace(".", ""));
					mRegA360.setQtd_Canc("0");
					mRegA360.setUnid(rsRegA360.getString("CODVOL"));
					mRegA360.setVl_Item(curVlrTot);
					mRegA360.setVl_Desc_I(curVlrDesc.add(vlrDescTot));
					mRegA360.setVl_Canc_I(BigDecimal.ZERO);
					mRegA360.setVl_Acmo_I(dobVlrAcresTabela);
					mRegA360.setCtIss(StringUtils.stringZero(rsRegA360.getInt("CODTRIBISS"), 2));
					mRegA360.setVl_Bc_Issqn_I(BigDecimal.ZERO);
					mRegA360.setAliq_Issqn(BigDecimal.ZERO);
					mRegA360.setVl_Issqn_I(BigDecimal.ZERO);
					mRegA360.setVl_Isen_Issqn_I(BigDecimal.ZERO);
					mRegA360.setVl_Nt_Issqn_I(BigDecimal.ZERO);
					mRegA360.setVl_Rt_Issqn_I(BigDecimal.ZERO);

					// CODTRIBISS 6 reports the whole item value as exempt and 7 as not taxed.
					// Otherwise ISS is looked up only when a rate is present.
					if (rsRegA360.getInt("CODTRIBISS") == 6){
						mRegA360.setVl_Isen_Issqn_I(curVlrTot);

					}else if (rsRegA360.getInt("CODTRIBISS") == 7){
						mRegA360.setVl_Nt_Issqn_I(curVlrTot);
					}else if (rsRegA360.getBigDecimal("ALIQISS").compareTo(BigDecimal.ZERO) > 0){

						queTGFDIN.setNamedParameter("NUNOTA", resultSetA350Nota.getInt("NUNOTA"));
						queTGFDIN.setNamedParameter("SEQUENCIA", rsRegA360.getInt("SEQUENCIA"));
						queTGFDIN.setNamedParameter("CODIMP", 4);

						ResultSet rsTgfDin = new ResultSetDecorator(queTGFDIN.executeQuery());
						mRegA360.setAliq_Issqn(rsRegA360.getBigDecimal("ALIQISS"));
						mRegA360.setVl_Issqn_I(rsTgfDin.getBigDecimal("VALOR"));
						mRegA360.setVl_Bc_Issqn_I(rsTgfDin.getBigDecimal("BASERED"));

						PersistenceHelper.closeResultSet(rsTgfDin);
					}

					queMRegA360.add(mRegA360);
				}
			}
			return result;
		}finally{
			PersistenceHelper.closeResultSet(rsTotItensServico);
			PersistenceHelper.closeResultSet(rsRegA360);
		}
	}

	/**
	 * The cursor must already be on the first row. do/while processes that row before advancing,
	 * and each A300 is followed by its A310 items.
	 */
	private void gravaRegistroA300(SuperSintegraBean params, ResultSet resultSetRegA300) throws Exception {
		do{
			BackgroundProcess.getInstance().isCanceledProcess();
			// A note counts as cancelled when ORIGEM is "C" or NUNOTA is negative. It is then
			// reported with situation "02".
			boolean isNotaCancelada = ("C".equals(resultSetRegA300.getString("ORIGEM")) || resultSetRegA300.getInt("NUNOTA") < 0);
			QueMRegA300Bean mRegA300 = new QueMRegA300Bean();
			mRegA300.setReg("A300");

			DynamicVO parcVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Parceiro", resultSetRegA300.getBigDecimal("CODPARC"));

			// Any TIPPESSOA other than "F" is written as a 14-digit CNPJ. Both are left-padded
			// with zeros.
			if ("F".equals(parcVO.asString("TIPPESSOA"))){
				mRegA300.setCpf(StringUtils.padl(parcVO.asString("CGC_CPF"), 11, '0'));
				mRegA300.setCnpj("");
			}else{
				mRegA300.setCpf("");
				mRegA300.setCnpj(StringUtils.padl(parcVO.asString("CGC_CPF"), 14, '0'));
			}

			mRegA300.setCod_Mod(StringUtils.padl(resultSetRegA300.getString("CODMODDOCISS"),2,'0'));
			if (isNotaCancelada) {
				mRegA300.setCod_Sit("02");
			} else {
				mRegA300.setCod_Sit("00");
			}
			mRegA300.setSer(resultSetRegA300.getString("SERIENOTA"));
			mRegA300.setSub("");
			mRegA300.setNum_Doc(resultSetRegA300.getLong("NUMNOTA"));
			mRegA300.setDt_Doc(StringUtils.formatTimestamp(resultSetRegA300.getTimestamp("DTDOC"), "ddMMyyyy"));

			int codCfps = 0;
			// With no CFPS on the row, it is taken from the TOP for cancelled or "E" notes and
			// from the financial data for "F". Any other origin stays 0, written as "0000".
			if (resultSetRegA300.getInt("CODCFPS") == 0) {
				if ((isNotaCancelada) || ("E".equals(resultSetRegA300.getString("ORIGEM")))) {
					codCfps = getCodCfpsCabTop(resultSetRegA300.getBigDecimal("NUNOTA"), isNotaCancelada);
				}else if ("F".equals(resultSetRegA300.getString("ORIGEM"))) {
					codCfps = getCodCfpsFinTop(resultSetRegA300.getBigDecimal("NUNOTA"));
				}
			}else{
				codCfps = resultSetRegA300.getInt("CODCFPS");
			}
			mRegA300.setCfps(StringUtils.stringZero(codCfps, 4, false));

			queValorMercadoria.setNamedParameter("NUNOTA", resultSetRegA300.getInt("NUNOTA"));
			ResultSet rsValorMercadoria = new ResultSetDecorator(queValorMercadoria.executeQuery());
			// The document value adds the merchandise VLRCTB of the same note, or zero when that
			// query returns no row or a null.
			mRegA300.setVl_Doc(resultSetRegA300.getBigDecimal("VLRCTB").add(rsValorMercadoria.next() ? BigDecimalUtil.getValueOrZero(rsValorMercadoria.getBigDecimal("VLRCTB")) : BigDecimal.ZERO));
			JdbcUtils.closeResultSet(rsValorMercadoria);

			queTotDescItens.setNamedParameter("NUNOTA", resultSetRegA300.getInt("NUNOTA"));
			ResultSet rsTotDescItens = new ResultSetDecorator(queTotDescItens.executeQuery());
			// Item discounts are added to the service discount. A missing row or null counts as
			// zero.
			if (rsTotDescItens.next()) {
				mRegA300.setVl_Desc(resultSetRegA300.getBigDecimal("VLRDESCSERV").add(BigDecimalUtil.getValueOrZero(rsTotDescItens.getBigDecimal("VLRDESC"))));
			} else {
				mRegA300.setVl_Desc(resultSetRegA300.getBigDecimal("VLRDESCSERV"));
			}
			PersistenceHelper.closeResultSet(rsTotDescItens);

			mRegA300.setVl_Serv(resultSetRegA300.getBigDecimal("VLRCTB"));
			mRegA300.setVl_Mat_Prop(resultSetRegA300.getBigDecimal("VLRMAT"));
			mRegA300.setVl_Da(BigDecimal.ZERO);
			mRegA300.setVl_Bc_Iss(resultSetRegA300.getBigDecimal("BASEISS"));
			mRegA300.setVl_Iss(resultSetRegA300.getBigDecimal("VLRISS"));
			mRegA300.setCod_Inf_Obs(getCodigoDaObservacao(resultSetRegA300.getBigDecimal("CODOBSPADRAO")));
			mRegA300.setChave(resultSetRegA300.getBigDecimal("NUNOTA"));

			insereLinhaTxt(mRegA300, mRegA300.getReg());
			qtdRegA300++;

			gravaRegistroA310(params, resultSetRegA300);
		}while (resultSetRegA300.next());
	}

	/**
	 * Writes the A310 items of the current A300 note, only when A310 is among the requested
	 * records. The cursor of resultSetRegA300 is left untouched.
	 */
	private void gravaRegistroA310(SuperSintegraBean params, ResultSet resultSetRegA300) throws Exception{
		if (!params.getListaRegistros().contains("A310"))
			return;

		Long contItem = 0L;
		ResultSet rsRegA310;

		BigDecimal curVlrTot, curVlrDesc, curVlrUnit;

		queTotItensServico.setNamedParameter("NUNOTA", resultSetRegA300.getInt("NUNOTA"));
		queTotItensServico.setNamedParameter("FSTEMBUT", "N");
		queTotItensServico.setNamedParameter("TEMKIT", "N");
		ResultSet rsTotItensServico = new ResultSetDecorator(queTotItensServico.executeQuery());
		// The total is read once into a local. No row or null gives zero, which disables the
		// discount proration.
		BigDecimal vlrTotItensServico = rsTotItensServico.next() ? BigDecimalUtil.getValueOrZero(rsTotItensServico.getBigDecimal("VLRTOT")) : BigDecimal.ZERO;
		PersistenceHelper.closeResultSet(rsTotItensServico);

		queRegA310.setNamedParameter("NUNOTA", resultSetRegA300.getInt("NUNOTA"));
		rsRegA310 = new ResultSetDecorator(queRegA310.executeQuery());

		try{
			fbooConfirmouDescontoGrandeCarga = estBibService.getFUsaDescGrdCar() && dmNUmeracao.confirmouDescontoGrandeCarga(resultSetRegA300.getInt("NUNOTA"));

			BigDecimal vlrDescTotAux = BigDecimal.ZERO;
			if (vlrTotItensServico.compareTo(BigDecimal.ZERO) != 0){
				while (rsRegA310.next()){
					BackgroundProcess.getInstance().isCanceledProcess();

					vlrDescTotAux = vlrDescTotAux.add(resultSetRegA300.getBigDecimal("VLRDESCSERV").multiply(rsRegA310.getBigDecimal("VLRTOT").divide(vlrTotItensServico, MathContext.DECIMAL128)));
				}
			}

			//Diferença entre o desconto total e a soma do rateio arredondado
			BigDecimal vlrResiduoDesc = resultSetRegA300.getBigDecimal("VLRDESCSERV").subtract(BigDecimalUtil.getRounded(vlrDescTotAux, 2));

			// The first pass consumed the cursor to sum the shares, so it is rewound for the
			// second pass. The result set must be scrollable.
			rsRegA310.beforeFirst();

			while (rsRegA310.next()){
				BackgroundProcess.getInstance().isCanceledProcess();

				if (fbooConfirmouDescontoGrandeCarga){//Desconto por grandes cargas confirmado
					curVlrTot = rsRegA310.getBigDecimal("VLRTOT").add(rsRegA310.getBigDecimal("VLRJUROS"));

					curVlrDesc = rsRegA310.getBigDecimal("VLRDESC").add(rsRegA310.getBigDecimal("VLRREPRED").add(rsRegA310.getBigDecimal("VLRJUROS")));

					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA310.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
				}else if (ComercialUtils.temValorLiquidoItemNfe(resultSetRegA300.getInt("CODMODDOC"), rsReg0000.getString("VLRLIQITEMNFE"), rsReg0000.getString("VLRLIQITEMNFCE"), resultSetRegA300.getString("VLRLIQITEMNFE"))) {
					if (rsRegA310.getInt("CODMOTDESONERAICMS") != 0) {
						//Item com motivo de desoneração: o desconto é abatido do total do item
						curVlrTot = rsRegA310.getBigDecimal("VLRTOT").subtract(rsRegA310.getBigDecimal("VLRDESC"));

						curVlrDesc = rsRegA310.getBigDecimal("VLRREPRED");
					} else {
						curVlrTot = rsRegA310.getBigDecimal("VLRTOT").subtract(rsRegA310.getBigDecimal("VLRDESC")).subtract(rsRegA310.getBigDecimal("VLRREPRED"));

						curVlrDesc = BigDecimal.ZERO;
					}

					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA310.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
				}else{
					curVlrTot = rsRegA310.getBigDecimal("VLRTOT");

					curVlrDesc = rsRegA310.getBigDecimal("VLRDESC").add(rsRegA310.getBigDecimal("VLRREPRED"));

					curVlrUnit = BigDecimalUtil.getRounded(rsRegA310.getBigDecimal("VLRUNIT"), 3);
				}

				//O desconto total é rateado proporcionalmente ao valor do item

				BigDecimal vlrDescTot;
				if (vlrTotItensServico.compareTo(BigDecimal.ZERO) == 0){
					vlrDescTot = BigDecimal.ZERO;
				}else{
					vlrDescTot = resultSetRegA300.getBigDecimal("VLRDESCSERV").multiply(rsRegA310.getBigDecimal("VLRTOT").divide(vlrTotItensServico, MathContext.DECIMAL128));
				}

				//Aplica o resíduo do arredondamento do desconto em um único item
				if ((vlrResiduoDesc.compareTo(BigDecimal.ZERO) != 0) && (vlrDescTot.add(vlrResiduoDesc).compareTo(BigDecimal.ZERO) > 0)){
					vlrDescTot = vlrDescTot.add(vlrResiduoDesc);
					vlrResiduoDesc = BigDecimal.ZERO;
				}

				// Unlike A360, every item row produces a line, whatever its CFPS.
				QueMRegA310Bean mRegA310 = new QueMRegA310Bean();
				mRegA310.setReg("A310");
				contItem++;
				mRegA310.setNum_Item(contItem);
				mRegA310.setCod_Item(getCodigoProduto(rsRegA310.getString("PRODUTONFE"), rsRegA310.getLong("CODPROD")));

				//Guarda os produtos existentes na NF
				guardarProduto(rsRegA310.getLong("CODPROD"), mRegA310.getCod_Item());

				mRegA310.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".", ""));
				mRegA310.setQtd(PersistenceHelper.formatBigDecimal(rsRegA310.getBigDecimal("QTDNEG"), 3).replace(".", ""));
				mRegA310.setUnid(rsRegA310.getString("CODVOL"));
				mRegA310.setVl_Item(curVlrTot);
				mRegA310.setVl_Desc_I(curVlrDesc.add(vlrDescTot));

				mRegA310.setCtIss(StringUtils.stringZero(rsRegA310.getInt("CODTRIBISS"), 2));
				// ISS values come straight from the item row, not from the tax detail query.
				mRegA310.setVl_Bc_Issqn_I(rsRegA310.getBigDecimal("BASEISS"));
				mRegA310.setAliq_Issqn(rsRegA310.getBigDecimal("ALIQISS"));
				mRegA310.setVl_Issqn_I(rsRegA310.getBigDecimal("VLRISS"));

				insereLinhaTxt(mRegA310, mRegA310.getReg());
				qtdRegA310++;
			}
		}finally{
			PersistenceHelper.closeResultSet(rsRegA310);
		}
	}
}
