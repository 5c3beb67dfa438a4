package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdtest.EstDTest;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LivUEFDService { 

	/**
	 * C173 records grouped by C170 item under the key "NUNOTA-NUMITEM". Being a TreeMap, keys sort
	 * as text, so "1234-10" comes before "1234-2".
	 */
	private Map<String,List<QueMRegC173Bean>> queMRegC173 = new TreeMap<String,List<QueMRegC173Bean>>();
	private int fintCODTABPMC;
	
	private BasDTSIService dmTsi = null;	
	
	private EstDTest dmEst;
	

	// Facade usado para executar as consultas
	EntityFacade entityFacade;

	// Consultas de lote, estoque e tabela de preço usadas no registro C173.
	NativeSql queTGFLOT;
	NativeSql queTGFEST;
	NativeSql queTGFTAB;
	
	
	
	/**
	 * Returns true only when a C173 was added to queMRegC173. It returns false when the note or
	 * product filters exclude the item. A missing date or price throws and stops generation.
	 */
	private boolean gravaRegistroC173(LivUEFDBean parametro, ResultSetDecorator rs_queRegC170, String Ind_Emit, ResultSet rs_queRegC100, QueMRegC170Bean c170 ) throws Exception {

		// These epoch defaults never reach the record: by the time C173 is filled, both dates were
		// read from the lot or the stock, or an exception was thrown.
		Timestamp datFab = new Timestamp(0);
		Timestamp datVal = new Timestamp(0);
		BigDecimal curPreco;
		boolean isTemDtFabTGFLOT = false;
		
		// Grava o registro C173 - medicamentos.
		// Somente para modelo 01, 55, 65 e com o registro C173 marcado.
		if (Arrays.asList(1,55,65).contains(rs_queRegC100.getInt("CODMODDOC")) 
				&& registroMarcado("C173",rs_queRegC100.getString("ENTSAI")) 
				// Não deve ser gerado para nota de emissão própria (modelos 55/65) a menos que o parâmetro seja TRUE.
				&& (! "0".equals(Ind_Emit) 
						|| !( Arrays.asList(55,65).contains(rs_queRegC100.getInt("CODMODDOC")))
						|| parametro.isGerarC170ParaNFEEmissaoPropria()
					)
				&& fintCODTABPMC!=0) {			
			
			DynamicVO queDadosProdVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Produto", rs_queRegC170.getBigDecimal("CODPROD"));
			if ((queDadosProdVO.asInt("CODGENERO") == 30) 
					&& (Arrays.asList("3002","3003","3004").contains(StringUtils.substr(queDadosProdVO.asString("NCM"),1,4)))
					&& ("300660".equals(StringUtils.substr(queDadosProdVO.asString("NCM"),1,6)))) {
				queTGFLOT.setNamedParameter("CODPROD", rs_queRegC170.getBigDecimal("CODPROD"));
				queTGFLOT.setNamedParameter("CODEMP", rs_queRegC170.getBigDecimal("CODEMP"));
				// The lot is looked up by the origin location only when there is beneficiamento;
				// otherwise with location 0. The stock query always uses CODLOCALORIG.
				if (dmTsi.temBeneficiamento) {
					queTGFLOT.setNamedParameter("CODLOCAL", rs_queRegC170.getBigDecimal("CODLOCALORIG"));
				}
				else {
					queTGFLOT.setNamedParameter("CODLOCAL",0);
				}
				queTGFLOT.setNamedParameter("CONTROLE", rs_queRegC170.getString("CONTROLE"));		
				ResultSetDecorator rs_queTGFLOT = new ResultSetDecorator(queTGFLOT.executeQuery(), "queTGFLOT");
				try {
					// Only the first lot row is read; a row with a null DATA falls back to the
					// stock's DTFABRICACAO.
					if (rs_queTGFLOT.next() && rs_queTGFLOT.getTimestamp("DATA") != null) {
						isTemDtFabTGFLOT = true;
						datFab = rs_queTGFLOT.getTimestamp("DATA");
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queTGFLOT);
				}
								
				queTGFEST.setNamedParameter("CODEMP", rs_queRegC170.getInt("CODEMP"));
				queTGFEST.setNamedParameter("CODPROD", rs_queRegC170.getInt("CODPROD"));
				// The same CODLOCALORIG/CONTROLE that fill the record, so the dates belong to the
				// lot being written.
				queTGFEST.setNamedParameter("CODLOCAL", rs_queRegC170.getInt("CODLOCALORIG"));
				queTGFEST.setNamedParameter("CONTROLE", rs_queRegC170.getString("CONTROLE"));
				
				ResultSetDecorator rs_queTGFEST = new ResultSetDecorator(queTGFEST.executeQuery(), "queTGFEST");
				
				// A validade vem sempre do estoque; a fabricação só quando não veio do lote.
				try {
					if (rs_queTGFEST.next() && rs_queTGFEST.getTimestamp("DTVAL") != null) {
						datVal = rs_queTGFEST.getTimestamp("DTVAL");
						if (! isTemDtFabTGFLOT) {
							if (rs_queTGFEST.getTimestamp("DTFABRICACAO") != null) {
								datFab = rs_queTGFEST.getTimestamp("DTFABRICACAO");
							}
							else {
								throw new  Exception(String.format("Nota de número único: %d.\nEmpresa: %d Produto: %d Local: %d Controle: %s,\nData de fabricação do medicamento não foi encontrada.",rs_queRegC170.getInt("NUNOTA"),rs_queRegC170.getInt("CODEMP"),rs_queRegC170.getInt("CODPROD"),rs_queRegC170.getInt("CODLOCALORIG"),rs_queRegC170.getString("CONTROLE")));
							}
						}
					}
					else {
						throw new Exception(String.format("Nota de número único: %d \nEmpresa: %d Produto: %d Local: %d Controle: %s,\nData de validade do medicamento não foi encontrada.", rs_queRegC170.getInt("NUNOTA"), rs_queRegC170.getInt("CODEMP"), rs_queRegC170.getInt("CODPROD"), rs_queRegC170.getInt("CODLOCALORIG"), rs_queRegC170.getString("CONTROLE")));
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queTGFEST);
				}
			 				
				// Busca a tabela de preço máximo vigente na data de negociação.
				queTGFTAB.setNamedParameter("CODTAB", fintCODTABPMC);
				// Only the first table row matching the negotiation date is used; its NUTAB, not
				// CODTABPMC itself, is passed to the price lookup.
				queTGFTAB.setNamedParameter("DTVIGOR", rs_queRegC100.getTimestamp("DTNEG"));
				
				ResultSetDecorator rs_queTGFTAB = new ResultSetDecorator(queTGFTAB.executeQuery(), "queTGFTAB");
				try {
					if (rs_queTGFTAB.next()) {
						curPreco = dmEst.obtemPreco3(rs_queTGFTAB.getInt("NUTAB"),rs_queRegC170.getInt("CODPROD"),rs_queRegC170.getInt("CODLOCALORIG"),rs_queRegC100.getTimestamp("DTNEG"),rs_queRegC170.getString("CONTROLE"));
					}
					else {
						throw new Exception(String.format("Nota de número único: %d.\nParâmetro CODTABPMC: %d Data Negoc.: %s,\nTabela de preço não encontrada.",
								rs_queRegC170.getInt("NUNOTA"), fintCODTABPMC, StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTNEG"), "DD/MM/YYYY")));
					}
				} finally {
					 JdbcUtils.closeResultSet(rs_queTGFTAB);
				}
				
				// A zero maximum price aborts generation instead of writing a C173 with value 0.
				if (curPreco.compareTo(BigDecimal.ZERO)==0) {
					throw new Exception(String.format("Nota de número único: %d.\nParâmetro CODTABPMC: %d Produto: %d Local: %d Controle: %s,\nValor do preço máximo não foi encontrado.",
							rs_queRegC170.getInt("NUNOTA"), fintCODTABPMC, rs_queRegC170.getInt("CODPROD"), rs_queRegC170.getInt("CODLOCALORIG"), rs_queRegC170.getString("CONTROLE")));
				}
								
				// Adiciona o registro à lista de registros C173 (dentro de uma lista de registros filhos do registro C170).
				List<QueMRegC173Bean> mRegC173List;
				
				String key = String.valueOf(c170.getNunota())+"-"+String.valueOf(c170.getNumItem());
				if (queMRegC173.containsKey(key)) {
					mRegC173List = queMRegC173.get(key);
				}				
				// Se é a primeira, cria o container dessas linhas do MAP.
				else {
					mRegC173List = new ArrayList<QueMRegC173Bean>();
					queMRegC173.put(key,mRegC173List);
				}
			
				// Popula o registro C173
				QueMRegC173Bean c173 = new QueMRegC173Bean();
				c173.setReg("C173");
				c173.setLoteMed(rs_queRegC170.getString("CONTROLE"));
				c173.setQtdItem(rs_queRegC170.getBigDecimal("QTDNEG"));
				c173.setDtFab(StringUtils.formatTimestamp(datFab,"DDMMYYYY"));
				c173.setDtVal(StringUtils.formatTimestamp(datVal,"DDMMYYYY"));
				c173.setIndMed("0");
				// TpProd takes CODCPR only when it is a single digit from 0 to 9; any other value
				// becomes a single space.
				if (!StringUtils.isEmpty(Integer.valueOf(queDadosProdVO.asInt("CODCPR"))) && (queDadosProdVO.asInt("CODCPR")>=0) && (queDadosProdVO.asInt("CODCPR")<=9)) {
					c173.setTpProd(queDadosProdVO.asString("CODCPR"));
				}
				else {
					c173.setTpProd(" ");
				}
				c173.setVlTabMax(curPreco);
				c173.setChave(rs_queRegC170.getBigDecimal("NUNOTA"));
				c173.setNumItem(c170.getNumItem());
				c173.setNuNota(c170.getNunota());
				// The C170 note, item and sequence are copied so the C173 can be written under its
				// parent C170.
				c173.setSequencia(c170.getSequencia());
				
				mRegC173List.add(c173);
				return true;
			}
			return false;
		} 
		return false;
	}
	
	
	
}
