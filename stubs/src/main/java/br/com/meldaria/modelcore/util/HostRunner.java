// Stands in for the ERP platform's start: its service layer, scheduler and CRUD service, for one call.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.SessionFile;

import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * Runs one call of the module as the ERP would:
 * <pre>
 *   HostRunner &lt;Bean&gt;.&lt;method&gt; &lt;request file&gt;   a service: method(ServiceContext) of session bean
 *                                               br.com.meldaria.mgelivrosfiscais.model.facade.&lt;Bean&gt;
 *   HostRunner AgendadorLivJobBean.onSchedule   the scheduler (a method without arguments, no request file)
 *   HostRunner crud &lt;listener class&gt; &lt;load|insert|update&gt; &lt;Entity&gt; &lt;key values...&gt;
 * </pre>
 * The request file's root element is the request body, e.g. {@code <requestBody><params>...</params></requestBody>};
 * a file ending in .json is the JSON request body instead. The user logged in is the system properties
 * erp.user.id (default 0) and erp.user.name (default SUP); the web context is rooted at src/main/webapp.
 * The bean is created as the container does (no-arg constructor, setSessionContext, ejbCreate). The runner
 * waits for the threads the call started (background processes, scheduled jobs), then prints the response
 * body, the state of each background process, and saves the files left in the HTTP session under the
 * repository folder (SWRepositoryUtils, target/repo by default), in sessao/. A CRUD event loads the record by
 * its key, calls the listener's before-event (for insert and update, saves the record in a transaction and
 * calls the after-event) and prints the record's values.
 */
public class HostRunner {
	private static final String FACADES = "br.com.meldaria.mgelivrosfiscais.model.facade.";

	public static void main(String[] args) throws Exception {
		// temporary files that jobs write (File.createTempFile) go under target/ too
		new File("target/tmp").mkdirs();
		System.setProperty("java.io.tmpdir", "target/tmp");
		AuthenticationInfo auth = new AuthenticationInfo(System.getProperty("erp.user.name", "SUP"),
				new BigDecimal(System.getProperty("erp.user.id", "0")), BigDecimal.ZERO, 1);
		auth.makeCurrent();
		try {
			if ("crud".equals(args[0])) {
				crud(args);
			} else {
				service(args, auth);
			}
		} catch (InvocationTargetException e) {
			System.err.println("ERRO: " + e.getCause().getMessage());
			e.getCause().printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	private static void service(String[] args, AuthenticationInfo auth) throws Exception {
		Element body = null;
		JsonObject json = null;
		if (args.length > 1) {
			File file = new File(args[1]);
			if (file.getName().endsWith(".json")) {
				json = JsonParser.parseReader(new FileReader(file)).getAsJsonObject();
			} else {
				body = new SAXBuilder().build(file).getRootElement();
			}
		}
		ServiceContext ctx = call(args[0], body, json, auth);
		if (ctx != null) {
			System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(ctx.getBodyElement()));
		}
		for (BackgroundProcess.Process p : BackgroundProcess.getInstance().getProcesses()) {
			DefaultProcessInfo info = p.info;
			System.out.println("processo " + p.id + " (" + p.type + "): " + p.getStatus() + " - "
					+ (info.getMsgResult() != null ? info.getMsgResult() : info.getProgressMsg())
					+ (info.getNomeArquivo() != null ? " [" + info.getNomeArquivo() + "]" : "")
					+ (p.getError() != null ? " ERRO: " + p.getError() : ""));
		}
		if (ctx == null) {
			return;
		}
		HttpSession session = ctx.getHttpRequest().getSession();
		for (String key : Collections.list(session.getAttributeNames())) {
			if (session.getAttribute(key) instanceof SessionFile) {
				SessionFile sf = (SessionFile) session.getAttribute(key);
				File out = new File(SWRepositoryUtils.getBaseFolder(), "sessao/" + key + "_" + sf.getFileName());
				out.getParentFile().mkdirs();
				Files.write(out.toPath(), sf.get());
				System.out.println("arquivo " + key + ": " + out.getPath());
			}
		}
	}

	/**
	 * Creates the session bean of "Bean.method" as the container does and calls the method with a service
	 * context of the request body (XML or JSON), or without arguments where both are null; waits for the
	 * threads the call started. Returns the context (null for a call without arguments).
	 */
	public static ServiceContext call(String beanMethod, Element body, JsonObject json, AuthenticationInfo auth) throws Exception {
		int dot = beanMethod.lastIndexOf('.');
		Object bean = Class.forName(FACADES + beanMethod.substring(0, dot)).getDeclaredConstructor().newInstance();
		if (bean instanceof SessionBean) {
			// the container's context: a bean that marks the transaction for rollback marks the thread's JapeSession
			((SessionBean) bean).setSessionContext((SessionContext) Proxy.newProxyInstance(HostRunner.class.getClassLoader(),
					new Class<?>[] { SessionContext.class }, (proxy, method, methodArgs) -> {
						if ("setRollbackOnly".equals(method.getName())) {
							JapeSession.setRollbackOnly();
						}
						return null;
					}));
		}
		try {
			bean.getClass().getMethod("ejbCreate").invoke(bean);
		} catch (NoSuchMethodException e) {
			// a bean without ejbCreate needs no set-up
		}
		MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		request.setSession(new MockHttpSession(servletContext));
		// files uploaded to the session before the call: -Derp.upload.<session key>=<file>
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("erp.upload.")) {
				File upload = new File(System.getProperty(name));
				FileItem item = new DiskFileItemFactory().createItem("arquivo", "text/plain", false, upload.getName());
				try (OutputStream out = item.getOutputStream()) {
					out.write(Files.readAllBytes(upload.toPath()));
				}
				request.getSession().setAttribute(name.substring("erp.upload.".length()), item);
			}
		}

		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		ServiceContext ctx = null;
		try {
			if (body != null || json != null) {
				ctx = new ServiceContext(body, json, auth, servletContext, request);
				bean.getClass().getMethod(beanMethod.substring(dot + 1), ServiceContext.class).invoke(bean, ctx);
			} else {
				bean.getClass().getMethod(beanMethod.substring(dot + 1)).invoke(bean);
			}
		} finally {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// the libraries' own threads (H2's, the Java2D disposer that reports start) run on
				if (!before.contains(t) && !t.getName().matches("(H2 |MVStore|Java2D).*")) {
					t.join();
				}
			}
		}
		return ctx;
	}

	private static void crud(String[] args) throws Exception {
		CRUDServiceListenerAdapter listener = (CRUDServiceListenerAdapter) Class.forName(args[1]).getDeclaredConstructor().newInstance();
		String event = args[2];
		Object[] key = new Object[args.length - 4];
		for (int i = 0; i < key.length; i++) {
			key[i] = args[i + 4].matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(args[i + 4]) : args[i + 4];
		}
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(args[3], key.length == 1 ? key[0] : key);
			DynamicVO vo = entity.getValueObject();
			if ("load".equals(event)) {
				listener.beforeLoadRecord(vo);
			} else {
				hnd.execWithTX(() -> {
					boolean insert = "insert".equals(event);
					if (insert) {
						listener.beforeInsert(vo);
					} else {
						listener.beforeUpdate(vo);
					}
					entity.setValueObject((EntityVO) vo);
					if (insert) {
						listener.afterInsert(vo);
					} else {
						listener.afterUpdate(vo);
					}
				});
			}
			System.out.println(args[3] + " " + DynamicVOImpl.unwrap(vo).values());
		} finally {
			JapeSession.close(hnd);
		}
	}
}
