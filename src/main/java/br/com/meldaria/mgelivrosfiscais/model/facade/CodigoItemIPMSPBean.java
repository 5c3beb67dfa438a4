/*
 * Imports a pipe-delimited .txt table of item codes into the "CodigoItemIPM" entity, reading a
 * file uploaded earlier and kept in the HTTP session. importarTabelaIPM fetches the upload by
 * session key, checks the extension, copies the bytes to a temporary file and hands it to
 * importarTabela. That method skips the header and parses each remaining line through
 * getDadosImportacao. It then inserts or updates by (CODUF, CODIGOITEM), resolving the state from
 * the first two characters of the item code via a TSIUFS map. A bad line aborts the import with
 * rollback; otherwise the written count is returned in the response.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.jdom.Element;

public class CodigoItemIPMSPBean extends BaseSPBean implements SessionBean {

	private SessionContext session;
	/**
	 * Shared template that is never parsed with directly; each call clones it, because
	 * SimpleDateFormat is not thread-safe.
	 */
	private static final SimpleDateFormat ddMMyyyyFormat = new SimpleDateFormat("ddMMyyyy");

	
	public void importarTabelaIPM(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		File file = null;
		
		try {
			
			hnd = JapeSession.open();

			SPBeanUtils.setupContext(ctx);
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Session closed in finally along with the Jape session.
			jdbc.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// Key under which the upload was stored in the HTTP session.
			String chaveSessao = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(params, "CHAVESESSAO"));
			boolean manterRegistroImportacao = XMLUtils.getAttributeAsBoolean(params, "MANTERREGISTROIMPORTACAO");
			
			HttpSession session = ctx.getHttpRequest().getSession();
			// The upload is looked up on the session returned by MGESession.getSessaoPai.
			session = MGESession.getSessaoPai(session);
			
			FileItem fileItem = (FileItem) session.getAttribute(chaveSessao);
			
			// Verifica existencia do arquivo
			if (fileItem == null) {
				throw new Exception(I18nServerSideBundle.getString("arquivoNaoEncontrado", CodigoItemIPMSPBean.class));
			}
			
			// Verifica se eh FileItem
			if (!(fileItem instanceof FileItem)) {
				throw new Exception(I18nServerSideBundle.getString("erroInterno", CodigoItemIPMSPBean.class));
			}

			String fileName = fileItem.getName();
			
			// Validated before the bytes are read or written anywhere.
			validarExtensaoArquivo(fileName);
			
			byte[] data = fileItem.get();
			
			// The upload is copied to a temporary file of its own, removed once the import ends.
			file = File.createTempFile("ipm", ".txt");
			
			FileUtils.writeByteArrayToFile(file, data); 
			
			// Counts both inserted and updated records.
			int qtdRegistrosImportados = importarTabela(dwfFacade, jdbc, file, manterRegistroImportacao);

			XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdRegistrosImportados", Integer.toString(qtdRegistrosImportados));	
				
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			// Deleted in finally, so the temporary copy is removed even when the import fails.
			if (file != null) {
				file.delete();
			}
		}

	}
	
	/**
	 * Requires non-space characters followed by ".txt" at the end, case-insensitive. find()
	 * matches any suffix, so "tabela ipm.txt" passes through "ipm.txt", while "dados.csv" fails.
	 */
	private void validarExtensaoArquivo(String fileName) throws Exception {
		
		String NOME_PATTERN = "([^\\s]+(\\.(?i)(txt))$)";
		Pattern p = Pattern.compile(NOME_PATTERN, Pattern.CASE_INSENSITIVE);		
		Matcher m = p.matcher(fileName);
		
		if (!m.find()) {
			throw new Exception(I18nServerSideBundle.getString("erroExtensaoArquivo", CodigoItemIPMSPBean.class));
		}
		
	}
	
	private int importarTabela(EntityFacade dwfFacade, JdbcWrapper jdbc, File file, boolean manterRegistroImportacao) throws Exception {
		// Built once per import and reused for every line.
		Map<String, BigDecimal> mapUF = montaMapUF(jdbc);

		BufferedReader reader = null;
		String[] vlrLine;
		int qtdRegistrosImportados = 0;
		
		try {
			reader = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			throw new Exception(I18nServerSideBundle.getString("erroCarregarArquivo", CodigoItemIPMSPBean.class));
		}
		
		try {
			if (reader != null) {
				String fileLine = null;
				boolean isPrimeiraLinha = true;
				
				while ((fileLine = reader.readLine()) != null) {
					
					// The first line is treated as a header and skipped, even if it is blank.
					if (isPrimeiraLinha) {
						isPrimeiraLinha = false;
						continue;
					}
					
					// Blank lines are skipped and not counted.
					if (StringUtils.isNotEmpty(fileLine)) {
						vlrLine = null;
						
						try {
							// String.split drops trailing empty fields, so "X|desc|01012020|"
							// gives three fields and leaves dtFinal null.
							vlrLine = fileLine.split("\\|");
						} catch (Exception e){
							throw new Exception(I18nServerSideBundle.getString("estruturaInvalida", CodigoItemIPMSPBean.class));	
						}
						
						DadosImportacaoBean dadosImportacaoBean = getDadosImportacao(mapUF, vlrLine);
							
						if (dadosImportacaoBean.codUF != null && dadosImportacaoBean.codigoItem != null) {
							PersistentLocalEntity codigoItemIPMEntity = null;
							DynamicVO codigoItemIPMVO = null;
							try {
								// Lookup by the composite key; FinderException means the record
								// does not exist yet and is handled below as a new one.
								codigoItemIPMEntity = dwfFacade.findEntityByPrimaryKey("CodigoItemIPM", new Object[]{dadosImportacaoBean.codUF,dadosImportacaoBean.codigoItem});
								codigoItemIPMVO = (DynamicVO)codigoItemIPMEntity.getValueObject();
								// With manterRegistroImportacao, existing records stay untouched
								// and are not counted.
								if (manterRegistroImportacao) {
									continue;
								}
							} catch (FinderException e) {
								codigoItemIPMVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CodigoItemIPM");								
								codigoItemIPMVO.setProperty("CODUF", dadosImportacaoBean.codUF);
								codigoItemIPMVO.setProperty("CODIGOITEM", dadosImportacaoBean.codigoItem);
							}
							
							
							// Description and dates are overwritten on both the insert and the
							// update path.
							codigoItemIPMVO.setProperty("DESCRICAO", dadosImportacaoBean.descricao);
							codigoItemIPMVO.setProperty("DTINICIAL", dadosImportacaoBean.dtInicial );
							codigoItemIPMVO.setProperty("DTFINAL", dadosImportacaoBean.dtFinal);
							
							// A null entity means the lookup failed, so the record is inserted
							// rather than updated.
							if (codigoItemIPMEntity == null) {
								dwfFacade.createEntity("CodigoItemIPM", (EntityVO)codigoItemIPMVO);
							} else {
								codigoItemIPMEntity.setValueObject((EntityVO)codigoItemIPMVO);								
							}
							qtdRegistrosImportados++;
						} else {
							throw new Exception(I18nServerSideBundle.getString("ufECodigoItemNaoEncontradosNoArquivo", CodigoItemIPMSPBean.class));
						}						
					}					
				}				
			}
		} finally {
			if (reader != null) {
				// Reader closed in finally, even when a line aborts the import.
				reader.close();
			}
			
		}
		return qtdRegistrosImportados; 
	}
	
	
	/**
	 * Maps each UF abbreviation in TSIUFS to its CODUF; if an abbreviation repeats, the last row
	 * read wins.
	 */
	private Map<String, BigDecimal> montaMapUF(JdbcWrapper jdbc) throws Exception {
		Map<String, BigDecimal> mapUF = new HashMap<String, BigDecimal>();
		
		NativeSql sqlUFs = null;
		ResultSet rsetUFs = null;
		
		try {
			sqlUFs = new NativeSql(jdbc);
			
			sqlUFs.appendSql("SELECT CODUF, UF ");
			sqlUFs.appendSql("FROM TSIUFS ");
			
			rsetUFs = sqlUFs.executeQuery();
			
			while(rsetUFs.next()) {
				mapUF.put(rsetUFs.getString("UF"), rsetUFs.getBigDecimal("CODUF"));
			}
			
		} finally {
			NativeSql.releaseResources(sqlUFs);
			JdbcUtils.closeResultSet(rsetUFs);
		}
		
		return mapUF;
	}
	
	
	private DadosImportacaoBean getDadosImportacao(Map<String, BigDecimal> mapUF, String[] vlrLine) throws Exception{
		DadosImportacaoBean dadosImportacaoBean;
		BigDecimal codUF = null;

		// The state is the first two characters of the item code, e.g. "SP0001" gives "SP".
		String codigoUF = vlrLine[0].substring(0, 2);
		
		if (mapUF.containsKey(codigoUF)) {
			codUF = mapUF.get(codigoUF);
			
			dadosImportacaoBean = null;
			
			try {
				
				dadosImportacaoBean = new DadosImportacaoBean();
				
				dadosImportacaoBean.codUF = codUF;
				dadosImportacaoBean.codigoItem = vlrLine[0];
				dadosImportacaoBean.descricao = vlrLine[1];
							
				dadosImportacaoBean.dtInicial = getTimestampFromString(vlrLine[2]);
				
				try {
					// A line with only three fields leaves dtFinal null instead of failing.
					dadosImportacaoBean.dtFinal = getTimestampFromString(vlrLine[3]);
				} catch(ArrayIndexOutOfBoundsException e) {
					// Trata Data NULL
				}
				
			} catch (DataInvalidaException e) {
				// Date errors keep their own message, while any other failure, such as a missing
				// description field, becomes "estruturaInvalida".
				throw e;
			}catch (Exception e){
				throw new Exception(I18nServerSideBundle.getString("estruturaInvalida", CodigoItemIPMSPBean.class));	
			}
		} else {
			// The message includes the item code so the failing line can be found.
			throw new Exception(I18nServerSideBundle.getString("ufNaoCadastrada", CodigoItemIPMSPBean.class) + " " + vlrLine[0] + ".");
		}
		
		return dadosImportacaoBean;		
	}
	
	private Timestamp getTimestampFromString(String data) throws Exception {
		Timestamp dataConvertida = null;
		try {
			SimpleDateFormat formato = (SimpleDateFormat) ddMMyyyyFormat.clone();
			// Strict parsing rejects "31022020" instead of rolling it over into March.
			formato.setLenient(false);
			dataConvertida = new Timestamp(formato.parse(data).getTime());	
		} catch (Exception e) {
			throw new DataInvalidaException(I18nServerSideBundle.getString("dataInvalida", CodigoItemIPMSPBean.class) + " " + data + ".");
		}
		
		return dataConvertida;
	}
	
	/**
	 * Holds the parsed fields of one file line.
	 */
	private class DadosImportacaoBean {
		BigDecimal codUF;
		String codigoItem;
		String descricao;
		Timestamp dtInicial;
		Timestamp dtFinal;
	}

	/**
	 * Stores the container context in the inherited context field.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
	//Exception para tratar somente as datas inválidas
	class DataInvalidaException extends Exception {
		/**
		 * Separate type so that getDadosImportacao can rethrow date failures unchanged instead of
		 * wrapping them as a structure error.
		 */
		public DataInvalidaException(String message) {
			super(message);
		}
	}
}
