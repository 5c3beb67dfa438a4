// Stands in for the ERP platform's class: the web session manager. Here a module's session is opened
// straight by the start class, with no launcher session above it, so the parent is the session itself.
package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

public class MGESession {
	public static HttpSession getSessaoPai(HttpSession session) {
		return session;
	}
}
