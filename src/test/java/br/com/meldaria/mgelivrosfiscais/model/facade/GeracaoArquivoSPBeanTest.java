/*
 * Checks that the service lists only the companies marked to generate books and packs generated
 * files into a zip kept in the HTTP session. Files are written through FileUtils.createFile under
 * a repository root that points at a JUnit temporary folder, so the service and the helpers read
 * and write the same place. gera creates one file per process and company. zipDaSessao follows the
 * key in the service's response to the session attribute and lists the zip's entry names. The
 * repository property is cleared after each test.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom.Element;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeracaoArquivoSPBeanTest extends ErpTestCase {

	@Rule
	public TemporaryFolder repo = new TemporaryFolder();

	@After
	public void repositorioPadrao() {
		// TemporaryFolder deletes its root after each test, so the property must not keep pointing
		// at a folder that no longer exists.
		System.clearProperty("repo.dir");
	}

	/** A file of a SINTEGRA generation of process idProc for the company, named as the generation names it. */
	private static String gera(int codEmp, String uf, String idProc) throws Exception {
		DefaultProcessInfo info = new DefaultProcessInfo();
		info.setType("SINTEGRA");
		info.setCodEmpresa(BigDecimal.valueOf(codEmp));
		info.setUf(uf);
		File file = FileUtils.createFile(info, idProc, ".txt");
		// The content only has to be non-empty, because the assertions compare entry names, not
		// bytes.
		Files.write(file.toPath(), ("10|" + codEmp).getBytes());
		// Only the bare name is returned, which matches the zip entry names, so the entries carry
		// no folder.
		return file.getName();
	}

	/** The names in the zip the call left in the session under the key it answered. */
	private static Set<String> zipDaSessao(ServiceContext ctx) throws Exception {
		// The response names the session key in the valor attribute of its chave element.
		String chave = ctx.getBodyElement().getChild("chave").getAttributeValue("valor");
		SessionFile sf = (SessionFile) ctx.getHttpRequest().getSession().getAttribute(chave);
		assertEquals("application/zip", sf.getContentType());
		// Sorted, so a failing comparison prints the names in order; a repeated entry name would
		// be counted once.
		Set<String> nomes = new TreeSet<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(sf.get()))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				nomes.add(e.getName());
			}
		}
		return nomes;
	}

	@Test
	public void listaEmpresasEOfereceOsArquivosGeradosEmZip() throws Exception {
		System.setProperty("repo.dir", repo.getRoot().getPath());
		// Company 3 has GERARLIVROS 'N', so only 2 companies are listed. The OPCAO_CAMPO row gives
		// the option application/zip, which zipDaSessao expects as the session file's content
		// type.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (1, 'Matriz'), (2, 'Filial'), (3, 'Outra')",
				"INSERT INTO TGFEMP (CODEMP, GERARLIVROS) VALUES (1, 'S'), (2, 'S'), (3, 'N')",
				"INSERT INTO OPCAO_CAMPO (NOMETAB, NOME_CAMPO, VALOR, OPCAO) VALUES ('TSIATA', 'TIPOCONTEUDO', 'N', 'application/zip')");

		Element empresas = call("GeracaoArquivoSPBean.getEmpresasGeracaoArquivo", "<requestBody/>").getBodyElement().getChild("empresas");
		assertEquals(2, empresas.getChildren("empresa").size());

		// Two files of process 9191 for different companies and UFs, plus one file of process 9292
		// for company 1 that the multi-company call must leave out.
		String sp = gera(1, "SP", "9191"), mg = gera(2, "MG", "9191"), outro = gera(1, "SP", "9292");
		ServiceContext ctx = call("GeracaoArquivoSPBean.abreArquivoMultiEmpresa",
				"<requestBody><params idProc='9191' type='SINTEGRA' path='Livros Fiscais/sintegra'/></requestBody>");
		assertEquals(new TreeSet<>(Set.of(sp, mg)), zipDaSessao(ctx));

		// Explicit paths are taken whatever their process, and the path to a file that does not
		// exist is skipped without failing the call.
		ctx = call("GeracaoArquivoSPBean.abreArquivoMultiplaSelecao", "<requestBody><params type='SINTEGRA' path='Livros Fiscais/sintegra'><arquivos>"
				+ "<path>Livros Fiscais/sintegra/" + outro + "</path><path>Livros Fiscais/sintegra/" + mg + "</path><path>nao-existe.txt</path>"
				+ "</arquivos></params></requestBody>");
		assertEquals(new TreeSet<>(Set.of(outro, mg)), zipDaSessao(ctx));
	}

	@Test
	public void arquivoMultiEmpresaPedidoAntesDaGeracaoNaoFicaVazio() throws Exception {
		System.setProperty("repo.dir", repo.getRoot().getPath());
		sql("INSERT INTO OPCAO_CAMPO (NOMETAB, NOME_CAMPO, VALOR, OPCAO) VALUES ('TSIATA', 'TIPOCONTEUDO', 'N', 'application/zip')");
		String pedido = "<requestBody><params idProc='9393' type='SINTEGRA' path='Livros Fiscais/sintegra'/></requestBody>";
		// Before any file of process 9393 exists, the call must fail instead of offering an empty
		// zip.
		try {
			call("GeracaoArquivoSPBean.abreArquivoMultiEmpresa", pedido);
			fail();
		} catch (Exception e) {
			// no file of the process yet
		}

		// Once a file exists, the same request succeeds, so the earlier failure left nothing
		// behind that blocks it.
		String sp = gera(1, "SP", "9393");
		assertEquals(Set.of(sp), zipDaSessao(call("GeracaoArquivoSPBean.abreArquivoMultiEmpresa", pedido)));
	}
}
