// Stands in for the ERP platform's class: the edition the ERP runs as, given by the system property
// "application.profile" (e.g. -Dapplication.profile=JivaW).
package br.com.meldaria.modelcore.profile;

public class ApplicationProfileManager {
	private static final ApplicationProfileManager INSTANCE = new ApplicationProfileManager();

	public static ApplicationProfileManager getInstance() {
		return INSTANCE;
	}

	public boolean isJivaW() {
		return "JivaW".equalsIgnoreCase(System.getProperty("application.profile"));
	}
}
