package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.TipoCTe;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Fills fiscal book records from the current note row in rsQueNota and item row in rsQueIte. It
 * keeps state between calls in intSeq, booComplemento, beanUF and empresaVO, so the order of calls
 * matters.
 */
public class LivDGerService {
	private final boolean booTransfParceiro;
	private final int grupoICMSDecreto5510;
    EntityFacade entityFacade;
	ResultSetDecorator rsQueIte = null;
    ResultSetDecorator rsQueNota = null;
	private boolean booRefCupom, booComplemento, booGravarSeparado;
	private String UFPar, UFEmp;
	private int intSeq;
	private BigDecimal codPaisEmp = BigDecimal.ZERO;
	private BasDTSIService dmTSI = null;
	private ImpostosHelpper impostoHelper = null;
	private final Timestamp dat01012018;
	QueLivParams paramsTGFLIV = new QueLivParams();
	QueUFBean beanUF = null;
	DynamicVO empresaVO = null;

	private DynamicVO incluiNota() throws Exception {
		String UFParDest = "";
		String strFora = "";

		// A null COMPLEMENTO also counts as a complement here, because only the exact value "N"
		// reaches the other branches.
		if(!"N".equals(rsQueNota.getString("COMPLEMENTO"))) {
			paramsTGFLIV.setORIGEM("A");
			if (ehTransfAmbasEntrada() && booGravarSeparado) {
				// This negates the field itself, so the sign persists into line 57 and into later
				// calls. Another call through this branch flips it back, e.g. 3 becomes -3, then
				// 3.
				intSeq *= -1;
				paramsTGFLIV.setSEQUENCIA(new BigDecimal(intSeq));
			}
		} else if (TipoCTe.COMPLEMENTAR.getTipo().equals(rsQueNota.getString("TIPOCTE"))) {
			paramsTGFLIV.setORIGEM("A");
		}
		else {
			paramsTGFLIV.setORIGEM("E");
		}

		paramsTGFLIV.setNUNOTA(rsQueNota.getBigDecimal("NUNOTA"));

		paramsTGFLIV.setEMPRESA(rsQueNota.getBigDecimal("CODEMP"));
		// When not recorded separately, only the stored SEQUENCIA is negated and intSeq is left
		// unchanged, e.g. intSeq 3 is stored as -3.
		if (ehTransfAmbasEntrada() && !booGravarSeparado) {
			paramsTGFLIV.setSEQUENCIA(new BigDecimal(intSeq * (-1)));
		} else {
			paramsTGFLIV.setSEQUENCIA(new BigDecimal(intSeq));
		}

		DynamicVO resultVO = queLivNewInstanceVO();

		//Deve ser considerada a Data entrada/saída no campo DTFILT
		if ("E".equals(rsQueNota.getString("ENTSAI"))) {
			if (null == rsQueNota.getTimestamp("DTENTSAI")) {
				resultVO.setProperty("DTFILT", rsQueNota.getTimestamp("DTNEG"));
			} else {
				resultVO.setProperty("DTFILT", rsQueNota.getTimestamp("DTENTSAI"));
			}
		} else {
			resultVO.setProperty("DTFILT", rsQueNota.getTimestamp("DTNEG"));
		}

		if ("D".equals(resultVO.asString("ORIGEM"))) {
			// Return origins store the note number negated, e.g. 1234 becomes -1234.
			resultVO.setProperty("NUNOTA", rsQueNota.getBigDecimal("NUNOTA").multiply(new BigDecimal(-1)));
			resultVO.setProperty("OBSERVACAO", "NF DE DEVOLUÇÃO");

		} else {
			resultVO.setProperty("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));
		}

		resultVO.setProperty("SEQUENCIA", paramsTGFLIV.getSEQUENCIA());
		resultVO.setProperty("CODEMP",	rsQueNota.getBigDecimal("CODEMP"));
		resultVO.setProperty("NUMNOTA",	rsQueNota.getBigDecimal("NUMNOTA"));
		resultVO.setProperty("SERIENOTA",	getSerieNota(rsQueNota.getString("SERIENOTA")));

		// JDBC getInt returns 0 for SQL NULL, so a null code and a zero code are both skipped.
		if(rsQueNota.getInt("CODCONTATOENTREGA") != 0){			
			resultVO.setProperty("CODCONTATOENTREGA",	rsQueNota.getBigDecimal("CODCONTATOENTREGA"));
		}

		if(rsQueNota.getInt("CODUFENTREGA") != 0){			
			resultVO.setProperty("UFENTREGA", getUF(rsQueNota.getBigDecimal("CODUFENTREGA")).getUF());
		}

		resultVO.setProperty("DTDOC", rsQueNota.getTimestamp("DTNEG"));
		if ("E".equals(rsQueNota.getString("ENTSAI"))) {
			if (null == rsQueNota.getTimestamp("DTENTSAI")) {
				if (null == rsQueNota.getTimestamp("DTFATUR")) {
					resultVO.setProperty("DHMOV", TimeUtils.clearTime(rsQueNota.getTimestamp("DTMOV")));
				} else {
					resultVO.setProperty("DHMOV", TimeUtils.clearTime(rsQueNota.getTimestamp("DTFATUR")));
				}
			} else {
				resultVO.setProperty("DHMOV", TimeUtils.clearTime(rsQueNota.getTimestamp("DTENTSAI")));
			}

			// When present, the informed entry date overrides any DHMOV chosen above.
			if (null != rsQueNota.getTimestamp("DTENTSAIINFO")) {
				Timestamp dtEntSaiInfo = TimeUtils.clearTime(rsQueNota.getTimestamp("DTENTSAIINFO"));
				resultVO.setProperty("DHMOV", dtEntSaiInfo);
				resultVO.setProperty("DTENTSAIINFO", dtEntSaiInfo);
			}
		}
		// Saídas always reach this fallback, and so do entradas with no usable date. DTNEG is
		// stored here without clearTime.
		if (resultVO.getProperty("DHMOV") == null) {
			resultVO.setProperty("DHMOV", rsQueNota.getTimestamp("DTNEG"));
		}
		
		resultVO.setProperty("CODPARC", rsQueNota.getBigDecimal("CODPARC"));
		resultVO.setProperty("ENTSAI",	rsQueNota.getString("ENTSAI"));

		if ("T".equals(rsQueNota.getString("TIPMOV"))) {
			// Transferência para o parceiro destino
			if (booTransfParceiro && !"A".equals(rsQueNota.getString("ATUALLIVFIS"))
					&& rsQueNota.getInt("CODPARCDEST") > 0) {
				resultVO.setProperty("CODPARC", rsQueNota.getBigDecimal("CODPARCDEST"));

                DynamicVO vo = findUnidadeFederativa(rsQueNota.getBigDecimal("CODPARCDEST"));
				// A missing partner record compares as country ZERO, so it yields "EX" unless
				// codPaisEmp is also zero.
				if(codPaisEmp.compareTo(vo == null ? BigDecimal.ZERO : vo.asBigDecimal("CODPAIS")) != 0){
					UFParDest = "EX";
				}
				else{
					UFParDest = vo == null ? "" : vo.asString("UF");
				}
				
				if ("S".equals(rsQueNota.getString("ATUALLIVFIS"))) {
					resultVO.setProperty("UFORIGEM", UFEmp);
					resultVO.setProperty("UFDESTINO", UFParDest);
				}
				else {
					resultVO.setProperty("UFORIGEM", UFParDest);
					resultVO.setProperty("UFDESTINO", UFEmp);
				}
			}
			else {
				// The partner code written here is a company code, and EMPPARC "E" marks it as
				// one.
				resultVO.setProperty("EMPPARC", "E");
				resultVO.setProperty("CODPARC", rsQueNota.getBigDecimal("CODEMP"));

				// Same company on both sides, so origin and destination are both the company UF.
				if (rsQueNota.getInt("CODEMPNEGOC") == rsQueNota.getInt("CODEMP")) {
					resultVO.setProperty("UFORIGEM", UFEmp);
					resultVO.setProperty("UFDESTINO", UFEmp);
				} else {
					resultVO.setProperty("UFORIGEM", UFEmp);

					beanUF = getUF(rsQueNota.getBigDecimal("UFEMPNEG"));
					if (beanUF != null){
                        resultVO.setProperty("UFDESTINO", beanUF.getUF());
					} else{
						resultVO.setProperty("UFDESTINO", "");
					}

					// Na transferência em ambas as entradas o livro fica na empresa negociada,
					// com a empresa da nota como parceiro
					if (ehTransfAmbasEntrada()) {
						// The record moves to the negotiated company. empresaVO at line 292 is
						// then loaded for that company.
						resultVO.setProperty("CODEMP", rsQueNota.getBigDecimal("CODEMPNEGOC"));
						resultVO.setProperty("CODPARC", rsQueNota.getBigDecimal("CODEMP"));
					} else {
						resultVO.setProperty("CODPARC", rsQueNota.getBigDecimal("CODEMPNEGOC"));
					}

				}
			}
		} 
		else if (ehCTe(rsQueNota) || ehCTeTerceiro(rsQueNota)) {
			try{
				DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(rsQueNota.getBigDecimal("NUNOTA"), entityFacade, false);
				if (cidParcVO != null) {
					resultVO.setProperty("UFORIGEM", cidParcVO.asString("UnidadeFederativa.UF"));
					resultVO.setProperty("CODCIDINICTE", cidParcVO.asBigDecimal("CODCID"));
				}
			} catch (Exception e) {
				// The failure is swallowed only for a third-party CT-e with DHMOV before
				// dat01012018. DHMOV must already be set at this point.
				if(!ehCTeTerceiro(rsQueNota) || !resultVO.asTimestamp("DHMOV").before(dat01012018)){
					throw e;
				}
			}

			try{
				DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsQueNota.getBigDecimal("NUNOTA"), entityFacade, false);
				if (cidParcDestVO != null) {
					resultVO.setProperty("UFDESTINO", cidParcDestVO.asString("UnidadeFederativa.UF"));
					resultVO.setProperty("CODCIDFIMCTE", cidParcDestVO.asBigDecimal("CODCID"));
				}
			} catch (Exception e) {
				if(!ehCTeTerceiro(rsQueNota) || !resultVO.asTimestamp("DHMOV").before(dat01012018)){
					throw e;
				}
			}
			
		} else {

			if (("V".equals(rsQueNota.getString("TIPMOV")) || (dmTSI.getBooUSAPARREMDESCPA() && "C".equals(rsQueNota.getString("TIPMOV"))))
					&& rsQueNota.getInt("CODPARCDEST") != 0 && rsQueNota.getInt("CODPARCREMETENTE") != 0) {
				/** Atribuir Aqui A UFORIGEM da nota e DESTINO **/
                DynamicVO vo = findUnidadeFederativa(rsQueNota.getBigDecimal("CODPARCREMETENTE"));
				if(codPaisEmp.compareTo(vo == null ? BigDecimal.ZERO : vo.asBigDecimal("CODPAIS")) != 0){
					resultVO.setProperty("UFORIGEM", "EX");
				}
				else{
					resultVO.setProperty("UFORIGEM", vo == null ? "" : vo.asString("UF"));
				}

                vo = findUnidadeFederativa(rsQueNota.getBigDecimal("CODPARCDEST"));
				// beanUF is assigned only in the transfer branch, so here it holds whatever an
				// earlier call left. When it is null, "EX" is never chosen.
				if(beanUF != null && beanUF.getCODPAIS().compareTo(vo == null ? BigDecimal.ZERO : vo.asBigDecimal("CODPAIS")) != 0){
					resultVO.setProperty("UFDESTINO", "EX");
				}
				else{
					resultVO.setProperty("UFDESTINO", vo == null ? "" : vo.asString("UF"));
				}
			}
			else {
				if ("E".equals(resultVO.asString("ENTSAI"))) {
					resultVO.setProperty("UFORIGEM", UFPar);
					resultVO.setProperty("UFDESTINO", UFEmp);
				}
				else {
					resultVO.setProperty("UFORIGEM", UFEmp);
					resultVO.setProperty("UFDESTINO", UFPar);
				}
			}
		}

		// TGFITE
		if (booComplemento) {
			strFora = "";
			if (!resultVO.asString("UFORIGEM").equals(resultVO.asString("UFDESTINO"))) {
				// Different UFs select the interstate columns, e.g. CODCFO_ENTRADA_FORA.
				strFora = "_FORA";
			}

			if ("E".equals(resultVO.asString("ENTSAI"))) {
				resultVO.setProperty("CODCFO", rsQueNota.getBigDecimal("CODCFO_ENTRADA" + strFora));
			}
			else {
				resultVO.setProperty("CODCFO", rsQueNota.getBigDecimal("CODCFO_SAIDA" + strFora));
			}
			// Only the first record built after booComplemento is set takes the complement CFOP.
			booComplemento = false;
		} else {
			if (!booRefCupom) {
				// A zero item CFOP means the CFOP is looked up through ImpostosHelpper instead.
				BigDecimal CFOPItem = rsQueIte == null ? BigDecimal.ZERO : rsQueIte.getBigDecimal("CODCFO");
				if (CFOPItem.intValue() == 0) {	
					BigDecimal grupoICMS;
					if ("E".equals(resultVO.asString("ENTSAI")) && grupoICMSDecreto5510 > 0) {
						grupoICMS = rsQueIte == null ? BigDecimal.ZERO : rsQueIte.getBigDecimal("GRUPOICMS");
					}
					else {
						grupoICMS = BigDecimal.ZERO;
					}

					boolean booTemISS = booGravarSeparado && "S".equals(rsQueNota.getString("CALCISS"))
							&& "S".equals(rsQueNota.getString("TOPTEMISS")) && "S".equals(rsQueIte.getString("PROTEMISS"));


						if (impostoHelper == null)
							impostoHelper = new ImpostosHelpper();

						// When recording separately, the item's own sequence is used; otherwise
						// the book sequence is used.
						BigDecimal seqItem = booGravarSeparado ? rsQueIte.getBigDecimal("SEQUENCIA") : resultVO.asBigDecimal("SEQUENCIA");
                        resultVO.setProperty("CODCFO",
								new BigDecimal(impostoHelper.getCFOItem(resultVO.asBigDecimal("NUNOTA"), seqItem)));

				} else {
					resultVO.setProperty("CODCFO", CFOPItem);
				}
			}
		}

		// Verifica se o CFOP está cadastrado
		if(!find_CFO(BigDecimal.valueOf(Long.parseLong(resultVO.getProperty("CODCFO").toString())))) {
			throw new Exception("A nota de Número Único: " + resultVO.getProperty("NUNOTA") + "\n" +
								"Número Nota: " + resultVO.getProperty("NUMNOTA") + "\n" +
								"Entrada/Saída: " + resultVO.getProperty("ENTSAI") + "\n" +
								"terá o código de CFOP " + resultVO.getProperty("CODCFO") + " e o mesmo não está cadastrado na tabela de CFOP.");
		}
		
		resultVO.setProperty("TIPICMS",	rsQueNota.getString("TIPICMS"));
		resultVO.setProperty("TIPIPI",	rsQueNota.getString("TIPIPI"));
		resultVO.setProperty("CODMODDOC",	rsQueNota.getBigDecimal("CODMODDOC"));
		
		if(ehConhecimentoDeTransporte(resultVO.asInt("CODMODDOC"))) {
			resultVO.setProperty("ESPDOC",	"CT");	
		} else {
			resultVO.setProperty("ESPDOC",	"NF");
		}
		
		preencheChaveCTe(resultVO, rsQueNota, true);
		
		// This must run after CODEMP is final, because line 162 may change it.
		empresaVO = getEmpresaVO(resultVO.asBigDecimal("CODEMP"));

		return resultVO;
	}

