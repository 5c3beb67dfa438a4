package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliContas0500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliProcesso1010Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.DadosConta;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0140Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0600Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg1010Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg1300Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg1700Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg1900Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

/**
 * Writes blocks 0, 1 and 9 of the PIS/COFINS file. For each record type it keeps a count that
 * feeds the block closing lines (x990), the 9900 summary and the 9999 file total.
 */
public class EfdPisCofinsFileService
{
	/**
	 * Day, month and four-digit year with no separators.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "ddMMyyyy" );
	private LivDEFD dmEFD = null;

	private int qtdRegBloco0;
	private int qtdReg0000;
	private int qtdReg0035;
	private int qtdReg0001;
	private int qtdReg0100;
	private int qtdReg0110;
	private int qtdReg0111;
	private int qtdReg0140;
	private int qtdReg0145;
	private int qtdReg0150;
	private int qtdReg0190;
	private int qtdReg0200;
	private int qtdReg0205;
	private int qtdReg0206;
	private int qtdReg0208;
	private int qtdReg0400;
	private int qtdReg0450;
	private int qtdReg0500;
	private int qtdReg0600;
	private int qtdReg0990;

	private int qtdRegBloco1;
	private int qtdReg1001;
	private int qtdReg1010;
	private int qtdReg1020;
	private int qtdReg1100;
	private int qtdReg1300;
	private int qtdReg1500;
	private int qtdReg1700;
	private int qtdReg1900;
	private int qtdReg1990;

	private int qtdRegBloco9;
	private int qtdReg9001;
	private int qtdReg9900;
	private int qtdReg9990;
	private int qtdReg9999;
	private int qtdRegBlocoA;
	private int qtdRegBlocoC;
	private int qtdRegBlocoD;
	private int qtdRegBlocoF;
	private int qtdRegBlocoM;
	private int qtdRegBlocoP;
	private int qtdTotReg;

	private void geraBloco0( EfdPisConfinsBean parametros ) throws Exception
	{
		if ( this.dmEFD.blocoMarcado( "0" ) )
		{
			if ( this.dmEFD.registroMarcado( "0000" ) )
			{
				// The counters are instance fields, so they are reset on every pass. Otherwise
				// totals would carry over between runs.
				this.qtdReg0000 = 0;
				this.qtdReg0001 = 0;
				this.qtdReg0035 = 0;
				this.qtdReg0100 = 0;
				this.qtdReg0110 = 0;
				this.qtdReg0111 = 0;
				this.qtdReg0140 = 0;
				this.qtdReg0145 = 0;
				this.qtdReg0150 = 0;
				this.qtdReg0190 = 0;
				this.qtdReg0200 = 0;
				this.qtdReg0205 = 0;
				this.qtdReg0206 = 0;
				this.qtdReg0208 = 0;
				this.qtdReg0400 = 0;
				this.qtdReg0450 = 0;
				this.qtdReg0500 = 0;
				this.qtdReg0600 = 0;
				this.qtdReg0990 = 0;

				geraRegistro0000( parametros );
				
				if ( this.dmEFD.registroMarcado( "0001" ) )
				{
					InsereLinhaBloco0( "|0001|0|" );
					this.qtdReg0001 = 1;
					this.dmEFD.gravaRegistro9900( "0001", this.qtdReg0001 );

					geraRegistro0035( parametros.getCodEmpresa() );
					geraRegistro0100( parametros.getCodEmpresa() );
					geraRegistro0110( parametros );
					GravaRegistro0140( parametros.getCodEmpresa() );

					// When no branch (0140) rows were collected, the 0145, 0150, 0190, 0200, 0400
					// and 0450 data are gathered under key zero and written directly. The write
					// order below fixes their order in the file, whatever order they were gathered
					// in.
					if ( this.dmEFD.queMReg0140.isEmpty() )
					{
						gravaRegistro0145( BigDecimal.ZERO, parametros );
						gravaRegistro0150( BigDecimal.ZERO );
						gravaRegistro0200( BigDecimal.ZERO, parametros );
						gravaRegistro0190( BigDecimal.ZERO );
						gravaRegistro0400( BigDecimal.ZERO, parametros.getDtFinal() );
						gravaRegistro0450( BigDecimal.ZERO );

						this.qtdReg0145 += geraRegistroComum( "0145", this.dmEFD.queMReg0145 );
						this.qtdReg0150 += geraRegistro0150();
						this.qtdReg0190 += geraRegistroComum( "0190", this.dmEFD.queMReg0190 );
						this.qtdReg0200 += geraRegistro0200();
						Collections.sort( this.dmEFD.queMReg0400 );
						this.qtdReg0400 += geraRegistroComum( "0400", this.dmEFD.queMReg0400 );
						this.qtdReg0450 = geraRegistroComum( "0450", this.dmEFD.queMReg0450 );
					}
					else
					{
						// Gera informações da Filial(0140)
						this.qtdReg0140 += geraRegistro0140( parametros );

						// Gera informações de Contas(0500)
						gravaRegistro0500( parametros );

						// Gera informações de Centro de Custo(0600)
						gravaRegistro0600( parametros );
					}

					// Counts are recorded after either branch. In the zero-key branch, 0140 stays
					// at the 0 set by the reset above.
					this.dmEFD.gravaRegistro9900( "0140", this.qtdReg0140 );
					this.dmEFD.gravaRegistro9900( "0145", this.qtdReg0145 );
					this.dmEFD.gravaRegistro9900( "0150", this.qtdReg0150 );
					this.dmEFD.gravaRegistro9900( "0190", this.qtdReg0190 );
					this.dmEFD.gravaRegistro9900( "0200", this.qtdReg0200 );
					this.dmEFD.gravaRegistro9900( "0205", this.qtdReg0205 );
					this.dmEFD.gravaRegistro9900( "0206", this.qtdReg0206 );
					this.dmEFD.gravaRegistro9900( "0400", this.qtdReg0400 );
					this.dmEFD.gravaRegistro9900( "0450", this.qtdReg0450 );
					this.dmEFD.gravaRegistro9900( "0500", this.qtdReg0500 );
					this.dmEFD.gravaRegistro9900( "0600", this.qtdReg0600 );

					// The queues are emptied once written so a later pass starts empty. 0500 is
					// cleared at the start of its own method and 0600 at the end of its own.
					this.dmEFD.queMReg0140.clear();
					this.dmEFD.queMReg0145.clear();
					this.dmEFD.queMReg0150.clear();
					this.dmEFD.queMReg0190.clear();
					this.dmEFD.queMReg0200.clear();
					this.dmEFD.queMReg0205.clear();
					this.dmEFD.queMReg0206.clear();
					this.dmEFD.queMReg0400.clear();
					this.dmEFD.queMReg0450.clear();
				}

				// The closing line counts itself in the block total.
				if ( this.dmEFD.registroMarcado( "0990" ) )
				{
					this.qtdReg0990 = 1;
				}

				// The block total includes the 0990 closing line itself. With only 0000, 0001 and
				// 0990 marked, it is 3.
				this.qtdRegBloco0 = this.qtdReg0000 + this.qtdReg0001 + this.qtdReg0035 +
						this.qtdReg0100 + this.qtdReg0110 + this.qtdReg0111 + this.qtdReg0140 + this.qtdReg0145 +
						this.qtdReg0150 + this.qtdReg0190 + this.qtdReg0200 + this.qtdReg0205 + this.qtdReg0206 + 
						this.qtdReg0208 + this.qtdReg0400 + this.qtdReg0450 + this.qtdReg0500 + this.qtdReg0600 +
						this.qtdReg0990;

				// The 9900 count for 0990 is recorded even when the closing line itself is not
				// generated.
				if ( this.dmEFD.podeGerar( "0990" ) )
				{
					geraTotalizador( "0990", this.qtdRegBloco0 );
				}
				this.dmEFD.gravaRegistro9900( "0990", this.qtdReg0990 );
			}
		}
	}
	
	private void gravaRegistro0500( EfdPisConfinsBean params ) throws Exception
	{
		if ( !this.dmEFD.registroMarcado( "0500" ) )
		{
			return;
		}

		// With no accounts, or when preparation fails, nothing is written and the count keeps the
		// 0 from the block reset.
		if ( ( this.dmEFD.cliContas0500.isEmpty() )
				|| ( !this.dmEFD.preparaContas0500( params.getDtInicial(), params.getDtFinal() ) ) )
		{
			return;
		}

		this.dmEFD.queMReg0500.clear();
		String key = "";

		// An account is looked up by "plan company-account code", for example "1-1.01.001".
		// Without a match, only the code and CNPJ are filled.
		for (String key0500 : this.dmEFD.cliContas0500.keySet())
		{
			CliContas0500Bean cli0500 = this.dmEFD.cliContas0500.get( key0500 );
			queMReg0500Bean reg0500 = new queMReg0500Bean();

			key = cli0500.getCodEmpPlaCta() + "-" + cli0500.getCtaCtb();

			if ( this.dmEFD.cliContasEmp0500.containsKey( key ) )
			{
				DadosConta dadosConta = this.dmEFD.cliContasEmp0500.get( key );

				reg0500.setReg( "0500" );
				reg0500.setDtAlt( ( dadosConta.getDtIncAlt() == null ) ? "" : DATE_FORMAT.format( dadosConta.getDtIncAlt() ) );
				reg0500.setCodNatCC( StringUtils.trim( dadosConta.getCodGrupoCta() ) );
				// Only "S" marks an analytic account ("A"). Any other value, including null, gives
				// "S".
				reg0500.setIndCta( "S".equals( dadosConta.getAnalitica() ) ? "A" : "S" );
				reg0500.setNivel( dadosConta.getGrau() );
				reg0500.setCodCta( StringUtils.trim( dadosConta.getCtaCtb() ) );
				reg0500.setNomeCta( StringUtils.trim( dadosConta.getDescrCta() ) );
				reg0500.setCodCtaRef( StringUtils.trim( dadosConta.getCodCtaRef() ) );
				reg0500.setCnpjEst( cli0500.getCgc() );
			}
			else
			{
				reg0500.setReg( "0500" );
				reg0500.setCodCta( cli0500.getCtaCtb() );
				reg0500.setCnpjEst( cli0500.getCgc() );
			}

			this.dmEFD.queMReg0500.add( reg0500 );
		}

		// Sorted by the bean's natural order before writing. 0400 is sorted the same way above.
		Collections.sort( this.dmEFD.queMReg0500 );

		this.qtdReg0500 = geraRegistroComum( "0500", this.dmEFD.queMReg0500 );
	}

	private void gravaRegistro0600( EfdPisConfinsBean parametro ) throws Exception
	{
		ResultSetDecorator rs_queDadosCCusto;

		if ( !this.dmEFD.registroMarcado( "0600", "" ) )
		{
			return;
		}
		this.dmEFD.queMReg0600.clear();

		if ( this.dmEFD.cliCCusto0600.size() == 0 )
		{
			// An empty list gets -1, so the IN clause built below always has at least one value.
			this.dmEFD.cliCCusto0600.add( BigDecimal.valueOf( -1L ) );
		}

		StringUtils.replaceString( "${IN_CODCENCUS}", SQLUtils.buildINClauseByValues( "CUS.CODCENCUS", this.dmEFD.cliCCusto0600 ), this.dmEFD.queDadosCCusto.getSqlBuf(), false );

		this.dmEFD.queDadosCCusto.setNamedParameter( "DTINI", parametro.getDtInicial() );
		this.dmEFD.queDadosCCusto.setNamedParameter( "DTFIM", parametro.getDtFinal() );

		rs_queDadosCCusto = null;
		try
		{
			rs_queDadosCCusto = new ResultSetDecorator( this.dmEFD.queDadosCCusto.executeQuery(), "queDadosCCusto" );

			while ( rs_queDadosCCusto.next() )
			{
				// The background process state is checked on every row while the query is read.
				BackgroundProcess.getInstance().isCanceledProcess();

				Timestamp dtAlteracao = null;
				String descrCenCus = null;

				dtAlteracao = rs_queDadosCCusto.getTimestamp( "DTINCALT" );
				descrCenCus = rs_queDadosCCusto.getString( "DESCRCENCUS" );

				// When no change date is stored, the start of the period is used instead.
				if ( dtAlteracao == null ) {
					dtAlteracao = parametro.getDtInicial();
				}
				queMReg0600Bean mReg0600 = new queMReg0600Bean();

				mReg0600.setReg( "0600" );
				mReg0600.setDtAlt( StringUtils.formatTimestamp( dtAlteracao, "ddMMyyyy" ) );
				// A code of 0, which JDBC getLong also returns for SQL NULL, leaves the field
				// empty.
				mReg0600.setCodCcus( rs_queDadosCCusto.getLong( "CODCENCUS" ) != 0L ? Long.toString( rs_queDadosCCusto.getLong( "CODCENCUS" ) ) : "" );
				mReg0600.setCcus( StringUtils.trim(descrCenCus ) );

				this.dmEFD.queMReg0600.add( mReg0600 );
			}
		}
		finally
		{
			// The result set is closed even if reading a row throws.
			JdbcUtils.closeResultSet( rs_queDadosCCusto );
		}

		this.qtdReg0600 = geraRegistroComum( "0600", this.dmEFD.queMReg0600 );

		this.dmEFD.queMReg0600.clear();
	}

	private void GravaRegistro0140( BigDecimal codEmp ) throws Exception
	{
		ResultSet rs_queReg0140;
		queMReg0140Bean reg0140;

		if ( !this.dmEFD.registroMarcado( "0140" ) )
		{
			return;
		}
		this.dmEFD.queMReg0140.clear();

		for ( BigDecimal CODEMP : this.dmEFD.cliEmp0140 )
		{
			BackgroundProcess.getInstance().isCanceledProcess();

			rs_queReg0140 = this.dmEFD.AbreReg0140( CODEMP );
			try
			{
				// A company with no row is skipped, and only the first row is used. The finally
				// block still closes the result set on continue.
				if ( !rs_queReg0140.next() )
				{
					continue;
				}
				reg0140 = new queMReg0140Bean();

				reg0140.setREG( "0140" );
				// Codes are left-padded with zeros. Company 12 becomes "000000012", the CNPJ is
				// padded to 14 digits and the municipality code to 7.
				reg0140.setCOD_EST( StringUtils.padl( rs_queReg0140.getBigDecimal( "CODEMP" ), 9, '0' ) );
				reg0140.setNOME( rs_queReg0140.getString( "RAZAOSOCIAL" ) );
				reg0140.setCNPJ( StringUtils.padl( rs_queReg0140.getString( "CGC" ).trim(), 14, '0' ) );
				reg0140.setUF( rs_queReg0140.getString( "UF" ) );
				// An IE containing "ISENTO" is written as an empty field.
				reg0140.setIE( rs_queReg0140.getString( "INSCESTAD" ).contains( "ISENTO" ) ? "" : rs_queReg0140.getString( "INSCESTAD" ) );
				reg0140.setCOD_MUN( StringUtils.padl( rs_queReg0140.getBigDecimal( "CODMUNFIS" ), 7, '0' ) );
				reg0140.setIM( rs_queReg0140.getString( "INSCMUN" ) );
				// A blank SUFRAMA code gives an empty field. Otherwise it is padded to 9
				// characters.
				reg0140.setSUFRAMA( rs_queReg0140.getString( "CODSUFRAMA" ).trim().isEmpty() ? "" : StringUtils.pad( rs_queReg0140.getString( "CODSUFRAMA" ), 9 ) );
				// The raw company code is kept as the key for linking later records to this
				// branch.
				reg0140.setCHAVE( rs_queReg0140.getBigDecimal( "CODEMP" ) );

				this.dmEFD.queMReg0140.add( reg0140 );
			}
			finally
			{
				this.dmEFD.CloseReg0140( rs_queReg0140 );
			}
		}
	}

	private void geraBloco1( EfdPisConfinsBean params ) throws Exception
	{
		if ( !this.dmEFD.blocoMarcado( "1" ) )
		{
			return;
		}
		this.qtdReg1001 = 0;
		this.qtdReg1010 = 0;
		this.qtdReg1020 = 0;
		this.qtdReg1100 = 0;
		this.qtdReg1300 = 0;
		this.qtdReg1500 = 0;
		this.qtdReg1700 = 0;
		this.qtdReg1990 = 0;

		if ( this.dmEFD.registroMarcado( "1001" ) )
		{
			geraRegistro1001( params.getCodEmpresa() );
		}

		if ( this.dmEFD.registroMarcado( "1010" ) )
		{
			geraRegistro1010( params.getCodEmpresa() );
		}

		if ( this.dmEFD.registroMarcado( "1020" ) )
		{
			geraRegistro1020( params.getCodEmpresa() );
		}

		if ( this.dmEFD.registroMarcado( "1990" ) )
		{
			this.qtdReg1990 = 1;
		}

		this.qtdReg1300 = geraRegistro1300();
		this.qtdReg1700 = geraRegistro1700();
		this.qtdReg1900 = geraRegistro1900();

		if ( this.dmEFD.registroMarcado( "1990" ) )
		{
			this.qtdReg1990 = 1;
		}
		this.qtdRegBloco1 = this.qtdReg1001 + this.qtdReg1010 + this.qtdReg1020 + this.qtdReg1100 + this.qtdReg1300 +
				this.qtdReg1500 + this.qtdReg1700 + this.qtdReg1900 + this.qtdReg1990;

		this.dmEFD.gravaRegistro9900( "1001", this.qtdReg1001 );
		this.dmEFD.gravaRegistro9900( "1010", this.qtdReg1010 );
		this.dmEFD.gravaRegistro9900( "1020", this.qtdReg1020 );
		this.dmEFD.gravaRegistro9900( "1300", this.qtdReg1300 );
		this.dmEFD.gravaRegistro9900( "1700", this.qtdReg1700 );
		this.dmEFD.gravaRegistro9900( "1900", this.qtdReg1900 );

		if ( this.dmEFD.podeGerar( "1990" ) )
		{
			geraTotalizador( "1990", this.qtdRegBloco1 );
		}
		this.dmEFD.gravaRegistro9900( "1990", this.qtdReg1990 );
	}

	private int geraRegistro1300() throws Exception
	{
		if ( !this.dmEFD.registroMarcado( "1300" ) )
		{
			return 0;
		}
		int result = 0;

		// One line per map entry, in the map's iteration order. The returned count equals the
		// number of entries.
		for ( String key : this.dmEFD.queMReg1300.keySet() )
		{
			queMReg1300Bean reg1300 = this.dmEFD.queMReg1300.get( key );
			insereLinhaTxt( reg1300, reg1300.getReg() );

			result++;
		}
		return result;
	}

	private int geraRegistro1700() throws Exception
	{
		if ( !this.dmEFD.registroMarcado( "1700" ) )
		{
			return 0;
		}
		int result = 0;

		for ( String key : this.dmEFD.queMReg1700.keySet() )
		{
			queMReg1700Bean reg1700 = this.dmEFD.queMReg1700.get( key );
			insereLinhaTxt( reg1700, reg1700.getReg() );

			result++;
		}
		return result;
	}

	private int geraRegistro1900() throws Exception
	{
		if ( !this.dmEFD.registroMarcado( "1900" ) )
		{
			return 0;
		}
		int result = 0;

		for ( String key : this.dmEFD.queMReg1900.keySet() )
		{
			queMReg1900Bean reg1900 = this.dmEFD.queMReg1900.get( key );
			insereLinhaTxt( reg1900, reg1900.getReg() );

			result++;
		}
		return result;
	}

	private int geraRegistro1020( BigDecimal codEmp ) throws Exception
	{
		if ( !this.dmEFD.registroMarcado( "1020" ) )
		{
			return 0;
		}

		return 0;
	}

	private int geraRegistro1010( BigDecimal codEmp ) throws Exception
	{
		int result = 0;
		ResultSet rsProcesso = null;
		queMReg1010Bean reg1010;

		if ( !this.dmEFD.registroMarcado( "1010" ) )
		{
			return result;
		}

		List<CliProcesso1010Bean> cliProcesso = this.dmEFD.cliProcesso1010PorEmp.get( codEmp );

		if ( cliProcesso != null )
		{
			for ( CliProcesso1010Bean proc1010 : cliProcesso )
			{
				reg1010 = new queMReg1010Bean();

				// Only processes with origin 1 are looked up, and only the first matching row is
				// used. A process without a row produces no line.
				if ( proc1010.getIndOrigProc().intValue() == 1 )
				{
					this.dmEFD.queDadosProcesso.setNamedParameter( "NUPROCESSO", proc1010.getNuProcesso() );
					this.dmEFD.queDadosProcesso.setNamedParameter( "SEQUENCIA", proc1010.getSequencia() );

					// Define que o Statement pode ser reutilizado.
					this.dmEFD.queDadosProcesso.setReuseStatements( true );

					rsProcesso = new ResultSetDecorator( this.dmEFD.queDadosProcesso.executeQuery(), "queDadosProcesso" );

					if ( rsProcesso.next() )
					{
						reg1010.setReg( "1010" );
						reg1010.setNumProc( rsProcesso.getString( "NUMPROCESSO" ) );
						// The judicial section is written as "city / UF".
						String key = String.format( "%s / %s", new Object[] { rsProcesso.getString( "NOMECID" ), rsProcesso.getString( "UF" ) } );
						reg1010.setIdSecJud( key );
						reg1010.setIdVara( rsProcesso.getString( "CODIDENTVARA" ) );
						// The action nature is zero-padded to two characters, so "1" becomes "01".
						reg1010.setIndNatAcao( org.apache.commons.lang.StringUtils.leftPad( rsProcesso.getString( "INDNATACAOJUD" ), 2, "0" ) );
						reg1010.setDescDecJud( rsProcesso.getString( "DESCRDECISAO" ) );
						reg1010.setDtSentJud( DATE_FORMAT.format( rsProcesso.getTimestamp( "DTDECISAO" ) ) );

						this.dmEFD.queMReg1010.add( reg1010 );
					}
				}
			}
		}
		JdbcUtils.closeResultSet( rsProcesso );

		this.qtdReg1010 = geraRegistroComum( "1010", this.dmEFD.queMReg1010 );

		return this.qtdReg1010;
	}

	private void geraBloco9( EfdPisConfinsBean params ) throws Exception
	{
		if ( !this.dmEFD.blocoMarcado( "9" ) )
		{
			return;
		}
		this.qtdReg9001 = 0;
		this.qtdReg9900 = 0;
		this.qtdReg9990 = 0;
		this.qtdReg9999 = 0;

		geraRegistro9001( params.getCodEmpresa() );

		if ( this.dmEFD.registroMarcado( "9990" ) )
		{
			this.qtdReg9990 = 1;
		}

		this.dmEFD.gravaRegistro9900( "9990", this.qtdReg9990 );

		if ( this.dmEFD.registroMarcado( "9999" ) )
		{
			this.qtdReg9999 = 1;
		}

		this.dmEFD.gravaRegistro9900( "9999", this.qtdReg9999 );

		// The 9990 and 9999 counts are recorded above, before the 9900 lines are written, so both
		// appear among them. The 9900 line that describes itself is added after: with 20 lines
		// written, it reports 21.
		this.qtdReg9900 = geraRegistro9900( params.getCodEmpresa() );

		if ( this.dmEFD.registroMarcado( "9900" ) )
		{
			this.qtdReg9900 += 1;

			this.dmEFD.InsereLinhaEFD( "|9900|9900|" + this.qtdReg9900 + '|' );
		}

		// The block 9 total includes the 9990 and 9999 lines themselves.
		this.qtdRegBloco9 = this.qtdReg9001 + this.qtdReg9900 + this.qtdReg9990 + this.qtdReg9999;

		if ( this.dmEFD.podeGerar( "9990" ) )
		{
			geraTotalizador( "9990", this.qtdRegBloco9 );
		}

		// The file total adds the block totals as they stand at this point, including those for
		// blocks A, C, D, F, M and P.
		this.qtdTotReg = this.qtdRegBloco0 + this.qtdRegBlocoA + this.qtdRegBlocoC + this.qtdRegBlocoD + this.qtdRegBlocoF + this.qtdRegBlocoM + this.qtdRegBlocoP + this.qtdRegBloco1 + this.qtdRegBloco9;

		if ( this.dmEFD.podeGerar( "9999" ) )
		{
			geraTotalizador( "9999", this.qtdTotReg );
		}
	}
}
