package jp.co.valvilio.reward.rewardsdk.data.signin;

/**
 * The sign-in parameters from the reward server: the URL at which the sign-in form page starts,
 * the script template that fills and submits the form (String.format with the user name and the
 * password), and the URL reached when the member cancels.
 */
public class SigninSession {

    private final String startUrl;
    /**
     * Used with String.format, so a literal percent sign in the script must be written as %%.
     */
    private final String formTemplate;
    private final String cancelUrl;

    public SigninSession(String startUrl, String formTemplate, String cancelUrl) {
        this.startUrl = startUrl;
        this.formTemplate = formTemplate;
        this.cancelUrl = cancelUrl;
    }

    public String getStartUrl() {
        return startUrl;
    }

    public String getFormTemplate() {
        return formTemplate;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    /**
     * @return true when all three parameters are given
     */
    public boolean isValid() {
        // Null and empty values are rejected, but a value of only spaces still counts as given.
        return startUrl != null && !startUrl.isEmpty()
                && formTemplate != null && !formTemplate.isEmpty()
                && cancelUrl != null && !cancelUrl.isEmpty();
    }
}
