// Stands in for the ERP platform's class: the numbering of notes (entity NumeracaoNota, table TGFNUM: one row per
// company, series and document model, holding the last number used).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;

public class NumeracaoNotaHelper {

	/**
	 * What a note is numbered by: its company and series, and the models of its operation type.
	 */
	public static class ParamNota {
		private String base;
		private String tipoNumeracao;
		private BigDecimal codTop;
		private String serie;
		private BigDecimal codEmp;
		private BigDecimal codModNF;
		private BigDecimal codModDoc;

		public void setBase(String base) {
			this.base = base;
		}

		public void setTipoNumeracao(String tipoNumeracao) {
			this.tipoNumeracao = tipoNumeracao;
		}

		public void setCodTop(BigDecimal codTop) {
			this.codTop = codTop;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodModNF(BigDecimal codModNF) {
			this.codModNF = codModNF;
		}

		public void setCodModDoc(BigDecimal codModDoc) {
			this.codModDoc = codModDoc;
		}
	}

	/**
	 * The numbering row of the note's company and series (a blank series matches a blank one), of the
	 * operation type's document model when it has one; null when there is none.
	 */
	public DynamicVO buscaTGFNUM(ParamNota param, BigDecimal codUsu, JdbcWrapper jdbc, boolean bloquear) throws Exception {
		BigDecimal modelo = param.codModDoc != null && param.codModDoc.signum() != 0 ? param.codModDoc : param.codModNF;
		FinderWrapper finder = new FinderWrapper("NumeracaoNota",
				"this.CODEMP = ? AND nullValue(this.SERIE, ' ') = ? AND (? = 0 OR nullValue(this.CODMODDOC, 0) IN (0, ?))");
		BigDecimal mod = modelo == null ? BigDecimal.ZERO : modelo;
		finder.setFinderArguments(new Object[] { param.codEmp, param.serie == null || param.serie.trim().isEmpty() ? " " : param.serie, mod, mod });
		finder.setOrderBy("this.CODMODDOC DESC");
		Collection<DynamicVO> rows = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		return rows.isEmpty() ? null : rows.iterator().next();
	}
}
