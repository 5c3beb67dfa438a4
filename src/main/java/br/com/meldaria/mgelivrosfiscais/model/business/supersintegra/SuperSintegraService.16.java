package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SuperSintegraService {

	private NativeSql queA350Nota;
	private NativeSql queA350Cancelada;
	private NativeSql queTgfIte_Exc;

	private ResultSet rsReg0000;
	private int qtdRegBlocoA;
	private int qtdRegA001;
	private int qtdRegA020;
	private int qtdRegA025;
	private int qtdRegA035;
	private int qtdRegA040;
	private int qtdRegA050;
	private int qtdRegA055;
	private int qtdRegA200;
	private int qtdRegA300;
	private int qtdRegA310;
	private int qtdRegA350;
	private int qtdRegA360;
	private int qtdRegA990;

	private void geraBlocoA(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa,
			Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {

		// Without "Bloco A" nothing is written, not even A001, A990 or their 9900 counts.
		if (!params.getListaRegistros().contains("Bloco A")) {
			return;
		}

		ResultSet rsRegA020 = null;
		ResultSet rsRegA300 = null;
		ResultSet rsRegA350 = null;

		try {

			boolean booRegA020IsEmpty = true;
			if (params.getListaRegistros().contains("A020")) {
				rsRegA020 = abreRegA020(codEmpresa, params.getDtInicial(), params.getDtFinal());
				// Calling next() here both tests for rows and moves the cursor onto the first one,
				// so the writers below must read the current row before advancing.
				booRegA020IsEmpty = !rsRegA020.next();
			}

			boolean booRegA300IsEmpty = true;
			if (params.getListaRegistros().contains("A300")) {
				rsRegA300 = abreRegA300(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegA300IsEmpty = !rsRegA300.next();
			}

			boolean booRegA350IsEmpty = true;
			if (params.getListaRegistros().contains("A350")) {
				rsRegA350 = abreRegA350(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegA350IsEmpty = !rsRegA350.next();
			}

			// A001
			qtdRegA001 = 1;
			qtdRegA020 = 0;
			qtdRegA025 = 0;
			qtdRegA035 = 0;
			qtdRegA040 = 0;
			qtdRegA050 = 0;
			qtdRegA055 = 0;
			qtdRegA200 = 0;
			qtdRegA300 = 0;
			qtdRegA310 = 0;
			qtdRegA350 = 0;
			qtdRegA360 = 0;
			qtdRegA990 = 1;

			// A register that was not requested keeps its empty flag true, so A001 carries 1 only
			// when no requested register returned rows and 0 otherwise.
			if (booRegA020IsEmpty && booRegA300IsEmpty && booRegA350IsEmpty) {
				// rsReg0000 must already be positioned on a row; CODMUNFIS is zero-padded to 7
				// digits, e.g. 42 becomes "0000042".
				insereLinhaSupSin("|A001|1|" + StringUtils.stringZero(rsReg0000.getInt("CODMUNFIS"), 7) + "|");
			} else {
				insereLinhaSupSin("|A001|0|" + StringUtils.stringZero(rsReg0000.getInt("CODMUNFIS"), 7) + "|");
			}
			gravaRegistro9900(queMReg9900, "A001", qtdRegA001);

			// A020,A025,A035,A040,A050,A055,A200
			if (params.getListaRegistros().contains("A020")) {
				if (!booRegA020IsEmpty) {
					qtdRegA020 = gravaRegistroA020(params, queMReg0400, rsRegA020);
				}
				// The 9900 counts are written whenever the register was requested, even when its
				// count is zero.
				gravaRegistro9900(queMReg9900, "A020", qtdRegA020);
				gravaRegistro9900(queMReg9900, "A025", qtdRegA025);
				gravaRegistro9900(queMReg9900, "A035", qtdRegA035);
				gravaRegistro9900(queMReg9900, "A040", qtdRegA040);
				gravaRegistro9900(queMReg9900, "A050", qtdRegA050);
				gravaRegistro9900(queMReg9900, "A055", qtdRegA055);
				gravaRegistro9900(queMReg9900, "A200", qtdRegA200);
			}

			// A300 A310
			if (params.getListaRegistros().contains("A300")) {
				if (!booRegA300IsEmpty) {
					gravaRegistroA300(params, rsRegA300);
				}
				gravaRegistro9900(queMReg9900, "A300", qtdRegA300);
				gravaRegistro9900(queMReg9900, "A310", qtdRegA310);
			}

			// A350 A360
			if (params.getListaRegistros().contains("A350")) {
				if (!booRegA350IsEmpty) {
					gravaRegistroA350(params, codEmpresa, rsRegA350);
				}
				gravaRegistro9900(queMReg9900, "A350", qtdRegA350);
				gravaRegistro9900(queMReg9900, "A360", qtdRegA360);
			}

			// The total includes the A001 and A990 lines themselves, so a block with no data gives
			// 1 + 1 = 2.
			qtdRegBlocoA = qtdRegA001 + qtdRegA020 + qtdRegA025 + qtdRegA035 + qtdRegA040 + qtdRegA050 + qtdRegA055
					+ qtdRegA200 + qtdRegA300 + qtdRegA310 + qtdRegA350 + qtdRegA360 + qtdRegA990;

			// The A990 line is written before its own 9900 count, matching the order used for the
			// other registers.
			geraTotalizador("A990", qtdRegBlocoA);
			gravaRegistro9900(queMReg9900, "A990", qtdRegA990);

		} finally {
			PersistenceHelper.closeResultSet(rsRegA020);
			PersistenceHelper.closeResultSet(rsRegA300);
			PersistenceHelper.closeResultSet(rsRegA350);
		}

	}

	/**
	 * Registers starting with '0' go to the block 0 output and all others to the main file; "A990"
	 * with 5 lines gives "|A990|5|".
	 */
	private void geraTotalizador(String tipoRegistro, int qtdLinhas) {

		String strLinha = "|" + tipoRegistro + "|" + Integer.toString(qtdLinhas) + "|";

		if ('0' == tipoRegistro.charAt(0)) {
			insereLinhaBloco0(strLinha);
		} else {
			insereLinhaSupSin(strLinha);
		}

	}

	/**
	 * The caller has already moved the cursor onto the first reduction row, so this loop reads
	 * that row before calling next(). Each reduction row, keyed by DTMOV, CONTZ and CODMAQ, yields
	 * its issued notes and then its cancelled notes.
	 */
	private void gravaRegistroA350(SuperSintegraBean params, BigDecimal codEmpresa, ResultSet resultSetRegA350)
			throws Exception {

		List<QueMRegA360Bean> queMRegA360 = new ArrayList<QueMRegA360Bean>();

		do {

			BackgroundProcess.getInstance().isCanceledProcess();

			queA350Nota.setNamedParameter("CODEMP", codEmpresa);
			queA350Nota.setNamedParameter("DTNEG", resultSetRegA350.getDate("DTMOV"));
			queA350Nota.setNamedParameter("NROREDZ", resultSetRegA350.getInt("CONTZ"));
			queA350Nota.setNamedParameter("CODMAQ", resultSetRegA350.getInt("CODMAQ"));

			ResultSet rsA350Nota = new ResultSetDecorator(queA350Nota.executeQuery());

			while (rsA350Nota.next()) {

				BackgroundProcess.getInstance().isCanceledProcess();

				// An A350 line is written only when this fills queMRegA360; a note that yields no
				// A360 items produces no A350 line.
				RegA360Bean regA360Bean = gravaRegistroA360(queMRegA360, rsA350Nota);

				// regA350
				if (!queMRegA360.isEmpty()) {
					QueMRegA350Bean mRegA350 = new QueMRegA350Bean();
					mRegA350.setReg("A350");

					if ("F".equals(rsA350Nota.getString("TIPPESSOA"))) {
						// CPF is left-padded to 11 digits and CNPJ to 14, e.g. "123" becomes
						// "00000000123".
						mRegA350.setCpf(StringUtils.padl(StringUtils.trim(rsA350Nota.getString("CGC_CPF")), 11, '0'));
						mRegA350.setCnpj("");
					} else {
						mRegA350.setCpf("");
						mRegA350.setCnpj(StringUtils.padl(StringUtils.trim(rsA350Nota.getString("CGC_CPF")), 14, '0'));
					}

					mRegA350.setCod_Mod(resultSetRegA350.getString("MODDOC"));
					mRegA350.setCod_Sit("00");
					mRegA350.setEcf_Cx(resultSetRegA350.getLong("NROCAIXA"));
					mRegA350.setEcf_Fab(resultSetRegA350.getString("NROSERIE"));
					mRegA350.setCro(resultSetRegA350.getLong("CONTREINICIO"));
					mRegA350.setCrz(resultSetRegA350.getLong("CONTZ"));
					mRegA350.setNum_Doc(rsA350Nota.getLong("NUMNOTA"));
					mRegA350.setDt_Doc(StringUtils.formatTimestamp(rsA350Nota.getTimestamp("DTNEG"), "ddMMyyyy"));
					mRegA350.setCfps(StringUtils.stringZero(regA360Bean.getCodCfps(), 4));
					mRegA350.setVl_Doc(rsA350Nota.getBigDecimal("VLRNOTA"));

					queTgfIte_Exc.setNamedParameter("NUNOTA", rsA350Nota.getInt("NUNOTA"));
					ResultSet rsTgfIte_Exc = new ResultSetDecorator(queTgfIte_Exc.executeQuery());

					mRegA350.setVl_Canc_Iss(rsTgfIte_Exc.getBigDecimal("VLRTOTSERV"));
					// The ICMS cancelled value is the A360 cancelled total plus the excluded
					// product total.
					mRegA350.setVl_Canc_Icms(regA360Bean.getDobVlCanc().add(rsTgfIte_Exc.getBigDecimal("VLRTOTPROD")));

					PersistenceHelper.closeResultSet(rsTgfIte_Exc);

					mRegA350.setVl_Desc_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Desc_Icms(regA360Bean.getDobVlDesc());
					mRegA350.setVl_Acmo_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Acmo_Icms(regA360Bean.getDobVlAcmo());
					mRegA350.setVl_Bc_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Isen_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Nt_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Rt_Iss(BigDecimal.ZERO);

					for (QueMRegA360Bean mRegA360 : queMRegA360) {

						BackgroundProcess.getInstance().isCanceledProcess();

						// The ISS cancelled total starts from the excluded service value set
						// above; the other ISS totals start at zero and add each item's value.
						mRegA350.setVl_Canc_Iss(mRegA350.getVl_Canc_Iss().add(mRegA360.getVl_Canc_I()));
						mRegA350.setVl_Desc_Iss(mRegA350.getVl_Desc_Iss().add(mRegA360.getVl_Desc_I()));
						mRegA350.setVl_Acmo_Iss(mRegA350.getVl_Acmo_Iss().add(mRegA360.getVl_Acmo_I()));
						mRegA350.setVl_Bc_Iss(mRegA350.getVl_Bc_Iss().add(mRegA360.getVl_Bc_Issqn_I()));

						mRegA350.setVl_Iss(mRegA350.getVl_Iss().add(mRegA360.getVl_Issqn_I()));
						mRegA350.setVl_Isen_Iss(mRegA350.getVl_Isen_Iss().add(mRegA360.getVl_Isen_Issqn_I()));
						mRegA350.setVl_Nt_Iss(mRegA350.getVl_Nt_Iss().add(mRegA360.getVl_Nt_Issqn_I()));
						mRegA350.setVl_Rt_Iss(mRegA350.getVl_Rt_Iss().add(mRegA360.getVl_Rt_Issqn_I()));
					}

					// Each overall value is the ICMS part plus the ISS part.
					mRegA350.setVl_Canc(mRegA350.getVl_Canc_Icms().add(mRegA350.getVl_Canc_Iss()));
					mRegA350.setVl_Desc(mRegA350.getVl_Desc_Icms().add(mRegA350.getVl_Desc_Iss()));
					mRegA350.setVl_Acmo(mRegA350.getVl_Acmo_Icms().add(mRegA350.getVl_Acmo_Iss()));

					insereLinhaTxt(mRegA350, mRegA350.getReg());

					qtdRegA350 += 1;
					qtdRegA360 += geraRegistroComum("A360", queMRegA360);

					// Clearing the list keeps the next note's items from being added to this
					// note's totals and A360 lines.
					queMRegA360.clear();
				}
			}
			PersistenceHelper.closeResultSet(rsA350Nota);

			// regA350Canceladas
			queA350Cancelada.setNamedParameter("CODEMP", codEmpresa);
			queA350Cancelada.setNamedParameter("DTNEG", resultSetRegA350.getDate("DTMOV"));
			queA350Cancelada.setNamedParameter("NROREDZ", resultSetRegA350.getInt("CONTZ"));
			queA350Cancelada.setNamedParameter("CODMAQ", resultSetRegA350.getInt("CODMAQ"));

			ResultSet rsA350Cancelada = new ResultSetDecorator(queA350Cancelada.executeQuery());

			// Cancelled notes are written with situation "02", zero amounts apart from Vl_Doc, and
			// no A360 lines. The CPF or CNPJ field they do not use is zero-filled instead of left
			// empty.
			while (rsA350Cancelada.next()) {

				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegA350Bean mRegA350 = new QueMRegA350Bean();
				mRegA350.setReg("A350");

				if ("F".equals(rsA350Cancelada.getString("TIPPESSOA"))) {
					mRegA350.setCpf(StringUtils.padl(StringUtils.trim(rsA350Cancelada.getString("CGC_CPF")), 11, '0'));
					mRegA350.setCnpj("00000000000000");
				} else {
					mRegA350.setCpf("00000000000");
					mRegA350.setCnpj(StringUtils.padl(StringUtils.trim(rsA350Cancelada.getString("CGC_CPF")), 14, '0'));
				}

				mRegA350.setCod_Mod(resultSetRegA350.getString("MODDOC"));
				mRegA350.setCod_Sit("02");
				mRegA350.setEcf_Cx(resultSetRegA350.getLong("NROCAIXA"));
				mRegA350.setEcf_Fab(resultSetRegA350.getString("NROSERIE"));
				mRegA350.setCro(resultSetRegA350.getLong("CONTREINICIO"));
				mRegA350.setCrz(resultSetRegA350.getLong("CONTZ"));
				mRegA350.setNum_Doc(rsA350Cancelada.getLong("NUMNOTA"));
				mRegA350.setDt_Doc(StringUtils.formatTimestamp(rsA350Cancelada.getTimestamp("DTNEG"), "ddMMyyyy"));

				queTgfIte_Exc.setNamedParameter("NUNOTA", rsA350Cancelada.getInt("NUNOTA"));
				ResultSet rsTgfIte_Exc = new ResultSetDecorator(queTgfIte_Exc.executeQuery());

				// For cancelled notes the CFPS comes from the excluded items query instead of from
				// the A360 items.
				mRegA350.setCfps(StringUtils.stringZero(rsTgfIte_Exc.getInt("CODCFPS"), 4));

				PersistenceHelper.closeResultSet(rsTgfIte_Exc);

				mRegA350.setVl_Doc(rsA350Cancelada.getBigDecimal("VLRNOTA"));
				mRegA350.setVl_Canc_Icms(BigDecimal.ZERO);
				mRegA350.setVl_Canc_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Canc(BigDecimal.ZERO);
				mRegA350.setVl_Desc_Icms(BigDecimal.ZERO);
				mRegA350.setVl_Desc_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Desc(BigDecimal.ZERO);
				mRegA350.setVl_Acmo_Icms(BigDecimal.ZERO);
				mRegA350.setVl_Acmo_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Acmo(BigDecimal.ZERO);
				mRegA350.setVl_Bc_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Isen_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Nt_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Rt_Iss(BigDecimal.ZERO);

				insereLinhaTxt(mRegA350, mRegA350.getReg());

				qtdRegA350 += 1;

			}

			PersistenceHelper.closeResultSet(rsA350Cancelada);
		} while (resultSetRegA350.next());
	}
}
