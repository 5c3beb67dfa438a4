package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ejb.FinderException;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.mutable.MutableDouble;

/**
 * Sets and maps fill up across calls, so one instance holds the state of a single generation run.
 */
public class LivUEFDService
{
	private String fUfMunFis;
	private boolean fbooUsarUnidPadNFE;
	private boolean fbooUsaCodVolPArc;
	private boolean fbooGerar0220;
	private boolean fbooRegistroMarcado1400;
	private int fDecVlrVolAlt;
	private BigDecimal fCodMunFis;
	NativeSql queDadosParceiro;
	ResultSetDecorator rs_queReg0000 = null;

	private Map<String, cliMReg1400Bean> cliMReg1400 = null;
	private Set<String> flisUnidadesAlternativas = new TreeSet<String>();
	private List<QueMRegC170Bean> queMRegC170 = new ArrayList<QueMRegC170Bean>();
	private Map<String, QueMRegC170Bean> queMRegC170SeqNota = new TreeMap<String, QueMRegC170Bean>();
	private Map<BigDecimal, DynamicVO> mapCidadeIniPrestServicoCTePorNota = new HashMap<BigDecimal, DynamicVO>();
	EntityFacade entityFacade;

	private class DadosIPM
	{
		String codigoItem;
		String descricao;
	}

	/**
	 * Returns true when c170 was summed into an earlier bean with the same key. Otherwise c170 is
	 * appended to queMRegC170 and indexed in queMRegC170SeqNota, so the list keeps first-seen
	 * order.
	 */
	private boolean agrupouRegC170(QueMRegC170Bean c170, boolean temSequenciaFiscalC170, LivUEFDBean parametro) throws Exception
	{
		boolean result = false;
		// Without a fiscal sequence the item number is replaced by 0, so items that match on every
		// other field merge across item numbers. BigDecimal values enter the key through toString,
		// so 10.0 and 10.00 give different keys and are not merged.
		String key = String.format("%s-%s-%s-%s-%s-%s-%s-%s-%s-%s-%s-%s", temSequenciaFiscalC170 ? c170.getNumItem() : 0, c170.getCodItem(), c170.getCodTrib(), c170.getCstIpi(), c170.getCfop(),
				c170.getUsoprod(), c170.getUnid(), c170.getVlrUnit(), c170.getAliqIcms(), c170.getAliqIpi(), c170.getAliquotaStDin(), c170.getIvaStDin());
		if (queMRegC170SeqNota.containsKey(key))
		{
			result = true;
			QueMRegC170Bean c170Orig = queMRegC170SeqNota.get(key);
			c170Orig.setQtd(c170Orig.getQtd().add(c170.getQtd()));
			c170Orig.setVlItem(c170Orig.getVlItem().add(c170.getVlItem()));
			c170Orig.setVlDesc(c170Orig.getVlDesc().add(c170.getVlDesc()));
			c170Orig.setVlBcIcms(c170Orig.getVlBcIcms().add(c170.getVlBcIcms()));
			c170Orig.setVlIcms(c170Orig.getVlIcms().add(c170.getVlIcms()));
			c170Orig.setVlBcIcmsSt(c170Orig.getVlBcIcmsSt().add(c170.getVlBcIcmsSt()));
			c170Orig.setVlIcmsSt(c170Orig.getVlIcmsSt().add(c170.getVlIcmsSt()));
			c170Orig.setVlBcIpi(c170Orig.getVlBcIpi().add(c170.getVlBcIpi()));
			c170Orig.setVlIpi(c170Orig.getVlIpi().add(c170.getVlIpi()));
			c170Orig.setVlBcPis(getVlrPisCofins(parametro, c170Orig.getVlBcPis().add(c170.getVlBcPis()))); // para esse trecho será atualizado o VL_BC_PIS
			c170Orig.setQuant_bc_pis(getVlrPisCofins(parametro, c170Orig.getQuant_bc_pis().add(c170.getQuant_bc_pis()))); // para esse trecho será atualizado o QUANT_BC_PIS
			c170Orig.setVlPis(getVlrPisCofins(parametro, c170Orig.getVlPis().add(c170.getVlPis()))); // para esse trecho será atualizado o VL_PIS
			c170Orig.setVlBcCofins(getVlrPisCofins(parametro, c170Orig.getVlBcCofins().add(c170.getVlBcCofins()))); // para esse trecho será atualizado o VL_BC_COFINS
			c170Orig.setQuantBcCofins(getVlrPisCofins(parametro, c170Orig.getQuantBcCofins().add(c170.getQuantBcCofins()))); // para esse trecho será atualizado o QUANT_BC_COFINS
			c170Orig.setVlCofins(getVlrPisCofins(parametro, c170Orig.getVlCofins().add(c170.getVlCofins()))); // para esse trecho será atualizado o VL_COFINS
			if (!parametro.isGerarValoresPISCOFINSEFD())
			{
				c170.setVLBCPISEmptyWithZero(true);
				c170.setQUANT_BC_PISEmptyWithZero(true);
				c170.setVLPISEmptyWithZero(true);
				c170.setVLBCCOFINSEmptyWithZero(true);
				c170.setQUANTBCCOFINSEmptyWithZero(true);
				c170.setVLCOFINSEmptyWithZero(true);
				c170.setALIQPISVALEmptyWithZero(true);
				c170.setALIQCOFINSVALValEmptyWithZero(true);
				c170.setAliqCofinsV("");
				c170.setAliqCofinsP("");
				c170.setAliqPisV("");
				c170.setAliqPisP("");
			}
		}
		else
		{
			queMRegC170.add(c170);
			queMRegC170SeqNota.put(key, c170);
		}
		return result;
	}

