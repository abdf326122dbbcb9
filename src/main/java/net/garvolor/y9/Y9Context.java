/*
 * Spring calls setApplicationContext when it creates this component, and the context is kept in a
 * static field so that plain static calls can reach it. Every getter reads that field, so none of
 * them works before Spring has set it.
 */
package net.garvolor.y9;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * The platform's context holder: settings, the servlet context path and beans for code that Spring does not create.
 */
@Component
@PropertySource("classpath:application.properties")
public class Y9Context implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public static String getProperty(String key) {
		return applicationContext.getEnvironment().getProperty(key);
	}

	public static String getContextPath() {
		// The cast limits this to running inside a web application context.
		return ((WebApplicationContext) applicationContext).getServletContext().getContextPath();
	}

	public static <T> T getBean(Class<T> type) {
		return applicationContext.getBean(type);
	}
}
