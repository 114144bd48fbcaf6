// Stands in for: the vendor cloud's feedback call /v1/user/feedback, which the app's feedback screen
// (FeedbackActivity) posts through CloudTalkJsonClient.
package cloudstub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import static cloudstub.Wire.needText;
import static cloudstub.Wire.obj;
import static cloudstub.Wire.opt;

/** {token, content, contact} → {}: keeps the feedback of a signed-in account; 401 for an unknown token. */
final class FeedbackApi {

	FeedbackApi(CloudStub stub, final Store store) {
		stub.endpoints.put("/v1/user/feedback", new AppApi.Endpoint() {
			public Object post(JsonObject b, HttpExchange ex) throws Wire.Fail {
				Store.Session s = store.needSession(b, false);
				String content = needText(b, "content");
				store.feedback.add(new String[] { s.account.name, content, opt(b, "contact") });
				CloudStub.log("feedback from " + s.account.name + ": " + content);
				return obj();
			}
		});
	}
}
