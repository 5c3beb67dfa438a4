/*
 * Specialises SintegraService to write an output file containing records 10, 11, 50, 52, 53, 54,
 * 75 and a closing 90 record. The constructor reads a CFOP list parameter. configurar then enables
 * the ROI sections of the register queries and binds that list to each one, and also picks the
 * database-specific variant of the 75 query. gerar writes the records in a fixed order and counts
 * those of types 50 to 75 for the totals record. configurar has to run before gerar for the
 * queries to carry these settings.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;

import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class ROIService extends SintegraService {

	String listaCFOP = "";

	public ROIService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
		super(jdbc, entityFacade);
		booROI = true;
		// The CFOPNAOROI parameter is trimmed first, so a value of only spaces also counts as
		// empty.
		listaCFOP = StringUtils.trim(dmTSI.GetTSIParString("CFOPNAOROI"));
		if (listaCFOP.isEmpty()) {
			// "-1" replaces an empty list, so LISTACFOP is never bound to an empty string.
			listaCFOP = "-1";
		}
	}

	@Override
	protected void configurar(SintegraBean params) throws Exception {
		// The parent configuration runs first. The ROI-specific comment removals and bindings
		// below are then applied on top of it.
		super.configurar(params);

		// REMOVENDO AS NOTAS DO ROI
		dmSintegra.queReg50().removeSQLComment("ROI");
		dmSintegra.queReg50().setNamedParameter("LISTACFOP", listaCFOP);

		dmSintegra.queReg52().removeSQLComment("ROI");
		dmSintegra.queReg52().setNamedParameter("LISTACFOP", listaCFOP);

		dmSintegra.queReg53().removeSQLComment("ROI");
		dmSintegra.queReg53().setNamedParameter("LISTACFOP", listaCFOP);

		dmSintegra.queReg54().removeSQLComment("ROI");
		dmSintegra.queReg54().setNamedParameter("LISTACFOP", listaCFOP);

		dmSintegra.queReg75().removeSQLComment("ROI");
		dmSintegra.queReg75().setNamedParameter("LISTACFOP", listaCFOP);		
		
		// Only one of the two dialect sections of the 75 query is enabled, chosen by the database
		// in use.
		if (PersistenceHelper.isDatabaseOracle()){
			dmSintegra.queReg75().removeSQLComment("ORACLE");
		}else{
			dmSintegra.queReg75().removeSQLComment("SQL_SERVER");
		}
		
	}

	@Override
	protected void gerar(SintegraBean params) throws Exception {
		// ABRINDO O ARQUIVO
		FileWriter fStream = new FileWriter(params.getFile());
		BufferedWriter out = new BufferedWriter(fStream);
		try {
			StringBuilder CGCRem = new StringBuilder();
			StringBuilder InscEstadRem = new StringBuilder();
			StringBuilder UFRemetente = new StringBuilder();

			// The three builders start empty and are passed to Registro10. Their contents at the
			// end go into the 90 record alongside CGCRem and InscEstadRem, while UFRemetente is
			// not used again here.
			Registro10(params, CGCRem, InscEstadRem, UFRemetente, out);

			Registro11(params, out);

			int qtdReg50 = Registro50(params, out);

			int qtdReg52 = Registro52(params, out);

			int qtdReg53 = Registro53(params, out);

			int qtdReg54 = Registro54(params, out);

			int qtdReg75 = Registro75(params, out);

			// TOTAIS DOS REGISTROS 10 E 11 (UM DE CADA)
			String strReg90 = "10000000011100000001";

			// A record type with a count of zero gets no entry in the totals string.
			if (qtdReg50 > 0) {
				strReg90 += "50" + StringUtils.padl(qtdReg50, 8, '0');
			}
			if (qtdReg52 > 0) {
				strReg90 += "52" + StringUtils.padl(qtdReg52, 8, '0');
			}
			if (qtdReg53 > 0) {
				strReg90 += "53" + StringUtils.padl(qtdReg53, 8, '0');
			}
			if (qtdReg54 > 0) {
				strReg90 += "54" + StringUtils.padl(qtdReg54, 8, '0');
			}
			if (qtdReg75 > 0) {
				strReg90 += "75" + StringUtils.padl(qtdReg75, 8, '0');
			}

			// Example: with 12 type-50 records, 30 type-54 records and none of the others, the
			// string becomes the 10 and 11 prefix, then "5000000012", "5400000030" and
			// "9900000045" (3 + 12 + 30).
			strReg90 += "99" + StringUtils.padl(3 + qtdReg50 + qtdReg52 + qtdReg53 + qtdReg54 + qtdReg75, 8, '0');
			// The totals part is right-padded with spaces to 95 characters, and a trailing "1"
			// ends the line.
			out.write("90" + CGCRem + InscEstadRem + StringUtils.padr(strReg90, 95, ' ') + "1");
			out.newLine();
		} finally {
			// FECHANDO ARQUIVO
			out.flush();
			// The finally block flushes and closes the writer even when one of the Registro calls
			// throws, so partial output is still closed.
			out.close();
		}
	}
}