	private boolean ehCTeTerceiro(ResultSetDecorator rsQueNota) throws Exception {
		String tipoEmissao = rsQueNota.getString("TOPCTE");
		int codModDoc = rsQueNota.getInt("CODMODDOC");
		boolean ehCompra = "C".equals(rsQueNota.getString("TIPMOV"));
		boolean ehTopCTeTerceiro = !StringUtils.isEmpty(tipoEmissao) && "T".equals(tipoEmissao);
		// This model list matches the one in ehCTe, so a change to one should be applied to both.
		boolean ehDocCTe = codModDoc == 8 || codModDoc == 57 || codModDoc == 67;

		// Only purchases qualify, either by the operation's CT-e flag or by the document model.
		return ehCompra && (ehTopCTeTerceiro || ehDocCTe);
	}

	private boolean ehCTe(ResultSet rsQueNota) throws Exception {
		String tipoEmissao = rsQueNota.getString("TOPCTE");
		String tipoAmbCte = rsQueNota.getString("TPAMBCTE");
		int codModDoc = rsQueNota.getInt("CODMODDOC");
		boolean ehTopCTe = !StringUtils.isEmpty(tipoEmissao) && ("N".equals(tipoEmissao) || "E".equals(tipoEmissao));
		// A null TPAMBCTE or a value of "0" means the row does not qualify as CT-e.
		boolean ehEmpresaCTe = tipoAmbCte != null && !"0".equals(tipoAmbCte);
		boolean ehDocCTe = codModDoc == 8 || codModDoc == 57 || codModDoc == 67;

		return ehTopCTe && ehEmpresaCTe && ehDocCTe;
	}

	private void queLivAfterPostInstanceVO(DynamicVO vo) throws Exception {
	}
	
}
