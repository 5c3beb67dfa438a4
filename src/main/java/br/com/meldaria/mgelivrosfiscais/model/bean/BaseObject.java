package br.com.meldaria.mgelivrosfiscais.model.bean;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Base of the beans that carry the rows of the books and files. Equality and hash are read by
 * reflection from the fields the bean declares, so two beans of the same class with the same
 * values are equal (a list of beans finds a repeated one); a bean that overrides equals and
 * hashCode starts from these.
 */
public class BaseObject {

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
