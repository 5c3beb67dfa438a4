// Stands in for the ERP platform's class: one service call, with its request body (XML or JSON), the
// response body the bean fills, the logged-in user, and the web container's servlet context and request.
package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.google.gson.JsonObject;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

public class ServiceContext {
	private final Element requestBody;
	private final JsonObject jsonRequestBody;
	private final Element bodyElement = new Element("responseBody");
	private final ServletContext servletContext;
	private final HttpServletRequest httpRequest;
	private AuthenticationInfo autentication;

	public ServiceContext(Element requestBody, JsonObject jsonRequestBody, AuthenticationInfo autentication,
			ServletContext servletContext, HttpServletRequest httpRequest) {
		this.requestBody = requestBody;
		this.jsonRequestBody = jsonRequestBody;
		this.autentication = autentication;
		this.servletContext = servletContext;
		this.httpRequest = httpRequest;
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public JsonObject getJsonRequestBody() {
		return jsonRequestBody;
	}

	public Element getBodyElement() {
		return bodyElement;
	}

	public AuthenticationInfo getAutentication() {
		return autentication;
	}

	public void setAutentication(AuthenticationInfo autentication) {
		this.autentication = autentication;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}
}
