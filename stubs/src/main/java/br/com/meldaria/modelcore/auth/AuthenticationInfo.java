// Stands in for the ERP platform's class: the logged-in user, bound to the current thread (and the threads it starts).
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

public class AuthenticationInfo {
	private static final InheritableThreadLocal<AuthenticationInfo> CURRENT = new InheritableThreadLocal<>();

	private final String name;
	private final BigDecimal userID;
	private final BigDecimal codGrupo;
	private final Integer sessionId;

	public AuthenticationInfo(String name, BigDecimal userID, BigDecimal codGrupo, Integer sessionId) {
		this.name = name;
		this.userID = userID;
		this.codGrupo = codGrupo;
		this.sessionId = sessionId;
	}

	public static AuthenticationInfo getCurrent() {
		return CURRENT.get();
	}

	public void makeCurrent() {
		CURRENT.set(this);
	}

	public String getName() {
		return name;
	}

	public BigDecimal getUserID() {
		return userID;
	}
}
