/*
 * Reads mail settings for a named prefix group from obvetec-mail.properties and builds one
 * JavaMail Session per configured SMTP host. Instances are cached per prefix, and the constructor
 * collects numbered host subgroups. Each HostProperties resolves a setting from its own subgroup
 * first and the prefix group second. It also serves as the Session's Authenticator when
 * authentication is configured.
 */
package de.obvetec.mail;

import de.obvetec.util.Numbers;
import de.obvetec.util.PropertiesFile;
import de.obvetec.util.PropertiesGroup;
import de.obvetec.util.Strings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

public class MailProperties {

	private static final String MAIL_PROPERTIES = "/obvetec-mail.properties";

	public static final String PROP_HOST = "smtp.host";
	public static final String PROP_AUTH = "smtp.authmethod";
	public static final String PROP_FROM = "smtp.from";
	public static final String PROP_USER = "smtp.user";
	public static final String PROP_PASSWORD = "smtp.password";
	public static final String PROP_POP3HOST = "pop3.host";
	public static final String PROP_DEBUG = "debug";
	public static final String PROP_SMTP_THREADS = "smtp.threads";
	public static final int AUTH_NONE = 0;
	public static final int AUTH_LOGIN = 1;
	public static final int AUTH_SMTP_AFTER_POP = 2;

	/**
	 * Holder class: the properties file is loaded on first use of INSTANCE, and class
	 * initialization makes that load happen once across threads.
	 */
	private static class PropertiesFileHolder {
		static final PropertiesFile INSTANCE = new PropertiesFile(MAIL_PROPERTIES, 60000);
	}

	/**
	 * Indexed by the AUTH_ constants, so AUTH_VALUES[AUTH_LOGIN] is "smtp".
	 */
	public static final String AUTH_VALUES[] = { "none", "smtp", "after_pop" };

	private final PropertiesGroup baseProperties;
	private HostProperties[] hostProperties;
	private Session[] backupSessions = new Session[0];

	private static final Map<String, MailProperties> prefix2properties = new Hashtable<String, MailProperties>(1);

	/**
	 * get the MailProperties instance that contains the mail properties specified by the given prefix
	 */
	public static MailProperties getProperties(String prefix) {
		// A null prefix means the default group "mail"; locking the map makes concurrent callers
		// share one instance per prefix.
		if(prefix == null)
			prefix = "mail";
		synchronized (prefix2properties) {
			MailProperties props = prefix2properties.get(prefix);
			if (props == null) {
				props = new MailProperties(prefix);
				prefix2properties.put(prefix, props);
			}
			return props;
		}
	}

	private MailProperties(String prefix) {
		baseProperties = PropertiesFileHolder.INSTANCE.getPropertiesGroup(prefix);
		List<HostProperties> hostProperties = new ArrayList<HostProperties>();
		// Host subgroups are read as 1, 2, 3 and so on until one is rejected; with hosts in 1 and
		// 2 but none in 3, the result holds two hosts.
		for (int index = 0;; ++index) {
			HostProperties hostProps = loadHostProperties(baseProperties, index + 1);
			if (hostProps == null) {
				this.hostProperties = hostProperties.toArray(new HostProperties[hostProperties.size()]);
				return;
			}
			hostProperties.add(hostProps);
		}
	}

	private static HostProperties loadHostProperties(PropertiesGroup baseProperties, int index) {
		PropertiesGroup currentMailProperties = baseProperties.getPropertiesGroup(String.valueOf(index));
		// Subgroup 1 is accepted even without its own smtp.host, so there is always at least one
		// host and index 0 is valid for getHostSession. Its host may then come from the prefix
		// group.
		if (index != 1 && Strings.isWhite(currentMailProperties.get(PROP_HOST))) {
			return null;
		}
		return new HostProperties(baseProperties, currentMailProperties);
	}

	public int getHostCount() {
		return hostProperties.length;
	}

	public int getBackupHostCount() {
		return backupSessions.length;
	}

