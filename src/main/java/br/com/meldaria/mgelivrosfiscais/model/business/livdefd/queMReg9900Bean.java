/*
 * Holds a record name, a record type and a count, and gives them value-based equality, hashing and
 * ordering over all three fields. The two-argument constructor fills the fields through the
 * setters. The no-argument constructor leaves empty strings and zero. Sorting orders by registro,
 * then tipoRegistro, then qtdRegBlc, so lists of these beans come out grouped by name.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class queMReg9900Bean extends BaseObject implements Comparable<queMReg9900Bean> {

	private String registro = "";
	private String tipoRegistro = "";
	private int qtdRegBlc = 0;
	
	public queMReg9900Bean () {
		
	}
	
	public queMReg9900Bean(String registro, String tipoRegistro, int qtdRegBlc) {
		this.setRegistro(registro);
		this.setTipoRegistro(tipoRegistro);
		this.setQtdRegBlc(qtdRegBlc);
	}
	
	public void setRegistro(String registro) {
		this.registro = registro;
	}
	
	public String getRegistro() {
		return this.registro;
	}
	
	public void setTipoRegistro(String tipoRegistro) {
		this.tipoRegistro = tipoRegistro;
	}
	
	public String getTipoRegistro() {
		return this.tipoRegistro;
	}
	
	public void setQtdRegBlc(int qtdRegBlc) {
		this.qtdRegBlc = qtdRegBlc;
	}
	
	public int getQtdRegBlc() {
		return this.qtdRegBlc;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// All three fields feed the hash, matching the fields equals compares, so equal beans hash
		// alike. Null strings contribute 0.
		result = prime * result + this.qtdRegBlc;
		result = prime * result + ( ( this.registro == null ) ? 0 : this.registro.hashCode() );
		result = prime * result + ( ( this.tipoRegistro == null ) ? 0 : this.tipoRegistro.hashCode() );
		return result;
	}

	public boolean equals(Object obj) {
		if ( this == obj ) {
			return true;
		}
		if ( !( obj instanceof queMReg9900Bean ) ) {
			return false;
		}
		queMReg9900Bean other = ( queMReg9900Bean ) obj;
		// The int count is checked first because it is the cheapest test; a mismatch ends the
		// comparison before any string work.
		if ( this.qtdRegBlc != other.qtdRegBlc ) {
			return false;
		}
		
		if ( this.registro == null ) {
			if ( other.registro != null ) {
				return false;
			}
		}
		else if ( !this.registro.equals( other.registro ) ) {
			return false;
		}
		
		if ( this.tipoRegistro == null ) {
			if ( other.tipoRegistro != null ) {
				return false;
			}
		}
		else if ( !this.tipoRegistro.equals( other.tipoRegistro ) ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * At each string level, null sorts before any non-null value and two nulls tie. A later level
	 * is consulted only while the result is still zero.
	 */
	public int compareTo( queMReg9900Bean other ) {
		
		int value = 0;
		if ( this.registro != null ) {
			if ( other.registro != null ) {
				value = this.registro.compareTo( other.registro );
			}
			else {
				value = 1;
			}
		}
		else {
			if ( other.registro != null ) {
				value = -1;
			}
		}
		
		if ( value == 0 ) {
			if ( this.tipoRegistro != null ) {
				if ( other.tipoRegistro != null ) {
					value = this.tipoRegistro.compareTo( other.tipoRegistro );
				}
				else {
					value = 1;
				}
			}
			else {
				if ( other.tipoRegistro != null ) {
					value = -1;
				}
			}
		}
		
		if ( value == 0 ) {
			// The sign of the count difference sets the order. For example, ("C100","X",3) against
			// ("C100","X",5) yields -2, so the smaller count comes first.
			value = this.qtdRegBlc - other.qtdRegBlc;
		}
		
		return value;
	}
	
}
