// Stands in for the ERP platform's class br.com.meldaria.jape.vo.EntityVO.
package br.com.meldaria.jape.vo;

/**
 * The value object of an entity's record, as EntityFacade
 * takes and returns it. Every value object of the stand-in is a {@link DynamicVO}.
 */
public interface EntityVO {
}
