// Stand-in for the host platform's RequestContext: user, account and language from system properties with plain defaults.
package kd.bos.context;

/**
 * Each thread's context comes from system properties, not from the signed-in session as on the
 * platform.
 */
public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
	private long currUserId = Long.parseLong(System.getProperty("kd.user.id", "1"));
	private String accountId = System.getProperty("kd.account.id", "acct1");
	private String lang = System.getProperty("kd.lang", "zh_CN");

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static RequestContext getOrCreate() {
		return CURRENT.get();
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public String getUserId() {
		return String.valueOf(currUserId);
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getLang() {
		return lang;
	}
}
