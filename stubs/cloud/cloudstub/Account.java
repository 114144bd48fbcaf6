// Stands in for: an account kept by the vendor cloud (phone, e-mail or WeChat sign-in).
package cloudstub;

/** One account. Guarded by the Store's lock. */
public class Account {
	/** The sign-in name: a phone number, an e-mail address, or "wechat:<user>". */
	public final String name;
	public String password;
	/** An e-mail account is inactive until its activation link is opened; login2 then answers 48. */
	public boolean active;
	public String nickname = "";
	/** As ModifyUserInfo received it. */
	public String avatar = "";

	Account(String name, String password, boolean active) {
		this.name = name;
		this.password = password;
		this.active = active;
	}
}
