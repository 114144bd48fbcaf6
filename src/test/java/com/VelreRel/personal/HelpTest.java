package com.VelreRel.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.VelreRel.FeedbackActivity;
import com.VelreRel.MainActivity;
import com.VelreRel.ProblemsActivity;
import com.renvidex.AppRun;
import com.renvidex.R;

/** The FAQ and feedback rows of the personal center. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void faqExpandsItsAnswersAndFeedbackReachesTheCloud() {
		MainActivity main = PersonalCenterTest.openTab(AppRun.newAccount(PersonalCenterTest.PW));

		main.findViewById(R.id.Rl_problem).performClick();
		ProblemsActivity faq = Robolectric.buildActivity(ProblemsActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		assertEquals(View.GONE, faq.findViewById(R.id.Tv_question_3_1).getVisibility());
		faq.findViewById(R.id.But_check_button).performClick();
		assertEquals(View.VISIBLE, faq.findViewById(R.id.Tv_question_3_1).getVisibility());

		main.findViewById(R.id.Rl_feedback).performClick();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		((EditText) feedback.findViewById(R.id.Et_feedback)).setText("Night view is too dark");
		feedback.findViewById(R.id.But_submit).performClick();
		assertTrue(AppRun.runUntil(feedback::isFinishing, 10000));
		assertTrue(AppRun.cloud().received().stream().anyMatch(
				r -> r.startsWith("POST /v1/user/feedback") && r.contains("Night view is too dark")));
	}
}