	private void gravaRegistro1400(LivUEFDBean parametro, String gerar1400SPED, String indOper, String indEmit, String codModDoc, String codPart, String codItem, String origem, String registro, BigDecimal nuNota, BigDecimal sequencia, long codprod, long codCfo, BigDecimal codMunFis, BigDecimal codCidExecServ, BigDecimal valorItem, BigDecimal valorFrete, BigDecimal codGrupoProd, BigDecimal codTipOper) throws Exception
	{
		DadosIPM dadosIPM;
		String parceiroUF = "";
		// Only operations flagged for 1400 with a positive item value take part. Zero or negative
		// values are ignored.
		if (fbooRegistroMarcado1400 && "S".equals(gerar1400SPED) && valorItem.compareTo(BigDecimal.ZERO) > 0) //somente notas marcadas para gerar o 1400 e com valor positivo serão consideradas
		{
			BigDecimal valor1400 = valorItem;
			String strCodItem = codItem;
			long intCodProd = codprod;
			String strUnidInv = "";
			String strDescrItem = "";
			int intTipoItem = 0;
			boolean isEntrada = "0".equals(indOper);
			boolean isSaida = "1".equals(indOper);
			boolean isEmissaoPropria = "0".equals(indEmit);
			boolean isEmissaoTerceiro = "1".equals(indEmit);
			boolean isEntradaEmissaoPropia = isEntrada && isEmissaoPropria;
			boolean isEntradaEmissaoTerceiro = isEntrada && isEmissaoTerceiro;
			// The CFOP is cast to int because the list holds Integer values, and a Long never
			// equals an Integer in contains.
			boolean isCompraInsumos = isEntrada && Arrays.asList(1126, 2126, 3126).contains((int) codCfo);
			boolean isServicoComunicacao = Arrays.asList("21", "22").contains(codModDoc);
			boolean isServicoTransporte = Arrays.asList("08", "57").contains(codModDoc);
			boolean ehCTe = "57".equals(codModDoc);
			boolean isGravar1400 = true;
			// Reset on every call because tratarCidadeExecServ writes these fields as side
			// effects. If no branch assigns a municipality, -1 remains and the <= 0 check below
			// records an error instead of a 1400 entry.
			fCodMunFis = new BigDecimal(-1);
			fUfMunFis = "";
			int intCodPart = NumberUtils.toInt(codPart);
			boolean isProdutorRural;
			boolean isProdutorRuralMinasGerais;
			boolean isProdutorRuralMesmoEstado;
			// An empty or non-numeric codPart becomes 0, which skips the partner query and treats
			// the partner as not a rural producer.
			if (intCodPart == 0)
			{
				isProdutorRural = false;
				isProdutorRuralMinasGerais = false;
				isProdutorRuralMesmoEstado = false;
			}
			else
			{
				queDadosParceiro.setNamedParameter("CODPARC", intCodPart);
				ResultSetDecorator rs_queDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
				rs_queDadosParceiro.next();
				try
				{
					parceiroUF = rs_queDadosParceiro.getString("UF");
					isProdutorRural = "".equals(StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD"))) && "P".equals(getClassifICMS(nuNota)); //parceiro com inscrição estadual vazia e classificação ICMS igual a P
					isProdutorRuralMinasGerais = isProdutorRural && "MG".equals(rs_queDadosParceiro.getString("UF")); //estado do parceiro igual a MG
					isProdutorRuralMesmoEstado = isProdutorRural && rs_queReg0000.getString("UF").equals(rs_queDadosParceiro.getString("UF")); //estado da empresa igual ao estado do parceiro
				}
				finally
				{
					JdbcUtils.closeResultSet(rs_queDadosParceiro);
				}
			}
			if ((dadosIPM = getDadosIPM(BigDecimal.valueOf(codprod), codGrupoProd, codTipOper)) == null && !"MG".equals(rs_queReg0000.getString("UF")))
			{
				if (isSaida || isEntradaEmissaoPropia)
				{
					if (isPrestacao(codModDoc))
						tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
					else if (isSaida)
					{
						fCodMunFis = BigDecimal.ZERO;
						isGravar1400 = false;
					}
					else
						fCodMunFis = codMunFis;
				}
				else if (isEntradaEmissaoTerceiro)
				{
					if (Arrays.asList("01", "1A", "04", "55", "65").contains(codModDoc) && !Arrays.asList(1116, 1117, 1922, 2116, 2117, 2922).contains((int) codCfo))
					{
						if (isProdutorRuralMesmoEstado)
							fCodMunFis = codMunFis;
						else
						{
							gravarErro(parametro, nuNota, sequencia, origem, registro, "A TOP está marcada para gerar o registro 1400 do SPED e o parceiro não é produtor rural ou não está com a iscrição estadual vazia ou a UF de origem não é igual a UF de destino.");
							fCodMunFis = BigDecimal.ZERO;
							isGravar1400 = false;
						}
					}
					else if (isPrestacao(codModDoc))
						tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
				}
			}
			else
			{
				if ((valorFrete.compareTo(BigDecimal.ZERO) == 0) && (isServicoComunicacao || isCompraInsumos))
				{
					// -999999999 marks a synthetic item. It is checked below so the sign of these
					// values is not flipped a second time.
					intCodProd = -999999999L;
					strUnidInv = "UN";
					intTipoItem = 99;
					strCodItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Outras_Entradas_a_Detalhar_por_Municipio", true);
					strDescrItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Outras Entradas a Detalhar por município", false);
					if (isEntrada || isCompraInsumos)
						valor1400 = valor1400.multiply(BigDecimal.valueOf(-1));
					tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
				}
				else if (!isSaida && !isEntradaEmissaoPropia)
					isGravar1400 = false;
				else if (valorFrete.compareTo(BigDecimal.ZERO) > 0)
				{
					valor1400 = valorFrete;
					intCodProd = -999999999L;
					strUnidInv = "UN";
					intTipoItem = 9;
					strCodItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Transporte_Tomado", true);
					strDescrItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Transporte Tomado", false);
					tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
				}
				else if (isEntradaEmissaoPropia && (dadosIPM != null && isProdutorRural || isProdutorRuralMinasGerais))
				{
					intCodProd = -999999999L;
					strUnidInv = "UN";
					intTipoItem = 99;
					strCodItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Produtos_Agropecuarios", true);
					strDescrItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Produtos Agropecuários/Hortifrutigranjeiros", false);
					tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
				}
				else if (isSaida && isServicoTransporte)
				{
					intCodProd = -999999999L;
					strUnidInv = "UN";
					intTipoItem = 9;
					strCodItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Prestacao_de_Servico_de_Transporte_Rodoviario", true);
					strDescrItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Prestação de Serviço de Transporte Rodoviário", false);
					tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
				}
				else
					isGravar1400 = false;
				// Without IPM data this branch only runs for an MG company, and then only
				// municipalities in MG are recorded.
				if (dadosIPM == null && isGravar1400 && !"MG".equals(fUfMunFis))
					isGravar1400 = false;
			}
			// A CT-e only counts when its municipality UF equals the company UF from register
			// 0000.
			if (ehCTe && !rs_queReg0000.getString("UF").equals(fUfMunFis))
			{
				isGravar1400 = false;
			}

			if (isGravar1400)
			{
				if (fCodMunFis.compareTo(BigDecimal.ZERO) <= 0)
				{
					gravarErro(parametro, nuNota, sequencia, origem, registro, "A TOP está marcada para gerar o registro 1400 do SPED e não foi encontrado o 'Código de município fiscal'.");
				}
				else
				{
					// Entries of service documents for real products are stored as negative
					// values. Synthetic items got their sign above.
					if (intCodProd != -999999999L && isEntrada && isPrestacao(codModDoc))
						valor1400 = valor1400.multiply(BigDecimal.valueOf(-1));
					// Entries are grouped by item and municipality, for example item "X" in
					// municipality 123 has key "X-123". Only the first entry registers the
					// product, and later ones add to its value. cliMReg1400 must be set before
					// this method is called.
					cliMReg1400Bean reg1400 = cliMReg1400.get(strCodItem + "-" + fCodMunFis);
					if (reg1400 == null)
					{
						reg1400 = new cliMReg1400Bean();
						reg1400.setReg("1400");
						reg1400.setCodItem(strCodItem);
						reg1400.setCodMun(fCodMunFis.intValue());
						reg1400.setValor(valor1400);
						cliMReg1400.put(strCodItem + "-" + fCodMunFis, reg1400); // variavel de controle para gerar registros agrupados
						guardarProduto(intCodProd, strCodItem, strUnidInv, strDescrItem, intTipoItem);
					}
					else
						reg1400.setValor(reg1400.getValor().add(valor1400));
				}
			}
		}
	}

	private String getClassifICMS(BigDecimal nuNota) throws Exception
	{
		DynamicVO notaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");
		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
		return ImpostosHelpper.getClassifICMSEmp(notaVO.asBigDecimal("CODEMP"), topVO, parcVO);
	}

	private boolean isPrestacao(String codModDoc)
	{
		return Arrays.asList("06", "07", "08", "8B", "09", "10", "11", "21", "22", "26", "27", "29", "57", "67").contains(codModDoc);
	}

	/**
	 * Writes fCodMunFis and fUfMunFis instead of returning them. A CT-e uses its start city. A
	 * zero execution city uses the note municipality. Any other city is looked up, and a missing
	 * city gives 0 and "".
	 */
	private void tratarCidadeExecServ(BigDecimal CodCidExecServ, BigDecimal CodMunFis, BigDecimal codPart, String uf, boolean ehCTe, BigDecimal nuNota) throws Exception
	{
		if (ehCTe)
		{
			DynamicVO cidIniPrestServicoCTeVO = null;
			// containsKey is used so a null start city is cached too, and notes without one are
			// not queried again.
			if (mapCidadeIniPrestServicoCTePorNota.containsKey(nuNota))
				cidIniPrestServicoCTeVO = mapCidadeIniPrestServicoCTePorNota.get(nuNota);
			else
			{
				cidIniPrestServicoCTeVO = ComercialUtils.getCidadeInicioCTe(nuNota, entityFacade);
				mapCidadeIniPrestServicoCTePorNota.put(nuNota, cidIniPrestServicoCTeVO);
			}
			if (cidIniPrestServicoCTeVO != null)
			{
				fCodMunFis = cidIniPrestServicoCTeVO.asBigDecimalOrZero("CODMUNFIS");
				fUfMunFis = cidIniPrestServicoCTeVO.asString("UnidadeFederativa.UF");
			}
			else
			{
				fCodMunFis = BigDecimal.ZERO;
				fUfMunFis = "";
			}
		}
		else if (CodCidExecServ.compareTo(BigDecimal.ZERO) == 0)
		{
			fCodMunFis = CodMunFis;
			// With no partner, fUfMunFis keeps its previous value, which gravaRegistro1400 resets
			// to "".
			if (codPart.compareTo(BigDecimal.ZERO) != 0)
				fUfMunFis = uf;
		}
		else
		{
			ResultSetDecorator rs_queTsiCid = null;
			try
			{
				rs_queTsiCid = abreTSICID(CodCidExecServ.toString());
				if (rs_queTsiCid.next())
				{
					fCodMunFis = rs_queTsiCid.getBigDecimal("CODMUNFIS");
					fUfMunFis = rs_queTsiCid.getString("UF");
				}
				else
				{
					fCodMunFis = BigDecimal.ZERO;
					fUfMunFis = "";
				}
			}
			finally
			{
				JdbcUtils.closeResultSet(rs_queTsiCid);
			}
		}
	}

	private void tratarCamposC170(ResultSet rs_queRegC100, QueMRegC100Bean c100, QueMRegC170Bean c170) throws SQLException
	{
		// For this situation code with CFOP 5929 or 6929, the item's ICMS and ICMS ST fields are
		// zeroed.
		if ("08".equals(c100.getCodSit()) && Arrays.asList(5929, 6929).contains(rs_queRegC100.getInt("CODCFO")))
		{
			c170.setAliqIcms(BigDecimal.ZERO);
			c170.setVlBcIcms(BigDecimal.ZERO);
			c170.setVlIcms(BigDecimal.ZERO);
			c170.setVlBcIcmsSt(BigDecimal.ZERO);
			c170.setVlIcmsSt(BigDecimal.ZERO);
		}
	}

	private void calcularVolumeAlternativo(LivUEFDBean parametro, BigDecimal codProd, int decVlr, String tipMov, String controle, String codVolPro, String indEmit, String codModDoc, MutableDouble qtdNeg, MutableDouble vlrUnit, MutableDouble fatorConversao, StringBuilder codVol) throws Exception
	{
		String codProdCodVol;
		String codProdCodVolControle;
		boolean ehNFEEmisPropria;
		boolean usarUnidadePadrao;

		codProdCodVol = "";
		codProdCodVolControle = "";
		ehNFEEmisPropria = false;
		usarUnidadePadrao = false;
		// The factor starts at 1 so callers get 1 whenever no conversion is applied.
		fatorConversao.setValue(1.0);
		ehNFEEmisPropria = Arrays.asList("55", "65").contains(codModDoc) && "0".equals(indEmit);
		usarUnidadePadrao = fbooUsarUnidPadNFE && !fbooUsaCodVolPArc;

		if (fbooGerar0220 && (!ehNFEEmisPropria || !usarUnidadePadrao) && (ehNFEEmisPropria || parametro.isItemNotaUnidComerc()))
		{

			DynamicVO volumeAlternativoVO = volumeAlternativo(codProd, codVol.toString(), controle);

			// Only a factor above zero and different from 1 converts values. Otherwise codVol and
			// the values stay as they are.
			if (!codVol.toString().equals(codVolPro) && volumeAlternativoVO != null && volumeAlternativoVO.asBigDecimal("QUANTIDADE").compareTo(BigDecimal.ZERO) > 0 && volumeAlternativoVO.asBigDecimal("QUANTIDADE").compareTo(BigDecimal.ONE) != 0)
			{
				codProdCodVol = String.format("|%s|%s|", codProd, codVol);
				codProdCodVolControle = String.format("|%s|%s|%s|", codProd, codVol, controle);

				// The first controle to use a product and unit pair claims it. Other controles for
				// the same pair fall back to the default unit.
				if (flisUnidadesAlternativas.contains(codProdCodVol) && !flisUnidadesAlternativas.contains(codProdCodVolControle))
				{
					// unidade alternativa já usada com outro controle: volta para a unidade padrão do produto
					codVol.setLength(0);
					codVol.append(codVolPro);
				}
				else
				{
					if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA")))
					{
						// With factor 12, a quantity of 2 becomes 24, a unit price of 120 becomes
						// 10, and the factor becomes 0.083333. The literal 06 is octal for 6.
						qtdNeg.setValue(qtdNeg.doubleValue() * volumeAlternativoVO.asDouble("QUANTIDADE"));
						vlrUnit.setValue(BigDecimalUtil.getRoundedDouble((vlrUnit.doubleValue() / volumeAlternativoVO.asDouble("QUANTIDADE")), fDecVlrVolAlt));
						fatorConversao.setValue(BigDecimalUtil.getRoundedDouble((1 / volumeAlternativoVO.asDouble("QUANTIDADE")), 06));
					}
					else
					{
						// With factor 12, a quantity of 24 becomes 2, a unit price of 10 becomes
						// 120, and the factor becomes 12, truncated to 6 decimals.
						qtdNeg.setValue(qtdNeg.doubleValue() / volumeAlternativoVO.asDouble("QUANTIDADE"));
						vlrUnit.setValue(BigDecimalUtil.getRoundedDouble((vlrUnit.doubleValue() * volumeAlternativoVO.asDouble("QUANTIDADE")), fDecVlrVolAlt));
						fatorConversao.setValue(BigDecimalUtil.truncate(volumeAlternativoVO.asDouble("QUANTIDADE"), 06));
					}

					// For these movement types the price is rounded again to the note's decimal
					// places, after the rounding to fDecVlrVolAlt.
					if (Arrays.asList("O", "C", "E").contains(tipMov))
						vlrUnit.setValue(BigDecimalUtil.getRoundedDouble(vlrUnit.doubleValue(), decVlr));

					if (!flisUnidadesAlternativas.contains(codProdCodVol))
					{
						flisUnidadesAlternativas.add(codProdCodVol);
						flisUnidadesAlternativas.add(codProdCodVolControle);
					}
				}
			}
		}
		else
		{
			// When the alternative unit does not apply, the product's default unit is always used.
			codVol.setLength(0);
			codVol.append(codVolPro);
		}
	}

	private DynamicVO volumeAlternativo(BigDecimal codProd, String codVol, String controle) throws Exception
	{
		try
		{
			// The key is product, unit and controle. A FinderException means there is no
			// alternative unit and gives null.
			return (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] {codProd, codVol, controle});
		}
		catch (FinderException e)
		{
			return null;
		}
	}
}
