package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.estdimp.EstdImp;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableDouble;

public class SuperSintegraService {

	private EntityFacade entityFacade;
	private JdbcWrapper jdbc;
	private NativeSql queA350Nota;
	private NativeSql queA350Cancelada;
	private NativeSql queTgfIte_Exc;

	private int qtdRegC600;
	private int qtdRegC605;

	/**
	 * Expects resultSetRegC600 already positioned on a row: the do/while handles the current
	 * reduction Z first and only then advances. The caller keeps ownership of that result set, so
	 * it is not closed here.
	 */
	private void gravaRegistroC600(SuperSintegraBean params, BigDecimal codEmpresa, ResultSet resultSetRegC600)
			throws Exception {
		ResultSet rsA350Nota = null;
		ResultSet rsA350Cancelada = null;
		List<QueMRegC605Bean> queMRegC605 = new ArrayList<>();

		EstdImp dmImpostos = new EstdImp(jdbc, entityFacade);

		try {
			// Passed to gravaRegistroC605 alongside the item list and read back below as the ISS
			// discount, cancellation and addition values.
			MutableDouble dobVLDESC = new MutableDouble();
			MutableDouble dobVLCANC = new MutableDouble();
			MutableDouble dobVLACMO = new MutableDouble();

			do {
				BackgroundProcess.getInstance().isCanceledProcess();

				queA350Nota.setNamedParameter("CODEMP", codEmpresa);
				queA350Nota.setNamedParameter("DTNEG", resultSetRegC600.getDate("DTMOV"));
				queA350Nota.setNamedParameter("NROREDZ", resultSetRegC600.getInt("CONTZ"));
				queA350Nota.setNamedParameter("CODMAQ", resultSetRegC600.getInt("CODMAQ"));
				rsA350Nota = new ResultSetDecorator(queA350Nota.executeQuery());

				while (rsA350Nota.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();

					gravaRegistroC605(params, dmImpostos, dobVLDESC, dobVLCANC, dobVLACMO, resultSetRegC600, rsA350Nota,
							queMRegC605);

					// A C600 line is written only for notes that produced at least one C605 item.
					if (!queMRegC605.isEmpty()) {
						QueMRegC600Bean mRegC600 = new QueMRegC600Bean();

						mRegC600.setReg("C600");

						String cpfCnpjAdquirente = StringUtils
								.trim(rsA350Nota.getString("CPFCNPJADQUIRENTE"));
						if (!"".equals(cpfCnpjAdquirente)) {
							// An acquirer document of up to 11 characters is taken as CPF, longer
							// as CNPJ. Both are left-padded with zeros and cut to size, so "12345"
							// becomes "00000012345".
							if (cpfCnpjAdquirente.length() <= 11) {
								mRegC600.setCpf(
										StringUtils.padl(StringUtils.trim(cpfCnpjAdquirente), 11, '0').substring(0, 11));
								mRegC600.setCnpj("");
							} else {
								mRegC600.setCpf("");
								mRegC600.setCnpj(StringUtils.padl(StringUtils.trim(cpfCnpjAdquirente), 14, '0')
										.substring(0, 14));
							}
						} else {
							// Without an acquirer document, the partner's CGC_CPF is used, and
							// TIPPESSOA "F" selects CPF. This value is padded but not truncated.
							if ("F".equals(rsA350Nota.getString("TIPPESSOA"))) {
								mRegC600.setCpf(
										StringUtils.padl(StringUtils.trim(rsA350Nota.getString("CGC_CPF")), 11, '0'));
								mRegC600.setCnpj("");
							} else {
								mRegC600.setCpf("");
								mRegC600.setCnpj(
										StringUtils.padl(StringUtils.trim(rsA350Nota.getString("CGC_CPF")), 14, '0'));
							}
						}

						mRegC600.setCod_Mod(resultSetRegC600.getString("MODDOC"));
						mRegC600.setCod_Sit("00");
						mRegC600.setEcf_Cx(resultSetRegC600.getLong("NROCAIXA"));
						mRegC600.setEcf_Fab(resultSetRegC600.getString("NROSERIE"));
						mRegC600.setCro(resultSetRegC600.getLong("CONTREINICIO"));
						mRegC600.setCrz(resultSetRegC600.getLong("CONTZ"));
						mRegC600.setNum_Doc(rsA350Nota.getLong("NUMNOTA"));
						mRegC600.setDt_Doc(StringUtils.formatTimestamp(rsA350Nota.getTimestamp("DTNEG"), "ddMMyyyy"));
						mRegC600.setVl_Doc(rsA350Nota.getBigDecimal("VLRNOTA"));

						// Valores cancelados de serviços e produtos da nota
						queTgfIte_Exc.setNamedParameter("NUNOTA", rsA350Nota.getInt("NUNOTA"));
						ResultSet rsTgfIte_Exc = new ResultSetDecorator(queTgfIte_Exc.executeQuery());
						// With no row here, neither cancellation field is set. Vl_Canc_Icms starts
						// at VLRTOTPROD because the C605 loop adds onto it.
						if (rsTgfIte_Exc.next()) {
							mRegC600.setVl_Canc_Iss(BigDecimalUtil
									.getRounded(new BigDecimal(dobVLCANC.doubleValue()).add(rsTgfIte_Exc.getBigDecimal("VLRTOTSERV")), 2));
							mRegC600.setVl_Canc_Icms(rsTgfIte_Exc.getBigDecimal("VLRTOTPROD"));
						}
						PersistenceHelper.closeResultSet(rsTgfIte_Exc);
						// new BigDecimal(double) keeps the binary fraction, so 0.1 arrives as
						// 0.1000000000000000055…. Rounding to 2 places brings it back to 0.10.
						mRegC600.setVl_Desc_Iss(BigDecimalUtil.getRounded(new BigDecimal(dobVLDESC.doubleValue()), 2));
						mRegC600.setVl_Desc_Icms(BigDecimal.ZERO);
						mRegC600.setVl_Acmo_Iss(BigDecimalUtil.getRounded(new BigDecimal(dobVLACMO.doubleValue()), 2));
						mRegC600.setVl_Acmo_Icms(BigDecimal.ZERO);
						mRegC600.setVl_Iss(BigDecimal.ZERO);
						mRegC600.setVl_Bc_Icms(BigDecimal.ZERO);
						mRegC600.setVl_Icms(BigDecimal.ZERO);
						mRegC600.setVl_Isen(BigDecimal.ZERO);
						mRegC600.setVl_Nt(BigDecimal.ZERO);
						mRegC600.setVl_St(BigDecimal.ZERO);

						for (QueMRegC605Bean mRegC605 : queMRegC605) {
							BackgroundProcess.getInstance().isCanceledProcess();

							mRegC600.setVl_Canc_Icms(mRegC600.getVl_Canc_Icms().add(mRegC605.getVl_Canc_I()));
							mRegC600.setVl_Desc_Icms(mRegC600.getVl_Desc_Icms().add(mRegC605.getVl_Desc_I()));
							mRegC600.setVl_Acmo_Icms(mRegC600.getVl_Acmo_Icms().add(mRegC605.getVl_Acmo_I()));
							mRegC600.setVl_Bc_Icms(mRegC600.getVl_Bc_Icms().add(mRegC605.getVl_Bc_Icms_I()));
							mRegC600.setVl_Icms(mRegC600.getVl_Icms().add(mRegC605.getVl_Icms_I()));
							mRegC600.setVl_Isen(mRegC600.getVl_Isen().add(mRegC605.getVl_Isen_I()));
							mRegC600.setVl_Nt(mRegC600.getVl_Nt().add(mRegC605.getVl_Nt_I()));
							mRegC600.setVl_St(mRegC600.getVl_St().add(mRegC605.getVl_St_I()));
						}

						// These totals must follow the C605 loop, because they add the summed ICMS
						// parts to the ISS parts.
						mRegC600.setVl_Canc(mRegC600.getVl_Canc_Icms().add(mRegC600.getVl_Canc_Iss()));
						mRegC600.setVl_Desc(mRegC600.getVl_Desc_Icms().add(mRegC600.getVl_Desc_Iss()));
						mRegC600.setVl_Acmo(mRegC600.getVl_Acmo_Icms().add(mRegC600.getVl_Acmo_Iss()));

						// The C600 line goes out before its C605 lines, so children follow their
						// parent.
						insereLinhaTxt(mRegC600, mRegC600.getReg());
						qtdRegC600++;

						// Adds the number of C605 lines written for this note.
						qtdRegC605 += geraRegistroComum("C605", queMRegC605);
					}
					// Cleared after every note, written or not, so items never carry over to the
					// next note.
					queMRegC605.clear();
				}

				queA350Cancelada.setNamedParameter("CODEMP", codEmpresa);
				queA350Cancelada.setNamedParameter("DTNEG", resultSetRegC600.getDate("DTMOV"));
				queA350Cancelada.setNamedParameter("NROREDZ", resultSetRegC600.getInt("CONTZ"));
				queA350Cancelada.setNamedParameter("CODMAQ", resultSetRegC600.getInt("CODMAQ"));
				rsA350Cancelada = new ResultSetDecorator(queA350Cancelada.executeQuery());

				while (rsA350Cancelada.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();

					QueMRegC600Bean mRegC600 = new QueMRegC600Bean();

					mRegC600.setReg("C600");

					if ("F".equals(rsA350Cancelada.getString("TIPPESSOA"))) {
						mRegC600.setCpf(
								StringUtils.padl(StringUtils.trim(rsA350Cancelada.getString("CGC_CPF")), 11, '0'));
						mRegC600.setCnpj("");
					} else {
						mRegC600.setCpf("");
						mRegC600.setCnpj(
								StringUtils.padl(StringUtils.trim(rsA350Cancelada.getString("CGC_CPF")), 14, '0'));
					}

					mRegC600.setCod_Mod(resultSetRegC600.getString("MODDOC"));
					// Notes from the cancelled query get situation "02", have every value zeroed,
					// and produce no C605 lines.
					mRegC600.setCod_Sit("02");
					mRegC600.setEcf_Cx(resultSetRegC600.getLong("NROCAIXA"));
					mRegC600.setEcf_Fab(resultSetRegC600.getString("NROSERIE"));
					mRegC600.setCro(resultSetRegC600.getLong("CONTREINICIO"));
					mRegC600.setCrz(resultSetRegC600.getLong("CONTZ"));
					mRegC600.setNum_Doc(rsA350Cancelada.getLong("NUMNOTA"));
					mRegC600.setDt_Doc(StringUtils.formatTimestamp(rsA350Cancelada.getTimestamp("DTNEG"), "ddMMyyyy"));
					mRegC600.setVl_Doc(rsA350Cancelada.getBigDecimal("VLRNOTA"));

					mRegC600.setVl_Canc_Icms(BigDecimal.ZERO);
					mRegC600.setVl_Canc_Iss(BigDecimal.ZERO);
					mRegC600.setVl_Canc(BigDecimal.ZERO);
					mRegC600.setVl_Desc_Icms(BigDecimal.ZERO);
					mRegC600.setVl_Desc_Iss(BigDecimal.ZERO);
					mRegC600.setVl_Desc(BigDecimal.ZERO);
					mRegC600.setVl_Acmo_Icms(BigDecimal.ZERO);
					mRegC600.setVl_Acmo_Iss(BigDecimal.ZERO);
					mRegC600.setVl_Acmo(BigDecimal.ZERO);
					mRegC600.setVl_Iss(BigDecimal.ZERO);
					mRegC600.setVl_Bc_Icms(BigDecimal.ZERO);
					mRegC600.setVl_Icms(BigDecimal.ZERO);
					mRegC600.setVl_Isen(BigDecimal.ZERO);
					mRegC600.setVl_Nt(BigDecimal.ZERO);
					mRegC600.setVl_St(BigDecimal.ZERO);

					insereLinhaTxt(mRegC600, mRegC600.getReg());
					qtdRegC600++;
				}

			} while (resultSetRegC600.next());

		} finally {
			// Only the last result set from each query is closed here.
			PersistenceHelper.closeResultSet(rsA350Nota);
			PersistenceHelper.closeResultSet(rsA350Cancelada);
		}
	}

}
