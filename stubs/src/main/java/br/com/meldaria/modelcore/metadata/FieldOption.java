// Stands in for the ERP platform's class: one option of a field in the data dictionary.
package br.com.meldaria.modelcore.metadata;

public class FieldOption {
	private final String value;
	private final String description;

	public FieldOption(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
