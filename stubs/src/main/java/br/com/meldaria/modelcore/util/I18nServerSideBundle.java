// Stands in for the ERP platform's class: server-side messages, read from the resource bundle named after the
// calling class (e.g. CadastroLivroFiscalCRUDListener.properties beside it). A missing bundle or key gives the key.
package br.com.meldaria.modelcore.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nServerSideBundle {
	public static String getString(String key, Class<?> owner) {
		try {
			return ResourceBundle.getBundle(owner.getName(), Locale.getDefault(), owner.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