	/**
	 * Session.getInstance runs on each call, so every call returns a new Session.
	 */
	public Session getHostSession(int index) {
		return hostProperties[index].createSessionInstance();
	}

	public Session getBackupHostSession(int index) {
		return backupSessions[index];
	}

	public String getProperty(String key) {
		return baseProperties.get(key);
	}

	public String getPropertyIgnoreCase(String key) {
		return baseProperties.getIgnoreCase(key);
	}

	public int getThreadCount() {
		return baseProperties.getInt(PROP_SMTP_THREADS, 4);
	}

	private static class HostProperties extends Authenticator {
		private final PropertiesGroup baseProperties, hostProperties;

		private int smtpAuth;

		private HostProperties(PropertiesGroup baseProperties, PropertiesGroup hostProperties) {
			this.baseProperties = baseProperties;
			this.hostProperties = hostProperties;

			// SMTP AUTH
			String authString = getProperty(PROP_AUTH);
			// Names match case-sensitively; any other string is passed to Numbers.parseInt with
			// AUTH_NONE as the default value.
			if (AUTH_VALUES[AUTH_NONE].equals(authString)) {
				smtpAuth = AUTH_NONE;
			} else if (AUTH_VALUES[AUTH_LOGIN].equals(authString)) {
				smtpAuth = AUTH_LOGIN;
			} else if (AUTH_VALUES[AUTH_SMTP_AFTER_POP].equals(authString)) {
				smtpAuth = AUTH_SMTP_AFTER_POP;
			} else {
				smtpAuth = Numbers.parseInt(authString, AUTH_NONE);
			}
		}

		private Properties createMailSessionProperties() {
			String smtpHost = getProperty(MailProperties.PROP_HOST);
			String pop3Host = getProperty(MailProperties.PROP_POP3HOST);
			boolean debug = "true".equals(getProperty(MailProperties.PROP_DEBUG));
			String returnPath = getProperty(MailProperties.PROP_FROM);

			Properties sessionProperties = new Properties();
			sessionProperties.setProperty("mail.transport.protocol", "smtp");
			// smtp.host must resolve to a value here, since Properties rejects null values with a
			// NullPointerException.
			sessionProperties.put("mail.smtp.host", smtpHost);
			sessionProperties.put("mail.debug", Boolean.toString(debug));

			// smtp.from is the envelope sender (return path) of the session's mails.
			if (returnPath != null) {
				sessionProperties.put("mail.smtp.from", returnPath);
			}

			// Any mode other than AUTH_NONE enables SMTP auth; the POP3 host is added only for
			// AUTH_SMTP_AFTER_POP.
			if (smtpAuth != AUTH_NONE) {
				sessionProperties.put("mail.smtp.auth", "true");
				if (smtpAuth == AUTH_SMTP_AFTER_POP) {
					sessionProperties.put("mail.pop3.host", pop3Host);
				}
			}
			return sessionProperties;
		}

		private String getProperty(String parameter) {
			// A white host value falls back to the prefix group, so a shared setting needs to be
			// given only once.
			String property = hostProperties.get(parameter);
			if (Strings.isWhite(property)) {
				property = baseProperties.get(parameter);
			}
			return property;
		}

		private Authenticator getAuthenticator() {
			// Without authentication the Session gets no Authenticator, so
			// getPasswordAuthentication is not consulted.
			if (smtpAuth == AUTH_NONE)
				return null;
			return this;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// User and password are resolved separately, so each may come from a different group;
			// an empty user yields null, meaning no credentials.
			String user = getProperty(MailProperties.PROP_USER);
			if (Strings.isEmpty(user))
				return null;
			String password = getProperty(MailProperties.PROP_PASSWORD);
			return new PasswordAuthentication(user, password);
		}

		private Session createSessionInstance() {
			Properties sessionProperties = createMailSessionProperties();
			return Session.getInstance(sessionProperties, getAuthenticator());
		}
	}

}
