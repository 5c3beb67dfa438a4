// Stands in for the ERP platform's class: helpers over rendered reports.
package br.com.meldaria.modelcore.report;

import com.lowagie.text.pdf.PdfReader;

public class ReportUtil {
	public static int getQuantidadePaginas(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		try {
			return reader.getNumberOfPages();
		} finally {
			reader.close();
		}
	}
}
