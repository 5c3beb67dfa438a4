package br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * One line of the ICMS apuração in TGFAJA (entity AjusteApuracao). A line is identified by the
 * company, the UF (none counts as 0), the reference date, the tax type and the apuração type; saving
 * it again overwrites its value, observation code and text.
 */
public class RegistroApuracaoTGFAJA {

	private static final String ENTIDADE = "AjusteApuracao";
	private static final String ENTIDADE_NOTAS = "NotasAjusteApuracao";
	private static final String CHAVE = "this.CODEMP = ? AND nullValue(this.CODUF, 0) = ? AND this.DTREF = ? "
			+ "AND this.TIPIMPOSTO = ? AND this.TIPAPURACAO = ?";

	private BigDecimal codEmp;
	private BigDecimal codUF;
	private String dataReferencia;
	private BigDecimal codObs;
	private String tipImposto;
	private BigDecimal valor;
	private int tipoApuracao;
	private String observacao;

	public RegistroApuracaoTGFAJA(BigDecimal codEmp, BigDecimal codUF, String dataReferencia, BigDecimal codObs,
			String tipImposto, BigDecimal valor, TipoRegistroTGFAJA tipo) {
		this(codEmp, codUF, dataReferencia, codObs, tipImposto, valor, tipo.getTipoApuracao(), "");
	}

	/**
	 * @param dataReferencia dd/MM/yyyy, the first day of the apuração period
	 */
	public RegistroApuracaoTGFAJA(BigDecimal codEmp, BigDecimal codUF, String dataReferencia, BigDecimal codObs,
			String tipImposto, BigDecimal valor, int tipoApuracao, String observacao) {
		this.codEmp = codEmp;
		this.codUF = codUF;
		this.dataReferencia = dataReferencia;
		this.codObs = codObs;
		this.tipImposto = tipImposto;
		this.valor = valor;
		this.tipoApuracao = tipoApuracao;
		this.observacao = observacao;
	}

	/**
	 * Inserts the line, or updates the one stored under the same identification; returns its NUAJA.
	 */
	public BigDecimal gravarDadosTGFAJA(EntityFacade entityFacade) throws Exception {
		Collection<PersistentLocalEntity> encontrados = entityFacade.findByDynamicFinder(finder(ENTIDADE));

		if (!encontrados.isEmpty()) {
			PersistentLocalEntity entity = encontrados.iterator().next();
			DynamicVO ajusteVO = entity.getValueObject();
			preencher(ajusteVO);
			entity.setValueObject((EntityVO) ajusteVO);
			return ajusteVO.asBigDecimal("NUAJA");
		}

		DynamicVO ajusteVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance(ENTIDADE);
		ajusteVO.setProperty("CODEMP", codEmp);
		ajusteVO.setProperty("CODUF", codUF);
		ajusteVO.setProperty("DTREF", getDataReferencia());
		ajusteVO.setProperty("TIPIMPOSTO", tipImposto);
		ajusteVO.setProperty("TIPAPURACAO", BigDecimal.valueOf(tipoApuracao));
		preencher(ajusteVO);

		return entityFacade.createEntity(ENTIDADE, (EntityVO) ajusteVO).getValueObject().asBigDecimal("NUAJA");
	}

	/**
	 * Removes the lines stored under this identification together with their notes (TGFAJN).
	 */
	public void removeDadosTGFAJA(EntityFacade entityFacade) throws Exception {
		for (PersistentLocalEntity entity : entityFacade.findByDynamicFinder(finder(ENTIDADE))) {
			BigDecimal nuAja = entity.getValueObject().asBigDecimal("NUAJA");
			entityFacade.removeByCriteria(new FinderWrapper(ENTIDADE_NOTAS, "this.NUAJA = ?", nuAja));
			entityFacade.removeEntity(ENTIDADE, nuAja);
		}
	}

	private void preencher(DynamicVO ajusteVO) {
		ajusteVO.setProperty("VLRAJUSTE", BigDecimalUtil.getValueOrZero(valor));
		ajusteVO.setProperty("CODOBS", codObs);
		ajusteVO.setProperty("OBSERVACAO", StringUtils.getNullAsEmpty(observacao));
	}

	private FinderWrapper finder(String entidade) throws Exception {
		return new FinderWrapper(entidade, CHAVE, codEmp, BigDecimalUtil.getValueOrZero(codUF), getDataReferencia(),
				tipImposto, BigDecimal.valueOf(tipoApuracao));
	}

	private Timestamp getDataReferencia() throws Exception {
		return new Timestamp(StringUtils.toDate(dataReferencia).getTime());
	}
}
