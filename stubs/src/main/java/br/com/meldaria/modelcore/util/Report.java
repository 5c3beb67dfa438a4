// Stands in for the ERP platform's class: a JasperReports report given as .jrxml templates. The first template
// is the main report; each of the others is a subreport, handed to the fill as a parameter named after it:
// the name attribute of its <jasperReport>, which is its file name without ".jrxml" (e.g. subResumoCPFOP1),
// so the main report reaches it as $P{subResumoCPFOP1} (a net.sf.jasperreports.engine.JasperReport).
// The filled report is exported as PDF, or as XLSX with setFormat('X'), and kept in a SessionFile.
package br.com.meldaria.modelcore.util;

import com.meldaria.util.SessionFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

public class Report {
	private final List<JasperReport> reports;
	private final VirtualData virtualData = new VirtualData();
	private char format = 'P';
	private boolean useVirtualization;

	private Report(List<JasperReport> reports) {
		this.reports = reports;
	}

	/**
	 * Compiles the templates: the main report first, then its subreports.
	 */
	public static Report load(Collection<byte[]> jrxmls) throws Exception {
		List<JasperReport> reports = new ArrayList<>();
		for (byte[] jrxml : jrxmls) {
			reports.add(JasperCompileManager.compileReport(new ByteArrayInputStream(jrxml)));
		}
		return new Report(reports);
	}

	/**
	 * 'P' for PDF (the default), 'X' for a spreadsheet (XLSX).
	 */
	public void setFormat(char format) {
		this.format = format;
	}

	/**
	 * Fills the pages into compressed memory instead of plain objects, for long books.
	 */
	public void setUseVirtualization(boolean useVirtualization) {
		this.useVirtualization = useVirtualization;
	}

	public VirtualData getVirtualData() {
		return virtualData;
	}

	/**
	 * Fills the main report from conn with params (and the subreports), exports it and keeps the
	 * result as getVirtualData().getFileReport().
	 */
	public void fill(Map<String, Object> params, Connection conn) throws Exception {
		Map<String, Object> fillParams = new HashMap<>(params);
		for (JasperReport sub : reports.subList(1, reports.size())) {
			fillParams.put(sub.getName(), sub);
		}
		JRGzipVirtualizer virtualizer = useVirtualization ? new JRGzipVirtualizer(50) : null;
		if (virtualizer != null) {
			fillParams.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
		}
		try {
			JasperPrint print = JasperFillManager.fillReport(reports.get(0), fillParams, conn);
			String nome = virtualData.nomeVisualizacao != null ? virtualData.nomeVisualizacao : reports.get(0).getName();
			if (format == 'X') {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				JRXlsxExporter exporter = new JRXlsxExporter();
				exporter.setExporterInput(new SimpleExporterInput(print));
				exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
				exporter.exportReport();
				virtualData.fileReport = SessionFile.createSessionFile(nome + ".xlsx",
						"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", out.toByteArray());
			} else {
				virtualData.fileReport = SessionFile.createSessionFile(nome + ".pdf", "application/pdf",
						JasperExportManager.exportReportToPdf(print));
			}
		} finally {
			if (virtualizer != null) {
				virtualizer.cleanup();
			}
		}
	}

	/**
	 * The name the report is shown under and the file it gave.
	 */
	public static class VirtualData {
		private String nomeVisualizacao;
		private SessionFile fileReport;

		public void setNomeVisualizacao(String nomeVisualizacao) {
			this.nomeVisualizacao = nomeVisualizacao;
		}

		public SessionFile getFileReport() {
			return fileReport;
		}
	}
}
